// A stand-in for Flutter's PlatformViewsController: no platform views exist here, so detaching
// from the native side releases nothing.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    public void onDetachedFromJNI() {
    }
}
