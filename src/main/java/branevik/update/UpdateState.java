/*
 * Holds the status of a single update in public fields and publishes each change of state. set and
 * failed update the fields, log the change and call save. save writes every field of map as
 * key=value lines to backup/updates/state.txt and copies state, message and target into the server
 * info properties. load reads that file back into the fields. Every method here locks the
 * instance.
 */
package branevik.update;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** The one status of the one update: written to the folder and to the server info. */
public class UpdateState {
	public String state = "idle", step = "", reason = "", message = "", target = "";
	public long bytesDone = 0, bytesTotal = 0, since = System.currentTimeMillis();

	public synchronized void set(String s, String m) {
		state = s;
		message = m == null ? "" : m;
		// A failed state set here keeps the step and reason of the previous failure; any other
		// state clears them.
		if (!s.equals("failed")) { step = ""; reason = ""; }
		since = System.currentTimeMillis();
		Log.log("UPDATE", 0, "Update: " + s + (message.equals("") ? "" : ": " + message));
		save();
	}

	/** A failure carries its step and its reason. */
	public synchronized void failed(UpdateException e) {
		state = "failed";
		step = e.step;
		reason = e.getMessage();
		message = "Update failed (" + e.step + "): " + e.getMessage();
		since = System.currentTimeMillis();
		Log.log("UPDATE", 0, message);
		save();
	}

	/**
	 * Byte counts change only in memory; the file picks them up at the next set or failed.
	 */
	public synchronized void progress(long done, long total) { bytesDone = done; bytesTotal = total; }
	public synchronized void addDone(long n) { bytesDone += n; }

	public synchronized Map<String, Object> map() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("state", state);
		m.put("step", step);
		m.put("reason", reason);
		m.put("message", message);
		m.put("bytes_done", bytesDone);
		m.put("bytes_total", bytesTotal);
		m.put("target", target);
		m.put("since", since);
		return m;
	}

	synchronized void save() {
		try {
			StringBuilder sb = new StringBuilder();
			// Line breaks become spaces so each value stays on its own line for load; a message
			// "a\nb" is saved as "message=a b".
			for (Map.Entry<String, Object> e : map().entrySet()) sb.append(e.getKey()).append('=').append(String.valueOf(e.getValue()).replace('\n', ' ').replace('\r', ' ')).append('\n');
			VersionStore.writeAtomic(new File(Running.home, "backup/updates/state.txt"), sb.toString());
		} catch (Exception e) {
			// No file; the state still goes to the server info below.
		}
		// The same state goes to the server info.
		try {
			Properties si = ServerStatus.server_info;
			if (si != null) {
				si.put("update_state", state);
				si.put("update_state_message", message);
				si.put("update_target_version", target);
			}
		} catch (Throwable e) { }
	}

	public synchronized void load() {
		try {
			for (String l : VersionStore.read(new File(Running.home, "backup/updates/state.txt")).split("\n")) {
				int eq = l.indexOf('=');
				// Skips lines with no key; the value runs from the first '=', so "message=x=y"
				// loads as "x=y".
				if (eq <= 0) continue;
				String k = l.substring(0, eq);
				String v = l.substring(eq + 1);
				if (k.equals("state")) state = v;
				else if (k.equals("step")) step = v;
				else if (k.equals("reason")) reason = v;
				else if (k.equals("message")) message = v;
				else if (k.equals("target")) target = v;
				else if (k.equals("since")) since = Long.parseLong(v);
			}
		} catch (Exception e) { }
	}
}
