package zenleren.browse;

import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

/**
 * Told of the TV a pin code names, or of the error (3: auth failed, 1: the lookup failed).
 */
public interface PinCodeListener {
    void onFound(ZenlerenDevice device);

    void onError(int code, String message);
}
