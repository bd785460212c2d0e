/*
 * Holds one URL with its size, bitrate, protocol and rule, all given to the constructor;
 * afterwards only the id and the elapse time can change, through setId and setElapseTime.
 */
package com.gartevel.player;

/**
 * One URL of a stream, as a row of stream_url_list; an id of -1 means not saved yet.
 */
public class UrlInfo {
	private int mId = -1;
	private int mMediaId = -1;
	private String mUrl = null;
	/**
	 * The field defaults (-1 for the ids and the elapse time, zero for size and bitrate) are
	 * overwritten by the constructor, which is the only one.
	 */
	private int mElapseTime = -1;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mBitrate = 0;
	private String mProtocol = null;
	private String mRule = null;

	public UrlInfo(int id, int mediaId, String url, int elapseTime, int width,
			int height, int bitrate, String protocol, String rule) {
		mId = id;
		mMediaId = mediaId;
		mUrl = url;
		mElapseTime = elapseTime;
		mWidth = width;
		mHeight = height;
		mBitrate = bitrate;
		mProtocol = protocol;
		mRule = rule;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public int getMediaId() {
		return mMediaId;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setElapseTime(int elapseTime) {
		mElapseTime = elapseTime;
	}

	public int getElapseTime() {
		return mElapseTime;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getBitrate() {
		return mBitrate;
	}

	public String getProtocol() {
		return mProtocol;
	}

	public String getRule() {
		return mRule;
	}
}
