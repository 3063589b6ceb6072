package com.kakao.example.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Kakao SDK sample's splash screen (a sign-in service's sample, not rebuilt here):
 * it opens the game's activity and closes. The game's activity is named, not linked, so this
 * builds on its own.
 */
public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent().setClassName(this, "com.ralnomex.theplayer.ThePlayerAndroid"));
		finish();
	}
}
