package net.zalvovan.m.marblepop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.HttpConnector;

import org.apache.http.HttpResponse;

class Network {

	/**
	 * Writes the bitmap as JPEG at quality 100 into app-private storage under filename, replacing
	 * any file already there. On an error the stream is closed and the file deleted, so an empty
	 * or partial file is not read later as the cached image.
	 */
	private static void saveBitmapToFile(Context context, String filename, Bitmap bitmap) {
		File file = null;
		OutputStream out = null;
		
		try {
			file = new File(context.getFilesDir(), filename);
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				throw new IOException("bitmap not written: " + filename);
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				out.close();
			} catch (Exception closeError) {
				// out is null when the file could not be opened
			}
			if (file != null) {
				file.delete();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static void requestBitmap(final Context context, final String url,
			final GetBitmapListener getBitmapListener) {
		// The download runs on a new thread, so the listener gets its call off the UI thread, with
		// 0 and the bitmap or -1 and null.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Log.e("test", "requestBitmap");
					HttpConnector httpconnnector = new HttpConnector(url, "GET");
					HashMap<String, String> httpData = new HashMap<String, String>();
					HttpResponse httpResponse = httpconnnector.execute(httpData);
					// decodeStream gives null for data it cannot read; that null then reaches
					// saveBitmapToFile and its exception is caught there, and the listener hears -1.
					Bitmap bitmap = BitmapFactory.decodeStream(httpResponse.getEntity().getContent());
					int index = url.lastIndexOf('/');
					String fileName = url.substring(index + 1);
					saveBitmapToFile(context, fileName, bitmap);

					Log.e("test", "getBitmapListener.onGetGMC2(0, bitmap)");
					getBitmapListener.onGetGMC2(bitmap != null ? 0 : -1, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("test", "Exception e");
					getBitmapListener.onGetGMC2(-1, null);
				}
			}
		});
		thread.start();
	}
	
	
	/**
	 * A cached file is decoded and handed over at once on the caller's thread; otherwise the image
	 * is downloaded in the background.
	 */
	public static void getBitmap(Context context, String url, 
			GetBitmapListener getBitmapListener)
	{
		int index = url.lastIndexOf('/');
		String fileName = url.substring(index + 1);

		//이미지 로딩
		File file = new File(context.getFilesDir(), fileName);
				
		if (file != null && file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + fileName);
			getBitmapListener.onGetGMC2(0, bitmap);
		} else {
			requestBitmap(context, url, getBitmapListener);			
		}
	}
	

	
	public static void requestMarblePopInfo(Context context, String url , 
			 HttpConnector.HttpCallback httpCallback) {
		// Query values are appended without URL encoding, so they must not hold '&', '=' or
		// spaces.
		StringBuffer uri = new StringBuffer();
		uri.append(url);
		uri.append("?gameCode=");
		uri.append(Session.getGameCode());
		uri.append("&version=");
		uri.append(Utils.getAppVersion(context));
		uri.append("&market=");
		uri.append(Session.getMarket());
		uri.append("&userId=");
		uri.append(MarblePop.getUserKey());
		uri.append("&platform=");
		uri.append(Session.getSignType());

		final HttpConnector httpconnnector = new HttpConnector(uri.toString(),
				"GET");

		// The timeout is 5000 ms, which is 5 seconds.
		httpconnnector.setconnectionTimeout(5000);
		httpconnnector.addHeader("marblepop_version", MarblePop.getVersion());
		
		HashMap<String, String> getParam = new HashMap<String, String>();
		if (Session.isLogging()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Request MarblePop Info\n");
			buffer.append("URI : ");
			buffer.append(uri.toString());
			buffer.append("\n");

			buffer.append("Method : ");
			buffer.append("GET");
			buffer.append("\n");
			Log.i("Zalvovan.Popup", "url " + buffer.toString());
		}
		httpconnnector.execute(context, getParam, httpCallback);
	}	
}
