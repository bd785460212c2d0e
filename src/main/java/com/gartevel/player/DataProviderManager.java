/*
 * Single entry point for the media lists. It keeps one provider per data type in mDataProvider,
 * indexed by the DATA_TYPE constants, and forwards list, listener, reorder, remove and clear calls
 * to the provider of the current type. The playlist type has no provider; its items come from
 * mPlaylistArray, which is loaded from the database, and most forwarding methods skip that type.
 * setType has to run before the forwarding calls, because it sets mType and creates the provider
 * on first use. save and remove keep playlists and providers in step by copying edited items
 * across and dropping deleted items from playlists.
 */
package com.gartevel.player;

import java.util.ArrayList;

public class DataProviderManager extends DataProviderBase
{
	private int mCurrentPlaylistIndex = 0;
	private PlaylistArray mPlaylistArray = new PlaylistArray();
	/**
	 * Six slots, one for each DATA_TYPE constant from 0 to 5; setType never fills the playlist
	 * slot.
	 */
	private DataProviderBase[] mDataProvider = new DataProviderBase[6];
	private String mQuery = null;

	/**
	 * The singleton is created when getInstance first touches this holder class.
	 */
	static class DataProviderManagerHolder
	{
		private static DataProviderManager instance = new DataProviderManager();
	}

	private DataProviderManager()
	{
	}

	public static synchronized DataProviderManager getInstance()
	{
        return DataProviderManagerHolder.instance;
    }
	
	public PlaylistArray getPlaylistArray(boolean forcedGet)
	{
		// Returns the cached array unless it is empty or forcedGet is true, in which case it
		// reloads from the database; without a database the old array is returned.
		if (mPlaylistArray.size() > 0 && forcedGet == false)
			return mPlaylistArray;
		else
		{
			if (mDatabase != null)
				mPlaylistArray = mDatabase.getPlaylistArray();
			
			return mPlaylistArray;
		}
	}
	
	public void savePlaylist(Playlist playlist)
	{
		if (mDatabase != null)
			mDatabase.savePlaylist(playlist);
	}
	
	public void setCurrentPlaylistIndex(int index)
	{
		mCurrentPlaylistIndex = index;
	}
	
	public int getCurrentPlaylistIndex()
	{
		return mCurrentPlaylistIndex;
	}

	public Playlist getPlaylist(int pos)
	{
		int count = mPlaylistArray.size();
		
		// A position at or past the end gives null.
		if (pos >= count)
			return null;
		
		return mPlaylistArray.get(pos);
	}

	public void removeMediaItemFromPlaylist(int pos)
	{
		Playlist playlist = mPlaylistArray.get(mCurrentPlaylistIndex);
		MediaItemList list = getList();
		
		int listCount = list.size();
		
		// Deletes the playlist link in the database, then drops the entry by index from the list
		// getList returns.
		if (pos < listCount)
		{
			MediaItem item = list.get(pos);
			if (mDatabase != null)
				mDatabase.deleteMediaItemFromPlaylist(playlist, item);
			list.remove(pos);
		}
	}

	public void deletePlaylist(int pos)
	{
		int count = mPlaylistArray.size();

		if(pos < count)
		{
			Playlist playlist = mPlaylistArray.get(pos);
			if (mDatabase != null)
				mDatabase.deletePlaylist(playlist);
			mPlaylistArray.remove(pos);
		}
	}

	public void deleteAllPlaylist()
	{
		if (mDatabase != null)
			mDatabase.deleteAllPlaylist();
		mPlaylistArray.clear();		
	}
	
	public synchronized ArrayList<String> getDirectories()
	{
		if (mDatabase == null)
			return null;
				
		return mDatabase.getDirectories();
	}
	
	public synchronized void setDirectories(String[] paths)
	{
		if(mDatabase != null)
		{
			mDatabase.addDirectories(paths);
			// A change of directories affects the file and DVD folder lists, so both cached lists
			// are cleared.
			clearFiles();
		}
	}
	
	public synchronized void removeDirectories(String[] paths)
	{
		if (mDatabase != null)
		{
			mDatabase.removeDirectories(paths);
			clearFiles();
		}
	}
	
	private void clearFiles()
	{
		if (mDataProvider[DATA_TYPE_MEDIA_FILE] != null)
			mDataProvider[DATA_TYPE_MEDIA_FILE].clearList();

		if (mDataProvider[DATA_TYPE_DVD_FOLDER] != null)
			mDataProvider[DATA_TYPE_DVD_FOLDER].clearList();
	}
	
	public void deleteDatabase()
	{
		if (mDatabase != null)
		{
			mDatabase.deleteDatabase();
			
			// Once the database is wiped, the list of every provider created so far and the
			// playlist cache are emptied; nothing is cleared when there is no database.
			for (int i = 0; i < mDataProvider.length; i++)
			{
				if (mDataProvider[i] != null)
					mDataProvider[i].clearList();
			}
			
			mPlaylistArray.clear();
		}
	}

	public void setQuery(String query)
	{
		mQuery = query;
	}
	
	@Override
	public synchronized void list(boolean showThumbnail)
	{
		if (mType != DATA_TYPE_PLAYLIST)
			mDataProvider[mType].list(showThumbnail);
	}

	@Override
	public synchronized void setItemChangedListener(OnMediaItemChangedListener listener)
	{
		mMediaItemChangedListener = listener;
		if (mType != DATA_TYPE_PLAYLIST)
			mDataProvider[mType].setItemChangedListener(listener);
	}

	@Override
	public synchronized MediaItemList getList()
	{
		// For the playlist type this is the item list of the playlist at mCurrentPlaylistIndex;
		// otherwise it is the current provider's list, or null if setType has not created one.
		if(mType == DATA_TYPE_PLAYLIST)
			return mPlaylistArray.get(mCurrentPlaylistIndex).getItemList();
		else if (mDataProvider[mType] != null)
			return mDataProvider[mType].getList();
		else
			return null;
	}
	
	@Override
	public synchronized void save()
	{
		MediaItemList list = getList();
		
		if (list == null)
			return;

		int i;
		
	    // Collects items that are dirty but not flagged by isSaveAll; only these are copied into
	    // other lists.
	    ArrayList<MediaItem> changedItems = new ArrayList<MediaItem>();		
		for (i = 0; i < list.size(); i++)
		{
			 MediaItem item = list.get(i);			 
			 if (item.isDirty() && !item.isSaveAll())
				 changedItems.add(item);
		}
					
		if(mType == DATA_TYPE_PLAYLIST)
		{
			// From the playlist view, edited items are written into the providers in slots 0 and 1
			// (media file and network stream) with replaceItem, then the playlist's own list is
			// saved.
			for (i = 0; i < 2; i++)
			{
				DataProviderBase dp = mDataProvider[i];
				if(dp != null)
				{
					for (MediaItem item : changedItems)
						dp.getList().replaceItem(item);
				}
			}
			
			mDatabase.saveMediaItemList(getList());
		}
		else
		{			
			// From any other view, edited items are replaced in every playlist's item list, then
			// the current provider saves its own list.
			for (Playlist pl : mPlaylistArray)
			{
				for (MediaItem item : changedItems)
				{
					pl.getItemList().replaceItem(item);
				}
			}
			 
			mDataProvider[mType].save();
		}
	}

	@Override
	public synchronized void reorder(MediaItemList list)
	{
		if (mType != DATA_TYPE_PLAYLIST)
			mDataProvider[mType].reorder(list);
	}

	@Override
	public synchronized void setType(int type)
	{
		mType = type;
				
		// A search provider is rebuilt on every setType(DATA_TYPE_SEARCH) with the query from
		// setQuery, so setQuery must come first.
		if (type == DataProviderBase.DATA_TYPE_SEARCH)
		{
			mDataProvider[type] = new SearchDataProvider(mQuery);
			mDataProvider[type].setType(type);
		}
		else
		{
			// Other types are created once and reused; media file and DVD folder get separate
			// FileDVDDataProvider instances, and the playlist type matches no case and stays null.
			if(mDataProvider[type] == null)
			{
				switch (type)
				{
					case DATA_TYPE_MEDIA_FILE:
						mDataProvider[type] = new FileDVDDataProvider();					
                        break;
					case DATA_TYPE_NETWORK_STREAM:                                 
						mDataProvider[type] = new StreamDataProvider();                        
						break;
					case DATA_TYPE_DVD_FOLDER:
						mDataProvider[type] = new FileDVDDataProvider();
						break;
					case DATA_TYPE_HISTORY:                 
						mDataProvider[type] = new HistoryDataProvider();
						break;
				}
				
				if(mDataProvider[type] != null)
					mDataProvider[type].setType(type);
			}
		}
	}

	@Override
	public synchronized  void remove(int pos){
		// In the playlist view, pos selects a whole playlist, which is deleted.
		if(mType == DATA_TYPE_PLAYLIST)
			deletePlaylist(pos);
		else {
			MediaItem item = mDataProvider[mType].getList().get(pos);
			// Drops the item from each playlist by ID before the provider deletes it; the break
			// means only the first match in each playlist is removed.
			for (Playlist pl : mPlaylistArray) {
				MediaItemList itemList = pl.getItemList();
				int count = itemList.size();
				for (int i = 0; i < count; i++) {
					if (item.getID() == itemList.get(i).getID()) {
						itemList.remove(i);
						break;
					}
				}
			}
			mDataProvider[mType].remove(pos);
		}
	}
	@Override
	public synchronized void removeAll()
	{
		if(mType == DATA_TYPE_PLAYLIST)
			deleteAllPlaylist();
		else			
			mDataProvider[mType].removeAll();
		
	}

	@Override
	public synchronized void clearList()
	{
		if (mType != DATA_TYPE_PLAYLIST)			
			mDataProvider[mType].clearList();
	}

	@Override
	public synchronized void interruptThread()
	{
		if (mDataProvider[mType] != null)
			mDataProvider[mType].interruptThread();
	}
	
	public synchronized void removeAllHistory()
	{
		mDatabase.removeAllHistory(true);
	}

	@Override
	public void setCategory(int categoryId)
	{
		if (mDataProvider[mType] != null)
			mDataProvider[mType].setCategory(categoryId);
	}

	@Override
	public int getCategory()
	{
		// Gives 0 when the current type has no provider.
		return (mDataProvider[mType] != null)? mDataProvider[mType].getCategory() : 0;
	}
	
	public void deleteOldGuideDate()
	{
		if(mDatabase != null)
			mDatabase.deleteOldGuideInfos();
	}
	
	public void deleteAllGuides()
	{
		if (mDatabase != null)
			mDatabase.deleteAllGuides();
	}
}
