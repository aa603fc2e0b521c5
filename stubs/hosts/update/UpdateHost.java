/*
 * Stand-in for the app's update server (the host of the update file that CheckUpgradeTask reads; the app's
 * setting upgrade.url points it here). It listens on 127.0.0.1 and serves one folder: the update file at
 * /cver/upgradeconfig.xml names the newest APK in the folder, and each APK is served under its own name.
 * An APK's version is the part of its file name after the last "_" (HomeCloud_1.10.apk is version 1.10),
 * compared part by part as numbers. No APK with a version in the folder: the update file is not found (404).
 *
 * Run alone: java -cp target/test-classes update.UpdateHost <folder> [port]
 */
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor.Version;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateHost {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18140;
	public static final String CONFIG_PATH = "/cver/upgradeconfig.xml";
	private static final Pattern APK = Pattern.compile(".*_(\\d+(\\.\\d+)*)\\.apk");

	private final File folder;
	private final HttpServer http;

	public UpdateHost(File folder, int port) throws IOException {
		this.folder = folder;
		http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals(CONFIG_PATH)) {
			File newest = null;
			Version best = null;
			File[] files = folder.listFiles();
			for (File f : files == null ? new File[0] : files) {
				Matcher m = APK.matcher(f.getName());
				if (m.matches() && (best == null || Version.parse(m.group(1)).compareTo(best) > 0)) {
					best = Version.parse(m.group(1));
					newest = f;
				}
			}
			if (newest == null) {
				reply(ex, 404, "text/plain", "no APK in " + folder);
				return;
			}
			String url = "http://" + HOST + ":" + http.getAddress().getPort() + "/" + newest.getName();
			reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root><android_pad><Version>"
					+ best + "</Version><URL>" + url + "</URL></android_pad></root>\n");
			return;
		}
		File f = new File(folder, path.substring(1));
		if (path.indexOf('/', 1) >= 0 || !f.isFile()) {
			reply(ex, 404, "text/plain", "not found: " + path);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(200, f.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
	}

	private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : ".");
		UpdateHost host = new UpdateHost(folder, args.length > 1 ? Integer.parseInt(args[1]) : PORT);
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("update server stand-in on http://" + HOST + ":" + host.http.getAddress().getPort() + CONFIG_PATH
				+ " serving " + folder.getAbsolutePath());
	}
}
