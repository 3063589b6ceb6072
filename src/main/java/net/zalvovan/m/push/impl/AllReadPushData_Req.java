/*
 * Builds and sends the read-all request. After setServiceCode and setDeviceKey, send serializes
 * the fields as {"msgid":…,"query":{serviceCode, deviceKey, CN, userKey}}, wraps that in
 * PushRequestData with the cookie or token, and posts it on a NetworkThread. The reply callback
 * scans the top-level keys of the reply and turns forwardResult into AllReadPushData_Res. If
 * either required setter has not been called, send returns false and no network work is done.
 */
package net.zalvovan.m.push.impl;

import android.content.Context;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.push.OnPushRequestListener;
import net.zalvovan.m.push.PushRequest;
import net.zalvovan.m.push.RequestType;
import net.zalvovan.m.push.model.MobileDeviceInfo;
import net.zalvovan.m.push.model.PushInfo;
import net.zalvovan.m.push.model.PushRequestData;
import net.zalvovan.m.push.network.NetworkCallback;
import net.zalvovan.m.push.network.NetworkEnvironment;
import net.zalvovan.m.push.network.NetworkThread;
import net.zalvovan.m.push.result.PushResult;

import org.json.JSONException;
import org.json.JSONObject;

public class AllReadPushData_Req implements PushRequest {
	
	// Variable of json request
	public static final String MSG_ID = "NSP2::MS::AllReadPushData_Req";	
	/**
	 * Set to MSG_ID by both constructors and sent as the "msgid" value.
	 */
	public String msgId;
	public String serviceCode;
	public String deviceKey;
	/**
	 * CN and userKey start as empty strings and have no setter, so they are sent as such unless
	 * the public fields are assigned directly.
	 */
	public String CN;
	public String userKey;
	
	/**
	 * When non-null, the cookie list is used in makeContent instead of token.
	 */
	public List<String> cookie;
	public String token;
	public String url;
	/**
	 * Stays null when the one-argument constructor is used; it is passed to NetworkThread as is.
	 */
	private ThreadPoolExecutor threadPool;
	
	// Contructor
	public AllReadPushData_Req( String url ){
		msgId = MSG_ID;
		this.url = url;
		CN = new String();
		userKey = new String();
	}
	
	// Thread Constructor
	public AllReadPushData_Req( String url , ThreadPoolExecutor tPool ){
		msgId = MSG_ID;
		this.url = url;
		CN = new String();
		userKey = new String();
		this.threadPool = tPool;
	}	
	
	@Override
	public RequestType getRequestType() {
		return RequestType.ReadAllPushData;
	}
	
	public String getMsgId() {
		return msgId;
	}
	
	@Override
	public String toString() {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("{");		
		strBuffer.append("\nmsgId: " + this.msgId);
		strBuffer.append("\nserviceCode: " + this.serviceCode);
		strBuffer.append("\ndeviceKey: " + this.deviceKey);
		strBuffer.append("\nCN: " + this.CN);
		strBuffer.append("\nuserKey: " + this.userKey);	
		strBuffer.append("\n}");
		
		return strBuffer.toString();
	}	
	
	/**
	 * Example: with serviceCode "A" and deviceKey "K", the query object is
	 * {"serviceCode":"A","deviceKey":"K","CN":"","userKey":""} under "query", next to "msgid"
	 * (JSON key order is not fixed).
	 */
	public String toJsonQueryString( ) {
		JSONObject jsonObject = null;		
		jsonObject = new JSONObject();
		
		try {
			jsonObject.put("msgid", this.msgId);
			JSONObject msginfoObject = new JSONObject();
			msginfoObject.put("serviceCode", this.serviceCode);
			msginfoObject.put("deviceKey", this.deviceKey);
			msginfoObject.put("CN", this.CN);
			msginfoObject.put("userKey", this.userKey);
			jsonObject.put("query", msginfoObject);
		} catch (JSONException e) {
			// The exception is only printed; whatever was put before it is still returned.
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}
	
	public void setCookie(final List<String> cookie) {
		this.cookie = cookie;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	
	/**
	 * Packs the URL, MSG_ID and JSON body; the cookie list wins when set, otherwise the token is
	 * used even if it is null.
	 */
	private PushRequestData makeContent()
	{
		PushRequestData content = new PushRequestData(this.url, AllReadPushData_Req.MSG_ID);
		String charEncoding = "";
		
		if ( this.cookie == null )
			content.setEntityData(this.token, charEncoding, this.toJsonQueryString());
		else
			content.setEntityData(this.cookie, charEncoding, this.toJsonQueryString());	
		
		return content;
	}
	
	/**
	 * Returns false before any network work when listener, serviceCode or deviceKey is null; true
	 * only means the thread was started, and the reply arrives later through the callback.
	 */
	public boolean send( final OnPushRequestListener listener ){
		boolean ret = false;
		if ( listener == null ) return ret; 
		if ( serviceCode == null || deviceKey == null ){
			return ret;
		}		
		
		NetworkCallback callback = new NetworkCallback() {
			public void onReceive(final int resultCode, final String resultMessage) {
				// Any nonzero transport code is reported as UNKNOWN_ERROR_OCCURED with no response
				// object.
				if (resultCode != 0)
				{	
					PushResult result = new PushResult(PushResult.UNKNOWN_ERROR_OCCURED, "success");
					listener.onReceive(result, null);
				}
				else
				{
					// Both stay null when resultMessage is null or contains none of the three
					// keys, so the listener then receives (null, null).
					PushResult result = null;
					AllReadPushData_Res res = null;
					
					if (resultMessage != null) 
					{
						try {
							JSONObject jsonObj = new JSONObject(resultMessage);
							Iterator<String> iterJsonKeys = jsonObj.keys();
							// Each matching key overwrites result, so the last matching key
							// visited decides it; for example, a reply holding both errorResult
							// and forwardResult can end with either status, depending on iteration
							// order.
							while( iterJsonKeys.hasNext() )
							{
								String key = iterJsonKeys.next();
								if ( key.equals(AllReadPushData_Req.KEY_FRONT_END_RESULT) )
								{
									result = new PushResult(PushResult.ERROR_ON_FRONT_END_SERVER, "Fail to on Front-end server");
								}
								else if ( key.equals(AllReadPushData_Req.KEY_SIGN_RESULT) )
								{
									// The verifyResult value is a JSON string that is parsed a
									// second time; a resultCode of 0, or none at all, leaves
									// result unchanged.
									JSONObject json = new JSONObject( jsonObj.getString(key) );
									if ( json.has(AllReadPushData_Req.KEY_SIGN_RESULT_CODE) )
									{
										int verifyResultCode = json.getInt(AllReadPushData_Req.KEY_SIGN_RESULT_CODE);
										if ( verifyResultCode != 0 )
											result = new PushResult(PushResult.ERRPR_ON_SIGN_SERVER, "Fail to Sign Error");
									}
								}
								else if ( key.equals(AllReadPushData_Req.KEY_SERVER_RESULT) )
								{
									String forwardResult = jsonObj.getString(key);
									// If the AllReadPushData_Res constructor throws, res keeps its
									// earlier value and the catch below sets
									// UNKNOWN_ERROR_OCCURED.
									res = new AllReadPushData_Res(forwardResult);
									result = new PushResult(PushResult.RESPONSE_OK, "success");
								}
							}
						} catch (JSONException e) {
							result = new PushResult(PushResult.UNKNOWN_ERROR_OCCURED, "success");
							e.printStackTrace();
						} catch (Exception e) {
							// This also catches the plain Exception declared by the response
							// constructor, so a malformed forwardResult payload ends in
							// UNKNOWN_ERROR_OCCURED.
							result = new PushResult(PushResult.UNKNOWN_ERROR_OCCURED, "success");
							e.printStackTrace();
						}						
					}
					
					listener.onReceive(result, res);
				}
			}
		};

		// Posts to the same URL that makeContent puts into PushRequestData.
		NetworkEnvironment enviroment = new NetworkEnvironment(this.url, "POST");
		NetworkThread thread = new NetworkThread(enviroment, callback, this.threadPool);
		thread.start(makeContent());
		ret = true;
		
		return ret;		
	}
	
	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}
	
	/**
	 * This request carries no device, push or channel data, so these three setters do nothing.
	 */
	public void setMobileDeviceInfo(MobileDeviceInfo info) {
		;
	}
	
	public void setPushInfo(PushInfo pushInfo) {
		;
	}
	
	public void setChannelId(Context context, String channelId) {
		;
	}
}
