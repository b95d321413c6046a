/*
 * Process-wide registry of connected services. init must run before getInstance, which otherwise
 * throws. Services enter through onConnected via addService, which disconnects an older service
 * for the same device and, when the new one is IM, any other IM service. They leave through
 * removeService, which every disconnect calls.
 */
package zenleren.connect;

import android.content.Context;
import android.text.TextUtils;

import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZenlerenServicePool {
    private static ZenlerenServicePool instance;
    /**
     * A copy-on-write list, so findService reads it without a lock and the iterators below
     * tolerate removal during the loop.
     */
    private List<ZenlerenService> services = new CopyOnWriteArrayList<>();

    private ZenlerenServicePool(Context context) {

    }

    public static void init(Context context) {
        synchronized (ZenlerenServicePool.class) {
            if (instance == null) {
                instance = new ZenlerenServicePool(context);
            }
        }
    }

    public static synchronized ZenlerenServicePool getInstance() {
        if (instance == null) {
            throw new NullPointerException("must call after init");
        }
        return instance;
    }

    public ZenlerenService findService(ZenlerenDevice device) {
        if (services != null) {
            // The iterator walks a snapshot, so a concurrent removal cannot shift the entries.
            for (ZenlerenService service : services) {
                if (isSameDevice(service.getDeviceInfo(), device, false)) {
                    return service;
                }
            }
        }
        return null;
    }


    /**
     * Returns the live list, not a copy.
     */
    public synchronized List<ZenlerenService> getServices() {
        return services;
    }

    public synchronized void addService(ZenlerenService service) {
        Logger.info("ZenlerenServicePool", "setZenlerenService");
        if (service.getDeviceInfo() == null) {
            return;
        }
        // Example: the list holds IM for device A, then DLNA for device B, and an IM service for B
        // is added. A is dropped first, then the DLNA entry for B is replaced and the loop stops.
        if (services.size() > 0) {
            boolean replaced = false;
            Iterator<ZenlerenService> iterator = services.iterator();
            while (iterator.hasNext()) {
                ZenlerenService existing = iterator.next();
                if (existing.getDeviceInfo() == null || service.getDeviceInfo() == null) {
                    continue;
                }
                if (isSameDevice(existing.getDeviceInfo(), service.getDeviceInfo(), false)) {
                    replaced = true;
                    // disconnect itself calls removeService. The lock is reentrant, so this nested
                    // call from the same thread does not block.
                    existing.disconnect();
                    services.remove(existing);
                    services.add(service);
                    break;
                } else {
                    // only one IM service is kept at a time
                    if (service.getProtocolType() == 4
                            && existing.getProtocolType() == 4) {
                        existing.disconnect();
                        services.remove(existing);
                    }
                }
            }
            if (!replaced) {
                services.add(service);
            }
        } else {
            services.add(service);
        }


    }

    public boolean isSameDevice(ZenlerenDevice device, ZenlerenDevice device1, boolean checkModel) {
        try {
            // Matching uids decide at once. Otherwise IP and name must both match, so two devices
            // with different uids but the same IP and name still count as the same. A null
            // argument lands in the catch and yields false.
            if (device.getUid() != null && device1.getUid() != null && TextUtils.equals(device.getUid(), device1.getUid())) {
                return true;
            }
            return TextUtils.equals(device.getIp(), device1.getIp())
                    && TextUtils.equals(device.getName(), device1.getName());
        } catch (Exception e) {
            Logger.error("ZenlerenServicePool", e);
            return false;
        }

    }


    public synchronized boolean removeService(ZenlerenService service) {
        if (services != null) {
            Iterator<ZenlerenService> iterator = services.iterator();
            while (iterator.hasNext()) {
                ZenlerenService entry = iterator.next();
                // Entries match by connectId; a service that never connected has none and matches
                // only itself.
                if (entry == service || (service.getConnectId() != null && TextUtils.equals(entry.getConnectId(), service.getConnectId()))) {
                    services.remove(entry);
                    return true;
                }
            }
        }

        return false;
    }
}
