/*
 * Operations a renderer controller must offer, each aimed at a cybergarage Device. Times travel as
 * text: seek takes the formatted target and getMediaDuration returns a string the handler parses,
 * while getPositionInfo returns a map the handler reads by the key "duration".
 */
package app.dlna.control2;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.event.EventListener;

import java.util.HashMap;

public interface DlnaController {

    void addListener(EventListener listener);

    HashMap<String, Long> getPositionInfo(Device device);

    boolean resume(Device device);

    boolean pause(Device device);

    String getMediaDuration(Device device);

    String getTransportState(Device device);

    int getMaxVolume(Device device);

    int getVolume(Device device);

    String getMute(Device device);

    boolean stop(Device device);

    boolean play(Device device, String url, String metaData);

    void release();

    void removeListener(EventListener listener);

    boolean seek(Device device, String target);

    boolean setVoice(Device device, int volume);

    boolean startPlayback(Device device);
}
