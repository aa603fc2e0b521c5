/*
 * Describes one media item: strings for bookmark, URL, title, metadata, thumbnail, dates, author,
 * album, ids, types and MIME type, plus duration, size, index and dimensions. It can be sent
 * through an Android Parcel. The menu flag is stored as an int but exposed as a boolean.
 * writeToParcel writes all 21 fields in a fixed order and CREATOR reads them back in that same
 * order, so a new field must be added at the same position in both. MusicArtistData extends this
 * class.
 */
package com.lenovo.homecloudpad.content;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaDataM implements Parcelable {

	private String bookmark;
	private String url;
	private String title;
	private String metadata;
	private String thumbnail;
	/**
	 * durationStr is a display string kept apart from the numeric duration. Setting one does not
	 * update the other.
	 */
	private String durationStr;
	private String date;
	private String extension;
	private String author;
	private String album;
	private String objectId;
	private String objType;
	private String nodeType;
	private long duration;
	private long size;
	private int index;
	private int width;
	private int height;
	// 1 when the menu is shown, 0 otherwise
	private int showMenu;
	private int internet = 0;
	private String mimeType;

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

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

	public String getTitle() {
		return title;
	}

	/**
	 * The parameter is called name but is stored into title.
	 */
	public void setTitle(String name) {
		this.title = name;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getDurationStr() {
		return durationStr;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setDurationStr(String durationStr) {
		this.durationStr = durationStr;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isShowMenu() {
		// Any stored value other than 1 reads as false. In the shown code, only setShowMenu and
		// createFromParcel write this field.
		return showMenu==1;
	}

	public void setShowMenu(boolean isShowMenu) {
		// Encodes true as 1 and false as 0. This encoding is what writeToParcel copies as a raw
		// int.
		this.showMenu = isShowMenu?1:0;
	}

	public int getInternet() {
		return internet;
	}

	public void setInternet(int internet) {
		this.internet = internet;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The write order differs from the declaration order: metadata comes before title, and
		// extension comes after nodeType. CREATOR mirrors this order exactly. A Parcel carries no
		// field names, so a mismatch would shift values into the wrong fields without any error.
		parcel.writeString(bookmark);
		parcel.writeString(url);
		parcel.writeString(metadata);
		parcel.writeString(title);
		parcel.writeString(thumbnail);
		parcel.writeString(durationStr);
		parcel.writeString(date);
		parcel.writeString(author);
		parcel.writeString(album);
		parcel.writeString(objectId);
		parcel.writeString(objType);
		parcel.writeString(nodeType);
		parcel.writeString(extension);
		parcel.writeLong(duration);
		parcel.writeLong(size);
		parcel.writeInt(index);
		parcel.writeInt(width);
		parcel.writeInt(height);
		parcel.writeInt(showMenu);
		parcel.writeInt(internet);
		parcel.writeString(mimeType);
	}

	public static final Parcelable.Creator<MediaDataM> CREATOR = new Parcelable.Creator<MediaDataM>() {

		@Override
		public MediaDataM createFromParcel(Parcel parcel) {
			// Starts from the default constructor, then assigns the private fields directly. This
			// works because the anonymous class is nested inside MediaDataM.
			MediaDataM data = new MediaDataM();
			data.bookmark = parcel.readString();
			data.url = parcel.readString();
			data.metadata = parcel.readString();
			data.title = parcel.readString();
			data.thumbnail = parcel.readString();
			data.durationStr = parcel.readString();
			data.date = parcel.readString();
			data.author = parcel.readString();
			data.album = parcel.readString();
			data.objectId = parcel.readString();
			data.objType = parcel.readString();
			data.nodeType = parcel.readString();
			data.extension = parcel.readString();
			data.duration = parcel.readLong();
			data.size = parcel.readLong();
			data.index = parcel.readInt();
			data.width = parcel.readInt();
			data.height = parcel.readInt();
			data.showMenu = parcel.readInt();
			data.internet = parcel.readInt();
			data.mimeType = parcel.readString();
			return data;
		}

		@Override
		public MediaDataM[] newArray(int i) {
			return new MediaDataM[i];
		}

	};

}
