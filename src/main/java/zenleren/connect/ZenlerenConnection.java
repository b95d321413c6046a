/*
 * Connects to a device through the entry keyed 1 in the device's service map. It opens a
 * PacketSender socket to that entry's address and "airplay" port, then sends one connect packet. A
 * reply of "success", or one containing "200", creates and initialises a player and starts one
 * liveness check. The check is either heartbeat messages on a main-looper Handler or a polling
 * thread using StatusChecker, and both use the inherited failCount and call disconnect to tear
 * down. The inherited stopped flag makes late socket callbacks return early, and disconnect clears
 * handler, player, deviceInfo, listener and connector.
 */
package zenleren.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.util.AppUtils;
import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import app.dlna.control.BasePlayerControl;
import app.dlna.control.ZenlerenPlayerControl;
import app.transport.StatusChecker;
import app.config.AppConfig;
import app.transport.PacketBuilder;
import app.transport.PacketSender;
import app.transport.ResponseCallback;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class ZenlerenConnection extends ZenlerenService {

    /**
     * Both are read in start from service entry 1 and reused by the polling thread for every
     * StatusChecker.checkOnline call.
     */
    private String deviceAddress;
    private int airplayPort = 0;

    /**
     * Created in start on the main looper before connecting, because the connect reply is posted
     * to it. Cleared by disconnect.
     */
    private HeartbeatHandler handler;
    private ServiceInfo channelInfo;
    private ServiceCheckThread checkThread;
    private String channel;
    private ConnectListener connectListener;
    private BasePlayerControl player;
    /**
     * Loop flag of ServiceCheckThread. It is set true in the thread's constructor and false in
     * disconnect.
     */
    private boolean running;
    private boolean connected;
    /**
     * Closed and cleared by disconnect; the heartbeat handler checks it for null before sending.
     */
    private PacketSender connector = new PacketSender();

    /**
     * Handles the single reply to the connect packet. The work is posted to the handler so player
     * setup and listener calls run on the main looper.
     */
    private ResponseCallback responseCallback = new ResponseCallback() {
        @Override
        public void onResponse(final String response) {
            if (stopped) {
                return;
            }
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // disconnect clears listener, so a reply handled after a disconnect does
                        // nothing here.
                        if (listener != null) {
                            // Accepted replies are exactly "success", or any non-empty text
                            // containing "200", such as "HTTP/1.1 200 OK". A null, empty or other
                            // reply goes to the failure path.
                            if (TextUtils.equals(response, "success") || (!TextUtils.isEmpty(response) && response.contains("200"))) {
                                connected = true;
                                // A new player is built on each accepted reply, and the session id
                                // is set before init so init already sees it.
                                player = createPlayer();
                                Logger.debug("ZenlerenServiceConnect", "ZenlerenSessionid:" + getSessionId());
                                player.setSessionId(getSessionId());
                                player.init(context, channelInfo, deviceInfo);
                                onConnected(1);
                                Logger.info("ZenlerenServiceConnect", "connect result over  success");
                                // Started only after connected is true and the player exists, so
                                // the liveness check never runs before a successful connect.
                                startServiceCheck();
                            } else {
                                handleConnectFailure();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Logger.error("ZenlerenServiceConnect", e);
            }
        }
    };

    // Channels containing "5.0" or "3." are polled by a thread, all others get heartbeat messages (what = 10)
    private void startServiceCheck() {
        // Traced cases: channel "5.0.2" or "3.1" starts the thread, and so does a channel holding
        // both substrings. A null channel or "4.1" schedules the first heartbeat after 1 s.
        if (TextUtils.isEmpty(channel) || !channel.contains("5.0")) {
            if (!TextUtils.isEmpty(channel) && channel.contains("3.")) {
                // The null check keeps a repeated accepted reply from starting a second polling
                // thread.
                if (checkThread == null) {
                    checkThread = new ServiceCheckThread();
                    checkThread.start();
                }
            } else {
                handler.sendEmptyMessageDelayed(10, 1000);
            }
        } else if (checkThread == null) {
            checkThread = new ServiceCheckThread();
            checkThread.start();
        }
    }

    /**
     * If service entry 3 or 4 exists, only connectListener hears 212011 and the device's connected
     * mark is left unchanged. Otherwise the device is marked disconnected and the listener is
     * told. connected ends false on both paths.
     */
    private void handleConnectFailure() {
        reportFailure();
        ServiceInfo dlnaInfo = deviceInfo.getServiceMap().get(3);
        ServiceInfo imInfo = deviceInfo.getServiceMap().get(4);
        if (imInfo != null || dlnaInfo != null) {
            if (connectListener != null) {
                connectListener.onConnectResult(212011);
            }
        } else {
            deviceInfo.setConnected(false);
            if (listener != null) {
                listener.onItemRangeSelected(deviceInfo, 212010, 212011);
            }
        }
        connected = false;
    }

    @Override
    public ZenlerenDevice getDeviceInfo() {
        return this.deviceInfo;
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * Called once per accepted connect reply. It is package-private, so a subclass in this package
     * can return another BasePlayerControl.
     */
    BasePlayerControl createPlayer() {
        return new ZenlerenPlayerControl();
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
        // Without entry 1, start does nothing more, and neither listener is ever called.
        channelInfo = deviceInfo.getServiceMap().get(1);
        if (channelInfo != null) {
            channel = channelInfo.getExtras().get("channel");
            deviceAddress = channelInfo.getIp();
            try {
                // A missing or non-numeric "airplay" extra is logged, and airplayPort keeps its
                // earlier value, 0 on a first start, which the check below treats as failure.
                airplayPort = Integer.valueOf(channelInfo.getExtras().get("airplay"));
            } catch (Exception e) {
                Logger.error("ZenlerenServiceConnect", e);
            }
            if (handler == null) {
                handler = new HeartbeatHandler(context, this);
            }
            if (airplayPort == 0 || airplayPort < 1) {
                Logger.info("ZenlerenServiceConnect", "connect airplay port is unuse");
                handleConnectFailure();
                return;
            }
            // connect reports asynchronously, and any state other than "success" takes the failure
            // path.
            connector.connect(deviceAddress, airplayPort, new PacketSender.ConnectCallback() {
                @Override
                public void onResult(String state) {
                    if (stopped) {
                        return;
                    }
                    if (TextUtils.equals(state, "success")) {
                        // Empty defaults mean that if the config or id lookup throws, the packet
                        // is still sent, with empty deviceId or carousel headers.
                        String deviceId = "";
                        String supportCarousel = "";
                        try {
                            supportCarousel = AppConfig.getInstance().getCarouselSupport();
                            // The one-argument URLEncoder.encode uses the platform default
                            // charset.
                            deviceId = URLEncoder.encode(AppUtils.getId());
                        } catch (Exception e) {
                            Logger.error("ZenlerenServiceConnect", e);
                        }
                        PacketBuilder builder = new PacketBuilder();
                        builder.connectRequest();
                        PacketBuilder headers = builder.headers();
                        headers.appId(AppConfig.getInstance().getAppId());
                        headers.mode("0");
                        headers.deviceId(deviceId);
                        headers.clientId(AppConfig.getInstance().clientId);
                        headers.feature("1");
                        headers.version("3.18.80");
                        headers.carousel(supportCarousel);
                        headers.uid(AppConfig.getInstance().getUid());
                        PacketBuilder request = headers.userAgent("HappyCast3,1");
                        // The same getSessionId value later goes to the player and to every
                        // heartbeat packet.
                        request.sessionId(getSessionId());
                        byte[] data = request.build(true);
                        Logger.debug("ZenlerenServiceConnect", "--->" + data);
                        // send takes an array of packets; only one is sent here, and its reply
                        // lands in responseCallback.
                        connector.send(responseCallback, new byte[][]{data});
                    } else {
                        handleConnectFailure();
                    }
                }
            });
        }
    }

    @Override
    public int getProtocolType() {
        return 1;
    }

    @Override
    public void stop() {
        // disconnect alone leaves connected unchanged, so stop clears it first.
        connected = false;
        disconnect();
    }

    @Override
    public synchronized void disconnect() {
        super.disconnect();
        Logger.debug("ZenlerenServiceConnect", "stopTask service");
        running = false;
        // The interrupt cuts the thread's sleep short. Its catch only logs, and the loop then sees
        // running false and ends.
        if (checkThread != null) {
            checkThread.interrupt();
        }
        if (handler != null) {
            // Passing null drops every pending heartbeat and any connect-reply runnable not yet
            // run.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        deviceInfo = null;
        channelInfo = null;
        listener = null;
        if (connector != null) {
            connector.close();
            connector = null;
        }
    }

    /**
     * Each message it receives, whatever its what value, sends one heartbeat packet. The what = 10
     * messages are posted from startServiceCheck and from the reply handling below.
     */
    class HeartbeatHandler extends Handler {

        private WeakReference<ZenlerenConnection> connectionRef;

        public HeartbeatHandler(Context context, ZenlerenConnection connection) {
            super(context.getMainLooper());
            this.connectionRef = new WeakReference<>(connection);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ZenlerenConnection connection = connectionRef.get();
            // After disconnect the connector is null, so a message delivered late sends nothing.
            if (connection != null && connection.connector != null) {

                PacketBuilder builder = new PacketBuilder();
                builder.heartbeatRequest();
                PacketBuilder request = builder.headers().userAgent("HappyCast3,1");
                // The app id goes here in hex form with a "0x" prefix, not through getAppId as in
                // the connect packet.
                request.appId("0x" + AppConfig.getInstance().getAppIdHex());
                request.sessionId(getSessionId());
                request.mode("0");
                byte[] data = request.build(true);
                connection.connector.send(new ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (stopped) {
                                return;
                            }
                            Logger.debug("ZenlerenServiceConnect", "feedback call back :" + response);
                            // On success the failures are forgotten and the next heartbeat is
                            // scheduled 10 s later. Removing queued ones first keeps only one
                            // pending at a time. No reply counts as a failed one.
                            if (response != null && response.contains("200")) {
                                // Trace: a reply holding "200" sets failCount to 0, then removes
                                // queued heartbeats and queues the next one in 10 s.
                                failCount = 0;
                                if (ZenlerenConnection.this.handler != null) {
                                    ZenlerenConnection.this.handler.removeMessages(10);
                                    ZenlerenConnection.this.handler.sendEmptyMessageDelayed(10, 10 * 1000);
                                }
                            } else {
                                // connected turns false on the first bad reply, even while a retry
                                // is still pending.
                                failCount += 1;
                                connected = false;
                                // A first failed reply retries after 5 s. A second one in a row
                                // reports the device offline and tears the connection down.
                                if (failCount > 1 && deviceInfo != null) {
                                    deviceInfo.setConnected(false);
                                    listener.onItemRangeSelected(deviceInfo, 212000, 212001);
                                    if (handler != null) {
                                        handler.removeMessages(10);
                                    }
                                    disconnect();
                                } else {
                                    if (handler != null) {
                                        handler.sendEmptyMessageDelayed(10, 5 * 1000);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("ZenlerenServiceConnect", e);
                        }
                    }
                }, new byte[][]{data});
            }
        }
    }

    /**
     * Polls device reachability until running is false, sleeping checkIntervalMs after each poll
     * of a known device.
     */
    private class ServiceCheckThread extends Thread {
        private StatusChecker statusChecker;

        ServiceCheckThread() {
            setName("serviceCheckZenleren");
            statusChecker = new StatusChecker();
            // Set before start, so a disconnect that comes before run() still ends the loop.
            running = true;
        }

        @Override
        public void run() {
            super.run();
            while (running) {
                // A local copy is used because disconnect can null deviceInfo from another thread
                // in the middle of a poll.
                ZenlerenDevice device = deviceInfo;
                if (device != null) {
                    try {
                        if (StatusChecker.checkOnline(device.getDeviceId(), deviceAddress, airplayPort)) {
                            // The sleep comes from the value before the increment. Starting from 5
                            // after an offline poll, online sleeps go 5, 6, … 26 s. At 26 the
                            // value resets to 10 and then becomes 11, so the next sleep is 11 s.
                            checkIntervalMs = checkIntervalSec * 1000;
                            if (checkIntervalSec > 25) {
                                checkIntervalSec = 10;
                            }
                            checkIntervalSec++;
                            failCount = 0;
                            connected = true;
                            Logger.info("ZenlerenServiceConnect", "state is online");
                        } else {
                            // While offline the device is polled every 5 s. After 16 offline polls
                            // in a row, the device is reported offline and the connection is closed.
                            checkIntervalSec = 5;
                            checkIntervalMs = checkIntervalSec * 1000;
                            failCount++;
                            // Calling disconnect here interrupts this same thread. The sleep below
                            // then throws at once, and the loop exits because running is now
                            // false.
                            if (failCount > 15) {
                                if (listener != null) {
                                    Logger.info("ZenlerenServiceConnect", "Zenleren state is offline");
                                    device.setConnected(false);
                                    listener.onItemRangeSelected(device, 212000, 212001);
                                }
                                connected = false;
                                disconnect();
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("ZenlerenServiceConnect", e);
                    }
                    try {
                        Thread.sleep(checkIntervalMs);
                    } catch (InterruptedException e) {
                        Logger.error("ZenlerenServiceConnect", e);
                    }
                }
            }
            statusChecker = null;
        }
    }
}
