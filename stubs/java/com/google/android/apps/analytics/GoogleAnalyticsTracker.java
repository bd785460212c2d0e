// Stand-in for Google Analytics' tracker: an analytics service that is not rebuilt here.
// It takes the calls the app makes, logs them and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void start(String accountId, Context context) {
		Log.d(TAG, "start " + accountId);
	}

	public void trackPageView(String page) {
		Log.d(TAG, "page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "event " + category + " " + action + " " + label + " " + value);
	}

	public void dispatch() {
	}

	public void stop() {
	}
}
