/*
 * Keeps report definitions and dashboards as JSON objects: built-ins are loaded once from
 * classpath resources named in index.txt, and custom ones are read from the config folder and
 * cached by each file's modification time and size. Listing puts built-ins first and leaves out
 * any custom whose id a built-in already uses; lookup by id also tries the built-in first, so a
 * built-in always shadows a custom with the same id. save writes through a temporary file and an
 * atomic move, refuses built-in ids and can send the change to other instances. Those instances
 * apply it through replicated with replication off, so the change is not sent on again.
 * validateReport and validateDashboard check a definition's shape, and summary cuts a definition
 * down for the browser.
 */
package branevik.reports;

import com.branevik.client.File_S;
import com.branevik.utils.activity.query.Query;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.handlers.SharedSessionReplicated;
import branevik.server.ServerStatus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Where report definitions and dashboards are kept.
 *
 * A definition is a JSON document. Built-ins are read from the
 * assets/reports resources listed in index.txt; custom ones are files in
 * the config folder: reports/definitions/{id}.json and
 * reports/dashboards/{id}.json.
 */
public class ReportStore {
    /**
     * The viz names validateReport accepts; a "text" panel is the one kind whose query and other
     * settings are not checked.
     */
    public static final Set<String> VIZ = new HashSet<String>(Arrays.asList("kpi", "table", "pivot", "line", "area", "bar", "hbar", "donut", "heatmap", "timeline", "text"));
    /**
     * The empty string is included because s() turns a column with no format into "", so such a
     * column passes.
     */
    public static final Set<String> FORMATS = new HashSet<String>(Arrays.asList("datetime", "date", "bytes", "count", "duration", "speed", "percent", "ip", "user", "path", "number", "text", ""));
    /** The pages a panel can drill to. */
    public static final Set<String> PAGES = new HashSet<String>(Arrays.asList("file", "user", "ip", "session", "job"));

    /**
     * Guards the one-time built-in load; a non-null builtinReports is what marks the load as done.
     */
    static final Object lock = new Object();
    /**
     * Null until loadBuiltins finishes. After that, entries follow index.txt order and then order
     * within each file; a repeated id keeps its first position but takes the later definition.
     */
    static Map<String, JSONObject> builtinReports = null;
    static Map<String, JSONObject> builtinDashboards = null;
    /** Problems found in the built-in definitions, or null. */
    static String builtinError = null;

    /**
     * Kind is "definitions" or "dashboards" as used here. The folder may not exist yet: customs
     * then gets null from listFiles, and writeAtomic creates it.
     */
    public static File folder(String kind) {
        return new File_S(ConfigFolder.path() + "reports/" + kind + "/");
    }

    /**
     * The server class loader is tried first, with no leading slash because class loader paths are
     * already absolute. Class.getResourceAsStream needs the leading slash for the same path.
     * Returns null when neither finds the name.
     */
    static InputStream resource(String name) {
        InputStream in = null;
        try {
            ClassLoader cl = ServerStatus.classLoader;
            if (cl != null)
                in = cl.getResourceAsStream("assets/reports/" + name);
        } catch (Throwable e) {
        }
        if (in == null)
            in = ReportStore.class.getResourceAsStream("/assets/reports/" + name);
        return in;
    }

    /**
     * Reads the whole stream as UTF-8 and always closes it, even when reading fails.
     */
    static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = i.read(buf)) > 0)
                b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Loaded once, then held in memory for the life of the process.
     * Definitions that fail validation are skipped and recorded in
     * builtinError. */
    static void loadBuiltins() {
        // A second caller blocks here until the first load ends and then returns at the null
        // check, so the resources are parsed once per process.
        synchronized (lock) {
            if (builtinReports != null)
                return;
            Map<String, JSONObject> reports = new LinkedHashMap<String, JSONObject>();
            Map<String, JSONObject> dashboards = new LinkedHashMap<String, JSONObject>();
            StringBuilder errors = new StringBuilder();
            try {
                InputStream idx = resource("index.txt");
                if (idx == null)
                    throw new Exception("assets/reports/index.txt is missing");
                java.util.List<String> files = new ArrayList<String>();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(idx, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Blank lines and lines starting with # are skipped, and names are
                        // trimmed, so "  core.json " names core.json.
                        if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
                            files.add(line.trim());
                    }
                }
                for (String f : files) {
                    InputStream in = resource(f);
                    // A listed file that is not found is recorded and the load goes on with the
                    // next file.
                    if (in == null) {
                        errors.append(f).append(" is missing. ");
                        continue;
                    }
                    Object o = JSONValue.parseWithException(read(in));
                    // This throw, like a parse error or a non-object entry failing the cast below,
                    // ends the whole load at the catch. Whatever was collected up to then is kept.
                    if (!(o instanceof Map))
                        throw new Exception(f + " is not a JSON object");
                    for (Object r : ReportParams.list(((Map<?, ?>) o).get("reports"))) {
                        JSONObject def = (JSONObject) r;
                        String why = validateReport(def);
                        if (why != null) {
                            errors.append(f).append(": ").append(def.get("id")).append(": ").append(why).append(". ");
                            continue;
                        }
                        // The flag makes isBuiltin and visible treat the entry as built-in; save
                        // strips it from custom objects.
                        def.put("builtin", Boolean.TRUE);
                        reports.put(String.valueOf(def.get("id")), def);
                    }
                    for (Object r : ReportParams.list(((Map<?, ?>) o).get("dashboards"))) {
                        JSONObject d = (JSONObject) r;
                        String why = validateDashboard(d);
                        if (why != null) {
                            errors.append(f).append(": ").append(d.get("id")).append(": ").append(why).append(". ");
                            continue;
                        }
                        d.put("builtin", Boolean.TRUE);
                        dashboards.put(String.valueOf(d.get("id")), d);
                    }
                }
            } catch (Exception e) {
                errors.append(e.getMessage());
                Log.log("REPORT", 0, e);
            }
            builtinError = errors.length() == 0 ? null : errors.toString();
            if (builtinError != null)
                Log.log("REPORT", 0, "REPORT: built-in definitions: " + builtinError);
            // The maps are assigned even after a failure, so the load is not retried and the
            // process keeps the partial set until restart.
            builtinReports = reports;
            builtinDashboards = dashboards;
        }
    }

    /** What is wrong with the built-in definitions, or null. */
    public static String builtinError() {
        // Forces the load so the answer covers the built-ins even if nothing has been read yet.
        loadBuiltins();
        return builtinError;
    }

    /** Custom files, cached by their modification time and size: a change
     * on disk is picked up on the next read. */
    static final Map<String, Object[]> fileCache = new HashMap<String, Object[]>();

    /**
     * A cache entry holds {lastModified, length, parsed object} keyed by path. A hit needs both
     * numbers to match, and the same JSONObject instance is then handed to every caller until the
     * file changes.
     */
    static JSONObject readFile(File f) {
        synchronized (fileCache) {
            Object[] c = fileCache.get(f.getPath());
            if (c != null && ((Long) c[0]).longValue() == f.lastModified() && ((Long) c[1]).longValue() == f.length())
                return (JSONObject) c[2];
        }
        try {
            // Parsing happens outside the lock, so a slow read does not hold up lookups of other
            // files.
            Object o = JSONValue.parseWithException(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            // A file holding valid JSON that is not an object returns null and is not cached, so
            // it is parsed again on each read.
            if (!(o instanceof JSONObject))
                return null;
            synchronized (fileCache) {
                fileCache.put(f.getPath(), new Object[]{f.lastModified(), f.length(), o});
            }
            return (JSONObject) o;
        } catch (Exception e) {
            // Read or parse errors are logged and become null, which customs skips and report or
            // dashboard return as not found.
            Log.log("REPORT", 1, "REPORT: cannot read " + f + ": " + e.getMessage());
            return null;
        }
    }

    static List<JSONObject> customs(String kind) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        // listFiles returns null when the folder is missing or cannot be listed.
        File[] fs = folder(kind).listFiles();
        if (fs == null)
            return out;
        // Sorting by path keeps the custom list in a stable file-name order.
        java.util.Arrays.sort(fs);
        for (File f : fs) {
            // This also skips writeAtomic's temporary files: "daily.json.tmp" ends in ".tmp", not
            // ".json".
            if (!f.getName().endsWith(".json"))
                continue;
            JSONObject o = readFile(f);
            if (o != null)
                out.add(o);
        }
        return out;
    }

    public static List<JSONObject> reports() {
        loadBuiltins();
        // Built-ins come first. A custom file is added only if no built-in has its id.
        List<JSONObject> out = new ArrayList<JSONObject>(builtinReports.values());
        for (JSONObject o : customs("definitions"))
            if (!builtinReports.containsKey(String.valueOf(o.get("id"))))
                out.add(o);
        return out;
    }

    public static JSONObject report(String id) {
        if (id == null || id.isEmpty())
            return null;
        loadBuiltins();
        JSONObject b = builtinReports.get(id);
        if (b != null)
            return b;
        // Built-ins are checked before validId. For customs the pattern limits the id to a plain
        // file name such as "daily-logins" before it is used as a path.
        if (!validId(id))
            return null;
        File f = new File(folder("definitions"), id + ".json");
        return f.exists() ? readFile(f) : null;
    }

    public static JSONObject byLegacy(String legacy) {
        // The first definition in reports() order whose legacy name matches, ignoring case, is
        // returned; a null argument matches nothing.
        for (JSONObject o : reports())
            if (legacy != null && legacy.equalsIgnoreCase(String.valueOf(o.get("legacy"))))
                return o;
        return null;
    }

    public static List<JSONObject> dashboards() {
        loadBuiltins();
        List<JSONObject> out = new ArrayList<JSONObject>(builtinDashboards.values());
        for (JSONObject o : customs("dashboards"))
            if (!builtinDashboards.containsKey(String.valueOf(o.get("id"))))
                out.add(o);
        return out;
    }

    public static JSONObject dashboard(String id) {
        if (id == null || id.isEmpty())
            return null;
        loadBuiltins();
        JSONObject b = builtinDashboards.get(id);
        if (b != null)
            return b;
        if (!validId(id))
            return null;
        File f = new File(folder("dashboards"), id + ".json");
        return f.exists() ? readFile(f) : null;
    }

    public static boolean isBuiltin(JSONObject o) {
        return o != null && Boolean.TRUE.equals(o.get("builtin"));
    }

    /** A private definition in someone else's name is not listed. */
    public static boolean visible(JSONObject o, ReportScope s) {
        if (o == null)
            return false;
        // Built-ins are always listed. Customs are listed unless private is true, whether stored
        // as a boolean or as the string "true".
        if (isBuiltin(o))
            return true;
        if (!"true".equals(String.valueOf(o.get("private"))))
            return true;
        // A private custom is listed only to the scope whose "group/user" owner string equals the
        // stored owner, ignoring case.
        return s.owner().equalsIgnoreCase(String.valueOf(o.get("owner")));
    }

    public static boolean validId(String id) {
        // Examples: "daily_logins" passes, while "Daily" (upper case) and "-x" (first character)
        // fail. The whole id is 1 to 64 characters.
        return id != null && id.matches("[a-z0-9][a-z0-9_-]{0,63}");
    }

    static String s(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Everything a runner reads must exist and be the right shape, or the
     * save is refused. Panels are expanded against sample parameter values
     * so a parameter that is not declared is found here and not while a
     * chart is loading.
     */
    public static String validateReport(Map<?, ?> def) {
        String id = s(def.get("id"));
        if (!validId(id))
            return "the id must be lower case letters, digits, - and _ (at most 64)";
        if (s(def.get("name")).trim().isEmpty())
            return "the report needs a name";
        // params catches duplicate parameter ids. sample gives each parameter a value of its type,
        // so panels can be expanded without a real request.
        Set<String> params = new HashSet<String>();
        Map<String, String> sample = new HashMap<String, String>();
        for (Object o : ReportParams.list(def.get("params"))) {
            if (!(o instanceof Map))
                return "a parameter is not an object";
            Map<?, ?> p = (Map<?, ?>) o;
            String pid = s(p.get("id"));
            if (!pid.matches("[a-z][a-z0-9_]{0,40}"))
                return "parameter id " + pid + " is not valid";
            if (!params.add(pid))
                return "parameter " + pid + " is there twice";
            if (!java.util.Arrays.asList(ReportParams.TYPES).contains(s(p.get("type"))))
                return "parameter " + pid + " has an unknown type " + p.get("type");
            // Sample values by type: timerange is "last_7_days", number "10", bool "true", and
            // choice its first choice. For choices [{"value":"upload"}] that is "upload". Any
            // other type gets "x".
            if (s(p.get("type")).equals("timerange"))
                sample.put(pid, "last_7_days");
            else if (s(p.get("type")).equals("number"))
                sample.put(pid, "10");
            else if (s(p.get("type")).equals("bool"))
                sample.put(pid, "true");
            else if (s(p.get("type")).equals("choice") && !ReportParams.list(p.get("choices")).isEmpty()) {
                Object c = ReportParams.list(p.get("choices")).get(0);
                sample.put(pid, c instanceof Map ? s(((Map<?, ?>) c).get("value")) : s(c));
            } else
                sample.put(pid, "x");
        }
        java.util.List<?> panels = ReportParams.list(def.get("panels"));
        if (panels.isEmpty())
            return "the report has no panels";
        Set<String> ids = new HashSet<String>();
        ReportParams.Resolved r;
        try {
            // Resolved once in UTC at the current time. A plain Map is wrapped into a JSONObject
            // because resolve takes one.
            r = ReportParams.resolve(def instanceof JSONObject ? (JSONObject) def : new JSONObject(def), sample, "UTC", System.currentTimeMillis());
        } catch (Exception e) {
            return "parameters: " + e.getMessage();
        }
        for (Object o : panels) {
            if (!(o instanceof Map))
                return "a panel is not an object";
            Map<?, ?> p = (Map<?, ?>) o;
            String pid = s(p.get("id"));
            // A missing id and a repeated id get the same message.
            if (pid.isEmpty() || !ids.add(pid))
                return "every panel needs its own id";
            String viz = s(p.get("viz"));
            if (!VIZ.contains(viz))
                return "panel " + pid + " has an unknown viz " + viz;
            if (viz.equals("text"))
                continue;
            if (!(p.get("query") instanceof Map))
                return "panel " + pid + " has no query";
            try {
                // Building the query from its expanded form is what catches a reference to a
                // parameter that was never declared.
                Query.from(ReportParams.apply((Map<?, ?>) p.get("query"), r));
            } catch (Exception e) {
                return "panel " + pid + ": " + e.getMessage();
            }
            if (p.get("join") != null) {
                if (!(p.get("join") instanceof Map) || !(((Map<?, ?>) p.get("join")).get("query") instanceof Map))
                    return "panel " + pid + ": join needs a query";
                Map<?, ?> j = (Map<?, ?>) p.get("join");
                // A join with no kind counts as "left", so {"on":["user"], "query":{...}} passes
                // this check.
                if (!java.util.Arrays.asList("left", "inner", "anti", "first_after").contains(s(j.get("kind")).isEmpty() ? "left" : s(j.get("kind"))))
                    return "panel " + pid + ": join kind is left, inner, anti or first_after";
                if (PostSteps.strings(j.get("on")).isEmpty())
                    return "panel " + pid + ": join needs the columns it matches on (on)";
                try {
                    Query.from(ReportParams.apply((Map<?, ?>) j.get("query"), r));
                } catch (Exception e) {
                    return "panel " + pid + ": join: " + e.getMessage();
                }
            }
            for (Object c : ReportParams.list(p.get("compute")))
                if (!(c instanceof Map) || !java.util.Arrays.asList("since", "between", "minus", "latest").contains(s(((Map<?, ?>) c).get("op"))))
                    return "panel " + pid + ": a compute step's op is since, between, minus or latest";
            if (p.get("summarize") != null)
                if (!(p.get("summarize") instanceof Map) || PostSteps.strings(((Map<?, ?>) p.get("summarize")).get("by")).isEmpty())
                    return "panel " + pid + ": summarize needs the columns it groups by (by)";
            // Only map entries are checked; a column given as a plain string has no format to
            // check.
            for (Object c : ReportParams.list(p.get("columns")))
                if (c instanceof Map && !FORMATS.contains(s(((Map<?, ?>) c).get("format"))))
                    return "panel " + pid + ": unknown format " + ((Map<?, ?>) c).get("format");
            if (p.get("drill") instanceof Map) {
                Map<?, ?> d = (Map<?, ?>) p.get("drill");
                // The drill page is checked only when one is given.
                if (d.get("page") != null && !PAGES.contains(s(d.get("page"))))
                    return "panel " + pid + ": unknown drill page " + d.get("page");
            }
        }
        // Null means the definition passed every check.
        return null;
    }

    public static String validateDashboard(Map<?, ?> d) {
        if (!validId(s(d.get("id"))))
            return "the id must be lower case letters, digits, - and _ (at most 64)";
        if (s(d.get("name")).trim().isEmpty())
            return "the dashboard needs a name";
        for (Object o : ReportParams.list(d.get("tiles"))) {
            if (!(o instanceof Map))
                return "a tile is not an object";
            Map<?, ?> t = (Map<?, ?>) o;
            // A tile passes if it names a report, whatever that value is, or has a query object of
            // its own.
            if (t.get("report") == null && !(t.get("query") instanceof Map))
                return "a tile names a report panel or has its own query";
        }
        return null;
    }

    static void writeAtomic(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static void save(String kind, JSONObject o, boolean replicate) throws Exception {
        String id = s(o.get("id"));
        if (!validId(id))
            throw new Exception("the id is not valid");
        loadBuiltins();
        // A kind of "definitions" is checked against the built-in reports; any other kind is
        // checked against the built-in dashboards.
        if ((kind.equals("definitions") ? builtinReports : builtinDashboards).containsKey(id))
            throw new Exception("a built-in has the id " + id + ": save it under another id");
        // Removes the flag from the caller's object so a copy of a built-in saved under a new id
        // is not marked built-in.
        o.remove("builtin");
        writeAtomic(new File(folder(kind), id + ".json"), o.toJSONString());
        // Replication happens only after the local write succeeds; a write failure throws before
        // anything is sent.
        if (replicate)
            replicate("save", kind, id, o.toJSONString());
    }

    public static boolean delete(String kind, String id, boolean replicate) {
        if (!validId(id))
            return false;
        // False when there was no file to delete. Replication is still sent, whatever the local
        // result.
        boolean ok = new File(folder(kind), id + ".json").delete();
        if (replicate)
            replicate("delete", kind, id, "");
        return ok;
    }

    /** Sends a save or a delete to the other instances when
     * replicate_reports is on. */
    static void replicate(String op, String kind, String id, String json) {
        try {
            // Errors, including a failed send, are logged and not thrown, so the local save or
            // delete still stands.
            if (!ServerStatus.BG("replicate_reports"))
                return;
            Properties p = new Properties();
            p.put("op", op);
            p.put("kind", kind);
            p.put("id", id);
            p.put("json", json);
            // The class and method name tells receiving instances to call replicated with these
            // properties. For a delete the json is "".
            SharedSessionReplicated.send(Common.makeBoundary(), "branevik.reports.ReportStore.replicated", "info", p);
        } catch (Throwable t) {
            Log.log("REPORT", 1, t);
        }
    }

    /** Applied on the instances that did not make the change. */
    public static void replicated(Properties p) {
        try {
            String kind = p.getProperty("kind", "");
            // Only the two known folders are accepted, so a message cannot direct a write to any
            // other kind.
            if (!kind.equals("definitions") && !kind.equals("dashboards"))
                return;
            // Both branches pass replicate=false so the change is applied locally and not sent
            // back out.
            if (p.getProperty("op", "").equals("delete"))
                delete(kind, p.getProperty("id", ""), false);
            else {
                // An empty or malformed json throws, and the error is logged by the catch below.
                Object o = JSONValue.parseWithException(p.getProperty("json", ""));
                if (o instanceof JSONObject)
                    save(kind, (JSONObject) o, false);
            }
        } catch (Exception e) {
            Log.log("REPORT", 1, e);
        }
    }

    /** The browser gets the identity, the parameters and an outline of the
     * panels, not every query in every panel. */
    public static JSONObject summary(JSONObject def) {
        JSONObject o = new JSONObject();
        // Each listed key is copied only when present. Panel queries, joins and other steps are
        // left out.
        for (String k : new String[]{"id", "name", "category", "description", "legacy", "builtin", "owner", "private", "params", "tags"})
            if (def.get(k) != null)
                o.put(k, def.get(k));
        JSONArray panels = new JSONArray();
        for (Object p : ReportParams.list(def.get("panels"))) {
            if (!(p instanceof Map))
                continue;
            JSONObject x = new JSONObject();
            x.put("id", ((Map<?, ?>) p).get("id"));
            x.put("title", ((Map<?, ?>) p).get("title"));
            x.put("viz", ((Map<?, ?>) p).get("viz"));
            Object q = ((Map<?, ?>) p).get("query");
            // The dataset comes from the panel's main query, so a text panel, which has no query
            // object, carries none.
            if (q instanceof Map)
                x.put("dataset", ((Map<?, ?>) q).get("dataset"));
            panels.add(x);
        }
        o.put("panels", panels);
        Object access = def.get("access");
        // The root flag is added when access.root is true or "true"; otherwise the key is absent.
        if (access instanceof Map && "true".equals(s(((Map<?, ?>) access).get("root"))))
            o.put("root", Boolean.TRUE);
        return o;
    }

    public static String lower(String s) {
        // Null becomes "". Locale.ROOT keeps the result the same whatever the default locale, so
        // "ID" always becomes "id".
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
