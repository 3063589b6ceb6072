/*
 * Makes sure a token is stored for a given ck. If PreferenceNCM has none, a background thread
 * POSTs ck, dk and gameCode to url and saves the token found in the XML reply through
 * PreferenceNCM.writeNCMToken. The call returns before the request finishes, so the token can be
 * read only later. A failed request stores nothing, so the next call tries again.
 */
package net.zalvovan.m.push.ncm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.gmc2.DataManager;
import net.zalvovan.m.push.PushConst;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NCMToken {

	public static String url = NCMToken.GET_NCM_TOKEN_URL;
	public static final String GET_NCM_TOKEN_URL = "https://token-service.example/application/channel/ncmtoken";
	public static final int CONNECTION_TIMEOUT = 10000;

	public static void setChannelId(final Context context, final String ck, final String dk, final String gameCode) 
	{
		Map<String, String> gmc2 = DataManager.loadGMC2(context);
		// A "ncm_url" entry in the loaded GMC2 data replaces url; otherwise url keeps whatever
		// value it already had, at first GET_NCM_TOKEN_URL.
		if (gmc2.containsKey(PushConst.NCM_KEY)) {
			url = gmc2.get(PushConst.NCM_KEY);
		}
		
		// Null means there is no saved entry for ck, or the saved data could not be read. Only
		// then is the network used, so one successful fetch per ck stops further requests.
		String savedToken = PreferenceNCM.readNCMToken(context, ck);
		if (savedToken == null) {
	    	Log.d("NCMToken", "NCMToken is null. get NCMToken...");
			Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {
					// url is read when the thread runs, after the override above.
					HttpConnector httpConnector = new HttpConnector(url, "POST");
					httpConnector.setconnectionTimeout(CONNECTION_TIMEOUT);

					HashMap<String, String> params = new HashMap<String, String>();
					params.put("ck", ck);
					params.put("dk", dk);
					params.put("gameCode", gameCode);

					HttpResponse response = null;
					String responseData = null;
					try {
						response = httpConnector.execute(params);
						// If the request throws, responseData stays null and parsing is skipped.
						responseData = EntityUtils.toString(response.getEntity());
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					XmlPullParserFactory xmlFactoryObj = null;
					if (responseData != null) {
						try {
							xmlFactoryObj = XmlPullParserFactory.newInstance();
							XmlPullParser parser = xmlFactoryObj.newPullParser();
							parser.setInput( new StringReader(responseData));
							int eventType = parser.getEventType();
							boolean getNCMToken = false;
							// Pull-parses the reply. An NCMToken start tag raises the flag; the
							// next text event is saved under ck and clears the flag. Only text
							// that directly follows such a tag is stored.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								switch (eventType) {
								case XmlPullParser.START_DOCUMENT :
									break;
								case XmlPullParser.START_TAG:
									String name = parser.getName();
									if (name.equals("NCMToken")) {
										getNCMToken = true;
									}
									break;
								case XmlPullParser.TEXT :
									if (getNCMToken) {
										String token = parser.getText();
										PreferenceNCM.writeNCMToken(context, ck, token);
										getNCMToken = false;
									}
									break;
								case XmlPullParser.END_TAG :
									break;
								}
								eventType = parser.next();
							}
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			thread.start();
		} else {
	    	Log.d("NCMToken", "NCMToken is exist");
		}
	}
}
