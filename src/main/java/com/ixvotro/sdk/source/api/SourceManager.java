/*
 * Process-wide singleton front for the source SDK that forwards every SourceService call to a
 * delegate. startSdk obtains that delegate from DeviceManager, but only in the app's main process.
 * Until the delegate exists, including in any other process, commands do nothing, hasItem returns
 * false and getItems returns null. Callers should therefore take the instance from getInstance and
 * call startSdk or startSdkWithDefaults before setting listeners or controlling playback.
 * Listeners set earlier are dropped, not stored.
 */
package com.ixvotro.sdk.source.api;

import android.app.ActivityManager;
import android.content.Context;

import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.DeviceManager;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.model.ServiceListener;

import java.util.List;

/**
 * SourceSDK管理器
 */
public class SourceManager implements SourceService {
    /**
     * Stays null until startSdk runs in the main process; each forwarding method checks it, so
     * calls made earlier are silently skipped.
     */
    private SourceService delegate;
    /**
     * Created lazily, under the class lock, in getInstance.
     */
    private static SourceManager instance;

    /**
     * 判断是否主进程
     *
     * @param context
     * @return
     */
    public static boolean isMainProcess(final Context context) {
        // Looks for a running process whose pid is this process's pid and whose name equals the
        // package name. A secondary process named like "pkg:remote" fails the name test and yields
        // false.
        try {
            ActivityManager am = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> processInfos = am
                    .getRunningAppProcesses();
            // A null process list counts as not main rather than failing.
            if (processInfos == null) {
                return false;
            }

            for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
                if (appProcess.pid == android.os.Process.myPid()
                        && appProcess.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception, e.g. from a null ActivityManager, is logged, and the method falls
            // through to false.
            Logger.error("ZenlerenSourceSDK", e);
        }
        return false;
    }


    /**
     * 单例获取
     *
     * @return
     */
    public static SourceManager getInstance() {
        // Takes the lock on every call, not only the first, so two threads cannot each create an
        // instance.
        synchronized (SourceManager.class) {
            if (instance == null) instance = new SourceManager();
            return instance;
        }
    }


    @Override
    public void release() {
        if (delegate != null) {
            delegate.release();
        }
    }

    /**
     * 设置模式掩码
     *
     * @param mask
     */
    @Override
    public void setMode(final int mask) {
        // The mask reaches the delegate only after startSdk has set one; earlier calls lose it.
        if (delegate != null) {
            delegate.setMode(mask);
        }
    }

    /**
     * 启动SDK
     *
     * @param context
     * @param appId
     * @param appSecret
     */
    public void startSdkWithDefaults(final Context context, final String appId, final String appSecret, BoolCallback callback) {
        // Passes null for the product family and the staff name and number.
        startSdk(context, null, appId, appSecret, null, null, callback);
    }

    /**
     * 启动SDK
     *
     * @param context
     * @param productFamily
     * @param appId
     * @param appSecret
     * @param fullName
     * @param employeeNumber
     */
    @Override
    public void startSdk(final Context context, final String productFamily, final String appId, final String appSecret, final String fullName, final String employeeNumber, BoolCallback callback) {
        try {
            Logger.d("ZenlerenSourceSDK", "start bind sdk");
            // Outside the main process no delegate is created and callback is not called from
            // here, so a caller waiting on it gets no answer. A second call in the main process
            // replaces delegate with whatever getSourceService returns and starts that one.
            if (isMainProcess(context)) {
                delegate = DeviceManager.getSourceService();
                delegate.startSdk(context, productFamily, appId, appSecret, fullName, employeeNumber, callback);
            } else {
                Logger.d("ZenlerenSourceSDK", "is process sdk");
            }
        } catch (Exception e) {
            // Lookup or start failures are logged and swallowed; this method does not invoke
            // callback itself on that path.
            Logger.error("ZenlerenSourceSDK", e);
        }
    }

    /**
     * 设置跨度监听事件
     *
     * @param listener
     */
    @Override
    public void setTrackListener(TrackListener listener) {
        if (delegate != null) {
            delegate.setTrackListener(listener);
        }
    }

    /**
     * 设置生命周期监听事件
     *
     * @param lifecycleListener
     */
    @Override
    public void setLifecycleListener(PlaybackListener lifecycleListener) {
        if (delegate != null) {
            delegate.setLifecycleListener(lifecycleListener);
        }
    }

    /**
     * 设置播放相关监听
     *
     * @param browseListener
     */
    @Override
    public void setCastListener(ServiceListener browseListener) {
        if (delegate != null) {
            delegate.setCastListener(browseListener);
        }
    }

    /**
     * 播放项目
     *
     * @param item
     * @param url
     * @param sourceType
     * @param autoplay
     */
    @Override
    public void playItem(ZenlerenDevice item, String url, int sourceType, boolean autoplay) {
        if (delegate != null) {
            delegate.playItem(item, url, sourceType, autoplay);
        }
    }

    @Override
    public void play(PlayerInfo info) {
        if (delegate != null) {
            delegate.play(info);
        }
    }

    /**
     * 设置标志
     *
     * @param autoPlay
     * @param looping
     */
    @Override
    public void setPlaybackFlags(boolean autoPlay, boolean looping) {
        if (delegate != null) {
            delegate.setPlaybackFlags(autoPlay, looping);
        }
    }

    /**
     * 是否包含
     *
     * @param item
     * @return
     */
    @Override
    public boolean hasItem(ZenlerenDevice item) {
        if (delegate != null) {
            return delegate.hasItem(item);
        }
        // With no delegate, reports that the item is not present.
        return false;
    }

    @Override
    public void resume() {
        if (delegate != null) {
            delegate.resume();
        }
    }

    /**
     * 移除项目
     *
     * @param item
     */
    @Override
    public void removeItem(ZenlerenDevice item) {
        if (delegate != null) {
            delegate.removeItem(item);
        }
    }

    @Override
    public void reset() {
        if (delegate != null) {
            delegate.reset();
        }
    }


    /**
     * Turns both auto-play and looping on via setPlaybackFlags, so it has no effect before
     * startSdk sets a delegate.
     */
    public void applyDefaults() {
        setPlaybackFlags(true, true);
    }

    @Override
    public List<ZenlerenDevice> getItems() {
        if (delegate != null) {
            return delegate.getItems();
        }
        // Returns null, not an empty list, before startSdk; callers must null-check the result.
        return null;
    }

    @Override
    public void refresh() {
        if (delegate != null) {
            delegate.refresh();
        }
    }

    @Override
    public void pause() {
        if (delegate != null) {
            delegate.pause();
        }
    }

    @Override
    public void connect(ZenlerenDevice device) {
        if (delegate != null) {
            delegate.connect(device);
        }
    }

    @Override
    public void stop() {
        if (delegate != null) {
            delegate.stop();
        }
    }

    @Override
    public void volumeUp() {
        if (delegate != null) {
            delegate.volumeUp();
        }
    }

    @Override
    public void volumeDown() {
        if (delegate != null) {
            delegate.volumeDown();
        }
    }

    @Override
    public void seekTo(int position) {
        if (delegate != null) {
            delegate.seekTo(position);
        }
    }
}
