package branevik.tls.acme;

import com.branevik.client.Common;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;
import branevik.server.AdminControls;
import branevik.tls.TlsForAcme;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Properties;
import java.util.Vector;

/**
 * The ACME commands of the admin console: settings, orders, runs, renewal
 * settings, revocation and account key changes.
 */
public class AcmeCommands {

	/**
	 * A call that was refused: code names the field it is about, the message says why.
	 */
	public static class Refused extends Exception {
		public String code;

		public Refused(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * The settings fields a call may set directly. The ca_url and ca_test_url fields are kept as
	 * ca_url_custom and ca_test_url_custom.
	 */
	static final String[] FIELDS = { "challenge", "ca", "email", "key_type", "profile", "route", "renew_days", "ari", "after_job", "public_port_target", "dns_way", "dns_provider", "dns_auth", "dns_job", "dns_cleanup_job", "eab_kid", "eab_way", "eab_oauth_profile", "eab_project" };

	/**
	 * Runs one ACME command. params carries the fields of the command; site is the
	 * caller's session, which starting an order needs.
	 */
	public static JSONObject run(String command, Properties params, String site, String user) throws Exception {
		if (command.equalsIgnoreCase("tlsAcmeSettings")) {
			return settings(site);
		}
		if (command.equalsIgnoreCase("tlsAcmeStart") || command.equalsIgnoreCase("tlsAcme")) {
			// tlsAcme does the same as tlsAcmeStart.
			return start(params, site, user);
		}
		if (command.equalsIgnoreCase("tlsAcmeStatus")) {
			JSONObject run = AcmeRun.find(params.getProperty("run", ""));
			if (run == null) {
				throw new Refused("not_found", "That run is not known (the server restarted, or it is older than its history keeps).");
			}
			return run;
		}
		if (command.equalsIgnoreCase("tlsAcmeCancel")) {
			AcmeRun run = AcmeRun.runs.get(params.getProperty("run", ""));
			if (run == null || !run.state.equals("running")) {
				throw new Refused("not_running", "It is not running any more.");
			}
			run.cancel = true;
			Log.log("SERVER", 0, "ACME: " + user + " stopped the run " + run.id + " (" + run.title + ").");
			return new JSONObject();
		}
		if (command.equalsIgnoreCase("tlsAcmeRuns")) {
			JSONObject result = new JSONObject();
			result.put("runs", AcmeRun.of(params.getProperty("name", "")));
			return result;
		}
		if (command.equalsIgnoreCase("tlsAcmeSave")) {
			return save(params, user);
		}
		if (command.equalsIgnoreCase("tlsAcmeForget")) {
			return forget(params, user);
		}
		if (command.equalsIgnoreCase("tlsAcmeRevoke")) {
			if (site.indexOf("(CONNECT)") < 0) {
				throw new Refused("access", "A certificate from an ACME authority is revoked by a full administrator.");
			}
			return revoke(params, user);
		}
		if (command.equalsIgnoreCase("tlsAcmeKeyChange")) {
			if (site.indexOf("(CONNECT)") < 0) {
				throw new Refused("access", "An ACME account's key is changed by a full administrator.");
			}
			return keyChange(params, user);
		}
		throw new Refused("unknown", "Unknown command.");
	}

	/** Whether command is one of this file's. */
	public static boolean handles(String command) {
		String[] commands = { "tlsAcmeSettings", "tlsAcmeStart", "tlsAcme", "tlsAcmeStatus", "tlsAcmeCancel", "tlsAcmeRuns", "tlsAcmeSave", "tlsAcmeForget", "tlsAcmeRevoke", "tlsAcmeKeyChange" };
		for (int x = 0; x < commands.length; x++) {
			if (commands[x].equalsIgnoreCase(command)) {
				return true;
			}
		}
		return false;
	}

	static String date(long t) {
		return t <= 0 ? null : Instant.ofEpochMilli(t).toString();
	}

	/** Everything the ACME dialog needs, in one call. */
	static JSONObject settings(String site) {
		JSONObject result = new JSONObject();

		JSONArray cas = new JSONArray();
		for (int x = 0; x < AcmeSettings.CAS.length; x++) {
			JSONObject ca = new JSONObject();
			ca.put("id", AcmeSettings.CAS[x][0]);
			ca.put("name", AcmeSettings.CAS[x][1]);
			ca.put("url", AcmeSettings.CAS[x][2]);
			ca.put("test_url", AcmeSettings.CAS[x][3]);
			ca.put("eab", AcmeSettings.CAS[x][4].equals("true"));
			cas.add(ca);
		}
		result.put("cas", cas);

		// The accounts, with their key type but never the key.
		JSONArray accounts = new JSONArray();
		Vector<Properties> av = AcmeSettings.accounts();
		for (int x = 0; x < av.size(); x++) {
			Properties accountProps = av.elementAt(x);
			JSONObject item = new JSONObject();
			item.put("id", accountProps.getProperty("id"));
			item.put("ca_name", accountProps.getProperty("ca_name"));
			item.put("test", accountProps.getProperty("test", "false").equals("true"));
			item.put("email", accountProps.getProperty("email"));
			item.put("url", accountProps.getProperty("url"));
			item.put("key", accountProps.getProperty("key_type", ""));
			item.put("created", date(Long.parseLong(accountProps.getProperty("created", "0"))));
			accounts.add(item);
		}
		result.put("accounts", accounts);

		JSONArray certs = new JSONArray();
		Vector<Properties> cv = AcmeSettings.certs();
		String email = "";
		for (int x = 0; x < cv.size(); x++) {
			Properties cert = cv.elementAt(x);
			if (email.equals("")) {
				email = cert.getProperty("email", "");
			}
			certs.add(certJson(cert));
		}
		result.put("certificates", certs);

		// The ports for the http-01 and tls-alpn-01 challenges.
		JSONObject ports = new JSONObject();
		ports.put("http", AcmeTargets.json("http-01"));
		ports.put("https", AcmeTargets.json("tls-alpn-01"));
		result.put("ports", ports);

		result.put("runs", AcmeRun.running());

		result.put("dns_providers", AcmeDns.providers());

		// The OAuth connection profiles, for the EAB key field; only a full administrator gets them.
		JSONArray profiles = new JSONArray();
		if (site.indexOf("(CONNECT)") >= 0) {
			Properties q = new Properties();
			q.put("protocol", "oauth");
			Object found = AdminControls.getConnectionProfiles(q, "(CONNECT)");
			if (found instanceof Vector) {
				for (Object p : (Vector) found) {
					if (p instanceof Properties && !((Properties) p).containsKey("Error")) {
						profiles.add(((Properties) p).getProperty("name", ""));
					}
				}
			}
		}
		result.put("oauth_profiles", profiles);

		result.put("default_email", email);
		result.put("fips", Fips.on());
		// A one-time notice, cleared by tlsAcmeSave with notice_seen.
		result.put("notice", AcmeSettings.root().getProperty("imported_notice", ""));

		return result;
	}

	/** A certificate's settings as the dialog shows them: secret DNS fields come only as "set". */
	static JSONObject certJson(Properties cert) {
		JSONObject j = new JSONObject();
		String[] ff = { "name", "domains", "challenge", "ca", "email", "key_type", "profile", "route", "renew_days", "after_job", "public_port_target", "dns_way", "dns_provider", "dns_auth", "dns_job", "dns_cleanup_job", "eab_kid", "eab_way", "eab_oauth_profile", "eab_project" };
		for (int i = 0; i < ff.length; i++) {
			j.put(ff[i], cert.getProperty(ff[i], ""));
		}
		j.put("ca_url_custom", cert.getProperty("ca_url_custom", ""));
		j.put("ca_test_url_custom", cert.getProperty("ca_test_url_custom", ""));
		// The EAB key itself is never sent, only whether it is set.
		j.put("eab_set", !cert.getProperty("eab_hmac", "").equals(""));
		j.put("auto", cert.getProperty("auto", "true").equals("true"));
		j.put("ari", !cert.getProperty("ari", "true").equals("false"));
		j.put("title", TlsForAcme.title(cert.getProperty("name", "")));
		j.put("ca_name", AcmeSettings.caName(cert));
		String ch = cert.getProperty("challenge", "http-01");
		j.put("challenge_words", ch.equals("http-01") ? "Through port 80 (http-01)" : ch.equals("tls-alpn-01") ? "Through port 443 (tls-alpn-01)" : "Through DNS: " + AcmeDns.wayWords(cert));
		long next = Long.parseLong(cert.getProperty("next_renewal", "0"));
		j.put("next_renewal", date(next));
		// How it renews, in words for the administrator.
		String days = cert.getProperty("renew_days", "").trim();
		j.put("by_hand", AcmeDns.byHand(cert));
		if (AcmeDns.byHand(cert)) {
			j.put("renew_words", "Not by itself: the DNS record is added by hand. When it is due, renew it by hand, or choose a DNS provider or a job (Change), which renew it by itself.");
		} else {
			j.put("renew_words", days.equals("") ? "By itself, when the authority suggests or a third of its life is left" : "By itself, " + days + " days before it ends");
		}
		if (!cert.getProperty("last_run_time", "").equals("")) {
			JSONObject lr = new JSONObject();
			lr.put("id", cert.getProperty("last_run_id", ""));
			lr.put("time", date(Long.parseLong(cert.getProperty("last_run_time", "0"))));
			lr.put("state", cert.getProperty("last_run_state", ""));
			lr.put("words", cert.getProperty("last_run_words", ""));
			j.put("last_run", lr);
		}
		long tested = Long.parseLong(cert.getProperty("test_ok_time", "0"));
		j.put("test_ok", date(tested));
		// Whether the settings still hash as those the last good test ran with.
		j.put("test_same", AcmeSettings.hash(cert).equals(cert.getProperty("test_ok_hash", "")));
		j.put("failures", Long.parseLong(cert.getProperty("failures", "0")));
		// red: the last orders failed; amber: not renewing by itself; ok otherwise.
		j.put("status", !cert.getProperty("failures", "0").equals("0") ? "red" : cert.getProperty("auto", "true").equals("true") ? "ok" : "amber");
		// The provider's own DNS fields (every dns_ key but the general ones): secret ones only as "set".
		JSONObject fields = new JSONObject();
		for (Object k : cert.keySet()) {
			String key = k.toString();
			if (!key.startsWith("dns_") || key.equals("dns_way") || key.equals("dns_provider") || key.equals("dns_auth") || key.equals("dns_job") || key.equals("dns_cleanup_job")) {
				continue;
			}
			String f = key.substring("dns_".length());
			fields.put(f, AcmeDns.secretAnywhere(f) ? "set" : cert.getProperty(key));
		}
		j.put("dns_fields", fields);
		return j;
	}

	static String domains(String s) throws Refused {
		String d = s.trim().toLowerCase().replaceAll("[\\s,;]+", ",").replaceAll("^,|,$", "");
		if (d.equals("")) {
			throw new Refused("domains", "Type the names the certificate is for, such as files.example.com. Each must reach this server from the internet.");
		}
		// A shallow shape check keeps obvious garbage out before it reaches an authority.
		String[] p = d.split(",");
		for (int x = 0; x < p.length; x++) {
			if (!p[x].matches("(\\*\\.)?[a-z0-9]([a-z0-9\\-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9\\-]*[a-z0-9])?)+|[0-9]+(\\.[0-9]+){3}|[0-9a-f:]+")) {
				throw new Refused("domains", p[x] + " is not a full host name (such as files.example.com).");
			}
		}
		return d;
	}

	/** The renewal settings a call carries, validated, laid over had (null when it is new). */
	static Properties settingsOf(Properties params, Properties had) throws Refused {
		Properties cert = had == null ? new Properties() : (Properties) had.clone();
		if (params.containsKey("domains")) {
			cert.put("domains", domains(params.getProperty("domains", "")));
		}
		// Omitted fields stay as they were; sent ones are overwritten, blank included.
		for (int x = 0; x < FIELDS.length; x++) {
			if (params.containsKey(FIELDS[x])) {
				cert.put(FIELDS[x], params.getProperty(FIELDS[x]).trim());
			}
		}
		if (params.containsKey("ca_url")) {
			cert.put("ca_url_custom", params.getProperty("ca_url").trim());
		}
		if (params.containsKey("ca_test_url")) {
			cert.put("ca_test_url_custom", params.getProperty("ca_test_url").trim());
		}
		if (params.containsKey("auto")) {
			cert.put("auto", params.getProperty("auto").equals("false") ? "false" : "true");
		}
		// A blank EAB key leaves a set key as it is.
		if (!params.getProperty("eab_hmac", "").equals("")) {
			cert.put("eab_hmac", params.getProperty("eab_hmac"));
		}
		// Only the selected provider's own fields, and only non-blank ones, are written.
		String provider = cert.getProperty("dns_provider", "");
		for (int i = 0; i < AcmeDns.FIELDS.length; i++) {
			if (AcmeDns.FIELDS[i][0].equals(provider)) {
				String k = "dns_" + AcmeDns.FIELDS[i][1];
				if (params.containsKey(k) && !params.getProperty(k).equals("")) {
					cert.put(k, params.getProperty(k));
				}
			}
		}
		if (!params.getProperty("dns_auth", "").trim().equals("") && !AcmeDns.auth(cert).equals(params.getProperty("dns_auth").trim())) {
			throw new Refused("dns_auth", "Choose how CrushMFT signs in to the DNS provider.");
		}
		if (cert.getProperty("challenge", "").equals("")) {
			cert.put("challenge", "http-01");
		}
		if (!cert.getProperty("challenge").matches("http-01|tls-alpn-01|dns-01")) {
			throw new Refused("challenge", "Choose port 80, port 443 or DNS.");
		}
		if (cert.getProperty("ca", "").equals("")) {
			cert.put("ca", "letsencrypt");
		}
		if (cert.getProperty("ca").equals("custom") && !cert.getProperty("ca_url_custom", "").startsWith("https://")) {
			throw new Refused("ca_url", "Type the authority's directory URL (https://…/directory).");
		}
		// An authority that stopped issuing is refused up front.
		String ended = AcmeSettings.retiredWhy(AcmeSettings.directories(cert)[0]);
		if (ended != null) {
			throw new Refused(cert.getProperty("ca").equals("custom") ? "ca_url" : "ca", ended + " Choose another authority under Show advanced.");
		}
		if (!cert.getProperty("email", "").equals("") && !cert.getProperty("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Refused("email", cert.getProperty("email") + " is not an email address.");
		}
		if (cert.getProperty("auto", "").equals("")) {
			cert.put("auto", "true");
		}
		// How the EAB key comes: typed, or made from an OAuth connection profile through Google's Public CA API.
		String eab = cert.getProperty("eab_way", "");
		if (!eab.equals("") && !eab.equals("typed") && !eab.equals("google_profile")) {
			throw new Refused("eab_way", "Choose how the EAB key comes.");
		}
		if (AcmeGoogleEab.on(cert)) {
			if (!AcmeGoogleEab.google(AcmeSettings.directories(cert)[0])) {
				throw new Refused("eab_way", "Google's Public CA API makes EAB keys for Google Trust Services only: choose it as the authority, or type the key.");
			}
			if (cert.getProperty("eab_oauth_profile", "").equals("")) {
				throw new Refused("eab_oauth_profile", "Choose the OAuth connection profile whose identity may make EAB keys in the project.");
			}
			if (!AcmeGoogleEab.project(cert.getProperty("eab_project", ""))) {
				throw new Refused("eab_project", "Type the Google Cloud project's id (such as my-project-123456) or its number.");
			}
		}
		return cert;
	}

	/**
	 * Starts an order (or its test). Only a full administrator may.
	 */
	static JSONObject start(Properties params, String site, String user) throws Exception {
		if (site.indexOf("(CONNECT)") < 0) {
			throw new Refused("access", "A certificate from an ACME authority is ordered by a full administrator.");
		}
		if (Common.dmz_mode) {
			throw new Refused("dmz", "A DMZ's certificates are ordered on its internal server.");
		}
		String name = params.getProperty("name", "").trim();
		Properties had = name.equals("") ? null : AcmeSettings.cert(name);
		if (!name.equals("") && TlsForAcme.passwords(name) == null) {
			throw new Refused("name", "There is no certificate called " + name + ".");
		}
		Properties cert = settingsOf(params, had); // a test needs the settings too: name, domains, a way

		if (!name.equals("")) {
			cert.put("name", name);
		}
		if (!params.containsKey("domains") && cert.getProperty("domains", "").equals("")) {
			throw new Refused("domains", "Type the names the certificate is for.");
		}

		for (AcmeRun run : AcmeRun.runs.values()) {
			if (run.state.equals("running") && !name.equals("") && run.name.equalsIgnoreCase(name)) {
				throw new Refused("running", "An order for " + name + " is running already: see its steps.");
			}
		}

		Properties opts = new Properties();

		// "use" is "server" when the server serves the challenge ports, which it then keeps for a while.
		if (params.getProperty("use", "").equals("server")) {
			opts.put("use", "server");
		}
		opts.put("ports", params.getProperty("ports", ""));
		opts.put("keep_window", params.getProperty("use", "").equals("server") ? "120": "0");

		if (params.getProperty("test_only", "").equals("true")) {
			opts.put("test_only", "true");
		}
		if (params.getProperty("skip_test", "").equals("true")) {
			// To order without the test, the administrator types the first name; it is logged and alerted.
			String first = AcmeOrder.names(cert)[0];
			if (!params.getProperty("confirm", "").trim().equalsIgnoreCase(first)) {
				throw new Refused("confirm", "To order without the test, type " + first + " exactly.");
			}
			opts.put("skip_test", "true");
			Log.log("SERVER", 0, "ACME: " + user + " ordered " + cert.getProperty("domains") + " WITHOUT the test (typed the first name).");
			TlsForAcme.alert("acme_test_skipped", user + " ordered a certificate for " + cert.getProperty("domains") + " from " + AcmeSettings.caName(cert) + " without the test first.", cert.getProperty("domains"));
		}

		AcmeRun run = AcmeOrder.start(cert, opts, site, user, false);
		JSONObject result = run.json();
		result.put("run", run.id);
		return result;
	}

	/** Saves a certificate's changed settings. */
	static JSONObject save(Properties params, String user) throws Exception {
		String name = params.getProperty("name", "").trim();
		if (name.equals("") && params.getProperty("notice_seen", "").equals("true")) {
			// The one-time notice was read: it is not sent again.
			if (AcmeSettings.root().remove("imported_notice") != null) {
				AcmeSettings.save("the notice about the LetsEncrypt plugin was read");
			}
			return new JSONObject();
		}
		Properties had = AcmeSettings.cert(name);
		if (had == null) {
			if (TlsForAcme.passwords(name) == null) {
				throw new Refused("name", "There is no certificate called " + name + ".");
			}
			if (!params.containsKey("domains")) {
				throw new Refused("name", name + " is not renewed by an authority yet: get it with Renew with Let's Encrypt.");
			}
		}
		Properties cert = settingsOf(params, had);
		cert.put("name", name);
		// New settings are planned afresh.
		cert.put("next_renewal", "0");
		cert.put("next_try", "0");
		AcmeOrder.remember(cert);
		Log.log("SERVER", 0, "ACME: " + user + " changed the ACME settings of " + name + (cert.getProperty("auto").equals("true") ? "" : " (not renewing by itself)") + ".");
		return certJson(cert);
	}

	/** Stops renewing a certificate; the certificate itself stays. */
	static JSONObject forget(Properties params, String user) throws Exception {
		Properties cert = AcmeSettings.cert(params.getProperty("name", ""));
		if (cert == null) {
			throw new Refused("name", "It is not renewed by an authority.");
		}
		AcmeSettings.certs().remove(cert);
		AcmeSettings.save("ACME settings of " + cert.getProperty("name") + " removed");
		Log.log("SERVER", 0, "ACME: " + user + " stopped " + cert.getProperty("name") + " being renewed by " + AcmeSettings.caName(cert) + ".");
		return new JSONObject();
	}

	/** Tells the authority to revoke a certificate (by its account, or by its own key when the account is not here); renewing it by itself stops too. */
	static JSONObject revoke(Properties params, String user) throws Exception {
		Properties cert = AcmeSettings.cert(params.getProperty("name", ""));
		if (cert == null) {
			throw new Refused("name", "It is not renewed by an authority.");
		}
		X509Certificate leaf = TlsForAcme.leaf(cert.getProperty("name"));
		if (leaf == null) {
			throw new Refused("name", "Its certificate could not be read.");
		}
		int reason = 0;
		try {
			reason = Integer.parseInt(params.getProperty("reason", "0"));
		}
		catch (Exception e) {
		}
		AcmeClient client = AcmeClient.open(AcmeSettings.directories(cert)[0], cert.getProperty("route", "auto"));
		Properties acct = null;
		Vector<Properties> av = AcmeSettings.accounts();
		for (int x = 0; x < av.size(); x++) {
			if (av.elementAt(x).getProperty("directory", "").equals(client.directory)) {
				acct = av.elementAt(x);
			}
		}
		if (acct != null) {
			client.revoke(AcmeSettings.accountKey(acct.getProperty("key")), acct.getProperty("url"), leaf, reason);
		}
		else {
			PrivateKey k = TlsForAcme.keyOf(cert.getProperty("name"), leaf);
			if (k == null) {
				throw new Refused("key", "No account at the authority and no private key for it here: it cannot be revoked from this server.");
			}
			client.revoke(new KeyPair(leaf.getPublicKey(), k), null, leaf, reason);
		}
		cert.put("auto", "false");
		AcmeOrder.remember(cert);

		Log.log("SERVER", 0, "ACME: " + user + " revoked " + cert.getProperty("name") + " (" + leaf.getSubjectX500Principal().getName() + ", reason " + reason + ").");
		TlsForAcme.alert("acme_revoked", user + " revoked the certificate " + cert.getProperty("name") + " for " + cert.getProperty("domains") + ".", cert.getProperty("domains"));
		JSONObject result = new JSONObject();
		result.put("words", "Revoked: browsers refuse it from now on. Get a new one now (Renew now); renewing by itself is off until then.");
		return result;
	}

	static JSONObject keyChange(Properties params, String user) throws Exception {
		Properties accountProps = AcmeSettings.accountById(params.getProperty("account", ""));
		if (accountProps == null) {
			throw new Refused("account", "There is no such account.");
		}
		KeyPair old = AcmeSettings.accountKey(accountProps.getProperty("key"));
		KeyPair fresh = AcmeSettings.newKey("ec256");
		AcmeClient client = AcmeClient.open(accountProps.getProperty("directory"), "auto");
		client.keyChange(old, fresh, accountProps.getProperty("url"));
		// The new key is stored before the account's settings are saved.
		AcmeSettings.putAccountKey(accountProps.getProperty("key"), fresh);
		accountProps.put("key_type", "EC P-256");
		accountProps.put("key_changed", "" + System.currentTimeMillis());
		AcmeSettings.save("an ACME account key changed");
		Log.log("SERVER", 0, "ACME: " + user + " changed the key of the account " + accountProps.getProperty("url") + ".");
		JSONObject result = new JSONObject();
		result.put("words", "The account has a new key. Its certificates stay as they are.");
		return result;
	}
}
