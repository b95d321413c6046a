package com.ixvotro.sdk.source;

import app.util.CodecUtils;

import java.util.UUID;

public class IdGenerator {
    public static String newSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A stable id for a URL: the same URL always gives the same id.
     */
    public static String encode(String url) {
        return CodecUtils.md5(url);
    }
}
