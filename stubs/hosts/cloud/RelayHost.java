/*
 * Stand-in for the cloud's relay server (relay_config.ini: relay_ip, relay_port). It listens on 127.0.0.1 only.
 * Each side of a tunnel opens a connection and sends one bind line: the side that asked for the tunnel
 * "GET /pcget?relayToken=<token> HTTP/1.1\r\n", the side that serves it "GET /phoneget?relayToken=<token> HTTP/1.1\r\n".
 * A /pcget and a /phoneget with the same token are paired, and from then on the bytes that follow each bind
 * line go to the other side, both ways, until both sides have ended. The relay sends nothing of its own.
 *
 * Settings (system properties): relay.port (8600, as relay_config.ini).
 */
package cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayHost {
	public static final String HOST = "127.0.0.1";
	static final Pattern BIND = Pattern.compile("GET /(pcget|phoneget)\\?relayToken=(\\S*) HTTP/1\\.1");
	final int port;
	/** Binds waiting for their other side, by "pcget <token>" / "phoneget <token>". */
	private final Map<String, Socket> waiting = new HashMap<String, Socket>();
	/** Tokens paired so far, in order. */
	public final List<String> paired = new ArrayList<String>();
	private final List<Socket> open = new ArrayList<Socket>();
	private ServerSocket server;

	public RelayHost(int port) {
		this.port = port;
	}

	public void start() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					synchronized (this) {
						open.add(s);
					}
					daemon(() -> bind(s), "relay-bind");
				} catch (IOException e) {
					return;
				}
			}
		}, "relay-accept");
	}

	public synchronized void stop() {
		try {
			server.close();
			for (Socket s : open) {
				s.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void bind(Socket s) {
		try {
			Matcher m = BIND.matcher(line(s.getInputStream()));
			if (!m.matches()) {
				s.close();
				return;
			}
			String other = (m.group(1).equals("pcget") ? "phoneget " : "pcget ") + m.group(2);
			Socket peer;
			synchronized (this) {
				peer = waiting.remove(other);
				if (peer == null) {
					waiting.put(m.group(1) + " " + m.group(2), s);
					return;
				}
				paired.add(m.group(2));
			}
			join(s, peer);
		} catch (IOException e) {
			System.out.println("relay: " + e);
		}
	}

	/** The bind line, read byte by byte so that what follows it stays in the stream. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			b.write(c);
		}
		return b.toString(StandardCharsets.US_ASCII).trim();
	}

	/** Pipes the bytes of a to b and of b to a, each on a thread of its own, until both have ended. */
	public static void join(Socket a, Socket b) {
		AtomicInteger ended = new AtomicInteger();
		daemon(() -> pipe(a, b, ended), "relay-pipe");
		daemon(() -> pipe(b, a, ended), "relay-pipe");
	}

	/** Copies until from ends, then ends to's output; the second pipe to end (or the first to fail) closes both. */
	private static void pipe(Socket from, Socket to, AtomicInteger ended) {
		byte[] buf = new byte[65536];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			to.shutdownOutput();
			if (ended.incrementAndGet() < 2) {
				return;
			}
		} catch (IOException e) {
			// one side went away: the tunnel ends
		}
		close(from, to);
	}

	private static void close(Socket a, Socket b) {
		try {
			a.close();
			b.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		RelayHost host = new RelayHost(Integer.getInteger("relay.port", 8600));
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("relay stand-in on " + HOST + ":" + host.port);
		Thread.currentThread().join(); // until stopped
	}
}
