/*
 * Checks connection rules. LinkServiceController falls back from a failed key 1 link to DLNA ahead
 * of IM, and reports a failure when nothing else is offered. ZenlerenConnection reports a TV
 * offline only after two heartbeat failures in a row. ZenlerenServicePool keeps one service per
 * device uid and at most one protocol 4 service, a newer one replacing and stopping the older.
 * Results are read from links, where the recorder writes "connected" plus the protocol, or the two
 * numbers onItemRangeSelected receives. tearDown disconnects every pooled service before stopping
 * the TV.
 */
package zenleren.connect;

import static app.dlna.control.Key1PlayerTest.await;
import static app.dlna.control.Key1PlayerTest.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.config.AppConfig;
import app.config.ConfigHelper;
import app.dlna.control.BasePlayerControl;
import app.transport.PacketSender;
import app.transport.ResponseCallback;
import com.ixvotro.sdk.source.api.TrackListener;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> links = new CopyOnWriteArrayList<>();
    private ZenlerenServicePool pool;
    private StandInTv tv;

    private final TrackListener recorder = new TrackListener() {
        public void onItemSelected(ZenlerenDevice item, int protocol) {
            links.add("connected " + protocol);
        }

        public void onItemRangeSelected(ZenlerenDevice item, int from, int count) {
            links.add(from + "/" + count);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The config singletons and the pool are initialised before getInstance and before any
        // link, since the tests check connected services in the pool.
        ConfigHelper.init(app);
        AppConfig.init(app);
        ZenlerenServicePool.init(app);
        pool = ZenlerenServicePool.getInstance();
        tv = StandInTv.start("--name", "tv", "--v1-port", "47201", "--dlna-port", "47202");
    }

    @After
    public void tearDown() throws Exception {
        for (ZenlerenService service : pool.getServices()) {
            service.disconnect();
        }
        tv.stop();
    }

    /**
     * Builds a fresh controller for each call and starts it; results arrive only through the
     * recorder, so callers wait on links.
     */
    private void connect(ZenlerenDevice device) {
        LinkServiceController controller = new LinkServiceController(app);
        controller.setDeviceInfo(device);
        controller.setListener(recorder);
        controller.start();
    }

    /**
     * Binds an ephemeral port and closes it on return, which gives a port number that nothing in
     * this test listens on.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void failedKey1FallsBackToDlnaBeforeImAndFailsWithoutEither() throws Exception {
        // The airplay extra sends key 1 to the closed port, so that link fails. The device also
        // has a DLNA entry at the TV's real location and an IM entry under key 4.
        ZenlerenDevice device = device("tv", Map.of("airplay", "" + closedPort()));
        ServiceInfo dlna = new ServiceInfo(3, 3);
        dlna.setExtras(Map.of("dlna_location", tv.dlna.location()));
        device.putServiceInfo(3, dlna);
        device.putServiceInfo(4, new ServiceInfo(4, 4));
        connect(device);
        await(() -> !links.isEmpty());
        // Only connected 3 is logged: DLNA is chosen before IM, and the failed key 1 attempt logs
        // nothing of its own.
        assertEquals(Arrays.asList("connected 3"), links);
        assertEquals(3, pool.getServices().get(0).getProtocolType());

        links.clear();
        // tv2 has only the failing key 1 entry, so there is nothing to fall back to and the
        // controller reports 212010/212011.
        connect(device("tv2", Map.of("airplay", "" + closedPort())));
        await(() -> !links.isEmpty());
        assertEquals(Arrays.asList("212010/212011"), links);
    }

    @Test
    public void twoFailedHeartbeatsReportTheTvOffline() throws Exception {
        // The key 1 link connects first; stopping the TV then makes the heartbeats fail, and after
        // two failures the offline report arrives and the service leaves the pool.
        connect(device("tv", tv.key1Extras()));
        await(() -> !links.isEmpty());
        tv.stop();
        await(() -> links.size() > 1);
        assertEquals(Arrays.asList("connected 1", "212000/212001"), links);
        assertTrue(pool.getServices().isEmpty());
    }

    /** A failed heartbeat is forgotten once one succeeds; no reply at all counts as a failure. */
    @Test
    public void onlyTwoFailedHeartbeatsInARowReportTheTvOffline() throws Exception {
        // Scripted answers, one per send. "pass" lets the real send reach the TV, while null and
        // "failed" are handed straight to the callback as failures. No two failures are adjacent,
        // so no offline report may follow.
        String[] replies = {"pass", null, "pass", "failed", "pass"};
        AtomicInteger sent = new AtomicInteger();
        ZenlerenConnection link = new ZenlerenConnection();
        // connector is a private field, so reflection replaces it with a PacketSender subclass
        // that sees every send.
        Field connector = ZenlerenConnection.class.getDeclaredField("connector");
        connector.setAccessible(true);
        connector.set(link, new PacketSender() {
            @Override
            public void send(ResponseCallback callback, byte[]... parts) {
                // Counts each send; any index beyond the script falls through to the real sender.
                int i = sent.getAndIncrement();
                if (i < replies.length && !"pass".equals(replies[i])) {
                    callback.onResponse(replies[i]);
                } else {
                    super.send(callback, parts);
                }
            }
        });
        link.setContext(app);
        link.setDeviceInfo(device("tv", tv.key1Extras()));
        link.setListener(recorder);
        link.start();
        // Each round advances the main looper by 1 s of fake time, so delayed work posted there
        // runs quickly. Polling stops once more sends than scripted replies have gone out, or
        // after 100 rounds.
        for (int i = 0; i < 100 && sent.get() <= replies.length; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertTrue(sent.get() > replies.length);
        // Only the connect is logged, with no offline report after it.
        assertEquals(Arrays.asList("connected 1"), links);
    }

    /**
     * Builds a ZenlerenService whose device has uid and name set to uid, and whose connectId is
     * uid followed by the protocol, for example a1. isConnected follows the stopped flag, and stop
     * does nothing more.
     */
    private ZenlerenService service(String uid, int protocol) {
        ZenlerenDevice device = new ZenlerenDevice();
        device.setUid(uid);
        device.setName(uid);
        ZenlerenService service = new ZenlerenService() {
            public ZenlerenDevice getDeviceInfo() {
                return device;
            }

            public BasePlayerControl getPlayer() {
                return null;
            }

            public boolean isConnected() {
                return !stopped;
            }

            public int getProtocolType() {
                return protocol;
            }

            public void stop() {
            }
        };
        service.connectId = uid + protocol;
        return service;
    }

    @Test
    public void poolKeepsOneServicePerDeviceAndOneImService() {
        ZenlerenService first = service("a", 1);
        ZenlerenService again = service("a", 3);
        ZenlerenService im = service("b", 4);
        ZenlerenService otherIm = service("c", 4);
        pool.addService(first);
        pool.addService(again);
        pool.addService(im);
        pool.addService(otherIm);
        // again replaces first for device a, and otherIm replaces im as the only protocol 4
        // service although their devices differ. Both replaced services end up stopped.
        assertEquals(Arrays.asList(again, otherIm), pool.getServices());
        assertTrue(first.stopped && im.stopped && !again.stopped);
        // first's device is a different object from again's, but both carry uid a, so the lookup
        // finds again.
        assertEquals(again, pool.findService(first.getDeviceInfo()));

        // a service with no connect id removes only itself
        again.connectId = null;
        ZenlerenService never = service("d", 1);
        never.connectId = null;
        // never was never added, so removing it reports false.
        assertFalse(pool.removeService(never));
        // again is still found and removed with a null connectId, leaving only otherIm.
        assertTrue(pool.removeService(again));
        assertEquals(Arrays.asList(otherIm), pool.getServices());
    }
}
