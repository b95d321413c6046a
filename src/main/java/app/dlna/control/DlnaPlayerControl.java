/*
 * Drives a DLNA renderer from a background HandlerThread through a DlnaControlHandler. The public
 * commands post numbered messages to the handler. Results come back through
 * DlnaEventListenerWrapper.onEvent, which updates the volume, playing, duration and position
 * fields. onEvent then schedules further state polls (message 11) or position polls (message 8)
 * and forwards start, pause, progress, stop and complete to the PlaybackListener. init() must
 * build the thread first; until then every command logs and returns. release() tears the handler
 * down at once, or only after the stop result arrives, depending on a build flag.
 */
package app.dlna.control;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import com.ixvotro.sdk.source.api.PlaybackListener;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.BuildFlags;
import com.ixvotro.sdk.source.IdGenerator;
import com.ixvotro.sdk.source.Logger;
import app.dlna.control2.ControlCallback;
import app.dlna.control2.DlnaControlHandler;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Dlna 的主逻辑
 */
public class DlnaPlayerControl extends BasePlayerControl {


    /**
     * Both values arrive through callback events 10 and 8. prepare() and reset() step volume in
     * units of 10 within the range 0 to maxVolume.
     */
    public int maxVolume = 0;
    public int volume = 0;

    /**
     * Set in init() when the manufacturer string contains the name it checks for.
     * schedulePositionQuery reads it.
     */
    private boolean huaweiDevice;

    /**
     * 播放的总时长
     */
    private long duration;
    /**
     * 最后一次更新播放的位置
     */
    private long lastPosition;
    /**
     * 是否已经订阅
     */
    private boolean subscribed;
    /**
     * 播放状态
     */
    private boolean playing;
    /**
     * Holds only a weak reference back to this object. releaseHandler() also clears that
     * reference, so a callback already in flight sees null and returns.
     */
    private DlnaEventListenerWrapper eventListener;
    private DlnaControlHandler playerHandler;
    private HandlerThread handlerThread;
    /**
     * True for 3 seconds after each start(). During that window a STOPPED state poll is treated as
     * playing.
     */
    private boolean inStartWindow;
    /**
     * Reset to 0 by start() and stop(), and incremented on every schedulePositionQuery call.
     */
    private int retryCount = 0;


    private EventListener subscriptionCallback = new EventListener() {
        @Override
        public void eventNotifyReceived(String uuid, long seq, String varName, String value) {
        }
    };

    private Device createDevice(Node rootNode) {
        if (rootNode == null) {
            return null;
        }
        Node deviceNode = rootNode.getNode("device");
        if (deviceNode == null) {
            return null;
        }

        Device dev = new Device(rootNode, deviceNode);

        return dev;
    }

    /**
     * 延后一段时间查询
     */
    private void scheduleStateQuery(int time) {
        // The delay is given in seconds. Removing any pending message 11 first keeps at most one
        // state poll queued; for example, 2 becomes a single poll after 2000 ms.
        Logger.info("DlnaPlayerControl", "--->" + time);
        if (playerHandler != null) {
            playerHandler.removeMessages(11);
            playerHandler.sendEmptyMessageDelayed(11, time * 1000);
        }
    }

    private void sendInitMessage() {
        playerHandler.sendEmptyMessage(1);
    }

    /**
     * Queues one position poll one second later, replacing any pending one. It is skipped when the
     * handler reports media type 103.
     */
    private void schedulePositionQuery() {
        Logger.info("DlnaPlayerControl", "start " + playing);
        if (playerHandler != null && playerHandler.getMediaType() != 103) {
            playerHandler.removeMessages(8);
            playerHandler.sendEmptyMessageDelayed(8, 1 * 1000);
        }
        // Reads mediaInfo without a null check, so this must not run after release().
        if (huaweiDevice && mediaInfo.getVolume() <= 0) {
            if (duration <= 0 && retryCount > 1 && retryCount < 2) {
                Logger.info("DlnaPlayerControl", "set start position for reset");
                playerHandler.setStartPosition(1);
            }
        }
        retryCount++;
    }

    private void cancelStateCheck() {
        if (playerHandler != null) {
            playerHandler.removeMessages(11);
        }
    }

    /**
     * Decides between complete and stop from the last progress values. With duration 120 and
     * lastPosition 116 the gap is 4, so onComplete fires. With lastPosition 100, or duration 0,
     * onStop fires instead.
     */
    private void onPlaybackStopped() {
        // When release() is waiting on a stop, the stop result ends up here and the handler is
        // torn down first. The later cancel calls tolerate the null handler.
        if (released) {
            releaseHandler();
        }
        playing = false;
        cancelPositionQuery();
        cancelStateCheck();
        if (playerEventListener != null) {
            if (duration - lastPosition <= 5 && duration > 0) {
                playerEventListener.onComplete();
            } else {
                playerEventListener.onStop();
            }

        }
    }

    @Override
    public void prepare() {
        if (handlerThread == null) {
            Logger.info("DlnaPlayerControl", "setVoice HandlerThread is null");
            return;
        }

        // Steps volume down by 10 and clamps it at 0. Example: 25 sends 15, 5 sends 0, and 0 sends
        // nothing.
        if (volume <= 0) {
            volume = 0;
        } else {
            volume = volume - 10;
            if (volume < 0) {
                volume = 0;
            }
            Logger.info("DlnaPlayerControl", "sub vlume " + this.maxVolume + " " + volume);
            Message message = Message.obtain();
            message.what = 10;
            message.obj = volume;
            playerHandler.sendMessage(message);
        }
    }

    @Override
    public void setVolume(int position) {
        if (handlerThread == null) {
            Logger.info("DlnaPlayerControl", "HandlerThread is null");
            return;
        }

        Message message = Message.obtain();
        message.what = 7;
        // Example: position 30 goes out as arg1 30000.
        message.arg1 = position * 1000;
        playerHandler.sendMessage(message);
    }

    @Override
    public void dispatchEvent(int event, Object... args) {

    }

    /**
     * The thread and handler are built only on the first call; later calls just replace context
     * and serviceInfo. sessionId may still be unset here, and start() sets a fresh one.
     */
    @Override
    public void init(Context context, final ServiceInfo serviceInfo, ZenlerenDevice device) {
        // Each Device is built from the XML at the "dlna_location" extra. Any failure while
        // building it, including a missing extra, is logged, and the init message is then not sent
        // although the thread keeps running.
        super.init(context, serviceInfo, device);
        if (handlerThread == null) {
            Logger.info("DlnaPlayerControl", "start create dlna player");
            handlerThread = new HandlerThread("CybergarageThread");
            handlerThread.start();
            playerHandler = new DlnaControlHandler(context, handlerThread.getLooper());
            playerHandler.setItemId(sessionId);
            eventListener = new DlnaEventListenerWrapper(this);
            playerHandler.setCallback(eventListener);
            try {
                String dlnaLicationUrl = serviceInfo.getExtras().get("dlna_location");
                Device dlnaDevice = createDevice(UPnP.getXMLParser().parse(new URL(dlnaLicationUrl)));
                dlnaDevice.setLocation(dlnaLicationUrl);
                if (!TextUtils.isEmpty(dlnaDevice.getManufacture())) {
                    // Case-insensitive substring match on the manufacturer.
                    huaweiDevice = dlnaDevice.getManufacture().toLowerCase().contains("huawei");
                }

                Logger.info("DlnaPlayerControl", dlnaDevice.getFriendlyName() + " " + dlnaDevice.getManufacture() + "  " + dlnaDevice.getModelName() + "is huawei " + huaweiDevice);
                String pack = serviceInfo.getExtras().get("ssdp_packet_data");

                // The raw "ssdp_packet_data" extra, when present, is turned into an SSDP packet
                // from its default-charset bytes.
                if (!TextUtils.isEmpty(pack)) {
                    SSDPPacket packet = new SSDPPacket(pack.getBytes(), pack.getBytes().length);
                    dlnaDevice.setSSDPPacket(packet);
                }
                setDevice(dlnaDevice);

                // Subscription is attempted only when the manufacturer equals "LEBO" exactly. Otherwise
                // subscribed stays false and play events fall back to state polling.
                if (!TextUtils.isEmpty(dlnaDevice.getManufacture()) && TextUtils.equals(dlnaDevice.getManufacture(), "LEBO")) {
                    playerHandler.addListener(subscriptionCallback);
                    subscribed = playerHandler.startPlayback(dlnaDevice);
                    Logger.info("DlnaPlayerControl", "isSubscribe  ");
                }
                sendInitMessage();
            } catch (Exception e) {
                Logger.error("DlnaPlayerControl", e);
            }
        }
    }

    /**
     * 设置设备
     *
     * @param device 设备信息
     */
    public void setDevice(Device device) {
        Logger.info("DlnaPlayerControl", "start createset device");

        if (playerHandler != null)
            playerHandler.setDevice(device);
    }

    @Override
    public void setLifecycleListener(PlaybackListener listener) {
        playerEventListener = listener;
    }

    @Override
    public void resume() {
        if (handlerThread == null) {
            Logger.info("DlnaPlayerControl", "HandlerThread is null");
            return;
        }
        Message message = Message.obtain();
        message.what = 5;
        playerHandler.sendMessage(message);
    }

    @Override
    public void reset() {
        if (handlerThread == null) {
            Logger.info("DlnaPlayerControl", "setVoice HandlerThread is null");
            return;
        }

        // Steps volume up by 10, clamped at maxVolume. At or above maxVolume nothing is sent.
        if (volume >= maxVolume) {
            volume = maxVolume;
        } else {
            volume = volume + 10;
            if (volume > maxVolume) {
                volume = maxVolume;
            }
            Logger.info("DlnaPlayerControl", "add vlume " + this.maxVolume + " " + volume);
            Message message = Message.obtain();
            message.what = 10;
            message.obj = volume;
            playerHandler.sendMessage(message);
        }
    }

    @Override
    public void setIndex(int index) {
        if (handlerThread == null) {
            Logger.info("DlnaPlayerControl", "setVoice HandlerThread is null");
            return;
        }
        Logger.info("DlnaPlayerControl", "max vlume " + this.maxVolume + " " + volume);
        Message message = Message.obtain();
        message.what = 10;
        message.obj = index;
        playerHandler.sendMessage(message);

    }

    /**
     * Synchronized with start(). With stopOnRelease, the handler survives until the stop result
     * arrives: onPlaybackStopped, or a failed stop, sees released and tears it down. Otherwise
     * teardown is immediate.
     */
    @Override
    public synchronized void release() {
        super.release();
        // With the flag set, stop() queues the stop message while the handler is still alive.
        if (BuildFlags.isStopOnRelease()) {
            stop();
        } else {
            playing = false;
            cancelPositionQuery();
            cancelStateCheck();
            releaseHandler();
        }
    }

    /**
     * Drops every queued message and runnable, including a pending start and the 3-second window
     * reset, before quitting the looper. Later commands then find handlerThread null and return.
     */
    public void releaseHandler() {

        if (playerHandler != null) {
            playerHandler.removeCallbacksAndMessages(null);
            playerHandler.release();
            playerHandler.removeListener(subscriptionCallback);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = null;
        playerHandler = null;
        if (eventListener != null) {
            eventListener.playerRef = null;
            eventListener = null;
        }

    }

    public void cancelPositionQuery() {
        if (playerHandler != null) {
            playerHandler.removeMessages(8);
        }
    }

    @Override
    public void pause() {
        if (handlerThread == null) {
            Logger.info("DlnaPlayerControl", "HandlerThread is null");
            return;
        }

        Message message = Message.obtain();
        message.what = 3;
        playerHandler.sendMessage(message);
    }

    @Override
    public synchronized void start() {
        if (handlerThread == null) {
            Logger.info("DlnaPlayerControl", "HandlerThread is null");
            return;
        }
        sessionId = IdGenerator.newSessionId();
        playerHandler.setItemId(sessionId);
        retryCount = 0;
        stop();
        duration = 0;
        lastPosition = 0;
        playing = false;
        cancelPositionQuery();
        Message message = Message.obtain();
        message.what = 2;
        message.obj = mediaInfo;
        playerHandler.removeCallbacksAndMessages(null);
        playerHandler.sendMessageDelayed(message, 500);
        inStartWindow = true;
        playerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                inStartWindow = false;
                Logger.info("DlnaPlayerControl", "-- > isHuaweiDev " + huaweiDevice + " mDuration " + duration);
            }
        }, 3 * 1000);

    }

    @Override
    public void stop() {
        // playing and retryCount are cleared even when no handler exists, so the state stays
        // consistent after a teardown.
        playing = false;
        retryCount = 0;
        if (handlerThread == null) {
            Logger.info("DlnaPlayerControl", "HandlerThread is null");
            return;
        }

        cancelPositionQuery();
        cancelStateCheck();
        Message message = Message.obtain();
        message.what = 6;
        playerHandler.sendMessage(message);
    }

    /**
     * Translates handler callbacks, identified by an integer type, into field updates and listener
     * calls. The body type depends on the event: an int for the volume events, a Boolean for
     * command results, a state string for event 11 and a position map for event 6.
     */
    private static class DlnaEventListenerWrapper implements ControlCallback {

        private WeakReference<DlnaPlayerControl> playerRef;

        @Override
        public void onEvent(int type, Object body) {
            if (playerRef == null) {
                Logger.info("DlnaPlayerControl", "DLNAEventListenerWrapper onEvent mReference is null");
                return;
            }
            DlnaPlayerControl player = playerRef.get();
            if (player == null) {
                Logger.info("DlnaPlayerControl", "DLNAEventListenerWrapper onEvent DlnaPlayerControl is null");
                return;
            }
            Logger.info("DlnaPlayerControl", "event code " + type);
            switch (type) {
                case 10:
                    player.maxVolume = (int) body;
                    break;
                case 8:
                    int vlume = (int) body;
                    player.volume = vlume;

                    break;
                case 13:
                    Logger.debug("DlnaPlayerControl", "image play call back");
                    player.reportStatus(3);
                    if (player.playerEventListener != null) {
                        player.playerEventListener.onStart();
                    }
                    break;
                // Play result. Reporting and onStart fire only on a change from not playing, so a
                // repeated success does not report twice. When subscribed, only position polling
                // continues; otherwise a state poll is scheduled after 2 seconds. Failure is
                // reported as phase 0.
                case 1:

                    Logger.debug("DlnaPlayerControl", "play call back");
                    if ((boolean) body) {
                        if (!player.playing) {
                            player.reportStatus(3);
                            if (player.playerEventListener != null && !player.playing) {
                                player.playerEventListener.onStart();
                            }
                        }
                        player.playing = true;
                        if (player.subscribed) {
                            player.schedulePositionQuery();
                            return;
                        }
                        player.scheduleStateQuery(2);

                    } else {
                        if (player != null) {
                            player.reportError(0, 210010, 210012);
                        }
                        return;
                    }
                    break;
                // Pause result. On success, onPause fires only if playback was running, and a
                // state poll is rescheduled for 5 seconds later.
                case 2:
                    boolean state = (boolean) body;
                    Logger.debug("DlnaPlayerControl", " play call back pause" + body);
                    if (state) {
                        if (player.playerEventListener != null && player.playing) {
                            player.playerEventListener.onPause();
                        }
                        player.cancelStateCheck();
                        player.scheduleStateQuery(5);
                        player.playing = false;
                    } else {
                        if (player != null) {
                            player.reportError(2, 210020, 210012);
                        }
                    }
                    break;
                case 3:
                    Logger.debug("DlnaPlayerControl", " play call back resume");
                    if ((boolean) body) {
                        player.playing = true;
                        if (player.playerEventListener != null) {
                            player.playerEventListener.onStart();
                        }
                        player.scheduleStateQuery(2);
                    } else {
                        player.playing = false;
                        if (player != null) {
                            player.reportError(2, 210040, 210012);
                        }
                    }
                    break;
                // Stop result. A failed stop never reaches onPlaybackStopped, so a pending release
                // must tear the handler down here instead.
                case 4:
                    Logger.debug("DlnaPlayerControl", " play call back stop");
                    if ((boolean) body) {
                        player.onPlaybackStopped();
                    } else {
                        if (player != null) {
                            player.reportError(2, 210030, 210012);
                        }
                        if (player.released) {
                            player.releaseHandler();
                        }
                    }
                    break;
                case 5:
                    if (player.playing) {
                        player.schedulePositionQuery();
                    }
                    break;
                case 9:

                    String pause = (String) body;
                    boolean ispause = "1".equalsIgnoreCase(pause);
                    break;
                // State poll result. Every state except STOPPED, and also a null body, ends by
                // scheduling the next poll one second later. STOPPED returns early, so polling
                // ends there unless the start window keeps playback alive.
                case 11:
                    if (body == null) return;
                    String str = body.toString();
                    Logger.info("DlnaPlayerControl", "state------>" + str);

                    if (!TextUtils.isEmpty(str)) {
                        if (str.equals("PLAYING")) {
                            Logger.info("DlnaPlayerControl", "state------> PLAYING ");
                            if (player.playerEventListener != null) {
                                if (!player.playing) {
                                    player.playerEventListener.onStart();
                                }
                            }

                            player.playing = true;
                            player.schedulePositionQuery();
                        } else if (str.equals("STOPPED")) {
                            Logger.info("DlnaPlayerControl", "state------> STOPPED ");
                            // a stop reported right after start is taken as still playing
                            if (player.inStartWindow) {
                                player.playing = true;
                                player.schedulePositionQuery();
                            } else {
                                player.onPlaybackStopped();
                            }
                            return;
                        } else if (str.equals("PAUSED_PLAYBACK")) {
                            Logger.info("DlnaPlayerControl", "state------> PAUSED ");
                            if (player.playerEventListener != null) {
                                if (player.playing) {
                                    player.playerEventListener.onPause();
                                }
                            }

                            player.playing = false;
                            player.cancelPositionQuery();
                        } else if (str.equals("REL_TIME")) {
                            player.schedulePositionQuery();
                        }
                    }
                    player.scheduleStateQuery(1);
                    break;


                // Position poll result, in which both map values are divided by 1000. Example:
                // position 45000 and duration 180000 become 45 and 180. A missing key fails on
                // unboxing, and the exception is logged.
                case 6:
                    HashMap<String, Long> map = (HashMap<String, Long>) body;

                    try {
                        long ppos = map.get("position") / 1000;

                        long duration = map.get("duration") / 1000;
                        // The poll is rescheduled before the zero check, so a 0/0 answer keeps
                        // polling without overwriting the stored progress or notifying the
                        // listener.
                        player.schedulePositionQuery();
                        if (duration == 0 && ppos == 0) {
                            return;
                        }
                        player.lastPosition = ppos;
                        player.duration = duration;
                        Logger.info("DlnaPlayerControl", "duration is :" + player.duration + " position is " + player.lastPosition);
                        if (player.playerEventListener != null) {
                            player.playerEventListener.onProgress(player.duration, player.lastPosition);
                        }
                    } catch (Exception e) {
                        Logger.error("DlnaPlayerControl", e);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * A weak reference keeps the handler thread's callback from holding this control object
         * alive.
         */
        public DlnaEventListenerWrapper(DlnaPlayerControl player) {
            playerRef = new WeakReference(player);
        }
    }

}
