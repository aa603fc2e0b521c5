/*
 * Holds one Wi-Fi list entry: network name, state text, signal strength, hardware address, a
 * connection code and a progress value. All are plain fields with getters and setters, and none of
 * the setters checks its input.
 */
package com.lenovo.homecloudpad.content;

public class WifiData {
	
	/**
	 * These are values for wifiConnected. A new object starts at 0, which matches neither
	 * constant.
	 */
	public static final int WIFI_CURRENT_CONNECTED = 2;
	public static final int WIFI_SAVED = 1;

	private String wifiName;// wifi名字
	private String wifiState;// wifi状态
	private int wifiSignal;// wifi信号强度
	private String hwaddr;
	private int wifiConnected;
	private int wifiProgressbar;// wifi连接进度条
	
	@Override
	public String toString() {
		// Prints five of the six fields and leaves out hwaddr.
		return "WifiData [wifiName=" + wifiName + ", wifiState=" + wifiState
				+ ", wifiSignal=" + wifiSignal + ", wifiConnected="
				+ wifiConnected + ", wifiProgressbar=" + wifiProgressbar + "]";
	}

	public String getWifiName() {
		return wifiName;
	}

	public void setWifiName(String wifiName) {
		this.wifiName = wifiName;
	}

	public String getWifiState() {
		return wifiState;
	}

	public void setWifiState(String wifiState) {
		this.wifiState = wifiState;
	}

	public int getWifiSignal() {
		return wifiSignal;
	}

	public void setWifiSignal(int wifiSignal) {
		this.wifiSignal = wifiSignal;
	}

	public String getHwaddr() {
		return hwaddr;
	}

	public void setHwaddr(String hwaddr) {
		this.hwaddr = hwaddr;
	}

	public int getWifiConnected() {
		return wifiConnected;
	}

	public void setWifiConnected(int wifiConnected) {
		this.wifiConnected = wifiConnected;
	}

	public int getWifiProgressbar() {
		return wifiProgressbar;
	}

	public void setWifiProgressbar(int wifiProgressbar) {
		this.wifiProgressbar = wifiProgressbar;
	}

}
