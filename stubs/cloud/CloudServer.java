// A stand-in for the IM/cloud server (plain Java, loopback only), as far as the IM link and the push
// player call it. HTTP: /Connect, /PushUrl (a URL or a command), /Send, the IM server lookup
// (/Author/GetImServer); IM: one TCP line per message.
// It plays the TVs that are online for their uids itself and keeps their pushed state. Every request
// prints one line.
// Usage: CloudServer <httpPort> <imPort> <secretKey> <tvUid>[:std] ...  (":1" or ":3": that TV refuses
// the connect with that std). The app reaches it through ConferenceConfig: serverUrl =
// http://127.0.0.1:<httpPort>, server = 127.0.0.1:<imPort>.
package cloud;

import app.dlna.Crypto;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CloudServer {
    /** Every pushed video lasts this many seconds. */
    static final int DURATION = 600;
    private final HttpServer http;
    private final ServerSocket im;
    private final String key;
    private final Map<String, Tv> tvs = new ConcurrentHashMap<>();
    private final Map<String, PrintWriter> online = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cloud");
        t.setDaemon(true);
        return t;
    });

    /** One TV: what it was pushed, its state (1 playing, 2 paused, 3 stopped), position and volume. */
    static class Tv {
        String refuse, client, sid, url;
        int state = 3, position, volume = 50;
    }

    public CloudServer(int httpPort, int imPort, String key, String... tvUids) throws Exception {
        this.key = key;
        for (String uid : tvUids) {
            String[] p = uid.split(":");
            tvs.put(p[0], new Tv());
            tvs.get(p[0]).refuse = p.length > 1 ? p[1] : null;
        }
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        im = new ServerSocket(imPort, 10, lo);
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 10);
        http.createContext("/", this::handle);
        http.start();
        daemon(this::accept);
        timer.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws Exception {
        String[] uids = new String[args.length - 3];
        System.arraycopy(args, 3, uids, 0, uids.length);
        CloudServer s = new CloudServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], uids);
        System.out.println("cloud http " + s.baseUrl() + " im " + s.imServer());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String imServer() {
        return "127.0.0.1:" + im.getLocalPort();
    }

    public void close() throws Exception {
        http.stop(0);
        im.close();
        timer.shutdownNow();
        for (PrintWriter out : online.values()) out.close();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "cloud");
        t.setDaemon(true);
        t.start();
    }

    /** IM: a client logs in with {"uid":"..."}, gets {"k":0} and from then on its messages. */
    private void accept() {
        while (!im.isClosed()) {
            try {
                Socket s = im.accept();
                daemon(() -> {
                    String uid = null;
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                        String login = in.readLine();
                        uid = login.replaceAll(".*\"uid\"\\s*:\\s*\"([^\"]*)\".*", "$1");
                        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                        online.put(uid, out);
                        System.out.println("cloud im login " + uid);
                        out.println("{\"k\":0}");
                        while (in.readLine() != null) {
                        }
                    } catch (Exception e) {
                        System.out.println("cloud im " + e);
                    }
                    if (uid != null) online.remove(uid);
                });
            } catch (Exception e) {
                if (!im.isClosed()) System.out.println("cloud im " + e);
            }
        }
    }

    /** Sends content to a logged-in client as a message of that kind (1 state, 2 command reply). */
    private void deliver(String uid, int kind, String content) {
        PrintWriter out = uid == null ? null : online.get(uid);
        System.out.println("cloud -> " + uid + (out == null ? " (offline) " : " ") + content);
        if (out != null) {
            synchronized (out) {
                out.println("{\"k\":" + kind + ",\"ts\":" + System.currentTimeMillis() + ",\"c\":\""
                        + content.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            }
        }
    }

    private void tick() {
        for (Tv tv : tvs.values()) {
            synchronized (tv) {
                if (tv.state == 1 && ++tv.position >= DURATION) {
                    tv.state = 3;
                    deliver(tv.client, 1, "{\"sid\":\"" + tv.sid + "\",\"st\":3,\"std\":0}");
                } else if (tv.state == 1) {
                    progress(tv);
                }
            }
        }
    }

    /** What a TV was pushed and its state, position and volume. */
    public String state(String uid) {
        Tv tv = tvs.get(uid);
        synchronized (tv) {
            return "url " + tv.url + " state " + tv.state + " position " + tv.position + " volume " + tv.volume;
        }
    }

    private void progress(Tv tv) {
        deliver(tv.client, 1, "{\"sid\":\"" + tv.sid + "\",\"st\":0,\"duration\":\"" + DURATION + "\",\"period\":\"" + tv.position + "\"}");
    }

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> p = new HashMap<>();
            String query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (ex.getRequestURI().getRawQuery() != null) query += "&" + ex.getRequestURI().getRawQuery();
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "utf-8"));
            }
            String path = ex.getRequestURI().getPath();
            Tv tv = p.get("to") == null ? null : tvs.get(p.get("to"));
            boolean lookup = path.endsWith("/GetImServer");
            int status = tv == null && !lookup ? 404 : 200;
            System.out.println("cloud " + path + " " + p + " -> " + status);
            byte[] body = ("{\"status\":" + status + (lookup ? ",\"data\":{\"server\":\"" + imServer() + "\"}" : "")
                    + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            if (tv == null) return;
            synchronized (tv) {
                tv.client = p.get("uid");
                if (path.endsWith("/Connect")) {
                    // the TV answers a moment after the request was accepted
                    String answer = tv.refuse == null ? "{\"st\":2,\"fe\":\"11\"}" : "{\"st\":3,\"std\":" + tv.refuse + "}";
                    timer.schedule(() -> deliver(p.get("uid"), 1, answer), 300, TimeUnit.MILLISECONDS);
                } else if (path.endsWith("/PushUrl")) {
                    push(tv, p);
                }
            }
        } catch (Exception e) {
            System.out.println("cloud " + e);
        }
    }

    /** A URL starts playing from pos; cmd 1 resume, 2 pause, 3 stop, 4 seek to v, 5 volume v, 6 up, 7 down. */
    private void push(Tv tv, Map<String, String> p) throws Exception {
        tv.sid = p.get("sid");
        int v = Integer.parseInt(p.getOrDefault("v", "0"));
        if (!p.containsKey("cmd")) {
            tv.url = URLDecoder.decode(p.get("url"), "utf-8");
            tv.position = Integer.parseInt(p.getOrDefault("pos", "0"));
            tv.state = 1;
            if (p.containsKey("pc")) {
                String commands = URLDecoder.decode(Crypto.decrypt(p.get("pc"), key), "utf-8");
                System.out.println("cloud commands " + commands);
                deliver(tv.client, 2, "{\"pc\":\"" + Crypto.encrypt(URLEncoder.encode(commands, "utf-8"), key) + "\"}");
            }
        } else {
            switch (Integer.parseInt(p.get("cmd"))) {
                case 1: tv.state = 1; break;
                case 2: tv.state = 2; break;
                case 3: tv.state = 3; break;
                case 4: tv.position = v; break;
                case 5: tv.volume = v; break;
                case 6: tv.volume = Math.min(100, tv.volume + 10); break;
                case 7: tv.volume = Math.max(0, tv.volume - 10); break;
                default: break;
            }
        }
        System.out.println("cloud tv " + p.get("to") + " " + state(p.get("to")));
        int cmd = Integer.parseInt(p.getOrDefault("cmd", "0"));
        if (cmd == 4) {
            progress(tv);
        } else if (cmd < 4) {
            deliver(tv.client, 1, "{\"sid\":\"" + tv.sid + "\",\"st\":" + tv.state + (tv.state == 3 ? ",\"std\":1" : "") + "}");
        }
    }
}
