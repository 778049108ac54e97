package branevik.server.smb;

import com.branevik.client.Common;
import com.branevik.client.WRunnable;

import branevik.gui.LOC;
import branevik.handlers.DesEncrypter;
import branevik.handlers.IdleMonitor;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import net.garnolia.server.SmbServer;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.engine.ServerConnection;
import net.garnolia.server.engine.ServerSession;

/**
 * One SMB connection served through the SMB engine.
 *
 * This object belongs to one CONNECTION and serves every user that shares it.
 * Its thisSession is the session of the user who first logged in (the
 * primary). Every other login gets its OWN SessionCrush through
 * login_user_pass.
 */
public class ServerSessionSMB extends WRunnable {
	
	/**
	 * Connection thread names carry this prefix followed by the peer key, which
	 * is how current() finds the session of the calling thread.
	 */
	public static final String CONN_THREAD_PREFIX = "smb3-conn-";
	
	/**
	 * Live SMB sessions keyed by peer.
	 */
	private static Hashtable live_sessions = new Hashtable();
	
	public Socket sock = null;
	public SessionCrush thisSession = null;
	Properties server_item = null;
	String peer_key = "";
	Thread this_thread = null;
	
	/**
	 * The shared listener for this port (see SmbPortBridge).
	 */
	SmbPortBridge bridge = null;
	
	/**
	 * The engine on this port.
	 */
	SmbServer engine = null;
	
	/**
	 * The live engine connection.
	 */
	ServerConnection connection = null;
	
	/**
	 * The first login happened on this connection.
	 */
	private boolean logged_in = false;
	
	/**
	 * The connection was refused, so it serves nothing any more.
	 */
	private boolean refused = false;
	
	/**
	 * Every login on this connection, its share registry and its kind.
	 */
	final SmbLogins logins = new SmbLogins();
	
	private String user_ip = "";
	private int listen_port = 0;
	private String listen_ip = "";
	private String listen_ip_port = "";
	
	/**
	 * The last engine activity stamp the sweeper saw.
	 */
	private long swept_activity = 0;
	
	/**
	 * Teardown already ran, so it is never done twice.
	 */
	private boolean torn_down = false;
	
	/**
	 * Connections carrying more than the primary login, for the one sweeper.
	 */
	private static Vector shared = new Vector();
	private static Thread sweeper = null;
	
	static final long SWEEP_MS = 2000L;
	
	/**
	 * Logins and teardown of this connection are done under this lock.
	 */
	private Object login_lock = new Object();
	
	/**
	 * Guards the username of the pending authentication attempt.
	 */
	private Object attempt_lock = new Object();
	private String pending_name = null;
	
	public ServerSessionSMB(Socket sock, int user_number, String user_ip, int listen_port, String listen_ip, String listen_ip_port, Properties server_item) {
		this.sock = sock;
		this.server_item = server_item;
		thisSession = new SessionCrush(sock, user_number, user_ip, listen_port, listen_ip, listen_ip_port, server_item);
		put("session", thisSession);
		thisSession.uiPUT("dont_read", "true"); // the engine owns the socket
		thisSession.uiPUT("dont_write", "true");
		thisSession.uiPUT("user_protocol", "SMB");
		peer_key = peer_key(sock);
		remember(user_ip, listen_port, listen_ip, listen_ip_port);
	}
	
	private void remember(String user_ip, int listen_port, String listen_ip, String listen_ip_port) {
		this.user_ip = user_ip;
		this.listen_port = listen_port;
		this.listen_ip = listen_ip;
		this.listen_ip_port = listen_ip_port;
	}
	
	/**
	 * QUIC path: there is no TCP socket, so the session is keyed by the given
	 * peer instead.
	 */
	public ServerSessionSMB(String peer, int user_number, String user_ip, int listen_port, String listen_ip, String listen_ip_port, Properties server_item) {
		this.sock = null;
		this.server_item = server_item;
		thisSession = new SessionCrush(null, user_number, user_ip, listen_port, listen_ip, listen_ip_port, server_item);
		put("session", thisSession);
		thisSession.uiPUT("dont_read", "true");
		thisSession.uiPUT("dont_write", "true");
		thisSession.uiPUT("user_protocol", "SMB");
		// A null or empty peer falls back to one shared key.
		peer_key = (peer != null && !peer.equals("")) ? peer : "quic:unknown";
		remember(user_ip, listen_port, listen_ip, listen_ip_port);
	}
	
	/**
	 * The key this connection serves under: the peer's address and port.
	 */
	static String peer_key(Socket sock) {
		try {
			InetAddress a = sock.getInetAddress();
			return (a == null ? "unknown" : a.getHostAddress()) + ":" + sock.getPort();
		} catch (Exception e) { return "unknown:0"; }
	}
	
	/**
	 * Find the ServerSessionSMB whose connection the CALLING thread serves,
	 * from the name of that thread.
	 */
	public static ServerSessionSMB current() {
		String name = Thread.currentThread().getName();
		if (name == null) {return null;}
		int i = name.indexOf(CONN_THREAD_PREFIX);
		if (i >= 0) {name = name.substring(i + CONN_THREAD_PREFIX.length());}
		return lookup_by_peer(name);
	}
	
	public static ServerSessionSMB lookup_by_peer(String peer) {
		if (peer == null || peer.equals("")) {return null;}
		return (ServerSessionSMB) live_sessions.get(peer);
	}
	
	/**
	 * Log the authenticated principal in to BraneVik on the connection of the
	 * calling thread and return the session that serves it, or null.
	 */
	public static SessionCrush authorize(SmbPrincipal principal) {
		if (principal == null || !principal.isAuthenticated()) {return null;} // anonymous / guest setups get nothing
		ServerSessionSMB s = ServerSessionSMB.current();
		if (s == null) {
			// No CrushMFT session could be matched to this connection, so
			// authorisation is refused.
			Log.log("SERVER", 0, "SMB: no CrushMFT session could be matched to the connection thread '" + Thread.currentThread().getName() + "'; refusing " + principal.qualifiedName() + ".");
			return null;
		}
		// Logs the account in (or reuses its login), then returns the session
		// THAT account logged in.
		if (!s.crushLogin(principal.domain(), principal.username())) {return null;}
		SmbLogins.Login l = s.authorizedLogin(principal);
		return l == null ? null : (SessionCrush) l.session;
	}
	
	/**
	 * Close every live SMB session belonging to the given listener.
	 */
	static void close_sessions_for(Properties server_item) {
		Enumeration e = live_sessions.keys();
		while (e.hasMoreElements()) {
			ServerSessionSMB s = (ServerSessionSMB) live_sessions.get(e.nextElement());
			// Listeners are matched by identity of their Properties object, not by equal contents.
			if (s != null && s.server_item == server_item) {
				// Clearing not_done also ends supervise(), so the serving thread goes on to
				// disconnected().
				s.thisSession.not_done = false;
				try { if (s.connection != null) {s.connection.close();} } catch (Exception e1) {}
			}
		}
	}
	
	/**
	 * The connection's own session, which is the first login's.
	 */
	public SessionCrush getSession() {
		return thisSession;
	}
	
	public boolean isLoggedIn() {
		return logged_in && thisSession.uiBG("user_logged_in");
	}
	
	public boolean isRefused() {
		return refused;
	}
	
	/**
	 * Is this principal a live, BraneVik authorised login ON THIS CONNECTION?
	 * Read only: it never logs in or touches a session.
	 */
	public boolean isAuthorized(SmbPrincipal principal) {
		return authorizedLogin(principal) != null;
	}
	
	SmbLogins.Login authorizedLogin(SmbPrincipal principal) {
		if (principal == null || !principal.isAuthenticated()) {return null;}
		SmbLogins.Login l = logins.find(principal.domain(), principal.username());
		if (l == null) {return null;}
		SessionCrush s = (SessionCrush) l.session;
		// The primary is judged by the connection flag together with its session flag; a secondary
		// by its own session flag only.
		if (l.primary ? !isLoggedIn() : !s.uiBG("user_logged_in")) {return null;}
		if (!s.not_done) {return null;} // a logged out login serves nothing
		if (s.user == null || s.uVFS == null) {return null;}
		// The account served must be the account that was verified.
		if (s.verified_account == null || !servedAccount(l).equalsIgnoreCase(s.verified_account)) {return null;}
		// The login must belong to this principal's name, and for Kerberos to its realm too.
		if (!l.name.equalsIgnoreCase(principal.username())) {return null;}
		// NTLM logins match on the name alone. Kerberos logins must also match the realm, and a
		// null principal domain compares as "".
		if (l.kerberos && !l.domain.equalsIgnoreCase(principal.domain() == null ? "" : principal.domain())) {return null;}
		return l;
	}
	
	CrushSmbShareRegistry sharesFor(SmbPrincipal principal) {
		SmbLogins.Login l = authorizedLogin(principal);
		return l == null ? null : (CrushSmbShareRegistry) l.shares;
	}
	
	/**
	 * The account a login was logged in as.
	 */
	private static String servedAccount(SmbLogins.Login l) {
		SessionCrush s = (SessionCrush) l.session;
		// A directory login has no user record of ours, so the account that
		// login_user_pass resolved is the one to compare.
		if (l.directory) {return s.resolved_account == null ? "" : s.resolved_account;}
		return s.user == null ? "" : s.user.getProperty("username", "");
	}
	
	public void run() {
		this_thread = Thread.currentThread();
		try {
			// IP checks run first
			String reason = QuickConnect.validate_ip(thisSession.uiSG("user_ip"), server_item);
			if (!reason.equals("")) {
				thisSession.add_log("[SMB:" + thisSession.uiSG("user_number") + ":" + thisSession.uiSG("user_ip") + "] *" + ServerStatus.SG("banned_ip_message") + reason + "*", "DENIAL");
				thisSession.logLogin(false, "Bad ip.");
				thisSession.not_done = false;
			} else {
				// limit the time allowed for authentication
				thisSession.thread_killer_item = new IdleMonitor(Thread.currentThread(), thisSession, new Date().getTime(), ServerStatus.LG("max_ftp_auth_secs") * 1000L, sock);
				
				ServerStatus.thisObj.hold_user_pointer(thisSession.user_info);
				
				// disable Nagle's algorithm for request/response traffic
				sock.setTcpNoDelay(true);
				thisSession.add_log("[" + server_item.getProperty("serverType", "SMB") + ":" + server_item.getProperty("ip", "0.0.0.0") + ":" + server_item.getProperty("port", "445") + "][" + thisSession.uiSG("user_number") + "] " + LOC.G("Accepting connection from") + ": " + thisSession.uiSG("user_ip") + ":" + sock.getPort() + "\r\n", "ACCEPT");
				
				// Registered before the engine serves the socket, because authentication runs on
				// the connection thread and finds this object through current() by this key.
				live_sessions.put(peer_key, this);
				
				bridge = SmbPortBridge.forPort(server_item);
				connection = bridge.serve(sock, this);
				if (connection == null) {throw new Exception("The SMB engine refused the connection from " + thisSession.uiSG("user_ip") + ".");}
				
				supervise();
			}
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			thisSession.uiPUT("dieing", "true");
		}
		
		// Runs on every path, including an IP refusal and an engine refusal.
		disconnected();
	}
	
	/**
	 * Tear the connection down. Idempotent: the second caller finds the work
	 * already done.
	 */
	public void disconnected() {
		synchronized (login_lock) {
			// The flag is set under login_lock, so teardown never runs twice and never interleaves
			// with a crushLogin that is still in progress.
			if (torn_down) {return;}
			torn_down = true;
		}
		
		// record a still pending failed attempt, without throttling
		flushFailedAttempt(false);
		
		// Remove the entry only while it still maps to this object. A later connection from the
		// same peer key may already have replaced it, and that one must stay reachable by
		// current().
		try {synchronized (live_sessions) {if (live_sessions.get(peer_key) == this) {live_sessions.remove(peer_key);}}} catch (Exception e) {Log.log("SERVER", 2, "" + e);}
		try {if (connection != null) {connection.close();}} catch (Throwable e) {Log.log("SERVER", 2, "" + e);}
		try {if (bridge != null) {bridge.release(engine);}} catch (Throwable e) {Log.log("SERVER", 2, "" + e);}
		try {if (sock != null) {sock.close();}} catch (Exception e) {}
		
		synchronized (shared) {shared.removeElement(this);}
		
		// End every secondary login; the primary is ended with thisSession below.
		Vector all = logins.endAll();
		for (int x = 0; x < all.size(); x++) {
			SmbLogins.Login l = (SmbLogins.Login) all.elementAt(x);
			if (!l.primary) {logout(l, "the connection closed");}
		}
		thisSession.add_log("[" + server_item.getProperty("serverType", "SMB") + ":" + thisSession.uiSG("user_number") + ":" + thisSession.uiSG("user_name") + ":" + thisSession.uiSG("user_ip") + "] *" + LOC.G("Disconnected") + ".*", "QUIT");
		thisSession.uiPUT("dieing", "true");
		thisSession.do_kill(thisSession.thread_killer_item);
	}
	
	private void supervise() throws Exception {
		long last_seen = -1;
		// The loop ends when the session is ended, a friendly quit is set, or the engine closes
		// the connection. run() then tears down in disconnected().
		while (thisSession.not_done && !thisSession.uiBG("friendly_quit") && connection.isOpen()) {
			try {Thread.sleep(500L);} catch (InterruptedException e) {return;}
			// Any engine activity on the connection keeps the primary session alive.
			long activity = connection.lastActivity();
			// Only a change of the stamp counts as activity. last_seen starts at -1, so the first
			// pass always marks the session active.
			if (activity != last_seen) {
				last_seen = activity;
				thisSession.active();
				thisSession.start_idle_timer();
			}
		}
	}
	
	/**
	 * Log a user in to BraneVik through SessionCrush.login_user_pass. Returns
	 * whether the user was logged in.
	 */
	public boolean crushLogin(String domain, String user_name) {return crushLogin(domain, user_name, null);}
	
	/**
	 * Log a user in to BraneVik on this connection.
	 *
	 * @param kerberos_principal
	 *            The Kerberos principal, or null for NTLM.
	 */
	public boolean crushLogin(String domain, String user_name, String kerberos_principal) {
		synchronized (login_lock) {
			try {
				if (user_name == null) {user_name = "";}
				if (domain == null) {domain = "";}
				// Canonicalised before reuse lookup, so different spellings of one account map to
				// a single login.
				if (bridge != null && bridge.userRegistry() != null) {user_name = bridge.userRegistry().canonicalUsername(user_name);}
				
				// After a refusal the connection accepts no further logins.
				if (refused) {return false;} // the connection's fate is sealed
				
				long now = System.currentTimeMillis();
				
				// One login per account on the connection.
				if (logins.reuse(domain, user_name, now) != null) {return true;}
				
				// The first login uses the connection's own session.
				if (!logged_in) {
					boolean[] directory = new boolean[] {false};
					int r = loginOn(thisSession, domain, user_name, kerberos_principal, directory);
					if (r != LOGIN_OK) {
						// A failed first login refuses the whole connection. A failed later login
						// refuses only itself, in loginAnother.
						return refuse();
					}
					logins.add(new SmbLogins.Login(domain, user_name, true, kerberos_principal != null, directory[0], thisSession, newShares(thisSession), now));
					logged_in = true;
					return true;
				}
				return loginAnother(domain, user_name, kerberos_principal, now);
			} catch (Exception e) {
				Log.log("SERVER", 1, e);
				// An exception before the first login refuses the connection. After it, only this
				// attempt fails.
				return logged_in ? false : refuse();
			}
		}
	}
	
	/**
	 * Log a SECONDARY account in on this connection, with a session of its own.
	 */
	private boolean loginAnother(String domain, String user_name, String kerberos_principal, long now) throws Exception {
		// a name that was just refused here is refused again without a new attempt
		if (logins.recentlyRefused(domain, user_name, now)) {return false;}
		
		// the address is checked again; a refusal here closes the connection
		String reason = QuickConnect.validate_ip(user_ip, server_item);
		if (!reason.equals("")) {
			Log.log("SERVER", 0, "SMB login refused for '" + user_name + "' from " + user_ip + ": the address is not allowed any more, so the connection is closed. " + reason);
			return refuse();
		}
		
		SessionCrush s = newUserSession();
		
		ServerStatus.thisObj.hold_user_pointer(s.user_info);
		
		// One-element array used as an out-parameter for the directory flag.
		boolean[] directory = new boolean[] {false};
		int r = LOGIN_REFUSED;
		try {
			r = loginOn(s, domain, user_name, kerberos_principal, directory);
		} finally {
			// Runs on exceptions too, because r is still LOGIN_REFUSED then, so a session that
			// never logged in is always given back.
			if (r != LOGIN_OK) {discard(s);}
		}
		// A hack username on any login closes the connection and every login on it.
		if (r == LOGIN_BANNED) {return refuse();} // a hack username closes the whole connection
		if (r != LOGIN_OK) {
			// Only this login is refused; the others on the connection go on.
			logins.refused(domain, user_name, now);
			Log.log("SERVER", 0, "SMB: '" + user_name + "' was refused on the connection from " + peer() + ", which also serves " + names() + ". Only this SMB session is refused; the others on the connection go on.");
			return false;
		}
		
		logins.add(new SmbLogins.Login(domain, user_name, false, kerberos_principal != null, directory[0], s, newShares(s), now));
		// Connections with secondary logins are watched by the sweeper.
		synchronized (shared) {if (!shared.contains(this)) {shared.addElement(this);}}
		startSweeper();
		Log.log("SERVER", 0, "SMB: '" + user_name + "' logged in on the connection from " + peer() + " as user number " + s.uiSG("user_number") + "; the connection now serves " + names() + ", each with a BraneVik login of their own.");
		return true;
	}
	
	private String peer() {
		// drop the leading '/' of a socket address
		return peer_key.startsWith("/") ? peer_key.substring(1) : peer_key;
	}
	
	/**
	 * A session for an account that is not the primary's.
	 */
	private SessionCrush newUserSession() {
		// A new user number, but the same socket and addresses as the primary. The engine still
		// owns the socket, so reading and writing stay off.
		SessionCrush s = new SessionCrush(sock, QuickConnect.getUserLoginNum(), user_ip, listen_port, listen_ip, listen_ip_port, server_item);
		s.uiPUT("dont_read", "true");
		s.uiPUT("dont_write", "true");
		s.uiPUT("user_protocol", "SMB");
		return s;
	}
	
	private CrushSmbShareRegistry newShares(SessionCrush s) {
		return new CrushSmbShareRegistry(s, server_item);
	}
	
	private String names() {
		StringBuffer sb = new StringBuffer();
		String first = thisSession.uiSG("user_name");
		if (logged_in && !first.equals("")) {sb.append("'").append(first).append("'");}
		Vector v = logins.secondaries();
		for (int x = 0; x < v.size(); x++) {sb.append(sb.length() == 0 ? "" : ", ").append("'").append(((SmbLogins.Login) v.elementAt(x)).name).append("'");}
		return sb.length() == 0 ? "nobody yet" : sb.toString();
	}
	
	/**
	 * The outcomes of a login: logged in, refused, or refused for a known
	 * hack username.
	 */
	private static final int LOGIN_OK = 0;
	private static final int LOGIN_REFUSED = 1;
	private static final int LOGIN_BANNED = 2;
	
	/**
	 * One login through SessionCrush.login_user_pass.
	 *
	 * @param directory
	 *            Set to whether a Kerberos login landed on a directory account.
	 */
	private int loginOn(SessionCrush s, String domain, String user_name, String kerberos_principal, boolean[] directory) {
		boolean kerberos = kerberos_principal != null;
		try {
			// Checked before the name is logged or plugins run, so a listed name never reaches
			// beforeLogin or a password check.
			if (ServerStatus.BG("block_hack_username_immediately") && SessionCrush.isHackUsername(user_name, ServerStatus.SG("hack_usernames"))) {
				Log.log("SERVER", 0, "User " + user_name + " kicked immediately because they are in the hack usernames list. IP: " + s.uiSG("user_ip"));
				s.uiPUT("hack_username", "true");
				ServerStatus.thisObj.ban(s.user_info, ServerStatus.IG("hban_timeout"), "hack username:" + user_name);
				ServerStatus.thisObj.kick(s.user_info);
				s.logLogin(false, "hack username.");
				return LOGIN_BANNED;
			}
			
			s.uiPUT("user_name", user_name);
			s.add_log("[" + server_item.getProperty("serverType", "SMB") + ":" + s.uiSG("user_number") + ":" + user_name + ":" + s.uiSG("user_ip") + "] *SMB session setup for " + (domain != null && !domain.equals("") ? domain + "/" + user_name : user_name) + "*", "USER");
			if (kerberos) {
				s.uiPUT("kerberos_principal", kerberos_principal);
				s.uiPUT("kerberos_realm", domain == null ? "" : domain);
			}
			s.runPlugin("beforeLogin", null);
			
			// The password. A Kerberos login has none and is admitted on its
			// ticket; NTLM gets the stored password recovered, or null when it
			// is stored one way.
			String cleartext = null;
			boolean anyPass = false;
			if (kerberos) {
				anyPass = true;
				// A Kerberos login passes either "" or the configured proxy token as the password,
				// with anyPass set.
				cleartext = "";
				String token = Common.System2.getProperty("branevik.proxy.anyPassToken", "");
				if (!token.equals("")) {cleartext = token;}
			} else {
				cleartext = recoverPassword(s, user_name);
			}
			// A null password means it is stored one way. NTLM can then proceed only if the
			// registry holds an NT hash for the account.
			if (cleartext == null) {
				if (!hasNtHash(domain, user_name)) {
					Log.log("SERVER", 0, "SMB login refused for '" + user_name + "' from " + s.uiSG("user_ip") + ": NTLM needs MD4(UTF-16LE(password)) and this account's password is stored one way, with no md4_hashes row to fall back on. SMB cannot authenticate this user until its password is stored with password_encryption=DES or MD4. No password was actually checked, so this is NOT a wrong-password failure.");
					s.add_log("[" + server_item.getProperty("serverType", "SMB") + ":" + s.uiSG("user_number") + ":" + user_name + ":" + s.uiSG("user_ip") + "] *SMB is unavailable for this account: its password is stored one way, and NTLM requires MD4 of the password.*", "PASS");
					s.logLogin(false, "SMB requires a reversible or MD4 stored password; this account's password is hashed one way.");
					return LOGIN_REFUSED;
				}
				// An NT hash exists for the account, so it is logged in without a password.
				anyPass = true;
				cleartext = "";
			}
			
			// The account that was verified must be the account logged in.
			// accountKind 2 marks a directory account.
			boolean directory_user = kerberos && bridge != null && bridge.userRegistry() != null && bridge.userRegistry().accountKind(user_name) == 2;
			directory[0] = directory_user;
			// Any other account must resolve to a record with a username before login_user_pass
			// runs. Otherwise it is refused.
			Properties verified_rec = (!directory_user && bridge != null && bridge.userRegistry() != null) ? bridge.userRegistry().lookupUser(user_name) : null;
			if (!directory_user && (verified_rec == null || verified_rec.getProperty("username", "").equals(""))) {
				Log.log("SERVER", 0, "SMB login refused for '" + user_name + "' from " + s.uiSG("user_ip") + ": the account " + (kerberos ? "the Kerberos ticket" : "NTLM") + " verified could not be resolved again.");
				s.logLogin(false, "SMB account could not be resolved.");
				return LOGIN_REFUSED;
			}
			// A directory account has no record of ours to name it by.
			s.verified_account = directory_user ? user_name : verified_rec.getProperty("username", "");
			s.uiPUT("current_password", cleartext);
			
			boolean good = s.login_user_pass(anyPass, true, user_name, cleartext);
			// The account the login landed on: resolved_account for a directory user, otherwise
			// the loaded record's username. It is "" when no user was loaded.
			String landed = s.user == null ? "" : (directory_user ? (s.resolved_account == null ? "" : s.resolved_account) : s.user.getProperty("username", ""));
			// A directory account must not be served the template user.
			boolean on_template = directory_user && s.user != null && s.user.getProperty("username", "").equalsIgnoreCase("template") && !user_name.equalsIgnoreCase("template");
			// A successful login is cancelled when it landed on another account or the template.
			// User and VFS are cleared so authorizedLogin finds nothing to serve.
			if (good && (s.user == null || (directory_user && s.uVFS == null) || !landed.equalsIgnoreCase(s.verified_account) || on_template)) {
				Log.log("SERVER", 0, "SMB login refused for '" + user_name + "' from " + s.uiSG("user_ip") + ": " + (kerberos ? "Kerberos" : "NTLM") + " verified account '" + s.verified_account + "' but the login resolved to '" + (on_template ? "template" : landed) + "'.");
				good = false;
				s.user = null;
				s.setVFS(null);
				s.uiPUT("user_logged_in", "false");
				s.uiPUT("lastLog", "SMB identity mismatch");
			}
			if (good && s.uiBG("password_expired")) {
				// SMB has no way to change an expired password.
				good = false;
				Log.log("SERVER", 0, "SMB login refused for '" + user_name + "' from " + s.uiSG("user_ip") + ": the password has expired and SMB has no way to change it. Change it over HTTP or FTP first.");
				s.logLogin(false, "Password expired.");
			} else {
				s.logLogin(good, "");
			}
			if (good) {
				// Only sessions with an idle monitor restart it. newUserSession sessions get none
				// here.
				if (s.thread_killer_item != null) {s.stop_idle_timer(); s.start_idle_timer();}
				Properties p = s.do_event5("LOGIN", null);
				// A LOGIN plugin may veto with allowLogin=false. A missing property allows the
				// login.
				if (p != null && p.getProperty("allowLogin", "true").equals("false")) {
					good = false;
					s.logLogin(false, "Plugin rejected the login.");
				}
			}
			if (good) {return LOGIN_OK;}
			
			// The account was refused by BraneVik policy, so the reason is logged.
			String why = s.uiSG("lastLog");
			if (why == null || why.trim().equals("")) {why = "no reason was recorded by login_user_pass";}
			if (directory_user) {why = why + " (the User Manager has no account '" + user_name + "', so it had to come from a login plugin)";}
			Log.log("SERVER", 0, "SMB login refused for '" + user_name + "' from " + s.uiSG("user_ip") + " AFTER " + (kerberos ? "its Kerberos ticket verified" : "NTLM verified the password") + ", so this is a CrushMFT policy refusal and not a bad password. Reason: " + why + " -- if that mentions the protocol, add 'smb:0' to this user's allowed_protocols. Any share the client asks for next is refused with STATUS_BAD_NETWORK_NAME, because there is no authorised session to serve it.");
			Properties info = new Properties();
			info.put("alert_type", "bad_login");
			info.put("alert_sub_type", "username");
			info.put("alert_timeout", "0");
			info.put("alert_max", "0");
			info.put("alert_msg", user_name + " failed SMB auth, password or username not accepted.");
			// No security alert is raised in DMZ mode.
			if (!Common.dmz_mode) {ServerStatus.thisObj.runAlerts("security_alert", info, s.user_info, s);}
			s.uiPUT("user_logged_in", "false");
			return LOGIN_REFUSED;
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			try {s.logLogin(false, "SMB login failed: " + e);} catch (Exception e1) {}
			return LOGIN_REFUSED;
		}
	}
	
	/**
	 * Refuse the connection: it serves nothing from now on.
	 */
	private boolean refuse() {
		// Clearing not_done ends supervise(), so the connection is torn down. Returns false so
		// callers can return refuse() directly.
		refused = true;
		thisSession.not_done = false;
		return false;
	}
	
	/**
	 * Give back a session that never logged in.
	 */
	private static void discard(SessionCrush s) {
		try {
			s.uiPUT("user_logged_in", "false");
			s.uiPUT("didDisconnect", "true");
			s.uiPUT("dieing", "true");
			// null because these sessions never got an idle monitor.
			s.do_kill(null);
		} catch (Throwable t) {Log.log("SERVER", 2, "" + t);}
	}
	
	/**
	 * Log one account off and log why.
	 */
	private void logout(SmbLogins.Login l, String why) {
		SessionCrush s = (SessionCrush) l.session;
		try {
			s.add_log("[" + server_item.getProperty("serverType", "SMB") + ":" + s.uiSG("user_number") + ":" + s.uiSG("user_name") + ":" + s.uiSG("user_ip") + "] *" + LOC.G("Disconnected") + ": " + why + ".*", "QUIT");
			s.uiPUT("dieing", "true");
			s.do_kill(null);
		} catch (Throwable t) {Log.log("SERVER", 1, "SMB: the login of '" + l.name + "' did not end cleanly: " + t);}
		Log.log("SERVER", 0, "SMB logout of '" + l.name + "' (user number " + s.uiSG("user_number") + ") on the connection from " + peer() + ": " + why + ".");
	}
	
	private static boolean alive(SessionCrush s) {
		// Any exception while reading the session counts as dead.
		try {return s.not_done && s.user != null && s.uVFS != null && s.uiBG("user_logged_in") && !s.uiBG("didDisconnect");}
		catch (Exception e) {return false;}
	}
	
	private ServerConnection engineConnection() {
		ServerConnection c = connection;
		// Until connection is set, this falls back to the engine's first connection, if it has
		// one.
		if (c != null) {return c;}
		SmbServer e = engine;
		if (e == null) {return null;}
		Iterator it = e.connections().iterator();
		return it.hasNext() ? (ServerConnection) it.next() : null;
	}
	
	/**
	 * Log off the logins whose SMB sessions are gone, pass connection activity
	 * on to the secondary logins, and close the connection when any of its
	 * BraneVik sessions has ended.
	 */
	void sweepLogins(long now) {
		ServerConnection c = engineConnection();
		if (c == null) {return;}
		
		HashSet live = new HashSet();
		Iterator it = c.sessions().iterator();
		while (it.hasNext()) {
			ServerSession ss = (ServerSession) it.next();
			SmbPrincipal p = ss.principal();
			// Only established engine sessions with a principal keep their login. logins.sweep
			// returns every login whose domain and name key is missing from this set.
			if (ss.isEstablished() && p != null) {live.add(SmbLogins.key(p.domain(), p.username()));}
		}
		
		Vector ending = logins.sweep(live, now);
		for (int x = 0; x < ending.size(); x++) {logout((SmbLogins.Login) ending.elementAt(x), "its SMB sessions on this connection have logged off");}
		
		long activity = c.lastActivity();
		// Only a change of the engine's activity stamp since the last sweep counts. The first
		// sweep compares against 0.
		boolean busy = activity != swept_activity;
		swept_activity = activity;
		
		Vector rest = logins.secondaries();
		// No secondary logins are left, so the connection leaves the sweeper's list until
		// loginAnother adds it again.
		if (rest.size() == 0) {
			// Back to a single account, so the sweeper has nothing to do here.
			synchronized (shared) {shared.removeElement(this);}
			return;
		}
		
		// Secondaries share the primary's connection. Once the primary's BraneVik session has
		// ended, or any secondary's has, the whole connection is closed.
		boolean primary_ended = logged_in && !alive(thisSession);
		for (int x = 0; x < rest.size(); x++) {
			SmbLogins.Login l = (SmbLogins.Login) rest.elementAt(x);
			SessionCrush s = (SessionCrush) l.session;
			if (primary_ended || !alive(s)) {
				String who = primary_ended ? thisSession.uiSG("user_name") : l.name;
				Log.log("SERVER", 0, "SMB: BraneVik ended the session of '" + who + "' on the connection from " + peer() + ", which also serves " + names() + ", so the connection is closed. Its clients reconnect by themselves.");
				thisSession.not_done = false;
				try {c.close();} catch (Throwable t) {Log.log("SERVER", 2, "" + t);}
				return;
			}
			// Activity on the connection counts as activity of every login on it.
			if (busy) {s.active();}
		}
	}
	
	private static void startSweeper() {
		synchronized (shared) {
			// There is one sweeper for all connections. It is started again only when the previous
			// thread has died.
			if (sweeper != null && sweeper.isAlive()) {return;}
			sweeper = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							Thread.sleep(SWEEP_MS);
							Object[] all;
							// Snapshot under the lock, then sweep without it. sweepLogins and
							// disconnected remove entries from shared, so iterating the live
							// Vector here would clash with them.
							synchronized (shared) {all = shared.toArray();}
							long now = System.currentTimeMillis();
							for (int x = 0; x < all.length; x++) {
								try {((ServerSessionSMB) all[x]).sweepLogins(now);} catch (Throwable t) {Log.log("SMB_SERVER", 1, "SMB: sweeping the logins of a connection failed: " + t);}
							}
						} catch (InterruptedException e) {return;} catch (Throwable t) {Log.log("SMB_SERVER", 1, "SMB: the login sweeper failed: " + t);}
					}
				}
			}, "smb-login-sweeper");
			// Daemon, so the endless loop never keeps the JVM alive.
			sweeper.setDaemon(true);
			sweeper.start();
		}
	}
	
	/**
	 * Park the username of an authentication attempt until it is known to
	 * have verified. A still pending earlier attempt is recorded as failed
	 * first.
	 */
	void noteAuthAttempt(String user_name) {
		// The earlier failure is flushed with throttling, so the delay falls on the thread making
		// the next attempt.
		flushFailedAttempt(true);
		// A null name is stored as "", so the attempt still counts as pending.
		synchronized (attempt_lock) {pending_name = (user_name == null ? "" : user_name);}
	}
	
	/**
	 * The pending attempt verified, so it is not a failure.
	 */
	void noteAuthVerified() {synchronized (attempt_lock) {pending_name = null;}}
	
	/**
	 * Record the pending attempt as a failed password, and throttle after too
	 * many failures when asked to.
	 */
	void flushFailedAttempt(boolean throttle) {
		String name;
		// The pending name is read and cleared in one step, so a failed attempt is recorded at
		// most once even when teardown and a new attempt race.
		synchronized (attempt_lock) {name = pending_name; pending_name = null;}
		if (name == null) {return;}
		try {
			String serving = thisSession.uiSG("user_name");
			// The connection already serves another account, so the failure is
			// logged without a failed login of the serving account.
			boolean another = logged_in && !serving.equals("") && !serving.equalsIgnoreCase(name);
			// With nobody logged in yet, the session takes the attempted name so the failure is
			// attributed to it.
			if (serving.equals("")) {thisSession.uiPUT("user_name", name);}
			thisSession.uiVG("user_log").add("Password attempt. Username :" + name);
			thisSession.uiVG("password_attempts").addElement("" + new Date().getTime());
			ServerStatus.thisObj.note_password_failure();
			// The connection already serves a different account, so the failure is written as a
			// plain log line. logLogin would record it against the serving account.
			if (another) {
				Log.log("SERVER", 0, "SERVER_LOGIN:FAILURE:" + thisSession.uiSG("user_number") + ":" + thisSession.uiSG("listen_ip_port") + ":" + name + ":" + thisSession.uiSG("user_protocol") + ":" + thisSession.uiSG("user_ip") + ":Bad SMB password.");
			} else {
				thisSession.logLogin(false, "Bad SMB password.");
			}
			Properties info = new Properties();
			info.put("alert_type", "bad_login");
			info.put("alert_sub_type", "password");
			info.put("alert_timeout", "0");
			info.put("alert_max", "0");
			info.put("alert_msg", name + " failed SMB authentication, the NTLM response did not verify.");
			if (!Common.dmz_mode) {ServerStatus.thisObj.runAlerts("security_alert", info, thisSession.user_info, thisSession);}
			if (throttle) {
				// one second per failure over ten, at most thirty
				long over = thisSession.uiVG("failed_commands").size() + thisSession.uiVG("password_attempts").size() - 10;
				if (over > 0) {Thread.sleep(Math.min(over, 30) * 1000L);}
			}
		} catch (Exception e) {Log.log("SERVER", 2, "" + e);}
	}
	
	private boolean hasNtHash(String domain, String user_name) {
		try {
			if (bridge == null || bridge.userRegistry() == null) {return false;}
			byte[] hash = bridge.userRegistry().ntHash(domain == null ? "" : domain, user_name);
			if (hash == null) {return false;}
			// Only the existence of a hash matters here, so the returned bytes are wiped.
			Arrays.fill(hash, (byte) 0);
			return true;
		} catch (Exception e) {Log.log("SERVER", 2, "" + e); return false;}
	}
	
	/**
	 * Recover the user's stored password as cleartext. An unknown user or an
	 * empty password gets a random value; a password that does not decode or
	 * is stored as a one-way hash gives null.
	 */
	private String recoverPassword(SessionCrush s, String user_name) {
		Properties u = null;
		try {u = UserTools.ut.getUser(s.uiSG("listen_ip_port"), user_name, true);} catch (Exception e) {Log.log("SERVER", 2, "" + e);}
		// An unknown user or an empty stored password returns a random 24-character value rather
		// than null. These cases then go through login_user_pass with that value instead of the
		// NT-hash path.
		if (u == null) {return branevik.handlers.Common.makeBoundary(24);}
		
		String stored = u.getProperty("password", "");
		if (stored.equals("")) {return branevik.handlers.Common.makeBoundary(24);}
		
		String cleartext = null;
		try {cleartext = ServerStatus.thisObj.common_code.decode_pass(stored);} catch (Exception e) {Log.log("SERVER", 2, "" + e);}
		
		// null sends the caller to the NT-hash check.
		if (cleartext == null || cleartext.equals("")) {return null;}
		// A decoded value that is itself a hash is not a usable password.
		if (DesEncrypter.isHashed(cleartext)) {return null;}
		
		return cleartext;
	}
	
}
