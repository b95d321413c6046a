/*
 * Gives every PlaybackListener callback an empty body, so a subclass overrides only the events it
 * cares about. It is abstract without any abstract method, so it can only be used through a
 * subclass. notifyMessage is an extra no-op hook that PlaybackListener does not declare.
 */
package com.ixvotro.sdk.source.api;

public abstract class LifecycleAdapter implements PlaybackListener {
    @Override
    public void onVolumeChanged(final float volume) {
    }

    @Override
    public void onSizeChanged(final int width, final int height) {
    }


    /**
     * 播放消息通知
     *
     * @param what
     * @param extra
     * @param message
     */

    public void notifyMessage(int what,int extra,String message){

    }
    @Override
    public void onProgress(final long totalDuration,final long offset) {

    }

    @Override
    public void onState(final int state) {
    }

    @Override
    public void onBufferUpdate(final int percent, final int msec) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
