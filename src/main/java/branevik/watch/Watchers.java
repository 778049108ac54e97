package branevik.watch;

import com.branevik.client.Common;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.rbac.AuditLog;
import branevik.rbac.Principal;
import branevik.rbac.TokenStore;
import branevik.server.ServerStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * The watchers that live OUTSIDE the server. Each watcher is given its own
 * heartbeat token: the server watches for their silence, and can tell an
 * ordinary outage from an unclean stop.
 */
public class Watchers {
    /** The rights every watcher token gets: heartbeat, watcher view, event stream. */
    public static final String[] GRANTS = { "server.watch.heartbeat", "server.watch.view", "server.events.stream" };
    public static final String[] CHECKS = { "health", "stream", "heartbeat", "transfer", "tls", "dns", "ports" };

    static synchronized Vector<Properties> list() {
        Object o = WatchStore.read("watchers.XML");
        return o instanceof Vector ? (Vector<Properties>) o : new Vector<Properties>();
    }

    static synchronized void save(Vector<Properties> v) {
        WatchStore.write("watchers.XML", v, "aiwatch_watchers");
    }

    static Properties byName(Vector<Properties> v, String name) {
        for (int x = 0; x < v.size(); x++)
            if (v.elementAt(x).getProperty("name", "").equalsIgnoreCase(name))
                return v.elementAt(x);
        return null;
    }

    static Properties byToken(Vector<Properties> v, String tid) {
        for (int x = 0; x < v.size(); x++)
            if (v.elementAt(x).getProperty("token_id", "").equals(tid))
                return v.elementAt(x);
        return null;
    }

    static String s(Properties p, String k) { return p.getProperty(k, "").trim(); }

    /**
     * Make a watcher: a named token for this server's watch routes, plus the
     * finished watcher file to copy to the other machine. The file carries the
     * token itself and the picked channels with their secrets opened. Returns
     * the file, the name and the token id.
     */
    public static synchronized JSONObject make(Principal by, Properties in) throws Exception {
        String name = s(in, "name");
        if (!name.matches("[A-Za-z0-9 ._-]{1,60}"))
            throw new Exception("A watcher needs a name of letters, digits, spaces, dots, dashes or underscores (at most 60).");
        String serverUrl = s(in, "url");
        if (!serverUrl.matches("(?i)https?://[^/\\s]+/?.*"))
            throw new Exception("The server's address as the watcher will reach it, such as https://files.example.com:443/");

        Vector<Properties> v = list();
        if (byName(v, name) != null)
            throw new Exception("There is a watcher named " + name + " already. Revoke it first, or pick another name.");

        // A never-expiring watcher token for THIS server, optionally bound to an IP.
        Properties req = new Properties();
        req.put("label", "AI Watch watcher "+name);
        req.put("minutes", "0");
        req.put("ips", s(in, "bind_ip"));
        Vector<Properties> scopes = new Vector<Properties>();
        for (int i = 0; i < GRANTS.length; i++) {
            Properties sc = new Properties();
            sc.put("permission", GRANTS[i]);
            scopes.addElement(sc);
        }
        String[] issued = TokenStore.issue(by, req, scopes);

        Properties rec = new Properties();
        rec.put("name", name);
        rec.put("token_id", issued[1]);
        rec.put("made_by", by.label());
        rec.put("made_at", String.valueOf(System.currentTimeMillis()));
        rec.put("last_seen", "0");
        rec.put("url", serverUrl);
        v.addElement(rec);
        save(v);
        AuditLog.write("aiwatch", by.label(), "prefs.admin-access.edit", "watcher "+name, "allowed",
            "token "+issued[1]+" made for an outside watcher", by.ip);

        // The watcher file, with no tasks of its own.
        Properties out = new Properties();
        out.put("name", name);
        out.put("server_name", Watch.node());
        out.put("server_url", serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length()-1) : serverUrl);
        out.put("token", issued[0]);
        out.put("insecure_fingerprint", s(in, "fingerprint"));
        out.put("checks", s(in, "checks").equals("") ? "health,stream,heartbeat,tls" : s(in, "checks"));

        Vector<Properties> transfers = new Vector<Properties>();
        if (!s(in, "transfer_url").equals("")) {
            Properties tx = new Properties();
            tx.put("url", s(in, "transfer_url"));
            tx.put("user", s(in, "transfer_user"));
            tx.put("pass", s(in, "transfer_pass"));
            transfers.addElement(tx);
        }
        out.put("transfers", transfers);
        out.put("tls", s(in, "tls"));
        out.put("ports", s(in, "ports"));
        out.put("dns_name", s(in, "dns_name"));
        out.put("dns_ips", s(in, "dns_ips"));

        // The channels the admin picked (never "alerts" ones), with their
        // secrets opened and owner_root dropped; an email channel ships the
        // SMTP settings too.
        Vector<Properties> chans = new Vector<Properties>();
        String pick = "," + s(in, "channels").replace(" ", "") + ",";
        Vector<Properties> all = WatchSettings.channels();
        boolean wantsEmail = false;
        for (int x = 0; x < all.size(); x++) {
            Properties c = all.elementAt(x);
            if (pick.indexOf("," + c.getProperty("id", "") + ",") < 0) continue;
            if (c.getProperty("type", "").equals("alerts")) continue;
            Properties dup = (Properties)c.clone();
            for (int i = 0; i < Channels.SECRET_FIELDS.length; i++)
                if (dup.get(Channels.SECRET_FIELDS[i]) != null)
                    dup.put(Channels.SECRET_FIELDS[i],
                        Watch.openSecret(dup.getProperty(Channels.SECRET_FIELDS[i])));
            dup.remove("owner_root");
            if (dup.getProperty("type", "").equals("email")) wantsEmail = true;
            chans.addElement(dup);
        }
        out.put("channels", chans);
        if (wantsEmail) {
            out.put("smtp_server", ServerStatus.SG("smtp_server"));
            out.put("smtp_user", ServerStatus.SG("smtp_user"));
            out.put("smtp_pass", ServerStatus.SG("smtp_pass"));
            out.put("smtp_ssl", ServerStatus.SG("smtp_ssl"));
            out.put("smtp_from", ServerStatus.SG("smtp_from"));
        }

        // What the watcher machine looks after locally: the server folder,
        // the log file, and the restart command with its limits.
        Properties local = new Properties();
        local.put("server_folder", s(in, "local_folder"));
        local.put("log_file", s(in, "local_log"));
        local.put("restart_command", s(in, "restart_command"));
        local.put("restart_after_minutes", s(in, "restart_after").equals("") ? "2" : s(in, "restart_after"));
        local.put("restart_max_per_hour", s(in, "restart_max").equals("") ? "3" : s(in, "restart_max"));
        out.put("local", local);
        out.put("tasks", new Vector<Properties>());
        out.put("month_cap", "0");

        JSONObject jo = new JSONObject();
        jo.put("file", Common.getXMLString(out, "watch", true));
        jo.put("name", name);
        jo.put("token_id", issued[1]);
        return jo;
    }

    /** A watcher checking in, found by token id, or by name when the call
     * carries no token id: update what we know of it and hand back this
     * server's state. */
    public static JSONObject heartbeat(String tid, String name, String ip, String version, String state) {
        synchronized (Watchers.class) {
            Vector<Properties> v = list();
            boolean hasTid = tid != null && !tid.equals("");
            Properties rec = hasTid ? byToken(v, tid) : null;
            if (!hasTid && name != null && !name.equals(""))
                rec = byName(v, name);
            if (rec != null) {
                rec.put("last_seen", String.valueOf(System.currentTimeMillis()));
                rec.put("last_ip", ip == null ? "" : ip);
                rec.put("version", version == null ? "" : version);
                rec.put("state_seen", state == null ? "" : state);
                save(v);
                // The watcher is talking again: close its silence card.
                Findings.resolveByCheck("watchers", rec.getProperty("name"), "it checked in again");
            }
        }
        // The answer is sent whether or not the watcher was found.
        JSONObject ret = new JSONObject();
        ret.put("server", Watch.node());
        ret.put("version", Material.si("about_info_str"));
        ret.put("time", System.currentTimeMillis());
        ret.put("health_overall", Material.si("health_overall"));
        int[] oc = Findings.openCounts();
        JSONObject fc = new JSONObject();
        fc.put("info", oc[0]); fc.put("warn", oc[1]); fc.put("bad", oc[2]);
        ret.put("findings", fc);
        ret.put("watch_enabled", WatchSettings.enabled());
        ret.put("learning", Samples.learning());
        return ret;
    }

    /**
     * A watcher reports a gap seen FROM OUTSIDE: nothing answered between two
     * epoch times. If an unclean stop is open the card is a crash report;
     * otherwise a warning that the server could not be reached.
     */
    public static JSONObject postmortem(String tid, long from, long to, String whatItSaw) {
        String name = "a watcher";
        synchronized (Watchers.class) {
            Properties rec = byToken(list(), tid == null ? "" : tid);
            if (rec != null) name = rec.getProperty("name");
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String span = df.format(new Date(from)) + " to " + df.format(new Date(to))
            + " (" + Math.max(1, (to - from) / 60000) + " minutes)";
        Properties data = new Properties();
        data.put("watcher", name);
        data.put("down_from", df.format(new Date(from)));
        data.put("down_to", df.format(new Date(to)));
        if (whatItSaw != null && !whatItSaw.equals("")) data.put("watcher_saw", whatItSaw);

        JSONObject ret = new JSONObject();
        if (Findings.isOpen("health", "unclean_stop")) {
            // The server itself stopped unclean: refile that report with the
            // outside watcher's timestamps.
            Findings.raise("health", "unclean_stop", "bad", "The server stopped without a clean shutdown",
                "The outside watcher "+name+" could not reach the server from "+span
                +(whatItSaw!=null && !whatItSaw.equals("") ? ": "+whatItSaw : "."), data, false);
            ret.put("report", "crash");
        } else {
            Findings.raise("watchers", "outage:"+name, "warn", "The outside watcher "+name+" could not reach the server",
                "From "+span+(whatItSaw!=null && !whatItSaw.equals("") ? ": "+whatItSaw : ".")
                +" The server did not stop uncleanly: a network problem, a stopped listener, or a clean restart.", data, false);
            ret.put("report", "outage");
        }
        return ret;
    }

    /** Watchers gone quiet: one that never checked in an hour after it was
     * made, or one silent longer than the configured minutes (2 to 10080,
     * default 10). */
    static void check() {
        long now = System.currentTimeMillis();
        long grace = WatchSettings.num("ai_watch_watcher_silent_minutes", 10L, 2L, 10080L) * 60000L;
        Vector<Properties> v = list();
        for (int x = 0; x < v.size(); x++) {
            Properties w = v.elementAt(x);
            long last = Long.parseLong(w.getProperty("last_seen", "0"));
            long made = Long.parseLong(w.getProperty("made_at", "0"));
            String name = w.getProperty("name");
            Properties data = new Properties();
            data.put("watcher", name);
            if (last == 0 && now - made > 3600000L) {
                // Never called home at all, an hour after it was made.
                data.put("made", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(made)));
                Findings.raise("watchers", name, "warn", "The outside watcher "+name+" never checked in",
                    "The watcher file for "+name+" was made at "+data.getProperty("made")+" and no watcher has checked in with "
                    + "it: it may not be running.", data, true);
            } else if (last > 0 && now - last > grace) {
                data.put("last_seen", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(last)));
                data.put("last_ip", w.getProperty("last_ip", ""));
                Findings.raise("watchers", name, "warn", "The outside watcher "+name+" went quiet",
                    name+" last checked in at "+data.getProperty("last_seen")+" from "+w.getProperty("last_ip", "?")
                    +": the watcher or its network is down, and nothing watches this server from outside.", data, true);
            }
        }
    }

    /** Revoke a watcher's token, drop its record, and close its silence card.
     * Null on success, or a reason. */
    public static synchronized String revoke(String name, Principal by) {
        Vector<Properties> v = list();
        Properties rec = byName(v, name);
        if (rec == null) return "There is no watcher "+name+".";
        TokenStore.revoke(rec.getProperty("token_id"), by.label());
        v.removeElement(rec);
        save(v);
        Findings.resolveByCheck("watchers", name, "the watcher was revoked");
        AuditLog.write("aiwatch", by.label(), "prefs.admin-access.edit", "watcher "+name, "allowed",
            "revoked, token "+rec.getProperty("token_id"), by.ip);
        return null;
    }

    /** The watchers as JSON: token ids, but not the tokens themselves. */
    public static JSONArray json() {
        Vector<Properties> v = list();
        JSONArray ar = new JSONArray();
        for (int x = 0; x < v.size(); x++) {
            Properties w = v.elementAt(x);
            JSONObject jo = new JSONObject();
            String[] keys = { "name", "token_id", "made_by", "last_ip", "version", "state_seen", "url" };
            for (int i = 0; i < keys.length; i++) jo.put(keys[i], w.getProperty(keys[i], ""));
            jo.put("made_at", Long.parseLong(w.getProperty("made_at", "0")));
            jo.put("last_seen", Long.parseLong(w.getProperty("last_seen", "0")));
            ar.add(jo);
        }
        return ar;
    }
}
