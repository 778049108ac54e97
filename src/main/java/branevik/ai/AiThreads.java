package branevik.ai;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;

/** Condenses a thread dump.
 *
 *  Threads are grouped by state and by stack (the first frames, with
 *  lock addresses, object hashes and long hex numbers normalised
 *  away). Each group is shown once with its count and a few thread
 *  names; BLOCKED groups come first, then the larger groups. Deadlock
 *  sections are passed through as they are. Nothing is paraphrased,
 *  so a number in the summary always corresponds to text in the dump.
 */
public class AiThreads {
	/**
	 * The frames are those of the first thread that formed the group; names keeps at most five.
	 */
	static class Group {
		String state;
		Vector frames;
		final Vector names = new Vector();
		int count = 0;
	}

	static class ThreadInfo {
		String name = "";
		String state = "";
		final Vector frames = new Vector();
	}

	/**
	 * Indented lines, "at " frames, "- " lock lines and the Thread.State line belong to the
	 * current thread.
	 */
	static boolean frameLine(String l) {
		if (l.length() == 0) {
			return false;
		}
		char c = l.charAt(0);
		return c == ' ' || c == '\t' || l.startsWith("at ") || l.startsWith("- ") || l.startsWith("java.lang.Thread.State");
	}

	static String stateOf(String l) {
		// TIMED_WAITING is tried before WAITING, and a match preceded by a letter or '_' is
		// refused, so "TIMED_WAITING" never reads as WAITING.
		String[] states = {"BLOCKED", "TIMED_WAITING", "WAITING", "RUNNABLE", "NEW", "TERMINATED"};
		for (int x = 0; x < states.length; x++) {
			int i = l.indexOf(states[x]);
			if (i >= 0 && (i == 0 || (!Character.isLetter(l.charAt(i - 1)) && l.charAt(i - 1) != '_'))) {
				return states[x];
			}
		}
		return "";
	}

	/** What to throw away when comparing frames: lock addresses,
	 *  hashes that identify an object, and long hex numbers -
	 *  everything that makes two identical stacks differ as text. */
	static String normal(String frame) {
		// For example, "- locked <0x00000007d5a1b2c8>" becomes "- locked <lock>" and
		// "Handler@5e9f23b4" becomes "Handler@".
		return frame.trim().replaceAll("<0x[0-9a-fA-F]+>", "<lock>").replaceAll("@[0-9a-fA-F]{4,}", "@").replaceAll("0x[0-9a-fA-F]{6,}", "0x");
	}

	/**
	 * @return shaped dump text, or the original when it holds fewer
	 *         than two threads.
	 */
	public static String condense(String dump, int maxFrames, int maxGroups) {
		if (dump == null) {
			return "";
		}
		String[] lines = dump.replace("\r", "").split("\n");
		Vector preamble = new Vector();
		Vector threads = new Vector();
		ThreadInfo cur = null;
		Vector tail = new Vector();
		boolean deadlock_report = false;

		for (int x = 0; x < lines.length; x++) {
			String l = lines[x];
			if (l.trim().equals("")) {
				continue;
			}
			// From the deadlock report on, every line goes to the tail verbatim, frames included.
			if (l.indexOf("Java-level deadlock") >= 0) {
				deadlock_report = true;
			}
			if (deadlock_report) {
				tail.addElement(l);
				continue;
			}
			boolean frame = frameLine(l);
			// A thread header is a non-frame line directly followed by a frame line. With a blank
			// line between them, it is not taken as a thread.
			boolean nextIsFrame = x + 1 < lines.length && frameLine(lines[x + 1]);
			if (!frame && nextIsFrame && l.indexOf("Java-level deadlock") < 0) {
				// a new thread: its name line, its frames follow
				cur = new ThreadInfo();
				cur.name = l.trim();
				cur.state = stateOf(l);
				threads.addElement(cur);
			} else if (frame && cur != null) {
				// The state comes from the Thread.State line when the header had none. That line
				// is never kept as a frame.
				if (cur.state.equals("") && l.indexOf("State") >= 0) {
					cur.state = stateOf(l);
				}
				if (!l.trim().startsWith("java.lang.Thread.State")) {
					cur.frames.addElement(l.trim());
				}
			} else if (threads.size() == 0) {
				// Non-frame lines before the first thread form the preamble, and later ones the
				// tail.
				preamble.addElement(l);
			} else {
				tail.addElement(l);
			}
		}

		// Returned untouched, carriage returns included.
		if (threads.size() < 2) {
			// nothing worth condensing - send it as it came
			return dump;
		}

		// group
		LinkedHashMap groups = new LinkedHashMap();
		Properties byState = new Properties();
		for (int x = 0; x < threads.size(); x++) {
			ThreadInfo t = (ThreadInfo) threads.elementAt(x);
			String state = t.state.equals("") ? "UNKNOWN" : t.state;
			byState.put(state, String.valueOf(Integer.parseInt(byState.getProperty(state, "0")) + 1));
			StringBuilder key = new StringBuilder(state);
			// Only the first 12 normalised frames form the key, so stacks that differ deeper down
			// are merged.
			for (int f = 0; f < t.frames.size() && f < 12; f++) {
				key.append('\n').append(normal((String) t.frames.elementAt(f)));
			}
			Group g = (Group) groups.get(key.toString());
			if (g == null) {
				g = new Group();
				g.state = state;
				g.frames = t.frames;
				groups.put(key.toString(), g);
			}
			g.count++;
			if (g.names.size() < 5) {
				g.names.addElement(t.name);
			}
		}
		Vector list = new Vector(groups.values());
		// A stable sort over groups in first-seen order, so equal counts keep that order.
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				Group x = (Group) a;
				Group y = (Group) b;
				boolean bx = x.state.equals("BLOCKED");
				boolean by = y.state.equals("BLOCKED");
				if (bx != by) {
					return bx ? -1 : 1;
				}
				return y.count - x.count;
			}
		});

		StringBuilder out = new StringBuilder();
		out.append("Thread dump, condensed by the server: ").append(threads.size()).append(" threads in ").append(groups.size()).append(" groups of the same state and stack. By state:");
		Vector states = new Vector(byState.keySet());
		Collections.sort(states);
		for (int x = 0; x < states.size(); x++) {
			out.append(' ').append(states.elementAt(x)).append(' ').append(byState.getProperty((String) states.elementAt(x))).append(x < states.size() - 1 ? "," : ".");
		}
		out.append('\n');
		for (int x = 0; x < preamble.size() && x < 60; x++) {
			out.append(preamble.elementAt(x)).append('\n');
		}
		// A maxGroups of zero or less prints only the summary and the "more groups" line.
		for (int x = 0; x < list.size() && x < maxGroups; x++) {
			Group g = (Group) list.elementAt(x);
			out.append("\n== ").append(g.count).append(g.count == 1 ? " thread, " : " threads, ").append(g.state).append(". ").append(g.count == 1 ? "Name: " : "Names (first " + g.names.size() + "): ");
			for (int n = 0; n < g.names.size(); n++) {
				out.append(n > 0 ? " | " : "").append(g.names.elementAt(n));
			}
			out.append('\n');
			for (int f = 0; f < g.frames.size() && f < maxFrames; f++) {
				out.append("    ").append(g.frames.elementAt(f)).append('\n');
			}
			if (g.frames.size() > maxFrames) {
				out.append("    ... ").append(g.frames.size() - maxFrames).append(" more frames\n");
			}
		}
		if (list.size() > maxGroups) {
			out.append("\n... ").append(list.size() - maxGroups).append(" more groups, each smaller than the ones above.\n");
		}
		if (tail.size() > 0) {
			out.append('\n');
		}
		for (int x = 0; x < tail.size() && x < 200; x++) {
			out.append(tail.elementAt(x)).append('\n');
		}
		return out.toString();
	}
}
