package net.zalvovan.m.common;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Keeps the WebView cookie store accepting and syncing cookies while the SDK session lives.
 */
public class CookieHelper {
	private static boolean started = false;
	
	public static void start(Context context) {
		// createInstance returns the existing manager on later calls, so repeated starts only
		// restart syncing.
		CookieSyncManager.createInstance(context.getApplicationContext()).startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		started = true;
	}
	
	public static void stop() {
		// Without a prior start, getInstance would throw, so stop does nothing then.
		if (started) {
			CookieSyncManager.getInstance().stopSync();
			started = false;
		}
	}
}
