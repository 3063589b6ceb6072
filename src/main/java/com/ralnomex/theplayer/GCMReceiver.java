package com.ralnomex.theplayer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Asks GCM for a registration id and receives its broadcasts: a new registration id goes to
 * PreferenceSaver, a push message to NotificationService with its "title" and "message".
 */
public class GCMReceiver extends BroadcastReceiver {
	
	public static void requestRegistGCM(Context context, String senderId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		// The "app" extra carries a PendingIntent that identifies this application to the
		// registration service.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			// A registration broadcast without registration_id leaves the stored id unchanged.
			if (registrationId != null) {
				PreferenceSaver.writePushRegistrationId(context, registrationId);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			Intent service = new Intent(context, NotificationService.class);
			// The push extras are renamed to the alarm_* names that AlarmReceiver also passes on,
			// so NotificationService reads both sources alike.
			service.putExtra("alarm_title", intent.getStringExtra("title"));
			service.putExtra("alarm_message", intent.getStringExtra("message"));
			context.startService(service);
		}
	}
}
