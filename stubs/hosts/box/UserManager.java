/*
 * Stand-in for the box's usermanager SOAP actions (a device; see README.md, stubs/): a user's properties, and the
 * accounts an admin keeps (list, add, freeze or enable, delete with or without its Private/<user>/ tree).
 * Setting the admin's e-mail during setup finishes the setup's admin step. A password that comes along is
 * checked against the signed-in caller's own (the user's own before sign-in).
 */
package box;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

class UserManager {
	static void register(Soap soap) {
		BoxState s = soap.state;
		soap.on("userPropertyGet", in -> {
			BoxState.User u = s.users.get(in.get("username"));
			if (u == null) {
				return "9997";
			}
			Map<String, String> out = new LinkedHashMap<String, String>();
			out.put("group", u.group);
			out.put("email", u.email);
			out.put("active", u.active ? "1" : "0");
			return Soap.json(out);
		});
		soap.on("userPropertySet", in -> {
			BoxState.User u = s.users.get(in.get("username")), caller = s.users.get(s.user(in.get("access_id")));
			String value = in.get("value"), password = in.get("password");
			if (u == null) {
				return "9995";
			}
			if (caller != null && caller != u && !caller.group.equals("admin")) {
				return "9999";
			}
			if (password != null && !password.isEmpty() && !"null".equals(password) && !password.equals((caller == null ? u : caller).password)) {
				return "9992";
			}
			switch (in.get("property").toLowerCase()) {
			case "password":
				if (!value.matches("[A-Za-z0-9_-]{5,20}")) {
					return "9993";
				}
				u.password = value;
				return "0000";
			case "email":
				if (!value.isEmpty() && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return "9998";
				}
				u.email = value;
				if (u.name.equals("admin")) {
					s.initDone.add("admin");
				}
				return "0000";
			case "group":
				if (u.group.equals("admin") && u.name.equals("admin")) {
					return "9991";
				}
				if (!value.equals("admin") && !value.equals("user")) {
					return "9994";
				}
				u.group = value;
				return "0000";
			default:
				return "9999";
			}
		});
			soap.on("userListGet", in -> {
			if (!admin(s, in)) {
				return "9999";
			}
			List<Object> out = new ArrayList<Object>();
			for (BoxState.User u : s.users.values()) {
				Map<String, String> o = new LinkedHashMap<String, String>();
				o.put("username", u.name);
				o.put("active", u.active ? "1" : "0");
				o.put("group", u.group);
				o.put("email", u.email);
				out.add(o);
			}
			return Soap.json(out);
		});
		soap.on("userAdd", in -> {
			String name = in.get("username"), email = in.get("email"), group = in.get("group");
			if (!admin(s, in)) {
				return "9999";
			}
			if (s.users.containsKey(name)) {
				return "9996";
			}
			if (!name.matches("[a-zA-Z0-9_@.-]{1,32}")) {
				return "9994";
			}
			if (!in.get("password").matches("[A-Za-z0-9_-]{5,20}")) {
				return "9998";
			}
			if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return "9997";
			}
			if (!"admin".equals(group) && !"user".equals(group)) {
				return "9995";
			}
			if (!new File(s.data, "Private/" + name).mkdirs() && !new File(s.data, "Private/" + name).isDirectory()) {
				return "9991";
			}
			new File(s.data, "Camera_Auto_Upload/" + name).mkdirs();
			BoxState.User u = new BoxState.User(name, in.get("password"), email, group);
			u.active = false;
			s.users.put(name, u);
			return "0000";
		});
		soap.on("userActiveSet", in -> {
			BoxState.User u = s.users.get(in.get("username"));
			if (!admin(s, in)) {
				return "9999";
			}
			if (u == null) {
				return "9998";
			}
			if (u.name.equals(s.user(in.get("access_id")))) {
				return "9997";
			}
			u.active = "1".equals(in.get("action"));
			return "0000";
		});
		soap.on("userDelete", in -> {
			BoxState.User u = s.users.get(in.get("username"));
			if (!admin(s, in)) {
				return "9999";
			}
			if (u == null) {
				return "9998";
			}
			if (u.name.equals(s.user(in.get("access_id")))) {
				return "9996";
			}
			if (u.name.equals("admin")) {
				return "9997";
			}
			s.users.remove(u.name);
			if ("0".equals(in.get("keepdata"))) {
				try (Stream<File> files = Files.walk(new File(s.data, "Private/" + u.name).toPath()).map(p -> p.toFile())) {
					files.sorted(Comparator.reverseOrder()).forEach(File::delete);
				} catch (IOException e) {
					// no Private tree: nothing to delete
				}
			}
			return "0000";
		});
	}

	private static boolean admin(BoxState s, Map<String, String> in) {
		BoxState.User caller = s.users.get(s.user(in.get("access_id")));
		return caller != null && caller.group.equals("admin");
	}
}
