package net.zalvovan.m.banner;

import net.zalvovan.m.common.Result;

/**
 * Told once per create whether the banner was made ready to show; code 0 means it was.
 */
public interface BannerCreateListener {
	/**
	 * Check isSuccess(); any nonzero code means the banner is not ready.
	 */
	void onCreate(Result result);
}
