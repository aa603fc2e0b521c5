/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): a media server is a device, so
 * each one is a plain stand-in named by Java system properties and serving a folder on this machine:
 *   twonky.servers                 ids of the servers, comma-separated (e.g. "box,pc")
 *   twonky.server.<id>.udn         its UDN (the box's: the UDN the box reports by udnGet/dmsInfoGet)
 *   twonky.server.<id>.name        friendly name (default: the id)
 *   twonky.server.<id>.folder      the folder whose media it serves
 *   twonky.server.<id>.url         base URL its items are served from (item URL = base + "/" + path in the folder)
 *   twonky.server.<id>.manufacturer, .model   device description (the box: PacketVideo, TwonkyServer)
 *   twonky.server.<id>.hide        top-level folders it leaves out, comma-separated (the box: its private trees)
 * Its content is read from the folder on every browse: the folder tree, and the views music (all, artists,
 * albums), pictures (all, albums, by date) and video (all, albums) built from the files' types, names and
 * folders (album = folder of a track, artist = the folder above it, picture/video album = folder, date = time
 * of last change). */
package com.pv.twonky.mediacontrol.impl;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaContainerMetadata;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.Metadata;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class Server {
	/** Ids of the views; a view's title follows its id. Object ids of the folder tree start with "/". */
	private static final String[][] VIEWS = { { "music", "Music" }, { "music/all", "All Music" }, { "music/artists", "Artists" },
			{ "music/albums", "Albums" }, { "pictures", "Pictures" }, { "pictures/all", "All Pictures" },
			{ "pictures/albums", "Albums" }, { "pictures/date", "By Date" }, { "video", "Video" }, { "video/all", "All Video" },
			{ "video/albums", "Albums" } };
	/** Views that group files of a type by a key: id, type, object type of a group. */
	private static final String[][] GROUPS = { { "music/artists", "AUDIO", "MUSIC_ARTIST" }, { "music/albums", "AUDIO", "MUSIC_ALBUM" },
			{ "pictures/albums", "IMAGE", "PHOTO_ALBUM" }, { "video/albums", "VIDEO", "FOLDER" }, { "pictures/date", "IMAGE", "FOLDER" } };
	private static final String[] MIMES = { "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav",
			"flac", "audio/x-flac", "ogg", "audio/ogg", "wma", "audio/x-ms-wma", "amr", "audio/amr", "jpg", "image/jpeg",
			"jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/bmp", "tif", "image/tiff", "mp4", "video/mp4", "3gp",
			"video/3gpp", "webm", "video/webm", "ts", "video/mpeg-ts", "mpg", "video/mpeg", "avi", "video/x-msvideo", "mkv",
			"video/x-matroska", "mov", "video/quicktime", "wmv", "video/x-ms-wmv" };

	public final String udn, name, manufacturer, model;
	private final File mFolder;
	private final List<String> mHidden;
	private final String mUrl;

	private Server(String id) {
		String p = "twonky.server." + id + ".";
		udn = System.getProperty(p + "udn", "uuid:" + id);
		name = System.getProperty(p + "name", id);
		manufacturer = System.getProperty(p + "manufacturer", "");
		model = System.getProperty(p + "model", "");
		mFolder = new File(System.getProperty(p + "folder", "."));
		mHidden = Arrays.asList(System.getProperty(p + "hide", "").split(","));
		mUrl = System.getProperty(p + "url", "");
	}

	/** The servers the settings name, read afresh. */
	public static List<Server> all() {
		List<Server> l = new ArrayList<Server>();
		for (String id : System.getProperty("twonky.servers", "").split(","))
			if (id.trim().length() > 0) l.add(new Server(id.trim()));
		return l;
	}

	public static Server find(String udn) {
		for (Server s : all()) if (s.udn.equals(udn)) return s;
		return null;
	}

	public boolean isOnline() { return mFolder.isDirectory(); }

	public DeviceMetadata deviceMetadata() {
		DeviceMetadata m = new DeviceMetadata();
		m.put(DeviceMetadata.DEVICE_ID, udn);
		m.put(DeviceMetadata.DEVICE_NAME, name);
		m.put(DeviceMetadata.MANUFACTURER, manufacturer);
		m.put(DeviceMetadata.MODEL_NAME, model);
		m.put(DeviceMetadata.IS_LOCAL_DEVICE, "false");
		m.put(Metadata.OBJECT_TYPE, "SERVER");
		return m;
	}

	/** Parent of an object, null for the root "/". */
	public String parent(String id) {
		if (id.equals("/")) return null;
		if (id.startsWith("/")) return id.lastIndexOf('/') == 0 ? "/" : id.substring(0, id.lastIndexOf('/'));
		for (String[] g : GROUPS) if (id.startsWith(g[0] + "/")) {
			String rest = id.substring(g[0].length() + 1);
			return g[0].equals("pictures/date") && rest.indexOf('/') > 0 ? g[0] + "/" + rest.substring(0, rest.indexOf('/')) : g[0];
		}
		return id.indexOf('/') < 0 ? "/" : id.substring(0, id.lastIndexOf('/'));
	}

	public boolean exists(String id) {
		String p = parent(id);
		return p == null || children(p, null).contains(id);
	}

	public boolean isContainer(String id) { return !id.startsWith("/") || file(id).isDirectory(); }

	/** Ids of the children of a container; sort "date=descending" or "date=ascending" orders files by date. */
	public List<String> children(String id, String sort) {
		List<String> l = new ArrayList<String>();
		if (id.startsWith("/")) {
			File[] fs = file(id).listFiles();
			if (fs == null) return l;
			Arrays.sort(fs);
			for (File f : fs) if (f.isDirectory() && !hidden(f)) l.add(path(f));
			for (File f : fs) if (f.isFile() && type(f) != MediaType.UNKNOWN) l.add(path(f));
		} else if (id.indexOf('/') < 0) {
			for (String[] v : VIEWS) if (v[0].startsWith(id + "/")) l.add(v[0]);
		} else {
			String[] g = null;
			for (String[] r : GROUPS) if (id.equals(r[0]) || id.startsWith(r[0] + "/")) g = r;
			boolean byDate = g != null && g[0].equals("pictures/date");
			String rest = g == null || id.equals(g[0]) ? null : id.substring(g[0].length() + 1);
			TreeSet<String> keys = new TreeSet<String>();
			for (File f : media(MediaType.fromString(g != null ? g[1] : id.startsWith("music") ? "AUDIO" : id.startsWith("video") ? "VIDEO" : "IMAGE"))) {
				String k = g == null ? null : key(g[0], f);
				if (g == null) l.add(path(f));
				else if (rest == null) keys.add(byDate ? k.substring(0, 4) : k);
				else if (byDate && rest.length() == 4) { if (k.startsWith(rest)) keys.add(k.substring(5)); }
				else if (byDate && rest.endsWith("/all") ? k.startsWith(rest.substring(0, 4)) : k.equals(rest)) l.add(path(f));
			}
			if (byDate && rest != null && rest.length() == 4 && !keys.isEmpty()) l.add(id + "/all");
			for (String k : keys) l.add(id + "/" + k);
		}
		if (sort != null && sort.startsWith("date=")) {
			final int sign = sort.endsWith("descending") ? -1 : 1;
			Collections.sort(l, new Comparator<String>() {
				public int compare(String a, String b) {
					return sign * Long.compare(a.startsWith("/") ? file(a).lastModified() : 0, b.startsWith("/") ? file(b).lastModified() : 0);
				}
			});
		}
		return l;
	}

	/** Metadata computed from the file or view. */
	public MediaObjectMetadata metadata(String id) {
		boolean container = isContainer(id);
		MediaObjectMetadata m = container ? new MediaContainerMetadata() : new MediaItemMetadata();
		m.put(MediaObjectMetadata.OBJECT_ID, id);
		m.put(MediaObjectMetadata.BOOKMARK, udn + "::" + id);
		String art = null;
		if (container) {
			List<String> children = children(id, null);
			String title = id.equals("/") ? name : id.substring(id.lastIndexOf('/') + 1);
			for (String[] v : VIEWS) if (v[0].equals(id)) title = v[1];
			if (id.startsWith("pictures/albums/") || id.startsWith("video/albums/")) title = file("/" + id.substring(id.indexOf("albums/") + 7)).getName();
			String type = "FOLDER";
			for (String[] g : GROUPS) if (id.startsWith(g[0] + "/")) type = g[2];
			m.put(Metadata.TITLE, id.endsWith("/all") && id.startsWith("pictures/date/") ? "All" : title);
			m.put(Metadata.OBJECT_TYPE, type);
			m.put(Metadata.CHILD_COUNT, String.valueOf(children.size()));
			if (!children.isEmpty() && children.get(0).startsWith("/") && !isContainer(children.get(0))) {
				File first = file(children.get(0));
				if (type.equals("MUSIC_ALBUM")) m.put(MediaObjectMetadata.ARTIST, artist(first));
				art = art(first);
			}
		} else {
			File f = file(id);
			String n = f.getName(), ext = n.lastIndexOf('.') < 0 ? "" : n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			MediaType type = type(f);
			m.put(Metadata.TITLE, n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.')));
			m.put(Metadata.OBJECT_TYPE, type.name());
			m.put(MediaObjectMetadata.MEDIA_TYPE, type.name());
			m.put(MediaItemMetadata.EXTENSION, ext);
			m.put(MediaObjectMetadata.DATE, date(f));
			m.put(MediaObjectMetadata.ALBUM, album(f));
			if (type == MediaType.AUDIO) m.put(MediaObjectMetadata.ARTIST, artist(f));
			int w = 0, h = 0;
			long duration = 0;
			if (type == MediaType.IMAGE) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				try (java.io.InputStream in = new java.io.FileInputStream(f)) {
					BitmapFactory.decodeStream(in, null, o);
				} catch (java.io.IOException e) {
					// size unknown
				}
				w = Math.max(0, o.outWidth);
				h = Math.max(0, o.outHeight);
			} else {
				MediaMetadataRetriever r = new MediaMetadataRetriever();
				try {
					r.setDataSource(f.getPath());
					String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					duration = d == null ? 0 : Long.parseLong(d);
				} catch (Exception e) {
					// duration unknown
				} finally {
					try { r.release(); } catch (Exception e) { /* nothing held */ }
				}
			}
			m.addResource(url(f), MIMES[Arrays.asList(MIMES).indexOf(ext) + 1], f.length(), duration, w, h);
			if (type == MediaType.IMAGE) {
				float s = Math.min(1f, 160f / Math.max(1, Math.max(w, h)));
				m.addResource(url(f) + "?scale=160x160", MIMES[Arrays.asList(MIMES).indexOf(ext) + 1], 0, 0, (int) (w * s), (int) (h * s));
			}
			art = art(f);
		}
		m.put(MediaObjectMetadata.ALBUM_ART_URI, art);
		return m;
	}

	private String key(String group, File f) {
		if (group.startsWith("music/artists")) return artist(f);
		if (group.startsWith("music/albums")) return album(f);
		if (group.startsWith("pictures/date")) return date(f).substring(0, 7).replace('-', '/');
		return path(f.getParentFile()).substring(1);
	}

	/** The image of the item, or else the first image in its folder, as a thumbnail URL. */
	private String art(File f) {
		if (type(f) != MediaType.IMAGE) {
			File[] fs = f.getParentFile().listFiles();
			f = null;
			if (fs != null) { Arrays.sort(fs); for (File g : fs) if (f == null && type(g) == MediaType.IMAGE) f = g; }
		}
		return f == null ? null : url(f) + "?scale=160x160";
	}

	private String album(File f) {
		File d = f.getParentFile();
		return d.equals(mFolder.getAbsoluteFile()) ? "Unknown" : d.getName();
	}

	private String artist(File f) {
		File d = f.getParentFile();
		return d.equals(mFolder.getAbsoluteFile()) || d.getParentFile().equals(mFolder.getAbsoluteFile()) ? "Unknown" : d.getParentFile().getName();
	}

	private static String date(File f) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(f.lastModified()));
	}

	private static MediaType type(File f) {
		String n = f.getName().toLowerCase(Locale.US);
		int i = Arrays.asList(MIMES).indexOf(n.substring(n.lastIndexOf('.') + 1));
		return f.isFile() && n.indexOf('.') >= 0 && i >= 0 ? MediaType.fromString(MIMES[i + 1].substring(0, MIMES[i + 1].indexOf('/')))
				: MediaType.UNKNOWN;
	}

	/** Files of a type in the whole folder, by path. */
	private List<File> media(MediaType type) {
		List<File> l = new ArrayList<File>();
		List<File> dirs = new ArrayList<File>(Collections.singletonList(mFolder.getAbsoluteFile()));
		while (!dirs.isEmpty()) {
			File[] fs = dirs.remove(0).listFiles();
			if (fs == null) continue;
			Arrays.sort(fs);
			for (File f : fs) if (f.isDirectory()) { if (!hidden(f)) dirs.add(f); } else if (type(f) == type) l.add(f);
		}
		Collections.sort(l);
		return l;
	}

	private boolean hidden(File dir) { return dir.getParentFile().equals(mFolder.getAbsoluteFile()) && mHidden.contains(dir.getName()); }

	private File file(String id) { return id.equals("/") ? mFolder.getAbsoluteFile() : new File(mFolder.getAbsoluteFile(), id.substring(1)); }

	private String path(File f) {
		String p = f.getAbsolutePath().substring(mFolder.getAbsolutePath().length()).replace(File.separatorChar, '/');
		return p.isEmpty() ? "/" : p;
	}

	private String url(File f) {
		StringBuilder b = new StringBuilder(mUrl);
		try {
			for (String s : path(f).substring(1).split("/")) b.append('/').append(URLEncoder.encode(s, "UTF-8").replace("+", "%20"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return b.toString();
	}
}
