// Stand-in TV (a test and run fixture, not app code): how a stand-in TV is found. It answers SSDP
// M-SEARCH with the LOCATION of its DLNA description (when it has DLNA) and registers its key-1
// service over DNS-SD with key1Extras() as the TXT record (when it has key 1), on its loopback
// address only, printing one line per search it answers.
package tv;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class TvAnnouncer {
    private MulticastSocket ssdp;
    private JmDNS jmdns;

    public static TvAnnouncer start(StandInTv tv) throws IOException {
        TvAnnouncer announcer = new TvAnnouncer();
        InetAddress ip = InetAddress.getByName(tv.options.getOrDefault("ip", "127.0.0.1"));
        if (!ip.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback only: " + ip);
        }
        String name = tv.state.name;
        if (tv.dlna != null) {
            announcer.answerSearches(ip, name, tv.dlna.location());
        }
        if (tv.options.containsKey("v1-port") || tv.options.containsKey("v2-port")) {
            Map<String, String> txt = tv.key1Extras();
            announcer.jmdns = JmDNS.create(ip, name.replaceAll("\\W", "") + "-tv");
            announcer.jmdns.registerService(ServiceInfo.create("_zenleren._tcp.local.", name,
                    Integer.parseInt(txt.get("airplay")), 0, 0, txt));
            System.out.println(name + " dns-sd registered " + txt);
        }
        return announcer;
    }

    private void answerSearches(InetAddress ip, String name, String location) throws IOException {
        NetworkInterface lo = NetworkInterface.getByInetAddress(ip);
        ssdp = new MulticastSocket(1900);
        ssdp.setNetworkInterface(lo);
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), lo);
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!ssdp.isClosed()) {
                try {
                    DatagramPacket search = new DatagramPacket(buf, buf.length);
                    ssdp.receive(search);
                    String text = new String(buf, 0, search.getLength(), "UTF-8");
                    if (!text.startsWith("M-SEARCH") || !search.getAddress().isLoopbackAddress()) {
                        continue;
                    }
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + location
                            + "\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nUSN: uuid:" + name
                            + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes("UTF-8");
                    ssdp.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
                    System.out.println(name + " ssdp M-SEARCH from " + search.getSocketAddress() + " -> " + location);
                } catch (IOException e) {
                    // closed by stop
                }
            }
        }, "ssdp-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        if (ssdp != null) {
            ssdp.close();
        }
        if (jmdns != null) {
            jmdns.close();
        }
    }
}
