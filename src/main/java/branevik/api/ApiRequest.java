package branevik.api;

import branevik.handlers.SessionCrush;
import branevik.rbac.Principal;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/* One request's state, read by the operation handlers: the op, the parameters, the body tree, and the response details
  the handler fills in. */

public class ApiRequest {
	public ApiHttp http = null;
	public ApiOperation op = null;
	
	/* The request's named parameters. */
	public final Properties params = new Properties();
	public Map body = null;
	
	/* The resolved session. */
	public SessionCrush session = null;
	/* The resolved caller. */
	public Principal principal = null;
	public String requestId = "";
	
	public String contentType = null;
	/* Extra response headers ("Location: ..."), set by handlers. */
	public final Vector responseHeaders = new Vector<>();
	/* The status the handler wants on success. */
	public int status = 200;
	public boolean noReplay = false;
	/* Set when the response has already been written. */
	public boolean streamed = false;
	
	/**
	 * Answers null when the parameter is absent.
	 */
	public String str(String name) { return params.getProperty(name); }
	public String str(String name, String def) { return params.getProperty(name, def); }
	/**
	 * Only the exact value "true" is true. An absent parameter, or "TRUE", is false.
	 */
	public boolean bool(String name) { return "true".equals(params.getProperty(name, "false")); }
	public int integer(String name, int def) {
		// Answers def when the parameter is absent or is not a whole number.
		try { return Integer.parseInt(params.getProperty(name, String.valueOf(def))); }
		catch (Exception e) { return def; }
	}
	/**
	 * True for a parameter that is present even when its value is empty.
	 */
	public boolean has(String name) { return params.containsKey(name); }
}
