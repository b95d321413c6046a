package app.transport;

/**
 * Receives a binary reply body: result 1 with the body, or 0 with null when the link broke.
 */
public class ChannelCallback {
    public void onResult(int result, byte[] packet) {
    }
}
