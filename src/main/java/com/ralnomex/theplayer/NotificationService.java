/*
 * Turns a started intent's alarm_title and alarm_message extras into a status-bar notification,
 * choosing the style from a two-character prefix on the message. onStart strips "#1" or "#2" and
 * routes to a big-picture notification, posted after a banner image loads asynchronously, or to a
 * big-text one; any other message goes through showNotification's custom layout. Every method
 * posts under notification id 0 and opens SplashActivity through a PendingIntent with request code
 * 0, so a new notification replaces the previous one. The static mManager field links
 * showNotification to cancelNotification.
 */
package com.ralnomex.theplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.kakao.example.android.activity.SplashActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class NotificationService extends Service {

    /**
     * Banner fetched for "#1" messages; once loaded, the bitmap becomes the expanded picture.
     */
    private final String PUSH_BANNER_IMAGE_URL = "http://img.cdn.example/Live/Banner/banner_gcm.jpg";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound; all work happens in
        // onStart.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent is ignored and nothing is posted.
        if (intent != null) {
            Bundle extras = intent.getExtras();
    		final String title = extras.getString("alarm_title");
            String message = extras.getString("alarm_message");
            // Prefix routing example: "#1Sale today" shows "Sale today" under the banner, "#2Sale
            // today" shows the same text in big-text style, and "Sale today" with no prefix goes
            // to showNotification unchanged.
            if (message.startsWith("#1")) {
                final String bigPictureMessage = message.substring(2);
                ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
                // Loading is asynchronous, so the notification is posted from a listener callback
                // after onStart has already returned.
                ImageLoader.getInstance().init(config);
                // A banner that fails to load leaves the message as a big-text notification.
                ImageLoader.getInstance().loadImage(PUSH_BANNER_IMAGE_URL, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // title and bigPictureMessage are final so that this anonymous listener
                        // can capture them.
                        notificationWithBigPicture(getApplicationContext(), title, bigPictureMessage, R.drawable.icon, loadedImage, SplashActivity.class);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        notificationWithBigText(getApplicationContext(), title, bigPictureMessage, R.drawable.icon, SplashActivity.class);
                    }
                });
            } else if (message.startsWith("#2")) {
                String bigTextMessage = message.substring(2);
                notificationWithBigText(getApplicationContext(), title, bigTextMessage, R.drawable.icon, SplashActivity.class);
            } else {
                showNotification(title, message);
            }
        	// Logs with the title as the tag and the message as the text.
        	Log.i(title, message);
    	}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Builds a notification whose collapsed view is the custom push layout with title and message
     * filled into its two text views, plus the app icon as large icon, vibration and the bundled
     * alarm sound.
     */
    void notificationWithColorFont(Context context, String aTitle, String aMessage, int aSmallImageID, Class<?> cls) {
    	 
		Bitmap bm_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.push);
		Intent resultIntent = new Intent(context, cls);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across these
		// notifications, refreshing its extras rather than creating another.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setAutoCancel(true)
		.setSmallIcon(aSmallImageID)
		.setLargeIcon(bm_icon)
		.setTicker(aTitle)
		.setContentTitle(aTitle)
		.setContentText(aMessage)
		.setContentIntent(resultPendingIntent)
		.setContent(contentView);
		// The RemoteViews object already handed to setContent is filled here, before build() is
		// called.
		contentView.setTextViewText(R.id.push_title, aTitle);
		contentView.setTextViewText(R.id.push_message, aMessage);
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		// The sound URI is the package name plus the raw resource id, which addresses the alarm
		// tone bundled with the app.
		builder.setSound(Uri.parse("android.resource://com.ralnomex.theplayer/" + R.raw.hpalarm));
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 is shared by every method here, so this replaces any notification this service
		// showed earlier.
		manager.notify(0, builder.build());
    }

    /**
     * The expanded view shows aBigPicture under aTitle with aMessage as its summary; the collapsed
     * view shows the same title and message. PRIORITY_MAX ranks it above lower-priority
     * notifications.
     */
    void notificationWithBigPicture(Context context, String aTitle, String aMessage, int aSmallImageID, Bitmap aBigPicture, Class<?> cls) {
		
		Intent resultIntent = new Intent(context, cls);
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(aSmallImageID)
		.setTicker(aTitle)
		.setContentTitle(aTitle)
		.setContentText(aMessage)
		.setAutoCancel(true);
		NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
		style.setBigContentTitle(aTitle);
		style.setSummaryText(aMessage);
		style.bigPicture(aBigPicture);
		builder.setStyle(style);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setContentIntent(pendingNotificationIntent);
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(Uri.parse("android.resource://com.ralnomex.theplayer/" + R.raw.hpalarm));
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(0, builder.build());

    }

    /**
     * The expanded view shows all of aMessage wrapped over several lines, under aTitle, with a
     * fixed summary line. It is used for "#2" messages and when the "#1" banner fails to load.
     */
    void notificationWithBigText(Context context, String aTitle, String aMessage, int aSmallImageID, Class<?> cls) {
    	 
		Bitmap bm_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
    	
		Intent resultIntent = new Intent(context, cls);
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(aSmallImageID)
		.setLargeIcon(bm_icon)
		.setTicker(aTitle)
		.setContentTitle(aTitle)
		.setContentText(aMessage)
		.setAutoCancel(true);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.setSummaryText("CJ E&M");
		style.setBigContentTitle(aTitle);
		style.bigText(aMessage);
		builder.setStyle(style);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setContentIntent(pendingNotificationIntent);
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(Uri.parse("android.resource://com.ralnomex.theplayer/" + R.raw.hpalarm));
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(0, builder.build());    	

    }
    
    
    /**
     * Static, so it keeps the manager set by the last showNotification call for cancelNotification
     * to use.
     */
    private static NotificationManager mManager;
	/**
	 * Kept as a field after showNotification fetches it.
	 */
	Vibrator vibrator;
    /**
     * Builds a Notification object field by field: a custom notify layout holding the icon, subj
     * and msg, a tap intent to SplashActivity, auto-cancel and the bundled sound. Vibration is
     * started directly here, not through notification defaults.
     */
    public void showNotification(String subj, String msg) {
    	
    	getApplicationContext();
    	mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(1000);	// 1초동안 진동
    	
		Notification notification = new Notification(R.drawable.icon, "행복한 피아니스트", System.currentTimeMillis());
		
		Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing SplashActivity forward and delivers the
		// intent to it, rather than stacking a new copy.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.contentIntent = contentIntent;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notify);
		contentView.setImageViewResource(R.id.image, R.drawable.icon);
		contentView.setTextViewText(R.id.title, subj);
		contentView.setTextViewText(R.id.text, msg);
		notification.contentView = contentView;
		
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.sound = Uri.parse("android.resource://com.ralnomex.theplayer/" + R.raw.hpalarm);
		notification.iconLevel = 0;
		
		mManager.notify(0, notification);
		
	}
	
	/**
	 * Depends on mManager having been set by showNotification in this process. It removes all of
	 * this app's notifications, not only id 0.
	 */
	public void cancelNotification() {
		mManager.cancelAll();
	}
	
}
