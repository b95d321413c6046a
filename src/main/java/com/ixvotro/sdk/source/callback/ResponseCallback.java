package com.ixvotro.sdk.source.callback;

/**
 * Takes one message a receiver or server sent back.
 */
public interface ResponseCallback {
    void dispatch(String message);
}
