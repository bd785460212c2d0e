/*
 * Holds the metadata and saved playback state of one media entry as plain mutable fields. Each
 * field is read and written through a getter and setter, with no checks or side effects. Unset
 * values start at -1, null or 0. MediaItemList changes items in bulk: its sorts rewrite the order
 * number, saveAll and dirty fields, and replaceItem copies playback fields between items with the
 * same ID.
 */
package com.gartevel.player;

import android.graphics.Bitmap;

public class MediaItem {

	/**
	 * Values for mMediaType; setMediaType stores any int, so nothing limits the field to these
	 * three.
	 */
	public static final int MEDIA_TYPE_FILE = 0;
	public static final int MEDIA_TYPE_STREAM = 1;
	public static final int MEDIA_TYPE_DVD = 2;

	/**
	 * -1 until set. MediaItemList matches items by this value: replaceItem updates only the first
	 * item with an equal ID, and sortWithIdList places items by where their ID sits in a list.
	 */
	private int mID = -1;
	private String mPath = null;
	private String mName = null;
	private String mExtension = null;
	private Bitmap mThumbnail = null;
	private long mFileSize = 0;
	private long mLastModified = 0;
	private long mPosition = 0;
	private int mMediaType = MEDIA_TYPE_FILE;
	private long mDuration = 0;
	/**
	 * New items start dirty, and MediaItemList sets the flag true again on every item whenever it
	 * renumbers them.
	 */
	private boolean mDirty = true;
	/**
	 * -1 means unnumbered. MediaItemList.sortByOrderNumber puts such items after numbered ones,
	 * and calls sort() instead only when no item has a number other than -1.
	 */
	private int mOrderNumber = -1;
	/**
	 * Starts true; each MediaItemList renumbering sets it false.
	 */
	private boolean mSaveAll = true;
	/**
	 * Both this and mLastChapter start at -1; MediaItemList.replaceItem copies them across along
	 * with position, play date, name and path.
	 */
	private int mLastTitle = -1;
	private int mLastChapter = -1;
	/**
	 * Zero until set; MediaItemList.sortByLastPlayTime puts larger values first, so items left at
	 * zero come after any with a positive value.
	 */
	private long mLastPlayDate = 0;
	private String mImagePath = null;
	private String mDescription = null;
	private boolean mIsFixed = false;
	private TrackInfo[] mTrackInfo = null;
	
	private int mMediaID = -1;
	private int mVersion = -1;
	private UrlInfo[] mUrlInfo = null;	
	private int[] mCategoryIDs = null;	
	private String mGuideId = null;	
	private long mLastGuideUpdate = 0;

	public int getID() {
		return mID;
	}

	public void setID(int id) {
		mID = id;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long size) {
		this.mFileSize = size;
	}

	public String getExtension() {
		return mExtension;
	}

	public void setExtension(String ext) {
		this.mExtension = ext;
	}

	public Bitmap getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(Bitmap bmp) {
		this.mThumbnail = bmp;
	}

	public long getLastModified() {
		return mLastModified;
	}

	public void setLastModified(long lm) {
		this.mLastModified = lm;
	}

	public long getPosition() {
		return mPosition;
	}

	public void setPosition(long pos) {
		this.mPosition = pos;
	}

	public int getMediaType() {
		return mMediaType;
	}

	public void setMediaType(int mt) {
		this.mMediaType = mt;
	}

	public boolean isDirty() {
		return mDirty;
	}

	public void setDirty(boolean dirty) {
		this.mDirty = dirty;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		this.mDuration = duration;
	}

	public int getOrderNumber() {
		return mOrderNumber;
	}

	public void setOrderNumber(int number) {
		mOrderNumber = number;
	}

	/**
	 * Returns the stored array itself rather than a copy, so a caller's changes to its elements
	 * show in this item; the other array getters behave the same way.
	 */
	public TrackInfo[] getTrackInfo() {
		return mTrackInfo;
	}

	public void setTrackInfo(TrackInfo[] info) {
		mTrackInfo = info;
	}

	public boolean isSaveAll() {
		return mSaveAll;
	}

	public void setSaveAll(boolean all) {
		this.mSaveAll = all;
	}

	public void setLastTitle(int mLastTitle) {
		this.mLastTitle = mLastTitle;
	}

	public int getLastTitle() {
		return mLastTitle;
	}

	public void setLastChapter(int mLastChapter) {
		this.mLastChapter = mLastChapter;
	}

	public int getLastChapter() {
		return mLastChapter;
	}

	public void setLastPlayDate(long mLastPlayDate) {
		this.mLastPlayDate = mLastPlayDate;
	}

	public long getLastPlayDate() {
		return mLastPlayDate;
	}
	
	public void setImagePath(String mImagePath) {
		this.mImagePath = mImagePath;
	}

	public String getImagePath() {
		return mImagePath;
	}
	
	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getDescription() {
		return mDescription;
	}
	
	public boolean isFixed() {
		return mIsFixed;
	}

	public void setIsFixed(boolean isFixed) {
		this.mIsFixed = isFixed;
	}
	
	public void setMediaID(int mediaID) {
		mMediaID = mediaID;
	}

	public int getMediaID() {
		return mMediaID;
	}
	
	public void setVersion(int version) {
		mVersion = version;
	}

	public int getVersion() {
		return mVersion;
	}
	
	public void setUrlInfo(UrlInfo[] urlInfo) {
		mUrlInfo = urlInfo;
	}

	public UrlInfo[] getUrlInfo() {
		return mUrlInfo;
	}
	
	public void setCategoryIds(int[] ids) {
		this.mCategoryIDs = ids;
	}

	public int[] getCategoryIds() {
		return mCategoryIDs;
	}
	
	public void setGuideId(String guideId) {
		mGuideId = guideId;
	}

	public String getGuideId() {
		return mGuideId;
	}
	
	public void setLastGuideUpdate(long lastGuideUpdate) {
		mLastGuideUpdate = lastGuideUpdate;
	}

	public long getLastGuideUpdate() {
		return mLastGuideUpdate;
	}
}
