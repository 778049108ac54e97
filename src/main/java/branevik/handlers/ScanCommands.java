/*
 * Answers the scanStatus admin command as one JSON object built from Scanners' switches and
 * engines, MalwareScanning's counts and the scan cache hits. Any other command name, matched
 * without regard to case, gets ok false and an error naming it.
 */
package branevik.handlers;

import com.branevik.client.scan.ScanEngine;
import com.branevik.client.scan.Scanners;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.util.List;
import java.util.Properties;

/** The admin command scanStatus: the malware scanning's settings, its engines and what it found. */
public class ScanCommands {

	/** Answers the command as JSON. */
	public static String run(String command, Properties request, String site, String who) {
		JSONObject o = new JSONObject();
		if (!command.equalsIgnoreCase("scanStatus")) {
			o.put("ok", Boolean.FALSE);
			o.put("error", "Unknown command " + command + ".");
			return o.toJSONString();
		}
		o.put("ok", Boolean.TRUE);
		o.put("uploads", Boolean.valueOf(Scanners.uploadsOn()));
		o.put("jobs", Boolean.valueOf(Scanners.jobsOn()));
		JSONArray engines = new JSONArray();
		// Without a scanner configuration the list stays null, so the loop does nothing and
		// engines is sent as an empty array rather than left out.
		List<ScanEngine> list = Scanners.configured() ? Scanners.engines() : null;
		for (int x = 0; list != null && x < list.size(); x++) {
			JSONObject e = new JSONObject();
			e.put("name", list.get(x).name());
			e.put("type", list.get(x).type());
			e.put("up", Boolean.valueOf(list.get(x).isUp()));
			engines.add(e);
		}
		o.put("engines", engines);
		// The counts go out as a nested JSON object made from MalwareScanning.status().
		o.put("counts", new JSONObject(MalwareScanning.status()));
		o.put("cache_hits", Long.valueOf(Scanners.cache_hits.get()));
		return o.toJSONString();
	}
}
