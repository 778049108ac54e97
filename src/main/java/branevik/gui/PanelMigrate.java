package branevik.gui;

import com.branevik.client.WebWindow;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.migrate.Copier;
import branevik.migrate.Cutover;
import branevik.migrate.DmzSwitch;
import branevik.migrate.LegacyReader;
import branevik.migrate.LegacySource;
import branevik.migrate.Migration;
import branevik.migrate.OsService;
import branevik.migrate.State;
import branevik.migrate.TlsProof;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** The control panel's migration commands: reading and copying an old BraneVik server, the
* rehearsal, and the switch, which runs as a second -migrate process whose progress and
* result files the panel reads back. */
public class PanelMigrate {
    /** The rehearsal process this panel started, and when. */
    static volatile Process rehearsal = null;
    static volatile long rehearsal_started = 0;

    /* ---------------- command ---------------- */

    static File home() {
        return LegacyReader.canon(new File(System.getProperty("crushmft.home", "./")));
    }

    /** Whether the OS-facing steps run against the real system; crushmft.migration.system=false turns them off. */
    static boolean system() { return !"false".equals(System.getProperty("crushmft.migration.system")); }

    static String str(JSONObject a, String k) {
        Object o = a == null ? null : a.get(k);
        // A null object or a missing key reads as "", so callers can compare without null checks.
        return o == null ? "" : o.toString();
    }

    /** Runs one migrate_* command from the panel; a request it refuses throws a PanelError. */
    static JSONObject api(ControlPanel cp, String command, JSONObject a) throws Exception {
        if(command.equals("migrate_state"))
            return state();
        if(command.equals("migrate_scan") || command.equals("migrate_copy")) {
            /* The path is the old copy's folder, typed or chosen on the card. */
            File picked = checkFolder(str(a, "path"));
            boolean copy = command.equals("migrate_copy");
            // The DMZ test comes before the rehearsal test, so a DMZ folder gets the DMZ answer
            // even while a rehearsal runs.
            if(isDmz(picked)) {
                /* A DMZ holds nothing to copy: it is switched, not moved. */
                if(copy)
                    throw new PanelHttp.PanelError("dmz", "This old copy runs as a DMZ: it holds nothing to copy. Switch it from the DMZ card.");
                /* A folder that holds a server's copy does not look at a DMZ: a DMZ is switched
                * from a CrushMFT folder of its own. */
                if(State.load(home()).exists())
                    throw new PanelHttp.PanelError("dmz", picked.getPath() + " runs as a DMZ. A DMZ is switched from a CrushMFT folder of its own, and this one holds a server's copy: unpack CrushMFT into a new folder and open its control panel.");
                return dmzCheck(cp, command, picked);
            }
            // Only copying is refused during a rehearsal; a scan only reads and may run alongside
            // it.
            if(copy && rehearsalRunning())
                throw new PanelHttp.PanelError("busy", "Stop the rehearsal first: it runs on the copy.");
            Copier.Options opts = new Copier.Options();
            // matches needs the whole string, so only exactly "safe" or "all" is passed on;
            // anything else, missing included, becomes "none".
            opts.convert_rbac = str(a, "convert_rbac").matches("safe|all") ? str(a, "convert_rbac") : "none";
            opts.allow_unsigned_drivers = "true".equals(str(a, "allow_unsigned_drivers"));
            opts.legacy_stopped = "true".equals(str(a, "legacy_stopped"));
            return cp.startJob(command, (copy ? "Copying from " : "Reading ") + picked.getPath(), j -> {
                opts.progress = line -> j.text = (copy ? "Copying: " : "Reading: ") + line;
                int exit = Migration.run(picked, home(), system(), copy, false, false, opts);
                /* Exit code 2 is a refusal: the engine's own message, shown as it stands. */
                if(exit == Migration.REFUSED)
                    return Migration.last_refusal;
                if(Migration.last != null)
                    j.data.put("summary", Migration.last.panelSummary());
                j.data.put("code", (long)exit);
                if(exit == Migration.FAILED)
                    return "Some steps did not finish: the report lists them.";
                j.message = copy ? "Copied. The report is in the migration folder." : "The old copy was read; nothing was copied or changed.";
                return null;
            });
        }
        if(command.equals("migrate_switch_check")) {
            /* The Cutover's own check of the switch, reported on the card. */
            return cp.startJob(command, "Checking the switch", j -> {
                Cutover.Options co = new Cutover.Options();
                co.print = false;
                // An absent legacy_manual means true; only "false" keeps the old server's
                // automatic start.
                co.legacy_manual = !"false".equals(str(a, "legacy_manual"));
                co.dmz_codes.putAll(codes(a));
                Cutover c = new Cutover(null, home(), system(), co);
                c.check(false);
                j.data.put("dmz_ports", new JSONArray(c.dmzPorts()));
                j.data.put("items", c.itemsJson());
                j.data.put("estimate_secs", c.estimate_secs);
                j.data.put("privileged", OsService.privileged());
                j.data.put("blocked", blockedBesidesNeeds(c));
                return null;
            });
        }

        if(command.equals("migrate_cutover") || command.equals("migrate_way_back")) {
            boolean back = command.equals("migrate_way_back");
            boolean has_copy = State.load(home()).exists();
            /* Both the switch and the way back need this folder's copy of the old server. */
            if(!has_copy)
                throw new PanelHttp.PanelError("no_copy", "Copy the old server first.");
            List<String> args = new ArrayList<>(Arrays.asList("-migrate", back ? "--way-back" : "--cutover", "--yes"));
            /* legacy_manual=false keeps the old server's automatic start. */
            if(!back && "false".equals(str(a, "legacy_manual")))
                args.add("--keep-legacy-auto");
            /* Each old DMZ's pairing code rides along as its own argument. */
            if(!back)
                for(Map.Entry<String, String> e : codes(a).entrySet())
                    args.add("--dmz-code=" + e.getKey() + "=" + e.getValue());
            if(!system())
                args.add("--no-system");
            /* The switch ends the rehearsal: forget its process once the switch has run. */
            Runnable ended = back ? null : () -> rehearsal = null;
            return cp.startJob(command, back ? "Going back to the old server" : "Switching to CrushMFT", j -> elevatedRun(j, args, "cutover", back ? "Going back: " : "Switching: ", back ? "go back to the old BraneVik server" : "switch from the old BraneVik server to CrushMFT", ended));
        }

        if(command.equals("migrate_tls_proof")) {
            /* The engine's comparison of the old and new certificates. */
            return cp.startJob(command, "Comparing the certificates", j -> {
                JSONObject r = TlsProof.run(home(), line -> j.text = "Comparing: " + line.trim());
                j.data.put("proof", r);
                // Only a Boolean true passes; a missing or non-Boolean "passed" reports the words
                // as a failure.
                if(Boolean.TRUE.equals(r.get("passed")))
                    j.message = String.valueOf(r.get("words"));
                else
                    return String.valueOf(r.get("words"));   // the engine's own sentences, as they stand
                return null;
            });
        }

        if(command.equals("migrate_dmz_check")) {
            return dmzCheck(cp, command, checkFolder(str(a, "path")));
        }
        if(command.equals("migrate_dmz_switch") || command.equals("migrate_dmz_back")) {
            boolean back = command.equals("migrate_dmz_back");
            List<String> args = new ArrayList<>(Arrays.asList("-migrate"));
            if(!back) {
                File picked = checkFolder(str(a, "path"));
                if(!isDmz(picked))
                    throw new PanelHttp.PanelError("not_dmz", picked.getPath() + " does not run as a DMZ: copy and switch it as a server.");
                args.add(picked.getPath());
            }
            args.addAll(Arrays.asList(back ? "--dmz-switch-back" : "--dmz-switch", "--yes"));
            if(!back && "false".equals(str(a, "legacy_manual")))
                args.add("--keep-legacy-auto");
            if(!system())
                args.add("--no-system");
            return cp.startJob(command, back ? "Going back to the BraneVik 11 DMZ" : "Switching the DMZ to CrushMFT", j -> elevatedRun(j, args, "dmz", back ? "Going back: " : "Switching: ", back ? "go back to the old BraneVik DMZ" : "switch the old BraneVik DMZ to CrushMFT", null));
        }

        if(command.equals("migrate_dmz_new_code")) {
            return cp.startJob(command, "Asking CrushMFT's DMZ for a new pairing code", j -> {
                Cutover.Options co = new Cutover.Options();
                co.print = false;
                String e = new DmzSwitch(null, home(), system(), co).newCode();
                // newCode answers null on success, otherwise the words the job reports as its
                // error.
                if(e == null)
                    j.message = "CrushMFT's DMZ made a new pairing code.";
                return e;
            });
        }

        if(command.equals("migrate_rehearse_start")) return rehearseStart(cp);
        if(command.equals("migrate_rehearse_stop")) return rehearseStop(cp);

        if(command.equals("migrate_open")) {
            if(str(a, "what").equals("admin")) {
                /* Open the admin page on the rehearsal's first web port. */
                for(Object o : (JSONArray)state().get("ports")) {
                    JSONObject p = (JSONObject)o;
                    String legacy = p.get("legacy").toString().toUpperCase();
                    if(!legacy.startsWith("HTTP"))
                        continue;
                    // HTTPS is tested first because every HTTPS entry also starts with HTTP.
                    WebWindow.openUrl((legacy.startsWith("HTTPS") ? "https://" : "http://") + p.get("now") + "/WebInterface/admin/index.html");
                    return null;
                }
                throw new PanelHttp.PanelError("not_found", "The rehearsal has no web port.");
            }
            File f = str(a, "what").equals("report") ? newestReport() : new File(home(), "migration");
            if(f == null || !f.exists())
                throw new PanelHttp.PanelError("not_found", "There is no report yet.");
            WebWindow.openPath(f, false);
            return null;
        }
        throw new PanelHttp.PanelError("unknown", "Unknown command " + command + ".");
    }

    /** A path from the card: it must be a whole path, because a bare name would be looked for
    * in this program's own folder. */
    static File checkFolder(String path) throws PanelHttp.PanelError {
        // A blank or whitespace-only path is refused before any file is made from it.
        if(path.trim().equals(""))
            throw new PanelHttp.PanelError("path", "Type or choose the old copy's folder.");
        File f = new File(path.trim());
        if(!f.isAbsolute())
            throw new PanelHttp.PanelError("path", "Give the whole path of the old copy's folder.");
        /* A folder that is not an old server is refused now, in the engine's own words. */
        try { LegacySource.find(f, home(), new LegacyReader()); }
        catch(LegacySource.Refused e) { throw new PanelHttp.PanelError("refused", e.getMessage()); }
        // The refusal check runs on the path as typed; the canonical form is returned only after
        // it passes.
        return LegacyReader.canon(f);
    }

    /** Whether this is an old BraneVik DMZ's folder; false when it cannot be read. */
    static boolean isDmz(File picked) {
        // Any failure, a refused folder included, reads as not a DMZ, so such a folder goes on to
        // the server path.
        try { return LegacySource.find(picked, home(), new LegacyReader()).dmz; }
        catch(Exception e) { return false; }
    }

    /** Reads a DMZ's folder for the DMZ card, without switching it. */
    static JSONObject dmzCheck(ControlPanel cp, final String command, final File picked) throws Exception {
        return cp.startJob(command, "Reading " + picked.getPath(), j -> {
            Cutover.Options co = new Cutover.Options();
            co.print = false;
            j.data.put("dmz", new DmzSwitch(picked, home(), system(), co).look());
            return null;
        });
    }

    /** The newest .html report in the migration folder, or null. */
    static File newestReport() {
        File best = null;
        for(File f : LegacyReader.list(new File(home(), "migration"))) {
            if(!f.getName().endsWith(".html")) continue;
            // The newest report wins by modification time; on a tie the first one listed is kept.
            if(best == null || f.lastModified() > best.lastModified()) best = f;
        }
        return best;
    }

    /* ---------------- render ---------------- */

    /** Everything the migration card shows. */
    static JSONObject state() throws Exception {
        JSONObject o = new JSONObject();
        File home = home();
        State st = State.load(home);
        if(st.exists()) {
            o.put("source", st.source());
            o.put("source_version", String.valueOf(st.meta.get("source_version")));
            o.put("first_copy", String.valueOf(st.meta.get("first_copy")));
            o.put("last_copy", String.valueOf(st.meta.get("last_copy")));
        }
        o.put("in_use", (long)Copier.inUse(home).size());
        File report = newestReport();
        if(report != null)
            o.put("report", report.getName());
        o.put("rehearsal", rehearsalRunning());
        /* The rehearsal's ports, from the file it writes: one "old -> now" per line. */
        JSONArray ports = new JSONArray();
        File pf = new File(home, "migration/rehearsal_ports.txt");
        // The ports file is read only while a rehearsal runs, so a file left by a stopped one is
        // not shown. Lines starting with # or lacking " -> " are skipped.
        if(rehearsalRunning() && pf.isFile()) for(String l : new String(Files.readAllBytes(pf.toPath()), StandardCharsets.UTF_8).split("\n"))
            if(!l.startsWith("#") && l.indexOf(" -> ") >= 0) {
                JSONObject p = new JSONObject();
                p.put("legacy", l.substring(0, l.indexOf(" -> ")));
                // The + 4 skips the four characters of " -> ". For example, "HTTPS:443 -> 8443"
                // gives legacy "HTTPS:443" and now "8443".
                p.put("now", l.substring(l.indexOf(" -> ") + 4));
                ports.add(p);
            }
        o.put("ports", ports);
        o.put("candidates", candidates(home));
        if(st.exists() && st.meta.get("cutover") instanceof JSONObject) {
            JSONObject c = (JSONObject)st.meta.get("cutover");
            JSONObject x = new JSONObject();
            x.put("state", String.valueOf(c.get("state")));
            x.put("done", String.valueOf(c.get("done")));
            x.put("interruption_ms", c.get("interruption_ms"));
            /* Once switched, an old service that was made manual is shown as started by hand. */
            OsService l = OsService.of(c.get("legacy"));
            // This changes the copy shown on the card only, never the saved state.
            if(l.made_manual && "switched".equals(String.valueOf(c.get("state"))))
                l.start_before = "manual";
            x.put("legacy", l.words());
            // No v27 record shows as "", not as "null".
            x.put("v27", c.get("v27") == null ? "" : OsService.of(c.get("v27")).words());
            o.put("cutover", x);
        }
        File tp = new File(home, "migration/tls_proof.json");
        if(tp.isFile()) try {
            Object res = JSONValue.parseWithException(new String(Files.readAllBytes(tp.toPath()), StandardCharsets.UTF_8));
            if(res instanceof JSONObject)
                o.put("tls_proof", res);
        } catch(Exception e) {}
        File rf = new File(home, "migration/cutover_result.json");
        if(rf.isFile()) try {
            Object res = JSONValue.parseWithException(new String(Files.readAllBytes(rf.toPath()), StandardCharsets.UTF_8));
            if(res instanceof JSONObject)
                o.put("switch_result", res);
        } catch(Exception e) {}
        /* The DMZ card: this install's own DMZ record. */
        Cutover.Options quiet = new Cutover.Options();
        quiet.print = false;
        JSONObject dmz = new DmzSwitch(null, home, system(), quiet).record();
        if(dmz != null) o.put("dmz", dmz);
        File df = new File(home, "migration/dmz_result.json");
        if(df.isFile()) try {
            Object res = JSONValue.parseWithException(new String(Files.readAllBytes(df.toPath()), StandardCharsets.UTF_8));
            if(res instanceof JSONObject) o.put("dmz_result", res);
        } catch(Exception e) {}
        return o;
    }

    /** The DMZ pairing codes from the card, key -> code. Only keys without spaces, quotes or
    * '=' and codes of letters, digits and dashes are passed on, since they go onto a command line. */
    static LinkedHashMap<String, String> codes(JSONObject a) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        Object o = a == null ? null : a.get("dmz_codes");
        if(o instanceof JSONObject) for(Object k : ((JSONObject)o).keySet()) {
            String v = String.valueOf(((JSONObject)o).get(k)).trim();
            // These values go onto a command line, so a pair whose key has spaces, quotes or '=',
            // or whose code has anything but letters, digits and dashes, is dropped without a
            // word. Empty codes are dropped too.
            if(!v.equals("") && k.toString().matches("[^\\s\"'=]+") && v.matches("[A-Za-z0-9-]+"))
                m.put(k.toString(), v);
        }
        return m;
    }

    /** Whether any check item other than "needs" blocks the switch. */
    static boolean blockedBesidesNeeds(Cutover c) {
        // "needs" is left out here, so the result says whether anything else blocks the switch.
        for(Cutover.Item i : c.items) if(i.blocks && !i.id.equals("needs")) return true;
        return false;
    }

    /** Runs the second -migrate process, elevated where needed, showing its console's last line
    * as progress. The result file it writes is what the job reports; codes 0 and 1 are success. */
    static String elevatedRun(ControlPanel.Job j, List<String> args, String name, String doing, String what, Runnable ended) throws Exception {
        List<String> jvm = new ArrayList<>(Arrays.asList("-Djava.awt.headless=true", "-Dstdout.encoding=UTF-8", "-Dstderr.encoding=UTF-8"));
        // The unlicensed_ok property is passed to the second process only when it is set here.
        if(System.getProperty("crushmft.migration.unlicensed_ok") != null)
            jvm.add("-Dcrushmft.migration.unlicensed_ok=" + System.getProperty("crushmft.migration.unlicensed_ok"));
        List<String> cmd = ControlPanel.javaCommand(jvm, false, args.toArray(new String[0]));
        File console = new File(home(), "migration/" + name + "_console.txt");
        File result = new File(home(), "migration/" + name + "_result.json");
        final long started = System.currentTimeMillis();
        // This is a one-element array so the worker thread's lambda can hand its error back.
        final String[] err = {null};
        Thread t = new Thread(() -> {
            try { err[0] = runElevated(cmd, console, what); }
            catch(Exception e) { err[0] = String.valueOf(e.getMessage()); }
        }, "migration switch");
        t.start();
        // Progress is polled every 500 ms until the elevated run returns, whichever route it took.
        while(t.isAlive()) {
            String l = lastLine(console, started);
            if(!l.equals(""))
                j.text = doing + l;
            Thread.sleep(500);
        }
        // This runs once the second process has ended, whatever its outcome, so a switch that
        // failed also clears the remembered rehearsal.
        if(ended != null)
            ended.run();
        // The 2 s slack lets a result stamped just before the start still count, while a file left
        // by an earlier run is older and is ignored. Without this check a stale result would be
        // reported as this run's outcome.
        if(result.isFile() && result.lastModified() >= started - 2000) {
            JSONObject r = (JSONObject)JSONValue.parseWithException(new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8));
            j.data.put("result", r);
            // A missing or non-numeric code counts as 3, so a result file without one is reported
            // as a failure, never as a success.
            long code = r.get("code") instanceof Number ? ((Number)r.get("code")).longValue() : 3;
            if(code != 0 && code != 1)
                return String.valueOf(r.get("message"));  // a refusal or a failed switch
            j.message = String.valueOf(r.get("message"));
            return null;
        }
        /* No fresh result file: the second process did not get that far. */
        return err[0] != null ? err[0] : "The switch did not run: " + tail(console);
    }

    static String lastLine(File f, final long since) {
        // The same 2 s slack applies here: a console older than this run shows nothing, rather
        // than the last run's final line.
        if(!f.isFile() || f.lastModified() < since - 2000) return "";
        String t = tail(f);
        int i = t.lastIndexOf('\n');
        return (i >= 0 ? t.substring(i + 1) : t).trim();
    }

    /**
     * This is single-quote shell quoting: each ' inside becomes '\'' so the shell rejoins the
     * pieces. For example, it's becomes 'it'\''s'.
     */
    static String q(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    /** Runs the command as administrator: directly when already privileged, through a UAC prompt
    * on Windows, through macRoot on a Mac; elsewhere it answers with the command to run as root.
    * @return null if it ran, otherwise the words to show. */
    static String runElevated(List<String> cmd, File console, String what) throws Exception {
        console.getParentFile().mkdirs();
        String os = OsService.os();
        if(OsService.privileged()) {
            // When already privileged, the command runs in this folder with its output in the
            // console file that lastLine polls.
            Process p = new ProcessBuilder(cmd).directory(home()).redirectErrorStream(true).redirectOutput(console).start();
            p.waitFor();
            return null;
        }
        StringBuilder line = new StringBuilder();
        /* Windows: a temporary .cmd run through Start-Process -Verb RunAs. */
        if(os.equals("windows")) {
            for(String c : cmd)
                line.append(line.length() == 0 ? "" : " ").append('"').append(c.replace("\"", "\\\"")).append('"');
            File f = File.createTempFile("crushmft_switch", ".cmd");
            try {
                // cd /d also changes the drive. Output and errors go to the console file so
                // progress can be read back.
                Files.write(f.toPath(), ("@echo off\r\ncd /d \"" + home().getPath() + "\"\r\n" + line + " > \"" + console.getPath() + "\" 2>&1\r\n").getBytes(StandardCharsets.UTF_8));
                // The path sits inside a PowerShell single-quoted string, where a ' must be
                // doubled.
                Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command",
                    "Start-Process -FilePath cmd.exe -ArgumentList '/c \"\"" + f.getPath().replace("'", "''") + "\"\"' -Verb RunAs -Wait -WindowStyle Hidden")
                    .redirectErrorStream(true).start();
                // Output is drained before waitFor so the PowerShell process cannot stall on a
                // full pipe.
                p.getInputStream().readAllBytes();
                // Any nonzero exit from Start-Process is reported as a declined approval.
                return p.waitFor() == 0 ? null : "Windows' administrator approval was declined.";
            } finally { f.delete(); }
        }
        for(String c : cmd)
            line.append(line.length() == 0 ? "" : " ").append(q(c));
        String script = "cd " + q(home().getPath()) + " && " + line + " > " + q(console.getPath()) + " 2>&1\n";
        // On a Mac the script runs through macRoot, which returns null or the words to show.
        if(os.equals("mac"))
            return new ServiceControl().macRoot(script, what);
        /* Elsewhere: the exact command to run as root in a terminal. */
        return "Switching stops and starts services, which needs root. In a terminal, in " + home().getPath() + ": sudo sh crushmft_init.sh migrate " + cmd.subList(cmd.indexOf("-migrate") + 1, cmd.size()).stream().map(PanelMigrate::q).collect(Collectors.joining(" "));
    }

    /** Old servers in the neighbourhood the user has not pointed at — found, not chosen, and
    * read only far enough to be named. System folders are searched only when this machine is
    * the one being migrated; the whole disk is never walked. */
    static JSONArray candidates(File home) {
        List<File> places = new ArrayList<>();
        if(home.getParentFile() != null) places.addAll(Arrays.asList(LegacyReader.list(home.getParentFile())));
        if(system()) {
            String os = System.getProperty("os.name", "").toLowerCase();
            if(os.indexOf("mac") >= 0) places.addAll(Arrays.asList(LegacyReader.list(new File("/Applications"))));
            if(os.indexOf("win") >= 0) { places.addAll(Arrays.asList(LegacyReader.list(new File("C:\\Program Files"))));
                places.addAll(Arrays.asList(LegacyReader.list(new File("C:\\"))));}
        }
        JSONArray a = new JSONArray();
        Set<String> seen = new HashSet<>();
        for(File f : places) {
            if(!f.isDirectory()) continue;
            // The cheap name and marker-file tests run first, so LegacySource.find is reached only
            // for likely folders.
            if(!f.getName().toLowerCase().startsWith("branevik")) continue;
            if(!(new File(f, "prefs.XML").isFile() || new File(f, "BraneVik.jar").isFile() || new File(f, "BraneVik.app").isDirectory())) continue;
            try {
                LegacySource s = LegacySource.find(f, home, new LegacyReader());
                // Several places can lead to one data folder; it is named once, under its data
                // path.
                if(!seen.add(s.data.getPath())) continue;       // the same data folder found twice: list it once
                JSONObject c = new JSONObject();
                c.put("path", s.data.getPath());
                c.put("version", s.versionWords());
                c.put("layout", s.layout);
                c.put("dmz", s.dmz);
                if(s.dmz) c.put("dmz_port", DmzSwitch.port(s, new LegacyReader()));
                a.add(c);
            } catch(Exception e) {
                /* Not something to name. */
            }
        }
        return a;
    }

    /** The Try-it card's flag: whether a rehearsal of this install runs. */
    static boolean rehearsalRunning() { return rehearsalProcess() != null; }

    /** The rehearsal process: the one started here, or the one in rehearsal.pid if it is alive
     * and started no later than 5 s after that file was written. */
    static ProcessHandle rehearsalProcess() {
        Process p = rehearsal;
        if(p != null && p.isAlive())
            return p.toHandle();
        try {
            File pf = new File(home(), "migration/rehearsal.pid");
            if(!pf.isFile())
                return null;
            ProcessHandle h = ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pf.toPath()), StandardCharsets.UTF_8).trim())).orElse(null);
            if(h == null || !h.isAlive())
                return null;
            Instant began = h.info().startInstant().orElse(null);
            // A pid can be reused by an unrelated later process, so a live process that began more
            // than 5 s after the pid file was written is not taken for the rehearsal. When the
            // start time is unknown, the process is accepted.
            return began == null || began.toEpochMilli() <= pf.lastModified() + 5000 ? h : null;
        } catch(Exception e) {
            return null;
        }
    }

    /** Starts the CLI's rehearsal of the copy and waits up to two minutes for its ports file. */
    static JSONObject rehearseStart(ControlPanel cp) throws Exception {
        // A running rehearsal is refused before the copy and engine checks, so a second start
        // never replaces the remembered process.
        if(rehearsalRunning())
            throw new PanelHttp.PanelError("busy", "The rehearsal runs already.");
        if(!State.load(home()).exists())
            throw new PanelHttp.PanelError("no_copy", "Copy the old server first: the rehearsal runs on the copy.");
        // The temporary server and the rehearsal are both servers of this folder, so only one may
        // run.
        if(cp.engineAlive())
            throw new PanelHttp.PanelError("busy", "Stop the temporary server first: the rehearsal is a server of this folder too.");
        return cp.startJob("migrate_rehearse_start", "Starting the rehearsal", j -> {
            List<String> args = new ArrayList<>(Arrays.asList("-migrate", "--rehearse"));
            if(!system()) args.add("--no-system");
            List<String> cmd = ControlPanel.javaCommand(Arrays.asList("-Djava.awt.headless=true", "-Dstdout.encoding=UTF-8", "-Dstderr.encoding=UTF-8"), false, args.toArray(new String[0]));
            File console = new File(home(), "migration/rehearsal_console.txt");
            /* The rehearsal writes its ports file once its ports are open; remove the last one first. */
            File ports = new File(home(), "migration/rehearsal_ports.txt");
            // The ports file is deleted first; otherwise the wait below could accept the previous
            // run's file at once.
            ports.delete();
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(home()).redirectErrorStream(true).redirectOutput(console);
            // This is stored in the shared static field so state and stop see it while this job
            // still waits.
            rehearsal = pb.start();
            rehearsal_started = System.currentTimeMillis();
            // 240 polls at 500 ms each make up the two-minute wait; the progress text shows i/2 as
            // seconds.
            for(int i = 0; i < 240; i++) {
                if(!rehearsal.isAlive()) {
                    return "The rehearsal ended at once: " + tail(console);
                }
                /* Wait until the ports file has been still for three seconds. */
                if(ports.isFile() && ports.length() > 0 && System.currentTimeMillis() - ports.lastModified() > 3000) {
                    j.message = "The rehearsal runs. Its ports are listed in the Try it card.";
                    return null;
                }
                Thread.sleep(500);
                j.text = "Starting the rehearsal (" + i/2 + " s)";
            }
            // After two minutes the job ends without an error or a message. The process is left
            // running, and rehearsalRunning still sees it.
            return null;   // still starting
        });
    }

    static JSONObject rehearseStop(ControlPanel cp) throws Exception {
        ProcessHandle h = rehearsalProcess();
        if(h == null)
            throw new PanelHttp.PanelError("not_running", "No rehearsal runs.");
        return cp.startJob("migrate_rehearse_stop", "Stopping the rehearsal", j -> {
            /* The crushmft_quit file asks the rehearsal to stop; after 20 s it is destroyed. */
            File quit = new File(home(), "crushmft_quit");
            new FileOutputStream(quit).close();
            // 40 polls at 500 ms give the rehearsal 20 s to stop on its own before it is
            // destroyed.
            for(int i = 0; i < 40 && h.isAlive(); i++) Thread.sleep(500);
            if(h.isAlive()) h.destroy();
            // The quit file is removed afterwards whether or not the rehearsal obeyed it.
            quit.delete();
            j.message = "The rehearsal stopped.";
            return null;
        });
    }

    static String tail(File f) {
        try {
            String t = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
            // Only the last 600 characters are kept, marked by a leading ellipsis when cut; an
            // unreadable file gives "no output".
            return t.length() > 600 ? "\u2026" + t.substring(t.length() - 600) : t;
        } catch(Exception e) {
            return "no output";
        }
    }
}
