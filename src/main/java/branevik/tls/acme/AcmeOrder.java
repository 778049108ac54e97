package branevik.tls.acme;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.pki.CertExtensions;
import com.branevik.utils.pki.CsrBuilder;
import com.branevik.utils.pki.GeneralNames;

import branevik.handlers.Log;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;
import branevik.tls.TlsCertificates;
import branevik.tls.TlsChange;
import branevik.tls.TlsForAcme;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class AcmeOrder {
	static final long DAY = 86400000L;

	/** The names of a settings body, lowercase, in the order given. */
	public static String[] names(Properties c) {
		Vector<String> v = new Vector<String>();
		// Lowercased and split on commas and whitespace. Empty pieces and repeats are dropped,
		// keeping the first occurrence: " A.com, b.com a.com" gives [a.com, b.com].
		String[] p = c.getProperty("domains", "").toLowerCase().split("[,\\s]+");
		for (int x = 0; x < p.length; x++)
			if (!p[x].trim().equals("") && !v.contains(p[x].trim()))
				v.addElement(p[x].trim());
		return v.toArray(new String[0]);
	}

	/** Start an order in its own thread and return its run at once. In opts, skip_test=true skips
	 *  the test, test_only=true stops after the test, and use=server and ports say where the
	 *  certificate is put to use. */
	public static AcmeRun start(final Properties c, final Properties opts, final String site, final String user, final boolean automatic) {
		final AcmeRun run = new AcmeRun();
		run.name = c.getProperty("name", "");
		run.domains = c.getProperty("domains", "");
		run.ca_name = AcmeSettings.caName(c);
		run.title = (c.getProperty("name", "").equals("") ? "A new certificate" : TlsForAcme.title(c.getProperty("name"))) + " for " + run.domains.replace(",", ", ");
		run.user = user;
		run.automatic = automatic;
		String hash = AcmeSettings.hash(c);
		boolean skip = opts.getProperty("skip_test", "").equals("true");
		// DAY is a long, so 30 * DAY (2,592,000,000 ms) does not overflow int. A test counts only
		// for the same settings hash and within 30 days.
		boolean tested = hash.equals(c.getProperty("test_ok_hash", "")) && (System.currentTimeMillis() - Long.parseLong(c.getProperty("test_ok_time", "0"))) < 30 * DAY;
		// Only automatic runs may skip the test on the strength of the last real success. That
		// success must have had the same hash and no failure since.
		boolean worked = automatic && hash.equals(c.getProperty("real_ok_hash", "")) && c.getProperty("failures", "0").equals("0");
		// The test runs unless it is skipped by hand, passed recently, or the last renewal worked.
		// The skip message below uses the same order.
		final boolean test = !skip && !tested && !worked;

		// The fixed steps (dynamic ones are added as they're discovered).
		boolean dns = c.getProperty("challenge", "").startsWith("dns");
		run.add("check", "check/names", dns ? "The names" : "The names point here");
		run.add("check", "check/ready", dns ? "The DNS record" : "Ready to answer on");
		run.add("test", "test/account", "Test account");
		run.add("test", "test/prove", "Prove each name");
		run.add("test", "test/issued", "Test certificate issued and read");
		run.add("real", "real/account", "Account at " + run.ca_name);
		run.add("real", "real/prove", "Prove each name");
		run.add("real", "real/key", "New private key and request");
		run.add("real", "real/issued", "Certificate issued");
		run.add("real", "real/checked", "Checked");
		run.add("real", "real/saved", "Kept");
		run.add("use", "use/inuse", "In use");
		run.add("use", "use/renews", "Renews by itself");
		if (!test)
			run.skip("test", skip ? "Skipped: you typed that you know what you are doing."
					: worked ? "Not needed: the last renewal with these settings worked."
					: "Passed on " + new Date(Long.parseLong(c.getProperty("test_ok_time", "0"))) + " with these settings.");
		if (opts.getProperty("test_only", "").equals("true")) {
			run.skip("real", "Only the test was asked for.");
			run.skip("use", "Only the test was asked for.");
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				go(run, c, opts, site, user, test);
			}
		}, "ACME order " + run.id);
		// A daemon thread, so a running order does not keep the server process alive. The caller
		// follows the run it is given.
		t.setDaemon(true);
		t.start();
		return run;
	}

	static void go(AcmeRun run, Properties c, Properties opts, String site, String user, boolean test) {
		// Tracks the current step, so that a failure is reported against it.
		String step = "check/names";
		Vector<Object[]> placed = new Vector<Object[]>();
		try {
			String[] names = names(c);
			checkNames(run, c, names);
			step = "check/ready";
			checkReady(run, c, names);
			String[] dirs = AcmeSettings.directories(c);
			if (dirs[0].equals("")) throw new Exception("No directory URL for the authority: Show advanced, Authority.");

			// The test, at the test service when there is one, unless it passed before with these settings.
			if (test) {
				// A test service is used only when its URL is set and differs from the real one.
				boolean own = !dirs[1].equals("") && !dirs[1].equals(dirs[0]);
				step = "test/account";
				run.start(step);
				AcmeClient tc = AcmeClient.open(own ? dirs[1] : dirs[0], c.getProperty("route", "auto"));
				Object[] acc = AcmeSettings.account(tc, c.getProperty("email", ""), eab(c), own, run);
				run.ok(step, (own ? "At the test service" : "At the real service (it has no test service)") + " (" + tc.route + ")");

				step = "test/prove";
				AcmeClient.Order o = prove(run, "test", tc, acc, names, c, placed);

				step = "test/issued";
				run.start(step);
				// Without its own test service, no certificate is issued in the test. Its valid
				// authorizations are then found as "valid" by the real order's prove.
				if (own) {
					KeyPair dk = AcmeSettings.newKey(c.getProperty("key_type", "rsa2048"));
					X509Certificate[] chain = issue(run, tc, acc, o, dk, names);
					run.ok(step, "The test service issued it (" + chain.length + " certificate" + (chain.length == 1 ? "" : "s") + "); it is thrown away");
				} else run.done(step, "skipped", "The names are proven; the real order uses those proofs");
				// The hash is recorded so that a run within 30 days with the same settings skips
				// the test. remember stores nothing while the name is still empty.
				c.put("test_ok_hash", AcmeSettings.hash(c));
				c.put("test_ok_time", "" + System.currentTimeMillis());
				remember(c);
			}
			if (opts.getProperty("test_only", "").equals("true")) {
				run.finished("done", "The test passed: " + AcmeSettings.caName(c) + " can reach this server for "
						+ run.domains.replace(",", ", ") + ". The real certificate can be ordered now.");
				return;
			}

			// The real order, once the authority's limits allow it.
			step = "real/account";
			run.start(step);
			// Limits are checked before any account or order is made at the real service.
			String block = AcmeLimits.check(c, names);
			if (block != null) throw new SaidException(new AcmeWords.Said(block,
					"Wait until then. The test service has limits of its own, much higher.", "ACME-Testing-And-Limits#the-limits"));
			AcmeClient rc = AcmeClient.open(dirs[0], c.getProperty("route", "auto"));
			Object[] acc = AcmeSettings.account(rc, c.getProperty("email", ""), eab(c), false, run);
			run.ok(step, "Ready (" + (rc.route.equals("dmz") ? "through a DMZ" : rc.route.equals("proxy") ? "through the proxy" : "directly") + ")");

			step = "real/prove";
			AcmeClient.Order o = prove(run, "real", rc, acc, names, c, placed);

			step = "real/key";
			run.start(step);
			KeyPair dk = AcmeSettings.newKey(c.getProperty("key_type", "rsa2048"));
			run.ok(step, keyWords(dk));

			step = "real/issued";
			run.start(step);
			X509Certificate[] chain = issue(run, rc, acc, o, dk, names);
			// Counted as soon as the authority issues the certificate, so a certificate that then
			// fails check still counts.
			AcmeLimits.issued(c, names);
			run.ok(step, "Until " + new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(chain[0].getNotAfter()) + ", chain of " + chain.length);

			step = "real/checked";
			run.start(step);
			// It must pass before real/saved: a failing certificate is never kept.
			check(chain, dk, names);
			run.ok(step, "Names, dates, key and chain");

			step = "real/saved";
			run.start(step);
			// This is decided before keep, since keep may choose a new name. An existing keystore
			// under the name means this is a new version of it.
			boolean renewing = !c.getProperty("name", "").equals("") && TlsForAcme.passwords(c.getProperty("name")) != null;
			String name = TlsForAcme.keep(c.getProperty("name", ""), nameFor(names),
					AcmeSettings.caName(c) + ": " + String.join(", ", names), dk.getPrivate(), chain,
					"a certificate from " + AcmeSettings.caName(c) + " for " + String.join(", ", names), user);
			// The name goes back into the settings so later renewals write to the same keystore.
			// remember stores these settings only now that the name is set.
			c.put("name", name);
			run.name = name;
			remember(c);
			run.ok(step, renewing ? "As the new version of " + TlsForAcme.title(name) : "As " + name);

			step = "use/inuse";
			run.start(step);
			JSONObject used = use(run, c, opts, renewing, site, user);

			step = "use/renews";
			run.start(step);
			long next = nextRenewal(c, chain[0], rc);
			c.put("next_renewal", "" + next);
			c.put("real_ok_hash", AcmeSettings.hash(c));
			c.put("real_ok_time", "" + System.currentTimeMillis());
			// failures goes back to 0 only after every step has succeeded. Together with
			// real_ok_hash, this lets the next automatic run skip the test.
			c.put("failures", "0");
			c.put("last_error", "");
			remember(c);
			String around = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(new Date(next));
			// A DNS record added by hand cannot renew by itself: say so, and offer the ways out.
			if (!c.getProperty("auto", "true").equals("true"))
				run.ok(step, "Turned off: renew it by hand");
			else if (AcmeDns.byHand(c))
				run.done(step, "skipped", "Not by itself: the DNS record is added by hand. It is due around " + around + ": renew it by hand, or choose a DNS provider or a job (Change), which renew it by itself.");
			else
				run.ok(step, "Around " + around);

			// A "keep" entry means the change waits for Keep on the page.
			run.result = used;
			run.result.put("name", name);

			// An optional job runs once the certificate is kept; its failure is only logged.
			if (!c.getProperty("after_job", "").trim().equals("")) {
				Properties info = new Properties();
				info.put("acme_certificate", name);
				info.put("acme_domains", c.getProperty("domains", ""));
				info.put("acme_keystore_path", TlsForAcme.passwords(name)[0]);
				try {
					AcmeDns.runJob(c.getProperty("after_job"), "After a certificate renewal", info, false);
				} catch (Exception e) {
					Log.log("SERVER", 0, "ACME: after the renewal of " + name + ": " + e.getMessage());
				}
			}
			Log.log("SERVER", 0, "ACME: " + (run.automatic ? "renewed " : user + " got ") + name + " from " + AcmeSettings.caName(c) + " for " + String.join(", ", names) + ".");
			run.finished("done", (renewing ? "Renewed" : "Issued") + ": " + TlsForAcme.title(name) + ", until "
					+ new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(chain[0].getNotAfter()) + "."
					+ (used.get("keep") != null ? " The page loads again: press Keep to keep it." : ""));
		} catch (Throwable t) {
			// Say why in words a person can act on, and set the next try after a growing wait
			// (at most a day).
			AcmeWords.Said said = t instanceof SaidException ? ((SaidException) t).said
					: AcmeWords.of(t, run.step(step) == null ? step : run.step(step).label);
			// Expected stops are not logged with a stack trace.
			if (!(t instanceof SaidException) && !(t instanceof AcmeRun.Cancelled)) Log.log("SERVER", 1, t);
			Log.log("SERVER", 0, "ACME: " + run.title + " stopped at \"" + (run.step(step) == null ? step : run.step(step).label) + "\": " + said.words + (t instanceof AcmeClient.Problem ? " (" + ((AcmeClient.Problem) t).type + ": " + ((AcmeClient.Problem) t).all() + ")" : ""));
			// A cancel does not count as a failure. It leaves next_try unchanged and sends no
			// alert.
			if (!(t instanceof AcmeRun.Cancelled)) {
				// The count goes up first, so the wait below uses the new count. The wait is
				// min(24, 2 × failures) hours: 2 h after the first failure, 4 h after the second,
				// and 24 h from the twelfth on.
				c.put("failures", "" + (Integer.parseInt(c.getProperty("failures", "0")) + 1));
				c.put("last_error", said.words);
				c.put("next_try", "" + (System.currentTimeMillis() + Math.min(24, 2 * Integer.parseInt(c.getProperty("failures", "1"))) * 60 * 60 * 1000L));
				// A first order that never got a name is not stored.
				if (!c.getProperty("name", "").equals("")) remember(c);
				if (run.automatic) TlsForAcme.alert("acme_failed", "The renewal of " + run.title + " from "
						+ AcmeSettings.caName(c) + " failed: " + said.words + " " + said.next, c.getProperty("domains", ""));
			}
			run.done(step, "failed", said.words);
			run.fail(t instanceof AcmeRun.Cancelled ? AcmeWords.of(t, "") : said);
		} finally {
			// Whatever prove has not already taken away, usually only the proof of the name that
			// failed, is removed here on every outcome, success included.
			for (int x = 0; x < placed.size(); x++) unplace((Properties) placed.elementAt(x)[0], (Properties) placed.elementAt(x)[1]);
			// Always remember what happened, whichever way it went, so the page
			// can show details and the right button.
			c.put("last_run_id", run.id);
			c.put("last_run_time", "" + run.started);
			c.put("last_run_state", run.state);
			c.put("last_run_words", run.error != null ? String.valueOf(run.error.get("words")) : (run.result != null ? String.valueOf(run.result.get("words")) : ""));
			if (!c.getProperty("name", "").equals("")) remember(c);
		}
	}

	/** The words a step ASKED to stop on: they are the whole message, no diagnostics after them. */
	static class SaidException extends Exception {
		AcmeWords.Said said;

		SaidException(AcmeWords.Said said) {
			super(said.words);
			this.said = said;
		}
	}

	/**
	 * Synchronized because each order runs in its own thread over the shared list. A stored entry
	 * is refilled in place, so whoever holds it sees the new values.
	 */
	static synchronized void remember(Properties c) {
		if (c.getProperty("name", "").equals("")) return;
		Vector<Properties> v = AcmeSettings.certs();
		Properties had = AcmeSettings.cert(c.getProperty("name"));
		if (had == null) v.addElement(c);
		else if (had != c) {
			had.clear();
			had.putAll(c);
		}
		AcmeSettings.save("the ACME settings of " + c.getProperty("name"));
	}

	/** A name for the keystore: the first name, simplified, and made unique. */
	static String nameFor(String[] names) {
		// The names are lowercase already, so [a-z0-9] keeps letters and digits. For example,
		// "*.shop.example.com" becomes "letsencrypt-wildcard-shop-example-com". It is cut to 56
		// characters, then "-2", "-3", … are tried until no keystore has the name.
		String base = "letsencrypt-" + names[0].replace("*.", "wildcard.").replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
		if (base.length() > 56) base = base.substring(0, 56);
		String name = base;
		for (int x = 2; TlsForAcme.passwords(name) != null; x++) name = base + "-" + x;
		return name;
	}

	static String keyWords(KeyPair k) {
		if (k.getPublic() instanceof RSAKey)
			return "RSA " + ((RSAKey) k.getPublic()).getModulus().bitLength();
		// Any key that is not RSA is read as EC. For example, a 256-bit field gives "EC P-256".
		return "EC P-" + ((ECKey) k.getPublic()).getParams().getCurve().getField().getFieldSize();
	}

	static AcmeSettings.Eab eab(Properties c) {
		// With Google the key ID and key are minted from the directory; otherwise they are the
		// ones typed in the settings.
		if (AcmeGoogleEab.on(c)) return client -> AcmeGoogleEab.mint(c, client.directory);
		String kid = eabKid(c), hmac = eabHmac(c);
		// The typed key ID and key are read once, when eab is called. Google's are minted only
		// when the account step asks, from that client's directory.
		return client -> new String[] { kid, hmac, "" };
	}

	static String eabKid(Properties c) {
		return c.getProperty("eab_kid", "").trim();
	}

	static String eabHmac(Properties c) {
		String e = c.getProperty("eab_hmac", "");
		// The key is stored encoded and decoded only when one is set.
		return e.equals("") ? "" : ServerStatus.thisObj.common_code.decode_pass(e);
	}

	/** A name with no dot, or under a reserved private suffix, is not public. */
	static boolean local(String n) {
		// Only the last label is matched. For example, "printer.corp" and "localhost" are not
		// public, but "corp.example.com" is. IPv6 addresses have no dot, which is why callers test
		// for addresses first.
		return n.indexOf('.') < 0 || n.matches(".*\\.(local|localhost|internal|lan|home|corp|invalid|test|example)$");
	}

	static void checkNames(AcmeRun run, Properties c, String[] names) throws Exception {
		run.start("check/names");
		if (names.length == 0) throw new SaidException(new AcmeWords.Said("No names: type the names the certificate is for.", "", "ACME-Lets-Encrypt"));
		if (names.length > 100) throw new SaidException(new AcmeWords.Said("At most 100 names go in one certificate.", "Split them over several certificates.", "ACME-Troubleshooting#rejected-name"));
		String challenge = c.getProperty("challenge", "http-01");
		String said = "";
		for (int x = 0; x < names.length; x++) {
			String n = names[x];
			run.check();
			AcmeRun.Step s = run.sub("check/names", n);
			// Four dot-separated digit groups, or any colon, count as an address. The digit values
			// are not range-checked.
			boolean ip = n.matches("[0-9]+(\\.[0-9]+){3}") || n.indexOf(':') >= 0;
			// The wildcard and address checks come before the public-name check, so each gets its
			// own advice.
			if (n.startsWith("*.") && !challenge.startsWith("dns"))
				throw new SaidException(new AcmeWords.Said(n + " is a wildcard: authorities prove those only through DNS.", "Choose Through DNS.", "ACME-DNS#wildcards"));
			if (ip && challenge.startsWith("dns"))
				throw new SaidException(new AcmeWords.Said(n + " is an address: it cannot be proven through DNS.", "Choose port 80 or port 443 for it.", "ACME-Troubleshooting#rejected-name"));
			// Names, not addresses: authorities issue nothing for private names (the
			// reserved domains behind them, e.g. corp/internal/home). The exception
			// is an address, which is proven rather than named.
			if (!ip && local(n.replace("*.", "")))
				throw new SaidException(new AcmeWords.Said(n + " is not a public name: authorities do not issue for it.", "Use the name people use from the internet.", "ACME-Troubleshooting#rejected-name"));
			// Where a name points. A name that does not point anywhere yet stops here,
			// before anything is ordered.
			String way = "";
			if (!challenge.startsWith("dns") && !ip) {
				try {
					String[] a = AcmeDnsWire.addresses(n);
					String list = "";
					boolean v6 = false;
					for (int i = 0; i < a.length; i++) {
						list += (list.equals("") ? "" : ", ") + a[i];
						if (a[i].indexOf(':') >= 0) v6 = true;
					}
					// IPv6 only warns: the name still resolves. A lookup that fails stops the run
					// before anything is ordered.
					s.state = v6 ? "warn" : "ok";
					s.detail = "\u2192 " + list + (v6 ? " (IPv6 too: the authority tries it first, so it must reach this server as well)" : "");
					way = " \u2192 " + list;
					said += (said.equals("") ? "" : "; ") + n + way;
				} catch (Exception e) {
					s.state = "failed";
					throw new SaidException(new AcmeWords.Said(n + " does not point anywhere yet (no DNS record).",
							"Add an A record for " + n + " with your public address, then try again.",
							"ACME-Troubleshooting#no-dns-record"));
				}
				s.ended = System.currentTimeMillis();
			} else {
				s.state = "ok";
				s.detail = ip ? "an address" : "proven by DNS";
				s.ended = System.currentTimeMillis();
			}
		}
		String caa = AcmeDns.caaWords(names, c);
		run.ok("check/names", (said.equals("") ? names.length + " name" + (names.length == 1 ? "" : "s") : said) + (caa.equals("") ? "" : ". " + caa));
	}

	static void checkReady(AcmeRun run, Properties c, String[] names) throws Exception {
		run.start("check/ready");
		// The Google EAB setup is checked before anything is ordered.
		if (AcmeGoogleEab.on(c)) AcmeGoogleEab.precheck(c, null);
		String challenge = c.getProperty("challenge", "http-01");
		if (challenge.startsWith("dns")) {
			// Through DNS: say which way the record is set, then check that way.
			run.ok("check/ready", AcmeDns.wayWords(c));
			AcmeDns.precheck(c, run);
			return;
		}
		// Every server and DMZ that can answer the proof for this challenge.
		String port = challenge.equals("http-01") ? "80" : "443";
		Vector<String[]> places = AcmeTargets.places(challenge);
		if (places.isEmpty()) throw new SaidException(new AcmeWords.Said(challenge.equals("http-01")
				? "This server has no HTTP port (and no DMZ with one), so nothing can answer port 80's proof."
				: "This server has no HTTPS port (and no DMZ with one), so nothing can answer port 443's proof.",
				challenge.equals("http-01")
				? "Add an HTTP port in IP / Servers (it may be any number: the router forwards 80 to it), or choose port 443."
				: "Add an HTTPS port, or choose port 80.",
				"ACME-Ports-And-Forwarding"));
		// A probe proof is put on every server and DMZ, fetched by this server itself, then
		// taken away again.
		String token = "crushmft-probe-" + Long.toString(System.nanoTime(), 36), self = null;
		Properties p = new Properties();
		p.put("action", "add");
		p.put("kind", challenge.equals("http-01") ? "http" : "alpn");
		p.put("token", token);
		p.put("name", token + ".acme.invalid");
		p.put("value", "probe." + token);
		Vector<String[]> told = AcmeChallenges.publish(p, 8000);
		self = AcmeTargets.selfTest(challenge, token);
		// The probe is taken away before the results are read, so it is not left in place when the
		// self-test fails.
		p.put("action", "remove");
		AcmeChallenges.publish(p, 3000);
		String where = "";
		for (int x = 0; x < places.size(); x++) where += (where.equals("") ? "" : ", ") + places.elementAt(x)[0] + (places.elementAt(x)[1].equals("") ? "" : " on " + places.elementAt(x)[1]);
		String not = "";
		for (int x = 0; x < told.size(); x++) {
			AcmeRun.Step s = run.sub("check/ready", told.elementAt(x)[0]);
			s.state = told.elementAt(x)[1].equals("ok") ? "ok" : "warn";
			s.detail = told.elementAt(x)[1].equals("ok") ? "will answer" : told.elementAt(x)[1];
			s.ended = System.currentTimeMillis();
			if (!told.elementAt(x)[1].equals("ok")) not += (not.equals("") ? "" : "; ") + told.elementAt(x)[0] + ": " + told.elementAt(x)[1];
		}
		// Only this server's own fetch is fatal. Servers or DMZs that are not ready only warn,
		// since the internet needs to reach just one of them.
		if (self != null) throw new SaidException(new AcmeWords.Said("This server could not answer its own test of the proof: " + self, "See the server log; the port may be stopped.", "ACME-Troubleshooting"));
		if (!not.equals("")) {
			run.done("check/ready", "warn", where + ". Not ready: " + not);
		} else
			run.ok("check/ready", where + ". The internet's port " + port + " must reach one of them.");
	}

	/** Order the names and prove each one, one authorization at a time, keeping in 'placed'
	 *  what was published; return the order ready to finalize. */
	static AcmeClient.Order prove(AcmeRun run, String phase, AcmeClient client, Object[] acc, String[] names, Properties c, Vector<Object[]> placed) throws Exception {
		String id = phase + "/prove";
		run.start(id);
		KeyPair akp = (KeyPair) acc[1];
		String kid = ((Properties) acc[0]).getProperty("url");
		AcmeClient.Order o = client.order(akp, kid, names, c.getProperty("profile", ""));
		Vector<String> authz = o.authorizations();
		// dns-persist-01 when the DNS way is a record kept in place; otherwise the chosen challenge.
		String challenge = c.getProperty("dns_way", "").equals("persist") && c.getProperty("challenge", "").startsWith("dns")
				? "dns-persist-01" : c.getProperty("challenge", "http-01");
		int proven = 0;
		for (int x = 0; x < authz.size(); x++) {
			run.check();
			JSONObject a = client.get(akp, kid, authz.elementAt(x));
			Object ido = a.get("identifier");
			// The authority's identifier is preferred. Without one, the name at the same position
			// is used, with the position capped at the last name.
			String ident = ido instanceof JSONObject ? String.valueOf(((JSONObject) ido).get("value")) : names[Math.min(x, names.length - 1)];
			// The authority names a wildcard authorization by its base name with wildcard=true.
			// The "*." is put back so the step and the DNS record refer to the name that was asked
			// for.
			if (Boolean.TRUE.equals(a.get("wildcard")) && !ident.startsWith("*."))
				ident = "*." + ident;
			AcmeRun.Step s = run.sub(id, ident);
			if ("valid".equals(a.get("status"))) {
				// Already proven (authorities keep authorizations for a while): nothing to prove,
				// nothing to take away.
				s.state = "ok";
				s.detail = "Proven before (the authority keeps it a while)";
				s.ended = System.currentTimeMillis();
				proven++;
				continue;
			}
			JSONObject ch = null;
			Object chs = a.get("challenges");
			if (chs instanceof JSONArray)
				for (Object co : (JSONArray) chs)
					if (co instanceof JSONObject && challenge.equals(((JSONObject) co).get("type"))) ch = (JSONObject) co;
			if (ch == null) throw new SaidException(new AcmeWords.Said("The authority does not offer " + challenge + " for " + ident + ".", "Choose another way to prove it.", "ACME-Troubleshooting#way-not-offered"));

			String token = String.valueOf(ch.get("token"));
			String keyAuth = AcmeJws.keyAuthorization(token, akp.getPublic());
			Properties proof = new Properties();
			proof.put("action", "add");
			// An HTTP proof is looked up by token, a TLS-ALPN proof by name.
			if (challenge.equals("http-01")) { proof.put("kind", "http"); proof.put("token", token); proof.put("value", keyAuth); }
			else if (challenge.equals("tls-alpn-01")) { proof.put("kind", "alpn"); proof.put("name", ident); proof.put("value", keyAuth); }
			if (!proof.getProperty("kind", "").equals("")) {
				s.detail = "Putting the proof on every server and DMZ";
				AcmeChallenges.publish(proof, 8000);
				// It is recorded right after publishing, so a failure while polling still has it
				// removed by the finally block in go.
				placed.addElement(new Object[] { proof, c });
			} else if (challenge.equals("dns-01")) {
				// The record is taken away again once the name is proven.
				s.detail = "Setting the DNS record";
				Properties rec = AcmeDns.put(run, c, ident, AcmeJws.dnsValue(keyAuth));
				placed.addElement(new Object[] { rec, c });
			} else if (challenge.equals("dns-persist-01")) {
				// Nothing to put and nothing to take away: the record is set once and stays.
				s.detail = "Looking for the record set once";
				// A persistent record is never placed, so it is never taken away.
				AcmeDns.persist(run, c, ident, kid, ch);
			}

			// Ask the authority to check, then poll the authorization for up to 2 minutes.
			s.detail = "Asking " + AcmeSettings.caName(c) + " to check";
			client.respond(akp, kid, String.valueOf(ch.get("url")));
			long t0 = System.currentTimeMillis();
			while (true) {
				run.check();
				// The first poll waits 1.5 s too. With the 2-minute cap that is about 80 polls.
				Thread.sleep(1500);
				JSONObject now = client.get(akp, kid, authz.elementAt(x));
				String st = String.valueOf(now.get("status"));
				s.detail = AcmeSettings.caName(c) + " is checking… " + ((System.currentTimeMillis() - t0) / 1000) + " s";
				if (st.equals("valid")) {
					s.state = "ok";
					// Which address the authority reached, when it says so.
					s.detail = "Proven" + validatedFrom(now, challenge);
					s.ended = System.currentTimeMillis();
					proven++;
					break;
				}
				if (st.equals("invalid") || System.currentTimeMillis() - t0 > 120000) {
					// A timeout is reported like a refusal.
					String type = "", detail = st.equals("invalid") ? "invalid" : "no answer from the authority in 2 minutes";
					Object chs2 = now.get("challenges");
					if (chs2 instanceof JSONArray)
						for (Object co : (JSONArray) chs2)
							if (co instanceof JSONObject && challenge.equals(((JSONObject) co).get("type")) && ((JSONObject) co).get("error") instanceof JSONObject) {
								JSONObject err = (JSONObject) ((JSONObject) co).get("error");
								type = String.valueOf(err.get("type"));
								detail = String.valueOf(err.get("detail"));
							}
					// Failed validations are counted against the authority's limits.
					AcmeLimits.failed(ident);
					s.state = "failed";
					s.detail = detail;
					s.ended = System.currentTimeMillis();
					Log.log("SERVER", 0, "ACME: " + ident + " was not proven (" + challenge + "): " + type + " " + detail);
					throw new SaidException(AcmeWords.explain(type, detail, ident, challenge, c.getProperty("public_port_target", ""), AcmeTargets.words(challenge)));
				}
			}
			// The proof placed for this name is taken away as soon as it is proven.
			if ((!proof.getProperty("kind", "").equals("") || challenge.equals("dns-01")) && !placed.isEmpty()) {
				Object[] last = placed.lastElement();
				unplace((Properties) last[0], (Properties) last[1]);
				placed.removeElement(last);
			}
		}
		// Counts authorizations that were valid already as well as those proven now.
		run.ok(id, proven + " of " + authz.size() + " proven");
		return o;
	}

	/** The address the authority says it reached, from the validation record of this
	 *  challenge; empty when none is given. */
	static String validatedFrom(JSONObject authz, String challenge) {
		try {
			Object chs = authz.get("challenges");
			if (chs instanceof JSONArray)
				for (Object co : (JSONArray) chs)
					if (co instanceof JSONObject && challenge.equals(((JSONObject) co).get("type"))) {
						Object vr = ((JSONObject) co).get("validationRecord");
						// Only the first validation record is read.
						if (vr instanceof JSONArray && ((JSONArray) vr).size() > 0) {
							Object r = ((JSONArray) vr).get(0);
							Object a = r instanceof JSONObject ? ((JSONObject) r).get("addressUsed") : null;
							if (a != null && !String.valueOf(a).trim().equals(""))
								return " (the authority reached " + a + ")";
						}
					}
		} catch (Exception e) {
		}
		return "";
	}

	static void unplace(Properties proof, Properties c) {
		try {
			// DNS records are cleared through the DNS way; other proofs are removed from
			// every server and DMZ.
			if (proof.getProperty("kind", "").equals("dns"))
				AcmeDns.clear(c, proof);
			else {
				// The remove goes out on a copy, so the stored proof keeps "add".
				Properties p = (Properties) proof.clone();
				p.put("action", "remove");
				AcmeChallenges.publish(p, 3000);
			}
		} catch (Throwable t) {
			// Failing to take a proof back is logged but never fails the run.
			Log.log("SERVER", 1, "ACME: a proof could not be taken back: " + t);
		}
	}

	/** The request: the subject is CN of the first name that is not a wildcard and fits in 64
	 *  characters (empty when there is none), and every name goes in the subject alternative names. */
	static byte[] csr(KeyPair k, String[] names) throws Exception {
		String cn = "";
		// A CN may hold at most 64 characters. For example, ["*.a.com", "a.com"] gives CN=a.com.
		for (int x = 0; x < names.length && cn.equals(""); x++)
			if (!names[x].startsWith("*.") && names[x].length() <= 64) cn = names[x];
		// With no such name, the subject is an empty DER sequence.
		byte[] subject = cn.equals("") ? new byte[] {0x30, 0} : new X500Principal("CN=" + cn).getEncoded();
		CsrBuilder b = new CsrBuilder(subject, k.getPublic());
		byte[][] gn = new byte[names.length][];
		for (int x = 0; x < names.length; x++)
			gn[x] = names[x].matches("[0-9]+(\\.[0-9]+){3}") || names[x].indexOf(':') >= 0 ? GeneralNames.ip(names[x]) : GeneralNames.dns(names[x]);
		b.addExtension("2.5.29.17", false, CertExtensions.subjectAltName(gn));
		// Curves of 384 bits or more are signed with SHA-384; other EC keys and RSA keys use
		// SHA-256.
		String alg = k.getPrivate().getAlgorithm().equals("EC") ? (((ECKey) k.getPublic()).getParams().getCurve().getField().getFieldSize() >= 384 ? "SHA384withECDSA" : "SHA256withECDSA") : "SHA256withRSA";
		return b.sign(k.getPrivate(), alg);
	}

	/** Finalize (waiting for the order when it is still being checked), then fetch the chain. */
	static X509Certificate[] issue(AcmeRun run, AcmeClient client, Object[] acc, AcmeClient.Order o, KeyPair dk, String[] names) throws Exception {
		KeyPair akp = (KeyPair) acc[1];
		String kid = ((Properties) acc[0]).getProperty("url");
		client.refresh(akp, kid, o);
		long t0 = System.currentTimeMillis();
		// Waits up to 30 s, polling each second, while authorizations are still settling.
		while (o.status().equals("pending") && System.currentTimeMillis() - t0 < 30000) {
			Thread.sleep(1000);
			client.refresh(akp, kid, o);
		}
		if (!o.status().equals("ready") && !o.status().equals("valid"))
			throw new Exception("The order is " + o.status() + ", not ready to be issued.");
		// An order that is already valid is not finalized again.
		if (o.status().equals("ready")) client.finalizeOrder(akp, kid, o, csr(dk, names));
		t0 = System.currentTimeMillis();
		while (!o.status().equals("valid")) {
			run.check();
			if (o.status().equals("invalid"))
				throw new Exception("The authority refused to issue it: " + o.json.toJSONString());
			if (System.currentTimeMillis() - t0 > 120000) throw new Exception("The authority did not issue it within 2 minutes.");
			run.detail("Waiting for " + o.status() + "… " + ((System.currentTimeMillis() - t0) / 1000) + " s");
			Thread.sleep(1500);
			client.refresh(akp, kid, o);
		}
		Object url = o.json.get("certificate");
		if (url == null) throw new Exception("The authority issued it but gave no address to fetch it.");
		return client.download(akp, kid, url.toString(), new Vector<>());
	}

	/** Before the certificate is kept: it is for the key we made, the names we asked for are on it,
	 *  and it is still valid two minutes from now. A certificate that fails here is never kept. */
	static void check(X509Certificate[] chain, KeyPair dk, String[] names) throws Exception {
		if (!Arrays.equals(chain[0].getPublicKey().getEncoded(), dk.getPublic().getEncoded()))
			throw new Exception("The certificate the authority sent is not for the key made for it.");
		// The certificate must still be valid 2 minutes from now, not merely now.
		chain[0].checkValidity(new Date(System.currentTimeMillis() + 120000));
		Vector<String> have = TlsCertificates.dnsNames(chain[0]);
		for (int x = 0; x < names.length; x++)
			if (!have.contains(names[x]) && !hasIp(chain[0], names[x])) throw new Exception("The certificate does not hold " + names[x] + ".");
	}

	/** Whether an address name is among the certificate's IP subject alternative names. */
	private static boolean hasIp(X509Certificate cert, String n) throws Exception {
		if (!n.matches("[0-9]+(\\.[0-9]+){3}") && n.indexOf(':') < 0) return false;
		Collection<List<?>> sans = cert.getSubjectAlternativeNames();
		if (sans == null) return false;
		for (List<?> san : sans)
			if (Integer.valueOf(7).equals(san.get(0)) && InetAddress.getByName(String.valueOf(san.get(1))).equals(InetAddress.getByName(n))) return true;
		return false;
	}

	/** The certificate is put to use: as the server's own certificate and on the named ports;
	 *  on a renewal, each port serving it is waited for until it serves the new one. */
	static JSONObject use(AcmeRun run, Properties c, Properties opts, boolean renewing, String site, String user) throws Exception {
		JSONObject out = new JSONObject();
		String name = c.getProperty("name");
		String[] pw = TlsForAcme.passwords(name);
		String what = TlsForAcme.title(name);
		String done = "";
		int keep = 0;
		try {
			// A missing or malformed keep_window means 0.
			keep = Integer.parseInt(opts.getProperty("keep_window", "0"));
		} catch (Exception e) {
		}
		if (opts.getProperty("use", "").equals("server")) {
			AcmeRun.Step s = run.sub("use/inuse", "The server's certificate");
			JSONObject r = TlsChange.apply("server", pw[0], pw[1], pw[2], "the server's certificate set to " + what, site, user, keep);
			s.state = "ok";
			s.detail = "Served and checked";
			s.ended = System.currentTimeMillis();
			if (r.get("keep") != null) {
				out.put("keep", r.get("keep"));
				out.put("seconds", r.get("seconds"));
			}
			done += "the server's certificate";
		}
		String[] ports = opts.getProperty("ports", "").split(",");
		for (int x = 0; x < ports.length; x++) {
			if (ports[x].trim().equals("")) continue;
			AcmeRun.Step s = run.sub("use/inuse", "Port " + ports[x].trim());
			// Ports get no keep window: only the server's certificate can offer Keep.
			TlsChange.apply(ports[x].trim(), pw[0], pw[1], pw[2], "a port set to " + what, site, user, 0);
			s.state = "ok";
			s.detail = "Served and checked";
			s.ended = System.currentTimeMillis();
			done += (done.equals("") ? "" : ", ") + "port " + ports[x].trim();
		}
		if (renewing) {
			// The ports take up the renewed keystore when the keystore watch looks at it: ask it
			// to look soon.
			TlsKeystoreWatch.soon();
			// Wait, up to 90 s for each, until every port serving this certificate serves the new one.
			Vector<Properties> serving = TlsForAcme.portsServing(name);
			HashSet<String> want = TlsForAcme.fingerprints(name);
			for (int x = 0; x < serving.size(); x++) {
				Properties p = serving.elementAt(x);
				AcmeRun.Step s = run.sub("use/inuse", TlsCertificates.portWords(p.getProperty("type"), p.getProperty("ip"), p.getProperty("port")));
				long t0 = System.currentTimeMillis();
				boolean ok = false;
				// Each port gets up to 90 s, probed every 3 s. A port that has not taken it up
				// only warns.
				while (System.currentTimeMillis() - t0 < 90000 && !ok) {
					s.detail = "Waiting for the port to take it… " + ((System.currentTimeMillis() - t0) / 1000) + " s";
					ok = want.contains(TlsForAcme.probe(p).getProperty("fingerprint", ""));
					if (!ok) Thread.sleep(3000);
				}
				s.state = ok ? "ok" : "warn";
				s.detail = ok ? "Serves it" : "Still serves the version before: it takes it up once the keystore watch has checked it";
				s.ended = System.currentTimeMillis();
			}
			if (done.equals("")) done = serving.isEmpty() ? "nothing yet (choose where in Where used)"
					: serving.size() + " port" + (serving.size() == 1 ? "" : "s") + ", and the DMZs that serve it";
		}
		run.ok("use/inuse", done.equals("") ? "Not in use yet: “Use it on…” puts it on a port" : done);
		out.put("used", done);
		return out;
	}

	/** When the next renewal is due: a third of the lifetime before the end, or renew_days before
	 *  it when set. When the authority gives an ARI window, a random moment in it is chosen
	 *  instead, but no later than renew_days when that is set. */
	static long nextRenewal(Properties c, X509Certificate leaf, AcmeClient client) {
		long end = leaf.getNotAfter().getTime();
		long life = end - leaf.getNotBefore().getTime();
		// For example, a 90-day certificate is renewed 30 days before its end, at day 60.
		long by = end - life / 3;
		// A configured number of days replaces the rule of thirds.
		boolean days = false;
		try {
			int d = Integer.parseInt(c.getProperty("renew_days", "").trim());
			// A blank, malformed, zero or negative renew_days keeps the rule of thirds. For
			// example, 20 means 20 days before the end.
			if (d > 0) { by = end - d * DAY; days = true; }
		} catch (Exception e) {}
		if (!c.getProperty("ari", "true").equals("false") && client != null) {
			long[] w = client.renewalWindow(leaf);
			// Only a window whose end comes after its start is used.
			if (w != null && w[1] > w[0]) {
				// Both ends of the window are remembered.
				c.put("ari_start", "" + w[0]);
				c.put("ari_end", "" + w[1]);
				// A random moment in the window.
				long ari = w[0] + (long) ((w[1] - w[0]) * Math.random());
				// With renew_days set, the earlier of the two is used.
				return days ? Math.min(ari, by) : ari;
			}
		}
		return by;
	}

}
