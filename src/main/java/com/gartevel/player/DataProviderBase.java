/*
 * Shared base for the lists of media items the app shows. It holds the MediaItemList, the database
 * adapter, the type and the category, and forwards change notifications to a single
 * OnMediaItemChangedListener. The handler built in the constructor turns messages carrying the
 * four change codes into listener calls on the handler's thread. remove deletes a local item's
 * file or folder, its database row and its list entry.
 */
package com.gartevel.player;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public abstract class DataProviderBase
{
	public static final int DATA_TYPE_MEDIA_FILE = 0;
	public static final int DATA_TYPE_NETWORK_STREAM = 1;
	public static final int DATA_TYPE_DVD_FOLDER = 2;
	public static final int DATA_TYPE_PLAYLIST = 3;
	public static final int DATA_TYPE_HISTORY = 4;
	public static final int DATA_TYPE_SEARCH = 5;
	
	/**
	 * Message codes for mHandler; each one maps to one listener callback in initializeEvents.
	 */
	protected final static int CHANGED_BEGIN = 0x1001;
	protected final static int CHANGED_END = 0x1002;
	protected final static int MEDIA_ITEM_CHANGED = 0x1003;
	protected final static int START_GET_THUMBNAIL = 0x1004;

	protected MediaItemList mList = new MediaItemList();
	
	/**
	 * Taken from DatabaseAdapter.getInstance() when the provider is created; every use in this
	 * class checks it for null.
	 */
	protected DatabaseAdapter mDatabase = DatabaseAdapter.getInstance();
	
	protected OnMediaItemChangedListener mMediaItemChangedListener = null;
	protected Handler mHandler = null;
	protected int mType = 0;
	protected boolean mIsInterrupted = false;
	protected int mCategoryId = 0;
	
	public abstract void list(boolean isRefresh);

	public abstract void removeAll();

	public DataProviderBase()
	{
		// A Handler made with no arguments binds to the Looper of the thread running the
		// constructor, so providers must be constructed on a thread that has one.
		initializeEvents();
	}

	public void setItemChangedListener(OnMediaItemChangedListener listener)
	{
		mMediaItemChangedListener = listener;
	}

	public MediaItemList getList()
	{
		return mList;
	}
	
	public void save()
	{
		if (mDatabase != null)
		{
			mDatabase.saveMediaItemList(mList);
		}
	}
	
	/**
	 * list is getList() in a new order; the whole list takes it on.
	 */
	public void reorder(MediaItemList list)
	{
		mList.reorder(list);
	}
	
	public void setType(int type)
	{
		mType = type;
	}
	
	public int getType()
	{
		return mType;
	}
	
	public void setCategory(int categoryId)
	{
		mCategoryId = categoryId;
	}
	
	public int getCategory()
	{
		return mCategoryId;
	}
	
	/**
	 * pos is a position in getList(), the list as the current category shows it.
	 */
	public void remove(int pos)
	{
		// Reads through getList(), which a subclass may override, but removes the item from mList;
		// a pos at or past the end does nothing.
		MediaItemList list = getList();
		int listCount = list.size();

		if (pos < listCount)
		{
			MediaItem item = list.get(pos);
			
			// Only local media files and DVD folders own something on disk: a file is deleted and
			// a folder goes through Utils.deleteDirectory, while other types only lose their
			// database row and list entry.
			if (item.getMediaType() == DataProviderBase.DATA_TYPE_DVD_FOLDER || 
					item.getMediaType() == DataProviderBase.DATA_TYPE_MEDIA_FILE)
			{
				String path = item.getPath();
				File file = new File(path);
				if (file.isFile())
					file.delete();
				else if (file.isDirectory())
					Utils.deleteDirectory(file, true);
			}

			if(mDatabase != null)
				mDatabase.deleteMediaItem(item);
			mList.remove(item);
		}
	}

	public void clearList()
	{
		mList.clear();
	}
	
	public abstract void interruptThread();
	
	@SuppressLint("HandlerLeak")
	private void initializeEvents()
	{
		mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case DataProviderBase.CHANGED_BEGIN:		
						// Each callback is wrapped so that an exception from the listener is
						// printed instead of escaping handleMessage.
						try
						{
							if (mMediaItemChangedListener != null)
								mMediaItemChangedListener.onChangedBegin();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}						
						break;
					case DataProviderBase.CHANGED_END:
						try
						{
							if (mMediaItemChangedListener != null)
								mMediaItemChangedListener.onChangedEnd();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						break;
					case DataProviderBase.MEDIA_ITEM_CHANGED:				
						try
						{
							if (mMediaItemChangedListener != null)
							{
								int arg1 = msg.arg1;
								// An arg1 of exactly 1 means true; any other value means false.
								boolean updateCount = (arg1 == 1)?true:false;
								mMediaItemChangedListener.onMediaItemChanged(updateCount);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}	
								
						break;
					case DataProviderBase.START_GET_THUMBNAIL:						
						try
						{
							if (mMediaItemChangedListener != null)
							{
								// Here arg2 carries the flag, and any nonzero value is true; arg1
								// goes to the listener unchanged.
								boolean updateCount = (msg.arg2 != 0)?true:false;
								mMediaItemChangedListener.onGetThumbnailStart(msg.arg1, updateCount);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}						
						break;
				}
			}
		};
	}
}
