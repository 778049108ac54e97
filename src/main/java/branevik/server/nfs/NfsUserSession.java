package branevik.server.nfs;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import net.velledex.server.vfs.NfsTryAgainException;

/**
 * One logged-in CrushMFT account for the NFS port: the account, the Kerberos
 * principal that named it, the client address it came from, and a live
 * BraneVik {@link SessionCrush}.
 *
 * Sessions are shared per port, account and address, and counted by the views
 * that acquire them. The last release ends the BraneVik session, and a
 * background sweeper ends logins that are dead or idle past their limit.
 */
public class NfsUserSession {
	/**
	 * Key to NfsUserSession. Also the lock that guards every views count and the sweeper field.
	 */
	private static Hashtable sessions = new Hashtable();
	private static Thread sweeper = null;

	/** After a refusal, at most one real login attempt this often. */
	static final long LOGIN_RETRY_MS = 10000L;
	/** How often the sweeper checks for idle and dead sessions. */
	static final long SWEEP_MS = 15000L;

	NfsPortBridge bridge = null;
	Properties server_item = null;
	String account = "";
	String principal = "";
	String ip = "";
	String key = "";

	/** Taken while the BraneVik session is being ended. */
	public final Object lock = new Object();

	private final Object login_lock = new Object();

	private volatile SessionCrush session = null;
	private int views = 0;
	/** The CrushNfsFileSystem views attached to this login. */
	private Vector view_list = new Vector();
	private volatile long last_used = System.currentTimeMillis();
	private long last_active = 0L;
	private long last_attempt = 0L;
	private String last_refusal = null;
	/** Set once this login is released or its port stopped; session() then refuses. */
	private volatile boolean ended = false;

	private NfsUserSession(NfsPortBridge bridge, String account, String principal, String ip, String key) {
		this.bridge = bridge;
		this.server_item = bridge.server_item;
		this.account = account;
		this.principal = principal;
		this.ip = ip;
		this.key = key;
	}

	/** The session for this account on this port from this address, made if needed. Pins the login. */
	static NfsUserSession acquire(NfsPortBridge bridge, String account, String principal, String ip) {
		// The account is lowercased, so "Alice" and "alice" from one address on one port share a
		// session; another address gets its own.
		String key = bridge.key + "|" + account.toLowerCase() + "|" + ip;
		synchronized (sessions) {
			NfsUserSession u = (NfsUserSession) sessions.get(key);
			if (u == null) {
				u = new NfsUserSession(bridge, account, principal, ip, key);
				sessions.put(key, u);
				// Runs only under the sessions lock, so two creators cannot both start a sweeper;
				// one that has died is replaced.
				startSweeper();
			}
			u.views++;
			return u;
		}
	}

	/** Unpin. When nothing using it is left, the BraneVik session is ended. */
	void release() {
		boolean last = false;
		synchronized (sessions) {
			// ended is set under the sessions lock before logging out, so a caller waiting on
			// login_lock then refuses instead of logging in again.
			views--;
			if (views <= 0) {
				// Checked by identity: closeAll may already have removed this entry, and another
				// session may now hold the same key.
				if (sessions.get(key) == this)
					sessions.remove(key);
				ended = true;
				last = true;
			}
		}
		// Logged out after the sessions lock is let go, so ending one login does not hold up
		// acquire and release for others.
		if (last) {
			synchronized (login_lock) {
				logoutLocked("the last client using this login has gone");
			}
		}
	}

	void attach(CrushNfsFileSystem view) {
		view_list.addElement(view);
	}

	void detach(CrushNfsFileSystem view) {
		view_list.removeElement(view);
	}

	/** One port is stopping or reloading: end what logged in through it. */
	static void closeAll(NfsPortBridge bridge) {
		// Collected and marked under the lock, then logged out outside it.
		Vector mine = new Vector();
		synchronized (sessions) {
			for (Enumeration e = sessions.keys(); e.hasMoreElements();) {
				NfsUserSession u = (NfsUserSession) sessions.get(e.nextElement());
				if (u != null && u.bridge == bridge)
					mine.addElement(u);
			}
			for (int x = 0; x < mine.size(); x++) {
				NfsUserSession u = (NfsUserSession) mine.elementAt(x);
				sessions.remove(u.key);
				u.ended = true;
			}
		}
		for (int x = 0; x < mine.size(); x++) {
			NfsUserSession u = (NfsUserSession) mine.elementAt(x);
			synchronized (u.login_lock) {
				u.logoutLocked("the port stopped");
			}
		}
	}

	/**
	 * The live BraneVik session, logging in first if there is none or the last
	 * one was ended. Throws AccessDeniedException when the login has ended or
	 * CrushMFT has refused it.
	 */
	public SessionCrush session() throws IOException {
		synchronized (login_lock) {
			long now = System.currentTimeMillis();
			if (ended)
				throw new java.nio.file.AccessDeniedException(account, null, "this NFS login has ended");
			SessionCrush s = session;
			if (s != null && alive(s)) {
				last_used = now;
				// s.active() is called at most once per 5 seconds, however often the session is
				// used.
				if (now - last_active > 5000L) {
					last_active = now;
					s.active();
				}
				return s;
			}
			// The dead session is killed before a new login replaces it.
			if (s != null)
				logoutLocked("CrushMFT ended the session");
			// Refused at t=0, calls at 3 s fail with the same reason without a login; the first
			// call at 10 s or later tries again.
			if (last_refusal != null && now - last_attempt < LOGIN_RETRY_MS)
				throw new java.nio.file.AccessDeniedException(account, null, last_refusal);
			login(now);
			last_used = now;
			last_active = now;
			return session;
		}
	}

	/**
	 * Any exception while reading the session counts as not alive.
	 */
	private static boolean alive(SessionCrush s) {
		try {
			return s.not_done && s.user != null && s.uVFS != null
					&& s.uiBG("user_logged_in") && !s.uiBG("didDisconnect");
		} catch (Exception e) {
			return false;
		}
	}

	/** The account name, as name@domain when an id domain is set or the principal carries a realm. */
	String ownerName() {
		String domain = bridge.id_domain;
		if (domain.equals("")) {
			int at = principal.lastIndexOf('@');
			domain = at < 0 ? "" : principal.substring(at + 1).toLowerCase();
		}
		return domain.equals("") ? account : account + "@" + domain;
	}

	/**
	 * Log the account in through BraneVik with an empty password, running the
	 * login plugins and events, and refuse it when the result does not match
	 * the account that was asked for.
	 */
	private void login(long now) throws IOException {
		// Thrown before last_attempt is set, so it is not recorded as a refusal and the next call
		// tries again.
		if (!ServerStatus.siBG("allow_logins"))
			throw new NfsTryAgainException("CrushMFT is not taking logins at the moment");
		last_attempt = now;
		// A new attempt clears the old refusal first; it is set again only if this attempt is
		// refused.
		last_refusal = null;

		SessionCrush s = null;
		boolean good = false;
		String why = "";
		try {
			String reason = QuickConnect.validate_ip(ip, server_item);
			if (!reason.equals("")) {
				why = "the address is not allowed. " + reason;
			} else if (templateOnly()) {
				why = "there is no account '" + account + "' in user connection group '"
						+ server_item.getProperty("linkedServer", "")
						+ "', and its 'template' account answers such names, so the login plugins are not asked, and a template login cannot be made without a password";
			} else {
				int port = NfsPortBridge.num(server_item, "port", 2049);
				String listen_ip = server_item.getProperty("ip", "lookup");
				s = new SessionCrush(null, QuickConnect.getUserLoginNum(), ip, port, listen_ip, listen_ip + "_" + port, server_item);
				s.uiPUT("dont_read", "true");
				s.uiPUT("dont_write", "true");
				s.uiPUT("user_protocol", "NFS");
				s.uiPUT("user_name", account);
				s.uiPUT("kerberos_principal", principal);
				s.uiPUT("kerberos_realm", principal.lastIndexOf('@') < 0 ? "" : principal.substring(principal.lastIndexOf('@') + 1));

				ServerStatus.thisObj.hold_user_pointer(s.user_info);

				s.add_log("[NFS:" + s.uiSG("user_number") + ":" + account + ":" + ip + "] *Kerberos login for " + principal + "*", "USER");
				s.runPlugin("beforeLogin", null);

				// Name the verified account and log in with an empty password.
				s.verified_account = account;
				s.uiPUT("current_password", "");
				good = s.login_user_pass(true, true, account, "");

				// Refuse a login that resolved to a different account.
				if (good && (s.user == null || s.uVFS == null || s.resolved_account == null || !s.resolved_account.equalsIgnoreCase(account))) {
					why = "the ticket was mapped to account '" + account + "' but the login resolved to '" + s.resolved_account + "'";
					good = false;
				}
				// A template login needs a password, and none is given here.
				if (good && s.user.getProperty("username", "").equalsIgnoreCase("template") && !account.equalsIgnoreCase("template")) {
					why = "there is no account '" + account + "', and a template login cannot be made without a password";
					good = false;
				}
				// An expired stored password does not stop a ticket login; it is only logged.
				if (good && s.uiBG("password_expired"))
					Log.log("SERVER", 1, "NFS: the stored password of '" + account + "' has expired. The login is by Kerberos ticket and uses no stored password, so it goes ahead.");
				s.logLogin(good, "");

				// The LOGIN event runs only for a good login, and a plugin can still turn it down
				// here.
				if (good) {
					Properties p = s.do_event5("LOGIN", null);
					if (p != null && p.getProperty("allowLogin", "true").equals("false")) {
						good = false;
						why = "a plugin rejected the login";
						s.logLogin(false, "Plugin rejected the login.");
					}
				} else {
					if (why.equals("")) {
						why = s.uiSG("lastLog");
						if (why == null || why.trim().equals(""))
							why = "no reason was recorded by login_user_pass";
					}
				}
			}
		} catch (Exception e) {
			// An exception leaves last_refusal null, so unlike a refusal the next call tries again
			// at once.
			Log.log("SERVER", 1, e);
			discard(s);
			throw new IOException("The NFS login of " + account + " could not be attempted: " + e);
		}

		if (!good) {
			discard(s);
			last_refusal = "CrushMFT refused the login of " + account + ": " + why;
			NfsPortBridge.logOncePerMinute("login:" + key, "NFS login refused for '" + account + "' (" + principal + ") from " + ip
					+ " AFTER its Kerberos ticket verified, so this is a CrushMFT policy refusal and not a bad credential. Reason: "
					+ why + " -- if that mentions the protocol, add 'nfs:0' to this user's allowed_protocols. The client is told permission denied.");
			throw new java.nio.file.AccessDeniedException(account, null, last_refusal);
		}

		// The session is stored only after every check has passed.
		session = s;
		Log.log("SERVER", 1, "NFS login of '" + account + "' (" + principal + ") from " + ip + " on " + bridge.key + ".");
	}

	/** Whether the account name would only be answered by the group's template account. */
	private boolean templateOnly() throws Exception {
		Properties u = UserTools.ut.getUser(server_item.getProperty("linkedServer", ""), account, true);
		return u != null && u.getProperty("username", "").equalsIgnoreCase("template") && !account.equalsIgnoreCase("template");
	}

	private void discard(SessionCrush s) {
		if (s == null)
			return;
		try {
			s.uiPUT("user_logged_in", "false");
			s.uiPUT("didDisconnect", "true");
			s.uiPUT("dieing", "true");
			s.do_kill(null);
		} catch (Throwable t) {
			Log.log("SERVER", 2, "" + t);
		}
	}

	private void logoutLocked(String why) {
		SessionCrush s = session;
		session = null;
		if (s == null)
			return;
		// Wait for whoever holds lock before the session is killed.
		synchronized (lock) {
			try {
				s.add_log("[NFS:" + s.uiSG("user_number") + ":" + account + ":" + ip + "] *Disconnected: " + why + ".*", "QUIT");
				s.uiPUT("dieing", "true");
				s.do_kill(null);
			} catch (Throwable t) {
				Log.log("SERVER", 1, "NFS: the session of " + account + " did not end cleanly: " + t);
			}
		}
		Log.log("SERVER", 1, "NFS logout of '" + account + "' from " + ip + " on " + bridge.key + ": " + why + ".");
	}

	/**
	 * The longest this login may sit idle before it is ended, in milliseconds.
	 * A negative max_idle_time is taken as seconds; otherwise it is minutes,
	 * capped by http_session_timeout, which also applies when it is 0 or unreadable.
	 */
	private static long idleLimit(SessionCrush s) {
		// With http_session_timeout 30: max_idle_time 10 gives 600000 ms, 45 is capped to 1800000,
		// and -90 gives 90000 uncapped.
		long global = 60000L * ServerStatus.LG("http_session_timeout");
		try {
			int v = s.IG("max_idle_time");
			if (v < 0)
				return -1000L * v;
			if (v > 0 && 60000L * v < global)
				return 60000L * v;
		} catch (Exception e) {
		}

		return global;
	}

	/**
	 * Let every view sweep itself, then end this login when it is dead, or
	 * quiesce the views and end it when it is idle past its limit.
	 */
	private void sweep(long now) {
		// A snapshot, so attach and detach during the sweep do not disturb the loops.
		Object[] views_now = view_list.toArray();
		for (int x = 0; x < views_now.length; x++)
			((CrushNfsFileSystem) views_now[x]).sweep(now);

		SessionCrush s = session;
		if (s == null)
			return;
		if (!alive(s)) {
			synchronized (login_lock) {
				if (session == s)
					logoutLocked("CrushMFT ended the session");
			}
			return;
		}
		long limit = idleLimit(s);
		if (now - last_used <= limit)
			return;
		// Views are quiesced before login_lock is taken, so last_used is checked again afterwards
		// in case a request came in meanwhile.
		for (int x = 0; x < views_now.length; x++)
			((CrushNfsFileSystem) views_now[x]).quiesce();
		synchronized (login_lock) {
			// Only when it is still the same session and still idle.
			if (session == s && System.currentTimeMillis() - last_used > limit)
				logoutLocked("idle");
		}
	}

	/** A background daemon thread that ends idle and dead logins. */
	private static void startSweeper() {
		if (sweeper != null && sweeper.isAlive())
			return;
		sweeper = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(SWEEP_MS);
						Object[] all;
						synchronized (sessions) {
							// Copied under the lock so the sweeps themselves run without holding
							// it.
							all = sessions.values().toArray();
						}
						long now = System.currentTimeMillis();
						for (int x = 0; x < all.length; x++) {
							// One failing sweep does not stop the rest.
							try {
								((NfsUserSession) all[x]).sweep(now);
							} catch (Throwable t) {
								Log.log("NFS_SERVER", 1, "NFS: sweeping a login failed: " + t);
							}
						}
					} catch (InterruptedException e) {
						// An interrupt ends the thread; the next acquire that creates a session
						// starts a new one.
						return;
					} catch (Throwable t) {
						Log.log("NFS_SERVER", 1, "NFS: the login sweeper failed: " + t);
					}
				}
			}
		}, "nfs-login-sweeper");
		// Daemon, so the sweeper never keeps the JVM running.
		sweeper.setDaemon(true);
		sweeper.start();
	}

	@Override
	public String toString() {
		return "NfsUserSession[" + key + "]";
	}
}
