/*
 * Exposes AS2 v2 administration over the /as2 API operations by turning each request into one
 * in-process admin command and reshaping its JSON answer. Every operation passes through call,
 * which opens an auth context, records writes before making them, parses the answer and turns a
 * stopped AS2 v2 into a 409. Refusals become typed API errors through refusal and sentence, and
 * listings and records are normalised by entry and message. Saves convert the JSON body into the
 * Properties/Vector/String tree via legacy and send it as XML. register must run before any of
 * these operations can be dispatched through ApiOps.
 */
package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Common;
import branevik.rbac.Secrets;
import branevik.server.As2V2Hook;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * AS2 v2, under /as2.
 *
 * It never reimplements AS2: every call goes through AS2 v2's own admin
 * answers (As2V2Hook.adminAnswer), in this process.
 */
public class ApiAs2 {

    /**
     * ID checks station and partner ids on save; KEY checks every key inside a saved body and,
     * unlike ID, also allows '.'.
     */
    static final Pattern ID = Pattern.compile("[A-Za-z0-9_\\-]{1,64}");
    static final Pattern KEY = Pattern.compile("[A-Za-z0-9_.\\-]{1,64}");

    /**
     * Appended to every 409 raised because AS2 v2 did not handle a command or reported itself
     * unavailable.
     */
    static final String NOT_RUNNING = "AS2 v2 runs when as2v2_enabled is true and as2v2_paused is false (GET /prefs/as2), in the server's own process.";

    // --- the dispatch

    /**
     * One call into AS2 v2's admin answers. A write (target not null) is
     * recorded before it is made; an AS2 v2 that is not running is a 409.
     */
    @SuppressWarnings("unchecked")
    static Map call(ApiRequest rq, String command, Properties params, String target) throws Exception {
        // The auth context is opened before recording or calling, and the finally block closes it
        // even when recording, the admin call or parsing throws.
        ApiAuth.Call c = ApiAuth.open(rq, params, command);
        try {
            // Recording comes first, so if it throws, the write is never sent to AS2 v2.
            if(target != null)
                ApiWrites.record(rq, command, params, target);
            // One-element array used as an out-parameter that adminAnswer sets when it recognised
            // the command.
            boolean[] handled = new boolean[1];
            String out = As2V2Hook.adminAnswer(command, params, c.site, rq.session.user_info, rq.session.uiSG("user_name"), handled);
            // A null answer is parsed as an empty string, and anything that is not a JSON object
            // ends in an exception rather than reaching callers.
            Object rep = JSONValue.parseStrict(out == null ? "" : out);
            if(!(rep instanceof Map))
                throw new Exception(command + " did not answer a JSON object");
            Map m = (Map)rep;
            // An unhandled command is a 409 even if its answer looks fine; e.g. message "AS2 v2 is
            // not running" becomes "AS2 v2 is not running. AS2 v2 runs when ...".
            if(!handled[0] || notRunning(m))
                throw ApiError.conflict(sentence(text(m, "message")) + " " + NOT_RUNNING);
            return m;
        } finally {
            c.close();
        }
    }

    /**
     * Only the exact string "ok" under result counts; a missing or differently cased result is a
     * failure.
     */
    static boolean ok(Map m) {
        return "ok".equals(m.get("result"));
    }

    /**
     * Returns "" for a null map or a missing key, so callers can compare and call string methods
     * without null checks.
     */
    static String text(Map m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : v.toString();
    }

    /**
     * Always returns a new array, empty when the key is missing or not a list, so callers can
     * iterate and size it directly.
     */
    static JSONArray list(Map m, String key) {
        JSONArray r = new JSONArray();
        Object v = m == null ? null : m.get(key);
        if(v instanceof List)
            r.addAll((List)v);
        return r;
    }

    // "AS2 v2 is not running" (plus the unavailable variants) - a 409, not a
    // generic failure.
    static boolean notRunning(Map m) {
        // A successful answer is never treated as not running, whatever its message says.
        if(ok(m))
            return false;
        String msg = text(m, "message");
        return msg.equals("AS2 v2 is not running") || msg.startsWith("AS2 v2 is not available")
                || msg.startsWith("AS2 v2 could not be loaded");
    }

    /**
     * Trims, substitutes a default for empty or whitespace-only input, capitalises and adds a
     * final period; e.g. "no partner with id x" gives "No partner with id x.". charAt(0) is safe
     * because msg is non-empty by then.
     */
    static String sentence(String msg) {
        msg = msg == null ? "" : msg.trim();
        if(msg.equals("")) msg = "AS2 v2 gave no reason.";
        msg = Character.toUpperCase(msg.charAt(0)) + msg.substring(1);
        return msg.endsWith(".") ? msg : msg + ".";
    }

    // AS2 v2's admin answers refuse in prose. Name the errors it actually
    // means: a missing id is the resource, not a server error.
    static ApiError refusal(Map m) {
        String msg = text(m, "message");
        // Only these four message shapes become a 404; every other refusal is a 409, carrying AS2
        // v2's state when the answer includes one.
        if(msg.startsWith("no station with") || msg.startsWith("no partner with") || msg.equals("no message with this uuid") || msg.endsWith("no inbound message with this uuid"))
            return ApiError.notFound(sentence(msg));
        ApiError e = ApiError.conflict(sentence(msg));
        if(m.get("state") != null)
            e.with("state", text(m, "state"));
        return e;
    }

    // Turns a JSON body into the Properties / Vector / String shape AS2 v2
    // stores; masked or nested secret values come back empty.
    static Object legacy(Object v, String at, String key) throws ApiError {
        // A whole object under a secret key (other than one ending in _plain) collapses to ""
        // instead of being converted.
        if(v instanceof Map) {
            if(key != null && Secrets.isSecretKey(key) && !key.endsWith("_plain"))
                return "";
            Properties p = new Properties();
            for(Iterator i = ((Map)v).entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                // Invalid keys are reported with their dotted path, e.g. "partner.tls.my key" for
                // a key with a space.
                String k = String.valueOf(e.getKey());
                if(!KEY.matcher(k).matches())
                    throw ApiTools.invalid(at + "." + k, "name", "A key is 1 to 64 letters, digits, '.', '_' or '-'.");
                // Null values are dropped, so the key is left out of the stored Properties rather
                // than stored empty.
                if(e.getValue() == null) continue;
                p.put(k, legacy(e.getValue(), at + "." + k, k));
            }
            return p;
        }
        if(v instanceof List) {
            Vector r = new Vector();
            List l = (List)v;
            // Null elements are skipped but the path keeps the original index; elements get a null
            // key, so they are never blanked by name.
            for(int x = 0; x < l.size(); x++)
                if(l.get(x) != null)
                    r.addElement(legacy(l.get(x), at + "[" + x + "]", null));
            return r;
        }
        if(v instanceof Number) {
            // Whole numbers are written without a decimal part, e.g. 5.0 gives "5" while 2.5 stays
            // "2.5"; NaN fails the rint comparison and keeps its own text.
            double d = ((Number)v).doubleValue();
            return (d == Math.rint(d) && !Double.isInfinite(d)) ? String.valueOf(((Number)v).longValue()) : String.valueOf(v);
        }
        // Anything else, such as booleans, becomes its String.valueOf text, e.g. "true".
        String s = String.valueOf(v);
        if(s.length() > 65536)
            throw ApiTools.invalid(at, "length", "Longer than 65536 characters.");
        // Only the two mask placeholders are blanked; any other value under a secret key is kept
        // as given.
        if(key != null && Secrets.isSecretKey(key) && !key.endsWith("_plain") && (s.equals("***") || s.equals("********")))
            return "";
        return s;
    }

    // --- the shared entry shape (GET /as2/stations, /as2/partners)

    static JSONObject entry(Map e) {
        // Builds the shared station/partner shape; enabled is true only when config holds the
        // string "true", and the in-force flags only for a Boolean true.
        JSONObject o = new JSONObject();
        Object cfg = e.get("config");
        o.put("id", text(e, "id"));
        o.put("enabled", cfg instanceof Map && "true".equals(((Map)cfg).get("enabled")));
        o.put("in_force", Boolean.TRUE.equals(e.get("in_force")));
        o.put("enabled_in_force", Boolean.TRUE.equals(e.get("enabled_in_force")));
        o.put("errors", list(e, "errors"));
        o.put("config", cfg instanceof Map ? cfg : new JSONObject());
        return o;
    }

    static Map config(ApiRequest rq) throws Exception {
        // Passes a null target, so reading the configuration is never recorded as a write.
        Map m = call(rq, "as2v2_getConfig", ApiControl.base(), null);
        if(!ok(m))
            throw refusal(m);
        return m;
    }

    static Object listOf(ApiRequest rq, String kind) throws Exception {
        // kind "station" reads the "stations" array and returns it under the same key; non-object
        // items are skipped.
        JSONArray in = list(config(rq), kind + "s");
        JSONArray out = new JSONArray();
        for(int x = 0; x < in.size(); x++)
            if(in.get(x) instanceof Map)
                out.add(entry((Map)in.get(x)));
        JSONObject r = new JSONObject();
        r.put(kind + "s", out);
        return r;
    }

    static Object one(ApiRequest rq, String kind) throws Exception {
        // The id is not pattern-checked here; it is matched by exact text and, if no entry has it,
        // echoed through ApiJson.clean in the 404.
        String id = rq.str("id", "");
        JSONArray in = list(config(rq), kind + "s");
        for(int x = 0; x < in.size(); x++)
            if(in.get(x) instanceof Map && id.equals(text((Map)in.get(x), "id")))
                return entry((Map)in.get(x));
        throw ApiError.notFound("There is no AS2 v2 " + kind + " " + ApiJson.clean(id) + ".");
    }

    // --- saves

    @SuppressWarnings("unchecked")
    static Object save(ApiRequest rq, boolean station) throws Exception {
        String kind = station ? "station" : "partner";
        String idKey = station ? "station_id" : "partner_id";
        String id = rq.str("id", "");
        // The path id is checked before the body, so a bad id is reported even when the body is
        // also missing.
        if(!ID.matcher(id).matches())
            throw ApiTools.invalid("id", "format", "1 to 64 letters, digits, '_' or '-'.");
        Object body = rq.body == null ? null : rq.body.get(kind);
        if(!(body instanceof Map))
            throw ApiTools.invalid(kind, "required", "The " + kind + " as an object, in the shape GET /as2/" + kind + "s/{id} gives its config.");
        // The cast holds because body is a Map, and legacy always returns Properties for a Map.
        Properties input = (Properties)legacy(body, kind, null);
        String inBody = input.getProperty(idKey, "").trim();
        // The id inside the body may be absent or equal the path id; e.g. path "p1" with body
        // partner_id "p2" is rejected, and otherwise the path id is written in.
        if(!inBody.equals("") && !inBody.equals(id))
            throw ApiTools.invalid(kind + "." + idKey, "match", "Not the id in the path.");
        input.put(idKey, id);
        // A dry run calls as2v2_validate with a kind and a null target, so nothing is recorded and
        // nothing is saved.
        boolean dryRun = rq.bool("dry_run");
        Properties p = ApiControl.base();
        // The converted body travels as one XML string under the root name "data".
        p.put("data", Common.getXMLString(input, "data", null));
        if(dryRun)
            p.put("kind", kind);
        Map m = call(rq, dryRun ? "as2v2_validate" : (station ? "as2v2_saveStation" : "as2v2_savePartner"), p, dryRun ? null : kind + " " + id);
        JSONArray warnings = list(m, "warnings");
        if(!ok(m)) {
            // A failure without a problems list is a plain exception; with one, each problem
            // becomes a field error on the kind, and the warnings are attached to the validation
            // error.
            if(!m.containsKey("problems"))
                throw new Exception(kind + " " + id + ": " + text(m, "message"));
            JSONArray out = list(m, "problems");
            JSONArray fields = new JSONArray();
            for(int x = 0; x < out.size(); x++)
                fields.add(ApiWrites.fieldError(kind, "invalid", String.valueOf(out.get(x))));
            throw ApiError.validation(sentence(text(m, "message")), fields).with("warnings", warnings);
        }
        JSONObject r = new JSONObject();
        r.put("id", id);
        if(dryRun) {
            r.put("dry_run", Boolean.TRUE);
            r.put("valid", Boolean.TRUE);
        } else {
            // The created flag from AS2 v2 picks 201 for a new entry and 200 for a replaced one.
            boolean created = Boolean.TRUE.equals(m.get("created"));
            r.put("created", created);
            rq.status = created ? 201 : 200;
        }
        r.put("warnings", warnings);
        return r;
    }

    static Object delete(ApiRequest rq, boolean station) throws Exception {
        String kind = station ? "station" : "partner";
        // Unlike save, the id is passed through without a format check; AS2 v2 decides whether it
        // exists.
        String id = rq.str("id", "");
        Properties p = ApiControl.base();
        p.put(station ? "station_id" : "partner_id", id);
        Map m = call(rq, station ? "as2v2_deleteStation" : "as2v2_deletePartner", p, kind + " " + id);
        if(!ok(m)) {
            // A refusal that names partners is returned as a 409 carrying that list, ahead of the
            // generic refusal mapping.
            if(m.get("partners") != null)
                throw ApiError.conflict(sentence(text(m, "message"))).with("partners", list(m, "partners"));
            throw refusal(m);
        }
        JSONObject r = new JSONObject();
        r.put("id", id);
        r.put("warnings", list(m, "warnings"));
        return r;
    }

    // --- the message ledger

    // One message record; the detail form adds the dedupe key.
    static JSONObject message(Map r, boolean detail) {
        JSONObject o = new JSONObject();
        o.put("uuid", text(r, "uuid"));
        o.put("direction", text(r, "direction"));
        o.put("partner_id", text(r, "partner_id"));
        o.put("message_id", text(r, "message_id"));
        if(detail)
            o.put("dedupe_key", text(r, "dedupe_key"));
        o.put("state", text(r, "state"));
        o.put("created", text(r, "created_utc").equals("") ? null : text(r, "created_utc"));
        o.put("updated", text(r, "updated_utc").equals("") ? null : text(r, "updated_utc"));
        o.put("attributes", r.get("attributes") instanceof Map ? r.get("attributes") : new JSONObject());
        return o;
    }

    /**
     * op names both the command and the recorded target, e.g. "release" calls as2v2_release and
     * records "release <uuid>"; the trimmed uuid is not otherwise checked.
     */
    static Object act(ApiRequest rq, String op) throws Exception {
        String uuid = rq.str("uuid", "").trim();
        Properties p = ApiControl.base();
        p.put("uuid", uuid);
        Map m = call(rq, "as2v2_" + op, p, op + " " + uuid);
        if(!ok(m))
            throw refusal(m);
        JSONObject r = new JSONObject();
        r.put("uuid", uuid);
        r.put("state", text(m, "state"));
        return r;
    }

    /**
     * Binds each AS2 operation name to its handler; an operation cannot be dispatched through
     * ApiOps until this has run.
     */
    static void register() {
        ApiOps.register("as2.get", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            Map m = config(rq);
            Properties settings = new Properties();
            // Non-null settings are stringified, then masked and typed as preferences, so secret
            // settings are not returned in clear.
            if(m.get("settings") instanceof Map)
                for(Iterator i = ((Map)m.get("settings")).entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry)i.next();
                    if(e.getValue() != null)
                        settings.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            JSONObject r = new JSONObject();
            r.put("gate", text(m, "gate"));
            r.put("state", text(m, "state"));
            r.put("settings", ApiMapper.typed("pref", (Properties)Secrets.mask(settings)));
            // Only counts are reported here; the entries themselves come from the stations and
            // partners operations.
            r.put("stations", (long)list(m, "stations").size());
            r.put("partners", (long)list(m, "partners").size());
            JSONObject problems = new JSONObject();
            problems.put("settings", list(m, "settings_problems"));
            problems.put("registry", list(m, "registry_problems"));
            problems.put("stored", list(m, "stored_problems"));
            r.put("problems", problems);
            return r;
        }});

        ApiOps.register("as2.stations.list", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            return listOf(rq, "station");
        }});
        ApiOps.register("as2.stations.get", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            return one(rq, "station");
        }});
        ApiOps.register("as2.stations.save", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            return save(rq, true);
        }});
        ApiOps.register("as2.stations.delete", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            return delete(rq, true);
        }});

        ApiOps.register("as2.partners.list", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            return listOf(rq, "partner");
        }});
        ApiOps.register("as2.partners.get", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            return one(rq, "partner");
        }});
        ApiOps.register("as2.partners.save", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            return save(rq, false);
        }});
        ApiOps.register("as2.partners.delete", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            return delete(rq, false);
        }});

        ApiOps.register("as2.health.get", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            // Each of the three sections defaults to an empty object when the answer lacks it or
            // gives a non-object.
            Map m = call(rq, "as2v2_health", ApiControl.base(), null);
            if(!ok(m))
                throw refusal(m);
            JSONObject r = new JSONObject();
            r.put("health", m.get("health") instanceof Map ? m.get("health") : new JSONObject());
            r.put("legacy_v1", m.get("legacy_v1") instanceof Map ? m.get("legacy_v1") : new JSONObject());
            r.put("shadow", m.get("shadow") instanceof Map ? m.get("shadow") : new JSONObject());
            return r;
        }});

        ApiOps.register("as2.messages.list", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            // Defaults to 100; anything outside 1 to 1000, e.g. 0 or 5000, is a 400 before AS2 v2
            // is called.
            int limit = rq.integer("limit", 100);
            if(limit < 1 || limit > 1000)
                throw ApiError.badRequest("limit is a number from 1 to 1000.");
            Properties p = ApiControl.base();
            // Unset filters are sent as direction "all" and empty state and partner_id.
            p.put("direction", rq.str("direction", "all"));
            p.put("state", rq.str("state", ""));
            p.put("partner_id", rq.str("partner_id", ""));
            p.put("limit", String.valueOf(limit));
            Map m = call(rq, "as2v2_listMessages", p, null);
            if(!ok(m))
                throw refusal(m);
            JSONArray in = list(m, "messages");
            JSONArray out = new JSONArray();
            for(int x = 0; x < in.size(); x++)
                if(in.get(x) instanceof Map)
                    out.add(message((Map)in.get(x), false));
            JSONObject r = new JSONObject();
            r.put("messages", out);
            r.put("count", (long)out.size());
            r.put("limit", (long)limit);
            // more is reported as true only when AS2 v2 answered a Boolean true.
            r.put("more", Boolean.TRUE.equals(m.get("more")));
            return r;
        }});

        ApiOps.register("as2.messages.get", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            Properties p = ApiControl.base();
            p.put("uuid", rq.str("uuid", "").trim());
            Map m = call(rq, "as2v2_getMessage", p, null);
            if(!ok(m))
                throw refusal(m);
            // A successful answer without a record object is treated as a server error, not a 404.
            if(!(m.get("record") instanceof Map))
                throw new Exception("as2v2_getMessage answered no record");
            return message((Map)m.get("record"), true);
        }});
        ApiOps.register("as2.messages.redeliver", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            return act(rq, "redeliver");
        }});
        ApiOps.register("as2.messages.release", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            return act(rq, "release");
        }});
        ApiOps.register("as2.messages.discard", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            return act(rq, "discard");
        }});

        ApiOps.register("as2.blocks.lift", new ApiOps.Handler(){ public Object run(ApiRequest rq) throws Exception {
            String ip = rq.str("ip", "").trim();
            if(ip.equals(""))
                throw ApiTools.invalid("ip", "required", "An IP address, or all.");
            // "all" is matched in any case and sent as lower-case "all"; anything else must be an
            // IP literal.
            boolean all = ip.equalsIgnoreCase("all");
            if(!all && !ApiTools.ipLiteral(ip))
                throw ApiTools.invalid("ip", "format", "An IPv4 or IPv6 address, or all.");
            Properties p = ApiControl.base();
            p.put("ip", all ? "all" : ip);
            Map m = call(rq, "as2v2_unblock", p, all ? "every AS2 v2 block" : "AS2 v2 block of " + ip);
            if(!ok(m)) {
                // AS2 v2's own "ip must be" refusal is reported as a format error on the ip field
                // instead of a 409.
                if(text(m, "message").startsWith("ip must be"))
                    throw ApiTools.invalid("ip", "format", sentence(text(m, "message")));
                throw refusal(m);
            }
            JSONObject r = new JSONObject();
            if(all)
                r.put("all", Boolean.TRUE);
            else {
                // The ip in the reply is taken from AS2 v2's answer, not from the request.
                r.put("ip", text(m, "ip"));
                r.put("was_blocked", Boolean.TRUE.equals(m.get("was_blocked")));
            }
            return r;
        }});
    }
}
