/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

/** Result of an operation; the last one is kept per thread, as synchronous calls report through it. */
public enum MediaControlResult {
	SUCCESS, FAILED, DEVICE_GONE, INVALID_PARAM, NO_SUPPORTED_OBJECTS;

	private static final ThreadLocal<MediaControlResult> sLast = new ThreadLocal<MediaControlResult>();

	public static MediaControlResult getLastResult() { MediaControlResult r = sLast.get(); return r == null ? SUCCESS : r; }

	public static void setLastResult(MediaControlResult result) { sLast.set(result); }
}
