/*
 * Column names that link playlists to media files, with each file's position.
 */
package com.gartevel.player;

public class TablePlaylistMediaFileMap {
	
	public static final String COLUMN_PLAYLIST_ID = "playlist_id";
	public static final String COLUMN_MEDIA_FILE_ID = "media_file_id";
	public static final String COLUMN_ORDER_NUMBER = "order_number";
}
