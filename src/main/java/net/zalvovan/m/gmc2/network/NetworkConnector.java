/*
 * HTTP connector that adds a "version" header from Common.VERSION and a "module" header of
 * "common" to each request, whichever constructor is used. The constructors differ only in which
 * of URL, method and encoding they pass to HttpConnector.
 */
package net.zalvovan.m.gmc2.network;

import net.zalvovan.m.common.Common;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.push.network.NetworkEnvironment;

import org.apache.http.client.methods.HttpUriRequest;

public class NetworkConnector extends HttpConnector {
	protected HttpUriRequest request = null;

	public NetworkConnector(String url) {
		super(url);
		addHeader("version", Common.VERSION);
		addHeader("module", "common");
	}

	public NetworkConnector(String url, String method) {
		super(url, method);
		addHeader("version", Common.VERSION);
		addHeader("module", "common");
	}

	public NetworkConnector(String url, String method, String encoding) {
		super(url, method, encoding);
		addHeader("version", Common.VERSION);
		addHeader("module", "common");
	}

	/**
	 * Takes URL, method and encoding from the environment and also applies its socket and
	 * connection timeouts.
	 */
	public NetworkConnector(NetworkEnvironment environment) {
		super(environment.url, environment.method, environment.encoding);
		setSoTimeout(environment.soTimeout);
		setconnectionTimeout(environment.connectionTimeout);
		addHeader("version", Common.VERSION);
		addHeader("module", "common");
	}

}
