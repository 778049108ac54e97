package branevik.migrate;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

// Scans a legacy copy section by section and lists, as rows grouped for the page, what the move
// copies, converts or leaves behind.
public class Inventory {

    static public class Row {
        public String id;
        public String title;         // the operator's word, not the folder name
        public String group;         // ready / converted / certificates / skipped / absent / needs
        public String where = "";    // legacy location, words
        public String action = "";   // one line: what this copies, converts, or leaves behind
        public boolean found = true; // false => nothing there to read
        public long count = -1;      // items, when countable
        public long bytes = -1;      // bytes on disk, when countable
        public final Vector<String> notes = new Vector<String>();
        public final Vector<String> warns = new Vector<String>();
        public final Vector<String> details = new Vector<String>();

        public JSONObject json() {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("title", title);
            o.put("group", group);
            o.put("found", Boolean.valueOf(found));
            o.put("where", where);
            o.put("action", action);
            if(count >= 0)
                o.put("count", Long.valueOf(count));
            if(bytes >= 0)
                o.put("bytes", Long.valueOf(bytes));
            o.put("notes", new JSONArray(notes));
            o.put("warns", new JSONArray(warns));
            o.put("details", new JSONArray(details));
            return o;
        }
    }

    // The groups the page draws its cards under, in order, with the operator's words.
    static public final String[][] GROUPS = {
            {"needs", "Needs you"}, {"converted", "Converted"}, {"ready", "Ready: copied as it is"},
            {"certificates", "Certificates"}, {"skipped", "Skipped"}, {"absent", "Not in this copy"}
    };

    final LegacySource s;
    final LegacyReader r;
    public final Vector<Row> rows = new Vector<Row>();
    public final Vector<String> errors = new Vector<String>();       // a section that failed to read, named
    static final int MAX_DETAILS = 300;                              // a large server makes thousands of lines;
                                                                     //  the page could not fit them otherwise

    // Facts later sections need to know about each other, gathered first.
    int s3crush = 0;                          // VFS items using S3CRUSH
    final Vector<String> vfs_inside = new Vector<String>();          // "group/user VFS item: old path", named under Users
    final TreeMap<String, Integer> vfs_schemes = new TreeMap<String, Integer>(); // url schemes by count
    final Vector<String> le_keystores = new Vector<String>();        // key stores a Let's Encrypt item writes (canonical paths)
    final Vector<String> named_jars = new Vector<String>();          // driver jars the legacy settings name (stats_db_driver_file)

    Inventory(LegacySource src) {
        s = src;
        r = src.reader;
    }

    static public Inventory scan(LegacySource src) {
        Inventory inv = new Inventory(src);
        // Order matters: later sections read facts earlier ones set.
        String[] steps = {"prefs", "dmzPrefs", "splitPrefs", "users", "deletedUsers", "shares", "jobs",
                "statistics", "syncSearch", "savedReports", "refreshTokens", "certPins", "forms", "previews",
                "s3", "sshKeys", "pgp", "as2", "letsEncrypt", "keyStores", "plugins", "pluginLibs", "web",
                "license", "launch", "dmzCluster", "secrets", "runtime", "logs", "paths"};
        for(String step : steps) {
            try {
                Inventory.class.getDeclaredMethod(step).invoke(inv);
            }
            catch(Throwable t) {
                Throwable c = t.getCause() != null ? t.getCause() : t;
                inv.errors.addElement(step + ": " + c);
            }
        }
        return inv;
    }

    // --- Helpers -----------------------------------------------------------

    Row row(String id, String title, String group) {
        Row x = new Row();
        x.id = id;
        x.title = title;
        x.group = group;
        rows.addElement(x);
        return x;
    }

    Row absent(Row x, String where) {
        x.found = false;
        x.group = "absent";
        x.where = where;
        return x;
    }

    static void detail(Row x, String line) {
        if(x.details.size() < MAX_DETAILS)
            x.details.addElement(line);
        else if(x.details.size() == MAX_DETAILS)
            x.details.addElement("… and more");
    }

    @SuppressWarnings("unchecked")
    static Vector vec(Object o) {
        return o instanceof Vector ? (Vector)o : new Vector();
    }

    static String str(Properties p, String k) {
        if(p == null)
            return "";
        Object o = p.get(k);
        return o instanceof String ? (String)o : "";
    }

    File m(String k) {
        return s.map.get(k);
    }

    String show(File f) {
        if(f == null)
            return "";
        File c = LegacyReader.canon(f);
        if(LegacyReader.under(c, s.data) && !c.equals(LegacyReader.canon(s.data)))
            return c.getPath().substring(LegacyReader.canon(s.data).getPath().length() + 1);
        return c.getPath();
    }

    // Is a path inside any part of the folder this move copies?
    boolean inside(File f) {
        if(f == null)
            return false;
        if(LegacyReader.under(f, s.data))
            return true;
        if(s.bundle != null && LegacyReader.under(f, s.bundle))
            return true;
        if(s.layout.equals("mac_app") && m("backup") != null && LegacyReader.under(f, m("backup")))
            return true;
        for(String k : s.dprops.keySet()) { // -Dcrushftp.* path properties count too
            if(k.equals("log"))
                continue;
            if(LegacySource.pathProp(k)) {
                File d = s.resolveFile(s.dprops.get(k));
                if(d.isDirectory() && LegacyReader.under(f, d))
                    return true;
            }
        }
        return false;
    }

    // A URL as it may be shown and logged: user:pass becomes user:***.
    static String mask(String v) {
        return v == null ? "" : v.replaceAll("(?i)([a-z][a-z0-9+.-]*://[^/:@\\s]*):[^@/\\s]*@", "$1:***@");
    }

    static public String bytesWords(long b) {
        if(b < 1024)
            return b + " B";
        String[] u = {"KB", "MB", "GB", "TB"};
        double d = b;
        int i = -1;
        while(d >= 1024 && i < u.length - 1) {
            d /= 1024;
            i++;
        }
        return String.format(Locale.US, d >= 10 ? "%.0f %s" : "%.1f %s", d, u[i]);
    }

    void sized(Row x, File f) {
        long[] z = LegacyReader.size(f);
        x.count = z[0];
        x.bytes = z[1];
    }

    // The plugin entries, from both known shapes of the old settings (plugins is a plain Vector
    // of entries, or a Vector holding one Vector of entries).
    Vector<Properties> pluginItems() {
        Vector<Properties> v = new Vector<Properties>();
        Vector plugins = vec(s.prefs == null ? null : s.prefs.get("plugins"));
        for(int x = 0; x < plugins.size(); x++) {
            Object o = plugins.elementAt(x);
            if(o instanceof Properties)
                v.addElement((Properties)o);
            else
                for(Object i : vec(o))
                    if(i instanceof Properties)
                        v.addElement((Properties)i);
        }
        return v;
    }

    Vector<Properties> ports(Properties prefs) {
        Vector<Properties> v = new Vector<Properties>();
        for(Object o : vec(prefs == null ? null : prefs.get("server_list")))
            if(o instanceof Properties)
                v.addElement((Properties)o);
        return v;
    }

    static String portWords(Properties p) {
        return p.getProperty("serverType", "?") + " " + p.getProperty("ip", "") + ":"
                + p.getProperty("port", "") + (p.getProperty("server_item_name", "").equals("")
                ? "" : " (" + p.getProperty("server_item_name") + ")");
    }

    void prefs() {
        Row x = row("prefs", "prefs.XML", "converted");
        if(s.prefs == null) {
            if(s.prefs_file.isFile()) {
                x.group = "needs";
                x.where = show(s.prefs_file);
                x.warns.addElement("prefs.XML is there but does not read as BraneVik settings.");
            }
            else
                absent(x, show(s.prefs_file)).notes.addElement(s.dmz ? "None: this copy runs as a DMZ, which gets its settings from its internal server." : "None: this copy has never been started.");
            return;
        }
        x.where = show(s.prefs_file);
        x.count = s.prefs.size();
        x.bytes = s.prefs_file.length();
        x.action = "Copied. Paths rewritten; a value still at the old version's default takes v27's; the untouched file kept in migration/original/.";
        try {
            Properties d = new Properties();
            new Common().set_defaults(d);
            int dropped = 0, added = 0;
            for(Object k : s.prefs.keySet())
                if(!d.containsKey(k))
                    dropped++;
            for(Object k : d.keySet())
                if(!s.prefs.containsKey(k))
                    added++;
            x.notes.addElement(dropped + " settings v27 no longer has are dropped at its first start; " + added + " new ones get v27's defaults.");
        }
        catch(Throwable t) {
        }
        if(!str(s.prefs, "logging_provider").equals(""))
            x.notes.addElement("The old logging provider becomes a log target at the first start (LogTargets.migrateLegacyProvider).");
        if(s.prefs.containsKey("allow_includes")) {
            String inc = "allow_includes is dropped: v27 has no <INCLUDE>path</INCLUDE> in templates. A template that still holds one shows it as text, and no file is read.";
            if(str(s.prefs, "allow_includes").equalsIgnoreCase("true"))
                x.warns.addElement(inc + " It was on here: put the text the included file held into the template itself.");
            else
                x.notes.addElement(inc);
        }
        if(s.prefs.containsKey("generatetoken_limited_admin_group_only")) {
            String tok = "generatetoken_limited_admin_group_only is dropped: in v27 a limited admin makes login tokens (CrushSSO) only for the users it manages, and never for an account with admin rights.";
            if(str(s.prefs, "generatetoken_limited_admin_group_only").equalsIgnoreCase("true"))
                x.notes.addElement(tok + " It was on here, so nothing changes.");
            else
                x.notes.addElement(tok + " It was off here: a limited admin that makes tokens for other users (an account CrushSSO signs in with, say) needs them in its group, or a full administrator's account.");
        }
        int sched = vec(s.prefs.get("reportSchedules")).size();
        if(sched > 0)
            x.notes.addElement(sched + " report schedule(s) are converted at the first start.");
        if(!str(s.prefs, "stats_db_url").equals("") || !str(s.prefs, "stats_db_driver").equals(""))
            x.notes.addElement("The statistics database's settings are kept for the import.");
        x.notes.addElement("Outgoing TLS links take only a certificate a trusted CA issued for the host, as the legacy server's did unless set to accept any; an item, task or plugin set to accept any certificate now pins the first one it sees (Allow self-signed certificates), and so does the mail server, which the legacy server never checked (Pin Certificates On: Mail servers). Copied pins and Always Trusted Domains still apply.");
    }

    void dmzPrefs() {
        Row x = row("dmz_prefs", "DMZ settings (prefs_<name>.XML)", "converted");
        x.where = show(m("prefs"));
        int n = 0;
        for(Properties p : ports(s.prefs)) {
            if(p.getProperty("serverType", "").toUpperCase().indexOf("DMZ") < 0)
                continue;
            String name = p.getProperty("server_item_name", "");
            File f = new File(m("prefs"), "prefs_" + name + ".XML");
            n++;
            if(f.isFile())
                detail(x, "prefs_" + name + ".XML for " + portWords(p));
            else
                x.warns.addElement("The DMZ port " + portWords(p) + " has no prefs_" + name + ".XML; it cannot start in v27 either.");
        }
        x.count = n;
        if(n == 0)
            absent(x, show(m("prefs")));
        else
            x.action = "Copied with their paths rewritten. Each DMZ machine switches in the same cutover.";
    }

    void splitPrefs() {
        Row x = row("split_prefs", "split_prefs", "converted");
        File d = new File(m("prefs"), "split_prefs");
        x.where = show(d);
        File[] l = LegacyReader.list(d);
        if(!d.isDirectory() || l.length == 0) {
            absent(x, show(d));
            return;
        }
        x.count = l.length;
        x.action = "Copied; paths inside the files rewritten too, or they would point back to the old folder at every start.";
        for(File f : l) {
            detail(x, f.getName());
            if(f.getName().equalsIgnoreCase("_logging_provider.txt"))
                x.notes.addElement("_logging_provider.txt becomes one log target and is left out (it would add a target at every start).");
        }
    }

    void users() {
        Row x = row("users", "Users, groups and inheritance", "ready");
        File u = m("users");
        x.where = show(u);
        if(!u.isDirectory()) {
            absent(x, show(u));
            return;
        }
        int users = 0, admins = 0, limited = 0, keys = 0, vfs_items = 0;
        for(File g : LegacyReader.list(u)) {
            if(!g.isDirectory())
                continue;
            int gu = 0;
            for(File uf : LegacyReader.list(g)) {
                if(!uf.isDirectory())
                    continue;
                File ux = new File(uf, "user.XML");
                if(!ux.isFile())
                    continue;
                gu++;
                Properties up = r.props(ux); // an unreadable user is still a user that exists
                String site = str(up, "site");
                if(site.indexOf("(CONNECT)") >= 0)
                    admins++;
                else if(site.indexOf("(USER_ADMIN)") >= 0)
                    limited++;
                if(!str(up, "ssh_public_keys").trim().equals(""))
                    keys++;
                for(File item : LegacyReader.list(new File(uf, "VFS"))) {
                    if(!item.isFile())
                        continue;
                    vfs_items++;
                    for(Object o : vec(r.xml(item))) {
                        if(!(o instanceof Properties))
                            continue;
                        Properties vp = (Properties)o;
                        String url = str(vp, "url");
                        if(url.equals(""))
                            continue;
                        String scheme = url.indexOf("://") > 0 ? url.substring(0, url.indexOf("://")).toLowerCase()
                                : (url.toLowerCase().startsWith("file:") || PATHLIKE.matcher(url).find() ? "file" : "encrypted");
                        vfs_schemes.put(scheme, Integer.valueOf(vfs_schemes.getOrDefault(scheme, 0) + 1));
                        if(scheme.equals("s3crush"))
                            s3crush++;
                        if(scheme.equals("file")) {
                            File f = s.resolveFile(url);
                            if(inside(f))
                                vfs_inside.addElement(g.getName() + "/" + uf.getName() + " " + item.getName() + ": " + show(f));
                        }
                        for(String k : new String[] {"ssh_private_key", "knownHostFile", "keystore_path"}) {
                            String v = str(vp, k);
                            if(!v.equals("") && !LegacySource.isUrl(v) && inside(s.resolveFile(v)))
                                vfs_inside.addElement(g.getName() + "/" + uf.getName() + " " + item.getName() + " " + k + ": " + show(s.resolveFile(v)) + " (rewritten)");
                        }
                    }
                }
            }
            users += gu;
            String extra = (new File(g, "groups.XML").isFile() ? ", groups.XML" : "")
                    + (new File(g, "inheritance.XML").isFile() ? ", inheritance.XML" : "");
            String kind = g.getName().equals("extra_vfs") ? " (extra VFS items)" : (g.getName().equals("ConnectionProfiles") ? " (connection profiles)" : "");
            detail(x, g.getName() + kind + ": " + gu + " user(s)" + extra);
        }
        x.count = users;
        x.action = "Copied as they are, every connection group. Every password hash v8 to v11 wrote is still checked by v27.";
        x.notes.addElement(users + " user(s): " + admins + " full admin(s), " + limited + " limited admin(s), " + keys + " with SSH public keys, " + vfs_items + " VFS item(s).");
        if(!vfs_schemes.isEmpty())
            x.notes.addElement("VFS items by kind: " + vfs_schemes + ".");
        if(vfs_schemes.containsKey("encrypted"))
            x.notes.addElement(vfs_schemes.get("encrypted") + " VFS item(s) keep their URL encrypted: copied as they are; the scan cannot see where they point.");
        if(admins + limited > 0)
            x.notes.addElement("RBAC: v27 runs the old admin flags as legacy roles; the conversion report comes with the copy.");
        String ext = str(s.prefs, "externalSqlUsers");
        if(ext.equals("true"))
            x.notes.addElement("Users are also in a SQL database: its settings carry; its driver jar is under Plugin libraries.");
        if(!vfs_inside.isEmpty())
            x.warns.addElement(vfs_inside.size() + " VFS item(s) point inside the legacy folder: that data is not copied and keeps being used where it is. See Paths.");
    }

    void deletedUsers() {
        Row x = row("deleted_users", "Deleted users and user backups", "ready");
        File b = m("backup") == null ? null : new File(m("backup"), "users");
        if(b == null || !b.isDirectory()) {
            absent(x, b == null ? "(not read: --no-system)" : show(b));
            return;
        }
        x.where = show(b);
        sized(x, b);
        int n = 0;
        for(File g : LegacyReader.list(b)) {
            int c = LegacyReader.list(g).length;
            n += c;
            if(g.isDirectory())
                detail(x, g.getName() + ": " + c);
        }
        x.count = n;
        x.action = "Copied, so restoring a deleted user keeps working.";
        if(s.layout.equals("mac_app"))
            x.notes.addElement("The old macOS layout keeps them outside the folder: " + b.getPath() + ".");
    }

    void shares() {
        Row x = row("shares", "Shares (TempAccounts)", "ready");
        File t = m("shares");
        x.where = show(t);
        File acc = new File(t, "accounts");
        if(!acc.isDirectory()) {
            absent(x, show(t));
            return;
        }
        int n = 0, expired = 0, unknown = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmm", Locale.US);
        for(File f : LegacyReader.list(acc)) {
            if(!f.isDirectory() || f.getName().indexOf(",,") < 0)
                continue;
            n++;
            String ex = "";
            for(String tok : f.getName().split(",,"))
                if(tok.toUpperCase().startsWith("EX="))
                    ex = tok.substring(3);
            try {
                if(!ex.equals("") && sdf.parse(ex).before(new Date()))
                    expired++;
            }
            catch(Exception e) {
                unknown++;
            }
        }
        x.count = n;
        long[] st = LegacyReader.size(new File(t, "storage"));
        x.bytes = st[1];
        x.action = "Copied with their folder names exactly (the name holds the share's password, so it is never shown or logged).";
        x.notes.addElement(n + " share(s); storage " + bytesWords(st[1]) + " in " + st[0] + " file(s).");
        if(expired > 0)
            x.notes.addElement(expired + " already expired: counted, not copied (v27 would delete them at once).");
        if(!LegacyReader.under(t, s.data))
            x.warns.addElement("The shares are outside the legacy folder (" + t.getPath() + "): copied in by default, since v27 deletes expired shares there.");
    }

    void jobs() {
        Row x = row("jobs", "Jobs", "ready");
        Row ip = row("jobs_inprogress", "Jobs in progress", "skipped");
        File j = m("jobs");
        x.where = show(j);
        ip.where = show(j);
        if(!j.isDirectory()) {
            absent(x, show(j));
            absent(ip, show(j));
            return;
        }
        Vector<File> jobs = new Vector<File>();
        findJobs(j, jobs, 0);
        int history = 0, inprogress = 0, multi = 0, tier0 = 0;
        long history_bytes = 0;
        for(File jd : jobs) {
            for(File f : LegacyReader.list(jd))
                if(f.isFile() && f.getName().endsWith(".XML") && !f.getName().equals("job.XML")) {
                    history++;
                    history_bytes += f.length();
                }
            inprogress += LegacyReader.list(new File(jd, "inprogress")).length;
            Properties job = r.props(new File(jd, "job.XML"));
            if(job == null) {
                x.warns.addElement(show(jd) + ": job.XML does not read.");
                continue;
            }
            Vector<String> lines = multiLines(job);
            if(!lines.isEmpty()) {
                multi++;
                detail(x, show(jd) + ": " + String.join("; ", lines));
            }
            for(Object o : vec(job.get("tasks"))) {
                String type = str(o instanceof Properties ? (Properties)o : null, "type");
                if(type.equalsIgnoreCase("Execute") || type.equalsIgnoreCase("Java")) {
                    tier0++;
                    break;
                }
            }
        }
        x.count = jobs.size();
        x.bytes = history_bytes;
        x.action = "Copied: definitions and history.";
        x.notes.addElement(jobs.size() + " job(s); " + history + " history file(s), " + bytesWords(history_bytes) + ".");
        if(multi > 0) {
            x.group = "converted";
            x.notes.addElement(multi + " job(s) have several lines on one dot, which v27 refuses to run: each becomes a Branch, the original kept as job.XML.v11 (Q3). Listed below.");
        }
        if(tier0 > 0)
            x.notes.addElement(tier0 + " job(s) use Execute or Java (tier 0 under RBAC); they keep full authority until saved under v27.");
        if(!inside(j))
            x.warns.addElement("The jobs are outside the legacy folder (" + j.getPath() + "): copied in by default, since v27 rewrites job.XML at every run.");
        ip.count = inprogress;
        ip.action = "Not copied: a run cannot continue in another server.";
        if(inprogress == 0)
            absent(ip, show(j));
    }

    void findJobs(File dir, Vector<File> out, int depth) {
        if(depth > 4)
            return;
        for(File f : LegacyReader.list(dir))
            if(f.isDirectory()) {
                if(new File(f, "job.XML").isFile())
                    out.addElement(f);
                else
                    findJobs(f, out, depth + 1);
            }
    }

    // A job line v27 refuses to run: several lines on one dot (Q3). Returned as lines for the card.
    static Vector<String> multiLines(Properties job) {
        Vector<String> v = new Vector<String>();
        int starts = 0;
        for(Object o : vec(job.get("connections")))
            if(o instanceof Properties && str((Properties)o, "type").equalsIgnoreCase("start"))
                starts++;
        if(starts > 1)
            v.addElement("Start has " + starts + " lines");
        for(Object o : vec(job.get("tasks"))) {
            if(!(o instanceof Properties))
                continue;
            Properties t = (Properties)o;
            LinkedHashMap<String, Integer> dots = new LinkedHashMap<String, Integer>();
            for(Object c : vec(t.get("connections"))) {
                if(!(c instanceof Properties))
                    continue;
                String type = str((Properties)c, "type").toLowerCase();
                String dot = type.equals("branch") ? type + " " + str((Properties)c, "port") : type;
                dots.put(dot, dots.getOrDefault(dot, 0) + 1);
            }
            for(String dot : dots.keySet())
                if(dots.get(dot) > 1)
                    v.addElement("task \"" + str(t, "name") + "\" has " + dots.get(dot) + " " + dot + " lines");
        }
        return v;
    }

    void statistics() {
        Row x = row("statistics", "Statistics", "converted");
        String url = str(s.prefs, "stats_db_url").trim();
        File d;
        if(!url.equals("") && (!url.startsWith("jdbc:derby:") || url.startsWith("jdbc:derby://"))) {
            x.where = mask(url.replaceAll("(?i)(password|pwd)=[^;&]*", "$1=***"));
            x.action = "An external database (" + str(s.prefs, "stats_db_driver") + "): nothing to copy; v27 imports it read-only after cutover. Or skipped.";
            String drv = str(s.prefs, "stats_db_driver_file"); // counted as a driver under Plugin libraries
            if(!drv.equals(""))
                named_jars.addElement(drv);
            return;
        }
        d = url.equals("") ? new File(m("stats"), "statsDB")
                : s.resolveFile(url.substring("jdbc:derby:".length()).split(";")[0]);
        x.where = show(d);
        if(!d.isDirectory()) {
            absent(x, show(d));
            return;
        }
        sized(x, d);
        x.action = "Derby: copied at cutover with the legacy server stopped, then imported in the background by v27. Or skipped.";
        if(!new File(m("plugins"), "lib/derby.jar").isFile())
            x.warns.addElement("No derby.jar in the legacy plugins/lib: the import needs one.");
    }

    void syncSearch() {
        for(String[] k : new String[][] {
                {"sync", "syncsDB", "Sync journal (syncsDB)", "Nothing is imported: sync clients go on from their saved position."},
                {"search", "searchDB", "Search index (searchDB)", "Nothing is imported: the search catalog builds itself at the first walk."}}) {
            Row x = row(k[1], k[2], "skipped");
            File d = new File(m(k[0]), k[1]);
            x.where = show(d);
            if(!d.isDirectory())
                absent(x, show(d));
            else {
                sized(x, d);
                x.action = k[3];
            }
        }
    }

    void savedReports() {
        Row x = row("saved_reports", "Saved reports", "skipped");
        File d = new File(m("prefs"), "SavedReports");
        x.where = show(d);
        if(!d.isDirectory() || LegacyReader.list(d).length == 0) {
            absent(x, show(d));
            return;
        }
        x.count = LegacyReader.list(d).length;
        x.action = "Not copied: v27 keeps saved runs in another form, so links in old report mails stop working (Q12).";
    }

    void refreshTokens() {
        Row x = row("refresh_tokens", "Refresh tokens", "ready");
        File f = new File(s.cwd, "refresh_tokens/tokens.XML");
        x.where = show(f);
        if(!f.isFile()) {
            absent(x, show(f));
            return;
        }
        Properties p = r.props(f);
        x.count = p == null ? 0 : p.size();
        x.bytes = f.length();
        x.action = "Copied. Stored the old way, which v27 reads; the rotating backups are not copied.";
    }

    void certPins() {
        Row x = row("cert_pins", "Certificate pins (cert_pins.txt)", "ready");
        File f = new File(m("prefs"), "cert_pins.txt");
        x.where = show(f);
        if(!f.isFile()) {
            absent(x, show(f));
            return;
        }
        try {
            x.count = r.text(f).split("\n").length;
        }
        catch(Exception e) {
        }
        x.action = "Copied.";
    }

    void forms() {
        Row x = row("forms", "Form lookups (forms/)", "ready");
        File d = new File(m("prefs"), "forms");
        x.where = show(d);
        if(!d.isDirectory()) {
            absent(x, show(d));
            return;
        }
        sized(x, d);
        x.action = "Copied. v27 still reads them for custom form lookups.";
    }

    void previews() {
        Row x = row("previews", "Previews", "ready");
        File d = m("previews");
        x.where = show(d);
        if(!d.isDirectory()) {
            absent(x, show(d));
            return;
        }
        sized(x, d);
        x.action = "Copied (the size is shown; skip is offered, Q9). v27 still shows them.";
    }

    void s3() {
        Row x = row("s3", "S3 index (s3/)", "ready");
        File d = m("s3");
        x.where = show(d);
        if(!d.isDirectory()) {
            absent(x, show(d));
            if(s3crush > 0) {
                x.group = "needs";
                x.warns.addElement(s3crush + " VFS item(s) use S3CRUSH but there is no s3 folder: those files have no index to be found by.");
            }
            return;
        }
        sized(x, d);
        x.action = "Copied, and again at cutover (it must match the data at that moment).";
        if(s3crush > 0)
            x.notes.addElement("Required: " + s3crush + " VFS item(s) use S3CRUSH, and this index is their only map from names to objects.");
    }

    void sshKeys() {
        Row x = row("ssh_keys", "SSH host keys", "ready");
        x.where = show(m("prefs"));
        int n = 0;
        for(Properties p : ports(s.prefs)) {
            if(!p.getProperty("serverType", "").equalsIgnoreCase("SFTP"))
                continue;
            for(String[] k : new String[][] {{"rsa", "true"}, {"ecdsa", "false"}, {"ed25519", "false"}, {"dsa", "false"}}) {
                if(!p.getProperty("ssh_" + k[0] + "_enabled", k[1]).equals("true"))
                    continue;
                String path = p.getProperty("ssh_" + k[0] + "_key", "");
                File f = path.equals("") ? new File(m("prefs"), "ssh_host_" + k[0] + "_key") : s.resolveFile(path);
                n++;
                String line = portWords(p) + ": " + k[0].toUpperCase() + " " + show(f);
                if(!f.isFile())
                    line += " (missing: v27 would make a new key, and clients would see a new fingerprint)";
                else
                    line += fingerprint(new File(f.getPath() + ".pub"));
                detail(x, line);
                if(k[0].equals("dsa"))
                    x.warns.addElement(portWords(p) + " offers a DSA key, which v27 no longer uses; clients pinned to it will see the RSA, ECDSA or Ed25519 key.");
            }
        }
        x.count = n;
        if(n == 0)
            absent(x, show(m("prefs")));
        else
            x.action = "Copied with their paths rewritten; the fingerprints must stay the same.";
    }

    String fingerprint(File pub) {
        try {
            if(!pub.isFile())
                return "";
            String fp = Copier.fingerprintOf(r.text(pub));
            return fp.equals("") ? "" : ", " + fp;
        }
        catch(Exception e) {
            return "";
        }
    }

    void pgp() {
        Row x = row("pgp", "PGP key ring", "ready");
        if(s.remote.containsKey("pgp")) {
            x.group = "needs";
            x.where = mask(s.remote.get("pgp"));
            x.warns.addElement("The ring is at a URL: shared state. v27 gives the ring a new password at its first start, so it is copied in by default.");
            return;
        }
        File f = m("pgp");
        x.where = show(f);
        if(!f.isFile()) {
            absent(x, show(f));
            return;
        }
        x.bytes = f.length();
        File del = new File(f.getPath() + ".deleted");
        x.count = del.isFile() ? 2 : 1;
        x.action = "Copied into the v27 folder with pgp_keystore_url pointed at the copy; v27 re-passwords the copy at its first start.";
        x.notes.addElement(del.isFile() ? "With its .deleted copy (keys deleted from the ring), copied too." : "No .deleted copy.");
        if(!inside(f)) {
            x.group = "needs";
            x.warns.addElement("The ring is outside the legacy folder (" + f.getPath() + "): shared state, copied in by default; keeping it shared would lock the legacy server out of it.");
        }
    }

    void as2() {
        Row x = row("as2v2", "AS2 v2 store", "ready");
        if(s.remote.containsKey("as2v2")) {
            x.where = mask(s.remote.get("as2v2"));
            x.group = "needs";
            x.warns.addElement("The AS2 store is at a URL: shared state.");
            return;
        }
        File d = m("as2v2");
        x.where = show(d);
        if(!d.isDirectory()) {
            absent(x, show(d));
            return;
        }
        sized(x, d);
        x.action = "Copied; the spool again at cutover.";
    }

    // The Let's Encrypt plugin items that name domains and a key store.
    void letsEncrypt() {
        Row x = row("letsencrypt", "Let's Encrypt plugin", "certificates");
        int n = 0;
        for(Properties p : pluginItems()) {
            if(!p.getProperty("pluginName", "").equalsIgnoreCase("LetsEncrypt") || p.getProperty("domains", "").trim().equals("") || p.getProperty("keystore_path", "").trim().equals(""))
                continue;
            n++;
            le_keystores.addElement(LegacyReader.canon(s.resolveFile(p.getProperty("keystore_path"))).getPath());
            // The account key: in the challenge folder when one is set outside the WebInterface,
            // otherwise acme/account_V02.key under the prefs folder.
            String folder = p.getProperty("challenge_path", "").trim();
            File acct = (!folder.equals("") && folder.toLowerCase().indexOf("webinterface") < 0)
                    ? new File(s.resolveFile(folder), "account_V02.key")
                    : new File(m("prefs"), "acme/account_V02.key");
            detail(x, p.getProperty("domains") + ": " + p.getProperty("challenge_type", "http-01")
                    + ", renewing " + (p.getProperty("auto_update", "false").equals("true") ? "on" : "off")
                    + ", key store " + show(s.resolveFile(p.getProperty("keystore_path")))
                    + ", account key " + (acct.isFile() ? "found" : "not found (a new account at the next order)"));
        }
        x.count = n;
        if(n == 0) {
            absent(x, "");
            return;
        }
        x.where = "plugins settings";
        x.action = "The plugin is built in to v27: the migration's Let's Encrypt step moves each item onto its certificate and keeps the account. The jar is not copied.";
    }

    // The key stores the settings name, wherever they are. Classified by where they sit, not by
    // which feature wrote them.
    void keyStores() {
        Row x = row("keystores", "Key stores and certificates", "certificates");
        LinkedHashMap<String, Vector<String>> uses = new LinkedHashMap<String, Vector<String>>();
        LinkedHashMap<String, File> base = new LinkedHashMap<String, File>(); // null = built in or URL
        use(uses, base, str(s.prefs, "cert_path").equals("") ? "builtin" : str(s.prefs, "cert_path"), "the server's certificate");
        for(Properties p : ports(s.prefs)) {
            String type = p.getProperty("serverType", "").toUpperCase();
            if(!p.getProperty("tls_alpn_org_customKeystore", "").equals(""))
                x.warns.addElement(portWords(p) + " is caught in a v11 tls-alpn-01 proof (customKeystore is tls_challenge.jks): put back from tls_alpn_org_customKeystore first.");
            String ks = p.getProperty("customKeystore", "");
            String words = portWords(p) + (p.getProperty("needClientAuth", "false").equals("true") ? ", client certificates" : "");
            if(!ks.equals(""))
                use(uses, base, ks, words);
            else if(type.equals("HTTPS") || type.equals("FTPS") || type.equals("PORTFORWARDS"))
                use(uses, base, str(s.prefs, "cert_path").equals("") ? "builtin" : str(s.prefs, "cert_path"), words);
            // DMZ ports: their own settings are in prefs_<name>.XML.
            if(type.indexOf("DMZ") >= 0 && !p.getProperty("server_item_name", "").equals("")) {
                Properties dp = r.props(new File(m("prefs"), "prefs_" + p.getProperty("server_item_name") + ".XML"));
                for(Properties dpp : ports(dp)) {
                    String dt = dpp.getProperty("serverType", "").toUpperCase();
                    if(!(dt.equals("HTTPS") || dt.equals("FTPS") || dt.equals("FTP") || dt.equals("PORTFORWARDS")))
                        continue;
                    String dks = dpp.getProperty("customKeystore", "");
                    use(uses, base, dks.equals("") ? (str(dp, "cert_path").equals("") ? "builtin" : str(dp, "cert_path")) : dks,
                            "DMZ " + p.getProperty("server_item_name") + ": " + portWords(dpp));
                }
            }
        }
        for(Properties p : pluginItems())
            if(p.getProperty("pluginName", "").equalsIgnoreCase("LetsEncrypt") && !p.getProperty("keystore_path", "").equals(""))
                use(uses, base, p.getProperty("keystore_path"), "the LetsEncrypt plugin");
        int n = 0, needs = 0;
        for(String key : uses.keySet()) {
            n++;
            File f = base.get(key);
            String used = String.join("; ", uses.get(key));
            if(f == null) {
                detail(x, (key.equals("builtin") ? "built in" : mask(key)) + " — " + used
                        + " — " + (key.equals("builtin") ? "nothing to move (self-signed; Free certificate is one click in v27)" : "a key store file at a URL, kept where it is"));
                continue;
            }
            boolean le = le_keystores.contains(LegacyReader.canon(f).getPath());
            String what;
            if(!f.isFile()) {
                what = "MISSING";
                needs++;
                x.warns.addElement(show(f) + " is named by the settings but is not there (" + used + ").");
            }
            else if(inside(f))
                what = le ? "copied; its Let's Encrypt item moves onto it" : "kept by CrushMFT";
            else
                what = le ? "outside, written by Let's Encrypt: copied in" : "outside: a key store file where it is";
            String extra = "";
            if(new File(f.getPath() + "_trust").isFile())
                extra += ", with " + f.getName() + "_trust";
            Vector<String> sni = new Vector<String>(); // per-host files named <host>_<key store> beside it
            for(File sib : LegacyReader.list(f.getParentFile()))
                if(sib.isFile() && sib.getName().endsWith("_" + f.getName()) && !sib.getName().equals("_" + f.getName()))
                    sni.addElement(sib.getName().substring(0, sib.getName().length() - f.getName().length() - 1));
            if(!sni.isEmpty())
                extra += ", SNI files for " + String.join(", ", sni);
            if(used.indexOf("client certificates") >= 0 && !new File(f.getPath() + "_trust").isFile())
                x.warns.addElement(show(f) + ": a port asks for client certificates but there is no " + f.getName() + "_trust, so it trusts nothing (as in current v11).");
            detail(x, show(f) + extra + " — " + used + " — " + what);
        }
        x.count = n;
        x.where = "the server, its ports, its DMZ ports, the LetsEncrypt plugin";
        x.action = "Inside the legacy folder: kept by CrushMFT, each port served the same certificate (fingerprints compared, 15.6). Outside: kept where they are. Passwords are not read by the scan.";
        if(needs > 0)
            x.group = "needs";
    }

    void use(LinkedHashMap<String, Vector<String>> uses, LinkedHashMap<String, File> base, String path, String where) {
        File f = null;
        String key;
        if(path.equalsIgnoreCase("builtin"))
            key = "builtin";
        else if(LegacySource.isUrl(path))
            key = path;
        else {
            f = s.resolveFile(path);
            key = f.getPath();
        }
        if(!uses.containsKey(key)) {
            uses.put(key, new Vector<String>());
            base.put(key, f);
        }
        if(!uses.get(key).contains(where))
            uses.get(key).addElement(where);
    }

    static final String[] SHIPPED = {"ContentBlocker", "CrushDuo", "CrushLDAPGroup", "CrushOIDC", "CrushSSO",
            "QualaLor", "HomeDirectory", "MagicDirectory", "Radius", "SAMLSSO", "WebApplication"};
    static final String[][] RETIRED = { // name, what v27 does instead
            {"AutoUnzip", "an upload event that runs a job with the Unzip task"},
            {"PostBack", "an event that runs a job with the Http task"},
            {"LaunchProcess", "an event with the Execute task"},
            {"FileEncryptDecrypt", "PGP on the VFS, or the Pgp task in an event"},
            {"CrushNoIP", "a scheduled job with the Http task"},
            {"UniSSO", "SAMLSSO, CrushOIDC or CrushSSO"},
            {"SharedLogin", "SAMLSSO, CrushOIDC or CrushSSO"},
            {"CrushOAuth", "SAMLSSO, CrushOIDC or CrushSSO"},
            {"CrushSQL", "SQL users, built in"},
            {"SalesForce", ""}, {"DuplicateBlocker", ""}, {"SecureAuth", ""}
    };

    static String retired(String name) {
        for(String[] r : RETIRED)
            if(r[0].equalsIgnoreCase(name))
                return r[1];
        return null;
    }

    static boolean shipped(String name) {
        for(String n : SHIPPED)
            if(n.equalsIgnoreCase(name))
                return true;
        return false;
    }

    void plugins() {
        Row x = row("plugins", "Plugins", "converted");
        File d = m("plugins");
        x.where = show(d);
        TreeMap<String, String> seen = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for(Properties p : pluginItems())
            if(!p.getProperty("pluginName", "").equals(""))
                seen.put(p.getProperty("pluginName"), "configured");
        for(File f : LegacyReader.list(d))
            if(f.isFile() && f.getName().endsWith(".jar"))
                seen.put(f.getName().substring(0, f.getName().length() - 4),
                        seen.containsKey(f.getName().substring(0, f.getName().length() - 4)) ? "configured, jar" : "jar");
        int others = 0;
        for(String name : seen.keySet()) {
            String how;
            if(shipped(name))
                how = "shipped in v27: its settings carry, v27's own signed jar is used";
            else if(name.equalsIgnoreCase("LetsEncrypt"))
                how = "built in to v27 now";
            else if(retired(name) != null)
                how = retired(name).equals("") ? "obsolete and dropped: not copied, nothing takes its place" : "retired; in v27: " + retired(name);
            else {
                how = "someone else's: copied only when chosen, needs allow_unsigned_plugins, built against v11 and may not load";
                others++;
            }
            detail(x, name + " (" + seen.get(name) + "): " + how);
        }
        for(File f : LegacyReader.list(d))
            if(f.isDirectory() && !f.getName().equalsIgnoreCase("lib"))
                detail(x, f.getName() + "/: a folder in the plugins folder: not carried");
        // Plugin items with no user folder in plugins/.
        for(String l : Copier.dropPluginsArea(s, s.prefs == null ? null : s.prefs.get("plugins"), false))
            detail(x, l + ": no user folder in plugins/");
        x.count = seen.size();
        if(seen.isEmpty())
            absent(x, show(d));
        else
            x.action = "No plugin jar is copied unless chosen; the settings of v27's own plugins carry in the prefs.";
        if(others > 0) {
            x.group = "needs";
            x.warns.addElement(others + " plugin(s) are not BraneVik's own: copy or leave them.");
        }
    }

    static final String[] OUR_LIBS = {"CrushTunnel", "BraneVikJarProxy", "BraneVikRestart", "CrushLauncher",
            "WinRun4J", "bcprov", "bcpkix", "bcpg", "bcmail", "bcutil", "bctls", "google-zxing", "zxing", "jdom",
            "maverick", "pgplib", "pi4j", "syslog4j", "TomP2P", "aws-java-sdk", "kafka-clients", "kafka-streams"};
    static final Pattern JDBC = Pattern.compile("(?i)(mysql-connector|mariadb|postgresql|mssql-jdbc|sqljdbc|jtds|ojdbc|db2jcc|^h2-|sqlite-jdbc|hsqldb|snowflake-jdbc|redshift-jdbc|terajdbc|ngdbc)");

    void pluginLibs() {
        Row x = row("plugin_libs", "Plugin libraries (plugins/lib)", "converted");
        File d = new File(m("plugins"), "lib");
        x.where = show(d);
        File[] l = LegacyReader.list(d);
        if(!d.isDirectory() || l.length == 0) {
            absent(x, show(d));
            return;
        }
        Vector<String> manifest = new Vector<String>(); // lower-case names on the legacy jar's Class-Path
        try {
            byte[] b = s.jar.isFile() ? r.zipEntry(s.jar, "META-INF/MANIFEST.MF") : null;
            if(b != null) {
                String cp = new Manifest(new ByteArrayInputStream(b)).getMainAttributes().getValue("Class-Path");
                if(cp != null)
                    for(String e : cp.trim().split("\\s+"))
                        manifest.addElement(new File(e).getName().toLowerCase());
            }
        }
        catch(Exception e) {
        }
        for(String jarPath : named_jars) // jars the legacy prefs name (database driver)
            for(String part : jarPath.split("[;,]"))
                if(!part.trim().equals(""))
                    manifest.addElement("named:" + new File(part.trim()).getName().toLowerCase());
        int drivers = 0, others = 0, ours = 0;
        for(File f : l) {
            if(!f.isFile() || !f.getName().toLowerCase().endsWith(".jar"))
                continue;
            String n = f.getName();
            boolean our = manifest.contains(n.toLowerCase());
            for(String o : OUR_LIBS)
                if(n.toLowerCase().startsWith(o.toLowerCase()))
                    our = true;
            String how;
            if(n.toLowerCase().startsWith("derby")) {
                how = "kept for the statistics import only, in migration/";
            }
            else if(JDBC.matcher(n).find() || manifest.contains("named:" + n.toLowerCase())) {
                how = "a database driver: copied; loads with allow_unsigned_plugins";
                drivers++;
            }
            else if(our) {
                how = "the legacy version's own: not copied (v27 carries its own)";
                ours++;
            }
            else {
                how = "someone else's: listed, copied only when chosen";
                others++;
            }
            detail(x, n + " (" + bytesWords(f.length()) + "): " + how);
        }
        x.count = l.length;
        x.action = "Database drivers are copied; the legacy version's own libraries are not.";
        if(drivers > 0) {
            x.group = "needs";
            x.warns.addElement(drivers + " database driver(s): v27 loads jars it did not sign only with allow_unsigned_plugins switched on.");
        }
        if(others > 0)
            x.warns.addElement(others + " other jar(s) that are neither BraneVik's nor a known driver.");
        x.notes.addElement(ours + " jar(s) of the legacy version itself are left behind.");
    }

    void web() {
        Row x = row("web", "Web customizations", "converted");
        File w = m("web");
        x.where = show(w);
        int n = 0;
        String[][] files = {
                {"favicon.ico", "copied live"},
                {"images/logo.png", "copied live; v27's sign-in page also has a dark-theme logo (logo_dark.png)"},
                {"custom.js", "copied aside to WebInterface/v11_custom/, not live (Q6)"},
                {"custom.css", "copied aside, not live (Q6)"},
                {"login_custom.css", "copied aside, not live (Q6)"}
        };
        for(String[] f : files) {
            File ff = new File(w, f[0]);
            if(ff.isFile()) {
                n++;
                detail(x, f[0] + " (" + bytesWords(ff.length()) + "): " + f[1]);
            }
        }
        for(Object o : vec(s.prefs == null ? null : s.prefs.get("login_page_list")))
            if(o instanceof Properties)
                for(Object v : ((Properties)o).values())
                    if(v instanceof String && ((String)v).toLowerCase().endsWith(".html") && !((String)v).toLowerCase().endsWith("/login.html") && !((String)v).equalsIgnoreCase("login.html")) {
                        n++;
                        detail(x, "login page " + v + ": copied aside, the entry pointed at v27's own page");
                    }
        for(String k : new String[] {"login_page_header", "login_page_footer", "login_page_custom_css", "login_page_custom_script"})
            if(!str(s.prefs, k).trim().equals("")) {
                n++;
                detail(x, k + ": carried in the prefs; check it in v27's Login Studio (Preferences, WebInterface)");
            }
        x.count = n;
        if(n == 0)
            absent(x, show(w));
        else {
            x.action = "Copied; scripts and styles aside, because v27's pages are new.";
            x.warns.addElement("Logos and custom styles may need changes for v27's new pages.");
        }
    }

    // The "needs" group: the operation cannot finish without the operator.
    void license() {
        Row x = row("license", "License", "needs");
        String name = str(s.prefs, "registration_name");
        String email = str(s.prefs, "registration_email");
        // A code with the name crush and the e-mail ftp is not a real registration.
        boolean real = !str(s.prefs, "registration_code").trim().equals("") && (!name.equals("crush") || !email.equals("ftp"));
        x.where = "prefs.XML";
        x.action = "v27 moves the old registration aside and starts unlicensed: admins sign in, users are refused. Get the v27 license token from the portal and enter it before cutover.";
        if(real)
            x.notes.addElement("A BraneVik " + (s.major > 0 ? s.major : "") + " registration for " + com.branevik.client.Common.url_decode(name) + " (" + email + "). The code is not read.");
        else
            x.notes.addElement("No registration in this copy.");
    }

    void launch() {
        Row x = row("launch", "Version, Java, memory and paths", "converted");
        x.where = s.launch_files.isEmpty() ? "no launch files found" : String.join(", ", s.launch_files);
        x.notes.addElement("BraneVik " + s.versionWords() + ", " + (s.layout.equals("mac_app") ? "the old macOS app layout (jars in " + s.bundle.getName() + ", data beside it)" : "a plain folder") + ".");
        if(s.major > 0 && (s.major < 8 || s.major > 11))
            x.warns.addElement("BraneVik " + s.major + " is not one of 8 to 11; the migration was planned for those.");
        x.notes.addElement("Memory: " + (s.memory.equals("") ? "not set in the launch files" : s.memory) + " (becomes v27's memory, never below its default).");
        if(!s.java.equals(""))
            x.notes.addElement("Java named by the launch files: " + s.java + ". v27 needs 21 or later and recommends 25.");
        int moved = 0;
        for(String k : s.dprops.keySet()) {
            if(LegacySource.pathProp(k)) {
                moved++;
                File f = s.resolveFile(s.dprops.get(k));
                detail(x, "-Dcrushftp." + k + "=" + s.dprops.get(k) + (f.exists() ? "" : " (not there)") + ": a part of the state outside the folder, copied in unless kept (Q14)");
            }
            else
                detail(x, "-Dcrushftp." + k + "=" + s.dprops.get(k) + ": a switch, carried to v27's launch settings as -Dcrushmft." + k + " (v27 reads only the new name)");
        }
        if(moved > 0)
            x.warns.addElement("The launch files move part of the state with -Dcrushftp properties: it is copied into the v27 folder unless an outside place is kept (Q14).");
        if(s.dmz)
            x.group = "needs";
        if(s.dmz)
            x.warns.addElement("This copy runs as a DMZ: nothing is copied here; prepare v27 beside it (--dmz-prepare) and switch in the cutover.");
        x.action = "Memory carried; the state folders copied in; the v27 service has its own name, so both can be installed.";
    }

    void dmzCluster() {
        Row x = row("dmz_cluster", "DMZ, replication and ServerBeat", "needs");
        x.where = "prefs.XML";
        int dmz = 0, beat = 0;
        for(Properties p : ports(s.prefs)) {
            String t = p.getProperty("serverType", "").toUpperCase();
            if(t.indexOf("DMZ") >= 0) {
                dmz++;
                detail(x, "DMZ port " + portWords(p) + ": its DMZ machine switches to v27 in the same cutover");
            }
            if(t.indexOf("SERVERBEAT") >= 0) {
                beat++;
                detail(x, "ServerBeat " + portWords(p) + ": held during the rehearsal");
            }
        }
        String peers = str(s.prefs, "replicate_session_host_port");
        if(!peers.trim().equals(""))
            detail(x, "Replication peers " + peers + ": held during the rehearsal; one server moves at a time");
        x.count = dmz + beat + (peers.trim().equals("") ? 0 : 1);
        if(x.count == 0)
            absent(x, "prefs.XML");
        else
            x.action = "Held during the rehearsal; the DMZ machines and peers move one at a time, in the cutover.";
    }

    void secrets() {
        Row x = row("secrets", "Stored secrets", "ready");
        x.where = "prefs.XML";
        x.action = "Stored in the old form, which v27 reads as it is; nothing is re-encrypted for the move.";
        if(str(s.prefs, "encryption_pass_needed").equals("true")) {
            x.group = "needs";
            x.warns.addElement("This copy uses an encryption password of its own: v27 asks for it on the admin page at its first start, and the rehearsal shows that prompt.");
        }
    }

    void runtime() {
        Row x = row("runtime", "Runtime state and caches", "skipped");
        x.where = show(m("prefs"));
        int n = 0;
        for(String name : new String[] {"sessions.obj", "ip_lookup_cache.obj", "md4_hashes.obj", "pgp_cloud_size_cache.obj",
                "user_email_cache.XML", "quota_async_cache.XML", "cluster_user_sync.xml", "cluster_share_sync.xml",
                "cluster_pref_sync.xml", "cluster_job_sync.xml"}) {
            File f = new File(m("prefs"), name);
            if(f.isFile()) {
                n++;
                detail(x, name + " (" + bytesWords(f.length()) + ")");
            }
        }
        File b = m("backup");
        int prefs_backups = 0;
        for(File f : LegacyReader.list(b))
            if(f.getName().startsWith("prefs") && f.getName().endsWith(".XML"))
                prefs_backups++;
        if(prefs_backups > 0) {
            n++;
            detail(x, "backup/: " + prefs_backups + " prefs backups and the update backups");
        }
        x.count = n;
        x.action = "Not copied: state of the running legacy server, rebuilt by v27.";
        if(n == 0)
            absent(x, show(m("prefs")));
    }

    void logs() {
        Row x = row("logs", "Logs", "skipped");
        File log = m("log"), logs = new File(s.data, "logs");
        long a = log.isFile() ? log.length() : 0, b = 0;
        long[] z = LegacyReader.size(logs);
        b = z[1];
        x.where = show(log) + ", " + show(logs);
        x.count = (log.isFile() ? 1 : 0) + z[0];
        x.bytes = a + b;
        x.action = "Not copied (Q13); they stay in the legacy folder.";
        if(x.count == 0)
            absent(x, x.where);
    }

    // --- Paths: the extended scan ------------------------------------------
    //  Every value that looks like a path is classified: inside the legacy copy it is rewritten
    //  and its file copied; outside, it is kept where it is.

    // A value that starts like a relative, absolute, drive-letter or file: path.
    static final Pattern PATHLIKE = Pattern.compile("^(?:\\./|\\.\\./|/|[A-Za-z]:[\\\\/]|file:)");

    void paths() {
        Row x = row("paths", "Paths in the settings", "converted");
        x.where = "prefs.XML, prefs_<name>.XML, split_prefs, VFS items";
        Vector<String> inside_lines = new Vector<String>();
        Vector<String> outside_lines = new Vector<String>();
        walkPaths("prefs.XML", s.prefs, "", inside_lines, outside_lines, 0);
        for(Properties p : ports(s.prefs)) {
            if(p.getProperty("serverType", "").toUpperCase().indexOf("DMZ") < 0)
                continue;
            String n = "prefs_" + p.getProperty("server_item_name", "") + ".XML";
            walkPaths(n, r.props(new File(m("prefs"), n)), "", inside_lines, outside_lines, 0);
        }
        for(File f : LegacyReader.list(new File(m("prefs"), "split_prefs")))
            try {
                if(f.isFile() && f.length() < 1048576)
                    checkPath("split_prefs/" + f.getName(), r.text(f).trim(), inside_lines, outside_lines);
            }
            catch(Exception e) {
            }
        for(String l : inside_lines)
            detail(x, "rewritten: " + l);
        for(String l : outside_lines)
            detail(x, "outside, kept: " + l);
        for(String l : vfs_inside)
            detail(x, "VFS inside the legacy folder: " + l);
        x.count = inside_lines.size() + outside_lines.size() + vfs_inside.size();
        x.action = "A path inside the legacy copy is rewritten to the same place in the v27 folder and its file copied; a path outside is kept (data always; state by choice). v27 never starts while a path points back.";
        x.notes.addElement(inside_lines.size() + " path(s) inside the legacy copy, " + outside_lines.size() + " outside it.");
        if(!vfs_inside.isEmpty())
            x.warns.addElement(vfs_inside.size() + " VFS item(s) keep pointing into the legacy folder: their data is not copied (R6).");
    }

    @SuppressWarnings("unchecked")
    void walkPaths(String file, Object o, String key, Vector<String> in, Vector<String> out, int depth) {
        if(o == null || depth > 12)
            return;
        if(o instanceof Properties) {
            Properties p = (Properties)o;
            for(Enumeration e = p.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                String kk = key.equals("") ? k.toString() : key + "/" + k;
                if(k.toString().toLowerCase().matches(".*(pass|password|secret|token|_code)$"))
                    continue; // a stored secret that happens to look like a path is not a path
                walkPaths(file, p.get(k), kk, in, out, depth + 1);
            }
        }
        else if(o instanceof Vector) {
            Vector v = (Vector)o;
            for(int i = 0; i < v.size(); i++)
                walkPaths(file, v.elementAt(i), key + "/" + i, in, out, depth + 1);
        }
        else if(o instanceof String)
            checkPath(file + " " + key, (String)o, in, out);
    }

    void checkPath(String where, String v, Vector<String> in, Vector<String> out) {
        if(v == null || v.length() < 2 || v.length() > 1024 || v.indexOf('\n') >= 0 || !PATHLIKE.matcher(v).find())
            return;
        if(v.startsWith("/WebInterface")) // a URL-rooted resource path, not the filesystem
            return;
        File f = s.resolveFile(v);
        if(!f.exists() || f.getParentFile() == null)
            return;
        if(inside(f))
            in.addElement(where + " = " + mask(v));
        else if(!f.getPath().equals("/") && f.getParentFile().getParentFile() != null) // the root and top-level folders are not listed
            out.addElement(where + " = " + mask(v));
    }

    public int count(String group) {
        int n = 0;
        for(Row x : rows)
            if(x.group.equals(group))
                n++;
        return n;
    }

    public JSONObject json() {
        JSONObject o = new JSONObject();
        JSONArray a = new JSONArray();
        for(Row x : rows)
            a.add(x.json());
        o.put("rows", a);
        o.put("errors", new JSONArray(errors));
        return o;
    }
}
