/*
 * The box stand-in's side of the relay tunnel (see BoxLink; the relay is cloud.RelayHost): what the box does
 * when a device of its account asks, over the device link, to reach one of the box's ports from outside.
 * On an "init" for the app "P2PPROXY" it answers "accept" (its own sid, the asker's sid, the same targetPort),
 * joins the relay named in the init with "GET /phoneget?relayToken=<token> HTTP/1.1\r\n" and pipes the tunnel
 * to its own port targetPort on 127.0.0.1. "terminate" needs nothing: a tunnel ends when either side closes.
 */
package box;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import cloud.RelayHost;

public class BoxTunnel {
	static final String APP = "P2PPROXY";
	private final BoxLink link;
	private final AtomicInteger sids = new AtomicInteger();

	BoxTunnel(BoxLink link) {
		this.link = link;
	}

	/** Takes the frames of the tunnel app; false for the others. */
	boolean take(JSONObject frame) {
		JSONObject body = frame.optJSONObject("body");
		if (!APP.equals(frame.optString("client_name")) || body == null) {
			return false;
		}
		if ("init".equals(body.optString("action"))) {
			new Thread(() -> open(frame.optString("from_device"), body), "box-tunnel").start();
		}
		return true;
	}

	private void open(String asker, JSONObject init) {
		try {
			int port = init.getInt("targetPort");
			link.send("message", asker, APP, APP, new JSONObject().put("action", "accept").put("fromsid", link.box.id + "_" + sids.incrementAndGet())
					.put("tosid", init.getString("fromsid")).put("targetPort", port));
			Socket relay = new Socket(init.getString("relayIp"), init.getInt("relayPort"));
			relay.getOutputStream().write(("GET /phoneget?relayToken=" + init.getString("relayToken") + " HTTP/1.1\r\n").getBytes(StandardCharsets.US_ASCII));
			RelayHost.join(relay, new Socket(BoxHost.HOST, port));
		} catch (IOException | JSONException e) {
			System.out.println("box: tunnel not opened: " + e);
		}
	}
}
