package net.zalvovan.m.log;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the tracking id in a file on the shared storage, so every app using the SDK on the device
 * reads the same id.
 */
class SDCardCommonFileStorage {
	private final File file = new File(Environment.getExternalStorageDirectory(), "zalvovan/log/tracking_id");
	
	/**
	 * null when no id was saved or the file cannot be read.
	 */
	public String loadTrackingId() {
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
	
	public void saveTrackingId(String trackingId) {
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(trackingId.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
