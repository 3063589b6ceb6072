package net.zalvovan.m.push.impl;

import net.zalvovan.m.push.PushResponse;
import net.zalvovan.m.push.model.PushInfo;

import org.json.JSONObject;

/**
 * Response to UpdatePushInfo_Req, built from the "forwardResult" string.
 */
public class UpdatePushInfo_Res implements PushResponse
{
  static final String MSG_ID = "NSP2::MS::UpdatePushInfo_Res";

  public String msgId;
  public int errorCode = 0;
  public String deviceKey;
  public PushInfo pushInfo;
  public int requestKey = 0;

  @Override
  public String getMessageId() {
    return "NSP2::MS::UpdatePushInfo_Res";
  }

  public UpdatePushInfo_Res()
  {
    this.msgId = "NSP2::MS::UpdatePushInfo_Res";
    this.pushInfo = new PushInfo();
  }

  /**
   * Without "msginfo" the object keeps its defaults and pushInfo stays null, so toString would
   * then throw.
   */
  public UpdatePushInfo_Res(String jsonData) throws Exception
  {
    JSONObject objPush = new JSONObject(jsonData);
    this.msgId = "NSP2::MS::UpdatePushInfo_Res";
    if (objPush.has("msginfo"))
    {
      JSONObject msgObj = objPush.getJSONObject("msginfo");
      this.errorCode = msgObj.getInt("errorCode");
      // Throws if deviceKey, errorCode or requestKey is absent; only pushInfo is optional.
      this.deviceKey = msgObj.getString("deviceKey");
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

    String str = buffer.toString();
    return str;
  }
}
