/*
 * Holds the reply to the read-all request. The String constructor parses the forwardResult JSON
 * and reads every field from its "msginfo" object. The class is also Parcelable: writeToParcel and
 * the private Parcel constructor must handle the fields in the same order, and CREATOR lets
 * Android rebuild an instance from a Parcel.
 */
package net.zalvovan.m.push.impl;

import android.os.Parcel;
import android.os.Parcelable;

import net.zalvovan.m.push.PushResponse;

import org.json.JSONObject;

public class AllReadPushData_Res implements PushResponse, Parcelable {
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
	
	/**
	 * Returns the static constant, not the msgId field.
	 */
	public String getMessageId() {
		return MSG_ID;
	}
	
	/**
	 * Expects, for example,
	 * {"msginfo":{"errorCode":0,"serviceCode":"A","deviceKey":"K","CN":"","userKey":"","requestKey":5}};
	 * a missing key or a wrong type throws JSONException, which the send callback catches.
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
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is msgId, errorCode, serviceCode, deviceKey, CN, userKey, requestKey;
		// the Parcel constructor reads in exactly this order.
		dest.writeString(this.msgId);
		dest.writeInt(this.errorCode);
		dest.writeString(this.serviceCode);
		dest.writeString(this.deviceKey);
		dest.writeString(this.CN);
		dest.writeString(this.userKey);
		dest.writeInt(this.requestKey);
	}
	
	/**
	 * Any change to the field order here must match writeToParcel, or later values are read into
	 * the wrong fields.
	 */
	private AllReadPushData_Res(Parcel in) {
		this.msgId = in.readString();
		this.errorCode = in.readInt();
		this.serviceCode = in.readString();
		this.deviceKey = in.readString();
		this.CN = in.readString();
		this.userKey = in.readString();
		this.requestKey = in.readInt();
	}
	
	/**
	 * Android looks up this static field by name to unparcel instances.
	 */
	public static final Parcelable.Creator<AllReadPushData_Res> CREATOR = new Parcelable.Creator<AllReadPushData_Res>() {
		@Override
		public AllReadPushData_Res createFromParcel(Parcel source) {
			return new AllReadPushData_Res(source);
		}
		
		@Override
		public AllReadPushData_Res[] newArray(int size) {
			return new AllReadPushData_Res[size];
		}
	};
}
