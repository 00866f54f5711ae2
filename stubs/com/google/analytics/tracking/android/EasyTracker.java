// Stand-in for the Google Analytics v3 EasyTracker: nothing leaves the device.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	private EasyTracker(Context context) {
		super(GoogleAnalytics.getInstance(context));
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) instance = new EasyTracker(context);
		return instance;
	}

	/**
	 * Only logs, unlike the library, which sends a screen hit when enabled.
	 */
	public void activityStart(Activity activity) {
		Log.d("EasyTracker", "activityStart: " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d("EasyTracker", "activityStop: " + activity.getClass().getSimpleName());
	}
}
