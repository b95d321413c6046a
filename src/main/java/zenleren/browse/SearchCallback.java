package zenleren.browse;

import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

/**
 * Told of each TV added by its address.
 */
public interface SearchCallback {
    void onFound(ZenlerenDevice device);
}
