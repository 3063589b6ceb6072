/*
 * Holds a device's push registration settings. They can be built from values, parsed from JSON,
 * written back to JSON for requests such as UpdatePushInfo_Req, or moved through a Parcel. The
 * JSON reader and writer use the same seven key names, and the Parcel writer and reader share one
 * field order.
 */
package net.zalvovan.m.push.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushInfo implements Parcelable
{
  /**
   * Every field defaults to empty text or 0, so a default instance is complete for toString and
   * toJsonObject.
   */
  public String CN = "";
  public int pushAllowFlag = 0;
  public String pushRegistrationID = "";
  public int pushServiceType = 0;
  public String serviceCode = "";
  public String userKey = "";
  public String version = "";

  public PushInfo()
  {
  }

  /**
   * CN keeps its empty default, and pushServiceType and userKey are reset to 0 and empty; only the
   * four given values vary.
   */
  public PushInfo(String pushRegistrationID, int pushAllowFlag, String serviceCode, String version)
  {
    this.pushAllowFlag = pushAllowFlag;
    this.pushRegistrationID = pushRegistrationID;
    this.pushServiceType = 0;
    this.serviceCode = serviceCode;
    this.userKey = "";
    this.version = version;
  }

  /**
   * Each of the seven keys must be present; a missing one throws and abandons construction.
   */
  private void parsedJsonData(JSONObject jsonData) throws Exception {
    this.CN = jsonData.getString("CN");
    this.pushAllowFlag = jsonData.getInt("pushAllowFlag");
    this.pushRegistrationID = jsonData.getString("pushRegistrationID");
    this.pushServiceType = jsonData.getInt("pushServiceType");
    this.serviceCode = jsonData.getString("serviceCode");
    this.userKey = jsonData.getString("userKey");
    this.version = jsonData.getString("version");
  }

  public PushInfo(String jsonData) throws Exception {
    JSONObject objPush = new JSONObject(jsonData);
    parsedJsonData(objPush);
  }

  public PushInfo(JSONObject objPush) throws Exception {
    parsedJsonData(objPush);
  }

  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer("{");
    buffer.append("\nCN: " + this.CN);
    buffer.append("\npushAllowFlag: " + this.pushAllowFlag);
    buffer.append("\npushRegistrationID: " + this.pushRegistrationID);
    buffer.append("\npushServiceType: " + this.pushServiceType);
    buffer.append("\nserviceCode: " + this.serviceCode);
    buffer.append("\nuserKey: " + this.userKey);
    buffer.append("\nversion: " + this.version);
    buffer.append("\n}");

    return buffer.toString();
  }

  public JSONObject toJsonObject()
  {
    // A JSONException is printed instead of thrown, and the object is returned with whatever keys
    // were already added.
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("CN", this.CN);
      jsonObj.put("pushAllowFlag", this.pushAllowFlag);
      jsonObj.put("pushRegistrationID", this.pushRegistrationID);
      jsonObj.put("pushServiceType", this.pushServiceType);
      jsonObj.put("serviceCode", this.serviceCode);
      jsonObj.put("userKey", this.userKey);
      jsonObj.put("version", this.version);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObj;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.CN);
    dest.writeInt(this.pushAllowFlag);
    dest.writeString(this.pushRegistrationID);
    dest.writeInt(this.pushServiceType);
    dest.writeString(this.serviceCode);
    dest.writeString(this.userKey);
    dest.writeString(this.version);
  }

  /**
   * Reads CN, pushAllowFlag, pushRegistrationID, pushServiceType, serviceCode, userKey and version
   * in that order, the same order as writeToParcel.
   */
  private PushInfo(Parcel in) {
    this.CN = in.readString();
    this.pushAllowFlag = in.readInt();
    this.pushRegistrationID = in.readString();
    this.pushServiceType = in.readInt();
    this.serviceCode = in.readString();
    this.userKey = in.readString();
    this.version = in.readString();
  }

  public static final Parcelable.Creator<PushInfo> CREATOR = new Parcelable.Creator<PushInfo>()
  {
    @Override
    public PushInfo createFromParcel(Parcel source)
    {
      return new PushInfo(source);
    }

    @Override
    public PushInfo[] newArray(int size)
    {
      return new PushInfo[size];
    }
  };
}
