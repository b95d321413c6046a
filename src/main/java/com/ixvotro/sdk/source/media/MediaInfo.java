/*
 * Describes one playback request: path, type, session, source type, user, uuid and an options
 * type. It travels as a Parcelable and goes to the receiver as a flat JSON object built by toJson.
 * The nested Options is created once and reached through getOptions, so callers change its type in
 * place.
 */
package com.ixvotro.sdk.source.media;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Settings sent to a receiver along with a playback request, with its options.
 */
public class MediaInfo implements Parcelable {
    private String path;
    private int type;
    private String sessionId;
    /**
     * Stays -1 until setSourceType is called, so an unset source type appears as "st":-1 in the
     * JSON and is written as -1 to the parcel.
     */
    private int sourceType = -1;
    private String userId;
    private String uuid;
    private final Options options = new Options();

    public static class Options {
        private int type;

        public void setType(int type) {
            this.type = type;
        }
    }

    public MediaInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, ending with the options
     * type, so both methods must change together.
     */
    protected MediaInfo(Parcel in) {
        path = in.readString();
        type = in.readInt();
        sessionId = in.readString();
        sourceType = in.readInt();
        userId = in.readString();
        uuid = in.readString();
        options.type = in.readInt();
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(type);
        dest.writeString(sessionId);
        dest.writeInt(sourceType);
        dest.writeString(userId);
        dest.writeString(uuid);
        dest.writeInt(options.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Options getOptions() {
        return options;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A request with path "a.mp4", type 2 and nothing else set gives
            // {"path":"a.mp4","type":2,"st":-1,"opt":0}, because put drops the null strings. If a
            // put throws, every key after it in the chain is missing.
            json.put("path", path).put("type", type).put("sid", sessionId).put("st", sourceType)
                    .put("uid", userId).put("uuid", uuid).put("opt", options.type);
        } catch (Exception ignored) {
        }
        return json;
    }
}
