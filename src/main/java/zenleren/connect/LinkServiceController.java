/*
 * Picks how to connect to one device from the entries in its service map and falls back to the
 * next kind when an attempt fails. Entry 1 wins, as a local link if its "vv" extra is "2" and as a
 * zenleren connection otherwise. Without entry 1, DLNA (entry 3) is tried, then IM (entry 4). Each
 * connect method builds a fresh service, wires its connect listener to the next fallback and
 * starts it, and notifyFailed reports to the TrackListener only when nothing is left.
 * setDeviceInfo must be called before start.
 */
package zenleren.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.api.CommandHandler;
import com.ixvotro.sdk.source.api.TrackListener;

import java.util.Map;

public class LinkServiceController {
    private Context context;
    private ZenlerenDevice deviceInfo;
    private int linkType;
    private TrackListener listener;
    /**
     * Passed on to the local and IM services only.
     */
    private CommandHandler callback;
    private Handler handler;
    private ServiceInfo currentService;
    private Map<Integer, ServiceInfo> serviceMap;


    public LinkServiceController(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message 10 from start is sent here. The choice is redone only if entry 1
                // has appeared since then.
                if (serviceMap != null && serviceMap.get(1) != null) {
                    selectLinkType();
                }
                super.handleMessage(msg);
            }
        };
    }

    private void notifyFailed(int error) {
        if (listener != null) {
            // Marks the device disconnected, then passes 212010 together with the failing
            // service's error code.
            deviceInfo.setConnected(false);
            listener.onItemRangeSelected(deviceInfo, 212010, error);
        }
    }

    private void connectLocal() {
        LocalLinkService service = new LocalLinkService();
        service.setDeviceInfo(deviceInfo);
        service.setContext(context);
        service.setListener(listener);
        service.setCallback(callback);
        service.setConnectListener(new ZenlerenService.ConnectListener() {
            @Override
            public void onConnectResult(int errorCode) {
                // After a local or zenleren failure, DLNA is preferred over IM. If neither entry
                // exists, the original error goes to the listener.
                currentService = serviceMap.get(3);
                int linkType;
                if (currentService == null) {
                    currentService = serviceMap.get(4);
                    linkType = 4;
                    if (currentService == null) {
                        notifyFailed(errorCode);
                        return;
                    }
                } else {
                    linkType = 3;
                }
                LinkServiceController.this.linkType = linkType;
                connectByType();
            }
        });
        service.start();
    }

    private void connectZenleren() {
        ZenlerenConnection connectService = new ZenlerenConnection();
        connectService.setDeviceInfo(deviceInfo);
        connectService.setContext(context);
        connectService.setListener(listener);
        connectService.setConnectListener(new ZenlerenService.ConnectListener() {
            @Override
            public void onConnectResult(int errorCode) {
                // Same fallback as for the local link: DLNA if present, else IM, else the error
                // goes to the listener.
                currentService = serviceMap.get(3);
                int linkType;
                if (currentService == null) {
                    currentService = serviceMap.get(4);
                    linkType = 4;
                    if (currentService == null) {
                        notifyFailed(errorCode);
                        return;
                    }
                } else {
                    linkType = 3;
                }
                LinkServiceController.this.linkType = linkType;
                connectByType();
            }
        });
        connectService.start();
    }

    private void connectDlna() {
        DlnaLinkService dlnaService = new DlnaLinkService();
        dlnaService.setContext(context);
        dlnaService.setDeviceInfo(deviceInfo);
        dlnaService.setConnectListener(new ZenlerenService.ConnectListener() {
            @Override
            public void onConnectResult(int errorCode) {
                // After a DLNA failure, only IM is left to try.
                currentService = serviceMap.get(4);
                if (currentService != null) {
                    linkType = 4;
                    connectByType();
                } else {
                    Logger.info("LinkServiceController", "dlna onConnectFailed im connect failed");
                    notifyFailed(errorCode);
                }
            }
        });
        dlnaService.setListener(listener);
        dlnaService.start();
    }

    private void connectIm() {
        ImLinkService imLinkService = new ImLinkService();
        imLinkService.setDeviceInfo(deviceInfo);
        imLinkService.setContext(context);
        imLinkService.setCallback(callback);
        imLinkService.setConnectListener(new ZenlerenService.ConnectListener() {
            @Override
            public void onConnectResult(int errorCode) {
                Logger.info("LinkServiceController", "im onConnectFailed im connect failed ");
                // IM is the last fallback, so its failure goes straight to the listener.
                notifyFailed(errorCode);
            }
        });
        imLinkService.setListener(listener);
        imLinkService.start();
    }

    public void start() {
        // deviceInfo must be set first. A null map makes start do nothing at all.
        serviceMap = deviceInfo.getServiceMap();
        if (serviceMap != null) {
            currentService = serviceMap.get(1);
            // Clears a recheck left over from an earlier start, so only one is pending.
            handler.removeMessages(10);
            if (currentService == null) {
                // Gives entry 1 three seconds to appear. The handler reselects if it has.
                handler.sendEmptyMessageDelayed(10, 3000);
            }

            selectLinkType();
        }
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    public void setDeviceInfo(ZenlerenDevice deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setCallback(CommandHandler callback) {
        this.callback = callback;
    }

    public void selectLinkType() {
        if (serviceMap != null) {
            // Reset so that a map with none of entries 1, 3 or 4 leaves nothing to connect.
            linkType = 0;
            currentService = serviceMap.get(1);
            if (currentService != null) {
                String version = currentService.getExtras().get("vv");
                // Example: vv "2" gives type 5, a local link, while vv "1" or a missing vv gives
                // type 1.
                if (!TextUtils.isEmpty(version) && TextUtils.equals(version, "2")) {
                    linkType = 5;
                } else {
                    linkType = 1;
                }
            } else {
                // Example: a map holding only entries 3 and 4 connects by DLNA first, with IM as
                // its fallback.
                currentService = serviceMap.get(3);
                if (currentService != null) {
                    linkType = 3;
                } else {
                    currentService = serviceMap.get(4);
                    if (currentService != null) {
                        linkType = 4;
                    }

                }
            }
        }
        // Runs even when no entry matched. linkType is then 0, so nothing connects.
        connectByType();
    }

    protected void connectByType() {
        if (linkType == 1) {//使用lelink连接
            // Every path that sets type 1, 3 or 4 also sets currentService to a non-null entry, so
            // getName can be called here.
            Logger.info("LinkServiceController", "connect name:" + currentService.getName() + "type:LINK_TYPE_ZENLEREN");
            connectZenleren();
        } else if (linkType == 3) {//使用dlna连接
            Logger.info("LinkServiceController", "connect name:" + currentService.getName() + "type:LINK_TYPE_DLNA");
            connectDlna();
        } else if (linkType == 4) {//使用IM连接
            Logger.info("LinkServiceController", "connect name:" + currentService.getName() + "type:LINK_TYPE_INTERNET");
            connectIm();
        } else if (linkType == 5) {
            connectLocal();
        }
    }
}
