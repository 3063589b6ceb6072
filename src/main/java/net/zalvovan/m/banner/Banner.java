/*
 * Shows a remote banner inside a caller-supplied layout through static calls. create checks the
 * game code and config, saves its arguments in static fields, turns the market enum into a string
 * and asks GMC2Controller for settings. getGMC2Listener takes the "banner_url" entry from those
 * settings, builds a BannerImpl from the saved fields and starts loading it. bannerLoadListener
 * passes the load result on to the caller's create listener. Later calls change the saved fields
 * and the live BannerImpl, and BannerImpl reads game code, channel and client id back through the
 * getters.
 */
package net.zalvovan.m.banner;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import java.util.Map;

import net.zalvovan.m.banner.impl.BannerImpl;
import net.zalvovan.m.banner.impl.BannerLoadListener;
import net.zalvovan.m.banner.impl.ResultImpl;
import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.GMC2Controller;
import net.zalvovan.m.gmc2.OnGetGMC2Listener;
import net.zalvovan.m.gmc2.SettingConfig;

public class Banner {

	private static Activity currentActivity;
	private static Context currentContext;
	/**
	 * Starts as BLACK and is passed into each new BannerImpl, so a later create keeps the last
	 * value set.
	 */
	private static Banner.BannerDefaultImage currentBannerDefaultImage = Banner.BannerDefaultImage.BLACK;
	private static SettingConfig settingConfig;
	/**
	 * Stays null until the GMC2 callback finds a banner URL, so every method below that calls
	 * banner needs that callback to have run first.
	 */
	private static BannerImpl banner;
	private static String bannerUrl = null;
	private static String zalvovanGameCode = null;
	/**
	 * These three resource ids start at 0 and are handed to the BannerImpl constructor, so values
	 * set earlier carry over when a later create builds a new instance.
	 */
	private static int bannerBackgroundResource;
	private static int bannerUpButtongroundResource;
	private static int bannerDownButtondResource;
	private static String currentMarketValue;
	private static BannerLocation location;
	private static String currentChannel = null;
	private static String currentClientId = null;
	private static RelativeLayout layout;
	/**
	 * Saved by create; each outcome of the GMC2 step and of the banner load ends up here.
	 */
	private static BannerCreateListener currentbannerCreateListener;
	
	public static final String VERSION = "1.2.1_r3";
	/**
	 * Passes the load result on unchanged; BannerImpl calls onLoad from its own background
	 * threads, so onCreate runs on one of those threads for this path.
	 */
	private static BannerLoadListener bannerLoadListener = new BannerLoadListener() {
		
		@Override
		public void onLoad(Result result) {
			currentbannerCreateListener.onCreate(result);
		}
	};
	
	private static OnGetGMC2Listener getGMC2Listener = new OnGetGMC2Listener() {
		
		@Override
		public void onGetGMC2(Result result, Map<String, String> Consts) {
            if (result.isSuccess()) {
                if (Consts.containsKey(BannerConstant.BANNER_KEY)) {
                    bannerUrl = Consts.get(BannerConstant.BANNER_KEY);
                    // Every setting comes from the static fields filled by create or by the
                    // setters.
                    banner = new BannerImpl(currentActivity, settingConfig, location, layout, bannerUrl, zalvovanGameCode, bannerBackgroundResource, bannerUpButtongroundResource, bannerDownButtondResource, currentBannerDefaultImage, currentMarketValue);
                    banner.loadBanner(bannerLoadListener);
                }
                else {
                    result = new ResultImpl(65537, "unknown banner server url");
                    currentbannerCreateListener.onCreate(result);
                }
            }
            else
                currentbannerCreateListener.onCreate(result);
		}
	};
	
	public enum BannerLocation {
		TOP_LANDSCAPE,
		TOP_PORTRAIT,
		BOTTOM_LANDSCAPE,
		BOTTOM_PORTRAIT
	}
	
	public enum BannerDefaultImage {
		BLACK,
		WHITE
	}
	
	public enum MarketValuesType {
		MVT_GOOGLE,
		MVT_TSTORE,
		MVT_OLLEH,
		MVT_NSTORE,
		MVT_UPLUS
	}
	
	public static String getVersion() {
		return VERSION;
	}
	
	/**
	 * Returns false when validation fails, and otherwise returns whatever getGMC2 returns. A null
	 * game code or config is reported as code 86017, but only if a listener was given. In that
	 * case no field changes and no request starts.
	 */
	public static boolean create(Activity activity, BannerLocation location,
			                  RelativeLayout mainRelativeLayout, String zalvovanGameCode,
			                  String channel, String clientId, SettingConfig config,
			                  BannerCreateListener bannerCreateListener,
			                  MarketValuesType marketvaluestype) {
		boolean ret = false;
		
		if(zalvovanGameCode == null) {
			Result result = new ResultImpl(86017, "game code is null");
			if (bannerCreateListener != null) {
				bannerCreateListener.onCreate(result);
			}
		} else if(config == null) {
			Result result = new ResultImpl(86017, "config is null");
			if (bannerCreateListener != null) {
				bannerCreateListener.onCreate(result);
			}
		} else {
			Banner.location = location;
			layout = mainRelativeLayout;
			currentActivity = activity;
			// The application context, not the activity, is passed to the GMC2 request, while the
			// activity itself goes to BannerImpl for UI work.
			currentContext = activity.getApplicationContext();
			Banner.zalvovanGameCode = zalvovanGameCode;
			currentChannel = channel;
			currentClientId = clientId;
			currentbannerCreateListener = bannerCreateListener;
			settingConfig = config;
			// The resulting string is sent as the "market" request parameter when BannerImpl
			// fetches the banner list.
			switch (marketvaluestype) {
			case MVT_GOOGLE: currentMarketValue = "google"; break;
			case MVT_TSTORE: currentMarketValue = "tStore"; break;
			case MVT_OLLEH: currentMarketValue = "olleh"; break;
			case MVT_NSTORE: currentMarketValue = "nStore"; break;
			case MVT_UPLUS: currentMarketValue = "uPlus"; break;
			}
			
			GMC2Controller controller = new GMC2Controller();
			// Everything after this point happens in getGMC2Listener.
			ret = controller.getGMC2(currentContext, settingConfig, getGMC2Listener);
		}
		
		return ret;
	}
	
	public static void showBanner() {
		// Needs a loaded banner, because BannerImpl draws the bitmap that its load step stored.
		banner.showBanner();
	}
	
	public static void closeBanner() {
		banner.removeBanner();
	}
	
	/**
	 * Keeps a static copy for future instances and updates the live one. BannerImpl reads the
	 * location only when it shows or removes the banner, so the change applies to the next of
	 * those calls.
	 */
	public static void setBannerLocation(BannerLocation location) {
		Banner.location = location;
		banner.setBannerLocation(location);
	}
	
	public static void setBannerDefaultImage(BannerDefaultImage bannerImage) {
		currentBannerDefaultImage = bannerImage;
		banner.setBannerDefaultImage(currentBannerDefaultImage);
	}
	
	public static void setBannerBackgroundResource(int resource) {
		bannerBackgroundResource = resource;
		banner.setBannerBackgroundResource(bannerBackgroundResource);
	}
	
	public static void setBannerUpButtonResource(int resource) {
		bannerUpButtongroundResource = resource;
		banner.setBannerUpButtonResource(bannerUpButtongroundResource);
	}
	
	public static void setBannerDownButtonResource(int resource) {
		bannerDownButtondResource = resource;
		banner.setBannerDownButtonResource(bannerDownButtondResource);
	}
	
	public static void setClientId(String clientId) {
		// Only the static field changes. BannerImpl reads it at each show to build the tracking
		// log.
		currentClientId = clientId;
	}

	/**
	 * These three getters provide the appId, channel and clientId fields of the tracking log.
	 */
	public static String getZalvovanGameCode() {
		return zalvovanGameCode;
	}

	public static String getChannel() {
		return currentChannel;
	}

	public static String getClientId() {
		return currentClientId;
	}
}
