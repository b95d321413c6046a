package app.dlna.sdk.core.connection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a key-1 v2 request head: a request line from one of the set*Path methods, then one
 * "Name: value" line per header; a later value for the same header replaces the earlier one.
 */
public class HttpRequest {
    private String line;
    private final Map<String, String> headers = new LinkedHashMap<>();

    private void path(String requestLine) {
        line = requestLine + " HTTP/1.1";
    }

    public void setPlayPath() {
        path("POST /play");
    }

    public void setPausePath() {
        path("POST /pause");
    }

    public void setResumePath() {
        path("POST /resume");
    }

    public void setStopPath() {
        path("POST /stop");
    }

    public void setSeekPath() {
        path("POST /seek");
    }

    public void setVolumePath() {
        path("POST /volume");
    }

    public void setPropertyPath() {
        path("PUT /property");
    }

    public void setPlaybackInfoPath() {
        path("GET /playback-info");
    }

    public void setReversePath() {
        path("POST /reverse");
    }

    public void setDefaultHeaders() {
        headers.put("Connection", "keep-alive");
    }

    public void setUserAgent(String v) {
        headers.put("User-Agent", v);
    }

    public void setContentType(String v) {
        headers.put("Content-Type", v);
    }

    public void setContentLength(String v) {
        headers.put("Content-Length", v);
    }

    public void setDeviceId(String v) {
        headers.put("Device-ID", v);
    }

    public void setSessionId(String v) {
        headers.put("Session-ID", v);
    }

    public void setClientSessionId(String v) {
        headers.put("Client-Session-ID", v);
    }

    public void setSequence(String v) {
        headers.put("Sequence", v);
    }

    public void setPurpose(String v) {
        headers.put("Purpose", v);
    }

    public void setConnection(String v) {
        headers.put("Connection", v);
    }

    /**
     * end closes the head with the blank line that separates it from a body.
     */
    public String build(boolean end) {
        StringBuilder sb = new StringBuilder(line + "\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        return end ? sb.append("\r\n").toString() : sb.toString();
    }

    public byte[] toBytes(boolean end) {
        return build(end).getBytes();
    }
}
