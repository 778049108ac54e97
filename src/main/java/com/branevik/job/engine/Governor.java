package com.branevik.job.engine;

import com.branevik.job.link.Msg;
import com.branevik.job.link.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The parent's health loop.  It ranks each runner's runs by their heap, sets the
 * green, yellow and red levels, moves a heavy run out of the shared runner to its
 * own, ends or recycles the shared runner, and walks a run that will not stop
 * through interrupt and kill.  Levels turn up at once and turn down one step
 * after a calm period.
 */
final class Governor {

	final Supervisor s;

	/** when the last runner was recycled, to space them out (0 until the first) */
	long last_recycle = 0;
	/** when a run last moved out, to space the moves apart */
	long last_move = 0;
	/** the level_since of the red episode a runner was last recycled in, so one red episode recycles at most once */
	long red_recycled = 0;
	/** why no move happened, so the same reason is logged once per episode */
	String no_move_said = "";
	/** cancels in progress: run id -> {requested ms, step, step ms} */
	final ConcurrentHashMap<String, long[]> stopping = new ConcurrentHashMap<String, long[]>();
	/** runner id -> when a draining runner with runs that did not stop is ended */
	final ConcurrentHashMap<String, Long> drain_deadline = new ConcurrentHashMap<String, Long>();

	/** the least heap a run can hold that is worth calling it the heavy one */
	final static long SUSPECT_MIN = 8L << 20;

	Governor(Supervisor s) {
		this.s = s;
	}

	/**
	 * An empty or unparseable setting gives the default.
	 */
	long n(String key, long dflt) {
		try {
			String v = s.conf.getProperty(key, "").trim();
			return v.equals("") ? dflt : Long.parseLong(v);
		} catch(NumberFormatException e) {
			return dflt;
		}
	}

	boolean b(String key, boolean dflt) {
		String v = s.conf.getProperty(key, "").trim();
		// Anything set other than "true", in any case, reads as false.
		return v.equals("") ? dflt : v.equalsIgnoreCase("true");
	}

	long maxRuns() {
		return n("job_engine_max_runs", 200);
	}

	long ownHeapMb() {
		return n("job_engine_own_heap_mb", 1024);
	}

	/** the shared runner's heap, in MB: from the runner's own report, else its -Xmx, else a quarter of the machine */
	long sharedHeapMb() {
		RunnerProc r = s.shared();
		if(r != null && r.heapMax() > 0)
			return r.heapMax() >> 20;
		long xmx = xmxMb(s.runnerCommand());
		// Machines with 16384 MB give the shared runner 4096 MB here.
		return xmx > 0 ? xmx : machineMb() / 4;
	}

	/** an -Xmx setting's heap in MB, else 0 */
	static long xmxMb(List<String> cmd) {
		for(String p : cmd) {
			if(!p.startsWith("-Xmx"))
				continue;
			String v = p.substring(4).trim().toLowerCase();
			try {
				// A negative multiplier means divide: "2g" gives 2048, "524288k" gives 512, and a
				// bare byte count such as "536870912" gives 512.
				long mult = v.endsWith("g") ? 1024 : v.endsWith("k") ? -1024 : v.endsWith("m") ? 1 : -(1L << 20);
				long num = Long.parseLong(v.replaceAll("[a-z]", ""));
				return mult > 0 ? num * mult : num / -mult;
			} catch(NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/** the machine's memory in MB, or 4096 when it cannot be read, to size a default from */
	static long machineMb() {
		try {
			java.lang.management.OperatingSystemMXBean os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
			if(os instanceof com.sun.management.OperatingSystemMXBean)
				return ((com.sun.management.OperatingSystemMXBean)os).getTotalMemorySize() >> 20;
		} catch(Throwable t) {}
		return 4096;
	}

	/** the memory cap a cgroup puts on this machine, in MB, or 0 when none is set */
	static long containerMb() {
		String[] files = {"/sys/fs/cgroup/memory.max", "/sys/fs/cgroup/memory/memory.limit_in_bytes"};
		for(String f : files) {
			try {
				String v = new String(java.nio.file.Files.readAllBytes(new java.io.File(f).toPath()), java.nio.charset.StandardCharsets.UTF_8).trim();
				if(v.equals("max"))
					return 0;
				long bytes = Long.parseLong(v);
				// An unlimited cgroup v1 reports a near-maximal byte count, so anything at or over
				// 2^50 counts as no cap.
				if(bytes > 0 && bytes < (1L << 50))
					return bytes >> 20;
			} catch(IOException | NumberFormatException e) {}
		}
		return 0;
	}

	/**
	 * How much heap this engine may use, in MB: as set, or the container's cap
	 * less the supervisor's share and a margin if there is a cap, or else the
	 * shared heap plus two own heaps.
	 */
	long budgetMb() {
		long b = n("job_engine_memory_mb", 0);
		if(b > 0)
			return b;
		long c = containerMb();
		if(c > 0)
			// under a container cap: leave the supervisor and the box their share
			return Math.max(256, c - n("job_engine_supervisor_mb", 128) - 256);
		// A 1024 MB shared heap and the 1024 MB own heap give 1024 + 2 * 1024 = 3072 MB.
		return sharedHeapMb() + 2 * ownHeapMb();
	}

	/** the heaps held by the runners, in MB */
	long heapsMb() {
		long sum = 0;
		for(RunnerProc r : s.runners.values()) {
			// an ending runner still holds its heap until its process dies
			if(r.ending && !r.alive())
				continue;
			// A shared runner counts its reported maximum heap, else the estimate; an own runner
			// counts the heap it was started with.
			sum += r.shared() ? (r.heapMax() > 0 ? r.heapMax() >> 20 : sharedHeapMb()) : r.heap_mb;
		}
		return sum;
	}

	/** the shared runners' heaps, in MB */
	long sharedHeapsMb() {
		long sum = 0;
		for(RunnerProc r : s.runners.values())
			if(r.shared() && !(r.ending && !r.alive()))
				sum += r.heapMax() > 0 ? r.heapMax() >> 20 : sharedHeapMb();
		return sum;
	}

	/** does one more shared heap fit the budget beside the ones there are? */
	boolean budgetHoldsTwoShared() {
		return heapsMb() + sharedHeapMb() <= budgetMb();
	}

	/** The room a shared runner may hold for its runs, in MB: half its heap while green, else none. */
	static long roomMb(RunnerProc r) {
		return r != null && r.level.equals("green") ? (r.heapMax() >> 20) / 2 : 0;
	}

	/** Why a run of this weight does not fit the shared runner, or null when it does. */
	String noRoomShared(RunnerProc r, long weight) {
		if(r == null || !r.ready())
			return "no runner is ready";
		if(!r.level.equals("green"))
			return "the shared runner's memory is " + r.level;
		if(r.runs.size() >= maxRuns())
			return "the shared runner holds " + r.runs.size() + " runs, its limit";
		long room = roomMb(r);
		// A 2048 MB green runner has 1024 MB of room; a 300 MB run does not fit once 800 MB is
		// taken.
		if(r.weightSum() + weight > room)
			return "the shared runner's room is " + room + " MB and " + r.weightSum() + " MB of it is taken";
		return null;
	}

	/** why an own runner of this heap does not fit the budget, or null when it does */
	String noRoomOwn(long heap_mb) {
		long budget = budgetMb();
		long used = heapsMb();
		if(used + heap_mb > budget)
			return "an own runner of " + heap_mb + " MB does not fit: " + used + " MB of the engine's " + budget + " MB are in use";
		return null;
	}

	/** The periodic pass: rank and level the runners, act on the shared one, drain, step cancels and tick the moves. */
	void tick(long now) {
		for(RunnerProc r : s.runners.values()) {
			if(!r.alive() || r.beat == null)
				continue;
			rank(r);
			level(r, now);
		}
		RunnerProc sh = s.shared();
		if(sh != null && sh.ready()) {
			redAction(sh, now);
			endIfOver(sh, now);
			recycleIfDue(sh, now);
		}
		for(RunnerProc r : s.runners.values())
			if(r.draining && !r.ending)
				drained(r, now);
		stopSteps(now);
		s.moves.tick(now);
	}

	/**
	 * The shared runner's memory went red: move its heaviest run out to its own
	 * runner, one move at a time and at least 30 seconds apart.  When nothing
	 * moves, the runner is recycled, once per red episode.
	 */
	void redAction(RunnerProc r, long now) {
		if(!r.level.equals("red") || !b("job_engine_governor", true))
			return;
		long max = r.heapMax();
		// With no reported maximum the held share is 0, so the runner never counts as over.
		double held = max <= 0 ? 0 : 100.0 * r.heapHeld() / max;
		boolean over = held > n("job_engine_end_held", 92);

		// one move at a time, and 30 seconds apart
		Moves.Move cur = s.moves.from(r.id, "governor");
		if(cur != null) {
			if(over)
				s.moves.now(cur, "runner " + r.id + " holds " + (int)held + " % of its heap");
			return;
		}
		if(now - last_move < 30000)
			return;

		String no = "no run in it is heavy enough to name";
		if(b("job_engine_moves", true)) {
			for(Map m : r.ranking) {
				String run = Values.s(m, "run");
				if(!r.runs.containsKey(run) || r.stuck.containsKey(run) || s.moves.moving(run))
					continue;
				// The ranking is heaviest first, so every later run is under the minimum too.
				if(Values.n(m, "score", 0) < SUSPECT_MIN)
					break;
				// The own runner gets at least the configured own heap, or twice the run's weight
				// when that is larger.
				long heap = Math.max(ownHeapMb(), 2 * s.weightOf(run));
				String room = noRoomOwn(heap);
				if(room != null) {
					no = room;
					// The first run that does not fit ends the search, and its reason is what gets
					// logged.
					break;
				}
				String why = "the shared runner's memory is red (" + (int)held + " % held) and it was the heaviest run there (" + (Values.n(m, "score", 0) >> 20) + " MB)";
				if(s.moves.ask(run, "own", heap, why, "governor", over, true)) {
					last_move = now;
					return;
				}
			}
		} else
			no = "moves are switched off (job_engine_moves)";
		// The key joins the red episode's start with the reason, so each reason is logged once per
		// episode.
		if(!(r.level_since + ":" + no).equals(no_move_said)) {
			no_move_said = r.level_since + ":" + no;
			s.log.log(0, "Runner " + r.id + " is red and no run moves out of it: " + no);
		}

		// nothing would move: recycle the runner, once per red episode, while a
		// second shared heap fits the budget
		if(red_recycled != r.level_since && budgetHoldsTwoShared()) {
			red_recycled = r.level_since;
			recycle(r, "its memory is red and no run could move out (" + no + ")", true);
		}
	}

	/** Turn a runner's measured runs into its ranking, heaviest first. */
	void rank(RunnerProc r) {
		List l = Values.list(r.beat, "measures");
		ArrayList<Map> rank = new ArrayList<Map>();
		for(Object o : l) {
			Map m = (Map)o;
			if(!r.runs.containsKey(Values.s(m, "run")))
				continue;
			long score = Values.n(m, "items_mem", 0) + Values.n(m, "alloc", 0);
			Map e = Values.of("run", Values.s(m, "run"), "job", Values.s(m, "job"), "score", score, "items_mem", Values.n(m, "items_mem", 0), "alloc_60s", Values.n(m, "alloc", 0), "items_disk", Values.n(m, "items_disk", 0), "items", Values.n(m, "items", 0), "age", Values.n(m, "age", 0));
			rank.add(e);
		}
		Collections.sort(rank, new java.util.Comparator<Map>() {
			public int compare(Map a, Map b) {
				// b before a sorts by descending score.
				return Long.compare(Values.n(b, "score", 0), Values.n(a, "score", 0));
			}
		});
		r.ranking = rank;
	}

	/** The top n of a runner's ranking (already sorted heaviest first). */
	static List<Map> top(RunnerProc r, int n) {
		List<Map> l = r.ranking;
		// A copy, so the event carries its own list rather than a view of the ranking.
		return new ArrayList<Map>(l.subList(0, Math.min(n, l.size())));
	}

	/** The run a runner's ranking says held most, when it held enough to name. */
	static String suspect(RunnerProc r) {
		// A lone run is the suspect whatever its score.
		if(r.runs.size() == 1)
			return r.runs.keySet().iterator().next();
		for(Map m : r.ranking) {
			if(r.runs.containsKey(Values.s(m, "run")) && Values.n(m, "score", 0) >= SUSPECT_MIN)
				return Values.s(m, "run");
		}
		// An empty string when no run held enough to name.
		return "";
	}

	/** Set a runner's level from its report.  Up at once; down one step after the calm seconds. */
	void level(RunnerProc r, long now) {
		long max = r.heapMax();
		if(max <= 0)
			return;
		double held = 100.0 * r.heapHeld() / max;
		// gc_share comes in tenths of a percent
		double gc = Values.n(r.beat, "gc_share", 0) / 10.0;
		r.peak_held = Math.max(r.peak_held, r.heapHeld());
		// the target level the measures point at
		long yh = n("job_engine_yellow_held", 70);
		long yg = n("job_engine_yellow_gc", 15);
		long rh = n("job_engine_red_held", 85);
		long rg = n("job_engine_red_gc", 30);
		// With the defaults, 88 % held goes straight to red, and 20 % collecting to yellow.
		int up = (held > rh || gc > rg) ? 2 : (held > yh || gc > yg) ? 1 : 0;
		int cur = r.level.equals("red") ? 2 : r.level.equals("yellow") ? 1 : 0;
		if(up > cur) {
			r.calm_since = 0;
			setLevel(r, up, held, gc);
			return;
		}
		if(cur == 0)
			return;
		// 15 s into a raised level: ask the runner for a collection, at most once a minute
		if(now - r.level_since >= 15000 && now - r.gc_asked_at >= 60000 && r.link != null) {
			r.gc_asked_at = now;
			r.link.sendQuiet(Msg.COMMAND, Values.of("id", "gc-" + r.id, "do", "gc"));
		}
		// calm: under the thresholds less a margin, sustained for the calm seconds
		boolean calm = cur == 2 ? (held < rh - 5 && gc < rg - 5) : (held < yh - 5 && gc < yg - 5);
		if(!calm) {
			r.calm_since = 0;
			return;
		}
		if(r.calm_since == 0)
			r.calm_since = now;
		if(now - r.calm_since >= 1000L * n("job_engine_calm_seconds", 60)) {
			r.calm_since = 0;
			// One step down, but never below the level the measures point at.
			setLevel(r, Math.max(up, cur - 1), held, gc);
		}
	}

	/** Change a runner's level: recorded, logged and sent as an event, and the runner told to squeeze or let up. */
	void setLevel(RunnerProc r, int to, double held, double gc) {
		String[] names = {"green", "yellow", "red"};
		String from = r.level;
		r.level = names[to];
		// Wall clock, not the tick's time; this value also keys the red episode for moves and
		// recycling.
		r.level_since = System.currentTimeMillis();
		s.log.log(0, "Runner " + r.id + " (" + r.kind + "): memory " + from + " to " + r.level + ", held " + (int)held + " %, collecting " + (int)gc + " %, " + r.runs.size() + " runs");
		s.event(Values.of("e", "level", "runner", r.id, "kind", r.kind, "from", from, "to", r.level, "held", (long)held, "gc", (long)gc, "runs", (long)r.runs.size(), "ranking", top(r, 5)));
		boolean squeeze = to > 0;
		if(r.link != null)
			r.link.sendQuiet(Msg.COMMAND, Values.of("id", "squeeze-" + r.id + "-" + to, "do", "squeeze", "on", squeeze));
	}

	/** A runner held over the end threshold for long enough, or red for too long: ended. */
	void endIfOver(RunnerProc r, long now) {
		if(!b("job_engine_governor", true))
			return;
		long max = r.heapMax();
		if(max <= 0)
			return;
		double held = 100.0 * r.heapHeld() / max;
		if(held > n("job_engine_end_held", 92)) {
			if(r.over_end_since == 0)
				r.over_end_since = now;
		} else
			r.over_end_since = 0;
		String why = null;
		long red_end = n("job_engine_red_end_seconds", 120);
		// Ended after 30 s over 92 % held, or after 120 s red; a red time of 0 turns off the
		// second check.
		if(r.over_end_since > 0 && now - r.over_end_since >= 1000L * n("job_engine_end_seconds", 30))
			why = "it held over " + n("job_engine_end_held", 92) + " % of its heap for " + n("job_engine_end_seconds", 30) + " s";
		else if(red_end > 0 && r.level.equals("red") && now - r.level_since >= 1000L * red_end)
			why = "its memory was red for " + red_end + " s";
		if(why == null)
			return;
		s.log.log(0, "Runner " + r.id + " is ended by the governor: " + why + "; suspect " + suspect(r));
		s.endRunner(r, "governor", why);
	}

	/** A runner is over a limit: recycled into a fresh JVM. */
	void recycleIfDue(RunnerProc r, long now) {
		// a leak: the heap held stays above half across ten minutes with few runs
		long held = r.heapHeld();
		long max = r.heapMax();
		// Leak timing needs more than half the heap held while holding at most two runs.
		if(b("job_engine_recycle_leak", true) && max > 0 && held > max / 2 && r.runs.size() <= 2) {
			if(r.leak_since == 0)
				r.leak_since = now;
		} else
			r.leak_since = 0;
		String why = null;
		if(r.runs_done >= n("job_engine_recycle_runs", 5000))
			why = "it finished " + r.runs_done + " runs";
		else if(now - r.started >= 3600000L * n("job_engine_recycle_hours", 24))
			why = "it is " + ((now - r.started) / 3600000) + " hours old";
		else if(r.leak_since > 0 && now - r.leak_since >= 600000)
			why = "it held over half its heap for 10 minutes with " + r.runs.size() + " runs";
		// last_recycle starts at 0, so the first recycle is never held back by the spacing.
		if(why == null || now - last_recycle < 1000L * n("job_engine_recycle_min_seconds", 600))
			return;
		// recycle only while a second shared heap fits the budget, or when no runs are left in it
		if(budgetHoldsTwoShared() || r.runs.isEmpty())
			recycle(r, why, false);
	}

	/**
	 * Take a shared runner out: no new runs, finish the ones in it, then end it.
	 *
	 * @return whether the runner was taken out
	 */
	synchronized boolean recycle(RunnerProc r, String why, boolean asked) {
		// only the shared runner is recycled
		if(r == null || r.draining || r.ending || !r.shared())
			return false;
		last_recycle = System.currentTimeMillis();
		r.draining = true;
		r.drain_reason = why;
		r.drain_since = last_recycle;
		s.log.log(0, "Runner " + r.id + " is recycled: " + why + " (" + r.runs.size() + " runs finish in it)");
		s.event(Values.of("e", "runner.recycle", "runner", r.id, "why", why, "runs", (long)r.runs.size(), "asked", asked));
		// An empty runner is ended at once; otherwise its runs finish first.
		if(r.runs.isEmpty())
			s.endRunner(r, "recycled", why);
		else if(budgetHoldsTwoShared())
			// start the next shared runner now, while the old one finishes its runs
			s.startShared();
		return true;
	}

	/** A draining runner: ended once empty or only stuck runs are left, or its remaining runs asked to move. */
	void drained(RunnerProc r, long now) {
		// count the runs that are not stuck
		int others = 0;
		for(String run : r.runs.keySet())
			if(!r.stuck.containsKey(run))
				others++;
		if(r.runs.isEmpty())
			s.endRunner(r, "recycled", r.drain_reason);
		else if(others == 0)
			// only runs that would not stop are left, and waiting does not change that
			s.endRunner(r, "killed", "only runs that did not stop were left in it");
		else if(!r.stuck.isEmpty()) {
			// stuck runs are left beside others: end the runner once its deadline passes
			Long until = drain_deadline.get(r.id);
			// Only endStuck sets a deadline; without one the runner keeps draining.
			if(until != null && now > until)
				s.endRunner(r, "killed", "its other runs did not move out within " + ((until - r.drain_since) / 1000) + " s");
		} else if(r.drain_since > 0 && now - r.drain_since > 3600000L && b("job_engine_moves", true))
			// draining for over an hour: ask the remaining runs to move to a shared runner
			for(String run : r.runs.keySet())
				if(!s.moves.moving(run))
					s.moves.ask(run, "shared", 0, "its runner was recycled an hour ago (" + r.drain_reason + ")", "recycle", false, false);
	}

	/** A cancel was asked for: start the timers.  A forced cancel goes straight to the last step. */
	void cancelAsked(String run, boolean kill) {
		long now = System.currentTimeMillis();
		// stopping[] is {requested, step, step started}
		if(kill)
			stopping.put(run, new long[]{now, 3, now});
		else
			stopping.putIfAbsent(run, new long[]{now, 1, now});
	}

	/** Walk the unfinished cancels along: interrupt, then end the run's runner or drain it, one step at a time. */
	void stopSteps(long now) {
		long grace = 1000L * n("job_engine_cancel_grace_seconds", 60);
		for(Iterator<Map.Entry<String, long[]>> ei = stopping.entrySet().iterator(); ei.hasNext(); ) {
			Map.Entry<String, long[]> e = ei.next();
			String run = e.getKey();
			long[] st = e.getValue();
			// A run with no known runner maps to the empty id, which finds no runner.
			RunnerProc r = s.runners.get(s.run_runner.getOrDefault(run, ""));
			if(r == null) {
				// its runner is gone already, and that ended the run
				ei.remove();
				continue;
			}
			if(st[1] == 1 && now - st[2] >= grace) {
				// still runs after cancel and grace: interrupt its threads
				st[1] = 2;
				st[2] = now;
				s.log.log(0, "Run " + run + " still runs " + (grace / 1000) + " s after it was cancelled: its threads are interrupted.");
				// The step-3 entry's timestamps are the same, so a forced cancel is picked up
				// below; with a 60 s grace this says 120 s, the two grace periods since cancel.
				s.event(Values.of("e", "run.stopping", "run", run, "step", 2L, "text", "it still ran " + (grace / 1000) + " s after cancel: its threads were interrupted"));
				if(r.link != null)
					r.link.sendQuiet(Msg.COMMAND, Values.of("id", "interrupt-" + run, "do", "interrupt", "run", run));
				continue;
			}
			if(st[1] == 2 && now - st[2] >= grace) {
				// it would not end even interrupted: end it
				st[1] = 3;
				st[2] = now;
				endStuck(r, run, "it still ran " + (grace / 500) + " s after cancel");
				continue;
			}
			// Only a forced cancel has the request time equal to the step start, since the walk
			// from step 2 stamps a later time; once the run is marked stuck it is not ended twice.
			if(st[1] == 3 && st[0] == st[2] && !r.stuck.containsKey(run)) {
				// a forced cancel goes straight here: interrupt, and end it now
				if(r.link != null)
					r.link.sendQuiet(Msg.COMMAND, Values.of("id", "interrupt-" + run, "do", "interrupt", "run", run));
				endStuck(r, run, "it was killed");
			}
		}
	}

	/** Step three: the run will not stop.  An own runner is ended; a shared one takes no new runs, and ends when its others have moved out. */
	void endStuck(RunnerProc r, String run, String why) {
		s.event(Values.of("e", "run.stopping", "run", run, "step", 3L, "text", why + ": " + (r.shared() ? "its runner takes no new runs, its other runs move out, and then it ends" : "its runner was ended")));
		if(!r.shared()) {
			s.endRunner(r, "killed", why);
			return;
		}
		r.stuck.put(run, Boolean.TRUE);
		if(!r.draining) {
			r.draining = true;
			r.drain_reason = "run " + run + " did not stop";
			r.drain_since = System.currentTimeMillis();
			// the other runs get the move wait plus 45 s to move out before the runner is ended
			drain_deadline.put(r.id, System.currentTimeMillis() + 1000L * n("job_engine_move_wait_seconds", 60) + 45000L);
			if(budgetHoldsTwoShared())
				s.startShared();
		}
		// ask each other run in the runner to move to a shared runner
		if(b("job_engine_moves", true))
			for(String other : r.runs.keySet())
				if(!r.stuck.containsKey(other) && !s.moves.moving(other))
					s.moves.ask(other, "shared", 0, "run " + run + " in its runner did not stop, and the runner ends", "stuck", false, true);
	}

}
