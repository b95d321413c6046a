package app.transport;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A TCP client to a receiver. Connects and requests run in order on one worker thread, and
 * their results are handed to the callbacks on that thread.
 */
public class PacketSender {

    public interface ConnectCallback {
        /**
         * "success", "failed", or the status code the receiver gave for the session.
         */
        void onResult(String state);
    }

    protected final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "PacketSender");
        t.setDaemon(true);
        return t;
    });

    {
        worker.allowCoreThreadTimeOut(true);
    }

    protected volatile Socket socket;

    public void connect(String host, int port, ConnectCallback callback) {
        connectWithSession(host, port, null, null, callback);
    }

    /**
     * With a session, the receiver is asked to accept it before the link counts as connected.
     */
    public void connectWithSession(String host, int port, String sessionId, String deviceId, ConnectCallback callback) {
        worker.execute(() -> {
            String state;
            try {
                close();
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), 5000);
                socket = s;
                state = "success";
                if (sessionId != null) {
                    String reply = exchange(("POST /session HTTP/1.1\r\nSession-ID: " + sessionId + "\r\nDevice-ID: "
                            + deviceId + "\r\nContent-Length: 0\r\n\r\n").getBytes());
                    String code = reply.split(" ")[1];
                    state = code.equals("200") ? state : code;
                }
            } catch (Exception e) {
                state = "failed";
            }
            callback.onResult(state);
        });
    }

    public void send(ResponseCallback callback, byte[]... parts) {
        worker.execute(() -> {
            String reply;
            try {
                reply = exchange(parts);
            } catch (Exception e) {
                reply = "failed";
            }
            callback.onResponse(reply);
        });
    }

    /**
     * Hands the reply body to the callback, for binary replies such as a screenshot.
     */
    public void sendForResult(ChannelCallback callback, byte[] data) {
        worker.execute(() -> {
            byte[] body = null;
            try {
                write(data);
                body = read(socket.getInputStream())[1];
            } catch (Exception ignored) {
            }
            callback.onResult(body == null ? 0 : 1, body);
        });
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public void close() {
        Socket s = socket;
        socket = null;
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    private String exchange(byte[]... parts) throws IOException {
        write(parts);
        byte[][] reply = read(socket.getInputStream());
        return new String(reply[0], StandardCharsets.UTF_8) + new String(reply[1], StandardCharsets.UTF_8);
    }

    private void write(byte[]... parts) throws IOException {
        for (byte[] part : parts) {
            socket.getOutputStream().write(part);
        }
        socket.getOutputStream().flush();
    }

    /**
     * Reads one message: the head up to its blank line, then Content-Length bytes of body.
     */
    static byte[][] read(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String headText;
            if (b == '\n' && (headText = head.toString()).endsWith("\r\n\r\n")) {
                int i = headText.toLowerCase().indexOf("content-length:");
                int length = i < 0 ? 0 : Integer.parseInt(headText.substring(i + 15, headText.indexOf('\r', i)).trim());
                return new byte[][]{head.toByteArray(), in.readNBytes(length)};
            }
        }
        throw new EOFException();
    }
}
