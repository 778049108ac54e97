package branevik.rbac;

import com.branevik.job.JobFilesHandler;
import com.branevik.rbac.Catalog;
import com.branevik.rbac.Current;
import com.branevik.rbac.Decision;
import com.branevik.rbac.Grant;
import com.branevik.rbac.GrantSet;
import com.branevik.rbac.ProfileRule;
import com.branevik.rbac.RunAuthority;
import com.branevik.rbac.Scope;
import com.branevik.rbac.Target;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;

import java.io.File;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authority records for jobs and recurring events.
 *
 * A stored job carries an <authority> record: what the job runs as, the scopes it was narrowed
 * to at save, a hash of its tasks and an HMAC over all of it. The record is checked when a job is
 * saved, approved and run. Jobs that run with limited authority need
 * qualalor_inert_variable_values on.
 */
public class RbacJobs {

	static final String[] COMMANDS = { "listUnapprovedJobs", "approveJob" };
	public static final String RECORD = "authority";

	public static boolean handles(String command) {
		// Command names match case-insensitively.
		for (int x = 0; x < COMMANDS.length; x++)
			if (COMMANDS[x].equalsIgnoreCase(command))
				return true;
		return false;
	}

	public static Object handle(String command, Properties request, Principal p, SessionCrush s) throws Exception {
		if (command.equalsIgnoreCase("listUnapprovedJobs")) {
			if (!Authz.holds(p, "jobs.job.approve"))
				throw new RbacCommands.Refused("jobs.job.approve", "the approval queue needs jobs.job.approve");
			Properties out = new Properties();
			Vector rows = new Vector();
			File root = new File(ServerStatus.SG("jobs_location") + "jobs/");
			Vector found = new Vector();
			scan(root, root, found);
			for (int x = 0; x < found.size(); x++) {
				String[] name = (String[]) found.elementAt(x);
				if (Authz.can(p, "jobs.job.approve", Target.job(name[0])).allowed) {
					Properties row = new Properties();
					row.put("job", name[0]);
					row.put("state", name[1]);
					rows.addElement(row);
				}
			}
			out.put("jobs", rows);
			out.put("require_signature", String.valueOf(requireSignature()));
			return out;
		}

		// Dots are handled by Common.dots and leading slashes are removed before the name is
		// joined to jobs_location, so "/a/b" and "a/b" name the same folder.
		String job = Common.dots(RbacCommands.param(request, "job")).trim();
		while (job.startsWith("/"))
			job = job.substring(1);
		if (job.equals(""))
			throw new Exception("job is missing");
		// Approval is checked on the specific job before its file is read.
		RbacCommands.require(p, "jobs.job.approve", Target.job(job));

		File jx = new File(ServerStatus.SG("jobs_location") + "jobs/" + job + "/job.XML");
		if (!jx.exists())
			throw new Exception("no such job: " + job);
		Properties params = (Properties) JobFilesHandler.readXMLObject(jx.getPath());
		if (params == null)
			throw new Exception("job " + job + " could not be read (job.XML is empty or not a job)");

		// Do not carry an old stamp across: approving a job rewrites it under the current tasks.
		params.remove(RECORD);
		// Tokens are refused here as they are on save: a stored record outlives the token.
		if (p.token != null)
			throw new Exception("a token cannot approve jobs");
		// Root may approve anything. Everyone else must hold, through their own effective grants,
		// what the tasks need. The job is then stamped to run as their non-reserved roles.
		if (!p.isRoot()) {
			String why = RunAuthority.checkTasks(p.effective(), params.get("tasks"), RbacServer.resolver);
			if (why == null)
				why = checkTaskUrls(p, params.get("tasks"));
			if (why != null)
				throw new Exception("your own roles do not allow this job: " + why);
		}
		// A non-root approval with no non-reserved roles stamps an empty run_as.
		params.put(RECORD, stamp(params.get("tasks"), p, p.isRoot() ? "root" : roleList(p), ""));
		params.put("rbac_approved", "true");

		Properties req = new Properties();
		req.put("calling_user", p.name);
		String result = AdminControls.writeOutJobConfig(params, p.isRoot() ? "(CONNECT)" : "(RBAC)", req, job);
		AuditLog.write("job.approve", p.label(), "jobs.job.approve", "job " + job, result.startsWith("SUCCESS") ? "allowed" : "failed", result, p.ip);
		Properties out = new Properties();
		out.put("result", result);
		return out;
	}

	/**
	 * Entries skipped when walking the jobs directory: plain files, folders starting with "__" and
	 * the inprogress folder.
	 */
	static boolean notAJob(File f) {
		return !f.isDirectory() || f.getName().startsWith("__") || f.getName().equalsIgnoreCase("inprogress");
	}

	static void scan(File root, File dir, Vector out) {
		File[] list = dir.listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			if (notAJob(list[x]))
				continue;
			File jx = new File(list[x], "job.XML");
			if (jx.exists()) {
				try {
					Properties job = (Properties) JobFilesHandler.readXMLObject(jx.getPath());
					Object rec = job == null ? null : job.get(RECORD);
					// A null state means the record verifies, and such a job is left out of the
					// queue. Any other state is the reason shown for listing it.
					String state = job == null ? "job.XML cannot be read" : (!(rec instanceof Properties)) ? "no authority record" : verify((Properties) rec, job.get("tasks"));
					if (state != null)
						out.addElement(new String[] { root.toURI().relativize(list[x].toURI()).getPath().replaceAll("/$", ""), state });
				} catch (Exception e) {
					out.addElement(new String[] { root.toURI().relativize(list[x].toURI()).getPath().replaceAll("/$", ""), "job.XML cannot be read: " + e.getMessage() });
				}
			}
			// Every folder is walked, whether or not it holds a job.XML, because sub-jobs may sit
			// inside a job's folder.
			scan(root, list[x], out); // a job folder may also contain sub-jobs' folders
		}
	}

	/** The principal's roles as a comma list, leaving out reserved ids. */
	static String roleList(Principal p) {
		Vector ids = new Vector();
		for (int x = 0; x < p.roles.size(); x++)
			if (!RoleStore.reserved(p.roles.elementAt(x).toString()))
				ids.addElement(p.roles.elementAt(x));
		// Reserved ids are never written into run_as.
		return Scope.join(ids).replace(';', ',');
	}

	/** Build the signed authority record for a job or event. */
	public static Properties stamp(Object tasks, Principal by, String runAs, String legacySite) throws Exception {
		return stamp(tasks, by, runAs, legacySite, null);
	}

	public static Properties stamp(Object tasks, Principal by, String runAs, String legacySite, String legacyGroup) throws Exception {
		return stamp(tasks, by, runAs, legacySite, legacyGroup, null);
	}

	/** legacyConn is the connection the legacy group's mounts are read from. */
	public static Properties stamp(Object tasks, Principal by, String runAs, String legacySite, String legacyGroup, String legacyConn) throws Exception {
		return stamp(tasks, by, runAs, legacySite, legacyGroup, legacyConn, null);
	}

	/** legacyUser is the user whose mounts are read, kept only when it differs from legacyGroup. */
	public static Properties stamp(Object tasks, Principal by, String runAs, String legacySite, String legacyGroup, String legacyConn, String legacyUser) throws Exception {
		Properties r = new Properties();
		// The legacy fields are recorded only for legacy runs that name a group. legacy_user is
		// kept only when it differs from the group, because limitedRuleForRun falls back to the
		// group.
		if(runAs.equals("legacy") && legacyGroup != null && !legacyGroup.trim().equals("")){
			r.put("legacy_group", legacyGroup.trim());
			if(legacyConn != null && !legacyConn.trim().equals(""))
				r.put("legacy_conn", legacyConn.trim());
			if(legacyUser != null && !legacyUser.trim().equals("") && !legacyUser.trim().equals(legacyGroup.trim()))
				r.put("legacy_user", legacyUser.trim());
		}
		r.put("run_as", runAs);
		r.put("exclude", by == null ? "" : trimCommas(by.exclude));
		// Scopes are kept only for jobs that run as roles.
		r.put("scope_users", by != null && !runAs.equals("root") && !runAs.equals("legacy") ? by.scopeUsers : "");
		r.put("scope_jobs", by != null && !runAs.equals("root") && !runAs.equals("legacy") ? by.scopeJobs : "");
		r.put("scope_storage", by != null && !runAs.equals("root") && !runAs.equals("legacy") ? by.scopeStorage : "");
		r.put("legacy_site", runAs.equals("legacy") ? legacySite : "");
		r.put("set_by_id", by == null ? "" : by.userId);
		r.put("set_by_name", by == null ? "" : by.conn + "/" + by.name);
		// The time is signed, so two stamps of the same tasks still produce different signatures.
		r.put("set_time", String.valueOf(System.currentTimeMillis()));
		r.put("tasks_hash", tasksHash(tasks));
		// The signature must be put last. sign() reads the other fields from r, and adding any
		// field after it would break verification.
		r.put("sig", sign(r));
		return r;
	}

	static String trimCommas(String s) {
		if (s == null)
			return "";
		while (s.startsWith(","))
			s = s.substring(1);
		while (s.endsWith(","))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	static String signed(Properties r) {
		// The fields are joined in a fixed order, and sign() and verify() both depend on it.
		// Reordering, adding or renaming a field makes every stored record fail to verify. The
		// legacy_* parts are appended only when non-empty, so a record without them signs over the
		// first nine fields alone. set_by_name and sig are not part of the signed string.
		return r.getProperty("run_as", "") + "|" + r.getProperty("exclude", "") + "|" + r.getProperty("scope_users", "") + "|" + r.getProperty("scope_jobs", "") + "|"
				+ r.getProperty("scope_storage", "") + "|" + r.getProperty("legacy_site", "") + "|" + r.getProperty("set_by_id", "") + "|" + r.getProperty("set_time", "") + "|"
				+ r.getProperty("tasks_hash", "") + (r.getProperty("legacy_group", "").equals("") ? "" : "|group:" + r.getProperty("legacy_group"))
				+ (r.getProperty("legacy_conn", "").equals("") ? "" : "|conn:" + r.getProperty("legacy_conn"))
				+ (r.getProperty("legacy_user", "").equals("") ? "" : "|user:" + r.getProperty("legacy_user"));
	}

	static String sign(Properties r) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(RbacJobKey.key(), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(signed(r).getBytes("UTF8")));
	}

	/**
	 * Null when the record's signature and tasks hash verify, otherwise the reason. The signature
	 * is compared with MessageDigest.isEqual, in constant time.
	 */
	public static String verify(Properties r, Object tasks) {
		try {
			if (r == null)
				return "no authority record";
			// The signature is recomputed from the record's own fields; the sig entry itself is
			// never part of the signed string.
			if (!MessageDigest.isEqual(sign(r).getBytes("UTF8"), r.getProperty("sig", "").getBytes("UTF8")))
				return "the authority record's signature does not verify";
			if (!tasksHash(tasks).equals(r.getProperty("tasks_hash", "")))
				return "the tasks were changed after the job was saved";
		} catch (Exception e) {
			return "the authority record could not be checked: " + e.getMessage();
		}
		return null;
	}

	/**
	 * A linked job as LinkTask sends it to the other servers of the replication (named "__" and
	 * its name, each task's use_dmz (current_server)): the record of the job as saved, when it
	 * verifies there, signed again over the saved tasks as LinkTask changes them, and those tasks
	 * sent, whatever a run here first did to its own (Start.doTasks chains a job without
	 * connections). A job changed on disk after its save keeps its record, and the other server
	 * refuses it.
	 */
	public static void linked(Properties job) throws Exception {
		String name = job.getProperty("scheduleName", "");
		File jx = new File(ServerStatus.SG("jobs_location") + "jobs/" + Common.dots(name.startsWith("__") ? name.substring(2) : name) + "/job.XML");
		Properties saved = jx.exists() ? (Properties) JobFilesHandler.readXMLObject(jx.getPath()) : null;
		if (saved == null || !(saved.get(RECORD) instanceof Properties r) || verify(r, saved.get("tasks")) != null || !(saved.get("tasks") instanceof Vector tasks))
			return;
		for (int x = 0; x < tasks.size(); x++)
			if (tasks.elementAt(x) instanceof Properties)
				((Properties) tasks.elementAt(x)).put("use_dmz", "(current_server)");
		r.put("tasks_hash", tasksHash(tasks));
		r.put("sig", sign(r));
		job.put(RECORD, r);
		job.put("tasks", tasks);
	}

	/** Keys left out of the tasks hash: they change as the job runs, not when it is edited. */
	static final String[] VOLATILE_KEYS = { "last_success_times" };

	static boolean in(String[] list, String s) {
		for (int x = 0; x < list.length; x++)
			if (list[x].equals(s))
				return true;
		return false;
	}

	/** Deterministic over keys, so a stored Properties matches a re-parsed one. */
	public static String tasksHash(Object tasks) throws Exception {
		StringBuffer sb = new StringBuffer();
		canonical(tasks, sb);
		byte[] b = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes("UTF8"));
		StringBuffer h = new StringBuffer();
		for (int x = 0; x < b.length; x++)
			h.append(Integer.toHexString((b[x] & 0xff) | 0x100).substring(1));
		return h.toString();
	}

	static void canonical(Object o, StringBuffer sb) {
		if (o instanceof Properties) {
			Vector keys = new Vector();
			Enumeration e = ((Properties) o).keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement().toString();
				if (!in(VOLATILE_KEYS, k))
					keys.addElement(k);
			}
			// Keys are sorted because Properties has no stable iteration order. Without sorting,
			// the same tasks could hash differently after being written and read back.
			Collections.sort(keys);
			sb.append('{');
			for (int x = 0; x < keys.size(); x++) {
				String k = keys.elementAt(x).toString();
				// Keys and string values carry their length ahead of them, so separator characters
				// inside a value cannot make two different structures produce the same text. The
				// key "ab" becomes "2:ab=", and the string "x" becomes "\"1:x\"".
				sb.append(k.length()).append(':').append(k).append('=');
				canonical(((Properties) o).get(k), sb);
				sb.append(';');
			}
			sb.append('}');
		} else if (o instanceof Vector) {
			Vector v = (Vector) o;
			sb.append('[');
			for (int x = 0; x < v.size(); x++) {
				canonical(v.elementAt(x), sb);
				sb.append(',');
			}
			sb.append(']');
		} else if (o == null) {
			sb.append("null");
		} else {
			// LINE tags are normalised so that their escaped and plain forms hash alike.
			String s = lines(o.toString());
			sb.append('"').append(s.length()).append(':').append(s).append('"');
		}
	}

	static String lines(String s) {
		if (s.indexOf("LINE") < 0)
			return s;

		s = Common.replace_str(s, "&amp;lt;/LINE&gt;", "{line_end}");
		s = Common.replace_str(s, "&lt;/LINE&gt;", "{line_end}");
		s = Common.replace_str(s, "</LINE>", "{line_end}");
		s = Common.replace_str(s, "&amp;lt;LINE&gt;", "{line_start}");
		s = Common.replace_str(s, "&lt;LINE&gt;", "{line_start}");
		s = Common.replace_str(s, "<LINE>", "{line_start}");
		return s;
	}

	/**
	 * The gate on the save of a job. A limited administrator is checked and stamped with its
	 * roles. Otherwise a record that still verifies is kept, and anything else is stamped as root
	 * for a (CONNECT) save or as legacy.
	 */
	public static void checkAndStamp(Properties job, String site, Properties request, String jobName) throws Exception {
		Principal p = RbacFilter.limited();
		Object tasks = job.get("tasks");
		if (p != null) {
			checkAndStampRole(p, job, request, jobName);
			return;
		}
		// A record that still verifies over these tasks is kept as it is.
		Object rec = job.get(RECORD);
		// A save without a limited principal keeps a record that still verifies over the new
		// tasks. Any other save is stamped again from the site string.
		if (rec instanceof Properties && verify((Properties) rec, tasks) == null)
			return;
		// Only a site containing "(CONNECT)" stamps root. Every other site, including null, stamps
		// legacy with the site text as legacy_site.
		boolean root = site != null && site.indexOf("(CONNECT)") >= 0;
		// A (USER_ADMIN) save is recorded with the group it is limited to.
		job.put(RECORD, stamp(tasks, null, root ? "root" : "legacy", root ? "" : site == null ? "" : site, root ? null : limitedGroup(site, request), request == null ? null : request.getProperty("calling_linkedServer"), request == null ? null : request.getProperty("calling_user")));
	}

	/** The group a (USER_ADMIN) save is limited to: admin_group_name, else the calling user. */
	static String limitedGroup(String site, Properties request) {
		if (site != null && site.indexOf("(USER_ADMIN)") >= 0 && request != null) {
			String group = request.getProperty("admin_group_name", "").trim();
			if (group.equals(""))
				group = request.getProperty("calling_user", "").trim();
			// An empty admin_group_name falls back to the calling user. When both are empty, no
			// group is recorded.
			return group.equals("") ? null : group;
		}
		return null;
	}

	/** The legacy group named in a job's record, or null. */
	public static String limitedGroupForRun(Properties event) {
		Object rec = event == null ? null : event.get(RECORD);
		if (!(rec instanceof Properties) || !((Properties) rec).getProperty("run_as", "").equals("legacy"))
			return null;
		String group = ((Properties) rec).getProperty("legacy_group", "").trim();
		return group.equals("") ? null : group;
	}

	/**
	 * The profile rule for a job stamped with a legacy group, built from the mounts of the
	 * record's legacy connection and user.
	 */
	public static Properties limitedRuleForRun(Properties event) {
		String group = limitedGroupForRun(event);
		if (group == null)
			return null;
		Properties rec = (Properties) event.get(RECORD);
		String conn = rec.getProperty("legacy_conn", "").trim();
		// Without a legacy_user the group's own mounts are read. Without a legacy_conn the rule is
		// built with no mounts.
		String user = rec.getProperty("legacy_user", "").trim().equals("") ? group : rec.getProperty("legacy_user").trim();
		Vector mounts = conn.equals("") ? new Vector() : RbacServer.resolver.vfsUrls(conn, user);
		return ProfileRule.limited(group, mounts).toProperties();
	}

	/** The profile mounts reachable through the vfs: selectors in the grants. */
	static Vector profileMounts(GrantSet g) {
		Vector out = new Vector();
		for (int x = 0; x < g.grants.size(); x++) {
			String[] sel = Scope.split(((Grant) g.grants.elementAt(x)).storage);
			for (int y = 0; y < sel.length; y++) {
				// The same vfs:conn/user parsing as in engineStorage. Mounts found through several
				// grants are added once.
				if (!sel[y].startsWith("vfs:") || sel[y].indexOf('/') <= 4)
					continue;
				String cu = sel[y].substring(4);
				Vector urls = ProfileRule.profileMounts(RbacServer.resolver.vfsUrls(cu.substring(0, cu.indexOf('/')), cu.substring(cu.indexOf('/') + 1)));
				for (int z = 0; z < urls.size(); z++)
					if (!out.contains(urls.elementAt(z)))
						out.addElement(urls.elementAt(z));
			}
		}
		return out;
	}

	/** The job's run identity is the saver's role(s): checked, then stamped. */
	public static void checkAndStampRole(Principal p, Properties job, Properties request, String jobName) throws Exception {
		Object tasks = job.get("tasks");
		if (p.token != null)
			throw new Exception("a token cannot save jobs: a job outlives the token");
		// An existing job needs jobs.job.edit, a new one jobs.job.create.
		File existing = new File(ServerStatus.SG("jobs_location") + "jobs/" + jobName + "/job.XML");
		boolean exists = existing.exists();
		Decision d = Authz.can(p, exists ? "jobs.job.edit" : "jobs.job.create", Target.job(jobName));
		if (!d.allowed)
			throw new Exception(d.reason);
		// An existing job may be changed only by someone who holds what it runs as.
		if (exists) {
			Properties old = (Properties) JobFilesHandler.readXMLObject(existing.getPath());
			// This runs before the new tasks are checked. Whoever cannot cover what the stored job
			// runs as may not replace it, even with tasks they could otherwise save.
			String why = mayChange(p, old == null ? null : old.get(RECORD), old == null ? null : old.get("tasks"));
			if (why != null)
				throw new Exception(why);
		}
		String why = RunAuthority.checkTasks(p.effective(), tasks, RbacServer.resolver);
		if (why == null)
			why = checkTaskUrls(p, tasks);
		if (why != null)
			throw new Exception(why);
		// Scope.join separates with ';' while records use ','. By default the job runs as all of
		// the saver's non-reserved roles.
		String runAs = roleList(p);
		// A requested run_as may name only roles the saver holds, and the tasks are checked again
		// against just those roles.
		if (request != null && !request.getProperty("run_as", "").trim().equals("")) {
			String[] ask = request.getProperty("run_as").split(",");
			Vector v = new Vector();
			for (int x = 0; x < ask.length; x++) {
				String r = ask[x].trim();
				if (r.equals(""))
					continue;
				if (RoleStore.reserved(r))
					throw new Exception("run_as: " + r + " is a reserved id, not a role a job can run as");
				if (!p.roles.contains(r))
					throw new Exception("run_as: you do not hold the role " + r);
				v.addElement(r);
			}
			// The narrowed principal keeps the saver's exclude and scopes, so only the role list
			// shrinks. The tasks are checked against the role grants alone.
			Principal narrowed = Principal.forUser(p.conn, p.name, withRoles(p, v));
			why = RunAuthority.checkTasks(narrowed.roleGrants, tasks, RbacServer.resolver);
			if (why != null)
				throw new Exception("run_as " + Scope.join(v) + ": " + why);
			runAs = Scope.join(v).replace(';', ',');
		}
		// This refuses a job when the saver holds only reserved ids or run_as lists no role.
		if (runAs.equals(""))
			throw new Exception("a job needs at least one role to run as");
		job.put(RECORD, stamp(tasks, p, runAs, ""));
		AuditLog.write("job.stamp", p.label(), "jobs.job.edit", "job " + jobName, "allowed", "run_as " + runAs, p.ip);
	}

	static Properties withRoles(Principal p, Vector roles) {
		Properties u = new Properties();
		u.put("rbac_roles", Scope.join(roles).replace(';', ','));
		u.put("rbac_exclude", trimCommas(p.exclude));
		u.put("rbac_scope_users", p.scopeUsers);
		u.put("rbac_scope_jobs", p.scopeJobs);
		u.put("rbac_scope_storage", p.scopeStorage);
		u.put("user_id", p.userId);
		return u;
	}

	public static String mayChange(Principal p, String jobName) {
		try {
			File jx = new File(ServerStatus.SG("jobs_location") + "jobs/" + jobName + "/job.XML");
			if (!jx.exists())
				return null; // a new job: nothing to change
			Properties job = (Properties) JobFilesHandler.readXMLObject(jx.getPath());
			return job == null ? null : mayChange(p, job.get(RECORD), job.get("tasks"));
		} catch (Exception e) {
			return "the job could not be read: " + e.getMessage();
		}
	}

	/**
	 * Whether p may change a job with this record: only when the record verifies, the job runs as
	 * roles rather than root or legacy, and p holds everything those roles grant.
	 */
	static String mayChange(Principal p, Object rec, Object tasks) {
		// No record, a record that does not verify, and root or legacy runs are all refused here.
		// Only a verified role record can be changed by someone who covers every grant it resolves
		// to.
		if (!(rec instanceof Properties r))
			return "this job has no authority record (saved before RBAC or by hand): only an administrator may change it";
		if (verify(r, tasks) != null)
			return "this job's authority record does not verify: only an administrator may change it";
		String runAs = r.getProperty("run_as", "");
		if (runAs.equals("root") || runAs.equals("legacy"))
			return "this job runs as " + runAs + ": only an administrator may change it";
		GrantSet g = resolve(r);
		if (g == null)
			return "this job runs as a role that no longer exists";
		Grant missing = p.effective().uncovered(g, RbacServer.resolver);
		if (missing != null)
			return "this job runs with " + missing.permission + ", which you do not hold";
		return null;
	}

	/** Checks the fixed part of each task's location values against what p may reach. */
	static String checkTaskUrls(Principal p, Object tasks) {
		if (!(tasks instanceof Vector v))
			return null;
		String[] keys = { "findUrl", "destPath", "filePath", "cache_folder", "destUrl", "mail_path", "save_result_file", "as2RecipientUrl", "as2ResponseUrl", "success_log_file", "failure_log_file",
				"jms_message_store_url", "ms_mails_download_url", "url", "reportFolder" };
		for (int x = 0; x < v.size(); x++) {
			if (!(v.elementAt(x) instanceof Properties))
				continue;
			Properties t = (Properties) v.elementAt(x);
			for (int y = 0; y < keys.length; y++) {
				String val = t.getProperty(keys[y], "").trim();
				if (val.equals(""))
					continue;
				String fixed = fixedPart(val);
				if (fixed == null)
					continue; // no fixed part to judge
				// Values with a scheme or a profile token are checked as URLs. Anything else is
				// treated as a local path and checked by its file root.
				String why = fixed.indexOf("://") > 0 || fixed.startsWith("{connect_start}") ? RbacUserGuard.checkUrl(p, fixed) : RbacUserGuard.checkLocal(p, Scope.fileRoot(fixed));
				if (why != null)
					return "task " + t.getProperty("name", t.getProperty("type", "")) + ", " + keys[y] + ": " + why;
			}
		}
		return checkTaskProfiles(p, tasks);
	}

	/** Checks every connection profile named in any task value, at any depth. */
	static String checkTaskProfiles(Principal p, Object tasks) {
		if (!(tasks instanceof Vector))
			return null;
		// Profile names are checked for everyone else, including root-equivalent principals
		// holding a token.
		if (p.isRootEquivalent() && p.token == null)
			return null; // root-equivalent without a token is not limited
		Vector v = (Vector) tasks;
		for (int x = 0; x < v.size(); x++) {
			if (!(v.elementAt(x) instanceof Properties))
				continue;
			Properties t = (Properties) v.elementAt(x);
			Enumeration keys = t.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				String why = profileRefused(p, t.get(key), 0);
				if (why != null)
					return "task " + t.getProperty("name", t.getProperty("type", "")) + ", " + key + ": " + why;
			}
		}
		return null;
	}

	static String profileRefused(Principal p, Object o, int depth) {
		if (o instanceof String val) {
			if (!UserTools.spellsConnectionProfile(val))
				return null;
			String name = UserTools.literalProfileName(val);
			if (name == null)
				return "a connection profile may be named only as {connect_start}NAME{connect_end} at the start of a value, with NAME typed out";
			// An empty literal name refuses nothing here.
			if (name.equals(""))
				return null;
			return RbacUserGuard.checkUrl(p, "{connect_start}" + name + "{connect_end}");
		}
		// Nesting deeper than 16 levels is refused rather than skipped, so a profile cannot be
		// hidden beneath the limit.
		if (depth > 16)
			return "nested too deeply to check";
		Enumeration e = o instanceof Properties ? ((Properties) o).elements() : o instanceof Vector ? ((Vector) o).elements() : null;
		while (e != null && e.hasMoreElements()) {
			String why = profileRefused(p, e.nextElement(), depth + 1);
			if (why != null)
				return why;
		}
		return null;
	}

	/**
	 * The leading part of a value that holds no variables, cut back to its last separator;
	 * {@code null} when nothing fixed is left to judge.
	 */
	static String fixedPart(String val) {
		if(val.startsWith("{connect_start}")){
			int end = val.indexOf("{connect_end}") + 13;
			int var = val.indexOf('{', end);
			// After the profile, too, only the folders before a variable are named.
			return var < 0 ? val : val.substring(0, Math.max(end, val.lastIndexOf('/', var) + 1));
		}
		int brace = val.indexOf('{');
		int pct = val.indexOf('%');
		int cut = brace < 0 ? pct : pct < 0 ? brace : Math.min(brace, pct);
		if(cut == 0)
			return null;
		if(cut > 0){
			val = val.substring(0, cut);
			// The part before a path variable is a directory prefix: everything up to the last
			// separator is named and whatever follows is not.
			int sep = Math.max(val.lastIndexOf('/'), val.lastIndexOf('\\'));
			val = val.substring(0, sep + 1);
			if(val.equals("") || val.endsWith("://"))
				return null;
		}
		return val;
	}

	/**
	 * What the job runs as: what run_as names, reconstructed. Null when it names a role that no
	 * longer exists or resolves to the administrator role.
	 */
	static GrantSet resolve(Properties r) {
		String[] ids = r.getProperty("run_as", "").split(",");
		Properties u = new Properties();
		u.put("rbac_roles", r.getProperty("run_as", ""));
		u.put("rbac_exclude", r.getProperty("exclude", ""));
		u.put("rbac_scope_users", r.getProperty("scope_users", ""));
		u.put("rbac_scope_jobs", r.getProperty("scope_jobs", ""));
		u.put("rbac_scope_storage", r.getProperty("scope_storage", ""));
		// Every named role must still exist. A single missing id makes the whole record
		// unresolvable instead of running with the remaining roles.
		for (int x = 0; x < ids.length; x++)
			if (!ids[x].trim().equals("") && RoleStore.role(ids[x].trim()) == null)
				return null;
		Principal p = Principal.forUser("", "job", u);
		// Reserved ids are filtered out when records are stamped. A run_as that still resolves to
		// the administrator role yields null, so the job is refused rather than running unlimited.
		if (p.adminRole)
			return null; // a forged run_as must not make a job run as the administrator
		return p.roleGrants;
	}

	/**
	 * The limits a job or event runs under, as the engine enforces them. Null when it runs as
	 * root or legacy, or has no record and signatures are not required. A record that does not
	 * verify is refused, except a root or legacy one while signatures are not required.
	 */
	public static Properties authorityForRun(Properties event, Properties info) throws Exception {
		RbacServer.init();
		Object rec = event.get(RECORD);
		Object tasks = event.get("tasks");
		// Only scheduled jobs are treated as jobs here. An event without a record returns null
		// even when signatures are required.
		boolean isJob = event.getProperty("name", "").startsWith("ScheduledPluginEvent:") || event.containsKey("scheduleName") && !event.getProperty("scheduleName", "").equals("");
		String label = event.getProperty("scheduleName", event.getProperty("name", ""));
		if (!(rec instanceof Properties r)) {
			if (isJob && requireSignature()) {
				AuditLog.write("job.refused", "job " + label, "", label, "refused", "no authority record and signatures are required", "");
				throw new Exception("job " + label + " has no authority record: an administrator must approve it (listUnapprovedJobs, approveJob)");
			}
			return null; // predates RBAC: runs as the engine always ran
		}
		// The record is verified before run_as is read. An altered record therefore cannot reach
		// the root or legacy early return below unless signatures are off.
		String why = verify(r, tasks);
		if (why != null) {
			// Root and legacy jobs still run, logged, while signatures are not required.
			if (!requireSignature() && (r.getProperty("run_as", "").equals("root") || r.getProperty("run_as", "").equals("legacy"))) {
				Log.log("SERVER", 0, "RBAC: job " + label + ": " + why + "; it runs as before because rbac_jobs_require_signature is off.");
				AuditLog.write("job.unverified", "job " + label, "", label, "allowed", why + "; runs as " + r.getProperty("run_as", "") + " because rbac_jobs_require_signature is off", "");
				return null;
			}
			AuditLog.write("job.refused", "job " + label, "", label, "refused", why, "");
			throw new Exception("job " + label + ": " + why + (requireSignature() ? "; an administrator must approve it" : ""));
		}
		String runAs = r.getProperty("run_as", "");
		if (runAs.equals("root") || runAs.equals("legacy"))
			return null;
		GrantSet g = resolve(r);
		if (g == null) {
			AuditLog.write("job.refused", "job " + label, "", label, "refused", "runs as a role that no longer exists: " + runAs, "");
			throw new Exception("job " + label + " runs as a role that no longer exists (" + runAs + ")");
		}
		// This is checked after the roles resolve but before the tasks are checked. Any job that
		// runs as roles is refused while the setting is not exactly "true".
		if (!ServerStatus.SG("qualalor_inert_variable_values").equals("true"))
			throw new Exception("job " + label + ": jobs with limited authority need qualalor_inert_variable_values on");
		why = RunAuthority.checkTasks(g, tasks, RbacServer.resolver);
		if (why != null) {
			AuditLog.write("job.refused", "job " + label, "", label, "refused", why, "");
			throw new Exception("job " + label + " (as " + runAs + "): " + why);
		}
		RunAuthority a = new RunAuthority();
		a.label = label + " as " + runAs + " (set by " + r.getProperty("set_by_name", "") + ")";
		a.grants = g;
		a.storage = engineStorage(g);
		a.profileMounts = profileMounts(g);
		// The server's protected paths stay protected whatever the grants say.
		a.protectedPaths.addAll(RbacServer.protectedPaths());
		a.pathMode = Current.pathMode;
		a.endpointMode = Current.endpointMode;
		return a.toProperties();
	}

	/**
	 * The grants' storage selectors in the form the engine enforces: vfs: selectors resolved to
	 * file selectors or hosts, profile: selectors kept along with their host, and "all" when any
	 * grant has it.
	 */
	static String engineStorage(GrantSet g) {
		Vector out = new Vector();
		for (int x = 0; x < g.grants.size(); x++) {
			String[] sel = Scope.split(((Grant) g.grants.elementAt(x)).storage);
			for (int y = 0; y < sel.length; y++) {
				String s = sel[y];
				// A single "all" selector on any grant replaces the whole list.
				if (s.equalsIgnoreCase("all"))
					return "all";
				// vfs:conn/user: each mount of that user becomes a file selector or a host.
				if (s.startsWith("vfs:") && s.indexOf('/') > 4) {
					String cu = s.substring(4);
					Vector urls = RbacServer.resolver.vfsUrls(cu.substring(0, cu.indexOf('/')), cu.substring(cu.indexOf('/') + 1));
					for (int z = 0; z < urls.size(); z++) {
						String u = urls.elementAt(z).toString();
						// File mounts become file selectors on their canonical root. Other mounts
						// become host: selectors, and a mount with no host adds nothing.
						String add = Scope.scheme(u).equals("file") ? Scope.fileSelectorOfPath(Scope.canonical(Scope.fileRoot(u))) : Scope.host(u) == null ? null : "host:" + Scope.host(u);
						if (add != null && !out.contains(add))
							out.addElement(add);
					}
					continue;
				}
				// profile:NAME is kept, and the host it resolves to is added.
				if (s.startsWith("profile:")) {
					if (!out.contains(s))
						out.addElement(s);
					String expanded = RbacServer.resolver.profileUrl(s.substring(8));
					if (expanded != null && Scope.host(expanded) != null && !out.contains("host:" + Scope.host(expanded)))
						out.addElement("host:" + Scope.host(expanded));
					continue;
				}
				if (!out.contains(s))
					out.addElement(s);
			}
		}
		return Scope.join(out);
	}

	/**
	 * Whether jobs without a verifying record are refused. While the setting is unset it is
	 * decided once: false when jobs already exist, true on a new install, and saved.
	 */
	public static boolean requireSignature() {
		String v = ServerStatus.SG("rbac_jobs_require_signature").trim();
		if (v.equals("true"))
			return true;
		if (v.equals("false"))
			return false;
		// The setting is read again under the class lock, so concurrent first calls settle it only
		// once. If saving the settings fails, the value stays in the in-memory settings and is
		// logged.
		synchronized (RbacJobs.class) {
			v = ServerStatus.SG("rbac_jobs_require_signature").trim();
			if (v.equals("true") || v.equals("false"))
				return v.equals("true"); // another job settled it while we waited
			Vector unsigned = new Vector();
			File root = new File(ServerStatus.SG("jobs_location") + "jobs/");
			boolean any = hasJob(root);
			// When any job already exists, signatures default to off so those jobs keep running. A
			// server with no jobs starts with signatures required.
			v = any ? "false" : "true";
			ServerStatus.server_settings.put("rbac_jobs_require_signature", v);
			try {
				ServerStatus.thisObj.save_server_settings(false);
			} catch (Exception e) {
				Log.log("SERVER", 0, e);
			}
			Log.log("SERVER", 0, "RBAC: rbac_jobs_require_signature set to " + v + (any ? " (jobs existed before RBAC: they run as before until you turn it on)" : " (new install)"));
			return v.equals("true");
		}
	}

	/** Whether any job.XML exists under dir. */
	static boolean hasJob(File dir) {
		File[] list = dir.listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			if (notAJob(list[x]))
				continue;
			// This stops at the first job.XML found, at any depth.
			if (new File(list[x], "job.XML").exists() || hasJob(list[x]))
				return true;
		}
		return false;
	}

	/**
	 * Checks the events a limited administrator saves: JOB: events need jobs.job.run on the job,
	 * QualaLor events are checked and stamped as the saver, and other plugins and linked events
	 * are refused.
	 */
	public static void checkUserEvents(Principal p, String conn, String user, Object events) throws Exception {
		if (events == null)
			return;
		if (!(events instanceof Vector))
			throw new Exception("events: not a list");
		if (p.token != null)
			throw new Exception("events: a token cannot change events");
		Vector v = (Vector) events;
		for (int x = 0; x < v.size(); x++) {
			if (!(v.elementAt(x) instanceof Properties))
				continue;
			Properties e = (Properties) v.elementAt(x);
			String plugin = e.getProperty("event_plugin_list", "");
			String action = e.getProperty("event_action_list", "");
			// The record is removed before any check, so an event never keeps a record it arrived
			// with, even one that would verify.
			e.remove(RECORD); // never a carried authority: this event is checked as the saver
			if (plugin.toUpperCase().startsWith("JOB:")) {
				Decision d = Authz.can(p, "jobs.job.run", Target.job(plugin.substring(4)));
				if (!d.allowed)
					throw new Exception("event " + e.getProperty("name", "") + ": " + d.reason);
			} else if (plugin.equals("QualaLor (User Defined)")) {
				String why = RunAuthority.checkTasks(p.effective(), e.get("tasks"), RbacServer.resolver);
				if (why == null)
					why = checkTaskUrls(p, e.get("tasks"));
				if (why != null)
					throw new Exception("event " + e.getProperty("name", "") + ": " + why);
				e.put(RECORD, stamp(e.get("tasks"), p, roleList(p), ""));
			} else if (!plugin.equals("") || action.indexOf("plugin") >= 0)
				throw new Exception("event " + e.getProperty("name", "") + ": plugin " + plugin + " is for the Administrator");
			// This applies to every event type, including JOB: and QualaLor events that passed
			// the checks above.
			if (!e.getProperty("linkUser", "").equals(""))
				throw new Exception("event " + e.getProperty("name", "") + ": linked events are for the Administrator");
		}
	}

	/** Stamps the QualaLor events of an administrator's save. */
	public static void stampAdminEvents(Object events, String site) throws Exception {
		stampAdminEvents(events, site, null);
	}

	/** legacyGroup is the group a (USER_ADMIN) save is limited to: see stamp(). */
	public static void stampAdminEvents(Object events, String site, String legacyGroup) throws Exception {
		stampAdminEvents(events, site, legacyGroup, null);
	}

	public static void stampAdminEvents(Object events, String site, String legacyGroup, Object stored) throws Exception {
		stampAdminEvents(events, site, legacyGroup, null, stored);
	}

	/** stored is the event list as it stood before this save: a task that comes back unchanged keeps its verifying record.
	 *  legacyConn follows legacyGroup; see stamp(). */
	public static void stampAdminEvents(Object events, String site, String legacyGroup, String legacyConn, Object stored) throws Exception {
		if (!(events instanceof Vector v))
			return;
		boolean root = site != null && site.indexOf("(CONNECT)") >= 0;
		for (int x = 0; x < v.size(); x++) {
			if (!(v.elementAt(x) instanceof Properties))
				continue;
			Properties e = (Properties) v.elementAt(x);
			Object tasks = e.get("tasks");
			// Events without tasks or of another plugin lose any record they carry.
			if (tasks == null || !e.getProperty("event_plugin_list", "").equals("QualaLor (User Defined)")) {
				// Only QualaLor events carry a record.
				e.remove(RECORD);
				continue;
			}
			Object rec = e.get(RECORD);
			if (rec instanceof Properties && verify((Properties) rec, tasks) == null)
				continue; // a record that still verifies stays as it is
			// A stored event is matched by the hash of its tasks, not by position, so reordering
			// events keeps their records. The first match wins.
			Properties kept = storedRecordFor(tasks, stored);
			if (kept != null) {
				e.put(RECORD, kept);
				continue;
			}
			// Administrator saves stamp root or legacy. legacy_user is never set on this path.
			e.put(RECORD, stamp(tasks, null, root ? "root" : "legacy", root ? "" : site == null ? "" : site, root ? null : legacyGroup, root ? null : legacyConn));
		}
	}

	/** The record a stored event carries that still verifies over these tasks, if there is one. */
	static Properties storedRecordFor(Object tasks, Object stored) {
		if (!(stored instanceof Vector v))
			return null;
		for (int x = 0; x < v.size(); x++) {
			if (!(v.elementAt(x) instanceof Properties))
				continue;
			Object rec = ((Properties) v.elementAt(x)).get(RECORD);
			if (rec instanceof Properties && verify((Properties) rec, tasks) == null)
				return (Properties) ((Properties) rec).clone();
		}
		return null;
	}

	/**
	 * The task types in a job that the catalog lists as tier 0 or does not know, skipping flow
	 * markers.
	 */
	public static Vector tier0Tasks(Properties job) {
		Vector out = new Vector();
		Object o = job == null ? null : job.get("tasks");
		if (!(o instanceof Vector tasks))
			return out;
		Catalog c = Catalog.get();
		for (int x = 0; x < tasks.size(); x++) {
			if (!(tasks.elementAt(x) instanceof Properties))
				continue;
			Properties t = (Properties) tasks.elementAt(x);
			String type = t.getProperty("type", "");
			if (isFlowMarker(type))
				continue; // a control element: flow structure, not the act
			Properties row = c.task(type);
			// An unknown type counts as tier 0.
			boolean t0 = row == null || "0".equals(row.getProperty("tier"));
			String shown = type.equals("") ? "(no type)" : type;
			if (t0 && !out.contains(shown))
				out.addElement(shown);
		}
		return out;
	}

	public static boolean isFlowMarker(String type) {
		// Matching is trimmed and case-insensitive, and null counts as an empty type.
		String t = type == null ? "" : type.trim().toLowerCase();
		return t.equals("start") || t.equals("success") || t.equals("failure") || t.equals("end") || t.equals("error");
	}

	/** The jobs whose record runs as roleId. */
	public static Vector jobsRunningAs(String roleId) {
		Vector out = new Vector();
		collect(new File(ServerStatus.SG("jobs_location") + "jobs/"), roleId, out);
		return out;
	}

	static void collect(File dir, String roleId, Vector out) {
		File[] list = dir.listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			if (notAJob(list[x]))
				continue;
			File jx = new File(list[x], "job.XML");
			if (jx.exists()) {
				try {
					Properties job = (Properties) JobFilesHandler.readXMLObject(jx.getPath());
					Object rec = job.get(RECORD);
					// Wrapping both in commas matches whole ids only: role "a" matches run_as
					// "a,b" but not "ab".
					if (rec instanceof Properties && ("," + ((Properties) rec).getProperty("run_as", "") + ",").indexOf("," + roleId + ",") >= 0)
						out.addElement(list[x].getName());
				} catch (Exception e) {
				}
			}
			collect(list[x], roleId, out);
		}
	}
}
