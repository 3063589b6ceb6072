/*
 * Stores the GMC2 constants as one JSON object string in private preferences. saveGMC2 reads the
 * stored map, lays the new constants over it and writes it back. Constants of different services
 * therefore accumulate, and a repeated key takes its newest value. loadGMC2 turns the string back
 * into a map.
 */
package net.zalvovan.m.gmc2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every GMC2 constant fetched so far, merged into one map, in the app's preferences.
 */
public class DataManager {
	private static final String PREFERENCES = "net.zalvovan.m.gmc2";
	private static final String KEY_CONSTANTS = "constants";
	
	/**
	 * Never null; empty when nothing was fetched yet.
	 */
	public static Map<String, String> loadGMC2(Context context) {
		try {
			// The default {} makes a first load return an empty map; a stored value that is not
			// valid JSON also gives an empty map.
			return toMap(new JSONObject(getPreferences(context).getString(KEY_CONSTANTS, "{}")));
		} catch (JSONException e) {
			return new HashMap<String, String>();
		}
	}
	
	/*package*/ static synchronized void saveGMC2(Context context, Map<String, String> constants) {
		// The method is synchronized on the class, so two saves cannot both read the old map and
		// lose each other's keys; loads take no lock.
		Map<String, String> merged = loadGMC2(context);
		merged.putAll(constants);
		// commit writes before returning, so the next load sees the merged map.
		getPreferences(context).edit().putString(KEY_CONSTANTS, new JSONObject(merged).toString()).commit();
	}
	
	/*package*/ static Map<String, String> toMap(JSONObject json) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// getString gives non-string values, such as numbers, in their text form.
			map.put(key, json.getString(key));
		}
		return map;
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
