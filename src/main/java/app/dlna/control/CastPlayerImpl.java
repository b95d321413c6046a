/*
 * Drives casting across the services held by the shared ZenlerenServicePool, keeping one selected
 * service (currentDevice) and its control (subPlayer). Most playback calls go to subPlayer when it
 * is set, and otherwise fan out to the player of every connected service. addItem starts
 * connecting a device and raises connecting. setPlayerInfo resolves the media name through
 * UrlResolver, resetting the resolver first when connecting is set; it then either reuses the
 * selected device or connects the requested one and calls start from the connect callback. start
 * reports the session through SourceDataReport and the monitor, and it throws while no PlayerInfo
 * is stored, so setPlayerInfo must come first.
 */
package app.dlna.control;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.ixvotro.sdk.source.IdGenerator;
import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.api.CommandHandler;
import com.ixvotro.sdk.source.api.ItemHandler;
import com.ixvotro.sdk.source.api.PlaybackListener;
import com.ixvotro.sdk.source.api.PlayerControl;
import com.ixvotro.sdk.source.api.PlayerInfo;
import com.ixvotro.sdk.source.api.TrackListener;
import com.ixvotro.sdk.source.browse.model.AdInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import app.config.AppConfig;
import app.config.ConfigHelper;
import app.auth.im.SourceDataReport;
import im.client.AdReporter;
import zenleren.connect.ZenlerenService;
import zenleren.connect.ZenlerenServicePool;
import zenleren.connect.LinkServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastPlayerImpl extends BasePlayerControl implements PlayerControl {
    private Context appContext;
    private PlayerInfo playerInfo = null;
    /**
     * The service chosen for playback. setPlayerInfo and its connect callback set it, and addItem
     * clears it.
     */
    private ZenlerenService currentDevice;
    /**
     * The player of currentDevice. When it is non-null, prepare, setVolume, dispatchEvent, resume,
     * reset, setIndex, pause and stop act on it alone instead of fanning out.
     */
    private BasePlayerControl subPlayer;
    /**
     * Raised after addItem starts a connection; the next resetIfNeeded lowers it and resets
     * UrlResolver.
     */
    private boolean connecting;

    /**
     * Receives connect results. It is passed to the LinkServiceController in addItem and called
     * from the callbacks built in setPlayerInfo.
     */
    private TrackListener playerListener;
    /**
     * start attaches this to one player's lifecycle at a time; setPlayerInfo also calls its
     * onSizeChanged when a connect fails.
     */
    private PlaybackListener errorListener;

    private ItemHandler adListener;
    private CommandHandler serviceCallback;
    /**
     * The shared pool singleton; every service list used here is fetched fresh from it.
     */
    private ZenlerenServicePool deviceManager;

    /**
     * The application context is kept so that the pool, AdReporter and UrlResolver singletons
     * initialized below are bound to the app rather than to a shorter-lived context. The pool is
     * initialized before its instance is fetched.
     */
    public CastPlayerImpl(Context context) {
        if (!(context instanceof Application)) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }

        ZenlerenServicePool.init(appContext);
        deviceManager = ZenlerenServicePool.getInstance();
        AdReporter.init(appContext);
        UrlResolver.getInstance().init(appContext);
    }

    /**
     * Reports to the configured monitor only when the PlayerInfo carries a non-null, non-empty
     * extras map; otherwise it only logs.
     */
    private void report3rdMonitor(PlayerInfo playerInfo, String devId, int protocolType, String sessionId) {
        if (playerInfo.getExtras() != null && playerInfo.getExtras().size() > 0) {
            AppConfig.getInstance().getMonitor().report(playerInfo, devId, protocolType, sessionId);
        } else {
            Logger.i("ZenlerenCastPlayer", "set3rdMonitor monitors is empty");
        }
    }

    /**
     * Handles DLNA controls whose service has an empty address. For these it reports a request
     * result instead of a start and returns true, so callers skip reportStart. Any other control
     * returns false and nothing is sent.
     */
    private boolean reportUnknownDevice(BasePlayerControl playerControl) {
        if (playerControl instanceof DlnaPlayerControl) {
            ServiceInfo serviceInfo = playerControl.serviceInfo;
            if (serviceInfo != null && TextUtils.isEmpty(serviceInfo.getAddress())) {
                // 只保留 101~103 的类型值，其余记为 0
                int mediaType = 0;
                // The type is read from the inherited mediaInfo of this object. For example, a
                // duration of 102 is kept as 102, while 2 or 104 falls through every case and
                // leaves 0.
                if (mediaInfo != null) {
                    switch (mediaInfo.getDuration()) {
                        case 101:
                            mediaType = 101;
                            break;
                        case 102:
                            mediaType = 102;
                            break;
                        case 103:
                            mediaType = 103;
                            break;
                    }
                }
                // The manufacturer stays the empty string when the service has no extras map.
                String manufacturer = "";
                if (playerControl.serviceInfo.getExtras() != null) {
                    manufacturer = playerControl.serviceInfo.getExtras().get("manufacturer");
                }
                String deviceName = playerControl.serviceInfo.getName();
                SourceDataReport.getInstance().reportRequestResult(playerControl.sessionId, 1, deviceName, manufacturer, mediaType);
                return true;
            }
        }
        return false;
    }

    /**
     * Both Zenleren control classes count here; the result gates type-2 playback, removeItem and
     * checkDevice.
     */
    private boolean isZenlerenPlayer(BasePlayerControl player) {
        return player instanceof ZenlerenPlayerControl || player instanceof ZenlerenPlayerControl2;
    }

    /**
     * Scans the pool in order for the first service whose device matches info in the strict
     * isSameDevice mode (true). Any exception is logged and treated as no match, so the result is
     * null.
     */
    private ZenlerenService findServiceByDevice(ZenlerenDevice info) {
        try {
            List<ZenlerenService> services = deviceManager.getServices();
            for (int i = 0; i < services.size(); ++i) {
                if (services.get(i).getDeviceInfo() != null && deviceManager.isSameDevice(info, services.get(i).getDeviceInfo(), true)) {
                    Logger.d("ZenlerenCastPlayer", info.toString() + " devList : " + services.get(i).getDeviceInfo().toString());
                    return services.get(i);
                }
            }
        } catch (Exception e) {
            Logger.e("ZenlerenCastPlayer", e);
        }
        return null;
    }

    /**
     * True only for a known device whose player is a DLNA or Zenleren control.
     */
    private boolean checkDevice(ZenlerenDevice device) {
        ZenlerenService service;
        if (device != null && (service = this.findServiceByDevice(device)) != null && service.getPlayer() != null && (service.getPlayer() instanceof DlnaPlayerControl || this.isZenlerenPlayer(service.getPlayer()))) {
            return true;
        }
        return false;
    }

    /**
     * Resets UrlResolver when addItem has just begun a connection or the resolver is not ready.
     * Lowering connecting means the next call resets only if the resolver is still not ready.
     */
    private void resetIfNeeded() {
        boolean shouldReset = connecting || !UrlResolver.getInstance().isReady();
        if (shouldReset) {
            connecting = false;
            UrlResolver.getInstance().reset();
        }
    }

    @Override
    public void prepare() {
        // With a selected player, only that player is prepared; otherwise every connected service
        // that has a player is. setVolume, resume, reset, setIndex, pause and stop follow the same
        // pattern.
        if (this.subPlayer != null) {
            this.subPlayer.prepare();
            return;
        }

        List<ZenlerenService> list = this.deviceManager.getServices();

        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).getPlayer() != null && list.get(i).isConnected()) {
                list.get(i).getPlayer().prepare();
            }
        }
    }

    @Override
    public void setVolume(int position) {
        if (this.subPlayer != null) {
            this.subPlayer.setVolume(position);
            return;
        }

        List<ZenlerenService> list = this.deviceManager.getServices();

        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).getPlayer() != null && list.get(i).isConnected()) {
                list.get(i).getPlayer().setVolume(position);
            }
        }
    }

    @Override
    public void dispatchEvent(int noticeType, Object... args) {
        // This event code with a Boolean first argument is stored as the is_system_app setting and
        // reaches no player. The same code with a missing or non-Boolean first argument is
        // forwarded as usual.
        if (noticeType == 1048617 && args.length > 0 && args[0] instanceof Boolean) {
            ConfigHelper.getInstance().putBoolean("is_system_app", (Boolean) args[0]);
            return;
        }

        if (this.subPlayer != null) {
            this.subPlayer.dispatchEvent(noticeType, args);
            return;
        }

        List<ZenlerenService> services = this.deviceManager.getServices();

        // 对所有服务进行事件分发
        for (int i = 0; i < services.size(); ++i) {
            if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                services.get(i).getPlayer().dispatchEvent(noticeType, args);
            }
        }
    }

    @Override
    public void setTrackListener(TrackListener listener) {
        this.playerListener = listener;
    }

    @Override
    public void setLifecycleListener(PlaybackListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setItemHandler(ItemHandler listener) {
        this.adListener = listener;
        // The handler is also registered with AdReporter, and whether it is set later decides if
        // start reports the URI through reportUri.
        AdReporter.getInstance().setAdListener(listener);
    }

    @Override
    public void setPlayerInfo(PlayerInfo info) {
        // A null info is rejected before anything is stored, so the previous PlayerInfo stays in
        // place.
        if (info == null) {
            throw new IllegalArgumentException("ZenlerenPlayerInfo can't be null");
        }

        this.playerInfo = info;

        // Branch one gives a URL that has no name the resolved URL as its name. Otherwise a
        // non-null Uri wins, even when url and name were both already set: its string replaces url
        // and the resolved value replaces name.
        if (!TextUtils.isEmpty(this.playerInfo.getUrl()) && TextUtils.isEmpty(this.playerInfo.getName())) {
            resetIfNeeded();

            this.playerInfo.setName(UrlResolver.getInstance().resolve(this.playerInfo.getUrl()));
        } else if (this.playerInfo.getUri() != null) {
            resetIfNeeded();

            String pathName = this.playerInfo.getUri().toString();

            // An empty Uri string leaves url and name unchanged and only logs.
            if (TextUtils.isEmpty(pathName)) {
                Logger.i("ZenlerenCastPlayer", " uri convert to path failed ");
            } else {
                this.playerInfo.setUrl(pathName);
                Logger.i("ZenlerenCastPlayer", " uri convert to path :" + pathName);

                this.playerInfo.setName(UrlResolver.getInstance().resolve(this.playerInfo.getUrl()));
            }
        }

        Logger.i("ZenlerenCastPlayer", "player url ---> " + this.playerInfo.getName());

        // -----------> 设置要播放的设备
        if (this.playerInfo.getItem() != null) {
            // 播放的是同一个设备，且支持播放
            if (!(subPlayer != null && currentDevice != null && currentDevice.isConnected() && deviceManager.isSameDevice(playerInfo.getItem(), currentDevice.getDeviceInfo(), false) && isNotBlockingType(this.playerInfo.getDuration()))) {
                // 则查找是否是新的设备 且支持投屏
                currentDevice = this.deviceManager.findService(this.playerInfo.getItem());
                // subPlayer is assigned inside this condition, so isNotBlockingType checks the
                // newly found player. A type-2 item on a DLNA device therefore fails here even
                // when the device is connected. Any failure takes the reconnect path below.
                if (!(this.currentDevice != null && this.currentDevice.getPlayer() != null && this.currentDevice.isConnected() && (this.subPlayer = this.currentDevice.getPlayer()) != null && isNotBlockingType(this.playerInfo.getDuration()))) {
                    // The found service is disconnected so the device is connected again from
                    // scratch.
                    if (this.currentDevice != null) {
                        this.currentDevice.disconnect();
                    }

                    this.subPlayer = null;

                    // 主动断开其他设备
                    try {
                        // Each pooled service's device is passed to isPlayable, which stops the
                        // first service matching that device and marks the device disconnected.
                        // Errors are logged and the connect still proceeds.
                        if (this.deviceManager.getServices().size() > 0) {
                            Logger.i("ZenlerenCastPlayer", "disconnect other devs");
                            for (int i = 0; i < this.deviceManager.getServices().size(); ++i) {
                                isPlayable(deviceManager.getServices().get(i).getDeviceInfo());
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("ZenlerenCastPlayer", e);
                    }

                    LinkServiceController linkController = new LinkServiceController(appContext);
                    linkController.setDeviceInfo(info.getItem());
                    // The connect callbacks run later, so the selection and start happen here
                    // rather than in setPlayerInfo itself.
                    linkController.setListener(new TrackListener() {
                        @Override
                        public void onItemSelected(ZenlerenDevice device, int errno) {
                            Logger.i("ZenlerenCastPlayer", "-----> connect imm dev");
                            if (playerListener != null) {
                                playerListener.onItemSelected(device, errno);
                            }

                            if (deviceManager.getServices().size() > 0) {
                                // The last entry of the pool's list is taken as the newly
                                // connected service. Its player receives the stored playerInfo,
                                // and start() then runs the normal start path.
                                currentDevice = deviceManager.getServices().get(deviceManager.getServices().size() - 1);
                                subPlayer = currentDevice.getPlayer();
                                Logger.i("ZenlerenCastPlayer", "connectType-->" + currentDevice.getProtocolType());

                                if (subPlayer != null) {
                                    // 设置投屏信息
                                    subPlayer.setPlayerInfo(playerInfo);
                                    // 开始
                                    start();
                                }
                            }
                        }

                        @Override
                        public void onItemRangeSelected(ZenlerenDevice device, int type, int extra) {
                            if (playerListener != null) {
                                playerListener.onItemRangeSelected(device, type, extra);
                            }

                            // The failure is reported with code 210013 against currentDevice as
                            // findService left it, when non-null, and errorListener gets (210010,
                            // 210013).
                            if (currentDevice != null) {
                                Logger.i("ZenlerenCastPlayer", "connect failed --> " + currentDevice.getProtocolType());
                                SourceDataReport.getInstance().reportProgress(currentDevice.getSessionId(), 1, 0, String.valueOf(210013), null);
                            }

                            if (errorListener != null) {
                                errorListener.onSizeChanged(210010, 210013);
                            }
                        }
                    });

                    // 连接当前设备
                    linkController.start();
                    // Returning here skips the fan-out below, so the PlayerInfo is handed on only
                    // from the connect callback.
                    return;
                }
            }

            // The reused or newly found player gets the info first; the loop below sets it again
            // on every pooled player, this one included.
            this.subPlayer.setPlayerInfo(info);
        }

        // 同时设置多设备播放
        List<ZenlerenService> list = this.deviceManager.getServices();

        // Unlike the control fan-outs, this loop does not check isConnected.
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).getPlayer() != null) {
                list.get(i).getPlayer().setPlayerInfo(info);
            }
        }
    }


    @Override
    public void playAt(AdInfo adInfo, int position) {
        // playAt starts no playback. It reports an ad event with code 100, the ad's type, its
        // parent's type (or 0 when there is no parent) and the position.
        if (adInfo == null) {
            Logger.w("ZenlerenCastPlayer", "onAdShow adinfo is null");
            return;
        }

        AdInfo parent = adInfo.getParent();
        int parentType = parent != null ? parent.getAdType() : 0;
        SourceDataReport.getInstance().reportInteractiveAd(100, adInfo.getAdType(), parentType, adInfo.getAdId(), 0, position, "10");
    }

    @Override
    public void playRange(AdInfo adInfo, int duration, int position) {
        // Makes the same report as playAt, but with code 102 and the given duration.
        if (adInfo == null) {
            Logger.w("ZenlerenCastPlayer", "onAdClosed adinfo is null");
            return;
        }

        AdInfo parent = adInfo.getParent();
        int parentType = parent != null ? parent.getAdType() : 0;
        SourceDataReport.getInstance().reportInteractiveAd(102, adInfo.getAdType(), parentType, adInfo.getAdId(), duration, position, "10");
    }

    /**
     * Stops the first service matching deviceInfo in the loose mode (false) and marks the given
     * deviceInfo disconnected. Exceptions are logged, and the value reached so far is returned.
     */
    @Override
    public boolean isPlayable(ZenlerenDevice deviceInfo) {
        if (deviceInfo == null) {
            return false;
        }

        boolean isFind = false;

        try {
            List<ZenlerenService> list = this.deviceManager.getServices();

            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); ++i) {
                    if (deviceManager.isSameDevice(list.get(i).getDeviceInfo(), deviceInfo, false)) {
                        list.get(i).stop();
                        deviceInfo.setConnected(false);
                        isFind = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("ZenlerenCastPlayer", e);
        }

        return isFind;
    }

    @Override
    public void resume() {
        if (this.subPlayer != null) {
            this.subPlayer.resume();
            return;
        }

        List<ZenlerenService> list = this.deviceManager.getServices();

        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).getPlayer() != null && list.get(i).isConnected()) {
                list.get(i).getPlayer().resume();
            }
        }
    }

    @Override
    public void notifyEvent(int noticeType, Object... args) {
        // Events go to each service's sender rather than its player, with no connection check and
        // regardless of subPlayer.
        List<ZenlerenService> list = this.deviceManager.getServices();

        if (list != null) {
            for (ZenlerenService service : list) {
                if (service.sender != null) {
                    service.sender.dispatchEvent(noticeType, args);
                }
            }
        }
    }

    @Override
    public void addItem(ZenlerenDevice info) {
        if (info == null) {
            throw new IllegalArgumentException("ZenlerenServiceInfo can't be null");
        }

        Logger.i("ZenlerenCastPlayer", "connect service info:" + info);

        // Clearing the selection means the next setPlayerInfo must find or connect a device again.
        AdReporter.getInstance().clear();
        subPlayer = null;
        currentDevice = null;

        Map<Integer, ServiceInfo> services = info.getServiceMap();

        // 没有协议信息时按 host 和端口补一个默认服务
        if (services == null || services.isEmpty()) {
            Logger.i("ZenlerenCastPlayer", "connect ZenlerenMultiServiceInfo :" + info.getHost() + " port:" + info.getPort());
            // Builds the fallback for a device with no service map: one service under key 1, made
            // from the device host and port, with the port copied into two extras entries. For
            // example, port 7000 gives zenlerenport "7000" and airplay "7000".
            ServiceInfo airplayInfo = new ServiceInfo(1, 6);
            Map<String, String> extras = new HashMap<>();
            extras.put("vv", "2");
            extras.put("zenlerenport", "" + info.getPort());
            extras.put("airplay", String.valueOf(info.getPort()));
            airplayInfo.setExtras(extras);
            airplayInfo.setIp(info.getHost());
            airplayInfo.setPort(info.getPort());
            info.putServiceInfo(1, airplayInfo);
        }


        LinkServiceController linkController = new LinkServiceController(appContext);
        linkController.setDeviceInfo(info);
        // serviceCallback and playerListener are passed as they are at this moment, so setting
        // playerListener later does not reach this controller.
        linkController.setCallback(serviceCallback);
        linkController.setListener(playerListener);
        linkController.start();
        // The flag makes the next setPlayerInfo reset UrlResolver before it resolves the name.
        connecting = true;
    }

    @Override
    public void reset() {
        if (this.subPlayer != null) {
            this.subPlayer.reset();
            return;
        }

        List<ZenlerenService> list = this.deviceManager.getServices();

        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).getPlayer() != null && list.get(i).isConnected()) {
                list.get(i).getPlayer().reset();
            }
        }
    }

    /**
     * Type 2 is allowed only when the current subPlayer is a Zenleren control. A null subPlayer
     * rejects it, and every other value is allowed.
     */
    public boolean isNotBlockingType(int type) {
        if (type == 2) {
            if (isZenlerenPlayer(this.subPlayer)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean removeItem(ZenlerenDevice deviceInfo) {
        // Only reports whether a strictly matching service has a Zenleren control; nothing is
        // removed from the pool.
        boolean isFind = false;

        if (deviceInfo != null) {
            ZenlerenService service = findServiceByDevice(deviceInfo);
            if (service != null && service.getPlayer() != null && isZenlerenPlayer(service.getPlayer())) {
                isFind = true;
            }
        }

        return isFind;
    }

    @Override
    public synchronized List<ZenlerenDevice> getItems() {
        // Each call returns a new CopyOnWriteArrayList holding the deviceInfo of each non-null
        // service, or an empty list when the pool returns null. Changing that list does not touch
        // the pool.
        List<ZenlerenService> list = this.deviceManager.getServices();
        CopyOnWriteArrayList<ZenlerenDevice> devices = new CopyOnWriteArrayList<>();

        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                if (list.get(i) != null) {
                    devices.add(list.get(i).deviceInfo);
                }
            }
        }

        return devices;
    }

    @Override
    public void setIndex(int volume) {
        if (this.subPlayer != null) {
            this.subPlayer.setIndex(volume);
            return;
        }

        List<ZenlerenService> list = this.deviceManager.getServices();

        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).getPlayer() != null && list.get(i).isConnected()) {
                list.get(i).getPlayer().setIndex(volume);
            }
        }
    }

    @Override
    public boolean containsItem(ZenlerenDevice deviceInfo) {
        return checkDevice(deviceInfo);
    }

    @Override
    public void release() {
        // Stops the selected player, shuts down AdReporter and UrlResolver, then disconnects every
        // non-null service. subPlayer and currentDevice are left as they were.
        if (this.subPlayer != null) {
            this.subPlayer.stop();
        }

        AdReporter.getInstance().stop();

        UrlResolver.getInstance().release();

        List<ZenlerenService> services = this.deviceManager.getServices();

        for (int i = 0; i < services.size(); ++i) {
            if (services.get(i) != null) {
                services.get(i).disconnect();
            }
        }
    }

    void reportPlayerUrl() {
        if (this.playerInfo == null) {
            return;
        }

        // Prefers the resolved name and falls back to the raw URL when the name is empty; the
        // encoded id is stored in AppConfig.
        String url = playerInfo.getName();

        if (TextUtils.isEmpty(url)) {
            url = this.playerInfo.getUrl();
        }

        AppConfig.getInstance().setUrlId(IdGenerator.encode(url));
    }

    @Override
    public void pause() {
        if (this.subPlayer != null) {
            this.subPlayer.pause();
            return;
        }

        List<ZenlerenService> list = this.deviceManager.getServices();

        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).getPlayer() != null && list.get(i).isConnected()) {
                list.get(i).getPlayer().pause();
            }
        }
    }

    @Override
    public void start() {
        // reportPlayerUrl runs before the null check and itself returns early when there is no
        // PlayerInfo, so the exception below is what a null PlayerInfo produces.
        reportPlayerUrl();
        if (this.playerInfo == null) {
            throw new IllegalArgumentException("ZenlerenPlayerInfo can't be null");
        }
        Logger.i("ZenlerenCastPlayer", "ZenlerenPlayerImpl start");

        String sessionName;

        // Type 2 gets a new session id and is handled only on the first service matching the item
        // in the loose mode. The loop breaks after that service even if it has no player.
        if (this.playerInfo.getDuration() == 2) {
            sessionName = IdGenerator.newSessionId();
            List<ZenlerenService> list = this.deviceManager.getServices();

            for (ZenlerenService zenlerenService : list) {
                if (!deviceManager.isSameDevice(this.playerInfo.getItem(), zenlerenService.getDeviceInfo(), false)) {
                    continue;
                }
                BasePlayerControl playerControl = zenlerenService.getPlayer();
                if (playerControl != null) {
                    playerControl.setSessionName(sessionName);
                    if (isZenlerenPlayer(playerControl)) {
                        playerControl.setLifecycleListener(this.errorListener);
                        playerControl.setPlayerInfo(this.playerInfo);
                        try {
                            playerControl.start();
                        } catch (Exception e) {
                            Logger.e("ZenlerenCastPlayer", e);
                        }

                        // The report is sent after start, including when start threw and the
                        // exception was logged.
                        SourceDataReport.getInstance().reportLoadFailure(playerControl.sessionId, sessionName, 1);
                    } else {
                        // A control that is not a Zenleren one is not started for type 2. The result
                        // is reported and errorListener gets the codes instead.
                        SourceDataReport.getInstance().reportLoadResult(playerControl.sessionId, sessionName, 1, 0, String.valueOf(211004), null);
                        if (this.errorListener != null) {
                            this.errorListener.onSizeChanged(211000, 211004);
                        }
                    }
                }
                break;
            }
        } else {
            // For other types, when there is both an item and a selected player, only that player
            // starts. When there is no item, every connected service that is not stopped starts.
            // An item without a selected player matches neither branch, and nothing starts.
            List<ZenlerenService> list = this.deviceManager.getServices();
            if (this.playerInfo != null) {
                if (this.playerInfo.getItem() != null && this.subPlayer != null) {
                    if (list != null) {
                        for (int i = 0; i < list.size(); ++i) {
                            if (list.get(i).getPlayer() != null) {
                                // Lifecycle listeners are cleared on all players first, so
                                // errorListener ends up on subPlayer alone.
                                list.get(i).getPlayer().setLifecycleListener(null);
                            }
                        }
                    }

                    this.subPlayer.setLifecycleListener(errorListener);

                    try {
                        this.subPlayer.start();
                    } catch (Exception e) {
                        Logger.e("ZenlerenCastPlayer", e);
                    }

                    Logger.d("ZenlerenCastPlayer", "sessionId:" + sessionId);

                    try {
                        // Any exception from the reports below is logged, and start goes on to the
                        // ad report.
                        if (!reportUnknownDevice(subPlayer)) {
                            SourceDataReport.getInstance().reportStart(subPlayer.sessionId, currentDevice.getProtocolType(), playerInfo.getDuration());
                        }

                        report3rdMonitor(playerInfo, currentDevice.getDeviceInfo().getDeviceId(), currentDevice.getProtocolType(), subPlayer.sessionId);
                    } catch (Exception e) {
                        Logger.e("ZenlerenCastPlayer", e);
                    }

                    if (adListener != null) {
                        Logger.d("ZenlerenCastPlayer", "start report Interactive Ad");
                        SourceDataReport.getInstance().reportUri(sessionId);
                    }
                } else if (this.playerInfo.getItem() == null) {
                    // Clearing subPlayer makes later controls fan out to every connected service.
                    this.subPlayer = null;
                    if (list != null && !list.isEmpty()) {
                        boolean hasSet = false;
                        int size = list.size();

                        for (int i = 0; i < size; ++i) {
                            ZenlerenService zenlerenService = list.get(i);
                            BasePlayerControl playerControl = zenlerenService.getPlayer();
                            if (playerControl != null && zenlerenService.isConnected() && !zenlerenService.stopped) {
                                try {
                                    playerControl.start();
                                } catch (Exception e) {
                                    Logger.e("ZenlerenCastPlayer", e);
                                }

                                if (!this.reportUnknownDevice(playerControl)) {
                                    SourceDataReport.getInstance().reportStart(playerControl.sessionId, zenlerenService.getProtocolType(), playerInfo.getDuration());
                                }

                                report3rdMonitor(playerInfo, zenlerenService.getDeviceInfo().getDeviceId(), zenlerenService.getProtocolType(), playerControl.sessionId);
                                if (this.adListener != null) {
                                    Logger.d("ZenlerenCastPlayer", "start report Interactive 2");
                                    SourceDataReport.getInstance().reportUri(playerControl.sessionId);
                                }

                                // errorListener is attached here only when the started service is
                                // the last in the list. For example, with three services where the
                                // third is stopped, none gets it in this loop, and the fallback
                                // below picks the first connected one.
                                playerControl.setLifecycleListener(null);
                                if (i == list.size() - 1) {
                                    playerControl.setLifecycleListener(this.errorListener);
                                    hasSet = true;
                                }
                            }
                        }

                        if (!hasSet) {
                            for (int i = 0; i < list.size(); ++i) {
                                ZenlerenService zenlerenService = list.get(i);
                                if (zenlerenService.getPlayer() != null && list.get(i).isConnected()) {
                                    zenlerenService.getPlayer().setLifecycleListener(errorListener);
                                    break;
                                }
                            }
                        }
                    } else {
                        Logger.w("ZenlerenCastPlayer", "start device list is empty");
                    }
                }
            } else {
                Logger.w("ZenlerenCastPlayer", "start mDataSource is null");
            }

        }
    }

    @Override
    public void stop() {
        if (this.subPlayer != null) {
            this.subPlayer.stop();
            return;
        }

        List<ZenlerenService> list = this.deviceManager.getServices();

        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).getPlayer() != null && list.get(i).isConnected()) {
                list.get(i).getPlayer().stop();
            }
        }
    }

}
