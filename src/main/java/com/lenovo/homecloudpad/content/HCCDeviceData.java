/*
 * Describes one discovered device (id, name, IP, UPnP id, type) with its connection flag, network
 * kind, enabled status and a stored max age. It can be passed between Android components as a
 * Parcelable or serialized. Identity is by id alone: equals and hashCode use only id, so two
 * objects with the same id count as one in sets and maps whatever their other fields hold.
 * writeToParcel and CREATOR must handle the fields in the same order.
 */
package com.lenovo.homecloudpad.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class HCCDeviceData implements Parcelable,Serializable{

	/**
	 * INTERNET and LOCAL_NETWORK are values for netType, and OFFLINE and ONLINE are values for
	 * status. The two pairs share the numbers 0 and 1, so a raw int does not tell which field it
	 * came from.
	 */
	public final static int INTERNET = 0;
	public final static int LOCAL_NETWORK = 1;
	public final static int OFFLINE = 0;
	public final static int ONLINE = 1;
	
	private String deviceType;
	private String id;
	private String name;
	private String ip;
	private String upnpId;
	private boolean isConnected;
	private int netType;//远程还是本地
	private int status;//是否启用
	private long maxAge;
	
	/**
	 * The empty constructor leaves netType and status at 0, which is INTERNET and OFFLINE. The
	 * four-argument constructor sets LOCAL_NETWORK and ONLINE instead.
	 */
	public HCCDeviceData(){}
	
	public HCCDeviceData(String id, String name, String ip, String upnpId){
		this.id = id;
		this.name = name;
		this.ip = ip;
		this.upnpId = upnpId;
		netType = LOCAL_NETWORK;
		status = ONLINE;
	}
	public int getNetType() {
		return  netType;
	}
	public void setNetType(int netType) {
		this.netType = netType;
	}
	public int getStatus() {
		return  status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getDeviceType() {
		return  deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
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
	public String getUpnpId() {
		return upnpId;
	}
	public void setUpnpId(String upnpId) {
		this.upnpId = upnpId;
	}
	public boolean isConnected() {
		return isConnected;
	}
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	
	/**
	 * Returns the value last passed to tickdog, or 0 if tickdog was never called.
	 */
	public long checkdog() {
		return maxAge;
	}

	public void tickdog(long max_age) {
		maxAge = max_age;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof HCCDeviceData && id.equals(((HCCDeviceData)o).getId())) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// A null id hashes to 0. Hashing only id keeps this in line with equals, which also
		// compares only id.
		return id == null ? 0 : id.hashCode();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The order is two ints, five strings, the boxed boolean, then the long. createFromParcel
		// reads them back in exactly this order.
		parcel.writeInt(netType);
		parcel.writeInt(status);
		parcel.writeString(deviceType);
		parcel.writeString(id);
		parcel.writeString(name);
		parcel.writeString(ip);
		parcel.writeString(upnpId);
		// writeValue stores the boolean with a type tag, so it has to be read back with readValue
		// and cast to Boolean.
		parcel.writeValue(isConnected);
		parcel.writeLong(maxAge);
		
	}
	
	public static final Parcelable.Creator<HCCDeviceData> CREATOR = new Parcelable.Creator<HCCDeviceData>() {

		@Override
		public HCCDeviceData createFromParcel(Parcel parcel) {
			HCCDeviceData data = new HCCDeviceData();
			data.netType = parcel.readInt();
			data.status = parcel.readInt();
			data.deviceType = parcel.readString();
			data.id = parcel.readString();
			data.name = parcel.readString();
			data.ip = parcel.readString();
			data.upnpId = parcel.readString();
			data.isConnected = (Boolean) parcel.readValue(null);
			data.maxAge = parcel.readLong();
			return data;
		}

		@Override
		public HCCDeviceData[] newArray(int i) {
			return new HCCDeviceData[i];
		}

	};
}
