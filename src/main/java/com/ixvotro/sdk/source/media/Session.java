/*
 * Holds the id of a cast session and moves it between components as a Parcelable with a single
 * string field.
 */
package com.ixvotro.sdk.source.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The cast session a playback request belongs to.
 */
public class Session implements Parcelable {
    private String id;

    /**
     * This is the only constructor, and it reads from a Parcel, so outside subclasses a Session is
     * made through CREATOR.
     */
    protected Session(Parcel in) {
        id = in.readString();
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
