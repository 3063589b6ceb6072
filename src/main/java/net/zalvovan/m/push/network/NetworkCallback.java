package net.zalvovan.m.push.network;

/**
 * NetworkThread reports 0 and the response on success, or 4113 and null on failure.
 */
public interface NetworkCallback {
	public void onReceive(int errorCode, String result);
}
