/*
 * Serves the gateway's administrative and portal screens: handle checks that the caller is signed
 * in, builds a Principal from the session and passes a command name to run, which checks an Authz
 * permission and then reads or rewrites gateway settings, app records, user grants or live app
 * sessions. Every reply is a JSON object with ok true, or with ok false plus an error code and a
 * message. A Refused becomes access_denied, and any other exception is logged and becomes failed.
 * App records live as a Vector of Properties under gateway_apps in ServerStatus.server_settings.
 * Each change to that list here builds a new Vector while holding the Gateway class lock, installs
 * it, then calls save_server_settings.
 */
package branevik.gateway;

import com.branevik.client.CertPinStore;
import com.branevik.client.VRL;
import com.branevik.rbac.Decision;
import com.branevik.rbac.EndpointPolicy;
import com.branevik.rbac.Target;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.cluster.Cluster;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.Authz;
import branevik.rbac.Principal;
import branevik.rbac.RbacServer;
import branevik.server.GatewayOidc;
import branevik.server.GatewayRelay;
import branevik.server.GatewaySaml;
import branevik.server.ServerStatus;
import branevik.tls.TlsCertificates;
import branevik.tls.TlsEntries;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JSON commands behind the gateway's screens.
 */
public class GatewayCommands
{
	/**
	 * The names that handles accepts, matched without regard to case; run handles each of these
	 * twenty and refuses any other name.
	 */
	static final String[] COMMANDS = {"gatewayOverview", "gatewayAppSave", "gatewayAppDelete",
	    "gatewaySettingsSave", "gatewayPortalSave", "gatewaySessions", "gatewaySessionEnd",
	    "gatewayLog", "gatewayUserApps", "gatewayGrantSave", "gatewayMyApps", "gatewayAppTest",
	    "gatewayIdentity", "gatewayIdentitySave", "gatewayKeyRotate", "gatewayStats",
	    "gatewayOidcSecret", "gatewaySamlImport", "gatewayBasicSave", "gatewayReport"};

	/**
	 * True when c is one of COMMANDS, ignoring case; a null c gives false because
	 * equalsIgnoreCase(null) is false.
	 */
	public static boolean handles(String c)
	{
		for(int x = 0;x < COMMANDS.length;x++)
			if(COMMANDS[x].equalsIgnoreCase(c))
				return true;
		return false;
	}

	/** The commands that change nothing. */
	public static boolean readOnly(String c)
	{
		// Eight of the twenty commands, all of them listings or reports; gatewayAppTest is not
		// among them, and it records its result in lastTests.
		return c.equalsIgnoreCase("gatewayOverview") || c.equalsIgnoreCase("gatewaySessions") ||
		    c.equalsIgnoreCase("gatewayLog") || c.equalsIgnoreCase("gatewayUserApps") ||
		    c.equalsIgnoreCase("gatewayMyApps") || c.equalsIgnoreCase("gatewayIdentity") ||
		    c.equalsIgnoreCase("gatewayStats") || c.equalsIgnoreCase("gatewayReport");
	}

	/**
	 * Carries a message meant for the user; handle turns it into an access_denied reply without
	 * logging it, so validation refusals get the same code as permission refusals.
	 */
	static class Refused extends Exception
	{
		Refused(String m)
		{
			super(m);
		}
	}

	static void require(Principal p, String perm, Target t) throws Refused
	{
		// t is null for permissions checked gateway-wide, and a user Target where the action
		// concerns one user.
		Decision d = Authz.can(p, perm, t);
		if(!d.allowed)
			throw new Refused("Access denied (" + d.reason + ")");
	}

	/* ---- the web interface's entry ---- */

	public static String handle(String command, Properties request, SessionCrush s)
	{
		try
		{
			// Checked before Principal.forSession, so a missing session or a missing user never
			// reaches it; a signed-out caller gets access_denied.
			if(s == null || s.user == null || !s.uiBG("user_logged_in"))
				throw new Refused("Sign in first.");
			Principal p = Principal.forSession(s);
			return run(command, request, s, p).toJSONString();
		}
		catch(Refused e)
		{
			return error("access_denied", e.getMessage());
		}
		catch(Exception e)
		{
			// Only unexpected exceptions are logged; Refused is the normal path for user errors.
			Log.log("SERVER", 1, e);
			// Falls back to toString so that an exception without a message, such as a
			// NullPointerException, still names what it was.
			return error("failed", e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	/**
	 * Builds the failure shape, for example {"ok":false,"error":"failed","message":"..."};
	 * successful replies start from ok() and have fields added.
	 */
	public static String error(String code, String message)
	{
		JSONObject o = new JSONObject();
		o.put("ok", Boolean.FALSE);
		o.put("error", code);
		o.put("message", message);
		return o.toJSONString();
	}

	static JSONObject ok()
	{
		JSONObject o = new JSONObject();
		o.put("ok", Boolean.TRUE);
		return o;
	}

	static String param(Properties request, String key)
	{
		// A missing key gives "", so callers test for "" rather than null; the value is
		// URL-decoded first and then trimmed.
		return Common.url_decode(request.getProperty(key, "")).trim();
	}

	static JSONObject run(String c, Properties request, SessionCrush s, Principal p) throws Exception
	{
		// Read once here for the audit entries written by the commands that change things.
		String ip = s.uiSG("user_ip");
		String by = s.uiSG("user_name");

		/* My Apps is for every signed-in user; on a DMZ instance it is relayed. */
		if(c.equalsIgnoreCase("gatewayMyApps"))
		{
			// s.active() is called on this path only, before the list is built; no permission is
			// checked.
			s.active();
			return myApps(s, p);
		}

		if(c.equalsIgnoreCase("gatewayOverview"))
		{
			// Each branch checks its own permission before it does anything; a null Target means a
			// gateway-wide permission.
			require(p, "gateway.app.view", null);
			return overview();
		}
		if(c.equalsIgnoreCase("gatewayAppSave"))
		{
			require(p, "gateway.app.edit", null);
			return saveApp(p, param(request, "app"), param(request, "original_id"), by, ip);
		}
		if(c.equalsIgnoreCase("gatewayAppDelete"))
		{
			require(p, "gateway.app.edit", null);
			return deleteApp(param(request, "id"), by, ip);
		}
		if(c.equalsIgnoreCase("gatewaySettingsSave"))
		{
			require(p, "gateway.app.edit", null);
			String login = param(request, "login_url");
			while(login.endsWith("/"))
				login = login.substring(0, login.length() - 1);
			// The pattern allows only a scheme and an authority. A path, query, fragment, user
			// info or whitespace fails, a port such as :8443 passes, and an empty value is stored
			// as it is.
			if(!login.equals("") && !login.toLowerCase().matches("https?://[^/\\s?#@]+"))
				throw new Refused("The sign-in address is the scheme and host where users sign in, such as https://files.example.com.");
			String max = param(request, "max_connections_per_session");
			// One to five digits, so 0 to 99999. An empty value leaves the stored limit unchanged,
			// while an empty sign-in address still overwrites the stored one.
			if(!max.equals("") && !max.matches("[0-9]{1,5}"))
				throw new Refused("The connection limit is a number.");
			ServerStatus.server_settings.put("gateway_login_url", login);
			if(!max.equals(""))
				ServerStatus.server_settings.put("gateway_max_connections_per_session", max);
			// The settings map is changed in memory first and then written out; the audit entry
			// follows the save.
			ServerStatus.thisObj.save_server_settings(false);
			Gateway.audit("change", by, "", ip, "sign-in address " + login);
			return ok();
		}
		if(c.equalsIgnoreCase("gatewayPortalSave"))
		{
			require(p, "gateway.portal.edit", null);
			String title = param(request, "portal_title");
			String text = param(request, "portal_text");
			// The lengths are checked after URL-decoding and trimming.
			if(title.length() > 80 || text.length() > 2000)
				throw new Refused("The title is at most 80 characters and the text at most 2000.");
			ServerStatus.server_settings.put("gateway_portal_title", title);
			ServerStatus.server_settings.put("gateway_portal_text", text);
			ServerStatus.server_settings.put("gateway_portal_files_tile",
			    param(request, "portal_files_tile").equals("false") ? "false" : "true");
			ServerStatus.thisObj.save_server_settings(false);
			Gateway.audit("change", by, "", ip, "portal");
			return ok();
		}
		if(c.equalsIgnoreCase("gatewaySessions"))
		{
			require(p, "gateway.sessions.view", null);
			return sessions(param(request, "app"), param(request, "user"));
		}
		if(c.equalsIgnoreCase("gatewaySessionEnd"))
		{
			/* ids, not keys, cross the wire */
			String id = param(request, "id");
			// An id is the 16-hex-digit hash that gatewaySessions handed out. Every session whose
			// key hashes to it is ended, each after its own permission check against that
			// session's user.
			int ended = 0;
			Vector all = GatewaySessions.all();
			for(int x = 0; x < all.size(); x++)
			{
				GatewaySessions.AppSession a = (GatewaySessions.AppSession) all.elementAt(x);
				if(hash(a.key).equals(id))
				{
					// Checked per session because the Target is that session's user; when nothing
					// matches, no permission is checked and ended is 0.
					require(p, "gateway.sessions.end", userTarget(a));
					GatewaySessions.end(a.key);
					// The audit entry names the session's user, app and address, with the acting
					// administrator in its text.
					Gateway.audit("end", a.user, a.app, a.ip, "ended by " + by);
					ended++;
				}
			}
			JSONObject o = ok();
			o.put("ended", ended);
			return o;
		}
		if(c.equalsIgnoreCase("gatewayLog"))
		{
			require(p, "gateway.log.view", null);
			JSONObject o = ok();
			JSONArray rows = new JSONArray();
			Vector v = Gateway.recentAudit();
			// Walked from the last element to the first, so the rows come out in the reverse of
			// recentAudit's order.
			for(int x = v.size() - 1; x >= 0; x--)
				rows.add(json((Properties) v.elementAt(x)));
			o.put("rows", rows);
			return o;
		}
		if(c.equalsIgnoreCase("gatewayUserApps"))
		{
			String conn = param(request, "serverGroup");
			String user = param(request, "username");
			// The parameters are read first, but nothing is looked up until the permission check
			// passes.
			require(p, "gateway.app.view", null);
			return userApps(conn, user);
		}
		if(c.equalsIgnoreCase("gatewayGrantSave"))
		{
			/* saveGrant checks the permission for this user itself */
			return saveGrant(p, param(request, "serverGroup"), param(request, "username"),
			    param(request, "apps"), by, ip);
		}
		if(c.equalsIgnoreCase("gatewayAppTest"))
		{
			/* test the app as it is being edited (a record) or as saved */
			GatewayApp app;
			String text = param(request, "app");
			// A non-empty app parameter means the unsaved form is tested, which needs edit
			// permission; otherwise the saved app named by id is tested and view permission is
			// enough.
			if(!text.equals(""))
			{
				require(p, "gateway.app.edit", null);
				/* marked exactly as a save of this app would be */
				Properties rec = record(text);
				// This matches saveApp, so invalid() judges the record as a save would; the form
				// cannot set this field itself because record does not copy saved_by_root.
				rec.put("saved_by_root", p.isRoot() ? "true" : "false");
				app = new GatewayApp(rec);
				// invalid returns null when the record is acceptable, or otherwise the text to
				// show.
				String why = app.invalid();
				if(why != null)
					throw new Refused(why);
			}
			else
			{
				require(p, "gateway.app.view", null);
				// App ids are compared in lower case here and in the other lookups.
				app = Gateway.app(param(request, "id").toLowerCase());
				if(app == null)
					throw new Refused("There is no app " + param(request, "id") + ".");
			}
			return test(app);
		}
		if(c.equalsIgnoreCase("gatewayIdentity"))
		{
			require(p, "gateway.app.view", null);
			JSONObject o = ok();
			// Both describe maps are merged into one reply; a key present in both ends up with the
			// SAML value.
			o.putAll(GatewayKeys.describe());
			o.putAll(GatewaySaml.describe());
			return o;
		}
		if(c.equalsIgnoreCase("gatewayIdentitySave"))
		{
			require(p, "gateway.identity.edit", null);
			String issuer = param(request, "issuer");
			// Empty is allowed, and the audit entry then records that the sign-in address is used.
			if(issuer.length() > 200 || !issuer.matches("[^\\s]*"))
				throw new Refused("The issuer is a name or address of at most 200 characters, without spaces.");
			ServerStatus.server_settings.put("gateway_issuer", issuer);
			String samlOn = param(request, "saml_enabled");
			// The SAML fields change only when saml_enabled is exactly true or false, so a form
			// without that field leaves SAML as it was.
			if(samlOn.equals("true") || samlOn.equals("false"))
			{
				String cert = param(request, "saml_cert");
				String entity = param(request, "saml_entity_id");
				if(!cert.equals(""))
				{
					try
					{
						// Called only to test that the named certificate resolves; its result is
						// not used.
						TlsEntries.keyEntry(cert);
					}
					catch(Exception e)
					{
						throw new Refused("The SAML signing certificate cannot be used: " + e.getMessage());
					}
				}
				// Turning SAML off stores whatever certificate and entity id were sent, including
				// empty ones.
				if(samlOn.equals("true") && cert.equals(""))
					throw new Refused("Pick the certificate that signs SAML assertions.");
				// Up to 1024 characters, with no whitespace, angle brackets or double quotes; an
				// empty value passes.
				if(entity.length() > 1024 || !entity.matches("[^\\s<>\"]*"))
					throw new Refused("The entity id is a name or address without spaces.");
				ServerStatus.server_settings.put("gateway_saml_enabled", samlOn);
				ServerStatus.server_settings.put("gateway_saml_cert", cert);
				ServerStatus.server_settings.put("gateway_saml_entity_id", entity);
				Gateway.audit("change", by, "", ip, "SAML identity provider "
				    + (samlOn.equals("true") ? "on" : "off") + ", certificate " + cert);
			}
			String oidc = param(request, "oidc_enabled");
			// As with SAML, the OpenID Connect setting changes only on an exact true or false.
			if(oidc.equals("true") || oidc.equals("false"))
			{
				ServerStatus.server_settings.put("gateway_oidc_enabled", oidc);
				Gateway.audit("change", by, "", ip, "OpenID Connect provider " + (oidc.equals("true") ? "on" : "off"));
			}
			// One save covers the issuer, SAML and OpenID Connect changes, and each part gets its
			// own audit entry.
			ServerStatus.thisObj.save_server_settings(false);
			Gateway.audit("change", by, "", ip, "assertion issuer " + (issuer.equals("") ? "(the sign-in address)" : issuer));
			JSONObject o = ok();
			o.putAll(GatewayKeys.describe());
			o.putAll(GatewaySaml.describe());
			return o;
		}
		if(c.equalsIgnoreCase("gatewayOidcSecret"))
		{
			/* the secret is shown once; only its hash is kept */
			require(p, "gateway.identity.edit", null);
			String id = param(request, "id").toLowerCase();
			// pair[0] is the secret returned to the caller once; pair[1] is what the record keeps
			// under oidc_secret_sha256.
			String[] pair = GatewayOidc.newSecret();
			// The same lock guards every rewrite of gateway_apps in this class, so two concurrent
			// edits cannot both start from the old list and lose each other's change.
			synchronized(Gateway.class)
			{
				// A missing setting, or one that is not a Vector, is treated as an empty list,
				// which makes every id unknown.
				Vector stored = ServerStatus.server_settings.get("gateway_apps") instanceof Vector ? (Vector) ServerStatus.server_settings.get("gateway_apps") : new Vector();
				Vector next = new Vector();
				boolean found = false;
				for(int x = 0; x < stored.size(); x++)
				{
					// Elements that are not Properties are dropped from the rewritten list.
					if(!(stored.elementAt(x) instanceof Properties))
						continue;
					Properties rec = (Properties) stored.elementAt(x);
					if(rec.getProperty("id", "").equalsIgnoreCase(id))
					{
						// The stored record is cloned and only the clone is changed, so the
						// Properties in the old Vector is never modified; the whole list is then
						// replaced.
						rec = (Properties) rec.clone();
						rec.put("oidc_secret_sha256", pair[1]);
						found = true;
					}
					next.addElement(rec);
				}
				if(!found)
					throw new Refused("There is no app " + id + ".");
				ServerStatus.server_settings.put("gateway_apps", next);
				ServerStatus.thisObj.save_server_settings(false);
			}
			Gateway.audit("change", by, id, ip, "new OpenID Connect client secret");
			JSONObject o = ok();
			o.put("client_id", id);
			// The plain secret appears only in this reply; the audit entry does not include it.
			o.put("client_secret", pair[0]);
			return o;
		}
		if(c.equalsIgnoreCase("gatewaySamlImport"))
		{
			/* read the endpoints off a service provider's metadata; a closed
			   address may be fetched only by a full administrator */
			require(p, "gateway.app.edit", null);
			String xml = param(request, "xml");
			String url = param(request, "url");
			byte[] data;
			// A URL takes precedence over pasted xml when both are sent.
			if(!url.equals(""))
			{
				// Only the scheme is checked here; new URL can still throw on a malformed address,
				// which produces a failed reply.
				if(!url.toLowerCase().matches("https?://[^\\s]+"))
					throw new Refused("The metadata address must be an http or https address.");
				URL u = new URL(url);
				if(!p.isRoot())
				{
					// closedAddress returns a description of why the host is closed, or null; a
					// root principal skips this check.
					String closed = EndpointPolicy.closedAddress(u.getHost());
					if(closed != null)
						throw new Refused("Only a full administrator may fetch metadata from there: " + closed + ".");
				}
				HttpURLConnection h = (HttpURLConnection) u.openConnection();
				/* the pinned certificate applies to everyone, full administrators too */
				CertPinStore.pinHttps(h, "saml");
				// With redirects off, a 3xx answer is not followed and is refused by the 200 check
				// below, so the host read from is always the one checked above.
				h.setInstanceFollowRedirects(false);
				h.setConnectTimeout(10000);
				h.setReadTimeout(10000);
				// Any status other than 200, redirects included, is refused with the status in the
				// message.
				if(h.getResponseCode() != 200)
					throw new Refused("The metadata address answered " + h.getResponseCode() + ".");
				InputStream in = h.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				int n;
				try
				{
					// The loop stops at end of stream (-1), and also when a read returns 0 bytes.
					while((n = in.read(b)) > 0)
					{
						out.write(b, 0, n);
						// Checked after each write, so up to 262144 + 8191 bytes can be buffered
						// before the refusal; with full 8192-byte reads, a 300000-byte body is
						// refused on the 33rd read, at 270336 bytes.
						if(out.size() > 262144)
							throw new Refused("The metadata is larger than 256 KB.");
					}
				}
				finally
				{
					// Closes the stream whether the copy ends normally or with the size refusal.
					in.close();
				}
				data = out.toByteArray();
			}
			else
				data = xml.getBytes("UTF8");
			JSONObject o = ok();
			try
			{
				o.put("fields", GatewaySaml.readMetadata(data));
			}
			catch(Exception e)
			{
				// Parse errors become a Refused, so the reader's message reaches the screen
				// instead of the log.
				throw new Refused("The metadata cannot be read: " + e.getMessage());
			}
			return o;
		}
		if(c.equalsIgnoreCase("gatewayBasicSave"))
		{
			/* an optional per-app HTTP Basic account; the password is stored encoded */
			require(p, "gateway.identity.edit", null);
			String id = param(request, "id").toLowerCase();
			String user = param(request, "user");
			String pass = param(request, "password");
			// Basic credentials join the user and password with a colon, so a colon cannot appear
			// in the name; Gateway.clean must also leave the name unchanged. An empty name passes.
			if(user.indexOf(':') >= 0 || user.length() > 200 || !Gateway.clean(user).equals(user))
				throw new Refused("The user name may not hold a colon or control characters.");
			synchronized(Gateway.class)
			{
				Vector stored = ServerStatus.server_settings.get("gateway_apps") instanceof Vector ? (Vector) ServerStatus.server_settings.get("gateway_apps") : new Vector();
				Vector next = new Vector();
				boolean found = false;
				for(int x = 0; x < stored.size(); x++)
				{
					if(!(stored.elementAt(x) instanceof Properties))
						continue;
					Properties rec = (Properties) stored.elementAt(x);
					if(rec.getProperty("id", "").equalsIgnoreCase(id))
					{
						rec = (Properties) rec.clone();
						rec.put("basic_user", user);
						// An empty user removes the login and blanks the password. A new user name
						// sent with an empty password keeps the stored password.
						if(user.equals(""))
							rec.put("basic_password", "");
						else if(!pass.equals(""))
							rec.put("basic_password", ServerStatus.thisObj.common_code.encode_pass(pass, "DES", ""));
						found = true;
					}
					next.addElement(rec);
				}
				if(!found)
					throw new Refused("There is no app " + id + ".");
				ServerStatus.server_settings.put("gateway_apps", next);
				ServerStatus.thisObj.save_server_settings(false);
			}
			Gateway.audit("change", by, id, ip, user.equals("") ? "Basic login removed" : "Basic login set for " + user);
			return ok();
		}
		if(c.equalsIgnoreCase("gatewayReport"))
		{
			require(p, "gateway.log.view", null);
			JSONObject o = ok();
			try
			{
				// The app id is lower-cased to match how ids are stored; from, to and user are
				// passed through unchanged.
				o.putAll(GatewayReport.run(param(request, "from"), param(request, "to"),
				    param(request, "app").toLowerCase(), param(request, "user")));
			}
			catch(Exception e)
			{
				// Any report error becomes a Refused, so its message is shown to the user rather
				// than logged.
				throw new Refused(e.getMessage());
			}
			return o;
		}
		if(c.equalsIgnoreCase("gatewayKeyRotate"))
		{
			require(p, "gateway.identity.edit", null);
			// rotate receives the acting user's name; the reply describes the keys as they are
			// after rotation.
			GatewayKeys.rotate(by);
			JSONObject o = ok();
			o.putAll(GatewayKeys.describe());
			o.putAll(GatewaySaml.describe());
			return o;
		}
		if(c.equalsIgnoreCase("gatewayStats"))
		{
			require(p, "gateway.app.view", null);
			JSONObject o = ok();
			o.put("card", GatewayStats.card());
			// Whether the gateway is licensed is reported next to the card.
			o.put("licensed", Gateway.licensed());
			return o;
		}
		// Reached by any name other than the twenty handled above.
		throw new Refused("unknown command " + c);
	}

	/**
	 * A user Target for the session's owner; when the server session can no longer be found, the
	 * connection group is "".
	 */
	static Target userTarget(GatewaySessions.AppSession a)
	{
		SessionCrush s = GatewaySessions.crushSession(a.sid);
		return Target.user(s == null ? "" : RbacServer.connOf(s), a.user);
	}

	/** truncated SHA-256 hex of the session key, so the key itself never
	   crosses the wire */
	static String hash(String key)
	{
		try
		{
			// Only the first 8 of the 32 digest bytes are kept, giving 16 hex digits; & 0xff keeps
			// a negative byte from printing as more than two digits.
			byte[] h = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF8"));
			StringBuffer sb = new StringBuffer();
			for(int x = 0; x < 8; x++)
				sb.append(String.format("%02x", h[x] & 0xff));
			return sb.toString();
		}
		catch(Exception e)
		{
			// Returns "" when hashing throws, for example on a null key.
			return "";
		}
	}

	/** the string values of a record, as JSON */
	static JSONObject json(Properties p)
	{
		// Values that are not strings, such as Vectors kept in a record, are left out; keys become
		// strings.
		JSONObject o = new JSONObject();
		for(Object k : p.keySet())
		{
			Object v = p.get(k);
			if(v instanceof String)
				o.put(k.toString(), v);
		}
		return o;
	}

	static JSONObject appJson(GatewayApp a)
	{
		// Starts from every string field of the stored record, then sets the computed fields, so
		// id, name and public_url come from GatewayApp rather than from the raw text.
		JSONObject o = json(a.raw);
		o.put("id", a.id);
		o.put("name", a.name);
		o.put("public_url", a.publicUrl());
		// Counts live sessions by exact app id; this walks every session for each app, so overview
		// does work in proportion to apps times sessions.
		int n = 0;
		Vector all = GatewaySessions.all();
		for(int x = 0; x < all.size(); x++)
			if(((GatewaySessions.AppSession) all.elementAt(x)).app.equals(a.id))
				n++;
		o.put("sessions", n);
		JSONArray ups = new JSONArray();
		// One state entry per configured upstream, in the configured order.
		for(int x = 0; x < a.upstreams.size(); x++)
			ups.add(GatewayUpstream.describe(a, a.upstreams.elementAt(x).toString()));
		o.put("upstream_states", ups);
		JSONObject t = lastTests.get(a.id);
		if(t != null)
			o.put("last_test", t);
		// The removals come after the copy so that these stored fields never reach a screen;
		// basic_user is not removed and is shown.
		o.remove("saved_by_root"); /* internal */
		/* whether secrets are set is shown, the secrets are not */
		o.put("oidc_has_secret", !a.oidcSecretHash.equals(""));
		o.put("basic_has_password", !a.basicPassword.equals(""));
		o.remove("basic_password"); /* the ciphertext never leaves */
		o.remove("oidc_secret_sha256");
		return o;
	}

	/** remembered so a card can show how it last fared, and how long ago */
	static final ConcurrentHashMap<String, JSONObject> lastTests = new ConcurrentHashMap<>();

	/** probe the app from here, from the cluster peers and from the DMZ */
	static JSONObject test(GatewayApp app)
	{
		// Three probes run one after another: this node through probeAll, the cluster peers from
		// the raw record, and the DMZ; each result list goes into the reply unchanged.
		JSONObject o = ok();
		JSONObject here = new JSONObject();
		here.put("node", Cluster.name());
		JSONArray mine = GatewayCluster.probeAll(app);
		here.put("results", mine);
		o.put("here", here);
		JSONArray peers = GatewayCluster.probePeers(app.raw);
		o.put("peers", peers);
		JSONArray dmz = GatewayCluster.dmzReach(app);
		o.put("dmz", dmz);
		/* reached: every result here and at every peer reached the upstream;
		   a peer without results counts as not reached.  The DMZ is reported apart. */
		boolean reached = true;
		// Any result here whose reached is not exactly Boolean.TRUE clears the flag, so a missing
		// value or a string "true" counts as not reached.
		for(int x = 0; x < mine.size(); x++)
			if(!Boolean.TRUE.equals(((JSONObject) mine.get(x)).get("reached")))
				reached = false;
		for(int x = 0; x < peers.size(); x++)
		{
			JSONObject peer = (JSONObject) peers.get(x);
			// A peer reply with no results array clears reached as well.
			JSONArray r = (JSONArray) peer.get("results");
			if(r == null)
				reached = false;
			for(int y = 0; r != null && y < r.size(); y++)
				if(!Boolean.TRUE.equals(((Map) r.get(y)).get("reached")))
					reached = false;
		}
		boolean dmzReached = false, dmzUnknown = false;
		// Example: DMZ rows {reached:false, error:...} and {reached:true} give dmz_reached true
		// and dmz_unknown true; the DMZ never affects reached.
		for(int x = 0; x < dmz.size(); x++)
		{
			JSONObject d = (JSONObject) dmz.get(x);
			if(Boolean.TRUE.equals(d.get("reached")))
				dmzReached = true;
			if(d.get("error") != null)
				dmzUnknown = true;
		}
		JSONObject summary = new JSONObject();
		// Milliseconds since the epoch, so a screen can show how long ago the test ran.
		summary.put("at", System.currentTimeMillis());
		summary.put("reached", reached);
		summary.put("dmz_count", dmz.size());
		summary.put("dmz_reached", dmzReached);
		/* a DMZ that answered with an error, as apart from one that could not reach */
		summary.put("dmz_unknown", dmzUnknown);
		o.put("summary", summary);
		/* kept in memory, and only for a saved app */
		if(Gateway.app(app.id) != null)
			lastTests.put(app.id, summary);
		return o;
	}

	/** the certificates an app may present, with what a screen needs to choose */
	static JSONArray clientCertificates()
	{
		// Walks every certificate row and each entry in it, keeping only key entries with a
		// non-empty chain; subject and expiry come from the first certificate of the chain, with
		// the expiry in milliseconds since the epoch.
		JSONArray out = new JSONArray();
		Vector<Properties> rows = TlsCertificates.rows();
		for(int x = 0; x < rows.size(); x++)
		{
			Vector<TlsEntries.Entry> v = TlsEntries.read(rows.elementAt(x));
			for(int y = 0; y < v.size(); y++)
			{
				TlsEntries.Entry e = v.elementAt(y);
				if(e.key && e.chain != null && e.chain.length != 0)
				{
					String subject = e.chain[0].getSubjectX500Principal().getName();
					JSONObject j = new JSONObject();
					j.put("id", e.id);
					j.put("subject", subject);
					j.put("expires", e.chain[0].getNotAfter().getTime());
					out.add(j);
				}
			}
		}
		return out;
	}

	static JSONObject overview()
	{
		// sweep runs before the apps are described, so the session counts in appJson are taken
		// after it.
		GatewaySessions.sweep();
		JSONObject o = ok();
		JSONArray apps = new JSONArray();
		Vector v = Gateway.apps();
		for(int x = 0; x < v.size(); x++)
			apps.add(appJson((GatewayApp) v.elementAt(x)));
		o.put("apps", apps);
		JSONObject settings = new JSONObject();
		settings.put("login_url", ServerStatus.SG("gateway_login_url"));
		settings.put("portal_title", ServerStatus.SG("gateway_portal_title"));
		settings.put("portal_text", ServerStatus.SG("gateway_portal_text"));
		settings.put("portal_files_tile", ServerStatus.SG("gateway_portal_files_tile"));
		settings.put("max_connections_per_session", ServerStatus.SG("gateway_max_connections_per_session"));
		settings.put("issuer", ServerStatus.SG("gateway_issuer"));
		o.put("settings", settings);
		o.put("client_certificates", clientCertificates());
		o.put("licensed", Gateway.licensed());
		// The refusal text is added only when the gateway is unlicensed; settings and apps are
		// listed either way.
		if(!Gateway.licensed())
			o.put("license_message", Licensing.refusal(Feature.APP_GATEWAY));
		return o;
	}

	/* ---- apps ---- */

	/**
	 * A form's fields, validated and saved.
	 */
	static JSONObject saveApp(Principal p, String text, String originalId, String by, String ip) throws Exception
	{
		// record copies only the known fields, so anything else the form sends is dropped before
		// validation.
		Properties rec = record(text);
		/* an editor does not get to decide this for themselves */
		rec.put("saved_by_root", p.isRoot() ? "true" : "false");
		GatewayApp app = new GatewayApp(rec);
		String why = app.invalid();
		if(why != null)
			throw new Refused(why);
		// For an editor who is not root, every upstream host and the back-channel address must
		// pass EndpointPolicy; root skips both checks.
		if(!p.isRoot())
		{
			for(int x = 0; x < app.upstreams.size(); x++)
			{
				String host = new VRL(app.upstreams.elementAt(x).toString()).getHost();
				String closed = EndpointPolicy.closedAddress(host);
				if(closed == null && host.equals("169.254.169.254"))
					closed = "a cloud metadata address";
				if(closed != null)
					throw new Refused("Only a full administrator may give an app this upstream: " + closed + ".");
			}
			if(!app.oidcBackchannel.equals(""))
			{
				String host = new VRL(app.oidcBackchannel).getHost();
				String closed = EndpointPolicy.closedAddress(host);
				if(closed != null)
					throw new Refused("Only a full administrator may give an app this back-channel logout address: " + closed + ".");
			}
		}
		/* a malformed key is refused now, not when a login arrives */
		if(!app.oidcJwks.equals(""))
		{
			try
			{
				// clientKeys must both parse and yield at least one key; an empty result gets the
				// same refusal as a parse error.
				if(GatewayOidc.clientKeys(app.oidcJwks).size() == 0)
					throw new Exception("it holds no RSA or P-256 key");
			}
			catch(Exception e)
			{
				throw new Refused("OpenID Connect: the client's keys (JWKS) cannot be read: " + e.getMessage());
			}
		}
		if(!app.samlSpCert.equals(""))
		{
			try
			{
				// The PEM armour lines and all whitespace are stripped and the rest is
				// base64-decoded, so both PEM and bare base64 are accepted; any decode or parse
				// error becomes the refusal below.
				X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(app.samlSpCert.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", ""))));
				x.getPublicKey();
			}
			catch(Exception e)
			{
				throw new Refused("SAML: the app's signing certificate cannot be read (paste it in PEM form).");
			}
		}
		if(!app.samlSpEncCert.equals(""))
		{
			try
			{
				X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(app.samlSpEncCert.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", ""))));
				// The encryption certificate must also carry an RSA public key.
				if(!(x.getPublicKey() instanceof RSAPublicKey))
					throw new Exception("not RSA");
			}
			catch(Exception e)
			{
				throw new Refused("SAML: the app's encryption certificate cannot be used (an RSA certificate in PEM form).");
			}
		}
		if(app.saml)
		{
			Vector all = Gateway.apps();
			for(int x = 0; x < all.size(); x++)
			{
				GatewayApp o = (GatewayApp) all.elementAt(x);
				// The id treated as the app's own is originalId when set and the new id otherwise,
				// so an app does not clash with its own stored record. For example, renaming wiki
				// to docs with originalId wiki skips the stored wiki. Entity ids are compared
				// exactly.
				if(o.saml && o.samlEntityId.equals(app.samlEntityId) && !o.id.equals(originalId.equals("") ? app.id : originalId.toLowerCase()))
					throw new Refused("SAML: " + o.name + " has the entity id " + app.samlEntityId + " already.");
			}
		}
		/* a certificate picked by name must exist */
		if(!app.clientCert.equals(""))
		{
			try
			{
				// Only tests that the named certificate resolves with a key; its result is not
				// used.
				TlsEntries.keyEntry(app.clientCert);
			}
			catch(Exception e)
			{
				throw new Refused("The client certificate cannot be used: " + e.getMessage());
			}
		}
		// Up to this point nothing is stored; every refusal above leaves gateway_apps unchanged.
		return store(rec, app, originalId, by, ip);
	}

	/** Read an app record out of the JSON a form sends. */
	static Properties record(String text) throws Exception
	{
		Object parsed;
		try
		{
			// Syntax errors become a Refused carrying the parser's message.
			parsed = JSONValue.parseWithException(text);
		}
		catch(Exception e)
		{
			throw new Refused("The app could not be read: " + e.getMessage());
		}
		if(!(parsed instanceof Map))
			throw new Refused("The app could not be read.");
		Map m = (Map) parsed;
		Properties rec = new Properties();
		// The only fields taken from a form; saved_by_root and the stored secrets are never among
		// them. Values go through toString, so JSON true becomes "true" and 15 becomes "15"; a
		// JSON null is skipped like a missing key.
		String[] keys = {"id", "name", "description", "icon", "category", "enabled",
		    "show_on_portal", "hosts", "ports", "scheme", "public_port", "upstreams",
		    "tls_verify", "host_header", "websockets", "max_body_mb", "methods",
		    "networks", "days", "hours", "headers_mode", "header_fields", "header_prefix",
		    "idle_minutes", "absolute_minutes", "signout_url", "rewrite_cookies",
		    "log_level", "assertion", "client_cert", "balance", "health_path",
		    "health_seconds", "connect_seconds", "idle_seconds", "proxy", "home_url",
		    "oidc", "oidc_public", "oidc_redirect_uris", "oidc_post_logout_uris",
		    "oidc_backchannel_uri", "oidc_minutes", "oidc_scopes", "oidc_jwks",
		    "saml", "saml_entity_id", "saml_acs", "saml_slo", "saml_name_id",
		    "saml_attributes", "saml_sp_cert", "saml_sign_response", "saml_idp_initiated",
		    "saml_encrypt", "saml_sp_enc_cert", "second_factor", "reauth_minutes"};
		for(int x = 0; x < keys.length; x++)
		{
			Object v = m.get(keys[x]);
			if(v != null)
				rec.put(keys[x], v.toString());
		}
		return rec;
	}

	static JSONObject store(Properties rec, GatewayApp app, String originalId, String by, String ip) throws Exception
	{
		String login = Gateway.loginUrl().replaceAll("^https?://", "").replaceAll(":[0-9]+$", "").toLowerCase();
		if(!login.equals("") && app.hosts.contains(login))
			throw new Refused(login + " is the sign-in address: an app needs a host name of its own.");
		synchronized(Gateway.class)
		{
			Vector stored = ServerStatus.server_settings.get("gateway_apps") instanceof Vector ? (Vector) ServerStatus.server_settings.get("gateway_apps") : new Vector();
			Vector next = new Vector();
			boolean replaced = false;
			for(int x = 0; x < stored.size(); x++)
			{
				if(!(stored.elementAt(x) instanceof Properties))
					continue;
				Properties other = (Properties) stored.elementAt(x);
				String oid = other.getProperty("id", "").toLowerCase();
				// The record to replace is found by originalId when editing and by the new id when
				// originalId is empty; ids are compared in lower case.
				if(oid.equals(originalId.equals("") ? app.id : originalId.toLowerCase()))
				{
					/* secrets are in neither a record nor a form:
					   they are kept from what is already stored */
					String[] kept = {"oidc_secret_sha256", "basic_user", "basic_password"};
					// Non-empty stored secrets are copied onto the new record; record never sets
					// these fields, so without this step a save would erase them.
					for(int k = 0; k < kept.length; k++)
						if(!other.getProperty(kept[k], "").equals(""))
							rec.put(kept[k], other.getProperty(kept[k]));
					next.addElement(rec);
					replaced = true;
				}
				else
				{
					// Catches both a new app that reuses an id and a rename onto another app's id.
					if(oid.equals(app.id))
						throw new Refused("Another app already has the id " + app.id + ".");
					/* no two apps claim the same address */
					GatewayApp o = new GatewayApp(other);
					for(int y = 0; y < app.hosts.size(); y++)
						if(o.hosts.contains(app.hosts.elementAt(y)))
							throw new Refused(app.hosts.elementAt(y) + " already belongs to " + o.name + ".");
					next.addElement(other);
				}
			}
			// No stored match means a new app, appended at the end; this includes an originalId
			// that no longer exists.
			if(!replaced)
				next.addElement(rec);
			ServerStatus.server_settings.put("gateway_apps", next);
			ServerStatus.thisObj.save_server_settings(false);
		}
		/* a changed upstream is a different server */
		GatewayUpstream.forget(app.id);
		if(!originalId.equals("") && !originalId.equalsIgnoreCase(app.id))
			GatewayUpstream.forget(originalId.toLowerCase());
		GatewayUpstream.ensureChecker();
		Gateway.audit("change", by, app.id, ip, "saved " + app.name);
		JSONObject o = ok();
		// The app is read back by id after the save, so the reply shows the stored record with its
		// public_url and session count.
		o.put("app", appJson(Gateway.app(app.id)));
		return o;
	}

	static JSONObject deleteApp(String id, String by, String ip) throws Exception
	{
		// Lower-cased so the delete, the session match and the lastTests removal all use the same
		// form of the id.
		id = id.toLowerCase();
		synchronized(Gateway.class)
		{
			Vector stored = ServerStatus.server_settings.get("gateway_apps") instanceof Vector ? (Vector) ServerStatus.server_settings.get("gateway_apps") : new Vector();
			Vector next = new Vector();
			for(int x = 0; x < stored.size(); x++)
				if(stored.elementAt(x) instanceof Properties && !((Properties) stored.elementAt(x)).getProperty("id", "").equalsIgnoreCase(id))
					next.addElement(stored.elementAt(x));
			// An unchanged size means no record was removed.
			if(next.size() == stored.size())
				throw new Refused("There is no app " + id + ".");
			ServerStatus.server_settings.put("gateway_apps", next);
			ServerStatus.thisObj.save_server_settings(false);
		}
		/* its sessions end with it */
		Vector all = GatewaySessions.all();
		// Sessions are ended after the lock is released, matched on the exact app id.
		for(int x = 0; x < all.size(); x++)
			if(((GatewaySessions.AppSession) all.elementAt(x)).app.equals(id))
				GatewaySessions.end(((GatewaySessions.AppSession) all.elementAt(x)).key);
		GatewayUpstream.forget(id);
		lastTests.remove(id);
		Gateway.audit("change", by, id, ip, "deleted");
		return ok();
	}

	/* ---- sessions ---- */

	static JSONObject sessions(String app, String user)
	{
		// Both filters are optional, and an empty value lists everything; app is compared exactly
		// and user ignoring case.
		GatewaySessions.sweep();
		JSONObject o = ok();
		JSONArray rows = new JSONArray();
		Vector all = GatewaySessions.all();
		for(int x = 0; x < all.size(); x++)
		{
			GatewaySessions.AppSession a = (GatewaySessions.AppSession) all.elementAt(x);
			if(!app.equals("") && !a.app.equals(app))
				continue;
			if(!user.equals("") && !a.user.equalsIgnoreCase(user))
				continue;
			JSONObject r = new JSONObject();
			// The hash stands in for the key; gatewaySessionEnd matches on the same hash.
			r.put("id", hash(a.key));
			r.put("app", a.app);
			r.put("user", a.user);
			r.put("ip", a.ip);
			r.put("created", a.created);
			r.put("last", a.last);
			r.put("connections", a.connections.get());
			rows.add(r);
		}
		o.put("rows", rows);
		return o;
	}

	/* ---- the grid ---- */

	static JSONObject userApps(String conn, String user) throws Exception
	{
		// A null result refuses; the Principal is rebuilt for this user, so roles and root status
		// are the target's, not the caller's.
		Properties u = UserTools.ut.getUser(conn, user, true);
		if(u == null)
			throw new Refused("There is no user " + user + ".");
		Principal p = Principal.forUser(conn, user, u);
		JSONObject o = ok();
		o.put("full_admin", Boolean.valueOf(p.isRoot()));
		o.put("scope_apps", u.getProperty("rbac_scope_apps", ""));
		o.put("start_page", u.getProperty("gateway_start_page", "files"));
		o.put("app_user_role", Boolean.valueOf(p.roles.contains("app-user")));
		JSONArray rows = new JSONArray();
		/* a full administrator reaches every app: it is said so, not expanded */
		Vector given = p.isRoot() ? new Vector() : Gateway.appsOf(p, u);
		// A full administrator, or a grant that contains "*", marks every app as given; otherwise
		// an app is given only if its id is in the list.
		boolean every = p.isRoot() || given.contains("*");
		Vector apps = Gateway.apps();
		for(int x = 0; x < apps.size(); x++)
		{
			GatewayApp a = (GatewayApp) apps.elementAt(x);
			JSONObject r = new JSONObject();
			r.put("id", a.id);
			r.put("name", a.name);
			r.put("public_url", a.publicUrl());
			r.put("enabled", Boolean.valueOf(a.enabled));
			r.put("given", Boolean.valueOf(every || given.contains(a.id)));
			/* which roles give it */
			r.put("source", p.isRoot() ? "full administrator" : sourceOf(p, u, a.id));
			rows.add(r);
		}
		o.put("apps", rows);
		return o;
	}

	/** The roles that give this app, as a readable list. */
	static String sourceOf(Principal p, Properties u, String appId)
	{
		// Tests each role alone by building a principal that holds only that role. For roles
		// [app-user, ops] where only ops covers wiki, the result is "role ops"; when no role gives
		// the app, the result is "".
		Vector out = new Vector();
		for(int x = 0; x < p.roles.size(); x++)
		{
			Principal one = new Principal();
			one.roles.addElement(p.roles.elementAt(x));
			if(Gateway.appsOf(one, u).contains(appId) || Gateway.appsOf(one, u).contains("*"))
				out.addElement("role " + p.roles.elementAt(x));
		}
		return String.join(", ", out);
	}

	static JSONObject saveGrant(Principal p, String conn, String user, String apps, String by, String ip) throws Exception
	{
		// Checked against the target user before the user is loaded, so a caller without the
		// permission is refused before any lookup.
		require(p, "gateway.grant.edit", Target.user(conn, user));
		Properties merged = UserTools.ut.getUser(conn, user, true);
		if(merged == null)
			throw new Refused("There is no user " + user + ".");
		Principal target = Principal.forUser(conn, user, merged);
		// Only root may change the grants of a full administrator.
		if(target.isRoot() && !p.isRoot())
			throw new Refused(user + " is a full administrator.");
		Vector list = new Vector();
		Gateway.addAll(list, apps);
		/* you may give an application only if you have it yourself */
		Vector mine = p.isRoot() ? null : Gateway.appsOf(p, s_user(p));
		for(int x = 0; x < list.size(); x++)
		{
			String id = list.elementAt(x).toString();
			// Every id must name an existing app, and the first bad id refuses the whole grant
			// before anything is written.
			if(Gateway.app(id) == null)
				throw new Refused("There is no app " + id + ".");
			if(mine != null && !mine.contains("*") && !mine.contains(id))
				throw new Refused("You may not give " + id + ": it is not among your own apps.");
		}
		// The roles are rewritten from this record, fetched with false, while the checks above
		// used the record fetched with true.
		Properties own = UserTools.ut.getUser(conn, user, false);
		String roles = own == null ? "" : own.getProperty("rbac_roles", "");
		/* the app-user role follows the grant */
		Vector r = new Vector();
		Gateway.addAll(r, roles);
		// Example: roles "ops" with apps "wiki,crm" become roles "ops,app-user" with scope
		// "wiki,crm"; an empty apps list removes app-user and writes an empty scope.
		if(list.size() > 0 && !r.contains("app-user"))
			r.addElement("app-user");
		if(list.size() == 0)
			r.removeElement("app-user");
		UserTools.ut.put_in_user(conn, user, "rbac_roles", String.join(",", r), true, true);
		UserTools.ut.put_in_user(conn, user, "rbac_scope_apps", String.join(",", list), true, true);
		// Both puts are flushed together, after the second one.
		UserTools.ut.force_put_in_user_flush();
		Gateway.audit("change", by, String.join(",", list), ip, "apps given to " + user);
		return ok();
	}

	/**
	 * On any error an empty Properties is returned, so appsOf sees a user with no stored fields.
	 */
	static Properties s_user(Principal p)
	{
		try
		{
			return UserTools.ut.getUser(p.conn, p.name, true);
		}
		catch(Exception e)
		{
			return new Properties();
		}
	}

	/**
	 * The user's own apps; on a DMZ instance they are relayed.
	 */
	static JSONObject myApps(SessionCrush s, Principal p)
	{
		// On a DMZ instance the list comes from GatewayRelay rather than from local settings.
		if(com.branevik.client.Common.dmz_mode)
			return GatewayRelay.apps(s);
		return myApps(s.user, p);
	}

	public static JSONObject myApps(Properties user, Principal p)
	{
		JSONObject o = ok();
		JSONArray rows = new JSONArray();
		/* apps are listed only while the gateway is licensed */
		if(Gateway.licensed())
		{
			Vector apps = Gateway.apps();
			for(int x = 0; x < apps.size(); x++)
			{
				GatewayApp a = (GatewayApp) apps.elementAt(x);
				// A principal with a token sees no apps at all; disabled apps and apps hidden from
				// the portal are skipped too.
				if(!a.enabled || !a.showOnPortal || p.token != null)
					continue;
				// granted decides per app for this user and principal.
				if(!Gateway.granted(p, user, a.id))
					continue;
				if(a.publicUrl().equals(""))
					continue; /* nowhere to send you */
				JSONObject r = new JSONObject();
				r.put("id", a.id);
				r.put("name", a.name);
				r.put("description", a.description);
				r.put("icon", a.icon);
				r.put("category", a.category);
				r.put("url", a.publicUrl());
				rows.add(r);
			}
		}
		o.put("apps", rows);
		// The portal text, title and start page are returned even when the gateway is unlicensed,
		// together with an empty apps list.
		o.put("title", ServerStatus.SG("gateway_portal_title"));
		o.put("text", ServerStatus.SG("gateway_portal_text"));
		o.put("files_tile", ServerStatus.SG("gateway_portal_files_tile"));
		// Defaults to files when the user has no start page set.
		o.put("start_page", user.getProperty("gateway_start_page", "files"));
		return o;
	}
}
