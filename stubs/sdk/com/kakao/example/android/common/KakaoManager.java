package com.kakao.example.android.common;

import android.content.Context;

import com.kakao.api.Kakao;

/**
 * Stand-in for the Kakao sample's manager: it hands out the one Kakao client of the process.
 */
public class KakaoManager {
	private static Kakao kakao;

	public static synchronized Kakao getKakao(Context context) {
		if (kakao == null) {
			kakao = new Kakao();
		}
		return kakao;
	}
}
