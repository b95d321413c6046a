// A stand-in for the UPnP library's device (not served): a renderer read from its device description.
package lib.device;

import android.text.TextUtils;

import lib.device.ssdp.SsdpPacket;
import lib.xml.Node;

import java.net.MalformedURLException;
import java.net.URL;

public class Device {
    private final Node root;
    private final Node node;
    private SsdpPacket ssdpPacket;

    public Device(Node root, Node node) {
        this.root = root;
        this.node = node;
    }

    public String getFriendlyName() {
        return node.getNodeValue("friendlyName");
    }

    public String getManufacturer() {
        return node.getNodeValue("manufacturer");
    }

    public String getModelName() {
        return node.getNodeValue("modelName");
    }

    public void setSsdpPacket(SsdpPacket packet) {
        ssdpPacket = packet;
    }

    /** The SSDP packet's LOCATION when one is set, else the URL the description was read from. */
    public String getLocation() {
        String location = ssdpPacket == null ? null : ssdpPacket.getHeader("LOCATION");
        return TextUtils.isEmpty(location) ? root.location : location;
    }

    /**
     * The absolute URL in a field (controlURL, eventSubURL, SCPDURL) of the first service whose type
     * contains type, or null.
     */
    public String getServiceUrl(String type, String field) throws MalformedURLException {
        String base = root.getNodeValue("URLBase");
        for (Node s : node.getNode("serviceList").children) {
            if (s.getNodeValue("serviceType").contains(type)) {
                return new URL(new URL(TextUtils.isEmpty(base) ? getLocation() : base), s.getNodeValue(field)).toString();
            }
        }
        return null;
    }
}
