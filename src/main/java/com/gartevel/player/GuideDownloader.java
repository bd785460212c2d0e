/*
 * Fetches one channel's program page with jsoup and turns each listed row into a GuideInfo with an
 * absolute start time. startDownload runs download either on the calling thread and then calls
 * onGuideDownloadEnd, or in an AsyncTask whose onPreExecute and onPostExecute send the begin and
 * end callbacks on the main thread. The synchronous path sends no begin callback. The setters must
 * be called before startDownload, since download reads the fields when it runs.
 */
package com.gartevel.player;

import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GuideDownloader {

	private static final String TAG = "GuideDownloader";
	private static final String URL_BASE = "http://www.tvmao.com/ext/show_tv.jsp";
	private static final String CHANNEL_FORMAT = "c=%s";
	private static final String DAY_FORMAT = "day=%d";

	private String mGuideId;
	/**
	 * -1 omits the day parameter; download also shifts the start date only for values above 0.
	 */
	private int mDay = -1;
	private ArrayList<GuideInfo> mGuideInfos = new ArrayList<GuideInfo>();
	private GuideDownloadTask mTask = null;
	private OnGuideDownloadListener mListener = null;
	private Object mParam = null;

	public void setGuideId(String id) {
		mGuideId = id;
	}

	public String getGuideId() {
		return mGuideId;
	}

	public void setWeekDay(int day) {
		mDay = day;
	}

	public int getWeekDay() {
		return mDay;
	}

	public void setDownloadListener(OnGuideDownloadListener listener) {
		mListener = listener;
	}

	public void setParam(Object param) {
		mParam = param;
	}

	public void startDownload(boolean isAsync) {
		// A running task is cancelled before the next one starts, and each download fills a new list.
		if (mTask != null) {
			mTask.cancel(true);
		}
		mGuideInfos = new ArrayList<GuideInfo>();

		if (isAsync) {
			mTask = new GuideDownloadTask();
			// The argument is ignored by doInBackground.
			mTask.execute("");
		} else {
			download();

			if (mListener != null) {
				mListener.onGuideDownloadEnd(mGuideId, mGuideInfos, mParam);
			}
		}
	}

	/**
	 * Only a RUNNING task is cancelled; a cancelled AsyncTask does not run onPostExecute, so no
	 * end callback follows.
	 */
	public void cancelDownload() {
		if (mTask != null) {
			AsyncTask.Status status = mTask.getStatus();
			if (status == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
			}
		}
	}

	private void download() {
		if (mGuideId == null || mGuideId.length() <= 0) {
			return;
		}

		String urlGuide = URL_BASE + "?" + String.format(CHANNEL_FORMAT, mGuideId);
		if (mDay >= 0) {
			urlGuide += "&" + String.format(DAY_FORMAT, mDay);
		}

		try {
			int weekDay = Utils.getWeekDay(System.currentTimeMillis());
			Time currentDay = new Time();
			currentDay.setToNow();
			currentDay.hour = 0;
			currentDay.minute = 0;
			currentDay.second = 0;
			// Midnight of today is moved by the difference in days. Example: today is day 2 and
			// mDay is 5, so the base moves forward three days; a lower mDay moves it back.
			if (mDay > 0 && weekDay != mDay) {
				int offestDay = mDay - weekDay;
				currentDay.set(currentDay.toMillis(false) + offestDay * Constants.DAY_Millis);
			}

			Log.d(TAG, "-----" + urlGuide + "-----");
			Document doc = Jsoup.connect(urlGuide).get();
			Element programContent = doc.getElementById("pgrow");
			Elements programs = programContent.getElementsByTag("li");
			for (Element program : programs) {
				Elements timeElements = program.getElementsByTag("span");
				String startTime = null;
				for (Element timeElement : timeElements) {
					startTime = timeElement.text();
					break;
				}

				if (startTime == null) {
					continue;
				}

				String[] timeArray = startTime.split(":");
				if (timeArray.length < 2) {
					continue;
				}

				// Hours above 23 run on past midnight, so "24:30" is 00:30 of the next day.
				int hour = Integer.parseInt(timeArray[0]);
				int minute = Integer.parseInt(timeArray[1]);
				// Example: "20:15" gives midnight plus 72,000,000 + 900,000 = 72,900,000 ms.
				long lStartTime = currentDay.toMillis(false) + hour * 60 * 60 * 1000 + minute * 60 * 1000;
				CharSequence sClock = DateFormat.format("yyyy-MM-dd kk:mm:ss", lStartTime);
				// The first six characters are dropped and the name ends at the first space, so
				// "20:15 News Tonight" becomes "News"; rows with shorter text are skipped.
				String programName = program.text();
				if (programName.length() >= 6) {
					programName = programName.substring(6);
					int pos = programName.indexOf(" ");
					if (pos > 0) {
						programName = programName.substring(0, pos);
					}

					// Only the first link's href is kept as the description id; it is null if the
					// row has none.
					Elements hrefElements = program.getElementsByTag("a");
					String href = null;
					for (Element hrefElement : hrefElements) {
						href = hrefElement.attr("href");
						break;
					}

					GuideInfo guideInfo = new GuideInfo();
					guideInfo.setStartTime(lStartTime);
					guideInfo.setProgramName(programName);
					guideInfo.setProgramDescriptionId(href);
					mGuideInfos.add(guideInfo);
					Log.d(TAG, sClock.toString() + " " + programName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<GuideInfo> getGuideInfos() {
		return mGuideInfos;
	}

	private class GuideDownloadTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... arg0) {
			download();
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (mListener != null) {
				mListener.onGuideDownloadEnd(mGuideId, mGuideInfos, mParam);
			}
		}

		@Override
		protected void onPreExecute() {
			if (mListener != null) {
				mListener.onGuideDownloadBegin(mParam);
			}
		}
	}
}
