/*
 * Sends push registration and update requests for this device to the NSP2 push server and reports
 * each reply through an Android Handler. Each public send method checks its arguments with
 * require, which throws before any work starts, and then calls send. send reads
 * res/raw/push_config into a SettingConfig, asks PushFactory for a request of the given type,
 * fills it and sends it. A failure to read the config, to create the request or to send it is
 * reported through deliver as a null result. getMacAddress and generateDeviceKey give the key that
 * goes into MobileDeviceInfo.deviceKey.
 */
package com.ralnomex.zalvovan.push;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;

import com.ralnomex.zalvovan.push.exception.InvalidParameterException;
import com.ralnomex.zalvovan.push.exception.NullPointerException;

import java.io.InputStream;
import java.util.Scanner;
import java.util.UUID;

import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.push.OnCreatePushRequestListener;
import net.zalvovan.m.push.OnPushRequestListener;
import net.zalvovan.m.push.PushFactory;
import net.zalvovan.m.push.PushRequest;
import net.zalvovan.m.push.PushResponse;
import net.zalvovan.m.push.RequestType;
import net.zalvovan.m.push.model.MobileDeviceInfo;
import net.zalvovan.m.push.model.PushInfo;
import net.zalvovan.m.push.result.CreateResult;
import net.zalvovan.m.push.result.PushResult;

import org.json.JSONObject;

/**
 * The game's entry to the NSP2 push server. Each send builds its request through PushFactory, whose
 * push_url lookup takes its settings (service, locale, version, zone) from res/raw/push_config, and
 * hands the reply to the Handler as the Parcelable "result": the *_Res, or null when the connection
 * failed. The Handler may be null.
 */
public class NSP2HttpConnector {

	/**
	 * The Wi-Fi MAC address, or null when there is none.
	 */
	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The Wi-Fi service comes from the application context; a null manager or null connection
		// info gives null instead of throwing.
		WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
		return wifiInfo == null ? null : wifiInfo.getMacAddress();
	}

	/**
	 * The same key for the same device (its ANDROID_ID) and MAC address; newer devices all report one
	 * MAC address, so the MAC alone would not tell them apart.
	 */
	public static String generateDeviceKey(Context context, String macAddress) throws InvalidParameterException {
		// Both null and empty MAC addresses are refused, so a key is never built from the
		// ANDROID_ID alone.
		if (macAddress == null || macAddress.length() == 0) {
			throw new InvalidParameterException("no mac address");
		}
		// nameUUIDFromBytes builds a name-based (version 3) UUID, so the same ANDROID_ID/MAC text
		// always maps to the same 36-character key.
		return UUID.nameUUIDFromBytes((Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "/" + macAddress).getBytes()).toString();
	}

	public static void sendPushRegistration(Context context, String token, MobileDeviceInfo mobileDeviceInfo, PushInfo pushInfo, Handler handler) throws NullPointerException, InvalidParameterException {
		// The object is checked before its deviceKey is read, so a missing object throws this
		// package's NullPointerException rather than the JVM's.
		require(mobileDeviceInfo, "mobileDeviceInfo");
		send(context, token, RequestType.RegistPushInfo, require(mobileDeviceInfo.deviceKey, "deviceKey"), null, mobileDeviceInfo, require(pushInfo, "pushInfo"), handler);
	}

	public static void sendUpdatePushInfo(Context context, String token, String deviceKey, PushInfo pushInfo, Handler handler) throws NullPointerException, InvalidParameterException {
		require(pushInfo, "pushInfo");
		// For UpdatePushInfo the service code is taken from pushInfo itself, and no
		// MobileDeviceInfo is passed.
		send(context, token, RequestType.UpdatePushInfo, require(deviceKey, "deviceKey"), pushInfo.serviceCode, null, pushInfo, handler);
	}

	public static void sendUpdatePushDeviceInfo(Context context, String token, MobileDeviceInfo mobileDeviceInfo, Handler handler) throws NullPointerException, InvalidParameterException {
		require(mobileDeviceInfo, "mobileDeviceInfo");
		send(context, token, RequestType.UpdateMobileDeviceInfo, require(mobileDeviceInfo.deviceKey, "deviceKey"), null, mobileDeviceInfo, null, handler);
	}

	public static void sendAllReadPushData(Context context, String token, String serviceCode, String deviceKey, Handler handler) throws NullPointerException, InvalidParameterException {
		// Only the two keys are needed to mark all push data read; no device or push info is
		// passed.
		send(context, token, RequestType.ReadAllPushData, require(deviceKey, "deviceKey"), require(serviceCode, "serviceCode"), null, null, handler);
	}

	/**
	 * Throws this package's NullPointerException for null and InvalidParameterException for a
	 * value equal to the empty string; a non-String value passes the second check unless its
	 * equals accepts a String.
	 */
	private static <T> T require(T value, String name) throws NullPointerException, InvalidParameterException {
		if (value == null) {
			throw new NullPointerException(name + " is null");
		}
		if (value.equals("")) {
			throw new InvalidParameterException(name + " is empty");
		}
		return value;
	}

	/**
	 * Every setter is called; a request ignores those its type does not use. UpdatePushInfo takes the
	 * push registration id as its channel id.
	 */
	private static void send(Context context, final String token, RequestType type, final String deviceKey, final String serviceCode,
			final MobileDeviceInfo mobileDeviceInfo, final PushInfo pushInfo, final Handler handler) throws NullPointerException, InvalidParameterException {
		// require rejects a null context before any resource is read; the application context is
		// the one the callbacks below capture.
		final Context applicationContext = require(context, "context").getApplicationContext();
		SettingConfig settingConfig;
		try {
			// getIdentifier finds push_config by name at run time; when it is absent the id is 0,
			// openRawResource throws, and the catch turns that into a null result.
			InputStream in = applicationContext.getResources().openRawResource(
					applicationContext.getResources().getIdentifier("push_config", "raw", applicationContext.getPackageName()));
			// The \A delimiter makes next() return the whole stream as one token, so the file must
			// be a single JSON object with the string fields service, locale, version and zone.
			JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			settingConfig = new SettingConfig(config.getString("service"), config.getString("locale"), config.getString("version"), config.getString("zone"));
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the argument checks, a config failure is not thrown but reported to the
			// handler as a null result.
			deliver(handler, null);
			return;
		}

		PushFactory.create(applicationContext, settingConfig, type, new OnCreatePushRequestListener() {
			@Override
			public void onCreatePushRequest(CreateResult result, PushRequest request) {
				// A null request means PushFactory could not create one; the CreateResult itself
				// is not passed on.
				if (request == null) {
					deliver(handler, null);
					return;
				}
				request.setToken(token);
				request.setDeviceKey(deviceKey);
				request.setServiceCode(serviceCode);
				request.setMobileDeviceInfo(mobileDeviceInfo);
				request.setPushInfo(pushInfo);
				// The channel id is the push registration id, or null when no PushInfo is given.
				request.setChannelId(applicationContext, pushInfo == null ? null : pushInfo.pushRegistrationID);
				boolean sent = request.send(new OnPushRequestListener() {
					@Override
					public void onReceive(PushResult result, PushResponse response) {
						// The response is cast to Parcelable so it can travel in the Bundle.
						deliver(handler, (Parcelable)response);
					}
				});
				// A false return means the request did not go out, so a null result is delivered
				// here.
				if (!sent) {
					deliver(handler, null);
				}
			}
		});
	}

	private static void deliver(Handler handler, Parcelable result) {
		// A null handler drops the result, so callers may send without waiting for a reply.
		if (handler == null) {
			return;
		}
		// The result always sits under the key result in the message data, null for failures.
		Message message = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putParcelable("result", result);
		message.setData(data);
		handler.sendMessage(message);
	}
}
