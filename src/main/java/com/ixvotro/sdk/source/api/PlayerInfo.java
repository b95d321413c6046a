/*
 * Holds the settings for one playback request, such as target device, session, url or path,
 * volume, duration, flags and extras, and moves them across process boundaries as an Android
 * Parcelable. writeToParcel and the Parcel constructor must handle fields in exactly the same
 * order and encoding, because a Parcel stores values without field names. Booleans travel as
 * single bytes. getByKey exposes some string and boolean fields through fixed integer keys. The
 * launch intent is kept only in memory and is never written to the parcel.
 */
package com.ixvotro.sdk.source.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.media.MediaBuilder;
import com.ixvotro.sdk.source.media.MediaInfo;
import com.ixvotro.sdk.source.media.Session;
import com.ixvotro.sdk.source.browse.model.ItemInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;

import java.util.ArrayList;

public class PlayerInfo implements Parcelable, ItemInfo {
    private ZenlerenDevice item;
    private Session session;
    private String name;
    private String url;
    private int volume;
    private int duration;
    /**
     * Stays -1 until assigned; in this class only the Parcel constructor sets queueIndex and
     * playIndex, so a newly built instance reports -1 from both getters.
     */
    private int queueIndex = -1;
    private int playIndex = -1;
    private boolean looping =false;
    private String label;
    /**
     * Starts true, so a new instance auto-plays unless setFlags(false, ...) clears it.
     */
    private boolean autoPlay = true;
    private String path;
    /**
     * Stays -1 until setSourceType is called.
     */
    private int sourceType = -1;
    private MediaBuilder config;
    private SparseArray<String> extras;
    private ArrayList<String> tags = new ArrayList<>();
    private MediaInfo settings;
    private boolean seekable;
    private boolean visible = false;
    private String title;
    private boolean ready = false;
    private Uri uri;
    /**
     * Starts true. Like seekable, visible, ready, fullScreen and repeat, it has no setter here; it
     * changes only through the Parcel constructor and is read through getByKey.
     */
    private boolean enabled = true;
    private boolean repeat;
    /**
     * Not written by writeToParcel, so an instance rebuilt from a Parcel has a null launch intent.
     */
    private Intent launchIntent;
    private boolean fullScreen;

    /**
     * Only this constructor creates settings itself and sets its option type to 1; the Parcel path
     * takes settings, options included, from the parcel.
     */
    public PlayerInfo() {
        settings = new MediaInfo();
        settings.getOptions().setType(1);
    }

    /**
     * Reads fields in the order writeToParcel writes them, so adding, removing or moving a field
     * in one method but not the other shifts every later read. Any exception is logged and
     * swallowed. Fields read before the failure keep their parcel values, and the rest keep their
     * initializer defaults, e.g. queueIndex -1 and autoPlay true.
     */
    protected PlayerInfo(Parcel in) {
        try {
            item = in.readParcelable(ZenlerenDevice.class.getClassLoader());
            session = in.readParcelable(Session.class.getClassLoader());
            name = in.readString();
            url = in.readString();
            volume = in.readInt();
            duration = in.readInt();
            queueIndex = in.readInt();
            playIndex = in.readInt();
            // Any nonzero byte reads as true, matching the 1/0 bytes writeToParcel emits.
            looping = in.readByte() != 0;
            label = in.readString();
            autoPlay = in.readByte() != 0;
            path = in.readString();
            config = in.readParcelable(MediaBuilder.class.getClassLoader());
            sourceType = in.readInt();
            extras = in.readSparseArray(String.class.getClassLoader());
            tags = in.createStringArrayList();
            settings = in.readParcelable(MediaInfo.class.getClassLoader());
            seekable = in.readByte() != 0;
            visible = in.readByte() != 0;
            title = in.readString();
            ready = in.readByte() != 0;
            uri = in.readParcelable(Uri.class.getClassLoader());
            enabled = in.readByte() != 0;
            fullScreen = in.readByte() != 0;
            repeat = in.readByte() != 0;
        } catch (Exception e) {
            Logger.error("ZenlerenPlayerInfo",e);
        }
    }

    /**
     * Parcelable requires this static CREATOR; Parcel uses it to rebuild single instances and
     * arrays when unmarshalling.
     */
    public static final Creator<PlayerInfo> CREATOR = new Creator<PlayerInfo>() {
        @Override
        public PlayerInfo createFromParcel(Parcel in) {
            return new PlayerInfo(in);
        }

        @Override
        public PlayerInfo[] newArray(int size) {
            return new PlayerInfo[size];
        }
    };

    public int getPlayIndex() {
        return playIndex;
    }

    public void setLaunchIntent(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

    public void setItem(ZenlerenDevice item) {
        this.item = item;
    }


    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Maps each fixed key to one field and returns it boxed, as a String for label and title and
     * as a Boolean for the rest. For example, getByKey(1048592) yields seekable. Any other key
     * returns null, and args is ignored.
     */
    public Object getByKey(int keyId, Object... args) {
        if(65542==keyId){
            return this.label;
        }

        if (1048592 == keyId) {
            return this.seekable;
        }

        if(1048600 == keyId){
            return this.autoPlay;
        }
        if(1048601==keyId){
            return this.title;
        }
        if(1048610==keyId){
            return this.visible;
        }
        if(1048625==keyId){
            return this.ready;
        }
        if(1048632==keyId){
            return this.enabled;
        }
        if(1048658==keyId){
            return this.fullScreen;
        }

        if(1048673==keyId){
            return this.repeat;
        }
        return null;
    }

    /**
     * Sets both flags at once; to change only one, pass the current value of the other, e.g.
     * setFlags(false, isLooping()).
     */
    public void setFlags(boolean autoPlay, boolean looping) {
        this.autoPlay = autoPlay;
        this.looping = looping;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public Intent getLaunchIntent() {
        return launchIntent;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }


    public void setName(String name) {
        this.name = name;
    }

    public ZenlerenDevice getItem() {
        return item;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }


    /**
     * Returning 0 declares that the parcel contents include no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public Uri getUri() {
        return uri;
    }

    public String getUrl() {
        return url;
    }

    public int getSourceType() {
        return sourceType;
    }

    public MediaBuilder getConfig() {
        return config;
    }

    public SparseArray<String> getExtras() {
        return extras;
    }

    public MediaInfo getSettings() {
        return settings;
    }

    public int getQueueIndex() {
        return queueIndex;
    }

    public int getVolume() {
        return volume;
    }

    public int getDuration() {
        return duration;
    }

    public String getName() {
        return name;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * Must mirror the Parcel constructor's read order field for field; launchIntent is not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.item, flags);
        dest.writeParcelable(this.session, flags);
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeInt(this.volume);
        dest.writeInt(this.duration);
        dest.writeInt(this.queueIndex);
        dest.writeInt(this.playIndex);
        dest.writeByte(this.looping ? (byte) 1 : (byte) 0);
        dest.writeString(this.label);
        dest.writeByte(this.autoPlay ? (byte) 1 : (byte) 0);
        dest.writeString(this.path);
        dest.writeParcelable(this.config, flags);
        dest.writeInt(this.sourceType);
        dest.writeSparseArray(this.extras);
        dest.writeStringList(this.tags);
        dest.writeParcelable(this.settings, flags);
        dest.writeByte(this.seekable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
        dest.writeByte(this.ready ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.uri, flags);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.fullScreen ? (byte) 1 : (byte) 0);
        dest.writeByte(this.repeat ? (byte) 1 : (byte) 0);
    }
}
