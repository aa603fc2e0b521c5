/*
 * Stand-in for the box's securitymanager SOAP actions (a device; see README.md, stubs/): sign-in and access ids with
 * their timeout, the forgotten-password mail, the setup steps and the HTTPS state.
 */
package box;

import java.util.LinkedHashMap;
import java.util.Map;

class SecurityManager {
	static void register(Soap soap) {
		BoxState s = soap.state;
		soap.open("userLogin", in -> {
			BoxState.User u = s.users.get(in.get("username"));
			Map<String, String> out = new LinkedHashMap<String, String>();
			out.put("code", !s.initDone.contains("admin") ? "9996" : u == null ? "9997" : !u.active ? "9998"
					: !u.password.equals(in.get("password")) ? "9999" : "0000");
			if ("0000".equals(out.get("code"))) {
				out.put("access_id", s.login(u.name));
			}
			return Soap.json(out);
		});
		soap.open("userLogout", in -> {
			s.logout(in.get("access_id"));
			return "0000";
		});
		soap.open("userForgetPassword", in -> {
			BoxState.User u = s.users.get(in.get("username"));
			if (u == null) {
				return "9997";
			}
			if (!u.active) {
				return "9998";
			}
			if (u.email.isEmpty() || !u.email.equalsIgnoreCase(in.get("originalEmail"))) {
				return "9999";
			}
			// The password mail is only added to the stub's mail list and nothing is sent; a real
			// box mails it to the user's address.
			s.mails.add(u.email + ": the password of " + u.name + " is " + u.password);
			return "0000";
		});
		soap.on("timeoutValueGet", in -> String.valueOf(s.timeout));
		soap.on("timeoutRefresh", in -> s.refresh(in.get("access_id")) ? "0000" : "9999");
		soap.open("initStepGet", in -> !s.initDone.contains("language") ? "0" : !s.initDone.contains("admin") ? "9996"
				: !s.initDone.contains("wifi") ? "9994" : !s.initDone.contains("lenovo_id") ? "9998" : "0000");
		soap.on("initStepFinishedSet", in -> {
			s.initDone.add(in.get("step"));
			return "0000";
		});
		soap.open("sslStatusGet", in -> s.ssl ? "0001" : "0000");
	}
}
