/*
 * Shows a full-screen web page inside a dialog and turns special link markers in that page into
 * native actions. onCreate builds the layout and installs a WebViewClient; its
 * shouldOverrideUrlLoading routes marker links to a reward flag, external intents, an HTTP lookup
 * or reloads. The lookup in getGameInfo parses a game's package and store URL, then shows either a
 * start-game or a download dialog through DialogUtility. Callers must show the dialog first (which
 * runs onCreate) and then call loadWebFirst, whose URL is also the target of the back button;
 * dismiss reports any reward and then the close to the listener.
 */
package net.zalvovan.m.achievement.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.coupon.layout.WebViewLayout;
import net.zalvovan.m.analytics.ReferralReceiver;
import net.zalvovan.m.common.HttpConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewDialog extends Dialog implements WebViewLayout.WebViewLayoutListener{
	private static final String TAG = "Achievement";
	private static final String GOOGLE_MARKET_BASE_URL = "market://details?id=";
	/**
	 * The link markers are matched with contains, but the target is taken by cutting the marker's
	 * length from the front, so a marker is expected to open the URL.
	 */
	private static final String WEBVIEW_LINK_CURRENT_WINDOW = "http://[selfLink]";
	private static final String WEBVIEW_LINK_NEW_WINDOW = "http://[blankLink]";
	private static final String WEBVIEW_LINK_RUN = "http://[run]";
	private static final String WEBVIEW_LINK_NEED_USERID = "http://[userIdLink]";
	
	/**
	 * Owning activity, used for resources, intents, package lookups and UI-thread posting.
	 */
	private final Activity activity_;
	private WebViewLayout webViewLayout_;
	private WebViewDialogListener listener_;
    /**
     * Page that the back handling returns to; the back button is hidden while this exact URL is
     * shown.
     */
    private String firstUrl_;
    /**
     * Set by onReceivedError and cleared when a load starts; onPageFinished reveals the web view
     * only while it is false.
     */
    private boolean hasError_;
    
    private String zalvovanGameCode_;
    private String userKey_;
    private String gameInfoUrl_;
    private String marketName_;
    /**
     * Set once a reward link is seen; dismiss reads it to call onReceiveReward.
     */
    private boolean webViewRewardFlag = false;
    /**
     * Each of these two flags blocks a second copy of its dialog while one is showing; a button
     * click clears the flag.
     */
    private boolean isShowingDownloadDialog = false;
    private boolean isShowingStartDialog = false;
    /**
     * Layout resource passed to DialogUtility for the start and download dialogs.
     */
    private int dialogId_;
    
	private String currentPackageName;
	private String titleText;
	private String downloadGameMessageText;
	private String startGameMessageText;
	private String dialogPositiveText;
	private String dialogNegativeText;
	private String errorToastText;
	
	private int downloadGameMessageTextId;
	private int startGameMessageTextId;
	private int dialogPositiveTextId;
	private int dialogNegativeTextId;
	private int errorToastTextId;
	
	public static interface WebViewDialogListener {
		public void onCloseWebView();
		public void onReceiveReward();
	}
	
	public WebViewDialog(Activity activity, String title, int theme, final String zalvovanGameCode, final String userKey, final String gameInfoUrl, final String marketName,
			int dialogId, WebViewDialogListener listener) {
		super(activity, theme);
		activity_ = activity;
		listener_ = listener;
		zalvovanGameCode_ = zalvovanGameCode;
		userKey_ = userKey;
		gameInfoUrl_ = gameInfoUrl;
		marketName_ = marketName;
		dialogId_ = dialogId;
		titleText = title;
	}
	
	/**
	 * The web view exists only after this runs, so loadWeb and the back handlers depend on show()
	 * having been called.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentPackageName = activity_.getPackageName();
		
		// Keeps the screen on while the dialog is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webViewLayout_ = new WebViewLayout(activity_, titleText, this);
		FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		webViewLayoutParams.setMargins(0, 0, 0, 0);
		webViewLayout_.setPadding(0, 0, 0, 0);
		setContentView(webViewLayout_, webViewLayoutParams);

		// Stretches the dialog window to fill the screen; the attributes are copied first so other
		// window settings are kept.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(getWindow().getAttributes());
		layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(layoutParams);
		
		getWindow().setBackgroundDrawable(null);
		
		final TextView webViewTextView = webViewLayout_.getWebViewTextView();
		
		final WebView webView = webViewLayout_.getWebView();
		// The WebViewClient keeps navigation inside this view and carries all marker handling and
		// error display.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// False means the WebView loads the URL itself; each branch that handles a link
				// returns true.
				boolean result = false;
				
				Log.d("shouldOverrideUrl", url);
				
				Button backButton = webViewLayout_.getBackButton();
				if ( url.equals(firstUrl_) ) {
					backButton.setVisibility(Button.INVISIBLE);
				} else {
					backButton.setVisibility(Button.VISIBLE);
				}
				
				// Markers are examined only when isZalvovanHost is false; URLs on that domain
				// always load normally.
				if ( false == isZalvovanHost(url) ) {
					if ((url.startsWith("http://receiveRewardOk") == true) || (url.startsWith("http://receiverewardok") == true)) {
						webViewRewardFlag = true;
						int actionIndex = url.indexOf("action=");
						if (actionIndex > -1) {
							String actionUrl = url.substring(actionIndex + "action=".length());
							Log.d("shouldOverrideUrlLoading - substring", actionUrl);
							loadWeb(actionUrl);
						}
						result = true;
					}else {
						// For a run link, the text after the marker is the game code.
						if ( url.contains(WEBVIEW_LINK_RUN) ) {
							Log.d(TAG, "RUN WINDOW");
							String gameCode = url.substring(WEBVIEW_LINK_RUN.length());
							
							// seq is the text after "detailview/" in the current page URL, e.g.
							// ".../detailview/42" gives "42"; it stays "0" when that segment is
							// absent.
							String seq = "0";
							String[]currentUrlSeq = webView.getUrl().split("detailview/"); 
							if(currentUrlSeq.length > 1){
							seq =currentUrlSeq[1];
							}
							getGameInfo(gameCode, seq);
							
							result = true;
						} else if ( url.contains(WEBVIEW_LINK_NEW_WINDOW) ) {
							Log.d(TAG, "NEW WINDOW");
							String requestUrl = url.substring(WEBVIEW_LINK_NEW_WINDOW.length());
							
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
								activity_.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							result = true;
						} else if ( url.contains(WEBVIEW_LINK_NEED_USERID) ) {
							Log.d(TAG, "USERID WINDOW");
							String requestUrl = url.substring(WEBVIEW_LINK_NEED_USERID.length());
							
							if(isZalvovanHost(requestUrl) == false){
								webView.loadUrl(requestUrl);
							}else if(requestUrl.contains("?") == true){
								requestUrl = requestUrl + "&userId=" + userKey_;
								webView.loadUrl(requestUrl);
							}else{
								requestUrl = requestUrl + "?userId=" + userKey_;
								webView.loadUrl(requestUrl);
							}
							result = true;
							
							
							
						} else if ( url.contains(WEBVIEW_LINK_CURRENT_WINDOW) ) {
							// Loads the target inside this same web view.
							Log.d(TAG, "CURRENT WINDOW");
							String requestUrl = url.substring(WEBVIEW_LINK_CURRENT_WINDOW.length());
							
							webView.loadUrl(requestUrl);
							result = true;
						}  else if ( url.contains(GOOGLE_MARKET_BASE_URL) ) {
							// Market links go to whatever app handles ACTION_VIEW; a failure is
							// only printed.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								activity_.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							result = true;
						}
					}
				}
				
				return result;
			}
			
			// Clears the error flag for the new page. Below Honeycomb the reward prefix is also
			// handled here, by stopping the load and loading the action URL.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(webView, url, favicon);
				hasError_ = false;
				Log.v("WebView", "onPageStarted: " + url);
				if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
					if (( url.startsWith("http://receiveRewardOk") == true) || (url.startsWith("http://receiverewardok") == true)){
						view.stopLoading();
						webViewRewardFlag = true;
						int actionIndex = url.indexOf("action=");
						if (actionIndex > -1) {
							String actionUrl = url.substring(actionIndex + "action=".length());
							Log.d("substring-onPageStarted", actionUrl);
							view.loadUrl(actionUrl);
						}
					}
				}
			}
			
			// Repeats the back-button rule for the finished URL, since redirects can end on a URL
			// that shouldOverrideUrlLoading never saw.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(webView, url);
				Button backButton = webViewLayout_.getBackButton();
				if ( url.equals(firstUrl_) ) {
					backButton.setVisibility(Button.INVISIBLE);
				} else {
					backButton.setVisibility(Button.VISIBLE);
				}
				
				Log.v("WebView", "onPageFinished: " + url);
				// After an error, the error text stays visible and the web view stays hidden.
				if ( !hasError_) {
					webViewTextView.setVisibility(TextView.INVISIBLE);
					webView.setVisibility(WebView.VISIBLE);
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.v("WebView", "onReceivedError: " + failingUrl);
				hasError_ = true;
				webViewTextView.setVisibility(TextView.VISIBLE);
				webView.setVisibility(WebView.INVISIBLE);
			}
		});
		// At 100 the progress bar is hidden; loadWeb makes it visible again for the next load.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				ProgressBar progressBar = webViewLayout_.getProgressBar();
				if ( newProgress == 100 ) {
					progressBar.setVisibility(ProgressBar.GONE);
					webView.getSettings().setNeedInitialFocus(false);
				} else {
					progressBar.setProgress(newProgress);
				}
			}
		});
	}
	
	/**
	 * Each value is URL-encoded as UTF-8, so a space becomes "+": key a with value "b c" gives
	 * "a=b+c; path=/; ...". The cookies are session-only, scoped to the domain that isZalvovanHost
	 * matches, and synced once after the loop.
	 */
	public void setCookie(String url, Map<String, String> cookieMap){
		
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		Set<String> keyset = cookieMap.keySet();
		for(String key : keyset){
			String val = cookieMap.get(key);
			try {
				// An encoding failure skips only that key; the other keys are still set.
				val = URLEncoder.encode(cookieMap.get(key),"UTF-8");
				String cookieString = String.format("%s=%s; path=/; domain=.zalvovan.net; sessionOnly=TRUE;", key, val);
				cookieManager.setCookie(url, cookieString);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Use this for the entry page so the back handling has a page to return to.
	 */
	public void loadWebFirst(String url) {
		firstUrl_ = url;
		
		loadWeb(url);
	}
	
	/**
	 * Resets the error state and shows the progress bar before loading.
	 */
	public void loadWeb(final String url) {
		hasError_ = false;
		ProgressBar progressBar = webViewLayout_.getProgressBar();
		progressBar.setVisibility(ProgressBar.VISIBLE);
		WebView webView = webViewLayout_.getWebView();
		webView.loadUrl(url);
	}
	
	/**
	 * The web view starts hidden so the error text or a blank view shows until onPageFinished
	 * reveals the page.
	 */
	@Override
	public void show() {
		super.show();
		
		WebView webView = webViewLayout_.getWebView();
		webView.setVisibility(WebView.INVISIBLE);
	}
	
	/**
	 * Jumps straight back to the first URL instead of going back one page; with no history it just
	 * hides the button.
	 */
	@Override
	public void onClickBackButton() {
		WebView webView = webViewLayout_.getWebView();
		Button backButton = webViewLayout_.getBackButton();
		
		if (webView.canGoBack() == true) {
			backButton.setVisibility(Button.INVISIBLE);
			webView.loadUrl(firstUrl_);
		} else {
			backButton.setVisibility(Button.INVISIBLE);
		}
	}
	
	@Override
	public void onClickCloseButton() {
		dismiss();
	}
	
	/**
	 * Uses the same jump to the first URL as the on-screen button; with no history the dialog
	 * closes through the default handling.
	 */
	@Override
	public void onBackPressed() {
		WebView webView = webViewLayout_.getWebView();
		Button backButton = webViewLayout_.getBackButton();
		
		if (webView.canGoBack() == true) {
			backButton.setVisibility(Button.INVISIBLE);
			webView.loadUrl(firstUrl_);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * The reward callback comes before the close callback, and neither is called without a
	 * listener.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		
		if ( listener_ != null ) {
			if ( webViewRewardFlag == true) {
				listener_.onReceiveReward();
			}
			listener_.onCloseWebView();
		}
	}
	
    /**
     * Both dialog methods overwrite these shared fields; the Runnable reads them when it runs on
     * the UI thread.
     */
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    
	/**
	 * The download URL, seq and codes are combined into a referral URL, which the positive button
	 * opens through ACTION_VIEW.
	 */
	private void showDownloadGameDialog(final String downLoadURL , final String packageName, final String gameCode, final String seq) {
		positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				isShowingDownloadDialog = false;
				try {
					dialog.dismiss();
					String referralUrl = ReferralReceiver.makeReferralUrl("marblePop"
							, downLoadURL, "detailview"
							, seq, zalvovanGameCode_, gameCode , packageName);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(referralUrl));
					activity_.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		negativeListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isShowingDownloadDialog = false;
				dialog.dismiss();
			}
		};
    	
    	
		// Texts are looked up by resource name in the activity's package each time; a missing name
		// makes getString throw.
		downloadGameMessageTextId = activity_.getResources().getIdentifier("achievement_dialog_downloadgame_message", "string", currentPackageName);
    	downloadGameMessageText = activity_.getResources().getString(downloadGameMessageTextId);
    	
    	dialogPositiveTextId = activity_.getResources().getIdentifier("achievement_dialog_downloadgame_positive_button_text", "string", currentPackageName);
    	dialogPositiveText = activity_.getResources().getString(dialogPositiveTextId);
    	
    	dialogNegativeTextId = activity_.getResources().getIdentifier("achievement_dialog_downloadgame_negative_button_text", "string", currentPackageName);
    	dialogNegativeText = activity_.getResources().getString(dialogNegativeTextId);

		// Posted to the UI thread because this method is called from the HTTP callback.
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				DialogUtility.showAlertDialog(activity_, dialogId_, downloadGameMessageText, 
						dialogPositiveText, dialogNegativeText, 
						positiveListener, negativeListener);
			}
		});
	}
	
	/**
	 * The positive button launches the package's default activity and finishes the host activity;
	 * if the package has no launch intent, nothing happens.
	 */
	private void showStartGameDialog(final String packageName) {
		positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				isShowingStartDialog = false;
				
				PackageManager packageManager = activity_.getPackageManager();
				Intent startIntent = packageManager.getLaunchIntentForPackage(packageName);
				if (startIntent != null) {
					activity_.startActivity(startIntent);
					activity_.finish();
				}
			}
		};

		negativeListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isShowingStartDialog = false;
				dialog.dismiss();
			}
		};
    
    	startGameMessageTextId = activity_.getResources().getIdentifier("achievement_dialog_startgame_message", "string", currentPackageName);
    	startGameMessageText = activity_.getResources().getString(startGameMessageTextId);
    	
    	dialogPositiveTextId = activity_.getResources().getIdentifier("achievement_dialog_startgame_positive_button_text", "string", currentPackageName);
    	dialogPositiveText = activity_.getResources().getString(dialogPositiveTextId);
    	
    	dialogNegativeTextId = activity_.getResources().getIdentifier("achievement_dialog_startgame_negative_button_text", "string", currentPackageName);
    	dialogNegativeText = activity_.getResources().getString(dialogNegativeTextId);
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				DialogUtility.showAlertDialog(activity_, dialogId_, startGameMessageText,
						dialogPositiveText, dialogNegativeText,
						positiveListener, negativeListener);
			}
		});
	}
	
	/**
	 * Sends a GET request for the game code; every failure path ends in the network-error toast.
	 */
	private void getGameInfo(final String gameCode, final String seq) {
		String requestUrl = gameInfoUrl_ + "/extend?gameCode=" + gameCode;
		HashMap<String, String> params = new HashMap<String, String>();
		
		HttpConnector httpConnector = new HttpConnector(requestUrl, "GET");
		httpConnector.execute(activity_, params, new HttpConnector.HttpCallback() {
			public void onReceive(int errorCode, String response) {
				// A non-zero error code or a null response shows the toast and nothing else.
				if ( errorCode != 0 ) {
					showErrorToast();
				} else {
					if ( response != null ) {
						try {
							JSONObject json = new JSONObject(response);
							// Only the first entry of "games" is used; an empty array throws
							// JSONException, which ends in the toast.
							JSONArray gameJSONArray = json.getJSONArray("games");
							JSONObject gameObject = gameJSONArray.getJSONObject(0);
							JSONObject packageValue = gameObject.getJSONObject("packageName");
							
							String marketName = marketName_;
							// With a market name M, the key is "MPackage"; when it is absent or
							// empty, "googlePackage" is required, and if that is missing the toast
							// is shown.
							String key = marketName+"Package";
							String packageName = packageValue.optString(key);
							if (packageName.length() == 0 || packageName.equals("")) {
								packageName = packageValue.getString("googlePackage");
							}
							boolean isInstalled = installedPackage(packageName);

							JSONArray downLoadURLArray = gameObject.getJSONArray("appStores");
							JSONObject downLoadURLObject;
							String downLoadURL = null; 
							// Takes the first store entry whose type contains both the market name
							// and "Mobile".
							for(int i = 0; i < downLoadURLArray.length(); ++i)
							{
								downLoadURLObject = downLoadURLArray.getJSONObject(i);
								String appStoreType =  downLoadURLObject.getString("appStoreType");
								String appStoreURL =  downLoadURLObject.getString("appStoreUrl");
								if( appStoreType.contains(marketName) && appStoreType.contains("Mobile")){
									downLoadURL = appStoreURL ;
									break;	
								}
								
							}
							if ( packageName == null || packageName.length() == 0) {
								showErrorToast();
							} else {
								// An installed game gets the start dialog unless it is already
								// showing. A missing game gets the download dialog, using the
								// market details URL for the package when no store URL matched.
								if ( isInstalled == true && isShowingStartDialog == false ) {
									showStartGameDialog(packageName);
									isShowingStartDialog = true;
								} else if ( isInstalled == false ) {
									if(downLoadURL == null || downLoadURL.length()==0||downLoadURL.equals("")){
										downLoadURL = GOOGLE_MARKET_BASE_URL+packageName;
										if(isShowingDownloadDialog == false){
											showDownloadGameDialog(downLoadURL,packageName,gameCode,seq);
											isShowingDownloadDialog = true;
										}
									}else{
										if(isShowingDownloadDialog == false){
											showDownloadGameDialog(downLoadURL,packageName,gameCode,seq);
											isShowingDownloadDialog = true;
										}
									}
									
								}
							}
						} catch (JSONException e) {
							showErrorToast();
							e.printStackTrace();
						}
					} else {
						showErrorToast();
					}
				}
			}
		});
    }
	
	/**
	 * Matches the exact domain or any subdomain of it, ignoring case. A URL with no parsable host
	 * counts as not matching.
	 */
	private static boolean isZalvovanHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("zalvovan.net") || host.endsWith(".zalvovan.net");
	}
	
	/**
	 * Any package that the PackageManager knows counts as installed; NameNotFoundException means
	 * false.
	 */
	private boolean installedPackage(String packageName) {
		boolean isInstalled = false;

		PackageManager packageManager = activity_.getPackageManager();
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {}
		return isInstalled;
	}
	
	/**
	 * May be called off the UI thread, so only the toast itself is posted to it.
	 */
	private void showErrorToast() {
		
		
		errorToastTextId = activity_.getResources().getIdentifier("achievement_dialog_network_error", "string", currentPackageName);
    	errorToastText = activity_.getResources().getString(errorToastTextId);
    				
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				
				Toast.makeText(activity_, errorToastText, Toast.LENGTH_SHORT).show();
				
			}
		});
	}
}
