package com.branevik.client;

import com.branevik.utils.http.AuthChallenges;
import com.branevik.utils.kerberos.KerberosErrors;
import com.branevik.utils.kerberos.KerberosException;
import com.branevik.utils.kerberos.KerberosLogin;
import com.branevik.utils.kerberos.KerberosSettings;
import com.branevik.utils.kerberos.ServicePrincipal;
import com.branevik.utils.kerberos.SpnegoInitiator;

import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Kerberos for the HTTP requests a client makes (RFC 4559): "Authorization: Negotiate" with a
 * ticket for the host's service principal, sent up front to a host that has asked for Kerberos
 * (or to any host with kerberos_preemptive=true), and the host's answer token checked unless
 * kerberos_mutual_auth is false (strict: an answer without one is refused).
 *
 * It logs in with a password as kerberos_principal, or with the keytab of the Kerberos credential
 * kerberos_credential (Preferences, Kerberos); service_principal names the target when its
 * HTTP/host name is not the one.
 */
public class HttpNegotiate {
	public interface Log {
		public void log(String tag, int level, String message);
	}

	/** The settings of an http(s) item that say how it signs in with Kerberos. */
	public static final String[] ITEM_KEYS = { "http_auth", "kerberos_credential", "kerberos_principal", "service_principal", "kerberos_mutual_auth", "kerberos_preemptive" };
	/** The settings that say whose connection it is. */
	static final String[] identity_keys = { "http_auth", "kerberos_credential", "kerberos_principal", "service_principal" };

	/** Hosts (scheme://host:port) that have answered with a Negotiate challenge. */
	static final Properties asked_hosts = new Properties();

	public static Properties identitySettings(Properties settings) {
		return GenericClient.identitySettings(identity_keys, settings);
	}

	public static String connectionKey(GenericClient client) {
		return GenericClient.identityKey(identity_keys, client);
	}

	/** One request's ticket: whether it went, and the context that checks the answer. */
	public static class Exchange {
		SpnegoInitiator sp = null;
		volatile boolean sent = false;

		public boolean sent() {
			return sent;
		}
	}

	Properties config = null;
	String url = "";
	String what = "";
	Log log = null;
	KerberosLogin kerberos = null;
	String last_problem = "";

	public HttpNegotiate(Properties config, String url, String what, Log log) {
		this.config = config;
		this.url = url;
		this.what = what;
		this.log = log;
	}

	public void login(String password) throws Exception {
		String principal = config.getProperty("kerberos_principal", "").trim();
		KerberosSettings s;
		if (!password.equals("")) {
			if (principal.equals(""))
				throw new Exception("Kerberos for " + what + ": a password is given and no principal to log in as (kerberos_principal).");
			s = KerberosSettings.password(principal, password.toCharArray());
		} else {
			String credential = config.getProperty("kerberos_credential", "").trim();
			if (credential.equals(""))
				throw new Exception("Kerberos for " + what + ": no Kerberos credential (Preferences, Kerberos) and no password to log in with.");
			Properties row = KerberosCredentials.named(credential);
			String keytab = row.getProperty("keytab", "").trim();
			String own = row.getProperty("principal", "").trim();
			if (keytab.equals("") || own.equals(""))
				throw new Exception("The Kerberos credential '" + credential + "' needs a keytab and a principal to log in to another server.");
			if (!principal.equals("") && !principal.equals(own))
				throw new Exception("The Kerberos credential '" + credential + "' is for " + own + ", and " + what + " asks to log in as " + principal + ".");
			s = KerberosSettings.keytab(own, keytab);
		}
		s = s.krb5Conf(System.getProperty("crushmft.kerberos_krb5_conf", "").trim());
		try {
			kerberos = KerberosLogin.get(s);
		} catch (javax.security.auth.login.LoginException e) {
			throw new Exception("The Kerberos login of " + what + " (" + s.describe() + ") failed: " + KerberosErrors.explain(e).replaceAll("\\s+", " ").trim(), e);
		}
	}

	public String principal() {
		return kerberos == null ? config.getProperty("kerberos_principal", "") : kerberos.principal();
	}

	/** The service principal of the url the negotiator was made for. */
	public String service() {
		return spn(url).display();
	}

	ServicePrincipal spn(String dest) {
		VRL v = new VRL(dest);
		return ServicePrincipal.forHttp(v.getHost(), v.getPort(), v.getProtocol().toLowerCase(Locale.ROOT), config.getProperty("service_principal", ""), true, true);
	}

	static String authority(String scheme, String host, int port) {
		if (port <= 0)
			port = scheme.equalsIgnoreCase("https") ? 443 : 80;
		return scheme.toLowerCase(Locale.ROOT) + "://" + host.toLowerCase(Locale.ROOT) + ":" + port;
	}

	static String authority(String dest) {
		VRL v = new VRL(dest);
		return authority(v.getProtocol(), v.getHost(), v.getPort());
	}

	/** Whether the host of the url has asked for Kerberos. */
	public boolean asked(String dest) {
		return asked_hosts.containsKey(authority(dest));
	}

	/** Puts a ticket on the request when the host is known to ask for one (or always, preemptive); null when none goes. */
	public Exchange upFront(URLConnection urlc, String dest) {
		if (!asked(dest) && !config.getProperty("kerberos_preemptive", "false").trim().equalsIgnoreCase("true"))
			return null;
		final Exchange x = new Exchange();
		x.sp = new SpnegoInitiator(kerberos, spn(dest), !config.getProperty("kerberos_mech", "spnego").equalsIgnoreCase("krb5"), !mutualPolicy().equals("false"));
		urlc.setAttemptHeaders(n -> {
			try {
				String h = x.sp.authorization();
				x.sent = true;
				return h;
			} catch (KerberosException e) {
				last_problem = e.getMessage();
				log.log("HTTP_CLIENT", 0, "Negotiate: " + e.getMessage());
				return null;
			}
		});
		return x;
	}

	String mutualPolicy() {
		String p = config.getProperty("kerberos_mutual_auth", "true").trim().toLowerCase(Locale.ROOT);
		return p.equals("strict") || p.equals("false") ? p : "true";
	}

	/** The token of a Negotiate challenge among the WWW-Authenticate headers ("" for a bare one), or null. */
	static String negotiate(Vector headers) {
		AuthChallenges.Challenge c = AuthChallenges.find(AuthChallenges.parse(headers), "Negotiate");
		return c == null ? null : c.token68 == null ? "" : c.token68;
	}

	/** After the answer: notes a host that asked for Kerberos, and checks the answer of a request that carried a ticket. */
	public void finish(URLConnection urlc, Exchange x) throws Exception {
		int code = urlc.getResponseCode();
		URL u = urlc.getURL();
		String token = negotiate(urlc.getHeaderFields("WWW-Authenticate"));
		if (code == 401 && token != null)
			asked_hosts.put(authority(u.getProtocol(), u.getHost(), u.getPort()), "true");
		if (x == null)
			return;
		try {
			if (x.sent() && code >= 200 && code < 400 && !mutualPolicy().equals("false")) {
				boolean verified = x.sp.verify(token);
				if (!verified && mutualPolicy().equals("strict"))
					throw new Exception("Kerberos: " + u.getHost() + " answered without proving itself with Kerberos (kerberos_mutual_auth=strict)");
			}
			if (x.sent())
				last_problem = "";
		} catch (KerberosException e) {
			if (mutualPolicy().equals("strict"))
				throw new Exception("Kerberos: " + e.getMessage(), e);
			log.log("HTTP_CLIENT", 0, "Negotiate: " + u.getHost() + "'s mutual authentication token does not verify: " + e.getMessage());
		} finally {
			x.sp.dispose();
		}
	}

	/** Asks the host once, with no body and no ticket, whether it wants Kerberos: null when it does, else why not. */
	public String probe(String dest) {
		URLConnection urlc = null;
		try {
			urlc = URLConnection.openConnection(new VRL(dest), config);
			urlc.setRequestMethod("HEAD");
			urlc.setAllowPool(false);
			int code = urlc.getResponseCode();
			if (code == 401 && negotiate(urlc.getHeaderFields("WWW-Authenticate")) != null) {
				asked_hosts.put(authority(dest), "true");
				return null;
			}
			return "it answered " + code + " with no Negotiate challenge";
		} catch (Exception e) {
			return "" + e;
		} finally {
			if (urlc != null)
				urlc.disconnect();
		}
	}

	/** Why a 401 happened, for the task's error. */
	public String refusal(URLConnection urlc) {
		if (!last_problem.equals(""))
			return last_problem;
		return "the server refused the Kerberos ticket for " + service() + " as " + principal();
	}
}
