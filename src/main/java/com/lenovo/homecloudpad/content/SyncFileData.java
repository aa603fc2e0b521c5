package com.lenovo.homecloudpad.content;

/**
 * One entry of the sync folder, local or on the box, with its path relative to the sync root.
 */
public class SyncFileData {

	private String status;// "none", "add", "update", "del"
	private String filepath;
	private String size;
	private String type;// "1" folder, "0" file
	private String mtime;// epoch milliseconds
	private String lock;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMtime() {
		return mtime;
	}

	public void setMtime(String mtime) {
		this.mtime = mtime;
	}

	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}
}
