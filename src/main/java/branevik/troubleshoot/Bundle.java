package branevik.troubleshoot;

import com.branevik.client.Common;

import branevik.ai.AiCleaner;
import branevik.handlers.Log;
import branevik.handlers.UserTools;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the troubleshooting zip of a case for support, and lists and
 * previews the files in it.
 *
 * Logs and text go through the Anonymizer: secrets are always removed,
 * names, addresses, hosts and paths only when the zip is anonymized, and
 * then the key to the placeholders is kept next to the zip, not in it.
 * The README.txt lists every file that went in, with its size, and says
 * whether the zip was anonymized.
 */
public class Bundle {
    /**
     * The most of a log that goes into the zip, counted from its end: the
     * most recent part of a large log goes in.
     */
    static final long MAX_CAPTURE_IN_ZIP = 50 * 1024 * 1024;
    /**
     * Also the largest SMB capture file copied whole, 20,971,520 bytes.
     */
    static final long MAX_LOG_IN_ZIP = 20 * 1024 * 1024;
    /**
     * How much of one file the preview and the README on the page show.
     */
    static final int PREVIEW_BYTES = 512 * 1024;
    public static final String[] PARTS = {"readme", "server", "checks", "found", "matched", "capture", "errors", "user",
            "job", "job_runs", "threads", "sftp"};

    /**
     * Whether a part goes into the zip; every part is in by default except
     * the thread dumps, which are slow to take.
     */
    static boolean on(Properties c, String part) {
        // Only the exact value "true" turns a part on; any other value turns it off.
        boolean extra = part.equals("threads");
        return c.getProperty("include_" + part, extra ? "false" : "true").equals("true");
    }

    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance locks it.
     */
    static final SimpleDateFormat WHEN = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    static String when(String ms) {
        try {
            long t = Long.parseLong(ms);
            // Zero or less means the time was never set and gives an empty string, as does text
            // that is not a number.
            if (t <= 0) return "";
            synchronized (WHEN) {
                return WHEN.format(new Date(t));
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The problem codes of a case and the words the README uses for them.
     */
    static final String[][] PROBLEM_WORDS = {
        {"login", "A user cannot log in"}, {"transfer", "An upload or download fails"},
        {"slow", "Transfers are slow"}, {"drops", "Connections drop"},
        {"job", "A job fails"}, {"web", "A web interface problem"},
        {"other", "Something else"}
    };

    static String problem(String code) {
        for (int x = 0; x < PROBLEM_WORDS.length; x++) {
            if (PROBLEM_WORDS[x][0].equals(code)) return PROBLEM_WORDS[x][1];
        }
        // An unknown or missing code reads the same as "other".
        return "Something else";
    }

    /**
     * Build the zip for case {@code c}; options are the request's fields.
     * Returns what the page shows after the build: the files and their
     * sizes, the replacements made, and the README.
     *
     * One set of names and counts runs through every file written, so a
     * placeholder stands for the same value in every file of the zip.
     */
    public static Properties build(Properties c, Properties opts, String by) throws Exception {
        String folder = Cases.folder(c.getProperty("id"));
        // The zip is anonymized unless the field is exactly "false"; a missing field means
        // anonymized.
        boolean anon = !opts.getProperty("anonymize", "true").equals("false");
        AiCleaner.Rules rules = Anonymizer.rules(opts, anon);
        AiCleaner.Names names = new AiCleaner.Names();
        Anonymizer.Counts counts = new Anonymizer.Counts();
        String user = c.getProperty("username", "").trim();
        // The case's user is added before any file is cleaned, so it gets the same placeholder in
        // the first log as in the README. This happens only when anonymizing with the users rule
        // on, and the name is lower-cased.
        if (anon && rules.users && !user.equals("")) rules.knownUsers.add(user.toLowerCase());
        // The zip is written under a temporary name and renamed only after every part went in, so
        // a build that fails leaves the last good bundle.zip in place and only the .tmp file
        // behind.
        File out = new File(folder + "bundle.zip.tmp");
        Vector files = new Vector();
        Vector problems = new Vector();
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out));
        try {
            if (on(opts, "found"))
                log(z, files, "logs/found.log", new File(folder + "found.log"), MAX_LOG_IN_ZIP, rules, names, counts);
            if (on(opts, "matched"))
                log(z, files, "logs/matched.log", new File(folder + "matched.log"), MAX_LOG_IN_ZIP, rules, names, counts);
            if (on(opts, "capture"))
                log(z, files, "logs/capture.log", new File(folder + "capture.log"), MAX_CAPTURE_IN_ZIP, rules, names, counts);
            if (on(opts, "errors"))
                log(z, files, "logs/errors.log", new File(folder + "errors.log"), MAX_LOG_IN_ZIP, rules, names, counts);

            // The checks run even when checks.txt is left out, because the README's list of
            // problems comes from them.
            Vector checks = Checks.run(c);
            if (on(opts, "checks")) {
                StringBuilder text = new StringBuilder();
                for (int x = 0; x < checks.size(); x++) {
                    Properties k = (Properties) checks.elementAt(x);
                    text.append("[").append(k.getProperty("state").toUpperCase())
                        .append("] ").append(k.getProperty("words")).append("\r\n");
                }
                text(z, files, "checks.txt", text.toString(), rules, names, counts);
            }
            if (on(opts, "sftp")) {
                File[] had = new File(folder).listFiles();
                if (had != null) {
                    // listFiles gives no set order; sorting keeps the sftp files in name order
                    // from one build to the next.
                    java.util.Arrays.sort(had);
                    for (int x = 0; x < had.length; x++) {
                        if (had[x].getName().startsWith("sftp-diagnose-") && had[x].getName().endsWith(".txt"))
                            log(z, files, "sftp/" + had[x].getName(), had[x], MAX_LOG_IN_ZIP, rules, names, counts);
                    }
                }
            }
            /**
             * The SMB debug capture of the last day: its text logs go
             * through the cleaner like a log, its pcapng files go in only
             * when the zip is not anonymized, since names inside a capture
             * cannot be replaced. Left out, with a file that says so.
             */
            if (on(opts, "smb")) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                File[] smbFiles = SmbCapture.recent(24 * 60 * 60 * 1000L);
                boolean smbAnon = false;
                for (int x = 0; x < smbFiles.length; x++) {
                    // Only .log files can be cleaned; every other file is taken as a capture and
                    // goes in unchanged, or not at all.
                    if (smbFiles[x].getName().endsWith(".log"))
                        log(z, files, "smb/" + smbFiles[x].getName(), smbFiles[x], MAX_LOG_IN_ZIP, rules, names, counts);
                    else if (!anon)
                        binary(z, files, "smb/" + smbFiles[x].getName(), smbFiles[x]);
                    else smbAnon = true;
                }
                if (smbAnon) raw(z, files, "smb/captures-left-out.txt",
                    "The SMB capture's pcapng files hold host names and user names, which cannot be replaced inside a capture, so they were left out of this anonymized zip. Download them from Troubleshoot, SMB debug capture, if support may see those names.\r\n");
            }

            // Only "bad" and "warn" checks go into the README's problem list.
            for (int x = 0; x < checks.size(); x++) {
                Properties k = (Properties) checks.elementAt(x);
                if (k.getProperty("state").equals("bad") || k.getProperty("state").equals("warn")) problems.addElement(k);
            }

            /**
             * The account's XML from the group it is in, cleaned by the
             * Anonymizer.
             */
            if (on(opts, "user") && !user.equals("")) {
                String master = userGroup(c);
                if (master != null) {
                    String xml = Anonymizer.userXml(master, user, rules, names, counts);
                    // The file name is the user's placeholder with its brackets removed, so
                    // "[user_1]" gives user_1.xml. Without the users rule, or when not
                    // anonymizing, the real name goes through safeName.
                    raw(z, files, "user/" + (anon && rules.users ? names.token("user", user).replaceAll("[\\[\\]]", "") : safeName(user)) + ".xml", xml);
                }
            }
            String job = c.getProperty("job", "").trim();
            if (!job.equals("") && (on(opts, "job") || on(opts, "job_runs"))) {
                File jobFile = Jobs.find(job);
                if (jobFile != null) {
                    // When anonymizing, the job file is always named job.xml, whatever the rules.
                    String jn = anon ? "job" : safeName(job);
                    if (on(opts, "job"))
                        raw(z, files, "job/" + jn + ".xml", Anonymizer.jobXml(job, rules, names, counts));
                    if (on(opts, "job_runs")) {
                        // The run logs are numbered from 1 in the order Jobs.runLogs returns them.
                        File[] runs = Jobs.runLogs(Jobs.settings(jobFile), job, 3);
                        for (int x = 0; x < runs.length; x++)
                            log(z, files, "job/runs/run_" + (x + 1) + ".log", runs[x], MAX_LOG_IN_ZIP, rules, names, counts);
                    }
                }
            }

            /**
             * Three stack dumps of the server, five seconds apart.
             */
            if (on(opts, "threads")) {
                StringBuilder dump = new StringBuilder();
                for (int x = 0; x < 3; x++) {
                    // The sleep comes only between dumps, so three dumps hold the request about
                    // ten seconds.
                    if (x > 0) Thread.sleep(5000);
                    dump.append("==== thread dump ").append(x + 1).append(" of 3, ")
                        .append(when(String.valueOf(System.currentTimeMillis()))).append(" ====\r\n");
                    dump.append(Common.dumpStack("Troubleshoot bundle")).append("\r\n");
                }
                text(z, files, "threads.txt", dump.toString(), rules, names, counts);
            }

            /**
             * The server as it stands: product, Java, OS, listeners and
             * license, through the cleaner like every other text.
             */
            if (on(opts, "server"))
                text(z, files, "server.txt", server(), rules, names, counts);

            // anonymized.txt is written before the README so that it appears in the README's file
            // list.
            if (anon) {
                StringBuilder said = new StringBuilder();
                said.append("This zip was anonymized for support by CrushMFT's troubleshooting page.\r\n\r\n");
                said.append("Secrets (passwords, keys, tokens, cookies) were removed for good.\r\n");
                said.append("Names were replaced by placeholders that stand for the same value in every file of this zip: [user_1] is one account wherever it appears.\r\n");
                said.append("Protocols, ports, session numbers, commands, reply codes, error text and setting names were kept.\r\n\r\n");
                said.append("Replaced:\r\n");
                // The counts come out in the Hashtable's order, which is not fixed.
                Enumeration kinds = counts.counts.keys();
                while (kinds.hasMoreElements()) {
                    String kn = kinds.nextElement().toString();
                    said.append("  ").append(kn).append(": ").append(counts.counts.getProperty(kn)).append("\r\n");
                }
                said.append("\r\nThe administrator who made it keeps the key to the placeholders.\r\n");
                raw(z, files, "anonymized.txt", said.toString());
            }
            if (on(opts, "readme")) {
                // The README goes in last so that its file list holds every other entry,
                // anonymized.txt included; it names itself by hand.
                raw(z, files, "README.txt", readme(c, files, problems, anon, rules, names, counts));
            }
        } finally {
            // Closing in finally releases the .tmp file even when a part throws; the exception
            // still ends the build before the rename, so a half-written zip never becomes
            // bundle.zip.
            z.close();
        }
        File zip = new File(folder + "bundle.zip");
        // The old zip is deleted first because File.renameTo may fail on some platforms when the
        // target exists; from here until the rename, the case has no zip.
        zip.delete();
        if (!out.renameTo(zip)) throw new Exception("The zip could not be moved into place.");
        /**
         * The key to the placeholders is kept next to the zip, never in
         * it, and is deleted when nothing was anonymized.
         */
        File key = new File(folder + "key.txt");
        // The key is written only after the zip is in place. A build that is not anonymized
        // deletes the key left by an earlier anonymized build, so it cannot be read against this
        // zip.
        if (anon) writeText(key, Anonymizer.key(names));
        else key.delete();

        c.put("bundle_built", String.valueOf(System.currentTimeMillis()));
        c.put("bundle_by", by);
        c.put("bundle_size", String.valueOf(zip.length()));
        c.put("bundle_anonymized", String.valueOf(anon));
        c.put("bundle_files", String.valueOf(files.size()));
        c.put("bundle_counts", counts.counts);
        Cases.save(c);

        Log.log("SERVER", 0, "Troubleshoot: the zip of case " + c.getProperty("id") + " was built by " +
            by + " (" + files.size() + " files, " + zip.length() + " bytes" + (anon ? ", anonymized" : "") + ").");

        Properties result = new Properties();
        result.put("files", files);
        result.put("size", String.valueOf(zip.length()));
        result.put("anonymized", String.valueOf(anon));
        result.put("counts", counts.counts);
        /**
         * The start of the README.txt, read back from the built zip, for
         * the page.
         */
        result.put("readme", Anonymizer.head(zipEntryFile(zip, "README.txt"), PREVIEW_BYTES));
        return result;
    }

    /**
     * The group the account is in: the case's group when the account is in
     * it, else the first server group that has an account of this name;
     * null when none has.
     */
    static String userGroup(Properties c) {
        String user = c.getProperty("username", "").trim();
        String g = c.getProperty("serverGroup", "").trim();
        if (!g.equals("")) {
            Properties u = UserTools.ut.getUser(g, user, false);
            // A returned account counts only when its username equals the case's, ignoring case.
            if (u != null && u.getProperty("username", "").equalsIgnoreCase(user)) return g;
        }
        for (String gn : Checks.serverGroups()) {
            Properties u = UserTools.ut.getUser(gn, user, false);
            if (u != null && u.getProperty("username", "").equalsIgnoreCase(user)) return gn;
        }
        return null;
    }

    /**
     * A user or job name made safe as a file name in the zip, at most 80
     * characters.
     */
    static String safeName(String s) {
        // Every character outside letters, digits and ._@- becomes an underscore; "ann lee/x"
        // gives "ann_lee_x".
        String out = s.replaceAll("[^A-Za-z0-9._@-]", "_");
        return (out.length() > 80) ? out.substring(0, 80) : out;
    }

    /**
     * Notes a file that went into the zip, with its size, for the README
     * and the page.
     */
    static void entry(ZipOutputStream z, Vector files, String name, long size) {
        Properties f = new Properties();
        f.put("name", name);
        f.put("size", String.valueOf(size));
        files.addElement(f);
    }

    /**
     * An SMB pcapng file copied as it is into a zip that is not anonymized;
     * one over the log limit is replaced by a note.
     */
    static void binary(ZipOutputStream z, Vector files, String name, File src) throws Exception {
        // A missing or empty file adds nothing, not even a note.
        if (!src.exists() || src.length() == 0) return;
        // A capture over 20,971,520 bytes goes in as a short .too-large.txt note instead.
        if (src.length() > MAX_LOG_IN_ZIP) {
            raw(z, files, name + ".too-large.txt", src.getName() + " is " +
                src.length() + " bytes, more than this zip takes; download it from Troubleshoot, SMB debug capture.\r\n");
            return;
        }
        z.putNextEntry(new ZipEntry(name));
        java.io.InputStream in = new java.io.FileInputStream(src);
        long n = 0;
        try {
            byte[] b = new byte[64 * 1024];
            int k;
            while ((k = in.read(b)) > 0) {
                z.write(b, 0, k);
                n += k;
            }
        } finally {
            in.close();
        }
        z.closeEntry();
        entry(z, files, name, n);
    }

    /**
     * The size recorded is the UTF-8 byte count, not the character count.
     */
    static void raw(ZipOutputStream z, Vector files, String name, String text) throws Exception {
        byte[] b = text.getBytes("UTF8");
        z.putNextEntry(new ZipEntry(name));
        z.write(b);
        z.closeEntry();
        entry(z, files, name, b.length);
    }

    /**
     * Text cleaned by the Anonymizer with the bundle's shared names and counts, then written like
     * raw.
     */
    static void text(ZipOutputStream z, Vector files, String name, String text,
                     AiCleaner.Rules rules, AiCleaner.Names names, Anonymizer.Counts c) throws Exception {
        raw(z, files, name, Anonymizer.text(text, rules, names, c));
    }

    /**
     * A log file into the zip, line by line through the cleaner, with the
     * beginning of one larger than the limit dropped.
     */
    static void log(ZipOutputStream z, Vector files, String name, File src, long max,
                    AiCleaner.Rules rules, AiCleaner.Names names, Anonymizer.Counts c) throws Exception {
        // A missing or empty log adds no entry and is not listed in the README.
        if (!src.exists() || src.length() == 0) return;
        z.putNextEntry(new ZipEntry(name));
        long written = 0;
        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(src, "r");
        // Only the last max bytes are read. For example, a 70 MB capture.log with the 50 MB limit
        // starts at byte 20,971,520, and the note says "the first 20 MB".
        long start = (raf.length() > max) ? raf.length() - max : 0;
        raf.seek(start);
        java.io.BufferedReader br = new java.io.BufferedReader(
            new java.io.InputStreamReader(java.nio.channels.Channels.newInputStream(raf.getChannel()), "UTF8"), 256 * 1024);
        try {
            if (start > 0) {
                /**
                 * We probably landed in the middle of a line: skip to a
                 * beginning.
                 */
                br.readLine();
                // Integer division rounds the note down: 20.5 MB left out reads "20 MB". The
                // partial first line skipped above is not counted in it.
                byte[] note = ("---- the first " + (start / (1024 * 1024)) + " MB of this log were left out ----\r\n").getBytes("UTF8");
                z.write(note);
                written += note.length;
            }
            /**
             * A file that is still being cleaned after two minutes has the
             * rest of it dropped from this zip, with a line saying so.
             */
            long giveUp = System.currentTimeMillis() + 120000;
            String line;
            while ((line = br.readLine()) != null) {
                if (System.currentTimeMillis() > giveUp) {
                    byte[] why = "---- the rest of this log was left out: cleaning it took over 120 seconds ----\r\n".getBytes("UTF8");
                    z.write(why);
                    written += why.length;
                    break;
                }
                // Every line is written with \r\n whatever its original ending. written counts the
                // cleaned output, so the size in the README is that of the text in the zip, not of
                // the source log.
                byte[] b = (Anonymizer.line(line, rules, names, c) + "\r\n").getBytes("UTF8");
                z.write(b);
                written += b.length;
            }
        } finally {
            // Closing the reader closes the channel stream and with it the RandomAccessFile.
            br.close();
        }
        z.closeEntry();
        entry(z, files, name, written);
    }

    static void writeText(File f, String s) throws Exception {
        java.io.OutputStream out = new java.io.FileOutputStream(f);
        try {
            out.write(s.getBytes("UTF8"));
        } finally {
            out.close();
        }
    }

    /**
     * The server as it stands: product, Java, OS, memory, uptime,
     * listeners and license, as text.
     */
    public static String server() {
        StringBuilder s = new StringBuilder();
        s.append("Product: ").append(branevik.handlers.Common.productName()).append(' ')
            .append(branevik.server.ServerStatus.siSG("version_info_str"))
            .append(branevik.server.ServerStatus.siSG("sub_version_info_str")).append("\r\n");
        s.append("Java: ").append(System.getProperty("java.version")).append(" (")
            .append(System.getProperty("java.vendor")).append(", ")
            .append(System.getProperty("java.vm.name")).append(")\r\n");
        s.append("OS: ").append(System.getProperty("os.name")).append(' ')
            .append(System.getProperty("os.version")).append(' ')
            .append(System.getProperty("os.arch")).append("\r\n");
        Runtime rt = Runtime.getRuntime();
        s.append("CPUs: ").append(rt.availableProcessors()).append("\r\n");
        s.append("Memory: max ").append(rt.maxMemory() / (1024 * 1024))
            .append(" MB, in use ").append((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)).append(" MB\r\n");
        try {
            // A start time that is missing or not a number leaves the Started line out rather than
            // failing server.txt.
            long start = Long.parseLong(branevik.server.ServerStatus.siSG("server_start_time"));
            s.append("Started: ").append(when(String.valueOf(start))).append(" (up ")
                .append((System.currentTimeMillis() - start) / 3600000).append(" hours)\r\n");
        } catch (Exception e) {
        }
        s.append("Threads: ").append(Thread.activeCount()).append("\r\n");
        // With no session list, the count reads 0.
        s.append("Sessions now: ").append((branevik.server.ServerStatus.siVG("user_list") == null) ? "0" : "" + branevik.server.ServerStatus.siVG("user_list").size()).append("\r\n");
        s.append("Debug level saved: ").append(DebugWindow.savedLevel()).append("\r\n");
        s.append("DMZ: ").append(Common.dmz_mode ? "this is a DMZ server" : "no").append("\r\n");
        s.append("Time zone: ").append(java.util.TimeZone.getDefault().getID()).append("\r\n");

        /**
         * The listeners, one line each: protocol, address and port, the
         * users it draws from, and whether it is off.
         */
        s.append("\r\nListeners:\r\n");
        Vector list = branevik.server.ServerStatus.VG("server_list");
        for (int x = 0; list != null && x < list.size(); x++) {
            // Entries that are not Properties are skipped.
            if (!(list.elementAt(x) instanceof Properties)) continue;
            Properties p = (Properties) list.elementAt(x);
            s.append("  ").append(p.getProperty("serverType", "")).append(' ')
                .append(p.getProperty("ip", "lookup")).append(':').append(p.getProperty("port", ""))
                .append("  users: ").append(p.getProperty("linkedServer", ""))
                .append(p.getProperty("enabled", "true").equals("false") ? "  (off)" : "").append("\r\n");
        }
        s.append("\r\nLicense:\r\n");
        // Throwable is caught so that a license that cannot be read, even through an Error, still
        // leaves the rest of server.txt.
        try {
            s.append(branevik.licensing.ServerLicensing.debugInfo()).append("\r\n");
        } catch (Throwable t) {
            s.append("  (not read: ").append(t).append(")\r\n");
        }
        return s.toString();
    }

    /**
     * The README text: the case, what was collected, the checks that failed or warned, and the
     * files. The files list must already hold every entry but the README.
     */
    static String readme(Properties c, Vector files, Vector problems, boolean anon,
                         AiCleaner.Rules rules, AiCleaner.Names names, Anonymizer.Counts counts) throws Exception {
        StringBuilder s = new StringBuilder();
        s.append("CrushMFT troubleshooting bundle\r\n");
        s.append("================================\r\n\r\n");
        s.append("Problem: ").append(problem(c.getProperty("problem", "other"))).append("\r\n");
        if (!c.getProperty("title", "").equals("")) s.append("Title: ").append(c.getProperty("title")).append("\r\n");
        String who = "";
        if (!c.getProperty("username", "").equals("")) who += "user " + c.getProperty("username");
        if (!c.getProperty("ip", "").equals("")) who += (who.equals("") ? "" : ", ") + "address " + c.getProperty("ip");
        if (!who.equals("")) s.append("Who: ").append(who).append("\r\n");
        if (!c.getProperty("protocol", "").equals("") &&
                !c.getProperty("protocol").equalsIgnoreCase("any"))
            s.append("Protocol: ").append(c.getProperty("protocol").toUpperCase()).append("\r\n");
        if (!c.getProperty("job", "").equals("")) s.append("Job: ").append(c.getProperty("job")).append("\r\n");
        // An until of 0 means the case is open, and the README reads "now" with the current time.
        long until = Long.parseLong(c.getProperty("until", "0"));
        s.append("When: ").append(when(c.getProperty("since", "0"))).append(" to ")
            .append((until > 0) ? when(String.valueOf(until)) : "now (" + when(String.valueOf(System.currentTimeMillis())) + ")").append("\r\n");
        s.append("Server: ").append(branevik.handlers.Common.productName()).append(' ')
            .append(branevik.server.ServerStatus.siSG("version_info_str"))
            .append(branevik.server.ServerStatus.siSG("sub_version_info_str"))
            .append(", Java ").append(System.getProperty("java.version")).append(", ")
            .append(System.getProperty("os.name")).append("\r\n");

        s.append("\r\nWhat happens:\r\n");
        String d = c.getProperty("description", "").trim();
        s.append(d.equals("") ? "(not described)" : d).append("\r\n");

        s.append("\r\nWhat was collected:\r\n");
        if (!c.getProperty("found_lines", "").equals("")) {
            s.append("  Found in the server's logs: ").append(c.getProperty("found_lines")).append(" line(s) of ")
                .append(c.getProperty("found_sessions", "0")).append(" session(s), ")
                .append(c.getProperty("found_errors", "0")).append(" of them errors.\r\n");
        }
        String state = c.getProperty("capture_state", "idle");
        // "idle" means no capture was ever made for the case.
        if (!state.equals("idle")) {
            s.append("  ").append(c.getProperty("capture_mode", "capture").equals("watch") ? "Watched" : "Captured")
                .append(" at debug level ").append(c.getProperty("capture_level", "2"))
                .append(" from ").append(when(c.getProperty("capture_started", "0")));
            if (!c.getProperty("capture_ended", "").equals("")) s.append(" to ").append(when(c.getProperty("capture_ended")));
            s.append(": ").append(c.getProperty("captured_lines", "0")).append(" line(s), ")
                .append(c.getProperty("matched_lines", "0")).append(" of the user or address");
            if (c.getProperty("capture_mode", "").equals("watch")) s.append(", ").append(c.getProperty("bursts_used", "0")).append(" burst(s)");
            if (!c.getProperty("capture_reason", "").equals("")) s.append(" (").append(c.getProperty("capture_reason")).append(")");
            s.append(".\r\n");
        } else {
            s.append("  No debug capture was made.\r\n");
        }
        if (problems.size() > 0) {
            s.append("\r\nWhat the checks found:\r\n");
            for (int x = 0; x < problems.size(); x++) {
                Properties k = (Properties) problems.elementAt(x);
                s.append("  [").append(k.getProperty("state").toUpperCase()).append("] ").append(k.getProperty("words")).append("\r\n");
            }
        }
        s.append("\r\nFiles:\r\n");
        for (int x = 0; x < files.size(); x++) {
            Properties f = (Properties) files.elementAt(x);
            s.append("  ").append(f.getProperty("name")).append(" (")
                .append(size(Long.parseLong(f.getProperty("size")))).append(")\r\n");
        }
        s.append("  README.txt (this file)\r\n");
        if (anon) s.append("\r\nNames, addresses, hosts and paths were replaced by placeholders (see anonymized.txt). Secrets were removed.\r\n");
        else s.append("\r\nSecrets were removed. Names and addresses were left as they are.\r\n");
        s.append("Case ").append(c.getProperty("id")).append(", made ").append(when(c.getProperty("created", "0"))).append(".\r\n");
        /**
         * The README goes through the cleaner like every other text, so
         * the user and address in it are replaced too.
         */
        return Anonymizer.text(s.toString(), rules, names, counts);
    }

    public static String size(long b) {
        // Examples: 1023 gives "1023 bytes", 1536 gives "1 KB" (rounded down), and 1,572,864 gives
        // "1.5 MB". Locale.US keeps the decimal point a dot.
        if (b < 1024) return b + " bytes";
        if (b < 1024 * 1024) return (b / 1024) + " KB";
        return String.format(java.util.Locale.US, "%.1f MB", b / (1024.0 * 1024));
    }

    /**
     * Copies one file of the built zip to readme.txt next to it; that file
     * is deleted when the zip has no such entry.
     */
    static File zipEntryFile(File zip, String name) throws Exception {
        // The copy is always readme.txt in the zip's folder and replaces the one from the last
        // build.
        File out = new File(zip.getParentFile(), "readme.txt");
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip);
        try {
            ZipEntry e = zf.getEntry(name);
            if (e == null) {
                out.delete();
                return out;
            }
            java.io.InputStream in = zf.getInputStream(e);
            java.io.OutputStream os = new java.io.FileOutputStream(out);
            byte[] b = new byte[32 * 1024];
            int n;
            while ((n = in.read(b)) > 0) os.write(b, 0, n);
            os.close();
            in.close();
        } finally {
            zf.close();
        }
        return out;
    }

    /**
     * The zip as it was built, file by file, for the page to show.
     */
    public static Vector list(String id) throws Exception {
        Vector out = new Vector();
        File zip = new File(Cases.folder(id) + "bundle.zip");
        if (!zip.exists()) return out;
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip);
        try {
            Enumeration en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = (ZipEntry) en.nextElement();
                Properties f = new Properties();
                f.put("name", e.getName());
                // ZipEntry.getSize can be -1 when the size is not known.
                f.put("size", String.valueOf(e.getSize()));
                out.addElement(f);
            }
        } finally {
            zf.close();
        }
        return out;
    }

    /**
     * The start of one file of the built zip, cut to PREVIEW_BYTES; it
     * fails when the zip was not built yet or has no such file.
     */
    public static Properties preview(String id, String entryName) throws Exception {
        File zip = new File(Cases.folder(id) + "bundle.zip");
        if (!zip.exists()) throw new IllegalArgumentException("Build the zip first.");
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip);
        try {
            ZipEntry e = zf.getEntry(entryName);
            if (e == null) throw new IllegalArgumentException("The zip has no file " + entryName + ".");
            java.io.InputStream in = zf.getInputStream(e);
            // The buffer is the smaller of PREVIEW_BYTES and the entry's size; a 100 KB entry gets
            // 102,400 bytes, and an unknown size gets the full 524,288.
            byte[] b = new byte[(int) Math.min(PREVIEW_BYTES, (e.getSize() < 0) ? PREVIEW_BYTES : e.getSize())];
            int off = 0;
            // One read may return fewer bytes than asked, so reading goes on until the buffer is
            // full or the entry ends.
            while (off < b.length) {
                int n = in.read(b, off, b.length - off);
                if (n < 0) break;
                off += n;
            }
            in.close();
            Properties out = new Properties();
            out.put("name", entryName);
            out.put("size", String.valueOf(e.getSize()));
            // A cut at a byte boundary can split a UTF-8 character at the end; the decoder turns
            // that into a replacement character.
            out.put("text", new String(b, 0, off, "UTF8"));
            // When the size is unknown (-1), the preview is never marked as cut.
            out.put("cut", String.valueOf(e.getSize() > off));
            return out;
        } finally {
            zf.close();
        }
    }
}
