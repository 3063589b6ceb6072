/*
 * Shared strings: the GMC2 key of the banner URL and fixed tracking-log field values.
 */
package net.zalvovan.m.banner;

public class BannerConstant {
	public static final String DomainCategory = "1";
	public static final String LOGTYPE = "cms";
	public static final String BANNER_KEY = "banner_url";
	public static final String EXIT_LINK_DEFAULT = "http://m.gameportal.example/smart/?platform=kakao";
}
