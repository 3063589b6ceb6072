/*
 * Records in private preferences that a task statement was saved for a given zone, user key and
 * achievement code. load returns false until save has been called for the same three values.
 */
package net.zalvovan.m.achievement;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the task statements the server accepted, by zone, user and achievement code, in the app's
 * preferences.
 */
class DataManager {
	private static final String PREFERENCES = "net.zalvovan.m.achievement";
	
	static boolean loadTaskStatement(Context context, String zone, String userKey, String achievementCode) {
		return getPreferences(context).getBoolean(makeKey(zone, userKey, achievementCode), false);
	}
	
	static void saveTaskStatement(Context context, String zone, String userKey, String achievementCode) {
		// commit writes synchronously, so a load that follows sees the flag.
		getPreferences(context).edit().putBoolean(makeKey(zone, userKey, achievementCode), true).commit();
	}
	
	private static String makeKey(String zone, String userKey, String achievementCode) {
		// For example, zone kr, user 42 and code A1 become the key kr|42|A1.
		return zone + "|" + userKey + "|" + achievementCode;
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
