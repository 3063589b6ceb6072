package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * Stand-in for a listener type of the billing library.
 */
public interface OnPurchaseListener {
	void onPurchase(IAPResult result, Purchase purchase);
}
