/*
 * Changes the keystore a target uses, the target being the whole server or one server_list item by
 * index, and checks the result on the wire. apply() records the current settings and writes the
 * new ones through set(), which calls AdminControls.setServerItem and then reloads the matching
 * running TLS ports. It then probes each enabled port in scope until it serves one of the expected
 * leaf fingerprints. When any port fails, the old settings are written back with force and the
 * caller gets a Refused. With a keep window the change waits in pending until keep() drops it,
 * undo() writes the old settings back, or tick() writes them back once the deadline passes.
 * restore() writes a kept version of a keystore file after checking that it opens with the entry's
 * current passwords.
 */
package branevik.tls;

import com.branevik.client.File_S;
import com.branevik.client.Worker;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.server.daemon.TCPServer;
import branevik.server.daemon.TlsKeystoreWatch;

import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Switching the certificate in use: set it, verify that the ports serve it, and put the old
 * one back when they do not, or when nobody keeps the change in time.
 */
public class TlsChange {

    /**
     * One verified change waiting to be kept; before holds what current() returned for the target,
     * so a put-back writes exactly the old values.
     */
    static class Pending {
        String id;
        String target;     // the array index, or "server"
        String what;
        String user;
        String site;
        String[] before;   // path keystore keypass, to put back
        long deadline;
    }

    /**
     * Keyed by the random id handed to the client; keep(), undo() and tick() each claim an entry
     * with remove(), so only one of them acts on it.
     */
    static final ConcurrentHashMap<String, Pending> pending =
        new ConcurrentHashMap<String, Pending>();

    /**
     * "server" reads the global preferences; any other target is a decimal index into server_list,
     * and a non-number throws NumberFormatException.
     */
    static String[] current(String target) {
        if (target.equals("server"))
            return new String[]{ServerStatus.SG("cert_path"),
                ServerStatus.SG("globalKeystorePass"),
                ServerStatus.SG("globalKeystoreCertPass")};
        Properties item = (Properties) ServerStatus.VG("server_list").elementAt(Integer.parseInt(target));
        return new String[]{item.getProperty("customKeystore", ""),
            item.getProperty("customKeystorePass", ""),
            item.getProperty("customKeystoreCertPass", "")};
    }

    /** Write the keystore settings through setServerItem: null when it took, else the reason */
    static String set(String target, String path, String ks, String key, String site, boolean force) {
        try {
            Properties r = new Properties();
            r.put("command", "setServerItem");
            Properties p = new Properties();
            // The server target writes the three global preference keys; an item target writes its
            // own three keys under its server_list index.
            if (target.equals("server")) {
                p.put("cert_path", path);
                p.put("globalKeystorePass", ks);
                p.put("globalKeystoreCertPass", key);
                r.put("key", "server_settings/server_prefs/");
                // The settings travel as XML, URL-encoded in UTF-8, and are merged in with
                // data_action "update".
                r.put("data", URLEncoder.encode(
                    Common.getXMLString(p, "server_prefs", null), "UTF8"));
            } else {
                p.put("customKeystore", path);
                p.put("customKeystorePass", ks);
                p.put("customKeystoreCertPass", key);
                r.put("key", "server_settings/server_list/" + target + "/");
                r.put("data", URLEncoder.encode(
                    Common.getXMLString(p, "server_item", null), "UTF8"));
            }
            r.put("data_type", "properties");
            r.put("data_action", "update");
            // Only the put-backs pass force.
            if (force) r.put("force_tls", "true");
            String status = AdminControls.setServerItem(r, site);
            // null, "OK" or blank count as success, and only then are the ports reloaded.
            if (status == null || status.trim().equals("OK") || status.trim().equals("")) {
                reload(target);
                return null;
            }
            String m = status.trim();
            // A "FAILURE:" prefix is cut off, so "FAILURE:wrong password" returns "wrong
            // password".
            return m.startsWith("FAILURE:") ? m.substring(8) : m;
        } catch (Exception e) {
            // Exceptions come back as a reason string too, so callers handle one kind of outcome.
            return TlsReasons.raw(e);
        }
    }

    /** The running TLS ports of this target take their keystore settings up again. */
    static void reload(String target) {
        // Iterates a clone of main_servers; entry x is taken as belonging to target x, and the
        // server target reloads every server that has a TLS context.
        Vector servers = (Vector) ServerStatus.thisObj.main_servers.clone();
        for (int x = 0; x < servers.size(); x++)
            if (servers.elementAt(x) instanceof TCPServer && ((TCPServer) servers.elementAt(x)).ssl_context != null
                    && (target.equals("server") || target.equals("" + x)))
                try {
                    ((TCPServer) servers.elementAt(x)).loadTls();
                } catch (Exception e) {
                    // A port whose reload fails keeps serving the old certificate; this is only
                    // logged, and apply()'s probe then reports that port.
                    Log.log("SERVER", 0, "TLS: port " + ((TCPServer) servers.elementAt(x)).listen_port + " keeps its certificate: " + TlsReasons.raw(e));
                }
    }

    /** Every enabled port in scope for this target */
    static Vector<Properties> portsOf(String target) {
        Vector<Properties> out = new Vector<Properties>();
        Vector<Properties> tp = TlsCertificates.tlsPorts();
        for (int x = 0; x < tp.size(); x++) {
            Properties p = tp.elementAt(x);
            // An item without "enabled" counts as enabled.
            if (!item(p).getProperty("enabled", "true").equals("true")) continue;
            // The server target covers the ports whose "own" is "false", those with no keystore of
            // their own; an item target covers the port with its index.
            if (target.equals("server") ? p.getProperty("own").equals("false")
                : p.getProperty("index").equals(target)) out.addElement(p);
        }
        return out;
    }

    /** The leaves this keystore serves; the built-in ones when none is set */
    static HashSet<String> expected(String path, String ks, String key) {
        // No path, or "builtin", means the built-in keystore, opened with its fixed passwords.
        if (path == null || path.equals("") || path.equalsIgnoreCase("builtin"))
            return TlsServed.leaves(TlsServed.builtinBytes(), "builtin", "branevik", "branevik");
        return TlsServed.leaves(TlsServed.bytes(path), path, ks, key);
    }

    /**
     * Apply a keystore change to one target and verify that its ports serve it.
     * keep_window 0 = keep at once.
     */
    public static JSONObject apply(String target, String path, String ks, String key,
                                      String what, String site, String user, int keep_window) throws Exception {
        String[] before = current(target);
        // A refusal here means nothing took, so there is nothing to put back and it is thrown as
        // it is.
        String refused = set(target, path, ks, key, site, false);
        if (refused != null) throw new TlsCommands.Refused("refused", refused);
        // A port with no keystore of its own ("") serves the server's.
        String[] serves = (target.equals("server") || !path.equals("")) ? new String[]{path, ks, key}
            : current("server");
        // For example, target "2" with path "" serves the server keystore, so the expected leaves
        // come from current("server").
        HashSet<String> want = expected(serves[0], serves[1], serves[2]);
        Vector<Properties> ports = portsOf(target);
        JSONArray out_ports = new JSONArray();
        String failed = null;
        for (int x = 0; x < ports.size(); x++) {
            Properties p = ports.elementAt(x);
            String words = TlsCertificates.portWords(p.getProperty("type"), p.getProperty("ip"), p.getProperty("port"));
            Properties row = null;
            // Each port gets its own 15-second budget, probed every 700 ms, so several slow ports
            // add up.
            long until = System.currentTimeMillis() + 15000;
            while (true) {
                row = TlsServed.probe(item(p), p.getProperty("ip"), Integer.parseInt(p.getProperty("port")),
                    p.getProperty("type"), "");
                // Stops as soon as the served fingerprint is one of the expected leaves.
                if (want.contains(row.getProperty("fingerprint", ""))) break;
                if (System.currentTimeMillis() > until) break;
                Thread.sleep(700);
            }
            JSONObject po = new JSONObject();
            po.put("port", words);
            boolean ok = want.contains(row.getProperty("fingerprint", ""));
            po.put("ok", ok);
            // "does not answer" when the probe state is down, otherwise the common name of what
            // the port serves instead.
            po.put("words", ok ? "serves it" : row.getProperty("state", "").equals("down") ? "does not answer"
                : "serves " + TlsCertificates.cn(row.getProperty("subject", "something else")));
            out_ports.add(po);
            // Every port is still probed, but only the first failure goes into the message.
            if (!ok && failed == null) failed = words + " " + po.get("words");
        }
        if (failed != null) {
            // put it back, forced
            String back = set(target, before[0], before[1], before[2], site, true);
            // The put-back is forced and covers every port of the target; when it fails too, both
            // reasons reach the log and the message.
            Log.log("SERVER", 0, "TLS: " + what + " was put back: " + failed + "."
                + (back == null ? "" : " Putting it back failed too: " + back));
            throw new TlsCommands.Refused("verify", "The ports did not take it (" + failed + "), so everything is back as it was." + (back == null ? "" : " Putting it back failed: " + back));
        }
        JSONObject out = new JSONObject();
        out.put("ok", Boolean.TRUE);
        out.put("ports", out_ports);
        // 0 or less keeps the change at once, with no pending record.
        if (keep_window > 0) {
            Pending pe = new Pending();
            // The id is the hex of 8 random bytes; a 60-second window puts the deadline 60000 ms
            // from now.
            pe.id = TlsLastGood.hex(TlsImport.random.generateSeed(8), 8);
            pe.target = target;
            pe.what = what;
            pe.user = user;
            pe.site = site;
            pe.before = before;
            pe.deadline = System.currentTimeMillis() + keep_window * 1000L;
            pending.put(pe.id, pe);
            out.put("keep", pe.id);
            out.put("seconds", (long) keep_window);
            Log.log("SERVER", 0, "TLS: " + what + " is in use and verified; it is put back in "
                + keep_window + " seconds unless " + user + " keeps it.");
        }
        return out;
    }

    /**
     * The server_list item behind a TLS port row, found by its "index".
     */
    static Properties item(Properties tlsPort) {
        return (Properties) ServerStatus.VG("server_list").elementAt(Integer.parseInt(tlsPort.getProperty("index")));
    }

    public static JSONObject keep(String id, String user) throws Exception {
        // Null means tick() already put the change back, or it was kept or undone before.
        Pending p = pending.remove(id);
        if (p == null) throw new TlsCommands.Refused("keep", "That change was put back already (its time ran out), or kept.");
        Log.log("SERVER", 0, "TLS: " + user + " kept " + p.what + ".");
        return new JSONObject();
    }

    public static JSONObject undo(String id, String user) throws Exception {
        Pending p = pending.remove(id);
        if (p == null) throw new TlsCommands.Refused("keep", "That change was put back already, or kept.");
        // The record is already removed, so if this fails tick() will not try again.
        String back = set(p.target, p.before[0], p.before[1], p.before[2], p.site, true);
        if (back != null) throw new TlsCommands.Refused("undo", "It could not be put back: " + back);
        Log.log("SERVER", 0, "TLS: " + user + " put back " + p.what + ".");
        return new JSONObject();
    }

    /** Changes still waiting to be kept */
    public static JSONArray waiting() {
        JSONArray result = new JSONArray();
        for (Pending p : pending.values()) {
            JSONObject o = new JSONObject();
            o.put("id", p.id);
            o.put("what", p.what);
            // Whole seconds left, never below 0; an entry past its deadline shows 0 until tick()
            // removes it.
            o.put("seconds", Math.max(0, (p.deadline - System.currentTimeMillis()) / 1000));
            result.add(o);
        }
        return result;
    }

    /** Put back whatever ran out */
    public static void tick() {
        if (pending.isEmpty()) return;
        for (Pending p : pending.values()) {
            if (System.currentTimeMillis() < p.deadline) continue;
            // Null here means keep() or undo() claimed the entry first, so it is left to them.
            if (pending.remove(p.id) == null) continue;
            try {
                // The put-back runs on a worker, so the tick does not wait on set() and the port
                // reloads; its result is only logged.
                Worker.startWorker(new Runnable() {
                    public void run() {
                        String back = set(p.target, p.before[0], p.before[1], p.before[2], p.site, true);
                        Log.log("SERVER", 0, "TLS: nobody kept " + p.what + " in time, so it was put back"
                            + (back == null ? "." : ", but that failed: " + back));
                    }
                }, "TLS put back");
            } catch (Exception e) {
                // The entry is already removed, so a put-back that could not start is not retried.
                Log.log("SERVER", 0, "TLS: " + p.what + " could not be put back: " + e);
            }
        }
    }

    /**
     * Put a kept version back over the live keystore, after checking that it opens with the
     * entry's current passwords.
     */
    public static JSONObject restore(Properties request, String user) throws Exception {
        Properties row = TlsCommands.found(request);
        String path = row.getProperty("path", "");
        int n;
        try {
            // A missing or non-numeric version is refused before anything is read.
            n = Integer.parseInt(request.getProperty("version", ""));
        } catch (Exception e) {
            throw new TlsCommands.Refused("version", "Choose one of the kept versions.");
        }
        // version() gives null when that number is no longer kept.
        TlsLastGood.Version v = TlsLastGood.version(TlsLastGood.id(path), n);
        if (v == null) throw new TlsCommands.Refused("version", "That version is no longer kept.");
        try {
            // Checking the bytes with the passwords the entry holds now keeps a version made under
            // other passwords from being written over the live file.
            TlsKeystoreWatch.checkKeyStore(path, v.bytes,
                TlsCertificates.ksPass(row), TlsCertificates.keyPass(row));
        } catch (Exception e) {
            throw new TlsCommands.Refused("version", "That version does not open with the passwords kept for "
                + row.getProperty("name") + " now: "
                + TlsReasons.of(e.getMessage()).text(TlsReasons.name(path)));
        }
        File_S file = TlsKeystoreWatch.file(path);
        // Written only after the check above passed.
        TlsSync.write(file, v.bytes);
        TlsSync.apiChanged(path, null, null, "version " + n + " of " + row.getProperty("name") + " put back");
        TlsKeystoreWatch.soon();
        // The same in-memory bytes are checked again to get the certificate for the log line and
        // the reply.
        X509Certificate c = TlsKeystoreWatch.checkKeyStore(path, v.bytes,
            TlsCertificates.ksPass(row), TlsCertificates.keyPass(row));
        Log.log("SERVER", 0, "TLS: " + user + " put back version " + n + " of "
            + row.getProperty("name") + ": " + TlsKeystoreWatch.describe(c) + ".");
        JSONObject o = new JSONObject();
        o.put("subject", c.getSubjectX500Principal().getName());
        return o;
    }
}
