/*
 * Posts game log maps as JSON to a game_log_url that is resolved once and cached in a static field
 * shared by every call. Two sendGameLog overloads resolve it from Session constants, using either
 * the default lookup or a service name that falls back to "netmarbles", and the third asks
 * GMC2Controller using a SettingConfig. While the URL is still null each call starts a resolution
 * and sends only once it arrives; after that, calls send directly. A cached "about:blank" turns
 * sending off without triggering another lookup. getTrackingId separately keeps a random ID in
 * storage.
 */
package net.zalvovan.m.log;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.JsonHelper;
import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.GMC2Controller;
import net.zalvovan.m.gmc2.OnGetGMC2Listener;
import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.push.network.NetworkConnector;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NMLog {
    public static final String VERSION = "1.0.3_r1";
    private static final String TAG = "NMLog";
    private static String gameLogUrl;
    /**
     * Set from the zone on each SettingConfig call, and used only to decide whether a missing URL
     * is logged.
     */
    private static boolean isReal=true;
    private static final String URL_BLANK="about:blank";
    private static final String  URL_GAME_LOG = "game_log_url" ;
    public static String getVersion() {
        return VERSION;
    }
    /**
     * Reuses the stored ID when it is non-empty; otherwise it saves a new random UUID with its
     * four dashes removed, leaving 32 hex characters.
     */
    public static String getTrackingId() {
        SDCardCommonFileStorage storage = new SDCardCommonFileStorage();
        String trackingId = storage.loadTrackingId();
        if (trackingId == null || trackingId.length() == 0) {
            trackingId = UUID.randomUUID().toString().replace("-", "");
            storage.saveTrackingId(trackingId);
        }
        return trackingId;
    }

    /**
     * 넷마블 SDK를 사용하는 경우 게임 로그 전송시에 사용하는 메소드
     * Session을 통해서 game_log_url 값을 가져와서 게임로그를 보낸다.
     *
     * @param context Context
     * @param params  전송할 게임 로그 (JSON으로 변환되어 전송된다.)
     */
    public static void sendGameLog(final Context context, final Map<String, Object> params) {
        // On this first path the log is sent only from the callback once the session has reached
        // the constants stage.
        if (gameLogUrl == null) {

            Session.initialize(context, new Session.StatusCallback() {

                @Override
                public void onChanged(int result, int status) {
                    if (Session.CONSTANTS <= status) {
                        gameLogUrl = Session.getConstants(URL_GAME_LOG);
                        if (gameLogUrl != null && !gameLogUrl.equals(URL_BLANK))
                            send(params);
                    }
                }

            });
            // Reads the URL right after initialize so the cache fills if constants are already
            // available; this line itself sends nothing.
            gameLogUrl = Session.getConstants(URL_GAME_LOG);
        } else if(!gameLogUrl.equals(URL_BLANK)){
        	send(params);
        }
    }


    /**
     * Same flow as the overload above, but looks the URL up under serviceName, or under
     * "netmarbles" when it is null.
     */
    public static void sendGameLog(final Context context, final Map<String, Object> params, final String serviceName) {
        if (gameLogUrl == null) {
        	Session.initialize(context, new Session.StatusCallback(){		
				
				@Override
				public void onChanged(int result, int status) {
		    	    if (Session.CONSTANTS <= status) { 
                        if(serviceName==null){
                            gameLogUrl = Session.getConstants("netmarbles", URL_GAME_LOG);
                        }else
		    	    	 gameLogUrl = Session.getConstants(serviceName, URL_GAME_LOG);
                         if (gameLogUrl != null && !gameLogUrl.equals(URL_BLANK))
                             send(params);
		    	    }
				}
        		
        	});
            if(serviceName==null){
                gameLogUrl = Session.getConstants("netmarbles", URL_GAME_LOG);
            }else
        	 gameLogUrl = Session.getConstants(serviceName, URL_GAME_LOG);

        } else if(!gameLogUrl.equals(URL_BLANK)){
        	send(params);
        }
    }



    /**
     * 넷마블 SDK를 사용하지 않는 경우 game Log 전송시 사용하는 메소드
     * 매개변수 중 SettingConfig를 통해서 GMC2로 부터 game_log_url을 가져와서 전송한다.
     *
     * @param context       Context
     * @param params        전송할 게임 로그 (JSON으로 변환되어 전송된다.)
     * @param settingConfig GMC 2에서 Key값을 가져 오는데 필요한 설정
     */
    public static void sendGameLog(Context context, Map<String, Object> params, SettingConfig settingConfig) {

        // settingConfig and its zone must be non-null; any zone other than "real" enables the
        // missing-URL error log.
        if (!settingConfig.zone.equals("real")) {
            isReal = false;
        } else {
            isReal = true;
        }

        // A null constants map sends nothing and only logs in non-real zones; otherwise the URL is
        // cached and, unless blank, the log is sent.
        OnGetGMC2Listener gmcListener = new OnGetGMC2Listener() {
            @Override
            public void onGetGMC2(Result result, Map<String, String> constants) {
                if (constants == null) {
                    if (!isReal) {
                        Log.e(TAG, "game_log_url is null");
                    }
                } else {
                    gameLogUrl = constants.get(URL_GAME_LOG);
                    if (gameLogUrl != null && !gameLogUrl.equals(URL_BLANK))
                        send(params);
                }
            }
        };

        // GMC2 is queried only while no URL is cached.
        if (gameLogUrl == null) {
            GMC2Controller.getGMC2(context, settingConfig, gmcListener);
        } else if(!gameLogUrl.equals(URL_BLANK)){
        	send(params);
        }
    }




    /**
     * Each call starts its own thread; the isLogging flag is read on the caller's thread before
     * the thread starts.
     */
    private static void send(final Map<String, Object> params) {
        Log.i(TAG, "NMLog send - 1");
        final boolean isLogging = Session.isLogging();
        final Thread httpThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // gameLogUrl is read when the thread runs, not when send was called.
                NetworkConnector connector = new NetworkConnector(gameLogUrl,"POST", "utf-8");

                try {

                    // The request carries a single form field "body" holding the JSON text; a
                    // failed conversion, cast or request is caught below and only its stack trace
                    // is printed.
                    JSONObject jsonObject = (JSONObject) JsonHelper.toJSON(params);

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("body", jsonObject.toString());
                    if(isLogging)
                    Log.d(TAG, "body=" + jsonObject.toString());

                    HttpResponse response = connector.execute(param);
                    // The response is read fully but used only for the debug log.
                    String result = EntityUtils.toString(response.getEntity());

                    if(isLogging)
                    Log.d(TAG, "response : " + result);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        httpThread.start();
    }
}
