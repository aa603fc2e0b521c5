/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.metadata;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** Values by key (a key may hold several, by index); DIDL-Lite text in and out. */
public class Metadata {
	public static final String TITLE = "title";
	public static final String CHILD_COUNT = "childCount";
	public static final String OBJECT_TYPE = "objectType";

	/** DIDL-Lite element of a key; other keys are written as pv:<key>. */
	static final String[][] ELEMENTS = { { TITLE, "dc:title" }, { "date", "dc:date" }, { "album", "upnp:album" },
			{ "artist", "upnp:artist" }, { "albumArtURI", "upnp:albumArtURI" }, { OBJECT_TYPE, "upnp:class" } };
	/** upnp:class of an object type. */
	static final String[][] CLASSES = { { "AUDIO", "object.item.audioItem.musicTrack" }, { "VIDEO", "object.item.videoItem" },
			{ "IMAGE", "object.item.imageItem.photo" }, { "MUSIC_ALBUM", "object.container.album.musicAlbum" },
			{ "MUSIC_ARTIST", "object.container.person.musicArtist" }, { "PHOTO_ALBUM", "object.container.album.photoAlbum" },
			{ "FOLDER", "object.container.storageFolder" } };

	final Map<String, List<String>> mValues = new LinkedHashMap<String, List<String>>();

	public String getValue(String key, int index) {
		List<String> v = mValues.get(key);
		return v == null || index < 0 || index >= v.size() ? null : v.get(index);
	}

	public String get(String key) { return getValue(key, 0); }

	/** Adds a value of the key (ignores null). */
	public void put(String key, String value) {
		if (value == null) return;
		List<String> v = mValues.get(key);
		if (v == null) mValues.put(key, v = new ArrayList<String>());
		v.add(value);
	}

	/** Reads one DIDL-Lite object as toXML writes it; null when the text is no DIDL-Lite. */
	public static Metadata parse(String didl) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(didl.getBytes("UTF-8"))).getDocumentElement();
			Element obj = null;
			for (Node n = root.getFirstChild(); n != null && obj == null; n = n.getNextSibling())
				if (n instanceof Element) obj = (Element) n;
			if (obj == null) return null;
			MediaObjectMetadata m = obj.getTagName().equals("item") ? new MediaItemMetadata() : new MediaContainerMetadata();
			m.put(MediaObjectMetadata.OBJECT_ID, obj.getAttribute("id"));
			for (Node n = obj.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element)) continue;
				Element e = (Element) n;
				String tag = e.getTagName(), text = e.getTextContent();
				if (tag.equals("res")) {
					String[] wh = e.getAttribute("resolution").split("x");
					m.addResource(text, e.getAttribute("protocolInfo").split(":")[2], e.getAttribute("size").isEmpty() ? 0 : Long.parseLong(e.getAttribute("size")),
							MediaResource.parseTime(e.getAttribute("duration")), wh.length == 2 ? Integer.parseInt(wh[0]) : 0,
							wh.length == 2 ? Integer.parseInt(wh[1]) : 0);
					continue;
				}
				String key = tag.startsWith("pv:") ? tag.substring(3) : null;
				for (String[] k : ELEMENTS) if (k[1].equals(tag)) key = k[0];
				if (key != null && key.equals(OBJECT_TYPE)) for (String[] c : CLASSES) if (c[1].equals(text)) text = c[0];
				if (key != null) m.put(key, text);
			}
			return m;
		} catch (Exception e) {
			return null;
		}
	}
}
