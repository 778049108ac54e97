package branevik.iplists;

import com.branevik.utils.json.JSONValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Turns a downloaded file into entries: JSON or plain text, chosen by
 * looking at the content, not at the headers.
 *
 * In JSON every string that parses as an address, range or CIDR is an
 * entry, unless its key holds "mask" or the filter leaves it out. The
 * filter is lines of the form  name=value[,value]  or  name!=value,
 * separated by semicolons or newlines, every line a requirement; the
 * names path and key stand for the string's path and key, any other
 * name for a field of an enclosing object. Plain text is split into
 * words on whitespace, commas and semicolons, with anything from # on
 * dropped, and takes no filter.
 *
 * Hard limits: entries one list may hold, total strings, nesting
 * depth. Anything over one of them is refused whole.
 */
public class IpListParser {

	/** most entries one list may hold; more and the file is refused whole */
	public static final int MAX_ENTRIES = Math.max(1, Integer.getInteger("crushmft.iplists.max_entries", 200000));

	/** total JSON strings the parser will read; ten per allowed entry */
	static final long MAX_JSON_STRINGS = 10L * MAX_ENTRIES;

	/**
	 * Why a file was refused, in words meant for the admin.
	 */
	public static class Refused extends Exception {
		public Refused(String message) {
			super(message);
		}
	}

	static Refused tooMany() {
		// Printed with grouping, e.g. "200,000".
		return new Refused("The file holds more than " + String.format("%,d", MAX_ENTRIES) + " entries, the most one list may hold.");
	}

	/**
	 * What the parser found. entries are the parsed addresses, without
	 * duplicates; wide keeps the text of entries too wide to store;
	 * filtered counts the entries the filter left out.
	 */
	public static class Result {
		public String format = "text";
		public ArrayList<IpRangeSet.Entry> entries = new ArrayList<IpRangeSet.Entry>();
		public ArrayList<String> wide = new ArrayList<String>();
		public int filtered = 0;
		final HashSet<String> seen = new HashSet<String>();
		final HashSet<String> seen_wide = new HashSet<String>();

		/** one place the MAX_ENTRIES cap is enforced, so no caller can miss it */
		void add(IpRangeSet.Entry e) throws Refused {
			// A too-wide entry goes only to wide, de-duplicated by its own set, and never to
			// entries.
			if (e.tooWide()) {
				if (seen_wide.add(e.key()))
					wide.add(e.text);
			} else if (seen.add(e.key())) {
				entries.add(e);
			}
			// Wide entries count against the cap too, and the check runs on every add. With a cap
			// of 200,000, 199,999 entries plus 2 wide is refused.
			if (entries.size() + wide.size() > MAX_ENTRIES)
				throw tooMany();
		}
	}

	/**
	 * One condition of the filter: a field name, whether it is negated,
	 * and the glob patterns any of which may match its value.
	 */
	static class Clause {
		String name;
		boolean not;
		ArrayList<Pattern> values = new ArrayList<Pattern>();

		boolean any(String v) {
			// A missing value never matches, whatever the pattern.
			if (v == null)
				return false;
			for (int x = 0; x < values.size(); x++)
				if (values.get(x).matcher(v).matches())
					return true;
			return false;
		}
	}

	static ArrayList<Clause> clauses(String filter) throws Refused {
		ArrayList<Clause> out = new ArrayList<Clause>();
		if (filter == null)
			return out;
		// Runs of semicolons, CR and LF act as one separator.
		String[] parts = filter.split("[;\\r\\n]+");
		for (int x = 0; x < parts.length; x++) {
			String p = parts[x].trim();
			if (p.equals("") || p.startsWith("#"))
				continue;
			int eq = p.indexOf('=');
			// No = at all, or = as the first character, is refused.
			if (eq <= 0)
				throw new Refused("Filter: \"" + p + "\" is not name=value.");
			Clause c = new Clause();
			// "a!=b" has = at index 2, so the preceding ! negates it and the name is "a". "!=b"
			// leaves an empty name, which is refused below.
			c.not = (p.charAt(eq - 1) == '!');
			c.name = p.substring(0, c.not ? eq - 1 : eq).trim();
			if (c.name.equals(""))
				throw new Refused("Filter: \"" + p + "\" has no name before the =.");
			// Only the first = splits, so a value may contain =. Blank values between commas are
			// dropped.
			String[] vals = p.substring(eq + 1).split(",");
			for (int y = 0; y < vals.length; y++)
				if (!vals[y].trim().equals(""))
					c.values.add(glob(vals[y].trim()));
			if (c.values.isEmpty())
				throw new Refused("Filter: \"" + p + "\" has no value after the =.");
			out.add(c);
		}
		return out;
	}

	/**
	 * A value is a literal match with * and ? meaning what they mean in
	 * a shell, which is what someone writes by hand; everything else,
	 * dots and brackets included, matches itself.
	 */
	static Pattern glob(String g) {
		StringBuffer sb = new StringBuffer();
		int from = 0;
		for (int x = 0; x < g.length(); x++) {
			char ch = g.charAt(x);
			// "*.example.com" becomes .* followed by the quoted ".example.com". matches() needs
			// the whole value to fit.
			if (ch == '*' || ch == '?') {
				if (x > from)
					sb.append(Pattern.quote(g.substring(from, x)));
				sb.append(ch == '*' ? ".*" : ".");
				from = x + 1;
			}
		}
		if (from < g.length())
			sb.append(Pattern.quote(g.substring(from)));
		// DOTALL lets * and ? match line breaks inside a value.
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	/**
	 * Reads a file, detected by content: a leading { or [ is JSON, a
	 * leading < is refused as HTML or XML, anything else is text. A
	 * filter given for a text file refuses it.
	 */
	public static Result parse(byte[] body, String filter) throws Refused {
		String text = new String(body, StandardCharsets.UTF_8);
		// A BOM is stripped before detection, or a JSON file would start with it instead of { or
		// [.
		if (text.startsWith("\uFEFF"))
			text = text.substring(1);
		String t = text.trim();

		// Filter errors are raised before the format is known, so a malformed filter refuses any
		// file.
		ArrayList<Clause> cl = clauses(filter);
		Result r = new Result();
		if (t.startsWith("{") || t.startsWith("[")) {
			r.format = "json";
			// count the strings before the parser builds anything
			long strings = 0;
			boolean in = false;
			for (int x = 0; x < t.length(); x++) {
				char ch = t.charAt(x);
				if (in) {
					if (ch == '\\')
						x++;
					else if (ch == '"')
						in = false;
				} else if (ch == '"') {
					in = true;
					strings++;
				}
			}
			if (strings > IpListParser.MAX_JSON_STRINGS)
				throw new Refused("The file holds " + String.format("%,d", strings) + " strings, more than a list of at most " + String.format("%,d", MAX_ENTRIES) + " entries needs.");

			Object doc;
			try {
				doc = JSONValue.parseStrict(t);
			} catch (Throwable e) {
				throw new Refused("The file is not valid JSON: " + clean(String.valueOf(e.getMessage())));
			}
			walk(doc, "", "", new ArrayList<Map>(), cl, r, 0);
		} else if (t.startsWith("<")) {
			throw new Refused("The file is HTML or XML, not a list of addresses.");
		} else {
			if (!cl.isEmpty())
				throw new Refused("This list is plain text; a filter applies to JSON lists only. Leave the filter empty.");
			int at = 0;
			while (at < t.length()) {
				int end = at;
				while (end < t.length() && t.charAt(end) != '\n' && t.charAt(end) != '\r')
					end++;
				String line = t.substring(at, end);
				at = end + 1;
				// Everything from # to the end of the line is a comment.
				if (line.indexOf('#') >= 0)
					line = line.substring(0, line.indexOf('#'));
				// whitespace, commas and semicolons all separate words
				String[] words = line.split("[\\s,;]+");
				for (int y = 0; y < words.length; y++) {
					IpRangeSet.Entry e = IpRangeSet.parse(words[y]);
					if (e != null)
						r.add(e);
				}
			}
		}
		return r;
	}

	// keeps a parser message to at most 200 characters
	static String clean(String s) {
		// Keeps the first 200 characters and appends "...".
		return s.length() > 200 ? s.substring(0, 200) + "..." : s;
	}

	/**
	 * Walks the document once. around is the chain of enclosing objects
	 * a clause reads its fields from, innermost last; key/path are the
	 * string being looked at.
	 */
	static void walk(Object o, String key, String path, ArrayList<Map> around, ArrayList<Clause> cl, Result r, int depth) throws Refused {
		// Every object and array level adds one to depth.
		if (depth > 64)
			throw new Refused("The file is nested more than 64 levels deep.");

		if (o instanceof Map) {
			Map m = (Map) o;
			// The push and matching pop keep an object's fields visible only to strings inside it,
			// never to its siblings.
			around.add(m);
			Iterator it = m.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry me = (Map.Entry) it.next();
				String k = String.valueOf(me.getKey());
				walk(me.getValue(), k, path.equals("") ? k : path + "." + k, around, cl, r, depth + 1);
			}
			around.remove(around.size() - 1);
		} else if (o instanceof List) {
			List l = (List) o;
			for (int x = 0; x < l.size(); x++)
				walk(l.get(x), key, path, around, cl, r, depth + 1);
		} else if (o instanceof String) {
			// Any key containing "mask", in any case, is skipped, since a netmask string would
			// also parse as an address.
			if (key.toLowerCase().indexOf("mask") >= 0)
				return;
			IpRangeSet.Entry e = IpRangeSet.parse((String) o);
			if (e == null)
				return;
			// Only strings that parse as entries are filtered, and only those count in filtered.
			// Numbers and booleans are ignored.
			if (!holds(cl, key, path, around)) {
				r.filtered++;
				return;
			}
			r.add(e);
		}
	}

	static boolean holds(ArrayList<Clause> cl, String key, String path, ArrayList<Map> around) {
		for (int x = 0; x < cl.size(); x++) {
			Clause c = cl.get(x);
			boolean m;
			if (c.name.equalsIgnoreCase("path")) {
				m = c.any(path);
			} else if (c.name.equalsIgnoreCase("key")) {
				m = c.any(key);
			} else {
				// the innermost object naming the field is the datum;
				// any value under it may match. An unnamed field fails.
				m = false;
				// The innermost object that has the field decides; outer objects are not
				// consulted.
				for (int y = around.size() - 1; y >= 0; y--) {
					Map cm = around.get(y);
					if (!cm.containsKey(c.name))
						continue;
					Object v = cm.get(c.name);
					// In a list only scalar members are compared; nested objects and lists are
					// skipped.
					if (v instanceof List) {
						for (int z = 0; z < ((List) v).size() && m == false; z++) {
							Object li = ((List) v).get(z);
							if (li instanceof Map || li instanceof List)
								continue;
							m = c.any(String.valueOf(li));
						}
						break;
					}
					// A field whose value is an object never matches.
					if (!(v instanceof Map))
						m = c.any(String.valueOf(v));
					break;
				}
			}
			// A plain clause needs a match and a negated one needs none, so a negated clause on an
			// absent field passes. An empty filter passes everything.
			if (m == c.not)
				return false;
		}
		return true;
	}
}
