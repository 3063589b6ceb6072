/*
 * Builds a collapsible banner that sits at the bottom of its parent: a small toggle button stacked
 * above a banner image button inside a vertical LinearLayout. The constructor loads three bitmaps
 * (background and up/down toggle images), either from resource ids or from built-in defaults, and
 * turns them upside down. It then slides the banner in, and the first-show timer slides it out ten
 * seconds later. After that, each tap on the toggle alternates between hideBanner and showBanner,
 * tracked by isBannerShow. A tap on the banner image sends a tracking log and then opens the link
 * URL.
 */
package net.zalvovan.m.banner.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.zalvovan.m.banner.Banner;
import net.zalvovan.m.banner.Banner.BannerDefaultImage;
import net.zalvovan.m.banner.Banner.BannerLocation;
import net.zalvovan.m.banner.BannerConstant;
import net.zalvovan.m.banner.defaultImage.DefaultImage;
import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.logtracking.LogTracking;

public class BannerLayoutBottom extends RelativeLayout {

	private Activity activity;
	private SettingConfig settingConfig;

	private RelativeLayout bannerMainRelativeLayout;
	private Button bannerClickButton;

	private LinearLayout bannerLinearLayout;

	/**
	 * Screen density used by getDpInDpi; it stays 0 until the constructor reads the display
	 * metrics, so every dp conversion must come after that step.
	 */
	private int densityDpi;

	/**
	 * Height in dp of the banner content area, and also the slide distance of the show and hide
	 * animations.
	 */
	private int height = 100;
	/**
	 * Left and right margin in dp: 30 by default, raised to 100 for BOTTOM_LANDSCAPE.
	 */
	private int widthMargine = 30;

	/**
	 * True while the banner content counts as shown, so the next toggle tap hides it.
	 */
	private boolean isBannerShow = true;
	/**
	 * Stays null until the first slide-in animation ends, which is why the toggle's click handler
	 * checks it for null.
	 */
	private Timer timer;

	Bitmap backgroundBitmap;
	Bitmap ButtonUpBitmap;
	Bitmap ButtonDownBitmap;

	private BitmapDrawable backgroundDrawable;
	private BitmapDrawable ButtonUpDrawable;
	private BitmapDrawable ButtonDownDrawable;

	/**
	 * Builds no child views and leaves every field unset.
	 */
	public BannerLayoutBottom(Context context) {
		super(context);
	}

	public BannerLayoutBottom(Activity activity, final SettingConfig settingConfig, Bitmap bannerBitMap, BannerLocation bannerLocation,
			int bannerBackgroundResource, int bannerUpButtongroundResource, int bannerDownButtondResource, final String bannerLinkUrl,
			BannerDefaultImage bannerDefaultImage, final String horizontalPartBannerUrl) {

		super(activity);

		this.activity = activity;
		this.settingConfig = settingConfig;

		Log.d("test", "bannerBackgroundResource : " + bannerBackgroundResource);

		// A resource id of 0 selects a built-in default image; any value other than BLACK gives
		// the white variant, and bannerDefaultImage must be non-null in that case because equals
		// is called on it.
		if (bannerBackgroundResource == 0) {
			if (bannerDefaultImage.equals(BannerDefaultImage.BLACK)) {
				backgroundBitmap = DefaultImage.getBannerBacgroundBlackResource();
			} else {
				backgroundBitmap = DefaultImage.getBannerBacgroundWhiteResource();
			}
		} else {
			backgroundBitmap = BitmapFactory.decodeResource(activity.getResources(), bannerBackgroundResource);
		}

		if (bannerUpButtongroundResource == 0) {
			if (bannerDefaultImage.equals(BannerDefaultImage.BLACK)) {
				ButtonUpBitmap = DefaultImage.getBannerButtonUpBlackResource();
			} else {
				ButtonUpBitmap = DefaultImage.getBannerButtonUpWhiteResource();
			}
		} else {
			ButtonUpBitmap = BitmapFactory.decodeResource(getResources(), bannerUpButtongroundResource);
		}

		if (bannerDownButtondResource == 0) {
			if (bannerDefaultImage.equals(BannerDefaultImage.BLACK)) {
				ButtonDownBitmap = DefaultImage.getBannerButtonDownBlackResource();
			} else {
				ButtonDownBitmap = DefaultImage.getBannerButtonDownWhiteResource();
			}
		} else {
			ButtonDownBitmap = BitmapFactory.decodeResource(getResources(), bannerDownButtondResource);
		}

		// The images are rotated by 180 degrees for the bottom placement
		Matrix matrix = new Matrix();
		matrix.postRotate(180);
		// The one rotation matrix is reused for all three bitmaps, and filter=true smooths the
		// result.
		Bitmap rotateBackgroundBitmap = Bitmap.createBitmap(backgroundBitmap, 0, 0, 
				backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), matrix, true);
		
		Bitmap rotateButtonUpBitmap = Bitmap.createBitmap(ButtonUpBitmap, 0, 0, 
				ButtonUpBitmap.getWidth(), ButtonUpBitmap.getHeight(), matrix, true);
		
		Bitmap rotateButtonDownBitmap = Bitmap.createBitmap(ButtonDownBitmap, 0, 0, 
				ButtonDownBitmap.getWidth(), ButtonDownBitmap.getHeight(), matrix, true);
		
		
		backgroundDrawable = new BitmapDrawable(activity.getResources(), rotateBackgroundBitmap);
		ButtonUpDrawable = new BitmapDrawable(activity.getResources(), rotateButtonUpBitmap);
		ButtonDownDrawable = new BitmapDrawable(activity.getResources(), rotateButtonDownBitmap);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		densityDpi = displayMetrics.densityDpi;

		Log.d("test", "densityDpi : " + densityDpi);

		// LayoutParams here is RelativeLayout.LayoutParams, inherited from the superclass;
		// ALIGN_PARENT_BOTTOM pins the whole banner to the bottom of its parent.
		LayoutParams bannerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		if (bannerLocation.equals(BannerLocation.BOTTOM_LANDSCAPE)) {
			widthMargine = 100;
		}

		// At 320 dpi, 30 dp gives a 60 px margin on each side; in landscape, 100 dp gives 200 px.
		bannerLayoutParams.setMargins(getDpInDpi(widthMargine), 0, getDpInDpi(widthMargine), 0);
		setLayoutParams(bannerLayoutParams);

		bannerClickButton = new Button(activity);
		bannerClickButton.setId(bannerClickButton.hashCode());
		// The toggle starts with the down image because the content is GONE; the first slide-in
		// switches it to the up image.
		bannerClickButton.setBackgroundDrawable(ButtonDownDrawable);
		bannerClickButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// a tap ends the timed hide of the first show
				if (timer != null) {
					timer.cancel();
				}
				// The flag flips as soon as the tap happens, not when the animation ends, so quick
				// taps still alternate between hide and show.
				if (isBannerShow) {
					hideBanner(BannerLayoutBottom.this, getDpInDpi(height));
					isBannerShow = false;
				} else {
					showBanner(BannerLayoutBottom.this, getDpInDpi(height));
					isBannerShow = true;
				}

			}

		});

		// The toggle is 70×25 dp, converted to pixels.
		LayoutParams bannerClickButtonParams = new LayoutParams(getDpInDpi(70), getDpInDpi(25));
		bannerClickButton.setLayoutParams(bannerClickButtonParams);

		bannerMainRelativeLayout = new RelativeLayout(activity);
		bannerMainRelativeLayout.setId(bannerMainRelativeLayout.hashCode());
		// The content starts GONE; showBannerFirst makes it visible when the first slide-in
		// starts.
		bannerMainRelativeLayout.setVisibility(RelativeLayout.GONE);

		// 4 dp padding on the left, top and right lets the background show as a frame, with no
		// padding on the bottom edge.
		bannerMainRelativeLayout.setPadding(getDpInDpi(4), getDpInDpi(4), getDpInDpi(4), 0);

		bannerMainRelativeLayout.setBackgroundDrawable(backgroundDrawable);

		LayoutParams bannerMainRelativeLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, getDpInDpi(height));

		bannerMainRelativeLayout.setLayoutParams(bannerMainRelativeLayoutParams);

		Button bannerButton = new Button(activity);
		bannerButton.setId(bannerButton.hashCode());
		bannerButton.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bannerBitMap));

		LayoutParams bannerButtonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, getDpInDpi(height));
		bannerButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		bannerButton.setLayoutParams(bannerButtonLayoutParams);

		bannerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// The tracking map uses horizontalPartBannerUrl as its description, not the
					// link that is opened; clientId is added only when it is non-null.
					HashMap<String, String> paramHashMap = new HashMap<String, String>();
					paramHashMap.put("logType", BannerConstant.LOGTYPE);
					paramHashMap.put("appId", Banner.getZalvovanGameCode());
					paramHashMap.put("behaviorType", "1");
					paramHashMap.put("trackingCategory", "2");
					paramHashMap.put("trackingDesc", horizontalPartBannerUrl);
					paramHashMap.put("domainCategory", BannerConstant.DomainCategory);

					if (Banner.getClientId() != null) {
						paramHashMap.put("clientId", Banner.getClientId());
					}

					paramHashMap.put("channel", Banner.getChannel());

					// The log call runs before the browser intent, so an exception from it skips
					// opening the link; the catch below absorbs failures from both calls,
					// including a link that no app can handle.
					LogTracking.call(activity, settingConfig, paramHashMap);

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerLinkUrl));
					activity.startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		bannerMainRelativeLayout.addView(bannerButton);

		bannerLinearLayout = new LinearLayout(activity);
		bannerLinearLayout.setGravity(Gravity.CENTER);

		LayoutParams bannerLinearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		bannerLinearLayout.setLayoutParams(bannerLinearLayoutParams);

		bannerLinearLayout.setOrientation(LinearLayout.VERTICAL);

		// The toggle is added first, so it sits above the banner content; when the content is
		// GONE, only the toggle takes up space.
		bannerLinearLayout.addView(bannerClickButton);

		bannerLinearLayout.addView(bannerMainRelativeLayout);

		addView(bannerLinearLayout);

		// Called last so that every child view and drawable already exists when the animation
		// starts.
		showBannerFirst(BannerLayoutBottom.this, getDpInDpi(height));
	}

	/**
	 * Converts dp to pixels as densityDpi/160 × dp, truncated toward zero; for example, 100 dp at
	 * 240 dpi gives 150 px, and at 120 dpi gives 75 px.
	 */
	private int getDpInDpi(float scale) {

		return (int) ((densityDpi / 160.0f) * scale);
	}

	private void hideBanner(RelativeLayout relativeLayout, int height) {

		// Moves the whole view down by height pixels, from its place to just out of sight.
		Animation hideAnimation = new TranslateAnimation(0, 0, 0, height);
		hideAnimation.setDuration(400);
		hideAnimation.setFillEnabled(true);

		hideAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// Removing the content from layout only after the slide ends keeps it visible
				// while it moves.
				bannerMainRelativeLayout.setVisibility(RelativeLayout.GONE);
				setBannerClickButtonDrawable(ButtonDownDrawable);
			}
		});
		relativeLayout.startAnimation(hideAnimation);

	}

	private void showBanner(RelativeLayout relativeLayout, int height) {

		// Starts height pixels below its resting place and rises to 0.
		Animation showAnimation = new TranslateAnimation(0, 0, height, 0);
		showAnimation.setDuration(400);
		showAnimation.setFillEnabled(true);

		showAnimation.setAnimationListener(new AnimationListener() {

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

		relativeLayout.startAnimation(showAnimation);

		// The content is made visible right after the animation starts, so it is laid out and seen
		// while it slides in.
		bannerMainRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
	}

	// Shows the banner once, then hides it again after 10 seconds
	private void showBannerFirst(final RelativeLayout relativeLayout, final int height) {

		// Built ahead of time and final so that the timer task can start it later.
		final Animation hideAnimation = new TranslateAnimation(0, 0, 0, height);
		hideAnimation.setDuration(400);
		hideAnimation.setFillEnabled(true);

		hideAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				bannerMainRelativeLayout.setVisibility(RelativeLayout.GONE);
				setBannerClickButtonDrawable(ButtonDownDrawable);
				// Only this first auto-hide updates isBannerShow itself. The click handler flips
				// the flag right away instead, and a tap during the 10-second wait cancels this hide.
				isBannerShow = false;
			}
		});

		Animation showAnimation = new TranslateAnimation(0, 0, height, 0);
		showAnimation.setDuration(400);
		showAnimation.setFillEnabled(true);

		showAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				setBannerClickButtonDrawable(ButtonUpDrawable);

				// The task runs on the Timer's own background thread, so starting the animation is
				// posted to the UI thread.
				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {
						// Cancelling from inside the one-shot task ends the Timer's thread once
						// the task has run.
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
				// The Timer ends once it fires, or when the user taps the toggle sooner.
				timer.schedule(timerTask, 10000);

			}
		});

		relativeLayout.startAnimation(showAnimation);

		bannerMainRelativeLayout.setVisibility(RelativeLayout.VISIBLE);

	}

	/**
	 * Posts the background change to the UI thread, so callers on any thread, such as a timer
	 * path, can swap the toggle image.
	 */
	private void setBannerClickButtonDrawable(final BitmapDrawable bitmapDrawable) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				bannerClickButton.setBackgroundDrawable(bitmapDrawable);
			}
		});

	}

}
