/*
 * Stand-in for Google Analytics' EasyTracker (an analytics service, not rebuilt here). It logs
 * each activity start and stop and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker s_instance = null;

	public static EasyTracker getInstance() {
		if (s_instance == null) {
			s_instance = new EasyTracker();
		}
		return s_instance;
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity.getClass().getName());
	}
}
