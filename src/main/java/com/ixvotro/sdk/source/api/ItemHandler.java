/*
 * Callback that receives one AdInfo per onItem call.
 */
package com.ixvotro.sdk.source.api;

import com.ixvotro.sdk.source.browse.model.AdInfo;

/**
 * 播放信息
 */
public interface ItemHandler {
    void onItem(AdInfo adInfo);
}
