package net.zalvovan.m.push.impl;

import net.zalvovan.m.push.PushResponse;

import org.json.JSONObject;

/**
 * Parsed forwardResult for AllReadPushData. getMessageId always returns MSG_ID.
 */
public class AllReadPushData_Res implements PushResponse {
	// Variable of json Response
	static final String MSG_ID = "NSP2::MS::AllReadPushData_Res";	
	public String msgId;
	public int errorCode;
	public String serviceCode;
	public String deviceKey;
	public String CN;
	public String userKey;
	public int requestKey;
	
	// Contructor
	public AllReadPushData_Res(){
		msgId = MSG_ID;
		errorCode = 0;
		serviceCode = new String();
		deviceKey = new String();
		CN = new String();
		userKey = new String();
		requestKey = 0;
	}
	
	public String getMessageId() {
		return MSG_ID;
	}
	
	/**
	 * Throws if msginfo or any of its six fields is missing or has the wrong type.
	 */
	public AllReadPushData_Res(String resData) throws Exception{
		msgId = MSG_ID;
		JSONObject responseJsonMsg = new JSONObject(resData);
		JSONObject msginfoJson = responseJsonMsg.getJSONObject("msginfo");
		
		this.errorCode = msginfoJson.getInt("errorCode");
		this.serviceCode = msginfoJson.getString("serviceCode");
		this.deviceKey = msginfoJson.getString("deviceKey");
		this.CN = msginfoJson.getString("CN");
		this.userKey = msginfoJson.getString("userKey");
		this.requestKey = msginfoJson.getInt("requestKey");	
	}
	
	public String toString() {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("{");		
		strBuffer.append("\nmsgId: " + this.msgId);
		strBuffer.append("\nerrorCode: " + this.errorCode);
		strBuffer.append("\nserviceCode: " + this.serviceCode);
		strBuffer.append("\ndeviceKey: " + this.deviceKey);
		strBuffer.append("\nCN: " + this.CN);
		strBuffer.append("\nuserKey: " + this.userKey);
		strBuffer.append("\nrequestKey: " + this.requestKey);
		strBuffer.append("\n}");
		
		return strBuffer.toString();
	}
}
