/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.metadata;

/** Metadata of a media item; its duration is that of its first resource. */
public class MediaItemMetadata extends MediaObjectMetadata {
	public static final String EXTENSION = "extension";

	public long getDuration() { return mResources.isEmpty() ? 0 : mResources.get(0).getDuration(); }

	public String getDurationStr() { return mResources.isEmpty() ? null : mResources.get(0).getDurationStr(); }
}
