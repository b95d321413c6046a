/*
 * Carries a user id and a uuid. It can move between Android components as a Parcelable and goes to
 * the receiver as JSON through toJson.
 */
package com.ixvotro.sdk.source.media;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Header data sent to a receiver with a playback request.
 */
public class MediaBuilder implements Parcelable {
    private String userId;
    private String uuid;

    public MediaBuilder() {
    }

    /**
     * Reads the strings in the same order writeToParcel writes them, userId then uuid. Changing
     * one order without the other swaps the two fields.
     */
    protected MediaBuilder(Parcel in) {
        userId = in.readString();
        uuid = in.readString();
    }

    public static final Creator<MediaBuilder> CREATOR = new Creator<MediaBuilder>() {
        @Override
        public MediaBuilder createFromParcel(Parcel in) {
            return new MediaBuilder(in);
        }

        @Override
        public MediaBuilder[] newArray(int size) {
            return new MediaBuilder[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(uuid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns {"uid":..,"uuid":..}. org.json's put drops a key whose value is null, and the catch
     * swallows any exception, so the caller gets an object back in every case.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", userId).put("uuid", uuid);
        } catch (Exception ignored) {
        }
        return json;
    }
}
