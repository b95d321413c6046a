/*
 * Declares a cast session: startCast begins casting to a ServiceInfo with a CastConfig, sendFrame
 * passes raw frame bytes with slot and size, and a PlaybackListener receives playback events.
 */
package com.ixvotro.sdk.source.api;

import android.content.Intent;

import com.ixvotro.sdk.source.media.CastConfig;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;

/**
 * 投屏监听
 */
public interface CastListener {
    void release();

    void setMode(int mask);

    void sendFrame(int slotIndex, int width, int height, byte[] data, int offset, int size);

    void startCast(Intent intent, ServiceInfo serviceInfo, CastConfig config);

    void setListener(PlaybackListener listener);

    void seekTo(int position);
}
