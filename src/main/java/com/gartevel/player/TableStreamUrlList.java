/*
 * Column names for stream URL rows, one row per URL of a stream media item. Each row holds the
 * fields a ref element of the list carries (URL, size, bitrate, protocol and rule) plus an elapse
 * time.
 */
package com.gartevel.player;

public class TableStreamUrlList {
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_STREAM_MEDIA_ID = "media_id";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_ELAPSE_TIME = "elapse_time"; 
	public static final String COLUMN_WIDTH = "width";
	public static final String COLUMN_HEIGHT = "height";
	public static final String COLUMN_BITRATE = "bitrate";
	public static final String COLUMN_PROTOCOL = "protocol";
	public static final String COLUMN_RULE = "rule";
}
