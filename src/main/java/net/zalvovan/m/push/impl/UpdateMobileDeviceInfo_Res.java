/*
 * Holds the server's reply to a mobile-device-info update. The JSON constructor reads errorCode, a
 * nested MobileDeviceInfo and requestKey from the "msginfo" object. The Parcelable members let the
 * result travel between Android components, and writeToParcel and the private Parcel constructor
 * must handle the four fields in the same order.
 */
package net.zalvovan.m.push.impl;

import android.os.Parcel;
import android.os.Parcelable;

import net.zalvovan.m.push.PushResponse;
import net.zalvovan.m.push.model.MobileDeviceInfo;

import org.json.JSONObject;

public class UpdateMobileDeviceInfo_Res implements PushResponse, Parcelable
{
  static final String MSG_ID = "NSP2::MS::UpdateMobileDeviceInfo_Res";

  /**
   * Keeps MSG_ID unless the Parcel constructor overwrites it with the string that writeToParcel
   * wrote.
   */
  public String msgId = MSG_ID;

  public int errorCode = 0;
  public MobileDeviceInfo mobileInfo = new MobileDeviceInfo();
  public int requestKey = 0;

  @Override
  public String getMessageId() {
    return MSG_ID;
  }

  public UpdateMobileDeviceInfo_Res()
  {

  }

  /**
   * Each get call throws if "msginfo" or any of its three keys is missing, so a partial reply
   * fails the whole construction instead of leaving the field defaults in place.
   */
  public UpdateMobileDeviceInfo_Res(String jsonData) throws Exception
  {
    JSONObject objPush = new JSONObject(jsonData);
    JSONObject msgObj = objPush.getJSONObject("msginfo");

    errorCode = msgObj.getInt("errorCode");
    mobileInfo = new MobileDeviceInfo(msgObj.getJSONObject("mobileDeviceInfo"));
    requestKey = msgObj.getInt("requestKey");
  }

  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer("{");
    buffer.append("\nmsgId: " + msgId);
    buffer.append("\nerrorCode: " + errorCode);
    buffer.append("\nmobileInfo: " + mobileInfo.toString());
    buffer.append("\nrequestKey: " + requestKey);
    buffer.append("\n}");

    return buffer.toString();
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(msgId);
    dest.writeInt(errorCode);
    dest.writeParcelable(mobileInfo, flags);
    dest.writeInt(requestKey);
  }

  private UpdateMobileDeviceInfo_Res(Parcel in) {
    msgId = in.readString();
    errorCode = in.readInt();
    // The read order mirrors writeToParcel: msgId, errorCode, mobileInfo, requestKey. The
    // MobileDeviceInfo class loader lets the nested Parcelable's CREATOR be found.
    mobileInfo = in.readParcelable(MobileDeviceInfo.class.getClassLoader());
    requestKey = in.readInt();
  }

  public static final Parcelable.Creator<UpdateMobileDeviceInfo_Res> CREATOR = new Parcelable.Creator<UpdateMobileDeviceInfo_Res>()
  {
    @Override
    public UpdateMobileDeviceInfo_Res createFromParcel(Parcel source)
    {
      return new UpdateMobileDeviceInfo_Res(source);
    }

    @Override
    public UpdateMobileDeviceInfo_Res[] newArray(int size)
    {
      return new UpdateMobileDeviceInfo_Res[size];
    }
  };
}
