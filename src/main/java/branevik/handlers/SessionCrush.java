package branevik.handlers;

import branevik.handlers.log.AuditEvents;
import branevik.licensing.Licensing;
import branevik.licensing.ServerLicensing;
import branevik.licensing.core.Feature;
import branevik.rbac.RbacSelf;
import branevik.server.RETR_handler;
import branevik.server.STOR_handler;
import branevik.server.ServerStatus;
import branevik.server.VFS;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.net.Socket;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

/**
 * The session of one connected user, whatever the protocol: user_info holds what is known of the
 * connection (user_number, user_ip, user_name, user_protocol, user_logged_in, current_dir ...),
 * user his settings once he is logged in, uVFS his virtual file system. The commands check his
 * privileges and work through the VFS.
 */
public class SessionCrush {
	public Properties user_info = new Properties();
	public Properties user = null;
	public VFS uVFS = null;
	public Properties server_item = null;
	public Socket sock = null;
	public boolean not_done = true;
	/** The account the login landed on, and the one a protocol verified before asking for it. */
	public String resolved_account = null;
	public String verified_account = null;
	public Properties rbac_token = null;
	public Object rbac_principal = null;
	public String rbac_token_basis = null;
	public IdleMonitor thread_killer_item = null;
	/** Passwords changed in this session. */
	public int password_changes = 0;
	public Vector stor_files_pool_free = new Vector();
	public Vector stor_files_pool_used = new Vector();
	public Vector retr_files_pool_free = new Vector();
	public Vector retr_files_pool_used = new Vector();
	String rnfr_path = null;
	Properties session_items = new Properties();

	public SessionCrush(Socket sock, int user_number, String user_ip, int user_port, String listen_ip, String listen_ip_port, Properties server_item) {
		this.sock = sock;
		this.server_item = server_item == null ? new Properties() : server_item;
		uiPUT("user_number", "" + user_number);
		uiPUT("user_ip", user_ip == null ? "" : user_ip);
		uiPUT("user_port", "" + user_port);
		uiPUT("listen_ip", listen_ip == null ? "" : listen_ip);
		uiPUT("listen_ip_port", listen_ip_port == null ? "" : listen_ip_port);
		uiPUT("bind_port", this.server_item.getProperty("port", "" + user_port));
		uiPUT("bind_ip_config", this.server_item.getProperty("ip", ""));
		uiPUT("user_protocol", this.server_item.getProperty("serverType", ""));
		uiPUT("user_name", "");
		uiPUT("user_logged_in", "false");
		uiPUT("id", Common.makeBoundary(20));
		uiPUT("login_date_stamp", "" + System.currentTimeMillis());
		uiPUT("last_activity", "" + System.currentTimeMillis());
		uiPUT("current_dir", "/");
		user_info.put("session", this);
	}

	/** The session an object stands for: itself when it is one, else null. */
	public static SessionCrush of(Object o) {
		return o instanceof SessionCrush ? (SessionCrush) o : null;
	}

	public String getId() {
		return uiSG("id");
	}

	public String uiSG(String key) {
		return user_info.getProperty(key, "");
	}

	public boolean uiBG(String key) {
		return uiSG(key).equalsIgnoreCase("true");
	}

	public int uiIG(String key) {
		try {
			return Integer.parseInt(uiSG(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public long uiLG(String key) {
		try {
			return Long.parseLong(uiSG(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public Vector uiVG(String key) {
		synchronized (user_info) {
			if (!(user_info.get(key) instanceof Vector))
				user_info.put(key, new Vector());
			return (Vector) user_info.get(key);
		}
	}

	public void uiPUT(String key, Object val) {
		if (val == null)
			user_info.remove(key);
		else
			user_info.put(key, val);
	}

	/** A setting of the user, or the server's when he has none. */
	public String SG(String key) {
		if (user != null && user.get(key) != null)
			return user.getProperty(key);
		String s = ServerStatus.SG(key);
		return s == null ? "" : s;
	}

	public boolean BG(String key) {
		return SG(key).equalsIgnoreCase("true");
	}

	public int IG(String key) {
		try {
			return Integer.parseInt(SG(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public long LG(String key) {
		try {
			return Long.parseLong(SG(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A value of the session's user_info (last_activity, expire_time ...). */
	public String getProperty(String key, String def) {
		return user_info.getProperty(key, def);
	}

	/** Objects the protocols keep with the session. */
	public Object get(String key) {
		return session_items.get(key);
	}

	public void put(String key, Object val) {
		session_items.put(key, val);
	}

	public Object remove(String key) {
		return session_items.remove(key);
	}

	/** The connection group the user is in. */
	public String group() {
		return server_item.getProperty("linkedServer", "");
	}

	/** The account a second factor given in this session counts for (group/user), null before a login. */
	public String otp_proof_owner() {
		if (!uiBG("user_logged_in") || user == null)
			return null;
		return group() + "/" + uiSG("user_name");
	}

	/** The host the browser asked for (its Host header, kept by ServerSessionHTTP, or the one a DMZ relayed with a passkey command, without the port): a passkey's relying party. */
	public String passkey_host() {
		String host = (uiSG("browser_host").equals("") ? uiSG("header_host") : uiSG("browser_host")).trim();
		if (host.startsWith("["))
			return host.indexOf("]") > 0 ? host.substring(0, host.indexOf("]") + 1) : host;
		return host.indexOf(":") >= 0 ? host.substring(0, host.indexOf(":")) : host;
	}

	/** What makes a passkey's answer the same one when it is given twice: the hash of the answer. */
	public static String passkey_answer_mark(String answer) {
		try {
			return Common.getSHA2(new java.io.ByteArrayInputStream((answer == null ? "" : answer).getBytes("UTF8")));
		} catch (Exception e) {
			return "";
		}
	}

	// ---- second factors ----

	/** Whether the account has a second factor of its own to give: a passkey or an authenticator app. */
	public static boolean has_second_factor(Properties user) {
		return user != null && (TwoFactorMode.hasPasskey(user) || TwoFactorMode.hasApp(user));
	}

	/** The app's secret as stored (the encoded part after an ALGORITHM: prefix) in the form the code check takes. */
	public static String decode_totp_secret(String secret) {
		if (secret.indexOf(":") >= 0)
			return secret.split(":")[0] + ":" + ServerStatus.thisObj.common_code.decode_pass(secret.split(":")[1]);
		return ServerStatus.thisObj.common_code.decode_pass(secret);
	}

	/** The owner a second factor of that user proves for, as otp_proof_owner names it. */
	public String otp_owner(String user_name, Properties user) {
		return group() + "/" + user_name;
	}

	/** Marks the second factor as proven now for owner. */
	public void mark_otp_proven(String owner) {
		uiPUT("otp_proven_user", owner == null ? "" : owner);
		uiPUT("otp_proven_time", "" + System.currentTimeMillis());
	}

	/** Whether the session's own account proved a second factor in the last five minutes. */
	public boolean otp_recently_proven() {
		String owner = otp_proof_owner();
		return owner != null && owner.equals(uiSG("otp_proven_user")) && System.currentTimeMillis() - uiLG("otp_proven_time") < 5 * 60000L;
	}

	/** Whether the token is a current code of the account's authenticator app, or the code sent to it. */
	public boolean check_otp_token(String token) {
		String secret = Passkeys.totpSecret(user);
		if (!secret.equals("") && TwoFactorMode.hasApp(user) && SecondFactorCodes.appCode(decode_totp_secret(secret), token, otp_proof_owner()))
			return true;
		String held = uiSG("otp_sent_code");
		if (held.equals("") || System.currentTimeMillis() - uiLG("otp_sent_time") > SecondFactorCodes.lifetime(user))
			return false;
		if (!MessageDigest.isEqual(held.getBytes(), passkey_answer_mark(token.trim()).getBytes()))
			return false;
		uiPUT("otp_sent_code", "");
		return true;
	}

	/** Sends the account a code by mail or text message, unless it has the app to give one. */
	public void send_otp_challenge_token(String user_name) {
		if (TwoFactorMode.hasApp(user) || !TwoFactorMode.canGetCode(user) || !SecondFactorCodes.maySend(otp_owner(user_name, user), false))
			return;
		try {
			String code = SecondFactorCodes.newCode();
			SecondFactorCodes.send(SecondFactorCodes.channel(user), user, code, null, this);
			uiPUT("otp_sent_code", passkey_answer_mark(code));
			uiPUT("otp_sent_time", "" + System.currentTimeMillis());
		} catch (Exception e) {
			Log.log("LOGIN", 0, "No sign-in code was sent to " + user_name + ": " + e.getMessage());
		}
	}

	/** The answer that asks for a second factor: the app's code, or the code sent (and where to). */
	public String otp_challenge_response() {
		String how = TwoFactorMode.hasApp(user) ? "app" : SecondFactorCodes.channel(user);
		String to = how.equals("app") ? "" : SecondFactorCodes.masked(how, user);
		return Common.url_encode("{\"otp_required\":true,\"method\":\"" + how + "\",\"to\":\"" + to.replace("\"", "") + "\"}");
	}

	/** Why the passkey's answer to the challenge in token is refused, null when it is accepted. */
	public String check_passkey_answer(String answer, Properties token, String user_name) {
		try {
			Properties pk = Passkeys.find(Passkeys.list(user), WebAuthN.answerId(answer));
			if (pk == null)
				return "the passkey is not one of this account's";
			String rp = Passkeys.rpId(passkey_host());
			long count = WebAuthN.assertFinish(answer, pk, token.getProperty("token", "").substring("WEBAUTHN:".length()), rp, Passkeys.origins(rp, Passkeys.browserPorts(this)));
			if (Passkeys.userVerification().equals("required") && !WebAuthN.userVerified(answer))
				return "the device did not check the user";
			passkey_used(pk.getProperty("id"), "" + count);
			return null;
		} catch (Exception e) {
			return String.valueOf(e.getMessage());
		}
	}

	/** Keeps the passkey's sign count (the next answer has to count above it), and when and from where it was last used. */
	public void passkey_used(final String id, final String count) {
		Passkeys.change(server_item.getProperty("linkedServer", ""), uiSG("user_name"), user, new Passkeys.Change() {
			public boolean apply(Vector v, Properties u) {
				Properties pk = Passkeys.find(v, id);
				if (pk == null)
					return false;
				if (!count.equals(""))
					pk.put("sign_count", count);
				pk.put("last_used", "" + System.currentTimeMillis());
				pk.put("last_ip", uiSG("user_ip"));
				return true;
			}
		});
	}

	/** Whether the session came through a browser port, where a passkey can be used. */
	public boolean passkey_session() {
		return uiSG("user_protocol").toUpperCase().startsWith("HTTP");
	}

	/**
	 * The groups the user administers as a limited admin (admin_group_name): the one the request
	 * names when it is one of them, else the only one, else all of them as ",g1,g2".
	 */
	public String getAdminGroupName(Properties request) {
		String[] groups = SG("admin_group_name").split(",");
		String asked = request.getProperty("admin_group_name", "").trim();
		String all = "";
		for (int x = 0; x < groups.length; x++) {
			if (groups[x].trim().equals(""))
				continue;
			if (groups[x].trim().equals(asked))
				return asked;
			all += "," + groups[x].trim();
		}
		return all.indexOf(',', 1) < 0 ? all.replace(",", "") : all;
	}

	// ---- logging ----

	public void add_log(String s, String tag) {
		if (s == null)
			return;
		Vector log = uiVG("user_log");
		synchronized (log) {
			log.addElement(s.trim());
			while (log.size() > 100)
				log.removeElementAt(0);
		}
		Log.log("SERVER", tag.equals("DIR_LIST") ? 2 : 1, s.trim());
	}

	/** add_log with the session's protocol, number, user and address in front. */
	public void add_log_formatted(String s, String tag) {
		add_log("[" + uiSG("user_protocol") + ":" + uiSG("user_number") + ":" + uiSG("user_name") + ":" + uiSG("user_ip") + "] " + tag + ": " + s, tag);
	}

	/** Records how a login ended; msg is the reason of a refusal. */
	public void logLogin(boolean good, String msg) {
		if (!good)
			uiVG("password_attempts").addElement("" + System.currentTimeMillis());
		Log.log("SERVER", 0, "SERVER_LOGIN:" + (good ? "SUCCESS" : "FAILURE") + ":" + uiSG("user_number") + ":" + uiSG("listen_ip_port") + ":" + uiSG("user_name") + ":" + uiSG("user_protocol") + ":" + uiSG("user_ip") + (msg == null || msg.equals("") ? "" : ":" + msg));
	}

	public void count_command(String command) {
		uiVG("commands").addElement(command);
		if (uiVG("commands").size() > 100)
			uiVG("commands").removeElementAt(0);
		active();
	}

	public void doErrorEvent(Exception e, String command, String path) {
		uiVG("failed_commands").addElement("" + System.currentTimeMillis());
		add_log_formatted(command + " " + path + " failed: " + e.getMessage(), command);
	}

	/** The session is in use: its idle time starts again. */
	public void active() {
		uiPUT("last_activity", "" + System.currentTimeMillis());
	}

	/** A transfer of the session moved on. */
	public void active_transfer() {
		active();
	}

	/**
	 * Ends the session once it has been idle for the user's max_idle_time (minutes, or seconds when
	 * negative; 0 for never).
	 */
	public void start_idle_timer() {
		stop_idle_timer();
		long idle = IG("max_idle_time");
		if (idle != 0)
			thread_killer_item = new IdleMonitor(Thread.currentThread(), this, System.currentTimeMillis(), idle < 0 ? -idle * 1000L : idle * 60000L, sock);
	}

	public void stop_idle_timer() {
		if (thread_killer_item != null)
			thread_killer_item.cancel();
		thread_killer_item = null;
	}

	/** Whether the name passes the server's and the user's file name filters for the kind (U, D, F, X). */
	public boolean filter_check(String kind, String name) {
		return Common.filter_check(kind, name, ServerStatus.SG("filename_filters_str") + "\r\n" + SG("file_filter"));
	}

	/**
	 * The plugins of an event (beforeLogin, list, beforeCommand ...): no plugin is loaded in this
	 * build, so info comes back as it was.
	 */
	public Properties runPlugin(String event, Properties info) {
		return info;
	}

	/** Runs the user's events of the action (LOGIN, UPLOAD, DOWNLOAD, DELETE, RENAME, MAKEDIR) on the item info where the licence has events: info comes back as it was. */
	public Properties do_event5(String type, Properties info) {
		if (Licensing.has(Feature.EVENTS))
			UserEvents.run(this, type.toLowerCase(), info == null ? new Vector() : new Vector(java.util.List.of(info)), null);
		return info;
	}

	/** The same for the item at path (vfs_item, else looked up), made only where the user has an event of the action. */
	void do_event5(String type, String path, Properties vfs_item) {
		if (Licensing.has(Feature.EVENTS) && UserEvents.runs(this, type.toLowerCase()))
			do_event5(type, UserEvents.item(this, path, vfs_item));
	}

	// ---- names ----

	/** Whether names that can not be stored everywhere are refused (block_invalid_names). */
	public static boolean blockInvalidNames() {
		return ServerStatus.BG("block_invalid_names");
	}

	public static boolean pathGates() {
		return blockInvalidNames();
	}

	/** Why the last name of path is refused, or null: a control character, one of \\:*?"<>|, or a space or dot at its end. */
	public String invalidNameRefusal(String path, boolean creating) {
		if (!blockInvalidNames())
			return null;
		String name = Common.last(path);
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		boolean bad = name.endsWith(" ") || name.endsWith(".") && !name.equals(".") && !name.equals("..");
		for (int x = 0; x < name.length() && !bad; x++)
			bad = name.charAt(x) < 0x20 || "\\:*?\"<>|".indexOf(name.charAt(x)) >= 0;
		return bad ? name + INVALID_NAME : null;
	}

	static final String INVALID_NAME = ": invalid name, not allowed.";

	/** The refusal an error of a command carries when it was for an invalid name, else null. */
	public static String invalidNameText(String err) {
		if (err == null || err.indexOf(INVALID_NAME) < 0)
			return null;
		return err.startsWith("550 ") ? err.substring(4) : err;
	}

	/** The name a new item is stored under. */
	public static String newItemName(String name, boolean dir) {
		return Common.normalize2(name);
	}

	/** The name an item is listed under. */
	public static String listName(Properties item) {
		return Common.normalize2(item.getProperty("name", ""));
	}

	/** Whether the name is in the hack_usernames list (comma separated), without case. */
	public static boolean isHackUsername(String name, String list) {
		String[] names = list == null ? new String[0] : list.split(",");
		for (int x = 0; x < names.length; x++)
			if (!names[x].trim().equals("") && names[x].trim().equalsIgnoreCase(name.trim()))
				return true;
		return false;
	}

	/** The text with the values of password, secret and token query parameters masked. */
	public static String maskSecretQueryParams(String s) {
		return s == null ? null : s.replaceAll("(?i)([?&;](?:[a-z_]*pass(?:word)?|[a-z_]*secret|[a-z_]*token|key)=)[^&;\\s]*", "$1********");
	}

	// ---- login ----

	/**
	 * Logs the user in: verify_user, then the licence, which admits only admin-site logins on a
	 * server with no licence. Answers whether he is in; lastLog says why not.
	 */
	public boolean login_user_pass(boolean anyPass, boolean doAfterLogin, String user_name, String user_pass) throws Exception {
		uiPUT("user_name", user_name);
		uiPUT("user_logged_in", "false");
		if (!verify_user(user_name, user_pass, anyPass, doAfterLogin)) {
			AuditEvents.login(group(), user_name, uiSG("user_ip"), false, uiSG("user_protocol") + ":" + uiSG("user_number"), uiSG("user_number"), user_info);
			return false;
		}
		RbacSelf.applyAtLogin(this);
		String refusal = ServerLicensing.loginRefusal(resolved_account, SG("site"), nonAdminSessions());
		if (refusal != null) {
			add_log_formatted(refusal, "DENIAL");
			uiPUT("lastLog", refusal);
			user = null;
			setVFS(null);
			return false;
		}
		ServerLicensing.signedIn(resolved_account, SG("site"));
		uiPUT("user_logged_in", "true");
		uiPUT("login_date_stamp", "" + System.currentTimeMillis());
		setupRootDir(null, false);
		uiPUT("current_dir", SG("root_dir"));
		add_log_formatted("logged in", "USER");
		uiPUT("SESSION_RID", uiSG("user_number"));
		AuditEvents.login(group(), user_name, uiSG("user_ip"), true, uiSG("user_protocol") + ":" + uiSG("user_number"), uiSG("SESSION_RID"), user_info);
		return true;
	}

	/**
	 * Loads the user of the session's connection group and his VFS, checking his password (unless
	 * anyPass), that his account is enabled and not expired and that he may use this protocol.
	 */
	public boolean verify_user(String user_name, String user_pass, boolean anyPass, boolean doAfterLogin) throws Exception {
		Properties dmz = com.branevik.client.Common.dmz_mode ? dmzUser("GET:USER", user_name, user_pass, anyPass) : null;
		// a DMZ holds no accounts: no answer from inside is its refusal
		if (com.branevik.client.Common.dmz_mode && dmz == null)
			dmz = new Properties();
		Properties u = dmz != null ? (Properties) dmz.get("user") : UserTools.ut.getUser(group(), user_name, true);
		if (u == null && dmz == null)
			u = branevik.server.AdminControls.shareUser(group(), user_name);
		String refusal = null;
		if (u == null)
			refusal = dmz != null ? dmz.getProperty("refusal", "The server behind the DMZ did not answer.") : "User not found.";
		else if (branevik.server.AdminControls.usernameBlocked(user_name))
			refusal = "Username blocked.";
		else if (!anyPass && dmz == null && !UserTools.check_pass_variants(u.getProperty("password", ""), user_pass, u.getProperty("salt", "").equals("random") ? "" : u.getProperty("salt", "")))
			refusal = "Password incorrect.";
		else if (u.getProperty("max_logins", "0").equals("-1"))
			refusal = "Account disabled.";
		else if (ServerStatus.thisObj.common_code.check_date_expired_roll(u.getProperty("account_expire", "")))
			refusal = "Account expired.";
		else if (!protocolAllowed(u.getProperty("allowed_protocols", ""), uiSG("user_protocol")))
			refusal = "This account may not use " + uiSG("user_protocol") + ".";
		if (refusal != null) {
			uiPUT("lastLog", refusal);
			add_log_formatted(user_name + ": " + refusal, "PASS");
			return false;
		}
		user = u;
		if (dmz != null)
			uiPUT("dmz_setup_token", dmz.getProperty("setup_token", ""));
		resolved_account = u.getProperty("username", user_name);
		setVFS(dmz != null ? dmzVFS(dmz) : u.containsKey("tempaccount_folder") ? new VFS(new Vector(java.util.List.of(UserTools.virtualVFS(u.getProperty("tempaccount_folder"))))) : UserTools.ut.getVFS(group(), resolved_account));
		return true;
	}

	/**
	 * On a DMZ, which holds no accounts, the server behind it is asked for the user (type GET:USER,
	 * or GET:USER_SSH_KEYS) on the DMZ queue, and its answer waited for: null when none came.
	 */
	public Properties dmzUser(String type, String user_name, String user_pass, boolean anyPass) throws Exception {
		Properties action = new Properties();
		action.put("type", type);
		action.put("id", Common.makeBoundary());
		action.put("username", user_name);
		action.put("password", user_pass);
		action.put("anyPass", "" + anyPass);
		action.put("linkedServer", group());
		action.put("user_protocol", uiSG("user_protocol"));
		action.put("user_ip", uiSG("user_ip"));
		// a passkey sign-in's answer, checked there (PasskeySignin.checkRelayed), a passkey's answer given after the password with its
		// challenge, checked there (check_passkey_answer), and the browser's host and port they signed for
		action.put("passkey", uiSG("passkey_relay"));
		uiPUT("passkey_relay", "");
		action.put("passkey_factor", uiSG("passkey_factor"));
		uiPUT("passkey_factor", "");
		action.put("browser_host", passkey_host());
		action.put("port", server_item.getProperty("port", ""));
		action.put("need_response", "true");
		((Vector) com.branevik.client.Common.System2.get("branevik.dmz.queue")).addElement(action);
		return UserTools.waitResponse(action, 60);
	}

	/**
	 * A DMZ user's VFS: one item, named as his root on the server behind the DMZ, that is the web
	 * session the server signed him in with (its web port, over the DMZ link's data channels), with
	 * the privileges he has there.
	 */
	static VFS dmzVFS(Properties dmz) {
		String root = ((Properties) dmz.get("user")).getProperty("root_dir", "/").toLowerCase();
		String name = root.equals("/") ? "home" : Common.last(root.substring(0, root.length() - 1));
		Properties vItem = new Properties();
		vItem.put("url", "http://127.0.0.1:" + dmz.getProperty("port", "0") + "/");
		vItem.put("use_dmz", "true");
		vItem.put("crushAuth", dmz.getProperty("crushAuth", ""));
		Properties item = new Properties();
		item.put("virtualPath", "/" + name);
		item.put("name", name);
		item.put("type", "FILE");
		item.put("vItems", new Vector(java.util.List.of(vItem)));
		Properties privs = new Properties();
		privs.put("/" + name + "/", dmz.getProperty("privs", ""));
		Properties perms = (Properties) dmz.get("permissions");
		for (Object k : perms.keySet())
			if (k.toString().startsWith(root))
				privs.put("/" + name + "/" + k.toString().substring(root.length()), perms.get(k));
		Properties virtual = new Properties();
		virtual.put("/" + name, item);
		virtual.put("vfs_permissions_object", new Vector(java.util.List.of(privs)));
		return new VFS(new Vector(java.util.List.of(virtual)));
	}

	/** An empty list allows every protocol; an entry is a protocol name, with :count after it. */
	static boolean protocolAllowed(String allowed, String protocol) {
		if (allowed.trim().equals(""))
			return true;
		String[] list = allowed.split(",");
		for (int x = 0; x < list.length; x++)
			if (list[x].split(":")[0].trim().equalsIgnoreCase(protocol))
				return true;
		return false;
	}

	int nonAdminSessions() {
		int n = 0;
		Vector list = ServerStatus.siVG("user_list");
		for (int x = 0; list != null && x < list.size(); x++) {
			SessionCrush s = of(((Properties) list.elementAt(x)).get("session"));
			if (s != null && s != this && s.uiBG("user_logged_in") && !adminSite(s.SG("site")))
				n++;
		}
		return n;
	}

	static boolean adminSite(String site) {
		return site.indexOf("(CONNECT)") >= 0 || site.indexOf("_VIEW)") >= 0 || site.indexOf("_EDIT)") >= 0 || site.indexOf("_ADMIN)") >= 0 || site.indexOf("_RUN)") >= 0;
	}

	public void setVFS(VFS vfs) {
		if (uVFS != null && uVFS != vfs)
			uVFS.disconnect();
		uVFS = vfs;
	}

	/** Puts the user's root_dir: his VFS's root, see getRootDir. */
	public void setupRootDir(String domain, boolean reset) throws Exception {
		if (user != null)
			user.put("root_dir", getRootDir(domain, uVFS, user, reset, false));
	}

	/**
	 * The folder a user starts in and can not climb out of: the one item of his VFS when it holds a
	 * single one that is not a folder of its own and is a folder (not a file), else "/".
	 */
	public static String getRootDir(String domain, VFS vfs, Properties user, boolean reset, boolean jailproxy) throws Exception {
		if (vfs == null)
			return "/";
		Vector list = vfs.getListing(new Vector(), "/");
		if (list.size() == 1 && ((Properties) list.elementAt(0)).get("vItem") != null && ((Properties) list.elementAt(0)).getProperty("type", "").equalsIgnoreCase("DIR"))
			return "/" + ((Properties) list.elementAt(0)).getProperty("name") + "/";
		return "/";
	}

	/** A path as the user gives it (relative to his current folder and under his root) as a VFS path. */
	public String getStandardizedDir(String path) {
		String root = SG("root_dir").equals("") ? "/" : SG("root_dir");
		if (path == null || path.equals(""))
			return uiSG("current_dir").equals("") ? root : uiSG("current_dir");
		if (!path.startsWith("/"))
			path = (uiSG("current_dir").equals("") ? root : uiSG("current_dir")) + path;
		else if (!path.toUpperCase().startsWith(root.toUpperCase()))
			path = root + path.substring(1);
		path = Common.dots(path);
		return path.toUpperCase().startsWith(root.toUpperCase()) ? path : root;
	}

	// ---- commands ----

	static final String[][] PRIVS = { { "RETR", "(read)" }, { "STOR", "(write)" }, { "APPE", "(resume)" }, { "DELE", "(delete)" }, { "RMD", "(deletedir)" }, { "MKD", "(makedir)" }, { "RNFR", "(rename)" }, { "RNTO", "(rename)" }, { "LIST", "(view)" }, { "NLST", "(view)" } };

	public boolean check_access_privs(String path, String command) throws Exception {
		return check_access_privs(path, command, null);
	}

	/** Whether the user's privileges at path (the item's when given) allow the command. */
	public boolean check_access_privs(String path, String command, Properties item) throws Exception {
		if (uVFS == null)
			return false;
		String root = SG("root_dir").equals("") ? "/" : SG("root_dir");
		if (!Common.dots(path).toUpperCase().startsWith(root.toUpperCase()) && !(path + "/").equalsIgnoreCase(root))
			return false;
		// an access token's own limits (read_only, vfs_paths, vfs_protocols, vfs_privs), on the path the user sees
		String seen = Common.dots(path).length() < root.length() ? "/" : "/" + Common.dots(path).substring(root.length());
		if (branevik.rbac.TokenLogin.dataPlane(this, seen, command) != null)
			return false;
		String privs = item != null && item.get("privs") != null ? item.getProperty("privs") : uVFS.getPriv(path);
		for (int x = 0; x < PRIVS.length; x++)
			if (PRIVS[x][0].equalsIgnoreCase(command))
				return privs.indexOf(PRIVS[x][1]) >= 0;
		return false;
	}

	/** Makes the folder at path (and its parents with mkdirs). Answers "" or what went wrong. */
	public String do_MKD(boolean mkdirs, String path) throws Exception {
		uiPUT("the_command", "MKD");
		path = Common.dots(path);
		if (!path.endsWith("/"))
			path += "/";
		if (uVFS.get_item(path) != null)
			return "550 " + path + ": exists";
		if (invalidNameRefusal(path, true) != null)
			return "550 " + invalidNameRefusal(path, true);
		if (!check_access_privs(path, "MKD"))
			return "550 " + path + ": bad permissions";
		Properties item = uVFS.get_item_parent(path);
		if (item == null && mkdirs && !do_MKD(true, Common.all_but_last(path)).equals(""))
			return "550 " + path + ": parent not found";
		if (item == null && mkdirs)
			item = uVFS.get_item_parent(path);
		if (item == null)
			return "550 " + path + ": parent not found";
		GenericClient c = uVFS.getClient(item);
		try {
			if (!c.makedir(new VRL(item.getProperty("url")).getPath()))
				return "550 " + path + ": could not be made";
		} finally {
			c = uVFS.releaseClient(c);
			uVFS.reset();
		}
		add_log_formatted("MKD " + path, "MKD");
		SearchIndex.changed(uVFS.get_item(path), uVFS, "makedir", null);
		do_event5("MAKEDIR", path, null);
		return "";
	}

	/** Removes the empty folder at path. */
	public String do_RMD(String path) throws Exception {
		uiPUT("the_command", "RMD");
		return remove(path, "RMD");
	}

	/** Deletes the file at path; a folder too (with what it holds where the backend allows) when recursive. */
	public String do_DELE(boolean recursive, String path) throws Exception {
		uiPUT("the_command", "DELE");
		return remove(path, "DELE");
	}

	String remove(String path, String command) throws Exception {
		Properties item = uVFS.get_item(path);
		if (item == null)
			return "550 " + path + ": not found";
		if (!check_access_privs(path, command, item) || item.get("vItem") == null || path.equals(SG("root_dir")))
			return "550 " + path + ": bad permissions";
		if (command.equals("RMD") && !item.getProperty("type", "").equalsIgnoreCase("DIR"))
			return "550 " + path + ": bad permissions";
		GenericClient c = uVFS.getClient(item);
		try {
			if (!c.delete(new VRL(item.getProperty("url")).getPath()))
				return "550 " + path + ": " + (command.equals("RMD") ? "not_empty" : "could not be deleted");
		} finally {
			c = uVFS.releaseClient(c);
			uVFS.reset();
		}
		add_log_formatted(command + " " + path, command);
		SearchIndex.changed(item, uVFS, "delete", null);
		do_event5("DELETE", path, item);
		return "";
	}

	/** The first half of a rename: what is renamed. */
	public String do_RNFR(String path) throws Exception {
		uiPUT("the_command", "RNFR");
		rnfr_path = null;
		Properties item = uVFS.get_item(path);
		if (item == null)
			return "550 " + path + ": not found";
		if (!check_access_privs(path, "RNFR", item) || item.get("vItem") == null)
			return "550 " + path + ": bad permissions";
		rnfr_path = path;
		return "";
	}

	/** Renames what do_RNFR named to to, over an item there when overwrite. */
	public String do_RNTO(boolean overwrite, String from, String to) throws Exception {
		uiPUT("the_command", "RNTO");
		if (rnfr_path == null || !rnfr_path.equals(from))
			return "503 " + from + ": RNFR first";
		rnfr_path = null;
		Properties item = uVFS.get_item(from);
		Properties target = uVFS.get_item_parent(to);
		if (item == null)
			return "550 " + from + ": not found";
		if (target == null)
			return "550 " + to + ": not found";
		if (uVFS.get_item(to) != null && !overwrite)
			return "550 " + to + ": exists";
		if (invalidNameRefusal(to, true) != null)
			return "550 " + invalidNameRefusal(to, true);
		if (!check_access_privs(to, "RNTO") || !Common.getBaseUrl(item.getProperty("url")).equals(Common.getBaseUrl(target.getProperty("url"))))
			return "550 " + to + ": bad permissions";
		GenericClient c = uVFS.getClient(item);
		try {
			if (!c.rename(new VRL(item.getProperty("url")).getPath(), new VRL(target.getProperty("url")).getPath(), overwrite))
				return "550 " + to + ": could not be renamed";
		} finally {
			c = uVFS.releaseClient(c);
			uVFS.reset();
		}
		add_log_formatted("RNTO " + from + " -> " + to, "RNTO");
		SearchIndex.changed(item, uVFS, "rename", uVFS.get_item(to));
		do_event5("RENAME", to, null);
		return "";
	}

	// ---- quotas ----

	/**
	 * The quota over path in KB: a (quotaN) in the privileges of path or a folder above it, N in
	 * bytes; {quota, the folder it is set on}, or null when there is none.
	 */
	Object[] quota(String path) throws Exception {
		String p = folderOf(path).toLowerCase();
		while (true) {
			for (int x = 0; x < uVFS.permissions.size(); x++) {
				String privs = ((Properties) uVFS.permissions.elementAt(x)).getProperty(p, "");
				int i = privs.indexOf("(quota");
				if (i >= 0)
					return new Object[] { Long.valueOf(Long.parseLong(privs.substring(i + 6, privs.indexOf(')', i)).trim()) / 1024), p };
			}
			if (p.equals("/") || p.equals(""))
				return null;
			p = Common.all_but_last(p);
		}
	}

	/** KB left of the quota over path, or -12345 when there is none. */
	public long get_quota(String path) throws Exception {
		Object[] q = quota(path);
		return q == null ? -12345L : ((Long) q[0]).longValue() - get_quota_used(path);
	}

	public long get_total_quota(String path) throws Exception {
		Object[] q = quota(path);
		return q == null ? -12345L : ((Long) q[0]).longValue();
	}

	/** KB held under the folder the quota over path is set on (or under path when there is none). */
	public long get_quota_used(String path) throws Exception {
		Object[] q = quota(path);
		return size(q == null ? folderOf(path) : q[1].toString(), 0) / 1024;
	}

	/** The folder a path is in, or itself when it names a folder (ends in /). */
	static String folderOf(String path) {
		path = Common.dots(path);
		return path.endsWith("/") ? path : Common.all_but_last(path);
	}

	long size(String folder, int depth) throws Exception {
		long total = 0;
		Vector list = uVFS.getListing(new Vector(), folder);
		for (int x = 0; x < list.size() && depth < 64; x++) {
			Properties item = (Properties) list.elementAt(x);
			if (item.getProperty("type", "").equalsIgnoreCase("DIR"))
				total += size(folder + item.getProperty("name") + "/", depth + 1);
			else
				total += Long.parseLong(item.getProperty("size", "0"));
		}
		return total;
	}

	// ---- the end ----

	public void do_kill() {
		do_kill(thread_killer_item);
	}

	/** Ends the session: its transfers are stopped, its VFS let go and it leaves the user list. */
	public void do_kill(IdleMonitor thread_killer_item) {
		not_done = false;
		if (thread_killer_item != null)
			thread_killer_item.cancel();
		stop_idle_timer();
		uiPUT("user_logged_in", "false");
		AuditEvents.logout(uiSG("SESSION_RID"));
		Object[] pools = { stor_files_pool_used.toArray(), retr_files_pool_used.toArray() };
		for (int x = 0; x < pools.length; x++)
			for (int xx = 0; xx < ((Object[]) pools[x]).length; xx++) {
				Object o = ((Object[]) pools[x])[xx];
				if (o instanceof STOR_handler)
					((STOR_handler) o).kill();
				else
					((RETR_handler) o).kill();
			}
		setVFS(null);
		try {
			if (sock != null)
				sock.close();
		} catch (Exception e) {
		}
		if (ServerStatus.thisObj != null)
			ServerStatus.thisObj.remove_user(user_info);
	}

	/** A transfer that ended (UPLOAD or DOWNLOAD), as the activity store records it: error is null when it went through. */
	public void transferEnded(String action, String the_dir, String url, long bytes, long started, String error) {
		Properties p = new Properties();
		p.put("the_file_path", the_dir);
		p.put("the_file_name", Common.last(the_dir));
		p.put("the_file_size", "" + bytes);
		p.put("the_file_start", "" + started);
		p.put("the_file_end", "" + System.currentTimeMillis());
		p.put("the_file_speed", "" + bytes / Math.max(1, System.currentTimeMillis() - started) * 1000 / 1024);
		p.put("the_command", action.equals("UPLOAD") ? "STOR" : "RETR");
		p.put("the_file_type", "FILE");
		p.put("url", url == null ? "" : url);
		p.put("the_file_status", error == null ? "SUCCESS" : "FAILED");
		if (error != null)
			p.put("the_file_error", error);
		AuditEvents.item(this, p, action);
		if (error == null)
			do_event5(action, the_dir, null);
	}

	/** The end of a session that a service opened for its own work. */
	public void recordActivityEnd() {
		add_log_formatted("session ended", "QUIT");
	}

	public void killSession() {
		uiPUT("dieing", "true");
		do_kill(thread_killer_item);
	}

	/** Changes the user's own email and phone once his current password (URL-encoded) is right: Success, or Error : why. */
	public String update_user_data(Properties p) throws Exception {
		Properties u = UserTools.ut.getUser(group(), uiSG("user_name"), false);
		if (u == null)
			return "Error : there is no such user.";
		if (!UserTools.check_pass_variants(u.getProperty("password", ""), Common.url_decode(p.getProperty("current_password", "")), u.getProperty("salt", "").equals("random") ? "" : u.getProperty("salt", "")))
			return "Error : the current password is not right.";
		if (p.containsKey("email"))
			u.put("email", p.getProperty("email"));
		if (p.containsKey("phone"))
			u.put("phone", p.getProperty("phone"));
		UserTools.writeUser(group(), u.getProperty("username", uiSG("user_name")), u);
		return "Success";
	}
}
