package branevik.iplists;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.server.daemon.DMZServerCommon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

/**
 * The admin commands for IP lists: ipListStatus, ipListRefresh and
 * ipListTest. A command naming an instance is sent on to that DMZ
 * instance and answered from there.
 */
public class IpListCommands {

	/**
	 * Matches without regard to case, so "IPLISTSTATUS" is handled too.
	 */
	public static boolean handles(String command) {
		for (int x = 0; x < AdminControls.IP_LIST_COMMANDS.length; x++)
			if (AdminControls.IP_LIST_COMMANDS[x].equalsIgnoreCase(command))
				return true;
		return false;
	}

	/**
	 * The gate. CONNECT may run every command; ipListStatus needs
	 * PREF_VIEW or PREF_EDIT, the rest need PREF_EDIT.
	 */
	public static boolean allowed(String command, String site) {
		// A site string holding (CONNECT) passes every command before the per-command checks run.
		if (site.indexOf("(CONNECT)") >= 0)
			return true;
		if (command.equalsIgnoreCase("ipListStatus"))
			return site.indexOf("(PREF_EDIT)") >= 0 || site.indexOf("(PREF_VIEW)") >= 0;
		return site.indexOf("(PREF_EDIT)") >= 0;
	}

	public static String error(String code, String message) {
		JSONObject o = new JSONObject();
		o.put("error", code);
		o.put("message", message);
		return o.toJSONString();
	}

	/**
	 * Sends a command to the DMZ instance the request names and returns
	 * its answer. Null means the request names no instance and the
	 * command is ours. ipListStatus waits less for an answer than the
	 * other commands; no answer at all is reported as an error.
	 */
	public static String elsewhere(String command, Properties request, String site) throws Exception {
		// An empty or absent instance returns null, which means the command runs here.
		String instance = request.getProperty("instance", "");
		if (instance.equals(""))
			return null;

		// Only command, name, url and filter are forwarded; every other request field stays
		// behind.
		Properties req = new Properties();
		String[] keep = new String[]{"command", "name", "url", "filter"};
		for (int x = 0; x < keep.length; x++)
			if (request.containsKey(keep[x]))
				req.put(keep[x], request.getProperty(keep[x]));
		String id = Common.makeBoundary();
		DMZServerCommon.sendCommand(instance, req, site, "RUN:INSTANCE_ACTION", id);
		// ipListStatus waits 25 and every other command 100, in the units getResponse takes.
		Properties p = DMZServerCommon.getResponse(id, command.equalsIgnoreCase("ipListStatus") ? 25 : 100);
		// No response and a response without data are both reported as no answer.
		Object d = p == null ? null : p.get("data");
		if (d == null)
			return error("dmz", "The DMZ " + instance + " did not answer.");
		return d.toString();
	}

	/**
	 * A field out of the request, unescaped: spaces arrive as + and
	 * anything else as %XX.
	 */
	static String text(Properties request, String key) {
		// The + is turned into a space before decoding, so an encoded %2B survives as a literal
		// plus.
		return Common.url_decode(request.getProperty(key, "").replace('+', ' '));
	}

	/**
	 * Runs one command and answers in JSON. by names the admin for the
	 * log.
	 */
	public static String run(String command, Properties request, String site, String by) {
		try {
			if (command.equalsIgnoreCase("ipListStatus"))
				return status().toJSONString();

			if (command.equalsIgnoreCase("ipListRefresh")) {
				String name = text(request, "name").trim();
				if (name.equals(""))
					return error("invalid", "Name the list to refresh.");

				IpLists.State s = IpLists.refreshNow(name);
				// Null means refreshNow knows no list by this name, which is why the message asks
				// to save the page.
				if (s == null)
					return error("not_found", "There is no list " + name + ". Save the page first if you just added it.");
				Log.log("SERVER", 0, "IP list " + s.name + ": refreshed by " + by + " (" + s.state() + ").");
				JSONObject o = new JSONObject();
				o.put("list", describe(s, usedBy()));
				return o.toJSONString();
			}

			if (command.equalsIgnoreCase("ipListTest")) {
				return test(text(request, "url"), text(request, "filter")).toJSONString();
			}

			return error("unknown", "Unknown command " + command + ".");
		} catch (Throwable e) {
			Log.log("SERVER", 1, e);
			return error("failed", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * One list as the page shows it.
	 */
	static JSONObject describe(IpLists.State s, HashMap<String, JSONArray> used) {
		JSONObject o = new JSONObject();
		o.put("name", s.name);
		o.put("url", s.url);
		o.put("filter", s.filter);
		o.put("refresh_hours", s.hours);
		o.put("state", s.state());
		IpRangeSet set = s.set;
		// A list whose set is null reports zero entries in each family.
		o.put("entries", set == null ? 0 : set.entries());
		o.put("v4", set == null ? 0 : set.v4);
		o.put("v6", set == null ? 0 : set.v6);
		o.put("skipped", s.skipped);
		o.put("fetched", s.fetched);
		o.put("changed", s.changed);
		o.put("checked", s.checked);
		o.put("next", s.next);
		o.put("error", s.error);
		o.put("held", s.held);
		o.put("route", s.route);
		// usedBy keys are lower case, so a list name matches its references whatever its case.
		JSONArray u = used.get(s.name.toLowerCase());
		o.put("used_by", u == null ? new JSONArray() : u);
		return o;
	}

	/**
	 * Everything the page draws, in one answer: the lists, the list
	 * names the rules use but no list defines, and the two limits the
	 * page checks ranges against.
	 */
	static JSONObject status() {
		HashMap<String, JSONArray> used = usedBy();
		JSONArray lists = new JSONArray();
		HashSet<String> names = new HashSet<String>();
		for (IpLists.State s : IpLists.all()) {
			lists.add(describe(s, used));
			// Lower-cased to compare with the usedBy keys below.
			names.add(s.name.toLowerCase());
		}

		// names the rules reference but no list defines
		JSONArray unknown = new JSONArray();
		for (String key : used.keySet()) {
			if (names.contains(key))
				continue;
			JSONObject o = new JSONObject();
			o.put("name", key);
			o.put("used_by", used.get(key));
			unknown.add(o);
		}

		JSONObject o = new JSONObject();
		o.put("lists", lists);
		o.put("unknown", unknown);
		o.put("now", System.currentTimeMillis());
		o.put("widest_v4", IpRangeSet.WIDEST_V4);
		o.put("widest_v6", IpRangeSet.WIDEST_V6);
		return o;
	}

	/**
	 * Every place in the running config that puts a list reference in a
	 * start_ip, with a name that reads on a card.
	 */
	static HashMap<String, JSONArray> usedBy() {
		HashMap<String, JSONArray> used = new HashMap<String, JSONArray>();
		note(used, ServerStatus.VG("ip_restrictions"), "the server");
		Vector ports = ServerStatus.VG("server_list");
		if (ports != null)
			for (int x = 0; x < ports.size(); x++) {
				if (!(ports.elementAt(x) instanceof Properties))
					continue;
				Properties p = (Properties) ports.elementAt(x);
				Object rules = p.get("ip_restrictions");
				if (rules instanceof Vector)
					note(used, (Vector) rules, "port " + p.getProperty("serverType", "")
							+ " " + p.getProperty("ip", "lookup") + ":" + p.getProperty("port", ""));
			}
		return used;
	}

	static void note(HashMap<String, JSONArray> used, Vector rules, String where) {
		if (rules == null)
			return;
		for (int x = 0; x < rules.size(); x++) {
			if (!(rules.elementAt(x) instanceof Properties))
				continue;
			String start = ((Properties) rules.elementAt(x)).getProperty("start_ip", "");
			if (!IpLists.isRef(start))
				continue;
			String key = IpLists.refName(start).toLowerCase();
			JSONArray a = used.get(key);
			if (a == null)
				used.put(key, a = new JSONArray());
			// A place appears once per list name, however many of its rules name that list.
			if (!a.contains(where))
				a.add(where);
		}
	}

	/**
	 * The Preview button: fetch the list and say what would be parsed,
	 * down to what the filter left out, so a list can be fixed before it
	 * is saved.
	 */
	static JSONObject test(String url, String filter) {
		JSONObject o = new JSONObject();
		String problem = IpLists.urlProblem(url);
		// A URL that urlProblem rejects is answered without any fetch.
		if (problem != null) {
			o.put("error", "invalid");
			o.put("message", problem);
			return o;
		}
		try {
			IpLists.Fetched f = IpLists.fetch(url, "", "", null);
			IpListParser.Result r = IpListParser.parse(f.body, filter);
			o.put("format", r.format);
			o.put("bytes", f.body.length);
			o.put("route", f.route);
			o.put("content_type", f.content_type);
			int v4 = 0;
			for (int x = 0; x < r.entries.size(); x++)
				if (r.entries.get(x).family == 4)
					v4++;
			o.put("entries", r.entries.size());
			o.put("v4", v4);
			// Every entry is family 4 or 6, so v6 is whatever is not v4.
			o.put("v6", r.entries.size() - v4);
			o.put("filtered", r.filtered);
			JSONArray sample = new JSONArray();
			// Only the first 20 entries and the first 10 wide entries are sampled; skipped still
			// counts all of the wide ones.
			for (int x = 0; x < r.entries.size() && x < 20; x++)
				sample.add(r.entries.get(x).text);
			o.put("sample", sample);
			JSONArray wide = new JSONArray();
			for (int x = 0; x < r.wide.size() && x < 10; x++)
				wide.add(r.wide.get(x));
			o.put("skipped", r.wide.size());
			o.put("skipped_sample", wide);
			if (r.entries.isEmpty())
				o.put("message", "The file holds no address" + (r.filtered > 0
						? " that the filter lets through (" + r.filtered + " left out by it)" : "")
						+ ". A list like this would be refused.");
		} catch (Throwable e) {
			o.put("error", "failed");
			o.put("message", IpLists.reason(e, url));
		}
		return o;
	}
}
