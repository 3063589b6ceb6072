/*
 * Receives an achievement report's result code plus a result/message JSON body.
 */
package net.zalvovan.m.achievement;

import net.zalvovan.m.common.Result;

import org.json.JSONObject;

public interface AchivementListener {

	void onCompleted(Result result, JSONObject response);
}
