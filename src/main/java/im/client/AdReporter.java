package im.client;

import android.content.Context;
import android.text.TextUtils;

import app.auth.im.ConferenceConfig;
import app.util.AppUtils;
import app.util.CodecUtils;
import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.api.ItemHandler;
import com.ixvotro.sdk.source.browse.model.AdInfo;
import net.http.ExtraSettings;
import net.http.HttpClient;
import net.http.HttpRequest;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The IM client. It keeps one connection to the IM server (ConferenceConfig.server, "host:port"),
 * logged in with this device's uid, on which the cloud delivers one JSON line per message:
 * {"k":kind,"ts":time,"c":content}. Kind 1 (session state) goes to the message listener, kind 2
 * (command replies) to the result listener, kind 3 (an ad) to the ad listener. Requests go to the
 * cloud as form posts; pushes and commands go to the peer the last post addressed.
 */
public class AdReporter {
    private static AdReporter instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile MessageListener listener;
    private volatile MessageListener resultListener;
    private volatile ItemHandler adListener;
    private volatile String peer;
    private Socket socket;

    public static synchronized AdReporter getInstance() {
        if (instance == null) {
            instance = new AdReporter();
        }
        return instance;
    }

    /** Opens the IM connection in the background, once the server is known. */
    public static void init(Context context) {
        getInstance().executor.execute(getInstance()::connect);
    }

    /** The newest listener takes the state messages: the link's until its player sets its own. */
    public void addListener(MessageListener listener) {
        this.listener = listener;
    }

    public void setResultListener(MessageListener listener) {
        resultListener = listener;
    }

    /** Lets go of listener wherever it is still the registered listener. */
    public void removeListener(MessageListener listener) {
        if (this.listener == listener) this.listener = null;
        if (resultListener == listener) resultListener = null;
    }

    public void setAdListener(ItemHandler listener) {
        adListener = listener;
    }

    /** Forgets the peer and the session's listeners. */
    public void clear() {
        peer = null;
        listener = null;
        resultListener = null;
    }

    /** Clears and closes the IM connection. */
    public synchronized void stop() {
        clear();
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
            Logger.error("AdReporter", e);
        }
        socket = null;
    }

    public void post(String url, String uid, String content, String to, String msgId, ExtraSettings callback) {
        peer = to;
        send(url, callback, "uid", uid, "to", to, "mid", msgId, "c", content);
    }

    public void pushMedia(String url, String mediaUrl, String sessionId, int position, int type, String params,
                          ExtraSettings callback) {
        send(url, callback, "uid", AppUtils.getUid(), "to", peer, "sid", sessionId, "url", mediaUrl,
                "pos", String.valueOf(position), "type", String.valueOf(type), "pc", params);
    }

    public void sendCommand(String url, int cmd, int value, String sessionId, ExtraSettings callback) {
        send(url, callback, "uid", AppUtils.getUid(), "to", peer, "sid", sessionId, "cmd", String.valueOf(cmd),
                "v", String.valueOf(value));
    }

    /** Connects first, so that the answers a request causes find this device online. Null values are left out. */
    private void send(String url, ExtraSettings callback, String... params) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) map.put(params[i], params[i + 1]);
        }
        executor.execute(() -> {
            connect();
            HttpClient.getInstance().send(new HttpRequest(url, CodecUtils.encodeParams(map)), callback);
        });
    }

    private synchronized void connect() {
        if (socket != null || TextUtils.isEmpty(ConferenceConfig.server)) return;
        try {
            int colon = ConferenceConfig.server.lastIndexOf(':');
            Socket connection = new Socket(ConferenceConfig.server.substring(0, colon),
                    Integer.parseInt(ConferenceConfig.server.substring(colon + 1)));
            connection.getOutputStream().write((new JSONObject().put("uid", AppUtils.getUid()) + "\n").getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            in.readLine();
            socket = connection;
            new Thread(() -> read(connection, in), "ImClient").start();
        } catch (Exception e) {
            Logger.error("AdReporter", e);
        }
    }

    private void read(Socket connection, BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    JSONObject message = new JSONObject(line);
                    int kind = message.optInt("k");
                    MessageListener target = kind == 1 ? listener : kind == 2 ? resultListener : null;
                    if (target != null) target.onMessage(message.optLong("ts"), message.optString("c"));
                    if (kind == 3 && adListener != null) adListener.onItem(new AdInfo(new JSONObject(message.optString("c"))));
                } catch (Exception e) {
                    Logger.error("AdReporter", e);
                }
            }
        } catch (Exception e) {
            Logger.error("AdReporter", e);
        }
        synchronized (this) {
            if (socket == connection) socket = null;
        }
    }
}
