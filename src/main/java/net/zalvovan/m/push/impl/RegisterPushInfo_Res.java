package net.zalvovan.m.push.impl;

import net.zalvovan.m.push.PushResponse;
import net.zalvovan.m.push.model.MobileDeviceInfo;
import net.zalvovan.m.push.model.PushInfo;

import org.json.JSONObject;

/**
 * Parsed forwardResult for RegisterPushInfo, holding the server's copies of the device and push
 * info.
 */
public class RegisterPushInfo_Res implements PushResponse {

	// Variable of json Response
	static final String MSG_ID = "NSP2::MS::RegisterPushInfo_Res";
	
	public String msgId;
	public int errorCode;
	public MobileDeviceInfo mobileInfo;
	public PushInfo pushInfo;
	public int requestKey;
	
	// Contructor
	public RegisterPushInfo_Res(){
		msgId = MSG_ID;
		errorCode = 0;
		requestKey = 0;
		pushInfo = new PushInfo();
		mobileInfo = new MobileDeviceInfo();
	}
	
	public String getMessageId() {
		return MSG_ID;
	}
	
	// Contructor
	public RegisterPushInfo_Res(String resData) throws Exception{
		msgId = MSG_ID;
		JSONObject responseJsonMsg = new JSONObject(resData);
		JSONObject msginfoJson = responseJsonMsg.getJSONObject("msginfo");
		this.errorCode = msginfoJson.getInt("errorCode");
		
		this.mobileInfo = new MobileDeviceInfo(msginfoJson.getJSONObject("mobileDeviceInfo"));
		this.pushInfo = new PushInfo(msginfoJson.getJSONObject("pushInfo"));
		
		this.requestKey = msginfoJson.getInt("requestKey");		
	}
	
	public String toString() {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("{");		
		strBuffer.append("\nmsgId: " + this.msgId);
		strBuffer.append("\nerrorCode: " + this.errorCode);
		strBuffer.append("\nmobileInfo: " + this.mobileInfo.toString());
		strBuffer.append("\npushInfo: " + this.pushInfo.toString());
		strBuffer.append("\nrequestKey: " + this.requestKey);
		strBuffer.append("\n}");
			
		return strBuffer.toString();
	}
	
}
