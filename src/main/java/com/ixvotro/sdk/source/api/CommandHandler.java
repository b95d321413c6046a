package com.ixvotro.sdk.source.api;

import com.ixvotro.sdk.source.callback.ResponseCallback;

/**
 * 命令指令
 */
public abstract class CommandHandler implements ResponseCallback {
    /**
     * Defaults to 0 until setIndex is called; dispatch hands it to onMessage as index.
     */
    private int index;

    public void setIndex(int index) {
        this.index=index;
    }

    /**
     * 消息回调
     * @param index
     * @param msg
     */
    public abstract void onMessage(int index,String msg);

    @Override
    public void dispatch(String message) {
        onMessage(index,message);
    }
}
