package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's App Events logger (analytics, not rebuilt here): it records the
 * app activations and events it is told of in calls, oldest first, and sends nothing.
 */
public class AppEventsLogger {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Recorded only; the SDK uploads to Facebook.
	 */
	public static void activateApp(Context context, String applicationId) {
		calls.add("activateApp " + applicationId);
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		calls.add("logEvent " + eventName);
	}
}
