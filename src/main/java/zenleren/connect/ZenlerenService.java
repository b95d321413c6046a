/*
 * Base for the per-protocol connection services. It holds the device, context and listeners, plus
 * the session state they share. Subclasses call start first to reset the stopped flag, timer and
 * session id, then call onConnected on success or reportFailure on failure, and call disconnect
 * from their own teardown. onConnected snapshots the device, assigns a connect id, reports timing,
 * registers the service with the device manager and the pool, and tells the listener.
 */
package zenleren.connect;

import android.content.Context;
import android.text.TextUtils;

import com.ixvotro.sdk.source.IdGenerator;
import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import zenleren.browse.ZenlerenDeviceManager;
import com.ixvotro.sdk.source.api.CommandHandler;
import com.ixvotro.sdk.source.api.TrackListener;
import app.dlna.control.BasePlayerControl;
import app.auth.im.SourceDataReport;
import im.client.CommandDispatcher;

import java.util.UUID;

public abstract class ZenlerenService {
    /**
     * failCount, checkIntervalMs and checkIntervalSec are working state for subclass polling loops
     * such as the DLNA status thread.
     */
    int failCount = 0;
    int checkIntervalMs;
    int checkIntervalSec = 10;
    public ZenlerenDevice deviceInfo;
    public ZenlerenDevice deviceInfoSnapshot;
    public Context context;
    public boolean stopped;//发起停止，跳过阻止部分消息处理
    private String sessionId;
    /**
     * Assigned on each onConnected. The pool's removeService matches entries by it.
     */
    public String connectId;
    /**
     * Set in start. reportConnect measures the elapsed connect time from it.
     */
    private long startTime;
    CommandHandler callback;
    public CommandDispatcher sender;
    TrackListener listener;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    public void setCallback(CommandHandler callback) {
        this.callback = callback;
    }

    void setDeviceInfo(ZenlerenDevice deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public abstract ZenlerenDevice getDeviceInfo();

    public abstract BasePlayerControl getPlayer();

    public abstract boolean isConnected();

    public void start() {
        stopped = false;
        startTime = System.currentTimeMillis();
        sessionId = IdGenerator.newSessionId();
    }

    public abstract int getProtocolType();

    public abstract void stop();


    public void disconnect() {
        stopped = true;
        ZenlerenServicePool.getInstance().removeService(this);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getConnectId() {
        return connectId;
    }


    protected void onConnected(int protocol) {
        // A stop between the protocol reply and this call makes it a no-op, so a torn-down service
        // is not added to the pool.
        if (deviceInfo == null || stopped) {
            return;
        }
        saveDeviceSnapshot();
        this.connectId = UUID.randomUUID().toString();
        // Reports success (1). reportFailure sends the same arguments with result 0.
        reportConnect(1, null, 6);
        if (getDeviceInfo() != null && !TextUtils.isEmpty(getDeviceInfo().getUid())) {
            ZenlerenDeviceManager.getInstance().addDevices(getDeviceInfo());
        } else {
            Logger.info("IZenlerenService", "connectSuccess not upload to clod,becase uid is null");
        }
        // Added only after a connect id exists, which removeService relies on.
        ZenlerenServicePool.getInstance().addService(this);
        if (getDeviceInfo() != null && listener != null) {
            try {
                getDeviceInfo().setConnected(true);
                listener.onItemSelected(getDeviceInfo(), protocol);
            } catch (Exception e) {
                Logger.error("IZenlerenService", e);
            }

        }

    }

    private void reportConnect(int result, String state, int errorType) {
        // Example: a start at time t and a success at t+1200 ms report a time of 1200.
        long time = System.currentTimeMillis() - startTime;
        int type = getProtocolType();
        int internetType;
        if (type == 1) {
            type = 1;
            internetType = 3;
        } else if (type == 3) {
            type = 3;
            internetType = 3;
        } else {
            // Any protocol other than 1 or 3, the IM value 4 included, is reported as type 4 with
            // network type 4.
            type = 4;
            internetType = 4;
        }
        Logger.info("IZenlerenService", "connect complete status " + result + " protocl " + type + " connect time -- > " + time);
        if (deviceInfo != null) {
            SourceDataReport.getInstance().reportConnect(internetType, type, errorType, time, sessionId, deviceInfo.getName(), deviceInfo.getUid(),
                    result, state);
        }
    }


    public void saveDeviceSnapshot() {
        try {
            if (deviceInfo != null) {
                // A separate object, so later clearing of deviceInfo leaves the snapshot's copied
                // fields in place.
                deviceInfoSnapshot = new ZenlerenDevice();
                deviceInfoSnapshot.setIp(deviceInfo.getIp());
                deviceInfoSnapshot.setName(deviceInfo.getName());
                deviceInfoSnapshot.setUuid(deviceInfo.getUuid());
                deviceInfoSnapshot.setModel(deviceInfo.getModel());
                deviceInfoSnapshot.setSourceType(deviceInfo.getSourceType());
                deviceInfoSnapshot.setUid(deviceInfo.getUid());
                if (deviceInfo.getServiceMap() != null) {
                    for (int key : deviceInfo.getServiceMap().keySet()) {
                        // Re-keyed by each entry's own getType rather than by the original map
                        // key. An exception part way through leaves a partly filled snapshot.
                        deviceInfoSnapshot.putServiceInfo(deviceInfo.getServiceMap().get(key)
                                .getType(), deviceInfo.getServiceMap().get(key));
                    }
                }

            }
        } catch (Exception e) {
            Logger.error("IZenlerenService", e);
        }
    }


    public void reportFailure() {
        reportConnect(0, null, 6);
    }


    public interface ConnectListener {
        /**
         * 连接结果
         */
        void onConnectResult(int errorCode);
    }

}
