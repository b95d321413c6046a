// A stand-in for the UPnP library's event listener type (not served): hears the renderer's GENA events.
package lib.device.listener;

public interface ControlListener {
    /** One evented variable of a NOTIFY from a subscription. */
    default void onEvent(String sid, long seq, String name, String value) {
    }
}
