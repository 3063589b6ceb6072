/*
 * Callback that receives the outcome of sending a push request and the parsed reply, which is null
 * on transport errors or when no forwardResult key was found.
 */
package net.zalvovan.m.push;

import net.zalvovan.m.push.result.PushResult;

public interface OnPushRequestListener {
	public void onReceive(PushResult result, PushResponse response);
}
