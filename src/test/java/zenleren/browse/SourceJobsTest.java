/*
 * Drives SourceManager end to end against two StandInTv processes: one with a v1 port and package,
 * the other with only a DLNA port. The test starts the SDK, gathers both TVs through the cast
 * listener and checks what each advertises. It then runs connectPlayAndControl on each TV in turn.
 * A connect counts as done only when the track listener logs it in links, and every later stage
 * waits on the TV's own state. tearDown releases the SDK before stopping both TVs.
 */
package zenleren.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvotro.sdk.source.api.SourceManager;
import com.ixvotro.sdk.source.api.TrackListener;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.StandInTv;

/**
 * Start, search, connect, play, pause/resume/stop, volume and seek through SourceManager, called as
 * the bridge calls it, with two stand-in TVs on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SourceManager sdk = SourceManager.getInstance();
    private final List<String> links = new CopyOnWriteArrayList<>();
    private StandInTv key1Tv;
    private StandInTv dlnaTv;
    private boolean started;

    /**
     * Runs up to 300 rounds, each idling the main looper for 50 ms of fake time and sleeping 50 ms
     * of real time, about 15 s in all. This lets both main-thread work and background threads
     * advance, and the test fails if done never holds.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @After
    public void tearDown() throws Exception {
        sdk.release();
        key1Tv.stop();
        dlnaTv.stop();
    }

    /** Connects as zenlerenConnect does, then plays and drives every control on that TV. */
    private void connectPlayAndControl(ZenlerenDevice device, StandInTv tv, StandInTv other) throws Exception {
        // Clears the log, stops playback and removes every connected item, so the second TV starts
        // with no earlier session that could answer for it.
        links.clear();
        sdk.stop();
        for (ZenlerenDevice connected : sdk.getItems()) {
            sdk.removeItem(connected);
        }
        sdk.connect(device);
        await(() -> links.contains("connected " + device.getName()));
        // The URL differs per TV by its first letter, K or D, so the last check can tell whose
        // media the other TV received.
        String url = "http://127.0.0.1/" + device.getName().charAt(0) + ".mp4";
        sdk.playItem(device, url, 102, false);
        await(() -> url.equals(tv.state.url) && "playing".equals(tv.state.state));
        sdk.pause();
        await(() -> "paused".equals(tv.state.state));
        sdk.resume();
        await(() -> "playing".equals(tv.state.state));
        sdk.volumeUp();
        // One volumeUp is expected to reach 60 and one volumeDown to return to 50.
        await(() -> tv.state.volume == 60);
        sdk.volumeDown();
        await(() -> tv.state.volume == 50);
        sdk.seekTo(200);
        // Uses at least 200 rather than exactly 200 because playback keeps moving after the seek.
        await(() -> tv.state.position() >= 200);
        sdk.stop();
        await(() -> "stopped".equals(tv.state.state));
        // The media must not have reached the other TV.
        assertTrue(other.state.url == null || !other.state.url.equals(url));
    }

    @Test
    public void startsFindsConnectsAndControlsBothTvs() throws Exception {
        key1Tv = StandInTv.start("--name", "Key1 TV", "--v1-port", "47161", "--pkg", "com.ixvotro.tv");
        dlnaTv = StandInTv.start("--name", "Dlna TV", "--dlna-port", "0");
        // The result callback runs before startSdkWithDefaults returns, so started is already set
        // for the assertion.
        sdk.startSdkWithDefaults(app, "APP_ID", "APP_SECRET", result -> started = result);
        assertTrue(started);

        Map<String, ZenlerenDevice> found = new ConcurrentHashMap<>();
        sdk.setCastListener((code, devices) -> devices.forEach(d -> found.put(d.getName(), d)));
        sdk.refresh();
        // The cast listener may fire several times with partial lists, and keying by name
        // collapses repeats until both TVs are seen.
        await(() -> found.size() == 2);
        ZenlerenDevice key1 = found.get("Key1 TV");
        ZenlerenDevice dlna = found.get("Dlna TV");
        assertEquals("com.ixvotro.tv", key1.getPackageId());
        // The key 1 entry exposes the port given with --v1-port under its airplay extra.
        assertEquals("47161", key1.getServiceMap().get(1).getExtras().get("airplay"));
        assertNull(dlna.getPackageId());
        // The DLNA-only TV has no package and only key 3 in its service map.
        assertEquals("[3]", dlna.getServiceMap().keySet().toString());

        sdk.setTrackListener(new TrackListener() {
            public void onItemSelected(ZenlerenDevice item, int protocol) {
                links.add("connected " + item.getName());
            }

            public void onItemRangeSelected(ZenlerenDevice item, int what, int extra) {
                links.add("failed " + item.getName());
            }
        });
        // The key 1 TV goes first; the cleanup at the start of the second call drops its
        // connection before the DLNA TV is tried.
        connectPlayAndControl(key1, key1Tv, dlnaTv);
        connectPlayAndControl(dlna, dlnaTv, key1Tv);
    }
}
