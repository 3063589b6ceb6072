/*
 * Shows a dialog that steps through a queue of popup entries, each a JSON object whose fileUrl is
 * either loaded live in its own WebView or, when cached HTML exists and the entry is of type "0",
 * drawn as a column of tappable images. The constructor filters the entries by location, by
 * today's opt-out date and by whether their cached images are complete, then sorts them by
 * priority. onCreate builds every view at once, and each close() walks the queue from the end of
 * the list toward its start through currentrlOrder, hiding the previous view and resetting the
 * checkbox. Links inside pages or images use marker prefixes to open another app, reload the
 * popup, append the user key, or look up a game and offer to start or download it through an
 * alert. open() shows the dialog and reports the result to the callback; the last close reports
 * onClosed.
 */
package net.zalvovan.m.marblepop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvovan.m.Session;
import net.zalvovan.m.achievement.dialog.DialogUtility;
import net.zalvovan.m.analytics.ReferralReceiver;
import net.zalvovan.m.common.HttpConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebViewDialog extends Dialog {
	private FrameLayout webViewFrameLayout;
	private Button closeWebViewButton;
	private CheckBox checkBox;
	private TextView doNotShowTodayTextView;
	private View mainView;
	private WebView linkWebView;
	
	private LinearLayout imageViewLayout;
	private ScrollView imageViewScrollView;
	private LinearLayout loadingLayout;
	private Activity activity;
	private Context context;
	/**
	 * Location code this dialog serves; only entries whose webViewLoc equals it are kept, and it
	 * is passed to each click and close log call.
	 */
	private int webViewLocation = 0;
	/**
	 * Number of entries already closed; the current entry sits at showUrls index
	 * size-1-currentrlOrder, so with three entries it points at index 2, then 1, then 0.
	 */
	private int currentrlOrder = 0;
	/**
	 * Entries kept by the constructor's filter, highest priority first; index i matches views[i].
	 */
	private ArrayList<JSONObject> showUrls = new ArrayList<JSONObject>();
	/**
	 * Entry now on screen; its seq, fileUrl and todayEnableFlag drive the logging, the opt-out
	 * save and the checkbox.
	 */
	private JSONObject currentUrl = new JSONObject();
	private MarblePop.WebViewType webViewType;
	private String gameUrl;
	private int dialogId;
	
	private String downloadGameMessageText;
	private int downloadGameMessageTextId;
	private String startGameMessageText;
	private int startGameMessageTextId;
	private String errorToastText;
	private int errorToastTextId;
	private String dialogPositiveText;
	private String dialogNegativeText;
	private int dialogPositiveTextId;
	private int dialogNegativeTextId;
	private String currentPackageName;
	/**
	 * Held in fields so the runnable posted to the UI thread can read them; each show...Dialog
	 * call overwrites both.
	 */
	DialogInterface.OnClickListener positiveListener;
	DialogInterface.OnClickListener negativeListener;
	
	/**
	 * One slot per showUrls entry: a WebView for an entry without cached HTML, otherwise null,
	 * because cached image entries draw into imageViewLayout instead.
	 */
	private View[] views;
	private CallbackMarblePop currentCallbackMarblePop;
	/**
	 * Set when a download or start alert is requested and cleared by its buttons, so repeated taps
	 * on a run link while one alert is pending do not stack alerts.
	 */
	private boolean isShowingDownloadDialog = false;
	private boolean isShowingStartDialog = false;
	/**
	 * Pixel margins on each side for SUB_SCREEN; they stay 0 otherwise, and getImageViewData also
	 * subtracts them from the image width.
	 */
	int widthMargin = 0;
	int heightMargin = 0;
	
	int displayWidth = 0;
	int displayHeight = 0;
	int webViewLoadCount = 0;
	
	/**
	 * Keeps only entries for this location that were not opted out today and whose cached images,
	 * if any, are all present. An entry whose cached HTML refers to a missing image has that HTML
	 * file deleted and is dropped.
	 */
	public WebViewDialog(Activity activity, int dialogId, int webViewLocation, MarblePop.WebViewType webViewType, int theme, ArrayList<JSONObject> urls, String gameUrl, CallbackMarblePop currentCallbackMarblePop) {
		super(activity, theme);
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.webViewType = webViewType;
		this.currentCallbackMarblePop = currentCallbackMarblePop;
		this.gameUrl = gameUrl;
		this.dialogId = dialogId;
		this.webViewLocation = webViewLocation;
		showUrls.clear();
		
		for (JSONObject json : urls) {
			String urlFileName = json.optString("fileUrl");
			// Dates are compared as yyyyMMdd text in the default locale, so an opt-out saved by
			// checkToday matches only on the same day, and the entry returns the next day.
			String preTransactionTime = DataManager.loadTransactions(context, urlFileName);
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			Date date = new Date();
			String systemTime = sdFormat.format(date);
			// Skip popups the user asked not to see again today
			if (!preTransactionTime.equals(systemTime)) {
				int webViewLoc = json.optInt("webViewLoc", 0);
				if (webViewLocation == webViewLoc) {
					boolean canClosePopUp = true;
					// Cached HTML is looked up by the last path segment of fileUrl; an entry with
					// no cached file is kept and later loaded live.
					String fileData = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(json));
					if (!TextUtils.isEmpty(fileData)) {
						boolean isImageView = json.optString("webViewTypeCd").equals("0");
						if (isImageView) {
							// Only type "0" entries are checked for their images; a cached entry
							// of any other type is kept as it is.
							canClosePopUp = checkImageViewData(fileData);
						}
						
						if (!canClosePopUp) {
							File file = new File(context.getFilesDir(), getFileNameFromUrl(json));
							file.delete();
						}
					}
					if (canClosePopUp) {
						showUrls.add(json);
					}
				}
			}
		}
		// Sorted highest priority first; Collections.sort is stable, so entries with equal
		// priority keep their input order.
		Collections.sort(showUrls, new priorityCompare());
	}
	
	/**
	 * Needs a non-empty showUrls, which open() ensures before it calls show(). It starts with the
	 * last entry, which has the lowest priority after the sort.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPackageName = activity.getPackageName();
		currentUrl = showUrls.get(showUrls.size()-1);
		
		Window window = getWindow();
	    WindowManager.LayoutParams windowParams = window.getAttributes();
	    // The assignment replaces any flags the theme set with dim-behind alone; a dimAmount of
	    // 0.7 darkens what lies behind the dialog.
	    windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    windowParams.dimAmount = 0.7f;
	    window.setAttributes(windowParams);
	    
	    setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "marblepop_webview"));
	    
	    mainView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_layout"));
	    
	    FrameLayout.LayoutParams mainViewLayoutParams = (FrameLayout.LayoutParams) mainView.getLayoutParams();
	    WindowManager windows = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
	    Display display = windows.getDefaultDisplay();
	    
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        
        // SUB_SCREEN insets the layout by 5% of the display on each side; a 1080x1920 display, for
        // example, gives margins of 54 and 96 px.
        if (webViewType.equals(MarblePop.WebViewType.SUB_SCREEN)) {
        	widthMargin = (int) (displayWidth * 0.05);
        	heightMargin = (int) (displayHeight*0.05);
        	Log.e("test", "widthMargin "+widthMargin);
        	mainViewLayoutParams.setMargins(widthMargin, heightMargin, widthMargin, heightMargin);
        	
        }
        mainView.setLayoutParams(mainViewLayoutParams);
        
	    imageViewLayout = (LinearLayout) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_imageview_layout"));
	    imageViewScrollView = (ScrollView) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_scrollview"));
	    loadingLayout = (LinearLayout) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_loading"));
	    
	    checkBox = (CheckBox) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_checkbox"));
	    doNotShowTodayTextView = (TextView) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_textview"));
	    closeWebViewButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_closebutton"));
	    closeWebViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	    
	    // An entry whose todayEnableFlag is N hides the opt-out checkbox and its label; a missing
	    // flag counts as Y.
	    boolean isTodayDisabled = currentUrl.optString("todayEnableFlag", "Y").equals("N");
	    if (isTodayDisabled) {
	    	checkBox.setVisibility(View.INVISIBLE);
	    	doNotShowTodayTextView.setVisibility(View.INVISIBLE);
	    }
	    
	    // Shared by every per-entry WebView created below; linkWebView is not given this client.
	    WebViewClient webViewClient = new WebViewClient() {
	    	@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		boolean ret = true;
				final String RUN_WINDOW = "http://[run]";
		        final String NEW_WINDOW = "http://[blankLink]";
		        final String CURRENT_WINDOW = "http://[selfLink]";
		        final String USERID_STRING = "http://[userIdLink]";
		        
	    		if (url.contains(RUN_WINDOW)) {
			        	if (Session.isLogging()) {
			        		Log.i("Zalvovan.Popup", "RUN WINDOW");
			        	}
			        	String gameCode = url.substring(RUN_WINDOW.length());
			        	getGameInfo(gameCode);
			        	
			        	// Each marker branch logs a click with the current entry's seq.
			        	ZalvovanLog.clickPopupView(activity, webViewLocation, currentUrl.optInt("seq"));
			        
		        } else if (url.contains(NEW_WINDOW)) {
		        	if (Session.isLogging()) {
		        		Log.i("Zalvovan.Popup", "NEW WINDOW");
		        	}
		        	// Opens the rest of the URL outside the dialog through an ACTION_VIEW intent;
		        	// if the activity fails to start, the error is only printed and the click is
		        	// still logged.
		        	String requestUrl = url.substring(NEW_WINDOW.length());
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
						activity.startActivity(intent);
		            } catch(Exception e) {
		                e.printStackTrace();
		            }
					ZalvovanLog.clickPopupView(activity, webViewLocation, currentUrl.optInt("seq"));
		        } else if (url.contains(USERID_STRING)) {
		        	if (Session.isLogging()) {
		        		Log.i("Zalvovan.Popup", "USERID WINDOW");
		        	}
		        	ret = true;
		        	String requestUrl = url.substring(USERID_STRING.length());
					if (requestUrl.contains("?")) {
						requestUrl = requestUrl + "&userId=" + MarblePop.getUserKey();
						((WebView)views[showUrls.size()-1-currentrlOrder]).loadUrl(requestUrl);
					} else {
						requestUrl= requestUrl + "?userId=" + MarblePop.getUserKey();
						((WebView)views[showUrls.size()-1-currentrlOrder]).loadUrl(requestUrl);
					}
					
					ZalvovanLog.clickPopupView(activity, webViewLocation, currentUrl.optInt("seq"));
				} else if (url.contains(CURRENT_WINDOW)) {
		        	if (Session.isLogging()) {
		        		Log.i("Zalvovan.Popup", "CURRENT WINDOW");
		        	}
		        	ret = true;
		        	// Loads the URL after the marker in the current entry's WebView, which is
		        	// found by the same index as currentUrl.
		        	String requestUrl = url.substring(CURRENT_WINDOW.length());
					((WebView)views[showUrls.size()-1-currentrlOrder]).loadUrl(requestUrl);
					
					ZalvovanLog.clickPopupView(activity, webViewLocation, currentUrl.optInt("seq"));
		        } else {
		        	// Navigation to the entry's own fileUrl, compared ignoring case, is not logged
		        	// as a click.
		        	String curUrl = currentUrl.optString("fileUrl", "");
		        	if (!curUrl.equalsIgnoreCase(url)) {
		        		if (Session.isLogging()) {
		        			Log.i("Zalvovan.Popup", "DEFAULT WINDOW");
		        		}
		        		ZalvovanLog.clickPopupView(activity, webViewLocation, currentUrl.optInt("seq"));
		        	}
		        	// Store links leave the app through an intent; any other URL goes to the
		        	// default handler, which returns false and lets the WebView load it.
		        	if (url.contains("market://details?id=")) {
		        		try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							activity.startActivity(intent);
			            } catch(Exception e) {
			                e.printStackTrace();
			            }
		        	} else {
		        		ret = super.shouldOverrideUrlLoading(view, url);
		        	}
					
		        }
				return ret;
	        }
	    	@Override
	    	public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
	    		// A failed load hides the spinner and reveals the dialog just as a finished page
	    		// does, so an error page does not leave the dialog hidden.
	    		if (loadingLayout.getVisibility() == View.VISIBLE) {
	    			loadingLayout.setVisibility(View.GONE);
	    		}
	    		if (mainView.getVisibility() == View.INVISIBLE) {
		    		mainView.setVisibility(View.VISIBLE);
		    	}
	    		super.onReceivedError(view, errorCode, description, failingUrl);
	    	}
	    	@Override
	    	public void onPageStarted (WebView view, String url, Bitmap favicon) {
	    		super.onPageStarted(view, url, favicon);
	    	}
	   		@Override
	   		public void onPageFinished (WebView view, String url) {
	    		// Runs for every page the shared client finishes, including later navigations; the
	    		// visibility checks make repeated calls change nothing.
	    		if (loadingLayout.getVisibility() == View.VISIBLE) {
	    			loadingLayout.setVisibility(View.GONE);
	    		}
	    		if (mainView.getVisibility() == View.INVISIBLE) {
		    		mainView.setVisibility(View.VISIBLE);
		    	}
	    		super.onPageFinished(view, url);
	    	}
		 };
		 
	    // Full-page view for links tapped in image entries; close() hides it again.
	    linkWebView = (WebView) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_link_webview"));
	    linkWebView.getSettings().setJavaScriptEnabled(true);
	    linkWebView.setWebChromeClient( new WebChromeClient());
	    
	    webViewFrameLayout = (FrameLayout) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_framelayout"));
	    
	    // Views are added to the frame in list order, so the last entry, which is shown first, is
	    // drawn on top.
	    views = new View[showUrls.size()];
	    for (int urlPosition = 0; urlPosition < showUrls.size(); urlPosition++) {
	    	
	    	JSONObject json = showUrls.get(urlPosition);
	    	String fileData = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(json));
            // An entry without cached HTML loads live from its fileUrl in a new WebView.
            if (TextUtils.isEmpty(fileData)){
            	views[urlPosition] = new WebView(activity);
            	
    		    FrameLayout.LayoutParams frameParams_webView = new FrameLayout.LayoutParams(
    		            ViewGroup.LayoutParams.MATCH_PARENT,
    		            ViewGroup.LayoutParams.MATCH_PARENT);
    		   
    		    ((WebView) views[urlPosition]).setLayoutParams(frameParams_webView);
    		    ((WebView)views[urlPosition]).getSettings().setJavaScriptEnabled(true);
    		    ((WebView)views[urlPosition]).setWebChromeClient( new WebChromeClient());
    		    ((WebView)views[urlPosition]).setWebViewClient(webViewClient);
    		    
            	webViewFrameLayout.addView(views[urlPosition]);
            	
            	((WebView)views[urlPosition]).loadUrl(json.optString("fileUrl"));
            	if (imageViewScrollView.getVisibility() == View.VISIBLE) {
                	imageViewScrollView.setVisibility(View.GONE);
                }
            } else {
            	// Cached image entries rebuild imageViewLayout, which is cleared on each call, so
            	// after the loop it holds the images of the last image entry. A cached entry of
            	// any other type gets no view, and views[i] stays null.
            	boolean isImageView = json.optString("webViewTypeCd").equals("0");
                if (isImageView) {
                	if (imageViewScrollView.getVisibility() != View.VISIBLE) {
	                	imageViewScrollView.setVisibility(View.VISIBLE);
                	}
                	getImageViewData(fileData, imageViewLayout);
                }
            }
	    }
	    
	    // Reveals the dialog even if no page has finished yet; the page callbacks repeat this
	    // later.
	    if (loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.GONE);
		}
		if (mainView.getVisibility() == View.INVISIBLE) {
    		mainView.setVisibility(View.VISIBLE);
    	}
	}
	
	/**
	 * Shows the dialog only if the constructor kept at least one entry, and reports onOpened or
	 * onFailed to the callback; the returned text only describes the outcome.
	 */
	public String open() {
		String msg = "";
		if (showUrls.size() > 0) {
			show();
			if (Session.isLogging()) {
				Log.i("Zalvovan.Popup", "WebViewPopup opened");
			}
			currentCallbackMarblePop.onOpened(MarblePop.ViewType.TYPE_POPUP);
			msg = "WebView has been opened successfully";
		} else {
			if (Session.isLogging()) {
				Log.i("Zalvovan.Popup", "WebViewPopup failed");
			}
			currentCallbackMarblePop.onFailed(MarblePop.ViewType.TYPE_POPUP);
			msg = "There is no data to show WebView";
		}
		return msg;
	}
	
	/**
	 * Handles the close button and the negative buttons of the alerts. While entries remain, it
	 * saves the opt-out and logs the close for the current entry before reloadWebView moves on,
	 * because that call replaces currentUrl and unchecks the box. On the last entry it cancels the
	 * dialog and reports onClosed. Returns true only when the whole dialog has closed.
	 */
	public boolean close() {
		boolean isClosed = false;
		// Hides any link page opened from an image and scrolls the image list to the top, so the
		// next entry starts at its beginning.
		linkWebView.setVisibility(View.GONE);
		imageViewScrollView.smoothScrollTo(0, 0);
		if (currentrlOrder < showUrls.size() - 1) {
			checkToday();
			ZalvovanLog.closePopupView(activity, webViewLocation, currentUrl.optInt("seq"));
			// Logs that another entry is about to come up, before reloadWebView switches
			// currentUrl.
			ZalvovanLog.showPopupView();
			reloadWebView();
		} else {
			checkToday();
			cancel();
			ZalvovanLog.closePopupView(activity, webViewLocation, currentUrl.optInt("seq"));
			if (Session.isLogging()) {
				Log.i("Zalvovan.Popup", "WebViewPopup closed");
			}
			currentCallbackMarblePop.onClosed(MarblePop.ViewType.TYPE_POPUP);
			isClosed = true;
		}
		
		return isClosed;
	}
	
	/**
	 * Called after currentrlOrder is advanced: with three entries and currentrlOrder now 1, index
	 * is 2. For a live entry it hides the image list and the previous WebView; for an image entry
	 * it hides the previous WebView, shows the list and redraws it with the new entry's images. A
	 * cached entry of any other type changes no view.
	 */
	private void moveWebViewFirst() {
    	String fileData = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(currentUrl));
        // index of the previously shown popup
        int index = showUrls.size() - currentrlOrder;
        if (TextUtils.isEmpty(fileData)) {
        	if (imageViewScrollView.getVisibility() != View.GONE) {
        		imageViewScrollView.setVisibility(View.GONE);
        	}
        	if (views[index] != null) {
    			views[index].setVisibility(View.GONE);
    		}
        } else if (currentUrl.optString("webViewTypeCd").equals("0")){
        	if (views[index] != null) {
    			views[index].setVisibility(View.GONE);
    		}
        	
        	if (imageViewScrollView.getVisibility() != View.VISIBLE) {
        		imageViewScrollView.setVisibility(View.VISIBLE);
        	}
        	getImageViewData(fileData, imageViewLayout);
        }
	}
	
	/**
	 * Moves to the next entry toward index 0, then unchecks the box and shows or hides it by the
	 * new entry's todayEnableFlag. close() calls it only when another entry remains, so the index
	 * stays in range.
	 */
	private void reloadWebView() {
		currentrlOrder++;
		if (Session.isLogging()) {
			Log.i("Zalvovan.Popup", "WebViewPopup " + currentrlOrder + "'s popUp closed");
		}
		currentUrl = showUrls.get(showUrls.size()-1-(currentrlOrder));
		moveWebViewFirst();

		// This holds whenever close() made the call, because currentrlOrder is then at most
		// size-1.
		if (showUrls.size() - currentrlOrder - 1 >= 0) {
        	checkBox.setChecked(false);
        	if (currentUrl.optString("todayEnableFlag").equals("N")) {
        		checkBox.setVisibility(View.INVISIBLE);
        		doNotShowTodayTextView.setVisibility(View.INVISIBLE);
        	} else {
        		checkBox.setVisibility(View.VISIBLE);
        		doNotShowTodayTextView.setVisibility(View.VISIBLE);
        	}
    	}
	}
	
	/**
	 * Only when the box is checked, saves today's yyyyMMdd with the current fileUrl as noticeUrl;
	 * the constructor compares the date loaded for that fileUrl with today to skip the entry for
	 * the rest of the day.
	 */
	private void checkToday() {
		if (checkBox.isChecked()) {
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			Date date = new Date();
			String systemTime = sdFormat.format(date);
			JSONObject doNotShowToay = new JSONObject();
			try {
				doNotShowToay.put("date", systemTime);
				doNotShowToay.put("noticeUrl", currentUrl.optString("fileUrl", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (Session.isLogging()) {
				Log.i("Zalvovan.Popup", "User clicked checkbox. save info.\n" + doNotShowToay);
			}
			DataManager.saveTransaction(context, doNotShowToay);
		}
	}
	
	/**
	 * Reports whether the package is installed by asking PackageManager for its info, which throws
	 * NameNotFoundException when the package is absent.
	 */
	private boolean installedPackage(String packageName) {
		PackageManager pkgManager = activity.getPackageManager();
		boolean existPackage = false;
		try {
			pkgManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			existPackage = true;
		} catch (PackageManager.NameNotFoundException e) {
			existPackage = false;
		}
        
        return existPackage;
    }
	
	/**
	 * Asks the user to download a game that is not installed. The positive button dismisses the
	 * alert and opens a referral URL built from the store url, this entry's seq and both game
	 * codes. The negative button closes the current popup entry. Both buttons clear
	 * isShowingDownloadDialog.
	 */
	private void showDownloadGameDialog(final String gameCode, final String url, final String packageName) {
		positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isShowingDownloadDialog = false;
				try {
					dialog.dismiss();
					
					int seq = currentUrl.optInt("seq");
					String referrer = ReferralReceiver.makeReferralUrl(ZalvovanLog.SERVICE_NAME, url, "webview", Integer.toString(seq), MarblePop.getZalvovanGameCode(), gameCode, packageName);

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(referrer));
					activity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        };
        
        negativeListener = new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int which) {
				isShowingDownloadDialog = false;
				close();
			}
        };
        
        // Text is looked up by resource name in the host package; a missing name gives id 0, and
        // getString then throws.
        downloadGameMessageTextId = context.getResources().getIdentifier("NMPopupDialogDownloadGameMessage", "string", currentPackageName);
        downloadGameMessageText = context.getResources().getString(downloadGameMessageTextId);
        dialogPositiveTextId = context.getResources().getIdentifier("NMPopupDialogDownloadGamePositiveText", "string", currentPackageName);
        dialogPositiveText = context.getResources().getString(dialogPositiveTextId);
        dialogNegativeTextId = context.getResources().getIdentifier("NMPopupDialogDownloadGameNegativeText", "string", currentPackageName);
        dialogNegativeText = context.getResources().getString(dialogNegativeTextId);
        
        // The alert is posted to the UI thread, so this works from whatever thread the HTTP
        // callback runs on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
	            DialogUtility.showAlertDialog(activity, dialogId, downloadGameMessageText, dialogPositiveText, dialogNegativeText, positiveListener, negativeListener);
            }
        });
	}
	
	/**
	 * Offers to start an installed game. The positive button starts the package's launch intent
	 * and finishes the host activity, and only dismisses the alert when the package has no launch
	 * intent. The negative button cancels the alert and closes the current entry.
	 */
	private void showStartGameDialog(final String packageName) {
		positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				isShowingStartDialog = false;
				PackageManager packageManager = activity.getPackageManager();
				Intent intent = packageManager.getLaunchIntentForPackage(packageName);
				if(intent != null) {
				    activity.startActivity(intent);
				    activity.finish();
				}
			}
        };
        
        negativeListener = new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int which) {
				isShowingStartDialog = false;
				dialog.cancel();
				close();
			}
        };
        
        startGameMessageTextId = context.getResources().getIdentifier("NMPopupDialogStartGameMessage", "string", currentPackageName);
        startGameMessageText = context.getResources().getString(startGameMessageTextId);
        dialogPositiveTextId = context.getResources().getIdentifier("NMPopupDialogStartGamePositiveText", "string", currentPackageName);
        dialogPositiveText = context.getResources().getString(dialogPositiveTextId);
        dialogNegativeTextId = context.getResources().getIdentifier("NMPopupDialogStartGameNegativeText", "string", currentPackageName);
        dialogNegativeText = context.getResources().getString(dialogNegativeTextId);
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
	            DialogUtility.showAlertDialog(activity, dialogId, startGameMessageText, dialogPositiveText, dialogNegativeText, positiveListener, negativeListener);
            }
        });
	}
	
	/**
	 * Fetches game details with GET gameUrl/extend?gameCode=CODE and takes the package name and
	 * store url from the first element of games. It then shows the start alert if the game is
	 * installed and the download alert otherwise. A nonzero error code, a null body or a JSON
	 * error shows the network error toast instead.
	 */
	private void getGameInfo(final String gameCode) {
		String requestUrl = gameUrl + "/extend?gameCode=" + gameCode;
        HttpConnector httpConnector = new HttpConnector(requestUrl, "GET");
        HashMap<String, String> params = new HashMap<String, String>();
        HttpConnector.HttpCallback httpCallBack = new HttpConnector.HttpCallback(){
			@Override
			public void onReceive(int errorCode, String recvStr) {
				boolean isInstalled = false;
				String packageName = "";
				String downLoadsStoreUrl = "";
				JSONObject recvObj;
				// An errorCode of 0 is treated as success; any other value shows the error toast.
				if(errorCode == 0){
					if(recvStr != null){
						try {
							recvObj = new JSONObject(recvStr);
							JSONArray contentsArray = recvObj.getJSONArray("games");
							JSONObject gameObj = contentsArray.getJSONObject(0);
							 
							JSONObject packageNameObj = gameObj.getJSONObject("packageName");
							String marketType = MarblePop.getMarketType();
							// The key is the market type followed by Package, so market type x
							// reads xPackage. If that is empty, googlePackage must exist; when it
							// is absent, a JSONException is thrown and ends in the toast.
							packageName = packageNameObj.optString(marketType+"Package");
							if (packageName.length() == 0 || packageName.equals("")){
								packageName = packageNameObj.getString("googlePackage");
							}
							isInstalled = installedPackage(packageName);
								  
							JSONArray downLoadsStoreObj = gameObj.getJSONArray("appStores");
							// Takes the url of the first store whose type contains both the market
							// type and Mobile; if none matches, the url stays empty.
							for (int i = 0; i< downLoadsStoreObj.length(); i++){
								JSONObject downLoadsStores = downLoadsStoreObj.getJSONObject(i);
								String appStoreType = downLoadsStores.getString("appStoreType");
								String appStoreUrl = downLoadsStores.getString("appStoreUrl");
								if (appStoreType.contains(marketType) && appStoreType.contains("Mobile")){
									downLoadsStoreUrl = appStoreUrl;
									break;
								}
							}
							
							if (packageName == null || packageName.length() == 0) {
								showErrorToast();
								return;
							} 
							// Only one start alert is requested at a time; a run tap while one is
							// pending does nothing for an installed game.
							if (isInstalled && !isShowingStartDialog) {
								showStartGameDialog(packageName);
								isShowingStartDialog = true;
							} else if (isInstalled) {
								// its start dialog is showing already
							} else if (downLoadsStoreUrl.length() == 0 || downLoadsStoreUrl.equals("")){
								downLoadsStoreUrl = "market://details?id=" + packageName;
								if (!isShowingDownloadDialog) {
									showDownloadGameDialog(gameCode, downLoadsStoreUrl, packageName);
									isShowingDownloadDialog = true;
								}
							} else {
								if (!isShowingDownloadDialog) {
									showDownloadGameDialog(gameCode, downLoadsStoreUrl, packageName);
									isShowingDownloadDialog = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showErrorToast();
						}
					}else{
						showErrorToast();
					}
				}else{
					showErrorToast();
				}
			}
		};
		httpConnector.execute(activity.getApplicationContext(), params, httpCallBack);
	}
	
	/**
	 * Resolves the NMPopupNetworkError string from the host package and posts a short toast on the
	 * UI thread.
	 */
	private void showErrorToast() {
		errorToastTextId = activity.getResources().getIdentifier("NMPopupNetworkError", "string", currentPackageName);
		errorToastText = activity.getResources().getString(errorToastTextId);
		
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Toast.makeText(activity, errorToastText, Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	/**
	 * Orders entries by priority descending, with a missing priority counting as 0. Priorities 1,
	 * 5, 3 sort to 5, 3, 1, and since display starts from the end of the list, priority 1 appears
	 * first and 5 last.
	 */
	private class priorityCompare implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			int result = 0;
			int lhsPriority = lhs.optInt("priority", 0);
			int rhsPriority = rhs.optInt("priority", 0);
			
			if (lhsPriority > rhsPriority) {
                result = -1;
            } else if (lhsPriority < rhsPriority) {
                result = 1;
            }
			return result;
		}
    }
	
	/**
	 * Empty, so the back key does not dismiss the dialog; the user leaves through the close button
	 * instead.
	 */
	@Override
	public void onBackPressed () {
    }
	
	public String getFileNameFromUrl(JSONObject urlObj) {
		String fileUrl = urlObj.optString("fileUrl", "");
		String[] urls = fileUrl.split("/");
		String fileName = urls[urls.length - 1];
		
		return fileName;
	}
	
	/**
	 * Returns false at the first img src whose file name Utils.isExistFile does not find, and true
	 * when all are found or the HTML has no images.
	 */
	private boolean checkImageViewData(String html) {
		boolean isExist = true;
		List<String> imageResult = new ArrayList<String>();
		List<String> linkResult = new ArrayList<String>();
		
		// The lookbehind matches only the literal text <img src= followed by a double quote, with
		// this exact spacing; img tags written any other way are not seen.
		Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
		Matcher imageMatcher = imgTagParseRegex.matcher(html);
		while(imageMatcher.find()) {
	        imageResult.add(imageMatcher.group());
		}
		
		Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
		Matcher linkMatcher = linkTagParseRegex.matcher(html);
		while(linkMatcher.find()) {
	        linkResult.add(linkMatcher.group());
		}
		
		if (imageResult.size() != 0) {
			for(int i=0; i < imageResult.size(); i++) {
				String imageUrl = imageResult.get(i);
				String[] urls = imageUrl.split("/");
				String fileName = urls[urls.length - 1];
				
				isExist = Utils.isExistFile(activity.getApplicationContext(), fileName);
				if (!isExist) {
					return isExist;
				}
			}
		}
		
		return isExist;
	}
	
	/**
	 * Clears the container and then adds one ImageView for each img src, decoding each file from
	 * the app's files directory. Image i is paired with the i-th href, so tapping it follows that
	 * link.
	 */
	private void getImageViewData(String html, View view) {
		((ViewGroup) view).removeAllViews();

		List<String> imageResult = new ArrayList<String>();
		List<String> linkResult = new ArrayList<String>();
		
		Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
		Matcher imageMatcher = imgTagParseRegex.matcher(html);
		while(imageMatcher.find()) {
	        imageResult.add(imageMatcher.group());
		}
		
		Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
		Matcher linkMatcher = linkTagParseRegex.matcher(html);
		while(linkMatcher.find()) {
	        linkResult.add(linkMatcher.group());
		}
		
		if (imageResult.size() != 0) {
			for(int i=0; i < imageResult.size(); i++) {
				final String imageUrl = imageResult.get(i);
				
				// an image without a link of its own opens nothing
				final String link = i < linkResult.size() ? linkResult.get(i) : "";
				String[] urls = imageUrl.split("/");
				String fileName = urls[urls.length - 1];				
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(context.getFilesDir()+"/"+fileName, bmOptions);
				int photoWidth = bmOptions.outWidth;
				int photoHeight = bmOptions.outHeight;
				
				// Integer ratios of image size to screen size, with the smaller one taken: a
				// 2160x3840 file on a 1080x1920 screen gives 2 and decodes at half size. An image
				// smaller than the screen gives 0, which BitmapFactory treats as 1.
				int scaleFactor = Math.min(photoWidth/displayWidth, photoHeight/displayHeight);
				bmOptions.inJustDecodeBounds = false;
				bmOptions.inSampleSize = scaleFactor;
				bmOptions.inPurgeable = true;
				Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir()+"/"+fileName, bmOptions);
				
				// The width fills the screen minus both side margins, and the height keeps the
				// bitmap's aspect ratio: a width of 972 for a 1080x1920 bitmap gives 972*1920/1080
				// = 1728.
				int width = activity.getWindowManager().getDefaultDisplay().getWidth() - (widthMargin*2);
				int height = width * bitmap.getHeight() / bitmap.getWidth();
				
				ImageView imageView = new ImageView(activity.getApplicationContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(width, height);
				imageView.setLayoutParams(linearParams);
				imageView.setImageBitmap(bitmap);
				
				if (!TextUtils.isEmpty(link)) {	
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
				        	final String RUN_WINDOW = "http://[run]";
					        final String NEW_WINDOW = "http://[blankLink]";
					        final String CURRENT_WINDOW = "http://[selfLink]";
					        final String USERID_STRING = "http://[userIdLink]";
				        	// Uses the same markers as the WebView client, but user-key and self
				        	// links open in linkWebView over the images. A link that matches no
				        	// marker and is not a store link does nothing.
				        	if (link.contains(RUN_WINDOW)) {
					        	if (Session.isLogging()) {
					        		Log.i("Zalvovan.Popup", "RUN WINDOW");
					        	}
					        	String gameCode = link.substring(RUN_WINDOW.length());
					        	getGameInfo(gameCode);
					        	
					        	ZalvovanLog.clickPopupView(activity, webViewLocation, currentUrl.optInt("seq"));
					        	
					        } else if (link.contains(NEW_WINDOW)) {
					        	if (Session.isLogging()) {
					        		Log.i("Zalvovan.Popup", "NEW WINDOW");
					        	}
					        	String requestUrl = link.substring(NEW_WINDOW.length());
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
									activity.startActivity(intent);
					            } catch(Exception e) {
					                e.printStackTrace();
					            }
								ZalvovanLog.clickPopupView(activity, webViewLocation, currentUrl.optInt("seq"));
					        } else if (link.contains(USERID_STRING)) {
					        	if (Session.isLogging()) {
					        		Log.i("Zalvovan.Popup", "USERID WINDOW");
					        	}
					        	String requestUrl = link.substring(USERID_STRING.length());
					        	linkWebView.setVisibility(View.VISIBLE);
								if (requestUrl.contains("?")) {
									requestUrl = requestUrl + "&userId=" + MarblePop.getUserKey();
									linkWebView.loadUrl(requestUrl);
								} else {
									requestUrl= requestUrl + "?userId=" + MarblePop.getUserKey();
									linkWebView.loadUrl(requestUrl);
								}

								ZalvovanLog.clickPopupView(activity, webViewLocation, currentUrl.optInt("seq"));
							} else if (link.contains(CURRENT_WINDOW)) {
					        	if (Session.isLogging()) {
					        		Log.i("Zalvovan.Popup", "CURRENT WINDOW");
					        	}
					        	String requestUrl = link.substring(CURRENT_WINDOW.length());
								linkWebView.setVisibility(View.VISIBLE);
								linkWebView.loadUrl(requestUrl);
								
								ZalvovanLog.clickPopupView(activity, webViewLocation, currentUrl.optInt("seq"));
					        } else if (link.contains("market://details?id=")) {
					        	if (Session.isLogging()) {
					        		Log.i("Zalvovan.Popup", "DEFAULT WINDOW");
					        	}
					        	try {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
									activity.startActivity(intent);
					            } catch(Exception e) {
					                e.printStackTrace();
					            }
					        	ZalvovanLog.clickPopupView(activity, webViewLocation, currentUrl.optInt("seq"));
					        }
				        
						}
					});
				}
				((ViewGroup) view).addView(imageView);
			}
		}
	}
	
	/**
	 * Removes the children of mainView and destroys the web views before the dialog goes away.
	 * mainView is null if onCreate never ran, and then views was never built and is skipped.
	 */
	@Override
	public void dismiss() {
		if (mainView != null) {
			((ViewGroup)mainView).removeAllViews();
			// the web views end with the dialog, which is not shown again
			for (View view : views) {
				if (view instanceof WebView) {
					((WebView) view).destroy();
				}
			}
			linkWebView.destroy();
		}
		super.dismiss();
	}
}
