/*
 * Builds a banner strip that slides down from the top of its parent, shows a tappable banner
 * image, and folds back up behind a toggle button. The constructor picks bitmaps, with default
 * black or white images for any resource id of 0, builds the nested views, and starts a first show
 * that hides itself after a delay. Taps on the toggle slide the panel up or down and swap the
 * toggle's image when the slide ends. Taps on the banner image log a tracking event, then open a
 * link. All sizes are given in dp and turned into pixels from the screen density read in the
 * constructor.
 */
package net.zalvovan.m.banner.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.zalvovan.m.banner.Banner;
import net.zalvovan.m.banner.BannerConstant;
import net.zalvovan.m.banner.defaultImage.DefaultImage;
import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.logtracking.LogTracking;

public class BannerLayoutTop extends RelativeLayout {
	
	private Activity activity;
	private LinearLayout bannerLinearLayout;
	private RelativeLayout bannerMainRelativeLayout;
	private Button bannerClickButton;
	private SettingConfig settingConfig;
	private Bitmap backgroundBitmap, ButtonUpBitmap, ButtonDownBitmap;
	private BitmapDrawable backgroundDrawable, ButtonUpDrawable, ButtonDownDrawable;
	
	private int densityDpi;
	/**
	 * Panel height in dp; the same value, in pixels, is the slide distance of every show and hide
	 * animation.
	 */
	private int height = 100;
	/**
	 * Side margin in dp: 30 by default, raised to 100 for TOP_LANDSCAPE before the layout params
	 * are set.
	 */
	private int widthMargine = 30;
	/**
	 * True while the panel is down; the first automatic hide and each toggle tap flip it.
	 */
	private boolean isBannerShow = true;
	/**
	 * Stays null until the first show animation ends, which is why the toggle's click handler
	 * checks for null before cancelling.
	 */
	private Timer timer;
	
	/**
	 * Builds none of the banner views and sets no activity, so only the long constructor yields a
	 * working banner.
	 */
	public BannerLayoutTop(Context context) {
		super(context);
	}

	public BannerLayoutTop(Activity activity, SettingConfig setting, final Bitmap bannerBitMap, Banner.BannerLocation bannerLocation, int bannerBackground, int bannerButtonUp, int bannerButtonDown, final String bannerLinkUrl, Banner.BannerDefaultImage backgroundColor, final String horizontalPartBannerUrl) {
		super(activity);
		this.activity = activity;
		this.settingConfig = setting;
		// A resource id of 0 means none was given; the default image for the chosen colour is used
		// instead, with any value other than BLACK giving the white set.
		if (bannerBackground == 0) {
			if(backgroundColor.equals(Banner.BannerDefaultImage.BLACK)) {
				backgroundBitmap = DefaultImage.getBannerBacgroundBlackResource();
			} else {
				backgroundBitmap = DefaultImage.getBannerBacgroundWhiteResource();
			}
		} else {
			backgroundBitmap = BitmapFactory.decodeResource(getResources(), bannerBackground);
		}
		if (bannerButtonUp == 0) {
			if(backgroundColor.equals(Banner.BannerDefaultImage.BLACK)) {
				ButtonUpBitmap = DefaultImage.getBannerButtonUpBlackResource();	
			} else {
				ButtonUpBitmap = DefaultImage.getBannerButtonUpWhiteResource();	
			}
		} else {
			ButtonUpBitmap = BitmapFactory.decodeResource(getResources(), bannerButtonUp);
		}
		if (bannerButtonDown == 0) {
			if(backgroundColor.equals(Banner.BannerDefaultImage.BLACK)) {
				ButtonDownBitmap = DefaultImage.getBannerButtonDownBlackResource();
			} else {
				ButtonDownBitmap = DefaultImage.getBannerButtonDownWhiteResource();
			}
		} else {
			ButtonDownBitmap = BitmapFactory.decodeResource(getResources(), bannerButtonDown);
		}
		backgroundDrawable = new BitmapDrawable(activity.getResources(), backgroundBitmap);
		ButtonUpDrawable = new BitmapDrawable(activity.getResources(), ButtonUpBitmap);
		ButtonDownDrawable = new BitmapDrawable(activity.getResources(), ButtonDownBitmap);
		DisplayMetrics metrics = new DisplayMetrics();
		 activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		densityDpi = metrics.densityDpi;
		Log.d("test", "densityDpi : "+densityDpi);
		//배너 레이아웃 위치 및 margine 결정	
		RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (bannerLocation.equals(Banner.BannerLocation.TOP_LANDSCAPE)) {
			widthMargine = 100;
		}
		// With 480 dpi and the default 30 dp margin, each side gets 480 / 160 * 30 = 90 px.
		bannerLayoutParams.setMargins(getDpInDpi(widthMargine), 0, getDpInDpi(widthMargine), 0);
		this.setLayoutParams(bannerLayoutParams);
		//배너 클릭 리스너 버튼 생성
		bannerClickButton = new Button(activity);
		bannerClickButton.setId(bannerClickButton.hashCode());
		// The toggle starts with the down image and switches to the up image only when a show
		// animation ends.
		bannerClickButton.setBackgroundDrawable(ButtonDownDrawable);
		bannerClickButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// a tap ends the timed hide of the first show
				if (timer != null) {
					timer.cancel();
				}
				// The flag is flipped as soon as the tap starts an animation, not when it ends, so
				// a second tap during the 400 ms slide starts the opposite slide at once.
				if(isBannerShow) {
					hideBanner(BannerLayoutTop.this, getDpInDpi(height));
					isBannerShow = false;
				} else {
					showBanner(BannerLayoutTop.this, getDpInDpi(height));
					isBannerShow = true;
				}
			}
			
			
		});
		RelativeLayout.LayoutParams bannerClickButtonParams = new RelativeLayout.LayoutParams(getDpInDpi(70), getDpInDpi(25));
		bannerClickButton.setLayoutParams(bannerClickButtonParams);
		//배너 메인 레이아웃 생성
		bannerMainRelativeLayout = new RelativeLayout(activity);
		bannerMainRelativeLayout.setId(bannerMainRelativeLayout.hashCode());
		// The panel starts GONE; showBannerFirst makes it visible at the moment the first slide
		// begins.
		bannerMainRelativeLayout.setVisibility(GONE);
		bannerMainRelativeLayout.setPadding(getDpInDpi(4), 0, getDpInDpi(4), getDpInDpi(4));
		bannerMainRelativeLayout.setBackgroundDrawable(backgroundDrawable);
		// Because the panel's height equals the slide distance, moving the whole strip up by it
		// puts the toggle button exactly where the panel's top edge was.
		RelativeLayout.LayoutParams bannerMainRelativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDpInDpi(height));
		bannerMainRelativeLayout.setLayoutParams(bannerMainRelativeLayoutParams);
		// 배너 메인 레이아웃 안 배너버튼 생성
		Button bannerButton = new Button(activity);
		bannerButton.setId(bannerButton.hashCode());
		bannerButton.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bannerBitMap));
		RelativeLayout.LayoutParams bannerButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDpInDpi(height));
		bannerButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bannerButton.setLayoutParams(bannerButtonLayoutParams);
		bannerButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Builds the tracking parameters, leaving out clientId when it is null; any
					// exception from logging or from starting the browser is caught and printed,
					// so the tap then does nothing visible.
					HashMap<String, String> paramHashMap = new HashMap<String, String>();
		            paramHashMap.put("logType", BannerConstant.LOGTYPE);
		            paramHashMap.put("appId", Banner.getZalvovanGameCode());
		            paramHashMap.put("behaviorType", "1");
		            paramHashMap.put("trackingCategory", "2");
		            // The tracking entry records horizontalPartBannerUrl, while the browser below
		            // opens bannerLinkUrl; the two can differ.
		            paramHashMap.put("trackingDesc", horizontalPartBannerUrl);
		            paramHashMap.put("domainCategory", BannerConstant.DomainCategory);
		            if (Banner.getClientId() != null) {
		                paramHashMap.put("clientId", Banner.getClientId());
		            }
		            paramHashMap.put("channel", Banner.getChannel());
					LogTracking.call(activity, settingConfig, paramHashMap);
					// ACTION_VIEW hands the URL to whatever app on the device handles it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerLinkUrl));
					activity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		bannerMainRelativeLayout.addView(bannerButton);
		bannerLinearLayout = new LinearLayout(activity);
		// Gravity.CENTER centers the toggle button horizontally under the panel.
		bannerLinearLayout.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams bannerLinearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		bannerLinearLayout.setLayoutParams(bannerLinearLayoutParams);
		bannerLinearLayout.setOrientation(LinearLayout.VERTICAL);
		// The panel is added first and the toggle second, so in this vertical layout the toggle
		// hangs below the panel.
		bannerLinearLayout.addView(bannerMainRelativeLayout);
		bannerLinearLayout.addView(bannerClickButton);
		addView(bannerLinearLayout);
		showBannerFirst(this, getDpInDpi(height));
	}
	
	// converts a dp value to pixels for the current screen density
	private int getDpInDpi(float dp) {
		// Example: at 320 dpi the 100 dp height gives 320 / 160 * 100 = 200 px; the cast truncates
		// any fraction.
		return (int) (densityDpi / 160.0f * dp);
	}
	
	private void hideBanner(RelativeLayout relativeLayout, int y) {
		// Slides the whole strip from its place up by y pixels over 400 ms; the panel is set GONE
		// only at the end, so the layout collapses just as the strip snaps back, leaving the
		// toggle where the slide put it.
		Animation animation = new TranslateAnimation(0, 0, 0, -y);
		animation.setDuration(400);
		animation.setFillEnabled(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				bannerMainRelativeLayout.setVisibility(GONE);
				setBannerClickButtonDrawable(ButtonDownDrawable);
			}
		});
		relativeLayout.startAnimation(animation);
	}
	
	private void showBanner(RelativeLayout relativeLayout, int y) {
		// The panel is made visible right after this starts, so the layout grows while the strip
		// is drawn y pixels higher and appears to drop into place.
		Animation animation = new TranslateAnimation(0, 0, -y, 0);
		animation.setDuration(400);
		animation.setFillEnabled(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setBannerClickButtonDrawable(ButtonUpDrawable);
			}
		});
		relativeLayout.startAnimation(animation);
		bannerMainRelativeLayout.setVisibility(VISIBLE);
	}
	
	// slides the banner in, then hides it again after 10 seconds
	private void showBannerFirst(final RelativeLayout relativeLayout, int y) {
		// Built ahead of time so the timer task can start it later; unlike hideBanner, its end
		// also clears isBannerShow, since no tap is involved.
		final Animation hideAnimation = new TranslateAnimation(0, 0, 0, -y);
		hideAnimation.setDuration(400);
		hideAnimation.setFillEnabled(true);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bannerMainRelativeLayout.setVisibility(GONE);
				setBannerClickButtonDrawable(ButtonDownDrawable);
				isBannerShow = false;
			}
		});
		
		Animation showAnimation = new TranslateAnimation(0, 0, -y, 0);
		showAnimation.setDuration(400);
		showAnimation.setFillEnabled(true);
		showAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setBannerClickButtonDrawable(ButtonUpDrawable);
				// The Timer thread cannot touch views, so the hide animation is posted back to the
				// UI thread. The Timer ends once it fires, or when the user taps the toggle sooner.
				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {
						// Cancelling inside the task stops the Timer thread after this one run.
						timer.cancel();
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								relativeLayout.startAnimation(hideAnimation);
							}
						});
					}
				};
				timer = new Timer();
				// The hide is scheduled 10000 ms after the show animation finishes, not after it
				// starts.
				timer.schedule(timerTask, 10000);
			}
		});
		relativeLayout.startAnimation(showAnimation);
		bannerMainRelativeLayout.setVisibility(VISIBLE);
	}
	
	private void setBannerClickButtonDrawable(final BitmapDrawable bitmapDrawable) {
		// Animation callbacks already run on the UI thread, where runOnUiThread runs the change at
		// once; from any other thread it is posted to the UI thread.
		activity.runOnUiThread(new Runnable() {
			
			
			@Override
			public void run() {
				bannerClickButton.setBackgroundDrawable(bitmapDrawable);
			}
		});
	}
}
