package net.zalvovan.m.common;

import android.util.Log;

/**
 * Outcome of an SDK request: a numeric code, where 0 means success, and a message.
 */
public interface Result {
	int getResponse();
	
	String getMessage();
	
	boolean isSuccess();
	
	public static class Logger {
		private static final String TAG = "Zalvovan.Result";
		
		public static void log(Result result) {
			// Logs at error level whatever the code, success included.
			Log.e(TAG, "response=" + result.getResponse() + ", message=" + result.getMessage());
		}
	}
}
