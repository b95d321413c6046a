package com.ixvotro.sdk.source.browse.model;

/**
 * What one playback request is.
 */
public interface ItemInfo {
}
