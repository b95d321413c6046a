/*
 * Links a Flutter method channel to the casting SDK's singleton manager. It starts the SDK and
 * then answers named calls from Dart for discovery, connecting, casting and transport control.
 * Discovery and connection events go back to Dart over the same channel. The calls depend on
 * order: zenlerenSearch fills the device list, zenlerenConnect picks an index into it, and
 * zenlerenPlay casts to that device. Playback progress is cached so that the two seek calls can
 * step relative to the current position.
 */
package com.dravelix.haoxz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvotro.sdk.source.api.BoolCallback;
import com.ixvotro.sdk.source.api.TrackListener;
import com.ixvotro.sdk.source.api.PlaybackListener;
import com.ixvotro.sdk.source.api.PlayerInfo;
import com.ixvotro.sdk.source.api.SourceManager;
import com.ixvotro.sdk.source.browse.model.ServiceListener;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * All state is static and shared by every caller; each startZenleren call replaces the channel that
 * callbacks report to.
 */
public class ZenlerenBridge {
    private static MethodChannel channel;
    private static List<ZenlerenDevice> devices = new ArrayList<>();
    /**
     * Index into devices, set by zenlerenConnect and reused by zenlerenPlay.
     */
    private static Integer selectedIndex = 0;
    /**
     * Position from the latest progress callback; stays 0 until one arrives.
     */
    private static long currentPosition = 0;
    /**
     * Holds the seek position last computed by the seek calls, currentPosition plus or minus 30;
     * it is only read by the seekTo call that follows it.
     */
    private static long seekTarget = 0;

    /**
     * SDK start is asynchronous, and the channel handler is registered at once without waiting for
     * its result. A failed start reaches neither the log nor Dart; only success is logged.
     */
    public static void startZenleren(Context context, FlutterEngine flutterEngine) {
        // 设置乐播初始化 sdk
        SourceManager.getInstance().startSdkWithDefaults(context, "YOUR_APP_ID", "YOUR_APP_SECRET", new BoolCallback() {
            @Override
            public void onResult(boolean result) {
                if(result) {
                    Log.i("乐播投屏：","初始化完成");
                }
            }
        });

        // The channel name must match the one the Dart side opens.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "FlutterZenleRenChannel");
        channel.setMethodCallHandler((call, result) -> {
            // A new main-looper handler is created for each call. SDK listeners may fire off the
            // platform thread, while MethodChannel.invokeMethod must run on it, so every callback
            // back to Dart is posted through this handler.
            Handler handler = new Handler(Looper.getMainLooper());
            // Method names are compared one by one. Each recognised name replies success(null)
            // right after issuing its SDK call, so Dart learns of later outcomes only through the
            // invokeMethod callbacks.
            if (call.method.equals("zenlerenSearch")) {
                // 设备发现代理
                SourceManager.getInstance().setCastListener(
                        new ServiceListener() {
                            @Override
                            public void onBrowse(int resultCode, List<ZenlerenDevice> zenlerenDevices) {
                                // Replaced on every discovery result; the index Flutter sends to
                                // zenlerenConnect refers to the items list built here, in the same
                                // order.
                                devices = zenlerenDevices;
                                // Built in the same order as zenlerenDevices, so an item's
                                // position in this list is the device's index in devices.
                                List<Map> items = new ArrayList<>();
                                for (ZenlerenDevice device: zenlerenDevices) {
                                    Map<String, String> item = new HashMap<>();
                                    String packageId = device.getPackageId();
                                    // A null package id becomes empty so that the equals check
                                    // below cannot throw; such a device gets the ordinary label.
                                    if (packageId == null){packageId="";}
                                    String name = device.getName();
                                    // A device with no name is shown with the title "DLNA".
                                    if (name == null){name="DLNA";}
                                    item.put("title",name);
                                    // Only the package id com.hpplay.happyplay.aw gets the
                                    // recommended subtitle. Every other id, including an empty
                                    // one, gets the ordinary DLNA subtitle.
                                    item.put("subtitle",packageId.equals("com.hpplay.happyplay.aw")?"推荐(乐联服务)":"普通(DLNA)");
                                    items.add(item);
                                }
                                // 在主线程回调回Flutter
                                handler.post(new Runnable() {
                                    public void run() {
                                        channel.invokeMethod("onFindServices",items);
                                    }
                                });
                            }
                        });
                // 搜索设备
                SourceManager.getInstance().refresh();
            } else if (call.method.equals("zenlerenConnect")) {
                // Arguments must be an Integer that indexes the latest discovery list. A
                // non-integer fails this cast, and an index out of range fails at devices.get
                // below.
                selectedIndex = (Integer)call.arguments;
                // 设置连接监听
                SourceManager.getInstance().setTrackListener(new TrackListener() {
                    // This callback is reported to Dart as onDidConnect.
                    @Override
                    public void onItemSelected(ZenlerenDevice zenlerenDevice, int code) {
                        // 回调连接成功
                        Log.i("乐播投屏：","连接成功");
                        handler.post(new Runnable() {
                            public void run() {
                                channel.invokeMethod("onDidConnect",null);
                            }
                        });
                    }

                    // This callback is reported to Dart as onDisConnect.
                    @Override
                    public void onItemRangeSelected(ZenlerenDevice zenlerenDevice, int what, int extra) {
                        // 回调断开连接
                        Log.i("乐播投屏：","断开连接");
                        handler.post(new Runnable() {
                            public void run() {
                                channel.invokeMethod("onDisConnect",null);
                            }
                        });
                    }
                });

                // Playback is stopped and every item the manager currently lists is removed, so
                // the connect below starts from an empty item list.
                SourceManager.getInstance().stop();
                List<ZenlerenDevice> items = SourceManager.getInstance().getItems();
                if (!items.isEmpty()) {
                    for (ZenlerenDevice device : items) {
                        SourceManager.getInstance().removeItem(device);
                    }
                }

                // 连接所选设备
                SourceManager.getInstance().connect(devices.get(selectedIndex));
            } else if (call.method.equals("zenlerenPlay")) {
                // 设置播放监听
                SourceManager.getInstance().setLifecycleListener(new PlaybackListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onPause() {
                    }

                    @Override
                    public void onStop() {
                    }

                    @Override
                    public void onVolumeChanged(float volume) {

                    }

                    @Override
                    public void onSizeChanged(int what, int extra) {
                    }

                    @Override
                    public void onProgress(long totalDuration, long offset) {
                        // Only the offset is kept; the total duration is ignored.
                        currentPosition = offset;
                    }

                    @Override
                    public void onState(int what) {
                    }

                    @Override
                    public void onBufferUpdate(int what, int extra) {
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError() {

                    }
                });

                // 播放参数
                Map params = (Map)call.arguments;
                // Dart must send a map with url and position. Position is unboxed by the cast, so
                // a missing value throws NullPointerException. Headers are optional.
                String url = (String)params.get("url");
                int position = (int)params.get("position");
                Map headers = (Map)params.get("headers");
                Log.i("乐播投屏参数是：",params.toString());

                // 播放器参数
                PlayerInfo playerInfo = new PlayerInfo();
                playerInfo.setUrl(url);
                // Headers are stored as one JSON object string, and only when they were sent.
                if (headers != null){ playerInfo.setPath(new JSONObject(headers).toString()); }
                playerInfo.setDuration(102);
                playerInfo.setSourceType(0);
                playerInfo.setVolume(position);
                // The target is the device picked by the last zenlerenConnect. Without one,
                // selectedIndex is still 0, which needs at least one discovered device.
                playerInfo.setItem(devices.get(selectedIndex));

                // 在所选设备上播放
                SourceManager.getInstance().play(playerInfo);
            } else if (call.method.equals("zenlerenPlayerStop")) {
                // 停止
                SourceManager.getInstance().stop();
            } else if (call.method.equals("zenlerenPlayerPlay")) {
                // 播放
                SourceManager.getInstance().resume();
            } else if (call.method.equals("zenlerenPlayerPause")) {
                // 暂停
                SourceManager.getInstance().pause();
            } else if (call.method.equals("zenlerenPlayerAddVolume")) {
                // 音量+
                SourceManager.getInstance().volumeUp();
            } else if (call.method.equals("zenlerenPlayerReduceVolume")) {
                // 音量-
                SourceManager.getInstance().volumeDown();
            } else if (call.method.equals("zenlerenPlayerSeekToAdd")) {
                // 进度+
                seekTarget = currentPosition + 30;
                // Example: currentPosition 95 gives seekTarget 125. The long is narrowed to int
                // for seekTo.
                SourceManager.getInstance().seekTo((int) seekTarget);
            } else if (call.method.equals("zenlerenPlayerSeekToReduce")) {
                // 进度-
                seekTarget = currentPosition - 30;
                // Example: currentPosition 10 gives -20. Positions under 30 produce a negative
                // target, which is passed on as it is.
                SourceManager.getInstance().seekTo((int) seekTarget);
            } else {
                // The return skips the success reply below, because a call may be answered only
                // once.
                result.notImplemented();
                return;
            }
            result.success(null);
        });


    }
}
