/*
 * Carries one outgoing request's target url, message id and body. It also carries either an
 * encoded token or a cookie list, depending on which setEntityData overload is called.
 */
package net.zalvovan.m.push.model;

import android.net.Uri;

import java.util.List;

public class PushRequestData
{
  public String url = null;

  public String token = null;
  public List<String> cookie = null;
  public String msgId = null;
  public String fowardUrl = null;
  public String fowardData = null;

  public PushRequestData(String url, String msgId) {
    this.url = url;
    this.msgId = msgId;
  }

  public void setEntityData(String token, String fowardUrl, String fowardData) {
    // A null token becomes empty text; otherwise it is URL-encoded, so "a b" becomes "a%20b".
    if (token == null)
      this.token = "";
    else {
      this.token = Uri.encode(token);
    }
    this.fowardUrl = fowardUrl;
    this.fowardData = fowardData;
  }

  public void setEntityData(List<String> cookie, String fowardUrl, String fowardData) {
    // Cookie mode sets token to empty text rather than leaving it null.
    this.token = "";
    this.cookie = cookie;
    this.fowardUrl = fowardUrl;
    this.fowardData = fowardData;
  }
}
