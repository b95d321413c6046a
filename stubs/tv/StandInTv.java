// Stand-in TV (a test and run fixture, not app code): one TV on loopback with the links its
// arguments name. Usage:
//   java tv.StandInTv --name N [--ip 127.0.0.1] [--v1-port P] [--v2-port P] [--dlna-port P]
//                     [--uid U] [--channel C] [--htv H] [--pkg receiver.package.id]
// Every handled request is printed on one line: "<name> <link> <request> -> <state ...>".
package tv;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInTv {
    public final Map<String, String> options;
    public final TvState state;
    private final Key1Receiver v1;
    private final Key1Receiver v2;
    public final DlnaRenderer dlna;
    private final TvAnnouncer announcer;

    private StandInTv(Map<String, String> options) throws Exception {
        this.options = options;
        state = new TvState(options.getOrDefault("name", "StandInTv"));
        String ip = options.getOrDefault("ip", "127.0.0.1");
        v1 = options.containsKey("v1-port") ? new Key1Receiver(state, ip, Integer.parseInt(options.get("v1-port")), false) : null;
        v2 = options.containsKey("v2-port") ? new Key1Receiver(state, ip, Integer.parseInt(options.get("v2-port")), true) : null;
        // ---- Hooks for the other links; each starts on the same shared state. ----
        // DLNA renderer (description + AVTransport/RenderingControl), when --dlna-port is given:
        dlna = options.containsKey("dlna-port") ? DlnaRenderer.start(state, ip, Integer.parseInt(options.get("dlna-port"))) : null;
        // Discovery announcements (SSDP for DLNA, DNS-SD with key1Extras() as the TXT record):
        announcer = TvAnnouncer.start(this);
    }

    public static StandInTv start(String... args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].substring(2), args[i + 1]);
        }
        return new StandInTv(options);
    }

    /**
     * The key-1 service extras (DNS-SD TXT record): "airplay" is the port the link connects to
     * (the v1 port, else the v2 one), "zenlerenport" the v2 port, and "vv" = "2" chooses v2.
     */
    public Map<String, String> key1Extras() {
        Map<String, String> extras = new LinkedHashMap<>();
        String v2Port = options.get("v2-port");
        extras.put("airplay", options.getOrDefault("v1-port", v2Port));
        if (v2Port != null) {
            extras.put("zenlerenport", v2Port);
            extras.put("vv", "2");
        }
        extras.put("channel", options.getOrDefault("channel", "tv-7.0.1"));
        extras.put("htv", options.getOrDefault("htv", "1"));
        extras.put("pkg", options.getOrDefault("pkg", "com.ixvotro.tv"));
        return extras;
    }

    public void stop() throws Exception {
        if (v1 != null) {
            v1.stop();
        }
        if (v2 != null) {
            v2.stop();
        }
        if (dlna != null) {
            dlna.stop();
        }
        announcer.stop();
    }

    public static void main(String[] args) throws Exception {
        start(args);
        Thread.currentThread().join();
    }
}
