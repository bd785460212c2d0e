/*
 * Scans the directories stored in the database for media files or DVD folders, merges the result
 * with the library already in the database, and publishes it as the provider's list. list decides
 * whether to load from the database or start a scan thread. That thread walks the folders through
 * accept, posts mUpdateMediaItemList to mHandler and waits on a two-party barrier until the
 * handler thread has rebuilt mList; then it deletes and saves library rows. Thumbnails found later
 * come back through onGetThumnailDone, which hands each item to mUpdateItems on the handler thread
 * and waits on a second barrier in the same way.
 */
package com.gartevel.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class FileDVDDataProvider extends DataProviderBase implements FilenameFilter, OnThumnailListener {
	private static final String TAG = "FileDVDDataProvider";
	private static final String[] mDVDFilter = { "VIDEO_TS.IFO" };
	/**
	 * Scan result, filled by the scan thread and copied into mList on the handler thread; it holds
	 * reused library items and new ones alike.
	 */
	private MediaItemList mTempList = new MediaItemList();

	/**
	 * Each barrier pairs a worker thread with a runnable it posts to mHandler: both call await, so
	 * the worker does not continue until the runnable has finished.
	 */
	private final CyclicBarrier mBarrierItem = new CyclicBarrier(2);
	private final CyclicBarrier mBarrierItemList = new CyclicBarrier(2);
	private ThumbnailerHelper mThumbnailHelper = null;
	/**
	 * Item handed from onGetThumnailDone to mUpdateItems; the barrier keeps it from being replaced
	 * before mUpdateItems has read it.
	 */
	private MediaItem mNewMediaItem = null;
	/**
	 * Search mode read from preferences in list before a scan starts and used by accept.
	 */
	private int mCurrentTypeMode = 0;

	public FileDVDDataProvider() {
		mThumbnailHelper = new ThumbnailerHelper(this);
	}

	private Thread mGetMediaItemListThread = null;
	private final Runnable mGetMediaItemList = new Runnable() {
		private MediaItemList mExistingList = new MediaItemList();

		public void run() {
			mHandler.sendEmptyMessage(CHANGED_BEGIN);
			mTempList.clear();
			mExistingList.clear();

			// Library rows of type 2 are compared in DVD mode and rows of type 0 otherwise.
			int mediaType = 0;
			if (mType == 2) {
				mediaType = 2;
			}

			mExistingList = mDatabase.getMediaItemList(mediaType, null);

			// get directories from settings
			ArrayList<String> directories = getDirectories();
			for (String path : directories) {
				File file = new File(path);
				Integer layers = 0;
				listFiles_l(file, layers);
			}

			// The rebuild of mList runs on the handler thread; the await below returns only after
			// that runnable has also reached the barrier, so the deletions and saving run against
			// a list that is already published.
			mHandler.post(mUpdateMediaItemList);
			try {
				mBarrierItemList.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (BrokenBarrierException e) {
				e.printStackTrace();
			}

			// update database
			int existCount = mExistingList.size();
			// Library entries whose path the scan did not find again are deleted, unless the scan
			// was interrupted before it reached them all.
			for (int i = 0; i < existCount; i++) {
				int addedCount = mTempList.size();
				boolean contains = false;

				MediaItem item = mExistingList.get(i);
				// Paths are compared ignoring case, so a library entry that differs from a scanned
				// path only in letter case is kept.
				for (int j = 0; j < addedCount; j++) {
					if (item.getPath().equalsIgnoreCase(mTempList.get(j).getPath())) {
						contains = true;
						break;
					}
				}

				if (!contains && !mIsInterrupted) { // delete from library
					mDatabase.deleteMediaItem(item);
				}
			}
			// new items are dirty until saved here
			mDatabase.saveMediaItemList(mTempList);

			mHandler.sendEmptyMessage(CHANGED_END);
		}

		// Recurses depth-first through entries accepted by accept. A file whose path (its folder
		// in DVD mode) matches a library row reuses that row, added once; otherwise a new dirty
		// item is built. Returns false for an empty or unreadable folder or when the thread is
		// interrupted; callers ignore the result.
		private boolean listFiles_l(File file, Integer folderLayers) {
			File[] list = file.listFiles(FileDVDDataProvider.this);
			if (list == null || list.length <= 0)
				return false;

			for (File f : list) {
				// Checked before each entry, so an interrupt stops this folder and every enclosing
				// loop at its next entry.
				if (mGetMediaItemListThread.isInterrupted()) {
					return false;
				}

				if (f.isDirectory()) {
					listFiles_l(f, folderLayers);
				} else if (f.isFile()) {
					boolean isAdded = false;
					String path = f.getAbsolutePath();
					// In DVD mode an item stands for the folder holding VIDEO_TS.IFO, not for the
					// file itself.
					if (mType == 2) {
						File parent = f.getParentFile();
						if (parent != null) {
							path = parent.getAbsolutePath();
						}
					}

					// check existing list in the video library
					int count = mExistingList.size();
					int i = 0;
					for (; i < count; i++) {
						MediaItem item = mExistingList.get(i);
						if (item.getPath().equalsIgnoreCase(path)) {
							int addedCount = mTempList.size();
							for (int j = 0; j < addedCount; j++) {
								if (mTempList.get(j).getPath().equalsIgnoreCase(path)) {
									isAdded = true;
								}
							}

							if (!isAdded) {
								mTempList.add(item);
							}

							break;
						}
					}

					// new item
					if (i >= count) {
						MediaItem item = new MediaItem();
						// Example: /sdcard/Film/VIDEO_TS/VIDEO_TS.IFO gives path
						// /sdcard/Film/VIDEO_TS and name Film.
						if (mType == 2) {
							File parent = f.getParentFile();
							if (parent != null) {
								item.setPath(parent.getAbsolutePath());
								File grandParent = parent.getParentFile();
								if (grandParent != null) {
									item.setName(grandParent.getName());
								} else {
									item.setName(parent.getName());
								}
							}
						} else {
							item.setPath(path);
							item.setName(f.getName());
						}

						item.setExtension(Utils.getExtension(path));
						item.setFileSize(f.length());
						item.setMediaType(mType == 0 ? 0 : 2);
						item.setLastModified(f.lastModified());
						item.setDirty(true);
						item.setSaveAll(true);
						mTempList.add(item);
					}
				}
			}

			return true;
		}
	};

	/**
	 * Runs on the handler thread: replaces mList with the sorted scan result, queues thumbnail
	 * jobs for items that have neither thumbnail nor track info when the thumbnail preference is
	 * on, reports the job count with START_GET_THUMBNAIL, sends MEDIA_ITEM_CHANGED, and last meets
	 * the scan thread at the barrier.
	 */
	private final Runnable mUpdateMediaItemList = new Runnable() {
		public void run() {
			mList.clear();

			mTempList.sortByOrderNumber(true, true);

			boolean isGetThumbnail = isGetThumbnail();
			int count = mTempList.size();
			if (count > 0) {
				int jobCount = 0;
				for (int i = 0; i < count; i++) {
					MediaItem item = mTempList.get(i);
					mList.add(item);

					if (item.getThumbnail() == null && item.getTrackInfo() == null && isGetThumbnail) {
						startThumbnailerHelper();

						mThumbnailHelper.addJob(item);
						jobCount++;
					}
				}

				if (jobCount > 0) {
					Message msg = new Message();
					msg.what = START_GET_THUMBNAIL;
					msg.arg1 = jobCount;
					msg.arg2 = 1; // add jobs
					mHandler.sendMessage(msg);
				}
			}

			mHandler.sendEmptyMessage(MEDIA_ITEM_CHANGED);

			try {
				mBarrierItemList.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (BrokenBarrierException e) {
				e.printStackTrace();
			}
		}

		// A Thread can be started only once: a helper still in state NEW is started, and one that
		// has finished is replaced by a new instance, so later jobs go to the new one.
		private void startThumbnailerHelper() {
			if (mThumbnailHelper.getState() == Thread.State.NEW && !mThumbnailHelper.isAlive()) { // enter into this block at first time
				Log.d(TAG, "get Thumbnail thread is not alive, start it");
				mThumbnailHelper.start();
			} else if (!mThumbnailHelper.isAlive()) {
				mThumbnailHelper = new ThumbnailerHelper(FileDVDDataProvider.this);
				mThumbnailHelper.start();
				Log.d(TAG, "The get thumbnail thread is interrupted, new a instance");
			}
		}
	};

	@Override
	public void list(boolean isRefresh) {
		// A new load or scan happens on refresh, after an interrupted run, or while the list is
		// empty; otherwise the current list stays.
		if (isRefresh || mIsInterrupted || mList.size() <= 0) {
			mIsInterrupted = false;

			mList.clear();
			int mediaType = 0;
			if (mType == 2) {
				mediaType = 2;
			}

			boolean isAlwaysScan = isAlwaysScan();
			// Without always-scan, a plain list call loads the library from the database and a
			// scan follows only if that yields nothing. A refresh skips the load, so mList stays
			// empty and a scan always starts.
			if (!isAlwaysScan && !isRefresh) {
				mList = mDatabase.getMediaItemList(mediaType, null);
			}

			if (isAlwaysScan || mList.size() <= 0) {
				Context context = HomeActivity.getAppContext();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Read here, before the thread starts, because accept uses mCurrentTypeMode during
				// the scan; the stored string must parse as an integer.
				String searchFileType = prefs.getString("pref_key_search_file_type", "0");
				mCurrentTypeMode = Integer.parseInt(searchFileType);

				mGetMediaItemListThread = new Thread(mGetMediaItemList);
				mGetMediaItemListThread.start();
			}
		}
	}

	@Override
	public void removeAll() {
	}

	/**
	 * Interrupts the thumbnail helper and the scan thread only while they are RUNNABLE, and sets
	 * mIsInterrupted, which makes run skip deletions and makes the next list call rebuild.
	 */
	@Override
	public void interruptThread() {
		Thread.State state = mThumbnailHelper.getState();
		if (mThumbnailHelper != null && state == Thread.State.RUNNABLE) {
			Log.d(TAG, "The get thumbnailer thread is RUNNABLE, interrupt it");

			mThumbnailHelper.interrupt();
			mThumbnailHelper.clearJobs();
			mIsInterrupted = true;
		}

		if (mGetMediaItemListThread != null && mGetMediaItemListThread.getState() == Thread.State.RUNNABLE) {
			mGetMediaItemListThread.interrupt();
			mIsInterrupted = true;
		}
	}

	@Override
	public boolean accept(File dir, String filename) {
		// Dot-prefixed, hidden and unreadable entries are rejected; any other folder is accepted
		// so the scan descends into it.
		if (filename.startsWith(".")) {
			return false;
		}

		String path = String.format("%s/%s", dir.getAbsolutePath(), filename);
		File file = new File(path);

		if (file.isHidden() || !file.canRead())
			return false;

		if (file.isDirectory()) {
			return true;
		}

		String ext = filename;
		// Outside DVD mode only the text after the last dot is compared, and a name with no dot or
		// ending in a dot is rejected. In DVD mode the whole name must equal VIDEO_TS.IFO,
		// ignoring case.
		if (mType != 2) {
			int pos = filename.lastIndexOf('.');
			if (pos < 0 || pos == filename.length() - 1)
				return false;

			ext = filename.substring(pos + 1);
		}

		if (mType == 0) { // video
			// Mode 1 accepts only video extensions, mode 0 tries video and then audio, and any
			// other mode skips to the audio check.
			if (mCurrentTypeMode == 0 || mCurrentTypeMode == 1) {// Video files or All
				for (String f : Constants.mVideoFileFilter) {
					// A .vob beside a VIDEO_TS.IFO is left out so DVD content is not also listed
					// as separate videos.
					if (ext.equalsIgnoreCase(f) && !isFileInDVDFolder(path)) {
						return true;
					}
				}

				if (mCurrentTypeMode == 1) { // only video
					return false;
				}
			}

			for (String f : Constants.mAudioFileFilter) {
				if (ext.equalsIgnoreCase(f)) {
					return true;
				}
			}
		} else { // DVD
			for (String f : mDVDFilter) {
				if (ext.equalsIgnoreCase(f)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isVideoFile(String path) {
		String extension = Utils.getExtension(path);
		for (String f : Constants.mVideoFileFilter) {
			if (f.equalsIgnoreCase(extension)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True only for a .vob file whose folder also holds VIDEO_TS.IFO; other extensions and a null
	 * extension give false.
	 */
	private boolean isFileInDVDFolder(String path) {
		boolean result = false;
		String extension = Utils.getExtension(path);
		if (extension != null && extension.equalsIgnoreCase("vob")) {
			String parentFolder = Utils.getParentFolder(path);
			String ifoFilePath = parentFolder + "/" + mDVDFilter[0];
			File file = new File(ifoFilePath);
			result = file.exists();
		}

		return result;
	}

	@Override
	public MediaItemList getList() {
		MediaItemList list;
		if (mCategoryId != 0) { // category 1 keeps video files, other categories keep the rest
			list = new MediaItemList();
			for (int i = 0; i < mList.size(); i++) {
				MediaItem item = mList.get(i);
				boolean videoFile = isVideoFile(item.getPath());
				// Kept when (category is 1) equals (item is video): in category 1 a video file
				// passes, in category 2 a video file is skipped.
				if ((mCategoryId == 1) ^ videoFile) {
					continue;
				}

				list.add(item);
			}
		} else {
			// Category 0 returns mList itself, not a copy, so callers see later changes to it.
			list = mList;
		}

		return list;
	}

	/**
	 * This read and isAlwaysScan default to false when the key is unset.
	 */
	private boolean isGetThumbnail() {
		Context context = HomeActivity.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_key_get_thumbnail", false);
	}

	private boolean isAlwaysScan() {
		Context context = HomeActivity.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_key_always_scan", false);
	}

	/**
	 * Get directories from database settings for file directory
	 */
	public ArrayList<String> getDirectories() {
		// Returns null when no database is set.
		if (mDatabase == null)
			return null;

		return mDatabase.getDirectories();
	}

	/**
	 * Called with each item whose thumbnail is ready; posts mUpdateItems to the handler and blocks
	 * the calling thread at mBarrierItem until that runnable has run, so results are applied one
	 * at a time.
	 */
	@Override
	public void onGetThumnailDone(MediaItem item) {
		mNewMediaItem = item;
		mHandler.post(mUpdateItems);
		try {
			mBarrierItem.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (BrokenBarrierException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the item in mList by identity, not by path, and releases the waiting callback at the
	 * barrier even if no item matched.
	 */
	private final Runnable mUpdateItems = new Runnable() {
		public void run() {
			int count = mList.size();
			for (int i = 0; i < count; i++) {
				MediaItem item = mList.get(i);
				if (item == null) {
					continue;
				}

				if (item == mNewMediaItem) {
					item.setDirty(true);
					item.setSaveAll(true);

					if (mDatabase != null) {
						// Saves the whole list, with the changed item marked dirty, and then sends
						// MEDIA_ITEM_CHANGED with arg1 = 1.
						mDatabase.saveMediaItemList(mList);
					}

					Message msg = new Message();
					msg.what = MEDIA_ITEM_CHANGED;
					msg.arg1 = 1;
					mHandler.sendMessage(msg);

					Log.d(TAG, "Replace thumbnail for " + item.getPath() + "\n");
				}
			}

			try {
				mBarrierItem.await();
			} catch (InterruptedException e) {
			} catch (BrokenBarrierException e) {
			}
		}
	};
}
