/*
 * Lifecycle callbacks mirroring an Android Activity's, through which a sign screen's controller is
 * driven; only onCreate receives the Activity.
 */
package net.zalvovan.m.sign.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface SignController {

	void onCreate(Activity activity, Bundle savedBundle);
	void onResume();
	void onPause();
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onBackPressed();

}
