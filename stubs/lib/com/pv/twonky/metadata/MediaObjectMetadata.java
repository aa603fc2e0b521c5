/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.ObjectType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Metadata of a media object (item or container) with its resources. */
public class MediaObjectMetadata extends Metadata {
	public static final String OBJECT_ID = "objectId";
	public static final String DATE = "date";
	public static final String MEDIA_TYPE = "mediaType";
	public static final String ALBUM = "album";
	public static final String ARTIST = "artist";
	public static final String ALBUM_ART_URI = "albumArtURI";
	public static final String RESOURCE_COUNT = "resourceCount";
	/** Key of the bookmark text (written as pv:bookmark). */
	public static final String BOOKMARK = "bookmark";

	final List<MediaResource> mResources = new ArrayList<MediaResource>();

	public MediaResource addResource(String url, String mime, long size, long durationMs, int width, int height) {
		return addResource(mResources.size(), url, mime, size, durationMs, width, height);
	}

	public MediaResource addResource(int index, String url, String mime, long size, long durationMs, int width, int height) {
		MediaResource r = new MediaResource(this, url, mime, size, durationMs, width, height);
		mResources.add(index, r);
		return r;
	}

	/** The resources in order, keyed by their index. */
	public Map<String, MediaResource> getResources() {
		Map<String, MediaResource> m = new LinkedHashMap<String, MediaResource>();
		for (int i = 0; i < mResources.size(); i++) m.put(String.valueOf(i), mResources.get(i));
		return m;
	}

	/** Resource keys are read from the resource of that index. */
	@Override public String getValue(String key, int index) {
		if (key.equals(RESOURCE_COUNT)) return String.valueOf(mResources.size());
		if (key.startsWith("res.")) return index < 0 || index >= mResources.size() ? null : mResources.get(index).mValues.get(key);
		return super.getValue(key, index);
	}

	public ObjectType getObjectType() { return ObjectType.fromString(get(OBJECT_TYPE)); }
	public String getName() { return get(TITLE); }
	public String getAlbum() { return get(ALBUM); }
	public String getArtist() { return get(ARTIST); }
	public String getAlbumArtUri() { return get(ALBUM_ART_URI); }
	public Bookmark getBookmark() { return Bookmark.toBookmark(get(BOOKMARK)); }

	/** DIDL-Lite text of this object, read back by Metadata.parse. */
	public String toXML() {
		StringBuilder b = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
				+ " xmlns:pv=\"http://www.pv.com/pvns/\">");
		String tag = this instanceof MediaItemMetadata ? "item" : "container";
		b.append('<').append(tag).append(" id=\"").append(esc(get(OBJECT_ID))).append("\" parentID=\"\" restricted=\"1\">");
		for (Map.Entry<String, List<String>> e : mValues.entrySet()) {
			if (e.getKey().equals(OBJECT_ID)) continue;
			String el = "pv:" + e.getKey();
			for (String[] k : ELEMENTS) if (k[0].equals(e.getKey())) el = k[1];
			for (String v : e.getValue()) {
				if (e.getKey().equals(OBJECT_TYPE)) for (String[] c : CLASSES) if (c[0].equals(v)) v = c[1];
				b.append('<').append(el).append('>').append(esc(v)).append("</").append(el).append('>');
			}
		}
		for (MediaResource r : mResources)
			b.append("<res protocolInfo=\"").append(esc(r.get(MediaResource.RESOURCE_PROTOCOL_INFO))).append("\" size=\"")
					.append(r.getNumBytes()).append("\" duration=\"").append(r.getDurationStr()).append("\" resolution=\"")
					.append(r.getWidth()).append('x').append(r.getHeight()).append("\">").append(esc(r.getUrl())).append("</res>");
		return b.append("</").append(tag).append("></DIDL-Lite>").toString();
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
