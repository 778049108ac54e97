/*
 * Builds a list of usernames from one user connection group and runs a chosen task once for each
 * user, with that user's record placed in the shared info. The prefs settings are expanded against
 * the first item, or a placeholder item, and then applied in order: pick users by group, drop
 * users by group, keep users matching name filters, drop users matching exclude filters and, if
 * set, keep only users whose VFS home URLs match. For each remaining user whose info loads, the
 * first entry in tasks_2 that matches the target runs through parentObj.doTasks inside a nested
 * FlowScope. The earlier user and user_info entries are restored afterwards, and any exception is
 * stored and logged, not thrown.
 */
package tasks;

import QualaLor.FlowPath;
import QualaLor.FlowScope;
import QualaLor.Start;

import com.branevik.client.Common;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class UsersListTask extends Task
{

	public UsersListTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}

	public void run()
	{
		try
		{
			// The incoming items are passed on unchanged, so this task only adds side effects
			// through the called task.
			newItems = items;

			Vector users = new Vector();
			Vector allowedGroupUsernames = new Vector();
			Vector excludeGroupUsernames = new Vector();
			// The placeholder gives replace_vars_line an item to expand against when no items came
			// in. Otherwise the first real item is used.
			Properties fake_item = new Properties();
			fake_item.put("url", "virtual://");
			fake_item.put("name", "fake empty name");
			fake_item.put("the_file_name", "fake empty name");
			fake_item.put("the_file_path", "/nothing/");
			if (items.size() > 0)
			{
				fake_item = (Properties) items.elementAt(0);
			}
			String findGroups = replace_vars_line(prefs.getProperty("findGroups", "").trim(), fake_item, info);
			String findUserFilters = replace_vars_line(prefs.getProperty("findUserFilters", "").trim(), fake_item, info);

			String excludeGroups = replace_vars_line(prefs.getProperty("excludeGroups", "").trim(), fake_item, info);
			String excludeUserFilters = replace_vars_line(prefs.getProperty("excludeUserFilters", "").trim(), fake_item, info);
			String includeVFSURL = replace_vars_line(prefs.getProperty("includeVFSURL", "").trim(), fake_item, info);
			
			String userConnectionGroup = replace_vars_line(prefs.getProperty("userConnectionGroup", "").trim(), fake_item, info);
			// An empty or "*" setting skips group selection and loads every user. For example,
			// "admins, ops" is looked up as "admins" and "ops" after trimming.
			if (!findGroups.equals("") && !findGroups.equals("*"))
			{
				Properties groups = (Properties) Bridge.call("listUserGroups", new Class[]{ String.class }, userConnectionGroup);
				String[] groups2 = findGroups.split(",");
				for (int xx = 0; xx < groups2.length; xx++)
				{
					Vector v = (Vector) groups.get(groups2[xx].trim());
					if (v != null)
					{
						// A user in several groups is appended once per group, so duplicates are
						// removed in the next loop.
						allowedGroupUsernames.addAll(v);
						msg("Adding find group users:" + groups2[xx].trim());
					}
					Start.checkStatus(tracker, this);
				}
				for (int x = 0; x < allowedGroupUsernames.size(); x++)
				{
					String s = allowedGroupUsernames.elementAt(x).toString();
					if (!(users.indexOf(s) >= 0))
					{
						users.addElement(s);
						msg("Adding user:" + s);
					}
					Start.checkStatus(tracker, this);
				}
			}
			else
			{
				users.addAll((Vector) Bridge.call("listUsers", new Class[]{ String.class }, userConnectionGroup));
			}
			msg("Loaded user list:" + users.size());
			
			// Each matching group's whole Vector is stored as one element, and the loop below
			// casts each element back to a Vector.
			if (!excludeGroups.equals("") && !excludeGroups.equals("*"))
			{
				Properties groups = (Properties) Bridge.call("listUserGroups", new Class[]{ String.class }, userConnectionGroup);
				String[] groups2 = excludeGroups.split(",");
				for (int xx = 0; xx < groups2.length; xx++)
				{
					Vector v = (Vector) groups.get(groups2[xx].trim());
					if (v != null)
					{
						excludeGroupUsernames.addElement(v);
						msg("Adding exclude group users:" + groups2[xx].trim());
					}
					Start.checkStatus(tracker, this);
				}
				for (int x = 0; x < users.size(); x++)
				{
					String s = users.elementAt(x).toString();
					for (int xx = 0; xx < excludeGroupUsernames.size(); xx++)
					{
						Vector exclude_users = (Vector) excludeGroupUsernames.get(xx);
						if (exclude_users.indexOf(s) >= 0)
						{
							// All copies of the name are removed. Decrementing x then re-checks
							// the same index, because the following user has shifted into it. For
							// example, with users [a,b,c] and b excluded, x goes back to 1 and c
							// is checked next.
							while (users.removeElement(s))
							{
								msg("Removing user:" + s);

							}
							// the next user has moved into this slot
							x--;
							break;
						}
					}
					Start.checkStatus(tracker, this);
				}
			}
			msg("Loaded user list:" + users.size());

			// find users
			Vector filteredUsers = new Vector();
			// A user is kept at most once, at the first include filter it matches. Users matching
			// none are dropped.
			for (int x = 0; x < users.size(); x++)
			{
				String s = users.elementAt(x).toString();
				String[] filters = findUserFilters.split(",");
				for (int xx = 0; xx < filters.length; xx++)
				{
					if (filteredUsers.indexOf(s) < 0 && Common.do_search(filters[xx].trim(), s, false, 0))
					{
						filteredUsers.addElement(s);
						msg("Adding user:" + s);
					}
				}
				Start.checkStatus(tracker, this);
			}

			// The loop walks backwards, so removeElementAt never shifts entries that have not been
			// visited yet.
			for (int x = filteredUsers.size() - 1; x >= 0; x--)
			{
				String s = filteredUsers.elementAt(x).toString();
				String[] filters = excludeUserFilters.split(",");
				for (int xx = 0; xx < filters.length; xx++)
				{
					if (Common.do_search(filters[xx].trim(), s, false, 0))
					{
						filteredUsers.removeElementAt(x);
						msg("Removing user:" + s);
						break;
					}
				}
				Start.checkStatus(tracker, this);
			}
			// find homes
			Properties filter_lookup = new Properties();
			Vector filteredUsers2 = new Vector();
			// The include filters are separated by ";", unlike the comma lists above. Walking
			// backwards and appending reverses the user order in filteredUsers2.
			if (!includeVFSURL.equals("") && !includeVFSURL.equals("*"))
			{
				String[] filters = includeVFSURL.split(";");
				for (int x = filteredUsers.size() - 1; x >= 0; x--)
				{
					String s = filteredUsers.elementAt(x).toString();
					Vector homes = (Vector) Bridge.call("getUserVFSHomes", new Class[]{ String.class, String.class }, userConnectionGroup, s);
					for (int y = 0; homes != null && y < homes.size(); y++)
					{
						Properties virtual = (Properties) homes.elementAt(y);
						Enumeration keys = virtual.keys();
						while (keys.hasMoreElements())
						{
							String key = keys.nextElement().toString();
							if (virtual.get(key) instanceof Properties)
							{
								Properties dir_item = (Properties) virtual.get(key);
								if (dir_item.containsKey("vItems"))
								{
									// Only the first vItems entry's url is tested for each home
									// directory.
									Vector vItems = (Vector) dir_item.get("vItems");
									if (vItems.size() > 0)
									{
										dir_item = (Properties) vItems.elementAt(0);
										String vfs_url = dir_item.getProperty("url", "");
										for (int xx = 0; xx < filters.length; xx++)
										{
											if (Common.do_search(filters[xx].trim(), vfs_url, false, 0))
											{
												if (filteredUsers2.indexOf(s) < 0)
													filteredUsers2.addElement(s);
												// filter_lookup maps a username to the matched
												// directory items. An item is added once for every
												// filter it matches, so it can appear more than
												// once.
												Vector v = (Vector) filter_lookup.get(s);
												if (v == null)
													v = new Vector();
												v.addElement(dir_item);
												filter_lookup.put(s, v);
												msg("Adding user:" + s);
											}
										}
									}
								}
								Start.checkStatus(tracker, this);
							}
							Start.checkStatus(tracker, this);
						}
					}
				}
				filteredUsers = filteredUsers2;
			}

			msg("Loaded user list:" + filteredUsers.size());

			// user_info is taken out of info now. If no user runs, it stays out until the finally
			// block puts it back.
			Properties originalUser = (Properties) info.get("user");
			Properties originalUserInfo = (Properties) info.remove("user_info");
			try
			{
				Vector tasks2 = tasks_2;
				String line_target = lineTarget("true");
				for (int x = 0; x < filteredUsers.size(); x++)
				{
					Start.checkStatus(tracker, this);
					String s = filteredUsers.elementAt(x).toString();
					Properties user = (Properties) Bridge.call("getUserInfo", new Class[]{ String.class, String.class }, userConnectionGroup, s);
					if(user!=null)
					{
						msg("Running task for user:"+s);
						info.put("user", user);
						info.put("user_info", user);
						for (int xx = 0; xx < tasks2.size(); xx++)
						{
							// search for the task to call, execute it.
							Start.checkStatus(tracker, this);
							Properties pp = (Properties) tasks2.elementAt(xx);
							// When lineTarget gives a value, only the connectionID is compared.
							// Otherwise a task matches by name or connectionID against taskToCall,
							// or by connectionID against jump_task_id, ignoring case.
							boolean called = (line_target != null ? pp.getProperty("connectionID", "none").equals(line_target)
									: ((pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("taskToCall", "")) 
													|| pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", ""))
													|| pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("taskToCall", "")))));
							if (called)
							{
								Vector connections = new Vector();
								Properties p = new Properties();
								p.put("type", "success");
								p.put("hasBreakPoint", "false");
								p.put("connectionID", pp.getProperty("connectionID"));
								connections.addElement(p);
								Vector threads2 = new Vector();
								// Users kept without a VFS filter have no lookup entry and get an
								// empty item list.
								Vector tempItems = (Vector) filter_lookup.get(s);
								if (tempItems == null)
									tempItems = new Vector();
								Vector pending_connections = new Vector();
								// The scope is built from this task's path and tracker. It must be
								// unpublished in the finally block even if doTasks throws.
								FlowScope scope = FlowScope.nested(pending_connections, path, tasks2, tracker);
								try
								{
									FlowPath call_path = scope.newPath(path, tempItems);
									// run tasks2
									parentObj.doTasks(connections, tasks2, tracker, tempItems, info, threads2, d, false, pending_connections, 1, pools, true, call_path);
									// The same connections and items are run a second time, with
									// the boolean flag flipped and no call path.
									parentObj.doTasks(connections, tasks2, tracker, tempItems, info, threads2, d, true, pending_connections, 1, pools, false);
								}
								finally
								{
									scope.unpublish();
								}
								// jumpCount is lowered by one after each call. A missing value
								// counts as 0, so it becomes -1.
								info.put("jumpCount", "" + (Integer.parseInt(info.getProperty("jumpCount", "0")) - 1));
								// Only the first matching task runs for each user.
								break;
							}
						}
					}
				}
			}
			finally
			{
				// Each key is put back to its value from before the loop, or removed if it had
				// none, so the last user's record does not stay in info.
				if (originalUser != null)
					info.put("user", originalUser);
				else
					info.remove("user");
				if (originalUserInfo != null)
					info.put("user_info", originalUserInfo);
				else
					info.remove("user_info");
			}
		}
		catch (Exception e)
		{
			// The failure is kept in error and reported through msg and log, and run then returns
			// normally.
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
