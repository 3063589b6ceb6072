/*
 * Reports a user's completion of an achievement task to a server, and shows achievements in a
 * full-screen web view dialog; both build on Session. reportAchievement and the public show first
 * make sure Session has reached CONSTANTS, calling Session.initialize if needed, then go on to
 * taskStatement or the private show. The report path checks the caller's map and answers 160001
 * without a request when DataManager already holds the task; otherwise it sends the task through
 * Network. Its answer goes to AchivementListener as a Result plus a small JSON body. The display
 * path fills the map with market, game and time-zone values, encrypts the access token and hands
 * everything to a reused WebViewDialog, whose events reach the AchievementWebViewListener.
 */
package net.zalvovan.m.achievement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.zalvovan.m.Session;
import net.zalvovan.m.achievement.dialog.WebViewDialog;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.common.ResourceUtility;
import net.zalvovan.m.common.Result;
import net.zalvovan.m.crypto.CipherOption;
import net.zalvovan.m.crypto.SimpleCrypto;
import net.zalvovan.m.gmc2.GMC2Result;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class AchievementWebViewController {
	
	public static final String VERSION = "1.3.0";
    public static final String RELEASE = "r1";
    /**
     * Joins the two constants into 1.3.0_r1; show sends only VERSION.
     */
    public static final String ACHIEVEMENT_VERSION = AchievementWebViewController.VERSION +"_"+ AchievementWebViewController.RELEASE;
	
	
	public static final String TAG = "ZalvovanS.Achievement";
    
    /**
     * Kept across show calls so that getWebViewDialog reuses a dialog still on screen.
     */
    private WebViewDialog webViewDialog_;

    /**
     * Both URLs are read again from the achievement constants on each show.
     */
    private String achievementUrl_;
    private String gameInfoUrl_;
    
    private AchievementWebViewListener listener_;
    /**
     * Activity from the latest public show call. The private show uses it for the UI thread, the
     * layout lookup and the dialog.
     */
    private Activity activity;
    
    /**
     * Taken from the titleBar parameter before the dialog is built, because getWebViewDialog reads
     * this field.
     */
    private String title;
    
    /**
     * Display name and numeric code, both derived from the same market string on each show.
     */
    private String marketName;
    private String marketType;
    
    /**
     * Layout resource id looked up by name and passed to the dialog.
     */
    private int dialogId;
    
    public void setListener(AchievementWebViewListener listener) {
        listener_ = listener;
    }
    
    /**
     * Builds the {result, message} JSON body that goes with each Result. A JSONException is only
     * printed, and the object is returned with whatever was put before it.
     */
    private JSONObject getJSONObject(boolean result, String message) {
    	JSONObject object = new JSONObject();
    	try {
			object.put("result", result);
			object.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return object;
    }
    
    /**
     * Checks all three keys before returning, so one log entry lists every missing key. Because it
     * uses containsKey, a key mapped to null still passes.
     */
    private boolean checkKakaoParameter(Map<String, String> params) {

		boolean isCheckPass = true;
		
		StringBuffer stringBuffer = new StringBuffer();
		if(!params.containsKey("accessToken")){
			stringBuffer.append("\naccessToken not setting\n");
			stringBuffer.append("Please Check accessToken\n");
			stringBuffer.append("params.put(\"accessToken\", yourAccessToken)\n");
			isCheckPass = false;
		}
		if(!params.containsKey("clientId")){
			stringBuffer.append("\nclientId not setting\n");
			stringBuffer.append("Please Check clientId\n");
			stringBuffer.append("params.put(\"clientId\", yourClientId)\n");
			isCheckPass = false;
		}
		if(!params.containsKey("sdkVer")){
			stringBuffer.append("\nssdkVernot setting\n");
			stringBuffer.append("Please Check sdkVer\n");
			stringBuffer.append("params.put(\"sdkVer\", yousdkVer)\n");
			isCheckPass = false;
		}
		
		if(!isCheckPass){
			Log.e(TAG, stringBuffer.toString());
		}
		
		return isCheckPass;
	}
    
    /**
     * Runs the checks in order and stops at the first failure. That failure is logged and, if a
     * listener is given, reported once: 130001 for a null context or empty map, 130002 for a
     * missing key, 120002 for a missing URL and 140003 for a missing cookie. A true result lets
     * taskStatement proceed.
     */
    private boolean checkRequiredParameter(Context context, Map<String, String> params, AchivementListener achivementListener) {
    	
    	if(context == null){
    		String message = "Context is null";
    		Log.e(TAG, message);
    		
    		if (achivementListener != null) {
            	Result result = new GMC2Result(130001, message);
            	achivementListener.onCompleted(result, getJSONObject(false, message));
            }
    		
    		return false;
    		
    	}
    	
    	if(params == null || params.size() == 0){
    		String message = "Parameters is null or size 0";
    		Log.e(TAG, message);
    		
    		if (achivementListener != null) {
            	Result result = new GMC2Result(130001, message);
            	achivementListener.onCompleted(result, getJSONObject(false, message));
            }
    		
    		return false;
    	}
    	
    	if(!params.containsKey("achievementCode")){
    		if (achivementListener != null) {
            	String message = "Invalid parameter";
            	Result result = new GMC2Result(130002, message);
            	achivementListener.onCompleted(result, getJSONObject(false, message));
            }
    		
    		StringBuffer stringBuffer = new StringBuffer();
    		stringBuffer.append("\nachievementCode not setting\n");
    		stringBuffer.append("Please Check achievementCode\n");
    		stringBuffer.append("params.put(\"achievementCode\", yourAchievementCode)\n");
    		Log.e(TAG, stringBuffer.toString());
    		
    		return false;
    	}
    	
    	if(!params.containsKey("userId")){
    		if (achivementListener != null) {
            	String message = "Invalid parameter";
            	Result result = new GMC2Result(130002, message);
            	achivementListener.onCompleted(result, getJSONObject(false, message));
            }
    		
    		StringBuffer stringBuffer = new StringBuffer();
    		stringBuffer.append("\nuserId not setting\n");
    		stringBuffer.append("Please Check userId\n");
    		stringBuffer.append("params.put(\"userId\", yourUserId)\n");
    		Log.e(TAG, stringBuffer.toString());
    		
    		return false;
    	}
    	
    	
    	// The URL is fetched before the sign-type branch because the cookie check reads cookies
    	// stored for it.
    	String taskStatmentUrl = Session.getConstants("achievement", "task_statement_url");
		if(TextUtils.isEmpty(taskStatmentUrl)) {
			String message = "GMC2 not contains task_statement_url";
			Log.e(TAG, message);
			if(achivementListener != null){
				Result result = new GMC2Result(120002, message);
				achivementListener.onCompleted(result, getJSONObject(false, message));
			}
    		
    		return false;
		}
    	
    	String signType = Session.getSignType();
    	// One sign type needs its token, client id and SDK version in the map; any other type
    	// needs a cookie already stored for the URL.
    	if(signType.equals("kakao")){
    		boolean isCheckPass = checkKakaoParameter(params);
    		if(!isCheckPass){
    			if (achivementListener != null) {
                	String message = "Invalid parameter";
                	Result result = new GMC2Result(130002, message);
                	achivementListener.onCompleted(result, getJSONObject(false, message));
                }
    			
    			return false;
    		}
    	} else {
    		CookieManager cookieManager = CookieManager.getInstance();
			
			String cookie = cookieManager.getCookie(taskStatmentUrl);
			
			// A substring check: any cookie string containing PublicToken passes.
			if(cookie == null || !cookie.contains("PublicToken")){
				String message = "Not Authenticated. Please Check your sign. Cookie not contains PublicToken";
				Log.e(TAG, message);
				
				if (achivementListener != null) {
		        	Result result = new GMC2Result(140003, message);
		        	achivementListener.onCompleted(result, getJSONObject(false, message));
		        }
				
				return false;
			}
    	}
    	
    	return true;
    }
    
    private void taskStatement(final Context context, Map<String, String> params, final AchivementListener achivementListener){
    	boolean isPass = checkRequiredParameter(context, params, achivementListener);
		if(isPass){

			final String userKey = params.get("userId");
			final String achievementCode = params.get("achievementCode");
	    	
			// These three may be null when the sign type did not require them; they are passed on
			// as they are.
			String accessToken = params.get("accessToken");
			String clientId = params.get("clientId");
			String sdkver = params.get("sdkVer");
			
			// A local record keyed by zone, user and achievement code. Once a success is saved,
			// repeat reports return 160001 without a network call.
			boolean isTaskStatement = DataManager.loadTaskStatement(context, Session.getZone(), userKey, achievementCode);
			
			if (isTaskStatement) {
				String message = "Already user task statement";
				
				if (achivementListener != null) {
		        	Result result = new GMC2Result(160001, message);
		        	achivementListener.onCompleted(result, getJSONObject(false, message));
		        }
				
				if(Session.isLogging()){
					Log.i(TAG, message);
				}
				
			} else {
		    	HttpConnector.HttpCallback httpCallback = new HttpConnector.HttpCallback() {
					
					@Override
					public void onReceive(int errorCode, String response) {
						if(Session.isLogging()){
							StringBuffer stringBuffer = new StringBuffer();
							stringBuffer.append("Response : ");
							stringBuffer.append(response);
							Log.i(TAG, stringBuffer.toString());
						}
						// A transport failure is reported with its error code (-1), so the
						// caller can retry.
						if(errorCode == 0){
							// Only a zero transport code leads to parsing; any other code goes to
							// the listener unchanged, with a fixed network error message.
							try {
								JSONObject jsonObject = new JSONObject(response);
								// A missing resultCode reads as -1 and takes the failure branch.
								int resultCode = jsonObject.optInt("resultCode", -1);
								String resultMessage = jsonObject.optString("resultMessage");
	
								if(resultCode == 0){ 
									// The listener is told first; then the success is saved, so
									// later reports for the same task stop before the request.
									if (achivementListener != null) {
										Result result = new GMC2Result(0, resultMessage);
										achivementListener.onCompleted(result, getJSONObject(true, resultMessage));
									}
									
									DataManager.saveTaskStatement(context, Session.getZone(), userKey, achievementCode);
									
									if(Session.isLogging()){
										Log.i(TAG, "Save task Statement "+achievementCode);
									}
								} else {
									if (achivementListener != null) {
										// Server failures move into their own range: resultCode 12
										// becomes 4000012, and a missing code (-1) becomes
										// 3999999.
										Result result = new GMC2Result(4000000 + resultCode, resultMessage);
										achivementListener.onCompleted(result, getJSONObject(false, resultMessage));
									}
								}
								
								
							} catch (JSONException e) {
								e.printStackTrace();
								if (achivementListener != null) {
									// A body that fails to parse reports 500003 with the parser's
									// message.
									Result result = new GMC2Result(500003, e.getMessage());
									achivementListener.onCompleted(result, getJSONObject(false, e.getMessage()));
								}
							}
						} else if (achivementListener != null) {
							Result result = new GMC2Result(errorCode, "network error");
							achivementListener.onCompleted(result, getJSONObject(false, "network error"));
						}
					}
				};
				
				// The request's market code comes from the same mapping that show uses.
				String marketCode = convertMarketType(Session.getMarket());
				
				Network.requestTaskStatement(context, achievementCode, 0, userKey, accessToken, clientId, sdkver, marketCode, httpCallback);
			}
		}
    }
    public void reportAchievement(final Context context, final Map<String, String> params, final AchivementListener achivementListener){
    	// Runs taskStatement at once when constants are loaded. Otherwise it initializes Session
    	// and goes on only if the reported status reaches CONSTANTS; if not, it reports 120001.
    	if (Session.CONSTANTS <= Session.getSessionStatus()) {
    		taskStatement(context, params, achivementListener);
            return;
    	} else {
    		Session.initialize(context, new Session.StatusCallback() {
				
				@Override
				public void onChanged(int errorCode, int status) {
					if (Session.CONSTANTS <= status) {
				    	taskStatement(context, params, achivementListener);
			            return;
		            } else {
		            	if (achivementListener != null) {
		            		String message = "fail to get gmc2";
		            		Result result = new GMC2Result(120001, message);
		                	achivementListener.onCompleted(result, getJSONObject(false, message));
		                }
		            }
				}
			});
    	}
    }
    
    public void show(Activity activity, final Map<String, String> parameters) {
        // Stored first because the private show needs it, including when that runs later from the
        // initialize callback. A failed initialize reaches only onWebViewFailed.
        this.activity = activity;
        
        if (Session.CONSTANTS <= Session.getSessionStatus()) {
        	show(parameters);
            return;
        } else {
        	Session.initialize(activity, new Session.StatusCallback() {
        		@Override
				public void onChanged(int errorCode, int status) {
					if (Session.CONSTANTS <= status) {
				    	show(parameters);
			            return;
		            } else {
					    if (listener_ != null) listener_.onWebViewFailed(AchievementWebViewController.this);
		            }
				}
			});
        }
    }
    
    private void show(final Map<String, String> parameters) {

        // Runs on the UI thread and writes several entries into the caller's map, so the map must
        // be mutable; those entries are what the dialog receives.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	
            	String market = Session.getMarket();
            	marketName = convertMarketName(market);
            	marketType = convertMarketType(market);
            	String channelingCode = convertChannelingCode(Session.getSignType());
            	
            	// These overwrite any caller values under the same keys.
            	parameters.put("marketType", marketType);
                parameters.put("gameCode", Session.getGameCode());
                parameters.put("channelingCode", channelingCode);
                
                dialogId = ResourceUtility.getLayoutId(activity, "nm_confirm_dialog_no_titlebar");
                
                // May be null when the security constants lack a key or IV.
                CipherOption cipherOption = Session.getCipherOption();
                
                achievementUrl_ = Session.getConstants("achievement", "achievement_url");
                gameInfoUrl_ = Session.getConstants("achievement", "game_info_url");
                
                boolean isLogging = Session.isLogging(); 
                
                try {
                	
                	title = parameters.get("titleBar");
                	
        			String accessToken = parameters.get("accessToken");
					// Only a token that is present is encrypted; the plain value is replaced in
					// the map before the map goes to the dialog.
					if(accessToken != null){
	        			String encryptedAccessToken = SimpleCrypto.encrypt(accessToken, cipherOption);
	        			parameters.put("accessToken", encryptedAccessToken);
	        			if (isLogging) Log.v("accessToken", "encrypted");
        			}

        			parameters.put("reference", achievementUrl_);
        			parameters.put("achievementVersion", VERSION);
        			
        			// A Date is an instant and the formatter uses the default zone, so formatDate
        			// is the device offset. For example, +0900 becomes GMT+09:00 and -0530 becomes
        			// GMT-05:30.
        			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
                    Date date = calendar.getTime();
                    
                    SimpleDateFormat format = new SimpleDateFormat("Z", Locale.getDefault());
                    String formatDate = format.format(date);
                    String timeZone = "GMT"+formatDate.substring(0, 3)+":"+formatDate.substring(3, 5);
                    
        			parameters.put("timeZone", timeZone);
                    
        			String userKey = parameters.get("userId");
        			// Read back from the map, where it was just put from Session.
        			String gameCode = parameters.get("gameCode");
        			
        			// Dialog creation, parameter hand-off, display and first load all sit inside
        			// the try block, so any exception there reports onWebViewFailed instead of
        			// onWebViewOpend.
        			WebViewDialog webViewDialog = getWebViewDialog(activity, gameCode, userKey, gameInfoUrl_, marketName, dialogId);
	        		// The parameters are handed over for the achievement URL before that URL is
	        		// first loaded.
	        		webViewDialog.setCookie(achievementUrl_, parameters);
		            webViewDialog.show();
		            webViewDialog.loadWebFirst(achievementUrl_);
		            
		            if (listener_ != null) listener_.onWebViewOpend(AchievementWebViewController.this);
		            ZalvovanLog.showAchievement(AchievementWebViewController.this.activity, gameCode, userKey);
                    
                } catch (Exception e) {
                
                	if (listener_ != null) listener_.onWebViewFailed(AchievementWebViewController.this);
                }

            }
        });
    }
    
    private WebViewDialog getWebViewDialog(Activity activity, String gameCode, String userKey, String gameInfoUrl_, String marketName, int dialogId) {
    	// A dialog still showing is reused; otherwise a new one takes this call's activity, title,
    	// user and URLs.
    	if (webViewDialog_ == null || !webViewDialog_.isShowing()) {
    		// The dialog listener reads listener_ when each event fires, so a listener set later
    		// still receives close and reward events.
    		webViewDialog_ = new WebViewDialog(activity, title, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, gameCode, userKey, gameInfoUrl_, marketName, dialogId, 
    				new WebViewDialog.WebViewDialogListener() {
                		@Override
                        public void onCloseWebView() {
                			if (listener_ != null) listener_.onWebViewClosed(AchievementWebViewController.this);
                        }
    					
    					@Override
    					public void onReceiveReward() {
    						if (listener_ != null) listener_.onReceiveReward(AchievementWebViewController.this);
    					}
                    }
            );
    	}
    	
    	return webViewDialog_;
    }
    
    private String convertChannelingCode(String signType) {
    	// Case-insensitive: one sign type maps to 003, and every other value, including an unknown
    	// one, maps to 001.
    	String code = "001";
    	if (signType.equalsIgnoreCase("kakao")) {
    		code = "003";
    	} 
    	return code;
    }

    private String convertMarketType(String market) {
    	// Five market names are matched case-insensitively; an unrecognized name falls back to
    	// 001, the same code as the first one tested.
    	String code = "001";
    	if (market.equalsIgnoreCase("google")) {
    		code = "001";
    	} else if (market.equalsIgnoreCase("nstore")) {
    		code = "005";
    	} else if (market.equalsIgnoreCase("olleh")) {
    		code = "004";
    	} else if (market.equalsIgnoreCase("tstore")) {
    		code = "003";
    	} else if (market.equalsIgnoreCase("uplus")) {
    		code = "006";
    	}
    	return code;
    }
    
    private String convertMarketName(String market) {
		// Returns the display spelling of a recognized market; anything else gets the same default
		// as the first name tested.
		String marketName = "google";
		if (market.equalsIgnoreCase("google")) {
			marketName = "google";
		} else if (market.equalsIgnoreCase("tstore")) {
			marketName = "tStore";
    	} else if (market.equalsIgnoreCase("olleh")) {
    		marketName = "olleh";
    	} else if (market.equalsIgnoreCase("nstore")) {
    		marketName = "nStore";
    	} else if (market.equalsIgnoreCase("uplus")) {
    		marketName = "uPlus";
    	}
		return marketName;
    }
}
