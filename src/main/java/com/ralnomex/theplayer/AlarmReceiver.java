package com.ralnomex.theplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reached by the alarm that ThePlayerAndroid.setAlarm schedules; starts NotificationService with the
 * alarm's "alarm_title" and "alarm_message" extras.
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, NotificationService.class);
		// Copies every extra of the alarm, so NotificationService gets alarm_title and
		// alarm_message under the same names.
		service.putExtras(intent);
		context.startService(service);
	}
	
}
