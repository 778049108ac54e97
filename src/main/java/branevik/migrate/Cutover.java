/*
 * Switches a copied folder from the old server to the new one, and can undo the switch. check()
 * fills items, a checklist whose blocking entries stop the switch, and it sets source, ports,
 * legacy and dmzs, which the later steps read. run() calls check(true), asks for confirmation,
 * stops the old server, copies again with it stopped, pairs the DMZ ports, then starts the new
 * service and waits for its ports. Any failure goes through back(), which puts the old server
 * back. Each outcome is kept in the state's "cutover" meta and in migration/cutover_result.json,
 * which is all wayBack() needs to reverse a finished switch.
 */
package branevik.migrate;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.gui.ServiceControl;
import branevik.handlers.Common;
import branevik.licensing.ServerLicensing;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The switch itself: the old server stops, what changed since the copy is copied, DMZ ports are
 * paired, and CrushMFT's service is installed if needed and started; when a step fails the old
 * server is put back. */
public class Cutover {

    /**
     * Settings for one run of check(), run() or wayBack(); the same instance is read throughout,
     * and its copy options are changed in place during run().
     */
    public static class Options {
        /** Skip the typed confirmation; the check still runs and only a passing server is switched */
        public boolean yes = false;
        /** Set the old service to start by hand after the switch, so a reboot does not bring the
         * old server back on the ports CrushMFT took */
        public boolean legacy_manual = true;
        /**
         * When true, every line given to say() is also printed to standard output.
         */
        public boolean print = true;
        /**
         * When set, receives every line given to say(), whether or not print is on; it is also
         * handed to the final copy as its progress sink.
         */
        public Consumer<String> progress = null;
        /** The options of the final copy of what changed since the last one */
        public Copier.Options copy = new Copier.Options();
        /** The pairing code of each DMZ port, keyed by the DMZ server_item_name or by its ip:port */
        public final LinkedHashMap<String, String> dmz_codes = new LinkedHashMap<>();
    }

    /** One line of the checklist: id names the check it comes from */
    public static class Item {
        /**
         * id groups lines by their check (for example "dmz" can appear once per DMZ port), so ids
         * are not unique within items.
         */
        public String id, text;
        /**
         * ok marks a passing line; blocks marks a line that stops the switch. A line can be
         * neither, such as certificates that were not compared yet.
         */
        public boolean ok, blocks;
        /**
         * The JSON form used for the Switch card and for cutover_result.json.
         */
        JSONObject json() {
            JSONObject o = new JSONObject();
            o.put("id", id); o.put("ok", ok); o.put("blocks", blocks); o.put("text", text);
            return o;
        }
    }

    /**
     * picked may be null, and then check() falls back to the source folder recorded in the copy's
     * state; v27 is made canonical once here.
     */
    final File picked, v27;
    /**
     * Passed to the reader and on to the final copy.
     */
    final boolean system;
    final Options o;
    /**
     * Does the file writes of this class (state saves, the start script, the stop file, the result
     * JSON).
     */
    final LegacyReader reader = new LegacyReader();
    /**
     * Loaded again at several points, so each save builds on what is on disk at that moment.
     */
    State st;
    /**
     * Set only by check(); run() and estimate() need check() to have run first, while switches()
     * and memoryFor() treat null as "nothing known".
     */
    LegacySource source;
    /**
     * Replaced by check() with the service or process found, and by wayBack() with the one stored
     * in the cutover record.
     */
    public OsService legacy = new OsService();
    /** DMZ server_item_name: pairing code ("" if none was given) */
    final LinkedHashMap<String, String> dmzs = new LinkedHashMap<>();
    /**
     * When null, the START_ARGS line of the script is left as it is and the service install gets
     * "" as its start arguments.
     */
    String start_args = null;
    /**
     * The old server's ports as "host:port" strings: from its prefs in check(), or from the stored
     * cutover record in wayBack().
     */
    java.util.Vector<String> ports = new java.util.Vector<>();
    /**
     * Cleared at the start of each check() and appended to in the order the checks run.
     */
    public final java.util.Vector<Item> items = new java.util.Vector<>();
    /**
     * Filled by estimate(): files whose size or time changed since the copy, and the bytes the
     * final copy moves.
     */
    public long delta_files = 0, delta_bytes = 0;
    /**
     * Derived from the delta counts in estimate() and compared with the real interruption in the
     * final message.
     */
    public long estimate_secs = 0;

    /**
     * The reader gets the same system flag, so its writes follow the same mode as the copy.
     */
    public Cutover(File picked, File v27, boolean system, Options o) {
        this.picked = picked; this.v27 = LegacyReader.canon(v27); this.system = system; this.o = o;
        reader.system = system;
    }

    /**
     * Each progress line goes to standard output, to the progress consumer, to both or to neither,
     * depending on the options.
     */
    void say(String line) { if (o.print) System.out.println(line); if (o.progress != null) o.progress.accept(line); }

    /**
     * Appends one checklist line; nothing is removed until the next check().
     */
    void item(String id, boolean ok, boolean blocks, String text) {
        Item i = new Item(); i.id = id; i.ok = ok; i.blocks = blocks; i.text = text; items.addElement(i);
    }

    /** The names of the DMZ ports found by the check */
    public java.util.Vector<String> dmzPorts() { return new java.util.Vector<>(dmzs.keySet()); }

    /**
     * True when any line blocks.
     */
    public boolean blocked() { return blockedBesides(""); }

    /**
     * True when a line other than those with the given id blocks; run() uses it with "needs" to
     * find out whether Needs you is the only thing in the way.
     */
    public boolean blockedBesides(String id) {
        for(Item i : items) if(i.blocks && !i.id.equals(id)) return true;
        return false;
    }

    /**
     * Keeps the checklist order.
     */
    public JSONArray itemsJson() {
        JSONArray a = new JSONArray();
        for(Item i : items) a.add(i.json());
        return a;
    }

    /** Gathers the things that stop the switch (and the ones a confirmation can waive), so the
     * Switch card can show them all at once */
    @SuppressWarnings("unchecked")
    public boolean check(boolean need_privileges) throws Exception {
        // Starts each check from an empty checklist, so calling it again does not duplicate lines.
        items.clear();
        // Reloaded here so a copy made since the last check is seen.
        st = State.load(v27);
        // An early return leaves only this line in items, so the card shows the one reason.
        if(!st.exists()) { item("copy", false, true, "Nothing was copied into this folder yet: copy the old server first."); return false; }
        // A folder picked explicitly wins over the source folder recorded in the state.
        File from = picked != null ? picked : new File(st.source());
        try { source = LegacySource.find(from, v27, reader); }
        catch(LegacySource.Refused e) { item("copy", false, true, e.getMessage()); return false; }
        // Both sides are made canonical before comparing, so two spellings of one folder count as
        // the same.
        if(!LegacyReader.canon(source.data).equals(LegacyReader.canon(new File(st.source())))) {
            item("copy", false, true, "This folder was copied from " + st.source() + ", not from " + source.data + "."); return false;
        }
        // Only a record in the "switched" state refuses here; "went back" or an interrupted
        // "stopping the old server" record lets the check go on.
        Object done = st.meta.get("cutover");
        if(done instanceof JSONObject && "switched".equals(((JSONObject)done).get("state"))) {
            item("copy", false, true, "This folder was switched to on " + ((JSONObject)done).get("done") + " already. Go back first (--way-back) to switch again.");
            return false;
        }
        item("copy", true, false, "Copied from " + source.data + " (BraneVik " + source.versionWords() + "), last copy " + st.meta.get("last_copy") + ".");

        // The path handed over ends with a separator; licenseHome() decides between config/ and
        // the top folder.
        Map<String, Object> lic = ServerLicensing.fileInfo(licenseHome().getPath() + File.separator);
        // licensed must be set before needsYou() runs further down, because needsYou() drops the
        // license row of the report when it is true.
        licensed = Boolean.TRUE.equals(lic.get("present")) && Boolean.TRUE.equals(lic.get("verified"));
        // The system property is consulted only when there is no verified license; it turns the
        // blocking line into a passing one.
        if(!licensed && "true".equals(System.getProperty("crushmft.migration.unlicensed_ok")))
            item("license", true, false, "Not licensed; allowed by -Dcrushmft.migration.unlicensed_ok=true (tests only). Users are refused until a license is activated.");
        else if(licensed) item("license", true, false, "Licensed: " + lic.get("title") + (lic.get("date_reason") == null ? "." : " (" + lic.get("date_reason") + ")."));
        else item("license", false, true, !Boolean.TRUE.equals(lic.get("present"))
            ? "This copy has no CrushMFT license yet. Activate it first (the panel's License, or -license <token>): an unlicensed server refuses every user."
            : "This copy's license file does not verify (" + lic.get("reason") + ").");

        // A failed start check blocks: stored paths that point back into the old copy or name a
        // missing key file are counted in its message.
        StartCheck chk = new StartCheck(v27, source); chk.run();
        item("start_check", chk.passed(), !chk.passed(),
            chk.passed() ? "No stored path points back into the old copy (" + chk.checked + " checked)."
                : chk.back.size() + " stored path(s) point back into the old copy and " + chk.missing.size() + " name a missing key file: copy again, or fix them (-migrate --check lists them).");

        // every enabled DMZ port of the old server must already answer as a CrushMFT node and
        // have a pairing code
        dmzs.clear();
        // A source without prefs is passed on as null.
        for(Object x : Inventory.vec(source.prefs == null ? null : source.prefs.get("server_list"))) {
            // Matches any serverType that contains "DMZ" in any case.
            if((x instanceof Properties) && ((Properties)x).getProperty("serverType", "").toUpperCase().indexOf("DMZ") >= 0) {
                Properties it = (Properties)x;
                // Only an explicit "false" skips a port; a missing enabled setting counts as on.
                if(it.getProperty("enabled", "true").equals("false")) continue;
                String name = it.getProperty("server_item_name", "");
                String at = it.getProperty("ip", "") + ":" + it.getProperty("port", "");
                String code = o.dmz_codes.containsKey(name) ? o.dmz_codes.get(name) : o.dmz_codes.get(at);
                dmzs.put(name, code == null ? "" : code);
                X509Certificate c = null;
                // Any failure, including a port that is not a number, leaves c null and is
                // reported as a DMZ that does not answer.
                try { c = TlsProof.cert(it.getProperty("ip", ""), Integer.parseInt(it.getProperty("port", "0").trim()), false, "node.branevik.cluster"); } catch(Exception e) { }
                // Each enabled DMZ port is in dmzs even when it blocks here, with "" when no code
                // was given.
                if(c == null) { item("dmz", false, true, "The DMZ " + name + " at " + at + " does not answer."); continue; }
                // Order of the cases: not answering, then still the old DMZ, then no code, and
                // only then a passing line.
                if(!DmzSwitch.isNodeCertificate(c)) {
                    item("dmz", false, true, "The DMZ " + name + " at " + at + " still runs BraneVik 11. On that machine, in a CrushMFT folder of its own: the DMZ card of the control panel's Migrate tab, or -migrate <its BraneVik 11 folder> --dmz-switch (either shows a pairing code), then switch here with that code.");
                } else if(code == null || code.trim().equals("")) {
                    item("dmz", false, true, "The DMZ " + name + " at " + at + " runs CrushMFT and waits to be paired: give the code it printed (--dmz-code=" + name + "=<code>, or the Switch card).");
                } else item("dmz", true, false, "The DMZ " + name + " at " + at + " runs CrushMFT; this port is paired with it at the switch (a DMZ is always paired).");
            }
        }

        // enabled TLS ports of the copy need a comparison of their certificates
        int tls_ports = 0;
        try {
            // Reads the copy's own prefs.XML, not the old server's; any failure leaves tls_ports
            // at 0 and no certificates line is added.
            Properties copy = (Properties)Common.readXMLObject(new ByteArrayInputStream(Files.readAllBytes(new File(v27, "prefs.XML").toPath())));
            for(Object x : Inventory.vec(copy.get("server_list")))
                if((x instanceof Properties) && CertificatesStep.tlsPort((Properties)x) && CertificatesStep.enabled((Properties)x)) tls_ports++;
        } catch(Exception e) { }
        if(tls_ports > 0) {
            // A missing comparison gives a line that is neither ok nor blocking; a stored
            // comparison blocks unless its "passed" is true.
            JSONObject proof = CertificatesStep.readJson(new File(v27, "migration/tls_proof.json"));
            if(proof.isEmpty()) item("certificates", false, false, "The certificates of the " + tls_ports + " TLS port(s) were not compared yet: run the rehearsal and Compare certificates (--tls-proof).");
            else item("certificates", Boolean.TRUE.equals(proof.get("passed")), !Boolean.TRUE.equals(proof.get("passed")), (Boolean.TRUE.equals(proof.get("passed")) ? "" : "The certificates differ: ") + proof.get("words") + " (" + proof.get("at") + ")");
        }

        // With yes set, pending items pass and are listed as read and accepted; without it they
        // block until run() asks about them.
        Vector<String> needs = needsYou();
        item("needs", needs.isEmpty() || o.yes, !needs.isEmpty() && !o.yes, needs.isEmpty() ? "Nothing waits in Needs you."
            : needs.size() + " item(s) in Needs you" + (o.yes ? ", read and accepted: " : " to read first: ") + String.join("; ", needs));

        // up holds the subset of those ports that answer now.
        ports = OsService.ports(source.prefs);
        java.util.Vector<String> up = OsService.answering(ports);
        // Looks for a service first by the ids windowsIds() gives.
        legacy = OsService.find(source.data, source.bundle, windowsIds());
        // A process is searched for only when no service was found but something answers.
        if(legacy.kind.equals("none") && !up.isEmpty()) legacy = OsService.process(source.data, source.jar);
        // Nothing found and nothing answering is fine: there is nothing to stop.
        if(legacy.kind.equals("none") && up.isEmpty())
            item("legacy", true, false, "The old server is not running (none of its " + ports.size() + " port(s) answer) and no service of the OS runs it.");
        else if(legacy.kind.equals("none")) item("legacy", false, true, "Something answers on the old server's ports (" + String.join(", ", up) + "), but no service or process of " + source.data + " was found. Stop it yourself, then switch.");
        else if(legacy.kind.equals("process") && OsService.os().equals("windows"))
            item("legacy", false, true, "The old server runs as process " + legacy.pid + ", not as a service: stop it yourself, then switch.");
        else item("legacy", true, false, "The old server: " + legacy.words() + (up.isEmpty() ? ", not answering now" : ", answering on " + String.join(", ", up)) + ". It is stopped through the OS" + (o.legacy_manual && !legacy.kind.equals("process") ? " and then set to start by hand." : "."));

        // Only run() asks for this line; a check from the card leaves privileges out.
        if(need_privileges) {
            boolean p = OsService.privileged();
            item("privileges", p, !p, p ? "Running as root or an administrator." : "Stopping and installing services needs root (sudo) or an administrator's command prompt.");
        }

        // the memory and the launch switches of the old server, as CrushMFT's service gets them
        OsService mine = v27Service();
        String mem = memoryFor();
        java.util.Vector<String> sw = switches();
        // skipped_switches is filled by the switches() call just above, so that call has to come
        // first.
        String carried = sw.isEmpty() ? "" : " The old launch switches go into its Java options: " + String.join(" ", sw) + ".";
        if(!skipped_switches.isEmpty()) carried += " Not carried (a value with spaces or quotes): " + String.join(", ", skipped_switches) + "; set them yourself.";
        // The start script note appears only where scriptSet() holds, that is off Windows and
        // macOS with crushmft_init.sh present.
        String installed = scriptSet() ? " Its crushmft_init.sh is set for this folder" + (mem.equals("") ? "." : ", with " + mem + " MB of memory.") + carried
            : sw.isEmpty() ? "" : " Its Java options are as they are; the old launch switches were " + String.join(" ", sw) + ".";
        // A Windows memory given as a percentage gets no " MB" after it.
        item("v27", true, false, mine.kind.equals("none")
            ? "CrushMFT's service is installed at the switch" + (mem.equals("") ? "." : ", with " + mem + (mem.endsWith("%") ? "" : " MB") + " of memory.") + carried
            : "CrushMFT's service: " + mine.words() + "; it is started at the switch." + installed);

        // Needs source and st from above, so the estimate is made last.
        estimate();
        item("estimate", true, false, "The interruption: about " + estimate_secs + " s (the old server stops, " + delta_files + " changed file(s) and "
            + (delta_bytes / 1048576) + " MB with the statistics and the AS2 spool are copied, CrushMFT starts).");

        // True only when no line blocks.
        return !blocked();
    }

    /** Service names to look for the old server by: the id in its service ini, then the default name */
    String[] windowsIds() {
        // The id from the service ini comes first and the default name last, so a renamed service
        // is found before the default one.
        java.util.Vector<String> v = new java.util.Vector<>();
        File ini = new File(source.data, "service/BraneVikService.ini");
        if(ini.isFile()) try {
            // Takes the first "service.id = value" line, trimmed; for "service.id = MySvc " the id
            // is "MySvc". A read or match failure just leaves the default name.
            Matcher m = Pattern.compile("(?m)^\\s*service\\.id\\s*=\\s*(.+?)\\s*$").matcher(reader.text(ini));
            if(m.find()) v.addElement(m.group(1));
        } catch(Exception e) { }
        v.addElement("BraneVik Server");
        return v.toArray(new String[0]);
    }

    /** The folder whose license/ holds this copy's license: config, unless only the top folder has one */
    File licenseHome() {
        // Precedence: config/license exists, then config; else top-level license exists, then v27;
        // with neither, config again.
        File config = new File(v27, "config");
        boolean in_config = new File(config, "license/").isDirectory();
        return in_config || !new File(v27, "license/").isDirectory() ? config : v27;
    }

    /** CrushMFT's own registered service, if one is already installed */
    OsService v27Service() {
        File bundle = null;
        // Backslashes become slashes so the bundle test works on a Windows-style path too.
        String p = v27.getPath().replace('\\', '/');
        // Inside a macOS app bundle the bundle is the path up to and including ".app"; for
        // "/Apps/X.app/Contents/Java" it is "/Apps/X.app".
        if(p.indexOf(".app/Contents/") > 0) bundle = new File(p.substring(0, p.indexOf(".app/Contents/") + 4));
        // The new server's service is looked up by one name only.
        return OsService.find(v27, bundle, new String[] { Common.serviceBase() + "v27" });
    }

    /**
     * Set by check() from the license file; read by needsYou() to leave out the report's license
     * row once a license verifies.
     */
    boolean licensed = false;

    /** The "Needs you" items of the newest copy or report JSON in migration/, with the needs of its
     * certificates and letsencrypt parts */
    Vector<String> needsYou() {
        Vector<String> v = new Vector<>();
        File best = null;
        // Picks the newest copy_*.json or report_*.json by modification time; other files in
        // migration/ are ignored.
        for(File f : LegacyReader.list(new File(v27, "migration"))) {
            if(f.getName().matches("(copy|report)_.*\\.json") && (best == null || f.lastModified() > best.lastModified())) best = f;
        }
        // Without any report nothing is pending.
        if(best == null) return v;
        // A report that does not parse becomes a pending item itself, so the needs line blocks
        // until it is confirmed.
        try {
            Object j = JSONValue.parseWithException(new String(Files.readAllBytes(best.toPath()), StandardCharsets.UTF_8));
            Object rows = (j instanceof JSONObject) ? ((JSONObject)j).get("rows") : null;
            if(rows instanceof JSONArray) for(Object r : (JSONArray)rows) {
                // Rows of the "needs" group are listed by title, except the license row when this
                // copy is licensed.
                if((r instanceof JSONObject) && "needs".equals(((JSONObject)r).get("group")) && !(licensed && "license".equals(((JSONObject)r).get("id"))))
                    v.addElement(String.valueOf(((JSONObject)r).get("title")));
            }
            // Each of these sections may carry its own needs list, listed as "where: what".
            for(String part : new String[] { "certificates", "letsencrypt" }) {
                Object c = (j instanceof JSONObject) ? ((JSONObject)j).get(part) : null;
                if((c instanceof JSONObject) && ((JSONObject)c).get("needs") instanceof JSONArray)
                    for(Object n : (JSONArray)((JSONObject)c).get("needs"))
                    if(n instanceof JSONObject) v.addElement(((JSONObject)n).get("where") + ": " + ((JSONObject)n).get("what"));
            }
        } catch(Exception e) { v.addElement("the newest report (" + best.getName() + ") does not read: " + e.getMessage()); }
        return v;
    }

    void estimate() {
        // Reset first, so a second check() does not add to the counts of the first.
        delta_files = 0; delta_bytes = 0;
        for(State.Rec r : st.files.values()) {
            File f = new File(r.src);
            // A file counts as changed when its size or time differs from the record; a file that
            // is gone from the source adds nothing.
            if(f.isFile() && (f.length() != r.src_size || f.lastModified() != r.src_time)) { delta_files++; delta_bytes += f.length(); }
        }
        // a file statistics database counts with its whole size
        String url = source.pref("stats_db_url").trim();
        // An embedded database (empty URL, or jdbc:derby: without "//") is counted whole, since it
        // cannot be compared file by file. The part before ";" is resolved against the source:
        // "jdbc:derby:stats/db;create=true" gives "stats/db".
        if((url.equals("") || url.startsWith("jdbc:derby:") && !url.startsWith("jdbc:derby://")) && source.map.get("stats") != null)
            delta_bytes += size(url.equals("") ? new File(source.map.get("stats"), "statsDB") : source.resolveFile(url.substring("jdbc:derby:".length()).split(";")[0]));
        // The AS2 spool is counted whole as well.
        if(source.map.get("as2v2") != null) delta_bytes += size(new File(source.map.get("as2v2"), "spool"));
        // Integer division: 80 MB in 400 files gives 15 + 2 + 2 + 60 = 79 s, while 30 MB alone
        // adds nothing beyond the 75 s base.
        estimate_secs = 15 + delta_bytes / (40 * 1048576) + delta_files / 200 + 60;
    }

    /**
     * Adds up the regular files under f, not following links; a walk that fails counts as 0.
     */
    static long size(File f) {
        if(!f.exists()) return 0;
        try(Stream<Path> s = Files.walk(f.toPath())) {
            return s.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).mapToLong(p -> p.toFile().length()).sum();
        } catch(Exception e) { return 0; }
    }

    /** -Dcrushmft.X[=V] switches of the old launcher; paths never carry over */
    public final Vector<String> skipped_switches = new Vector<>();

    /**
     * Rebuilds both lists on each call from the old launcher's -Dcrushmft properties.
     */
    Vector<String> switches() {
        Vector<String> v = new Vector<>();
        skipped_switches.clear();
        // Before check() there is no source, so nothing is carried.
        if(source == null) return v;
        for(String k : source.dprops.keySet()) {
            // Path properties are dropped here, without being listed as skipped.
            if(LegacySource.pathProp(k)) continue;
            // A key must be letters, digits, "_" or "." and its value free of whitespace, quotes
            // and shell characters: log.level=debug becomes -Dcrushmft.log.level=debug, while a
            // value "a b" puts -Dcrushmft.log.level in skipped_switches.
            String val = source.dprops.get(k);
            // the installed start script cannot carry a value a shell would read apart
            if(k.matches("[A-Za-z0-9_.]+") && !val.matches(".*[\\s\"'$`\\\\;&|<>].*"))
                v.addElement("-Dcrushmft." + k + "=" + val);
            else skipped_switches.addElement("-Dcrushmft." + k);
        }
        // The order follows the key order of dprops.
        return v;
    }

    /** The old server's memory in MB when it is more than this folder's own setting (at least 512),
     * else "" to keep that setting; a Windows % of the RAM is carried over as it is */
    String memoryFor() {
        // The old setting in MB, or 0 when unknown or unreadable.
        int legacy_mb = mb(source == null ? "" : source.memory);
        // On Windows a percentage is passed through untouched rather than turned into MB.
        if(source != null && source.memory.endsWith("%") && OsService.os().equals("windows")) return source.memory;
        // The current setting never counts as less than 512 MB.
        int now = 512;
        String os = OsService.os();
        // On Linux and the like the current setting is the first -Xmx in crushmft_init.sh; on
        // Windows and macOS it comes from the service control.
        if(!os.equals("windows") && !os.equals("mac")) {
            Matcher m = Pattern.compile("-Xmx(\\d+[kKmMgGtT]?)").matcher(OsService.text(new File(v27, "crushmft_init.sh")));
            if(m.find()) now = Math.max(now, mb(m.group(1)));
        } else now = Math.max(now, ServiceControl.memoryMb(new ServiceControl().memory(), 512));
        // Only a larger old setting is returned: an old 4g against a script with -Xmx2g gives
        // "4096"; an old 1024m against 2048 gives "".
        return legacy_mb > now ? "" + legacy_mb : "";
    }

    /**
     * Turns a Java memory setting into whole MB: "2g" gives 2048, "524288k" gives 512, "512m"
     * gives 512, and a bare byte count such as "1048576" gives 1.
     */
    static int mb(String v) {
        try {
            v = v.trim().toLowerCase();
            if(v.equals("")) return 0;
            // A percentage is handed to the service control's own conversion with 0 as its
            // fallback.
            if(v.endsWith("%")) return ServiceControl.memoryMb(v, 0);
            char u = v.charAt(v.length() - 1);
            // Any parse failure, such as "abc", gives 0, which never wins in memoryFor().
            long n = Long.parseLong(Character.isDigit(u) ? v : v.substring(0, v.length() - 1));
            if(u == 'g') n *= 1024; else if(u == 't') n *= 1048576; else if(u == 'k') n /= 1024; else if(Character.isDigit(u)) n /= 1048576;
            return (int)n;
        } catch(Exception e) { return 0; }
    }

    /** Runs the switch; the code: 0 switched and clean, 1 switched but worth reading, 2 refused
     * before anything was stopped, 3 went wrong: the old server was put back if it was touched */
    public int run() throws Exception {
        // Marks the start of the whole run, check and prompt included, for the total time in the
        // final message.
        long started = System.currentTimeMillis();
        // The privileges line is included here, since stopping and installing services needs them.
        boolean ok = check(true);
        // what waits in Needs you can be accepted at the prompt when nothing else stops the switch
        Item needs = null;
        // Finds the needs line only if it is the one blocking.
        for(Item i : items) if(i.id.equals("needs") && i.blocks) needs = i;
        // The prompt may waive Needs you only when yes was not given and nothing else blocks.
        boolean ask_needs = !ok && !o.yes && needs != null && !blockedBesides("needs");

        say("Switching from BraneVik to CrushMFT 27. The checklist:");
        // The waivable needs line gets its own label, so the reader sees it can be accepted at the
        // prompt.
        for(Item i : items) say("  " + ((i == needs && ask_needs) ? "[read first] " : i.blocks ? "[stops the switch] " : i.ok ? "[ok] " : "[!] ") + i.text);
        // Code 2 before anything was touched; the result JSON still holds the checklist.
        if(!ok && !ask_needs) return result("cutover", 2, "Not switched: an item of the checklist stops it. Nothing was changed.", 0);

        // With yes set there is no prompt; anything other than "yes" refuses with code 2.
        if(!o.yes && !ask(ask_needs ? "Read Needs you in the review (migration/report_<time>.html). Then: stop the old server now and switch? Type yes: "
                : "Stop the old server now and switch? Type yes: "))
            return result("cutover", 2, "Not switched: not confirmed. Nothing was changed.", 0);
        // The line is turned into an accepted one so the recorded checklist shows it was waived.
        if(ask_needs) { needs.ok = true; needs.blocks = false; needs.text = needs.text.replace(" to read first: ", ", read and accepted: "); }

        // a rehearsal still running in this folder is stopped first
        stopRehearsal();

        // The record keeps the old server and its ports, which back() and wayBack() use later to
        // undo the switch.
        JSONObject c = new JSONObject();
        c.put("started", Migration.stamp()); c.put("legacy", legacy.json()); c.put("ports", new JSONArray(ports));
        c.put("state", "stopping the old server");
        // Saved before anything is stopped, so an interrupted switch leaves a record that is not
        // "switched".
        st = State.load(v27); st.meta.put("cutover", c); st.save(reader);

        // t0 starts the interruption: from stopping the old server until the new one answers on
        // every port.
        long t0 = System.currentTimeMillis();
        // Only a found service or process is stopped; with kind "none" the port wait below still
        // has to pass.
        boolean stopped_legacy = !legacy.kind.equals("none");
        if(stopped_legacy) {
            say("Stopping the old server: " + legacy.words() + "…");
            String e = legacy.stop();
            if(e != null) return back("the old server did not stop: " + e, false, c, t0);
        }
        // Waits up to 180 s for the old ports to be free; failing goes back without the new server
        // started.
        if(!OsService.waitPorts(ports, true, 180, x -> say("  waiting for the old server's ports to be free: " + x)))
            return back("the old server's ports still answer after 3 minutes", false, c, t0);
        say("The old server stopped after " + (System.currentTimeMillis() - t0) / 1000 + " s.");

        say("Copying what changed since the copy, with the old server stopped (its statistics database and AS2 spool too)…");
        // The copy options are changed in place so the final copy knows the old server is stopped
        // and reports through the same progress consumer.
        Copier.Options co = o.copy; co.legacy_stopped = true; co.progress = o.progress;
        // Runs the same copy again into v27 with the old server stopped; its return code is
        // compared with the Migration constants below.
        int code = Migration.run(source.picked, v27, system, true, false, o.print, co);
        if(code == Migration.REFUSED) return back("the copy of what changed was refused: " + Migration.last_refusal, false, c, t0);
        if(code == Migration.FAILED) return back("the copy of what changed did not finish (its report lists why)", false, c, t0);
        // The check stored by that copy must still pass; a path pointing back into the old copy is
        // reason enough to go back.
        if(Migration.last != null && Migration.last.check != null && !Migration.last.check.passed())
            return back("after the copy a stored path points back into the old copy", false, c, t0);
        // Files the copy wrote as root are given to the folder's owner before the service may
        // start under that owner.
        owners();

        // the DMZ ports are paired before CrushMFT starts: a failed pairing goes back with nothing started
        if(!dmzs.isEmpty()) {
            // Carries the name-to-code map of check(), "" included, to the engine.
            JSONObject codes = new JSONObject(); codes.putAll(dmzs);
            say("Pairing the DMZ port(s) " + String.join(", ", dmzs.keySet()) + " with their DMZ…");
            Engine.Run pr = Engine.run(v27, "dmz_pair", codes.toJSONString());
            // The answer must have ok true and a "paired" object with one entry per port; anything
            // else goes back before the new server starts.
            Object res = pr.answer.get("paired");
            if(!Boolean.TRUE.equals(pr.answer.get("ok")) || !(res instanceof JSONObject))
                return back("the DMZ ports could not be paired: " + pr.answer.get("error"), false, c, t0);
            // One error on any port is enough to go back, even if other ports paired.
            for(Object k : ((JSONObject)res).keySet()) {
                JSONObject r = (JSONObject)((JSONObject)res).get(k);
                if(r.get("error") != null) return back("the DMZ port " + k + " was not paired: " + r.get("error"), false, c, t0);
                say("  " + k + ": paired with the DMZ " + r.get("name") + " (fingerprint " + r.get("fingerprint") + ").");
            }
            // Run again because the pairing may have written files as root as well.
            owners();
        }

        // Computed again rather than taken from the check, since the final copy may have changed
        // the folder's files.
        String mem = memoryFor();
        say("Starting CrushMFT's service" + (mem.equals("") ? "" : " with " + mem + (mem.endsWith("%") ? "" : " MB")) + "…");
        // A failed start goes back with v27_started true, so back() also stops the new service and
        // sets it to start by hand.
        String e = startV27(mem);
        if(e != null) return back("CrushMFT's service did not start: " + e, true, c, t0);
        long v27_start = System.currentTimeMillis();
        String gone = waitV27();
        // The message gets the install output and the tail of a log written since 2 s before the
        // start.
        if(gone != null) return back(gone + (install_out.equals("") ? "" : " The install said: " + install_out) + " " + logTail(v27_start - 2000), true, c, t0);
        // t1 ends the interruption once every old port answers again.
        long t1 = System.currentTimeMillis();
        say("CrushMFT answers on " + String.join(", ", ports) + ".");

        // Waiting for the DMZ ports only adds words; a DMZ that does not answer does not make the
        // switch go back.
        String dmz_words = "";
        if(!dmzs.isEmpty()) {
            java.util.Vector<String> dp = new java.util.Vector<>();
            for(String name : dmzs.keySet()) {
                String host = "";
                // The host is the ip of the DMZ entry with this name in the old prefs; with more
                // than one match the last one counts.
                for(Object x : Inventory.vec(source.prefs.get("server_list")))
                    if((x instanceof Properties) && ((Properties)x).getProperty("server_item_name", "").equals(name)) host = ((Properties)x).getProperty("ip", "");
                // the DMZ's own ports come from its own prefs file
                try {
                    // Reads prefs_<name>.XML from the crushmft.prefs folder, or from v27 when that
                    // property is unset; its non-DMZ ports, joined with the host, are the ports
                    // the DMZ itself serves. A file that is missing or does not read adds no
                    // ports.
                    Properties dpf = (Properties)Common.readXMLObject(new ByteArrayInputStream(Files.readAllBytes(new File(System.getProperty("crushmft.prefs", v27.getPath() + "/"), "prefs_" + name + ".XML").toPath())));
                    for(Object x : Inventory.vec(dpf.get("server_list")))
                        if((x instanceof Properties) && ((Properties)x).getProperty("serverType", "").toUpperCase().indexOf("DMZ") < 0) dp.add(host + ":" + ((Properties)x).getProperty("port", ""));
                } catch(Exception e2) { }
            }
            if(!dp.isEmpty()) {
                // Waits up to 180 s for the DMZ ports to answer.
                boolean up = OsService.waitPorts(dp, false, 180, x -> say("  waiting for the DMZ's ports: " + x));
                dmz_words = up ? " The DMZ's ports answer (" + String.join(", ", dp) + ")."
                    : " The DMZ's ports did not all answer within 3 minutes (" + String.join(", ", dp) + "): look at the DMZ link on the Cluster page.";
                say(dmz_words.trim());
            }
        }

        // A non-empty warn turns the result code into 1.
        String warn = "";
        // Only a real service can be set to start by hand; a process or nothing found is left
        // alone.
        if(o.legacy_manual && !legacy.kind.equals("none") && !legacy.kind.equals("process")) {
            e = legacy.setManual();
            if(e != null) warn = " The old service could not be set to start by hand (" + e + "): do it yourself, or a reboot starts it on the same ports.";
            else say("The old service starts by hand only now: a reboot does not bring it back.");
        }

        // Loaded fresh because the final copy ran in between.
        st = State.load(v27);
        // interruption_ms is t1 - t0, for example a stop at t0 and all ports answering 95 s later
        // records 95000.
        c.put("state", "switched"); c.put("done", Migration.stamp()); c.put("interruption_ms", t1 - t0);
        c.put("legacy", legacy.json()); c.put("v27", v27Service().json());
        st.meta.put("cutover", c); st.save(reader);
        // Replication settings of the old server are only reported, not changed.
        String peers = source.pref("replicate_session_host_port").trim();
        if(!peers.equals("")) dmz_words += " This server replicated with " + peers + " and goes on doing so the old way (address and shared secret), with BraneVik 11 peers too: move each of them with its own run of the assistant, then join them into a cluster on the Cluster page.";
        String msg = "Switched in " + (System.currentTimeMillis() - started) / 1000 + " s; the interruption was " + (t1 - t0) / 1000 + " s (the estimate was "
            + estimate_secs + " s). CrushMFT now runs as " + v27Service().words() + ". The statistics import runs in the background." + dmz_words + warn
            + " The way back: -migrate --way-back, or the Migrate tab" + (dmzs.isEmpty() ? "" : "; on each DMZ machine, --dmz-switch-back") + ".";
        say(msg);
        // 0 unless the old service could not be set to start by hand, then 1.
        return result("cutover", warn.equals("") ? 0 : 1, msg, t1 - t0);
    }

    /**
     * Undoes what run() did so far and always returns 3; v27_started tells whether the new service
     * has to be stopped first.
     */
    int back(String why, boolean v27_started, JSONObject c, long t0) {
        why = why.trim();
        while(why.endsWith(".")) why = why.substring(0, why.length() - 1);
        say("The switch stops here: " + why + ". Putting the old server back…");
        // The new service is stopped and set to start by hand, and up to 120 s pass for the ports
        // to be free before the old one starts.
        if(v27_started) { OsService me = v27Service(); me.stop(); me.setManual(); OsService.waitPorts(ports, true, 120, null); }
        // With kind "none" the old server was not running before and is not started now.
        String e = legacy.kind.equals("none") ? null : legacy.start();
        // Waits up to 300 s for the old ports to answer; with kind "none" this counts as up at
        // once.
        boolean up = legacy.kind.equals("none") || OsService.waitPorts(ports, false, 300, x -> say("  waiting for the old server: " + x));
        long t = System.currentTimeMillis() - t0;
        try {
            // A failed save is ignored so the old server's state still reaches the message and the
            // result file.
            st = State.load(v27); c.put("state", "went back"); c.put("why", why);
            st.meta.put("cutover", c); st.save(reader);
        } catch(Exception e2) { }
        String msg = "Not switched: " + why + ". " + (legacy.kind.equals("none")
            ? "The old server was not running before."
            : up ? "The old server runs again (" + t / 1000 + " s without it)." : "The old server did not answer again" + (e == null ? "" : " (" + e + ")") + ": start it yourself.");
        say(msg);
        return result("cutover", 3, msg, t);
    }

    /**
     * Output of the Linux script install, flattened to one line and capped at 600 characters;
     * stays "" on Windows and macOS.
     */
    String install_out = "";

    /** Waits for CrushMFT to answer on every legacy port; gives up after
     * crushmft.migration.start_wait_secs (300 s by default), or on Linux when the process ended */
    String waitV27() throws InterruptedException {
        // The wait comes from a system property and is 300 s when it is unset.
        int wait = Integer.getInteger("crushmft.migration.start_wait_secs", 300);
        // The multiplication is done in long so a large wait does not overflow int.
        long begin = System.currentTimeMillis(), end = begin + wait * 1000L;
        long last_say = 0;
        boolean unix = !OsService.os().equals("windows") && !OsService.os().equals("mac");
        while(true) {
            java.util.Vector<String> a = OsService.answering(ports);
            // Done only when every port answers; some but not all keeps waiting.
            if(a.size() == ports.size()) return null;
            long now = System.currentTimeMillis();
            if(now > end) return "CrushMFT did not answer on all of " + String.join(", ", ports) + " within " + wait + " s.";
            // on Linux, a server process that is gone 20 s after the start has ended
            if(unix && now - begin > 20000 && OsService.process(v27, null).kind.equals("none")) return "CrushMFT's server is not running (it ended after its start).";
            // A status line at most every 5 s, while the ports are polled once a second.
            if(now - last_say > 5000) { say("  waiting for CrushMFT on the ports: answering " + a.size() + " of " + ports.size() + " (" + (end - now) / 1000 + " s left)"); last_say = now; }
            Thread.sleep(1000);
        }
    }

    /** Starts CrushMFT's service, installing it for this folder first if it is not there yet */
    String startV27(String memory) throws Exception {
        // An installed service is reused; only a missing one is installed.
        OsService me = v27Service();
        if(!me.kind.equals("none")) {
            // an installed service still gets this folder's start script set with the memory and
            // the old server's launch switches
            if(scriptSet()) prepareScript(new File(v27, "crushmft_init.sh"), memory, switches());
            // the service is set to start at boot
            if(!me.start_before.equals("auto")) {
                // Sets start_before to "auto" with made_manual on, then restore() applies it; the
                // same two fields wayBack() relies on when giving the old service its start at
                // boot back. A failure here is reported but does not stop the start.
                me.made_manual = true; me.start_before = "auto"; String e = me.restore();
                if(e != null) say("  CrushMFT's service could not be set to start at boot: " + e);
            }
            // Returns the start's error text, or null when it started.
            return me.start();
        }
        String os = OsService.os();
        java.util.Vector<String> sw = switches();
        if(os.equals("windows") || os.equals("mac")) {
            ServiceControl svc = new ServiceControl();
            String why = svc.cannotInstall();
            // A reason the service control cannot install is returned as the error, so run() goes
            // back.
            if(why != null) return why;
            // On macOS outside an app bundle the options cannot be planted, and the message says
            // so.
            if(!sw.isEmpty()) say("  Java options added: " + String.join(" ", sw) + (os.equals("mac") && !svc.macApp() ? " (this folder's start script has no options file: add them to it yourself)" : "."));
            return svc.install(memory, String.join(" ", sw), start_args == null ? "" : start_args);
        }
        // elsewhere the folder's init script is set up and installed
        File script = new File(v27, "crushmft_init.sh");
        // Off Windows and macOS the folder's own init script is required.
        if(!script.isFile()) return "there is no crushmft_init.sh in " + v27;
        prepareScript(script, memory, sw);
        // The script is run through /bin/sh with "install".
        OsService.Result r = OsService.runner.run("/bin/sh", script.getPath(), "install");
        // Line breaks become " / "; only the last 600 characters are kept, with "…" in front.
        install_out = r.out.trim().replaceAll("\\s*\\n\\s*", " / ");
        if(install_out.length() > 600) install_out = "…" + install_out.substring(install_out.length() - 600);
        // exit code 3 of the install counts as installed too
        return (r.code == 0 || r.code == 3) ? null : install_out;
    }

    /** Whether the start script of this folder serves (Linux init script; Windows and macOS plant
     * their own configuration instead) */
    boolean scriptSet() {
        // False on Windows and macOS, and wherever the folder has no crushmft_init.sh.
        String os = OsService.os();
        return !os.equals("windows") && !os.equals("mac") && new File(v27, "crushmft_init.sh").isFile();
    }

    /** Points the folder's start script at this folder (CRUSH_DIR), at the memory (-Xmx), at the
     * start arguments and at the old launch switches; a line not found is left as it is */
    void prepareScript(File script, String memory, java.util.Vector<String> switches) throws Exception {
        // Each edit below works on the text n and is compared with the original t at the end.
        String t = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
        // this server serves its own folder
        String n = t.replaceFirst("(?m)^CRUSH_DIR=.*$", Matcher.quoteReplacement("CRUSH_DIR=\"" + v27.getPath() + "/\""));
        // Swaps the first -Xmx inside the JAVA_OPTS line for the memory in MB: JAVA_OPTS="-server
        // -Xmx2g" with "4096" becomes JAVA_OPTS="-server -Xmx4096m". With no -Xmx there, nothing
        // changes.
        if(!memory.equals("")) n = n.replaceFirst("(?m)^(JAVA_OPTS=\"[^\"\\n]*?)-Xmx\\d+[kKmMgGtT]?", "$1-Xmx" + memory + "m");
        // the script's start arguments without -d and without -dmz and its value, then start_args
        if(start_args != null) {
            // Only a double-quoted START_ARGS on one line is rewritten.
            Matcher sa = Pattern.compile("(?m)^START_ARGS=\"([^\"\\n]*)\"").matcher(n);
            if(sa.find()) {
                // Drops -d and empty words, and -dmz with the word after it, then appends
                // start_args: "-d -dmz 9000 -x" with "-y" gives "-x -y".
                String[] w = sa.group(1).trim().split("\\s+");
                StringBuilder b = new StringBuilder();
                for(int x = 0; x < w.length; x++) {
                    if(w[x].equals("-d") || w[x].equals("")) continue;
                    if(w[x].equalsIgnoreCase("-dmz")) { x++; continue; }
                    b.append(w[x]).append(' ');
                }
                b.append(start_args);
                // Only the text inside the quotes is replaced.
                n = n.substring(0, sa.start(1)) + b + n.substring(sa.end(1));
            }
        }
        // the old server's launch switches not on the options line yet are appended to it
        Matcher opts = Pattern.compile("(?m)^JAVA_OPTS=\"([^\"\\n]*)\"").matcher(n);
        if(opts.find()) {
            String have = opts.group(1), add = "";
            // A switch is added only when no word on the line starts with its key and "=":
            // -Dcrushmft.a=2 is not added next to an existing -Dcrushmft.a=1.
            for(String sw : switches) if((" " + have + " ").indexOf(" " + sw.substring(0, sw.indexOf('=') + 1)) < 0) add += " " + sw;
            // Appended at the end, inside the closing quote.
            if(!add.equals("")) n = n.substring(0, opts.end(1)) + add + n.substring(opts.end(1));
        }
        // An unchanged script is not written, so its time and attributes stay as they were.
        if(n.equals(t)) return;
        // the start script keeps its mode and owner
        PosixFileAttributeView view = Files.getFileAttributeView(script.toPath(), PosixFileAttributeView.class);
        // Permissions and owner are read before the write so they can be put back.
        PosixFileAttributes before = view == null ? null : view.readAttributes();
        reader.write(script, n.getBytes(StandardCharsets.UTF_8));
        if(before != null) {
            PosixFileAttributeView after = Files.getFileAttributeView(script.toPath(), PosixFileAttributeView.class);
            after.setPermissions(before.permissions());
            // A failed change of owner or group is ignored; the permissions are already restored.
            try { after.setOwner(before.owner()); after.setGroup(before.group()); } catch(Exception e) { }
        } else script.setExecutable(true, false);
        say("  crushmft_init.sh: CRUSH_DIR is this folder" + (memory.equals("") ? "" : ", memory " + memory + " MB")
            + (switches.isEmpty() ? "" : ", Java options " + String.join(" ", switches))
            + (start_args == null ? "" : ", started with " + start_args) + ".");
    }

    /** Files owned by root in this folder are given to the folder's owner (only when running
     * privileged, the folder is not root's own, and not on Windows or off a POSIX file system) */
    void owners() {
        // Windows has no POSIX owners to fix.
        if(OsService.os().equals("windows")) return;
        try {
            PosixFileAttributeView top = Files.getFileAttributeView(v27.toPath(), PosixFileAttributeView.class);
            // A file system without POSIX attributes is left alone.
            if(top == null) return;
            UserPrincipal owner = top.readAttributes().owner();
            GroupPrincipal group = top.readAttributes().group();
            // Nothing to hand over when the folder itself belongs to root, and without privileges
            // the owner could not be changed anyway.
            if(owner.getName().equals("root") || !OsService.privileged()) return;
            // A one-element array, since the lambda cannot change a local counter.
            long[] n = { 0 };
            try(Stream<Path> s = Files.walk(v27.toPath())) { s.forEach(p -> {
                try {
                    // Links are not followed, so a link to something outside the folder is not
                    // changed; a file that fails is skipped.
                    PosixFileAttributeView v = Files.getFileAttributeView(p, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                    if(!v.readAttributes().owner().getName().equals("root")) return;
                    v.setOwner(owner); v.setGroup(group); n[0]++;
                } catch(Exception e) { }
            }); }
            // The count is reported only when some file changed owner.
            if(n[0] > 0) say("  " + n[0] + " file(s) written as root given to " + owner.getName() + ", the owner of this folder.");
        } catch(Exception e) { say("  The owner of the files written here was not changed: " + e); }
    }

    /** Ends the rehearsal, when one is running, through the stop file crushmft_quit */
    void stopRehearsal() {
        // Without a pid file there is no rehearsal to stop.
        File pf = new File(v27, "migration/rehearsal.pid");
        if(!pf.isFile()) return;
        try {
            long pid = Long.parseLong(new String(Files.readAllBytes(pf.toPath()), StandardCharsets.UTF_8).trim());
            ProcessHandle h = ProcessHandle.of(pid).orElse(null);
            // A pid that no longer names a live process means the rehearsal has already ended.
            if(h == null || !h.isAlive()) return;
            say("Stopping the rehearsal (process " + pid + ")…");
            File quit = new File(v27, "crushmft_quit");
            // The empty stop file asks the rehearsal to quit by itself.
            reader.write(quit, new byte[0]);
            // Up to 120 waits of 500 ms, so 60 s, before the process is destroyed.
            for(int x = 0; x < 120 && h.isAlive(); x++) Thread.sleep(500);
            if(h.isAlive()) h.destroy();
            quit.delete();   // a stop file left behind would stop the next start
        } catch(Exception e) { say("  The rehearsal was not stopped: " + e); }
    }

    /** The last lines of the freshest server log, only when it is newer than the start */
    String logTail(long since) {
        // The first of three log names that exists is used.
        File f = new File(v27, "logs/server.log");
        if(!f.isFile()) f = new File(v27, "CrushMFT.log");
        if(!f.isFile()) f = new File(v27, "BraneVik.log");
        // the console output is taken instead when it is newer
        File nohup = new File(v27, "logs/nohup.out");
        if(!nohup.isFile()) nohup = new File(v27, "nohup.out");
        // nohup.out wins when there is no log or it is newer than the log.
        if(nohup.isFile() && (!f.isFile() || nohup.lastModified() > f.lastModified())) f = nohup;
        // A log older than since belongs to an earlier run and gives "".
        if(f.isFile() && f.lastModified() >= since) try {
            String[] lines = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim().split("\r?\n");
            StringBuilder b = new StringBuilder();
            // The last six lines at most, joined by " / ".
            for(int x = Math.max(0, lines.length - 6); x < lines.length; x++) b.append(b.length() == 0 ? "" : " / ").append(lines[x].trim());
            // Capped at the last 800 characters, with "…" in front.
            String t = b.length() > 800 ? "…" + b.substring(b.length() - 800) : b.toString();
            return "The end of " + f.getName() + ": " + t;
        } catch(Exception e) { return "Its log does not read: " + e.getMessage(); }
        return "";
    }

    /**
     * True only for "yes" in any case and with spaces around it; end of input or a read error
     * counts as no.
     */
    boolean ask(String q) {
        try {
            System.out.print(q); System.out.flush();
            // A fresh reader is made for each question.
            String a = new BufferedReader(new InputStreamReader(System.in)).readLine();
            return a != null && a.trim().equalsIgnoreCase("yes");
        } catch(Exception e) { return false; }
    }

    /**
     * Writes the outcome and the checklist to migration/cutover_result.json, then returns code so
     * callers can return it directly; a failed write is ignored. The file is overwritten on each
     * call, way back included.
     */
    @SuppressWarnings("unchecked")
    int result(String action, int code, String message, long interruption) {
        try {
            JSONObject r = new JSONObject();
            r.put("action", action); r.put("code", (long)code); r.put("message", message);
            r.put("interruption_ms", interruption); r.put("at", Migration.stamp());
            r.put("items", itemsJson());
            reader.write(new File(v27, "migration/cutover_result.json"), r.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch(Exception e) { }
        return code;
    }

    /** Puts the old server back: CrushMFT stops and its service is set to start by hand, the old
     * service gets its start at boot back and starts again. What CrushMFT recorded meanwhile (new
     * users, shares) is not carried back */
    public int wayBack() throws Exception {
        // Works from the stored cutover record, not from a new check.
        st = State.load(v27);
        Object co = st.meta.get("cutover");
        // Only a record in the "switched" state can be undone; anything else returns 2.
        if(!(co instanceof JSONObject) || !"switched".equals(((JSONObject)co).get("state"))) {
            say("This folder has no switch to go back from.");
            return result("way_back", 2, "This folder has no switch to go back from.", 0);
        }
        JSONObject c = (JSONObject)co;
        // Privileges are checked before the prompt, so nothing is asked that could not be carried
        // out.
        if(!OsService.privileged()) {
            say("Going back stops and starts services: run it as root (sudo) or from an administrator's command prompt.");
            return result("way_back", 2, "Going back needs root or an administrator.", 0);
        }
        // The old service and ports come from what run() stored when it switched.
        legacy = OsService.of(c.get("legacy"));
        ports = new java.util.Vector<>();
        if(c.get("ports") instanceof JSONArray) for(Object p : (JSONArray)c.get("ports")) ports.addElement(String.valueOf(p));

        // Without yes, anything but "yes" returns 2 with nothing changed.
        if(!o.yes && !ask("Stop CrushMFT and start the old server again (" + legacy.words() + ")? Type yes: "))
            return result("way_back", 2, "Not confirmed: nothing was changed.", 0);

        long t0 = System.currentTimeMillis();
        OsService me = v27Service();
        say("Stopping CrushMFT (" + me.words() + ")…");
        // An error stopping the new service is only reported; the port wait below decides.
        String e = me.stop(); if(e != null) say("  " + e);
        // a stopped installed service must not start CrushMFT on the same ports at next boot
        e = me.setManual(); if(e != null) say("  CrushMFT's service could not be set to start by hand: " + e);
        // Returns 3 with the old server not started when the new one's ports are still busy after
        // 180 s.
        if(!OsService.waitPorts(ports, true, 180, x -> say("  waiting for CrushMFT's ports to be free: " + x)))
            return result("way_back", 3, "CrushMFT's ports still answer after 3 minutes: the old server was not started.", 0);

        String msg;
        // A process, or nothing found at the switch, cannot be restarted through the OS, so only a
        // message is given.
        if(legacy.kind.equals("none"))
            msg = "CrushMFT stopped. The old server was not running when the switch began: start it yourself.";
        else if(legacy.kind.equals("process"))
            msg = "CrushMFT stopped. The old server was started by hand before the switch: start it again the way you did then.";
        else {
            // Gives the old service its start at boot back before starting it; a failure is only
            // reported.
            e = legacy.restore();
            if(e != null) say("  The old service's start at boot was not put back: " + e);
            String e2 = legacy.start();
            // Waits up to 300 s for the old ports to answer.
            boolean up = OsService.waitPorts(ports, false, 300, x -> say("  waiting for the old server: " + x));
            msg = up ? "The old server runs again (" + legacy.words() + ") after " + (System.currentTimeMillis() - t0) / 1000 + " s."
                : "The old server did not answer" + (e2 == null ? "" : " (" + e2 + ")") + ": start it yourself.";
        }
        msg += " What CrushMFT alone recorded since the switch (new users, shares, job runs) is not moved back; files users uploaded are in the folders both servers use.";
        // each DMZ of the old server has to be switched back on its own machine
        boolean had_dmz = false;
        // Any DMZ entry in the old prefs counts here, enabled or not; a source that no longer
        // reads means no DMZ note.
        try {
            LegacySource ls = LegacySource.find(new File(st.source()), v27, reader);
            for(Object x : Inventory.vec(ls.prefs.get("server_list")))
                if((x instanceof Properties) && ((Properties)x).getProperty("serverType", "").toUpperCase().indexOf("DMZ") >= 0) had_dmz = true;
        } catch(Exception e2) { }
        if(had_dmz) msg += " On each DMZ machine, run -migrate <its BraneVik 11 folder> --dmz-switch-back: the BraneVik 11 DMZ links to this server again.";
        // The new state is not "switched", so a later check() does not refuse a new switch because
        // of this record.
        c.put("state", "went back by hand"); c.put("way_back", Migration.stamp()); c.put("legacy", legacy.json());
        st.meta.put("cutover", c); st.save(reader);
        say(msg);
        // Returns 0 once CrushMFT's ports are free, even when the old server did not answer again;
        // the message says so.
        return result("way_back", 0, msg, 0);
    }
}
