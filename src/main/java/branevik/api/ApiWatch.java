package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.watch.WatchCommands;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * The AI Watch operations. Each hands its arguments to a WatchCommands
 * command and reads the JSON it answers with.
 *
 * An ok reply comes back without its ok field. Otherwise an access refusal
 * or a missing licence feature is forbidden, an error starting "There is no"
 * is not found, and anything else is a validation error.
 */
final class ApiWatch {

	static void register() {
		ApiOps.register("watch.status", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				JSONObject o = ApiWatch.call(rq, "watchStatus", new Properties());
				// Only an explicit false refuses the view. A reply without may_view is passed
				// through.
				if (Boolean.FALSE.equals(o.get("may_view"))) {
					throw ApiError.forbidden("This account may not see AI Watch (server.watch.view).");
				}
				return o;
			}
		});

		ApiOps.register("watch.findings.list", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties p = new Properties();
				p.put("view", "findings");
				// The defaults are open findings, any severity, since 0 and at most 100.
				p.put("state", rq.str("state", "open"));
				p.put("severity", rq.str("severity", ""));
				p.put("since", rq.str("since", "0"));
				p.put("limit", String.valueOf(rq.integer("limit", 100)));
				return ApiWatch.call(rq, "watchFindings", p);
			}
		});

		ApiOps.register("watch.findings.ack", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties p = new Properties();
				p.put("id", rq.str("id", ""));
				return ApiWatch.call(rq, "watchAck", p);
			}
		});

		ApiOps.register("watch.findings.resolve", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties p = new Properties();
				p.put("id", rq.str("id", ""));
				return ApiWatch.call(rq, "watchResolve", p);
			}
		});

		ApiOps.register("watch.quiet", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties p = new Properties();
				p.put("minutes", ApiWatch.body(rq, "minutes", "0"));
				p.put("note", ApiWatch.body(rq, "note", ""));
				return ApiWatch.call(rq, "watchQuiet", p);
			}
		});

		ApiOps.register("watch.spend.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				return ApiWatch.call(rq, "watchSpend", new Properties());
			}
		});

		ApiOps.register("watch.heartbeat", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties p = new Properties();
				p.put("name", ApiWatch.body(rq, "name", ""));
				p.put("version", ApiWatch.body(rq, "version", ""));
				p.put("state", ApiWatch.body(rq, "state", ""));
				return ApiWatch.call(rq, "watchHeartbeat", p);
			}
		});

		ApiOps.register("watch.postmortem", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties p = new Properties();
				p.put("from", ApiWatch.body(rq, "from", "0"));
				p.put("to", ApiWatch.body(rq, "to", "0"));
				p.put("why", ApiWatch.body(rq, "why", ""));
				return ApiWatch.call(rq, "watchPostmortem", p);
			}
		});
	}

	/**
	 * A body field as a string: a number is written as a whole number, and a
	 * missing field gives the default.
	 */
	static String body(ApiRequest rq, String k, String def) {
		Map map = rq.body;
		// A JSON null is treated like a missing field.
		if (map == null || map.get(k) == null) {
			return def;
		}
		Object value = map.get(k);
		if (value instanceof Number) {
			// longValue cuts off any fraction, so 2.9 is sent as "2".
			return String.valueOf(((Number) value).longValue());
		}
		return String.valueOf(value);
	}

	static JSONObject call(ApiRequest rq, String command, Properties p) throws ApiError {
		// each argument is passed through ApiAuth.enc
		Properties enc = new Properties();
		for (Object k : p.keySet()) {
			// Every argument is encoded, and WatchCommands receives only the encoded copy.
			enc.put(k, ApiAuth.enc(p.getProperty(k.toString())));
		}
		String answer = WatchCommands.handle(command, enc, rq.session);
		// The answer is read as UTF-8 and must be a JSON object.
		Map reply = ApiJson.parseObject(answer.getBytes(StandardCharsets.UTF_8));
		// Only a Boolean true counts as ok, so a string "true" is handled as an error.
		if (Boolean.TRUE.equals(reply.get("ok"))) {
			JSONObject o = new JSONObject();
			o.putAll(reply);
			o.remove("ok");
			return o;
		}
		// A reply without an error field gives the text "null", which ends up as a validation
		// error.
		String err = String.valueOf(reply.get("error"));
		// the error is sorted by its text and code
		if (err.startsWith("Access denied") || "license_feature".equals(reply.get("code"))) {
			throw ApiError.forbidden(err);
		}
		if (err.startsWith("There is no")) {
			throw ApiError.notFound(err);
		}
		// The validation error is raised with an empty list of field details.
		throw ApiError.validation(err, new JSONArray());
	}
}
