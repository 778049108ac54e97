package branevik.server.as2v2;

import com.branevik.as2core.compat.LegacyTaskSettings;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.Common;
import branevik.handlers.UserTools;
import branevik.server.As2V1Usage;
import branevik.server.ServerStatus;
import branevik.server.VFS;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/* Applying the dry run: the operator drafts partners, switches them (port flags, URL claims)
 * and switches jobs' As2 tasks; each step reads the live settings before writing. */
public class As2V2ImportApply {

	/**
	 * 7 * 24 * 3600 * 1000 = 604,800,000 ms. The int part (604,800) cannot overflow, and the 1000L
	 * makes the last multiplication long.
	 */
	static final long PLAN_MAX_AGE_MS = 7 * 24 * 3600 * 1000L;

	/** One step of the import, chosen by the request's action. */
	static String command(As2V2Admin admin, Properties request, String site, Properties user_info, String admin_user) throws Exception {
		String action = request.getProperty("action", "").trim().toLowerCase(Locale.ROOT);
		// Task actions and rollback work on live settings only and need no dry run.
		if (action.equals("task_switch") || action.equals("task_rollback"))
			return task(action.equals("task_switch"), request.getProperty("where", ""), request.getProperty("task_index", ""), admin, site, user_info, admin_user);
		if (action.equals("rollback"))
			return rollback(request.getProperty("partner_id", "").trim(), admin, site, user_info, admin_user);
		As2V2Importer.Plan plan = As2V2Importer.lastPlan();
		boolean plan_usable = plan != null && (System.currentTimeMillis() - plan.finished) <= PLAN_MAX_AGE_MS;
		// With no plan, or one older than PLAN_MAX_AGE_MS, a switch falls back to the facts kept
		// at draft time. Without kept facts it reaches the plan errors below.
		if(action.equals("switch") && !plan_usable && switchFacts(request.getProperty("partner_id", "").trim()) != null)
			return switchPartner(null, request.getProperty("partner_id", "").trim(), admin, site, user_info, admin_user);
		if (plan == null)
			return As2V2Json.error("no dry run yet: run as2v2_importLegacy with action=scan first");
		if (System.currentTimeMillis() - plan.finished > PLAN_MAX_AGE_MS)
			return As2V2Json.error("the last dry run is older than 7 days: run as2v2_importLegacy with action=scan again");
		if (action.equals("drafts"))
			return drafts(plan, request.getProperty("partner_ids", "").trim(), request.getProperty("force", "false").equals("true"), admin, site, user_info, admin_user);
		if (action.equals("switch"))
			return switchPartner(plan, request.getProperty("partner_id", "").trim(), admin, site, user_info, admin_user);
		return As2V2Json.error("action must be drafts, switch, rollback, task_switch or task_rollback");
	}

	/** Station and partner drafts, every save disabled. partner_ids is a comma list, or all;
	 * partners that need input are skipped unless force, partners already in the v2 registry
	 * are skipped. */
	static String drafts(As2V2Importer.Plan plan, String ids, boolean force, As2V2Admin admin, String site, Properties user_info, String admin_user) throws Exception {
		if (ids.equals(""))
			return As2V2Json.error("partner_ids is required (comma separated, or all)");
		Vector wanted = new Vector();
		String[] parts = ids.split(",");
		for (int x = 0; x < parts.length; x++)
			if (!parts[x].trim().equals(""))
				wanted.addElement(parts[x].trim());
		Vector results = new Vector();
		Vector stations_done = new Vector();
		for (int x = 0; x < plan.partners.size(); x++) {
			Properties p = (Properties) plan.partners.elementAt(x);
			String id = p.getProperty("partner_id");
			// "all" among the ids selects every partner of the plan.
			if (!wanted.contains("all") && !wanted.contains(id))
				continue;
			As2V2Json r = new As2V2Json().put("partner_id", id);
			String status = p.getProperty("status", "");
			if (status.equals("exists") || status.equals("imported")) {
				results.addElement(r.put("result", "skipped").put("message", "already in the v2 registry (" + status + ")").toString());
				continue;
			}
			if (status.equals("needs_input") && !force) {
				results.addElement(r.put("result", "skipped").put("message", "needs input first: " + p.get("needs")).toString());
				continue;
			}
			Properties station = stationOf(plan, p.getProperty("station_id"));
			if (station == null) {
				results.addElement(r.put("result", "error").put("message", "its station is not in the plan").toString());
				continue;
			}
			Vector messages = new Vector();
			// Each station is saved at most once per call. A station whose save fails is not
			// marked done, so the next partner of it tries again.
			if (!stations_done.contains(station.getProperty("station_id"))) {
				String answer = saveStation(station, admin, site, user_info, admin_user);
				if (!ok(answer)) {
					results.addElement(r.put("result", "error").put("message", "station " + station.getProperty("station_id") + " was not saved").put("answer", answer).toString());
					continue;
				}
				stations_done.addElement(station.getProperty("station_id"));
				messages.addElement("station " + station.getProperty("station_id") + " saved (disabled)");
			}
			// Aliases are set after the station save so alias() finds the live station. Their
			// messages are reported even if the partner save then fails.
			Vector alias_users = p.get("alias_users") instanceof Vector ? (Vector) p.get("alias_users") : new Vector();
			for (int y = 0; y < alias_users.size(); y++) {
				String to = alias_users.elementAt(y).toString();
				String message = alias(station, p, to, admin, site, user_info, admin_user);
				messages.addElement(message);
			}
			// A shallow clone: the plan entry keeps its own flags, but its Vectors are shared.
			Properties partner = (Properties) p.clone();
			partner.put("enabled", "false");
			partner.put("claim_on_shared_url", "false");
			partner.put("draft", "true");
			String answer = admin.saveEntry(false, partner, site, user_info, admin_user);
			if (!ok(answer)) {
				results.addElement(r.put("result", "error").put("message", "partner was not saved").put("answer", answer).put("done", messages).toString());
				continue;
			}
			// Facts are kept only for a partner whose draft was saved.
			keepSwitchFacts(p);
			messages.addElement("partner saved (disabled)");
			results.addElement(r.put("result", "ok").put("done", messages).toString());
		}
		return "{\"result\":\"ok\",\"message\":\"drafts\",\"partners\":[" + join(results) + "]}";
	}

	/* The dry run's facts a later switch still needs, kept per partner id in v1's usage state,
	 * so a switch without a usable plan (after a restart, or once the plan is too old) still
	 * knows the partner's ports, encryption and addressed IDs. A later draft overwrites them. */
	static final String[] SWITCH_FACTS = new String[] { "ports", "encryption_seen", "addressed" };

	static void keepSwitchFacts(Properties planned) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < SWITCH_FACTS.length; x++) {
			if (x > 0)
				sb.append('&');
			// The format is "ports=a,b&encryption_seen=c&addressed=d", each item url-encoded
			// before joining. A missing or non-Vector fact is written as an empty list.
			sb.append(SWITCH_FACTS[x]).append('=');
			Vector v = planned.get(SWITCH_FACTS[x]) instanceof Vector ? (Vector) planned.get(SWITCH_FACTS[x]) : new Vector();
			for (int y = 0; y < v.size(); y++)
				sb.append(y > 0 ? "," : "").append(Common.url_encode(v.elementAt(y).toString()));
		}
		// Keyed by partner id; a later draft of the same partner replaces the whole string.
		As2V1Usage.setState("import_switch_facts." + planned.getProperty("partner_id", ""), sb.toString());
	}

	static Properties switchFacts(String id) {
		String s = As2V1Usage.getState("import_switch_facts." + id, null);
		if (s == null)
			return null;
		Properties p = new Properties();
		// The -1 limit keeps empty trailing lists such as "addressed=", so each name still maps to
		// an empty Vector.
		String[] lists = s.split("&", -1);
		for (int x = 0; x < lists.length; x++) {
			int eq = lists[x].indexOf('=');
			// An entry without '=', or with an empty name, is skipped.
			if (eq > 0) {
				Vector v = new Vector();
				// An empty list splits into one empty item, which is dropped below, so "ports="
				// gives an empty Vector.
				String[] items = lists[x].substring(eq + 1).split(",");
				for (int y = 0; y < items.length; y++)
					if (!items[y].equals(""))
						v.addElement(Common.url_decode(items[y]));
				p.put(lists[x].substring(0, eq), v);
			}
		}
		return p;
	}

	/** Create the station as a disabled draft, or add the plan's AS2 IDs to the as2_ids of the
	 * live station, keeping its other settings. */
	static String saveStation(Properties station, As2V2Admin admin, String site, Properties user_info, String admin_user) throws Exception {
		Properties live = live("as2v2_stations", "station_id", station.getProperty("station_id"));
		Properties s;
		if (live == null) {
			s = (Properties) station.clone();
			s.put("enabled", "false");
			s.put("draft", "true");
		} else {
			s = (Properties) com.branevik.client.Common.CLONE(live);
			// The plan's as2_id and as2_ids are added to the live as2_ids, skipping the live
			// primary as2_id and IDs already listed.
			Vector ids = s.get("as2_ids") instanceof Vector ? (Vector) s.get("as2_ids") : new Vector();
			Vector want = new Vector();
			want.addElement(station.getProperty("as2_id"));
			want.addAll((Vector) station.get("as2_ids"));
			for (int x = 0; x < want.size(); x++)
				if (!want.elementAt(x).equals(s.getProperty("as2_id")) && !ids.contains(want.elementAt(x)))
					ids.addElement(want.elementAt(x));
			s.put("as2_ids", ids);
			// Every station save in this class drops legacy_aliases from the copy before
			// saveEntry.
			s.remove("legacy_aliases");
		}
		return admin.saveEntry(true, s, site, user_info, admin_user);
	}

	/** Set one legacy alias on the live station. The candidate passwords found in v1's records
	 * are checked against the receiving account's stored password; the one that matches is
	 * saved (the station keeps it hashed). If none matches, the message names the fields the
	 * operator can set instead. */
	static String alias(Properties station, Properties p, String to, As2V2Admin admin, String site, Properties user_info, String admin_user) throws Exception {
		/* the receiving account: a route of this pair (or one without as2_to), else the first route */
		Vector routes = (Vector) p.get("routes");
		String group = "", user = "";
		for (int x = 0; x < routes.size(); x++) {
			Properties r = (Properties) routes.elementAt(x);
			// The last route that has no as2_to, or names this ID, wins. While no user is chosen
			// any route is taken, so without a match the first route with a username is used.
			if (!r.containsKey("as2_to") || r.getProperty("as2_to").equals(to) || user.equals("")) {
				group = r.getProperty("user_group", "");
				user = r.getProperty("username", "");
			}
		}
		Vector candidates = passwordCandidates(group, user, to, routes);
		String password = null;
		Properties u = UserTools.ut.getUser(group, user, true);
		if (u != null) {
			// A salt of "random" is passed to the password check as empty.
			String salt = u.getProperty("salt", "").equals("random") ? "" : u.getProperty("salt", "");
			// Stops at the first matching candidate, so the order in which passwordCandidates
			// collected them decides.
			for (int x = 0; x < candidates.size() && password == null; x++) {
				String c = candidates.elementAt(x).toString();
				if (UserTools.check_pass_variants(u.getProperty("password", ""), c, salt))
					password = c;
			}
		}
		if (password == null)
			return "no legacy alias for " + As2V2Log.clean(to) + ": none of the " + candidates.size() + " password(s) found in v1's records logs in as user " + As2V2Log.clean(user) + " (set it with as2v2_saveStation alias_user and alias_password_plain)";
		Properties s = (Properties) com.branevik.client.Common.CLONE(live("as2v2_stations", "station_id", station.getProperty("station_id")));
		if (s == null)
			return "no legacy alias for " + As2V2Log.clean(to) + ": the station is not saved";
		s.remove("legacy_aliases");
		s.put("alias_user", to);
		// The plaintext goes to saveEntry only in this clone and is removed from it after the
		// save.
		s.put("alias_password_plain", password);
		password = null;
		String answer = admin.saveEntry(true, s, site, user_info, admin_user);
		s.remove("alias_password_plain");
		return ok(answer) ? "legacy alias for " + As2V2Log.clean(to) + " created from the password found in v1's records (hashed; the password is not stored)" : "the legacy alias for " + As2V2Log.clean(to) + " was not saved";
	}

	/** The passwords that follow the "to-_-" marker in v1's outbound MDNs: in the file names in
	 * the route folders (newest first), in the bodies of the newest 20 of them, and in the file
	 * names of the uploads log. */
	static Vector passwordCandidates(String group, String user, String to, Vector routes) {
		Vector out = new Vector();
		String marker = to + "-_-";
		for (int x = 0; x < routes.size(); x++) {
			Properties r = (Properties) routes.elementAt(x);
			VFS vfs = null;
			try {
				vfs = UserTools.ut.getVFS(r.getProperty("user_group"), r.getProperty("username"));
				Vector all = new Vector();
				vfs.getListing(all, r.getProperty("path", "/"));
				Vector items = new Vector();
				for (int y = 0; y < all.size(); y++)
					if (all.elementAt(y) instanceof Properties && ((Properties) all.elementAt(y)).getProperty("name", "").endsWith(".out.mdn"))
						items.addElement(all.elementAt(y));
				all = null;
				// Newest first by the listing's "modified" value; a missing value counts as "0".
				Collections.sort(items, new Comparator() {
					public int compare(Object a, Object b) {
						return Long.compare(As2V2Importer.lg(((Properties) b).getProperty("modified", "0")), As2V2Importer.lg(((Properties) a).getProperty("modified", "0")));
					}
				});
				int read = 0;
				for (int y = 0; y < items.size() && y < 5000; y++) {
					Properties item = (Properties) items.elementAt(y);
					String name = item.getProperty("name", "");
					if (name.endsWith(".out.mdn")) {
						fromName(name, marker, out);
						// Post-increment: bodies are read for the first 20 MDNs in that order
						// (read 0 to 19), while names are scanned for up to 5000.
						if (read++ < 20) {
							try {
								String path = r.getProperty("path", "/") + name;
								Properties full = vfs.get_item(path);
								GenericClient c = vfs.getClient(full);
								try (InputStream in = c.download(new VRL(full.getProperty("url")).getPath(), 0, -1, true)) {
									ByteArrayOutputStream b = new ByteArrayOutputStream();
									byte[] buf = new byte[8192];
									int n;
									// The size test runs before each read, so at most 65536 + 8191
									// bytes are kept per MDN.
									while (b.size() < 65536 && (n = in.read(buf)) >= 0)
										b.write(buf, 0, n);
									fromMdn(new String(b.toByteArray(), "UTF8"), marker, out);
								} finally {
									vfs.releaseClient(c);
								}
							} catch (Throwable t) {
							}
						}
					}
				}
			} catch (Throwable t) {
			} finally {
				// A failure on one route skips the rest of that route only. The VFS is
				// disconnected either way, and its errors are ignored.
				try {
					if (vfs != null)
						vfs.disconnect();
				} catch (Throwable t1) {
				}
			}
		}
		/* the uploads log */
		try {
			Vector rows = As2V2Importer.mdnUploads(user, ".out.mdn", 200);
			for (int x = 0; rows != null && x < rows.size() && x < 200; x++)
				fromName(As2V2Importer.col((Properties) rows.elementAt(x), "FILE_NAME"), marker, out);
		} catch (Throwable t) {
		}
		return out;
	}

	static void fromName(String name, String marker, Vector out) {
		if (name == null)
			return;
		int at = name.indexOf(marker);
		if (at < 0)
			return;
		// Example: marker "X-_-" and name "X-_-pw1_.out.mdn" give "pw1_.out.mdn". Then ".out.mdn"
		// (8 characters) and the trailing "_" are cut, leaving "pw1".
		String pw = name.substring(at + marker.length());
		if (pw.endsWith(".out.mdn"))
			pw = pw.substring(0, pw.length() - 8);
		if (pw.endsWith("_"))
			pw = pw.substring(0, pw.length() - 1);
		// Empty results and duplicates are dropped, so each candidate is checked once.
		if (!pw.equals("") && !out.contains(pw))
			out.addElement(pw);
	}

	static void fromMdn(String text, String marker, Vector out) {
		// Splits on LF or CRLF. Header names are matched case-insensitively after trimming.
		String[] lines = text.split("\r?\n");
		for (int x = 0; x < lines.length; x++) {
			String l = lines[x].trim();
			if (l.toLowerCase(Locale.ROOT).startsWith("original-recipient:") || l.toLowerCase(Locale.ROOT).startsWith("final-recipient:")) {
				String v = l.substring(l.indexOf(':') + 1).trim();
				// "rfc822;" is 7 characters. Example: Final-Recipient: rfc822; "X-_-pw1" yields
				// "pw1" once the quotes are cut.
				if (v.toLowerCase(Locale.ROOT).startsWith("rfc822;"))
					v = v.substring(7).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
					v = v.substring(1, v.length() - 1);
				if (v.startsWith(marker)) {
					String pw = v.substring(marker.length());
					if (!pw.equals("") && !out.contains(pw))
						out.addElement(pw);
				}
			}
		}
	}

	/** Switch one partner to v2: its station and the partner are enabled, the partner claims its
	 * pair on v1's URLs, and the ports it used get as2v2_allowed. A partner that posted over plain
	 * HTTP is switched only when it requires signed messages, its encryption was seen in every
	 * case, and no other enabled partner could reach that port without required encryption; it
	 * then requires signed and encrypted messages. */
	static String switchPartner(As2V2Importer.Plan plan, String id, As2V2Admin admin, String site, Properties user_info, String admin_user) throws Exception {
		Properties live_p = live("as2v2_partners", "partner_id", id);
		if (live_p == null)
			return As2V2Json.error("partner " + As2V2Log.clean(id) + " is not in the registry: create the drafts first (action=drafts)");
		Properties live_s = live("as2v2_stations", "station_id", live_p.getProperty("station_id", ""));
		if (live_s == null)
			return As2V2Json.error("the station of partner " + As2V2Log.clean(id) + " is not in the registry");
		Vector done = new Vector();
		/* the dry run's facts of this partner: this run's plan, or the facts kept when it was drafted */
		Properties planned = plan == null ? null : partnerOf(plan, id);
		if (planned == null)
			planned = switchFacts(id);
		// Without a plan or kept facts, ports is empty. No plain HTTP check then applies, and
		// openPorts only reports that no port is known.
		Vector ports = planned != null && planned.get("ports") instanceof Vector ? (Vector) planned.get("ports") : new Vector();
		Vector plain = plainHttpPorts(ports);
		// Every plain HTTP refusal returns before any save, so a refused switch changes nothing.
		if (plain.size() > 0) {
			Vector encs = planned != null && planned.get("encryption_seen") instanceof Vector ? (Vector) planned.get("encryption_seen") : new Vector();
			// An absent require_signed counts as signed.
			if(!live_p.getProperty("require_signed","true").equals("true"))
				return As2V2Json.error("partner " + As2V2Log.clean(id) + " reached v1 on plain HTTP port " + join(plain) + " with unsigned messages: AS2 v2 takes a partner over plain HTTP only when every message is signed and encrypted. Have it post to an HTTPS port, then switch it again");
			// An empty list means no journal entry was found. A single "none" or "unknown" among
			// the messages refuses the whole partner.
			if (encs.size() == 0 || encs.contains("none") || encs.contains("unknown"))
				return As2V2Json.error("partner " + As2V2Log.clean(id) + " reached v1 on plain HTTP port " + join(plain) +
					(encs.contains("none") ? " with unencrypted messages" : ", and its encryption is not known (no journal entry)") + ": AS2 v2 takes a partner over plain HTTP only when every message is signed and encrypted. Have it post to an HTTPS port (or encrypt), then switch it again");
			Vector blockers = plainHttpBlockers(plain, id);
			if (blockers.size() > 0)
				return As2V2Json.error("opening plain HTTP port " + join(plain) + " to AS2 v2 would let enabled partners " + join(blockers) +
					" arrive there without required encryption: give them allowed_ports naming TLS ports, or require_encrypted, then switch again");
		}
		/* a station that was still a draft is noted, so the rollback can make it a draft again */
		boolean station_was_draft = live_s.getProperty("draft", "false").equals("true");
		// A station that is enabled but still marked draft is saved too, so its draft flag becomes
		// false.
		if (!live_s.getProperty("enabled", "true").equals("true") || station_was_draft) {
			Properties s = (Properties) com.branevik.client.Common.CLONE(live_s);
			s.put("enabled", "true");
			s.put("draft", "false");
			s.remove("legacy_aliases");
			String answer = admin.saveEntry(true, s, site, user_info, admin_user);
			if (!ok(answer))
				return "{\"result\":\"error\",\"message\":\"the station could not be enabled\",\"answer\":" + answer + "}";
			done.addElement("station " + live_s.getProperty("station_id") + " enabled");
			// Recorded only after the station save succeeded. The rollback reads this marker and
			// clears it once the station is a draft again.
			if (station_was_draft)
				As2V1Usage.setState("import_station_draft." + live_s.getProperty("station_id"), "true");
		}
		Properties p = (Properties) com.branevik.client.Common.CLONE(live_p);
		p.put("enabled", "true");
		p.put("claim_on_shared_url", "true");
		p.put("draft", "false");
		// A partner on plain HTTP is made to require both, matching the checks above.
		if (plain.size() > 0) {
			p.put("require_signed", "true");
			p.put("require_encrypted", "true");
		}
		String answer = admin.saveEntry(false, p, site, user_info, admin_user);
		if (!ok(answer))
			return "{\"result\":\"error\",\"message\":\"the partner could not be switched\",\"answer\":" + answer + "}";
		done.addElement("partner " + id + " enabled, claims its pair on v1's URLs");
		if (plain.size() > 0)
			done.addElement("partner " + id + " requires signed and encrypted messages: it posts to plain HTTP port " + join(plain));
		// Ports are opened only after the partner save succeeded.
		Vector port_msgs = openPorts(ports);
		done.addAll(port_msgs);
		/* mark the pair as switched for every AS2 ID it addressed */
		Vector addressed = planned != null && planned.get("addressed") instanceof Vector ? (Vector) planned.get("addressed") : new Vector();
		for (int x = 0; x < addressed.size(); x++)
			As2V1Usage.setState("switched." + live_p.getProperty("as2_id") + "|" + addressed.elementAt(x), "" + System.currentTimeMillis());
		As2V2Log.log(0, "AS2 v1 import: partner " + As2V2Log.clean(id) + " switched to v2 by " + As2V2Log.clean(admin_user));
		return new As2V2Json().put("result", "ok").put("message", "partner " + id + " switched to AS2 v2").put("done", done).toString();
	}

	static Vector openPorts(Vector ports) {
		Vector msgs = new Vector();
		if (ports.size() == 0) {
			msgs.addElement("no port is known for this partner (it was found in logs or stats only): set as2v2_allowed on the port it posts to");
			return msgs;
		}
		Vector servers = ServerStatus.VG("server_list");
		boolean changed = false;
		for (int x = 0; servers != null && x < servers.size(); x++) {
			Properties item = (Properties) servers.elementAt(x);
			// Ports are matched as strings against the server list's "port" value. Items are
			// changed in place in the live list and saved once at the end if any changed.
			if (ports.contains(item.getProperty("port", ""))) {
				String type = item.getProperty("serverType", "").toUpperCase(Locale.ROOT);
				if (type.equals("HTTP") || type.equals("HTTPS")) {
					if (!item.getProperty("as2v2_allowed", "false").equals("true")) {
						item.put("as2v2_allowed", "true");
						changed = true;
						msgs.addElement("port " + item.getProperty("port") + ": as2v2_allowed set");
					}
					/* a plain HTTP port also needs as2v2_allow_plain_http so the partner keeps its URL */
					if (type.equals("HTTP") && !item.getProperty("as2v2_allow_plain_http", "false").equals("true")) {
						item.put("as2v2_allow_plain_http", "true");
						changed = true;
						msgs.addElement("port " + item.getProperty("port") + " is plain HTTP: as2v2_allow_plain_http set so the partner keeps its URL");
					}
				}
			}
		}
		if (changed)
			ServerStatus.thisObj.save_server_settings(false);
		return msgs;
	}

	/** The plain HTTP ports among a partner's ports, from the live server list, without duplicates. */
	static Vector plainHttpPorts(Vector ports) {
		Vector out = new Vector();
		Vector servers = ServerStatus.VG("server_list");
		for (int x = 0; servers != null && x < servers.size(); x++) {
			if(!(servers.elementAt(x) instanceof Properties))
				continue;
			Properties item = (Properties) servers.elementAt(x);
			if(ports.contains(item.getProperty("port", "")) && item.getProperty("serverType", "").toUpperCase(Locale.ROOT).equals("HTTP") &&
					!out.contains(item.getProperty("port", "")))
				out.addElement(item.getProperty("port", ""));
		}
		return out;
	}

	/** The other enabled partners that do not require signed and encrypted messages and could
	 * reach one of these plain HTTP ports (no allowed_ports, or allowed_ports naming the port's
	 * scope). Only ports not yet fully open to v2 over plain HTTP count. */
	static Vector plainHttpBlockers(Vector plain_ports, String except_id) {
		Vector scopes = new Vector();
		Vector servers = ServerStatus.VG("server_list");
		for (int x = 0; servers != null && x < servers.size(); x++) {
			if (!(servers.elementAt(x) instanceof Properties))
				continue;
			Properties item = (Properties) servers.elementAt(x);
			// Only plain HTTP ports that lack as2v2_allow_plain_http or as2v2_allowed count. Once
			// a switch has set both, that port no longer blocks later switches.
			if (plain_ports.contains(item.getProperty("port", "")) &&
					item.getProperty("serverType", "").toUpperCase(Locale.ROOT).equals("HTTP") &&
					(!item.getProperty("as2v2_allow_plain_http", "false").equals("true")
					|| !item.getProperty("as2v2_allowed", "false").equals("true")))
				scopes.addElement(As2V2Registry.portScope(item));
		}
		Vector out = new Vector();
		Object o = ServerStatus.server_settings.get("as2v2_partners");
		if (scopes.size() == 0 || !(o instanceof Vector))
			return out;
		Vector partners = (Vector) o;
		for (int x = 0; x < partners.size(); x++) {
			if (!(partners.elementAt(x) instanceof Properties))
				continue;
			Properties p = (Properties) partners.elementAt(x);
			String pid = p.getProperty("partner_id", "").trim();
			if (pid.equals(except_id) || !p.getProperty("enabled", "true").equals("true"))
				continue;
			/* a partner requiring signed and encrypted messages is no blocker */
			if (p.getProperty("require_signed", "true").equals("true") && p.getProperty("require_encrypted", "false").equals("true"))
				continue;
			/* no allowed_ports reaches every port */
			Vector allowed = p.get("allowed_ports") instanceof Vector ? (Vector) p.get("allowed_ports") : new Vector();
			// An empty allowed_ports reaches every port; otherwise it must name one of the scopes
			// collected above.
			boolean reaches = allowed.size() == 0;
			for (int y = 0; !reaches && y < scopes.size(); y++) {
				if (allowed.contains(scopes.elementAt(y)))
					reaches = true;
			}
			if(reaches)
				out.addElement(As2V2Log.clean(pid));
		}
		return out;
	}

	/** Undo a switch: the partner no longer claims its pair and is disabled (a draft again if the
	 * import created it); its station becomes a draft again when the switch enabled it and no
	 * other partner of it is switched. Ports keep as2v2_allowed. */
	static String rollback(String id, As2V2Admin admin, String site, Properties user_info, String admin_user) throws Exception {
		Properties live_p = live("as2v2_partners", "partner_id", id);
		if (live_p == null)
			return As2V2Json.error("partner " + As2V2Log.clean(id) + " is not in the registry");
		Properties p = (Properties) com.branevik.client.Common.CLONE(live_p);
		p.put("claim_on_shared_url", "false");
		p.put("enabled", "false");
		/* a partner the import created goes back to draft */
		boolean imported = live_p.getProperty("description", "").equals("AS2 v1 import") || live_p.getProperty("draft", "false").equals("true");
		if (imported)
			p.put("draft", "true");
		String answer = admin.saveEntry(false, p, site, user_info, admin_user);
		if (!ok(answer))
			return "{\"result\":\"error\",\"message\":\"the partner could not be rolled back\",\"answer\":" + answer + "}";
		Properties live_s = live("as2v2_stations", "station_id", live_p.getProperty("station_id", ""));
		String station_id = live_p.getProperty("station_id", "");
		String station_note = "";
		/* the station goes back to draft only if the switch opened it and no other partner of it
		 * is still switched */
		if (live_s != null && As2V1Usage.getState("import_station_draft." + station_id, "").equals("true") && !otherSwitched(station_id, id)) {
			Properties st = (Properties) com.branevik.client.Common.CLONE(live_s);
			st.put("enabled", "false");
			st.put("draft", "true");
			st.remove("legacy_aliases");
			String s_answer = admin.saveEntry(true, st, site, user_info, admin_user);
			if (ok(s_answer)) {
				As2V1Usage.setState("import_station_draft." + station_id, null);
				station_note = "; station " + station_id + " is a draft again";
			} else
				station_note = "; station " + station_id + " stays enabled (it could not be saved back as a draft)";
		}
		Vector ids = new Vector();
		if (live_s != null) {
			ids.addElement(live_s.getProperty("as2_id", ""));
			if (live_s.get("as2_ids") instanceof Vector)
				ids.addAll((Vector) live_s.get("as2_ids"));
		}
		for (int x = 0; x < ids.size(); x++)
			As2V1Usage.setState("switched." + live_p.getProperty("as2_id") + "|" + ids.elementAt(x), null);
		As2V2Log.log(0, "AS2 v1 import: partner " + As2V2Log.clean(id) + " rolled back to v1 by " + As2V2Log.clean(admin_user));
		return As2V2Json.ok("partner " + id + " rolled back: v2 no longer claims it, v1 serves it as before" + station_note +
			" (ports keep as2v2_allowed: v2 takes only the pairs and the path it claims, everything else stays with v1)");
	}

	static boolean otherSwitched(String station_id, String except_id) {
		Object o = ServerStatus.server_settings.get("as2v2_partners");
		if (!(o instanceof Vector))
			return false;
		Vector v = (Vector) o;
		for (int x = 0; x < v.size(); x++) {
			if (v.elementAt(x) instanceof Properties) {
				Properties p = (Properties) v.elementAt(x);
				// enabled defaults to true and claim_on_shared_url to false.
				if (!p.getProperty("partner_id", "").trim().equals(except_id) && p.getProperty("station_id", "").trim().equals(station_id) && p.getProperty("enabled", "true").equals("true") && p.getProperty("claim_on_shared_url", "false").equals("true"))
					return true;
			}
		}
		return false;
	}

	/** Switch one As2 task of a job to v2 (as2_engine=v2) or back. The job file is read, the one
	 * task changed, the file backed up on first write, and the job saved through
	 * AdminControls.addJob. */
	static String task(boolean to_v2, String where, String index, As2V2Admin admin, String site, Properties user_info, String admin_user) throws Exception {
		String base = System.getProperty("crushmft.jobs_location", "./") + "jobs/";
		// ".." is refused so where stays below the jobs folder. base defaults to "./jobs/".
		if (where.equals("") || where.indexOf("..") >= 0)
			return As2V2Json.error("where must be the job path of the dry run");
		File_S xml = new File_S(base + where + "/job.XML");
		if (!xml.exists())
			return As2V2Json.error("job " + As2V2Log.clean(where) + " does not exist");
		Object o = Common.readXMLObject(new java.io.ByteArrayInputStream(java.nio.file.Files.readAllBytes(xml.toPath())));
		if (!(o instanceof Properties) || !(((Properties) o).get("tasks") instanceof Vector))
			return As2V2Json.error("job " + As2V2Log.clean(where) + " has no tasks");
		Properties job = (Properties) o;
		Vector tasks = (Vector) job.get("tasks");
		int i = (int) As2V2Importer.lg(index);
		if (i < 0 || i >= tasks.size() || !(tasks.elementAt(i) instanceof Properties) || !((Properties) tasks.elementAt(i)).getProperty("type", "").equalsIgnoreCase("As2"))
			return As2V2Json.error("task " + As2V2Log.clean(index) + " of job " + As2V2Log.clean(where) + " is not an As2 task");
		Properties t = (Properties) tasks.elementAt(i);
		// The backup is taken only on the first write, so it keeps the job as it was before the
		// import and later switches or rollbacks never overwrite it. It is taken before the
		// refusal checks below, so even a refused switch leaves a copy of the unchanged file.
		File_S backup = new File_S(xml.getPath() + ".as2import_backup");
		if (!backup.exists())
			java.nio.file.Files.copy(xml.toPath(), backup.toPath());
		String engine_note = "";
		if (to_v2) {
			/* a task with something AS2 v2 does not send stays on v1 untouched */
			if (!LegacyTaskSettings.parse(t).refusals().isEmpty())
				return As2V2Json.error("the task uses something AS2 v2 never sends (RC2, RC4, DES or MD5): it stays on v1");
			/* refuse when v2 would refuse every send of the task */
			String guard = taskGuard(t);
			if (guard != null)
				return As2V2Json.error(guard);
			t.put("as2_engine", "v2");
			/* an asynchronous as2ResponseUrl outside v2's path is pointed at v2's path on the same origin */
			String url = v2ResponseUrl(t, As2V2Service.instance().path());
			if (url != null) {
				String was = t.getProperty("as2ResponseUrl", "");
				t.put("as2ResponseUrl", url);
				engine_note = "; as2ResponseUrl " + As2V2Log.stripUserInfo(As2V2Log.clean(was)) + " is now " + As2V2Log.clean(url) + ", where AS2 v2 takes the partner's asynchronous receipts";
				/* a port not open to v2 is warned about, not refused: switching the partner opens it */
				String port_problem = v2PortProblem(url);
				if (port_problem != null)
					engine_note += " (warning: " + port_problem + ")";
			}
		} else {
			/* restore the engine from before the import, or remove it when there was none */
			String before = engineBefore(backup, i);
			// With no backup, no matching As2 task in it, or an empty engine, as2_engine is
			// removed.
			if (before != null && !before.equals(""))
				t.put("as2_engine", before);
			else
				t.remove("as2_engine");
			if (before != null && !before.equals(""))
				engine_note = " (as2_engine " + As2V2Log.clean(before) + " as before the import)";
			/* restore the as2ResponseUrl from before the import */
			String url_before = valueBefore(backup, i, "as2ResponseUrl");
			// valueBefore gives "" when the pre-import task had no as2ResponseUrl, so a URL added
			// by the switch is replaced with an empty value. A null leaves the current URL.
			if (url_before != null && !url_before.equals(t.getProperty("as2ResponseUrl", ""))) {
				t.put("as2ResponseUrl", url_before);
				engine_note += " (as2ResponseUrl as before the import)";
			}
		}
		Properties request = new Properties();
		request.put("name", where);
		request.put("data", Common.url_encode(Common.getXMLString(job, "job", null)));
		request.put("calling_user", admin_user);
		Object saved = branevik.server.AdminControls.addJob(request, site);
		// addJob's answer counts as failed when it is null or starts with "FAILURE".
		if (saved == null || String.valueOf(saved).startsWith("FAILURE"))
			return As2V2Json.error("job " + As2V2Log.clean(where) + " could not be saved: " + As2V2Log.clean(String.valueOf(saved)));
		As2V2Log.log(0, "AS2 v1 import: task " + i + " of job " + As2V2Log.clean(where) + (to_v2 ? " switched to AS2 v2" : " rolled back" + engine_note) + " by " + As2V2Log.clean(admin_user));
		return As2V2Json.ok("task " + i + " of job " + where + (to_v2 ? " now runs on AS2 v2 (as2_engine=v2) from its next run" : " runs as before the import from its next run") + engine_note +
			"; job.XML.as2import_backup holds the version before the import");
	}

	/** The as2ResponseUrl a v2 task should use: the URL's origin with v2's path, or null when the
	 * receipt is not asynchronous, the URL is empty, holds a job variable, has no scheme, or
	 * already points below v2's path. */
	static String v2ResponseUrl(Properties t, String v2_path) {
		try {
			LegacyTaskSettings.Config c = LegacyTaskSettings.parse(t);
			if (c.mdnMode() != com.branevik.as2core.outbound.MdnMode.ASYNC)
				return null;
			String url = t.getProperty("as2ResponseUrl", "").trim();
			/* a '{' is an unevaluated job variable */
			if (url.equals("") || url.indexOf('{') >= 0)
				return null;
			// scheme <= 0 rejects a URL without "://" or with nothing before it.
			int scheme = url.indexOf("://");
			if (scheme <= 0)
				return null;
			int slash = url.indexOf('/', scheme + 3);
			String origin = slash < 0 ? url : url.substring(0, slash);
			String path = slash < 0 ? "/" : url.substring(slash);
			// Example: path "/in?x=1#f" becomes "/in/". With no '/' after the host the origin is
			// the whole URL and the path is "/".
			if (path.indexOf('#') >= 0)
				path = path.substring(0, path.indexOf('#'));
			if (path.indexOf('?') >= 0)
				path = path.substring(0, path.indexOf('?'));
			if (!path.endsWith("/"))
				path = path + "/";
			if (path.startsWith(v2_path))
				return null; /* already v2's path */
			return origin + v2_path;
		} catch (Throwable e) {
			return null;
		}
	}

	/** A warning when no port of this server with the URL's port number allows AS2 v2, else null. */
	static String v2PortProblem(String url) {
		try {
			VRL v = new VRL(url);
			int port = v.getPort();
			Vector list = ServerStatus.VG("server_list");
			for (int x = 0; list != null && x < list.size(); x++) {
				Properties p = (Properties) list.elementAt(x);
				// A port of any server type with the same number counts. A URL that cannot be
				// parsed gives no warning.
				if (As2V2Importer.lg(p.getProperty("port", "0")) == port && p.getProperty("as2v2_allowed", "false").equals("true"))
					return null;
			}
			return "no port " + port + " of this server allows AS2 v2 (as2v2_allowed): the partner's receipts would be refused there until one does (switching the partner sets it on the ports it used)";
		} catch (Throwable t) {
			return null;
		}
	}

	/** One task's value from the saved (pre-import) job, for the rollback. */
	static String valueBefore(File_S backup, int index, String key) {
		try {
			if (!backup.exists())
				return null;
			Object o = Common.readXMLObject(new java.io.ByteArrayInputStream(java.nio.file.Files.readAllBytes(backup.toPath())));
			if (!(o instanceof Properties) || !(((Properties) o).get("tasks") instanceof Vector))
				return null;
			Vector tasks = (Vector) ((Properties) o).get("tasks");
			if (index < 0 || index >= tasks.size() || !(tasks.elementAt(index) instanceof Properties))
				return null;
			Properties t = (Properties) tasks.elementAt(index);
			if (!t.getProperty("type", "").equalsIgnoreCase("As2"))
				return null;
			// Returns "" for a key the task lacked. Null only when the backup is missing or
			// unreadable, or its task at this index is not As2.
			return t.getProperty(key, "");
		} catch (Exception e) {
			return null;
		}
	}

	/** The task's as2_engine in the saved (pre-import) job, for the rollback: an explicit value
	 * is restored as it was, an absent one stays absent. */
	static String engineBefore(File_S backup, int index) {
		try {
			if (!backup.exists())
				return null;
			Object o = Common.readXMLObject(new java.io.ByteArrayInputStream(java.nio.file.Files.readAllBytes(backup.toPath())));
			if (!(o instanceof Properties) || !(((Properties) o).get("tasks") instanceof Vector))
				return null;
			Vector tasks = (Vector) ((Properties) o).get("tasks");
			if (index < 0 || index >= tasks.size() || !(tasks.elementAt(index) instanceof Properties))
				return null;
			Properties t = (Properties) tasks.elementAt(index);
			if (!t.getProperty("type", "").equalsIgnoreCase("As2"))
				return null;
			return t.getProperty("as2_engine", "").trim();
		} catch (Exception e) {
			return null;
		}
	}

	/** The reason to refuse the switch when v2 would refuse every send of the task: the v2
	 * station of its sender ID, or the v2 partner of its receiver ID, is switched off or
	 * invalid. Null otherwise, also for an empty sender or a job-variable ID. */
	static String taskGuard(Properties t) {
		String from = cut(t.getProperty("as2FromPartner", ""));
		String to = cut(t.getProperty("as2ToPartner", ""));
		// An empty receiver is still tested; only the sender must be set.
		if (from.equals("") || from.indexOf('{') >= 0 || to.indexOf('{') >= 0)
			return null; /* no ID to test, or a job-variable template (unknown until run time) */
		As2V2Registry reg = As2V2Service.instance().registry();
		As2V2Registry.Station st = reg.stationByAs2Id(from);
		// No v2 station for the sender, or an inert one, gives no refusal.
		if(st == null || st.inert())
			return null;
		if(!st.enabled || st.config == null) {
			return "the task sends as " + As2V2Log.clean(from) + ", the AS2 ID of v2 station " + As2V2Log.clean(st.id) +
				", which is switched off or invalid: every v2 send would be refused. Enable the station first";
		}
		As2V2Registry.Partner p = reg.partnerFor(st.id, to);
		// A missing or inert partner gives no refusal; only a disabled or invalid one does.
		if (p != null && !p.inert() && (!p.enabled || p.config == null))
			return "the task sends to " + As2V2Log.clean(to) + ", v2 partner " + As2V2Log.clean(p.id) + " of station " + As2V2Log.clean(st.id) +
				", which is switched off or invalid: every v2 send would be refused. Enable the partner (or switch it) first";
		return null;
	}

	/** An AS2 ID without surrounding quotes and without a "-_-" suffix. */
	static String cut(String s) {
		s = s == null ? "" : s.trim();
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
			s = s.substring(1, s.length() - 1);
		// Example: "\"X-_-pw1\"" becomes "X".
		if (s.indexOf("-_-") >= 0)
			s = s.substring(0, s.indexOf("-_-"));
		return s;
	}

	/** The live record with this id in the server settings list under key, or null. */
	static Properties live(String key, String id_key, String id) {
		Object o = ServerStatus.server_settings.get(key);
		if (!(o instanceof Vector))
			return null;
		Vector v = (Vector) o;
		for (int x = 0; x < v.size(); x++) {
			// The stored id is trimmed before comparing. The live object itself is returned, so
			// callers here clone it before changing it.
			if (v.elementAt(x) instanceof Properties && ((Properties) v.elementAt(x)).getProperty(id_key, "").trim().equals(id))
				return (Properties) v.elementAt(x);
		}
		return null;
	}

	static Properties stationOf(As2V2Importer.Plan plan, String id) {
		for (int x = 0; x < plan.stations.size(); x++) {
			if (((Properties) plan.stations.elementAt(x)).getProperty("station_id", "").equals(id))
				return (Properties) plan.stations.elementAt(x);
		}
		return null;
	}

	static Properties partnerOf(As2V2Importer.Plan plan, String id) {
		for (int x = 0; x < plan.partners.size(); x++) {
			if (((Properties) plan.partners.elementAt(x)).getProperty("partner_id", "").equals(id))
				return (Properties) plan.partners.elementAt(x);
		}
		return null;
	}

	static boolean ok(String answer) {
		// Only an answer whose text begins exactly with {"result":"ok" counts. Anything else, null
		// included, is a failure.
		return answer != null && answer.startsWith("{\"result\":\"ok\"");
	}

	static String join(Vector v) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < v.size(); x++)
			sb.append(x == 0 ? "" : ",").append(v.elementAt(x));
		return sb.toString();
	}
}
