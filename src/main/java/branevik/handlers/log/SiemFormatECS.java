/*
 * Turns a LogEvent into a nested ECS JSON document. format fills an insertion-ordered root map and
 * the sub-maps it gets through obj, then passes the tree to prune and json. level and categoryType
 * translate the numeric severity and the category/action pair into ECS terms, and list wraps their
 * results as one- or two-element arrays. Fields with no ECS home go under the branevik object,
 * along with every extra entry except md5.
 */
package branevik.handlers.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Elastic Common Schema (ECS 8.x) JSON. Nested objects carry the ECS
 * hierarchy; BraneVik-specific fields go under the "branevik" object.
 */
public class SiemFormatECS extends SiemFormat {
	public String name() {
		return "ecs";
	}

	static String iso(long time) {
		// A new formatter is created on each call, so no formatter state is shared between
		// callers. Time 0 formats as 1970-01-01T00:00:00.000Z, always in UTC.
		SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	static ArrayList list(String a, String b) {
		ArrayList l=new ArrayList();
		l.add(a);
		// A null second value is left out, so the list has one element, or two when b is given.
		if (b != null) l.add(b);
		return l;
	}

	public String format(LogEvent e) {
		LinkedHashMap root=new LinkedHashMap();
		root.put("@timestamp", iso(e.time));
		obj(root, "ecs").put("version", "8.11.0");
		put(root, "message", e.message);
		Map log=obj(root, "log");
		log.put("level", level(e));
		log.put("logger", "branevik");
		Map event=obj(root, "event");
		event.put("id", e.id);
		// kind is alert only for security events whose action is alert or ip_ban; every other
		// event gets event.
		event.put("kind", (e.category.equals("security") && (e.action.equals("alert") || e.action.equals("ip_ban"))) ? "alert" : "event");
		String[] ct=categoryType(e);
		// The first and third entries become event.category and the second and fourth become
		// event.type. For example, a successful auth login gives category [authentication,
		// session] and type [start]. An unknown category leaves ct[0] null, so no category key is
		// written and type is [info].
		if (ct[0] != null) event.put("category", list(ct[0], ct[2]));
		if (ct[1] != null) event.put("type", list(ct[1], ct[3]));
		event.put("action", e.action);
		event.put("outcome", e.outcome);
		event.put("module", "branevik");
		event.put("dataset", e.category.equals("log") ? "crushmft.log" : "crushmft.audit");
		event.put("provider", "branevik");
		event.put("severity", e.severity);
		put(event, "reason", e.reason);
		Map observer=obj(root, "observer");
		observer.put("vendor", vendor());
		observer.put("product", product());
		observer.put("version", version());
		observer.put("hostname", host());
		observer.put("type", "file-transfer");
		obj(root, "host").put("hostname", host());
		Map service=obj(root, "service");
		service.put("name", product());
		service.put("type", "branevik");
		service.put("version", version());
		put(obj(root, "user"), "name", e.user);
		Map source=obj(root, "source");
		if (LogEvent.isIp(e.ip)) source.put("ip", e.ip);
		else put(source, "address", e.ip);
		putNum(source, "port", e.port);
		putNum(obj(root, "destination"), "port", e.bind_port);
		// The network object is created only when a protocol is present. The protocol is
		// lowercased and the transport is fixed to tcp.
		if (!e.protocol.equals("")) {
			Map network=obj(root, "network");
			network.put("protocol", e.protocol.toLowerCase());
			network.put("transport", "tcp");
		}
		if (!e.path.equals("") || !e.name.equals("")) {
			Map file=obj(root, "file");
			put(file, "path", e.path);
			put(file, "name", e.name);
			put(file, "directory", e.directory());
			putNum(file, "size", e.size);
			// md5 is moved to file.hash and skipped in the branevik loop, so with no path or name
			// it is written nowhere.
			String md5=e.extra.get("md5");
			if (md5 != null) obj(file, "hash").put("md5", md5);
		}
		// The related object is added only when there is a user, an IP, or both. Each present
		// value goes in as a one-element list.
		if (!e.user.equals("") || LogEvent.isIp(e.ip)) {
			Map related=obj(root, "related");
			if (!e.user.equals("")) related.put("user", list(e.user, null));
			if (LogEvent.isIp(e.ip)) related.put("ip", list(e.ip, null));
		}
		// For security alerts, the target is reused as the rule name.
		if (e.category.equals("security") && e.action.equals("alert")) put(obj(root, "rule"), "name", e.target);
		Map crush=obj(root, "branevik");
		put(crush, "session_id", e.session);
		put(crush, "server_group", e.server_group);
		put(crush, "command", e.command);
		put(crush, "target", e.target);
		put(crush, "old_path", e.old_path);
		put(crush, "old_name", e.old_name);
		if (e.category.equals("log")) {
			crush.put("tag", e.tag);
			crush.put("level", e.level);
		}
		for (Iterator it=e.extra.entrySet().iterator(); it.hasNext();) {
			Map.Entry en=(Map.Entry)it.next();
			// md5 is skipped here because it was already placed under file.hash. Any other extra
			// key that matches an earlier branevik key replaces that key's value.
			if (!en.getKey().equals("md5")) crush.put(en.getKey(), en.getValue());
		}
		prune(root);
		return json(root);
	}

	/**
	 * The thresholds are checked from the top down, so severity 6 gives warning and 4 gives
	 * notice. Anything below 4, including negative values, gives info.
	 */
	static String level(LogEvent e) {
		if (e.severity >= 9) return "critical";
		if (e.severity >= 7) return "error";
		if (e.severity >= 5) return "warning";
		if (e.severity >= 4) return "notice";
		return "info";
	}

	/**
	 * Returns {category, type, second category, second type}; the second
	 * values may be null. Unknown categories leave the category unset.
	 */
	static String[] categoryType(LogEvent e) {
		String a=e.action;
		// An auth event with an action other than the three listed here finds no later match and
		// falls through to the final default, {null, info}.
		if (e.category.equals("auth")) {
			if (a.equals("login")) return new String[]{"authentication", "start", e.outcome.equals("failure") ? null : "session", null};
			if (a.equals("logout")) return new String[]{"authentication", "end", "session", null};
			if (a.equals("password_change")) return new String[]{"iam", "user", null, "change"};
		}
		if (e.category.equals("file")) {
			if (a.equals("upload") || a.equals("mkdir")) return new String[]{"file", "creation", null, null};
			if (a.equals("download")) return new String[]{"file", "access", null, null};
			if (a.equals("delete")) return new String[]{"file", "deletion", null, null};
			if (a.equals("rename") || a.equals("move")) return new String[]{"file", "change", null, null};
			return new String[]{"file", "info", null, null};
		}
		if (e.category.equals("admin")) return new String[]{"configuration", "change", null, null};
		if (e.category.equals("security")) {
			if (a.equals("ip_ban")) return new String[]{"network", "denied", "intrusion_detection", null};
			if (a.equals("session_kick")) return new String[]{"session", "end", null, null};
			if (a.equals("deny") || a.endsWith("refused")) return new String[]{"intrusion_detection", "denied", null, null};
			return new String[]{"intrusion_detection", "info", null, null};
		}
		// A server action ending in _start, such as ftp_start, maps to process/start, and one
		// ending in _stop maps to end. Any other server action maps to info.
		if (e.category.equals("server")) return new String[]{"process", a.endsWith("_start") ? "start" : (a.endsWith("_stop") ? "end" : "info"), null, null};
		return new String[]{null, "info", null, null};
	}
}
