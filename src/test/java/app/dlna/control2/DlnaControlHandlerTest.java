/*
 * Runs DlnaControlHandler's message handling against a dynamic proxy placed in its private
 * mDlnaController field. Each controller call is recorded in calls and answered from answers, and
 * each callback event lands in events as "event param". Tests script the answers, send messages by
 * number, and compare the calls and events that result.
 */
package app.dlna.control2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.ixvotro.sdk.source.api.PlayerInfo;
import app.config.AppConfig;
import app.config.ConfigHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.cybergarage.upnp.Device;
import org.cybergarage.xml.Node;

@RunWith(RobolectricTestRunner.class)
public class DlnaControlHandlerTest {
    private final List<String> calls = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /** Answers per controller method, in order; the last one repeats. */
    private final Map<String, LinkedList<Object>> answers = new HashMap<>();
    private DlnaControlHandler handler;

    @Before
    public void setUp() throws Exception {
        ConfigHelper.init(RuntimeEnvironment.getApplication());
        AppConfig.init(RuntimeEnvironment.getApplication());
        handler = new DlnaControlHandler(RuntimeEnvironment.getApplication(), Looper.getMainLooper());
        DlnaController fake = (DlnaController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{DlnaController.class}, (proxy, m, args) -> {
                    // Records the method name followed by every argument but the first, so
                    // "seek[00:01:30]" shows only what comes after it.
                    calls.add(m.getName() + (args == null ? "" : Arrays.toString(Arrays.copyOfRange(args, 1, args.length))));
                    LinkedList<Object> a = answers.get(m.getName());
                    // A method that no test answered has no list here, so every method the handler
                    // calls must be given an answer first.
                    return a.size() > 1 ? a.removeFirst() : a.getFirst();
                });
        Field f = DlnaControlHandler.class.getDeclaredField("mDlnaController");
        f.setAccessible(true);
        f.set(handler, fake);
        // A bare device built from two empty nodes is enough here, since the proxy never touches
        // it.
        handler.setDevice(new Device(new Node("root"), new Node("device")));
        handler.setCallback((event, param) -> events.add(event + " " + param));
    }

    private void answer(String method, Object... values) {
        answers.put(method, new LinkedList<>(Arrays.asList(values)));
    }

    private void send(int what, Object obj) {
        Message msg = Message.obtain(handler, what, obj);
        // handleMessage is called directly, then the looper is idled so that messages the handler
        // posted to itself also run before the test checks.
        handler.handleMessage(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlayerInfo video(String url, int start) {
        PlayerInfo media = new PlayerInfo();
        media.setName(url);
        media.setDuration(102);
        // The value called start goes into setVolume; with 90, the handler later seeks to
        // 00:01:30.
        media.setVolume(start);
        return media;
    }

    @Test
    public void parsesDurations() {
        // Hours, minutes and seconds add up: 1*3600 + 2*60 + 3 = 3723, and "02:03" reads as 2*60 +
        // 3 = 123; a lone number or null gives 0.
        assertEquals(3723, DlnaControlHandler.parseDuration("01:02:03"));
        assertEquals(123, DlnaControlHandler.parseDuration("02:03"));
        assertEquals(60, DlnaControlHandler.parseDuration("0:01:02.500"));
        assertEquals(0, DlnaControlHandler.parseDuration("42"));
        assertEquals(0, DlnaControlHandler.parseDuration(null));
    }

    @Test
    public void durationIsRetriedThreeTimesPerMedia() {
        answer("getMediaDuration", "NOT_IMPLEMENTED");
        send(9, null);
        // One call plus three retries makes four before 0 is reported. A second request for the
        // same media calls only once more, so retries are counted per media.
        assertEquals(4, calls.size());
        assertEquals("[7 0]", events.toString());
        send(9, null);
        assertEquals(5, calls.size());
    }

    @Test
    public void failedVideoIsReplayedWithTheUrlUnencodedThenSeeksToTheStart() {
        answer("play", false, true);
        answer("getPositionInfo", new HashMap<>(Map.of("position", 0L, "duration", 600000L)));
        answer("seek", true);
        send(2, video("http://h/a b.mp4&", 90));
        // The trailing & is dropped from the URL. The first attempt puts a %20-encoded URL in the
        // DIDL metadata, and after that attempt fails, the second puts the URL as given.
        assertTrue(calls.get(0), calls.get(0).startsWith("play[http://h/a b.mp4, <DIDL") && calls.get(0).contains(">http://h/a%20b.mp4</res>"));
        assertTrue(calls.get(1), calls.get(1).contains(">http://h/a b.mp4</res>"));
        send(8, null);
        send(8, null);
        assertEquals("seek[00:01:30]", calls.get(3));
        assertEquals(5, calls.size());
        assertEquals(0, handler.getMediaType());
        // The calls run play, play, getPositionInfo, seek, getPositionInfo, so the start seek
        // follows only the first position poll.
        assertEquals("[1 true, 6 {duration=600000, position=0}, 5 true, 6 {duration=600000, position=0}]", events.toString());
    }

    @Test
    public void withoutPositionsTheStartSeekIsStillSentOnce() {
        answer("play", true);
        answer("getPositionInfo", (Object) null);
        answer("seek", true);
        send(2, video("http://h/v.mp4", 30));
        send(8, null);
        send(8, null);
        // With null positions, the seek still comes after the first poll and is not repeated after
        // the second.
        assertEquals("[getPositionInfo[], seek[00:00:30], getPositionInfo[]]", calls.subList(1, 4).toString());
    }

    @Test
    public void statusFallsBackToVolume100AndReportsFailures() {
        answer("getMaxVolume", 0);
        answer("getVolume", -1);
        answer("getMute", (Object) null);
        send(1, null);
        // A max volume of 0 is reported as 100, while the failing volume and mute answers are
        // passed on as -1 and null.
        assertEquals("[10 100, 8 -1, 9 null]", events.toString());
    }
}
