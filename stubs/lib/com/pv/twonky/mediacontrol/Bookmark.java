/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

import java.io.Serializable;

/**
 * Names a server, renderer or media object. The text is "udn" for a device and "udn::id" for an
 * object on a server; well-known bookmarks have no udn and are taken relative to the current server.
 */
public class Bookmark implements Serializable {
	private final String mText;

	Bookmark(String text) { mText = text; }

	public static Bookmark toBookmark(String text) { return text == null ? null : new Bookmark(text); }

	/** The device UDN, "" for a well-known bookmark. */
	String udn() { int i = mText.indexOf("::"); return i < 0 ? mText : mText.substring(0, i); }

	/** The object id on the server, null for a device. */
	String id() { int i = mText.indexOf("::"); return i < 0 ? null : mText.substring(i + 2); }

	public boolean matches(String text) { return mText.equals(text); }

	@Override public boolean equals(Object o) { return o instanceof Bookmark && ((Bookmark) o).mText.equals(mText); }

	@Override public int hashCode() { return mText.hashCode(); }

	@Override public String toString() { return mText; }
}
