/*
 * Carries one account's four text values between components as a Parcelable. A Parcel stores no
 * field names, so writeToParcel and CREATOR must keep the same order: username, email, group,
 * active.
 */
package com.lenovo.homecloudpad.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One account of the box, as userListGet and userPropertyGet return it. Fields the reply leaves
 * out stay "".
 */
public class AccountData implements Parcelable {

	private String username = "";
	private String email = "";
	private String group = "";
	private String active = "";

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Keep this order identical to createFromParcel, and add any new field at the same
		// position in both methods.
		parcel.writeString(username);
		parcel.writeString(email);
		parcel.writeString(group);
		parcel.writeString(active);
	}

	public static final Parcelable.Creator<AccountData> CREATOR = new Parcelable.Creator<AccountData>() {

		@Override
		public AccountData createFromParcel(Parcel parcel) {
			AccountData data = new AccountData();
			// readString gives back null when null was written, so a restored field can be null
			// even though the defaults are "".
			data.username = parcel.readString();
			data.email = parcel.readString();
			data.group = parcel.readString();
			data.active = parcel.readString();
			return data;
		}

		@Override
		public AccountData[] newArray(int size) {
			return new AccountData[size];
		}
	};
}
