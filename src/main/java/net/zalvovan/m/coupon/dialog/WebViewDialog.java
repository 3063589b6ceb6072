/*
 * Full-screen dialog around a WebViewLayout that shows the coupon page, with back and close
 * buttons, a progress bar and an error text view. Callers show it, set cookies for the page URL
 * from a parameter map and then call loadWebFirst, which records the start URL where the back
 * button is hidden. The WebViewClient routes each navigation: hosts in the fixed domain load in
 * place, couponInput links paste clipboard text into the page, reward links notify the listener
 * and may redirect, and anything else is handed to another app. hasError_ is shared between the
 * load callbacks to decide whether the page or the error text is visible.
 */
package net.zalvovan.m.coupon.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.coupon.layout.WebViewLayout;

public class WebViewDialog extends Dialog implements WebViewLayout.WebViewLayoutListener {
	
	public interface WebViewDialogListener {
		public void onReceiveReward();
		public void onCloseWebView();
	}
	
	private WebViewLayout webViewLayout_;
	private WebViewDialogListener listener_;
	/**
	 * Set by loadWebFirst; the code compares URLs to it by exact string equality to decide whether
	 * the back button is shown.
	 */
	private String firstUrl_;
	/**
	 * Reset at each page start and in loadWeb, set by onReceivedError, and checked in
	 * onPageFinished.
	 */
	private boolean hasError_;
	private final Activity activity_;
	private String titleText;


	public WebViewDialog(Activity activity, String titleText, int theme, WebViewDialogListener listener) {
		super(activity, theme);

		activity_ = activity;
		listener_ = listener;
		this.titleText = titleText;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Context context = getContext();
		webViewLayout_ = new WebViewLayout(activity_, titleText, this);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( 
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		layoutParams.setMargins(0, 0, 0, 0);
		webViewLayout_.setPadding(0,0,0,0);
		setContentView(webViewLayout_, layoutParams);
		
		// WebView Dialog 사이즈 조절
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copying the current attributes first keeps the other window settings while only the
		// width and height are overridden.
		lp.copyFrom(this.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		
		getWindow().setBackgroundDrawable(null);
		
		// WebView 세팅. WebView가 나타나기 전까지 나타날 텍스트를 댓치해주는 텍스트뷰 설정.
		final TextView webViewTextView = webViewLayout_.getWebViewTextView();
		final WebView webView = webViewLayout_.getWebView();
		webView.setWebViewClient(new WebViewClient() {
			@SuppressLint("NewApi")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("shouldOverrideUrl = {}", url);
				
				Button backButton = webViewLayout_.getBackButton();
				
				if (url.equals(firstUrl_)) {
					backButton.setVisibility(View.INVISIBLE);
				} else {
					backButton.setVisibility(View.VISIBLE);
				}
				
				// A host equal to the domain, or ending in a dot followed by it, loads in place; a
				// host that only ends in the same letters without the dot does not match.
				if (isZalvovanHost(url)) {
					loadWeb(url);
				} else if (url.contains("couponInput")) {
					String result = null;
					ClipboardManager clipboard = (ClipboardManager) activity_.getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard.hasText()) {
						result = clipboard.getText().toString();
					}
					
					// With an empty or missing clipboard the page is left as it is.
					if (result == null || result.length() == 0) {
						// clipboard 데이터 없음
						return true;
					}
					
					Log.d("clipData", result);
					
					// 자바스크립트 문자열 리터럴 안에 넣기 위해 이스케이프한다.
					String escaped = result.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
					view.loadUrl("javascript:inputApply('" + escaped + "')");
				} else if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
					listener_.onReceiveReward();
					
					String actionParam = "action=";
					int actionIndex = url.indexOf(actionParam);
					if (actionIndex > -1) {
						url = url.substring(actionIndex + actionParam.length());
						Log.d("shouldOverrideUrlLoading - substring", url);
						if (isWebUrl(url)) {
							view.loadUrl(url);
						}
					}
				} else {
					// Otherwise allow the OS to handle it 
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// If no app can open the URL, the exception is logged and the dialog stays on
					// the current page.
					intent.setData(Uri.parse(url));
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}

				return true;
			}
			
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(webView, url, favicon);
				hasError_ = false;

				Log.v("WebView", "onPageStarted: " + url);
				Log.d("Build.VERSION.SDK_INT", "onPageStarted: " + Build.VERSION.SDK_INT);
				
				// Below API level 11 the reward URL is also caught here: stopLoading halts the
				// load and the URL is then handled as in shouldOverrideUrlLoading.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
						view.stopLoading();
						
						listener_.onReceiveReward();
						
						String actionParam = "action=";
						int actionIndex = url.indexOf(actionParam);
						if (actionIndex > -1) {
							url = url.substring(actionIndex + actionParam.length());
							Log.d("substring-onPageStarted", url);
							if (isWebUrl(url)) {
								view.loadUrl(url);
							}
						}
					}
                } 
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(webView, url);

				Button backButton = webViewLayout_.getBackButton();
				// Repeated here because back navigation reaches onPageFinished without passing
				// through shouldOverrideUrlLoading.
				if (url.equals(firstUrl_)) {
					backButton.setVisibility(View.INVISIBLE);
				} else {
					backButton.setVisibility(View.VISIBLE);
				}
				
				Log.v("WebView", "onPageFinished: " + url);
				
				// If an error was recorded during this load, the error text stays visible instead
				// of the page.
				if (!hasError_) {
					webViewTextView.setVisibility(View.INVISIBLE);
					webView.setVisibility(View.VISIBLE);	
				}
				
			}
			
			@Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			    super.onReceivedError(view, errorCode, description, failingUrl);
			    
			    Log.v("WebView", "onReceivedError: " + failingUrl);
			    
			    // onPageFinished still runs after an error, so this flag is what keeps the page
			    // hidden there.
			    hasError_ = true;
			    webViewTextView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);	
            }
		});

		// WebView Dialog.WebView에서 로딩중일때 프로그레스바를 나오게 한다.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				ProgressBar pb = webViewLayout_.getProgressBar();

				// At 100 the bar is hidden without resetting its progress; loadWeb shows it again
				// for the next load.
				if (progress == 100) {
					pb.setVisibility(View.GONE);
					webView.getSettings().setNeedInitialFocus(false);
				} else {
					pb.setProgress(progress);
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	public void setCookie(String url, Map<String,String> parameters) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		Set<String>keyset = parameters.keySet();
		
		for(String key: keyset) {
			String value = parameters.get(key);
			try {
				value = URLEncoder.encode(parameters.get(key), "UTF-8");
				
				String cookie = String.format("%s=%s; path=/; domain=zalvovan.net; sessionOnly=TRUE;", key, value);

				cookieManager.setCookie(url, cookie);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The annotation on this method suppresses the deprecation warning for this call.
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Use this for the first load, since it records the URL that the back button treats as the
	 * start page.
	 */
	public void loadWebFirst(String url) {
		firstUrl_ = url;
		loadWeb(url);
	}
	
	/**
	 * Accepts only the http and https schemes, in any letter case; used to check redirect targets
	 * taken from reward URLs.
	 */
	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	private static boolean isZalvovanHost(String url) {
		String host = Uri.parse(url).getHost();
		return host != null && (host.equalsIgnoreCase("zalvovan.net") || host.toLowerCase(Locale.US).endsWith(".zalvovan.net"));
	}
	
	public void loadWeb(String url) {
		// Clears the error flag and shows the progress bar before loading; the WebViewClient
		// callbacks handle the rest.
		hasError_ = false;
		
		ProgressBar pb = webViewLayout_.getProgressBar();
		pb.setVisibility(View.VISIBLE);
		
		WebView webView = webViewLayout_.getWebView();
		webView.loadUrl(url);
	}

	@Override
	public void show() {
		super.show();
		// The WebView stays hidden until onPageFinished sees a load finish without error, so the
		// text view is shown in the meantime.
		webViewLayout_.getWebView().setVisibility(View.INVISIBLE);
	}
	
	/* 뒤로가기 버튼 클릭시 이전 페이지로 돌아가는 기능을 수행한다 */
	private void clickBackButton() {
		WebView webView = webViewLayout_.getWebView();
		
		Button backButton = webViewLayout_.getBackButton();
		
		// The button is hidden when going back lands on the start URL or when there is no history
		// left.
		if(webView.canGoBack()){
			webView.goBack();
			
			String forwardUrl = webView.getUrl();
			if (forwardUrl.equals(firstUrl_)) {
				backButton.setVisibility(View.INVISIBLE);
			}
		}
		// 첫번째 페이지 스택으로 부터 빠져나가지 않도록 버튼 숨기기.
		else {
				backButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClickBackButton() {
		clickBackButton();
	}
	
	@Override
	public void onClickCloseButton() {
		this.dismiss();
	}

	/* WebViewDialog에서 안드로이드 뒤로가기 버튼을 눌렀을 경우 이전 페이지가 있을시 이전 페이지로 페이지 전환을 하기 위한 오버라이딩 메소드 */
	@Override
	public void onBackPressed() {
		WebView webView = webViewLayout_.getWebView();

		// The system back key steps back through history first and closes the dialog only when
		// there is none.
		if(webView.canGoBack()) {
			webView.goBack();
		}
		else {
			super.onBackPressed();
		}
	}

	/* Dialog가 Disappear될때 샐행되는 메소드 */
	@Override
	public void dismiss() {
		super.dismiss();
		
		// Every dismissal, including those from the close button and the system back key, tells
		// the listener that the web view closed.
		if (listener_ != null) {
			listener_.onCloseWebView();
		}
	}
}
