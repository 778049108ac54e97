package branevik.api;

import com.branevik.client.File_U;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.UserTools;
import branevik.rbac.Secrets;
import branevik.server.ServerSessionAJAX;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Vector;

/**
 * Operations of the caller on its own account: its profile, its password, its
 * event subscriptions, its events and its shares.
 */
public class ApiMe {
	

	static ApiError invalid(String ctx, String rule, String msg) {
		return ApiTools.invalid(ctx, rule, msg);
	}

	/** Turns a reply that asks for a one-time code into a 403.
	 *  @throws ApiError when the reply is asking for the code */
	static void otp(String resp) throws ApiError {
		if (resp.indexOf("CHALLENGE_OTP") >= 0)
			throw new ApiError(403, "otp_required", "A one-time code was sent to the account's phone or email; send it again with otp_token.");
	}

	/** The decoded text of a reply's response tag, or of the whole reply when it has none. */
	static String text(String r) {
		String body = ApiControl.tag(r, "response");
		// With an empty response tag the whole reply is decoded instead.
		return Common.url_decode(body.equals("") ? r : body).trim();
	}

	/** The account's own row, read fresh from the user store; the session's
	 *  copy when the store has none.
	 */
	static java.util.Properties live(ApiRequest rq) {
		java.util.Properties u = UserTools.ut.getUser(rq.session.uiSG("listen_ip_port"), rq.session.uiSG("user_name"), true);
		// Falls back to the session's copy when the store returns null.
		return (u == null) ? rq.session.user : u;
	}

	/** The web buttons of the account's fresh row. */
	static Vector buttons(ApiRequest rq) {
		Object b = live(rq).get("web_buttons");
		// A missing or non-Vector value gives no buttons, so permission checks on it fail.
		return (b instanceof Vector) ? (Vector) b : new Vector();
	}

	/** Every body path must be a current VFS entry of this session.
	 *  @throws Exception when one is not
	 */
	static void exist(ApiRequest rq) throws Exception {
		java.util.List paths = (java.util.List) rq.body.get("paths");
		for (int x = 0; x < paths.size(); x++) {
			String p = String.valueOf(paths.get(x)).trim();
			if (rq.session.uVFS.get_item(rq.session.getStandardizedDir(Common.dots(p))) == null)
				throw ApiError.notFound("There is no " + ApiJson.clean(p) + " in the caller's files.");
		}
	}

	/** The paths an action works on, checked and joined one per line.
	 *  @param rq the call
	 *  @return the paths joined with CRLF
	 *  @throws ApiError when there is not one of them, or one is not a path
	 */
	static String paths(ApiRequest rq) throws ApiError {
		Object ps = rq.body == null ? null : rq.body.get("paths");
		if (!(ps instanceof java.util.List) || ((java.util.List) ps).size() == 0)
			throw invalid("paths", "required", "A list of paths in the caller's files, such as /pub/report.pdf.");
		java.util.List ps2 = (java.util.List) ps;
		// More than 1000 paths are refused. A null element becomes "" and then fails the format
		// check.
		if (ps2.size() > 1000)
			throw invalid("paths", "length", "At most 1000 paths.");
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < ps2.size(); x++) {
			String p = ps2.get(x) == null ? "" : String.valueOf(ps2.get(x)).trim();
			// Example: "/pub/report.pdf" passes; "pub/report.pdf" or one with a line break, or
			// over 4096 characters, is refused.
			if (!p.startsWith("/") || p.indexOf("\r") >= 0 || p.indexOf("\n") >= 0 || p.length() > 4096)
				throw invalid("paths[" + x + "]", "format", "A path starts with / and is one line.");
			// CRLF between paths, none after the last: two paths give "/a\r\n/b".
			if (sb.length() > 0) sb.append("\r\n");
			sb.append(p);
		}
		return sb.toString();
	}

	/** A share time in milliseconds, as ISO-8601.
	 *  @param value the millis
	 *  @return ISO-8601, or null when the value is not a whole number
	 */
	static String shareTime(String value) {
		Long millis = ApiMapper.wholeNumber(value);
		// Example: "0" gives "1970-01-01T00:00:00Z"; "" or "abc" gives null.
		return (millis == null) ? null : Instant.ofEpochMilli(millis.longValue()).toString();
	}

	/** A share as the API shows it. The share's password is cleaned out of its
	 *  text fields, and only whether one is set is shown.
	 *  @param p the share's Properties
	 *  @return the Share object
	 */
	static JSONObject share(java.util.Properties p) {
		String password = p.getProperty("password", "");
		JSONObject o = new JSONObject();
		o.put("id", p.getProperty("username", ""));
		o.put("type", p.getProperty("publishType", ""));
		o.put("paths", ApiShares.list(p.getProperty("paths", ""), password));
		o.put("created", shareTime(p.getProperty("createdMillis", "")));
		o.put("expires", shareTime(p.getProperty("expireMillis", "")));
		// An absent allowance reads as -1.
		o.put("max_logins", ApiMapper.wholeNumber(p.getProperty("login_allowance", "-1")));
		o.put("downloads", ApiMapper.wholeNumber(p.getProperty("downloads", "")));
		o.put("allow_uploads", Boolean.valueOf(p.getProperty("allowUploads", "false").equals("true")));
		// Either key set to "true" marks the share as shared with users.
		o.put("shared_with_users", Boolean.valueOf(p.getProperty("usernameShare", "false").equals("true") || p.getProperty("shareUsername", "false").equals("true")));
		o.put("usernames", ApiShares.list(p.getProperty("shareUsernames", ""), password));
		o.put("comments", ApiShares.clean(p.getProperty("share_comments", ""), password));
		JSONObject email = new JSONObject();
		String[][] fields = {{"to", "emailTo"}, {"cc", "emailCc"}, {"bcc", "emailBcc"}, {"subject", "emailSubject"}};
		for (int x = 0; x < fields.length; x++)
			email.put(fields[x][0], ApiShares.clean(p.getProperty(fields[x][1], ""), password));
		o.put("email", email);
		// An empty stored link is shown as null, not "".
		o.put("link", p.getProperty("web_link", "").equals("") ? null : ApiShares.clean(p.getProperty("web_link"), password));
		JSONObject sp = new JSONObject();
		// Only whether a password exists is shown, never its value.
		sp.put("set", Boolean.valueOf(!password.equals("")));
		o.put("password", sp);
		o.put("notify", ApiShares.notifyOf(p, password));
		return o;
	}

	/** Every share the caller owns, as Manage Shares lists them.
	 *  @param rq the session
	 *  @return the share Properties Vector
	 *  @throws Exception when the session may not, or the listing fails
	 */
	static Vector myShares(ApiRequest rq) throws Exception {
		java.util.Properties lr = ApiControl.base();
		ApiAuth.Call call = ApiAuth.open(rq, lr, "manageShares");
		try {
			String r = ServerSessionAJAX.manageShares(rq.session);
			if (r.indexOf("<response>ERROR") >= 0)
				throw new Exception("manageShares: " + Secrets.maskText(r));
			Object o = Common.readXMLObject(new ByteArrayInputStream(r.getBytes("UTF8")));
			// The listing may come back as a Vector, as Properties holding "listing", or as
			// anything else, which gives an empty list.
			return (o instanceof Vector) ? (Vector) o : ((o instanceof java.util.Properties) ? ApiOps.vector(((java.util.Properties) o).get("listing")) : new Vector());
		} finally {
			call.close();
		}
	}

	/** One of the caller's shares, found by its id among its own.
	 *  @param rq the call
	 *  @param id the username
	 *  @return the share
	 *  @throws Exception when it is not among the caller's shares (404)
	 */
	static java.util.Properties myShare(ApiRequest rq, String id) throws Exception {
		Vector shares = myShares(rq);
		for (int x = 0; x < shares.size(); x++) {
			java.util.Properties p = ApiOps.props(shares.elementAt(x));
			// A share's id is its "username" property.
			if (p.getProperty("username", "").equals(id))
				return p;
		}
		throw ApiError.notFound("The caller has no share " + ApiJson.clean(id) + ".");
	}

	/** An ISO time as the legacy stamp "MM/dd/yyyy HH:mm" in the server's
	 *  time zone.
	 *  @param iso an ISO timestamp
	 *  @param field the field, for the error
	 *  @return the stamp
	 *  @throws ApiError when it is not one
	 */
	static String legacyTime(String iso, String field) throws ApiError {
		try {
			Instant i = Instant.parse(iso);
			// Example: "2026-12-31T18:00:00Z" on a server in UTC gives "12/31/2026 18:00". Seconds
			// are dropped.
			return DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm", java.util.Locale.US).withZone(java.time.ZoneId.systemDefault()).format(i);
		} catch (Exception e) {
			throw invalid(field, "format", "A time such as 2026-12-31T18:00:00Z.");
		}
	}

	/** A list of addresses or names joined with commas.
	 *  @param rq the call
	 *  @param field the field
	 *  @return the joined values, or null when the field is absent
	 *  @throws ApiError when it is not a list of them
	 */
	static String joined(ApiRequest rq, String field) throws ApiError {
		Object v = rq.body == null ? null : rq.body.get(field);
		// An absent field gives null, while an empty list gives "", and callers treat both as
		// none.
		if (v == null) return null;
		if (!(v instanceof java.util.List)) throw invalid(field, "type", "Must be a list.");
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < ((java.util.List) v).size(); x++) {
			String s = String.valueOf(((java.util.List) v).get(x)).trim();
			// Commas join the values, so a value holding , or ; or a line break would split into
			// several.
			if (s.indexOf(',') >= 0 || s.indexOf(';') >= 0 || s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0)
				throw invalid(field + "[" + x + "]", "format", "One name or address, without , or ;.");
			if (sb.length() > 0) sb.append(",");
			sb.append(s);
		}
		return sb.toString();
	}

	static void register() {
		ApiOps.register("me.update", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				// At least one of email and phone is needed; current_password is not checked here.
				if (!rq.has("email") && !rq.has("phone"))
					throw ApiError.badRequest("Send email, phone, or both, with current_password.");
				java.util.Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "updateUserData");
				try {
					java.util.Properties p = new java.util.Properties();
					if (rq.has("email")) p.put("email", rq.str("email").trim());
					if (rq.has("phone")) p.put("phone", rq.str("phone").trim());
					// A missing current password is sent as an encoded empty string.
					p.put("current_password", ApiAuth.enc(rq.str("current_password", "")));
					if (rq.has("otp_token")) p.put("otp_token", rq.str("otp_token"));
					String r = rq.session.update_user_data(p);
					otp(r);
					if (!r.startsWith("Success")) {
						// The longest prefix is stripped first; removing "Error : " first would
						// leave "java.lang.Exception: " in front of the message.
						String msg = r.replace("Error : java.lang.Exception: ", "").replace("Error : ", "").replace("Error: ", "").trim();
						if (msg.indexOf("current password") >= 0)
							throw new ApiError(403, "current_password", ApiJson.clean(msg));
						if (msg.indexOf("externally managed") >= 0)
							throw ApiError.conflict(ApiJson.clean(msg));
						throw new ApiError(422, "validation_failed", ApiJson.clean(msg));
					}
					JSONObject o = new JSONObject();
					o.put("email", rq.session.user.getProperty("email", ""));
					o.put("phone", rq.session.user.getProperty("phone", ""));
					return o;
				} finally {
					call.close();
				}
			}
		});
		ApiOps.register("me.password.change", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String current = rq.str("current_password", "");
				String next = rq.str("new_password", "");
				if (current.equals(""))
					throw invalid("current_password", "required", "The password the account has now.");
				// Up to 512 characters.
				if (next.equals("") || next.length() > 512)
					throw invalid("new_password", "length", "1 to 512 characters.");
				java.util.Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "changePassword");
				try {
					java.util.Properties p = new java.util.Properties();
					p.put("current_password", ApiAuth.enc(current));
					// The same value goes in both new-password fields, so they always match.
					p.put("new_password1", ApiAuth.enc(next));
					p.put("new_password2", ApiAuth.enc(next));
					if (rq.has("otp_token")) p.put("otp_token", rq.str("otp_token"));
					// Read before the call; the counter moving is the only success signal, since
					// the reply text is checked only on failure.
					int before = rq.session.password_changes;
					String r = text(ServerSessionAJAX.changePassword(p, call.site, rq.session));
					otp(r);
					if (rq.session.password_changes == before) {
						// An unchanged counter means the password was not changed.
						if (r.startsWith("Not Allowed"))
							throw ApiError.forbidden("This account may not change its password.");
						if (r.indexOf("current password") >= 0)
							throw new ApiError(403, "current_password", ApiJson.clean(r));
						throw new ApiError(422, "validation_failed", ApiJson.clean(r.replace("ERROR:", "").trim()));
					}
					JSONObject o = new JSONObject();
					o.put("changed", Boolean.TRUE);
					// A caller on a session cookie loses that session unless the
					// server keeps sessions on a password change. The end waits
					// a moment so this reply goes out first.
					if (rq.http.hasSessionCookie() && !branevik.server.ServerStatus.SG("revoke_sessions_on_password_change").equalsIgnoreCase("false")) {
						o.put("session_ended", Boolean.TRUE);
						final branevik.handlers.SessionCrush s = rq.session;
						// The session is captured in a final local so the delayed task ends this
						// caller's session even after the handler returns.
						ApiServerMore.later(new Runnable() {
							public void run() {
								s.killSession();
							}
						}, 500);
					}
					return o;
				} finally {
					call.close();
				}
			}
		});
		ApiOps.register("me.notifications.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				java.util.Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "getAllSubscribeReverseNotificationEvents");
				try {
					if (!UserTools.isManageSubscribedEventsPermitted(buttons(rq)))
						throw ApiError.forbidden("The account has no Manage Subscribed Events button.");
					Vector events = UserTools.getAllSubscribeReverseNotificationEvents(rq.session.uiSG("listen_ip_port"), rq.session.uiSG("user_name"), new java.util.Properties());
					JSONArray items = new JSONArray();
					for (int x = 0; x < events.size(); x++) {
						java.util.Properties p = ApiOps.props(events.elementAt(x));
						// The path filter is an exact string match on the stored path.
						if (rq.has("path") && !p.getProperty("path", "").equals(rq.str("path")))
							continue;
						JSONObject o = new JSONObject();
						o.put("path", p.getProperty("path", ""));
						o.put("on", ApiMapper.privs(p.getProperty("privs", "")));
						items.add(o);
					}
					JSONObject o = new JSONObject();
					// Whether the server allows watching folders at all.
					o.put("enabled", Boolean.valueOf(branevik.server.ServerStatus.BG("reverse_events")));
					o.put("items", items);
					// Always null: every item is returned in one page.
					o.put("next_cursor", null);
					return o;
				} finally {
					call.close();
				}
			}
		});
		ApiOps.register("me.notifications.set", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String path = rq.str("path", "").trim();
				// A folder path must start and end with /, such as /pub/.
				if (!path.startsWith("/") || !path.endsWith("/"))
					throw invalid("path", "format", "A folder of the caller's files, starting and ending with /.");
				Object on = rq.body == null ? null : rq.body.get("on");
				if (!(on instanceof java.util.List))
					throw invalid("on", "required", "The changes to be told about, such as [\"upload\", \"delete\"]; [] stops watching the folder.");
				StringBuffer privs = new StringBuffer();
				for (int x = 0; x < ((java.util.List) on).size(); x++) {
					String k = String.valueOf(((java.util.List) on).get(x));
					if (!k.matches("upload|download|delete|rename|makedir|deletedir"))
						throw invalid("on[" + x + "]", "enum", "upload, download, delete, rename, makedir or deletedir.");
					// Example: ["upload","delete"] gives "(upload)(delete)".
					privs.append("(" + k + ")");
				}
				java.util.Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "saveSubscribeReverseNotificationEvents");
				try {
					if (!UserTools.isManageSubscribedEventsPermitted(buttons(rq)))
						throw ApiError.forbidden("The account has no Manage Subscribed Events button.");
					// Refused before anything is saved when watching is off.
					if (!branevik.server.ServerStatus.BG("reverse_events"))
						throw ApiError.conflict("Watching folders is switched off on this server (reverse_events).");
					if (!live(rq).getProperty("subscribe_reverse_notification_event", "").equals("true"))
						throw ApiError.forbidden("The account may not watch folders (subscribe_reverse_notification_event).");
					if (rq.session.uVFS.get_item(rq.session.getStandardizedDir(Common.dots(path))) == null)
						throw ApiError.notFound("There is no folder " + ApiJson.clean(path) + " in the caller's files.");
					java.util.Properties p = new java.util.Properties();
					// The stored path goes through Common.dots, while the reply echoes the path as
					// sent.
					p.put("path", Common.dots(path));
					p.put("privs", privs.toString());
					String r;
					try {
						r = UserTools.saveSubscribeReverseNotificationEvents(rq.session.uiSG("listen_ip_port"), rq.session.uiSG("user_name"), p);
					} catch (Exception e) {
						// A null exception message becomes "null" here.
						String msg = String.valueOf(e.getMessage()).replace("Error : ", "");
						// Saving needs an event set up as the subscribe template.
						if (msg.indexOf("template") >= 0)
							throw ApiError.conflict("The account has no event that is the template of a watched folder (an event whose action is the subscribe template). An administrator sets it up.");
						throw new ApiError(422, "validation_failed", ApiJson.clean(msg));
					}
					// An empty reply is the only success.
					if (!r.equals(""))
						throw new ApiError(422, "validation_failed", ApiJson.clean(r));
					JSONObject o = new JSONObject();
					o.put("path", path);
					o.put("on", ApiMapper.privs(privs.toString()));
					return o;
				} finally {
					call.close();
				}
			}
		});
		// Fires a custom event or a problem event on paths the caller can see,
		// with extra fields passed along.
		ApiOps.Handler event = new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				boolean problem = rq.op.id.equals("me.events.problem");
				String paths = paths(rq);
				// Must follow paths(). exist() casts body.paths to a List with no checks, and
				// paths() has already refused a missing or empty list.
				exist(rq);
				java.util.Properties lr = new java.util.Properties();
				lr.put("command", problem ? "problemEvent" : "customEvent");
				// A problem event takes the list under "path", a custom event under "paths"; both
				// get the CRLF-joined list.
				lr.put(problem ? "path" : "paths", ApiAuth.enc(paths));
				lr.put("json", "true");
				java.util.Properties extra = ApiTools.settings(rq, "fields");
				if (extra != null) {
					java.util.Enumeration en = extra.keys();
					while (en.hasMoreElements()) {
						String k = en.nextElement().toString();
						// Reserved names are refused so extra fields cannot replace the command,
						// the path keys, json or c2f. A name is 1 to 64 characters and starts with
						// a letter.
						if (!k.matches("[A-Za-z][A-Za-z0-9_]{0,63}") || k.equals("command") || k.equals("c2f") || k.equals("json") || k.equals("path") || k.equals("paths"))
							throw invalid("fields." + k, "name", "A field name is letters, digits and _.");
						lr.put(k, ApiAuth.enc(extra.getProperty(k)));
					}
				}
				// Permission is checked on a copy of the request for its command.
				ApiAuth.open(rq, (java.util.Properties) lr.clone(), lr.getProperty("command")).close();
				ApiWrites.record(rq, lr.getProperty("command"), lr, problem ? "problem" : "custom");
				String r = rq.http.legacy(lr);
				// Anything but a success reply is an error: Access Denied is a
				// 403, the rest a 422.
				if (r.indexOf("\"success\": true") < 0 && r.indexOf("SUCCESS") < 0) {
					String msg = text(r);
					if (msg.indexOf("Access Denied") >= 0)
						throw ApiError.forbidden(ApiJson.clean(msg));
					throw new ApiError(422, "validation_failed", ApiJson.clean(Secrets.maskText(msg)));
				}
				JSONObject o = new JSONObject();
				o.put("fired", Boolean.TRUE);
				// The count of paths as sent; paths() has already checked it is a non-empty list.
				o.put("paths", ((java.util.List) rq.body.get("paths")).size());
				return o;
			}
		};
		ApiOps.register("me.events.fire", event);
		ApiOps.register("me.events.problem", event);
		ApiOps.register("me.shares.list", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Vector shares = myShares(rq);
				JSONArray items = new JSONArray();
				for (int x = 0; x < shares.size(); x++)
					items.add(share(ApiOps.props(shares.elementAt(x))));
				return ApiOps.pageOfObjects(rq, items);
			}
		});
		ApiOps.register("me.shares.create", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String paths = paths(rq);
				exist(rq);
				// Defaults to "reference" when no type is sent.
				String type = rq.str("type", "reference");
				java.util.Properties lr = new java.util.Properties();
				lr.put("command", "publish");
				lr.put("paths", ApiAuth.enc(paths));
				lr.put("publishType", type);
				// A share is not made without an end date.
				if (rq.str("expires", "").trim().equals(""))
					throw invalid("expires", "required", "When the share ends, such as 2026-12-31T18:00:00Z. A share is not made without an end date.");
				lr.put("expire", legacyTime(rq.str("expires").trim(), "expires"));
				if (rq.has("max_logins"))
					lr.put("logins", String.valueOf(rq.integer("max_logins", -1)));
				lr.put("allowUploads", String.valueOf(rq.bool("allow_uploads")));
				lr.put("direct_link", String.valueOf(rq.bool("direct_link")));
				String users = joined(rq, "usernames");
				// An empty usernames list is treated as no user share.
				if (users != null && !users.equals("")) {
					lr.put("shareUsername", "true");
					lr.put("shareUsernames", ApiAuth.enc(users));
					// Without usernames_privs, users get "(read)(view)(resume)".
					lr.put("shareUsernamePermissions", rq.str("usernames_privs", "(read)(view)(resume)"));
				}
				String to = joined(rq, "email_to");
				if (to != null && !to.equals("")) {
					lr.put("sendEmail", "true");
					lr.put("emailTo", ApiAuth.enc(to));
					if (rq.has("email_subject"))
						lr.put("emailSubject", ApiAuth.enc(rq.str("email_subject")));
					if (rq.has("email_body"))
						lr.put("emailBody", ApiAuth.enc(rq.str("email_body")));
				} else {
					lr.put("sendEmail", "false");
				}
				if (rq.has("comments"))
					lr.put("share_comments", ApiAuth.enc(rq.str("comments")));
				lr.put("baseUrl", ApiAuth.enc(rq.str("base_url", "")));
				java.util.Properties notify = ApiShares.notifyRequest(rq, rq.session.user);
				// Download and upload notices are only for link shares.
				if (notify != null && users != null && !users.equals("")
						&& (notify.getProperty("share_notify_downloads").equals("true") || notify.getProperty("share_notify_uploads").equals("true")))
					throw invalid("notify", "external_only", "Notices are for link shares, not for shares with usernames.");
				// Merged only after the username check above, so a refused request never carries
				// notices.
				if (notify != null) lr.putAll(notify);
				// Permission is checked on a copy of the request for publish.
				ApiAuth.open(rq, (java.util.Properties) lr.clone(), "publish").close();
				ApiWrites.record(rq, "publish", lr, type);
				// The reply's fields are read by tag.
				String r = rq.http.legacy(lr);
				String id = Common.url_decode(ApiControl.tag(r, "username"));
				String password = Common.url_decode(ApiControl.tag(r, "password"));
				String link = Common.url_decode(ApiControl.tag(r, "url"));
				String message = Common.url_decode(ApiControl.tag(r, "message"));
				// Say whether the share's email went out.
				Boolean email_sent = null;
				// The failure tag is checked first, so it wins when both tags appear.
				if (!id.equals("") && message.indexOf("{email_failed}") >= 0)
					email_sent = Boolean.FALSE;
				else if (!id.equals("") && message.indexOf("{share_email_sent}") >= 0)
					email_sent = Boolean.TRUE;
				if (email_sent != null)
					message = email_sent.booleanValue() ? "The share was made, and its link was mailed to " + to + "." : "The share was made, but its link could not be mailed to " + to + ": the mail server refused or could not be reached (the server log says why). Send the link yourself.";
				else if (!id.equals("") && message.indexOf("{share_complete}") >= 0)
					message = "The share was made.";
				// Not an error when the email tags were found. With usernames given, an empty id
				// alone is not treated as failure.
				if (email_sent == null && (message.toUpperCase().startsWith("ERROR") || message.startsWith("Denied")
						|| (id.equals("") && (users == null || users.equals(""))))) {
					String msg = message.equals("") ? text(r) : message;
					if (msg.indexOf("Permission denied") >= 0 || msg.indexOf("Access Denied") >= 0)
						throw ApiError.forbidden(ApiJson.clean(msg));
					if (msg.indexOf("cannot be found") >= 0)
						throw ApiError.notFound(ApiJson.clean(msg));
					throw new ApiError(422, "validation_failed", ApiJson.clean(Secrets.maskText(msg)));
				}
				// Set only after the reply was found to be a success.
				rq.noReplay = true;
				rq.status = 201;
				JSONObject o = new JSONObject();
				o.put("id", id);
				o.put("username", id);
				o.put("password", password);
				o.put("link", link);
				// The share's password is cleaned out of the message before it is returned.
				o.put("message", ApiShares.clean(message, password));
				if (email_sent != null) o.put("email_sent", email_sent);
				return o;
			}
		});
		ApiOps.register("me.shares.update", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String id = ApiShares.id(rq);
				java.util.Properties share = myShare(rq, id);
				java.util.Properties lr = ApiControl.base();
				lr.put("tempUsername", id);
				if (rq.has("expires"))
					lr.put("expire", legacyTime(rq.str("expires"), "expires"));
				if (rq.has("max_logins"))
					lr.put("logins", String.valueOf(rq.integer("max_logins", -1)));
				if (rq.has("keywords"))
					lr.put("keywords", ApiAuth.enc(rq.str("keywords")));
				java.util.Properties notify = ApiShares.notifyRequest(rq, rq.session.user);
				if (notify != null)
					lr.putAll(notify);
				// Two is the count of entries before any change field is put. A new fixed key put
				// above this line changes that count.
				if (lr.size() == 2)
					throw ApiError.badRequest("Send expires, max_logins, keywords or notify.");
				// Without expires, the stored end time is sent again in the
				// legacy form ("MM/dd/yyyy HH:mm").
				if (!rq.has("expires") && !share.getProperty("expireMillis", "").equals(""))
					lr.put("expire", new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm", java.util.Locale.US).format(new java.util.Date(Long.parseLong(share.getProperty("expireMillis")))));
				ApiAuth.Call call = ApiAuth.open(rq, lr, "editTempAccount");
				try {
					ApiWrites.record(rq, "editTempAccount", lr, "share " + id);
					String r = text(ServerSessionAJAX.editShare(lr, rq.session));
					if (r.toUpperCase().indexOf("ERROR") >= 0 || r.indexOf("Denied") >= 0)
						throw new ApiError(422, "validation_failed", ApiJson.clean(ApiShares.clean(r, share.getProperty("password", ""))));
				} finally {
					call.close();
				}
				// Read again after the edit so the reply shows what was stored, not what was sent.
				return share(myShare(rq, id));
			}
		});
		ApiOps.register("shares.files.add", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String id = ApiShares.id(rq);
				String file = rq.str("file", "").trim();
				// The file must lie in the share's own storage folder under
				// temp_accounts_path; AdminControls.shareFileRefusal() checks it.
				String base = branevik.server.ServerStatus.SG("temp_accounts_path");
				// ".." is refused before the share is looked up. Both refusals give the same
				// message.
				if (file.equals("") || file.indexOf("..") >= 0)
					throw invalid("file", "path", "A file in this share's own storage folder, under " + base + "storage/.");
				java.util.Properties share = ApiShares.found(rq, id);
				java.util.Properties lr = ApiShares.request(share);
				if (branevik.server.AdminControls.shareFileRefusal(file, lr.getProperty("tempaccount_user"), lr.getProperty("tempaccount_pass")) != null)
					throw invalid("file", "path", "A file in this share's own storage folder, under " + base + "storage/.");
				lr.put("tempaccount_file", file);
				lr.put("tempaccount_reference", String.valueOf(rq.bool("reference")));
				ApiAuth.Call call = ApiAuth.open(rq, lr, "addTempAccountFile");
				try {
					// Checked before dry_run, so a dry run still answers 404 for a missing file.
					if (!new File_U(file).exists())
						throw ApiError.notFound("There is no file " + ApiJson.clean(file) + ".");
					if (rq.bool("dry_run")) {
						JSONObject o = new JSONObject();
						o.put("dry_run", Boolean.TRUE);
						o.put("would", (rq.bool("reference") ? "point the share at " : "copy into the share ") + file);
						return o;
					}
					ApiWrites.record(rq, "addTempAccountFile", lr, "share " + id);
					String r = ApiControl.tag(branevik.server.AdminControls.addTempAccountFile(lr, call.site, true), "response");
					if (!r.startsWith("Success"))
						throw new ApiError(422, "validation_failed", ApiJson.clean(ApiShares.clean(r, share.getProperty("tempaccount_pass", ""))));
				} finally {
					call.close();
				}
				rq.status = 201;
				// The share is read again so the count includes the added file.
				java.util.Properties afterShare = ApiShares.files(rq, ApiShares.found(rq, id));
				JSONObject o = new JSONObject();
				o.put("id", id);
				o.put("added", new File_U(file).getName());
				o.put("files", Long.valueOf(ApiOps.vector(afterShare.get("fileNames")).size()));
				return o;
			}
		});
		ApiOps.register("me.shares.delete", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String id = ApiShares.id(rq);
				// The result is unused; the call throws 404 unless the share is among the caller's
				// own, so it is the ownership check.
				myShare(rq, id);
				java.util.Properties lr = ApiControl.base();
				lr.put("tempUsername", id);
				ApiAuth.Call call = ApiAuth.open(rq, lr, "deleteTempAccount");
				try {
					// A dry run returns after the permission check and before anything is recorded
					// or deleted.
					if (rq.bool("dry_run")) {
						JSONObject o = new JSONObject();
						o.put("dry_run", Boolean.TRUE);
						o.put("would", "delete the share " + id + " and its copied files");
						return o;
					}
					ApiWrites.record(rq, "deleteTempAccount", lr, "share " + id);
					String r = text(ServerSessionAJAX.deleteShare(lr, rq.session));
					if (r.toUpperCase().indexOf("ERROR") >= 0 || r.indexOf("Denied") >= 0)
						throw new ApiError(422, "validation_failed", ApiJson.clean(r));
				} finally {
					call.close();
				}
				rq.status = 204;
				return null;
			}
		});
	}
}
