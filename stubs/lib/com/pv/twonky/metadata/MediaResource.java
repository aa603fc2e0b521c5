/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.mediacontrol.RendererState;

import java.util.HashMap;
import java.util.Map;

/** One resource (URL, format, size) of a media object. */
public class MediaResource {
	public static final String RESOURCE_URI = "res.uri";
	public static final String RESOURCE_MIME_TYPE = "res.mime";
	public static final String RESOURCE_MEDIA_TYPE = "res.mediaType";
	public static final String RESOURCE_PROTOCOL_INFO = "res.protocolInfo";
	public static final String RESOURCE_SIZE = "res.size";
	/** "h:mm:ss.fff", absent when unknown. */
	public static final String RESOURCE_DURATION = "res.duration";

	final Map<String, String> mValues = new HashMap<String, String>();
	private final MediaObjectMetadata mObject;
	private final long mSize, mDuration;
	private final int mWidth, mHeight;

	MediaResource(MediaObjectMetadata object, String url, String mime, long size, long durationMs, int width, int height) {
		mObject = object;
		mSize = size;
		mDuration = durationMs;
		mWidth = width;
		mHeight = height;
		mValues.put(RESOURCE_URI, url);
		mValues.put(RESOURCE_MIME_TYPE, mime);
		mValues.put(RESOURCE_MEDIA_TYPE, getMediaType().name());
		mValues.put(RESOURCE_PROTOCOL_INFO, "http-get:*:" + mime + ":*");
		mValues.put(RESOURCE_SIZE, String.valueOf(size));
		if (durationMs > 0) mValues.put(RESOURCE_DURATION, getDurationStr());
	}

	String get(String key) { return mValues.get(key); }

	public MediaObjectMetadata getMediaObjectMetadata() { return mObject; }
	public String getUrl() { return mValues.get(RESOURCE_URI); }
	public String getMimeType() { return mValues.get(RESOURCE_MIME_TYPE); }
	public String getProtocolInfo() { return mValues.get(RESOURCE_PROTOCOL_INFO); }

	/** From the MIME type's top-level type. */
	public MediaType getMediaType() {
		String m = getMimeType() == null ? "" : getMimeType();
		return MediaType.fromString(m.substring(0, Math.max(0, m.indexOf('/'))));
	}

	public long getDuration() { return mDuration; }
	public String getDurationStr() { return RendererState.time(mDuration); }
	public long getNumBytes() { return mSize; }
	public int getWidth() { return mWidth; }
	public int getHeight() { return mHeight; }

	/** "h:m:s[.f]" as milliseconds; 0 when empty or malformed. */
	public static long parseTime(String s) {
		try {
			String[] p = s.split(":");
			return (long) (((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + Double.parseDouble(p[2])) * 1000);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override public boolean equals(Object o) {
		return o instanceof MediaResource && String.valueOf(getUrl()).equals(((MediaResource) o).getUrl());
	}

	@Override public int hashCode() { return String.valueOf(getUrl()).hashCode(); }

	@Override public String toString() { return getUrl(); }
}
