/*
 * Builds and sends the registration request, which carries a MobileDeviceInfo and a PushInfo and
 * serializes them as query.pushInfo and query.mobileDeviceInfo. send requires both objects, packs
 * the JSON with the cookie or token into PushRequestData, and posts it on a NetworkThread. The
 * reply callback turns forwardResult into RegisterPushInfo_Res. The device key, service code and
 * channel id setters do nothing here.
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

public class RegisterPushInfo_Req implements PushRequest {
	// Variable of json request
	public static final String MSG_ID = "NSP2::MS::RegisterPushInfo_Req";
	public String msgId;
	/**
	 * Must be set through setMobileDeviceInfo before send, toString or toJsonQueryString, all of
	 * which dereference it.
	 */
	public MobileDeviceInfo mobileInfo;
	public PushInfo pushInfo;
	
	// Contructor
	public RegisterPushInfo_Req( String url ){
		msgId = MSG_ID;
		this.url = url;
	}

	// Thread Constructor
	public RegisterPushInfo_Req( String url , ThreadPoolExecutor tPool ){
		msgId = MSG_ID;
		this.url = url;
		this.threadPool = tPool;
	}	
	
	public void setMobileDeviceInfo(MobileDeviceInfo info){
		this.mobileInfo = info;
	}
	
	public void setPushInfo(PushInfo pushInfo){
		this.pushInfo = pushInfo;
	}
	
	/**
	 * Registration sends no device key or service code, so these setters are no-ops.
	 */
	public void setDeviceKey(String deviceKey) {
		;
	}
	
	public void setServiceCode(String serviceCode) {
		;
	}
	
	public String getMsgId() {
		return msgId;
	}
	
	public String toString() {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("{");		
		strBuffer.append("\nmsgId: " + this.msgId);
		// Throws NullPointerException unless both info objects have been set.
		strBuffer.append("\nmobileInfo: " + this.mobileInfo.toString());
		strBuffer.append("\npushInfo: " + this.pushInfo.toString());
		strBuffer.append("\n}");
		
		return strBuffer.toString();
	}	

	public String toJsonQueryString( ) {
		JSONObject jsonObject = null;
		jsonObject = new JSONObject();
		
		try {
			jsonObject.put("msgid", msgId);	
			JSONObject msginfoObject = new JSONObject();
			// Each info object supplies its own JSON; only the outer msgid/query wrapper is built
			// here.
			msginfoObject.put("pushInfo", pushInfo.toJsonObject());
			msginfoObject.put("mobileDeviceInfo", mobileInfo.toJsonObject());
			jsonObject.put("query", msginfoObject);
		} catch (JSONException e) {
				e.printStackTrace();
			}
		
		return jsonObject.toString();
	}
	
	// cookie and token
	public List<String> cookie;
	public String token;
	private ThreadPoolExecutor threadPool;
 	
	public void setCookie(final List<String> cookie) {
		this.cookie = cookie;
	}
	public void setToken(String token) {
		this.token = token;
	}	
	
	/**
	 * Field initializers run before constructor bodies, so this null never overwrites the URL
	 * given to a constructor.
	 */
	public String url = null;
	
	private PushRequestData makeContent()
	{
		PushRequestData content = new PushRequestData(this.url, RegisterPushInfo_Req.MSG_ID);
		String charEncoding = "";
		
		// The cookie list is chosen when set; otherwise the token is passed even if it is null.
		if ( this.cookie == null )
			content.setEntityData(this.token, charEncoding, this.toJsonQueryString());
		else
			content.setEntityData(this.cookie, charEncoding, this.toJsonQueryString());	
		
		return content;
	}
	
	public boolean send( final OnPushRequestListener listener ){
		boolean ret = false;
		
		if ( listener == null ) return ret; 
		// Both info objects are required because toJsonQueryString dereferences them.
		if ( mobileInfo == null || pushInfo == null ){
			return ret;
		}
		
		NetworkCallback callback = new NetworkCallback() {
			public void onReceive(final int resultCode, final String resultMessage) {
				if (resultCode != 0)
				{	
					// Any nonzero transport code is reported as UNKNOWN_ERROR_OCCURED with no
					// response object.
					PushResult result = new PushResult(PushResult.UNKNOWN_ERROR_OCCURED, "success");
					listener.onReceive(result, null);
				}
				else
				{
					PushResult result = null;
					RegisterPushInfo_Res res = null;
					
					if ( resultMessage != null ) {
						try {
							JSONObject jsonObj = new JSONObject(resultMessage);
							// The raw reply is written to standard output before it is scanned.
							System.out.println( resultMessage );
							
							Iterator<String> iterJsonKeys = jsonObj.keys();
							// The last matching key visited decides result; with no matching key
							// both values stay null.
							while( iterJsonKeys.hasNext() )
							{
								String key = iterJsonKeys.next();
								if ( key.equals(RegisterPushInfo_Req.KEY_FRONT_END_RESULT) )
								{
									result = new PushResult(PushResult.ERROR_ON_FRONT_END_SERVER, "Fail to on Front-end server");
								}
								else if ( key.equals(RegisterPushInfo_Req.KEY_SIGN_RESULT) )
								{
									// verifyResult holds a JSON string that is parsed again; a
									// zero or missing resultCode leaves result unchanged.
									JSONObject json = new JSONObject( jsonObj.getString(key) );
									if ( json.has(RegisterPushInfo_Req.KEY_SIGN_RESULT_CODE) )
									{
										int verifyResultCode = json.getInt(RegisterPushInfo_Req.KEY_SIGN_RESULT_CODE);
										if ( verifyResultCode != 0 )
											result = new PushResult(PushResult.ERRPR_ON_SIGN_SERVER, "Fail to Sign Error");
									}
								}
								else if ( key.equals(RegisterPushInfo_Req.KEY_SERVER_RESULT) )
								{
									String forwardResult = jsonObj.getString(key);
									// A parse failure here leaves res unset and falls to the catch
									// blocks, which set UNKNOWN_ERROR_OCCURED.
									res = new RegisterPushInfo_Res(forwardResult);
									result = new PushResult(PushResult.RESPONSE_OK, "success");
								}
							}
						} catch (JSONException e) {
							result = new PushResult(PushResult.UNKNOWN_ERROR_OCCURED, "success");
							e.printStackTrace();
						} catch (Exception e) {
							result = new PushResult(PushResult.UNKNOWN_ERROR_OCCURED, "success");
							e.printStackTrace();
						}
					}
					
					listener.onReceive(result, res);
				}
			}
		};

		// Posts to the URL the factory read from the settings map.
		NetworkEnvironment enviroment = new NetworkEnvironment(this.url, "POST");
		NetworkThread thread = new NetworkThread(enviroment, callback, this.threadPool);
		thread.start(makeContent());
		ret = true;
		
		return ret;		
	}

	@Override
	public RequestType getRequestType() {
		return RequestType.RegistPushInfo;
	}

	@Override
	public void setChannelId(Context context, String channelId) {
		 
	}
}
