/*
 * Holds display data for one media device entry: a bookmark, a name, an online icon and a device
 * icon as ListUI.StockIcon values, and a device icon URL. All are plain fields with getters and
 * setters, and each stays null until set.
 */
package com.lenovo.homecloudpad.content;

import com.lenovo.homecloudpad.twonky.ListUI;

public class TwonkyDeviceData {
	private String bookmark;
	private String deviceName;
	private ListUI.StockIcon onlineIcon;
	private ListUI.StockIcon deviceIcon;
	/**
	 * Kept apart from deviceIcon, so a caller can set a remote icon URL and a stock icon
	 * independently.
	 */
	private String deviceIconUrl;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public ListUI.StockIcon getOnlineIcon() {
		return onlineIcon;
	}

	public void setOnlineIcon(ListUI.StockIcon onlineIcon) {
		this.onlineIcon = onlineIcon;
	}

	public ListUI.StockIcon getDeviceIcon() {
		return deviceIcon;
	}

	public void setDeviceIcon(ListUI.StockIcon deviceIcon) {
		this.deviceIcon = deviceIcon;
	}

	public String getBookmark() {
		return bookmark;
	}

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	public String getDeviceIconUrl() {
		return deviceIconUrl;
	}

	public void setDeviceIconUrl(String deviceIconUrl) {
		this.deviceIconUrl = deviceIconUrl;
	}

}
