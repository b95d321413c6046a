// A stand-in for the app's Dart side (the Flutter screens are not in this repository): it starts
// MainActivity under Robolectric, then plays the channel calls a file lists, one a line:
//   tv ARGS...                 start a stand-in TV (tv.StandInTv's arguments)
//   wait SECONDS               keep the main looper running in step with real time
//   vibrate MILLISECONDS       call "vibrate" on the "vibrate" channel
//   METHOD [JSON]              call METHOD on "FlutterZenleRenChannel" with the JSON argument
// It prints every call the Java side makes back, every error answer, and what the vibrator did.
// Lines starting with # are comments. Usage: dart.DartSide CALLS_FILE
package dart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.dravelix.haoxz.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DartSide {
    public static void main(String[] args) {
        System.setProperty("dart.calls", args[0]);
        System.exit(JUnitCore.runClasses(DartSide.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("dart.calls")));
        List<String> app = new ArrayList<>();
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("tv")) {
                tv.StandInTv.start(java.util.Arrays.copyOfRange(words, 1, words.length));
            } else if (!line.isBlank() && !line.startsWith("#")) {
                app.add(line.trim());
            }
        }
        BinaryMessenger dart = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor().getDartMessenger();
        new MethodChannel(dart, "FlutterZenleRenChannel").setMethodCallHandler((call, result) -> {
            System.out.println("<- " + call.method + (call.arguments == null ? "" : " " + call.arguments));
            result.success(null);
        });
        runFor(1200);
        for (String line : app) {
            System.out.println("-> " + line);
            String[] parts = line.split("\\s+", 2);
            Object argument = parts.length < 2 ? null : toJava(new JSONArray("[" + parts[1] + "]").get(0));
            if (parts[0].equals("wait")) {
                runFor((long) (Double.parseDouble(parts[1]) * 1000));
                continue;
            }
            boolean vibrate = parts[0].equals("vibrate");
            new MethodChannel(dart, vibrate ? "vibrate" : "FlutterZenleRenChannel").invokeMethod(parts[0], argument,
                    new MethodChannel.Result() {
                        @Override
                        public void error(String code, String message, Object details) {
                            System.out.println("<- error " + code + ": " + message);
                        }

                        @Override
                        public void notImplemented() {
                            System.out.println("<- not implemented");
                        }
                    });
            if (vibrate) {
                Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                System.out.println("<- vibrator " + (shadowOf(vibrator).isVibrating() ? "vibrating for " : "still, ")
                        + shadowOf(vibrator).getMilliseconds() + " ms");
            }
            runFor(100);
        }
    }

    private static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (java.util.Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * Runs the main looper for ms of real time, its clock moving with the wall clock.
     */
    private static void runFor(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
