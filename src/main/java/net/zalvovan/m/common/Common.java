/*
 * Holds a fixed version string and returns it through a static getter.
 */
package net.zalvovan.m.common;

public class Common {
	public static final String VERSION = "1.2.1_r2";
	
	public static String getVersion() {
		return Common.VERSION;
	}
}
