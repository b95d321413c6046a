/*
 * Feeds PushPlayerControl's state listener and AdReporter's result listener directly with
 * messages, and checks what reaches the lifecycle listener and the command dispatcher. The first
 * test needs no init, since it uses only the session id and the listener. The second test sets up
 * config and an app secret first, because decoding the reply depends on that secret.
 */
package app.dlna.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.config.AppConfig;
import app.config.ConfigHelper;
import app.dlna.Crypto;
import com.ixvotro.sdk.source.api.CommandHandler;
import im.client.AdReporter;
import im.client.CommandDispatcher;
import im.client.MessageListener;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the receiver's state messages become playback events. */
@RunWith(RobolectricTestRunner.class)
public class PushPlayerControlTest {

    @Test
    public void stateMessagesBecomePlaybackEvents() {
        PushPlayerControl player = new PushPlayerControl();
        player.setSessionId("s");
        RecordingListener played = new RecordingListener();
        player.setLifecycleListener(played);
        // The thirteen messages check several rules. A plain st 3 completes after 117 of 120
        // seconds but stops after 100 of 120, and std decides either way when it is present. An
        // unreadable period adds no progress, and messages without sid "s" add nothing.
        for (String m : new String[]{"{\"sid\":\"s\",\"st\":1}", "{\"sid\":\"s\",\"st\":0,\"duration\":\"120\",\"period\":\"117\"}",
                "{\"sid\":\"s\",\"st\":2}", "{\"sid\":\"s\",\"st\":3}", "{\"sid\":\"s\",\"st\":0,\"duration\":\"120\",\"period\":\"x\"}",
                "{\"sid\":\"s\",\"st\":3,\"std\":1}", "{\"sid\":\"s\",\"st\":0,\"duration\":\"120\",\"period\":\"100\"}",
                "{\"sid\":\"s\",\"st\":3}", "{\"sid\":\"s\",\"st\":3,\"std\":0}", "{\"st\":1}", "{\"sid\":\"other\",\"st\":1}",
                "{\"sid\":\"other\",\"st\":3,\"std\":1}", "{\"sid\":\"s\",\"st\":4}"}) {
            player.stateListener.onMessage(0, m);
        }
        assertEquals("[start, progress 120 117, pause, complete, stop, progress 120 100, stop, complete, error 210010 210011]",
                played.events.toString());
    }

    private static Object heard(String listener) throws Exception {
        // AdReporter keeps its listeners in private fields of its singleton, so reflection reads
        // them by name.
        Field f = AdReporter.class.getDeclaredField(listener);
        f.setAccessible(true);
        return f.get(AdReporter.getInstance());
    }

    @Test
    public void repliesReachTheDispatcherDecodedUntilRelease() throws Exception {
        ConfigHelper.init(RuntimeEnvironment.getApplication());
        AppConfig.getInstance().appSecret = "secret";
        PushPlayerControl player = new PushPlayerControl();
        player.init(RuntimeEnvironment.getApplication(), null, null);
        List<String> replies = new ArrayList<>();
        CommandDispatcher holder = new CommandDispatcher();
        holder.setCallback(new CommandHandler() {
            @Override
            public void onMessage(int r, String msg) {
                replies.add(msg);
            }
        });
        player.setServiceHolder(holder);
        String reply = "[{\"t\":1,\"c\":\"a b\"}]";
        ((MessageListener) heard("resultListener")).onMessage(0,
                new JSONObject().put("pc", Crypto.encrypt(URLEncoder.encode(reply, "utf-8"), "secret")).toString());
        assertEquals(List.of(reply), replies);
        // After release both AdReporter listener fields must be null, so release unhooks the
        // control from AdReporter.
        player.release();
        assertNull(heard("listener"));
        assertNull(heard("resultListener"));
    }
}
