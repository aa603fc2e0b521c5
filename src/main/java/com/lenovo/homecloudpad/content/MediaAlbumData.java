/*
 * Describes one media album entry for a list: bookmark, URL, name, item count, play type, cover
 * URL, artist name, object id, an internet flag and a menu flag. All members are plain fields with
 * getters and setters. The strings stay null until set and the counts start at 0.
 */
package com.lenovo.homecloudpad.content;

public class MediaAlbumData {

	private String bookmark;
	private String url;
	private String name;
	private int num;
	private int playType;
	private String coverUrl;

	private String artName;

	private String objID;

	/**
	 * Starts at 0. setInternet stores any int without a range check.
	 */
	private int internet = 0;
	
	/**
	 * 弹出menu控制变量，true显示menu，false隐藏
	 */
	private boolean isShowMenu = false;
	
	public String getBookmark() {
		return bookmark;
	}

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getPlayType() {
		return playType;
	}

	public void setPlayType(int playType) {
		this.playType = playType;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getArtName() {
		return artName;
	}

	public void setArtName(String artName) {
		this.artName = artName;
	}

	public String getObjID() {
		return objID;
	}

	public void setObjID(String objID) {
		this.objID = objID;
	}

	public int getInternet() {
		return internet;
	}

	public void setInternet(int internet) {
		this.internet = internet;
	}
	
	public boolean isShowMenu() {
		return isShowMenu;
	}

	public void setShowMenu(boolean isShowMenu) {
		this.isShowMenu = isShowMenu;
	}
}
