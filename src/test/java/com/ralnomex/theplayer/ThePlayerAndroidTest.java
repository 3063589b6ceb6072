/*
 * Checks the activity's own behaviour under Robolectric: start-up views and services, background
 * music on pause and resume, the keyguard wait, alarms, the exit dialog, device helpers, integrity
 * checks and the offer wall. Library classes such as NmssSa, IgawCommon and AppEventsLogger expose
 * a calls list the tests read, and GameLibrary.received and count give the game calls made. Each
 * test compares these records with what its scenario requires. GameLibrary.reset clears the record
 * after start-up, so the counts that follow come from the lifecycle steps alone.
 */
package com.ralnomex.theplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.facebook.AppEventsLogger;
import com.igaworks.IgawCommon;
import com.igaworks.adpopcorn.IgawAdpopcorn;
import com.kakao.example.android.common.KakaoManager;
import com.ralnomex.zalvovan.push.NSP2HttpConnector;

import java.io.File;
import java.util.Arrays;

import nmss.app.NmssSa;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import game.GameLibrary;

@RunWith(RobolectricTestRunner.class)
public class ThePlayerAndroidTest {
	private final Application application = RuntimeEnvironment.getApplication();

	@Test
	public void theStartBuildsTheViewsRestoresTheSessionAndStartsTheServices() throws Exception {
		// The device id set before start must come back from getDeviceId_2.
		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("352099001761481");
		ThePlayerAndroid game = Game.start(true).get();
		ViewGroup content = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// Three children in this order: the text input, the layout the banner uses, and the GL
		// surface view.
		assertEquals(3, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof Cocos2dxEditText);
		assertTrue(content.getChildAt(1) instanceof RelativeLayout);
		assertTrue(content.getChildAt(2) instanceof Cocos2dxGLSurfaceView);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
		// After this start the Kakao manager must hold tokens, as the session is restored.
		assertTrue(KakaoManager.getKakao(game).hasTokens());

		assertTrue(NmssSa.calls.contains("init"));
		assertTrue(IgawCommon.calls.containsAll(Arrays.asList("startApplication", "setEventListener", "setClientRewardEventListener", "startSession")));
		assertEquals(Arrays.asList("activateApp " + game.getString(R.string.app_id)), AppEventsLogger.calls);
		assertEquals("352099001761481", ThePlayerAndroid.getDeviceId_2());
		assertEquals(NSP2HttpConnector.getMacAddress(game), ThePlayerAndroid.getMacAddress());
		// Push registration is started as a service with the REGISTER action and a sender extra.
		Intent gcm = shadowOf(application).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", gcm.getAction());
		assertEquals("YOUR_GCM_SENDER_ID", gcm.getStringExtra("sender"));
	}

	@Test
	public void resumeResumesTheMusicUnlessItPlaysAndPauseCountsOnce() throws Exception {
		ActivityController<ThePlayerAndroid> game = Game.start(false);
		GameLibrary.reset();
		// Two pauses and one resume give one checkPlayingJNI and one resumeBackgroundMusicJNI, so
		// a repeated pause counts once.
		game.pause().pause().resume();
		assertEquals(1, GameLibrary.received("checkPlayingJNI").size());
		assertEquals(1, GameLibrary.received("resumeBackgroundMusicJNI").size());

		// checkPlayingJNI rises to 2 while resumeBackgroundMusicJNI stays at 1, so this resume
		// finds the music playing and does not restart it.
		game.pause().resume();
		assertEquals(2, GameLibrary.received("checkPlayingJNI").size());
		assertEquals(1, GameLibrary.received("resumeBackgroundMusicJNI").size());
	}

	@Test
	public void withTheKeyguardUpResumeWaitsForTheUnlock() throws Exception {
		ActivityController<ThePlayerAndroid> game = Game.start(false);
		// With the keyguard in restricted input mode, resume makes no game call at all until
		// ACTION_USER_PRESENT arrives; the broadcast is handled only once the main looper is
		// idled.
		shadowOf((KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		GameLibrary.reset();
		game.pause().resume();
		assertEquals(0, GameLibrary.count());

		application.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, GameLibrary.received("resumeBackgroundMusicJNI").size());
		application.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, GameLibrary.count());
	}

	@Test
	public void anAlarmWaitsUntilTheGameOpensAgainAndABroadcastGoesOutAtOnce() throws Exception {
		ActivityController<ThePlayerAndroid> game = Game.start(false);
		AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		// The last argument is in seconds: 600 puts the alarm 600000 ms ahead, checked within a
		// 1000 ms tolerance.
		ThePlayerAndroid.setAlarm("행복한 피아니스트", "공연이 시작됩니다", 600);
		Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());
		assertEquals("공연이 시작됩니다", alarm.getStringExtra("alarm_message"));
		assertEquals(600000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - ShadowSystem.currentTimeMillis(), 1000);
		// After pause and resume no alarm remains scheduled.
		game.pause().resume();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		// sendBroadcast schedules an alarm of its own; firing its PendingIntent and idling the
		// looper must start an activity for the market URL.
		ThePlayerAndroid.sendBroadcast("Market", "market://details?id=com.ralnomex.theplayer");
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.ralnomex.theplayer", shadowOf(application).getNextStartedActivity().getDataString());
	}

	@Test
	public void backShowsTheExitDialogWhoseExitEndsTheGame() throws Exception {
		ThePlayerAndroid game = Game.start(false).get();
		// Back opens the MarblePop exit dialog, whose exit button must finish the activity and end
		// the IgawCommon session.
		game.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.marblepop_exitview_exitbutton).performClick();
		assertTrue(game.isFinishing());
		assertTrue(IgawCommon.calls.contains("endSession"));
	}

	@Test
	public void onCallDestroyFinishes() throws Exception {
		ThePlayerAndroid game = Game.start(false).get();
		ThePlayerAndroid.onCallDestroy();
		assertTrue(game.isFinishing());
	}

	@Test
	public void theDeviceCalls() throws Exception {
		ThePlayerAndroid game = Game.start(false).get();
		((AudioManager) game.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		assertTrue(ThePlayerAndroid.getHeadsetStatus());
		// setVibrator vibrates for 200 ms.
		ThePlayerAndroid.setVibrator();
		assertEquals(200, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// makeChildrenFolder creates nested folders under the app's files directory.
		ThePlayerAndroid.makeChildrenFolder("save/slot1");
		assertTrue(new File(game.getFilesDir(), "save/slot1").isDirectory());
		long before = System.currentTimeMillis();
		// setSleep must block the calling thread for at least the given milliseconds.
		ThePlayerAndroid.setSleep(100);
		assertTrue(System.currentTimeMillis() - before >= 100);

		InputMethodManager keyboard = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard shown by onSetEditTextInput must be hidden again by
		// onHideEditTextInput.
		ThePlayerAndroid.onSetEditTextInput();
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		ThePlayerAndroid.onHideEditTextInput();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void integrityChecksRunForTheLocalUser() throws Exception {
		Game.signedIn();
		ThePlayerAndroid.initNMSS();
		// After initNMSS, setting the cert value must run NmssSa with the signed-in user's id and
		// leave a cert value of 64 lowercase hex digits.
		ThePlayerAndroid.setNMSSCertValue("seed");
		assertTrue(NmssSa.calls.contains("run 88001234"));
		assertTrue(ThePlayerAndroid.getNMSSCertValue().matches("[0-9a-f]{64}"));
		// DetectAppFalsification passes true, true to detectApkIntgError.
		ThePlayerAndroid.DetectAppFalsification();
		assertTrue(NmssSa.calls.contains("detectApkIntgError true true"));
	}

	@Test
	public void theOfferWallReportsItsCloseAndGivesTheRewardsEarned() throws Exception {
		Game.signedIn();
		// The offer wall takes the signed-in user's id as its user id.
		ThePlayerAndroid.onSetAdpopcornInfo();
		assertTrue(IgawCommon.calls.contains("setUserId 88001234"));
		// With no reward queued, opening the wall only reports adpopcornClose and shows the "there
		// is no Item" toast.
		ThePlayerAndroid.onOpenAdpopcorn();
		Game.heard("adpopcornClose", 1);
		assertEquals("there is no Item", ShadowToast.getTextOfLatestToast());

		// The queued reward reaches the game through adpopcornReward: true, then the queued
		// strings in a new order; index 5 is the value that must then go to didGiveRewardItem, and
		// index 7 is the amount 30.
		IgawAdpopcorn.queueReward("campaign-7", "첫 공연", "gold", "골드", 30);
		ThePlayerAndroid.onOpenAdpopcorn();
		java.util.List<Object> reward = Game.heard("adpopcornReward", 1);
		assertEquals(Arrays.asList(true, "gold", "첫 공연", "campaign-7", "골드"), reward.subList(0, 5));
		assertEquals(30, reward.get(7));
		assertTrue(IgawCommon.calls.contains("didGiveRewardItem " + reward.get(5)));
	}
}
