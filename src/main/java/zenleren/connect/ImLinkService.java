/*
 * Connects to a device through its IM service entry (service map key 4). It asks a server to relay
 * a connect request and then waits for the device's answer on a shared message listener. start
 * posts the request after 1.5 s, and a reply body containing "200" arms a 5 s timeout. Each
 * incoming message cancels the timeout and acts on its "st" field: 2 builds the player, calls
 * onConnected(4) and attaches a CommandDispatcher, and 1 re-arms a 15 s timeout. Any other state,
 * an unreadable message or a timeout ends in notifyFailed with an error code.
 */
package zenleren.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import net.http.ExtraSettings;
import net.http.HttpRequest;
import app.util.AppUtils;
import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import im.client.MessageListener;
import im.client.AdReporter;
import app.dlna.control.BasePlayerControl;
import app.dlna.control.PushPlayerControl;
import app.config.ConfigHelper;
import app.auth.im.ConferenceConfig;
import im.client.CommandDispatcher;

import java.util.UUID;

import org.json.JSONObject;

public class ImLinkService extends ZenlerenService {
    private BasePlayerControl player;
    private ServiceInfo imService;
    private ConnectListener connectListener;
    /**
     * Created in start and set to null by disconnect. Callbacks test it for null to tell whether
     * the service is still live.
     */
    private TimeoutHandler handler;
    /**
     * Set on the first ready message and cleared by stop or by any failure. It also keeps repeated
     * ready messages from rebuilding the player.
     */
    private boolean connected = false;


    private MessageListener imCallback = new MessageListener() {
        @Override
        public void onMessage(long workId, String content) {
            super.onMessage(workId, content);
            Logger.debug("IMLinkService", "msg call play state" + content);
            // A message already under way when the service stopped is dropped.
            if (stopped) {
                return;
            }
            if (handler != null) {
                // Any message cancels every pending timeout, and also the delayed connect post if
                // it has not run yet.
                handler.removeCallbacksAndMessages(null);
            }
            try {
                JSONObject json = new JSONObject(content);
                try {
                    // getString throws when "fe" is absent, so a message without it turns both
                    // support flags off.
                    String flags = json.getString("fe");
                    parseSupportFlags(flags);
                } catch (Exception e) {
                    ConfigHelper.getInstance().putBoolean("key_support_audio", false);
                    ConfigHelper.getInstance().putBoolean("key_support_pic", false);
                    Logger.error("IMLinkService", e);
                }
                // optInt yields 0 for a missing field, so a message without "st" or "std" lands in
                // the failure branch with code 212013.
                int state = json.optInt("st");
                int stateDetail = json.optInt("std");
                if (state == 2) {
                    if (handler != null) {
                        handler.removeMessages(501);
                    }
                    // The player is created first, because sendSession hands the new dispatcher to
                    // it.
                    onSessionReady();
                    sendSession();
                } else if (state == 1) {
                    if (listener != null) {
                        listener.onItemRangeSelected(deviceInfo, 212010, 212012);
                    }
                    if (handler != null) {
                        // State 1 keeps the attempt open for another 15 s. A later message cancels
                        // this timeout; if none comes, TimeoutHandler fails with 212014.
                        handler.sendEmptyMessageDelayed(501, 15 * 1000);
                    }

                } else {
                    if (handler != null) {
                        handler.removeMessages(501);
                    }
                    // Example: st=0 with std=3 gives 212015, and st=0 with std=2 gives 212013.
                    if (stateDetail == 1) {
                        notifyFailed(212014);
                    } else if (stateDetail == 3) {
                        notifyFailed(212015);
                    } else {
                        notifyFailed(212013);
                    }
                }
            } catch (Exception e) {
                Logger.error("IMLinkService", e);
                // Reached when the content is not a JSON object.
                notifyFailed(212011);
            }
        }
    };

    private void parseSupportFlags(String flags) {
        //支持音频 1, 2 为支持画廊
        if (TextUtils.isEmpty(flags)) {
            return;
        }
        // Only the first two characters count, and any character other than '1' means off. "10"
        // turns audio on and pictures off. "1" sets audio and leaves the picture flag as it was.
        char[] chars = flags.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            boolean enable = chars[i] == '1';
            if (i == 0) {
                ConfigHelper.getInstance().putBoolean("key_support_audio", enable);
            } else if (i == 1) {
                ConfigHelper.getInstance().putBoolean("key_support_pic", enable);
                break;
            }
        }
    }

    /**
     * The controller's IM connect listener turns this into a failure for the device's
     * TrackListener, with no further fallback.
     */
    private void notifyFailed(int error) {
        connected = false;
        Logger.info("IMLinkService", "sendSingleMsg failed type:" + error);
        reportFailure();
        if (connectListener != null) {
            connectListener.onConnectResult(error);
        }
    }

    private void sendSession() {
        if (imService == null || stopped) {
            return;
        }
        // Every ready message makes a new dispatcher to replace the old one. It carries the
        // session id and the "u" value from the service extras.
        sender = new CommandDispatcher();
        sender.setContext(context);
        sender.setCallback(callback);
        sender.setSession(getSessionId(), imService.getExtras().get("u"));
        player.setServiceHolder(sender);
    }

    private void onSessionReady() {
        Logger.info("IMLinkService", "sendSingleMsg success");
        // Builds the player once per connection. onConnected then registers the service with the
        // pool and informs the listener.
        if (!connected || player == null) {
            connected = true;
            player = new PushPlayerControl();
            player.setSessionId(getSessionId());
            player.init(context, imService, deviceInfo);
            onConnected(4);
        }
    }

    @Override
    public ZenlerenDevice getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 设置连接监听器
     */
    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    @Override
    public BasePlayerControl getPlayer() {
        return player;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void start() {
        super.start();
        Logger.debug("IMLinkService", "start connect IM");
        // All timeouts and the delayed connect run on the main thread.
        handler = new TimeoutHandler(context.getMainLooper());
        imService = deviceInfo.getServiceMap().get(4);
        // The entry needs extras and a non-empty uid. Otherwise nothing is sent and no result is
        // reported.
        if (imService != null && imService.getExtras() != null && !TextUtils.isEmpty(imService.getUid())) {
            // The callback is registered with the AdReporter singleton, and disconnect removes it.
            AdReporter.getInstance().addListener(imCallback);
            //延迟1.5秒连接
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final String msgId = UUID.randomUUID().toString();
                    AdReporter.getInstance()
                            .post(ConferenceConfig.serverUrl + "/Connect", AppUtils.getUid(), null, imService.getUid(), msgId,
                                    new ExtraSettings() {
                                        @Override
                                        public void onResult(HttpRequest httpRequest) {
                                            Logger.debug("IMLinkService", "start connect im IP " + httpRequest.response.body);
                                            // A null handler means disconnect ran during the
                                            // request, so the reply is ignored.
                                            if (handler != null) {
                                                String body = httpRequest.response.body;
                                                // A body containing "200" counts as accepted, and
                                                // the device then has 5 s to send its first state
                                                // message.
                                                if (!TextUtils.isEmpty(body) && body.contains("200")) {
                                                    handler.sendEmptyMessageDelayed(501, 5 * 1000);
                                                } else {
                                                    notifyFailed(212011);
                                                }
                                            }
                                        }
                                    });
                }
            }, 1500);
        }
    }

    @Override
    public int getProtocolType() {
        return 4;
    }

    @Override
    public void stop() {
        connected = false;
        disconnect();
    }

    @Override
    public synchronized void disconnect() {
        super.disconnect();
        AdReporter.getInstance().removeListener(imCallback);
        imService = null;
        deviceInfo = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        listener = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private class TimeoutHandler extends Handler {

        TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 501 is the answer timeout armed after the server reply or after a state-1 message.
            if (501 == msg.what) {
                notifyFailed(212014);
            }
        }
    }
}
