/*
 * Drives a UPnP renderer by hand-built SOAP: call wraps an action and its name-value pairs in an
 * envelope, posts it to the control URL that serviceUrl resolves from the description, and returns
 * the response element that the public methods read values from. Every control method returns
 * null, false, 0 or -1 on failure instead of throwing. startPlayback also binds a single listening
 * socket on the interface that reaches the renderer, starts a thread on it, and sends a raw
 * SUBSCRIBE naming it as the callback. That thread parses each NOTIFY into variables for the
 * listeners until release closes the socket.
 */
package app.dlna.control2;

import android.content.Context;
import android.text.TextUtils;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import com.ixvotro.sdk.source.Logger;
import app.metadata.PacketBuilder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * UPnP AVTransport and RenderingControl (instance 0, channel Master) through SOAP calls to the
 * control URLs of the device's description. startPlayback subscribes to the AVTransport events,
 * which a small receiver hands to the listeners.
 */
public class DlnaControllerImpl implements DlnaController {
    private static final String AVT = "AVTransport";
    private static final String RC = "RenderingControl";
    /**
     * The event thread walks a snapshot of this list, so listeners can be added or removed from
     * other threads during a notification.
     */
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Bound by the first startPlayback and reused by later subscriptions; set back to null by
     * release.
     */
    private ServerSocket receiver;

    public DlnaControllerImpl(Context context) {
        // the calls need only the device
    }

    /** The answer's element, or null when the call failed or got a SOAP fault. */
    private Node call(Device device, String service, String action, String... args) {
        try {
            StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
                    + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle="
                    + "\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                    + " xmlns:u=\"urn:schemas-upnp-org:service:" + service + ":1\"><InstanceID>0</InstanceID>");
            // args come as name, value pairs: ("Channel", "Master") becomes
            // <Channel>Master</Channel>. Each value is escaped here, so a DIDL string given as a
            // value arrives as text, not markup.
            for (int i = 0; i < args.length; i += 2) {
                body.append('<').append(args[i]).append('>').append(PacketBuilder.escape(args[i + 1]))
                        .append("</").append(args[i]).append('>');
            }
            byte[] data = body.append("</u:").append(action).append("></s:Body></s:Envelope>").toString()
                    .getBytes(StandardCharsets.UTF_8);
            // When the description lacks the service, serviceUrl gives null, building the URL
            // throws, and the catch returns null.
            HttpURLConnection c = (HttpURLConnection) new URL(serviceUrl(device, service, "controlURL")).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:" + service + ":1#" + action + "\"");
            try (OutputStream os = c.getOutputStream()) {
                os.write(data);
            }
            // Anything but 200 counts as failure, including the 500 status that UPnP uses to carry
            // a SOAP fault.
            if (c.getResponseCode() != 200) {
                Logger.w("DlnaControllerImpl", action + " answered " + c.getResponseCode());
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                // getNodeEndsWith matches the end of the element name, so prefixes such as s: on
                // Body or u: on the response do not matter.
                return UPnP.getXMLParser().parse(in).getNodeEndsWith("Body").getNodeEndsWith(action + "Response");
            }
        } catch (Exception e) {
            Logger.e("DlnaControllerImpl", e);
            return null;
        }
    }

    /**
     * The absolute URL in a field (controlURL, eventSubURL, SCPDURL) of the first service whose type
     * contains type, or null.
     */
    private static String serviceUrl(Device device, String type, String field) throws MalformedURLException {
        String base = device.getURLBase();
        ServiceList services = device.getServiceList();
        for (int i = 0; i < services.size(); i++) {
            Node s = services.getService(i).getServiceNode();
            // A substring test, so "AVTransport" matches the full service type URN whatever its
            // version.
            if (s.getNodeValue("serviceType").contains(type)) {
                // The field is resolved against URLBase, or against the description's location
                // when URLBase is empty. A relative controlURL takes that host and port; an
                // absolute one stands as it is.
                return new URL(new URL(TextUtils.isEmpty(base) ? device.getLocation() : base), s.getNodeValue(field)).toString();
            }
        }
        return null;
    }

    private static String value(Node answer, String name) {
        return answer == null ? null : answer.getNodeValue(name);
    }

    /** "0:01:02.500" gives 62500; anything unreadable gives 0. */
    private static long toMillis(String time) {
        double s = 0;
        try {
            // Any number of colon parts works: "90" gives 90000 and "1:30" gives 90000. A null
            // value or text such as NOT_IMPLEMENTED throws and yields 0.
            for (String part : time.split(":")) {
                s = s * 60 + Double.parseDouble(part);
            }
        } catch (Exception e) {
            return 0;
        }
        return (long) (s * 1000);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /** Milliseconds under "position" and "duration". */
    @Override
    public HashMap<String, Long> getPositionInfo(Device device) {
        Node r = call(device, AVT, "GetPositionInfo");
        // A failed call returns null, not a map of zeros.
        if (r == null) return null;
        HashMap<String, Long> map = new HashMap<>();
        map.put("position", toMillis(r.getNodeValue("RelTime")));
        map.put("duration", toMillis(r.getNodeValue("TrackDuration")));
        return map;
    }

    @Override
    public boolean resume(Device device) {
        // Speed 1 is normal-rate playback.
        return call(device, AVT, "Play", "Speed", "1") != null;
    }

    @Override
    public boolean pause(Device device) {
        return call(device, AVT, "Pause") != null;
    }

    @Override
    public String getMediaDuration(Device device) {
        return value(call(device, AVT, "GetMediaInfo"), "MediaDuration");
    }

    @Override
    public String getTransportState(Device device) {
        return value(call(device, AVT, "GetTransportInfo"), "CurrentTransportState");
    }

    /** The maximum of the Volume variable in the RenderingControl service description, or 0. */
    @Override
    public int getMaxVolume(Device device) {
        try {
            // Reads the service description (SCPD), not a SOAP answer, and looks through its state
            // variables for one named Volume.
            Node table = UPnP.getXMLParser().parse(new URL(serviceUrl(device, RC, "SCPDURL"))).getNode("serviceStateTable");
            for (int i = 0; i < table.getNNodes(); i++) {
                Node v = table.getNode(i);
                if ("Volume".equals(v.getNodeValue("name"))) {
                    // A Volume entry without allowedValueRange throws, which is logged, and the
                    // method returns 0.
                    return Integer.parseInt(v.getNode("allowedValueRange").getNodeValue("maximum"));
                }
            }
        } catch (Exception e) {
            Logger.e("DlnaControllerImpl", e);
        }
        return 0;
    }

    @Override
    public int getVolume(Device device) {
        try {
            // A failed call leaves the value null, parseInt throws, and -1 keeps failure apart
            // from a real volume of 0.
            return Integer.parseInt(value(call(device, RC, "GetVolume", "Channel", "Master"), "CurrentVolume"));
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public String getMute(Device device) {
        return value(call(device, RC, "GetMute", "Channel", "Master"), "CurrentMute");
    }

    @Override
    public boolean stop(Device device) {
        return call(device, AVT, "Stop") != null;
    }

    @Override
    public boolean play(Device device, String url, String metaData) {
        // Because of &&, Play is sent only after the renderer accepts the new URI.
        return call(device, AVT, "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", metaData) != null
                && resume(device);
    }

    @Override
    public void release() {
        try {
            // Closing the socket makes the pending accept in receive throw, which ends the event
            // thread.
            if (receiver != null) receiver.close();
        } catch (Exception e) {
            Logger.e("DlnaControllerImpl", e);
        }
        // Reset so the next startPlayback binds a fresh receiver.
        receiver = null;
    }

    @Override
    public boolean seek(Device device, String target) {
        // target is a REL_TIME string such as "0:01:02".
        return call(device, AVT, "Seek", "Unit", "REL_TIME", "Target", target) != null;
    }

    @Override
    public boolean setVoice(Device device, int volume) {
        return call(device, RC, "SetVolume", "Channel", "Master", "DesiredVolume", String.valueOf(volume)) != null;
    }

    /**
     * Subscribes to the AVTransport events with a callback to a receiver on the address this side
     * reaches the renderer from. True when the renderer answered 200.
     */
    @Override
    public boolean startPlayback(Device device) {
        try {
            URL url = new URL(serviceUrl(device, AVT, "eventSubURL"));
            // A URL without a port reports -1, so the HTTP default of 80 is used.
            int port = url.getPort() < 0 ? 80 : url.getPort();
            if (receiver == null) {
                InetAddress local;
                // Connecting a UDP socket sends nothing; it only makes the system pick the local
                // address that routes to the renderer, which the CALLBACK header then names.
                try (DatagramSocket probe = new DatagramSocket()) {
                    probe.connect(InetAddress.getByName(url.getHost()), port);
                    local = probe.getLocalAddress();
                }
                // Port 0 takes any free port, with a backlog of 5, bound only on that local
                // address.
                receiver = new ServerSocket(0, 5, local);
                // The thread gets its own reference, so it keeps serving the socket it started
                // with whatever later happens to the field.
                final ServerSocket server = receiver;
                new Thread(() -> receive(server), "DlnaEvents").start();
            }
            try (Socket s = new Socket(url.getHost(), port)) {
                s.setSoTimeout(5000);
                // A raw GENA subscription: CALLBACK points at the receiver, and TIMEOUT asks for
                // 1800 seconds.
                s.getOutputStream().write(("SUBSCRIBE " + url.getFile() + " HTTP/1.1\r\nHOST: " + url.getAuthority()
                        + "\r\nCALLBACK: <http://" + receiver.getInetAddress().getHostAddress() + ":" + receiver.getLocalPort()
                        + "/>\r\nNT: upnp:event\r\nTIMEOUT: Second-1800\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // Success is decided only from the status line, which must begin with "HTTP/1.1
                // 200".
                return readHead(s.getInputStream()).startsWith("HTTP/1.1 200");
            }
        } catch (Exception e) {
            Logger.e("DlnaControllerImpl", e);
            return false;
        }
    }

    /** Answers each NOTIFY and hands its variables to the listeners, until the receiver closes. */
    private void receive(ServerSocket server) {
        // After release the socket is closed; accept throws, the exception is logged, and this
        // check ends the loop.
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                String head = readHead(s.getInputStream());
                // Without a Content-Length header the body is taken as empty.
                byte[] body = new byte[Integer.parseInt(header(head, "Content-Length", "0"))];
                // readHead read the head one byte at a time with no buffer, so the body starts
                // exactly where the stream now stands.
                new DataInputStream(s.getInputStream()).readFully(body);
                // The renderer gets its 200 before parsing, so a body that fails to parse is still
                // acknowledged.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                Node propertySet = UPnP.getXMLParser().parse(new ByteArrayInputStream(body));
                // The root is the property set; each property child holds one or more state
                // variables, and each variable reaches every listener with the notification's SID
                // and SEQ.
                for (int i = 0; i < propertySet.getNNodes(); i++) {
                    Node property = propertySet.getNode(i);
                    for (int j = 0; j < property.getNNodes(); j++) {
                        Node var = property.getNode(j);
                        for (EventListener l : listeners) {
                            l.eventNotifyReceived(header(head, "SID", ""), Long.parseLong(header(head, "SEQ", "0")), var.getName(), var.getValue());
                        }
                    }
                }
            } catch (Exception e) {
                // A bad notification is logged and the loop goes on to the next connection.
                Logger.e("DlnaControllerImpl", e);
            }
        }
    }

    private static String readHead(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        // Stops at the \n that completes "\r\n\r\n"; that byte is consumed but not kept, so the
        // head ends with "\r\n\r". If the stream ends first, whatever was read is returned.
        while ((c = in.read()) >= 0 && !(c == '\n' && sb.toString().endsWith("\r\n\r"))) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    private static String header(String head, String name, String def) {
        for (String line : head.split("\r\n")) {
            // Case-insensitive match of "Name:" at the start of a line, so for SID the line "sid:
            // uuid:1" gives "uuid:1"; the first match wins.
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return def;
    }
}
