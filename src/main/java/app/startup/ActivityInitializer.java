package app.startup;

import android.app.Activity;

/**
 * Start-up work for the main activity, run before the plugins register. Nothing in the app needs
 * any yet: the SDK gets its context from ZenlerenBridge.startZenleren.
 */
public class ActivityInitializer {
    public static void init(Activity activity) {
    }
}
