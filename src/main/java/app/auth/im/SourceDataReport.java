/*
 * Turns report calls into form-encoded parameter strings and posts them without waiting for a
 * reply. Each public report method passes a fixed kind and its values to send. send posts only
 * when a report server address is set. report instead posts to every monitor address in the
 * player's extras, whether or not a report server is set.
 */
package app.auth.im;

import android.util.SparseArray;

import com.ixvotro.sdk.source.api.PlayerInfo;
import net.http.HttpClient;
import net.http.HttpRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import app.util.CodecUtils;

/**
 * Playback and connection reports. Each is posted to the report server (ConferenceConfig.report)
 * when one is set, with its kind and its values in the order given.
 */
public class SourceDataReport {
    /**
     * One shared instance with no state, so every caller posts through the same object.
     */
    private static final SourceDataReport instance = new SourceDataReport();

    public static SourceDataReport getInstance() {
        return instance;
    }

    public void reportConnect(Object... values) {
        send("connect", values);
    }

    public void reportStart(Object... values) {
        send("start", values);
    }

    public void reportProgress(Object... values) {
        send("progress", values);
    }

    public void reportLoadResult(Object... values) {
        send("load", values);
    }

    public void reportLoadFailure(Object... values) {
        send("loadFailure", values);
    }

    public void reportRequestResult(Object... values) {
        send("request", values);
    }

    public void reportUri(Object... values) {
        send("uri", values);
    }

    public void reportInteractiveAd(Object... values) {
        send("ad", values);
    }

    /**
     * Tells each monitor address in the request's extras that it started playing on a TV.
     */
    public void report(PlayerInfo playerInfo, String deviceId, int protocolType, String sessionId) {
        // One request per entry, each with the kind monitor and v0 deviceId, v1 protocolType, v2
        // sessionId; an empty extras array sends nothing.
        SparseArray<String> monitors = playerInfo.getExtras();
        for (int i = 0; i < monitors.size(); i++) {
            HttpClient.getInstance().send(new HttpRequest(monitors.valueAt(i),
                    params("monitor", deviceId, protocolType, sessionId)), null);
        }
    }

    private void send(String kind, Object... values) {
        // While ConferenceConfig.report is null, reports are dropped, not queued.
        if (ConferenceConfig.report != null) {
            HttpClient.getInstance().send(new HttpRequest(ConferenceConfig.report, params(kind, values)), null);
        }
    }

    private static String params(String kind, Object... values) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("kind", kind);
        for (int i = 0; i < values.length; i++) {
            // The kind always comes first, then the values as v0, v1, … in call order, which the
            // LinkedHashMap keeps. For example, reportStart("a", 3) gives kind=start, v0=a, v1=3.
            // A null value becomes the text null.
            map.put("v" + i, String.valueOf(values[i]));
        }
        return CodecUtils.encodeParams(map);
    }
}
