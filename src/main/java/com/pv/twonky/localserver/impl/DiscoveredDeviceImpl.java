/*
 * Builds a discovered device from one newline-separated text record and exposes its fields through
 * read-only getters.
 */
package com.pv.twonky.localserver.impl;

import com.pv.twonky.localserver.ClientDevice;

public class DiscoveredDeviceImpl implements ClientDevice.DiscoveredDevice {

	private String mViewName;
	private String mIp;
	private String mMac;
	private String mDeviceType;
	private String mId;
	private String mIcon;
	private String mIconMimeType;
	private String mFriendlyName;
	private boolean mIsEnabled;
	private boolean mHasDefaultView;
	private boolean mIsAggregationServer;

	public DiscoveredDeviceImpl(String deviceData) {
		// Needs at least eleven lines, and any extra lines are ignored. String.split drops
		// trailing empty strings, so a record whose last fields are empty has fewer pieces and is
		// rejected. A null argument throws NullPointerException.
		if (deviceData.split("\n").length < 11) {
			throw new IllegalArgumentException(
					"Invalid device data string: \"" + deviceData + "\".");
		}
		// Format: DEVICE_ID \n MAC \n IP \n IS_AGGREGATION \n DEVICE_ENABLED \n
		// DEVICE_TYPE \n DEVICE_ICON \n ICON_MIME \n VIEW_NAME \n
		// HAS_DEFAULT_VIEW \n FRIENDLY_NAME

		String[] records = deviceData.split("\n");
		mId = records[0];
		mMac = records[1];
		mIp = records[2];
		// A flag is true only for the exact lowercase text "true"; "TRUE", "1" or an empty field
		// all give false.
		mIsAggregationServer = records[3].equals("true");
		mIsEnabled = records[4].equals("true");
		mDeviceType = records[5];
		mIcon = records[6];
		mIconMimeType = records[7];
		mViewName = records[8];
		// Index 9 comes before the friendly name at index 10, following the field order in the
		// format comment above.
		mHasDefaultView = records[9].equals("true");
		mFriendlyName = records[10];
	}

	public String getDeviceType() {
		return mDeviceType;
	}

	public String getFriendlyName() {
		return mFriendlyName;
	}

	public String getIcon() {
		return mIcon;
	}

	public String getIconMimeType() {
		return mIconMimeType;
	}

	public String getDeviceId() {
		return mId;
	}

	public String getIpAddress() {
		return mIp;
	}

	public String getMacAddress() {
		return mMac;
	}

	public String getViewName() {
		return mViewName;
	}

	public boolean hasDefaultView() {
		return mHasDefaultView;
	}

	public boolean isAggregationServer() {
		return mIsAggregationServer;
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}
}
