/*
 * Builds game log records as maps and sends one of them through NMLog. makeGameLog assembles a
 * fixed header plus a nested description map, and showAchievement builds such a record and hands
 * it to NMLog.sendGameLog under the "achievement" tag.
 */
package net.zalvovan.m.achievement;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.log.NMLog;

public class ZalvovanLog {
	public static final int PROFILE = 100;
	public static final int COMMUNITY = 101;
	public static final int ACCOUNT = 1;
	public static final int PROMOTION = 102;
	public static final int PUSH = 103;
	
	/**
	 * Uses log type PROMOTION with detail id 8 and no description, then returns the same map that
	 * was sent.
	 */
	public static Map<String, Object> showAchievement(Context context, String zalvovanGameCode, String userKey) {
		Map<String, Object> gameLog = makeGameLog(PROMOTION, 8, null, zalvovanGameCode, userKey);
		NMLog.sendGameLog(context, gameLog, "achievement");
		return gameLog;
	}
	
	/**
	 * Works with a null description: a fresh map is created, so "Now", "GameCode" and "TID" are
	 * always present in I_LogDes.
	 */
	public static Map<String, Object> makeGameLog(int logTypeId, int logDetailId, Map<String, Object> logDescription, String zalvovanGameCode, String userKey) {
		Map<String, Object> gameLog = new HashMap<String, Object>();
		gameLog.put("I_LogId", logTypeId);
		gameLog.put("I_LogDetailId", logDetailId);
		gameLog.put("I_PCSeq", 0);
		gameLog.put("I_GameCode", "netmarbles" );
		// A null or empty user key is stored as an empty string, so the key is never missing.
		if (userKey != null && userKey.length() != 0) {
			gameLog.put("I_ChannelUserId", userKey);
		} else {
			gameLog.put("I_ChannelUserId", "");
		}
		gameLog.put("I_ConnectIP", "0");
		
		// A non-null caller map is modified in place, not copied.
		Map<String, Object> tempLogDescription = logDescription;
		if (tempLogDescription == null) {
			tempLogDescription = new HashMap<String, Object>();
		}
		// A caller-supplied "Now" is kept; otherwise the current local time is written as text.
		if (tempLogDescription.containsKey("Now") == false) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String nowStr = df.format(Calendar.getInstance().getTime());
			tempLogDescription.put("Now", nowStr);
		}
		tempLogDescription.put("GameCode", zalvovanGameCode);
		tempLogDescription.put("TID", NMLog.getTrackingId());
		gameLog.put("I_LogDes", tempLogDescription);
		
		
		return gameLog;
	}
}
