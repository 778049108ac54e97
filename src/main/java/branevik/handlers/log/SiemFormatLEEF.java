/*
 * Writes a LogEvent as one LEEF 2.0 line. A pipe-delimited header ends with the category.action
 * event ID and a delimiter field declaring a tab, and tab-separated key=value attributes follow
 * it. format calls add for each field in a fixed order, with extra entries near the end and msg
 * last. add skips empty values, value turns control characters into spaces, and header escapes the
 * header fields.
 */
package branevik.handlers.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * IBM QRadar Log Event Extended Format (LEEF 2.0):
 *     LEEF:2.0|Vendor|Product|Version|EventID|delim|key=value[delim...]
 * Fields are key=value pairs joined by a tab. Header fields escape '|' and
 * '\'; control characters in values become spaces. The event
 * category.action signature goes in the EventID field.
 */
public class SiemFormatLEEF extends SiemFormat {
	static final String TIME_FORMAT="yyyy-MM-dd HH:mm:ss.SSS Z";

	public String name() {
		return "leef";
	}

	public String format(LogEvent e) {
		StringBuilder sb=new StringBuilder(384);
		sb.append("LEEF:2.0|").append(header(vendor())).append('|').append(header(product())).append('|');
		sb.append(header(version())).append('|');
		// x09 declares the attribute delimiter as a tab, which matches the separator that add
		// writes.
		sb.append(header(e.category + "." + e.action)).append("|x09|");
		StringBuilder a=new StringBuilder(256);
		// The formatter has no time zone set, so the JVM default zone is used and Z writes its
		// offset, such as +0000. devTimeFormat carries the same pattern so the timestamp can be
		// parsed.
		add(a, "devTime", new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(e.time)));
		add(a, "devTimeFormat", TIME_FORMAT);
		add(a, "cat", e.category);
		add(a, "action", e.action);
		add(a, "outcome", e.outcome);
		// LEEF severity is clamped to 1..10, unlike the CEF range that starts at 0. So 0 becomes 1
		// and 15 becomes 10.
		add(a, "sev", "" + Math.max(1, Math.min(10, e.severity)));
		add(a, "usrName", e.user);
		if (LogEvent.isIp(e.ip)) {
			add(a, "src", e.ip);
			// identSrc repeats the source IP, but only for auth events that have a real IP.
			if (e.category.equals("auth")) add(a, "identSrc", e.ip);
		} else add(a, "srcHost", e.ip);
		if (LogEvent.isNumber(e.port)) add(a, "srcPort", e.port);
		if (LogEvent.isNumber(e.bind_port)) add(a, "dstPort", e.bind_port);
		add(a, "identHostName", host());
		add(a, "appProto", e.protocol);
		add(a, "resource", e.path);
		add(a, "fileName", e.name);
		if (LogEvent.isNumber(e.size)) add(a, "fileSize", e.size);
		add(a, "oldResource", e.old_path);
		add(a, "reason", e.reason);
		add(a, "sessionId", e.session);
		add(a, "serverGroup", e.server_group);
		add(a, "command", e.command);
		add(a, "target", e.target);
		if (e.category.equals("log")) {
			add(a, "logTag", e.tag);
			add(a, "logLevel", e.level + "");
		}
		add(a, "eventUid", e.id);
		// Extra entries follow the fixed fields. Their keys and values must be non-null because
		// toString is called on both.
		for (Iterator it=e.extra.entrySet().iterator(); it.hasNext();) {
			Map.Entry en=(Map.Entry)it.next();
			add(a, en.getKey().toString(), en.getValue().toString());
		}
		add(a, "msg", e.message);
		sb.append(a);
		return sb.toString();
	}

	static void add(StringBuilder a, String key, String value) {
		if (value == null || value.equals("")) return;
		if (a.length() > 0) a.append('\t');
		a.append(key).append('=').append(value(value));
	}

	static String header(String s) {
		StringBuilder sb=new StringBuilder(s.length() + 8);
		for (int x=0; x < s.length(); x++) {
			char c=s.charAt(x);
			if (c == '|' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(' ');
			else sb.append(c);
		}
		return sb.toString();
	}

	static String value(String s) {
		StringBuilder sb=new StringBuilder(s.length());
		for (int x=0; x < s.length(); x++) {
			char c=s.charAt(x);
			// A tab inside a value becomes a space, so it cannot split one attribute into two.
			sb.append(c < 0x20 ? ' ' : c); // delimiter-safe: separator is a tab
		}
		return sb.toString();
	}
}
