package app.auth.im;

import app.config.ConfigHelper;

import org.json.JSONObject;

/**
 * The cloud servers' addresses. None has a default: they come from the verify data's server list,
 * the IM server lookup and the conference-server option, and are kept in ConfigHelper.
 */
public class ConferenceConfig {
    /**
     * The conference server that the IM link and push player call.
     */
    public static String serverUrl;
    /**
     * The IM server, as host:port.
     */
    public static String server;
    public static String report;
    public static String gslb;
    public static String imdns;
    public static String ad;
    public static String adEngine;
    public static String deviceMgr;
    public static String pin;
    public static String shortUrl;

    static {
        ConfigHelper helper = ConfigHelper.getInstance();
        if (helper != null) {
            JSONObject saved = new JSONObject();
            try {
                saved = new JSONObject(helper.getString("conference_config", "{}"));
            } catch (Exception ignored) {
            }
            serverUrl = saved.optString("serverUrl", null);
            report = saved.optString("report", null);
            gslb = saved.optString("gslb", null);
            imdns = saved.optString("imdns", null);
            ad = saved.optString("ad", null);
            adEngine = saved.optString("adEngine", null);
            deviceMgr = saved.optString("deviceMgr", null);
            pin = saved.optString("pin", null);
            shortUrl = saved.optString("shortUrl", null);
        }
    }

    /**
     * Takes a new server list into use: kept for the next start.
     */
    public static void apply() {
        save();
    }

    public static void save() {
        try {
            JSONObject json = new JSONObject().put("serverUrl", serverUrl).put("report", report).put("gslb", gslb)
                    .put("imdns", imdns).put("ad", ad).put("adEngine", adEngine).put("deviceMgr", deviceMgr)
                    .put("pin", pin).put("shortUrl", shortUrl);
            ConfigHelper.getInstance().putString("conference_config", json.toString());
        } catch (Exception ignored) {
        }
    }
}
