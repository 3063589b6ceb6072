/*
 * Builds and sends a request that updates a device's push settings. Callers fill deviceKey,
 * pushInfo, token or cookie, and context with ck through the setters, then call send. send
 * registers the channel through NCMToken, wraps the JSON query from toJsonQueryString in a
 * PushRequestData via makeContent, and posts it on a NetworkThread with the optional thread pool.
 * The callback turns the raw reply into a PushResult and, on success, an UpdatePushInfo_Res for
 * the listener.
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
import net.zalvovan.m.push.ncm.NCMToken;
import net.zalvovan.m.push.network.NetworkCallback;
import net.zalvovan.m.push.network.NetworkEnvironment;
import net.zalvovan.m.push.network.NetworkThread;
import net.zalvovan.m.push.result.PushResult;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePushInfo_Req
  implements PushRequest
{
  public static final String MSG_ID = "NSP2::MS::UpdatePushInfo_Req";
  public String msgId = MSG_ID;
  public String deviceKey;
  public PushInfo pushInfo;
  public String token;
  public List<String> cookie;
  public String url;
  public String serviceCode;
  public String ck;
  public Context context;
  /**
   * Passed to NetworkThread; it stays null when the one-argument constructor is used.
   */
  private ThreadPoolExecutor threadPool;

  public UpdatePushInfo_Req(String fowardUrl)
  {
    this.url = fowardUrl;
  }

  public UpdatePushInfo_Req(String fowardUrl, ThreadPoolExecutor threadPool)
  {
    this.url = fowardUrl;
    this.threadPool = threadPool;
  }

  @Override
  public String getMsgId()
  {
    return msgId;
  }

  @Override
  public RequestType getRequestType()
  {
    return RequestType.UpdatePushInfo;
  }

  @Override
  public void setDeviceKey(String deviceKey)
  {
    this.deviceKey = deviceKey;
  }

  @Override
  public void setServiceCode(String serviceCode) {
    this.serviceCode = serviceCode;
  }

  @Override
  public void setPushInfo(PushInfo pushInfo)
  {
    this.pushInfo = pushInfo;
  }

  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer("{");
    buffer.append("\nmsgId: " + msgId);
    buffer.append("\ndeviceKey: " + deviceKey);
    // Needs pushInfo to be set; a null pushInfo throws here.
    buffer.append("\npushInfo: " + pushInfo.toString());
    buffer.append("\n}");

    return buffer.toString();
  }

  @Override
  public String toJsonQueryString()
  {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("msgid", msgId);

      JSONObject jsonQuery = new JSONObject();
      jsonQuery.put("deviceKey", deviceKey);
      jsonQuery.put("pushInfo", pushInfo.toJsonObject());

      jsonObj.put("query", jsonQuery);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObj.toString();
  }

  @Override
  public void setToken(String token) {
    this.token = token;
  }

  @Override
  public void setCookie(List<String> cookie) {
    this.cookie = cookie;
  }

  @Override
  public void setMobileDeviceInfo(MobileDeviceInfo info) {
  }

  @Override
  public void setChannelId(Context context, String ck) {
    this.context = context;
    this.ck = ck;
  }

  private PushRequestData makeContent()
  {
    PushRequestData content = new PushRequestData(this.url, MSG_ID);
    // A cookie list takes precedence over the token. Without cookies the token is used, and
    // setEntityData turns a null token into an empty string.
    if (cookie == null)
      content.setEntityData(token, "", toJsonQueryString());
    else
      content.setEntityData(cookie, "", toJsonQueryString());

    return content;
  }

  @Override
  public boolean send(final OnPushRequestListener listener)
  {
    // Returns false without sending when the listener, deviceKey or pushInfo is missing, or when
    // setChannelId was not given both a context and ck.
    if (listener != null && deviceKey != null && pushInfo != null)
    {
      // NCMToken.setChannelId runs before the network request, so it happens even if that request
      // later fails.
      if(context != null && ck != null)
        NCMToken.setChannelId(context, ck, deviceKey, serviceCode);
      else
        return false;

      NetworkCallback callback = new NetworkCallback() {
        @Override
        public void onReceive(int result, String data) {
          // Any nonzero network result is reported as UNKNOWN_ERROR_OCCURED with no response
          // object.
          if (result != 0) {
            PushResult pushResult = new PushResult(PushResult.UNKNOWN_ERROR_OCCURED, "success");
            listener.onReceive(pushResult, null);
          }
          else {
            PushResult pushResult = null;
            UpdatePushInfo_Res res = null;

            if (data != null) {
              try {
                JSONObject json = new JSONObject(data);
                // Each recognised key overwrites pushResult, so when several appear, the last one
                // iterated decides. For example, a reply with both the server key and a sign key
                // with a nonzero code can end as either RESPONSE_OK or the sign error. If no key
                // matches, or data is null, the listener gets a null PushResult.
                for (Iterator keys = json.keys(); keys.hasNext(); ) {
                  String key = (String)keys.next();
                  if (key.equals(KEY_FRONT_END_RESULT)) {
                    pushResult = new PushResult(PushResult.ERROR_ON_FRONT_END_SERVER, "Fail to on Front-end server");
                  } else if (key.equals(KEY_SIGN_RESULT)) {
                    String verifyResult = json.getString(key);

                    JSONObject verifyREsultJson = new JSONObject(verifyResult);
                    // A sign result without the code key, or with code 0, leaves pushResult as it
                    // was.
                    if (verifyREsultJson.has(KEY_SIGN_RESULT_CODE) && verifyREsultJson.getInt(KEY_SIGN_RESULT_CODE) != 0) {
                      pushResult = new PushResult(PushResult.ERRPR_ON_SIGN_SERVER, "Fail to Sign Error");
                    }
                  } else if (key.equals(KEY_SERVER_RESULT)) {
                    String forwardResult = json.getString(key);
                    res = new UpdatePushInfo_Res(forwardResult);
                    pushResult = new PushResult(PushResult.RESPONSE_OK, "success");
                  }

                }

              }
              catch (JSONException e)
              {
                pushResult = new PushResult(PushResult.UNKNOWN_ERROR_OCCURED, "success");
                e.printStackTrace();
              } catch (Exception e) {
                // Catches failures from the UpdatePushInfo_Res constructor, which declares
                // Exception. In that case res is not assigned and keeps its earlier value.
                pushResult = new PushResult(PushResult.UNKNOWN_ERROR_OCCURED, "success");
                e.printStackTrace();
              }

            }

            listener.onReceive(pushResult, res);
          }
        }

      };
      NetworkEnvironment requestEnv = new NetworkEnvironment(this.url, "POST");
      NetworkThread nwThread = new NetworkThread(requestEnv, callback, this.threadPool);
      // makeContent runs now and serialises the query at this point, so setter calls made after
      // send do not change this request.
      nwThread.start(makeContent());

      // true only means the request was dispatched; the outcome arrives later through the
      // listener.
      return true;
    }

    return false;
  }
}
