package com.lenovo.meplus.deviceservice;

/**
 * Space of the user's box, as the "cup" service reports it.
 */
public class BoxInfo {
	private long totalSpace;
	private long freeSpace;

	public void setTotalSpace(long totalSpace) {
		this.totalSpace = totalSpace;
	}

	public void setFreeSpace(long freeSpace) {
		this.freeSpace = freeSpace;
	}
}
