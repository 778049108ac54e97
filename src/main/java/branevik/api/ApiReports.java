package branevik.api;

import branevik.reports.ReportCommands;
import branevik.reports.ReportParams;
import branevik.server.ServerSessionHTTP;

import java.nio.file.Files;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/* The reports routes of the API. Every route is one ReportCommands.handle call: each route declares the parameter names it
   reads, they are lifted out of the request and encoded the way the command expects them, and the JSON reply is forwarded,
   minus its "ok" flag. A failing reply becomes the ApiError of its message, and an export answers its raw bytes. A run that
   has not settled is answered in 202, with the path of its status as the Location of the reply. */
public class ApiReports {
	/**
	 * The cap on an export file read into memory for one reply: 100 * 1024 * 1024 = 104,857,600
	 * bytes.
	 */
	static final long MAX_FILE = 100 * 1024 * 1024;
	
	/* A failing ReportCommands reply is a message, not a status: map its words onto the API's errors. */
	static ApiError error(String msg) {
		// A missing message becomes "failed", which matches none of the words below and so ends as
		// a 422.
		String m = (msg == null) ? "failed" : msg;
		String l = m.toLowerCase();
		// Matching runs on a lowercased copy so the wording's case does not matter, while the
		// reply keeps the message as written. The forbidden words are tested first, so a message
		// that also says "no such" still answers 403.
		if (l.startsWith("access denied") || l.indexOf("only a full administrator") >= 0 || l.indexOf("needs full administrator") >= 0 || l.startsWith("not your") || l.indexOf("your access covers") >= 0)
			return ApiError.forbidden(ApiJson.clean(m));
		if (l.startsWith("no such") || l.equals("not found"))
			return ApiError.notFound(ApiJson.clean(m));
		if (l.indexOf("has not finished") >= 0)
			return ApiError.conflict(ApiJson.clean(m));
		/* Reports run on the internal server only: a refusal for that reason is its own error code. */
		if (l.startsWith("reports run on the internal server"))
			return new ApiError(403, "dmz_not_allowed", ApiJson.clean(m));
		return new ApiError(422, "validation_failed", ApiJson.clean(m));
	}
	
	/* Run one command and turn its reply into the route's result: a JSON object, or the raw bytes of an export. */
	static Object call(ApiRequest rq, String command, Properties lr) throws Exception {
		ReportCommands.Reply rp = ReportCommands.handle(command, lr, rq.session);
		if (rp.file == null && rp.bytes == null) {
			Map o = ApiJson.parseObject(rp.json.getBytes("UTF8"));
			// This is tested before the generic failure, so a license refusal keeps its own code
			// and its "feature" and is not mapped through error().
			if (Boolean.FALSE.equals(o.get("ok")) && "license_feature".equals(o.get("code")))
				throw new ApiError(403, "license_feature", ApiJson.clean(String.valueOf(o.get("error")))).with("feature", o.get("feature"));
			if (Boolean.FALSE.equals(o.get("ok")))
				throw error(String.valueOf(o.get("error")));
			// Any other key of the reply is forwarded unchanged.
			o.remove("ok");
			return o;
		}
		byte[] data;
		// The size is checked before reading, so an oversized export is never loaded. The finally
		// deletes the file whether it was read, refused or failed to read.
		if (rp.file != null) {
			try {
				if (rp.file.length() > MAX_FILE)
					throw new ApiError(413, "payload_too_large", "The export is larger than the API answers in one reply (100 MB). Narrow the report, or export it in the WebInterface.");
				data = Files.readAllBytes(rp.file.toPath());
			} finally {
				rp.file.delete();
			}
		} else
			data = rp.bytes;
		rq.contentType = rp.contentType;
		// The name passes headerSafe, and any double quote becomes '_' so it cannot close the
		// quoted filename. A missing name falls back to "report".
		rq.responseHeaders.addElement("Content-Disposition: " + (rp.attachment ? "attachment" : "inline") + "; filename=\"" + ServerSessionHTTP.headerSafe(rp.fileName == null ? "report" : rp.fileName).replace('"', '_') + "\"");
		return data; // the raw bytes, with the reply's content type
	}
	
	/* Lift the named request parameters that are present, encoded the way the command expects them. */
	static Properties request(ApiRequest rq, String[] names) {
		Properties lr = new Properties();
		for (int x = 0; x < names.length; x++)
			if (rq.has(names[x]))
				lr.put(names[x], ApiAuth.enc(rq.str(names[x])));
		return lr;
	}
	
	/* A body field that is present is written to JSON and encoded the way the command expects it. */
	static void putJson(ApiRequest rq, Properties lr, String bodyName, String legacyName) throws ApiError {
		// With no body, or the field absent or null, nothing is put.
		Object o = (rq.body == null) ? null : rq.body.get(bodyName);
		if (o != null)
			lr.put(legacyName, ApiAuth.enc(ApiJson.write(o)));
	}
	
	/* A run still going answers in 202, with /reports/runs/{run} as its Location. */
	static Object answered(ApiRequest rq, Object o) {
		if (o instanceof Map) {
			Map m = (Map)o;
			String state = String.valueOf(m.get("state"));
			// A missing state reads as "null", which is neither done nor failed, so any reply with
			// a run and no settled state answers 202.
			if (!state.equals("done") && !state.equals("failed") && m.get("run") != null) {
				rq.status = 202;
				rq.responseHeaders.addElement("Location: /WebInterface/api/v1/reports/runs/" + ApiAuth.enc(String.valueOf(m.get("run"))));
			}
		}
		return o;
	}
	
	/* A route that passes the named parameters to one command; a 204 route answers no body. */
	static void simple(String id, final String command, final String[] names, final int status) {
		ApiOps.register(id, new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Object o = call(rq, command, request(rq, names));
				// The command still runs and its failures still throw. Only its reply is dropped.
				if (status == 204) {
					rq.status = 204;
					return null;
				}
				return o;
			}
		});
	}
	
	/* A definition save: the body field is the definition object, and its id must be the path's id. */
	static void definitionSave(String id, final String command, final String field) {
		ApiOps.register(id, new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Object o = rq.body.get(field);
				if (!(o instanceof Map)) throw ApiError.badRequest(field + " must be an object.");
				Map def = (Map)o;
				String pid = rq.str("id");
				// An id in the definition must equal the path's. A definition without one takes
				// the path's id.
				if (def.get("id") != null && !String.valueOf(def.get("id")).equals(pid))
					throw ApiError.badRequest("The id in the " + field + " is not the id of the path.");
				// This writes into the request's body map itself, which is what gets encoded
				// below.
				def.put("id", pid);
				Properties lr = new Properties();
				lr.put(field, ApiAuth.enc(ApiJson.write(def)));
				return call(rq, command, lr);
			}
		});
	}
	
	/* A list save: the body field is the item, the path's id is written into it, and a created answer carries its Location. */
	static void listSave(String id, final String command, final String field, final String path) {
		ApiOps.register(id, new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Object o = rq.body.get(field);
				if (!(o instanceof Map)) throw ApiError.badRequest(field + " must be an object.");
				Map item = (Map)o;
				item.put("id", rq.str("id"));
				Properties lr = new Properties();
				lr.put(field, ApiAuth.enc(ApiJson.write(item)));
				Object out = call(rq, command, lr);
				// A reply id equal to the path's id is an update and keeps the handler's status.
				// Any other id means a new item, answered 201 at that id.
				if (out instanceof Map && !String.valueOf(((Map)out).get("id")).equals(rq.str("id"))) {
					rq.status = 201;
					rq.responseHeaders.addElement("Location: /WebInterface/api/v1" + path + ApiAuth.enc(String.valueOf(((Map)out).get("id"))));
				}
				return out;
			}
		});
	}
	
	static void register() {
		simple("reports.catalog.get", "reportsCatalog", new String[] {}, 200);
		
		/* A run. Name exactly one thing to run: a report, a dashboard, or a definition in the body. */
		ApiOps.register("reports.runs.start", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				// Zero or more than one of the three is refused with 400 before any command runs.
				int given = (rq.has("report") ? 1 : 0) + (rq.has("dashboard") ? 1 : 0) + ((rq.body != null && rq.body.get("definition") != null) ? 1 : 0);
				if (given != 1)
					throw ApiError.badRequest("Name one of report, dashboard or definition.");
				Properties lr = request(rq, new String[] {"report", "dashboard", "tz", "panels", "wait"});
				putJson(rq, lr, "definition", "definition");
				putJson(rq, lr, "params", "params");
				return answered(rq, call(rq, "reportsRun", lr));
			}
		});
		/* A scratch query. A "range" in the query is resolved to from and to here, in tz or the server's default zone. */
		ApiOps.register("reports.queries.start", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = request(rq, new String[] {"viz", "wait"});
				Object q = (rq.body == null) ? null : rq.body.get("query");
				// The range is resolved only when the query is an object carrying one, and a range
				// cannot be combined with from or to.
				if (q instanceof Map && ((Map)q).get("range") != null) {
					Map m = (Map)q;
					if (m.get("from") != null || m.get("to") != null)
						throw ApiError.badRequest("A query has a range or from and to, not both.");
					String tz = rq.has("tz") ? rq.str("tz") : ZoneId.systemDefault().getId();
					ReportParams.Range rg;
					try {
						// The current time is passed in, so a relative range resolves against the
						// moment of the request.
						rg = ReportParams.range(String.valueOf(m.get("range")), tz, System.currentTimeMillis());
					} catch (Exception ex) {
						throw new ApiError(422, "validation_failed", ApiJson.clean("The range cannot be read: " + ex.getMessage()));
					}
					// The range is dropped so that the command sees only the resolved from and to.
					m.remove("range");
					m.put("from", rg.from);
					m.put("to", rg.to);
				}
				putJson(rq, lr, "query", "query");
				return answered(rq, call(rq, "reportsQuery", lr));
			}
		});
		ApiOps.register("reports.runs.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = request(rq, new String[] {"wait", "panel", "cursor", "limit"});
				lr.put("run", ApiAuth.enc(rq.str("id")));
				Object poll = call(rq, "reportsPoll", lr);
				/* A panel page is answered as it is, without the run's 202. */
				return rq.has("panel") ? poll : answered(rq, poll);
			}
		});
		ApiOps.register("reports.runs.cancel", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = new Properties();
				lr.put("run", ApiAuth.enc(rq.str("id")));
				// The reply is discarded. A failure still throws before the 204 is set.
				call(rq, "reportsCancel", lr);
				rq.status = 204;
				return null;
			}
		});
		/* An export of a run: format and panel are passed to the command. */
		ApiOps.register("reports.runs.export", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = request(rq, new String[] {"format", "panel"});
				lr.put("run", ApiAuth.enc(rq.str("id")));
				return call(rq, "reportsExport", lr);
			}
		});
		ApiOps.register("reports.runs.save", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = new Properties();
				lr.put("run", ApiAuth.enc(rq.str("id")));
				Object saved = call(rq, "reportsSave", lr);
				/* Created: the Location is the saved report's token. */
				rq.status = 201;
				// The 201 is set even when the reply is not an object, but the Location is added
				// only when it is.
				if (saved instanceof Map)
					rq.responseHeaders.addElement("Location: /WebInterface/api/v1/reports/saved/" + ApiAuth.enc(String.valueOf(((Map)saved).get("token"))));
				return saved;
			}
		});
		ApiOps.register("reports.saved.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = request(rq, new String[] {"format", "panel"});
				lr.put("token", ApiAuth.enc(rq.str("token")));
				return call(rq, "reportsSavedOpen", lr);
			}
		});
		simple("reports.values.list", "reportsValues", new String[] {"dataset", "col", "prefix", "range", "tz"}, 200);
		
		/* Saved reports: a get answers the definition itself when the reply carries one. */
		ApiOps.register("reports.definitions.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Object o = call(rq, "reportsDefinitionGet", request(rq, new String[] {"id"}));
				// The stored definition is unwrapped from the reply. A reply without one is
				// forwarded whole.
				return (o instanceof Map && ((Map)o).get("definition") != null) ? ((Map)o).get("definition") : o;
			}
		});
		definitionSave("reports.definitions.save", "reportsDefinitionSave", "definition");
		simple("reports.definitions.delete", "reportsDefinitionDelete", new String[] {"id"}, 204);
		/* Dashboards. */
		definitionSave("reports.dashboards.save", "reportsDashboardSave", "dashboard");
		simple("reports.dashboards.delete", "reportsDashboardDelete", new String[] {"id"}, 204);
		
		/* Schedules. */
		simple("reports.schedules.list", "reportsScheduleList", new String[] {}, 200);
		listSave("reports.schedules.save", "reportsScheduleSave", "schedule", "/reports/schedules/");
		simple("reports.schedules.delete", "reportsScheduleDelete", new String[] {"id"}, 204);
		simple("reports.schedules.test", "reportsScheduleTest", new String[] {"id"}, 200);
		
		/* Alerts. */
		simple("reports.alerts.list", "reportsAlertList", new String[] {}, 200);
		listSave("reports.alerts.save", "reportsAlertSave", "alert", "/reports/alerts/");
		simple("reports.alerts.delete", "reportsAlertDelete", new String[] {"id"}, 204);
		/* The alert as in the request, or the stored one the id names. */
		ApiOps.register("reports.alerts.test", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Object alert = (rq.body == null) ? null : rq.body.get("alert");
				if (alert == null) {
					/* The id names the alert to fire: fetched with the same call the list answers with. */
					Object list = call(rq, "reportsAlertList", new Properties());
					Object all = (list instanceof Map) ? ((Map)list).get("alerts") : null;
					// The search stops at the first alert whose id, compared as a string, equals
					// the path's id.
					for (int x = 0; all instanceof List && x < ((List)all).size() && alert == null; x++)
						if (((List)all).get(x) instanceof Map && rq.str("id").equals(String.valueOf(((Map)((List)all).get(x)).get("id"))))
							alert = ((List)all).get(x);
					if (alert == null)
						throw ApiError.notFound("There is no alert " + ApiJson.clean(rq.str("id")) + ".");
				}
				// This also refuses an alert given in the body that is not an object.
				if (!(alert instanceof Map))
					throw ApiError.badRequest("alert must be an object.");
				Properties lr = new Properties();
				lr.put("alert", ApiAuth.enc(ApiJson.write(alert)));
				return call(rq, "reportsAlertTest", lr);
			}
		});
		/* Expectations. */
		listSave("reports.expectations.save", "reportsExpectationSave", "expectation", "/reports/expectations/");
		simple("reports.expectations.delete", "reportsExpectationDelete", new String[] {"id"}, 204);
		
		simple("reports.health.get", "reportsHealth", new String[] {}, 200);
		simple("reports.admin.run", "reportsAdmin", new String[] {"action", "conn_group", "user"}, 200);
		/* Activity history: the caller's own, and a path's. */
		simple("me.activity.get", "selfActivity", new String[] {"what", "range", "cursor"}, 200);
		simple("files.activity.get", "activityHistory", new String[] {"path", "range", "cursor"}, 200);
	}
}
