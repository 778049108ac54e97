/*
 * Runs the AS2 v2 admin commands and answers each with one JSON text, including refusals and
 * failures. Saves and deletes of stations and partners take one lock, work on a cloned copy of the
 * stored list, keep stored secrets where the posted ones are masked or empty, canonicalize and
 * round-trip the entry through the prefs XML format, and validate it. Only then does saveVector
 * merge the new list into ServerStatus.server_settings and write prefs.XML. After that come the
 * change notice, the post-save checks with the mirror and live reload, and an audit line. Every
 * value sent back passes through the redaction helpers, which mask secret-named keys and strip
 * user info from text.
 */
package branevik.server.as2v2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.server.As2Endpoint;
import com.branevik.as2core.store.MessageStore;

import branevik.handlers.Common;
import branevik.handlers.PBKDF2WithHmacSHA256;
import branevik.server.As2V1Nudge;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;

/**
 * The admin commands of AS2 v2. Every command gets here as a command name and
 * one Properties request, and always answers with one JSON document. Stored
 * secrets are never returned: they are masked as "***", and a secret that is
 * posted back as "***" or empty keeps the stored value. Saved stations and
 * partners are written as canonical Properties through the prefs XML format
 * and merged into the live settings; every change is logged and announced
 * through the "Change Setting Email".
 */
public class As2V2Admin {
	// serializes the read-merge-write of the two lists
	private static final Object SAVE_LOCK = new Object();

	/**
	 * Used in two ways: as the mask on returned secrets, and as a posted value that
	 * redactedOrEmpty reads as "keep the stored secret".
	 */
	static final String REDACTED = "***";
	/**
	 * hash() refuses any result that does not start with this prefix. The partner and alias merges
	 * accept a posted verifier only when it starts with it, so plain text can never be stored as a
	 * verifier.
	 */
	static final String VERIFIER_PREFIX = "PBKDF2SHA256:";
	/**
	 * listMessages uses this when limit is absent, zero or negative.
	 */
	static final int DEFAULT_LIMIT = 100;
	/**
	 * listMessages clamps a larger limit down to this. It then asks the store for one more than
	 * the limit (at most 1001) to detect further messages.
	 */
	static final int MAX_LIMIT = 1000;
	/**
	 * The alias lifetime when alias_days is posted empty: 90 days, or 7,776,000,000 ms added to
	 * the creation time.
	 */
	static final int DEFAULT_ALIAS_DAYS = 90;
	static final String LATER = "available in a later phase";
	static final String NOT_RUNNING = "AS2 v2 is not running";
	/**
	 * One constant is both added by mergeKey and looked up by save with problems.contains. That
	 * exact text therefore also works as the flag that skips keystore validation.
	 */
	static final String REDACTED_PATH = "a keystore_path holds the redacted credentials ***@ and matches no stored keystore: give the path with its user name and password";
	/**
	 * The attributes kept in a list summary. Each kept value still goes through redactAttribute,
	 * so masking rules apply here too.
	 */
	static final String[] SUMMARY_ATTRIBUTES = new String[] { "as2_from", "as2_to", "station", "remote_ip", "received_utc", "body_bytes", "size", "payload_count", "failure", "abort_reason", "held_reason", "delivery_error", "disposition", "released", "discarded", "duplicate_of", "detail", "attempts", "last_outcome", "http_status", "retry_after", "receipt_signed", "as2v2.held", "as2v2.delivery_detail", "as2v2.retry_at", "as2v2.retry_count", "as2v2.delivered_to", "as2v2.as2_from", "as2v2.as2_to", "as2v2.job", "as2v2.job_name", "as2v2.task", "as2v2.async_deadline" };

	/**
	 * A refused request. run turns its message into an error JSON without an audit line or a
	 * logged stack trace, unlike other throwables.
	 */
	static final class Refused extends Exception {
		private static final long serialVersionUID = 1L;

		Refused(String message) { super(message); }
	}

	/**
	 * May be null, in which case run answers "not available" and dispatch is never reached.
	 */
	private final As2V2Service svc;

	public As2V2Admin(As2V2Service svc) {
		this.svc = svc;
	}

	/**
	 * Run one command. The answer is always one JSON document, also when the
	 * command is refused or fails.
	 */
	public String run(String command, Properties request, String site, Properties user_info, String admin_user) {
		String answer = null;
		// A null command becomes "", which matches no name and ends as "unknown command".
		String c = command == null ? "" : command.trim();
		try {
			// Nulls are replaced so the handlers can call getProperty and build texts without
			// checks.
			if (request == null) request = new Properties();
			if (site == null) site = "";
			if (admin_user == null) admin_user = "";
			if (svc == null) {
				answer = As2V2Json.error("AS2 v2 is not available");
			} else {
				answer = dispatch(c, request, site, user_info, admin_user);
			}
		} catch (Refused r) {
			answer = As2V2Json.error(r.getMessage());
		} catch (Throwable t) {
			try {
				audit(admin_user, user_info, "command " + As2V2Log.clean(c) + " failed: " + t.getClass().getName());
				As2V2Log.log(2, t);
				answer = As2V2Json.error("the command failed (" + t.getClass().getName() + ")");
			} catch (Throwable t2) {
				answer = null;
			}
		}
		// A hand-written literal, so this last answer does not depend on As2V2Json working.
		if (answer == null) answer = "{\"result\":\"error\",\"message\":\"no answer\"}";
		return answer;
	}

	/**
	 * Names are compared case-insensitively and the first match wins. as2v2_validate reuses save
	 * with dry_run true, so a validation runs exactly the checks of a real save.
	 */
	private String dispatch(String c, Properties request, String site, Properties user_info, String admin_user) throws Exception {
		if (c.equalsIgnoreCase("as2v2_getConfig")) return getConfig();
		if (c.equalsIgnoreCase("as2v2_saveStation")) return save(true, request, site, user_info, admin_user, false);
		if (c.equalsIgnoreCase("as2v2_savePartner")) return save(false, request, site, user_info, admin_user, false);
		if (c.equalsIgnoreCase("as2v2_validate")) {
			// Lowercased with Locale.ROOT so the check does not depend on the server's default
			// locale.
			String kind = request.getProperty("kind", "").trim().toLowerCase(java.util.Locale.ROOT);
			if (!kind.equals("station") && !kind.equals("partner")) throw new Refused("kind must be station or partner");
			return save(kind.equals("station"), request, site, user_info, admin_user, true);
		}
		if (c.equalsIgnoreCase("as2v2_deleteStation")) return delete(true, request.getProperty("station_id", ""), site, user_info, admin_user);
		if (c.equalsIgnoreCase("as2v2_deletePartner")) return delete(false, request.getProperty("partner_id", ""), site, user_info, admin_user);
		if (c.equalsIgnoreCase("as2v2_health")) return health();
		if (c.equalsIgnoreCase("as2v2_listMessages")) return listMessages(request);
		if (c.equalsIgnoreCase("as2v2_getMessage")) return getMessage(request.getProperty("uuid", ""));
		if (c.equalsIgnoreCase("as2v2_redeliver")) return operate("redeliver", request.getProperty("uuid", ""), user_info, admin_user);
		if (c.equalsIgnoreCase("as2v2_release")) return operate("release", request.getProperty("uuid", ""), user_info, admin_user);
		if (c.equalsIgnoreCase("as2v2_discard")) return operate("discard", request.getProperty("uuid", ""), user_info, admin_user);
		if (c.equalsIgnoreCase("as2v2_reopenOutbound")) return As2V2Json.error(LATER);
		// The import commands are handed off. importApply gets this object so it can call
		// saveEntry, which keeps imports under the same lock and validation as a save.
		if (c.equalsIgnoreCase("as2v2_importLegacy")) return As2V2Importer.command(request, admin_user);
		if (c.equalsIgnoreCase("as2v2_importApply")) return As2V2ImportApply.command(this, request, site, user_info, admin_user);
		if (c.equalsIgnoreCase("as2v2_shadowReport")) return shadowReport(request, user_info, admin_user);
		if (c.equalsIgnoreCase("as2v2_unblock")) return unblock(request.getProperty("ip", ""), user_info, admin_user);
		return As2V2Json.error("unknown command");
	}

	// ---- configuration ------------------------------------------------------

	private String getConfig() throws Exception {
		// Holds only String-valued as2v2_ settings. The two lists are Vectors, so they are skipped
		// here and reported separately below.
		Properties settings = new Properties();
		Enumeration e = ServerStatus.server_settings.keys();
		while (e.hasMoreElements()) {
			Object k = e.nextElement();
			String key = k.toString();
			if (!key.startsWith("as2v2_")) continue;
			// only String values are returned as settings
			Object v = ServerStatus.server_settings.get(k);
			// A secret-named setting comes back as "***", or "" when unset. Any other setting has
			// its user info stripped.
			if (v instanceof String) settings.put(key, secretName(key) ? redactValue((String) v) : stripUserInfo((String) v));
		}
		// the stored lists are read defensively: a broken entry yields a
		// problem line, not a failed command
		Vector stored_problems = new Vector();
		As2V2Registry reg = svc.registry();
		Vector stations = new Vector();
		// liveCopy may add a warning to stored_problems. It throws Refused when the clone fails,
		// which refuses the whole command.
		Vector live = liveCopy("as2v2_stations", stored_problems);
		for (int x = 0; x < live.size(); x++) {
			Object o = live.elementAt(x);
			if (!(o instanceof Properties)) {
				stored_problems.addElement("as2v2_stations entry " + x + " is not a station (not a Properties) and is ignored");
				continue;
			}
			// Canonicalized before the id is read, so the id and config shown match what a save
			// would store.
			Properties canon = As2V2Registry.canonicalStation((Properties) o);
			String id = str(canon, "station_id").trim();
			// An entry is in force only when the running registry holds a station with its id. An
			// entry with an empty id is never in force.
			As2V2Registry.Station s = id.equals("") ? null : reg.station(id);
			// config is a masked deep copy, so stored passwords and verifiers show as "***".
			As2V2Json j = new As2V2Json().put("id", id).put("config", redact(canon)).put("in_force", s != null).put("enabled_in_force", s != null && s.enabled);
			// the validation errors of the entry in force in the registry
			j.put("errors", s == null ? new Vector() : safeTexts(s.errors));
			stations.addElement(j);
		}
		Vector partners = new Vector();
		live = liveCopy("as2v2_partners", stored_problems);
		for (int x = 0; x < live.size(); x++) {
			Object o = live.elementAt(x);
			if (!(o instanceof Properties)) {
				stored_problems.addElement("as2v2_partners entry " + x + " is not a partner (not a Properties) and is ignored");
				continue;
			}
			Properties canon = As2V2Registry.canonicalPartner((Properties) o);
			String id = str(canon, "partner_id").trim();
			As2V2Registry.Partner p = id.equals("") ? null : reg.partner(id);
			As2V2Json j = new As2V2Json().put("id", id).put("config", redact(canon)).put("in_force", p != null).put("enabled_in_force", p != null && p.enabled);
			j.put("errors", p == null ? new Vector() : safeTexts(p.errors));
			partners.addElement(j);
		}
		As2V2Config cfg = svc.config();
		As2V2Json j = new As2V2Json().put("result", "ok").put("message", "configuration");
		// "on" when the gate reports no reason; otherwise the reason text itself.
		j.put("gate", cfg.gateReason().equals("") ? "on" : cfg.gateReason());
		String state = "";
		// A failure to read the state leaves it "" instead of failing the whole command.
		try { state = svc.state(); } catch (Throwable t) { state = ""; }
		j.put("state", state == null ? "" : state);
		j.put("settings", settings);
		j.put("stations", stations);
		j.put("partners", partners);
		j.put("registry_problems", safeTexts(reg.problems()));
		// cfg.problems is copied into a Vector so safeTexts can strip user info from each entry.
		j.put("settings_problems", safeTexts(new Vector(cfg.problems)));
		j.put("stored_problems", safeTexts(stored_problems));
		return j.toString();
	}

	/**
	 * A save runs in this order: parse, secret merge, canonical round-trip, validation, then
	 * either a refusal or a write through saveVector followed by notifyChange, afterSave and
	 * audit. With dry_run it stops after validation and writes nothing.
	 */
	private String save(boolean station, Properties request, String site, Properties user_info, String admin_user, boolean dry_run) throws Exception {
		String kind = station ? "station" : "partner";
		String list_key = station ? "as2v2_stations" : "as2v2_partners";
		String id_key = station ? "station_id" : "partner_id";

		// parseData refuses missing data, XML that does not parse, and any top-level value that is
		// not a Properties.
		Properties posted = parseData(request.getProperty("data"));
		String id = str(posted, id_key).trim();
		// The id is checked against As2V2Registry.ID before the lock is taken, so a malformed id
		// costs no list copy.
		if (!As2V2Registry.ID.matcher(id).matches()) throw new Refused(id_key + " must be 1 to 64 letters, digits, '_' or '-'");

		synchronized (SAVE_LOCK) {
			Vector warnings = new Vector();
			Vector problems = new Vector();
			// work from a copy of the stored list: the live list is only
			// written in saveVector, so a refused save changes nothing
			Vector live = liveCopy(list_key, warnings);
			// index is the first entry with this id, duplicates counts later ones, and count
			// counts Properties entries only. For example, [A, a string, B, A] saved as A gives
			// index 0, duplicates 1 and count 3.
			int index = -1;
			int duplicates = 0;
			int count = 0;
			for (int x = 0; x < live.size(); x++) {
				if (!(live.elementAt(x) instanceof Properties)) continue;
				count++;
				if (str((Properties) live.elementAt(x), id_key).trim().equals(id)) {
					if (index < 0) index = x;
					else duplicates++;
				}
			}
			// The first stored entry with this id; the secret merge takes masked or empty secrets
			// from it.
			Properties stored = index >= 0 ? (Properties) live.elementAt(index) : null;

			Properties merged = station ? mergeStationSecrets(posted, stored, problems) : mergePartnerSecrets(posted, stored, problems);
			// The trimmed id is written back, so a posted id with surrounding spaces is stored
			// without them.
			merged.put(id_key, id);
			// The entry is canonicalized, sent through the prefs XML format and back, and
			// canonicalized again. Validation then sees exactly what the stored settings will
			// hold.
			Properties entry = canonical(station, merged);
			// round-trip through the prefs XML format and validate what will
			// be stored
			Object back = roundTrip(entry, kind);
			if (!(back instanceof Properties)) throw new Refused("the " + kind + " could not be converted to the prefs format");
			entry = canonical(station, (Properties) back);

			Vector found = null;
			if (station) {
				// The limit applies only to a new station; replacing an existing one never exceeds
				// it.
				if (index < 0 && count >= As2V2Registry.MAX_STATIONS) problems.addElement("at most " + As2V2Registry.MAX_STATIONS + " stations");
				// Checked against the copied list with entries of the same station_id skipped, so
				// the entry being replaced cannot conflict with itself.
				duplicateStationAs2Id(entry, live, id, problems);
				// a redacted keystore path that matches no stored one is not
				// validated against the keystore
				found = problems.contains(REDACTED_PATH) ? new Vector() : As2V2Registry.validateStation(entry, svc.keys());
			} else {
				// the partner is validated against a registry parsed from
				// copies of the stored lists
				Vector stations_now = liveCopy("as2v2_stations", warnings);
				// copyVector gives the parser its own copy of the partner list, since live is
				// still used below to build the list that gets written.
				As2V2Registry current = As2V2Registry.parse(stations_now, copyVector(live), svc.keys());
				found = As2V2Registry.validatePartner(entry, current, svc.keys());
			}
			// Texts starting with "warning: " go to the warnings and the rest to the problems.
			// Either kind blocks the save only when it is a problem. addUnique drops repeated
			// texts.
			for (int x = 0; found != null && x < found.size(); x++) {
				String s = String.valueOf(found.elementAt(x));
				if (s.startsWith("warning: ")) addUnique(warnings, s);
				else addUnique(problems, s);
			}

			// A dry run returns here, before any write, and is still audited. Its result is
			// "error" when any problem was found.
			if (dry_run) {
				As2V2Json j = new As2V2Json().put("result", problems.size() == 0 ? "ok" : "error");
				j.put("message", problems.size() == 0 ? kind + " " + id + " is valid" : kind + " " + id + " is not valid: " + problems.size() + " problem(s)");
				j.put("valid", problems.size() == 0).put("id", id).put("problems", safeTexts(problems)).put("warnings", safeTexts(warnings));
				audit(admin_user, user_info, "validated " + kind + " " + id + ": " + (problems.size() == 0 ? "valid" : problems.size() + " problem(s)"));
				return j.toString();
			}
			// A refused save is audited and answered with its problems. Nothing has been written
			// at this point.
			if (problems.size() > 0) {
				audit(admin_user, user_info, "save of " + kind + " " + id + " refused: " + problems.size() + " problem(s)");
				As2V2Json j = new As2V2Json().put("result", "error").put("message", kind + " " + id + " was not saved: " + problems.size() + " problem(s)");
				j.put("id", id).put("problems", safeTexts(problems)).put("warnings", safeTexts(warnings));
				return j.toString();
			}

			// The new list keeps the order of the old one. The first entry with this id is
			// replaced in place, later ones with the same id are dropped, and entries that are not
			// a Properties are dropped with a warning. For example, [A, B, A] saved as A becomes
			// [A', B].
			Vector out = new Vector();
			boolean placed = false;
			for (int x = 0; x < live.size(); x++) {
				Object o = live.elementAt(x);
				if (!(o instanceof Properties)) {
					warnings.addElement("warning: " + list_key + " entry " + x + " was not a Properties and was dropped");
				} else if (str((Properties) o, id_key).trim().equals(id)) {
					if (!placed) out.addElement(entry);
					placed = true;
				} else {
					// The untouched entries are canonicalized too, so the whole written list has
					// one form.
					out.addElement(canonical(station, (Properties) o));
				}
			}
			// No entry with this id existed, so the new one goes at the end.
			if (!placed) out.addElement(entry);
			if (duplicates > 0) warnings.addElement("warning: " + duplicates + " more " + kind + "(s) with " + id_key + " " + id + " were removed");

			// saveVector answers "OK" or a reason. On any reason there is no change notice and no
			// afterSave, but the live settings may already have been changed, as its own texts
			// say.
			String status = saveVector(list_key, out);
			if (!"OK".equals(status)) {
				audit(admin_user, user_info, "save of " + kind + " " + id + " failed: " + As2V2Log.clean(status));
				As2V2Json j = new As2V2Json().put("result", "error").put("message", kind + " " + id + " could not be saved: " + As2V2Log.clean(status));
				return j.put("id", id).put("warnings", safeTexts(warnings)).toString();
			}
			// created and the "added"/"replaced" wording both come from whether an entry with this
			// id existed before the save.
			notifyChange(admin_user, user_info, list_key, kind + " " + id + (index < 0 ? " added" : " replaced"));
			afterSave(list_key, out, warnings);
			audit(admin_user, user_info, "saved " + kind + " " + id + (index < 0 ? " (new)" : " (replaced)"));
			As2V2Json j = new As2V2Json().put("result", "ok").put("message", kind + " " + id + " saved").put("id", id).put("created", index < 0);
			return j.put("warnings", safeTexts(warnings)).toString();
		}
	}

	/**
	 * Save one prefs-format entry through the same checks and validation as
	 * the save commands.
	 */
	String saveEntry(boolean station, Properties entry, String site, Properties user_info, String admin_user) throws Exception {
		// The entry is wrapped as prefs XML under the root "data" and sent through the full save.
		// Refused is answered here because run, which usually does that, is not on this path.
		// Other exceptions propagate to the caller.
		Properties request = new Properties();
		request.put("data", Common.getXMLString(entry, "data", null));
		try {
			return save(station, request, site, user_info, admin_user, false);
		} catch (Refused r) {
			return As2V2Json.error(r.getMessage());
		}
	}

	private String delete(boolean station, String id, String site, Properties user_info, String admin_user) throws Exception {
		String kind = station ? "station" : "partner";
		String list_key = station ? "as2v2_stations" : "as2v2_partners";
		String id_key = station ? "station_id" : "partner_id";
		// A null id is treated like an empty one and refused just below.
		id = id == null ? "" : id.trim();
		if (id.equals("")) throw new Refused(id_key + " is required");
		synchronized (SAVE_LOCK) {
			Vector warnings = new Vector();
			Vector live = liveCopy(list_key, warnings);
			Vector out = new Vector();
			int removed = 0;
			// Every entry with this id is removed, not only the first. Entries that are not a
			// Properties are dropped with a warning, as in save.
			for (int x = 0; x < live.size(); x++) {
				Object o = live.elementAt(x);
				if (!(o instanceof Properties)) {
					warnings.addElement("warning: " + list_key + " entry " + x + " was not a Properties and was dropped");
				} else if (str((Properties) o, id_key).trim().equals(id)) {
					removed++;
				} else {
					out.addElement(o);
				}
			}
			// Refused before anything is written when no entry has this id.
			if (removed == 0) throw new Refused("no " + kind + " with " + id_key + " " + As2V2Log.clean(id));
			// A station is kept while any partner's station_id names it. The answer lists those
			// partner ids, and the refusal comes before any write.
			if (station) {
				Vector users = new Vector();
				Vector partners = liveCopy("as2v2_partners", warnings);
				for (int x = 0; x < partners.size(); x++) {
					Object o = partners.elementAt(x);
					if (o instanceof Properties && str((Properties) o, "station_id").trim().equals(id)) users.addElement(str((Properties) o, "partner_id").trim());
				}
				if (users.size() > 0) {
					audit(admin_user, user_info, "delete of station " + As2V2Log.clean(id) + " refused: used by " + users.size() + " partner(s)");
					As2V2Json j = new As2V2Json().put("result", "error").put("message", "station " + As2V2Log.clean(id) + " is used by " + users.size() + " partner(s); delete them or move them to another station first");
					return j.put("partners", safeTexts(users)).toString();
				}
			}
			// canonicalize every remaining entry before it is written back
			for (int x = 0; x < out.size(); x++) out.setElementAt(canonical(station, (Properties) out.elementAt(x)), x);
			if (removed > 1) warnings.addElement("warning: " + removed + " " + kind + "s had " + id_key + " " + As2V2Log.clean(id) + "; all were removed");
			String status = saveVector(list_key, out);
			if (!"OK".equals(status)) {
				audit(admin_user, user_info, "delete of " + kind + " " + As2V2Log.clean(id) + " failed: " + As2V2Log.clean(status));
				return new As2V2Json().put("result", "error").put("message", kind + " " + As2V2Log.clean(id) + " could not be deleted: " + As2V2Log.clean(status)).put("warnings", safeTexts(warnings)).toString();
			}
			notifyChange(admin_user, user_info, list_key, kind + " " + As2V2Log.clean(id) + " deleted");
			afterSave(list_key, out, warnings);
			audit(admin_user, user_info, "deleted " + kind + " " + As2V2Log.clean(id));
			return new As2V2Json().put("result", "ok").put("message", kind + " " + As2V2Log.clean(id) + " deleted").put("id", id).put("warnings", safeTexts(warnings)).toString();
		}
	}

	/**
	 * After a change to one of the two lists: check the live settings against
	 * the saved list, write the downgrade mirror, and apply the change at once.
	 */
	private void afterSave(String list_key, Vector out, Vector warnings) {
		// An empty list is compared with an empty Vector directly. Otherwise the list goes through
		// the same round-trip as in saveVector, so the comparison uses the form that was merged
		// into the live settings.
		try {
			Object expected = out.size() == 0 ? new Vector() : roundTrip(out, list_key);
			// covers lets the live entries hold extra keys, but needs the same list size and an
			// equal text for each expected value.
			if (!covers(ServerStatus.server_settings.get(list_key), expected)) warnings.addElement("warning: the stored " + list_key + " do not match the saved list exactly (a value in prefs.XML has another type?); check as2v2_getConfig");
		} catch (Throwable t) {
			warnings.addElement("warning: the stored list could not be checked (" + t.getClass().getName() + ")");
		}
		// Each of the three steps has its own try, so a failed check, a failed mirror write or a
		// failed reload never stops the next step or turns the command into an error. Each failure
		// only adds a warning.
		try {
			if (!As2V2Mirror.write(ServerStatus.server_settings, true)) warnings.addElement("warning: the downgrade mirror (as2v2_registry.XML) was not written");
		} catch (Throwable t) {
			warnings.addElement("warning: the downgrade mirror could not be written (" + t.getClass().getName() + ")");
		}
		try {
			svc.configChanged();
		} catch (Throwable t) {
			warnings.addElement("warning: the change could not be applied at once (" + t.getClass().getName() + "); it applies within a few seconds");
		}
	}

	// ---- validation helpers --------------------------------------------------

	// no other station may have or answer to an AS2 ID of this station
	static void duplicateStationAs2Id(Properties entry, Vector live, String id, Vector problems) {
		// as2_id is compared untrimmed, while stationIds trims the entries of as2_ids.
		String as2_id = str(entry, "as2_id");
		Vector mine = stationIds(entry);
		// A station that answers to no AS2 ID can conflict with nothing.
		if (mine.size() == 0) return;
		for (int x = 0; x < live.size(); x++) {
			if (!(live.elementAt(x) instanceof Properties)) continue;
			Properties p = (Properties) live.elementAt(x);
			String other = str(p, "station_id").trim();
			// Skips the entry being replaced and any duplicates of it, which save removes anyway.
			if (other.equals(id)) continue;
			// An equal as2_id gives one "already has" problem. The broader check on the answered
			// IDs runs only when the as2_id does not match. For example, this station answers to
			// {X, Y} and another has as2_id Z with as2_ids [Y], which gives "already answers to
			// the AS2 ID Y".
			if (!as2_id.equals("") && str(p, "as2_id").equals(as2_id))
				addUnique(problems, "station " + As2V2Log.clean(other) + " already has this AS2 ID");
			else {
				Vector theirs = stationIds(p);
				for (int y = 0; y < mine.size(); y++)
					if (theirs.contains(mine.elementAt(y))) addUnique(problems, "station " + As2V2Log.clean(other) + " already answers to the AS2 ID " + As2V2Log.clean(String.valueOf(mine.elementAt(y))));
			}
		}
	}

	/**
	 * The AS2 IDs that a station answers to: its own "as2_id" and its
	 * "as2_ids" entries.
	 */
	static Vector stationIds(Properties station) {
		// as2_id comes first, then each non-empty trimmed as2_ids entry not already present. An
		// as2_ids value that is not a Vector adds nothing.
		Vector v = new Vector();
		String as2_id = str(station, "as2_id");
		if (!as2_id.equals("")) v.addElement(as2_id);
		Object o = station.get("as2_ids");
		if (o instanceof Vector) {
			Vector extra = (Vector) o;
			for (int x = 0; x < extra.size(); x++) {
				String one = extra.elementAt(x) == null ? "" : extra.elementAt(x).toString().trim();
				if (!one.equals("") && !v.contains(one)) v.addElement(one);
			}
		}
		return v;
	}

	// ---- parsing and the secret merge ----------------------------------------

	/**
	 * Parse the posted "data" field: the prefs XML of one Properties.
	 */
	static Properties parseData(String data) throws Refused {
		// A missing or blank data field is refused before any parsing.
		if (data == null || data.trim().equals("")) throw new Refused("data is required (the XML of one Properties)");
		Object o = null;
		try {
			// The text is read as UTF-8 bytes. Any throwable from parsing becomes one Refused with
			// a fixed message, so parser details never reach the answer.
			o = Common.readXMLObject(new ByteArrayInputStream(data.getBytes("UTF8")));
		} catch (Throwable t) {
			throw new Refused("data is not valid XML in the prefs format");
		}
		if (!(o instanceof Properties)) throw new Refused("data must be the XML of one Properties (type=\"properties\")");
		return (Properties) o;
	}

	/**
	 * A copy of a posted station with every key password that was posted
	 * empty or as "***" taken from the stored station, plain passwords
	 * encoded, and the legacy aliases merged: a posted alias keeps the stored
	 * verifier of the same alias_user, and alias_user with
	 * alias_password_plain adds or replaces one alias.
	 */
	static Properties mergeStationSecrets(Properties posted, Properties stored, Vector problems) throws Exception {
		// Works on a clone, so the posted Properties keeps its fields. mergeKey changes each key
		// Properties in place inside the clone.
		Properties out = copyProperties(posted);
		Object dk = out.get("decrypt_keys");
		if (dk instanceof Vector) {
			Vector v = (Vector) dk;
			for (int x = 0; x < v.size(); x++) {
				if (v.elementAt(x) instanceof Properties) mergeKey((Properties) v.elementAt(x), stored, problems);
			}
		}
		if (out.get("mdn_key") instanceof Properties) mergeKey((Properties) out.get("mdn_key"), stored, problems);
		// without posted legacy_aliases the stored ones are kept; a posted
		// alias without a verifier takes the stored one by alias_user, or is
		// dropped with a problem
		Vector stored_aliases = stored != null && stored.get("legacy_aliases") instanceof Vector ? (Vector) stored.get("legacy_aliases") : new Vector();
		Vector aliases = new Vector();
		// No legacy_aliases key keeps copies of all stored aliases. A key that is present but not
		// a Vector leaves the list empty, so every alias goes.
		if (!out.containsKey("legacy_aliases")) {
			for (int x = 0; x < stored_aliases.size(); x++) if (stored_aliases.elementAt(x) instanceof Properties) aliases.addElement(copyProperties((Properties) stored_aliases.elementAt(x)));
		} else if (out.get("legacy_aliases") instanceof Vector) {
			Vector v = (Vector) out.get("legacy_aliases");
			for (int x = 0; x < v.size(); x++) {
				if (!(v.elementAt(x) instanceof Properties)) continue;
				Properties a = (Properties) v.elementAt(x);
				String user = str(a, "alias_user").trim();
				String verifier = str(a, "verifier");
				// A masked or empty verifier takes the stored verifier of the same trimmed
				// alias_user. Without one, the alias is dropped and a problem is added.
				if (verifier.equals("") || verifier.equals(REDACTED)) {
					Properties s = findAlias(stored_aliases, user);
					if (s != null && !str(s, "verifier").equals("")) a.put("verifier", str(s, "verifier"));
					else { addUnique(problems, "legacy alias " + As2V2Log.clean(user) + " has no password; set it with alias_user and alias_password_plain"); continue; }
				} else if (!verifier.startsWith(VERIFIER_PREFIX)) {
					addUnique(problems, "a legacy alias verifier can only be set through alias_user and alias_password_plain");
					continue;
				}
				aliases.addElement(a);
			}
		}
		String plain = str(out, "alias_password_plain");
		String user = str(out, "alias_user").trim();
		// Either field alone starts the new-alias path, so a user without a password, or a
		// password without a user, becomes a problem.
		if (!plain.equals("") || !user.equals("")) {
			if (plain.equals("")) addUnique(problems, "alias_password_plain is required with alias_user");
			else if (!validAliasUser(user)) addUnique(problems, "alias_user must be 1 to 128 printable characters without spaces and without '-_-'");
			else {
				long days = aliasDays(str(out, "alias_days"), problems);
				// -1 means aliasDays already added a problem, so no alias is made.
				if (days >= 0) {
					long now = System.currentTimeMillis();
					Properties a = new Properties();
					a.put("alias_user", user);
					a.put("verifier", hash(plain));
					a.put("created", String.valueOf(now));
					// "0" marks an alias that never expires. Otherwise the expiry is creation time
					// plus days times 86,400,000 ms; 30 days gives now + 2,592,000,000.
					a.put("expires", days == 0 ? "0" : String.valueOf(now + days * 86400000L));
					// An alias with the same user is replaced at its position; otherwise the new
					// alias is added at the end.
					Properties old = findAlias(aliases, user);
					if (old != null) aliases.setElementAt(a, aliases.indexOf(old));
					else aliases.addElement(a);
				}
			}
		}
		// legacy_aliases is always written, even when empty. The three control fields are removed
		// so they are never stored.
		out.put("legacy_aliases", aliases);
		out.remove("alias_password_plain");
		out.remove("alias_user");
		out.remove("alias_days");
		return out;
	}

	/**
	 * Fills the key's stored secrets in place: the keystore path, then keystore_pass, then
	 * key_pass. The plain-text fields are removed at the end.
	 */
	static void mergeKey(Properties k, Properties stored_station, Vector problems) throws Exception {
		String path = str(k, "keystore_path").trim();
		String alias = str(k, "alias");
		// same_path matches on the path alone and supplies keystore_pass. same_key must also match
		// the alias and supplies key_pass.
		Properties same_path = findStoredKey(stored_station, path, null);
		Properties same_key = findStoredKey(stored_station, path, alias);
		// a keystore_path with redacted credentials is restored to the stored
		// path; one that matches no stored path is refused
		if (path.indexOf("***") >= 0 && same_path != null) k.put("keystore_path", str(same_path, "keystore_path"));
		else if (path.indexOf("://***@") >= 0) {
			addUnique(problems, REDACTED_PATH);
		}
		// A plain keystore password wins and is encoded. A masked or empty one takes the stored
		// value, or "" when no stored key has this path.
		String plain = str(k, "keystore_pass_plain");
		if (!plain.equals("")) k.put("keystore_pass", encode(plain));
		else if (redactedOrEmpty(str(k, "keystore_pass"))) k.put("keystore_pass", same_path == null ? "" : str(same_path, "keystore_pass"));
		plain = str(k, "key_pass_plain");
		if (!plain.equals("")) k.put("key_pass", encode(plain));
		else if (redactedOrEmpty(str(k, "key_pass"))) k.put("key_pass", same_key == null ? "" : str(same_key, "key_pass"));
		k.remove("keystore_pass_plain");
		k.remove("key_pass_plain");
	}

	/**
	 * The verifier comes from the first case that applies: a plain password is hashed, a masked or
	 * empty verifier takes the stored one, and a non-hash verifier is refused. For example,
	 * basic_user "u" with basic_verifier "***" keeps the stored hash.
	 */
	static Properties mergePartnerSecrets(Properties posted, Properties stored, Vector problems) throws Exception {
		Properties out = copyProperties(posted);
		String user = str(out, "basic_user").trim();
		String plain = str(out, "basic_password_plain");
		String verifier = str(out, "basic_verifier");
		if (!plain.equals("")) {
			// A plain password with no basic_user is not hashed. The next check reports it.
			verifier = user.equals("") ? "" : hash(plain);
		} else if (redactedOrEmpty(verifier)) {
			verifier = stored == null ? "" : str(stored, "basic_verifier");
		} else if (!verifier.startsWith(VERIFIER_PREFIX)) {
			// a posted basic_verifier is only kept when it is a hash
			addUnique(problems, "basic_verifier can only be set through basic_password_plain");
			verifier = "";
		}
		// Without basic_user the verifier is always cleared, and a problem is raised only if a
		// plain password was posted. With basic_user set, an empty result is a problem.
		if (user.equals("")) { if (!plain.equals("")) addUnique(problems, "basic_password_plain needs basic_user"); verifier = ""; }
		else if (verifier.equals("")) addUnique(problems, "basic_user is set but no Basic password was given (basic_password_plain)");
		out.put("basic_verifier", verifier);
		out.remove("basic_password_plain");
		return out;
	}

	/**
	 * The stored decrypt or MDN key with this keystore_path (compared without
	 * its user info when the paths differ) and, when given, this alias.
	 */
	static Properties findStoredKey(Properties stored_station, String path, String alias) {
		// A missing stored station or an empty path never matches.
		if (stored_station == null || path.equals("")) return null;
		Vector candidates = new Vector();
		// The decrypt keys are searched first and the MDN key last, and the first match is
		// returned.
		if (stored_station.get("decrypt_keys") instanceof Vector) candidates.addAll((Vector) stored_station.get("decrypt_keys"));
		if (stored_station.get("mdn_key") instanceof Properties) candidates.addElement(stored_station.get("mdn_key"));
		String posted = null; // computed only when a stored path differs
		for (int x = 0; x < candidates.size(); x++) {
			if (!(candidates.elementAt(x) instanceof Properties)) continue;
			Properties c = (Properties) candidates.elementAt(x);
			String cp = str(c, "keystore_path").trim();
			if (cp.equals("")) continue;
			if (!cp.equals(path)) {
				if (posted == null) posted = withoutUserInfo(path);
				if (!withoutUserInfo(cp).equals(posted)) continue;
			}
			// With an alias given, the stored key must have exactly that alias. With null, any
			// alias matches.
			if (alias != null && !str(c, "alias").equals(alias)) continue;
			return c;
		}
		return null;
	}

	/**
	 * path with its user info (between "://" and the "@" before the host)
	 * replaced by "***"; a path without user info is returned whole.
	 */
	static String withoutUserInfo(String path) {
		if (path == null) return "";
		int a = path.indexOf("://");
		// A path is returned whole when "://" is missing or at the start, when it starts with "{",
		// or when no "@" follows the scheme.
		if (a <= 0 || path.startsWith("{") || path.indexOf('@', a + 3) < 0) return path;
		String host = null;
		// The host comes from VRL.forLogMasking. If that throws or gives no host, the path is
		// returned unchanged.
		try { host = com.branevik.client.VRL.forLogMasking(path).getHost(); } catch (Throwable t) { host = null; }
		if (host == null || host.equals("")) return path;
		for (int at = path.indexOf('@', a + 3); at >= 0; at = path.indexOf('@', at + 1)) {
			int end = at + 1 + host.length();
			if (path.regionMatches(true, at + 1, host, 0, host.length()) && (end == path.length() || path.charAt(end) == ':' || path.charAt(end) == '/'))
				return path.substring(0, a + 3) + REDACTED + path.substring(at);
		}
		return path;
	}

	/**
	 * Returns the first Properties entry whose trimmed alias_user equals user exactly.
	 */
	static Properties findAlias(Vector aliases, String user) {
		for (int x = 0; x < aliases.size(); x++) {
			if (aliases.elementAt(x) instanceof Properties && str((Properties) aliases.elementAt(x), "alias_user").trim().equals(user)) return (Properties) aliases.elementAt(x);
		}
		return null;
	}

	static boolean validAliasUser(String user) {
		// 1 to 128 characters, with no "-_-". That is the marker withoutAliasPassword splits AS2
		// names at.
		if (user.length() < 1 || user.length() > 128 || user.indexOf("-_-") >= 0) return false;
		// Rejects spaces, control characters, DEL and every non-ASCII character.
		for (int x = 0; x < user.length(); x++) if (user.charAt(x) <= ' ' || user.charAt(x) >= 0x7F) return false;
		return true;
	}

	/**
	 * The lifetime of a new alias in days: empty = the default, 0 = never
	 * expires, otherwise up to 3650. Anything else is a problem and -1.
	 */
	static long aliasDays(String s, Vector problems) {
		// s is never null here, because callers pass str(), which gives "" for a missing value.
		s = s.trim();
		if (s.equals("")) return DEFAULT_ALIAS_DAYS;
		try {
			long d = Long.parseLong(s);
			// Only 0 to 3650 inclusive are accepted. "4000", "-1" and "abc" all fall through to
			// the problem and return -1.
			if (d >= 0 && d <= 3650) return d;
		} catch (NumberFormatException e) { }
		addUnique(problems, "alias_days must be a number from 0 (never expires) to 3650");
		return -1;
	}

	// ---- encoding helpers ------------------------------------------------------

	/**
	 * Encode a plain password with the server's "DES" password encoding.
	 */
	static String encode(String plain) throws Refused {
		// Needs the running server object. Without it the save is refused instead of storing a
		// plain password.
		if (ServerStatus.thisObj == null) throw new Refused("passwords cannot be stored in this process");
		String s = ServerStatus.thisObj.common_code.encode_pass(plain, "DES");
		if (s == null || s.equals("")) throw new Refused("a password could not be stored");
		return s;
	}

	static String hash(String plain) throws Refused {
		String s = PBKDF2WithHmacSHA256.buildhash(plain);
		// Refuses a null result, a result without the prefix, one ending in "null", or one shorter
		// than the prefix plus 64 characters. A bad hash is therefore never stored.
		if (s == null || !s.startsWith(VERIFIER_PREFIX) || s.endsWith("null") || s.length() < VERIFIER_PREFIX.length() + 64) throw new Refused("a password could not be hashed");
		return s;
	}

	static boolean redactedOrEmpty(String s) {
		// Compares untrimmed text, so " " counts as a real value.
		return s.equals("") || s.equals(REDACTED);
	}

	// ---- serialization ----------------------------------------------------------

	static Properties canonical(boolean station, Properties p) {
		// Picks the registry's canonical form for the kind, so save and delete do not need to
		// branch themselves.
		return station ? As2V2Registry.canonicalStation(p) : As2V2Registry.canonicalPartner(p);
	}

	/**
	 * o written as prefs XML, url-encoded and decoded again, and read back
	 * through readXMLObject.
	 */
	static Object roundTrip(Object o, String root) throws Exception {
		// "+" is turned into a space before url_decode, as in form encoding, so a space that
		// url_encode wrote as "+" is read back as a space.
		String data = Common.url_encode(Common.getXMLString(o, root, null));
		return Common.readXMLObject(new ByteArrayInputStream(Common.url_decode(data.replace('+', ' ')).getBytes("UTF8")));
	}

	/**
	 * Merge the list into the live settings and save prefs.XML. Answers "OK"
	 * or the reason it failed.
	 */
	static String saveVector(String list_key, Vector v) throws Exception {
		// Without the server object nothing is touched, and the reason is answered instead of
		// "OK".
		if (ServerStatus.thisObj == null) return "the settings cannot be saved in this process";
		// An empty list is not round-tripped and becomes an empty Vector directly.
		Object posted = v.size() == 0 ? new Vector() : roundTrip(v, list_key);
		if (!(posted instanceof Vector)) return "the list could not be converted to the prefs format";
		Object live = ServerStatus.server_settings.get(list_key);
		// A stored value that is not a list is replaced by an empty list and logged, so the merge
		// below always has a Vector to write into.
		if (!(live instanceof Vector)) {
			live = new Vector();
			ServerStatus.server_settings.put(list_key, live);
			As2V2Log.log(1, list_key + " in prefs was not a list; it was replaced by an empty list before saving");
		}
		// a live entry that the new entry cannot be merged into (tried on a
		// copy) is cleared first
		Vector list = (Vector) live;
		Vector source = (Vector) posted;
		// For each index present in both lists, a clone of the live entry gets a trial merge
		// first. If that throws, the live entry is replaced by an empty Properties, so the real
		// merge starts from a blank entry there. Other entry types, and entries whose clone fails,
		// are left alone.
		for (int x = 0; x < source.size() && x < list.size(); x++) {
			Object o = list.elementAt(x);
			if (!(o instanceof Properties) && !(o instanceof Vector)) continue;
			Object copy = com.branevik.client.Common.CLONE(o);
			if (copy == null) continue;
			try {
				Common.updateObjectLog(source.elementAt(x), copy, null, true, null);
			} catch (Throwable t) {
				list.setElementAt(new Properties(), x);
			}
		}
		try {
			// If this merge fails, entries cleared by the trial step above stay cleared in the
			// live settings.
			Common.updateObjectLog(posted, live, null, true, null);
		} catch (Throwable t) {
			return "the list could not be merged into the live settings (" + t.getClass().getName() + ")";
		}
		try {
			// A failure here comes after the live change, and the reason says so.
			ServerStatus.thisObj.save_server_settings(false);
			return "OK";
		} catch (Throwable t) {
			return "the live settings changed, but prefs.XML could not be saved (" + t.getClass().getName() + ")";
		}
	}

	/**
	 * Announce a change of a station or partner list: an update log line and
	 * the "Change Setting Email", each best effort. Only the operator, the
	 * list key and the action are included, never the values.
	 */
	static void notifyChange(String admin_user, Properties user_info, String list_key, String what) {
		// The keys path names the list but no value, and the log line says "values are not
		// logged".
		String keys = "server_settings/" + list_key;
		StringBuffer summary = new StringBuffer();
		try {
			// Fills summary for the e-mail. If this throws, it is only logged and the e-mail goes
			// out with whatever summary holds.
			Common.updateObjectLogOnly(changeText(admin_user, user_info, what), keys + ":", summary, null);
		} catch (Throwable t) {
			As2V2Log.log(1, "the SETTINGS line and update_object alert for " + keys + " failed (" + t.getClass().getName() + ")");
		}
		try {
			changeEmail(keys, summary.toString(), As2V2Log.clean(admin_user));
		} catch (Throwable t) {
			As2V2Log.log(1, "the Change Setting Email for " + keys + " was not sent (" + t.getClass().getName() + ")");
		}
	}

	static String changeText(String admin_user, Properties user_info, String what) {
		String ip = user_info == null ? "" : user_info.getProperty("user_ip", "");
		// The action, user and IP are cleaned before they reach the log line. The IP part is left
		// out when user_info gives none.
		return "AS2 v2 " + As2V2Log.clean(what) + " by " + As2V2Log.clean(admin_user) + (ip.equals("") ? "" : " (" + As2V2Log.clean(ip) + ")") + " (values are not logged)";
	}

	/**
	 * Send the "Change Setting Email" template, if there is one, from a
	 * worker thread.
	 */
	static void changeEmail(final String keys, final String summary, final String admin) throws Exception {
		// No template means no e-mail and no error.
		Properties template = Common.get_email_template("Change Setting Email");
		if (template == null) return; // the template does not exist
		String body = template.getProperty("emailBody");
		// The same four placeholders are filled in the body and the subject; {username} and
		// {user_name} both get the admin name.
		body = Common.replace_str(body, "{keys}", keys);
		body = Common.replace_str(body, "{summary}", summary);
		body = Common.replace_str(body, "{username}", admin);
		body = Common.replace_str(body, "{user_name}", admin);
		String subject = template.getProperty("emailSubject");
		subject = Common.replace_str(subject, "{keys}", keys);
		subject = Common.replace_str(subject, "{summary}", summary);
		subject = Common.replace_str(subject, "{username}", admin);
		subject = Common.replace_str(subject, "{user_name}", admin);
		final Properties email_info = new Properties();
		email_info.put("server", ServerStatus.SG("smtp_server"));
		email_info.put("user", ServerStatus.SG("smtp_user"));
		email_info.put("pass", ServerStatus.SG("smtp_pass"));
		email_info.put("ssl", ServerStatus.SG("smtp_ssl"));
		email_info.put("html", ServerStatus.SG("smtp_html"));
		email_info.put("from", template.getProperty("emailFrom"));
		email_info.put("reply_to", template.getProperty("emailReplyTo"));
		// The template's emailCC is the recipient list, put under "to". The SMTP settings come
		// from the server settings.
		email_info.put("to", template.getProperty("emailCC"));
		email_info.put("subject", subject);
		email_info.put("body", body);
		// Sent on a worker thread, so the command does not wait for SMTP. A send failure is only
		// logged.
		com.branevik.client.Worker.startWorker(new Runnable() {
			public void run() {
				try {
					ServerStatus.thisObj.sendEmail(email_info);
				} catch (Throwable t) {
					As2V2Log.log(1, t);
				}
			}
		});
	}

	/**
	 * Does live cover expected: for a Properties every expected key is
	 * covered; for a Vector the same size and every entry covered in order;
	 * scalars are equal by their text.
	 */
	static boolean covers(Object live, Object expected) {
		// No expected value is covered by anything.
		if (expected == null) return true;
		if (expected instanceof Properties) {
			// Extra live keys are allowed: {a:"1"} covers {a:"1"}, and so does {a:"1", b:"2"}.
			if (!(live instanceof Properties)) return false;
			Enumeration e = ((Properties) expected).keys();
			while (e.hasMoreElements()) {
				Object k = e.nextElement();
				if (!covers(((Properties) live).get(k), ((Properties) expected).get(k))) return false;
			}
			return true;
		}
		if (expected instanceof Vector) {
			// Lists must match in size and order: ["x","y"] does not cover ["x"].
			if (!(live instanceof Vector) || ((Vector) live).size() != ((Vector) expected).size()) return false;
			for (int x = 0; x < ((Vector) expected).size(); x++)
				if (!covers(((Vector) live).elementAt(x), ((Vector) expected).elementAt(x))) return false;
			return true;
		}
		// Scalars match by toString text. A null or container live value never matches a scalar.
		return live != null && !(live instanceof Properties) && !(live instanceof Vector) && live.toString().equals(expected.toString());
	}

	/**
	 * A copy of one stored list: an absent list is empty, and a stored value
	 * that is not a list is a warning and empty.
	 */
	static Vector liveCopy(String list_key, Vector problems) throws Refused {
		// An absent list is empty without a warning. A value that is not a list gives one warning,
		// added only once per problems vector.
		Object o = ServerStatus.server_settings.get(list_key);
		if (o == null) return new Vector();
		if (!(o instanceof Vector)) {
			addUnique(problems, "warning: " + list_key + " in prefs.XML is not a list (type=\"vector\" missing?); it is treated as empty");
			return new Vector();
		}
		// Callers only get a clone, so nothing they change reaches the live settings except
		// through saveVector. A failed clone refuses the command.
		Object c = com.branevik.client.Common.CLONE(o);
		if (!(c instanceof Vector)) throw new Refused(list_key + " could not be read right now; try again");
		return (Vector) c;
	}

	/**
	 * Refused when the clone fails, so no caller goes on with the original list.
	 */
	static Vector copyVector(Vector v) throws Refused {
		Object c = com.branevik.client.Common.CLONE(v);
		if (!(c instanceof Vector)) throw new Refused("the registry could not be copied; try again");
		return (Vector) c;
	}

	/**
	 * Refused when the clone fails, so the merge never changes the posted Properties itself.
	 */
	static Properties copyProperties(Properties p) throws Refused {
		Object c = com.branevik.client.Common.CLONE(p);
		if (!(c instanceof Properties)) throw new Refused("the posted data could not be copied");
		return (Properties) c;
	}

	// ---- redaction --------------------------------------------------------------

	/**
	 * A deep copy with every value under a secret name masked, aliases masked
	 * and user info stripped from the other text; null values are dropped.
	 */
	static Object redact(Object o) {
		if (o instanceof Properties) {
			Properties in = (Properties) o;
			Properties out = new Properties();
			Enumeration e = in.keys();
			while (e.hasMoreElements()) {
				Object k = e.nextElement();
				Object v = in.get(k);
				if (v == null) continue;
				out.put(k, secretName(k.toString()) ? redactAll(v) : redact(v));
			}
			return out;
		}
		if (o instanceof Vector) {
			Vector in = (Vector) o;
			Vector out = new Vector();
			for (int x = 0; x < in.size(); x++) if (in.elementAt(x) != null) out.addElement(redact(in.elementAt(x)));
			return out;
		}
		// A leaf has its aliases masked first and then its user info stripped.
		return o == null ? "" : stripUserInfo(As2V2Log.maskAliases(o.toString()));
	}

	/**
	 * Keeps the shape of the structure, but every leaf becomes "***", or "" when empty.
	 */
	static Object redactAll(Object o) {
		if (o instanceof Properties) {
			Properties out = new Properties();
			Enumeration e = ((Properties) o).keys();
			while (e.hasMoreElements()) {
				Object k = e.nextElement();
				Object v = ((Properties) o).get(k);
				if (v != null) out.put(k, redactAll(v));
			}
			return out;
		}
		if (o instanceof Vector) {
			Vector out = new Vector();
			for (int x = 0; x < ((Vector) o).size(); x++) if (((Vector) o).elementAt(x) != null) out.addElement(redactAll(((Vector) o).elementAt(x)));
			return out;
		}
		return redactValue(o == null ? "" : o.toString());
	}

	static String redactValue(String v) {
		// An unset secret stays "", so the answer still shows that it is unset.
		return v == null || v.equals("") ? "" : REDACTED;
	}

	static boolean secretName(String name) {
		String n = name.toLowerCase(java.util.Locale.ROOT);
		// Case-insensitive substring tests, so "keystore_pass", "key_pass_plain", "basic_verifier"
		// and "smtp_pass" all count as secret names.
		return n.indexOf("pass") >= 0 || n.indexOf("verifier") >= 0 || n.indexOf("secret") >= 0 || n.indexOf("token") >= 0 || n.indexOf("authorization") >= 0 || n.indexOf("cookie") >= 0 || n.indexOf("credential") >= 0;
	}

	/**
	 * Headers whose value is masked whole: the receipt delivery option, the
	 * receipt destination, every X- header and the credential headers.
	 */
	static boolean secretHeader(String header) {
		String h = header.trim().toLowerCase(java.util.Locale.ROOT);
		// Exact names after trim and lowercase, plus any name starting with "x-".
		return h.equals("receipt-delivery-option") || h.equals("disposition-notification-to") || h.startsWith("x-") || h.equals("authorization") || h.equals("proxy-authorization") || h.equals("cookie") || h.equals("set-cookie");
	}

	/**
	 * An attribute value made safe to return, by its name: a secret-named
	 * attribute is masked whole, an as2_to attribute has its alias password
	 * masked, and a pm.header. value ("Name: value") is masked by the header
	 * rules. Everything else has aliases masked and user info stripped.
	 */
	static String redactAttribute(String name, String value) {
		// The rules apply in order: a secret name first, then as2_to, then pm.header. values, then
		// the general masking.
		if (value == null) return "";
		if (name == null) name = "";
		if (secretName(name)) return redactValue(value);
		String n = name.toLowerCase(java.util.Locale.ROOT);
		if (n.equals("as2_to") || n.endsWith(".as2_to")) return stripUserInfo(withoutAliasPassword(value));
		if (n.startsWith("pm.header.")) {
			int colon = value.indexOf(':');
			// A header value without a colon is treated as plain text.
			if (colon < 0) return stripUserInfo(As2V2Log.maskAliases(value));
			String header = value.substring(0, colon);
			// For example, "Authorization: Basic abc" becomes "Authorization: ***". The header
			// name keeps its original spelling.
			if (secretHeader(header)) return header + ": " + REDACTED;
			// "AS2-To: NAME-_-pw" keeps the name and masks only the part after "-_-". The text
			// after the colon keeps its leading space.
			if (header.trim().equalsIgnoreCase("as2-to")) return header + ":" + stripUserInfo(withoutAliasPassword(value.substring(colon + 1)));
			return header + ":" + stripUserInfo(As2V2Log.maskAliases(value.substring(colon + 1)));
		}
		return stripUserInfo(As2V2Log.maskAliases(value));
	}

	/**
	 * An AS2 name with the password after its first "-_-" masked.
	 */
	static String withoutAliasPassword(String as2_name) {
		// Cuts at the first "-_-", so "PARTNER-_-pw-_-x" becomes "PARTNER-_-***". A name without
		// the marker is returned as it is.
		int x = as2_name.indexOf("-_-");
		return x < 0 ? as2_name : as2_name.substring(0, x) + "-_-" + REDACTED;
	}

	/**
	 * redactAttribute applied to an attributes map: with only, just those
	 * attributes; without, every attribute.
	 */
	static Properties redactAttributes(java.util.Map attributes, String[] only) {
		Properties out = new Properties();
		if (attributes == null) return out;
		// With a list, only those names are kept, in the order given, and absent or null values
		// are skipped.
		if (only != null) {
			for (int x = 0; x < only.length; x++) {
				Object v = attributes.get(only[x]);
				if (v != null) out.put(only[x], redactAttribute(only[x], String.valueOf(v)));
			}
			return out;
		}
		// Without a list, every entry with a non-null key and value is kept, with its key turned
		// into a String.
		java.util.Iterator it = attributes.entrySet().iterator();
		while (it.hasNext()) {
			java.util.Map.Entry e = (java.util.Map.Entry) it.next();
			if (e.getKey() != null && e.getValue() != null) out.put(String.valueOf(e.getKey()), redactAttribute(String.valueOf(e.getKey()), String.valueOf(e.getValue())));
		}
		return out;
	}

	static String stripUserInfo(String v) {
		return As2V2Log.stripUserInfo(v);
	}

	static Vector safeTexts(Vector v) {
		Vector out = new Vector();
		// A null vector gives an empty one. Every element is turned into text first, so non-String
		// entries are included.
		for (int x = 0; v != null && x < v.size(); x++) out.addElement(stripUserInfo(String.valueOf(v.elementAt(x))));
		return out;
	}

	// ---- messages ---------------------------------------------------------------

	private String listMessages(Properties request) throws Exception {
		MessageStore store = svc.store();
		// No store means AS2 v2 is not running, and the command is refused.
		if (store == null) throw new Refused(NOT_RUNNING);
		String direction = request.getProperty("direction", "").trim().toLowerCase(java.util.Locale.ROOT);
		MessageStore.Direction dir = null;
		if (direction.equals("inbound")) dir = MessageStore.Direction.INBOUND;
		else if (direction.equals("outbound")) dir = MessageStore.Direction.OUTBOUND;
		else if (!direction.equals("") && !direction.equals("all")) throw new Refused("direction must be inbound, outbound or all");
		Vector states = new Vector();
		String[] st = request.getProperty("state", "").split(",");
		// States are a comma list, compared in upper case. Empty parts such as in "HELD,,FAILED"
		// are skipped.
		for (int x = 0; x < st.length; x++) if (!st[x].trim().equals("")) states.addElement(st[x].trim().toUpperCase(java.util.Locale.ROOT));
		String partner = request.getProperty("partner_id", "").trim();
		int limit = DEFAULT_LIMIT;
		String l = request.getProperty("limit", "").trim();
		if (!l.equals("")) {
			// A non-number is refused. Zero or negative falls back to 100, and more than 1000 is
			// cut to 1000.
			try { limit = Integer.parseInt(l); } catch (NumberFormatException e) { throw new Refused("limit must be a number from 1 to " + MAX_LIMIT); }
			if (limit <= 0) limit = DEFAULT_LIMIT;
			if (limit > MAX_LIMIT) limit = MAX_LIMIT;
		}
		// The effectively final copies are what the anonymous Predicate reads.
		final MessageStore.Direction want = dir;
		Predicate<MessageStore.Message> filter = null;
		// With no criteria the filter stays null and is handed to the store as it is.
		if (want != null || states.size() > 0 || !partner.equals("")) {
			filter = new Predicate<MessageStore.Message>() {
				public boolean test(MessageStore.Message m) {
					if (want != null && m.direction() != want) return false;
					if (states.size() > 0 && !states.contains(m.state().toUpperCase(java.util.Locale.ROOT))) return false;
					return partner.equals("") || partner.equals(m.partnerId());
				}
			};
		}
		// One record more than the limit is requested, so more can be set without counting. For
		// example, limit 100 and 101 records give 100 shown and more true.
		List<MessageStore.Message> found = store.list(filter, limit + 1);
		boolean more = found.size() > limit;
		Vector messages = new Vector();
		for (int x = 0; x < found.size() && x < limit; x++) messages.addElement(messageJson(found.get(x), false));
		As2V2Json j = new As2V2Json().put("result", "ok").put("message", messages.size() + " message(s)");
		return j.put("count", messages.size()).put("limit", limit).put("more", more).put("messages", messages).toString();
	}

	private String getMessage(String uuid) throws Exception {
		MessageStore store = svc.store();
		if (store == null) throw new Refused(NOT_RUNNING);
		// A null or blank uuid is refused before the store is asked.
		uuid = uuid == null ? "" : uuid.trim();
		if (uuid.equals("")) throw new Refused("uuid is required");
		MessageStore.Message m = store.get(uuid);
		if (m == null) throw new Refused("no message with this uuid");
		return new As2V2Json().put("result", "ok").put("message", "message " + m.state()).put("record", messageJson(m, true)).toString();
	}

	/**
	 * A message record as JSON. The summary form leaves out the dedupe key
	 * and keeps only the SUMMARY_ATTRIBUTES.
	 */
	static As2V2Json messageJson(MessageStore.Message m, boolean full) {
		// The summary form leaves out dedupe_key, and its attributes are cut to
		// SUMMARY_ATTRIBUTES. Both forms mask aliases in the IDs.
		As2V2Json j = new As2V2Json().put("uuid", m.uuid());
		j.put("direction", m.direction() == MessageStore.Direction.INBOUND ? "inbound" : "outbound");
		j.put("partner_id", m.partnerId() == null ? "" : m.partnerId());
		j.put("message_id", m.messageId() == null ? "" : As2V2Log.maskAliases(m.messageId()));
		if (full) j.put("dedupe_key", m.dedupeKey() == null ? "" : As2V2Log.maskAliases(m.dedupeKey()));
		j.put("state", m.state());
		j.put("created", m.created()).put("created_utc", utc(m.created()));
		j.put("updated", m.updated()).put("updated_utc", utc(m.updated()));
		j.put("attributes", redactAttributes(m.attributes(), full ? null : SUMMARY_ATTRIBUTES));
		return j;
	}

	static String utc(long ms) {
		try {
			// Instant.toString gives ISO-8601 UTC text. An epoch value outside Instant's range
			// throws, and gives "" here.
			return Instant.ofEpochMilli(ms).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A manual redeliver, release or discard of a stored message.
	 */
	private String operate(String op, String uuid, Properties user_info, String admin_user) throws Exception {
		// A null or blank uuid is refused before the endpoint or store is read.
		uuid = uuid == null ? "" : uuid.trim();
		if (uuid.equals("")) throw new Refused("uuid is required");
		As2Endpoint endpoint = svc.endpoint();
		MessageStore store = svc.store();
		if (endpoint == null || store == null) throw new Refused(NOT_RUNNING);
		// Read before the operation, so operationError can tell whether the failure itself changed
		// the record.
		MessageStore.Message before = store.get(uuid);
		// Only Exception is caught here. An Error goes on to run, which logs it and answers with
		// its class name.
		try {
			// Any op other than redeliver or release is a discard. dispatch only passes these
			// three names.
			if (op.equals("redeliver")) endpoint.redeliver(uuid);
			else if (op.equals("release")) endpoint.release(uuid);
			else endpoint.discard(uuid);
		} catch (Exception e) {
			// the stored state before and after the failure decides the text
			MessageStore.Message after = store.get(uuid);
			audit(admin_user, user_info, op + " " + As2V2Log.clean(uuid) + " failed: " + failureName(e));
			As2V2Json j = new As2V2Json().put("result", "error").put("message", operationError(op, e, before, after)).put("uuid", uuid);
			if (after != null) j.put("state", after.state());
			return j.toString();
		}
		MessageStore.Message after = store.get(uuid);
		// A record gone after the operation, as after a discard may be, gives an empty state.
		String state = after == null ? "" : after.state();
		audit(admin_user, user_info, op + " " + As2V2Log.clean(uuid) + ": " + state);
		String done = op.equals("redeliver") ? "redelivered" : op.equals("release") ? "released" : "discarded";
		return new As2V2Json().put("result", "ok").put("message", done + "; the message is " + state).put("uuid", uuid).put("state", state).toString();
	}

	/**
	 * The error text of a failed redeliver, release or discard: a redeliver or
	 * release that changed the message to DELIVERY_FAILED is a failed
	 * delivery; other failures are named by their exception.
	 */
	static String operationError(String op, Throwable t, MessageStore.Message before, MessageStore.Message after) {
		// A delivery failure means a non-discard op, a record now in DELIVERY_FAILED, and either
		// no earlier record or a changed time or state. For example, HELD at 1000 becoming
		// DELIVERY_FAILED at 2000 qualifies. A record that was already DELIVERY_FAILED and was
		// left unchanged is named by its exception instead.
		boolean delivery_failed = !op.equals("discard") && after != null && "DELIVERY_FAILED".equals(after.state()) && (before == null || before.updated() != after.updated() || !before.state().equals(after.state()));
		if (delivery_failed) return op + ": the delivery failed (" + failureName(t) + "); the message is DELIVERY_FAILED and waits for another redeliver or a discard";
		// IllegalArgumentException is reported as an unknown inbound uuid. IllegalStateException
		// passes its cleaned message through.
		if (t instanceof IllegalArgumentException) return op + ": no inbound message with this uuid";
		if (t instanceof IllegalStateException) return op + ": " + As2V2Log.clean(t.getMessage());
		if (t instanceof As2Exception) {
			String f = ((As2Exception) t).failure().name();
			if (f.equals("UNKNOWN_TRADING_RELATIONSHIP")) return op + " failed: " + f + " (the message's AS2 names no longer resolve to its partner and station)";
			if (f.equals("UNEXPECTED_PROCESSING_ERROR")) return op + " failed: " + f + " (the spooled message or its manifest is gone)";
			return op + " failed: " + f;
		}
		return op + " failed: " + t.getClass().getName();
	}

	static String failureName(Throwable t) {
		// An As2Exception is named by its failure code, and anything else by its class name.
		if (t instanceof As2Exception) return ((As2Exception) t).failure().name();
		return t.getClass().getName();
	}

	// ---- health, throttle, shadow report ----------------------------------------

	private String health() throws Exception {
		As2V2Json h = svc.metrics().health();
		// the legacy v1 settings, shown next to v2's health
		Properties legacy = new Properties();
		// Each legacy v1 key is read with siSG, so the legacy values appear next to v2's health.
		for (int x = 0; x < As2V1Nudge.KEYS.length; x++) legacy.put(As2V1Nudge.KEYS[x], ServerStatus.siSG(As2V1Nudge.KEYS[x]));
		// and the shadow worker's counts
		return stripUserInfo(new As2V2Json().put("result", "ok").put("message", "health").put("health", h).put("legacy_v1", legacy).put("shadow", svc.shadowWorker().healthCounts()).toString());
	}

	/**
	 * Lift the throttle block of one IP address, or every block with "all".
	 */
	private String unblock(String ip, Properties user_info, String admin_user) throws Exception {
		ip = ip == null ? "" : ip.trim();
		if (ip.equals("")) throw new Refused("ip is required: an IP address, or all");
		As2V2Throttle throttle = svc.throttle();
		// "all" in any case clears every block.
		if (ip.equalsIgnoreCase("all")) {
			throttle.clear();
			audit(admin_user, user_info, "lifted every throttle block");
			return As2V2Json.ok("every block was lifted");
		}
		String address = ipAddress(ip);
		if (address == null) throw new Refused("ip must be an IP address literal (IPv4 or IPv6) or all");
		// Read before unblock, so the answer can tell a lifted block from an address that was not
		// blocked.
		boolean was_blocked = throttle.blocked(address);
		throttle.unblock(address);
		audit(admin_user, user_info, "lifted the throttle block of " + address + (was_blocked ? "" : " (it was not blocked)"));
		String message = was_blocked ? "the block of " + address + " was lifted" : address + " was not blocked; its failure count was reset";
		return new As2V2Json().put("result", "ok").put("message", message).put("ip", address).put("was_blocked", was_blocked).toString();
	}

	/**
	 * The canonical text of an IP address literal (surrounding brackets and
	 * an IPv6 %zone removed), or null when the text is no IP literal.
	 */
	static String ipAddress(String ip) {
		if (ip == null) return null;
		String v = ip.trim();
		// Brackets are removed, so "[::1]" is read as "::1".
		if (v.startsWith("[") && v.endsWith("]")) v = v.substring(1, v.length() - 1);
		// A zone is cut only when the text has a colon, so "fe80::1%eth0" becomes "fe80::1". Text
		// without a colon is left to ipLiteral.
		if (v.indexOf(':') >= 0 && v.indexOf('%') >= 0) v = v.substring(0, v.indexOf('%'));
		byte[] b = As2V2Registry.ipLiteral(v);
		if (b == null) return null;
		try {
			// getByAddress with raw bytes does no lookup. getHostAddress gives the canonical text,
			// so an address blocked under one spelling can be unblocked under another.
			return java.net.InetAddress.getByAddress(b).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}

	private String shadowReport(Properties request, Properties user_info, String admin_user) throws Exception {
		String partner_id = request.getProperty("partner_id", "").trim();
		String action = request.getProperty("action", "").trim();
		// A plain report is not audited. An empty partner_id is passed through to the worker.
		if (action.equals("")) return svc.shadowWorker().report(partner_id);
		// Only "reset", in any case, is accepted as an action.
		if (!action.equalsIgnoreCase("reset")) throw new Refused("action must be reset or empty");
		// With an empty partner_id every partner is reset. n is the count the worker reports, and
		// it goes into the audit line and the answer.
		int n = svc.shadowWorker().reset(partner_id);
		audit(admin_user, user_info, "shadow results reset for " + (partner_id.equals("") ? "every partner" : "partner " + As2V2Log.clean(partner_id)) + " (" + n + ")");
		return new As2V2Json().put("result", "ok").put("message", "shadow results reset").put("partners", n).toString();
	}

	// ---- shared -------------------------------------------------------------------

	/**
	 * One audit log line: who, from where, what.
	 */
	static void audit(String admin_user, Properties user_info, String what) {
		String ip = user_info == null ? "" : user_info.getProperty("user_ip", "");
		// The user and IP are cleaned here, but what is logged as given, so callers clean any
		// posted id they put into it.
		As2V2Log.log(1, "admin " + As2V2Log.clean(admin_user) + (ip.equals("") ? "" : " (" + As2V2Log.clean(ip) + ")") + ": " + what);
	}

	static String str(Properties p, String key) {
		// A missing key, a null Properties or a non-String value all give "", so callers never see
		// null. A nested Vector, for example, reads as "".
		Object o = p == null ? null : p.get(key);
		return o instanceof String ? (String) o : "";
	}

	static void addUnique(Vector v, String s) {
		// Compared with String equals, so texts that differ only in case both stay.
		if (!v.contains(s)) v.addElement(s);
	}

}
