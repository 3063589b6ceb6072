/*
 * Checks what CommonReceiver does with the type and string extras. A Market type opens the string
 * as a browsable VIEW intent, and any other type opens nothing.
 */
package com.ralnomex.theplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest {
	private final Application application = RuntimeEnvironment.getApplication();

	@Test
	public void aMarketBroadcastOpensTheLink() {
		broadcast("Market", "market://details?id=com.ralnomex.theplayer");
		Intent opened = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The string is passed through unchanged as the intent's data.
		assertEquals("market://details?id=com.ralnomex.theplayer", opened.getDataString());
		assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void anyOtherTypeOpensNothing() {
		broadcast("Notice", "http://www.developer.example/player/support.php");
		// getNextStartedActivity gives null when nothing was started, so null means the Notice
		// link was ignored.
		assertNull(shadowOf(application).getNextStartedActivity());
	}

	/** The intent ThePlayerAndroid.sendBroadcast builds. */
	private void broadcast(String type, String str) {
		Intent intent = new Intent(application, CommonReceiver.class);
		intent.putExtra("type", type);
		intent.putExtra("string", str);
		application.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so it is idled before the caller checks
		// what was started.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
