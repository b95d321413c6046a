package com.ixvotro.sdk.source.api;

/**
 * Told whether the SDK's auth succeeded.
 */
public interface AuthListener {
    void onAuthResult(boolean success);
}
