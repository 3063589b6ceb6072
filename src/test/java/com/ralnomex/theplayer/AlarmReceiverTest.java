/*
 * Checks that firing an AlarmManager alarm makes AlarmReceiver start NotificationService with the
 * alarm's title and message extras unchanged. The alarm is set a minute ahead, and its
 * PendingIntent is sent directly through the shadow instead of waiting.
 */
package com.ralnomex.theplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	@Test
	public void theAlarmSetAlarmSchedulesStartsTheNotificationWithItsTitleAndMessage() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(application, AlarmReceiver.class);
		intent.putExtra("alarm_title", "행복한 피아니스트");
		intent.putExtra("alarm_message", "#2공연이 시작됩니다");
		AlarmManager am = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT replaces any PendingIntent already held with request code 0.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
				PendingIntent.getBroadcast(application, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

		// Sending the operation delivers the broadcast, and idling the main looper lets the
		// receiver run before the started service is read.
		shadowOf(am).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(application).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		assertEquals("행복한 피아니스트", started.getStringExtra("alarm_title"));
		assertEquals("#2공연이 시작됩니다", started.getStringExtra("alarm_message"));
	}
}
