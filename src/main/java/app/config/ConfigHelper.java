/*
 * Wraps one SharedPreferences file behind a process-wide singleton that init creates once; the
 * getters and setters read and write it directly.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved settings, kept in SharedPreferences.
 */
public class ConfigHelper {
    /**
     * Null until init runs; ConferenceConfig checks for that before reading.
     */
    private static ConfigHelper instance;
    private final SharedPreferences prefs;

    private ConfigHelper(Context context) {
        prefs = context.getSharedPreferences("zenleren_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            // The application context is kept, not the activity passed in, and only the first init
            // creates the instance.
            instance = new ConfigHelper(context.getApplicationContext());
        }
    }

    public static ConfigHelper getInstance() {
        return instance;
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        // apply writes to disk asynchronously; a getString right after already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
