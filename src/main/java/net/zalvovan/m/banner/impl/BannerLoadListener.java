package net.zalvovan.m.banner.impl;

import net.zalvovan.m.common.Result;

/**
 * Told, from a worker thread, how loading the banner list and its image ended.
 */
public interface BannerLoadListener {
	/**
	 * Runs off the UI thread, so view changes must be posted there.
	 */
	void onLoad(Result result);
}
