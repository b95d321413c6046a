/*
 * Each *Request method sets the request line and each header method adds a field, both returning
 * this so one chain builds the request. buildString joins the line and fields with CRLF, and build
 * turns that into bytes. Fields keep the order of their first put.
 */
package app.transport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a key-1 v1 request: a request line from one of the *Request methods, then one
 * "Name: value" line per header (null values are left out). Without a request line the lines
 * alone make a text/parameters body. Seek and index requests keep a %s for the value.
 */
public class PacketBuilder {
    /**
     * Null until a *Request method runs; a later *Request call replaces it.
     */
    private String line;
    /**
     * A LinkedHashMap keeps insertion order; putting the same name again replaces the value but
     * keeps its first position.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    private PacketBuilder request(String requestLine) {
        line = requestLine + " HTTP/1.1";
        return this;
    }

    /**
     * Skipping null lets a caller chain optional headers without checks.
     */
    private PacketBuilder put(String name, String value) {
        if (value != null) {
            fields.put(name, value);
        }
        return this;
    }

    public PacketBuilder connectRequest() {
        return request("POST /connect");
    }

    public PacketBuilder heartbeatRequest() {
        return request("POST /heartbeat");
    }

    public PacketBuilder playRequest() {
        return request("POST /play");
    }

    public PacketBuilder playWithHeaderRequest() {
        return request("POST /play-header");
    }

    public PacketBuilder photoRequest() {
        return request("PUT /photo");
    }

    public PacketBuilder playbackInfoRequest() {
        return request("GET /playback-info");
    }

    public PacketBuilder seekRequest() {
        // The caller fills the placeholder, for example with String.format(…, "12.5"), before
        // sending.
        return request("POST /scrub?position=%s");
    }

    public PacketBuilder pauseRequest() {
        // Pause and resume are the same rate request with value 0 or 1.
        return request("POST /rate?value=0");
    }

    public PacketBuilder resumeRequest() {
        return request("POST /rate?value=1");
    }

    public PacketBuilder stopRequest() {
        return request("POST /stop");
    }

    public PacketBuilder reverseRequest() {
        return request("POST /reverse");
    }

    public PacketBuilder screenshotRequest() {
        return request("GET /screenshot");
    }

    public PacketBuilder touchEventRequest() {
        return request("POST /touch");
    }

    public PacketBuilder volumeDownRequest() {
        // Step requests carry no value, unlike setVolumeRequest, whose %s the caller fills.
        return request("POST /volume?step=down");
    }

    public PacketBuilder volumeUpRequest() {
        return request("POST /volume?step=up");
    }

    public PacketBuilder setVolumeRequest() {
        return request("POST /volume?value=%s");
    }

    /**
     * Neither headers nor extras changes anything; both only return this so a chain can read in
     * sections.
     */
    public PacketBuilder headers() {
        return this;
    }

    public PacketBuilder extras() {
        return this;
    }

    public PacketBuilder contentType(String v) {
        return put("Content-Type", v);
    }

    public PacketBuilder contentLength(String v) {
        return put("Content-Length", v);
    }

    public PacketBuilder contentMd5(String v) {
        return put("Content-MD5", v);
    }

    public PacketBuilder userAgent(String v) {
        return put("User-Agent", v);
    }

    public PacketBuilder sessionId(String v) {
        return put("Session-ID", v);
    }

    public PacketBuilder authorization(String v) {
        return put("Authorization", v);
    }

    public PacketBuilder upgrade(String v) {
        return put("Upgrade", v);
    }

    public PacketBuilder connection(String v) {
        return put("Connection", v);
    }

    public PacketBuilder purpose(String v) {
        return put("Purpose", v);
    }

    public PacketBuilder mode(String v) {
        return put("Mode", v);
    }

    public PacketBuilder appId(String v) {
        return put("App-ID", v);
    }

    public PacketBuilder deviceId(String v) {
        return put("Device-ID", v);
    }

    public PacketBuilder clientId(String v) {
        return put("Client-ID", v);
    }

    public PacketBuilder feature(String v) {
        return put("Feature", v);
    }

    public PacketBuilder version(String v) {
        return put("Version", v);
    }

    public PacketBuilder carousel(String v) {
        return put("Carousel", v);
    }

    public PacketBuilder uid(String v) {
        return put("UID", v);
    }

    public PacketBuilder deviceModel(String v) {
        return put("Device-Model", v);
    }

    public PacketBuilder mac(String v) {
        return put("MAC", v);
    }

    public PacketBuilder sdkVersion(String v) {
        return put("SDK-Version", v);
    }

    public PacketBuilder platform(String v) {
        return put("Platform", v);
    }

    public PacketBuilder urlId(String v) {
        return put("URL-ID", v);
    }

    public PacketBuilder playUrl(String v) {
        // The play URL travels as the Content-Location header.
        return put("Content-Location", v);
    }

    public PacketBuilder startPosition(String v) {
        return put("Start-Position", v);
    }

    /**
     * end closes the head with the blank line that separates it from a body.
     */
    public String buildString(boolean end) {
        // connectRequest().sessionId("s").buildString(true) gives "POST /connect
        // HTTP/1.1\r\nSession-ID: s\r\n\r\n". Without a request line only the field lines remain.
        StringBuilder sb = new StringBuilder(line == null ? "" : line + "\r\n");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        return end ? sb.append("\r\n").toString() : sb.toString();
    }

    public byte[] build(boolean end) {
        // getBytes without an argument uses the platform default charset.
        return buildString(end).getBytes();
    }
}
