/*
 * Opens a coupon web page in a full-screen dialog after two chained configuration fetches through
 * GMC2Controller. show first fetches the security configuration and builds an AES/CBC cipher
 * option from its key and iv. It then fetches the coupon configuration to get the page URL. On the
 * UI thread it encrypts the access token, rewrites the caller's parameter map, sets each entry as
 * a cookie and loads the URL. A failure at any step goes to the listener's onWebViewFailed, and
 * reward and close events from the dialog are forwarded with this controller as their source.
 */
package net.zalvovan.m.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.zalvovan.m.common.Result;
import net.zalvovan.m.coupon.dialog.WebViewDialog;
import net.zalvovan.m.crypto.CipherOption;
import net.zalvovan.m.crypto.SimpleCrypto;
import net.zalvovan.m.gmc2.GMC2Controller;
import net.zalvovan.m.gmc2.OnGetGMC2Listener;
import net.zalvovan.m.gmc2.SettingConfig;

@SuppressLint("SetJavaScriptEnabled")
public class CouponWebViewController {

	public static final String VERSION = "1.2.1";
	public static final String RELEASE = "r1";
	/**
	 * Composed as VERSION, an underscore and RELEASE, giving 1.2.1_r1; here only getVersion
	 * returns it, while the page's couponVersion parameter gets the bare VERSION.
	 */
	public static final String COUPON_VERSION = VERSION + "_" + RELEASE;
	
	private WebViewDialog webViewDialog_;
	private String url_;
	private String title;
	
	private CouponWebViewListener listener_;


	/**
	 * Assigned in the security callback before the coupon fetch starts, and read later on the UI
	 * thread to encrypt the token.
	 */
	private CipherOption cipherOption;
	
	public static String getVersion() {
		return CouponWebViewController.COUPON_VERSION;
	}
	
	public CouponWebViewController() {
	}
	
	public void setListener(final CouponWebViewListener listener) {
		listener_ = listener;
	}
	
	/**
	 * parameters must be mutable, because the UI-thread step puts and removes entries directly in
	 * the caller's map; keys that are missing fall back to the defaults below.
	 */
	public void show(final Activity activity, final Map<String, String> parameters) {
		// 쿠폰 태그 설정
		String couponTag = null;
		if (parameters.containsKey("commonService")) {
			couponTag = parameters.get("commonService");
		} else {
			couponTag = "coupon";
		}
		
		// 쿠폰 버전 설정
		String couponVersion = null;
		if (parameters.containsKey("commonServiceVer")) {
			couponVersion = parameters.get("commonServiceVer");
		} else {
			couponVersion = VERSION;
		}
		
		// Locale 설정
		String locale = null;
		if (parameters.containsKey("locale")) {
			locale = parameters.get("locale");
		} else {
			locale = "ko_kr";
		}
		
		// 서비스존 설정
		String zone = null;
		if (parameters.containsKey("zone")) {
			zone = parameters.get("zone");
		} else {
			zone = "real";
		}
		
		// May be null when titleBar is absent; it is read only when the dialog is first created,
		// so a later show with another title leaves an existing dialog unchanged.
		title = parameters.get("titleBar");
		
		// 보안 GMC2 설정값 설정
		SettingConfig securityConfig = new SettingConfig("security", locale, "1.0.0", zone);
		
		// 쿠폰 GMC2 설정값 설정
		final SettingConfig couponConfig = new SettingConfig(couponTag, locale, couponVersion, zone);
		
		// 보안 GMC2 가져오기
		GMC2Controller.getGMC2(activity, securityConfig, new OnGetGMC2Listener() {
			@Override
			public void onGetGMC2(final Result result, final Map<String, String> consts) {
				if (!result.isSuccess()) {
					if (listener_ != null) {
						listener_.onWebViewFailed(CouponWebViewController.this);
					}
					return;
				}
				
				String iv = consts.get("iv");
				String key = consts.get("key");
				// Kept in a field so the runnable posted from the nested callback can use it.
				cipherOption = new CipherOption("AES/CBC/PKCS7Padding", key, iv);
				// 쿠폰 GMC2 가져오기
				GMC2Controller.getGMC2(activity, couponConfig, new OnGetGMC2Listener() {
					@Override
					public void onGetGMC2(final Result result, final Map<String, String> consts) {
						if (!result.isSuccess()) {
							if (listener_ != null) {
								listener_.onWebViewFailed(CouponWebViewController.this);
							}
							return;
						}
						
						// The same URL is the cookie target and the page that is loaded, and it is
						// also sent to the page as the reference parameter.
						url_ = consts.get("coupon_url");
						
						// Coupon WebView 생성
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								String accessToken = parameters.get("accessToken");
								
								try {
									if (accessToken != null) {
										// The raw token in the map is replaced by its encrypted
										// form, so the cookie carries the encrypted value.
										String encryptedToken = SimpleCrypto.encrypt(accessToken, cipherOption);
										parameters.put("accessToken", encryptedToken);
									}
									parameters.put("reference", url_);
									
									// locale is only used for the configuration lookups and is not
									// sent as a cookie.
									if (parameters.containsKey("locale")) {
										parameters.remove("locale");
									}
									
									// couponVersion 설정
									parameters.put("couponVersion", VERSION);
									
									// Calendar을 이용해서 GMT기준의 현재 시간대 문자열을 얻는다.
							        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
							        Date currentLocalTime = calendar.getTime();
							        DateFormat dateFormat = new SimpleDateFormat("Z", Locale.getDefault() );
							        String localTime = dateFormat.format(currentLocalTime);
							        // The Z pattern gives an offset such as +0900; characters 0 to
							        // 3 give +09 and 3 to 5 give 00, producing GMT+09:00.
							        // SimpleDateFormat formats in the default time zone, so the
							        // calendar's GMT zone does not change the result.
							        String timeZone = "GMT" + localTime.substring(0, 3) + ":" + localTime.substring(3, 5);
									
							        // timeZone 설정
									parameters.put("timeZone", timeZone);
									
									// show must come first, because loadWebFirst uses the layout
									// built in onCreate during the first show; cookies are set
									// before the load so the first request carries them.
									WebViewDialog webDialog = getWebViewDialog(activity);
									webDialog.show();
									webDialog.setCookie(url_, parameters);
									webDialog.loadWebFirst(url_);
								} catch (Exception e) {
									// Any exception here, including one from encryption, is
									// reported as a failed web view.
									e.printStackTrace();
									
									if (listener_ != null) {
										listener_.onWebViewFailed(CouponWebViewController.this);
									}
								}
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * Creates the dialog once and reuses it on later calls, so the activity and title of the first
	 * call stay in effect.
	 */
	private WebViewDialog getWebViewDialog(Activity activity) {
		if (webViewDialog_ == null) {
			webViewDialog_ = new WebViewDialog(activity, title, 0, new WebViewDialog.WebViewDialogListener() {
				
				@Override
				public void onReceiveReward() {
					if (listener_ != null) {
						listener_.onReceiveReward(CouponWebViewController.this);
					}
				}
				
				@Override
				public void onCloseWebView() {
					if (listener_ != null) {
						listener_.onWebViewClosed(CouponWebViewController.this);
					}
				}
				
			});
		}
		
		return webViewDialog_;
	}
}
