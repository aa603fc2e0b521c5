/*
 * Stand-in for the cloud's XMPP server that the device-link service logs in to (sdk_config.ini [xmpp]).
 * It listens on 127.0.0.1 only (port 5222, the one Smackable connects to) for plain client streams: no TLS,
 * no SASL, no compression; login is XEP-0078 (jabber:iq:auth) with a plain password. The cloud signs in
 * each device of an account with "<service ticket>,<device id>" as password and the device id as resource,
 * so a login is refused unless the password holds a ticket and ends with ",<resource>". Presence is shared
 * between the sessions of one account (a new session gets the others' presence, they get its own, and
 * an unavailable one when it leaves); messages and IQs to a full JID go to that session, to a bare JID to
 * each of its sessions; the roster is empty.
 *
 * Settings (system properties): xmpp.port (5222), xmpp.domain (127.0.0.1, as serverdomain in sdk_config.ini).
 */
package cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmppHost {
	public static final String HOST = "127.0.0.1";
	final int port;
	final String domain;
	/** Logged-in sessions by full JID. */
	final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	private ServerSocket server;

	public XmppHost(int port, String domain) {
		this.port = port;
		this.domain = domain;
	}

	public void start() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread st = new Thread(new Session(s), "xmpp-session");
					st.setDaemon(true);
					st.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "xmpp-accept");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (Session s : snapshot()) {
			s.close();
		}
	}

	synchronized List<Session> snapshot() {
		return new ArrayList<Session>(sessions.values());
	}

	/** One element of a stanza, with what the routing needs. */
	static class El {
		String name;
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final List<Object> content = new ArrayList<Object>();

		El child(String local) {
			for (Object o : content) {
				if (o instanceof El && ((El) o).name.equals(local)) {
					return (El) o;
				}
			}
			return null;
		}

		String text(String local) {
			El c = child(local);
			if (c == null) {
				return null;
			}
			StringBuilder b = new StringBuilder();
			for (Object o : c.content) {
				if (o instanceof String) {
					b.append(o);
				}
			}
			return b.toString();
		}

		String xml() {
			StringBuilder b = new StringBuilder("<").append(name);
			for (Map.Entry<String, String> a : attrs.entrySet()) {
				b.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
			}
			if (content.isEmpty()) {
				return b.append("/>").toString();
			}
			b.append('>');
			for (Object o : content) {
				b.append(o instanceof El ? ((El) o).xml() : esc((String) o));
			}
			return b.append("</").append(name).append('>').toString();
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static El read(XMLStreamReader r) throws XMLStreamException {
		El e = new El();
		e.name = r.getPrefix() == null || r.getPrefix().isEmpty() ? r.getLocalName() : r.getPrefix() + ":" + r.getLocalName();
		for (int i = 0; i < r.getNamespaceCount(); i++) {
			String p = r.getNamespacePrefix(i);
			e.attrs.put(p == null || p.isEmpty() ? "xmlns" : "xmlns:" + p, r.getNamespaceURI(i));
		}
		for (int i = 0; i < r.getAttributeCount(); i++) {
			String p = r.getAttributePrefix(i);
			e.attrs.put(p == null || p.isEmpty() ? r.getAttributeLocalName(i) : p + ":" + r.getAttributeLocalName(i), r.getAttributeValue(i));
		}
		while (r.hasNext()) {
			int ev = r.next();
			if (ev == XMLStreamReader.START_ELEMENT) {
				e.content.add(read(r));
			} else if (ev == XMLStreamReader.CHARACTERS || ev == XMLStreamReader.CDATA) {
				e.content.add(r.getText());
			} else if (ev == XMLStreamReader.END_ELEMENT) {
				break;
			}
		}
		return e;
	}

	static String bare(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/** One client stream. */
	class Session implements Runnable {
		final Socket socket;
		Writer out;
		String jid;
		boolean available;

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				InputStream in = socket.getInputStream();
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
				while (r.hasNext()) {
					int ev = r.next();
					if (ev == XMLStreamReader.START_ELEMENT && r.getLocalName().equals("stream")) {
						send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
								+ UUID.randomUUID().toString().substring(0, 8) + "' from='" + domain + "' version='1.0'><stream:features/>");
					} else if (ev == XMLStreamReader.START_ELEMENT) {
						stanza(read(r));
					} else if (ev == XMLStreamReader.END_ELEMENT) {
						break;
					}
				}
			} catch (Exception e) {
				// the stream broke or the client left
			}
			close();
		}

		synchronized void send(String xml) {
			try {
				out.write(xml);
				out.flush();
			} catch (IOException e) {
				// the session is closing
			}
		}

		void close() {
			boolean wasAvailable;
			synchronized (XmppHost.this) {
				wasAvailable = available && jid != null && sessions.get(jid) == this;
				if (jid != null && sessions.get(jid) == this) {
					sessions.remove(jid);
				}
				available = false;
			}
			if (wasAvailable) {
				El p = new El();
				p.name = "presence";
				p.attrs.put("type", "unavailable");
				broadcast(p);
			}
			send("</stream:stream>");
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		void stanza(El s) {
			String type = s.attrs.get("type");
			String to = s.attrs.get("to");
			El query = s.child("query");
			String ns = query == null ? "" : query.attrs.get("xmlns");
			if (s.name.equals("iq") && "jabber:iq:auth".equals(ns)) {
				auth(s, type, query);
			} else if (jid == null) {
				return;
			} else if (s.name.equals("presence") && to == null) {
				presence(s, type);
			} else if (s.name.equals("iq") && (to == null || to.equals(domain))) {
				if ("jabber:iq:roster".equals(ns) && "get".equals(type)) {
					send("<iq type='result' id='" + esc(s.attrs.get("id")) + "' to='" + esc(jid) + "'><query xmlns='jabber:iq:roster'/></iq>");
				} else if ("get".equals(type) || "set".equals(type)) {
					send("<iq type='error' id='" + esc(s.attrs.get("id")) + "' to='" + esc(jid) + "'><error type='cancel'>"
							+ "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
				}
			} else if (to != null) {
				s.attrs.put("from", jid);
				for (Session t : snapshot()) {
					if (t.jid.equals(to) || bare(t.jid).equals(to)) {
						t.send(s.xml());
					}
				}
			}
		}

		void auth(El s, String type, El query) {
			String id = esc(s.attrs.get("id"));
			String user = query.text("username");
			if ("get".equals(type)) {
				send("<iq type='result' id='" + id + "'><query xmlns='jabber:iq:auth'><username>" + esc(user == null ? "" : user)
						+ "</username><password/><resource/></query></iq>");
				return;
			}
			String password = query.text("password"), resource = query.text("resource");
			int comma = password == null ? -1 : password.lastIndexOf(',');
			if (user == null || user.isEmpty() || resource == null || resource.isEmpty() || comma < 1
					|| !password.substring(comma + 1).equals(resource)) {
				send("<iq type='error' id='" + id + "'><error code='401' type='auth'><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
				return;
			}
			Session old;
			synchronized (XmppHost.this) {
				jid = user + "@" + domain + "/" + resource;
				old = sessions.put(jid, this);
			}
			if (old != null) {
				old.close();
			}
			send("<iq type='result' id='" + id + "' to='" + esc(jid) + "'/>");
		}

		void presence(El p, String type) {
			boolean first;
			synchronized (XmppHost.this) {
				first = !available;
				available = type == null || type.equals("available");
			}
			if (type != null && !type.equals("unavailable")) {
				return;
			}
			broadcast(p);
			if (first && available) {
				for (Session t : snapshot()) {
					if (t != this && t.available && bare(t.jid).equals(bare(jid))) {
						send("<presence from='" + esc(t.jid) + "' to='" + esc(jid) + "'/>");
					}
				}
			}
		}

		/** Sends this session's presence to the other sessions of its account. */
		void broadcast(El p) {
			p.attrs.put("from", jid);
			for (Session t : snapshot()) {
				if (t != this && t.available && bare(t.jid).equals(bare(jid))) {
					p.attrs.put("to", t.jid);
					t.send(p.xml());
				}
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		XmppHost host = new XmppHost(Integer.getInteger("xmpp.port", 5222), System.getProperty("xmpp.domain", HOST));
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("XMPP stand-in on " + HOST + ":" + host.port + ", domain " + host.domain);
		Thread.currentThread().join(); // until stopped
	}
}
