/*
 * Column-name constants for a table of media streams, one per stream attribute; TrackInfo holds
 * the same attributes per track, and file_id links each stream row to its file.
 */
package com.gartevel.player;

public class TableStreams {
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_FILE_ID = "file_id";
	public static final String COLUMN_STREAM_ID = "stream_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_PROFILE = "profile";
	public static final String COLUMN_LEVEL = "level";
	public static final String COLUMN_CHANNELS_OR_HEIGHT = "channels_or_height";
	public static final String COLUMN_RATE_OR_WIDTH = "rate_or_width";
	public static final String COLUMN_FPS = "fps";
	public static final String COLUMN_FOURCC = "fourcc";
}
