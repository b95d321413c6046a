/*
 * Drives media, photo and screenshot sessions on a network receiver through socket senders. start
 * opens the control connection and subscribes to reverse events; once the receiver answers
 * "Switching Protocols", it sends a play request or a photo upload depending on mediaType. Replies
 * and plist events update playing, duration and position and reach the PlaybackListener, mostly
 * through delayed messages on a main-thread Handler (120 poll, 130 seek, 140 pause, 150 start, 151
 * timeout, 153 receive, 154 state command) that debounce and order the work. Progress comes from a
 * one-second poll loop and from reverse events, and photos are decoded, re-encoded as JPEG and
 * uploaded on a small executor. releaseResources nulls the handler and controlSender together,
 * which turns the guarded commands and scheduling calls into no-ops.
 */
package app.dlna.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.util.ScreenUtils;
import com.ixvotro.sdk.source.BuildFlags;
import com.ixvotro.sdk.source.DeviceManager;
import com.ixvotro.sdk.source.IdGenerator;
import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.api.PlaybackListener;
import app.config.AppConfig;
import app.util.CodecUtils;
import app.util.ImageUtils;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import app.transport.TouchEvent;
import app.transport.Channel;
import app.transport.ChannelCallback;
import app.transport.FormBuilder;
import app.transport.PacketBuilder;
import app.transport.PacketSender;
import app.transport.ResponseCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.json.JSONObject;

/**
 * 乐联播放控制单元
 **/
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ZenlerenPlayerControl extends BasePlayerControl {
    /**
     * controlSender is nulled by releaseResources, and protocolSender can be nulled by init or its connect
     * callback. photoSender always stays set.
     */
    private PacketSender controlSender = new PacketSender();// 上传图片、播放、停止、暂停、seek 的sender
    private PacketSender photoSender = new PacketSender();//截图 sender
    private PacketSender protocolSender = new PacketSender();// 上传配置、音量调节
    /**
     * Built lazily by prepareThreadPool and rebuilt there after stop shuts it down; every instance
     * it builds draws from taskQueue.
     */
    private ThreadPoolExecutor executor;
    /**
     * Last duration and position taken from a poll reply or a reverse event, truncated to whole
     * numbers; each is reset to 0 when its poll value fails to parse.
     */
    private int duration = 0;
    private int position = 0;
    /**
     * True from a "playing" event or a 200 to resume until a pause, stop, error, loading or
     * completion; parseProgress ignores replies while it is false, which ends the poll loop.
     */
    private boolean playing = false;
    /**
     * Reverse-event channel on the same host and airplayPort as the control sender; created in
     * init and nulled only by releaseResources.
     */
    private Channel eventSender;
    /**
     * Set when the channel extra contains "dongle"; it makes start reconnect before a type 2
     * command and enables the screen-size re-decode of photo files over 8 MiB.
     */
    private boolean isDongle;
    private String deviceMac = "";
    private Handler handler;//ui线程handler
    private int airplayPort;
    private String host;
    /**
     * Set from the 65542 key in start, then rewritten by sendPlayRequest with CodecUtils.encode
     * and by sendPhoto with CodecUtils.digestAuth; an empty value becomes null, and the
     * authorization header is built from it.
     */
    private String mediaPath = null;//播放的mediaPath，过滤过的mediaPath
    /**
     * Copied from mediaInfo.getDuration() in start; in handleStateCommand, 101 and 102 send a play
     * request (101 with the audio user agent), 103 uploads a photo and 2 goes through
     * startPlayback.
     */
    private int mediaType;
    /**
     * Used by pause, resume and touch events; init switches it to another agent for two specific
     * channel versions.
     */
    private String userAgent = "MediaControl/1.0";
    /**
     * Digest challenge fields from the last 401 reply; only sendPhoto reads them, and they stay
     * null until a 401 has been parsed.
     */
    private String authRealm;
    private String authNonce;
    private String authMethod;
    private String authUri;
    /**
     * Shared by every executor prepareThreadPool builds, so tasks left here survive a rebuild
     * unless stop clears it; because it is unbounded, the pool never grows past its single core
     * thread.
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingDeque<>();
    /**
     * Set by stop and cleared by start; a running PhotoUploader checks it after encoding and drops
     * the upload when it is set.
     */
    private boolean stopped = false;
    private String channel;
    /**
     * 初始化，获取devicemac,channel等
     */
    @Override
    public void init(Context context, ServiceInfo serviceInfo, ZenlerenDevice device) {
        super.init(context, serviceInfo, device);
        try {
            // A failure is only logged, which leaves deviceMac empty in the play and photo extras.
            deviceMac = AppConfig.getInstance().getMac();
        } catch (Exception e) {
            Logger.error("ZenlerenPlayerControl", e);
        }
        try {
            // The channel extra drives three choices below: the user agent, the dongle flag and
            // the parsed version.
            channel = serviceInfo.getExtras().get("channel");
            /*特定版本的channel使用另一个userAgent*/
            if (!TextUtils.isEmpty(channel) && (channel.contains("5.0.1.6") || channel.contains("5.2.1.1"))) {
                userAgent = "HappyCast3,1";
            }

            if (!TextUtils.isEmpty(channel) && channel.contains("dongle")) {
                isDongle = true;
            }
            // A missing or non-numeric airplay extra throws here; the catch below then skips the
            // version check, airplayPort stays 0 and protocolSender keeps its unconnected initial
            // instance.
            airplayPort = Integer.valueOf(serviceInfo.getExtras().get("airplay"));

            // Only the first character of the parsed version is compared, so a version string
            // starting with '5' opens the separate protocol connection and one starting with '6'
            // does not.
            String version = CodecUtils.parseVersion(channel);
            Logger.debug("ZenlerenPlayerControl", "version nums : " + version);
            /*大版本号小于6时使用单独的协议连接，否则不使用*/
            if (!TextUtils.isEmpty(version) && version.charAt(0) < '6') {
                String protocolPort = serviceInfo.getExtras().get("zenlerenport");
                if (!TextUtils.isEmpty(protocolPort)) {
                    // The connect is asynchronous; on any state other than "success" the callback
                    // nulls protocolSender, and volume commands then fall back to controlSender.
                    protocolSender.connect(serviceInfo.getIp(), Integer.valueOf(protocolPort), new PacketSender.ConnectCallback() {
                        @Override
                        public void onResult(String state) {
                            Logger.debug("ZenlerenPlayerControl", "mControlProtocolSender connect state --> " + state);
                            if (!TextUtils.equals(state, "success")) {
                                protocolSender = null;
                            }
                        }
                    });
                }
            } else {
                // Without a protocol connection, every volume command goes through controlSender.
                protocolSender = null;
            }
        } catch (Exception e) {
            Logger.error("ZenlerenPlayerControl", e);
        }
        host = serviceInfo.getIp();

        Logger.info("ZenlerenPlayerControl", "===>" + airplayPort);
        // Shares airplayPort with controlSender; only subscribeEvents sends on this channel, and
        // message 153 reads from it.
        eventSender = new Channel(serviceInfo.getIp(), airplayPort);// 初始化event sender
        initHandler();
        // The reporter obtained here is released by clearPending.
        statsReporter = DeviceManager.obtainReporter(context);
    }

    @Override
    public void setLifecycleListener(PlaybackListener apiPlayerEventListener) {
        // Each call site in this class checks playerEventListener for null before using it, so the
        // listener may be left unset.
        playerEventListener = apiPlayerEventListener;
    }

    /**
     * 解析progress数据
     *
     * @param event
     */
    private void parseProgress(String event) {
        // Returning here without rescheduling is what ends the poll loop once playback stops.
        if (!playing) {
            return;
        }
        // A reply without both tokens is not parsed but still schedules the next poll.
        if (!event.contains("duration:") || !event.contains("position:")) {
            requestDuration();
            return;
        }
        try {
            // The position is the number after the last colon: for "duration: 120.5 position:
            // 30.8" that is "30.8", truncated to 30.
            position = (int) Float.parseFloat(event.substring(event.lastIndexOf(":") + 1).trim());
        } catch (Exception e) {
            Logger.error("ZenlerenPlayerControl", e);
            position = 0;
        }
        try {
            // Cutting at the last "position" leaves "duration: 120.5 ", whose last colon yields
            // 120.
            String durationText = event.substring(0, event.lastIndexOf("position"));
            duration = (int) Float.parseFloat(durationText.substring(durationText.lastIndexOf(":") + 1).trim());
        } catch (Exception e) {
            Logger.error("ZenlerenPlayerControl", e);
            duration = 0;
        }

        if (playerEventListener != null) {
            Logger.info("ZenlerenPlayerControl", "post to ui");
            playerEventListener.onProgress(duration, position);
        }
        // Each reply parsed here schedules the next poll one second later, so polling continues as
        // long as playing stays true.
        requestDuration();
    }

    private void startScreenShot(final String path) {
        Logger.debug("ZenlerenPlayerControl", "startScreenShot ");
        // photoSender opens a fresh connection for each screenshot and is closed in the reply
        // callback; the request carries the sessionId that start just generated.
        photoSender.connect(host, airplayPort, new PacketSender.ConnectCallback() {
            @Override
            public void onResult(String state) {
                Logger.debug("ZenlerenPlayerControl", "connect successful ");
                if (TextUtils.equals(state, "success")) {
                    PacketBuilder builder = new PacketBuilder().screenshotRequest().contentLength("0").userAgent("HappyCast3,1");
                    builder.sessionId(sessionId);
                    final byte[] request = builder.build(true);
                    photoSender.sendForResult(new ChannelCallback() {

                        @Override
                        public void onResult(int result, byte[] packet) {
                            super.onResult(result, packet);
                            photoSender.close();
                            Logger.debug("ZenlerenPlayerControl", "data call back " + (packet == null));
                            // Only result 1 is reported: a non-empty packet is saved to path and
                            // reported as 300002/300003, an empty one as 300002/300004; any other
                            // result reports nothing.
                            if (result == 1) {
                                if (packet != null && packet.length > 0) {
                                    ImageUtils.save(packet, path);
                                    if (playerEventListener == null) {
                                        return;
                                    }
                                    playerEventListener.onBufferUpdate(300002, 300003);
                                } else {
                                    if (playerEventListener == null) {
                                        return;
                                    }
                                    playerEventListener.onBufferUpdate(300002, 300004);
                                }
                            }
                        }
                    }, request);
                } else {
                    // A failed connect is reported with the same 300002/300004 pair as an empty
                    // image.
                    if (playerEventListener != null) {
                        playerEventListener.onBufferUpdate(300002, 300004);
                    }
                    Logger.debug("ZenlerenPlayerControl", "connect failed ");
                }
            }
        });
    }

    /**
     * 初始化handler，处理get seek video 等操作
     */
    private void initHandler() {
        // Built on the main looper, so every delayed step below, including handleStateCommand
        // through 154, runs on the UI thread; the try around the switch keeps a failing step from
        // reaching the looper.
        handler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {

                        // Poll step: sends a playback info request, and parseProgress on the reply
                        // schedules the next 120, which forms a one-second loop.
                        case 120://获取duration
                            Logger.info("ZenlerenPlayerControl", "------------->");
                            PacketBuilder reqBuilder = new PacketBuilder().playbackInfoRequest();
                            reqBuilder.contentType("text/x-apple-plist+xml").contentLength("0").userAgent("MediaControl/1.0");
                            reqBuilder.sessionId(sessionId);
                            final byte[] req = reqBuilder.build(true);
                            Logger.info("ZenlerenPlayerControl", "----------- handler start get duration  ----------");
                            controlSender.send(new ResponseCallback() {
                                @Override
                                public void onResponse(String event) {
                                    Logger.info("ZenlerenPlayerControl", playing + "  get dration result-->" + event);
                                    parseProgress(event);
                                }

                            }, req);
                            break;

                        // arg1 carries the position passed to setVolume and is substituted into
                        // the seek template with String.format; the reply restarts polling.
                        case 130:// seek
                            PacketBuilder sbuilder = new PacketBuilder().seekRequest();
                            sbuilder.contentLength("0").userAgent("MediaControl/1.0");
                            sbuilder.sessionId(sessionId);
                            String data = sbuilder.buildString(true);
                            final byte[] sbytes = String.format(data, msg.arg1 + "").getBytes();
                            controlSender.send(new ResponseCallback() {
                                @Override
                                public void onResponse(String event) {
                                    requestDuration();
                                    Logger.info("ZenlerenPlayerControl", "seek callback result-->" + event);
                                    event.contains("200");
                                }
                            }, sbytes);
                            break;

                        // Fired 3 s after scheduleTimeout unless cancelled by a 200 or 401 reply or
                        // by scheduleStartNotify.
                        case 151:// 超时处理
                            // Reports error 210010/210012 with first argument 0 through
                            // reportError.
                            reportError(0, 210010, 210012);
                            break;
                        // 150 arrives 500 ms after scheduleStartNotify; the delay collapses
                        // repeated start signals into one reportStatus(1) and onStart.
                        case 150:// 开始播放
                            reportStatus(1);
                            if (playerEventListener != null) {
                                playerEventListener.onStart();
                            }

                            break;
                        // Posted by eventCallback when the receiver answers the reverse
                        // subscription with "Switching Protocols".
                        case 154:
                            handleStateCommand();
                            break;
                        // Posted 500 ms after subscribeEvents to start reading on the event
                        // channel.
                        case 153:
                            if (eventSender != null) {
                                eventSender.receive();
                            }
                            break;

                        // Arrives 500 ms after schedulePauseNotify.
                        case 140:// 暂停
                            if (playerEventListener != null) {
                                playerEventListener.onPause();
                            }

                            break;
                    }
                } catch (Exception e) {
                    Logger.error("ZenlerenPlayerControl", e);
                }
            }
        };
    }

    /**
     * 断开与tv的连接
     */
    private void disconnect() {
        // Closes both connections without nulling them, so start can reconnect controlSender right
        // after.
        if (eventSender != null) {
            eventSender.close();
        }
        controlSender.close();
    }

    /**
     * 设置了header等参数时上报错误
     */
    private void checkMediaHeader() {

        // Any of a non-empty path, a source type other than -1 or a config object reports
        // 210010/22100; start calls this after issuing the connect and carries on regardless.
        if (!TextUtils.isEmpty(mediaInfo.getPath()) || -1 != mediaInfo.getSourceType() || mediaInfo.getConfig() != null) {
            reportError(0, 210010, 22100);
        }
    }

    /**
     * 处理获取state命令的业务逻辑
     */
    private void handleStateCommand() {
        // Stops any pending poll first; the type 2 and 103 branches repeat the same removal.
        handler.removeMessages(120);
        switch (mediaType) {
            // Media: a pending report is cleared, the play request is sent and the 3 s timeout is
            // armed; a 200 reply cancels it.
            case 101:
            case 102:
                // 如果正在传送图片，取消掉去传送图片
                if (reportingStarted) {
                    clearPending();
                }
                sendPlayRequest();
                scheduleTimeout();
                break;
            case 2:// PAUSE
                handler.removeMessages(120);
                // startPlayback receives the path stored from the 65542 key.
                startPlayback(mediaPath);
                break;
            case 103://播放图片
                handler.removeMessages(120);
                if (reportingStarted) {
                    clearPending();
                }
                // The photo is queued on the executor; sendPhoto arms the timeout for it, not this
                // branch.
                pushPhoto();
                break;
            default:
                break;
        }
    }

    /**
     * 订阅事件
     */
    private void subscribeEvents() {
        // Asks the receiver to turn this connection around (Upgrade PTTH/1.0, purpose event); its
        // replies arrive on eventCallback.
        PacketBuilder builder = new PacketBuilder().reverseRequest();
        builder.upgrade("PTTH/1.0").connection("Upgrade").purpose("event").contentLength("0");
        builder.userAgent("MediaControl/1.0").sessionId(sessionId);
        byte[] subscribe = builder.build(true);
        eventSender.send(eventCallback, subscribe);
        // The first read on the channel is deferred 500 ms through 153, and removing any pending
        // 153 keeps a single read queued.
        if (handler != null) {
            handler.removeMessages(153);
            handler.sendEmptyMessageDelayed(153, 500);
        }
    }

    /**
     * 准备上传图片播放的线程
     */
    private void prepareThreadPool() {
        /*保证正在执行任务的一个，等待队列中最多的一个*/
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            // Double-checked under the class lock so two callers cannot each build an executor;
            // the lock is shared by all instances.
            synchronized (ZenlerenPlayerControl.class) {
                if (executor == null || executor.isShutdown() || executor.isTerminated()) {
                    ThreadFactory threadFactory = Executors.defaultThreadFactory();
                    ThreadPoolExecutor.DiscardOldestPolicy policy = new ThreadPoolExecutor.DiscardOldestPolicy();
                    // One core thread, at most two threads and a 3 s keep-alive on the unbounded
                    // taskQueue; because that queue never refuses an offer, a single thread runs,
                    // and the discard policy drops a task only when the pool is shut down.
                    executor = new ThreadPoolExecutor(1, 2, 3, TimeUnit.SECONDS, taskQueue, threadFactory, policy);
                }
            }
        } else {
            /*减少没必要的图片的执行*/
            if (taskQueue.size() > 2) {
                // Drops the oldest queued tasks so that two remain: with five waiting, three are
                // polled from the head. pushPhoto adds its task after this, so up to three can
                // wait.
                int excess = taskQueue.size() - 2;
                for (int i = 0; i < excess; i++) {
                    taskQueue.poll();
                }
            }
            Logger.debug("ZenlerenPlayerControl", "thread size : " + taskQueue.size());
        }
    }

    /**
     * 清掉正在传送的图片 和相关
     */
    private void clearPending() {
        // Clearing the flag also changes stop's path: afterwards stop sends the stop request
        // instead of only clearing.
        reportingStarted = false;
        if (statsReporter != null) {
            statsReporter.release();
        }
    }

    /**
     * 延时发送seek请求
     */
    @Override
    public void setVolume(int seekPosition) {
        // Returns once releaseResources has nulled controlSender, which also guards the handler
        // calls below. The seek is deferred 300 ms and any earlier pending seek is removed, so
        // calls with 10 and then 20 inside that window send only 20; a pending poll is dropped as
        // well.
        if (controlSender == null) {
            return;
        }
        handler.removeMessages(120);
        handler.removeMessages(130);
        handler.sendMessageDelayed(Message.obtain(null, 130, seekPosition, 0), 300);
    }

    /**
     * 解析数据
     */
    ResponseCallback eventCallback = new ResponseCallback() {
        // Synchronized on this callback, so deliveries that overlap are handled one at a time.
        private synchronized void handleResponse(String msg) {
            // Photo View Hide
            if (msg.contains("photohide")) {
                if (playerEventListener != null) {
                    playerEventListener.onStop();
                }
                Logger.info("ZenlerenPlayerControl", "on PHOTO_HIDE");
                playing = false;
                if (eventSender != null) {
                    eventSender.close();
                }
                if (controlSender != null) {
                    controlSender.close();
                }
                return;
            }
            NSDictionary json;
            try {
                // The text is parsed as a property list; anything that fails to parse or is not a
                // dictionary (the cast throws) is logged and dropped.
                json = (NSDictionary) PropertyListParser.parse(msg.getBytes());
            } catch (Exception e) {
                Logger.error("ZenlerenPlayerControl", e);
                return;
            }
            if (json != null) {
                String duration = "0";
                String position = "0";
                if (json.containsKey("Duration")) {
                    duration = json.objectForKey("Duration").toString();
                }
                if (json.containsKey("Position")) {
                    position = json.objectForKey("Position").toString();
                }
                try {
                    // Progress is only taken when both values are positive. A fractional value is
                    // truncated, as on the poll path: "100.5" gives 100.
                    if (Float.valueOf(duration) > 0 && Float.valueOf(position) > 0) {
                        // A valid event cancels the pending poll without scheduling another, so
                        // the poll loop stays idle while events carry the progress.
                        if (handler != null && handler.hasMessages(120)) {
                            handler.removeMessages(120);
                        }
                        ZenlerenPlayerControl.this.duration = (int) Float.parseFloat(duration);
                        ZenlerenPlayerControl.this.position = (int) Float.parseFloat(position);
                        if (playerEventListener != null) {
                            Logger.info("ZenlerenPlayerControl", "reverse to ui" + "duration : " + duration + "position : " + position);
                            playerEventListener.onProgress(ZenlerenPlayerControl.this.duration, ZenlerenPlayerControl.this.position);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("ZenlerenPlayerControl", e);
                }

                // media_completion is acted on only when a listener is set; without one, parsing
                // continues to the state key.
                if (json.containsKey("stoptype")) {
                    String stoptype = json.objectForKey("stoptype").toString();
                    if (TextUtils.equals(stoptype, "media_completion")) {
                        if (playerEventListener != null) {
                            playerEventListener.onComplete();
                            Logger.info("ZenlerenPlayerControl", "on completion");
                            playing = false;
                            eventSender.close();
                            return;
                        }
                    } else if (TextUtils.equals(stoptype, "phonevideohide")) {
                        if (playerEventListener != null) {
                            playerEventListener.onStop();
                        }
                        Logger.info("ZenlerenPlayerControl", "on stop");
                        playing = false;
                        eventSender.close();
                        return;
                    }
                }
                if (json.containsKey("state")) {
                    String state = json.objectForKey("state").toString();
                    switch (state) {
                        case "playing":
                            // The first playing state after a non-playing one, for any type except
                            // photo, schedules the start notice (which also cancels the timeout)
                            // and starts polling; repeated playing events only keep the flag set.
                            if (playing || mediaType == 103) {
                            } else {
                                scheduleStartNotify();
                                requestDuration();
                            }
                            playing = true;
                            Logger.info("ZenlerenPlayerControl", "PLAYING");
                            break;
                        case "paused":
                            Logger.info("ZenlerenPlayerControl", "PAUSED " + playing);
                            // The pause notice is sent only on a transition from playing.
                            if (playing) {
                                schedulePauseNotify();
                            }
                            playing = false;
                            break;
                        case "stopped":
                            if (playerEventListener != null) {
                                playerEventListener.onStop();
                            }
                            Logger.info("ZenlerenPlayerControl", "state on stop---------");
                            playing = false;
                            eventSender.close();
                            break;
                        // Loading clears playing, so parseProgress ignores poll replies until the
                        // next playing state.
                        case "loading":
                            playing = false;
                            Logger.info("ZenlerenPlayerControl", "LOADING");
                            break;
                        case "error":
                            Logger.info("ZenlerenPlayerControl", "ERROR");
                            eventSender.close();
                            playing = false;
                            break;
                    }
                }
            }
        }

        @Override
        public void onResponse(String msg) {
            // The upgrade reply is not a plist; it triggers the state command through 154 on the
            // main thread instead.
            if (msg.contains("Switching Protocols")) {
                if (handler != null) {
                    handler.sendEmptyMessage(154);
                }
                return;
            }
            handleResponse(msg);
        }
    };

    @Override
    public void prepare() {
        if (controlSender == null) {
            return;
        }
        // Volume down, built with the alternate user agent and the current sessionId.
        PacketBuilder builder = new PacketBuilder().volumeDownRequest();
        builder.userAgent("HappyCast3,1").contentLength("0").sessionId(sessionId);
        final byte[] bytes = builder.build(true);
        /*优先使用协议连接发送*/
        PacketSender sender = protocolSender;
        // protocolSender is read into a local first because its connect callback in init can null
        // the field between the check and the send.
        if (sender != null) {
            sender.send(volumeCallback, bytes);
        } else {
            controlSender.send(volumeCallback, bytes);
        }
    }

    @Override
    public void reset() {
        if (controlSender == null) {
            return;
        }
        // Volume up, with the same protocol-first routing as prepare.
        PacketBuilder rbuilder = new PacketBuilder().volumeUpRequest();
        rbuilder.userAgent("HappyCast3,1").contentLength("0").sessionId(sessionId);
        final byte[] rbytes = rbuilder.build(true);
        PacketSender sender = protocolSender;
        if (sender != null) {
            sender.send(volumeCallback, rbytes);
        } else {
            controlSender.send(volumeCallback, rbytes);
        }
    }

    private ResponseCallback volumeCallback = new ResponseCallback() {
        @Override
        public void onResponse(String msg) {
            Logger.info("ZenlerenPlayerControl", "volume control result-->" + msg);
        }
    };

    @Override
    public void setIndex(int volume) {
        if (controlSender == null) {
            return;
        }
        // Uses a fixed session id string and mode "1"; String.format fills the built template with
        // the volume as text, so 35 goes out as "35".
        PacketBuilder builder = new PacketBuilder().setVolumeRequest();
        builder.userAgent("HappyCast3,1").sessionId("1bd6ceeb-fffd-456c-a09c-996053a7a08c").mode("1").contentLength("0");
        String data = builder.buildString(true);
        PacketSender sender = protocolSender;
        if (sender != null) {
            sender.send(volumeCallback, String.format(data, volume + "").getBytes());
        } else {
            controlSender.send(volumeCallback, String.format(data, volume + "").getBytes());
        }
    }

    @Override
    public synchronized void release() {
        // super.release runs first; both the stop reply and stop's reporting branch check released
        // before tearing down.
        super.release();
        // With the flag set, the stop request is sent first and releaseResources waits for its reply (or,
        // while reporting has started, stop runs it at once). Otherwise everything is closed
        // immediately.
        if (BuildFlags.isStopOnRelease()) {
            stop();
        } else {
            releaseResources();
        }
    }

    /**
     * 延时通知开始播放
     */
    void scheduleStartNotify() {
        // Replaces any pending start notice with one 500 ms out; removing 151 is what cancels the
        // pending timeout.
        if (handler != null) {
            handler.removeMessages(150);
            handler.removeMessages(151);
            handler.sendEmptyMessageDelayed(150, 500);
        }
    }

    /**
     * 延时上报超时
     */
    void scheduleTimeout() {
        // Re-arming replaces any pending timeout, so the 3 s count restarts from the latest call;
        // this does nothing once handler is null.
        if (handler != null) {
            handler.removeMessages(151);
            handler.sendEmptyMessageDelayed(151, 3000);
        }
    }

    /**
     * pause通知
     */
    void schedulePauseNotify() {
        // Replaces any pending pause notice with one 500 ms out.
        if (handler != null) {
            handler.removeMessages(140);
            handler.sendEmptyMessageDelayed(140, 500);
        }
    }

    /**
     * push最新的photo
     */
    void pushPhoto() {
        // prepareThreadPool must run first, because it creates or rebuilds the executor used here.
        prepareThreadPool();
        executor.execute(new PhotoUploader());
    }

    /**
     * 发送播放请求
     */
    void sendPlayRequest() {
        // Photos and type 2 are never played this way, and nothing is sent after releaseResources.
        if (controlSender == null || mediaType == 103 || mediaType == 2) {
            return;
        }
        // The start position comes from mediaInfo.getVolume(); zero or a negative value sends 0.
        final int startPosition = (mediaInfo.getVolume() > 0) ? mediaInfo.getVolume() : 0;

        //将mediaPath进行转化
        mediaPath = TextUtils.isEmpty(mediaPath) ? null : CodecUtils.encode(mediaPath);
        // The body carries the play URL, start position and url id; its byte length becomes the
        // Content-Length below.
        final PacketBuilder data = new PacketBuilder().playUrl(mediaInfo.getUrl())
                .startPosition(startPosition + "").urlId(AppConfig.getInstance().getUrlId());
        byte[] array = data.build(true);
        // Type 101 sends the audio user agent; every other type sends the media one.
        PacketBuilder builder = new PacketBuilder().playRequest();
        /*区分是否音频*/
        builder.contentType("text/parameters").contentLength(array.length + "").userAgent(mediaType == 101 ? "HappyCast/Audio 1.0" : "MediaControl/1.0");

        // mediaPath was just passed through CodecUtils.encode and goes out as the authorization
        // header; an empty value was turned into null.
        builder.authorization(mediaPath);
        builder.sessionId(sessionId);
        // Device model, mac, uid, app id, SDK version and platform go out as extra headers.
        builder.extras().deviceModel(Build.MANUFACTURER + " " + Build.MODEL).mac(deviceMac).uid(AppConfig.getInstance().uid).appId(AppConfig.getInstance().getAppId()).sdkVersion(AppConfig.getInstance().getSdkVersion()).platform("Android");
        byte[] bytes = builder.build(true);

        /*处理带headders的逻辑*/
        if (mediaInfo.getPath() != null && !TextUtils.isEmpty(mediaInfo.getPath())) {
            // With a non-empty path, the body becomes JSON holding the same fields plus the path
            // as "header", sent with a header-play request whose Content-Length matches the new
            // body; a JSON error aborts the send.
            JSONObject info = new JSONObject();
            try {
                info.put("startPosition", startPosition);
                info.put("playUrl", mediaInfo.getUrl());
                info.put("urlId", AppConfig.getInstance().getUrlId());
                info.put("header", mediaInfo.getPath());
                array = info.toString().getBytes();
                PacketBuilder hPacket = new PacketBuilder().playWithHeaderRequest();
                hPacket.contentType("text/parameters").contentLength(array.length + "").userAgent(mediaType != 101 ? "MediaControl/1.0" : "HappyCast/Audio 1.0");
                hPacket.sessionId(sessionId);
                hPacket.extras().deviceModel(Build.MANUFACTURER + " " + Build.MODEL).mac(deviceMac).uid(AppConfig.getInstance().uid).appId(AppConfig.getInstance().getAppId()).sdkVersion(AppConfig.getInstance().getSdkVersion()).platform("Android");
                bytes = hPacket.build(true);
            } catch (Exception e) {
                Logger.error("ZenlerenPlayerControl", e);
                return;
            }
        }
        Logger.info("ZenlerenPlayerControl", "protocol  : " + new String(bytes));
        Logger.info("ZenlerenPlayerControl", "content  :  " + new String(array));
        // Header and body are passed as separate arrays to one send.
        controlSender.send(new ResponseCallback() {
            @Override
            public void onResponse(String msg) {
                Logger.info("ZenlerenPlayerControl", "result-->" + msg);
                // Replies are matched by substring: "200" anywhere starts polling and cancels the
                // timeout.
                if (msg.contains("200")) {
                    requestDuration();
                    if (handler != null) {
                        handler.removeMessages(151);
                    }
                } else if (msg.contains("401")) {

                    if (handler != null) {
                        handler.removeMessages(151);
                    }
                    if (playerEventListener != null) {
                        //解析
                        String[] lines = msg.split("\r\n");
                        if (lines != null && lines.length > 0) {
                            String authLine = lines[lines.length - 1];
                            // A line with no comma after its realm holds no challenge to read.
                            if (!TextUtils.isEmpty(authLine) && authLine.indexOf(",") > authLine.indexOf("=") + 1) {
                                int start = authLine.indexOf("=");
                                int middle = authLine.indexOf(",");
                                String realm = authLine.substring(start + 1, middle - 1);
                                realm = realm.replace("\"", "");
                                String nonceField = authLine.substring(middle + 1);
                                String nonce = nonceField.substring(nonceField.indexOf("=") + 1);
                                nonce = nonce.replace("\"", "");
                                authRealm = realm;
                                authNonce = nonce;
                                // Stored with POST and /play for the digest that sendPhoto
                                // computes.
                                authMethod = "POST";
                                authUri = "/play";
                                Logger.info("ZenlerenPlayerControl", "author  :  " + authLine);
                            }
                        }
                        // The listener is told 210010/211026 whether or not a challenge was found.
                        playerEventListener.onSizeChanged(210010, 211026);
                    }
                } else {
                    // Any other reply re-arms the 3 s timeout.
                    scheduleTimeout();
                }
            }
        }, bytes, array);
    }

    /**
     * Queued by pushPhoto: loads the current image from a file, a content URI or a URL, re-encodes
     * it as JPEG, computes md5 for Content-MD5 and uploads it with sendPhoto unless stop ran in
     * the meantime.
     */
    private class PhotoUploader implements Runnable {

        /**
         * Chooses the size call available on the running API level; for a 1920x1080 bitmap at 4
         * bytes per pixel, the row-bytes branch gives 1920*4*1080 = 8,294,400.
         */
        public int getBitmapBytes(Bitmap bitmap) {
            int version = Build.VERSION.SDK_INT;
            int result;
            if (version >= Build.VERSION_CODES.KITKAT) {
                result = bitmap.getAllocationByteCount();
            } else if (version >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                result = bitmap.getByteCount();
            } else {
                result = bitmap.getRowBytes() * bitmap.getHeight();
            }
            return result;
        }

        /**
         * Returns null on a malformed URL or a read error, and also when BitmapFactory cannot
         * decode the bytes; md5 is set whenever the bytes were read.
         */
        public Bitmap loadBitmapFromUrl(String urlString) {
            Bitmap bitmap = null;
            URL url = null;
            InputStream is = null;
            try {
                url = new URL(urlString);
                is = url.openStream();
                // Read once, so the decoder and the checksum both see every byte.
                byte[] data = is.readAllBytes();
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                md5 = CodecUtils.md5(new ByteArrayInputStream(data));
                if (is != null) {
                    is.close();
                }
                return bitmap;
            } catch (MalformedURLException e) {
                Logger.error("ZenlerenPlayerControl", e);
            } catch (IOException e) {
                Logger.error("ZenlerenPlayerControl", e);
            }
            return null;


        }

        /**
         * Written by run or loadBitmapFromUrl on this uploader's thread before sendPhoto reads it;
         * each task has its own.
         */
        private String md5;

        @Override
        public void run() {
            try {
                Bitmap bitmap = null;
                // A local source is used when there is a URI or a path, or when there is no URL at
                // all; only a bare URL is downloaded.
                if (mediaInfo.getUri() != null || !TextUtils.isEmpty(mediaInfo.getPath()) || TextUtils.isEmpty(mediaInfo.getUrl())) {
                    String path = mediaInfo.getPath();
                    // Key 1048600 selects the compressed route: scaled decoding and JPEG quality
                    // 60, instead of the full image at quality 90.
                    boolean compress = (boolean) mediaInfo.getByKey(1048600, new Object[]{});
                    if (!compress) {
                        // The checksum covers the file on disk, not the JPEG that is sent.
                        md5 = CodecUtils.fileMd5(path);
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(path);
                            /*读取该图片*/
                            bitmap = BitmapFactory.decodeStream(fileInputStream);
                            fileInputStream.close();
                            if (bitmap != null) {
                                long bitmapMemory = getBitmapBytes(bitmap);
                                Logger.debug("ZenlerenPlayerControl", "8388608<<<<<<<<<<<<<<<<<<<<< use source bitmap >>>>>>>>>>>>>>>>>>>>>" + bitmapMemory + "  " + isDongle);
                                // 8 * 1024 * 1024 is 8,388,608 bytes; only dongles get the
                                // screen-size re-decode for files above that, and other cases keep
                                // the full bitmap with its rotation applied.
                                if (new File(path).length() > 8 * 1024 * 1024 && isDongle) {
                                    bitmap = ImageUtils.decodeScaled(path, ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context));
                                    Logger.debug("ZenlerenPlayerControl", "-------------------------------> zoom >>>>>>>>>>>>>>>>>>>>>" + (getBitmapBytes(bitmap) / 1024 / 1024));
                                } else {/*处理旋转的问题*/
                                    int degress = ImageUtils.readRotation(path);
                                    if (degress != 0) {
                                        bitmap = ImageUtils.rotate(degress, bitmap);
                                    }
                                }
                            }
                        } catch (OutOfMemoryError error) {
                            // Running out of memory during the full decode falls back to a
                            // screen-size decode of the same file.
                            Logger.debug("ZenlerenPlayerControl", "<<<<<<<<<<<<<<<<<<<<< out of memory zoom bitmap >>>>>>>>>>>>>>>>>>>>>");
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                                Logger.error("ZenlerenPlayerControl", e);
                            }
                            Logger.error("ZenlerenPlayerControl", error);
                            bitmap = ImageUtils.decodeScaled(path, ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context));
                        } catch (IOException e) {
                            Logger.error("ZenlerenPlayerControl", e);
                        } catch (Exception error) {
                            Logger.error("ZenlerenPlayerControl", error);
                        }
                    } else {

                        // Above Android 9 the compressed route reads through the content URI and
                        // hashes the URI string; older releases decode and hash the file path.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            Uri uri = mediaInfo.getUri();
                            if (uri != null && uri != null) {
                                bitmap = ImageUtils.decodeScaledUri(uri, ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context));
                                md5 = CodecUtils.uriMd5(uri.toString());
                            }
                        } else {
                            /*根据路径来获取bitmap，md5*/
                            bitmap = ImageUtils.decodeScaled(path, ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context));
                            md5 = CodecUtils.fileMd5(path);
                        }
                    }
                } else {
                    // The downloaded bytes are both decoded and hashed, so md5 matches the source
                    // image.
                    bitmap = loadBitmapFromUrl(mediaInfo.getUrl());
                }
                // Any route that yields no bitmap reports 210000/210001 and sends nothing.
                if (bitmap == null) {
                    reportError(0, 210000, 210001);
                    return;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                // Re-reads the 1048600 flag to pick quality 60 for the compressed route and 90
                // otherwise.
                if ((boolean) mediaInfo.getByKey(1048600, new Object[]{})) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, output);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                }
                byte[] photo = output.toByteArray();
                long start = System.currentTimeMillis();
                Logger.info("ZenlerenPlayerControl", System.currentTimeMillis() - start + " md5 :" + md5);
                // The bitmap is recycled once encoded; only the JPEG bytes are used after this.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                // Checked after the costly decode, so a stop issued in the meantime drops this
                // upload.
                if (stopped) {
                    return;
                }
                sendPhoto(photo);
            } catch (Exception e) {
                Logger.error("ZenlerenPlayerControl", e);
            }

        }


        /**
         * 发送bitmap
         * <p>
         * photo 缩放后的bitmap
         */
        private void sendPhoto(final byte[] photo) {
            // The 3 s timeout is armed before sending. Only a 200 reply (through
            // scheduleStartNotify) cancels it, so a 401 with no listener still ends in the
            // timeout error.
            scheduleTimeout();
            // Nothing is sent once releaseResources has nulled controlSender; handler is nulled at
            // the same time, so no timeout fires then either.
            if (photo != null && controlSender != null) {

                // When mediaPath is set, it is replaced by the digest that CodecUtils.digestAuth
                // computes from the stored challenge fields, which stay null until a 401 has been
                // parsed.
                mediaPath = TextUtils.isEmpty(mediaPath) ? null : CodecUtils.digestAuth(authRealm, authRealm, authNonce, mediaPath, authMethod, authUri);
                PacketBuilder builder = new PacketBuilder().photoRequest();
                // Content-Length is the JPEG byte count, and Content-MD5 is the md5 computed in
                // run.
                builder.userAgent("MediaControl/1.0").contentLength(photo.length + "").authorization(mediaPath).contentMd5(md5);

                builder.extras().deviceModel(Build.MANUFACTURER + " " + Build.MODEL).mac(deviceMac).urlId(AppConfig.getInstance().getUrlId()).uid(AppConfig.getInstance().uid)
                        .appId(AppConfig.getInstance().getAppId()).sdkVersion(AppConfig.getInstance().getSdkVersion()).sessionId(sessionId);
                byte[] bytes = builder.build(true);
                controlSender.send(new ResponseCallback() {
                    @Override
                    public void onResponse(String msg) {
                        Logger.debug("ZenlerenPlayerControl", "---picture result --> " + msg);
                        // A 200 schedules the start notice, which also cancels the timeout.
                        if (msg.contains("200")) {
                            scheduleStartNotify();
                        } else if (msg.contains("401") && playerEventListener != null) {
                            //解析
                            String[] lines = msg.split("\r\n");
                            if (lines != null && lines.length > 0) {
                                String authLine = lines[lines.length - 1];
                                if (!TextUtils.isEmpty(authLine)) {
                                    //解析http header
                                    try {
                                        // Parsed the same way as the play challenge, but any
                                        // substring error is caught here; the result is stored
                                        // with PUT and /photo.
                                        int start = authLine.indexOf("=");
                                        int middle = authLine.indexOf(",");
                                        String realm = authLine.substring(start + 1, middle - 1);
                                        realm = realm.replace("\"", "");
                                        String nonceField = authLine.substring(middle + 1);
                                        String nonce = nonceField.substring(nonceField.indexOf("=") + 1);
                                        nonce = nonce.replace("\"", "");
                                        authRealm = realm;
                                        authNonce = nonce;
                                        authMethod = "PUT";
                                        authUri = "/photo";
                                        Logger.info("ZenlerenPlayerControl", "author  :  " + authLine);
                                    } catch (Exception e) {
                                        Logger.error("ZenlerenPlayerControl", e);
                                    }
                                }
                            }
                            // The listener is told 210010/211026 whether or not the challenge
                            // parsed.
                            playerEventListener.onSizeChanged(210010, 211026);
                        }
                    }
                }, bytes, photo);
            }
        }
    }

    /**
     * 播放相关的业务代码
     */
    @Override
    public synchronized void start() {
        // Each start gets a new sessionId, which the requests that follow carry.
        sessionId = IdGenerator.newSessionId();
        Logger.info("ssid", sessionId);
        // Clearing stopped lets queued photo uploads send again.
        stopped = false;
        mediaType = mediaInfo.getDuration();
        // A non-empty 1048601 value means a screenshot request: the image is saved to that path
        // and nothing else in start runs.
        if (mediaInfo.getByKey(1048601, new Object[]{}) != null && !TextUtils.isEmpty(mediaInfo.getByKey(1048601, new Object[]{}).toString())) {
            startScreenShot(mediaInfo.getByKey(1048601, new Object[]{}).toString());
            return;
        }
        // The 65542 value becomes mediaPath, which later feeds the authorization header.
        Object mediaObject = mediaInfo.getByKey(65542, null);
        if (mediaObject != null) {
            mediaPath = mediaObject.toString();
        }
        // A photo with key 1048610 set reuses an already connected control sender and pushes at
        // once, skipping the reconnect and the event subscription.
        if (mediaType == 103 && controlSender.isConnected() && (boolean) mediaInfo.getByKey(1048610, new Object[]{})) {
            handleStateCommand();
            return;
        }
        // Every other path drops both connections before reconnecting below.
        disconnect();

        // Type 2 on a non-dongle receiver runs startPlayback right away without reconnecting;
        // dongles reconnect first.
        if (2 == mediaType && !isDongle) {
            handleStateCommand();
            return;
        }

        // For type 2, a successful connect posts the state command to the main thread and a
        // failure reports 210010/210012 with first argument 1. Other types subscribe to events and
        // then wait for "Switching Protocols" before playing, and a failed connect arms the
        // timeout.
        controlSender.connect(host, airplayPort, new PacketSender.ConnectCallback() {
            @Override
            public void onResult(String state) {
                try {
                    if (2 == (mediaType)) {
                        if (handler != null && state.equals("success")) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    handleStateCommand();
                                }
                            });
                        } else {
                            reportError(1, 210010, 210012);
                        }
                        return;
                    }
                    if (TextUtils.equals(state, "success")) {
                        if (handler != null) {
                            subscribeEvents();
                        }
                    } else {
                        scheduleTimeout();
                    }
                } catch (Exception e) {
                    Logger.error("ZenlerenPlayerControl", e);
                }
            }
        });
        // Runs right after the connect is issued, before its callback.
        checkMediaHeader();
    }

    @Override
    public void stop() {
        // While reporting has started, stop only clears it. No stop request is sent and the
        // uploads keep their queue; after release() it also tears down at once.
        if (reportingStarted) {
            clearPending();
            if (released) {
                releaseResources();
            }
            return;
        }
        // Queued photos are discarded and shutdownNow interrupts a running upload;
        // prepareThreadPool rebuilds the pool for the next photo.
        stopped = true;
        if (executor != null) {
            try {
                executor.getQueue().clear();
                executor.shutdownNow();
                taskQueue.clear();
            } catch (Exception e) {
                Logger.error("ZenlerenPlayerControl", e);
            }
        }
        playing = false;
        Logger.info("ZenlerenPlayerControl", "stop00---");
        // After releaseResources there is nothing to send, and playing is already false.
        if (controlSender == null) {
            return;
        }
        try {
            if (handler != null) {
                // The pending poll is dropped so no playback info request follows the stop.
                handler.removeMessages(120);
            }
            PacketBuilder builder = new PacketBuilder().stopRequest();
            builder.contentLength("0").userAgent("MediaControl/1.0").sessionId(sessionId);
            final byte[] bytes = builder.build(true);
            // The listener hears onStop only when the receiver replies; after release() that reply
            // is also what triggers releaseResources.
            controlSender.send(new ResponseCallback() {
                @Override
                public void onResponse(String msg) {
                    try {
                        Logger.info("ZenlerenPlayerControl", "stop result-->" + msg);
                        if (playerEventListener != null) {
                            playerEventListener.onStop();
                        }
                        if (released) {
                            releaseResources();
                        }

                    } catch (Exception e) {
                        Logger.error("ZenlerenPlayerControl", e);
                    }
                }
            }, bytes);
        } catch (Exception e) {
            Logger.error("ZenlerenPlayerControl", e);
        }
    }

    @Override
    public void pause() {
        // Returns after releaseResources; because that method nulls handler and controlSender
        // together, this check also covers the handler call below once init has run.
        if (controlSender == null) {
            return;
        }
        handler.removeMessages(120);
        PacketBuilder pbuilder = new PacketBuilder().pauseRequest();
        pbuilder.contentLength("0").userAgent(userAgent);
        pbuilder.sessionId(sessionId);
        final byte[] pbytes = pbuilder.build(true);
        controlSender.send(new ResponseCallback() {
            @Override
            public void onResponse(String msg) {
                // A 200 clears playing and schedules the pause notice; any other reply reports
                // 210020/210012 with first argument 2.
                if (msg.contains("200")) {
                    playing = false;
                    schedulePauseNotify();
                } else {
                    reportError(2, 210020, 210012);
                }
                Logger.info("ZenlerenPlayerControl", "result-->" + msg);
            }
        }, pbytes);
    }

    @Override
    public void dispatchEvent(int action, Object... extra) {
        // Only action 1048612 is handled, and its first extra must be a TouchEvent; other actions
        // are ignored.
        switch (action) {
            case 1048612://镜像
                if (extra != null) {
                    if (extra[0] instanceof TouchEvent) {
                        sendTouchEvent((TouchEvent) extra[0]);
                    }
                }
                break;
        }

    }

    /**
     * 镜像的touch事件
     *
     */
    public void sendTouchEvent(TouchEvent data) {
        // Touch events are forwarded only while mediaType is 103; null data is ignored.
        if (data == null || mediaType != 103) {
            return;
        }
        // The form carries the touch geometry, position and angle, with sessionId as its uuid.
        FormBuilder formBuilder = new FormBuilder();
        formBuilder.put("control-type", data.getControlType());
        formBuilder.put("real-width", data.getRealWidth());
        formBuilder.put("real-height", data.getRealHeight());
        formBuilder.put("display-width", data.getDisplayWidth());
        formBuilder.put("display-height", data.getDisplayHeight());
        formBuilder.put("position-x", data.getPositionX());
        formBuilder.put("position-y", data.getPositionY());
        formBuilder.put("angle", data.getAngle());
        formBuilder.put("uuid", sessionId);
        String content = formBuilder.build();
        PacketBuilder builder = new PacketBuilder();
        // Content-Length is the byte length of the form body, which is appended straight after the
        // header into one buffer.
        builder.touchEventRequest().contentLength(content.getBytes().length + "").userAgent(userAgent).sessionId(sessionId);
        String header = builder.buildString(true);
        if (controlSender != null) {
            final byte[] bytes = (header + content).getBytes();
            controlSender.send(new ResponseCallback() {
                @Override
                public void onResponse(String msg) {
                    Logger.info("ZenlerenPlayerControl", "result-->" + msg);
                }
            }, bytes);
        }
    }

    void releaseResources() {
        if (handler != null) {
            // Removing every pending message and nulling handler here turns the schedule methods
            // and requestDuration into no-ops, and nulling controlSender below stops the commands
            // that check it; photoSender is closed but kept.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (controlSender != null) {
            controlSender.close();
        }
        controlSender = null;
        playing = false;
        if (eventSender != null) {
            eventSender.close();
            eventSender = null;
        }
        if (protocolSender != null) {
            protocolSender.close();
            protocolSender = null;
        }
        photoSender.close();

    }

    @Override
    public void resume() {
        // Skipped while already playing or after releaseResources.
        if (controlSender == null || playing) {
            return;
        }
        PacketBuilder builder = new PacketBuilder().resumeRequest();
        builder.contentLength("0").userAgent(userAgent);
        builder.sessionId(sessionId);
        final byte[] bytes = builder.build(true);
        controlSender.send(new ResponseCallback() {
            @Override
            public void onResponse(String msg) {
                // A 200 sets playing and schedules the start notice; otherwise 210040/210012 is
                // reported with first argument 2. Polling restarts either way.
                if (msg.contains("200")) {
                    playing = true;
                    scheduleStartNotify();
                } else {
                    reportError(2, 210040, 210012);
                }
                Logger.info("ZenlerenPlayerControl", "result-->" + msg);
                requestDuration();
            }
        }, bytes);

    }

    /**
     * 获取进度
     */
    synchronized void requestDuration() {
        // Keeps at most one poll pending: the old 120 is removed and a new one posted one second
        // out; this does nothing once handler is null.
        if (handler != null) {
            Logger.info("ZenlerenPlayerControl", "get duration -->" + playing);
            try {
                handler.removeMessages(120);
                handler.sendEmptyMessageDelayed(120, 1000);
            } catch (Exception e) {
                Logger.error("ZenlerenPlayerControl", e);
            }
        }
    }
}
