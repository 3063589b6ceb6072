package net.zalvovan.m.sign.impl.network;

/**
 * responseCode is the HTTP status of the reply, or -1 when none arrived; response holds its body, or null.
 */
public interface SignCallback {
	/**
	 * Runs on SignThread's worker thread, not the UI thread.
	 */
	public void onReceive(int responseCode, String response);
}
