/*
 * Holds a network interface name and MAC address, and carries both across Android process
 * boundaries as a Parcelable.
 */
package com.lenovo.meplus.deviceservice;

import android.os.Parcel;
import android.os.Parcelable;

public class MacsInfo implements Parcelable {
	private String interfaceName;
	private String macAddress;
	
	/**
	 * Rebuilds instances from a parcel during Android unmarshalling; newArray supplies typed
	 * arrays of the requested size.
	 */
	public static final Parcelable.Creator<MacsInfo> CREATOR = new Parcelable.Creator<MacsInfo>() {
        public MacsInfo createFromParcel(Parcel in) {
           return new MacsInfo(in);
        }

        public MacsInfo[] newArray(int size) {
            return new MacsInfo[size];
        }
    };

	public MacsInfo() {}

	public MacsInfo(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		// Only strings are written, no file descriptors, so no special content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel, which reads interface name then MAC address.
		dest.writeString(interfaceName);
		dest.writeString(macAddress);
	}
	
	public void setInterface(String str) {
		interfaceName = str;
	}
	
	public String getInterface() {
		return interfaceName;
	}
	
	public void setMacAddress(String str) {
		macAddress = str;
	}
	
	public String getMacAddress() {
		return macAddress;
	}

	private void readFromParcel(Parcel in) {
		interfaceName = in.readString();
		macAddress = in.readString();
	}
}
