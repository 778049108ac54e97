package branevik.server;

import branevik.server.daemon.TlsKeystoreWatch;
import branevik.tls.TlsAlerts;
import branevik.tls.TlsChange;
import branevik.tls.acme.AcmeRenewals;
import branevik.tls.vault.VaultLook;
import com.branevik.client.File_S;
import com.branevik.job.JobBroker;

import branevik.cluster.Cluster;
import branevik.handlers.Common;
import branevik.handlers.JobScheduler;
import branevik.handlers.Log;
import branevik.handlers.PreviewTools;
import branevik.activity.Activity;
import branevik.handlers.log.ActivityHub;
import branevik.handlers.log.AuditEvents;
import branevik.handlers.snmp.SnmpTrap;
import branevik.iplists.IpLists;
import branevik.server.metrics.Metrics;
import branevik.handlers.LoggingProvider;
import branevik.handlers.SearchIndex;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSessionReplicated;
import branevik.handlers.log.LogTargets;
import branevik.handlers.log.LoggingProviderDisk;
import branevik.licensing.Entitlements;
import branevik.licensing.Licensing;
import branevik.licensing.ServerLicensing;
import branevik.rbac.RbacServer;
import branevik.rbac.TokenStore;
import branevik.server.smb.SmbPortBridge;
import branevik.server.daemon.DMZServer6;
import branevik.server.daemon.GenericServer;
import branevik.server.daemon.ServerBeat;
import branevik.server.daemon.TCPServer;
import branevik.server.http3.Http3Ports;
import branevik.update.Updater;
import branevik.watch.Watch;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * The running server: its settings (prefs.XML in the prefs folder, over default_settings), its
 * live state (server_info: sessions, bans, counters), its listeners (main_servers) and its start,
 * stop and timers.
 */
public class ServerStatus {
	public static ServerStatus thisObj = null;
	public static Properties server_settings = new Properties();
	public static Properties default_settings = new Properties();
	public static Properties server_info = new Properties();
	public static boolean shutting_down = false;
	/** True when the server object only serves a tool run, not a running server. */
	public static boolean tool_run = false;
	public static String version_info_str = "Version 27.0";
	public static String sub_version_info_str = ".0";
	public static ClassLoader classLoader = ServerStatus.class.getClassLoader();

	public Common common_code = new Common();
	public Vector main_servers = new Vector();
	public boolean starting = true;
	public Date server_start_time = new Date();
	public LoggingProvider loggingProvider1 = null;
	public StatTools statTools = new StatTools();
	public SimpleDateFormat logDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
	boolean dmz = false;
	final Vector client_log = new Vector();
	Thread timer = null;

	/**
	 * Starts the server: the settings (a DMZ gets them from its internal server), the start-up
	 * calls, the listeners of server_list and the timer.
	 */
	public ServerStatus(boolean dmz, Properties settings) {
		thisObj = this;
		this.dmz = dmz;
		com.branevik.client.Common.dmz_mode = dmz;
		if (System.getProperty("crushmft.home") == null)
			System.setProperty("crushmft.home", "./");
		if (System.getProperty("crushmft.prefs") == null)
			System.setProperty("crushmft.prefs", System.getProperty("crushmft.home"));
		if (System.getProperty("crushmft.backup") == null)
			System.setProperty("crushmft.backup", System.getProperty("crushmft.prefs"));
		if (System.getProperty("crushmft.hostname") == null)
			try {
				System.setProperty("crushmft.hostname", InetAddress.getLocalHost().getHostName());
			} catch (Exception e) {
				System.setProperty("crushmft.hostname", "localhost");
			}
		common_code.set_defaults(default_settings);
		KerberosConfig.setDefaults(default_settings);
		SmbPortBridge.setDefaults(default_settings);
		As2V2Hook.setDefaults(default_settings);
		As4Hook.setDefaults(default_settings);
		SearchIndex.setDefaults(default_settings);
		if (settings != null)
			server_settings = settings;
		else
			load_server_settings();
		try {
			logDateFormat = new SimpleDateFormat(SG("log_date_format"), Locale.US);
		} catch (Exception e) {
		}
		loggingProvider1 = new LoggingProviderDisk();
		LogTargets.check();
		// the job files' classes find the jobs folder by this property
		System.setProperty("crushmft.jobs_location", change_vars_to_values_static(SG("jobs_location"), null, null, null));
		server_info.put("version_info_str", version_info_str);
		server_info.put("sub_version_info_str", sub_version_info_str);
		server_info.put("server_start_time", "" + server_start_time.getTime());
		server_info.put("user_list", new Vector());
		server_info.put("recent_user_list", new Vector());
		server_info.put("ip_restrictions_temp", new Vector());
		server_info.put("html5_transfers", new Properties());
		server_info.put("allow_logins", "true");
		server_info.put("successful_logins", "0");
		server_info.put("failed_logins", "0");
		server_info.put("hostname", System.getProperty("crushmft.hostname"));
		Log.log("SERVER", 0, "Server starting: " + version_info_str + sub_version_info_str + (dmz ? " (DMZ)" : "") + ", prefs in " + new File(prefsPath()).getAbsolutePath());
		// the client classes' log lines come to the server log from here on
		java.util.ArrayList before = new java.util.ArrayList();
		com.branevik.client.Common.drainLogOthers(before);
		client_log.addAll(before);
		com.branevik.client.Common.log = client_log;
		PluginsFolderCheck.logStrayFolders();
		KerberosConfig.apply();
		Log.log("SERVER", 0, JavaSecurityCheck.logLine());
		if (!JavaSecurityCheck.oldJavaWarning().equals(""))
			Log.log("SERVER", 0, JavaSecurityCheck.oldJavaWarning());
		KerberosConfig.apply();
		// the key of the stored secrets (secret.key), which FIPS mode's own certificate (builtin.bcfks) opens with
		branevik.handlers.SecretKeys.start(server_settings);
		branevik.handlers.CertPins.installHooks();
		ServerLicensing.start(server_settings);
		// a tool run (-license) has the licence service only: no listener, no port
		if (tool_run)
			return;
		start_all_servers(false);
		ServerLicensing.listenersUp();
		Cluster.start();
		// The job engine starts when the licence gives jobs; without them the log says why not.
		if (!dmz) {
			RbacServer.init();
			LoginKey.reconcile();
			OIDCServer.reconcileSigningKeys();
			SharedSessionReplicated.reset_sockets();
			try {
				JobBroker.restartBroker();
			} catch (Exception e) {
				Log.log("SERVER", 0, "The job engine did not start: " + e);
			}
		}
		Metrics.refresh();
		Activity.start();
		starting = false;
		JobScheduler.started = true;
		if (!dmz)
			PgpRingPassword.later("start");
		Updater.serverStarted();
		Watch.start();
		branevik.tls.TlsScan.afterStart();
		Log.log("SERVER", 0, "Server started.");
		Entitlements e = Licensing.snapshot();
		Log.log("SERVER", 0, "Licence: " + e.state.id() + (e.reason == null || e.reason.equals("") ? "" : " (" + e.reason + ")") + ", " + Licensing.productName() + (Licensing.servesUsers() ? "." : ": no users are served but admin-site logins."));
		startTimer();
	}

	/**
	 * The statistics of transfers: the meta info of an upload (its form's META_ fields) is a form
	 * record of the activity store (ActivityHub.form).
	 */
	public static class StatTools {
		public void insertMetaInfo(String session_rid, Properties metaInfo, String transfer_rid) {
			ActivityHub.form("", session_rid, metaInfo, transfer_rid);
		}
	}

	static String prefsPath() {
		return System.getProperty("crushmft.prefs", "./") + "prefs.XML";
	}

	/** prefs.XML, or the defaults on a first start, which are written out then. */
	void load_server_settings() {
		Object o = new File(prefsPath()).exists() ? Common.readXMLObject(prefsPath()) : null;
		if (o instanceof Properties) {
			server_settings = (Properties) o;
			return;
		}
		if (new File(prefsPath()).exists())
			Log.log("SERVER", 0, "prefs.XML could not be read: the defaults are used and the file is left as it is.");
		server_settings = (Properties) Common.CLONE(default_settings);
		if (!new File(prefsPath()).exists())
			save_server_settings(true);
	}

	/** Writes the settings to prefs.XML. A DMZ keeps no settings of its own. */
	public synchronized void save_server_settings(boolean now) {
		if (dmz)
			return;
		try {
			RbacServer.refreshSettings();
			String error = Common.writeXMLObject(prefsPath(), server_settings, "server_prefs");
			if (error != null && !error.equals(""))
				Log.log("SERVER", 0, "prefs.XML was not saved: " + error);
		} catch (Exception e) {
			Log.log("SERVER", 0, "prefs.XML was not saved: " + e);
		}
	}

	// ---- settings and live state ----

	/** The setting, else its default, else "". */
	public static String SG(String key) {
		Object o = server_settings.get(key);
		if (o == null)
			o = default_settings.get(key);
		return o instanceof String ? (String) o : "";
	}

	public static boolean BG(String key) {
		return SG(key).trim().equalsIgnoreCase("true");
	}

	public static int IG(String key) {
		return (int) LG(key);
	}

	public static long LG(String key) {
		try {
			return Long.parseLong(SG(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The list setting; a default list is copied into the settings, so changes to it are kept. */
	public static Vector VG(String key) {
		Object o = server_settings.get(key);
		if (o == null && default_settings.get(key) instanceof Vector) {
			o = Common.CLONE(default_settings.get(key));
			server_settings.put(key, o);
		}
		return o instanceof Vector ? (Vector) o : null;
	}

	public static String siSG(String key) {
		Object o = server_info.get(key);
		return o == null ? "" : o.toString();
	}

	public static boolean siBG(String key) {
		return siSG(key).equalsIgnoreCase("true");
	}

	public static long siLG(String key) {
		try {
			return Long.parseLong(siSG(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static Vector siVG(String key) {
		Object o = server_info.get(key);
		return o instanceof Vector ? (Vector) o : null;
	}

	public static Properties siPG(String key) {
		Object o = server_info.get(key);
		return o instanceof Properties ? (Properties) o : null;
	}

	public static void siPUT(String key, Object value) {
		server_info.put(key, value);
	}

	public static void siPUT2(String key, Object value) {
		server_info.put(key, value);
	}

	/**
	 * Replaces {hostname}, {server_<key>} (server_info) and {<key>} of user_info and user in the
	 * text.
	 */
	public static String change_vars_to_values_static(String s, Properties user, Properties user_info, Object session) {
		if (s == null || s.indexOf('{') < 0)
			return s;
		s = Common.replace_str(s, "{hostname}", siSG("hostname"));
		Properties[] from = new Properties[] { user_info, user };
		for (int x = 0; x < from.length; x++) {
			if (from[x] == null)
				continue;
			Enumeration keys = from[x].keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if (from[x].get(key) instanceof String)
					s = Common.replace_str(s, "{" + key + "}", from[x].getProperty(key.toString()));
			}
		}
		Enumeration keys = server_info.keys();
		while (keys.hasMoreElements() && s.indexOf("{server_") >= 0) {
			Object key = keys.nextElement();
			s = Common.replace_str(s, "{server_" + key + "}", siSG(key.toString()));
		}
		return s;
	}

	public static boolean isServerBeatConfigured() {
		Vector list = VG("server_list");
		for (int x = 0; list != null && x < list.size(); x++) {
			Properties p = (Properties) list.elementAt(x);
			if (p.getProperty("serverType", "").equalsIgnoreCase("ServerBeat") && !p.getProperty("enabled", "true").equals("false"))
				return true;
		}
		return false;
	}

	/** Live sessions with an upload running. */
	public static int count_users_up() {
		return count_users(true);
	}

	public static int count_users_down() {
		return count_users(false);
	}

	static int count_users(boolean up) {
		Object[] list = siVG("user_list").toArray();
		int n = 0;
		for (int x = 0; x < list.length; x++) {
			Object s = ((Properties) list[x]).get("session");
			if (s instanceof SessionCrush && (up ? ((SessionCrush) s).stor_files_pool_used : ((SessionCrush) s).retr_files_pool_used).size() > 0)
				n++;
		}
		return n;
	}

	// ---- sessions ----

	/** Keeps a new session's user_info in the list of live sessions. */
	public void hold_user_pointer(Properties user_info) {
		Vector list = siVG("user_list");
		synchronized (list) {
			if (list.indexOf(user_info) < 0)
				list.addElement(user_info);
		}
	}

	/** Takes an ended session off the live list and keeps it among the recent ones (at most 100). */
	public void remove_user(Properties user_info) {
		Vector list = siVG("user_list");
		synchronized (list) {
			list.remove(user_info);
		}
		Vector recent = siVG("recent_user_list");
		synchronized (recent) {
			recent.addElement(user_info);
			while (recent.size() > 100)
				recent.removeElementAt(0);
		}
	}

	public boolean kick(Properties user_info) {
		return kick(user_info, true);
	}

	/** Ends a session: its transfers stop, its connection closes and it leaves the live list. */
	public boolean kick(Properties user_info, boolean log) {
		if (user_info == null || siVG("user_list").indexOf(user_info) < 0)
			return false;
		if (user_info.get("session") instanceof SessionCrush)
			((SessionCrush) user_info.get("session")).killSession();
		else
			remove_user(user_info);
		if (log)
			Log.log("SERVER", 0, "Kicked session " + user_info.getProperty("user_number", "") + " of " + user_info.getProperty("user_name", "") + " from " + user_info.getProperty("user_ip", "") + ".");
		return true;
	}

	/** Bans the session's address for timeout minutes (0 keeps the ban until the server stops). */
	public void ban(Properties user_info, int timeout, String reason) {
		String ip = user_info.getProperty("user_ip", "");
		if (ip.equals(""))
			return;
		Properties p = new Properties();
		p.put("type", "D");
		p.put("start_ip", ip);
		p.put("stop_ip", ip);
		p.put("reason", reason == null ? "" : reason);
		p.put("timeout", "" + (timeout > 0 ? System.currentTimeMillis() + timeout * 60000L : 0));
		siVG("ip_restrictions_temp").insertElementAt(p, 0);
		Log.log("SERVER", 0, "Banned " + ip + (timeout > 0 ? " for " + timeout + " minutes" : "") + ": " + reason);
	}

	public void note_password_failure() {
		synchronized (server_info) {
			siPUT2("failed_logins", "" + (siLG("failed_logins") + 1));
		}
	}

	// ---- alerts and mail ----

	/** Raises an alert of the type: it is logged, and mailed to the alerts that name the type. */
	public void runAlerts(String type, Properties info, Properties user, Object user_info) {
		Log.log("ALERT", 0, "Alert " + type + (info == null ? "" : ": " + info.getProperty("alert_msg", info.toString())));
		Properties ui = user_info instanceof Properties ? (Properties) user_info : new Properties();
		String msg = info == null ? "" : info.getProperty("alert_msg", "");
		AuditEvents.alert(type, info == null ? "" : info.getProperty("alert_action", ""), "Alert: " + type, info, ui);
		SnmpTrap.sendAlert(type, "Alert: " + type, msg, ui.getProperty("user_name", ""), ui.getProperty("user_ip", ""), info == null ? "" : info.getProperty("alert_action", ""));
		Vector alerts = VG("alerts");
		for (int x = 0; alerts != null && x < alerts.size(); x++) {
			Properties a = (Properties) alerts.elementAt(x);
			if (!a.getProperty("type", "").equalsIgnoreCase(type) || a.getProperty("to", "").equals(""))
				continue;
			Properties email_info = new Properties();
			email_info.put("to", a.getProperty("to"));
			email_info.put("from", a.getProperty("from", SG("smtp_from")));
			email_info.put("subject", change_vars_to_values_static(a.getProperty("subject", "Alert: " + type), user, info, null));
			email_info.put("body", change_vars_to_values_static(a.getProperty("body", info == null ? type : info.toString()), user, info, null));
			sendEmail(email_info);
		}
		Watch.alert(type, info);
	}

	/** An alert about the session's user: his session's values and his settings fill in its text. */
	public void runAlerts(String type, SessionCrush s) {
		runAlerts(type, s.user_info, s.user, s.user_info);
	}

	/** Sends a mail (to, cc, bcc, from, reply_to, subject, body), through the server's SMTP settings unless it names its own. */
	public String sendEmail(Properties email_info) {
		String pass = email_info.getProperty("pass", SG("smtp_pass"));
		try {
			pass = common_code.decode_pass(pass);
		} catch (Exception e) {
		}
		String result = Common.send_mail(siSG("hostname"), email_info.getProperty("to", ""), email_info.getProperty("cc", ""), email_info.getProperty("bcc", ""), email_info.getProperty("from", SG("smtp_from")), email_info.getProperty("reply_to", ""), email_info.getProperty("subject", ""), email_info.getProperty("body", ""), email_info.getProperty("server", SG("smtp_server")), email_info.getProperty("user", SG("smtp_user")), pass, email_info.getProperty("ssl", SG("smtp_ssl")).equals("true"), email_info.getProperty("html", SG("smtp_html")).equals("true"), null, null, null);
		if (!result.startsWith("SUCCESS"))
			Log.log("SERVER", 0, "Mail to " + email_info.getProperty("to", "") + " was not sent: " + result);
		return result;
	}

	// ---- listeners ----

	/** Starts the listener of every enabled server_list item; with restart, running ones are stopped first. */
	public void start_all_servers(boolean restart) {
		// a migration's engine runs on the copy's settings without listeners
		if (Boolean.getBoolean("crushmft.migration.engine"))
			return;
		Vector list = VG("server_list");
		for (int x = 0; list != null && x < list.size(); x++) {
			Properties item = (Properties) list.elementAt(x);
			if (item.getProperty("enabled", "true").equals("false"))
				continue;
			if (restart || findServer(item) == null)
				start_this_server(x);
		}
	}

	/** Starts (or starts again) the listener of server_list item index; main_servers keeps it at the same index. */
	public synchronized void start_this_server(int index) {
		Properties item = (Properties) VG("server_list").elementAt(index);
		if (index < main_servers.size() && main_servers.elementAt(index) != null)
			((GenericServer) main_servers.elementAt(index)).restart = true;
		stop_this_server(index);
		GenericServer listener = listener(item);
		if (listener == null) {
			Log.log("SERVER", 0, "No listener for " + item.getProperty("serverType", "") + " port " + item.getProperty("port", "") + " in this build.");
			return;
		}
		main_servers.setElementAt(listener, index);
		Thread t = new Thread(listener, item.getProperty("serverType", "") + ":" + item.getProperty("ip", "lookup") + ":" + item.getProperty("port", ""));
		t.start();
	}

	/** The listener object for a server_list item, by its serverType; null when this build has none. */
	GenericServer listener(Properties item) {
		String type = item.getProperty("serverType", "").toUpperCase();
		if (type.equals("SERVERBEAT"))
			return new ServerBeat(item);
		if (type.indexOf("DMZ") >= 0)
			return new DMZServer6(item);
		return new TCPServer(item);
	}

	/** Stops the listener of server_list item index; it stays in main_servers, stopped. */
	public synchronized void stop_this_server(int index) {
		Vector list = VG("server_list");
		if (main_servers.size() < list.size())
			main_servers.setSize(list.size());
		GenericServer listener = (GenericServer) main_servers.elementAt(index);
		if (listener == null)
			main_servers.setElementAt(new GenericServer((Properties) list.elementAt(index)), index);
		else
			listener.stop();
	}

	/** The running listener of the item. */
	GenericServer findServer(Properties item) {
		for (int x = 0; x < main_servers.size(); x++) {
			GenericServer listener = (GenericServer) main_servers.elementAt(x);
			if (listener != null && listener.server_item == item && listener.socket_created)
				return listener;
		}
		return null;
	}

	// ---- timer, stop and restart ----

	void startTimer() {
		timer = new Thread(new Runnable() {
			public void run() {
				long tick = 0;
				while (!shutting_down) {
					try {
						Thread.sleep(1000);
						// a stopped server's timer writes no more
						if (shutting_down)
							break;
						tick++;
						clientLog();
						triggers();
						if (tick % 5 == 0) {
							listeners();
							PreviewTools.statusIfDue();
							Activity.check();
							Metrics.refresh();
							String jobs = JobHost.degraded();
							server_info.put("health_job_engine", com.branevik.job.JobBroker.orch == null ? "DISABLED" : jobs.equals("") ? "OK" : "IMPAIRED");
							server_info.put("health_job_engine_msg", jobs);
							if (!dmz)
								IpLists.tick();
							// the search index is walked when its users change, and every search_index_interval minutes
							if (!dmz && (SearchIndex.wantsWalkNow() || SearchIndex.indexing() && tick % (60L * Math.max(1, IG("search_index_interval"))) == 0))
								com.branevik.client.Worker.startWorker(() -> SearchIndex.walk(), "Search index walk");
						}
						// the web sessions that timed out and the sign-ins whose second factor never came end without waiting for a request
						ServerSessionHTTP.sweep();
						// the update window each minute; the check for a newer version a minute after the start, then daily
						if (tick % 60 == 0)
							Updater.windowTick();
						if (tick % 86400 == 60)
							com.branevik.client.Worker.startWorker(() -> Updater.periodicCheck(), "Update check");
						if (tick % 3600 == 0 && !dmz)
							TokenStore.purge();
						if (!dmz)
							AdminControls.idleTick();
						if (tick % 10 == 0 && !dmz) {
							As2V2Hook.reconcile();
							As2V1Nudge.update();
						}
						if (!dmz) {
							TlsKeystoreWatch.tick();
							TlsChange.tick();
							VaultLook.tick();
							AcmeRenewals.tick();
							TlsAlerts.tick();
						}
					} catch (Throwable t) {
						Log.log("SERVER", 1, t);
					}
				}
			}
		}, "ServerStatus timer");
		timer.setDaemon(true);
		timer.start();
	}

	/** The listeners' status lines, and their HTTP/3 proxies kept to their settings. */
	void listeners() {
		Object[] list = main_servers.toArray();
		for (int x = 0; x < list.length; x++)
			if (list[x] != null) {
				((GenericServer) list[x]).updateStatus();
				Http3Ports.reconcile((GenericServer) list[x]);
			}
	}

	/** Writes the lines the client classes queued. */
	void clientLog() {
		while (client_log.size() > 0) {
			Properties p = (Properties) client_log.remove(0);
			long time = System.currentTimeMillis();
			try {
				time = Long.parseLong(p.getProperty("time", ""));
			} catch (NumberFormatException e) {
			}
			Log.log(p.getProperty("tag", "SERVER"), Integer.parseInt(p.getProperty("level", "0")), p.getProperty("data", ""), time);
		}
		if (loggingProvider1 != null)
			loggingProvider1.flushNow();
	}

	/** The files written into the home folder to ask the running server for something; taking one deletes it. */
	void triggers() throws Exception {
		String home = System.getProperty("crushmft.home", "./");
		if (take(home + "dump_threads")) {
			String dump = Common.dumpStack(version_info_str + sub_version_info_str);
			java.nio.file.Files.write(new File_S(Common.logsFolderOf(change_vars_to_values_static(SG("log_location"), null, null, null)) + "thread_dump_" + System.currentTimeMillis() + ".txt").toPath(), dump.getBytes("UTF8"));
			Log.log("SERVER", 0, "Thread dump written to the logs folder.");
		}
		if (take(home + "crushmft_restart"))
			restart_branevik();
		if (take(home + "crushmft_quit")) {
			Log.log("SERVER", 0, "crushmft_quit found: the server stops.");
			quit();
		}
	}

	static boolean take(String path) {
		File f = new File(path);
		return f.exists() && f.delete();
	}

	/** Stops the server and ends the process. */
	public void quit() {
		stop_server();
		System.exit(0);
	}

	/** Stops the listeners, the timer and the logging. */
	public void stop_server() {
		shutting_down = true;
		// the timer's tick under way ends before the server counts as stopped
		Thread t = timer;
		if (t != null && t != Thread.currentThread())
			try {
				t.join(10000);
			} catch (InterruptedException e) {
			}
		Cluster.stop();
		ServerLicensing.stop();
		Vector list = VG("server_list");
		for (int x = 0; list != null && x < list.size(); x++)
			stop_this_server(x);
		Watch.stop();
		Log.log("SERVER", 0, "Server stopped.");
		clientLog();
		if (loggingProvider1 != null)
			loggingProvider1.shutdown();
		LogTargets.shutdown();
	}

	/** The licensed product changed: every listener starts again under it. */
	public void roleChanged() {
		start_all_servers(true);
	}

	/** Reads prefs.XML again and starts every listener anew. */
	public void restart_branevik() {
		Log.log("SERVER", 0, "Server restarting.");
		starting = true;
		Vector list = VG("server_list");
		for (int x = 0; list != null && x < list.size(); x++)
			stop_this_server(x);
		load_server_settings();
		LogTargets.check();
		start_all_servers(true);
		starting = false;
		Log.log("SERVER", 0, "Server restarted.");
	}
}
