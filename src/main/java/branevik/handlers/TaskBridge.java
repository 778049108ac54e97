package branevik.handlers;

import com.branevik.client.Common;
import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.client.File_U;
import com.branevik.job.JobBroker;
import com.branevik.job.JobFilesHandler;
import com.branevik.job.link.Values;
import com.branevik.job.orch.EngineRef;
import com.branevik.job.orch.Orch;
import com.branevik.job.orch.RunRecord;
import com.branevik.job.svc.Svc;

import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.server.ServerStatus;
import branevik.server.VFS;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The task bridge of tasks that run in the server's process (Common.taskBridgeClass()): what a
 * job runner asks the server through RunnerBridge, answered here from the server itself. Tasks
 * reach it by name, one method at a time.
 */
public class TaskBridge {

	public static String SG(String s) {
		return ServerStatus.SG(s);
	}

	/** The previews of a job item's file, made by the first preview config that takes it (the Preview task). */
	public static Properties previewMake(Properties item) throws Exception {
		return PreviewWorker.previewMake(item);
	}

	public static Object BG(String s) {
		return "" + ServerStatus.BG(s);
	}

	public static Object siVG(String s) {
		return ServerStatus.siVG(s);
	}

	public static Object change_vars_to_values_static(String s, Properties user, Properties user_info) {
		return ServerStatus.change_vars_to_values_static(s, user, user_info, null);
	}

	public static String convertSessionVars(String the_line, Properties info) {
		Properties user_info = info == null ? null : (Properties) info.get("user_info");
		// Without user_info the line comes back as it is, as from a runner.
		if (user_info == null)
			return the_line;
		return ServerStatus.change_vars_to_values_static(the_line, (Properties) info.get("user"), user_info, null);
	}

	/** %server_x% variables from server_info; a line left with no variable marks the scope static. */
	public static String convertServerInfo(String the_line, String r1, String r2, Properties info, String original_the_line) {
		for (Enumeration keys = ServerStatus.server_info.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement().toString();
			Object v = ServerStatus.server_info.get(key);
			if (!(v instanceof String) || the_line.indexOf(r1 + "server_" + key + r2) < 0)
				continue;
			boolean was_equal = original_the_line.equals(the_line);
			the_line = Common.replace_str(the_line, r1 + "server_" + key + r2, Common.inertValue((String) v));
			if (was_equal && the_line.indexOf(r1) < 0 && info != null)
				info.put("last_scope", "static");
		}
		return the_line;
	}

	/** The groups of the connection group: each group's name to the names of its users. */
	public static Properties listUserGroups(String group) {
		return UserTools.getGroups(group);
	}

	public static Vector listUsers(String group) {
		Vector names = new Vector();
		UserTools.refreshUserList(group, names);
		return names;
	}

	/** The user as he logs in: his inheritance read in. */
	public static Properties getUserInfo(String group, String user) throws Exception {
		return UserTools.ut.getUser(group, user, true);
	}

	/** The virtual maps of his VFS: his own, then those he inherits. */
	public static Vector getUserVFSHomes(String group, String user) throws Exception {
		VFS vfs = UserTools.ut.getVFS(group, user);
		return vfs == null ? new Vector() : vfs.homes;
	}

	public static Vector vfsList(String group, String user, String path) throws Exception {
		VFS vfs = UserTools.ut.getVFS(group, user);
		return vfs == null ? null : vfs.getListing(new Vector(), path);
	}

	public static Properties vfsItem(String group, String user, String path) throws Exception {
		VFS vfs = UserTools.ut.getVFS(group, user);
		return vfs == null ? null : vfs.get_item(path);
	}

	public static String sendEmail(String to, String cc, String bcc, String from, String reply_to, String subject, String body, File_B[] files) {
		return sendEmail(to, cc, bcc, from, reply_to, subject, body, files, new Vector(), new Vector());
	}

	public static String sendEmail(String to, String cc, String bcc, String from, String reply_to, String subject, String body, File_B[] files, Vector fileMimeTypes) {
		return sendEmail(to, cc, bcc, from, reply_to, subject, body, files, fileMimeTypes, new Vector());
	}

	/** Through the server's SMTP settings. */
	public static String sendEmail(String to, String cc, String bcc, String from, String reply_to, String subject, String body, File_B[] files, Vector fileMimeTypes, Vector remoteFiles) {
		return Common.send_mail(ServerStatus.siSG("hostname"), to, cc, bcc, from, reply_to, subject, body, ServerStatus.SG("smtp_server"), ServerStatus.SG("smtp_user"),
				ServerStatus.thisObj.common_code.decode_pass(ServerStatus.SG("smtp_pass")), ServerStatus.BG("smtp_ssl"), ServerStatus.BG("smtp_html"), files, fileMimeTypes, remoteFiles);
	}

	public static Properties getEmailTemplate(String template_name) {
		return branevik.handlers.Common.get_email_template(template_name);
	}

	/** The message is the alert's type: pluginMessage_ and what the task says. */
	public static void runPluginMessageAlert(String msg, Properties info) {
		if (ServerStatus.thisObj != null)
			ServerStatus.thisObj.runAlerts(msg, info, null, null);
	}

	public static Object readJobXMLObject(File_S f) {
		return JobFilesHandler.readXMLObject(f);
	}

	/** The job's settings as its job.XML has them now. */
	public static Object readJobXMLObject(Properties p2) {
		return JobFilesHandler.readXMLObject(p2, true);
	}

	public static void writeXMLObject(String path, Object obj, String root) {
		JobFilesHandler.writeXMLObject(path, obj, root);
	}

	public static void writeXMLObject(String path, Object obj, String root, String cache) {
		JobFilesHandler.writeXMLObject(path, obj, root, cache.equals("true"));
	}

	public static void addToCache(String path, Object obj) {
		JobFilesHandler.addToCache(path, obj);
	}

	public static void updateSpecificJobCache(Properties summaryJob, String path, String replicate) {
		JobFilesHandler.addToCache(path, summaryJob);
	}

	/** The server's PGP key ring, opened with pgp_keystore_pass; null when there is none or it does not open. */
	public static Object getPGPKeystore() {
		try {
			String url = ServerStatus.SG("pgp_keystore_url").trim();
			return url.equals("") ? null : branevik.server.PgpRingPassword.load(url, ServerStatus.thisObj.common_code.decode_pass(ServerStatus.SG("pgp_keystore_pass")));
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			return null;
		}
	}

	/** An As4 task's send, queue or pull, done by the server's AS4 service. */
	public static Properties as4(Properties request) {
		return branevik.server.As4Hook.rpc(request);
	}

	/** An AS2 v2 task's calls to the server's AS2 v2 service (its gate and its outbound records). */
	public static Properties as2v2(Properties request) {
		return branevik.server.As2V2Hook.rpc(request);
	}

	/** The usage row of an AS2 v1 message an As2 task sent. */
	public static void as2v1_sent(Properties row) {
		branevik.server.As2V1Usage.sent(row);
	}

	/** A GLOBAL_ variable a job set, kept in the server's own global variables that its jobs read. */
	public static void setGlobalVariable(Object variable_key, Object variable_val) {
		synchronized (Common.System2) {
			if (Common.System2.get("global_variables") == null)
				Common.System2.put("global_variables", new Properties());
			((Properties) Common.System2.get("global_variables")).put(variable_key, variable_val);
		}
	}

	static final String NEWUSER_KEYS = ",username,password,email,serverGroup,";

	/**
	 * {newuser} in a job's text makes a user: the text's lines username=, password= (made when
	 * none is given), email= and serverGroup= (MainUsers when none) are his and leave the text;
	 * {newuser} becomes his name and {newuser_password} his password.
	 */
	public static String createUser(String the_line, Properties tracker) throws Exception {
		Properties u = new Properties();
		Vector rest = new Vector();
		String[] lines = the_line.split("\r?\n", -1);
		for (int x = 0; x < lines.length; x++) {
			int eq = lines[x].indexOf('=');
			if (eq > 0 && NEWUSER_KEYS.indexOf("," + lines[x].substring(0, eq).trim() + ",") >= 0)
				u.put(lines[x].substring(0, eq).trim(), lines[x].substring(eq + 1).trim());
			else
				rest.addElement(lines[x]);
		}
		String name = u.getProperty("username", ""), group = u.getProperty("serverGroup", "MainUsers"), pass = u.getProperty("password", "");
		if (name.equals(""))
			throw new Exception("{newuser} names no username.");
		if (UserTools.ut.getUser(group, name, false) != null)
			throw new Exception("The user " + name + " already exists in " + group + ".");
		if (pass.equals(""))
			pass = Common.makeBoundary(12);
		Properties user = new Properties();
		user.put("password", branevik.server.AdminControls.hashPassword(pass, ""));
		if (user.getProperty("password").equals(""))
			throw new Exception("The server cannot store a password as " + ServerStatus.SG("password_encryption") + ".");
		user.put("email", u.getProperty("email", ""));
		UserTools.writeUser(group, name, user);
		Log.log("SERVER", 0, "Job " + (tracker == null ? "" : tracker.getProperty("job_name", "")) + " made the user " + name + " in " + group + ".");
		return Common.replace_str(Common.replace_str(String.join("\n", rest), "{newuser_password}", pass), "{newuser}", name);
	}

	/**
	 * The user manager's functions in a job's text, each {name_start}text{name_end} with the
	 * connection group first where the text names one (MainUsers when not):
	 * group_add (group:user) and group_remove_user (group:user) change a group's members,
	 * reload (user) reads a user again, and then group (group) reads as its members, comma separated.
	 */
	public static String convertUserManager(String the_line, String r1, String r2) throws Exception {
		String[] names = { "group_add", "group_remove_user", "reload", "group" };
		for (int x = 0; x < names.length; x++) {
			String start = r1 + names[x] + "_start" + r2, end = r1 + names[x] + "_end" + r2;
			for (int loc = the_line.indexOf(end); loc >= 0 && the_line.lastIndexOf(start, loc) >= 0; loc = the_line.indexOf(end)) {
				int from = the_line.lastIndexOf(start, loc);
				Vector parts = new Vector(java.util.Arrays.asList(Common.restoreInert(the_line.substring(from + start.length(), loc)).split(":")));
				if (parts.size() < (names[x].equals("reload") || names[x].equals("group") ? 2 : 3))
					parts.insertElementAt("MainUsers", 0);
				the_line = the_line.substring(0, from) + Common.inertValue(userManager(names[x], parts)) + the_line.substring(loc + end.length());
			}
		}
		return the_line;
	}

	static String userManager(String name, Vector parts) throws Exception {
		String group = parts.elementAt(0).toString().trim(), name2 = parts.elementAt(1).toString().trim();
		if (name.equals("reload")) {
			UserTools.ut.forceMemoryReload(name2);
			return "";
		}
		if (name.equals("group")) {
			Properties groups = UserTools.getGroups(group);
			return String.join(",", GroupOps.members(groups, GroupOps.findKey(groups, name2)));
		}
		Properties request = new Properties();
		request.put("xmlItem", "groups");
		request.put("serverGroup", group);
		request.put("group_name", name2);
		request.put("data_action", name.equals("group_add") ? "add" : "delete");
		request.put("usernames", parts.elementAt(2).toString().trim());
		String r = GroupOps.apply(request, new StringBuffer(), new Vector());
		if (!r.equals("OK"))
			throw new Exception(name + ": " + r);
		return "";
	}

	/**
	 * {share_...} in a job's text shares the job's items, as publish shares a user's paths: one
	 * share of them all, its items pointing at theirs, with the settings {share:name=value} gives
	 * (publish's expire, allowUploads, logins, baseUrl), which leave the text. {share_username},
	 * {share_password} and {share_url} read as its id, password and link, in the text and in each
	 * item. Behind the sharing links licence.
	 */
	public static Properties doShareJob(String lines, Vector items, Properties info) throws Exception {
		if (!Licensing.has(Feature.SHARING_LINKS))
			throw new Exception(Licensing.refused(Feature.SHARING_LINKS, "a job's share"));
		Properties settings = new Properties();
		for (int loc = lines.indexOf("{share:"); loc >= 0 && lines.indexOf("}", loc) > 0; loc = lines.indexOf("{share:")) {
			String s = lines.substring(loc + "{share:".length(), lines.indexOf("}", loc));
			if (s.indexOf('=') > 0)
				settings.put(s.substring(0, s.indexOf('=')).trim(), s.substring(s.indexOf('=') + 1).trim());
			lines = lines.substring(0, loc) + lines.substring(lines.indexOf("}", loc) + 1);
		}
		Vector urls = new Vector();
		for (int x = 0; x < items.size(); x++)
			urls.addElement(((Properties) items.elementAt(x)).getProperty("url", ""));
		Properties user_info = info == null ? null : (Properties) info.get("user_info");
		Properties share = branevik.server.AdminControls.shareItems(urls, settings, user_info == null ? "" : user_info.getProperty("user_name", ""));
		Vector items2 = new Vector();
		for (int x = 0; x < items.size(); x++)
			items2.addElement(share.clone());
		for (java.util.Enumeration keys = share.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement().toString();
			lines = Common.replace_str(lines, "{" + key + "}", share.getProperty(key));
		}
		Properties p = new Properties();
		p.put("lines", lines);
		p.put("items", items2);
		return p;
	}

	public static Properties doEventPlugin(Properties info, Properties event, Vector items) throws Exception {
		return doEventPlugin(info, event, items, "false", "false");
	}

	/** The job the event names, run with the items; the answer when it ends. */
	public static Properties doEventPlugin(Properties info, Properties event, Vector items, String receive_progress_updates, String update_at_end_only) throws Exception {
		return JobScheduler.doEventPlugin(info, event, null, items, false, true);
	}

	/** The cluster's ready engines and this server's own, or null outside a cluster. */
	public static Properties clusterEngines() {
		Properties p = branevik.server.JobHost.clusterEngines();
		return p.isEmpty() ? null : p;
	}

	public static boolean agentEngine(String name) {
		return branevik.server.JobHost.agentEngineReady(name);
	}

	/**
	 * A linked job for the other servers of the replication (replicated_server_ips), sent as the
	 * replication sends what needs an answer (need_response): their answers, log_<server> and
	 * data_<server>, come into the request as response_num counts them, for up to a minute. Null
	 * when no other server answers. The job goes with its saved record, signed over its tasks as
	 * sent (RbacJobs.linked).
	 */
	public static Properties runLinkedJob(Properties pp) throws Exception {
		if (pp.get("data") instanceof Properties)
			branevik.rbac.RbacJobs.linked((Properties) pp.get("data"));
		if (!SharedSessionReplicated.send(Common.makeBoundary(20), "branevik.jobs.linked", "info", pp))
			return null;
		for (long until = System.currentTimeMillis() + 60000; pp.getProperty("response_num", "0").equals("0") && System.currentTimeMillis() < until;)
			Thread.sleep(100);
		Properties r = new Properties();
		for (java.util.Enumeration keys = pp.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement().toString();
			if (key.startsWith("log_") || key.startsWith("data_"))
				r.put(key, pp.get(key));
		}
		return r.isEmpty() ? null : r;
	}

	/**
	 * A linked job another server of the replication sent (its runLinkedJob): the job run here with
	 * its items as an event's own tasks, answered as log_<server> and data_<server> (newItems, errors).
	 */
	public static Properties linkedJob(Properties pp, String server) throws Exception {
		Properties event = (Properties) pp.get("data");
		event.put("event_plugin_list", "QualaLor (User Defined)");
		event.put("name", event.getProperty("scheduleName", ""));
		Properties result = JobScheduler.doEventPlugin(null, event, null, pp.get("items") instanceof Vector ? (Vector) pp.get("items") : new Vector(), false, true);
		Properties data = new Properties(), a = new Properties();
		data.put("newItems", result.get("newItems") instanceof Vector ? result.get("newItems") : new Vector());
		if (!result.getProperty("errors", "").equals(""))
			data.put("errors", result.getProperty("errors"));
		a.put("log_" + server, result.containsKey("log_file") ? JobItemPieces.readLog(result.getProperty("log_file"), 0) : result.getProperty("errors", ""));
		a.put("data_" + server, data);
		return a;
	}

	/** The job of a plugin's settings (a link plugin:x:name): the connections and tasks of the plugin item whose subItem is name. */
	public static Properties getPluginJob(String name) {
		Vector plugins = ServerStatus.VG("plugins");
		for (int x = 0; plugins != null && x < plugins.size(); x++) {
			Vector v = plugins.elementAt(x) instanceof Vector ? (Vector) plugins.elementAt(x) : new Vector(java.util.Collections.singletonList(plugins.elementAt(x)));
			for (int xx = 0; xx < v.size(); xx++) {
				Properties p = v.elementAt(xx) instanceof Properties ? (Properties) v.elementAt(xx) : new Properties();
				if (p.getProperty("subItem", "").equals(name) && p.get("tasks") instanceof Vector) {
					Properties job = new Properties();
					job.put("connections", p.get("connections") instanceof Vector ? p.get("connections") : new Vector());
					job.put("tasks", p.get("tasks"));
					return job;
				}
			}
		}
		return null;
	}

	/** The runs handed to agents' engines, by response id, until their answer is read. */
	static final Properties agent_runs = new Properties();

	/** A linked job handed to the engine of the agent (agent:<name>), waiting there until it comes: "" or why not. */
	public static String runAgent(String agent_name, String response_id, Properties job_tmp) {
		Orch o = JobBroker.orch;
		String engine = "agent:" + agent_name.trim();
		boolean known = false;
		for (EngineRef e : o == null ? new java.util.ArrayList<EngineRef>() : o.engineList())
			known |= e.name.equals(engine);
		if (!known)
			return "Agent Error: there is no agent " + agent_name + " on this server's job engines.";
		try {
			java.util.Map req = Values.of("job", job_tmp.getProperty("scheduleName", ""), "job_def", Svc.plain(job_tmp), "engine", engine, "run_id", response_id, "trigger", "agent", "trigger_user", "");
			JobScheduler.authorize(req);
			RunRecord r = o.submit(req);
			agent_runs.put(response_id, r);
			return "";
		} catch (Exception e) {
			return "Agent Error: " + e.getMessage();
		}
	}

	/** "" once the agent's engine works on the job. */
	public static String checkIfAgentSartedToWorkOnJOb(String agent_name, String response_id) {
		RunRecord r = (RunRecord) agent_runs.get(response_id);
		if (r == null)
			return "Agent Error: the agent " + agent_name + " has no job " + response_id + ".";
		return r.status.equals(RunRecord.QUEUED) ? "Waiting for the agent " + agent_name + "." : "";
	}

	/** The agent's answer once its job ended: the job's log, and an error when it did not complete. Empty until then. */
	public static Properties getAgentResponse(String agent_name, String response_id) throws Exception {
		Properties p = new Properties();
		RunRecord r = (RunRecord) agent_runs.get(response_id);
		if (r == null)
			p.put("error", "Agent Error: the agent " + agent_name + " has no job " + response_id + ".");
		else if (r.finished()) {
			String log = new java.io.File(r.log).isFile() ? new String(java.nio.file.Files.readAllBytes(new java.io.File(r.log).toPath()), "UTF8") : "";
			p.put("log", log.equals("") ? r.job + " ended " + r.status : log);
			if (!r.status.equalsIgnoreCase("completed"))
				p.put("error", "Agent Error: " + r.job + " ended " + r.status + (r.last_error.equals("") ? "" : ": " + r.last_error));
			agent_runs.remove(response_id);
		}
		return p;
	}

	public static void removeResponseFromAgent(String agent_name, String response_id) {
		agent_runs.remove(response_id);
	}

	/** A report a job runs (ReportSchedules.runForJob), behind the reports licence: its output. */
	public static Object runReport(Properties params) throws Exception {
		if (!Licensing.has(Feature.REPORTS_BASIC))
			throw new Exception(Licensing.refused(Feature.REPORTS_BASIC, "a job's report"));
		return branevik.reports.ReportSchedules.runForJob(params);
	}

	public static Vector dmzNames() {
		return new Vector(java.util.Collections.list(branevik.server.daemon.DMZBus.instanceNames()));
	}

	/** A linked job run on the DMZ use_dmz with the items: its new items under tempItems, its log lines under log. */
	public static Properties runOnDmz(Properties job_tmp, String use_dmz, Vector tempItems, Vector log) throws Exception {
		Properties pp = new Properties();
		pp.put("job_tmp", job_tmp);
		pp.put("use_dmz", use_dmz);
		pp.put("tempItems", tempItems);
		Properties r = runOnDmz2(pp);
		if (!r.getProperty("error", "").equals(""))
			throw new Exception(r.getProperty("error"));
		log.addAll((Vector) r.get("log"));
		return r;
	}

	/** One piece of a job's items to the DMZ ahead of its run: ok is "true", or "old" when the DMZ takes no pieces. */
	public static Properties runOnDmzPut(Properties pp) {
		Properties r = new Properties();
		try {
			r.put("ok", "" + JobItemPieces.put(pp.getProperty("use_dmz"), pp.getProperty("pieces_id"), Integer.parseInt(pp.getProperty("seq")), (Vector) pp.get("piece"), pp.getProperty("job_name", "")));
			if (r.getProperty("ok").equals("false"))
				r.put("ok", "old");
		} catch (Exception e) {
			r.put("error", "" + e.getMessage());
		}
		return r;
	}

	/**
	 * The run of a linked job on the DMZ (RUN:JOB): its items whole or, when the DMZ keeps a large
	 * result, the results_id and newItems_pieces to fetch it with; its log as lines.
	 */
	public static Properties runOnDmz2(Properties pp) {
		Properties r = new Properties();
		String use_dmz = pp.getProperty("use_dmz", ""), id = Common.makeBoundary(20);
		Properties request = new Properties();
		request.put("data", pp.get("job_tmp"));
		request.put("items", pp.get("tempItems"));
		request.put("items_pieces", pp.getProperty("items_pieces", ""));
		request.put("want_pieces", pp.getProperty("want_pieces", "false"));
		branevik.server.daemon.DMZServerCommon.sendCommand(use_dmz, request, "RUN:JOB", id);
		Properties p = null;
		while (p == null && !ServerStatus.shutting_down && dmzNames().contains(use_dmz))
			p = branevik.server.daemon.DMZServerCommon.getResponse(id, 60);
		Properties answer = p == null ? null : (Properties) p.get("data");
		if (answer == null) {
			r.put("error", "The DMZ " + use_dmz + " did not run the linked job.");
			return r;
		}
		r.put("tempItems", answer.get("newItems") instanceof Vector ? answer.get("newItems") : new Vector());
		if (answer.containsKey("newItems_pieces")) {
			r.put("newItems_pieces", answer.getProperty("newItems_pieces"));
			r.put("results_id", answer.getProperty("results_id"));
		}
		if (answer.containsKey("errors"))
			r.put("error", "" + answer.get("errors"));
		r.put("log", new Vector(java.util.Arrays.asList(p.getProperty("log", "").split("\r?\n"))));
		return r;
	}

	/** One piece of a result the DMZ keeps. */
	public static Properties runOnDmzGet(Properties pp) {
		Properties r = new Properties();
		try {
			r.put("piece", JobItemPieces.get(pp.getProperty("use_dmz"), pp.getProperty("results_id"), Integer.parseInt(pp.getProperty("seq")), pp.getProperty("last", "").equals("true")));
		} catch (Exception e) {
			r.put("error", "" + e.getMessage());
		}
		return r;
	}

	/** The folder of a job item's previews. */
	public static String getPreviewPath(Properties item) {
		return PreviewWorker.destFile(new File_U(new com.branevik.client.VRL(item.getProperty("url", "")).getPath()));
	}

	/** A job item's first preview ({preview_index_parent}), in its first page's folder ({preview_index}). */
	public static String convertPreview(Properties item) {
		return getPreviewPath(item) + "/p1/1.jpg";
	}

	public static void updateRefreshToken(String token_key, String token_val, String replicate) {
		updateRefreshToken(token_key, token_val, replicate, "true");
	}

	/** An OAuth refresh token a job was given, kept as the server's own clients read it. */
	public static void updateRefreshToken(String token_key, String token_val, String replicate, String job_update) {
		Common.refresh_tokens.put(token_key, token_val);
	}

	/**
	 * A job engine's memory and threads: in server_info as they are (the server's own meters) and
	 * under job_hosts_info-host-key (the cluster's view of each host).
	 */
	public static void updateJobJVMStats(Properties p) {
		String host = p.getProperty("job_host", "");
		for (Enumeration keys = p.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement().toString();
			ServerStatus.siPUT(key, p.getProperty(key));
			if (!host.equals("") && key.startsWith("job_") && !key.equals("job_host"))
				ServerStatus.siPUT("job_hosts_info-" + host + "-" + key, p.getProperty(key));
		}
	}
}
