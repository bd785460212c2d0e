package com.gartevel.player;

/**
 * A named playlist; mID stays -1 until the playlist is saved, mLastItemId is -1 when no item
 * has been played from it.
 */
public class Playlist {
	private int mID = -1;
	private String mName = null;
	private MediaItemList mItemList = new MediaItemList();
	private int mOrderNumber = 0;
	private int mLastItemId = -1;
	private long mLastPlayDate = 0;

	public void setID(int id) {
		mID = id;
	}

	public int getID() {
		return mID;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public MediaItemList getItemList() {
		return mItemList;
	}

	public void setOrderNumber(int orderNumber) {
		mOrderNumber = orderNumber;
	}

	public int getOrderNumber() {
		return mOrderNumber;
	}

	public void setLastItemId(int id) {
		mLastItemId = id;
	}

	public int getLastItemId() {
		return mLastItemId;
	}

	public void setLastPlayDate(long date) {
		mLastPlayDate = date;
	}

	public long getLastPlayDate() {
		return mLastPlayDate;
	}
}
