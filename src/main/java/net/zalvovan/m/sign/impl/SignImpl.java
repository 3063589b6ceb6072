/*
 * Manages a web-based sign-in session. `initialize` builds a `SignConfiguration` of URLs from a
 * cached configuration map, or fetches the map through `GMC2Controller` when the cache is empty or
 * incomplete; every later call that reads `signConfig` needs this to have succeeded first. The
 * sign-in, password, phone-number, policy and stipulation flows all open `SignActivity` with an
 * intent from `createDefaultIntent`. `onActivityResult` copies the returned tokens into fields,
 * stores the persistent token and starts a `Timer` chain of `refreshToken` calls. `getCookies` and
 * `getServerData` build their values from those tokens and cache them; `signOut` and `destroy`
 * clear the tokens, caches, WebView cookies and timer.
 */
package net.zalvovan.m.sign.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.DataManager;
import net.zalvovan.m.gmc2.GMC2Controller;
import net.zalvovan.m.gmc2.OnGetGMC2Listener;
import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.sign.Sign;
import net.zalvovan.m.sign.SignActivity;
import net.zalvovan.m.push.network.NetworkEnvironment;
import net.zalvovan.m.sign.impl.network.SignCallback;
import net.zalvovan.m.sign.impl.network.SignThread;
import net.zalvovan.m.banner.impl.ResultImpl;
import net.zalvovan.m.sign.impl.storage.SDCardCommonFileStorage;
import net.zalvovan.m.sign.listener.InitializeListener;
import net.zalvovan.m.sign.listener.ModifyPasswordListener;
import net.zalvovan.m.sign.listener.ModifyPhoneNumberListener;
import net.zalvovan.m.sign.listener.SignInListener;
import net.zalvovan.m.sign.listener.SignOutListener;
import net.zalvovan.m.sign.model.ChannelData;

import org.json.JSONException;
import org.json.JSONObject;

public class SignImpl implements Sign {
	
	/**
	 * Three hours in milliseconds (1000 * 60 * 60 * 3 = 10,800,000). It is the delay before the
	 * first refresh after sign-in, and before each refresh that follows a 200 or 201 reply.
	 */
	private static final long THREE_HOUR = 1000 * 60 * 60 * 3;
	/**
	 * One minute in milliseconds (60,000). It is the retry delay when a refresh request ends with
	 * any status other than 200 or 201.
	 */
	private static final long MIN = 1000 * 60;
	
	/**
	 * Extra keys under which `SignActivity` returns session values, read in `onActivityResult`;
	 * the public and secure token names also become cookie names in `getCookies`.
	 */
	static final String COOKIE_PUBLIC_TOKEN = "PublicToken";
	static final String COOKIE_USER_NUMBER = "UserNumber";
	static final String COOKIE_SECURE_TOKEN = "SecureToken";
	static final String COOKIE_PERSISTENT_TOKEN = "PersistentToken";
	static final String COOKIE_USER_TOKEN = "UserToken";
	static final String COOKIE_EXTRA_INFORMATION = "ExtraInformation";
	
	/**
	 * Keys looked up in the configuration map by `getConfiguration` and reused as intent extra
	 * keys by `createDefaultIntent`, so each URL travels under one name from the map to the
	 * activity.
	 */
	static final String URL_LOGIN = "login_url";
	static final String URL_LOGIN_RESULT = "login_result_url";
	static final String URL_LOGIN_COMPLETE = "login_complete_url";
	static final String URL_SIGN_UP = "sign_up_url";
	static final String URL_FIND_EMAIL = "find_id_url";
	static final String URL_FIND_PASSWORD = "find_password_url";
	static final String URL_MODIFY_PASSWORD = "modify_password_url";
	static final String URL_MODIFY_MOBILE = "modify_phone_number_url";
	static final String URL_POLICY = "policy_url";
	static final String URL_STIPULATION = "stipulation_url";
	static final String URL_REFRESH_TOKEN = "refresh_token_url";
	static final String DOMAIN = "domain";
	
	/**
	 * Extra keys telling `SignActivity` the page to open first, the page that ends the flow,
	 * whether to show a toast, and the stored persistent token and game code.
	 */
	static final String PERSISTENT_TOKEN = "persistent_token";
	static final String TOAST_VISIBILITY = "toast_visibility";
	static final String START_URL = "start_url";
	static final String EXIT_URL = "exit_url";
	static final String GAME_CODE = "game_code";

	/**
	 * Request codes passed to `startActivityForResult`; `onActivityResult` handles only these
	 * three and ignores every other code.
	 */
	static final int REQUEST_SIGN_IN = 100001;
	static final int REQUEST_MODIFY_PASSWORD = 100002;
	static final int REQUEST_MODIFY_PHONE_NUMBER = 100003;

	/**
	 * Assigned in `initialize`; `signConfig` stays null while neither the cached nor the fetched
	 * map holds every required key.
	 */
	SettingConfig settingConfig;
	SignConfiguration signConfig;
	SDCardCommonFileStorage storage;

	/**
	 * Each holds the listener from the most recent call of its flow, and `onActivityResult`
	 * reports to the one matching the request code; a second call before the first returns
	 * replaces the earlier listener.
	 */
	private SignInListener signInListener;
	private ModifyPasswordListener modifyPasswordListener;
	private ModifyPhoneNumberListener modifyPhoneNumberListener;
	
	private String gameCode;
	/**
	 * Session values filled on sign-in success; a non-null `publicToken` is what `isSigned`,
	 * `getCookies`, the modify flows and `refreshToken` treat as an active session.
	 */
	private String publicToken;
	private String secureToken;
	private String persistentToken;
	private String userToken;
	private String extraInformation;
	private String cn;
	
	/**
	 * Lazily built results of `getCookies` and `getServerData`; a successful refresh resets
	 * `cookies`, and both are reset by `signOut` and `destroy`.
	 */
	private List<String> cookies;
	private JSONObject serverData;
	
	/**
	 * Single-shot timer for the next `refreshToken`; a fresh `Timer` is made each time because a
	 * cancelled `Timer` cannot schedule again.
	 */
	private Timer timer;

	@Override
	public void initialize(Context context, SettingConfig config, String gameCode, final InitializeListener listener) {
		
		// Handles the network fetch. If the fetch succeeds but the map lacks a required key, it
		// reports `FAIL_TO_CREATE`; a failed fetch passes its own result straight through.
		OnGetGMC2Listener getGMC2Listener = new OnGetGMC2Listener() {
			
			@Override
			public void onGetGMC2(Result result, Map<String, String> consts) {
				if (result.isSuccess()) {
					signConfig = getConfiguration(consts);
					if (signConfig != null) {
						listener.onInitialized(result);
					}
					else {
						result = new SignInitializeResult(SignInitializeResult.FAIL_TO_CREATE, "initialize failure");
						listener.onInitialized(result);
					}
				}
				else {
					listener.onInitialized(result);
				}
			}
		};
		
		settingConfig = config;
		storage = new SDCardCommonFileStorage(settingConfig);
		this.gameCode = gameCode;
		
		// The cached map is tried first, so the network is used only when nothing is cached or the
		// cached map misses a key.
		Map<String, String> gmc2 = DataManager.loadGMC2(context);
		if (gmc2 == null || gmc2.size() == 0) {
			GMC2Controller controller = new GMC2Controller();
			controller.getGMC2(context, config, getGMC2Listener);
		}
		else {
			signConfig = getConfiguration(gmc2);
			if (signConfig == null) {
				GMC2Controller controller = new GMC2Controller();
				controller.getGMC2(context, config, getGMC2Listener);
			}
			else {
				// On this path `onInitialized` runs before `initialize` returns; on the fetch path
				// it runs later, from the callback.
				Result result = new SignInitializeResult(SignInitializeResult.RESPONSE_OK, "initialize success");
				listener.onInitialized(result);
			}
		}
	}

	@Override
	public boolean isSigned(Context context) {

		// Outcomes: with no `publicToken` the result is false. With a `publicToken` and a stored
		// token, it is true when the in-memory token is null or equal to the stored one, and false
		// when they differ.
		boolean signed = false;
		if(publicToken != null) {
			// The stored persistent token is checked so that a session in memory counts only while
			// storage still agrees with it.
			String loadPersistent = storage.loadPersistentToken();
			if(loadPersistent != null && loadPersistent.length() != 0) {
				if(persistentToken != null) {
					if(!persistentToken.equals(loadPersistent)) {
						signed = false;
					}
					else {
						signed = true;
					}
				}
				else {
					signed = true;
				}
			}
			else {
				// A `publicToken` with no stored persistent token clears the whole session through
				// `signOut`, and false is returned.
				signOut(context, new SignOutListener() {
					@Override
					public void onSignOut(Result result) {}
				});
			}
		}

		return signed;
	}

	@Override
	public void signIn(Activity activity, SignInListener listener) {
		this.signInListener = listener;
		
		// Cookies are wiped before every sign-in so the web page starts without cookies from an
		// earlier session.
		CookieSyncManager syncManager = CookieSyncManager.createInstance(activity);
		CookieManager manager = CookieManager.getInstance();
		manager.setAcceptCookie(true);
		manager.removeAllCookie();
		syncManager.sync();

		// Reloaded from storage so that a token saved by an earlier sign-in reaches `SignActivity`
		// through the `PERSISTENT_TOKEN` extra.
		persistentToken = storage.loadPersistentToken();
		
		Intent intent = createDefaultIntent(activity);
		if(persistentToken != null) {
			intent.putExtra(PERSISTENT_TOKEN, persistentToken);
		}
		intent.putExtra(START_URL, signConfig.getLoginUrl());
		intent.putExtra(EXIT_URL, signConfig.getLoginCompleteUrl());
		// Sign-in is the only flow that asks `SignActivity` to show a toast.
		intent.putExtra(TOAST_VISIBILITY, true);
		
		activity.startActivityForResult(intent, REQUEST_SIGN_IN);
	}

	@Override
	public void signUp(Activity activity) {
	}
	
	@Override
	public void signOut(Context context, SignOutListener listener) {
		// Clears the same state as `destroy`, but also erases the stored persistent token and
		// reports success, so a later `isSigned` returns false.
		cn = null;
		publicToken = null;
		secureToken = null;
		persistentToken = null;
		userToken = null;
		extraInformation = null;
		cookies = null;
		serverData = null;
		
		storage.savePersistentToken(null);
		
		CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
		CookieManager manager = CookieManager.getInstance();
		manager.setAcceptCookie(true);
		manager.removeAllCookie();
		syncManager.sync();
		
		// Cancelling stops the refresh chain; `refreshToken` would also stop on its own once it
		// sees the null `publicToken`.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		ResultImpl result = new ResultImpl(0, "success");
		listener.onSignOut(result);
	}

	@Override
	public void modifyPassword(Activity activity, ModifyPasswordListener listener) {
		this.modifyPasswordListener = listener;
		// With no public token there is no session, so the listener gets the error at once and no
		// activity starts.
		if(this.publicToken == null) {
			ResultImpl result = new ResultImpl(77826, "permisstion error");
			this.modifyPasswordListener.onModified(result);
		}
		else {
			Intent intent = createDefaultIntent(activity);
			intent.putExtra(START_URL, signConfig.getModifyPasswordUrl());
			intent.putExtra(EXIT_URL, signConfig.getLoginCompleteUrl());
			intent.putExtra(TOAST_VISIBILITY, false);
			
			activity.startActivityForResult(intent, REQUEST_MODIFY_PASSWORD);
		}
	}

	@Override
	public void modifyPhoneNumber(Activity activity, ModifyPhoneNumberListener listener) {
		this.modifyPhoneNumberListener = listener;
		if(this.publicToken == null) {
			ResultImpl result = new ResultImpl(77826, "permisstion error");
			this.modifyPhoneNumberListener.onModified(result);
		}
		else {
			Intent intent = createDefaultIntent(activity);
			intent.putExtra(START_URL, signConfig.getModifyPhoneNumberUrl());
			intent.putExtra(EXIT_URL, signConfig.getLoginCompleteUrl());
			intent.putExtra(TOAST_VISIBILITY, false);

			activity.startActivityForResult(intent, REQUEST_MODIFY_PHONE_NUMBER);
		}
	}
	
	@Override
	public void showPolicy(Activity activity) {
		// Started with `startActivity`, not `startActivityForResult`, so closing this page
		// produces no call to `onActivityResult` or any listener.
		Intent intent = createDefaultIntent(activity);
		intent.putExtra(START_URL, signConfig.getPolicyUrl());
		intent.putExtra(EXIT_URL, signConfig.getLoginCompleteUrl());
		intent.putExtra(TOAST_VISIBILITY, false);
		
		activity.startActivity(intent);
	}
	
	@Override
	public void showStipulation(Activity activity) {
		Intent intent = createDefaultIntent(activity);
		intent.putExtra(START_URL, signConfig.getStipulationUrl());
		intent.putExtra(EXIT_URL, signConfig.getLoginCompleteUrl());
		intent.putExtra(TOAST_VISIBILITY, false);
		
		activity.startActivity(intent);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Only the request codes issued by this class are handled; results of other requests pass
		// through untouched.
		if(REQUEST_SIGN_IN == requestCode || REQUEST_MODIFY_PASSWORD == requestCode || REQUEST_MODIFY_PHONE_NUMBER == requestCode) {
			ResultImpl result = null;
			switch(resultCode) {
			case Activity.RESULT_OK:
				result = new ResultImpl(0, "success");
				
				if(REQUEST_SIGN_IN == requestCode) {
					// Any earlier refresh timer is cancelled first, so repeated sign-ins leave
					// only one refresh chain running.
					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}
					
					TimerTask timerTask = new TimerTask() {
						
						@Override
						public void run() {
							refreshToken();
						}
					};
					
					timer = new Timer();
					timer.schedule(timerTask, THREE_HOUR);
					
					// Tokens are copied only for a successful sign-in; a successful password or
					// phone change keeps the current session values.
					cn = data.getStringExtra(COOKIE_USER_NUMBER);
					publicToken = data.getStringExtra(COOKIE_PUBLIC_TOKEN);
					secureToken = data.getStringExtra(COOKIE_SECURE_TOKEN);
					persistentToken = data.getStringExtra(COOKIE_PERSISTENT_TOKEN);
					userToken = data.getStringExtra(COOKIE_USER_TOKEN);
					extraInformation = data.getStringExtra(COOKIE_EXTRA_INFORMATION);
					// Saving the token lets the next `signIn` pass it to `SignActivity` and gives
					// `isSigned` a value to compare against.
					storage.savePersistentToken(persistentToken);
				}
				
				break;
			case Activity.RESULT_CANCELED:
				result = new ResultImpl(69635, "user canceled");
				break;
			default:
				result = new ResultImpl(65537, "unknown error");
				break;
			}
			
			// The result from the first switch goes to the listener stored by the call that
			// started this request.
			switch(requestCode) {
			case REQUEST_SIGN_IN:
				signInListener.onSignIn(result);
				break;
			case REQUEST_MODIFY_PASSWORD:
				modifyPasswordListener.onModified(result);
				break;
			case REQUEST_MODIFY_PHONE_NUMBER:
				modifyPhoneNumberListener.onModified(result);
				break;
			}
		}
	}

	@Override
	public void destroy(Context context) {
		// Unlike `signOut`, this keeps the stored persistent token and notifies no listener.
		cn = null;
		publicToken = null;
		secureToken = null;
		persistentToken = null;
		userToken = null;
		extraInformation = null;
		cookies = null;
		serverData = null;
		
		CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
		CookieManager manager = CookieManager.getInstance();
		manager.setAcceptCookie(true);
		manager.removeAllCookie();
		syncManager.sync();
		
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	@Override
	public List<String> getCookies() {
		// Built once and cached until signOut, destroy or a refresh that changes the tokens.
		if (cookies != null) {
			return cookies;
		}
		if (this.publicToken == null) {
			return null;
		}
		cookies = new ArrayList<String>();
		// A null or empty configured domain falls back to the fixed default below.
		String domain = signConfig.getDomain();
		if (domain == null || domain.length() == 0) {
			domain = ".zalvovan.net";
		}
		// Example: "PublicToken=abc; domain=.zalvovan.net; path=/". The secure cookie adds ";
		// secure=1".
		domain = "domain=" + domain;
		domain = domain.concat("; ");
		String path = "path=/";
		String publicTokenCookie = COOKIE_PUBLIC_TOKEN + "=" + publicToken;
		publicTokenCookie = publicTokenCookie.concat("; ");
		publicTokenCookie = publicTokenCookie.concat(domain).concat(path);
		cookies.add(publicTokenCookie);
		
		// The secure cookie is added only when a secure token was received; otherwise the list
		// holds just the public-token cookie.
		if (this.secureToken != null) {
			String secureTokenCookie = COOKIE_SECURE_TOKEN + "=" + secureToken;
			secureTokenCookie = secureTokenCookie.concat("; ");
			secureTokenCookie = secureTokenCookie.concat(domain).concat(path).concat("; ");
			secureTokenCookie = secureTokenCookie.concat("secure=1");
			cookies.add(secureTokenCookie);
		}
		return cookies;
	}
	
	@Override
	public String getCn() {
		return cn;
	}
	
	@Override
	public JSONObject getServerData() {
		// `serverData` is never reset by a refresh, because it depends only on `userToken` and
		// `extraInformation`, which `refreshToken` does not change.
		if (serverData != null) {
			return serverData;
		}
		if (userToken == null) {
			return null;
		}
		// Example: `userToken` "u1" with `extraInformation` "x" gives
		// {"userToken":"u1","extraInformation":"x"}; when `extraInformation` is null its key is
		// left out.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userToken", userToken);
			
			if (extraInformation != null) {
				jsonObject.put("extraInformation", extraInformation);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		serverData = jsonObject;
		return serverData;
	}
	
	@Override
	public ChannelData getChannelData() {
		// No channel data is produced; this always returns null.
		return null;
	}

	private void refreshToken() {
		// Returning here schedules no new timer, which ends the refresh chain once the session is
		// gone.
		if (publicToken == null) {
			return;
		}
		
		NetworkEnvironment environment = new NetworkEnvironment(signConfig.getRefreshTokenUrl(), "GET");
		SignCallback callback = new SignCallback() {
			
			@Override
			public void onReceive(int responseCode, String response) {
				// signed out while the request was on its way: nothing to keep or refresh
				if (publicToken == null) {
					return;
				}
				// retry after a minute when the request failed, otherwise refresh again in three hours
				long delay = THREE_HOUR;
				// Only a 200 or 201 reply is parsed. A parse error or a resultCode other than
				// SUCCESS keeps the old tokens, yet the next attempt still waits the full three
				// hours.
				if (200 == responseCode || 201 == responseCode) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						JSONObject refreshToken = jsonObject.getJSONObject("refreshToken");
						String resultCode = refreshToken.getString("resultCode");
						if (resultCode.equals("SUCCESS")) {
							String newPublicToken = refreshToken.getString("publicToken");
							String newSecureToken = refreshToken.getString("secureToken");
							publicToken = newPublicToken;
							// An empty or missing secure token in the reply leaves the previous
							// secure token in place.
							if (newSecureToken != null && newSecureToken.length() != 0) {
								secureToken = newSecureToken;
							}
							// Dropping the cache makes the next `getCookies` rebuild the cookie
							// strings with the new tokens.
							cookies = null;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					delay = MIN;
				}
				
				// The timer that fired this refresh is discarded and a new one is created, keeping
				// a single refresh pending at a time.
				if (SignImpl.this.timer != null) {
					SignImpl.this.timer.cancel();
					SignImpl.this.timer.purge();
					SignImpl.this.timer = null;
				}
				
				TimerTask timerTask = new TimerTask() {
					
					@Override
					public void run() {
						refreshToken();
					}
				};
				
				SignImpl.this.timer = new Timer();
				SignImpl.this.timer.schedule(timerTask, delay);
			}
		};
		
		Map<String, String> params = new HashMap<String, String>();
		// The current tokens are sent as request parameters; `secureToken` is included only when
		// present.
		params.put("publicToken", publicToken);
		if (secureToken != null) {
			params.put("secureToken", secureToken);
		}
		
		// `SignThread` carries out the request, and its result comes back through
		// `callback.onReceive` as a status code and response body.
		SignThread signThread = new SignThread(environment, null, callback);
		signThread.start(params);
	}
	
	private Intent createDefaultIntent(Activity activity) {
		
		// Every flow receives the full set of URLs, the game code and the domain; callers differ
		// only in the `START_URL`, `EXIT_URL` and toast extras they add.
		Intent intent = new Intent(activity, SignActivity.class);
		intent.putExtra(URL_LOGIN, signConfig.getLoginUrl());
		intent.putExtra(URL_LOGIN_RESULT, signConfig.getLoginResultUrl());
		intent.putExtra(URL_LOGIN_COMPLETE, signConfig.getLoginCompleteUrl());
		intent.putExtra(URL_SIGN_UP, signConfig.getSignUpUrl());
		intent.putExtra(URL_FIND_EMAIL, signConfig.getFindEmailUrl());
		intent.putExtra(URL_FIND_PASSWORD, signConfig.getFindPasswordUrl());
		intent.putExtra(URL_MODIFY_PASSWORD, signConfig.getModifyPasswordUrl());
		intent.putExtra(URL_MODIFY_MOBILE, signConfig.getModifyPhoneNumberUrl());
		intent.putExtra(URL_POLICY, signConfig.getPolicyUrl());
		intent.putExtra(URL_STIPULATION, signConfig.getStipulationUrl());
		intent.putExtra(GAME_CODE, gameCode);
		intent.putExtra(DOMAIN, signConfig.getDomain());
		
		return intent;
	}

	private SignConfiguration getConfiguration(Map<String, String> gmc2) {
		
		// All twelve keys (eleven URLs plus domain) must be present and non-null, or the method
		// returns null. Empty strings are accepted as values.
		SignConfiguration config = null;
		
		String loginUrl = gmc2.get(SignImpl.URL_LOGIN);
		if(loginUrl != null) {
			String loginResultUrl = gmc2.get(SignImpl.URL_LOGIN_RESULT);
			if(loginResultUrl != null) {
				String loginCompleteUrl = gmc2.get(SignImpl.URL_LOGIN_COMPLETE);
				if(loginCompleteUrl != null) {
					String signUpUrl = gmc2.get(SignImpl.URL_SIGN_UP);
					if(signUpUrl != null) {
						String findEmailUrl = gmc2.get(SignImpl.URL_FIND_EMAIL);
						if(findEmailUrl != null) {
							String findPasswordUrl = gmc2.get(SignImpl.URL_FIND_PASSWORD);
							if(findPasswordUrl != null) {
								String modifyPasswordUrl = gmc2.get(SignImpl.URL_MODIFY_PASSWORD);
								if(modifyPasswordUrl != null) {
									String modifyPhoneNumberUrl = gmc2.get(SignImpl.URL_MODIFY_MOBILE);
									if(modifyPhoneNumberUrl != null) {
										String refreshTokenUrl = gmc2.get(SignImpl.URL_REFRESH_TOKEN);
										if(refreshTokenUrl != null) {
											String policyUrl = gmc2.get(SignImpl.URL_POLICY);
											if(policyUrl != null) {
												String stipulationUrl = gmc2.get(SignImpl.URL_STIPULATION);
												if(stipulationUrl != null) {
													String domain = gmc2.get(SignImpl.DOMAIN);
													if (domain != null) {
														config = new SignConfiguration();
														config.setLoginUrl(loginUrl);
														config.setLoginResultUrl(loginResultUrl);
														config.setLoginCompleteUrl(loginCompleteUrl);
														config.setSignUpUrl(signUpUrl);
														config.setFindEmailUrl(findEmailUrl);
														config.setFindPasswordUrl(findPasswordUrl);
														config.setModifyPasswordUrl(modifyPasswordUrl);
														config.setModifyPhoneNumberUrl(modifyPhoneNumberUrl);
														config.setPolicyUrl(policyUrl);
														config.setStipulationUrl(stipulationUrl);
														config.setRefreshTokenUrl(refreshTokenUrl);
														config.setDomain(domain);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return config;
	}

}
