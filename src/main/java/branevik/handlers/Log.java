package branevik.handlers;

import branevik.handlers.log.LogTargets;
import branevik.server.ServerStatus;
import branevik.troubleshoot.DebugWindow;
import branevik.watch.Watch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * The server log. log() writes a line when its level is on and says whether it is, so an empty
 * line only asks. A line is tag|date|text: on the console, in the server's log file, to the
 * log targets, to the troubleshooting window and, on a DMZ, queued for its internal server.
 */
public class Log {
	/** On a DMZ server, the lines kept for its internal server: Properties with level, tag, message and t. */
	public static Vector dmz_log_queue = new Vector();

	static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);

	/** The debug level: 0 logs the essentials, 1, 2 and 3 more and more detail. */
	public static int level() {
		String raised = DebugWindow.level;
		if (raised != null) {
			try {
				return Integer.parseInt(raised.trim());
			} catch (NumberFormatException e) {
			}
		}
		if (ServerStatus.thisObj != null)
			return ServerStatus.IG("log_debug_level");
		return com.branevik.client.Common.debugLevel();
	}

	public static boolean log(String tag, int level, String s) {
		return log(tag, level, s, System.currentTimeMillis());
	}

	public static boolean log(String tag, int level, String s, long time) {
		if (level > level())
			return false;
		if (s == null || s.equals(""))
			return true;
		ServerStatus server = ServerStatus.thisObj;
		String date;
		if (server != null) {
			synchronized (server.logDateFormat) {
				date = server.logDateFormat.format(new Date(time));
			}
		} else {
			synchronized (dateFormat) {
				date = dateFormat.format(new Date(time));
			}
		}
		String data = date + "|" + s;
		System.out.println(tag + "|" + data);
		if (server != null) {
			if (server.loggingProvider1 != null)
				server.loggingProvider1.append_log(data, tag, true);
			LogTargets.line(tag, level, time, data, date.length() + 1);
			Watch.line(tag, data);
			if (com.branevik.client.Common.dmz_mode && ServerStatus.BG("dmz_log_in_internal_server")) {
				Properties p = new Properties();
				p.put("level", "" + level);
				p.put("tag", tag);
				p.put("message", s);
				p.put("t", "" + time);
				synchronized (dmz_log_queue) {
					// Only a linked internal server drains it: without one the oldest go.
					while (dmz_log_queue.size() >= 10000)
						dmz_log_queue.remove(0);
					dmz_log_queue.addElement(p);
				}
			}
		}
		if (DebugWindow.tapping)
			DebugWindow.line(tag, data);
		return true;
	}

	public static boolean log(String tag, int level, Throwable e) {
		if (level > level())
			return false;
		StringBuffer sb = new StringBuffer(String.valueOf(e));
		StackTraceElement[] st = e.getStackTrace();
		for (int x = 0; x < st.length; x++)
			sb.append("\r\n\t").append(st[x]);
		return log(tag, level, sb.toString());
	}
}
