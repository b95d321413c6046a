/*
 * Starts MainActivity under Robolectric, takes its engine's Dart messenger, and plays the Dart
 * side of the FlutterZenleRenChannel. call sends a method to Java and records the reply in
 * answers, while a handler on the same channel records in fromJava every method Java invokes back.
 * Two StandInTv instances, one on a DLNA port and one on a key-1 v2 port, are started once and
 * shared by all tests through static fields. Waiting mixes real sleeps for the TVs with advances
 * of the main looper's clock for the app.
 */
package com.dravelix.haoxz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import tv.StandInTv;

/**
 * Each channel call as the Dart side makes it, through the engine MainActivity configured, against stand-in
 * TVs on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static StandInTv dlnaTv;
    private static StandInTv key1Tv;
    private final List<String> fromJava = new CopyOnWriteArrayList<>();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private BinaryMessenger dart;

    @Before
    public void startApp() throws Exception {
        // The static check starts the TVs only for the first test; later tests reuse them, so TV
        // state carries over from one test to the next.
        if (dlnaTv == null) {
            dlnaTv = StandInTv.start("--name", "Hall DLNA", "--dlna-port", "47400");
            key1Tv = StandInTv.start("--name", "Hall Key1", "--v2-port", "47401");
        }
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine()
                .getDartExecutor().getDartMessenger();
        // Java's calls to Dart arrive here as "method arguments" strings, in which connect and the
        // tests look for titles and onDidConnect.
        new MethodChannel(dart, "FlutterZenleRenChannel").setMethodCallHandler((call, result) ->
                fromJava.add(call.method + " " + call.arguments));
    }

    private void call(String method, Object argument) {
        // Each reply is written down as "success", as "error" with its message, or as
        // "notImplemented".
        new MethodChannel(dart, "FlutterZenleRenChannel").invokeMethod(method, argument, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add("success");
            }

            @Override
            public void error(String code, String message, Object details) {
                answers.add("error " + message);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        });
    }

    /** MainActivity starts the bridge one second after the engine. */
    private static void waitForBridge() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 300 rounds of 50 ms real sleep followed by 50 ms of looper time, then asserts
        // a final time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the app take in what the TV reports, as a user waits between taps. */
    private static void pauseFor(long ms) throws InterruptedException {
        // Uses wall-clock time, so the TVs really run for ms while the looper keeps advancing.
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() >= end);
    }

    /** Searches, then connects to the TV the list shows under name, as zenlerenConnect does. */
    private void connect(String name) throws InterruptedException {
        waitForBridge();
        call("zenlerenSearch", null);
        await(() -> fromJava.stream().anyMatch(c -> c.contains("title=" + name)));
        List<String> titles = new ArrayList<>();
        // Titles are read from Java's latest call, with the lookbehind skipping subtitle= keys;
        // the position of name in that list is the index zenlerenConnect takes.
        Matcher title = Pattern.compile("(?<!sub)title=([^,}]*)").matcher(fromJava.get(fromJava.size() - 1));
        while (title.find()) {
            titles.add(title.group(1));
        }
        call("zenlerenConnect", titles.indexOf(name));
        await(() -> fromJava.contains("onDidConnect null"));
    }

    private void play(StandInTv tv) throws InterruptedException {
        // nanoTime makes each URL new, so a URL that an earlier test left on the shared TV cannot
        // satisfy the wait.
        String url = "http://127.0.0.1/" + System.nanoTime() + ".mp4";
        call("zenlerenPlay", Map.of("url", url, "position", 60));
        await(() -> url.equals(tv.state.url) && "playing".equals(tv.state.state) && tv.state.position() >= 60);
    }

    @Test
    public void startServesTheChannelOneSecondAfterTheEngine() throws InterruptedException {
        // Before the bridge starts, the channel has no handler and the call comes back
        // notImplemented; after waitForBridge a known method succeeds and an unknown one is
        // notImplemented.
        call("zenlerenPlayerStop", null);
        assertEquals(List.of("notImplemented"), answers);
        answers.clear();
        waitForBridge();
        call("zenlerenPlayerStop", null);
        call("zenlerenUnknown", null);
        assertEquals(List.of("success", "notImplemented"), answers);
    }

    @Test
    public void searchListsEveryTvAndAMistakeIsAnsweredWithAnError() throws InterruptedException {
        waitForBridge();
        // Connecting to index 7 before any search has listed a TV is answered with an error.
        call("zenlerenConnect", 7);
        assertTrue(answers.get(0).startsWith("error "));
        call("zenlerenSearch", null);
        await(() -> fromJava.stream().anyMatch(c -> c.contains("title=Hall DLNA") && c.contains("title=Hall Key1")));
    }

    @Test
    public void connectReachesEitherLink() throws InterruptedException {
        connect("Hall DLNA");
        // Clearing fromJava drops the first connection's onDidConnect, so the second connect has
        // to produce its own.
        fromJava.clear();
        connect("Hall Key1");
    }

    @Test
    public void playStartsTheUrlOnTheChosenTv() throws InterruptedException {
        connect("Hall DLNA");
        play(dlnaTv);
    }

    @Test
    public void pauseResumeAndStopReachTheTv() throws InterruptedException {
        connect("Hall Key1");
        play(key1Tv);
        call("zenlerenPlayerPause", null);
        await(() -> "paused".equals(key1Tv.state.state));
        pauseFor(1500);
        call("zenlerenPlayerPlay", null);
        await(() -> "playing".equals(key1Tv.state.state));
        call("zenlerenPlayerStop", null);
        await(() -> "stopped".equals(key1Tv.state.state));
    }

    @Test
    public void volumeGoesUpAndDown() throws InterruptedException {
        connect("Hall DLNA");
        play(dlnaTv);
        // The volume is read after play, and the two calls must move it up and then back to
        // exactly that value, so both steps are the same size.
        int volume = dlnaTv.state.volume;
        call("zenlerenPlayerAddVolume", null);
        await(() -> dlnaTv.state.volume > volume);
        call("zenlerenPlayerReduceVolume", null);
        await(() -> dlnaTv.state.volume == volume);
    }

    @Test
    public void seekMovesThirtySecondsFromTheLastProgress() throws InterruptedException {
        connect("Hall Key1");
        play(key1Tv);
        // Two seconds of real time let progress reports arrive before the seek. From playback at
        // 60 or more, seeking ahead brings the TV to at least 90, and seeking back from there must
        // land more than 20 lower.
        pauseFor(2000);
        call("zenlerenPlayerSeekToAdd", null);
        await(() -> key1Tv.state.position() >= 90);
        int ahead = key1Tv.state.position();
        call("zenlerenPlayerSeekToReduce", null);
        await(() -> key1Tv.state.position() < ahead - 20);
    }
}
