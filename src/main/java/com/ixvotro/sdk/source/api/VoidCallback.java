package com.ixvotro.sdk.source.api;

/**
 * 无参数回调接口
 */
public interface VoidCallback {
    /**
     * 触发回调消息执行
     */
    void run();
}
