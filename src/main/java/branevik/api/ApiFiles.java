/*
 * Exposes the caller's files through registered API operations. Each handler checks its request
 * fields, authorizes the matching legacy command through ApiAuth, and sends a Properties set to
 * the legacy handler with rq.http.legacy. It then turns the plain-text, XML or JSON answer into a
 * JSON result, or into an ApiError through outcome. The helpers above register are shared by every
 * handler: path, folder and paths check input, request and legacyCall build and send a command,
 * and text and outcome read the answer. Searches run on a background thread and finish an ApiAsync
 * operation, which files.search.get reads back by owner key.
 */
package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.rbac.Secrets;
import branevik.server.LIST_handler;
import branevik.server.ServerSessionAJAX;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The caller's files: listing, attributes, hashes, keywords, rename, copy and move, zip, unzip,
 * encrypt/decrypt, and searches. Each operation is carried out by a command of the legacy handler. A
 * copy or move answers with a paste id that the paste_status command of the same session reports on.
 */
public class ApiFiles {

	static ApiError invalid(String field, String rule, String message) {
		return ApiTools.invalid(field, rule, message);
	}

	/** a path of the caller's virtual files: it starts with / and is one line. */
	static String path(ApiRequest rq, String field) throws ApiError {
		// The value is trimmed before it is checked, so " /docs/a.txt " is accepted as
		// "/docs/a.txt". A path longer than 4096 characters is also rejected.
		String p = rq.str(field, "").trim();
		if (!p.startsWith("/") || p.indexOf('\r') >= 0 || p.indexOf('\n') >= 0 || p.length() > 4096) {
			throw invalid(field, "format", "A path of the caller's files: it starts with / and is one line.");
		}
		return p;
	}

	static String folder(ApiRequest rq, String field) throws ApiError {
		String p = path(rq, field);
		// Gives a folder path that always ends in a slash: "/docs" becomes "/docs/", and "/" stays
		// as it is.
		return p.endsWith("/") ? p : p + "/";
	}

	/** a list of paths joined by CRLF for the legacy handler that carries names in one value. Every path
	 * is checked before any is returned. */
	static String paths(ApiRequest rq, String field) throws ApiError {
		// The field is read from the raw body, so a missing field, a non-list or an empty list all
		// fail as required.
		Object o = (rq.body == null) ? null : rq.body.get(field);
		if (!(o instanceof List) || ((List) o).size() == 0) {
			throw invalid(field, "required", "A list of paths of the caller's files.");
		}
		List l = (List) o;
		// The size is checked before any entry is looked at, so a list of 10001 paths fails here
		// and no entries are checked.
		if (l.size() > 10000) {
			throw invalid(field, "length", "At most 10000 paths.");
		}
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < l.size(); x++) {
			// A null entry becomes "" and then fails the slash check. The error names the entry,
			// for example "paths[2]".
			String p = (l.get(x) == null) ? "" : String.valueOf(l.get(x)).trim();
			if (!p.startsWith("/") || p.indexOf('\r') >= 0 || p.indexOf('\n') >= 0 || p.length() > 4096) {
				throw invalid(field + "[" + x + "]", "format", "A path starts with / and is one line.");
			}
			// The separator goes only between entries, so ["/a", "/b"] becomes "/a\r\n/b". Because
			// no path may hold CR or LF, splitting on CRLF gives back exactly the same paths.
			if (sb.length() > 0) {
				sb.append("\r\n");
			}
			sb.append(p);
		}
		return sb.toString();
	}

	static int count(ApiRequest rq, String field) {
		Object o = (rq.body == null) ? null : rq.body.get(field);
		// Gives the number of entries the request sent, or 0 when the field is missing or not a
		// list. Handlers report this count, not a number taken from the legacy answer.
		return (o instanceof List) ? ((List) o).size() : 0;
	}

	// ---- legacy-command dispatch ----------------------------------------------------------------

	/** a parameter object for the given legacy command. */
	static Properties request(String command) {
		Properties lr = new Properties();
		lr.put("command", command);
		return lr;
	}

	/** authorize the command for the caller, then dispatch it to the legacy handler and return its body. */
	static String legacyCall(ApiRequest rq, Properties lr) throws Exception {
		// Authorization gets a shallow clone, so the call does not touch lr itself. If
		// ApiAuth.open throws, the command is never dispatched.
		ApiAuth.open(rq, (Properties) lr.clone(), lr.getProperty("command")).close();
		return rq.http.legacy(lr);
	}

	static String text(String xml) {
		// Takes the content of the response element. Only when that is empty and the input has no
		// response element is the whole answer treated as plain text. For example,
		// "<response>ok</response>" gives "ok", and a plain "DENIED" gives "DENIED".
		String t = ApiControl.tag(xml, "response");
		if (t.equals("") && xml.indexOf("<response>") < 0) {
			t = xml;
		}
		return Common.url_decode(t).trim();
	}

	/** map a plain-text outcome of the caller's own action to the taxonomy (the text is masked). */
	static void outcome(String text, String what) throws ApiError {
		String t = text.trim();
		// An empty answer is the only success. Any other text throws, so a caller that reaches the
		// line after outcome has had an empty answer.
		if (t.equals("")) {
			return;
		}
		String l = t.toLowerCase();
		// The order of checks matters. "denied" wins over "not found", and "does not exist" is
		// caught as not found before the broader "exist" test. So "Item does not exist" gives 404,
		// while "File already exists" gives a conflict.
		if (l.indexOf("access denied") >= 0 || l.indexOf("permission") >= 0 || l.indexOf("denied") >= 0 || l.indexOf("not allowed") >= 0) {
			throw ApiError.forbidden(ApiJson.clean(Secrets.maskText(t)));
		}
		if (l.indexOf("not found") >= 0 || l.indexOf("no such") >= 0 || l.indexOf("does not exist") >= 0 || l.indexOf("cannot be found") >= 0) {
			throw ApiError.notFound(ApiJson.clean(Secrets.maskText(t)));
		}
		if (l.indexOf("exist") >= 0) {
			throw ApiError.conflict(ApiJson.clean(Secrets.maskText(t)));
		}
		if (l.indexOf("quota") >= 0) {
			throw new ApiError(507, "quota", ApiJson.clean(Secrets.maskText(t)));
		}
		// Any text that matches none of the checks becomes a 422 with the action in front, for
		// example "rename: bad name".
		throw new ApiError(422, "validation_failed", ApiJson.clean(Secrets.maskText(what + ": " + t)));
	}

	// ---- listing entries --------------------------------------------------------------------------

	static String iso(Object v) {
		Long n = (v == null) ? null : ApiMapper.wholeNumber(String.valueOf(v));
		// Reads the value as epoch milliseconds. A null, a non-number, 0 or a negative value gives
		// null. For example, 1000 gives "1970-01-01T00:00:01Z".
		return (n != null && n.longValue() > 0) ? Instant.ofEpochMilli(n.longValue()).toString() : null;
	}

	static JSONObject entry(Map m, String folder) {
		JSONObject o = new JSONObject();
		String name = Common.url_decode(String.valueOf((m.get("name") == null) ? "" : m.get("name")));
		String type = String.valueOf((m.get("type") == null) ? "" : m.get("type"));
		// Only a type of DIR or folder, in any case, counts as a folder. Every other type, an
		// empty one included, is reported as a file.
		boolean dir = type.equalsIgnoreCase("DIR") || type.equalsIgnoreCase("folder");
		o.put("name", name);
		Object href = m.get("href_path");
		// href_path is used when it is non-empty. Otherwise the path is built from the folder:
		// folder "/docs/" and folder entry "a" give "/docs/a/".
		o.put("path", (href != null && !String.valueOf(href).equals("")) ? Common.url_decode(String.valueOf(href)) : (folder + name + (dir ? "/" : "")));
		o.put("type", dir ? "folder" : "file");
		// A missing size is read as "0". privs and keywords are added only when the entry has
		// them.
		o.put("size", ApiMapper.wholeNumber(String.valueOf((m.get("size") == null) ? "0" : m.get("size"))));
		o.put("modified", iso(m.get("modified")));
		if (m.get("privs") != null) {
			o.put("privs", ApiMapper.privs(String.valueOf(m.get("privs"))));
		}
		if (m.get("keywords") != null && !String.valueOf(m.get("keywords")).equals("")) {
			o.put("keywords", Common.url_decode(String.valueOf(m.get("keywords"))));
		}
		return o;
	}

	static Map json(String text) throws ApiError {
		try {
			return ApiJson.parseObject(text.getBytes("UTF8"));
		} catch (Exception e) {
			// Any parse failure gives the same fixed 500 message, and the parser's own exception
			// text is not passed on.
			throw new ApiError(500, "internal_error", "The server's listing could not be read.");
		}
	}

	static JSONObject listing(String text, String folder, ApiRequest rq) throws ApiError {
		Map m = json(text);
		// A non-empty error_msg goes through outcome, which throws unless the decoded text is
		// blank. So a listing is built only when error_msg is missing or whitespace.
		if (m.get("error_msg") != null && !String.valueOf(m.get("error_msg")).equals("")) {
			outcome(Common.url_decode(String.valueOf(m.get("error_msg"))), "listing");
		}
		JSONArray items = new JSONArray();
		Object l = m.get("listing");
		if (l instanceof List) {
			for (int x = 0; x < ((List) l).size(); x++) {
				// Entries that are not JSON objects are skipped, so they do not count toward the
				// page.
				if (((List) l).get(x) instanceof Map) {
					items.add(entry((Map) ((List) l).get(x), folder));
				}
			}
		}
		// pageOfObjects pages the whole built list for this request. The folder and its privs are
		// then added to the page object.
		JSONObject out = ApiOps.pageOfObjects(rq, items);
		out.put("path", folder);
		if (m.get("privs") != null) {
			out.put("privs", ApiMapper.privs(String.valueOf(m.get("privs"))));
		}
		return out;
	}

	static JSONObject done(String what, int n) {
		JSONObject o = new JSONObject();
		// Stores the count as a long under the given key, for example {"deleted": 3}.
		o.put(what, (long) n);
		return o;
	}

	static void register() {
		// Each operation id is bound to one handler. Copy and move share one handler, and so do
		// unzip, encrypt and decrypt; each shared handler picks its behavior from rq.op.id.
		ApiOps.register("files.list", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String p = folder(rq, "path");
				// The root is always listed. Any other folder must resolve in the session's
				// virtual file system after dots and standardization, or the request gets a 404
				// before any legacy call.
				if (!p.equals("/") && rq.session.uVFS.get_item(rq.session.getStandardizedDir(Common.dots(p))) == null) {
					throw ApiError.notFound("There is no folder " + ApiJson.clean(p) + " in the caller's files.");
				}
				Properties lr = request("getXMLListing");
				lr.put("path", ApiAuth.enc(p));
				// Asks for the JSON form of the listing, which listing then parses.
				lr.put("format", "JSONOBJ");
				return listing(legacyCall(rq, lr), p, rq);
			}
		});
		ApiOps.register("files.stat", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String p = path(rq, "path");
				Properties lr = request("stat");
				// Authorizes the stat command but never dispatches it. The item is read straight
				// from the session's virtual file system.
				ApiAuth.open(rq, (Properties) lr.clone(), "stat").close();
				SessionCrush s = rq.session;
				// the guard: the item is one the caller may name
				Properties item = s.uVFS.get_item(s.getStandardizedDir(Common.dots(p)));
				// An item that fails checkName gets the same 404 as a missing one, so the two
				// cases cannot be told apart.
				if (item == null || !LIST_handler.checkName(item, s, true, true)) {
					throw ApiError.notFound("There is no " + ApiJson.clean(p) + " in the caller's files.");
				}
				// The parent is taken from the path without its trailing slash. The derived path
				// is then replaced by the path exactly as requested.
				JSONObject o = entry(item, Common.all_but_last(p.endsWith("/") ? p.substring(0, p.length() - 1) : p));
				o.put("path", p);
				return o;
			}
		});
		ApiOps.register("files.quota.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String p = folder(rq, "path");
				Properties lr = request("getQuota");
				lr.put("path", ApiAuth.enc(p));
				String r = legacyCall(rq, lr).trim();
				// free bytes first, then total bytes; -12345 means no limit
				String[] parts = r.split(":");
				JSONObject q = new JSONObject();
				q.put("path", p);
				Long free = (parts.length > 0) ? ApiMapper.wholeNumber(parts[0].trim()) : null;
				q.put("free", (free == null || free.longValue() == -12345) ? null : free);
				q.put("limited", (free != null && free.longValue() != -12345));
				if (parts.length > 1) {
					Long total = ApiMapper.wholeNumber(parts[1].trim());
					q.put("total", (total == null || total.longValue() == -12345) ? null : total);
				}
				return q;
			}
		});
		ApiOps.register("files.history.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String p = path(rq, "path");
				Properties lr = request("getHistory");
				lr.put("path", ApiAuth.enc(p));
				String r = legacyCall(rq, lr);
				// An answer that does not start with "{" is read as an empty object, which gives
				// an empty page rather than an error.
				Map m = json((r.trim().startsWith("{")) ? r : "{}");
				if (m.get("error_msg") != null && !String.valueOf(m.get("error_msg")).equals("")) {
					outcome(Common.url_decode(String.valueOf(m.get("error_msg"))), "history");
				}
				JSONArray items = new JSONArray();
				Object l = m.get("listing");
				if (l instanceof List) {
					for (int x = 0; x < ((List) l).size(); x++) {
						if (((List) l).get(x) instanceof Map) {
							Map e = (Map) ((List) l).get(x);
							JSONObject item = new JSONObject();
							item.put("name", Common.url_decode(String.valueOf((e.get("name") == null) ? "" : e.get("name"))));
							item.put("size", ApiMapper.wholeNumber(String.valueOf((e.get("size") == null) ? "0" : e.get("size"))));
							item.put("modified", iso(e.get("modified")));
							items.add(item);
						}
					}
				}
				JSONObject out = ApiOps.pageOfObjects(rq, items);
				out.put("path", p);
				return out;
			}
		});
		ApiOps.register("files.hash", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String p = path(rq, "path");
				String alg = rq.str("algorithm", "md5");
				Properties lr;
				// "sha256" must match exactly, but md5 is accepted in any case. So "SHA256" is
				// rejected, while "MD5" is accepted and echoed back as sent.
				if (alg.equals("sha256")) {
					lr = request("getSHA2");
				} else if (alg.equalsIgnoreCase("md5")) {
					lr = request("getMD5");
				} else {
					throw invalid("algorithm", "format", "md5 or sha256.");
				}
				lr.put("path", ApiAuth.enc(p));
				String r = text(legacyCall(rq, lr));
				// DENIED maps to 403, and UNKNOWN or an empty answer maps to 404. For an ERROR
				// answer, outcome always throws, because the text is non-empty.
				if (r.equals("DENIED")) {
					throw ApiError.forbidden("Hashing a file needs the download privilege on it.");
				}
				if (r.equals("UNKNOWN") || r.equals("")) {
					throw ApiError.notFound("There is no " + ApiJson.clean(p) + " in the caller's files.");
				}
				if (r.startsWith("ERROR")) {
					outcome(r, "hash");
				}
				JSONObject result = new JSONObject();
				result.put("path", p);
				result.put("algorithm", alg);
				result.put("hash", r.toLowerCase());
				return result;
			}
		});
		ApiOps.register("files.keywords.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String p = path(rq, "path");
				Properties lr = request("getKeywords");
				lr.put("path", ApiAuth.enc(p));
				String r = legacyCall(rq, lr);
				// A commandResult element marks a failure. Any other answer is returned trimmed,
				// as the keyword text.
				if (r.indexOf("<commandResult>") >= 0) {
					outcome(text(r), "keywords");
				}
				JSONObject result = new JSONObject();
				result.put("path", p);
				result.put("keywords", r.trim());
				return result;
			}
		});
		ApiOps.register("files.keywords.set", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String names = paths(rq, "paths");
				String kw = rq.str("keywords", "");
				if (kw.length() > 65536) {
					throw invalid("keywords", "length", "At most 65536 characters.");
				}
				Properties lr = request("editKeywords");
				lr.put("names", ApiAuth.enc(names));
				lr.put("keywords", ApiAuth.enc(kw));
				// append is sent only when it is true; otherwise the legacy default applies.
				if (rq.bool("append")) {
					lr.put("append", "true");
				}
				String r = text(legacyCall(rq, lr));
				// Success is an empty answer, one holding SUCCESS in any case, or one holding
				// "Edited". The count is the number of paths requested.
				if (!r.equals("") && r.toUpperCase().indexOf("SUCCESS") < 0 && r.indexOf("Edited") < 0) {
					outcome(r, "keywords");
				}
				return done("changed", count(rq, "paths"));
			}
		});
		ApiOps.register("files.modified.set", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String p = path(rq, "path");
				String when = rq.str("modified", "");
				Instant i;
				try {
					i = Instant.parse(when);
				} catch (Exception e) {
					throw invalid("modified", "format", "A time such as 2026-11-17T08:30:00Z.");
				}
				Properties lr = request("mdtm");
				lr.put("path", ApiAuth.enc(p));
				// The instant is written in the server's default zone, with whole seconds only. On
				// a UTC server, 2026-11-17T08:30:00Z becomes "20261117083000".
				lr.put("date", DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.systemDefault()).format(i));
				String r = text(legacyCall(rq, lr));
				// Success is an empty answer, one holding "successful", or one starting with the
				// FTP-style 213 reply code.
				if (!r.equals("") && r.toLowerCase().indexOf("successful") < 0 && !r.startsWith("213")) {
					outcome(r, "modified time");
				}
				JSONObject result = new JSONObject();
				result.put("path", p);
				result.put("modified", i.toString());
				return result;
			}
		});
		ApiOps.register("files.mkdir", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String p = folder(rq, "path");
				// A ; or : anywhere in the path is rejected, in parent segments too.
				if (p.indexOf(';') >= 0 || p.indexOf(':') >= 0) {
					throw invalid("path", "format", "A folder name has no ; or :.");
				}
				Properties lr = request("makedir");
				lr.put("path", ApiAuth.enc(p));
				// Only an empty answer gets past outcome, so the 201 follows an answer with no
				// text.
				outcome(text(legacyCall(rq, lr)), "make folder");
				rq.status = 201;
				JSONObject result = new JSONObject();
				result.put("path", p);
				return result;
			}
		});
		ApiOps.register("files.rename", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String p = path(rq, "path");
				String to = rq.str("new_name", "").trim();
				// new_name must be one path segment: not empty, no slash or backslash, and neither
				// "." nor "..".
				if (to.equals("") || to.indexOf('/') >= 0 || to.indexOf('\\') >= 0 || to.equals(".") || to.equals("..")) {
					throw invalid("new_name", "format", "A name, not a path.");
				}
				boolean dir = p.endsWith("/");
				String bare = dir ? p.substring(0, p.length() - 1) : p;
				// "/" has an empty bare path, so the root cannot be renamed.
				if (bare.equals("")) {
					throw invalid("path", "format", "The root folder is not renamed.");
				}
				Properties lr = request("rename");
				// The legacy rename takes the parent folder, the old last segment and the new name
				// as separate values. The new path is rebuilt the same way, with a slash added for
				// a folder.
				lr.put("path", ApiAuth.enc(Common.all_but_last(bare)));
				lr.put("name1", ApiAuth.enc(Common.last(bare)));
				lr.put("name2", ApiAuth.enc(to));
				lr.put("overwrite", String.valueOf(rq.bool("overwrite")));
				outcome(text(legacyCall(rq, lr)), "rename");
				JSONObject result = new JSONObject();
				result.put("path", Common.all_but_last(bare) + to + (dir ? "/" : ""));
				return result;
			}
		});
		ApiOps.register("files.delete", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String names = paths(rq, "paths");
				Properties lr = request("delete");
				// The command is authorized first, and then every path is checked. If any one is
				// missing or fails checkName, the request stops with 404 before the legacy delete
				// runs.
				ApiAuth.open(rq, (Properties) lr.clone(), "delete").close();
				SessionCrush s = rq.session;
				// every path is checked before any of them is deleted
				String[] each = names.split("\r\n");
				for (int x = 0; x < each.length; x++) {
					Properties item = s.uVFS.get_item(s.getStandardizedDir(Common.dots(each[x])));
					if (item == null || !LIST_handler.checkName(item, s, true, true)) {
						throw ApiError.notFound("There is no " + ApiJson.clean(each[x]) + " in the caller's files; nothing was deleted.");
					}
				}
				lr.put("names", ApiAuth.enc(names));
				outcome(text(legacyCall(rq, lr)), "delete");
				return done("deleted", count(rq, "paths"));
			}
		});
		ApiOps.Handler paste = new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String names = paths(rq, "paths");
				String dest = folder(rq, "destination");
				// files.move sends cut_paste and files.copy sends copy_paste. newName is sent only
				// when the request has that field.
				Properties lr = request(rq.op.id.equals("files.move") ? "cut_paste" : "copy_paste");
				lr.put("names", ApiAuth.enc(names));
				lr.put("destPath", ApiAuth.enc(dest));
				if (rq.has("new_name")) {
					lr.put("newName", ApiAuth.enc(rq.str("new_name")));
				}
				String id = text(legacyCall(rq, lr));
				// An answer that is not a 4 to 64 character alphanumeric id goes to outcome, which
				// throws for any text. The 500 below is reached only when the answer is empty.
				if (!id.matches("[A-Za-z0-9]{4,64}")) {
					outcome(id, rq.op.id.equals("files.move") ? "move" : "copy");
					throw new ApiError(500, "internal_error", "The server gave no copy id.");
				}
				rq.status = 202;
				// The Location header points at the copies resource that files.copies.get answers
				// for this id.
				rq.responseHeaders.addElement("Location: /WebInterface/api/v1/files/copies/" + id);
				JSONObject result = new JSONObject();
				result.put("id", id);
				result.put("state", "running");
				return result;
			}
		};
		ApiOps.register("files.copy", paste);
		ApiOps.register("files.move", paste);
		ApiOps.register("files.copies.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String id = rq.str("id", "");
				if (!id.matches("[A-Za-z0-9]{4,64}")) {
					throw ApiError.notFound("There is no copy " + ApiJson.clean(id) + ".");
				}
				// an id this session started; an unknown one counts only if the engine still reports on it
				Properties ids = (Properties) rq.session.get("paste_ids");
				boolean known = (ids != null && ids.get(id) != null);
				Properties lr = request("paste_status");
				lr.put("id", id);
				String r = text(legacyCall(rq, lr));
				// An unknown id is accepted only while paste_status still gives a non-empty
				// answer.
				if (!known && r.equals("")) {
					throw ApiError.notFound("There is no copy " + ApiJson.clean(id) + " in this session (a finished one is read once).");
				}
				JSONObject copy = new JSONObject();
				copy.put("id", id);
				// The order of checks decides the state. Any "ERROR:" means failed, then
				// "COMPLETED:" means succeeded, then an exact "CANCELLED" means cancelled, and any
				// other text means running. For example, "COMPLETED: 3 items" gives succeeded.
				copy.put("state", (r.indexOf("ERROR:") >= 0) ? "failed" : (r.indexOf("COMPLETED:") >= 0) ? "succeeded" : r.equals("CANCELLED") ? "cancelled" : "running");
				copy.put("status", Secrets.maskText(r));
				return copy;
			}
		});
		ApiOps.register("files.copies.cancel", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String id = rq.str("id", "");
				Properties ids = (Properties) rq.session.get("paste_ids");
				// Only ids recorded in this session's paste_ids can be cancelled. The legacy
				// answer is not read, so the result always says cancelled.
				if (!id.matches("[A-Za-z0-9]{4,64}") || ids == null || ids.get(id) == null) {
					throw ApiError.notFound("There is no running copy " + ApiJson.clean(id) + " in this session.");
				}
				Properties lr = request("paste_cancel");
				lr.put("id", id);
				legacyCall(rq, lr);
				JSONObject result = new JSONObject();
				result.put("id", id);
				result.put("state", "cancelled");
				return result;
			}
		});
		ApiOps.register("files.zip", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String names = paths(rq, "paths");
				String dest = folder(rq, "destination");
				Properties lr = request("zip");
				lr.put("names", ApiAuth.enc(names));
				lr.put("path", ApiAuth.enc(dest));
				String r = text(legacyCall(rq, lr));
				// The text "Started zipping" marks a started job. The 202 carries only the
				// destination, with no id to follow.
				if (r.indexOf("Started zipping") < 0) {
					outcome(r, "zip");
				}
				rq.status = 202;
				JSONObject result = new JSONObject();
				result.put("destination", dest);
				result.put("state", "running");
				return result;
			}
		});
		ApiOps.Handler oneByOne = new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				// Any operation id other than files.unzip or files.encrypt is sent as decrypt.
				String command = rq.op.id.equals("files.unzip") ? "unzip" : (rq.op.id.equals("files.encrypt") ? "encrypt" : "decrypt");
				String names = paths(rq, "paths");
				Properties lr = request(command);
				lr.put("names", ApiAuth.enc(names));
				String r = text(legacyCall(rq, lr));
				// the handler reports per item ("encrypted."); only the remaining text is an outcome
				String rest = r.replaceAll("[^\\r\\n]*(?: encrypted\\.| decrypted\\.|: Ignoring encryption request, already encrypted\\.)", "").trim();
				outcome(rest, command);
				JSONObject result = done("items", count(rq, "paths"));
				if (!r.equals("")) {
					// The full per-item report is returned masked, including lines that were
					// removed before the outcome check.
					result.put("result", Secrets.maskText(r));
				}
				return result;
			}
		};
		ApiOps.register("files.unzip", oneByOne);
		ApiOps.register("files.encrypt", oneByOne);
		ApiOps.register("files.decrypt", oneByOne);
		ApiOps.register("files.batch.complete", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String r = text(legacyCall(rq, request("batchComplete")));
				// Exactly "SUCCESS" passes here. An empty answer also gets through, because
				// outcome returns on empty text.
				if (!r.equals("SUCCESS")) {
					outcome(r, "batch complete");
				}
				rq.status = 204;
				return null;
			}
		});
		// ---- search: the session's own search, run asynchronously -----------------------------------
		ApiOps.register("files.search.start", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				final String p = folder(rq, "path");
				String q = rq.str("query", "").trim();
				if (q.equals("") || q.length() > 1000) {
					// The query must be 1 to 1000 characters after trimming.
					throw invalid("query", "length", "1 to 1000 characters: words to find in names (and keywords).");
				}
				final Properties lr = request("search");
				lr.put("path", ApiAuth.enc(p));
				lr.put("keyword", ApiAuth.enc(q));
				lr.put("exact", String.valueOf(rq.bool("exact")));
				lr.put("all_keywords", String.valueOf(rq.bool("all_words")));
				lr.put("keywords_only", String.valueOf(rq.bool("keywords_only")));
				// depth defaults to 20 and is clamped to 1 through 100, so 0 becomes 1 and 500
				// becomes 100.
				lr.put("depth", String.valueOf(Math.max(1, Math.min(rq.integer("depth", 20), 100))));
				// The search is authorized before the asynchronous operation is created, so a
				// refused search leaves no operation behind.
				ApiAuth.open(rq, (Properties) lr.clone(), "search").close();
				final SessionCrush s = rq.session;
				// The operation is keyed by the session's owner key. files.search.get looks it up
				// with that same key.
				final ApiAsync.Operation op = ApiAsync.start(ApiAuth.ownerKey(s), rq.op.id, false);
				// the search keeps a session that logged in for this connection alone until it ends
				ServerSessionAJAX.background(s, new Runnable() {
					public void run() {
						try {
							// Runs on the background thread with the prepared parameters and
							// session. Entries without href_path get paths under the searched
							// folder p.
							Map m = json(ServerSessionAJAX.search(lr, s));
							JSONArray items = new JSONArray();
							Object l = m.get("listing");
							if (l instanceof List) {
								for (int x = 0; x < ((List) l).size(); x++) {
									if (((List) l).get(x) instanceof Map) {
										items.add(entry((Map) ((List) l).get(x), p));
									}
								}
							}
							JSONObject result = new JSONObject();
							result.put("path", p);
							result.put("items", items);
							ApiAsync.finish(op, result, null);
						} catch (ApiError e) {
							// Every failure, thrown or not, ends the operation with an error
							// instead of leaving it running. Any error that is not an ApiError
							// becomes a masked 500.
							ApiAsync.finish(op, null, e);
						} catch (Throwable e) {
							ApiAsync.finish(op, null, new ApiError(500, "internal_error", "The search failed: " + ApiJson.clean(Secrets.maskText(String.valueOf(e)))));
						}
					}
				}, "API search");
				rq.status = 202;
				rq.responseHeaders.addElement("Location: /WebInterface/api/v1/files/searches/" + op.id);
				// Answers 202, with the operation's JSON and a Location header pointing at the
				// search resource.
				return op.json("/WebInterface/api/v1", rq.requestId);
			}
		});
		ApiOps.register("files.search.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				ApiAsync.Operation op = ApiAsync.get(rq.str("id", ""), ApiAuth.ownerKey(rq.session));
				// A missing id, an id owned by another caller, or an id of a different operation
				// type all get the same 404.
				if (op == null || !op.operation.equals("files.search.start")) {
					throw ApiError.notFound("This caller has no search by that id.");
				}
				JSONObject j = op.json("/WebInterface/api/v1", rq.requestId);
				if (op.state.equals("running")) {
					// While the search is running, the session's search_status property is added
					// as progress text.
					j.put("status", rq.session.getProperty("search_status", ""));
				}
				return j;
			}
		});
	}
}
