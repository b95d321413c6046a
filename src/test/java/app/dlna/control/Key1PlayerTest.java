/*
 * Runs CastPlayerImpl and the two key-1 controls against a StandInTv on loopback ports. Each test
 * checks both the TV's recorded state and the PlaybackListener events that come back. The recorder
 * turns callbacks into strings in events and keeps the last progress offset in position; the
 * volatile field and the copy-on-write list let the test thread read what other threads write.
 * Waits go through await, which advances the Robolectric main looper while the TV answers in real
 * time. Each TV test uses its own port, and tearDown releases the player before stopping the TV.
 */
package app.dlna.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.config.AppConfig;
import app.config.ConfigHelper;
import app.util.CodecUtils;
import com.dd.plist.NSDictionary;
import com.ixvotro.sdk.source.api.PlaybackListener;
import com.ixvotro.sdk.source.api.PlayerInfo;
import com.ixvotro.sdk.source.api.TrackListener;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class Key1PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile long position;
    private StandInTv tv;
    private CastPlayerImpl player;

    private final PlaybackListener recorder = new PlaybackListener() {
        public void onVolumeChanged(float volume) {
        }

        public void onSizeChanged(int what, int extra) {
            // Size changes are recorded as errors, carrying only the extra code.
            events.add("error " + extra);
        }

        public void onProgress(long duration, long offset) {
            position = offset;
            // Progress is written only once, however many polls arrive, so the expected event
            // lists stay fixed, while position follows every report.
            if (!events.contains("progress")) {
                events.add("progress");
            }
        }

        public void onState(int state) {
        }

        public void onBufferUpdate(int percent, int msec) {
        }

        public void onComplete() {
            events.add("complete");
        }

        public void onError() {
            // onError is recorded under the word "loading", which is what the v2 test expects for
            // a loading state.
            events.add("loading");
        }

        public void onPause() {
            events.add("pause");
        }

        public void onStart() {
            events.add("start");
        }

        public void onStop() {
            events.add("stop");
        }
    };

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper by 50 ms so posted work and timers run, then sleeps
        // 10 ms of real time for the TV's threads. After 400 rounds the condition is asserted one
        // last time, which fails the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    public static ZenlerenDevice device(String name, Map<String, String> extras) {
        ServiceInfo key1 = new ServiceInfo("127.0.0.1", 0, 1);
        key1.setExtras(extras);
        ZenlerenDevice device = new ZenlerenDevice();
        device.setName(name);
        device.setIp("127.0.0.1");
        device.putServiceInfo(1, key1);
        return device;
    }

    @Before
    public void setUp() {
        ConfigHelper.init(app);
        AppConfig.init(app);
        player = new CastPlayerImpl(app);
        player.setLifecycleListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        if (tv != null) {
            tv.stop();
        }
    }

    private long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    /**
     * Connects the key-1 link the TV's extras choose, plays from position 10, and drives every
     * control through CastPlayerImpl: each must reach the TV and come back as listener events.
     */
    private void playAndControl(String... tvArgs) throws Exception {
        tv = StandInTv.start(tvArgs);
        ZenlerenDevice device = device("tv", tv.key1Extras());
        // The track listener writes "connected" or "failed" plus the count. The closing assertion
        // that the list holds just "connected" shows one connect and no failure during the whole
        // run.
        List<String> links = new CopyOnWriteArrayList<>();
        player.setTrackListener(new TrackListener() {
            public void onItemSelected(ZenlerenDevice item, int protocol) {
                links.add("connected");
            }

            public void onItemRangeSelected(ZenlerenDevice item, int from, int count) {
                links.add("failed " + count);
            }
        });
        player.addItem(device);
        await(() -> links.contains("connected"));
        PlayerInfo info = new PlayerInfo();
        info.setItem(device);
        info.setUrl("http://127.0.0.1/movie.mp4");
        info.setDuration(102);
        info.setVolume(10);
        player.setPlayerInfo(info);
        player.start();
        // The wait needs the TV playing, a start event and a reported offset of at least 10, so it
        // passes only after a progress poll has come back.
        await(() -> "playing".equals(tv.state.state) && events.contains("start") && position >= 10);
        assertEquals("http://127.0.0.1/movie.mp4", tv.state.url);
        assertTrue(tv.state.position() >= 10);

        player.pause();
        await(() -> "paused".equals(tv.state.state) && events.contains("pause"));
        player.resume();
        // Resume must give a second start; count, unlike contains, tells it apart from the first.
        await(() -> "playing".equals(tv.state.state) && count("start") == 2);
        player.reset();
        // reset, prepare and setIndex(30) are each observed only through the TV's volume, which
        // must reach 60, 50 and 30 in turn.
        await(() -> tv.state.volume == 60);
        player.prepare();
        await(() -> tv.state.volume == 50);
        player.setIndex(30);
        await(() -> tv.state.volume == 30);
        // seek; a position past 200 can only come from the progress polls
        player.setVolume(200);
        await(() -> tv.state.position() >= 200 && position > 200);
        player.stop();
        await(() -> "stopped".equals(tv.state.state) && events.contains("stop"));
        assertEquals(Arrays.asList("connected"), links);
    }

    @Test
    public void v1LinkPlaysAndControlsTheTv() throws Exception {
        playAndControl("--name", "v1", "--v1-port", "47101");
    }

    @Test
    public void v2LinkPlaysAndControlsTheTv() throws Exception {
        playAndControl("--name", "v2", "--v2-port", "47102");
    }

    @Test
    public void v2LinkWithoutAKnownHtvPlaysAndControlsTheTv() throws Exception {
        playAndControl("--name", "v2", "--v2-port", "47103", "--htv", "");
    }

    @Test
    public void aPhotoFromAUrlCarriesTheChecksumOfItsBytes() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/p.jpg", x -> {
            x.sendResponseHeaders(200, jpeg.size());
            x.getResponseBody().write(jpeg.toByteArray());
            x.close();
        });
        web.start();
        tv = StandInTv.start("--name", "v1", "--v1-port", "47104");
        ZenlerenDevice device = device("tv", tv.key1Extras());
        ZenlerenPlayerControl v1 = new ZenlerenPlayerControl();
        v1.init(app, device.getServiceMap().get(1), device);
        PlayerInfo info = new PlayerInfo();
        info.setUrl("http://127.0.0.1:" + web.getAddress().getPort() + "/p.jpg");
        info.setDuration(103);
        v1.setPlayerInfo(info);
        v1.start();
        // The finally block stops the web server and releases the control even when the wait
        // fails.
        try {
            await(() -> tv.state.photoMd5 != null);
        } finally {
            web.stop(0);
            v1.release();
        }
        // The TV's checksum must equal CodecUtils.md5 of the very bytes the server sent.
        assertEquals(CodecUtils.md5(new ByteArrayInputStream(jpeg.toByteArray())), tv.state.photoMd5);
    }

    /** Release while a mirror session reports: the links and the handler must still be let go. */
    @Test
    public void releaseDuringAMirrorSessionTearsDown() throws Exception {
        // No TV is started here; these extras alone are enough for start and release to run.
        ZenlerenDevice device = device("tv", Map.of("airplay", "1", "zenlerenport", "1"));
        // Both controls go through the same steps and events collects across both, hence the two
        // start-stop pairs in the final assertion.
        for (BasePlayerControl c : new BasePlayerControl[]{new ZenlerenPlayerControl(), new ZenlerenPlayerControl2()}) {
            c.init(app, device.getServiceMap().get(1), device);
            c.setLifecycleListener(recorder);
            PlayerInfo info = new PlayerInfo();
            info.setDuration(2);
            info.setLaunchIntent(new Intent());
            c.setPlayerInfo(info);
            c.start();
            c.release();
            // handler is private, so reflection reads it, and the class name serves as the
            // assertion message to show which control kept its handler.
            Field handler = c.getClass().getDeclaredField("handler");
            handler.setAccessible(true);
            assertNull(c.getClass().getSimpleName(), handler.get(c));
        }
        assertEquals(Arrays.asList("start", "stop", "start", "stop"), events);
    }

    private static String plist(Object... pairs) {
        // pairs must alternate key and value; with an odd count, pairs[i + 1] runs past the end.
        NSDictionary d = new NSDictionary();
        for (int i = 0; i < pairs.length; i += 2) {
            d.put((String) pairs[i], pairs[i + 1]);
        }
        return d.toXMLPropertyList();
    }

    @Test
    public void pushedEventsGiveProgressAndState() throws Exception {
        ZenlerenDevice device = device("tv", Map.of("airplay", "1"));
        ZenlerenPlayerControl v1 = new ZenlerenPlayerControl();
        v1.init(app, device.getServiceMap().get(1), device);
        v1.setLifecycleListener(recorder);
        // v1: progress, fractional values truncated; one start per change into playing
        v1.eventCallback.onResponse(plist("state", "playing", "Duration", 100.5, "Position", 7));
        // The two playing reports record progress once and leave position at 8, the later offset.
        v1.eventCallback.onResponse(plist("state", "playing", "Duration", 100, "Position", 8));
        // The 600 ms idles let the main looper run work the control posted before the next message
        // arrives; the expected order puts start after progress.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        v1.eventCallback.onResponse(plist("state", "paused"));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // A report whose stoptype is media_completion ends the v1 list with complete.
        v1.eventCallback.onResponse(plist("stoptype", "media_completion"));
        assertEquals(8, position);
        assertEquals(Arrays.asList("progress", "start", "pause", "complete"), events);

        events.clear();
        ZenlerenPlayerControl2 v2 = new ZenlerenPlayerControl2();
        v2.init(app, device.getServiceMap().get(1), device);
        v2.setLifecycleListener(recorder);
        // v2: "loading" is an error, a stop with reason "ended" completes, photohide stops
        v2.responseCallback.onResponse(plist("state", "playing", "duration", 50, "position", 5));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        v2.responseCallback.onResponse(plist("state", "loading"));
        v2.responseCallback.onResponse(plist("state", "stopped", "reason", "ended"));
        // photohide is sent as plain text, not as a plist, and still reaches the callback;
        // position stays 5 because no later v2 report carries one.
        v2.responseCallback.onResponse("photohide");
        assertEquals(5, position);
        assertEquals(Arrays.asList("progress", "start", "loading", "complete", "stop"), events);
        v1.release();
        v2.release();
    }
}
