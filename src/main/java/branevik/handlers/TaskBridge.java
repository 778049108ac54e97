package branevik.handlers;

import com.branevik.client.Common;
import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.job.JobFilesHandler;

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
