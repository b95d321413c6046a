package com.ixvotro.sdk.source.api;

/**
 * 播放监听
 */
public interface PlaybackListener {
     /**
     * 音量变化
     * @param volume
     */
    void onVolumeChanged(float volume);

    /**
     * 视频分辨率
     * @param width
     * @param height
     */
    void onSizeChanged(int width, int height);


    /**
     * 播放进度
     * @param totalDuration
     * @param offset
     */
    void onProgress(final long totalDuration,final long offset);

    /**
     * Receives a raw integer state code; this interface defines no constants for its values.
     */
    void onState(final int state);

    void onBufferUpdate(int percent, int msec);

    void onComplete();

    void onError();

    void onPause();

    void onStart();

    void onStop();


}
