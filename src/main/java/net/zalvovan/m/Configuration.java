/*
 * Loads the SDK settings from the app's res/xml/configuration.xml, or from a JSON object of the
 * same shape, into fields read through the getters. The XML initialize flattens the file into
 * JSON: the attributes of every non-service element land at the top level, and each service
 * element adds name to version under services. It then calls the JSON initialize, which does the
 * field assignment. Both return 0 on success and CONFIGURATION_ERROR otherwise, logging the cause.
 */
package net.zalvovan.m;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * The SDK settings of the application, read from its res/xml/configuration.xml: the root element's
 * attributes and one service element (name, version) per service whose constants are used.
 */
public final class Configuration {
    /*package*/ static final String TAG = "Zalvovan.Configuration";
    
    /**
     * Returned by both initialize methods on any failure; success is 0.
     */
    private static final int CONFIGURATION_ERROR = 110001;
    
    private String gameCode = null;
    /**
     * LinkedHashMap keeps services in listing order, which ConstantsManager follows when it
     * fetches their constants one by one.
     */
    private Map<String, String> service = new LinkedHashMap<String, String>();
    private String locale = null;
    private String market = null;
    private String signType = null;
    private String zone = null;
    /**
     * Stays false unless the configuration sets logging.
     */
    private boolean isLogging = false;
    private String gmc2Url = null;
    
    /**
     * Returns 0, or CONFIGURATION_ERROR when the file is missing or incomplete.
     */
    public int initialize(Context context) {
        // getIdentifier returns 0 when the app has no xml/configuration resource.
        int id = context.getResources().getIdentifier("configuration", "xml", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "configuration file is missing");
            return CONFIGURATION_ERROR;
        }
        
        JSONObject json = new JSONObject();
        JSONObject services = new JSONObject();
        XmlResourceParser parser = context.getResources().getXml(id);
        try {
            // Only START_TAG events matter; attribute values are read from the tag the parser is
            // on.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("service")) {
                    // Each service element adds name to version; a repeated name keeps the last
                    // version.
                    services.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "version"));
                } else {
                    // Attributes of any non-service element, not just the root, are merged at the
                    // top level; a later element with the same attribute name overwrites the
                    // earlier one.
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        json.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                }
            }
            json.put("services", services);
        } catch (Exception e) {
            Log.e(TAG, "configuration file is wrong", e);
            return CONFIGURATION_ERROR;
        } finally {
            // The parser is closed on every path, the error return included.
            parser.close();
        }
        
        // Both entry points go through the JSON initialize, so the same required-key checks apply
        // to either.
        return initialize(context, json);
    }
    
    public int initialize(Context context, JSONObject configuration) {
        try {
            // A missing required key makes getString throw, and CONFIGURATION_ERROR is returned;
            // fields assigned before the failing key keep their new values.
            gameCode = configuration.getString("gameCode");
            locale = configuration.getString("locale");
            market = configuration.getString("market");
            signType = configuration.getString("signType");
            zone = configuration.getString("zone");
            // optBoolean accepts true or the string "true", which matters because XML attributes
            // arrive as strings; anything else, or no value, gives false.
            isLogging = configuration.optBoolean("logging");
            gmc2Url = configuration.getString("gmc2Url");
            
            JSONObject services = configuration.getJSONObject("services");
            // A new map replaces the old one, so a second initialize keeps no services from the
            // first.
            service = new LinkedHashMap<String, String>();
            Iterator<String> names = services.keys();
            while (names.hasNext()) {
                String name = names.next();
                service.put(name, services.getString(name));
            }
        } catch (JSONException e) {
            Log.e(TAG, "configuration is wrong", e);
            return CONFIGURATION_ERROR;
        }
        return 0;
    }
    
    public String getGameCode() {
        return gameCode;
    }
    
    /**
     * Service name to version, in the order the configuration lists them.
     */
    public Map<String, String> getService() {
        return service;
    }
    
    public String getLocale() {
        return locale;
    }
    
    public String getMarket() {
        return market;
    }
    
    public String getSignType() {
        return signType;
    }
    
    public String getZone() {
        return zone;
    }
    
    public boolean getIsLogging() {
        return isLogging;
    }
    
    public String getGMC2Url() {
        return gmc2Url;
    }
}
