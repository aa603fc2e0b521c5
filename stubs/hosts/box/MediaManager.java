/*
 * Stand-in for the box's mediamanager SOAP actions (a device; see README.md, stubs/): the UDNs of the box's media
 * server and renderer.
 */
package box;

import java.util.LinkedHashMap;
import java.util.Map;

class MediaManager {
	static void register(Soap soap) {
		BoxState s = soap.state;
		soap.on("udnGet", in -> s.udn);
		soap.on("renderUdnGet", in -> {
			Map<String, String> out = new LinkedHashMap<String, String>();
			out.put("UDN", s.renderUdn);
			out.put("FriendlyName", s.renderName);
			return Soap.json(out);
		});
	}
}
