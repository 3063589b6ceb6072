/*
 * Holds keys for the settings property map; the value under URL_KEY becomes the endpoint every
 * push request posts to.
 */
package net.zalvovan.m.push;

public class PushConst {
	public static final String URL_KEY = "push_url";
	public static final String NCM_KEY = "ncm_url";
}
