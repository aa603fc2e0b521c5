/*
 * Stand-in for the Wi-Fi mouse receiver: the program on the renderer device (normally the box) that takes the app's
 * mouse and keyboard commands (a device; see GUIDE.md "Stand-ins"). It listens on UDP 1980 on 127.0.0.1, decodes
 * each datagram as the app encodes it (controller/MouseCommand, NetWorkControler) and prints the command; it moves
 * no pointer. Datagrams: "mos  <n><body>" (body of n chars: "m dx dy", "c", "R <l|m|r> <d|u>", "w <1|0>"),
 * "key  <n><name>", "utf8 <text>\n".
 */
package mouse;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MouseHost {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 1980;

	/** Each decoded command, in the order the datagrams came. */
	public final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
	private DatagramSocket socket;

	public void start() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), PORT));
		Thread t = new Thread(this::listen, "mouse-receiver");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		socket.close();
	}

	private void listen() {
		byte[] buf = new byte[4096];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				return;
			}
			String command = decode(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
			System.out.println("mouse: " + command);
			commands.add(command);
		}
	}

	static String decode(String d) {
		if (d.startsWith("utf8 ") && d.endsWith("\n")) {
			return "text " + d.substring(5, d.length() - 1);
		}
		String body = d.length() > 5 ? counted(d.substring(5)) : null;
		if (body == null) {
			return "unknown " + d;
		}
		if (d.startsWith("key  ")) {
			return "key " + body;
		}
		if (!d.startsWith("mos  ")) {
			return "unknown " + d;
		}
		String[] f = body.split(" ");
		if (f[0].equals("m") && f.length == 3) {
			return "move " + f[1] + " " + f[2];
		} else if (f[0].equals("c") && f.length == 1) {
			return "click";
		} else if (f[0].equals("w") && f.length == 2) {
			return f[1].equals("1") ? "wheel up" : "wheel down";
		} else if (f[0].equals("R") && f.length == 3) {
			String button = f[1].equals("l") ? "left" : f[1].equals("m") ? "middle" : "right";
			return button + " button " + (f[2].equals("d") ? "down" : "up");
		}
		return "unknown " + d;
	}

	/** "<n><body>" with body n characters long: the body, or null when no count fits. */
	private static String counted(String s) {
		for (int i = 1; i < s.length() && Character.isDigit(s.charAt(i - 1)); i++) {
			if (Integer.parseInt(s.substring(0, i)) == s.length() - i) {
				return s.substring(i);
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		new MouseHost().start();
		System.out.println("Wi-Fi mouse receiver stand-in on " + HOST + ":" + PORT);
		Thread.currentThread().join();
	}
}
