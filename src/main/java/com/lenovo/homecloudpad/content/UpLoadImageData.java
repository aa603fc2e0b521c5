/*
 * Describes one picture of the tablet's media for an upload list: id, file name, size, src,
 * thumbnail path, a decoded bitmap and a checked flag.
 */
package com.lenovo.homecloudpad.content;

import android.graphics.Bitmap;

/**
 * A picture of the tablet's media offered for upload.
 */
public class UpLoadImageData {

	private long id;
	private String fileName;
	private String size;
	private String src;
	private String thumbnailPath;
	/**
	 * Held by reference, so the decoded pixels stay in memory while this entry is reachable;
	 * thumbnailPath is a separate path string.
	 */
	private Bitmap bitmap;
	private boolean checked;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
