/*
 * A worker thread builds thumbnails for media items. Other threads queue items with addJob. The
 * queue is guarded by lock, and notEmpty wakes the worker when an item is added. For each item,
 * run asks DaroonMediaPlayer for raw pixels at the configured size and wraps them in an ARGB_8888
 * bitmap. It rescales the bitmap to the video track's aspect ratio, stores it on the item, and
 * calls the listener for every item it takes from the queue, even when no pixels came back. An
 * interrupt while waiting ends the thread.
 */
package com.gartevel.player;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ThumbnailerHelper extends Thread {
	private static final String TAG = "ThumbnailerHelper";
	/**
	 * Pending items in first-in, first-out order; the code reads or changes this list only while
	 * holding lock.
	 */
	private final LinkedList<MediaItem> mMediaItemList = new LinkedList<MediaItem>();
	final Lock lock = new ReentrantLock();
	final Condition notEmpty = lock.newCondition();
	private OnThumnailListener mThumbnailListener;
	private int mThumbnailWidth = 120;
	private int mThumbnailHeight = 90;

	public ThumbnailerHelper(OnThumnailListener listener) {
		mThumbnailListener = listener;
	}

	public void setThumbnailSize(int width, int height) {
		mThumbnailWidth = width;
		mThumbnailHeight = height;
	}

	public void clearJobs() {
		lock.lock();
		mMediaItemList.clear();
		lock.unlock();
	}

	public void addJob(MediaItem item) {
		lock.lock();
		mMediaItemList.add(item);
		notEmpty.signal();
		lock.unlock();
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			Log.d(TAG, "ThumbnailerHelper thread is running");
			lock.lock();
			boolean interrupted = false;
			// This is a loop because await may return without a signal, or clearJobs may have
			// emptied the list; an interrupt unlocks and leaves run.
			while (mMediaItemList.size() == 0) {
				try {
					notEmpty.await();
				} catch (InterruptedException e) {
					interrupted = true;
					break;
				}
			}

			if (interrupted) {
				lock.unlock();
				break;
			}

			MediaItem item = mMediaItemList.getFirst();
			mMediaItemList.removeFirst();
			// The lock is released before the slow decode, so addJob and clearJobs do not block
			// while a thumbnail is produced.
			lock.unlock();

			byte[] bits = DaroonMediaPlayer.getInstance()
					.getThumbnailMediaInfo(item, mThumbnailWidth,
							mThumbnailHeight);

			if (bits != null) {
				Bitmap thumbnail = Bitmap.createBitmap(mThumbnailWidth,
						mThumbnailHeight, Bitmap.Config.ARGB_8888);
				thumbnail.copyPixelsFromBuffer(ByteBuffer.wrap(bits));
				TrackInfo[] tracks = item.getTrackInfo();

				int width = 0;
				int height = 0;
				// The first video track with both dimensions positive supplies the aspect ratio;
				// if none exists, both stay 0 and resizeBitmap returns the bitmap unchanged.
				for (TrackInfo track : tracks) {
					if (track.getType() == TrackInfo.TRACK_TYPE_VIDEO
							&& track.getChannelsOrHeight() > 0
							&& track.getRateOrWidth() > 0) {
						height = track.getChannelsOrHeight();
						width = track.getRateOrWidth();
						break;
					}
				}

				Bitmap resied = resizeBitmap(thumbnail, width, height);
				item.setThumbnail(resied);
			}
			mThumbnailListener.onGetThumnailDone(item);
		}
	}

	private Bitmap resizeBitmap(Bitmap bmpOrgi, int videoWidth, int videoHeight) {
		if (videoHeight == 0 || videoWidth == 0)
			return bmpOrgi;

		int width = bmpOrgi.getWidth();
		int height = bmpOrgi.getHeight();

		float scaleWidth = 1.0f;
		float scaleHeight = 1.0f;

		float videoAR = (float) videoWidth / (float) videoHeight;
		float picAR = (float) width / (float) height;

		// Only one axis shrinks to match the video's ratio: a 120x90 thumbnail (1.33) for
		// 1920x1080 video (1.78) keeps its width and scales height by 0.75 to about 67, while
		// equal ratios scale nothing.
		if (videoAR > picAR) {
			scaleHeight = picAR / videoAR;
			scaleWidth = 1.0f;
		} else {
			scaleHeight = 1.0f;
			scaleWidth = videoAR / picAR;
		}

		Matrix matrix = new Matrix();	// CreateMatrix
		matrix.postScale(scaleWidth, scaleHeight);  // resize

		Bitmap resizedBitmap = Bitmap.createBitmap(bmpOrgi, 0, 0, width,
				height, matrix, true);
		return resizedBitmap;
	}
}
