/*
 * Keeps tokens per ck as one JSON string under kNCMToken, in the app's private SharedPreferences
 * file named after its package, shaped like {"NCMTokens":[{"ck":"a","NCMToken":"t1"}]}.
 * readNCMToken scans that array. writeNCMToken reads, edits and writes the whole string back. Both
 * go through read and write against the same key.
 */
package net.zalvovan.m.push.ncm;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceNCM {
	
	public static final String kNCMToken = "kNCMToken";
	
	public static String readNCMToken(Context context, String ck) {
		String returnValue = null;
		try {
			// With nothing stored, read gives "", which JSONObject rejects; the catch then leaves
			// the result null.
			String kNCMTokenString = read(context, kNCMToken);
			if ( kNCMTokenString != null ){
				JSONObject kNCMTokenJSONObject = new JSONObject(kNCMTokenString);
				JSONArray NCMTokenJSONArray = kNCMTokenJSONObject.getJSONArray("NCMTokens");
				for (int i=0; i<NCMTokenJSONArray.length(); i++){
					JSONObject ckJSONObject = NCMTokenJSONArray.getJSONObject(i);
					String ckJSONObjectString = ckJSONObject.optString("ck");
					if (ckJSONObjectString.equals(ck)){
						// optString gives "" for a missing NCMToken, so a matching entry without
						// one returns "" rather than null.
						returnValue = ckJSONObject.optString("NCMToken");
						break;
					}
				}
			}
		}
		catch (JSONException e) { 
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Synchronized because the update is read-modify-write on one string; without it, two threads
	 * writing different ck values at once could drop one entry. Example: with the shape above,
	 * writing ("b","t2") appends a second entry, while writing ("a","t3") replaces the first.
	 */
	public static synchronized void writeNCMToken(Context context, String ck, String NCMToken) {
		String kNCMTokenString = read(context, kNCMToken);
		if (kNCMTokenString.length()>0){  // 이전 등록된 NCMToken 이 있었던 경우 So, 해당 항목을 업데이트
			try {
				JSONObject kNCMTokenJSONObject = new JSONObject(kNCMTokenString);
				JSONArray kNCMTokenJSONArray =  kNCMTokenJSONObject.getJSONArray("NCMTokens");
				boolean setNCMToken = false;
				// NCMToken이 이전 CK로 등록되었었는지 검색
				for (int i=0; i<kNCMTokenJSONArray.length(); i++){
					JSONObject NCMTokenJSONObject = kNCMTokenJSONArray.getJSONObject(i);
					String getCk = NCMTokenJSONObject.optString("ck");
					if(getCk.equals(ck)) {
						JSONObject NewNCMTokenJSONObject = new JSONObject();	
						NewNCMTokenJSONObject.put("ck", ck);
						NewNCMTokenJSONObject.put("NCMToken", NCMToken);
						// The loop does not stop at the first match, so every entry with this ck
						// gets the new token.
						kNCMTokenJSONArray.put(i, NewNCMTokenJSONObject);
						setNCMToken = true;
					}
				}
				// 이전 CK로 등록되지 않았으면 새 항목을 추가
				if (!setNCMToken) {
					JSONObject NewNCMTokenJSONObject = new JSONObject();	
					NewNCMTokenJSONObject.put("ck", ck);
					NewNCMTokenJSONObject.put("NCMToken", NCMToken);
					kNCMTokenJSONArray.put(NewNCMTokenJSONObject);
				}
				write(context, kNCMToken, kNCMTokenJSONObject.toString());
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else { // 이전 등록된 NCMToken 이 없었던 경우
			try {
				JSONObject kNCMTokenJSONObject= new JSONObject();
				JSONArray kNCMTokenJSONArray = new JSONArray();
				JSONObject NewNCMTokenJSONObject = new JSONObject();	
				NewNCMTokenJSONObject.put("ck", ck);
				NewNCMTokenJSONObject.put("NCMToken", NCMToken);
				kNCMTokenJSONArray.put(NewNCMTokenJSONObject);
				kNCMTokenJSONObject.put("NCMTokens", kNCMTokenJSONArray);
				write(context, kNCMToken, kNCMTokenJSONObject.toString());
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns "" rather than null when the key is absent, which is what the length check in
	 * writeNCMToken relies on.
	 */
	private static String read(Context context, String key) {	
    	String packageName = context.getPackageName();
		SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);	    
		return prefs.getString(key, "");    
	} 

	private static void write(Context context, String key, String val) {	
    	String packageName = context.getPackageName();
		SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);    
    	SharedPreferences.Editor ed = prefs.edit();	
    	ed.putString(key, val);    
    	// commit persists the value before returning.
    	ed.commit();
	}
}
