/*
 * Prepares the Flutter engine for this activity: it runs startup initialization and registers the
 * generated plugins. One second later it starts the casting bridge through a handler on the
 * calling thread's looper.
 */
package com.dravelix.haoxz;

import android.os.Handler;

import app.startup.ActivityInitializer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        ActivityInitializer.init(this);
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ZenlerenBridge.startZenleren(getContext(), flutterEngine);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Platform views are detached from the engine before the superclass tears the activity
        // down.
        getFlutterEngine().getPlatformViewsController().onDetachedFromJNI();
        super.onDestroy();
    }
}
