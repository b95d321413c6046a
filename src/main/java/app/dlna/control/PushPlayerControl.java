/*
 * Drives playback on a remote receiver by sending HTTP commands to a push endpoint on the
 * conference server, and turns the receiver's state messages back into PlaybackListener calls.
 * init must run first: it fetches the AdReporter singleton that every other method sends through,
 * registers stateListener, sets resultListener and reads the audio and picture support flags.
 * start pushes the URL-encoded media name with an optional encrypted JSON array of extra commands.
 * The other controls send numbered commands tagged with sessionId. stateListener keeps duration
 * and period from progress messages and uses them to choose between completion and stop.
 */
package app.dlna.control;

import android.content.Context;
import android.text.TextUtils;

import app.dlna.Crypto;
import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.api.PlaybackListener;
import app.config.AppConfig;
import app.config.ConfigHelper;
import app.auth.im.ConferenceConfig;
import com.ixvotro.sdk.source.media.MediaBuilder;
import com.ixvotro.sdk.source.media.MediaInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import im.client.AdReporter;
import im.client.MessageListener;
import net.http.ExtraSettings;
import net.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  send http request to client
 */
public class PushPlayerControl extends BasePlayerControl {

    private static final String TAG = "IMPlayerControl";
    
    private String pushPath = "/PushUrl";
    /**
     * Built once when the object is constructed, so a later change to ConferenceConfig.serverUrl
     * does not reach this control.
     */
    private String pushUrl = ConferenceConfig.serverUrl + pushPath;
    
    /**
     * Last values from a state 0 message, kept across messages. They start at 0, so a stop message
     * with no usable std before any progress always ends in onStop.
     */
    private int duration = 0;
    private int period = 0;

    /**
     * The AdReporter singleton; it is null until init runs, so every command method depends on
     * init having been called.
     */
    private AdReporter stateManager;

    /**
     * Read in init from config with a default of false; start rejects media whose duration field
     * is 103 while this is unset.
     */
    private boolean supportPicture;

    /**
     * Read in init with a default of false; start rejects media whose duration field is 101 while
     * this is unset.
     */
    private boolean supportAudio;

    @Override
    public void init(Context context, ServiceInfo serviceInfo, ZenlerenDevice device) {
        super.init(context, serviceInfo, device);
        AdReporter.init(this.context);
        stateManager = AdReporter.getInstance();
        stateManager.addListener(stateListener);
        supportPicture = ConfigHelper.getInstance().getBoolean("key_support_pic", false);
        supportAudio = ConfigHelper.getInstance().getBoolean("key_support_audio", false);
        // Replies to the commands built in buildExtraParams come back through this listener.
        AdReporter.getInstance().setResultListener(resultListener);
    }

    @Override
    public void start() {
        // media types 101 and 103 need the receiver to support audio and pictures
        if (mediaInfo != null && ((mediaInfo.getDuration() == 101 && !supportAudio)
                || (mediaInfo.getDuration() == 103 && !supportPicture))) {
            // The codes go to reportError and start returns without sending any request.
            reportError(0, 210000, 210003);
            return;
        }
        // A value of 2 in the duration field skips the HTTP push and hands an empty URL to
        // startPlayback.
        if (mediaInfo.getDuration() == 2) {
            startPlayback("");
            return;
        }
        String url;
        try {
            // The name is form-encoded as UTF-8, so "a b.mp4" is sent as "a+b.mp4".
            url = URLEncoder.encode(mediaInfo.getName(), "utf-8");
        } catch (Exception e) {
            Logger.log(TAG, e);
            // If encoding fails, nothing is sent and no error is reported to the listener.
            return;
        }
        Logger.log(TAG, "im player start URL-->" + url);
        stateManager.addListener(stateListener);
        // May be null when there are no extra commands or encoding fails.
        String params = buildExtraParams();
        stateManager.pushMedia(pushUrl, url, sessionId, mediaInfo.getVolume(), mediaInfo.getDuration(), params,
                new ExtraSettings() {
                    @Override
                    public void onResult(HttpRequest httpRequest) {
                        String responseCode = httpRequest.response.code;
                        Logger.log(TAG, "start push result -->" + responseCode);
                        // The code is compared as a string, so a null code or any value other than
                        // "200" is treated as a failed start.
                        if (!TextUtils.equals(responseCode, "200")) {
                            //start error
                            reportError(0, 210000, 210004);
                        } else {
                            //start
                            reportStatus(4);
                            if (playerEventListener != null) {
                            }
                        }
                    }
                });
    }

    /**
     * if support receiver give some config info
     */
    private String buildExtraParams() {
        // Builds up to two commands: type 1 from the settings object and type 2 from the media
        // config. Each is added only when serviceHolder is non-null.
        JSONArray jsonArray = new JSONArray();
        // Either condition is enough: an empty path with source type 3 still adds the type 1
        // command.
        if (!TextUtils.isEmpty(mediaInfo.getPath()) || mediaInfo.getSourceType() != -1) {
            MediaInfo config = mediaInfo.getSettings();
            config.setPath(mediaInfo.getPath());
            config.setType(1);
            config.setSessionId(sessionId);
            config.setSourceType(mediaInfo.getSourceType());
            config.setUserId(AppConfig.getInstance().getUserId());
            if (serviceHolder != null) {
                jsonArray.put(serviceHolder.buildCommand(1,
                        config.toJson().toString(), sessionId, true));
            }
        }
        if (mediaInfo.getConfig() != null) {
            MediaBuilder mediaBuilder = mediaInfo.getConfig();
            mediaBuilder.setUserId(AppConfig.getInstance().getUserId());
            if (serviceHolder != null) {
                jsonArray.put(serviceHolder.buildCommand(2,
                        mediaBuilder.toJson().toString(), sessionId, true));
            }
        }
        // An empty array gives null, which start then passes on as the extra params.
        if (jsonArray.length() > 0) {
            try {
                // The JSON is URL-encoded first and then encrypted with appSecret. resultListener
                // reverses this by decrypting first and then URL-decoding.
                return Crypto.encrypt(URLEncoder.encode(jsonArray.toString(), "utf-8"), AppConfig.getInstance().appSecret);
            } catch (UnsupportedEncodingException e) {
                Logger.log(TAG, e);
            }
        }
        return null;
    }

    @Override
    public void stop() {
        // The stats timer is cancelled only when reporting has started, but the stop command is
        // sent either way.
        if (reportingStarted) {
            cancelTimer();
        }

        // On "200" the listener gets onStop; any other code is reported as an error.
        stateManager.sendCommand(pushUrl, 3, 0, sessionId,
                new ExtraSettings() {
                    @Override
                    public void onResult(HttpRequest httpRequest) {
                        String responseCode = httpRequest.response.code;

                        if (TextUtils.equals(responseCode, "200")) {
                            if (playerEventListener != null) {
                                playerEventListener.onStop();
                            }
                        } else {
                            reportError(2, 210030, 210012);
                        }
                        Logger.log(TAG, "push result -->" + responseCode);
                    }
                });
    }
    
    @Override
    public void setLifecycleListener(final PlaybackListener eventListener) {
        // Every callback in this class null-checks this field, because it may still be unset when
        // replies or messages arrive.
        this.playerEventListener = eventListener;

    }

    @Override
    public void prepare() {
        // Uses the shared pushCallback, so the result is only logged.
        stateManager.sendCommand(pushUrl, 7, 0, sessionId,
                pushCallback);
    }

    @Override
    public void pause() {
        // Success fires no callback here; onPause comes only from a state 2 message in
        // stateListener.
        stateManager.sendCommand(pushUrl, 2, 0, sessionId,
                new ExtraSettings() {
                    @Override
                    public void onResult(HttpRequest httpRequest) {
                        String responseCode = httpRequest.response.code;

                        if (!TextUtils.equals(responseCode, "200")) {
                            reportError(2, 210020, 210012);
                        }
                        Logger.log(TAG, "push result -->" + responseCode);
                    }
                });
    }

    @Override
    public void resume() {
        stateManager.sendCommand(pushUrl, 1, 0, sessionId,
                new ExtraSettings() {
                    @Override
                    public void onResult(HttpRequest httpRequest) {
                        String responseCode = httpRequest.response.code;

                        // A later state 1 message also calls onStart, so the listener may see
                        // onStart from both paths.
                        if (TextUtils.equals(responseCode, "200")) {
                            if (playerEventListener != null) {
                                playerEventListener.onStart();
                            }
                        } else {
                            reportError(2, 210040, 210012);
                        }
                        Logger.log(TAG, "push result -->" + responseCode);
                    }
                });
    }

    @Override
    public void setVolume(int position) {
        // Command 4 carries the seek position as its value.
        stateManager.sendCommand(pushUrl, 4, position, sessionId, pushCallback);
    }

    @Override
    public void reset() {
        // Reset reports no outcome to the listener, only a log line.
        stateManager.sendCommand(pushUrl, 6, 0, sessionId, pushCallback);
    }

    @Override
    public void release() {
        Logger.log("inconnect", "realse");
        // Only its own listeners: a newer player may have registered since.
        AdReporter.getInstance().removeListener(stateListener);
        AdReporter.getInstance().removeListener(resultListener);
    }
    
    public void cancelTimer() {
        // The flag is cleared before statsReporter is released, so the check in stop skips a
        // second cancel.
        reportingStarted = false;
        if (statsReporter != null) {
            statsReporter.release();
        }
    }

    @Override
    public void setIndex(int volume) {
        // Command 5 carries the volume as its value.
        stateManager.sendCommand(pushUrl, 5, volume, sessionId, pushCallback);
    }

    @Override
    public void dispatchEvent(int action, Object... objects) {

    }

    /**
     * Turns receiver state messages of this session into listener calls; a message of another
     * session is dropped, and so is one that fails to parse, after logging.
     */
    MessageListener stateListener = new MessageListener() {
        
        @Override
        public void onMessage(long ts, String message) {
            super.onMessage(ts, message);
            Logger.log(TAG, "play state" +message);
            try {
                // The message must carry "sid" and "st"; a missing key throws before the session
                // check.
                JSONObject js = new JSONObject(message);
                String messageSid = js.getString("sid");
                int state = js.getInt("st");
                // Stays -1 when "std" is absent, which sends state 3 to the duration-based
                // fallback.
                int std = -1;
                try {
                    std = js.getInt("std");
                } catch (Exception e) {
                    Logger.log(TAG, e);
                }
                Logger.log(TAG, "state  " + state + "  cabackSid " + messageSid +"  sid " + sessionId );
                // Messages for another session are ignored, including ones for an older session of
                // this control.
                if (!TextUtils.equals(messageSid, sessionId)) {
                    return;
                }

                // 0 播放中 1 播放 2 暂停 3 停止 4 exception
                switch (state) {
                    case 0:
                        try {
                            // Both values are parsed from strings. If duration parses but period
                            // does not, duration is updated, period keeps its previous value and
                            // onProgress is skipped.
                            duration = Integer.valueOf(js.getString("duration"));
                            period = Integer.valueOf(js.getString("period"));
                            if (playerEventListener != null) {
                                playerEventListener.onProgress(duration, period);
                            }
                        } catch (Exception e) {
                            Logger.log(TAG, e);
                        }
                        break;
                    case 1:
                        if (playerEventListener != null) {
                            playerEventListener.onStart();
                        }
                        break;
                    case 2:
                        if (playerEventListener != null) {
                            playerEventListener.onPause();
                        }
                        break;
                    case 3:
                        if (playerEventListener != null) {
                            // std 0 means completion and std 1 means stop. Any other value falls
                            // back to the remaining time: with duration 300 and period 297 the gap
                            // is 3, under 5, so onComplete; with period 200 it is onStop.
                            if (std == 0) {
                                playerEventListener.onComplete();
                            } else {
                                if (std == 1) {
                                    playerEventListener.onStop();
                                } else {
                                    if (duration - period < 5 && duration > 0) {
                                        playerEventListener.onComplete();
                                    } else {
                                        playerEventListener.onStop();
                                    }
                                }
                            }
                        }
                        break;
                    case 4:// exception
                        // Reported even when no lifecycle listener is set. States other than 0 to
                        // 4 do nothing.
                        reportError(0, 210010, 210011);
                        break;
                }
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
        } 
    };

    /**
     * Handles encrypted replies to the commands sent in buildExtraParams and passes the decrypted,
     * URL-decoded text to serviceHolder.
     */
    private MessageListener resultListener = new MessageListener() {
        @Override
        public void onMessage(long ts, String message) {
            super.onMessage(ts, message);
            try {
                JSONObject reply = new JSONObject(message);
                // The encrypted payload is in the "pc" field and is decrypted with the same
                // appSecret used in buildExtraParams.
                String content = Crypto.decrypt(reply.getString("pc"), AppConfig.getInstance().appSecret);
                try {
                    content = URLDecoder.decode(content, "utf-8");
                    Logger.log(TAG, "result: " + content);
                    if (serviceHolder != null) {
                        serviceHolder.dispatch(content);
                    }
                } catch (UnsupportedEncodingException e) {
                    Logger.log(TAG, e);
                }
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
        }
    };

    /**
     * Shared by prepare, setVolume, reset and setIndex. It only logs the response code and calls
     * no listener or error report.
     */
    ExtraSettings pushCallback = new ExtraSettings() {
        @Override
        public void onResult(HttpRequest httpRequest) {
            String responseCode = httpRequest.response.code;
            TextUtils.equals(responseCode, "200");
            Logger.log(TAG, "push result -->" + responseCode);
        }
    };
}
