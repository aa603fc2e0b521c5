/*
 * The box stand-in's device link (see BoxHost): what the box does to be reached from outside. As a device of
 * the account that the setting box.account names, it uploads its profile (device type "hcc") to the
 * device-profile service and logs in to the XMPP server as that account, with its device id as resource, so
 * that the account's other devices see it come online and go offline with its session. It answers the
 * launch service's "get_device_info" with its "response_device_info" and hands the tunnel app's frames to
 * BoxTunnel; the other frames it receives are kept in order (inbox) for whoever drives the box. Frames are JSON {"message_type","from_device","to_device",
 * "client_name","service_name","body"} in chat messages, as the device-link service sends them.
 *
 * Settings (system properties): box.account (default lsf.account), meplus.web, xmpp.port, xmpp.domain (as the
 * cloud stand-ins), box.<n>.id / box.<n>.name (as BoxHost).
 */
package box;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxLink {
	final BoxHost.Box box;
	/** The account as the link service writes it in JIDs and profiles: '@' as "\40". */
	final String account;
	final String web, domain;
	final int port;
	final String token = "BOX-" + UUID.randomUUID();
	/** Frames received that the box itself doesn't answer. */
	public final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<JSONObject>();
	/** The box's side of relay tunnels; null: the box never answers a tunnel's init (its frames go to the inbox). */
	public BoxTunnel tunnel = new BoxTunnel(this);
	private XMPPConnection xmpp;

	public BoxLink(BoxHost.Box box, Properties settings) {
		this.box = box;
		account = settings.getProperty("box.account", System.getProperty("lsf.account", "")).replace("@", "\\40");
		web = settings.getProperty("meplus.web", "http://127.0.0.1:8088/api/v1");
		port = Integer.parseInt(settings.getProperty("xmpp.port", "5222"));
		domain = settings.getProperty("xmpp.domain", "127.0.0.1");
	}

	/** Uploads the profile, then logs in; the box is online once this returns. */
	public void start() throws IOException, XMPPException, JSONException {
		upload();
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", port, domain);
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		xmpp = new XMPPConnection(config);
		xmpp.connect();
		xmpp.addPacketListener(p -> receive(((Message) p).getBody()), new PacketTypeFilter(Message.class));
		xmpp.login(account, token + "," + box.id, box.id);
	}

	/** Logs out: the account's other devices see the box go offline. */
	public void stop() {
		if (xmpp != null) {
			xmpp.disconnect();
			xmpp = null;
		}
	}

	JSONObject profile() throws JSONException {
		return new JSONObject().put("protocol_version", "2").put("device_id", box.id).put("device_alias", box.name).put("device_type", "hcc")
				.put("device_model", "box").put("lenovo_id", account).put("status", "online").put("services", new JSONArray());
	}

	private void upload() throws IOException, JSONException {
		byte[] form = ("deviceID=" + enc(box.id) + "&token=" + enc(token) + "&content=" + enc(profile().toString())).getBytes(StandardCharsets.UTF_8);
		HttpURLConnection c = (HttpURLConnection) new URL(web + "/device/profile/?_method=put").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form);
		}
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (c.getResponseCode() != 200 || new JSONObject(body).optInt("error_code") != 0) {
			throw new IOException("profile upload refused: " + body);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Sends one frame to a device of the account; body is a JSON object. */
	public void send(String type, String toDevice, String client, String service, JSONObject body) throws JSONException {
		JSONObject frame = new JSONObject().put("message_type", type).put("from_device", box.id).put("to_device", toDevice)
				.put("client_name", client).put("body", body);
		if (service != null) {
			frame.put("service_name", service);
		}
		Message m = new Message(account + "@" + domain + "/" + toDevice, Message.Type.chat);
		m.setBody(frame.toString());
		xmpp.sendPacket(m);
	}

	void receive(String text) {
		try {
			JSONObject frame = new JSONObject(text);
			JSONObject body = frame.optJSONObject("body");
			if ("launch_service".equals(frame.optString("service_name")) && body != null && "get_device_info".equals(body.optString("action"))) {
				send("message", frame.getString("from_device"), "launch_service", "launch_service", profile().put("action", "response_device_info"));
			} else if (tunnel == null || !tunnel.take(frame)) {
				inbox.add(frame);
			}
		} catch (JSONException e) {
			System.out.println("box: not a frame: " + text);
		}
	}

	public static void main(String[] args) throws Exception {
		Properties settings = System.getProperties();
		BoxLink link = new BoxLink(new BoxHost(settings).boxes.values().iterator().next(), settings);
		link.start();
		Runtime.getRuntime().addShutdownHook(new Thread(link::stop));
		System.out.println("box " + link.box.id + " online as " + link.account);
		Thread.currentThread().join(); // until stopped
	}
}
