/*
 * Downloads one URL to a local file on a background thread while showing an ongoing status-bar
 * notification with a progress bar. Callers set the URL, save path, name, description and outer
 * Handler, then call download(); cancel() may be called at any time. The worker thread never
 * touches the notification directly. Instead, sendNotify posts messages to an inner Handler
 * created in the constructor, which runs on the constructing thread's Looper. That handler updates
 * the RemoteViews and NotificationManager, then forwards what, arg1 and arg2 to the outer Handler.
 * All updates share one notification id.
 */
package com.gartevel.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile {
	/**
	 * These message codes are used on the inner Handler and on the messages forwarded to the
	 * caller's Handler; arg1 carries the percentage and arg2 the notification id.
	 */
	public static final int NOTIFY_DOWNLOAD_PROGRESS = 0x1000;
	public static final int NOTIFY_DOWNLOAD_COMPLETE = NOTIFY_DOWNLOAD_PROGRESS + 1; 
	public static final int NOTIFY_DOWNLOAD_EXCEPTION = NOTIFY_DOWNLOAD_PROGRESS + 2; 
	
	/**
	 * Bytes read per read() call; progress is recomputed after each block.
	 */
	private static final int DOWNLOAD_BLOCK_SIZE = 10240;
	private static final int NOTIFICATION_ID=100;

	private String mUrl = null;
	private Handler mHandlerOutter = null;
    private Handler mHandlerInner = null;
	private String mSavePath = null;
	private String mName = null;
	private String mDescription = null;

	/**
	 * Written by cancel() on the caller's thread and read by the download thread and the inner
	 * Handler, hence volatile. The download loop checks it only after writing each block, so a
	 * cancel takes effect at the next block boundary.
	 */
	private volatile boolean mCanceled = false;
	private Context mContext = null;

	private NotificationManager mNotificationManager = null;
	
	public DownloadFile(Context context) {
		mContext = context;

		// The inner Handler must exist before any download starts, since sendNotify posts to it
		// from the worker thread.
		initHandler();

		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setHandler(Handler h) {
		mHandlerOutter = h;
	}

	public void setSavePath(String path) {
		mSavePath = path;
	}

    public String getSavePath() {
        return mSavePath;
    }

	public void setName(String name) {
		mName = name;
	}

	public void setDescription(String desc) {
		mDescription = desc;
	}

	/**
	 * Returns at once; all network and file work runs in doDownload on a new thread, and results
	 * arrive only through Handler messages.
	 */
	public void download() {
		new Thread() {
			@Override
			public void run() {
				doDownload();
			}
		}.start();
	}

	public void cancel() {
		mCanceled = true;
	}
	
	private void doDownload() {
        Notification notify = new Notification(
		        android.R.drawable.stat_sys_download, mName,
				System.currentTimeMillis());
		// Ongoing and not clearable while downloading; the complete and error cases replace these
		// flags with FLAG_AUTO_CANCEL.
		notify.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		notify.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.status_bar_ongoing_event_progress_bar);

		notify.contentView.setProgressBar(R.id.downloadProgress, 100, 0, false);
		notify.contentView.setTextViewText(R.id.downloadText, mName);
		notify.contentView.setTextViewText(R.id.description, mDescription);

		Context cxt = mContext.getApplicationContext();
		// Tapping the notification fires an activity Intent for this action; SINGLE_TOP with
		// CLEAR_TOP reuses an existing instance instead of stacking a new one.
		Intent i = new Intent("com.gartevel.downloading");
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(cxt, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notify.contentIntent = contentIntent;

		sendNotify(NOTIFY_DOWNLOAD_PROGRESS, 0, notify);

		InputStream in = null;
		OutputStream out = null;
		File file = new File(mSavePath);
		
		try {
			// Initialize
			URL url = new URL(mUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			
			// Download
			int size;
			int progress = 0;
			int step = 0;
			long currentSize = 0;
			byte[] buf = new byte[DOWNLOAD_BLOCK_SIZE];
			long totalSize = conn.getContentLength();
			while ((size = in.read(buf)) != -1) {
				out.write(buf, 0, size);

				currentSize += size;
				// Integer percent done: for example, 10240 bytes of a 51200-byte body gives
				// 1024000 / 51200 = 20. A message is sent only when this value rises, so there is
				// at most one progress update per new percentage.
				step = (int)((currentSize * 100) / totalSize);
				if (step > progress) {
					progress = step;
					sendNotify(NOTIFY_DOWNLOAD_PROGRESS, progress, notify);
				}
				
				// On cancel the partial file is deleted and the notification removed before the
				// loop is left.
				if (mCanceled) {
				    mNotificationManager.cancel(NOTIFICATION_ID);
				    file.delete();
					break;
				}
			}
			
			if (!mCanceled) {
				out.flush();
				sendNotify(NOTIFY_DOWNLOAD_COMPLETE, 100, notify);
			} else {
				mNotificationManager.cancel(NOTIFICATION_ID);
			}
		} catch (Exception e) {
		    // Any failure, including a bad URL, connection error or write error, reports the error
		    // state with progress 0.
		    sendNotify(NOTIFY_DOWNLOAD_EXCEPTION, 0, notify);
			e.printStackTrace();
		} finally {
			// Both streams are closed in every outcome; a failure while closing is only logged.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendNotify(int what, int processed, Notification notify) {
		// arg2 carries the notification id and obj the one Notification object, which the handler
		// changes in place for every message.
		Message msg = Message.obtain(mHandlerInner, what, processed, NOTIFICATION_ID, notify);
		mHandlerInner.sendMessage(msg);
	}

    private void initHandler() {
        mHandlerInner = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Notification notify = (Notification) msg.obj;
				int id = msg.arg2;
				switch (msg.what) {
				    case NOTIFY_DOWNLOAD_PROGRESS:
                        int progress = msg.arg1;
                        notify.contentView.setProgressBar(R.id.downloadProgress, 100,
                                progress, false);
                        notify.contentView.setTextViewText(R.id.percetText, progress + "%");
                        // Progress queued before a cancel must not bring the cancelled notification back.
                        if (!mCanceled) {
                            mNotificationManager.notify(id, notify);
                        }
                        break;
                    case NOTIFY_DOWNLOAD_COMPLETE:
                        notify.flags = Notification.FLAG_AUTO_CANCEL;
                        notify.icon = android.R.drawable.stat_sys_download_done;
                        notify.contentView.setProgressBar(R.id.downloadProgress, 100,
                                100, false);
                        notify.contentView.setTextViewText(R.id.downloadText, mContext.getString(R.string.msg_download_finished));
                        mNotificationManager.notify(id, notify);
                        break;
                    case NOTIFY_DOWNLOAD_EXCEPTION:
                        notify.flags = Notification.FLAG_AUTO_CANCEL;
                        notify.icon = android.R.drawable.stat_notify_error;
                        notify.contentView.setImageViewResource(R.id.downloadImg, android.R.drawable.stat_sys_warning);
                        notify.contentView.setTextViewText(R.id.downloadText,
                                mContext.getString(R.string.msg_check_update_error));
                        notify.contentView.setTextColor(R.id.downloadText, Color.RED);
                        mNotificationManager.notify(id, notify);
                        break;
				}
				
				// Only what, arg1 and arg2 are forwarded, not the Notification. mHandlerOutter
				// must be set through setHandler before download, since every handled message is
				// sent to it.
				Message outter = new Message();
				outter.what = msg.what;
				outter.arg1 = msg.arg1;
				outter.arg2 = msg.arg2;
				mHandlerOutter.sendMessage(outter);
			}
        };
    }
}
