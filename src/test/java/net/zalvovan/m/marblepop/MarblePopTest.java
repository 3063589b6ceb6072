/*
 * Robolectric tests of MarblePop, which shows a game's notices, popups and exit dialog, against a
 * local PlatformServer. create sends info and checkInfo requests, stores popup pictures and pages
 * in the files directory and answers through MarblePopCreateListener; showNotice, showWebView and
 * showExit then open dialogs whose buttons and WebViewClient links the tests drive directly.
 * MarblePop keeps its state between calls, so setUp clears the session and calls onDestrory before
 * each test, and a second create is refused. Show callbacks land in order in calls, game logs are
 * matched by detail id, and configure switches the session to other games the server answers
 * differently.
 */
package net.zalvovan.m.marblepop;

import static net.zalvovan.m.achievement.AchievementWebViewControllerTest.moveConstant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnomex.theplayer.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MarblePopTest {
	private static PlatformServer server;
	private Activity activity;
	private final Calls calls = new Calls();
	/**
	 * Every Result that create's listener delivers; the test at the end checks that create answers
	 * only once.
	 */
	private final List<Result> created = Collections.synchronizedList(new ArrayList<Result>());

	@BeforeClass
	public static void startServer() throws Exception {
		server = PlatformServer.start();
	}

	@Before
	public void setUp() {
		// Without clearing the session and MarblePop here, create would report that it was already
		// called.
		Session.clear();
		MarblePop.onDestrory();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void createPreloadsThePopupsAndTellsTheGame() throws Exception {
		int info = server.requests("/marblepop/info").size();
		int checked = server.requests("/marblepop/checkInfo").size();
		assertTrue(create(gameParams()).isSuccess());
		assertTrue(MarblePop.isCreated());

		// await returns the request at index info, the first one after those already seen.
		PlatformServer.Request request = server.await("/marblepop/info", info);
		assertEquals("theplayer", request.params.get("gameCode"));
		assertEquals("88001234", request.params.get("userId"));
		assertEquals("google", request.params.get("market"));
		assertEquals("kakao", request.params.get("platform"));
		assertEquals("1.6.2_r2", request.headers.get("marblepop_version").get(0));
		// For this configuration checkInfo carries the user key as d; the netmarbles configuration
		// later uses cn.
		assertEquals("88001234", server.await("/marblepop/checkInfo", checked).params.get("d"));
		// The channeling code reaches the popup service's host as a cookie.
		assertTrue(CookieManager.getInstance().getCookie("http://popup-service.example/").contains("channelingCode=003"));

		File files = activity.getFilesDir();
		assertTrue(new File(files, "exit_otherplayer.jpg").exists());
		assertTrue(new File(files, "event_a1.png").exists());
		// The stored notice page has its image rewritten to point at the local file.
		assertTrue(DataManager.getFileData(activity, "event_a.html").contains("<img src=\"file://" + files + "/event_a2.png\""));

		assertEquals("create is already called", create(gameParams()).getMessage());
	}

	@Test
	public void createFailuresReachTheListener() throws Exception {
		final AtomicReference<Result> answer = new AtomicReference<Result>();
		MarblePopCreateListener listener = new MarblePopCreateListener() {
			@Override
			public void onCreate(Result result) {
				answer.set(result);
			}
		};
		MarblePop.create(null, gameParams(), listener);
		// Both null checks report through the listener before create returns, since the answer is
		// read right away.
		assertEquals("activity is null", answer.get().getMessage());
		MarblePop.create(activity, null, listener);
		assertEquals("params is null", answer.get().getMessage());

		// the game before its Kakao login has no access token
		Map<String, String> params = gameParams();
		params.put("accessToken", null);
		Result result = create(params);
		assertEquals(-1, result.getResponse());
		// A null access token fails with response -1.
		assertEquals("appId or sdkVersion or accessToken null", result.getMessage());

		// The server answers this game code with data create cannot parse, so MarblePop stays
		// uncreated.
		configure("nostoreplayer", "kakao");
		assertEquals("fail to JSONException", create(gameParams()).getMessage());
		assertFalse(MarblePop.isCreated());

		// no network: the info request fails
		moveConstant("marblePop", "marblepop_url", "http://127.0.0.1:9/marblepop/info");
		assertEquals("fail to request marblePop info", create(gameParams()).getMessage());
	}

	@Test
	public void showNoticeAsksTheCountAndOpensTheNoticeList() throws Exception {
		openNotice();
		// The notice count request carries the session's market as marketType.
		assertEquals("google", server.requests("/marblepop/mobileNotice/theplayer/getNoticeCount").get(0).params.get("marketType"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(server.base + "/marblepop/mobileNotice/theplayer/list",
				shadowOf((WebView) dialog.findViewById(R.id.marblepop_noticeview_webview)).getLastLoadedUrl());
		// Opening the notice list reports opened exactly once.
		assertEquals(Arrays.asList("opened TYPE_NOTICE"), calls.seen);

		int logs = server.requests("/log/game").size();
		dialog.findViewById(R.id.marblepop_noticeview_close).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("opened TYPE_NOTICE", "closed TYPE_NOTICE"), calls.seen);
		// Closing the notice sends a game log with detail id 13.
		gameLog(logs, 13);
	}

	@Test
	public void noticeLinksOpenNoticesStoresAndGames() throws Exception {
		openNotice();
		WebView webView = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.marblepop_noticeview_webview);
		int logs = server.requests("/log/game").size();
		String detail = server.base + "/marblepop/mobileNotice/theplayer/101";
		// A notice page is not intercepted (false), so it loads in the WebView and logs detail 14
		// with the number from its path as NoticeKey.
		assertFalse(click(webView, detail));
		assertEquals(101, gameLog(logs, 14).getJSONObject("I_LogDes").getInt("NoticeKey"));
		// a notice address with a query, and links on the list page itself: no notice key
		assertFalse(click(webView, detail + "?from=list"));

		// The [blankLink] prefix is removed and the rest of the address opens outside the app.
		assertTrue(click(webView, "http://[blankLink]https://event.example/notice"));
		assertEquals("https://event.example/notice", shadowOf(activity).getNextStartedActivity().getDataString());
		// Store links go to an outside activity unchanged.
		assertTrue(click(webView, "market://details?id=com.ralnomex.otherplayer"));
		assertEquals("market://details?id=com.ralnomex.otherplayer", shadowOf(activity).getNextStartedActivity().getDataString());

		// this game is installed: the start dialog; the other one is not: the download dialog
		assertTrue(click(webView, "http://[run]theplayer"));
		assertEquals(activity.getString(R.string.NMPopupDialogStartGameMessage), message(awaitNewDialog()));
		// The notice loaded here is 101, and the store referrer below carries seq=101.
		webView.loadUrl(detail);
		assertTrue(click(webView, "http://[run]otherplayer"));
		Intent store = downloadFromTheDialog();
		assertTrue(store.getDataString().startsWith("market://details?id=com.ralnomex.otherplayer&referrer="));
		assertTrue(store.getData().getQueryParameter("referrer").contains("from=notice&seq=101"));
	}

	@Test
	public void noticeFailures() throws Exception {
		// before create, as after the game's Kakao login without a token
		MarblePop.showNotice(1, calls);
		assertEquals(Arrays.asList("failed TYPE_NOTICE"), calls.seen);

		configure("nostoreplayer", "kakao");
		create(gameParams());
		MarblePop.showNotice(1, calls);
		// After a failed create the failure arrives later, as the second callback.
		awaitCalls(2);
		assertEquals("failed TYPE_NOTICE", calls.seen.get(1));
	}

	@Test
	public void showWebViewShowsThePopupsOneAtATime() throws Exception {
		create(gameParams());
		// Location 1 has two popups, shown one after the other in the same dialog.
		Dialog dialog = openPopups(1);
		assertEquals(Arrays.asList("opened TYPE_POPUP"), calls.seen);
		// the image popup (priority 1) first, from its stored images; the last has no link
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.marblepop_webview_scrollview).getVisibility());
		ViewGroup images = (ViewGroup) dialog.findViewById(R.id.marblepop_webview_imageview_layout);
		assertEquals(3, images.getChildCount());
		// The third picture has no link, so it gets no click listener.
		assertFalse(images.getChildAt(2).hasOnClickListeners());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.marblepop_webview_checkbox).getVisibility());

		int logs = server.requests("/log/game").size();
		dialog.findViewById(R.id.marblepop_webview_closebutton).performClick();
		JSONObject closed = gameLog(logs, 15).getJSONObject("I_LogDes");
		// The close log names the image popup (11) and the location it was shown at.
		assertEquals(11, closed.getInt("PopupKey"));
		assertEquals(1, closed.getInt("Location"));
		// then the web page, which may not be hidden for the day
		assertEquals(View.GONE, dialog.findViewById(R.id.marblepop_webview_scrollview).getVisibility());
		assertEquals(server.base + "/marblepop/page/event_b.html", shadowOf(shownWebView(dialog)).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.marblepop_webview_checkbox).getVisibility());

		dialog.findViewById(R.id.marblepop_webview_closebutton).performClick();
		assertFalse(dialog.isShowing());
		// Closing the last popup dismisses the dialog, and one closed callback covers both popups.
		assertEquals(Arrays.asList("opened TYPE_POPUP", "closed TYPE_POPUP"), calls.seen);

		// the game's other menu (showETCWebViewMarble) has its own popup; the event menu has none
		assertEquals(server.base + "/marblepop/page/etc_c.html", shadowOf(shownWebView(openPopups(3))).getLastLoadedUrl());
		MarblePop.showWebView(MarblePop.WebViewLocation.EVENT_MENU, MarblePop.WebViewType.SUB_SCREEN, calls);
		awaitCalls(4);
		// A location with no popups fails rather than opening an empty dialog.
		assertEquals("failed TYPE_POPUP", calls.seen.get(3));
	}

	@Test
	public void notTodayHidesThatPopupUntilTomorrow() throws Exception {
		create(gameParams());
		Dialog dialog = openPopups(1);
		// Ticking the checkbox before closing marks the image popup as not to be shown again
		// today.
		dialog.findViewById(R.id.marblepop_webview_checkbox).performClick();
		dialog.findViewById(R.id.marblepop_webview_closebutton).performClick();
		dialog.findViewById(R.id.marblepop_webview_closebutton).performClick();
		String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
		// The mark is today's date as yyyyMMdd, stored under the popup's page address.
		assertEquals(today, DataManager.loadTransactions(activity, server.base + "/marblepop/page/event_a.html"));

		dialog = openPopups(1);
		// On reopening, the marked image popup is skipped and the web page comes first.
		assertEquals(View.GONE, dialog.findViewById(R.id.marblepop_webview_scrollview).getVisibility());
		assertEquals(server.base + "/marblepop/page/event_b.html", shadowOf(shownWebView(dialog)).getLastLoadedUrl());
	}

	@Test
	public void popupLinksOpenGamesPagesAndStores() throws Exception {
		create(gameParams());
		Dialog dialog = openPopups(1);
		ViewGroup images = (ViewGroup) dialog.findViewById(R.id.marblepop_webview_imageview_layout);
		int logs = server.requests("/log/game").size();
		images.getChildAt(0).performClick();
		// The first picture links to a game that is not installed, so its download dialog's store
		// referrer names the popup as seq=11.
		assertTrue(downloadFromTheDialog().getData().getQueryParameter("referrer").contains("from=webview&seq=11"));
		assertEquals(11, gameLog(logs, 16).getJSONObject("I_LogDes").getInt("PopupKey"));

		images.getChildAt(1).performClick();
		WebView link = (WebView) dialog.findViewById(R.id.marblepop_webview_link_webview);
		assertEquals(View.VISIBLE, link.getVisibility());
		// The second picture opens its page in the link WebView, with from=popup and the user key
		// appended.
		assertEquals(server.base + "/marblepop/page/event_reward.html?from=popup&userId=88001234", shadowOf(link).getLastLoadedUrl());

		// the web popup's own links load into that popup
		dialog.findViewById(R.id.marblepop_webview_closebutton).performClick();
		WebView page = shownWebView(dialog);
		assertTrue(click(page, "http://[userIdLink]" + server.base + "/marblepop/page/event_reward.html"));
		// [userIdLink] appends the user key as userId before loading.
		assertEquals(server.base + "/marblepop/page/event_reward.html?userId=88001234", shadowOf(page).getLastLoadedUrl());
		// [selfLink] loads the rest of the address unchanged in the same WebView.
		assertTrue(click(page, "http://[selfLink]" + server.base + "/marblepop/page/event_b2.html"));
		assertEquals(server.base + "/marblepop/page/event_b2.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(click(page, "http://[blankLink]https://event.example/popup"));
		assertEquals("https://event.example/popup", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(click(page, "market://details?id=com.ralnomex.otherplayer"));
		assertEquals("market://details?id=com.ralnomex.otherplayer", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void showExitShowsTheOtherGameAndRunsTheGamesExit() throws Exception {
		// Landscape is set before the activity is built so that the exit dialog sees it.
		RuntimeEnvironment.setQualifiers("+land");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		create(gameParams());
		int logs = server.requests("/log/game").size();
		final boolean[] exited = new boolean[1];
		// as the game's back button does; its listener ends MarblePop and the activity
		MarblePop.showExit(activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exited[0] = true;
				MarblePop.onDestrory();
			}
		});
		ExitDialog dialog = (ExitDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(MarblePop.ExitType.LANDSCAPE, dialog.getExitType());
		// The game picture is set after its download, so the main looper is drained first.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((android.widget.ImageView) dialog.findViewById(R.id.marblepop_exitview_gamebutton)).getDrawable() instanceof BitmapDrawable);
		// Showing the exit dialog logs detail 17 with the exit entry's key 31.
		assertEquals(31, gameLog(logs, 17).getJSONObject("I_LogDes").getInt("ExitKey"));

		dialog.findViewById(R.id.marblepop_exitview_moregamebutton).performClick();
		assertEquals("market://details?id=com.ralnomex.otherplayer", shadowOf(activity).getNextStartedActivity().getDataString());
		// The more-games button opens the store and logs detail 18.
		gameLog(logs, 18);

		dialog.findViewById(R.id.marblepop_exitview_exitbutton).performClick();
		assertTrue(exited[0]);
		assertFalse(dialog.isShowing());
		// The exit button runs the game's listener, which ends MarblePop, and the dialog closes as
		// well.
		assertFalse(MarblePop.isCreated());
	}

	@Test
	public void olderShowExitsAndCloseExitWorkBeforeCreate() throws Exception {
		View.OnClickListener exit = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};
		// Without create there is no downloaded picture, so the game button keeps a non-bitmap
		// drawable.
		MarblePop.showExit(activity, MarblePop.MarblePopType.STATUS_BAR, MarblePop.ExitType.PORTRAIT, exit);
		ExitDialog dialog = (ExitDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(((android.widget.ImageView) dialog.findViewById(R.id.marblepop_exitview_gamebutton)).getDrawable() instanceof BitmapDrawable);
		MarblePop.closeExit();
		assertFalse(dialog.isShowing());

		MarblePop.showExit(MarblePop.ExitType.LANDSCAPE, exit);
		ExitDialog again = (ExitDialog) ShadowDialog.getLatestDialog();
		// A fresh exit dialog is built rather than reusing the closed one.
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());
		// the type follows the screen, not the argument
		assertEquals(MarblePop.ExitType.PORTRAIT, again.getExitType());
		again.findViewById(R.id.marblepop_exitview_closebutton).performClick();
		assertFalse(again.isShowing());
	}

	@Test
	public void aGameWithoutPopupsOrNotices() throws Exception {
		// With this game code and sign type the server offers no popups or notices.
		configure("otherplayer", "netmarbles");
		int checked = server.requests("/marblepop/checkInfo").size();
		assertTrue(create(gameParams()).isSuccess());
		assertEquals("88001234", server.await("/marblepop/checkInfo", checked).params.get("cn"));
		MarblePop.showNotice(1, calls);
		awaitCalls(1);
		MarblePop.showWebView(1, MarblePop.WebViewType.FULL_SCREEN, calls);
		awaitCalls(2);
		// With no notices the notice request ends as closed, while a missing popup ends as failed.
		assertEquals(Arrays.asList("closed TYPE_NOTICE", "failed TYPE_POPUP"), calls.seen);
	}

	@Test
	public void anExitPictureTheServerLacksIsNeitherKeptNorShown() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no picture from other data
		configure("quietplayer", "kakao");
		// no popups: create answers once, after the exit picture's download
		assertTrue(create(gameParams()).isSuccess());
		File picture = new File(activity.getFilesDir(), "exit_quietplayer.gif");
		assertFalse(picture.exists());
		// the exit dialog's own download fails too, so it keeps its default picture
		AtomicInteger status = new AtomicInteger(1);
		CountDownLatch done = new CountDownLatch(1);
		// The same picture fetched directly also fails, with status -1, and is still not saved.
		Network.getBitmap(activity, server.base + "/marblepop/image/exit_quietplayer.gif", (answer, bitmap) -> {
			status.set(answer);
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(-1, status.get());
		assertFalse(picture.exists());
		// create's listener was called exactly once.
		assertEquals(1, created.size());
	}

	@Test
	public void onDestroryClosesEveryDialogAndForgetsTheSession() throws Exception {
		openNotice();
		Dialog notice = ShadowDialog.getLatestDialog();
		Dialog popups = openPopups(1);
		// onDestrory dismisses both open dialogs and forgets the session.
		MarblePop.onDestrory();
		assertFalse(notice.isShowing());
		assertFalse(popups.isShowing());
		assertFalse(MarblePop.isCreated());
		MarblePop.showNotice(1, calls);
		// Notices fail again until the next create, which then succeeds.
		assertEquals("failed TYPE_NOTICE", calls.seen.get(calls.seen.size() - 1));
		assertTrue(create(gameParams()).isSuccess());
	}

	/** The game's parameters (ThePlayerAndroid.createZalvovanPopUp) after its Kakao login. */
	private static Map<String, String> gameParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userKey", "88001234");
		params.put("marblePopType", "0");
		params.put("appId", "YOUR_CLIENT_ID");
		params.put("sdkVersion", "1.1.7");
		params.put("accessToken", "kakao-access-token");
		return params;
	}

	/** Another game code or sign type for the session, its constants kept. */
	private void configure(String gameCode, String signType) throws Exception {
		// Session constants must be loaded (status CONSTANTS) before the configuration can be
		// replaced.
		Session.initialize(activity, (errorCode, status) -> { });
		idleUntil(() -> Session.getSessionStatus() == Session.CONSTANTS);
		// org.json accepts the unquoted keys and quoted value; the two puts then override the game
		// code and sign type.
		Session.setConfiguration(activity, new JSONObject("{locale:ko_kr, market:google, zone:real, services:{}, gmc2Url:'"
				+ server.base + "/gmc2'}").put("gameCode", gameCode).put("signType", signType));
	}

	/**
	 * Waits up to 10 seconds for the listener, recording each Result in created along the way.
	 */
	private Result create(Map<String, String> params) throws Exception {
		final AtomicReference<Result> answer = new AtomicReference<Result>();
		final CountDownLatch done = new CountDownLatch(1);
		MarblePop.create(activity, params, new MarblePopCreateListener() {
			@Override
			public void onCreate(Result result) {
				answer.set(result);
				created.add(result);
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return answer.get();
	}

	private void openNotice() throws Exception {
		create(gameParams());
		MarblePop.showNotice(1, calls);
		// Waits for the notice's first callback, opened on success.
		awaitCalls(1);
	}

	private Dialog openPopups(int location) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		MarblePop.showWebView(location, MarblePop.WebViewType.FULL_SCREEN, calls);
		// Succeeds only once the latest dialog is a different object, so a dialog left from
		// earlier is not mistaken for the new one.
		idleUntil(() -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	/** The web popup on top: the last of the frame's pages not yet put away. */
	private static WebView shownWebView(Dialog dialog) {
		ViewGroup frame = (ViewGroup) dialog.findViewById(R.id.marblepop_webview_framelayout);
		for (int i = frame.getChildCount() - 1; ; i--) {
			if (frame.getChildAt(i).getVisibility() == View.VISIBLE) {
				return (WebView) frame.getChildAt(i);
			}
		}
	}

	/**
	 * True when the client handles the address itself instead of letting the WebView load it.
	 */
	private static boolean click(WebView webView, String url) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	private static Dialog awaitNewDialog() throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		idleUntil(() -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	/** Accepts the download dialog that a link to a game not installed opens: the store it starts. */
	private Intent downloadFromTheDialog() throws Exception {
		Dialog download = awaitNewDialog();
		assertEquals(activity.getString(R.string.NMPopupDialogDownloadGameMessage), message(download));
		// The right button accepts the download and starts the store activity.
		download.findViewById(R.id.dialog_right_button).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.dialog_message_text)).getText().toString();
	}

	private void awaitCalls(int count) throws Exception {
		// At least count callbacks, so later extra callbacks do not break the wait.
		idleUntil(() -> calls.seen.size() >= count);
	}

	/** The first game log of that detail id that reached the platform after the first seen ones. */
	private static JSONObject gameLog(int seen, int detailId) throws Exception {
		for (int i = seen; ; i++) {
			// await blocks until request i exists; logs with other detail ids are skipped.
			JSONObject log = new JSONObject(server.await("/log/game", i).params.get("body"));
			if (log.getInt("I_LogDetailId") == detailId) {
				return log;
			}
		}
	}

	/**
	 * Drains the main looper before each check, so a condition that is already met needs no sleep;
	 * after 200 tries of about 50 ms each the wait fails.
	 */
	private static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Records each callback as "opened", "closed" or "failed" followed by the view type, in a
	 * synchronized list that the test thread reads while callbacks append to it.
	 */
	private static class Calls implements CallbackMarblePop {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void onOpened(MarblePop.ViewType type) {
			seen.add("opened " + type);
		}

		@Override
		public void onClosed(MarblePop.ViewType type) {
			seen.add("closed " + type);
		}

		@Override
		public void onFailed(MarblePop.ViewType type) {
			seen.add("failed " + type);
		}
	}
}
