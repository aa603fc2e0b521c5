package com.lenovo.homecloudpad.content;

/**
 * One transfer task: a row of the taskdownload table. flag 1 download, 2 upload, 3 album backup,
 * 4 sync upload, 5 sync download, 6 share download.
 */
public class TaskFileData {

	private String fileName;
	private long fileSize;
	private String fileType;
	private int flag;
	private String pause;// "1" may run, "0" paused
	private String status = "1";// "1" ok (a new task runs), "0" failed
	private long transmissionSize;// bytes already moved
	private String uri;// path on the box
	private String src;// local file of an upload, local target folder of a download
	private String lastModifyTime;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getPause() {
		return pause;
	}

	public void setPause(String pause) {
		this.pause = pause;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getTransmissionSize() {
		return transmissionSize;
	}

	public void setTransmissionSize(long transmissionSize) {
		this.transmissionSize = transmissionSize;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(String lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}
}
