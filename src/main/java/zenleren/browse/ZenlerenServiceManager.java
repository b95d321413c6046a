/*
 * Declares the browsing entry points: init with settings, generic setOption calls keyed by codes,
 * browsing by screen type or pin code, a browse listener and stopping.
 */
package zenleren.browse;

import com.ixvotro.sdk.source.browse.model.ServiceListener;

/**
 * The SDK facade that ZenlerenServiceManagerImpl implements.
 */
public interface ZenlerenServiceManager {
    Object setOption(int opt, Object... values);

    void browse(int screenType);

    void setBrowseListener(ServiceListener browseListener);

    void init(ZenlerenSetting setting);

    void addPinCodeServiceInfo(String pinCode, PinCodeListener listener);

    void browseByPinCode(String pinCode, PinCodeListener listener);

    void stopBrowse();
}
