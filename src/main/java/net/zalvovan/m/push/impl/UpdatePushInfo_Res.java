/*
 * Represents the server's reply to a push-info update. It is parsed from the JSON that
 * UpdatePushInfo_Req finds under the server-result key, and it moves between Android components as
 * a Parcelable. The JSON constructor reads the "msginfo" object. The default constructor, and the
 * JSON constructor when pushInfo is missing, fill in an empty PushInfo.
 */
package net.zalvovan.m.push.impl;

import android.os.Parcel;
import android.os.Parcelable;

import net.zalvovan.m.push.PushResponse;
import net.zalvovan.m.push.model.PushInfo;

import org.json.JSONObject;

public class UpdatePushInfo_Res implements PushResponse, Parcelable
{
  static final String MSG_ID = "NSP2::MS::UpdatePushInfo_Res";

  public String msgId;
  public int errorCode = 0;
  public String deviceKey;
  public PushInfo pushInfo;
  public int requestKey = 0;

  @Override
  public String getMessageId() {
    return MSG_ID;
  }

  public UpdatePushInfo_Res()
  {
    this.msgId = MSG_ID;
    this.pushInfo = new PushInfo();
  }

  public UpdatePushInfo_Res(String jsonData) throws Exception
  {
    JSONObject objPush = new JSONObject(jsonData);
    this.msgId = MSG_ID;
    // Without "msginfo", construction still succeeds, leaving errorCode and requestKey at 0 and
    // deviceKey and pushInfo null.
    if (objPush.has("msginfo"))
    {
      JSONObject msgObj = objPush.getJSONObject("msginfo");
      this.errorCode = msgObj.getInt("errorCode");
      this.deviceKey = msgObj.getString("deviceKey");
      // pushInfo is optional in the reply, while errorCode, deviceKey and requestKey are required
      // and throw if absent.
      if (msgObj.has("pushInfo"))
        this.pushInfo = new PushInfo(msgObj.getJSONObject("pushInfo"));
      else {
        this.pushInfo = new PushInfo();
      }
      this.requestKey = msgObj.getInt("requestKey");
    }
  }

  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer("{");
    buffer.append("\nmsgId: " + this.msgId);
    buffer.append("\nerrorCode: " + this.errorCode);
    buffer.append("\ndeviceKey: " + this.deviceKey);
    buffer.append("\npushInfo: " + this.pushInfo.toString());
    buffer.append("\nrequestKey: " + this.requestKey);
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
    dest.writeString(this.msgId);
    dest.writeInt(this.errorCode);
    dest.writeString(this.deviceKey);
    dest.writeParcelable(this.pushInfo, flags);
    dest.writeInt(this.requestKey);
  }

  /**
   * Fields are read in the exact order writeToParcel wrote them; changing either side alone shifts
   * and corrupts every later field.
   */
  private UpdatePushInfo_Res(Parcel in) {
    this.msgId = in.readString();
    this.errorCode = in.readInt();
    this.deviceKey = in.readString();
    this.pushInfo = in.readParcelable(PushInfo.class.getClassLoader());
    this.requestKey = in.readInt();
  }

  public static final Parcelable.Creator<UpdatePushInfo_Res> CREATOR = new Parcelable.Creator<UpdatePushInfo_Res>()
  {
    @Override
    public UpdatePushInfo_Res createFromParcel(Parcel source)
    {
      return new UpdatePushInfo_Res(source);
    }

    @Override
    public UpdatePushInfo_Res[] newArray(int size)
    {
      return new UpdatePushInfo_Res[size];
    }
  };
}
