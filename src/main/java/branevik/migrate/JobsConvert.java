package branevik.migrate;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Job cleanup. Two rules, applied in place.
 *
 *   1. If the Start has several lines, they are gathered into ONE parallel
 *      Branch (one arm per distinct target) and Start gets a single line to it.
 *   2. If a task has more than one line on the same dot (connection type, or
 *      type and port for a Branch), they are gathered into ONE parallel Branch
 *      and the task gets a single line to it on that dot.
 *
 * A Branch carries at most 20 dots, so a gather keeps the first 20 distinct
 * targets in order; the targets beyond that are left out and named in the note.
 */
public class JobsConvert {

	static final int BRANCH_MAX = 20;
	static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	static final java.security.SecureRandom random = new java.security.SecureRandom();

	/**
	 * Applies the rules to one loaded job, in place. Returns the notes, one per
	 * change.
	 */
	public static Vector<String> convert(Properties job) {
		Vector<String> out = new Vector<String>();
		if (job == null)
			return out;
		Vector tasks = vec(job, "tasks");
		// ids already taken so no new Branch can reuse one
		HashSet<String> ids = new HashSet<String>();
		for (Object o : tasks) {
			if (o instanceof Properties)
				ids.add(((Properties) o).getProperty("connectionID", ""));
		}

		// --- the Start: at most one line
		Vector root = vec(job, "connections");
		Vector starts = new Vector();
		for (Object o : root) {
			if (o instanceof Properties && ((Properties) o).getProperty("type", "").equalsIgnoreCase("start"))
				starts.addElement(o);
		}
		if (starts.size() > 1) {
			Properties b = branch(job, tasks, ids, "Start", job.getProperty("startPointPosition", ""), null);
			Vector<String> dropped = move(starts, b);
			root.removeAll(starts);
			Properties line = new Properties();
			line.put("type", "start");
			line.put("connectionID", b.getProperty("connectionID"));
			root.addElement(line);
			// The task loop below walks a copy of tasks, so this Branch is visited too; its arms
			// are on distinct ports, so it never forms a group.
			tasks.addElement(b);
			out.addElement("Start had " + starts.size() + " lines: now one line to " + b.getProperty("name") + dropNote(dropped));
		}

		// --- every task: at most one line per dot
		for (Object o : new Vector(tasks)) {
			if (!(o instanceof Properties))
				continue;
			Properties t = (Properties) o;
			Vector conns = vec(t, "connections");
			// Insertion order makes the Branches and notes follow the order the dots first appear
			// in.
			LinkedHashMap<String, Vector> dots = new LinkedHashMap<String, Vector>();
			for (Object c : conns) {
				if (!(c instanceof Properties))
					continue;
				// A line with no type counts as success; lowercasing puts "Success" and "success"
				// on one dot.
				String type = ((Properties) c).getProperty("type", "success").toLowerCase();
				// a Branch's dots are its arms, not one connection type
				String dot = type.equals("branch") ? type + " " + ((Properties) c).getProperty("port", "") : type;
				if (!dots.containsKey(dot))
					dots.put(dot, new Vector());
				dots.get(dot).addElement(c);
			}
			for (String dot : dots.keySet()) {
				Vector lines = dots.get(dot);
				if (lines.size() < 2)
					continue;
				// gather in order, capped at 20 dots
				Properties first = (Properties) lines.elementAt(0);
				Properties b = branch(job, tasks, ids, t.getProperty("name", "task"), t.getProperty("position", ""), t.getProperty("loopID", null));
				Vector<String> dropped = move(lines, b);
				// keep the slot where the FIRST line sat
				int at = conns.indexOf(first);
				conns.removeAll(lines);
				Properties line = new Properties();
				// The copy keeps the first line's type, port and other keys, so the single line
				// stays on the same dot and only its target changes.
				line.putAll(first);
				line.put("connectionID", b.getProperty("connectionID"));
				// Every line before the first gathered one stays, so at is still in range; the
				// clamp only bounds the insert to 0..size.
				conns.insertElementAt(line, Math.max(0, Math.min(at, conns.size())));
				tasks.addElement(b);
				out.addElement("task \"" + t.getProperty("name", "") + "\": " + lines.size() + " " + dot + " lines, now one line to " + b.getProperty("name") + dropNote(dropped));
			}
		}
		return out;
	}

	static String dropNote(Vector<String> dropped) {
		return dropped.isEmpty() ? "" : " (a Branch has at most " + BRANCH_MAX + " dots: " + dropped.size()
				+ " line(s) left out: " + String.join(", ", dropped) + ")";
	}

	/**
	 * Anything that is not a Vector, a missing key included, is replaced by a new empty Vector
	 * stored under the key, so additions land in p.
	 */
	static Vector vec(Properties p, String key) {
		Object o = p.get(key);
		if (o instanceof Vector)
			return (Vector) o;
		Vector v = new Vector();
		p.put(key, v);
		return v;
	}

	/**
	 * Gives the Branch one arm per distinct target of the lines, up to 20, as
	 * `branch` lines on ports 1..N in order; returns the target ids that did NOT
	 * fit.
	 */
	static Vector<String> move(Vector lines, Properties b) {
		// distinct targets, in first-seen order
		Vector<String> targets = new Vector<String>();
		for (Object o : lines) {
			String id = ((Properties) o).getProperty("connectionID", "");
			// Lines with an empty target get no arm, yet the caller still removes them.
			if (!id.equals("") && !targets.contains(id))
				targets.addElement(id);
		}
		Vector<String> kept = new Vector<String>(targets.subList(0, Math.min(BRANCH_MAX, targets.size())));
		Vector conns = vec(b, "connections");
		// a Branch is given at least two arms
		b.put("branch_count", "" + Math.max(2, kept.size()));
		for (int x = 0; x < Math.max(2, kept.size()); x++) {
			b.put("branch_" + (x + 1) + "_name", "");
			b.put("branch_" + (x + 1) + "_filter", "*");
		}
		for (int x = 0; x < kept.size(); x++) {
			Properties c = new Properties();
			c.put("type", "branch");
			c.put("port", "" + (x + 1));
			c.put("connectionID", kept.elementAt(x));
			conns.addElement(c);
		}
		// e.g. 23 distinct targets: ports 1..20 are filled and the last 3 ids come back.
		return new Vector<String>(targets.subList(kept.size(), targets.size()));
	}

	/** A parallel Branch gathering a dot, placed beside the task it came from. */
	static Properties branch(Properties job, Vector tasks, HashSet<String> ids, String of, String position, String loop) {
		String id;
		// Eight of 62 symbols, drawn again until ids.add accepts them, so the id differs from
		// every task id and every Branch made earlier.
		do {
			StringBuilder sb = new StringBuilder();
			for (int x = 0; x < 8; x++)
				sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
			id = sb.toString();
		} while (!ids.add(id));
		Properties b = new Properties();
		b.put("type", "Branch");
		b.put("name", "Branch for " + of);
		b.put("connectionID", id);
		b.put("branch_run", "parallel");
		b.put("zIndex", "" + (tasks.size() + 1));
		// a position is where its task sits, "top,left": the Branch goes 260 further left-offset
		double top = 40, left = 40;
		try {
			String[] p = position.split(",");
			top = Double.parseDouble(p[0].trim());
			left = Double.parseDouble(p[1].trim());
		} catch (Exception ee) {}
		b.put("position", Math.round(top) + "," + Math.round(left + 260.0));
		if (loop != null && !loop.equals(""))
			b.put("loopID", loop);
		b.put("connections", new Vector());
		return b;
	}
}
