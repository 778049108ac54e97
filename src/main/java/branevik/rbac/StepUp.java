package branevik.rbac;

import com.branevik.rbac.Catalog;

import branevik.handlers.Common;
import branevik.handlers.GroupOps;
import branevik.handlers.JobScheduler;
import branevik.handlers.Log;
import branevik.handlers.Passkeys;
import branevik.handlers.SecondFactorCodes;
import branevik.handlers.SessionCrush;
import branevik.handlers.TwoFactorMode;
import branevik.handlers.UserTools;
import branevik.licensing.core.Json;
import branevik.server.ServerStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Step-up authentication: an administrator session is asked for a fresh
 * second factor before actions that the configured rules cover.
 */
public class StepUp {

	public static final String CHALLENGE = "CHALLENGE_STEPUP:";
	/** Seconds a second factor counts for a change of these settings themselves. */
	public static final long EACH_TIME = 60L;
	/** Failed second-factor answers before strike() reports the session has had enough. */
	public static final int MAX_STRIKES = 5;
	/** The factor levels, weakest first. "Any" allows the one-time code. */
	public static final String[] FACTORS = {"any", "strong", "passkey"};
	public static final String[] OWN_KEYS = {"stepup_enabled", "stepup_rules"};
	/** the rule word that stands for the admin accounts */
	public static final String ADMIN_ACCOUNTS = "@admin-accounts";

	public static boolean enabled() {
		return ServerStatus.thisObj != null && ServerStatus.BG("stepup_enabled");
	}

	/** One configured rule. */
	public static class Rule {
		public String what = "";
		public long maxAge = 600L;
		public String factor = "any";
	}

	static String rulesText = null;
	static Vector rulesParsed = new Vector();

	/** The configured rules, re-read when the preference changes. */
	public synchronized static Vector rules() {
		String t = ServerStatus.thisObj == null ? "" : ServerStatus.SG("stepup_rules");
		// The rules are parsed again only when the preference text changes. rulesText starts as
		// null, so the first call always parses.
		if (!t.equals(rulesText)) {
			rulesParsed = parseRules(t);
			rulesText = t;
		}
		return rulesParsed;
	}

	/** Parses a json list of { what, max_age, factor }; invalid rules are left out. */
	public static Vector parseRules(String json) {
		Vector v = new Vector();
		if (json == null || json.trim().equals(""))
			return v;
		try {
			Object o = Json.parse(json);
			if (!(o instanceof List))
				throw new IllegalArgumentException("not a list");
			for (Object item : (List) o) {
				if (!(item instanceof Map))
					continue;
				Map m = (Map) item;
				Rule r = new Rule();
				r.what = String.valueOf(m.get("what") == null ? "" : m.get("what")).trim();
				try {
					// A value written as "900.0" is read as 900; anything else that is not a whole
					// number falls back to 600.
					r.maxAge = Long.parseLong(String.valueOf(m.get("max_age") == null ? "600" : m.get("max_age")).trim().replaceAll("\\.0+$", ""));
				} catch (NumberFormatException e) {
					r.maxAge = 600;
				}
				// The maximum age is kept between 60 s and 8 h. For example, 30 becomes 60 and
				// 86400 becomes 28800.
				r.maxAge = Math.max(60, Math.min(r.maxAge, 28800));
				r.factor = String.valueOf(m.get("factor") == null ? "any" : m.get("factor")).trim().toLowerCase();
				if (level(r.factor) < 0)
					r.factor = "any";
				if (!validWhat(r.what)) {
					Log.log("SERVER", 0, "Confirm it's you: the rule \"" + r.what + "\" is not an area, permission or tier; left out.");
					continue;
				}
				v.addElement(r);
			}
		} catch (IllegalArgumentException e) {
			Log.log("SERVER", 0, "Confirm it's you: stepup_rules is not valid JSON; no rule applies. " + e.getMessage());
		}
		return v;
	}

	public static boolean validWhat(String what) {
		if (what.startsWith("area:"))
			return area(what.substring(5)) != null;
		if (what.startsWith("tier:"))
			return what.equals("tier:0") || what.equals("tier:1");
		if (what.startsWith("perm:")) {
			String p = what.substring(5).trim();
			// A permission rule must match what clean() can leave. Self and file permissions are
			// dropped there, so such a rule could never apply and is rejected here.
			return !p.equals("") && !p.startsWith("self.") && !p.startsWith("files.") && !p.equals("*") && p.matches("[a-z0-9.*\\-]+");
		}
		return false;
	}

	public static int level(String factor) {
		for (int x = 0; x < FACTORS.length; x++)
			if (FACTORS[x].equals(factor))
				return x;
		return -1;
	}

	public static int methodLevel(String method) {
		if (method.equals("passkey"))
			return 2;
		if (method.equals("app"))
			return 1;
		if (method.equals("email") || method.equals("sms"))
			return 0;
		return -1;
	}

	// --- the areas (assets/rbac/stepup_areas.tsv) ---------------------------

	public static class Area {
		public String id = "";
		public String label = "";
		public Vector include = new Vector();
		public Vector exclude = new Vector();
		public boolean adminAccounts = false;
	}

	static Vector areas = null;

	/**
	 * The areas are read once and kept, even when the resource is missing or unreadable; only a
	 * restart reloads them.
	 */
	public synchronized static Vector areas() {
		if (areas != null)
			return areas;
		Vector v = new Vector();
		InputStream in = StepUp.class.getClassLoader().getResourceAsStream("assets/rbac/stepup_areas.tsv");
		if (in != null) {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF8"));
				String line;
				boolean header = true;
				while ((line = r.readLine()) != null) {
					// The first line of the file is a header and is always skipped.
					if (header) {
						header = false;
						continue;
					}
					if (line.trim().equals("") || line.startsWith("#"))
						continue;
					String[] cols = line.split("\t");
					if (cols.length < 3)
						continue;
					Area a = new Area();
					a.id = cols[0].trim();
					a.label = cols[1].trim();
					String[] perms = cols[2].split(",");
					for (int x = 0; x < perms.length; x++) {
						String p = perms[x].trim();
						if (p.equals(""))
							continue;
						// @admin-accounts sets the flag instead of adding a pattern, and a leading
						// "!" makes an exclusion.
						if (p.equals(ADMIN_ACCOUNTS))
							a.adminAccounts = true;
						else if (p.startsWith("!"))
							a.exclude.addElement(p.substring(1).trim());
						else
							a.include.addElement(p);
					}
					v.addElement(a);
				}
				r.close();
			} catch (Exception e) {
				Log.log("SERVER", 0, "Confirm it's you: stepup_areas.tsv could not be read: " + e);
			}
		}
		areas = v;
		return areas;
	}

	public static Area area(String id) {
		Vector v = areas();
		for (int x = 0; x < v.size(); x++)
			if (((Area) v.elementAt(x)).id.equalsIgnoreCase(id))
				return (Area) v.elementAt(x);
		return null;
	}

	/**
	 * Case-insensitive match of a permission against a pattern; a * matches
	 * any run of characters.
	 */
	public static boolean matches(String pattern, String permission) {
		// Without a star the match is exact and ignores case. "users.user.*" becomes the regex
		// users\.user\..*, which matches users.user.delete but not users.groups.edit.
		if (pattern.indexOf('*') < 0)
			return pattern.equalsIgnoreCase(permission);
		StringBuffer re = new StringBuffer();
		for (int x = 0; x < pattern.length(); x++) {
			char c = pattern.charAt(x);
			if (c == '*')
				re.append(".*");
			else if (Character.isLetterOrDigit(c) || c == '-' || c == '_')
				re.append(c);
			else
				re.append('\\').append(c);
		}
		return permission.toLowerCase().matches(re.toString().toLowerCase());
	}

	static boolean areaHit(Area a, Vector perms, boolean adminAccount) {
		// The flag matches any administrator account whatever the permissions. Otherwise a
		// permission must match an include and no exclude.
		if (a.adminAccounts && adminAccount)
			return true;
		for (int x = 0; x < perms.size(); x++) {
			String p = perms.elementAt(x).toString();
			boolean in = false;
			for (int y = 0; y < a.include.size() && !in; y++)
				in = matches(a.include.elementAt(y).toString(), p);
			for (int y = 0; y < a.exclude.size() && in; y++)
				if (matches(a.exclude.elementAt(y).toString(), p))
					in = false;
			if (in)
				return true;
		}
		return false;
	}

	/** What an action costs: the shortest decay and the strongest factor of every rule it touches. */
	public static class Need {
		/**
		 * MAX_VALUE and -1 mean no rule hit, so nothing is asked.
		 */
		public long maxAge = Long.MAX_VALUE;
		public int level = -1;
		/** the label of the rule that asks for the most */
		public String label = "";
		public String what = "";

		public boolean any() {
			return level >= 0;
		}

		void add(long age, int lvl, String lbl, String w) {
			// the label follows the shortest decay; on an equal decay, the stronger factor
			boolean stricter = level < 0 || age < maxAge || (age == maxAge && lvl > level);
			maxAge = Math.min(maxAge, age);
			level = Math.max(level, lvl);
			if (stricter) {
				label = lbl;
				what = w;
			}
		}
	}

	public static Need need(Vector perms, boolean adminAccount) {
		Need n = new Need();
		Vector rules = rules();
		if (rules.size() == 0)
			return n;
		Catalog c = Catalog.get();
		for (int x = 0; x < rules.size(); x++) {
			Rule r = (Rule) rules.elementAt(x);
			boolean hit = false;
			String label = "";
			if (r.what.startsWith("area:")) {
				Area a = area(r.what.substring(5));
				if (a == null)
					continue;
				label = a.label;
				hit = areaHit(a, perms, adminAccount);
			} else if (r.what.startsWith("perm:")) {
				String p = r.what.substring(5).trim();
				label = p;
				for (int y = 0; y < perms.size() && !hit; y++)
					hit = matches(p, perms.elementAt(y).toString());
			} else if (r.what.startsWith("tier:") && c.error == null) {
				String t = r.what.substring(5).trim();
				label = "Tier " + t + " permissions";
				for (int y = 0; y < perms.size() && !hit; y++)
					hit = t.equals(c.tier(perms.elementAt(y).toString()));
			}
			if (hit)
				n.add(r.maxAge, level(r.factor), label, r.what);
		}
		return n;
	}

	// --- which permissions a command asks for --------------------------------

	/**
	 * The permissions a command triggers for this request. The account names
	 * it touches are added to touched.
	 */
	public static Vector permissions(String conn, Properties request, Vector touched) {
		Vector out = new Vector();
		Catalog c = Catalog.get();
		// If the catalogue failed to load, no permission is derived, so only a change to these
		// settings can still be challenged.
		if (c.error != null)
			return out;
		String command = request.getProperty("command", "");
		Catalog.Command row = c.command(command);
		if (row == null)
			return out;
		try {
			if (row.name.equalsIgnoreCase("adminAction")) {
				// the action verb decides
				Catalog.Command a = c.adminAction(request.getProperty("action", ""));
				if (a != null)
					addAll(out, a.permissions);
			} else if (row.name.equalsIgnoreCase("setUserItem")) {
				userItem(conn, request, out, touched);
			} else if (row.name.equalsIgnoreCase("getServerItem") || row.name.equalsIgnoreCase("setServerItem")) {
				prefs(row.name.equalsIgnoreCase("setServerItem"), request, out);
			} else if (row.name.equalsIgnoreCase("addJob") || row.name.equalsIgnoreCase("addToJobs")) {
				jobs(row.name.equalsIgnoreCase("addJob"), request, out);
			} else {
				addAll(out, row.permissions);
				if (touchesUsers(out))
					addNames(touched, RbacUserGuard.usernames(request));
			}
		} catch (Exception e) {
			// a request that cannot be read falls back to the catalogue's list for the command
			Log.log("SERVER", 1, "Confirm it's you: " + command + ": " + e);
			// Anything gathered before the failure is dropped, so the fallback list is the only
			// one used.
			out.clear();
			addAll(out, row.permissions);
			if (row.name.equalsIgnoreCase("adminAction"))
				addAll(out, new String[]{"server.status.view"});
		}
		return clean(out);
	}

	static void addAll(Vector out, String[] perms) {
		for (int x = 0; perms != null && x < perms.length; x++) {
			String p = perms[x] == null ? "" : perms[x].trim();
			if (!p.equals("") && !out.contains(p))
				out.addElement(p);
		}
	}

	static void addNames(Vector touched, String[] names) {
		// A null touched list collects nothing.
		for (int x = 0; touched != null && x < names.length; x++)
			if (!names[x].equals("") && !touched.contains(names[x]))
				touched.addElement(names[x]);
	}

	static Vector clean(Vector perms) {
		Vector v = new Vector();
		for (int x = 0; x < perms.size(); x++) {
			String p = perms.elementAt(x).toString();
			// Entries holding "<" or a space are treated as placeholders and dropped. Self and
			// file permissions, and the words open, session and "-", never lead to a challenge.
			if (p.indexOf('<') >= 0 || p.indexOf(' ') >= 0)
				continue;
			if (p.startsWith("self.") || p.startsWith("files."))
				continue;
			if (p.equals("open") || p.equals("session") || p.equals("-"))
				continue;
			if (!v.contains(p))
				v.addElement(p);
		}
		return v;
	}

	static boolean touchesUsers(Vector perms) {
		for (int x = 0; x < perms.size(); x++) {
			String p = perms.elementAt(x).toString();
			// Listing or viewing accounts does not count as touching them.
			if ((p.startsWith("users.user.") && !p.equals("users.user.list") && !p.equals("users.user.view")) || p.startsWith("users.groups.") || p.equals("users.inheritance.edit") || p.equals("access.roles.assign"))
				return true;
		}
		return false;
	}

	/**
	 * setUserItem: the permissions depend on the item and the data action, and
	 * every account name it touches is added to the touched list.
	 */
	static void userItem(String conn, Properties request, Vector out, Vector touched) throws Exception {
		String xmlItem = request.getProperty("xmlItem", request.getProperty("xmlitem", ""));
		String action = request.getProperty("data_action", "");
		String[] names = RbacUserGuard.usernames(request);
		Catalog c = Catalog.get();
		if (xmlItem.equals("groups")) {
			if (action.equals("create"))
				out.addElement("users.groups.create");
			else if (action.equals("rename"))
				out.addElement("users.groups.rename");
			else if (action.equals("delete") && GroupOps.noUsernames(request))
				out.addElement("users.groups.delete");
			else
				out.addElement("users.groups.edit");
			addNames(touched, names);
			return;
		}
		if (xmlItem.equals("inheritance")) {
			out.addElement("users.inheritance.edit");
			addNames(touched, names);
			String parent = GroupOps.name(request, "inheritance_name");
			// Adding an inheritance also touches the parent account, so an administrator parent is
			// caught.
			if (!parent.equals("") && action.equals("add"))
				addNames(touched, new String[]{parent});
			return;
		}
		if (!xmlItem.equals("user")) {
			// other items: the catalogue's list for setUserItem
			addAll(out, c.command("setUserItem").permissions);
			addNames(touched, names);
			return;
		}
		addNames(touched, names);
		String oldName = Common.dots(RbacCommands.param(request, "old_username")).trim();
		if (!oldName.equals(""))
			addNames(touched, new String[]{oldName});
		if (action.equals("delete")) {
			out.addElement("users.user.delete");
			return;
		}
		// the submitted account
		Object o = RbacCommands.xmlParam(request, "user");
		Properties submitted = o instanceof Properties ? (Properties) o : null;
		for (int n = 0; n < names.length; n++) {
			Properties stored = RbacUserGuard.existing(conn, names[n]);
			// An account counts as created only when it is not stored and the action is "new" or
			// "replace".
			boolean creating = (stored == null) && (action.equals("new") || action.equals("replace"));
			if (creating) {
				out.addElement("users.user.create");
				if (!oldName.equals(""))
					out.addElement("users.user.rename");
			}
			if (submitted == null)
				continue;
			// put the stored secrets back before comparing
			Properties copy = (Properties) com.branevik.client.Common.CLONE(submitted);
			copy.remove("user_id");
			// Stored secrets are restored only for a single-account request; with several names
			// the submitted values are compared as sent.
			if (stored != null && names.length == 1)
				Secrets.restore(copy, stored);
			// a create compares against the account defaults
			Properties baseline = creating || stored == null ? RbacUserGuard.defaults(conn) : stored;
			Properties next = RbacUserGuard.next(action, stored, copy, request);
			Vector changed = RbacUserGuard.changed(baseline, next, creating || stored == null);
			for (int x = 0; x < changed.size(); x++) {
				String key = changed.elementAt(x).toString();
				if (RbacUserGuard.in(RbacUserGuard.SYSTEM_KEYS, key))
					continue;
				// The masked placeholder, or the stored password sent back unchanged, is not a
				// change. The "\0" default means an account with no stored password never matches.
				if (key.equals("password") && ("********".equals(copy.getProperty("password")) || (stored != null && copy.getProperty("password", "").equals(stored.getProperty("password", "\0")))))
					continue;
				// administrator and RBAC keys ask for the role assignment permission
				if (RbacUserGuard.in(RbacUserGuard.ADMIN_KEYS, key) || RbacUserGuard.in(RbacUserGuard.RBAC_KEYS, key)) {
					if (!out.contains("access.roles.assign"))
						out.addElement("access.roles.assign");
					continue;
				}
				addAll(out, c.fieldPermissions(key));
			}
		}
		if (request.containsKey("vfs_items") || request.containsKey("permissions"))
			out.addElement("users.user.edit.vfs");
		// A non-empty data action that produced no permission still asks for the profile
		// permission, so no edit ends up with an empty list.
		if (out.size() == 0 && !action.equals(""))
			out.addElement("users.user.edit.profile");
	}

	/** getServerItem/setServerItem: the permissions follow the key path. */
	static void prefs(boolean edit, Properties request, Vector out) throws Exception {
		Catalog c = Catalog.get();
		String[] keys = RbacCommands.param(request, "key").split("/");
		String verb = edit ? ".edit" : ".view";
		if (keys.length == 0 || keys[0].equals("server_info")) {
			out.addElement(edit ? "server.status.view" : "server.status.view");
			return;
		}
		if (!keys[0].equals("server_settings"))
			return; // other roots ask for nothing here
		Vector prefKeys = new Vector();
		// The bare "server_settings" key stands for every section in the catalogue's sectionTier.
		if (keys.length == 1) {
			// the whole settings tree: every section
			Enumeration e = c.sectionTier.keys();
			while (e.hasMoreElements())
				out.addElement("prefs." + e.nextElement() + verb);
			return;
		}
		// "server_settings/server_prefs/x" names x. The bare "server_prefs" path on an edit names
		// every key in the data. "server_settings/other" names other.
		if (keys[1].equals("server_prefs") && keys.length > 2 && !keys[2].equals(""))
			prefKeys.addElement(keys[2]);
		else if (keys[1].equals("server_prefs") && edit) {
			Object o = RbacCommands.xmlParam(request, "data");
			if (o instanceof Properties) {
				Enumeration e = ((Properties) o).keys();
				while (e.hasMoreElements())
					prefKeys.addElement(e.nextElement().toString());
			}
		} else if (!keys[1].equals("server_prefs"))
			prefKeys.addElement(keys[1]);
		if (!edit)
			return; // viewing a single section asks for nothing here
		for (int x = 0; x < prefKeys.size(); x++) {
			String sec = c.prefSection(prefKeys.elementAt(x).toString());
			// A key with no known section falls back to prefs.security-switches. For example, an
			// edit of an unlisted key asks "prefs.security-switches.edit".
			String p = sec == null || sec.equals("") ? "prefs.security-switches" + verb : "prefs." + sec + verb;
			if (!out.contains(p))
				out.addElement(p);
		}
	}

	/** A setServerItem aimed at the settings themselves, in any shape the client sends them. */
	public static boolean ownKeys(Properties request) {
		if (!request.getProperty("command", "").equalsIgnoreCase("setServerItem"))
			return false;
		String key = RbacCommands.param(request, "key");
		String data = RbacCommands.param(request, "data");
		boolean named = false;
		for (int x = 0; x < OWN_KEYS.length; x++)
			if (key.indexOf(OWN_KEYS[x]) >= 0 || data.indexOf("<" + OWN_KEYS[x]) >= 0)
				named = true;
		if (!named)
			return false;
		// only a changed value counts; saving the settings back unchanged asks nothing
		try {
			String[] keys = key.split("/");
			for (int x = 0; x < OWN_KEYS.length; x++) {
				String now = ServerStatus.thisObj == null ? "" : ServerStatus.SG(OWN_KEYS[x]);
				String sent = null;
				if (keys.length > 1 && keys[keys.length - 1].equals(OWN_KEYS[x]))
					sent = data;
				else if (data.indexOf("<" + OWN_KEYS[x]) >= 0) {
					Object o = RbacCommands.xmlParam(request, "data");
					if (o instanceof Properties && ((Properties) o).get(OWN_KEYS[x]) != null)
						sent = ((Properties) o).getProperty(OWN_KEYS[x], "");
					else if (!(o instanceof Properties))
						return true; // named but cannot be read: ask
				}
				// Values are compared trimmed, so sending back the same settings asks nothing; any
				// real difference asks.
				if (sent != null && !sent.trim().equals(now.trim()))
					return true;
			}
			return false;
		} catch (Exception e) {
			// A request that names these settings but cannot be read is always challenged.
			return true;
		}
	}

	/** addJob/addToJobs: job create or edit, plus one permission per task type. */
	static void jobs(boolean addJob, Properties request, Vector out) throws Exception {
		Catalog c = Catalog.get();
		String name = JobScheduler.safeName(com.branevik.client.Common.dots(RbacCommands.param(request, "name")));
		// An existing job is recognised by its job.XML file. addToJobs always counts as an edit,
		// and so does addJob on an existing name.
		boolean exists = !name.equals("") && new File(ServerStatus.SG("jobs_location") + "jobs/" + name + "/job.XML").exists();
		out.addElement(addJob && !exists ? "jobs.job.create" : "jobs.job.edit");
		Object o = RbacCommands.xmlParam(request, "data");
		Object tasks = o instanceof Properties ? ((Properties) o).get("tasks") : null;
		if (tasks instanceof Vector) {
			Vector v = (Vector) tasks;
			for (int x = 0; x < v.size(); x++) {
				if (!(v.elementAt(x) instanceof Properties))
					continue;
				String type = ((Properties) v.elementAt(x)).getProperty("type", "").trim();
				if (type.equals(""))
					continue;
				Properties t = c.task(type);
				// a task type the catalogue does not know is asked for as jobs.task.<type>
				String p = t == null ? "jobs.task." + type.toLowerCase() : t.getProperty("permission", "jobs.task." + type.toLowerCase());
				if (!out.contains(p))
					out.addElement(p);
			}
		}
	}

	// --- the gate itself ------------------------------------------------------

	/** Does a site string grant administration? */
	public static boolean adminSite(String site) {
		if (site == null)
			return false;
		return site.indexOf("(CONNECT)") >= 0 || site.indexOf("_ADMIN)") >= 0 || site.indexOf("_EDIT)") >= 0 || site.indexOf("_RUN)") >= 0 || site.indexOf("_VIEW)") >= 0;
	}

	static boolean holdsAdmin(String conn, String name) {
		try {
			Properties u = UserTools.ut.getUser(conn, name, true);
			if (u == null)
				return false;
			String site = u.getProperty("site", "");
			return site.indexOf("(CONNECT)") >= 0 || site.indexOf("_ADMIN)") >= 0 || site.indexOf("_EDIT)") >= 0 || site.indexOf("_RUN)") >= 0 || !u.getProperty("rbac_roles", "").trim().equals("");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Does this action touch an administrator account? The submitted account,
	 * a touched account that holds administration, or an account that inherits
	 * from a touched one and holds it.
	 */
	public static boolean touchesAdmin(String conn, Vector touched, Properties request) {
		if (touched == null || touched.size() == 0)
			return false;
		try {
			// the account as the request would leave it
			Object o = request == null ? null : RbacCommands.xmlParam(request, "user");
			if (o instanceof Properties) {
				Properties next = (Properties) o;
				String site = next.getProperty("site", "");
				if (site.indexOf("(CONNECT)") >= 0 || site.indexOf("_ADMIN)") >= 0 || site.indexOf("_EDIT)") >= 0 || site.indexOf("_RUN)") >= 0 || !next.getProperty("rbac_roles", "").trim().equals("")) {
					return true;
				}
			}
		} catch (Exception e) {}
		Vector seen = new Vector();
		for (int x = 0; x < touched.size(); x++) {
			String n = touched.elementAt(x).toString();
			if (seen.contains(n.toLowerCase()))
				continue;
			seen.addElement(n.toLowerCase());
			if (holdsAdmin(conn, n))
				return true;
			// the accounts that inherit from this one
			Vector heirs = RbacUserGuard.inheritors(conn, n);
			// Only the direct inheritors of each touched name are checked. Once 2000 names have
			// been seen, no further heirs are looked at.
			for (int y = 0; y < heirs.size() && seen.size() < 2000; y++) {
				String h = heirs.elementAt(y).toString();
				if (seen.contains(h.toLowerCase()))
					continue;
				seen.addElement(h.toLowerCase());
				if (holdsAdmin(conn, h))
					return true;
			}
		}
		return false;
	}

	// --- the marker ------------------------------------------------------------

	static final Object lock = new Object();

	/** A second factor was just given, by this account, through this method. */
	public static void mark(SessionCrush s, String owner, String method) {
		if (s == null || owner == null || method == null || methodLevel(method) < 0)
			return;
		synchronized (lock) {
			// Only the account that proved the second factor on this session may set the marker.
			// The shared lock keeps mark, clear and strike from interleaving their four fields.
			if (!owner.equals(s.otp_proof_owner()))
				return; // a foreign second factor proves nothing
			s.uiPUT("stepup_time", "" + System.currentTimeMillis());
			s.uiPUT("stepup_method", method);
			s.uiPUT("stepup_owner", owner);
			s.uiPUT("stepup_strikes", "0");
		}
	}

	/** Forgets the marker and the strike count. */
	public static void clear(SessionCrush s) {
		synchronized (lock) {
			s.uiPUT("stepup_time", "0");
			s.uiPUT("stepup_method", "");
			s.uiPUT("stepup_owner", "");
			s.uiPUT("stepup_strikes", "0");
		}
	}

	/** Seconds since the last second factor, or -1 when there has been none this session. */
	public static long age(SessionCrush s) {
		// A missing or unreadable time stays 0, which reads as no second factor.
		long t = 0;
		try {
			t = Long.parseLong(s.uiSG("stepup_time"));
		} catch (Exception e) {
		}
		// the marker only counts for the account that gave it
		String owner = s.otp_proof_owner();
		// A marker left by another account reads as no second factor at all.
		if (t > 0 && owner != null && owner.equals(s.uiSG("stepup_owner")))
			return Math.max(0, (System.currentTimeMillis() - t) / 1000L);
		return -1;
	}

	public static boolean fresh(SessionCrush s, long maxAge, int level) {
		long a = age(s);
		// Every method at or above the needed level counts. For example, "app" (1) meets "any" and
		// "strong" but not "passkey", and a 600 s rule is met while the age is 0 to 600.
		return a >= 0 && a <= maxAge && methodLevel(s.uiSG("stepup_method")) >= level;
	}

	/** Counts a failed challenge; true once the session has had enough. */
	public static boolean strike(SessionCrush s) {
		synchronized (lock) {
			int n = 0;
			try {
				n = Integer.parseInt(s.uiSG("stepup_strikes"));
			} catch (Exception e) {
			}
			n++;
			s.uiPUT("stepup_strikes", "" + n);
			// This is true on the fifth failure and on every one after it, until mark or clear
			// resets the count.
			return n >= MAX_STRIKES;
		}
	}

	// --- the second factors this session can be put through ---------------------

	/** The account is stored on this server (never in DMZ mode). */
	public static boolean ownStore(SessionCrush s) {
		if (com.branevik.client.Common.dmz_mode || s.user == null)
			return false;
		String name = s.user.getProperty("username", RbacServer.nameOf(s));
		return RbacUserGuard.existing(RbacServer.connOf(s), name) != null;
	}

	/**
	 * The methods this session can be asked with, best first. A passkey only
	 * when the server allows passkeys and the session can use one.
	 */
	public static Vector methods(SessionCrush s, int level) {
		Vector v = new Vector();
		Properties u = s.user;
		if (u == null)
			return v;
		// A passkey is offered at any level, the app only up to "strong", and a code only for
		// "any".
		if (TwoFactorMode.hasPasskey(u) && Passkeys.serverAllows() && s.passkey_session())
			v.addElement("passkey");
		if (level <= 1 && TwoFactorMode.hasApp(u))
			v.addElement("app");
		if (level <= 0 && TwoFactorMode.canGetCode(u))
			v.addElement(SecondFactorCodes.channel(u));
		return v;
	}

	/**
	 * The second factors this account may add, only for an account stored on
	 * this server in a session that can use a passkey.
	 */
	public static Vector setups(SessionCrush s, int level) {
		Vector v = new Vector();
		// Set-up is offered only for an account stored here and a session that can use a passkey.
		if (!ownStore(s) || !s.passkey_session())
			return v;
		if (TwoFactorMode.mayAdd(s.user, "passkey"))
			v.addElement("passkey");
		if (level <= 1 && TwoFactorMode.mayAdd(s.user, "app"))
			v.addElement("app");
		return v;
	}

	// --- what the web interacts with ---------------------------------------------

	/** What the caller does with an action. kind is null when nothing is asked. */
	public static class Answer {
		public String kind = null;
		/** the sentence that is shown; for "refused" also the answer that is sent */
		public String message = "";
		/** the data of a "challenge" */
		public String json = "";
		/** the need that was checked */
		public Need need = null;
	}

	public static String sso(SessionCrush s) {
		return s.uiSG("stepup_sso");
	}

	/** Is this an administrator session at all? */
	public static boolean adminSession(SessionCrush s, String site, boolean rbac) {
		return rbac || StepUp.adminSite(site) || StepUp.adminSite(s.SG("site"));
	}

	/** The HTTP port's adapter: the answer wrapped in a commandResult. */
	public static String checkWeb(SessionCrush s, Properties request, String site, boolean rbac) {
		Answer a = check(s, request, site, rbac, "web");
		if (a == null || a.kind == null)
			return null;
		if (a.kind.equals("challenge"))
			return "<commandResult><response>" + StepUp.CHALLENGE + Common.url_encode(a.json) + "</response></commandResult>";
		return "<commandResult><response>FAILURE:" + RbacGate.xml(a.message) + "</response><response_status>FAILURE:" + RbacGate.xml(a.message) + "</response_status></commandResult>";
	}

	/**
	 * The gate for a command. Null when nothing is asked; otherwise the
	 * caller transports the answer.
	 */
	public static Answer check(SessionCrush s, Properties request, String site, boolean rbac, String where) {
		// In DMZ mode, or for a session without a user, nothing is ever asked.
		if (s == null || s.user == null || com.branevik.client.Common.dmz_mode)
			return null;
		boolean own = ownKeys(request);
		// A change to the step-up settings themselves is checked even while the feature is off, so
		// turning it on or rewriting the rules needs a fresh second factor.
		if (!enabled() && !own)
			return null;
		String command = request.getProperty("command", "");
		// Commands starting with "stepup" are never gated, so a session can always answer its own
		// challenge.
		if (command.equals("") || command.toLowerCase().startsWith("stepup"))
			return null;
		if (!adminSession(s, site, rbac))
			return null;
		Vector touched = new Vector();
		Vector perms = new Vector();
		Need n;
		if (enabled()) {
			perms = permissions(RbacServer.connOf(s), request, touched);
			boolean admin = false;
			// the admin-accounts check only runs when an area rule asks for it
			Area aa = null;
			// Administrator accounts are looked up only when an area rule carries the
			// @admin-accounts flag and the request touched some account.
			for (int x = 0; x < rules().size() && aa == null; x++) {
				Rule r = (Rule) rules().elementAt(x);
				if (r.what.startsWith("area:") && area(r.what.substring(5)) != null && area(r.what.substring(5)).adminAccounts)
					aa = area(r.what.substring(5));
			}
			if (aa != null && touched.size() > 0)
				admin = touchesAdmin(RbacServer.connOf(s), touched, command.equalsIgnoreCase("setUserItem") ? request : null);
			n = need(perms, admin);
		} else
			n = new Need();
		if (own)
			n.add(EACH_TIME, 0, "Confirm it's you settings", "own");
		if (!n.any())
			return null;
		return decide(s, n, command, where);
	}

	/** The same question for a single permission, optionally on a target account. */
	public static Answer checkPermission(SessionCrush s, String permission, String targetUser, String where) {
		if (s == null || s.user == null || !enabled() || permission == null || permission.equals(""))
			return null;
		Vector perms = new Vector();
		perms.addElement(permission);
		perms = clean(perms);
		Vector touched = new Vector();
		if (targetUser != null && !targetUser.equals(""))
			touched.addElement(targetUser);
		// The target account is checked for administration only when the permission touches
		// accounts.
		boolean admin = touchesUsers(perms) && touchesAdmin(RbacServer.connOf(s), touched, null);
		Need n = need(perms, admin);
		if (!n.any())
			return null;
		return decide(s, n, "api:" + permission, where);
	}

	/**
	 * The same question for an FTP SITE command. Null when nothing is asked;
	 * otherwise the message the caller sends back.
	 */
	public static String siteRefusal(SessionCrush s, String data) {
		if (s == null || s.user == null || !enabled() || data == null)
			return null;
		String word = data.trim().toUpperCase();
		// Only the first word counts, uppercased; "kick bob" becomes "KICK".
		if (word.indexOf(' ') > 0)
			word = word.substring(0, word.indexOf(' '));
		String[] perms = null;
		if (word.equals("RESTART") || word.equals("QUIT"))
			perms = new String[]{"server.lifecycle.restart"};
		else if (word.equals("KICK"))
			perms = new String[]{"server.sessions.kick"};
		else if (word.equals("KICKBAN"))
			perms = new String[]{"server.sessions.kick", "server.bans.edit"};
		else if (word.equals("USERS"))
			perms = new String[]{"server.sessions.view"};
		else if (word.equals("PLUGIN"))
			perms = new String[]{"plugins.run"};
		if (perms == null)
			return null;
		Vector v = new Vector();
		addAll(v, perms);
		Need n = need(clean(v), false);
		if (!n.any())
			return null;
		Answer a = decide(s, n, "SITE " + word, "ftp");
		return a == null || a.kind == null ? null : a.message;
	}

	/**
	 * Decides what to do about a need: nothing (a token or SSO session, a fresh
	 * second factor, or an account that can be asked nothing), a refusal or a
	 * challenge.
	 */
	static Answer decide(SessionCrush s, Need n, String command, String where) {
		Answer a = new Answer();
		a.need = n;
		String user = s.uiSG("user_name");
		String label = n.label.equals("") ? "This action" : n.label;
		// a session by an access token is not asked
		if (s.rbac_token != null)
			return null;
		// an SSO session is not asked; logged once per session
		if (!sso(s).equals("")) {
			once(s, "stepup_logged_sso", "Confirm it's you: not asked: " + user + " signed in through " + sso(s) + ".");
			return null;
		}
		// an account kept elsewhere that only has a code is held to the code level
		int level = n.level;
		boolean own = ownStore(s);
		if (!own && !TwoFactorMode.hasPasskey(s.user) && !TwoFactorMode.hasApp(s.user) && TwoFactorMode.canGetCode(s.user))
			level = 0;
		if (fresh(s, n.maxAge, level))
			return null;
		// A login by an authorization header gets no challenge, so the action is refused.
		if (s.uiBG("authorization_header")) {
			a.kind = "refused";
			a.message = label + " needs a second factor confirmed in the web interface. Use an access token for scripts.";
			log(s, "refused", command, n, "a header login cannot be asked");
			return a;
		}
		if (!where.equals("web") && !where.equals("api")) {
			// only the web and the api can carry a challenge
			a.kind = "refused";
			a.message = label + " needs a second factor confirmed in the web interface.";
			log(s, "refused", command, n, "a " + where + " session cannot be asked");
			return a;
		}
		Vector methods = methods(s, level);
		// set-up is offered when there is nothing to be asked with
		Vector setups = new Vector();
		if (methods.size() == 0) {
			setups = setups(s, level);
			if (setups.size() == 0) {
				// An account kept elsewhere that can hold no factor and receive no code is let
				// through and logged once. An account stored here is refused instead.
				if (!own) {
					// logged once per session
					once(s, "stepup_logged_none", "Confirm it's you: not asked: " + user + " can hold no second factor here and cannot be sent a code.");
					return null;
				}
				a.kind = "refused";
				a.message = "Your account can't add a second factor here. Ask an administrator.";
				log(s, "refused", command, n, "the account may not add a second factor");
				return a;
			}
		}
		a.kind = "challenge";
		a.message = n.what.equals("own")
				? "Changing the \"Confirm it's you\" settings needs your own second factor first, so that you can pass the rules yourself."
				: "This needs your second factor again: " + label + ".";
		StringBuffer sb = new StringBuffer();
		sb.append("{\"reason\":").append(js(a.message));
		sb.append(",\"area\":").append(js(n.label));
		sb.append(",\"max_age\":").append(n.maxAge);
		// The level is at least 0 here because any() was checked; the max only keeps the index in
		// range.
		sb.append(",\"factor\":").append(js(FACTORS[Math.max(0, n.level)]));
		sb.append(",\"methods\":[");
		for (int x = 0; x < methods.size(); x++) {
			String m = methods.elementAt(x).toString();
			// Only code channels show a masked destination; passkey and app send an empty one.
			String to = m.equals("email") || m.equals("sms") ? SecondFactorCodes.masked(m, s.user) : "";
			sb.append(x > 0 ? "," : "").append("{\"kind\":").append(js(m)).append(",\"to\":").append(js(to)).append("}");
		}
		sb.append("],\"setup\":").append(setups.size() > 0);
		sb.append(",\"setups\":[");
		for (int x = 0; x < setups.size(); x++)
			sb.append(x > 0 ? "," : "").append(js(setups.elementAt(x).toString()));
		sb.append("]}");
		a.json = sb.toString();
		log(s, "ask", command, n, setups.size() > 0 ? "set-up offered" : "methods " + methods);
		return a;
	}

	/** A log line written once per session under the given key. */
	static void once(SessionCrush s, String key, String line) {
		if (s.uiBG(key))
			return;
		s.uiPUT(key, "true");
		Log.log("SERVER", 0, line);
	}

	/** One place for the lines this feature writes to the log and to the audit log. */
	static void log(SessionCrush s, String what, String command, Need n, String detail) {
		String user = s.uiSG("user_name");
		Log.log("SERVER", 0, "Confirm it's you: " + what + " " + user + " for " + command + " (" + (n.label.equals("") ? n.what : n.label) + ", within " + n.maxAge + " s, " + FACTORS[Math.max(0, n.level)] + "): " + detail + ".");
		AuditLog.write("stepup." + what, user, n.what, command, what.equals("ask") ? "asked" : "refused", detail, s.uiSG("user_ip"));
	}

	/** A JSON string; quotes, backslashes, control characters and <>& are escaped. */
	public static String js(String s) {
		if (s == null)
			s = "";
		StringBuffer sb = new StringBuffer("\"");
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c == '<' || c == '>' || c == '&')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
}
