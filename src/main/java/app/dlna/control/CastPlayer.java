/*
 * Exposes one PlayerControl that forwards every call to a delegate picked once at construction: a
 * MirrorPlayer when BuildFlags.isMirrorEnabled() is true, otherwise a CastPlayerImpl. Each method
 * passes its arguments through unchanged and returns the delegate's answer. When the delegate is
 * null, void calls do nothing, boolean queries give false and getItems gives null.
 */
package app.dlna.control;

import android.content.Context;

import com.ixvotro.sdk.source.BuildFlags;
import com.ixvotro.sdk.source.api.ItemHandler;
import com.ixvotro.sdk.source.api.PlaybackListener;
import com.ixvotro.sdk.source.api.PlayerControl;
import com.ixvotro.sdk.source.api.PlayerInfo;
import com.ixvotro.sdk.source.api.TrackListener;
import com.ixvotro.sdk.source.browse.model.AdInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;


import java.util.List;

/**
 * 统一入口的播放器
 */

public class CastPlayer implements PlayerControl {

    /**
     * The delegate for all calls. It is assigned only in the constructor and never replaced, so
     * the mirror or cast choice holds for this object's whole life.
     */
    private PlayerControl that;

    /**
     * The flag is read once here; changing it later does not switch an existing CastPlayer to the
     * other implementation.
     */
    public CastPlayer(Context context) {
        if (BuildFlags.isMirrorEnabled()) {
            that = new MirrorPlayer(context);
        } else {
            that = new CastPlayerImpl(context);
        }
    }

    @Override
    public void prepare() {
        if (that!=null) {
            that.prepare();
        }
    }

    @Override
    public void setVolume(int position) {
        if (that!=null) {
            that.setVolume(position);
        }
    }

    @Override
    public void dispatchEvent(int event, Object... args) {
        // The varargs array is passed on as one array, so the delegate sees the same args elements
        // the caller gave.
        if (that!=null) {
            that.dispatchEvent(event, args);
        }
    }

    @Override
    public void setTrackListener(TrackListener listener) {
        if (that!=null) {
            that.setTrackListener(listener);
        }
    }

    @Override
    public void setLifecycleListener(PlaybackListener listener) {
        if (that!=null) {
            that.setLifecycleListener(listener);
        }
    }

    @Override
    public void setItemHandler(ItemHandler listener) {
        if (that!=null) {
            that.setItemHandler(listener);
        }
    }

    @Override
    public void setPlayerInfo(PlayerInfo info) {
        if (that!=null) {
            that.setPlayerInfo(info);
        }
    }

    @Override
    public void playAt(AdInfo adInfo, int time) {
        if (that!=null) {
            that.playAt(adInfo, time);
        }
    }

    @Override
    public void playRange(AdInfo adInfo, int duration, int curPos) {
        if (that!=null) {
            that.playRange(adInfo, duration, curPos);
        }
    }

    /**
     * Returns false only when no that exists. Otherwise the that's answer is returned,
     * which in CastPlayerImpl also stops the matching device.
     */
    @Override
    public boolean isPlayable(ZenlerenDevice info) {
        if (that!=null) {
            return that.isPlayable(info);
        } else {
            return false;
        }
    }

    @Override
    public void resume() {
        if (that!=null) {
            that.resume();
        }
    }

    @Override
    public void notifyEvent(int noticeType, Object... args) {
        if (that!=null) {
            that.notifyEvent(noticeType, args);
        }
    }

    @Override
    public void addItem(ZenlerenDevice info) {
        if (that!=null) {
            that.addItem(info);
        }
    }

    @Override
    public void reset() {
        if (that!=null) {
            that.reset();
        }
    }

    /**
     * The delegate's result is returned as is; in CastPlayerImpl that result only says whether a
     * matching device has a Zenleren control, and nothing is removed.
     */
    @Override
    public boolean removeItem(ZenlerenDevice info) {
        if (that!=null) {
            return that.removeItem(info);
        } else {
            return false;
        }
    }

    /**
     * Null comes only from the missing-delegate branch; CastPlayerImpl itself builds a new list on
     * every call, empty rather than null.
     */
    @Override
    public List<ZenlerenDevice> getItems() {
        if (that!=null) {
            return that.getItems();
        } else {
            return null;
        }
    }

    /**
     * The int is forwarded unchanged; CastPlayerImpl sends it to subPlayer.setIndex, or to every
     * connected player when no player is selected.
     */
    @Override
    public void setIndex(int volume) {
        if (that!=null) {
            that.setIndex(volume);
        }
    }

    @Override
    public boolean containsItem(ZenlerenDevice info) {
        if (that!=null) {
            return that.containsItem(info);
        } else {
            return false;
        }
    }

    @Override
    public void pause() {
        if (that!=null) {
            that.pause();
        }
    }

    @Override
    public void start() {
        if (that!=null) {
            that.start();
        }
    }

    @Override
    public void stop() {
        if (that!=null) {
            that.stop();
        }
    }
}
