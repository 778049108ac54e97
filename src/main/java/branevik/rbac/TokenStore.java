package branevik.rbac;

import com.branevik.rbac.Catalog;
import com.branevik.rbac.Grant;
import com.branevik.rbac.GrantSet;
import com.branevik.rbac.Scope;
import com.branevik.rbac.TokenCodec;

import java.util.Properties;

/**
 * Server-side store of the access tokens, kept in rbac_tokens.XML. Only the hash of a token's secret is
 * stored. Changes are written to the file and sent to the other servers through SharedSessionReplicated.
 */
public class TokenStore {
	public static final String FILE = "rbac_tokens.XML";
	static Properties data = null;

	// permissions no token may carry
	public static final String[] NEVER = new String[] { "access.tokens.issue", "access.roles.assign",
			"access.roles.edit", "access.audit.read", "access.convert", "access.tokens.view-all",
			"access.tokens.revoke-all", "users.user.impersonate" };
	public static final String[] NEVER_ON_ISSUER = new String[] { "self.password.change", "self.2fa.manage",
			"self.profile.edit", "users.user.edit.credentials", "users.user.edit.contact", "users.user.edit.rename",
			"users.user.delete" };

	public static String path() {
		return branevik.handlers.ConfigFolder.path() + FILE;
	}

	static synchronized Properties data() {
		if (data != null) return data;
		Properties p = null;
		try {
			// A missing file gives an empty store. An unreadable one gives an empty store that is not
			// kept, so the next call reads the file again; the error is logged, not thrown.
			if (new java.io.File(path()).exists())
				p = (Properties) branevik.handlers.Common.readXMLObject(path());
		} catch (Exception e) {
			branevik.handlers.Log.log("SERVER", 0, "RBAC: " + path() + " not read: " + e);
		}
		boolean failed = p == null && new java.io.File(path()).exists();
		if (p == null) p = new Properties();
		// tokens() can then always cast to Vector, even if the file held something else under that
		// key.
		if (!(p.get("tokens") instanceof java.util.Vector)) p.put("tokens", new java.util.Vector());
		if (!failed) data = p;
		return p;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static java.util.Vector tokens() {
		return (java.util.Vector) data().get("tokens");
	}

	public static synchronized Properties find(String id) {
		java.util.Vector v = tokens();
		for (int x = 0; x < v.size(); x++) {
			Properties t = (Properties) v.elementAt(x);
			if (t.getProperty("id", "").equals(id)) return t;
		}
		return null;
	}

	/** Whether the permission is one no token can ever carry. */
	public static boolean never(String permission) {
		for (int x = 0; x < NEVER.length; x++)
			if (NEVER[x].equals(permission)) return true;
		return false;
	}

	/** The files.* permissions, which act on the issuer's own data. */
	public static boolean ownDataPlane(String permission) {
		return permission != null && permission.startsWith("files.");
	}

	public static boolean neverOnIssuer(String permission) {
		for (int x = 0; x < NEVER_ON_ISSUER.length; x++)
			if (NEVER_ON_ISSUER[x].equals(permission)) return true;
		return false;
	}

	/**
	 * Issue a token for a logged-in issuer. Returns the token text (the only time the secret is given out),
	 * its id and a warning about its lifetime, if any.
	 */
	public static synchronized String[] issue(Principal issuer, Properties request, java.util.Vector grantProps) throws Exception {
		Catalog c = Catalog.get();
		if (c.error != null) throw new Exception(c.error);
		if (issuer.token != null) throw new Exception("a token cannot issue tokens");
		if (issuer.userId.equals("")) throw new Exception("the issuing account has no user_id yet; save it once and try again");
		purge();
		GrantSet tg = new GrantSet();
		java.util.Vector clean = new java.util.Vector();
		for (int x = 0; grantProps != null && x < grantProps.size(); x++) {
			// The grant number in the message counts from 1.
			if (!(grantProps.elementAt(x) instanceof Properties)) throw new Exception("grant " + (x + 1) + " is not a grant");
			Grant g = Grant.fromProperties((Properties) grantProps.elementAt(x), "token");
			if (!c.exists(g.permission)) throw new Exception("unknown permission: " + g.permission);
			// Tier is compared as text; a permission with no tier is not treated as tier 0.
			if ("0".equals(c.tier(g.permission))) throw new Exception(g.permission + " is tier 0: no token can carry it");
			if (never(g.permission)) throw new Exception(g.permission + " cannot be given to a token");
			// the scopes come from the request, so they are validated before use
			String why = Scope.validate(g.users, 'U');
			if (why == null) why = Scope.validate(g.jobs, 'J');
			if (why == null) why = Scope.validate(g.storage, 'S');
			if (why != null) throw new Exception(g.permission + ": " + why);
			g.applyDimensions(c);
			g.resolveManaged(issuer.scopeUsers, issuer.scopeJobs, issuer.scopeStorage);
			// files.* grants are not checked against what the issuer holds
			if (!ownDataPlane(g.permission)) tg.add(g);
			clean.addElement(g.toProperties());
		}
		// This counts clean, which includes files.* grants, so a token with only files.* grants is
		// accepted.
		if (clean.size() == 0) throw new Exception("a token needs at least one grant");
		// Root issuers skip the check that the issuer holds every non-files grant.
		if (!issuer.isRoot()) {
			Grant missing = issuer.effective().uncovered(tg, RbacServer.resolver);
			if (missing != null) throw new Exception("you do not hold " + missing + ", so a token cannot carry it");
		}
		long now = System.currentTimeMillis();
		long def = parseLong(branevik.server.ServerStatus.SG("rbac_token_default_minutes"), 60);
		long max = parseLong(branevik.server.ServerStatus.SG("rbac_token_max_minutes"), 0);
		String m = request.getProperty("minutes", "").trim();
		// An absent, unparsable or negative value falls back to the default, 60 minutes if unset.
		// 0 means never expires, and is refused when a maximum is set; with a max of 1440, a
		// request for 2000 is refused.
		long minutes = m.equals("") ? def : parseLong(m, def);
		if (minutes < 0) minutes = def;
		if (max > 0 && (minutes == 0 || minutes > max))
			throw new Exception("the server allows tokens of at most " + max + " minutes");
		String warning = "";
		if (minutes == 0) warning = "This token never expires. Revoke it when it is no longer needed.";
		else if (minutes > 30L * 24 * 60) warning = "This token lives longer than 30 days.";
		// The id is retried until it is unused; this relies on the class lock, held here, to stay
		// unique.
		String id; for (id = TokenCodec.newId(); find(id) != null; id = TokenCodec.newId());
		String secret = TokenCodec.newSecret();
		Properties t = new Properties();
		t.put("id", id);
		t.put("hash", TokenCodec.hash(secret));
		t.put("label", request.getProperty("label", "").trim());
		t.put("issuer_id", issuer.userId);
		t.put("issuer_name", issuer.name);
		t.put("issuer_group", issuer.conn);
		t.put("created", String.valueOf(now));
		t.put("not_before", String.valueOf(now));
		// Example: 60 minutes gives now + 3,600,000 ms.
		t.put("expires", minutes == 0 ? "0" : String.valueOf(now + minutes * 60000L));
		// Negative values become 0, which means no idle limit.
		t.put("idle_timeout_secs", String.valueOf(Math.max(0, parseLong(request.getProperty("idle_timeout_secs", "0"), 0))));
		t.put("last_used", "0");
		// 0 means no use limit.
		t.put("max_uses", String.valueOf(Math.max(0, parseLong(request.getProperty("max_uses", "0"), 0))));
		t.put("uses", "0");
		t.put("ips", request.getProperty("ips", "").trim());
		// Only the exact text "true" turns this on.
		t.put("read_only", String.valueOf(request.getProperty("read_only", "false").equals("true")));
		t.put("propose", String.valueOf(request.getProperty("propose", "false").equals("true")));
		t.put("grants", clean);
		t.put("vfs_paths", request.getProperty("vfs_paths", "").trim());
		t.put("vfs_privs", request.getProperty("vfs_privs", "").trim());
		t.put("vfs_protocols", request.getProperty("vfs_protocols", "").trim().toLowerCase());
		t.put("revoked", "false");
		tokens().addElement(t);
		store();
		AuditLog.write("token.issue", issuer.label(), "access.tokens.issue", "token " + id
				+ (t.getProperty("label").equals("") ? "" : " (" + t.getProperty("label") + ")"), "allowed",
				"expires " + (minutes == 0 ? "never" : minutes + " minutes"), issuer.ip);
		return new String[] { TokenCodec.format(id, secret), id, warning };
	}

	/**
	 * Issue an OAuth token for an account. The token carries no grants of its own: it has the account's
	 * rights, optionally narrowed by an only list, read again on each use. Returns the token text and its id.
	 */
	public static synchronized String[] issueFor(Principal account, Properties f) throws Exception {
		if (account.token != null) throw new Exception("a token cannot get a token");
		if (account.userId.equals("")) throw new Exception("the issuing account has no user_id yet; save it once and try again");
		String client = f.getProperty("client", "").trim();
		if (client.equals("")) throw new Exception("an OAuth token needs the client it is for");
		String kind = f.getProperty("resource_kind", "").trim();
		if (!kind.equals("mcp") && !kind.equals("api") && !kind.equals("server"))
			throw new Exception("the resource kind of an OAuth token is mcp, api or server");
		String level = f.getProperty("level", "").trim();
		if (!level.equals("full") && !level.equals("read")) throw new Exception("the level of an OAuth token is full or read");
		long minutes = parseLong(f.getProperty("minutes", ""), -1);
		if (minutes < 1 || minutes > 1440) throw new Exception("an OAuth token lasts 1 to 1440 minutes");
		purge();
		long now = System.currentTimeMillis();
		long max = parseLong(branevik.server.ServerStatus.SG("rbac_token_max_minutes"), 0);
		// Unlike issue, an OAuth lifetime above the server maximum is cut down to it, not refused.
		if (max > 0 && minutes > max) minutes = max;
		String id; for (id = TokenCodec.newId(); find(id) != null; id = TokenCodec.newId());
		String secret = TokenCodec.newSecret();
		String name = f.getProperty("client_name", "").trim();
		java.util.Vector only = onlyEntries(f.getProperty("only", ""));
		StringBuffer onlyText = new StringBuffer();
		// The entries are joined with newlines, which onlyEntries splits again when the token is
		// used.
		for (int x = 0; x < only.size(); x++) onlyText.append(x == 0 ? "" : "\n").append(only.elementAt(x));
		Properties t = new Properties();
		t.put("id", id);
		t.put("hash", TokenCodec.hash(secret));
		t.put("label", "OAuth: " + (name.equals("") ? client : name));
		t.put("issuer_id", account.userId);
		t.put("issuer_name", account.name);
		t.put("issuer_group", account.conn);
		t.put("created", String.valueOf(now));
		t.put("not_before", String.valueOf(now));
		t.put("expires", String.valueOf(now + minutes * 60000L));
		t.put("idle_timeout_secs", "0");
		t.put("last_used", "0");
		t.put("max_uses", "0");
		t.put("uses", "0");
		t.put("ips", f.getProperty("ips", "").trim());
		t.put("read_only", String.valueOf(level.equals("read")));
		t.put("propose", "false");
		// empty: the rights come from the account on each use (see accountGrants)
		t.put("grants", new java.util.Vector());
		t.put("vfs_paths", "");
		t.put("vfs_privs", "");
		t.put("vfs_protocols", "");
		t.put("revoked", "false");
		// "account" makes grantsOf read the rights from the account on each use.
		t.put("rights", "account");
		t.put("rights_only", onlyText.toString());
		t.put("oauth_client", client);
		t.put("oauth_grant", f.getProperty("grant", "").trim());
		t.put("oauth_resource", f.getProperty("resource", "").trim());
		t.put("oauth_resource_kind", kind);
		java.util.Vector v = tokens();
		v.addElement(t);
		store();
		String grantType = f.getProperty("grant_type", "").trim();
		AuditLog.write("token.issue", account.label(), "", "token " + id + " (" + t.getProperty("label")
				+ ")", "allowed", (grantType.equals("") ? "" : grantType + ", ") + "client " + client
				+ ", expires " + minutes + " minutes", f.getProperty("ip", "").trim());
		return new String[] { TokenCodec.format(id, secret), id };
	}

	/**
	 * Null, blank or unparsable input gives def.
	 */
	static long parseLong(String s, long def) {
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
	}

	/**
	 * Resolve a presented token to its stored record and count the use. Throws with the reason it is refused.
	 */
	public static Properties validate(String token, String ip) throws Exception {
		String[] s = TokenCodec.parse(token);
		if (s == null) throw new Exception("not a token");
		// an unknown id is still compared against a placeholder hash, so both cases cost a comparison
		String presented = TokenCodec.hash(s[1]);
		Properties t;
		synchronized (TokenStore.class) { t = find(s[0]); }
		boolean ok = TokenCodec.sameHash(t == null ? "0000000000000000000000000000000000000000000000000000000000000000"
				: t.getProperty("hash", ""), presented);
		// Both failures give the same message, so the reply does not tell whether the id exists.
		if (t == null || !ok) throw new Exception("unknown token or wrong secret");
		synchronized (TokenStore.class) {
			String why = refusal(t, ip);
			if (why != null) throw new Exception(why);
			boolean first = t.getProperty("last_used", "0").equals("0");
			t.put("last_used", String.valueOf(System.currentTimeMillis()));
			// Uses are counted only after refusal passes, so a refused attempt never uses up a
			// token.
			t.put("uses", String.valueOf(parseLong(t.getProperty("uses", "0"), 0) + 1));
			if (first) AuditLog.write("token.first-use", "token " + t.getProperty("id") + " for "
					+ t.getProperty("issuer_group") + "/" + t.getProperty("issuer_name"), "", "", "allowed", "", ip);
			// the file is written on first use, for tokens with a use limit, and otherwise at most once a minute
			if (first || !t.getProperty("max_uses", "0").equals("0")
					|| System.currentTimeMillis() - lastTouchWrite > 60000L) {
				lastTouchWrite = System.currentTimeMillis();
				// Use counts are written locally without replication; other servers pick them up
				// through merge, which keeps the larger uses and last_used.
				store(false);
			}
		}
		return t;
	}

	static long lastTouchWrite = 0L;

	/** The reason a stored token may not be used right now, or null. */
	public static String refusal(Properties t, String ip) {
		return refusal(t, ip, false);
	}

	public static String refusal(Properties t, String ip, boolean counted) {
		if (t == null) return "unknown token";
		// The stored record found by id is what is checked, so a stale copy passed in still sees
		// revocation and deletion. The first failing check gives the reason.
		Properties live = find(t.getProperty("id", ""));
		if (live == null) return "token deleted";
		if (live.getProperty("revoked", "false").equals("true")) return "token revoked";
		long now = System.currentTimeMillis();
		long exp = parseLong(live.getProperty("expires", "0"), 0);
		// expires 0 never expires; at exactly exp the token is still valid, the same as in
		// stillValid.
		if (exp > 0 && now > exp) return "token expired";
		if (now < parseLong(live.getProperty("not_before", "0"), 0)) return "token not valid yet";
		long idle = parseLong(live.getProperty("idle_timeout_secs", "0"), 0);
		long last = parseLong(live.getProperty("last_used", "0"), 0);
		// The idle limit applies only after the first use; for example, idle 900 with the last use
		// 16 minutes ago is refused.
		if (idle > 0 && last > 0 && now - last > idle * 1000L) return "token idle too long";
		long max = parseLong(live.getProperty("max_uses", "0"), 0);
		// counted: the current request is already included in uses
		if (max > 0 && parseLong(live.getProperty("uses", "0"), 0) >= max + (counted ? 1 : 0)) return "token used up";
		if (!live.getProperty("ips", "").equals("") && (ip == null || !GrantSet.ipMatches(live.getProperty("ips"), ip)))
			return "token not allowed from " + ip;
		return null;
	}

	/** Whether the token is still stored, not revoked and not expired. */
	public static boolean stillValid(Properties t) {
		// Only revocation, deletion and expiry are checked here; not_before, idle time, uses and
		// ips are not.
		Properties live = t == null ? null : find(t.getProperty("id", ""));
		if (live == null || live.getProperty("revoked", "false").equals("true")) return false;
		long exp = parseLong(live.getProperty("expires", "0"), 0);
		return exp == 0 || System.currentTimeMillis() <= exp;
	}

	/**
	 * The grants a presented token carries, resolved against the issuer's scopes.
	 */
	public static GrantSet grantsOf(Properties t, Principal issuer) {
		if (t.getProperty("rights", "").equals("account")) return accountGrants(t, issuer);
		GrantSet g = new GrantSet();
		g.label = "token " + t.getProperty("id", "");
		java.util.Vector v = (java.util.Vector) t.get("grants");
		Catalog c = Catalog.get();
		for (int x = 0; v != null && x < v.size(); x++) {
			Grant gr = Grant.fromProperties((Properties) v.elementAt(x),
					"token " + t.getProperty("id", ""));
			// stored grants are checked again against the current catalog
			if (c.exists(gr.permission) && !"0".equals(c.tier(gr.permission)) && !never(gr.permission)) {
				gr.applyDimensions(c);
				gr.resolveManaged(issuer.scopeUsers, issuer.scopeJobs, issuer.scopeStorage);
				g.add(gr);
			}
		}
		return g;
	}

	/**
	 * The grants of an account-rights token: what the issuer holds now, limited by the token's only list,
	 * plus the files.* permissions. A root issuer gets every permission with all scopes.
	 */
	static GrantSet accountGrants(Properties t, Principal issuer) {
		String label = "token " + t.getProperty("id", "");
		String only = t.getProperty("rights_only", "");
		GrantSet g = new GrantSet();
		g.label = label;
		Catalog c = Catalog.get();
		GrantSet e = issuer.effective();
		java.util.Vector names = c.permissionNames();
		// A root issuer gets every catalog permission except tier 0 and NEVER, with "all" for each
		// dimension letter (U, J, S) the catalog lists for it.
		if (e.root) {
			for (int x = 0; x < names.size(); x++) {
				String perm = names.elementAt(x).toString();
				if ("0".equals(c.tier(perm)) || never(perm) || !onlyAllows(only, perm)) continue;
				Grant gr = new Grant(perm, null, null, null, label);
				String d = c.dimensions.getProperty(perm, "");
				if (d.indexOf('U') >= 0) gr.users = "all";
				if (d.indexOf('J') >= 0) gr.jobs = "all";
				if (d.indexOf('S') >= 0) gr.storage = "all";
				g.add(gr);
			}
			return g;
		}
		for (int x = 0; x < e.grants.size(); x++) {
			Grant gr = (Grant) e.grants.elementAt(x);
			if ("0".equals(c.tier(gr.permission)) || never(gr.permission)) continue;
			if (!onlyAllows(only, gr.permission)) continue;
			g.add(gr.copy());
		}
		// files.* permissions not already held are added for the issuer's own data
		for (int x = 0; x < names.size(); x++) {
			String perm = names.elementAt(x).toString();
			// A files.* permission the issuer already holds keeps the issuer's grant; only the
			// missing ones are added.
			if (!ownDataPlane(perm) || !onlyAllows(only, perm) || g.holds(perm)) continue;
			Grant gr = new Grant(perm, null, null, null, label);
			gr.applyDimensions(c);
			gr.resolveManaged(issuer.scopeUsers, issuer.scopeJobs, issuer.scopeStorage);
			g.add(gr);
		}
		return g;
	}

	/**
	 * Whether an only list allows the permission. An empty list allows everything; an entry ending in "."
	 * allows every permission starting with it.
	 */
	public static boolean onlyAllows(String only, String permission) {
		java.util.Vector v = onlyEntries(only);
		// An empty list allows everything, even a null permission. Example: "files." allows
		// files.read, but "files" only matches exactly "files".
		if (v.size() == 0) return true;
		if (permission == null) return false;
		for (int x = 0; x < v.size(); x++) {
			String entry = v.elementAt(x).toString();
			if (permission.equals(entry)) return true;
			if (entry.endsWith(".") && permission.startsWith(entry)) return true;
		}
		return false;
	}

	/** The entries of an only list, split on line breaks and commas, trimmed and without duplicates. */
	static java.util.Vector onlyEntries(String only) {
		java.util.Vector v = new java.util.Vector();
		if (only == null) return v;
		// CRLF is turned into LF before a lone CR, so a CRLF gives one break, not two. Example:
		// "a, b\r\nb" gives [a, b].
		String[] p = only.replace("\r\n", "\n").replace('\r', '\n').replace(',', '\n').split("\n");
		for (int x = 0; x < p.length; x++) {
			String s = p[x].trim();
			if (!s.equals("") && !v.contains(s)) v.addElement(s);
		}
		return v;
	}

	/** a token safe to show (never the hash) and labelled with whether it may live forever */
	public static Properties publicView(Properties t) {
		Properties p = (Properties) com.branevik.client.Common.CLONE(t);
		p.remove("hash");
		long exp = parseLong(p.getProperty("expires", "0"), 0);
		p.put("never_expires", String.valueOf(exp == 0));
		// 30 days is 2,592,000,000 ms, measured from created.
		p.put("long_lived", String.valueOf(exp == 0 || exp - parseLong(p.getProperty("created", "0"), 0) > 30L * 24 * 60 * 60000));
		// refusal is asked without a client address, so a token limited by ips always comes back
		// as "token not allowed from null"; that answer is shown as active, and every other
		// refusal becomes the state.
		p.put("state", refusal(t, null) == null ? "active" : refusal(t, null).equals("token not allowed from null") ? "active" : refusal(t, null));
		return p;
	}

	/**
	 * A null issuerId lists every token.
	 */
	public static synchronized java.util.Vector list(String issuerId) {
		java.util.Vector out = new java.util.Vector();
		java.util.Vector v = tokens();
		for (int x = 0; x < v.size(); x++) {
			Properties t = (Properties) v.elementAt(x);
			if (issuerId == null || t.getProperty("issuer_id", "").equals(issuerId)) out.addElement(publicView(t));
		}
		return out;
	}

	public static synchronized String revoke(String id, String by) {
		Properties t = find(id);
		if (t == null) return "no such token: " + id;
		// Revoking again is not an error and leaves the first revocation details and the file
		// unchanged.
		if (t.getProperty("revoked", "false").equals("true")) return null;
		t.put("revoked", "true");
		t.put("revoked_by", by);
		t.put("revoked_time", String.valueOf(System.currentTimeMillis()));
		store();
		return null;
	}

	/** Revokes the OAuth tokens issued under the given connection. */
	public static synchronized int revokeByGrant(String grantId, String by) {
		// A blank id would match every token whose oauth_grant is empty, so it revokes nothing
		// instead.
		if (grantId == null || grantId.trim().equals("")) return 0;
		return revokeMatching("oauth_grant", grantId, false, by, "connection " + grantId,
				"its connection ended");
	}

	/** Revokes every OAuth token issued to the given client. */
	public static synchronized int revokeByClient(String clientId, String by) {
		// A blank client id revokes nothing, for the same reason as revokeByGrant.
		if (clientId == null || clientId.trim().equals("")) return 0;
		return revokeMatching("oauth_client", clientId, false, by, "client " + clientId,
				"their client was changed, switched off or deleted");
	}

	/** Revokes every OAuth token, or only those of outside (https://) clients. */
	public static synchronized int revokeOAuth(boolean outsideOnly, String by) {
		return revokeOAuth(outsideOnly, by, null);
	}

	/** Revokes every OAuth token, or only those of outside (https://) clients. */
	public static synchronized int revokeOAuth(boolean outsideOnly, String by, String reason) {
		if (outsideOnly)
			return revokeMatching(null, null, true, by, "the tokens of outside clients",
					reason == null ? "outside clients were switched off" : reason);
		return revokeMatching(null, null, false, by, "every OAuth token",
				reason == null ? "OAuth for the API was switched off" : reason);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static synchronized int revokeMatching(String field, String value, boolean outsideOnly, String by,
			String what, String why) {
		if (by == null) by = "";
		long now = System.currentTimeMillis();
		java.util.Vector v = tokens();
		int n = 0;
		for (int x = 0; x < v.size(); x++) {
			Properties t = (Properties) v.elementAt(x);
			String client = t.getProperty("oauth_client", "");
			if (client.equals("")) continue; // not an OAuth token
			if (outsideOnly && !client.startsWith("https://")) continue;
			if (field != null && !t.getProperty(field, "").equals(value)) continue;
			// Tokens that are already revoked keep their first revoked_by and revoked_time.
			if (t.getProperty("revoked", "false").equals("true")) continue;
			t.put("revoked", "true");
			t.put("revoked_by", by);
			t.put("revoked_time", String.valueOf(now));
			n++;
		}
		if (n > 0) {
			store();
			AuditLog.write("token.revoke", by, "", what, "allowed", n + (n == 1 ? " token" : " tokens")
					+ " ended: " + why, "");
		}
		return n;
	}

	/**
	 * Drops tokens that expired more than 30 days ago, or were revoked more than 30 days ago and have
	 * expired. OAuth tokens are dropped an hour after they expire.
	 */
	public static synchronized void purge() {
		// 30 days is 2,592,000,000 ms.
		long cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
		long oauthCutoff = System.currentTimeMillis() - 60L * 60 * 1000;
		java.util.Vector v = tokens();
		boolean changed = false;
		// The loop runs backwards so that removing an element does not skip the next one.
		for (int x = v.size() - 1; x >= 0; x--) {
			Properties t = (Properties) v.elementAt(x);
			long exp = parseLong(t.getProperty("expires", "0"), 0);
			long rev = parseLong(t.getProperty("revoked_time", "0"), 0);
			boolean gone;
			// A revoked token that never expires (expires 0) is kept. A revoked OAuth token stays
			// until an hour after it expires.
			if (t.getProperty("oauth_client", "").equals(""))
				gone = (exp > 0 && exp < cutoff)
						|| (rev > 0 && rev < cutoff && exp > 0 && exp < System.currentTimeMillis());
			else
				gone = exp > 0 && exp < oauthCutoff;
			if (gone) { v.removeElementAt(x); changed = true; }
		}
		if (changed) store();
	}

	/**
	 * Writes the whole store and replicates it to the other servers.
	 */
	static void store() {
		store(true);
	}

	static synchronized void store(boolean replicate) {
		Properties p = data();
		// The existing file could not be read, so it is left as it is.
		if (p != data) {
			branevik.handlers.Log.log("SERVER", 0, "RBAC: " + FILE + " not written: the current file could not be read");
			return;
		}
		p.put("version", "1");
		try {
			String path = path();
			// The new file is written beside the current one, which is moved to .old before .new
			// is renamed in. If a rename fails, the error is logged and not thrown.
			new java.io.File(path + ".new").delete();
			branevik.handlers.Common.writeXMLObject(path + ".new", p, "rbac_tokens");
			java.io.File f = new java.io.File(path);
			new java.io.File(path + ".old").delete();
			if (f.exists() && !f.renameTo(new java.io.File(path + ".old")))
				throw new Exception("could not move the old " + FILE + " aside");
			if (!new java.io.File(path + ".new").renameTo(f))
				throw new Exception("could not put the new " + FILE + " in place");
			new java.io.File(path + ".old").delete();
		} catch (Exception e) {
			branevik.handlers.Log.log("SERVER", 0, "RBAC: " + FILE + " not written: " + e);
		}
		// Replication runs even when the write above failed. validate and receive pass false, so
		// taking in a copy does not send it out again.
		if (replicate) branevik.handlers.SharedSessionReplicated.send(
				branevik.handlers.Common.makeBoundary(), "branevik.rbac.tokens", "info",
				com.branevik.client.Common.CLONE(p));
	}

	/**
	 * Takes in a replicated copy of the store: unknown tokens are added, known ones are merged. The result
	 * is written without being replicated again. Anything that is not a store is ignored.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static synchronized void receive(Object o) {
		// Tokens missing from the incoming copy are left in place here; removals do not travel by
		// this path.
		if (!(o instanceof Properties) || !(((Properties) o).get("tokens") instanceof java.util.Vector)) return;
		java.util.Vector there = (java.util.Vector) ((Properties) o).get("tokens");
		java.util.HashMap byId = index(tokens());
		boolean changed = false;
		for (int x = 0; x < there.size(); x++) {
			if (!(there.elementAt(x) instanceof Properties)) continue;
			Properties t = (Properties) there.elementAt(x);
			if (t.getProperty("id", "").equals("")) continue;
			Properties here = (Properties) byId.get(t.getProperty("id"));
			if (here == null) {
				Properties copy = (Properties) com.branevik.client.Common.CLONE(t);
				if (copy == null) copy = (Properties) t.clone();
				tokens().addElement(copy);
				// The new record is indexed at once, so a repeated id later in the same incoming
				// copy is merged into it rather than added twice.
				byId.put(t.getProperty("id"), copy);
				changed = true;
			} else if (merge(here, t)) changed = true;
		}
		if (changed) store(false);
	}

	/** The records by id; where an id appears twice, the first record is kept. */
	public static java.util.HashMap index(java.util.Vector records) {
		java.util.HashMap byId = new java.util.HashMap();
		for (int x = 0; x < records.size(); x++) {
			Properties r = (Properties) records.elementAt(x);
			// Where an id appears twice the first record is kept; records without an id share the
			// key "".
			if (!byId.containsKey(r.getProperty("id", ""))) byId.put(r.getProperty("id", ""), r);
		}
		return byId;
	}

	/**
	 * Merges a replicated copy of a token into the local one. A revocation is taken when the other copy is
	 * revoked and this one is not, or the other ended first; uses and last_used only grow. Returns whether
	 * anything changed.
	 */
	static boolean merge(Properties here, Properties there) {
		boolean changed = false;
		// A revocation only ever spreads, and is never undone. When both copies are revoked,
		// endsFirst chooses the same revoked_by and revoked_time on every server, so the copies
		// converge whichever order updates arrive in.
		if (ended(there) && (!ended(here) || endsFirst(there, here))) {
			changed |= setField(here, "revoked", "true");
			changed |= takeField(here, there, "revoked_by");
			changed |= takeField(here, there, "revoked_time");
		}
		if (parseLong(there.getProperty("uses", "0"), 0) > parseLong(here.getProperty("uses", "0"), 0))
			changed |= takeField(here, there, "uses");
		if (parseLong(there.getProperty("last_used", "0"), 0) > parseLong(here.getProperty("last_used", "0"), 0))
			changed |= takeField(here, there, "last_used");
		return changed;
	}

	/** Whether a was revoked before b: earlier revoked_time first, ties broken by revoked_by, then revoked_why. */
	public static boolean endsFirst(Properties a, Properties b) {
		long ta = parseLong(a.getProperty("revoked_time", ""), 0);
		long tb = parseLong(b.getProperty("revoked_time", ""), 0);
		// a missing time sorts last
		if (ta <= 0) ta = Long.MAX_VALUE;
		if (tb <= 0) tb = Long.MAX_VALUE;
		if (ta != tb) return ta < tb;
		int by = a.getProperty("revoked_by", "").compareTo(b.getProperty("revoked_by", ""));
		if (by != 0) return by < 0;
		return a.getProperty("revoked_why", "").compareTo(b.getProperty("revoked_why", "")) < 0;
	}

	static boolean ended(Properties r) {
		return r.getProperty("revoked", "false").equals("true");
	}

	/** Copies a field from the other copy, removing it here when the other copy lacks it. Returns whether this copy changed. */
	public static boolean takeField(Properties here, Properties there, String key) {
		Object v = there.get(key);
		// A field missing from the other copy is removed here.
		if (v == null) return here.remove(key) != null;
		return setField(here, key, v);
	}

	public static boolean setField(Properties here, String key, Object value) {
		// value must not be null.
		if (value.equals(here.get(key))) return false;
		here.put(key, value);
		return true;
	}
}
