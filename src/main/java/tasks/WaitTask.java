/*
 * Pauses a flow for a set delay, can end the wait early when a variable condition holds, and can
 * act as a join where parallel branches meet. run works out the wait and then either joins or
 * passes the items on. join registers this branch with the path's FlowScope and polls it until it
 * reports a result, then sets newItems to the merged items. A join that was released before a
 * restart is consumed without waiting.
 */
package tasks;

import QualaLor.FlowScope;
import QualaLor.Start;

import com.branevik.client.Common;

import java.util.Properties;
import java.util.Vector;

public class WaitTask extends Task
{

	public WaitTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the task synchronously on the caller's thread and returns no follow-on task.
	 */
	public Task go()
	{
		run();
		return null; // run() has advanced the items to newItems
	}

	public void run()
	{
		try
		{
			// When the join was already released, the delay is skipped entirely and join passes
			// the items on.
			if (releasedBeforeRestart())
			{
				join(); // consumes the release, does not block
				if (newItems.size() > 0)
					addStat((Properties) newItems.elementAt(0), true);
				return;
			}
			msg("waiting " + prefs.getProperty("delay", "0") + " " + prefs.getProperty("wait_time_unit", "") + ".");
			
			Properties fake_item = new Properties();
			fake_item.put("url", "virtual://");
			fake_item.put("name", "fake empty name");
			fake_item.put("the_file_name", "fake empty name");
			fake_item.put("the_file_path", "/nothing/");
			if (items.size() > 0)
			{
				fake_item = (Properties) items.elementAt(0);
			}

			String delay_text = replace_vars_line(prefs.getProperty("delay", "0"), fake_item, info).trim();
			// An empty result after variable substitution counts as no delay; non-numeric text
			// throws NumberFormatException, which the catch below records.
			long delay = Long.parseLong(delay_text.equals("") ? "0" : delay_text);
			long multiplier = unit(prefs.getProperty("wait_time_unit", "seconds"));
			long start = System.currentTimeMillis();
			// For example, delay "5" with unit "minutes" gives 5 * 60000 = 300000 ms.
			long end = System.currentTimeMillis() + (delay * multiplier);
			String cond = prefs.getProperty("variableCondition", "equals").toLowerCase();
			boolean cond_found = false;
			// The loop polls every 100 ms until the deadline passes or the condition holds. The
			// condition is evaluated again on each pass, so changed variable values are picked up.
			while (System.currentTimeMillis() <= end && (cond_found == false))
			{
				Start.checkStatus(tracker, this);
				if (prefs.getProperty("conditional_enabled", "false").equals("true"))
				{
					fake_item = new Properties();
					fake_item.put("url", "virtual://");
					if (items.size() > 0)
					{
						fake_item = (Properties) items.elementAt(0);
					}
					String value1 = replace_vars_line(prefs.getProperty("variable1", ""), fake_item, info);
					String value2 = replace_vars_line(prefs.getProperty("variable2", ""), fake_item, info);
					cond_found = Boolean.TRUE.equals(evalCondition(value1, cond, value2, false));
					if(cond_found)
					{
						msg("Condition was met:"+value1+":"+cond+":"+value2);
					}
				}
				Thread.sleep(100L);
			}
			if (prefs.getProperty("conditional_enabled", "false").equals("true") && cond_found == false)
			{
				// The message gives the whole wait window in seconds, for example 300000 ms
				// becomes 300.
				throw new Exception("Condition not met in specified time period:" + Common.format_time_pretty((end - start) / 1000));
			}
			if (prefs.getProperty("waitThreads", "false").equals("true"))
			{
				join();
			}
			else
			{
				newItems = items;
			}
			if (newItems.size() > 0)
				addStat((Properties) newItems.elementAt(0), true);
		}
		catch (Exception e)
		{
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}

	/**
	 * Maps a unit name to milliseconds, ignoring case and surrounding spaces. Null, "seconds" or
	 * any unknown name gives 1000.
	 */
	static long unit(String unit)
	{
		unit = (unit == null) ? "" : unit.trim().toLowerCase();
		if (unit.equals("milliseconds"))
			return 1L;
		if (unit.equals("minutes"))
			return 60000L;
		if (unit.equals("hours"))
			return 3600000L;
		if (unit.equals("days"))
			return 86400000L;
		return 1000L;
	}

	// true when this join was released before a restart
	boolean releasedBeforeRestart()
	{
		// True only when the released join id equals this task's connectionID; a null path counts
		// as not released.
		return path != null && path.released_join != null
				&& path.released_join.equals(prefs.getProperty("connectionID", ""));
	}

	// Wait for the branches that can still reach this connect, then continue the
	// flow from the merged list.
	void join() throws Exception
	{
		// The stored release marker is cleared so it is consumed only once; then the items go on
		// and any recorded reason is thrown again.
		if (releasedBeforeRestart())
		{
			String why = path.released_reason;
			path.released_join = null;
			path.released_reason = null;
			msg("This join had released before the restart: " + items.size() + " item(s) go on.");
			newItems = items;
			if (why != null)
				throw new Exception(why);
			return;
		}
		if (path == null || path.forks.size() == 0)
		{
			msg("No branches to join here; continuing.");
			newItems = items;
			return;
		}
		String merge = prefs.getProperty("join_merge", "union").trim().toLowerCase();
		long timeout_ms = 0;
		String timeout = replace_vars_line(
				prefs.getProperty("join_timeout", ""), items.size() > 0 ? (Properties) items.elementAt(0) : new Properties(), info).trim();
		// An empty timeout leaves timeout_ms at 0, and that value is passed to pollJoin as it is.
		if (!timeout.equals(""))
			timeout_ms = Long.parseLong(timeout) * unit(prefs.getProperty("join_timeout_unit", "seconds"));
		boolean continue_on_timeout = prefs.getProperty("join_on_timeout", "fail").equalsIgnoreCase("continue");
		boolean fail_on_error = prefs.getProperty("join_on_error", "continue").equalsIgnoreCase("fail");
		String dot = path.dotPath();
		FlowScope scope = path.scope;
		FlowScope.Arrival a = scope.arrive(path, prefs.getProperty("connectionID", ""), items, activity);
		msg("Branch " + dot + " arrived with " + items.size() + " item(s); waiting for the branches that can still get here.");
		String result = null;
		long last_logged = System.currentTimeMillis();
		try
		{
			// pollJoin returns null while branches are still pending; any non-null value ends the
			// wait.
			while (result == null)
			{
				Start.checkStatus(tracker, this);
				result = scope.pollJoin(a, timeout_ms, continue_on_timeout, fail_on_error, merge);
				if (result != null)
					break;
				if (System.currentTimeMillis() - last_logged > 30000) // reassure the user on long waits
				{
					last_logged = System.currentTimeMillis();
					msg("Branch " + dot + " still waiting for " + scope.waitingFor(a.joiner) + " branch(es).");
				}
				Thread.sleep(100);
			}
		}
		finally
		{
			// withdraw the arrival when the wait was abandoned
			if (result == null)
				scope.withdraw(a);
		}
		if (a.note != null)
			msg(a.note);
		// "end" means another branch carries the merged list on, so this branch stops with no
		// items.
		if (result.equals("end"))
		{
			msg("Branch " + dot + " joined; the merged list goes on from a lower branch.");
			newItems = new Vector();
			end_here = true; // the flow stops here
			return;
		}
		newItems = a.merged == null ? items : a.merged;
		msg("Joined " + a.joined + " branch(es) (" + merge + "): " + newItems.size() + " item(s) go on.");
		// save the join result to disk now
		if (parentObj != null && tracker != null)
		{
			// A failed flush is only reported, so it never turns a successful join into an error.
			try
			{
				parentObj.flushTrackerToDisk(tracker, true);
			}
			catch (Exception e_flush)
			{
				msg(e_flush);
			}
		}
		// A failed join is thrown only after the merged items are set and flushed, so the saved
		// state reflects the join.
		if (result.equals("fail"))
			throw new Exception(a.reason == null ? "The join failed." : a.reason);
	}
}
