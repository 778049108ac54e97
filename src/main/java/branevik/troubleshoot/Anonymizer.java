package branevik.troubleshoot;

import branevik.ai.AiCleaner;
import branevik.handlers.Common;
import branevik.handlers.UserTools;
import branevik.rbac.Secrets;
import branevik.server.VFS;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Anonymizes logs, files and settings trees. Names and addresses become
 * placeholders, the same everywhere in one output; the key says what each
 * placeholder stands for.
 */
public class Anonymizer {

	/** The folder under the case root that holds the anonymizer's inputs and outputs. */
	public static final String FOLDER = "_anonymize";

	/** Builds the cleaning rules from the form; without names only the keep list applies. */
	public static AiCleaner.Rules rules(Properties o, boolean names) {
		AiCleaner.Rules r = new AiCleaner.Rules();
		// Any value but the exact "false" turns a kind on, and a missing one counts as on. With
		// names false, every kind stays off whatever the form says.
		r.users = names && !o.getProperty("users", "true").equals("false");
		r.ips = names && !o.getProperty("ips", "true").equals("false");
		r.emails = names && !o.getProperty("emails", "true").equals("false");
		r.hosts = names && !o.getProperty("hosts", "true").equals("false");
		r.paths = names && !o.getProperty("paths", "true").equals("false");
		r.random = names && !o.getProperty("ids", "true").equals("false");
		if (names)
			r.words = list(o.getProperty("words", ""));
		r.keep = list(o.getProperty("keep", ""));
		return r;
	}

	/** Splits commas and line breaks into a list of values longer than one character. */
	static String[] list(String s) {
		Vector<String> v = new Vector<String>();
		String[] parts = s.split("[,\\r\\n]+");
		for (int x = 0; x < parts.length; x++) {
			// Values of one character after trimming are dropped, so "a, bob,,\nx" gives just
			// ["bob"].
			if (parts[x].trim().length() > 1)
				v.addElement(parts[x].trim());
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	/** What an anonymizing pass replaced, by kind, and how many lines it looked at. */
	public static class Counts {
		public final Properties counts = new Properties();
		public long lines = 0;

		void add(Properties p) {
			Enumeration<?> e = p.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement().toString();
				// Both sides must be whole numbers; a count that is not numeric makes parseLong
				// throw.
				counts.put(k, String.valueOf(Long.parseLong(counts.getProperty(k, "0")) + Long.parseLong(p.getProperty(k, "0"))));
			}
		}

		void one(String kind) {
			counts.put(kind, String.valueOf(Long.parseLong(counts.getProperty(kind, "0")) + 1));
		}
	}

	/* The account names in a log: the bracketed line prefix carries the user
	   between the session and the ip; FTP USER commands carry the name. */
	static final Pattern PREFIX_USER = Pattern.compile("\\[(?:[A-Za-z0-9]+:)?\\d+(?:_\\d+)?[^:\\]\\s]*:([^:\\]\\r\\n]+)(?::\\([^\\]]*?\\))?:[0-9A-Fa-f.:]+\\]");
	static final Pattern FTP_USER = Pattern.compile("\\bUSER\\s+([^\\s*]+)");

	/** Finds account names on a line so they anonymize wherever they appear. */
	static void learnUsers(String line, AiCleaner.Rules r) {
		// Read as !users || (no '[' && no "USER"). It skips the regexes on lines that can hold
		// neither pattern.
		if (!r.users || line.indexOf('[') < 0 && line.indexOf("USER") < 0)
			return;
		// Learning runs on the raw line, before clean can change the bracketed prefix that carries
		// the name.
		Matcher m = PREFIX_USER.matcher(line);
		while (m.find())
			learn(m.group(1).trim(), r);
		m = FTP_USER.matcher(line);
		while (m.find())
			learn(m.group(1).trim(), r);
	}

	/* Numbers, addresses and bracketed values, which are not account names. */
	static final Pattern NOT_A_NAME = Pattern.compile("[0-9.]+|[0-9A-Fa-f:]*:[0-9A-Fa-f:]*|\\[.*\\]");

	static void learn(String u, AiCleaner.Rules r) {
		if (u.length() >= 3 && !u.equalsIgnoreCase("anonymous") && !NOT_A_NAME.matcher(u).matches())
			r.knownUsers.add(u.toLowerCase());
	}

	/** True when the value is one of the names the administrator marked to keep. */
	static boolean kept(AiCleaner.Rules r, String value) {
		for (int x = 0; x < r.keep.length; x++) {
			if (value.equalsIgnoreCase(r.keep[x]))
				return true;
		}
		return false;
	}

	/** The compiled known-names matcher, cached while the rules stay the same size. */
	static final java.util.WeakHashMap<AiCleaner.Rules, Object[]> knownPatterns = new java.util.WeakHashMap<AiCleaner.Rules, Object[]>();

	/* The longest line cleaned, and how long one file may take to clean. */
	static final int MAX_LINE = 8000;
	static final long MAX_FILE_MS = 120000;

	/** Replaces known account names wherever they appear as a whole word. */
	static String knownNames(String text, AiCleaner.Rules r, AiCleaner.Names n, Counts c) {
		if (!r.users || r.knownUsers.isEmpty())
			return text;
		Pattern p;
		synchronized (knownPatterns) {
			Object[] o = knownPatterns.get(r);
			// knownUsers only gains entries in this class, so the same size is taken to mean the
			// same names. The weak map drops the entry once its Rules object is collected.
			if (o != null && ((Integer) o[0]).intValue() == r.knownUsers.size()) {
				p = (Pattern) o[1];
			} else {
				StringBuilder sb = new StringBuilder();
				for (Object u : r.knownUsers) {
					String name = String.valueOf(u);
					// Names are checked again here, since knownUsers can be filled from outside
					// learn.
					if (name.length() < 3 || kept(r, name))
						continue;
					if (sb.length() > 0)
						sb.append('|');
					sb.append(Pattern.quote(name));
				}
				// The lookarounds skip names inside a larger word, an email, a bracket or a
				// hyphenated run. "bob" matches in "by bob." but not in "bob@host", "[bob" or
				// "bob-2".
				p = sb.length() == 0 ? null : Pattern.compile("(?i)(?<![\\w@\\[-])(" + sb + ")(?![\\w@-])");
				// A null pattern is cached too, so a list of only kept or short names is not
				// rebuilt until it grows.
				knownPatterns.put(r, new Object[] {r.knownUsers.size(), p});
			}
		}
		if (p == null)
			return text;
		Matcher m = p.matcher(text);
		StringBuffer sb = new StringBuffer();
		boolean any = false;
		while (m.find()) {
			any = true;
			c.one("user");
			// quoteReplacement stops a '$' or '\' in the placeholder from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(n.token("user", m.group(1))));
		}
		// With no match, the original string comes back and no copy is made.
		if (!any)
			return text;
		m.appendTail(sb);
		return sb.toString();
	}

	/** Anonymizes one line; known account names are remembered first. */
	public static String line(String line, AiCleaner.Rules r, AiCleaner.Names n, Counts c) {
		if (line.length() > MAX_LINE) {
			c.one("cut_lines");
			// A 10000-character line becomes its first 8000 characters plus " ... (2000 more
			// characters left out)".
			line = line.substring(0, MAX_LINE) + " ... (" + (line.length() - MAX_LINE) + " more characters left out)";
		}
		// Names found on this line are learned before knownNames runs, so they are replaced on
		// this same line.
		learnUsers(line, r);
		AiCleaner.Result res = AiCleaner.clean(line, r, n);
		c.add(res.counts);
		c.lines++;
		return knownNames(res.text, r, n, c);
	}

	/** Anonymizes text held in memory, line by line. */
	public static String text(String text, AiCleaner.Rules r, AiCleaner.Names n, Counts c) throws Exception {
		StringBuilder sb = new StringBuilder(text.length() + 1024);
		java.io.BufferedReader br = new java.io.BufferedReader(new java.io.StringReader(text));
		String l;
		while ((l = br.readLine()) != null)
			sb.append(line(l, r, n, c)).append("\r\n");
		return sb.toString();
	}

	/**
	 * Anonymizes a file line by line into an output file. A file over maxBytes
	 * keeps only its last maxBytes. Over the time bound it writes what it has
	 * and stops.
	 */
	public static void file(File in, File out, long maxBytes, AiCleaner.Rules r, AiCleaner.Names n, Counts c) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(in, "r");
		// With maxBytes 0 the whole file is read. A 300 MB file with maxBytes 100 MB starts at the
		// 200 MB mark.
		long start = maxBytes > 0 && raf.length() > maxBytes ? raf.length() - maxBytes : 0;
		raf.seek(start);
		BufferedReader br = new BufferedReader(new java.io.InputStreamReader(java.nio.channels.Channels.newInputStream(raf.getChannel()), "UTF8"), 256 * 1024);
		BufferedWriter bw;
		try {
			bw = new BufferedWriter(new java.io.OutputStreamWriter(new java.io.FileOutputStream(out), "UTF8"), 256 * 1024);
		} catch (Exception e) {
			raf.close();
			throw e;
		}
		try {
			if (start > 0) {
				br.readLine(); // skip the partial line the seek landed in
				// Both sizes are whole MB rounded down.
				bw.write("---- the first " + (start / (1024 * 1024)) + " MB of this file were left out; what follows is its last " + (maxBytes / (1024 * 1024)) + " MB ----\r\n");
			}
			// The clock starts after the seek and skip. It is checked before each line, so at most
			// one line is cleaned past the bound.
			long until = System.currentTimeMillis() + MAX_FILE_MS;
			String l;
			while ((l = br.readLine()) != null) {
				if (System.currentTimeMillis() > until) {
					bw.write("---- the rest of this file was left out: cleaning it took over 120 seconds ----\r\n");
					break;
				}
				bw.write(line(l, r, n, c));
				bw.write("\r\n");
			}
		} finally {
			br.close();
			bw.close();
		}
	}

	/* Keys whose values name a person: account names, personal details and emails. */
	static final String PERSON_USER = ",username,user_name,created_by,modified_by,owner,master,linkuser,linked_user,admin_group_name,";
	static final String PERSON_WORD = ",first_name,last_name,real_name,full_name,display_name,phone,phone_number,mobile,company,department,title,notes,description,user_notes,address,city,state,zip,country,";
	static final String PERSON_EMAIL = ",email,email_address,master_email,user_email,";

	/**
	 * Anonymizes a settings tree. Secrets are masked first, then every string
	 * leaf is cleaned by its key and value. Empty, masked, boolean and numeric
	 * values are left alone.
	 */
	public static Object tree(Object o, AiCleaner.Rules r, AiCleaner.Names n, Counts c) {
		// Secrets are masked before anything is cleaned, so their values never reach a
		// placeholder. The mask value is then passed over at the "********" check.
		o = Secrets.mask(o);
		return walk(o, null, r, n, c);
	}

	static Object walk(Object o, String key, AiCleaner.Rules r, AiCleaner.Names n, Counts c) {
		if (o instanceof Properties) {
			Properties in = (Properties) o;
			Properties out = new Properties();
			Enumeration<?> e = in.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement().toString();
				out.put(k, walk(in.get(k), k, r, n, c));
			}
			return out;
		}
		if (o instanceof Vector) {
			Vector<?> vec = (Vector<?>) o;
			Vector<Object> out = new Vector<Object>();
			for (int x = 0; x < vec.size(); x++)
				out.addElement(walk(vec.elementAt(x), key, r, n, c));
			return out;
		}
		if (!(o instanceof String))
			return o;
		String v = (String) o;
		// The number check allows up to 18 digits with an optional minus. Booleans are matched in
		// any case.
		if (v.equals("") || v.equals("********") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false") || v.matches("-?\\d{1,18}"))
			return v;
		// Commas around the key make indexOf match whole list entries only, so "name" does not
		// match inside ",username,".
		String k = (key == null ? "" : "," + key.toLowerCase() + ",");
		// The lists are checked in this order. The built-in names fall through to the general
		// cleaning below.
		if (r.users && PERSON_USER.indexOf(k) >= 0) {
			/* The built-in account names stay readable. */
			if (!v.equalsIgnoreCase("anonymous") && !v.equalsIgnoreCase("default") && !v.equalsIgnoreCase("template")) {
				c.one("user");
				return n.token("user", v);
			}
		}
		if (r.emails && PERSON_EMAIL.indexOf(k) >= 0) {
			c.one("email");
			return n.token("email", v);
		}
		if (r.users && PERSON_WORD.indexOf(k) >= 0) {
			c.one("word");
			return n.token("word", v);
		}
		AiCleaner.Result res = AiCleaner.clean(v, r, n);
		c.add(res.counts);
		return knownNames(res.text, r, n, c);
	}

	/**
	 * The settings of one user: the stored record, the effective record, the
	 * virtual file system items and permissions, and the groups the user is in.
	 */
	public static Properties userTree(String serverGroup, String username) throws Exception {
		Properties stored = UserTools.ut.getUser(serverGroup, username, false);
		// A record whose username differs from the one asked for is treated as no user.
		if (stored == null || !stored.getProperty("username", "").equalsIgnoreCase(username))
			throw new IllegalArgumentException("There is no user " + username + " in " + serverGroup + ".");
		Properties out = new Properties();
		out.put("username", stored.getProperty("username", username));
		out.put("serverGroup", serverGroup);
		out.put("stored", stored);
		Properties flat = UserTools.ut.getUser(serverGroup, username, true);
		if (flat != null)
			out.put("effective", flat);
		try {
			VFS v = UserTools.ut.getVFS(serverGroup, username, true);
			Vector<Properties> items = new Vector<Properties>();
			if (v != null && v.homes.size() > 0) {
				Properties virtual = (Properties) v.homes.elementAt(0);
				Enumeration<?> keys = virtual.keys();
				while (keys.hasMoreElements()) {
					String k = keys.nextElement().toString();
					// The permissions object is skipped here; permissions are added on their own
					// below.
					if (k.equals("vfs_permissions_object"))
						continue;
					Object po = virtual.get(k);
					if (!(po instanceof Properties))
						continue;
					Properties p = (Properties) po;
					Properties item = new Properties();
					item.put("virtualPath", p.getProperty("virtualPath", ""));
					item.put("type", p.getProperty("type", ""));
					// Only non-empty vItems are copied.
					if (p.get("vItems") instanceof Vector && ((Vector<?>) p.get("vItems")).size() > 0)
						item.put("vItems", p.get("vItems"));
					items.addElement(item);
				}
			}
			out.put("vfs_items", items);
			if (v != null && v.permissions != null && v.permissions.size() > 0)
				out.put("permissions", v.permissions.elementAt(0));
		} catch (Throwable t) {
			out.put("vfs_error", String.valueOf(t));
		}
		try {
			Properties groups = UserTools.getGroups(serverGroup);
			Vector<String> in = new Vector<String>();
			if (groups != null) {
				Enumeration<?> e = groups.keys();
				while (e.hasMoreElements()) {
					String g = e.nextElement().toString();
					Object members = groups.get(g);
					if (members instanceof Vector) {
						for (int x = 0; x < ((Vector<?>) members).size(); x++) {
							// Membership is matched without case. A group that lists the user
							// twice is added twice.
							if (String.valueOf(((Vector<?>) members).elementAt(x)).equalsIgnoreCase(username))
								in.addElement(g);
						}
					}
				}
			}
			out.put("groups", in);
			Properties inheritance = UserTools.getInheritance(serverGroup);
			if (inheritance != null && inheritance.get(username) != null)
				out.put("inherits_from", inheritance.get(username));
		} catch (Throwable t) {
			out.put("groups_error", String.valueOf(t));
		}
		return out;
	}

	/** A job's settings, anonymized, as XML. */
	public static String jobXml(String name, AiCleaner.Rules r, AiCleaner.Names n, Counts c) throws Exception {
		File f = Jobs.find(name);
		if (f == null)
			throw new IllegalArgumentException("There is no job named " + name + ".");
		Properties p = Jobs.settings(f);
		if (p == null)
			throw new IllegalArgumentException("The job " + name + " could not be read.");
		Properties out = new Properties();
		out.put("name", name);
		out.put("job", p);
		return Common.getXMLString(tree(out, r, n, c), "job", null);
	}

	/** A user's settings, anonymized, as XML. */
	public static String userXml(String serverGroup, String username, AiCleaner.Rules r, AiCleaner.Names n, Counts c) throws Exception {
		/* The user's own name is anonymized wherever it appears. */
		if (r.users)
			r.knownUsers.add(username.toLowerCase());
		Object o = tree(userTree(serverGroup, username), r, n, c);
		return Common.getXMLString(o, "user", null);
	}

	/** The key to the placeholders: each placeholder and what it stands for. */
	public static String key(AiCleaner.Names n) {
		StringBuilder sb = new StringBuilder();
		sb.append("# The key to the placeholders. Keep it; do not send it. Support answers with the placeholders, this says what they stand for.\r\n");
		java.util.Map<?, ?> m = n.table();
		java.util.Iterator<?> i = m.entrySet().iterator();
		while (i.hasNext()) {
			java.util.Map.Entry<?, ?> e = (java.util.Map.Entry<?, ?>) i.next();
			sb.append(e.getKey()).append('\t').append(e.getValue()).append("\r\n");
		}
		return sb.toString();
	}

	static String outFolder() {
		return Cases.root() + FOLDER + "/";
	}

	/**
	 * An output identifier is nothing but what this server generated; checked
	 * before it is ever turned into a path.
	 */
	static boolean validOut(String id) {
		// Only 8 to 40 lower-case letters and digits pass. With no dots or slashes, the path
		// cannot leave the output folder.
		return id != null && id.matches("[a-z0-9]{8,40}");
	}

	public static File output(String id, String part) throws Exception {
		if (!validOut(id))
			throw new IllegalArgumentException("No such output.");
		// Any part other than key, in or name maps to the .out file.
		return new File(outFolder() + id + (part.equals("key") ? ".key.txt" : part.equals("in") ? ".in" : part.equals("name") ? ".name" : ".out"));
	}

	/** A fresh output identifier: time, then random. */
	public static String newId() {
		// Characters other than lower-case letters and digits become '0', so the id passes
		// validOut.
		return Long.toString(System.currentTimeMillis(), 36) + Common.makeBoundary(6).toLowerCase().replaceAll("[^a-z0-9]", "0");
	}

	/**
	 * Appends one piece of a dropped file to its input work file. The total is
	 * capped at 50 MB. Returns the total received so far.
	 */
	public static long appendPiece(String id, String data) throws Exception {
		File in = output(id, "in");
		in.getParentFile().mkdirs();
		long size = in.exists() ? in.length() : 0;
		byte[] b = data.getBytes("UTF8");
		// The cap is checked before writing, so the work file never goes past 50 MB of UTF-8
		// bytes.
		if (size + b.length > 50 * 1024 * 1024)
			throw new IllegalArgumentException("A dropped file may be 50 MB at most. Pick the server's own log instead, or cut the file.");
		FileOutputStream out = new FileOutputStream(in, true);
		try {
			out.write(b);
		} finally {
			out.close();
		}
		return in.length();
	}

	/** The first max bytes of a file as UTF-8 text. */
	public static String head(File f, int max) throws Exception {
		if (!f.exists())
			return "";
		FileInputStream in = new FileInputStream(f);
		try {
			// The cast cannot overflow, since the size is at most max.
			byte[] b = new byte[(int) Math.min(max, f.length())];
			int off = 0;
			// read may return fewer bytes than asked, so it loops until the buffer is full or the
			// file ends.
			while (off < b.length) {
				int n = in.read(b, off, b.length - off);
				if (n < 0)
					break;
				off += n;
			}
			// A cut at max bytes may split a multi-byte character; the decoder then puts a
			// replacement character at the end.
			return new String(b, 0, off, "UTF8");
		} finally {
			in.close();
		}
	}

	/** Splits a list on commas and whitespace into a set of lower-case names. */
	static Set<String> namesOf(String s) {
		Set<String> out = new HashSet<String>();
		if (s == null)
			return out;
		String[] parts = s.split("[,\\s]+");
		for (int x = 0; x < parts.length; x++) {
			if (!parts[x].trim().equals(""))
				out.add(parts[x].trim().toLowerCase());
		}
		return out;
	}
}
