package app.transport;

import java.nio.charset.StandardCharsets;

/**
 * The reverse event channel: send carries the upgrade request and its reply, after which
 * receive hands every event body the receiver pushes to the same callback until close.
 */
public class Channel extends PacketSender {
    private final String host;
    private final int port;
    private final String sessionId;
    private final String deviceId;
    private ResponseCallback callback;

    public Channel(String host, int port) {
        this(host, port, null, null);
    }

    public Channel(String host, int port, String sessionId, String deviceId) {
        this.host = host;
        this.port = port;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
    }

    @Override
    public void send(ResponseCallback callback, byte[]... parts) {
        this.callback = callback;
        connectWithSession(host, port, sessionId, deviceId, state -> {
        });
        super.send(callback, parts);
    }

    public void receive() {
        worker.execute(() -> {
            try {
                while (true) {
                    callback.onResponse(new String(read(socket.getInputStream())[1], StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
                // closed
            }
        });
    }
}
