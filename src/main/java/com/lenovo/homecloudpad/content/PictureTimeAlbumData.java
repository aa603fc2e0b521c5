package com.lenovo.homecloudpad.content;

/**
 * One month of pictures in the by-date view: its "year-month" time, picture count, cover URL,
 * and the bookmark (local) or object id (net) that opens it.
 */
public class PictureTimeAlbumData {
	private String bookmark;
	private String time;
	private int num;
	private String url;
	private int index;
	private String objID;

	public String getBookmark() {
		return bookmark;
	}

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Position of the year (local) or of the month entry (net) it was read from.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public String getObjID() {
		return objID;
	}

	public void setObjID(String objID) {
		this.objID = objID;
	}
}
