/*
 * Answers Flutter method-channel calls by running the device's vibrator for the requested time.
 */
package vibrate;

import android.os.Vibrator;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Serves "vibrate": the argument is the duration in milliseconds.
 */
public class VibrateHandler implements MethodChannel.MethodCallHandler {
    private final Vibrator vibrator;

    public VibrateHandler(Vibrator vibrator) {
        this.vibrator = vibrator;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("vibrate")) {
            // The argument is read as any Number, so an int or a long from the Dart side both
            // work. The call is answered with null once vibrate has been called.
            vibrator.vibrate(((Number) call.arguments).longValue());
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
