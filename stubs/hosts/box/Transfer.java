/*
 * Stand-in for the box's transfer side (a device; see README.md, stubs/): file bytes over HTTP (/wsc/filedownload.php from an
 * offset, /wsc/fileupload.php a chunk at an offset), the filemanager actions the transfers use (fileMd5Get,
 * dirAddV2, fileTouch, dirTouch), the syncmanager's actions over Private/<user>/Auto_Sync with a snapshot per
 * device, and WebDAV (GET, PUT, LOCK, UNLOCK with Basic credentials) on the webdav_port it reports. It also serves
 * /smb=<box address and path> in place of the media proxy that org.cybergarage.utils.FileUtil names (a library no
 * registry serves): the public tree's files, as the box's guest share gives them.
 */
package box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;

public class Transfer {
	/** per device: the Auto_Sync tree ("path" -> "type|size|mtime") as the last finished sync left it */
	static final Map<String, Map<String, String>> synced = new HashMap<String, Map<String, String>>();
	/** WebDAV locks: token -> path */
	public static final Map<String, String> locks = java.util.Collections.synchronizedMap(new HashMap<String, String>());

	static void register(Soap soap) {
		BoxState s = soap.state;
		soap.on("fileMd5Get", in -> {
			File f = file(s, in.get("access_id"), in.get("filepath"));
			return f == null ? "9999" : !f.isFile() ? "9998" : md5(f);
		});
		soap.on("dirAddV2", in -> {
			JSONArray dirs = new JSONArray(in.get("filepath"));
			for (int i = 0; i < dirs.length(); i++) {
				File d = file(s, in.get("access_id"), dirs.getString(i));
				if (d == null || !d.isDirectory() && !d.mkdirs()) {
					return "9999";
				}
			}
			return "0000";
		});
		soap.on("fileTouch", in -> touch(s, in));
		soap.on("dirTouch", in -> touch(s, in));
		soap.on("syncDirCheck", in -> "0000");
		soap.on("syncDirStart", in -> "0000");
		soap.on("fileLockCheck", in -> locks.containsValue(in.get("filepath").replaceFirst("^/+", "")) ? "0001" : "0000");
		soap.on("syncDirListGet", in -> {
			String root = "Private/" + s.user(in.get("access_id")) + "/Auto_Sync";
			Map<String, String> now = tree(new File(s.data, root)), before = synced(in);
			List<Object> out = new ArrayList<Object>();
			for (Map.Entry<String, String> e : now.entrySet()) {
				String old = before.get(e.getKey());
				out.add(entry(old == null ? "add" : old.equals(e.getValue()) ? "none" : "update", root + "/" + e.getKey(), e.getValue()));
			}
			for (Map.Entry<String, String> e : before.entrySet()) {
				if (!now.containsKey(e.getKey())) {
					out.add(entry("del", root + "/" + e.getKey(), e.getValue()));
				}
			}
			return Soap.json(out);
		});
		soap.on("syncDirDone", in -> {
			synced(in).clear();
			synced(in).putAll(tree(new File(s.data, "Private/" + s.user(in.get("access_id")) + "/Auto_Sync")));
			return "0000";
		});
	}

	/** The HTTP byte movers on the box's server, and WebDAV on its own port. */
	static HttpServer start(HttpServer http, BoxState s) throws IOException {
		http.createContext("/wsc/filedownload.php", ex -> {
			Map<String, String> q = query(ex);
			File f = file(s, q.get("access_id"), q.get("filepath"));
			if (f == null || !f.isFile()) {
				BoxHost.reply(ex, 404, "text/plain", f == null ? "9999" : "9998");
				return;
			}
			long offset = Long.parseLong(q.get("offset")), size = Long.parseLong(q.get("size"));
			long n = Math.max(0, size == 0 ? f.length() - offset : Math.min(size, f.length() - offset));
			ex.sendResponseHeaders(offset > 0 ? 206 : 200, n == 0 ? -1 : n);
			try (RandomAccessFile r = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
				r.seek(offset);
				byte[] b = new byte[8192];
				long t0 = System.nanoTime(), sent = 0;
				for (int len; n > 0 && (len = r.read(b, 0, (int) Math.min(b.length, n))) > 0; n -= len) {
					out.write(b, 0, len);
					sent += len;
					java.util.concurrent.locks.LockSupport.parkNanos(s.rate > 0 ? sent * 1000000000L / s.rate - (System.nanoTime() - t0) : 0);
				}
			}
		});
		http.createContext("/wsc/fileupload.php", ex -> {
			Map<String, String> q = query(ex);
			File f = file(s, q.get("access_id"), q.get("filepath"));
			byte[] body = ex.getRequestBody().readAllBytes();
			if (f == null || !f.getParentFile().isDirectory()) {
				BoxHost.reply(ex, 200, "text/plain", f == null ? "9999" : "9998");
				return;
			}
			try (RandomAccessFile w = new RandomAccessFile(f, "rw")) {
				w.setLength(Long.parseLong(q.get("offset")));
				w.seek(w.length());
				w.write(body);
				BoxHost.reply(ex, 200, "text/plain", w.length() + ":" + body.length);
			}
		});
		http.createContext("/smb=", ex -> {
			String at = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/smb=".length()), "UTF-8");
			File f = new File(s.data, at.substring(at.indexOf('/') + 1));
			if (!f.isFile() || at.contains("..") || at.substring(at.indexOf('/') + 1).startsWith("Private")) {
				BoxHost.reply(ex, 404, "text/plain", "missing");
				return;
			}
			ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(f.toPath(), out);
			}
		});
		HttpServer dav = HttpServer.create(new InetSocketAddress(BoxHost.HOST, s.webdavPort), 0);
		dav.createContext("/", ex -> webdav(s, ex));
		dav.setExecutor(http.getExecutor());
		dav.start();
		return dav;
	}

	private static void webdav(BoxState s, HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization"), user = null;
		if (auth != null && auth.startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			BoxState.User u = s.users.get(up[0]);
			user = u != null && up.length == 2 && up[1].equals(u.password) ? up[0] : null;
		}
		String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").replaceFirst("^/+", "");
		File f = user == null ? null : file(s, user, path);
		if (f == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"box\"");
			BoxHost.reply(ex, 401, "text/plain", "unauthorized");
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		switch (ex.getRequestMethod()) {
		case "GET":
			if (!f.isFile()) {
				BoxHost.reply(ex, 404, "text/plain", "missing");
				return;
			}
			ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(f.toPath(), out);
			}
			return;
		// A LOCK here only records a token for the path: it ignores the request body, depth and
		// timeout, creates no empty file at an unmapped path, and answers 200 with an empty prop,
		// where WebDAV creates the resource with 201 and returns the lock in a lockdiscovery body.
		case "LOCK":
			synchronized (locks) {
				if (locks.containsValue(path)) {
					BoxHost.reply(ex, 423, "text/plain", "locked");
					return;
				}
				String token = "opaquelocktoken:" + UUID.randomUUID();
				locks.put(token, path);
				ex.getResponseHeaders().set("Lock-Token", "<" + token + ">");
			}
			BoxHost.reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:prop xmlns:D=\"DAV:\"/>");
			return;
		case "UNLOCK":
			String token = String.valueOf(ex.getRequestHeaders().getFirst("Lock-Token")).replaceAll("^<|>$", "");
			synchronized (locks) {
				BoxHost.reply(ex, locks.remove(token) != null ? 204 : 409, "text/plain", "");
			}
			return;
		// Any lock on the path refuses the PUT with 423, even when the lock's holder sends its
		// token in an If header, which WebDAV accepts from the holder.
		case "PUT":
			synchronized (locks) {
				if (locks.containsValue(path)) {
					BoxHost.reply(ex, 423, "text/plain", "locked");
					return;
				}
			}
			if (!f.getParentFile().isDirectory()) {
				BoxHost.reply(ex, 409, "text/plain", "no folder");
				return;
			}
			Files.write(f.toPath(), body);
			BoxHost.reply(ex, 201, "text/plain", "");
			return;
		// Only GET, PUT, LOCK and UNLOCK are served here; PROPFIND, DELETE, MKCOL and the other
		// WebDAV methods get 405, where a WebDAV server answers at least PROPFIND.
		default:
			BoxHost.reply(ex, 405, "text/plain", "not allowed");
		}
	}

	private static Map<String, String> synced(Map<String, String> in) {
		synchronized (synced) {
			return synced.computeIfAbsent(in.get("device_uuid"), k -> new LinkedHashMap<String, String>());
		}
	}

	/** Every file and folder below root: relative path -> "type|size|mtime" (type "1" folder, "0" file). */
	private static Map<String, String> tree(File root) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		walk(root, "", out);
		return out;
	}

	private static void walk(File dir, String prefix, Map<String, String> out) {
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			out.put(prefix + f.getName(), (f.isDirectory() ? "1|0|" : "0|" + f.length() + "|") + f.lastModified() / 1000 * 1000);
			if (f.isDirectory()) {
				walk(f, prefix + f.getName() + "/", out);
			}
		}
	}

	private static Map<String, String> entry(String status, String path, String typeSizeTime) {
		String[] t = typeSizeTime.split("\\|");
		Map<String, String> e = new LinkedHashMap<String, String>();
		e.put("status", status);
		e.put("filepath", path);
		e.put("size", t[1]);
		e.put("type", t[0]);
		e.put("mtime", t[2]);
		return e;
	}

	private static String touch(BoxState s, Map<String, String> in) throws Exception {
		File f = file(s, in.get("access_id"), in.get("filepath"));
		if (f == null || !f.exists()) {
			return f == null ? "9999" : "9998";
		}
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		f.setLastModified(gmt.parse(in.get("datetime")).getTime());
		return "0000";
	}

	/** The file a box path names for the access id's user (or a user name), null where it isn't the user's. */
	static File file(BoxState s, String accessOrUser, String path) {
		String user = s.users.containsKey(accessOrUser) ? accessOrUser : s.user(accessOrUser);
		path = String.valueOf(path).replaceFirst("^\\|?/*", "").replaceFirst("/+$", "");
		String[] seg = path.split("/");
		if (user == null || path.isEmpty() || path.contains("..") || seg[0].equals("Private") && (seg.length < 2 || !seg[1].equals(user))) {
			return null;
		}
		return new File(s.data, path);
	}

	static String md5(File f) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = Files.newInputStream(f.toPath())) {
			byte[] b = new byte[8192];
			for (int len; (len = in.read(b)) > 0;) {
				md.update(b, 0, len);
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte x : md.digest()) {
			hex.append(String.format("%02x", x & 0xff));
		}
		return hex.toString();
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) {
				q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}
}
