/*
 * Stand-in for the box's usermanager SOAP actions (a device; see BOX.md): a user's properties. Setting the
 * admin's e-mail during setup finishes the setup's admin step.
 */
package box;

import java.util.LinkedHashMap;
import java.util.Map;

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
			BoxState.User u = s.users.get(in.get("username"));
			String value = in.get("value"), password = in.get("password");
			if (u == null) {
				return "9995";
			}
			if (password != null && !password.isEmpty() && !"null".equals(password) && !password.equals(u.password)) {
				return "9992";
			}
			switch (in.get("property")) {
			case "Password":
				if (!value.matches("[A-Za-z0-9_-]{5,20}")) {
					return "9993";
				}
				u.password = value;
				return "0000";
			case "Email":
				if (!value.isEmpty() && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return "9998";
				}
				u.email = value;
				if (u.name.equals("admin")) {
					s.initDone.add("admin");
				}
				return "0000";
			case "Group":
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
	}
}
