package net.zalvovan.m.gmc2;

import net.zalvovan.m.banner.impl.ResultImpl;

/**
 * Result of a GMC2 request, or of an SDK step that reports in GMC2's terms.
 */
public class GMC2Result extends ResultImpl {
	/**
	 * response is the result code, 0 when GMC2 answered with constants.
	 */
	public GMC2Result(int response, String message) {
		super(response, message);
	}
}
