package app.startup;

import android.app.Activity;

import app.config.ConfigHelper;

/**
 * Start-up work for the main activity, run before the plugins register: the SDK's saved settings
 * are ready from the first screen on.
 */
public class ActivityInitializer {
    public static void init(Activity activity) {
        ConfigHelper.init(activity);
    }
}
