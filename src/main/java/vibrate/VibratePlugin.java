/*
 * Exposes the device vibrator to Dart on the "vibrate" method channel. On attach it wraps the
 * system Vibrator service in a VibrateHandler and sets that as the channel's call handler. On
 * detach it unregisters the handler and drops the channel.
 */
package vibrate;

import android.content.Context;
import android.os.Vibrator;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class VibratePlugin implements FlutterPlugin{

    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context applicationContext = binding.getApplicationContext();

        BinaryMessenger messenger = binding.getBinaryMessenger();

        Vibrator vibrator = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);

        VibrateHandler handler = new VibrateHandler(vibrator);

        channel = new MethodChannel(messenger, "vibrate");

        channel.setMethodCallHandler(handler);

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Once the handler is cleared, the engine stops routing further calls to it.
        channel.setMethodCallHandler(null);
        channel = null;
    }
}
