/*
 * Holds one row of a file list: display strings for name, size, time and total length, a folder
 * flag, an icon, menu and selection flags for the list UI, and metadata strings such as mask,
 * thumbnail URL, permission, MIME type and path. Every member is a plain field with a getter and a
 * setter, so no call order is needed. Strings and the icon stay null until set. The public string
 * constants are key names that this class never reads itself.
 */
package com.lenovo.homecloudpad.content;

import android.graphics.drawable.Drawable;

import java.io.File;

public class FileListAdatperData {

	/**
	 * 类型分为2种，FILE有需要显示文件大小，FOLDER不需要显示文件大小
	 */
	private boolean isFolder;

	/**
	 * 文件名
	 */
	private String fileName;

	/**
	 * 文件大小
	 */
	private String fileSize;

	/**
	 * 文件更改时间
	 */
	private String fileTime;

	/***
	 * 文件总大小
	 */
	private String fileLength;
	/**
	 * logo图标
	 */
	private Drawable logoDrawable;
	/**
	 * 弹出menu控制变量，true显示menu，false隐藏
	 */
	private boolean isShowMenu = false;
	/**
	 * 选中时显示checkbox，选中为true，未选中为false
	 */
	private boolean isSelected = false;

	private File file;

	/**
	 * mTime is kept apart from fileTime, and fileLength apart from fileSize. Setting one of a pair
	 * never updates the other, so a caller must fill whichever one the reader expects.
	 */
	private String mTime;
	private String mask;
	private String thumburl;

	private String permission;

	private String mimetype;

	private String path;

	/**
	 * These values are compared as exact literals by any lookup that uses the constants. Changing
	 * a value here changes every such lookup, so the values must stay exactly as written.
	 */
	public static final String NAME = "name";
	public static final String SIZE = "size";
	public static final String MTIME = "mtime";
	public static final String MASK = "mask";
	public static final String THUMBURL = "thumburl";
	public static final String TYPE = "type";
	public static final String MINETYPE = "mintype";
	public static final String PERMISSION = "permissions";

	@Override
	public String toString() {
		// Prints all fifteen fields in one line. Null strings show as "null", and logoDrawable and
		// file print through their own toString.
		return "FileListAdatperData [fileLength=" + fileLength + ", isFolder="
				+ isFolder + ", fileName=" + fileName + ", fileSize="
				+ fileSize + ", fileTime=" + fileTime + ", logoDrawable="
				+ logoDrawable + ", isShowMenu=" + isShowMenu
				+ ", isSelected=" + isSelected + ", file=" + file + ", mTime="
				+ mTime + ", mask=" + mask + ", thumburl=" + thumburl
				+ ", mimetype=" + mimetype + ", path=" + path + ", permission="
				+ permission + "]";
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getThumburl() {
		return thumburl;
	}

	public void setThumburl(String thumburl) {
		this.thumburl = thumburl;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isShowMenu() {
		return isShowMenu;
	}

	public void setShowMenu(boolean isShowMenu) {
		this.isShowMenu = isShowMenu;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getFileTime() {
		return fileTime;
	}

	public void setFileTime(String fileTime) {
		this.fileTime = fileTime;
	}

	public Drawable getLogoDrawable() {
		return logoDrawable;
	}

	public void setLogoDrawable(Drawable logoDrawable) {
		this.logoDrawable = logoDrawable;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getmTime() {
		return mTime;
	}

	public void setmTime(String mTime) {
		this.mTime = mTime;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileLength() {
		return fileLength;
	}

	public void setFileLength(String fileLength) {
		this.fileLength = fileLength;
	}

}
