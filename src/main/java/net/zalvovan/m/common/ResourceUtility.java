/*
 * Looks up the host app's resource ids by type and name in one of two ways: through
 * Resources.getIdentifier with the activity's package, or by reflection on the app's generated R
 * class and its nested type classes. Both ways give 0 when nothing matches.
 */
package net.zalvovan.m.common;

import android.app.Activity;

/**
 * Finds the host application's resource ids by name.
 */
public class ResourceUtility {
	public static int getLayoutId(Activity activity, String name) {
		return getId(activity, "layout", name);
	}
	
	public static int getViewId(Activity activity, String name) {
		return getId(activity, "id", name);
	}
	
	public static Class<?> getRClass(Activity activity) {
		try {
			// Expects R in the package named by getPackageName, and gives null when no such class
			// exists there.
			return Class.forName(activity.getPackageName() + ".R");
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
	
	public static int getLayoutId(Class<?> rClass, String name) {
		return getId(rClass, "layout", name);
	}
	
	public static int getViewId(Class<?> rClass, String name) {
		return getId(rClass, "id", name);
	}
	
	public static int getStringId(Class<?> rClass, String name) {
		return getId(rClass, "string", name);
	}
	
	private static int getId(Activity activity, String type, String name) {
		// getIdentifier returns 0 when the name is not found.
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}
	
	/**
	 * 0 when the R class has no such type or field.
	 */
	private static int getId(Class<?> rClass, String type, String name) {
		try {
			// Reads the static int field of the nested class; for example, getViewId(rClass,
			// "title") reads R$id.title.
			return Class.forName(rClass.getName() + "$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
