// Stand-in TV (a test and run fixture, not app code): the key-1 receiver of a stand-in TV on one
// port, answering v1 (text parameters) or v2 (property lists) requests as the app's request
// builders send them, and pushing state events on reverse (event) connections.
package tv;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts connections on a daemon thread and serves each one on its own daemon thread. It reads a
 * request head byte by byte up to the blank line, then exactly Content-Length body bytes, so
 * several requests can follow on one connection. handle routes on the path without its query,
 * takes the text after the first '=' as the query value, changes the shared TvState, logs, and
 * writes the reply while holding a lock on the output stream, because push can write to that same
 * stream from another connection's thread. A /reverse connection's stream is kept for events, and
 * requests that change playback or volume then push the state to those streams.
 */
public class Key1Receiver {
    private final TvState tv;
    private final boolean v2;
    private final ServerSocket server;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<OutputStream> events = new CopyOnWriteArrayList<>();

    public Key1Receiver(TvState tv, String ip, int port, boolean v2) throws IOException {
        this.tv = tv;
        this.v2 = v2;
        server = new ServerSocket(port, 50, InetAddress.getByName(ip));
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    sockets.add(s);
                    daemon(() -> serve(s));
                }
            } catch (IOException closed) {
                // stopped
            }
        });
    }

    public void stop() throws IOException {
        server.close();
        for (Socket s : sockets) {
            s.close();
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "Key1Receiver");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            while (true) {
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                int b;
                while (!head.toString().endsWith("\r\n\r\n")) {
                    if ((b = in.read()) < 0) {
                        return;
                    }
                    head.write(b);
                }
                Map<String, String> headers = fields(head.toString());
                int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                handle(head.toString().split(" "), headers, new String(in.readNBytes(length), StandardCharsets.UTF_8), s.getOutputStream());
            }
        } catch (Exception closed) {
            // the source closed the link
        }
    }

    private void handle(String[] line, Map<String, String> headers, String body, OutputStream out) throws Exception {
        String target = line[1];
        String path = target.split("\\?")[0];
        String query = target.contains("=") ? target.substring(target.indexOf('=') + 1) : "";
        Map<String, String> params = fields(body);
        NSDictionary plist = v2 && body.startsWith("<?xml") ? (NSDictionary) PropertyListParser.parse(body.getBytes()) : new NSDictionary();
        String status = "200 OK";
        byte[] content = new byte[0];
        boolean event = true;
        switch (path) {
            case "/play":
                if (v2) {
                    NSDictionary item = (NSDictionary) ((NSArray) plist.objectForKey("items")).objectAtIndex(0);
                    tv.play(item.objectForKey("content-location").toString(), number(item, "start-position"));
                } else {
                    tv.play(params.get("content-location"), Integer.parseInt(params.get("start-position")));
                }
                break;
            case "/play-header":
                tv.play(json(body, "playUrl").replace("\\/", "/"), Integer.parseInt(json(body, "startPosition")));
                break;
            case "/rate":
                if (query.equals("0")) {
                    tv.pause();
                } else {
                    tv.resume();
                }
                break;
            case "/pause":
                tv.pause();
                break;
            case "/resume":
                tv.resume();
                break;
            case "/stop":
                tv.stop();
                break;
            case "/scrub":
                tv.seek(Integer.parseInt(query));
                break;
            case "/seek":
                tv.seek(number(plist, "seek-position"));
                break;
            case "/volume":
                String step = v2 ? (plist.objectForKey("event").toString().equals("increase") ? "up" : "down") : query;
                tv.setVolume(step.equals("up") ? tv.volume + 10 : step.equals("down") ? tv.volume - 10 : Integer.parseInt(step));
                break;
            case "/property":
                tv.setVolume(number(plist, "value"));
                break;
            case "/playback-info":
                NSDictionary progress = new NSDictionary();
                progress.put("duration", tv.duration);
                progress.put("position", tv.position());
                content = (v2 ? progress.toXMLPropertyList() : "duration: " + tv.duration + "\r\nposition: " + tv.position()).getBytes();
                event = false;
                break;
            case "/screenshot":
                content = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
                event = false;
                break;
            case "/reverse":
                status = "101 Switching Protocols";
                event = false;
                break;
            case "/photo":
                tv.photoMd5 = headers.get("content-md5");
                event = false;
                break;
            case "/connect":
            case "/heartbeat":
            case "/session":
            case "/touch":
                event = false;
                break;
            default:
                status = "404 Not Found";
                event = false;
        }
        tv.log(v2 ? "v2" : "v1", line[0] + " " + target);
        synchronized (out) {
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + content.length + "\r\n\r\n").getBytes());
            out.write(content);
            out.flush();
        }
        if (path.equals("/reverse")) {
            events.add(out);
        }
        if (event) {
            push();
        }
    }

    /**
     * Sends the state to every event connection (progress is polled); a closed one is dropped.
     */
    private void push() {
        NSDictionary d = new NSDictionary();
        d.put("state", tv.state);
        byte[] plist = d.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        for (OutputStream out : events) {
            try {
                synchronized (out) {
                    out.write(("POST /event HTTP/1.1\r\nContent-Length: " + plist.length + "\r\n\r\n").getBytes());
                    out.write(plist);
                    out.flush();
                }
            } catch (IOException e) {
                events.remove(out);
            }
        }
    }

    private static int number(NSDictionary d, String key) {
        return Integer.parseInt(d.objectForKey(key).toString());
    }

    private static String json(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"?([^\",}]*)").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    /**
     * "Name: value" lines, names in lower case.
     */
    private static Map<String, String> fields(String text) {
        Map<String, String> map = new HashMap<>();
        for (String l : text.split("\r\n")) {
            int i = l.indexOf(": ");
            if (i > 0) {
                map.put(l.substring(0, i).toLowerCase(), l.substring(i + 2));
            }
        }
        return map;
    }
}
