package com.igaworks;

import android.app.Activity;

import com.igaworks.interfaces.IgawRewardItemEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the IGAWorks common SDK (analytics and ads, not rebuilt here): it records the calls
 * of the IGAWorks stand-ins in calls, oldest first, and keeps the reward listener that the offer wall
 * reports to.
 */
public class IgawCommon {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static IgawRewardItemEventListener rewardItemEventListener;

	public static void startApplication(Activity activity) {
		calls.add("startApplication");
	}

	public static void setClientRewardEventListener(IgawRewardItemEventListener listener) {
		rewardItemEventListener = listener;
		calls.add("setClientRewardEventListener");
	}

	public static void setUserId(String id) {
		calls.add("setUserId " + id);
	}

	public static void startSession(Activity activity) {
		calls.add("startSession");
	}

	public static void endSession() {
		calls.add("endSession");
	}
}
