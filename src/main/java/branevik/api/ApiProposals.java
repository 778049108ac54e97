package branevik.api;

import com.branevik.client.File_S;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.rbac.AuditLog;
import branevik.rbac.Principal;
import branevik.rbac.Secrets;

import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Change proposals.  A change from a proposing token lands here and waits; the
 * issuer approves with their own login or rejects.  Approval replays the
 * stored request through the router with the approver's connection.  Before
 * that, when the proposal has a preview, the call is dry-run again and must
 * answer the same (minus request_id) as it did when the proposal was made.
 */
public class ApiProposals {
	/**
	 * 7 days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
	 */
	static final long LIFE = 7 * 24 * 3600 * 1000L;
	/**
	 * Shared by every caller and loaded lazily. It is read and changed only under the ApiProposals
	 * class lock.
	 */
	static Vector all = null;

	static File_S file() {
		return new File_S(ConfigFolder.path() + "api_proposals.XML");
	}

	// Loads the stored proposals once and ages them on every call.
	static synchronized Vector list() {
		if (all == null) {
			Object o = null;
			try {
				// readXMLObject gives null when the file cannot be read or parsed.
				if (file().exists() && (o = Common.readXMLObject(file().getPath())) == null)
					throw new Exception("the file could not be read");
			} catch (Exception e) {
				Log.log("SERVER", 0, "API proposals: " + e);
				// The queue stays unloaded, so the file is not overwritten and the next call reads again.
				throw new IllegalStateException("API proposals could not be read: " + e, e);
			}
			// A missing or mistyped file starts an empty queue.
			all = o instanceof Vector ? (Vector) o : new Vector();
		}
		long now = System.currentTimeMillis();
		// Walks backwards so removing an element does not skip the next one.
		for (int x = all.size() - 1; x >= 0; x--) {
			Properties p = (Properties) all.elementAt(x);
			// Pending proposals past their expiry are marked expired.
			if (p.getProperty("state", "").equals("pending") && Long.parseLong(p.getProperty("expires", "0")) < now)
				p.put("state", "expired");
			// Anything no longer pending is removed 30 days past its expiry.
			if (!p.getProperty("state", "").equals("pending") && now - Long.parseLong(p.getProperty("expires", "0")) > 30L * 24 * 3600 * 1000)
				all.removeElementAt(x);
		}
		// Aging changes only memory. They reach the file with the next save().
		return all;
	}

	/**
	 * A failed write is only logged, and memory keeps the newer state.
	 */
	static synchronized void save() {
		try {
			Common.writeXMLObject(file().getPath(), all, "proposals");
		} catch (Exception e) {
			Log.log("SERVER", 0, "API proposals: " + e);
		}
	}

	/** True when a proposing token makes a change that is not a dry run and not a proposals call. */
	static boolean intercepts(ApiRequest rq) {
		if (rq.principal == null || rq.principal.token == null)
			return false;
		if (!rq.principal.token.getProperty("propose", "false").equals("true"))
			return false;
		// Dry runs pass straight through, which is what lets propose() run the handler for its
		// preview. proposals.* calls are never captured, so a proposing token can still list its
		// own proposals.
		return !rq.op.readOnly && !rq.op.id.startsWith("proposals.") && !rq.bool("dry_run");
	}

	static boolean hasDryRun(ApiOperation op) {
		for (int x = 0; x < op.params.size(); x++)
			if (((ApiOperation.Param) op.params.elementAt(x)).name.equals("dry_run"))
				return true;
		return false;
	}

	// Secret keys with a value are replaced by {"set": true}; strings are masked.
	static Object masked(Object o) {
		if (o instanceof Map) {
			JSONObject m = new JSONObject();
			for (Iterator i = ((Map) o).entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				String k = String.valueOf(e.getKey());
				// A secret key with a null value falls through and shows as null, which reads as
				// not set.
				if (Secrets.isSecretKey(k) && e.getValue() != null) {
					JSONObject s = new JSONObject();
					s.put("set", Boolean.TRUE);
					m.put(k, s);
				} else
					m.put(k, masked(e.getValue()));
			}
			return m;
		}
		if (o instanceof List) {
			JSONArray a = new JSONArray();
			for (int x = 0; x < ((List) o).size(); x++)
				a.add(masked(((List) o).get(x)));
			return a;
		}
		if (o instanceof String)
			return Secrets.maskText((String) o);
		return o;
	}

	static Object parsed(String json) {
		try {
			// Empty input gives null. Text that does not parse comes back as the raw string, which
			// masked() then masks as text.
			return (json == null || json.equals("")) ? null : ApiJson.parseObject(json.getBytes("UTF8"));
		} catch (Exception e) {
			return json;
		}
	}

	/** Masked public shape of a stored proposal. */
	static JSONObject json(Properties p) {
		JSONObject o = new JSONObject();
		o.put("id", p.getProperty("id", ""));
		o.put("state", p.getProperty("state", ""));
		o.put("operation", p.getProperty("operation", ""));
		o.put("method", p.getProperty("method", ""));
		o.put("target", Secrets.maskText(p.getProperty("target", "")));
		String body = "";
		try {
			// If decrypting fails, the body shows as null.
			body = com.branevik.client.Common.encryptDecrypt(p.getProperty("body", ""), false);
		} catch (Exception e) {
		}
		o.put("body", masked(parsed(body)));
		o.put("token_id", p.getProperty("token_id", ""));
		o.put("token_label", p.getProperty("token_label", ""));
		// "token" for a proposal from a token caller, "assistant" for one made by
		// the built-in AI assistant.
		o.put("origin", p.getProperty("origin", "token"));
		if (!p.getProperty("reason", "").equals(""))
			o.put("reason", p.getProperty("reason"));
		o.put("issuer", p.getProperty("issuer_group", "") + "/" + p.getProperty("issuer_name", ""));
		// A missing timestamp shows as epoch zero.
		o.put("created", Instant.ofEpochMilli(Long.parseLong(p.getProperty("created", "0"))).toString());
		o.put("expires", Instant.ofEpochMilli(Long.parseLong(p.getProperty("expires", "0"))).toString());
		o.put("preview", masked(parsed(p.getProperty("preview", ""))));
		if (!p.getProperty("decided_by", "").equals("")) {
			o.put("decided_by", p.getProperty("decided_by"));
			o.put("decided", Instant.ofEpochMilli(Long.parseLong(p.getProperty("decided", "0"))).toString());
		}
		if (!p.getProperty("result_status", "").equals("")) {
			JSONObject r = new JSONObject();
			r.put("status", Long.valueOf(p.getProperty("result_status")));
			r.put("body", masked(parsed(p.getProperty("result", ""))));
			o.put("result", r);
		}
		return o;
	}

	/** The proposal with this id, if the caller may see it: token callers see
	 * their own token's work, root sees all, other humans see their own. */
	static Properties visible(ApiRequest rq, String id) throws ApiError {
		// list() takes the same lock, which is reentrant, and returns the shared vector that is
		// then scanned under the lock.
		Vector v = list();
		synchronized (ApiProposals.class) {
			for (int x = 0; x < v.size(); x++) {
				Properties p = (Properties) v.elementAt(x);
				if (p.getProperty("id", "").equals(id) && sees(rq, p))
					return p;
			}
		}
		throw ApiError.notFound("There is no proposal " + ApiJson.clean(id) + " this caller may see.");
	}

	static boolean sees(ApiRequest rq, Properties p) {
		// A token caller sees only proposals made by its own token.
		if (rq.principal.token != null)
			return p.getProperty("token_id", "").equals(rq.principal.token.getProperty("id", "-"));
		// Root sees the whole queue.
		if (ApiOps.root(rq))
			return true;
		return p.getProperty("issuer_id", "").equals(who(rq.principal));
	}

	static boolean issuer(ApiRequest rq, Properties p) {
		// A token caller never counts as the issuer, so a token can never approve or reject its
		// own proposal.
		return rq.principal.token == null && p.getProperty("issuer_id", "").equals(who(rq.principal));
	}

	static String who(Principal pr) {
		// Callers without a userId are keyed by connection and name, e.g. "user:conn/name".
		return !pr.userId.equals("") ? pr.userId : "user:" + pr.conn + "/" + pr.name;
	}

	/** Stores a captured change from a token and answers 202: nothing changed,
	 * it was only proposed. */
	static Object propose(ApiRequest rq) throws Exception {
		String preview = "";
		if (hasDryRun(rq.op)) {
			// The handler runs once with dry_run forced, and its answer becomes the preview. If it
			// throws, nothing is stored and the error reaches the caller.
			rq.params.put("dry_run", "true");
			ApiOps.Handler h = (ApiOps.Handler) ApiOps.handlers.get(rq.op.id);
			if (h == null)
				throw new ApiError(501, "not_implemented", "This server does not have this operation yet.");
			Object o = h.run(rq);
			preview = o == null ? "" : ApiJson.write(o);
			rq.params.remove("dry_run");
		}
		Properties t = rq.principal.token;
		Properties p = new Properties();
		long now = System.currentTimeMillis();
		// The id is "pr-", the creation time in base 36, "-", and 6 characters from makeBoundary.
		// For example, 46656 ms in base 36 is "1000".
		p.put("id", "pr-" + Long.toString(now, 36) + "-" + Common.makeBoundary(6));
		p.put("state", "pending");
		p.put("operation", rq.op.id);
		p.put("method", rq.http.method());
		p.put("target", rq.http.rawTarget());
		// The body is kept encrypted at rest. The preview is kept as plain JSON and masked only
		// when shown.
		p.put("body", com.branevik.client.Common.encryptDecrypt(rq.body == null ? "" : ApiJson.write(rq.body), true));
		p.put("preview", preview);
		p.put("token_id", t.getProperty("id", ""));
		p.put("token_label", t.getProperty("label", ""));
		p.put("issuer_id", t.getProperty("issuer_id", ""));
		p.put("issuer_name", t.getProperty("issuer_name", ""));
		p.put("issuer_group", t.getProperty("issuer_group", ""));
		p.put("created", String.valueOf(now));
		p.put("expires", String.valueOf(now + LIFE));
		synchronized (ApiProposals.class) {
			list().addElement(p);
			save();
		}
		AuditLog.write("proposal", rq.principal.label(), rq.op.id, "proposal " + p.getProperty("id"), "kept", "for " + p.getProperty("issuer_group") + "/" + p.getProperty("issuer_name"), rq.http.remoteIp());
		// 202 says nothing changed. Location points at the stored proposal.
		rq.status = 202;
		rq.responseHeaders.addElement("Location: /WebInterface/api/v1/proposals/" + p.getProperty("id"));
		JSONObject o = new JSONObject();
		o.put("proposal", json(p));
		o.put("note", "Nothing changed: the token proposes. Its issuer approves or rejects at /proposals/" + p.getProperty("id") + ".");
		return o;
	}

	/** An assistant suggestion made straight from structured data: no token and
	 * no dry run here; the preview and the reason are stored as given, the
	 * reason cut to 2000 characters. The caller becomes the issuer. */
	static JSONObject assistant(ApiRequest rq, ApiOperation op, String target, String body, String preview, String reason) throws Exception {
		Properties p = new Properties();
		long now = System.currentTimeMillis();
		p.put("id", "pr-" + Long.toString(now, 36) + "-" + Common.makeBoundary(6));
		p.put("state", "pending");
		p.put("origin", "assistant");
		p.put("operation", op.id);
		p.put("method", op.method);
		p.put("target", target);
		p.put("body", com.branevik.client.Common.encryptDecrypt(body == null ? "" : body, true));
		p.put("preview", preview == null ? "" : preview);
		p.put("reason", reason.length() > 2000 ? reason.substring(0, 2000) : reason);
		// An empty token_id means no token caller ever sees this proposal. The human caller owns
		// it through issuer_id.
		p.put("token_id", "");
		p.put("token_label", "AI assistant");
		p.put("issuer_id", who(rq.principal));
		p.put("issuer_name", rq.principal.name);
		p.put("issuer_group", rq.principal.conn);
		p.put("created", String.valueOf(now));
		p.put("expires", String.valueOf(now + LIFE));
		synchronized (ApiProposals.class) {
			list().addElement(p);
			save();
		}
		AuditLog.write("proposal", "assistant for " + rq.principal.label(), op.id, "proposal " + p.getProperty("id"), "kept", "suggested by the AI assistant", rq.http.remoteIp());
		return json(p);
	}

	/** One inner call through the ordinary router; its status and answer. */
	static Object[] call(ApiRequest rq, String method, String target, String body, String rid) throws Exception {
		// An empty body goes to the router as no body at all.
		ApiMcp.Inner inner = new ApiMcp.Inner(rq.http, method, target, body != null && !body.equals("") ? body.getBytes("UTF8") : null, rid);
		ApiRouter.handle(inner);
		return new Object[] { Integer.valueOf(inner.status), new String(inner.answer, "UTF8").trim() };
	}

	// Drops request_id so two answers compare by content alone.
	static String withoutVolatile(String json) {
		Object o = parsed(json);
		if (o instanceof Map) {
			((Map) o).remove("request_id");
			return ApiJson.write(o);
		}
		// Answers that are not JSON objects compare as trimmed text, and null compares as "".
		return json == null ? "" : json.trim();
	}

	static void register() {
		ApiOps.register("proposals.list", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Vector v = list();
				JSONArray items = new JSONArray();
				String state = rq.str("state", "");
				synchronized (ApiProposals.class) {
					// Newest first, since proposals are appended.
					for (int x = v.size() - 1; x >= 0; x--) {
						Properties p = (Properties) v.elementAt(x);
						if (sees(rq, p) && (state.equals("") || p.getProperty("state", "").equals(state)))
							items.add(json(p));
					}
				}
				return ApiOps.pageOfObjects(rq, items);
			}
		});
		// Same masking and scoping as the list: an id the caller may not see is
		// answered as not found.
		ApiOps.register("proposals.get", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				return json(visible(rq, rq.str("id", "")));
			}
		});
		ApiOps.register("proposals.reject", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties p = visible(rq, rq.str("id", ""));
				// Reject also allows root, while approve does not.
				if (!issuer(rq, p) && !ApiOps.root(rq))
					throw ApiError.forbidden("Only the issuer of the token that made it rejects a proposal.");
				synchronized (ApiProposals.class) {
					// The state is checked under the lock because an approve may be running on the
					// same object.
					if (!p.getProperty("state").equals("pending"))
						throw ApiError.conflict("The proposal is " + p.getProperty("state") + ".");
					p.put("state", "rejected");
					p.put("decided_by", rq.principal.label());
					p.put("decided", String.valueOf(System.currentTimeMillis()));
					save();
				}
				AuditLog.write("proposal", rq.principal.label(), p.getProperty("operation"), "proposal " + p.getProperty("id"), "rejected", "", rq.http.remoteIp());
				return json(p);
			}
		});
		ApiOps.register("proposals.approve", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				Properties p = visible(rq, rq.str("id", ""));
				if (!issuer(rq, p))
					throw ApiError.forbidden("Only the issuer of the token that made it approves a proposal, with their own login.");
				synchronized (ApiProposals.class) {
					if (!p.getProperty("state").equals("pending"))
						throw ApiError.conflict("The proposal is " + p.getProperty("state") + ".");
					// Flip it while holding the lock: of two near-simultaneous approves,
					// the second finds it no longer pending and stops.
					p.put("state", "approving");
				}
				try {
					String method = p.getProperty("method");
					String target = p.getProperty("target");
					String body = com.branevik.client.Common.encryptDecrypt(p.getProperty("body", ""), false);
					if (!p.getProperty("preview", "").equals("")) {
						// The dry run replays the stored call with the approver's own connection,
						// so a change the approver may not make fails here with the inner answer's
						// code and detail, or "refused". The "d" and "a" suffixes keep the two
						// inner request ids apart.
						Object[] r = call(rq, method, target + (target.indexOf('?') >= 0 ? "&" : "?") + "dry_run=true", body, rq.requestId + "d");
						int st = ((Integer) r[0]).intValue();
						if (st >= 400) {
							Object err = parsed((String) r[1]);
							throw new ApiError(st, (err instanceof Map && ((Map) err).get("code") != null) ? String.valueOf(((Map) err).get("code")) : "refused", "The approver may not make this change: " + (err instanceof Map && ((Map) err).get("detail") != null ? ((Map) err).get("detail") : r[1]));
						}
						// Each inner call answers with a fresh request_id, so both sides drop it
						// before comparing. Any other difference means the target moved since the
						// proposal was made.
						if (!withoutVolatile((String) r[1]).equals(withoutVolatile(p.getProperty("preview"))))
							throw ApiError.conflict("The object changed since the proposal was made: its dry run now answers otherwise. Reject this one and propose again.");
					}
					// A non-2xx replay is not thrown. It is recorded as "failed", and such a
					// proposal does not go back to pending.
					Object[] r = call(rq, method, target, body, rq.requestId + "a");
					int st = ((Integer) r[0]).intValue();
					synchronized (ApiProposals.class) {
						p.put("state", st >= 200 && st < 300 ? "approved" : "failed");
						p.put("decided_by", rq.principal.label());
						p.put("decided", String.valueOf(System.currentTimeMillis()));
						p.put("result_status", String.valueOf(st));
						p.put("result", r[1] == null ? "" : r[1].toString());
						save();
					}
					AuditLog.write("proposal", rq.principal.label(), p.getProperty("operation"), "proposal " + p.getProperty("id"), "approved", "status " + st, rq.http.remoteIp());
					return json(p);
				} catch (ApiError e) {
					synchronized (ApiProposals.class) {
						// Only an unfinished approval goes back to pending, so it can be tried
						// again. If the error comes after the final state was set, that state
						// stays.
						if (p.getProperty("state").equals("approving"))
							p.put("state", "pending");
					}
					throw e;
				} catch (Exception e) {
					synchronized (ApiProposals.class) {
						if (p.getProperty("state").equals("approving"))
							p.put("state", "pending");
					}
					throw e;
				}
			}
		});
	}
}
