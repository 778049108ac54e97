package branevik.ai;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Cleans text before it leaves the server: user names, addresses, e-mail
 * addresses, host names, paths, random ids, the administrator's words and
 * patterns become placeholders such as [user_1] or [path_3]/[file_2].pdf, and
 * secrets become [secret]. The names table keeps what each placeholder stands
 * for, so an answer and a tool call get the real values back.
 */
public class AiCleaner {

	/** What to replace. */
	public static class Rules {
		public boolean users, ips, emails, hosts, paths, random;
		public String[] words = new String[0];
		/** Values never replaced, whatever their kind. */
		public String[] keep = new String[0];
		/** This server's user names, in lower case. */
		public Set<String> knownUsers = new HashSet<String>();
		/** Why a pattern of setPatterns did not compile, or null. */
		public String patternError = null;
		Pattern[] patterns = new Pattern[0];

		public void setPatterns(String[] lines) {
			Vector<Pattern> v = new Vector<Pattern>();
			for (int x = 0; x < lines.length; x++) {
				try {
					v.addElement(Pattern.compile(lines[x]));
				} catch (PatternSyntaxException e) {
					patternError = "The pattern " + lines[x] + " is not valid: " + e.getDescription();
				}
			}
			patterns = v.toArray(new Pattern[v.size()]);
		}

		boolean kept(String value) {
			for (int x = 0; x < keep.length; x++) {
				if (value.equalsIgnoreCase(keep[x]))
					return true;
			}
			return false;
		}
	}

	/** The placeholders of one conversation or output, and what each stands for. */
	public static class Names {
		final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		final HashMap<String, String> tokens = new HashMap<String, String>();
		final Properties last = new Properties();

		/** The placeholder of a value, the same one each time the value comes again. */
		public synchronized String token(String kind, String value) {
			// Paths, files, ids and patterns keep their case; names and addresses do not.
			String k = kind + ":" + (",path,file,id,custom,".indexOf("," + kind + ",") >= 0 ? value : value.toLowerCase());
			String t = tokens.get(k);
			if (t == null) {
				int n = Integer.parseInt(last.getProperty(kind, "0")) + 1;
				last.put(kind, String.valueOf(n));
				t = "[" + kind + "_" + n + "]";
				tokens.put(k, t);
				values.put(t, value);
			}
			return t;
		}

		public synchronized int size() {
			return values.size();
		}

		/** Each placeholder and its value, in the order they were made. */
		public synchronized Map<String, String> table() {
			return new LinkedHashMap<String, String>(values);
		}

		synchronized String value(String token) {
			return values.get(token);
		}
	}

	/** The cleaned text and how many values of each kind were replaced. */
	public static class Result {
		public String text;
		public Properties counts = new Properties();

		void one(String kind) {
			counts.put(kind, String.valueOf(Integer.parseInt(counts.getProperty(kind, "0")) + 1));
		}
	}

	static final Pattern PLACEHOLDER = Pattern.compile("\\[(?:user|ip|host|email|path|file|id|word|custom)_\\d+\\]|\\[secret\\]");

	static final Pattern[] SECRETS = {
			Pattern.compile("-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----"),
			Pattern.compile("(?i)\\bauthorization\\s*[=:]\\s*(?:bearer|basic|digest|aws4-hmac-sha256)?\\s*([^\\s\"',;]+)"),
			Pattern.compile("(?i)(?:pass(?:word|wd|phrase)?|pwd|secret|token|api[_-]?key|access[_-]?key|private[_-]?key)[\"']?\\s*[=:]\\s*[\"']?([^\\s\"',;&<]+)"),
			Pattern.compile("\\b(?:sk|xox[bp]|ghp|glpat)-[A-Za-z0-9_-]{16,}")};
	static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+");
	static final Pattern IPV4 = Pattern.compile("(?<![\\w.])(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?![\\w.]*\\w)");
	static final Pattern IPV6 = Pattern.compile("(?<![\\w:.])(?:[0-9A-Fa-f]{0,4}:){2,7}[0-9A-Fa-f]{0,4}(?![\\w:])");
	static final Pattern HOST = Pattern.compile("(?<![\\w.@-])[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+(?![\\w-])");
	/* The last labels a host name may end in; a dotted word ending otherwise is a class or file name. */
	static final String TLDS = ",com,net,org,edu,gov,mil,int,io,co,us,uk,de,fr,nl,be,ch,at,it,es,se,no,dk,fi,pl,cz,ie,pt,ru,cn,jp,kr,in,au,nz,ca,br,mx,za,eu,info,biz,local,lan,internal,corp,home,cloud,intra,";
	static final Pattern PATH = Pattern.compile("(?<![\\w.~-])(?:[A-Za-z]:)?([/\\\\])(?:[^\\s/\\\\\"'<>|:*?\\[\\]]+[/\\\\])+([^\\s/\\\\\"'<>|:*?\\[\\],;)]*)");
	static final Pattern[] IDS = {
			Pattern.compile("\\b[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}\\b"),
			Pattern.compile("\\b[0-9A-Fa-f]{16,}\\b"),
			Pattern.compile("(?<![\\w-])(?=[A-Za-z0-9_-]*\\d)(?=[A-Za-z0-9_-]*[A-Za-z])[A-Za-z0-9_-]{20,}(?![\\w-])")};
	static final Pattern USER = Pattern.compile("(?i)\\buser(?:_?name)?\\s*[=:]\\s*[\"']?([^\\s\"',;&)\\]]+)");

	/** Replaces what the rules ask for; secrets always go. */
	public static Result clean(String text, Rules r, Names n) {
		Result res = new Result();
		String s = text == null ? "" : text;
		for (int x = 0; x < SECRETS.length; x++)
			s = replace(s, SECRETS[x], "secret", r, n, res);
		for (int x = 0; x < r.patterns.length; x++)
			s = replace(s, r.patterns[x], "custom", r, n, res);
		for (int x = 0; r.words != null && x < r.words.length; x++) {
			if (r.words[x].trim().length() > 1)
				s = replace(s, Pattern.compile("(?i)(?<!\\w)" + Pattern.quote(r.words[x].trim()) + "(?!\\w)"), "word", r, n, res);
		}
		if (r.emails)
			s = replace(s, EMAIL, "email", r, n, res);
		if (r.ips) {
			s = replace(s, IPV4, "ip", r, n, res);
			s = replace(s, IPV6, "ip", r, n, res);
		}
		if (r.hosts)
			s = replace(s, HOST, "host", r, n, res);
		if (r.paths)
			s = replace(s, PATH, "path", r, n, res);
		if (r.random) {
			for (int x = 0; x < IDS.length; x++)
				s = replace(s, IDS[x], "id", r, n, res);
		}
		if (r.users) {
			s = replace(s, USER, "user", r, n, res);
			s = knownUsers(s, r, n, res);
		}
		res.text = s;
		return res;
	}

	static String knownUsers(String s, Rules r, Names n, Result res) {
		if (r.knownUsers == null || r.knownUsers.isEmpty())
			return s;
		StringBuilder sb = new StringBuilder();
		for (Object u : r.knownUsers) {
			String name = String.valueOf(u);
			if (name.length() < 3)
				continue;
			sb.append(sb.length() > 0 ? "|" : "").append(Pattern.quote(name));
		}
		if (sb.length() == 0)
			return s;
		return replace(s, Pattern.compile("(?i)(?<![\\w@\\[-])(?:" + sb + ")(?![\\w@-])"), "user", r, n, res);
	}

	/** Each match outside a placeholder becomes one; a match with a group has only its first group replaced. */
	static String replace(String s, Pattern p, String kind, Rules r, Names n, Result res) {
		Matcher m = p.matcher(s);
		if (!m.find())
			return s;
		Vector<int[]> held = new Vector<int[]>();
		Matcher h = PLACEHOLDER.matcher(s);
		while (h.find())
			held.addElement(new int[] {h.start(), h.end()});
		StringBuilder sb = new StringBuilder();
		int at = 0;
		do {
			int g = m.groupCount() > 0 && m.group(1) != null && !kind.equals("path") ? 1 : 0;
			int start = m.start(g), end = m.end(g);
			if (start == end || overlaps(held, start, end) || r.kept(s.substring(start, end)) || !wanted(kind, s.substring(start, end)))
				continue;
			sb.append(s, at, start);
			String v = s.substring(start, end);
			if (kind.equals("path")) {
				sb.append(path(v, m.group(1), m.group(2), n, res));
			} else {
				sb.append(kind.equals("secret") ? "[secret]" : n.token(kind, v));
				res.one(kind);
			}
			at = end;
		} while (m.find());
		sb.append(s.substring(at));
		return sb.toString();
	}

	static boolean overlaps(Vector<int[]> held, int start, int end) {
		for (int x = 0; x < held.size(); x++) {
			int[] h = held.elementAt(x);
			if (start < h[1] && end > h[0])
				return true;
		}
		return false;
	}

	/** Leaves out what only looks like its kind. */
	static boolean wanted(String kind, String v) {
		if (kind.equals("ip"))
			return !v.startsWith("127.") && !v.equals("0.0.0.0") && (v.indexOf('.') > 0 || v.indexOf("::") >= 0 || v.split(":").length == 8) && !v.equals("::") && !v.equals("::1");
		if (kind.equals("user"))
			return !v.equalsIgnoreCase("anonymous");
		if (kind.equals("host")) {
			String last = v.substring(v.lastIndexOf('.') + 1).toLowerCase();
			return TLDS.indexOf("," + last + ",") >= 0 && !v.matches("[\\d.]+");
		}
		return true;
	}

	/* A path's folder and file name become their own placeholders; the separators and the file's extension stay. */
	static String path(String v, String sep, String file, Names n, Result res) {
		String folder = v.substring(0, v.length() - file.length() - 1);
		res.one("path");
		String out = n.token("path", folder) + sep;
		if (file.equals(""))
			return out;
		int dot = file.lastIndexOf('.');
		String ext = dot > 0 && file.length() - dot <= 6 ? file.substring(dot) : "";
		res.one("file");
		return out + n.token("file", file.substring(0, file.length() - ext.length())) + ext;
	}

	static final Pattern TOKEN = Pattern.compile("\\[(?:user|ip|host|email|path|file|id|word|custom)_\\d+\\]");

	/** Puts the real values back; placeholders this table does not know stay. */
	public static String restore(String text, Names n) {
		if (text == null)
			return null;
		Matcher m = TOKEN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = n.value(m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The same for a tool call's arguments: every string in the maps and lists. */
	public static Object restoreArgs(Object o, Names n) {
		if (o instanceof String)
			return restore((String) o, n);
		if (o instanceof Map) {
			JSONObject out = new JSONObject();
			for (Object e : ((Map<?, ?>) o).entrySet())
				out.put(((Map.Entry<?, ?>) e).getKey(), restoreArgs(((Map.Entry<?, ?>) e).getValue(), n));
			return out;
		}
		if (o instanceof List) {
			JSONArray out = new JSONArray();
			for (Object e : (List<?>) o)
				out.add(restoreArgs(e, n));
			return out;
		}
		return o;
	}
}
