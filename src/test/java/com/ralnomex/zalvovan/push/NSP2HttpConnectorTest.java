/*
 * Exercises NSP2HttpConnector's push requests against a PlatformServer started once for the class.
 * Each request is given a Handler from handler(), which runs on its own HandlerThread and puts the
 * Parcelable found under "result" into the results queue. result() then waits up to 10 seconds for
 * the next answer, so answers are read in arrival order. The update and all-read tests first
 * register this device, since the server answers an unknown device key with a non-zero errorCode.
 * Failed connections, NetworkConnector's encoding and the connector's own exceptions are checked
 * too.
 */
package com.ralnomex.zalvovan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;

import com.ralnomex.zalvovan.push.exception.InvalidParameterException;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.push.impl.AllReadPushData_Res;
import net.zalvovan.m.push.impl.RegisterPushInfo_Res;
import net.zalvovan.m.push.impl.UpdateMobileDeviceInfo_Res;
import net.zalvovan.m.push.impl.UpdatePushInfo_Res;
import net.zalvovan.m.push.model.MobileDeviceInfo;
import net.zalvovan.m.push.model.PushInfo;
import net.zalvovan.m.push.ncm.PreferenceNCM;
import net.zalvovan.m.push.network.NetworkConnector;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

/** The push calls as ThePlayerAndroid and PreferenceSaver make them. */
@RunWith(RobolectricTestRunner.class)
public class NSP2HttpConnectorTest {
	/**
	 * Stands for a null result, since LinkedBlockingQueue does not accept null.
	 */
	private static final Object NONE = new Object();
	/**
	 * Shared across the class, so each test counts the existing requests before making its own.
	 */
	private static PlatformServer server;
	private final Context context = RuntimeEnvironment.getApplication();
	/** What the Handlers received under "result"; null arrives as NONE. */
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = PlatformServer.start();
	}

	@Test
	public void registrationReachesTheServerAndItsAnswerTheHandler() throws Exception {
		// Requests from other tests stay on the shared server, so the new one is awaited at this
		// index.
		int seen = server.requests("/push/nsp2").size();
		RegisterPushInfo_Res res = (RegisterPushInfo_Res) register("kakao-7");
		assertEquals(0, res.errorCode);
		assertEquals("NSP2::MS::RegisterPushInfo_Res", res.msgId);
		assertEquals("kakao-7", res.pushInfo.userKey);
		JSONObject sent = new JSONObject(server.await("/push/nsp2", seen).params.get("forwarddata"));
		assertEquals("NSP2::MS::RegisterPushInfo_Req", sent.getString("msgid"));
		// The request must carry the key generateDeviceKey derives from this device's MAC address.
		assertEquals(deviceKey(), sent.getJSONObject("query").getJSONObject("mobileDeviceInfo").getString("deviceKey"));
	}

	@Test
	public void updatePushInfoOfARegisteredDeviceAlsoFetchesItsNcmToken() throws Exception {
		// Registering first with an empty user key makes the device known to the server.
		register("");
		int seen = server.requests("/push/ncm").size();
		// Sends token gcm-2 with allow flag 1; the answer must echo the flag, and the connector
		// must then ask /push/ncm with gcm-2 as ck.
		NSP2HttpConnector.sendUpdatePushInfo(context, null, deviceKey(), new PushInfo("gcm-2", 1, "theplayer", "1.0.0"), handler());
		UpdatePushInfo_Res res = (UpdatePushInfo_Res) result();
		assertEquals(0, res.errorCode);
		assertEquals(1, res.pushInfo.pushAllowFlag);
		PlatformServer.Request ncm = server.await("/push/ncm", seen);
		assertEquals("gcm-2", ncm.params.get("ck"));
		assertEquals("theplayer", ncm.params.get("gameCode"));
		// The NCM token is stored in the background, so this polls up to 100 times 50 ms, about 5
		// seconds, before requiring it.
		for (int i = 0; i < 100 && PreferenceNCM.readNCMToken(context, "gcm-2") == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(PreferenceNCM.readNCMToken(context, "gcm-2"));
	}

	@Test
	public void updateDeviceInfoAnswersTheHandlerAndGoesOutWithoutOne() throws Exception {
		register("");
		NSP2HttpConnector.sendUpdatePushDeviceInfo(context, null, deviceInfo("15"), handler());
		UpdateMobileDeviceInfo_Res res = (UpdateMobileDeviceInfo_Res) result();
		assertEquals(0, res.errorCode);
		assertEquals("15", res.mobileInfo.deviceOSVersion);

		int seen = server.requests("/push/nsp2").size();
		// With a null Handler the request is still sent; no answer can be read, so the test reads
		// OS version 16 from the forwarded query.
		NSP2HttpConnector.sendUpdatePushDeviceInfo(context, null, deviceInfo("16"), null);
		String sent = server.await("/push/nsp2", seen).params.get("forwarddata");
		assertEquals("16", new JSONObject(sent).getJSONObject("query").getJSONObject("mobileDeviceInfo").getString("deviceOSVersion"));
	}

	@Test
	public void allReadOfARegisteredDevice() throws Exception {
		register("");
		NSP2HttpConnector.sendAllReadPushData(context, null, "theplayer", deviceKey(), handler());
		AllReadPushData_Res res = (AllReadPushData_Res) result();
		assertEquals(0, res.errorCode);
		assertEquals("theplayer", res.serviceCode);
	}

	@Test
	public void aDeviceTheServerDoesNotKnowGetsAnErrorCode() throws Exception {
		// No registration exists for this key, so the errorCode must be non-zero.
		NSP2HttpConnector.sendUpdatePushInfo(context, null, "never-registered", new PushInfo("gcm", 0, "theplayer", "1.0.0"), handler());
		assertNotEquals(0, ((UpdatePushInfo_Res) result()).errorCode);
	}

	@Test
	public void aFailedConnectionGivesANullResult() throws Exception {
		// Points push_url at a local address the test expects to refuse; the failed request leaves
		// no Parcelable, which handler() turns into NONE.
		context.getSharedPreferences("net.zalvovan.m.gmc2", Context.MODE_PRIVATE).edit()
				.putString("constants", "{\"push_url\":\"http://127.0.0.1:1/push\"}").commit();
		NSP2HttpConnector.sendAllReadPushData(context, null, "theplayer", deviceKey(), handler());
		assertSame(NONE, result());
	}

	@Test
	public void aPostedTextGoesOutInTheConnectorsEncoding() throws Exception {
		int seen = server.requests("/log/game").size();
		// The connector is built with UTF-8 and posts Korean text; decoded as UTF-8, the bytes the
		// server received must give back the same text.
		new NetworkConnector(server.base + "/log/game", "POST", "UTF-8").execute("알림 켜기");
		assertEquals("알림 켜기", new String(server.await("/log/game", seen).body, StandardCharsets.UTF_8));
	}

	@Test
	public void missingOrEmptyInputsThrowTheConnectorsExceptions() throws Exception {
		// generateDeviceKey rejects a null MAC address with InvalidParameterException.
		try {
			NSP2HttpConnector.generateDeviceKey(context, null);
			fail();
		} catch (InvalidParameterException expected) {
		}
		// A null device info makes sendPushRegistration throw the connector's own
		// NullPointerException type.
		try {
			NSP2HttpConnector.sendPushRegistration(context, null, null, new PushInfo("gcm", 0, "theplayer", "1.0.0"), handler());
			fail();
		} catch (com.ralnomex.zalvovan.push.exception.NullPointerException expected) {
		}
		// An empty device key is rejected with InvalidParameterException.
		try {
			NSP2HttpConnector.sendAllReadPushData(context, null, "theplayer", "", handler());
			fail();
		} catch (InvalidParameterException expected) {
		}
	}

	private String deviceKey() throws Exception {
		return NSP2HttpConnector.generateDeviceKey(context, NSP2HttpConnector.getMacAddress(context));
	}

	/**
	 * Device info with this device's key and MAC address; only the OS version varies between
	 * calls.
	 */
	private MobileDeviceInfo deviceInfo(String os) throws Exception {
		return new MobileDeviceInfo("1.0", deviceKey(), "Robolectric", os, NSP2HttpConnector.getMacAddress(context), "45005");
	}

	/** ThePlayerAndroid.SendPushRegistration: this device, the user's key, push allowed. */
	private Object register(String userKey) throws Exception {
		PushInfo pushInfo = new PushInfo("gcm-1", 0, "theplayer", "1.0.0");
		// The user key is set after construction, so the constructor's four values stay the same
		// for every registration.
		pushInfo.userKey = userKey;
		NSP2HttpConnector.sendPushRegistration(context, null, deviceInfo("14"), pushInfo, handler());
		return result();
	}

	private Object result() throws InterruptedException {
		// Each call consumes one answer; when none comes within 10 seconds the test fails with the
		// message below.
		Object result = results.poll(10, TimeUnit.SECONDS);
		assertNotNull("no answer reached the Handler", result);
		return result;
	}

	/** A Handler on its own HandlerThread, as ThePlayerAndroid makes them. */
	private Handler handler() {
		// Each Handler gets a new HandlerThread, so answers are handled off the test thread, which
		// blocks in result().
		HandlerThread thread = new HandlerThread("push");
		thread.start();
		return new Handler(thread.getLooper()) {
			public void handleMessage(Message msg) {
				// getParcelable gives null when no result was put, and that is queued as NONE.
				Parcelable result = msg.getData().getParcelable("result");
				results.add(result == null ? NONE : result);
			}
		};
	}
}
