package com.gartevel.player;

/**
 * An event of the native player, handed to DaroonMediaPlayer.onMediaEvent; which value field
 * is meaningful depends on eventType.
 */
public class MediaEvent {
	public int eventType;
	public boolean booleanValue;
	public int intValue;
	public long longValue;
	public float floatValue;
}
