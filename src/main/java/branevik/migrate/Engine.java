package branevik.migrate;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.gui.EngineProcess;
import branevik.handlers.Common;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** v27's own code on the copy: an engine child process (the control panel's -panel_engine) whose
 * server starts on the copy's settings without listeners and runs one migration step: "first"
 * (the certificates, the LetsEncrypt plugin's items and the RBAC report), "rbac_convert" or
 * "dmz_pair". The child answers one JSON object; ok false with error when the step failed. */
public class Engine {

    public static class Run {
        public JSONObject answer = new JSONObject();
        public long started = System.currentTimeMillis();
        /** what the first start changed in the copy */
        public final Vector<String> first_start = new Vector<>();
        /** the end of the child's output */
        public final Vector<String> tail = new Vector<>();
    }

    /** The engine command of the child */
    public static final String COMMAND = "migrate_engine";

    public static Run run(File v27, String what, String arg) {
        Run r = new Run();
        EngineProcess p = null;
        try {
            p = EngineProcess.start("migration " + what, null);
            JSONObject a = new JSONObject();
            a.put("what", what); a.put("arg", arg == null ? "" : arg);
            a.put("home", LegacyReader.canon(v27).getPath() + File.separator);
            r.answer = p.call(COMMAND, a, Integer.getInteger("crushmft.migration.engine_wait_secs", 900) * 1000L);
        } catch (Exception e) {
            r.answer = new JSONObject();
            r.answer.put("ok", Boolean.FALSE);
            r.answer.put("error", "" + (e.getMessage() == null ? e : e.getMessage()));
        } finally {
            if (p != null) { r.tail.addAll(p.tail(40)); p.stop(60000); }
        }
        return r;
    }

    /** The prefs file's settings; empty when it does not read */
    public static Properties prefs(File f) {
        try {
            Object o = Common.readXMLObject(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
            if (o instanceof Properties) return (Properties) o;
        } catch (Exception e) { }
        return new Properties();
    }

    /** What the first start changed: the settings it added, dropped or changed in prefs.XML, and the files it wrote */
    public static void firstStart(File v27, Properties before, Run er) {
        Properties after = prefs(new File(v27, "prefs.XML"));
        Vector<String> added = new Vector<>(), dropped = new Vector<>();
        for (Object k : after.keySet()) if (!before.containsKey(k)) added.addElement("" + k);
        for (Object k : before.keySet()) if (!after.containsKey(k)) dropped.addElement("" + k);
        if (!added.isEmpty()) er.first_start.addElement("prefs.XML: " + added.size() + " setting(s) got v27's defaults (" + words(added) + ")");
        if (!dropped.isEmpty()) er.first_start.addElement("prefs.XML: " + dropped.size() + " setting(s) v27 no longer has were dropped (" + words(dropped) + ")");
        for (Object k : before.keySet()) {
            Object a = before.get(k), b = after.get(k);
            if (a instanceof String && b instanceof String && !a.equals(b))
                er.first_start.addElement("prefs.XML " + k + ": " + Inventory.mask((String) a) + " -> " + Inventory.mask((String) b));
        }
        Vector<String> written = new Vector<>();
        walk(v27, "", er.started, written);
        for (String rel : written) er.first_start.addElement("written: " + rel);
    }

    static String words(Vector<String> v) {
        java.util.Collections.sort(v);
        return v.size() <= 12 ? String.join(", ", v) : String.join(", ", v.subList(0, 12)) + ", …";
    }

    static void walk(File dir, String rel, long since, Vector<String> out) {
        for (File f : LegacyReader.list(dir)) {
            String r = rel + f.getName();
            if (r.equals("migration") || r.equals("logs") || r.equals("backup") || r.equals("prefs.XML") || out.size() >= 200) continue;
            if (f.isDirectory()) walk(f, r + "/", since, out);
            else if (f.lastModified() >= since) out.addElement(r);
        }
    }

    /** The engine's own writes since started are not changes made in v27 for the next copy */
    public static void refresh(State st, File v27, long started) {
        for (State.Rec rec : st.files.values()) {
            File dst = new File(v27, rec.rel);
            if (dst.isFile() && dst.lastModified() >= started) { rec.dst_size = dst.length(); rec.dst_time = dst.lastModified(); }
        }
    }

    /** The child's side: starts the server on the copy without listeners, once, and runs the step */
    public static JSONObject answer(JSONObject args) throws Exception {
        String what = "" + args.get("what"), arg = args.get("arg") == null ? "" : "" + args.get("arg");
        synchronized (Engine.class) {
            if (ServerStatus.thisObj == null) {
                if (args.get("home") != null) {
                    System.setProperty("crushmft.home", "" + args.get("home"));
                    if (System.getProperty("crushmft.prefs") == null) System.setProperty("crushmft.prefs", "" + args.get("home"));
                }
                System.setProperty("crushmft.migration.engine", "true");
                new ServerStatus(false, null);
            }
        }
        JSONObject r = new JSONObject();
        r.put("ok", Boolean.TRUE);
        File home = new File(System.getProperty("crushmft.home", "./"));
        if (what.equals("first")) {
            try { r.put("certificates", new CertificatesStep(home).run()); }
            catch (Exception e) { JSONObject c = new JSONObject(); c.put("error", "" + e); r.put("certificates", c); }
            try {
                LetsEncryptStep.read(new File(home, "prefs.XML"));
                r.put("letsencrypt", LetsEncryptStep.run(arg.equals("le_without_account")));
            } catch (Exception e) { JSONObject c = new JSONObject(); c.put("error", "" + e); r.put("letsencrypt", c); }
            r.put("accounts", json(branevik.rbac.RbacConvert.migrationReport().get("accounts")));
        } else if (what.equals("rbac_convert")) {
            String level = arg.indexOf(':') >= 0 ? arg.substring(0, arg.indexOf(':')) : arg;
            String named = arg.indexOf(':') >= 0 ? arg.substring(arg.indexOf(':') + 1) : "";
            r.put("converted", json(branevik.rbac.RbacConvert.migrationConvert(named, level.equals("safe"))));
        } else if (what.equals("dmz_pair")) {
            Object codes = JSONValue.parse(arg);
            JSONObject paired = new JSONObject();
            if (codes instanceof Map) for (Object k : ((Map) codes).keySet()) {
                JSONObject one = new JSONObject();
                try {
                    Map m = branevik.cluster.ClusterDmz.pair("" + k, "" + ((Map) codes).get(k), "migration");
                    if (m != null) for (Object x : ((Map) m).keySet()) one.put("" + x, json(((Map) m).get(x)));
                } catch (Exception e) { one.put("error", "" + (e.getMessage() == null ? e : e.getMessage())); }
                paired.put("" + k, one);
            }
            r.put("paired", paired);
        } else {
            r.put("ok", Boolean.FALSE);
            r.put("message", "no engine step " + what);
            r.put("error", "no engine step " + what);
        }
        return r;
    }

    /** Properties, Vectors and Maps as JSON */
    static Object json(Object o) {
        if (o instanceof Map) {
            JSONObject j = new JSONObject();
            for (Object k : ((Map) o).keySet()) j.put("" + k, json(((Map) o).get(k)));
            return j;
        }
        if (o instanceof List) {
            JSONArray a = new JSONArray();
            for (Object x : (List) o) a.add(json(x));
            return a;
        }
        return o;
    }
}
