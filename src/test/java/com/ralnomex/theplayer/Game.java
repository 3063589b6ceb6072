package com.ralnomex.theplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AppEventsLogger;
import com.igaworks.IgawCommon;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.zalvovan.m.Session;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.marblepop.MarblePop;
import nmss.app.NmssSa;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import game.GameLibrary;
import game.Start;
import platform.PlatformServer;

/**
 * The tests' start of the game: ThePlayerAndroid created, started and resumed as in a new process
 * (its statics and the stand-ins' records cleared), with or without a Kakao session saved earlier.
 */
public class Game {
	public static PlatformServer server;

	public static ActivityController<ThePlayerAndroid> start(boolean signedIn) throws Exception {
		server = PlatformServer.start();
		// Statics outlive the activity in the test JVM, so they are reset as a new process would
		// have them.
		ThePlayerAndroid.me = null;
		ThePlayerAndroid.kakaoUserID = "";
		ThePlayerAndroid.mLocalUser = null;
		ThePlayerAndroid.friends = null;
		ThePlayerAndroid.mWebView = ThePlayerAndroid.mProvisionWebView = ThePlayerAndroid.mPersonalInfoWebView = null;
		GameLibrary.reset();
		IgawCommon.calls.clear();
		AppEventsLogger.calls.clear();
		NmssSa.calls.clear();
		IAP.setPaid(false);
		Session.clear();
		// a popup an earlier test left open fails once to close, its window being that test's
		for (int popups = 0; popups < 4; popups++) {
			try {
				MarblePop.onDestrory();
				break;
			} catch (IllegalStateException e) {
			}
		}
		if (signedIn) {
			// The session is saved before the activity is built, so its startup finds it.
			Start.session();
		}
		Start.device();
		// setup takes the activity through create, start and resume to visible.
		return Robolectric.buildActivity(ThePlayerAndroid.class).setup();
	}

	/** A start with the saved session, after the game has asked for the local user (whose id the SDK calls send). */
	public static ThePlayerAndroid signedIn() throws Exception {
		ThePlayerAndroid game = start(true).get();
		ThePlayerAndroid.kakaoLocalUser();
		heard("kakaoLocalUserResult", 1);
		return game;
	}

	/** The arguments of the last call of that native method, once the game has received `calls` of them. */
	public static List<Object> heard(final String name, final int calls) throws InterruptedException {
		// calls counts from 1: heard(name, 2) gives the second call's arguments.
		waitFor(() -> GameLibrary.received(name).size() >= calls);
		return GameLibrary.received(name).get(calls - 1);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 tries of 50 ms, about 10 s, idling the main looper so posted work runs; then
		// the assertion fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
