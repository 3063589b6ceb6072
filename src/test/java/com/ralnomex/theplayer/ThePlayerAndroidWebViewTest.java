/*
 * Checks the web views and outside links ThePlayerAndroid opens for the game. Most static calls
 * take effect only once the main looper is idled, after which the test reads ThePlayerAndroid's
 * mWebView, mProvisionWebView or mPersonalInfoWebView field. A shown view has a parent, and a
 * hidden or released one has none. Links are checked as ACTION_VIEW intents, and the market-return
 * test installs NoExit so the game's JVM exit becomes an exception the test can catch.
 */
package com.ralnomex.theplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.security.Permission;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ThePlayerAndroidWebViewTest {
	@Test
	@Config(qualifiers = "w1280dp-h720dp-mdpi")
	public void theCentredWebViewShowsAndHides() throws Exception {
		Game.start(false);
		// On a 1280 by 720 screen the centred view must be 650 by 450 and must load the fixed
		// start page.
		ThePlayerAndroid.staticVisibleWebView();
		shadowOf(Looper.getMainLooper()).idle();
		WebView view = ThePlayerAndroid.mWebView;
		assertEquals("http://www.naver.com", shadowOf(view).getLastLoadedUrl());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(Arrays.asList(650, 450, Gravity.CENTER), Arrays.asList(params.width, params.height, params.gravity));
		assertNotNull(view.getParent());

		// Following a link through the view's client must load inline HTML containing an anchor to
		// clock.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.google.co.kr/");
		assertTrue(shadowOf(view).getLastLoadData().data.contains("<a href=\"clock\">"));

		ThePlayerAndroid.staticInvisibleWebView();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view.getParent());
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-mdpi")
	public void theCentredWebViewShowsOnOtherScreensScaledToTheirHeight() throws Exception {
		Game.start(false);
		ThePlayerAndroid.staticVisibleWebView();
		shadowOf(Looper.getMainLooper()).idle();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ThePlayerAndroid.mWebView.getLayoutParams();
		assertEquals(Arrays.asList(877, 675, Gravity.CENTER), Arrays.asList(params.width, params.height, params.gravity));
	}

	@Test
	public void theTwoPolicyPagesShowSideBySide() throws Exception {
		Game.start(false);
		// After the first value, 400 and 300 are each page's size, 20 and 440 the two left margins
		// and 60 the shared top margin, as assertPage reads them back.
		ThePlayerAndroid.provisionAgreementWebView(11, 400, 300, 20, 440, 60);
		shadowOf(Looper.getMainLooper()).idle();
		assertPage(ThePlayerAndroid.mProvisionWebView, "http://img.publisher.example/mobile/help/html/policy02_2_kakao.html", 20);
		assertPage(ThePlayerAndroid.mPersonalInfoWebView, "http://img.publisher.example/mobile/help/html/policy_kakao.html", 440);

		// No idle comes before these checks, so releasing detaches both views at once.
		ThePlayerAndroid.releaseProvisionWebView();
		assertNull(ThePlayerAndroid.mProvisionWebView.getParent());
		assertNull(ThePlayerAndroid.mPersonalInfoWebView.getParent());
	}

	@Test
	public void aGeneralWebViewReplacesTheLastAndIsReleased() throws Exception {
		Game.start(false);
		// 400 by 300 is the size, 20 the left margin and 60 the top; the second call changes only
		// the URL and the left margin.
		ThePlayerAndroid.OpenGeneralWebView("http://www.developer.example/player/event.php", 12, 400, 300, 20, 60);
		shadowOf(Looper.getMainLooper()).idle();
		WebView first = ThePlayerAndroid.mWebView;
		assertPage(first, "http://www.developer.example/player/event.php", 20);
		ThePlayerAndroid.OpenGeneralWebView("http://www.developer.example/player/ranking.php", 12, 400, 300, 30, 60);
		shadowOf(Looper.getMainLooper()).idle();
		// The second page must detach the first view and put a new view in mWebView.
		assertNull(first.getParent());
		WebView second = ThePlayerAndroid.mWebView;
		assertPage(second, "http://www.developer.example/player/ranking.php", 30);

		ThePlayerAndroid.releaseGeneralWebView();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(second.getParent());
		// Releasing also clears mWebView to null.
		assertNull(ThePlayerAndroid.mWebView);
	}

	@Test
	public void linksOpenOutsideTheGame() throws Exception {
		ThePlayerAndroid game = Game.start(false).get();
		// Customer center options 3 and 4 must open the FAQ and the consult pages.
		ThePlayerAndroid.goZalvoVanCustomerCenter(3);
		assertOpened(game, "http://help.publisher.example/m/faq/faq.asp?gameCode=theplayer");
		ThePlayerAndroid.goZalvoVanCustomerCenter(4);
		assertOpened(game, "http://help.publisher.example/m/consult/consult.asp?gameCode=theplayer");
		ThePlayerAndroid.staticVisibleServicePage_WebView();
		assertOpened(game, "http://www.developer.example/player/support.php");
		ThePlayerAndroid.staticGotoReviewPage();
		assertOpened(game, "http://www.developer.example/player/review.php");
		ThePlayerAndroid.staticGotoUpdatePage();
		assertOpened(game, "http://www.developer.example/player/app_update.php");
		ThePlayerAndroid.goBrowserLink("http://www.developer.example/player/");
		assertOpened(game, "http://www.developer.example/player/");
		ThePlayerAndroid.goMarketLinkRun("market://details?id=com.ralnomex.theplayer");
		assertOpened(game, "market://details?id=com.ralnomex.theplayer");
	}

	@Test
	public void theGameEndsWhenTheMarketReturns() throws Exception {
		ThePlayerAndroid game = Game.start(false).get();
		ThePlayerAndroid.goMarketLink("market://details?id=com.ralnomex.theplayer");
		ShadowActivity.IntentForResult market = shadowOf(game).getNextStartedActivityForResult();
		// The market is started for a result with request code 42.
		assertEquals(42, market.requestCode);
		assertEquals("market://details?id=com.ralnomex.theplayer", market.intent.getDataString());

		// The previous security manager is restored in finally, so later tests can exit normally.
		SecurityManager running = System.getSecurityManager();
		System.setSecurityManager(new NoExit());
		try {
			shadowOf(game).receiveResult(market.intent, Activity.RESULT_CANCELED, null);
			// Reaching this line means the cancelled return from the market did not try to exit
			// the JVM.
			throw new AssertionError("the game went on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(running);
		}
		// The activity must also be finishing.
		assertTrue(game.isFinishing());
	}

	/** Turns the JVM's exit into an exception the test can see (left out of Robolectric's instrumentation). */
	@DoNotInstrument
	static class NoExit extends SecurityManager {
		@Override
		public void checkExit(int status) {
			// The message carries the exit status, so the test can check it was 0.
			throw new SecurityException("exit " + status);
		}

		/**
		 * Permits every other check, so installing this manager blocks nothing but exit.
		 */
		@Override
		public void checkPermission(Permission permission) {
		}
	}

	/**
	 * Idles the looper so a posted start runs, then takes the next started activity; each call
	 * consumes one intent, so successive calls check the links in order.
	 */
	private static void assertOpened(Activity game, String url) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(url, opened.getDataString());
	}

	/**
	 * Every page in these tests is 400 by 300 with top margin 60; only the URL and the left margin
	 * vary.
	 */
	private static void assertPage(WebView view, String url, int left) {
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(Arrays.asList(400, 300, left, 60), Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));
		assertNotNull(view.getParent());
	}
}
