package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * Stand-in for a listener type of the billing library.
 */
public interface OnInitializeListener {
	void onInitialize(IAPResult result);
}
