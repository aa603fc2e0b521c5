/*
 * Pairs a task id with a device id as a value that can pass between processes in a Parcel.
 * Equality depends on both ids, so the pair can act as a key in hashed collections. The parcel
 * layout is a long followed by a string.
 */
package com.lenovo.meplus.deviceservice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class TaskInfoSendTo implements Parcelable {

	private long taskId;

	private String deviceId;

	/**
	 * Equal when the task ids match and the device ids match under TextUtils.equals, which treats
	 * two nulls as equal; otherwise it falls back to Object identity.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TaskInfoSendTo))
			return false;
		if (TextUtils.equals(((TaskInfoSendTo) o).getDeviceId(), this.deviceId)
				&& ((TaskInfoSendTo) o).getTaskId() == this.taskId)
			return true;
		return super.equals(o);
	}

	/**
	 * Uses only the task id, cut to its low 32 bits; equal objects share a task id, so they always
	 * hash alike.
	 */
	@Override
	public int hashCode() {
		return (int) taskId;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public TaskInfoSendTo() {

	}

	public TaskInfoSendTo(Parcel parcel) {

		readFromParcel(parcel);
	}

	public static final Parcelable.Creator<TaskInfoSendTo> CREATOR = new Creator<TaskInfoSendTo>() {

		@Override
		public TaskInfoSendTo[] newArray(int size) {
			return new TaskInfoSendTo[size];
		}

		@Override
		public TaskInfoSendTo createFromParcel(Parcel source) {
			return new TaskInfoSendTo(source);
		}
	};

	/**
	 * Public, so an existing instance can be refilled; it must read the long before the string, as
	 * writeToParcel writes them.
	 */
	public void readFromParcel(Parcel parcel) {
		taskId = parcel.readLong();
		deviceId = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(taskId);
		dest.writeString(deviceId);
	}
}
