/*
 * Records lifecycle callbacks as strings in the order they arrive, so a test can compare them with
 * one expected list; callbacks not overridden fall through to LifecycleAdapter and leave no trace.
 */
package app.dlna.control;

import com.ixvotro.sdk.source.api.LifecycleAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Writes down each playback event as text, such as "progress 600 20" or "error 210010 210012". */
public class RecordingListener extends LifecycleAdapter {
    /**
     * The list is copy-on-write so a test can read it while another thread adds to it.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * String.matches needs the whole entry to match, so "error 2100.*" finds "error 210010
     * 210012".
     */
    public boolean seen(String regex) {
        return events.stream().anyMatch(e -> e.matches(regex));
    }

    @Override
    public void onProgress(long duration, long position) {
        events.add("progress " + duration + " " + position);
    }

    @Override
    public void onSizeChanged(int what, int extra) {
        events.add("error " + what + " " + extra);
    }

    @Override
    public void onStart() {
        events.add("start");
    }

    @Override
    public void onPause() {
        events.add("pause");
    }

    @Override
    public void onStop() {
        events.add("stop");
    }

    @Override
    public void onComplete() {
        events.add("complete");
    }
}
