/*
 * Dispatches AI Watch administration commands: each named command is checked for its permission,
 * served from the watch's stores, and answered as a JSON string with an "ok" flag. handle resolves
 * the acting principal, refuses DMZ nodes and requires the AI licence for everything but
 * watchStatus, then hands off to run, which branches on the command name ignoring case. Permission
 * failures travel as Refused up to handle, which audits them. Task and channel saves rebuild the
 * whole list from posted JSON through taskFrom and saveChannels, and carry approvals and sealed
 * secrets over from the stored entries by id.
 */
package branevik.watch;

import com.branevik.client.Worker;
import com.branevik.rbac.Decision;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.activity.Activity;
import branevik.ai.AiCleaner;
import branevik.ai.AiSettings;
import branevik.api.ApiEvents;
import branevik.api.ApiJson;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.AuditLog;
import branevik.rbac.Authz;
import branevik.rbac.Principal;
import branevik.rbac.RbacServer;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The AI Watch commands: each one checks the acting principal's authority before it runs.
 */
public class WatchCommands {
	/**
	 * The names that handles accepts. Each one has a branch in run, where a name without a branch
	 * ends as "unknown command".
	 */
	static final String[] COMMANDS = { "watchStatus", "watchFindings", "watchDump", "watchAck", "watchResolve",
			"watchQuiet", "watchSpend", "watchNote", "watchSettings", "watchTasksSave", "watchTaskPreview",
			"watchTaskApprove", "watchTaskRun", "watchTaskRuns", "watchEstimate", "watchChannelsSave",
			"watchChannelTest", "watchWatcherMake", "watchWatchers", "watchWatcherRevoke", "watchHeartbeat",
			"watchPostmortem" };
	/**
	 * Shown in place of a stored secret. saveChannels treats any posted value containing it as
	 * "left unchanged".
	 */
	static final String MASK = "••••••••";

	/**
	 * Checked exception for a permission denial, so handle can audit it apart from other failures.
	 */
	static class Refused extends Exception {
		private static final long serialVersionUID = 1L;

		Refused(String m) {
			super(m);
		}
	}

	/**
	 * Case-insensitive, matching how run compares command names.
	 */
	public static boolean handles(String command) {
		for (int x = 0; x < COMMANDS.length; x++)
			if (COMMANDS[x].equalsIgnoreCase(command))
				return true;
		return false;
	}

	/**
	 * An absent key gives "", so callers compare with "" rather than null. A literal '+' is turned
	 * into a space before the value is URL-decoded.
	 */
	static String param(Properties request, String key) {
		Object o = request.get(key);
		if (o == null)
			return "";
		return Common.url_decode(o.toString().replace('+', ' '));
	}

	/**
	 * Passes a null third argument to Authz.can and keeps only the allowed flag, dropping the
	 * reason.
	 */
	static boolean can(Principal p, String perm) {
		Decision d = Authz.can(p, perm, null);
		return d.allowed;
	}

	/**
	 * The denial reason from Authz goes into the message, which handle returns to the caller and
	 * writes to the audit log.
	 */
	static void require(Principal p, String perm) throws Refused {
		Decision d = Authz.can(p, perm, null);
		if (!d.allowed)
			throw new Refused("Access denied (" + d.reason + ")");
	}

	/**
	 * Passes when either permission holds. If the first is missing, the second decides and its
	 * denial reason is the one reported.
	 */
	static void requireAny(Principal p, String a, String b) throws Refused {
		if (!can(p, a))
			require(p, b);
	}

	/**
	 * Mutates the given object by adding ok=true, then serialises it.
	 */
	static String ok(JSONObject o) {
		o.put("ok", Boolean.TRUE);
		return ApiJson.write(o);
	}

	/**
	 * A null message becomes "failed", so the error field is never null.
	 */
	public static String error(String msg) {
		JSONObject o = new JSONObject();
		o.put("ok", Boolean.FALSE);
		o.put("error", msg == null ? "failed" : msg);
		return ApiJson.write(o);
	}

	public static String handle(String command, Properties request, SessionCrush s) {
		return handle(command, request, s, null);
	}

	/**
	 * @param asked who is acting when it is not the session's own user; null means the session's principal
	 */
	public static String handle(String command, Properties request, SessionCrush s, Principal asked) {
		// Kept outside the try so the Refused handler can still audit the principal once it is
		// resolved.
		Principal p = asked;
		try {
			// Runs before the principal is resolved, so the RBAC server is set up before
			// Principal.forSession or Authz is used.
			RbacServer.init();
			if (p == null)
				p = Principal.forSession(s);
			// Checked before any command branch, so a DMZ node answers every command, watchStatus
			// included, with this error.
			if (com.branevik.client.Common.dmz_mode)
				return error("AI Watch runs on the internal server, not on a DMZ.");
			// watchStatus skips the licence check so an unlicensed server can still report its
			// state. A caller without either view permission gets only may_view=false, still with
			// ok=true.
			if (command.equalsIgnoreCase("watchStatus")) {
				if (!can(p, "server.watch.view") && !can(p, "prefs.admin-access.view")) {
					JSONObject o = new JSONObject();
					o.put("may_view", Boolean.FALSE);
					return ok(o);
				}
			} else if (!Licensing.has(Feature.AI_ASSISTANT)) {
				// A licence refusal carries code and feature fields in addition to the error, so a
				// client can tell it apart from a permission denial.
				JSONObject o = new JSONObject();
				o.put("ok", Boolean.FALSE);
				o.put("error", Licensing.refused(Feature.AI_ASSISTANT, "AI Watch (" + command + ")"));
				o.put("code", "license_feature");
				o.put("feature", Feature.AI_ASSISTANT.id);
				return ApiJson.write(o);
			}
			// Reached only after the DMZ, licence and watchStatus gates above.
			return run(command, request, s, p);
		} catch (Refused e) {
			// p is null only when resolving the session's principal itself threw. Then nothing is
			// audited.
			if (p != null)
				AuditLog.write("deny", p.label(), "", command, "refused", e.getMessage(), p.ip);
			return error(e.getMessage());
		} catch (Exception e) {
			// Any other failure, including the validation messages thrown by taskFrom and
			// saveChannels, is logged and its message is returned as the error.
			Log.log("SERVER", 1, "AI Watch: " + command + ": " + e);
			return error(e.getMessage());
		}
	}

	/**
	 * Answers one command per branch, first requiring that command's permission. The first branch
	 * whose name matches returns, so the order of the branches does not matter.
	 */
	static String run(String command, Properties request, SessionCrush s, Principal p) throws Exception {
		String c = command;
		JSONObject o = new JSONObject();
		if (c.equalsIgnoreCase("watchStatus")) {
			o.put("may_view", can(p, "server.watch.view"));
			o.put("may_ack", can(p, "server.watch.ack"));
			o.put("may_configure", can(p, "prefs.admin-access.edit"));
			o.put("licensed", Licensing.has(Feature.AI_ASSISTANT));
			o.put("enabled", WatchSettings.enabled());
			o.put("node", Watch.node());
			o.put("learning", Samples.learningJson());
			o.put("quiet_until", WatchSettings.quietUntil());
			o.put("quiet_note", WatchSettings.get("ai_watch_quiet_note"));
			{
				// The three counts are read by position as info, warn and bad.
				int[] n = Findings.openCounts();
				JSONObject f = new JSONObject();
				f.put("info", n[0]);
				f.put("warn", n[1]);
				f.put("bad", n[2]);
				o.put("open", f);
			}
			// unusable returns a reason when the AI cannot be used. null means ready, and the note
			// is added only in the other case.
			String why = WatchAi.unusable();
			o.put("ai_ready", why == null);
			if (why != null)
				o.put("ai_note", why);
			o.put("ai_notes", WatchSettings.notes());
			o.put("model", WatchAi.model());
			o.put("activity_recording", Activity.recording());
			o.put("spend", Spend.json());
			return ok(o);
		}
		// triage: findings or incidents, filtered and bounded
		if (c.equalsIgnoreCase("watchFindings")) {
			require(p, "server.watch.view");
			// The limit is clamped to 1..1000 whatever Tasks.parse returns. For example, 5000
			// becomes 1000, and 0 or a negative value becomes 1.
			int limit = (int) Math.max(1, Math.min(1000, Tasks.parse(param(request, "limit"), 100)));
			String state = param(request, "state");
			// view=findings lists findings with "open" as the default state. Any other view lists
			// incidents with "all" as the default.
			if (param(request, "view").equals("findings")) {
				long since = Tasks.parse(param(request, "since"), 0);
				o.put("findings", Findings.findingsJson(state.equals("") ? "open" : state,
						param(request, "severity"), since, limit));
			} else
				o.put("incidents", Findings.incidentsJson(state.equals("") ? "all" : state, limit));
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchDump")) {
			require(p, "server.watch.view");
			Properties f = Findings.byId(param(request, "id"));
			if (f == null)
				return error("There is no finding " + param(request, "id") + ".");
			Object ev = f.get("evidence");
			// Evidence that is not a Properties gives empty dump and lines. Otherwise dump falls
			// back to the material key, then to "".
			o.put("dump", ev instanceof Properties
					? ((Properties) ev).getProperty("dump", ((Properties) ev).getProperty("material", "")) : "");
			o.put("lines", ev instanceof Properties ? ((Properties) ev).getProperty("lines", "") : "");
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchAck") || c.equalsIgnoreCase("watchResolve")) {
			require(p, "server.watch.ack");
			// decide returns a reason string when it refuses. Only a null result is audited as
			// allowed.
			String why = Findings.decide(param(request, "id"),
					c.equalsIgnoreCase("watchAck") ? "ack" : "resolve", p.label());
			if (why != null)
				return error(why);
			AuditLog.write("aiwatch", p.label(), "server.watch.ack", param(request, "id"), "allowed",
					c.equalsIgnoreCase("watchAck") ? "acknowledged" : "resolved", p.ip);
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchQuiet")) {
			require(p, "server.watch.ack");
			// Clamped to 0..10080 minutes, which is seven days. For example, 90 minutes stores now
			// + 5,400,000 ms, and 0 stores "0" to end a quiet period.
			long minutes = Math.max(0, Math.min(10080, Tasks.parse(param(request, "minutes"), 0)));
			long until = minutes == 0 ? 0 : System.currentTimeMillis() + minutes * 60000L;
			WatchSettings.put("ai_watch_quiet_until", String.valueOf(until));
			WatchSettings.put("ai_watch_quiet_note", param(request, "note"));
			AuditLog.write("aiwatch", p.label(), "server.watch.ack", "quiet", "allowed",
					minutes == 0 ? "ended" : minutes + " minutes: " + param(request, "note"), p.ip);
			o.put("quiet_until", until);
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchSpend")) {
			requireAny(p, "server.watch.view", "prefs.admin-access.view");
			o.put("spend", Spend.json());
			return ok(o);
		}
		// clears an incident's note state and asks the AI for a new note on it
		if (c.equalsIgnoreCase("watchNote")) {
			require(p, "server.watch.ack");
			Properties inc = Findings.incident(param(request, "id"));
			if (inc == null)
				return error("There is no incident " + param(request, "id") + ".");
			// Checked before note_state is removed, so an unusable AI leaves the incident
			// untouched.
			String why = WatchAi.unusable();
			if (why != null)
				return error(why);
			inc.remove("note_state");
			WatchAi.noteFor(inc);
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchSettings")) {
			require(p, "prefs.admin-access.view");
			o.put("tasks", tasksJson());
			o.put("channels", channelsJson());
			o.put("types", toJson(Channels.TYPES));
			o.put("material", toJson(Tasks.MATERIAL));
			o.put("families", toJson(WatchSettings.FAMILIES));
			o.put("watchers", Watchers.json());
			o.put("watcher_checks", toJson(Watchers.CHECKS));
			o.put("model", WatchAi.model());
			o.put("preview_required", AiSettings.previewRequired());
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchTasksSave")) {
			require(p, "prefs.admin-access.edit");
			// saveTasks throws on the first bad entry before anything is stored, so a failed save
			// changes no task. A successful save replaces the whole list.
			Vector tasks = saveTasks(param(request, "tasks"));
			WatchSettings.put("ai_watch_tasks", tasks);
			// Called after the new list is stored, so scheduling is recomputed from the saved
			// tasks.
			Watch.rescheduled();
			AuditLog.write("aiwatch", p.label(), "prefs.admin-access.edit", "ai_watch_tasks", "allowed",
					tasks.size() + " task(s) saved", p.ip);
			o.put("tasks", tasksJson());
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchTaskPreview")) {
			require(p, "prefs.admin-access.edit");
			Properties t = Tasks.byId(param(request, "id"));
			if (t == null)
				return error("Save the task first: there is no task " + param(request, "id") + ".");
			o.put("preview", WatchAi.preview(t));
			AuditLog.write("aiwatch", p.label(), "prefs.admin-access.edit", "task " + t.getProperty("id"), "allowed",
					"previewed", p.ip);
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchTaskApprove")) {
			require(p, "prefs.admin-access.edit");
			String id = param(request, "id");
			// Works on the stored vector itself: the matching task is edited in place, and the
			// same vector is written back below.
			Vector tasks = WatchSettings.tasks();
			Properties t = null;
			// There is no break, so with duplicate ids the last match is the one approved.
			for (int x = 0; x < tasks.size(); x++)
				if (((Properties) tasks.elementAt(x)).getProperty("id", "").equals(id))
					t = (Properties) tasks.elementAt(x);
			if (t == null)
				return error("There is no task " + id + ".");
			String h = Tasks.hash(t);
			// The posted hash must equal the stored task's current hash, so an approval covers
			// exactly the content the caller saw. A revoke needs a matching hash too.
			if (!h.equals(param(request, "hash")))
				return error("The task changed since its preview: preview it again before approving.");
			// Revoking blanks the hash and approver and sets the time to "0" rather than removing
			// the keys.
			if (param(request, "revoke").equals("true")) {
				t.put("approved_hash", "");
				t.put("approved_by", "");
				t.put("approved_at", "0");
			} else {
				t.put("approved_hash", h);
				t.put("approved_by", p.label());
				t.put("approved_at", String.valueOf(System.currentTimeMillis()));
			}
			WatchSettings.put("ai_watch_tasks", tasks);
			AuditLog.write("aiwatch", p.label(), "prefs.admin-access.edit", "task " + id, "allowed",
					param(request, "revoke").equals("true") ? "approval taken back"
							: "approved to run on its own (" + h + ")",
					p.ip);
			o.put("tasks", tasksJson());
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchTaskRun")) {
			require(p, "prefs.admin-access.edit");
			Properties t = Tasks.byId(param(request, "id"));
			if (t == null)
				return error("There is no task " + param(request, "id") + ".");
			String why = Tasks.notApproved(t);
			if (why != null)
				return error(why);
			// The task runs on a worker thread with the trigger "manual". The reply below is sent
			// without waiting for the run, so started only means it was launched.
			Worker.startWorker(new Runnable() {
				@Override
				public void run() {
					WatchAi.run(t, "manual");
				}
			}, "AI Watch task " + t.getProperty("id"));
			AuditLog.write("aiwatch", p.label(), "prefs.admin-access.edit", "task " + t.getProperty("id"), "allowed",
					"run now", p.ip);
			o.put("started", Boolean.TRUE);
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchTaskRuns")) {
			require(p, "prefs.admin-access.view");
			String id = param(request, "id");
			// what was sent is shown only to those who may edit
			boolean sent = param(request, "sent").equals("true") && can(p, "prefs.admin-access.edit");
			// The run count is clamped to 1..50, and sent is true only when both asked for and the
			// caller may edit.
			o.put("runs", Tasks.runs(id,
					(int) Math.max(1, Math.min(50, Tasks.parse(param(request, "limit"), 10))), sent));
			o.put("next_run", Watch.nextRun(id));
			return ok(o);
		}
		// an estimate for a task as posted, from the cleaned text the AI would be sent
		if (c.equalsIgnoreCase("watchEstimate")) {
			require(p, "prefs.admin-access.view");
			// A non-object or unparsable task is answered with this error. Validation failures
			// from taskFrom propagate to handle as exceptions.
			Map tm = Watch.jsonObject(param(request, "task"));
			if (tm == null)
				return error("task is a JSON object");
			// A null stored task means no approval is carried over. An empty id gets a generated
			// one, which is used only for this estimate.
			Properties t = taskFrom(tm, null);
			AiLength len = new AiLength(t);
			o.put("estimate", WatchAi.estimateJson(t, len.characters));
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchChannelsSave")) {
			require(p, "prefs.admin-access.edit");
			Vector chans = saveChannels(param(request, "channels"), p);
			WatchSettings.put("ai_watch_channels", chans);
			AuditLog.write("aiwatch", p.label(), "prefs.admin-access.edit", "ai_watch_channels", "allowed",
					chans.size() + " channel(s) saved", p.ip);
			o.put("channels", channelsJson());
			return ok(o);
		}
		// test sends to the STORED channel: what is tested is what will be used
		if (c.equalsIgnoreCase("watchChannelTest")) {
			require(p, "prefs.admin-access.edit");
			String id = param(request, "id");
			Properties ch = null;
			// Looks up by id with the last match winning, the same way as watchTaskApprove.
			Vector all = WatchSettings.channels();
			for (int x = 0; x < all.size(); x++)
				if (((Properties) all.elementAt(x)).getProperty("id", "").equals(id))
					ch = (Properties) all.elementAt(x);
			if (ch == null)
				return error("Save the channel first: there is no channel " + id + ".");
			// The audit entry is written on failure as well, before the error is returned.
			String why = Channels.test(ch);
			AuditLog.write("aiwatch", p.label(), "prefs.admin-access.edit", "channel " + id,
					why == null ? "allowed" : "failed", why == null ? "test sent" : why, p.ip);
			if (why != null)
				return error(why);
			return ok(o);
		}
		// a remote watcher is made by an administrator
		if (c.equalsIgnoreCase("watchWatcherMake")) {
			require(p, "prefs.admin-access.edit");
			Properties r = new Properties();
			// Each key is copied whether posted or not, so a missing one reaches Watchers.make as
			// "".
			String[] keys = { "name", "url", "bind_ip", "fingerprint", "checks", "channels", "transfer_url",
					"transfer_user", "transfer_pass", "tls", "ports", "dns_name", "dns_ips", "local_folder",
					"local_log", "restart_command", "restart_after", "restart_max" };
			// The result of Watchers.make is returned with ok added, so its fields form the whole
			// reply.
			for (int x = 0; x < keys.length; x++)
				r.put(keys[x], param(request, keys[x]));
			return ok(Watchers.make(p, r));
		}
		if (c.equalsIgnoreCase("watchWatchers")) {
			require(p, "prefs.admin-access.view");
			o.put("watchers", Watchers.json());
			return ok(o);
		}
		if (c.equalsIgnoreCase("watchWatcherRevoke")) {
			require(p, "prefs.admin-access.edit");
			String why = Watchers.revoke(param(request, "name"), p);
			if (why != null)
				return error(why);
			return ok(o);
		}
		// the watcher's own pulse: identity here is its own token
		if (c.equalsIgnoreCase("watchHeartbeat")) {
			require(p, "server.watch.heartbeat");
			// A principal without a token reports the id "", leaving it to Watchers.heartbeat to
			// reject or accept.
			String tokenId = p.token == null ? "" : p.token.getProperty("id", "");
			return ok(Watchers.heartbeat(tokenId, param(request, "name"), p.ip, param(request, "version"),
					param(request, "state")));
		}
		// what is on record of the time the watcher saw the server down; requires the
		// server.watch.heartbeat authority, therefore the watcher's own token
		if (c.equalsIgnoreCase("watchPostmortem")) {
			require(p, "server.watch.heartbeat");
			String tokenId = p.token == null ? "" : p.token.getProperty("id", "");
			long from = Tasks.parse(param(request, "from"), 0);
			// When to is absent, the current time is the fallback passed to Tasks.parse.
			long to = Tasks.parse(param(request, "to"), System.currentTimeMillis());
			// Requires a positive from and a to no earlier than from. For example, from=0 or
			// to<from is refused.
			if (from <= 0 || to < from)
				return error("from and to are the times (ms) the watcher saw the server down.");
			return ok(Watchers.postmortem(tokenId, from, to, param(request, "why")));
		}
		// Reached by any name in COMMANDS without a branch above, or by any other name when run is
		// called directly.
		return error("unknown command");
	}

	/** The length of a task's text as the AI would be sent it, cleaned the way it would be cleaned */
	static class AiLength {
		int characters;

		AiLength(Properties t) {
			// Cleans with a fresh AiCleaner.Names, so each estimate starts with no names carried
			// over from earlier cleaning.
			characters = WatchAi.clean(WatchAi.taskText(t), new AiCleaner.Names()).text.length();
		}
	}

	static JSONArray toJson(String[] a) {
		JSONArray j = new JSONArray();
		for (int x = 0; x < a.length; x++)
			j.add(a[x]);
		return j;
	}

	/**
	 * The only keys taskFrom accepts from a client. Approval and builtin are not among them, so
	 * they come only from the stored task.
	 */
	static final String[] TASK_FIELDS =
			{ "id", "name", "enabled", "schedule", "days", "material", "window_hours", "instructions", "model",
					"effort", "escalate_model", "max_cost", "notify", "channels" };

	/**
	 * Lists the stored tasks for an editor, adding approval state, the next run and the last run
	 * recorded by Tasks.lastRuns.
	 */
	static JSONArray tasksJson() {
		Vector v = WatchSettings.tasks();
		Properties last = Tasks.lastRuns();
		JSONArray a = new JSONArray();
		for (int x = 0; x < v.size(); x++) {
			Properties t = (Properties) v.elementAt(x);
			JSONObject o = new JSONObject();
			for (int k = 0; k < TASK_FIELDS.length; k++)
				o.put(TASK_FIELDS[k], t.getProperty(TASK_FIELDS[k], ""));
			// Missing counts as false, which is the case for tasks created through taskFrom
			// without a stored original.
			o.put("builtin", t.getProperty("builtin", "false").equals("true"));
			o.put("approved_by", t.getProperty("approved_by", ""));
			o.put("approved_at", Tasks.parse(t.getProperty("approved_at", "0"), 0));
			String why = Tasks.notApproved(t);
			o.put("approval", why == null ? "" : why);
			// A disabled task reports 0 as its next run.
			o.put("next_run", t.getProperty("enabled", "false").equals("true")
					? Tasks.next(t, System.currentTimeMillis()) : 0);
			// Rounded to one decimal. For example, 30.4166 becomes 304.166, then 304, then 30.4.
			o.put("runs_per_month", Math.round(Tasks.runsPerMonth(t) * 10.0) / 10.0);
			// last_run is added only when the record stored under this id is a Properties.
			Object lr = last.get(t.getProperty("id", ""));
			if (lr instanceof Properties) {
				JSONObject r = new JSONObject();
				r.put("time", Tasks.parse(((Properties) lr).getProperty("time", "0"), 0));
				r.put("verdict", ((Properties) lr).getProperty("verdict", ""));
				r.put("title", ((Properties) lr).getProperty("title", ""));
				r.put("error", ((Properties) lr).getProperty("error", ""));
				r.put("usd", ((Properties) lr).getProperty("usd", ""));
				o.put("last_run", r);
			}
			a.add(o);
		}
		return a;
	}

	/**
	 * Missing keys give "", and values are trimmed, so a whitespace-only value counts as empty.
	 */
	static String str(Map m, String k) {
		Object o = m.get(k);
		return o == null ? "" : o.toString().trim();
	}

	/**
	 * Builds and validates one task from client JSON. It throws with a message meant for the user,
	 * and stored supplies the approval fields to keep.
	 */
	static Properties taskFrom(Map m, Properties stored) throws Exception {
		Properties t = new Properties();
		for (int k = 0; k < TASK_FIELDS.length; k++)
			t.put(TASK_FIELDS[k], str(m, TASK_FIELDS[k]));
		// A generated id is "t" + the current time in base 36 + three lowercased characters from
		// makeBoundary, which the pattern below then checks like any other id.
		if (t.getProperty("id").equals(""))
			t.put("id", "t" + Long.toString(System.currentTimeMillis(), 36) + Common.makeBoundary(3).toLowerCase());
		// An id must be 1 to 40 letters, digits, dashes or underscores.
		if (!t.getProperty("id").matches("[A-Za-z0-9_-]{1,40}"))
			throw new Exception("A task's id is letters, digits, dashes or underscores.");
		if (t.getProperty("name").equals(""))
			throw new Exception("Every task needs a name.");
		String sch = t.getProperty("schedule");
		// For example, "every:30" and "daily:7:30,19:00" pass, while "every:abc" or "daily:7"
		// fail.
		if (!(sch.matches("every:\\d{1,5}") || sch.matches("daily:\\d{1,2}:\\d{2}(,\\d{1,2}:\\d{2})*")))
			throw new Exception(
					"The schedule of " + t.getProperty("name") + " is every:<minutes> or daily:<HH:mm>[,<HH:mm>...].");
		// For example, "every:10" passes the pattern but is refused here.
		if (sch.startsWith("every:") && Tasks.parse(sch.substring(6), 0) < 15)
			throw new Exception("A task runs at most every 15 minutes.");
		{
			// Splits on commas, trims, drops blanks and rejects any name not in Tasks.MATERIAL.
			// For example, " x, ,y " is stored as "x,y" when x and y are both known.
			String[] mat = t.getProperty("material").split(",");
			StringBuffer clean = new StringBuffer();
			for (int x = 0; x < mat.length; x++) {
				String k = mat[x].trim();
				if (k.equals(""))
					continue;
				boolean known = false;
				for (int y = 0; y < Tasks.MATERIAL.length; y++)
					if (Tasks.MATERIAL[y].equals(k))
						known = true;
				if (!known)
					throw new Exception("Unknown material: " + k);
				if (clean.length() > 0)
					clean.append(',');
				clean.append(k);
			}
			t.put("material", clean.toString());
		}
		// An unrecognised notify value quietly becomes "warn" instead of failing the save.
		if (!t.getProperty("notify").matches("bad|warn|always|never"))
			t.put("notify", "warn");
		// Anything but exactly "true" disables the task, so a missing flag means disabled.
		if (!t.getProperty("enabled").equals("true"))
			t.put("enabled", "false");
		// Only an empty value gets the default of 24. Other text is kept as posted.
		if (t.getProperty("window_hours").equals(""))
			t.put("window_hours", "24");
		String[] models = { "model", "escalate_model" };
		// An empty model is allowed. A non-empty one must be 1 to 120 characters from the set in
		// the pattern.
		for (int x = 0; x < models.length; x++)
			if (!t.getProperty(models[x]).equals("") && !t.getProperty(models[x]).matches("[A-Za-z0-9._:/@-]{1,120}"))
				throw new Exception("Not a model name: " + t.getProperty(models[x]));
		// The leading empty alternative accepts "". Any other unknown effort is cleared to "".
		if (!t.getProperty("effort").matches("|default|low|medium|high|xhigh|max"))
			t.put("effort", "");
		// Approval is copied from the stored task by id. A changed task then fails
		// Tasks.notApproved when its hash no longer matches, which depends on Tasks.hash.
		if (stored != null) {
			t.put("approved_hash", stored.getProperty("approved_hash", ""));
			t.put("approved_by", stored.getProperty("approved_by", ""));
			t.put("approved_at", stored.getProperty("approved_at", "0"));
			t.put("builtin", stored.getProperty("builtin", "false"));
		} else {
			// A new task starts unapproved and has no builtin key.
			t.put("approved_hash", "");
			t.put("approved_by", "");
			t.put("approved_at", "0");
		}
		return t;
	}

	/**
	 * Parses the posted list and validates every entry. One bad entry or one duplicate id fails
	 * the whole list.
	 */
	static Vector saveTasks(String json) throws Exception {
		// Anything that is not a JSON list, including unparsable text, is refused below.
		Object o = Watch.jsonAny(json);
		if (!(o instanceof List))
			throw new Exception("tasks is a JSON list");
		Vector out = new Vector();
		HashSet<String> ids = new HashSet<>();
		for (Object x : (List) o) {
			if (!(x instanceof Map))
				throw new Exception("a task is an object");
			// The stored original is found by the posted id. A task posted without an id gets a
			// fresh one and no approval.
			Properties t = taskFrom((Map) x, Tasks.byId(str((Map) x, "id")));
			// HashSet.add returns false for an id already seen, which rejects the second task with
			// that id.
			if (!ids.add(t.getProperty("id")))
				throw new Exception("Two tasks have the id " + t.getProperty("id") + ".");
			out.addElement(t);
		}
		return out;
	}

	/**
	 * The only keys read from a posted channel. owner_root is absent, so a client cannot set it
	 * directly.
	 */
	static final String[] CHANNEL_FIELDS = { "id", "name", "type", "enabled", "min_severity", "checks", "quiet_hours",
			"to", "url", "routing_key", "api_key", "region", "token", "secret" };

	/** What is told about a stored secret, so an editor can tell which address he is looking at */
	static String masked(String k, String v) {
		// An empty secret stays empty, so an editor can tell that nothing is stored.
		if (v == null || v.equals(""))
			return "";
		// For the url, the secret is unsealed and shown as scheme, host and any explicit port,
		// then "/" and MASK. The path is hidden, and an unparsable address shows only MASK.
		if (k.equals("url")) {
			String plain = Watch.openSecret(v);
			try {
				URL u = new URL(plain);
				// URL.getPort is -1 when no port is given, so the port part is then left out.
				return u.getProtocol() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "") + "/"
						+ MASK;
			} catch (Exception e) {
				return MASK;
			}
		}
		return MASK;
	}

	/**
	 * Lists the stored channels for an editor, with each field named in Channels.SECRET_FIELDS
	 * passed through masked.
	 */
	static JSONArray channelsJson() {
		Vector v = WatchSettings.channels();
		JSONArray a = new JSONArray();
		for (int x = 0; x < v.size(); x++) {
			Properties ch = (Properties) v.elementAt(x);
			JSONObject o = new JSONObject();
			for (int k = 0; k < CHANNEL_FIELDS.length; k++) {
				String key = CHANNEL_FIELDS[k];
				boolean secret = false;
				// Marks this field as secret when it appears in Channels.SECRET_FIELDS.
				for (int s = 0; s < Channels.SECRET_FIELDS.length; s++)
					if (Channels.SECRET_FIELDS[s].equals(key))
						secret = true;
				o.put(key, secret ? masked(key, ch.getProperty(key, "")) : ch.getProperty(key, ""));
			}
			// Reported as a boolean, missing counting as false.
			o.put("owner_root", ch.getProperty("owner_root", "false").equals("true"));
			a.add(o);
		}
		return a;
	}

	/**
	 * Rebuilds the whole channel list from posted JSON against the stored channels. It seals new
	 * secrets and throws on the first invalid channel, and p decides whether a closed address may
	 * be saved.
	 */
	static Vector saveChannels(String json, Principal p) throws Exception {
		Object o = Watch.jsonAny(json);
		if (!(o instanceof List))
			throw new Exception("channels is a JSON list");
		// Read once, before the loop, so each entry is compared with what was stored before this
		// save.
		Vector stored = WatchSettings.channels();
		Vector out = new Vector();
		HashSet<String> ids = new HashSet<>();
		for (Object x : (List) o) {
			if (!(x instanceof Map))
				throw new Exception("a channel is an object");
			Map m = (Map) x;
			Properties ch = new Properties();
			for (int k = 0; k < CHANNEL_FIELDS.length; k++)
				ch.put(CHANNEL_FIELDS[k], str(m, CHANNEL_FIELDS[k]));
			// A generated id is "c" + the current time in base 36 + three lowercased characters,
			// checked below like a posted one.
			if (ch.getProperty("id").equals(""))
				ch.put("id", "c" + Long.toString(System.currentTimeMillis(), 36)
						+ Common.makeBoundary(3).toLowerCase());
			if (!ch.getProperty("id").matches("[A-Za-z0-9_-]{1,40}"))
				throw new Exception("A channel's id is letters, digits, dashes or underscores.");
			if (!ids.add(ch.getProperty("id")))
				throw new Exception("Two channels have the id " + ch.getProperty("id") + ".");
			String type = ch.getProperty("type");
			boolean known = false;
			for (int y = 0; y < Channels.TYPES.length; y++)
				if (Channels.TYPES[y].equals(type))
					known = true;
			if (!known)
				throw new Exception("Unknown channel type: " + type);
			if (ch.getProperty("name").equals(""))
				ch.put("name", type);
			// Unlike tasks, a channel is enabled unless the value is exactly "false".
			if (!ch.getProperty("enabled").equals("false"))
				ch.put("enabled", "true");
			// An unrecognised severity becomes "warn" rather than an error.
			if (!ch.getProperty("min_severity").matches("info|warn|bad"))
				ch.put("min_severity", "warn");
			String quiet = ch.getProperty("quiet_hours");
			// Only the shape HH:mm-HH:mm is checked, for example 22:00-07:00. An empty value means
			// no quiet hours.
			if (!quiet.equals("") && !quiet.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}"))
				throw new Exception("Quiet hours are like 22:00-07:00.");
			// a secret left unchanged comes back as it was shown, and keeps its stored form
			Properties old = null;
			// Finds the stored channel with the same id, the last match winning. A new id leaves
			// old null.
			for (int y = 0; y < stored.size(); y++)
				if (((Properties) stored.elementAt(y)).getProperty("id", "").equals(ch.getProperty("id")))
					old = (Properties) stored.elementAt(y);
			boolean newUrl = false;
			for (int s = 0; s < Channels.SECRET_FIELDS.length; s++) {
				String k = Channels.SECRET_FIELDS[s];
				String v = ch.getProperty(k, "");
				// A value containing MASK keeps the stored sealed form, or "" for a new channel.
				// An empty value stays empty, and any other value is sealed and counts as a new
				// address when it is the url.
				if (v.indexOf(MASK) >= 0)
					ch.put(k, old == null ? "" : old.getProperty(k, ""));
				else if (!v.equals("")) {
					ch.put(k, Watch.sealSecret(v));
					if (k.equals("url"))
						newUrl = true;
				}
			}
			// The address is checked in plain form whether it was just posted or kept from
			// storage.
			String url = Watch.openSecret(ch.getProperty("url", ""));
			// These types post to an address and so must have one.
			boolean needsUrl = type.matches("slack|teams|discord|googlechat|ntfy|webhook");
			if (needsUrl && url.equals(""))
				throw new Exception("The channel " + ch.getProperty("name") + " needs its address.");
			if (needsUrl) {
				// A malformed address throws here, failing the save with the URL constructor's
				// message.
				URL u = new URL(url);
				if (!u.getProtocol().matches("https?"))
					throw new Exception("The channel " + ch.getProperty("name") + " posts over http or https only.");
				// an unchanged address keeps a root owner's approval; any other is checked again,
				// and a closed address is saved by the root administrator only
				if (!newUrl && old != null && old.getProperty("owner_root", "false").equals("true"))
					ch.put("owner_root", old.getProperty("owner_root", "false"));
				else {
					// Reached for a new or changed address, or when no root owner approved the old
					// one. A host reported as closed is refused unless the saver is root.
					String closed = ApiEvents.closedAddress(u.getHost());
					if (closed != null && !p.isRoot())
						throw new Exception("The channel " + ch.getProperty("name") + " is refused: " + closed
								+ ". Only the root administrator may save such an address.");
					// Becomes "true" only when root saves a closed address. Later edits that send
					// the url back masked keep this through the branch above.
					ch.put("owner_root", String.valueOf(closed != null && p.isRoot()));
				}
			}
			// These two types need their key to be non-empty once unsealed.
			if (type.equals("pagerduty") && Watch.openSecret(ch.getProperty("routing_key", "")).equals(""))
				throw new Exception("PagerDuty needs the service's integration (routing) key.");
			if (type.equals("opsgenie") && Watch.openSecret(ch.getProperty("api_key", "")).equals(""))
				throw new Exception("Opsgenie needs an API key of an API integration.");
			if (type.equals("email") && ch.getProperty("to").equals(""))
				throw new Exception("An e-mail channel needs an address to send to.");
			// The emptiness check reads the stored form of secret, which is the sealed value when
			// secret is one of the secret fields.
			if (type.equals("webhook") && ch.getProperty("secret", "").equals(""))
				throw new Exception(
						"A webhook channel needs a secret: type one, and give the same to the receiver to check the X-CrushMFT-Signature header.");
			// Channels are returned in posted order. The caller stores the list only after every
			// channel has passed.
			out.addElement(ch);
		}
		return out;
	}
}
