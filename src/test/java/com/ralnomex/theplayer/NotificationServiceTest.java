/*
 * Starts NotificationService with alarm_title and alarm_message extras and reads notification 0
 * from the shadow NotificationManager. A plain message uses the custom notify layout, and a
 * message starting with #2 becomes big text without the mark. A message starting with #1 becomes a
 * big picture whose banner is downloaded, so that test routes HTTP through a proxy at the test
 * server and waits for the notification. The tap targets checked open SplashActivity.
 */
package com.ralnomex.theplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kakao.example.android.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private final Application application = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void aPlainMessageShowsTheNotifyLayoutAndItsTapOpensTheSplash() {
		Notification notification = start("행복한 피아니스트", "에너지가 가득 찼어요");
		// contentView is a RemoteViews; applying it inflates the layout so its text views can be
		// read.
		View shown = notification.contentView.apply(application, new FrameLayout(application));
		assertEquals("행복한 피아니스트", ((TextView) shown.findViewById(R.id.title)).getText().toString());
		assertEquals("에너지가 가득 찼어요", ((TextView) shown.findViewById(R.id.text)).getText().toString());
		assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aBigTextMessageShowsTheTextWithoutItsMark() {
		Notification notification = start("title", "#2long text");
		assertEquals("long text", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aBigPictureMessageShowsTheBannerFetchedThroughTheProxy() throws Exception {
		PlatformServer server = PlatformServer.start();
		int seen = server.requests("/Live/Banner/banner_gcm.jpg").size();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.base.substring(server.base.lastIndexOf(':') + 1));
		try {
			start("title", "#1new stage");
			server.await("/Live/Banner/banner_gcm.jpg", seen);
			// The notification is posted only after the banner arrives, so this polls up to 200
			// times, 50 ms apart (about 10 s), idling the main looper between tries.
			for (int i = 0; i < 200 && shadowOf(manager).getNotification(0) == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			// The properties are cleared in finally so that a failed wait does not leave later
			// tests going through the proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		Notification notification = shadowOf(manager).getNotification(0);
		assertNotNull(notification);
		assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals("new stage", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
	}

	private Notification start(String title, String message) {
		Intent intent = new Intent(application, NotificationService.class).putExtra("alarm_title", title).putExtra("alarm_message", message);
		// startCommand passes flags 0 and start id 1.
		Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(manager).getNotification(0);
	}
}
