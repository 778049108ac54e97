/*
 * Converts a LogEvent into OCSF JSON. classOf picks the class, category and activity identifiers
 * from the category and action, and format derives type, severity and status from them. class_uid
 * then decides which class-specific objects (user, api, app, finding_info) are added. The
 * six-element array from classOf is read by position, so its layout and format's indexes must
 * change together. Leftover fields and every extra entry go under unmapped before prune and json
 * run.
 */
package branevik.handlers.log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Open Cybersecurity Schema Framework (OCSF 1.3) JSON. Maps each event to an
 * OCSF event class (Authentication, Account Change, File Hosting Activity,
 * API Activity, Detection Finding, Application Lifecycle) with class_uid,
 * category_uid, activity_id and status_id. Non-standard BraneVik fields land
 * under the "unmapped" object.
 */
public class SiemFormatOCSF extends SiemFormat {
	public String name() {
		return "ocsf";
	}

	// class_uid, class_name, category_uid, category_name, activity_id, activity_name
	static Object[] classOf(LogEvent e) {
		String a=e.action;
		if (e.category.equals("auth")) {
			if (a.equals("login")) return new Object[]{3002, "Authentication", 3, "Identity & Access Management", 1, "Logon"};
			if (a.equals("logout")) return new Object[]{3002, "Authentication", 3, "Identity & Access Management", 2, "Logoff"};
			if (a.equals("password_change")) return new Object[]{3001, "Account Change", 3, "Identity & Access Management", 3, "Password Change"};
		}
		if (e.category.equals("file")) {
			// File events start as activity 99, Other, and only the actions listed below replace
			// index 4.
			Object[] c={6006, "File Hosting Activity", 6, "Application Activity", 99, "Other"};
			if (a.equals("upload")) c[4]=1;
			else if (a.equals("download")) c[4]=2;
			else if (a.equals("delete")) c[4]=4;
			else if (a.equals("rename")) c[4]=5;
			else if (a.equals("move")) c[4]=7;
			else if (a.equals("share")) c[4]=12;
			int id=((Integer)c[4]).intValue();
			// name is called only when a listed action set the id, so the action is never empty
			// there. For example, download gives Download, and mkdir keeps id 99 but gets the name
			// Create Directory.
			c[5]=(id == 99 ? (a.equals("mkdir") ? "Create Directory" : "Other") : name(a));
			return c;
		}
		if (e.category.equals("admin")) return new Object[]{6003, "API Activity", 6, "Application Activity", 3, "Update"};
		if (e.category.equals("security")) return new Object[]{2004, "Detection Finding", 2, "Findings", 1, "Create"};
		// Server actions ending in _start map to activity 3 Start, and those ending in _stop map
		// to 4 Stop. Any other server action gets 99 Other.
		if (e.category.equals("server")) return new Object[]{6002, "Application Lifecycle", 6, "Application Activity", a.endsWith("_start") ? 3 : (a.endsWith("_stop") ? 4 : 99), a.endsWith("_start") ? "Start" : (a.endsWith("_stop") ? "Stop" : "Other")};
		return new Object[]{0, "Base Event", 0, "Uncategorized", 99, "Other"};
	}

	static String name(String action) {
		return Character.toUpperCase(action.charAt(0)) + action.substring(1);
	}

	/**
	 * BraneVik 0-10 severity mapped onto the OCSF severity levels.
	 */
	static int severityId(int s) {
		if (s >= 10) return 6; // Fatal
		if (s >= 9) return 5; // Critical
		if (s >= 7) return 4; // High
		if (s >= 6) return 3; // Medium
		if (s >= 4) return 2; // Low
		return 1; // Informational
	}

	/**
	 * Indexed by severityId, whose results run from 1 to 6. For example, severity 8 gives 4, High;
	 * index 0, Unknown, is never produced by severityId.
	 */
	static final String[] SEVERITY={"Unknown", "Informational", "Low", "Medium", "High", "Critical", "Fatal"};

	public String format(LogEvent e) {
		Object[] c=classOf(e);
		int class_uid=((Integer)c[0]).intValue(), activity_id=((Integer)c[4]).intValue();
		LinkedHashMap root=new LinkedHashMap();
		root.put("time", Long.valueOf(e.time));
		root.put("class_uid", c[0]);
		root.put("class_name", c[1]);
		root.put("category_uid", c[2]);
		root.put("category_name", c[3]);
		root.put("activity_id", c[4]);
		root.put("activity_name", c[5]);
		// type_uid encodes class_uid * 100 + activity_id per OCSF spec
		root.put("type_uid", (class_uid * 100L) + activity_id);
		// For example, a download gives File Hosting Activity: Download.
		root.put("type_name", c[1] + ": " + c[5]);
		int sev=severityId(e.severity);
		root.put("severity_id", sev);
		root.put("severity", SEVERITY[sev]);
		// Only the exact outcomes success and failure map to 1 and 2. Anything else, including an
		// empty outcome, gives 0 Unknown.
		int status=e.outcome.equals("success") ? 1 : (e.outcome.equals("failure") ? 2 : 0);
		root.put("status_id", status);
		root.put("status", status == 1 ? "Success" : (status == 2 ? "Failure" : "Unknown"));
		put(root, "status_detail", e.reason);
		put(root, "message", e.message);
		Map meta=obj(root, "metadata");
		meta.put("version", "1.3.0");
		meta.put("uid", e.id);
		meta.put("log_name", e.category.equals("log") ? "crushmft.log" : "crushmft.audit");
		Map prod=obj(meta, "product");
		prod.put("name", product());
		prod.put("vendor_name", vendor());
		prod.put("version", version());
		if (!e.user.equals("")) {
			// The top-level user object is written only for the Authentication and Account Change
			// classes, while actor.user is set for any event that has a user.
			if (class_uid == 3002 || class_uid == 3001) obj(root, "user").put("name", e.user);
			obj(obj(root, "actor"), "user").put("name", e.user);
		}
		Map src=obj(root, "src_endpoint");
		if (LogEvent.isIp(e.ip)) src.put("ip", e.ip);
		else put(src, "hostname", e.ip);
		putNum(src, "port", e.port);
		Map dst=obj(root, "dst_endpoint");
		dst.put("hostname", host());
		putNum(dst, "port", e.bind_port);
		put(dst, "svc_name", e.protocol);
		if (!e.protocol.equals("")) obj(root, "service").put("name", e.protocol);
		if (!e.session.equals("")) obj(root, "session").put("uid", e.session);
		if (!e.path.equals("") || !e.name.equals("")) {
			Map file=obj(root, "file");
			// When name is empty, the path stands in as the file name.
			file.put("name", e.name.equals("") ? e.path : e.name);
			put(file, "path", e.path);
			put(file, "parent_folder", e.directory());
			putNum(file, "size", e.size);
			// equalsIgnoreCase returns false for a null argument, so an event with no item_type
			// extra is a Regular File unless its action is mkdir.
			boolean dir=e.action.equals("mkdir") || "DIR".equalsIgnoreCase(e.extra.get("item_type"));
			file.put("type_id", Integer.valueOf(dir ? 2 : 1));
			file.put("type", dir ? "Folder" : "Regular File");
		}
		if (class_uid == 6003) {
			// API Activity: the admin command is the operation
			Map api=obj(root, "api");
			// When no command was recorded, the action is used as the operation.
			api.put("operation", e.command.equals("") ? e.action : e.command);
			obj(api, "service").put("name", product() + " Admin");
		}
		if (class_uid == 6002) {
			Map app=obj(root, "app");
			app.put("name", product());
			app.put("vendor_name", vendor());
			app.put("version", version());
		}
		if (class_uid == 2004) {
			Map fi=obj(root, "finding_info");
			fi.put("uid", e.id);
			fi.put("title", e.message.equals("") ? title(e) : e.message);
			ArrayList types=new ArrayList();
			types.add(e.action);
			fi.put("types", types);
			put(fi, "desc", e.target);
		}
		Map un=obj(root, "unmapped");
		put(un, "server_group", e.server_group);
		put(un, "command", (class_uid == 6003 ? "" : e.command)); // command/api.operation set above
		put(un, "target", e.target);
		put(un, "old_path", e.old_path);
		put(un, "old_name", e.old_name);
		if (e.category.equals("log")) {
			un.put("tag", e.tag);
			un.put("level", e.level);
		}
		for (Iterator it=e.extra.entrySet().iterator(); it.hasNext();) {
			Map.Entry en=(Map.Entry)it.next();
			// Every extra entry is put here. A key equal to an earlier unmapped key, such as
			// target, replaces that value but keeps the original key's position in the
			// LinkedHashMap.
			un.put(en.getKey(), en.getValue());
		}
		prune(root);
		return json(root);
	}
}
