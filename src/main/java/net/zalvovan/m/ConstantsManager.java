/*
 * Fetches the GMC2 constants of each service named in Configuration, one request at a time, and
 * keeps them per service. requestConstants walks an iterator over the service names. request makes
 * one GMC2Controller call; its listener stores the answer and calls request again with the same
 * iterator. The next service is therefore asked only after the previous one has answered, and the
 * chain stops at the first failure.
 */
package net.zalvovan.m;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.GMC2Controller;
import net.zalvovan.m.gmc2.GMC2Result;
import net.zalvovan.m.gmc2.OnGetGMC2Listener;
import net.zalvovan.m.gmc2.SettingConfig;

/**
 * The GMC2 constants of every configured service, fetched one service after another from the
 * configuration's GMC2 server.
 */
final class ConstantsManager {
    public interface ConstantsCallback {
        void onReceive(Result result);
    }
    
    /**
     * Keyed by service name in fetch order; it is written from the GMC2 listener callbacks, so
     * reads and writes lock on the map.
     */
    private final Map<String, Map<String, String>> constants = new LinkedHashMap<String, Map<String, String>>();
    
    /**
     * The callback gets success once every service has answered, or the first failure.
     */
    public void requestConstants(Context context, Configuration configuration, ConstantsCallback callback) {
        request(context, configuration, configuration.getService().keySet().iterator(), callback);
    }
    
    private void request(final Context context, final Configuration configuration, final Iterator<String> services, final ConstantsCallback callback) {
        // An exhausted iterator ends the chain with code 0; this includes a configuration with no
        // services.
        if (!services.hasNext()) {
            callback.onReceive(new GMC2Result(0, "success"));
            return;
        }
        
        final String service = services.next();
        // The version comes from the service map, while locale and zone are the same for every
        // service.
        SettingConfig config = new SettingConfig(service, configuration.getLocale(), configuration.getService().get(service), configuration.getZone());
        GMC2Controller.getGMC2(context, configuration.getGMC2Url(), config, new OnGetGMC2Listener() {
            @Override
            public void onGetGMC2(Result result, Map<String, String> map) {
                // On failure the remaining services are never requested, and constants already
                // stored stay in the map.
                if (!result.isSuccess()) {
                    callback.onReceive(result);
                    return;
                }
                synchronized (constants) {
                    constants.put(service, map);
                }
                // Calling request again with the same iterator moves on to the next service. For
                // example, with services a and b, a's answer starts b's request, and b's answer
                // leads to the success callback.
                request(context, configuration, services, callback);
            }
        });
    }
    
    /**
     * null until that service's constants have arrived.
     */
    public Map<String, String> getConstants(String service) {
        synchronized (constants) {
            return constants.get(service);
        }
    }
    
    public Set<String> getServiceNames() {
        return constants.keySet();
    }
    
    public String getCountryCode(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }
}
