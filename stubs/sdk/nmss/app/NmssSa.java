package nmss.app;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the NMSS app-integrity service (not rebuilt here): it records its calls in calls,
 * oldest first, keeps the user it runs for, and derives a certificate value from its input and
 * that user.
 */
public class NmssSa {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static NmssSa instance;
	private String userId = "";

	public static synchronized NmssSa getInstObj() {
		if (instance == null) {
			instance = new NmssSa();
		}
		return instance;
	}

	public void init(Activity activity, Object callback) {
		calls.add("init");
	}

	public void run(String userId) {
		this.userId = userId;
		calls.add("run " + userId);
	}

	public String getCertValue(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((userId + ":" + value).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			calls.add("getCertValue " + value);
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void detectApkIntgError(boolean checkApk, boolean report) {
		calls.add("detectApkIntgError " + checkApk + " " + report);
	}

	public void onPause() {
		calls.add("onPause");
	}

	public void onResume() {
		calls.add("onResume");
	}
}
