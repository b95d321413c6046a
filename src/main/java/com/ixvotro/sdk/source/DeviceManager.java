package com.ixvotro.sdk.source;

import android.content.Context;

import com.ixvotro.sdk.source.api.CastListener;
import com.ixvotro.sdk.source.api.SourceService;

import capture.ScreenCaster;
import zenleren.browse.ZenlerenSourceService;

/**
 * Hands out the SDK's shared parts.
 */
public class DeviceManager {
    public static SourceService getSourceService() {
        return new ZenlerenSourceService();
    }

    /**
     * The cast session a player control starts mirror and photo casts on.
     */
    public static CastListener obtainReporter(Context context) {
        return new ScreenCaster();
    }
}
