/*
 * Callback that receives the outcome of building a push request; PushFactory passes a null request
 * when creation fails.
 */
package net.zalvovan.m.push;

import net.zalvovan.m.push.result.CreateResult;

public interface OnCreatePushRequestListener {
	public void onCreatePushRequest(CreateResult result, PushRequest request);
}
