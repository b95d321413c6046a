package im.client;

import android.content.Context;

import app.auth.im.ConferenceConfig;
import app.config.AppConfig;
import app.dlna.Crypto;
import app.util.AppUtils;
import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.api.CommandHandler;
import com.ixvotro.sdk.source.media.MediaBuilder;
import com.ixvotro.sdk.source.media.MediaInfo;
import net.http.ExtraSettings;
import net.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.UUID;

/**
 * The commands of one IM session, {"t":type,"sid":session,"c":content,"r":reply wanted}. They go to
 * the receiver through the IM client as a JSON array, URL-encoded and encrypted with the app key like
 * the push parameters; the receiver's replies come back through dispatch(String).
 */
public class CommandDispatcher {
    private Context context;
    private CommandHandler callback;
    private String sessionId;
    private String peer;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallback(CommandHandler callback) {
        this.callback = callback;
    }

    /** peer: the receiver's IM uid. */
    public void setSession(String sessionId, String peer) {
        this.sessionId = sessionId;
        this.peer = peer;
    }

    public JSONObject buildCommand(int type, String content, String sessionId, boolean reply) {
        try {
            return new JSONObject().put("t", type).put("sid", sessionId).put("c", content).put("r", reply);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reply of the receiver, for the link's callback. */
    public void dispatch(String content) {
        if (callback != null) callback.dispatch(content);
    }

    /** Sends each object's JSON as a command of this type; the cloud's answer goes to handler. */
    public void dispatch(final CommandHandler handler, int type, Object[] args) {
        JSONArray commands = new JSONArray();
        for (Object arg : args) {
            commands.put(buildCommand(type, String.valueOf(arg instanceof MediaInfo ? ((MediaInfo) arg).toJson()
                    : arg instanceof MediaBuilder ? ((MediaBuilder) arg).toJson() : arg), sessionId, true));
        }
        handler.setIndex(type);
        send(commands, new ExtraSettings() {
            @Override
            public void onResult(HttpRequest request) {
                handler.dispatch(request.response.body);
            }
        });
    }

    /** Passes an app event and its arguments to the receiver, wanting no reply. */
    public void dispatchEvent(int event, Object... args) {
        send(new JSONArray().put(buildCommand(event, new JSONArray(Arrays.asList(args)).toString(), sessionId, false)),
                new ExtraSettings() {
                    @Override
                    public void onResult(HttpRequest request) {
                        Logger.debug("CommandDispatcher", "event " + event + " sent: " + request.response.code);
                    }
                });
    }

    private void send(JSONArray commands, ExtraSettings callback) {
        try {
            String content = Crypto.encrypt(URLEncoder.encode(commands.toString(), "utf-8"), AppConfig.getInstance().appSecret);
            AdReporter.getInstance().post(ConferenceConfig.serverUrl + "/Send", AppUtils.getUid(), content, peer,
                    UUID.randomUUID().toString(), callback);
        } catch (Exception e) {
            Logger.error("CommandDispatcher", e);
        }
    }
}
