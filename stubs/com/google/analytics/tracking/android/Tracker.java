// Stand-in for the Google Analytics v3 Tracker: hits are kept in a list and logged, nothing leaves the device.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(GoogleAnalytics analytics) {
		this.analytics = analytics;
	}

	/**
	 * Keeps the hit unless the app opted out through GoogleAnalytics.setAppOptOut(true).
	 */
	public void send(Map<String, String> hit) {
		if (analytics.getAppOptOut()) return;
		hits.add(hit);
		Log.d("Tracker", "hit: " + hit);
	}
}
