/*
 * Checks the SDK features ThePlayerAndroid exposes to the game through static calls: banner,
 * coupon view, achievement report and game log, MarblePop popups and push messages. Most tests
 * sign in with Game.signedIn, read how many requests Game.server already holds for a path, make
 * one static call, then await the request at that index, so a request from an earlier test is
 * never mistaken for the new one. Answers sent back to the game are read through Game.heard, and
 * dialogs through ShadowDialog. closePopups runs after each test.
 */
package com.ralnomex.theplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.zalvovan.m.achievement.AchievementWebViewControllerTest.moveConstant;
import static net.zalvovan.m.coupon.CouponWebViewControllerTest.views;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.Session;
import net.zalvovan.m.banner.layout.BannerLayoutTop;
import net.zalvovan.m.marblepop.MarblePop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ThePlayerAndroidSdkTest {
	/** Closes the popups while this test's main looper still runs. */
	@After
	public void closePopups() {
		MarblePop.onDestrory();
	}

	@Test
	public void theBannerShowsInItsLayoutAndHides() throws Exception {
		ThePlayerAndroid game = Game.start(false).get();
		// The activity content's first child holds the game's views; its child at index 1 is the
		// RelativeLayout the banner goes into.
		ViewGroup content = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		RelativeLayout host = (RelativeLayout) content.getChildAt(1);
		ThePlayerAndroid.StaticCreateZalvovanBanner();
		// The banner appears later, so the test polls until the host has a child; hiding takes
		// effect at once, as the next assert does not wait.
		Game.waitFor(() -> host.getChildCount() > 0);
		assertTrue(host.getChildAt(0) instanceof BannerLayoutTop);
		ThePlayerAndroid.StaticHideZalvovanBanner();
		assertEquals(0, host.getChildCount());
	}

	@Test
	public void theCouponViewOpensForTheLocalUserAndItsCloseReachesTheGame() throws Exception {
		Game.signedIn();
		ThePlayerAndroid.StaticCouponView();
		Game.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The coupon page must load from the platform server's base URL, and the signed-in user's
		// id must be set as a cookie for that URL.
		String url = Game.server.base + "/coupon/main";
		assertEquals(url, shadowOf(views(dialog.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(url).contains("userId=88001234"));

		// Clicking the dialog's second button reaches the game as a purchaseVerifyJNI call with
		// "RM" and zeros.
		views(dialog.getWindow().getDecorView(), Button.class).get(1).performClick();
		assertEquals(Arrays.asList("0", "RM", "0", "0", "0"), Game.heard("purchaseVerifyJNI", 1));
	}

	@Test
	public void theAchievementIsReportedForTheLocalUserAndTheGameLogSent() throws Exception {
		Game.signedIn();
		int seen = Game.server.requests("/achievement/taskStatement").size();
		ThePlayerAndroid.StaticReportAchievement();
		Map<String, String> task = Game.server.await("/achievement/taskStatement", seen).params;
		// The report must carry the achievement code, the signed-in user's id and the access token
		// access-saved.
		assertEquals(Arrays.asList("theplayer_01_access1", "88001234", "access-saved"),
				Arrays.asList(task.get("achievementCode"), task.get("userId"), task.get("accessToken")));

		int logs = Game.server.requests("/log/game").size();
		ThePlayerAndroid.sendAchievementGameLog();
		// The game log is posted as a JSON body; for this report its responseCode is -1.
		JSONObject log = new JSONObject(Game.server.await("/log/game", logs).params.get("body"));
		assertEquals("88001234", log.getString("userId"));
		assertEquals("-1", log.getString("responseCode"));
	}

	@Test
	public void aReportThatCannotBeSentIsTriedThreeTimesMore() throws Exception {
		ThePlayerAndroid game = Game.signedIn();
		// The URL is moved only after Session.initialize calls back, so the change is made once
		// the session is set up.
		CountDownLatch ready = new CountDownLatch(1);
		Session.initialize(game, (result, status) -> ready.countDown());
		assertTrue(ready.await(10, TimeUnit.SECONDS));
		// the task statement server cannot be reached
		moveConstant("achievement", "task_statement_url", "http://127.0.0.1:9/achievement/taskStatement");

		ThePlayerAndroid.StaticReportAchievement();
		// One failed send plus three retries gives four "reportAchievement fail" logs; after a
		// half-second pause the count must still be 4, so no further retry happens.
		Game.waitFor(() -> failures() == 4);
		Thread.sleep(500);
		Game.waitFor(() -> failures() == 4);
	}

	@Test
	public void popupsOpenWithTheIntroNoticeAfterTheirCreationAndAtTheGamesCalls() throws Exception {
		Game.signedIn();
		int info = Game.server.requests("/marblepop/info").size();
		ThePlayerAndroid.StaticCreateZalvovanPopUp();
		assertEquals("88001234", Game.server.await("/marblepop/info", info).params.get("userId"));
		// the intro notice, then the popups over it
		opened(2, R.id.marblepop_webview_closebutton);
		// getShownDialogs keeps the order of showing, so index 0 is the intro notice under the
		// popup.
		assertNotNull(ShadowDialog.getShownDialogs().get(0).findViewById(R.id.marblepop_noticeview_webview));

		// Each later call adds one dialog, so the expected count rises from 3 to 6, and the top
		// dialog must show that popup's own view.
		ThePlayerAndroid.StaticShowNoticePopUp();
		opened(3, R.id.marblepop_noticeview_webview);
		ThePlayerAndroid.StaticShowWebViewPopUp();
		opened(4, R.id.marblepop_webview_closebutton);
		ThePlayerAndroid.StaticShowETCWebViewPopUp();
		opened(5, R.id.marblepop_webview_closebutton);
		ThePlayerAndroid.StaticShowClosePopUp();
		opened(6, R.id.marblepop_exitview_exitbutton);
	}

	@Test
	public void thePushCallsReachThePushServer() throws Exception {
		Game.signedIn();
		PlatformServer server = Game.server;
		// Each push call forwards one request to /push/nsp2, so indexes seen + 1 to seen + 3 are
		// the update, device and all-read requests in call order.
		int seen = server.requests("/push/nsp2").size();
		ThePlayerAndroid.StaticSendPushRegistration();
		JSONObject registration = pushed(seen, "RegisterPushInfo_Req");
		assertEquals("88001234", registration.getJSONObject("pushInfo").getString("userKey"));
		assertEquals(Arrays.asList(true), Game.heard("Nsp2ConnectionResult", 1));
		// The device key from the registration must be reused by the later update requests.
		String deviceKey = registration.getJSONObject("mobileDeviceInfo").getString("deviceKey");

		ThePlayerAndroid.StaticSendUpdatePushInfo();
		assertEquals(deviceKey, pushed(seen + 1, "UpdatePushInfo_Req").getString("deviceKey"));
		ThePlayerAndroid.StaticSendUpdateDeviceInfo();
		assertEquals(deviceKey, pushed(seen + 2, "UpdateMobileDeviceInfo_Req").getJSONObject("mobileDeviceInfo").getString("deviceKey"));
		ThePlayerAndroid.StaticSendAllReadPush();
		assertEquals("theplayer", pushed(seen + 3, "AllReadPushData_Req").getString("serviceCode"));
	}

	@Test
	public void aPushRegistrationThatCannotConnectIsReportedAsFailed() throws Exception {
		ThePlayerAndroid game = Game.signedIn();
		// the push server cannot be reached
		game.getSharedPreferences("net.zalvovan.m.gmc2", Context.MODE_PRIVATE).edit().putString("constants", "{\"push_url\":\"http://127.0.0.1:9/\"}").commit();
		ThePlayerAndroid.StaticSendPushRegistration();
		assertEquals(Arrays.asList(false), Game.heard("Nsp2ConnectionResult", 1));
	}

	/**
	 * Awaits the push request at index seen, checks that its forwarded msgid is the NSP2::MS::
	 * prefix plus the message name, and returns the query object for field checks.
	 */
	private static JSONObject pushed(int seen, String message) throws Exception {
		JSONObject forward = new JSONObject(Game.server.await("/push/nsp2", seen).params.get("forwarddata"));
		assertEquals("NSP2::MS::" + message, forward.getString("msgid"));
		return forward.getJSONObject("query");
	}

	/** Waits for that many dialogs shown; the last, on top, shows that view. */
	private static void opened(int dialogs, int view) throws Exception {
		Game.waitFor(() -> ShadowDialog.getShownDialogs().size() == dialogs);
		// The newest dialog must still be showing, not only have been shown.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(view));
	}

	private static long failures() {
		// Counts Achievement-tagged logs whose message is exactly "reportAchievement fail", one
		// for each failed send.
		return ShadowLog.getLogsForTag("Achievement").stream().filter(log -> log.msg.equals("reportAchievement fail")).count();
	}
}
