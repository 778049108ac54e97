/*
 * Serves the AS4 admin commands: run maps a command name to a handler, and each handler reads or
 * rewrites the station and partner agreements kept in ServerStatus.server_settings and answers
 * with an As2V2Json string, errors included. Reads go through station() and partners(), which
 * return clones, so checks and edits leave the live settings alone until a save puts a whole new
 * object back and calls save_server_settings. The saves and the delete hold LOCK, so their
 * read-modify-write steps cannot interleave. getConfig and listMessages also read the message
 * store on disk, where the pull, sent and failed folders hold one meta.properties per message.
 */
package branevik.server.as4;

import branevik.handlers.Log;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.server.As4Hook;
import branevik.server.ServerStatus;
import branevik.server.as2v2.As2V2Delivery;
import branevik.server.as2v2.As2V2Json;
import branevik.server.as2v2.As2V2Keys;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Stream;

/** The AS4 admin JSON commands. The settings and the partner list live in
    ServerStatus.server_settings (the keys as4_enabled, as4_path,
    as4_store_path, as4_station and as4_partners). */
public final class As4Admin {
	private As4Admin() {
	}

	/**
	 * A Throwable from any handler is logged under the command name and turned into an error JSON
	 * carrying the exception's simple class name and message, so the admin caller gets a string
	 * back rather than an exception.
	 */
	public static String run(String command, Properties request, String admin_user) {
		try {
			return switch (command) {
				case "as4_getConfig" -> getConfig();
				case "as4_saveStation" -> saveStation(request, admin_user);
				case "as4_savePartner" -> savePartner(request, admin_user);
				case "as4_deletePartner" -> deletePartner(request, admin_user);
				case "as4_listMessages" -> listMessages(request);
				case "as4_testSend" -> testSend(request, admin_user);
				default -> As2V2Json.error("unknown AS4 command " + command);
			};
		} catch (Throwable t) {
			Log.log("AS4", 0, "AS4 admin command " + command + " failed: " + t);
			return As2V2Json.error("the AS4 command failed: " + t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage()));
		}
	}

	/* secrets are only ever returned masked */
	static final String MASK = "********";

	static String getConfig() {
		Properties ss = ServerStatus.server_settings;
		Properties station = station();
		Vector partners = partners();
		As2V2Json j = new As2V2Json().put("result", "ok");
		j.put("enabled", ServerStatus.BG("as4_enabled"));
		j.put("status", As4Hook.status());
		j.put("fips", ServerStatus.BG("fips140"));
		Properties settings = new Properties();
		// Only these keys are reported, each with "" when unset, so the client sees every setting
		// even when it has never been saved.
		for (String k : new String[] { "as4_enabled", "as4_path", "as4_store_path", "as4_read_timeout_secs",
				"as4_min_rate_bps", "as4_duplicate_days", "as4_pull_max_mb", "as4_trusted_forwarders" })
			settings.put(k, ss.getProperty(k, ""));
		j.put("settings", settings);
		j.put("station", masked(station));
		j.put("station_problems", stationProblems(station));
		j.put("station_profile", profile(station));
		Vector out = new Vector();
		// Each agreement is cut down to PARTNER_KEYS and sent with its blocking problems and
		// non-blocking warnings, so secrets or extra keys stored on a partner are not echoed back.
		for (Object o : partners) {
			Properties p = (Properties) ((Properties) o).clone();
			As2V2Json pj = new As2V2Json();
			for (String k : PARTNER_KEYS)
				pj.put(k, p.getProperty(k, ""));
			pj.put("problems", partnerProblems(p, station));
			pj.put("warnings", partnerWarnings(p));
			out.addElement(pj);
		}
		j.put("partners", out);
		j.put("waiting", count(store().resolve("pull")));
		return j.toString();
	}

	/** The AS4 edition of the station, named from its signing key's algorithm. */
	static String profile(Properties station) {
		try {
			// Any failure while loading the signing key, including a station with no keystore,
			// yields "" so the config view still renders.
			As2V2Keys.Entry e = new As2V2Keys().load(station);
			String a = e.key.getAlgorithm();
			// Both algorithm names are accepted for an Ed25519 key; any name other than these and
			// "EC" gets the RSA label.
			if (a.equals("EdDSA") || a.equals("Ed25519"))
				return "eDelivery AS4 2.0, EdDSA (Ed25519 signatures)";
			if (a.equals("EC"))
				return "eDelivery AS4 2.0, ECDSA (P-256)";
			return "eDelivery AS4 1.x (RSA)";
		} catch (Throwable t) {
			return "";
		}
	}

	/** What stands between the station and the wire. Loads the keys with the
	    real loader, so a key that cannot be loaded shows up here. */
	static Vector stationProblems(Properties station) {
		Vector v = new Vector();
		// Each problem is a plain sentence; none of them stops the others from being checked.
		if (station.getProperty("party_id", "").trim().equals(""))
			v.addElement("The station has no party id.");
		if (station.getProperty("keystore_path", "").trim().equals(""))
			v.addElement("The station has no keystore.");
		else {
			As2V2Keys keys = new As2V2Keys();
			try {
				As2V2Keys.Entry sign = keys.load(station);
				String a = sign.key.getAlgorithm();
				if (a.equals("XDH") || a.equals("X25519"))
					v.addElement("The signing key (alias) is an X25519 key, which cannot sign: name the Ed25519 key there and the X25519 key as the decryption key.");
				// A separate decryption key is loaded with the same loader from the station
				// settings returned by As4Service.prefixed for "decryption_", so a bad decryption
				// keystore is reported here too.
				boolean own = !station.getProperty("decryption_keystore_path", "").trim().equals("");
				if (own)
					keys.load(As4Service.prefixed(station, "decryption_"));
				else if (a.equals("EdDSA") || a.equals("Ed25519"))
					v.addElement("An Ed25519 station needs a decryption key (X25519) as well: Ed25519 keys cannot decrypt.");
			} catch (Throwable t) {
				// saveStation refuses a save by matching the prefix "A key cannot be loaded", so
				// this wording must stay in step with that check.
				v.addElement("A key cannot be loaded: " + (t.getMessage() == null ? t.toString() : t.getMessage()));
			}
		}
		return v;
	}

	static Vector partnerProblems(Properties p, Properties station) {
		Vector v = new Vector();
		try {
			// Runs the same validation savePartner applies, with the exception's message shown as
			// a problem; the checks below run whether or not it failed.
			As4Service.partner(p, station, null);
		} catch (Throwable t) {
			v.addElement(t.getMessage() == null ? t.toString() : t.getMessage());
		}
		if (p.getProperty("their_party_id", "").trim().equals(""))
			v.addElement("No party id for the partner: nothing it sends can be matched.");
		String user = p.getProperty("delivery_user", "").trim();
		if (!user.equals(""))
			try {
				// delivery_group defaults to MainUsers when the agreement names none.
				v.addAll(As2V2Delivery.checkDeliveryUser(p.getProperty("delivery_group", "MainUsers").trim(), user));
			} catch (Throwable t) {
				v.addElement("The delivery user cannot be checked: " + t.getMessage());
			}
		String addr = p.getProperty("address", "").trim();
		if (!addr.equals("") && !addr.startsWith("https://") && !addr.startsWith("http://"))
			v.addElement("The address is not an http:// or https:// URL.");
		return v;
	}

	/**
	 * These conditions leave the agreement usable in one direction only or with weaker transport,
	 * so they are reported but never block a save.
	 */
	static Vector partnerWarnings(Properties p) {
		Vector v = new Vector();
		if (p.getProperty("delivery_user", "").trim().equals(""))
			v.addElement("No delivery user: what this partner sends is receipted but not delivered.");
		String addr = p.getProperty("address", "").trim();
		if (addr.equals(""))
			v.addElement("No address: we can receive from this partner, not send to it or pull from it.");
		if (addr.startsWith("http://"))
			v.addElement("The address is plain HTTP: AS4 messages are signed and encrypted, but the transport is not.");
		return v;
	}

	/** The message log, newest first: what is waiting, what was sent, what failed. */
	static String listMessages(Properties request) throws IOException {
		int max = 200;
		try {
			// The requested count is clamped to 1..2000: "5000" gives 2000, "0" gives 1, and text
			// that is not a number leaves the default 200.
			max = Math.max(1, Math.min(2000, Integer.parseInt(request.getProperty("max", "200").trim())));
		} catch (NumberFormatException ignored) {
		}
		Path store = store();
		Vector out = new Vector();
		collect(store.resolve("pull"), "waiting", out, max, 2);
		collect(store.resolve("sent"), "sent", out, max, 2);
		collect(store.resolve("failed"), "failed", out, max, 2);
		// Newest first by the row's time; a time that does not parse counts as 0 and sinks to the
		// end.
		out.sort((a, b) -> Long.compare(num(((Properties) b).getProperty("time", "0")), num(((Properties) a).getProperty("time", "0"))));
		// Each of the three states can contribute more than max rows, so the merged and sorted
		// list is cut back to max here.
		while (out.size() > max)
			out.removeElementAt(out.size() - 1);
		return new As2V2Json().put("result", "ok").put("messages", out).toString();
	}

	/**
	 * Walks depth + 1 levels so meta.properties files up to depth folders below dir are reached;
	 * with depth 2 the walk goes three levels down.
	 */
	static void collect(Path dir, String state, Vector out, int max, int depth) throws IOException {
		if (!Files.isDirectory(dir))
			return;
		int start = out.size();
		try (Stream<Path> s = Files.walk(dir, depth + 1)) {
			for (Path meta : s.filter(p -> p.getFileName().toString().equals("meta.properties")).toList()) {
				// Caps rows per state at a little over three times max: with max 200, collection
				// stops once 601 rows have been added for this state. Which rows are kept past the
				// cap follows walk order, not time.
				if (out.size() - start > max * 3)
					return;
				Properties m = new Properties();
				try (InputStream in = Files.newInputStream(meta)) {
					m.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
				} catch (IOException e) {
					// A meta file that cannot be read is skipped rather than failing the whole
					// listing.
					continue;
				}
				Properties row = new Properties();
				row.put("state", state);
				row.put("partner", m.getProperty("partner", ""));
				row.put("message_id", m.getProperty("message_id", ""));
				row.put("mpc", m.getProperty("mpc", ""));
				row.put("created", m.getProperty("created", "0"));
				row.put("finished", m.getProperty("finished", ""));
				row.put("pulls", m.getProperty("handed", "0"));
				row.put("reason", m.getProperty("reason", ""));
				// Prefers payload_bytes and falls back to length.
				row.put("bytes", m.getProperty("payload_bytes", m.getProperty("length", "")));
				// The sort key: the finish time when present, else the creation time.
				row.put("time", m.getProperty("finished", m.getProperty("created", "0")));
				row.put("receipt", "" + Files.isRegularFile(meta.getParent().resolve("receipt.xml")));
				out.addElement(row);
			}
		}
	}

	static final String[] STATION_KEYS = { "party_id", "party_type", "host", "keystore_path", "keystore_format", "alias",
			"decryption_keystore_path", "decryption_keystore_format", "decryption_alias" };
	static final String[] STATION_SECRETS = { "keystore_pass", "key_pass", "decryption_keystore_pass",
			"decryption_key_pass" };

	static String saveStation(Properties request, String admin_user) throws Exception {
		synchronized (LOCK) {
			Properties old = station();
			Properties st = new Properties();
			for (String k : STATION_KEYS)
				st.put(k, request.getProperty(k, "").trim());
			/* a secret left empty keeps the old one while its keystore path is unchanged */
			for (String k : STATION_SECRETS) {
				// Secrets arrive in plain text under the key name plus "_plain" and are stored
				// encoded by encode_pass with "DES".
				String plain = request.getProperty(k + "_plain", "");
				if (!plain.equals(""))
					st.put(k, ServerStatus.thisObj.common_code.encode_pass(plain, "DES"));
				else if (same(old, st, k.startsWith("decryption_") ? "decryption_keystore_path" : "keystore_path"))
					st.put(k, old.getProperty(k, ""));
				else
					st.put(k, "");
			}
			if (st.getProperty("party_id").equals(""))
				return As2V2Json.error("The station needs a party id.");
			// Both keystore formats default to PKCS12; the decryption one only when a decryption
			// keystore is named.
			if (st.getProperty("keystore_format").equals(""))
				st.put("keystore_format", "PKCS12");
			if (!st.getProperty("decryption_keystore_path").equals("") && st.getProperty("decryption_keystore_format").equals(""))
				st.put("decryption_keystore_format", "PKCS12");
			// Empty non-secret keys are dropped so the stored station holds only what is set;
			// secrets stay, possibly as "".
			for (String k : STATION_KEYS)
				if (st.getProperty(k, "").equals(""))
					st.remove(k);
			// Only key-loading failures block the save; the other problems are saved anyway and
			// returned with the result.
			Vector problems = stationProblems(st);
			for (Object o : problems)
				if (o.toString().startsWith("A key cannot be loaded"))
					return As2V2Json.error(o.toString());
			// The whole station object is replaced, never edited in place.
			ServerStatus.server_settings.put("as4_station", st);
			ServerStatus.thisObj.save_server_settings(false);
			Log.log("AS4", 0, "station saved by " + admin_user + ": party " + st.getProperty("party_id"));
			return new As2V2Json().put("result", "ok").put("message", "The station is saved.").put("problems", problems).toString();
		}
	}

	/** guards the station and partner settings while they are changed */
	static final Object LOCK = new Object();

	/**
	 * Compares trimmed values, with a missing key equal to an empty one.
	 */
	static boolean same(Properties old, Properties now, String key) {
		return old.getProperty(key, "").trim().equals(now.getProperty(key, "").trim());
	}

	static final String[] PARTNER_KEYS = { "id", "their_party_id", "their_party_type", "service_type", "service", "action",
			"agreement", "address", "mpc", "pull_from_us", "signing_certificates", "encryption_certificate", "sign", "encrypt", "compress",
			"key_reference", "policy", "our_role", "their_role", "original_sender", "final_recipient", "delivery_group",
			"delivery_user", "delivery_path", "filename_property" };

	static String savePartner(Properties request, String admin_user) throws Exception {
		synchronized (LOCK) {
			Properties p = new Properties();
			for (String k : PARTNER_KEYS) {
				String v = request.getProperty(k, "");
				// Certificate fields keep their whitespace; every other field is trimmed, and
				// empty values are left out of the agreement.
				if (!(k.endsWith("certificates") || k.endsWith("certificate")))
					v = v.trim();
				if (!v.equals(""))
					p.put(k, v);
			}
			String id = p.getProperty("id", "");
			if (id.equals(""))
				return As2V2Json.error("The agreement needs an id.");
			if (!id.matches("[A-Za-z0-9._-]{1,64}"))
				return As2V2Json.error("An agreement id is letters, digits, '.', '_' and '-', at most 64.");
			// A non-empty original_id renames an agreement: the entry with that id is replaced by
			// one with the new id.
			String original = request.getProperty("original_id", "").trim();
			Vector partners = partners();
			int at = -1;
			// Finds the slot to replace (original_id, or id when no original is given) and rejects
			// an id already used by a different entry. With original "a" and id "b", an existing
			// "b" gives an error; with no original, an existing "b" is overwritten in place.
			for (int x = 0; x < partners.size(); x++) {
				String pid = ((Properties) partners.elementAt(x)).getProperty("id", "");
				if (pid.equals(original.equals("") ? id : original))
					at = x;
				else if (pid.equals(id))
					return As2V2Json.error("Another agreement is called " + id + ".");
			}
			/* check the agreement against the saved station */
			try {
				// Validated against the saved station, not against station values from the
				// request.
				As4Service.partner(p, station(), null);
			} catch (Throwable t) {
				return As2V2Json.error(t.getMessage() == null ? t.toString() : t.getMessage());
			}
			// Works on a copy, so a failure before the put leaves the stored list untouched.
			Vector next = new Vector(partners);
			if (at >= 0)
				next.setElementAt(p, at);
			else
				next.addElement(p);
			ServerStatus.server_settings.put("as4_partners", next);
			ServerStatus.thisObj.save_server_settings(false);
			Log.log("AS4", 0, "agreement " + id + " saved by " + admin_user + (!original.equals("") && !original.equals(id) ? " (was " + original + ")" : ""));
			return new As2V2Json().put("result", "ok").put("message", "The agreement " + id + " is saved.")
					.put("problems", partnerProblems(p, station())).put("warnings", partnerWarnings(p)).toString();
		}
	}

	static String deletePartner(Properties request, String admin_user) {
		synchronized (LOCK) {
			String id = request.getProperty("id", "").trim();
			Vector next = new Vector();
			boolean found = false;
			// Every agreement with a matching id is dropped; the error is returned only when none
			// matched.
			for (Object o : partners()) {
				if (((Properties) o).getProperty("id", "").equals(id)) {
					found = true;
					continue;
				}
				next.addElement(o);
			}
			if (!found)
				return As2V2Json.error("No agreement is called " + id + ".");
			ServerStatus.server_settings.put("as4_partners", next);
			ServerStatus.thisObj.save_server_settings(false);
			Log.log("AS4", 0, "agreement " + id + " deleted by " + admin_user);
			return As2V2Json.ok("The agreement " + id + " is deleted.");
		}
	}

	static String testSend(Properties request, String admin_user) {
		// The licence is checked first, then the AS4 gate, and only then is a message sent.
		if (!Licensing.has(Feature.AS4))
			return As2V2Json.error(Licensing.refused(Feature.AS4, "an AS4 test message"));
		if (!As4Hook.gateOn())
			return As2V2Json.error("AS4 is off: switch it on and save first.");
		Properties r = As4Service.instance().testSend(request.getProperty("id", "").trim());
		Log.log("AS4", 0, "test message to " + request.getProperty("id", "") + " sent by " + admin_user + ": " + r.getProperty("status", r.getProperty("error", "")));
		// Result is "error" exactly when the service reported an error key; every key it returned
		// is copied into the reply.
		As2V2Json j = new As2V2Json().put("result", r.getProperty("error") != null ? "error" : "ok");
		for (Object k : r.keySet())
			j.put(k.toString(), r.getProperty(k.toString()));
		if (r.getProperty("error") != null)
			j.put("message", r.getProperty("error"));
		else
			j.put("message", r.getProperty("status", "").equals("DONE") ? "The partner receipted the test message." : "No receipt: " + r.getProperty("error_code", "") + " " + r.getProperty("detail", ""));
		return j.toString();
	}

	static Properties station() {
		Object o = ServerStatus.server_settings.get("as4_station");
		// Returns a clone, or an empty station when none is saved, so callers may change it
		// freely.
		return o instanceof Properties ? (Properties) ((Properties) o).clone() : new Properties();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Vector partners() {
		Object o = ServerStatus.server_settings.get("as4_partners");
		Vector v = new Vector();
		// Entries that are not Properties are dropped and each agreement is cloned, so edits to
		// the result never reach the live list.
		if (o instanceof Vector)
			for (Object x : (Vector) o)
				if (x instanceof Properties)
					v.addElement(((Properties) x).clone());
		return v;
	}

	static Properties masked(Properties station) {
		Properties m = new Properties();
		for (String k : STATION_KEYS)
			m.put(k, station.getProperty(k, ""));
		for (String k : STATION_SECRETS)
			m.put(k, station.getProperty(k, "").equals("") ? "" : MASK);
		return m;
	}

	static Path store() {
		String s = ServerStatus.server_settings.getProperty("as4_store_path", "").trim();
		if (s.equals(""))
			s = System.getProperty("crushmft.stats", "./") + "as4/";
		// Backslashes become slashes: "C:\data\as4" is read as "C:/data/as4".
		return Paths.get(s.replace('\\', '/'));
	}

	static int count(Path pull) {
		int n = 0;
		if (!Files.isDirectory(pull))
			return 0;
		// Counts folders up to two levels below pull that hold a meta.properties; an IO failure
		// mid-walk yields 0.
		try (Stream<Path> s = Files.walk(pull, 2)) {
			n = new java.util.ArrayList<>(s.filter(p -> Files.isDirectory(p) && Files.isRegularFile(p.resolve("meta.properties"))).toList()).size();
		} catch (IOException e) {
		}
		return n;
	}

	static long num(String v) {
		try {
			// Any value that does not parse, including null, counts as 0.
			return Long.parseLong(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
