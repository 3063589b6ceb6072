/*
 * Fetches a JSON list of banner entries, picks one at random weighted by "probability", downloads
 * its image and puts a banner view into the given layout. loadBanner starts a chain of two
 * background threads: getResponseBanner makes the GET request and picks an entry, then
 * downloadImage decodes that entry's image into bitmap. Each path ends by reporting a ResultImpl
 * to the stored listener. showBanner and removeBanner run on the UI thread and use the fields
 * filled by the load, so they belong after a successful result. Showing also sends a tracking log
 * through completeBanner.
 */
package net.zalvovan.m.banner.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import net.zalvovan.m.banner.Banner;
import net.zalvovan.m.banner.BannerConstant;
import net.zalvovan.m.banner.layout.BannerLayoutBottom;
import net.zalvovan.m.banner.layout.BannerLayoutTop;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.logtracking.LogTracking;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class BannerImpl {
	Activity activity;
	Banner.BannerLocation bannerLocation;
	RelativeLayout mainRelativeLayout;
	private BannerLayoutTop bannerLayoutTop;
	private BannerLayoutBottom bannerLayoutBottom;
	String bannerUrl;
	String gameCode;
	private String horizontalPartBannerUrl;
	private String bannerLinkUrl;
	/**
	 * Sum of every entry's probability in the last response; it is the upper bound of the random
	 * draw.
	 */
	private int probabilityBanner = 0;
	private Banner.BannerDefaultImage bannerDefaultImage;
	private BannerLoadListener bannerLoadListener;
	private int bannerBackgroundResource = 0;
	private int bannerUpButtongroundResource = 0;
	private int bannerDownButtondResource = 0;
	/**
	 * Written by the download thread and read by showBanner when it builds the layout.
	 */
	private Bitmap bitmap;
	private SettingConfig config;
	String marketType;
	
	
	/**
	 * Only stores its arguments; nothing touches the network until loadBanner.
	 */
	public BannerImpl(Activity activity, SettingConfig config,  Banner.BannerLocation bannerLocation, RelativeLayout mainRelativeLayout, String bannerUrl, String gameCode, int bannerBackgroundResource, int bannerUpButtongroundResource, int bannerDownButtondResource, Banner.BannerDefaultImage bannerDefaultImage, String marketType) {
		this.activity = activity;
		this.bannerLocation = bannerLocation;
		this.mainRelativeLayout = mainRelativeLayout;
		this.bannerUrl = bannerUrl;
		this.gameCode = gameCode;
		this.bannerBackgroundResource = bannerBackgroundResource;
		this.bannerUpButtongroundResource = bannerUpButtongroundResource;
		this.bannerDownButtondResource = bannerDownButtondResource;
		this.bannerDefaultImage = bannerDefaultImage;
		this.config = config;
		this.marketType = marketType;
	}
	
	public void loadBanner(BannerLoadListener bannerLoadListener) {
		// Stored before the thread starts, because every result path calls it.
		this.bannerLoadListener = bannerLoadListener;
		getResponseBanner();
	}
	
	/**
	 * Returns the host app's versionName, or "" if the package lookup fails. It is sent as the
	 * "version" parameter.
	 */
	public String getAppVer() {
		String curVerSion = "";
		try {
			Context context = activity.getApplicationContext();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			curVerSion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return curVerSion;
	}
	
	/**
	 * Every path ends with one onLoad call, made from a background thread, except the success
	 * path, which hands off to downloadImage; a failed request returns right after its 69634.
	 */
	private void getResponseBanner() {
		final Thread httpThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String responseData = null;
				HttpConnector httpConnector = new HttpConnector(bannerUrl,
						"GET");
				
				// The unit of the timeout depends on HttpConnector.
				httpConnector.setconnectionTimeout(5000);
				// The query holds the game code, "android", the market string and the app version.
				HashMap<String, String> requestParam = new HashMap<String, String>();
				requestParam.put("gameCode", gameCode);
				requestParam.put("osType", "android");
				requestParam.put("market", marketType);
				requestParam.put("version", getAppVer());

				try {
					HttpResponse response = httpConnector
							.execute(requestParam);
					
					responseData = EntityUtils
							.toString(response.getEntity());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Result result = new ResultImpl(69634, e.getMessage());
					bannerLoadListener.onLoad(result);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					Result result = new ResultImpl(69634, e.getMessage());
					bannerLoadListener.onLoad(result);
					return;
				}
				
				if (responseData != null) {
					Log.d("test", "responseData" +responseData);
					try {
						JSONArray responseDataJsonJSONArray = new JSONArray(responseData);
						// a second load on the same instance starts afresh, with no total or pick of the first
						probabilityBanner = 0;
						horizontalPartBannerUrl = null;
						
						// Entries without a probability count as 0 through optInt. For example,
						// probabilities 30 and 70 give a total of 100.
						for (int i = 0; i < responseDataJsonJSONArray.length(); i++) {
							int probability = responseDataJsonJSONArray.getJSONObject(i).optInt("probability");
							probabilityBanner += probability;
						}
						
						// pick one banner, weighted by its "probability" value
						Random random = new Random();
						int randomNumber = 0;
						// nextInt needs a positive bound, so a total of 0 leaves the draw at 0.
						// Then no entry satisfies 0 < 0, nothing is picked, and the result is
						// 65537.
						if (probabilityBanner != 0) {
							randomNumber = random.nextInt(probabilityBanner);
						}

						int cumulativeProbability = 0;
						// With 30 and 70, a draw of 0 to 29 stops at the first entry (0 < 30), and
						// a draw of 30 to 99 stops at the second (cumulative 100).
						for (int i = 0; i < responseDataJsonJSONArray.length(); i++) {
							int probability = responseDataJsonJSONArray.getJSONObject(i).optInt("probability");
							cumulativeProbability += probability;
							
							if (randomNumber < cumulativeProbability) {
								// optString returns "" rather than null for a missing key, so the
								// null check below only catches the case where no entry was
								// picked.
								horizontalPartBannerUrl = responseDataJsonJSONArray.getJSONObject(i).optString("horizontalPartBannerUrl");
								bannerLinkUrl = responseDataJsonJSONArray.getJSONObject(i).optString("linkUrl");
								break;
							}
						}
						
						if (horizontalPartBannerUrl != null) {
							downloadImage();
						} else {
							Result result = new ResultImpl(65537, "banner image is null");
							bannerLoadListener.onLoad(result);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						Result result = new ResultImpl(69634, e.getMessage());
						bannerLoadListener.onLoad(result);
					}
				} else {
					Result result = new ResultImpl(69633, "http error : response is null");
					bannerLoadListener.onLoad(result);
				}
			}
		});
		httpThread.start();
	}
	
	/**
	 * Runs on a second background thread, because opening the URL is blocking network I/O.
	 */
	private void downloadImage() {
		Thread httpThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				 try {
			        InputStream in = new URL(horizontalPartBannerUrl).openStream();
				        // decodeStream returns null for data it cannot decode, which gives 69633.
				        // A thrown exception, such as a bad URL or failed connection, gives 69634
				        // instead.
				        bitmap = BitmapFactory.decodeStream(in);
				        
				        if (bitmap != null) {
				            Result result = new ResultImpl(0, "success");
				            bannerLoadListener.onLoad(result);
				        } else {
				        	Result result = new ResultImpl(69633, "bitmap image download failed");
				            bannerLoadListener.onLoad(result);
				        }
			    } catch (Exception e) {
			        e.printStackTrace();
			        Result result = new ResultImpl(69634, e.getMessage());
			        bannerLoadListener.onLoad(result);
			    }
			}
		});
		
		httpThread.start();
	}
	
	/**
	 * These setters only change fields. They take effect when showBanner next builds a layout.
	 */
	public void setBannerLocation(Banner.BannerLocation bannerLocation) {
		this.bannerLocation = bannerLocation;
	}
	
	public void setBannerDefaultImage(Banner.BannerDefaultImage bannerImage) {
		this.bannerDefaultImage = bannerImage;
	}
	
	public void setBannerBackgroundResource(int resource) {
		this.bannerBackgroundResource = resource;
	}
	
	public void setBannerUpButtonResource(int resource) {
		this.bannerUpButtongroundResource = resource;
	}
	
	public void setBannerDownButtonResource(int resource) {
		this.bannerDownButtondResource = resource;
	}
	
	/**
	 * Each call builds a new layout from the current settings and the downloaded bitmap and adds
	 * it to the main layout. The field for that position keeps only the newest view.
	 */
	public void showBanner() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				switch (bannerLocation) {
				case TOP_LANDSCAPE:
				case TOP_PORTRAIT:
					bannerLayoutTop = new BannerLayoutTop(activity, config, bitmap, bannerLocation, bannerBackgroundResource, bannerUpButtongroundResource, bannerDownButtondResource, bannerLinkUrl, bannerDefaultImage, horizontalPartBannerUrl);
					mainRelativeLayout.addView(bannerLayoutTop);
					// The tracking log is sent only after the view is added, once per show.
					completeBanner();
					break;
				case BOTTOM_LANDSCAPE:
				case BOTTOM_PORTRAIT:
					bannerLayoutBottom = new BannerLayoutBottom(activity,config, bitmap, bannerLocation, bannerBackgroundResource, bannerUpButtongroundResource, bannerDownButtondResource, bannerLinkUrl, bannerDefaultImage, horizontalPartBannerUrl);
					mainRelativeLayout.addView(bannerLayoutBottom);
					completeBanner();
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Sends one tracking log with the chosen image URL as its description, using the game code,
	 * client id and channel kept in Banner.
	 */
	public void completeBanner() {
		HashMap<String, String> networkMap = new HashMap<String, String>();
		networkMap.put("logType", BannerConstant.LOGTYPE);
		networkMap.put("appId", Banner.getZalvovanGameCode());
		networkMap.put("behaviorType", "0");
		networkMap.put("trackingCategory", "2");
		networkMap.put("trackingDesc", horizontalPartBannerUrl);
		networkMap.put("domainCategory", BannerConstant.DomainCategory);
		// clientId is left out when null, but channel is always put, even if null.
		if(Banner.getClientId()!= null)networkMap.put("clientId", Banner.getClientId());
		networkMap.put("channel", Banner.getChannel());
		LogTracking.call(activity, config, networkMap);
	}
	
	public void removeBanner() {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Chooses the field to remove by the current bannerLocation, so it removes the
				// view kept for that position.
				switch (bannerLocation) {
				case TOP_LANDSCAPE:
				case TOP_PORTRAIT:
					mainRelativeLayout.removeView(bannerLayoutTop);
					break;
				case BOTTOM_LANDSCAPE:
				case BOTTOM_PORTRAIT:
					mainRelativeLayout.removeView(bannerLayoutBottom);
					break;
				default:
					break;
				}
			}
		});
	}
}
