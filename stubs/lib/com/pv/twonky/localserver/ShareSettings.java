/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.localserver;

import java.util.ArrayList;
import java.util.List;

/** The folders a local server shares. */
public class ShareSettings {
	final List<String> mPaths = new ArrayList<String>();

	/** A folder and whether its music, pictures and video are shared. */
	public void addShare(String path, boolean music, boolean pictures, boolean video) {
		if (music || pictures || video) mPaths.add(path);
	}

	@Override public String toString() { return mPaths.toString(); }
}
