/*
 * Routes each API request through a fixed pipeline in handle: cut off the query and any proxy
 * prefix, split and decode the path, answer health, OAuth metadata and OPTIONS before any login,
 * then authenticate with per-address and per-credential rate limits. It then finds the operation
 * in the registry and checks the licence and whether the operation is built. Path, query and body
 * values are validated into rq.params before authorisation and the handler run. Writes that carry
 * an idempotency key are replayed, or run under a per-key lock. Every failure becomes a
 * problem+json reply through replyError, and the finally block writes one access line per request.
 */
package branevik.api;

import com.branevik.client.Common;
import com.branevik.rbac.Catalog;
import com.branevik.utils.fips.FipsException;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.ShutdownHandler;
import branevik.oauth.OAuthResource;
import branevik.rbac.AuditLog;
import branevik.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** Turns an HTTP request into the part that answers it: the version path,
    the query, the body, the login, the limits, and then the operation itself
    with every error it can come back with. */
public class ApiRouter {
	/** The result of the registry self test, computed on first use and kept
	    until it is reset. */
	static Vector self_test = null;
	/**
	 * Synchronized, so only one thread computes the result. The vector is cached even when it
	 * lists problems, so they are logged once until resetSelfTest clears it. An empty vector means
	 * nothing disagreed.
	 */
	public static synchronized Vector selfTest() {
		if (self_test == null) {
			Vector v = ApiRegistry.get().selfTest(Catalog.get(), ApiOps.ids());
			for (int x = 0; x < v.size(); x++) Log.log("SERVER", 0, "API self-test: " + v.elementAt(x));
			if (v.size() == 0) Log.log("SERVER", 1, "API self-test: the registry, the RBAC catalog and the handlers agree (" + ApiRegistry.get().operations.size() + " operations).");
			self_test = v;
		}
		return self_test;
	}
	/**
	 * The next selfTest call reruns the check and logs its findings again.
	 */
	public static synchronized void resetSelfTest() { self_test = null; }
	/** True for every path that belongs to the API. It looks at the path the
	    client wrote and, behind a proxy with a prefix, at the path with the
	    prefix taken off. */
	public static boolean matches(String rawTarget, String proxyPrefix) {
		String path = rawTarget;
		// The query is cut off first, so text after "?" can never make a path look like part of
		// the API.
		int q = path.indexOf('?');
		if (q >= 0) path = path.substring(0, q);
		if (under(path)) return true;
		// A prefix of just "/" is ignored. With prefix "/proxy/", "/proxy/WebInterface/api/v1"
		// becomes "/" + "WebInterface/api/v1", which is under the root.
		if (proxyPrefix != null && proxyPrefix.length() > 1 && path.startsWith(proxyPrefix)) return under("/" + path.substring(proxyPrefix.length()));
		return false;
	}
	static boolean under(String path) {
		String root = "/WebInterface/api";
		// Case-insensitive. The root must be followed by "/" or end there, so "/WebInterface/apix"
		// is not under it.
		return path.equalsIgnoreCase(root) || path.regionMatches(true, 0, root + "/", 0, root.length() + 1);
	}
	/** The liveness and readiness checks. "ready" needs loaded preferences,
	    a server that is not shutting down and at least one running listener. */
	public static JSONObject health(boolean readiness) {
		JSONObject o = new JSONObject();
		if (!readiness) {
			o.put("status", "ok");
			return o;
		}
		String why = null;
		try {
			// The checks run in order and the first failing one supplies the detail.
			if (ServerStatus.thisObj == null || ServerStatus.server_settings == null) why = "the preferences are not loaded yet";
			else if (ServerStatus.shutting_down || ShutdownHandler.shutdown) why = "the server is shutting down";
			else {
				boolean running = false;
				Vector list = (Vector) ServerStatus.server_settings.get("server_list");
				// Stops at the first running listener. A listener without a "running" property
				// counts as stopped.
				for (int x = 0; list != null && x < list.size() && !running; x++) running = ((Properties) list.elementAt(x)).getProperty("running", "false").equals("true");
				if (! running) why = "no listener is running";
			}
		} catch (Exception e) { why = "the server's state could not be read"; }
		o.put("status", why == null ? "ready" : "not_ready");
		if (why != null) o.put("detail", why);
		return o;
	}
	/**
	 * Returns -1 for anything that is not a hex digit, which decode treats as a broken escape.
	 */
	static int hex(char c) {
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'a' && c <= 'f') return c - 'a' + 10;
		if (c >= 'A' && c <= 'F') return c - 'A' + 10;
		return -1;
	}
	/** Decodes percent escapes once and strictly as UTF-8; a broken escape
	    or a byte sequence that is not UTF-8 is refused. */
	static String decode(String s, boolean plus_is_space) throws ApiError {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (c == '%') {
				// Two characters must follow "%". In "ab%4" the "%" is at index 2 and 2 + 2 = 4 is
				// not below the length 4, so it is refused.
				if (x + 2 >= s.length()) throw ApiError.badRequest("The request has a broken percent escape.");
				int hi = hex(s.charAt(x + 1)), lo = hex(s.charAt(x + 2));
				if (hi < 0 || lo < 0) throw ApiError.badRequest("The request has a broken percent escape.");
				// Escapes become raw bytes, so "%41" writes 4 * 16 + 1 = 65.
				b.write(hi * 16 + lo);
				x += 2;
			} else if (c == '+' && plus_is_space)
				b.write(' ');
			else if (c < 0x80) b.write(c);
			else {
				// A non-ASCII character already present in the text is written as its UTF-8 bytes,
				// so it can sit beside escaped bytes in one byte stream.
				byte[] raw = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				b.write(raw, 0, raw.length);
			}
		}
		try {
			CharsetDecoder d = StandardCharsets.UTF_8.newDecoder();
			// REPORT makes decode throw on bad sequences instead of inserting replacement
			// characters, so a lone "%FF" is refused.
			d.onMalformedInput(CodingErrorAction.REPORT);
			d.onUnmappableCharacter(CodingErrorAction.REPORT);
			return d.decode(ByteBuffer.wrap(b.toByteArray())).toString();
		} catch (Exception e) {
			throw ApiError.badRequest("The request has bytes that are not UTF-8.");
		}
	}
	static boolean control(String s) {
		// Covers the C0 controls and DEL only.
		for (int x = 0; x < s.length(); x++) if (s.charAt(x) < 0x20 || s.charAt(x) == 0x7f) return true;
		return false;
	}
	/** The decoded segments after the API root. Empty segments, control
	    characters, backslashes, double encoding, "." and ".." are refused. */
	static String[] segments(String rest) throws ApiError {
		// The root itself, with or without a trailing slash, has no segments.
		if (rest.equals("") || rest.equals("/")) return new String[0];
		if (rest.length() > 2000) throw ApiError.badRequest("The path is too long.");
		// The -1 limit keeps trailing empty pieces, so "/a//b" yields an empty middle piece that
		// is refused below.
		String[] parts = rest.substring(1).split("/", -1);
		int n = parts.length;
		// Only a single segment may carry a trailing slash: "/v1/" gives ["v1", ""] and is cut to
		// one segment. "/v1/docs/" keeps its empty third piece and is refused.
		if (n == 2 && parts[1].equals("")) n = 1;
		String[] out = new String[n];
		for (int x = 0; x < n; x++) {
			String raw = parts[x];
			if (raw.equals("")) throw ApiError.badRequest("The path has an empty segment.");
			// Checked before decoding for literal characters and again after decoding for escaped
			// ones such as "%0A".
			if (control(raw) || raw.indexOf('\\') >= 0) throw ApiError.badRequest("The path has a character that is not allowed.");
			String d = decode(raw, false);
			if (control(d) || d.indexOf('\\') >= 0) throw ApiError.badRequest("The path has a character that is not allowed.");
			String lower = d.toLowerCase();
			// After one decode, any remaining escape for slash, backslash, dot, percent or NUL
			// means the client encoded twice. "%252F" decodes to "%2F" and is refused.
			if (lower.indexOf("%2f") >= 0 || lower.indexOf("%5c") >= 0 || lower.indexOf("%2e") >= 0 || lower.indexOf("%25") >= 0 || lower.indexOf("%00") >= 0)
				throw ApiError.badRequest("The path is percent-encoded twice.");
			// An encoded slash stays inside a single segment, but every piece it separates must be
			// a real name. "a%2Fb" is kept as "a/b"; "a%2F..%2Fb" is refused because of "..".
			String[] names = d.split("/", -1);
			for (int i = 0; i < names.length; i++) if (names[i].equals("") || names[i].equals(".") || names[i].equals("..")) throw ApiError.badRequest("The path has a segment that is not a name.");
			out[x] = d;
		}
		return out;
	}
	static Properties query(String q) throws ApiError {
		Properties p = new Properties();
		if (q.equals("")) return p;
		if (q.length() > 8000) throw ApiError.badRequest("The query is too long.");
		// Empty pairs such as the middle of "a=1&&b=2" are skipped. A key without "=" gets the
		// empty value, and "+" decodes to a space.
		String[] parts = q.split("&", -1);
		for (int x = 0; x < parts.length; x++) {
			if (parts[x].equals("")) continue;
			int eq = parts[x].indexOf('=');
			String k = decode(eq < 0 ? parts[x] : parts[x].substring(0, eq), true);
			String v = eq < 0 ? "" : decode(parts[x].substring(eq + 1), true);
			if (control(k) || control(v)) throw ApiError.badRequest("The query has a control character in it.");
			// Keys are compared after decoding, so "a" and "%61" count as the same parameter and
			// are refused as a repeat.
			if (p.containsKey(k)) throw ApiError.badRequest("The parameter " + ApiJson.clean(k) + " is there twice.");
			p.put(k, v);
		}
		return p;
	}
	/**
	 * Returns the value in normalised form, or throws a 400 naming the parameter.
	 */
	static String checked(ApiOperation.Param p, String v) throws ApiError {
		String what = "The parameter " + p.name;
		if (p.type.equals("integer")) {
			// Trimmed, then rewritten from the parsed Long, so " 42 " is stored as "42". The range
			// is 0 to 2147483647, and a parameter named limit must also be 1 to 1000.
			Long l = ApiMapper.wholeNumber(v.trim());
			if (l == null || l < 0 || l > 2147483647L) throw ApiError.badRequest(what + " must be a whole number.");
			if (p.name.equals("limit") && (l < 1 || l > 1000)) throw ApiError.badRequest("limit must be from 1 to 1000.");
			return l.toString();
		}
		if (p.type.equals("boolean")) {
			// Only lowercase "true" and "false" are accepted; "TRUE" is refused.
			if (! v.equals("true") && ! v.equals("false")) throw ApiError.badRequest(what + " must be true or false.");
			return v;
		}
		if (p.type.startsWith("enum:")) {
			String[] allowed = p.enumValues();
			for (int x = 0; x < allowed.length; x++) if (allowed[x].equals(v)) return v;
			// The message lists the text after "enum:", so "enum:a|b" reads "a, b".
			throw ApiError.badRequest(what + " must be one of: " + p.type.substring(5).replace("|", ", ") + ".");
		}
		// This limit reaches only list and plain string values, because the number, boolean and
		// enum cases have already returned.
		if (v.length() > 2000) throw ApiError.badRequest(what + " is longer than 2000 characters.");
		if (p.type.equals("list")) {
			// Items are trimmed and rejoined, so " a , b" becomes "a,b". Both "a,,b" and an empty
			// value are refused, because splitting "" gives one empty item.
			String[] items = v.split(",", -1);
			StringBuffer sb = new StringBuffer();
			for (int x = 0; x < items.length; x++) {
				if (items[x].trim().equals("")) throw ApiError.badRequest(what + " has an empty item.");
				sb.append(x > 0 ? "," : "").append(items[x].trim());
			}
			return sb.toString();
		}
		return v;
	}
	/** Query parameters the operation does not declare are refused; every
	    declared path and query parameter is checked or given its default. */
	static void parameters(ApiRequest rq, Properties path, Properties query) throws ApiError {
		// Query keys are looked up only among query parameters, so a path parameter's name sent in
		// the query is refused.
		for (Iterator i = query.keySet().iterator(); i.hasNext();) {
			String k = i.next().toString();
			if (rq.op.param(k, "query") == null) throw ApiError.badRequest("This operation has no parameter " + ApiJson.clean(k) + ".");
		}
		for (int x = 0; x < rq.op.params.size(); x++) {
			ApiOperation.Param p = (ApiOperation.Param) rq.op.params.elementAt(x);
			// Body parameters are handled by body(), after the body has been read.
			if (p.in.equals("body")) continue;
			String v = p.in.equals("path") ? path.getProperty(p.name) : query.getProperty(p.name);
			if (v == null) {
				if (p.required) throw ApiError.badRequest("The parameter " + p.name + " is missing.");
				// An empty default means there is none, so an absent optional parameter stays out
				// of rq.params.
				if (! p.def.equals("")) rq.params.put(p.name, p.def);
			} else
				rq.params.put(p.name, checked(p, v));
		}
		// a path value the operation did not name is taken exactly as it was cut
		for (Iterator i = path.keySet().iterator(); i.hasNext();) {
			String k = i.next().toString();
			if (! rq.params.containsKey(k)) rq.params.put(k, path.getProperty(k));
		}
	}
	/** Checks the JSON body against the operation's body parameters. Field
	    errors are collected and reported together in one validation error. */
	static void body(ApiRequest rq) throws ApiError {
		JSONArray errors = new JSONArray();
		boolean declares = false;
		// Records whether the operation declares any body parameter.
		for (int x = 0; x < rq.op.params.size(); x++) if (((ApiOperation.Param) rq.op.params.elementAt(x)).in.equals("body")) declares = true;
		// With no body, a required body field is a plain 400 rather than a validation error.
		// Optional scalar fields get their defaults; object, array and any fields never do.
		if (rq.body == null) {
			for (int x = 0; x < rq.op.params.size(); x++) {
				ApiOperation.Param p = (ApiOperation.Param) rq.op.params.elementAt(x);
				if (p.in.equals("body") && p.required) throw ApiError.badRequest("This operation needs a JSON body with " + p.name + ".");
				else if (p.in.equals("body") && ! p.type.equals("object") && ! p.type.equals("array") && ! p.type.equals("any") && ! rq.params.containsKey(p.name) && ! p.def.equals(""))
					rq.params.put(p.name, p.def);
			}
			return;
		}
		// A body sent to an operation without body parameters is refused outright.
		if (! declares) throw ApiError.badRequest("This operation takes no body.");
		ApiJson.checkLengths(rq.body, 100000, "body");
		for (Iterator i = rq.body.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String k = String.valueOf(e.getKey());
			ApiOperation.Param p = rq.op.param(k, "body");
			if (p == null) {
				errors.add(fieldError(k, "unknown", "This operation has no field " + ApiJson.clean(k) + "."));
				continue;
			}
			Object v = e.getValue();
			// Null values and "any" fields are not copied into params. A null required scalar is
			// therefore reported missing by the second pass.
			if (v == null || p.type.equals("any")) continue;
			if (p.type.equals("boolean") && ! (v instanceof Boolean)) {
				errors.add(fieldError(k, "type", "Must be true or false."));
				continue;
			}
			// Any Number with no fraction passes: 3.0 is accepted and stored below as "3", while
			// 3.5 is refused. Unlike query integers, no range is checked here.
			if (p.type.equals("integer") && (! (v instanceof Number) || ((Number) v).doubleValue() != Math.rint(((Number) v).doubleValue()))) {
				errors.add(fieldError(k, "type", "Must be a whole number."));
				continue;
			}
			if (p.type.equals("object")) {
				if (! (v instanceof Map)) errors.add(fieldError(k, "type", "Must be an object."));
				continue;
			}
			if (p.type.equals("array")) {
				if (! (v instanceof List)) errors.add(fieldError(k, "type", "Must be a list."));
				continue;
			}
			// String, list and enum fields must be JSON strings. Lists are not split or trimmed
			// here as they are in query values.
			if (!p.type.equals("boolean") && !p.type.equals("integer") && !(v instanceof String)) {
				errors.add(fieldError(k, "type", "Must be a string."));
				continue;
			}
			// Reuses the query rules only for membership; a failure is collected instead of
			// thrown.
			if (p.type.startsWith("enum:") && checkedOrNull(p, v.toString()) == null) {
				errors.add(fieldError(k, "enum", "Must be one of: " + p.type.substring(5).replace("|", ", ") + "."));
				continue;
			}
			// Only scalar fields reach params. Object and array values stay in rq.body for the
			// handler.
			rq.params.put(k, v instanceof Number ? String.valueOf(((Number) v).longValue()) : v.toString());
		}
		// The second pass reports missing required fields and fills in defaults for absent
		// optional scalars.
		for (int x = 0; x < rq.op.params.size(); x++) {
			ApiOperation.Param p = (ApiOperation.Param) rq.op.params.elementAt(x);
			if (! p.in.equals("body")) continue;
			boolean structured = p.type.equals("object") || p.type.equals("array") || p.type.equals("any");
			if (structured) {
				if (p.required && rq.body.get(p.name) == null) errors.add(fieldError(p.name, "required", "Is missing."));
			} else if (p.required && ! rq.params.containsKey(p.name))
				errors.add(fieldError(p.name, "required", "Is missing."));
			else if (! rq.params.containsKey(p.name) && ! p.def.equals(""))
				rq.params.put(p.name, p.def);
		}
		// All field errors go out in one reply; the message reads "1 field" or "2 fields" by
		// count.
		if (errors.size() > 0) throw ApiError.validation("The body has " + errors.size() + " field" + (errors.size() == 1 ? "" : "s") + " that cannot be used.", errors);
	}
	static String checkedOrNull(ApiOperation.Param p, String v) {
		try {
			return checked(p, v);
		} catch (ApiError e) {
			return null;
		}
	}
	static JSONObject fieldError(String field, String rule, String message) {
		JSONObject o = new JSONObject();
		o.put("field", field);
		o.put("rule", rule);
		o.put("message", message);
		return o;
	}
	/**
	 * Every reply, success or error, carries these headers.
	 */
	static Vector baseHeaders(String rid) {
		Vector h = new Vector();
		h.addElement("Cache-Control: no-store");
		h.addElement("X-Content-Type-Options: nosniff");
		h.addElement("X-Request-Id: " + rid);
		return h;
	}
	static void reply(ApiHttp http, ApiRequest rq, int status, Object result, String rid) throws Exception {
		// A streamed reply was already written by the handler, so nothing more is sent.
		if (rq != null && rq.streamed) return;
		Vector h = baseHeaders(rid);
		if (rq != null) h.addAll(rq.responseHeaders);
		String type = "application/json; charset=utf-8";
		byte[] body;
		// A handler that sets contentType can return raw text or bytes instead of JSON.
		if (rq != null && rq.contentType != null && result instanceof String) {
			type = rq.contentType;
			body = ((String) result).getBytes("UTF8");
		} else if (rq != null && rq.contentType != null && result instanceof byte[]) {
			type = rq.contentType;
			body = (byte[]) result;
		} else if (status == 204 || status == 202 && result == null)
			body = new byte[0];
		else
			body = (ApiJson.write(result) + "\n").getBytes("UTF8");
		// Success codes get fixed reason phrases and anything else uses the error title. A 204 is
		// sent without a Content-Type.
		http.write(status, status == 200 ? "OK" : status == 201 ? "Created" : status == 202 ? "Accepted" : status == 204 ? "No Content" : ApiError.title(status),
			status == 204 ? null : type, h, body, false);
	}
	static void replyError(ApiHttp http, ApiError e, String operation, String rid) {
		try {
			// Warns about an error code missing from the errors table, but only when the registry
			// loaded.
			if (ApiRegistry.get().error == null && ! ApiRegistry.get().errors.containsKey(e.code)) Log.log("SERVER", 0, "API: the error code " + e.code + " is not in assets/api/errors.tsv");
			Vector h = baseHeaders(rid);
			h.addAll(e.headers);
			byte[] body = (ApiJson.write(e.problem("/WebInterface/api/v1", operation, rid)) + "\n").getBytes("UTF8");
			http.write(e.status, ApiError.title(e.status), "application/problem+json; charset=utf-8", h, body, e.status == 413);
		} catch (Exception io) {
			// Write failures are logged rather than thrown, because this is called from catch
			// blocks.
			Log.log("HTTP_SERVER", 2, io);
		}
	}
	/** An empty list allows every address; otherwise the address must match
	    one of the comma-separated patterns. */
	static boolean ipAllowed(String list, String ip) {
		if (list.trim().equals("")) return true;
		String[] parts = list.split(",");
		// Blank entries, as in "a,,b", are skipped.
		for (int x = 0; x < parts.length; x++) if (! parts[x].trim().equals("") && Common.do_search(parts[x].trim(), ip, false, 0)) return true;
		return false;
	}
	/** Answers one API request and writes one access log line for it. */
	public static void handle(ApiHttp http) {
		long start = System.currentTimeMillis();
		String rid = http.requestId(), path;
		ApiOperation op = null;
		ApiRequest rq = null;
		// status feeds the access line written in finally.
		int status = 500;
		// Decides whether finally ends an anonymous session and whether the log line names an
		// owner.
		boolean logged_in = false;
		String method = http.method();
		path = http.rawTarget();
		try {
			String query = "";
			int q = path.indexOf('?');
			if (q >= 0) {
				query = path.substring(q + 1);
				path = path.substring(0, q);
			}
			String prefix = http.proxyPrefix();
			// The prefix is cut only when the path is not already under the root, so a direct
			// request keeps its path.
			if (prefix != null && prefix.length() > 1 && path.startsWith(prefix) && ! under(path)) path = "/" + path.substring(prefix.length());
			if (! path.equals("/WebInterface/api") && ! path.startsWith("/WebInterface/api/")) throw ApiError.notFound("There is nothing here.");
			// segments gets what follows the root, such as "/v1/docs".
			String[] segs = segments(path.substring("/WebInterface/api".length()));
			// HEAD is routed as GET
			boolean head = method.equals("HEAD");
			String m = head ? "GET" : method;
			// health and readiness are answered before the allow-list, the DMZ
			// check and the login
			if (segs.length == 1 && (segs[0].equals("healthz") || segs[0].equals("readyz"))) {
				// Disabled health checks answer 404 like any unknown path.
				if (! ApiSettings.health()) throw ApiError.notFound("There is nothing here.");
				if (! m.equals("GET")) throw new ApiError(405, "method_not_allowed", "This path takes GET.").header("Allow: GET, HEAD");
				JSONObject h = health(segs[0].equals("readyz"));
				// A not-ready server answers 503, so a probe sees the failure from the status
				// alone.
				status = "not_ready".equals(h.get("status")) ? 503 : 200;
				// rq is null here, so reply sends JSON with only the base headers.
				reply(http, null, status, h, rid);
				return;
			}
			// a disabled API, or a listener with the API off, answers as if
			// nothing were here
			if (! ApiSettings.enabled()) throw ApiError.notFound("There is nothing here.");
			Properties listener = http.listener();
			// A listener without an "api" property counts as allowed.
			if (listener != null && listener.getProperty("api", "true").equalsIgnoreCase("false")) throw ApiError.notFound("There is nothing here.");
			if (! ipAllowed(ApiSettings.allowedIps(), http.remoteIp())) throw ApiError.forbidden("The API is not open to this address (api_allowed_ips).");
			if (http.fromDmz() && ! ApiSettings.fromDmz().equals("all")) throw new ApiError(403, "dmz_not_allowed", "The API does not answer requests that come through a DMZ (api_from_dmz).");
			// OAuth protected-resource metadata, served without a login
			String resourceKind = path.equals("/WebInterface/api/v1/oauth-resource") ? "api" : path.equals("/WebInterface/api/v1/mcp/oauth-resource") ? "mcp" : null;
			if (resourceKind != null && m.equals("GET")) {
				// If OAuth is off for this kind or no address can be built, the path answers 404.
				String address = OAuthResource.answers(resourceKind) ? OAuthResource.addressFor(http.authority()) : null;
				if (address == null) throw ApiError.notFound("There is nothing here.");
				String pp = http.proxyPrefix();
				// own is the proxy prefix without its trailing slash, so "/proxy/" gives "/proxy".
				// It is empty when there is no prefix or the prefix is "/".
				String own = pp != null && ! pp.equals("/") ? pp.endsWith("/") ? pp.substring(0, pp.length() - 1) : pp : "";
				Vector h = baseHeaders(rid);
				// Lets a page from any origin read the metadata.
				h.addElement("Access-Control-Allow-Origin: *");
				status = 200;
				http.write(200, "OK", "application/json; charset=utf-8", h,
					(ApiJson.write(OAuthResource.document(address, own, resourceKind)) + "\n").getBytes("UTF8"), false);
				return;
			}
			// OPTIONS is answered before login with one fixed Allow list, whatever the path.
			if (method.equals("OPTIONS")) {
				Vector h = baseHeaders(rid);
				h.addElement("Allow: GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS");
				status = 204;
				http.write(204, "No Content", null, h, new byte[0], false);
				return;
			}
			// failed logins are rate limited per address
			try {
				// requests for the reference documents are flagged for the authenticator
				boolean reference = m.equals("GET") && segs.length == 2 && segs[0].equals("v1") && (segs[1].equals("docs") || segs[1].equals("docs.md") || segs[1].equals("openapi.json"));
				ApiAuth.authenticate(http, reference);
			} catch (ApiError e) {
				// Only 401 refusals count against the address. take returns the seconds to wait,
				// with 0 still under the limit, and otherwise the original error is rethrown.
				int wait = e.status == 401 ? ApiLimits.take("ip:" + http.remoteIp(), ApiSettings.ratePerMinute()) : 0;
				if (wait > 0) throw new ApiError(429, "rate_limited", "Too many requests from this address. Try again in " + wait + " seconds.").header("Retry-After: " + wait);
				throw e;
			}
			logged_in = true;
			SessionCrush s = http.session();
			// After login every request counts against the credential, successful ones included.
			int wait = ApiLimits.take(ApiAuth.limitKey(s), ApiSettings.ratePerMinute());
			if (wait > 0) throw new ApiError(429, "rate_limited", "Too many requests for this credential. Try again in " + wait + " seconds.").header("Retry-After: " + wait);
			ApiRegistry reg = ApiRegistry.get();
			// A plain Exception ends in the Throwable branch: the cause is logged and the client
			// gets a 500.
			if (reg.error != null) throw new Exception("the API registry did not load: " + reg.error);
			// Called for its logging only; the result is not used here.
			selfTest();
			ApiRegistry.Match match = reg.find(m, segs);
			if (match.op == null) {
				// A path that matches with another method answers 405, and the Allow header lists
				// those methods, such as "GET, POST".
				if (match.allowed.size() == 0) throw ApiError.notFound("There is no such operation.");
				StringBuffer allow = new StringBuffer();
				for (int x = 0; x < match.allowed.size(); x++) allow.append(x > 0 ? ", " : "").append(match.allowed.elementAt(x));
				throw new ApiError(405, "method_not_allowed", "This path takes: " + allow + ".").header("Allow: " + allow);
			}
			op = match.op;
			// the license is checked before whether the operation is built
			ApiError unlicensed = ApiHttp.licenseRefusal(http, op);
			if (unlicensed != null) throw unlicensed;
			// Unbuilt operations answer 501 and carry their phase.
			if (! op.built()) {
				throw new ApiError(501, "not_implemented",
					op.status.equals("hold") ? "This operation is in the plan but on hold." : "This operation is planned for phase " + op.phase + " and is not built yet.")
					.with("phase", op.phase);
			}
			rq = new ApiRequest();
			rq.http = http;
			rq.op = op;
			rq.session = s;
			rq.requestId = rid;
			// The query is parsed only after routing, so a malformed query on an unknown path
			// still gets 404.
			parameters(rq, match.pathParams, query(query));
			// A body is read only for these methods; a GET body is never read.
			if (m.equals("POST") || m.equals("PUT") || m.equals("PATCH") || m.equals("DELETE")) {
				byte[] b = http.readBody(ApiSettings.maxBodyBytes());
				// An empty body is fine with JSON or no Content-Type, but is refused with any
				// other type.
				if (b != null && b.length > 0) {
					String ct = http.header("Content-Type");
					if (ct == null || ! ct.trim().toLowerCase().startsWith("application/json")) throw new ApiError(415, "unsupported_media_type", "A body must be Content-Type: application/json.");
					rq.body = ApiJson.parseObject(b);
				} else if (http.header("Content-Type") != null && ! http.header("Content-Type").trim().toLowerCase().startsWith("application/json"))
					throw new ApiError(415, "unsupported_media_type", "A body must be Content-Type: application/json.");
			}
			// Runs even without a body, so missing required fields are reported and defaults
			// applied.
			body(rq);
			// authorisation is decided before any handler runs
			ApiAuth.decide(rq);
			// A stored result from an earlier identical write is returned without running the
			// handler.
			Object result = ApiWrites.replay(rq);
			if (result == null) {
				String once = ApiWrites.idempotencyId(rq);
				if (once == null)
					result = ApiOps.run(rq);
				else synchronized (ApiWrites.lock("once:" + once)) {
					result = ApiWrites.replay(rq);
					if (result == null) {
						result = ApiOps.run(rq);
						if (rq.status >= 200 && rq.status < 300) ApiWrites.remember(rq, result);
					}
				}
			}
			status = rq.status;
			// A HEAD request also gets the operation id as a header.
			if (head) rq.responseHeaders.addElement("X-Operation: " + op.id);
			reply(http, rq, status, result, rid);
		} catch (ApiError e) {
			status = e.status;
			// Refusals are audited only when a principal is known and the code is not
			// not_open_yet. Audit failures are ignored so the reply still goes out.
			if (e.status == 403 && rq != null && rq.principal != null && ! e.code.equals("not_open_yet")) {
				try { AuditLog.write("deny", rq.principal.label(), "", "api " + op.id, "refused", e.code + ": " + e.detail, http.remoteIp()); } catch (Exception ignore) {}
			}
			replyError(http, e, op == null ? null : op.id, rid);
		} catch (FipsException e) {
			status = 409;
			// FIPS refusals answer 409 and carry the FIPS id.
			replyError(http, new ApiError(409, "fips_restricted", e.getMessage()).with("fips_id", e.id()), op == null ? null : op.id, rid);
		} catch (Throwable t) {
			status = 500;
			// The full trace is logged under the request id, while the client gets only a generic
			// 500 with that id.
			Log.log("SERVER", 0, "API " + rid + " " + method + " " + ApiJson.clean(path) + (op == null ? "" : " (" + op.id + ")") + " failed:");
			Log.log("SERVER", 0, t instanceof Exception ? (Exception) t : new Exception(t));
			replyError(http, ApiError.internal(rid), op == null ? null : op.id, rid);
		} finally {
			// Early answers such as health, metadata, OPTIONS and login failures never set
			// logged_in, so their anonymous session is ended here.
			if (! logged_in) http.endAnonymousSession();
			try {
				// the log line names the owner, never a credential
				String who = logged_in && http.session() != null ? ApiAuth.ownerKey(http.session()) : "-";
				// The line holds request id, method, cleaned path, status, operation id, owner and
				// elapsed milliseconds.
				Log.log("SERVER", 1, "API " + rid + " " + method + " " + ApiJson.clean(path) + " " + status + " " + (op == null ? "-" : op.id) + " " +
					who + " " + (System.currentTimeMillis() - start) + "ms");
			} catch (Exception ignore) {}
		}
	}
}
