package net.zalvovan.m.analytics;

import android.net.Uri;

/**
 * Referral data for installs that SDK pages lead to.
 */
public class ReferralReceiver {
	/**
	 * The store URL with a referrer parameter that says which service, page and entry of which
	 * game led to which game's package.
	 */
	public static String makeReferralUrl(String service, String storeUrl, String from, String seq, String fromGameCode, String toGameCode, String packageName) {
		// A builder with no scheme or path, used only to percent-encode the pairs into one query
		// string.
		String referrer = new Uri.Builder()
				.appendQueryParameter("service", service)
				.appendQueryParameter("from", from)
				.appendQueryParameter("seq", seq)
				.appendQueryParameter("fromGameCode", fromGameCode)
				.appendQueryParameter("toGameCode", toGameCode)
				.appendQueryParameter("packageName", packageName)
				.build().getEncodedQuery();
		// The encoded query is encoded again as the referrer value, so the store sees it as one
		// parameter.
		return Uri.parse(storeUrl).buildUpon().appendQueryParameter("referrer", referrer).build().toString();
	}
}
