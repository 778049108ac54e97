package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.server.ServerStatus;

import java.io.OutputStream;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** The MCP endpoint: one JSON-RPC request or notification per body, answered as JSON. The tools
    are the three generic ones (api_search, api_describe, api_call) plus one per operation the
    credential may use, each run as a nested call through the ordinary API. */
public class ApiMcp {
	// The versions answered: the stateless generation, then the stateful ones, latest first.
	static final String[] MODERN = new String[]{"2026-07-28"};
	/**
	 * Keep the newest first: initialize falls back to LEGACY[0] when the client asks for a version
	 * not listed here.
	 */
	static final String[] LEGACY = new String[]{"2025-11-25", "2025-06-18", "2025-03-26", "2024-11-05"};
	// The catalog operations MCP does not offer: the transport itself, the catalog and the health read.
	static final String SKIP = ",mcp.endpoint,api.docs,api.openapi,health.live,health.ready,";
	static final String META = "io.modelcontextprotocol/";
	static final String INSTRUCTIONS = "This is the administration API of a CrushMFT server. "
			+ "Each tool is one API operation; its name is the operation id with _ in place of the dots. "
			+ "Only the tools this credential may use are listed. A tool that reads is marked read-only. "
			+ "Before a change, call the tool with dry_run=true where it has that argument: it answers what "
			+ "would change and changes nothing. Secrets are never returned: a secret reads as {\"set\": true}, "
			+ "and sent back that way it is left alone. api_search finds a tool by words, api_describe gives "
			+ "one tool's arguments, api_call runs one by name.";

	static boolean in(final String[] list, final String v) {
		for (int x = 0; x < list.length; x++) {
			if (list[x].equals(v)) {
				return true;
			}
		}
		return false;
	}

	static JSONArray versions() {
		final JSONArray a = new JSONArray();
		for (int x = 0; x < MODERN.length; x++) {
			a.add(MODERN[x]);
		}
		for (int x = 0; x < LEGACY.length; x++) {
			a.add(LEGACY[x]);
		}
		return a;
	}

	static JSONObject serverInfo() {
		final JSONObject o = new JSONObject();
		o.put("name", Common.productName());
		String v = "";
		try {
			v = ServerStatus.siSG("version_info_str") + ServerStatus.siSG("sub_version_info_str");
		} catch (final Throwable t) {
		}
		// Any failure reading the version, or an empty result, reports "v1" rather than an empty
		// string.
		o.put("version", v.equals("") ? "v1" : v);
		return o;
	}

	static JSONObject error(final ApiRequest rq, final Object id, final int http, final int code,
			final String message, final Object data) {
		rq.status = http;
		final JSONObject e = new JSONObject();
		e.put("code", Long.valueOf(code));
		e.put("message", message);
		if (data != null) {
			e.put("data", data);
		}
		final JSONObject o = new JSONObject();
		o.put("jsonrpc", "2.0");
		// A null id is left out, as for a request whose id could not be accepted.
		if (id != null) {
			o.put("id", id);
		}
		o.put("error", e);
		return o;
	}

	/** A JSON-RPC result answer. modern marks a stateless (2026-07-28) answer, which carries its
	    terminal resultType and the server info under io.modelcontextprotocol/serverInfo in _meta. */
	static JSONObject answer(final Object id, final JSONObject result, final boolean modern) {
		// Only a stateless answer gets resultType and _meta; a stateful answer's result is sent
		// exactly as built.
		if (modern) {
			result.put("resultType", "complete");
			final JSONObject meta = new JSONObject();
			meta.put(META + "serverInfo", serverInfo());
			result.put("_meta", meta);
		}
		final JSONObject o = new JSONObject();
		o.put("jsonrpc", "2.0");
		o.put("id", id);
		o.put("result", result);
		return o;
	}

	// The tool name of an operation: its id, dots to underscores.
	static String toolName(final ApiOperation op) {
		return op.id.replace('.', '_');
	}

	/** The operations this credential may use, in catalog order. */
	static Vector usableOps(final ApiRequest rq) {
		final Vector out = new Vector();
		final Vector ops = ApiRegistry.get().operations;
		final String mode = assistant(rq);
		for (int x = 0; x < ops.size(); x++) {
			final ApiOperation op = (ApiOperation) ops.elementAt(x);
			// Exact match on the comma-wrapped id; a plain substring test would also skip ids that
			// merely contain a listed one.
			if (SKIP.indexOf("," + op.id + ",") >= 0) {
				continue;
			}
			// For an assistant the list is the set of operations it may see, so it never
			// even learns the names of the others.
			if (mode != null && !assistantMay(rq, mode, op)) {
				continue;
			}
			if (ApiDocs.usable(rq, op)) {
				out.addElement(op);
			}
		}
		return out;
	}

	/** What an internal caller marked its request as: "read" or "propose" for an assistant.
	    Null for everything else, including every request that is not internal. */
	static String assistant(final ApiRequest rq) {
		// The assistant header counts only on an internal request; a client sending it from
		// outside gets the ordinary list.
		if (rq == null || rq.http == null || !rq.http.internal()) {
			return null;
		}
		String m = rq.http.header("X-CrushMFT-Assistant");
		if (m == null) {
			return null;
		}
		m = m.trim();
		// Any other value, such as "write" or "", counts as no assistant at all.
		return m.equals("read") || m.equals("propose") ? m : null;
	}

	/** Operations an assistant may never see, let alone propose. */
	static final String ASSISTANT_NEVER = ",tokens.issue,tokens.revoke,proposals.approve,proposals.reject,"
			+ "server.debug.upload,users.login-token.create,";

	/** Whether an assistant's list may contain this operation: never the operations above nor
	    the proposals, tokens, events and webhooks areas, only reads on a read turn, and only the
	    areas named in X-CrushMFT-Assistant-Areas when that header names any. */
	static boolean assistantMay(final ApiRequest rq, final String mode, final ApiOperation op) {
		if (ASSISTANT_NEVER.indexOf("," + op.id + ",") >= 0) {
			return false;
		}
		if (op.id.startsWith("proposals.") || op.id.startsWith("tokens.") || op.id.startsWith("events.")
				|| op.id.startsWith("webhooks.")) {
			return false;
		}
		if (mode.equals("read") && !op.readOnly) {
			return false;
		}
		// An empty or "*" area list leaves every area open.
		final String areas = rq.http.header("X-CrushMFT-Assistant-Areas");
		if (areas != null && !areas.trim().equals("") && !areas.trim().equals("*")) {
			// Spaces are removed and the list is comma-wrapped so areas match whole names: "users,
			// groups" becomes ",users,groups," and matches area "users" but not "user".
			return ("," + areas.replace(" ", "") + ",").indexOf("," + op.area + ",") >= 0;
		}
		return true;
	}

	/** The usable operation behind a tool name, or null. */
	static ApiOperation operationOf(final ApiRequest rq, final String tool) {
		// The list is rebuilt on each lookup, so an operation the credential may not use is not
		// found even by its dotted id.
		final Vector ops = usableOps(rq);
		for (int x = 0; x < ops.size(); x++) {
			// Both the tool name (users_list) and the operation id (users.list) are accepted.
			if (toolName(((ApiOperation) ops.elementAt(x))).equals(tool)
					|| ((ApiOperation) ops.elementAt(x)).id.equals(tool)) {
				return (ApiOperation) ops.elementAt(x);
			}
		}
		return null;
	}

	/** The inputSchema an operation presents: one property per parameter. */
	static JSONObject inputSchema(final ApiOperation op) {
		final JSONObject props = new JSONObject();
		final JSONArray required = new JSONArray();
		for (int x = 0; x < op.params.size(); x++) {
			final ApiOperation.Param p = (ApiOperation.Param) op.params.elementAt(x);
			final JSONObject s = ApiDocs.schemaOf(p.type);
			if (!p.description.equals("")) {
				s.put("description", p.description);
			}
			if (!p.def.equals("")) {
				// A default, kept typed as the schema says it is.
				s.put("default", p.type.equals("integer") ? (Object) Long.valueOf(p.def)
						: (p.type.equals("boolean") ? (Object) Boolean.valueOf(p.def) : (Object) p.def));
			}
			props.put(p.name, s);
			// A path parameter is required even when not marked so, since build cannot form the
			// target without it.
			if (p.required || p.in.equals("path")) {
				required.add(p.name);
			}
		}
		final JSONObject schema = new JSONObject();
		schema.put("type", "object");
		if (props.size() > 0) {
			schema.put("properties", props);
		}
		if (required.size() > 0) {
			schema.put("required", required);
		}
		// Matches build, which rejects any argument name the operation does not have.
		schema.put("additionalProperties", Boolean.FALSE);
		return schema;
	}

	/** The tools/list entry of one operation. */
	static JSONObject tool(final ApiOperation op) {
		final JSONObject t = new JSONObject();
		t.put("name", toolName(op));
		t.put("title", op.id);
		t.put("description", (op.summary.equals("") ? op.id : op.summary) + " (" + op.method + " " + op.path + ")");
		t.put("inputSchema", inputSchema(op));
		final JSONObject a = new JSONObject();
		a.put("readOnlyHint", Boolean.valueOf(op.readOnly));
		if (!op.readOnly) {
			// A write is marked destructive when its method or its name says it deletes, removes or stops.
			a.put("destructiveHint", Boolean.valueOf(op.method.equals("DELETE") || op.id.endsWith(".delete")
					|| op.id.endsWith(".remove") || op.id.endsWith(".kick") || op.id.endsWith(".ban")
					|| op.id.endsWith(".replace") || op.id.endsWith("-when-idle") || op.id.endsWith(".stop")
					|| op.id.endsWith(".stop-all")));
			// Only PUT and DELETE are marked idempotent; POST and other writes are not.
			a.put("idempotentHint", Boolean.valueOf(op.method.equals("PUT") || op.method.equals("DELETE")));
		}
		a.put("openWorldHint", Boolean.FALSE);
		t.put("annotations", a);
		return t;
	}

	/** One of the generic tools every MCP listing carries. */
	static JSONObject metaTool(final String name, final String description, final String[][] props,
			final String[] required) {
		final JSONObject p = new JSONObject();
		for (int x = 0; x < props.length; x++) {
			final JSONObject s = new JSONObject();
			s.put("type", props[x][1]);
			s.put("description", props[x][2]);
			p.put(props[x][0], s);
		}
		final JSONArray r = new JSONArray();
		for (int x = 0; x < required.length; x++) {
			r.add(required[x]);
		}
		final JSONObject schema = new JSONObject();
		schema.put("type", "object");
		schema.put("properties", p);
		schema.put("required", r);
		schema.put("additionalProperties", Boolean.FALSE);
		final JSONObject t = new JSONObject();
		t.put("name", name);
		t.put("description", description);
		t.put("inputSchema", schema);
		final JSONObject a = new JSONObject();
		// Of the generic tools only api_call may change the server.
		a.put("readOnlyHint", Boolean.valueOf(!name.equals("api_call")));
		a.put("openWorldHint", Boolean.FALSE);
		t.put("annotations", a);
		return t;
	}

	static JSONArray metaTools() {
		final JSONArray a = new JSONArray();
		a.add(metaTool("api_search",
				"Find the operations of this server that this credential may use, by words from their name, summary or path. Answers their tool names.",
				new String[][]{
					{"query", "string", "Words to look for, such as: user password, ban, listener. Empty lists everything."},
					{"limit", "integer", "At most this many, 1 to 200. Default 25."}
				}, new String[]{"query"}));
		a.add(metaTool("api_describe", "The description and the arguments of one operation, by its tool name.",
				new String[][]{
					{"name", "string", "The tool name, as api_search gives it."}
				}, new String[]{"name"}));
		a.add(metaTool("api_call",
				"Run one operation by its tool name, with its arguments. The same as calling that tool.",
				new String[][]{
					{"name", "string", "The tool name, as api_search gives it."},
					{"arguments", "object", "The operation's arguments, as api_describe names them."}
				}, new String[]{"name"}));
		return a;
	}

	static JSONObject text(final String text, final boolean isError, final Object structured) {
		final JSONObject c = new JSONObject();
		c.put("type", "text");
		c.put("text", text);
		final JSONArray content = new JSONArray();
		content.add(c);
		final JSONObject r = new JSONObject();
		r.put("content", content);
		r.put("isError", Boolean.valueOf(isError));
		// structuredContent is left out of an error result even when a value is passed.
		if (structured != null && !isError) {
			r.put("structuredContent", structured);
		}
		return r;
	}

	/** The tool dispatch: one nested request run through the ordinary API router, so a tools/call
	    goes through the same handling as the same operation over REST. The reply is captured,
	    never written to the client. */
	static class Inner implements ApiHttp {
		final ApiHttp outer;
		final String method;
		final String target;
		final String rid;
		final byte[] body;
		int status = 0;
		String contentType = null;
		byte[] answer = new byte[0];

		Inner(final ApiHttp outer, final String method, final String target, final byte[] body, final String rid) {
			this.outer = outer;
			this.method = method;
			this.target = target;
			this.body = body;
			this.rid = rid;
		}

		@Override
		public String method() {
			return method;
		}

		@Override
		public String rawTarget() {
			return target;
		}

		@Override
		public String header(final String name) {
			// Only the caller's own credential headers pass through, so the nested call
			// authorizes exactly as the client's did.
			final String n = name.toLowerCase();
			if (n.equals("content-type")) {
				// The content type follows the body: a call with no body argument sends no
				// Content-Type.
				return body == null ? null : "application/json";
			}
			// The nested request carries no Origin, Host, MCP or X-CrushMFT-Assistant header, so
			// the assistant limits are applied in callTool before dispatch, not by the nested run.
			return (n.equals("authorization") || n.equals("x-crushmft-c2f")) ? outer.header(name) : null;
		}

		@Override
		public String remoteIp() {
			return outer.remoteIp();
		}

		@Override
		public boolean fromDmz() {
			return outer.fromDmz();
		}

		@Override
		public Properties listener() {
			return outer.listener();
		}

		@Override
		public String proxyPrefix() {
			return "/";
		}

		@Override
		public SessionCrush session() {
			return outer.session();
		}

		@Override
		public boolean hasSessionCookie() {
			return outer.hasSessionCookie();
		}

		@Override
		public boolean login() {
			return ApiAuth.real(outer.session());
		}

		@Override
		public String legacy(final Properties request) throws Exception {
			return outer.legacy(request);
		}

		@Override
		public OutputStream openStream(final int status, final String contentType, final Vector headers)
				throws ApiError {
			// A one-shot tool answer cannot hold an open stream; events ride GET /events/stream.
			throw ApiError.badRequest("The event stream is not a tool: read it at GET /events/stream.");
		}

		@Override
		public byte[] readBody(final long max) throws Exception {
			// A null body is passed through as null, never checked against max.
			if (body != null && body.length > max) {
				throw new ApiError(413, "payload_too_large",
						"The arguments are larger than the API takes in one request.");
			}
			return body;
		}

		@Override
		public void write(final int status, final String reason, final String contentType,
				final Vector headers, final byte[] body, final boolean close) {
			this.status = status;
			this.contentType = contentType;
			// A null answer body is kept as an empty array, so the caller can always decode it.
			this.answer = body == null ? new byte[0] : body;
		}

		@Override
		public void endAnonymousSession() {
		}

		@Override
		public String requestId() {
			return rid;
		}

		@Override
		public boolean internal() {
			return outer.internal();
		}
	}

	/** A parameter value written as the text the server parses it from. */
	static String asText(final Object v) {
		if (v instanceof Number) {
			final double d = ((Number) v).doubleValue();
			// JSON numbers may arrive as doubles; a whole value is written without a fraction, so
			// 3.0 becomes "3" while 2.5 stays "2.5". Infinity and NaN keep their own text.
			return (d == Math.rint(d) && !Double.isInfinite(d)) ? String.valueOf(((Number) v).longValue()) : v.toString();
		}
		return String.valueOf(v);
	}

	/** The nested call a tools/call makes: the target and body of the operation it runs, or the
	    error that stops it. The argument names are checked against the operation's own parameters. */
	static class Built {
		String error = null;
		String target = null;
		String body = null;
	}

	static Built build(final ApiOperation op, final Map args) {
		final Built b = new Built();
		final Map a = args == null ? new JSONObject() : args;
		// A name that is not one of the operation's is a mistake to say, not a value to ignore.
		final Iterator it = a.keySet().iterator();
		while (it.hasNext()) {
			final String k = String.valueOf(it.next());
			if (op.param(k, "path") == null && op.param(k, "query") == null && op.param(k, "body") == null) {
				final StringBuffer names = new StringBuffer();
				for (int x = 0; x < op.params.size(); x++) {
					names.append(x > 0 ? ", " : "").append(((ApiOperation.Param) op.params.elementAt(x)).name);
				}
				b.error = "The tool " + toolName(op) + " has no argument " + ApiJson.clean(k) + ". It takes: "
						+ (names.length() == 0 ? "nothing" : names.toString()) + ".";
				return b;
			}
		}
		// A root path becomes empty so the target ends at /WebInterface/api/v1 with no trailing
		// slash.
		String path = op.path.equals("/") ? "" : op.path;
		final StringBuffer query = new StringBuffer();
		final JSONObject body = new JSONObject();
		boolean has_body = false;
		for (int x = 0; x < op.params.size(); x++) {
			final ApiOperation.Param p = (ApiOperation.Param) op.params.elementAt(x);
			final Object v = a.get(p.name);
			if (p.in.equals("path")) {
				// A path argument that is absent, empty, an object or a list cannot fill the
				// placeholder, so the call stops.
				if (v == null || v instanceof Map || v instanceof List || asText(v).equals("")) {
					b.error = "The argument " + p.name + " is missing.";
					return b;
				}
				// The value is URL-encoded before it replaces {name}, so a slash in it cannot add
				// a path segment.
				path = path.replace("{" + p.name + "}", ApiAuth.enc(asText(v)));
			} else if (v != null) {
				if (p.in.equals("query")) {
					String s;
					if (v instanceof List) {
						final StringBuffer sb = new StringBuffer();
						for (int n = 0; n < ((List) v).size(); n++) {
							// A list in the query is joined with commas: [1, 2.0, "a"] becomes
							// "1,2,a" before encoding.
							sb.append(n > 0 ? "," : "").append(asText(((List) v).get(n)));
						}
						s = sb.toString();
					} else if (v instanceof Map) {
						b.error = "The argument " + p.name + " must not be an object.";
						return b;
					} else {
						s = asText(v);
					}
					query.append(query.length() > 0 ? "&" : "").append(p.name).append('=').append(ApiAuth.enc(s));
				} else {
					// All body parameters go into one JSON object; when none was given the body
					// stays null.
					body.put(p.name, v);
					has_body = true;
				}
			}
		}
		b.target = "/WebInterface/api/v1" + path + (query.length() > 0 ? "?" + query : "");
		b.body = has_body ? ApiJson.write(body) : null;
		return b;
	}

	/** Whether an operation accepts this argument at all. */
	static boolean takes(final ApiOperation op, final String name) {
		for (int x = 0; x < op.params.size(); x++) {
			if (((ApiOperation.Param) op.params.elementAt(x)).name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** The tools/call result for one operation. The nested answer is handed back as the content and,
	    when it is an object the server answered as JSON, as the structured result. */
	static JSONObject call(final ApiRequest rq, final ApiOperation op, final Map args) throws Exception {
		final Built b = build(op, args);
		if (b.error != null) {
			return text(b.error, true, null);
		}
		final Inner inner = new Inner(rq.http, op.method, b.target, b.body == null ? null : b.body.getBytes("UTF8"),
				rq.requestId + "t");
		ApiRouter.handle(inner);
		String answer = new String(inner.answer, "UTF8").trim();
		// Status 0 means the router never wrote an answer, and counts as a failure.
		final boolean failed = inner.status >= 400 || inner.status == 0;
		Object structured = null;
		// Only a JSON object answer becomes structured content; an array or other text is returned
		// as text alone.
		if (!failed && inner.contentType != null && inner.contentType.startsWith("application/json")
				&& answer.startsWith("{")) {
			try {
				structured = ApiJson.parseObject(inner.answer);
			} catch (final Exception e) {
				structured = null;
			}
		}
		// An empty answer is replaced by a short line naming the status, so the content text is
		// never empty.
		if (answer.equals("")) {
			answer = failed ? "The operation failed with status " + inner.status + "."
					: "Done (" + inner.status + ").";
		}
		return text(answer, failed, structured);
	}

	/** api_describe: the tool as tools/list would present it, with its method and path written
	    plainly for anyone reading rather than the protocol. */
	static JSONObject describe(final ApiOperation op) {
		final JSONObject t = tool(op);
		t.put("operation", op.id);
		t.put("method", op.method);
		t.put("path", "/WebInterface/api/v1" + op.path);
		t.put("permission", ApiDocs.permissionOf(op));
		t.put("tier", ApiDocs.tierOf(op));
		return t;
	}

	/** tools/call: the generic tools first, then api_propose on a propose turn, then a usable
	    operation's own name. Null when the tool is none of these, so the caller answers with the
	    unknown-tool error. */
	static JSONObject callTool(final ApiRequest rq, final String name, final Map args) throws Exception {
		final Map a = args == null ? new JSONObject() : args;
		if (name.equals("api_search")) {
			// An empty query splits to a single empty word, which is skipped, so every usable
			// operation matches.
			final String q = String.valueOf(a.get("query") == null ? "" : a.get("query")).toLowerCase().trim();
			int limit = 25;
			if (a.get("limit") instanceof Number) {
				// A limit that is not a number keeps 25; a number is clamped to 1..200, so 0 gives
				// 1 and 500 gives 200.
				limit = Math.max(1, Math.min(200, ((Number) a.get("limit")).intValue()));
			}
			final String[] words = q.split("\\s+");
			final Vector ops = usableOps(rq);
			final JSONArray found = new JSONArray();
			// The scan stops once limit matches are found, in catalog order.
			for (int x = 0; x < ops.size() && found.size() < limit; x++) {
				final ApiOperation op = (ApiOperation) ops.elementAt(x);
				final String hay = (op.id + " " + toolName(op) + " " + op.summary + " " + op.path + " " + op.area)
						.toLowerCase();
				boolean all = true;
				for (int w = 0; w < words.length && all; w++) {
					if (!words[w].equals("") && hay.indexOf(words[w]) < 0) {
						all = false;
					}
				}
				if (all) {
					final JSONObject o = new JSONObject();
					o.put("name", toolName(op));
					o.put("summary", op.summary);
					o.put("method", op.method);
					o.put("path", op.path);
					o.put("read_only", Boolean.valueOf(op.readOnly));
					found.add(o);
				}
			}
			final JSONObject out = new JSONObject();
			out.put("items", found);
			// "of" is the count of all usable operations, not of the matches.
			out.put("of", Long.valueOf(ops.size()));
			return text(ApiJson.write(out), false, out);
		}
		if (name.equals("api_describe") || name.equals("api_call")) {
			final Object n = a.get("name");
			final ApiOperation op = n instanceof String ? operationOf(rq, (String) n) : null;
			if (op == null) {
				return text("There is no tool " + ApiJson.clean(String.valueOf(n))
						+ " that this credential may use. api_search lists them.", true, null);
			}
			if (name.equals("api_describe")) {
				final JSONObject d = describe(op);
				return text(ApiJson.write(d), false, d);
			}
			final Object inner_args = a.get("arguments");
			if (inner_args != null && !(inner_args instanceof Map)) {
				return text("arguments must be an object.", true, null);
			}
			// On a propose turn the write operations are listed, so this refusal is what keeps
			// them from running directly.
			if (assistant(rq) != null && !op.readOnly) {
				return text("The tool " + toolName(op) + " changes the server. You cannot run it: use propose_change, and an administrator decides.", true, null);
			}
			return call(rq, op, (Map) inner_args);
		}
		// On any other turn api_propose falls through to the operation lookup below.
		if (name.equals("api_propose") && "propose".equals(assistant(rq))) {
			final Object n = a.get("name");
			final ApiOperation op = n instanceof String ? operationOf(rq, (String) n) : null;
			if (op == null) {
				return text("There is no tool " + ApiJson.clean(String.valueOf(n))
						+ " that this administrator may use. api_search lists them.", true, null);
			}
			if (op.readOnly) {
				return text("The tool " + toolName(op) + " only reads: run it with api_read instead.", true, null);
			}
			final Object inner_args = a.get("arguments");
			if (inner_args != null && !(inner_args instanceof Map)) {
				return text("arguments must be an object.", true, null);
			}
			return propose(rq, op, (Map) inner_args,
					a.get("reason") == null ? "" : String.valueOf(a.get("reason")));
		}
		final ApiOperation op = operationOf(rq, name);
		if (op == null) {
			return null;
		}
		if (assistant(rq) != null && !op.readOnly) {
			return text("The tool " + toolName(op) + " changes the server. You cannot run it: use propose_change, and an administrator decides.", true, null);
		}
		return call(rq, op, a);
	}

	/** Propose rather than change: the same nested call, first run with dry_run where the
	    operation accepts it, so the proposal carries what would change. */
	static JSONObject propose(final ApiRequest rq, final ApiOperation op, final Map args,
			final String reason) throws Exception {
		final Built b = build(op, args);
		if (b.error != null) {
			return text(b.error, true, null);
		}
		String preview = "";
		// The dry run is added only where the operation declares dry_run, with & or ? as the
		// target already has a query or not.
		if (takes(op, "dry_run")) {
			final Inner dry = new Inner(rq.http, op.method,
					b.target + (b.target.indexOf('?') >= 0 ? "&" : "?") + "dry_run=true",
					b.body == null ? null : b.body.getBytes("UTF8"), rq.requestId + "d");
			ApiRouter.handle(dry);
			final String answer = new String(dry.answer, "UTF8").trim();
			// A failed or unanswered dry run produces no proposal.
			if (dry.status >= 400 || dry.status == 0) {
				// A change that cannot be made stops here: there is nothing an administrator
				// could approve, so the reason goes back instead of a proposal.
				return text("The change cannot be made as this administrator, so nothing was proposed. "
						+ "The server answered (" + dry.status + "): " + answer, true, null);
			}
			preview = answer;
		}
		// Without a dry_run parameter the proposal carries an empty preview.
		final JSONObject p = ApiProposals.assistant(rq, op, b.target, b.body, preview, reason);
		final JSONObject out = new JSONObject();
		out.put("proposal", p);
		out.put("note", "Nothing changed. The administrator who asked sees this proposal and "
				+ "approves or rejects it.");
		return text(ApiJson.write(out), false, out);
	}

	/** The host a request target or an Origin header names, lowercased; the scheme, any path and
	    any port are dropped. This is what the DNS-rebinding check compares, since the Origin a
	    browser sends as "scheme://host:port" and the Host a client sends as "host:port" name the
	    same host while differing in text. */
	static String hostOf(final String v) {
		String s = v.trim().toLowerCase();
		final int at = s.indexOf("://");
		if (at >= 0) {
			s = s.substring(at + 3);
		}
		if (s.indexOf('/') >= 0) {
			s = s.substring(0, s.indexOf('/'));
		}
		// A bracketed IPv6 literal may hold colons of its own, so cut only past the bracket.
		if (s.startsWith("[")) {
			final int end = s.indexOf(']');
			return end > 0 ? s.substring(0, end + 1) : s;
		}
		return s.indexOf(':') >= 0 ? s.substring(0, s.indexOf(':')) : s;
	}

	/** The value of an MCP header the client sent: the decoded UTF-8 text when it arrived in the
	    "=?base64?...?=" form, the text as given otherwise, null when it cannot be read. */
	static String headerValue(final String v) {
		if (v == null) {
			return null;
		}
		final String s = v.trim();
		// 11 is the nine characters of "=?base64?" plus the two of "?=", so "=?base64??=" decodes
		// to an empty string.
		if (s.startsWith("=?base64?") && s.endsWith("?=") && s.length() >= 11) {
			try {
				// Text between the nine-character prefix and the trailing "?=" is decoded; bad
				// base64 gives null, which the caller reports as unreadable.
				return new String(Base64.getDecoder().decode(s.substring(9, s.length() - 2)), "UTF8");
			} catch (final Exception e) {
				return null;
			}
		}
		return s;
	}

	/** Register the MCP endpoint handler. */
	static void register() {
		ApiOps.register("mcp.endpoint", new ApiOps.Handler() {
			@Override
			public Object run(final ApiRequest rq) throws Exception {
				return ApiMcp.handle(rq);
			}
		});
	}

	/** One JSON-RPC request or notification per body, answered as JSON. Two session generations
	    are answered: the 2026-07-28 one, whose requests carry protocolVersion and
	    clientCapabilities in each params._meta and mirror them in headers, and the stateful ones,
	    negotiated once by initialize. Notifications answer 202. Behind the operator's switch: when
	    off, the path does not exist for requests that are not internal. */
	static Object handle(final ApiRequest rq) throws Exception {
		// Internal requests reach MCP even with the setting off.
		if (!ApiSettings.mcp() && !rq.http.internal()) {
			throw ApiError.notFound("There is nothing here.");
		}
		// The license governs this endpoint like any other operation.
		final ApiError unlicensed = ApiHttp.licenseRefusal(rq.http, rq.op);
		if (unlicensed != null) {
			throw unlicensed;
		}
		// DNS-rebinding check: an Origin whose host is not this server's is refused, notifications
		// included. A request with no Origin was not made by a browser.
		final String origin = rq.http.header("Origin");
		if (origin != null && !origin.trim().equals("")) {
			final String host = rq.http.header("Host");
			// An Origin with no Host header is refused as well.
			if (host == null || !hostOf(origin).equals(hostOf(host))) {
				throw ApiError.forbidden("The Origin of this request is not this server.");
			}
		}
		final Map msg = rq.body;
		final Object id = msg == null ? null : msg.get("id");
		if (msg == null || !"2.0".equals(msg.get("jsonrpc")) || !(msg.get("method") instanceof String)) {
			return error(rq, id, 400, -32600, "Invalid Request: a JSON-RPC 2.0 request or notification is expected.", null);
		}
		// A request id is a string or a number; an invalid one is not echoed back.
		if (msg.containsKey("id") && !(id instanceof String) && !(id instanceof Number)) {
			return error(rq, null, 400, -32600, "Invalid Request: the id must be a string or a number.", null);
		}
		final String method = (String) msg.get("method");
		final Map params = msg.get("params") instanceof Map ? (Map) msg.get("params") : new JSONObject();
		// A notification is a message with no id key at all.
		final boolean notification = !msg.containsKey("id");
		// Notifications answer 202 with no body.
		if (notification) {
			// Notifications return before the version and header checks, whatever their method.
			rq.status = 202;
			return null;
		}
		// initialize answers with the version asked for when it is one of the stateful ones,
		// else the newest stateful one.
		if (method.equals("initialize")) {
			final String asked = params.get("protocolVersion") instanceof String ? (String) params.get("protocolVersion") : "";
			final JSONObject tools = new JSONObject();
			tools.put("listChanged", Boolean.FALSE);
			final JSONObject caps = new JSONObject();
			caps.put("tools", tools);
			final JSONObject r = new JSONObject();
			// A client never gets the stateless version from initialize.
			r.put("protocolVersion", in(LEGACY, asked) ? asked : LEGACY[0]);
			r.put("capabilities", caps);
			r.put("serverInfo", serverInfo());
			r.put("instructions", INSTRUCTIONS);
			return answer(id, r, false);
		}
		// The session generation follows from the version header; an absent header is 2025-03-26.
		final String header = rq.http.header("MCP-Protocol-Version");
		// Any value other than an empty or absent header is checked as given, after trimming.
		final String version = (header == null || header.trim().equals("")) ? "2025-03-26" : header.trim();
		final boolean modern = in(MODERN, version);
		if (!modern && !in(LEGACY, version)) {
			final JSONObject data = new JSONObject();
			data.put("supported", versions());
			data.put("requested", ApiJson.clean(version));
			return error(rq, id, 400, -32022, "Unsupported protocol version", data);
		}
		// The 2026-07-28 generation carries each request's own version and capabilities in
		// _meta, and the headers name the version, the method and the tool again: they must agree.
		if (modern) {
			final Object meta = params.get("_meta");
			final Object v = meta instanceof Map ? ((Map) meta).get(META + "protocolVersion") : null;
			final Object caps = meta instanceof Map ? ((Map) meta).get(META + "clientCapabilities") : null;
			if (!(v instanceof String) || !(caps instanceof Map)) {
				return error(rq, id, 400, -32602, "Invalid params: params._meta must carry " + META
						+ "protocolVersion and " + META + "clientCapabilities.", null);
			}
			// The header and _meta must name the same version; the header alone chose the
			// generation.
			if (!v.equals(version)) {
				return error(rq, id, 400, -32020, "Header mismatch: MCP-Protocol-Version header value '"
						+ ApiJson.clean(version) + "' does not match body value '" + ApiJson.clean((String) v) + "'", null);
			}
			final String hm = rq.http.header("Mcp-Method");
			if (hm == null || !hm.trim().equals(method)) {
				return error(rq, id, 400, -32020, hm == null
						? "Header mismatch: the Mcp-Method header is missing"
						: "Header mismatch: Mcp-Method header value '" + ApiJson.clean(hm.trim())
						+ "' does not match body value '" + ApiJson.clean(method) + "'", null);
			}
			// The tool name is mirrored into Mcp-Name only for tools/call, and must name the same tool
			// as the body's params.name.
			if (method.equals("tools/call")) {
				// Mcp-Name may arrive base64-encoded, so it is decoded before it is compared.
				final String hn = headerValue(rq.http.header("Mcp-Name"));
				final Object n = params.get("name");
				if (hn == null || !(n instanceof String) || !hn.equals(n)) {
					return error(rq, id, 400, -32020, hn == null
							? "Header mismatch: the Mcp-Name header is missing or cannot be read"
							: "Header mismatch: Mcp-Name header value '" + ApiJson.clean(hn)
							+ "' does not match body value '" + ApiJson.clean(String.valueOf(n)) + "'", null);
				}
			}
		}
		if (method.equals("server/discover")) {
			final JSONObject caps = new JSONObject();
			caps.put("tools", new JSONObject());
			final JSONObject r = new JSONObject();
			r.put("supportedVersions", versions());
			r.put("capabilities", caps);
			// The same text the stateful handshake's instructions carry.
			r.put("instructions", INSTRUCTIONS);
			// server/discover always answers in the stateless form, whatever generation the header
			// chose.
			return answer(id, r, true);
		}
		if (method.equals("ping")) {
			return answer(id, new JSONObject(), modern);
		}
		if (method.equals("tools/list")) {
			// The usable operations are real MCP tools; the three generic ones ride alongside. A client
			// that wants fewer can read only the generic three with tools=meta.
			final JSONArray tools = metaTools();
			// tools=meta lists only the three generic tools; any other value, or none, adds every
			// usable operation.
			if (!rq.str("tools", "all").equals("meta")) {
				final Vector ops = usableOps(rq);
				for (int x = 0; x < ops.size(); x++) {
					tools.add(tool((ApiOperation) ops.elementAt(x)));
				}
			}
			final JSONObject r = new JSONObject();
			r.put("tools", tools);
			return answer(id, r, modern);
		}
		if (method.equals("tools/call")) {
			final Object n = params.get("name");
			final Object a = params.get("arguments");
			if (!(n instanceof String) || (a != null && !(a instanceof Map))) {
				return error(rq, id, 400, -32602, "Invalid params: tools/call takes a name and an arguments object.", null);
			}
			final JSONObject r = callTool(rq, (String) n, (Map) a);
			// An unknown tool is a protocol error, not a tool result with isError.
			return r == null ? error(rq, id, 400, -32602, "Unknown tool: " + ApiJson.clean((String) n), null)
					: answer(id, r, modern);
		}
		// An unknown method answers HTTP 404 in the stateless generation and 200 in the stateful
		// ones.
		return error(rq, id, modern ? 404 : 200, -32601, "Method not found: " + ApiJson.clean(method), null);
	}
}
