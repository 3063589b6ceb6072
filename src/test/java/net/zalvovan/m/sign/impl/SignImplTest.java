/*
 * Robolectric tests of SignImpl's public calls against the platform server that startServer
 * launches for the class. Static helpers shared with SignControllerImplTest wait for initialize,
 * open the screen a started intent names and find its WebView; signIn plays a whole login, letting
 * SignExample.signInPage set the cookies and finish the page, then handing the screen's result to
 * onActivityResult the way a host activity would. Tests check the server's recorded requests and
 * what SignImpl reports through the results list, isSigned, the cookies and the server data. Token
 * refresh is driven by calling the private refreshToken by reflection and waiting for the private
 * timer field to change.
 */
package net.zalvovan.m.sign.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnomex.theplayer.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.sign.SignActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import game.SignExample;
import platform.PlatformServer;
import platform.SignTokens;

@RunWith(RobolectricTestRunner.class)
public class SignImplTest {
	/**
	 * Static so SignControllerImplTest can read its base address; assigned in startServer.
	 */
	static PlatformServer server;

	final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
	final SignImpl sign = new SignImpl();
	/**
	 * Every callback result in the order it arrived; tests index into it, so each index counts the
	 * calls made before it.
	 */
	final List<Result> results = new ArrayList<Result>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = PlatformServer.start();
	}

	/**
	 * Uses the application context rather than the host; the one-element array carries the result
	 * out of the lambda and the latch waits for it.
	 */
	static Result initialize(SignImpl sign, String service) throws Exception {
		final Result[] answer = new Result[1];
		final CountDownLatch done = new CountDownLatch(1);
		sign.initialize(RuntimeEnvironment.getApplication(), new SettingConfig(service, "ko_kr", "1.0.0", "real"), "theplayer", result -> {
			answer[0] = result;
			done.countDown();
		});
		// Fails the test when no callback arrives within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return answer[0];
	}

	/** The sign screen Android would open for what the host started. */
	static SignActivity open(Intent intent) {
		// setup runs create, start and resume, so the page has been asked for by the time the
		// screen is returned.
		return Robolectric.buildActivity(SignActivity.class, intent).setup().get();
	}

	static WebView webView(Activity screen) {
		return (WebView) screen.findViewById(R.id.nm_sign_activity_web_view);
	}

	/** Signs in through the login screen; answers the cookies the page set. */
	Map<String, String> signIn(String userNumber) {
		sign.signIn(host, results::add);
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		SignActivity screen = open(started.intent);
		Map<String, String> cookies = SignExample.signInPage(screen, userNumber);
		// Reaching the exit address must finish the screen, or there is no result to hand back.
		assertTrue(screen.isFinishing());
		sign.onActivityResult(host, started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return cookies;
	}

	@Test
	public void initializeFetchesTheSignConstantsOnceThenUsesTheCachedOnes() throws Exception {
		// Counting requests beforehand lets the checks find this test's fetch regardless of
		// earlier tests.
		int seen = server.requests("/gmc2").size();
		assertTrue(initialize(sign, "sign").isSuccess());
		assertEquals("sign", server.await("/gmc2", seen).params.get("service"));

		// A fresh SignImpl still succeeds without a new /gmc2 request, so the fetched constants
		// outlive the instance that fetched them.
		Result cached = initialize(new SignImpl(), "sign");
		assertEquals(SignInitializeResult.RESPONSE_OK, cached.getResponse());
		assertEquals(seen + 1, server.requests("/gmc2").size());
	}

	@Test
	public void initializeFailsOnMissingConstantsOrAFailedFetch() throws Exception {
		// A service whose constants lack what sign needs gives FAIL_TO_CREATE, while a failed
		// fetch reports the server's own code, 20001.
		assertEquals(SignInitializeResult.FAIL_TO_CREATE, initialize(sign, "coupon").getResponse());
		assertEquals(20001, initialize(sign, "nosuchservice").getResponse());
	}

	@Test
	public void signInOpensTheLoginPageAndKeepsTheSixCookies() throws Exception {
		initialize(sign, "sign");
		Map<String, String> cookies = signIn("1001");

		assertTrue(results.get(0).isSuccess());
		assertTrue(sign.isSigned(host));
		assertEquals("1001", sign.getCn());
		// Of the six cookies only PublicToken and SecureToken come back from getCookies, in that
		// order, scoped to the server's host with path /, and SecureToken also marked secure=1.
		assertEquals(Arrays.asList("PublicToken=" + cookies.get("PublicToken") + "; domain=127.0.0.1; path=/",
				"SecureToken=" + cookies.get("SecureToken") + "; domain=127.0.0.1; path=/; secure=1"), sign.getCookies());
		// UserToken and ExtraInformation are exposed through the server data instead.
		assertEquals(cookies.get("UserToken"), sign.getServerData().getString("userToken"));
		assertEquals(cookies.get("ExtraInformation"), sign.getServerData().getString("extraInformation"));
		assertNull(sign.getChannelData());

		// The next sign-in hands the kept persistent token to the login page, which then signs in at once.
		SignImpl next = new SignImpl();
		initialize(next, "sign");
		next.signIn(host, results::add);
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(SignActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(SignImpl.REQUEST_SIGN_IN, started.requestCode);
		String loginUrl = server.base + "/sign/login";
		SignActivity screen = open(started.intent);
		// Each page address gets mode=client and the game code given to initialize.
		assertEquals(loginUrl + "?mode=client&gameCode=theplayer", shadowOf(webView(screen)).getLastLoadedUrl());
		// Only the kept PersistentToken is placed on the login address for the page to read.
		assertEquals("PersistentToken=" + cookies.get("PersistentToken"), CookieManager.getInstance().getCookie(loginUrl));
	}

	@Test
	public void aCancelledSignInIsReportedAndLeavesNoOneSignedIn() throws Exception {
		initialize(sign, "sign");
		sign.signIn(host, results::add);
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		SignActivity screen = open(started.intent);
		// Two presses are needed on the login page; the cancelled screen's result is reported as
		// 69635.
		screen.onBackPressed();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		sign.onActivityResult(host, started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		assertEquals(69635, results.get(0).getResponse());
		assertFalse(sign.isSigned(host));
		assertNull(sign.getCookies());
	}

	@Test
	public void signOutAndDestroyEndTheSessionButOnlySignOutForgetsTheToken() throws Exception {
		initialize(sign, "sign");
		String persistent = signIn("1002").get("PersistentToken");

		// destroy ends the session in memory but leaves the persistent token, which the next
		// sign-in passes as the PERSISTENT_TOKEN extra.
		sign.destroy(host);
		assertFalse(sign.isSigned(host));
		assertNull(sign.getCn());
		assertNull(sign.getServerData());
		sign.signIn(host, results::add);
		assertEquals(persistent, shadowOf(host).getNextStartedActivityForResult().intent.getStringExtra(SignImpl.PERSISTENT_TOKEN));

		signIn("1002");
		// signOut, unlike destroy, also forgets the token, so the next login intent has no such
		// extra.
		sign.signOut(host, results::add);
		assertTrue(results.get(results.size() - 1).isSuccess());
		assertFalse(sign.isSigned(host));
		assertNull(sign.getCookies());
		sign.signIn(host, results::add);
		assertNull(shadowOf(host).getNextStartedActivityForResult().intent.getStringExtra(SignImpl.PERSISTENT_TOKEN));
	}

	@Test
	public void aSessionWhoseStoredTokenWasClearedElsewhereIsSignedOut() throws Exception {
		initialize(sign, "sign");
		signIn("1003");
		SignImpl other = new SignImpl();
		initialize(other, "sign");
		// The stored token is shared between instances, so another instance's signOut leaves this
		// one unsigned and without cookies.
		other.signOut(host, results::add);

		assertFalse(sign.isSigned(host));
		assertNull(sign.getCookies());
	}

	@Test
	public void modifyPasswordAndPhoneNumberNeedASignedInUser() throws Exception {
		initialize(sign, "sign");
		sign.modifyPassword(host, results::add);
		sign.modifyPhoneNumber(host, results::add);
		// Before sign-in both calls fail with 77826 and start no screen; results 0 and 1 are these
		// failures and 2 is the sign-in, so the modify results land at 3 and 4.
		assertEquals(77826, results.get(0).getResponse());
		assertEquals(77826, results.get(1).getResponse());
		assertNull(shadowOf(host).getNextStartedActivity());

		signIn("1004");
		sign.modifyPassword(host, results::add);
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(SignImpl.REQUEST_MODIFY_PASSWORD, started.requestCode);
		assertEquals(server.base + "/sign/modifyPassword?mode=client&gameCode=theplayer", shadowOf(webView(open(started.intent))).getLastLoadedUrl());
		// A RESULT_OK with an empty intent is enough for the password change to count as a
		// success.
		sign.onActivityResult(host, started.requestCode, Activity.RESULT_OK, new Intent());
		assertTrue(results.get(3).isSuccess());

		sign.modifyPhoneNumber(host, results::add);
		started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(SignImpl.REQUEST_MODIFY_PHONE_NUMBER, started.requestCode);
		SignActivity screen = open(started.intent);
		WebView webView = webView(screen);
		// The complete address is taken over by the client (true) and finishes the screen with a
		// result that onActivityResult reports as success.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.base + "/sign/complete"));
		sign.onActivityResult(host, started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(results.get(4).isSuccess());
	}

	@Test
	public void showPolicyAndStipulationOpenTheirPages() throws Exception {
		initialize(sign, "sign");
		sign.showPolicy(host);
		// Both pages open through plain startActivity and get the same mode and gameCode query.
		assertEquals(server.base + "/sign/policy?mode=client&gameCode=theplayer", shadowOf(webView(open(shadowOf(host).getNextStartedActivity()))).getLastLoadedUrl());
		sign.showStipulation(host);
		assertEquals(server.base + "/sign/stipulation?mode=client&gameCode=theplayer", shadowOf(webView(open(shadowOf(host).getNextStartedActivity()))).getLastLoadedUrl());
	}

	@Test
	public void theRefreshSwapsTheTokensForNewOnesAndKeepsThemWhenRefused() throws Exception {
		initialize(sign, "sign");
		Map<String, String> cookies = signIn("1005");
		// A second session holding the same tokens, as on another device.
		SignImpl second = new SignImpl();
		initialize(second, "sign");
		second.signIn(host, results::add);
		Intent same = new Intent();
		// onActivityResult reads each token from an extra named like its cookie, so copying the
		// six cookies gives the second session the same tokens without a page.
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			same.putExtra(cookie.getKey(), cookie.getValue());
		}
		second.onActivityResult(host, SignImpl.REQUEST_SIGN_IN, Activity.RESULT_OK, same);

		// Index 0 of getCookies is the PublicToken cookie and index 1 the SecureToken one.
		assertEquals(cookies.get("PublicToken"), value(sign.getCookies().get(0)));
		int seen = server.requests("/sign/refreshToken").size();
		refresh(sign);
		PlatformServer.Request request = server.requests("/sign/refreshToken").get(seen);
		// The refresh sends the current pair as publicToken and secureToken parameters.
		assertEquals(cookies.get("PublicToken"), request.params.get("publicToken"));
		assertEquals(cookies.get("SecureToken"), request.params.get("secureToken"));
		String publicToken = value(sign.getCookies().get(0));
		assertNotEquals(cookies.get("PublicToken"), publicToken);
		// The new SecureToken is derived from the new PublicToken through SignTokens.secureToken.
		assertEquals(SignTokens.secureToken(publicToken), value(sign.getCookies().get(1)));

		// The old pair is no longer known: the second session keeps it and tries again later.
		refresh(second);
		// The second session's refresh still reaches the server, making two new requests in all,
		// but the refused answer leaves its old public token in place.
		assertEquals(seen + 2, server.requests("/sign/refreshToken").size());
		assertEquals(cookies.get("PublicToken"), value(second.getCookies().get(0)));
	}

	/** Runs the refresh the timer runs, and waits until its answer has scheduled the next one. */
	private static void refresh(SignImpl sign) throws Exception {
		// Reflection reaches the private method and field the timer uses; the timer value before
		// the call is kept to notice its replacement.
		Method refreshToken = SignImpl.class.getDeclaredMethod("refreshToken");
		refreshToken.setAccessible(true);
		Field timer = SignImpl.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Object before = timer.get(sign);
		refreshToken.invoke(sign);
		// Polls every 50 ms for up to 200 rounds, about ten seconds, while the timer is null or
		// still the old object.
		for (int i = 0; i < 200 && (timer.get(sign) == null || timer.get(sign) == before); i++) {
			Thread.sleep(50);
		}
		assertNotNull(timer.get(sign));
		assertNotEquals(before, timer.get(sign));
	}

	private static String value(String cookie) {
		return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
	}
}
