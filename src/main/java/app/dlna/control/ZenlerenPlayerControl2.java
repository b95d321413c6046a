/*
 * Drives media playback on a receiver over two links: a PacketSender client that carries requests
 * with plist bodies (play, pause, resume, stop, seek, volume, playback info) and a Channel that an
 * event request upgrades so the receiver can push state reports back. start() resets per-session
 * state, opens both links and sends the upgrade. When both the connect success and the "Switching
 * Protocols" reply have arrived, a main-looper Handler runs startPlayback. Listener notices for
 * play success, pause, errors and the one-second progress poll are all delayed Handler messages,
 * and later events cancel or replace them. init() has to run before start(), because it builds
 * that Handler.
 */
package app.dlna.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixvotro.sdk.source.DeviceManager;
import com.ixvotro.sdk.source.BuildFlags;
import com.ixvotro.sdk.source.IdGenerator;
import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.api.CommandHandler;
import com.ixvotro.sdk.source.api.PlaybackListener;
import app.util.CodecUtils;
import app.config.AppConfig;
import app.transport.Channel;
import app.dlna.sdk.core.connection.HttpRequest;
import app.transport.PacketSender;
import app.dlna.sdk.core.connection.PlistBuilder;
import app.transport.ResponseCallback;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.media.MediaInfo;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Controls playback on a receiver over a request connection and a reverse event channel.
 */
public class ZenlerenPlayerControl2 extends BasePlayerControl {

    /**
     * Request link for every command; releaseResources nulls it, and most public commands then
     * return early on their null checks.
     */
    private PacketSender client = new PacketSender();

    /**
     * Created on the main looper by init() and nulled by releaseResources; every deferred step in
     * this class is a message on it.
     */
    private Handler handler;

    /**
     * Last reported length, stored as a float and handed to the listener truncated to a whole
     * number; it changes only when a report carries both values above zero.
     */
    private float duration = 0;

    private float position = 0;

    /**
     * True from a "playing" state report until pause, a loading or stopped report, or stopTracking
     * clears it; it gates the progress poll in updateDuration and the volume commands.
     */
    private boolean playing = false;

    /**
     * Set by a "paused" state report and cleared by a "playing" one; resume() sends only while it
     * is true and pause() only while it is false.
     */
    private boolean paused = false;

    /**
     * Starts at -1 so the first request built carries sequence 0; buildRequest increments it on
     * each call and start() never resets it.
     */
    private int sequence = -1;

    private int port;

    private Channel channel;

    /**
     * Set when the upgrade handshake answers before the client is connected, so the later connect
     * success starts playback instead; start() clears it.
     */
    private boolean connectPending = false;

    private int mediaType;

    /**
     * Default used unless the media info option keyed 65542 supplies a value; it is passed to
     * session connections and to the mirror path.
     */
    private String deviceId = "000000";

    /**
     * Receives the results of the serviceHolder dispatches made in sendMediaInfo and only logs
     * them.
     */
    CommandHandler optionCallback = new CommandHandler() {
        @Override
        public void onMessage(int what, String message) {
            Logger.debug(TAG, "option : " + what + " result : " + message);
        }
    };

    /**
     * Handles the client's connect outcome: success while connectPending starts playback, "603"
     * and "453" each report a fixed pair of codes through onSizeChanged, plain success waits, and
     * any other event schedules the play error.
     */
    PacketSender.ConnectCallback connectCallback = new PacketSender.ConnectCallback() {
        @Override
        public void onResult(String event) {
            Logger.debug(TAG, "connect callback " + event);

            // connectPending means the upgrade handshake has already answered, so both links are
            // ready and the play request can go out now.
            if (event.equals("success") && connectPending) {
                //connected, play
                if (handler == null) {
                    return;
                }
                handler.sendEmptyMessage(HANDLER_SEND_PLAY_REQUEST);
            } else if (event.equals("603")) {
                if (null != playerEventListener) {
                    // These two outcomes only notify the listener and return, so no play-error
                    // message is queued for them.
                    playerEventListener.onSizeChanged(210010, 211026);
                }
                return;
            } else if (event.equals("453")) {
                if (null != playerEventListener) {
                    playerEventListener.onSizeChanged(210010, 211027);
                }
                return;
            }
            // A success without a pending handshake does nothing here; the handshake reply will
            // start playback once it arrives.
            if (event.equals("success")) {
                return;
            }
            if (handler == null) {
                return;
            }
            // Every event string not matched above reaches this line and reports a play error
            // through the handler.
            handler.sendEmptyMessage(HANDLER_SEND_PLAY_ERROR);
        }

    };

    /**
     * Receives every reply on the event channel: first the upgrade handshake, then pushed plist
     * reports carrying progress, stop types and playback state.
     */
    ResponseCallback responseCallback = new ResponseCallback() {
        @Override
        public void onResponse(String response) {
            // The handshake reply starts playback at once if the client is already connected;
            // otherwise connectPending hands the start to the connect callback, so whichever of
            // the two arrives second triggers the play.
            if (response.contains("Switching Protocols")) {
                if (client != null && client.isConnected()) {
                    handler.sendEmptyMessage(HANDLER_SEND_PLAY_REQUEST);
                } else {
                    connectPending = true;
                }
                return;
            }
            // Locks on this callback object, so pushed reports are processed one at a time.
            synchronized (this) {
                Logger.debug(TAG, "---------------->" + response);
                // A hidden image is matched on the raw text before any plist parsing, and it ends
                // tracking at once.
                if (response.contains("photohide")) {
                    //image stop
                    if (null != playerEventListener) {
                        playerEventListener.onStop();
                    }
                    Logger.debug(TAG, "on PHOTO_HIDE");
                    stopTracking();
                    return;
                }

                NSDictionary object;
                try {
                    // A reply that does not parse, or whose root is not a dictionary (the failing
                    // cast is caught too), is logged and dropped.
                    object = (NSDictionary) PropertyListParser.parse(response.getBytes());
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    return;
                }

                if (object == null) {
                    return;
                }

                // Missing keys default to "0", which fails the above-zero test below and leaves
                // progress untouched.
                String duration = "0";
                String position = "0";
                if (object.containsKey("duration")) {
                    duration = object.objectForKey("duration").toString();
                }

                if (object.containsKey("position")) {
                    position = object.objectForKey("position").toString();
                }

                try {
                    // Fractional strings such as "12.5" are accepted, as on the poll path. Both
                    // values must be above zero, so a report at position 0 neither updates
                    // progress nor cancels the pending poll.
                    if (Float.valueOf(duration) > 0 && Float.valueOf(position) > 0) {
                        // A fresh pushed report makes the pending poll redundant, so it is
                        // cancelled here and not rescheduled by this path.
                        if (null != handler && handler.hasMessages(HANDLER_GET_DURATION)) {
                            handler.removeMessages(HANDLER_GET_DURATION);
                        }
                        // The class qualifier is required because the local strings named duration
                        // and position shadow the fields.
                        ZenlerenPlayerControl2.this.duration = Float.valueOf(duration);
                        ZenlerenPlayerControl2.this.position = Float.valueOf(position);
                        if (null != playerEventListener) {
                            Logger.debug(TAG, "reverse to uiduration : " + duration + "position : " + position);
                            // Example: duration "125.7" and position "3.2" give onProgress(125,
                            // 3), since the int cast truncates toward zero.
                            playerEventListener.onProgress((long) (int) ZenlerenPlayerControl2.this.duration, (long) (int) ZenlerenPlayerControl2.this.position);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                // Any stoptype resets mediaType. Completion ends tracking and returns only when a
                // listener is set; otherwise it falls through to the state handling.
                // "phonevideohide" always stops and returns, and other values simply continue.
                if (object.containsKey("stoptype")) {
                    mediaType = MEDIA_TYPE_UNKNOWN;
                    String stopType = object.objectForKey("stoptype").toString();
                    if (TextUtils.equals(stopType, "media_completion")) {
                        if (null != playerEventListener) {
                            playerEventListener.onComplete();
                            Logger.debug(TAG, "on completion");
                            stopTracking();
                            return;
                        }
                    } else if (TextUtils.equals(stopType, "phonevideohide")) {
                        if (null != playerEventListener) {
                            playerEventListener.onStop();
                        }
                        Logger.debug(TAG, "on stop");
                        stopTracking();
                        return;
                    }
                }
                if (object.containsKey("state")) {
                    String stateStr = object.objectForKey("state").toString();
                    int state = -1;
                    // Maps the state text to a local code; any other text leaves -1, which matches
                    // no case below, so nothing happens.
                    switch (stateStr) {
                        case "stopped":
                            state = 3;
                            break;
                        case "paused":
                            state = 2;
                            break;
                        case "playing":
                            state = 0;
                            break;
                        case "error":
                            state = 4;
                            break;
                        case "loading":
                            state = 1;
                            break;
                    }
                    String reason = "";
                    switch (state) {
                        // Only the first "playing" after a non-playing state schedules the success
                        // notice and restarts the poll; repeated reports just keep the flags set.
                        case 0:
                            if (!playing) {
                                notifyPlaying();
                                scheduleDurationQuery();
                            }
                            playing = true;
                            paused = false;
                            Logger.info(TAG, "--- PLAYING ---");
                            break;
                        // Loading clears playing and calls onError, so the next "playing" report
                        // counts as a fresh start and schedules the success notice again.
                        case 1:
                            Logger.info(TAG, "LOADING");
                            playing = false;
                            if (null != playerEventListener) {
                                playerEventListener.onError();
                            }
                            break;
                        // A pause that pause() already acknowledged has cleared playing and queued
                        // its own notice, so this report does not queue a second one.
                        case 2:
                            Logger.info(TAG, "PAUSED " + playing);
                            if (playing) {
                                schedulePauseCallback();
                            }
                            paused = true;
                            playing = false;
                            break;
                        // Stopped with reason "ended" reports completion instead of stop; a
                        // missing or different reason reports onStop. Both paths end tracking.
                        case 3:
                            mediaType = MEDIA_TYPE_UNKNOWN;
                            if (object.containsKey("reason")) {
                                reason = object.objectForKey("reason").toString();
                                if (TextUtils.equals(reason, "ended")) {
                                    if (null != playerEventListener) {
                                        playerEventListener.onComplete();
                                    }
                                    stopTracking();
                                    return;
                                }
                            }
                            if (null != playerEventListener) {
                                playerEventListener.onStop();
                            }
                            Logger.info(TAG, "state on stop" + "---------");
                            stopTracking();
                            break;
                        // An error report only ends tracking; the listener gets no call on this
                        // path.
                        case 4:
                            Logger.debug(TAG, "ERROR");
                            stopTracking();
                            break;
                    }
                }
            }
        }
    };


    /**
     * Handles a playback-info reply from the poll. It updates progress the same way as the event
     * path and, unless readyToPlay was present, schedules the next poll at the end, even after an
     * empty reply or a parse error. Polling therefore continues for as long as playing stays true.
     */
    private void updateDuration(String response) {

        // Once playing is false the chain stops here, which is how stopTracking and an
        // acknowledged pause end polling even if a poll reply arrives late.
        if (!playing) {
            return;
        }
        if (!TextUtils.isEmpty(response)) {
            try {
                // Poll replies go through CodecUtils.decode before parsing, unlike pushed reports,
                // which are parsed as raw text.
                NSDictionary object = (NSDictionary) PropertyListParser.parse(CodecUtils.decode(response.getBytes()));
                // The receiver has not loaded the media yet, so the next poll is queued and no
                // progress is read.
                if (object.containsKey("readyToPlay")) {
                    scheduleDurationQuery();
                    return;
                }
                String duration = "0";
                String position = "0";
                if (object.containsKey("duration")) {
                    duration = object.objectForKey("duration").toString();
                }

                if (object.containsKey("position")) {
                    position = object.objectForKey("position").toString();
                }

                try {
                    if (Float.valueOf(duration) > 0 && Float.valueOf(position) > 0) {
                        if (null != handler && handler.hasMessages(HANDLER_GET_DURATION)) {
                            handler.removeMessages(HANDLER_GET_DURATION);
                        }
                        ZenlerenPlayerControl2.this.duration = Float.valueOf(duration);
                        ZenlerenPlayerControl2.this.position = Float.valueOf(position);
                        if (null != playerEventListener) {
                            Logger.info(TAG, "reverse to uiduration : " + duration + "position : " + position);
                            playerEventListener.onProgress((long) (int) ZenlerenPlayerControl2.this.duration, (long) (int) ZenlerenPlayerControl2.this.position);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        // Reached after an empty reply, a parse failure or a normal update alike, keeping the
        // one-second chain alive.
        scheduleDurationQuery();
    }


    /**
     * Handler message codes. Their schedule methods remove a pending message of the same kind
     * before sending, so a newer delayed request replaces an older one.
     */
    private static final int HANDLER_GET_DURATION = 120;

    private static final int HANDLER_SEND_PLAY_REQUEST = 154;

    private static final int HANDLER_SEND_PAUSE = 140;

    private static final int HANDLER_SEND_PLAY_SUCCESS = 150;

    private static final int HANDLER_SEND_PLAY_ERROR = 151;

    private static final int HANDLER_START_RECEIVE = 153;

    private static final int HANDLER_SEEK = 130;

    /**
     * Media type codes compared against mediaType; start() takes the value from media info, and
     * any code not listed here is handled neither by startPlayback nor by the media name in the
     * stop request.
     */
    private static final int MEDIA_TYPE_UNKNOWN = 0;

    private static final int MEDIA_TYPE_MIRROR = 2;

    private static final int MEDIA_TYPE_MUSIC = 101;

    private static final int MEDIA_TYPE_VIDEO = 102;

    private static final int MEDIA_TYPE_IMAGE = 103;

    /**
     * Builds the main-looper handler that runs every deferred step, so listener callbacks fired
     * from it arrive on the main thread. An exception thrown in any case is logged and not passed
     * on.
     */
    private void createHandler() {
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String url = "";
                try {
                    switch (msg.what) {
                        // Sends an empty-bodied playback-info request; the reply goes to
                        // updateDuration, which queues the next poll. A reply ending in "failed"
                        // returns before that, so nothing reschedules the chain.
                        case HANDLER_GET_DURATION:
                            Logger.info(TAG, "-------------> play state " + playing);
                            HttpRequest durationRequest = new HttpRequest();
                            durationRequest.setPlaybackInfoPath();
                            url = buildRequest(durationRequest, 0);
                            Logger.info(TAG, "----------- handler start get duration  ----------");
                            client.send(new ResponseCallback() {
                                @Override
                                public void onResponse(String response) {
                                    Logger.debug(TAG, playing + "  get dration result-->" + response);
                                    if (response.endsWith("failed")) {
                                        return;
                                    }
                                    updateDuration(response);
                                }
                            }, new byte[][]{url.getBytes()});
                            break;
                        // Fires 3 s after a play order unless a 200 reply or notifyPlaying removes
                        // it first, and also fires at once from the connect callback on an
                        // unexpected event.
                        case HANDLER_SEND_PLAY_ERROR:
                            reportError(0, 210010, 210012);
                            break;
                        case HANDLER_SEND_PAUSE:
                            if (playerEventListener != null) {
                                playerEventListener.onPause();
                            }
                            break;
                        // Starts reading the event channel after the delay set in
                        // sendUpgradeRequest.
                        case HANDLER_START_RECEIVE:
                            if (channel != null) {
                                channel.receive();
                            }
                            break;
                        case HANDLER_SEND_PLAY_REQUEST:
                            startPlayback();
                            break;
                        // The seek target arrives in arg1. Every reply, whatever its status,
                        // restarts the poll a second later.
                        case HANDLER_SEEK:
                            PlistBuilder builder = new PlistBuilder();
                            builder.putString("type", "position");
                            builder.putString("uuid", AppConfig.getInstance().getUuid());
                            builder.putInt("seek-position", msg.arg1);
                            String content = builder.build();
                            HttpRequest seekRequest = new HttpRequest();
                            seekRequest.setSeekPath();
                            url = buildRequest(seekRequest, content.length());
                            url += content;
                            client.send(new ResponseCallback() {
                                @Override
                                public void onResponse(String response) {
                                    scheduleDurationQuery();
                                    Logger.debug(TAG, "seek callback result-->" + response);
                                    if (response.contains("200")) {

                                    }
                                }

                            }, new byte[][]{url.getBytes()});
                            break;
                        // Fires 500 ms after the latest notifyPlaying, and reports status 1 before
                        // telling the listener playback started.
                        case HANDLER_SEND_PLAY_SUCCESS:
                            reportStatus(1);
                            if (playerEventListener != null) {
                                playerEventListener.onStart();
                            }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        };
    }

    /**
     * Before connecting, passes extra media settings and config to serviceHolder, stamped with the
     * uuid (and, for the settings, the current session id). The settings object is filled in place
     * from mediaInfo and dispatched as kind 1. Config is dispatched as kind 2 whenever it is
     * present, whatever the first condition decided.
     */
    private void sendMediaInfo() {
        // Runs when text or a code other than -1 is present, along with extra media info.
        if ((!TextUtils.isEmpty(mediaInfo.getPath()) ||
                -1 != mediaInfo.getSourceType()) &&
                mediaInfo.getSettings() != null) {
            MediaInfo otherInfo = mediaInfo.getSettings();
            otherInfo.setPath(mediaInfo.getPath());
            otherInfo.setType(1);
            otherInfo.setSessionId(sessionId);
            otherInfo.setSourceType(mediaInfo.getSourceType());
            otherInfo.setUuid(AppConfig.getInstance().getUuid());
            if (null != serviceHolder) {
                serviceHolder.dispatch(optionCallback, 1, new Object[]{otherInfo});
            }
        }

        if (mediaInfo.getConfig() != null) {
            mediaInfo.getConfig().setUuid(AppConfig.getInstance().getUuid());
            if (null != serviceHolder) {
                serviceHolder.dispatch(optionCallback, 2, new Object[]{mediaInfo.getConfig()});
            }
        }
    }


    /**
     * Runs once both links are ready and clears any pending poll first. Video, music and image
     * release an active stats session, arm the 3 s loading timeout and send the play order. Mirror
     * hands deviceId to startPlayback(String), and any other type does nothing.
     */
    private void startPlayback() {
        handler.removeMessages(HANDLER_GET_DURATION);
        switch (mediaType) {
            case MEDIA_TYPE_VIDEO:
            case MEDIA_TYPE_MUSIC:
            case MEDIA_TYPE_IMAGE:
                if(reportingStarted){
                    releaseSession();
                }
                scheduleLoadingTimeout();
                sendPlayOrder();
                break;
            case MEDIA_TYPE_MIRROR:
                startPlayback(deviceId);
                break;
        }
    }

    /**
     * Sends the upgrade request on the event channel. It carries the same user agent, device and
     * session headers as ordinary requests but no sequence, content type or client session id, and
     * its length is 0. Reading starts 50 ms later for images and 600 ms later otherwise, replacing
     * any earlier scheduled read.
     */
    private void sendUpgradeRequest() {

        HttpRequest header = new HttpRequest();
        header.setReversePath();
        header.setDefaultHeaders();
        header.setUserAgent("HappyCast5,0/500.0");
        header.setDeviceId("0x" + AppConfig.getInstance().getDeviceId());
        header.setSessionId(sessionId);
        header.setPurpose("event");
        header.setConnection("Upgrade");
        header.setContentLength("0");
        channel.send(responseCallback, header.toBytes(true));
        handler.removeMessages(HANDLER_START_RECEIVE);
        handler.sendEmptyMessageDelayed(HANDLER_START_RECEIVE, mediaType == MEDIA_TYPE_IMAGE ? 50 : 600);
    }


    /**
     * Tears down the handler, client and channel and nulls them, so the null checks in commands
     * and callbacks turn later calls into no-ops. Clearing all handler messages first keeps queued
     * polls, notices and play requests from firing afterwards.
     */
    private void releaseResources() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (null != client) {
            client.close();
            client = null;
        }
        if (null != channel) {
            channel.close();
            channel = null;
        }
        playing = false;
    }

    /**
     * Fills the shared headers and returns the header text, to which callers append their plist
     * body, so contentLength has to be that body's length. Each call consumes the next sequence
     * number: the first request after construction carries 0, the next carries 1.
     */
    public String buildRequest(HttpRequest header, int contentLength) {
        sequence++;
        header.setDefaultHeaders();

        header.setUserAgent("HappyCast5,0/500.0");
        header.setContentType("application/plist+xml");
        header.setDeviceId("0x" + AppConfig.getInstance().getDeviceId());
        header.setSessionId(sessionId);
        header.setClientSessionId(AppConfig.getInstance().getClientSessionId());
        header.setSequence(sequence + "");
        header.setContentLength(contentLength + "");

        return header.build(true);
    }

    /**
     * Sends a volume "decrease" event, but only while playing or paused; the reply is only logged.
     */
    @Override
    public void prepare() {
        if (client == null) {
            return;
        }
        if (playing || paused) {
            PlistBuilder builder = new PlistBuilder();
            builder.putString("type", "volume");
            builder.putString("event", "decrease");
            String content = builder.build();

            HttpRequest header = new HttpRequest();
            header.setVolumePath();
            String url = buildRequest(header, content.length());
            url += content;
            client.send(new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    Logger.debug(TAG, "subVolume result-->" + response);
                    if (response.contains("200")) {

                    }
                }

            }, new byte[][]{url.getBytes()});
        }
    }

    /**
     * Schedules a seek to seekPosition 300 ms later and replaces any pending seek, so rapid calls
     * collapse into the last one. The poll stays stopped until the seek reply restarts it.
     */
    @Override
    public void setVolume(int seekPosition) {
        if (client == null) {
            return;
        }
        handler.removeMessages(HANDLER_GET_DURATION);
        handler.removeMessages(HANDLER_SEEK);
        handler.sendMessageDelayed(Message.obtain(null, HANDLER_SEEK, seekPosition, 0), 300);
    }

    /**
     * Has to run before start(), because it creates the handler and reads the port. A failed
     * AppConfig refresh is only logged and setup continues.
     */
    @Override
    public void init(Context context, ServiceInfo serviceInfo, ZenlerenDevice device) {
        super.init(context, serviceInfo, device);
        try {
            AppConfig.getInstance().refresh();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        try {
            // The port comes from the "zenlerenport" extra. If it is missing or not numeric, the
            // port keeps its previous value, 0 by default.
            port = Integer.valueOf(serviceInfo.getExtras().get("zenlerenport"));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        Logger.debug(TAG, "===>" + port);
        createHandler();

        // This is the reporter that releaseSession releases when a stats session ends.
        statsReporter = DeviceManager.obtainReporter(context);
    }

    @Override
    public void setLifecycleListener(PlaybackListener listener) {
        playerEventListener = listener;
    }


    @Override
    public void resume() {
        if (client == null) {
            return;
        }
        if (paused) {
            PlistBuilder builder = new PlistBuilder();
            builder.putString("uuid", AppConfig.getInstance().getUuid());
            String content = builder.build();
            HttpRequest header = new HttpRequest();
            header.setResumePath();
            String url = buildRequest(header, content.length());
            url += content;
            client.send(new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    if (response.contains("200")) {
                        notifyPlaying();
                    } else {
                        reportError(2, 210040, 210012);
                    }
                    Logger.debug(TAG, "resume result-->" + response);
                }

            }, new byte[][]{url.getBytes()});
        }
    }

    @Override
    public void reset() {
        if (client == null) {
            return;
        }
        if (playing || paused) {
            PlistBuilder builder = new PlistBuilder();
            builder.putString("type", "volume");
            builder.putString("event", "increase");
            String content = builder.build();
            HttpRequest header = new HttpRequest();
            header.setVolumePath();
            String url = buildRequest(header, content.length());
            url += content;
            client.send(new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    Logger.debug(TAG, "addVolume result-->" + response);
                    if (response.contains("200")) {

                    }
                }

            }, new byte[][]{url.getBytes()});
        }
    }

    @Override
    public void setIndex(int volume) {
        if (client == null) {
            return;
        }
        if (playing || paused) {
            PlistBuilder builder = new PlistBuilder();
            builder.putString("prop-type", "volume");
            builder.putInt("value", volume);
            String content = builder.build();
            HttpRequest header = new HttpRequest();
            header.setPropertyPath();
            String url = buildRequest(header, content.length());
            url += content;
            client.send(new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    Logger.debug(TAG, "result-->" + response);
                    if (response.contains("200")) {
                    }
                }

            }, new byte[][]{url.getBytes()});
        }
    }

    /**
     * 停止播放并释放资源
     */
    @Override
    public synchronized void release() {
        // Runs the base release first; stop() reads released afterwards to decide whether to tear
        // down.
        super.release();
        // On this path stop(), from the stop answer or at once in a stats session, runs releaseResources.
        if (BuildFlags.isStopOnRelease()) {
            stop();
            return;
        }
        // Otherwise everything is torn down at once, without sending the receiver a stop request.
        releaseResources();
    }

    /**
     * 开始播放.
     */
    void sendPlayOrder() {
        // Mirror sessions never send a play order. An empty url sends nothing either, which leaves
        // the 3 s loading timeout armed by startPlayback to report the error.
        if (client == null || mediaType == MEDIA_TYPE_MIRROR) {
            return;
        }
        String url = "";

        if (TextUtils.isEmpty(mediaInfo.getUrl())) {
            return;
        }

        // mediaInfo.getVolume() supplies the start position; zero or negative values start from 0.
        int startPosition = 0;
        if (mediaInfo.getVolume() > 0) {
            startPosition = mediaInfo.getVolume();
        }

        String content;
        // Video and music share one body that differs only in media-type. Anything else, which on
        // the startPlayback path means images, uses "image/url" with no start position.
        if (mediaType == MEDIA_TYPE_VIDEO || mediaType == MEDIA_TYPE_MUSIC) {
            String media = mediaType == MEDIA_TYPE_MUSIC ? "music" : "video";
            PlistBuilder builder = new PlistBuilder();
            builder.putString("media-type", media);
            builder.createArray("items", 1);
            builder.putItemInt("items", 0, "start-position", startPosition);
            builder.putItemString("items", 0, "uuid", AppConfig.getInstance().getUuid());
            builder.putItemString("items", 0, "content-location", mediaInfo.getUrl());
            builder.closeArray("items");
            content = builder.build();
        } else {
            PlistBuilder builder = new PlistBuilder();
            builder.putString("media-type", "image/url");
            builder.createArray("items", 1);
            builder.putItemString("items", 0, "uuid", AppConfig.getInstance().getUuid());
            builder.putItemString("items", 0, "content-location", mediaInfo.getUrl());
            builder.closeArray("items");
            content = builder.build();
        }
        HttpRequest header = new HttpRequest();
        header.setPlayPath();
        url = buildRequest(header, content.length());
        url += content;
        Logger.debug(TAG, "content  :  " + content);
        client.send(new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                Logger.debug(TAG, "send play order result-->" + response);
                // A 200 reply cancels the loading timeout; without one the error fires after 3 s
                // unless a playing report reaches notifyPlaying first.
                if (response.contains("200") && handler != null) {
                    handler.removeMessages(HANDLER_SEND_PLAY_ERROR);
                }
            }

        }, new byte[][]{url.getBytes()});
    }

    /**
     * Restarts the one-second countdown to the next poll, replacing any pending one so at most one
     * poll is queued. Images never poll, and after releaseResources the null handler makes this a
     * no-op.
     */
    synchronized void scheduleDurationQuery() {
        if (null == handler) {
            return;
        }
        if (mediaType == MEDIA_TYPE_IMAGE) {
            return;
        }
        Logger.debug(TAG, "get duration -->" + playing);
        try {
            handler.removeMessages(HANDLER_GET_DURATION);
            handler.sendEmptyMessageDelayed(HANDLER_GET_DURATION, 1000);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Ends progress tracking after a stop, completion or error. It clears playing and cancels the
     * poll, and it closes the event channel without nulling the field, so later code still sees a
     * non-null channel.
     */
    void stopTracking() {
        playing = false;
        if (null != channel) {
            channel.close();
        }
        if (null != handler) {
            Logger.debug(TAG, "stop get duration -->" + playing);
            handler.removeMessages(HANDLER_GET_DURATION);
        }
    }

    /**
     * Ends the stats session: clearing reportingStarted makes the next stop() send a real stop
     * request, and statsReporter is released if one exists.
     */
    public void releaseSession(){
        reportingStarted = false;
        if (statsReporter != null) {
            statsReporter.release();
        }
    }

    /**
     * 开始播放成功
     */
    void notifyPlaying() {
        if (handler == null) {
            return;
        }
        // Cancelling the pending error lets a playing report or a resume success within the 3 s
        // window win over the loading timeout. The success notice waits 500 ms, and a repeat call
        // restarts that wait.
        handler.removeMessages(HANDLER_SEND_PLAY_SUCCESS);
        handler.removeMessages(HANDLER_SEND_PLAY_ERROR);
        handler.sendEmptyMessageDelayed(HANDLER_SEND_PLAY_SUCCESS, 500);
    }

    /**
     * 开始播放失败
     */
    void scheduleLoadingTimeout() {
        if (handler == null) {
            return;
        }
        // Example: a play order sent at time 0 with no 200 reply and no playing report results in
        // reportError(0, ...) at 3000 ms.
        handler.removeMessages(HANDLER_SEND_PLAY_ERROR);
        handler.sendEmptyMessageDelayed(HANDLER_SEND_PLAY_ERROR, 3000);
    }

    /**
     * 延时通知暂停
     */
    void schedulePauseCallback() {
        if (null == handler) {
            return;
        }
        // Pause signals that arrive within 500 ms of each other collapse into a single onPause
        // call.
        handler.removeMessages(HANDLER_SEND_PAUSE);
        handler.sendEmptyMessageDelayed(HANDLER_SEND_PAUSE, 500);
    }

    /**
     * 暂停投射
     */
    @Override
    public void pause() {
        // Sends pause only while not paused, stopping the poll first. A 200 reply clears playing
        // and queues onPause. paused is set only when the receiver's paused report arrives, so a
        // second pause() before then sends another request.
        if (client == null) {
            return;
        }
        if (!paused) {
            handler.removeMessages(HANDLER_GET_DURATION);
            PlistBuilder builder = new PlistBuilder();
            builder.putString("uuid", AppConfig.getInstance().getUuid());
            String content = builder.build();
            HttpRequest header = new HttpRequest();
            header.setPausePath();
            String url = buildRequest(header, content.length());
            url += content;
            client.send(new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    if (response.contains("200")) {
                        playing = false;
                        schedulePauseCallback();
                    } else {
                        reportError(2, 210020, 210012);
                    }
                    Logger.debug(TAG, "pause result-->" + response);
                }

            }, new byte[][]{url.getBytes()});
        }
    }

    /**
     * 开始投放多媒体
     */
    @Override
    public synchronized void start() {

        // Resets per-session state before reconnecting: a new session id, mediaType taken from
        // mediaInfo.getDuration(), every pending handler message dropped and both old links
        // closed. The handler must already exist here, so init() comes first. Mirror sessions then
        // go straight to startPlayback; all others send media info, connect both links and send
        // the upgrade.
        connectPending = false;
        sessionId = IdGenerator.newSessionId();
        mediaType = mediaInfo.getDuration();
        handler.removeCallbacksAndMessages(null);
        playing = false;
        // When the option keyed 65542 is absent, deviceId keeps the value from an earlier session
        // or the default.
        Object deviceIdOption = mediaInfo.getByKey(65542, null);
        if (deviceIdOption != null) {
            this.deviceId = deviceIdOption.toString();
        }
        client.close();
        if (channel != null) {
            channel.close();
        }

        if (MEDIA_TYPE_MIRROR == mediaType) {
            Logger.info(TAG, "mirror play check");
            startPlayback();
            return;
        }

        sendMediaInfo();

        // htv stays -1 unless the extra is exactly "0", "1" or "2".
        int htv = -1;
        if (!TextUtils.isEmpty(serviceInfo.getExtras().get("htv"))) {
            String htvText = serviceInfo.getExtras().get("htv");
            switch (htvText) {
                case "0":
                    htv = 0;
                    break;
                case "1":
                    htv = 1;
                    break;
                case "2":
                    htv = 2;
                    break;
            }
        }
        // "0" connects without a session, and so does a missing or any other value, while "1" and
        // "2" pass the new session id and device id to both the channel and the client.
        switch (htv) {
            case 0:
            default:
                channel = new Channel(serviceInfo.getIp(), port);
                client.connect(serviceInfo.getIp(), port, connectCallback);
                break;
            case 1:
            case 2:
                channel = new Channel(serviceInfo.getIp(), port, sessionId, this.deviceId);
                client.connectWithSession(serviceInfo.getIp(), port, sessionId, this.deviceId, connectCallback);
                break;
        }
        // The upgrade goes out right after the connect is requested, without waiting for its
        // result; the two answers can arrive in either order, and connectPending reconciles them.
        sendUpgradeRequest();
    }

    /**
     * Stops playing.
     */
    @Override
    public void stop() {
        // While a stats session is active, stop only releases that session and returns without
        // sending a stop request; after release() it also tears down at once.
        if (reportingStarted) {
            releaseSession();
            if (released) {
                releaseResources();
            }
            return;
        }

        // From here a real stop request is sent. The event channel is closed and the poll is
        // cancelled before sending.
        Logger.debug(TAG, "stop00---" + sessionId);
        if (client == null) {
            return;
        }
        try {
            if (channel != null) {
                channel.close();
            }
            handler.removeMessages(HANDLER_GET_DURATION);
            String media = "";
            // Mirror and unknown types leave media empty, so the body carries an empty media-type
            // string.
            switch (mediaType) {
                case MEDIA_TYPE_VIDEO:
                    media = "video";
                    break;
                case MEDIA_TYPE_MUSIC:
                    media = "music";
                    break;
                case MEDIA_TYPE_IMAGE:
                    media = "image/url";
                    break;
            }
            PlistBuilder builder = new PlistBuilder();
            builder.putString("media-type", media);
            builder.putString("uuid", AppConfig.getInstance().getUuid());
            String content = builder.build();
            HttpRequest header = new HttpRequest();
            header.setStopPath();
            String url = buildRequest(header, content.length());
            url += content;
            client.send(new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    // Every reply, whatever its status, resets mediaType and reports onStop. After
                    // release() it also frees all resources here, which is how the release path
                    // finishes.
                    try {
                        Logger.debug(TAG, "stop result-->" + response);
                        mediaType = MEDIA_TYPE_UNKNOWN;
                        if (null != playerEventListener) {
                            playerEventListener.onStop();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                    if (released) {
                        releaseResources();
                    }
                }

            }, new byte[][]{url.getBytes()});
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "NewZenlerenPlayerControl";
}
