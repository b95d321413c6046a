package com.ixvotro.sdk.source.api;

import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

/**
 * Selection callbacks that pass a device along with either its protocol or a what and extra code.
 */
public interface TrackListener {
    void onItemSelected(final ZenlerenDevice item,final int protocol);

    void onItemRangeSelected(final ZenlerenDevice item,final int what, final int extra);
}
