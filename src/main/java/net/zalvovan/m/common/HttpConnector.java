/*
 * Builds and sends one HTTP request with Apache HttpClient, either blocking on the caller's thread
 * or on a new thread that answers through a callback. The fields set before execute hold the URL,
 * method, encoding, two 15-second timeouts and any extra headers. Each execute builds a fresh
 * DefaultHttpClient and request from these fields, so a change made between calls applies to the
 * next call. The threaded variants turn any exception into errorCode -1 and otherwise pass on the
 * body text, decoded with the connector's encoding.
 */
package net.zalvovan.m.common;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP request to one URL. With GET the parameters go into the query string; with any other
 * method they are sent as form fields in the given encoding.
 */
public class HttpConnector {
	public interface HttpCallback {
		/**
		 * errorCode is 0 when a response arrived, with its body, and -1 on a transport failure,
		 * with a null body.
		 */
		void onReceive(int errorCode, String response);
	}
	
	protected String url;
	protected String method;
	protected String encoding;
	/**
	 * Milliseconds: 15 * 1000 gives 15 seconds to connect, and soTimeout gives the same for each
	 * wait on socket data.
	 */
	protected int connectionTimeout = 15 * 1000;
	protected int soTimeout = 15 * 1000;
	/**
	 * Each name maps to every value added for it, so one header can be sent several times.
	 */
	protected Map<String, List<String>> headers = new HashMap<String, List<String>>();
	
	public HttpConnector(String url) {
		// The one-argument form sends a POST with UTF-8 form encoding.
		this(url, "POST");
	}
	
	public HttpConnector(String url, String method) {
		this(url, method, "UTF-8");
	}
	
	public HttpConnector(String url, String method, String encoding) {
		this.url = url;
		this.method = method;
		this.encoding = encoding;
	}
	
	public void setconnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}
	
	public void addHeader(String name, String value) {
		List<String> values = headers.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			headers.put(name, values);
		}
		values.add(value);
	}
	
	public HttpResponse execute(Map<String, String> params) throws IOException {
		return makeHttpClient().execute(makeRequest(params));
	}
	
	/**
	 * The handler turns the response into the returned string; exceptions reach the caller.
	 */
	public String execute(Map<String, String> params, ResponseHandler<String> handler) throws IOException {
		return makeHttpClient().execute(makeRequest(params), handler);
	}
	
	/**
	 * Runs the request on a new thread and answers there.
	 */
	public void execute(Context context, final Map<String, String> params, final HttpCallback callback) {
		// Each call starts its own thread, so the callbacks of several calls may run in any order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				receive(params, callback);
			}
		}).start();
	}
	
	/**
	 * Runs the request on a new thread and answers on the activity's UI thread.
	 */
	public void executeUIThread(final Activity activity, final Map<String, String> params, final HttpCallback callback) {
		execute(activity, params, new HttpCallback() {
			@Override
			public void onReceive(final int errorCode, final String response) {
				// Only the callback moves to the UI thread; the request itself still runs on the
				// worker thread that execute started.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onReceive(errorCode, response);
					}
				});
			}
		});
	}
	
	private void receive(Map<String, String> params, HttpCallback callback) {
		String response;
		try {
			// Any status code, including an error status, counts as a received response with
			// errorCode 0; only exceptions give -1.
			response = EntityUtils.toString(execute(params).getEntity(), encoding);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure answers with -1 and null and returns at once, so the callback is called
			// once per request.
			callback.onReceive(-1, null);
			return;
		}
		callback.onReceive(0, response);
	}
	
	private DefaultHttpClient makeHttpClient() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		return httpClient;
	}
	
	private HttpUriRequest makeRequest(Map<String, String> params) throws IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// null params give an empty list, which means no query for GET and an empty form body
		// otherwise.
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		
		HttpUriRequest request;
		// The method comparison ignores case; every method other than GET is sent as an HttpPost.
		if ("GET".equalsIgnoreCase(method)) {
			String query = URLEncodedUtils.format(pairs, encoding);
			request = new HttpGet(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
		} else {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(pairs, encoding));
			request = post;
		}
		
		// Headers are added after the body is set; addHeader keeps repeated values as separate
		// headers.
		Iterator<String> iterator = headers.keySet().iterator();
		while (iterator.hasNext()) {
			String name = iterator.next();
			for (String value : headers.get(name)) {
				request.addHeader(name, value);
			}
		}
		return request;
	}
}
