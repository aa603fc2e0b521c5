/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

public enum MediaType {
	AUDIO, VIDEO, IMAGE, UNKNOWN;

	/** By name, case ignored; UNKNOWN for anything else (never null). */
	public static MediaType fromString(String s) {
		for (MediaType t : values()) if (t.name().equalsIgnoreCase(s)) return t;
		return UNKNOWN;
	}
}
