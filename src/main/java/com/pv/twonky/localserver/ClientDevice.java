package com.pv.twonky.localserver;

/**
 * Holds the client device view types; the nested interfaces only declare getters, and
 * DiscoveredDeviceImpl fills them from one newline-separated record.
 */
public interface ClientDevice {

	/**
	 * Identifies devices that have been discovered
	 */
	public static interface DiscoveredDevice {
		public String getViewName();

		public String getIpAddress();

		public String getMacAddress();

		public String getDeviceType();

		public String getDeviceId();

		public String getIcon();

		public String getIconMimeType();

		public String getFriendlyName();

		public boolean isEnabled();

		public boolean hasDefaultView();

		/**
		 * Like isEnabled and hasDefaultView, this comes from a record field that is true only when
		 * it reads exactly "true".
		 */
		public boolean isAggregationServer();

	}

	/**
	 * Identifies supported device models
	 */
	public static interface SupportedDevice {
		public String getName();

		public String getDeviceId();

	}

	/**
	 * Identifies type of device identifier
	 */
	public static enum DeviceIdentifierType {
		/** IP address */
		IP_ADDRESS,
		/** MAC address */
		MAC_ADDRESS,
		/** Device friendly name */
		FRIENDLY_NAME
	}

}
