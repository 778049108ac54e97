package branevik.server;

import branevik.cluster.ClusterCommands;
import branevik.handlers.C2FToken;
import branevik.db.SearchHandler;
import branevik.fips.FipsChecksums;
import branevik.fips.FipsInfo;
import branevik.handlers.Common;
import branevik.handlers.KeywordWriter;
import branevik.handlers.SearchIndex;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.TwoFactorMode;
import branevik.handlers.Passkeys;
import branevik.handlers.RememberedDevices;
import branevik.handlers.SecondFactorCodes;
import branevik.handlers.WebAuthN;
import branevik.handlers.SharedSession;
import branevik.handlers.UserTools;
import branevik.handlers.WebTransfer;
import branevik.licensing.core.Feature;
import branevik.licensing.Licensing;
import branevik.rbac.RbacCommands;
import branevik.rbac.RbacGate;
import branevik.rbac.TokenLogin;
import branevik.iplists.IpListCommands;
import branevik.reports.ReportCommands;
import branevik.ai.AiCommands;
import branevik.troubleshoot.TroubleshootCommands;
import branevik.watch.WatchCommands;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.pgp.PGPLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import tasks.UnzipTask;

/**
 * The commands of the web interface (command= of /WebInterface/function/): the login, then, for a
 * logged in session that shows its c2f token, the user's commands on his files. Parameter values
 * come as they were sent (URL-encoded); each command decodes its own. The answer is XML:
 * commandResult with the URL-encoded text in response, or the command's own document.
 */
public class ServerSessionAJAX {
	static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \r\n";
	/** The commands of the passkeys and authenticator app page (PasskeyCommands). */
	static final String PASSKEY_COMMANDS = ",webauthnregisterbegin,webauthnregisterfinish,passkeyslist,passkeyrename,passkeydelete,passkeynudgedecline,appsetupbegin,appsetupfinish,appremove,rememberedforget,";
	public ServerSessionHTTP thisSessionHTTP = null;
	public boolean response_written = false;
	/** Header lines that go out with the answer. */
	Vector response_headers = new Vector();

	public ServerSessionAJAX(ServerSessionHTTP thisSessionHTTP) {
		this.thisSessionHTTP = thisSessionHTTP;
	}

	/** Runs the request's command and writes its answer. */
	public boolean processItems(Properties request, Vector response_headers, String req_id) throws Exception {
		if (response_headers != null)
			this.response_headers = response_headers;
		String command = request.getProperty("command", "");
		if (command.equals("login"))
			return loginCommand(request);
		// the second factor's set-up during a sign-in, before the session is logged in
		if (SecondFactorSetup.handles(command)) {
			// the host the browser asked for: the app's issuer and the passkey's relying party
			thisSessionHTTP.thisSession.uiPUT("header_host", thisSessionHTTP.hostString);
			return writeResponse(SecondFactorSetup.run(command, request, thisSessionHTTP.thisSession));
		}
		if (!thisSessionHTTP.loginCheckHeaderAuth())
			return writeResponse(XML_HEAD + "<commandResult><response>FAILURE:Access Denied.</response></commandResult>", false, 401, false, false, false);
		SessionCrush s = thisSessionHTTP.thisSession;
		s.count_command(command);
		if (command.equals("getC2F"))
			return writeResponse("<commandResult><response>" + C2FToken.get(s) + "</response><c2f>" + C2FToken.get(s) + "</c2f></commandResult>");
		if (ServerStatus.BG("csrf") && !s.uiBG("authorization_header") && !C2FToken.whitelisted(command, ServerStatus.SG("whitelist_web_commands")) && !C2FToken.accepts(s, Common.url_decode(request.getProperty("c2f", "")), ServerStatus.SG("csrf_legacy_users"))) {
			s.uiVG("failed_commands").addElement("" + System.currentTimeMillis());
			return writeResponse("<commandResult><response>FAILURE:Access Denied. (c2f)</response></commandResult>");
		}
		if (command.startsWith("as4_"))
			return As4Hook.admin(this, request, s.SG("site"));
		if (command.startsWith("as2v2_"))
			return As2V2Hook.admin(this, request, s.SG("site"));
		if (RbacCommands.handles(command))
			return writeResponse(RbacCommands.handle(command, request, s), false, 200, false, RbacCommands.wantsJson(request), false);
		if (PASSKEY_COMMANDS.indexOf("," + command.toLowerCase() + ",") >= 0 || StepUpCommands.handles(command))
			return writeResponse(com.branevik.client.Common.dmz_mode ? PasskeyCommands.relay(command, request, s) : PasskeyCommands.run(command, request, s));
		String[] admin = AdminControls.runCommand(command, request, s);
		if (admin != null)
			return writeResponse(admin[0], false, 200, false, admin[1].equals("json"), false);
		if (AiCommands.handles(command))
			return writeResponse(AiCommands.handle(command, request, s), false, 200, false, true, false);
		if (WatchCommands.handles(command))
			return writeResponse(WatchCommands.handle(command, request, s), false, 200, false, true, false);
		if (ClusterCommands.handles(command))
			return writeResponse(ClusterCommands.handle(command, request, s, thisSessionHTTP.from_dmz), false, 200, false, true, false);
		if (TroubleshootCommands.handles(command))
			return troubleshoot(command, request, s);
		if (ReportCommands.handles(command))
			return reports(ReportCommands.handle(command, request, s));
		if (IpListCommands.handles(command)) {
			// under roles the catalog's row decides (prefs.bans), and the command runs as its caller
			RbacGate.Result r = RbacGate.gate(s, request);
			String site = r == null || r.site == null ? s.SG("site") : r.site;
			if (r != null && r.refused || !IpListCommands.allowed(command, site))
				return writeResponse("<commandResult><response>FAILURE:Access Denied.</response></commandResult>");
			com.branevik.rbac.Actor prior = com.branevik.rbac.Current.bind(r == null ? null : r.actor);
			try {
				String there = IpListCommands.elsewhere(command, request, site);
				return writeResponse(there != null ? there : IpListCommands.run(command, request, site, s.uiSG("user_name")), false, 200, false, true, false);
			} finally {
				com.branevik.rbac.Current.restore(prior);
			}
		}
		if (command.equals("uploadFile"))
			return WebUploads.uploadFile(this, request);
		if (command.equals("cancelUpload"))
			return WebUploads.cancelUpload(this, request);
		if (command.equals("batchComplete")) {
			WebUploads.waitForUploads(s, 60000);
			return answer("SUCCESS");
		}
		String path = request.containsKey("path") ? s.getStandardizedDir(Common.url_decode(request.getProperty("path"))) : null;
		if (command.equals("getXMLListing"))
			return writeResponse(getXMLListing(s, path == null ? s.getStandardizedDir("") : path, request.getProperty("format", "")), false, 200, false, request.getProperty("format", "").startsWith("JSON"), false);
		if (command.equals("stat"))
			return stat(s, path, request);
		if (command.equals("search"))
			return writeResponse(search(request, s), false, 200, false, true, false);
		if (command.equals("download"))
			return downloadItem(new VRL(path), null, Common.last(path), new Vector(), false, null);
		if (command.equals("upload"))
			return answer(upload(s, request));
		if (command.equals("openUpload") || command.equals("openDownload"))
			return answer(openTransfer(s, path, request, command.equals("openUpload") ? "upload" : "download"));
		if (command.equals("closeUpload"))
			return answer(closeUpload(s, request));
		if (command.equals("changePassword"))
			return writeResponse(changePassword(request, s.SG("site"), s));
		if (command.equals("logout")) {
			SharedSession.find("branevik.sessions").remove(s.getId());
			s.logLogin(true, "logout");
			s.killSession();
			thisSessionHTTP.deleteCookieAuth = true;
			return answer("logged out");
		}
		if (command.equals("getFipsInfo"))
			return writeResponse(FipsInfo.command(FipsInfo.adminSite(RbacGate.appliesTo(s), s.SG("site"))), false, 200, false, true, false);
		if (command.equals("getUiMap"))
			return writeResponse(AiCommands.uiMap(request, FipsInfo.adminSite(RbacGate.appliesTo(s), s.SG("site"))), false, 200, false, true, false);
		if (command.equals("getFipsUserMarks"))
			return writeResponse("{\"ok\":true,\"shown\":" + FipsInfo.shownTo(FipsInfo.adminSite(RbacGate.appliesTo(s), s.SG("site"))) + "}", false, 200, false, true, false);
		if (command.equals("publish") || command.equals("manageShares") || command.equals("editTempAccount") || command.equals("deleteTempAccount")) {
			String refused = AdminControls.licenceRefusal(command, "");
			if (refused != null)
				return writeResponse("<commandResult><response>ERROR: " + xml(refused) + "</response></commandResult>");
			return writeResponse(command.equals("publish") ? AdminControls.publish(request, s) : command.equals("manageShares") ? manageShares(s) : command.equals("editTempAccount") ? editShare(request, s) : deleteShare(request, s));
		}
		if (command.equals("getAllSubscribeReverseNotificationEvents") && watchRefusal(s, false) == null)
			return writeResponse(Common.getXMLString(UserTools.getAllSubscribeReverseNotificationEvents(s.uiSG("listen_ip_port"), s.uiSG("user_name"), new Properties()), "listing", false));
		if (command.equals("supportSession")) {
			String r = SupportSession.handle(Common.urlDecodePost(request), s.SG("site"), s.uiSG("user_name"), s.uiSG("user_ip"));
			return writeResponse(r == null ? "{}" : r, false, r == null ? 404 : 200, false, true, false);
		}
		if (command.equals("getKeywords")) {
			Properties item = path == null ? null : s.uVFS.get_item(path);
			if (item == null || !LIST_handler.checkName(item, s, true, true))
				return answer(Common.url_decode(request.getProperty("path", "")) + ": not found");
			return writeResponse(SearchHandler.getKeywords(item.getProperty("url")), false, 200, false, false, true);
		}
		return answer(userCommand(command, s, path, request));
	}

	/** The troubleshooting commands, for a (CONNECT) admin: JSON, or the download's file. */
	boolean troubleshoot(String command, Properties request, SessionCrush s) throws Exception {
		if (!TroubleshootCommands.allowed(command, s.SG("site")))
			return writeResponse("<commandResult><response>FAILURE:Access Denied.</response></commandResult>");
		if (!command.equalsIgnoreCase("troubleshootDownload"))
			return writeResponse(TroubleshootCommands.run(command, request, s.SG("site"), s.uiSG("user_name")), false, 200, false, true, false);
		java.io.File f;
		try {
			f = TroubleshootCommands.downloadFile(request);
		} catch (IllegalArgumentException e) {
			return writeResponse(TroubleshootCommands.error("invalid", e.getMessage()), false, 200, false, true, false);
		}
		byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
		thisSessionHTTP.held("Content-Disposition: attachment; filename=\"" + TroubleshootCommands.downloadName(request).replace("\"", "") + "\"");
		response_written = true;
		thisSessionHTTP.reply(200, "OK", "application/octet-stream", b);
		return true;
	}

	/** A reports command's answer: its JSON, or the export it wrote (the file is deleted once read). */
	boolean reports(ReportCommands.Reply rp) throws Exception {
		if (rp.file == null && rp.bytes == null)
			return writeResponse(rp.json, false, 200, false, true, false);
		byte[] b = rp.bytes;
		if (rp.file != null)
			try {
				b = java.nio.file.Files.readAllBytes(rp.file.toPath());
			} finally {
				rp.file.delete();
			}
		thisSessionHTTP.held("Content-Disposition: " + (rp.attachment ? "attachment" : "inline") + "; filename=\"" + ServerSessionHTTP.headerSafe(rp.fileName == null ? "report" : rp.fileName).replace('"', '_') + "\"");
		response_written = true;
		thisSessionHTTP.reply(200, "OK", rp.contentType, b);
		return true;
	}

	/** Answers the text as the response of a commandResult. */
	boolean answer(String text) throws Exception {
		return writeResponse("<commandResult><response>" + Common.url_encode(text) + "</response></commandResult>");
	}

	/** The commands that answer a line of text: "" when they did what was asked. */
	String userCommand(String command, SessionCrush s, String path, Properties request) throws Exception {
		if (command.equals("getTime"))
			return "" + System.currentTimeMillis();
		if (command.equals("getUsername"))
			return s.uiSG("user_name");
		if (command.equals("getSessionTimeout"))
			return ServerStatus.SG("http_session_timeout");
		if (command.equals("getQuota")) {
			long free = s.get_quota(path), total = s.get_total_quota(path);
			return (free == -12345L ? free : free * 1024) + ":" + (total == -12345L ? total : total * 1024);
		}
		if (command.equals("makedir"))
			return refusal(s.do_MKD(false, path));
		if (command.equals("delete")) {
			String[] names = Common.url_decode(request.getProperty("names", "")).split("\r\n");
			String errors = "";
			for (int x = 0; x < names.length; x++)
				if (!names[x].trim().equals(""))
					errors += refusal(s.do_DELE(true, s.getStandardizedDir(names[x].trim())));
			return errors;
		}
		if (command.equals("rename")) {
			// a name that begins with "/" is the full path it is
			String name1 = Common.url_decode(request.getProperty("name1", "")), name2 = Common.url_decode(request.getProperty("name2", ""));
			String from = s.getStandardizedDir((name1.startsWith("/") ? "" : path) + name1);
			String to = s.getStandardizedDir((name2.startsWith("/") ? "" : path) + name2);
			String r = s.do_RNFR(from);
			return refusal(r.equals("") ? s.do_RNTO(request.getProperty("overwrite", "false").equals("true"), from, to) : r);
		}
		if (command.equals("copy_paste") || command.equals("cut_paste"))
			return paste(s, request, command.equals("cut_paste"));
		if (command.equals("paste_status")) {
			String status = pastes.getProperty(request.getProperty("id", ""), "");
			// a finished paste is read once
			if (status.startsWith("COMPLETED:") || status.startsWith("ERROR:") || status.equals("CANCELLED"))
				forget(s, request.getProperty("id"));
			return status;
		}
		if (command.equals("paste_cancel")) {
			Properties ids = (Properties) s.get("paste_ids");
			if (ids == null || ids.get(request.getProperty("id", "")) == null)
				return "ERROR: there is no paste " + request.getProperty("id", "") + " in this session.";
			String status = pastes.getProperty(request.getProperty("id"), "");
			if (status.startsWith("COMPLETED:") || status.startsWith("ERROR:"))
				return status;
			pastes.put(request.getProperty("id"), "CANCELLED");
			return "CANCELLED";
		}
		if (command.equals("updateUserData")) {
			Properties p = new Properties();
			for (String k : new String[] { "email", "phone" })
				if (request.containsKey(k))
					p.put(k, Common.url_decode(request.getProperty(k)));
			p.put("current_password", Common.url_decode(request.getProperty("current_password", "")));
			return s.update_user_data(p);
		}
		if (command.equals("getAllSubscribeReverseNotificationEvents"))
			return watchRefusal(s, false);
		if (command.equals("saveSubscribeReverseNotificationEvents")) {
			String why = watchRefusal(s, true);
			if (why == null && (path == null || s.uVFS.get_item(path) == null))
				why = "ERROR: " + path + ": not found";
			if (why != null)
				return why;
			Properties event = new Properties();
			event.put("path", path);
			event.put("privs", Common.url_decode(request.getProperty("privs", "")));
			return UserTools.saveSubscribeReverseNotificationEvents(s.uiSG("listen_ip_port"), s.uiSG("user_name"), event);
		}
		if (command.equals("mdtm")) {
			Properties item = s.uVFS.get_item(path);
			if (item == null || item.get("vItem") == null)
				return path + ": not found";
			if (!s.check_access_privs(path, "STOR", item))
				return path + ": bad permissions";
			long time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(request.getProperty("date", "")).getTime();
			GenericClient c = s.uVFS.getClient(item);
			try {
				if (!c.mdtm(new VRL(item.getProperty("url")).getPath(), time))
					return path + ": could not be changed";
			} finally {
				s.uVFS.releaseClient(c);
				s.uVFS.reset();
			}
			return "";
		}
		if (command.equals("getMD5") || command.equals("getSHA2"))
			return checksum(s, path, request, command.equals("getSHA2"));
		if (command.equals("editKeywords"))
			return editKeywords(s, request);
		if (command.equals("unzip"))
			return unzip(s, request);
		if (command.equals("zip"))
			return zip(s, path, request);
		if (command.equals("encrypt") || command.equals("decrypt"))
			return Licensing.has(Feature.PGP) ? pgp(s, request, command.equals("encrypt")) : "ERROR: " + Licensing.refused(Feature.PGP, "encrypting a user's files");
		if (command.equals("customEvent") || command.equals("problemEvent"))
			return Licensing.has(Feature.EVENTS) ? branevik.handlers.UserEvents.command(s, request, command.equals("customEvent") ? "custom" : "problem") : "ERROR: " + Licensing.refused(Feature.EVENTS, "the web command " + command);
		return "FAILURE:Unknown command " + command;
	}

	/** The pastes (copy_paste, cut_paste) by id: where each is, COMPLETED: or ERROR: when it ended, CANCELLED. */
	static Properties pastes = new Properties();

	/**
	 * Starts copying (cut_paste: moving) the items names to the folder destPath (the one item as
	 * newName) in the background; answers its id, which paste_status reads, or why not.
	 */
	static String paste(final SessionCrush s, Properties request, final boolean move) throws Exception {
		final String dest = s.getStandardizedDir(Common.url_decode(request.getProperty("destPath", "")));
		final String[] names = Common.url_decode(request.getProperty("names", "")).trim().split("\r\n");
		final String newName = Common.url_decode(request.getProperty("newName", "")).trim();
		Properties folder = s.uVFS.get_item(dest);
		if (folder == null || !folder.getProperty("type", "").equalsIgnoreCase("DIR"))
			return "ERROR: " + dest + ": not found";
		for (int x = 0; x < names.length; x++) {
			String from = s.getStandardizedDir(names[x].trim());
			Properties item = s.uVFS.get_item(from);
			if (names[x].trim().equals("") || item == null)
				return "ERROR: " + names[x] + ": not found";
			if (!s.check_access_privs(from, move ? "RNFR" : item.getProperty("type", "").equalsIgnoreCase("DIR") ? "LIST" : "RETR", item))
				return "ERROR: " + from + ": bad permissions";
		}
		final String id = Common.makeBoundary(20);
		Properties ids = (Properties) s.get("paste_ids");
		if (ids == null)
			s.put("paste_ids", ids = new Properties());
		ids.put(id, dest);
		pastes.put(id, "Started");
		background(s, new Runnable() {
			public void run() {
				String r = "";
				try {
					for (int x = 0; x < names.length && r.equals(""); x++) {
						String from = Common.dots(s.getStandardizedDir(names[x].trim()));
						from = from.endsWith("/") ? from.substring(0, from.length() - 1) : from;
						String to = (dest.endsWith("/") ? dest : dest + "/") + (names.length == 1 && !newName.equals("") ? newName : Common.last(from));
						pastes.put(id, (move ? "Moving " : "Copying ") + (x + 1) + " of " + names.length + ": " + from);
						r = (to + "/").startsWith(from + "/") ? to + ": is inside " + from : refusal(move ? moveItem(s, from, to, id) : copyItem(s, from, to, id));
					}
				} catch (Exception e) {
					r = "" + e.getMessage();
					Log.log("HTTP_SERVER", 1, e);
				}
				if (!pastes.getProperty(id, "").equals("CANCELLED"))
					pastes.put(id, r.equals("") ? "COMPLETED: " + names.length + " item(s) " + (move ? "moved" : "copied") + " to " + dest : "ERROR: " + r);
			}
		}, "paste " + id);
		return id;
	}

	/** Runs the session's work (a paste, a zip, the API's search) in the background, the session kept until it ends (see endAfterWork). */
	public static void background(final SessionCrush s, final Runnable work, String name) throws Exception {
		endAfterWork(s, 1);
		if (!com.branevik.client.Worker.startWorker(new Runnable() {
			public void run() {
				try {
					work.run();
				} finally {
					endAfterWork(s, -1);
				}
			}
		}, name))
			endAfterWork(s, -1);
	}

	/**
	 * Counts the session's background work up (1) or down (-1), or (0) ends the session that logged
	 * in for a connection alone, which has closed: it ends once that connection and its work are over.
	 */
	static void endAfterWork(SessionCrush s, int work) {
		synchronized (s.user_info) {
			s.uiPUT("background_work", "" + (s.uiIG("background_work") + work));
			if (work == 0)
				s.uiPUT("connection_closed", "true");
			if (s.uiIG("background_work") > 0 || !s.uiBG("connection_closed"))
				return;
		}
		s.do_kill(null);
	}

	/** The session no longer reports on the paste. */
	static void forget(SessionCrush s, String id) {
		pastes.remove(id);
		Properties ids = (Properties) s.get("paste_ids");
		if (ids != null)
			ids.remove(id);
	}

	/**
	 * Copies the item at from (a folder with all it holds) to to with the session's own checks and
	 * its clients: "" or why not. A cancelled paste stops before the next item.
	 */
	static String copyItem(SessionCrush s, String from, String to, String id) throws Exception {
		if (pastes.getProperty(id, "").equals("CANCELLED"))
			return "cancelled";
		Properties item = s.uVFS.get_item(from);
		if (item == null)
			return from + ": not found";
		if (item.getProperty("type", "").equalsIgnoreCase("DIR")) {
			String r = s.do_MKD(false, to);
			Vector list = r.equals("") ? s.uVFS.getListing(new Vector(), from) : new Vector();
			for (int x = 0; x < list.size() && r.equals(""); x++)
				r = copyItem(s, from + "/" + ((Properties) list.elementAt(x)).getProperty("name"), to + "/" + ((Properties) list.elementAt(x)).getProperty("name"), id);
			return r;
		}
		if (!s.check_access_privs(from, "RETR", item))
			return from + ": bad permissions";
		if (s.uVFS.get_item(to) != null)
			return to + ": exists";
		if (s.invalidNameRefusal(to, true) != null)
			return s.invalidNameRefusal(to, true);
		Properties target = s.uVFS.get_item_parent(to);
		if (target == null || !s.check_access_privs(to, "STOR"))
			return to + ": bad permissions";
		GenericClient in = s.uVFS.getClient(item), out = s.uVFS.getClient(target);
		try {
			Common.streamCopier(in.download(new VRL(item.getProperty("url")).getPath(), 0, -1, true), out.upload(new VRL(target.getProperty("url")).getPath(), 0, true, true), false, true, true);
		} finally {
			s.uVFS.releaseClient(in);
			s.uVFS.releaseClient(out);
			s.uVFS.reset();
		}
		s.add_log_formatted("COPY " + from + " -> " + to, "STOR");
		return "";
	}

	/** Moves the item at from to to: the session's rename, or where to is on other storage a copy, then the delete of from. */
	static String moveItem(SessionCrush s, String from, String to, String id) throws Exception {
		Properties item = s.uVFS.get_item(from), target = s.uVFS.get_item_parent(to);
		String r = s.do_RNFR(from);
		if (!r.equals("") || target == null || Common.getBaseUrl(item.getProperty("url")).equals(Common.getBaseUrl(target.getProperty("url"))))
			return r.equals("") ? s.do_RNTO(false, from, to) : r;
		r = copyItem(s, from, to, id);
		return r.equals("") ? delete(s, from) : r;
	}

	/** Deletes the item at path, a folder after all it holds. */
	static String delete(SessionCrush s, String path) throws Exception {
		Properties item = s.uVFS.get_item(path);
		if (item == null || !item.getProperty("type", "").equalsIgnoreCase("DIR"))
			return s.do_DELE(false, path);
		Vector list = s.uVFS.getListing(new Vector(), path);
		String r = "";
		for (int x = 0; x < list.size() && r.equals(""); x++)
			r = delete(s, path + "/" + ((Properties) list.elementAt(x)).getProperty("name"));
		return r.equals("") ? s.do_RMD(path) : r;
	}

	/**
	 * Null when the account may see (save: change) the folders it watches: it has the Manage
	 * Subscribed Events button, and to change them the server watches folders (reverse_events) and
	 * the account may (subscribe_reverse_notification_event). Else why not.
	 */
	static String watchRefusal(SessionCrush s, boolean save) {
		Properties u = UserTools.ut.getUser(s.uiSG("listen_ip_port"), s.uiSG("user_name"), true);
		if (u == null || !UserTools.isManageSubscribedEventsPermitted(u.get("web_buttons") instanceof Vector ? (Vector) u.get("web_buttons") : null))
			return "ERROR: Access Denied.";
		if (save && !ServerStatus.BG("reverse_events"))
			return "ERROR: Watching folders is switched off on this server.";
		if (save && !u.getProperty("subscribe_reverse_notification_event", "").equals("true"))
			return "ERROR: Access Denied.";
		return null;
	}

	/** The hex MD5 (getMD5) or SHA-256 (getSHA2) of a file read as a download: UNKNOWN when there is none, DENIED without the download privilege. */
	static String checksum(SessionCrush s, String path, Properties request, boolean sha2) throws Exception {
		Properties item = path == null ? null : s.uVFS.get_item(path);
		if (item == null || item.getProperty("type", "").equalsIgnoreCase("DIR") || !LIST_handler.checkName(item, s, true, true))
			return "UNKNOWN";
		if (!s.check_access_privs(path, "RETR", item))
			return "DENIED";
		if (!sha2)
			FipsChecksums.legacy(s, request, "getMD5");
		MessageDigest md = sha2 ? MessageDigest.getInstance("SHA-256") : Fips.md5();
		try (InputStream in = new DigestInputStream((InputStream) ServerSessionHTTP.getRetrInputStream(s, path, 0, new Properties()).get("in"), md)) {
			in.transferTo(OutputStream.nullOutputStream());
		}
		return com.branevik.client.Common.bytesToHex(md.digest()).toLowerCase();
	}

	/** Writes the keywords (appended to those a file has with append) into each of the names' photo files: SUCCESS, or what failed a line each. */
	static String editKeywords(SessionCrush s, Properties request) throws Exception {
		String[] names = Common.url_decode(request.getProperty("names", "")).split("\r\n");
		String keywords = Common.url_decode(request.getProperty("keywords", "")), errors = "";
		for (int x = 0; x < names.length; x++) {
			String path = s.getStandardizedDir(names[x].trim());
			Properties item = s.uVFS.get_item(path);
			if (item == null || !LIST_handler.checkName(item, s, true, true))
				errors += names[x].trim() + ": not found\r\n";
			else if (!s.check_access_privs(path, "STOR", item))
				errors += names[x].trim() + ": bad permissions\r\n";
			else {
				String had = request.getProperty("append", "").equals("true") ? SearchHandler.getKeywords(item.getProperty("url")).trim() : "";
				if (!item.getProperty("url", "").toLowerCase().startsWith("file:") || !KeywordWriter.write(new File(new VRL(item.getProperty("url")).getPath()), "keywords", had.equals("") ? keywords : had + "," + keywords))
					errors += names[x].trim() + ": keywords are kept only in JPEG, PNG and TIFF files here\r\n";
				else
					SearchIndex.changed(item, s.uVFS, "upload", null);
			}
		}
		return errors.equals("") ? "SUCCESS" : errors.trim();
	}

	/** Why a file of names may not be read and replaced (unzip, encrypt, decrypt): its line, null when it may. */
	static String readWriteRefusal(SessionCrush s, String name, String path, Properties item) throws Exception {
		if (item == null || item.getProperty("type", "").equalsIgnoreCase("DIR") || !LIST_handler.checkName(item, s, true, true))
			return name + ": not found\r\n";
		if (!s.check_access_privs(path, "RETR", item) || !s.check_access_privs(path, "STOR", item))
			return name + ": bad permissions\r\n";
		return null;
	}

	/** Unzips each of the names' zip (tar, tar.gz) files into its own folder with the job engine's Unzip task: "", or what failed a line each. */
	static String unzip(SessionCrush s, Properties request) throws Exception {
		String[] names = Common.url_decode(request.getProperty("names", "")).split("\r\n");
		String r = "";
		for (int x = 0; x < names.length; x++) {
			String name = names[x].trim(), path = s.getStandardizedDir(name);
			Properties item = s.uVFS.get_item(path);
			String refused = readWriteRefusal(s, name, path, item);
			if (refused != null)
				r += refused;
			else if (!path.toLowerCase().matches(".*\\.(zip|tar|tar\\.gz)"))
				r += name + ": not a zip or tar file\r\n";
			else {
				Properties prefs = new Properties();
				prefs.put("sourceFilter", "*");
				prefs.put("unzip_in_folder", "false");
				prefs.put("destPath", Common.all_but_last(item.getProperty("url")));
				Vector items = new Vector();
				items.addElement(item.clone());
				UnzipTask t = new UnzipTask(prefs, items, new Properties(), new Vector());
				t.tracker = new Properties();
				t.run();
				if (t.error != null)
					r += name + ": " + t.error.getMessage() + "\r\n";
			}
		}
		return r.trim();
	}

	/**
	 * Zips the names' items (a folder with all it holds) in the background into the folder path, named as the first item
	 * with .zip, through the session's own checks and clients: "Started zipping" and the archive's path, or ERROR: why not.
	 */
	static String zip(final SessionCrush s, String path, Properties request) throws Exception {
		final String[] names = Common.url_decode(request.getProperty("names", "")).trim().split("\r\n");
		for (int x = 0; x < names.length; x++) {
			String from = s.getStandardizedDir(names[x].trim());
			Properties item = s.uVFS.get_item(from);
			if (names[x].trim().equals("") || item == null || !LIST_handler.checkName(item, s, true, true))
				return "ERROR: " + names[x] + ": not found";
			if (!s.check_access_privs(from, item.getProperty("type", "").equalsIgnoreCase("DIR") ? "LIST" : "RETR", item))
				return "ERROR: " + from + ": bad permissions";
		}
		Properties folder = path == null ? null : s.uVFS.get_item(path);
		if (folder == null || !folder.getProperty("type", "").equalsIgnoreCase("DIR"))
			return "ERROR: " + path + ": not found";
		final String to = (path.endsWith("/") ? path : path + "/") + Common.last(s.getStandardizedDir(names[0].trim())).replace("/", "") + ".zip";
		if (s.uVFS.get_item(to) != null)
			return "ERROR: " + to + ": exists";
		if (s.invalidNameRefusal(to, true) != null)
			return "ERROR: " + s.invalidNameRefusal(to, true);
		final Properties target = s.uVFS.get_item_parent(to);
		if (target == null || !s.check_access_privs(to, "STOR"))
			return "ERROR: " + to + ": bad permissions";
		background(s, new Runnable() {
			public void run() {
				try {
					GenericClient out = s.uVFS.getClient(target);
					try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(out.upload(new VRL(target.getProperty("url")).getPath(), 0, true, true))) {
						for (int x = 0; x < names.length; x++) {
							String from = s.getStandardizedDir(names[x].trim());
							zipItem(s, z, from.endsWith("/") ? from.substring(0, from.length() - 1) : from, Common.last(from).replace("/", ""), to);
						}
					} finally {
						s.uVFS.releaseClient(out);
						s.uVFS.reset();
					}
					s.add_log_formatted("ZIP " + to, "STOR");
				} catch (Exception e) {
					Log.log("HTTP_SERVER", 1, e);
					s.add_log_formatted("ZIP " + to + " failed: " + e.getMessage(), "STOR");
				}
			}
		}, "zip " + to);
		return "Started zipping " + to;
	}

	/** Adds the item at from (a folder with the items of it the session may see and read) to the zip as entry; the archive itself (to) is left out. */
	static void zipItem(SessionCrush s, java.util.zip.ZipOutputStream z, String from, String entry, String to) throws Exception {
		Properties item = s.uVFS.get_item(from);
		if (item == null || from.equals(to) || !LIST_handler.checkName(item, s, true, true))
			return;
		if (item.getProperty("type", "").equalsIgnoreCase("DIR")) {
			z.putNextEntry(new java.util.zip.ZipEntry(entry + "/"));
			Vector list = s.uVFS.getListing(new Vector(), from);
			for (int x = 0; x < list.size(); x++)
				zipItem(s, z, from + "/" + ((Properties) list.elementAt(x)).getProperty("name"), entry + "/" + ((Properties) list.elementAt(x)).getProperty("name"), to);
			return;
		}
		if (!s.check_access_privs(from, "RETR", item))
			return;
		z.putNextEntry(new java.util.zip.ZipEntry(entry));
		GenericClient in = s.uVFS.getClient(item);
		try (InputStream i = in.download(new VRL(item.getProperty("url")).getPath(), 0, -1, true)) {
			i.transferTo(z);
		} finally {
			s.uVFS.releaseClient(in);
		}
	}

	/**
	 * Encrypts (decrypts) each of the names' files in place with the server's file key
	 * (filePublicEncryptionKey; fileDecryptionKey with fileDecryptionKeyPass): a line an item,
	 * "name encrypted." ("name decrypted.") or why not.
	 */
	static String pgp(SessionCrush s, Properties request, boolean encrypt) throws Exception {
		String[] names = Common.url_decode(request.getProperty("names", "")).split("\r\n");
		String key = ServerStatus.SG(encrypt ? "filePublicEncryptionKey" : "fileDecryptionKey").trim(), r = "";
		if (key.equals(""))
			return "ERROR: The server has no file " + (encrypt ? "encryption" : "decryption") + " key.";
		for (int x = 0; x < names.length; x++) {
			String name = names[x].trim(), path = s.getStandardizedDir(name);
			Properties item = s.uVFS.get_item(path);
			String refused = readWriteRefusal(s, name, path, item);
			if (refused != null)
				r += refused;
			else
				try {
					r += name + crypt(s, item, key, encrypt) + "\r\n";
				} catch (Exception e) {
					r += name + ": " + e.getMessage() + "\r\n";
				}
		}
		return r.trim();
	}

	/** Replaces the item's file by its PGP message (its plain content): " encrypted." (" decrypted."), or that it is encrypted already. */
	static String crypt(SessionCrush s, Properties item, String key, boolean encrypt) throws Exception {
		String file = new VRL(item.getProperty("url")).getPath(), temp = file + (encrypt ? ".encrypting" : ".decrypting");
		GenericClient c = s.uVFS.getClient(item), cOut = s.uVFS.getClient(item);
		try {
			byte[] head;
			try (InputStream in = c.download(file, 0, -1, true)) {
				head = in.readNBytes(14);
			}
			int tag = head.length == 0 ? 0 : head[0] & 0xff;
			if (encrypt && ((tag & 0xfc) == 0x84 || (tag & 0xfc) == 0x8c || tag == 0xc1 || tag == 0xc3 || new String(head, "ISO8859_1").startsWith("-----BEGIN PG")))
				return ": Ignoring encryption request, already encrypted.";
			PGPLib pgp = new PGPLib();
			try (InputStream in = c.download(file, 0, -1, true); OutputStream out = cOut.upload(temp, 0, true, true); InputStream k = new FileInputStream(key)) {
				if (encrypt)
					pgp.encryptStream(in, Common.last(file), k, out, false, true);
				else
					pgp.decryptStream(in, k, ServerStatus.thisObj.common_code.decode_pass(ServerStatus.SG("fileDecryptionKeyPass")), out);
			} catch (Exception e) {
				cOut.delete(temp);
				throw e;
			}
			if (!cOut.rename(temp, file, true))
				throw new IOException("could not be replaced");
		} finally {
			s.uVFS.releaseClient(c);
			s.uVFS.releaseClient(cOut);
			s.uVFS.reset();
		}
		return encrypt ? " encrypted." : " decrypted.";
	}

	/** A command's "550 why" as "why". */
	static String refusal(String r) {
		return r.startsWith("550 ") || r.startsWith("503 ") ? r.substring(4) : r;
	}

	/**
	 * Logs the session in (with the username and password fields, or u and p); its cookie goes out
	 * with the answer. Without a username: the second factor of the sign-in pending under the
	 * request's cookie, or a sign-in with a passkey alone (passkey=true asks its challenge, then
	 * the answer's fields). A sign-in waiting for its second factor is answered failure with what
	 * it asks: second_factor (the kinds), otp (the app's code or the code sent), passkey (the
	 * request options to sign) or setup_token.
	 */
	boolean loginCommand(Properties request) throws Exception {
		SessionCrush s = thisSessionHTTP.thisSession;
		String user = Common.url_decode(request.getProperty("username", request.getProperty("u", ""))), refused;
		SessionCrush pending = user.equals("") && PendingSignins.has(thisSessionHTTP.request_crushauth) ? SessionCrush.of(SharedSession.find("branevik.sessions").get(thisSessionHTTP.request_crushauth)) : null;
		if (pending != null)
			refused = secondStep(thisSessionHTTP, s = pending, request);
		else {
			if (s.uiBG("user_logged_in") || SharedSession.find("branevik.sessions").get(s.getId()) != null)
				s = new SessionCrush(thisSessionHTTP.sock, QuickConnect.getUserLoginNum(), s.uiSG("user_ip"), s.uiIG("user_port"), s.uiSG("listen_ip"), s.uiSG("listen_ip_port"), thisSessionHTTP.server_item);
			s.put("otp_token", Common.url_decode(request.getProperty("otp_token", "")).trim());
			s.put("remember_2fa", request.getProperty("remember_2fa", ""));
			s.uiPUT("header_host", thisSessionHTTP.hostString);
			String pass = Common.url_decode(request.getProperty("password", request.getProperty("p", ""))), vouched = null, signed[] = null;
			boolean passkey = user.equals("") && !request.getProperty("clientDataJSON", "").equals("");
			if (user.equals("") && request.getProperty("passkey", "").equals("true"))
				return writeResponse("<loginResult><response>failure</response><message>Sign in with your passkey.</message><passkey>" + xml(PasskeySignin.begin(s)) + "</passkey></loginResult>");
			if (passkey) {
				try {
					vouched = (signed = PasskeySignin.check(Common.urlDecodePost(request), s))[0];
				} catch (Exception e) {
					s.uiPUT("lastLog", "" + e.getMessage());
				}
			} else if (!user.equals(""))
				vouched = pluginLogin(s, user, pass, request);
			refused = passkey && vouched == null ? signedIn(thisSessionHTTP, s, false, s.uiSG("lastLog"), false) : login(thisSessionHTTP, s, vouched == null ? user : vouched, pass, false, vouched != null);
			if (refused == null && signed != null)
				s.passkey_used(signed[1], signed[2]);
		}
		if (refused != null)
			return writeResponse("<loginResult><response>failure</response><message>" + xml(refused) + "</message>" + (PendingSignins.has(s.getId()) ? s.uiSG("login_second_factor") : "") + "</loginResult>", false, request.containsKey("u") ? 401 : 200, false, false, false);
		// the App Gateway's start page of the user (gateway_start_page), where no link or RelayState names one
		String start = branevik.gateway.Gateway.startPage(s);
		if (request.containsKey("u")) {
			// a sign-in by the address (a login token, or an identity provider's answer at /acs): on to the user's files, or the path its sign-in started from
			String relay = Common.url_decode(request.getProperty("RelayState", ""));
			thisSessionHTTP.held("Location: " + (relay.matches("/[^/\\\\].*") ? relay : !start.equals("") ? start : thisSessionHTTP.proxy));
			response_written = true;
			thisSessionHTTP.reply(302, "Found", "text/plain", new byte[0]);
			return true;
		}
		return writeResponse("<loginResult><response>success</response><username>" + xml(s.uiSG("user_name")) + "</username><c2f>" + C2FToken.get(s) + "</c2f>" + (start.equals("") ? "" : "<start_page>" + xml(start) + "</start_page>") + "</loginResult>");
	}

	/**
	 * The account a sign-in plug-in vouches for, null when none does: the SAMLSSO instance of an
	 * SSO_SAML<subname> login (behind the SSO licence, as its pages are), else CrushSSO. The
	 * plug-in's run gets the login (action login, username, password, the request's fields,
	 * user_info, linkedServer) and sets authenticated and the username it proved.
	 */
	static String pluginLogin(SessionCrush s, String user, String pass, Properties request) throws Exception {
		Object plugin;
		if (user.startsWith("SSO_SAML")) {
			Properties cfg = SamlEndpoints.configuration(user.substring("SSO_SAML".length()));
			if (cfg != null && !Licensing.has(Feature.SSO)) {
				Licensing.refused(Feature.SSO, "SAML sign-in");
				return null;
			}
			plugin = cfg == null ? null : Common.getPlugin("SAMLSSO", null, cfg.getProperty("subItem", ""));
		} else
			plugin = Common.getPlugin("CrushSSO", null, "");
		if (plugin == null)
			return null;
		Properties info = new Properties(), user_info = new Properties();
		info.put("action", "login");
		info.put("username", user);
		info.put("password", pass);
		info.put("request", Common.urlDecodePost((Properties) request.clone()));
		user_info.put("bind_ip_config", s.server_item.getProperty("ip", ""));
		user_info.put("bind_port", s.server_item.getProperty("port", ""));
		user_info.put("user_ip", s.uiSG("user_ip"));
		info.put("user_info", user_info);
		info.put("linkedServer", s.group());
		try {
			plugin.getClass().getMethod("run", Properties.class).invoke(plugin, info);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Log.log("LOGIN", 0, "The sign-in plugin refused " + user + ": " + e.getCause());
			return null;
		}
		return info.getProperty("authenticated", "").equals("true") ? info.getProperty("username") : null;
	}

	/**
	 * Logs the session in with the name and password (none for a name a Kerberos ticket, a passkey
	 * or a sign-in plug-in proved, anyPass). A web login (not header) keeps the session for its
	 * cookie. Answers null when he is in, else the refusal to show (or, with the sign-in pending
	 * its second factor, what is asked).
	 */
	static String login(ServerSessionHTTP http, SessionCrush s, String user, String pass, boolean header, boolean anyPass) throws Exception {
		boolean ok = !user.equals("") && ServerStatus.siBG("allow_logins") && s.login_user_pass(anyPass, true, user, pass);
		String why = s.uiSG("lastLog").equals("") || s.uiSG("lastLog").equals("User not found.") || s.uiSG("lastLog").equals("Password incorrect.") ? "Access denied." : s.uiSG("lastLog");
		if (ok && !header && (why = secondFactor(http, s, anyPass)) != null) {
			ok = false;
			if (PendingSignins.has(s.getId())) {
				// waiting for the factor, a DMZ's sign-in holds no session inside (secondStep opens it)
				if (com.branevik.client.Common.dmz_mode)
					s.setVFS(null);
				return why;
			}
			// refused here: a session opened for him elsewhere (a DMZ's, inside) ends
			s.setVFS(null);
		}
		return signedIn(http, s, ok, why, header);
	}

	/** Ends a login: logged, and kept for its cookie (a web login) when ok; null then, else why. */
	static String signedIn(ServerSessionHTTP http, SessionCrush s, boolean ok, String why, boolean header) throws Exception {
		s.logLogin(ok, ok ? "" : s.uiSG("lastLog"));
		if (!ok) {
			ServerStatus.thisObj.note_password_failure();
			return why;
		}
		ServerStatus.siPUT2("successful_logins", "" + (ServerStatus.siLG("successful_logins") + 1));
		ServerStatus.thisObj.hold_user_pointer(s.user_info);
		if (header)
			s.uiPUT("authorization_header", "true");
		else
			http.registerSession(s);
		return null;
	}

	/**
	 * Null when the web login needs no second factor: the server asks none, the name was proven
	 * otherwise (anyPass), or the account has none to give on this protocol (a passkey or the
	 * authenticator app of its own; a code by mail or text, or a factor set up now, where one is
	 * required of it). The app's code given with the password (otp_token) is checked at once;
	 * else the sign-in waits for the factor under its cookie (PendingSignins), not logged in, with
	 * its passkey challenge, the code sent, or a set-up token (SecondFactorSetup); why is
	 * answered.
	 */
	static String secondFactor(ServerSessionHTTP http, SessionCrush s, boolean anyPass) throws Exception {
		Object token = s.remove("otp_token");
		Properties u = s.user;
		if (anyPass || !TwoFactorMode.serverOn() || !TwoFactorMode.appliesTo(u, s.uiSG("user_protocol")))
			return null;
		// a browser or address remembered at an earlier sign-in (otp_auth_valid_for_days) skips the factor
		String kept = http.cookie(RememberedDevices.COOKIE);
		if (kept != null)
			s.uiPUT("remember_2fa_token", kept);
		if (RememberedDevices.browserKnown(s.group(), s.uiSG("user_name"), u, s.uiSG("remember_2fa_token")) || RememberedDevices.addressKnown(s.group(), s.uiSG("user_name"), u, s.uiSG("user_ip")))
			return null;
		boolean passkey = TwoFactorMode.hasPasskey(u) && Passkeys.serverAllows() && s.passkey_session(), app = TwoFactorMode.hasApp(u);
		boolean code = !passkey && !app && TwoFactorMode.required(u) && TwoFactorMode.canGetCode(u);
		String setup = passkey || app || code || !TwoFactorMode.required(u) ? "" : SecondFactorSetup.methods(u);
		if (!passkey && !app && !code && setup.equals(""))
			return null;
		if (token != null && !token.toString().equals("") && app) {
			String why = s.check_otp_token(token.toString()) ? null : "The authenticator app's code is wrong.";
			if (why == null)
				s.mark_otp_proven(s.otp_proof_owner());
			else {
				s.uiPUT("user_logged_in", "false");
				s.uiPUT("lastLog", why);
			}
			if (why == null)
				remember(http, s, "" + s.remove("remember_2fa"));
			return why;
		}
		String asked = "<second_factor>" + ((passkey ? ",passkey" : "") + (app ? ",app" : "") + (code ? "," + SecondFactorCodes.channel(u) : "") + (setup.equals("") ? "" : ",setup")).substring(1) + "</second_factor>";
		http.registerSession(s);
		if (passkey) {
			String challenge = WebAuthN.generateChallenge();
			s.uiPUT("login_passkey_challenge", challenge);
			s.uiPUT("login_passkey_time", "" + System.currentTimeMillis());
			asked += "<passkey>" + Common.url_encode("{\"publicKey\":" + WebAuthN.assertOptions(Passkeys.list(u), Passkeys.rpId(s.passkey_host()), challenge, new java.util.ArrayList()) + "}") + "</passkey>";
		}
		if (code)
			s.send_otp_challenge_token(s.uiSG("user_name"));
		if (app || code)
			asked += "<otp>" + s.otp_challenge_response() + "</otp>";
		if (!setup.equals(""))
			asked += "<setup_token>" + (com.branevik.client.Common.dmz_mode ? s.uiSG("dmz_setup_token") : SecondFactorSetup.create(s, s.uiSG("user_name"), u)) + "</setup_token><setup_methods>" + setup + "</setup_methods>";
		// on a DMZ the token was opened by the server behind it, where the set-up's steps are relayed
		if (com.branevik.client.Common.dmz_mode)
			SecondFactorSetup.rememberRoute(asked, s.uiSG("user_name"));
		s.uiPUT("login_second_factor", asked);
		s.uiPUT("login_factor_wrong", "0");
		s.uiPUT("user_logged_in", "false");
		PendingSignins.add(s.getId());
		return passkey ? "Second factor: sign with your passkey." : app ? "Second factor: give your authenticator app's code (otp_token)." : code ? "Second factor: give the code sent to you (otp_token)." : "Second factor: set one up (setup_token).";
	}

	/**
	 * The second factor of a sign-in pending under its cookie: the app's code or the code sent
	 * (otp_token), the passkey's answer to its challenge (rawId, clientDataJSON, authenticatorData,
	 * signature), or the set-up token once a factor was set up on it. Null when it is given and the
	 * session is in; the fifth wrong answer ends the sign-in.
	 */
	static String secondStep(ServerSessionHTTP http, SessionCrush s, Properties request) throws Exception {
		String why, name = s.uiSG("user_name");
		// the factor counts for the account that gave its password
		s.uiPUT("user_logged_in", "true");
		if (!request.getProperty("setup_token", "").equals(""))
			why = SecondFactorSetup.redeem(Common.url_decode(request.getProperty("setup_token")), s, name) ? null : "No factor was set up. Sign in again.";
		else if (!request.getProperty("clientDataJSON", "").equals("")) {
			Common.urlDecodePost(request);
			String challenge = s.uiSG("login_passkey_challenge"), answer = request.getProperty("rawId", "") + "," + request.getProperty("clientDataJSON") + "," + request.getProperty("authenticatorData", "") + "," + request.getProperty("signature", "");
			Properties t = new Properties();
			t.put("token", "WEBAUTHN:" + challenge);
			why = challenge.equals("") || System.currentTimeMillis() - s.uiLG("login_passkey_time") > 300000L ? "The passkey request expired. Sign in again." : com.branevik.client.Common.dmz_mode ? null : s.check_passkey_answer(answer, t, name);
			// on a DMZ the server that keeps the passkey checks the answer to this challenge, and keeps its use, as it opens the session (GET:USER)
			if (why == null && com.branevik.client.Common.dmz_mode)
				s.uiPUT("passkey_factor", challenge + "," + answer);
			if (why == null)
				s.uiPUT("login_passkey_challenge", "");
			else if (!why.endsWith("Sign in again."))
				why = "That passkey was not accepted: " + why;
		} else
			why = s.check_otp_token(Common.url_decode(request.getProperty("otp_token", "")).trim()) ? null : "The code is wrong.";
		if (why == null) {
			PendingSignins.remove(s.getId());
			// on a DMZ the session inside is opened now that the factor is given; refused there, the sign-in ends
			if (com.branevik.client.Common.dmz_mode && !s.login_user_pass(true, true, name, "")) {
				SharedSession.find("branevik.sessions").remove(s.getId());
				s.do_kill(null);
				return signedIn(http, s, false, s.uiSG("lastLog"), false);
			}
			s.mark_otp_proven(s.otp_proof_owner());
			remember(http, s, request.getProperty("remember_2fa", ""));
			return signedIn(http, s, true, null, false);
		}
		s.uiPUT("user_logged_in", "false");
		s.uiPUT("lastLog", why);
		s.uiPUT("login_factor_wrong", "" + (s.uiIG("login_factor_wrong") + 1));
		if (s.uiIG("login_factor_wrong") >= 5 || why.endsWith("Sign in again.")) {
			PendingSignins.remove(s.getId());
			SharedSession.find("branevik.sessions").remove(s.getId());
			s.do_kill(null);
		}
		return signedIn(http, s, false, why, false);
	}

	/** A sign-in that gave its factor and asks to be remembered: this browser (remember_2fa true, by its cookie), or this address (address). */
	static void remember(ServerSessionHTTP http, SessionCrush s, String asked) {
		String name = s.uiSG("user_name"), kept = null;
		if (asked.equals("address"))
			RememberedDevices.addAddress(s.group(), name, s.user, s.uiSG("user_ip"));
		else if (asked.equals("true") && (kept = RememberedDevices.addBrowser(s.group(), name, s.user, s.uiSG("user_ip"), http.headerLookup.getProperty("USER-AGENT", ""), s.uiSG("remember_2fa_token"))) != null) {
			s.uiPUT("remember_2fa_set_kept", kept);
			http.held("Set-Cookie: " + RememberedDevices.COOKIE + "=" + kept + "; path=/; Max-Age=" + RememberedDevices.days(s.user) * 86400L + "; HttpOnly; SameSite=Lax");
		}
	}

	/** The listing of a folder: stat_dmz (a line an item), JSONOBJ, or the listingInfo XML. */
	static String getXMLListing(SessionCrush s, String path, String format) throws Exception {
		if (!path.endsWith("/"))
			path += "/";
		Vector list = new Vector();
		String error = "";
		// at the root a token's own limits still hold, as WebDAV PROPFIND asks them
		if (!s.check_access_privs(path, "LIST") && !(path.equals(s.SG("root_dir").equals("") ? "/" : s.SG("root_dir")) && TokenLogin.dataPlane(s, "/", "LIST") == null))
			error = "Access denied.";
		else
			try {
				Vector items = s.uVFS.getListing(new Vector(), path);
				for (int x = 0; x < items.size(); x++)
					if (LIST_handler.checkName((Properties) items.elementAt(x), s, true, true))
						list.addElement(items.elementAt(x));
			} catch (Exception e) {
				error = "" + e.getMessage();
				Log.log("HTTP_SERVER", 1, e);
			}
		String privs = s.uVFS.getPriv(path);
		if (format.equalsIgnoreCase("stat_dmz")) {
			StringBuffer sb = new StringBuffer();
			for (int x = 0; x < list.size(); x++)
				sb.append(statLine((Properties) list.elementAt(x))).append("\r\n");
			return "<listingInfo><privs>" + Common.url_encode(privs) + "</privs><path>" + Common.url_encode(path) + "</path><quota>" + s.get_quota(path) + "</quota><error_msg>" + Common.url_encode(error) + "</error_msg><listing>\r\n" + sb + "</listing></listingInfo>";
		}
		Vector listing = new Vector();
		for (int x = 0; x < list.size(); x++) {
			Properties item = (Properties) list.elementAt(x);
			Properties p = new Properties();
			boolean dir = item.getProperty("type", "").equalsIgnoreCase("DIR");
			p.put("name", Common.url_encode(SessionCrush.listName(item)));
			p.put("type", dir ? "DIR" : "FILE");
			p.put("size", item.getProperty("size", "0"));
			p.put("modified", item.getProperty("modified", "0"));
			p.put("privs", item.getProperty("privs", ""));
			p.put("href_path", Common.url_encode(path + SessionCrush.listName(item) + (dir ? "/" : "")));
			listing.addElement(p);
		}
		if (format.startsWith("JSON")) {
			JSONObject o = new JSONObject();
			o.put("path", path);
			o.put("privs", privs);
			o.put("error_msg", error);
			JSONArray a = new JSONArray();
			for (int x = 0; x < listing.size(); x++)
				a.add(new JSONObject((Properties) listing.elementAt(x)));
			o.put("listing", a);
			return o.toJSONString();
		}
		Properties info = new Properties();
		info.put("path", Common.url_encode(path));
		info.put("privs", privs);
		info.put("error_msg", Common.url_encode(error));
		info.put("listing", listing);
		return Common.getXMLString(info, "listingInfo", null);
	}

	/** An item as a line: name=...;type=...;size=...;modified=...;privs=... (values URL-encoded). */
	static String statLine(Properties item) {
		return "name=" + Common.url_encode(SessionCrush.listName(item)) + ";type=" + (item.getProperty("type", "").equalsIgnoreCase("DIR") ? "DIR" : "FILE") + ";size=" + item.getProperty("size", "0") + ";modified=" + item.getProperty("modified", "0") + ";privs=" + Common.url_encode(item.getProperty("privs", ""));
	}

	/** The item at path as a stat line; an empty response when there is none the user may see. */
	boolean stat(SessionCrush s, String path, Properties request) throws Exception {
		Properties item = path == null ? null : s.uVFS.get_item(path);
		if (item != null && !LIST_handler.checkName(item, s, true, true) && !path.equals(s.SG("root_dir")))
			item = null;
		return writeResponse("<commandResult><response>" + (item == null ? "" : statLine(item)) + "</response></commandResult>");
	}

	/** The file as an attachment (the request's Range honoured); an S3 download as its object, with its type. */
	public boolean downloadItem(VRL vrl, Properties item, String name, Vector ranges, boolean zip, String content_type) throws Exception {
		String path = item != null ? item.getProperty("root_dir", "/") + name : vrl.getPath();
		response_written = true;
		if (thisSessionHTTP.s3_download_headers == null)
			thisSessionHTTP.held("Content-Disposition: attachment; filename=\"" + name.replace("\"", "") + "\"; filename*=UTF-8''" + Common.url_encode(name));
		thisSessionHTTP.download(path, content_type);
		return true;
	}

	/**
	 * Opens a chunked transfer of path in html5_transfers under the session's id and the request's
	 * upload_id: an upload's chunks come over WebSockets to /U/<upload_id> and closeUpload ends it,
	 * a download's chunks are read here for the WebSockets of /DOWNLOAD/<upload_id>.
	 */
	static String openTransfer(SessionCrush s, String path, Properties request, String direction) throws Exception {
		String key = s.getId() + "_" + Common.url_decode(request.getProperty("upload_id", ""));
		Properties html5_transfers = ServerStatus.siPG("html5_transfers");
		if (path == null || key.endsWith("_") || html5_transfers.containsKey(key))
			return "ERROR:The transfer needs a path and an upload_id that is not open.";
		WebTransfer w = new WebTransfer(direction);
		w.putObj("session_id", s.getId());
		if (direction.equals("download")) {
			InputStream in;
			try {
				in = (InputStream) ServerSessionHTTP.getRetrInputStream(s, path, 0, new Properties()).get("in");
			} catch (Exception e) {
				return "ERROR:" + e.getMessage();
			}
			html5_transfers.put(key, w);
			Worker.startWorker(() -> readChunks(w, key, in), "html5 download " + path);
			return "SUCCESS";
		}
		long size = Long.parseLong(request.getProperty("upload_size", "-1"));
		String refusal = WebUploads.preflight(s, path, size);
		if (refusal != null)
			return refusal;
		if (!WebTransfer.startUploadWriter(s.getId(), ServerStatus.IG("html5_max_uploads_per_session")))
			return "ERROR:Too many uploads are open for this session. Please wait for one to finish.";
		try {
			Properties result = ServerSessionHTTP.getStorOutputStreamInLane(s, path, 0, false, new Properties(), size, 0, WebUploads.acquireLane(s, path));
			w.putObj("out", result.get("out"));
			w.putObj("stor", result.get("stor"));
			w.putObj("active", result.get("active"));
		} catch (Exception e) {
			WebTransfer.endUploadWriter(s.getId());
			return "ERROR:" + e.getMessage();
		}
		html5_transfers.put(key, w);
		return "SUCCESS";
	}

	/** A download's chunks from 1 on, at most 10 ahead of the client's acknowledgements, then total_chunks. */
	static void readChunks(WebTransfer w, String key, InputStream in) {
		int n = 0;
		try (in) {
			for (byte[] b; (b = in.readNBytes(1024 * 1024)).length > 0; w.putChunk("" + ++n, b))
				if (n >= 10 && !acked(w, "" + (n - 9)))
					throw new IOException("The download's chunks were not taken.");
			w.putObj("total_chunks", "" + n);
			for (int x = Math.max(1, n - 9); x <= n; x++)
				acked(w, "" + x);
		} catch (Exception e) {
			w.putObj("status", "ERROR:" + e.getMessage());
		} finally {
			ServerStatus.siPG("html5_transfers").remove(key, w);
		}
	}

	/** Waits for the client to acknowledge a download chunk: false when the sockets stopped or it was not sent for 5 minutes. */
	static boolean acked(WebTransfer w, String chunk_num) throws InterruptedException {
		for (Properties chunk; (chunk = w.getChunk(chunk_num)) != null; Thread.sleep(50))
			if (w.getVal("blockDownloads", "false").equals("true") || System.currentTimeMillis() - Long.parseLong(chunk.getProperty("time")) > 5 * 60000)
				return false;
		return true;
	}

	/**
	 * Ends the chunked upload of upload_id once its total_chunks have been written (waiting up to a
	 * minute for them): SUCCESS when the file was stored, otherwise what went wrong.
	 */
	static String closeUpload(SessionCrush s, Properties request) throws Exception {
		String key = s.getId() + "_" + Common.url_decode(request.getProperty("upload_id", ""));
		Properties html5_transfers = ServerStatus.siPG("html5_transfers");
		Object t = html5_transfers.get(key);
		if (!(t instanceof WebTransfer) || !((WebTransfer) t).getDirection().equals("upload"))
			return "ERROR:No upload is open under that upload_id.";
		WebTransfer w = (WebTransfer) t;
		int total = Integer.parseInt(request.getProperty("total_chunks", "0"));
		for (long until = System.currentTimeMillis() + 60000; Integer.parseInt(w.getVal("next_chunk", "1")) <= total && System.currentTimeMillis() < until;)
			Thread.sleep(50);
		STOR_handler stor = (STOR_handler) w.getObj("stor");
		synchronized (w) {
			if (Integer.parseInt(w.getVal("next_chunk", "1")) <= total)
				stor.stopFromOutside("Chunk " + w.getVal("next_chunk", "1") + " of " + total + " did not come.");
			((OutputStream) w.getObj("out")).close();
		}
		while (((Properties) w.getObj("active")).getProperty("active", "").equals("true"))
			Thread.sleep(50);
		w.putObj("close_response_seen", "true");
		if (html5_transfers.remove(key, w))
			WebTransfer.endUploadWriter(s.getId());
		String status = stor.inError ? "ERROR:" + stor.stop_message : "SUCCESS";
		stor.freeStor();
		return status;
	}

	/**
	 * The files of a multipart form (command=upload): each file part is stored in the folder of
	 * its path or upload_path field, under the part's file name. Answers "" or what went wrong.
	 */
	static String upload(SessionCrush s, Properties request) throws Exception {
		Multipart mp = (Multipart) request.get("multipart");
		if (mp == null)
			return "ERROR:The upload is not a multipart form.";
		String errors = "";
		while (mp.file_name != null) {
			String folder = Common.url_decode(request.getProperty("upload_path", request.getProperty("path", "")));
			String path = s.getStandardizedDir((folder.endsWith("/") || folder.equals("") ? folder : folder + "/") + Common.last(mp.file_name.replace('\\', '/')));
			Properties result;
			try {
				result = ServerSessionHTTP.getStorOutputStream(s, path, 0, false, new Properties(), -1);
			} catch (Exception e) {
				errors += "ERROR:" + e.getMessage();
				mp.part().readAllBytes();
				mp.next(request);
				continue;
			}
			OutputStream out = (OutputStream) result.remove("out");
			STOR_handler stor = (STOR_handler) result.remove("stor");
			Properties active = (Properties) result.get("active");
			try {
				mp.part().transferTo(out);
				out.close();
				while (!active.getProperty("active", "").equals("false"))
					Thread.sleep(10);
				if (stor.inError)
					errors += "ERROR:" + stor.stop_message;
			} finally {
				out.close();
				stor.freeStor();
			}
			mp.next(request);
		}
		return errors;
	}

	/**
	 * The user's new password (new_password1 and new_password2) in place of current_password,
	 * when his site allows it (SITE_PASS) and it is as long and varied as the min_password_
	 * settings ask.
	 */
	public static String changePassword(Properties request, String site, SessionCrush s) throws Exception {
		String current = Common.url_decode(request.getProperty("current_password", ""));
		String next = Common.url_decode(request.getProperty("new_password1", ""));
		String why = null;
		if (site.indexOf("(SITE_PASS)") < 0 && site.indexOf("(CONNECT)") < 0)
			why = "Not Allowed";
		else if (!UserTools.check_pass_variants(s.user.getProperty("password", ""), current, s.user.getProperty("salt", "").equals("random") ? "" : s.user.getProperty("salt", "")))
			why = "ERROR: The current password is wrong.";
		else if (!next.equals(Common.url_decode(request.getProperty("new_password2", ""))))
			why = "ERROR: The new passwords do not match.";
		else if (next.length() < Math.max(1, ServerStatus.IG("min_password_length")) || count(next, "[0-9]") < ServerStatus.IG("min_password_numbers") || count(next, "[a-z]") < ServerStatus.IG("min_password_lowers") || count(next, "[A-Z]") < ServerStatus.IG("min_password_uppers") || count(next, "[^a-zA-Z0-9]") < ServerStatus.IG("min_password_specials"))
			why = "ERROR: The new password is too simple: at least " + ServerStatus.IG("min_password_length") + " characters, " + ServerStatus.IG("min_password_numbers") + " numbers, " + ServerStatus.IG("min_password_lowers") + " lower and " + ServerStatus.IG("min_password_uppers") + " upper case letters and " + ServerStatus.IG("min_password_specials") + " others.";
		if (why != null)
			return "<commandResult><response>" + Common.url_encode(why) + "</response></commandResult>";
		Properties changed = new Properties();
		changed.put("password", ServerStatus.thisObj.common_code.encode_pass(next, ServerStatus.SG("password_encryption"), ""));
		if (changed.getProperty("password").equals(""))
			return "<commandResult><response>" + Common.url_encode("ERROR: The server cannot store a password as " + ServerStatus.SG("password_encryption") + ".") + "</response></commandResult>";
		changed.put("salt", "");
		UserTools.ut.put_in_user_now(s.group(), s.resolved_account, changed, true, true);
		s.user.putAll(changed);
		s.password_changes++;
		s.add_log_formatted("password changed", "USER");
		return "<commandResult><response>" + Common.url_encode("Password changed.") + "</response></commandResult>";
	}

	static int count(String s, String regex) {
		return s.length() - s.replaceAll(regex, "").length();
	}

	/** Why a new item at path can not have its name, or null. */
	public static String invalidNameRefusal(SessionCrush s, String path, boolean creating) {
		return s.invalidNameRefusal(path, creating);
	}

	/** A metadata value as it may be kept: its control characters taken out, at most 1000 characters. */
	public static String sanitizeMetaValue(String value) {
		String v = value == null ? "" : value.replaceAll("[\\x00-\\x1f\\x7f]", "");
		return v.length() > 1000 ? v.substring(0, 1000) : v;
	}

	/** Whether a browser may show a file of this type inline: pictures, sound and video. */
	public static boolean isMediaType(String mime) {
		String m = mime.toLowerCase();
		return (m.startsWith("image/") && m.indexOf("svg") < 0) || m.startsWith("audio/") || m.startsWith("video/");
	}

	public boolean writeResponse(String response) throws Exception {
		return writeResponse(response, false, 200, false, false, false);
	}

	/**
	 * Writes the answer: XML (its head added when missing), or JSON, or HTML; with convertVars the
	 * {variables} of the session are filled in, with log it goes to the session's log too.
	 */
	public boolean writeResponse(String response, boolean log, int code, boolean convertVars, boolean json, boolean html) throws Exception {
		SessionCrush s = thisSessionHTTP.thisSession;
		if (convertVars)
			response = ServerStatus.change_vars_to_values_static(response, s.user, s.user_info, s);
		if (!json && !html && !response.startsWith("<?xml"))
			response = XML_HEAD + response;
		if (log)
			s.add_log(response, "HTTP");
		for (int x = 0; x < response_headers.size(); x++)
			thisSessionHTTP.held(response_headers.elementAt(x).toString());
		response_written = true;
		thisSessionHTTP.reply(code, code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 404 ? "Not Found" : "Error", json ? "application/json;charset=utf-8" : html ? "text/html;charset=utf-8" : "text/xml;charset=utf-8", response.getBytes("UTF8"));
		return true;
	}

	static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Reads a multipart form up to its first file: the fields before it go into request
	 * (URL-encoded, as a form's would be), the reader itself under "multipart", its stream at the
	 * file's bytes.
	 */
	static void readMultipart(Properties request, InputStream in, String content_type) throws Exception {
		String boundary = boundary(content_type);
		Multipart mp = new Multipart(in, boundary);
		if (!ServerSessionHTTP.readLine(in).equals("--" + boundary))
			throw new IOException("Not a multipart form.");
		request.put("multipart", mp);
		mp.next(request);
	}

	/** The boundary a multipart form's Content-Type names, "" when it names none. */
	static String boundary(String content_type) {
		if (content_type.toLowerCase().indexOf("boundary=") < 0)
			return "";
		String boundary = content_type.substring(content_type.toLowerCase().indexOf("boundary=") + 9).replace("\"", "").trim();
		return boundary.indexOf(";") >= 0 ? boundary.substring(0, boundary.indexOf(";")) : boundary;
	}

	/** A multipart form read as it comes: the fields, then one file at a time. */
	static class Multipart {
		InputStream in;
		byte[] delimiter;
		boolean ended = false;
		/** The name of the file part the stream is at, null at the end. */
		String file_name = null;

		Multipart(InputStream in, String boundary) throws Exception {
			this.in = in;
			delimiter = ("\r\n--" + boundary).getBytes("UTF8");
		}

		/** Reads parts into request until the next file part (or the end). */
		void next(Properties request) throws Exception {
			file_name = null;
			while (!ended) {
				String name = null, file = null, line;
				while ((line = ServerSessionHTTP.readLine(in)) != null && !line.equals("")) {
					if (!line.toLowerCase().startsWith("content-disposition:"))
						continue;
					name = param(line, "name");
					file = param(line, "filename");
				}
				if (file != null) {
					file_name = file;
					return;
				}
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				InputStream part = part();
				byte[] b = new byte[4096];
				int n;
				while ((n = part.read(b)) >= 0)
					if (value.size() < 1024 * 1024)
						value.write(b, 0, n);
				if (name != null && !name.equals("multipart"))
					request.put(name, Common.url_encode(new String(value.toByteArray(), "UTF8")));
			}
		}

		static String param(String line, String name) {
			int i = line.indexOf(" " + name + "=\"");
			if (i < 0)
				i = line.indexOf(";" + name + "=\"");
			return i < 0 ? null : line.substring(i + name.length() + 3, line.indexOf("\"", i + name.length() + 3));
		}

		/** The bytes of the current part, ending at the next boundary. */
		InputStream part() {
			return new InputStream() {
				byte[] window = new byte[delimiter.length];
				int start = 0, count = 0;
				boolean done = false;

				public int read() throws IOException {
					if (done)
						return -1;
					while (count < window.length) {
						int c = in.read();
						if (c < 0)
							throw new IOException("The form ended early.");
						window[(start + count++) % window.length] = (byte) c;
					}
					if (window[(start + count - 1) % window.length] == delimiter[delimiter.length - 1] && matches()) {
						done = true;
						String rest = ServerSessionHTTP.readLine(in);
						ended = rest == null || rest.startsWith("--");
						return -1;
					}
					int c = window[start] & 0xff;
					start = (start + 1) % window.length;
					count--;
					return c;
				}

				boolean matches() {
					for (int x = 0; x < window.length; x++)
						if (window[(start + x) % window.length] != delimiter[x])
							return false;
					return true;
				}
			};
		}
	}

	/**
	 * Finds the items below path (URL-encoded, in the user's VFS) whose names hold the words of keyword
	 * (exact: the whole name; all_keywords: every word), depth folders down: from the search index
	 * where it covers the place, else by walking the folders. Answers {"listing":[...]} as JSON.
	 */
	public static String search(Properties request, SessionCrush s) throws Exception {
		String path = Common.dots(Common.url_decode(request.getProperty("path", "/")));
		if (!path.endsWith("/"))
			path += "/";
		String vfs_path = s.getStandardizedDir(path);
		Properties filters = (Properties) request.clone();
		int depth = Integer.parseInt(request.getProperty("depth", "20"));
		Vector listing = new Vector();
		branevik.db.SearchHandler handler = new branevik.db.SearchHandler();
		Properties item = s.uVFS.get_item(vfs_path);
		if (item == null || !s.check_access_privs(vfs_path, "LIST"))
			throw new Exception("There is no folder " + path + ".");
		if (!branevik.handlers.SearchIndex.search(listing, vfs_path, item.getProperty("url", ""), depth, filters, handler))
			walk(s, vfs_path, depth, Common.url_decode(request.getProperty("keyword", "")).trim().toUpperCase(), request, listing);
		JSONArray a = new JSONArray();
		for (int x = 0; x < listing.size(); x++) {
			Properties p = (Properties) listing.elementAt(x);
			JSONObject o = new JSONObject();
			for (Object k : p.keySet())
				if (p.get(k) instanceof String && !k.equals("url"))
					o.put(k, p.get(k));
			a.add(o);
		}
		JSONObject o = new JSONObject();
		o.put("listing", a);
		return o.toJSONString();
	}

	static void walk(SessionCrush s, String dir, int depth, String keyword, Properties request, Vector found) throws Exception {
		Vector list = new Vector();
		s.uVFS.getListing(list, dir);
		String[] words = keyword.split("\\s+");
		boolean exact = request.getProperty("exact", "false").equals("true"), all = request.getProperty("all_keywords", "false").equals("true");
		for (int x = 0; x < list.size(); x++) {
			Properties p = (Properties) list.elementAt(x);
			if (!LIST_handler.checkName(p, s, true, true))
				continue;
			String name = p.getProperty("name", "").toUpperCase();
			boolean hit = exact ? name.equals(keyword) : all;
			for (int w = 0; !exact && w < words.length; w++) {
				boolean has = name.indexOf(words[w]) >= 0;
				hit = all ? hit && has : hit || has;
			}
			boolean folder = p.getProperty("type", "").equalsIgnoreCase("DIR");
			if (hit) {
				Properties pp = (Properties) p.clone();
				pp.put("root_dir", dir);
				pp.put("vfs_path", dir + p.getProperty("name", "") + (folder ? "/" : ""));
				found.addElement(pp);
			}
			if (folder && depth > 1 && s.check_access_privs(dir + p.getProperty("name", "") + "/", "LIST"))
				walk(s, dir + p.getProperty("name", "") + "/", depth - 1, keyword, request, found);
		}
	}

	/** The session user's own shares, as XML. */
	public static String manageShares(SessionCrush s) throws Exception {
		return Common.getXMLString(AdminControls.ownShares(s), "listing", false);
	}

	static Properties ownShare(Properties request, SessionCrush s) {
		Vector own = AdminControls.ownShares(s);
		for (int x = 0; x < own.size(); x++)
			if (((Properties) own.elementAt(x)).getProperty("username", "").equals(request.getProperty("tempUsername", "")))
				return (Properties) own.elementAt(x);
		return null;
	}

	/** Changes one of the user's own shares (tempUsername): its end (expire), logins, keywords and notices. */
	public static String editShare(Properties request, SessionCrush s) throws Exception {
		Properties share = ownShare(request, s);
		if (share == null)
			return "<commandResult><response>ERROR: Access Denied.</response></commandResult>";
		java.io.File folder = new java.io.File(AdminControls.sharesRoot() + "accounts/" + share.getProperty("tempaccount_folder"));
		Properties info = (Properties) Common.readXMLObject(new java.io.File(folder, "INFO.XML").getPath());
		String why = ShareNotify.fromEdit(request, (Vector) s.user.get("web_customizations"), s.user);
		if (why != null)
			return "<commandResult><response>" + xml(why) + "</response></commandResult>";
		String[] keys = { "expire", "logins", "keywords", "share_notify_downloads", "share_notify_uploads", "share_notify_to" };
		for (int x = 0; x < keys.length; x++)
			if (request.containsKey(keys[x]))
				info.put(keys[x], Common.url_decode(request.getProperty(keys[x])));
		ShareNotify.applyEdit(request, info, share.getProperty("username"));
		// notices turned off stay off at the write (fromAdmin keeps a share's notices only when none are sent)
		if (request.containsKey(ShareNotify.EDIT))
			info.putIfAbsent(ShareNotify.TO, "");
		Properties lr = new Properties();
		lr.put("tempaccount_folder", folder.getName());
		lr.put("info", Common.url_encode(Common.getXMLString(info, "INFO", false)));
		return AdminControls.addTempAccount(lr, "(CONNECT)");
	}

	/** Deletes one of the user's own shares (tempUsername). */
	public static String deleteShare(Properties request, SessionCrush s) {
		Properties share = ownShare(request, s);
		if (share == null)
			return "<commandResult><response>ERROR: Access Denied.</response></commandResult>";
		Properties lr = new Properties();
		lr.put("tempaccount_folder", share.getProperty("tempaccount_folder"));
		return AdminControls.removeTempAccount(lr, "(CONNECT)");
	}
}
