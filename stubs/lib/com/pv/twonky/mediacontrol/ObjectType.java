/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

public enum ObjectType {
	AUDIO, VIDEO, IMAGE, DIRECTORY, FOLDER, GENRE, PHOTO_ALBUM, MUSIC_ALBUM, MUSIC_ARTIST, PLAYLIST, UNKNOWN;

	/** By name, case ignored (MediaType names included); UNKNOWN for anything else (never null). */
	public static ObjectType fromString(String s) {
		for (ObjectType t : values()) if (t.name().equalsIgnoreCase(s)) return t;
		return UNKNOWN;
	}
}
