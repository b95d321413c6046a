package com.ixvotro.sdk.source.api;

import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

/**
 * Selection callbacks that pass a device along with either one position or a start and count.
 */
public interface TrackListener {
    void onItemSelected(final ZenlerenDevice item,final int oldPosition);

    void onItemRangeSelected(final ZenlerenDevice item,final int from, final int count);
}
