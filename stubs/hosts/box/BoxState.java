/*
 * Stand-in for what the home storage box keeps (a device; see README.md, stubs/): its data folder, users, access ids
 * and their timeout, properties, init steps, the vendor accounts it can bind, its Wi-Fi list and a plain
 * RAID state. Every SOAP answer is computed from here. Changes a box would announce go out on the push
 * channel (TCP 9475).
 *
 * Settings (the BoxHost's Properties):
 *   box.data               data folder (default target/box-data)
 *   box.init               init steps already done, comma-separated: language,admin,wifi,lenovo_id (default none)
 *   box.users              name:password:email:group[:inactive],... (default admin:admin::admin, the factory admin)
 *   box.timeout            access id timeout in seconds (default 600)
 *   box.languages          id=name,... of Supported_Language (default en, zh, tw, cz, de, fr)
 *   box.language, box.sw_ver, box.os_version, box.ssl (0/1), box.webdav_port, box.webdav_ssl_port
 *   box.vendor_accounts    id:password,... of vendor accounts that exist (default none)
 *   box.wifi               ssid|authmode|hwaddr|rssi|password;... networks in reach ("--" = open)
 *   box.disks              trays holding a disk, all in the array (default 1)
 *   box.raid               array level: 0, 1 or J (default J)
 *   box.firmware           newer firmware version on offer (default none)
 *   box.events             seconds:event,... the box goes through once started: disk<tray> (a disk put in),
 *                          damaged<tray> (a disk fails), firmware<version> (an update comes on offer)
 *   box.udn, box.render_udn, box.render_name   its media server's and renderer's UDN and name
 *   box.rate               bytes per second a download streams at (default 0: as fast as it can)
 */
package box;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class BoxState {
	public static class User {
		public String name, password, email, group;
		public boolean active = true;

		User(String name, String password, String email, String group) {
			this.name = name;
			this.password = password;
			this.email = email;
			this.group = group;
		}
	}

	public static class Wifi {
		public final String ssid, authmode, hwaddr, password;
		public final int rssi;
		/** 0 unknown, 1 known, 2 connected */
		public int state;

		Wifi(String[] f) {
			ssid = f[0];
			authmode = f[1];
			hwaddr = f[2];
			rssi = Integer.parseInt(f[3]);
			password = f.length > 4 ? f[4] : "";
		}
	}

	public final File data;
	/** read outside the SOAP answers too (transfers, WebDAV), so synchronized */
	public final Map<String, User> users = java.util.Collections.synchronizedMap(new LinkedHashMap<String, User>());
	/** access id -> [user, expiry ms] */
	public final Map<String, Object[]> access = new HashMap<String, Object[]>();
	public final int timeout;
	public final Set<String> initDone = new LinkedHashSet<String>();
	public final Map<String, String> languages = new LinkedHashMap<String, String>();
	public String hostname, language, swVer, osVersion, firmware, vendorId = "", captcha;
	public final boolean ssl;
	public final int webdavPort, webdavSslPort;
	public final Map<String, String> vendorAccounts = new HashMap<String, String>();
	public final List<Wifi> wifi = new ArrayList<Wifi>();
	/** per tray: holds a disk, disk in the array */
	public final boolean[] disk = new boolean[3], inRaid = new boolean[3];
	public String raid;
	public final String udn, renderUdn, renderName;
	public volatile long rate;
	/** the public top folders' media types ("+A" all media, "-A" none, ...), in the order the box lists them */
	public final Map<String, String> dirTypes = new LinkedHashMap<String, String>();
	/** e-mails the box sent: "to: text" */
	public final List<String> mails = new ArrayList<String>();
	public final Push push = new Push();
	private final SecureRandom random = new SecureRandom();
	private final java.util.Timer events = new java.util.Timer("box-events", true);
	private final String eventList;

	public BoxState(Properties s, String name, String id) {
		data = new File(s.getProperty("box.data", "target/box-data"));
		data.mkdirs();
		for (String step : s.getProperty("box.init", "").split(",")) {
			if (!step.trim().isEmpty()) {
				initDone.add(step.trim());
			}
		}
		for (String u : s.getProperty("box.users", "admin:admin::admin").split(",")) {
			String[] f = (u + "::::").split(":", -1);
			users.put(f[0], new User(f[0], f[1], f[2], f[3].isEmpty() ? "user" : f[3]));
			users.get(f[0]).active = !"inactive".equals(f[4]);
			new File(data, "Camera_Auto_Upload/" + f[0]).mkdirs(); // the camera backup share's folder of each user
		}
		timeout = Integer.parseInt(s.getProperty("box.timeout", "600"));
		for (String l : s.getProperty("box.languages", "en=English,zh=Chinese (simplified),tw=Chinese (traditional),cz=Czech,de=German,fr=French").split(",")) {
			languages.put(l.substring(0, l.indexOf('=')), l.substring(l.indexOf('=') + 1));
		}
		hostname = name;
		language = s.getProperty("box.language", "en");
		swVer = s.getProperty("box.sw_ver", "1.0.0");
		osVersion = s.getProperty("box.os_version", "1.0");
		firmware = s.getProperty("box.firmware");
		ssl = "1".equals(s.getProperty("box.ssl", "0"));
		webdavPort = Integer.parseInt(s.getProperty("box.webdav_port", "8080"));
		webdavSslPort = Integer.parseInt(s.getProperty("box.webdav_ssl_port", "8443"));
		for (String a : s.getProperty("box.vendor_accounts", "").split(",")) {
			if (a.contains(":")) {
				vendorAccounts.put(a.substring(0, a.indexOf(':')), a.substring(a.indexOf(':') + 1));
			}
		}
		for (String w : s.getProperty("box.wifi", "HomeNet|WPA2PSK|00:11:22:33:44:55|80|homepass;Cafe|--|00:11:22:33:44:66|40").split(";")) {
			wifi.add(new Wifi(w.split("\\|")));
		}
		for (int t = 1; t <= Integer.parseInt(s.getProperty("box.disks", "1")); t++) {
			disk[t] = inRaid[t] = true;
		}
		raid = s.getProperty("box.raid", "J");
		udn = s.getProperty("box.udn", "uuid:" + UUID.nameUUIDFromBytes(("server " + id).getBytes()));
		renderUdn = s.getProperty("box.render_udn", "uuid:" + UUID.nameUUIDFromBytes(("renderer " + id).getBytes()));
		renderName = s.getProperty("box.render_name", name + " player");
		eventList = s.getProperty("box.events", "");
		rate = Long.parseLong(s.getProperty("box.rate", "0"));
	}

	public boolean initialised() {
		return initDone.containsAll(java.util.Arrays.asList("language", "admin", "wifi", "lenovo_id"));
	}

	synchronized String login(String user) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder id = new StringBuilder();
		for (byte x : b) {
			id.append(String.format("%02x", x));
		}
		access.put(id.toString(), new Object[] { user, System.currentTimeMillis() + timeout * 1000L });
		return id.toString();
	}

	/** The user an access id is signed in as, or null when unknown or timed out. */
	public synchronized String user(String accessId) {
		Object[] a = access.get(accessId);
		if (a != null && (Long) a[1] < System.currentTimeMillis()) {
			access.remove(accessId);
			a = null;
		}
		return a == null ? null : (String) a[0];
	}

	synchronized boolean refresh(String accessId) {
		if (user(accessId) == null) {
			return false;
		}
		access.get(accessId)[1] = System.currentTimeMillis() + timeout * 1000L;
		return true;
	}

	synchronized void logout(String accessId) {
		access.remove(accessId);
	}

	/** A disk goes into an empty tray; the box announces it. */
	public synchronized void addDisk(int tray) {
		disk[tray] = true;
		push.send("0001");
	}

	/** A disk of the array fails: RAID1 keeps running ("0003"), RAID0/JBOD need a reboot ("0002"). */
	public synchronized void diskDamaged(int tray) {
		disk[tray] = inRaid[tray] = false;
		push.send("1".equals(raid) ? "0003" : "0002");
	}

	/** Newer firmware comes on offer; the box announces it. */
	public synchronized void offerFirmware(String version) {
		firmware = version;
		push.send("0004");
	}

	int disks() {
		return (disk[1] ? 1 : 0) + (disk[2] ? 1 : 0);
	}

	void startPush() throws IOException {
		push.start();
		for (String e : eventList.split(",")) {
			if (e.contains(":")) {
				final String what = e.substring(e.indexOf(':') + 1);
				events.schedule(new java.util.TimerTask() {
					public void run() {
						if (what.startsWith("disk")) {
							addDisk(Integer.parseInt(what.substring(4)));
						} else if (what.startsWith("damaged")) {
							diskDamaged(Integer.parseInt(what.substring(7)));
						} else if (what.startsWith("firmware")) {
							offerFirmware(what.substring(8));
						}
					}
				}, Long.parseLong(e.substring(0, e.indexOf(':'))) * 1000);
			}
		}
	}

	void stopPush() {
		events.cancel();
		push.stop();
	}
}
