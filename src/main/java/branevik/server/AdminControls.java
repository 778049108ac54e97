package branevik.server;

import com.branevik.client.CrushKeyStore;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.job.JobBroker;
import com.branevik.job.JobFilesHandler;
import com.branevik.job.link.Values;

import com.branevik.rbac.Actor;
import com.branevik.rbac.Catalog;
import com.branevik.rbac.Current;

import branevik.handlers.Common;
import branevik.handlers.DesEncrypter;
import branevik.handlers.JobScheduler;
import branevik.handlers.Log;
import branevik.handlers.ScanCommands;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSession;
import branevik.handlers.SharedSessionReplicated;
import branevik.server.daemon.NetworkAdapters;
import branevik.server.daemon.ServerBeat;
import branevik.update.Updater;
import com.branevik.security.auth.SecurityTokenService;
import branevik.handlers.UserTools;
import branevik.licensing.LicenseCommands;
import branevik.sessions.SessionCommands;
import branevik.tls.TlsCommands;
import branevik.tls.acme.AcmeChallenges;
import branevik.licensing.LicenseGate;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.gateway.GatewayCommands;
import branevik.oauth.OAuthCommands;
import branevik.rbac.RbacGate;
import branevik.rbac.StepUp;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The admin commands: the settings, the users, the live sessions and bans, the log and the
 * server's own state. Values in a request come URL-encoded, as the page posts them; each command
 * decodes its own. A command checks the caller's site (his admin flags) with checkRole.
 */
public class AdminControls {
	public static final String[] SCHEDULE_PLAN_COMMANDS = { "schedulePlanList", "schedulePlanSave", "schedulePlanDelete" };
	public static final String[] IP_LIST_COMMANDS = { "ipListStatus", "ipListRefresh", "ipListTest" };
	/** The job lists read from disk, by the job folder's path. */
	public static Properties last_job_list_cache = new Properties();

	static final String ACCESS_DENIED = "<commandResult><response>FAILURE:Access Denied.</response></commandResult>";

	/** The commands dispatched here; adminAction is checked by its action. */
	static final String[] COMMANDS = { "getServerItem", "setServerItem", "getServerInfoItems", "getDashboardItems", "scanStatus", "getSessionList", "adminAction", "unban", "modifyIpRestrictions", "stopLogins", "startLogins", "getRestartShutdownIdleStatus", "dumpStack", "getLog", "getLogSnippet", "getUserList", "getUser", "getUserXML", "setUserItem", "getJob", "getJobsSummary", "addJob", "removeJob", "renameJob", "testSMTP", "testVariable", "testKeystore", "testOTP", "loadKeyStores", "saveKeyStores", "licenseStatus", "licenseActivate", "licenseRequest", "licenseImport", "licenseCheckin", "licenseRelease", "licenseTrial", "licenseTest", "secondFactors", "sessionMonitor", "sessionMonitorAct", "screenShare", "schedulePlanList", "schedulePlanSave", "schedulePlanDelete", "testURL", "testServerBeatConnection", "testReplicationConnection", "getNetworkAdapters", "validateAppMD5s", "detectCloudVmIdentity", "system.gc", "agentList", "refreshUser", "getUserXMLListing", "testAllVFS", "encryptPassword", "generateFileKey", "getKerberosStatus", "getKerberosConf", "saveKerberosConf", "storedSecrets", "testKerberos", "testKeytab", "uploadKeytab", "listOIDCIssuers", "listOIDCSigningKeys", "addOIDCSigningKey", "retireOIDCSigningKey", "testOIDCServerConfig", "letsencrypt", "generateToken" };

	/** The commands dispatched in moreCommand, whose members the API's classes call too. */
	static final String[] MORE_COMMANDS = { "addTempAccount", "addTempAccountFile", "getTempAccounts", "getTempAccountFiles", "removeTempAccount", "removeTempAccountFile", "addToJobs", "changeJobStatus", "getJobInfo", "getJobsSettings", "makedirJob", "renamedirJob", "deletedirJob", "testJobSchedule", "blockUsername", "unblockUsername", "getBlockedUsernames", "getUserVersions", "getDeletedUsers", "searchUserSettings", "sendPassEmail", "sendEventEmail", "checkForUpdate", "updateNowProgress", "updateNow", "updateIdle", "cancelUpdateProgress", "updateRollback", "updateClearBad", "updateStatus", "javaRuntimeStatus", "clusterRollingUpdateStatus", "clearCache", "clearItemCache", "resetLdapCaches", "setMaxServerMemory", "setMaxJobMemory", "getServerRoots", "getAdminXMLListing", "getCertPins", "getConnectionProfiles", "saveConnectionProfile", "getDashboardHistory", "getDataFlowItems", "prometheusMetrics", "restorePrefs", "upload_debug_info", "testPGP", "testGeoIP" };

	/** The job engines' administration, each named as its JobHost method. */
	static final String[] JOB_ENGINE_COMMANDS = { "getJobEngines", "getJobEngine", "getJobQueue", "jobEngineAction", "newJobEngineCode", "agentEngine" };

	/** The flags that give the commands the RBAC catalog (assets/rbac) does not list. */
	static final String[][] MORE_ROLES = { { "getDashboardItems", "(SERVER_VIEW)(SERVER_EDIT)" }, { "scanStatus", "(SERVER_VIEW)(SERVER_EDIT)" }, { "getLogSnippet", "(LOG_ACCESS)" }, { "secondFactors", "(USER_VIEW)(USER_EDIT)(USER_ADMIN)" } };

	/** Settings the server keeps itself: no admin command sets them. */
	static final String[] PROTECTED_KEYS = { "registration_name", "registration_email", "registration_code", "pgp_keystore_pass", "api_oauth_stamp", "gateway_keys" };

	/**
	 * Whether a caller with these site flags may run the command (for adminAction, the action):
	 * (CONNECT) may run all, a limited admin those whose gate in the RBAC catalog names one of his
	 * flags. A command that looks at its target checks more itself.
	 */
	public static boolean checkRole(String command, String site, Properties user_info) {
		if (site == null)
			return false;
		if (site.indexOf("(CONNECT)") >= 0)
			return true;
		Catalog c = Catalog.get();
		Catalog.Command row = c.error == null ? c.command(command) : null;
		if (row == null && c.error == null)
			row = c.adminAction(command);
		String gate = row == null ? "" : row.gateToday;
		for (int x = 0; row == null && x < MORE_ROLES.length; x++)
			if (MORE_ROLES[x][0].equalsIgnoreCase(command))
				gate = MORE_ROLES[x][1];
		return has(site, gate);
	}

	/** Whether the site holds one of the flags, (A)(B) or (A) (B). */
	static boolean has(String site, String flags) {
		String[] f = flags.replace(" ", "").replace(")(", ")\n(").split("\n");
		for (int x = 0; x < f.length; x++)
			if (!f[x].equals("") && site.indexOf(f[x]) >= 0)
				return true;
		return false;
	}

	/**
	 * Runs an admin command of the web interface for a logged in session: its answer and the
	 * answer's type (xml or json), or null when the command is not an admin command.
	 */
	public static String[] runCommand(String command, Properties request, SessionCrush s) throws Exception {
		if (TlsCommands.handles(command))
			return new String[] { TlsCommands.allowed(command, s.SG("site")) ? TlsCommands.run(command, request, s.SG("site"), s.uiSG("user_name")) : TlsCommands.error("access", "Access Denied."), "json" };
		if (!isCommand(command) && !GatewayCommands.handles(command) && !OAuthCommands.handles(command))
			return null;
		request.put("calling_user", s.uiSG("user_name"));
		String refusal = licenceRefusal(command, request.getProperty("action", ""));
		RbacGate.Result r = refusal == null ? RbacGate.gate(s, request) : null;
		if (r != null && r.refused)
			refusal = "Access Denied. (" + r.reason + ")";
		if (refusal == null && ApiLegacyCalls.basicAdminRefused(s, command, request))
			refusal = "Access Denied. (an admin command over Basic authorization needs an access token)";
		if (branevik.handlers.log.AuditEvents.isAdminChange(command, request))
			branevik.handlers.log.AuditEvents.admin(s, command, request, refusal != null, refusal == null ? "" : refusal);
		if (refusal != null)
			return new String[] { "<commandResult><response>FAILURE:" + RbacGate.xml(refusal) + "</response></commandResult>", "xml" };
		String site = r != null && r.site != null ? r.site : s.SG("site");
		String step_up = StepUp.checkWeb(s, request, site, r != null);
		if (step_up != null)
			return new String[] { step_up, "xml" };
		Actor prior = Current.bind(r == null ? null : r.actor);
		try {
			// the gateway's and OAuth's commands check the caller's permissions themselves
			if (GatewayCommands.handles(command) || OAuthCommands.handles(command))
				return new String[] { GatewayCommands.handles(command) ? GatewayCommands.handle(command, request, s) : OAuthCommands.handle(command, request, s), "json" };
			return command(command, request, site, s.user_info, s);
		} finally {
			Current.restore(prior);
		}
	}

	/** Whether the command is one of the admin commands here. */
	static boolean isCommand(String c) {
		return in(COMMANDS, c) || in(MORE_COMMANDS, c) || in(JOB_ENGINE_COMMANDS, c);
	}

	static boolean in(String[] list, String c) {
		for (int x = 0; x < list.length; x++)
			if (list[x].equalsIgnoreCase(c))
				return true;
		return false;
	}

	/**
	 * Why the command may not run under this server's licence: LicenseGate's refusal, or for a share command (sharing_links
	 * in the catalog's license column) the feature's refusal where it is not in force; null when it may.
	 */
	public static String licenceRefusal(String command, String action) {
		String refusal = LicenseGate.refusal(command, action);
		if (refusal == null && LicenseGate.value(command, action).equals(Feature.SHARING_LINKS.id) && !Licensing.has(Feature.SHARING_LINKS))
			refusal = Licensing.refused(Feature.SHARING_LINKS, "the web command " + command);
		return refusal;
	}

	/**
	 * On a DMZ, an admin command its internal server sends for this instance (the request's
	 * command), run with the site of the admin who asked: the command's answer.
	 */
	public static Object runInstanceAction(Properties request, String site, String ip) throws Exception {
		String c = request.getProperty("command", "");
		// an ACME proof the internal server puts on its DMZs
		if (c.equals("acmeChallenge"))
			return AcmeChallenges.instanceAction(request);
		Properties user_info = new Properties();
		user_info.put("user_name", request.getProperty("calling_user", "internal server"));
		user_info.put("user_ip", ip);
		String[] r = isCommand(c) ? command(c, request, site, user_info, null) : null;
		return r == null ? "FAILURE:Unknown command " + c : r[0];
	}

	/**
	 * Runs the request's command on the DMZ its instance names (RUN:INSTANCE_ACTION for site) and
	 * waits up to seconds for the answer: its data, or null when none came.
	 */
	public static Object handleInstance(Properties request, String site, int seconds) {
		String id = Common.makeBoundary();
		branevik.server.daemon.DMZServerCommon.sendCommand(request.getProperty("instance", ""), request, site, "RUN:INSTANCE_ACTION", id);
		Properties p = branevik.server.daemon.DMZServerCommon.getResponse(id, seconds);
		return p == null ? null : p.get("data");
	}

	/** Runs an admin command for the caller (his site and session, s null for none). */
	static String[] command(String c, Properties request, String site, Properties user_info, SessionCrush s) throws Exception {
		if (!c.equalsIgnoreCase("adminAction") && !checkRole(c, site, user_info))
			return new String[] { ACCESS_DENIED, "xml" };
		String user_name = user_info.getProperty("user_name", "");
		String[] more = moreCommand(c, request, site, s);
		if (more != null)
			return more;
		if (c.equalsIgnoreCase("scanStatus"))
			return new String[] { ScanCommands.run(c, request, site, user_name), "json" };
		if (SessionCommands.handles(c))
			return new String[] { SessionCommands.run(c, request, site, s), "json" };
		if (SchedulePlans.handles(c))
			return new String[] { SchedulePlans.run(c, request, site), "json" };
		if (in(JOB_ENGINE_COMMANDS, c))
			return new String[] { jobEngineCommand(c, request), "xml" };
		if (c.equalsIgnoreCase("secondFactors"))
			return new String[] { SecondFactors.listCommand(request, site, s), "json" };
		if (c.equalsIgnoreCase("letsencrypt"))
			return new String[] { TlsCommands.allowed("tlsAcme", site) ? TlsCommands.run("tlsAcmeStart", request, site, user_name) : TlsCommands.error("access", "Access Denied."), "json" };
		if (c.matches("(?i)(list|add|retire|test)OIDC.*"))
			return new String[] { oidcCommand(c, request), "json" };
		if (c.equalsIgnoreCase("generateToken")) {
			// a user's one-use login token (CrushSSO), under the rules the API's users.login-token.create keeps
			Common.urlDecodePost(request);
			String g = request.getProperty("serverGroup", "").equals("") ? s.group() : request.getProperty("serverGroup"), refusal = loginTokenRefusal(request, site, s, g, request.getProperty("username", ""));
			request.put("serverGroup", g);
			return new String[] { refusal == null ? generateLoginToken(request, site) : response("FAILURE:" + refusal), "xml" };
		}
		String r;
		if (c.equalsIgnoreCase("getServerItem")) {
			Object o = getServerItem("", request, site, user_info);
			r = o == null ? "<commandResult><response>FAILURE:Item not found.</response></commandResult>" : buildXML(branevik.rbac.RbacPrefs.mask(request, o), "result_value", "OK");
		} else if (c.equalsIgnoreCase("setServerItem"))
			r = response(setServerItem(request, site));
		else if (c.equalsIgnoreCase("getServerInfoItems"))
			r = buildXML(getServerInfoItems(request, site), "result_value", "OK");
		else if (c.equalsIgnoreCase("getDashboardItems"))
			r = buildXML(getDashboardItems(request, site), "result_value", "OK");
		else if (c.equalsIgnoreCase("getSessionList"))
			r = buildXML(getSessionList(request), "session_list", "OK");
		else if (c.equalsIgnoreCase("adminAction")) {
			Object o = adminAction(request, site, user_info);
			r = o instanceof String && o.toString().equals("") ? ACCESS_DENIED : buildXML(o, "result_item", "OK");
		} else if (c.equalsIgnoreCase("unban"))
			r = response(unban(request));
		else if (c.equalsIgnoreCase("modifyIpRestrictions"))
			r = response(modifyIpRestrictions(request));
		else if (c.equalsIgnoreCase("stopLogins"))
			r = stopLogins(request, site);
		else if (c.equalsIgnoreCase("startLogins"))
			r = startLogins(request, site);
		else if (c.equalsIgnoreCase("getRestartShutdownIdleStatus"))
			r = getRestartShutdownIdleStatus(request, site);
		else if (c.equalsIgnoreCase("dumpStack"))
			r = response(dumpStack(request, site));
		else if (c.equalsIgnoreCase("getLog") || c.equalsIgnoreCase("getLogSnippet")) {
			Properties log = c.equalsIgnoreCase("getLog") ? getLog(request, site) : getLogSnippet(request, site);
			r = log == null ? "<commandResult><response>FAILURE:There is no log to read.</response></commandResult>" : buildXML(redactSessionCookiesFromLog(log, ""), "log_data", "OK");
		} else if (c.equalsIgnoreCase("getUserList"))
			r = buildXML(getUserList(request, site, s), "user_list", "OK");
		else if (c.equalsIgnoreCase("getUser")) {
			Properties p = getUser(request, site, s);
			r = p == null ? "<commandResult><response>FAILURE:User not found.</response></commandResult>" : buildXML(branevik.rbac.RbacFilter.mask(p), "user_items", "OK");
		} else if (c.equalsIgnoreCase("getUserXML"))
			r = buildXML(getUserXML(request, site, s), "user_xml", "OK");
		else if (c.equalsIgnoreCase("setUserItem"))
			r = response(setUserItem(request, s, site));
		else if (c.equalsIgnoreCase("getJob")) {
			Object o = getJob(request, site);
			r = o == null ? "<commandResult><response>FAILURE:Job not found.</response></commandResult>" : buildXML(o, "result_item", "OK");
		} else if (c.equalsIgnoreCase("getJobsSummary"))
			r = buildXML(getJobsSummary(request, site), "running_tasks", "OK");
		else if (c.equalsIgnoreCase("addJob"))
			r = response("" + addJob(request, site));
		else if (c.equalsIgnoreCase("removeJob"))
			r = response(removeJob(request, site));
		else if (c.equalsIgnoreCase("renameJob"))
			r = response(renameJob(request, site));
		else if (c.equalsIgnoreCase("testSMTP"))
			r = testSMTP(request, site);
		else if (c.equalsIgnoreCase("testVariable"))
			r = testVariable(request, site);
		else if (c.equalsIgnoreCase("testKeystore"))
			r = testKeystore(request, site);
		else if (c.equalsIgnoreCase("testOTP"))
			r = testOTP(request, site);
		else if (c.equalsIgnoreCase("loadKeyStores"))
			r = buildXML(loadKeyStores(request, site), "result_item", "OK");
		else if (c.equalsIgnoreCase("saveKeyStores"))
			r = response(saveKeyStores(request, site));
		else if (c.equalsIgnoreCase("testURL"))
			r = response(testURL(request));
		else if (c.equalsIgnoreCase("testServerBeatConnection")) {
			Properties item = listenerOnPort(request.getProperty("server_item_port", ""), "ServerBeat");
			r = item == null ? response("FAILURE:There is no ServerBeat listener on that port.") : buildXML(ServerBeat.checkClusterTokens(item), "result_item", "OK");
		} else if (c.equalsIgnoreCase("testReplicationConnection"))
			r = buildXML(SharedSessionReplicated.checkReplicationTokens(), "result_item", "OK");
		else if (c.equalsIgnoreCase("getNetworkAdapters"))
			r = buildXML(NetworkAdapters.list(), "result_item", "OK");
		else if (c.equalsIgnoreCase("validateAppMD5s"))
			r = response(Updater.verifyInstallText());
		else if (c.equalsIgnoreCase("detectCloudVmIdentity"))
			r = response(SecurityTokenService.detectCloudVmIdentity());
		else if (c.equalsIgnoreCase("system.gc"))
			r = response(forceGC(request, site));
		else if (c.equalsIgnoreCase("agentList"))
			r = buildXML(getAgentList(request), "result_item", "OK");
		else if (c.equalsIgnoreCase("refreshUser"))
			r = response(refreshUser(request, s));
		else if (c.equalsIgnoreCase("getUserXMLListing")) {
			Object o = getUserXMLListing(request, s);
			r = o instanceof String ? response(o.toString()) : buildXML(branevik.rbac.Secrets.mask(o), "listing_info", "OK");
		} else if (c.equalsIgnoreCase("testAllVFS")) {
			Properties who = new Properties();
			who.put("serverGroup", group(request, s));
			who.put("username", decode(request, "username").trim());
			r = buildXML(branevik.rbac.Secrets.mask(testAllVFSOfUser(who, site)), "results", "OK");
		} else if (c.equalsIgnoreCase("encryptPassword"))
			r = response(encryptPassword(request));
		else if (c.equalsIgnoreCase("generateFileKey"))
			r = response(generateFileKey(request));
		else if (c.equalsIgnoreCase("getKerberosStatus"))
			r = buildXML(KerberosConfig.status(), "result_item", "OK");
		else if (c.equalsIgnoreCase("getKerberosConf") || c.equalsIgnoreCase("saveKerberosConf"))
			r = kerberosConf(c, request, user_name);
		else if (c.equalsIgnoreCase("storedSecrets"))
			r = response(storedSecrets(request));
		else if (c.equalsIgnoreCase("testKerberos"))
			r = buildXML(KerberosTest.run(decode(request, "credential").trim(), decode(request, "service").trim(), decode(request, "user").trim(), Common.url_decode(request.getProperty("password", "")).toCharArray()), "result_item", "OK");
		else if (c.equalsIgnoreCase("testKeytab"))
			r = testKeytab(request);
		else if (c.equalsIgnoreCase("uploadKeytab"))
			r = uploadKeytab(request);
		else if (c.toLowerCase().startsWith("license")) {
			Properties args = new Properties();
			String[] keys = { "token", "seat", "file", "feature" };
			for (int x = 0; x < keys.length; x++)
				if (request.containsKey(keys[x]))
					args.put(keys[x], decode(request, keys[x]));
			return new String[] { LicenseCommands.run(c, args, site), "json" };
		} else
			return null;
		return new String[] { r, "xml" };
	}

	/**
	 * The commands of MORE_COMMANDS, answered by the members their API callers use: those that answer a commandResult as
	 * it is, a text as its response, data as buildXML's result and the status commands as JSON. Null for another command.
	 */
	static String[] moreCommand(String c, Properties request, String site, SessionCrush s) throws Exception {
		if (!in(MORE_COMMANDS, c))
			return null;
		// the user commands act in the session's connection group unless the request names one
		if (s != null && request.getProperty("serverGroup", "").equals(""))
			request.put("serverGroup", s.group());
		String r;
		if (c.equalsIgnoreCase("updateStatus") || c.equalsIgnoreCase("javaRuntimeStatus") || c.equalsIgnoreCase("clusterRollingUpdateStatus"))
			return new String[] { "" + (c.equalsIgnoreCase("updateStatus") ? updateStatus(request, site) : c.equalsIgnoreCase("javaRuntimeStatus") ? javaRuntimeStatus(request, site) : clusterRollingUpdateStatus(request, site)), "json" };
		else if (c.equalsIgnoreCase("addTempAccount"))
			r = addTempAccount(request, site);
		else if (c.equalsIgnoreCase("addTempAccountFile"))
			r = addTempAccountFile(request, site, true);
		else if (c.equalsIgnoreCase("getTempAccounts"))
			r = getTempAccounts(request, site);
		else if (c.equalsIgnoreCase("getTempAccountFiles"))
			r = getTempAccountFiles(request, site);
		else if (c.equalsIgnoreCase("removeTempAccount"))
			r = removeTempAccount(request, site);
		else if (c.equalsIgnoreCase("removeTempAccountFile"))
			r = removeTempAccountFile(request, site);
		else if (c.equalsIgnoreCase("testJobSchedule"))
			r = testJobSchedule(request, site);
		else if (c.equalsIgnoreCase("blockUsername"))
			r = blockUsername(request, site);
		else if (c.equalsIgnoreCase("unblockUsername"))
			r = unblockUsername(request, site);
		else if (c.equalsIgnoreCase("getBlockedUsernames"))
			r = getBlockedUsernames(request, site);
		else if (c.equalsIgnoreCase("sendPassEmail"))
			r = sendPassEmail(request, s, site);
		else if (c.equalsIgnoreCase("sendEventEmail"))
			r = sendEventEmail(request, site, s);
		else if (c.equalsIgnoreCase("checkForUpdate"))
			r = checkForUpdate(request, site);
		else if (c.equalsIgnoreCase("updateNowProgress"))
			r = updateNowProgress(request, site);
		else if (c.equalsIgnoreCase("updateNow"))
			r = updateNow(request, site);
		else if (c.equalsIgnoreCase("updateIdle"))
			r = updateIdle(request, site);
		else if (c.equalsIgnoreCase("cancelUpdateProgress"))
			r = cancelUpdateProgress(request, site);
		else if (c.equalsIgnoreCase("updateRollback"))
			r = updateRollback(request, site);
		else if (c.equalsIgnoreCase("updateClearBad"))
			r = updateClearBad(request, site);
		else if (c.equalsIgnoreCase("setMaxServerMemory"))
			r = setMaxServerMemory(request, site);
		else if (c.equalsIgnoreCase("setMaxJobMemory"))
			r = setMaxJobMemory(request, site);
		else if (c.equalsIgnoreCase("getCertPins"))
			r = getCertPins(request, site);
		else if (c.equalsIgnoreCase("restorePrefs"))
			r = restorePrefs(request, site);
		else if (c.equalsIgnoreCase("testPGP"))
			r = testPGP(request, site);
		else if (c.equalsIgnoreCase("testGeoIP"))
			r = testGeoIP(request, site);
		else if (c.equalsIgnoreCase("addToJobs"))
			r = response("" + addToJobs(request, site));
		else if (c.equalsIgnoreCase("changeJobStatus"))
			r = response("" + changeJobStatus(request, site));
		else if (c.equalsIgnoreCase("makedirJob"))
			r = response("" + makedirJob(request, site, true));
		else if (c.equalsIgnoreCase("renamedirJob"))
			r = response("" + renamedirJob(request, site, true));
		else if (c.equalsIgnoreCase("deletedirJob"))
			r = response("" + deletedirJob(request, site, true));
		else if (c.equalsIgnoreCase("clearCache"))
			r = response(clearCache(request, site));
		else if (c.equalsIgnoreCase("clearItemCache"))
			r = response(clearItemCache(request, site));
		else if (c.equalsIgnoreCase("resetLdapCaches"))
			r = response("Success: Cleared " + resetLdapCaches() + " cached items.");
		else if (c.equalsIgnoreCase("saveConnectionProfile"))
			r = response(saveConnectionProfile(request, site));
		else if (c.equalsIgnoreCase("prometheusMetrics"))
			r = response(prometheusMetrics(request, site));
		else if (c.equalsIgnoreCase("upload_debug_info"))
			r = response(upload_debug_info(request, site));
		else {
			Object o;
			if (c.equalsIgnoreCase("getJobInfo"))
				o = getJobInfo(request, site);
			else if (c.equalsIgnoreCase("getJobsSettings"))
				o = getJobsSettings(request, site);
			else if (c.equalsIgnoreCase("getUserVersions"))
				o = getUserVersions(request);
			else if (c.equalsIgnoreCase("getDeletedUsers"))
				o = getDeletedUsers(request);
			else if (c.equalsIgnoreCase("searchUserSettings"))
				o = searchUserSettings(request, site, s);
			else if (c.equalsIgnoreCase("getServerRoots"))
				o = getServerRoots(request, site, s);
			else if (c.equalsIgnoreCase("getAdminXMLListing"))
				o = getAdminXMLListing(request, s, site);
			else if (c.equalsIgnoreCase("getConnectionProfiles"))
				o = getConnectionProfiles(request, site);
			else if (c.equalsIgnoreCase("getDashboardHistory"))
				o = getDashboardHistory(request, site);
			else
				o = getDataFlowItems(request, site);
			r = o instanceof String ? response(o.toString()) : buildXML(branevik.rbac.Secrets.mask(o), "result_item", "OK");
		}
		return new String[] { r, "xml" };
	}

	/** The job engines' command: its view as buildXML's result, an action's SUCCESS or FAILURE as the response. */
	static String jobEngineCommand(String c, Properties request) {
		try {
			Object o;
			if (c.equalsIgnoreCase("getJobEngines"))
				o = JobHost.getJobEngines();
			else if (c.equalsIgnoreCase("getJobEngine"))
				o = JobHost.getJobEngine(decode(request, "engine"));
			else if (c.equalsIgnoreCase("getJobQueue"))
				o = JobHost.getJobQueue(decode(request, "job_id"));
			else if (c.equalsIgnoreCase("jobEngineAction"))
				return response(JobHost.jobEngineAction(decode(request, "engine"), decode(request, "action"), decode(request, "value")));
			else if (c.equalsIgnoreCase("newJobEngineCode"))
				o = JobHost.newJobEngineCode(decode(request, "name"), decode(request, "labels"));
			else
				o = JobHost.agentEngine(decode(request, "name"), decode(request, "user"));
			return buildXML(o, "result_item", "OK");
		} catch (Exception e) {
			return response("FAILURE:" + e.getMessage());
		}
	}

	/** A line of text as the response of a commandResult. */
	static String response(String text) {
		return "<commandResult><response>" + Common.url_encode(text) + "</response></commandResult>";
	}

	/** A request value, URL-decoded ('+' is a space). */
	static String decode(Properties request, String key) {
		return Common.url_decode(request.getProperty(key, "").replace('+', ' '));
	}

	/**
	 * The answer of a command as XML: its status, the type of its data (properties, vector or
	 * text) and the data under the root name.
	 */
	public static String buildXML(Object o, String root, String status) {
		Properties result = new Properties();
		result.put("response_status", status);
		result.put("response_type", o instanceof Properties ? "properties" : o instanceof Vector ? "vector" : "text");
		Properties data = new Properties();
		if (o != null)
			data.put(root, o instanceof Properties || o instanceof Vector ? o : o.toString());
		result.put("response_data", data);
		try {
			return Common.getXMLString(result, "result", null);
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			return response("FAILURE:" + e);
		}
	}

	/**
	 * A copy of the object with only what can be shown and sent: text, lists and maps, without the
	 * live objects (a session, a socket) and without passwords.
	 */
	public static Object stripUser(Object o) {
		if (o instanceof Properties) {
			Properties p = new Properties();
			Enumeration keys = ((Properties) o).keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object v = stripUser(((Properties) o).get(key));
				if (v != null && key.toString().toLowerCase().indexOf("password") < 0)
					p.put(key, v);
			}
			return p;
		}
		if (o instanceof Vector) {
			Vector v = new Vector();
			Object[] items = ((Vector) o).toArray();
			for (int x = 0; x < items.length; x++) {
				Object item = stripUser(items[x]);
				if (item != null)
					v.addElement(item);
			}
			return v;
		}
		return o instanceof String ? o : null;
	}

	// ---- settings ----

	/** Whether the setting is one the server keeps itself. */
	public static boolean isProtectedServerItemKey(String key) {
		for (int x = 0; x < PROTECTED_KEYS.length; x++)
			if (PROTECTED_KEYS[x].equalsIgnoreCase(key))
				return true;
		return false;
	}

	/**
	 * The item at the key path (the request's key when key is empty): server_settings/... (with
	 * server_prefs standing for the settings themselves, a setting not set being its default) or
	 * server_info/...; null when there is none.
	 */
	public static Object getServerItem(String key, Properties request, String site, Properties user_info) {
		if (key.equals(""))
			key = decode(request, "key");
		String[] keys = key.split("/");
		Object o = keys[0].equals("server_settings") ? ServerStatus.server_settings : keys[0].equals("server_info") ? ServerStatus.server_info : null;
		for (int x = 1; x < keys.length && o != null; x++) {
			if (x == 1 && keys[x].equals("server_prefs") && o == ServerStatus.server_settings)
				continue;
			Object parent = o;
			o = child(o, keys[x]);
			if (o == null && parent == ServerStatus.server_settings)
				o = ServerStatus.default_settings.get(keys[x]);
		}
		return stripUser(o);
	}

	/** The item of a map by its key, or of a list by its index. */
	static Object child(Object o, String key) {
		if (key.equals(""))
			return o;
		if (o instanceof Properties)
			return ((Properties) o).get(key);
		if (o instanceof Vector) {
			try {
				return ((Vector) o).elementAt(Integer.parseInt(key));
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Sets, merges or removes the item at the key path under server_settings (data_action replace,
	 * update or remove) and saves the settings. The data is text (data_type text) or an XML
	 * object; a server_list sent whole is merged with the stored one (ServerListSave). Answers
	 * "OK" or FAILURE:why.
	 */
	public static String setServerItem(Properties request, String site) {
		if (!has(site, "(CONNECT)(PREF_EDIT)"))
			return "FAILURE:Access Denied.";
		String[] keys = decode(request, "key").split("/");
		if (!keys[0].equals("server_settings"))
			return "FAILURE:Only server_settings can be set.";
		Vector path = new Vector();
		for (int x = 1; x < keys.length; x++)
			if (!keys[x].equals("") && !(x == 1 && keys[x].equals("server_prefs")))
				path.addElement(keys[x]);
		if (path.size() > 0 && isProtectedServerItemKey(path.elementAt(0).toString()))
			return "FAILURE:" + path.elementAt(0) + " is kept by the server itself.";
		String action = request.getProperty("data_action", "replace");
		StringBuffer log_summary = new StringBuffer();
		Vector ip_lists = branevik.iplists.IpLists.settingsCopy();
		try {
			Object value = null;
			if (!action.equals("remove")) {
				String data = decode(request, "data");
				value = request.getProperty("data_type", "").equals("text") ? data : Common.readXMLObject(new ByteArrayInputStream(data.getBytes("UTF8")));
				if (value == null)
					return "FAILURE:The data could not be read.";
			}
			synchronized (ServerStatus.server_settings) {
				Object parent = ServerStatus.server_settings;
				for (int x = 0; x < path.size() - 1 && parent != null; x++)
					parent = child(parent, path.elementAt(x).toString());
				String last = path.size() == 0 ? "" : path.lastElement().toString();
				Object now = path.size() == 0 ? parent : child(parent, last);
				if (parent == null)
					return "FAILURE:" + decode(request, "key") + " not found.";
				if (value instanceof Properties && path.size() == 0)
					for (int x = 0; x < PROTECTED_KEYS.length; x++)
						((Properties) value).remove(PROTECTED_KEYS[x]);
				if (action.equals("remove")) {
					if (parent instanceof Properties)
						((Properties) parent).remove(last);
					else if (parent instanceof Vector && now != null)
						((Vector) parent).removeElement(now);
					Common.updateObjectLogOnly("", "/" + path.toString() + ":remove=", log_summary, null);
				} else if (last.equals("server_list") && value instanceof Vector && now instanceof Vector)
					((Properties) parent).put(last, ServerListSave.merge((Vector) value, (Vector) now, "/server_list", log_summary));
				else if (action.equals("update") && now != null && (value instanceof Properties && now instanceof Properties || value instanceof Vector && now instanceof Vector))
					Common.updateObjectLog(value, now, "/" + String.join("/", path), !(value instanceof Properties), log_summary, null);
				else if (path.size() == 0)
					return "FAILURE:The settings are set by their keys.";
				else if (parent instanceof Properties) {
					((Properties) parent).put(last, value);
					Common.updateObjectLogOnly(value, "/" + String.join("/", path) + "=", log_summary, null);
				} else if (parent instanceof Vector) {
					int index = Integer.parseInt(last);
					if (index < ((Vector) parent).size())
						((Vector) parent).setElementAt(value, index);
					else
						((Vector) parent).addElement(value);
					Common.updateObjectLogOnly(value, "/" + String.join("/", path) + "=", log_summary, null);
				} else
					return "FAILURE:" + decode(request, "key") + " is not a list or a map.";
				// a list's fetch runs as the admin who saved it (his endpoint rules)
				branevik.iplists.IpLists.stampSavers(ip_lists, branevik.iplists.IpLists.saverOf(Current.get()), branevik.iplists.IpLists.scopeOf(Current.get()), Current.endpointMode);
			}
			// at most MAX_ISSUERS OIDC issuers are kept, and a new one gets its first signing key now
			String over = OIDCServer.enforceIssuerLimit();
			ServerStatus.thisObj.save_server_settings(true);
			OIDCServer.reconcileSigningKeys();
			Log.log("SERVER", 0, "Settings changed by " + request.getProperty("calling_user", request.getProperty("username", "")) + ": " + decode(request, "key"));
			return over.equals("") ? "OK" : over;
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			return "FAILURE:" + e.getMessage();
		}
	}

	/** The server_info items named in keys (a comma list), or all the plain ones. */
	public static Properties getServerInfoItems(Properties request, String site) {
		String[] keys = decode(request, "keys").split(",");
		Properties p = new Properties();
		for (int x = 0; x < keys.length; x++) {
			Object o = keys[x].trim().equals("") ? null : stripUser(ServerStatus.server_info.get(keys[x].trim()));
			if (o != null)
				p.put(keys[x].trim(), o);
		}
		if (decode(request, "keys").trim().equals("")) {
			Enumeration e = ServerStatus.server_info.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				if (ServerStatus.server_info.get(key) instanceof String)
					p.put(key, ServerStatus.server_info.get(key));
			}
		}
		return p;
	}

	/** What the dashboard shows: the counters, the sessions, memory and the listeners' states. */
	public static Properties getDashboardItems(Properties request, String site) {
		Properties p = getServerInfoItems(new Properties(), site);
		Runtime rt = Runtime.getRuntime();
		p.put("concurrent_users", "" + ServerStatus.siVG("user_list").size());
		p.put("recent_users", "" + ServerStatus.siVG("recent_user_list").size());
		p.put("current_server_uploading_count", "" + ServerStatus.count_users_up());
		p.put("current_server_downloading_count", "" + ServerStatus.count_users_down());
		p.put("ram_max", "" + rt.maxMemory());
		p.put("ram_free", "" + (rt.maxMemory() - rt.totalMemory() + rt.freeMemory()));
		p.put("thread_count", "" + Thread.activeCount());
		p.put("server_list", listenerStates());
		p.put("passphrase_needed", "" + branevik.handlers.SecretKeys.passphraseNeeded(ServerStatus.server_settings));
		return p;
	}

	/** Each listener of server_list: its type, address and port and whether it is running. */
	static Vector listenerStates() {
		Vector out = new Vector();
		Vector list = ServerStatus.VG("server_list");
		for (int x = 0; list != null && x < list.size(); x++) {
			Properties item = (Properties) list.elementAt(x);
			Properties p = new Properties();
			p.put("serverType", item.getProperty("serverType", ""));
			p.put("ip", item.getProperty("ip", "lookup"));
			p.put("port", item.getProperty("port", ""));
			Object l = x < ServerStatus.thisObj.main_servers.size() ? ServerStatus.thisObj.main_servers.elementAt(x) : null;
			p.put("running", "" + (l instanceof branevik.server.daemon.GenericServer && ((branevik.server.daemon.GenericServer) l).socket_created));
			out.addElement(p);
		}
		return out;
	}

	// ---- sessions and bans ----

	/**
	 * The sessions of session_list (user_list, recent_user_list or all) as rows: the session's
	 * user_info without its live objects, with logged_in.
	 */
	public static Properties getSessionList(Properties request) {
		String which = request.getProperty("session_list", "all");
		String[] lists = which.equals("all") ? new String[] { "user_list", "recent_user_list" } : new String[] { which };
		Properties out = new Properties();
		for (int x = 0; x < lists.length; x++) {
			Vector v = ServerStatus.siVG(lists[x]);
			Object[] items = v == null ? new Object[0] : v.toArray();
			for (int xx = 0; xx < items.length; xx++) {
				Properties row = (Properties) stripUser(items[xx]);
				row.put("logged_in", "" + (lists[x].equals("user_list") && row.getProperty("user_logged_in", "").equals("true")));
				row.put("session_list", lists[x]);
				out.put(lists[x] + "_" + xx, row);
			}
		}
		return out;
	}

	/** The session's last command and its data as the monitor shows them, a password hidden. */
	public static String shownCommandData(Properties ui) {
		String command = ui.getProperty("the_command", "");
		String data = ui.getProperty("the_command_data", "");
		if (command.equalsIgnoreCase("PASS") || command.equalsIgnoreCase("PASSWORD"))
			data = "********";
		return (command + " " + SessionCrush.maskSecretQueryParams(data)).trim();
	}

	/** The session of that number: the live ones first, then, with recent, the ended ones. */
	static Properties sessionOf(String number, boolean recent) {
		String[] lists = recent ? new String[] { "user_list", "recent_user_list" } : new String[] { "user_list" };
		for (int x = 0; x < lists.length; x++) {
			Object[] items = ServerStatus.siVG(lists[x]).toArray();
			for (int xx = 0; xx < items.length; xx++)
				if (((Properties) items[xx]).getProperty("user_number", "").equals(number))
					return (Properties) items[xx];
		}
		return null;
	}

	/**
	 * An action on the server (action): on a session named by its number (index: getUserInfo,
	 * msgUser, kick, ban, temporaryBan with banTimeout minutes), on a listener by its index
	 * (startServer, stopServer, restartServer) or on all of them, or on the counters. Answers ""
	 * when the caller may not, else the action's result.
	 */
	public static Object adminAction(Properties request, String site, Properties user_info) {
		String action = request.getProperty("action", "");
		if (!checkRole(action, site, user_info))
			return "";
		String index = decode(request, "index").trim();
		String by = user_info == null ? "" : user_info.getProperty("user_name", "") + " (" + user_info.getProperty("user_ip", "") + ")";
		ServerStatus server = ServerStatus.thisObj;
		if (action.equals("getUserInfo")) {
			Properties ui = sessionOf(index, true);
			return ui == null ? "Not found" : stripUser(ui);
		}
		if (action.equals("msgUser")) {
			Properties ui = sessionOf(index, true);
			if (ui == null)
				return "Not found";
			SessionCrush s = SessionCrush.of(ui.get("session"));
			if (s != null)
				s.uiVG("admin_messages").addElement(decode(request, "message"));
			Log.log("SERVER", 0, "Message to session " + index + " from " + by + ".");
			return "Success";
		}
		if (action.equals("kick")) {
			Properties ui = sessionOf(index, false);
			if (ui == null)
				return "Not found";
			SharedSession.find("branevik.sessions").remove(ui.getProperty("id", ""));
			boolean kicked = server.kick(ui);
			Log.log("SERVER", 0, "KICK:session " + index + " of " + ui.getProperty("user_name", "") + " by " + by + ".");
			return "" + kicked;
		}
		if (action.equals("ban") || action.equals("temporaryBan")) {
			Properties ui = sessionOf(index, true);
			if (ui == null)
				return "Not found";
			int minutes = action.equals("ban") ? 0 : Integer.parseInt(decode(request, "banTimeout").trim());
			server.ban(ui, minutes, "banned by " + by);
			if (sessionOf(index, false) != null)
				SharedSession.find("branevik.sessions").remove(ui.getProperty("id", ""));
			boolean kicked = sessionOf(index, false) != null && server.kick(ui);
			return "true," + kicked;
		}
		if (action.equals("startServer") || action.equals("stopServer") || action.equals("restartServer")) {
			int x = Integer.parseInt(index);
			if (x < 0 || x >= ServerStatus.VG("server_list").size())
				return "Not found";
			if (action.equals("stopServer"))
				server.stop_this_server(x);
			else
				server.start_this_server(x);
			Log.log("SERVER", 0, action + " " + x + " by " + by + ".");
			return "Success";
		}
		if (action.equals("startAllServers") || action.equals("stopAllServers")) {
			for (int x = 0; x < ServerStatus.VG("server_list").size(); x++)
				if (action.equals("stopAllServers"))
					server.stop_this_server(x);
			if (action.equals("startAllServers"))
				server.start_all_servers(false);
			Log.log("SERVER", 0, action + " by " + by + ".");
			return "Success";
		}
		if (action.equals("loginStats") || action.equals("allStats")) {
			ServerStatus.siPUT2("successful_logins", "0");
			ServerStatus.siPUT2("failed_logins", "0");
		}
		if (action.equals("uploadDownloadStats") || action.equals("allStats")) {
			ServerStatus.siPUT2("uploaded_files", "0");
			ServerStatus.siPUT2("downloaded_files", "0");
		}
		if (action.equals("transferStats") || action.equals("allStats")) {
			ServerStatus.siPUT2("uploaded_bytes", "0");
			ServerStatus.siPUT2("downloaded_bytes", "0");
		}
		if (action.equals("clearMaxTransferAmounts")) {
			String user = decode(request, "user_name").trim(), duration = decode(request, "duration").trim();
			int days = duration.matches("[0-9]{1,2}") ? Integer.parseInt(duration) : -1;
			if (user.equals("") || days < 1 || days > 31)
				return "FAILURE:user_name and a duration of 1 to 31 days are needed.";
			branevik.activity.Activity.counters.reset(user, days);
			branevik.handlers.log.ActivityHub.quotaReset(user, days);
			Log.log("SERVER", 0, "Transfer amounts of " + user + " (" + days + " days) cleared by " + by + ".");
			return "Success";
		}
		if (action.endsWith("Stats"))
			return "Success";
		return "Unknown action " + action;
	}

	/**
	 * Lifts the bans of the address ip, the temporary ones and the permanent ones (a deny record of
	 * that one address): Success!, There is no ban..., or ERROR: ...
	 */
	public static String unban(Properties request) {
		String ip = decode(request, "ip").trim();
		if (ip.equals("") || !ip.matches("[0-9a-fA-F.:]+"))
			return "ERROR: " + ip + " is not an address.";
		boolean found = lift(ServerStatus.siVG("ip_restrictions_temp"), ip);
		if (lift(ServerStatus.VG("ip_restrictions"), ip)) {
			found = true;
			ServerStatus.thisObj.save_server_settings(true);
		}
		Object[] keys = QuickConnect.ip_cache.keySet().toArray();
		for (int x = 0; x < keys.length; x++)
			if (keys[x].toString().startsWith(ip + "_"))
				QuickConnect.ip_cache.remove(keys[x]);
		if (!found)
			return "There is no ban for " + ip + ".";
		Log.log("SERVER", 0, "Unbanned " + ip + ".");
		return "Success!";
	}

	/** Removes the deny records of just that address from the list. */
	static boolean lift(Vector list, String ip) {
		boolean found = false;
		if (list == null)
			return false;
		synchronized (list) {
			for (int x = list.size() - 1; x >= 0; x--) {
				Properties p = (Properties) list.elementAt(x);
				if (!p.getProperty("type", "A").equals("A") && p.getProperty("start_ip", "").equals(ip) && p.getProperty("stop_ip", "").equals(ip)) {
					list.removeElementAt(x);
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Adds (method add) or removes (method delete) a record of the configured IP restrictions:
	 * type (A allow, D deny), start_ip, stop_ip, reason.
	 */
	public static String modifyIpRestrictions(Properties request) {
		String start = decode(request, "start_ip").trim(), stop = decode(request, "stop_ip").trim(), type = decode(request, "type").trim();
		if (stop.equals(""))
			stop = start;
		if (start.equals("") || !(start + stop).matches("[0-9a-fA-F.:*]+") || !(type.equals("A") || type.equals("D")))
			return "ERROR:start_ip and stop_ip are addresses, type is A or D.";
		synchronized (ServerStatus.server_settings) {
			Vector list = ServerStatus.VG("ip_restrictions");
			if (list == null) {
				list = new Vector();
				ServerStatus.server_settings.put("ip_restrictions", list);
			}
			int found = -1;
			for (int x = 0; x < list.size() && found < 0; x++) {
				Properties p = (Properties) list.elementAt(x);
				if (p.getProperty("type", "").equals(type) && p.getProperty("start_ip", "").equals(start) && p.getProperty("stop_ip", "").equals(stop))
					found = x;
			}
			if (request.getProperty("method", "").equals("delete")) {
				if (found < 0)
					return "There is no ip restriction " + type + " " + start + "-" + stop + ".";
				list.removeElementAt(found);
			} else {
				if (found >= 0)
					return "The ip restriction " + type + " " + start + "-" + stop + " does already exist.";
				Properties p = new Properties();
				p.put("type", type);
				p.put("start_ip", start);
				p.put("stop_ip", stop);
				p.put("reason", decode(request, "reason"));
				list.insertElementAt(p, 0);
			}
		}
		ServerStatus.thisObj.save_server_settings(true);
		Log.log("SERVER", 0, "IP restriction " + request.getProperty("method", "add") + ": " + type + " " + start + "-" + stop);
		return "Success";
	}

	/** New logins are refused until startLogins. */
	public static String stopLogins(Properties request, String site) {
		return logins("stopLogins", site, false);
	}

	public static String startLogins(Properties request, String site) {
		return logins("startLogins", site, true);
	}

	static String logins(String command, String site, boolean allow) {
		if (!checkRole(command, site, null))
			return ACCESS_DENIED;
		ServerStatus.siPUT2("allow_logins", "" + allow);
		Log.log("SERVER", 0, allow ? "Logins allowed." : "Logins stopped.");
		return "<commandResult><response>SUCCESS</response></commandResult>";
	}

	/** Whether logins are allowed, the idle restart and shutdown flags and what is running. */
	public static String getRestartShutdownIdleStatus(Properties request, String site) {
		if (!checkRole("getRestartShutdownIdleStatus", site, null))
			return ACCESS_DENIED;
		return "<commandResult><response>Success</response><allow_logins>" + ServerStatus.siBG("allow_logins") + "</allow_logins><restart_when_idle>" + ServerStatus.siBG("restart_when_idle") + "</restart_when_idle><shutdown_when_idle>" + ServerStatus.siBG("shutdown_when_idle") + "</shutdown_when_idle><current_server_downloading_count>" + ServerStatus.count_users_down() + "</current_server_downloading_count><current_server_uploading_count>" + ServerStatus.count_users_up() + "</current_server_uploading_count><current_jobs_running_count>" + com.branevik.job.JobBroker.getActiveJobs(false).size() + "</current_jobs_running_count></commandResult>";
	}

	/** The stacks of all threads, as text. */
	public static String dumpStack(Properties request, String site) {
		if (!checkRole("dumpStack", site, null))
			return "Access Denied.";
		return Common.dumpStack(ServerStatus.version_info_str + ServerStatus.sub_version_info_str);
	}

	// ---- the log ----

	/**
	 * A piece of the server log, or of a job's or session's log (log_file, a path under the logs
	 * folder): segment_len bytes from segment_start (by default the end). Answers log_segment,
	 * log_start, log_end, log_max (the file's size) and the dates of its first and last lines;
	 * null when there is no such file.
	 */
	public static Properties getLog(Properties request, String site) {
		Properties p = new Properties();
		if (!checkRole("getLog", site, null)) {
			p.put("log_max", "0");
			p.put("log_segment", "Access denied.");
			return p;
		}
		String name = decode(request, "log_file").trim();
		if (ServerStatus.thisObj != null && ServerStatus.thisObj.loggingProvider1 != null)
			ServerStatus.thisObj.loggingProvider1.flushNow();
		String path = name.equals("") ? ServerStatus.change_vars_to_values_static(ServerStatus.SG("log_location"), null, null, null) : Common.logsFolder() + Common.dots(name);
		File_S f = new File_S(path);
		if (!f.isFile())
			return null;
		long max = f.length();
		long len = Math.min(1024 * 1024, request.getProperty("segment_len", "").equals("") ? 32768 : Long.parseLong(request.getProperty("segment_len").trim()));
		long start = request.getProperty("segment_start", "").equals("") ? max - len : Long.parseLong(request.getProperty("segment_start").trim());
		start = Math.max(0, Math.min(start, max));
		byte[] b = new byte[(int) Math.max(0, Math.min(len, max - start))];
		try {
			RandomAccessFile in = new RandomAccessFile(f, "r");
			try {
				in.seek(start);
				in.readFully(b);
			} finally {
				in.close();
			}
			String text = new String(b, "UTF8");
			p.put("log_segment", text);
			p.put("log_start", "" + start);
			p.put("log_end", "" + (start + b.length));
			p.put("log_max", "" + max);
			String[] lines = text.split("\r?\n");
			p.put("log_start_date", lineDate(lines.length > 1 ? lines[1] : lines[0]));
			p.put("log_end_date", lineDate(lines[lines.length - 1]));
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			return null;
		}
		return p;
	}

	/** The date of a log line (tag|date|text), or "". */
	static String lineDate(String line) {
		String[] parts = line.split("\\|");
		return parts.length > 2 ? parts[1] : "";
	}

	/** The last lines of the server log (lines, 100 by default), as getLog answers. */
	public static Properties getLogSnippet(Properties request, String site) {
		int lines = request.getProperty("lines", "").equals("") ? 100 : Integer.parseInt(request.getProperty("lines").trim());
		Properties r = new Properties();
		r.put("segment_len", "" + Math.min(1024 * 1024, lines * 400L));
		Properties p = getLog(r, site);
		if (p == null || p.getProperty("log_start") == null)
			return p;
		String[] all = p.getProperty("log_segment", "").split("\r?\n");
		StringBuffer sb = new StringBuffer();
		for (int x = Math.max(p.getProperty("log_start").equals("0") ? 0 : 1, all.length - lines); x < all.length; x++)
			sb.append(all[x]).append("\r\n");
		p.put("log_segment", sb.toString());
		return p;
	}

	/** A copy of the log piece with the values of session cookies (CrushAuth, currentAuth) masked. */
	public static Properties redactSessionCookiesFromLog(Properties log, String mask) {
		if (log == null)
			return null;
		Properties p = (Properties) log.clone();
		String text = p.getProperty("log_segment", "");
		p.put("log_segment", text.replaceAll("(?i)((?:CrushAuth|currentAuth)=)[^;&\\s]*", "$1" + (mask.equals("") ? "********" : mask)));
		return p;
	}

	// ---- users ----

	/** The connection group of the request, else the session's. */
	static String group(Properties request, SessionCrush session) {
		String g = decode(request, "serverGroup").trim();
		return g.equals("") && session != null ? session.group() : g;
	}

	/** The users of the connection group (serverGroup) that the caller may list: user_list. */
	public static Properties getUserList(Properties request, String site, SessionCrush session) {
		Properties p = new Properties();
		if (!checkRole("getUserList", site, null))
			return p;
		Vector names = new Vector();
		String g = group(request, session);
		UserTools.refreshUserList(g, names);
		java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		p.put("user_list", branevik.rbac.RbacFilter.users(g, names, "users.user.list"));
		return p;
	}

	/**
	 * A user (username, of serverGroup): user (as stored, or with flatten as he ends up), his VFS
	 * items (vfs_items, each a list of the item) and his privileges (permissions). Null when there
	 * is no such user.
	 */
	public static Properties getUser(Properties request, String site, SessionCrush session) throws Exception {
		if (!checkRole("getUser", site, null))
			return null;
		String g = group(request, session), name = decode(request, "username").trim();
		Properties user = UserTools.ut.getUser(g, name, request.getProperty("flatten", "false").equals("true"));
		if (user == null)
			return null;
		Properties p = new Properties();
		p.put("user", user);
		Properties virtual = UserTools.ut.getVirtualVFS(g, name);
		Vector items = new Vector();
		Enumeration e = virtual.keys();
		while (e.hasMoreElements()) {
			Object o = virtual.get(e.nextElement());
			if (!(o instanceof Properties))
				continue;
			Properties v = (Properties) o, item = new Properties();
			String vpath = v.getProperty("virtualPath", "");
			item.put("name", v.getProperty("name", ""));
			item.put("path", Common.all_but_last(vpath));
			item.put("type", v.getProperty("type", "FILE"));
			if (v.get("vItems") instanceof Vector && ((Vector) v.get("vItems")).size() > 0)
				item.putAll((Properties) ((Vector) v.get("vItems")).elementAt(0));
			Vector one = new Vector();
			one.addElement(item);
			items.addElement(one);
		}
		p.put("vfs_items", items);
		Vector permissions = (Vector) virtual.get("vfs_permissions_object");
		p.put("permissions", permissions.elementAt(0));
		return p;
	}

	/** The groups (xmlItem groups) or the inheritance (inheritance) of serverGroup, with the users the caller may view: result_item. */
	public static Properties getUserXML(Properties request, String site, SessionCrush session) {
		Properties p = new Properties();
		if (!checkRole("getUserXML", site, null))
			return p;
		String g = group(request, session), item = request.getProperty("xmlItem", "");
		p.put("result_item", item.equals("inheritance") ? branevik.rbac.RbacFilter.inheritance(g, UserTools.getInheritance(g)) : branevik.rbac.RbacFilter.groups(g, UserTools.getGroups(g)));
		return p;
	}

	/**
	 * Writes a user of serverGroup (xmlItem user): data_action new (he must not exist), replace or
	 * update (his stored settings kept, the sent ones laid over them) with the user's settings as
	 * XML in user, and his VFS items and privileges when sent; delete removes him. A password
	 * sent as text is stored the server's way. Answers SUCCESS or FAILURE:why.
	 */
	public static String setUserItem(Properties request, SessionCrush session, String site) throws Exception {
		if (!has(site, "(CONNECT)(USER_EDIT)(USER_ADMIN)"))
			return "FAILURE:Access Denied.";
		if (branevik.handlers.GroupOps.isCommand(request.getProperty("xmlItem", "user"), request.getProperty("data_action", "")))
			return groupItem(request, session, site);
		if (!request.getProperty("xmlItem", "user").equals("user"))
			return "FAILURE:" + request.getProperty("xmlItem") + " can not be set here.";
		String g = group(request, session), name = decode(request, "username").trim(), action = request.getProperty("data_action", "");
		if (name.equals("") || Common.isUnsafeUsername(name))
			return "FAILURE:\"" + name + "\" can't be used as a username.";
		Properties stored = UserTools.ut.getUser(g, name, false);
		String by = session == null ? request.getProperty("calling_user", "") : session.uiSG("user_name");
		if (action.equals("delete")) {
			if (stored == null)
				return "FAILURE:User " + name + " not found.";
			UserTools.deleteUser(g, name);
			branevik.handlers.GroupOps.forgetMember(g, name, true);
			branevik.watch.WatchAi.forgetUsers();
			Log.log("SERVER", 0, "User " + name + " of " + g + " deleted by " + by + ".");
			return "SUCCESS";
		}
		// update_vfs lays the sent VFS items and privileges over the stored ones, update_vfs_remove takes them out (the "/" privilege stays)
		if (action.startsWith("update_vfs")) {
			if (stored == null)
				return "FAILURE:User " + name + " not found.";
			Properties virtual = UserTools.ut.getVirtualVFS(g, name), sent = virtual(request);
			Properties[][] pairs = { { virtual, sent }, { (Properties) ((Vector) virtual.get("vfs_permissions_object")).elementAt(0), (Properties) ((Vector) sent.remove("vfs_permissions_object")).elementAt(0) } };
			for (int x = 0; x < 2; x++)
				for (Enumeration e = pairs[x][1].keys(); e.hasMoreElements();) {
					Object k = e.nextElement();
					if (!action.endsWith("remove"))
						pairs[x][0].put(k, pairs[x][1].get(k));
					else if (!k.equals("/"))
						pairs[x][0].remove(k);
				}
			UserTools.writeVFS(g, name, virtual, true);
			UserTools.ut.forceMemoryReload(name);
			Log.log("SERVER", 0, "The VFS of user " + name + " of " + g + " changed by " + by + ".");
			return "SUCCESS";
		}
		if (action.equals("new") && stored != null)
			return "FAILURE:User " + name + " already exists.";
		if (!action.equals("new") && stored == null && action.equals("update"))
			return "FAILURE:User " + name + " not found.";
		Object o = Common.readXMLObject(new ByteArrayInputStream(decode(request, "user").getBytes("UTF8")));
		if (!(o instanceof Properties))
			return "FAILURE:The user's settings could not be read.";
		Properties user = (Properties) o;
		// passkeys and remembered browsers can be removed here, never added or changed
		if (user.containsKey(branevik.handlers.Passkeys.KEY))
			user.put(branevik.handlers.Passkeys.KEY, branevik.handlers.Passkeys.keepRemovalsOnly(user.getProperty(branevik.handlers.Passkeys.KEY), stored));
		// so is a passkey of the old form (twofactor_secret WEBAUTHN:), judged as it is stored (trimmed): a value other than the stored one is not taken
		String secret = user.getProperty("twofactor_secret", "").trim();
		if (branevik.handlers.WebAuthN.isWebAuthN(secret) && (stored == null || !secret.equals(stored.getProperty("twofactor_secret", ""))))
			user.put("twofactor_secret", stored == null ? "" : stored.getProperty("twofactor_secret", ""));
		branevik.handlers.RememberedDevices.adminSave(user, stored);
		Properties next = new Properties();
		if (stored != null && action.equals("update"))
			next.putAll(stored);
		next.putAll(user);
		// the roles and PGP keys the licence does not cover are refused, as RbacUserGuard refuses them a role admin's save
		String unlicensed = branevik.rbac.RbacUsers.licenseRefusal(next, stored);
		if (unlicensed != null)
			return "FAILURE:" + unlicensed;
		String pass = user.getProperty("password", "");
		// a rename (old_username) keeps the old name's password
		String old_name = decode(request, "old_username").trim();
		Properties was = stored != null || old_name.equals("") ? stored : UserTools.ut.getUser(g, old_name, false);
		if (pass.equals("SHA3:XXXXXXXXXXXXXXXXXXXX") || pass.equals("") && stored != null)
			next.put("password", was == null ? "" : was.getProperty("password", ""));
		else if (!pass.equals("") && !isStoredPassword(pass)) {
			next.put("password", ServerStatus.thisObj.common_code.encode_pass(pass, ServerStatus.SG("password_encryption"), ""));
			if (next.getProperty("password").equals(""))
				return "FAILURE:The server cannot store a password as " + ServerStatus.SG("password_encryption") + ".";
			next.put("salt", "");
		}
		next.put("username", stored == null ? name : stored.getProperty("username", name));
		next.remove("real_path_to_user");
		// the account's own id (a token's issuer_id), kept from the stored user
		next.put("user_id", stored == null || stored.getProperty("user_id", "").equals("") ? Common.makeBoundary() : stored.getProperty("user_id"));
		// the events' own tasks run under the record of this save: a (USER_ADMIN) save's limited to its group
		if (next.get("events") != null)
			branevik.rbac.RbacJobs.stampAdminEvents(next.get("events"), site, site.indexOf("(USER_ADMIN)") >= 0 && site.indexOf("(CONNECT)") < 0 && session != null ? session.getAdminGroupName(request) : null, g, stored == null ? null : stored.get("events"));
		UserTools.writeUser(g, name, next, true, true);
		if (stored == null || request.containsKey("vfs_items") || request.containsKey("permissions"))
			UserTools.writeVFS(g, name, virtual(request), true);
		UserTools.ut.forceMemoryReload(name);
		if (!old_name.equals(""))
			branevik.handlers.GroupOps.renameMember(g, old_name, name, new StringBuffer(), null);
		if (stored == null)
			branevik.watch.WatchAi.forgetUsers();
		Log.log("SERVER", 0, "User " + name + " of " + g + " " + (stored == null ? "created" : "changed") + " by " + by + ".");
		return "SUCCESS";
	}

	/**
	 * A groups or inheritance change of serverGroup (GroupOps), a limited admin's (USER_ADMIN)
	 * checked within his admin group first: OK or FAILURE:why.
	 */
	static String groupItem(Properties request, SessionCrush session, String site) throws Exception {
		String g = group(request, session), limited = null;
		request.put("serverGroup", g);
		if (site.indexOf("(USER_ADMIN)") >= 0 && site.indexOf("(CONNECT)") < 0)
			try {
				limited = session.getAdminGroupName(request);
				Object managed = UserTools.getGroups(g).get(limited);
				branevik.rbac.RbacUserGuard.checkLimitedAdmin(session, g, limited, managed instanceof Vector ? (Vector) managed : null, request);
			} catch (Exception e) {
				return "FAILURE:" + e.getMessage();
			}
		return branevik.handlers.GroupOps.apply(request, new StringBuffer(), null, limited);
	}

	/** Whether the password is already in a stored form (one way METHOD:hash, or sealed). */
	static boolean isStoredPassword(String pass) {
		return DesEncrypter.isHashed(pass) || Common.isSealedSecret(pass);
	}

	/**
	 * The virtual map UserTools.writeVFS takes, from the request's vfs_items (each name, path and
	 * vfs_item, the item's list) and permissions (path to privileges), both as XML.
	 */
	static Properties virtual(Properties request) throws Exception {
		Properties virtual = new Properties();
		Object items = request.containsKey("vfs_items") ? Common.readXMLObject(new ByteArrayInputStream(decode(request, "vfs_items").getBytes("UTF8"))) : null;
		for (int x = 0; items instanceof Vector && x < ((Vector) items).size(); x++) {
			Object o = ((Vector) items).elementAt(x);
			if (!(o instanceof Properties))
				continue;
			Properties p = (Properties) o;
			String path = p.getProperty("path", "/");
			String vpath = (path.endsWith("/") ? path : path + "/") + p.getProperty("name", "");
			Properties item = new Properties();
			item.put("virtualPath", vpath);
			item.put("name", p.getProperty("name", ""));
			Vector list = p.get("vfs_item") instanceof Vector ? (Vector) p.get("vfs_item") : new Vector();
			if (list.size() > 0 && list.elementAt(0) instanceof Properties && ((Properties) list.elementAt(0)).getProperty("url", "").equals(""))
				item.put("type", "DIR");
			else
				item.put("vItems", list);
			virtual.put(vpath.toLowerCase(), item);
		}
		Object permissions = request.containsKey("permissions") ? Common.readXMLObject(new ByteArrayInputStream(decode(request, "permissions").getBytes("UTF8"))) : null;
		Vector v = new Vector();
		v.addElement(permissions instanceof Properties ? permissions : new Properties());
		virtual.put("vfs_permissions_object", v);
		return virtual;
	}

	// ---- tests of the settings ----

	/**
	 * Sends a mail with the settings given (to, cc, bcc, from, subject, body, server, user, pass
	 * as stored, ssl, html), each the server's own when not given.
	 */
	public static String testSMTP(Properties request, String site) {
		if (!checkRole("testSMTP", site, null))
			return ACCESS_DENIED;
		Properties email_info = new Properties();
		String[] keys = { "to", "cc", "bcc", "from", "subject", "body", "server", "user", "pass", "ssl", "html" };
		for (int x = 0; x < keys.length; x++)
			if (request.containsKey(keys[x]))
				email_info.put(keys[x], keys[x].equals("pass") ? Common.url_decode(request.getProperty("pass")) : decode(request, keys[x]));
		String result = ServerStatus.thisObj.sendEmail(email_info);
		Log.log("SERVER", 0, "Test mail to " + email_info.getProperty("to", "") + ": " + result);
		return response(result);
	}

	/** The value of a {variable} text (variable) with the server's values: Value: the text. */
	public static String testVariable(Properties request, String site) {
		if (!checkRole("testVariable", site, null))
			return ACCESS_DENIED;
		String v = decode(request, "variable");
		if (v.trim().equals(""))
			return response("ERROR: no variable was given.");
		Properties info = new Properties();
		info.put("server_version_info_str", ServerStatus.version_info_str + ServerStatus.sub_version_info_str);
		return response("Value: " + ServerStatus.change_vars_to_values_static(v, null, info, null));
	}

	/**
	 * Opens a key store (keystorePath, a file, a url or builtin, with keystorePass and keyPass as
	 * stored) and makes a TLS context of it; with alias, that entry must be a key.
	 */
	public static String testKeystore(Properties request, String site) {
		if (!checkRole("testKeystore", site, null))
			return ACCESS_DENIED;
		String path = decode(request, "keystorePath").trim(), alias = decode(request, "alias").trim();
		String text;
		try {
			// stored forms hold no spaces, and a '+' in them may come as it is
			String pass = Common.url_decode(request.getProperty("keystorePass", "")), key = Common.url_decode(request.getProperty("keyPass", ""));
			ServerStatus.thisObj.common_code.getSSLContext(path, null, pass, key, "TLS", false, true, false);
			java.security.KeyStore ks = Common.loadKeyStore(path, ServerStatus.thisObj.common_code.decode_pass(pass));
			if (!alias.equals("") && !ks.isKeyEntry(alias))
				text = "Failure: the key " + alias + " was not found in " + path + ".";
			else
				text = "Success: " + path + " opens, and its key makes a TLS context (" + ks.size() + " entries).";
		} catch (Exception e) {
			text = "Failure: " + path + ": " + e;
		}
		return "<commandResult><testResult>" + Common.url_encode(text) + "</testResult></commandResult>";
	}

	/** Sends a test sign-in code by text message to the number otp_to, through the server's mail settings. */
	public static String testOTP(Properties request, String site) {
		if (!checkRole("testOTP", site, null))
			return ACCESS_DENIED;
		String to = decode(request, "otp_to").trim();
		Properties user = new Properties();
		user.put("phone", to);
		try {
			branevik.handlers.SecondFactorCodes.send("sms", user, branevik.handlers.SecondFactorCodes.newCode(), null, null);
			return response("Sent the test code to " + to + ".");
		} catch (Exception e) {
			return response("ERROR: " + e.getMessage());
		}
	}

	// ---- Kerberos keytabs and OIDC issuers ----

	/** The entries of a keytab: the keytab of the saved credential named credential, else the file at path. */
	static String testKeytab(Properties request) {
		String credential = decode(request, "credential").trim(), path = decode(request, "path").trim();
		try {
			if (!credential.equals("")) {
				Properties row = com.branevik.client.KerberosCredentials.find(ServerStatus.server_settings.get("kerberos_credentials"), credential);
				if (row == null)
					return response("FAILURE:There is no saved Kerberos credential " + credential + ".");
				path = row.getProperty("keytab", "").trim();
			}
			return buildXML(KeytabInfo.read(path), "result_item", "OK");
		} catch (Exception e) {
			return response("FAILURE:" + path + ": " + e.getMessage());
		}
	}

	/** Keeps the keytab sent base64 encoded in keytab as <name>.keytab in the Kerberos folder: its path. */
	static String uploadKeytab(Properties request) {
		try {
			byte[] data = java.util.Base64.getMimeDecoder().decode(Common.url_decode(request.getProperty("keytab", "")));
			try {
				return response("SUCCESS:" + KerberosConfig.storeKeytab(decode(request, "name"), data));
			} finally {
				java.util.Arrays.fill(data, (byte) 0);
			}
		} catch (Exception e) {
			return response("FAILURE:" + e.getMessage());
		}
	}

	/** The admin's own krb5.conf (kerberos_krb5_conf) as View and edit shows it, or saved from its text: path, contents and findings, or why not. */
	static String kerberosConf(String c, Properties request, String user_name) {
		try {
			return buildXML(c.equalsIgnoreCase("getKerberosConf") ? KerberosConfig.readOwn() : KerberosConfig.saveOwn(decode(request, "path"), decode(request, "text"), user_name, request.getProperty("accept_warnings", "").equals("true")), "result_item", "OK");
		} catch (Exception e) {
			return response("FAILURE:" + e.getMessage());
		}
	}

	/**
	 * The stored secrets' key (Preferences, Encryption, Stored Secrets): mode keyfile, passphrase (with passphrase) or builtin
	 * changes the way and saves the prefs; no mode gives the passphrase after a start.
	 */
	static String storedSecrets(Properties request) {
		String mode = request.getProperty("mode", ""), pass = decode(request, "passphrase");
		try {
			if (mode.equals(""))
				return branevik.handlers.SecretKeys.passphrase(ServerStatus.server_settings, pass) ? "Success" : "FAILURE:The passphrase is not right.";
			String r = mode.equals("keyfile") ? branevik.handlers.SecretKeys.enableKeyFile(ServerStatus.server_settings) : mode.equals("passphrase") ? branevik.handlers.SecretKeys.enablePassphrase(ServerStatus.server_settings, pass) : mode.equals("builtin") ? branevik.handlers.SecretKeys.builtin(ServerStatus.server_settings) : null;
			if (r == null)
				return "FAILURE:There is no mode " + mode + ": keyfile, passphrase or builtin.";
			ServerStatus.thisObj.save_server_settings(true);
			return r;
		} catch (Exception e) {
			return "FAILURE:" + e.getMessage();
		}
	}

	/** An OIDC command on the issuer oidc_server_id: OIDCServer's JSON answer. A first key is created, signing at once. */
	static String oidcCommand(String c, Properties request) {
		Properties p = new Properties();
		String[] keys = { "oidc_server_id", "oidc_issuer_url", "oidc_key_type", "oidc_key_size" };
		for (int x = 0; x < keys.length; x++)
			if (request.containsKey(keys[x]))
				p.put(keys[x], decode(request, keys[x]));
		if (c.equalsIgnoreCase("listOIDCIssuers"))
			return OIDCServer.listIssuers();
		if (c.equalsIgnoreCase("listOIDCSigningKeys"))
			return OIDCServer.listSigningKeys(p);
		if (c.equalsIgnoreCase("testOIDCServerConfig"))
			return OIDCServer.testServerConfig(p);
		if (c.equalsIgnoreCase("addOIDCSigningKey"))
			return OIDCServer.listSigningKeys(p).equals("[]") ? OIDCServer.createSigningKey(p) : OIDCServer.addSigningKey(p);
		return OIDCServer.retireSigningKey(p);
	}

	// ---- key stores in memory ----

	/**
	 * The key stores loaded into memory by saveKeyStores, which settings name as {NAME}: keys,
	 * each its name, url, type and size.
	 */
	public static Properties loadKeyStores(Properties request, String site) {
		Properties p = new Properties();
		Vector keys = new Vector();
		p.put("keys", keys);
		if (!checkRole("loadKeyStores", site, null))
			return p;
		Object[] names = com.branevik.client.Common.System2.keySet().toArray();
		java.util.Arrays.sort(names, new java.util.Comparator() {
			public int compare(Object a, Object b) {
				return a.toString().compareTo(b.toString());
			}
		});
		for (int x = 0; x < names.length; x++) {
			Object o = com.branevik.client.Common.System2.get(names[x]);
			if (!names[x].toString().startsWith("branevik.keystores.{") || !(o instanceof Properties))
				continue;
			Properties row = new Properties();
			String[] fields = { "name", "url", "type" };
			for (int xx = 0; xx < fields.length; xx++)
				row.put(fields[xx], ((Properties) o).getProperty(fields[xx], ""));
			row.put("size", "" + ((byte[]) ((Properties) o).get("bytes")).length);
			keys.addElement(row);
		}
		return p;
	}

	/**
	 * Loads key stores into memory (keys: each name, url and type, read from the url now) or drops
	 * them (each name, with delete); a setting names one as {NAME}.
	 */
	public static String saveKeyStores(Properties request, String site) {
		if (!checkRole("saveKeyStores", site, null))
			return "FAILURE:Access Denied.";
		Object keys = request.get("keys");
		int loaded = 0, dropped = 0;
		try {
			if (!(keys instanceof Vector))
				keys = Common.readXMLObject(new ByteArrayInputStream(decode(request, "keys").getBytes("UTF8")));
			for (int x = 0; keys instanceof Vector && x < ((Vector) keys).size(); x++) {
				Properties k = (Properties) ((Vector) keys).elementAt(x);
				String key = "branevik.keystores.{" + k.getProperty("name", "").toUpperCase() + "}";
				if (k.getProperty("delete", "").equals("true")) {
					if (com.branevik.client.Common.System2.remove(key) != null)
						dropped++;
					continue;
				}
				VRL vurl = new VRL(k.getProperty("url", ""));
				GenericClient c = Common.getClient(Common.getBaseUrl(vurl.toString()), "Key store load", new Vector());
				Properties entry = new Properties();
				try {
					c.login(vurl.getUsername(), vurl.getPassword(), null);
					try (java.io.InputStream in = c.download(vurl.getPath(), 0L, -1L, true)) {
						entry.put("bytes", in.readAllBytes());
					} finally {
						c.logout();
					}
				} finally {
					c.close();
				}
				entry.put("name", k.getProperty("name", ""));
				entry.put("url", k.getProperty("url", ""));
				entry.put("type", k.getProperty("type", "PKCS12"));
				com.branevik.client.Common.System2.put(key, entry);
				loaded++;
			}
		} catch (Exception e) {
			return "ERROR: " + e.getMessage();
		}
		Log.log("SERVER", 0, "Key stores in memory: " + loaded + " loaded, " + dropped + " dropped.");
		return "Success: " + loaded + " key store(s) loaded, " + dropped + " dropped.";
	}

	// ---- jobs ----

	/** The folder of the job of that name. */
	static File_S jobFolder(String name) {
		return new File_S(JobScheduler.jobsFolder() + Common.dots(JobScheduler.safeName(name)));
	}

	/**
	 * The job named (name): its settings; without a name, a row a job: its name and, with
	 * schedule_info, its schedule and enabled fields (kept in last_job_list_cache until its
	 * job.XML changes).
	 */
	public static Object getJob(Properties request, String site) {
		if (!checkRole("getJob", site, null))
			return "FAILURE:Access Denied.";
		String name = decode(request, "name").trim();
		if (!name.equals("")) {
			Properties p = JobScheduler.findJob(name);
			if (p != null)
				p.remove("audit_trail");
			return branevik.rbac.RbacFilter.job(p, name);
		}
		Vector rows = new Vector();
		Vector jobs = JobScheduler.getJobList(false);
		for (int x = 0; x < jobs.size(); x++) {
			File_S f = (File_S) jobs.elementAt(x);
			File_S xml = new File_S(f.getPath() + "/job.XML");
			if (!xml.exists())
				continue;
			Properties row = (Properties) last_job_list_cache.get(f.getPath());
			if (row == null || !row.getProperty("modified", "").equals("" + xml.lastModified())) {
				row = new Properties();
				row.put("name", JobScheduler.jobName(f));
				row.put("modified", "" + xml.lastModified());
				Object o = JobFilesHandler.readXMLObject(xml.getPath());
				String[] keys = { "enabled", "scheduleType", "scheduleTime", "minutelyAmount", "dailyAmount", "weeklyAmount", "monthlyAmount", "weekDays", "monthDays", "schedulePlan", "nextRun", "lastRun", "scheduleName" };
				for (int xx = 0; o instanceof Properties && xx < keys.length; xx++)
					if (((Properties) o).get(keys[xx]) instanceof String)
						row.put(keys[xx], ((Properties) o).getProperty(keys[xx]));
				last_job_list_cache.put(f.getPath(), row);
			}
			row = (Properties) row.clone();
			if (!request.getProperty("schedule_info", "").equals("true")) {
				Properties plain = new Properties();
				plain.put("name", row.getProperty("name"));
				row = plain;
			}
			rows.addElement(row);
		}
		return rows;
	}

	public static Object addJob(Properties request, String site) {
		return addJob(request, site, true);
	}

	/**
	 * Saves the job name with the settings in data (XML): a new job, or the job replaced, keeping
	 * its audit trail, to which a line is added when audit_job_logs is on. With replicate the
	 * change goes to the cluster when replicate_jobs is on. Answers SUCCESS or FAILURE:why.
	 */
	public static Object addJob(Properties request, String site, boolean replicate) {
		if (!has(site, "(CONNECT)(JOB_EDIT)"))
			return "FAILURE:Access Denied.";
		String name = JobScheduler.safeName(Common.dots(decode(request, "name")));
		if (name.equals(""))
			return "FAILURE:The job has no name.";
		try {
			Object o = Common.readXMLObject(new ByteArrayInputStream(decode(request, "data").getBytes("UTF8")));
			if (!(o instanceof Properties))
				return "FAILURE:The job's settings could not be read.";
			Properties job = (Properties) o;
			job.put("scheduleName", name);
			File_S folder = jobFolder(name);
			String path = folder.getPath() + "/job.XML";
			synchronized (JobFilesHandler.writeLock(path)) {
				Object before = JobFilesHandler.readXMLObject(path);
				branevik.rbac.Secrets.restoreJob(job, before instanceof Properties ? (Properties) before : null);
				SchedulePlans.applyTo(job);
				Properties stamp = (Properties) request.clone();
				stamp.put("run_as", decode(request, "run_as"));
				branevik.rbac.RbacJobs.checkAndStamp(job, site, stamp, name);
				String trail = before instanceof Properties ? ((Properties) before).getProperty("audit_trail", "") : "";
				job.remove("audit_trail");
				if (ServerStatus.BG("audit_job_logs")) {
					String entry = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) + "|" + request.getProperty("calling_user", "") + "|" + name + ": " + (before == null ? "created" : "saved");
					if (ServerStatus.BG("write_separate_audit_log_jobs")) {
						String separate = readJobAuditTrail(name).trim();
						writeJobAuditTrail(name, (separate.equals("") ? trail.trim() : separate) + (separate.equals("") && trail.trim().equals("") ? "" : "\n") + entry);
						trail = "";
					} else
						trail = trail.trim().equals("") ? entry : trail.trim() + "\n" + entry;
				}
				if (!trail.equals(""))
					job.put("audit_trail", trail);
				folder.mkdirs();
				if (!JobFilesHandler.writeXMLObject(path, job, "job"))
					return "FAILURE:The job could not be written.";
			}
			last_job_list_cache.remove(folder.getPath());
			JobScheduler.cacheJobs();
			Log.log("SERVER", 0, "Job " + name + " saved by " + request.getProperty("calling_user", "") + ".");
			if (replicate)
				replicate("addJob", request, site);
			return "SUCCESS";
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			return "FAILURE:" + e.getMessage();
		}
	}

	/** Sends a job command to the other servers of the cluster when replicate_jobs is on. */
	static void replicate(String command, Properties request, String site) {
		if (!ServerStatus.BG("replicate_jobs"))
			return;
		Properties pp = new Properties();
		pp.put("request", request.clone());
		pp.put("site", site);
		branevik.handlers.SharedSessionReplicated.send(Common.makeBoundary(), "branevik.AdminControls." + command, "info", pp);
	}

	/** Deletes the job (name) with its history, unless it is running. */
	public static String removeJob(Properties request, String site) {
		if (!has(site, "(CONNECT)(JOB_EDIT)"))
			return "FAILURE:Access Denied.";
		String name = JobScheduler.safeName(Common.dots(decode(request, "name")));
		File_S folder = jobFolder(name);
		if (name.equals("") || !new File_S(folder.getPath() + "/job.XML").exists())
			return "FAILURE:Job " + name + " not found.";
		if (JobScheduler.jobRunningCount(name, "") > 0)
			return "FAILURE:The job " + name + " is running.";
		UserTools.deleteTree(folder);
		last_job_list_cache.remove(folder.getPath());
		JobScheduler.cacheJobs();
		Log.log("SERVER", 0, "Job " + name + " deleted by " + request.getProperty("calling_user", "") + ".");
		replicate("removeJob", request, site);
		return "SUCCESS";
	}

	/** Renames the job priorName to name (its folder, and scheduleName in its job.XML). */
	public static String renameJob(Properties request, String site) {
		if (!has(site, "(CONNECT)(JOB_EDIT)"))
			return "FAILURE:Access Denied.";
		String from = JobScheduler.safeName(Common.dots(decode(request, "priorName"))), to = JobScheduler.safeName(Common.dots(decode(request, "name")));
		File_S src = jobFolder(from), dest = jobFolder(to);
		if (from.equals("") || !new File_S(src.getPath() + "/job.XML").exists())
			return "FAILURE:Job " + from + " not found.";
		if (to.equals("") || dest.exists())
			return "FAILURE:There is a job " + to + " already.";
		if (JobScheduler.jobRunningCount(from, "") > 0)
			return "FAILURE:The job " + from + " is running.";
		dest.getParentFile().mkdirs();
		if (!src.renameTo(dest))
			return "FAILURE:The job could not be renamed.";
		String path = dest.getPath() + "/job.XML";
		synchronized (JobFilesHandler.writeLock(path)) {
			Object o = JobFilesHandler.readXMLObject(path);
			if (o instanceof Properties) {
				((Properties) o).put("scheduleName", to);
				JobFilesHandler.writeXMLObject(path, o, "job");
			}
		}
		last_job_list_cache.remove(src.getPath());
		JobScheduler.cacheJobs();
		Log.log("SERVER", 0, "Job " + from + " renamed to " + to + " by " + request.getProperty("calling_user", "") + ".");
		replicate("renameJob", request, site);
		return "SUCCESS";
	}

	/** The job's audit trail kept beside its job.XML (write_separate_audit_log_jobs), "" when there is none. */
	public static String readJobAuditTrail(String job) {
		try {
			File_S f = new File_S(jobFolder(job).getPath() + "/audit_trail.txt");
			return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF8") : "";
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			return "";
		}
	}

	public static void writeJobAuditTrail(String job, String trail) {
		try {
			java.nio.file.Files.write(new File_S(jobFolder(job).getPath() + "/audit_trail.txt").toPath(), trail.getBytes("UTF8"));
		} catch (Exception e) {
			Log.log("SERVER", 0, "The audit trail of job " + job + " was not written: " + e);
		}
	}

	/**
	 * Starts a run of the job in folder f on the job engine; with resume, the run of that id whose
	 * state was saved goes on from there. id gets the run's id. Answers "" or why it did not start.
	 */
	public static String startJob(File_S f, boolean resume, StringBuffer id, Vector items) {
		String name = JobScheduler.jobName(f);
		try {
			java.util.Map req = Values.of("job", name, "trigger", resume ? "resume" : "manual", "trigger_user", "");
			if (id != null && id.length() > 0)
				req.put("run_id", id.toString());
			if (items != null)
				req.put("items", items);
			com.branevik.job.orch.RunRecord r = JobScheduler.submit(req);
			if (id != null)
				id.replace(0, id.length(), r.id);
			return "";
		} catch (Exception e) {
			Log.log("JOB_SCHEDULER", 0, "Job " + name + " not started: " + e.getMessage());
			return "" + e.getMessage();
		}
	}

	/**
	 * The runs of the jobs: those on the engine (with include_queued the waiting ones too) and
	 * those that ended between start_time and end_time (milliseconds), each with its settings
	 * (scheduleName); filter keeps the jobs whose name holds it.
	 */
	public static Vector getJobsSummary(Properties request, String site) {
		Vector out = new Vector();
		if (!checkRole("getJobsSummary", site, null))
			return out;
		String filter = decode(request, "filter").toLowerCase();
		Vector runs = JobBroker.getActiveJobs(request.getProperty("include_queued", "").equals("true"));
		com.branevik.job.orch.Orch o = JobBroker.orch;
		long from = request.getProperty("start_time", "").equals("") ? 0 : Long.parseLong(request.getProperty("start_time").trim());
		long to = request.getProperty("end_time", "").equals("") ? Long.MAX_VALUE : Long.parseLong(request.getProperty("end_time").trim());
		java.util.List ended = o == null ? new java.util.ArrayList() : o.ended(from, to);
		for (int x = 0; x < ended.size(); x++) {
			Properties p = (Properties) Values.legacy(ended.get(x));
			Properties settings = new Properties();
			settings.put("scheduleName", p.getProperty("job", ""));
			p.put("settings", settings);
			p.put("scheduleName", p.getProperty("job", ""));
			p.put("stop", p.getProperty("end", ""));
			runs.addElement(p);
		}
		for (int x = 0; x < runs.size(); x++) {
			Properties p = (Properties) runs.elementAt(x);
			if (filter.equals("") || p.getProperty("scheduleName", "").toLowerCase().indexOf(filter) >= 0)
				out.addElement(p);
		}
		return out;
	}

	/**
	 * Writes the PGP key ring (or, with deleted, the ring of the deleted keys beside it) to
	 * pgp_keystore_url under the password. replicate asks for the cluster's copy, which the
	 * servers share through the ring's url.
	 */
	public static void savePGPKeystore(CrushKeyStore ring, boolean replicate, String pass, boolean deleted) throws Exception {
		VRL vurl = new VRL(ServerStatus.SG("pgp_keystore_url").trim() + (deleted ? ".deleted" : ""));
		GenericClient c = Common.getClient(Common.getBaseUrl(vurl.toString()), "PGP key ring", new Vector());
		if (vurl.getConfig() != null && vurl.getConfig().size() > 0)
			c.setConfigObj(vurl.getConfig());
		c.login(vurl.getUsername(), vurl.getPassword(), null);
		try {
			java.io.OutputStream out = c.upload(vurl.getPath(), 0, true, true);
			try {
				ring.saveToStream(out, pass);
			} finally {
				out.close();
			}
		} finally {
			c.logout();
		}
		Log.log("SERVER", 0, "PGP key ring " + vurl.safe() + " saved.");
	}

	/** A password in the form type asks for (password_encryption's forms), for a hash field. */
	public static String hashPassword(String pass, String type) {
		return ServerStatus.thisObj.common_code.encode_pass(pass, type == null || type.equals("") ? ServerStatus.SG("password_encryption") : type, "");
	}

	// ---- the members the API and the approval of jobs under roles call ----

	/** The dashboard's archived snapshots (history_date, history_time): this server archives none. */
	public static Object getDashboardHistory(Properties request, String site) {
		if (!checkRole("getDashboardItems", site, null))
			return "FAILURE:Access Denied.";
		return "FAILURE:This server keeps no archived dashboard snapshots.";
	}

	/** The data flowing now: the transfers in progress, the byte counters and the listeners. */
	public static Properties getDataFlowItems(Properties request, String site) {
		Properties p = new Properties();
		Enumeration e = ServerStatus.server_info.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			if (key.indexOf("bytes") >= 0 && ServerStatus.server_info.get(key) instanceof String)
				p.put(key, ServerStatus.server_info.get(key));
		}
		p.put("current_server_uploading_count", "" + ServerStatus.count_users_up());
		p.put("current_server_downloading_count", "" + ServerStatus.count_users_down());
		p.put("server_list", listenerStates());
		return p;
	}

	/** The Prometheus text of the metrics exporter, where the Monitoring licence is in force (as GET /metrics). */
	public static String prometheusMetrics(Properties request, String site) {
		if (!Licensing.has(Feature.MONITORING))
			return "FAILURE:" + Licensing.refused(Feature.MONITORING, "Prometheus metrics");
		try {
			return branevik.server.metrics.PrometheusExporter.render();
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			return "# The metrics could not be made: " + e + "\n";
		}
	}

	/** The job engine's settings: those of the jobs preference section. */
	public static Properties getJobsSettings(Properties request, String site) {
		Properties p = new Properties();
		Enumeration e = ServerStatus.server_settings.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			if ("jobs".equals(com.branevik.rbac.Catalog.get().prefSection(key)))
				p.put(key, ServerStatus.server_settings.get(key));
		}
		return p;
	}

	/** The agents this server has a ready job engine for, from the orchestrator (JobHost): a row an agent with its name. */
	public static Vector getAgentList(Properties request) {
		Vector v = new Vector();
		java.util.List names = JobHost.agentEnginesReady();
		for (int x = 0; x < names.size(); x++) {
			Properties p = new Properties();
			p.put("name", names.get(x).toString());
			v.addElement(p);
		}
		return v;
	}

	/**
	 * Saves a job whose settings role-based access has already allowed (the approval of a job):
	 * as addJob, without asking the site flags again. Answers SUCCESS or FAILURE:why.
	 */
	public static String writeOutJobConfig(Properties job, String site, Properties request, String name) {
		Properties r = (Properties) request.clone();
		try {
			r.put("name", Common.url_encode(name));
			r.put("data", Common.url_encode(Common.getXMLString(job, "job", null)));
		} catch (Exception e) {
			return "FAILURE:" + e.getMessage();
		}
		Actor prior = Current.bind(null); // allowed already: the save keeps the record it carries
		try {
			return "" + addJob(r, "(CONNECT)", true);
		} finally {
			Current.restore(prior);
		}
	}

	// ---- plugins and folders ----

	/**
	 * Makes the local folder name in the folder path (request values as PluginTools and the page
	 * send them): SUCCESS, or FAILURE: why. replicate is kept for the callers that ask the other
	 * servers to do the same; this server's folder is made here.
	 */
	public static String newFolder(Properties request, String site, boolean replicate) {
		if (!checkRole("newFolder", site, null))
			return "FAILURE:Access Denied.";
		String name = Common.dots(request.getProperty("name", "")).trim();
		String path = request.getProperty("path", "");
		if (name.equals(""))
			return "FAILURE:A folder needs a name.";
		File_S f = new File_S(path + (path.endsWith("/") ? "" : "/") + name);
		if (f.isDirectory() || f.mkdirs())
			return "SUCCESS";
		return "FAILURE:The folder " + f.getPath() + " could not be made.";
	}

	/**
	 * Calls a method of a running plugin (pluginName, pluginSubItem, method) with the request: the
	 * method's answer as text, or Error: why.
	 */
	public static String pluginMethodCall(Properties request, String site) {
		String name = request.getProperty("pluginName", "");
		Object plugin = Common.getPlugin(name, null, request.getProperty("pluginSubItem", ""));
		if (plugin == null)
			return "Error: the plugin " + name + " is not running.";
		try {
			return String.valueOf(plugin.getClass().getMethod(request.getProperty("method", ""), Properties.class).invoke(plugin, request));
		} catch (java.lang.reflect.InvocationTargetException e) {
			return "Error: " + e.getCause();
		} catch (Exception e) {
			return "Error: " + e;
		}
	}

	// ---- job folders, runs and the jobs dashboard ----

	/** The folder under jobs/ that the request value names, null when it leaves jobs/. */
	static File_S jobsSubFolder(Properties request, String key) {
		String path = Common.dots(decode(request, key)).replace('\\', '/').trim();
		while (path.startsWith("/"))
			path = path.substring(1);
		return path.equals("") ? null : new File_S(JobScheduler.jobsFolder() + path);
	}

	/** Sets the keys of the job fragment (job_fragment, XML) on each job of job_list (names split by ;). */
	public static Object addToJobs(Properties request, String site) {
		if (!checkRole("addToJobs", site, null))
			return "FAILURE:Access Denied.";
		try {
			Object o = Common.readXMLObject(new ByteArrayInputStream(decode(request, "job_fragment").getBytes("UTF8")));
			if (!(o instanceof Properties))
				return "FAILURE:The keys to set could not be read.";
			Properties fragment = (Properties) o;
			fragment.remove("scheduleName");
			fragment.remove("id");
			String[] names = decode(request, "job_list").split(";");
			for (int x = 0; x < names.length; x++)
				if (!new File_S(jobFolder(names[x]).getPath() + "/job.XML").exists())
					return "FAILURE:Job " + names[x] + " not found.";
			for (int x = 0; x < names.length; x++) {
				String path = jobFolder(names[x]).getPath() + "/job.XML";
				synchronized (JobFilesHandler.writeLock(path)) {
					Object job = JobFilesHandler.readXMLObject(path);
					if (!(job instanceof Properties))
						return "FAILURE:Job " + names[x] + " could not be read.";
					((Properties) job).putAll(fragment);
					JobFilesHandler.writeXMLObject(path, job, "job");
				}
				last_job_list_cache.remove(jobFolder(names[x]).getPath());
			}
			JobScheduler.cacheJobs();
			Log.log("SERVER", 0, "Jobs " + decode(request, "job_list") + " changed by " + request.getProperty("calling_user", "") + ".");
			replicate("addToJobs", request, site);
			return "SUCCESS";
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			return "FAILURE:" + e.getMessage();
		}
	}

	/** Makes the folder item_name under jobs/. */
	public static Object makedirJob(Properties request, String site, boolean replicate) {
		if (!checkRole("makedirJob", site, null))
			return "FAILURE:Access Denied.";
		File_S f = jobsSubFolder(request, "item_name");
		if (f == null || !f.isDirectory() && !f.mkdirs())
			return "FAILURE:The folder could not be made.";
		if (replicate)
			replicate("makedirJob", request, site);
		return "SUCCESS";
	}

	/** Renames the folder item_name1 under jobs/ to the name item_name2, unless a job in it is running. */
	public static Object renamedirJob(Properties request, String site, boolean replicate) {
		if (!checkRole("makedirJob", site, null))
			return "FAILURE:Access Denied.";
		File_S f = jobsSubFolder(request, "item_name1");
		String name = Common.dots(decode(request, "item_name2")).trim();
		if (f == null || !f.isDirectory())
			return "FAILURE:The folder was not found.";
		if (name.equals("") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
			return "FAILURE:The new name is not a folder name.";
		if (runningIn(f))
			return "FAILURE:A job in the folder is running.";
		File_S dest = new File_S(f.getParent() + "/" + name);
		if (dest.exists() || !f.renameTo(dest))
			return "FAILURE:The folder could not be renamed.";
		last_job_list_cache.clear();
		JobScheduler.cacheJobs();
		if (replicate)
			replicate("renamedirJob", request, site);
		return "SUCCESS";
	}

	/** Deletes the folder item_name1 under jobs/ when no job is in it. */
	public static Object deletedirJob(Properties request, String site, boolean replicate) {
		if (!checkRole("makedirJob", site, null))
			return "FAILURE:Access Denied.";
		File_S f = jobsSubFolder(request, "item_name1");
		if (f == null || !f.isDirectory())
			return "SUCCESS:The folder was not found.";
		Vector jobs = JobScheduler.getJobList(true, f.getPath());
		for (int x = 0; x < jobs.size(); x++)
			if (new File_S(((File_S) jobs.elementAt(x)).getPath() + "/job.XML").exists())
				return "FAILURE:The folder is not empty: it holds jobs.";
		UserTools.deleteTree(f);
		if (replicate)
			replicate("deletedirJob", request, site);
		return "SUCCESS";
	}

	static boolean runningIn(File_S folder) {
		Vector jobs = JobScheduler.getJobList(false);
		for (int x = 0; x < jobs.size(); x++)
			if (((File_S) jobs.elementAt(x)).getPath().startsWith(folder.getPath() + "/") && JobScheduler.jobRunningCount(JobScheduler.jobName((File_S) jobs.elementAt(x)), "") > 0)
				return true;
		return false;
	}

	/** Starts the job scheduleName now: Job Started with its jobid, or ERROR: why. */
	public static String testJobSchedule(Properties request, String site) {
		if (!checkRole("testJobSchedule", site, null))
			return ACCESS_DENIED;
		String name = decode(request, "scheduleName").trim();
		File_S f = jobFolder(name);
		if (name.equals("") || !new File_S(f.getPath() + "/job.XML").exists())
			return "<commandResult><response>ERROR:Job " + Common.url_encode(name) + " not found.</response></commandResult>";
		StringBuffer id = new StringBuffer();
		String r = startJob(f, false, id, null);
		if (!r.equals(""))
			return "<commandResult><response>ERROR:" + Common.url_encode(r) + "</response></commandResult>";
		return "<commandResult><response>Job Started</response><jobid>" + id + "</jobid></commandResult>";
	}

	/** Asks the job engine to cancel, pause, resume (status running) or restart the run job_id. */
	public static Object changeJobStatus(Properties request, String site) {
		if (!checkRole("changeJobStatus", site, null))
			return "FAILURE:Access Denied.";
		com.branevik.job.orch.Orch o = JobBroker.orch;
		if (o == null)
			return "FAILURE:The job engine is not running.";
		String id = decode(request, "job_id"), status = decode(request, "status");
		if (status.equals("restart")) {
			StringBuffer run = new StringBuffer(id);
			String r = startJob(jobFolder(decode(request, "scheduleName")), true, run, null);
			return r.equals("") ? "SUCCESS" : "FAILURE:" + r;
		}
		String what = status.equals("cancelled") ? "cancel" : status.equals("paused") ? "pause" : status.equals("running") ? "resume" : "";
		if (what.equals(""))
			return "FAILURE:Unknown status " + status;
		java.util.Map r = o.command(id, what, "", "", 30000);
		return r != null && Values.s(r, "error").equals("") ? "SUCCESS" : "FAILURE:" + (r == null ? "no answer" : Values.s(r, "error"));
	}

	/** The run job_id as the engine knows it (live, or ended): a list of one, empty when unknown. */
	public static Vector getJobInfo(Properties request, String site) {
		Vector v = new Vector();
		com.branevik.job.orch.Orch o = JobBroker.orch;
		if (!checkRole("getJobInfo", site, null) || o == null)
			return v;
		String id = decode(request, "job_id");
		com.branevik.job.orch.RunRecord r = o.run(id);
		java.util.Map m = r != null ? r.view() : o.endedRun(id);
		if (m != null) {
			Properties p = (Properties) Values.legacy(m);
			Properties settings = new Properties();
			settings.put("scheduleName", p.getProperty("job", ""));
			p.put("settings", settings);
			p.put("log_file", p.getProperty("log", ""));
			v.addElement(p);
		}
		return v;
	}

	/** The runs that ended between start_time and end_time. */
	static java.util.List endedRuns(Properties request) {
		com.branevik.job.orch.Orch o = JobBroker.orch;
		long from = request.getProperty("start_time", "").equals("") ? 0 : Long.parseLong(request.getProperty("start_time").trim());
		long to = request.getProperty("end_time", "").equals("") ? Long.MAX_VALUE : Long.parseLong(request.getProperty("end_time").trim());
		return o == null ? new java.util.ArrayList() : o.ended(from, to);
	}

	/** The runs of the period by outcome: total, completed, errors, cancelled, running, files, bytes. */
	public static Object getDashboardAggregatedStats(Properties request, String site) {
		if (!checkRole("getJobsSummary", site, null))
			return "FAILURE:Access Denied.";
		java.util.List ended = endedRuns(request);
		long completed = 0, errors = 0, cancelled = 0, files = 0, bytes = 0;
		for (int x = 0; x < ended.size(); x++) {
			java.util.Map m = (java.util.Map) ended.get(x);
			String status = Values.s(m, "status");
			if (status.equals("completed"))
				completed++;
			else if (status.equals("cancelled"))
				cancelled++;
			else
				errors++;
			files += Values.n(m, "files", 0);
			bytes += Values.n(m, "bytes", 0);
		}
		Properties p = new Properties();
		p.put("total", "" + ended.size());
		p.put("completed", "" + completed);
		p.put("errors", "" + errors);
		p.put("cancelled", "" + cancelled);
		p.put("running", "" + (JobBroker.orch == null ? 0 : JobBroker.orch.running()));
		p.put("files", "" + files);
		p.put("bytes", "" + bytes);
		return p;
	}

	/** The count jobs with the most runs that did not complete in the period, with that number. */
	public static Object getDashboardFailingJobs(Properties request, String site) {
		return perJob(request, site, true);
	}

	/** The count jobs that moved the most bytes in the period, with their files and bytes. */
	public static Object getDashboardFileTransfers(Properties request, String site) {
		return perJob(request, site, false);
	}

	static Object perJob(Properties request, String site, boolean failing) {
		if (!checkRole("getJobsSummary", site, null))
			return "FAILURE:Access Denied.";
		java.util.List ended = endedRuns(request);
		java.util.LinkedHashMap<String, Properties> jobs = new java.util.LinkedHashMap<String, Properties>();
		for (int x = 0; x < ended.size(); x++) {
			java.util.Map m = (java.util.Map) ended.get(x);
			if (failing && Values.s(m, "status").equals("completed"))
				continue;
			Properties p = jobs.get(Values.s(m, "job"));
			if (p == null) {
				p = new Properties();
				p.put("scheduleName", Values.s(m, "job"));
				jobs.put(Values.s(m, "job"), p);
			}
			p.put("runs", "" + (Long.parseLong(p.getProperty("runs", "0")) + 1));
			p.put("files", "" + (Long.parseLong(p.getProperty("files", "0")) + Values.n(m, "files", 0)));
			p.put("bytes", "" + (Long.parseLong(p.getProperty("bytes", "0")) + Values.n(m, "bytes", 0)));
			if (failing)
				p.put("last_error", Values.s(m, "last_error"));
		}
		Vector v = new Vector(jobs.values());
		final String key = failing ? "runs" : "bytes";
		java.util.Collections.sort(v, (a, b) -> Long.compare(Long.parseLong(((Properties) b).getProperty(key)), Long.parseLong(((Properties) a).getProperty(key))));
		int count = request.getProperty("count", "").equals("") ? 10 : Integer.parseInt(request.getProperty("count").trim());
		while (v.size() > count)
			v.removeElementAt(v.size() - 1);
		return v;
	}

	/** The count jobs saved last, newest first: name and modified. */
	public static Object getDashboardLastModifiedJobs(Properties request, String site) {
		if (!checkRole("getJobsSummary", site, null))
			return "FAILURE:Access Denied.";
		Vector v = new Vector();
		Vector jobs = JobScheduler.getJobList(false);
		for (int x = 0; x < jobs.size(); x++) {
			File_S xml = new File_S(((File_S) jobs.elementAt(x)).getPath() + "/job.XML");
			if (!xml.exists())
				continue;
			Properties p = new Properties();
			p.put("scheduleName", JobScheduler.jobName((File_S) jobs.elementAt(x)));
			p.put("modified", "" + xml.lastModified());
			v.addElement(p);
		}
		java.util.Collections.sort(v, (a, b) -> Long.compare(Long.parseLong(((Properties) b).getProperty("modified")), Long.parseLong(((Properties) a).getProperty("modified"))));
		int count = request.getProperty("count", "").equals("") ? 10 : Integer.parseInt(request.getProperty("count").trim());
		while (v.size() > count)
			v.removeElementAt(v.size() - 1);
		return v;
	}

	/** The connection profiles (users/ConnectionProfiles/name), each with its name and vfs_items; only those whose url is of the request's protocol when it names one. */
	public static Object getConnectionProfiles(Properties request, String site) {
		Vector v = new Vector();
		java.io.File[] f = new java.io.File(System.getProperty("crushmft.users", "./users/") + "ConnectionProfiles/").listFiles();
		for (int x = 0; f != null && x < f.length; x++) {
			Properties p = VRL.loadConnectionProfile(f[x].getName(), false);
			if (p.getProperty("url", "").equals("") || !p.getProperty("url").toLowerCase().startsWith(request.getProperty("protocol", "").toLowerCase()))
				continue;
			Properties row = new Properties();
			row.put("name", f[x].getName());
			row.put("vfs_items", Common.readXMLObject(f[x].getPath() + "/VFS/server"));
			v.addElement(row);
		}
		return v;
	}

	/** Runs the job a plugin names (run_plugin_identifier, "Job:name") with the event's info; waits for its end when track. */
	public static Properties runPluginJob(Properties event, boolean track) throws Exception {
		Properties ev = new Properties();
		ev.put("event_plugin_list", event.getProperty("run_plugin_identifier", ""));
		ev.put("name", event.getProperty("name", ""));
		return JobScheduler.doEventPlugin((Properties) event.get("info"), ev, null, new Vector(), !track);
	}

	// ---- the idle restart and shutdown, the process restart, updates and the Java runtime ----

	/** An answer whose response the callers read as text ("Success", "FAILURE: ..."), without markup in it. */
	static String plain(String text) {
		return "<commandResult><response>" + text.replace('<', '(').replace('>', ')').replace('&', '+') + "</response></commandResult>";
	}

	/** Stops new logins and restarts the server once no transfer and no job runs (ServerStatus checks each second). */
	public static String restartIdle(Properties request, String site) {
		return whenIdle("restartIdle", "restart_when_idle", site);
	}

	/** Stops new logins and shuts the server down once no transfer and no job runs. */
	public static String shutdownIdle(Properties request, String site) {
		return whenIdle("shutdownIdle", "shutdown_when_idle", site);
	}

	static String whenIdle(String command, String flag, String site) {
		if (!checkRole(command, site, null))
			return ACCESS_DENIED;
		ServerStatus.siPUT2("allow_logins", "false");
		ServerStatus.siPUT2(flag, "true");
		Log.log("SERVER", 0, "Logins stopped: " + flag + ".");
		return getRestartShutdownIdleStatus(new Properties(), "(CONNECT)");
	}

	/** Acts on the idle flags once nothing runs: restart, shut down or update. */
	public static void idleTick() {
		boolean restart = ServerStatus.siBG("restart_when_idle"), shutdown = ServerStatus.siBG("shutdown_when_idle"), update = ServerStatus.siBG("update_when_idle");
		if (!(restart || shutdown || update) || ServerStatus.count_users_down() + ServerStatus.count_users_up() > 0 || com.branevik.job.JobBroker.getActiveJobs(false).size() > 0)
			return;
		ServerStatus.siPUT2("restart_when_idle", "false");
		ServerStatus.siPUT2("shutdown_when_idle", "false");
		ServerStatus.siPUT2("update_when_idle", "false");
		if (update) {
			ServerStatus.siPUT2("allow_logins", "true");
			branevik.update.Updater.runUpdate("update when idle", false);
		} else if (shutdown) {
			Log.log("SERVER", 0, "Idle: shutting down.");
			ServerStatus.thisObj.stop_server();
			System.exit(0);
		} else
			restartProcess(new Properties(), "(CONNECT)");
	}

	/** Starts this process again: the listeners stop, a new process with the same command line starts, this one ends. */
	public static String restartProcess(Properties request, String site) {
		if (!checkRole("restartProcess", site, null))
			return ACCESS_DENIED;
		try {
			ProcessHandle.Info info = ProcessHandle.current().info();
			java.util.List<String> cmd = new java.util.ArrayList<String>();
			cmd.add(info.command().orElse("java"));
			cmd.addAll(java.util.Arrays.asList(info.arguments().orElse(new String[0])));
			Log.log("SERVER", 0, "Restarting the process: " + cmd);
			ServerStatus.thisObj.stop_server();
			new ProcessBuilder(cmd).directory(new java.io.File(System.getProperty("user.dir"))).inheritIO().start();
			System.exit(0);
		} catch (Exception e) {
			Log.log("SERVER", 0, e);
			return plain("FAILURE: " + e.getMessage());
		}
		return plain("Success");
	}

	public static String checkForUpdate(Properties request, String site) {
		if (!checkRole("checkForUpdate", site, null))
			return ACCESS_DENIED;
		try {
			branevik.update.Updater.check();
			return plain("Success");
		} catch (Exception e) {
			ServerStatus.siPUT2("update_check_error_message", "" + e.getMessage());
			return plain("FAILURE: " + e.getMessage());
		}
	}

	/** The updater's progress: currentStatus, currentLoc and maximumLoc (bytes). */
	public static String updateNowProgress(Properties request, String site) {
		if (!checkRole("updateNowProgress", site, null))
			return ACCESS_DENIED;
		branevik.update.UpdateState st = branevik.update.Updater.state;
		return "<commandResult><response>Success</response><currentStatus>" + Common.url_encode(st.state + (st.message == null || st.message.equals("") ? "" : ": " + st.message)) + "</currentStatus><currentLoc>" + st.bytesDone + "</currentLoc><maximumLoc>" + st.bytesTotal + "</maximumLoc></commandResult>";
	}

	/** Updates once no transfer and no job runs; logins stop meanwhile. */
	public static String updateIdle(Properties request, String site) {
		return whenIdle("updateIdle", "update_when_idle", site);
	}

	public static String updateNow(Properties request, String site) {
		if (!checkRole("updateNow", site, null))
			return ACCESS_DENIED;
		return plain(branevik.update.Updater.runUpdate(request.getProperty("calling_user", "admin"), false) ? "Success" : "FAILURE: an update runs already");
	}

	public static String cancelUpdateProgress(Properties request, String site) {
		if (!checkRole("cancelUpdateProgress", site, null))
			return ACCESS_DENIED;
		ServerStatus.siPUT2("update_when_idle", "false");
		if (!ServerStatus.siBG("restart_when_idle") && !ServerStatus.siBG("shutdown_when_idle"))
			ServerStatus.siPUT2("allow_logins", "true");
		branevik.update.Updater.cancel();
		return plain("Success");
	}

	public static String updateRollback(Properties request, String site) {
		if (!checkRole("updateRollback", site, null))
			return ACCESS_DENIED;
		try {
			branevik.update.Updater.rollback(request.getProperty("version", ""), request.getProperty("calling_user", "admin"));
			return plain("Success");
		} catch (Exception e) {
			return plain("FAILURE: " + e.getMessage());
		}
	}

	public static String updateClearBad(Properties request, String site) {
		if (!checkRole("updateClearBad", site, null))
			return ACCESS_DENIED;
		try {
			branevik.update.Updater.clearBad(request.getProperty("version", ""));
			return plain("Success");
		} catch (Exception e) {
			return plain("FAILURE: " + e.getMessage());
		}
	}

	/** check: asks for the newest runtime and fetches it; the other actions are not in this build's runtime manager. */
	public static String javaRuntimeRun(Properties request, String site) {
		if (!checkRole("javaRuntimeRun", site, null))
			return ACCESS_DENIED;
		String action = request.getProperty("action", "");
		if (!action.equals("check"))
			return plain("FAILURE: " + action + " is not done by this build's Java runtime manager.");
		final String who = request.getProperty("calling_user", "admin");
		try {
			com.branevik.client.Worker.startWorker(() -> branevik.update.JavaRuntime.checkAndStage(who), "Java runtime check");
		} catch (Exception e) {
			return plain("FAILURE: " + e.getMessage());
		}
		return plain("Success");
	}

	// ---- memory, caches, roots, pins, mail and the prefs backups ----

	public static String forceGC(Properties request, String site) {
		if (!checkRole("system.gc", site, null))
			return "Access Denied.";
		long before = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		System.gc();
		long after = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		return "Success: " + (before - after) / 1024 / 1024 + " MB freed.";
	}

	/** Drops the keystores and the key vault values held in memory; they are read again on their next use. */
	public static String clearCache(Properties request, String site) {
		if (!checkRole("clearCache", site, null))
			return "Access Denied.";
		com.branevik.client.KeyVaultClient.clearCache();
		Log.log("SERVER", 0, "Key caches cleared.");
		return "Success";
	}

	/** The cached directory lookups dropped: this build keeps none. */
	public static int resetLdapCaches() {
		return 0;
	}

	/** Drops the cached values of one key vault profile. */
	public static String clearItemCache(Properties request, String site) {
		if (!checkRole("clearItemCache", site, null))
			return "Access Denied.";
		int n = !request.getProperty("keyvault_profile", "").equals("") && com.branevik.client.KeyVaultClient.clearCache(request.getProperty("keyvault_profile")) ? 1 : 0;
		return "Success: Cleared " + n + " cached item" + (n == 1 ? "" : "s") + ".";
	}

	/** The memory (MB) the server's launcher gives the server (max_server_memory) or the job runners (max_job_memory). */
	public static String setMaxServerMemory(Properties request, String site) {
		return setMemory("setMaxServerMemory", "max_server_memory", request, site);
	}

	public static String setMaxJobMemory(Properties request, String site) {
		return setMemory("setMaxJobMemory", "max_job_memory", request, site);
	}

	static String setMemory(String command, String key, Properties request, String site) {
		if (!checkRole(command, site, null))
			return ACCESS_DENIED;
		ServerStatus.server_settings.put(key, "" + Long.parseLong(request.getProperty("memory", "0").trim()));
		ServerStatus.thisObj.save_server_settings(true);
		return plain("Success");
	}

	/** The server's root and the users' root. */
	public static Properties getServerRoots(Properties request, String site, SessionCrush s) {
		Properties p = new Properties();
		p.put("server.root", new java.io.File(System.getProperty("crushmft.home", "./")).getAbsolutePath() + "/");
		p.put("user.root", new java.io.File(System.getProperty("crushmft.users", "./users/")).getAbsolutePath() + "/");
		return p;
	}

	/** The certificate pin file: whether it exists and its text. */
	public static String getCertPins(Properties request, String site) throws Exception {
		if (!checkRole("getCertPins", site, null))
			return ACCESS_DENIED;
		java.io.File f = new java.io.File(com.branevik.client.CertPinStore.path());
		String text = f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF8") : "";
		return "<commandResult><response>OK</response><exists>" + f.exists() + "</exists><contents>" + Common.url_encode(text) + "</contents></commandResult>";
	}

	/** Mails a user his password: to user_email, with emailSubject and emailBody (or the defaults), the user's fields filled in. */
	public static String sendPassEmail(Properties request, SessionCrush s, String site) {
		if (!checkRole("sendPassEmail", site, null))
			return ACCESS_DENIED;
		Properties user = new Properties();
		user.put("user_name", decode(request, "user_name"));
		user.put("user_pass", decode(request, "user_pass"));
		user.put("user_first_name", decode(request, "user_first_name"));
		user.put("user_last_name", decode(request, "user_last_name"));
		Properties mail = new Properties();
		mail.put("to", decode(request, "user_email"));
		mail.put("subject", ServerStatus.change_vars_to_values_static(decode(request, "emailSubject").equals("") ? "Your account" : decode(request, "emailSubject"), user, user, null));
		mail.put("body", ServerStatus.change_vars_to_values_static(decode(request, "emailBody").equals("") ? "Username: {user_name}\nPassword: {user_pass}" : decode(request, "emailBody"), user, user, null));
		return response(ServerStatus.thisObj.sendEmail(mail));
	}

	/** Sends an event's mail now: email_to, email_from, email_cc, email_bcc, email_subject, email_body. */
	public static String sendEventEmail(Properties request, String site, SessionCrush s) {
		if (!checkRole("sendEventEmail", site, null))
			return ACCESS_DENIED;
		Properties mail = new Properties();
		mail.put("to", decode(request, "email_to"));
		if (!decode(request, "email_from").equals(""))
			mail.put("from", decode(request, "email_from"));
		mail.put("cc", decode(request, "email_cc"));
		mail.put("bcc", decode(request, "email_bcc"));
		mail.put("subject", decode(request, "email_subject"));
		mail.put("body", decode(request, "email_body"));
		String r = ServerStatus.thisObj.sendEmail(mail);
		return response(r.startsWith("SUCCESS") ? "SUCCESS" : "ERROR: " + r);
	}

	/** Why this caller may not make a login token for g/u: a limited admin makes one only for a user of his own without admin rights. */
	public static String loginTokenRefusal(Properties request, String site, SessionCrush s, String g, String u) {
		if (site.indexOf("(CONNECT)") >= 0)
			return null;
		if (site.indexOf("(USER_ADMIN)") < 0)
			return "the caller is no user admin";
		Properties user = UserTools.ut.getUser(g, u, true);
		if (user == null)
			return "there is no such user";
		String target = user.getProperty("site", "").toUpperCase();
		if (target.indexOf("(CONNECT)") >= 0 || target.indexOf("(USER_ADMIN)") >= 0 || target.indexOf("(SERVER_EDIT)") >= 0)
			return "the user has admin rights";
		return null;
	}

	/** A login token made by the CrushSSO plugin; "null" when the plugin is not running. */
	public static String generateLoginToken(Properties request, String site) {
		if (!checkRole("generateToken", site, null))
			return ACCESS_DENIED;
		if (Common.getPlugin("CrushSSO", null, request.getProperty("pluginSubItem", "")) == null)
			return response("null");
		Properties call = (Properties) request.clone();
		call.put("pluginName", "CrushSSO");
		call.put("method", "generateToken");
		return response(pluginMethodCall(call, site));
	}

	/** Prefs backup index as it was saved (backup/prefs<index>.XML), or null. */
	public static Properties backupPrefs(int index) {
		Object o = Common.readXMLObject(System.getProperty("crushmft.backup") + "backup/prefs" + index + ".XML");
		return o instanceof Properties ? (Properties) o : null;
	}

	/** Puts backup backup_id in place of the settings and starts the listeners anew. */
	public static String restorePrefs(Properties request, String site) {
		if (!checkRole("restorePrefs", site, null))
			return ACCESS_DENIED;
		Properties backup = backupPrefs(Integer.parseInt(request.getProperty("backup_id", "-1")));
		if (backup == null)
			return response("FAILURE: the backup cannot be read.");
		ServerStatus.server_settings.putAll(backup);
		ServerStatus.thisObj.save_server_settings(true);
		ServerStatus.thisObj.restart_branevik();
		return response("SUCCESS");
	}

	/**
	 * Saves (or with type delete or rename, deletes or renames) the connection profile name where its readers find it
	 * (VRL.loadConnectionProfile, Task): users/ConnectionProfiles/name/, its vfs_items in VFS/server beside user.XML (its user settings, none at first).
	 */
	public static String saveConnectionProfile(Properties request, String site) throws Exception {
		if (!checkRole("saveConnectionProfile", site, null))
			return "Access Denied.";
		String name = Common.dots(decode(request, "name")).trim(), type = request.getProperty("type", "save");
		if (name.equals(""))
			return "A profile needs a name.";
		java.io.File folder = new java.io.File(System.getProperty("crushmft.users", "./users/") + "ConnectionProfiles/" + name);
		if (type.equals("delete")) {
			UserTools.deleteTree(folder);
			return "Success";
		}
		if (type.equals("rename")) {
			java.io.File to = new java.io.File(folder.getParentFile(), Common.dots(decode(request, "newName")).trim());
			if (!folder.renameTo(to))
				return "The profile could not be renamed.";
			if (request.getProperty("vfs_items", "").equals(""))
				return "Success";
			folder = to;
		}
		Object items = Common.readXMLObject(new java.io.ByteArrayInputStream(decode(request, "vfs_items").getBytes("UTF8")));
		new java.io.File(folder, "VFS").mkdirs();
		Common.writeXMLObject(folder.getPath() + "/VFS/server", items instanceof Vector ? items : new Vector(), "VFS");
		if (!new java.io.File(folder, "user.XML").exists())
			Common.writeXMLObject(folder.getPath() + "/user.XML", new Properties(), "user");
		return "Success";
	}

	// ---- the server's folders, the debug bundle and the PGP and GeoIP tests ----

	/** The folder path (URL-encoded) of the server's disk (file_mode server) or of the users' folder (user): its items, or an error. */
	public static Properties getAdminXMLListing(Properties request, SessionCrush s, String site) {
		Properties out = new Properties();
		String path = Common.dots(decode(request, "path").replace('\\', '/'));
		if (!path.endsWith("/"))
			path += "/";
		String base = request.getProperty("file_mode", "server").equals("user") ? new java.io.File(System.getProperty("crushmft.users", "./users/")).getAbsolutePath() : "";
		out.put("path", path);
		java.io.File[] list;
		try {
			list = ServerFolders.list(ServerFolders.realFolder(base + path, base.equals("")), base.equals(""));
		} catch (ServerFolders.ListingException e) {
			out.put("error", e.getMessage());
			return out;
		}
		Vector v = new Vector();
		for (int x = 0; x < list.length; x++) {
			Properties p = new Properties();
			p.put("name", list[x].getName());
			p.put("path", path);
			p.put("type", list[x].isDirectory() ? "DIR" : "FILE");
			p.put("size", "" + (list[x].isDirectory() ? 0 : list[x].length()));
			p.put("modified", "" + list[x].lastModified());
			v.addElement(p);
		}
		out.put("listing", v);
		return out;
	}

	/**
	 * A debug bundle (a zip of threads thread dumps three seconds apart, server_info and the end of the
	 * log) written to the request's outputstream; with send, to the vendor's support, which this build
	 * has no address for, so it is kept in the logs folder and its path answered.
	 */
	public static String upload_debug_info(Properties request, String site) {
		if (!checkRole("upload_debug_info", site, null))
			return "Access Denied.";
		try {
			java.io.OutputStream target = (java.io.OutputStream) request.get("outputstream");
			java.io.File kept = null;
			if (target == null) {
				kept = new java.io.File(new java.io.File(ServerStatus.SG("log_location")).getAbsoluteFile().getParentFile(), "debug_" + System.currentTimeMillis() + ".zip");
				target = new java.io.FileOutputStream(kept);
			}
			try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(target)) {
				int threads = Math.max(1, Integer.parseInt(request.getProperty("threads", "1")));
				for (int x = 0; x < threads; x++) {
					if (x > 0)
						Thread.sleep(3000);
					zip.putNextEntry(new java.util.zip.ZipEntry("threads_" + x + ".txt"));
					zip.write(dumpStack(request, site).getBytes("UTF8"));
				}
				zip.putNextEntry(new java.util.zip.ZipEntry("server_info.txt"));
				zip.write(getStatHistory(request).getBytes("UTF8"));
				java.io.File log = new java.io.File(ServerStatus.SG("log_location"));
				if (log.exists()) {
					zip.putNextEntry(new java.util.zip.ZipEntry("server.log"));
					try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(log, "r")) {
						long start = Math.max(0, raf.length() - 10 * 1024 * 1024);
						byte[] b = new byte[(int) (raf.length() - start)];
						raf.seek(start);
						raf.readFully(b);
						zip.write(b);
					}
				}
			}
			return kept == null ? "Success" : kept.getPath();
		} catch (Exception e) {
			Log.log("SERVER", 0, e);
			return "ERROR: " + e.getMessage();
		}
	}

	static java.io.InputStream keyStream(String key) throws Exception {
		return new java.io.File(key).isFile() ? new java.io.FileInputStream(key) : new ByteArrayInputStream(key.getBytes("UTF8"));
	}

	/** Encrypts a test text with publicKey and decrypts it with privateKey and privateKeyPass (keys as files or text; a passphrase alone for PBE). */
	public static String testPGP(Properties request, String site) {
		if (!checkRole("testPGP", site, null))
			return ACCESS_DENIED;
		try {
			String pub = decode(request, "publicKey"), priv = decode(request, "privateKey"), pass = request.getProperty("privateKeyPass", "");
			byte[] text = ("PGP test " + System.currentTimeMillis()).getBytes("UTF8");
			com.branevik.utils.pgp.PGPLib pgp = new com.branevik.utils.pgp.PGPLib();
			java.io.ByteArrayOutputStream enc = new java.io.ByteArrayOutputStream(), dec = new java.io.ByteArrayOutputStream();
			if (pub.equals("") && priv.equals("")) {
				pgp.encryptStreamPBE(new ByteArrayInputStream(text), "test.txt", pass, enc, true, true);
				pgp.decryptStreamPBE(new ByteArrayInputStream(enc.toByteArray()), pass, dec);
			} else {
				try (java.io.InputStream pubIn = keyStream(pub); java.io.InputStream privIn = keyStream(priv)) {
					pgp.encryptStream(new ByteArrayInputStream(text), "test.txt", pubIn, enc, true, true);
					pgp.decryptStream(new ByteArrayInputStream(enc.toByteArray()), privIn, pass, dec);
				}
			}
			return plain(java.util.Arrays.equals(text, dec.toByteArray()) ? "SUCCESS" : "FAILURE: the text decrypted differs from the one encrypted.");
		} catch (Exception e) {
			return plain("FAILURE: " + e.getMessage());
		}
	}

	/** The country of an IP through the GeoIP service; this build has none unless crushmft.geoip_access_key names one. */
	public static String testGeoIP(Properties request, String site) {
		if (!checkRole("testGeoIP", site, null))
			return "Access Denied.";
		if (System.getProperty("crushmft.geoip_access_key", "").equals(""))
			return response("ERROR: No GeoIP service is set up on this server (crushmft.geoip_access_key).");
		return response("ERROR: This build has no GeoIP client for " + request.getProperty("ip", "") + ".");
	}

	// ---- user versions, deleted users, settings search, blocked usernames ----

	/** The kept versions of a user (user_versions: one Properties per zip, keyed by its file name). */
	public static Properties getUserVersions(Properties request) {
		String name = decode(request, "username");
		Vector v = new Vector();
		java.io.File[] list = new java.io.File(UserTools.backupFolder(decode(request, "serverGroup"))).listFiles();
		for (int x = 0; list != null && x < list.length; x++)
			if (list[x].getName().startsWith(name + "-") && list[x].getName().endsWith(".zip")) {
				Properties p = new Properties();
				p.put(list[x].getName(), "" + list[x].length());
				v.addElement(p);
			}
		Properties out = new Properties();
		out.put("user_versions", v);
		return out;
	}

	/** The users of the group that have kept versions and no longer exist (deleted_users: name -> newest version). */
	public static Properties getDeletedUsers(Properties request) {
		String group = decode(request, "serverGroup");
		Properties newest = new Properties();
		java.io.File[] list = new java.io.File(UserTools.backupFolder(group)).listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			String f = list[x].getName();
			if (!f.endsWith(".zip") || f.lastIndexOf('-') < 0)
				continue;
			String name = f.substring(0, f.lastIndexOf('-'));
			if (UserTools.ut.getUser(group, name, false) == null && (newest.getProperty(name) == null || list[x].lastModified() > new java.io.File(list[x].getParentFile(), newest.getProperty(name)).lastModified()))
				newest.put(name, f);
		}
		Vector v = new Vector();
		if (newest.size() > 0)
			v.addElement(newest);
		Properties out = new Properties();
		out.put("deleted_users", v);
		return out;
	}

	/** The users of the group (those the caller may view) with a setting whose name or value holds search_text: each with username and those settings. */
	public static Properties searchUserSettings(Properties request, String site, SessionCrush s) {
		String group = request.getProperty("serverGroup", ""), text = decode(request, "search_text").toLowerCase();
		Vector v = new Vector();
		java.io.File[] users = new java.io.File(UserTools.usersFolder() + Common.dots(group) + "/").listFiles();
		for (int x = 0; users != null && x < users.length; x++) {
			Properties u = UserTools.ut.getUser(group, users[x].getName(), false);
			if (u == null)
				continue;
			Properties found = new Properties();
			for (Object k : u.keySet())
				if (u.get(k) instanceof String && !k.equals("password") && (k.toString().toLowerCase().indexOf(text) >= 0 || u.getProperty(k.toString()).toLowerCase().indexOf(text) >= 0))
					found.put(k, u.get(k));
			if (found.size() > 0) {
				found.put("username", u.getProperty("username", users[x].getName()));
				v.addElement(found);
			}
		}
		Properties out = new Properties();
		out.put("user_settings_list", branevik.rbac.RbacFilter.rows(group, v, "username", "users.user.view"));
		return out;
	}

	/** A folder's items as a listing answer. */
	public static Properties getListingInfo(Vector listing, String path) {
		Properties out = new Properties();
		out.put("path", path);
		out.put("listing", listing);
		return out;
	}

	/**
	 * Logs in to the request's url, with its other values as the client's settings, lists its path
	 * and logs out: Success, or ERROR: why.
	 */
	public static String testURL(Properties request) {
		String url = decode(request, "url");
		String tkey = "crushmft.isTestCall" + Thread.currentThread().getId();
		System.getProperties().put(tkey, "true");
		try {
			GenericClient c = com.branevik.client.Common.getClient(com.branevik.client.Common.getBaseUrl(url), "test", null);
			try {
				for (Object k : request.keySet())
					if (request.get(k) instanceof String && !k.toString().matches("(?i)url|command|c2f|type|encrypted|instance|calling_user"))
						c.setConfig(k.toString(), decode(request, k.toString()));
				VRL vrl = new VRL(url);
				c.login(vrl.getUsername(), vrl.getPassword(), null);
				c.list(vrl.getPath(), new Vector());
				c.logout();
			} finally {
				c.close();
			}
			return "Success";
		} catch (Exception e) {
			return "ERROR: " + e;
		} finally {
			System.getProperties().remove(tkey);
		}
	}

	/** The listener of the type on the port, or null. */
	static Properties listenerOnPort(String port, String type) {
		Vector list = ServerStatus.VG("server_list");
		for (int x = 0; list != null && x < list.size(); x++)
			if (list.elementAt(x) instanceof Properties && ((Properties) list.elementAt(x)).getProperty("port", "").equals(port) && ((Properties) list.elementAt(x)).getProperty("serverType", "").equalsIgnoreCase(type))
				return (Properties) list.elementAt(x);
		return null;
	}

	/** Reloads the user (username of serverGroup) into memory: Success, or FAILURE when there is no such user. */
	public static String refreshUser(Properties request, SessionCrush s) {
		String g = group(request, s), name = decode(request, "username").trim();
		if (UserTools.ut.getUser(g, name, false) == null)
			return "FAILURE:There is no user " + name + " in " + g + ".";
		UserTools.ut.forceMemoryReload(name);
		return "Success";
	}

	/** A folder (path) of the VFS of the user (username of serverGroup): its items with their privileges, or FAILURE:why. */
	public static Object getUserXMLListing(Properties request, SessionCrush s) throws Exception {
		String g = group(request, s), name = decode(request, "username").trim(), path = decode(request, "path");
		if (path.equals(""))
			path = "/";
		if (!path.endsWith("/"))
			path += "/";
		if (!path.startsWith("/") || path.indexOf("..") >= 0 || path.indexOf('\\') >= 0)
			return "FAILURE:The path must be a folder of the user's VFS, such as /.";
		if (UserTools.ut.getUser(g, name, false) == null)
			return "FAILURE:There is no user " + name + " in " + g + ".";
		VFS vfs = UserTools.ut.getVFS(g, name);
		Vector raw = vfs == null ? new Vector() : UserTools.ut.get_virtual_list_fake(vfs, Common.dots(path), g, null);
		if (raw.size() > 0 && raw.elementAt(0) instanceof String)
			return "FAILURE:" + raw.elementAt(0);
		Properties listing = getListingInfo(raw, path);
		if (vfs != null)
			listing.put("privs", vfs.getPriv(path));
		return listing;
	}

	/** The password (with type, else the server's password_encryption) as the server stores it, or FAILURE when it cannot make that type. */
	public static String encryptPassword(Properties request) {
		String pass = decode(request, "password"), type = decode(request, "type").trim();
		if (pass.equals(""))
			return "FAILURE:There is no password to encrypt.";
		String hash = hashPassword(pass, type);
		return hash == null || hash.equals("") || hash.equals(pass) ? "FAILURE:The server cannot store a password as " + type + "." : hash;
	}

	/**
	 * A PGP file key pair (name, size 2048, 3072 or 4096 bits, days 0 for no expiry, common_name) made in
	 * the server's key folder, with use the server's file encryption key: the public key's path, or FAILURE:why.
	 */
	public static String generateFileKey(Properties request) {
		String name = decode(request, "name").trim(), cn = decode(request, "common_name").trim();
		if (name.equals(""))
			name = "files";
		try {
			int size = Integer.parseInt(decode(request, "size").trim().equals("") ? "4096" : decode(request, "size").trim());
			int days = Integer.parseInt(decode(request, "days").trim().equals("") ? "0" : decode(request, "days").trim());
			if (!name.matches("[A-Za-z0-9][A-Za-z0-9_\\-]{0,63}") || size != 2048 && size != 3072 && size != 4096 || days < 0 || days > 36500 || cn.length() > 200 || cn.indexOf('<') >= 0)
				throw new NumberFormatException();
			if (new File_S(branevik.api.ApiServerMore.FILE_KEYS + name + ".key").exists() || new File_S(branevik.api.ApiServerMore.FILE_KEYS + name + ".pub").exists())
				return "FAILURE:There is a file key " + name + " already.";
			String[] paths = branevik.api.ApiServerMore.makeFileKey(name, size, days, cn.equals("") ? "File encryption " + name : cn, decode(request, "use").equals("true"));
			Log.log("SERVER", 0, "File key " + name + " made.");
			return paths[0];
		} catch (NumberFormatException e) {
			return "FAILURE:name is 1 to 64 letters, digits, _ and -; size 2048, 3072 or 4096; days 0 to 36500; common_name up to 200 characters.";
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			return "FAILURE:" + e.getMessage();
		}
	}

	/** Each item of a user's VFS tried: its url reached and listed, or why not. */
	public static Vector testAllVFSOfUser(Properties request, String site) throws Exception {
		Vector results = new Vector();
		Properties virtual = UserTools.ut.getVirtualVFS(request.getProperty("serverGroup", ""), request.getProperty("username", ""));
		for (Object k : virtual == null ? new Vector() : new Vector(virtual.keySet())) {
			if (!(virtual.get(k) instanceof Properties) || !(((Properties) virtual.get(k)).get("vItems") instanceof Vector))
				continue;
			Vector items = (Vector) ((Properties) virtual.get(k)).get("vItems");
			for (int x = 0; x < items.size(); x++) {
				String url = ((Properties) items.elementAt(x)).getProperty("url", "");
				Properties r = new Properties();
				r.put("path", k.toString());
				r.put("url", url);
				try {
					com.branevik.client.GenericClient c = com.branevik.client.Common.getClient(url, "TEST:", new Vector());
					try {
						com.branevik.client.VRL vrl = new com.branevik.client.VRL(url);
						c.login(vrl.getUsername(), vrl.getPassword(), "");
						c.list(vrl.getPath(), new Vector());
						c.logout();
					} finally {
						c.close();
					}
					r.put("result", "OK");
				} catch (Exception e) {
					r.put("result", "ERROR: " + e.getMessage());
				}
				results.addElement(r);
			}
		}
		return results;
	}

	/** The blocked usernames: a line "ATTEMPT:name:when" each (blocked_usernames of server_info). */
	public static String getBlockedUsernames(Properties request, String site) {
		if (!checkRole("getBlockedUsernames", site, null))
			return ACCESS_DENIED;
		StringBuffer sb = new StringBuffer();
		for (Object line : blockedUsernames().values())
			sb.append(line).append("\r\n");
		return "<commandResult><response>" + sb.toString().replace("<", "").replace("&", "") + "</response></commandResult>";
	}

	static Properties blockedUsernames() {
		Object o = ServerStatus.server_info.get("blocked_usernames");
		if (!(o instanceof Properties)) {
			o = new Properties();
			ServerStatus.server_info.put("blocked_usernames", o);
		}
		return (Properties) o;
	}

	/** Whether logins of the username are refused. */
	public static boolean usernameBlocked(String name) {
		return name != null && blockedUsernames().containsKey(name.toLowerCase());
	}

	public static String blockUsername(Properties request, String site) {
		if (!checkRole("blockUsername", site, null))
			return ACCESS_DENIED;
		String name = decode(request, "username").trim();
		blockedUsernames().put(name.toLowerCase(), "ATTEMPT:" + name + ":blocked by " + request.getProperty("calling_user", "an admin") + " " + new java.util.Date());
		Log.log("SERVER", 0, "Username blocked: " + name);
		return "<commandResult><response>SUCCESS</response></commandResult>";
	}

	public static String unblockUsername(Properties request, String site) {
		if (!checkRole("unblockUsername", site, null))
			return ACCESS_DENIED;
		String name = decode(request, "username").trim();
		blockedUsernames().remove(name.toLowerCase());
		Log.log("SERVER", 0, "Username unblocked: " + name);
		return "<commandResult><response>SUCCESS</response></commandResult>";
	}

	// ---- share links (temp accounts) ----
	// A share is a folder of temp_accounts_path/accounts/ named u=<id>,,p=<password>,,m=<owner>,,ex=<MMddyyyyHHmm>, holding
	// INFO.XML (its settings: U, P, M, EX, expire, created, paths, ...), VFS.XML (its privileges) and VFS/ (an item file
	// per shared item, a vector with its url, as a user's VFS has); files copied into a share live in
	// temp_accounts_path/storage/<id>/.

	static final String SHARE_DONE = "<commandResult><response>Success.</response></commandResult>";

	static String sharesRoot() {
		String p = ServerStatus.SG("temp_accounts_path");
		return (p.equals("") ? "./TempAccounts/" : p.endsWith("/") ? p : p + "/");
	}

	static String shareToken(String folder, String key) {
		String[] tokens = folder.split(",,");
		for (int x = 0; x < tokens.length; x++)
			if (tokens[x].startsWith(key + "="))
				return tokens[x].substring(key.length() + 1);
		return "";
	}

	/** The share's folder named by the request (tempaccount_folder, else found by tempaccount_user), or null. */
	static java.io.File shareFolder(Properties request) {
		String folder = request.getProperty("tempaccount_folder", "");
		if (!folder.equals("") && folder.indexOf('/') < 0 && folder.indexOf('\\') < 0 && !folder.equals("..") && new java.io.File(sharesRoot() + "accounts/" + folder).isDirectory())
			return new java.io.File(sharesRoot() + "accounts/" + folder);
		java.io.File[] list = new java.io.File(sharesRoot() + "accounts/").listFiles();
		for (int x = 0; list != null && x < list.length; x++)
			if (shareToken(list[x].getName(), "u").equals(request.getProperty("tempaccount_user", request.getProperty("tempUsername", "~"))))
				return list[x];
		return null;
	}

	/** Every share: tempaccount_user, tempaccount_pass, tempaccount_folder and its info. */
	public static String getTempAccounts(Properties request, String site) throws Exception {
		if (!checkRole("getTempAccounts", site, null))
			return ACCESS_DENIED;
		Vector v = new Vector();
		java.io.File[] list = new java.io.File(sharesRoot() + "accounts/").listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			Object info = Common.readXMLObject(new java.io.File(list[x], "INFO.XML").getPath());
			if (!(info instanceof Properties))
				continue;
			Properties p = new Properties();
			p.put("tempaccount_user", shareToken(list[x].getName(), "u"));
			p.put("tempaccount_pass", shareToken(list[x].getName(), "p"));
			p.put("tempaccount_folder", list[x].getName());
			p.put("info", info);
			v.addElement(p);
		}
		return Common.getXMLString(v, "temp_accounts", false);
	}

	/** The items of a share: fileNames and their realUrls. */
	public static String getTempAccountFiles(Properties request, String site) throws Exception {
		if (!checkRole("getTempAccountFiles", site, null))
			return ACCESS_DENIED;
		java.io.File folder = shareFolder(request);
		if (folder == null)
			return response("ERROR: there is no such share.");
		Vector names = new Vector(), urls = new Vector();
		java.io.File[] items = new java.io.File(folder, "VFS").listFiles();
		for (int x = 0; items != null && x < items.length; x++) {
			Object o = Common.readXMLObject(items[x].getPath());
			names.addElement(items[x].getName());
			urls.addElement(o instanceof Vector && ((Vector) o).size() > 0 ? ((Properties) ((Vector) o).elementAt(0)).getProperty("url", "") : "");
		}
		Properties p = new Properties();
		p.put("fileNames", names);
		p.put("realUrls", urls);
		return Common.getXMLString(p, "temp_accounts_files", false);
	}

	/** Writes a share's settings (info, XML) and privileges (permissions, XML); a new end (expire) renames its folder. */
	public static String addTempAccount(Properties request, String site) throws Exception {
		if (!checkRole("addTempAccount", site, null))
			return ACCESS_DENIED;
		java.io.File folder = shareFolder(request);
		if (folder == null)
			return response("ERROR: there is no such share.");
		Object info = Common.readXMLObject(new ByteArrayInputStream(decode(request, "info").getBytes("UTF8")));
		Object perms = Common.readXMLObject(new ByteArrayInputStream(decode(request, "permissions").getBytes("UTF8")));
		if (!(info instanceof Properties))
			return response("ERROR: the share's settings could not be read.");
		Properties in = (Properties) info;
		Object stored = Common.readXMLObject(new java.io.File(folder, "INFO.XML").getPath());
		String why = ShareNotify.fromAdmin(in, stored instanceof Properties ? (Properties) stored : null);
		if (why != null)
			return response("ERROR: " + why);
		if (!in.getProperty("expire", "").equals("")) {
			java.util.Date end = null;
			for (String f : new String[] { "MM/dd/yyyy hh:mm aa", "MM/dd/yyyy HH:mm" })
				try {
					end = end != null ? end : new java.text.SimpleDateFormat(f, java.util.Locale.US).parse(in.getProperty("expire"));
				} catch (Exception e) {
				}
			if (end == null)
				return response("ERROR: the end " + in.getProperty("expire") + " cannot be read.");
			in.put("EX", new java.text.SimpleDateFormat("MMddyyyyHHmm", java.util.Locale.US).format(end));
			String name = folder.getName().replaceAll(",,ex=[0-9]*", "") + ",,ex=" + in.getProperty("EX");
			java.io.File renamed = new java.io.File(folder.getParentFile(), name);
			if (!renamed.equals(folder) && folder.renameTo(renamed))
				folder = renamed;
		}
		Common.writeXMLObject(new java.io.File(folder, "INFO.XML").getPath(), in, "INFO");
		if (perms instanceof Properties)
			Common.writeXMLObject(new java.io.File(folder, "VFS.XML").getPath(), perms, "VFS");
		return SHARE_DONE;
	}

	/** Deletes a share with the files copied into it. */
	public static String removeTempAccount(Properties request, String site) {
		if (!checkRole("removeTempAccount", site, null))
			return ACCESS_DENIED;
		java.io.File folder = shareFolder(request);
		if (folder == null)
			return response("ERROR: there is no such share.");
		UserTools.deleteTree(new java.io.File(sharesRoot() + "storage/" + shareToken(folder.getName(), "u")));
		UserTools.deleteTree(folder);
		return SHARE_DONE;
	}

	/** Takes the item tempaccount_file off a share (and its copy out of the share's storage). */
	public static String removeTempAccountFile(Properties request, String site) {
		if (!checkRole("removeTempAccountFile", site, null))
			return ACCESS_DENIED;
		java.io.File folder = shareFolder(request);
		String name = request.getProperty("tempaccount_file", "");
		if (folder == null || name.equals("") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.equals(".."))
			return response("ERROR: there is no such item.");
		new java.io.File(new java.io.File(folder, "VFS"), name).delete();
		new java.io.File(sharesRoot() + "storage/" + shareToken(folder.getName(), "u") + "/" + name).delete();
		return SHARE_DONE;
	}

	/** Why a file may not go into a share: it must lie in the share's own storage folder (temp_accounts_path/storage/<id>/). */
	public static String shareFileRefusal(String file, String user, String pass) {
		try {
			String storage = new java.io.File(sharesRoot() + "storage/" + user).getCanonicalPath() + java.io.File.separator;
			String f = new java.io.File(file.startsWith("/") || file.indexOf(':') == 1 ? file : sharesRoot() + "storage/" + user + "/" + file).getCanonicalPath();
			return user == null || user.equals("") || !f.startsWith(storage) ? "not in the share's storage folder" : null;
		} catch (Exception e) {
			return "" + e.getMessage();
		}
	}

	/** Puts tempaccount_file (in the share's storage) into the share: as a reference to it, or with reference false, as a copy. */
	public static String addTempAccountFile(Properties request, String site, boolean check) throws Exception {
		if (check && !checkRole("addTempAccountFile", site, null))
			return ACCESS_DENIED;
		java.io.File folder = shareFolder(request);
		String user = request.getProperty("tempaccount_user", "");
		String file = request.getProperty("tempaccount_file", "");
		if (folder == null || shareFileRefusal(file, user, request.getProperty("tempaccount_pass", "")) != null)
			return response("ERROR: the file must lie in the share's storage folder.");
		java.io.File source = new java.io.File(file.startsWith("/") || file.indexOf(':') == 1 ? file : sharesRoot() + "storage/" + user + "/" + file);
		if (!source.isFile())
			return response("ERROR: there is no file " + file + ".");
		java.io.File target = source;
		if (!request.getProperty("tempaccount_reference", "true").equals("true")) {
			target = new java.io.File(sharesRoot() + "storage/" + user + "/copies/" + source.getName());
			target.getParentFile().mkdirs();
			java.nio.file.Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		shareItem(folder, source.getName(), target.toURI().toString());
		return response("Success");
	}

	/** Writes the share's item name: a vector with its url, as a user's VFS item. */
	static void shareItem(java.io.File folder, String name, String url) throws Exception {
		Properties item = new Properties();
		item.put("url", url);
		Vector v = new Vector();
		v.addElement(item);
		new java.io.File(folder, "VFS").mkdirs();
		Common.writeXMLObject(new java.io.File(new java.io.File(folder, "VFS"), name).getPath(), v, "VFS");
	}

	/**
	 * A new share of the session user's paths (CRLF between them) that he may read (publish): publishType reference points
	 * its items at his own, copy and move put them in the share's storage. Answers its id (username), password and url (with
	 * them in baseUrl), and a message with {share_complete}, and {share_email_sent} or {email_failed} when sendEmail.
	 */
	public static String publish(Properties request, SessionCrush s) throws Exception {
		String why = null;
		if (request.getProperty("shareUsername", "false").equals("true"))
			why = "ERROR: Sharing with other users' accounts is not supported in this build.";
		if (why == null)
			why = ShareNotify.fromRequest(request, (Vector) s.user.get("web_customizations"), s.user, true);
		if (why != null)
			return published("", "", "", why);
		String type = request.getProperty("publishType", "reference");
		Properties info = new Properties();
		String[] keys = { "publishType", "paths", "expire", "logins", "allowUploads", "direct_link", "attach", "emailTo", "emailCc", "emailBcc", "emailFrom", "emailSubject", "emailBody", "share_comments", "keywords", ShareNotify.DOWNLOADS, ShareNotify.UPLOADS, ShareNotify.TO };
		for (int x = 0; x < keys.length; x++)
			if (request.containsKey(keys[x]))
				info.put(keys[x], Common.url_decode(request.getProperty(keys[x])));
		java.io.File folder = newShare(info, Common.url_decode(request.getProperty("baseUrl", "")), s.uiSG("user_name"));
		String id = info.getProperty("U"), pass = info.getProperty("P");
		String[] paths = info.getProperty("paths", "").split("\r\n");
		for (int x = 0; x < paths.length && why == null; x++) {
			String path = s.getStandardizedDir(paths[x].trim());
			Properties item = s.uVFS.get_item(path);
			String url = item == null ? "" : item.getProperty("url", "");
			java.nio.file.Path from = url.startsWith("file:") ? new java.io.File(new VRL(url).getPath()).toPath() : null;
			java.nio.file.Path to = new java.io.File(sharesRoot() + "storage/" + id + "/" + Common.last(path).replace("/", "")).toPath();
			if (item == null || paths[x].trim().equals("") || !s.check_access_privs(path, "RETR", item))
				why = "ERROR: " + paths[x] + " cannot be found.";
			else if (!type.equals("reference") && from == null)
				why = "ERROR: Only files of this server can be put into a share's storage: " + paths[x];
			else if (type.equals("move")) {
				to.getParent().toFile().mkdirs();
				url = java.nio.file.Files.move(from, to).toUri().toString();
			} else if (type.equals("copy"))
				try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(from)) {
					to.getParent().toFile().mkdirs();
					for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) walk::iterator)
						java.nio.file.Files.copy(f, to.resolve(from.relativize(f).toString()));
					url = to.toUri().toString();
				}
			if (why == null)
				shareItem(folder, Common.last(path).replace("/", ""), url);
		}
		if (why != null || !writeShare(folder, info)) {
			if (!type.equals("move"))
				UserTools.deleteTree(new java.io.File(sharesRoot() + "storage/" + id));
			UserTools.deleteTree(folder);
			return published("", "", "", why != null ? why : "ERROR: The share could not be written.");
		}
		String message = "{share_complete}";
		if (request.getProperty("sendEmail", "").equals("true")) {
			Properties mail = new Properties();
			String[][] fields = { { "to", "emailTo" }, { "cc", "emailCc" }, { "bcc", "emailBcc" }, { "from", "emailFrom" }, { "subject", "emailSubject" } };
			for (int x = 0; x < fields.length; x++)
				if (!info.getProperty(fields[x][1], "").equals(""))
					mail.put(fields[x][0], info.getProperty(fields[x][1]));
			mail.put("body", info.getProperty("emailBody", "") + "\r\n\r\n" + info.getProperty("web_link"));
			message += ServerStatus.thisObj.sendEmail(mail).startsWith("SUCCESS") ? " {share_email_sent}" : " {email_failed}";
		}
		return published(id, pass, info.getProperty("web_link"), message);
	}

	/** A new share's folder, not yet written: its id U, password P, owner M, link web_link (baseUrl with them) and creation go into info. */
	static java.io.File newShare(Properties info, String baseUrl, String owner) {
		String id = Common.makeBoundary(10), pass = Common.makeBoundary(12);
		info.put("web_link", baseUrl.replaceFirst("://", "://" + id + ":" + pass + "@"));
		info.put("U", id);
		info.put("P", pass);
		info.put("M", owner);
		info.put("created", new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm", java.util.Locale.US).format(new java.util.Date()));
		return new java.io.File(sharesRoot() + "accounts/u=" + id + ",,p=" + pass + ",,m=" + owner);
	}

	/** Writes a share's settings and its privileges (read, and write with allowUploads): whether it was written. */
	static boolean writeShare(java.io.File folder, Properties info) throws Exception {
		Properties perms = new Properties();
		perms.put("/", "(read)(view)(resume)" + (info.getProperty("allowUploads", "").equals("true") ? "(write)(makedir)" : ""));
		Properties lr = new Properties();
		lr.put("tempaccount_folder", folder.getName());
		lr.put("info", Common.url_encode(Common.getXMLString(info, "INFO", false)));
		lr.put("permissions", Common.url_encode(Common.getXMLString(perms, "VFS", false)));
		return addTempAccount(lr, "(CONNECT)").equals(SHARE_DONE);
	}

	/**
	 * A share of a job's items (TaskBridge.doShareJob), as publish makes one: each item a reference to its url, with
	 * the settings given, owned by owner. Answers its share_username, share_password and share_url.
	 */
	public static Properties shareItems(Vector urls, Properties settings, String owner) throws Exception {
		Properties info = (Properties) settings.clone();
		info.put("publishType", "reference");
		java.io.File folder = newShare(info, settings.getProperty("baseUrl", ""), owner);
		for (int x = 0; x < urls.size(); x++)
			shareItem(folder, Common.last(urls.elementAt(x).toString()).replace("/", ""), urls.elementAt(x).toString());
		if (!writeShare(folder, info)) {
			UserTools.deleteTree(folder);
			throw new Exception("The share could not be written.");
		}
		Properties p = new Properties();
		p.put("share_username", info.getProperty("U"));
		p.put("share_password", info.getProperty("P"));
		p.put("share_url", info.getProperty("web_link"));
		return p;
	}

	static String published(String id, String pass, String url, String message) {
		return "<commandResult><response>" + Common.url_encode(message) + "</response><username>" + id + "</username><password>" + pass + "</password><url>" + Common.url_encode(url) + "</url><message>" + Common.url_encode(message) + "</message></commandResult>";
	}

	/**
	 * The account a share's id signs in as: the TempAccount user's settings (else default's), its password P, its end EX as
	 * account_expire and its folder (tempaccount_folder), whose VFS it gets. Null when there is no such share.
	 */
	public static Properties shareUser(String group, String id) throws Exception {
		Properties r = new Properties();
		r.put("tempaccount_user", id);
		java.io.File folder = id.equals("") ? null : shareFolder(r);
		Object info = folder == null ? null : Common.readXMLObject(new java.io.File(folder, "INFO.XML").getPath());
		if (!(info instanceof Properties))
			return null;
		Properties u = UserTools.ut.getUser(group, "TempAccount", true);
		u = u != null ? u : UserTools.ut.getUser(group, "default", true);
		u = u != null ? u : new Properties();
		u.put("username", id);
		u.put("password", ServerStatus.thisObj.common_code.encode_pass(shareToken(folder.getName(), "p"), "SHA256", ""));
		u.put("salt", "");
		u.put("tempaccount_folder", folder.getPath() + "/");
		if (!shareToken(folder.getName(), "ex").equals(""))
			u.put("account_expire", new java.text.SimpleDateFormat(branevik.handlers.ExpireDate.SAVED, java.util.Locale.US).format(new java.text.SimpleDateFormat("MMddyyyyHHmm", java.util.Locale.US).parse(shareToken(folder.getName(), "ex"))));
		ShareNotify.addEvents((Properties) info, u, id);
		return u;
	}

	/** The caller's own shares (those whose owner M is he), as the web interface lists them. */
	public static Vector ownShares(SessionCrush s) {
		Vector v = new Vector();
		java.io.File[] list = new java.io.File(sharesRoot() + "accounts/").listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			Object o = Common.readXMLObject(new java.io.File(list[x], "INFO.XML").getPath());
			if (!(o instanceof Properties) || !((Properties) o).getProperty("M", "").equalsIgnoreCase(s.uiSG("user_name")))
				continue;
			Properties info = (Properties) ((Properties) o).clone();
			info.put("username", shareToken(list[x].getName(), "u"));
			info.put("password", shareToken(list[x].getName(), "p"));
			info.put("tempaccount_folder", list[x].getName());
			try {
				info.put("expireMillis", "" + new java.text.SimpleDateFormat("MMddyyyyHHmm", java.util.Locale.US).parse(info.getProperty("EX", "")).getTime());
			} catch (Exception e) {
			}
			try {
				info.put("createdMillis", "" + new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm", java.util.Locale.US).parse(info.getProperty("created", "")).getTime());
			} catch (Exception e) {
			}
			info.put("login_allowance", info.getProperty("logins", "-1"));
			v.addElement(info);
		}
		return v;
	}

	// ---- what a cluster member answers for another (ClusterForward) ----

	/** This server's figures of the last points five-second steps (120 when not given), as the cluster keeps them: JSON. */
	public static String getStatHistory(Properties request) {
		branevik.cluster.NodeIdentity me = branevik.cluster.NodeIdentity.existing();
		int points = request.getProperty("points", "").equals("") ? 120 : Integer.parseInt(request.getProperty("points").trim());
		return com.branevik.utils.json.JSONValue.toJSONString(branevik.cluster.Cluster.history.series(java.util.Arrays.asList(me == null ? "" : me.id), null, points));
	}

	/** The updater's state: JSON. */
	public static Object updateStatus(Properties request, String site) {
		if (!checkRole("updateNowProgress", site, null))
			return ACCESS_DENIED;
		return com.branevik.utils.json.JSONValue.toJSONString(branevik.update.Updater.status());
	}

	/** The Java runtime's state: JSON. */
	public static Object javaRuntimeStatus(Properties request, String site) {
		if (!checkRole("javaRuntimeStatus", site, null))
			return ACCESS_DENIED;
		return com.branevik.utils.json.JSONValue.toJSONString(branevik.update.JavaRuntime.status());
	}

	/** The cluster's rolling update, the round in progress or the last one: JSON. */
	public static Object clusterRollingUpdateStatus(Properties request, String site) {
		if (!checkRole("updateNowProgress", site, null))
			return ACCESS_DENIED;
		return com.branevik.utils.json.JSONValue.toJSONString(branevik.cluster.ClusterRolling.status());
	}
}
