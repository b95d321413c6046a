package app.transport;

import com.ixvotro.sdk.source.Logger;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Online check of a receiver: its port takes a TCP connection within 3 s.
 */
public class StatusChecker {

    public static boolean checkOnline(String device, String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            return true;
        } catch (Exception e) {
            Logger.info("StatusChecker", device + " offline: " + e);
            return false;
        }
    }
}
