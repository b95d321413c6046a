/*
 * Callback receiving a status code what with its text.
 */
package com.ixvotro.sdk.source.api;

/**
 * 播放状态
 */
public interface StatusListener {
    void onStatus(int what, String text);
}
