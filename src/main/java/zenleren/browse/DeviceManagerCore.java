package zenleren.browse;

import android.net.Uri;

import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

import app.auth.im.ConferenceConfig;
import net.http.HttpClient;
import net.http.HttpRequest;

/**
 * Uploads connected TVs (uid and name) to the device-manager server, when its address is known.
 */
public class DeviceManagerCore {
    public void addDevices(ZenlerenDevice... devices) {
        if (ConferenceConfig.deviceMgr == null) {
            return;
        }
        for (ZenlerenDevice device : devices) {
            HttpClient.getInstance().send(new HttpRequest(ConferenceConfig.deviceMgr + "/device/add",
                    "uid=" + device.getUid() + "&name=" + Uri.encode(device.getName())), null);
        }
    }
}
