// Stand-in TV (a test and run fixture, not app code): the DLNA renderer of a stand-in TV. It serves
// its device description over HTTP and answers AVTransport and RenderingControl SOAP (and event
// SUBSCRIBE) from the TV's shared state, printing one line per request.
package tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaRenderer {
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
            + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>%s</s:Body></s:Envelope>";
    private final TvState tv;
    private final HttpServer http;
    private final String location;

    private DlnaRenderer(TvState tv, String ip, int port) throws IOException {
        this.tv = tv;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ip), port), 10);
        http.createContext("/", this::handle);
        http.start();
        location = "http://" + ip + ":" + http.getAddress().getPort() + "/description.xml";
    }

    public static DlnaRenderer start(TvState tv, String ip, int port) throws IOException {
        return new DlnaRenderer(tv, ip, port);
    }

    /** The description URL (the LOCATION that SSDP announces). */
    public String location() {
        return location;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = ex.getRequestMethod() + " " + path;
        String reply;
        int status = 200;
        if (path.equals("/description.xml")) {
            reply = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
                    + "<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                    + "<friendlyName>" + escape(tv.name) + "</friendlyName><manufacturer>Zenleren</manufacturer><modelName>StandInTv"
                    + "</modelName><UDN>uuid:" + UUID.nameUUIDFromBytes(tv.name.getBytes()) + "</UDN><serviceList>"
                    + service("AVTransport") + service("RenderingControl") + "</serviceList></device></root>";
        } else if (path.equals("/RenderingControl/scpd.xml")) {
            // Unlike a UPnP device, which serves every SCPD its description lists, only this SCPD
            // is served, and it has no action list; a GET of /AVTransport/scpd.xml falls to the
            // SOAP branch below and gets the 500 fault.
            reply = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><serviceStateTable>"
                    + "<stateVariable sendEvents=\"no\"><name>Volume</name><dataType>ui2</dataType><allowedValueRange>"
                    + "<minimum>0</minimum><maximum>100</maximum><step>1</step></allowedValueRange></stateVariable>"
                    + "</serviceStateTable></scpd>";
        } else if (ex.getRequestMethod().equals("SUBSCRIBE")) {
            // A UPnP publisher sends NOTIFY event messages to its subscribers; this one only
            // answers SUBSCRIBE with a SID and a timeout and never sends events.
            ex.getResponseHeaders().add("SID", "uuid:" + UUID.randomUUID());
            ex.getResponseHeaders().add("TIMEOUT", "Second-1800");
            reply = "";
        } else {
            String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
            action = soapAction.substring(soapAction.indexOf('#') + 1);
            String out = soap(action, request);
            String service = path.split("/")[1];
            if (out == null) {
                status = 500;
                reply = String.format(ENVELOPE, "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError"
                        + "</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401"
                        + "</errorCode></UPnPError></detail></s:Fault>");
            } else {
                reply = String.format(ENVELOPE, "<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:"
                        + service + ":1\">" + out + "</u:" + action + "Response>");
            }
            action += " " + request.replaceAll("(?s).*<u:[^>]*>(.*)</u:.*", "$1").replaceAll("(?s)<CurrentURIMetaData>.*"
                    + "</CurrentURIMetaData>", "").replaceAll("<(\\w+)>([^<]*)</\\1>", "$1=$2 ").trim();
        }
        tv.log("dlna", action);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String service(String name) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + name + ":1</serviceType><serviceId>"
                + "urn:upnp-org:serviceId:" + name + "</serviceId><SCPDURL>/" + name + "/scpd.xml</SCPDURL><controlURL>/"
                + name + "/control</controlURL><eventSubURL>/" + name + "/event</eventSubURL></service>";
    }

    /** The answer's arguments, or null for an action this renderer does not have. */
    private String soap(String action, String request) {
        synchronized (tv) {
            switch (action) {
                case "SetAVTransportURI":
                    tv.stop();
                    tv.url = arg(request, "CurrentURI");
                    return "";
                // Play ignores the Speed argument and leaves a playing TV as it is.
                case "Play":
                    if (tv.state.equals("paused")) tv.resume();
                    else if (tv.state.equals("stopped")) tv.play(tv.url, 0);
                    return "";
                case "Pause":
                    tv.pause();
                    return "";
                case "Stop":
                    tv.stop();
                    return "";
                case "Seek":
                    // Seek ignores Unit and always reads Target as hours:minutes:seconds.
                    tv.seek(seconds(arg(request, "Target")));
                    return "";
                // Unlike the UPnP action's answer, this one has no TrackMetaData, and both counts
                // are always 0.
                case "GetPositionInfo":
                    return "<Track>1</Track><TrackDuration>" + time(tv.duration) + "</TrackDuration><TrackURI>"
                            + escape(tv.url) + "</TrackURI><RelTime>" + time(tv.position()) + "</RelTime><AbsTime>"
                            + time(tv.position()) + "</AbsTime><RelCount>0</RelCount><AbsCount>0</AbsCount>";
                case "GetMediaInfo":
                    return "<NrTracks>1</NrTracks><MediaDuration>" + time(tv.duration) + "</MediaDuration><CurrentURI>"
                            + escape(tv.url) + "</CurrentURI>";
                case "GetTransportInfo":
                    return "<CurrentTransportState>" + (tv.state.equals("playing") ? "PLAYING" : tv.state.equals("paused")
                            ? "PAUSED_PLAYBACK" : "STOPPED") + "</CurrentTransportState><CurrentTransportStatus>OK"
                            + "</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                case "GetVolume":
                    return "<CurrentVolume>" + tv.volume + "</CurrentVolume>";
                case "SetVolume":
                    tv.setVolume(Integer.parseInt(arg(request, "DesiredVolume")));
                    return "";
                // Mute is always reported off, and SetMute, like any action not listed here, gets
                // UPnP error 401 from the default branch.
                case "GetMute":
                    return "<CurrentMute>0</CurrentMute>";
                default:
                    return null;
            }
        }
    }

    private static String arg(String request, String name) {
        Matcher m = Pattern.compile("(?s)<" + name + ">(.*?)</" + name + ">").matcher(request);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&") : "";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String time(int s) {
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static int seconds(String time) {
        int s = 0;
        for (String part : time.split(":")) {
            s = s * 60 + (int) Double.parseDouble(part);
        }
        return s;
    }
}
