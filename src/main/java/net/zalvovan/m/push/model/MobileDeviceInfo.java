/*
 * Describes a mobile device with seven fields; it can be built from values, parsed from JSON,
 * turned back into JSON, printed, or passed through a Parcel. parsedJsonData and toJsonObject use
 * the same key names, so an object written by toJsonObject can be read back by the JSON
 * constructors. writeToParcel and the private Parcel constructor share one field order.
 */
package net.zalvovan.m.push.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileDeviceInfo implements Parcelable
{
  /**
   * String fields start as empty strings, so a default-constructed instance prints and serialises
   * without null values.
   */
  public String deviceFirmwareVersion = new String();

  public String deviceKey = new String();

  public String deviceModelName = new String();

  public String deviceOSVersion = new String();

  public int deviceType = 0;

  public String macAddress = new String();

  public String simOperatorName = new String();

  public MobileDeviceInfo()
  {
  }

  /**
   * deviceType is not a parameter and is set to 0 here; callers that need another type must assign
   * the field afterwards.
   */
  public MobileDeviceInfo(String deviceFirmwareVersion, String devicekey, String deviceModelName, String deviceOSVersion, String macAddress, String simOperatorName)
  {
    this.deviceFirmwareVersion = deviceFirmwareVersion;
    this.deviceKey = devicekey;
    this.deviceModelName = deviceModelName;
    this.deviceOSVersion = deviceOSVersion;
    this.deviceType = 0;
    this.macAddress = macAddress;
    this.simOperatorName = simOperatorName;
  }

  /**
   * All seven keys are required: getString and getInt throw on a missing key. The throwing
   * constructor then never returns the half-filled object.
   */
  private void parsedJsonData(JSONObject jsonData) throws Exception {
    this.deviceFirmwareVersion = jsonData.getString("deviceFirmwareVersion");
    this.deviceKey = jsonData.getString("deviceKey");
    this.deviceModelName = jsonData.getString("deviceModelName");
    this.deviceOSVersion = jsonData.getString("deviceOSVersion");
    this.deviceType = jsonData.getInt("deviceType");
    this.macAddress = jsonData.getString("macAddress");
    this.simOperatorName = jsonData.getString("simOperatorName");
  }

  /**
   * Throws if the text is not a JSON object or lacks any required key.
   */
  public MobileDeviceInfo(String jsonData) throws Exception {
    JSONObject objPush = new JSONObject(jsonData);
    parsedJsonData(objPush);
  }

  public MobileDeviceInfo(JSONObject objPush) throws Exception {
    parsedJsonData(objPush);
  }

  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer("{");
    buffer.append("\ndeviceFirmwareVersion: " + this.deviceFirmwareVersion);
    buffer.append("\ndeviceKey: " + this.deviceKey);
    buffer.append("\ndeviceModelName: " + this.deviceModelName);
    buffer.append("\ndeviceOSVersion: " + this.deviceOSVersion);
    buffer.append("\ndeviceType: " + this.deviceType);
    buffer.append("\nmacAddress: " + this.macAddress);
    buffer.append("\nsimOperatorName: " + this.simOperatorName);
    buffer.append("\n}");

    return buffer.toString();
  }

  public JSONObject toJsonObject()
  {
    // A JSONException is printed rather than thrown, so callers get back the object built so far
    // and never see the exception.
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("deviceFirmwareVersion", this.deviceFirmwareVersion);
      jsonObj.put("deviceKey", this.deviceKey);
      jsonObj.put("deviceModelName", this.deviceModelName);
      jsonObj.put("deviceOSVersion", this.deviceOSVersion);
      jsonObj.put("deviceType", this.deviceType);
      jsonObj.put("macAddress", this.macAddress);
      jsonObj.put("simOperatorName", this.simOperatorName);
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
    dest.writeString(this.deviceFirmwareVersion);
    dest.writeString(this.deviceKey);
    dest.writeString(this.deviceModelName);
    dest.writeString(this.deviceOSVersion);
    dest.writeInt(this.deviceType);
    dest.writeString(this.macAddress);
    dest.writeString(this.simOperatorName);
  }

  /**
   * The read order is firmware version, device key, model name, OS version, type, MAC address, SIM
   * operator name, which matches writeToParcel.
   */
  private MobileDeviceInfo(Parcel in) {
    this.deviceFirmwareVersion = in.readString();
    this.deviceKey = in.readString();
    this.deviceModelName = in.readString();
    this.deviceOSVersion = in.readString();
    this.deviceType = in.readInt();
    this.macAddress = in.readString();
    this.simOperatorName = in.readString();
  }

  /**
   * Android's Parcelable contract requires this field; readParcelable in the response classes
   * reaches the private Parcel constructor through it.
   */
  public static final Parcelable.Creator<MobileDeviceInfo> CREATOR = new Parcelable.Creator<MobileDeviceInfo>()
  {
    @Override
    public MobileDeviceInfo createFromParcel(Parcel source)
    {
      return new MobileDeviceInfo(source);
    }

    @Override
    public MobileDeviceInfo[] newArray(int size)
    {
      return new MobileDeviceInfo[size];
    }
  };
}
