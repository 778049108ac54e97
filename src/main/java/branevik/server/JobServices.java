package branevik.server;

import com.branevik.client.File_B;
import com.branevik.job.JobFilesHandler;
import com.branevik.job.link.CallException;
import com.branevik.job.link.Values;
import com.branevik.job.svc.ItemPages;
import com.branevik.job.svc.ServicePerms;
import com.branevik.job.svc.Svc;
import com.branevik.rbac.Actor;
import com.branevik.rbac.Current;
import com.branevik.rbac.ProfileRule;
import com.branevik.rbac.RunAuthority;

import branevik.handlers.Log;
import branevik.handlers.TaskBridge;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The server's side of the services a job runner calls through Svc (the table in ServicePerms):
 * each call is checked against the run's authority, then answered from the server as TaskBridge
 * answers the same call for a task in the server's own process.
 */
public class JobServices {

	public static Object call(String run, boolean known, Map authority, String service, String method, Map args) throws Exception {
		return call(run, known, authority, null, service, method, args);
	}

	public static Object call(String run, boolean known, Map authority, Map profileRule, String service, String method, Map args) throws Exception {
		RunAuthority ra = ServicePerms.check(run, known, authority, service, method);
		// answered as the run's own actor, as its tasks run in the server's process (Task.go)
		Actor prior = ra == null ? null : Current.bind(ra.actor());
		try {
			return plain(answer(service + "." + method, args == null ? Values.of() : args, profileRule));
		} finally {
			if (ra != null)
				Current.restore(prior);
		}
	}

	/** The answer as the link carries it. */
	public static Object plain(Object o) {
		return Svc.plain(o);
	}

	static Properties props(Map args, String key) {
		Object o = args.get(key);
		return o instanceof Map ? (Properties) Values.legacy(o) : null;
	}

	static Vector vector(Map args, String key) {
		Object o = args.get(key);
		return o instanceof List ? (Vector) Values.legacy(o) : new Vector();
	}

	static Object answer(String op, Map a, Map profileRule) throws Exception {
		String group = Values.s(a, "group"), user = Values.s(a, "user");
		if (op.equals("settings.get")) {
			String kind = Values.s(a, "kind"), name = Values.s(a, "name");
			if (kind.equals("bool"))
				return "" + ServerStatus.BG(name);
			return kind.equals("server_info") ? ServerStatus.server_info.get(name) : ServerStatus.SG(name);
		}
		if (op.equals("vars.expand_host"))
			return ServerStatus.change_vars_to_values_static(Values.s(a, "line"), props(a, "user"), props(a, "user_info"), null);
		if (op.equals("users.groups"))
			return TaskBridge.listUserGroups(group);
		if (op.equals("users.list"))
			return TaskBridge.listUsers(group);
		if (op.equals("users.get"))
			return TaskBridge.getUserInfo(group, user);
		if (op.equals("users.vfs_homes"))
			return TaskBridge.getUserVFSHomes(group, user);
		if (op.equals("users.vfs_list"))
			return TaskBridge.vfsList(group, user, Values.s(a, "path"));
		if (op.equals("users.vfs_item"))
			return TaskBridge.vfsItem(group, user, Values.s(a, "path"));
		if (op.equals("mail.send")) {
			Vector paths = vector(a, "files");
			File_B[] files = new File_B[paths.size()];
			for (int x = 0; x < files.length; x++)
				files[x] = new File_B(String.valueOf(paths.elementAt(x)));
			return TaskBridge.sendEmail(Values.s(a, "to"), Values.s(a, "cc"), Values.s(a, "bcc"), Values.s(a, "from"), Values.s(a, "reply_to"), Values.s(a, "subject"), Values.s(a, "body"), files, vector(a, "mime_types"), vector(a, "remote_files"));
		}
		if (op.equals("mail.template"))
			return TaskBridge.getEmailTemplate(Values.s(a, "name"));
		if (op.equals("alerts.raise")) {
			TaskBridge.runPluginMessageAlert(Values.s(a, "msg"), props(a, "info"));
			return null;
		}
		if (op.equals("alerts.cert_pin")) {
			branevik.handlers.CertPins.runnerRefused(props(a, "info"));
			return null;
		}
		if (op.equals("keys.pgp")) {
			Object ring = TaskBridge.getPGPKeystore();
			if (!(ring instanceof com.branevik.client.CrushKeyStore))
				return null;
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			((com.branevik.client.CrushKeyStore) ring).saveToStream(out);
			return out.toByteArray();
		}
		if (op.equals("keys.profile")) {
			String name = Values.s(a, "name");
			ProfileRule rule = profileRule == null ? null : ProfileRule.fromProperties((Properties) Values.legacy(profileRule));
			String why = rule == null ? null : rule.checkName(name);
			if (why != null)
				throw new CallException("denied", why);
			Vector profiles = (Vector) AdminControls.getConnectionProfiles(new Properties(), "");
			for (int x = 0; profiles != null && x < profiles.size(); x++)
				if (profiles.elementAt(x) instanceof Properties && ((Properties) profiles.elementAt(x)).getProperty("name", "").equals(name))
					return profiles.elementAt(x);
			return null;
		}
		if (op.equals("jobs.definition")) {
			String path = Values.s(a, "path");
			String jobs = ServerStatus.SG("jobs_location");
			String root = new java.io.File(jobs).getCanonicalPath(), canon = new java.io.File(path).getCanonicalPath();
			if (!canon.equals(root) && !canon.startsWith(root.endsWith(java.io.File.separator) ? root : root + java.io.File.separator))
				throw new CallException("denied", path + " is not under the jobs location");
			return TaskBridge.readJobXMLObject(new com.branevik.client.File_S(path));
		}
		if (op.equals("jobs.summary")) {
			TaskBridge.updateSpecificJobCache(props(a, "summary"), Values.s(a, "path"), Values.s(a, "replicate"));
			return null;
		}
		if (op.equals("jobs.dmz_names"))
			return TaskBridge.dmzNames();
		if (op.equals("transfers.incoming"))
			return TaskBridge.siVG("incoming_transfers");
		if (op.equals("users.create"))
			return TaskBridge.createUser(Values.s(a, "line"), props(a, "tracker"));
		if (op.equals("keys.token_set")) {
			TaskBridge.updateRefreshToken(Values.s(a, "key"), Values.s(a, "value"), Values.s(a, "replicate"));
			return null;
		}
		if (op.equals("vars.global")) {
			TaskBridge.setGlobalVariable(Values.s(a, "key"), Values.legacy(a.get("value")));
			return null;
		}
		if (op.equals("jobs.event_put")) {
			ItemPages.put(Values.s(a, "ref"), (int) Values.n(a, "page", 0), (int) Values.n(a, "pages", 0), (List) a.get("items"));
			return null;
		}
		if (op.equals("jobs.event_items"))
			return ItemPages.page(Values.s(a, "ref"), (int) Values.n(a, "page", 0));
		if (op.equals("jobs.event")) {
			Vector items = Values.s(a, "items_ref").equals("") ? vector(a, "items") : ItemPages.take(Values.s(a, "items_ref"));
			return ItemPages.answer(TaskBridge.doEventPlugin(props(a, "info"), props(a, "event"), items, Values.s(a, "progress"), Values.s(a, "at_end")));
		}
		if (op.equals("jobs.cluster_engines"))
			return TaskBridge.clusterEngines();
		if (op.equals("agents.engine"))
			return "" + TaskBridge.agentEngine(Values.s(a, "name"));
		if (op.equals("jobs.dmz"))
			return TaskBridge.runOnDmz(props(a, "job"), Values.s(a, "dmz"), vector(a, "items"), vector(a, "log"));
		if (op.equals("jobs.dmz_put"))
			return TaskBridge.runOnDmzPut(props(a, "pp"));
		if (op.equals("jobs.dmz2"))
			return TaskBridge.runOnDmz2(props(a, "pp"));
		if (op.equals("jobs.dmz_get"))
			return TaskBridge.runOnDmzGet(props(a, "pp"));
		if (op.equals("preview.index"))
			return TaskBridge.convertPreview(props(a, "item"));
		if (op.equals("preview.path"))
			return TaskBridge.getPreviewPath(props(a, "item"));
		if (op.equals("preview.make"))
			return TaskBridge.previewMake(props(a, "item"));
		if (op.equals("as2.v2"))
			return TaskBridge.as2v2(props(a, "req"));
		if (op.equals("as2.v1_sent")) {
			TaskBridge.as2v1_sent(props(a, "record"));
			return null;
		}
		if (op.equals("as4.send"))
			return TaskBridge.as4(props(a, "req"));
		if (op.equals("users.convert"))
			return TaskBridge.convertUserManager(Values.s(a, "line"), Values.s(a, "r1"), Values.s(a, "r2"));
		if (op.equals("users.share"))
			return TaskBridge.doShareJob(Values.s(a, "body"), vector(a, "items"), props(a, "info"));
		if (op.equals("jobs.linked"))
			return TaskBridge.runLinkedJob(props(a, "pp"));
		if (op.equals("jobs.plugin"))
			return TaskBridge.getPluginJob(Values.s(a, "name"));
		if (op.equals("agents.run"))
			return TaskBridge.runAgent(Values.s(a, "agent"), Values.s(a, "response_id"), props(a, "job"));
		if (op.equals("agents.started"))
			return TaskBridge.checkIfAgentSartedToWorkOnJOb(Values.s(a, "agent"), Values.s(a, "response_id"));
		if (op.equals("agents.response"))
			return TaskBridge.getAgentResponse(Values.s(a, "agent"), Values.s(a, "response_id"));
		if (op.equals("agents.forget")) {
			TaskBridge.removeResponseFromAgent(Values.s(a, "agent"), Values.s(a, "response_id"));
			return null;
		}
		if (op.equals("report.run"))
			return TaskBridge.runReport(props(a, "params"));
		// The figures a runner reports as it goes: the server keeps none of them apart from the run's own tracker.
		if (op.startsWith("report."))
			return null;
		Log.log("JOB_SCHEDULER", 2, "Job engine service " + op + " is not served by this server.");
		throw new CallException("not_available", op + " is not served by this server");
	}

	/**
	 * What the job engines' runners are told of the server: its variables, the settings their
	 * checks read, the key of stored secrets and the licence's features.
	 */
	public static Properties runnerSettings() {
		Properties p = new Properties();
		Properties vars = new Properties();
		vars.put("hostname", ServerStatus.siSG("hostname"));
		vars.put("hash_algorithm", ServerStatus.SG("hash_algorithm"));
		p.put("vars", vars);
		String[] keys = { "cert_pin_trusted_domains", "log_debug_level" };
		for (int x = 0; x < keys.length; x++)
			p.put(keys[x], ServerStatus.SG(keys[x]));
		p.put("cert_pin_first_use", branevik.handlers.CertPins.firstPinScopes());
		p.put("cert_pin_first_use_names", branevik.handlers.CertPins.firstPinNames());
		if (com.branevik.client.Common.hasSecretKey())
			p.put("secret_key", com.branevik.client.Common.secretKeyHex() + ":");
		StringBuffer features = new StringBuffer();
		Feature[] all = Feature.values();
		for (int x = 0; x < all.length; x++)
			if (Licensing.has(all[x]))
				features.append(features.length() > 0 ? "," : "").append(all[x].name().toLowerCase());
		p.put("license_features", features.toString());
		return p;
	}
}
