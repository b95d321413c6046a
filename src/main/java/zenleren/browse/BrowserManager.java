/*
 * Discovery runs on one worker thread. browse queues a stop, then a task that clears the device
 * map, opens JmDNS and a multicast socket on one IPv4 address, starts a reader thread and sends a
 * single SSDP search. Results from both protocols end in add. add merges them into the shared map
 * under this object's lock and hands the listener a fresh copy of the list. Because starts and
 * stops go through the same queue, a stop always finishes before the next browse opens new
 * sockets, and release queues a last stop before shutting the worker down.
 */
package zenleren.browse;

import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.browse.model.ServiceListener;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;

/**
 * Browse operations that ZenlerenServiceManagerImpl forwards to; every call there null-checks its
 * reference first.
 * Finds TVs on one network interface: SSDP for DLNA renderers (key 3) and DNS-SD for the TVs' own
 * link (key 1, its TXT record as extras). Entries with the same address and name are one TV.
 */
public class BrowserManager
{
    private static final String TAG = "BrowserManager";
    /**
     * DNS-SD type the JmDNS listener subscribes to, written in the fully qualified form ending in
     * "local." that JmDNS uses.
     */
    private static final String SERVICE_TYPE = "_zenleren._tcp.local.";
    /**
     * The setting: the address of the interface discovery runs on; unset, the Wi-Fi one.
     */
    private static final String ADDRESS = System.getProperty("zenleren.browse.address");
    /**
     * A single thread, so browse and stop tasks run one at a time in the order they were
     * submitted; jmdns and ssdp are only assigned inside these tasks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Keyed by ip + "/" + name and guarded by this object's monitor; insertion order keeps the
     * reported list in discovery order.
     */
    private final Map<String, ZenlerenDevice> devices = new LinkedHashMap<>();
    /**
     * Written in setBrowseListener and read in add, both synchronized on this object; while it is
     * null, entries are still merged but nothing is reported.
     */
    private ServiceListener listener;
    private JmDNS jmdns;
    private MulticastSocket ssdp;

    protected void stopBrowse() {
        // Queued rather than run inline, so it cannot interleave with a browse task that is still
        // opening sockets; closing the socket makes the blocked receive in readReplies throw, and
        // its loop then exits on isClosed.
        worker.execute(() -> {
            if (ssdp != null) {
                ssdp.close();
            }
            try {
                if (jmdns != null) {
                    jmdns.close();
                }
            } catch (IOException e) {
                Logger.error(TAG, e);
            }
            // Nulled so a repeated stop does nothing, and the next browse starts from new objects.
            ssdp = null;
            jmdns = null;
        });
    }

    /**
     * Each browse starts a new list; the screen type does not narrow what is searched.
     */
    protected void browse(int screenType) {
        // The stop runs first on the worker, so any previous JmDNS and socket are closed before
        // this task opens new ones.
        stopBrowse();
        worker.execute(() -> {
            try {
                synchronized (this) {
                    // Cleared under the same lock add takes, so a clear cannot land in the middle
                    // of a merge.
                    devices.clear();
                }
                // A set property wins; otherwise wifiAddress is used, and if it throws, the catch
                // below logs it and this browse ends with nothing opened.
                InetAddress address = ADDRESS != null ? InetAddress.getByName(ADDRESS) : wifiAddress();
                jmdns = JmDNS.create(address);
                jmdns.addServiceListener(SERVICE_TYPE, new javax.jmdns.ServiceListener() {
                    public void serviceAdded(ServiceEvent event) {
                        // An added event has no addresses or TXT data yet; requesting the info
                        // leads to serviceResolved, which passes the resolved info to addService.
                        event.getDNS().requestServiceInfo(event.getType(), event.getName());
                    }

                    // Removals are ignored, so a TV that goes away stays listed until the next
                    // browse clears the map.
                    public void serviceRemoved(ServiceEvent event) {
                    }

                    public void serviceResolved(ServiceEvent event) {
                        addService(event.getInfo());
                    }
                });
                // Bound to the chosen address on an ephemeral port, so search replies come back
                // unicast to this socket; the local variable keeps the reader's reference even
                // after a stop nulls ssdp.
                MulticastSocket socket = ssdp = new MulticastSocket(new InetSocketAddress(address, 0));
                // Sends multicast out through the same interface that JmDNS was created on.
                socket.setNetworkInterface(NetworkInterface.getByInetAddress(address));
                // Receiving is done on its own thread because receive blocks, and the worker must
                // stay free for stop tasks.
                new Thread(() -> readReplies(socket), "ssdp").start();
                // MX: 1 asks devices to answer within one second, and the ST line limits replies
                // to MediaRenderer devices.
                byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                        + "MX: 1\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes();
                // Sent once per browse to the standard SSDP multicast group and port.
                socket.send(new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900));
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        });
    }

    /**
     * Synchronized, so the next add sees the new listener.
     */
    protected synchronized void setBrowseListener(ServiceListener browseListener) {
        listener = browseListener;
    }

    /**
     * Uses neither the worker nor the discovery state; the lookup goes straight to
     * ServiceInfoManager.
     */
    protected void browseByPinCode(String pinCode, PinCodeListener pinCodeListener) {
        ServiceInfoManager.lookupPinCode(pinCode, pinCodeListener);
    }

    protected void release() {
        // The listener is cleared first, so results arriving during shutdown are not reported;
        // shutdown still runs the queued stop before the thread ends.
        setBrowseListener(null);
        stopBrowse();
        worker.shutdown();
    }

    /**
     * Only wlan0 is examined, and the first IPv4 address in its enumeration is returned; IPv6
     * addresses are skipped.
     */
    private static InetAddress wifiAddress() throws IOException {
        for (InetAddress address : Collections.list(NetworkInterface.getByName("wlan0").getInetAddresses())) {
            if (address instanceof Inet4Address) {
                return address;
            }
        }
        throw new IOException("wlan0 has no IPv4 address");
    }

    private void readReplies(MulticastSocket socket) {
        // One buffer is reused for every receive, so each packet is decoded into a String before
        // the next receive overwrites it.
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                socket.receive(reply);
                String packet = new String(buf, 0, reply.getLength(), "UTF-8");
                // Case-insensitive and multiline, so the LOCATION header matches on any line of
                // the reply; replies without it are dropped.
                Matcher location = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(packet);
                if (location.find()) {
                    addRenderer(reply.getAddress().getHostAddress(), location.group(1), packet);
                }
            } catch (Exception e) {
                // Every failure, including the one that close causes, is only logged; the loop
                // then checks isClosed to decide whether to keep reading.
                Logger.info(TAG, "ssdp: " + e);
            }
        }
    }

    /**
     * Reads the renderer's device description for its friendly name and manufacturer.
     */
    private void addRenderer(String ip, String location, String packet) throws IOException {
        String xml;
        try (InputStream in = new URL(location).openStream()) {
            // With the \A delimiter, next() returns the whole stream as one token; the fetch runs
            // on the reader thread, so a slow server holds up later replies.
            xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        ServiceInfo info = new ServiceInfo(3, 0);
        info.setName(tag(xml, "friendlyName"));
        info.setIp(ip);
        info.setHost(ip);
        // The port comes from the LOCATION URL; getPort gives -1 when the URL names none.
        info.setPort(new URL(location).getPort());
        info.getExtras().put("dlna_location", location);
        info.getExtras().put("ssdp_packet_data", packet);
        info.getExtras().put("manufacturer", tag(xml, "manufacturer"));
        add(info);
    }

    /**
     * Returns the trimmed text of the first matching element, or null when there is none or the
     * element contains markup; for example <friendlyName> Living Room </friendlyName> gives
     * "Living Room".
     */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    void addService(javax.jmdns.ServiceInfo found) {
        // A resolve can come again before the TXT record; that one would carry no extras.
        if (!found.getPropertyNames().hasMoreElements()) {
            return;
        }
        ServiceInfo info = new ServiceInfo(1, 0);
        // Only the first host address is used, and it becomes part of the merge key.
        String ip = found.getHostAddresses()[0];
        info.setName(found.getName());
        info.setIp(ip);
        info.setHost(ip);
        info.setPort(found.getPort());
        // Every TXT key is copied as a string; add reads the "pkg" key from these extras for the
        // package id.
        for (Enumeration<String> names = found.getPropertyNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            info.getExtras().put(name, found.getPropertyString(name));
        }
        add(info);
    }

    /**
     * Merges one found link into the TV with the same address and name, and tells the listener
     * the whole updated list.
     */
    synchronized void add(ServiceInfo info) {
        String key = info.getIp() + "/" + info.getName();
        ZenlerenDevice device = devices.get(key);
        if (device == null) {
            device = new ZenlerenDevice();
            device.setIp(info.getIp());
            device.setName(info.getName());
            devices.put(key, device);
        }
        // Only the DNS-SD entry sets the device's port and package id; a renderer entry leaves
        // them as they were.
        if (info.getType() == 1) {
            device.setPort(info.getPort());
            device.setPackageId(info.getExtras().get("pkg"));
        }
        device.putServiceInfo(info.getType(), info);
        if (listener != null) {
            // Runs on a JmDNS or SSDP thread while holding the lock; the copy keeps the listener's
            // list from changing during later merges.
            listener.onBrowse(1, new ArrayList<>(devices.values()));
        }
    }
}
