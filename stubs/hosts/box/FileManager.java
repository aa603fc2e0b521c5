/*
 * Stand-in for the box's filemanager SOAP actions (a device; see README.md, stubs/) over its data folder: the public tree
 * is the data folder less Private/, each user's private tree is Private/<user>/. Listing, search, new folder,
 * rename, delete, copy and share; a share is a link Public/share/<user>/<name> to the shared folder or file.
 * Also the folder media types the app reads and sets through mediamanager's dirTypeGet/dirTypeSet (a new
 * public folder starts as "+A", shared for all media), and the image thumbnails that listings point at
 * (GET /wsc/thumb.php?filepath=<path>, the picture itself).
 * Codes: "0000" done; 9998 not there (or already there, where the app reads it so), 9999 no permission,
 * the others as each action's comment says.
 */
package box;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class FileManager {
	static void register(Soap soap) {
		BoxState s = soap.state;
		soap.on("fileListGet", in -> {
			File dir = file(s, in, in.get("path"));
			if (dir == null) {
				return "9999";
			}
			if (!dir.isDirectory()) {
				return "9998";
			}
			List<Object> out = new ArrayList<Object>();
			for (File f : list(s, dir)) {
				out.add(entry(s, in, f));
			}
			return Soap.json(out);
		});
		soap.on("publicDirListGet", in -> {
			List<Object> out = new ArrayList<Object>();
			for (File f : list(s, s.data)) {
				if (f.isDirectory()) {
					Map<String, String> e = new LinkedHashMap<String, String>();
					e.put("foldername", f.getName());
					e.put("mtime", time(f));
					e.put("mask", mask(s, in, f));
					e.put("permissions", "rw");
					out.add(e);
				}
			}
			return Soap.json(out);
		});
		soap.on("privateDirListGet", in -> {
			String user = s.user(in.get("access_id"));
			if (user == null) {
				return "9999";
			}
			new File(s.data, "Private/" + user).mkdirs();
			Map<String, String> e = new LinkedHashMap<String, String>();
			e.put("foldername", "Private/" + user + "/");
			return Soap.json(Arrays.asList(e));
		});
		// dirAdd: 9997 name too long, 9998 exists; publicDirAdd (a bare name at the public root): 9996 too long,
		// 9997 bad name, 9998 exists
		soap.on("dirAdd", in -> add(s, in, in.get("path"), "9997"));
		soap.on("publicDirAdd", in -> {
			String name = in.get("path");
			if (name.contains("/") || name.trim().isEmpty() || name.equals("Private")) {
				return "9997";
			}
			Map<String, String> types = types(s);
			String code = add(s, in, name, "9996");
			if (code.equals("0000")) {
				types.put(name, "+A");
			}
			return code;
		});
		// fileSet: 9994 too long, 9995 spaces only, 9996 name exists, 9997 not a file;
		// dirSet: 9992 too long, 9993 spaces only, 9994 share folder, 9995 system folder, 9996 name exists, 9997 not a dir
		soap.on("fileSet", in -> rename(s, in, false));
		soap.on("dirSet", in -> rename(s, in, true));
		// fileDelete: 9995 default folder, 9997 not a file; dirDelete: 9995 share folder, 9996 default folder, 9997 not a dir
		soap.on("fileDelete", in -> delete(s, in, in.get("path"), false));
		soap.on("dirDelete", in -> delete(s, in, in.get("path"), true));
		// 9996 the target exists, 9997 the source is not of the kind asked for or the target's folder is missing
		soap.on("fileCopy", in -> copy(s, in, in.get("src_filepath"), in.get("dest_filepath"), false));
		soap.on("dirCopy", in -> copy(s, in, in.get("src_dirpath"), in.get("dest_dirpath"), true));
		soap.on("fileSearch", in -> {
			String user = s.user(in.get("access_id"));
			File root = in.get("path").isEmpty() ? s.data : file(s, in, in.get("path"));
			if (root == null) {
				return "9999";
			}
			List<Object> out = new ArrayList<Object>();
			search(s, in, root, in.get("keyword").toLowerCase(Locale.ROOT), out);
			return out.isEmpty() ? "9998" : Soap.json(out);
		});
		// action "1" shares Private/<user>/<path> as Public/share/<user>/<last segment>, "0" cancels the share of
		// that name; 9996 a share of the same name exists, 9997 bad action
		soap.on("publicDirSet", in -> {
			String user = s.user(in.get("access_id")), path = in.get("path");
			if (user == null) {
				return "9999";
			}
			File link = new File(s.data, "Public/share/" + user + "/" + path.substring(path.lastIndexOf('/') + 1));
			if ("0".equals(in.get("action"))) {
				return Files.isSymbolicLink(link.toPath()) && link.delete() ? "0000" : "9998";
			}
			if (!"1".equals(in.get("action"))) {
				return "9997";
			}
			return share(file(s, in, "Private/" + user + "/" + path), link, true);
		});
		// fileShare: 9997 too big; fileShareCancel: 9996 not shared, 9997 not the user's
		soap.on("fileShare", in -> {
			String user = s.user(in.get("access_id"));
			File f = file(s, in, in.get("filepath"));
			return user == null ? "9999" : share(f, new File(s.data, "Public/share/" + user + "/" + new File(in.get("filepath")).getName()), false);
		});
		soap.on("fileShareCancel", in -> {
			String user = s.user(in.get("access_id"));
			File f = file(s, in, in.get("filepath"));
			if (f == null || user == null) {
				return "9999";
			}
			if (!f.exists()) {
				return "9998";
			}
			for (File link : list(s, new File(s.data, "Public/share/" + user))) {
				if (link.equals(f) || link.exists() && Files.isSameFile(link.toPath(), f.toPath())) {
					link.delete();
					return "0000";
				}
			}
			return f.getAbsolutePath().startsWith(new File(s.data, "Public/share").getAbsolutePath()) ? "9997" : "9996";
		});
		soap.on("dirTypeGet", in -> {
			StringBuilder out = new StringBuilder();
			for (Map.Entry<String, String> t : types(s).entrySet()) {
				out.append(out.length() == 0 ? "" : ",").append(t.getValue()).append("|/").append(t.getKey());
			}
			return out.toString();
		});
		soap.on("dirTypeSet", in -> {
			Map<String, String> set = new LinkedHashMap<String, String>();
			for (String t : in.get("typeNpath").split(",")) {
				if (!t.matches("[-+*][ApmvAPMV ]\\|/[^/]+")) {
					return "9998";
				}
				set.put(t.substring(4), t.substring(0, 2));
			}
			types(s).putAll(set);
			return "0000";
		});
	}

	/** The image files that listings give a thumburl for, served as they are. */
	static HttpHandler thumbs(BoxState s) {
		return ex -> {
			String q = ex.getRequestURI().getRawQuery();
			File f = new File(s.data, URLDecoder.decode(q == null ? "" : q.replaceFirst("^filepath=", ""), "UTF-8"));
			if (!f.isFile() || f.getPath().contains("..")) {
				BoxHost.reply(ex, 404, "text/plain", "no such picture");
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type(f));
			ex.sendResponseHeaders(200, f.length());
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(f.toPath(), out);
			}
		};
	}

	/** The file a path names for the signed-in user, or null where the path is not the user's to touch. */
	private static File file(BoxState s, Map<String, String> in, String path) {
		path = path.replaceFirst("^/+", "").replaceFirst("/+$", "");
		String[] seg = path.split("/");
		if (Arrays.asList(seg).contains("..") || path.isEmpty()
				|| seg[0].equals("Private") && (seg.length < 2 || !seg[1].equals(s.user(in.get("access_id"))))) {
			return null;
		}
		return new File(s.data, path);
	}

	private static List<File> list(BoxState s, File dir) {
		File[] files = dir.listFiles();
		List<File> out = new ArrayList<File>();
		for (File f : files == null ? new File[0] : files) {
			if (!(dir.equals(s.data) && f.getName().equals("Private"))) {
				out.add(f);
			}
		}
		out.sort((a, b) -> a.getName().compareTo(b.getName()));
		return out;
	}

	private static Map<String, String> entry(BoxState s, Map<String, String> in, File f) throws IOException {
		Map<String, String> e = new LinkedHashMap<String, String>();
		String type = f.isDirectory() ? "" : type(f);
		e.put("name", f.getName());
		e.put("mtime", time(f));
		e.put("mask", mask(s, in, f));
		e.put("size", f.isDirectory() ? "0" : String.valueOf(f.length()));
		e.put("thumburl", type.startsWith("image/") ? "http://" + BoxHost.HOST + ":" + BoxHost.HTTP_PORT
				+ "/wsc/thumb.php?filepath=" + enc(s.data.toPath().relativize(f.toPath()).toString()) : "");
		e.put("mintype", type);
		e.put("type", f.isDirectory() ? "dir" : "file");
		return e;
	}

	/**
	 * "2" shared (a share link, or what a link of the user's points at); the default folders (at the public top,
	 * in Public/ or at a private root) by name: 1 Auto_Sync, 2 share, 3 download, 4 usb, 5 Photo, 6 Music,
	 * 7 Video, 8 Camera_Auto_Upload; else "0".
	 */
	private static String mask(BoxState s, Map<String, String> in, File f) throws IOException {
		if (Files.isSymbolicLink(f.toPath())) {
			return "2";
		}
		for (File link : list(s, new File(s.data, "Public/share/" + s.user(in.get("access_id"))))) {
			if (link.exists() && Files.isSameFile(link.toPath(), f.toPath())) {
				return "2";
			}
		}
		File parent = f.getParentFile();
		boolean top = parent.equals(s.data) || parent.getParentFile().equals(new File(s.data, "Private"))
				|| parent.equals(new File(s.data, "Public"));
		int i = Arrays.asList("Auto_Sync", "share", "download", "usb", "Photo", "Music", "Video", "Camera_Auto_Upload")
				.indexOf(f.getName());
		return i < 0 || !top || !f.isDirectory() ? "0" : String.valueOf(i + 1);
	}

	private static String time(File f) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(f.lastModified()));
	}

	private static String type(File f) {
		String t = URLConnection.guessContentTypeFromName(f.getName());
		return t == null ? "application/octet-stream" : t;
	}

	private static String enc(String path) {
		try {
			return URLEncoder.encode(path, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String add(BoxState s, Map<String, String> in, String path, String tooLong) {
		File dir = file(s, in, path);
		if (dir == null || !dir.getParentFile().isDirectory()) {
			return "9999";
		}
		if (dir.getName().getBytes(StandardCharsets.UTF_8).length > 255) {
			return tooLong;
		}
		return dir.exists() ? "9998" : dir.mkdir() ? "0000" : "9999";
	}

	private static String rename(BoxState s, Map<String, String> in, boolean isDir) throws IOException {
		File f = file(s, in, in.get("path"));
		String name = in.get("newName");
		if (f == null || name.contains("/")) {
			return "9999";
		}
		if (name.getBytes(StandardCharsets.UTF_8).length > 255) {
			return isDir ? "9992" : "9994";
		}
		if (name.trim().isEmpty()) {
			return isDir ? "9993" : "9995";
		}
		if (!f.exists()) {
			return "9998";
		}
		if (f.isDirectory() != isDir) {
			return "9997";
		}
		if (isDir && !mask(s, in, f).equals("0")) {
			return mask(s, in, f).equals("2") ? "9994" : "9995";
		}
		File to = new File(f.getParentFile(), name);
		return to.exists() ? "9996" : f.renameTo(to) ? "0000" : "9999";
	}

	private static String delete(BoxState s, Map<String, String> in, String path, boolean isDir) throws IOException {
		File f = file(s, in, path);
		if (f == null) {
			return "9999";
		}
		if (!f.exists() && !Files.isSymbolicLink(f.toPath())) {
			return "9998";
		}
		if (f.isDirectory() != isDir) {
			return "9997";
		}
		String mask = mask(s, in, f);
		if (isDir && mask.equals("2")) {
			return "9995";
		}
		if (!mask.equals("0") && !mask.equals("2") || f.getParentFile().equals(new File(s.data, "Private"))) {
			return isDir ? "9996" : "9995";
		}
		remove(f.toPath());
		types(s).remove(f.getName());
		return "0000";
	}

	private static void remove(Path p) throws IOException {
		if (Files.isDirectory(p) && !Files.isSymbolicLink(p)) {
			for (File c : p.toFile().listFiles()) {
				remove(c.toPath());
			}
		}
		Files.delete(p);
	}

	private static String copy(BoxState s, Map<String, String> in, String from, String to, boolean isDir) throws IOException {
		File src = file(s, in, from), dest = file(s, in, to);
		if (src == null || dest == null) {
			return "9999";
		}
		if (!src.exists()) {
			return "9998";
		}
		if (src.isDirectory() != isDir || !dest.getParentFile().isDirectory()) {
			return "9997";
		}
		if (dest.exists() || dest.toPath().startsWith(src.toPath())) {
			return "9996";
		}
		copy(src.toPath(), dest.toPath());
		return "0000";
	}

	private static void copy(Path from, Path to) throws IOException {
		Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES);
		if (Files.isDirectory(from)) {
			for (File c : from.toFile().listFiles()) {
				copy(c.toPath(), to.resolve(c.getName()));
			}
		}
	}

	private static void search(BoxState s, Map<String, String> in, File dir, String keyword, List<Object> out) throws IOException {
		for (File f : list(s, dir)) {
			if (f.getName().toLowerCase(Locale.ROOT).contains(keyword)) {
				Map<String, String> e = entry(s, in, f);
				String parent = s.data.toPath().relativize(dir.toPath()).toString();
				e.put("path", parent.isEmpty() ? "/" : parent);
				out.add(e);
			}
			if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
				search(s, in, f, keyword, out);
			}
		}
	}

	/** 9998 the folder or file is missing, 9996 a share of that name exists, 9997 (files) too big to share. */
	private static String share(File target, File link, boolean isDir) throws IOException {
		if (target == null) {
			return "9999";
		}
		if (!target.exists() || target.isDirectory() != isDir) {
			return "9998";
		}
		if (!isDir && target.length() > 4L << 30) {
			return "9997";
		}
		if (link.exists() || Files.isSymbolicLink(link.toPath())) {
			return "9996";
		}
		link.getParentFile().mkdirs();
		Files.createSymbolicLink(link.toPath(), target.getAbsoluteFile().toPath());
		return "0000";
	}

	/** The public top folders' media types, in the order the box lists them; new folders come last. */
	private static Map<String, String> types(BoxState s) {
		synchronized (s.dirTypes) {
			for (File f : list(s, s.data)) {
				if (f.isDirectory() && !s.dirTypes.containsKey(f.getName())) {
					s.dirTypes.put(f.getName(), "+A");
				}
			}
			s.dirTypes.keySet().removeIf(name -> !new File(s.data, name).isDirectory());
			return s.dirTypes;
		}
	}
}
