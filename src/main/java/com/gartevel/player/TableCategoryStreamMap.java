/*
 * Column names for the table that maps category ids to stream media ids.
 */
package com.gartevel.player;

public class TableCategoryStreamMap {

	public static final String COLUMN_CATEGORY_ID = "cat_id";	
	public static final String COLUMN_STREAM_MEDIA_ID = "media_id";
}
