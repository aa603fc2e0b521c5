/*
 * Stand-in for the cloud's device-profile web service and its passport actions (sdk_config.ini [web]
 * meplus_web, http://127.0.0.1:8088/api/v1), listening on 127.0.0.1 only. A device uploads its profile with
 * its account's token; the account is the profile's lenovo_id. The account of a request is its userID ('@'
 * written "\40", as the service does), else the one that uploaded with its token; the sign-in service's
 * tickets can't be checked here. A request with neither gets error 20108 (token out of date).
 *   POST <base>/device/profile/?_method=put  form deviceID, token, content (JSON)  -> {"error_code":0}
 *   GET  <base>/device/profile/?targetDeviceID=&token=  -> {"content":"<profile>"} of a device of that account
 *   GET  <base>/device/?token=&userID=&device_id=       -> {"data":[...]} every other device of that account
 *   GET  <base>/passport/accesstoken?refreshToken&userID&deviceID       -> a new access token for that account
 *   GET  <base>/passport/approvedetect?accessToken&userID&deviceID      -> a verify code for a PC to enter
 *   GET  <base>/passport/permit?...&permitDeviceID&remember, refuse?...&refuseDeviceID
 *   GET  <base>/passport/permit/remember?..., permit/unremember?...&unrememberDeviceID
 * Passport answers are {"result":"0","data":{...}}, or {"result":"1","data":{"errorCode":...}}.
 *
 * Setting (system property): meplus.web (http://127.0.0.1:8088/api/v1).
 */
package cloud;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHost {
	public static final String HOST = "127.0.0.1";
	final URI base;
	/** Uploaded profiles by device id, tokens to their accounts, remembered PCs per device. */
	final Map<String, JSONObject> profiles = new LinkedHashMap<String, JSONObject>();
	final Map<String, String> accounts = new HashMap<String, String>();
	final Map<String, Set<String>> permitted = new HashMap<String, Set<String>>();
	final Map<String, String> codes = new HashMap<String, String>();
	private final Random random = new Random();
	private ServerSocket server;

	public ProfileHost(String base) {
		this.base = URI.create(base);
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getByName(HOST), base.getPort()));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s), "profile-request").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "profile-accept");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One request, one answer, then the connection closes. Plain HTTP/1.1 read by hand: the service sends
	 * account names with a backslash ("\40") unencoded in the query, which the JDK's HTTP server refuses.
	 */
	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] request = line(in).split(" ");
			int length = 0;
			for (String h; !(h = line(in)).isEmpty();) {
				if (h.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(h.substring(15).trim());
				}
			}
			String form = new String(in.readNBytes(length), StandardCharsets.UTF_8);
			String target = request[1], path = target.split("\\?")[0];
			String answer = null;
			int code = 404;
			if (path.startsWith(base.getPath() + "/")) {
				try {
					answer = handle(path.substring(base.getPath().length()), query(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null),
							"POST".equals(request[0]) ? query(form) : null);
					code = answer == null ? 404 : 200;
				} catch (JSONException e) {
					code = 400;
					answer = e.toString();
				}
			}
			byte[] data = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
					+ data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(data);
			out.flush();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n';) {
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}

	static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : q == null ? new String[0] : q.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	static String error(int code) {
		return "{\"error_code\":" + code + "}";
	}

	static String result(String result, JSONObject data) throws JSONException {
		return new JSONObject().put("result", result).put("data", data).toString();
	}

	synchronized String handle(String path, Map<String, String> q, Map<String, String> form) throws JSONException {
		if (path.equals("/device/profile/") && form != null) {
			String token = form.get("token"), content = form.get("content");
			if (token == null || content == null) {
				return error(10001);
			}
			JSONObject profile = new JSONObject(content);
			String id = form.containsKey("deviceID") ? form.get("deviceID") : profile.optString("device_id");
			if (id.isEmpty() || profile.optString("lenovo_id").isEmpty()) {
				return error(10001);
			}
			profile.put("device_id", id);
			profiles.put(id, profile);
			accounts.put(token, profile.getString("lenovo_id"));
			return error(0);
		}
		String user = q.get("userID");
		String account = user != null && !user.isEmpty() ? user.replace("@", "\\40")
				: accounts.get(q.containsKey("token") ? q.get("token") : q.containsKey("accessToken") ? q.get("accessToken") : q.get("refreshToken"));
		if (path.startsWith("/passport/")) {
			return account == null ? result("1", new JSONObject().put("errorCode", "20108")) : passport(path.substring(10), account, q);
		} else if (account == null) {
			return error(20108);
		} else if (path.equals("/device/profile/")) {
			JSONObject p = profiles.get(q.get("targetDeviceID"));
			return p == null || !account.equals(p.getString("lenovo_id")) ? error(40400) : new JSONObject().put("content", entry(p, false).toString()).toString();
		} else if (path.equals("/device/")) {
			JSONArray list = new JSONArray();
			for (JSONObject p : profiles.values()) {
				if (account.equals(p.getString("lenovo_id")) && !p.getString("device_id").equals(q.get("device_id"))) {
					list.put(entry(p, true));
				}
			}
			return new JSONObject().put("data", list).toString();
		}
		return null;
	}

	/** A profile as the service reads it back: every key for the device list, only those given for one device. */
	static JSONObject entry(JSONObject p, boolean all) throws JSONException {
		String[][] keys = { { "device_id", "device_id" }, { "device_alias", "device_alias" }, { "device_type", "device_type" },
				{ all ? "device_modle" : "device_model", "device_model" }, { "device_ip", "device_ip" },
				{ "device_protocol_version", "protocol_version" }, { "device_publicip", "device_publicip" }, { "device_nettype", "nettype" },
				{ "device_longitude", "device_longitude" }, { "device_latitude", "device_tatitude" } };
		JSONObject e = new JSONObject();
		for (String[] k : keys) {
			if (all || p.has(k[1])) {
				e.put(k[0], p.optString(k[1]));
			}
		}
		if (!all) {
			e.put("user_uid", p.getString("lenovo_id")).put("device_lenovoid", p.getString("lenovo_id"));
			if (p.has("device_lanport")) {
				e.put("device_lanport", p.optString("device_lanport"));
			}
			if (p.has("services")) {
				e.put("services", p.getJSONArray("services"));
			}
		}
		return e;
	}

	private String passport(String action, String account, Map<String, String> q) throws JSONException {
		String device = q.get("deviceID");
		Set<String> pcs = permitted.computeIfAbsent(account + "\n" + device, k -> new LinkedHashSet<String>());
		JSONObject data = new JSONObject();
		switch (action) {
		case "accesstoken":
			String token = "AT-" + UUID.randomUUID();
			accounts.put(token, account);
			data.put("accessToken", token);
			break;
		case "approvedetect":
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(account + "\n" + device, code);
			data.put("randCode", code);
			break;
		case "permit":
			if (codes.remove(account + "\n" + device) == null) {
				return result("1", data.put("errorCode", "20110"));
			}
			if ("1".equals(q.get("remember"))) {
				pcs.add(q.get("permitDeviceID"));
			}
			data.put("permitDeviceID", q.get("permitDeviceID"));
			break;
		case "refuse":
			codes.remove(account + "\n" + device);
			data.put("refuseDeviceID", q.get("refuseDeviceID"));
			break;
		case "permit/remember":
			data.put("list", new JSONArray(pcs));
			break;
		case "permit/unremember":
			if (!pcs.remove(q.get("unrememberDeviceID"))) {
				return result("1", data.put("errorCode", "20111"));
			}
			break;
		default:
			return null;
		}
		return result("0", data);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		ProfileHost host = new ProfileHost(System.getProperty("meplus.web", "http://" + HOST + ":8088/api/v1"));
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("device-profile stand-in at " + host.base);
		Thread.currentThread().join(); // until stopped
	}
}
