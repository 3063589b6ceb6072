/*
 * Fetches the service's GMC2 constants, then posts the given fields to the URL held under
 * log_tracking_url. The post runs inside the GMC2 listener, so it happens on whichever thread
 * calls that listener. Every failure is only logged or printed.
 */
package net.zalvovan.m.logtracking;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.GMC2Controller;
import net.zalvovan.m.gmc2.OnGetGMC2Listener;
import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.push.network.NetworkConnector;

/**
 * Sends tracking logs (impressions, clicks) as form fields to the log_tracking_url constant of
 * the given service.
 */
public class LogTracking {
	private static final String TAG = "LogTracking";
	private static final String URL_LOG_TRACKING = "log_tracking_url";
	
	public static void call(Context context, SettingConfig config, final HashMap<String, String> params) {
		GMC2Controller.getGMC2(context, config, new OnGetGMC2Listener() {
			@Override
			public void onGetGMC2(Result result, Map<String, String> constants) {
				// Every GMC2 failure reaches this check with null constants, as does a successful
				// answer without the key; the log is then dropped, not retried.
				if (constants == null || constants.get(URL_LOG_TRACKING) == null) {
					Log.e(TAG, "log_tracking_url is null");
					return;
				}
				
				try {
					// execute returns the response here on the listener's thread; consumeContent
					// releases the reply without reading it.
					new NetworkConnector(constants.get(URL_LOG_TRACKING), "POST", "UTF-8").execute(params).getEntity().consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
