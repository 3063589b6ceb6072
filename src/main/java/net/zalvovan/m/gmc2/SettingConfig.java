package net.zalvovan.m.gmc2;

/**
 * Which constants to ask GMC2 for: a service at a version, for a locale and a zone.
 */
public class SettingConfig {
	/**
	 * Each field is sent to GMC2 as the query parameter of the same name.
	 */
	public String service;
	public String locale;
	public String version;
	public String zone;
	
	public SettingConfig(String service, String locale, String version, String zone) {
		this.service = service;
		this.locale = locale;
		this.version = version;
		this.zone = zone;
	}
}
