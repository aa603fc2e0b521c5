/*
 * Holds one shared folder's title, path, type code and a selected flag, and travels as a
 * Parcelable. Both sides write and read the three strings and then the flag in one fixed order.
 */
package com.lenovo.homecloudpad.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One public folder of the box and the media type it is shared for ("A", "P", "M", "V", "m", "p",
 * "v"; "" when not shared).
 */
public class MediaDirData implements Parcelable {

	private String title;
	private String path;
	private String type = "";
	/**
	 * Purely selection state, yet it is parcelled too, so a restored copy keeps its check mark.
	 */
	private boolean selected;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(title);
		parcel.writeString(path);
		parcel.writeString(type);
		// The flag goes as an int, 1 for true and 0 for false; createFromParcel treats only 1 as
		// true, so any other value reads back as false.
		parcel.writeInt(selected ? 1 : 0);
	}

	public static final Parcelable.Creator<MediaDirData> CREATOR = new Parcelable.Creator<MediaDirData>() {

		@Override
		public MediaDirData createFromParcel(Parcel parcel) {
			MediaDirData data = new MediaDirData();
			data.title = parcel.readString();
			data.path = parcel.readString();
			data.type = parcel.readString();
			data.selected = parcel.readInt() == 1;
			return data;
		}

		@Override
		public MediaDirData[] newArray(int size) {
			return new MediaDirData[size];
		}
	};
}
