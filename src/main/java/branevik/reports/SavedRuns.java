/*
 * Stores snapshots of finished report runs as JSON files and rebuilds runs from them. save turns a
 * run and its panels into one JSON object, token picks a random token, and write stores the file
 * under the token's hash and may send it to peers, whose replicated hands it back to write without
 * resending. open finds the file for a token, checks the root flag that save recorded and rebuilds
 * the run with fromJson. redact rewrites every stored file through the recursive replace, and
 * dmzFetch fetches a saved report over HTTP from the server behind a session's root dir.
 */
package branevik.reports;

import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;
import com.branevik.utils.activity.query.Query;
import com.branevik.utils.activity.query.QueryResult;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSessionReplicated;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Save, replicate and reopen finished runs. A save is one JSON record
 * per run - the definition, the params, and each panel's query and
 * result - stored under SavedReports/ with the SHA-2 hash of its token,
 * <report-id>_<40 random chars>, as the file name. Reopening shows the
 * stored data without re-running the queries. Replication to other
 * servers is gated by the replicate_reports setting.
 */
public class SavedRuns {
    /**
     * Shared by every call to token; supplies the 40 random characters that make a token hard to
     * guess.
     */
    static final SecureRandom random = new SecureRandom();
    /**
     * Passed to ReportRunner.rows as the row limit for each panel copied into a save.
     */
    public static final int ROWS = 5000;

    /** Resolve a token to its file, or null. */
    public static File file(String token) throws Exception {
        // The token is <report-id>_<40 random chars>; the file name is the
        // SHA-2 hash of the whole token
        if (token == null || !token.matches("[A-Za-z0-9_]{1,100}_[A-Za-z0-9]{40}"))
            return null;
        // Hashing the whole token means a file name gives away neither the report id nor the
        // random part. A token from token("sales q1") has the form sales_q1_ followed by 40
        // characters, which matches the pattern because the id part may itself contain
        // underscores.
        return new File_S(ConfigFolder.path() + "SavedReports/"
                + Common.getSHA2(new ByteArrayInputStream(token.getBytes(StandardCharsets.UTF_8))) + ".json");
    }

    /**
     * Builds <prefix>_<40 random chars>, where the prefix is the id with each non-alphanumeric
     * character turned into an underscore, so "ops/daily" becomes "ops_daily".
     */
    static String token(String id) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(id.replaceAll("[^A-Za-z0-9]", "_"));
        // An empty prefix or one over 60 characters is replaced by "report", which keeps the
        // prefix within the 1 to 100 characters that file accepts; a 61-character id gives report_
        // plus the random part.
        if (sb.length() == 0 || sb.length() > 60)
            sb.setLength(0);
        if (sb.length() == 0)
            sb.append("report");
        sb.append('_');
        // Forty draws from a 62-symbol alphabet give about 238 random bits.
        for (int x = 0; x < 40; x++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** Snapshot a finished run and store it. Returns the token. */
    public static String save(ReportRunner.Run r) throws Exception {
        // A run still in progress throws before anything is written.
        if (!r.done())
            throw new Exception("the run has not finished");
        JSONObject o = r.toJson(false);
        o.remove("run");

        // Keep the definition so the saved report can be reopened with it
        if (r.def != null) {
            o.put("definition", r.def);
            // String.valueOf accepts both a boolean true and the string "true" for access.root; a
            // save flagged root can later be opened only by a root scope.
            Object access = r.def.get("access");
            if (access instanceof Map && "true".equals(String.valueOf(((Map<?, ?>) access).get("root"))))
                o.put("root", Boolean.TRUE);
        }
        // With no scope the owner is stored as an empty string.
        o.put("owner", r.scope == null ? "" : r.scope.owner());

        JSONArray panels = new JSONArray();
        for (ReportRunner.Panel p : r.panels) {
            JSONObject x = new JSONObject();
            x.put("id", p.id);
            x.put("title", p.title);
            x.put("viz", p.viz);
            x.put("spec", p.spec);
            if (p.error != null)
                x.put("error", p.error);
            if (p.query != null)
                x.put("query", p.query.toJson());
            if (p.result != null) {
                JSONObject res = p.result.toJson();
                // At most ROWS rows are kept
                JSONArray rows = new JSONArray();
                // The callback receives each row; Map cells are wrapped in JSONObject so
                // toJSONString writes them as objects. A negative count from ReportRunner.rows is
                // stored as truncated.
                long n = ReportRunner.rows(r, p, ROWS, row -> {
                    JSONArray a = new JSONArray();
                    for (Object v : row)
                        a.add(v instanceof Map ? new JSONObject((Map<?, ?>) v) : v);
                    rows.add(a);
                });
                res.put("rows", rows);
                // The cursor is not stored, so a reopened result holds only the copied rows.
                res.remove("cursor");
                if (n < 0)
                    res.put("truncated", Boolean.TRUE);
                x.put("result", res);
            }
            panels.add(x);
        }
        o.put("panels", panels);
        // The token prefix comes from the definition's id, else the dashboard name, else
        // "explore"; a definition with no id gives String.valueOf(null), the prefix "null".
        String id = r.def == null ? (r.dashboard == null ? "explore" : r.dashboard) : String.valueOf(r.def.get("id"));
        String token = token(id);
        // The file is written, and replication attempted, before the token reaches the caller.
        write(token, o.toJSONString(), true);
        return token;
    }

    /**
     * Refuses any token that file rejects, creates SavedReports on first use and overwrites an
     * existing file of the same name. Received copies are written with replicate false, so they
     * are not sent on again between servers.
     */
    static void write(String token, String json, boolean replicate) throws Exception {
        File f = file(token);
        if (f == null)
            throw new Exception("not a saved report token");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        if (replicate && ServerStatus.BG("replicate_reports")) {
            Properties p = new Properties();
            p.put("token", token);
            p.put("json", json);
            // The method string names replicated in this class, which reads the same token and
            // json properties.
            SharedSessionReplicated.send(Common.makeBoundary(),
                    "branevik.reports.SavedRuns.replicated", "info", p);
        }
    }

    /** Receives a save replicated from another server. */
    public static void replicated(Properties p) {
        try {
            // A missing property defaults to "", which file rejects, so write throws and the error
            // is logged instead of reaching the sender.
            write(p.getProperty("token", ""), p.getProperty("json", ""), false);
        } catch (Exception e) {
            Log.log("REPORT", 1, e);
        }
    }

    /** Open a saved result, or null if there is none for the token. */
    public static ReportRunner.Run open(String token, ReportScope scope) throws Exception {
        // Malformed and unknown tokens both wait one second and return null, so the two cases
        // answer alike and repeated guessing is slowed.
        File f = file(token);
        if (f == null || !f.exists()) {
            // Unknown or malformed token: wait before answering
            Thread.sleep(1000);
            return null;
        }
        // Unparseable JSON throws to the caller; valid JSON that is not an object yields null.
        Object o = JSONValue.parseWithException(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        if (!(o instanceof JSONObject))
            return null;
        JSONObject j = (JSONObject) o;
        // A null scope counts as not root.
        if (Boolean.TRUE.equals(j.get("root")) && (scope == null || !scope.root()))
            throw new Exception("this report needs full administrator access");
        return fromJson(j);
    }

    @SuppressWarnings("unchecked")
    static ReportRunner.Run fromJson(JSONObject j) throws Exception {
        // Rebuilds the run from the shape save writes; a missing title becomes the string "null".
        ReportRunner.Run r = new ReportRunner.Run("saved", null, false);
        r.title = String.valueOf(j.get("title"));
        if (j.get("definition") instanceof JSONObject)
            r.def = (JSONObject) j.get("definition");
        if (j.get("dashboard") != null)
            r.dashboard = String.valueOf(j.get("dashboard"));

        ReportParams.Resolved p = new ReportParams.Resolved();
        // A save without tz is read as UTC.
        p.tz = j.get("tz") == null ? "UTC" : String.valueOf(j.get("tz"));
        // Each param goes into given and values as a string; one that is blank after trimming is
        // also listed in empty, so {"region":" "} puts region in all three.
        if (j.get("params") instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) j.get("params")).entrySet()) {
                p.given.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                p.values.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                if (String.valueOf(e.getValue()).trim().isEmpty())
                    p.empty.add(String.valueOf(e.getKey()));
            }
        if (j.get("range") instanceof Map) {
            Map<?, ?> rr = (Map<?, ?>) j.get("range");
            // from and to must be numbers; a missing one throws a NullPointerException out of
            // open.
            ReportParams.Range range = new ReportParams.Range(((Number) rr.get("from")).longValue(),
                    ((Number) rr.get("to")).longValue(), String.valueOf(rr.get("label")));
            // The range is stored under "range" unless the definition declares a timerange param,
            // whose id is used instead; definition params [{id:"period",type:"timerange"}] put the
            // range under values.period, and with several such params the last wins.
            String rid = "range";
            // The definition knows what the time range param was called
            if (r.def != null)
                for (Object po : ReportParams.list(r.def.get("params")))
                    if (po instanceof Map && "timerange".equals(String.valueOf(((Map<?, ?>) po).get("type"))))
                        rid = String.valueOf(((Map<?, ?>) po).get("id"));
            p.values.put(rid, range);
        }
        r.params = p;

        for (Object po : ReportParams.list(j.get("panels"))) {
            // Entries that are not objects are skipped.
            if (!(po instanceof Map))
                continue;
            Map<?, ?> m = (Map<?, ?>) po;
            ReportRunner.Panel x = new ReportRunner.Panel();
            x.id = String.valueOf(m.get("id"));
            x.title = m.get("title") == null ? "" : String.valueOf(m.get("title"));
            x.viz = String.valueOf(m.get("viz"));
            x.spec = m.get("spec") instanceof JSONObject ? (JSONObject) m.get("spec") : new JSONObject();
            if (m.get("error") != null)
                x.error = String.valueOf(m.get("error"));
            if (m.get("query") instanceof Map)
                x.query = Query.from((Map) m.get("query"));
            // The detail flag follows the rebuilt query; without a query it keeps the Panel
            // default.
            if (x.query != null)
                x.detail = x.query.isDetail();
            if (m.get("result") instanceof Map) {
                Map<?, ?> res = (Map<?, ?>) m.get("result");
                QueryResult qr = new QueryResult();
                // Each column's type is reduced to its first character, "Date" giving 'D', and an
                // empty type becomes 'S'.
                for (Object co : ReportParams.list(res.get("columns"))) {
                    Map<?, ?> c = (Map<?, ?>) co;
                    String type = String.valueOf(c.get("type"));
                    qr.columns.add(new QueryResult.Column(String.valueOf(c.get("id")), type.isEmpty() ? 'S' : type.charAt(0),
                            c.get("format") == null ? "" : String.valueOf(c.get("format"))));
                }
                // Each stored row list becomes an Object[] of parsed JSON values, so Map cells
                // saved as objects come back as JSONObject.
                for (Object ro : ReportParams.list(res.get("rows")))
                    qr.rows.add(((List<?>) ro).toArray());
                if (res.get("total_rows") instanceof Number)
                    qr.totalRows = ((Number) res.get("total_rows")).longValue();
                // Only a stored true sets truncated or approx; anything else leaves them false.
                qr.truncated = Boolean.TRUE.equals(res.get("truncated"));
                qr.approx = Boolean.TRUE.equals(res.get("approx"));
                if (res.get("note") != null)
                    qr.note = String.valueOf(res.get("note"));
                x.result = qr;
            }
            // Panels with a stored error get state 3, all others 2, whether or not a result was
            // stored.
            x.state = x.error != null ? 3 : 2;
            r.panels.add(x);
        }
        return r;
    }

    /** Replace a string value, ignoring case, everywhere it appears in the
     * stored JSON. Returns how many files changed. */
    @SuppressWarnings("unchecked")
    public static int redact(String value, String replacement) {
        // A missing folder gives null from listFiles and a count of 0. Files are rewritten with
        // Files.write rather than write, so redactions are not replicated; a file that fails to
        // parse or write is logged and skipped while the rest are still processed.
        File[] fs = new File_S(ConfigFolder.path() + "SavedReports/").listFiles();
        int n = 0;
        if (fs != null)
            for (File f : fs)
                if (f.getName().endsWith(".json"))
                    try {
                        Object o = JSONValue.parseWithException(
                                new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                        // A file is rewritten and counted only when replace reports a change.
                        if (replace(o, value, replacement)) {
                            Files.write(f.toPath(), ((JSONObject) o).toJSONString().getBytes(StandardCharsets.UTF_8));
                            n++;
                        }
                    } catch (Exception e) {
                        Log.log("REPORT", 1, e);
                    }
        return n;
    }

    @SuppressWarnings("unchecked")
    static boolean replace(Object o, String value, String replacement) {
        boolean changed = false;
        if (o instanceof Map)
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) o).entrySet()) {
                if (e.getValue() instanceof String && ((String) e.getValue()).equalsIgnoreCase(value)) {
                    // Only the entry's value changes, so the map is not structurally modified
                    // during iteration.
                    e.setValue(replacement);
                    changed = true;
                } else
                    changed |= replace(e.getValue(), value, replacement);
            }
        else if (o instanceof List) {
            List<Object> l = (List<Object>) o;
            for (int x = 0; x < l.size(); x++) {
                if (l.get(x) instanceof String && ((String) l.get(x)).equalsIgnoreCase(value)) {
                    l.set(x, replacement);
                    changed = true;
                } else
                    changed |= replace(l.get(x), value, replacement);
            }
        }
        return changed;
    }

    /**
     * Fetch a saved report through the server behind the session's root
     * dir: POST command=reportsSavedOpen to its url, retrying while it
     * answers with a 302, and return [contentType, bytes].
     */
    public static Object[] dmzFetch(SessionCrush s, String token, String format) throws Exception {
        // Each try takes a client for the root dir item, posts the request and reads the status. A
        // thrown error releases the client and propagates; a non-302 releases it and stops with
        // urlc still open for reading; a 302 marks the client "Logged out.", disconnects and waits
        // 100 ms before the next try.
        String dir = s.SG("root_dir");
        Properties item = s.uVFS.get_item(dir);
        Properties config = new Properties();
        URLConnection urlc = null;
        int loops = 0;
        // A break leaves loops at 100 or less; only after 100 answers of 302 does the failed check
        // raise it to 101, the value tested below.
        while (loops++ < 100) {
            GenericClient c = s.uVFS.getClient(item);
            int code;
            try {
            // The client's own config is used when it has one, otherwise the previous Properties;
            // in both cases protocol is forced to HTTP.
            if (c.getConfig() != null)
                config = c.getConfig();
            config.put("protocol", "HTTP");
            urlc = URLConnection
                    .openConnection(new VRL(Common.getBaseUrl(item.getProperty("url"))), config);
            urlc.setRequestMethod("POST");
            urlc.setRequestProperty("Cookie", "CrushAuth=" + c.getConfig("crushAuth") + ";");
            urlc.setUseCaches(false);
            urlc.setDoOutput(true);
            // The form body url-encodes token and format; c2f is computed from the client's stored
            // auth value, the base url and the config.
            byte[] b = ("command=reportsSavedOpen&c2f=" + com.branevik.client.Common.c2f(c.getConfig("crushAuth", ""),
                    Common.getBaseUrl(item.getProperty("url")), config) + "&token=" + Common.url_encode(token)
                    + "&format=" + Common.url_encode(format)).getBytes(StandardCharsets.UTF_8);
            // The length is set to the body's byte count before the output stream is opened.
            urlc.setLength(b.length);
            OutputStream pout = urlc.getOutputStream();
            pout.write(b);
            pout.flush();
            code = urlc.getResponseCode();
            } catch (Exception e) {
                s.uVFS.releaseClient(c);
                throw e;
            }
            if (code != 302) {
                s.uVFS.releaseClient(c);
                break;
            }
            c.setConfig("error", "Logged out.");
            urlc.disconnect();
            s.uVFS.releaseClient(c);
            Thread.sleep(100);
        }
        if (loops > 100)
            throw new Exception("Logged out.");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads in 32 KB chunks until read returns 0 or -1; the try closes the stream.
        try (InputStream in = urlc.getInputStream()) {
            byte[] buf = new byte[32768];
            int n;
            while ((n = in.read(buf)) > 0)
                baos.write(buf, 0, n);
        }
        String type = urlc.getHeaderField("CONTENT-TYPE");
        urlc.disconnect();
        // The first element is a String content type, from the response header or else
        // ReportOutput.contentType(format); the second is the body as a byte[].
        return new Object[] { type == null ? ReportOutput.contentType(format) : type, baos.toByteArray() };
    }
}
