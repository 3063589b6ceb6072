/*
 * Keeps the app's settings as strings in a private SharedPreferences file named after the package,
 * and uses them to drive push registration with a server library. Every read goes through read,
 * which returns "" for a missing key, so flags are stored as "true"/"false" and "" means never
 * set. writePushRegistrationId is the entry point: on first launch it saves device info and sends
 * a new registration; otherwise it compares current device info with the stored copy and sends a
 * push-info update. Server replies arrive on Handlers that record the registration flag under
 * kPushRegistration.
 */
package com.ralnomex.theplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.ralnomex.zalvovan.push.NSP2HttpConnector;
import com.ralnomex.zalvovan.push.exception.InvalidParameterException;
import net.zalvovan.m.push.model.MobileDeviceInfo;
import net.zalvovan.m.push.model.PushInfo;
import net.zalvovan.m.push.impl.RegisterPushInfo_Res;
import net.zalvovan.m.push.impl.UpdatePushInfo_Res;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceSaver {
	
	/**
	 * These keys name entries in the preferences file; changing a string orphans any value already
	 * saved under the old one.
	 */
	public static final String kPushRegistration = "keyPushRegistration";
	public static final String kPushRegistrationId = "keyPushRegistrationId";
	public static final String kAuthToken = "keyAuthToken";
	public static final String kAutoLogin = "kAutoLogin";
	public static final String kZalvovanId = "keyZalvovanID";
	public static final String kZalvovanAlram = "keyZalvovanAlram";
	public static final String kFirmware = "keyFirmware";
	public static final String kDeviceKey = "keyDeviceKey";
	public static final String kModelName = "keyModelName";
	public static final String kOSVersion = "keyOSVersion";
	public static final String kMacAddress = "keyMacAddress";
	public static final String kSimOperator = "keySimOperatorName";
	public static final String kAppLauncingFirst = "keyLanchingFirst";
	
	/**
	 * 초기 실행 여부를 가져온다.
	 * @return true if kAppLauncingFirst is ""
	 * */
	public static boolean readFirstLaunching(Context context) {
		// A fresh install has no stored value, reads "", and returns true. Any stored value,
		// including "true" from writeFirstLaunching(true), makes it return false.
		String value = read(context, kAppLauncingFirst);
		return value.equals("");
	}
	
	/**
	 * 초기 실행여부를 저장한다
	 * */
	public static void writeFirstLaunching(Context context, boolean isFirst) {
		write(context, kAppLauncingFirst, isFirst ? "true" : "false");
	}

	/**
	 * push 등록 여부를 가져온다.
	 * @return true if kPushRegistration is not "" and "false" otherwise false
	 * */
	public static boolean readPushRegistraion(Context context) {
		String value = read(context, kPushRegistration);
		// Example: unset "" gives false, "false" gives false, and "true" gives true.
		return !value.equals("") && !value.equals("false");
	}
	
	/**
	 * push 등록 여부를 저장한다
	 * */
	public static void writePushRegistration(Context context, boolean isPushRegistered) {
		write(context, kPushRegistration, isPushRegistered ? "true" : "false");
	}
	
	/**
	 * 모바일 정보를 가져온다.
	 * @return MobileDeviceInfo
	 * */
	public static MobileDeviceInfo readMobileInfo(Context context) {
		// Missing keys come back as "", so before writeMobileInfo has run the result is a non-null
		// object whose fields are all "".
		return new MobileDeviceInfo(
		read(context, kFirmware), 
		read(context, kDeviceKey),
		read(context, kModelName), 
		read(context, kOSVersion),
		read(context, kMacAddress),
		read(context, kSimOperator));
	}
	
	/**
	 * 모바일 정보를 저장한다
	 * */
	public static void writeMobileInfo(Context context, MobileDeviceInfo info) {
		// getDeviceInfo gives null when no device key can be made; nothing is saved then.
		if (info == null) {
			return;
		}
		String firm=info.deviceFirmwareVersion;
		String devicekey=info.deviceKey;
		String model=info.deviceModelName;
		String os=info.deviceOSVersion;
		String mac=info.macAddress;
		String sim=info.simOperatorName;
		
		// Each write commits separately, so saving six keys means six synchronous commits.
		write(context, kFirmware, firm);
		write(context, kDeviceKey, devicekey);
		write(context, kModelName, model);
		write(context, kOSVersion, os);
		write(context, kMacAddress, mac);
		write(context, kSimOperator, sim);
	}
	
	/**
	 * 변경된 모바일 정보가 있는지 확인한다
	 * @return 이전 정보와 현재 정보가 다르면 true 같으면 false
	 * */
	public static boolean isChangedMobileInfo(Context context, MobileDeviceInfo info) {
		boolean isChanged = false;
		
		// getDeviceInfo gives null when no device key can be made; that is no change.
		if (info == null) {
			return false;
		}
		String firm=info.deviceFirmwareVersion;
		String devicekey=info.deviceKey;
		String model=info.deviceModelName;
		String os=info.deviceOSVersion;
		String mac=info.macAddress;
		String sim=info.simOperatorName;
		
		// Each differing field is flagged and written back at once, so a second call with the same
		// info returns false.
		if (!read(context, kFirmware).equals(firm)) {
			isChanged = true;
			write(context,kFirmware, firm);
		}
		
		String dk = read(context, kDeviceKey);
		// The device key counts as changed only when none is stored yet; a different key replacing
		// a stored one is neither flagged nor saved.
		if (!dk.equals(devicekey) && dk.equals("")) {
			isChanged = true;
			write(context, kDeviceKey, devicekey);
		}
		
		if (!read(context, kModelName).equals(model)) {
			isChanged = true;
			write(context, kModelName, model);
		}
		
		if (!read(context, kOSVersion).equals(os)) {
			isChanged = true;
			write(context, kOSVersion, os);
		}
		
		if (!read(context, kMacAddress).equals(mac)) {
			isChanged = true;
			write(context, kMacAddress, mac);
		}
		
		if (!read(context, kSimOperator).equals(sim)) {
			isChanged = true;
			write(context, kSimOperator, sim);
		}
		return isChanged;
	}

	/**
	 * Fills an empty stored device key by generating one from the MAC address. The generated key
	 * is returned but not written to preferences; if generation fails, the stored value, possibly
	 * "", is returned.
	 */
	public static String readDeviceKey(Context context) {
		MobileDeviceInfo info = readMobileInfo(context);
		if (info != null) {
			if (info.deviceKey == null || info.deviceKey.equals("")) {
				String macAddr = NSP2HttpConnector.getMacAddress(context);
				try {
					info.deviceKey = NSP2HttpConnector.generateDeviceKey(context, macAddr);
				} catch (InvalidParameterException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			MobileDeviceInfo currentInfo = getDeviceInfo(context);
			isChangedMobileInfo(context, currentInfo);
		}
		return info.deviceKey;
	}
	
	/**
	 * push 등록 시 사용되는 pushId를 가져온다
	 * */
	public static String readPushRegistrationId(Context context) {
		// Returns "" when no id has been saved.
		return read(context, kPushRegistrationId);
	}
	
	/**
	 * 등록된 상태면 push 정보 갱신을, 아니면 신규 등록을 요청한다
	 * */
	private static void updatePushRegistrationId(final Context context, final String registrationid) {
    	
		// pushState is 0 when the alarm setting reads "true", which is the default when unset, and
		// 1 for any other value; for example, "false" gives 1.
		int pushUse = (PreferenceSaver.readAlram(context).equals("true") ? 0 : 1);
		
		int pushState = pushUse;
		String pushRegId = registrationid;
		String gameCode = ThePlayerAndroid.gameCode;
		// The same fixed version string is sent with every push info.
		String gameVersion = "1.0.0";		
		
		PushInfo pushInfo = new PushInfo(pushRegId, pushState, gameCode, gameVersion);
		
		// A device already marked registered gets an update keyed by its device key; any other
		// device gets a full registration with the stored device info, answered by
		// getRegistHandler.
		if(PreferenceSaver.readPushRegistraion(context)) {
			String devicekey = PreferenceSaver.readDeviceKey(context);
			Handler mUpdatePushCallbackHandler = getUpdatePushInfoHandler(context);
			
			try {
				NSP2HttpConnector.sendUpdatePushInfo(context, null, devicekey, pushInfo, mUpdatePushCallbackHandler);
			} catch (com.ralnomex.zalvovan.push.exception.NullPointerException e) {
				e.printStackTrace();
				
			} catch (InvalidParameterException e) {
				e.printStackTrace();
			}
			
		} else {
			MobileDeviceInfo deviceinfo = PreferenceSaver.readMobileInfo(context);
			Handler mRegisterPushCallbackHandler = getRegistHandler(context);
			try {
				NSP2HttpConnector.sendPushRegistration(context, null, deviceinfo, pushInfo, mRegisterPushCallbackHandler);
			} catch (com.ralnomex.zalvovan.push.exception.NullPointerException e) {
				e.printStackTrace();
			} catch (InvalidParameterException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 푸시 등록 요청에 대한 응답핸들러
	 * */
	private static Handler getRegistHandler(final Context context) {
		// new Handler() binds to the Looper of the calling thread, so the caller needs a Looper,
		// and replies are handled on that thread.
		return new Handler() {
			public void handleMessage(Message msg) {
				// The reply is read as a Parcelable under "result". Only errorCode 0 marks the
				// device registered; a missing result or any nonzero code marks it unregistered.
				RegisterPushInfo_Res result = msg.getData().getParcelable("result");
				if (result==null) {
					writePushRegistration(context, false);
				}
				else {
					if (result.errorCode == 0) {
						writePushRegistration(context, true);
					} else {
						writePushRegistration(context, false);
					}
					result.toString();
				}
			}
		};
	}
	
	/**
	 * 정보 업데이트에 대한 응답핸들러
	 * */
	private static Handler getUpdatePushInfoHandler(final Context context) {

		return new Handler() {
			public void handleMessage(Message msg) {
				// Only a nonzero errorCode changes state, clearing the flag so the next
				// writePushRegistrationId sends a full registration; a missing result or a success
				// leaves the flag as it was.
				UpdatePushInfo_Res result = msg.getData().getParcelable("result");
				if (result==null) {
				}
				else {
					if (result.errorCode == 0) {
					} else {
						writePushRegistration(context, false);
					}
					result.toString();
				}
			}
		};
	}

	/**
	 * 현재 사용자의 DeviceInfo를 가져오는 함수.
	 * */
	public static MobileDeviceInfo getDeviceInfo(Context context) {
		// Gathers current values from TelephonyManager, Build and the MAC address. It returns null
		// when generateDeviceKey rejects the MAC, and callers treat that as no info.
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String macAddr = NSP2HttpConnector.getMacAddress(context);
		String firmwareVersion = manager.getDeviceSoftwareVersion();
		MobileDeviceInfo mobileInfo = null;
		try {
			String deviceKey = NSP2HttpConnector.generateDeviceKey(context, macAddr);
			String deviceModelName = android.os.Build.MODEL;
			String deviceOSVersion = android.os.Build.VERSION.RELEASE;
			String simOperatorName = manager.getSimOperator();
			mobileInfo = new MobileDeviceInfo(firmwareVersion, deviceKey, deviceModelName, deviceOSVersion, macAddr, simOperatorName);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
			return null;
		}
		
		return mobileInfo;
	}

	/**
	 * 이전 디바이스 정보와 비교하여 변화된게 있는지 확인하고 변화되었다면 서버에 갱신요청을 한다.
	 * */
	public static void checkingDeviceInfo(Context context) {
		
		MobileDeviceInfo mobileInfo = getDeviceInfo(context);
		// isChangedMobileInfo also saves the new values, so the server update below is sent only
		// once per change.
		Boolean isNeedUpdate = isChangedMobileInfo(context, mobileInfo);
		
		if (isNeedUpdate) {
			try {
				// No handler is passed, so nothing here reacts to the reply.
				NSP2HttpConnector.sendUpdatePushDeviceInfo(context, null, mobileInfo, null);
			} catch (com.ralnomex.zalvovan.push.exception.NullPointerException e) {
				e.printStackTrace();
			} catch (InvalidParameterException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 푸시 ID 등록 함수.
	 * 초기 실행 시에는 신규 등록을 요청한다.
	 * 그 외에는 관리서버에 변경요청을 한다.
	 * 
	 * */
	public static void writePushRegistrationId(Context context, String val) {
		
		String registrationid = PreferenceSaver.readPushRegistrationId(context);
		boolean isPushIdChanged = true;
		// The new id is saved before either branch, so readPushRegistrationId already returns val
		// while the requests below run.
		PreferenceSaver.write(context, kPushRegistrationId, val);

		if (PreferenceSaver.readFirstLaunching(context)) {
			// Device info is saved first so that readMobileInfo below returns the freshly gathered
			// values; if getDeviceInfo gives null, the previously stored values, possibly all "",
			// are sent.
			PreferenceSaver.writeMobileInfo(context, PreferenceSaver.getDeviceInfo(context));
			
			// Uses the same mapping as updatePushRegistrationId: alarm "true" gives 0 and anything
			// else gives 1.
			int push=(PreferenceSaver.readAlram(context).equals("true") ? 0 : 1);
			
			String pushRegId=val;
			int pushState=push;
			String gameCode=ThePlayerAndroid.gameCode;
			String gameVersion="1.0.0";
			
			PushInfo pushInfo = new PushInfo(pushRegId, pushState, gameCode, gameVersion);
			MobileDeviceInfo deviceinfo = PreferenceSaver.readMobileInfo(context);
			Handler mRegisterPushCallbackHandler = getRegistHandler(context);
			try {
				NSP2HttpConnector.sendPushRegistration(context, null, deviceinfo, pushInfo, mRegisterPushCallbackHandler);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The flag is cleared right after sending, before the reply arrives. If registration
			// fails, a later call takes updatePushRegistrationId's unregistered branch and
			// registers again.
			PreferenceSaver.writeFirstLaunching(context, false);
		} else {
			// DeviceInfo 변경여부확인.
			checkingDeviceInfo(context);
			
			// isPushIdChanged is set true above, so every later call sends an update or a
			// registration, even when val equals the stored id.
			if (isPushIdChanged) {
				updatePushRegistrationId(context, val);
			}
		}
	}
	
	public static String readAuthToken(Context context) {
		return read(context, kAuthToken);
	}
	
	public static void writeAuthToken(Context context, String val) {
		write(context, kAuthToken, val);
	}
	
	public static String readAutoLogin(Context context){
		String autoLogin = read(context, kAutoLogin);
		// An unset auto-login reads as "true"; only an explicitly stored value changes that.
		if (autoLogin.equals("")) {
			autoLogin = "true";
		}
		return autoLogin;
	}
	
	public static void writeAutoLogin(Context context, String val) {
		write(context, kAutoLogin, val);
	}
	
	public static String readLoginId(Context context){
		return read(context, kZalvovanId);
	}
		
	public static void writeLoginId(Context context, String val) {
		write(context, kZalvovanId, val);
	}
	
	public static String readAlram(Context context){
		// Unset means "true" here too, which maps to push state 0 in the registration calls.
		String alram = read(context, kZalvovanAlram);
		if (alram.equals("")) {
			alram = "true";
		}
		return alram;
	}
	
	public static void writeAlram(Context context, String val) {
		write(context, kZalvovanAlram, val);
	}
	
	/**
	 * Removes every key in the package's preferences file, including the first-launch and
	 * registration flags, so the next writePushRegistrationId call takes the first-launch path.
	 */
	public static void clear(Context context) {
		String packageName = context.getPackageName();
		SharedPreferences pref = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.clear();
		ed.commit();
	}
	
	
	/**
	 * commit() writes synchronously and blocks the caller until the file is saved.
	 */
	private static void write(Context context, String key, String val) {

		String packageName = context.getPackageName();
		SharedPreferences pref = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		
		ed.putString(key, val);
		ed.commit();
	}
	
	public static void writeList(Context context, Map<String,String> data) {

		String packageName = context.getPackageName();
		SharedPreferences pref = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		
		// All pairs go into one editor and one commit, so they are saved together.
		for(String key : data.keySet()) {
			String value = data.get(key);
			ed.putString(key, value);
		}
		ed.commit();
	}
	
	public static void remove(Context context, String key) {
		
		String packageName = context.getPackageName();
		SharedPreferences pref = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		
		ed.remove(key);
		ed.commit();
	}
	
	public static void removeList(Context context, List<String> keys) {

		String packageName = context.getPackageName();
		SharedPreferences pref = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		
		// Batched into one commit, the same way as writeList.
		for(String key : keys) {
			ed.remove(key);
		}
		ed.commit();
	}

	/**
	 * Every reader shares this file and the "" default; a key holding a non-string value makes
	 * getString throw ClassCastException.
	 */
	private static String read(Context context, String key) {
		String packageName = context.getPackageName();
		SharedPreferences pref = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		return pref.getString(key, "");
	}
	
	public static Map<String, String> readList(Context context, List<String> keys) {
		
		String packageName = context.getPackageName();
		Map<String, String> data = new HashMap<String, String>();
		SharedPreferences pref = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		for(String key : keys) {
			// A key absent from the file maps to "" in the result, and a key repeated in the list
			// yields one entry.
			data.put(key, pref.getString(key, ""));
		}
		return data;
	}
}
