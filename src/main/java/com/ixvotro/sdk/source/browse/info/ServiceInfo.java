package com.ixvotro.sdk.source.browse.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One link a TV offers, under its key: 1 the TV's own link, 3 DLNA, 4 IM. Its extras are the
 * strings discovery found (ports, versions, locations, the TV's maker).
 */
public class ServiceInfo implements Parcelable {
    private int type;
    private int protocol;
    private String name;
    private String ip;
    private String host;
    private int port;
    private String uid;
    private String address;
    private Map<String, String> extras = new HashMap<>();
    public boolean enabled;

    public ServiceInfo(int type, int protocol) {
        this.type = type;
        this.protocol = protocol;
    }

    /**
     * A TV added by its address and port.
     */
    public ServiceInfo(String ip, int port, int type) {
        this(type, 0);
        this.ip = ip;
        this.host = ip;
        this.port = port;
    }

    /**
     * A TV added by an address or pin code, to be looked up.
     */
    public ServiceInfo(String address) {
        this.address = address;
    }

    protected ServiceInfo(Parcel in) {
        type = in.readInt();
        protocol = in.readInt();
        name = in.readString();
        ip = in.readString();
        host = in.readString();
        port = in.readInt();
        uid = in.readString();
        address = in.readString();
        in.readMap(extras, String.class.getClassLoader());
        enabled = in.readByte() != 0;
    }

    public static final Creator<ServiceInfo> CREATOR = new Creator<ServiceInfo>() {
        @Override
        public ServiceInfo createFromParcel(Parcel in) {
            return new ServiceInfo(in);
        }

        @Override
        public ServiceInfo[] newArray(int size) {
            return new ServiceInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(protocol);
        dest.writeString(name);
        dest.writeString(ip);
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeString(uid);
        dest.writeString(address);
        dest.writeMap(extras);
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return type;
    }

    public int getProtocol() {
        return protocol;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "ServiceInfo{type=" + type + ", name=" + name + ", ip=" + ip + ", port=" + port + ", extras=" + extras + "}";
    }
}
