package net.zalvovan.m.log;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps a value in a file on the shared storage, so every app using the SDK on the device reads
 * the same one; here the tracking id.
 */
public class SDCardCommonFileStorage {
	private final File file;
	
	/**
	 * The path is relative to the root of the external storage.
	 */
	SDCardCommonFileStorage() {
		this("zalvovan/log/tracking_id");
	}
	
	protected SDCardCommonFileStorage(String path) {
		file = new File(Environment.getExternalStorageDirectory(), path);
	}
	
	public String loadTrackingId() {
		return load();
	}
	
	public void saveTrackingId(String trackingId) {
		save(trackingId);
	}
	
	/**
	 * null when nothing was saved or the file cannot be read.
	 */
	protected String load() {
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				// The whole file is read into one buffer sized by its length.
				byte[] data = new byte[(int) file.length()];
				int length = in.read(data);
				// Only the bytes this one read returned become the string; a -1 from read gives ""
				// instead of an exception.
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
	 * null removes the file.
	 */
	protected void save(String value) {
		if (value == null) {
			file.delete();
			return;
		}
		try {
			// Creates the directory chain, so the first save needs no setup.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				// FileOutputStream truncates, so a save replaces the value instead of appending.
				out.write(value.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
