/*
 * Fills the category list with three entries labelled from string resources at positions 0, 1 and
 * 2, using HomeActivity.getAppContext(), which must return a usable context at construction.
 */
package com.gartevel.player;

public class FileCategoryList extends CategoryListBase {
    public static final int CATEGORY_FILE_VIDEO = 1;
	public static final int CATEGORY_FILE_MUISC = 2;
    public FileCategoryList() {
        super();
		add(HomeActivity.getAppContext().getString(R.string.category_all), 0, CATEGORY_FILE_VIDEO);
        add(HomeActivity.getAppContext().getString(R.string.category_video), 1, CATEGORY_FILE_VIDEO);
        add(HomeActivity.getAppContext().getString(R.string.category_music), 2, CATEGORY_FILE_VIDEO);
    }
}
