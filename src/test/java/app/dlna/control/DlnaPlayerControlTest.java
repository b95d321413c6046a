/*
 * Feeds handler events straight into DlnaPlayerControl's private event callback, without a
 * renderer, and checks through a RecordingListener which lifecycle callbacks come out and in what
 * order.
 */
package app.dlna.control;

import static org.junit.Assert.assertEquals;

import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import app.config.AppConfig;
import app.config.ConfigHelper;
import app.dlna.control2.ControlCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** How the renderer's answers (handler events) become playback events. */
@RunWith(RobolectricTestRunner.class)
public class DlnaPlayerControlTest {
    private final RecordingListener played = new RecordingListener();
    private final DlnaPlayerControl player = new DlnaPlayerControl();
    private ControlCallback events;

    @Before
    public void setUp() throws Exception {
        ConfigHelper.init(RuntimeEnvironment.getApplication());
        AppConfig.init(RuntimeEnvironment.getApplication());
        ServiceInfo info = new ServiceInfo(3, 3);
        info.setExtras(Collections.singletonMap("dlna_location", "http://127.0.0.1:1/description.xml"));
        player.init(RuntimeEnvironment.getApplication(), info, new ZenlerenDevice());
        player.setLifecycleListener(played);
        // eventListener is private, so reflection fetches the callback that turns these events
        // into listener calls.
        Field f = DlnaPlayerControl.class.getDeclaredField("eventListener");
        f.setAccessible(true);
        events = (ControlCallback) f.get(player);
    }

    @After
    public void tearDown() {
        player.releaseHandler();
    }

    private static HashMap<String, Long> at(long position, long duration) {
        // Takes seconds and sends milliseconds: at(30, 600) puts position 30000 and duration
        // 600000, which the listener receives as "progress 600 30", with duration first and back
        // in seconds.
        return new HashMap<>(Map.of("position", position * 1000, "duration", duration * 1000));
    }

    @Test
    public void startAndPauseAreReportedOnlyOnAChange() {
        // Nine events give five listener calls: a repeat of a state already reported adds nothing,
        // and the progress of 0 out of 0 is not passed on.
        events.onEvent(1, true);
        events.onEvent(1, true);
        events.onEvent(11, "PLAYING");
        events.onEvent(2, true);
        events.onEvent(11, "PAUSED_PLAYBACK");
        events.onEvent(3, true);
        events.onEvent(11, "PAUSED_PLAYBACK");
        events.onEvent(6, at(0, 0));
        events.onEvent(6, at(30, 600));
        assertEquals("[start, pause, start, pause, progress 600 30]", played.events.toString());
    }

    @Test
    public void aStopNearTheEndCompletesAndFailuresAreReported() {
        // A stop after 116 of 120 seconds counts as complete, while STOPPED after 100 of 120
        // reports stop. Each failed result then gives an error with its own first code and the
        // shared second code 210012.
        events.onEvent(6, at(116, 120));
        events.onEvent(4, true);
        events.onEvent(6, at(100, 120));
        events.onEvent(11, "STOPPED");
        events.onEvent(1, false);
        events.onEvent(2, false);
        events.onEvent(3, false);
        events.onEvent(4, false);
        assertEquals("[progress 120 116, complete, progress 120 100, stop, error 210010 210012, error 210020 210012,"
                + " error 210040 210012, error 210030 210012]", played.events.toString());
    }
}
