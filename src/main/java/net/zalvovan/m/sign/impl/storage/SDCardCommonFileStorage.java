package net.zalvovan.m.sign.impl.storage;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.zalvovan.m.gmc2.SettingConfig;

/**
 * Keeps the persistent sign-in token in a file on the shared storage, one file per service and
 * zone of the setting, so it outlives the app's process.
 */
public class SDCardCommonFileStorage {
	private final File file;
	
	public SDCardCommonFileStorage(SettingConfig settingConfig) {
		file = new File(Environment.getExternalStorageDirectory(), "zalvovan/sign/" + settingConfig.service + "_" + settingConfig.zone);
	}
	
	/**
	 * null when no token was saved or the file cannot be read.
	 */
	public String loadPersistentToken() {
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] data = new byte[(int) file.length()];
				int length = in.read(data);
				return new String(data, 0, Math.max(length, 0), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * null clears the stored token.
	 */
	public void savePersistentToken(String persistentToken) {
		if (persistentToken == null) {
			file.delete();
			return;
		}
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(persistentToken.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
