/*
 * Renders a LogEvent into one of four SIEM formats chosen by name, and supplies the vendor,
 * product, version and host values stamped on records. forName returns a new formatter on each
 * call, or null when the caller should keep its own record layout. The JSON helpers work as a set:
 * callers build nested LinkedHashMaps with put, putNum and obj, prune drops empty branches, and
 * json serializes the maps in insertion order.
 */
package branevik.handlers.log;

import branevik.handlers.Common;
import branevik.server.ServerStatus;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
  Renders a LogEvent into one SIEM wire format.
*/
public abstract class SiemFormat {

	public static final String BRANEVIK = "branevik";
	public static final String CEF = "cef";
	public static final String LEEF = "leef";
	public static final String ECS = "ecs";
	public static final String OCSF = "ocsf";

	public abstract String name();

	public abstract String format(LogEvent e);

	public static SiemFormat forName(String name) {
		// Null becomes empty, and case and surrounding spaces are ignored, so " CEF " selects CEF
		// while null or "branevik" falls through to null.
		name = name == null ? "" : name.trim().toLowerCase();
		if (name.equals(CEF))
			return new SiemFormatCEF();
		else if (name.equals(LEEF))
			return new SiemFormatLEEF();
		else if (name.equals(ECS))
			return new SiemFormatECS();
		else if (name.equals(OCSF))
			return new SiemFormatOCSF();
		return null; // branevik, or anything unknown: the caller uses its own record format
	}

	public static String vendor() {
		return "BraneVik";
	}

	public static String product() {
		return Common.productName();
	}

	public static String version() {
		try {
			// When both values are null, the string concatenation yields "nullnull", which the
			// check below treats like an empty result.
			String s = "" + ServerStatus.thisObj.siSG("version_info_str") + "" + ServerStatus.thisObj.siSG("sub_version_info_str");
			s = s.trim();
			// "version " is 8 characters, so "Version 11.2" becomes "11.2".
			if (s.toLowerCase().startsWith("version "))
				s = s.substring(8).trim();
			if (s.equals("") || s.equals("nullnull"))
				return "27";
			return s;
		} catch (Throwable t) {
			return "27";
		}
	}

	// Cached after the first lookup.
	static volatile String host_name = null;

	public static String host() {
		String h = host_name;
		if (h != null)
			return h;
		h = System.getProperty("crushmft.hostname", "");
		// A configured name is kept unless it is blank, a placeholder or a loopback name;
		// otherwise the OS host name is used, and "localhost" if that lookup throws.
		if (h.equals("") || h.equals("null") || h.equals("unknown") || h.equalsIgnoreCase("localhost") || h.startsWith("127.")) {
			try {
				h = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				h = "localhost";
			}
		}
		// Two threads can race on the first call and both do the lookup, but each stores a
		// complete value; the cache is never cleared, so later changes to the property are not
		// picked up.
		host_name = h;
		return h;
	}

	// Short readable title built from the event's action, category and outcome.
	static String title(LogEvent e) {
		// For example, the action "file_upload.start" becomes "File upload start", and a failure
		// outcome gives "File upload start failed"; the "log" category ignores the action and
		// outcome.
		String a = e.action.replace('_', ' ').replace('.', ' ');
		if (a.length() > 0)
			a = Character.toUpperCase(a.charAt(0)) + a.substring(1);
		if (e.category.equals("log"))
			return "Log " + e.tag;
		if (e.outcome.equals("failure"))
			return a + " failed";
		return a;
	}


	// ---- shared structured-data helpers for the JSON formats ----

	static void put(Map m, String k, String v) {
		// Null and empty values are left out, so a blank field never renders as "".
		if (v != null && !v.equals(""))
			m.put(k, v);
	}

	static void putNum(Map m, String k, String v) {
		// Values that LogEvent.isNumber rejects are dropped rather than written as strings.
		if (LogEvent.isNumber(v))
			m.put(k, Long.valueOf(v));
	}

	// Returns the nested map under k, creating it when absent.
	static Map obj(Map parent, String k) {
		Object o = parent.get(k);
		// A non-map value already stored under k is replaced by the new map.
		if (o instanceof Map)
			return (Map) o;
		LinkedHashMap m = new LinkedHashMap();
		parent.put(k, m);
		return m;
	}

	// Removes empty nested objects, so an absent field never renders as `"http":{}`.
	static void prune(Map m) {
		Iterator it = m.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry en = (Map.Entry) it.next();
			if (en.getValue() instanceof Map) {
				// Children are pruned first, so {"a":{"b":{}}} loses b and then a.
				prune((Map) en.getValue());
				if (((Map) en.getValue()).isEmpty())
					it.remove();
			}
		}
	}

	// Minimal JSON writer for the nested maps/lists/numbers/strings this model holds.
	static String json(Object o) {
		StringBuilder sb = new StringBuilder(512);
		json(sb, o);
		return sb.toString();
	}

	static void json(StringBuilder sb, Object o) {
		if (o == null)
			sb.append("null");
		else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			Iterator it = ((Map) o).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry en = (Map.Entry) it.next();
				if (!first)
					sb.append(',');
				first = false;
				string(sb, en.getKey().toString());
				sb.append(':');
				json(sb, en.getValue());
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			List l = (List) o;
			for (int x = 0; x < l.size(); x++) {
				if (x > 0)
					sb.append(',');
				json(sb, l.get(x));
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean)
			sb.append(o.toString());
		else
			string(sb, o.toString());
	}

	// Escapes quotes, backslashes, control characters and the two Unicode line separators;
	// everything else is passed through.
	static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (c == '"')
				sb.append("\\\"");
			else if (c == '\\')
				sb.append("\\\\");
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
				String h = Integer.toHexString(c);
				sb.append("\\u");
				for (int i = h.length(); i < 4; i++)
					sb.append('0');
				sb.append(h);
			} else
				sb.append(c);
		}
		sb.append('"');
	}
}
