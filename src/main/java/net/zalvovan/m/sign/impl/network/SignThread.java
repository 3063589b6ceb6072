/*
 * Wraps one request of a network connector in a Runnable that runs on the given pool, or on a new
 * thread when no pool is given. The runnable reports the HTTP status and body, or -1 and null when
 * the request throws an IOException. The callback is called on that background thread.
 */
package net.zalvovan.m.sign.impl.network;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.push.network.NetworkConnector;
import net.zalvovan.m.push.network.NetworkEnvironment;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Sends one sign request in the background and reports the HTTP status and body through the callback.
 */
public class SignThread {

	private NetworkConnector connector = null;
	private SignCallback callback = null;
	/**
	 * When this is null, each start call creates its own thread.
	 */
	private ThreadPoolExecutor threadPool = null;
	
	public SignThread(NetworkEnvironment net, ThreadPoolExecutor threadPool, SignCallback callback) {
		this.connector = new NetworkConnector(net);
		this.threadPool = threadPool;
		this.callback = callback;
	}
	
	public void start(final Map<String, String> params) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// status reported when no reply arrived
				int responseCode = -1;
				String response = null;
				try {
					HttpResponse httpResponse = connector.execute(params);
					responseCode = httpResponse.getStatusLine().getStatusCode();
					// If reading the body fails, the status already read is kept and the body
					// stays null.
					response = EntityUtils.toString(httpResponse.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
				callback.onReceive(responseCode, response);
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
