/*
 * Holds one browser row, filled once by the constructor; all six fields are private with getters
 * and no setters, so an item never changes after it is made.
 */
package com.gartevel.player;

import android.graphics.Bitmap;

/**
 * A row of the file browser: a folder or a file with its icon.
 */
public class FileBrowserItem {
	private String mName;
	private String mPath;
	private Bitmap mThumbnail;
	/**
	 * False marks a folder row.
	 */
	private boolean mIsFile;
	private int mID;
	private long mSize;

	public FileBrowserItem(String name, String path, Bitmap thumbnail,
			boolean isFile, int id, long size) {
		mName = name;
		mPath = path;
		mThumbnail = thumbnail;
		mIsFile = isFile;
		mID = id;
		mSize = size;
	}

	public String getName() {
		return mName;
	}

	public String getPath() {
		return mPath;
	}

	public Bitmap getThumbnail() {
		return mThumbnail;
	}

	public boolean isFile() {
		return mIsFile;
	}

	public int getID() {
		return mID;
	}

	public long getSize() {
		return mSize;
	}
}
