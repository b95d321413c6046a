/*
 * Contract that SourceManager both implements and forwards to. startSdk takes a context, product
 * family, app credentials, staff name and number, and reports through a BoolCallback. The
 * remaining methods set listeners, play a device's url or a PlayerInfo, manage the item list,
 * connect a device, and control playback, seeking and volume.
 */
package com.ixvotro.sdk.source.api;

import android.content.Context;

import java.util.List;

import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.model.ServiceListener;

public interface SourceService {
    void release();

    void setMode(int mask);

    void startSdk(Context context, String productFamily, String appId, String appSecret, String fullName, String employeeNumber, BoolCallback callback);

    void setTrackListener(TrackListener listener);

    void setLifecycleListener(PlaybackListener lifecycleListener);

    void setCastListener(ServiceListener browseListener);

    void playItem(ZenlerenDevice item, String path, int sourceType, boolean autoPlay);

    /**
     * Plays info on its item, with its start position and headers.
     */
    void play(PlayerInfo info);

    void setPlaybackFlags(boolean autoPlay, boolean looping);

    boolean hasItem(ZenlerenDevice item);

    void resume();

    void removeItem(ZenlerenDevice device);

    void reset();

    List<ZenlerenDevice> getItems();

    void refresh();

    void pause();

    void connect(ZenlerenDevice device);

    void stop();

    void volumeUp();

    void volumeDown();

    void seekTo(int position);
}
