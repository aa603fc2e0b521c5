/*
 * Groups picture albums under one year string, along with an object id. The album list is held by
 * reference, so changes made through getmAlbumList affect this object. The list is null until set.
 */
package com.lenovo.homecloudpad.content;

import java.util.ArrayList;

public class PictureTimeLine {
	private String year;
	private ArrayList<PictureTimeAlbumData> mAlbumList;
	private String objID;
	
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public ArrayList<PictureTimeAlbumData> getmAlbumList() {
		return mAlbumList;
	}
	public void setmAlbumList(ArrayList<PictureTimeAlbumData> mAlbumList) {
		this.mAlbumList = mAlbumList;
	}
	public String getObjID() {
		return objID;
	}
	public void setObjID(String objID) {
		this.objID = objID;
	}
	
}
