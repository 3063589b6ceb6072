/*
 * Exercises AchievementWebViewController under Robolectric against a local PlatformServer, both in
 * reporting achievements with reportAchievement and in opening the achievement page in a dialog
 * WebView with show. The helper report turns a report into a blocking call that waits on a latch
 * for the Result and JSONObject pair. The server records each request, so tests compare request
 * counts taken before and after. Page tests call show, feed URLs to the WebView client's
 * shouldOverrideUrlLoading, and then read what the shadow WebView loaded, which activity was
 * started or which dialog appeared. The listener appends event names to heard, so the order of
 * open, reward, close and fail events is checked as one string.
 */
package net.zalvovan.m.achievement;

import static net.zalvovan.m.coupon.CouponWebViewControllerTest.failThenLoad;
import static net.zalvovan.m.coupon.CouponWebViewControllerTest.views;
import static net.zalvovan.m.coupon.CouponWebViewControllerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ralnomex.theplayer.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.Result;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AchievementWebViewControllerTest {
	/**
	 * Path of the task-statement endpoint, whose requests the tests count on the shared server.
	 */
	private static final String TASK = "/achievement/taskStatement";
	private static PlatformServer server;
	/**
	 * JUnit creates a new instance for each test, so each test gets its own controller and an
	 * empty event list.
	 */
	private final AchievementWebViewController controller = new AchievementWebViewController();
	/**
	 * Listener events in arrival order, compared through toString, for example [opened, reward,
	 * closed].
	 */
	private final List<String> heard = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = PlatformServer.start();
	}

	@Before
	public void clear() {
		Session.clear();
	}

	@Test
	public void reportAchievementSendsTheTaskStatementOnceAndThenAnswersLocally() throws Exception {
		// Existing requests are counted so that await and the final size check only look at
		// requests this test causes.
		int seen = server.requests(TASK).size();
		Object[] answer = report(RuntimeEnvironment.getApplication(), params("theplayer_01_access1", "user-report"));
		assertEquals(0, ((Result) answer[0]).getResponse());
		assertTrue(((JSONObject) answer[1]).getBoolean("result"));
		// Waits for the first request after the seen ones and checks what was sent: the user, the
		// achievement code, the token and a market type of 001.
		Map<String, String> sent = server.await(TASK, seen).params;
		assertEquals("user-report", sent.get("userId"));
		assertEquals("theplayer_01_access1", sent.get("achievementCode"));
		assertEquals("kakao-token", sent.get("accessToken"));
		assertEquals("001", sent.get("marketType"));
		// The first report is stored locally, and waiting until DataManager finds it keeps the
		// second report from racing that write.
		waitFor(() -> DataManager.loadTaskStatement(RuntimeEnvironment.getApplication(), "real", "user-report", "theplayer_01_access1"));

		// The same code and user a second time are answered locally with 160001 and a false
		// result, and no new request is sent, so the count stays at seen plus one.
		answer = report(RuntimeEnvironment.getApplication(), params("theplayer_01_access1", "user-report"));
		assertEquals(160001, ((Result) answer[0]).getResponse());
		assertFalse(((JSONObject) answer[1]).getBoolean("result"));
		assertEquals(seen + 1, server.requests(TASK).size());
	}

	@Test
	public void aRefusalIsOffsetAndATransportFailureIsMinusOneSoTheGameRetries() throws Exception {
		// The server refuses this unknown achievement code, and the test expects the Result to
		// carry 4000011.
		Object[] answer = report(RuntimeEnvironment.getApplication(), params("theplayer_99_unknown", "user-refused"));
		assertEquals(4000011, ((Result) answer[0]).getResponse());

		// Points the task-statement address at a port where nothing listens, so the next report
		// fails in transport with -1, the code the test name treats as the signal for the game to
		// retry.
		moveConstant("achievement", "task_statement_url", "http://127.0.0.1:9" + TASK);
		answer = report(RuntimeEnvironment.getApplication(), params("theplayer_01_access1", "user-offline"));
		assertEquals(-1, ((Result) answer[0]).getResponse());
		assertFalse(((JSONObject) answer[1]).getBoolean("result"));
	}

	@Test
	public void parameterChecksAnswerWithTheirCodes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(120001, code(null, params("theplayer_01_access1", "user-checked")));
		// Each of these checks removes one required key from otherwise complete parameters: a
		// missing achievementCode, userId or sdkVer gives 130002, while an empty map gives 130001.
		Map<String, String> params = params("theplayer_01_access1", "user-checked");
		params.remove("achievementCode");
		assertEquals(130002, code(context, params));
		assertEquals(130001, code(null, params("theplayer_01_access1", "user-checked")));
		assertEquals(130001, code(context, new HashMap<String, String>()));
		params = params("theplayer_01_access1", "user-checked");
		params.remove("userId");
		assertEquals(130002, code(context, params));
		params = params("theplayer_01_access1", "user-checked");
		params.remove("sdkVer");
		assertEquals(130002, code(context, params));
	}

	@Test
	public void showOpensTheAchievementPageWithItsCookiesAndLogsIt() throws Exception {
		// Counts earlier game-log requests so the log sent by this show can be awaited.
		int seen = server.requests("/log/game").size();
		show();
		String url = server.base + "/achievement/main";
		assertEquals(url, shadowOf(webView()).getLastLoadedUrl());
		assertEquals("[opened]", heard.toString());
		// The page's cookies must carry the user, game, market, channeling and version values, but
		// the access token must not be among them.
		String cookies = CookieManager.getInstance().getCookie(url);
		for (String cookie : new String[] {"userId=user-show", "gameCode=theplayer", "marketType=001", "channelingCode=003", "achievementVersion=1.3.0"}) {
			assertTrue(cookies, cookies.contains(cookie));
		}
		assertFalse(cookies, cookies.contains("accessToken=kakao-token"));

		// The body parameter of the game log is JSON, and its detail id of 8, the user and the
		// game code are checked.
		JSONObject log = new JSONObject(server.await("/log/game", seen).params.get("body"));
		assertEquals(8, log.getInt("I_LogDetailId"));
		assertEquals("user-show", log.getString("I_ChannelUserId"));
		assertEquals("theplayer", log.getJSONObject("I_LogDes").getString("GameCode"));
	}

	@Test
	public void runLinksOfferToStartOrDownloadTheGame() throws Exception {
		Activity activity = show();
		WebView webView = webView();
		// A history entry ending in 7 is pushed so the download link later carries seq=7 in its
		// referrer.
		shadowOf(webView).pushEntryToHistory(server.base + "/achievement/detailview/7");

		// For the game's own code, the dialog offers to start the game.
		Dialog start = runLink(webView, "theplayer");
		assertEquals(activity.getString(R.string.achievement_dialog_startgame_message), message(start));
		int seen = server.requests("/gameinfo/extend").size();
		// A second run link for the same game while the start dialog is open: after the server
		// answers and the main looper drains, the latest dialog must still be the first one, so no
		// second dialog is stacked on it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://[run]theplayer"));
		server.await("/gameinfo/extend", seen);
		// Gives the background request time to post its result before the main looper is drained.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(start, ShadowDialog.getLatestDialog());
		// The left button dismisses the start dialog.
		start.findViewById(R.id.dialog_left_button).performClick();
		assertFalse(start.isShowing());

		// Another game's code gives the download dialog, whose right button opens the store page
		// for that package with a referrer.
		Dialog download = runLink(webView, "otherplayer");
		assertEquals(activity.getString(R.string.achievement_dialog_downloadgame_message), message(download));
		download.findViewById(R.id.dialog_right_button).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString(), market.getDataString().startsWith("market://details?id=com.ralnomex.otherplayer&referrer="));
		assertTrue(market.getData().getQueryParameter("referrer").contains("seq=7"));

		// A game the server does not know ends in the network-error toast instead of a dialog.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://[run]nosuchgame"));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.achievement_dialog_network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageLinksOpenInOrOutsideAndTheRewardComesOnClose() throws Exception {
		Activity activity = show();
		WebView webView = webView();
		// Both a [blankLink]-prefixed address and a market: URL go to an outside activity with
		// ACTION_VIEW, and the intent's data must be the tail of the link, so the prefix is
		// stripped.
		String[] outside = {"http://[blankLink]https://event.example.com/a", "market://details?id=com.ralnomex.otherplayer"};
		for (String link : outside) {
			assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertTrue(link.endsWith(intent.getDataString()));
		}
		// Links marked [selfLink] or [userIdLink] to the local server load inside the WebView with
		// the marker removed.
		for (String page : new String[] {"[selfLink]", "[userIdLink]"}) {
			assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://" + page + server.base + "/achievement/list"));
			assertEquals(server.base + "/achievement/list", shadowOf(webView).getLastLoadedUrl());
		}
		String reward = server.base + "/achievement/reward";
		// receiveRewardOk loads its action address in the WebView; only opened has been heard at
		// this point, and the reward event waits for the dialog to close.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://receiveRewardOk?action=" + reward));
		assertEquals(reward, shadowOf(webView).getLastLoadedUrl());
		assertEquals("[opened]", heard.toString());

		// The first dialog button goes back in the WebView history and the second closes the
		// dialog.
		List<Button> buttons = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class);
		// Two entries are pushed so that back has a previous page, main, to return to.
		shadowOf(webView).pushEntryToHistory(server.base + "/achievement/main");
		shadowOf(webView).pushEntryToHistory(reward);
		buttons.get(0).performClick();
		assertEquals(server.base + "/achievement/main", shadowOf(webView).getLastLoadedUrl());
		buttons.get(1).performClick();
		// Closing after a reward page reports reward before closed.
		assertEquals("[opened, reward, closed]", heard.toString());
	}

	@Test
	public void linksToTheSitesOwnPagesWorkAndAPageLoadedAfterAFailedOneIsShown() throws Exception {
		show();
		WebView webView = webView();
		// A [userIdLink] to the site's own pages gets the userId appended as a query parameter.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://[userIdLink]https://m.zalvovan.net/list"));
		assertEquals("https://m.zalvovan.net/list?userId=user-show", shadowOf(webView).getLastLoadedUrl());
		// After one load fails and the next one succeeds, the WebView must be visible again.
		failThenLoad(webView, "https://m.zalvovan.net/list", server.base + "/achievement/main");
		assertEquals(WebView.VISIBLE, webView.getVisibility());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://receiveRewardOk?action=https://m.zalvovan.net/reward"));
		// Dismissing the dialog directly, not through its button, still reports reward and then
		// closed.
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("[opened, reward, closed]", heard.toString());
	}

	@Test
	public void showWithoutAnActivityFails() {
		// Without an activity, show reports failure through the listener only.
		controller.setListener(listener());
		controller.show(null, new HashMap<String, String>());
		assertEquals("[failed]", heard.toString());
	}

	/**
	 * Opens the page in a fresh activity with a user, a token and a title-bar text, and waits
	 * until its dialog shows; the other helpers read the WebView from this latest dialog.
	 */
	private Activity show() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		controller.setListener(listener());
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", "user-show");
		params.put("accessToken", "kakao-token");
		params.put("titleBar", "업적");
		controller.show(activity, params);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	/**
	 * Sends a run link, checks that the game-info request carries the game code, and waits until a
	 * new dialog replaces the one shown before.
	 */
	private static Dialog runLink(WebView webView, String gameCode) throws Exception {
		Dialog page = ShadowDialog.getLatestDialog();
		int seen = server.requests("/gameinfo/extend").size();
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://[run]" + gameCode));
		assertEquals(gameCode, server.await("/gameinfo/extend", seen).params.get("gameCode"));
		waitFor(() -> ShadowDialog.getLatestDialog() != page);
		return ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.dialog_message_text)).getText().toString();
	}

	/**
	 * The first WebView found under the latest dialog's decor view.
	 */
	private static WebView webView() {
		return views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
	}

	/** What ThePlayerAndroid.reportAchievement passes. */
	private static Map<String, String> params(String achievementCode, String userId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("achievementCode", achievementCode);
		params.put("userId", userId);
		params.put("accessToken", "kakao-token");
		params.put("clientId", "client");
		params.put("sdkVer", "1.1.7");
		return params;
	}

	private int code(Context context, Map<String, String> params) throws Exception {
		return ((Result) report(context, params)[0]).getResponse();
	}

	/**
	 * Blocks until reportAchievement answers; slot 0 holds the Result and slot 1 the JSON
	 * response.
	 */
	private Object[] report(Context context, Map<String, String> params) throws Exception {
		final Object[] answer = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		controller.reportAchievement(context, params, (result, response) -> {
			answer[0] = result;
			answer[1] = response;
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return answer;
	}

	/** Points one of this session's service addresses elsewhere, as at a port nothing listens on. */
	@SuppressWarnings("unchecked")
	public static void moveConstant(String service, String key, String url) throws Exception {
		// Reaches the private singleton and its constants manager by reflection, then writes into
		// the map that getConstants returns for the service; the test that calls this expects
		// later lookups to see the new address.
		Field instance = Session.class.getDeclaredField("theInstance");
		Field manager = Session.class.getDeclaredField("constantsManager");
		instance.setAccessible(true);
		manager.setAccessible(true);
		Object constants = manager.get(instance.get(null));
		Method get = constants.getClass().getMethod("getConstants", String.class);
		get.setAccessible(true);
		((Map<String, String>) get.invoke(constants, service)).put(key, url);
	}

	/**
	 * Records each callback as one word in heard and ignores the controller argument.
	 */
	private AchievementWebViewListener listener() {
		return new AchievementWebViewListener() {
			@Override
			public void onWebViewOpend(AchievementWebViewController c) {
				heard.add("opened");
			}

			@Override
			public void onWebViewFailed(AchievementWebViewController c) {
				heard.add("failed");
			}

			@Override
			public void onWebViewClosed(AchievementWebViewController c) {
				heard.add("closed");
			}

			@Override
			public void onReceiveReward(AchievementWebViewController c) {
				heard.add("reward");
			}
		};
	}
}
