/*
 * Holds the codec, id, type and size parameters of one media stream, mirroring the TableStreams
 * columns; the thumbnail code reads channels_or_height as height and rate_or_width as width for
 * video tracks.
 */
package com.gartevel.player;

public class TrackInfo {
	public final static int TRACK_TYPE_UNKNOWN = -1;
	public final static int TRACK_TYPE_AUDIO = 0;
	public final static int TRACK_TYPE_VIDEO = 1;
	public final static int TRACK_TYPE_TEXT = 2;

	private int codec = 0;
	private int id = -1;
	/**
	 * A track built with the no-argument constructor reports audio type and id -1.
	 */
	private int type = TRACK_TYPE_AUDIO;
	private int profile = 0;
	private int level = 0;
	private int channels_or_height = 0;
	private int rate_or_width = 0;
	private float fps = 0;
	/**
	 * Storage row id, -1 until setDBID is called, kept apart from the stream id in id.
	 */
	private int db_id = -1;
	private String mDescNames[] = null;
	/**
	 * The name and value arrays are set separately and stay null until set; nothing here checks
	 * that their lengths match.
	 */
	private String mDescValue[] = null;

	public TrackInfo() {

	}

	public TrackInfo(int codec, int id, int type, int profile, int level,
			int ch, int rw, float fps) {
		this.codec = codec;
		this.id = id;
		this.type = type;
		this.profile = profile;
		this.level = level;
		this.channels_or_height = ch;
		this.rate_or_width = rw;
		this.fps = fps;
	}

	public int getID() {
		return id;
	}

	public int getProfile() {
		return profile;
	}

	public int getLevel() {
		return level;
	}

	public float getFps() {
		return fps;
	}

	public int getChannelsOrHeight() {
		return channels_or_height;
	}

	public int getRateOrWidth() {
		return rate_or_width;
	}

	public int getType() {
		return type;
	}

	public int getFourcc() {
		return codec;
	}

	public int getDBID() {
		return db_id;
	}

	public void setDBID(int id) {
		db_id = id;
	}

	public String[] getDescriptionName() {
		return mDescNames;
	}

	public String[] getDescriptionValue() {
		return mDescValue;
	}

	public void setDescriptionName(String desc[]) {
		mDescNames = desc;
	}

	public void setDescriptionValue(String desc[]) {
		mDescValue = desc;
	}
}
