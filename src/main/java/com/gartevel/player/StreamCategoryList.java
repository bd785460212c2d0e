/*
 * Holds the stream categories as a lazily created singleton list that starts with an "all" entry
 * and is then filled from the local database. Both remove methods delete the matching category
 * from the database before removing it from the in-memory list.
 */
package com.gartevel.player;

import android.content.Context;

public class StreamCategoryList extends CategoryListBase {
	
	public static final int CATEGORY_CUSTOM = 2012;
	private static StreamCategoryList instance = null;
	
    public static synchronized CategoryListBase getInstance() {
    	if (instance == null){
    		instance =  new StreamCategoryList();
    	}
    	return instance;
    }

    public StreamCategoryList() {
    	Context context = HomeActivity.getAppContext();
        String stringValue = context.getString(R.string.category_all);
        
    	add(stringValue, 0, 1);

    	//load categories from local database
        DatabaseAdapter.getInstance().getStreamCategoryList(this);
    }

	@Override
	public void removeByIndex(int pos) {
		if (pos < mList.size()) {
			DatabaseAdapter.getInstance().deleteCategory(mList.get(pos));
		}
		super.removeByIndex(pos);
	}

	@Override
	public void removeById(int itemId) {
		// Only the first item with that id is deleted from the database.
		for (CategoryItem item : mList) {
			if (item.getId() == itemId) {
				DatabaseAdapter.getInstance().deleteCategory(item);
				break;
			}
		}
		super.removeById(itemId);
	}
}
