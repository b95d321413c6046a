/*
 * Holds one discovered TV as a mutable bean that Android can pass between components as a Parcel.
 * writeToParcel and the Parcel constructor form a pair: scalar fields come first in a fixed order,
 * then the link map as a count followed by that many type and ServiceInfo pairs. Links are added
 * one per type through putServiceInfo, and the map is exposed live through getServiceMap. getHost
 * and getDeviceId are derived views, of ip and of uid falling back to uuid.
 */
package com.ixvotro.sdk.source.browse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvotro.sdk.source.browse.info.ServiceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One TV: what discovery found of it and the links it offers, keyed by link type.
 */
public class ZenlerenDevice implements Parcelable {
    private String name;
    private String ip;
    private int port;
    private String uid;
    private String uuid;
    private String model;
    private String packageId;
    private int sourceType;
    private boolean connected;
    /**
     * At most one ServiceInfo per link type, since putting a type again replaces the earlier
     * entry; the map is created here and never reassigned, so it is never null.
     */
    private Map<Integer, ServiceInfo> serviceMap = new HashMap<>();

    public ZenlerenDevice() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, so adding or reordering a field needs the
     * same change in both, or every later value is read from the wrong place.
     */
    protected ZenlerenDevice(Parcel in) {
        name = in.readString();
        ip = in.readString();
        port = in.readInt();
        uid = in.readString();
        uuid = in.readString();
        model = in.readString();
        packageId = in.readString();
        sourceType = in.readInt();
        connected = in.readByte() != 0;
        // The count written first drives the loop: 2 reads two key and ServiceInfo pairs, while 0
        // leaves the map empty.
        for (int n = in.readInt(); n > 0; n--) {
            serviceMap.put(in.readInt(), in.readParcelable(ServiceInfo.class.getClassLoader()));
        }
    }

    public static final Creator<ZenlerenDevice> CREATOR = new Creator<ZenlerenDevice>() {
        @Override
        public ZenlerenDevice createFromParcel(Parcel in) {
            return new ZenlerenDevice(in);
        }

        @Override
        public ZenlerenDevice[] newArray(int size) {
            return new ZenlerenDevice[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(ip);
        dest.writeInt(port);
        dest.writeString(uid);
        dest.writeString(uuid);
        dest.writeString(model);
        dest.writeString(packageId);
        dest.writeInt(sourceType);
        // Parcel has no boolean write here, so true goes out as byte 1 and the reader counts any
        // non-zero byte as true.
        dest.writeByte(connected ? (byte) 1 : (byte) 0);
        // HashMap iteration order is not fixed, but each pair carries its own key, so the map is
        // rebuilt correctly in any order.
        dest.writeInt(serviceMap.size());
        for (Map.Entry<Integer, ServiceInfo> e : serviceMap.entrySet()) {
            dest.writeInt(e.getKey());
            dest.writeParcelable(e.getValue(), flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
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

    /**
     * The address to reach the TV at: the same as its ip.
     */
    public String getHost() {
        return ip;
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

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The id reports name the TV by: its uid, else its uuid.
     */
    public String getDeviceId() {
        // uid "a" with uuid "b" gives "a"; a null uid gives "b". An empty uid is not null, so it
        // is still returned.
        return uid != null ? uid : uuid;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * The package id of the receiver app the TV runs for its own link.
     */
    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Returns the map itself, so a caller's changes alter this device and what a later
     * writeToParcel sends.
     */
    public Map<Integer, ServiceInfo> getServiceMap() {
        return serviceMap;
    }

    public void putServiceInfo(int type, ServiceInfo info) {
        serviceMap.put(type, info);
    }

    @Override
    public String toString() {
        // Lists only the link types, not their ServiceInfo values.
        return "ZenlerenDevice{name=" + name + ", ip=" + ip + ", services=" + serviceMap.keySet() + "}";
    }
}
