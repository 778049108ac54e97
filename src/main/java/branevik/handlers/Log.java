package branevik.handlers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * The server log. log() writes a line when its level is on and says whether it is, so an empty
 * line only asks. A line is written as tag|date|text.
 */
public class Log {
	/** On a DMZ server, the lines kept for its internal server: Properties with level, tag, message and t. */
	public static Vector dmz_log_queue = new Vector();

	static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);

	/** The debug level: 0 logs the essentials, 1, 2 and 3 more and more detail. */
	public static int level() {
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
		String date;
		synchronized (dateFormat) {
			date = dateFormat.format(new Date(time));
		}
		System.out.println(tag + "|" + date + "|" + s);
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
