/*
 * Builds analytics log records for the notice, popup and exit views and sends each one through
 * NMLog.sendGameLog under SERVICE_NAME. Each public sender fills a description map and passes it
 * to makeGameLog with PROMOTION as log id and its own detail id, from 13 to 18. The show methods
 * only store a timestamp in a static field, and the matching close method measures the time since
 * that stamp. The show call must therefore come first. All dialogs in the process share these
 * fields.
 */
package net.zalvovan.m.marblepop;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.log.NMLog;

class ZalvovanLog {
	
	/**
	 * Also passed by NoticeDialog as the service name for referral addresses.
	 */
	public static final String SERVICE_NAME = "marblePop";
	
	//log id default SDK
	public static final int ACCOUNT = 1;
	public static final int PROFILE = 100;
	public static final int COMMUNITY = 101;
	public static final int PROMOTION = 102;	
	public static final int PUSH = 103;
	
	/**
	 * Notice View가 보여지는 시점 시간 저장 
	 */
	private static long noticeTime = 0;	
	
	public static void showNoticeView(){
		noticeTime = System.currentTimeMillis();
	}
	
	@SuppressLint("SimpleDateFormat")
	public static void closeNoticeView(Context context){
		
		long curTime = System.currentTimeMillis();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Milliseconds on screen: shown at 1000 and closed at 6500 gives 5500.
		long remainTime = curTime - noticeTime;
		// Here "Now" holds the formatted show time, not the close time; makeGameLog keeps it
		// because the key is already present.
		String showDate = df.format(noticeTime);
		
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("RemainTime", remainTime);
		logDesc.put("Now", showDate);
		
		// Detail id 13 is the notice close; 14, 15, 16, 17 and 18 below are notice click, popup
		// close, popup click, exit show and exit click.
		Map<String, Object> log = makeGameLog(PROMOTION, 13, logDesc);
		NMLog.sendGameLog(context, log, SERVICE_NAME);
	}
	
	public static void clickNoticeView(Context context, int noticeKey){
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("NoticeKey", noticeKey);
		
		Map<String, Object> log = makeGameLog(PROMOTION, 14, logDesc);
		NMLog.sendGameLog(context, log, SERVICE_NAME);		
	}
	
	/**
	 * Popup View가 보여지는 시점 시간 저장 
	 */
	private static long popupTime = 0;	
	
	public static void showPopupView(){
		popupTime = System.currentTimeMillis();
	}
	
	@SuppressLint("SimpleDateFormat")
	public static void closePopupView(Context context, int serverLocationKey, int popupKey){
		
		long curTime = System.currentTimeMillis();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long remainTime = curTime - popupTime;
		String showDate = df.format(popupTime);
		
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("RemainTime", remainTime);
		logDesc.put("Now", showDate);
		logDesc.put("Location", serverLocationKey);
		logDesc.put("PopupKey", popupKey);
		
		Map<String, Object> log = makeGameLog(PROMOTION, 15, logDesc);
		NMLog.sendGameLog(context, log, SERVICE_NAME);
	}
	
	public static void clickPopupView(Context context, int serverLocationKey, int popupKey){
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("PopupKey", popupKey);
		logDesc.put("Location", serverLocationKey);		
		
		Map<String, Object> log = makeGameLog(PROMOTION, 16, logDesc);
		NMLog.sendGameLog(context, log, SERVICE_NAME);		
	}
	
	public static void showExitView(Context context, int exitKey){
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("ExitKey", exitKey);
		
		Map<String, Object> log = makeGameLog(PROMOTION, 17, logDesc);
		NMLog.sendGameLog(context, log, SERVICE_NAME);		
	}
	
	public static void clickExitView(Context context, int exitKey){
		Map<String, Object> logDesc = new HashMap<String, Object>();
		logDesc.put("ExitKey", exitKey);
		
		Map<String, Object> log = makeGameLog(PROMOTION, 18, logDesc);
		NMLog.sendGameLog(context, log, SERVICE_NAME);		
	}	
	
	/**
	 * 로그를 만든다.
	 * @param logId 필수
	 * @param logDetailId 필수
	 * @param logDesc 로그 타입 별 형식으로 처리
	 */
	@SuppressLint("SimpleDateFormat")
	public static Map<String, Object> makeGameLog(int logId, int logDetailId, Map<String, Object> logDesc){

		// The record has fixed top-level fields, and the description map is nested under I_LogDes.
		Map<String, Object> log = new HashMap<String, Object>();
		log.put("I_LogId", logId);
		log.put("I_LogDetailId", logDetailId);
		log.put("I_PCSeq", 0);
		log.put("I_GameCode", "netmarbles");
		
		String channelUserId = MarblePop.getUserKey();
		// A null or empty user key is sent as an empty string.
		if(channelUserId != null && channelUserId.length() != 0)
			log.put("I_ChannelUserId", channelUserId);
		else
			log.put("I_ChannelUserId", "");
		
		log.put("I_ConnectIP","0");
		
		// A null description becomes a fresh map, so every record still carries Now, GameCode and
		// TID.
		if(logDesc == null)
			logDesc = new HashMap<String, Object>();	
		
		if(!logDesc.containsKey("Now")){
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = df.format(Calendar.getInstance().getTime());
			logDesc.put("Now", date);
		}
		
		// These two entries are written into the caller's map, replacing any values with the same
		// keys.
		logDesc.put("GameCode", MarblePop.getZalvovanGameCode());
		logDesc.put("TID", NMLog.getTrackingId());
			
		log.put("I_LogDes", logDesc);
		
		return log;
	}
}
