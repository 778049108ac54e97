package branevik.server;

import com.branevik.client.Common;
import com.branevik.client.KerberosCredentials;
import com.branevik.client.Worker;
import com.branevik.utils.kerberos.GssAcceptor;
import com.branevik.utils.kerberos.JdkGss;
import com.branevik.utils.kerberos.KerberosErrors;
import com.branevik.utils.kerberos.KerberosLogin;
import com.branevik.utils.kerberos.KerberosSettings;
import com.branevik.utils.kerberos.PrincipalMap;

import branevik.handlers.Log;
import branevik.handlers.UserTools;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.server.daemon.GenericServer;

import java.io.File;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance per HTTP listener that takes Kerberos tickets through
 * "Authorization: Negotiate base64 token".
 *
 * Instances are kept per listening endpoint and rebuilt when the settings
 * behind them change. The keytab and principal come from the Kerberos
 * credential the listener names (see KerberosCredentials).
 */
public class HttpKerberos {

	/** The form fields that decide whether and how a listener takes tickets. */
	private static final String[] KEYS = {"serverType", "linkedServer", "http_kerberos_enabled", "http_kerberos_credential", "http_kerberos_realms", "http_kerberos_default_realm", "http_kerberos_strip_realm", "http_kerberos_map"};

	/**
	 * Listener key to the acceptor built for it. The check-and-build in forListener and the reads
	 * in portStatus both hold this table's lock.
	 */
	private static final Hashtable<String, HttpKerberos> states = new Hashtable<String, HttpKerberos>();

	/** Listener keys whose settings produce no ticket acceptor, mapped to the signature that was refused and why. */
	private static final Hashtable<String, String[]> failures = new Hashtable<String, String[]>();

	/** Listener keys whose warmup has been asked for, mapped to the signature it was asked for. */
	private static final Hashtable<String, String> warmed = new Hashtable<String, String>();

	/** Subject to the time of its last log line, for logOncePerMinute. */
	private static final Hashtable<String, Long> logged = new Hashtable<String, Long>();

	/**
	 * "ip:port" of the listener, with "lookup" standing in for a missing ip, as key_for builds it.
	 */
	final String key;
	/**
	 * The settings string this instance was built from. A request whose listener yields a
	 * different signature gets a new instance.
	 */
	final String signature;
	/** The name of the Kerberos credential this listener uses. */
	final String credential;
	private KerberosLogin login = null;
	private PrincipalMap principals = null;

	private HttpKerberos(Properties server_item, String key, String signature) throws Exception {
		this.key = key;
		this.signature = signature;
		if((Common.dmz_mode == true)) throw new Exception("a DMZ node does not take Kerberos logins: there are no accounts on it, and a Kerberos login has no password to pass inward. Switch Kerberos on for the listener of the internal server instead.");
		if((server_item.getProperty("linkedServer", "").equals("@AutoDomain"))) throw new Exception("an @AutoDomain listener picks the User Connection Group from the name typed at login, and a Kerberos login types none. Link the listener to a User Connection Group.");

		credential = server_item.getProperty("http_kerberos_credential", "").trim();
		if(credential.equals("")) throw new Exception("no Kerberos credential is chosen for this listener. Define one in the server's preferences, under Kerberos, whose keytab holds HTTP/<the host name clients dial>@REALM, and choose it here.");
		Properties row = KerberosCredentials.find(ServerStatus.server_settings.get("kerberos_credentials"), credential);
		if(row == null) throw new Exception("the Kerberos credential '" + credential + "' is not defined in the server's preferences, under Kerberos.");
		String keytab = row.getProperty("keytab", "").trim();
		if(keytab.equals("")) throw new Exception("the Kerberos credential '" + credential + "' has no keytab file.");
		// An empty principal means any principal in the keytab is accepted. It is passed on as
		// null below.
		String principal = row.getProperty("principal", "").trim();

		// Refuse a keytab that cannot serve an HTTP listener before any
		// context is started for it.
		Vector entries = null;
		try {
			// A read failure is rethrown under the credential's name, so the logged reason says
			// which credential is at fault.
			entries = KeytabInfo.read(keytab);
		} catch(Exception e) {
			throw new Exception("the keytab of the Kerberos credential '" + credential + "' cannot be used: " + e.getMessage());
		}
		String problem = keytabProblem(entries, principal);
		if(problem != null) throw new Exception("the keytab of the Kerberos credential '" + credential + "' " + problem + " It is " + keytab + ".");

		// Refuses settings that trust no realm.
		principals = buildPrincipalMap(server_item);

		// Sends KerberosLogin's messages to the KERBEROS log category. This runs on every
		// successful build, not once.
		KerberosLogin.setLog((level, message) -> Log.log("KERBEROS", level, message));

		login = KerberosLogin.get(KerberosSettings.acceptor(principal.equals("") ? null : principal, keytab));
		Log.log("SERVER", 0, "HTTP Kerberos ready on " + key + " from credential '" + credential + "', accepting " + (principal.equals("") ? "any principal in its keytab" : "'" + principal + "' only") + ", " + principals + ".");
	}

	/**
	 * Only HTTP and HTTPS listeners qualify, with serverType in any case. A missing flag counts as
	 * off.
	 */
	public static boolean enabled(Properties server_item) {
		if(server_item == null) return(false);
		String type = server_item.getProperty("serverType", "").toUpperCase();
		return((type.equals("HTTP") || type.equals("HTTPS")) && server_item.getProperty("http_kerberos_enabled", "false").equalsIgnoreCase("true"));
	}

	/**
	 * Asks whether the listener offers a Kerberos sign-in, starting the one that
	 * is not running yet.
	 *
	 * Negotiate is only offered when an acceptor can be built for it, so a
	 * listener whose acceptor will not start stops advertising it.
	 */
	public static boolean offered(Properties server_item) {
		// The licence is checked first, so an unlicensed server never builds an acceptor just to
		// decide whether to advertise one.
		if(!enabled(server_item) || Licensing.has(Feature.SSO) == false) return false;
		try {
			// This may build the acceptor on the calling thread, the first time or after a
			// settings change. A remembered refusal throws at once.
			forListener(server_item);
			return true;
		} catch(Throwable t) {
			// Any Throwable, not only Exception, withdraws the offer instead of failing the
			// response.
			return false;
		}
	}

	/** True for an Authorization value of the Negotiate scheme, in any case. */
	public static boolean isNegotiate(String authorization) {
		// The ten characters compared include the space. So "negotiate abc" matches, while a bare
		// "Negotiate" with no token and "NegotiateX" do not.
		return authorization != null && authorization.trim().regionMatches(true, 0, "Negotiate ", 0, 10);
	}

	/**
	 * @throws Exception with the reason, when the listener cannot take tickets.
	 *                   The reason is written to the log when the settings
	 *                   behind the listener change, not with every request.
	 */
	public static HttpKerberos forListener(Properties server_item) throws Exception {
		// Checked before the cache, so losing the licence refuses even an acceptor that is already
		// built.
		if(Licensing.has(Feature.SSO) == false) throw new Exception(Licensing.refused(Feature.SSO, "HTTP Kerberos sign-in"));
		String key = key_for(server_item);
		String signature = signature_for(server_item);
		// Lookup, build and record happen under one lock. Two requests never build the same
		// listener twice, but a slow keytab read holds up every other listener's lookup meanwhile.
		synchronized(states) {
			HttpKerberos k = states.get(key);
			if(k != null && k.signature.equals(signature)) return k;
			// The refusal is remembered with the signature it was made for, so
			// that repeated Negotiate headers are refused without building the
			// acceptor again. Once the settings behind this endpoint change, the
			// remembered refusal stops matching and the acceptor is tried again.
			String[] failed = failures.get(key);
			if(failed != null && failed[0].equals(signature)) throw new Exception(failed[1]);
			// The old instance is dropped before the rebuild, so a failed rebuild leaves no
			// acceptor built from earlier settings.
			states.remove(key);
			try {
				k = new HttpKerberos(server_item, key, signature);
			} catch(Exception e) {
				// A null message is stored as the text "null", so failed[1] is never null when it
				// is rethrown or shown.
				failures.put(key, new String[]{signature, "" + e.getMessage()});
				Log.log("SERVER", 0, "HTTP listener " + key + " takes no Kerberos tickets: " + e.getMessage());
				throw e;
			}
			// Success clears any refusal recorded for this key.
			failures.remove(key);
			states.put(key, k);
			return k;
		}
	}

	private static String key_for(Properties server_item) {
		// Example: a listener with no ip and port 443 gets the key "lookup:443".
		return server_item.getProperty("ip", "lookup") + ":" + server_item.getProperty("port", "");
	}

	/**
	 * Only the KEYS fields, the credential row, DMZ mode and the name fold are covered. A change
	 * to anything else does not rebuild the acceptor.
	 */
	private static String signature_for(Properties server_item) {
		StringBuffer sb = new StringBuffer();
		for(int x = 0; x < KEYS.length; x++) {
			sb.append(KEYS[x]).append("=").append(server_item.getProperty(KEYS[x], "")).append("|");
		}
		// The credential's values go into the signature: a repointed keytab
		// has to rebuild the context, and so does the file behind it arriving
		// or going away.
		Properties row = KerberosCredentials.find(ServerStatus.server_settings.get("kerberos_credentials"), server_item.getProperty("http_kerberos_credential", "").trim());
		if(row != null) {
			// The file's existence is part of the signature, so a keytab created or deleted later
			// triggers a rebuild.
			sb.append("credential=").append(row.getProperty("keytab", "").trim()).append("|").append(row.getProperty("principal", "").trim()).append("|").append(new File(row.getProperty("keytab", "").trim()).isFile()).append("|");
		}
		// Moving in or out of DMZ mode changes whether this listener may take tickets.
		sb.append("dmz=").append(Common.dmz_mode).append("|");
		// As do the settings the names are folded by.
		sb.append("fold=").append(HttpKerberos.fold());
		return sb.toString();
	}

	/**
	 * Why this keytab cannot stand behind an HTTP listener, or null when it can.
	 */
	private static String keytabProblem(Vector entries, String principal) {
		// Distinct principal names, in keytab order.
		Vector held = new Vector();
		for(int x = 0; x < entries.size(); x++) {
			String p = ((Properties) entries.elementAt(x)).getProperty("principal", "");
			if(held.contains(p) == false) held.addElement(p);
		}
		if(!principal.equals("")) {
			// A principal that is named must itself be an HTTP/ one, whatever the keytab holds.
			if(isHttpPrincipal(principal) == false) return("is used with the principal " + principal + ", which is not an HTTP/ principal, so no client could log in. A browser, curl or a WebDAV client asks for a ticket for HTTP/ and the host name it dials: name that principal in the credential, or leave its principal empty to accept every principal of the keytab.");
			for(int x = 0; x < held.size(); x++) {
				String one = held.elementAt(x).toString();
				if(principal.indexOf('@') < 0 && one.indexOf('@') >= 0) one = one.substring(0, one.lastIndexOf('@'));
				if(principal.equalsIgnoreCase(one)) return(null);
			}
			return("has no key for " + principal + ", the principal the credential names, so no client could log in. It holds " + listed(held) + ".");
		}
		// With no principal named, one HTTP/ entry is enough.
		for(int x = 0; x < held.size(); x++) if(isHttpPrincipal(held.elementAt(x).toString())) return(null);
		return("holds no HTTP/ principal, so no client could log in. It holds " + listed(held) + ". A browser, curl or a WebDAV client asks for a ticket for HTTP/ and the host name it dials: give the credential a keytab that holds that principal as well.");
	}

	private static boolean isHttpPrincipal(String principal) {
		String p = principal.trim().toUpperCase(Locale.ROOT);
		// A host part is required, so "HTTP/" and "HTTP/@REALM" are rejected. Locale.ROOT keeps
		// the upper-casing independent of the server's locale.
		return(p.startsWith("HTTP/") && p.length() > "HTTP/".length() && p.charAt("HTTP/".length()) != '@');
	}

	private static String listed(Vector names) {
		if(names.size() == 0) return("no principal at all");
		StringBuffer sb = new StringBuffer();
		// At most four names are listed. Six names give "a, b, c, d and 2 more".
		for(int x = 0; x < names.size() && x < 4; x++) sb.append(x == 0 ? "" : ", ").append(names.elementAt(x));
		if(names.size() > 4) sb.append(" and ").append(names.size() - 4).append(" more");
		return(sb.toString());
	}

	/* ------------------------------------------------------------------ */
	/* Translating a principal into an account                            */
	/* ------------------------------------------------------------------ */

	/**
	 * The principal map built from the listener's form: trusted realms,
	 * default realm, realm stripping, explicit principal=account pairs and the
	 * server's username fold.
	 */
	private static PrincipalMap buildPrincipalMap(Properties server_item) throws Exception {
		String default_realm = server_item.getProperty("http_kerberos_default_realm", "").trim();
		Set<String> realms = new LinkedHashSet<String>();
		// Realms are split on commas and whitespace. Duplicates are dropped and the first order is
		// kept.
		StringTokenizer st = new StringTokenizer(server_item.getProperty("http_kerberos_realms", ""), ", \t\r\n");
		while(st.hasMoreTokens()) realms.add(st.nextToken());
		// At least one trusted realm or a default realm is required.
		if(realms.isEmpty() && default_realm.equals("")) throw new Exception("this listener trusts no Kerberos realm. Name the realms whose users may log in under Trusted realms, or set its Default realm.");
		boolean strip = server_item.getProperty("http_kerberos_strip_realm", "false").equalsIgnoreCase("true");
		Map<String, String> explicit = new LinkedHashMap<String, String>();
		// Pairs are split on commas and line breaks only, so a space inside a name survives, apart
		// from the trimming.
		st = new StringTokenizer(server_item.getProperty("http_kerberos_map", ""), ",\r\n");
		while(st.hasMoreTokens()) {
			String pair = st.nextToken().trim();
			// Split on the last '=' so that a principal holding one still maps.
			int eq = pair.lastIndexOf('=');
			// An entry with no '=' or with nothing before it is skipped, such as "alice" or
			// "=bob".
			if(eq <= 0) continue;
			// Example: "a=b=c" maps the principal "a=b" to the account "c".
			explicit.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		return new PrincipalMap(default_realm.equals("") ? null : default_realm, realms, strip, explicit, fold());
	}

	private static PrincipalMap.Fold fold() {
		// When both settings are on, lowercase wins.
		if(ServerStatus.BG("lowercase_usernames")) return PrincipalMap.Fold.LOWER;
		if(ServerStatus.BG("username_uppercase")) return PrincipalMap.Fold.UPPER;
		return PrincipalMap.Fold.NONE;
	}

	/* ------------------------------------------------------------------ */
	/* Per-request acceptance                                             */
	/* ------------------------------------------------------------------ */

	public static class Outcome {
		/** True when the client sent no usable Kerberos ticket. */
		public boolean no_ticket = false;
		/** The authenticated principal, or null. */
		public String principal = null;
		/** The account the principal was translated to, or null when translation refused it. */
		public String account = null;
		/** The realm the principal came from, or null. */
		public String realm = null;
		/** The acceptor's own token in base64, or null when it produced none. */
		public String answer = null;
		/** Why the ticket was not accepted; null when it was. */
		public String refusal = null;
	}

	/**
	 * Accepts one Negotiate header value: decodes the token, turns NTLM away,
	 * runs a single acceptor round and maps the principal to an account.
	 */
	public Outcome accept(String authorization) {
		Outcome o = new Outcome();
		// The caller must have checked isNegotiate first: the scheme is cut off by length alone,
		// without looking at what is there.
		String b64 = authorization.trim().substring("Negotiate".length()).trim();
		byte[] token = null;
		try {
			// The MIME decoder ignores line breaks and other non-base64 characters.
			token = Base64.getMimeDecoder().decode(b64);
		} catch(Exception e) {
			// no_ticket stays false here, which separates a garbled header from a missing ticket.
			o.refusal = "the Negotiate value is not base64";
			return o;
		}
		if(token.length == 0) {
			o.no_ticket = true;
			o.refusal = "the Negotiate value is empty";
			return o;
		}
		// NTLM can arrive under the Negotiate scheme; it is not served.
		if(holdsNtlm(token)) {
			o.no_ticket = true;
			o.refusal = "the client sent NTLM in the Negotiate scheme, which a client does when it has no Kerberos ticket for this host (when it dials an address rather than the name in the service principal, for example)";
			return o;
		}
		GssAcceptor a = null;
		try {
			// A fresh context per request, disposed of below.
			a = new JdkGss().acceptor(login);
			// A failure in this round lands in the catch below and becomes a refusal; it is never
			// thrown to the caller.
			byte[] out = a.step(token);
			// One round only: a context not established after the first token
			// means the client offered no Kerberos token.
			if(a.isEstablished() == false) {
				o.no_ticket = true;
				o.refusal = "the client offered no Kerberos token in its first message, and a second round is not served";
				return o;
			}
			// This is read only once the context is established.
			o.principal = a.initiatorName();
			// The acceptor's answer, for mutual authentication, when it has one.
			if(out != null && out.length > 0) o.answer = Base64.getEncoder().encodeToString(out);
		} catch(Throwable t) {
			o.refusal = KerberosErrors.explain(t);
			return o;
		} finally {
			// This also runs on the early return for a context that was not established.
			if(a != null) a.dispose();
		}
		// The principal is mapped only after a successful round.
		PrincipalMap.Result r = principals.map(o.principal);
		if(!r.accepted()) {
			// The principal stays set while account stays null, so the caller can report who was
			// refused.
			o.refusal = r.refusal();
			return o;
		}
		o.account = r.username();
		o.realm = r.realm();
		return o;
	}

	/** True when the token holds the "NTLMSSP\0" signature anywhere. */
	private static boolean holdsNtlm(byte[] token) {
		byte[] sig = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};
		// The signature is searched for anywhere in the token, not only at its start, so one
		// wrapped inside a SPNEGO token is found too. A token shorter than eight bytes never
		// matches.
		for(int x = 0; x + sig.length <= token.length; x++) {
			int y = 0;
			while(y < sig.length && token[x + y] == sig[y]) y++;
			if(y == sig.length) return true;
		}
		return false;
	}

	/**
	 * Does this user connection group answer for this name only by falling
	 * back to its 'template' account?
	 */
	public static boolean templateOnly(String group, String account) throws Exception {
		Properties u = UserTools.ut.getUser(group, account, true);
		// A null user gives false. Asking for the name "template" itself also gives false.
		return u != null && u.getProperty("username", "").equalsIgnoreCase("template") && !account.equalsIgnoreCase("template");
	}

	/**
	 * Translates one principal with the listener's settings and checks the
	 * account it names in the listener's group. Returns {account, ""} when it
	 * would log in, or {account or "", reason} when it would not.
	 */
	public static String[] kerberosDecision(Properties server_item, String principal) {
		PrincipalMap map = null;
		try {
			// This works from the given form values, not from the running instance. It shows what
			// those settings would decide, without building an acceptor.
			map = buildPrincipalMap(server_item);
		} catch(Exception e) {
			// A missing realm comes back as the reason, with an empty account.
			return(new String[]{"", e.getMessage()});
		}
		PrincipalMap.Result r = map.map(principal);
		if(!r.accepted()) return(new String[]{"", r.refusal()});
		String account = r.username();
		String group = server_item.getProperty("linkedServer", "");
		try {
			if(HttpKerberos.templateOnly(group, account)) {
				return(new String[]{account, "there is no account '" + account + "' in user connection group '" + group + "', and its 'template' account answers such names, so the login plugins are not asked, and a template login needs a password"});
			}
		} catch(Exception e) {
			return(new String[]{account, "the account '" + account + "' could not be looked up: " + e.getMessage()});
		}
		return(new String[]{account, ""});
	}

	/**
	 * What a port's Kerberos sign-in amounts to, for the status report.
	 *
	 * Builds nothing on the calling thread: a listener whose acceptor has not
	 * been tried with the current settings has it built in the background.
	 *
	 * @param health the page's health cell.
	 */
	public static String portStatus(final Properties server_item, boolean listening, String note, String[] health) {
		if(note == null) note = "";
		if(listening == false || server_item.getProperty("enabled", "true").equalsIgnoreCase("true") == false || enabled(server_item) == false) return note;
		if(Licensing.has(Feature.SSO) == false) {
			GenericServer.lowerHealth(health, "warn");
			// Round brackets are swapped for square ones for the status page.
			String why = ("Kerberos off: " + Licensing.refusal(Feature.SSO)).replace('(', '[').replace(')', ']');
			return note.equals("") ? why : note + " " + why;
		}
		String key = key_for(server_item);
		String signature = signature_for(server_item);
		String why = "";
		synchronized(states) {
			HttpKerberos k = states.get(key);
			String[] failed = failures.get(key);
			// A matching instance wins over a remembered refusal. Otherwise the refusal for the
			// same signature is shown.
			if(k != null && k.signature.equals(signature)) {
				why = "";
			} else if(failed != null && failed[0].equals(signature)) {
				why = "Kerberos off: " + failed[1];
			} else if(!signature.equals(warmed.put(key, signature))) {
				// The acceptor is built once per set of settings, on its own
				// thread rather than the page's.
				try {
					Worker.startWorker(new Runnable() {
						public void run() {
							// forListener records its own refusal in failures, which the next page
							// load shows.
							try { forListener(server_item); } catch(Throwable e) { /* recorded as a refusal */ }
						}
					}, "HTTP Kerberos for " + key);
				} catch(Throwable t) {
					// If the worker could not start, the request is forgotten so the next page
					// load tries again.
					warmed.remove(key);
				}
			}
		}
		// While a build is still running, nothing is shown until its outcome is recorded.
		if(why.equals("")) return note;
		GenericServer.lowerHealth(health, "warn");
		why = why.replace('(', '[').replace(')', ']');
		return note.equals("") ? why : note + " " + why;
	}

	/** Logs the message at most once a minute per subject. */
	public static void logOncePerMinute(String subject, String message) {
		long now = System.currentTimeMillis();
		synchronized(logged) {
			Long last = logged.get(subject);
			// Example: at most one line per subject in any 60000 ms.
			if(last != null && now - last < 60000) return;
			// The whole table is cleared past 2000 subjects to bound its size. After that, any
			// subject may log again at once.
			if(logged.size() > 2000) logged.clear();
			logged.put(subject, now);
		}
		// Written outside the lock.
		Log.log("SERVER", 0, message);
	}
}
