/*
 * Exercises the Kakao calls that ThePlayerAndroid exposes to the game. Each test starts with
 * Game.start, with or without a saved session, and checks the native result calls the game
 * receives and the tokens kept in the test Kakao preferences. Login, logout, cancel, unregister,
 * the local user, friends and messages are covered, including repeat calls that fail once the
 * session is gone.
 */
package com.ralnomex.theplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.AppEventsLogger;
import com.igaworks.IgawCommon;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import game.GameLibrary;

@RunWith(RobolectricTestRunner.class)
public class ThePlayerAndroidKakaoTest {
	/**
	 * These preferences hold the access token that the logout and login tests read.
	 */
	private final SharedPreferences tokens = RuntimeEnvironment.getApplication().getSharedPreferences("test.kakao.auth.pref.key", Context.MODE_PRIVATE);

	@Test
	public void aSavedSessionLogsInAtOnce() throws Exception {
		Game.start(true);
		ThePlayerAndroid.kakaoLogin();
		assertEquals(Arrays.asList(true), Game.heard("kakaoLoginResult", 1));
		// A successful login is also recorded as the KaKaoTalkConnectSuccess first-time event.
		assertTrue(IgawCommon.calls.contains("firstTimeExperience KaKaoTalkConnectSuccess"));
	}

	@Test
	public void afterALogoutTheLoginFlowKeepsTheNewTokens() throws Exception {
		Game.start(true);
		ThePlayerAndroid.kakaoLogout();
		assertEquals(Arrays.asList(true), Game.heard("kakaoLogoutResult", 1));
		// Logout removes the saved access token, and a second logout, with no session left,
		// reports false.
		assertNull(tokens.getString("access_token", null));
		ThePlayerAndroid.kakaoLogout();
		assertEquals(Arrays.asList(false), Game.heard("kakaoLogoutResult", 2));

		ThePlayerAndroid.kakaoLogin();
		// Game.start cleared the recorded calls, so this is still the first login result.
		assertEquals(Arrays.asList(true), Game.heard("kakaoLoginResult", 1));
		assertTrue(tokens.getString("access_token", "").startsWith("access-"));
		// Differing from access-saved shows that a new token was issued rather than the old one
		// kept.
		assertFalse(tokens.getString("access_token", "").equals("access-saved"));
	}

	@Test
	public void withoutASessionTheFirstLoginFailsIntoTheIntroAndTheNextCancels() throws Exception {
		Game.start(false);
		// before the game has created its popups
		ThePlayerAndroid.kakaoLogin();
		assertEquals(Arrays.asList(false), Game.heard("kakaoLoginResult", 1));
		// Exactly one logEvent call has been recorded by this point.
		assertEquals(1, AppEventsLogger.calls.stream().filter(call -> call.startsWith("logEvent ")).count());
		assertTrue(ThePlayerAndroid.kakaoIsAutoLogin());
		// No logout has been reported after the first failed login.
		assertTrue(GameLibrary.received("kakaoLogoutResult").isEmpty());

		ThePlayerAndroid.kakaoLogin();
		assertEquals(Arrays.asList(false), Game.heard("kakaoLoginResult", 2));
		// The second login without a session reports a failed login and also a logout.
		assertEquals(Arrays.asList(true), Game.heard("kakaoLogoutResult", 1));
	}

	@Test
	public void aCancelledLoginLeavesNoSession() throws Exception {
		Game.start(true);
		ThePlayerAndroid.kakaoLoginCancel();
		assertEquals(Arrays.asList(true), Game.heard("kakaoLogoutResult", 1));
		ThePlayerAndroid.kakaoLocalUser();
		// After the cancel, asking for the local user reports error code -401.
		assertEquals(Arrays.asList(-401), Game.heard("kakaoInfoErrorCode", 1));
	}

	@Test
	public void unregisterEndsTheSession() throws Exception {
		Game.start(true);
		ThePlayerAndroid.kakaoUnregister();
		assertEquals(Arrays.asList(true), Game.heard("kakaoUnregisterResult", 1));
		ThePlayerAndroid.kakaoUnregister();
		// The second unregister reports false because the session has already ended.
		assertEquals(Arrays.asList(false), Game.heard("kakaoUnregisterResult", 2));
	}

	@Test
	public void theLocalUserIsReportedWithItsOwnFields() throws Exception {
		Game.signedIn();
		// In order: success, id, nickname, two image URLs, then a boolean and a string flag.
		assertEquals(Arrays.asList(true, "88001234", "피아노왕", "http://profile.kakao.example/88001234.png",
				"http://profile.kakao.example/88001234_s.png", false, "true"), GameLibrary.received("kakaoLocalUserResult").get(0));
	}

	@Test
	public void friendsComeWithTheirCountsAndShortNicknames() throws Exception {
		Game.start(true);
		ThePlayerAndroid.kakaoFriends();
		assertEquals(Arrays.asList(true), Game.heard("kakaoFriendsResult", 1));
		// The two counts together give three indexes, 0 to 2, which the friend lookups below read.
		assertEquals(2, ThePlayerAndroid.kakaoGetAppFriendsCount());
		assertEquals(1, ThePlayerAndroid.kakaoGetFriendsCount());
		assertEquals("88002001", ThePlayerAndroid.kakaoFriendInfo(0, "id"));
		// Long nicknames come back shortened with a trailing "...", and short ones such as Mina
		// come back unchanged.
		assertEquals("건반위의고...", ThePlayerAndroid.kakaoFriendInfo(0, "nickname"));
		assertEquals("MoonlightSo...", ThePlayerAndroid.kakaoFriendInfo(1, "nickname"));
		assertEquals("Mina", ThePlayerAndroid.kakaoFriendInfo(2, "nickname"));
		assertEquals("true", ThePlayerAndroid.kakaoFriendInfo(1, "message_blocked"));
		assertEquals("false", ThePlayerAndroid.kakaoFriendInfo(2, "supported_device"));
	}

	@Test
	public void aFriendsErrorIsReportedAsFailedWithNoAppFriends() throws Exception {
		Game.start(false);
		ThePlayerAndroid.kakaoFriends();
		assertEquals(Arrays.asList(false), Game.heard("kakaoFriendsResult", 1));
		// After the error, no app friends are counted.
		assertEquals(0, ThePlayerAndroid.kakaoGetAppFriendsCount());
	}

	@Test
	public void aMessageReachesAFriendUnlessBlockedOrUnknown() throws Exception {
		Game.start(true);
		ThePlayerAndroid.kakaoSendMessage("88002001", "같이 연주해요");
		assertEquals(Arrays.asList(true), Game.heard("kakaoSendMessageResult", 1));
		ThePlayerAndroid.kakaoSendMessage("88002002", "같이 연주해요");
		// 88002002 fails with -530 and the id "1" fails with -101. Both go through the error
		// callback, whose calls are counted separately from the success callback's.
		assertEquals(Arrays.asList(-530), Game.heard("kakaoSendMessageErrorResult", 1));
		ThePlayerAndroid.kakaoSendMessage("1", "같이 연주해요");
		assertEquals(Arrays.asList(-101), Game.heard("kakaoSendMessageErrorResult", 2));
	}
}
