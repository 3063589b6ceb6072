package net.zalvovan.m.achievement;

import android.content.Context;

import java.util.HashMap;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.HttpConnector;

class Network {

	/**
	 * Posts one task statement to the achievement constants' task_statement_url, with the given
	 * values as form fields; the callback comes off the UI thread.
	 */
	static void requestTaskStatement(Context context, String achievementCode, int taskValue, String userKey,
			String accessToken, String clientId, String sdkVer, String marketCode, HttpConnector.HttpCallback httpCallback) {
		String url = Session.getConstants("achievement", "task_statement_url");
		
		HashMap<String, String> postParam = new HashMap<String, String>();
		postParam.put("achievementCode", achievementCode);
		postParam.put("taskValue", String.valueOf(taskValue));
		// The server's field names differ from the parameters: userKey is sent as userId and
		// marketCode as marketType.
		postParam.put("userId", userKey);
		postParam.put("accessToken", accessToken);
		postParam.put("clientId", clientId);
		postParam.put("sdkVer", sdkVer);
		postParam.put("marketType", marketCode);
		
		// The callback runs on the connector's worker thread.
		new HttpConnector(url, "POST").execute(context, postParam, httpCallback);
	}
}
