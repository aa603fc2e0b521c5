/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol.util;

import com.pv.twonky.mediacontrol.MediaControlResult;

public class MediaControlException extends Exception {
	public MediaControlException(String message) { super(message); }

	/** Throws when the last result of this thread is not SUCCESS. */
	public static void checkResult(String message) throws MediaControlException {
		MediaControlResult r = MediaControlResult.getLastResult();
		if (r != MediaControlResult.SUCCESS) throw new MediaControlException(message + " (" + r + ")");
	}
}
