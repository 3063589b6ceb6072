package net.zalvovan.m.push.impl;

import net.zalvovan.m.push.PushResponse;
import net.zalvovan.m.push.model.MobileDeviceInfo;

import org.json.JSONObject;

/**
 * Response to an update of mobile device info, parsed from a JSON body whose fields sit under
 * "msginfo".
 */
public class UpdateMobileDeviceInfo_Res implements PushResponse
{
  static final String MSG_ID = "NSP2::MS::UpdateMobileDeviceInfo_Res";

  public String msgId = "NSP2::MS::UpdateMobileDeviceInfo_Res";

  public int errorCode = 0;
  public MobileDeviceInfo mobileInfo = new MobileDeviceInfo();
  public int requestKey = 0;

  @Override
  public String getMessageId() {
    return "NSP2::MS::UpdateMobileDeviceInfo_Res";
  }

  public UpdateMobileDeviceInfo_Res()
  {

  }

  /**
   * Throws if "msginfo", "errorCode", "mobileDeviceInfo" or "requestKey" is missing, since every
   * lookup uses the strict get methods.
   */
  public UpdateMobileDeviceInfo_Res(String jsonData) throws Exception
  {
    JSONObject objPush = new JSONObject(jsonData);
    JSONObject msgObj = objPush.getJSONObject("msginfo");

    errorCode = msgObj.getInt("errorCode");
    // Replaces the default empty instance, so after a successful parse mobileInfo is never null.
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

    String str = buffer.toString();
    return str;
  }
}
