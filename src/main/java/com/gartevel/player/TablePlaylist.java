/*
 * Column names for playlist rows: id, name, last played item and date, and order.
 */
package com.gartevel.player;

public class TablePlaylist {
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_LAST_PLAY_ITEM_ID = "last_play_item_id";
	public static final String COLUMN_LAST_PLAY_DATE = "last_play_date";
	public static final String COLUMN_ORDER_NUMBER = "order_number";
}
