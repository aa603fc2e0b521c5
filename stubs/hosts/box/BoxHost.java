/*
 * Stand-in for the home storage box (a device; see GUIDE.md "Stand-ins"). It listens on 127.0.0.1 only:
 * UDP 1900 answers the app's SSDP M-SEARCH, HTTP port 80 serves each box's device description. One
 * host may announce several boxes, each with its own description URL. Later parts add their paths
 * (e.g. SOAP at /wsc/<manager>.php) to the same HTTP server, which serves requests side by side.
 *
 * Settings (Properties; main() reads a properties file given as its argument, else the system properties):
 *   box.<n>.id, box.<n>.name   for n = 1, 2, ... (default: one box "HC-0001", "Home Cloud")
 *   box.max_age                SSDP CACHE-CONTROL max-age in seconds (default 1800)
 */
package box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BoxHost {
	public static final String HOST = "127.0.0.1";
	public static final int SSDP_PORT = 1900, HTTP_PORT = 80;
	static final String ST = "urn:schemas-upnp-org:service:Nastorage:1";

	/** One announced box. */
	public static class Box {
		public final String id, name;

		Box(String id, String name) {
			this.id = id;
			this.name = name;
		}

		String usn() {
			return "uuid:" + id;
		}

		String location() {
			return "http://" + HOST + ":" + HTTP_PORT + "/description/" + id + ".xml";
		}
	}

	public final Map<String, Box> boxes = new LinkedHashMap<String, Box>();
	private final int maxAge;
	private final Set<SocketAddress> searchers = new LinkedHashSet<SocketAddress>();
	private DatagramSocket ssdp;
	protected HttpServer http, dav;
	public final BoxState state;
	private MediaLibrary media;

	public BoxHost(Properties settings) {
		for (int n = 1; settings.getProperty("box." + n + ".id") != null; n++) {
			String id = settings.getProperty("box." + n + ".id");
			boxes.put(id, new Box(id, settings.getProperty("box." + n + ".name", id)));
		}
		if (boxes.isEmpty()) {
			boxes.put("HC-0001", new Box("HC-0001", "Home Cloud"));
		}
		maxAge = Integer.parseInt(settings.getProperty("box.max_age", "1800"));
		Box first = boxes.values().iterator().next();
		state = new BoxState(settings, first.name, first.id);
	}

	public void start() throws IOException {
		InetAddress host = InetAddress.getByName(HOST);
		ssdp = new DatagramSocket(new InetSocketAddress(host, SSDP_PORT));
		http = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 0);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.createContext("/description/", this::description);
		http.createContext("/wsc/", new Soap(state));
		http.createContext("/wsc/thumb.php", FileManager.thumbs(state));
		http.createContext("/setup/", StorageManager.setupPage(state));
		dav = Transfer.start(http, state);
		state.startPush();
		(media = new MediaLibrary(state)).start();
		http.start();
		Thread t = new Thread(this::listen, "box-ssdp");
		t.setDaemon(true);
		t.start();
	}

	/** Says ssdp:byebye for each box to every searcher seen, then closes both ports. */
	public void stop() {
		if (ssdp == null) {
			return;
		}
		synchronized (searchers) {
			for (SocketAddress to : searchers) {
				for (Box b : boxes.values()) {
					send("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + ST + "\r\nNTS: ssdp:byebye\r\nUSN: "
							+ b.usn() + "::" + ST + "\r\n\r\n", to);
				}
			}
		}
		ssdp.close();
		http.stop(0);
		dav.stop(0);
		((java.util.concurrent.ExecutorService) http.getExecutor()).shutdown();
		state.stopPush();
		media.stop();
		ssdp = null;
	}

	private void listen() {
		byte[] buf = new byte[4096];
		while (!ssdp.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				ssdp.receive(p);
			} catch (IOException e) {
				return;
			}
			String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
			if (!msg.startsWith("M-SEARCH")) {
				continue;
			}
			String st = header(msg, "ST");
			synchronized (searchers) {
				searchers.add(p.getSocketAddress());
			}
			for (Box b : boxes.values()) {
				if (ST.equals(st) || "ssdp:all".equals(st) || b.usn().equals(st)) {
					send("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + maxAge + "\r\nEXT:\r\nLOCATION: " + b.location()
							+ "\r\nST: " + st + "\r\nUSN: " + b.usn() + "::" + ST + "\r\n\r\n", p.getSocketAddress());
				}
			}
		}
	}

	private static String header(String msg, String name) {
		for (String line : msg.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	private void send(String text, SocketAddress to) {
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		try {
			ssdp.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void description(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Box b = boxes.get(path.substring("/description/".length()).replaceFirst("\\.xml$", ""));
		if (b == null) {
			reply(ex, 404, "text/plain", "no such box");
			return;
		}
		reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
				+ "<friendlyName>" + escape(b.name) + "</friendlyName><me_dev_id>" + escape(b.id) + "</me_dev_id></device></root>\n");
	}

	protected static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties(System.getProperties());
		if (args.length > 0) {
			try (java.io.FileReader in = new java.io.FileReader(args[0])) {
				settings.load(in);
			}
		}
		BoxHost host = new BoxHost(settings);
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("box stand-in on " + HOST + ": " + host.boxes.keySet());
	}
}
