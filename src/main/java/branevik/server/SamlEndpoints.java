/*
 * Serves SAML routes under a fixed path prefix: parse() splits a path into a subname and a verb.
 * rewriteAcs() turns an acs request line into the SSO_SAML login request line before normal
 * handling. handle() serves login and metadata only when an enabled SAMLSSO plugin has a matching
 * subname, SSO is licensed and the plugin's port and user group check passes. It then calls the
 * plugin's metadataXml or loginPage by reflection and writes the result through GatewayHook.write.
 */
package branevik.server;

import branevik.handlers.Log;

/** SAML endpoints served from server-owned paths:
 *
 *   /.crushmft/saml/<sub>/acs       the request line is rewritten to
 *        the SSO_SAML login request for the matching subname.
 *
 *   GET  /.crushmft/saml/<sub>/login    the sign-in page rendered by
 *        the SAMLSSO plugin, or a redirect it asks for.
 *
 *   GET  /.crushmft/saml/<sub>/metadata the SAML service provider
 *        metadata. */
public class SamlEndpoints {
	/**
	 * Also used as a plain substring test on whole request lines in rewriteAcs() and handle().
	 */
	static final String PREFIX = "/.crushmft/saml/";

	/** {subname, verb} for a request path, or null if it is not one of
	 * ours. An empty subname names the un-suffixed SAMLSSO plugin. */
	static String[] parse(String path) {
		if(path.startsWith(PREFIX) == false) {
			return(null);
		}
		String rest = path.substring(PREFIX.length());
		// e.g. "/.crushmft/saml/okta/login/" gives rest "okta/login" and so {"okta", "login"};
		// "/.crushmft/saml/metadata" gives {"", "metadata"}.
		if(rest.endsWith("/")) {
			rest = rest.substring(0, rest.length() - 1);
		}
		String sub = "";
		String verb = rest;
		if(rest.indexOf('/') >= 0) {
			sub = rest.substring(0, rest.indexOf('/'));
			verb = rest.substring(rest.indexOf('/') + 1);
		}
		// A deeper path such as "a/b/login" yields verb "b/login" and is rejected here.
		if(verb.equals("acs") == false && verb.equals("login") == false && verb.equals("metadata") == false) {
			return(null);
		}
		// only a short plain subname is accepted
		if(sub.equals("") == false && sub.matches("[A-Za-z0-9_.\\-]{1,64}") == false) {
			return(null);
		}
		return(new String[] { sub, verb });
	}

	/** rewrites a request line for <prefix><sub>/acs to the SSO_SAML
	 * login request. Everything else passes through unchanged. */
	public static String rewriteAcs(String header0) {
		if(header0 == null || header0.indexOf(PREFIX) < 0 || header0.indexOf(' ') < 0) {
			return(header0);
		}
		String method = header0.substring(0, header0.indexOf(' '));
		// The target runs from the first space to the last one, or to the end when there is only
		// one space.
		String target = header0.substring(header0.indexOf(' ') + 1, header0.lastIndexOf(' ') > header0.indexOf(' ') ? header0.lastIndexOf(' ') : header0.length());
		String path = target.indexOf('?') >= 0 ? target.substring(0, target.indexOf('?')) : target;
		String[] p = parse(path);
		if(p == null || p[1].equals("acs") == false) {
			return(header0);
		}
		// e.g. "POST /.crushmft/saml/okta/acs?x=1 HTTP/1.1" becomes "POST
		// /?u=SSO_SAMLokta&p=noneokta HTTP/1.1"; the original query is dropped.
		return(method + " /?u=SSO_SAML" + p[0] + "&p=none" + p[0] + " HTTP/1.1");
	}

	static java.util.Properties configuration(String sub) {
		ServerStatus thisObj = ServerStatus.thisObj;
		java.util.Vector plugins = (java.util.Vector) ServerStatus.server_settings.get("plugins");
		for(int x = 0; plugins != null && x < plugins.size(); x++) {
			// A plugin entry may be a Vector of Properties or a single item, which is wrapped in a
			// one-element Vector.
			java.util.Vector v = plugins.elementAt(x) instanceof java.util.Vector ? (java.util.Vector) plugins.elementAt(x) : new java.util.Vector();
			if(plugins.elementAt(x) instanceof java.util.Vector == false) {
				v.addElement(plugins.elementAt(x));
			}
			for(int xx = 0; xx < v.size(); xx++) {
				if(v.elementAt(xx) instanceof java.util.Properties == false) {
					continue;
				}
				java.util.Properties p = (java.util.Properties) v.elementAt(xx);
				if(p.getProperty("pluginName", "").equals("SAMLSSO") == false) {
					continue;
				}
				if(p.getProperty("enabled", "false").equals("true") == false) {
					continue;
				}
				// The match ignores case, and an empty sub matches a blank or missing subname; the
				// first enabled match wins.
				if(p.getProperty("saml_assertion_subname", "").equalsIgnoreCase(sub) == false) {
					continue;
				}
				return(p);
			}
		}
		return(null);
	}

	/** true if the request was served (or refused) here, false to fall
	 * through to the normal handling */
	public static boolean handle(ServerSessionHTTP s) throws Exception {
		if(s.headers.size() == 0) {
			return(false);
		}
		String line = s.headers.elementAt(0).toString();
		if(line.indexOf(PREFIX) < 0 || line.indexOf(' ') < 0 || line.lastIndexOf(' ') <= line.indexOf(' ')) {
			return(false);
		}
		String method = line.substring(0, line.indexOf(' '));
		String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
		String path = target.indexOf('?') >= 0 ? target.substring(0, target.indexOf('?')) : target;
		String query = target.indexOf('?') >= 0 ? target.substring(target.indexOf('?') + 1) : "";
		String[] p = parse(path);
		// acs returns false because its request line has already been rewritten into a normal
		// login request.
		if(p == null || p[1].equals("acs")) {
			// /acs is handled by rewriteAcs
			return(false);
		}
		// HEAD is accepted along with GET; every other method gets 405.
		if(method.equals("GET") == false && method.equals("HEAD") == false) {
			GatewayHook.write(s, 405, "Method Not Allowed", "text/plain", "GET only.", null);
			return(true);
		}
		java.util.Properties cfg = configuration(p[0]);
		boolean licensed = branevik.licensing.Licensing.has(branevik.licensing.core.Feature.SSO);
		// check the plugin's port / user group restriction for a login action
		java.util.Properties info = (java.util.Properties) s.server_item.clone();
		info.put("action", "login");
		java.util.Properties user_info = new java.util.Properties();
		user_info.put("bind_ip_config", s.server_item.getProperty("ip", ""));
		user_info.put("bind_port", s.server_item.getProperty("port", ""));
		info.put("user_info", user_info);
		// A missing configuration, no SSO licence and a failed restriction all produce the same
		// 404 below.
		boolean port_ok = cfg != null && licensed && branevik.handlers.PluginTools.checkPortAndUserGroupOnLoginAction(cfg, info);
		if(port_ok == false) {
			GatewayHook.write(s, 404, "Not Found", "text/plain", "There is no SAML sign-in at this address.", null);
			return(true);
		}
		// subItem selects which SAMLSSO plugin instance is looked up.
		Object plugin = branevik.handlers.Common.getPlugin("SAMLSSO", null, cfg.getProperty("subItem", ""));
		if(plugin == null) {
			GatewayHook.write(s, 404, "Not Found", "text/plain", "There is no SAML sign-in at this address.", null);
			return(true);
		}
		java.util.Properties args = new java.util.Properties();
		String path_param = param(query, "path");
		if(path_param != null) {
			args.put("path", path_param);
		}
		try {
			if(p[1].equals("metadata")) {
				// The plugin class is only known at runtime, so metadataXml(Properties) is called
				// by reflection and expected to return the XML text.
				String xml = (String) plugin.getClass().getMethod("metadataXml", java.util.Properties.class).invoke(plugin, args);
				java.util.Vector extra = new java.util.Vector();
				extra.addElement("Content-Disposition: inline; filename=\"crushmft-saml-metadata.xml\"");
				GatewayHook.write(s, 200, "OK", "application/samlmetadata+xml", xml, extra);
				return(true);
			}
			java.util.Properties r = (java.util.Properties) plugin.getClass().getMethod("loginPage", java.util.Properties.class).invoke(plugin, args);
			// A missing status defaults to "500", which, like any value other than 302 or 200,
			// ends in the 404 branch.
			String status = r.getProperty("status", "500");
			java.util.Vector extra = new java.util.Vector();
			if(status.equals("302")) {
				extra.addElement("Location: " + r.getProperty("location", "/"));
				GatewayHook.write(s, 302, "Found", "text/plain", "", extra);
			} else if(status.equals("200")) {
				if(r.getProperty("csp", "").equals("") == false) {
					extra.addElement("Content-Security-Policy: " + r.getProperty("csp"));
				}
				GatewayHook.write(s, 200, "OK", r.getProperty("type", "text/html"), r.getProperty("body", ""), extra);
			} else {
				GatewayHook.write(s, 404, "Not Found", "text/plain", "There is no SAML sign-in at this address.", null);
			}
		} catch(java.lang.reflect.InvocationTargetException e) {
			// Only failures thrown inside the plugin are caught here; lookup or cast errors
			// propagate to the caller.
			Throwable t = e.getCause() == null ? e : e.getCause();
			Log.log("SERVER", 0, "SAML sign-in page for " + (p[0].equals("") ? "SAMLSSO" : p[0]) + " failed: " + t);
			GatewayHook.write(s, 500, "Internal Server Error", "text/plain", "The SAML sign-in could not start: " + t.getMessage(), null);
		}
		return(true);
	}

	static String param(String query, String name) {
		String[] parts = query.split("&");
		for(int x = 0; x < parts.length; x++) {
			// Matching on "name=" keeps "pathx=1" from matching "path"; an empty query splits to
			// one empty string and gives null.
			if(parts[x].startsWith(name + "=")) {
				return(com.branevik.client.Common.url_decode(parts[x].substring(name.length() + 1)));
			}
		}
		return(null);
	}
}
