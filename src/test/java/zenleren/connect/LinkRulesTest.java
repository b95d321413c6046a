package zenleren.connect;

import static app.dlna.control.Key1PlayerTest.await;
import static app.dlna.control.Key1PlayerTest.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.config.AppConfig;
import app.config.ConfigHelper;
import app.dlna.control.BasePlayerControl;
import com.ixvotro.sdk.source.api.TrackListener;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private void connect(ZenlerenDevice device) {
        LinkServiceController controller = new LinkServiceController(app);
        controller.setDeviceInfo(device);
        controller.setListener(recorder);
        controller.start();
    }

    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void failedKey1FallsBackToDlnaBeforeImAndFailsWithoutEither() throws Exception {
        ZenlerenDevice device = device("tv", Map.of("airplay", "" + closedPort()));
        ServiceInfo dlna = new ServiceInfo(3, 3);
        dlna.setExtras(Map.of("dlna_location", tv.dlna.location()));
        device.putServiceInfo(3, dlna);
        device.putServiceInfo(4, new ServiceInfo(4, 4));
        connect(device);
        await(() -> !links.isEmpty());
        assertEquals(Arrays.asList("connected 3"), links);
        assertEquals(3, pool.getServices().get(0).getProtocolType());

        links.clear();
        connect(device("tv2", Map.of("airplay", "" + closedPort())));
        await(() -> !links.isEmpty());
        assertEquals(Arrays.asList("212010/212011"), links);
    }

    @Test
    public void twoFailedHeartbeatsReportTheTvOffline() throws Exception {
        connect(device("tv", tv.key1Extras()));
        await(() -> !links.isEmpty());
        tv.stop();
        await(() -> links.size() > 1);
        assertEquals(Arrays.asList("connected 1", "212000/212001"), links);
        assertTrue(pool.getServices().isEmpty());
    }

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
        assertEquals(Arrays.asList(again, otherIm), pool.getServices());
        assertTrue(first.stopped && im.stopped && !again.stopped);
        assertEquals(again, pool.findService(first.getDeviceInfo()));
    }
}
