/*
 * Builds read-only views of connected sessions for monitoring. Each view starts from a copy of the
 * server's user list filtered by RbacFilter, and turns sessions into SessionJournal records or
 * JSON. Live transfer speed is measured by comparing a transfer's position between calls, so the
 * figures depend on callers polling roughly once a second. All speed state lives in the shared
 * samplers map and is read or changed only while holding that map's lock.
 */
package branevik.sessions;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.SessionCrush;
import branevik.rbac.RbacFilter;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.server.TransferProbe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;

public class SessionView {

	/**
	 * Per-transfer speed state: samples holds the last 60 sampled speeds, oldest first, and count
	 * says how many of the trailing slots are filled.
	 */
	static class Sampler {
		long lastLoc, lastT;
		long speed;
		long[] samples = new long[60];
		int count = 0;
	}

	/**
	 * WeakHashMap is not thread-safe, so every access below synchronizes on this map.
	 */
	static final Map<Object, Sampler> samplers = new WeakHashMap<Object, Sampler>();

	public static List<Properties> connected() {
		ArrayList<Properties> out = new ArrayList<Properties>();
		Vector v = ServerStatus.siVG("user_list");
		if (v == null)
			return out;
		Object snap[];
		// Copy under the vector's lock so the RBAC checks below run without holding it.
		synchronized (v) {
			snap = v.toArray();
		}
		for (int x = 0; x < snap.length; x++) {
			if (!(snap[x] instanceof Properties)) 
				continue;
			Properties ui = (Properties) snap[x];
			if (RbacFilter.seesSession(ui))
				out.add(ui);
		}
		return out;
	}

	public static Properties connected(String n) {
		// Null or empty numbers return null without scanning; otherwise the first visible session
		// with that user_number wins.
		if (n == null || n.equals(""))
			return null;
		List<Properties> all = connected();
		for (int x = 0; x < all.size(); x++) {
			if (n.equals(all.get(x).getProperty("user_number", "")))
				return all.get(x);
		}
		return null;
	}

	// the connected session if still alive, else the newest matching recent session if alive, else null
	public static Properties webSession(String n) {
		Properties ui = connected(n);
		if (ui != null)
			return alive(ui) ? ui : null;
		Vector v = ServerStatus.siVG("recent_user_list");
		if (v == null || n == null || n.equals(""))
			return null;
		Object snap[];
		synchronized (v) {
			snap = v.toArray();
		}
		// Scans from the end so the newest entry wins; only the first visible match is tested, so
		// if it is not alive the result is null even when an older entry would be.
		for (int x = snap.length - 1; x >= 0; x--) {
			if (!(snap[x] instanceof Properties))
				continue;
			Properties p = (Properties) snap[x];
			if (!n.equals(p.getProperty("user_number", "")) || !RbacFilter.seesSession(p))
				continue;
			return alive(p) ? p : null;
		}
		return null;
	}

	public static boolean alive(Properties ui) {
		if (!ui.getProperty("user_logged_in", "").equals("true"))
			return false;
		// Sessions on protocols other than HTTP count as alive for as long as they are logged in.
		if (!ui.getProperty("user_protocol", "").toUpperCase().startsWith("HTTP"))
			return true;
		// web sessions stay alive until the http session timeout (at least 10 minutes) has passed since last activity
		long act = SessionJournal.l(ui, "last_activity");
		// A setting of 5 still gives max(10, 5) = 10 minutes, which is 600000 ms; activity 9
		// minutes ago is alive. A missing or unparsable last_activity reads as 0 and also counts
		// as alive.
		long timeout = Math.max(10, ServerStatus.LG("http_session_timeout")) * 60000L;
		return act <= 0 || (System.currentTimeMillis() - act < timeout);
	}

	static SessionCrush session(Properties ui) {
		try {
			// Any failure while resolving the session object yields null instead of an exception.
			return SessionCrush.of(ui.get("session"));
		} catch (Throwable t) {
			return null;
		}
	}

	// record for a connected session, with idle time and a summary of its first transfer
	public static SessionJournal.Rec live(Properties ui, long now) {
		SessionJournal.Rec r = SessionJournal.from(ui, now);
		r.live = true;
		long act = SessionJournal.l(ui, "last_activity");
		// Clamped so a last_activity ahead of now never gives a negative idle time.
		r.idleMs = act > 0 ? Math.max(0, now - act) : 0;
		List<TransferProbe.Transfer> ts = TransferProbe.of(session(ui));
		r.transfers = ts.size();
		if (ts.size() > 0) {
			// small summary for the rows, only when there is something to show
			TransferProbe.Transfer t = ts.get(0);
			r.xferOp = t.op;
			r.xferName = t.name;
			r.xferLoc = t.loc;
			r.xferSize = t.size;
			r.xferSpeed = sample(t, now).speed;
		}
		return r;
	}

	// speed over the last tick, computed from position movement only so it is protocol agnostic
	static Sampler sample(TransferProbe.Transfer t, long now) {
		synchronized (samplers) {
			Sampler s = samplers.get(t.key);
			// rewound = backward seek/retransfer, restart the measure instead of reporting a negative
			if (s == null || s.lastT < t.started || t.loc < s.lastLoc) {
				s = new Sampler();
				s.lastLoc = t.loc;
				s.lastT = now;
				long el = Math.max(1, now - t.started);
				s.speed = t.started > 0 ? ((t.loc - t.startLoc) * 1000L / el) : 0;
				samplers.put(t.key, s); // keyed weak so finished transfers drop their entry
				return s;
			}
			long dt = now - s.lastT;
			// Calls less than 900 ms apart return the previous speed unchanged, so several views
			// polling in the same tick do not read zero. Example: 500000 bytes moved in 1000 ms
			// gives 500000 bytes per second.
			if (dt >= 900) { // take a new sample at most about once a second
				s.speed = Math.max(0, (t.loc - s.lastLoc) * 1000L / dt);
				s.lastLoc = t.loc;
				s.lastT = now;
				// Shift left to drop the oldest sample and append the newest at the end.
				System.arraycopy(s.samples, 1, s.samples, 0, s.samples.length - 1);
				s.samples[s.samples.length - 1] = s.speed;
				s.count = Math.min(s.samples.length, s.count + 1);
			}
			return s;
		}
	}

	static JSONObject transfer(TransferProbe.Transfer t, long now, boolean line) {
		JSONObject o = new JSONObject();
		Sampler s = sample(t, now);
		// Clamped to 1 ms to avoid division by zero for a transfer that started this millisecond.
		long elapsed = Math.max(1, now - t.started);
		long avg = (t.loc - t.startLoc) * 1000L / elapsed;
		o.put("op", t.op);
		o.put("direction", t.upload ? "upload" : "download");
		o.put("path", t.path);
		o.put("name", t.name);
		o.put("started", Long.valueOf(t.started));
		o.put("position", Long.valueOf(t.loc));
		o.put("resumedAt", Long.valueOf(t.startLoc));
		o.put("bytes", Long.valueOf(Math.max(0, t.loc - t.startLoc)));
		o.put("size", Long.valueOf(t.size));
		// -1 marks an unknown size; the value is capped at 100 in case the position passes the
		// reported size.
		o.put("percent", Double.valueOf(t.size > 0 ? Math.min(100.0, t.loc * 100.0 / t.size) : -1.0));
		o.put("speed", Long.valueOf(s.speed));
		o.put("avgSpeed", Long.valueOf(Math.max(0, avg)));
		long rate = s.speed > 0 ? s.speed : avg;
		// Example: size 10000000, loc 4000000, rate 2000000 gives 3000 ms. The result is -1 when
		// the size or both speeds are unknown.
		o.put("eta", Long.valueOf(t.size > 0 && rate > 0 ? Math.max(0, (t.size - t.loc) * 1000L / rate) : -1));
		o.put("web", Boolean.valueOf(t.web));
		if (line) {
			JSONArray a = new JSONArray();
			// Read under the map lock because sample may shift these values concurrently; starting
			// at length - count yields only the filled slots.
			synchronized (samplers) {
				for (int x = s.samples.length - s.count; x < s.samples.length; x++)
					a.add(Long.valueOf(s.samples[x]));
			}
			o.put("line", a);
		}
		return o;
	}

	// every active transfer of every visible session, each tagged with its session's details
	public static JSONArray transfers(long now) {
		JSONArray out = new JSONArray();
		List<Properties> all = connected();
		for (int x = 0; x < all.size(); x++) {
			Properties ui = all.get(x);
			List<TransferProbe.Transfer> ts = TransferProbe.of(session(ui));
			if (ts.isEmpty())
				continue;
			// Built once per session and reused to tag each of its transfers.
			SessionJournal.Rec r = SessionJournal.from(ui, now);
			for (int i = 0; i < ts.size(); i++) {
				JSONObject o = transfer(ts.get(i), now, true);
				o.put("n", r.n);
				o.put("user", r.user);
				o.put("ip", r.ip);
				o.put("protocol", r.protocol);
				o.put("client", r.client);
				o.put("clientShort", r.clientShort);
				out.add(o);
			}
		}
		return out;
	}

	// {count, combined instantaneous speed} over every active transfer
	public static long[] throughput(long now) {
		long count = 0, speed = 0;
		List<Properties> all = connected();
		for (int x = 0; x < all.size(); x++) {
			List<TransferProbe.Transfer> ts = TransferProbe.of(session(all.get(x)));
			for (int i = 0; i < ts.size(); i++) {
				count++;
				// Calling sample here also advances each sampler, just as the JSON views do.
				speed += sample(ts.get(i), now).speed;
			}
		}
		return new long[] { count, speed };
	}

	static String str(Properties ui, String key) {
		return SessionJournal.s(ui, key);
	}

	// everything known about one live session, the drill down view
	public static JSONObject detail(Properties ui, long now) {
		SessionJournal.Rec r = live(ui, now);
		JSONObject o = SessionCommands.row(r, now);
		o.put("loginTime", str(ui, "login_date_formatted"));
		o.put("bindIp", str(ui, "bind_ip"));
		o.put("userPort", str(ui, "user_port"));
		o.put("secure", str(ui, "secure"));
		o.put("cipher", str(ui, "user_cipher1"));
		o.put("kex", str(ui, "user_kex1"));
		o.put("mac", str(ui, "user_mac1"));
		// command data in the form AdminControls shows it
		o.put("commandData", SessionJournal.cut(AdminControls.shownCommandData(ui), 300));
		o.put("transferStart", Long.valueOf(SessionJournal.l(ui, "start_transfer_time")));
		o.put("fileLength", Long.valueOf(SessionJournal.l(ui, "file_length")));
		o.put("currentSpeed", Long.valueOf(SessionJournal.l(ui, "current_transfer_speed")));
		o.put("overallSpeed", Long.valueOf(SessionJournal.l(ui, "overall_transfer_speed")));
		o.put("treeStatus", str(ui, "list_filetree_status"));
		o.put("web", Boolean.valueOf(r.protocol.startsWith("HTTP")));

		// what is actually moving right now
		JSONArray ts = new JSONArray();
		List<TransferProbe.Transfer> list = TransferProbe.of(session(ui));
		for (int x = 0; x < list.size(); x++)
			ts.add(transfer(list.get(x), now, true));
		o.put("transferList", ts);

		// recent file activity kept on the session
		JSONArray files = new JSONArray();
		Object f = ui.get("session_monitor_files");
		if (f instanceof Vector) {
			Vector v = (Vector) f;
			Object items[];
			synchronized (v) {
				items = v.toArray();
			}
			// Entries are the Properties added by SessionJournal.file, at most 30 of them.
			for (int x = items.length - 1; x >= 0; x--) // newest first
				files.add(new JSONObject((Properties) items[x]));
		}
		o.put("files", files);
		o.put("share", ScreenShare.stateFor(r.n));
		return o;
	}
}
