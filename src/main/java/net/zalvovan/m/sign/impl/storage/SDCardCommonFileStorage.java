package net.zalvovan.m.sign.impl.storage;

import net.zalvovan.m.gmc2.SettingConfig;

/**
 * Keeps the persistent sign-in token in a file on the shared storage, one file per service and
 * zone of the setting, so it outlives the app's process.
 */
public class SDCardCommonFileStorage extends net.zalvovan.m.log.SDCardCommonFileStorage {
	public SDCardCommonFileStorage(SettingConfig settingConfig) {
		// e.g. service "game" and zone "real" give zalvovan/sign/game_real; apps with the same
		// service and zone share one token.
		super("zalvovan/sign/" + settingConfig.service + "_" + settingConfig.zone);
	}
	
	/**
	 * null when no token was saved or the file cannot be read.
	 */
	public String loadPersistentToken() {
		return load();
	}
	
	/**
	 * null clears the stored token.
	 */
	public void savePersistentToken(String persistentToken) {
		save(persistentToken);
	}
}
