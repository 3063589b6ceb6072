/*
 * Common contract for push requests: callers fill a request with setters, then send serializes it
 * with toJsonQueryString and reports the reply through OnPushRequestListener. Each implementation
 * reads only the setters it needs and leaves the others as no-ops.
 */
package net.zalvovan.m.push;

import android.content.Context;

import java.util.List;

import net.zalvovan.m.push.model.MobileDeviceInfo;
import net.zalvovan.m.push.model.PushInfo;

public interface PushRequest {
	
	/**
	 * These are top-level keys in the server reply that every send callback scans;
	 * KEY_SIGN_RESULT_CODE is read from inside the verifyResult object.
	 */
	public static final String KEY_FRONT_END_RESULT = "errorResult";
	public static final String KEY_SIGN_RESULT = "verifyResult";
	public static final String KEY_SIGN_RESULT_CODE = "resultCode";
	public static final String KEY_SERVER_RESULT = "forwardResult";
	
	public RequestType getRequestType();
	public String getMsgId();
	public String toJsonQueryString();
	public void setCookie(final List<String> cookie);
	public void setToken(String token);
	public void setDeviceKey(String deviceKey);
	public void setMobileDeviceInfo( MobileDeviceInfo Info );
	public void setPushInfo( PushInfo pushInfo );
	public void setChannelId( Context context, String channelId );
	public void setServiceCode( String serviceCode );
	public boolean send( final OnPushRequestListener listener ); 
}
