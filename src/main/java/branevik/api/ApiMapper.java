package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Reshapes the legacy Properties into the API's JSON resources. Keys
 * without a typed field, or whose value does not fit its type, are kept
 * under "extra", so nothing is lost on a read.
 */
public class ApiMapper {

	/** One known key of a resource: the name the API uses, the legacy key,
	 *  the declared type and the description. */
	public static class Field {
		public String name = "";
		public String legacy = "";
		public String type = "string";
		public String description = "";
	}

	/** A secret on the wire is {"set":true/false}, never the value. */
	static JSONObject secret(Object v) {
		JSONObject o = new JSONObject();
		o.put("set", Boolean.valueOf(v != null && !v.toString().equals("")));
		return o;
	}

	/** Generic reshape: nested Properties become objects (keys sorted, for a
	 *  deterministic response), Vectors become arrays, scalars ride as
	 *  strings unless infer is set, which turns true|false and whole numbers
	 *  into JSON types. String values under secret keys are masked at any
	 *  depth. */
	public static Object generic(Object o, boolean infer) {
		if (o instanceof Properties) {
			Properties p = (Properties)o;
			TreeMap<String, Object> sorted = new TreeMap<String, Object>();
			Enumeration e = p.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement().toString();
				Object v = p.get(k);
				// Only String values are masked; a Properties or Vector under a secret key is
				// reshaped recursively instead.
				if (v instanceof String && branevik.rbac.Secrets.isSecretKey(k)) {
					sorted.put(k, secret(v));
				} else {
					sorted.put(k, generic(v, infer));
				}
			}
			return new JSONObject(sorted);
		} else if (o instanceof Vector) {
			Vector v = (Vector)o;
			JSONArray a = new JSONArray();
			for (int x = 0; x < v.size(); x++) {
				a.add(generic(v.elementAt(x), infer));
			}
			return a;
		} else if (o == null) {
			return null;
		} else if (o instanceof String || o instanceof Number || o instanceof Boolean) {
			String s = o.toString();
			if (infer) {
				// This matches exact lowercase only, whereas convert's boolean accepts any case.
				if (s.equals("true")) return Boolean.TRUE;
				if (s.equals("false")) return Boolean.FALSE;
				Long l = wholeNumber(s);
				if (l != null) return l;
			}
			return s;
		}
		// Any other value (an InputStream, a byte[]) is not JSON and is left out.
		return null;
	}

	/** Generic reshape with plain strings. */
	public static Object generic(Object o) { return generic(o, false); }

	/** The whole-number reading of a string: ASCII digits, a leading minus,
	 *  no leading zeros, at most 18 characters so the Long cannot overflow.
	 *  Anything else is not a number to us. */
	static Long wholeNumber(String s) {
		int n = s.length();
		// Eighteen characters keep every accepted value below Long.MAX_VALUE, which has 19 digits,
		// so Long.valueOf cannot throw.
		if (n == 0 || n > 18) return null;
		int start = s.charAt(0) == '-' ? 1 : 0;
		if (start == n) return null;
		// "0" and "-0" pass, while "007" is rejected, so its text is never rewritten as a number.
		if (s.charAt(start) == '0' && n > start + 1) return null;
		for (int x = start; x < n; x++) {
			if (s.charAt(x) < '0' || s.charAt(x) > '9') return null;
		}
		return Long.valueOf(s);
	}

	/** Known fields indexed by their legacy key. */
	static java.util.Hashtable byLegacy(Vector fields) {
		java.util.Hashtable h = new java.util.Hashtable();
		for (int x = 0; x < fields.size(); x++) {
			Field f = (Field)fields.elementAt(x);
			// If two fields share a legacy key, the later one wins.
			h.put(f.legacy, f);
		}
		return h;
	}

	/** A value that does not fit its declared type. (null is not this: it
	 *  means "absent".) */
	static final Object NO_FIT = new Object();

	/** Converts one legacy value per its declared type, or NO_FIT when it is
	 *  not representable, so the caller keeps it verbatim under "extra".
	 *  Blank reads as absent. */
	static Object convert(Field f, Object v) {
		String t = f.type;
		if (t.equals("secret")) return secret(v);
		if (t.equals("array")) return (v instanceof Vector) ? generic(v) : NO_FIT;
		if (t.equals("object")) return (v instanceof Properties) ? generic(v) : NO_FIT;
		if (!(v instanceof String)) return NO_FIT;
		String s = (String)v;
		if (t.equals("string")) return s;
		if (t.equals("boolean")) {
			if (s.equalsIgnoreCase("true")) return Boolean.TRUE;
			if (s.equalsIgnoreCase("false")) return Boolean.FALSE;
			return NO_FIT;
		}
		if (t.equals("integer")) {
			if (s.trim().equals("")) return null;
			Long l = wholeNumber(s.trim());
			return l == null ? NO_FIT : l;
		}
		if (t.equals("time_ms")) {
			// Zero means unset and reads as absent; a negative value does not fit.
			if (s.trim().equals("") || s.trim().equals("0")) return null;
			Long l = wholeNumber(s.trim());
			return (l == null || l.longValue() < 0) ? NO_FIT : java.time.Instant.ofEpochMilli(l.longValue()).toString();
		}
		if (t.startsWith("list:")) {
			JSONArray a = new JSONArray();
			String sep = t.substring(5);
			if (sep.equals("")) return NO_FIT;
			// The -1 limit keeps trailing empty pieces, which the blank check then drops. For
			// example, "a, b,,c," with "," gives ["a","b","c"].
			String[] parts = s.split(java.util.regex.Pattern.quote(sep), -1);
			for (int x = 0; x < parts.length; x++) {
				if (!parts[x].trim().equals("")) a.add(parts[x].trim());
			}
			return a;
		}
		if (t.equals("privs")) return privs(s);
		return NO_FIT;
	}

	/** The legacy privilege string, "(a)(b)", as an array of names; text
	 *  between groups is ignored. */
	public static JSONArray privs(String s) {
		JSONArray a = new JSONArray();
		int at = 0;
		while (true) {
			int open = s.indexOf('(', at);
			if (open < 0) break;
			int close = s.indexOf(')', open);
			// An unclosed group ends the scan, so "(a)x(b)(c" gives ["a","b"].
			if (close < 0) break;
			String one = s.substring(open + 1, close).trim();
			if (!one.equals("")) a.add(one);
			at = close + 1;
		}
		return a;
	}

	/** Reshapes a whole legacy record: known keys become typed fields keyed
	 *  by name, unknown keys nest under "extra". A resource with no
	 *  registered schema rides generic. A known legacy value that does not
	 *  fit its declared type also lands in "extra". */
	public static Object typed(String resource, Properties p) {
		Vector fields = (Vector)ApiRegistry.get().fields.get(resource);
		if (fields == null) return generic(p);
		java.util.Hashtable known = byLegacy(fields);
		TreeMap<String, Object> out = new TreeMap<String, Object>();
		TreeMap<String, Object> extra = new TreeMap<String, Object>();
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String k = e.nextElement().toString();
			Object v = p.get(k);
			Field f = (Field)known.get(k);
			// String values under secret keys are masked, known field or not.
			if (v instanceof String && branevik.rbac.Secrets.isSecretKey(k)) {
				// A known secret field is shown under its API name; an unknown one is shown under
				// its legacy key in extra.
				if (f != null) out.put(f.name, secret(v));
				else extra.put(k, secret(v));
				continue;
			}
			Object j = (f == null) ? NO_FIT : convert(f, v);
			// A null from convert, from a blank integer or time, is kept as the field with a null
			// value rather than sent to extra. f is dereferenced only when j is not NO_FIT, which
			// requires f to be non-null.
			if (j != NO_FIT) out.put(f.name, j);
			else extra.put(k, generic(v));
		}
		JSONObject o = new JSONObject(out);
		if (extra.size() > 0) o.put("extra", new JSONObject(extra));
		return o;
	}

	/** A Vector of legacy records, shaped per resource. A record that is not
	 *  a Properties rides generic. */
	public static JSONArray typedList(String resource, Vector v) {
		JSONArray a = new JSONArray();
		for (int x = 0; x < v.size(); x++) {
			Object o = v.elementAt(x);
			a.add((o instanceof Properties) ? typed(resource, (Properties)o) : generic(o));
		}
		return a;
	}
}
