/*
 * Database table names, grouped into local media tables and stream tables; the other Table classes
 * hold the columns of several of them.
 */
package com.gartevel.player;

public class TableNames {

	// media table names
	public static final String TABLE_NAME_MEDIA_FILE_LIST = "media_file_list";
	
	public static final String TABLE_NAME_PLAYLIST = "playlist";
	public static final String TABLE_NAME_DIRECTORIES = "directories";
	public static final String TABLE_NAME_PLAYLIST_MEDIA_FILE_MAP = "playlist_media_file_map";	
	
	// stream table names
	public static final String TABLE_NAME_MEDIA_STREAMS = "streams";
	public static final String TABLE_NAME_STREAM_DESCRIPTIONS = "stream_descriptions";
	public static final String TABLE_NAME_CATEGORY_LIST = "category_list";
	public static final String TABLE_NAME_CATEGORY_STREAM_MAP = "category_stream_map";
	public static final String TABLE_NAME_GUIDES = "guides";
	/**
	 * This string is the table name as spelled in the database; editing it would point to a table
	 * with a different name.
	 */
	public static final String TABLE_NAME_GUIDE_DECSRIPTIONS = "guide_decsriptions";
	public static final String TABLE_NAME_STREAM_URL_LIST = "stream_url_list"; 	
}
