package branevik.troubleshoot;

import com.branevik.client.Common;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayDeque;
import java.util.Properties;

/// Opens the server's debug level for a limited time and copies the log lines written meanwhile into a case's folder.
/// The level is put back to the saved setting when the window closes.
///
/// Two ways to run it:
///  - Capture: a fixed time at a chosen level.
///  - Watch: wait for a named user or address and capture a burst when it shows up, then go back to quiet. Bursts are
///    limited in number, in length, by the watch's time and by the size of the capture. The lines just before each
///    burst are kept too, so the trace starts before the line that opened it.
///
/// Only one case holds the window at a time.
public class DebugWindow {

	/// The level in force while a window has raised it, or null when the saved level applies.
	public static volatile String level = null;

	/// True while a window is armed, so log lines are handed to line().
	public static volatile boolean tapping = false;

	/// Hard stop if the captured output passes this.
	static final long MAX_CAPTURE_BYTES = 100L * 1024 * 1024;

	/// Lines kept in memory between bursts, written out when a burst opens.
	static final int PREROLL_LINES = 2000;

	/**
	 * Guards current and every Window field. line(), the timer, status(), stop() and shutdown()
	 * all take it, so a line is never written while a window is ending.
	 */
	static final Object lock = new Object();

	/**
	 * This is the single window for the whole server, or null when none is armed. holds() reads it
	 * without the lock, into a local, so its null check and id check see the same window.
	 */
	static Window current = null;

	/// Writes a notice about the window to the server log.
	static void say(String s) {
		Log.log("SERVER", 0, "Troubleshoot: " + s);
	}

	static class Window {
		String id;
		String mode;
		String by;
		int lvl;
		long started;
		long ends;
		int burstMinutes;
		int burstsMax;
		int burstsUsed = 0;

		/// While true the server is at the window's level. Capture holds it for the whole window; watch holds it for the
		/// duration of each burst and lowers it again in between.
		boolean open = false;
		long burstEnds = 0;

		LogMatch match;
		BufferedWriter capture;
		BufferedWriter matched;
		long captureBytes = 0;
		long capturedLines = 0;
		long matchedLines = 0;

		/// Watch only: the recent lines, kept so a burst starts with what came before it.
		ArrayDeque<String> ring = new ArrayDeque<String>();

		/// Watch only: what each burst captured, newest last.
		java.util.Vector bursts = new java.util.Vector();

		String reason = "";
	}

	/// True if this case holds the window.
	public static boolean holds(String id) {
		final Window w = current;
		return w != null && w.id.equals(id);
	}

	/// The window's state, or null when no window is open.
	public static Properties status() {
		synchronized (lock) {
			final Window w = current;
			if (w == null)
				return null;
			final Properties p = new Properties();
			p.put("id", w.id);
			p.put("mode", w.mode);
			p.put("by", w.by);
			p.put("level", String.valueOf(w.lvl));
			p.put("started", String.valueOf(w.started));
			p.put("ends", String.valueOf(w.ends));
			p.put("open", String.valueOf(w.open));
			p.put("burst_ends", String.valueOf(w.burstEnds));
			p.put("bursts_used", String.valueOf(w.burstsUsed));
			p.put("bursts_max", String.valueOf(w.burstsMax));
			p.put("captured_lines", String.valueOf(w.capturedLines));
			p.put("matched_lines", String.valueOf(w.matchedLines));
			p.put("captured_bytes", String.valueOf(w.captureBytes));
			p.put("now", String.valueOf(System.currentTimeMillis()));
			return p;
		}
	}

	/// Open a capture window for minutes minutes (1 to 15) at debug level lvl. The level is only raised, never lowered
	/// below the saved one.
	public static void capture(Properties c, int minutes, int lvl, String by) throws Exception {
		if (minutes < 1)
			minutes = 1;
		if (minutes > 15)
			minutes = 15;
		// 1 to 15 minutes becomes 60000 to 900000 ms. The long literal keeps the product in long.
		start(c, "capture", lvl, by, minutes * 60000L, 0, 0);
	}

	/// Open a watch for hours hours: up to bursts bursts of burstMinutes minutes at debug level lvl, one per time the
	/// subject shows up. The level is only raised, never lowered below the saved one.
	public static void watch(Properties c, int hours, int burstMinutes, int bursts, int lvl, String by) throws Exception {
		if (hours < 1)
			hours = 1;
		if (hours > 24)
			hours = 24;
		if (burstMinutes < 1)
			burstMinutes = 1;
		if (burstMinutes > 10)
			burstMinutes = 10;
		if (bursts < 1)
			bursts = 1;
		if (bursts > 20)
			bursts = 20;
		// At most 24 hours, which is 86400000 ms. The long literal does the multiplication in
		// long.
		start(c, "watch", lvl, by, hours * 3600000L, burstMinutes, bursts);
	}

	static void start(Properties c, String mode, int lvl, String by, long duration, int burstMinutes, int bursts) throws Exception {
		if (Common.dmz_mode)
			throw new IllegalArgumentException("A DMZ server is troubleshot from its internal server.");

		// Built from the case's username and ip. A capture may run with both empty, but a watch is
		// refused.
		final LogMatch m = new LogMatch(c.getProperty("username", ""), c.getProperty("ip", "")).except(by);
		if (mode.equals("watch") && m.empty())
			throw new IllegalArgumentException("A watch needs a user name or an IP address to wait for.");
		// Anything below 1 becomes 2, not 1, and anything above 3 becomes 3.
		if (lvl < 1)
			lvl = 2;
		if (lvl > 3)
			lvl = 3;

		synchronized (lock) {
			// Another case's window is refused. The same case starting again ends its own window
			// first, which closes the files and saves its totals.
			if (current != null && !current.id.equals(c.getProperty("id")))
				throw new IllegalStateException("Case " + current.id + " holds the debug window (" + current.mode + " by " + current.by + "). Stop it first.");
			if (current != null)
				end("replaced by a new " + mode);
			// Reloaded, so what end() or an edit saved since the caller read the case is kept.
			c.putAll(Cases.load(c.getProperty("id")));

			final Window w = new Window();
			w.id = c.getProperty("id");
			w.mode = mode;
			w.by = by;
			w.lvl = lvl;
			w.match = m;
			w.started = System.currentTimeMillis();
			w.ends = w.started + duration;
			w.burstMinutes = burstMinutes;
			w.burstsMax = bursts;

			final String dir = Cases.folder(w.id);
			// Both files open in append mode, so a later window of the same case adds to earlier
			// captures.
			w.capture = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dir + "capture.log", true), "UTF8"));
			w.matched = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dir + "matched.log", true), "UTF8"));
			current = w;
			c.put("capture_state", mode.equals("watch") ? "watching" : "capturing");
			c.put("capture_mode", mode);
			c.put("capture_started", String.valueOf(w.started));
			c.put("capture_ends", String.valueOf(w.ends));
			c.put("capture_level", String.valueOf(lvl));
			c.put("capture_by", by);
			c.put("capture_reason", "");
			if (mode.equals("watch")) {
				c.put("watch_burst_minutes", String.valueOf(burstMinutes));
				c.put("watch_bursts_max", String.valueOf(bursts));
			}
			try {
				Cases.save(c);
			} catch (Exception ex) {
				end("the case could not be saved");
				throw ex;
			}

			if (mode.equals("capture")) {
				marker(w, "capture started by " + by + ", debug level " + lvl + " until " + time(w.ends));
				// Capture raises the level at once for the whole window. A watch stays quiet until
				// its first matching line.
				raise(w, w.ends);
				say("debug level " + lvl + " for " + (duration / 60000) + " minute(s), case " + w.id + ", by " + by + ".");
			} else {
				marker(w, "watch armed by " + by + " until " + time(w.ends) + ": " + bursts + " burst(s) of " + burstMinutes + " minute(s) at debug level " + lvl + " when " + who(m) + " shows up");
				say("watching for " + who(m) + " until " + time(w.ends) + " (case " + w.id + ", by " + by + "); debug level " + lvl + " for " + burstMinutes + " minute(s) each time, " + bursts + " time(s) at most.");
			}
			// Set only after current is assigned, so the first line handed over finds a window.
			DebugWindow.tapping = true;
			// Starts the timer only if none is alive. The timer thread exits by itself once no
			// window is left.
			timer();
		}
	}

	static String who(LogMatch m) {
		if (!m.user.equals("") && !m.ip.equals(""))
			return "user " + m.user + " or address " + m.ip;
		return !m.user.equals("") ? "user " + m.user : "address " + m.ip;
	}

	static String time(long t) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(t));
	}

	/// Must be called with lock held.
	static void raise(Window w, long until) {
		w.open = true;
		w.burstEnds = until;
		final int saved = savedLevel();
		// Only a level above the saved one is set. Otherwise level stays null and the saved
		// setting rules, while open still marks the burst as running.
		if (w.lvl > saved) {
			level = String.valueOf(w.lvl);
			System.getProperties().put("crushmft.debug", level);
			System.getProperties().put("crushmft.log_debug_level", level);
		}
	}

	static int savedLevel() {
		try {
			// A missing or unparsable setting counts as 0.
			return Integer.parseInt(ServerStatus.server_settings.getProperty("log_debug_level", "0").trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	/// Must be called with lock held.
	static void lower(Window w) {
		w.open = false;
		w.burstEnds = 0;
		// Always puts back the saved setting, whatever the window had set.
		level = null;
		final String saved = String.valueOf(savedLevel());
		System.getProperties().put("crushmft.debug", saved);
		System.getProperties().put("crushmft.log_debug_level", saved);
	}

	/// Break the captured stream with a line of our own, so the start and end of each part stay readable.
	static void marker(Window w, String s) {
		try {
			final String line = "---- " + time(System.currentTimeMillis()) + " troubleshoot: " + s + " ----\r\n";
			w.capture.write(line);
			// captureBytes counts the characters written to capture.log only. Lines sent to
			// matched.log are not counted.
			w.captureBytes += line.length();
			w.matched.write(line);
		} catch (Exception ex) {
		}
	}

	/// Receives one log line while a window is armed.
	public static void line(String tag, String s) {
		// A null line is dropped before the lock is taken.
		if (s == null)
			return;
		// prefix the line with its tag
		if (tag != null && !tag.equals(""))
			s = tag + "|" + s;
		synchronized (lock) {
			final Window w = current;
			if (w == null)
				return;
			// drop the line ending
			if (s.endsWith("\n"))
				s = s.substring(0, s.length() - (s.endsWith("\r\n") ? 2 : 1));
			// skip this class's own notices
			if (s.indexOf("Troubleshoot: ") >= 0 && s.indexOf("|Troubleshoot: ") >= 0)
				return;
			// The match runs on the tagged line without its ending, so the tag text is part of
			// what is searched.
			final boolean mine = w.match.matches(s);
			try {
				// During a burst or a capture every line is written. Between bursts only matching
				// lines reach matched.log, and every line goes to the ring.
				if (w.open) {
					write(w, s, mine);
				} else if (w.mode.equals("watch")) {
					if (mine && w.burstsUsed < w.burstsMax) {
						// Record the burst, write out the lines kept before it, then raise the level and write this line.
						w.burstsUsed++;
						final long until = System.currentTimeMillis() + (w.burstMinutes * 60000L);
						final Properties b = new Properties();
						b.put("started", String.valueOf(System.currentTimeMillis()));
						b.put("trigger", s.length() > 500 ? s.substring(0, 500) : s);
						w.bursts.addElement(b);
						marker(w, "burst " + w.burstsUsed + " of " + w.burstsMax + " opened by: " + (s.length() > 300 ? s.substring(0, 300) : s) + "; the " + w.ring.size() + " line(s) before it follow");
						// Ring lines are written with mine false because any matching ones already
						// went to matched.log when they arrived.
						while (!w.ring.isEmpty())
							write(w, w.ring.pollFirst(), false);
						raise(w, until);
						// Written after the ring is drained, so the opening line follows its
						// preroll in capture.log.
						write(w, s, true);
						say("burst " + w.burstsUsed + " of " + w.burstsMax + " for case " + w.id + ": debug level " + w.lvl + " until " + time(until) + ".");
					} else {
						if (mine)
							writeMatched(w, s);
						// Keeps the newest PREROLL_LINES lines and drops the oldest first. A
						// matching line that opens no burst still goes in.
						w.ring.addLast(s);
						while (w.ring.size() > PREROLL_LINES)
							w.ring.pollFirst();
					}
				}
			} catch (Exception ex) {
				// a failed write ends the window on the timer's next pass
				w.reason = "the capture could not be written: " + ex;
			}
		}
	}

	static void write(Window w, String s, boolean mine) throws Exception {
		w.capture.write(s);
		w.capture.write("\r\n");
		// +2 for the "\r\n".
		w.captureBytes += s.length() + 2;
		w.capturedLines++;
		if (mine)
			writeMatched(w, s);
	}

	static void writeMatched(Window w, String s) throws Exception {
		w.matched.write(s);
		w.matched.write("\r\n");
		w.matchedLines++;
	}

	/// Stop capturing now. Returns false when there is no window, or it belongs to another case.
	public static boolean stop(String id, String by) {
		synchronized (lock) {
			// A null id stops whatever window is open.
			if (current == null || (id != null && !current.id.equals(id)))
				return false;
			end("stopped by " + by);
			return true;
		}
	}

	/// Called when a case is deleted: ends its window, which closes the writers.
	public static void forget(String id) {
		stop(id, "deleting the case");
	}

	/// Must be called with lock held.
	static void end(String reason) {
		final Window w = current;
		if (w == null)
			return;
		// Cleared before the files close, so any later line() call finds no window and returns.
		current = null;
		DebugWindow.tapping = false;
		final boolean wasOpen = w.open;
		if (w.open)
			lower(w);
		// A write failure recorded by line() leads the reason.
		if (!w.reason.equals(""))
			reason = w.reason + "; " + reason;
		// Written before close, so it is the last line of both files.
		marker(w, (w.mode.equals("watch") ? "watch" : "capture") + " ended: " + reason);
		try {
			w.capture.close();
		} catch (Exception ex) {
			Log.log("SERVER", 1, ex);
		}
		try {
			w.matched.close();
		} catch (Exception ex) {
			Log.log("SERVER", 1, ex);
		}
		w.ring.clear();
		try {
			// Under the cases' lock, so an edit of the case saved meanwhile is not written over.
			synchronized (Cases.lock) {
				// The case is reloaded from storage. The line counts add to earlier windows' totals,
				// so repeated captures of one case accumulate.
				final Properties c = Cases.load(w.id);
				c.put("capture_state", "done");
				c.put("capture_ended", String.valueOf(System.currentTimeMillis()));
				c.put("capture_reason", reason);
				c.put("captured_lines", String.valueOf(Long.parseLong(c.getProperty("captured_lines", "0")) + w.capturedLines));
				c.put("matched_lines", String.valueOf(Long.parseLong(c.getProperty("matched_lines", "0")) + w.matchedLines));
				if (w.mode.equals("watch")) {
					final java.util.Vector all = (c.get("bursts") instanceof java.util.Vector) ? (java.util.Vector) c.get("bursts") : new java.util.Vector();
					all.addAll(w.bursts);
					c.put("bursts", all);
					// Unlike the line counts, bursts_used is replaced with this window's count, while
					// the bursts list is appended to.
					c.put("bursts_used", String.valueOf(w.burstsUsed));
				}
				Cases.save(c);
			}
		} catch (Exception ex) {
			Log.log("SERVER", 1, ex);
		}
		say((w.mode.equals("watch") ? "watch" : "capture") + " for case " + w.id + " ended (" + reason + ")" + (wasOpen ? "; the debug level is back to " + savedLevel() : "") + ". " + w.capturedLines + " line(s) captured, " + w.matchedLines + " of the user or address.");
	}

	static Thread timer = null;

	static void timer() {
		if (timer != null && timer.isAlive())
			return;
		timer = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// Once a second the timer flushes, then checks in order: size limit,
						// recorded write failure, the window's time, the burst's time. At most one
						// of these acts per pass.
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						return;
					}
					synchronized (lock) {
						final Window w = current;
						// With no window the thread ends. start() makes a new thread for the next
						// window.
						if (w == null) {
							timer = null;
							return;
						}
						final long now = System.currentTimeMillis();
						try {
							w.capture.flush();
							w.matched.flush();
						} catch (Exception ex) {
						}
						if (w.captureBytes > MAX_CAPTURE_BYTES)
							end("the captured log reached 100 MB");
						else if (!w.reason.equals(""))
							end("stopped");
						else if (now >= w.ends)
							end(w.mode.equals("watch") ? "the watch's time was up" : "the time was up");
						else if (w.open && w.mode.equals("watch") && now >= w.burstEnds) {
							lower(w);
							marker(w, "burst " + w.burstsUsed + " closed");
							if (w.bursts.size() > 0)
								((Properties) w.bursts.lastElement()).put("ended", String.valueOf(now));
							say("burst " + w.burstsUsed + " of " + w.burstsMax + " for case " + w.id + " closed; the debug level is back to " + savedLevel() + ".");
							// A watch ends as soon as its last burst closes, without waiting out
							// its hours.
							if (w.burstsUsed >= w.burstsMax)
								end("all " + w.burstsMax + " burst(s) used");
						} else if (w.open && level != null && savedLevel() >= w.lvl) {
							// The saved level is now at or above this window's, so the window no longer holds the level.
							level = null;
						}
					}
				}
			}
		}, "Troubleshoot debug window");
		// A daemon thread, so it never keeps the JVM running. shutdown() ends the window itself.
		timer.setDaemon(true);
		timer.start();
	}

	/// A case still marked capturing or watching that does not hold the window is marked done.
	static void settle(Properties c) {
		// Such a case was left marked active by a window that never reached end(), for example
		// across a restart. It is closed out here.
		String state = c.getProperty("capture_state", "idle");
		if (!state.equals("capturing") && !state.equals("watching"))
			return;
		if (holds(c.getProperty("id")))
			return;
		c.put("capture_state", "done");
		c.put("capture_reason", "the server stopped or restarted meanwhile");
		try {
			Cases.save(c);
		} catch (Exception ex) {
		}
	}

	/// Called when the server stops: ends an open window.
	public static void shutdown() {
		synchronized (lock) {
			if (current != null)
				end("the server stopped");
		}
	}
}
