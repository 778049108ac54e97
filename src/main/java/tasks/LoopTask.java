/*
 * Runs a body of tasks again and again in one of four modes: each (the entered items in batches,
 * one batch per pass), count (a fixed number of passes), while (condition checked before a pass)
 * or until (condition checked after a pass). run reads its limits through number, then for every
 * pass builds a pass scope in runPass and collects that pass's items. It then folds old tracker
 * rows with trimRows and republishes the loop's live row with publish, so a restart can resume
 * through path.restore_loop. conditionMet evaluates the configured comparison with a loop frame
 * pushed on the path. The finally block of run calls unpublish, so the live row is dropped however
 * the loop ends.
 */
package tasks;

import QualaLor.FlowMerge;
import QualaLor.FlowPath;
import QualaLor.FlowScope;
import QualaLor.Start;

import com.branevik.job.items.ItemList;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class LoopTask extends Task {
	public LoopTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go() {
		run();
		return null;
	}

	@Override
	public void run() {
		// entered keeps the list as it arrived; it is handed on when results are not kept, and
		// after an error when nothing else was set.
		Vector entered = items;
		String loop_id = prefs.getProperty("connectionID", "");
		// loop_id together with forks identifies this loop's live row in the flow, since the same
		// loop can run on several forked paths.
		String forks = path == null ? "" : path.forkString();
		// Set only once loopRunning(true) has been called, so the finally block undoes only what
		// was actually done.
		boolean running = false;
		try {
			String body = lineTarget("loop");
			if (body == null)
				throw new Exception("The Loop has no Body line: draw one from its Body dot to the first task inside the loop.");

			// Numeric settings may hold variables, which are resolved against the first item, or
			// against a placeholder when there are no items.
			Properties first = items.size() > 0 ? (Properties) items.elementAt(0) : fakeItem();
			String mode = prefs.getProperty("loop_mode", "each").trim().toLowerCase();
			if (!(mode.equals("while") || mode.equals("until") || mode.equals("count")))
				mode = "each";
			boolean each = mode.equals("each");
			// A batch below 1 is raised to 1, which keeps the pass count and slice starts below
			// meaningful.
			int batch = (int) number("loop_batch", 1, first);
			if (batch < 1)
				batch = 1;
			int count = mode.equals("count") ? (int) number("loop_count", 0, first) : 0;
			long cap = Long.parseLong(System.getProperty("crushmft.qualalor.loop_max_passes", "100000"));
			// A configured value of 0 or less falls back to the cap, which defaults to 100000
			// passes.
			long max_passes = number("loop_max_passes", cap, first);
			if (max_passes <= 0)
				max_passes = cap;
			// The setting is in minutes and 0 means no time limit; for example 2 gives 120000 ms.
			long max_ms = number("loop_max_minutes", 0, first) * 60 * 1000;
			long delay_ms = number("loop_delay", 0, first) * WaitTask.unit(prefs.getProperty("loop_delay_unit", "seconds"));
			boolean fail_on_limit = !prefs.getProperty("loop_on_limit", "fail").equalsIgnoreCase("continue");
			boolean stop_on_error = !prefs.getProperty("loop_on_error", "stop").equalsIgnoreCase("next");
			boolean produced_result = prefs.getProperty("loop_result", "entered").equalsIgnoreCase("produced");
			// The stop condition applies only to each and count, because while and until already
			// use the same condition to end the loop.
			boolean stop_enabled = prefs.getProperty("loop_stop_enabled", "false").equals("true") && (each || mode.equals("count"));

			Vector work = FlowMerge.copyItems(entered);
			Vector current = work;
			Vector produced = newList();
			int pass_no = 1;
			int passes_done = 0;

			// restore_loop is cleared as soon as it is read, so only this run resumes from it; for
			// example next_pass 4 means passes 1 to 3 count as done.
			if (path != null && path.restore_loop != null) {
				Properties saved = path.restore_loop;
				path.restore_loop = null;
				pass_no = Integer.parseInt(saved.getProperty("next_pass", "1"));
				if (pass_no < 1)
					pass_no = 1;
				passes_done = pass_no - 1;
				if (saved.get("current") instanceof Vector)
					current = (Vector) saved.get("current");
				if (saved.get("produced") instanceof Vector)
					produced = (Vector) saved.get("produced");
				msg("The loop resumes at pass " + pass_no + " after a restart.");
			}

			// total is the pass count when it is known in advance and -1 otherwise; for example 10
			// items in batches of 3 give (10+2)/3 = 4 passes.
			int total = each ? (work.size() + batch - 1) / batch : (mode.equals("count") ? count : -1);
			long started = System.currentTimeMillis();
			String limit = null;
			String break_target = null;
			parentObj.loopRunning(tracker, true);
			running = true;
			msg("Loop " + mode + (each ? " (" + work.size() + " item(s), " + batch + " per pass)" : "") + (total >= 0 ? ": " + total + " pass(es)." : "."));

			while (true) {
				Start.checkStatus(tracker, this);
				Vector pass_items;
				if (each) {
					// For example pass 3 with batches of 2 takes items 4 and 5, counting from 0.
					int from = (pass_no - 1) * batch;
					if (from >= work.size())
						break;
					// A list kept on disk is cut with its own slice instead of subList.
					if ((work instanceof ItemList) && ((ItemList) work).onDisk())
						pass_items = ((ItemList) work).slice(from, Math.min(work.size(), from + batch));
					else
						pass_items = new Vector(work.subList(from, Math.min(work.size(), from + batch)));
				} else if (mode.equals("count")) {
					if (pass_no > count)
						break;
					pass_items = current;
				} else if (mode.equals("while")) {
					if (!conditionMet(current, pass_no, total, started))
						break;
					pass_items = current;
				} else {
					// until checks its condition only after each pass
					pass_items = current;
				}
				// The limits are checked after the end-of-items test, so a loop that finishes
				// exactly at max_passes ends normally rather than at its limit.
				if (pass_no > max_passes) {
					limit = max_passes + " pass(es)";
					break;
				}
				if (max_ms > 0 && System.currentTimeMillis() - started >= max_ms) {
					limit = (max_ms / 60000) + " minute(s)";
					break;
				}

				// Each pass runs in its own scope, and what leaves the body becomes the pass's
				// result.
				FlowScope pass = runPass(loop_id, body, pass_no, total, started, pass_items);
				passes_done++;
				Vector result = pass.passItems();
				// With produced results in each mode the results pile up across passes; otherwise
				// each pass's result replaces current and feeds the next pass in count, while and
				// until modes.
				if (each && produced_result)
					produced.addAll(result);
				else
					current = result;
				// The row is republished with next_pass one higher before any error or break is
				// acted on, so a restart does not repeat a pass that has already run.
				pass.unpublish();
				trimRows(loop_id, pass_no);
				publish(loop_id, forks, mode, total, passes_done, pass_no + 1, each ? null : current, each && produced_result ? produced : null);

				if (pass.unhandled.size() > 0) {
					// With stop_on_error the first unhandled error of the pass fails the whole
					// loop; otherwise the loop reports the errors and goes on.
					if (stop_on_error)
						throw new Exception("Pass " + pass_no + " failed: " + pass.unhandled.elementAt(0));
					msg("Pass " + pass_no + " had " + pass.unhandled.size() + " error(s); going on with the next pass.");
				}
				if (pass.break_target != null) {
					break_target = pass.break_target;
					msg("Pass " + pass_no + " left the loop.");
					break;
				}
				// Because until checks only here, its body runs once before the first check.
				if (mode.equals("until") && conditionMet(current, pass_no, total, started))
					break;
				// In each mode the stop condition sees only this pass's result; in count mode it
				// sees current.
				if (stop_enabled && conditionMet(each ? result : current, pass_no, total, started)) {
					msg("The stop condition is true after pass " + pass_no + ".");
					break;
				}
				pass_no++;

				// The delay is slept in steps of at most 100 ms so that the status check can end a
				// long wait. The delay also runs once after the last pass, before the top of the
				// loop finds there is nothing left.
				long wake = System.currentTimeMillis() + delay_ms;
				while (System.currentTimeMillis() < wake) {
					Start.checkStatus(tracker, this);
					Thread.sleep(Math.min(100, Math.max(1, wake - System.currentTimeMillis())));
				}
			}

			if (limit != null) {
				msg("The loop stopped at its limit of " + limit + ".");
				// When loop_on_limit is continue, reaching a limit is only reported and the loop's
				// results still go on.
				if (fail_on_limit)
					throw new Exception("The loop reached its limit of " + limit + ".");
			}

			// When results are not kept, the entered items go on unchanged.
			if (!produced_result)
				newItems = entered;
			else if (each) {
				// a batched loop hands on ONE merged list when results are kept
				Vector one = new Vector();
				// In each mode the collected results are wrapped as a single list and merged as a
				// union, so one merged list goes on.
				one.addElement(produced);
				newItems = FlowMerge.merge(one, "union");
			} else
				newItems = current;
			if (break_target != null) {
				// a break leaves through a success line to its target
				next_connections = new Vector();
				Properties p = new Properties();
				p.put("type", "success");
				p.put("connectionID", break_target);
				next_connections.addElement(p);
			}
			msg("The loop finished after " + passes_done + " pass(es); " + newItems.size() + " item(s) go on.");
			if (newItems.size() > 0)
				addStat((Properties) newItems.elementAt(0), true);
		} catch (Exception e) {
			error = e;
			msg(e);
			// If nothing was produced before the failure, the entered items go on so later tasks
			// still get a list.
			log(false, e.toString(), null);
			if (newItems.size() == 0)
				newItems = entered;
		} finally {
			unpublish(loop_id, forks);
			if (running) {
				try {
					parentObj.loopRunning(tracker, false);
				} catch (Exception ee) {
					msg(ee);
				}
			}
		}
	}

	// stands in when there are no items, so the settings and conditions still
	// have something to resolve against
	Properties fakeItem() {
		// Placeholder values that give variables in settings and conditions something to resolve
		// against.
		Properties p = new Properties();
		p.put("url", "virtual://nothing");
		p.put("name", "fake empty name");
		p.put("the_file_name", "fake empty name");
		p.put("the_file_path", "/nothing/");
		return p;
	}

	// a setting read as a whole number after its variables are resolved
	long number(String key, long dflt, Properties item) throws Exception {
		// For example "5" gives 5, an empty or unset value gives dflt, and "2.5" throws an error
		// that names the setting.
		String s = replace_vars_line(prefs.getProperty(key, ""), item, info).trim();
		if (s.equals(""))
			return dflt;
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			throw new Exception("The Loop setting " + key + " is not a whole number: " + s);
		}
	}

	// resolve the condition against the given items, with a loop frame for this
	// pass on the path while it is evaluated
	boolean conditionMet(Vector list, int pass_no, int total, long started) throws Exception {
		// path.items and the loop frame are swapped in only while the condition is evaluated and
		// are restored in finally, even when evaluation throws. The frame records the pass as a
		// zero-based number, pass_no - 1.
		Vector saved = path == null ? null : path.items;
		FlowPath.Frame frame = new FlowPath.Frame(prefs.getProperty("connectionID", ""), prefs.getProperty("name", ""), pass_no - 1, total, started);
		try {
			if (path != null) {
				path.items = list;
				path.loops.addElement(frame);
			}
			Properties item = list.size() > 0 ? (Properties) list.elementAt(0) : fakeItem();
			String cond = prefs.getProperty("variableCondition", "equals");
			String var1 = replace_vars_line(prefs.getProperty("variable1", ""), item, info);
			String var2 = replace_vars_line(prefs.getProperty("variable2", ""), item, info);
			// A null result means the values could not be compared, and it counts as false.
			Boolean r = evalCondition(var1, cond, var2, true);
			msg("Checking the condition " + var1 + " " + cond + " " + var2 + " results in: " + (r == null ? "not comparable (false)" : r.toString()));
			return Boolean.TRUE.equals(r);
		} finally {
			if (path != null) {
				path.items = saved;
				path.loops.remove(frame);
			}
		}
	}

	// run the loop's body once with this pass's items, in its own pass scope
	// with its own root path
	FlowScope runPass(String loop_id, String body, int pass_no, int total, long started, Vector pass_items) throws Exception {
		Vector pending = new Vector();
		// pending is passed both to the pass scope and to both doTasks calls.
		FlowScope pass = FlowScope.pass(pending, path, tasks_2, tracker, loop_id);
		FlowPath root = pass.newPath(path, pass_items);
		// The root path carries a frame for this pass, so tasks in the body can see which pass
		// they run in.
		root.loops.addElement(new FlowPath.Frame(loop_id, prefs.getProperty("name", ""), pass_no - 1, total, started));

		Vector connections = new Vector();
		Properties c = new Properties();
		c.put("type", "success");
		c.put("connectionID", body);
		// The body is started as if a success line led from the loop to the body's first task.
		connections.addElement(c);

		Vector threads = new Vector();
		String jumps = info.getProperty("jumpCount", "0");
		try {
			// The first call starts the body with this pass's items on the root path; the second
			// call passes no items and different flags and shares the same pending list and
			// threads.
			parentObj.doTasks(connections, tasks_2, tracker, pass_items, info, threads, d, false, pending, 1, pools, true, root);
			parentObj.doTasks(connections, tasks_2, tracker, null, info, threads, d, true, pending, 1, pools, false);
		} finally {
			// jumpCount is put back after the pass, so jumps counted inside one pass carry into
			// neither the next pass nor the tasks after the loop.
			info.put("jumpCount", jumps);
		}
		return pass;
	}

	/**
	 * The chain lists entries of the form id:pass separated by commas. For example "a:2,b:5" with
	 * loop b gives 5, and lastIndexOf allows ids that contain a colon. A missing loop, or a pass
	 * that is not a number, gives -1.
	 */
	static int passIn(String chain, String loop_id) {
		if (chain == null || chain.equals(""))
			return -1;
		String[] parts = chain.split(",");
		for (int x = 0; x < parts.length; x++) {
			int i = parts[x].lastIndexOf(':');
			if (i > 0 && parts[x].substring(0, i).equals(loop_id)) {
				try {
					return Integer.parseInt(parts[x].substring(i + 1));
				} catch (Exception ee) {
					return -1;
				}
			}
		}
		return -1;
	}

	// the chain up to this loop, with this loop's pass number set to the given one
	static String chainTo(String chain, String loop_id, int pass) {
		// The chain is cut after this loop's entry. For example "a:2,b:5,c:1" with loop b and pass
		// 7 gives "a:2,b:7", and a chain without the loop comes back unchanged.
		StringBuffer sb = new StringBuffer();
		String[] parts = chain.split(",");
		for (int x = 0; x < parts.length; x++) {
			int i = parts[x].lastIndexOf(':');
			if (sb.length() > 0)
				sb.append(",");
			if (i > 0 && parts[x].substring(0, i).equals(loop_id)) {
				sb.append(loop_id).append(":").append(pass);
				break;
			}
			sb.append(parts[x]);
		}
		return sb.toString();
	}

	// the number of items one row represents. A roll-up row carries the COUNT,
	// and a single summary record must not be counted as one item
	static long countOf(Properties row, String list_key, String count_key, String summary_key) {
		if (row.getProperty("rollup", "").equals("true")) {
			return Long.parseLong(row.getProperty(count_key, "0"));
		}
		// a row that is no longer active and has a stored count uses that count
		if (row.containsKey(count_key) && !row.getProperty("status", "").equals("active"))
			return Long.parseLong(row.getProperty(count_key, "0"));
		// A row without a list of items falls back to its stored count, or 0.
		Object o = row.get(list_key);
		if (!(o instanceof Vector))
			return Long.parseLong(row.getProperty(count_key, "0"));
		Vector v = (Vector) o;
		// A single summary record stands for the count it carries and is not counted as one item.
		if (v.size() == 1 && v.elementAt(0) instanceof Properties && ((Properties) v.elementAt(0)).containsKey(summary_key))
			return Long.parseLong(((Properties) v.elementAt(0)).getProperty(summary_key, "0"));
		return v.size();
	}

	// finished rows of passes older than the retention are folded into ONE
	// roll-up row per task. Error rows are kept, up to a cap
	void trimRows(String loop_id, int pass_no) {
		// keep defaults to 3 passes; for example at pass 5 only rows from passes 1 and 2 are
		// folded.
		int keep = Integer.parseInt(System.getProperty("crushmft.qualalor.loop_keep_passes", "3"));
		if (tracker == null || !(tracker.get("active_items") instanceof Vector))
			return;
		Vector rows = (Vector) tracker.get("active_items");
		synchronized (tracker) {
			Hashtable rollups = new Hashtable();
			int errors_kept = 0;
			for (int x = 0; x < rows.size(); x++) {
				if (!(rows.elementAt(x) instanceof Properties))
					continue;
				Properties r = (Properties) rows.elementAt(x);
				String key = r.getProperty("connectionId", "");
				// This loop's existing roll-up rows are only indexed, so they are never folded
				// into themselves.
				if (loop_id.equals(r.getProperty("rollup_loop", ""))) {
					rollups.put(key, r);
					continue;
				}
				int p = passIn(r.getProperty("loops", ""), loop_id);
				// Only finished rows that belong to this loop and lie beyond the retention are
				// folded.
				if (p < 0 || p > pass_no - keep || !r.getProperty("status", "").equals("done"))
					continue;
				// Up to 100 error rows per call are left in place, and only after that are error
				// rows folded.
				if (r.containsKey("error") && errors_kept < 100) {
					errors_kept++;
					continue;
				}
				Properties roll = (Properties) rollups.get(key);
				if (roll == null) {
					roll = new Properties();
					roll.put("connectionId", key);
					roll.put("type", "task");
					roll.put("status", "done");
					roll.put("rollup", "true");
					roll.put("rollup_loop", loop_id);
					roll.put("runs", "0");
					roll.put("items_count", "0");
					roll.put("newItems_count", "0");
					roll.put("loop", loop_id);
					if (r.get("prefs") != null)
						roll.put("prefs", r.get("prefs"));
					if (r.containsKey("forks"))
						roll.put("forks", r.getProperty("forks"));
					if (r.containsKey("branch"))
						roll.put("branch", r.getProperty("branch"));
					// The roll-up row takes the position of its first folded row, and x++ keeps x
					// on the current row.
					rows.insertElementAt(roll, x);
					x++;
					rollups.put(key, roll);
				}
				// an already-rolled-up row brings its own run count and its own
				// count of items
				long runs = r.getProperty("rollup", "").equals("true") ? Long.parseLong(r.getProperty("runs", "1")) : 1L;
				roll.put("runs", "" + (Long.parseLong(roll.getProperty("runs", "0")) + runs));
				roll.put("items_count", "" + (Long.parseLong(roll.getProperty("items_count", "0")) + countOf(r, "items", "items_count", "incoming_count")));
				roll.put("newItems_count", "" + (Long.parseLong(roll.getProperty("newItems_count", "0")) + countOf(r, "newItems", "newItems_count", "outgoing_count")));
				// record how far the roll-up reaches
				int high = Math.max(p, Integer.parseInt(roll.getProperty("pass_high", "0")));
				roll.put("pass_high", "" + high);
				roll.put("pass", "1-" + high);
				roll.put("loops", chainTo(r.getProperty("loops", ""), loop_id, high));
				// x-- balances the removal, so the row that moves into this position is not
				// skipped.
				rows.removeElementAt(x);
				x--;
			}
		}
	}

	// publish the loop's live row in the tracker's flow, with what a restart
	// needs to resume when job items are stored
	void publish(String loop_id, String forks, String mode, int total, int passes_done, int next_pass, Vector current, Vector produced) {
		// The pass counts are recorded even when there is no tracker.
		activity.put("loop_passes", "" + passes_done);
		activity.put("loop_total", total < 0 ? "" : "" + total);
		if (tracker == null)
			return;
		boolean save = Start.storeJobItems();
		Properties row = new Properties();
		row.put("task", loop_id);
		row.put("forks", forks);
		row.put("name", prefs.getProperty("name", ""));
		row.put("mode", mode);
		row.put("total", total < 0 ? "" : "" + total);
		row.put("passes_done", "" + passes_done);
		// A resume point, current and produced are stored only when job items are stored;
		// otherwise next_pass is 1, so a restart begins from the first pass.
		row.put("next_pass", save ? "" + next_pass : "1");
		if (path != null && path.scope.passScope() != null)
			row.put("in_loop", "true");
		if (save && current != null)
			row.put("current", current);
		if (save && produced != null)
			row.put("produced", produced);
		synchronized (tracker) {
			Properties flow = tracker.get("flow") instanceof Properties ? (Properties) tracker.get("flow") : new Properties();
			tracker.put("flow", flow);
			tracker.put("flow_version", "2");
			Vector loops = flow.get("loops") instanceof Vector ? (Vector) flow.get("loops") : new Vector();
			flow.put("loops", loops);
			// An earlier row for the same loop and forks is replaced, keeping one live row per
			// running loop.
			removeLoopRow(loops, loop_id, forks);
			loops.addElement(row);
		}
	}

	// drop the loop's live row once it has finished
	void unpublish(String loop_id, String forks) {
		if (tracker == null)
			return;
		synchronized (tracker) {
			if (!(tracker.get("flow") instanceof Properties))
				return;
			Object loops = ((Properties) tracker.get("flow")).get("loops");
			if (loops instanceof Vector)
				removeLoopRow((Vector) loops, loop_id, forks);
		}
	}

	static void removeLoopRow(Vector loops, String loop_id, String forks) {
		// The list is walked backwards so that removing a row does not skip the one after it.
		for (int x = loops.size() - 1; x >= 0; x--) {
			if (!(loops.elementAt(x) instanceof Properties))
				continue;
			Properties r = (Properties) loops.elementAt(x);
			if (r.getProperty("task", "").equals(loop_id) && r.getProperty("forks", "").equals(forks))
				loops.removeElementAt(x);
		}
	}
}
