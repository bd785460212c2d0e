/*
 * Backs the history list with database rows sorted by last play time. remove and removeAll update
 * both the database and the in-memory mList so the two stay in step.
 */
package com.gartevel.player;

public class HistoryDataProvider extends DataProviderBase 
{

	@Override
	public void interruptThread()
	{
		
	}

	@Override
	public void list(boolean sync) 
	{
		// The sync flag is ignored; every call reloads the whole history and sorts it again.
		mList = mDatabase.getHistoryList();
		mList.sortByLastPlayTime();
	}
	
	@Override
	public void remove(int index) 
	{
		int listSize = mList.size();
		
		// An index at or past the end of the list is ignored, and neither the database nor the
		// list is touched.
		if (index < listSize)
		{
			MediaItem item = mList.get(index);

			if (mDatabase != null)
			{
				mDatabase.removeHistroy(item);
			}
			
			mList.remove(index);
		}
	}
	
	@Override
	public void removeAll() 
	{
		if (mDatabase != null)
		{
			mDatabase.removeAllHistory(false);
		}
		
		mList.clear();
	}


}
