/*
 * Stand-in for the box's storagemanager SOAP actions (a device; see README.md, stubs/): its properties, the vendor
 * account it binds (captcha, register, bind: plain, against the accounts the box knows), its Wi-Fi list,
 * firmware update, reboot and shutdown, and the address of its web settings page (its HTTP server's /setup/).
 */
package box;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class StorageManager {
	/** 3x5 dot glyphs of the digits 0-9, row by row */
	private static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };
	private static final String[][] KINDS = { { "mp4", "mkv", "avi", "mov", "wmv", "flv", "3gp", "rmvb", "mpg", "mpeg", "ts" },
			{ "mp3", "wav", "wma", "flac", "aac", "ogg", "m4a", "ape" }, { "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff" } };

	static void register(Soap soap) {
		BoxState s = soap.state;
		soap.on("propertyGet", in -> {
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(in.get("property"));
			while (m.find()) {
				Object v = property(s, m.group(1));
				if (v != null) {
					out.put(m.group(1), v);
				}
			}
			return Soap.json(out);
		});
		soap.on("propertySet", in -> {
			String value = in.get("value");
			if ("Hostname".equals(in.get("property")) && value.matches("[a-zA-Z0-9-]{1,20}")) {
				s.hostname = value;
			} else if ("Language".equals(in.get("property")) && s.languages.containsKey(value)) {
				s.language = value;
				s.initDone.add("language");
			} else {
				return "9997";
			}
			return "0000";
		});
		soap.on("getVerificationImg", in -> {
			s.captcha = String.format("%04d", new Random().nextInt(10000));
			int k = 6, w = 4 * 4 * k + k;
			BufferedImage img = new BufferedImage(w, 7 * k, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < 7 * k; y++) {
					int d = (x / k - 1) / 4, c = (x / k - 1) % 4, r = y / k - 1;
					boolean dot = x >= k && c < 3 && r >= 0 && r < 5 && DIGITS[s.captcha.charAt(d) - '0'].charAt(r * 3 + c) == '1';
					img.setRGB(x, y, dot ? 0x203060 : 0xe8eef8);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			return Base64.getEncoder().encodeToString(png.toByteArray());
		});
		soap.on("lenovoRegister", in -> {
			if (s.captcha == null || !s.captcha.equals(in.get("szCaptcha"))) {
				return "0140";
			}
			s.captcha = null;
			if (s.vendorAccounts.containsKey(in.get("szID"))) {
				return "0104";
			}
			s.vendorAccounts.put(in.get("szID"), in.get("szPassword"));
			return "0000";
		});
		soap.on("lenovoSet", in -> {
			String pw = s.vendorAccounts.get(in.get("lenovoID"));
			if (pw == null) {
				return "9997";
			}
			if (!pw.equals(in.get("lenovoPassword"))) {
				return "9998";
			}
			s.vendorId = in.get("lenovoID");
			s.initDone.add("lenovo_id");
			return "0000";
		});
		soap.on("wifiApListGet", in -> {
			List<Object> out = new ArrayList<Object>();
			for (BoxState.Wifi w : s.wifi) {
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("ssid", w.ssid);
				o.put("authmode", w.authmode);
				o.put("hwaddr", w.hwaddr);
				o.put("rssi", w.rssi);
				o.put("state", w.state);
				out.add(o);
			}
			return Soap.json(out);
		});
		soap.on("wifiRegister", in -> {
			BoxState.Wifi w = wifi(s, in.get("ssid"));
			if (w == null || !w.hwaddr.equalsIgnoreCase(in.get("hwaddr").trim())) {
				return "9997";
			}
			if (!w.authmode.equals("--") && !w.password.equals(in.get("password")) && !(w.state > 0 && in.get("password").isEmpty())) {
				return "9998";
			}
			for (BoxState.Wifi o : s.wifi) {
				o.state = o.state == 2 ? 1 : o.state;
			}
			w.state = 2;
			return "0000";
		});
		soap.on("wifiUnregister", in -> {
			BoxState.Wifi w = wifi(s, in.get("ssid"));
			if (w == null || w.state != 2) {
				return "9998";
			}
			w.state = 1;
			return "0000";
		});
		soap.on("wifiState", in -> {
			Map<String, String> o = new LinkedHashMap<String, String>();
			o.put("essid", "");
			o.put("state", "disconnected");
			o.put("ipv4", "");
			for (BoxState.Wifi w : s.wifi) {
				if (w.state == 2) {
					o.put("essid", w.ssid);
					o.put("state", "connected");
					o.put("ipv4", BoxHost.HOST);
				}
			}
			List<Object> out = new ArrayList<Object>();
			out.add(o);
			return Soap.json(out);
		});
		soap.on("setupLinkGet", in -> "http://" + BoxHost.HOST + ":" + BoxHost.HTTP_PORT + "/setup/");
		soap.on("wifiClear", in -> {
			BoxState.Wifi w = wifi(s, in.get("ssid"));
			if (w == null) {
				return "9998";
			}
			w.state = 0;
			return "0000";
		});
		soap.on("swUpgradeCheck", in -> s.firmware == null ? "0000" : s.firmware);
		soap.on("swUpgradeAll", in -> {
			if (s.firmware == null) {
				return "9999";
			}
			s.swVer = s.firmware;
			s.firmware = null;
			return "0000";
		});
		// Reboot and shutdown here answer "0000" and change nothing, so the box keeps serving; a
		// real box restarts or powers off.
		soap.on("sysReboot", in -> "0000");
		soap.on("sysShutdown", in -> "0000");
	}

	/** The web settings page that setupLinkGet points at: what the box is and keeps, read only. */
	static com.sun.net.httpserver.HttpHandler setupPage(BoxState s) {
		return ex -> BoxHost.reply(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + BoxHost.escape(s.hostname)
				+ "</h1><p>Software " + BoxHost.escape(s.swVer) + ", users: " + BoxHost.escape(String.join(", ", s.users.keySet().toArray(new String[0])))
				+ "</p></body></html>");
	}

	private static BoxState.Wifi wifi(BoxState s, String ssid) {
		for (BoxState.Wifi w : s.wifi) {
			if (w.ssid.equals(ssid == null ? null : ssid.trim())) {
				return w;
			}
		}
		return null;
	}

	private static Object property(BoxState s, String name) {
		switch (name) {
		case "Hostname":
			return s.hostname;
		case "Language":
			return s.language;
		case "Supported_Language":
			List<Object> langs = new ArrayList<Object>();
			for (Map.Entry<String, String> l : s.languages.entrySet()) {
				Map<String, String> o = new LinkedHashMap<String, String>();
				o.put("id", l.getKey());
				o.put("name", l.getValue());
				langs.add(o);
			}
			return langs;
		case "Lenovo_id":
			return s.vendorId;
		case "SW_Ver":
			return s.swVer;
		case "OS_version":
			return s.osVersion;
		case "SSL":
			return s.ssl ? "1" : "0";
		case "webdav_port":
			return s.webdavPort;
		case "webdav_ssl_port":
			return s.webdavSslPort;
		case "HDD_size":
			return String.valueOf(s.data.getTotalSpace() >> 20);
		case "HDD_free":
			return String.valueOf(s.data.getUsableSpace() >> 20);
		case "Disk_Usage":
			long[] bytes = new long[4];
			usage(s.data, bytes);
			List<Object> out = new ArrayList<Object>();
			for (long b : bytes) {
				Map<String, String> o = new LinkedHashMap<String, String>();
				o.put("usage", String.valueOf(b >> 20));
				out.add(o);
			}
			return Soap.json(out);
		default:
			return null;
		}
	}

	/** Adds each file's size to video, music, picture or others by its extension. */
	private static void usage(File dir, long[] bytes) {
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				usage(f, bytes);
				continue;
			}
			String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
			int kind = 3;
			for (int k = 0; k < KINDS.length; k++) {
				if (java.util.Arrays.asList(KINDS[k]).contains(ext)) {
					kind = k;
				}
			}
			bytes[kind] += f.length();
		}
	}
}
