package com.kakao.api;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK's answer handler: the client delivers each answer on the looper of the
 * context the handler was made with.
 */
public abstract class KakaoResponseHandler extends Handler {
	public KakaoResponseHandler(Context context) {
		super(context.getMainLooper());
	}

	public abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

	public abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);
}
