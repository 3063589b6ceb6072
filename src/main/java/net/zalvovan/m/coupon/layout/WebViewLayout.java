/*
 * Builds the coupon screen entirely in code: a 40dp title bar holding a centred title and back and
 * close buttons, with a WebView, an error text and a 4dp horizontal progress bar all placed below
 * it. Every image and the error text are looked up by name in the host package's resources, so the
 * host app must ship them. Clicks on the buttons go to the WebViewLayoutListener, and touch
 * handlers swap between normal and pressed backgrounds. The back button and error text start
 * invisible, and callers reach the WebView, progress bar, back button and error text through the
 * getters to drive page loading.
 */
package net.zalvovan.m.coupon.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebViewLayout extends RelativeLayout {
	private WebView webView;
	private TextView title;
	/**
	 * Read once from the default display in the full constructor and used only by getDpInDpi.
	 */
	private int densityDpi;
	private Button backButton, closeButton;
	private Drawable backButtonDrawable, backButtonPressedDrawable, closeButtonDrawable, closeButtonPressedDrawable, backgroundDrawable;
	private String packageName;
	private WebViewLayoutListener listener;
	private TextView webViewTextView;
	private ProgressBar progressBar;

	/**
	 * Builds no children and leaves every view field null.
	 */
	public WebViewLayout(Context context) {
		super(context);
	}

	/**
	 * The listener is called on each button click with no null check, so it must be non-null for
	 * the buttons to work.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	public WebViewLayout(Activity activity, String noticeTitle, WebViewLayoutListener listener){
		super(activity);
		this.listener = listener;

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		densityDpi = metrics.densityDpi;
		packageName = activity.getPackageName();

		// 전체 레이아웃
		this.setBackgroundColor(Color.parseColor("#FFFFFF"));

		// 타이틀 영역
		RelativeLayout noticeTopLayout = new RelativeLayout(activity);
		noticeTopLayout.setBackgroundColor(Color.parseColor("#555555"));
		// The hash code doubles as the view id so that the web view, error text and progress bar
		// can use it as their BELOW anchor.
		noticeTopLayout.setId(noticeTopLayout.hashCode());

		// 타이틀 레이아웃 배경
		int id = getResources().getIdentifier("coupon_title_background", "drawable", packageName);
		backgroundDrawable = getResources().getDrawable(id);
		// This drawable replaces the grey colour set just above.
		noticeTopLayout.setBackgroundDrawable(backgroundDrawable);

		// 타이틀 레이아웃
		LayoutParams topLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, getDpInDpi(40));
		// Two dp in pixels, kept for the error text's side and bottom insets.
		int margin = getDpInDpi(2);
		noticeTopLayout.setLayoutParams(topLayoutParams);

		// 타이틀
		title = new TextView(activity);
		title.setTextColor(Color.parseColor("#FFFFFF"));
		if(noticeTitle != null){
			title.setText(noticeTitle);
		}
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		// 타이틀 레이아웃
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleParams.addRule(RelativeLayout.RIGHT_OF);
		titleParams.setMargins(getDpInDpi(10), 0, 0, 0);
		title.setLayoutParams(titleParams);

		noticeTopLayout.addView(title);

		// 뒤로가기 버튼
		backButton = new Button(activity);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		backButton.setPadding(0, 0, 0, 0);
		backButton.setTextColor(Color.parseColor("#FFFFFF"));
		// The listener is read from the field at click time, not captured at construction.
		backButton.setOnClickListener(new OnClickListener() {            @Override
			public void onClick(View v) {
				WebViewLayout.this.listener.onClickBackButton();
			}
		});

		// 뒤로가기 버튼 배경
		id = getResources().getIdentifier("coupon_back_button", "drawable", packageName);

		backButtonDrawable = getResources().getDrawable(id);

		id = getResources().getIdentifier("coupon_back_button_pressed", "drawable", packageName);
		backButtonPressedDrawable = getResources().getDrawable(id);
		backButton.setBackgroundDrawable(backButtonDrawable);

		// 뒤로가기 버튼 터치 이벤트
		backButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int action = event.getAction();
				final boolean isOnMe = backButton.isPressed();

				if(action == MotionEvent.ACTION_DOWN){
					backButton.setBackgroundDrawable(backButtonPressedDrawable);

				} else if(action == MotionEvent.ACTION_UP){
					backButton.setBackgroundDrawable(backButtonDrawable);

				} else{
					if(!isOnMe){
						backButton.setBackgroundDrawable(backButtonDrawable);
					}
				}
				// Returning false leaves the event to the button's own handling, so the click
				// listener still fires.
				return false;
			}
		});

		// INVISIBLE keeps its 40dp slot in the bar; callers reveal it through getBackButton.
		backButton.setVisibility(View.INVISIBLE);

		// 뒤로가기 버튼 레이아웃
		LayoutParams backButtonParams = new LayoutParams(getDpInDpi(40), getDpInDpi(40));
		backButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backButton.setLayoutParams(backButtonParams);

		noticeTopLayout.addView(backButton);

		// 닫기 버튼
		closeButton = new Button(activity);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setTextColor(Color.parseColor("#FFFFFF"));
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewLayout.this.listener.onClickCloseButton();
			}
		});

		// 닫기 버튼 배경
		id = getResources().getIdentifier("coupon_close_button", "drawable", packageName);
		closeButtonDrawable = getResources().getDrawable(id);

		id = getResources().getIdentifier("coupon_close_button_pressed", "drawable", packageName);
		closeButtonPressedDrawable = getResources().getDrawable(id);
		closeButton.setBackgroundDrawable(closeButtonDrawable);

		// 닫기 버튼 터치 이벤트
		closeButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int action = event.getAction();
				final boolean isOnMe = closeButton.isPressed();

				if(action == MotionEvent.ACTION_DOWN){
					closeButton.setBackgroundDrawable(closeButtonPressedDrawable);

				} else if(action == MotionEvent.ACTION_UP){
					closeButton.setBackgroundDrawable(closeButtonDrawable);

				} else{
					if(!isOnMe){
						closeButton.setBackgroundDrawable(closeButtonDrawable);
					}
				}
				return false;
			}
		});

		// 닫기 버튼 레이아웃
		LayoutParams closeButtonParams = new LayoutParams(getDpInDpi(40), getDpInDpi(40));
		closeButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(closeButtonParams);

		noticeTopLayout.addView(closeButton);

		webView = new WebView(activity);
		// JavaScript and DOM storage are both enabled for pages loaded here.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);

		LayoutParams webViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webViewParams.addRule(RelativeLayout.BELOW, noticeTopLayout.hashCode());
		webView.setLayoutParams(webViewParams);

		addView(webView);

		// Covers the same area as the WebView, inset 2dp on the left, right and bottom, and is
		// added after it so it draws on top when made visible.
		webViewTextView = new TextView(activity);

		LayoutParams webViewTextViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webViewTextViewParams.setMargins(margin, 0, margin, margin);
		webViewTextViewParams.addRule(RelativeLayout.BELOW, noticeTopLayout.hashCode());
		webViewTextView.setLayoutParams(webViewTextViewParams);
		webViewTextView.setGravity(Gravity.CENTER);
		id = getResources().getIdentifier("coupon_error", "string", activity.getPackageName());
		// Uses the int overload, so the "coupon_error" string resource must exist or this throws.
		webViewTextView.setText(id);
		webViewTextView.setVisibility(View.INVISIBLE);

		addView(webViewTextView);

		// Added after the WebView, so the thin bar sits over the top edge of the page.
		progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		LayoutParams progressBarLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, getDpInDpi(4));
		progressBarLayoutParams.addRule(RelativeLayout.BELOW, noticeTopLayout.hashCode());
		progressBar.setLayoutParams(progressBarLayoutParams);

		addView(progressBar);

		// Added last so it draws above the other children; with no position rule it stays at the
		// top.
		addView(noticeTopLayout);
	}

	public interface WebViewLayoutListener{
		public void onClickBackButton();
		public void onClickCloseButton();
	}

	public ProgressBar getProgressBar(){
		return progressBar;
	}

	/**
	 * Converts dp to pixels as value × densityDpi / 160, truncated toward zero; at 480 dpi, 40
	 * gives 120 and 2 gives 6, and at 240 dpi, 4 gives 6.
	 */
	private int getDpInDpi(float value){
		return (int)((value * (densityDpi / 160.0f)));
	}

	public WebView getWebView(){
		return webView;
	}

	public Button getBackButton(){
		return backButton;
	}

	public TextView getWebViewTextView(){
		return webViewTextView;
	}
}
