/*
 * Adds to HttpConnector a POST that sends a caller-supplied string as the raw body instead of form
 * parameters. Settings come from the inherited url, method, encoding, timeouts and headers, which
 * the constructors fill in. execute builds the request through makeHttpPostRequest and returns the
 * body text.
 */
package net.zalvovan.m.push.network;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.zalvovan.m.common.HttpConnector;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkConnector extends HttpConnector {

	protected HttpUriRequest request = null;
	
	public NetworkConnector(String url) {
		super(url);
	}
	
	public NetworkConnector(String url, String method) {
		super(url, method);
	}
	
	public NetworkConnector(String url, String method, String encoding) {
		super(url, method, encoding);
	}
	
	public NetworkConnector(NetworkEnvironment net) {
		super(net.url, net.method, net.encoding);
		// Only this constructor copies timeouts; the others keep whatever HttpConnector sets.
		setSoTimeout(net.soTimeout);
		setconnectionTimeout(net.connectionTimeout);
	}
	
	public String execute(String body) throws Exception {
		// A new client is made per call, so nothing is kept between requests except the last
		// request object.
		DefaultHttpClient httpClient = new DefaultHttpClient();

		// Set Timeout
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, this.connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, this.soTimeout);

		String response = null;

		// Only POST is handled; for any other method nothing is sent and null is returned.
		if (method.equals("POST")) {
			this.request = makeHttpPostRequest(body);
			BasicResponseHandler handler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string and throws HttpResponseException
			// for status codes of 300 and above, which execute passes on to its caller.
			response = httpClient.execute(this.request, handler);
		}

		return response;
	}

	protected HttpPost makeHttpPostRequest(String body) throws UnsupportedEncodingException {
		HttpPost request = new HttpPost(this.url);

		Set<String> keys = headers.keySet();
		Iterator<String> iterator = keys.iterator();
		// Each header name can hold several values; each value becomes its own header line.
		while (iterator.hasNext()) {
			String key = iterator.next();
			List<String> values = headers.get(key);

			Iterator<String> valueIterator = values.iterator();
			while (valueIterator.hasNext()) {
				String value = valueIterator.next();

				request.addHeader(key, value);
			}
		}

		// Sent as the raw body in the connector's encoding.
		StringEntity entity = new StringEntity(body, encoding);
		request.setEntity(entity);

		return request;
	}
}
