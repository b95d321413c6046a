/*
 * Holds the shared state of one cast session and reports its progress: the media info, the service
 * info, the stats reporter and the playback listener. Subclasses supply the transport commands.
 * The setters must run before playback, because startPlayback and report read mediaInfo, sessionId
 * and the session name directly. Playback failures go to SourceDataReport and to the listener
 * through reportError. release() clears the references, so later calls that read them must check
 * for null first.
 */
package app.dlna.control;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixvotro.sdk.source.api.CastListener;
import com.ixvotro.sdk.source.api.PlaybackListener;
import com.ixvotro.sdk.source.api.PlayerInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.BuildFlags;
import com.ixvotro.sdk.source.media.CastConfig;
import im.client.CommandDispatcher;
import app.auth.im.SourceDataReport;

/**
 * Shared state for a cast session: media info, service info, stats reporter and lifecycle
 * listener. Subclasses supply the transport commands.
 */
public abstract class BasePlayerControl {

    public CommandDispatcher serviceHolder;
    public PlayerInfo mediaInfo;
    public ServiceInfo serviceInfo;

    /**
     * When statsReporter is null, both report() and frame forwarding in dispatchEvent do nothing.
     */
    protected CastListener statsReporter;
    protected PlaybackListener playerEventListener;

    private String sessionName;
    protected String sessionId;
    /**
     * Set to true only in report(), and only once a stats reporter exists.
     */
    protected boolean reportingStarted;
    public Context context;
    protected boolean released = false;

    public abstract void prepare();

    public abstract void setVolume(int position);

    /**
     * The phase picks the report: 0 sends a progress report and 1 sends a load result, each with
     * the code as a string. Any other phase, such as the 2 that subclasses pass, reaches only the
     * listener. Example: reportError(1, 211000, 211003) reports a load result with "211003" and
     * then calls onSizeChanged(211000, 211003).
     */
    protected void reportError(int phase, int type, int code) {
        if (phase == 0) {
            SourceDataReport.getInstance().reportProgress(sessionId, 1, 0, String.valueOf(code), null);
        } else if (phase == 1) {
            SourceDataReport.getInstance().reportLoadResult(sessionId, getSessionName(),
                    1, 0, String.valueOf(code), null);
        }
        if (playerEventListener != null) {
            playerEventListener.onSizeChanged(type, code);
        }
    }


    /**
     * Frame events are dropped silently when no stats reporter is set. The six arguments are cast
     * by position, so callers must pass them in exactly this order and with these types.
     */
    public void dispatchEvent(int event, Object... args) {
        switch (event) {
            // video frame event
            case 1048672:
                if (statsReporter == null) {
                    return;
                }
                statsReporter.sendFrame((int) args[0],
                        (int) args[1],
                        (int) args[2],
                        (byte[]) args[3],
                        (int) args[4],
                        (int) args[5]
                );
                break;

            default:
                break;
        }
    }

    public void init(Context context, final ServiceInfo serviceInfo, ZenlerenDevice device) {
        this.context = context;
        this.serviceInfo = serviceInfo;
    }

    /**
     * Assumes mediaInfo is set. It copies the queue index, play index, looping flag and keyed
     * options into a new CastConfig, then starts the cast with the stats reporter.
     */
    public void report(Intent intent, String statType) {
        if (statsReporter != null) {
            reportingStarted = true;
            CastConfig castConfig =
                    new CastConfig();

            // The stats reporter gets the same playback listener, so its callbacks reach the same
            // receiver as this class's callbacks.
            statsReporter.setListener(playerEventListener);
            statsReporter.seekTo(mediaInfo.getQueueIndex());
            statsReporter.setMode(mediaInfo.getPlayIndex());

            castConfig.setOption1048625((Boolean) mediaInfo.getByKey(1048625));

            castConfig.setLooping(mediaInfo.isLooping());
            castConfig.setSessionId(sessionId);
            castConfig.setSessionName(getSessionName());

            castConfig.setOption1048673((Boolean) mediaInfo.getByKey(1048673));

            if (mediaInfo.getByKey(1048592) != null) {
                castConfig.setOption1048592((Boolean) mediaInfo.getByKey(1048592));
            }
            // The build flag runs after the per-media value, so it overrides a false taken from
            // mediaInfo.
            if (BuildFlags.isOption1048592Forced()) {
                castConfig.setOption1048592(true);
            }

            castConfig.setStatType(statType);
            // True only when this object is a PushPlayerControl or one of its subclasses.
            castConfig.setPush(this instanceof PushPlayerControl);

            if (mediaInfo.getByKey(1048658) != null) {
                castConfig.setOption1048658((Boolean) mediaInfo.getByKey(1048658));
            }
            statsReporter.startCast(intent, serviceInfo,
                    castConfig);
        }
    }

    public abstract void setLifecycleListener(PlaybackListener listener);

    public void setPlayerInfo(PlayerInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public void setServiceHolder(CommandDispatcher serviceHolder) {
        this.serviceHolder = serviceHolder;
    }

    public abstract void resume() ;

    /**
     * The check guards calls that arrive after release(), which sets mediaInfo to null.
     */
    protected void reportStatus(int status) {
        if (mediaInfo != null) {
            SourceDataReport.getInstance().reportProgress(sessionId, status, 1, null, null);
        }
    }

    void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public abstract void reset() ;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * A missing launch intent is checked before the SDK level, so it wins when both fail. Either
     * failure is reported as a phase 1 load result and nothing reaches report().
     */
    protected void startPlayback(String statType) {

        Intent intent = mediaInfo.getLaunchIntent();

        if (intent == null) {
            reportError(1, 211000, 211003);
            return;
        }

        if (Build.VERSION.SDK_INT < 21) {
            reportError(1, 211000, 211001);
            return;
        }

        report(intent, statType);
    }

    public abstract void setIndex(int volume);

    String getSessionName() {
        return sessionName;
    }

    /**
     * Subclasses read the released flag to decide whether pending callbacks should tear down their
     * own resources.
     */
    public void release() {
        released = true;
        mediaInfo = null;
        serviceInfo = null;
        context = null;
    }

    public abstract void pause();

    public abstract void start();

    public abstract void stop();
}
