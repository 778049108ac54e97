package branevik.server;

import com.branevik.security.auth.JwtSecurityHelper;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.handlers.PluginTools;
import branevik.handlers.SharedSessionReplicated;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/*
 * Turns Crush into an OIDC issuer: serves the discovery document and JWKS of
 * each configured issuer, and manages the issuers' signing keys.
 *
 * The issuer id is the URL path segment, so handle_http_OIDC_Server_request()
 * matches the request prefix to it directly, then checks with
 * PluginTools.checkPortAndUserGroup() that the issuer is published on the
 * port and group the request came in on.
 */
public class OIDCServer
{
	/** The most OIDC issuers that can be configured. */
	public static final int MAX_ISSUERS = 30;

	/**
	 * The placeholder host of an Issuer URL the site has not configured yet.
	 * Such an issuer gets no generated key and serves nothing.
	 */
	public static final String PLACEHOLDER_ISSUER_HOST = "domain.com";

	/**
	 * Trims the oidc_issuers property to MAX_ISSUERS, dropping from the end.
	 *
	 * @return The message the caller shows the site, "" when nothing was over the limit
	 */
	public static String enforceIssuerLimit()
	{
		try
		{
			Vector oidcIssuers = ServerStatus.VG("oidc_issuers");
			if (oidcIssuers == null || oidcIssuers.size() <= MAX_ISSUERS)
				return "";
			// With 33 issuers, dropped is 3 and the last three rows are removed.
			int dropped = oidcIssuers.size() - MAX_ISSUERS;
			while (oidcIssuers.size() > MAX_ISSUERS)
				oidcIssuers.removeElementAt(oidcIssuers.size() - 1);
			Log.log("OIDC_SERVER", 1, "Refused " + dropped + " OIDC issuer(s) over the limit of " + MAX_ISSUERS + "; they were not saved.");
			return "ERROR: At most " + MAX_ISSUERS + " OIDC issuers can be configured. " + dropped + " were not saved.";
		}
		catch (Exception e)
		{
			Log.log("OIDC_SERVER", 1, e);
			// On an error the caller gets "" and shows no message.
			return "";
		}
	}

	public static Properties getOIDCServerConfig(String oidcServerId)
	{
		try
		{
			Vector oidcIssuers = ServerStatus.VG("oidc_issuers");
			if (oidcIssuers != null)
			{
				for (int x = 0; x < oidcIssuers.size(); x++)
				{
					Properties p = (Properties)oidcIssuers.elementAt(x);
					// Ids are matched exactly and untrimmed; with duplicate ids, the first row
					// wins.
					if (p.getProperty("oidc_server_id", "").equals(oidcServerId))
						return p;
				}
			}
		}
		catch (Exception e) { Log.log("OIDC_SERVER", 1, e); }
		// null means no issuer has this id, or the list could not be read.
		return null;
	}

	public static String getJwks(Properties oidc_server_config)
		throws Exception
	{
		return JwtSecurityHelper.buildOidcJwks(oidc_server_config.getProperty("oidc_server_id", ""));
	}

	/**
	 * Gives each configured issuer its first signing key (on the master only)
	 * and replicates it to the cluster. Idempotent and a no-op once each
	 * issuer has its key.
	 *
	 * Key folders of issuers no longer configured are deleted here.
	 */
	public static void reconcileSigningKeys()
	{
		try
		{
			if (System.getProperty("crushmft.remote_job_broker", "false").equals("true"))
				return;
			Vector oidcIssuers = ServerStatus.VG("oidc_issuers");
			java.util.Vector live = new java.util.Vector();
			// A node is master unless serverbeat.current_master is exactly "false", so a node
			// without the property generates keys.
			boolean master = !System.getProperty("serverbeat.current_master", "true").equals("false");
			for (int x = 0; oidcIssuers != null && x < oidcIssuers.size(); x++)
			{
				Properties issuer = (Properties)oidcIssuers.elementAt(x);
				String oidcServerId = issuer.getProperty("oidc_server_id", "").trim();
				// Rows without an id get no key and do not protect any folder from deletion.
				if (oidcServerId.equals(""))
					continue;
				// An issuer still on the placeholder URL is kept in live, so its existing key
				// folder is not deleted.
				live.add(oidcServerId);
				// The master generates; the other nodes receive the key by
				// replication. An issuer whose URL is still the placeholder is
				// not configured yet, so it gets no key.
				if (!issuer.getProperty("oidc_issuer_url", "").trim().toLowerCase().startsWith("https://" + PLACEHOLDER_ISSUER_HOST + "/"))
				{if (master)
					
					if (JwtSecurityHelper.loadOidcKeys(oidcServerId).size() == 0)
						
						{
						String alias = JwtSecurityHelper.generateOidcKey(oidcServerId);
						Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + oidcServerId + "': generated its first signing key '" + alias + "'.");
						replicateSigningKey(oidcServerId, alias);
					}
				}
			}
			// Cleanup runs on every node. Any directory not named after a configured id is
			// deleted; if no issuer has an id, every folder here goes.
			File[] folders = new File(ConfigFolder.path() + "oidc_server/").listFiles();
			for (int x = 0; folders != null && x < folders.length; x++)
			{
				if (folders[x].isDirectory() && !live.contains(folders[x].getName()))
				{
					JwtSecurityHelper.deleteOidcKeys(folders[x].getName());
					Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + folders[x].getName() + "' is gone; its signing keys were deleted.");
				}
			}
		}
		catch (Exception e) { Log.log("OIDC_SERVER", 1, e); }
	}

	/**
	 * Sends one key of an issuer to the cluster as a branevik.jks.update,
	 * through SharedSessionReplicated.send().
	 */
	static void replicateSigningKey(String oidcServerId, String alias)
		throws Exception
	{
		Properties p = new Properties();
		p.put("keystore_path", JwtSecurityHelper.oidcKeyFolder(oidcServerId) + alias + ".key");
		p.put("jks_bytes", JwtSecurityHelper.loadOidcKeys(oidcServerId).get(alias));
		// The payload is a signing key, and receivers are told not to restart HTTPS ports for it.
		p.put("restart_https_ports", "false");
		SharedSessionReplicated.send(Common.makeBoundary(), "branevik.jks.update", "info", p);
	}

	/**
	 * The OIDC Server panel connection check.
	 *
	 * Builds a preview of what the panel's fields produce, through the
	 * JwtSecurityHelper builders, and reports anything wrong with them.
	 *
	 * @return A preview of the endpoints, with any warnings.
	 */
	public static String testServerConfig(Properties request)
	{
		Properties saved = getOIDCServerConfig(request.getProperty("oidc_server_id", ""));
		if (saved == null)
			saved = new Properties();
		
		// The panel posts whatever the field holds right now, saved or not. The
		// test must judge what the site is LOOKING at, so the submitted values
		// win and the saved item is the fallback for a field posted empty.
		String issuerUrl = request.getProperty("oidc_issuer_url", "").trim();
		if (issuerUrl.equals(""))
			issuerUrl = saved.getProperty("oidc_issuer_url", "").trim();

		String serverId = request.getProperty("oidc_server_id", "").trim();
		if (serverId.equals(""))
			serverId = saved.getProperty("oidc_server_id", "").trim();

		String warnings = "";

		// The endpoints are served under /<server id>/, so the issuer URL
		// should end with that same path segment.
		if (!serverId.equals("") && !issuerUrl.equals("") && !issuerUrl.replaceAll("/+$", "").endsWith("/" + serverId))
			warnings = "The Issuer URL does not end with the OIDC Server ID (" + serverId + ")."
				+ " The endpoints are served under /" + serverId + "/, so unless a reverse proxy"
				+ " rewrites that prefix the cloud will get a 404 from the url advertised here.";
		if (!issuerUrl.equals("") && !issuerUrl.toLowerCase().startsWith("https://"))
			warnings += (warnings.equals("") ? "" : " ") + "The Issuer URL is not https. The cloud fetches the discovery document over HTTPS and will not accept anything else.";
		if (!ServerStatus.SG("oidc_issuer_enabled").equals("true"))
			warnings += (warnings.equals("") ? "" : " ") + "The OIDC issuer endpoints are disabled; enable them or nothing is served.";

		return JwtSecurityHelper.buildOidcServerConfigPreview(issuerUrl, serverId, warnings);
	}

	/**
	 * Creates the signing key for an issuer that has none.
	 *
	 * It refuses to run when the issuer already has a key; rotation goes
	 * through addSigningKey() and retireSigningKey().
	 */
	public static String createSigningKey(Properties request)
	{
		try
		{
			String oidcServerId = request.getProperty("oidc_server_id", "").trim();
			if (getOIDCServerConfig(oidcServerId) == null)
				return JwtSecurityHelper.buildOidcPanelResult("error", "This issuer is not saved yet. Save the panel first; its signing key is created with it.");
			// Any existing key blocks this path, including one that was added but does not sign
			// yet.
			if (JwtSecurityHelper.loadOidcKeys(oidcServerId).size() > 0)
				return JwtSecurityHelper.buildOidcPanelResult("error", "This issuer already has a signing key."
																	+ " To replace it, use Key rotation below.");
			return addSigningKey(request);
		}
		catch (Exception e) { Log.log("OIDC_SERVER", 1, e); return JwtSecurityHelper.buildOidcPanelResult("error", e.getMessage() == null ? e.toString() : e.getMessage()); }
	}

	/**
	 * Adds a key to this issuer's ring and replicates it. The new key is
	 * published now but does not sign yet; the old key keeps signing until
	 * the site retires it.
	 */
	public static String addSigningKey(Properties request)
	{
		try
		{
			String oidcServerId = request.getProperty("oidc_server_id", "").trim();
			if (getOIDCServerConfig(oidcServerId) == null)
				return JwtSecurityHelper.buildOidcPanelResult("error", "This issuer is not saved yet. Save the panel first; its signing key is created with it.");
			int keySize = 3072;
			// A size that does not parse falls back to 3072; an absent key type defaults to RSA.
			try { keySize = Integer.parseInt(request.getProperty("oidc_key_size", "3072").trim()); } catch (Exception e) {}
			String alias = JwtSecurityHelper.generateOidcKey(oidcServerId,
							request.getProperty("oidc_key_type", "RSA"),
							keySize);
			// The key is replicated right after it is generated, before the panel is told.
			replicateSigningKey(oidcServerId, alias);
			Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + oidcServerId + "': added signing key '" + alias + "'.");
			return JwtSecurityHelper.buildOidcPanelResult("ok", "Added key " + alias + "."
								+ " It is published now but does not sign yet."
								+ " Once the cloud has refreshed its cached key list, remove the old key to complete the change.");
		}
		catch (Exception e) { Log.log("OIDC_SERVER", 1, e); return JwtSecurityHelper.buildOidcPanelResult("error", e.getMessage() == null ? e.toString() : e.getMessage()); }
	}

	/**
	 * Retires a signing key of the issuer and tells the cluster to delete it
	 * too, with branevik.oidc.key.delete.
	 */
	public static String retireSigningKey(Properties request)
	{
		try
		{
			String oidcServerId = request.getProperty("oidc_server_id", "").trim();
			if (getOIDCServerConfig(oidcServerId) == null)
				return JwtSecurityHelper.buildOidcPanelResult("error", "This issuer is not saved yet. Save the panel first; its signing key is created with it.");
			// JwtSecurityHelper picks which key is retired; the returned alias is what the cluster
			// is told to delete.
			String alias = JwtSecurityHelper.retireOidcSigningKey(oidcServerId);
			Properties p = new Properties();
			p.put("oidc_server_id", oidcServerId);
			p.put("alias", alias);
			SharedSessionReplicated.send(Common.makeBoundary(), "branevik.oidc.key.delete", "info", p);
			Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + oidcServerId + "': retired signing key '" + alias + "'.");
			return JwtSecurityHelper.buildOidcPanelResult("ok", "Retired key " + alias + "."
								+ " The remaining key signs from now on.");
		}
		catch (Exception e) { Log.log("OIDC_SERVER", 1, e); return JwtSecurityHelper.buildOidcPanelResult("error", e.getMessage() == null ? e.toString() : e.getMessage()); }
	}

	/** The issuer's key ring as JSON, for the panel. */
	public static String listSigningKeys(Properties request)
	{
		try
		{
			String oidcServerId = request.getProperty("oidc_server_id", "").trim();
			// An unknown issuer returns the same "[]" as one with no keys.
			if (getOIDCServerConfig(oidcServerId) == null)
				return "[]";
			return JwtSecurityHelper.buildOidcKeyList(oidcServerId);
		}
		catch (Exception e) { Log.log("OIDC_SERVER", 1, e); return "[]"; }
	}

	/**
	 * Every issuer that exists right now, with its id and Issuer URL. Rows
	 * that have no id yet are left out.
	 *
	 * @return A JSON array.
	 */
	public static String listIssuers()
	{
		StringBuffer sb = new StringBuffer("[");
		try
		{
			Vector oidcIssuers = ServerStatus.VG("oidc_issuers");
			boolean first = true;
			for (int x = 0; oidcIssuers != null && x < oidcIssuers.size(); x++)
			{
				Properties p = (Properties)oidcIssuers.elementAt(x);
				String id = p.getProperty("oidc_server_id", "").trim();
				if (id.equals(""))
					continue;
				if (!first)
					sb.append(",");
				first = false;
				sb.append("{\"oidc_server_id\":").append(jsonString(id));
				sb.append(",\"oidc_issuer_url\":").append(jsonString(p.getProperty("oidc_issuer_url", "").trim()));
				
				sb.append("}");
			}
		}
		catch (Exception e) { Log.log("OIDC_SERVER", 1, e); return "[]"; }
		sb.append("]");
		return sb.toString();
	}

	private static String jsonString(String s)
	{
		// null is written as "". Only backslash, quote, newline, carriage return and tab are
		// escaped.
		if (s == null) s = "";
		StringBuffer sb = new StringBuffer("\"");
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' || c == '"') { sb.append('\\').append(c); }
			else if (c == '\n') { sb.append("\\n"); }
			else if (c == '\r') { sb.append("\\r"); }
			else if (c == '\t') { sb.append("\\t"); }
			else { sb.append(c); }
		}
		sb.append("\"");
		return sb.toString();
	}

	public static String handle_http_OIDC_Server_request(Properties config)
	{
		String response = "";
		
		try
		{
			
			String header = config.getProperty("header", "");
			String request_path = config.getProperty("request_path", "");
			String proxy = config.getProperty("proxy", "");
			
			// The query string is dropped before any suffix or prefix match.
			if (request_path.indexOf("?")>=0)
			{request_path = request_path.substring(0, request_path.indexOf("?"));}
			
			// Only the suffix is tested here; the issuer id is matched against the prefix below.
			boolean discovery_path = request_path.endsWith("/.well-known/openid-configuration") ||
									request_path.endsWith("/discovery/keys");
			// Only GET and HEAD of the discovery paths are handled here.
			if ((header.toUpperCase().startsWith("GET ") || header.toUpperCase().startsWith("HEAD ")) &&
				discovery_path)
			{
				if (!ServerStatus.SG("oidc_issuer_enabled").equals("true"))
				{
					Log.log("OIDC_SERVER", 1, "OIDC discovery skipped: oidc_issuer_enabled is not true. path=" + request_path);
				}
				else
				{
				// The request path is "<proxy><oidc server id>/.well-known/..."
				Properties oidcIssuer = null;
				Vector oidcIssuers = ServerStatus.VG("oidc_issuers");
				for (int x = 0; oidcIssuers != null && x < oidcIssuers.size(); x++)
				{
					Properties p = (Properties)oidcIssuers.elementAt(x);
					
					String oidcId = p.getProperty("oidc_server_id", "");
					
					// The trailing "/" stops id "ab" from matching a path for "abc". With proxy
					// "/p/" and id "x", "/p/x/.well-known/openid-configuration" matches. The first
					// matching row wins.
					if (!oidcId.equals("") && request_path.startsWith(proxy + oidcId + "/"))
					{
						oidcIssuer = p;
						break;
					}
					
				}
				if (oidcIssuer == null)
				{
					Log.log("OIDC_SERVER", 1, "OIDC discovery skipped: no issuer matched path=" + request_path + " proxy=" + proxy);
				}
				// An issuer is served only on the ports and connection groups
				// it is published on.
				else if (!PluginTools.checkPortAndUserGroup(oidcIssuer, config))
				{
					Log.log("OIDC_SERVER", 1, "OIDC discovery skipped: issuer '" + oidcIssuer.getProperty("oidc_server_id", "") + "' is not published on this server item or connection group. path=" + request_path);
				}
				else
				{			config.put("oidc_issuer_matched", "true");
					// oidc_issuer_matched is already set at this point, even when the checks below
					// end up serving nothing.
					String issuerUrl = oidcIssuer.getProperty("oidc_issuer_url", "").trim();
					if (issuerUrl.equals(""))
					{
						Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + oidcIssuer.getProperty("oidc_server_id", "") + "' has no Issuer URL configured. Set it under Preferences -> OIDC Server.");
					}
					else if (issuerUrl.toLowerCase().startsWith("https://" + PLACEHOLDER_ISSUER_HOST + "/"))
					{
						Log.log("OIDC_SERVER", 1, "CrushOIDC issuer '" + oidcIssuer.getProperty("oidc_server_id", "") + "' still has the placeholder domain " + PLACEHOLDER_ISSUER_HOST + " in its Issuer URL; serving nothing. Set the real host under Preferences -> OIDC Server.");
					}
					else
					{
						// The keys are loaded once and used for both the JWKS and the discovery
						// document.
						Properties oidc_keys = JwtSecurityHelper.loadOidcKeys(oidcIssuer.getProperty("oidc_server_id", ""));
						String jwks = JwtSecurityHelper.buildOidcJwks(oidcIssuer.getProperty("oidc_server_id", ""), oidc_keys);
						if (request_path.endsWith("/.well-known/openid-configuration"))
							response = JwtSecurityHelper.buildOidcDiscoveryDocument(issuerUrl, oidcIssuer.getProperty("oidc_server_id", ""), oidc_keys);
						else if (request_path.endsWith("/discovery/keys"))
							response = jwks;
					}
				}
				}
			}
		}
		catch (Exception e) {Log.log("OIDC_SERVER", 1, e);}
		
		// "" when the path, method or issuer did not qualify, or when anything threw.
		return response;
	}
}
