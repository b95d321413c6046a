package com.ixvotro.sdk.source.browse.model;

import org.json.JSONObject;

/**
 * An interactive ad a receiver offers: its id, type and the ad it belongs to.
 */
public class AdInfo {
    private final String adId;
    private final int adType;
    private final AdInfo parent;

    public AdInfo(JSONObject json) {
        adId = json.optString("id");
        adType = json.optInt("type");
        JSONObject parentJson = json.optJSONObject("parent");
        parent = parentJson == null ? null : new AdInfo(parentJson);
    }

    public String getAdId() {
        return adId;
    }

    public int getAdType() {
        return adType;
    }

    public AdInfo getParent() {
        return parent;
    }
}
