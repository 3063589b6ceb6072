package net.zalvovan.m.marblepop;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.HttpConnector;

/**
 * Tells the platform which user of which game uses the popups: the map is posted to the marblePop
 * constant "check_info_url".
 */
class CheckInfo {
	
	public static void sendInfo(Context context, Map<String, String> params) {
		// The URL is looked up in the session's constants at each call.
		HttpConnector http = new HttpConnector(Session.getConstants("marblePop", "check_info_url"), "POST");
		http.execute(context, params, new HttpConnector.HttpCallback() {
			@Override
			public void onReceive(int status, String result) {
				// The reply is only logged, and only when session logging is on; the caller never
				// hears it.
				if (Session.isLogging()) {
					Log.i("Zalvovan.Popup", "CheckInfo " + status + " " + result);
				}
			}
		});
	}
}
