/*
 * Stand-in for the box's raidmanager SOAP actions (a device; see README.md, stubs/): a plain disk/array state of two
 * trays. A disk put in a tray stays outside the array until a configuration takes it in; a configuration
 * is done at once.
 */
package box;

import java.util.LinkedHashMap;
import java.util.Map;

class RaidManager {
	static void register(Soap soap) {
		BoxState s = soap.state;
		soap.on("raidHardDiskCount", in -> String.valueOf(s.disks()));
		soap.on("raidStatusGet", in -> {
			switch (in.get("type")) {
			case "HDD":
				return s.disk[1] && !s.inRaid[1] || s.disk[2] && !s.inRaid[2] ? "0031" : "0020";
			case "Proc":
				return "0000";
			case "Level":
				return s.raid.equals("0") ? "0000" : s.raid.equals("1") ? "0001" : "0002";
			default:
				return "9997";
			}
		});
		soap.on("raidDiskInRAID", in -> {
			Map<String, String> out = new LinkedHashMap<String, String>();
			out.put("code", "0000");
			out.put("tray1", s.inRaid[1] ? "1" : "0");
			out.put("tray2", s.inRaid[2] ? "1" : "0");
			return Soap.json(out);
		});
		soap.on("raidConfigApply", in -> {
			int tray = "2".equals(in.get("new")) ? 2 : 1;
			if (!in.get("type").matches("J|1") || !s.disk[tray]) {
				return "9997";
			}
			s.raid = in.get("type");
			s.inRaid[tray] = true;
			return "0000";
		});
		soap.on("raidConfigSet", in -> {
			if (!in.get("type").matches("0|1|J") || s.disks() == 0 || !in.get("type").equals("J") && s.disks() < 2) {
				return "9997";
			}
			s.raid = in.get("type");
			s.inRaid[1] = s.disk[1];
			s.inRaid[2] = s.disk[2];
			return "0000";
		});
		soap.on("raidConfigGet", in -> "0001");
	}
}
