/*
 * Describes one video of the tablet's media for an upload list: id, videoName, duration text,
 * size, src, a decoded image and a selected flag.
 */
package com.lenovo.homecloudpad.content;

import android.graphics.Bitmap;

/**
 * A video of the tablet's media offered for upload.
 */
public class UpLoadVideoData {

	private long id;
	private String videoName;
	private String videoLong;// duration as "m:ss"
	private String size;
	private String src;
	/**
	 * A decoded Bitmap held by reference, so its pixels stay in memory while this entry is
	 * reachable.
	 */
	private Bitmap image;
	/**
	 * Starts false, so a new entry is unselected until setSelected(true).
	 */
	private boolean selected;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getVideoLong() {
		return videoLong;
	}

	public void setVideoLong(String videoLong) {
		this.videoLong = videoLong;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
