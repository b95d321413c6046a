/*
 * Runs DlnaLinkService and ImLinkService against a local DlnaRenderer and CloudServer, and checks
 * connect codes, TrackListener events and the playback that follows. setUp fills the config
 * singletons and points ConferenceConfig at the cloud server before any link starts. connect
 * builds a one-entry device, wires both listeners to the shared events log, starts the link and
 * keeps it in service so tearDown can stop it. play gives the connected player a PlayerInfo and
 * starts it, while played logs lifecycle and progress events. Player calls are checked through the
 * renderer's TvState, the cloud's per-TV state string and the played log.
 */
package zenleren.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixvotro.sdk.source.api.PlayerInfo;
import com.ixvotro.sdk.source.api.TrackListener;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import app.auth.im.ConferenceConfig;
import app.config.AppConfig;
import app.config.ConfigHelper;
import app.dlna.control.BasePlayerControl;
import app.dlna.control.PushPlayerControl;
import app.dlna.control.RecordingListener;
import im.client.AdReporter;
import im.client.MessageListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;
import tv.DlnaRenderer;
import tv.TvState;

/** The DLNA (key 3) and IM (key 4) links against the stand-in renderer and cloud server. */
@RunWith(RobolectricTestRunner.class)
public class LinkServicesTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final RecordingListener played = new RecordingListener();
    private final TvState tv = new TvState("Room");
    private DlnaRenderer renderer;
    private CloudServer cloud;
    private ZenlerenService service;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigHelper.init(context);
        AppConfig.init(context);
        ZenlerenServicePool.init(context);
        AppConfig.getInstance().uid = "phone";
        // The app secret is the same value the CloudServer below is created with.
        AppConfig.getInstance().appSecret = "secret";
        renderer = DlnaRenderer.start(tv, "127.0.0.1", 0);
        cloud = new CloudServer(0, 0, "secret", "tv", "tv1:1", "tv3:3");
        ConferenceConfig.serverUrl = cloud.baseUrl();
        ConferenceConfig.server = cloud.imServer();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the link before the servers it talks to are closed.
        service.stop();
        AdReporter.getInstance().stop();
        cloud.close();
        renderer.stop();
    }

    /** Runs the main looper and the clock in step with real time until done holds, at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Puts one ServiceInfo under key with the given uid and a single extra: dlna_location for
     * DLNA, u for IM. The ConnectListener is set after a cast to whichever link class was passed.
     */
    private void connect(ZenlerenService link, int key, String uid, String extra, String value) {
        ServiceInfo info = new ServiceInfo(key, key);
        info.setUid(uid);
        info.setExtras(Collections.singletonMap(extra, value));
        ZenlerenDevice device = new ZenlerenDevice();
        device.setName("Room");
        device.setIp("127.0.0.1");
        device.putServiceInfo(key, info);
        service = link;
        service.setContext(RuntimeEnvironment.getApplication());
        service.setDeviceInfo(device);
        ZenlerenService.ConnectListener codes = code -> events.add("connect " + code);
        if (link instanceof DlnaLinkService) ((DlnaLinkService) link).setConnectListener(codes);
        else ((ImLinkService) link).setConnectListener(codes);
        service.setListener(new TrackListener() {
            @Override
            public void onItemSelected(ZenlerenDevice item, int protocol) {
                events.add("connected " + protocol);
            }

            @Override
            public void onItemRangeSelected(ZenlerenDevice item, int what, int extra) {
                events.add("state " + what + " " + extra);
            }
        });
        service.start();
    }

    private BasePlayerControl play() {
        BasePlayerControl player = service.getPlayer();
        player.setLifecycleListener(played);
        PlayerInfo media = new PlayerInfo();
        // The media URL contains a space, and the renderer must receive it exactly as given.
        media.setName("http://127.0.0.1/a b.mp4");
        media.setDuration(102);
        media.setVolume(20);
        player.setPlayerInfo(media);
        player.start();
        return player;
    }

    @Test
    public void dlnaPlaysFromTheStartAndControlsTheRenderer() throws Exception {
        // The DLNA entry has no uid; its dlna_location extra is the renderer's location.
        connect(new DlnaLinkService(), 3, null, "dlna_location", renderer.location());
        waitFor(() -> events.contains("connected 3"));
        BasePlayerControl player = play();
        // Waits for a progress event whose last number is in 20–29.
        waitFor(() -> played.seen("progress 600 2[0-9]"));
        // The renderer's state holds the URL exactly as sent, space included.
        assertEquals("http://127.0.0.1/a b.mp4", tv.url);
        player.pause();
        waitFor(() -> played.events.contains("pause") && tv.state.equals("paused"));
        player.resume();
        waitFor(() -> played.events.lastIndexOf("start") > played.events.indexOf("pause") && tv.state.equals("playing"));
        // On DLNA, reset, prepare and setIndex show up as renderer volume: reset should bring it
        // to 60, prepare back to 50, and setIndex(35) to 35.
        player.reset();
        waitFor(() -> tv.volume == 60);
        player.prepare();
        waitFor(() -> tv.volume == 50);
        player.setIndex(35);
        waitFor(() -> tv.volume == 35);
        // setVolume(300) is checked through progress, whose last number should then fall in
        // 300–309.
        player.setVolume(300);
        waitFor(() -> played.seen("progress 600 30[0-9]"));
        player.stop();
        waitFor(() -> played.events.get(played.events.size() - 1).equals("stop") && tv.state.equals("stopped"));
        // No error event may appear at any point in the run.
        assertFalse(played.seen("error.*"));
    }

    @Test
    public void anUnreachableRendererFailsTheConnect() throws Exception {
        // With the renderer stopped, its location answers nothing. The ConnectListener's 212011 is
        // logged first, and the TrackListener's 212010 212011 comes after it.
        renderer.stop();
        connect(new DlnaLinkService(), 3, null, "dlna_location", renderer.location());
        waitFor(() -> events.contains("state 212010 212011"));
        assertEquals("connect 212011", events.get(0));
    }

    /** A stop while the player is being built leaves no player and no polling behind. */
    @Test
    public void dlnaStoppedWhileItsPlayerIsBuiltLeavesNothingRunning() throws Exception {
        // The socket is bound with a backlog of 5 but never answers, so fetching the location
        // stalls while the player is being built.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            connect(new DlnaLinkService(), 3, null, "dlna_location", "http://127.0.0.1:" + silent.getLocalPort() + "/d.xml");
            // Waits up to about 2 s for isConnected, then 200 ms more, so the stop lands while the
            // fetch is still pending inside the try block.
            for (int i = 0; i < 200 && !service.isConnected(); i++) {
                Thread.sleep(10);
            }
            Thread.sleep(200);
            service.stop();
        }
        Field checkThread = DlnaLinkService.class.getDeclaredField("checkThread");
        checkThread.setAccessible(true);
        // Lets a further second of real and looper time pass, so any late completion of the build
        // would have run before the checks.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        // checkThread is private; null means no polling thread was left behind.
        assertNull(checkThread.get(service));
        assertNull(service.getPlayer());
        // No connect code or track event was delivered at all.
        assertTrue(events.isEmpty());
    }

    @Test
    public void imConnectsThenPushesAndControlsWithStateMessages() throws Exception {
        // The TV uid tv goes both on the ServiceInfo and in the u extra; it is the same name that
        // cloud.state reads.
        connect(new ImLinkService(), 4, "tv", "u", "tv");
        waitFor(() -> events.contains("connected 4"));
        assertTrue(service.getPlayer() instanceof PushPlayerControl);
        BasePlayerControl player = play();
        // The link must first log start and then report progress whose last number is in 21–29.
        waitFor(() -> played.events.contains("start") && played.seen("progress 600 2[1-9]"));
        player.pause();
        waitFor(() -> played.events.contains("pause"));
        player.resume();
        waitFor(() -> played.events.lastIndexOf("start") > played.events.indexOf("pause"));
        player.setVolume(300);
        waitFor(() -> played.seen("progress 600 30[0-9]"));
        player.setIndex(30);
        // For IM, volume is read from the end of the cloud's state string for tv: setIndex(30)
        // gives 30, reset 40, and prepare back to 30.
        waitFor(() -> cloud.state("tv").endsWith("volume 30"));
        player.reset();
        waitFor(() -> cloud.state("tv").endsWith("volume 40"));
        player.prepare();
        waitFor(() -> cloud.state("tv").endsWith("volume 30"));
        player.stop();
        waitFor(() -> played.events.get(played.events.size() - 1).equals("stop"));
        // After stop, the cloud state still begins with the pushed URL followed by state 3.
        assertTrue(cloud.state("tv").startsWith("url http://127.0.0.1/a b.mp4 state 3"));
        assertFalse(played.seen("error.*"));
    }

    @Test
    public void imRefusalsAndBadAnswersGiveTheirCodes() throws Exception {
        // tv1, tv3 and a uid not among those given to the CloudServer produce connect codes
        // 212014, 212015 and 212011. Each link is stopped before the next connect replaces
        // service.
        connect(new ImLinkService(), 4, "tv1", "u", "tv1");
        waitFor(() -> events.contains("connect 212014"));
        service.stop();
        connect(new ImLinkService(), 4, "tv3", "u", "tv3");
        waitFor(() -> events.contains("connect 212015"));
        service.stop();
        connect(new ImLinkService(), 4, "offline", "u", "offline");
        waitFor(() -> events.contains("connect 212011"));
        // imCallback is private; the test calls it directly to feed in messages.
        Field f = ImLinkService.class.getDeclaredField("imCallback");
        f.setAccessible(true);
        MessageListener imCallback = (MessageListener) f.get(service);
        events.clear();
        // st 1 yields the state report 212010 212012, st 0 yields connect 212013, and text that is
        // not JSON yields connect 212011.
        imCallback.onMessage(0, "{\"st\":1}");
        imCallback.onMessage(0, "{\"st\":0}");
        imCallback.onMessage(0, "no json");
        assertEquals("[state 212010 212012, connect 212013, connect 212011]", events.toString());
        // once stopped, a late ready message builds no player
        service.stop();
        imCallback.onMessage(0, "{\"st\":2}");
        assertNull(service.getPlayer());
        // events keeps the three entries it had before the stop.
        assertEquals(3, events.size());
    }
}
