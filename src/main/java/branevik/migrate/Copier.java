package branevik.migrate;

import branevik.handlers.Common;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Copies the legacy server's state into a v27 folder, pass by pass.
 *
 * Made to be redone: every copied file is recorded. On the first copy a
 * file already in the v27 folder is moved to backup/before_migration_<stamp>/;
 * on a later copy an unrecorded file there is a conflict, and a file
 * changed on both sides keeps v27's version, with the legacy one in
 * migration/conflicts/. A recorded legacy file gone since the last copy
 * is moved to migration/removed/ and reported.
 */
public class Copier {

    /** One pass, with its counts and notes. */
    public static class Step {
        public String id, title;
        public long files;
        public long bytes;
        public long kept;
        public long skipped;
        public final Vector<String> notes = new Vector<>();
    }

    /** A legacy folder that cannot be copied over this v27 folder. */
    public static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        Refused(String m) { super(m); }
    }

    final LegacySource source;
    final LegacyReader reader;
    final File target;
    final PathRewrite rewriter;
    final State state;
    final String stamp;
    final boolean print;
    /**
     * True when this run found no state: every file gets first-copy handling.
     */
    boolean first;

    public final LinkedHashMap<String, Step> steps = new LinkedHashMap<>();
    public final Vector<String> conflicts = new Vector<>();   // legacy version kept aside
    public final Vector<String> removed = new Vector<>();     // gone from legacy since last copy
    public final Vector<String> errors = new Vector<>();

    /** The legacy symlinks: reported, never followed. */
    public final Vector<String> links = new Vector<>();
    // --move-aside: moves the v27 folder's own settings, users, jobs and shares into backup/
    public Vector<String> moveAside() throws Exception {
        // Moves fail without REPLACE_EXISTING, so a second move-aside within the same stamp throws
        // on a place already moved.
        File to = new File(target, "backup/before_migration_" + stamp);
        for (String p : STATE_PLACES) {
            File f = new File(target, p);
            if (f.exists()) { to.mkdirs(); java.nio.file.Files.move(f.toPath(), new File(to, p).toPath()); aside.addElement(p + " -> " + rel(new File(to, p))); }
        }
        // Only top-level prefs_*.XML files, with the exact case shown, are moved.
        for (File f : LegacyReader.list(target))
            if (f.isFile() && f.getName().startsWith("prefs_") && f.getName().endsWith(".XML")) { to.mkdirs(); java.nio.file.Files.move(f.toPath(), new File(to, f.getName()).toPath()); aside.addElement(f.getName() + " -> " + rel(new File(to, f.getName()))); }
        return aside;
    }

    /** What was moved aside: from where, to where. */
    public final Vector<String> aside = new Vector<>();

    Step step;
    long last_print = 0;

    // what the defaults table did to the settings
    public Defaults defaults;
    // reports of the jobs, web and plugins passes
    public final Vector<String> jobs_converted = new Vector<>();
    public final Vector<String> web = new Vector<>();
    public final Vector<String> plugins = new Vector<>();
    public final Vector<String> fingerprints = new Vector<>();   // SSH host key: legacy vs copied
    public final Options options;

    public static class Options {
        /** Write allow_unsigned_plugins = true so copied driver jars load. */
        public boolean allow_unsigned_drivers = false;
        /** plugin jar names copied as-is (someone else's own code). */
        public final java.util.HashSet<String> copy_plugins = new java.util.HashSet<>();
        public String convert_rbac = "none";
        /** The operator stopped the legacy server: the Derby statistics
         * and the AS2 spool are copied too. */
        public boolean legacy_stopped = false;
        public boolean le_without_account = false;
        /** Hears each pass's progress line. */
        public java.util.function.Consumer<String> progress = null;
    }
    // a guarded place one step may write to while it runs
    String allow_prefix = null;
    public Copier(LegacySource source, File target, State state, String stamp, boolean print) {
        this(source, target, state, stamp, print, new Options());
    }
    public Copier(LegacySource source, File target, State state, String stamp, boolean print, Options options) {
        this.source = source; this.reader = source.reader;
        // Canonical, so rel() and the under-checks compare like with like.
        this.target = LegacyReader.canon(target);
        this.rewriter = new PathRewrite(source, this.target);
        this.state = state; this.stamp = stamp; this.print = print;
        this.options = options == null ? new Options() : options;
    }

    /** What --move-aside moves out of the v27 folder. */
    static final String[] STATE_PLACES = {
        "prefs.XML", "split_prefs", "config", "users", "jobs", "TempAccounts",
        "Preview", "s3", "refresh_tokens", "forms", "cert_pins.txt",
        "pgp.keystore", "pgp.keystore.deleted", "as2v2" };

    /** The users, jobs and shares the v27 folder holds already. */
    public static Vector<String> inUse(File target) {
        Vector<String> v = new Vector<String>();
        // extra_vfs and each group's default user are not counted as users in use.
        for (File g : LegacyReader.list(new File(target, "users")))
            if (!g.getName().equals("extra_vfs"))
                for (File u : LegacyReader.list(g))
                    if (!u.getName().equals("default")
                            && new File(u, "user.XML").isFile())
                        v.addElement("users/" + g.getName() + "/" + u.getName());
        for (File j : LegacyReader.list(new File(target, "jobs")))
            if (new File(j, "job.XML").isFile())
                v.addElement("jobs/" + j.getName());
        // Each entry under accounts/ adds one line with the same text, so size() counts the
        // shares.
        for (File a : LegacyReader.list(new File(target, "TempAccounts/accounts")))
            v.addElement("TempAccounts/accounts/(a share)");
        return v;
    }

    /** Runs every pass in turn; a pass that fails is listed in errors
     * and the others go on. */
    public void run() throws Exception {
        // a v27 folder filled from another legacy copy is refused
        first = !state.exists();
        // A v27 folder remembers the legacy data folder it was first filled from, and every later
        // copy must come from that same path. The comparison is on the path string only.
        if (!first && !state.source().equals(source.data.getPath()))
            throw new Refused("This v27 folder was filled from "
                    + state.source() + ", not " + source.data.getPath()
                    + ". One legacy copy per v27 folder.");
        if (first) {
            // The in-use check runs only on the first copy. On later copies the v27 folder's own
            // users and jobs are expected, and each file is judged through its record instead.
            Vector<String> used = inUse(target);
            if (!used.isEmpty())
                // name an example and say what to do
                throw new Refused("This v27 folder is in use already ("
                        + used.size() + " user(s), job(s) or share(s), "
                        + used.elementAt(0)
                        + "...). Run again with --move-aside to move its settings, users, jobs and shares into backup/before_migration_<time>/ first.");
            state.meta.put("source", source.data.getPath());
            state.meta.put("first_copy", stamp);
        }
        state.meta.put("source_version", source.versionWords());
        state.meta.put("source_layout", source.layout);
        state.meta.put("last_copy", stamp);

        // The order matters. settings runs before statistics, because statistics edits the
        // prefs.XML that settings wrote. namedFiles comes after the passes whose copies it must
        // not repeat, since it skips whatever state.seen already holds. goneSinceLast comes last,
        // so that seen holds every file this run met.
        String[] step_names = {"settings", "users", "deletedUsers", "shares",
                "jobs", "forms", "previews", "s3", "refreshTokens", "certPins",
                "sshKeys", "pgp", "as2", "keyStores", "acme", "namedFiles",
                "pluginLibs", "plugins", "web", "statistics", "goneSinceLast"};
        for (String n : step_names) {
            try {
                // Each name must match a no-argument method of this class. A misspelt or renamed
                // method turns into a NoSuchMethodException line in errors rather than a compile
                // error.
                Method m = Copier.class.getDeclaredMethod(n);
                m.invoke(this);
            } catch (Throwable t) {
                // Reflection wraps a pass's own exception in an InvocationTargetException, so the
                // cause is what gets reported.
                Throwable c = t.getCause() != null ? t.getCause() : t;
                errors.addElement(n + ": " + c);
            }
            // Prints the closing line for the current step even when the pass failed part way.
            if (step != null) say(true);
        }
        // State is saved once, after every pass. A Refused thrown above leaves the state file
        // untouched.
        state.save(reader);
    }

    /** Starts a pass. */
    Step begin(String id, String title) {
        step = new Step(); step.id = id; step.title = title;
        steps.put(id, step); last_print = System.currentTimeMillis();
        return step;
    }

    void say(boolean done) {
        // Reads as (!print && progress == null) || step == null. With neither console nor
        // listener, nothing is built.
        if (!print && options.progress == null || step == null) return;
        long now = System.currentTimeMillis();
        // Interim lines are throttled: at most one every 2 s when printing, every 0.5 s when only
        // a listener hears them. Closing lines (done) always pass.
        if (!done && now - last_print < (print ? 2000 : 500)) return;
        last_print = now;
        String what = step.files + " file(s), " + Inventory.bytesWords(step.bytes)
                + (step.kept > 0 ? ", " + step.kept + " unchanged" : "")
                + (step.skipped > 0 ? ", " + step.skipped + " left out" : "");
        if (print) System.out.println((done ? "  " : "  … ") + step.title + ": " + what);
        if (options.progress != null) options.progress.accept(step.title + ": " + what);
    }

    String rel(File f) {
        String a = LegacyReader.canon(f).getPath(), t = target.getPath();
        // Matching on target plus a separator keeps a sibling such as /srv/v27x from counting as
        // inside /srv/v27. A file outside the target comes back as its full canonical path, not a
        // relative one.
        return a.startsWith(t + File.separator) ? a.substring(t.length() + 1).replace('\\', '/') : a;
    }

    /** The copier writes only under the v27 folder, never into the
     * legacy copy, and never over v27's own code, plugins or web files
     * unless a step opened that place through allow_prefix. */
    boolean allowed(File dst) {
        File c = LegacyReader.canon(dst);
        // Canonical form resolves ".." and links before the under-check, so neither can lead a
        // write out of the v27 folder or into the legacy copy.
        if (!LegacyReader.under(c, target) || reader.legacy(c)) return false;
        String rl = rel(c);
        // the place a step opened for itself
        if (allow_prefix != null && rl.startsWith(allow_prefix) && rl.indexOf("..") < 0)
            return true;
        if (rl.startsWith("plugins/") || rl.startsWith("WebInterface/")
                || rl.startsWith("backup/updates") || rl.startsWith("backup/_tmp")
                || rl.startsWith("migration/"))
            return false; // only the plugin, web and statistics steps write there
        // Only files at the top of the v27 folder are checked here. A jar deeper down, outside the
        // guarded places above, is allowed.
        if (rl.indexOf('/') < 0 && (rl.toLowerCase().endsWith(".jar")
                || rl.equals("release.txt") || rl.endsWith(".exe") || rl.endsWith(".app")))
            return false; // binaries and engine files: v27 brings its own
        return true;
    }

    /** A filter for copyTree: who to skip. */
    interface Filter { boolean skip(File f, String rel); }

    /** A transform for copyTree: given a legacy file, the bytes to write
     * (rewritten / parsed / cleaned), or null to copy raw. */
    interface Transform { byte[] of(File f) throws Exception; }

    /** Recursively copy one plane, skipping, transforming as asked. Each
     * copied file is recorded; each skipped one counted. */
    void copyTree(File src, File dst, Filter skip, Transform tr) {
        copyTree(src, dst, "", skip, tr, 0);
    }
    void copyTree(File src, File dst, String rl, Filter skip, Transform tr, int depth) {
        // Trees deeper than 64 levels are cut off silently, which also ends any loop the listing
        // could form.
        if (depth > 64) return;
        for (File f : LegacyReader.list(src)) {
            String frel = rl.equals("") ? f.getName() : rl + "/" + f.getName();
            // .DS_Store files are dropped without being counted as skipped.
            if (f.getName().equals(".DS_Store")) continue;
            // The filter runs before the symlink check. A link the filter skips is counted once
            // and is not listed in links.
            if (skip != null && skip.skip(f, frel)) { step.skipped++; continue; }
            // a symlink is never followed: it is reported and left
            if (java.nio.file.Files.isSymbolicLink(f.toPath())) {
                links.addElement(f.getPath());
                step.skipped++; continue;
            }
            File d = new File(dst, f.getName());
            if (f.isDirectory()) copyTree(f, d, frel, skip, tr, depth + 1);
            else {
                byte[] b = null;
                // A transform that throws is reported, and the file is then copied raw, since b
                // stays null.
                try { b = tr == null ? null : tr.of(f); }
                catch (Exception e) { errors.addElement(f.getPath() + ": " + e); }
                if (b != null) putTransformed(f, d, b);
                else copyFile(f, d);
            }
        }
    }

    /** Read an XML file and run it through rewriteAll: returns the new
     * bytes if anything changed, else null (caller copies raw). filter
     * limits which keys are rewritten; with one the file is read by
     * size and time, without one until two reads match. */
    byte[] xmlRewritten(File f, PathRewrite.KeyFilter filter) throws Exception {
        // With a key filter the file is read by the size-and-time check. Without one it is read
        // until two reads match, at least 100 ms apart.
        byte[] b = filter == null
                ? stable(f) : unchanged(f);
        // a file that does not parse copies as it is
        Object o;
        try { o = Common.readXMLObject(new java.io.ByteArrayInputStream(b)); }
        catch (Exception e) { return null; }
        if (o == null) return null;
        // Rewriting is told the file's place in the v27 folder when it maps there, else its legacy
        // path.
        if (!rewriter.rewriteAll(rel(rewriter.map(f) == null ? f : rewriter.map(f)), o, "", filter))
            return null;
        // The root element name is kept from the original bytes, so the rewritten file has the
        // same outer tag.
        return Common.getXMLString(o, root(b), null).getBytes(StandardCharsets.UTF_8);
    }
    static final java.util.regex.Pattern ROOT = java.util.regex.Pattern.compile(
            "<([A-Za-z_][A-Za-z0-9_.-]*)[\\s>/]");
    static String root(byte[] b) {
        // Only the first 4096 bytes are searched, after dropping a leading <?xml ...?>. For "<?xml
        // version=\"1.0\"?><user_list>" the root is user_list. With no element found, "data" is
        // used.
        String t = new String(b, 0, Math.min(b.length, 4096), StandardCharsets.UTF_8)
                .replaceFirst("^\\s*<\\?xml[^>]*>", "");
        java.util.regex.Matcher m = ROOT.matcher(t);
        return m.find() ? m.group(1) : "data";
    }

    /** A file read while the legacy server may still run: the read
     * counts only if size and time did not change while it was read
     * (five tries, then refuse). */
    byte[] unchanged(File f) throws Exception {
        for (int x = 0; x < 5; x++) {
            long size = f.length(), time = f.lastModified();
            byte[] b = reader.bytes(f);
            // b.length == size also catches a short read of a file whose size and time held still.
            if (f.length() == size && f.lastModified() == time && b.length == size) return b;
            Thread.sleep(50);
        }
        throw new IllegalStateException(f + " kept changing while it was read");
    }

    /** A file re-read until two reads match (five tries, then refuse). */
    byte[] stable(File f) throws Exception {
        byte[] a = reader.bytes(f);
        for (int x = 0; x < 5; x++) {
            Thread.sleep(100); byte[] b = reader.bytes(f);
            // Each read is compared with the one just before it, so a file that settles after a
            // change is still accepted. That is up to six reads, about 0.5 s.
            if (java.util.Arrays.equals(a, b)) return b; a = b;
        }
        throw new IllegalStateException(f + " kept changing while it was read");
    }

    /** The legacy version of a file v27 keeps is written to
     * migration/conflicts/<stamp>/ and reported. */
    void conflict(String rl, byte[] b, String why) throws Exception {
        reader.write(new File(target, "migration/conflicts/" + stamp + "/" + rl), b);
        conflicts.addElement(rl + ": " + why + "; the legacy version is in migration/conflicts/" + stamp + "/" + rl);
    }

    /** A file already in the v27 folder on the first copy: moved to
     * backup/before_migration_<stamp>/ before the copy takes its place. */
    void setAside(File dst) throws Exception {
        File to = new File(target, "backup/before_migration_" + stamp + "/" + rel(dst));
        to.getParentFile().mkdirs();
        // Re-running within the same stamp replaces an earlier set-aside copy of that file.
        java.nio.file.Files.move(dst.toPath(), to.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        aside.addElement(rel(dst) + " -> " + rel(to));
    }

    /** Copy one file byte-for-byte, rewriting nothing, through a
     * temporary file that replaces the target only if the source held
     * still. */
    void copyFile(File src, File dst) {
        try {
            if (java.nio.file.Files.isSymbolicLink(src.toPath())) {
                links.addElement(src.getPath());
                step.skipped++; return;
            }
            if (!src.isFile()) return;
            if (!allowed(dst)) { errors.addElement("refused to write " + dst.getPath()); return; }
            String rl = rel(dst);
            State.Rec rec = state.get(rl);
            if (dst.exists()) {
                if (rec == null) {
                    // On a later copy, a file the copy never recorded belongs to v27. Only the
                    // legacy bytes are kept aside. Marking it seen keeps namedFiles from trying it
                    // again this run.
                    if (!first) { conflict(rl, java.nio.file.Files.readAllBytes(src.toPath()),
                            "was in the v27 folder and not from the copy"); state.seen.add(rl); return; }
                    setAside(dst);
                } else {
                    // Change is judged by size and modification time only. An edit that keeps both
                    // is not noticed.
                    boolean src_changed = src.length() != rec.src_size || src.lastModified() != rec.src_time;
                    boolean dst_changed = dst.length() != rec.dst_size || dst.lastModified() != rec.dst_time;
                    // An unchanged legacy file leaves the v27 file alone, even when v27 has
                    // changed it since.
                    if (!src_changed) { state.seen.add(rl); step.kept++; return; }
                    // Once a file has been a conflict (kind v27), every later legacy change is
                    // also a conflict. The record is moved to the new legacy size and time so that
                    // the same legacy version is not reported twice.
                    if (dst_changed || rec.kind.equals("v27")) { conflict(rl, java.nio.file.Files.readAllBytes(src.toPath()),
                                "changed in both copies (v27's kept)"); state.put(rl, "v27", src, dst); return; }
                }
            }
            dst.getParentFile().mkdirs();
            for (int attempt = 0; attempt < 3; attempt++) {
                long size = src.length(), time = src.lastModified();
                // The temporary file sits beside the target, so the atomic move stays on one file
                // system. The leading dot and nanoTime keep the name from meeting a real file.
                File tmp = new File(dst.getParentFile(), "." + dst.getName() + ".migrate_" + System.nanoTime());
                // COPY_ATTRIBUTES carries the legacy modification time onto the copy.
                java.nio.file.Files.copy(src.toPath(), tmp.toPath(),
                        java.nio.file.StandardCopyOption.COPY_ATTRIBUTES,
                        java.nio.file.LinkOption.NOFOLLOW_LINKS);
                // The copy counts only if the source's size and time held across it. After three
                // failed tries the file is reported and not placed.
                if (src.length() == size && src.lastModified() == time) {
                    java.nio.file.Files.move(tmp.toPath(), dst.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                            java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                    // The record is taken after the move, so its destination size and time are
                    // those of the file as placed.
                    state.put(rl, "copy", src, dst); step.files++; step.bytes += dst.length();
                    say(false);
                    return;
                }
                // A discarded try leaves no temporary file behind.
                java.nio.file.Files.deleteIfExists(tmp.toPath());
            }
            errors.addElement(src.getPath() + " kept changing while it was copied");
        } catch (Exception e) { errors.addElement(src.getPath() + ": " + e); }
    }

    /** Like copyFile, but the bytes are already transformed (rewritten). */
    void putTransformed(File src, File dst, byte[] b) {
        try {
            if (!allowed(dst)) { errors.addElement("refused to write " + dst.getPath()); return; }
            String rl = rel(dst);
            State.Rec rec = state.get(rl);
            if (dst.exists()) {
                if (rec == null) {
                    if (!first) { conflict(rl, b, "was in the v27 folder and not from the copy"); state.seen.add(rl); return; }
                    setAside(dst);
                } else {
                    boolean src_changed = src.length() != rec.src_size || src.lastModified() != rec.src_time;
                    boolean dst_changed = dst.length() != rec.dst_size || dst.lastModified() != rec.dst_time;
                    if (!src_changed) { state.seen.add(rl); step.kept++; return; }
                    if (dst_changed || rec.kind.equals("v27")) { conflict(rl, b, "changed in both copies (v27's kept)"); state.put(rl, "v27", src, dst); return; }
                }
            }
            reader.write(dst, b);
            state.put(rl, "transformed", src, dst); step.files++; step.bytes += b.length;
            say(false);
        } catch (Exception e) { errors.addElement(src.getPath() + ": " + e); }
    }

    // ---- settings ----

    /** prefs.XML, split_prefs/ and each DMZ's prefs_<name>.XML. The
     * legacy originals are kept in migration/original/. */
    void settings() throws Exception {
        begin("settings", "Settings");
        if (!source.prefs_file.isFile())
            { step.notes.addElement("No prefs.XML in the legacy copy."); return; }
        // The untouched legacy bytes are saved before defaults, rewriting or any prefs.put change
        // them.
        byte[] raw = stable(source.prefs_file);
        reader.write(new File(target, "migration/original/prefs.XML"), raw);
        // Anything other than Properties at the root throws here, and the whole settings pass ends
        // in errors.
        Properties prefs = (Properties) Common.readXMLObject(new java.io.ByteArrayInputStream(raw));

        // _logging_provider.txt goes into prefs.XML as logging_provider,
        // not into split_prefs/
        File split = new File(source.map.get("prefs"), "split_prefs");
        for (File f : LegacyReader.list(split)) {
            if (!f.isFile()) continue;
            // Matched case-insensitively. Its trimmed content becomes the logging_provider value,
            // and it is not copied to split_prefs/.
            if (f.getName().equalsIgnoreCase("_logging_provider.txt")) {
                String v = reader.text(f).trim();
                prefs.put("logging_provider", v);
                step.notes.addElement("split_prefs/_logging_provider.txt went into prefs.XML, where v27's first start turns it into one log target.");
                step.skipped++;   // not a split_pref file: do not copy
                continue;
            }
            File d = new File(target, "split_prefs/" + f.getName());
            if (f.getName().toLowerCase().endsWith(".xml")) {
                // xmlRewritten gives null when nothing changed or the file does not parse, and
                // putOr then copies it raw.
                putOr(f, d, xmlRewritten(f, null));
            } else {
                // plain text files: whole-string path rewrite, copied as-is otherwise
                String v = reader.text(f).trim(), n = rewriter.rewrite(v);
                if (n != null) rewriter.changed.addElement("split_prefs/" + f.getName() + ": " + Inventory.mask(v) + " -> " + n);
                putOr(f, d, n == null ? null : n.getBytes(StandardCharsets.UTF_8));
            }
        }

        // Defaults go first, so the path rewrite and later prefs.put calls work on the defaulted
        // settings.
        defaults = Defaults.apply(prefs, source.major);
        // no defaults table: every value is kept as it was
        if (!defaults.table)
            step.notes.addElement("No defaults table for BraneVik "
                    + source.major + " (8 to 11 have 11's): every value kept as it was.");
        else
            step.notes.addElement(defaults.taken.size() + " setting(s) still at BraneVik "
                    + source.major + "'s default took v27's default; "
                    + defaults.kept.size() + " security setting(s) the admin chose are kept and listed.");
        step.notes.addElement("The security headers (Strict-Transport-Security, Content-Security-Policy and the others) are v27's defaults now, as Reset CSP to Default makes them"
                + (defaults.reset.isEmpty() ? "."
                : "; the legacy server's " + defaults.reset.size()
                  + " are listed, to put back what is still needed."));
        // so the copied database drivers load
        if (options.allow_unsigned_drivers && !driverJars().isEmpty()) {
            prefs.put("allow_unsigned_plugins", "true");
            step.notes.addElement("allow_unsigned_plugins switched on, so the copied database drivers load.");
        }
        // a customized legacy logo is copied as logo_v11.png (see web());
        // default_logo points at it
        File logo = customWeb("images/logo.png");
        // This must agree with web(), which places logo_v11.png under exactly this condition. Only
        // an empty or stock default_logo is replaced.
        if (logo != null && (str(prefs, "default_logo").equals("")
                || str(prefs, "default_logo").equalsIgnoreCase("logo.png")))
            prefs.put("default_logo", "logo_v11.png");
        // plugin home folders inside the legacy plugins area are cleared
        for (String l : dropPluginsArea(source, prefs.get("plugins"), true))
            rewriter.changed.addElement("prefs.XML plugins " + l + " (no user folder in plugins/)");
        // The result is ignored. prefs.XML is always written as transformed, because defaults may
        // have changed it even when no path did.
        rewriter.rewriteAll("prefs.XML", prefs, "", null);
        putTransformed(source.prefs_file, new File(target, "prefs.XML"),
                Common.getXMLString(prefs, root(raw), null).getBytes(StandardCharsets.UTF_8));

        // one prefs_<name>.XML per DMZ server in the list
        for (Object o : Inventory.vec(prefs.get("server_list"))) if (o instanceof Properties) {
            // Any serverType containing DMZ, in any case, gets its prefs_<server_item_name>.XML
            // handled.
            if (((Properties) o).getProperty("serverType", "").toUpperCase().indexOf("DMZ") < 0) continue;
            String name = "prefs_" + ((Properties) o).getProperty("server_item_name", "") + ".XML";
            File f = new File(source.map.get("prefs"), name);
            if (f.isFile()) putOr(f, new File(target, name), dmzSettings(f, name));
        }
    }

     /** A DMZ's own prefs_<name>.XML: the same defaults and headers
      * work the main settings get. The original is saved in
      * migration/original/; the legacy file itself is never touched. */
    byte[] dmzSettings(File f, String name) throws Exception {
        byte[] b = stable(f);
        reader.write(new File(target, "migration/original/" + name), b);
        Object o; try { o = Common.readXMLObject(new java.io.ByteArrayInputStream(b)); } catch (Exception e) { o = null; }
        // A DMZ file that is not Properties still goes through the plain path rewrite.
        if (!(o instanceof Properties dp)) return xmlRewritten(f, null);
        Defaults d = Defaults.apply(dp, source.major);
        if (d.table)
            step.notes.addElement(name + ": " + d.taken.size()
                    + " setting(s) still at BraneVik " + source.major
                    + "'s default took v27's default; " + d.kept.size()
                    + " security setting(s) chosen for the DMZ are kept.");
        step.notes.addElement(name + ": the security headers are v27's defaults now"
                + (d.reset.isEmpty() ? "."
                : "; the DMZ's " + d.reset.size() + " from before are in migration/original/" + name + "."));
        rewriter.rewriteAll(rel(rewriter.map(f) == null ? f : rewriter.map(f)), dp, "", null);
        return Common.getXMLString(dp, root(b), null).getBytes(StandardCharsets.UTF_8);
    }

     /** Is this file inside the legacy server's plugins/ area, not in
      * its lib/ and not a jar? */
     static boolean inPluginsArea(File f, File area) {
         // Files under the area's lib/ are drivers and libraries, not plugin homes. Jars anywhere
         // in the area are excluded too.
         if (area == null || f == null || !LegacyReader.under(f, area)
                 || LegacyReader.under(f, new File(area, "lib"))) return false;
         return !f.getName().toLowerCase().endsWith(".jar");
     }

    /** Plugin settings whose home folder points into the legacy plugins
     * area: cleared when change is set. Returns the clearings for the
     * report. */
    static final String[] PLUGIN_HOME_KEYS = {"UserHome", "home_folder"};
    static Vector<String> dropPluginsArea(LegacySource source, Object plugins, boolean change) {
        Vector<String> out = new Vector<String>();
        File area = source.map.get("plugins");
        for (Object o : Inventory.vec(plugins))
            for (Object i : o instanceof Properties ? new Vector<Object>(
                    java.util.Collections.singletonList(o)) : Inventory.vec(o))
                if (i instanceof Properties) {
                    Properties p = (Properties) i;
                    for (String k : PLUGIN_HOME_KEYS) {
                        String v = p.getProperty(k, "").trim();
                        // Values under 2 characters, values that do not look like a path, and URLs
                        // are never treated as home folders.
                        if (v.length() < 2 || !PathRewrite.PATHLIKE.matcher(v).find()
                                || LegacySource.isUrl(v)) continue;
                        File resolved = source.resolveFile(v);
                        if (!inPluginsArea(resolved, area)) continue;
                        // home_folder becomes the LDAP memory folder, UserHome empty
                        String now = k.equals("home_folder")
                                ? "MEMORY://CrushLDAPUsers/" : "";
                        out.addElement(p.getProperty("pluginName", "?")
                                + (p.getProperty("subItem", "").equals("") ? "" : "~" + p.getProperty("subItem"))
                                + " " + k + ": " + Inventory.mask(v) + " -> "
                                + (now.equals("") ? "(empty)" : now));
                        if (change) p.put(k, now);
                    }
                }
        return out;
    }

    void putOr(File src, File dst, byte[] b) { if (b != null) putTransformed(src, dst, b); else copyFile(src, dst); }

    void users() {
        begin("users", "Users, groups and inheritance");
        File u = source.map.get("users");
        // user.XML and the files under VFS get their paths rewritten;
        // the rest copies as it is
        copyTree(u, rewriter.map(u), null,
                f -> !f.getName().equals("user.XML") && !f.getParentFile().getName().equals("VFS")
                        ? null : xmlRewritten(f, PathRewrite.KEY_FILES));
    }

    void deletedUsers() {
        begin("deleted_users", "Deleted users and user backups");
        File b = source.map.get("backup");
        if (b == null) return;
        File u = new File(b, "users");
        copyTree(u, rewriter.map(u), null, null);
    }

    void shares() {
        begin("shares", "Shares");
        File t = source.map.get("shares");
        // a share past its EX= expiry would be deleted by v27 at once,
        // so it is left out
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmm", Locale.US);
        copyTree(t, rewriter.map(t), (f, rl) -> {
            // "accounts/" is 9 characters, so a '/' from index 9 on means a nested entry. Only
            // direct children of accounts/ are judged.
            if (!rl.startsWith("accounts/") || rl.indexOf('/', 9) >= 0) return false;
            for (String tok : f.getName().split(",,")) if (tok.toUpperCase().startsWith("EX=")) {
                // An EX= value that does not parse keeps the share.
                try { return sdf.parse(tok.substring(3)).before(new Date()); } catch (Exception e) { return false; }
            }
            return false;
        }, null);
        if (step.skipped > 0)
            step.notes.addElement(step.skipped + " expired share(s) left out (v27 would delete them at once).");
    }

    void jobs() {
        begin("jobs", "Jobs");
        File j = source.map.get("jobs");
        // a run in progress cannot continue in another server: left out,
        // as are originals kept from an earlier conversion
        copyTree(j, rewriter.map(j),
                (f, rl) -> (f.isDirectory() && f.getName().equals("inprogress"))
                        || f.getName().equals("job.XML.v11"),
                f -> f.getName().equals("job.XML") ? job(f) : null);
        if (step.skipped > 0)
            step.notes.addElement("Runs in progress left out: a run cannot continue in another server.");
        if (!jobs_converted.isEmpty())
            step.notes.addElement(jobs_converted.size() + " dot(s) with several lines became a Branch (Q3); each original kept as job.XML.v11 beside it.");
    }

    byte[] job(File f) throws Exception {
        byte[] b = unchanged(f);
        Object o; try { o = Common.readXMLObject(new java.io.ByteArrayInputStream(b)); } catch (Exception e) { return null; }
        if (!(o instanceof Properties)) return null;
        Vector<String> conv = JobsConvert.convert((Properties) o);
        File dst = rewriter.map(f);
        boolean paths = rewriter.rewriteAll(rel(dst), o, "", PathRewrite.KEY_FILES);
        // A job that needs neither conversion nor path changes is copied byte for byte.
        if (conv.isEmpty() && !paths) return null;   // untouched: copy raw
        for (String c : conv) jobs_converted.addElement(rel(dst.getParentFile()) + ": " + c);
        // The unconverted original is placed as job.XML.v11 before copyTree writes the converted
        // job.XML.
        if (!conv.isEmpty()) putTransformed(f, new File(dst.getParentFile(), "job.XML.v11"), b);
        return Common.getXMLString(o, root(b), null).getBytes(StandardCharsets.UTF_8);
    }

    void forms() {
        begin("forms", "Form lookups");
        File f = new File(source.map.get("prefs"), "forms");
        copyTree(f, rewriter.map(f), null, null);
    }

    void previews() {
        begin("previews", "Previews");
        File p = source.map.get("previews");
        // rl is relative to the previews folder, so only its top-level tmp is left out.
        copyTree(p, rewriter.map(p), (f, rl) -> rl.equals("tmp"), null);   // its tmp folder is left out
    }

    void s3() {
        begin("s3", "S3 index");
        File d = source.map.get("s3");
        copyTree(d, rewriter.map(d), null, null);
    }

    void refreshTokens() {
        begin("refresh_tokens", "Refresh tokens");
        File f = new File(source.cwd, "refresh_tokens/tokens.XML");
        copyFile(f, rewriter.map(f));
    }

    void certPins() {
        begin("cert_pins", "Certificate pins");
        File f = new File(source.map.get("prefs"), "cert_pins.txt");
        copyFile(f, rewriter.map(f));
    }

    void sshKeys() {
        begin("ssh_keys", "SSH host keys");
        // the stock host keys, and every key a server in the list names
        Vector<File> keys = new Vector<File>();
        for (String k : new String[] { "rsa", "ecdsa", "ed25519", "dsa" })
            keys.addElement(new File(source.map.get("prefs"), "ssh_host_" + k + "_key"));
        for (Object o : Inventory.vec(source.prefs == null ? null : source.prefs.get("server_list")))
            if (o instanceof Properties)
                for (String k : new String[] { "ssh_rsa_key", "ssh_ecdsa_key", "ssh_ed25519_key", "ssh_dsa_key" }) {
                    String v = ((Properties) o).getProperty(k, "");
                    if (!v.equals("") && !LegacySource.isUrl(v)) keys.addElement(source.resolveFile(v));
                }
        java.util.LinkedHashSet<String> once = new java.util.LinkedHashSet<String>();
        for (File f : keys) {
            // Keys are compared by canonical path, so two servers naming one key file copy it
            // once.
            if (!once.add(LegacyReader.canon(f).getPath())) continue;   // two servers, one key
            File t = rewriter.map(f);
            if (t == null) continue;
            copyFile(f, t);
            copyFile(new File(f.getPath() + ".pub"), new File(t.getPath() + ".pub"));
            // both fingerprints are reported, so a changed host key shows
            String a = fingerprint(new File(f.getPath() + ".pub"));
            String b = fingerprint(new File(t.getPath() + ".pub"));
            // Fingerprints are reported only when the legacy .pub can be read. "DIFFERENT" shows
            // when v27 kept its own key, for instance after a conflict.
            if (!a.equals(""))
                fingerprints.addElement(rel(t) + ": legacy " + a + ", v27 "
                        + b + (a.equals(b) ? " (the same)" : " (DIFFERENT)"));
        }
    }

    /** An OpenSSH public key ("type base64 comment") or an RFC4716 one
     * ("---- BEGIN SSH2 PUBLIC KEY ----", headers continued by a
     * trailing \) to its SHA256 fingerprint; "" if it cannot be read. */
    static String fingerprint(File pub) {
        try {
            if (!pub.isFile()) return "";
            return fingerprintOf(new String(java.nio.file.Files.readAllBytes(pub.toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception e) { return ""; }
    }
    static String fingerprintOf(String text) {
        try {
            String t = text.trim(), b64;
            if (t.startsWith("---- BEGIN SSH2 PUBLIC KEY")) {
                StringBuilder sb = new StringBuilder();
                boolean cont = false;
                for (String l : t.split("\\r?\\n"))
                    if (!l.startsWith("----")) {
                        // A line with a colon past position 0 is a "Name: value" header. A header
                        // ending in a backslash makes the next line part of it. Other lines are
                        // key data.
                        if (!cont && l.indexOf(':') <= 0)   // not a header line
                            sb.append(l.trim());
                        else cont = l.endsWith("\\");
                    }
                b64 = sb.toString();
            } else b64 = t.split("\\s+")[1];
            // Unpadded base64 of the digest of the decoded key blob, behind the "SHA256:" prefix.
            return "SHA256:" + java.util.Base64.getEncoder().withoutPadding()
                    .encodeToString(LegacyReader.digest().digest(
                            java.util.Base64.getDecoder().decode(b64)));
        } catch (Exception e) { return ""; }
    }

    void pgp() {
        begin("pgp", "PGP key ring");
        // the ring: both files move (the .deleted keeps deleted keys)
        File f = source.map.get("pgp");
        if (f == null) return;
        copyFile(f, rewriter.map(f));
        File d = new File(f.getPath() + ".deleted");
        copyFile(d, rewriter.map(d));
    }

    void as2() {
        begin("as2v2", "AS2 v2 store");
        // the spool moves only with the legacy server stopped
        File d = source.map.get("as2v2");
        if (d == null) return;
        // Only the store's top-level spool folder is held back while the legacy server may run.
        copyTree(d, rewriter.map(d), (f, rl) -> !options.legacy_stopped && rl.equals("spool"), null);
        if (step.skipped > 0)
            step.notes.addElement("The spool is copied at cutover, with the legacy server stopped.");
        else if (options.legacy_stopped && new File(d, "spool").isDirectory())
            step.notes.addElement("The spool was copied with the legacy server stopped.");
    }

    /** Key store files the settings point at, with their _trust and
     * prefixed siblings. */
    void keyStores() {
        begin("keystores", "Key store files");
        Vector<String> paths = new Vector<String>();
        paths.addElement(source.pref("cert_path"));                 // the server's own key store
        for (Object o : Inventory.vec(source.prefs == null ? null : source.prefs.get("server_list"))) if (o instanceof Properties) {
            paths.addElement(((Properties) o).getProperty("customKeystore", ""));
            // a DMZ's own prefs name its key stores too
            if (((Properties) o).getProperty("serverType", "").toUpperCase().indexOf("DMZ") >= 0) {
                Properties dp = reader.props(new File(source.map.get("prefs"),
                        "prefs_" + ((Properties) o).getProperty("server_item_name", "") + ".XML"));
                if (dp != null) {
                    paths.addElement(dp.getProperty("cert_path", ""));
                    for (Object x : Inventory.vec(dp.get("server_list")))
                        if (x instanceof Properties) paths.addElement(((Properties) x).getProperty("customKeystore", ""));
                }
            }
        }
        for (Object o : Inventory.vec(source.prefs == null ? null : source.prefs.get("plugins")))
            for (Object i : o instanceof Properties ? new Vector<Object>(java.util.Collections.singletonList(o))
                    : Inventory.vec(o))
                if (i instanceof Properties && ((Properties) i).getProperty("pluginName", "").equalsIgnoreCase("LetsEncrypt"))
                    paths.addElement(((Properties) i).getProperty("keystore_path", ""));
        java.util.HashSet<String> done = new java.util.HashSet<String>();
        for (String p : paths) {
            // Empty values, "builtin" and URLs name no file to copy.
            if (p == null || p.trim().equals("") || p.equalsIgnoreCase("builtin") || LegacySource.isUrl(p)) continue;
            File f = source.resolveFile(p);
            File t = rewriter.map(f);
            // The dedupe happens after the mapping check, so an unmappable path is tried again
            // each time it appears.
            if (t == null || !done.add(f.getPath())) continue;
            copyFile(f, t);
            copyFile(new File(f.getPath() + "_trust"), new File(t.getPath() + "_trust"));
            // sibling stores named <prefix>_<name> go along
            for (File sib : LegacyReader.list(f.getParentFile()))
                if (sib.isFile() && sib.getName().endsWith("_" + f.getName())
                        && !sib.getName().equals("_" + f.getName()))
                    copyFile(sib, rewriter.map(sib));
        }
    }

    /** ACME (Let's Encrypt) account keys, from prefs/acme and from each
     * LetsEncrypt plugin's challenge folder outside the web interface. */
    void acme() {
        begin("acme", "Let's Encrypt account keys");
        java.util.HashSet<String> folders = new java.util.HashSet<String>();
        folders.add(new File(source.map.get("prefs"), "acme").getPath());
        for (Object o : Inventory.vec(source.prefs == null ? null : source.prefs.get("plugins")))
            for (Object i : o instanceof Properties ? new Vector<Object>(java.util.Collections.singletonList(o))
                    : Inventory.vec(o))
                if (i instanceof Properties && ((Properties) i).getProperty("pluginName", "").equalsIgnoreCase("LetsEncrypt")) {
                    String c = ((Properties) i).getProperty("challenge_path", "").trim();
                    // a challenge folder inside the web interface is left alone
                    if (!c.equals("") && c.toLowerCase().indexOf("webinterface") < 0)
                        folders.add(source.resolveFile(c).getPath());
                }
        for (String d : folders)
            for (String n : new String[] { "account_V02.key", "account_V02.pub" }) {
                File f = new File(d, n);
                File t = rewriter.map(f);
                if (t != null) copyFile(f, t);
            }
    }

    static String str(Properties p, String k) {
        Object o = p == null ? null : p.get(k); return o instanceof String ? (String) o : "";
    }

    /** The jar names the legacy manifest lists under Class-Path,
     * lowercased. */
    Vector<String> manifestLibs() {
        Vector<String> v = new Vector<String>();
        try {
            byte[] b = source.jar.isFile() ? reader.zipEntry(source.jar, "META-INF/MANIFEST.MF") : null;
            String cp = b == null ? null : new java.util.jar.Manifest(
                    new java.io.ByteArrayInputStream(b)).getMainAttributes().getValue("Class-Path");
            // Only the file name of each Class-Path entry is kept, lowercased. An unreadable jar
            // or manifest gives an empty list.
            if (cp != null) for (String e : cp.trim().split("\\s+")) v.addElement(new File(e).getName().toLowerCase());
        } catch (Exception e) {}
        return v;
    }

    /** What one lib jar is, by its name: derby, a database driver, one
     * of the legacy version's own, or other. */
    String libKind(File f, Vector<String> manifest) {
        String n = f.getName().toLowerCase();
        // The order decides. Derby wins over the driver pattern, and a driver wins over a name the
        // legacy version ships.
        if (n.startsWith("derby")) return "derby";
        if (Inventory.JDBC.matcher(f.getName()).find()) return "driver";
        for (String o : Inventory.OUR_LIBS)
            if (n.startsWith(o.toLowerCase())) return "ours";
        if (manifest.contains(n)) return "ours";   // named by the legacy manifest
        return "other";   // an unknown jar: never quietly copied
    }

    /** The legacy lib/ jars worth copying: database drivers. */
    Vector<File> driverJars() {
        Vector<File> v = new Vector<File>();
        Vector<String> manifest = manifestLibs();
        for (File f : LegacyReader.list(new File(source.map.get("plugins"), "lib")))
            if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")
                    && libKind(f, manifest).equals("driver")) v.addElement(f);
        return v;
    }

    void pluginLibs() throws Exception {
        begin("plugin_libs", "Plugin libraries");
        // database drivers are copied, the legacy version's own jars are
        // not; Derby is kept aside for the statistics import
        Vector<String> manifest = manifestLibs();
        for (File f : LegacyReader.list(new File(source.map.get("plugins"), "lib"))) {
            if (!f.isFile() || !f.getName().toLowerCase().endsWith(".jar")) continue;
            String kind = libKind(f, manifest);
            if (kind.equals("derby")) {
                File d = new File(target, "migration/derby.jar");
                // Written only when missing or of another size. This bypasses the record and the
                // allowed() check, so it never conflicts and goneSinceLast never moves it.
                if (!d.isFile() || d.length() != f.length()) {
                    reader.write(d, java.nio.file.Files.readAllBytes(f.toPath()));
                    step.files++; step.bytes += f.length();
                }
                plugins.addElement("plugins/lib/" + f.getName()
                        + ": kept as migration/derby.jar for the statistics import");
                continue;
            }
            if (kind.equals("driver")) {
                // a copied driver loads only with allow_unsigned_plugins: say so
                allow_prefix = "plugins/lib/";
                copyFile(f, new File(target, "plugins/lib/" + f.getName()));
                allow_prefix = null;
                plugins.addElement("plugins/lib/" + f.getName()
                        + ": a database driver, copied"
                        + (options.allow_unsigned_drivers ? "; allow_unsigned_plugins is on"
                        : "; it loads only once allow_unsigned_plugins is on (--allow-unsigned-drivers)"));
                continue;
            }
            step.skipped++;
            plugins.addElement("plugins/lib/" + f.getName() + ": "
                    + (kind.equals("ours") ? "the legacy version's own, not copied"
                    : "someone else's, not copied"));
        }
    }

    /** The legacy plugin jars: shipped, LetsEncrypt and retired ones are
     * left to v27; someone else's is copied only when asked for by
     * --copy-plugin, and reported either way. */
    void plugins() {
        begin("plugins", "Plugins");
        for (File f : LegacyReader.list(source.map.get("plugins"))) {
            if (!f.isFile() || !f.getName().endsWith(".jar")) continue;
            // The name without ".jar" is looked up in copy_plugins lowercased, so entries there
            // must be lowercase.
            String name = f.getName().substring(0, f.getName().length() - 4);
            if (Inventory.shipped(name) || name.equalsIgnoreCase("LetsEncrypt")
                    || Inventory.retired(name) != null)
                { step.skipped++; continue; }   // v27's own or retired
            if (!options.copy_plugins.contains(name.toLowerCase())) {
                step.skipped++;
                plugins.addElement("plugins/" + f.getName()
                        + ": someone else's plugin, not copied (--copy-plugin="
                        + name + " copies it; it needs allow_unsigned_plugins and was built against the legacy version)");
                continue;
            }
            // Opens exactly this jar's path, nothing else under plugins/.
            allow_prefix = "plugins/" + f.getName();
            copyFile(f, new File(target, "plugins/" + f.getName()));
            allow_prefix = null;
            plugins.addElement("plugins/" + f.getName()
                    + ": someone else's plugin, copied as asked; it loads only with allow_unsigned_plugins");
        }
    }

    /** sha256 of the shipped WebInterface files, read from
     * assets/migrate/shipped_web.tsv on first use. */
    HashSet<String> stock = null;

    /** A legacy WebInterface file, when it is customized (its sha256 is
     * not a shipped one), else null. */
    File customWeb(String path) {
        File f = new File(source.map.get("web"), path);
        if (!f.isFile()) return null;
        // The table is read once per Copier. If it cannot be read, stock stays empty, and every
        // legacy web file then counts as customized.
        if (stock == null) {
            stock = new HashSet<String>();
            try (java.io.BufferedReader rd = new java.io.BufferedReader(
                    new java.io.InputStreamReader(
                        Copier.class.getClassLoader().getResourceAsStream("assets/migrate/shipped_web.tsv"), StandardCharsets.UTF_8))) {
                for (String l = rd.readLine(); l != null; l = rd.readLine())
                    if (!l.startsWith("#") && l.split("\t").length == 3)
                        stock.add(l.split("\t")[2]);
            } catch (Exception e) {
                errors.addElement("assets/migrate/shipped_web.tsv: " + e);
            }
        }
        try {
            return stock.contains(LegacyReader.sha256(java.nio.file.Files.readAllBytes(f.toPath())))
                    ? null : f;
        } catch (Exception e) { return null; }
    }

    /** One web file to place: never over a v27 file of the same name
     * (the favicon excepted); such a file goes to WebInterface/v11_custom/
     * instead, and is reported. */
    void webFile(File src, String dst_rel, String why) {
        File d = new File(target, dst_rel);
        // A same-named v27 file the copy did not place is never overwritten. The favicon is the
        // exception: on a first copy copyFile moves v27's own to backup/.
        if (d.isFile() && state.get(dst_rel) == null && !dst_rel.equals("WebInterface/favicon.ico")) {
            web.addElement(dst_rel + ": v27 has a file of that name; the legacy one is in WebInterface/v11_custom/ instead");
            dst_rel = "WebInterface/v11_custom/" + src.getName();
            d = new File(target, dst_rel);
        }
        // Opens exactly the chosen destination for this copy.
        allow_prefix = dst_rel; copyFile(src, d); allow_prefix = null;
        web.addElement(dst_rel + ": " + why);
    }

    /** The web customizations the legacy server ran with: favicon,
     * logos, custom scripts and styles, login pages and the images the
     * settings name. */
    void web() {
        begin("web", "Web customizations");
        File w = source.map.get("web");
        File fav = customWeb("favicon.ico");
        if (fav != null) webFile(fav, "WebInterface/favicon.ico",
                "the legacy favicon, live (v27's own set aside in backup/before_migration_" + stamp + "/)");
        // the customized logo goes live under its own name; settings()
        // points default_logo at it
        File logo = customWeb("images/logo.png");
        if (logo != null) {
            webFile(logo, "WebInterface/images/logo_v11.png",
                    "the legacy logo, live through default_logo (an update never replaces a file of the customer's name)");
        }
        // set aside, not live
        File dark = customWeb("images/logo_dark.png");
        if (dark != null) webFile(dark, "WebInterface/v11_custom/logo_dark.png",
                "the legacy dark-theme logo, aside: check v27's sign-in page in dark mode");
        // custom scripts and styles are set aside, not live
        for (String n : new String[] { "custom.js", "custom.css", "login_custom.css" }) {
            File f = customWeb(n);
            if (f != null) webFile(f, "WebInterface/v11_custom/" + n,
                    "aside, not live (Q6): it was written for the v11 pages");
        }
        // files the settings name: images under images/, the favicon at
        // the root; /Files/assets/ and new-ui entries are not files to carry
        LinkedHashSet<String> named = new LinkedHashSet<String>();
        String dl = source.pref("default_logo");
        // Only the file name is kept, placed under images/. A stock logo.png is not carried.
        if (!dl.equals("") && !dl.equalsIgnoreCase("logo.png")) named.add("images/" + new File(dl).getName());
        for (Object o : Inventory.vec(source.prefs == null ? null : source.prefs.get("login_page_list"))) if (o instanceof Properties) {
            for (String k : new String[] { "logo", "brandCover", "resetPageBrandCover" }) {
                String v = ((Properties) o).getProperty(k, "").trim();
                if (!v.equals("") && !v.equalsIgnoreCase("logo.png")
                        && v.indexOf("/Files/assets/") < 0 && v.indexOf("new-ui") < 0)
                    named.add("images/" + new File(v).getName());
            }
            String fv = ((Properties) o).getProperty("favicon", "").trim();
            if (!fv.equals("") && !fv.equalsIgnoreCase("favicon.ico"))
                named.add(new File(fv).getName());
            // a custom login page is set aside; its entry stays, since
            // its name picks the connection group
            String page = ((Properties) o).getProperty("page", "").trim();
            if (!page.equals("") && !page.equalsIgnoreCase("login.html")
                    && new File(w, page).isFile())
                webFile(new File(w, page), "WebInterface/v11_custom/"
                                + new File(page).getName(),
                        "a login page for " + ((Properties) o).getProperty("domain", "")
                        + ", aside; its entry is unchanged, since its name picks the connection group");
        }
        for (String n : named) {
            File f = new File(w, n);
            if (f.isFile() && customWeb(n) != null) webFile(f, "WebInterface/" + n, "named by the settings, live");
            else if (!f.isFile()) web.addElement("WebInterface/" + n + ": named by the settings, not in the legacy copy");
        }
    }

    // ---- statistics: v27 imports in the background at first full start ----

    /** The v11 statistics database: v27 imports it in the background at
     * its first full start, through activity_v11_source in its
     * prefs.XML. A Derby database is copied to migration/statsDB_v11
     * only with the legacy server stopped; an external one is pointed
     * at, also only then. */
    static final String[] STATS_KEYS = { "stats_db_url", "stats_db_driver",
        "stats_db_driver_file", "stats_db_user", "stats_db_pass" };
    void statistics() throws Exception {
        begin("statistics", "Statistics");
        String url = source.pref("stats_db_url").trim();
        // An empty URL means the default Derby database under the stats folder.
        boolean derby = url.equals("") || url.startsWith("jdbc:derby:") && !url.startsWith("jdbc:derby://");
        Properties src = new Properties();
        if (derby) {
            File d = url.equals("") ? new File(source.map.get("stats"), "statsDB")
                    : source.resolveFile(url.substring("jdbc:derby:".length()).split(";")[0]);
            if (!d.isDirectory()) { step.notes.addElement("No v11 statistics database in the legacy copy."); return; }
            if (!options.legacy_stopped) {
                step.skipped++;
                step.notes.addElement("The Derby statistics database is copied at cutover, with the legacy server stopped (or with --legacy-stopped).");
                return;
            }
            // a lock file left in the database is reported
            if (new File(d, "db.lck").exists())
                step.notes.addElement("Derby's lock file is in the legacy database: the legacy server did not stop cleanly, or still runs. Copied, as --legacy-stopped says it is stopped.");
            allow_prefix = "migration/statsDB_v11/";   // the import reads the copied database
            copyTree(d, new File(target, "migration/statsDB_v11"),
                    (f, rl) -> f.getName().equals("db.lck") || f.getName().equals("dbex.lck"), null);
            allow_prefix = null;
            for (String k : STATS_KEYS) if (!source.pref(k).equals("")) src.put(k, source.pref(k));
            // The relative URL is kept in activity_v11_source. The legacy driver settings are
            // copied but this URL replaces theirs.
            src.put("stats_db_url", "jdbc:derby:./migration/statsDB_v11");
        } else {
            if (!options.legacy_stopped) {
                step.notes.addElement("The external statistics database (" +
                        Inventory.mask(url).replaceAll("(?i)(password|pwd)=[^;&]*", "$1=***") + ") is read by v27 after cutover.");
                return;
            }
            for (String k : STATS_KEYS) if (!source.pref(k).equals("")) src.put(k, source.pref(k));
        }
        src.put("auto", "true");

        // point v27's prefs.XML at it through activity_v11_source
        File pf = new File(target, "prefs.XML");
        // This relies on settings having written prefs.XML earlier in the same run.
        if (!pf.isFile()) { errors.addElement("statistics: there is no prefs.XML in the v27 folder to point the import at the database"); return; }
        byte[] b = java.nio.file.Files.readAllBytes(pf.toPath());
        Properties p = (Properties) Common.readXMLObject(new java.io.ByteArrayInputStream(b));
        p.put("activity_v11_source", src);
        reader.write(pf, Common.getXMLString(p, root(b), null).getBytes(StandardCharsets.UTF_8));
        // the next copy must not see our own write as a change in v27
        State.Rec rec = state.get("prefs.XML");
        // Without this, the next copy would see the size or time change and call prefs.XML changed
        // on both sides.
        if (rec != null) { rec.dst_size = pf.length(); rec.dst_time = pf.lastModified(); }
        step.notes.addElement("v27 imports the v11 statistics in the background at its first full start"
                + (derby ? ", from migration/statsDB_v11 with migration/derby.jar" : "")
                + " (activity_v11_source, auto).");
    }

    /** Files a settings value points at, found by the value, never by
     * crawling a folder. Logs, caches, .obj and lock files are not
     * carried. */
    static final Pattern NOT_STATE = Pattern.compile(
            "(?i)(\\.log$|cache|\\.obj$|\\.lck$|/logs/|session_logs)");
    void namedFiles() {
        begin("named", "Other files the settings name");
        Vector<String> values = new Vector<String>();
        strings(source.prefs, values, 0);
        Vector<File> files = new Vector<File>();
        for (String v : values)
            if (PathRewrite.PATHLIKE.matcher(v.trim()).find() && !LegacySource.isUrl(v)
                    && !v.startsWith("/WebInterface"))
                files.addElement(source.resolveFile(v));
        // rewriter.named is locked while it is read.
        synchronized (rewriter.named) { files.addAll(rewriter.named); }   // files the path rewrite met
        java.util.HashSet<String> done = new java.util.HashSet<String>();
        for (File f : files) if (done.add(f.getPath())) {
            // Backslashes become '/', so the /logs/ test works on Windows paths too.
            if (!f.isFile() || NOT_STATE.matcher(f.getPath().replace('\\', '/')).find()) continue;
            File t = rewriter.map(f);
            // A file already copied, kept or set aside this run is not copied a second time.
            if (t == null || !allowed(t) || state.seen.contains(rel(t))) continue;
            copyFile(f, t);
        }
    }
    static void strings(Object o, Vector<String> out, int depth) {
        // Nesting deeper than 12 levels is not searched for values.
        if (depth > 12) return;
        if (o instanceof String) out.addElement((String) o);
        else if (o instanceof Properties) for (Object v : ((Properties) o).values()) strings(v, out, depth + 1);
        else if (o instanceof Vector) for (Object v : (Vector) o) strings(v, out, depth + 1);
    }

    /** Recorded files no longer in the legacy folder: moved to
     * migration/removed/<stamp>/, never deleted, and reported. One
     * changed in v27 since it was copied is kept. */
    void goneSinceLast() {
        begin("gone", "Gone from the legacy copy since the last copy");
        // On a first copy there are no earlier records to compare with.
        if (first) return;
        // Iterates over a copy, since records are removed inside the loop.
        for (State.Rec rec : new Vector<State.Rec>(state.files.values())) {
            // Seen this run, or its legacy source still exists: not gone.
            if (state.seen.contains(rec.rel) || new File(rec.src).exists()) continue;
            File dst = new File(target, rec.rel);
            try {
                // a file changed after we placed it is not ours to move
                if (dst.exists() && (rec.kind.equals("v27")
                        || dst.length() != rec.dst_size || dst.lastModified() != rec.dst_time))
                    { removed.addElement(rec.rel + ": gone from the legacy copy, but changed in v27: kept"); continue; }
                if (dst.exists()) {
                    File to = new File(target, "migration/removed/" + stamp + "/" + rec.rel);
                    to.getParentFile().mkdirs();
                    java.nio.file.Files.move(dst.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    step.files++;
                }
                removed.addElement(rec.rel + ": gone from the legacy copy, moved to migration/removed/" + stamp + "/");
                // The record is dropped even when the v27 file was already gone.
                state.files.remove(rec.rel);
            } catch (Exception e) { errors.addElement(rec.rel + ": " + e); }
        }
    }
}
