/*
 * Turns a hand-entered ServiceInfo into a ZenlerenDevice. An address is reported straight to the
 * search callback. A pin code is resolved over HTTP on an HttpClient thread and reported to the
 * pin-code listener that was set at the time of the call. Both listeners may be null, in which
 * case that result goes unreported.
 */
package zenleren.browse;

import android.content.Context;
import android.text.TextUtils;

import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

import app.auth.im.ConferenceConfig;
import net.http.HttpClient;
import net.http.HttpRequest;

import org.json.JSONObject;

/**
 * TVs added by hand: by address (told to the search callback) or by a pin code (all digits),
 * looked up on the pin server and told to the pin-code listener as an IM (key 4) TV.
 */
public class ServiceInfoManager {
    private SearchCallback searchCallback;
    private PinCodeListener pinCodeListener;

    public ServiceInfoManager(Context context) {
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    public void setPinCodeListener(PinCodeListener pinCodeListener) {
        this.pinCodeListener = pinCodeListener;
    }

    public void addServiceInfo(ServiceInfo info) {
        String address = info.getIp() != null ? info.getIp() : info.getAddress();
        if (info.getIp() == null && TextUtils.isDigitsOnly(address)) {
            lookupPinCode(address, pinCodeListener);
            return;
        }
        ZenlerenDevice device = new ZenlerenDevice();
        device.setIp(address);
        device.setName(address);
        device.setPort(info.getPort());
        if (searchCallback != null) {
            searchCallback.onFound(device);
        }
    }

    /**
     * The pin server answers {"uid": ..., "name": ...} for a known code.
     */
    static void lookupPinCode(String pinCode, final PinCodeListener listener) {
        // This is a GET, since the entity is null, and the callback runs on an HttpClient pool
        // thread.
        HttpClient.getInstance().send(new HttpRequest(ConferenceConfig.pin + "/pin?code=" + pinCode, null), request -> {
            ZenlerenDevice device = new ZenlerenDevice();
            try {
                JSONObject json = new JSONObject(request.response.body);
                device.setName(json.getString("name"));
                device.setUid(json.getString("uid"));
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(1, String.valueOf(request.response.body));
                }
                return;
            }
            ServiceInfo im = new ServiceInfo(4, 0);
            im.setName(device.getName());
            im.setUid(device.getUid());
            im.getExtras().put("u", device.getUid());
            device.putServiceInfo(4, im);
            if (listener != null) {
                listener.onFound(device);
            }
        });
    }
}
