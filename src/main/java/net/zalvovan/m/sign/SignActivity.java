package net.zalvovan.m.sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import net.zalvovan.m.sign.controller.SignController;
import net.zalvovan.m.sign.impl.SignControllerImpl;

/**
 * Sign screen started by SignImpl; the controller does the work and sets the result. The controller
 * syncs cookies through CookieSyncManager, so the screen makes sure it exists.
 */
public class SignActivity extends Activity {
	/**
	 * One controller per activity instance; it is rebuilt with the activity and gets
	 * savedInstanceState.
	 */
	private SignController controller = new SignControllerImpl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the controller's onCreate, which already syncs cookies through
		// CookieSyncManager.
		CookieSyncManager.createInstance(this);
		controller.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.onResume();
	}

	@Override
	protected void onPause() {
		// The controller pauses before super, the reverse of onResume, while the activity is still
		// resumed.
		controller.onPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		controller.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back finishes the activity only if the controller does it.
		controller.onBackPressed();
	}
}
