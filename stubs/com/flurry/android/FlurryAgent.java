// Stand-in for Flurry analytics: sessions and events are logged, nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Logs each call instead of recording and sending analytics as Flurry does.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended");
	}

	public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "event " + eventName + " " + parameters + (timed ? " timed" : ""));
	}

	public static void logEvent(String eventName, boolean timed) {
		logEvent(eventName, null, timed);
	}

	public static void endTimedEvent(String eventName, Map<String, String> parameters) {
		Log.i(TAG, "end " + eventName + " " + parameters);
	}

	public static void endTimedEvent(String eventName) {
		endTimedEvent(eventName, null);
	}
}
