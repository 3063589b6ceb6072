/*
 * Receives the Result of creating the popup views.
 */
package net.zalvovan.m.marblepop;

import net.zalvovan.m.common.Result;

public interface MarblePopCreateListener {
	void onCreate(Result result);
}
