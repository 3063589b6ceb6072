package com.ralnomex.theplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Receives an intent with a "type" and a "string" extra and opens the string as a link when type
 * is "Market"; any other type is only logged.
 */
public class CommonReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String type = intent.getStringExtra("type");
		String str = intent.getStringExtra("string");
		
		Log.i(type, str);
		
		if (type != null && type.equals("Market")) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse(str));
			// only activities that accept links from outside may handle it
			marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			// Clearing component and selector leaves the choice of handler to the system's
			// resolution of the URI and category.
			marketIntent.setComponent(null);
			marketIntent.setSelector(null);
			// started from a receiver, so it needs its own task
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(marketIntent);
		}
	}
	
}
