/*
 * Stand-in for the box's push channel (a device; see README.md, stubs/): TCP 9475 on 127.0.0.1. Each client that
 * connects gets every 4-character code the box sends from then on ("0001" new disk, "0002"/"0003" damaged
 * disk, "0004" firmware update); the client writes nothing.
 */
package box;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Push {
	static final int PORT = 9475;
	private final List<Socket> clients = new ArrayList<Socket>();
	private ServerSocket server;

	void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(BoxHost.HOST), PORT));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket c = server.accept();
					synchronized (clients) {
						clients.add(c);
					}
				} catch (IOException e) {
					return;
				}
			}
		}, "box-push");
		t.setDaemon(true);
		t.start();
	}

	/** Writes the code to every client still connected; drops the others. */
	void send(String code) {
		synchronized (clients) {
			for (Socket c : new ArrayList<Socket>(clients)) {
				try {
					c.getOutputStream().write(code.getBytes(StandardCharsets.US_ASCII));
					c.getOutputStream().flush();
				} catch (IOException e) {
					clients.remove(c);
				}
			}
		}
	}

	/** The number of clients connected. */
	public int clients() {
		synchronized (clients) {
			return clients.size();
		}
	}

	void stop() {
		try {
			server.close();
			synchronized (clients) {
				for (Socket c : clients) {
					c.close();
				}
				clients.clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
