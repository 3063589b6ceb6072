package net.zalvovan.m.common;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	/**
	 * Maps become JSON objects and collections JSON arrays, nested ones included; other values
	 * are kept as they are.
	 */
	public static Object toJSON(Object object) throws JSONException {
		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				// Keys become text with String.valueOf, so a null key turns into "null".
				json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
			}
			return json;
		}
		if (object instanceof Collection) {
			JSONArray json = new JSONArray();
			for (Object value : (Collection<?>) object) {
				json.put(toJSON(value));
			}
			return json;
		}
		// Plain arrays are not Collections and pass through unchanged.
		return object;
	}
}
