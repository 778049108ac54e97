package branevik.rbac;

import com.branevik.rbac.Actor;
import com.branevik.rbac.Catalog;

import branevik.handlers.SessionCrush;

import java.util.Properties;

/**
 * The gate every admin command passes for a session under role-based
 * access: one signed in with an access token, or holding roles. The
 * catalog row of the command (or adminAction action) says how it is
 * checked; its handler in RbacHandlers decides against the request and
 * names the legacy site the command then runs with.
 */
public class RbacGate {

	/** What the gate decided for one command. */
	public static class Result {
		public boolean refused = false;
		public String reason = "";
		/** The site the command runs with; null keeps the session's own. */
		public String site = null;
		/** Whether the path and endpoint guards hold the command while it runs. */
		public boolean guard = true;
		/** The actor bound while the command runs; its policies only when guarded. */
		public Actor actor = null;
	}

	/** Whether role-based access decides for this session. */
	public static boolean appliesTo(SessionCrush s) {
		if (s == null || s.user == null) return false;
		if (s.rbac_token != null) return true;
		return Principal.forSession(s).hasRoles();
	}

	/** Null when role-based access does not apply; else the decision. */
	public static Result gate(SessionCrush s, Properties request) {
		if (!appliesTo(s)) return null;
		Principal p = Principal.forSession(s);
		Result r = new Result();
		// The Administrator's own login runs every command as the legacy CONNECT did.
		if (p.token == null && p.isRoot()) {
			r.site = "(CONNECT)";
			r.guard = false;
			return r;
		}
		String command = request.getProperty("command", "");
		boolean action = command.equalsIgnoreCase("adminAction");
		String name = action ? "adminAction " + request.getProperty("action", "") : command;
		Catalog c = Catalog.get();
		if (c.error != null) return refuse(r, p, name, c.error);
		Catalog.Command row = action ? c.adminAction(request.getProperty("action", "")) : c.command(command);
		if (row == null) return refuse(r, p, name, name + " is not in the RBAC catalog");
		String kind = row.implKind();
		// Open and self-service commands, and those that check roles themselves.
		if (kind.equals("open") || kind.equals("session") || kind.equals("existing")) {
			r.actor = RbacServer.actorFor(p);
			return r;
		}
		// An account keeping legacy flags beside its roles is let through by the flags as before.
		if (p.token == null && p.legacyPasses(row)) {
			r.guard = false;
			return r;
		}
		RbacHandlers.Handler h = RbacHandlers.get(action ? "adminaction:" + request.getProperty("action", "") : command);
		if (h == null) return refuse(r, p, name, name + " is not open to role-based access yet");
		if (p.token != null && p.token.getProperty("read_only", "false").equals("true") && !h.readOnly)
			return refuse(r, p, name, "the token is read-only and " + name + " changes something");
		try {
			h.check(p, s, request, row, r);
		} catch (Exception e) {
			r.refused = true;
			r.reason = e.getMessage() == null ? e.toString() : e.getMessage();
		}
		if (r.refused) return refuse(r, p, name, r.reason);
		// the command runs as its caller (an IP list's saver is stamped from him); unguarded, with no path or endpoint policy
		r.actor = RbacServer.actorFor(p);
		if (!r.guard && r.actor != null) {
			r.actor.paths = null;
			r.actor.endpoints = null;
		}
		return r;
	}

	static Result refuse(Result r, Principal p, String name, String reason) {
		r.refused = true;
		r.reason = reason;
		r.actor = null;
		AuditLog.write("deny", p.label(), "", name, "refused", reason, p.ip);
		return r;
	}

	/** Text made safe inside XML. */
	public static String xml(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** A row whose every permission only reads. */
	public static boolean readOnlyRow(Catalog.Command row) {
		if (row.permissions.length == 0) return false;
		for (int x = 0; x < row.permissions.length; x++) {
			String p = row.permissions[x];
			if (!(p.endsWith(".view") || p.endsWith(".list") || p.endsWith(".read") || p.endsWith(".browse"))) return false;
		}
		return true;
	}
}
