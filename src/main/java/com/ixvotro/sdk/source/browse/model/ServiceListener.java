package com.ixvotro.sdk.source.browse.model;

import java.util.List;

/**
 * Told of every updated list of TVs that browse finds.
 */
public interface ServiceListener {
    void onBrowse(int resultCode, List<ZenlerenDevice> devices);
}
