/*
 * Renders a LogEvent as one CEF line: a pipe-delimited header with vendor, product, version, the
 * category.action signature, a title and a clamped severity, followed by a space-separated
 * key=value extension. format builds the extension through add, which drops empty values, and
 * custom, which assigns the numbered cs slots in call order. header and value apply two different
 * escaping rules, one for header fields and one for extension values.
 */
package branevik.handlers.log;

import java.util.Iterator;
import java.util.Map;

/**
 * ArcSight Common Event Format (CEF:0):
 *     CEF:0|Vendor|Product|Version|SignatureID|Name|Severity|Extension
 * The extension is space-separated key=value pairs. Header fields escape
 * '|' and '\', extension values escape '=', '\', and line breaks.
 * The category.action pair is the signature ID; extra fields fill the
 * cs1..cs6 custom string slots.
 */
public class SiemFormatCEF extends SiemFormat {
	public String name() {
		return "cef";
	}

	public String format(LogEvent e) {
		StringBuilder sb=new StringBuilder(384);
		sb.append("CEF:0|").append(header(vendor())).append('|').append(header(product())).append('|');
		sb.append(header(version())).append('|');
		sb.append(header(e.category + "." + e.action)).append('|').append(header(title(e))).append('|');
		// Severity is clamped to 0..10, so 12 becomes 10 and -3 becomes 0.
		sb.append(Math.max(0, Math.min(10, e.severity))).append('|');
		StringBuilder ext=new StringBuilder(256);
		add(ext, "rt", e.time + "");
		add(ext, "externalId", e.id);
		add(ext, "dvchost", host());
		add(ext, "cat", e.category);
		add(ext, "act", e.action);
		add(ext, "outcome", e.outcome);
		add(ext, "suser", e.user);
		// A value that passes isIp is written as src; anything else, such as a host name, is
		// written as shost, and add drops it when it is empty.
		if (LogEvent.isIp(e.ip)) add(ext, "src", e.ip);
		else add(ext, "shost", e.ip);
		if (LogEvent.isNumber(e.port)) add(ext, "spt", e.port);
		if (LogEvent.isNumber(e.bind_port)) add(ext, "dpt", e.bind_port);
		add(ext, "app", e.protocol);
		add(ext, "fname", e.name);
		add(ext, "filePath", e.path);
		if (LogEvent.isNumber(e.size)) add(ext, "fsize", e.size);
		add(ext, "oldFileName", e.old_name);
		add(ext, "oldFilePath", e.old_path);
		add(ext, "reason", e.reason);
		add(ext, "msg", e.message);
		// cs holds the next free custom-string slot. Each custom call returns the advanced index,
		// so the order of the calls below decides which field gets cs1 and which fields are
		// dropped once all six slots are used.
		int cs=1;
		cs=custom(ext, cs, "sessionId", e.session);
		cs=custom(ext, cs, "serverGroup", e.server_group);
		cs=custom(ext, cs, "command", e.command);
		cs=custom(ext, cs, "target", e.target);
		if (e.category.equals("log")) {
			cs=custom(ext, cs, "logTag", e.tag);
			// The log level uses the numeric cn1 slot and its label, so it never competes for a cs
			// slot.
			add(ext, "cn1Label", "logLevel");
			add(ext, "cn1", e.level + "");
		}
		// Extra entries fill whatever cs slots are left, in the map's iteration order. Keys and
		// values must be non-null because toString is called on both.
		for (Iterator it=e.extra.entrySet().iterator(); it.hasNext();) {
			Map.Entry en=(Map.Entry)it.next();
			cs=custom(ext, cs, en.getKey().toString(), en.getValue().toString());
		}
		sb.append(ext);
		return sb.toString();
	}

	static int custom(StringBuilder ext, int cs, String label, String value) {
		// An empty value, or cs above 6, returns cs unchanged, so a skipped field does not use up
		// a slot. For example, when session is empty, serverGroup becomes cs1.
		if (value == null || value.equals("") || cs > 6) return cs;
		add(ext, "cs" + cs + "Label", label);
		add(ext, "cs" + cs, value);
		return cs + 1;
	}

	static void add(StringBuilder ext, String key, String value) {
		if (value == null || value.equals("")) return;
		if (ext.length() > 0) ext.append(' ');
		ext.append(key).append('=').append(value(value));
	}

	static String header(String s) {
		StringBuilder sb=new StringBuilder(s.length() + 8);
		for (int x=0; x < s.length(); x++) {
			char c=s.charAt(x);
			if (c == '\\' || c == '|') sb.append('\\').append(c);
			else if (c == '\r' || c == '\n') sb.append(' ');
			else sb.append(c);
		}
		return sb.toString();
	}

	static String value(String s) {
		StringBuilder sb=new StringBuilder(s.length() + 8);
		for (int x=0; x < s.length(); x++) {
			char c=s.charAt(x);
			// Extension values escape backslash and equals, and turn line breaks into the
			// two-character sequences \n and \r. For example, a=b is written as a\=b.
			if (c == '\\' || c == '=') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else sb.append(c);
		}
		return sb.toString();
	}
}
