package com.ralnomex.theplayer;

import android.content.Context;

import com.kakao.api.KakaoResponseHandler;
import com.kakao.example.android.common.KakaoManager;

/**
 * Kakao requests of the game, made through the Kakao client of KakaoManager; each answer reaches
 * the handler it is given.
 */
public class KakaoAPI {
	
	public static void me(Context context, KakaoResponseHandler handler) {
		KakaoManager.getKakao(context).localUser(handler);
	}
	
	public static void requestUnregister(Context context, KakaoResponseHandler handler) {
		KakaoManager.getKakao(context).unregister(handler);
	}
	
	public static void getFriends(Context context, KakaoResponseHandler handler) {
		KakaoManager.getKakao(context).friends(handler);
	}
	
	/**
	 * The argument order differs from the Kakao call: context and handler come first there, and
	 * appMessage comes before the message.
	 */
	public static void sendMessage(Context context, String receiverId, String message, boolean appMessage, KakaoResponseHandler handler) {
		KakaoManager.getKakao(context).sendMessage(context, handler, receiverId, appMessage, message);
	}
}
