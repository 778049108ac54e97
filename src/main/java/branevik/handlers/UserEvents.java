package branevik.handlers;

import branevik.server.ServerStatus;

import com.branevik.client.Worker;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A user's events (events in his settings, a Vector of Properties). An event runs on the actions
 * its event_user_action_list names ((upload), (download), (delete), (rename), (makedir), (login),
 * (custom), (problem)): at once when event_now_cb is true, and when its event_after_list names
 * (idle_N), once N seconds pass without another of its actions, with the items gathered since.
 * Its event_action_list says what it does: (send_email) mails to, cc, bcc, from, subject and body
 * through the server's SMTP settings, with the variables filled in and each <LINE> block repeated
 * for each item; (run_plugin) starts the job event_plugin_list names (JobScheduler.doEventPlugin).
 */
public class UserEvents {
	/** The items the events wait with for their idle time, by group/user/event: items, last (when the last came). */
	static final Properties pending = new Properties();

	/** Runs or gathers the session user's events of the action with the items; extra holds variables for their text. */
	public static void run(SessionCrush s, String action, Vector items, Properties extra) {
		Vector events = events(s);
		for (int x = 0; x < events.size(); x++) {
			if (!matches(events.elementAt(x), action))
				continue;
			Properties event = (Properties) events.elementAt(x);
			if (event.getProperty("event_now_cb", "").equalsIgnoreCase("true"))
				start(s, event, items, extra);
			long idle = idle(event.getProperty("event_after_list", ""));
			if (idle >= 0)
				gather(s, event, items, extra, idle);
		}
	}

	/** Whether the session user has an event of the action. */
	public static boolean runs(SessionCrush s, String action) {
		Vector events = events(s);
		for (int x = 0; x < events.size(); x++)
			if (matches(events.elementAt(x), action))
				return true;
		return false;
	}

	static Vector events(SessionCrush s) {
		return s.user != null && s.user.get("events") instanceof Vector ? (Vector) s.user.get("events") : new Vector();
	}

	/** Whether the event's event_user_action_list names the action. */
	static boolean matches(Object event, String action) {
		return event instanceof Properties && ((Properties) event).getProperty("event_user_action_list", "").toLowerCase().indexOf("(" + action + ")") >= 0;
	}

	/** The seconds of the (idle_N) of an after list, -1 when it names none. */
	static long idle(String after) {
		int i = after.indexOf("(idle_");
		try {
			return i < 0 ? -1 : Long.parseLong(after.substring(i + 6, after.indexOf(')', i)).trim());
		} catch (Exception e) {
			return -1;
		}
	}

	static void start(final SessionCrush s, final Properties event, final Vector items, final Properties extra) {
		try {
			Worker.startWorker(new Runnable() {
				public void run() {
					act(s, event, items, extra);
				}
			}, "Event " + event.getProperty("name", ""));
		} catch (Exception e) {
			Log.log("SERVER", 0, e);
		}
	}

	/** Adds the items to those the event waits with; the first ones start the wait, which each later one makes longer. */
	static void gather(final SessionCrush s, final Properties event, Vector items, final Properties extra, final long idle) {
		final String key = s.group() + "/" + s.uiSG("user_name") + "/" + event.getProperty("name", "");
		final Properties batch;
		synchronized (pending) {
			if (pending.get(key) != null) {
				((Vector) ((Properties) pending.get(key)).get("items")).addAll(items);
				((Properties) pending.get(key)).put("last", "" + System.currentTimeMillis());
				return;
			}
			batch = new Properties();
			batch.put("items", new Vector(items));
			batch.put("last", "" + System.currentTimeMillis());
			pending.put(key, batch);
		}
		try {
			Worker.startWorker(new Runnable() {
				public void run() {
					while (true) {
						long wait;
						synchronized (pending) {
							wait = Long.parseLong(batch.getProperty("last")) + idle * 1000 - System.currentTimeMillis();
							if (wait <= 0) {
								pending.remove(key);
								break;
							}
						}
						try {
							Thread.sleep(wait);
						} catch (InterruptedException e) {
						}
					}
					act(s, event, (Vector) batch.get("items"), extra);
				}
			}, "Event " + key);
		} catch (Exception e) {
			pending.remove(key);
			Log.log("SERVER", 0, e);
		}
	}

	/** Does what the event says with the items. */
	static void act(SessionCrush s, Properties event, Vector items, Properties extra) {
		String actions = event.getProperty("event_action_list", ""), name = event.getProperty("name", "");
		try {
			if (actions.indexOf("(send_email)") >= 0) {
				Properties vars = new Properties();
				if (extra != null)
					vars.putAll(extra);
				vars.putAll(s.user_info);
				vars.put("user_expire", s.SG("account_expire"));
				Properties mail = new Properties();
				String[] keys = { "to", "cc", "bcc", "from", "subject", "body" };
				for (int x = 0; x < keys.length; x++)
					if (!event.getProperty(keys[x], "").equals(""))
						mail.put(keys[x], fill(event.getProperty(keys[x]), items, vars, s.user));
				s.add_log_formatted("event " + name + ": mail to " + mail.getProperty("to", "") + ": " + ServerStatus.thisObj.sendEmail(mail), "EVENT");
			}
			if (actions.indexOf("(run_plugin)") >= 0) {
				Properties r = JobScheduler.doEventPlugin(null, event, s, items, true);
				s.add_log_formatted("event " + name + ": " + (r.get("job_refused") != null ? "job not started: " + r.getProperty("job_refused") : "job run " + r.getProperty("new_job_id")), "EVENT");
			}
		} catch (Exception e) {
			s.add_log_formatted("event " + name + " failed: " + e, "EVENT");
		}
	}

	/** The text with each <LINE> block repeated for each item (the item's values filled in), then the variables filled in. */
	static String fill(String text, Vector items, Properties vars, Properties user) {
		int start = text.indexOf("<LINE>");
		while (start >= 0 && text.indexOf("</LINE>", start) > 0) {
			int end = text.indexOf("</LINE>", start);
			StringBuffer lines = new StringBuffer();
			for (int x = 0; x < items.size(); x++) {
				Properties item = (Properties) ((Properties) items.elementAt(x)).clone();
				item.put("the_file_size_formatted", Common.format_bytes2(item.getProperty("the_file_size", "")));
				lines.append(ServerStatus.change_vars_to_values_static(text.substring(start + 6, end), null, item, null));
			}
			text = text.substring(0, start) + lines + text.substring(end + 7);
			start = text.indexOf("<LINE>", start + lines.length());
		}
		return ServerStatus.change_vars_to_values_static(text, user, vars, null);
	}

	/** An event's item: the VFS item at path (looked up when null is given), its text values, with the_file_path, the_file_name and the_file_size. */
	public static Properties item(SessionCrush s, String path, Properties vfs_item) {
		Properties p = new Properties();
		try {
			if (vfs_item == null)
				vfs_item = s.uVFS.get_item(path);
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
		}
		for (Enumeration e = vfs_item == null ? null : vfs_item.keys(); e != null && e.hasMoreElements();) {
			Object k = e.nextElement();
			if (vfs_item.get(k) instanceof String)
				p.put(k, vfs_item.get(k));
		}
		p.put("the_file_path", path);
		p.put("the_file_name", Common.last(path));
		p.put("the_file_size", p.getProperty("size", "0"));
		return p;
	}

	/**
	 * customEvent (its paths) and problemEvent (its path), CRLF between the paths: the user's custom
	 * or problem events run on them, the request's other fields their variables. SUCCESS, or the
	 * path that is not there.
	 */
	public static String command(SessionCrush s, Properties request, String action) throws Exception {
		String[] paths = Common.url_decode(request.getProperty(action.equals("problem") ? "path" : "paths", "")).split("\r\n");
		Vector items = new Vector();
		for (int x = 0; x < paths.length; x++) {
			if (paths[x].trim().equals(""))
				continue;
			String path = s.getStandardizedDir(paths[x].trim());
			Properties item = s.uVFS.get_item(path);
			if (item == null)
				return "ERROR: " + paths[x].trim() + ": not found";
			items.addElement(item(s, path, item));
		}
		Properties extra = new Properties();
		for (Enumeration e = request.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			if (request.get(k) instanceof String && ",command,path,paths,c2f,json,".indexOf("," + k + ",") < 0)
				extra.put(k, Common.url_decode(request.getProperty(k.toString())));
		}
		run(s, action, items, extra);
		return "SUCCESS";
	}
}
