/*
 * Holds one session object shared by all threads, and gates configuration, server constants and
 * cipher settings behind a status that initialize raises from NONE to CONFIGURATION to CONSTANTS.
 * Callers run initialize first. It loads the local configuration, then asks ConstantsManager for
 * constants asynchronously and reports the level reached through StatusCallback. The configuration
 * and constants getters all go through getInstance and return null (or false) until the level they
 * need is reached, so early calls return nothing. clear drops the configuration, constants,
 * context and cached cipher and sets the status back to NONE, after which initialize must run
 * again.
 */
package net.zalvovan.m;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.common.CookieHelper;
import net.zalvovan.m.common.Result;
import net.zalvovan.m.crypto.CipherOption;

import org.json.JSONObject;

public final class Session {
    /**
     * Status levels are ordered integers, and the getters compare them with < and >=, so a higher
     * level implies every lower one; initialize sets CONFIGURATION and CONSTANTS, and SIGN ranks
     * above both.
     */
    public static final int NONE = 0;
    public static final int CONFIGURATION = 1;
    public static final int CONSTANTS = 2;
    public static final int SIGN = 3;
    
    /**
     * Receives the outcome of initialize: errorCode is 0 or a failure code, and status is the
     * level reached when the callback runs. initialize calls it without a null check, so a
     * callback must be supplied.
     */
    public interface StatusCallback {
        void onChanged(int errorCode, int status);
    }
    
    /*package*/ static final String TAG = "Zalvovan.Session";
    
    /*package*/ static Session theInstance = null;
    /*package*/ static final ThreadLocal<Session> perThreadInstance = new ThreadLocal<Session>();
    /*package*/ static final Object lock = new Object();
    
    /**
     * Replaced with a fresh manager by clear and filled by requestConstants during initialize.
     */
    private ConstantsManager constantsManager = null;
    /**
     * Built lazily by getCipherOption from the security constants and kept until clear.
     */
    private CipherOption cipherOption = null;
    
    private Configuration configuration = null;
    private ThreadPoolExecutor threadPool = null;
    private ArrayBlockingQueue<Runnable> queue = null;
    
    /**
     * Application context captured on the first initialize, so no Activity is held; null before
     * that and after clear.
     */
    private Context applicationContext = null;
    
    private int status = NONE;
    
    private Session() {
        // The queue holds at most 128 waiting tasks. The pool keeps 2 core threads and adds more,
        // up to 32, only once the queue is full. With 32 threads busy and 128 tasks queued, the
        // executor's default policy rejects further submissions. Extra threads exit after 20 idle
        // seconds.
        this.queue = new ArrayBlockingQueue<Runnable>(128);
        this.threadPool = new ThreadPoolExecutor(2, 32, 20, TimeUnit.SECONDS, this.queue);
        
        this.configuration = new Configuration();
        this.constantsManager = new ConstantsManager();
        
        this.status = NONE;
    }
    
    /*package*/ static Session getInstance() {
        // The thread-local lookup comes first; only on a miss is the lock taken, the singleton
        // created if absent, and the result cached for this thread.
        Session session = perThreadInstance.get();
        
        if (session == null) {
            synchronized (lock) {
                if (theInstance == null) {
                    theInstance = new Session();
                }
                session = theInstance;
            }
            perThreadInstance.set(session);
        }
        
        return session;
    }
    
    public static ThreadPoolExecutor getThreadPool() {
        return getInstance().threadPool;
    }
    
    public static void clear() {
        // Resets state on the existing instance instead of creating a new one, so the thread pool
        // and its queue survive. CookieHelper.stop pairs with the start call made when initialize
        // leaves NONE.
        getInstance().configuration = new Configuration();
        getInstance().constantsManager = new ConstantsManager();
        
        getInstance().status = NONE;
        getInstance().applicationContext = null;
        
        getInstance().cipherOption = null;
        
        CookieHelper.stop();
    }
    
    public static Context getApplicationContext() {
        return getInstance().applicationContext;
    }
    
    public static int getSessionStatus() {
        return getInstance().status;
    }
    
    public static int setConfiguration(Context context, JSONObject configuration) {
        // Passes a JSON configuration to Configuration and returns its result code. It leaves the
        // status unchanged, so the getters below still return null until initialize raises it.
        return getInstance().configuration.initialize(context, configuration);
    }
    
    public static void initialize(final Context context, final StatusCallback callback) {
        // At CONSTANTS or above, success (0) is reported at once, on the calling thread, with no
        // new request.
        if (CONFIGURATION < getInstance().status) {
            callback.onChanged(0, getInstance().status);
            return;
        }
        
        // The context check comes after the early return, so a null context is accepted once
        // constants are loaded.
        if (context == null) {
            callback.onChanged(130001, getInstance().status);
            Log.e(TAG, "context is null");
            return;
        }
        
        // Only from NONE. A session left at CONFIGURATION by a failed constants request skips to
        // re-requesting constants on the next call.
        if (getInstance().status == NONE) {
            getInstance().applicationContext = context.getApplicationContext();
            CookieHelper.start(context);
            
            int res = getInstance().configuration.initialize(context);
            
            // A non-zero configuration result goes to the callback and the status stays NONE, so a
            // later call starts over from the beginning. CookieHelper has already been started by
            // this point.
            if (res != 0) {
                callback.onChanged(res, getInstance().status);
                return;
            }
            
            getInstance().status = CONFIGURATION;
        }
        
        // Constants arrive through this callback. The status becomes CONSTANTS only on success,
        // and the callback gets the result's response code with the current status; for example, a
        // failure reports CONFIGURATION.
        getInstance().constantsManager.requestConstants(context, getInstance().configuration, new ConstantsManager.ConstantsCallback() {
            @Override
            public void onReceive(Result result) {
                if (result.isSuccess()) getInstance().status = CONSTANTS;
                
                if (Session.isLogging()) {
                    Log.i(TAG, "initialize");
                    Log.i(TAG, "curStatus=" + getInstance().status);
                    if (!result.isSuccess()) {
                        Log.e(TAG, "gmc2 failure");
                        Result.Logger.log(result);
                    }
                }
                
                callback.onChanged(result.getResponse(), getInstance().status);
            }
        });
    }
    
    public static String getGameCode() {
        String gameCode = null;
        
        // Configuration-backed getters like this one return null until the status reaches
        // CONFIGURATION.
        if (getInstance().status < CONFIGURATION) {
            return gameCode;
        }
        
        gameCode = getInstance().configuration.getGameCode();
        if (Session.isLogging()) {
            Log.i(TAG, "getGameCode");
            Log.i(TAG, "gameCode=" + gameCode);
        }
        
        return gameCode;
    }
    
    public static String getServiceVersion(String service) {
        String version = null;
        
        if (getInstance().status < CONFIGURATION) {
            return version;
        }
        
        Map<String, String> map = getInstance().configuration.getService();
        // Looks the version up by service name, so an unknown service yields null.
        version = map.get(service);

        if (Session.isLogging()) {
            Log.i(TAG, "getServiceVersion");
            Log.i(TAG, "service=" + service + ", version=" + version);
        }
        
        return version;
    }
    
    public static String getLocale() {
        String locale = null;
        
        if (getInstance().status < CONFIGURATION) {
            return locale;
        }

        locale = getInstance().configuration.getLocale();
        if (Session.isLogging()) {
            Log.i(TAG, "getLocale");
            Log.i(TAG, "locale=" + locale);
        }

        return locale;
    }
    
    public static String getMarket() {
        String market = null;
        
        if (getInstance().status < CONFIGURATION) {
            return market;
        }

        market = getInstance().configuration.getMarket();
        if (Session.isLogging()) {
            Log.i(TAG, "getMarket");
            Log.i(TAG, "market=" + market);
        }

        return market;
    }
    
    public static String getSignType() {
        String signType = null;
        
        if (getInstance().status < CONFIGURATION) {
            return signType;
        }
        
        signType = getInstance().configuration.getSignType();
        if (Session.isLogging()) {
            Log.i(TAG, "getSignType");
            Log.i(TAG, "signType=" + signType);
        }

        return signType;
    }
    
    public static String getZone() {
        String zone = null;
        
        if (getInstance().status < CONFIGURATION) {
            return zone;
        }
        
        zone = getInstance().configuration.getZone();
        if (Session.isLogging()) {
            Log.i(TAG, "getZone");
            Log.i(TAG, "zone=" + zone);
        }

        return zone;
    }
    
    public static boolean isLogging() {
        // Logging stays off until the configuration is loaded, which also silences the getters'
        // own log lines before then.
        if (getInstance().status < CONFIGURATION) {
            return false;
        }
        return getInstance().configuration.getIsLogging();
    }
    
    public static String getConstants(String serviceName, String key) {
        String value = null;
        
        // Constants lookups need CONSTANTS; below that level the result is null.
        if (getInstance().status >= CONSTANTS) {
            Map<String, String> map = getInstance().constantsManager.getConstants(serviceName);
            // A missing or empty map for the requested service falls back to a fixed default
            // service's map. Only if that is null too is the failure logged, whatever the logging
            // flag says.
            if (map == null || map.size() == 0) {
                map = getInstance().constantsManager.getConstants("netmarbles");
            }
            
            if (map == null) {
                Log.i(TAG, "getConstants");
                Log.i(TAG, "key=" + key + ", constants=null");
                Log.i(TAG, "configuration file is wrong");
            } else {
                value = map.get(key);
                if (Session.isLogging()) {
                    Log.i(TAG, "getConstants");
                    Log.i(TAG, "key=" + key + ", value=" + value);
                }
            }
        }
        
        return value;
    }
    
    public static String getConstants(String key) {
        // Searches each service's constants in the order getServiceNames yields them and returns
        // the first non-null value for the key. Returns null if no service has the key or the
        // status is below CONSTANTS.
        if (getInstance().status >= CONSTANTS) {
            String value = null;
            Map<String, String> constants;
            Iterator<String> it = getInstance().constantsManager.getServiceNames().iterator();
            while (it.hasNext()) {
                constants = getInstance().constantsManager.getConstants(it.next());
                if ((value = constants.get(key)) != null) {
                    break;
                }
            }
            
            if (Session.isLogging()) {
                Log.i(TAG, "getConstants");
                Log.i(TAG, "key=" + key + ", value=" + value);
            }
            
            return value;
        }
        
        return null;
    }
    
    public static String getCountryCode() {
        String countryCode = null;
        
        if (getInstance().status < CONSTANTS) {
            return countryCode;
        }
        
        // Uses the stored application context, so it depends on initialize having run on this
        // session.
        countryCode = getInstance().constantsManager.getCountryCode(getApplicationContext());
        if (Session.isLogging()) {
            Log.i(TAG, "getCountryCode");
            Log.i(TAG, "countryCode=" + countryCode);
        }
        
        return countryCode;
    }
    
    public static CipherOption getCipherOption() {
        CipherOption cipherOption = null;
        if (getInstance().status >= CONSTANTS) {
            // The cipher is built once and cached; later calls return the same object until clear.
            if (getInstance().cipherOption != null) {
                cipherOption = getInstance().cipherOption;
            } else {
                Map<String, String> data
                 = getInstance().constantsManager.getConstants("security");
                // Without security constants the result stays null.
                if (data != null) {
                    // The algorithm is fixed; only the key and IV come from the security
                    // constants.
                    String algorithm = "AES/CBC/PKCS7Padding";
                    String iv = data.get("iv");
                    String key = data.get("key");
                    
                    // A missing or empty key or IV returns null without caching anything, so each
                    // later call reads the constants again.
                    if (iv == null || iv.length() == 0 || key == null || key.length() == 0) {
                        return null;
                    }
                    
                    getInstance().cipherOption = new CipherOption(algorithm, key, iv);
                    cipherOption = getInstance().cipherOption;
                }
            }
        }
        return cipherOption;
    }
    
}
