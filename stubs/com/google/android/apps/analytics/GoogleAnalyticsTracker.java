/* Stand-in for Google Analytics' GoogleAnalyticsTracker: page views and events are logged, not sent. */
package com.google.android.apps.analytics;

import android.util.Log;

public final class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private static final String TAG = "Analytics";

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + " " + value);
	}

	/**
	 * Sends nothing, unlike the real tracker, which dispatches its queued hits.
	 */
	public void dispatch() {
	}

	public void stopSession() {
	}
}
