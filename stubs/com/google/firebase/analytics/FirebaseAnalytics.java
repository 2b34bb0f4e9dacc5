package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Firebase Analytics service, which can't be had here: it sends nothing and
 * only writes each event with its parameters to the Android log. The context is not used, so a
 * null one (from a fragment already detached) is fine.
 */
public final class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static class Param {
		public static final String SCREEN_NAME = "screen_name";
	}

	public static class Event {
		public static final String SCREEN_VIEW = "screen_view";
	}

	public static FirebaseAnalytics getInstance(Context context) {
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		// Logs any name unchecked, unlike Firebase Analytics, which drops names that are too long
		// or use reserved prefixes.
		StringBuilder text = new StringBuilder(name);
		if (params != null) {
			for (String key : params.keySet()) {
				text.append(' ').append(key).append('=').append(params.get(key));
			}
		}
		Log.i(TAG, text.toString());
	}
}
