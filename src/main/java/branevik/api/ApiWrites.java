package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.log.AuditEvents;
import branevik.rbac.Secrets;

import java.security.MessageDigest;
import java.time.Instant;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/** Turns a client's field changes into the Properties the long commands take,
    keeps one object safely changed at a time, and replays a retried change
    instead of carrying it out twice. */
public class ApiWrites {

    /** What a change becomes. sets go to the command, removes are deleted keys,
        errors hold the problems found before anything is carried out. */
    public static class Input {

        public final Properties sets = new Properties();
        public final Vector removes = new Vector(); // legacy keys to delete
        public final JSONArray errors = new JSONArray();

        public void fail(String detail) throws ApiError {

            // Throws only when errors were collected. Otherwise the caller carries on with sets
            // and removes.
            if (errors.size() > 0) throw ApiError.validation(detail, errors);
        }
    }

    // ---- field value <-> the string the long command understands -----------

    /** A client value inside extra is carried along as Properties, Vectors and
        strings: no type is guessed, null entries are dropped and numbers become
        their text. */
    public static Object raw(Object json) {

        if (json instanceof Map) {
            Properties p = new Properties();
            for (Iterator i = ((Map) json).entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();

                // Null entries at any depth are dropped. Only a top-level null becomes "".
                if (e.getValue() != null) p.put(String.valueOf(e.getKey()), raw(e.getValue()));
            }
            return p;
        }
        if (json instanceof List) {
            Vector v = new Vector();
            List l = (List) json;

            for (int x = 0; x < l.size(); x++)
                if (l.get(x) != null) v.addElement(raw(l.get(x)));
            return v;
        }
        if (json instanceof Number) {
            double d = ((Number) json).doubleValue();

            // 5.0 becomes "5", while 2.5 and NaN keep their own text.
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf(((Number) json).longValue()) : json.toString();
        }
        return json == null ? "" : json.toString();
    }

    static boolean isSecretMarker(Object v) {
        return v instanceof Map && ((Map) v).size() == 1 && ((Map) v).containsKey("set");
    }

    /**
     * Compared by identity. toLegacy never returns null, so only this object means a refusal.
     */
    static final Object BAD = new Object();

    static Object toLegacy(ApiMapper.Field f, Object v, StringBuffer why) {
        String t = f.type;

        if (t.equals("boolean")) {
            if (v instanceof Boolean) return v.toString();
            why.append("Must be true or false.");
        } else if (t.equals("integer")) {
            // 3.0 passes as "3". 3.5 is refused.
            if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue())) return String.valueOf(((Number) v).longValue());
            why.append("Must be a whole number.");
        } else if (t.equals("time_ms")) {
            try {
                // Only ISO-8601 instant text with a zone parses. Any parse failure falls through
                // to the message below.
                if (v instanceof String) return String.valueOf(Instant.parse((String) v).toEpochMilli());
            }
            catch (Exception err) {
            }
            why.append("Must be a time such as 2026-11-16T10:00:00Z.");
        } else if (t.startsWith("list:") || t.equals("privs")) {
            if (!(v instanceof List)) {
                why.append("Must be a list of strings.");
                return BAD;
            }
            // For "list:<sep>" the text after the colon is the separator. Items holding it are
            // refused so the joined text splits back the same. For example ["a"," b"] with
            // "list:," gives "a,b", and with privs gives "(a)(b)".
            String sep = t.equals("privs") ? "" : t.substring(5);
            StringBuffer sb = new StringBuffer();
            List l = (List) v;

            for (int x = 0; x < l.size(); x++) {
                // Blank items, and for privs items holding a parenthesis, are refused. Every item
                // is trimmed before joining.
                if (!(l.get(x) instanceof String) || ((String) l.get(x)).trim().equals("") || (!sep.equals("") && ((String) l.get(x)).indexOf(sep) >= 0) || (t.equals("privs") && (((String) l.get(x)).indexOf('(') >= 0 || ((String) l.get(x)).indexOf(')') >= 0))) {
                    why.append("Item " + x + " is not a string this list can hold.");
                    return BAD;
                }
                if (t.equals("privs")) sb.append('(').append(((String) l.get(x)).trim()).append(')');
                else sb.append(x > 0 ? sep : "").append(((String) l.get(x)).trim());
            }
            return sb.toString();
        } else {
            if (t.equals("array")) {
                if (v instanceof List) return raw(v);
                why.append("Must be a list.");
            } else if (t.equals("object")) {
                if (v instanceof Map) return raw(v);
                why.append("Must be an object.");
            } else {
                if (v instanceof String) return v;
                why.append("Must be a string.");
            }
        }
        return BAD;
    }

    static JSONObject fieldError(String field, String rule, String message) {
        JSONObject o = new JSONObject();
        o.put("field", field);
        o.put("rule", rule);
        o.put("message", message);
        return o;
    }

    /** Turn a modification body into commands' properties. A field the interface
        does not have must be in extra and nowhere it has a field of its own. */
    public static Input fromJson(String resource, Map json, String prefix, Properties refused) {

        Input in = new Input();
        // For a resource with no field table, every key but extra is unknown.
        Vector fields = (Vector) ApiRegistry.get().fields.get(resource);
        Hashtable byName = new Hashtable();

        for (int x = 0; fields != null && x < fields.size(); x++) {
            ApiMapper.Field f = (ApiMapper.Field) fields.elementAt(x);
            byName.put(f.name, f);
        }

        for (Iterator i = json.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String k = String.valueOf(e.getKey());
            Object v = e.getValue();

            if (k.equals("extra")) {
                if (!(v instanceof Map)) {
                    in.errors.add(fieldError(prefix + "extra", "type", "Must be an object."));
                    continue;
                }
                for (Iterator j = ((Map) v).entrySet().iterator(); j.hasNext();) {
                    Map.Entry x = (Map.Entry) j.next();
                    String xk = String.valueOf(x.getKey());

                    // The refused list is checked first, and its value is the message the client
                    // sees.
                    if (refused != null && refused.containsKey(xk)) {
                        in.errors.add(fieldError(prefix + "extra." + xk, "not_here", refused.getProperty(xk)));
                    } else if (byName.containsKey(xk)) {
                        in.errors.add(fieldError(prefix + "extra." + xk, "not_extra", "This is a field of its own, not one for extra."));
                    } else if (x.getValue() == null) {
                        in.removes.addElement(xk);
                    } else if (Secrets.isSecretKey(xk) && isSecretMarker(x.getValue())) {
                        // the marker the interface read with: the stored value stays
                    } else {
                        in.sets.put(xk, raw(x.getValue()));
                    }
                }
                continue;
            }
            ApiMapper.Field f = (ApiMapper.Field) byName.get(k);

            if (f == null) {
                in.errors.add(fieldError(prefix + k, "unknown", "There is no such field. A key the field table does not name goes inside extra."));
                continue;
            }
            if (refused != null && refused.containsKey(f.legacy)) {
                in.errors.add(fieldError(prefix + k, "not_here", refused.getProperty(f.legacy)));
                continue;
            }
            if (v == null) {
                in.removes.addElement(f.legacy);
                continue;
            }
            // Secret fields skip toLegacy and accept only a string, a marker or null.
            if (Secrets.isSecretKey(f.legacy)) {
                if (isSecretMarker(v)) {
                    // a marker keeps the stored secret as it is
                } else if (v instanceof String) {
                    in.sets.put(f.legacy, v);
                } else {
                    in.errors.add(fieldError(prefix + k, "type", "A secret is set with a string, or left out to keep the stored one."));
                }
                continue;
            }
            StringBuffer why = new StringBuffer();
            Object l = toLegacy(f, v, why);

            if (l == BAD) {
                in.errors.add(fieldError(prefix + k, "type", why.toString()));
                continue;
            }
            in.sets.put(f.legacy, l);
        }
        return in;
    }

    // ---- version tag --------------------------------------------------------

    static Object canonical(Object o) {

        if (o instanceof Properties) {
            TreeMap m = new TreeMap();
            for (Enumeration e = ((Properties) o).keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                m.put(k.toString(), canonical(((Properties) o).get(k)));
            }
            return m;
        }
        if (o instanceof Vector) {
            JSONArray a = new JSONArray();

            for (int x = 0; x < ((Vector) o).size(); x++)
                a.add(canonical(((Vector) o).elementAt(x)));
            return a;
        }
        // Leaves become text, so a stored 5 and a stored "5" give the same tag.
        return o == null ? null : o.toString();
    }

    /** The version tag of an object: a hash of what is stored, keys sorted, so
        the same bytes give the same tag on any machine. */
    public static String etag(Object stored) {

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = md.digest(ApiJson.write(canonical(stored)).getBytes("UTF8"));
            StringBuffer sb = new StringBuffer("\"");
            // Only the first 10 of the 32 digest bytes are used, giving 20 hex digits in quotes. A
            // byte 0x3f gives "3f".
            for (int x = 0; x < 10; x++)
                sb.append("0123456789abcdef".charAt((b[x] >> 4) & 15)).append("0123456789abcdef".charAt(b[x] & 15));
            return sb.append('"').toString();
        }
        catch (Exception e) {
            // If hashing fails, every object gets the same tag, so If-Match no longer tells
            // versions apart.
            return "\"0\"";
        }
    }

    /** Reject a change whose version tag no longer matches. */
    public static void ifMatch(ApiRequest rq, String etag) throws ApiError {

        String h = rq.http.header("If-Match");
        if (h == null || h.trim().equals("") || h.trim().equals("*")) return; // any version will do
        String[] list = h.split(",");

        for (int x = 0; x < list.length; x++) {
            String one = list[x].trim();

            // A weak tag is compared as if it were strong, so W/"ab" matches "ab".
            if (one.startsWith("W/")) one = one.substring(2);
            if (one.equals(etag)) return;
        }
        throw new ApiError(412, "precondition_failed", "The object changed since it was read. Read it again and repeat the change.");
    }

    // ---- a change to JSON: what it was, what it is --------------------------

    static String jsonName(Hashtable byLegacy, String key) {
        ApiMapper.Field f = (ApiMapper.Field) byLegacy.get(key);

        return f == null ? "extra." + key : f.name;
    }

    static Object shown(Hashtable byLegacy, String key, Object v) {

        if (v == null) return null;
        // A secret string is never shown through convert or generic.
        if (v instanceof String && Secrets.isSecretKey(key)) return ApiMapper.secret(v);
        ApiMapper.Field f = (ApiMapper.Field) byLegacy.get(key);
        Object masked = Secrets.mask(v);

        if (f == null) return ApiMapper.generic(masked);
        Object j = ApiMapper.convert(f, masked);
        // A value the field's type cannot hold is shown as generic JSON rather than dropped.
        return j == ApiMapper.NO_FIT ? ApiMapper.generic(masked) : j;
    }

    /** What a write changed, as a diff in the response and to the audit log. */
    public static JSONArray changes(String resource, Properties before, Properties after) {

        Vector fields = (Vector) ApiRegistry.get().fields.get(resource);
        Hashtable byLegacy = fields == null ? new Hashtable() : ApiMapper.byLegacy(fields);

        TreeSet keys = new TreeSet();
        for (Enumeration e = before.keys(); e.hasMoreElements();) keys.add(e.nextElement().toString());
        for (Enumeration e = after.keys(); e.hasMoreElements();) keys.add(e.nextElement().toString());
        JSONArray out = new JSONArray();

        for (Iterator i = keys.iterator(); i.hasNext();) {
            String k = (String) i.next();
            Object a = before.get(k), b = after.get(k);

            // Both sides are compared as canonical JSON, so equal contents put in a different
            // order are not a change. A key on one side only shows null on the other.
            if (ApiJson.write(canonical(a)).equals(ApiJson.write(canonical(b)))) continue;
            JSONObject c = new JSONObject();
            c.put("field", jsonName(byLegacy, k));
            c.put("old", shown(byLegacy, k, a));
            c.put("new", shown(byLegacy, k, b));
            out.add(c);
        }
        return out;
    }

    public static String changedNames(JSONArray changes) {
        StringBuffer sb = new StringBuffer();

        for (int x = 0; x < changes.size(); x++)
            sb.append(x > 0 ? "," : "").append(((Map) changes.get(x)).get("field"));
        return sb.toString();
    }

    // ---- safe retry ---------------------------------------------------------

    static class Done {

        String hash = "";
        int status = 0;
        Object result = null;
        long at = 0;
    }

    static final LinkedHashMap done = new LinkedHashMap(); // repeat key -> finished change
    /**
     * 24 hours is 86,400,000 ms.
     */
    static final long KEEP_MS = 24 * 60 * 60 * 1000L;
    static final int KEEP_MAX = 5000;

    /** The repeat key: the caller, the operation and the Idempotency-Key header.
        The caller is part of it, so one caller can never take back another's
        change even with the same key. */
    static String idempotencyId(ApiRequest rq) throws ApiError {

        String key = rq.http.header("Idempotency-Key");
        // Only POST takes part. The key is trimmed before the 200-character check.
        if (key == null || key.trim().equals("") || !rq.op.method.equals("POST")) return null;
        key = key.trim();
        if (key.length() > 200 || ApiRouter.control(key)) throw ApiError.badRequest("The Idempotency-Key is longer than 200 characters or has a control character in it.");
        // The operation id is part of the key too, so one Idempotency-Key sent to two operations
        // keeps two answers.
        return ApiAuth.ownerKey(rq.session) + "|" + rq.op.id + "|" + key;
    }

    static String requestHash(ApiRequest rq) {
        return etag(rq.http.rawTarget() + "\n" + (rq.body == null ? "" : ApiJson.write(canonicalJson(rq.body))));
    }

    static Object canonicalJson(Object o) {

        if (o instanceof Map) {
            TreeMap m = new TreeMap();
            for (Iterator i = ((Map) o).entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                m.put(String.valueOf(e.getKey()), canonicalJson(e.getValue()));
            }
            return m;
        }
        if (o instanceof List) {
            JSONArray a = new JSONArray();

            for (int x = 0; x < ((List) o).size(); x++)
                a.add(canonicalJson(((List) o).get(x)));
            return a;
        }
        // Unlike canonical, leaves keep their JSON type, so 5 and "5" in a body hash differently.
        return o;
    }

    /** A request made with a repeat key that was seen before returns the first
        answer with no change done again. Returns null when there is no repeat
        to answer, and throws when the same key comes with a different request. */
    public static Object replay(ApiRequest rq) throws ApiError {

        String id = idempotencyId(rq);
        if (id == null) return null;

        synchronized (done) {
            Done d = (Done) done.get(id);

            // A stale entry is passed over here but stays in the map until a later remember clears
            // it out.
            if (d == null || System.currentTimeMillis() - d.at > KEEP_MS) return null;
            // The hash covers the raw target and the body with its keys sorted. The same body in a
            // different key order replays, but a changed query string counts as a different
            // request.
            if (!d.hash.equals(requestHash(rq))) throw new ApiError(422, "validation_failed", "This Idempotency-Key was used before with a different request.");
            rq.status = d.status;
            rq.responseHeaders.addElement("Idempotency-Replayed: true");
            return d.result;
        }
    }

    /** Set down the change's answer under its repeat key, oldest ones forgotten first. */
    public static void remember(ApiRequest rq, Object result) {

        try {
            String id = idempotencyId(rq);

            // A request marked noReplay, or an answer with its own content type, is never kept, so
            // a later repeat of it runs again.
            if (id == null || rq.noReplay || rq.contentType != null) return;
            Done d = new Done();
            d.hash = requestHash(rq);
            d.status = rq.status;
            d.result = result;
            d.at = System.currentTimeMillis();

            synchronized (done) {
                done.put(id, d);

                for (Iterator i = done.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();

                    // Entries sit in the order first put, oldest first. Removal runs from that end
                    // and stops at the first entry that is within 24 hours once the map holds no
                    // more than 5000 entries.
                    if (done.size() <= KEEP_MAX && d.at - ((Done) e.getValue()).at <= KEEP_MS) break;
                    i.remove();
                }
            }
        }
        catch (ApiError e) {
        }
    }

    // ---- our XML dialect, passed through ApiAuth.enc ------------------------

    public static String xml(Object o, String root) throws Exception {
        return ApiAuth.enc(Common.getXMLString(o, root, null));
    }

    // ---- one short audit line per change ------------------------------------

    /** Record a change to the audit log: the object's identifying keys, the
        operation, the request id and the changed field names. Best effort only. */
    public static void record(ApiRequest rq, String command, Properties lr, String changed) {

        try {
            Properties a = new Properties();
            String[] keep = { "serverGroup", "username", "usernames", "old_username", "data_action", "xmlItem", "group_name", "inheritance_name", "name", "id", "action", "key", "scheduleName", "index" };

            // Only string values are copied, and a missing key is left out.
            for (int x = 0; x < keep.length; x++)
                if (lr.get(keep[x]) instanceof String) a.put(keep[x], lr.getProperty(keep[x]));
            a.put("api_operation", rq.op.id);
            a.put("api_request_id", rq.requestId);
            // The changed list is cut to 480 characters.
            if (changed != null && !changed.equals("")) a.put("changed", changed.length() > 480 ? changed.substring(0, 480) : changed);
            AuditEvents.admin(rq.session, command, a, false, "");
        }
        catch (Throwable t) {
        }
    }

    // ---- the command's own answer -------------------------------------------

    /** The command answers in its own text: "OK", or a failure line that carries
        a cause. A refused TLS certificate or a bad value becomes a 422, an access
        denial a 403, and an internal failure an exception. */
    public static void done(String status, String command) throws Exception {

        String s = status == null ? "" : status.trim();
        // An empty status counts as success, like "OK".
        if (s.equals("OK") || s.equals("") || s.equalsIgnoreCase("Success") || s.startsWith("SUCCESS")) return;
        String m = s;

        if (m.startsWith("FAILURE:")) m = m.substring("FAILURE:".length()).trim();
        if (m.startsWith("ERROR:")) m = m.substring("ERROR:".length()).trim();
        if (m.startsWith("TLS certificate refused")) throw new ApiError(422, "tls_refused", ApiJson.clean(m));
        // Checked before the "Exception: " cut, so these failures stay internal and keep the whole
        // status line. For example "FAILURE: java.lang.Exception: Bad port" becomes a 422 with
        // "Bad port".
        if (m.indexOf("NullPointerException") >= 0 || m.indexOf("ClassCastException") >= 0 || m.indexOf("IndexOutOfBounds") >= 0 || m.indexOf("IOException") >= 0) throw new Exception(command + ": " + s);
        int at = m.indexOf("Exception: ");

        if (at >= 0) m = m.substring(at + 11);
        if (m.toLowerCase().indexOf("access denied") >= 0) throw ApiError.forbidden(ApiJson.clean(m));
        throw new ApiError(422, "validation_failed", ApiJson.clean(m));
    }

    // ---- keeping one object safe between two changes at once ----------------

    /** One object in one place changes at a time. */
    public static Object lock(String what) {
        // intern returns one shared String for equal text, so callers that synchronize on it for
        // the same object wait on one another. The prefix keeps it apart from any other interned
        // text.
        return ("branevik.api:" + what).intern();
    }
}
