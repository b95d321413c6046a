// A stand-in for the UPnP library's SSDP packet (not served): the headers of one SSDP message.
package lib.device.ssdp;

import java.nio.charset.StandardCharsets;

public class SsdpPacket {
    private final String text;

    public SsdpPacket(byte[] data, int length) {
        text = new String(data, 0, length, StandardCharsets.UTF_8);
    }

    /** The value of the named header (any case), or null. */
    public String getHeader(String name) {
        for (String line : text.split("\r?\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) {
                return line.substring(i + 1).trim();
            }
        }
        return null;
    }
}
