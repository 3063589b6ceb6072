/*
 * Shows a notice or event page in a WebView inside a dialog and turns special links in that page
 * into click logs, game launches or store downloads. The constructor reports the opening to the
 * callback. onCreate builds the views, installs a WebViewClient and loads noticeUrl, then stamps
 * the show time in ZalvovanLog. Links with the run prefix go to getGameInfo, which fetches game
 * data from gameUrl and, depending on whether the package is installed, posts a start or download
 * alert through DialogUtility on the UI thread. The close button cancels the dialog, notifies the
 * callback and logs how long the notice was open.
 */
package net.zalvovan.m.marblepop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;

import net.zalvovan.m.Session;
import net.zalvovan.m.achievement.dialog.DialogUtility;
import net.zalvovan.m.analytics.ReferralReceiver;
import net.zalvovan.m.common.HttpConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 공지/이벤트
class NoticeDialog extends Dialog {
	
	/**
	 * The first page loaded. A page whose address equals it hides the back button and is never
	 * logged as a notice click.
	 */
	private String noticeUrl;
	/**
	 * Base address for the game-info request; getGameInfo appends "/extend?gameCode=".
	 */
	private String gameUrl;
	private WebView webView;

	/**
	 * Set in onCreate and used to look up string resources by name, so the alert and toast methods
	 * need onCreate to have run first.
	 */
	private String currentPackageName;
	private int dialogId;
	
	private int downloadGameMessageTextId;
	private String downloadGameMessageText;
	private int dialogPositiveTextId;
	private String dialogPositiveText;
	private int dialogNegativeTextId;
	private String dialogNegativeText;
	/**
	 * Reassigned by each show method before its alert is posted, and read by the posted runnable
	 * when it runs.
	 */
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private Button backButton;
	private ProgressBar progressBar;
	
	private int errorToastTextId;
	private String errorToastText;
	
	private Activity activity;
	/**
	 * These two flags are set when an alert is shown and cleared by either of its buttons, so a
	 * second run link does not stack the same alert.
	 */
	private boolean isShowingDownloadDialog = false;
	private boolean isShowingStartDialog = false;
	
	private int startGameMessageTextId;
	private String startGameMessageText;
	
	private CallbackMarblePop currentCallbackMarblePop;
	
	private View errorView;
	/**
	 * Set by onReceivedError and cleared on each overridden link and each back press;
	 * onPageFinished reads it to choose between the web view and errorView.
	 */
	private boolean isError = false;
	
	public NoticeDialog(Activity activity, int id, int themeResId,
			String noticeUrl, String gameUrl, CallbackMarblePop callback) {
		super(activity, themeResId);
		this.activity = activity;
		this.dialogId = id;
		
		this.currentCallbackMarblePop =  callback;
		this.noticeUrl = noticeUrl;
		this.gameUrl = gameUrl;

		// onOpened fires at construction, before the dialog is shown, so the callback must not be
		// null.
		currentCallbackMarblePop.onOpened(MarblePop.ViewType.TYPE_NOTICE);
		if (Session.isLogging()) {
			Log.i("Zalvovan.Popup", "NoticePopUp opend");
		}
		
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentPackageName = activity.getPackageName();
		
		setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout",
				"marblepop_noticeview"));
		
		progressBar = ((ProgressBar) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",	"marblepop_noticeview_progressbar")));
		errorView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",	"marblepop_noticeview_error_layout"));
		
		backButton = ((Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",	"marblepop_noticeview_backpressed")));
		// Stays hidden until onPageFinished finds history to go back to.
		backButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing isError first lets the previous page, once it loads, show the web view
				// again instead of the error layout.
				if (webView.canGoBack()) {
					isError = false;
					webView.goBack();
				}
			}
		});

		Button closeButton = ((Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",
				"marblepop_noticeview_close")));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
				if (Session.isLogging()) {
					Log.i("Zalvovan.Popup", "NoticePopUp closed");
				}
				
				currentCallbackMarblePop.onClosed(MarblePop.ViewType.TYPE_NOTICE);
				
				ZalvovanLog.closeNoticeView(activity);
			}
		});
		
		webView = ((WebView) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",
				"marblepop_noticeview_webview")));
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean isEtc = false;
				isError = false;
				
				// Notice pages load normally; a detail page is also logged with its trailing path
				// segment as key, so an address ending in "/mobileNotice/42" logs key 42.
				if (url.contains("mobileNotice")) {
					if (url.equals(noticeUrl)) {
						backButton.setVisibility(View.INVISIBLE);
					} else {
						//로거
						String str_seq = "0";
						// An address ending in "/" fails the length test and keeps key "0".
						int link_index = url.lastIndexOf("/");
						if (-1 != link_index && url.length() > link_index + 1)
							str_seq = url.substring(link_index + 1);
						
						ZalvovanLog.clickNoticeView(activity, noticeKey(str_seq));
					}
					
				} else if (url.contains("http://[run]")) { // 게임 연결
					if (Session.isLogging()) {
						Log.i("Zalvovan.Popup", "RUN WINDOW");
					}
					
					String str_seq = "0";
					// The logged key comes from the page being shown, not from the clicked run
					// link.
					String currentUrl = webView.getUrl();					
					int seq_link_index = currentUrl.lastIndexOf("/");
					if (-1 != seq_link_index && currentUrl.length() > seq_link_index + 1)
						str_seq = currentUrl.substring(seq_link_index + 1);

					String prefix = "http://[run]";
					final String gameCode = url.substring(prefix.length());

					getGameInfo(str_seq, gameCode);
					isEtc = true;
					
					//로거
					ZalvovanLog.clickNoticeView(activity, noticeKey(str_seq));

				} else if (url.contains("http://[blankLink]")
						|| url.contains("market://details?id=")) {
					if (Session.isLogging()) {
						Log.i("Zalvovan.Popup", "NEW WINDOW");
					}
					String prefix = "http://[blankLink]";
					// market 링크는 접두어가 없으므로 그대로 연다
					final String browserUrl = url.contains(prefix) ? url.substring(prefix.length()) : url;
					isEtc = true;
					String str_seq = "0";
					// As with the run link, the key is taken from the page currently shown.
					String currentUrl = webView.getUrl();
					
					int link_index = currentUrl.lastIndexOf("/");
					if (-1 != link_index && currentUrl.length() > link_index + 1)
						str_seq = currentUrl.substring(link_index + 1);
					
					//로거
					ZalvovanLog.clickNoticeView(activity, noticeKey(str_seq));
					
					// If no activity can handle the address, the exception is only printed; the
					// link still counts as handled.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
						activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} 
				
				if (isEtc == false)
					return super.shouldOverrideUrlLoading(view, url);
				else
					return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				isError = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {

				if (Session.isLogging()) {
					Log.i("Zalvovan.Popup", "NoticePopup onPageFinished : "
							+ url);
				}
				// The error layout replaces the page whenever an error was reported since the last
				// link or back press.
				if (isError) {
					webView.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
				} else {
					webView.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
				}
				
				if (progressBar.getVisibility() == View.VISIBLE)
					progressBar.setVisibility(View.GONE);
				// Back is offered only away from the list page and only when the WebView has
				// history.
				if (url.equals(noticeUrl)) {
					backButton.setVisibility(View.INVISIBLE);
				} else {
					if (webView.canGoBack()) {
						backButton.setVisibility(View.VISIBLE);
					} else {
						backButton.setVisibility(View.INVISIBLE);
					}
				}
				super.onPageFinished(view, url);

			}

		});
		
		webView.loadUrl(noticeUrl);
		
		// Stamps the show time that closeNoticeView later subtracts to get the duration.
		ZalvovanLog.showNoticeView();
	}

	/**
	 * The notice key is the address's last path segment; one that is not a number, as on the list
	 * page or with a query string, gives 0.
	 */
	private static int noticeKey(String seq) {
		try {
			return Integer.parseInt(seq);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * exception alone decides the result.
	 */
	private boolean installedPackage(String pkgName) {
		boolean isExist = false;
		PackageManager pkgMgr = activity.getPackageManager();
		try {
			pkgMgr.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			isExist = true;
		} catch (PackageManager.NameNotFoundException e) {
			isExist = false;
		}
		return isExist;
	}

	/**
	 * The positive button dismisses the alert and opens a referral-tracking address built from the
	 * notice key, game code, store address and package name. Resource strings are read on the
	 * calling thread, and the alert is posted with runOnUiThread so the method can be called from
	 * the HTTP callback.
	 */
	private void showDownloadGameDialog(final String seq, final String gameCode, final String url, final String packageName){
		
		positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				isShowingDownloadDialog = false;
				try {

					dialog.dismiss();

					//Referral 트래킹 URL
					String marketUrl = ReferralReceiver.makeReferralUrl(ZalvovanLog.SERVICE_NAME, url, "notice", seq, MarblePop.getZalvovanGameCode(), gameCode, packageName);
					
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(marketUrl));
					activity.startActivity(intent);
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		negativeListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				isShowingDownloadDialog = false;
				dialog.cancel();
			}
		};

		downloadGameMessageTextId = activity.getResources().getIdentifier("NMPopupDialogDownloadGameMessage","string", currentPackageName);
		downloadGameMessageText = activity.getResources().getString(downloadGameMessageTextId);

		dialogPositiveTextId = activity.getResources().getIdentifier("NMPopupDialogDownloadGamePositiveText","string", currentPackageName);
		dialogPositiveText = activity.getResources().getString(dialogPositiveTextId);

		dialogNegativeTextId = activity.getResources().getIdentifier("NMPopupDialogDownloadGameNegativeText","string", currentPackageName);
		dialogNegativeText = activity.getResources().getString(dialogNegativeTextId);
		
		activity.runOnUiThread(new Runnable() {

			public void run() {
				DialogUtility.showAlertDialog(activity, dialogId, downloadGameMessageText, dialogPositiveText, dialogNegativeText, 
						positiveListener, negativeListener);
			}
			
		});
	}
	
	/**
	 * The positive button starts the package's launch intent and finishes the host activity. When
	 * the package has no launch intent, the alert is only dismissed.
	 */
	private void showStartGameDialog(final String packageName){

		positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.dismiss();
				isShowingStartDialog = false;
				
				PackageManager packageManager = activity.getPackageManager();
				Intent intent = packageManager
						.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					activity.startActivity(intent);
					activity.finish();
				}
			}
		};
		negativeListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				isShowingStartDialog = false;
				dialog.cancel();
			}
		};

		startGameMessageTextId = activity.getResources().getIdentifier("NMPopupDialogStartGameMessage", "string", currentPackageName);
		startGameMessageText = activity.getResources().getString(startGameMessageTextId);
		
		dialogPositiveTextId = activity.getResources().getIdentifier("NMPopupDialogStartGamePositiveText", "string", currentPackageName);
		dialogPositiveText = activity.getResources().getString(dialogPositiveTextId);

		dialogNegativeTextId = activity.getResources().getIdentifier("NMPopupDialogStartGameNegativeText", "string", currentPackageName);
		dialogNegativeText = activity.getResources().getString(dialogNegativeTextId);
		
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				DialogUtility.showAlertDialog(activity, dialogId, startGameMessageText, dialogPositiveText, dialogNegativeText, 
						positiveListener, negativeListener);
			}
			
		});
	}
	
	/**
	 * Sends a GET for the game's details. The callback parses the JSON and picks a start alert, a
	 * download alert or an error toast.
	 */
	private void getGameInfo(final String seq, final String gameCode) {

		String strUrl = gameUrl + "/extend?gameCode=" + gameCode;
		HttpConnector httpConnector = new HttpConnector(strUrl, "GET");
		final HashMap<String, String> paramas = new HashMap<String, String>();

		HttpConnector.HttpCallback httpCallback = new HttpConnector.HttpCallback() {
			public void onReceive(int responseStatus, String responseText) {
				// A status of 0 means success. Any other status, a null body or a JSON error shows
				// the network error toast.
				if (responseStatus == 0) {
					if (responseText != null) {
						
						String apkUrl = "";

						try {
							
							JSONObject jsonObj = new JSONObject(responseText);
							JSONArray jsonArray = jsonObj.getJSONArray("games");
							// Only the first entry of "games" is used.
							JSONObject realJson = jsonArray.getJSONObject(0);

							JSONObject packageNameObj = realJson
									.getJSONObject("packageName");

							// 현재 플랫폼과 매칭되는 패키지 이름 추출
							String marketType = MarblePop.getMarketType();							
							// The key is the market type plus "Package", with "googlePackage" as
							// the fallback when that value is empty or missing.
							String str_meta_data = marketType + "Package";
							// optString gives "" for a missing key. With a market type of "one",
							// the key would be "onePackage"; if that is empty,
							// getString("googlePackage") is used, and it throws JSONException,
							// leading to the toast, when that key is also absent.
							String pkgName = packageNameObj.optString(str_meta_data);
							if (pkgName.length() == 0 || pkgName.equals("")) {
								pkgName = packageNameObj.getString("googlePackage");
							}
							
							boolean isInstalled = installedPackage(pkgName);

							JSONArray jsonArrayApp = realJson.getJSONArray("appStores");
							// The first store whose type contains both the market type and
							// "Mobile" supplies the address, and the loop stops there.
							for (int i = 0; i < jsonArrayApp.length(); i++) {

								JSONObject tmpJson = jsonArrayApp.getJSONObject(i);
								
								String storeType = tmpJson.getString("appStoreType");
								String storeUrl = tmpJson.getString("appStoreUrl");

								//스토어 타입과 모바일이 포함되어 있는 경우 스토어 URL을 설정
								if (storeType.contains(marketType) && storeType.contains("Mobile")) {
									apkUrl = storeUrl;
									break;
								}
							}

							// An installed package gets the start alert unless one is already up.
							// An uninstalled one gets the download alert, using a market details
							// address for the package when no store entry matched. An installed
							// package while the start flag is set gets nothing.
							if (pkgName == null || pkgName.length() == 0) {
								showErrorToast();
							} else if (isInstalled && !isShowingStartDialog) {
								showStartGameDialog(pkgName);
								isShowingStartDialog = true;
								
							} else if (!isInstalled) {

								if (apkUrl.length() == 0 || apkUrl.equals("")) {
									apkUrl = "market://details?id=" + pkgName;
									if (!isShowingDownloadDialog) {
										showDownloadGameDialog(seq, gameCode, apkUrl, pkgName);
										isShowingDownloadDialog = true;
									}
								} else {
									if (!isShowingDownloadDialog) {
										showDownloadGameDialog(seq, gameCode, apkUrl, pkgName);
										isShowingDownloadDialog = true;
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

				} else {
					showErrorToast();
				}
			}
		};
		
		httpConnector.execute(activity.getApplicationContext(), paramas, httpCallback);
	}
	
	/**
	 * Resolves the message by resource name and posts the toast to the UI thread, so it can be
	 * called from the HTTP callback.
	 */
	private void showErrorToast() {
		errorToastTextId = activity.getResources().getIdentifier("NMPopupNetworkError", "string", currentPackageName);
		errorToastText = activity.getResources().getString(errorToastTextId);
		
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				Toast.makeText(activity, errorToastText, Toast.LENGTH_SHORT).show();
			}
		});
		
	}

}
