/*
 * Evaluates a configurable condition between two values for each item that passes the source
 * filter. Items are sorted into "true", "false" or named group lists, and those lists are then
 * routed to other tasks. A first pass counts the filtered items into user_info as filtered_count.
 * A second pass resolves the two variables, evaluates or groups each item, and logs each distinct
 * outcome. In fork mode every non-empty list becomes a port run through a nested FlowScope and the
 * parent's doTasks. In if/else mode only one success connection, to the true or the false target,
 * is set on next_connections.
 */
package tasks;

import QualaLor.FlowPath;
import QualaLor.FlowScope;

import com.branevik.client.Common;
import com.branevik.job.items.ItemKeyTable;

import java.util.Properties;
import java.util.Vector;

public class JumpTask extends Task
{
	public JumpTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}

    /**
     * Runs synchronously in the calling thread and always returns null.
     */
    public Task go()
    {
        run();
        return null;
    }

	public void run()
    {
        Properties fake_item = null;
		try
        {
			// The condition name defaults to "equals" and goes to evalCondition unchanged; only
			// "matches pattern" together with a variable1 of GROUPBY switches to grouping.
			String cond = prefs.getProperty("variableCondition", "equals");



            // The "true" and "false" keys are always present, so grouped.size() - 2 later counts
            // only the GROUPBY groups. group_order keeps group keys in first-seen order because
            // Properties has no ordering.
            Properties grouped = new Properties();
            grouped.put("true", newList());
            grouped.put("false", newList());
            java.util.Vector group_order = new java.util.Vector();

            // If a list has 0 items, then create a safe fake item for doTasks to run.
            if (items.size() == 0)
            {
                // The placeholder keeps both loops running once when there are no items, and it is
                // removed from the outputs again at the end.
                fake_item = new Properties();
                fake_item.put("url", "virtual://nothing");
                fake_item.put("name", "fake empty name");
                fake_item.put("the_file_name", "fake empty name");
                fake_item.put("the_file_path", "/nothing/");
                items.addElement(fake_item);
            }

            // Counts items matching sourceFilter without evaluating anything; for example, 5 items
            // of which 3 match store filtered_count "3".
            int filtered_count = 0;
            for (int x = 0; x < items.size(); x++)
            {
                QualaLor.Start.checkStatus(tracker, this);
                Properties item = (Properties) items.elementAt(x);
                lastItem = item;
                String url = item.getProperty("url");
                if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) == false)
                {
                    continue;
                }
                else
                {
                    filtered_count++;
                }
            }

            // user_info is created when absent and stored back into info, so filtered_count is
            // available through info afterwards.
            Properties user_info = (Properties) info.get("user_info");
            if (user_info == null)
            {
                user_info = new Properties();
            }
            info.put("user_info", user_info);
            user_info.put("filtered_count", "" + filtered_count);

            int processed = 0;
            ItemKeyTable messages = new ItemKeyTable();
            String perm_var1 = null;
            String perm_var2 = null;
            boolean groupby = false;
            // Stops after the first processed item only when both process_first and
            // if_else_scenario are set to something other than "false"; otherwise every item is
            // visited.
            for (int x = 0; x < items.size() && (processed == 0 || prefs.getProperty("process_first", "false").equals("false") || prefs.getProperty("if_else_scenario", "false").equals("false")); x++)
            {
				QualaLor.Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
                // The placeholder leaves items here but is still evaluated in this pass. Because
                // it was the only element, the loop ends after it, and {item_count} then gives
                // items.size() = 0.
                if (x == 0 && item == fake_item)
                {
                    items.remove(0);
                }

                lastItem = item;
                String url = item.getProperty("url");
                // With enterprise_level at 0 or below, no item is grouped, so the true and false
                // lists stay empty. A notice is logged only if a variable is configured.
                if (Integer.parseInt(Common.System2.getProperty("enterprise_level", "0")) <= 0)
                {
                    if (!prefs.getProperty("variable1", "").equals("") || !prefs.getProperty("variable2", "").equals(""))
                        msg("Conditionals do not apply: this server's license does not include jobs. It is in Business.");
                }
                else if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) == false)
                {
                    continue;
                }
                else
                {
                    processed++;

                    // Get the first variable from the item, unless it is {item_count}
                    String var1 = prefs.getProperty("variable1", "");
                    // Either spelling is replaced by the list size, minus one while the
                    // placeholder is still in the list.
                    if (var1.equals("{item_count}") || var1.equals("{items_count}"))
                    {
                        var1 = "" + items.size();
                        if (fake_item != null && items.indexOf(fake_item) >= 0)
                        {
                            var1 = "" + (items.size() - 1);
                        }
                    }
                    else
                    {
                        // The remainder after the prefix names an item property read directly; for
                        // example "{load_item_value_no_variable_replacement}name" gives the item's
                        // "name" value with no variable replacement.
                        if (var1.startsWith("{load_item_value_no_variable_replacement}"))
                        {
                            String key = var1.substring("{load_item_value_no_variable_replacement}".length());
                            var1 = item.getProperty(key, "");
                        }
                        else if (perm_var1 != null)
                        {
                            var1 = perm_var1;
                        }
                        else
                        {
                            var1 = replace_vars_line(var1, item, info);
                            // When lastScope() returns "static", the resolved value is cached and
                            // reused for every later item without resolving it again.
                            if (lastScope().equals("static"))
                            {
                                perm_var1 = var1;
                            }
                        }
                    }

                    // Get the second variable from the item.
                    String var2 = prefs.getProperty("variable2", "");
                    if (perm_var2 != null)
                    {
                        var2 = perm_var2;
                    }
                    else
                    {
                        var2 = replace_vars_line(var2, item, info);
                        if (lastScope().equals("static"))
                        {
                            perm_var2 = var2;
                        }
                        else
                        {
                            // A value with no "{" that resolving left unchanged is also cached;
                            // for example a variable2 of "5" resolves to "5" once and is reused.
                            if (var2.indexOf("{") < 0 && var2.equals(prefs.getProperty("variable2", "")))
                            {
                                perm_var2 = var2;
                            }
                        }
                    }

                    // Snapshot of the false-list size. The message below reports "false" only if
                    // this item was added to it; a grouped item or a null result reports
                    // "true".
                    int false_count_start = ((java.util.Vector) grouped.get("false")).size();

                    // Special case for grouping items by a specified variable (inside variable2)..
                    if (cond.equals("matches pattern") && var1.equals("GROUPBY"))
                    {
                        // Items are keyed by var2, and new keys are appended to group_order. A
                        // var2 of "true" or "false" joins the preset list of that name.
                        groupby = true;
                        java.util.Vector v = (java.util.Vector) grouped.get(var2);
                        if (v == null)
                        {
                            v = newList();
                            group_order.addElement(var2);
                        }
                        grouped.put(var2, v);
                        v.addElement(item);
                    }
                    else
                    {
                        Boolean result = null;
                        try
                        {
                            // A null result puts the item in no list and it reports "true". An
                            // exception logs the failure and skips the message, though the item
                            // already counts as processed.
                            result = evalCondition(var1, cond, var2, true);
                        }
                        catch (Exception ee)
                        {
                            msg("Checking the condition " + var1 + " " + cond + " " + var2 + " could not be evaluated: " + ee);
                            continue;
                        }
                        if (result != null)
                        {
                            ((java.util.Vector) grouped.get(result.toString())).addElement(item);
                        }
                    }

                    String s = "Checking the condition " + var1 + " " + cond + " " + var2 + " results in: " + ((((java.util.Vector) grouped.get("false")).size() != false_count_start) ? "false" : "true");
                    // The message is logged only when putIfAbsent returns true, so repeated
                    // identical outcomes are logged once.
                    if (messages.putIfAbsent(s, 1L))
                    {
                        msg(s);
                    }

                    // In if/else mode the scan ends at the first item that lands in the true list.
                    if (prefs.getProperty("if_else_scenario", "false").equals("true") && ((java.util.Vector) grouped.get("true")).size() > 0)
                        break;
                }
			}
			if (groupby)
			{
				// Subtracting 2 leaves out the preset "true" and "false" keys.
				msg("Found " + (grouped.size() - 2) + " grouped selections on " + prefs.getProperty("variable2", ""));
			}
			else
			{
				msg("Found " + ((java.util.Vector) grouped.get("true")).size() + " matching the condition " + prefs.getProperty("variable1", "") + " " + cond + " " + prefs.getProperty("variable2", ""));
			}
			String jump_job = prefs.getProperty("jump_job", "").trim();
			if (jump_job.equals(""))
			{
				jump_job = "(This Job)";
			}
			// Fork mode: used for grouping, or whenever if_else_scenario is not "true".
			if (groupby == true || prefs.getProperty("if_else_scenario", "false").equals("false"))
			{
				// Groups come first in first-seen order, then "true" and "false" unless a group
				// already uses that name; empty or missing lists are skipped below.
				java.util.Vector keys = new java.util.Vector();
				if (groupby == true)
				{
					keys.addAll(group_order);
				}
				if (keys.contains("true") == false)
				{
					keys.addElement("true");
				}
				if (keys.contains("false") == false)
				{
					keys.addElement("false");
				}
				java.util.Vector ports = new java.util.Vector();
				for (int x = 0; x < keys.size(); x++)
				{
					String key = keys.elementAt(x).toString();
					java.util.Vector grouped_selection = (java.util.Vector) grouped.get(key);
					if (grouped_selection == null || grouped_selection.size() == 0)
						continue;
					msg("Jumping to task " + prefs.getProperty("jump_task", "") + " in the job " + jump_job + " with the \"" + key + "\" items (count=" + grouped_selection.size() + ").");
					String target = null;
					// In group mode every group, including one named "false", is sent to the true
					// target.
					if (groupby == true || key.equals("true"))
					{
						target = trueTarget();
					}
					else
					{
						target = falseTarget();
					}
					if (target == null)
					{
						msg("No task to jump to for the \"" + key + "\" items.");
					}
					else
					{
                        if (fake_item != null && grouped_selection.contains(fake_item))
                        {
                            grouped_selection.remove(fake_item);
                        }
						activity.put("next_id", activity.getProperty("next_id") + "," + target);
						// Each port is {1-based index, connection ID, item list}; for example, two
						// non-empty groups give ports 1 and 2.
						ports.addElement(new Object[] { ports.size() + 1, target, grouped_selection });
					}
				}
				if (ports.size() > 0)
				{
					// Fork mode...
                    Vector pending_connections = new Vector();
                    // The nested scope collects pending connections for doTasks. The root path is
                    // placed at this task's connectionID and the ports are forked in parallel from
                    // it.
                    FlowScope scope = FlowScope.nested(pending_connections, path, tasks_2, tracker);
                    FlowPath root = scope.newPath(path, items);
                    root.at = prefs.getProperty("connectionID", "");
					scope.fork(root, prefs.getProperty("connectionID", ""), "parallel", ports);
					// jumpCount is lowered by the number of ports; for example "0" with 2 ports
					// becomes "-2".
					info.put("jumpCount", "" + (Integer.parseInt(info.getProperty("jumpCount", "0")) - ports.size()));
					parentObj.doTasks(new Vector(), tasks_2, tracker, null, info, new Vector(), d, true, pending_connections, 500, pools, true);
                    // unpublish runs only after doTasks has returned.
                    scope.unpublish();
				}
				// After forking, every item is passed on as output, whatever its list.
				newItems.addAll(items);
			}
			else
			{
                // In if/else mode the output is a copy of all items. A stat is recorded only for
                // the first item of the list that decides the jump.
                newItems = (Vector) items.clone();
				msg("Jumping to task " + prefs.getProperty("jump_task", "") + " in the job " + jump_job + " with the true items.");
				String target = null;
				if (((java.util.Vector) grouped.get("true")).size() > 0)
				{
					addStat((Properties) ((java.util.Vector) grouped.get("true")).elementAt(0), true);
					target = trueTarget();
					msg("Jumping on true condition to:" + target);
				}
				else
				{
					if (((java.util.Vector) grouped.get("false")).size() > 0)
					{
						addStat((Properties) ((java.util.Vector) grouped.get("false")).elementAt(0), false);
					}
					target = falseTarget();
					msg("Jumping on false condition to:" + target);
				}
				// next_connections is replaced with one success connection to the chosen target,
				// or left empty when no target resolves.
				next_connections = new java.util.Vector();
				if (target != null)
				{
					java.util.Properties p = new java.util.Properties();
					p.put("type", "success");
					p.put("connectionID", target);
					next_connections.addElement(p);
				}
			}
            if (fake_item != null)
            {
                newItems.remove(fake_item);
            }
		}
		catch (Exception e)
		{
			// On failure the error is kept and logged, and the last item handled is added to the
			// output if it is not already there.
			error = e;
			msg(e);
			log(false, e.toString(), null);
            if (inList(newItems, lastItem) == false)
            {
                this.newItems.addElement(lastItem);
            }
        }
	}

    /**
     * A lineTarget("true") result wins; otherwise the task is looked up by jump_task name or
     * jump_task_id.
     */
    String trueTarget()
    {
        String target = lineTarget("true");
        if (target != null)
        {
            return target;
        }

        return taskId(prefs.getProperty("jump_task", ""), prefs.getProperty("jump_task_id", ""));
    }


    /**
     * A lineTarget("jumpfail") result wins; otherwise the lookup uses only jump_false_task_id,
     * since the name passed is empty.
     */
    String falseTarget()
    {
        String target = lineTarget("jumpfail");
        if (target != null)
        {
            return target;
        }

        return taskId("", prefs.getProperty("jump_false_task_id", ""));
    }


    /**
     * Scans tasks_2 in order and returns the first connectionID whose "name" or "connectionID"
     * matches, ignoring case. Name is checked before id for each task, and empty inputs never
     * match. Returns null when tasks_2 is null or nothing matches.
     */
    String taskId(String name, String id)
    {
        name = name == null ? "" : name.trim();
        id = id == null ? "" : id.trim();
        for (int x = 0; tasks_2 != null && x < tasks_2.size(); x++)
        {
            java.util.Properties pp = (java.util.Properties) tasks_2.elementAt(x);
            if (!name.equals("") && pp.getProperty("name", "").equalsIgnoreCase(name))
            {
                return pp.getProperty("connectionID");
            }
            else if (!id.equals("") && pp.getProperty("connectionID", "none").equalsIgnoreCase(id))
            {
                return pp.getProperty("connectionID");
            }
        }
        return null;
    }

}
