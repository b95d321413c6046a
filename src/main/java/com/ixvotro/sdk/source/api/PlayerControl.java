/*
 * Declares a player controller that keeps a list of ZenlerenDevice items, takes track, lifecycle
 * and item listeners plus a PlayerInfo, and plays AdInfo entries at a position or over a range.
 * Lifecycle calls are prepare, start, pause, resume, stop and reset. Two varargs methods,
 * dispatchEvent and notifyEvent, each take a what code and extras.
 */
package com.ixvotro.sdk.source.api;

import java.util.List;

import com.ixvotro.sdk.source.browse.model.AdInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

public interface PlayerControl {
    void prepare();

    void setVolume(int position);

    void dispatchEvent(final int what, final Object... extras);

    void setTrackListener(TrackListener listener);

    void setLifecycleListener(PlaybackListener listener);

    void setItemHandler(ItemHandler handler);

    void setPlayerInfo(PlayerInfo playerInfo);

    void playAt(final AdInfo adInfo, final int position);

    /**
     * playAt takes a position, while playRange takes a duration and a position.
     */
    void playRange(final AdInfo adInfo, final int duration, final int position);

    boolean isPlayable(final ZenlerenDevice device);

    void resume();

    void addItem(final ZenlerenDevice device);

    void notifyEvent(final int what, final Object... extras);

    void reset();

    /**
     * Reports a result as a boolean, unlike SourceService.removeItem, which returns nothing.
     */
    boolean removeItem(final ZenlerenDevice device);

    List<ZenlerenDevice> getItems();

    boolean containsItem(final ZenlerenDevice item);

    void setIndex(final int volume);


    void pause();

    void start();

    void stop();
}
