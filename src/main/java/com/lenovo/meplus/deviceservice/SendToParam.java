/*
 * A plain holder of one transfer's values, read through getters; srcDeviceId, dstFilePath and url
 * are the only fields with setters, the rest are only read here.
 */
package com.lenovo.meplus.deviceservice;

/**
 * What a send-to task moves: the source and destination device, file and path, and how long to
 * wait for the task to be accepted.
 */
public class SendToParam {
	/**
	 * Fields start null or zero; no constructor sets them.
	 */
	private String srcDeviceId;
	private String srcFilePath;
	private String srcFileName;
	private String dstDeviceId;
	private String dstFilePath;
	private String dstFileName;
	private String dstType;
	private String transferType;
	private String url;
	private String fileHash;
	/**
	 * A long, so sizes above 2 GB fit.
	 */
	private long fileSize;
	private int timeOut;

	public String getSrcDeviceId() {
		return srcDeviceId;
	}

	public void setSrcDeviceId(String srcDeviceId) {
		this.srcDeviceId = srcDeviceId;
	}

	public String getSrcFilePath() {
		return srcFilePath;
	}

	public String getSrcFileName() {
		return srcFileName;
	}

	public String getDstDeviceId() {
		return dstDeviceId;
	}

	public String getDstFilePath() {
		return dstFilePath;
	}

	public void setDstFilePath(String dstFilePath) {
		this.dstFilePath = dstFilePath;
	}

	public String getDstFileName() {
		return dstFileName;
	}

	public String getDstType() {
		return dstType;
	}

	public String getTransferType() {
		return transferType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileHash() {
		return fileHash;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getTimeOut() {
		return timeOut;
	}
}
