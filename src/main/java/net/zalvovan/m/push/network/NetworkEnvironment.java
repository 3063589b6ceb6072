/*
 * Mutable holder of request settings that NetworkConnector copies once at construction. Later
 * changes to these fields do not reach an existing connector.
 */
package net.zalvovan.m.push.network;

/**
 * Every constructor sets both timeouts to 15 * 1000 = 15000 milliseconds; missing arguments
 * default to POST and UTF-8.
 */
public class NetworkEnvironment {

	public String url;
    public String method;

    public String encoding;
    public int soTimeout;
    public int connectionTimeout;
	
    public NetworkEnvironment(String url) {
    	this.url = url;
    	this.method = "POST";
    	this.encoding = "UTF-8";
    	this.soTimeout = 15 * 1000;     
    	this.connectionTimeout = 15 * 1000;
	}
	
    public NetworkEnvironment(String url, String method) {
    	this.url = url;
    	this.method = method;
    	this.encoding = "UTF-8";
    	this.soTimeout = 15 * 1000;     
    	this.connectionTimeout = 15 * 1000;
	}
	
    public NetworkEnvironment(String url, String method, String encoding) {
    	this.url = url;
    	this.method = method;
    	this.encoding = encoding;
    	this.soTimeout = 15 * 1000;     
    	this.connectionTimeout = 15 * 1000;
	}
}
