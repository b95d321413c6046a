/*
 * Checks under Robolectric that a vibrate call sent over the Flutter method channel reaches the
 * registered plugin. The plugin runs the system vibrator for the duration sent and answers
 * success.
 */
package vibrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibratePluginTest {
    @Test
    public void vibrateCallFromDartVibratesForTheDurationSent() {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        // Plugins must be registered on this engine before the call is sent, or no handler answers
        // on the vibrate channel.
        GeneratedPluginRegistrant.registerWith(engine);
        // The assertions follow invokeMethod with no waiting, so they rely on both the reply and
        // the vibration having happened before it returns.
        List<String> answers = new ArrayList<>();
        new MethodChannel(engine.getDartExecutor().getDartMessenger(), "vibrate")
                .invokeMethod("vibrate", 300, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answers.add("success");
                    }
                });
        // The Robolectric shadow records the last request made to the system vibrator, which here
        // should be the 300 ms sent.
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
        assertEquals(List.of("success"), answers);
    }
}
