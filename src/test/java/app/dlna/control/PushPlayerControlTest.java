package app.dlna.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the receiver's state messages become playback events. */
@RunWith(RobolectricTestRunner.class)
public class PushPlayerControlTest {

    @Test
    public void stateMessagesBecomePlaybackEvents() {
        PushPlayerControl player = new PushPlayerControl();
        RecordingListener played = new RecordingListener();
        player.setLifecycleListener(played);
        for (String m : new String[]{"{\"sid\":\"s\",\"st\":1}", "{\"sid\":\"s\",\"st\":0,\"duration\":\"120\",\"period\":\"117\"}",
                "{\"sid\":\"s\",\"st\":2}", "{\"sid\":\"s\",\"st\":3}", "{\"sid\":\"s\",\"st\":0,\"duration\":\"120\",\"period\":\"x\"}",
                "{\"sid\":\"s\",\"st\":3,\"std\":1}", "{\"sid\":\"s\",\"st\":0,\"duration\":\"120\",\"period\":\"100\"}",
                "{\"sid\":\"s\",\"st\":3}", "{\"sid\":\"s\",\"st\":3,\"std\":0}", "{\"st\":1}", "{\"sid\":\"s\",\"st\":4}"}) {
            player.stateListener.onMessage(0, m);
        }
        assertEquals("[start, progress 120 117, pause, complete, stop, progress 120 100, stop, complete, error 210010 210011]",
                played.events.toString());
    }
}
