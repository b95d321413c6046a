package com.ixvotro.sdk.source;

import com.ixvotro.sdk.source.api.SourceService;

/**
 * Hands out the SDK's shared parts.
 */
public class DeviceManager {
    public static SourceService getSourceService() {
        return null;
    }
}
