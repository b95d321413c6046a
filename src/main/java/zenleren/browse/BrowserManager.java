package zenleren.browse;

import com.cast.sdk.source.core.api.PinCodeListener;
import com.cast.sdk.source.core.api.ServiceListener;

/**
 * Browse operations that ZenlerenServiceManagerImpl forwards to; every call there null-checks its
 * reference first.
 */
public class BrowserManager
{
    protected void stopBrowse() {
        throw null;
    }

    protected void browse(int screenType) {
        throw null;
    }

    protected void setBrowseListener(ServiceListener browseListener) {
        throw null;
    }

    protected void browseByPinCode(String pinCode, PinCodeListener client) {
        throw null;
    }

    protected void release() {
        throw null;
    }
}
