/*
 * Holds one process-wide instance that the holder class creates on the first getInstance call, and
 * passes the devices given to addDevices on to the DeviceManagerCore that its constructor builds.
 */
package zenleren.browse;

import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

public class ZenlerenDeviceManager
{
    private DeviceManagerCore deviceManager;
    private static class SingletonHolder {
        private static final ZenlerenDeviceManager INSTANCE = new ZenlerenDeviceManager();
    }

    private ZenlerenDeviceManager() {
        deviceManager = new DeviceManagerCore();
    }

    /**
     * The holder idiom already makes creation thread-safe; synchronized only serializes callers.
     */
    public static synchronized ZenlerenDeviceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void addDevices(ZenlerenDevice... devices) {
        if(deviceManager != null) {
            Logger.info("ZenlerenDeviceManager", "addDevices");
            deviceManager.addDevices(devices);
        } else {
            Logger.info("ZenlerenDeviceManager", "addDevices mZenlerenDeviceManager is null");
        }

    }
}
