package net.zalvovan.m.billing.raven.refer;

/**
 * Stand-in for the billing library's store types.
 */
public enum StoreType {
	GooglePlay
}
