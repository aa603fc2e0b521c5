/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

/** The standard views of a media server, relative to the server the context is on. */
public class WellKnownBookmark {
	public static final Bookmark MUSIC_ALL = new Bookmark("::music/all");
	public static final Bookmark MUSIC_ARTISTS = new Bookmark("::music/artists");
	public static final Bookmark MUSIC_ALBUMS = new Bookmark("::music/albums");
	public static final Bookmark PICTURES_ALL = new Bookmark("::pictures/all");
	public static final Bookmark PICTURES_ALBUMS = new Bookmark("::pictures/albums");
	public static final Bookmark PICTURES_DATE = new Bookmark("::pictures/date");
	public static final Bookmark VIDEO_ALL = new Bookmark("::video/all");
	public static final Bookmark VIDEO_ALBUMS = new Bookmark("::video/albums");
}
