/*
 * Sends one POST per start call off the calling thread and reports the outcome through
 * NetworkCallback. The request carries token, forwardurl and forwarddata as parameters, plus an
 * optional Cookie header. It uses one NetworkConnector built from the NetworkEnvironment and
 * shared by every start call on this object. Work runs on a new thread, or on the given
 * ThreadPoolExecutor when one is supplied.
 */
package net.zalvovan.m.push.network;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.push.model.PushRequestData;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.BasicResponseHandler;

public class NetworkThread {

	private NetworkConnector connector = null;
	private NetworkCallback callback = null;
	private ThreadPoolExecutor threadPool = null;
	
	public NetworkThread(NetworkEnvironment net, NetworkCallback callback) {
		this.connector = new NetworkConnector(net);
		this.callback = callback;
	}

	public NetworkThread(NetworkEnvironment net, NetworkCallback callback, ThreadPoolExecutor threadPool) {
		this.connector = new NetworkConnector(net);
		this.callback = callback;
		this.threadPool = threadPool;
	}
	private static Map<String, String> getParams(String token, String fowardUrl, String forwarddata) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("forwardurl", fowardUrl);
		map.put("forwarddata", forwarddata);

		return map;
	}
	
	public void start(final PushRequestData data) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// error code reported when the HTTP request fails
				int errorCode = 4113;
				String token = data.token;
				String fowardUrl = data.fowardUrl;
				String fowarddata = data.fowardData;
				List<String> cookie = data.cookie;
				if(cookie != null) {
					StringBuilder cookieStr = new StringBuilder("");
					// Every cookie is followed by "; ", so ["a=1","b=2"] becomes "a=1; b=2; ".
					for(String s : cookie) {
						cookieStr.append(s.concat("; "));
					}

					connector.addHeader("Cookie", cookieStr.toString());
				}
				String response = null; 
				Map<String, String> httpParams = getParams(token, fowardUrl, fowarddata);
				BasicResponseHandler handler = new BasicResponseHandler();

				boolean bSuccess = true;
				try {
					// This is HttpConnector's map-based execute, not the raw-body one in
					// NetworkConnector.
					response = connector.execute(httpParams, handler);
				} catch (ClientProtocolException e) {
					bSuccess = false;
					e.printStackTrace();
				} catch (IOException e) {
					bSuccess = false;
					e.printStackTrace();
				}

				// Any ClientProtocolException or IOException keeps the failure code and a null
				// response.
				if(bSuccess) {
					errorCode = 0;
				}
				// The callback runs on the worker thread, not the thread that called start.
				callback.onReceive(errorCode, response);
			}
		};
		
		if (this.threadPool == null) {
			Thread httpThread = new Thread(runnable);
			httpThread.start();
		} else {
			this.threadPool.execute(runnable);
		}
	}
}
