/*
 * Robolectric tests of how the sign screens behave once opened: each test drives SignImpl from a
 * plain host activity, builds the SignActivity that Android would open for the recorded intent,
 * and then calls its WebView clients, buttons and broadcast receiver directly. Before each test
 * the platform server is started through SignImplTest and the sign service is initialized, so
 * every page address lies under the server's base. The checks cover the head title of each page,
 * the progress bar and progress dialog during loads, JavaScript alert and confirm dialogs, the SMS
 * code handoff and the back button.
 */
package net.zalvovan.m.sign.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnomex.theplayer.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import net.zalvovan.m.sign.SignActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import game.SignExample;

@RunWith(RobolectricTestRunner.class)
public class SignControllerImplTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own host activity and
	 * SignImpl, and the host's record of started activities begins empty.
	 */
	final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
	final SignImpl sign = new SignImpl();
	/**
	 * Set in initialize from the running server, so tests can build page addresses the controller
	 * will recognise.
	 */
	String base;

	@Before
	public void initialize() throws Exception {
		// SignImplTest's @BeforeClass method does not run for this class, so it is called here; it
		// sets the static server that the next line reads.
		SignImplTest.startServer();
		base = SignImplTest.server.base;
		// Blocks until the initialize callback arrives, failing the test after ten seconds, so the
		// sign constants are loaded before any screen opens.
		SignImplTest.initialize(sign, "sign");
	}

	/**
	 * The sign-in callback is ignored; only the started screen matters. If signIn started nothing
	 * for a result, reading .intent throws a NullPointerException.
	 */
	private SignActivity login() {
		sign.signIn(host, result -> { });
		return SignImplTest.open(shadowOf(host).getNextStartedActivityForResult().intent);
	}

	/**
	 * Policy pages are started with a plain startActivity, not for a result, so the plain
	 * started-activity record is read.
	 */
	private SignActivity policy() {
		sign.showPolicy(host);
		return SignImplTest.open(shadowOf(host).getNextStartedActivity());
	}

	private static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.nm_sign_activity_head_text)).getText().toString();
	}

	@Test
	public void theTitleNamesThePageAndTheRefreshButtonReloadsIt() {
		assertEquals("개인정보 취급방침", title(policy()));
		sign.showStipulation(host);
		assertEquals("이용약관", title(SignImplTest.open(shadowOf(host).getNextStartedActivity())));

		SignActivity screen = login();
		assertEquals("로그인", title(screen));
		WebView webView = SignImplTest.webView(screen);
		// For a join address the client answers false, leaving the load to the WebView, yet still
		// switches the head title; the step=1 query does not stop the match.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "/sign/join?step=1"));
		assertEquals("회원가입", title(screen));
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "/sign/findPassword");
		assertEquals("비밀번호 찾기", title(screen));

		// The refresh button calls the page's own reloadPage function instead of reloading the
		// address.
		screen.findViewById(R.id.nm_sign_activity_refresh_button).performClick();
		assertEquals("javascript:reloadPage()", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void theProgressBarShowsTheLoadThenThePageGetsThePhoneNumber() {
		// The expected number shows the conversion: "+821012345678" loses its "+82" prefix and
		// gains a leading 0, giving "01012345678".
		shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821012345678");
		SignActivity screen = login();
		WebView webView = SignImplTest.webView(screen);
		ProgressBar progressBar = (ProgressBar) screen.findViewById(R.id.nm_sign_activity_progress_bar);
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

		// Midway through a load the bar shows the percentage and the WebView stays hidden.
		chrome.onProgressChanged(webView, 40);
		assertEquals(40, progressBar.getProgress());
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		assertEquals(View.INVISIBLE, webView.getVisibility());

		// The join page is loaded first because the phone number is only pushed when that page
		// finishes; at 100 the bar goes GONE and the WebView shows.
		webView.loadUrl(base + "/sign/join");
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.GONE, progressBar.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals("javascript:setMyMobileNumber('01012345678')", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void aKeptTokenSignsInBehindAProgressDialogUntilTheResultPage() throws Exception {
		SignActivity first = login();
		// A full sign-in with user "2001" whose result goes through onActivityResult, so SignImpl
		// keeps a persistent token for the next login.
		SignExample.signInPage(first, "2001");
		sign.onActivityResult(host, SignImpl.REQUEST_SIGN_IN, Activity.RESULT_OK, shadowOf(first).getResultIntent());
		SignActivity screen = login();
		// With a kept token the second login shows a ProgressDialog instead of the progress bar.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.GONE, screen.findViewById(R.id.nm_sign_activity_progress_bar).getVisibility());

		WebView webView = SignImplTest.webView(screen);
		// Only finishing the result page dismisses the dialog.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, base + "/sign/result");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void alertAndConfirmAreShownAsDialogs() {
		WebView webView = SignImplTest.webView(policy());
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		// A one-element array lets the lambda store the answer.
		final Boolean[] answer = new Boolean[1];

		// Returning true means the client handles the alert itself; the positive button confirms
		// the JsResult, and idling the main looper runs the posted callback before answer is read.
		assertTrue(chrome.onJsAlert(webView, base, "저장되었습니다.", new JsResult(result -> answer[0] = result.getResult())));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("알림", shadowOf(alert).getTitle().toString());
		assertEquals("저장되었습니다.", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answer[0]);

		JsResult confirmResult = new JsResult(result -> { });
		assertTrue(chrome.onJsConfirm(webView, base, "탈퇴하시겠습니까?", confirmResult));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("탈퇴하시겠습니까?", shadowOf(confirm).getMessage().toString());
		// The negative button of a confirm cancels the JsResult rather than confirming it.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(confirmResult).wasCancelled());
	}

	@Test
	public void theSmsCodeIsHandedToThePage() throws Exception {
		SignActivity screen = login();
		// The private prefix is read by reflection so the message starts with exactly what the
		// controller looks for; the code follows in square brackets.
		Field prefix = SignControllerImpl.class.getDeclaredField("ZALVOVAN_VERIFICATION_CODE");
		prefix.setAccessible(true);
		// Built like the platform's SMS_RECEIVED broadcast: a "pdus" extra holding one raw PDU.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { deliverPdu(prefix.get(null) + " [482913]를 입력해 주세요.") });
		screen.sendBroadcast(sms);
		// Runs the receiver, which pushes the six digits between the brackets to the page.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:setMySmsNumber('482913')", shadowOf(SignImplTest.webView(screen)).getLastLoadedUrl());
	}

	@Test
	public void backLeavesTheLoginAfterASecondPressAndOtherPagesAtOnce() {
		SignActivity screen = login();
		// On the login page the first press only shows a toast; the second finishes with
		// RESULT_CANCELED.
		screen.onBackPressed();
		assertEquals("한 번 더 누르면 게임으로 돌아갑니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		// Any other page finishes on the first press.
		SignActivity page = policy();
		page.onBackPressed();
		assertTrue(page.isFinishing());
	}

	/** A GSM SMS-DELIVER PDU carrying the text in UCS-2, as the radio hands it over. */
	private static byte[] deliverPdu(String text) throws Exception {
		// UTF-16BE matches UCS-2 for these characters, two bytes each.
		byte[] body = text.getBytes("UTF-16BE");
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// These fixed bytes are identical for every message; only the length byte and the body
		// depend on the text.
		pdu.write(new byte[] { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08 });
		pdu.write(new byte[] { 0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00 });
		// write(int) keeps only the low eight bits, so the body must stay under 256 bytes, that is
		// under 128 characters.
		pdu.write(body.length);
		pdu.write(body);
		return pdu.toByteArray();
	}
}
