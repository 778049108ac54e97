package branevik.fips;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsRestriction;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.api.ApiJson;
import branevik.server.ServerStatus;

import java.util.Map;

/**
 * The FIPS state as JSON, and who may see it.
 *
 * "fips_show_mode_publicly" decides whether non-admin callers are shown the FIPS mode.
 */
public class FipsInfo {

	/** The switch that shows the FIPS mode to non-admin callers too. */
	public static final String PUBLIC_PREF = "fips_show_mode_publicly";

	/** FIPS on and the operator showed it publicly. */
	public static boolean shownPublicly() {
		return Fips.on() && ServerStatus.BG(PUBLIC_PREF);
	}

	/** The effective answer: admins always, others only when the operator switch shows it publicly. */
	public static boolean shownTo(boolean admin) {
		// Unlike shownPublicly, an admin sees it whenever FIPS is on.
		return Fips.on() && (admin || ServerStatus.BG(PUBLIC_PREF));
	}

	/**
	 * True for an rbac caller, or a site string that carries one of the admin markers.
	 */
	public static boolean adminSite(boolean rbac, String site) {
		if (rbac)
			return true;
		if (site == null)
			return false;
		// A substring match: a marker anywhere in the site string makes the caller admin.
		return site.indexOf("(CONNECT)") >= 0 || site.indexOf("_VIEW)") >= 0 || site.indexOf("_EDIT)") >= 0 || site.indexOf("_ADMIN)") >= 0 || site.indexOf("_RUN)") >= 0;
	}

	/** Status values that are genuinely true/false, so they render as JSON booleans. */
	static final String[] BOOLEANS = {"approved_only", "java_listed", "tls12only", "module_native", "rsa15_receive"};

	/** Status values that are counts or durations. */
	static final String[] NUMBERS = {"watch_not_module", "watch_left_out", "catalog_rows", "in_force_count", "start_ms", "ssh_dh_min", "ssh_rsa_min"};

	/** The full document: the status values, the linked engines, DMZs and secrets key, and the restriction rows. */
	public static JSONObject info() {
		JSONObject o = new JSONObject();
		// When off, only fips and mode are sent, with no status or rows.
		if (!Fips.on()) {
			o.put("fips", Boolean.FALSE);
			o.put("mode", "off");
			return o;
		}
		Map<String, Object> s = Fips.status();
		o.put("fips", Boolean.TRUE);
		for (Map.Entry<String, Object> e : s.entrySet())
			o.put(e.getKey(), typed(e.getKey(), e.getValue()));
		o.put("job_engines", FipsLinks.engines());
		o.put("dmzs", FipsLinks.dmzs());
		o.put("secrets_key", FipsLinks.secretsKeyId());
		JSONArray rows = new JSONArray();
		for (FipsRestriction r : Fips.rows()) {
			JSONObject row = new JSONObject();
			row.putAll(r.toMap());
			rows.add(row);
		}
		o.put("restrictions", rows);
		return o;
	}

	static Object typed(String key, Object v) {
		// Only String values are converted. "true" or "yes" is true, and any other text is false.
		// A number that fails to parse stays a string.
		if (v instanceof String s) {
			for (String b : BOOLEANS)
				if (b.equals(key))
					return s.equals("true") || s.equals("yes");
			for (String n : NUMBERS)
				if (n.equals(key))
					try {
						return Long.valueOf(s);
					} catch (NumberFormatException e) {
						return s;
					}
		}
		return v;
	}

	/**
	 * The JSON document for admins, or an {"ok":false} object with "Access denied." for everyone else.
	 */
	public static String command(boolean admin) {
		JSONObject o;
		// Non-admins are denied even with the public switch on, and info is never built for them.
		if (!admin) {
			o = new JSONObject();
			o.put("ok", Boolean.FALSE);
			o.put("error", "Access denied.");
		} else {
			o = info();
			// Put after info, so it replaces any "ok" that came from the status map.
			o.put("ok", Boolean.TRUE);
		}
		return ApiJson.write(o);
	}
}
