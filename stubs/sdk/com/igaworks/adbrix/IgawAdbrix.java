package com.igaworks.adbrix;

import com.igaworks.IgawCommon;

/**
 * Stand-in for IGAWorks adbrix (analytics, not rebuilt here): it records the events it is told of
 * in IgawCommon.calls.
 */
public class IgawAdbrix {
	public static void firstTimeExperience(String name) {
		IgawCommon.calls.add("firstTimeExperience " + name);
	}
}
