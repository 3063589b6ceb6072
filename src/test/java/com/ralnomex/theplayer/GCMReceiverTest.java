/*
 * Checks how GCMReceiver handles registration and message broadcasts against the test
 * PlatformServer. A first registration id sends RegisterPushInfo, and a later one sends
 * UpdateMobileDeviceInfo and then UpdatePushInfo with the same deviceKey. Without a MAC address,
 * ids do not register until an address is present. A push message starts NotificationService with
 * its title and message as alarm extras.
 */
package com.ralnomex.theplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {
	private final Application application = RuntimeEnvironment.getApplication();

	@Test
	public void theFirstIdIsRegisteredAndANewOneUpdatesTheDeviceAndItsPushInfo() throws Exception {
		PlatformServer server = PlatformServer.start();
		// Requests already on the server are skipped by index, so traffic from earlier tests
		// cannot match.
		int seen = server.requests("/push/nsp2").size();
		registration("gcm-first");
		JSONObject registered = pushed(server, seen, "RegisterPushInfo_Req");
		assertEquals("gcm-first", registered.getJSONObject("pushInfo").getString("pushRegistrationID"));
		// The first registration is saved before the second id is sent, so the second id is
		// handled as a change.
		Game.waitFor(() -> PreferenceSaver.readPushRegistraion(application));

		// Changing the release shows that the device-info update carries the current OS version.
		ShadowBuild.setVersionRelease("16");
		registration("gcm-second");
		assertEquals("16", pushed(server, seen + 1, "UpdateMobileDeviceInfo_Req").getJSONObject("mobileDeviceInfo").getString("deviceOSVersion"));
		JSONObject updated = pushed(server, seen + 2, "UpdatePushInfo_Req");
		assertEquals("gcm-second", updated.getJSONObject("pushInfo").getString("pushRegistrationID"));
		// The matching deviceKey ties the update to the device that was registered first.
		assertEquals(registered.getJSONObject("mobileDeviceInfo").getString("deviceKey"), updated.getString("deviceKey"));
	}

	@Test
	public void idsThatComeWithoutAMacAddressWaitForOneToRegister() throws Exception {
		WifiInfo wifi = ((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		// A null MAC address stands for a device that reports no Wi-Fi address.
		shadowOf(wifi).setMacAddress(null);
		registration("gcm-first");
		registration("gcm-second");
		assertFalse(PreferenceSaver.readFirstLaunching(application));

		PlatformServer.start();
		shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
		registration("gcm-third");
		Game.waitFor(() -> PreferenceSaver.readPushRegistraion(application));
	}

	@Test
	public void aPushMessageStartsTheNotification() {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The receiver moves title and message into the alarm_title and alarm_message extras that
		// NotificationService reads.
		application.sendBroadcast(message.putExtra("title", "행복한 피아니스트").putExtra("message", "#2새 곡이 열렸어요"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(application).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		assertEquals("행복한 피아니스트", started.getStringExtra("alarm_title"));
		assertEquals("#2새 곡이 열렸어요", started.getStringExtra("alarm_message"));
	}

	private void registration(String id) {
		application.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONObject pushed(PlatformServer server, int seen, String message) throws Exception {
		// await gives the request at index seen on that path. Its forwarddata parameter is JSON
		// holding an NSP2 message id and the query body.
		JSONObject forward = new JSONObject(server.await("/push/nsp2", seen).params.get("forwarddata"));
		// msgid is the fixed NSP2::MS:: prefix followed by the request name, for example
		// NSP2::MS::UpdatePushInfo_Req.
		assertEquals("NSP2::MS::" + message, forward.getString("msgid"));
		assertTrue(forward.has("query"));
		return forward.getJSONObject("query");
	}
}
