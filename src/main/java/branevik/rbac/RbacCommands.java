/*
 * Dispatches role-based access commands: reading the permission catalog, explaining decisions,
 * editing roles, issuing and revoking tokens, and reading the audit log. Both handle and result
 * call RbacServer.init, build a Principal from the session and pass it to run, which gives
 * conversion and job commands to RbacConvert and RbacJobs and answers the rest itself. Core
 * commands gate themselves through require, whose Refused is audited as a denial before it becomes
 * a FAILURE response or a Denied exception. Results are Properties and Vectors, serialized as JSON
 * when the request asks for it and as XML otherwise.
 */
package branevik.rbac;

import com.branevik.rbac.Catalog;
import com.branevik.rbac.Decision;
import com.branevik.rbac.Scope;
import com.branevik.rbac.Target;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.server.AdminControls;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RbacCommands {
	/**
	 * Names are matched ignoring case; a name listed here without a branch in run falls through to
	 * run's null and is answered as "unknown command".
	 */
	static final String[] COMMANDS = { "getAccessCatalog", "whoami", "getAccessOf", "explainAccess", "getRoles", "saveRole", "deleteRole", "issueToken", "listTokens", "revokeToken", "getAccessAudit" };

	public static boolean handles(String command) {
		for (int x = 0; x < COMMANDS.length; x++)
			if (COMMANDS[x].equalsIgnoreCase(command))
				return true;
		return RbacConvert.handles(command) || RbacJobs.handles(command);
	}

	public static boolean wantsJson(Properties request) {
		// The json flag must be exactly "true", while the format value is compared ignoring case,
		// so format=JSON also selects JSON.
		return request.getProperty("json", "").equals("true") || request.getProperty("format", "").equalsIgnoreCase("json");
	}

	/**
	 * Gate, execute, and respond to one RBAC command.
	 */
	public static String handle(String command, Properties request, SessionCrush s) {
		RbacServer.init();
		Principal p = Principal.forSession(s);
		try {
			Object result = run(command, request, p, s);
			// A null result means no branch in run matched the command.
			if (result == null)
				return failure(request, "unknown command " + command);
			return respond(request, result);
		} catch (Refused e) {
			// Only Refused denials reach the audit log, with the permission that was missing;
			// every other exception is only logged to the server log.
			AuditLog.write("deny", p.label(), e.permission, command, "refused", e.getMessage(), p.ip);
			return failure(request, "Access Denied. (" + e.getMessage() + ")");
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			// Exceptions without a message, such as a NullPointerException, are reported by their
			// toString so the response is never blank.
			return failure(request, e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	/**
	 * Public form of the package-private Refused, so callers of result can catch a denial; a null
	 * permission is stored as "".
	 */
	public static class Denied extends Exception {
		public final String permission;

		Denied(String permission, String reason) {
			super(reason);
			this.permission = permission == null ? "" : permission;
		}
	}

	/**
	 * Like handle() but returns the result Object instead of a serialized
	 * response. Throws Denied for a refused command, after auditing the denial;
	 * any other failure propagates as the exception.
	 */
	public static Object result(String command, Properties request, SessionCrush s) throws Exception {
		RbacServer.init();
		Principal p = Principal.forSession(s);
		try {
			return run(command, request, p, s);
		} catch (Refused e) {
			AuditLog.write("deny", p.label(), e.permission, command, "refused", e.getMessage(), p.ip);
			throw new Denied(e.permission, e.getMessage());
		}
	}

	/** Route to the conversion or job sub-dispatcher, then handle core commands. */
	static Object run(String command, Properties request, Principal p, SessionCrush s) throws Exception {
		// Sub-dispatchers are asked first, so a name claimed by RbacConvert never reaches RbacJobs
		// or the core branches below.
		if (RbacConvert.handles(command))
			return RbacConvert.handle(command, request, p, s);
		if (RbacJobs.handles(command))
			return RbacJobs.handle(command, request, p, s);

		if (command.equalsIgnoreCase("getAccessCatalog"))
			return catalog(Authz.can(p, "access.roles.view", null).allowed);
		if (command.equalsIgnoreCase("whoami"))
			return p.describe();
		if (command.equalsIgnoreCase("getAccessOf"))
			return accessOf(p, request);
		if (command.equalsIgnoreCase("explainAccess"))
			return explain(p, request);
		if (command.equalsIgnoreCase("getRoles")) {
			require(p, "access.roles.view", null);
			Properties out = new Properties();
			out.put("roles", RoleStore.all());
			return out;
		}
		if (command.equalsIgnoreCase("saveRole"))
			return saveRole(p, request);
		if (command.equalsIgnoreCase("deleteRole"))
			return deleteRole(p, request);
		if (command.equalsIgnoreCase("issueToken"))
			return issueToken(p, request);
		if (command.equalsIgnoreCase("listTokens"))
			return listTokens(p, request);
		if (command.equalsIgnoreCase("revokeToken"))
			return revokeToken(p, request);
		if (command.equalsIgnoreCase("getAccessAudit")) {
			require(p, "access.audit.read", null);
			Properties out = new Properties();
			int max = 200;
			// Bad or missing max keeps 200; otherwise it is clamped, so "9000" becomes 5000 and
			// "0" becomes 1.
			try { max = Math.max(1, Math.min(5000, Integer.parseInt(param(request, "max")))); } catch (Exception ignore) { }
			Vector lines = AuditLog.tail(max, param(request, "filter"));
			Vector rows = new Vector();
			for (int x = 0; x < lines.size(); x++) {
				// The -1 limit keeps trailing empty columns, so "a\tb\t" gives three values;
				// columns beyond COLUMNS are dropped and short lines fill only the leading names.
				String[] cols = lines.elementAt(x).toString().split("\t", -1);
				Properties row = new Properties();
				for (int xx = 0; xx < AuditLog.COLUMNS.length && xx < cols.length; xx++)
					row.put(AuditLog.COLUMNS[xx], cols[xx]);
				rows.addElement(row);
			}
			out.put("entries", rows);
			return out;
		}
		return null;
	}

	static class Refused extends Exception {
		String permission;

		Refused(String permission, String reason) {
			super(reason);
			this.permission = permission;
		}
	}

	/**
	 * Asks Authz about the permission for the given target, which may be null for permissions that
	 * are not scoped, and turns a refusal into Refused carrying the decision's reason.
	 */
	static void require(Principal p, String permission, Target t) throws Refused {
		Decision d = Authz.can(p, permission, t);
		if (!d.allowed)
			throw new Refused(permission, d.reason);
	}

	public static String param(Properties request, String key) {
		String v = request.getProperty(key, "");
		// A missing key reads as "". Plus signs become spaces before decoding, as in form
		// encoding, so a literal plus must arrive as %2B.
		return Common.url_decode(v.replace('+', ' '));
	}

	/** XML parameters arrive as a URL-encoded XML string. */
	public static Object xmlParam(Properties request, String key) throws Exception {
		String v = param(request, key);
		// Blank parameters give null, which callers take as the cue to fall back to flat
		// parameters.
		if (v.trim().equals(""))
			return null;
		return Common.readXMLObject(new ByteArrayInputStream(v.getBytes("UTF8")));
	}

	static String respond(Properties request, Object result) {
		if (wantsJson(request))
			return Common.addElementsJSON(new StringBuffer(), result).toString();
		return AdminControls.buildXML(result, "rbac", "OK");
	}

	static String failure(Properties request, String message) {
		if (wantsJson(request)) {
			Properties p = new Properties();
			p.put("response_status", "FAILURE");
			p.put("message", message);
			return Common.addElementsJSON(new StringBuffer(), p).toString();
		}
		// The message is escaped through RbacGate.xml before it is placed inside the XML response.
		return "<commandResult><response>FAILURE:" + RbacGate.xml(message) + "</response></commandResult>";
	}

	/**
	 * Grants arrive either as parsed XML ('grants' parameter) or as the line-based
	 * 'grants_text' form, where "||" also separates lines. One grant per line:
	 * "permission | users=... | jobs=... | storage=... | fields=... | ip=...
	 * | protocols=...".
	 */
	public static Vector grantsParam(Properties request) throws Exception {
		// A Vector of grants is used as is and a single grant is wrapped in a one-element Vector;
		// any other parsed form, or none, falls through to grants_text.
		Object o = xmlParam(request, "grants");
		if (o instanceof Vector)
			return (Vector) o;
		if (o instanceof Properties)
			return single((Properties) o);

		Vector v = new Vector();
		// "||" is replaced before splitting, so "a.view||b.edit | jobs=x" yields two grant lines;
		// a single "|" still separates the parts of one grant.
		String text = param(request, "grants_text").replace("||", "\n");
		String[] lines = text.split("\n");
		for (int x = 0; x < lines.length; x++) {
			String line = lines[x].trim();
			if (line.equals(""))
				continue;
			// The pipe is escaped because split takes a regex; "jobs.run | jobs=nightly" gives
			// permission "jobs.run" and jobs "nightly".
			String[] parts = line.split("\\|");
			Properties g = new Properties();
			g.put("permission", parts[0].trim());
			for (int xx = 1; xx < parts.length; xx++) {
				String kv = parts[xx];
				// Rejects parts with no '=' and parts that start with '=' (empty name), such as "
				// =x" or a blank part between two pipes.
				if (kv.indexOf('=') <= 0)
					throw new Exception("grant " + parts[0].trim() + ": \"" + kv + "\" is not name=value");
				String k = kv.substring(0, kv.indexOf('=')).trim();
				// Only the first '=' splits, so values may themselves contain '='; a repeated name
				// keeps its last value.
				String val = kv.substring(kv.indexOf('=') + 1).trim();
				if (!k.equals("users") && !k.equals("jobs") && !k.equals("storage") && !k.equals("fields") && !k.equals("ip") && !k.equals("protocols"))
					throw new Exception("grant " + parts[0].trim() + ": unknown part " + k);
				g.put(k, val);
			}
			v.addElement(g);
		}
		// Empty or blank text yields an empty Vector rather than an error.
		return v;
	}

	static Vector single(Properties p) {
		Vector v = new Vector();
		v.addElement(p);
		return v;
	}

	// ---------------- catalog ----------------

	static Properties catalog(boolean roleDefinitions) {
		Catalog c = Catalog.get();
		Properties out = new Properties();
		// A catalog load error is reported alongside the rest, which is still built from whatever
		// the catalog holds.
		if (c.error != null)
			out.put("error", c.error);

		Vector perms = new Vector();
		Vector names = c.permissionNames();
		for (int x = 0; x < names.size(); x++) {
			Properties p = new Properties();
			String n = names.elementAt(x).toString();
			p.put("permission", n);
			p.put("tier", c.tier(n));
			p.put("dimensions", c.dimensions.getProperty(n, ""));
			perms.addElement(p);
		}
		out.put("permissions", perms);

		// callers who may view roles get full definitions; others get only the
		// id, name and tier of each role.
		Vector roles = RoleStore.all();
		if (!roleDefinitions) {
			Vector named = new Vector();
			for (int x = 0; x < roles.size(); x++) {
				Properties r = (Properties) roles.elementAt(x);
				Properties n = new Properties();
				// Only keys the role actually has are copied, because Properties rejects null
				// values.
				for (String k : new String[] { "id", "name", "tier" })
					if (r.get(k) != null)
						n.put(k, r.get(k));
				named.addElement(n);
			}
			roles = named;
		}
		out.put("roles", roles);

		Vector fields = new Vector();
		Enumeration e = c.fieldGroups.elements();
		while (e.hasMoreElements())
			fields.addElement(((Properties) e.nextElement()).clone());
		out.put("field_groups", fields);

		Vector sections = new Vector();
		e = c.sectionTier.keys();
		while (e.hasMoreElements()) {
			String sec = e.nextElement().toString();
			Properties p = new Properties();
			p.put("section", sec);
			p.put("tier", c.sectionTier.getProperty(sec));
			sections.addElement(p);
		}
		out.put("pref_sections", sections);

		Vector tasks = new Vector();
		e = c.tasks.elements();
		while (e.hasMoreElements()) {
			Properties t = (Properties) e.nextElement();
			Properties p = new Properties();
			p.put("type", t.getProperty("type"));
			p.put("permission", t.getProperty("permission"));
			p.put("tier", t.getProperty("tier"));
			tasks.addElement(p);
		}
		out.put("tasks", tasks);

		Vector flags = new Vector();
		e = c.legacyFlags.elements();
		while (e.hasMoreElements())
			flags.addElement(((Properties) e.nextElement()).clone());
		out.put("legacy_flags", flags);
		return out;
	}

	// ---------------- reads ----------------

	/** The account a read acts on; the server group defaults to the caller's own. */
	static String[] targetUser(Principal p, Properties request) {
		String conn = param(request, "target_serverGroup");
		// With no target_serverGroup the read targets an account in the caller's own server group.
		if (conn.equals(""))
			conn = p.conn;
		return new String[] { conn, param(request, "target_username") };
	}

	static Properties accessOf(Principal p, Properties request) throws Exception {
		String[] t = targetUser(p, request);
		if (t[1].equals(""))
			throw new Exception("target_username is missing");
		// The gate runs before the lookup, so a refused caller learns nothing about whether the
		// account exists.
		require(p, "users.user.view", Target.user(t[0], t[1]));

		Properties u = UserTools.ut.getUser(t[0], t[1], true);
		if (u == null)
			throw new Exception("no such user: " + t[0] + "/" + t[1]);
		Principal other = Principal.forUser(t[0], t[1], u);
		Properties out = other.describe();
		// Besides the other account's own description, the response lists its layers from
		// RbacUsers.
		out.put("layers", RbacUsers.layers(t[0], t[1]));
		return out;
	}

	static Properties explain(Principal p, Properties request) throws Exception {
		String permission = param(request, "permission");
		// explaining as another account is gated on users.user.view over that
		// account; explaining as oneself needs access.explain.
		Principal who = p;
		String forUser = param(request, "for_username");
		if (!forUser.equals("")) {
			String conn = param(request, "for_serverGroup");
			if (conn.equals(""))
				conn = p.conn;
			require(p, "users.user.view", Target.user(conn, forUser));
			Properties u = UserTools.ut.getUser(conn, forUser, true);
			if (u == null)
				throw new Exception("no such user: " + conn + "/" + forUser);
			who = Principal.forUser(conn, forUser, u);
		} else {
			require(p, "access.explain", null);
		}

		Target t = new Target();
		// The target holds only the parts that were sent; target_serverGroup counts only with
		// target_username and defaults to the caller's group, not to for_serverGroup.
		if (!param(request, "target_username").equals("")) {
			String[] tu = targetUser(p, request);
			t.conn = tu[0];
			t.user = tu[1];
		}
		if (!param(request, "target_job").equals(""))
			t.job = param(request, "target_job");
		if (!param(request, "target_path").equals(""))
			t.path = Scope.canonical(param(request, "target_path"));
		if (!param(request, "target_url").equals(""))
			t.url = param(request, "target_url");
		if (!param(request, "target_field").equals(""))
			t.field = param(request, "target_field");

		// The decision is computed for the explained account, which may differ from the caller who
		// asked.
		Decision d = Authz.can(who, permission, t);
		Properties out = new Properties();
		out.put("principal", who.label());
		out.put("permission", permission);
		out.put("target", t.toString());
		out.put("allowed", String.valueOf(d.allowed));
		out.put("reason", d.reason);
		out.put("source", d.source);
		String tier = Catalog.get().tier(permission);
		// A permission missing from the catalog has no tier and is reported as "", since
		// Properties rejects null.
		out.put("tier", tier == null ? "" : tier);
		return out;
	}

	// ---------------- roles ----------------

	static Properties saveRole(Principal p, Properties request) throws Exception {
		// The permission check comes before the license check, so a caller lacking both sees the
		// access refusal.
		require(p, "access.roles.edit", null);
		if (!Licensing.has(Feature.RBAC))
			throw new Exception(Licensing.refused(Feature.RBAC, "saveRole"));
		Object o = xmlParam(request, "role");
		Properties role = null;
		// A full role in XML wins; otherwise the role is built from flat parameters with grants
		// parsed by grantsParam.
		if (o instanceof Properties) {
			role = (Properties) o;
		} else {
			role = new Properties();
			role.put("id", param(request, "id"));
			role.put("name", param(request, "name"));
			role.put("description", param(request, "description"));
			role.put("can_assign", param(request, "can_assign"));
			role.put("grants", grantsParam(request));
		}
		// RoleStore.save returns null on success and a reason otherwise, which becomes the
		// command's failure message.
		String why = RoleStore.save(role, p.label());
		if (why != null)
			throw new Exception(why);
		AuditLog.write("role.save", p.label(), "access.roles.edit", "role " + role.getProperty("id"), "allowed", "", p.ip);
		Properties out = new Properties();
		// The response reads the stored role back rather than echoing the request.
		out.put("role", RoleStore.role(role.getProperty("id")));
		return out;
	}

	/**
	 * Refuses while any job still runs as the role unless confirm=true.
	 */
	static Properties deleteRole(Principal p, Properties request) throws Exception {
		require(p, "access.roles.edit", null);
		String id = param(request, "id");
		// Jobs are counted before deletion; confirm must be exactly "true" to delete while any are
		// running.
		Vector jobs = RbacJobs.jobsRunningAs(id);
		if (jobs.size() > 0 && !param(request, "confirm").equals("true"))
			throw new Exception(jobs.size() + " job(s) run as this role and stop running when it is deleted; send confirm=true to delete it anyway");
		String why = RoleStore.delete(id);
		if (why != null)
			throw new Exception(why);
		AuditLog.write("role.delete", p.label(), "access.roles.edit", "role " + id, "allowed", jobs.size() + " job(s) stop", p.ip);
		Properties out = new Properties();
		out.put("deleted", id);
		out.put("jobs_stopped", String.valueOf(jobs.size()));
		return out;
	}

	// ---------------- tokens ----------------

	/**
	 * Issues a token for the caller; a token itself may not issue tokens.
	 */
	static Properties issueToken(Principal p, Properties request) throws Exception {
		// Checked before require, so even a token holding access.tokens.issue is refused, and the
		// denial is audited under that permission.
		if (p.token != null)
			throw new Refused("access.tokens.issue", "a token cannot issue tokens");
		require(p, "access.tokens.issue", null);
		if (!Licensing.has(Feature.API))
			throw new Exception(Licensing.refused(Feature.API, "issueToken"));
		// TokenStore.issue returns the token, its id and a warning, in that order.
		String[] r = TokenStore.issue(p, decodedCopy(request), grantsParam(request));
		Properties out = new Properties();
		out.put("token", r[0]);
		out.put("id", r[1]);
		out.put("warning", r[2]);
		out.put("note", "This is the only time the token is shown. Send it as: Authorization: Bearer <token>");
		return out;
	}

	/** Copies the token options present in the request, URL-decoded. */
	static Properties decodedCopy(Properties request) {
		Properties p = new Properties();
		String[] keys = new String[] { "label", "minutes", "ips", "read_only", "propose", "vfs_paths", "vfs_privs", "vfs_protocols", "max_uses", "idle_timeout_secs" };
		for (int x = 0; x < keys.length; x++)
			if (request.containsKey(keys[x]))
				p.put(keys[x], param(request, keys[x]));
		return p;
	}

	static Properties listTokens(Principal p, Properties request) throws Exception {
		Properties out = new Properties();
		if (param(request, "all").equals("true")) {
			require(p, "access.tokens.view-all", null);
			out.put("tokens", TokenStore.list(null));
		} else {
			// without all=true, only the tokens issued by the caller's own userId
			out.put("tokens", p.userId.equals("") ? new Vector() : TokenStore.list(p.userId));
		}
		return out;
	}

	/** Commands that only read. */
	static final String[] READ_ONLY = new String[] { "getAccessCatalog", "whoami", "getAccessOf", "explainAccess", "getRoles", "listTokens", "getAccessAudit", "getConversionReport", "listUnapprovedJobs" };

	public static boolean readOnly(String command) {
		for (int x = 0; x < READ_ONLY.length; x++)
			if (READ_ONLY[x].equalsIgnoreCase(command))
				return true;
		return false;
	}

	static Properties revokeToken(Principal p, Properties request) throws Exception {
		String id = param(request, "id");
		// a token may revoke only itself; revoking a token of another issuer needs the grant
		if (p.token != null && !id.equals(p.token.getProperty("id", "")))
			throw new Refused("access.tokens.revoke-all", "a token can revoke only itself");
		Properties t = TokenStore.find(id);
		if (t == null)
			throw new Exception("no such token: " + id);
		// Ownership needs a non-empty userId equal to the token's issuer_id; anyone else,
		// including callers with no userId, must hold access.tokens.revoke-all.
		boolean own = !p.userId.equals("") && t.getProperty("issuer_id", "").equals(p.userId);
		if (!own)
			require(p, "access.tokens.revoke-all", null);
		String why = TokenStore.revoke(id, p.label());
		if (why != null)
			throw new Exception(why);
		// Revoking one's own token is audited with an empty permission, since no grant was needed.
		AuditLog.write("token.revoke", p.label(), own ? "" : "access.tokens.revoke-all", "token " + id, "allowed", "", p.ip);
		Properties out = new Properties();
		out.put("revoked", id);
		return out;
	}
}
