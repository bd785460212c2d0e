/*
 * Holds app-wide constants: log tag, tracking id, update server base URL, media file extension
 * filters, stream protocol prefixes, line separator and one day in milliseconds.
 */
package com.gartevel.player;

public class Constants {
    public final static String TAG = "AndroidLogCollector";
    public final static String UA_number = "UA-XXXXXXX-X";
    public final static String BASE_URL = "http://updates.example/svn/trunk";

    /**
     * Extensions are written without a leading dot.
     */
    public static final String[] mVideoFileFilter = { "3gp", "3gpp", "amv",
            "asf", "avi", "flv", "hlv", "mkv", "mov", "mp4", "mpeg", "mpg",
            "rm", "rmvb", "wmv", "ts", "m2ts", "flv", "vob", "f4v" };
    public static final String[] mAudioFileFilter = { "ape", "flac", "mp3",
            "tta", "wav", "wma" };
    /**
     * Prefixes used to recognise streamed sources.
     */
    public static final String[] mStreamProtocolPerfix = { "http", "m3u8",
            "rtsp", "mms", "mmsu", "mmsh", "rtp", "rtmp", "rtmpe", "rtmpt" };
    // the system line separator
    public static final String LINE_SEPARATOR = System
            .getProperty("line.separator");
    // one day
    public final static long DAY_Millis = 24 * 3600 * 1000;
}
