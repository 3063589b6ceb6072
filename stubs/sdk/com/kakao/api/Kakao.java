package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK's client (a sign-in and social service, not rebuilt here). The tokens
 * are kept in memory and handed to the token listener: login issues a fresh pair, logout and
 * unregister clear them. The local user, the friends and the receivers of messages come from
 * stubs/data/kakao.json. Every answer reaches the handler on its looper; errors carry a Kakao status:
 * STATUS_INVALID_TOKEN without a session, STATUS_UNKNOWN_USER for a receiver who is no friend,
 * STATUS_MESSAGE_BLOCKED for a friend who blocks messages.
 */
public class Kakao {
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_UNKNOWN_USER = -101;
	public static final int STATUS_INVALID_TOKEN = -401;
	public static final int STATUS_MESSAGE_BLOCKED = -530;

	public interface KakaoTokenListener {
		void onSetTokens(String accessToken, String refreshToken);
	}

	private KakaoTokenListener tokenListener;
	private String accessToken;
	private String refreshToken;

	public void setTokenListener(KakaoTokenListener tokenListener) {
		this.tokenListener = tokenListener;
	}

	public void setTokens(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public boolean hasTokens() {
		return accessToken != null && accessToken.length() > 0 && refreshToken != null && refreshToken.length() > 0;
	}

	/** The person signs in at once: a fresh token pair goes to the token listener. */
	public void login(Activity activity, KakaoResponseHandler handler) {
		issueTokens("access-" + UUID.randomUUID(), "refresh-" + UUID.randomUUID());
		answer(handler, 200, STATUS_SUCCESS, status(STATUS_SUCCESS));
	}

	/** Sign-in here starts no screen of its own, so no activity result is the client's. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
		return false;
	}

	public void logout(KakaoResponseHandler handler) {
		if (session(handler)) {
			issueTokens(null, null);
			answer(handler, 200, STATUS_SUCCESS, status(STATUS_SUCCESS));
		}
	}

	public void unregister(KakaoResponseHandler handler) {
		if (session(handler)) {
			issueTokens(null, null);
			answer(handler, 200, STATUS_SUCCESS, status(STATUS_SUCCESS));
		}
	}

	public void localUser(KakaoResponseHandler handler) {
		if (session(handler)) {
			answer(handler, 200, STATUS_SUCCESS, data().optJSONObject("me"));
		}
	}

	public void friends(KakaoResponseHandler handler) {
		if (session(handler)) {
			JSONObject data = data();
			JSONArray appFriends = data.optJSONArray("app_friends_info");
			JSONArray friends = data.optJSONArray("friends_info");
			try {
				answer(handler, 200, STATUS_SUCCESS, status(STATUS_SUCCESS)
						.put("app_friends_info", appFriends).put("friends_info", friends)
						.put("app_friends_count", String.valueOf(appFriends.length()))
						.put("friends_count", String.valueOf(friends.length())));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Sends a message to a friend (appMessage: as a message of the app rather than an invitation). */
	public void sendMessage(Context context, KakaoResponseHandler handler, String receiverId, boolean appMessage, String message) {
		if (session(handler)) {
			for (JSONObject friend : parseFriendsInfo(data())) {
				if (friend.optString("id").equals(receiverId)) {
					if (friend.optBoolean("message_blocked")) {
						answer(handler, 400, STATUS_MESSAGE_BLOCKED, status(STATUS_MESSAGE_BLOCKED));
					} else {
						System.out.println("kakao: " + (appMessage ? "message" : "invitation") + " to " + receiverId + ": " + message);
						answer(handler, 200, STATUS_SUCCESS, status(STATUS_SUCCESS));
					}
					return;
				}
			}
			answer(handler, 400, STATUS_UNKNOWN_USER, status(STATUS_UNKNOWN_USER));
		}
	}

	/** The friends of an answer of friends(): the app's friends first, then the others. */
	public static ArrayList<JSONObject> parseFriendsInfo(JSONObject result) {
		ArrayList<JSONObject> friends = new ArrayList<JSONObject>();
		for (String key : new String[] {"app_friends_info", "friends_info"}) {
			JSONArray list = result.optJSONArray(key);
			for (int i = 0; list != null && i < list.length(); i++) {
				friends.add(list.optJSONObject(i));
			}
		}
		return friends;
	}

	private void issueTokens(String accessToken, String refreshToken) {
		setTokens(accessToken, refreshToken);
		if (tokenListener != null) {
			tokenListener.onSetTokens(accessToken, refreshToken);
		}
	}

	private boolean session(KakaoResponseHandler handler) {
		if (!hasTokens()) {
			answer(handler, 401, STATUS_INVALID_TOKEN, status(STATUS_INVALID_TOKEN));
		}
		return hasTokens();
	}

	private static void answer(final KakaoResponseHandler handler, final int httpStatus, final int kakaoStatus, final JSONObject result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (kakaoStatus == STATUS_SUCCESS) {
					handler.onComplete(httpStatus, kakaoStatus, result);
				} else {
					handler.onError(httpStatus, kakaoStatus, result);
				}
			}
		});
	}

	private static JSONObject status(int kakaoStatus) {
		try {
			return new JSONObject().put("status", kakaoStatus);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject data() {
		try {
			return new JSONObject(new String(Files.readAllBytes(new File("stubs/data/kakao.json").toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("stubs/data/kakao.json", e);
		}
	}
}
