/*
 * Small helpers over the host app's context: resource ids by name, the app's version name, and
 * file checks in app-private storage.
 */
package net.zalvovan.m.marblepop;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

class Utils {
	
	/**
	 * The host app's resource id of that type ("layout", "id") and name, or 0.
	 */
	public static int getResourceId(Context context, String type, String name) {
		// getIdentifier searches the host app's package.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
	
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An empty version is returned when the package cannot be found.
			return "";
		}
	}
	
	public static boolean isExistFile(Context context, String fileName) {
		// This is the directory DataManager writes popup pages to.
		return new File(context.getFilesDir(), fileName).exists();
	}
}
