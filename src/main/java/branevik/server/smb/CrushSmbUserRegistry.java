package branevik.server.smb;

import com.branevik.client.Base64;
import com.branevik.utils.kerberos.PrincipalMap;

import branevik.handlers.DesEncrypter;
import branevik.handlers.Log;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import net.garnolia.client.crypto.Md4;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.auth.SmbUserRegistry;

/**
 * Answers accounts from the user connection group's user records.
 *
 * NTLM needs MD4(UTF-16LE(password)), so an account can use NTLM only when its
 * password is stored as an MD4 hash or in a reversible form.  Accounts that
 * cannot produce an NT hash are reported in the log.
 */
public class CrushSmbUserRegistry implements SmbUserRegistry {
	public Properties server_item = null;
	public String serverGroup = "";

	private boolean allow_guest = false;
	private boolean allow_anonymous = false;
	private boolean ntlm_enabled = true;

	// Maps Kerberos principals onto account names; null when no realm is trusted.
	private PrincipalMap principal_map = null;

	// Warning key (usually the account name) with the time it was last reported.
	// Cleared when it grows past 5000 entries.
	private Properties warned = new Properties();

	/*
	 * Results of accountKind.  NO_ACCOUNT and TEMPLATE_ONLY mean the lookup
	 * answered; LOOKUP_FAILED means it did not, so nothing is known about the
	 * account.
	 */
	public static final int ACCOUNT = 1;
	public static final int NO_ACCOUNT = 2;
	public static final int TEMPLATE_ONLY = 3;
	public static final int LOOKUP_FAILED = 4;

	public CrushSmbUserRegistry(Properties server_item) {
		this.server_item = (server_item == null ? new Properties() : server_item);
		serverGroup = this.server_item.getProperty("linkedServer", "");
		allow_guest = this.server_item.getProperty("smb_allow_guest", "false").equalsIgnoreCase("true");
		allow_anonymous = this.server_item.getProperty("smb_allow_anonymous", "false").equalsIgnoreCase("true");
		// Only the value "false" (any case) turns NTLM off. A missing or misspelled value leaves
		// it on.
		ntlm_enabled = !this.server_item.getProperty("smb_ntlm_enabled", "true").equalsIgnoreCase("false");
		principal_map = buildPrincipalMap(this.server_item);
	}

	private static PrincipalMap buildPrincipalMap(Properties server_item) {
		try {
			String default_realm = server_item.getProperty("smb_kerberos_default_realm", "").trim();
			Set<String> realms = new LinkedHashSet<String>();
			// Realms may be separated by commas, spaces, tabs or newlines. Duplicates collapse and
			// the first order is kept.
			StringTokenizer st = new StringTokenizer(server_item.getProperty("smb_kerberos_realms", ""), ", \t\r\n");
			while (st.hasMoreTokens()) {
				realms.add(st.nextToken());
			}
			if (realms.isEmpty() && default_realm.equals("")) {
				// With no realm configured every ticket is refused; an empty
				// set must never mean all realms.
				return (null);
			}
			boolean strip = server_item.getProperty("smb_kerberos_strip_realm", "false").equalsIgnoreCase("true");
			Map<String, String> explicit = new HashMap<String, String>();
			// Pairs are split only on commas and newlines, so spaces around '=' are trimmed rather
			// than splitting. "alice@R = alice" maps "alice@R" to "alice". A pair with no '=' or a
			// leading '=' is skipped.
			st = new StringTokenizer(server_item.getProperty("smb_kerberos_map", ""), ",\r\n");
			while (st.hasMoreTokens()) {
				String pair = st.nextToken().trim();
				int eq = pair.indexOf('=');
				if (eq > 0) {
					explicit.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
			// An empty default realm is passed as null.
			return (new PrincipalMap(default_realm.equals("") ? null : default_realm, realms, strip, explicit, PrincipalMap.Fold.NONE));
		} catch (Exception e) {
			// A map that fails to build is treated like no trusted realm, so every Kerberos ticket
			// is refused.
			Log.log("SMB_SERVER", 1, e);
			return (null);
		}
	}

	public String canonicalUsername(String username) {
		if (username == null) {
			return ("");
		}
		String u = username.trim();
		// When both settings are on, the lowercase one wins because it runs last.
		if (ServerStatus.BG("username_uppercase")) {
			u = u.toUpperCase();
		}
		if (ServerStatus.BG("lowercase_usernames")) {
			u = u.toLowerCase();
		}
		return (u);
	}

	public Properties lookupUser(String username) {
		if (username == null || username.equals("")) {
			return (null);
		}
		try {
			Properties u = UserTools.ut.getUser(serverGroup, username, true);
			// Asking for "template" by name gets the template record. Only a different name
			// answered by it is refused.
			if (u != null && u.getProperty("username", "").equalsIgnoreCase("template") && !username.equalsIgnoreCase("template")) {
				/*
				 * The 'template' account answered for a name it does not hold.
				 * NTLM cannot carry the client's password to the server the
				 * template's VFS proxies to, so the login is refused.
				 */
				warn(username, "SMB: there is no account '" + username + "', and CrushMFT's 'template' account answered the lookup.  SMB does not accept template logins: NTLM cannot carry this client's password to whatever server the template's VFS proxies to, so the only password that could be checked is the template's own.  Create a real account for this user, or use a protocol that can proxy the login.");
				return (null);
			}
			return (u);
		} catch (Exception e) {
			Log.log("SMB_SERVER", 1, e);
			return (null);
		}
	}

	/**
	 * Answers what kind of account a name is, for the login messages.
	 */
	public int accountKind(String username) {
		if (username == null || username.equals("")) {
			// An empty name is LOOKUP_FAILED, not NO_ACCOUNT, so callers never take it for a name
			// the plugins could answer.
			return (LOOKUP_FAILED);
		}
		try {
			Properties u = UserTools.ut.getUser(serverGroup, username, true);
			if (u == null) {
				return (NO_ACCOUNT);
			}
			if (u.getProperty("username", "").equalsIgnoreCase("template") && !username.equalsIgnoreCase("template")) {
				return (TEMPLATE_ONLY);
			}
			return (ACCOUNT);
		} catch (Exception e) {
			Log.log("SMB_SERVER", 1, e);
			return (LOOKUP_FAILED);
		}
	}

	@Override
	public byte[] ntHash(String domain, String username) {
		if (!ntlm_enabled) {
			return (null);
		}
		// The name is canonicalized before lookup, so NTLM hashes and principals use the same
		// spelling.
		String user = canonicalUsername(username);
		if (user.equals("")) {
			return (null);
		}
		Properties u = lookupUser(user);
		if (u == null) {
			return (null);
		}
		String stored = u.getProperty("password", "");
		if (stored.equals("")) {
			warn(user, "SMB: user '" + user + "' has no stored password, so no NT hash can be derived.  SMB logon is not possible for this account.");
			return (null);
		}
		/*
		 * The hash is derived on demand and never stored or logged; the
		 * cleartext bytes are zeroed afterwards.
		 */
		byte[] cleartext = null;
		try {
			// The prefix matches in any case. The rest must Base64-decode to exactly 16 bytes.
			if (stored.toUpperCase().startsWith("MD4:")) {
				// Already stored as an NT hash; used only if it is 16 bytes.
				return (sixteenBytes(user, Base64.decode(stored.substring("MD4:".length()))));
			}
			String plain = ServerStatus.thisObj.common_code.decode_pass(stored);
			// An empty or still-hashed result from decode_pass means the stored form is one-way.
			if (plain == null || plain.equals("") || DesEncrypter.isHashed(plain)) {
				warn(user, "SMB: user '" + user + "' stores its password in a one-way format (" + hashKind(stored) + ").  NTLM needs MD4(UTF-16LE(password)), which a one-way hash cannot provide, so NTLM logon is IMPOSSIBLE for this account.  Use Kerberos for this account, or store its password with password_encryption=MD4.  This is NOT a wrong-password failure.");
				return (null);
			}
			// UTF-16LE with no byte order mark, as NTLM requires. "ab" gives the 4 bytes 61 00 62
			// 00.
			cleartext = plain.getBytes("UnicodeLittleUnmarked");
			return (sixteenBytes(user, Md4.hash(cleartext)));
		} catch (Exception e) {
			Log.log("SMB_SERVER", 1, e);
			return (null);
		} finally {
			// Runs on every path, including the early returns and exceptions after the bytes
			// exist.
			if (cleartext != null) {
				Arrays.fill(cleartext, (byte) 0);
			}
		}
	}

	@Override
	public SmbPrincipal principal(String domain, String username) {
		String user = canonicalUsername(username);
		if (user.equals("")) {
			return (null);
		}
		// The same refusal rules as ntHash apply, so a template-only name gets no principal.
		if (lookupUser(user) == null) {
			return (null);
		}
		return (SmbPrincipal.authenticated(domain == null ? "" : domain, user));
	}

	@Override
	public SmbPrincipal kerberosPrincipal(String clientPrincipal) {
		if (principal_map == null) {
			// The ticket verified, but no realm is trusted, so it cannot be
			// mapped onto an account.
			warn("*kerberos*", "SMB: a Kerberos ticket for '" + clientPrincipal + "' verified, but this port trusts no realm, so there is nothing to map it onto.  Set smb_kerberos_realms (or smb_kerberos_default_realm) on the port.  Refusing rather than guessing: with no realm named, accepting the ticket would accept every realm.");
			return (null);
		}
		PrincipalMap.Result r = principal_map.map(clientPrincipal);
		if (!r.accepted()) {
			warn(clientPrincipal, "SMB: Kerberos logon refused for '" + clientPrincipal + "': " + r.refusal());
			return (null);
		}
		/*
		 * A name answered only by the 'template' account is refused: a template
		 * login needs a password, and a Kerberos login has none.
		 */
		String user = canonicalUsername(r.username());
		if (user.equals("")) {
			return (null);
		}
		int kind = accountKind(user);
		if (kind == TEMPLATE_ONLY) {
			warn(clientPrincipal, "SMB: Kerberos verified '" + clientPrincipal + "', which maps to account '" + user + "'.  User connection group '" + serverGroup + "' has no such account, and its 'template' account answers every name it does not hold, so the login plugins are never asked.  A template login is checked by presenting the user's password to the server the template's VFS points at, and a Kerberos login has no password.  Refused: create the account, or take the 'template' account out of this group so that the login plugins (the LDAP plugin, for example) are asked for it.  This is NOT an authentication failure.");
			return (null);
		}
		if (kind == LOOKUP_FAILED) {
			warn(clientPrincipal, "SMB: Kerberos verified '" + clientPrincipal + "', which maps to account '" + user + "', but that account could not be looked up in user connection group '" + serverGroup + "'.  Refused.");
			return (null);
		}
		// This case is accepted. It is logged on every login instead of through warn, so it is not
		// throttled.
		if (kind == NO_ACCOUNT) {
			// No record in this group, so the login plugins are asked for it.
			Log.log("KERBEROS", 1, "SMB: Kerberos verified '" + clientPrincipal + "', which maps to account '" + user + "'.  User connection group '" + serverGroup + "' has no such account, so the login plugins are asked for it.");
		}
		// The principal's domain is the realm the map reports, or "" when it has none.
		return (SmbPrincipal.authenticated(r.realm() == null ? "" : r.realm(), user));
	}

	/**
	 * Explains how a Kerberos principal would be decided: the account name it
	 * maps to (or "") and the reason it would be refused (or "" if accepted).
	 */
	public String[] kerberosDecision(String clientPrincipal) {
		// Makes the same decisions as kerberosPrincipal but logs nothing. NO_ACCOUNT is reported
		// as accepted.
		if (principal_map == null) {
			return (new String[] { "", "this port trusts no realm: set its Trusted realms or its Default realm" });
		}
		PrincipalMap.Result r = principal_map.map(clientPrincipal);
		if (!r.accepted()) {
			return (new String[] { "", r.refusal() });
		}
		String user = canonicalUsername(r.username());
		if (user.equals("")) {
			return (new String[] { "", "the principal maps to no account name" });
		}
		int kind = accountKind(user);
		if (kind == TEMPLATE_ONLY) {
			return (new String[] { user, "there is no account '" + user + "' in user connection group '" + serverGroup + "', and its 'template' account answers such names, so the login plugins are not asked, and a template login needs a password" });
		}
		if (kind == LOOKUP_FAILED) {
			return (new String[] { user, "the account '" + user + "' could not be looked up in user connection group '" + serverGroup + "'" });
		}
		return (new String[] { user, "" });
	}

	@Override
	public boolean allowAnonymous() {
		return (allow_anonymous);
	}

	@Override
	public boolean allowGuest() {
		return (allow_guest);
	}

	/**
	 * Nothing is logged here beyond what went wrong, and nothing ever logs the
	 * hash or the cleartext it came from.
	 */
	private byte[] sixteenBytes(String user, byte[] b) {
		if (b == null || b.length != 16) {
			warn(user, "SMB: the stored NT hash for user '" + user + "' is " + (b == null ? "missing" : b.length + " bytes") + " rather than 16 bytes.  SMB logon is not possible for this account.");
			return (null);
		}
		return (b);
	}

	private String hashKind(String stored) {
		int i = stored.indexOf(":");
		// A colon at positions 1 to 19 names the format. "SHA512:xyz" gives "SHA512". A colon at 0
		// or beyond 19 gives "non-reversible".
		if (i > 0 && i < 20) {
			return (stored.substring(0, i));
		}
		return ("non-reversible");
	}

	// Logs a message at most once every ten minutes per key.
	private void warn(String user, String message) {
		try {
			long now = System.currentTimeMillis();
			synchronized (warned) {
				long last = 0;
				try {
					// An unreadable stored time counts as never warned, so the message is logged.
					last = Long.parseLong(warned.getProperty(user, "0"));
				} catch (Exception e) {
					last = 0;
				}
				// 600000 ms is ten minutes.
				if (now - last < 600000) {
					return;
				}
				// Clearing everything bounds memory, but every key may warn again at once.
				if (warned.size() > 5000) {
					warned.clear();
				}
				warned.put(user, "" + now);
			}
			// Logged outside the lock so slow logging does not hold up other callers.
			Log.log("SERVER", 0, message);
		} catch (Exception e) {
			Log.log("SMB_SERVER", 1, e);
		}
	}
}
