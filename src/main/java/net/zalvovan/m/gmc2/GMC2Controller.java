package net.zalvovan.m.gmc2;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.Configuration;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.gmc2.network.NetworkConnector;
import net.zalvovan.m.push.network.NetworkEnvironment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the GMC2 server, whose address the configuration file gives, for the constants of one
 * service. The answer comes on a worker thread.
 */
public class GMC2Controller {
	private static final String TAG = "Zalvovan.GMC2";
	
	/**
	 * Returns whether the request was sent; when the configuration cannot be read the listener
	 * is told at once and false is returned.
	 */
	public static boolean getGMC2(Context context, SettingConfig config, OnGetGMC2Listener listener) {
		// A nonzero code from reading the configuration is passed on as the result code, and no
		// request is sent.
		Configuration configuration = new Configuration();
		int res = configuration.initialize(context);
		if (res != 0) {
			listener.onGetGMC2(new GMC2Result(res, "configuration file is wrong"), null);
			return false;
		}
		getGMC2(context, configuration.getGMC2Url(), config, listener);
		return true;
	}
	
	/**
	 * Asks the GMC2 server at the given address.
	 */
	public static void getGMC2(Context context, String gmc2Url, SettingConfig config, final OnGetGMC2Listener listener) {
		// The reply arrives later on a worker thread, so only the application context is held for
		// it.
		final Context applicationContext = context.getApplicationContext();
		Map<String, String> params = new HashMap<String, String>();
		params.put("service", config.service);
		params.put("locale", config.locale);
		params.put("version", config.version);
		params.put("zone", config.zone);
		
		NetworkConnector connector = new NetworkConnector(new NetworkEnvironment(gmc2Url, "GET"));
		connector.execute(applicationContext, params, new HttpConnector.HttpCallback() {
			@Override
			public void onReceive(int errorCode, String response) {
				// On a network failure the listener gets the connector's error code and no
				// constants.
				if (errorCode != 0) {
					listener.onGetGMC2(new GMC2Result(errorCode, "network error"), null);
					return;
				}
				
				Map<String, String> constants;
				int resultCode;
				String resultMessage;
				try {
					JSONObject json = new JSONObject(response);
					// A missing or non-integer resultCode is reported as the json error 500003,
					// like unparsable text.
					resultCode = json.getInt("resultCode");
					resultMessage = json.optString("resultMessage");
					// Constants are read only when resultCode is 0; with code 0 but no "constants"
					// object the answer counts as a json error.
					constants = resultCode == 0 ? DataManager.toMap(json.getJSONObject("constants")) : null;
				} catch (JSONException e) {
					Log.e(TAG, "wrong response: " + response);
					listener.onGetGMC2(new GMC2Result(500003, "json error"), null);
					return;
				}
				
				// Only a successful answer is stored; failures leave the saved constants as they
				// were.
				if (constants != null) {
					DataManager.saveGMC2(applicationContext, constants);
				}
				listener.onGetGMC2(new GMC2Result(resultCode, resultMessage), constants);
			}
		});
	}
}
