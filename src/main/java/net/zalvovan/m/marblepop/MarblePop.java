/*
 * Creates a popup service session for a game and shows notice, exit and web-view popups, all
 * through static state shared by every method. create checks that the Session is ready, reads
 * configuration and sign-in data, sets cookies, and requests the popup info JSON.
 * requestMarblePopInfo splits that JSON into exit and web-view data, and preLoading then caches
 * the exit image and the web-view pages and images on background threads. Each finished preload
 * task calls checkCount(addCount()), and the listener gets success when the count reaches
 * serviceCount. The show methods read the fields that create and preloading fill, and onDestrory
 * clears them all so create can run again.
 */
package net.zalvovan.m.marblepop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.common.ResourceUtility;
import net.zalvovan.m.common.Result;
import net.zalvovan.m.crypto.SimpleCrypto;
import net.zalvovan.m.gmc2.GMC2Result;
import net.zalvovan.m.gmc2.SettingConfig;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarblePop 
{
	public static final int INGAME = 2;
	/**
	 * showNotice(int, ...) checks the notice count on the server first only for INTRO; any other
	 * value opens the notice dialog at once.
	 */
	public static final int INTRO = 1;
	/**
	 * getVersion returns this value.
	 */
	public static final String VERSION = "1.6.2_r2";
	/**
	 * Passed to CallbackMarblePop so the callback can tell which view closed or failed; the notice
	 * paths here report TYPE_NOTICE.
	 */
	public enum ViewType
	{
		TYPE_NOTICE,
		TYPE_POPUP
	}
	/**
	 * The first create overload turns FULL_SCREEN into marblePopType "0" and anything else into
	 * "1", and the map-based create then picks the dialog theme from it.
	 */
	public enum MarblePopType
	{
		FULL_SCREEN,
		STATUS_BAR
	}
	/**
	 * setMarketType(MarketValuesType) turns each value into the market string that goes into the
	 * marketType cookie and the notice count request.
	 */
	public enum MarketValuesType
	{
		MVT_GOOGLE,
		MVT_TSTORE,
		MVT_OLLEH,
		MVT_NSTORE,
		MVT_UPLUS
	}
	/**
	 * showExit() builds a new ExitDialog when the cached dialog's type differs from
	 * currentExitType.
	 */
	public enum ExitType
	{
		LANDSCAPE, //0
		PORTRAIT   //1
	}
	public enum WebViewDefaultImage
	{
		BLACK,
		WHITE
	}
	public enum WebViewType
	{
		FULL_SCREEN,
		SUB_SCREEN,
	}
	/**
	 * showWebView(WebViewLocation, ...) turns these into the int codes GAME_MAIN, EVENT_MENU and
	 * ETC_MENU below.
	 */
	public enum WebViewLocation
	{
		GAME_MAIN,
		EVENT_MENU,
		ETC_MENU,
	}
	/**
	 * Int codes stored in currentWebViewLocation and passed to WebViewDialog; onDestrory puts 0
	 * there, which matches none of them.
	 */
	public static final int GAME_MAIN = 1;
	public static final int EVENT_MENU = 2;
	public static final int ETC_MENU = 3;
	
	public static final String TAG = "Zalvovan.Popup";

	/**
	 * These four URLs are read from Session constants in create(Map), and create reports an error
	 * if any of them is empty.
	 */
	private static String requestUrl = null;
	private static String noticeUrl = null;
	private static String webviewUrl = null;
	private static String gameUrl = null;
	private static String zalvovanGameCode = null;
	
	/**
	 * responseData holds the raw popup info JSON, exitViewData its "exitView" object as text, and
	 * webViewData its "webView.webViews" array as text.
	 */
	private static String responseData = null;	
	private static String exitViewData = null;
	private static String webViewData = null;
	/**
	 * The web-view entries that preloading picked for display; background preload threads add to
	 * it, so access is synchronized on the list itself.
	 */
	private static ArrayList<JSONObject> showUrls = null;

    private static NoticeDialog noticeDialog = null;
    private static ExitDialog exitDialog = null;
    private static WebViewDialog webViewDialog = null;
    
    /**
     * Set to true only while a public showExit call builds and shows the dialog, and set back to
     * false right after the show, so an overlapping call does nothing.
     */
    private static boolean isShowExitDialog = false;
    /**
     * Set after an exit dialog has been shown or closed; it makes the next internal showExit build
     * a fresh dialog instead of reusing the cached one.
     */
    private static boolean isExitGame = false;
    /**
     * Set by checkCount when every preload task has finished; while true, create refuses to run
     * again, and closeExit and onDestrory clear it.
     */
    private static boolean isCreated = false;
    
    /**
     * Package-visible activity that every dialog, UI-thread post and file path uses; it is null
     * until create or showExit(Activity, ...) sets it.
     */
    static Activity currentActivity = null;
    private static MarblePopCreateListener currentMarblePopCreateListener = null;
    private static CallbackMarblePop currentCallbackMarblePop = null;
    private static int theme = 0;
    private static ExitType currentExitType = null;
    private static View.OnClickListener currentCloseGameListener = null;
    private static int currentWebViewLocation = 0;
    private static WebViewType currentWebViewType = null;
    private static String currentMarketValue = null;
    
    /**
     * create(Map) sets this from the layout named "nm_confirm_dialog_no_titlebar", so it replaces
     * any value passed to setConfirmDialogResource earlier.
     */
    private static int confirmDialogResource = 0;
    
    /**
     * LOCK_COUNT guards constantsServiceCount, the number of preload tasks that have finished.
     * serviceCount is how many tasks this round expects.
     */
    private static Object LOCK_COUNT = new Object();
    private static int constantsServiceCount = 0;
    private static int serviceCount = 0;
    
    private static boolean isLogging = false;

    private static String currentSignType = null;
    private static String currentUserKey = null;
    
    private static String currentAppId = null;
    private static String currentSdkVersion = null;
    private static String currentAccessToken = null;
    
    enum GetResponseType
    {
    	LOAD_EXIT,
    	LOAD_WEBVIEW,
    }
    
    /**
     * Increments under the lock and returns the new count, so each finishing task gets its own
     * number. Only the task whose number equals serviceCount triggers completion in checkCount.
     */
    private static int addCount()
    {
    	synchronized (LOCK_COUNT) 
    	{
    		constantsServiceCount += 1;
    		return constantsServiceCount;
		}
    }
    
    public static String getVersion()
    {
    	return VERSION;
    }

    /**
     * Resets the counter, then starts the exit preload before the web-view preload; getShowUrls is
     * the step that sets serviceCount.
     */
    private static void preLoading()
    {
    	constantsServiceCount = 0;
 	  	getExitUrls();
 	  	getShowUrls();
    }
    
    /**
     * Sends the popup info request. On status 0 with JSON shaped as
     * {"webView":{"webViews":[...]},"exitView":{...}}, it stores both parts and starts preloading.
     * A parse failure or null body reports -1 to the listener, and a non-zero status is passed on
     * as the result code.
     */
    private static void requestMarblePopInfo()
    {
    	HttpConnector.HttpCallback httpCallback = new HttpConnector.HttpCallback()
    	{
			@Override
			public void onReceive(int status, String result)
			{
				if (status == 0)
				{
					if (isLogging)
					{
						StringBuffer stringBuffer = new StringBuffer();
						stringBuffer.append("responseData :\n");
						stringBuffer.append(result);
						Log.i(TAG, stringBuffer.toString());
					}
					
					responseData = result;
					if (responseData != null) 
					{							
				    	JSONObject jsonObject = null;
						try
						{
							jsonObject = new JSONObject(responseData);

			  	 	      	JSONArray webViewArray = jsonObject.getJSONObject("webView").getJSONArray("webViews");
			  	 	      	JSONObject exitObject = jsonObject.getJSONObject("exitView");
			  	 	      	
			  	 	      	exitViewData = exitObject.toString();
			  	 	      	webViewData = webViewArray.toString();	
			  	 	      	// Runs only after both strings are stored, because getExitUrls and
			  	 	      	// getShowUrls each parse one of them.
			  	 	      	preLoading();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							// A failed parse leaves no exit data, so the exit flag is cleared
							// before the failure is reported.
							isShowExitDialog = false;		

							Result gmc2Result = new GMC2Result(-1, "fail to JSONException");
					        currentMarblePopCreateListener.onCreate(gmc2Result);
						}
			      		
					} 
					else 
					{
				  	  	Result gmc2Result = new GMC2Result(-1, "responseData is null");
				        currentMarblePopCreateListener.onCreate(gmc2Result);
					}
				}				
				else
				{
					Result gmc2Result = new GMC2Result(status, "fail to request marblePop info");
					currentMarblePopCreateListener.onCreate(gmc2Result);
				}
			}    		
    	};
    	
    	Network.requestMarblePopInfo(currentActivity.getApplicationContext(), requestUrl, httpCallback);
    }
    
    /**
     * Starts a thread whose only work is to post showExit or showWebView to the UI thread, so the
     * dialog itself is always built on the UI thread.
     */
    private static void getResponse(final GetResponseType getResponseType) 
    {
    	Thread showThread = new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				if(getResponseType.equals(GetResponseType.LOAD_EXIT))
				{					
					currentActivity.runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							showExit();
						}
					});
				}
				else if (getResponseType.equals(GetResponseType.LOAD_WEBVIEW))
				{
					currentActivity.runOnUiThread(new Runnable() 
					{
						@Override
						public void run()
						{
							showWebView();
						}
					});
				}
			}
		});
		showThread.start();
    }

    /**
     * On the UI thread, when isShowExitDialog is set, this shows an exit dialog. It reuses the
     * cached one unless isExitGame is set or the cached dialog's orientation type differs from
     * currentExitType, in which cases it builds a new one. When the flag is clear, it only builds
     * a new dialog without showing it.
     */
    static void showExit()
    {
    	currentActivity.runOnUiThread(new Runnable()
    	{
			@Override
			public void run()
			{
				if(isShowExitDialog)
				{
					// ExitDialog always gets a non-null game URL; a null or empty one becomes "".
					if (gameUrl == null || gameUrl.length() == 0)
					{
						gameUrl = "";
					}
					
					// Consumes the flag, so only the first call after an exit was shown or closed
					// forces a rebuild.
					if(isExitGame)
					{
						isExitGame = false;
						exitDialog = new ExitDialog(currentActivity, confirmDialogResource, currentCloseGameListener, theme, exitViewData, gameUrl, currentExitType);
					}
					
					if (exitDialog == null)
					{
						exitDialog = new ExitDialog(currentActivity, confirmDialogResource, currentCloseGameListener, theme, exitViewData, gameUrl, currentExitType);
					}
					else
					{
						ExitType exitType = exitDialog.getExitType();
						if (exitType != currentExitType)
						{
							exitDialog = null;
							exitDialog = new ExitDialog(currentActivity, confirmDialogResource, currentCloseGameListener, theme, exitViewData, gameUrl, currentExitType);

						}
					}
					
					exitDialog.show();
					// Clearing the flag here means a later call only rebuilds the dialog instead
					// of showing it again.
					isShowExitDialog = false;
				}
				else
				{
					exitDialog = new ExitDialog(currentActivity, confirmDialogResource, currentCloseGameListener, theme, exitViewData, gameUrl, currentExitType);
				}			
			}
		});
    }
    
    /**
     * Writes the bitmap as PNG at quality 100, then recycles it. The stream is closed in the
     * finally block even when compress or flush throws.
     */
    private static void saveBitmapToFile(File file, Bitmap bitmap, String imageFileName) throws IOException 
    {
    	OutputStream fileOutputStream = null;
    	fileOutputStream = new FileOutputStream(file);
    	try
    	{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			bitmap.recycle();
			fileOutputStream.flush();
    	}
    	finally
    	{
			fileOutputStream.close();
    	}
    }
    
    /**
     * Caches one image under the app files directory, named after the last path segment of the
     * URL. For example ".../img/banner.png" becomes "banner.png". An existing file counts as
     * cached and nothing is downloaded. Any failure deletes the partly written file and returns
     * false, so getHTMLData can tell that a page is incomplete.
     */
    private static boolean saveBitmapFromUrl(String url)
    {
    	boolean isSave = true;
    	StringBuffer logString = new StringBuffer();
		logString.append("preLoading webViewPopUp imageUrl\n");
    	logString.append(url);
		logString.append("\n");
    	String[] urlSplit = url.split("/");
    	String imageFileName = urlSplit[urlSplit.length - 1];
    	File file = new File(currentActivity.getApplicationContext().getFilesDir(),imageFileName);
    	if(file != null && file.exists() )
    	{
    		logString.append("preLoading webViewPopUp image is already cached\n");
    		logString.append("preLoading webViewPopUp End");
			if (isLogging)
			{
				Log.i(TAG, logString.toString());
			}
    	}
    	else
    	{
    		try 
    		{
    			URL imageUrl = new URL(url);
				Bitmap bitmap = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
				saveBitmapToFile(file, bitmap, imageFileName);
				bitmap.recycle();
				
				logString.append("preLoading webViewPopUp image cache completed\n");
				if (isLogging)
				{
					Log.i(TAG, logString.toString());
				}
				
			}
    		catch (Exception e)
			{
				e.printStackTrace();
				
				if(file != null && file.exists())
				{			
					file.delete();
				}	
				
				isSave = false;
			}
    	}
    	
    	return isSave;
    }
    
    private static void getHTMLData(String fileUrl)
    {
    	String[] urlSplit = fileUrl.split("/");
    	String fileName = urlSplit[urlSplit.length - 1];

   	 	HttpConnector http = new HttpConnector(fileUrl, "GET");
   	 	Map<String, String> params = new HashMap<String, String>();
   	 	
   	 	try
		{
	    	// The GET request sends an empty parameter map.
	    	HttpResponse response = http.execute(params);	
			String fileData = EntityUtils.toString(response.getEntity(), "utf-8");
			
			ArrayList<String> list = new ArrayList<String>();
			Pattern imagePattern = Pattern.compile("(?<=<img src=\")[^\"]*"); // 문자열 치환 패턴
			Matcher m = imagePattern.matcher(fileData);
			
			while (m.find()) 
			{				
				list.add(m.group());		
			}
			String[] imageFileName = new String[list.size()];
			
			// The split uses the same pattern as the matcher, so the pieces sit between the
			// matched URLs and in the same order as the list.
			String[] split = fileData.split("(?<=<img src=\")[^\"]*");
			StringBuffer htmlStringBuffer = new StringBuffer();
			StringBuffer imageFileNameBuffer = new StringBuffer();
			
			boolean isSave = true;
			
			for (int i = 0; i < list.size(); i++) 
			{
				String url = list.get(i);					
				boolean isSavedBitmap = saveBitmapFromUrl(url);
				if (isSavedBitmap == false) 
				{
					isSave = false;
				}
				
				String imageUrlSplit[] = url.split("/");
				imageFileName[i] = imageUrlSplit[imageUrlSplit.length - 1];
			}
			
			for (int i = 0; i < split.length; i++)
			{	
				htmlStringBuffer.append(split[i]);
				// There is one more piece than there are images, so every piece but the last is
				// followed by a local path.
				if (i + 1 <= imageFileName.length)
				{
					htmlStringBuffer.append("file://"+currentActivity.getFilesDir() + "/");
					htmlStringBuffer.append(imageFileName[i]);
					imageFileNameBuffer.append(imageFileName[i] + "/");
				}
			}
			
			// The page is stored under its file name only when every image on it saved; one failed
			// image leaves nothing stored for this page.
			if (isSave)
			{
				DataManager.insertHtmlToDB(currentActivity.getApplicationContext(), fileName, htmlStringBuffer.toString());
			}
		} 
   	 	catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Reports success only when the finished count exactly equals serviceCount. isCreated is set
     * before the listener runs, so the listener already sees the service as created.
     */
    private static void checkCount(int checkCount)
    {
    	if(serviceCount == checkCount)
    	{
    		isCreated = true;
    		
			if (isLogging)
			{
				StringBuffer logString = new StringBuffer();
				logString.append("preLoading webViewPopUp End\n");
				logString.append("create completed");
				Log.i(TAG, logString.toString());
			}
    		
  	 	  	Result gmc2Result = new GMC2Result(0, "success");
	        currentMarblePopCreateListener.onCreate(gmc2Result);
    	}
    }
    
    /**
     * Rebuilds showUrls from webViewData. It sets serviceCount, then starts one thread per entry.
     * Each thread caches the HTML for entries coded "0" when none is stored yet, adds the entry to
     * showUrls when its stored date is not today, and counts itself as finished. With no entries,
     * it counts one task at once.
     */
    private static void getShowUrls()
    {
    	if (showUrls == null) 
    	{
    		showUrls = new ArrayList<JSONObject>();
		}
    	// Clearing keeps entries from an earlier create out of this round.
    	showUrls.clear();

    	// webView
    	JSONArray webViewArray = null;
    	ArrayList<JSONObject> imagePopUpUrls = new ArrayList<JSONObject>();
		JSONObject webViewObject = null;
		try 
		{
			// A parse failure leaves the entry list empty, so the round goes on as if there were
			// no web views.
			webViewArray = new JSONArray(webViewData);
			for (int i = 0; i < webViewArray.length(); i++) 
			{
				webViewObject = webViewArray.getJSONObject(i);
				imagePopUpUrls.add(webViewObject);
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}		
		
		// Preloading counts as one task per web-view entry plus one for the exit popup. For
		// example, 3 entries give serviceCount 4, so onCreate fires when the fourth addCount
		// returns 4. With no entries the check below counts in their place.
		serviceCount = Math.max(imagePopUpUrls.size(), 1) + 1; // imagepopUp count + exitPopUp;
		if (isLogging)
		{
			Log.i(TAG, "preLoading webViewPopUp Start");
		}
		// With no web-view entries there is no thread to trigger completion, so this check counts
		// as one task: whichever of it and the exit task counts last completes.
		if (imagePopUpUrls.size() == 0) 
		{
			checkCount(addCount());
		}
		else
		{	
			for (int i = 0; i < imagePopUpUrls.size(); i++)
			{
				final JSONObject jsonObject = imagePopUpUrls.get(i);
				final String fileUrl = jsonObject.optString("fileUrl");
				// Read on the calling thread before the worker starts; the worker compares it with
				// today's date.
				final String date = DataManager.loadTransactions(currentActivity.getApplicationContext(), fileUrl);
				final String fileType = imagePopUpUrls.get(i).optString("webViewTypeCd");
				Thread thread = new Thread(new Runnable() 
				{				
					@Override
					public void run() 
					{
						final StringBuffer logString = new StringBuffer();
						logString.append("preLoading webViewPopUp fileUrl\n");
						logString.append(fileUrl);
						logString.append("\n");
						
						// optString gives "" for a missing code, so entries without webViewTypeCd
						// skip HTML caching and go straight to the date check.
						if(fileType.equals("0"))
						{
							
							String[] urlSplit = fileUrl.split("/");
							String fileName = urlSplit[urlSplit.length - 1];
							String fileDate = DataManager.getFileData(currentActivity.getApplicationContext(), fileName);
							if (fileDate == null) 
							{
								Log.i(TAG, logString.toString());
								getHTMLData(fileUrl);
							}
							else
							{
								if (isLogging)
								{
									logString.append("preLoading webViewPopUp fileUrl is already cached");
									Log.i(TAG, logString.toString());
								}
							}
						}				
						
						// A new formatter is made in each thread because SimpleDateFormat is not
						// thread-safe. It formats today as yyyyMMdd in the device's default time
						// zone for comparison with the stored value.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",Locale.KOREA );
						Date time = new Date();
						String simpleDate = dateFormat.format(time);
						if (!date.equals(simpleDate))
						{
							// This list is filled from several threads, so adding and reading lock it.
							// An entry joins it only after its own HTML caching step has finished.
							synchronized (showUrls)
							{
								showUrls.add(jsonObject);
							}
						}	
						// Every entry counts as finished whether or not its caching succeeded, so
						// one failure does not hold up create.
						checkCount(addCount());
					}
				});					
				thread.start();
			} 
		}		
    }
    
    /**
     * Preloads the exit popup image named by game.imgUrl in exitViewData. An empty URL or an
     * already cached file counts as finished at once. Otherwise a thread downloads the image,
     * saves it as JPEG at quality 100 under its last path segment, and counts. Each path calls
     * checkCount(addCount()) once.
     */
    private static void getExitUrls()
    {
    	final StringBuffer logString = new StringBuffer();
 	  	logString.append("\npreLoading exitPopUp Start\n");
 	  	JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(exitViewData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// optString gives "" when imgUrl is missing, and the empty check below treats that as
		// having no image.
		final String imageUrl = jsonObject.optJSONObject("game").optString("imgUrl");
		logString.append("preLoading exitPopUp imageUrl\n");
		logString.append(imageUrl);
		logString.append("\n");
		
		if(TextUtils.isEmpty(imageUrl))
		{
			logString.append("preLoading exitPopUp imageUrl is Empty\n");
			logString.append("preLoading exitPopUp End");

			if (isLogging)
			{
				Log.i(TAG, logString.toString());
			}

			checkCount(addCount());
		}
		else
		{
			int startIndex = imageUrl.lastIndexOf('/');
			String imageFileName = imageUrl.substring(startIndex + 1);
			final File file = new File(currentActivity.getApplicationContext().getFilesDir(),imageFileName);
			if(file != null && file.exists() )
			{
				logString.append("preLoading exitPopUp image is already cached\n");
				logString.append("preLoading exitPopUp End");
				if (isLogging)
				{
					Log.i(TAG, logString.toString());
				}
				checkCount(addCount());
			}
			else
			{
				Thread thread = new Thread(new Runnable() 
				{
					@Override
					public void run()
					{
						HttpResponse response;
						InputStream image_stream = null;
						try
						{
							HttpConnector http = new HttpConnector(imageUrl, "GET");
							Map<String, String> params = new HashMap<String, String>();
							
							response = http.execute(params);
							image_stream = response.getEntity().getContent();
							Bitmap bitmap = BitmapFactory.decodeStream(image_stream);
							OutputStream fileoutputStream = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileoutputStream);
							fileoutputStream.close();
							
							logString.append("preLoading exitPopUp image cache completed\n");
							logString.append("preLoading exitPopUp End\n");
							if (isLogging)
							{
								Log.i(TAG, logString.toString());
							}
							
							checkCount(addCount());
						} 
						catch (Exception e)
						{
							e.printStackTrace();
							
							// A failed download still counts as a finished task, so create can
							// complete without this image. A file the failed write left behind is
							// deleted, so the exists() check does not treat it as cached next time.
							file.delete();
							checkCount(addCount());
						} 	

					}
				});
				thread.start();
			}
		}
    		
    }
    
    /**
     * Builds and opens a WebViewDialog from showUrls while holding the list's lock, so preload
     * threads cannot add entries during construction. When webViewData is null, because create has
     * not finished, nothing opens and the callback is not called.
     */
    static void showWebView()
    {	
    	if (webViewData != null) 
		{
			if (TextUtils.isEmpty(gameUrl))
			{
				gameUrl = "";
			}
			
			synchronized (showUrls)
			{
				webViewDialog = new WebViewDialog(currentActivity, confirmDialogResource, currentWebViewLocation, currentWebViewType, theme, showUrls, gameUrl,currentCallbackMarblePop);
			}
			webViewDialog.open();
		}
    }
     
    /**
     * Builds a parameter map from userKey and the popup type ("0" for FULL_SCREEN, "1" otherwise)
     * and hands it to the map-based create.
     */
    public static void create(final Activity activity, final String gameCode, final String channelCode, final String userKey, SettingConfig settingConfig, MarblePopType type, MarblePopCreateListener listener, MarketValuesType marketValuesType) 
    {
    	final Map<String, String> params = new HashMap<String, String>();
    	params.put("userKey", userKey);
    	if (type == MarblePopType.FULL_SCREEN) 
    	{
    		params.put("marblePopType", "0");
		}
    	else 
    	{
    		params.put("marblePopType", "1");
		}
    	create(activity, params, listener);
    }
    
    /**
     * Checks the activity, the params and whether create already finished, and reports -1 through
     * the listener on each failure. Otherwise it stores the activity and listener, then goes on at
     * once if the Session is ready, or after Session initialization reports back.
     */
    public static void create(final Activity activity, final Map<String, String> params, final MarblePopCreateListener marblePopCreateListener)
    {

    	if (activity == null) 
    	{
    		String message = "activity is null";
    		Log.e(TAG, message);
    		Log.e(TAG, "create fail");
    		Result result = new GMC2Result(-1, message);
    		marblePopCreateListener.onCreate(result);
		}
    	else if (params == null) 
    	{
    		String message = "params is null";
    		Log.e(TAG, message);
    		Log.e(TAG, "create fail");
    		Result result = new GMC2Result(-1, message);
    		marblePopCreateListener.onCreate(result);
		}
    	else if (isCreated)
    	{
			String message = "create is already called";
			Log.e(TAG, message);
			Log.e(TAG, "create fail");
			Result result = new GMC2Result(-1, message);
    		marblePopCreateListener.onCreate(result);
		}
    	else 
    	{
    		currentActivity = activity;
        	currentMarblePopCreateListener = marblePopCreateListener;
        	
        	if (Session.CONSTANTS <= Session.getSessionStatus())
        	{
        		create(params);
			}
        	else 
        	{
        		Session.StatusCallback statusCallback = new Session.StatusCallback()
        		{

        			@Override
        			public void onChanged(int errorCode, int status)
        			{
        				if (errorCode == 0) 
        				{
        					// Error code 0 alone is not enough. The session must also have reached
        					// status 2 before create goes on.
        					if (Session.CONSTANTS <= Session.getSessionStatus()) 
        					{
        						create(params);
        					}
        					else 
        					{
        						if (marblePopCreateListener != null) 
        						{  
        							String message = "fail to get GMC2";
        							Log.e(TAG, message);
        							Log.e(TAG, "create fail");
        				    		// 120001 reports a session that initialised but did not become
        				    		// ready. Other failures pass on the session's own error code.
        				    		Result result = new GMC2Result(120001, message);
        			        		marblePopCreateListener.onCreate(result);
        						}
        					}
        				} 
        				else 
        				{
    						// A non-zero session error code is passed on to the listener
    						// unchanged.
    						if (marblePopCreateListener != null) 
    						{
    							String message = "fail to get GMC2";
    							Log.e(TAG, message);
    							Log.e(TAG, "create fail");
								Result gmc2Result = new GMC2Result(errorCode, message);
		                        marblePopCreateListener.onCreate(gmc2Result);
    						}
        				}
        			}

        		};
        		// Initialization gets the application context, so the session does not hold on to
        		// the activity.
        		Session.initialize(activity.getApplicationContext(), statusCallback);
			}
		}
    }
    
	/**
	 * Sets each parameter as a session-only cookie for the popup service domain, then syncs the
	 * cookie store. Values are URL-encoded, so "a b&c" becomes "a+b%26c". A null value makes
	 * URLEncoder.encode throw; the catch swallows it, so that key alone sets no cookie.
	 */
	private static void setCookie(Map<String, String> parameters)
	{				
		CookieSyncManager.createInstance(currentActivity.getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.setAcceptCookie(true);
    	
    	Set<String> keyset = parameters.keySet(); 
		StringBuffer stringBuffer = new StringBuffer();
		for (String key : keyset) 
		{
			String value = parameters.get(key);
			try 
			{
				value = URLEncoder.encode(parameters.get(key), "UTF-8");
				String cookieString = String.format("%s=%s; path=/; domain=popup-service.example; sessionOnly=TRUE;", key, value);
				// the access token is kept out of the log
				stringBuffer.append("accessToken".equals(key) ? key + "=****;" : cookieString);
		    	cookieManager.setCookie(".popup-service.example", cookieString);	
			} 
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if (isLogging) 
		{
			StringBuffer logString = new StringBuffer();
			logString.append("set cookie\n");
			logString.append("url .popup-service.example\n");
			logString.append("value\n");
			logString.append(stringBuffer.toString());
			Log.i(TAG, logString.toString());
		}
		
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Returns the device's default-zone offset in GMT+hh:mm form. Pattern "Z" formats with the
	 * formatter's default time zone, giving for example "+0900". The substrings (0,3) and (3,5)
	 * give "+09" and "00", so the result is "GMT+09:00".
	 */
	@SuppressLint("SimpleDateFormat")
	private static String getTimeZone()
	{
		Calendar mCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z");
		String format = simpleDateFormat.format(mCal.getTime());
		format = "GMT"+format.substring(0, 3)+":"+format.substring(3, 5);
		return format;
	}
	
    /**
     * Runs once the Session is ready. It loads logging, game code, sign type and market from
     * Session, picks the theme and sends CheckInfo. It checks the extra sign-in fields that one
     * sign type needs, reads the four service URLs and sets cookies for the sign type. Then it
     * requests the popup info. Each check that fails reports to the listener and stops.
     */
    private static void create(final Map<String, String> params) 
    {
    	isLogging = Session.isLogging();
    	zalvovanGameCode = Session.getGameCode();
    	currentSignType = Session.getSignType();
    	currentMarketValue = Session.getMarket();
    	
		currentUserKey = params.get("userKey");
    	
		if (isLogging)
		{
			StringBuffer logStringBuffer = new StringBuffer();
			logStringBuffer.append("create called\n");
			logStringBuffer.append("configuraion Info");
			logStringBuffer.append("\ngameCode ");
			logStringBuffer.append(zalvovanGameCode);
			logStringBuffer.append("\nsignType ");
			logStringBuffer.append(currentSignType);
			logStringBuffer.append("\nmarket ");
			logStringBuffer.append(currentMarketValue);
			logStringBuffer.append("\nuserKey ");
			logStringBuffer.append(currentUserKey);
			Log.i(TAG, logStringBuffer.toString());
		}

		if (TextUtils.isEmpty(zalvovanGameCode))
		{
			Log.e("MarblePop", "GameCode is null");
			Result gmc2Result = new GMC2Result(-1, "gameCode is null");
	        currentMarblePopCreateListener.onCreate(gmc2Result);
	        return;
		}
		
		String marblePopType = params.get("marblePopType");
		
		// "0" gives a full-screen translucent theme, "1" keeps the status bar, and any other or
		// missing value falls back to full screen.
		if ("0".equals(marblePopType)) 
		{
			theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
		}
		else if ("1".equals(marblePopType))
		{
			theme = android.R.style.Theme_Translucent_NoTitleBar;
		}
		else 
		{
		    theme =android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
		}
		
		if (currentSignType != null && currentSignType.length() > 0)
		{
	    	Map <String, String> checkParams = new HashMap<String, String>();
			// The user key goes under a key chosen by sign type ("d" or "cn"); other sign types
			// send only gameCode.
			if (currentSignType.equals("kakao"))
			{
				checkParams.put("d", currentUserKey);
			}
			else if (currentSignType.equals("netmarbles"))
			{
				checkParams.put("cn", currentUserKey);
			}
			
			checkParams.put("gameCode", zalvovanGameCode);
			CheckInfo.sendInfo(currentActivity.getApplicationContext(), checkParams);
		}
		
		// This sign type needs appId, sdkVersion and accessToken; if any one is missing, create
		// reports -1 before any URL is read.
		if ("kakao".equals(currentSignType))
		{
			String appId = params.get("appId");
			String sdkVersion = params.get("sdkVersion");
			String accessToken = params.get("accessToken");

			if (appId == null || sdkVersion == null || accessToken == null)
			{
				Log.e("MarblePop", "appId or sdkVersion or accessToken null");
				Result gmc2Result = new GMC2Result(-1, "appId or sdkVersion or accessToken null");
		        currentMarblePopCreateListener.onCreate(gmc2Result);
				return;
			}
			
			currentAppId = params.get("appId");
    		currentSdkVersion = params.get("sdkVersion");
    		currentAccessToken = params.get("accessToken");
		}

	  	confirmDialogResource = ResourceUtility.getLayoutId(currentActivity, "nm_confirm_dialog_no_titlebar");
	  	requestUrl = Session.getConstants("marblePop", "marblepop_url");
	  	noticeUrl = Session.getConstants("marblePop", "notice_url");
	  	webviewUrl = Session.getConstants("marblePop", "webview_url");
	  	gameUrl = Session.getConstants("marblePop", "game_info_url");
	  	
	  	// The first empty constant, in the order request, notice, web view, game, is reported with
	  	// code 120002, and no request is sent.
	  	if (TextUtils.isEmpty(requestUrl))
	  	{
	  		String message = "GMC2 not contains requestUrl";
			Log.e(TAG, message);
  	  		Result result = new GMC2Result(120002, message);
			currentMarblePopCreateListener.onCreate(result);
		}
	  	else if (TextUtils.isEmpty(noticeUrl))
	  	{
	  		String message = "GMC2 not contains noticeUrl";
			Log.e(TAG, message);
  	  		Result result = new GMC2Result(120002, message);
			currentMarblePopCreateListener.onCreate(result);
		}
	  	else if (TextUtils.isEmpty(webviewUrl))
	  	{
	  		String message = "GMC2 not contains webviewUrl";
			Log.e(TAG, message);
  	  		Result result = new GMC2Result(120002, message);
			currentMarblePopCreateListener.onCreate(result);
		}
	  	else if (TextUtils.isEmpty(gameUrl))
	  	{
	  		String message = "GMC2 not contains gameUrl";
			Log.e(TAG, message);
  	  		Result result = new GMC2Result(120002, message);
			currentMarblePopCreateListener.onCreate(result);
		}
	  	else 
	  	{	  		
	    	Map<String, String> keyValue = new HashMap<String, String>();
	    	if ("kakao".equals(currentSignType)) 
	    	{
	    		try 
	    		{
	    			// The access token is encrypted with the Session's cipher option before it
	    			// becomes a cookie. If encryption throws, none of this branch's cookies are
	    			// set, but the info request below is still sent.
	    			String accessTokenEncrypt = SimpleCrypto.encrypt(currentAccessToken, Session.getCipherOption());
					keyValue.put("gameCode", zalvovanGameCode);
					keyValue.put("accessToken", accessTokenEncrypt);
					keyValue.put("userId", currentUserKey);
					keyValue.put("clientId", currentAppId);
					keyValue.put("sdkVer", currentSdkVersion);
					keyValue.put("channelingCode", "003");
					keyValue.put("timeZone", getTimeZone());
					keyValue.put("marketType", currentMarketValue);
					setCookie(keyValue);
				} 
	    		catch (Exception e) 
	    		{
					e.printStackTrace();
				}
			} 
	    	else if (currentSignType != null && currentSignType.contains("netmarbles"))
	    	{
				keyValue.put("gameCode", getZalvovanGameCode());
				keyValue.put("channelingCode", "001");
				keyValue.put("timeZone", getTimeZone());
				keyValue.put("marketType", currentMarketValue);
				setCookie(keyValue);
			}
	    	else 
	    	{
	    		keyValue.put("timeZone", getTimeZone());
				keyValue.put("marketType", currentMarketValue);
				setCookie(keyValue);
			}
  	  		// Sent after the cookies are synced, so the request can carry them.
  	  		requestMarblePopInfo();
	  	}
    }
    

    /**
     * This and the three notice styling setters below have empty bodies, so calling them changes
     * nothing.
     */
    public static void setNoticeTitleText(String titleText)
    {
    }
    
    public static void setNoticeTitleBackgroundResource(int resId)
    {
    }
    
    public static void setNoticeTitleColor(String colorCode)
    {
    }
    
    public static void setNoticeCloseButtonResource(int resId)
    {
    	
    }
    
    /**
     * Needs a notice URL from create, and calls onFailed without one. For INTRO it first asks the
     * server for the notice count and accepts rtnCode 0 or -1. A missing rtnCode defaults to -99,
     * which fails. A count of 0 calls onClosed without opening anything; any other count opens the
     * dialog on the UI thread.
     */
    public static void showNotice(final int noticeLocation, final CallbackMarblePop callbackMarblePop)
    {
    	if (noticeUrl != null && noticeUrl.length() != 0)
    	{
    		if(INTRO == noticeLocation)
    		{
    			getNoticeCount(new HttpResponseCallback()
				{
					@Override
					public void onResponse(String response)
					{
						if (response == null)
						{
				        	callbackMarblePop.onFailed(ViewType.TYPE_NOTICE);
						}
						else
						{
							try
							{	
								JSONObject jsonObj = new JSONObject(response);
								// optInt gives 0 when totalCount is missing, so that case closes
								// without showing.
								int totalCount = jsonObj.optInt("totalCount");
								
								int rtnCode = jsonObj.optInt("rtnCode", -99);
								if (rtnCode == 0 || -1 == rtnCode)
								{
									if(totalCount == 0)
									{
										callbackMarblePop.onClosed(ViewType.TYPE_NOTICE);
									}
									else
									{
										currentActivity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												showNotice(callbackMarblePop);
											}
										});
									}
								}
								else
								{
									callbackMarblePop.onFailed(ViewType.TYPE_NOTICE);
								}
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
								callbackMarblePop.onFailed(ViewType.TYPE_NOTICE);
							}
						}
					}					
				});
    		}
    		else
			{
				showNotice(callbackMarblePop);
			}
		}
    	else
    	{
        	callbackMarblePop.onFailed(ViewType.TYPE_NOTICE);
		}
    }
    
    /**
     * Opens the notice list at <noticeUrl>/<gameCode>/list and stores the callback as the current
     * one, which the web-view path also uses.
     */
    public static void showNotice(final CallbackMarblePop callbackMarblePop)
    {	
		if (noticeUrl != null && noticeUrl.length() != 0) 
		{
			if (gameUrl == null || gameUrl.length() == 0)
			{
				gameUrl = "";
			}
			currentCallbackMarblePop = callbackMarblePop;
		  	String url = noticeUrl + "/" + zalvovanGameCode + "/" + "list";
	  		noticeDialog = new NoticeDialog(currentActivity, confirmDialogResource, theme, url, gameUrl, currentCallbackMarblePop);
	  		noticeDialog.show();
		} 
		else
		{
			callbackMarblePop.onFailed(ViewType.TYPE_NOTICE);
		}
    }   
    
    /**
     * The exitType argument is not read; the current orientation of currentActivity decides
     * between PORTRAIT and LANDSCAPE. The local theme here hides the static field and always
     * leaves the status bar visible. Does nothing if no activity has been set.
     */
    @Deprecated
    public static void showExit(final ExitType exitType, final View.OnClickListener closeGameListener) 
    {
    	if(!isShowExitDialog)
    	{    		
	        if (currentActivity != null) 
	        {
	        	int theme = android.R.style.Theme_Translucent_NoTitleBar;
	        	
	        	if (TextUtils.isEmpty(gameUrl))
	        	{
	        		gameUrl = "";
	        	}
	        	isShowExitDialog = true;
        		if(currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
        		{
        			currentExitType = ExitType.PORTRAIT;
        		} 
        		else 
        		{
        			currentExitType = ExitType.LANDSCAPE;
        		}
	        	currentCloseGameListener = closeGameListener;
        		// A new dialog is built on every call, so it always reflects the current
        		// orientation and listener.
        		exitDialog = new ExitDialog(currentActivity, confirmDialogResource, currentCloseGameListener, theme, exitViewData, gameUrl, currentExitType);
        		exitDialog.show();	
        		isShowExitDialog = false;
        		// Makes the next internal showExit rebuild rather than reuse this dialog.
        		isExitGame = true;
			}
		}
    }
    
	/**
	 * Like the deprecated overload, but it stores the given activity first, so it works before
	 * create has set one.
	 */
	public static void showExit(Activity activity, final View.OnClickListener closeGameListener)
	{
		if(!isShowExitDialog)
    	{    		
			currentActivity = activity;
        	int theme = android.R.style.Theme_Translucent_NoTitleBar;
        	
        	if (TextUtils.isEmpty(gameUrl))
        	{
        		gameUrl = "";
        	}
        	
        	isShowExitDialog = true;
    		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
    		{
    			currentExitType = ExitType.PORTRAIT;
    		} 
    		else 
    		{
    			currentExitType = ExitType.LANDSCAPE;
    		}
    		currentCloseGameListener = closeGameListener;
    		exitDialog = new ExitDialog(currentActivity, confirmDialogResource, currentCloseGameListener, theme, exitViewData, gameUrl, currentExitType);
    		exitDialog.show();	
    		isShowExitDialog = false;
    		isExitGame = true;
		}
	}


    /**
     * Uses the caller's exit type as given and, unlike the other overloads, writes the popup
     * type's theme into the shared theme field, which later notice and web-view dialogs also use.
     */
    @Deprecated
    public static void showExit(Activity activity, MarblePopType type, ExitType exitType, final View.OnClickListener closeGameListener)
    {
    	if(!isShowExitDialog)
    	{        	
    		currentActivity = activity;
    		if (type == MarblePopType.FULL_SCREEN) 
    		{
    			theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
    		} 
    		else 
    		{
    			theme = android.R.style.Theme_Translucent_NoTitleBar;
    		}
        	
        	if (gameUrl == null || gameUrl.length() == 0)
        	{
        		gameUrl = "";
        	}
        	
        	isShowExitDialog = true;
        	currentExitType = exitType;
        	currentCloseGameListener = closeGameListener;
        	exitDialog = new ExitDialog(currentActivity, confirmDialogResource, currentCloseGameListener, theme, exitViewData, gameUrl, currentExitType);
        	exitDialog.show();
        	isShowExitDialog = false;
        	isExitGame = true;
		}
	}
    
    /**
     * Cancels the exit dialog and clears isCreated, so create may be called again; isExitGame
     * makes the next exit dialog a new one.
     */
    public static void closeExit()
    {
    	exitDialog.cancel();
    	isExitGame = true;
    	isCreated = false;
    }
    
    /**
     * Stores the display settings and callback in shared fields, then hands off to a background
     * thread that posts showWebView to the UI thread.
     */
    public static void showWebView(int location, WebViewType type, CallbackMarblePop callbackMarblePop)
    {
    	currentWebViewLocation = location;
    	currentWebViewType = type;
    	currentCallbackMarblePop = callbackMarblePop;
    	getResponse(GetResponseType.LOAD_WEBVIEW);
    }
    
	/**
	 * Same as the int overload after turning the enum into its int code.
	 */
	public static void showWebView(WebViewLocation webViewLocation, WebViewType webViewType, CallbackMarblePop callbackMarblePop)
	{
		
		switch (webViewLocation)
		{
		case GAME_MAIN:
			currentWebViewLocation = GAME_MAIN;	
			break;
		case EVENT_MENU:
			currentWebViewLocation = EVENT_MENU;
			break;
		case ETC_MENU:
			currentWebViewLocation = ETC_MENU;
			break;

		default:
			currentWebViewLocation = GAME_MAIN; 
			break;
		}
		
		currentWebViewType = webViewType;
		currentCallbackMarblePop = callbackMarblePop;
		getResponse(GetResponseType.LOAD_WEBVIEW);
	}
    
    /**
     * This and the four web-view styling setters below have empty bodies, so calling them changes
     * nothing.
     */
    public static void setWebViewDefaultImage(WebViewDefaultImage defaultType)
    {
    	
    }
    
	public static void setWebViewText(String text)
    {
    	
    }
    
    public static void setWebViewCheckBoxResource(int resId)
    {
    	
    }
    
    public static void setWebViewCloseButtonResource(int resId)
    {
    	
    }
    
    public static void setWebViewBottomBackgroundResource(int resId)
    {
    	
    }

	public static void setConfirmDialogResource(int layoutID)
	{
		confirmDialogResource = layoutID;
	}

	public static String getZalvovanGameCode() 
	{
		return zalvovanGameCode;
	}

	public static String getChannel() 
	{
		return currentSignType;
	}

	/**
	 * Only changes what getUserKey returns; cookies and requests already sent keep the old key.
	 */
	public static void setUserKey(String userKey)
	{
		currentUserKey = userKey;
	}

	public static String getUserKey() 
	{
		return currentUserKey;
	}

	public static String getMarketType() 
	{
		return currentMarketValue;
	}
	
    public static String getAppId() 
    {
    	return currentAppId;
    }
    
    public static String getAccessToken() 
    {
    	return currentAccessToken;
    }
    
    public static String getSdkVersion() 
    {
    	return currentSdkVersion;
    }

	public static boolean isCreated() 
	{
		return isCreated;
	}

	/**
	 * create(Map) replaces this value with Session's market, so a value set before create is
	 * overwritten.
	 */
	public static void setMarketType(MarketValuesType marketValuesType) 
	{
		switch (marketValuesType)
		{
		case MVT_GOOGLE:
			currentMarketValue = "google";
			break;
		case MVT_TSTORE:
			currentMarketValue = "tStore";
			break;
		case MVT_OLLEH:
			currentMarketValue = "olleh";
			break;
		case MVT_NSTORE:
			currentMarketValue = "nStore";
			break;
		case MVT_UPLUS:
			currentMarketValue = "uPlus";
			break;
		default:
			break;
		}
	}
	
	/**
	 * Matches the market name case-insensitively using the default locale; an unknown name leaves
	 * the current value unchanged.
	 */
	@SuppressLint("DefaultLocale")
	public static void setMarketType(String marketValuesType) 
	{
		String lowerCaseMarket = marketValuesType.toLowerCase(Locale.getDefault());

		if(lowerCaseMarket.equals("google"))
		{
			currentMarketValue = "google";
		}
		else if (lowerCaseMarket.equals("tstore"))
		{
			currentMarketValue = "tStore";
		}
		else if (lowerCaseMarket.equals("olleh"))
		{
			currentMarketValue = "olleh";
		}
		else if (lowerCaseMarket.equals("nstore"))
		{
			currentMarketValue = "nStore";
		}
		else if (lowerCaseMarket.equals("uplus"))
		{
			currentMarketValue = "uPlus";
		}
	}
	
	/**
	 * Same cookie writing as setCookie, but it uses the caller's context and logs nothing.
	 */
	public static void setCustomCookie(Context context, Map<String, String> params)
	{				
    	CookieManager cookieManager = CookieManager.getInstance();
		CookieSyncManager.createInstance(context);
		cookieManager.setAcceptCookie(true);
    	
    	Set<String> keyset = params.keySet(); 
		for (String key : keyset) 
		{
			String value = params.get(key);
			try 
			{
				value = URLEncoder.encode(params.get(key), "UTF-8");
				String cookieString = String.format("%s=%s; path=/; domain=popup-service.example; sessionOnly=TRUE;", key, value);
		    	cookieManager.setCookie(".popup-service.example", cookieString);	
			} 
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		CookieSyncManager.getInstance().sync();
	}
	
    /**
     * Dismisses any open dialogs and resets every static field to its start value, so a later
     * create starts from nothing and the activity is no longer held.
     */
    public static void onDestrory()
    {  	
    	if(noticeDialog != null)
    	{
        	noticeDialog.dismiss();
    	}

    	if(exitDialog != null)
    	{
    		exitDialog.dismiss();
    	}
   	
    	if(webViewDialog != null)
    	{
    		webViewDialog.dismiss();
    	}
    	
    	currentActivity = null;
    	currentMarblePopCreateListener = null;
    	currentCallbackMarblePop = null;
    	theme = 0;
    	currentExitType = null;
    	currentCloseGameListener = null;
    	currentWebViewLocation = 0;
    	currentWebViewType = null;
    	currentMarketValue = null;
    	
		requestUrl = null;
		noticeUrl = null;
		webviewUrl = null;
		gameUrl = null;
		zalvovanGameCode = null;
		
		responseData = null;	
		exitViewData = null;
		webViewData = null;
		
		showUrls = null;
		
		noticeDialog = null;
		exitDialog = null;
		webViewDialog = null;
		
	    
	  	confirmDialogResource = 0;
	  	isExitGame = false;
	  	isCreated = false;
	  	
	  	currentSignType = null;
	    currentUserKey = null;
	    
	    currentAppId = null;
	    currentSdkVersion = null;
	    currentAccessToken = null;
	    
	    constantsServiceCount = 0;
	    serviceCount = 0;
	    
		isLogging = false;
		
	}
    
    /**
     * POSTs marketType to <webviewUrl>/mobileNotice/<gameCode>/getNoticeCount. A non-zero status
     * is passed on as a null response, which showNotice treats as failure.
     */
    private static void getNoticeCount(final HttpResponseCallback callback)
    {
    	StringBuffer url = new StringBuffer();
		url.append(webviewUrl);
		url.append("/mobileNotice");
		url.append("/");
		url.append(zalvovanGameCode);
		url.append("/");
		url.append("getNoticeCount");
		
		final Map<String, String> params = new HashMap<String, String>();
		params.put("marketType", currentMarketValue);

		HttpConnector.HttpCallback httpCallback = new HttpConnector.HttpCallback()
		{
			
			@Override
			public void onReceive(int status, String result)
			{
				if (status == 0) 
				{
					callback.onResponse(result);
				}
				else 
				{
					callback.onResponse(null);
				}
			}
		};
		
		HttpConnector http = new HttpConnector(url.toString(), "POST", "UTF-8");
		http.executeUIThread(currentActivity, params, httpCallback);
    }
    
    /**
     * A null response means the request did not succeed.
     */
    interface HttpResponseCallback
    {
    	void onResponse(String response);
    }
}
