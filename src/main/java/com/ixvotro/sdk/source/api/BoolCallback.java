package com.ixvotro.sdk.source.api;

/**
 * 布尔值
 */
public interface BoolCallback {
    /**
     * 结果回调
     * @param result
     */
    void onResult(boolean result);
}
