/*
 * A single worker thread that downloads thumbnails for queued media items. Callers add items with
 * addJob from other threads, and run takes them in FIFO order under a shared lock, waiting on a
 * condition while the queue is empty. Each image is fetched over HTTP from mBaseUrl plus the
 * item's image path, outside the lock. On a 200 response the decoded bitmap is stored on the item
 * and the item is flagged for saving. Interrupting the thread ends the loop.
 */
package com.gartevel.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StreamThumbnailHelper extends Thread {
	private final LinkedList<MediaItem> mMediaItemList = new LinkedList<MediaItem>();
	final Lock lock = new ReentrantLock();
	final Condition notEmpty = lock.newCondition();
	private OnThumnailListener mThumbnailListener = null;
	private String mBaseUrl = null;
	
    public StreamThumbnailHelper(OnThumnailListener listener, String baseUrl)
    {
        mThumbnailListener = listener;
        mBaseUrl = baseUrl;
    }

    /**
     * Remove all pending jobs from the queue
     */
    public void clearJobs()
    {
    	lock.lock();
        mMediaItemList.clear();
        lock.unlock();
    }
    
    /**
     * Add item to the queue
     * @param item
     */
    public void addJob(MediaItem item)
    {
    	lock.lock();
        mMediaItemList.add(item);        
        // Signalling while holding the lock wakes a worker blocked in await so it sees the new
        // item.
        notEmpty.signal();
        lock.unlock();
    }

    /**
     * Processes queued jobs until interrupted
     */
    @Override
    public void run ()
    {
    	while(!isInterrupted())
    	{
    		boolean killed = false;
    		
       		lock.lock();
       		
    		// The loop re-checks the size because await can return spuriously or after clearJobs
    		// has emptied the queue.
    		while(mMediaItemList.size() == 0){
    			try {
					notEmpty.await();
				} catch (InterruptedException e) {
					killed = true;
					break;
				}
    		}
    		
    		// await reacquires the lock even when interrupted, so it must be released before
    		// leaving.
    		if(killed == true)
    		{
        		lock.unlock();
    			break;
    		}

    		MediaItem item = mMediaItemList.getFirst();
            mMediaItemList.removeFirst();
            
            // The lock is released before the download so addJob and clearJobs are not blocked
            // during network I/O.
            lock.unlock();
            
            try {
                URL urlImage = new URL(mBaseUrl + item.getImagePath());

                HttpURLConnection imgconn = (HttpURLConnection)urlImage.openConnection();
                if(imgconn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream imgStream = imgconn.getInputStream();
                    Bitmap thumbnail = BitmapFactory.decodeStream(imgStream);
                    imgStream.close();
                    item.setThumbnail(thumbnail);
                    item.setDirty(true);
                    item.setSaveAll(true);
                }
                imgconn.disconnect();
            }catch (Exception e) {
                e.printStackTrace();
            }
            
            // This is reached for every dequeued item, including non-200 responses and caught
            // exceptions, where the thumbnail is left unchanged.
            mThumbnailListener.onGetThumnailDone(item);
    	}
    }
}
