package net.zalvovan.m.marblepop;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Popup pages are kept as files in app-private storage under their file name, beside their images.
 * The day a page was hidden ("do not show today") is kept in the app's preferences under its URL.
 */
class DataManager {
	private static final String PREFERENCES = "net.zalvovan.m.marblepop";
	
	/**
	 * Overwrites any page of that name; a failure is only printed, so the caller cannot tell the
	 * page was not kept.
	 */
	public static void insertHtmlToDB(Context context, String fileName, String html) {
		try {
			OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
			out.write(html.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * null when the page is not kept.
	 */
	public static String getFileData(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		if (!file.exists()) {
			return null;
		}
		try {
			byte[] data = new byte[(int) file.length()];
			InputStream in = new FileInputStream(file);
			// read may return fewer bytes than asked, so it loops until the buffer is full.
			for (int n = 0; n < data.length; ) {
				n += in.read(data, n, data.length - n);
			}
			in.close();
			return new String(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * transaction: {"date": yyyyMMdd, "noticeUrl": the page's fileUrl}
	 */
	public static void saveTransaction(Context context, JSONObject transaction) {
		// Keyed by the page URL, so hiding the same page again replaces its date; missing fields
		// are stored as "".
		getPreferences(context).edit().putString(transaction.optString("noticeUrl"), transaction.optString("date")).commit();
	}
	
	/**
	 * The day that page was hidden, or "" when never.
	 */
	public static String loadTransactions(Context context, String fileUrl) {
		// fileUrl must be the same string that was saved as noticeUrl.
		return getPreferences(context).getString(fileUrl, "");
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
