/*
 * Robolectric tests that drive CouponWebViewController against a local PlatformServer, started
 * once for the class. show() first sends two gmc2 requests, security and then the given service,
 * and then opens a dialog whose WebView loads the coupon page with selected parameters set as
 * cookies. Later tests find that WebView in the latest dialog through views(), then feed URLs
 * straight to its WebViewClient to exercise clipboard input, rewards, outside links, load errors
 * and the back and close buttons. Each test records listener callbacks in heard, and waitFor polls
 * the main looper until the dialog or a callback appears.
 */
package net.zalvovan.m.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class CouponWebViewControllerTest {
	/**
	 * Shared by every test in the class, so tests count the requests already recorded instead of
	 * assuming there are none.
	 */
	private static PlatformServer server;
	/**
	 * Callback names in arrival order; JUnit makes a new instance for each test, so the list
	 * starts empty.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final CouponWebViewController controller = new CouponWebViewController();

	@BeforeClass
	public static void startServer() throws Exception {
		server = PlatformServer.start();
	}

	@Test
	public void showOpensTheCouponPageWithTheEncryptedParametersAsCookies() throws Exception {
		// Counting the /gmc2 requests seen before this show makes indexes seen and seen + 1 the
		// two that this call sends.
		int seen = server.requests("/gmc2").size();
		show(params("coupon"));

		// The security request comes before the one for the coupon service.
		assertEquals("security", server.requests("/gmc2").get(seen).params.get("service"));
		assertEquals("coupon", server.requests("/gmc2").get(seen + 1).params.get("service"));
		String url = server.base + "/coupon/main";
		assertEquals(url, shadowOf(webView()).getLastLoadedUrl());
		String cookies = CookieManager.getInstance().getCookie(url);
		assertTrue(cookies, cookies.contains("userId=kakao-user"));
		assertTrue(cookies, cookies.contains("couponVersion=1.2.1"));
		// The reference cookie holds the URL-encoded page address, not the raw one.
		assertTrue(cookies, cookies.contains("reference=" + URLEncoder.encode(url, "UTF-8")));
		// The access token and locale are passed in params but must not become cookies.
		assertFalse(cookies, cookies.contains("accessToken=kakao-token") || cookies.contains("locale="));
		// A successful show reports nothing to the listener.
		assertTrue(heard.isEmpty());
	}

	@Test
	public void pageLinksApplyTheClipboardGiveTheRewardOrOpenOutside() throws Exception {
		Activity activity = show(params("coupon"));
		WebView webView = webView();
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("coupon", "AB'12"));

		// The couponInput page is intercepted (true) and replaced by a call to inputApply with the
		// clipboard text.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.base + "/coupon/couponInput"));
		assertEquals("javascript:inputApply('AB\\'12')", shadowOf(webView).getLastLoadedUrl());

		String reward = server.base + "/coupon/reward";
		// The receiveRewardOk host reports a reward and loads the address given in its action
		// parameter.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://receiveRewardOk?action=" + reward);
		assertEquals("[reward]", heard.toString());
		assertEquals(reward, shadowOf(webView).getLastLoadedUrl());

		// A host other than the coupon site leaves the app through an ACTION_VIEW intent.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://event.example.com/coupon");
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://event.example.com/coupon", outside.getDataString());
	}

	@Test
	public void onlyTheSitesOwnHostLoadsInsideAndALinkNoAppHandlesIsIgnored() throws Exception {
		Activity activity = show(params("coupon"));
		WebView webView = webView();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.shouldOverrideUrlLoading(webView, "http://receiveRewardOk?action=https://m.zalvovan.net/coupon");
		assertEquals("[reward]", heard.toString());
		// The site's name appears only in the query here, so the host decides and the link still
		// opens outside.
		client.shouldOverrideUrlLoading(webView, "https://event.example.com/?from=zalvovan.net");
		assertEquals("https://event.example.com/?from=zalvovan.net", shadowOf(activity).getNextStartedActivity().getDataString());
		// From here Robolectric refuses to start an activity no app resolves; the client must
		// still consume the link without throwing.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "nosuchapp://coupon"));
	}

	@Test
	public void aPageLoadedAfterAFailedOneIsShown() throws Exception {
		show(params("coupon"));
		// The error reported for the list page must not leave the WebView hidden once the main
		// page has finished.
		failThenLoad(webView(), server.base + "/coupon/list", server.base + "/coupon/main");
		assertEquals(View.VISIBLE, webView().getVisibility());
	}

	@Test
	public void backGoesBackAndCloseDismisses() throws Exception {
		show(params("coupon"));
		WebView webView = webView();
		// Buttons in layout order: index 0 acts as back and index 1 as close in the steps below.
		List<Button> buttons = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class);
		// Two history entries give the back button somewhere to go.
		shadowOf(webView).pushEntryToHistory(server.base + "/coupon/main");
		shadowOf(webView).pushEntryToHistory(server.base + "/coupon/list");

		buttons.get(0).performClick();
		assertEquals(server.base + "/coupon/main", webView.getUrl());
		// Back at the first entry there is nothing further back, so the back button hides itself.
		assertEquals(View.INVISIBLE, buttons.get(0).getVisibility());

		buttons.get(1).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Closing dismisses the dialog and reports closed exactly once.
		assertEquals("[closed]", heard.toString());
	}

	@Test
	public void aGmc2FailureIsReported() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		controller.setListener(listener());
		// An unknown service makes the gmc2 request fail, so failed is reported and no dialog is
		// ever created.
		controller.show(activity, params("nosuchservice"));
		waitFor(() -> !heard.isEmpty());
		assertEquals("[failed]", heard.toString());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	private Activity show(Map<String, String> params) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// On a device the dialog's WebView makes the cookie sync manager available; Robolectric's does not.
		CookieSyncManager.createInstance(activity);
		// The listener is set before show so that no callback can be missed.
		controller.setListener(listener());
		controller.show(activity, params);
		// The dialog appears only after the server answers, so the main looper is polled until it
		// exists.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	/** What ThePlayerAndroid.CouponView passes. */
	private static Map<String, String> params(String service) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("gameCode", "theplayer");
		params.put("userId", "kakao-user");
		params.put("marketType", "001");
		params.put("channelingCode", "003");
		params.put("accessToken", "kakao-token");
		params.put("clientId", "client");
		params.put("sdkVer", "1.1.7");
		params.put("titleBar", "행복한 피아니스트 쿠폰");
		params.put("locale", "ko_kr");
		params.put("zone", "real");
		// Selects the service named in the second gmc2 request; tests pass coupon or one the
		// server does not know.
		params.put("commonService", service);
		return params;
	}

	private CouponWebViewListener listener() {
		return new CouponWebViewListener() {
			@Override
			public void onWebViewFailed(CouponWebViewController c) {
				heard.add("failed");
			}

			@Override
			public void onReceiveReward(CouponWebViewController c) {
				heard.add("reward");
			}

			@Override
			public void onWebViewClosed(CouponWebViewController c) {
				heard.add("closed");
			}
		};
	}

	/**
	 * The first WebView in the latest dialog's view tree, searched depth first.
	 */
	private static WebView webView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return views(dialog.getWindow().getDecorView(), WebView.class).get(0);
	}

	/** What a web view reports when a page fails to load and another then loads, as going back does. */
	public static void failThenLoad(WebView webView, String failing, String next) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The error arrives before the next page starts and finishes, the order a WebView reports
		// when it goes back from a failed page.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", failing);
		client.onPageStarted(webView, next, null);
		client.onPageFinished(webView, next);
	}

	/**
	 * Depth-first search in child order; a view that matches is returned without searching its
	 * children, and the result is empty when nothing matches.
	 */
	public static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/**
	 * Checks before each wait, so a condition that already holds returns at once; otherwise up to
	 * 200 rounds of a 50 ms sleep followed by draining the main looper, about 10 seconds, after
	 * which the final assertion fails the test.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
