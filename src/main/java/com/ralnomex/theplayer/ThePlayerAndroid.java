/*
 * Hosts the cocos2d-x game: it loads the native library, builds the GL view and input layout, and
 * exposes static entry points that reach the single activity instance through me. Those entry
 * points cover Kakao login and friends, in-app billing, web pages and popups, alarms, push
 * registration, ad rewards and achievements. Work that touches views or SDKs is moved to the UI
 * thread with runOnUiThread or through mHandler. Results go back to the game through native
 * callbacks such as kakaoLoginResult, purchaseVerifyJNI and Nsp2ConnectionResult, or through
 * getters that read static fields written by SDK callbacks. Because so much state lives in statics
 * such as tokens, kakaoUserID, mLocalUser, the friends list and web view geometry, kakaoLocalUser
 * must succeed before the calls that read the user id or local user.
 */
package com.ralnomex.theplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnomex.zalvovan.push.NSP2HttpConnector;
import com.ralnomex.zalvovan.push.exception.InvalidParameterException;
import net.zalvovan.m.push.impl.AllReadPushData_Res;
import net.zalvovan.m.push.model.MobileDeviceInfo;
import net.zalvovan.m.push.model.PushInfo;
import net.zalvovan.m.push.impl.RegisterPushInfo_Res;
import net.zalvovan.m.push.impl.UpdateMobileDeviceInfo_Res;
import net.zalvovan.m.push.impl.UpdatePushInfo_Res;
import com.facebook.AppEventsLogger;
import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.adpopcorn.IgawAdpopcorn;
import com.igaworks.adpopcorn.interfaces.IAdPOPcornEventListener;
import com.igaworks.interfaces.IgawRewardItem;
import com.igaworks.interfaces.IgawRewardItemEventListener;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.example.android.common.KakaoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.achievement.AchievementWebViewController;
import net.zalvovan.m.achievement.AchievementWebViewListener;
import net.zalvovan.m.achievement.AchivementListener;
import net.zalvovan.m.banner.Banner;
import net.zalvovan.m.banner.BannerCreateListener;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.StoreType;
import net.zalvovan.m.common.Result;
import net.zalvovan.m.coupon.CouponWebViewController;
import net.zalvovan.m.coupon.CouponWebViewListener;
import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.log.NMLog;
import net.zalvovan.m.marblepop.CallbackMarblePop;
import net.zalvovan.m.marblepop.MarblePop;
import net.zalvovan.m.marblepop.MarblePopCreateListener;

import nmss.app.NmssSa;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONException;
import org.json.JSONObject;
import org.obmefen.lib.THCommon;

/**
 * The activity is also the coupon web view listener, so onWebViewClosed, onReceiveReward and
 * onWebViewFailed below receive the events of the controller that CouponView opens.
 */
public class ThePlayerAndroid extends Cocos2dxActivity implements CouponWebViewListener {
	
	@SuppressLint("SetJavaScriptEnabled") private static final String TAG = "ThePlayerAndroid";
	private static final String TAG_KAKAO = "TAG_Kakao";
	private static final String TAG_MARBLEPOP = "TAG_MarblePop";
	private static final String TAG_FACEBOOK = "TAG_facebook";
	private static final String IGAW_TAG = "IgawAdpopcorn";
	private static final String ACHIEVE_TAG = "Achievement";
	
	/**
	 * Created in onCreate only when the device reports OpenGL ES 2.0. onPause, onResume and
	 * UnlockReceiver all pause or resume it, so they depend on onCreate having taken that branch.
	 */
	private Cocos2dxGLSurfaceView mGLView;
	
	private String _clientId = "";
	
	static {
		// Loads the native game library when the class is initialized, before any native method
		// declared here can be called.
		System.loadLibrary("game");
	}
	
	/**
	 * Points to the first instance created in the process, just like me. Static helpers use it for
	 * system services, intents and alarms, so they may only run after onCreate.
	 */
	private static Context mContext;
	
	private static String mURL;
	
	/**
	 * Full-screen overlay that onCreate adds above the GL view. createZalvovanBanner passes it to
	 * Banner.create as the banner's parent.
	 */
	private static RelativeLayout relativeLayout;
	
	/**
	 * Geometry for the embedded web views. provisionAgreementWebView and OpenGeneralWebView store
	 * it before posting to mHandler, and CreateWebView reads it later on the UI thread. mPosX2
	 * places the second policy page for index 11.
	 */
	public static float mWidth;
	public static float mHeight;
	public static float mPosX;
	public static float mPosX2;
	public static float mPosY;

	
	private THCommon mTHCommon = null;
	
	static boolean 		m_bLoginActivity = false;
	static boolean 		m_bCreateMalbleUp=false;
	
	public static WebView mWebView;
	/**
	 * Created while the activity is constructed on the main thread, so the handler uses that
	 * thread's looper, and messages sent from any thread run initWebView and releaseWebView on the
	 * UI thread. Message 2 detaches mWebView. Every other value, listed or not, goes to
	 * initWebView, which does nothing for indexes it has no branch for.
	 */
	public Handler mHandler =new Handler()
	{
		   public void handleMessage(Message msg){
	            switch (msg.what){
	            	case 1:
	            		initWebView(msg.what);
	            	break;
	            	
	            	case 3:
	            		initWebView(msg.what);
	            	break;
	            	
	            	case 4:
	            		initWebView(msg.what);
	            	break;
	            	
	            	case 5:
	            		initWebView(msg.what);
	            		break;
	            		
	            	case 6:
	            		initWebView(msg.what);
	            		break;
	            		
	            	case 7:
	            		initWebView(msg.what);
	            		break;
	            		
	            	case 11:
	            		initWebView(msg.what);
	            	break;
	            	
	            	case 12:
	            		initWebView(msg.what);	
	            	break;
	            	
	            	case 13:
	            		initWebView(msg.what);
	            	break;
	            	
	            	case 2:
	            		releaseWebView();
	            	break;
	            	
	            	default :
	            		initWebView(msg.what);
	            	break;
	        	}
	        }
	};
	
	public static WebView mProvisionWebView;
	public static WebView mPersonalInfoWebView;
	
	private static String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	private static String GCM_REGISTRAION_ID = "";
	private static String STRCMP_GCM_REGISTRAION_ID ="";
	private static MobileDeviceInfo info = null;
	private static PushInfo push = null;
	private static KeyguardManager keyguardManager = null;
	private static int MARKET_ID = 42;
	
	/**
	 * Retry counter for reportAchievement. Each failure with response -1 adds one and calls again
	 * while the count is under the max of 3, so one report sends at most four requests. A success
	 * resets it to 0, and so does StaticReportAchievement.
	 */
	private static int 	m_iAchieveFailRecallCnt = 0;
	private static int 	m_iAchieveFailRecallMaxCnt = 3;
	
	private static CouponWebViewController couponWebViewController_ 	= null;
	
	
	
	/**
	 * Filled from the local user's user_id when kakaoLocalUser succeeds and empty until then. The
	 * achievement, coupon, popup, ad and security calls each send whatever value it holds at that
	 * moment.
	 */
	static String 		kakaoUserID = "";

	private static String version 		= "1.0.0";
	public static String gameCode 		= "theplayer";
	private static String channel 			= "zalvovanS";
	private static int clientId 			= 0;
	private static String COUPON_CLIENT_ID 	= "YOUR_CLIENT_ID";
	
	private static int onCycle = 0;
	
	private static AchievementWebViewController achievementWebViewController = null;
	private AchievementWebViewListener achievementWebViewListener = null;
	
	private CallbackMarblePop callbackMarbelpop = null;
	
	public static String NmssCertValue = "";
	
	/**
	 * Needs me, so it only works after onCreate has run.
	 */
	public static void onOpenAdpopcorn() {
		IgawAdpopcorn.openOfferWall(me);
	}
	
	/**
	 * Registers two listeners with the ad SDK. Closing the offer wall reaches native code through
	 * adpopcornClose, and reward info is confirmed and forwarded one item at a time.
	 */
	public void onInitAdpopcorn() {
		IgawCommon.startApplication(me);
		IAdPOPcornEventListener _adpopcornEventListener = new IAdPOPcornEventListener() {

			@Override
			public void OnClosedOfferWallPage() {
				
				Log.i(IGAW_TAG, "OnClosedOfferWallPage");
				onCloseAdpopcorn();
			}
		};
		IgawAdpopcorn.setEventListener(me, _adpopcornEventListener);
		
		IgawRewardItemEventListener _itemEventListener = new IgawRewardItemEventListener() {
			
			@Override
			public void onGetRewardInfo(boolean isSuccess, String resultMessage, IgawRewardItem[] rewardItems) {
				Log.i(IGAW_TAG, "onGetRewardInfo");
				if (isSuccess == true) {		
					// On success, an empty reward list only shows a toast, and the loop below then
					// does nothing.
					if(rewardItems.length == 0)
						Toast.makeText(me, "there is no Item", Toast.LENGTH_LONG).show();
					
					for ( IgawRewardItem rewardItem : rewardItems) {
						Toast.makeText(me, 
								rewardItem.getItemKey() +
								rewardItem.getItemName() +
								rewardItem.getRewardQuantity() +
								rewardItem.getCampaignTitle(), Toast.LENGTH_LONG).show();
						// Each item is confirmed to the SDK first and then passed to native
						// adpopcornReward with its key, campaign, name, RTID, CV and quantity. The
						// later onDidGiveRewardItemResult only writes to the log.
						rewardItem.didGiveRewardItem();
						adpopcornReward(isSuccess, rewardItem.getItemKey(), 
								rewardItem.getCampaignTitle(), 
								rewardItem.getCampaignKey(), 
								rewardItem.getItemName(), 
								rewardItem.getRTID(), 
								rewardItem.getCV(), 
								rewardItem.getRewardQuantity());
					}
				} else {
					Log.d("adpopcorn", "fail to receive adpopcorn reward info");
				}
			}
			

			
			@Override
			public void onDidGiveRewardItemResult(boolean isSuccess, String resultMessage, int resultCode, String completeRewardKey) {
				Log.i(IGAW_TAG, "onDidGiveRewardItemResult");
				if (isSuccess == true) {
					Log.d("adpopcorn", completeRewardKey + " \uc544\uc774\ud15c\uc744 \uc720\uc800\uc5d0\uac8c \uc9c0\uae09\ucc98\ub9ac\uc644\ub8cc \uc131\uacf5");
				} else {
					Log.d("adpopcorn", completeRewardKey + " \uc544\uc774\ud15c\uc744 \uc720\uc800\uc5d0\uac8c \uc9c0\uae09\ucc98\ub9ac\uc644\ub8cc \uc2e4\ud328");
					Log.d("adpopcorn", "\uc774\uc720 : " + resultMessage);
				}
			}
		};
		IgawCommon.setClientRewardEventListener(_itemEventListener);
		
		Log.i(IGAW_TAG , "onInitAdpopcorn");
	}
	
	/**
	 * Links ad SDK events to the Kakao user id, so call it after kakaoLocalUser has filled
	 * kakaoUserID; before that the id is empty.
	 */
	public static void onSetAdpopcornInfo() {
		IgawCommon.setUserId(kakaoUserID);
		Log.i(IGAW_TAG , "onSetAdpopcornInfo");
	}
	
	public void onCloseAdpopcorn() {
		adpopcornClose();
	}
	
	public static String _deviceId = "";
	/**
	 * Keeps its result in _deviceId, which getDeviceId_2 reads back. onCreate calls this at the
	 * end of first setup, and until then the getter returns an empty string.
	 */
	public void onGetAdpopcornDeviceId() {
		TelephonyManager telManager = (TelephonyManager)me.getSystemService(Context.TELEPHONY_SERVICE);
			
		_deviceId = "";
		
		// Fall back to the Wi-Fi MAC address when no telephony service is available
		if( telManager != null ) {
			_deviceId = telManager.getDeviceId();
		} else {
			WifiManager wm = (WifiManager)me.getSystemService(Context.WIFI_SERVICE);
			if( wm != null ) {
				WifiInfo wifiInfo = wm.getConnectionInfo();
				_deviceId = wifiInfo.getMacAddress();
			}
		}
	}
	
	public static String getDeviceId_2() {
		return _deviceId;
	}
	
	/**
	 * Must run before reportAchievement, which uses achievementWebViewController; onCreate calls
	 * it during first setup. The listener only logs its four events.
	 */
	public void initAchievementWebviewListener() {
		achievementWebViewListener = new AchievementWebViewListener() {
			@Override
			public void onWebViewOpend(AchievementWebViewController controller) {
				StringBuffer log = new StringBuffer();
				log.append("achievementWebViewListener onWebViewOpend");
				ThePlayerAndroid.setLog(log.toString());
				
				Log.i(ACHIEVE_TAG, "onWebViewOpend");
			}
			
			@Override
			public void onWebViewFailed(AchievementWebViewController controller) {
				StringBuffer log = new StringBuffer();
				log.append("achievementWebViewListener onWebViewFailed");
				ThePlayerAndroid.setLog(log.toString());
				
				Log.i(ACHIEVE_TAG, "onWebViewFailed");
			}
			
			@Override
			public void onWebViewClosed(AchievementWebViewController controller) {
				StringBuffer log = new StringBuffer();
				log.append("achievementWebViewListener onWebViewClosed");
				ThePlayerAndroid.setLog(log.toString());
				
				Log.i(ACHIEVE_TAG, "onWebViewClosed");
			}
			
			@Override
			public void onReceiveReward(AchievementWebViewController controller) {
				StringBuffer log = new StringBuffer();
				log.append("achievementWebViewListener onReceiveReward");
				ThePlayerAndroid.setLog(log.toString());
				
				Log.i(ACHIEVE_TAG, "onReceiveReward");
			}
		};
		
		achievementWebViewController = new AchievementWebViewController();
		achievementWebViewController.setListener(achievementWebViewListener);
		
	}

	private static void setLog(String logText) {
	}
	
	/**
	 * The request is built on the UI thread on every call, so a retry picks up the current
	 * kakaoUserID and accessToken rather than the values of the first call.
	 */
	public void reportAchievement() {
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("achievementCode", "theplayer_01_access1");
				params.put("userId", kakaoUserID);
				params.put("accessToken", accessToken);
				params.put("clientId", COUPON_CLIENT_ID);
				params.put("sdkVer", "1.1.7");
				
				setLogReportAchievement(params);
				
				AchivementListener achivementListener = 
						new AchivementListener() {
					@Override
					public void onCompleted(Result result, JSONObject jsonObject) {
						if(result.isSuccess()){
							Log.i(ACHIEVE_TAG, "reportAchievement success");
							Log.i(ACHIEVE_TAG, "response "+result.getResponse());
							Log.i(ACHIEVE_TAG, "message "+result.getMessage());
							Log.i(ACHIEVE_TAG, "jsonObject "+jsonObject);
							
							StringBuffer log = new StringBuffer();
							log.append("reportAchievement Listener\nResponse : ");
							log.append(result.getResponse());
							log.append("\nmessage : "+result.getMessage());
							log.append("\njsonObject : "+jsonObject);
							ThePlayerAndroid.setLog(log.toString());

							
							m_iAchieveFailRecallCnt = 0;
						} else {
							Log.i(ACHIEVE_TAG, "reportAchievement fail");
							Log.i(ACHIEVE_TAG, "response "+result.getResponse());
							Log.i(ACHIEVE_TAG, "message "+result.getMessage());
							Log.i(ACHIEVE_TAG, "jsonObject "+jsonObject);

							
							StringBuffer log = new StringBuffer();
							log.append("reportAchievement Listener\nResponse : ");
							log.append(result.getResponse());
							log.append("\nmessage : "+result.getMessage());
							log.append("\njsonObject : "+jsonObject);
							ThePlayerAndroid.setLog(log.toString());
							
							// Retry a limited number of times on response -1
							if ( (-1 == result.getResponse()) && (m_iAchieveFailRecallCnt < m_iAchieveFailRecallMaxCnt) ) {
								m_iAchieveFailRecallCnt ++;
								me.reportAchievement();
							}
						}
					}
				};
				
				// The listener is called once per request. On response -1 it may call
				// reportAchievement again (see m_iAchieveFailRecallCnt); any other failure ends
				// the attempt.
				achievementWebViewController.reportAchievement(mContext, params, achivementListener);
			}
		});
	}
	
	private static void setLogReportAchievement(Map<String, String> params) {
	}
	
	/**
	 * Sends a game log for the same achievement code with responseCode "-1". It runs on the
	 * calling thread and does not touch the retry count.
	 */
	public static void sendAchievementGameLog() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("achievementCode", "theplayer_01_access1");
		params.put("userId", kakaoUserID);
		params.put("responseCode", "-1");
		
		NMLog.sendGameLog(mContext, params);
	}
	
	/**
	 * Starts a new report. Resetting the count first gives the new report its full three retries.
	 */
	public static void StaticReportAchievement() {
		m_iAchieveFailRecallCnt = 0;
		me.reportAchievement();
	}
	
	/**
	 * Initializes the security SDK singleton with this activity. setNMSSCertValue,
	 * DetectAppFalsification and the onPause and onResume hooks use the same singleton, so they
	 * rely on this having run, which onCreate does.
	 */
	public static void initNMSS() {
		NmssSa.getInstObj().init(me, null);
	}
	
	/**
	 * kakaoUserID is passed to run before the cert value for str is fetched. The value is stored
	 * in NmssCertValue, which getNMSSCertValue returns.
	 */
	public static void setNMSSCertValue(String str) {
		NmssSa.getInstObj().run(kakaoUserID);
		NmssCertValue = NmssSa.getInstObj().getCertValue(str);
	}
	
	public static String getNMSSCertValue() {
		return NmssCertValue;
	}
	
	public static void DetectAppFalsification(){
		NmssSa.getInstObj().detectApkIntgError(true, true);
	}
	
	protected void initComplete() {
	}
	
	protected void loginComplete() {
	}
	
	protected void logoutComplete() {
	}
	
	protected void pushOnComplete() {
	}
	
	protected void pushOffComplete() {
	}
	
	/**
	 * The dialog's only button leaves the app. The home intent starts before the process is
	 * killed, so the launcher comes up in place of an empty task.
	 */
	protected void closeGame(String title, String message, boolean cancelable) {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(R.string.app_name, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// Go to the home screen, then kill the process
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						startActivity(intent);
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).create();
		dialog.show();
	}
		
	
	/**
	 * Set once, in the first onCreate of the process. Nearly every static method dereferences it,
	 * so calling one of them earlier throws NullPointerException.
	 */
	static ThePlayerAndroid me = null;
	  
	static boolean m_bLoginSuccess	= false;
	private static boolean m_bLoginTrying = false;
	
	static String 		m_strMessageUserId;
	static String 		m_strMessageTo;
	
	static int 			appFriendsCount = 0;
	static ArrayList<JSONObject> friends;
	
	
	private static boolean _bGameRunning = false;  
		
	
	private boolean m_bUnregister;
	private boolean m_bLogout;
	private boolean m_bFriends;
	private boolean m_bStart;
	private boolean m_bMe;
	
	private ArrayList<Map<String, String>> mMetaInfo;
       
	private TextView textViewResult;
	
	Kakao kakao = null;
	   
	
	
	
	static JSONObject mLocalUser = null;
	static int mFriensCount=0;
	
	/**
	 * True while the GL view is paused. It keeps mGLView.onPause and onResume in pairs across
	 * repeated lifecycle calls and across the wait for the lock screen.
	 */
	private static boolean m_bPauseGame = false;
	
	/**
	 * kakaoLogin sets it on its first failed attempt without tokens, and a successful
	 * kakaoLocalUser clears it. While it is set, a further failed kakaoLogin cancels the login
	 * instead of showing the intro notice again.
	 */
	private static boolean m_bAutoLogin = false;
	
	static String accessToken = null;
	static String refreshToken = null;

	
		
	private static boolean m_bVibrator = false;
	
	/**
	 * Blocks the calling thread for time milliseconds. An interrupt ends the wait early and is
	 * ignored.
	 */
	public void sleep(int time)
	{
		try
		{
			Thread.sleep(time);
		} catch (InterruptedException e) {
		
		}
		
	}
	
	void onfacebookEvent (){
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG_FACEBOOK, "faceAppID="+getString(R.string.app_id));
				AppEventsLogger.activateApp(me, getString(R.string.app_id));
			}
		});
	}
	
	static float 		sendPayment = 0;
	
	
	public static boolean onLoginActivityResult()
	{
		return m_bLoginActivity;
	}
	
	public static boolean onLoginSuccessed()    
	{
		return m_bLoginSuccess;
	}
	
	
	/**
	 * Cash item ids for getCashItemId, indexed 0 to 5. Any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String mItemIDs[] = {	
		"player_cash_point_001","player_cash_point_002","player_cash_point_003","player_cash_point_004","player_cash_point_005","player_cash_point_006"
	};
	
	private OnInitializeListener initializeListener = new OnInitializeListener()
	{

		@Override
		public void onInitialize(IAPResult result)
		{
			System.out.println("onInitialize: " + result.getResponse());
			System.out.println("message: " + result.getMessage());
		}
	};
	
	/**
	 * Handles purchases left unconsumed. Each one is printed and sent to native code for
	 * verification with type "PU", then the whole list is consumed in one call. A null list is
	 * only logged.
	 */
	private static OnGetRemainTransactionsListener	remainListener = new OnGetRemainTransactionsListener()
	{
		@Override
		public void onGetRemainTransactions(IAPResult result, List<Purchase> purchases)
		{
			System.out.println("onGetRemainTransactions: " + result.getResponse());
			System.out.println("message: " + result.getMessage());
			
			if (purchases != null)
			{
				System.out.println("purchases: " + purchases.size());
				
				for (int i = 0; i < purchases.size(); i++)
				{
					printPurchase(purchases.get(i));
					
					purchaseVerify("PU", result, purchases.get(i));
				}
				
				IAP.consumeItems(me, purchases, consumeListener);
			}
			else
			{
				System.out.println("onGetRemainTransactions: No");
			}
		}
	};
	
	
	/**
	 * Native functions from the library loaded in the static block. onResume and UnlockReceiver
	 * use the first two to restart background music that is not already playing.
	 */
	public static native void resumeBackgroundMusicJNI();
	public static native boolean checkPlayingJNI();
	public static native boolean isLiveServerJNI();
	public static native void detectAppFalsification();
	public static native void AchievementFailMarbleLogs();
	
	
	/**
	 * TID must be a decimal long, or Long.parseLong throws NumberFormatException before any
	 * purchase starts.
	 */
	public static void buyItem(String TID, String PID, float price)
	{
		long tid = Long.parseLong(TID);
		IAP.purchase(me, tid, PID, purchaseListener);
		// The int cast drops the fraction before the value is stored back as a float, so a price
		// of 2.99 is kept as 2.0.
		sendPayment = (int)price;
		Log.i("puyItem ="+TID,PID);
	}
	
	/**
	 * A purchase is verified and then consumed as a one-element list, the same path remainListener
	 * takes. A null purchase tells native code that it failed, through purchaseResult(false).
	 */
	private static OnPurchaseListener 		purchaseListener = new OnPurchaseListener()
	{
		@Override
		public void onPurchase(IAPResult result, Purchase purchase)
		{
			System.out.println("onPurchase: " + result.getResponse());
			System.out.println("message: " + result.getMessage());
			
			if (purchase != null)
			{
				printPurchase(purchase);
				
				List<Purchase> purchases = new ArrayList<Purchase>();
				purchases.add(purchase);
				purchaseVerify("PU", result, purchase);
				
				IAP.consumeItems(me, purchases, consumeListener);
			}
			else
			{
				purchaseResult(false);
			}
		}
	};
	
	/**
	 * Only logs; consumption results are not passed on to native code.
	 */
	private static OnConsumeItemsListener 	consumeListener = new OnConsumeItemsListener() 
	{
		@Override
		public void onConsumeItems(IAPResult result)
		{
			System.out.println("onConsumeItems: " + result.getResponse());
			System.out.println("message: " + result.getMessage());
			
		}
	};
	
	public static void purchaseResult(boolean flag)
	{
		System.out.println("purchaseResult: " + flag);
		
		purchaserResultJNI(flag);
	}
	
	public static native void purchaserResultJNI(boolean flag);
	
	private static void printPurchase(Purchase purchase)
	{
		System.out.println("transactionId: " + purchase.getTransactionId());
		System.out.println("itemId: " + purchase.getItemId());
		System.out.println("transactionIdOnMarket: " + purchase.getTransactionIdOnMarket());
		System.out.println("purchaseData: " + purchase.getPurchaseData());
		System.out.println("receipt: " + purchase.getReceipt());
		System.out.println("signature: " + purchase.getSignature());
		
		System.out.println("Purchase : " + purchase.toJSONString());
		
	}
	

	
	/**
	 * Starts the query on the UI thread, and the results arrive in remainListener.
	 */
	public void getRemainTransactions()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				IAP.getRemainTransactions(me, remainListener);
			}
		});
	}
	
	public static void getRemainTransactionsJNI()
	{
		me.getRemainTransactions();
	}
	
	public static native void purchaseVerifyJNI(String transactionId, String verifyType, String itemId, String marketTransactionId, String receiptData);
	
	/**
	 * Native verification receives the transaction id as a string, the verify type, the item id,
	 * the market transaction id and a JSON array text built from the same purchase.
	 */
	public static void purchaseVerify(String verifyType, IAPResult result, Purchase purchase)
	{
		String _verifyType = verifyType;
		String _transactionId = String.valueOf(purchase.getTransactionId());
		
		String itemId = purchase.getItemId();
		String date = purchase.getPurchaseData();
		String receiptData = purchase.getReceipt();
		
		// Build a one-element JSON array describing the purchase
		String purchasesStart = "[{";
		String transactionId = "\"transactionId\":\"" + purchase.getTransactionId() + "\",";
		String receipt = "\"receiptData\":\"" + receiptData + "\",";
		String purchaseData = "\"purchaseData\":\"" + date + "\",";
		String signature = "\"signature\":\"" + purchase.getSignature() + "\",";
		String transactionIdOnMarket = "\"marketTID\":\"" + purchase.getTransactionIdOnMarket() + "\"";
		String purchasesEnd = "}]";
		
		// The fields appear in the order transactionId, purchaseData, receiptData, signature,
		// marketTID. For transaction id 7 the text begins [{"transactionId":"7","purchaseData":"
		// and ends with the market id followed by }].
		String result1 = (purchasesStart + transactionId + purchaseData + receipt + signature + transactionIdOnMarket + purchasesEnd);
		
		purchaseVerifyJNI(_transactionId, _verifyType, itemId, purchase.getTransactionIdOnMarket(), result1);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "onCreate");
		
		// Setup runs only for the first instance in the process. Because onDestroy kills the
		// process, the next launch starts with me null again. An instance created while me is
		// already set skips everything here, setContentView included.
		if(me == null) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			mContext = this;
			me = this;
			
			try
			{
				kakao = KakaoManager.getKakao(this);
			}
			catch ( Exception e)
			{
				e.printStackTrace();
			}
			
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			// The tokens persist between runs in this private preference file, and the listener
			// below keeps the file in step with the SDK.
			final SharedPreferences pref = mContext.getSharedPreferences("test.kakao.auth.pref.key", Context.MODE_PRIVATE);
			
			Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener()
			{
				@Override
				public void onSetTokens(String _accessToken, String _refreshToken)
				{
					// An empty token means the SDK has dropped its tokens. Both stored keys are
					// removed, native code is told of a logout, and both login flags are cleared.
					if (TextUtils.isEmpty(_accessToken) || TextUtils.isEmpty(_refreshToken))
					{
						pref.edit().remove("access_token").remove("refresh_token").commit();
						kakaoLogoutResult(true);
						m_bLoginSuccess = false;
						m_bLoginActivity = false;
					}
					else
					{
						pref.edit().putString("access_token", _accessToken).putString("refresh_token", _refreshToken).commit();					
						// Reading back right after commit returns the values just written, so the
						// statics now match the file.
						ThePlayerAndroid.accessToken = pref.getString("access_token", _accessToken);
						ThePlayerAndroid.refreshToken = pref.getString("refresh_token", _refreshToken);
						
					}
				}
			};
			
			kakao.setTokenListener(tokenListener);
			
			// The stored tokens are loaded and handed to the SDK before anything else uses it; on
			// first run both are null.
			accessToken = pref.getString("access_token", null);
			refreshToken = pref.getString("refresh_token", null);
			
			
			kakao.setTokens(accessToken, refreshToken);
			
			me.initAchievementWebviewListener();
			
			// The layout stacks, back to front, the edit text used for text input, the GL surface,
			// and the overlay used for banners. When GLES 2.0 is missing the activity finishes,
			// but finish does not return early, so the steps after this block still run.
			if (detectOpenGLES20()) {
				
				ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		        FrameLayout framelayout = new FrameLayout(this);
		        framelayout.setLayoutParams(framelayout_params);
		  
		        ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		        Cocos2dxEditText edittext = new Cocos2dxEditText(this);
		        edittext.setLayoutParams(edittext_layout_params);
		        inputEditText = edittext;

		        framelayout.addView(edittext);
		  
		        mGLView = new Cocos2dxGLSurfaceView(this);
		  
		        	
		        framelayout.addView(mGLView);

		        mGLView.setEGLContextClientVersion(2);
		        mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
		        mGLView.setCocos2dxEditText(edittext);
		        
		        ViewGroup.LayoutParams relativeLayout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		        relativeLayout 					= new RelativeLayout(this);
		       	relativeLayout.setLayoutParams(relativeLayout_params);
		       	framelayout.addView(relativeLayout);
		       	
		        setContentView(framelayout);
		        
			} else {
				Log.d("activity", "don't support gles2.0");
				finish();
			}
			
			
			
			
			mTHCommon = new THCommon(this);
			
			
			GCMReceiver.requestRegistGCM(this, PROJECT_ID);
					
			
			// Shared by kakao.login in kakaoLogin and by onActivityResult. Success or failure goes
			// to native kakaoLoginResult, and m_bLoginSuccess is set to match.
			loginResponseHandler = new KakaoResponseHandler(me)
			{
				@Override
				public void onComplete(int httpStatus, int kakaoStatus, org.json.JSONObject result)
				{
					kakaoLoginResult(true);
					m_bLoginSuccess = true;
					
													
				}

				@Override
				public void onError(int httpStatus, int kakaoStatus, org.json.JSONObject result)
				{
					kakaoLoginResult(false);
					m_bLoginSuccess = false;
					
				};
			};
	
			// Passed to the exit popup by onBackPressed and by showCloseMarblePopup. Confirming
			// ends the ad session, tears down MarblePop and finishes the activity, and onDestroy
			// then kills the process.
			exitCloseGameListener = new View.OnClickListener() 
			{
				@Override public void onClick(View v) 
				{
					
					Log.d("MarblePop", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u0574\u03f4\ufffd");
					IgawCommon.endSession();
					MarblePop.onDestrory();
					finish();
				}
			};
			// These run in order at the end of first setup: billing, the MAC address cache, the
			// security SDK, the ad SDK, and then the device id.
			initializeIAP();
			getMacAddr();
			initNMSS();
			onInitAdpopcorn();
			onGetAdpopcornDeviceId();
			
		}
		
	}
	
	private static BroadcastReceiver broadCastReceiver;
	
	static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String LOG_TAG = "SMSReceiver";
	public static final int NOTIFICATION_ID_RECEIVED = 4641;
	
		
	private KakaoResponseHandler loginResponseHandler;

	private View.OnClickListener exitCloseGameListener;
	private View.OnClickListener exitMarblePopCloseGameListener;

	/**
	 * Replaces mWebView's content with a page whose only link shows the current time. mWebView
	 * must exist, which it does when WebViewCallBack calls this.
	 */
	public static void loadTime()
	{
		String page = "<html>"
				+ "<body>"
				+ "<a href=\"clock\">" + new Date().toString() + "</a>"
				+ "</body>"
				+ "</html>";
		mWebView.loadData(page, "text/html", "UTF-8");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		// MARKET_ID is the request code goMarketLink uses, so coming back from the store page
		// closes the game and ends the process.
		if (requestCode == MARKET_ID)
		{
			finish();
			System.exit(0);
		}
		else if (accessToken != null || refreshToken == null)
		{
			// Other results go to the Kakao SDK with the shared login handler when an access token
			// is held or no refresh token is held.
			me.kakao.onActivityResult(requestCode, resultCode, data, this, loginResponseHandler);
		}	
	}
	
	/**
	 * Vibrates for 200 ms.
	 */
	public static void setVibrator()
	{
		Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged complete");
	}
	
	
	public long getStringtoLong(String psString) {
	    return Long.valueOf(psString);
	}
	
	/**
	 * nCashItemIndex must be between 0 and 5.
	 */
	public static String getCashItemId(int nCashItemIndex) {
		return mItemIDs[nCashItemIndex];
	}
	
	public static void buyCashItem(String strCashItemId) { 
	}
	
	public static boolean getHeadsetStatus() {
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		return am.isWiredHeadsetOn();
	}
	
	/**
	 * reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means 2.0, and a 3.0
	 * device (0x30000) also passes.
	 */
	private boolean detectOpenGLES20() {
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return (info.reqGlEsVersion >= 0x20000);
	}
	
	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
		// Keeps the screen on while the activity is visible; onStop clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		IgawCommon.endSession();
	}
	
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		NmssSa.getInstObj().onPause();
		
		super.onPause();
		
		// Pauses the GL view only once, even when onPause repeats before a resume.
		if(!m_bPauseGame) {
			mGLView.onPause();
			m_bPauseGame = true;
		}
		IgawCommon.endSession();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		NmssSa.getInstObj().onResume();
		
		super.onResume();		
		
		mGLView.bringToFront();					
		
		onfacebookEvent();
		
		// While the keyguard is shown, resume the game only after the user unlocks
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// inKeyguardRestrictedInputMode is true while the lock screen is up, so the game stays
		// paused until UnlockReceiver receives ACTION_USER_PRESENT.
		if(keyguardManager.inKeyguardRestrictedInputMode()) {

			// One receiver waits at a time; a resume while it waits registers no other.
			if(unlockReceiver == null) {
				IntentFilter unlockReceiverFilter = new IntentFilter();
				unlockReceiverFilter.addAction(Intent.ACTION_USER_PRESENT);
				unlockReceiver = new UnlockReceiver();
				registerReceiver(unlockReceiver, unlockReceiverFilter);
			}
			
		}else if(m_bPauseGame)
		{
			// The screen is not locked and the game is paused, so the GL view resumes, the flag
			// clears, and background music restarts unless native code reports it is already
			// playing.
			mGLView.onResume();
			m_bPauseGame = false;
			onCycle = 0;
			
			if(!checkPlayingJNI()){
				resumeBackgroundMusicJNI();
			}
		} 
		
		// Coming back to the game cancels any alarm still pending from setAlarm.
		cancelAlarm();	
		
		IgawCommon.startSession(me);
	}
	
	UnlockReceiver unlockReceiver = null;
	
	public EditText inputEditText = null;
	
	/**
	 * Receives one event and then removes itself. On user present it resumes the game the same way
	 * onResume does, then unregisters and clears the field so that the next locked resume can
	 * register a new receiver.
	 */
	private class UnlockReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				
				if(m_bPauseGame)
				{
					mGLView.onResume();
					m_bPauseGame = false;
					onCycle = 0;
					
					if(!checkPlayingJNI()){
						resumeBackgroundMusicJNI();
					}
				}
				
				if(unlockReceiver != null) {
					unregisterReceiver(unlockReceiver);
					unlockReceiver = null;
				}
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "1_onDestroy");
		
		// Moves the task back, ends the ad and popup sessions, and kills the process after
		// super.onDestroy. All static state is lost with it, which is why onCreate's me == null
		// check holds on the next launch.
		me.moveTaskToBack(true);
		IgawCommon.endSession();
		MarblePop.onDestrory();
		super.onDestroy();
		
		if(!m_bPauseGame) {
			Log.i(TAG, "2_onDestroy");
		}
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void onCallDestroy()
	{
		me.finish();
	}
	
	/**
	 * There are three outcomes. If the SDK holds tokens, success is reported at once. If both
	 * static tokens are set, the SDK login runs and answers through loginResponseHandler.
	 * Otherwise failure is reported on the UI thread, followed by the intro notice the first time
	 * or a full cancel after that.
	 */
	public static void kakaoLogin()
	{	
		Log.d(TAG_KAKAO, "kakaoLogin, sending...");
		
		
		
		if(me.kakao.hasTokens()) {
			
			Log.d(TAG_KAKAO, "kakaoLogin, me.kakao.hasTokens()");
			IgawAdbrix.firstTimeExperience("KaKaoTalkConnectSuccess");
			
			kakaoLoginResult(true);
				
			
		}
		else
		{
			Log.d(TAG_KAKAO, "kakaoLogin, accessToken == null || refreshToken == null");
			
			// Reached only when the SDK reports no tokens; the statics may still hold values
			// loaded from preferences.
			if (accessToken != null && refreshToken != null)
			{
				Log.d(TAG_KAKAO, "kakaoLogin, me.kakao.login");
				me.kakao.login(me, me.loginResponseHandler);
			}
			else
			{
				me.runOnUiThread(new Runnable() {
					@Override public void run() {	
						
						Log.d(TAG_FACEBOOK, "∑Œ±◊¿Œ");
						AppEventsLogger.newLogger(me).logEvent("∑Œ±◊¿Œ");												
						kakaoLoginResult(false);
						
						if(m_bAutoLogin == false){
							
							// Both flags are set together, and nothing in this class sets
							// m_bLoginTrying back to false, so this branch runs once per process.
							if(m_bLoginTrying == false){
							
								me.showIntroNoticeMarble(); 
								
								m_bLoginTrying = true;
								m_bAutoLogin = true;
							}
						}
						else
						{
							kakaoLoginCancel();
						}
						
					}
				});
			}
		}
	}
	
	/**
	 * Clears both login flags, tells native code of a logout, and empties the tokens in the
	 * statics and in the SDK.
	 */
	public static void kakaoLoginCancel()
	{
		m_bLoginSuccess = false;
		m_bLoginActivity = false;

		kakaoLogoutResult(true);
		accessToken = null;
		refreshToken = null;
		me.kakao.setTokens(accessToken, refreshToken);

	}
	
	/**
	 * m_bLogout goes false before the request and true when it completes. Only an error is
	 * reported to native code.
	 */
	public static void kakaoLogout()
	{
		Log.d(TAG_KAKAO, "kakaoLogout, sending...");
		
		me.runOnUiThread(new Runnable() {
			@Override public void run()
			{
				me.m_bLogout = false;
				
				me.kakao.logout(new KakaoResponseHandler(me)
				{
					@Override
					public void onError(int httpStatus, int kakaoStatus, JSONObject result)
					{
						kakaoLogoutResult(false);
					}

					@Override
					public void onComplete(int httpStatus, int kakaoStatus, JSONObject result)
					{
						me.m_bLogout = true;
					}
				});
				
			}
		});
	}
	
	/**
	 * On success the response becomes mLocalUser, and its user_id fills kakaoUserID for later
	 * calls; this also ends the auto-login state. An error passes the Kakao status code to native
	 * code.
	 */
	public static void kakaoLocalUser()
	{
		Log.d(TAG_KAKAO, "kakaoLocalUser, sending...");
		
		me.runOnUiThread(new Runnable() {
			@Override public void run() {
				
				me.m_bMe = false;
				KakaoAPI.me(me, new KakaoResponseHandler(me) {
					@Override
					public void onError(int httpStatus, int kakaoStatus, JSONObject result)
					{					
						kakaoInfoErrorCode(kakaoStatus);
					}

					@Override
					public void onComplete(int httpStatus, int kakaoStatus, JSONObject result)
					{			
						mLocalUser = result;
											
						me.m_bMe = true;
						if (mLocalUser != null) {
							m_bAutoLogin = false;
							// The local user's own fields; its user_id is the id the SDK calls send.
							kakaoUserID = mLocalUser.optString("user_id");
							kakaoLocalUserResult(true,kakaoUserID,
									mLocalUser.optString("nickname"),
									mLocalUser.optString("profile_image"),
									mLocalUser.optString("thumbnail_image"),
									mLocalUser.optBoolean("message_blocked"),
									String.valueOf(mLocalUser.optBoolean("supported_device"))
									);
						}										
					};
				});
			}
		});
	}
	
	public static boolean kakaoIsAutoLogin() {
		return m_bAutoLogin;
	}
	
	/**
	 * m_bUnregister marks completion, and both outcomes are reported to native code.
	 */
	public static void kakaoUnregister()
	{
		me.runOnUiThread(new Runnable() {
			
			@Override public void run() {
				me.m_bUnregister = false;
				
				KakaoAPI.requestUnregister(me, new KakaoResponseHandler(me) {
					@Override
					public void onError(int httpStatus, int kakaoStatus, JSONObject result)
					{
						kakaoUnregisterResult(false);
					}

					@Override
					public void onComplete(int httpStatus, int kakaoStatus, JSONObject result)
					{
						kakaoUnregisterResult(true);
						
						me.m_bUnregister = true;
					};
				});
			}
		});
	}
	
	/**
	 * The old list is emptied and the app friend count reset before the request, so
	 * kakaoGetAppFriendsCount returns 0 and kakaoFriendInfo finds no entries while it runs.
	 */
	public static void kakaoFriends()
	{  	
		me.runOnUiThread(new Runnable() {
			@Override public void run() {
				me.m_bFriends = false;
				
				appFriendsCount = 0;
				try {
					if(friends != null) {
						int sizeFriend = friends.size();
						for(int i = 0; i < sizeFriend; i++) {
							// Removing index 0 once for each original entry empties the list in
							// place.
							friends.remove(0);
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				
				KakaoAPI.getFriends(me, new KakaoResponseHandler(me) {
					@Override
					public void onError(int httpStatus, int kakaoStatus, JSONObject result)
					{
						// An error is reported to the game as a failure, with no app friends counted.
						me.m_bFriends = true;
						kakaoFriendsResult(false);
					}

					@Override
					public void onComplete(int httpStatus, int kakaoStatus, JSONObject result)
					{					
						try
						{
							try {
								friends = Kakao.parseFriendsInfo(result);
							} catch (java.lang.NullPointerException e) {
								e.printStackTrace();
							}
							// The counts arrive as strings and are parsed here. A missing key
							// throws JSONException, which is logged, and success is still reported
							// with whatever counts were set before the exception.
							appFriendsCount = Integer.parseInt(result.getString("app_friends_count"));
							mFriensCount = Integer.parseInt(result.getString("friends_count"));
							
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						kakaoFriendsResult(true);
					};
				});
				
			}
		});
	}	
	
	/**
	 * Stores the target and text in statics. The UI-thread runnable reads them when it runs, so a
	 * second call made before then replaces both values.
	 */
	public static void kakaoSendMessage(String strUserId, String messageToFriend)
	{
		Log.d(TAG_KAKAO, "kakaoSendMessage, strUserId=" + strUserId + ", msg=" + messageToFriend);
		
		m_strMessageUserId = strUserId;
		m_strMessageTo = messageToFriend;
		
		
		
		me.runOnUiThread(new Runnable() {
			@Override public void run()
			{
				me.m_bStart = false;
				KakaoAPI.sendMessage(me,
        				m_strMessageUserId,
        				m_strMessageTo,
        				false,
        				new KakaoResponseHandler(me)
        				{
        					@Override
        					public void onError(int httpStatus, int kakaoStatus, JSONObject result)
        					{
        						kakaoSendMessageErrorResult(kakaoStatus);
        					}

        					@Override
        					public void onComplete(int httpStatus, int kakaoStatus, JSONObject result)
        					{					      							
        						kakaoSendMessageResult(true);
        					};
        				});
			}});

	}
	
	public static int kakaoGetAppFriendsCount()
	{
		return appFriendsCount;
	}
	
	public static int kakaoGetFriendsCount()
	{
		return mFriensCount;
	}

	 


	private static native void kakaoInfoErrorCode(int nErrorCode);
	public static native void kakaoLoginResult(boolean success);
	public static native void kakaoLogoutResult(boolean success);
	static native void kakaoUnregisterResult(boolean success);
	static native void kakaoFriendsResult(boolean success);
	static native void kakaoSendMessageResult(boolean success);
	static native void kakaoSendMessageErrorResult(int nErrorCode);
	
	
	private static native void kakaoRestarted();
	private static native void MablePopUpClose(boolean closed);
	private static native void Nsp2ConnectionResult(boolean success);
	 
	static native void kakaoLocalUserResult(boolean success, String user_id, String nickname, 
			String profile_image, String thumbnail_image, boolean messageBlocked, String supportedDevice);
	
	private static native void PauseTherPlayerGame();
	
	private static native void adpopcornReward(boolean isSuccess, String itemKey, String campaignTitle,
			String campaignKey, String itemName, String rtid, String cv, int rewardQuantity);
	
	private static native void adpopcornClose();
	
	
	/**
	 * friends must have been filled by kakaoFriends and nIndex must be within it, or get throws
	 * IndexOutOfBoundsException. A missing key returns null after the JSONException is logged.
	 */
	public static String kakaoFriendInfo(int nIndex, String key)
	{
		String strResult = null;
		
		try
		{
			// Nicknames are shortened to a byte limit that depends on whether they contain Korean
			if ( (key.equals("nickname") == true) || (key.equals("friend_nickname") == true) ) {
				strResult = friends.get(nIndex).getString(key);
				boolean compare_text = me.textHasKorean(strResult);
				
				// Korean names get 20 bytes and other names 14, with the trail counted in. A
				// 16-letter ASCII name keeps its first 11 letters plus "...", while a 14-letter
				// name is left whole.
				if (compare_text)
					strResult = me.cutOffUTF8String(strResult, 20, "...");
				else
					strResult = me.cutOffUTF8String(strResult, 14, "...");
			} 
			else if ( (key.equals("message_blocked") == true) || (key.equals("supported_device") == true) ) {
				boolean _messageBlock = friends.get(nIndex).getBoolean(key);
				// Boolean keys come back as the text "true" or "false".
				strResult = (_messageBlock)? "true":"false";
			} else
				strResult = friends.get(nIndex).getString(key);
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return strResult;
	}
	
	/**
	 * Removes mFriensCount entries from the front. friends must hold at least that many, or remove
	 * throws IndexOutOfBoundsException.
	 */
	public void deleteFriendArray()
	{
		for (int i = 0; i < mFriensCount; i++) {
			friends.remove(0);
		}
		Log.i("mFriensCount", "mFriensCount:" + mFriensCount);
	}
	
	/**
	 * Creates each level of _path under the app's files directory, so "a/b" makes files/a and then
	 * files/a/b. Each level is marked writable, whether it is new or already existed.
	 */
	public static void makeChildrenFolder(String _path) {
		File mFolderPath = mContext.getFilesDir();
		List<String> folderList = new ArrayList<String>(Arrays.asList(_path.split("/")));
		for(int i=0;i<folderList.size();i++){
			mFolderPath = new File(mFolderPath, folderList.get(i));
			if (!mFolderPath.exists()) {
				Log.v(TAG, "Directory is Not Exist Make Directory");
				mFolderPath.mkdir();
				mFolderPath.setWritable(true);
				
			}else {
				mFolderPath.setWritable(true);
				Log.v(TAG, "Directory is Already Exist");
			}
		}
		
		
	}
	
	/**
	 * Blocks the calling thread. An interrupt ends the wait early and is ignored.
	 */
	public static void setSleep(int _milliSecond) {
		try {
			Log.v(TAG, "setSleep start");
			Thread.sleep(_milliSecond);
			Log.v(TAG, "setSleep end");
		} catch (InterruptedException e) {
		}
	}	
	
	@SuppressLint("SetJavaScriptEnabled")
	public static void initWebView(int _index) {
	
		// Index 1 reuses or creates mWebView, loads a fixed page with JavaScript on, and adds it
		// centered at a size chosen from the display height.
		if(_index == 1)
		{
			if(mWebView == null){
				mWebView = new WebView(me);
				mWebView.setWebViewClient(new WebViewCallBack());
			}
			
			mWebView.loadUrl("http://www.naver.com");
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setVerticalScrollBarEnabled(false);
			
			WebSettings web_settings = mWebView.getSettings();
			web_settings.setJavaScriptEnabled(true);
			SetWebViewDisplaySize();
			
		}else if(_index == 11)
		{
			// Index 11 shows the two policy pages side by side at mPosX and mPosX2, using the
			// stored size and the top offset mPosY.
			if(mProvisionWebView == null){
				mProvisionWebView = new WebView(me);
				mProvisionWebView.setWebViewClient(new WebViewCallBack());
			}
			
			if(mPersonalInfoWebView == null){ 
				mPersonalInfoWebView = new WebView(me);
				mPersonalInfoWebView.setWebViewClient(new WebViewCallBack());
			}
			CreateWebView(mProvisionWebView, "http://img.publisher.example/mobile/help/html/policy02_2_kakao.html", mPosX);
			CreateWebView(mPersonalInfoWebView, "http://img.publisher.example/mobile/help/html/policy_kakao.html", mPosX2);
		}
		else if (_index == 12) {
			// Index 12 detaches any previous mWebView and opens mURL in a new one at the stored
			// geometry, so a repeated open does not leave the old view on screen.
			if (mWebView != null) {
				releaseWebView();
				mWebView = null;
			}
			if(mWebView == null) {
				mWebView = new WebView(me);
				mWebView.setWebViewClient(new WebViewCallBack());
			}
			CreateWebView(mWebView, mURL, mPosX);
		}
		else if (_index == 13) {
			// Index 13 detaches and drops mWebView. Indexes 3 to 7 open their pages in an external
			// browser, and any other index does nothing.
			releaseWebView();
			mWebView = null;
		}
		else if (_index == 3) {
			SetWebViewActivity("http://help.publisher.example/m/faq/faq.asp?gameCode=theplayer");
		}
		else if (_index == 4) {
			SetWebViewActivity("http://help.publisher.example/m/consult/consult.asp?gameCode=theplayer");
		}
		else if (_index == 5) {
			SetWebViewActivity("http://www.developer.example/player/support.php");
		}
		else if (_index == 6) {
			SetWebViewActivity("http://www.developer.example/player/review.php");
		}
		else if (_index == 7) {
			SetWebViewActivity("http://www.developer.example/player/app_update.php");
		}
		
	}
	
	/**
	 * Opens the page with ACTION_VIEW and leaves it to whichever app handles the link.
	 */
	private static void SetWebViewActivity(String _webpage_url)
	{
		Uri _uri = Uri.parse(_webpage_url);
		Intent intent = new Intent(Intent.ACTION_VIEW, _uri);
		me.startActivity(intent);

	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private static void CreateWebView(WebView web_view, String _url, float _pos_x) 
	{
		// Replaces any client set earlier with a plain WebViewClient, so WebViewCallBack no longer
		// applies to this view. The initial scale and overview settings fit the page's width into
		// the view.
		web_view.loadUrl(_url);
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.setWebViewClient(new WebViewClient());
		web_view.setInitialScale(1);
		web_view.getSettings().setUseWideViewPort(true);
		web_view.getSettings().setLoadWithOverviewMode(true);
		web_view.getSettings().setUseWideViewPort(true);
		
		web_view.setHorizontalScrollBarEnabled(false);
		web_view.setVerticalScrollBarEnabled(false);
		
		
		// Float geometry is truncated, so a width of 300.9 becomes 300. The view hangs from the
		// top, with left margin _pos_x and top margin mPosY.
		FrameLayout.LayoutParams  lay_out_params = new FrameLayout.LayoutParams((int)mWidth,(int)mHeight);
		lay_out_params.gravity = Gravity.TOP;
		lay_out_params.setMargins((int)_pos_x, (int)mPosY, 0, 0);
		
		me.addContentView(web_view, lay_out_params);
	}
	
	private static void SetWebViewDisplaySize() 
	{
		Display deviceDisplay = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Heights 480, 720 and 800 have their own sizes; any other height takes the size of 800
		// scaled to it.
		if( deviceDisplay.getHeight() == 480 )
		{
			me.addContentView(mWebView, new FrameLayout.LayoutParams(390,290, Gravity.CENTER));
		}else if(deviceDisplay.getHeight() == 720)
		{
			me.addContentView(mWebView, new FrameLayout.LayoutParams(650,450, Gravity.CENTER));
		}else if(deviceDisplay.getHeight() == 752 || deviceDisplay.getHeight() == 736 )
		{
			me.addContentView(mWebView, new FrameLayout.LayoutParams(deviceDisplay.getHeight() * 650 / 800, deviceDisplay.getHeight() * 500 / 800, Gravity.CENTER));
		}else if(deviceDisplay.getHeight() == 800 )
		{
			me.addContentView(mWebView, new FrameLayout.LayoutParams(650,500, Gravity.CENTER));
		}else
		{
			// For a height of 1080 this gives 1080*650/800 = 877 by 1080*500/800 = 675, using
			// integer division.
			me.addContentView(mWebView, new FrameLayout.LayoutParams(deviceDisplay.getHeight() * 650 / 800, deviceDisplay.getHeight() * 500 / 800, Gravity.CENTER));
		}
	}
	
	/**
	 * All of these posts go through mHandler, so the view work runs on the UI thread whichever
	 * thread calls.
	 */
	public static void staticVisibleWebView(){
		
		Message msg = new Message();
	    msg.what=1;
	    me.mHandler.sendMessage(msg);	
	}
	
	/**
	 * _index follows initWebView's table; for example, 3 and 4 open the two help pages.
	 */
	public static void goZalvoVanCustomerCenter(int _index)
	{
		Message msg = new Message();
	    msg.what=_index;
	    me.mHandler.sendMessage(msg);	
	}
	
	public static void goBrowserLink(String url) {
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    mContext.startActivity(intent);
	}
	
	/**
	 * startActivityForResult with MARKET_ID makes onActivityResult end the process on return.
	 */
	public static void goMarketLink(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		((Activity)mContext).startActivityForResult(intent, MARKET_ID);
	}
	
	public static void goMarketLinkRun(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		mContext.startActivity(intent);
	}
	
	/**
	 * The fields are written before the message is sent because the handler reads them later on
	 * the UI thread.
	 */
	public static void provisionAgreementWebView(int _index, float _width, float _height, float _pos_x, float _pos_x2, float _pos_y) {
		mWidth = _width;
		mHeight = _height;
		mPosX = _pos_x;
		mPosX2 = _pos_x2;
		mPosY = _pos_y;
		
		Message msg = new Message();
	    msg.what=_index;
	    me.mHandler.sendMessage(msg);		
	}
	
	
		
	public static void OpenGeneralWebView(String _url, int _index, float _width, float _height, float _pos_x, float _pos_y){

		mURL = _url;
		mWidth = _width;
		mHeight = _height;
		mPosX = _pos_x;
		mPosY = _pos_y;
		Message msg = new Message();
		msg.what = _index;
		me.mHandler.sendMessage(msg);
		
		Log.i("OpenGeneralWebView", "w:" + _width);
		Log.i("OpenGeneralWebView", "h:" + _height);
		Log.i("OpenGeneralWebView", "x:" + _pos_x);
		Log.i("OpenGeneralWebView", "y:" + _pos_y);
	}
	
	public static void releaseGeneralWebView(){
		Message msg = new Message();
		msg.what = 13;
		me.mHandler.sendMessage(msg);
	}


	/**
	 * Goes through runOnUiThread and then the handler, so index 5 reaches initWebView, which opens
	 * the page in a browser.
	 */
	public static void staticVisibleServicePage_WebView()
	{
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
			    msg.what=5;
			    me.mHandler.sendMessage(msg);
			}
		});	
	}
	
	public static void staticGotoReviewPage(){
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
			    msg.what=6;
			    me.mHandler.sendMessage(msg);
			}
		});	
	}
	
	public static void staticGotoUpdatePage(){
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
			    msg.what=7;
			    me.mHandler.sendMessage(msg);
			}
		});	
	}
	
	public static void staticInvisibleWebView()
	{	
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
			    msg.what=2;
			    me.mHandler.sendMessage(msg);
			}
		});	
	} 
	
	/**
	 * Only detaches the view. mWebView keeps its reference, so index 1 reuses it.
	 */
	public static void releaseWebView()
	{
		if (mWebView != null && mWebView.getParent() != null) {
			((FrameLayout)mWebView.getParent()).removeView(mWebView);
		}
	}
	
	/**
	 * Detaches both policy views; the references stay set, so index 11 reuses them.
	 */
	public static void releaseProvisionWebView()
	{
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProvisionWebView != null && mProvisionWebView.getParent() != null) {
					((FrameLayout)mProvisionWebView.getParent()).removeView(mProvisionWebView);
				}
								
				if (mPersonalInfoWebView != null && mPersonalInfoWebView.getParent() != null) {
					((FrameLayout)mPersonalInfoWebView.getParent()).removeView(mPersonalInfoWebView);
				}
			}
		});
	}
	
	/**
	 * Used for the views that indexes 1, 11 and 12 create, until CreateWebView replaces it.
	 * Returning super's result lets the WebView load every URL itself.
	 */
	private static class WebViewCallBack extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url.equals("http://www.google.co.kr/"))
				loadTime();
			
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Filled by getMacAddr, and set to "0" when the connector returns null.
	 */
	public static String 			_macAddress = "";
		
	/**
	 * True between setAlarm and cancelAlarm, so cancelAlarm only looks for a pending alarm after
	 * one was set in this process.
	 */
	private static boolean alarmFlag = false;
	
	public static boolean m_bIntroNotice = false;
	
	/**
	 * Back shows the exit popup, using the same listener as showCloseMarblePopup.
	 */
	@Override
	public void onBackPressed() {
		
		MarblePop.showExit(me, exitCloseGameListener);
		
	}
	
	/**
	 * IAP.initialize runs only when createIAP succeeds. Its result reaches initializeListener,
	 * which only logs it.
	 */
	public void initializeIAP()
	{
		boolean result = IAP.createIAP(StoreType.GooglePlay, true);
		
		if (!result) {
			System.out.print("GooglePlay createIAP fail");
		}
		else {
			IAP.initialize(me, "com.ralnomex.theplayer", initializeListener);
			System.out.print("GooglePlay createIAP success");
		}
		
	}
	
	public static void StaticCreateZalvovanBanner()
	{
		me.createZalvovanBanner();
	}
	
	public static void StaticHideZalvovanBanner()
	{
		me.HideZalvovanBanner();
	}
	
	public void HideZalvovanBanner()
	{
		Banner.closeBanner();
	}
	
	/**
	 * Fires AlarmReceiver secLater seconds from now, for example 3600 for one hour, with the title
	 * and message as extras. Request code 0 with FLAG_CANCEL_CURRENT replaces any alarm still
	 * pending for the same receiver.
	 */
	public static void setAlarm(String title, String message, int secLater) {
		Log.i("\uc54c\ub78c \ud638\ucd9c", "\uc54c\ub78c\ud638\ucd9c \ub0a8\uc740\ucd08:" + secLater );
		Intent intent = new Intent(mContext, AlarmReceiver.class);
		intent.putExtra("alarm_title", title);
		intent.putExtra("alarm_message", message);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, secLater);
		
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		alarmFlag = true;
	}
	
	/**
	 * Delivers type and string to CommonReceiver through the alarm manager with zero delay, so it
	 * fires at once. It targets a different receiver from setAlarm, so the two do not replace each
	 * other.
	 */
	public static void sendBroadcast(String type, String str){
		Intent intent = new Intent(mContext, CommonReceiver.class);
		intent.putExtra("type", type);
		intent.putExtra("string", str);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 0);
		
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}
	
	public static void cancelAlarm() {
		if(alarmFlag) {
			Intent intent = new Intent(mContext, AlarmReceiver.class);
			// PendingIntent matching ignores extras, so this intent without title and message
			// still finds the alarm that setAlarm set.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
			AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			// FLAG_NO_CREATE yields null once the alarm is gone
			if (pendingIntent != null) {
				pendingIntent.cancel();
				am.cancel(pendingIntent);
			}
			Log.i("\uc54c\ub78c \ucde8\uc18c", "\uc54c\ub78c \ucde8\uc18c");
			alarmFlag = false;
		}
	}
	

	public static void getMacAddr()
	{
		Log.e(TAG, "getMacAddr");
		_macAddress = NSP2HttpConnector.getMacAddress(mContext);
		if (_macAddress == null) {
			_macAddress = "0";
		}
	
	}
	
	public static String getMacAddress() {
		return _macAddress;
	}
	
	
	private static Handler getRegistHandler() {
		// Each call starts a new HandlerThread, which quits after its one reply. The result is
		// delivered on that thread, not the UI thread.
		HandlerThread handlerThread = new HandlerThread("getRegistHandler");
		handlerThread.start();
		Handler registHandler = new Handler(handlerThread.getLooper()) {
			public void handleMessage(Message msg) {
				// A null result means the connection failed; the game is told whether the
				// registration went through.
				RegisterPushInfo_Res res = msg.getData().getParcelable("result");
				Nsp2ConnectionResult(res != null && res.errorCode == 0);
				
				if(res == null) {
					Log.e(TAG, "connection fail");
				}else {
					if(res.errorCode==0) {
						Log.e(TAG, "MessageID: " + res.msgId);
					}else {
						Log.e(TAG, "errorCode: " + res.errorCode);
					}
					res.toString();
				}
				getLooper().quit();
			}
		};
		return registHandler;
	}
	
	/**
	 * Uses the same one-shot thread as getRegistHandler, but the result is only logged and native
	 * code is not told.
	 */
	private static Handler getUpdatePushHandler() {
		HandlerThread handlerThread = new HandlerThread("getUpdatePushHandler");
		handlerThread.start();
		Handler updatePushHandler = new Handler(handlerThread.getLooper()) {
			public void handleMessage(Message msg) {
				UpdatePushInfo_Res res = msg.getData().getParcelable("result");
				if(res == null) {
					Log.e(TAG, "connection fail");
				}else {
					if(res.errorCode==0) {
						Log.e(TAG, "MessageID: " + res.msgId);
					}else {
						Log.e(TAG, "errorCode: " + res.errorCode);
					}
					res.toString();
				}
				getLooper().quit();
			}
		};
		return updatePushHandler;
	}
	
	/**
	 * Uses the same one-shot thread, and the result is only logged.
	 */
	private static Handler getUpdateDeviceHandler() {
		HandlerThread handlerThread = new HandlerThread("getUpdateDeviceHandler");
		handlerThread.start();
		Handler updateDeviceHandler = new Handler(handlerThread.getLooper()) {
			public void handleMessage(Message msg) {
				UpdateMobileDeviceInfo_Res res = msg.getData().getParcelable("result");
				if(res == null) {
					Log.e(TAG, "connection fail");
				}else {
					if(res.errorCode==0) {
						Log.e(TAG, "MessageID: " + res.msgId);
					}else {
						Log.e(TAG, "errorCode: " + res.errorCode);
					}
					res.toString();
				}
				getLooper().quit();
			}
		};
		return updateDeviceHandler;
	}
	
	/**
	 * Uses the same one-shot thread, and the result is only logged.
	 */
	private static Handler getAllReadHandler() {
		HandlerThread handlerThread = new HandlerThread("getAllReadHandler");
		handlerThread.start();
		Handler allReadHandler = new Handler(handlerThread.getLooper()) {
			public void handleMessage(Message msg) {
				AllReadPushData_Res res = msg.getData().getParcelable("result");
				if(res == null) {
					Log.e(TAG, "connection fail");
				}else {
					if(res.errorCode==0) {
						Log.e(TAG, "MessageID: " + res.msgId);
					}else {
						Log.e(TAG, "errorCode: " + res.errorCode);
					}
					res.toString();
				}
				getLooper().quit();
			}
		};
		return allReadHandler;
	}
	
	/**
	 * Gathers the firmware, model, OS release, SIM operator and MAC address, together with a
	 * device key derived from the MAC. Returns null when key generation throws
	 * InvalidParameterException.
	 */
	private MobileDeviceInfo getDeviceInfo(Context context)
	{
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String mac = NSP2HttpConnector.getMacAddress(context);
		String firm = telManager.getDeviceSoftwareVersion();
		String model = Build.MODEL;
		String os = Build.VERSION.RELEASE;
		String sim = telManager.getSimOperator();
		
		MobileDeviceInfo info;
		try
		{
			String key = NSP2HttpConnector.generateDeviceKey(context, mac);
			info = new MobileDeviceInfo(firm, key, model, os, mac, sim);
			
		}
		catch (InvalidParameterException e)
		{
			e.printStackTrace();
			info = null;
		}
		
		return info;
	}
	
	
	/**
	 * mLocalUser must have been set by a successful kakaoLocalUser, because its user_id becomes
	 * the push user key. The outcome reaches native code through Nsp2ConnectionResult.
	 */
	public void SendPushRegistration()
	{
		MobileDeviceInfo device = getDeviceInfo(this);
		// This local variable shadows the static field of the same name, and its value comes from
		// the saved preference.
		String GCM_REGISTRAION_ID = PreferenceSaver.readPushRegistrationId(this);
		PushInfo pushInfo = new PushInfo(GCM_REGISTRAION_ID, 0, gameCode, "1.0.0");
		pushInfo.userKey = mLocalUser.optString("user_id");
		
		Handler registHandler = getRegistHandler();
		try
		{
			NSP2HttpConnector.sendPushRegistration(this, null, device, pushInfo, registHandler);
		}
		catch (com.ralnomex.zalvovan.push.exception.NullPointerException e)
		{
			e.printStackTrace();
		}
		catch (InvalidParameterException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the saved registration id under the device key derived from the MAC address; the
	 * results are only logged.
	 */
	public void SendUpdatePushInfo() {
		
		String mMacAddress = NSP2HttpConnector.getMacAddress(this);
		try {
			String strRegID = PreferenceSaver.readPushRegistrationId(this);
			String deviceKey = NSP2HttpConnector.generateDeviceKey(this, mMacAddress);
		PushInfo pushInfo= new PushInfo(strRegID, 0, gameCode, "1.0.0");
		Handler updatePushHandler = getUpdatePushHandler();
		NSP2HttpConnector.sendUpdatePushInfo(this, null, deviceKey, pushInfo, updatePushHandler);
		}
		catch (InvalidParameterException e) {
			e.printStackTrace();
		} catch (com.ralnomex.zalvovan.push.exception.NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getDeviceInfo returns null when key generation fails.
	 */
	public void SendUpdateDeviceInfo()
	{
		MobileDeviceInfo info = getDeviceInfo(this);
		Handler updateDeviceHandler = getUpdateDeviceHandler();
		
		try
		{
			NSP2HttpConnector.sendUpdatePushDeviceInfo(this, null, info, updateDeviceHandler);
		} catch (com.ralnomex.zalvovan.push.exception.NullPointerException e) {
			e.printStackTrace();
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks all push data for gameCode as read on this device, identified by the key derived from
	 * the MAC address.
	 */
	public void SendAllReadPush()
	{
		
		String mMacAddress = NSP2HttpConnector.getMacAddress(this);
		try {
			
			String deviceKey = NSP2HttpConnector.generateDeviceKey(this, mMacAddress);
		
			Handler allReadHandler = getAllReadHandler();
			NSP2HttpConnector.sendAllReadPushData(this, null, gameCode, deviceKey, allReadHandler);
		}catch (InvalidParameterException e) {
			e.printStackTrace();
		} catch (com.ralnomex.zalvovan.push.exception.NullPointerException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Tells native code the coupon view has closed by making a verify call with type "RM" and "0"
	 * in every other field.
	 */
	@Override
	public void onWebViewClosed(CouponWebViewController controller) {
		Log.v(gameCode, "onWebViewClosed");
		purchaseVerifyJNI("0", "RM", "0", "0", "0");
	}
	
	@Override
	public void onReceiveReward(CouponWebViewController controller) {
		Log.v(gameCode, "onReceiveReward");
	}
	
	@Override
	public void onWebViewFailed(CouponWebViewController controller) {
		Log.v(gameCode, "onWebViewFailed");
	}
	
	/**
	 * Reuses one controller and registers this activity as its listener, so the three coupon
	 * callbacks above receive its events. kakaoUserID and accessToken should already be set by
	 * login.
	 */
	public void CouponView()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("gameCode", gameCode);
		params.put("userId", kakaoUserID);
		params.put("marketType", "001");
		params.put("channelingCode", "003");
		params.put("accessToken", accessToken);
		params.put("clientId", COUPON_CLIENT_ID);
		params.put("sdkVer", "1.1.7");
		params.put("titleBar", "\ud589\ubcf5\ud55c \ud53c\uc544\ub2c8\uc2a4\ud2b8 \ucfe0\ud3f0");
		params.put("locale", "ko_kr");
		params.put("zone", "real");
		
		System.gc();
		
		if (couponWebViewController_ == null) {
			couponWebViewController_ = new CouponWebViewController();
		}
		couponWebViewController_.setListener(this);
		couponWebViewController_.show(this, params);
	}
	
	public static void StaticSendPushRegistration()
	{
		me.SendPushRegistration();
	}
	
	public static void StaticSendUpdatePushInfo()
	{
		me.SendUpdatePushInfo();
	}
	
	public static void StaticSendUpdateDeviceInfo()
	{
		me.SendUpdateDeviceInfo();
	}
	
	public static void StaticSendAllReadPush()
	{		
		me.SendAllReadPush();
	}
	
	public static void StaticCouponView()
	{
		me.CouponView();
	}
	
	
	/**
	 * The banner shows only when creation succeeds. It is attached to relativeLayout, which exists
	 * only after onCreate's GLES2 branch.
	 */
	public void createZalvovanBanner()
	{
		Log.d("marblepop-version", MarblePop.getVersion());
		Log.d("createZalvovanBanner", "createZalvovanBanner");
		
		SettingConfig config = new SettingConfig(channel , "ko_kr", version, "real");
		
		BannerCreateListener bannerCreateListener = new BannerCreateListener() {
	     @Override
	      public void onCreate(Result result) {
	         
	          if(result.isSuccess()){ 
              Log.d("test","bannerCreateListener.isSuccess");
              Banner.setBannerDefaultImage(Banner.BannerDefaultImage.WHITE);
              Banner.showBanner();
              
	          }
	      }       
	  };
		
	  	
	  Banner.create(
			  this,
			  Banner.BannerLocation.TOP_PORTRAIT,
			  
			  relativeLayout,
			  gameCode,
			  channel,
			   null,
			   config,
			   bannerCreateListener,
			   Banner.MarketValuesType.MVT_GOOGLE
			  
			  );
  }
	
	public static void StaticCreateZalvovanPopUp()
	{
		me.createZalvovanPopUp();
	}
		
	public static void StaticShowNoticePopUp()
	{
		me.showNoticeMarble();
	}
	
	public static void StaticShowClosePopUp()
	{
		me.showCloseMarble();
	}
	
	public static void StaticShowWebViewPopUp()
	{
		me.showWebViewMarble();
	}
	
	public static void StaticShowETCWebViewPopUp()
	{
		me.showETCWebViewMarble();
	}
	

	public void showETCWebViewMarble()
	{
		runOnUiThread(new Runnable() {
			@Override public void run() {
				MarblePop.showWebView(3, MarblePop.WebViewType.FULL_SCREEN, callbackMarbelpop);
			}
		});
	}
	
	
	/**
	 * Clears m_bIntroNotice so that opening or failing this notice does not lead on to the web
	 * view popup.
	 */
	public void showNoticeMarble() {
		
		runOnUiThread(new Runnable() {
			
			@Override 
			public void run() {		
				
				m_bIntroNotice = false;
				
				MarblePop.showNotice(1, callbackMarbelpop);
			}
		});
	}

	/**
	 * Sets the flag that makes callbackMarbelpop follow this notice with the full-screen web view
	 * popup.
	 */
	public void showIntroNoticeMarble() {
		
		runOnUiThread(new Runnable() {
			
			@Override 
			public void run() {		
				
				m_bIntroNotice = true;
				
				// Before the popups are created there is no callback, and no notice to show.
				if (callbackMarbelpop != null) {
					MarblePop.showNotice(1, callbackMarbelpop);
				}
				
			}
		});
	}
	
	public void showIntroMarblePop()
	{
		runOnUiThread(new Runnable() {
			@Override public void run() {
				MarblePop.showWebView(1, MarblePop.WebViewType.FULL_SCREEN, callbackMarbelpop);	
				MarblePop.showNotice(1, callbackMarbelpop);
			}
		});
	}
	
	public void showWebViewMarble()
	{	
		
		Log.d(TAG_MARBLEPOP, "showWebViewMarble start");
		runOnUiThread(new Runnable() {
			@Override public void run() {
				Log.d(TAG_MARBLEPOP, "showWebViewMarble run start");
				MarblePop.showWebView(1, MarblePop.WebViewType.FULL_SCREEN, callbackMarbelpop);
				Log.d(TAG_MARBLEPOP, "showWebViewMarble run end");
			}
		});
		
		Log.d(TAG_MARBLEPOP, "showWebViewMarble end");
	}
		
	public void showCloseMarble()
	{
		runOnUiThread(new Runnable() {
			@Override public void run() {
				me.showCloseMarblePopup();
			}
		});
	}
	
	public void showCloseMarblePopup(){
		
		MarblePop.showExit(this, exitCloseGameListener);
	}
	
	/**
	 * Creates the popup system on the UI thread with the user's key and token. On success it sets
	 * m_bCreateMalbleUp and starts the intro notice.
	 */
	public void createZalvovanPopUp()
	{
		Log.d("marblepop-version", MarblePop.getVersion());
		
		runOnUiThread(new Runnable() {
			
			@Override 
			public void run() {
				
				MarblePopCreateListener marblePopCreateListener = new MarblePopCreateListener() {
				     @Override
				      public void onCreate(Result result) {
				         
				          if(result.isSuccess()){
				        	  Log.d(TAG_MARBLEPOP,"marblePopCreateListener.isSuccess");
				        	  m_bCreateMalbleUp = true;
				        	  
				        	  me.showIntroNoticeMarble();
				        			 
				          }
				      }       
				  };
				
				  HashMap<String, String> params = new HashMap<String, String>();
				  	params.put("userKey", kakaoUserID);
				  	params.put("marblePopType", "0");
				  	params.put("appId", COUPON_CLIENT_ID);
				  	params.put("sdkVersion", "1.1.7");
				  	params.put("accessToken", accessToken);
		
				   MarblePop.create(
							me,

						    params,
						    marblePopCreateListener);
						    
				   
				   
					// Assigned only after MarblePop.create has been called, and
					// showIntroNoticeMarble skips the notice while it is still null.
					callbackMarbelpop = new CallbackMarblePop() {
						 
						@Override
						public void onClosed(MarblePop.ViewType type) {
						        
							switch(type) {
							 case TYPE_NOTICE:
								 Log.d("close", "callbacked : noticeCloseListener");
								 break;
							 case TYPE_POPUP:
								 Log.d("close", " callbacked : popupCloseListener ");
								 break;
				        	        
							}
						}
							
						@Override
						public void onFailed(MarblePop.ViewType type) {
							// Whether the notice opens or fails, a pending intro flag leads once
							// to the web view popup and is then cleared.
							switch(type) {
							 case TYPE_NOTICE:
								 Log.d("fail", "callbacked : noticeFailListener ");
								 
								 // After the intro notice, go on to the web view popup
								 if(m_bIntroNotice)
								 {
									me.showWebViewMarble();
								 }
								 m_bIntroNotice = false;
								 
								 break;
							 case TYPE_POPUP:
								 Log.d("fail", " callbacked : popupFailListener ");
								 break;
				        	    
							}
								
						}
							
						@Override
						public void onOpened(MarblePop.ViewType type) {
							switch(type) {
							 
							 case TYPE_NOTICE:
								 Log.d("open", "callbacked : noticeOpenListener ");
								 if(m_bIntroNotice)
								 {
									me.showWebViewMarble();
								 }
								 m_bIntroNotice = false;
								 
								 break;
							 case TYPE_POPUP:
								 Log.d("open", " callbacked : popupOpenListener ");
								 break;
				       	        	
							}
						}
				            
					};
				   
			}
		});
		
	}
	
	
	/**
	 * Returns null or empty input as it is, and a string within maxSize bytes unchanged.
	 */
	public String cutOffUTF8String(String str, int maxSize, String trail) {
		
		String resultText = "";
		if ( (str == null) || (str.length() == 0) )
			return str;
		
		try {
			byte[] strByte = str.getBytes("UTF-8");
			int length = strByte.length;
			if ( length > maxSize ) {
				int trailBytesize = 0;
				
				if (trail != null)
					trailBytesize = (trail.getBytes("UTF-8")).length;
				
				// Cut at a character boundary so the result plus trail fits in maxSize bytes
				int strBytesize = maxSize - trailBytesize;
				int accountBytesize = 0;
				int copyLength = 0;
				// For example, eight Hangul syllables take 24 bytes. With maxSize 20 and "...", 17
				// bytes are left; the sixth syllable brings the sum to 18, so 15 bytes (five
				// syllables) are kept and "..." brings the result to 18 bytes.
				for( int i = 0; i < str.length(); i ++ ) {
					char ch = str.charAt(i);
					accountBytesize += availibleByteNum(ch);
					if ( accountBytesize > strBytesize ) {
						copyLength = accountBytesize - availibleByteNum(ch);
						break;
					}
				}
				// Any exception from this copy or decode is caught below, and the method then
				// returns "".
				byte[] copyStrByte = new byte[copyLength];
				System.arraycopy(strByte, 0, copyStrByte, 0, copyLength);
				resultText = new String(copyStrByte, "UTF-8");
				resultText = resultText + trail;
			} else {
				resultText = str;
			}
		} catch (Exception e) {
			resultText = "";
		}
		
		return resultText;
	}
	
	// Number of bytes the character takes in UTF-8
	public int availibleByteNum(char ch) {
		
		int result = -1;
		
		int ONE_BYTE_MIN = 0;
		int ONE_BYTE_MAX = 127;
		int TWO_BYTE_MIN = 128;
		int TWO_BYTE_MAX = 2047;
		int THREE_BYTE_MIN = 2048;
		int THREE_BYTE_MAX = 65535;
		int SURROGATE_MIN = 65536;
		int SURROGATE_MAX = 1114111;
		
		// A Java char is at most 0xFFFF, so the four-byte branch below can never match. A
		// surrogate pair takes four bytes, all counted on its first half.
		int digit = ch;
		
		if ( (ONE_BYTE_MIN <= digit) && (digit <= ONE_BYTE_MAX) ) 		result = 1;
		else if ( (TWO_BYTE_MIN <= digit) && (digit <= TWO_BYTE_MAX) ) 	result = 2;
		else if ( Character.isHighSurrogate(ch) )	result = 4;
		else if ( Character.isLowSurrogate(ch) )	result = 0;
		else if ( (THREE_BYTE_MIN <= digit) && (digit <= THREE_BYTE_MAX) ) 	result = 3;
		else if ( (SURROGATE_MIN <= digit) && (digit <= SURROGATE_MAX) )	result = 4;
		
		return result;
	}
	
	// True if the text contains a Hangul Jamo, Compatibility Jamo or syllable
	public boolean textHasKorean(String str) {
		boolean result = false;
		for(int i = 0; i < str.length(); i ++) {
			char ch = str.charAt(i);
			if ( (0x1100 <= ch && ch <= 0x11FF) || (0x3130 <= ch && ch <= 0x318F) || (0xAC00 <= ch && ch <= 0xD7AF) ) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public static void onSetEditTextInput() {
		me.showSoftkeyboard();
	}
	
	public static void onHideEditTextInput() {
		me.hideSoftKeyboard();
	}
	
	/**
	 * toggleSoftInput hides the keyboard if it is already showing.
	 */
	private void showSoftkeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, 0);
	}
	
	/**
	 * inputEditText is set in onCreate's GLES2 branch, and its window token identifies the window
	 * whose keyboard is hidden.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
	}
	
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
		Log.i(TAG, "onKeyDown");
		
		// Back and menu keys are consumed here
		switch (pKeyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				return true;
			default:
				Log.i(TAG, "onKeyDown");
				return super.onKeyDown(pKeyCode, pKeyEvent);
		}
	}
	
	/**
	 * Logs each key event and passes it on unchanged.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.i(TAG, "dispatchKeyEvent");
		return super.dispatchKeyEvent(event);
	}
}
