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
    private static List<i> devices = new ArrayList<>();
    /**
     * Index into devices, set by zenlerenConnect and reused by zenlerenPlay.
     */
    private static Integer selectedIndex = 0;
    /**
     * Second value from the latest progress callback; stays 0 until one arrives.
     */
    private static long duration = 0;
    private static long seekTarget = 0;

    public static void startZenleren(Context context, FlutterEngine flutterEngine) {
        // 设置乐播初始化 sdk
        n.e().a(context, "YOUR_APP_ID", "YOUR_APP_SECRET", new b_2() {
            @Override
            public void a(boolean result) {
                if(result) {
                    Log.i("乐播投屏：","初始化完成");
                }
            }
        });

        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "FlutterZenleRenChannel");
        channel.setMethodCallHandler((call, result) -> {
            // Handler on the main looper, so SDK callbacks reach the channel on the main thread,
            // as Flutter requires.
            Handler handler = new Handler(Looper.getMainLooper());
            if (call.method.equals("zenlerenSearch")) {
                // 设备发现代理
                n.e().a(
                        new e_2() {
                            @Override
                            public void a(int resultCode, List<i> zenlerenDevices) {
                                // Replaced on every discovery result; the index Flutter sends to
                                // zenlerenConnect refers to the items list built here, in the same
                                // order.
                                devices = zenlerenDevices;
                                List<Map> items = new ArrayList<>();
                                for (i device: zenlerenDevices) {
                                    Map<String, String> item = new HashMap<>();
                                    String protoId = device.e();
                                    // A null id becomes empty so the equals check below cannot
                                    // throw.
                                    if (protoId == null){protoId="";}
                                    String name = device.d();
                                    if (name == null){name="DLNA";}
                                    item.put("title",name);
                                    item.put("subtitle",protoId.equals("com.hpplay.happyplay.aw")?"推荐(乐联服务)":"普通(DLNA)");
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
                n.e().d();
            }
            if (call.method.equals("zenlerenConnect")) {
                // The argument must be an Integer within the latest device list; with no search
                // yet, the get below throws.
                selectedIndex = (Integer)call.arguments;
                // 设置连接监听
                n.e().a(new d_2() {
                    @Override
                    public void a(i zenlerenDevice, int code) {
                        // 回调连接成功
                        Log.i("乐播投屏：","连接成功");
                        handler.post(new Runnable() {
                            public void run() {
                                channel.invokeMethod("onDidConnect",null);
                            }
                        });
                    }

                    @Override
                    public void a(i zenlerenDevice, int what, int extra) {
                        // 回调断开连接
                        Log.i("乐播投屏：","断开连接");
                        handler.post(new Runnable() {
                            public void run() {
                                channel.invokeMethod("onDisConnect",null);
                            }
                        });
                    }
                });

                // Runs on every connect, before the selected device is connected.
                n.e().h();
                List<i> items = n.e().g();
                if (!items.isEmpty()) {
                    for (i ld : items) {
                        n.e().a(ld);
                    }
                }

                // 连接所选设备
                n.e().b(devices.get(selectedIndex));
            }

            if (call.method.equals("zenlerenPlay")) {
                // 设置播放监听
                n.e().a(new g() {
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
                    public void a(float v) {

                    }

                    @Override
                    public void a(int what, int extra) {
                    }

                    @Override
                    public void a(long first, long second) {
                        // Only the second value is kept; the first is ignored.
                        duration = second;
                    }

                    @Override
                    public void b(int what) {
                    }

                    @Override
                    public void b(int what, int extra) {
                    }

                    @Override
                    public void d() {

                    }

                    @Override
                    public void f() {

                    }
                });

                // 播放参数
                Map params = (Map)call.arguments;
                String url = (String)params.get("url");
                // Unboxing throws if position is missing or not an Integer.
                int position = (int)params.get("position");
                // Headers are optional; when present they are sent as a JSON string.
                Map headers = (Map)params.get("headers");
                Log.i("乐播投屏参数是：",params.toString());

                // 播放器参数
                m playerInfo = new m();
                playerInfo.c(url);
                if (headers != null){ playerInfo.a(new JSONObject(headers).toString()); }
                playerInfo.d(102);
                playerInfo.b(0);
                playerInfo.c(position);

                // 在所选设备上播放
                n.e().a(devices.get(selectedIndex), url, 102, false);

            }

            if (call.method.equals("zenlerenPlayerStop")) {
                // 停止
                n.e().h();
            }

            if (call.method.equals("zenlerenPlayerPlay")) {
                // 播放
                n.e().b();
            }

            if (call.method.equals("zenlerenPlayerPause")) {
                // 暂停
                n.e().pause();
            }

            if (call.method.equals("zenlerenPlayerAddVolume")) {
                // 音量+
                n.e().c();
            }

            if (call.method.equals("zenlerenPlayerReduceVolume")) {
                // 音量-
                n.e().a();
            }

            if (call.method.equals("zenlerenPlayerSeekToAdd")) {
                // 进度+
                seekTarget = duration + 30;
                n.e().a((int) seekTarget);
            }

            if (call.method.equals("zenlerenPlayerSeekToReduce")) {
                // 进度-
                seekTarget = duration - 30;
                n.e().a((int) seekTarget);
            }

        });


    }
}
