/*
 * Drives an Android sign-in screen that hosts a web page in a WebView and hands the resulting
 * session cookies back to the calling activity. onCreate reads URLs and an optional persistent
 * token from the launching intent, plants the token as a cookie and loads the start page. It also
 * installs clients that retitle the header, toggle a progress bar or loading dialog, and turn page
 * alerts into native dialogs. When the page reaches the exit URL, six cookie values go into a
 * RESULT_OK intent and the activity finishes. onResume and onPause register and unregister the SMS
 * receiver that feeds verification codes into the page, and onBackPressed cancels behind a
 * double-press guard.
 */
package net.zalvovan.m.sign.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import net.zalvovan.m.common.ResourceUtility;
import net.zalvovan.m.sign.controller.SignController;

public class SignControllerImpl implements SignController {
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String ZALVOVAN_VERIFICATION_CODE = "[넷마블]인증번호";
	/**
	 * Seconds during which a second back press finishes the screen; it is multiplied by 1000 for
	 * the timer delay, giving 3000 ms.
	 */
	private static final int TOAST_TIME = 3;
	
	private Activity curActivity;
	
	private WebView webView;
	private Button refreshButton;
	private TextView headText;
	private ProgressBar progressBar;
	/**
	 * Full-screen loading dialog used instead of the progress bar while a token sign-in runs;
	 * every finishing path dismisses it first.
	 */
	private ProgressDialog dialog;
	
	private String loginProgressText;
	private String startUrl;
	private String loginUrl;
	private String loginResultUrl;
	private String loginCompleteUrl;
	private String signUpUrl;
	private String findEmailUrl;
	private String findPasswordUrl;
	private String modifyPasswordUrl;
	private String modifyPhoneNumberUrl;
	private String policyUrl;
	private String stipulationUrl;
	private String exitUrl;
	
	private String persistentToken;
	private String gameCode;
	private String domain;
	
	private boolean toastVisibility = true;
	/**
	 * Set on the UI thread and cleared on the Timer thread, so it is volatile to make the reset
	 * visible to onBackPressed.
	 */
	private volatile boolean isShowToast = false;
	private Toast exitToast;
	
	/**
	 * Resource class of the host app, looked up once so layouts, views and strings can be found by
	 * name.
	 */
	private Class<?> rClass;
	/**
	 * Created only at the end of onCreate, so onResume must not run before onCreate has finished.
	 */
	private SMSBroadcastReceiver receiver;
	
	@Override
	public void onCreate(final Activity activity, Bundle savedInstanceState) {
		curActivity = activity;
		rClass = ResourceUtility.getRClass(curActivity);
		
		int viewId = ResourceUtility.getLayoutId(rClass, "nm_sign_activity");
		
		int headTextId = ResourceUtility.getViewId(rClass, "nm_sign_activity_head_text");
		int refreshButtonId = ResourceUtility.getViewId(rClass, "nm_sign_activity_refresh_button");
		int progressBarId = ResourceUtility.getViewId(rClass, "nm_sign_activity_progress_bar");
		int webViewId = ResourceUtility.getViewId(rClass, "nm_sign_activity_web_view");
		
		int loginTextId = ResourceUtility.getStringId(rClass, "nm_sign_login");
		int signUpTextId = ResourceUtility.getStringId(rClass, "nm_sign_sign_up");
		int findEmailTextId = ResourceUtility.getStringId(rClass, "nm_sign_find_email");
		int findPasswordTextId = ResourceUtility.getStringId(rClass, "nm_sign_find_password");
		int modifyPasswordTextId = ResourceUtility.getStringId(rClass, "nm_sign_modify_password");
		int modifyPhoneNumberTextId = ResourceUtility.getStringId(rClass, "nm_sign_modify_phone_number");
		int policyTextId = ResourceUtility.getStringId(rClass, "nm_sign_policy");
		int stipulationTextId = ResourceUtility.getStringId(rClass, "nm_sign_stipulation");
		int loginProgressTextId = ResourceUtility.getStringId(rClass, "nm_sign_login_progress");
		int returnToGameTextId = ResourceUtility.getStringId(rClass, "nm_sign_return_to_game_message");
		
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		curActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		curActivity.setContentView(viewId);
		
		headText = (TextView)curActivity.findViewById(headTextId);
		refreshButton = (Button)curActivity.findViewById(refreshButtonId);
		progressBar = (ProgressBar)curActivity.findViewById(progressBarId);
		webView = (WebView)curActivity.findViewById(webViewId);
		
		loginProgressText = curActivity.getString(loginProgressTextId);
		
		Intent intent = curActivity.getIntent();
		gameCode = intent.getStringExtra("game_code");
		persistentToken = intent.getStringExtra("persistent_token");
		domain = intent.getStringExtra("domain");
		loginUrl = intent.getStringExtra("login_url");
		loginResultUrl = intent.getStringExtra("login_result_url");
		loginCompleteUrl = intent.getStringExtra("login_complete_url");
		signUpUrl = intent.getStringExtra("sign_up_url");
		findEmailUrl = intent.getStringExtra("find_id_url");
		findPasswordUrl = intent.getStringExtra("find_password_url");
		modifyPasswordUrl = intent.getStringExtra("modify_password_url");
		modifyPhoneNumberUrl = intent.getStringExtra("modify_phone_number_url");
		policyUrl = intent.getStringExtra("policy_url");
		stipulationUrl = intent.getStringExtra("stipulation_url");
		startUrl = intent.getStringExtra("start_url");
		exitUrl = intent.getStringExtra("exit_url");
		// Defaults to true, which turns on the two-press back behaviour in onBackPressed.
		toastVisibility = intent.getBooleanExtra("toast_visibility", true);
		
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloading is handed to a reloadPage function that the loaded page is expected to
				// define, not to WebView.reload.
				webView.loadUrl("javascript:reloadPage()");
			}
		});
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setNeedInitialFocus(false);
		// No caching and no saved form data or passwords, so each visit fetches fresh pages and
		// the WebView does not store what is typed into them.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollBarEnabled(false);
		// Stays hidden until a page reports 100% progress while no loading dialog is showing.
		webView.setVisibility(View.INVISIBLE);
			
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		// Blocks the calling thread for half a second before the cookie is written and the first
		// page is requested.
		try {
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A non-empty token is set as a PersistentToken cookie on startUrl before the page loads,
		// so the server sees it on the first request; the domain extra replaces the default domain
		// when present.
		if(null != persistentToken && 0 != persistentToken.length()) {
			String domainText = ".zalvovan.net";
			
			if(null != domain)
				domainText = domain;
			
			String cookie = "PersistentToken="+persistentToken+"; domain="+domainText+"; path=/";
			cookieManager.setCookie(startUrl, cookie);
			CookieSyncManager.getInstance().startSync();
		}
		
		String defaultUrl = startUrl + "?mode=client";
		 
		if(null != gameCode)
			defaultUrl += "&gameCode=" + gameCode;
		
		webView.loadUrl(defaultUrl);
		
		dialog = new ProgressDialog(activity);
		dialog.setMessage(loginProgressText);
		
		// Branches are tested in order and the first configured URL found inside startUrl picks
		// the header; a startUrl matching none keeps the layout's default text.
		if (startUrl.contains(this.getUrlWithoutProtocol(loginUrl))) {
			headText.setText(loginTextId);
			
			// With a token the page is expected to sign in by itself, so the dialog replaces the
			// progress bar until a login-result URL dismisses it.
			if(null != persistentToken && 0 != persistentToken.length()) {
				progressBar.setVisibility(View.GONE);
				dialog.show();
			}

		} else if (startUrl.contains(this.getUrlWithoutProtocol(modifyPasswordUrl))) {
			headText.setText(modifyPasswordTextId);
			
		} else if (startUrl.contains(this.getUrlWithoutProtocol(modifyPhoneNumberUrl))) {
			headText.setText(modifyPhoneNumberTextId);
			
		} else if(startUrl.contains(this.getUrlWithoutProtocol(policyUrl))) {
			headText.setText(policyTextId);
			
		} else if(startUrl.contains(this.getUrlWithoutProtocol(stipulationUrl))){
			headText.setText(stipulationTextId);
		}
		
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(final WebView view, String url) {
				// Catches the exit page on loads that do not pass through
				// shouldOverrideUrlLoading, such as the one started by loadUrl; the handling
				// matches the exit branch there.
				if (url.contains(getUrlWithoutProtocol(exitUrl))) {
					CookieManager cookieManager = CookieManager.getInstance();
					// Cookies are read for startUrl, so the tokens must sit on a domain and path
					// that cover it; a name that is absent leaves its extra null.
					String cookies = cookieManager.getCookie(startUrl);
					
					String cn = getValue(cookies, "UserNumber");
					String publicToken = getValue(cookies, "PublicToken");
					String secureToken = getValue(cookies, "SecureToken");
					String persistentToken = getValue(cookies, "PersistentToken");
					String userToken = getValue(cookies, "UserToken");
					String extraInformation = getValue(cookies, "ExtraInformation");
					
					Intent intent = new Intent();
					intent.putExtra("UserNumber", cn);
					intent.putExtra("PublicToken", publicToken);
					intent.putExtra("SecureToken", secureToken);
					intent.putExtra("PersistentToken", persistentToken);
					intent.putExtra("UserToken", userToken);
					intent.putExtra("ExtraInformation", extraInformation);
					
					// The dialog is dismissed before finishing so its window does not outlive the
					// activity.
					dialog.dismiss();
					curActivity.setResult(Activity.RESULT_OK, intent);
					curActivity.finish();
					
				} else if (url.contains(getUrlWithoutProtocol(loginResultUrl))) {
					// The token sign-in dialog closes as soon as the login-result page is reached,
					// by whichever callback sees it first.
					if(dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			};
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The base call's return value is ignored; only retValue decides.
				super.shouldOverrideUrlLoading(view, url);
				
				boolean retValue = false;
				
				// Only the first matching branch acts, so a URL containing several configured
				// paths gets the earliest one's header; only the exit branch consumes the
				// navigation.
				if (url.contains(getUrlWithoutProtocol(loginUrl))) {
					headText.setText(loginTextId);
					
				} else if (url.contains(getUrlWithoutProtocol(loginResultUrl))) {
					if(dialog.isShowing()) {
						dialog.dismiss();
					}
					
				} else if (url.contains(getUrlWithoutProtocol(exitUrl))){
					CookieManager cookieManager = CookieManager.getInstance();
					String cookies = cookieManager.getCookie(startUrl);
					
					String cn = getValue(cookies, "UserNumber");
					String publicToken = getValue(cookies, "PublicToken");
					String secureToken = getValue(cookies, "SecureToken");
					String persistentToken = getValue(cookies, "PersistentToken");
					String userToken = getValue(cookies, "UserToken");
					String extraInformation = getValue(cookies, "ExtraInformation");
					
					Intent intent = new Intent();
					intent.putExtra("UserNumber", cn);
					intent.putExtra("PublicToken", publicToken);
					intent.putExtra("SecureToken", secureToken);
					intent.putExtra("PersistentToken", persistentToken);
					intent.putExtra("UserToken", userToken);
					intent.putExtra("ExtraInformation", extraInformation);
					
					dialog.dismiss();
					curActivity.setResult(Activity.RESULT_OK, intent);
					curActivity.finish();
					
					// Returning true stops the WebView from loading the exit page, since the
					// result has already been delivered.
					retValue = true;
				} else if (url.contains(getUrlWithoutProtocol(signUpUrl))) {
					headText.setText(signUpTextId);
					
				} else if (url.contains(getUrlWithoutProtocol(findEmailUrl))) {
					headText.setText(findEmailTextId);
					
				} else if (url.contains(getUrlWithoutProtocol(modifyPasswordUrl))) {
					headText.setText(modifyPasswordTextId);
					
				} else if (url.contains(getUrlWithoutProtocol(findPasswordUrl))) {
					headText.setText(findPasswordTextId);
					
				} else if (url.contains(getUrlWithoutProtocol(modifyPhoneNumberUrl))) {
					headText.setText(modifyPhoneNumberTextId);
				}
				
				return retValue;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				
				// At 100% the bar is hidden and the page shown, but only while no loading dialog
				// covers the screen; below 100% the bar comes back under the same condition.
				if (100 == newProgress) {
					if (!dialog.isShowing()) {
						progressBar.setVisibility(View.GONE);
						webView.setVisibility(View.VISIBLE);
					}
					
					String url = view.getUrl();
					// On sign-up, find and modify pages the device's own number is passed to the
					// page's setMyMobileNumber function after each complete load.
					if (url.contains(getUrlWithoutProtocol(signUpUrl)) || 
						url.contains(getUrlWithoutProtocol(findEmailUrl)) ||
						url.contains(getUrlWithoutProtocol(findPasswordUrl)) ||
						url.contains(getUrlWithoutProtocol(modifyPasswordUrl)) ||
						url.contains(getUrlWithoutProtocol(modifyPhoneNumberUrl))) {
						TelephonyManager telManager = (TelephonyManager) curActivity.getSystemService(Context.TELEPHONY_SERVICE);
						String myPhoneNumber = telManager.getLine1Number();
						// A country code is turned into the domestic form, so "+821000000000"
						// becomes "01000000000"; every occurrence is replaced, not only a leading
						// one, and a null number is concatenated as the text null.
						if(null != myPhoneNumber && myPhoneNumber.contains("+82")) {
							myPhoneNumber = myPhoneNumber.replace("+82", "0");
						} 
						view.loadUrl("javascript:setMyMobileNumber('" + myPhoneNumber + "')");
					}
				} else {
					if (!dialog.isShowing()) {
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				int noticeId = ResourceUtility.getStringId(rClass, "nm_sign_notice");
				
				new AlertDialog.Builder(view.getContext())
				.setTitle(noticeId)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						result.confirm();
					}
				})
				.setCancelable(true)
				.create()
				.show();
				
				// Returning true tells the WebView the app shows its own dialog; the page waits
				// until result.confirm() runs from the OK button.
				return true;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				int noticeId = ResourceUtility.getStringId(rClass, "nm_sign_notice");
				
				new AlertDialog.Builder(view.getContext())
				.setTitle(noticeId)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						result.confirm();
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.cancel();
							}
						})
						.create()
						.show();
				
				// OK maps to confirm() and Cancel to cancel(), which the page's confirm() call
				// sees as true and false.
				return true;
			}
		});
		
		// Built once and kept so that cancel() in onBackPressed hides the same toast the first
		// press showed.
		exitToast = Toast.makeText(curActivity, returnToGameTextId, Toast.LENGTH_LONG);
		exitToast.setGravity(Gravity.CENTER, 0, 0);
		receiver = new SMSBroadcastReceiver();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void onResume() {
		// Paired with onPause: the receiver registered here is unregistered there, and cookie
		// syncing runs only while the screen is in the foreground.
		CookieSyncManager.getInstance().startSync();
		curActivity.registerReceiver(receiver, new IntentFilter(SMS_RECEIVED));
	};

	public void onPause() {
		CookieSyncManager.getInstance().stopSync();
		curActivity.unregisterReceiver(receiver);
	}

	public void onBackPressed() {
		// Without the toast the first back press cancels; with it, the first press shows the toast
		// and opens a 3-second window, and a second press inside that window cancels.
		if (!toastVisibility) {
			dialog.dismiss();
			curActivity.setResult(Activity.RESULT_CANCELED, null);
			curActivity.finish();
		} else {
			if (isShowToast) {
				isShowToast = false;
				exitToast.cancel();
				dialog.dismiss();
				curActivity.setResult(Activity.RESULT_CANCELED, null);
				curActivity.finish();

			} else {
				isShowToast = true;
				exitToast.show();

				// A new Timer per window; its task clears the flag and cancels the timer so its
				// thread ends.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						isShowToast = false;
						timer.cancel();
					}
				}, TOAST_TIME * 1000);
			}
		}
	}
	
	// Drops the scheme part before the first ':' (the ':' itself is kept)
	private String getUrlWithoutProtocol(String url) {
		String retStr = url;
		
		if(null == url) {
			retStr = null;
		} else {
			int protocolEndIndex = url.indexOf(':');
			
			if(-1 != protocolEndIndex) {
				retStr = url.substring(protocolEndIndex);
			}
		}
		
		return retStr;
	}
	
	// Reads the value following "target=" in a cookie string, up to the next ';'
	private String getValue(String str, String target) {
		String retValue = null;
		
		if(null != str && null != target) {
			// The first occurrence of the name anywhere in the string is used. For "A=1;
			// UserNumber=42; B=2" and "UserNumber", the name plus one character for '=' is skipped
			// and "42" is left; a last pair with no ';' runs to the end.
			int index = str.indexOf(target);
			if( -1 != index) {
				retValue = str.substring(target.length() + index + 1);
				int splitIndex = retValue.indexOf(";");
				
				if(-1 != splitIndex) {
					retValue = retValue.substring(0, splitIndex);
				}
			}
		}
		
		return retValue;
	}
	
	/**
	 * A non-static inner class, so it can reach webView; it passes codes found in incoming SMS to
	 * the page's setMySmsNumber function.
	 */
	public class SMSBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(SMS_RECEIVED)) {
				Bundle bundle = intent.getExtras();
				
				if(null != bundle) {
					Object[] pdus = (Object[]) bundle.get("pdus");
					final SmsMessage[] messages = new SmsMessage[pdus.length];
					
					for(int i = 0;i < pdus.length; i++) {
						messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					}
					
					if(messages.length > 0) {
						// Only the first PDU's body is inspected, which for a multi-part message
						// is its first part.
						String body = messages[0].getMessageBody();
						
						int index = body.indexOf(ZALVOVAN_VERIFICATION_CODE);
						// The length check keeps the fixed six-character slice below inside the
						// body; shorter bodies are ignored.
						if(-1 != index && body.length() >= index + 17) {
							// The 6-digit code starts two characters after the prefix
							String code = body.substring(index + 11, index + 17);
							// Backslashes are doubled before quotes are escaped, so the code stays
							// one single-quoted JavaScript string literal.
							code = code.replace("\\", "\\\\").replace("'", "\\'");
							webView.loadUrl("javascript:setMySmsNumber('" + code + "')");
						}
					} 
				}
			}
		}
	}
}
