/*
 * Holds the reply to the registration request. The String constructor parses forwardResult,
 * reading "msginfo" and building MobileDeviceInfo and PushInfo from its nested objects. Parcelable
 * support nests both info objects as parcelables, so writeToParcel and the private Parcel
 * constructor must keep the same order, and each nested type must itself be Parcelable.
 */
package net.zalvovan.m.push.impl;

import android.os.Parcel;
import android.os.Parcelable;

import net.zalvovan.m.push.PushResponse;
import net.zalvovan.m.push.model.MobileDeviceInfo;
import net.zalvovan.m.push.model.PushInfo;

import org.json.JSONObject;

public class RegisterPushInfo_Res implements PushResponse, Parcelable {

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
		
		// Each nested object is handed to the constructor of its model type, which reads its own
		// fields.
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
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.msgId);
		dest.writeInt(this.errorCode);
		// Nested objects are written with the same flags; the reader below restores them with each
		// class's class loader.
		dest.writeParcelable(this.mobileInfo, flags);
		dest.writeParcelable(this.pushInfo, flags);
		dest.writeInt(this.requestKey);
	}
	
	/**
	 * Reads in the same order writeToParcel writes: msgId, errorCode, mobileInfo, pushInfo,
	 * requestKey.
	 */
	private RegisterPushInfo_Res(Parcel in) {
		this.msgId = in.readString();
		this.errorCode = in.readInt();
		this.mobileInfo = in.readParcelable(MobileDeviceInfo.class.getClassLoader());
		this.pushInfo = in.readParcelable(PushInfo.class.getClassLoader());
		this.requestKey = in.readInt();
	}
	
	/**
	 * Android looks up this static field by name to unparcel instances.
	 */
	public static final Parcelable.Creator<RegisterPushInfo_Res> CREATOR = new Parcelable.Creator<RegisterPushInfo_Res>() {
		@Override
		public RegisterPushInfo_Res createFromParcel(Parcel source) {
			return new RegisterPushInfo_Res(source);
		}
		
		@Override
		public RegisterPushInfo_Res[] newArray(int size) {
			return new RegisterPushInfo_Res[size];
		}
	};
}
