/*
 * Stand-in for the box's media library (a device; see README.md, stubs/): its DLNA media server over the box's data
 * folder, whose items it serves over HTTP on 127.0.0.1:9000, and the mediamanager SOAP actions that read the
 * same folder: mediaListGet (the server's views and folders as JSON), mediaPhysicalPathGet (the path of an
 * item in the box) and dmsInfoGet (the server's UDN). The server itself is the DLNA stand-in's server "box"
 * (stubs/lib com/pv/twonky/mediacontrol/impl/Server.java): the box names it by the twonky.server.box.*
 * settings while it runs, with the UDN udnGet reports and the data folder less the private trees.
 * Ids: the box's fixed view ids ("0$1$8" all music ... "0$3$35" video albums), "<view id>$<server object id>"
 * for what mediaListGet lists below them, and the server's own object ids (as the DLNA browse gives them).
 */
package box;

import com.pv.twonky.mediacontrol.impl.Server;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MediaLibrary {
	static final int PORT = 9000;
	private static final String[] VIEWS = { "0$1$8", "music/all", "0$1$11", "music/artists", "0$1$12", "music/albums",
			"0$2$20", "pictures/all", "0$2$24", "pictures/albums", "0$2$23", "pictures/date", "0$3$27", "video/all",
			"0$3$35", "video/albums" };
	private final BoxState state;
	private HttpServer http;

	MediaLibrary(BoxState state) {
		this.state = state;
	}

	static void register(Soap soap) {
		MediaLibrary m = new MediaLibrary(soap.state);
		soap.on("mediaListGet", in -> m.list(in.get("id")));
		soap.on("mediaPhysicalPathGet", in -> m.path(in.get("id")));
		soap.on("dmsInfoGet", in -> "{\"root\":{\"device\":{\"UDN\":" + Soap.json(m.state.udn) + "}}}");
	}

	/** Names the box's DLNA server and serves its folder on port 9000. */
	void start() throws IOException {
		String servers = System.getProperty("twonky.servers", "");
		if (!("," + servers + ",").contains(",box,")) {
			System.setProperty("twonky.servers", servers.isEmpty() ? "box" : "box," + servers);
		}
		System.setProperty("twonky.server.box.udn", state.udn);
		System.setProperty("twonky.server.box.name", state.hostname);
		System.setProperty("twonky.server.box.folder", state.data.getAbsolutePath());
		System.setProperty("twonky.server.box.url", "http://" + BoxHost.HOST + ":" + PORT);
		System.setProperty("twonky.server.box.manufacturer", "PacketVideo");
		System.setProperty("twonky.server.box.model", "TwonkyServer");
		System.setProperty("twonky.server.box.hide", "Private");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(BoxHost.HOST), PORT), 0);
		http.createContext("/", this::file);
		http.start();
	}

	void stop() {
		List<String> servers = new ArrayList<String>();
		for (String id : System.getProperty("twonky.servers", "").split(",")) {
			if (!id.isEmpty() && !id.equals("box")) {
				servers.add(id);
			}
		}
		System.setProperty("twonky.servers", String.join(",", servers));
		http.stop(0);
	}

	/** The item's file, whole (a "scale" query asks for a thumbnail: the picture itself does). */
	private void file(HttpExchange ex) throws IOException {
		File f = new File(state.data, ex.getRequestURI().getPath());
		if (!f.isFile() || !f.getCanonicalPath().startsWith(state.data.getCanonicalPath())) {
			BoxHost.reply(ex, 404, "text/plain", "no such file");
			return;
		}
		String type = URLConnection.guessContentTypeFromName(f.getName());
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(200, f.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
	}

	/** The server's object id of an id the app sends: a box view id, one below it, or the server's own id. */
	private static String objectId(String id) {
		for (int i = 0; id != null && i < VIEWS.length; i += 2) {
			if (id.equals(VIEWS[i])) {
				return VIEWS[i + 1];
			}
			if (id.startsWith(VIEWS[i] + "$")) {
				return id.substring(VIEWS[i].length() + 1);
			}
		}
		return id;
	}

	private String list(String id) {
		Server server = Server.find(state.udn);
		String object = objectId(id);
		if (server == null || object == null || !server.exists(object) || !server.isContainer(object)) {
			return "9999";
		}
		List<Object> contents = new ArrayList<Object>();
		for (String child : server.children(object, null)) {
			MediaObjectMetadata m = server.metadata(child);
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			String title = m.get(Metadata.TITLE), art = m.getAlbumArtUri();
			e.put("title", child.endsWith("/all") ? title.toUpperCase() : title);
			e.put("thumbnail", art == null ? "" : art);
			e.put("objId", base(id) + "$" + child);
			if (server.isContainer(child)) {
				e.put("childCount", m.get(Metadata.CHILD_COUNT));
				e.put("album", m.getArtist() == null ? "" : m.getArtist());
			} else {
				MediaResource r = m.getResources().values().iterator().next();
				String type = m.get(Metadata.OBJECT_TYPE);
				e.put("link", r.getUrl());
				e.put("objType", type.substring(0, 1).replace('A', 'M').replace('I', 'P'));
				e.put("mime", r.getMimeType());
				e.put("contentsize", type.equals("VIDEO") ? (Object) String.valueOf(r.getNumBytes()) : (Object) r.getNumBytes());
				if (type.equals("IMAGE")) {
					e.put("date", m.get(MediaObjectMetadata.DATE));
					e.put("resolution", r.getWidth() + "x" + r.getHeight());
				} else {
					long s = r.getDuration() / 1000;
					e.put("duration", String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
					e.put("album", m.getAlbum());
					e.put("artist", m.getArtist() == null ? "" : m.getArtist());
				}
			}
			contents.add(e);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("containerTitle", server.metadata(object).get(Metadata.TITLE));
		out.put("objId", id);
		out.put("containerContents", contents);
		return Soap.json(out);
	}

	/** The box's view id that a mediaListGet id lies below. */
	private static String base(String id) {
		for (int i = 0; i < VIEWS.length; i += 2) {
			if (id.equals(VIEWS[i]) || id.startsWith(VIEWS[i] + "$")) {
				return VIEWS[i];
			}
		}
		return id;
	}

	/** The item's path in the box ("/" + its path in the data folder), or "9999". */
	private String path(String id) {
		String object = objectId(id);
		Server server = Server.find(state.udn);
		return server == null || object == null || !object.startsWith("/") || !server.exists(object) ? "9999" : object;
	}
}
