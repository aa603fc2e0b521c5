/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.metadata;

/** Metadata of a media server or renderer. */
public class DeviceMetadata extends Metadata {
	public static final String DEVICE_ID = "deviceId";
	public static final String DEVICE_NAME = "deviceName";
	public static final String IS_LOCAL_DEVICE = "isLocalDevice";
	public static final String MANUFACTURER = "manufacturer";
	public static final String MODEL_NAME = "modelName";
}
