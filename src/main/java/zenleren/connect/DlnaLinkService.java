/*
 * Connects to a device through its DLNA service entry (service map key 3). It first probes the
 * host and port taken from the entry's location. A good probe runs ConnectTask, which builds a
 * DlnaPlayerControl in the background, calls onConnected(3) on the main thread and starts
 * StateCheckThread. A failed probe sends error 212011 to the connect listener and disconnects. The
 * probe callback, the task and the polling thread share dlnaOnline, checking and player, and
 * disconnect clears them all.
 */
package zenleren.connect;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.api.TrackListener;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import app.dlna.control.BasePlayerControl;
import app.dlna.control.DlnaPlayerControl;
import app.util.CodecUtils;
import app.transport.StatusChecker;
import app.transport.PacketSender;

import java.util.concurrent.Executors;

public class DlnaLinkService extends ZenlerenService {
    /**
     * Created in ConnectTask.doInBackground. It is released either by disconnect or by
     * onPostExecute when a stop came first.
     */
    private BasePlayerControl player;
    private ServiceInfo dlnaService;
    private StateCheckThread checkThread;
    private String dlnaHost;
    private int dlnaPort;
    /**
     * Loop flag for StateCheckThread. Its constructor sets it true and disconnect sets it false.
     */
    private boolean checking;
    private ConnectListener connectListener;
    /**
     * Returned by isConnected. Set true by a good probe or an online poll, and false on stop,
     * disconnect or a failed probe.
     */
    private boolean dlnaOnline;
    /**
     * Used for the reachability probe in start. It is closed after a good result, and disconnect
     * closes it again and sets it to null.
     */
    private PacketSender dlnaClient = new PacketSender();


    private void startCheckThread() {
        // The field is never reset to null, so each instance makes at most one polling thread and
        // later calls do nothing.
        if (checkThread == null) {
            checkThread = new StateCheckThread();
            checkThread.start();
        }
    }


    @Override
    public ZenlerenDevice getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 设置连接监听器
     */
    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    @Override
    public BasePlayerControl getPlayer() {
        return player;
    }

    @Override
    public boolean isConnected() {
        return dlnaOnline;
    }

    @Override
    public void start() {
        super.start();
        // Key 3 is the value getProtocolType returns for this service. Without such an entry,
        // start does nothing beyond the base reset.
        dlnaService = deviceInfo.getServiceMap().get(3);
        if (dlnaService != null) {
            String location = dlnaService.getExtras().get("dlna_location");
            // With no location there is no probe and no result, so neither listener hears anything
            // and the controller does not fall back.
            if (TextUtils.isEmpty(location)) {
                return;
            }
            dlnaHost = CodecUtils.parseHost(location);
            dlnaPort = CodecUtils.parsePort(location);
            dlnaClient.connect(dlnaHost, dlnaPort, new PacketSender.ConnectCallback() {
                @Override
                public void onResult(String result) {
                    Logger.debug("DlnaLinkService", "result--->" + result);
                    Logger.debug("DlnaLinkService", "connect result over --> ");
                    // The service was already torn down during the probe, so the result is
                    // dropped.
                    if (stopped) {
                        return;
                    }
                    // The result is acted on only while a TrackListener is set, and disconnect
                    // clears it.
                    if (listener != null) {
                        if (TextUtils.equals(result, "success")) {
                            dlnaOnline = true;
                            // The player is built off the probe callback thread, on a newly
                            // created cached pool each time.
                            new ConnectTask().executeOnExecutor(Executors.newCachedThreadPool());
                            dlnaClient.close();
                        } else {
                            reportFailure();
                            if (connectListener != null) {
                                connectListener.onConnectResult(212011);
                            }
                            // When an IM entry (key 4) exists, the device is not marked
                            // disconnected here, because the controller's DLNA connect listener
                            // goes on to try IM.
                            if (deviceInfo.getServiceMap().get(4) == null) {
                                deviceInfo.setConnected(false);
                                listener.onItemRangeSelected(deviceInfo, 212010, 212011);
                            }
                            dlnaOnline = false;
                            // Marks the service stopped, takes it out of the pool and clears the
                            // device, player and probe client.
                            disconnect();
                        }
                    }
                }
            });

        }
    }

    @Override
    public int getProtocolType() {
        return 3;
    }

    @Override
    public void stop() {
        dlnaOnline = false;
        disconnect();
    }

    @Override
    public void disconnect() {
        // Sets stopped and removes this service from the pool before the fields are cleared, so
        // late callbacks and the task's onPostExecute see stopped.
        super.disconnect();
        listener = null;
        checking = false;
        // When this is called from the polling thread itself, the interrupt makes its next sleep
        // throw at once, and with checking false the loop then ends.
        if (checkThread != null) {
            checkThread.interrupt();
        }
        dlnaOnline = false;
        dlnaService = null;
        deviceInfo = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (dlnaClient != null) {
            dlnaClient.close();
            dlnaClient = null;
        }
    }


    private class StateCheckThread extends Thread {
        private StatusChecker dlnaChecker;

        public StateCheckThread() {
            setName("serviceCheckDLNA");
            dlnaChecker = new StatusChecker();
            // Set before start, so a disconnect that comes before run() still ends the loop.
            checking = true;
        }

        @Override
        public void run() {
            super.run();
            while (checking) {
                // Read once per pass, so a concurrent disconnect that nulls deviceInfo cannot swap
                // the device in the middle of a check.
                ZenlerenDevice device = deviceInfo;
                if (device != null) {
                    boolean online = StatusChecker.checkOnline(device.getIp(), dlnaHost, dlnaPort);
                    if (online) {
                        //dlna 在线
                        checkIntervalMs = checkIntervalSec * 1000;
                        // Each online result adds one second to the next wait. From the base value
                        // of 10 the sleeps run 10, 11, … 26 s. After 26 the counter drops to 10
                        // and is bumped to 11, so the cycle repeats from 11. After an offline
                        // result the climb starts again from 5.
                        if (checkIntervalSec > 25) {
                            checkIntervalSec = 10;
                        }
                        checkIntervalSec = checkIntervalSec + 1;
                        failCount = 0;
                        DlnaLinkService.this.dlnaOnline = true;
                        Logger.info("DlnaLinkService", "state is online");
                    } else {
                        //dlna离线
                        checkIntervalSec = 5;
                        // Offline results retry every 5 s.
                        checkIntervalMs = checkIntervalSec * 1000;
                        // An online result resets failCount. The device is dropped after 16
                        // offline results in a row, at least 80 s as they come every 5 s.
                        failCount = failCount + 1;
                        if (failCount > 15) {
                            // Read once, as a stop on another thread can clear the fields.
                            TrackListener listener = DlnaLinkService.this.listener;
                            if (listener != null) {
                                Logger.info("DlnaLinkService", "DLNA state is offline");
                                // The device is marked disconnected and reported only while a
                                // listener is still set, but dlnaOnline is cleared either way.
                                device.setConnected(false);
                                listener.onItemRangeSelected(device, 212000, 212001);
                            }
                            DlnaLinkService.this.dlnaOnline = false;
                            disconnect();
                        }
                    }
                    try {
                        // An interrupt from disconnect lands here and is only logged. The while
                        // test then sees checking false.
                        Thread.sleep(checkIntervalMs);
                    } catch (InterruptedException e) {
                        Logger.error("DlnaLinkService", e);
                    }
                }
            }
            dlnaChecker = null;
        }
    }

    class ConnectTask extends AsyncTask<Void, Void, Void> {
        // Taken when the probe succeeds, as a stop meanwhile clears the fields.
        private final ServiceInfo service = dlnaService;
        private final ZenlerenDevice device = deviceInfo;

        @Override
        protected Void doInBackground(Void... voids) {
            // Built on the background thread from the captured service and device, so a stop
            // during init cannot hand it nulls.
            player = new DlnaPlayerControl();
            player.setSessionId(getSessionId());
            player.init(context, service, device);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the player exists. A stop meanwhile releases it;
            // otherwise the service registers through onConnected and only then starts polling.
            if (stopped) {
                if (player != null) {
                    player.release();
                    player = null;
                }
                return;
            }
            onConnected(3);
            startCheckThread();
        }
    }
}
