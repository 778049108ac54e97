package com.branevik.utils.activity.file;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.ActivityLog;
import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.RowValues;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.Stream;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * The file back end, with no database.
 *
 * Level 0 segments, sealed days, cube files and the manifest that names them,
 * all in one directory per node. Files are written once at their final name;
 * manifest.json (with manifest.prev as the copy before it) says which are live.
 */
public final class FileBackend {

    /** The manifest format written by this class. */
    public static final int FORMAT = 1;

    /** The directory one node writes. */
    public final File dir;
    /** The node number. */
    public final int node;

    final ActivityLog log;
    /**
     * A read-only backend never takes the lock, sweeps or writes manifests. flush and seal throw,
     * and retention and rebuildCubes return 0.
     */
    final boolean writable;
    /** Guards the catalog swap, the pins and the pending deletes. */
    final Object lock = new Object();

    /** The catalog readers see. Replaced whole, under [lock]. */
    volatile Catalog catalog;

    /** Pinned catalog versions. A file may be deleted only once no answer can
     *  still be reading the version that used it. */
    final TreeMap<Long, Integer> pins = new TreeMap<>();

    /** Files dropped from the catalog but not yet deleted, and the version that
     *  first does not use them. Deleted when nothing older is pinned. */
    final List<Object[]> pending = new ArrayList<>();

    final ReaderCache readers = new ReaderCache();

    /** The LOCK file and the OS file lock on it, held for the node's life. The
     *  text in it names the holder, for the error message and the liveness check. */
    RandomAccessFile lockRaf;
    FileLock fileLock;
    /** When the stamp was last written. */
    long lastStamp = 0;

    public FileBackend(File dir, int node, ActivityLog log, boolean writable) {
        // A null log becomes ActivityLog.NONE, so log calls need no null check.
        this.dir = dir; this.node = node; this.log = log != null ? log : ActivityLog.NONE;
        this.writable = writable;
        // Starts empty; nothing is read from disk until open() or refresh().
        this.catalog = Catalog.empty(node);
    }

    /**
     * Fault injection for tests.
     *
     * Set it to the name of a point below and the backend throws there instead
     * of finishing.
     */
    public static volatile String failAt = null;
    /**
     * failAt is static, so it applies to every backend in the JVM.
     */
    static void hook(String point) throws IOException {
        if (point.equals(failAt)) throw new IOException("test failure at " + point);
    }

    /**
     * Take the node's lock.
     *
     * The LOCK file is read first: if it names a holder that is still alive and
     * stamped recently, the node is refused. Then the OS file lock is taken, and
     * our own stamp is written into the file.
     */
    void acquireLock() throws IOException {
        dir.mkdirs();
        File f = new File(dir, "LOCK");
        String me = stampText();
        // An empty LOCK file, as close() leaves it, skips the holder check.
        if (f.exists() && f.length() > 0) {
            String[] s = new String(Codec.readAll(f), StandardCharsets.UTF_8).trim().split("\t");
            // A stamp with fewer than three tab-separated fields is ignored.
            if (s.length >= 3) {
                long age = System.currentTimeMillis() - parse(s[2]);
                boolean sameHost = s[0].equals(host());
                // On our host, ask the OS whether that process still runs. From
                // another host the pid means nothing, so the stamp's age decides.
                boolean alive = sameHost
                    ? ProcessHandle.of(parse(s[1])).isPresent() && parse(s[1]) != ProcessHandle.current().pid()
                    : age < STAMP_FRESH;
                // On this host the holder counts as alive only if its pid runs and is not this
                // process's own pid, so a stamp this process left does not refuse it here. A
                // running holder whose stamp is older than STAMP_FRESH is also let past this
                // check. The OS lock below still decides.
                if (alive && age < STAMP_FRESH)
                    throw new IOException("node " + node + " is in use by " + s[0] + " process " + s[1] + " (" + dir + "); give each server its own node number");
            }
        }
        lockRaf = new RandomAccessFile(f, "rw");
        // tryLock returns null when another process holds the lock; OverlappingFileLockException
        // means this JVM already holds it. Both refuse the node.
        try { fileLock = lockRaf.getChannel().tryLock(); } catch (OverlappingFileLockException e) { fileLock = null; }
        if (fileLock == null) {
            // Closed so that no handle on LOCK stays open after the refusal.
            lockRaf.close(); lockRaf = null;
            throw new IOException("node " + node + " is in use by another process (" + dir + "); give each server its own node number");
        }
        // The stamp is written only once the OS lock is held, so a refused opener never overwrites
        // the holder's stamp.
        writeStamp(me);
    }

    /**
     * Refreshed every 30,000 ms and stale after 90,000 ms, so a writer on another host reads as
     * stopped only after missing about three refreshes.
     */
    static final long STAMP_EVERY = 30000;   // rewrite the stamp this often
    /** A stamp older than this, from another host, reads as a stopped writer. */
    static final long STAMP_FRESH = 90000;

    static long parse(String s) {
        // A field that does not parse reads as 0. As a time, that makes the stamp look ancient, so
        // it never refuses the node.
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
    static String host() {
        try { return InetAddress.getLocalHost().getHostName(); } catch (Exception e) { return "unknown"; }
    }
    String stampText() {
        return host() + "\t" + ProcessHandle.current().pid() + "\t" + System.currentTimeMillis();
    }

    void writeStamp(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // Truncate first, so a shorter stamp does not leave the tail of a longer one behind.
        lockRaf.setLength(0);
        lockRaf.seek(0);
        lockRaf.write(b);
        // Forced to disk so that a reader on another host sees the new time.
        lockRaf.getFD().sync();
        lastStamp = System.currentTimeMillis();
    }

    /** Rewrite the stamp——cheap enough to call often; it writes at most every STAMP_EVERY. */
    public void stamp() {
        // Does nothing on a read-only backend or after close, where lockRaf is null.
        if (lockRaf == null || System.currentTimeMillis() - lastStamp < STAMP_EVERY) return;
        try { writeStamp(stampText()); }
        catch (IOException e) { log.log(1, "ACTIVITY: could not refresh the node stamp: " + e); }
    }

    /** Open the node's directory. A writer takes the lock first. */
    public void open() throws IOException {
        // Only a writer takes the lock, so a read-only backend can open a node another process
        // writes.
        if (writable) acquireLock();
        try {
            load();
        } catch (IOException | RuntimeException e) {
            close();   // do not leave the node's lock held after a failure
            throw e;
        }
    }

    /** Read the manifest, the sealed days and the months, and swap in the catalog they make. */
    @SuppressWarnings("unchecked")
    void load() throws IOException {
        JSONObject m = readManifest();
        // Without a manifest the watermark starts at 0 and is raised from the adopted segments'
        // highest ids. With one, the stored watermark is kept as it is.
        long watermark = 0, version = 1, sealedVersion = 1;
        List<Catalog.L0> l0 = new ArrayList<>();
        List<Catalog.Part> parts = new ArrayList<>();
        if (m != null) {
            watermark = num(m.get("watermark"));
            // Stored versions below 1 are read as 1.
            version = Math.max(1, num(m.get("catalog_version")));
            sealedVersion = Math.max(1, num(m.get("sealed_version")));
            for (Object o : list(m.get("l0"))) {
                JSONObject j = (JSONObject) o;
                Stream st = Schema.stream(str(j.get("stream")));
                File f = new File(dir, str(j.get("file")));
                // An entry naming an unknown stream, or a file no longer on disk, is left out
                // rather than failing the load.
                if (st != null && f.exists())
                    l0.add(new Catalog.L0(st, str(j.get("day")), num(j.get("first")), f, num(j.get("rows"))));
            }
            for (Object o : list(m.get("cube_l0"))) {
                JSONObject j = (JSONObject) o;
                CubeDef c = CubeDef.byName(str(j.get("cube")));
                File f = new File(dir, str(j.get("file")));
                if (c != null && f.exists())
                    parts.add(new Catalog.Part(c, (int) num(j.get("version")), str(j.get("day")), num(j.get("first")), f));
            }
        } else if (writable) {
            // No readable manifest: take whatever whole files are on disk as the level 0.
            adopt(l0, parts);
        }
        // Without a manifest, the watermark comes from the highest id on disk.
        for (Catalog.L0 f : l0)
            watermark = Math.max(watermark, m == null ? maxId(f.file) : 0);

        // Sealed state.
        Map<Stream, TreeMap<String, Catalog.DayState>> days = new HashMap<>();
        File seg = new File(dir, "seg");
        for (Stream st : Schema.streams()) {
            File sd = new File(seg, st.name);
            File[] years = sd.listFiles();
            if (years == null) continue;
            for (File y : years) {
                File[] fs = y.listFiles();
                if (fs == null) continue;
                for (File f : fs) if (f.getName().endsWith(".day")) {
                    try {
                        Catalog.DayState d = readDay(st, f);
                        days.computeIfAbsent(st, s -> new TreeMap<>()).put(d.day, d);
                    }
                    // Skip it rather than fail: one broken day must not stop the load.
                    catch (Exception e) { log.log(0, "ACTIVITY: unreadable day file " + f + ", the day is left out: " + e); }
                }
            }
        }

        // Finish a seal that wrote its .day and met the crash before the manifest.
        boolean dropped = false;
        // A seal writes its .day file before the manifest. If the process stopped between the two,
        // the manifest still lists level 0 segments that the .day already records as absorbed.
        // They are dropped here so their rows are not counted twice, and the manifest is rewritten
        // below.
        for (Iterator<Catalog.L0> it = l0.iterator(); it.hasNext();) {
            Catalog.L0 f = it.next();
            TreeMap<String, Catalog.DayState> dayMap = days.get(f.stream);
            Catalog.DayState d = dayMap == null ? null : dayMap.get(f.day);
            if (d != null && d.absorbed.contains(f.firstId)) {
                it.remove(); dropped = true;
            }
        }
        // The same for level 0 cube parts: a part is matched to its day through the firstId it
        // shares with its segment.
        for (Iterator<Catalog.Part> it = parts.iterator(); it.hasNext();) {
            Catalog.Part p = it.next();
            TreeMap<String, Catalog.DayState> dayMap = days.get(p.cube.stream);
            Catalog.DayState d = dayMap == null ? null : dayMap.get(p.day);
            if (d != null && d.absorbed.contains(p.firstId)) { it.remove(); dropped = true; }
        }

        // Monthly layers.
        Map<CubeDef, TreeMap<String, Catalog.Month>> months = new HashMap<>();
        File cube = new File(dir, "cube");
        for (CubeDef c : CubeDef.ALL) {
            File[] years = new File(cube, c.name).listFiles();
            if (years == null) continue;
            for (File y : years) {
                File[] fs = y.listFiles();
                if (fs == null) continue;
                for (File f : fs) {
                    String n = f.getName();
                    if (n.endsWith(".cud") && n.length() >= 6) {
                        try {
                            CubeFile.Content ct = CubeFile.read(f, c);
                            // A file for which CubeFile.read returns null is skipped.
                            if (ct == null) continue;
                            // A month file is keyed by the first six characters of its name. When
                            // two files name the same month, the one modified last wins; the loser
                            // is not in the catalog, and collectGarbage removes it.
                            Catalog.Month old = months.computeIfAbsent(c, x -> new TreeMap<>()).get(n.substring(0, 6));
                            if (old == null || old.file.lastModified() <= f.lastModified())
                                months.get(c).put(n.substring(0, 6), new Catalog.Month(c, n.substring(0, 6), f, ct.cover));
                        }
                        catch (Exception e) { log.log(1, "ACTIVITY: unreadable month file " + f + ": " + e); }
                    }
                }
            }
        }

        // The loaded catalog is numbered one above the versions the manifest stored.
        Catalog c = new Catalog(node, version + 1, sealedVersion + 1, watermark,
            l0, parts, days, months);
        synchronized (lock) { this.catalog = c; }
        if (writable) {
            // Runs after the swap, against the catalog just built, so files dropped above
            // (absorbed level 0 entries, month files that lost) are deleted too. Only a writer
            // sweeps.
            collectGarbage(c);
            // The manifest is rewritten only when disk no longer matches it: level 0 entries were
            // dropped, or level 0 was adopted with no manifest.
            if (dropped || (m == null && !c.l0.isEmpty())) writeManifest(c);
        }
    }

    /**
     * Take over the level 0 files found on disk when there is no manifest.
     *
     * A segment is taken only if it opens as a whole segment; a cube part only
     * if its name parses and the file reads.
     */
    void adopt(List<Catalog.L0> l0, List<Catalog.Part> parts) {
        File[] fs = new File(dir, "l0").listFiles();
        if (fs != null) for (File f : fs) {
            String n = f.getName();
            if (!n.endsWith(".cas")) continue;
            try (SegmentReader r = new SegmentReader(f)) {
                // An adopted segment's day comes from its smallest ts, and its firstId from its
                // smallest id.
                l0.add(new Catalog.L0(r.stream, DayKey.of(r.minTs), r.minId, f, r.rows));
            } catch (Exception e) {
                log.log(0, "ACTIVITY: no manifest, and " + f + " is not a whole segment: " + e);
            }
        }
        File[] ps = new File(new File(dir, "cube"), "l0").listFiles();
        if (ps != null) for (File f : ps) {
            String n = f.getName();
            if (!n.endsWith(".cub")) continue;
            // <cube>-<day>-<firstId>.cub
            String[] p = n.substring(0, n.length() - 4).split("-");
            if (p.length < 3) continue;
            CubeDef c = CubeDef.byName(p[0]);
            if (c == null) continue;
            // A part whose id does not parse, or whose file fails to read, is skipped without a
            // log line.
            try {
                // A name written by rebuildCubes carries ".v<version>" after the first id; the id
                // is the text before the dot. The part still takes the cube's current version.
                long first = Long.parseLong(p[2].indexOf('.') > 0 ? p[2].substring(0, p[2].indexOf('.')) : p[2]);
                CubeFile.Content ct = CubeFile.read(f, c);
                if (ct != null) parts.add(new Catalog.Part(c, c.version, p[1], first, f));
            } catch (Exception e) {}
        }
        if (!l0.isEmpty())
            log.log(0, "ACTIVITY: no readable manifest; took the " + l0.size() + " level 0 segments found on disk");
    }

    /** The highest id in the file, or 0 if it cannot be read. */
    static long maxId(File f) {
        try (SegmentReader r = new SegmentReader(f)) { return r.maxId; }
        catch (Exception e) { return 0; }
    }

    /** Load the catalog again; it is swapped in only if the load succeeds. */
    public void refresh() throws IOException {
        load();
    }

    /** A value that changes when manifest.json is rewritten. */
    public long manifestStamp() {
        File f = new File(dir, "manifest.json");
        // Changes when either the modification time or the size changes. Example: time 1000 and
        // length 50 give 31,050. A missing file gives 0.
        return f.lastModified() * 31 + f.length();
    }

    /** manifest.json, or the one before it if that is missing or will not parse. */
    JSONObject readManifest() {
        // The previous copy is used only when manifest.json is missing, does not parse, or is not
        // a JSON object.
        for (String name : new String[] { "manifest.json", "manifest.prev" }) {
            File f = new File(dir, name);
            if (!f.exists()) continue;
            try {
                Object o = JSONValue.parseWithException(new String(Codec.readAll(f), StandardCharsets.UTF_8));
                if (o instanceof JSONObject) return (JSONObject) o;
            } catch (Exception e) {
                log.log(0, "ACTIVITY: unreadable " + f + ": " + e);
            }
        }
        return null;
    }

    /** Delete data files the catalog does not name. */
    void collectGarbage(Catalog c) {
        Set<String> named = new HashSet<>();
        // Compared by absolute path, the same form sweep checks.
        for (File f : c.files()) named.add(f.getAbsolutePath());
        int removed = 0;
        // Only the top level of l0 is swept; seg and cube are walked down into their stream, cube
        // and year folders.
        removed += sweep(new File(dir, "l0"), named, false);
        removed += sweep(new File(dir, "seg"), named, true);
        removed += sweep(new File(dir, "cube"), named, true);
        // tmp is never named by any manifest, so everything in it goes.
        removed += sweep(new File(dir, "tmp"), Collections.emptySet(), true);
        if (removed > 0)
            log.log(0, "ACTIVITY: removed " + removed + " files no flush or seal had committed");
    }

    int sweep(File d, Set<String> named, boolean deep) {
        File[] fs = d.listFiles();
        if (fs == null) return 0;
        int n = 0;
        for (File f : fs) {
            if (f.isDirectory()) { if (deep) n += sweep(f, named, true); continue; }
            String name = f.getName();
            // Only data file suffixes match, so .day files, chain.log, LOCK and the manifests are
            // never swept.
            boolean data = name.endsWith(".cas") || name.endsWith(".cub") || name.endsWith(".cud")
                    || name.endsWith(".tmp") || name.endsWith(".spill");
            if (data && !named.contains(f.getAbsolutePath()) && f.delete()) n++;
        }
        return n;
    }

    /** The manifest, written atomically, keeping one previous copy. */
    @SuppressWarnings("unchecked")
    void writeManifest(Catalog c) throws IOException {
        JSONObject m = new JSONObject();
        m.put("format", (long) FORMAT);
        m.put("node", (long) node);
        m.put("watermark", c.watermark);
        m.put("catalog_version", c.version);
        m.put("sealed_version", c.sealedVersion);
        JSONArray a = new JSONArray();
        for (Catalog.L0 f : c.l0) {
            JSONObject j = new JSONObject();
            j.put("stream", f.stream.name); j.put("day", f.day);
            j.put("first", f.firstId); j.put("rows", f.rows); j.put("file", rel(f.file));
            a.add(j);
        }
        m.put("l0", a);
        JSONArray p = new JSONArray();
        for (Catalog.Part f : c.parts) {
            JSONObject j = new JSONObject();
            j.put("cube", f.cube.name); j.put("version", (long) f.version);
            j.put("day", f.day); j.put("first", f.firstId); j.put("file", rel(f.file));
            p.add(j);
        }
        m.put("cube_l0", p);
        byte[] b = m.toJSONString().getBytes(StandardCharsets.UTF_8);
        File cur = new File(dir, "manifest.json"), prev = new File(dir, "manifest.prev");
        // The current manifest becomes manifest.prev before the new one is written. A crash
        // between the two leaves no manifest.json, and readManifest then reads manifest.prev.
        if (cur.exists()) Codec.replace(cur, prev);
        Codec.writeAtomic(cur, b, 0, b.length);
    }

    String rel(File f) {
        String base = dir.getAbsolutePath() + File.separator;
        String p = f.getAbsolutePath();
        // Files under dir are stored relative, with '/' separators, so the manifest reads the same
        // on any platform. A file outside dir keeps its absolute path.
        return (p.startsWith(base) ? p.substring(base.length()) : p).replace(File.separatorChar, '/');
    }

    /** Parse a .day file back into a DayState. */
    @SuppressWarnings("unchecked")
    Catalog.DayState readDay(Stream st, File f) throws IOException {
        JSONObject j;
        try { j = (JSONObject) JSONValue.parseWithException(new String(Codec.readAll(f), StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IOException(e.toString()); }
        File folder = f.getParentFile();
        List<Catalog.SegFile> files = new ArrayList<>();
        for (Object o : list(j.get("files"))) {
            JSONObject s = (JSONObject) o;
            // Segment names are relative to the folder of the .day file itself.
            files.add(new Catalog.SegFile(new File(folder, str(s.get("name"))),
                num(s.get("rows")), num(s.get("size")), str(s.get("sha256"))));
        }
        Set<Long> absorbed = new HashSet<>();
        for (Object o : list(j.get("absorbed"))) absorbed.add(num(o));
        Map<String, File> cubes = new LinkedHashMap<>();
        Map<String, Integer> versions = new LinkedHashMap<>();
        Object co = j.get("cubes");
        if (co instanceof Map) for (Object e : ((Map<?, ?>) co).entrySet()) {
            Map.Entry<?, ?> en = (Map.Entry<?, ?>) e;
            JSONObject cj = (JSONObject) en.getValue();
            CubeDef def = CubeDef.byName(String.valueOf(en.getKey()));
            if (def == null) continue;   // a layer nothing here builds: it does not block the load
            // Cube files resolve under dir/cube/<cube>/, with the year folder carried in the
            // stored name (see writeDay).
            cubes.put(def.name, new File(new File(new File(dir, "cube"), def.name), str(cj.get("file"))));
            versions.put(def.name, (int) num(cj.get("version")));
        }
        return new Catalog.DayState(st, str(j.get("day")), (int) num(j.get("gen")), files, absorbed, cubes, versions, f);
    }

    /** Write a .day file. */
    @SuppressWarnings("unchecked")
    void writeDay(Catalog.DayState d) throws IOException {
        JSONObject j = new JSONObject();
        j.put("stream", d.stream.name); j.put("day", d.day); j.put("gen", (long) d.gen);
        JSONArray fs = new JSONArray();
        for (Catalog.SegFile s : d.files) {
            JSONObject o = new JSONObject();
            o.put("name", s.file.getName()); o.put("rows", s.rows); o.put("size", s.size);
            o.put("sha256", s.sha256); fs.add(o);
        }
        j.put("files", fs);
        JSONArray ab = new JSONArray();
        for (Long l : d.absorbed) ab.add(l);
        j.put("absorbed", ab);
        JSONObject cubes = new JSONObject();
        for (Map.Entry<String, File> en : d.cubeFiles.entrySet()) {
            JSONObject o = new JSONObject();
            // Stored as the first four characters of the day, a slash, and the file name: the
            // cubeFolder layout, relative to the cube's own folder.
            o.put("file", d.day.substring(0, 4) + "/" + en.getValue().getName());
            // Every key in cubeFiles needs an entry in cubeVersions; a missing one fails on
            // unboxing.
            o.put("version", (long) d.cubeVersions.get(en.getKey()));
            cubes.put(en.getKey(), o);
        }
        j.put("cubes", cubes);
        byte[] b = j.toJSONString().getBytes(StandardCharsets.UTF_8);
        Codec.writeAtomic(d.dayFile, b, 0, b.length);
    }

    /**
     * A Number is taken as it is and other values are parsed as text; null, and text that does not
     * parse, give 0.
     */
    static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o == null) return 0;
        return parse(o.toString());
    }
    static String str(Object o) { return o == null ? "" : o.toString(); }

    /** The list a manifest field holds, or the empty list if it is missing or not a list. */
    static List<?> list(Object o) { return o instanceof List ? (List<?>) o : Collections.emptyList(); }

    File segFolder(Stream st, String day) { return new File(new File(new File(dir, "seg"), st.name), day.substring(0, 4)); }
    File cubeFolder(CubeDef c, String day) { return new File(new File(new File(dir, "cube"), c.name), day.substring(0, 4)); }

    /* ============================ pinned swapping ============================ */

    /** A catalog version held while a query runs, so its files cannot vanish mid-answer. */
    public final class Pin implements AutoCloseable {
        public final Catalog catalog;
        boolean closed = false;
        Pin(Catalog c) { this.catalog = c; }
        public FileBackend backend() { return FileBackend.this; }
        /**
         * A second close does nothing, so each pin lowers its version's count once.
         */
        @Override public void close() {
            synchronized (lock) {
                if (closed) return;
                closed = true;
                Long v = catalog.version;
                Integer n = pins.get(v);
                // The key is removed at zero, so firstKey is always the oldest version still
                // pinned.
                if (n == null || n <= 1) pins.remove(v); else pins.put(v, n - 1);
            }
        }
    }

    /** Pin the current catalog. Close the pin when the work using it is done. */
    public Pin pin() {
        // Read and counted under the lock, so no publish can come between reading the catalog and
        // pinning it.
        synchronized (lock) {
            Catalog c = catalog;
            pins.merge(c.version, 1, Integer::sum);
            return new Pin(c);
        }
    }

    /**
     * Unpinned: files of the returned catalog can be deleted while the caller still reads them.
     */
    public Catalog catalog() { return catalog; }

    /** Swap a new catalog in, and mark for deletion the files only the old one used. */
    void publish(Catalog next, Collection<File> dropped) {
        synchronized (lock) {
            catalog = next;
            // Each dropped file is tagged with the first version that no longer uses it.
            for (File f : dropped) pending.add(new Object[] { f, next.version });
        }
        deletePending();
    }

    /** Delete marked files that no pinned version can still reach. */
    public void deletePending() {
        List<File> now = new ArrayList<>();
        synchronized (lock) {
            long oldest = pins.isEmpty() ? Long.MAX_VALUE : pins.firstKey();
            for (Iterator<Object[]> it = pending.iterator(); it.hasNext();) {
                Object[] p = it.next();
                // A file marked at version v may go once every pinned version is v or newer.
                // Example: a file dropped when version 7 was published is kept by a pin on 6, but
                // not by pins on 7 or 8. With no pins, everything marked goes.
                if (oldest >= (Long) p[1]) { now.add((File) p[0]); it.remove(); }
            }
        }
        // Delete outside the lock. A file whose delete fails is queued again.
        List<Object[]> retry = new ArrayList<>();
        for (File f : now) {
            readers.drop(f);   // close the handle, or the delete cannot happen on Windows
            // Queued again with version 0, which every oldest pin satisfies, so the next call
            // tries the delete again.
            if (f.exists() && !f.delete()) retry.add(new Object[] { f, 0L });
        }
        if (!retry.isEmpty()) synchronized (lock) { pending.addAll(retry); }
    }

    /* ================================== flush ================================== */

    static final Comparator<RowValues> TS_ID = (a, b) -> {
        int c = Long.compare(a.getLong(Schema.TS), b.getLong(Schema.TS));
        return c != 0 ? c : Long.compare(a.getLong(Schema.ID), b.getLong(Schema.ID));
    };

    /**
     * Turn a run of events into level 0 segments and level 0 cube files, and
     * publish them with a new manifest.
     *
     * Only events with ids above the current watermark and up to [cut] are
     * written; the watermark then advances to [cut]. On failure every file this
     * call wrote is deleted.
     */
    public void flush(List<ActivityEvent> events, long cut) throws IOException {
        if (!writable) throw new IOException("read-only");
        // Group by stream and day, dropping the ids the caller did not allow.
        Map<String, List<ActivityEvent>> groups = new TreeMap<>();
        for (ActivityEvent e : events) {
            // Ids at or below the watermark were written by an earlier flush; ids above cut are
            // left for a later one.
            if (e.id > cut || e.id <= catalog.watermark) continue;
            // Keyed "stream\tday" in a TreeMap, so groups are written in key order.
            groups.computeIfAbsent(e.stream.name + "\t" + DayKey.of(e.ts), k -> new ArrayList<>()).add(e);
        }
        List<Catalog.L0> newL0 = new ArrayList<>();
        List<Catalog.Part> newParts = new ArrayList<>();
        List<File> written = new ArrayList<>();
        try {
            for (Map.Entry<String, List<ActivityEvent>> en : groups.entrySet()) {
                List<ActivityEvent> g = en.getValue();
                Stream st = g.get(0).stream;
                String day = en.getKey().substring(en.getKey().indexOf('\t') + 1);
                g.sort(TS_ID);
                // The group's smallest id names the files and is the firstId a later seal records
                // as absorbed. The segment and its cube parts share it.
                long first = Long.MAX_VALUE;
                for (ActivityEvent e : g) first = Math.min(first, e.id);
                File f = new File(new File(dir, "l0"), st.name + "-" + day + "-" + first + ".cas");
                SegmentWriter w = new SegmentWriter(f, st, 0, 1);
                try {
                    // A failed add aborts the writer, whose file is not yet in [written].
                    for (ActivityEvent e : g) w.add(e);
                } catch (IOException | RuntimeException ex) { w.abort(); throw ex; }
                w.finish();
                written.add(f);
                newL0.add(new Catalog.L0(st, day, first, f, g.size()));
                hook("flush.segment");

                // The level 0 cube file for this group: a PART, never the finished
                // day, because other parts can exist for the same day.
                for (CubeDef c : CubeDef.of(st)) {
                    CubeFile.Builder b = new CubeFile.Builder(c);
                    for (ActivityEvent e : g) b.add(e, e.ts);
                    File pf = new File(new File(new File(dir, "cube"), "l0"),
                        c.name + "-" + day + "-" + first + ".cub");
                    CubeFile.write(pf, c, false, b.rows(), null);
                    written.add(pf);
                    newParts.add(new Catalog.Part(c, c.version, day, first, pf));
                }
            }

            hook("flush.manifest");
            // The manifest is written before the catalog is swapped, both under the lock. If the
            // write throws, readers keep the old catalog and the catch deletes this call's files.
            synchronized (lock) {
                Catalog.Builder b = catalog.edit();
                b.l0.addAll(newL0);
                b.parts.addAll(newParts);
                // The watermark never moves back. An empty event list still advances it to cut and
                // writes a manifest.
                b.watermark = Math.max(b.watermark, cut);
                Catalog next = b.build();
                writeManifest(next);
                // Swapped directly, not through publish, because nothing is dropped.
                catalog = next;
            }
        } catch (IOException | RuntimeException e) {
            for (File f : written) f.delete();
            throw e;
        }
    }

    /* ====================================== seal ====================================== */

    /** Days with level 0 segments that closed at least an hour ago, oldest first. */
    public List<Object[]> daysToSeal(long now) {
        // Keep one hour open, so a day is not sealed while events may still arrive for it.
        String settled = DayKey.of(now - 3_600_000);
        List<Object[]> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Only days strictly before the settled key qualify. Example: at 00:30 the settled key is
        // the previous day's, so that day is not returned until 01:00.
        for (Catalog.L0 f : catalog.l0)
            if (f.day.compareTo(settled) < 0 && seen.add(f.stream.name + "\t" + f.day))
                out.add(new Object[] { f.stream, f.day });
        // Sorted by day key as text, with one entry per stream and day.
        out.sort((a, b) -> ((String) a[1]).compareTo((String) b[1]));
        return out;
    }

    /** One segment, merged record by record with the rest of its day. */
    static final class Cursor {
        final SegmentReader r;
        int block = -1;
        SegmentReader.Block cur;
        int row;
        Cursor(SegmentReader r) { this.r = r; }

        /** Move to the next record, skipping empty blocks. */
        boolean next() throws IOException {
            do {
                // row is -1 right after a block is loaded, so this branch is skipped until the
                // block is known to have rows; row is then set to 0 below.
                if (cur != null && ++row < cur.rows) { cur.at(row); return true; }
                // Past the last block it returns false and leaves the cursor on its final block.
                if (++block >= r.blocks.length) return false;
                cur = r.block(block, r.stream.stored);
                row = -1;
            } while (cur.rows <= 0);
            row = 0;
            cur.at(0);
            return true;
        }
        long ts() { return cur.getLong(Schema.TS); }
        long id() { return cur.getLong(Schema.ID); }
    }

    /**
     * Build the per-day segments and cube files for one day, and seal it.
     *
     * The day's previous generation is read back in together with its level 0
     * segments, merged in (ts, id) order; exact duplicates are written once.
     * [stop] is checked between records: a stopped seal throws, deletes what it
     * wrote and commits nothing.
     */
    public void seal(Stream st, String day, BooleanSupplier stop) throws IOException {
        if (!writable) throw new IOException("read-only");
        Catalog c0 = catalog;
        Catalog.DayState old = c0.day(st, day);
        List<Catalog.L0> l0 = c0.l0(st, day);
        // Nothing to merge without level 0 segments; an already sealed day is then left as it is.
        if (l0.isEmpty()) return;
        // Each seal writes a new generation whose file names differ from the old ones. The old
        // files stay readable until publish deletes them.
        int gen = old == null ? 1 : old.gen + 1;
        File folder = segFolder(st, day);
        folder.mkdirs();

        // Merge everything the day holds: the previous generation and every
        // level 0 segment that reached it.
        List<File> inputs = new ArrayList<>();
        if (old != null) for (Catalog.SegFile f : old.files) inputs.add(f.file);
        for (Catalog.L0 f : l0) inputs.add(f.file);

        List<SegmentReader> opened = new ArrayList<>();
        List<Catalog.SegFile> outFiles = new ArrayList<>();
        List<File> written = new ArrayList<>();
        Map<String, File> cubeFiles = new LinkedHashMap<>();
        Map<String, Integer> cubeVersions = new LinkedHashMap<>();
        SegmentWriter w = null;
        try {
            List<Object[]> todo = new ArrayList<>();
            for (File f : inputs) {
                SegmentReader r = new SegmentReader(f);
                opened.add(r);
                todo.add(new Object[] { r, r.minTs });
            }
            todo.sort((a, b) -> Long.compare((Long) a[1], (Long) b[1]));

            PriorityQueue<Cursor> heap = new PriorityQueue<>((a, b) -> {
                int c = Long.compare(a.ts(), b.ts());
                return c != 0 ? c : Long.compare(a.id(), b.id());
            });
            List<CubeDef> cubes = CubeDef.of(st);
            List<CubeFile.Builder> builders = new ArrayList<>();
            for (CubeDef cd : cubes) builders.add(new CubeFile.Builder(cd));

            int part = 0;
            File pf = new File(folder, day + ".g" + gen + "-" + two(part) + ".cas");
            w = new SegmentWriter(pf, st, 1, 6);
            int ti = 0;
            long lastId = Long.MIN_VALUE, lastTs = Long.MIN_VALUE;
            // Every reader is already open, but a file's cursor joins the heap only once its
            // smallest ts is not past the heap's top, since no record in it can sort before that
            // top. The "<=" lets a file starting at the same ts enter before the top is taken, so
            // ties still come out in id order. An empty heap always pulls in the next file.
            while (true) {
                // Open a file when its records could come before the record at
                // the heap's top.
                if (ti < todo.size() && (heap.isEmpty() || (Long) todo.get(ti)[1] <= heap.peek().ts())) {
                    Cursor cu = new Cursor((SegmentReader) todo.get(ti++)[0]);
                    if (cu.next()) heap.add(cu);
                    continue;
                }
                if (heap.isEmpty()) break;
                Cursor cu = heap.poll();
                SegmentReader.Block row = cu.cur;
                // Each record is compared only with the last one written. That is enough because
                // the merge yields records in (ts, id) order, so copies of one record come out
                // next to each other.
                long id = cu.id(), ts = cu.ts();
                // Only exact duplicates (same ts and id) are dropped.
                if (id != lastId || ts != lastTs) {
                    // The row is written and fed to the cubes before cu.next(), which moves the
                    // cursor's block on to the next record.
                    w.add(row);
                    for (CubeFile.Builder b : builders) b.add(row, ts);
                    lastId = id; lastTs = ts;
                }
                if (cu.next()) heap.add(cu);
                // A full writer is finished and a new part started. The finished file joins
                // [written], so a later failure deletes it.
                if (w.full()) {
                    w.finish();
                    outFiles.add(new Catalog.SegFile(pf, w.rows(), pf.length(), sha256(pf)));
                    written.add(pf);
                    w = null;
                    part++;
                    pf = new File(folder, day + ".g" + gen + "-" + two(part) + ".cas");
                    w = new SegmentWriter(pf, st, 1, 6);
                }
                // Only the open writer needs an abort here; finished parts are in [written] and
                // the catch deletes them.
                if (stop != null && stop.getAsBoolean()) { w.abort(); w = null; throw new IOException("stopped"); }
            }
            if (w.rows() > 0 || outFiles.isEmpty()) {
                // An empty last part is dropped, unless it is the day's only one.
                w.finish();
                outFiles.add(new Catalog.SegFile(pf, w.rows(), pf.length(), sha256(pf)));
                written.add(pf);
            } else w.abort();
            w = null;
            hook("seal.segments");

            for (int x = 0; x < cubes.size(); x++) {
                CubeDef cd = cubes.get(x);
                File cf = new File(cubeFolder(cd, day), day + ".g" + gen + ".v" + cd.version + ".cub");
                CubeFile.write(cf, cd, false, builders.get(x).rows(), null);
                written.add(cf);
                cubeFiles.put(cd.name, cf);
                cubeVersions.put(cd.name, cd.version);
            }
            hook("seal.cubes");
        } catch (IOException | RuntimeException e) {
            if (w != null) w.abort();
            for (File f : written) f.delete();
            throw e;
        } finally {
            // The input readers are closed on every path, success or failure.
            for (SegmentReader r : opened) try { r.close(); } catch (IOException e) {}
        }

        Set<Long> absorbed = new HashSet<>();
        // Absorbed holds the firstIds from the snapshot c0. Level 0 files flushed for this day
        // after that snapshot stay in the catalog and are taken by the next seal.
        for (Catalog.L0 f : l0) absorbed.add(f.firstId);
        Catalog.DayState next = new Catalog.DayState(st, day, gen, outFiles, absorbed,
            cubeFiles, cubeVersions, new File(folder, day + ".day"));
        // The .day file is written before the manifest and is the record load trusts after a crash
        // (see the absorbed check in load). The chain line follows it because it holds this .day's
        // digest.
        writeDay(next);
        chain(st, next);

        hook("seal.manifest");
        List<File> drop = new ArrayList<>();
        // The edit starts from the current catalog, not c0, so flushes that ran during the merge
        // are kept.
        synchronized (lock) {
            Catalog.Builder b = catalog.edit();
            b.putDay(next);
            for (Iterator<Catalog.L0> it = b.l0.iterator(); it.hasNext();) {
                Catalog.L0 f = it.next();
                if (f.stream == st && f.day.equals(day) && absorbed.contains(f.firstId)) {
                    it.remove(); drop.add(f.file);
                }
            }
            for (Iterator<Catalog.Part> it = b.parts.iterator(); it.hasNext();) {
                Catalog.Part p = it.next();
                if (p.cube.stream == st && p.day.equals(day) && absorbed.contains(p.firstId)) {
                    it.remove(); drop.add(p.file);
                }
            }
            // The old generation's segments and cube files are dropped; publish deletes them only
            // after pins on older versions close.
            if (old != null) { for (Catalog.SegFile f : old.files) drop.add(f.file); drop.addAll(old.cubeFiles.values()); }
            Catalog c = b.build();
            writeManifest(c);
            publish(c, drop);
        }

        // The month holding this day now needs its overview rewritten.
        for (CubeDef cd : CubeDef.of(st)) if (cd.monthly) monthsDue.add(cd.name + "\t" + DayKey.month(day));
    }

    /**
     * Months whose overview is stale, as "cube\tmonth".
     *
     * A set, so a month is written once however many of its days changed. It
     * is kept in memory only.
     */
    final Set<String> monthsDue = Collections.synchronizedSet(new TreeSet<>());

    /** Rebuild the months that changed, and forget them. Returns how many. */
    public int writeMonths(BooleanSupplier stop) throws IOException {
        int n = 0;
        // Iterates over a copy. A month is removed only after writeMonth returns, so a throw
        // leaves it and the rest due. A month that writeMonth skips because one of its days lacks
        // a cube is removed all the same.
        for (String s : new ArrayList<>(monthsDue)) {
            // Stop is checked before each month; months not reached stay due.
            if (stop != null && stop.getAsBoolean()) break;
            String[] p = s.split("\t");
            writeMonth(CubeDef.byName(p[0]), p[1]);
            monthsDue.remove(s);
            n++;
        }
        return n;
    }

    /**
     * At least two digits: 7 gives "07", 123 gives "123".
     */
    static String two(int n) { return n < 10 ? "0" + n : Integer.toString(n); }

    static String sha256(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(f)) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) md.update(b, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            // Lowercase hex, 64 characters for the 32-byte digest.
            for (byte x : md.digest()) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    /** Append the day's generation and the digest of its .day file to the stream's chain.log. */
    void chain(Stream st, Catalog.DayState d) throws IOException {
        Chain.append(new File(new File(new File(dir, "seg"), st.name), "chain.log"),
            d.day, d.gen, sha256(d.dayFile));
    }

    /**
     * Check every sealed day of one pinned catalog against its chain and its
     * segment digests. Problems are added to [problems]; returns {days, files}.
     */
    public int[] verify(List<String> problems, BooleanSupplier stop) throws IOException {
        int days = 0, files = 0;
        // A pin is held for the whole run, so no file of the checked catalog is deleted under it.
        try (Pin p = pin()) {
            for (Stream st : Schema.streams()) {
                File log = new File(new File(new File(dir, "seg"), st.name), "chain.log");
                // No chain means nothing was recorded for this stream.
                Map<String, String[]> latest = log.exists() ? Chain.verify(log, problems) : new HashMap<>();
                for (Catalog.DayState d : p.catalog.days(st).values()) {
                    // A stop returns the counts reached so far.
                    if (stop != null && stop.getAsBoolean()) return new int[] { days, files };
                    days++;
                    if (!d.dayFile.exists()) {
                        problems.add(st.name + " " + d.day + ": its .day file is missing");
                        continue;
                    }
                    // Going by its use here, an entry holds the recorded generation at [0] and the
                    // .day digest at [1].
                    String[] link = latest.get(d.day);
                    // Only the first mismatch among chain line, digest and generation is reported
                    // for a day.
                    if (link == null) problems.add(st.name + " " + d.day + ": the chain has no line for this day");
                    else if (!link[1].equals(sha256(d.dayFile)))
                        problems.add(st.name + " " + d.day + ": the .day file is not the one the chain recorded (changed after sealing)");
                    else if (!link[0].equals(Integer.toString(d.gen)))
                        problems.add(st.name + " " + d.day + ": generation " + d.gen + " is not the one the chain recorded (" + link[0] + ")");
                    for (Catalog.SegFile s : d.files) {
                        files++;
                        if (!s.file.exists()) { problems.add(st.name + " " + d.day + ": segment " + s.file.getName() + " is missing"); continue; }
                        // A segment with no recorded digest is checked only for existence.
                        if (s.sha256 != null && !s.sha256.isEmpty()) {
                            String sum = sha256(s.file);
                            if (!sum.equals(s.sha256)) problems.add(st.name + " " + d.day + ": segment " + s.file.getName() + " was changed or replaced");
                        }
                    }
                }
            }
        }
        return new int[] { days, files };
    }

    /** Each stream's chain head, for streams that have a chain. */
    public Map<String, String> chainHeads() throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (Stream st : Schema.streams()) {
            File log = new File(new File(new File(dir, "seg"), st.name), "chain.log");
            if (log.exists()) m.put(st.name, Chain.head(log));
        }
        return m;
    }

    /**
     * Merge the day cubes of one month into a month file and publish it.
     *
     * Nothing is written if any day of the month lacks a readable cube, or if
     * the month has no days.
     */
    void writeMonth(CubeDef cd, String month) throws IOException {
        Catalog c = catalog;
        CubeFile.Builder b = new CubeFile.Builder(cd, true);
        Map<String, Integer> cover = new LinkedHashMap<>();
        // Takes the day keys from month+"00" up to, but not including, month+"99".
        for (Catalog.DayState d : c.days(cd.stream).subMap(month + "00", month + "99").values()) {
            File f = d.cube(cd);
            if (f == null) return;   // a day is still missing: do not publish half of a month
            CubeFile.Content ct = CubeFile.read(f, cd);
            if (ct == null) return;
            for (CubeRow r : ct.rows) b.merge(r);
            cover.put(d.day, d.gen);
        }
        // A month with no sealed days writes nothing.
        if (cover.isEmpty()) return;
        // The file name carries the catalog version, so each rewrite gets a new name. The file it
        // replaces can then go through publish while pins still read it. month+"01" only supplies
        // the year folder.
        File mf = new File(cubeFolder(cd, month + "01"), month + ".v" + c.version + ".cud");
        CubeFile.write(mf, cd, true, b.rows(), cover);
        // No manifest write: month files are found on load by scanning the cube folders.
        synchronized (lock) {
            Catalog.Builder nb = catalog.edit();
            TreeMap<String, Catalog.Month> m = nb.months.get(cd);
            Catalog.Month old = m == null ? null : m.get(month);
            nb.putMonth(new Catalog.Month(cd, month, mf, cover));
            // The replaced month file is deleted once no pin can reach it.
            publish(nb.build(), old != null && !old.file.equals(mf)
                ? Collections.singletonList(old.file) : Collections.emptyList());
        }
    }

    /**
     * Build the cube files that are missing at the current cube version: for
     * sealed days, for level 0 parts, and the months they roll up into.
     * Returns the number built.
     */
    public int rebuildCubes(BooleanSupplier stop) throws IOException {
        if (!writable) return 0;
        int done = 0;
        Set<String> monthsToWrite = new HashSet<>();

        for (CubeDef cd : CubeDef.ALL) {
            // Sealed days first.
            for (Catalog.DayState d : new ArrayList<>(catalog.days(cd.stream).values())) {
                if (stop != null && stop.getAsBoolean()) return done;
                // Skips days that already have this cube, and days with no segments left after
                // retention stripped them.
                if (d.cube(cd) != null || d.files.isEmpty()) continue;
                CubeFile.Builder b = new CubeFile.Builder(cd);
                for (Catalog.SegFile sf : d.files) addSegment(sf.file, b);
                File cf = new File(cubeFolder(cd, d.day), d.day + ".g" + d.gen + ".v" + cd.version + ".cub");
                CubeFile.write(cf, cd, false, b.rows(), null);
                synchronized (lock) {
                    // A seal may have replaced the day while this build ran;
                    // then the file built here is stale.
                    Catalog.DayState cur = catalog.day(cd.stream, d.day);
                    if (cur == null || cur.gen != d.gen) { cf.delete(); continue; }
                    Map<String, File> files = new LinkedHashMap<>(cur.cubeFiles);
                    Map<String, Integer> versions = new LinkedHashMap<>(cur.cubeVersions);
                    // The previous file for this cube, if any, is dropped once no pin reaches it.
                    File oldFile = files.put(cd.name, cf);
                    versions.put(cd.name, cd.version);
                    Catalog.DayState nd = new Catalog.DayState(cur.stream, cur.day, cur.gen,
                        new ArrayList<>(cur.files), new HashSet<>(cur.absorbed), files, versions, cur.dayFile);
                    // The .day and its chain line are written inside the lock, so no other swap
                    // changes the day between the generation check and the publish.
                    writeDay(nd);
                    chain(cur.stream, nd);
                    Catalog.Builder nb = catalog.edit();
                    nb.putDay(nd);
                    publish(nb.build(), oldFile != null && !oldFile.equals(cf)
                        ? Collections.singletonList(oldFile) : Collections.emptyList());
                }
                if (cd.monthly) monthsToWrite.add(cd.name + "\t" + DayKey.month(d.day));
                done++;
            }
            // Then the level 0 parts.
            for (Catalog.L0 f : new ArrayList<>(catalog.l0(cd.stream, null))) {
                if (stop != null && stop.getAsBoolean()) return done;
                boolean have = false;
                for (Catalog.Part p : catalog.parts(cd, f.day))
                    if (p.firstId == f.firstId && p.version == cd.version) have = true;
                if (have) continue;
                CubeFile.Builder b = new CubeFile.Builder(cd);
                addSegment(f.file, b);
                // The ".v<version>" suffix keeps this name apart from the part flush wrote for the
                // same segment. adopt strips it to read the id.
                File pf = new File(new File(new File(dir, "cube"), "l0"),
                    cd.name + "-" + f.day + "-" + f.firstId + ".v" + cd.version + ".cub");
                CubeFile.write(pf, cd, false, b.rows(), null);
                synchronized (lock) {
                    // A seal may have absorbed the segment while this build ran;
                    // then the part would never be read.
                    boolean still = false;
                    for (Catalog.L0 x : catalog.l0) if (x.file.equals(f.file)) still = true;
                    if (!still) { pf.delete(); continue; }
                    Catalog.Builder nb = catalog.edit();
                    List<File> drop = new ArrayList<>();
                    for (Iterator<Catalog.Part> it = nb.parts.iterator(); it.hasNext();) {
                        Catalog.Part p = it.next();
                        // Every part for this segment and cube is replaced, whatever its version.
                        if (p.cube == cd && p.firstId == f.firstId && p.day.equals(f.day)) {
                            it.remove(); drop.add(p.file);
                        }
                    }
                    nb.parts.add(new Catalog.Part(cd, cd.version, f.day, f.firstId, pf));
                    Catalog c = nb.build();
                    writeManifest(c);
                    publish(c, drop);
                }
                done++;
            }
        }

        // Every month with sealed days but no month file.
        for (CubeDef cd : CubeDef.ALL) {
            if (!cd.monthly) continue;
            for (String day : catalog.days(cd.stream).keySet()) {
                String month = DayKey.month(day);
                // Also queues months whose file is missing or was removed.
                if (catalog.month(cd, month) == null) monthsToWrite.add(cd.name + "\t" + month);
            }
        }
        monthsDue.addAll(monthsToWrite);
        // These months share monthsDue with those a seal queued, and all of them are written here.
        done += writeMonths(stop);
        return done;
    }

    /** Read every row of a segment into a cube builder. */
    static void addSegment(File f, CubeFile.Builder b) throws IOException {
        try (SegmentReader r = new SegmentReader(f)) {
            // Only the columns the cube needs are read: its keys, ts and each spec's column.
            List<Col> want = new ArrayList<>(b.def.keys);
            want.add(Schema.TS);
            for (CubeDef.Spec s : b.def.specs) want.add(s.col);
            for (int x = 0; x < r.blocks.length; x++) {
                SegmentReader.Block blk = r.block(x, want);
                for (int i = 0; i < blk.rows; i++) { blk.at(i); b.add(blk, blk.getLong(Schema.TS)); }
            }
        }
    }

    /* =============================== retention =============================== */

    /**
     * Apply the retention policy once.
     *
     * Days older than the rollup window lose everything. Days older than the
     * detail window (per stream from [detailDays], else [defaultDetail]) lose
     * their segments and the cubes whose day files follow the detail window;
     * the rewritten .day is written before anything is deleted. Level 0 files
     * older than the detail window go, and so do month files older than the
     * rollup window. Returns the number of files removed.
     */
    public int retention(long now, int defaultDetail, Map<String, Integer> detailDays, int rollupDays) throws IOException {
        if (!writable) return 0;
        int removed = 0;
        // The long literal keeps the product in long arithmetic. An int product would pass 2^31 −
        // 1 after 24 days: 25 × 86,400,000 = 2,160,000,000.
        String rollCut = DayKey.of(now - rollupDays * 86_400_000L);
        for (Stream st : Schema.streams()) {
            Integer dd = detailDays == null ? null : detailDays.get(st.name);
            String detailCut = DayKey.of(now - (dd == null ? defaultDetail : dd) * 86_400_000L);

            for (Catalog.DayState d : new ArrayList<>(catalog.days(st).values())) {
                // Past the rollup window the whole day goes, .day file included.
                if (d.day.compareTo(rollCut) < 0) {
                    List<File> drop = new ArrayList<>();
                    for (Catalog.SegFile f : d.files) drop.add(f.file);
                    drop.addAll(d.cubeFiles.values());
                    drop.add(d.dayFile);
                    synchronized (lock) {
                        Catalog.Builder b = catalog.edit();
                        // Days are not listed in the manifest; load finds them from .day files.
                        // Deleting the .day file through publish is what keeps the day from coming
                        // back.
                        b.removeDay(st, d.day);
                        publish(b.build(), drop);
                    }
                    removed += drop.size();
                    continue;
                }
                // Skips days inside the detail window. It also skips days already stripped (no
                // segments and no day-grain cube), so they are not rewritten on every run.
                if (d.day.compareTo(detailCut) >= 0 || (d.files.isEmpty() && !hasDayGrainCube(d))) continue;

                List<File> drop = new ArrayList<>();
                // Keep only the cubes that outlive the detail window.
                Map<String, File> cubes = new LinkedHashMap<>();
                Map<String, Integer> versions = new LinkedHashMap<>();
                for (Map.Entry<String, File> en : d.cubeFiles.entrySet()) {
                    CubeDef cd = CubeDef.byName(en.getKey());
                    // Cubes with an unknown name are kept.
                    if (cd != null && cd.dayFilesFollowDetail()) { drop.add(en.getValue()); continue; }
                    cubes.put(en.getKey(), en.getValue());
                    versions.put(en.getKey(), d.cubeVersions.get(en.getKey()));
                }
                // Write the .day without the segments first, and only then
                // delete: an interrupted retention leaves unreferenced files,
                // never missing ones.
                Catalog.DayState nd = new Catalog.DayState(st, d.day, d.gen, new ArrayList<>(),
                    new HashSet<>(d.absorbed), cubes, versions, d.dayFile);
                // The generation stays the same, and the chain gets a new line for it with the new
                // digest. Absorbed is kept, so load can still drop stale level 0 entries.
                writeDay(nd);
                chain(st, nd);
                for (Catalog.SegFile f : d.files) drop.add(f.file);
                synchronized (lock) {
                    Catalog.Builder b = catalog.edit();
                    b.putDay(nd);
                    publish(b.build(), drop);
                }
                removed += drop.size();
            }

            // Level 0 segments and parts past the detail window.
            List<File> drop = new ArrayList<>();
            synchronized (lock) {
                Catalog.Builder b = catalog.edit();
                for (Iterator<Catalog.L0> it = b.l0.iterator(); it.hasNext();) {
                    Catalog.L0 f = it.next();
                    if (f.stream == st && f.day.compareTo(detailCut) < 0) { it.remove(); drop.add(f.file); }
                }
                for (Iterator<Catalog.Part> it = b.parts.iterator(); it.hasNext();) {
                    Catalog.Part p = it.next();
                    if (p.cube.stream == st && p.day.compareTo(detailCut) < 0) { it.remove(); drop.add(p.file); }
                }
                // The manifest is written only when level 0 entries were dropped.
                if (!drop.isEmpty()) {
                    Catalog c = b.build();
                    writeManifest(c);
                    publish(c, drop);
                }
            }
            removed += drop.size();
        }

        // Month files before the rollup window.
        String monthCut = rollCut.substring(0, 6);
        // Months strictly before the month holding rollCut go; that month itself is kept.
        for (CubeDef cd : CubeDef.ALL) {
            TreeMap<String, Catalog.Month> m = catalog.months.get(cd);
            if (m == null) continue;
            // Months are listed from the catalog read outside the lock; each removal edits the
            // catalog that is current under the lock.
            for (Catalog.Month mo : new ArrayList<>(m.values())) {
                if (mo.month.compareTo(monthCut) >= 0) continue;
                synchronized (lock) {
                    Catalog.Builder b = catalog.edit();
                    b.removeMonth(cd, mo.month);
                    publish(b.build(), Collections.singletonList(mo.file));
                    removed++;
                }
            }
        }
        return removed;
    }

    /** Does this day still hold a cube whose file lives and dies with the detail window? */
    static boolean hasDayGrainCube(Catalog.DayState d) {
        for (String n : d.cubeFiles.keySet()) {
            CubeDef cd = CubeDef.byName(n);
            if (cd != null && cd.dayFilesFollowDetail()) return true;
        }
        return false;
    }

    /**
     * Rewrite the store with one value replaced.
     *
     * It seals every day with level 0 data first, so the value is also
     * replaced in data that had not been sealed yet. Returns the number of
     * days rewritten.
     */
    public int redact(Col col, String value, String replacement, long now, BooleanSupplier stop) throws IOException {
        // Seals every day with level 0 data, not only settled ones, so unsealed rows are rewritten
        // too. A stop during a seal throws out of this method.
        for (Object[] d : daysToSealAll()) seal((Stream) d[0], (String) d[1], stop);
        int days = 0;
        for (Stream st : Schema.streams()) {
            if (!st.has(col)) continue;
            for (Catalog.DayState d : new ArrayList<>(catalog.days(st).values())) {
                if (stop != null && stop.getAsBoolean()) return days;
                // Stop is checked between days only; once a rewrite starts, it runs to the end.
                if (!contains(d, col, value)) continue;
                rewrite(st, d, col, value, replacement);
                days++;
            }
        }
        // A month with days past the detail window is not rebuilt from day cubes, so a month file
        // that still holds the value is rewritten from itself, with the same cover.
        for (CubeDef cd : CubeDef.ALL) {
            int k = cd.keyIndex(col);
            TreeMap<String, Catalog.Month> m = catalog.months.get(cd);
            if (k < 0 || m == null) continue;
            for (Catalog.Month mo : new ArrayList<>(m.values())) {
                if (stop != null && stop.getAsBoolean()) return days;
                CubeFile.Content ct = CubeFile.read(mo.file, cd);
                if (ct == null) continue;
                CubeFile.Builder b = new CubeFile.Builder(cd, true);
                boolean hit = false;
                for (CubeRow r : ct.rows) {
                    if (match(r.keys[k], value, col)) { r.keys[k] = col.caseless ? replacement.toLowerCase(java.util.Locale.ROOT) : replacement; hit = true; }
                    b.merge(r);
                }
                if (!hit) continue;
                File mf = new File(cubeFolder(cd, mo.month + "01"), mo.month + ".v" + catalog.version + ".cud");
                CubeFile.write(mf, cd, true, b.rows(), mo.cover);
                synchronized (lock) {
                    Catalog.Builder nb = catalog.edit();
                    nb.putMonth(new Catalog.Month(cd, mo.month, mf, mo.cover));
                    publish(nb.build(), mo.file.equals(mf) ? Collections.emptyList() : Collections.singletonList(mo.file));
                }
            }
        }
        return days;
    }

    /** Every day that has any level 0 data, regardless of when it closed. */
    List<Object[]> daysToSealAll() {
        List<Object[]> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Catalog.L0 f : catalog.l0)
            if (seen.add(f.stream.name + "\t" + f.day)) out.add(new Object[] { f.stream, f.day });
        out.sort((a, b) -> ((String) a[1]).compareTo((String) b[1]));
        return out;
    }

    /**
     * Does any segment of this day hold the value?
     *
     * For 'S' columns the segment's dictionary answers. Other columns are
     * skipped when the segment's filter rules the value out, and scanned
     * otherwise.
     */
    boolean contains(Catalog.DayState d, Col col, String value) throws IOException {
        for (Catalog.SegFile f : d.files) {
            try (SegmentReader r = new SegmentReader(f.file)) {
                if (!r.has(col)) continue;
                if (col.type == 'S') {
                    // A dictionary id above 0 means the value is in the segment's dictionary.
                    if (r.dictId(col, value) > 0) return true;
                } else {
                    // Only needle columns consult the filter; other columns are always scanned.
                    if (col.needle && !r.segmentMightContain(col, Hash64.key(value))) continue;
                    for (int b = 0; b < r.blocks.length; b++) {
                        SegmentReader.Block blk = r.block(b, Collections.singletonList(col));
                        for (int i = 0; i < blk.rows; i++)
                            if (match(blk.at(i).getString(col), value, col)) return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean match(String s, String value, Col col) {
        return col.caseless ? s.equalsIgnoreCase(value) : s.equals(value);
    }

    /** Rewrite one day's files, replacing the value with [replacement]. */
    void rewrite(Stream st, Catalog.DayState d, Col col, String value, String replacement) throws IOException {
        int gen = d.gen + 1;
        File folder = segFolder(st, d.day);
        List<Catalog.SegFile> outFiles = new ArrayList<>();
        List<CubeDef> cubes = CubeDef.of(st);
        List<CubeFile.Builder> builders = new ArrayList<>();
        for (CubeDef cd : cubes) builders.add(new CubeFile.Builder(cd));

        int part = 0;
        // One output file per input file: part numbers restart at 00 in the new generation, and
        // rows are not merged.
        for (Catalog.SegFile f : d.files) {
            File pf = new File(folder, d.day + ".g" + gen + "-" + two(part++) + ".cas");
            try (SegmentReader r = new SegmentReader(f.file)) {
                SegmentWriter w = new SegmentWriter(pf, st, 1, 6);
                // One wrapper, pointed at each row in turn.
                Redacted rv = new Redacted(col, value, replacement);
                // The cube builders get the same wrapper, so the day's cubes are rebuilt without
                // the value too.
                try {
                for (int b = 0; b < r.blocks.length; b++) {
                    SegmentReader.Block blk = r.block(b, st.stored);
                    for (int i = 0; i < blk.rows; i++) {
                        rv.row = blk.at(i);
                        w.add(rv);
                        for (CubeFile.Builder cb : builders) cb.add(rv, blk.getLong(Schema.TS));
                    }
                }
                } catch (IOException | RuntimeException ex) { w.abort(); throw ex; }
                w.finish();
                outFiles.add(new Catalog.SegFile(pf, w.rows(), pf.length(), sha256(pf)));
            }
        }
        Map<String, File> cubeFiles = new LinkedHashMap<>();
        Map<String, Integer> cubeVersions = new LinkedHashMap<>();
        for (int x = 0; x < cubes.size(); x++) {
            CubeDef cd = cubes.get(x);
            File cf = new File(cubeFolder(cd, d.day), d.day + ".g" + gen + ".v" + cd.version + ".cub");
            CubeFile.write(cf, cd, false, builders.get(x).rows(), null);
            cubeFiles.put(cd.name, cf);
            cubeVersions.put(cd.name, cd.version);
        }
        // Absorbed is carried over unchanged.
        Catalog.DayState nd = new Catalog.DayState(st, d.day, gen, outFiles, new HashSet<>(d.absorbed),
            cubeFiles, cubeVersions, d.dayFile);
        writeDay(nd);
        chain(st, nd);
        List<File> drop = new ArrayList<>();
        for (Catalog.SegFile f : d.files) drop.add(f.file);
        drop.addAll(d.cubeFiles.values());
        synchronized (lock) {
            Catalog.Builder b = catalog.edit();
            b.putDay(nd);
            publish(b.build(), drop);
        }
        // writeMonths below writes every due month, including months queued before this call.
        for (CubeDef cd : cubes) if (cd.monthly) monthsDue.add(cd.name + "\t" + DayKey.month(d.day));
        // Rewrite the months now, so no month file still carries the value.
        writeMonths(null);
    }

    /** One row of a day being rewritten, with one value replaced. */
    static final class Redacted implements RowValues {
        final Col col; final String value, replacement;
        RowValues row;
        Redacted(Col c, String v, String r) { col = c; value = v; replacement = r; }
        @Override public boolean isNull(Col c) { return row.isNull(c); }
        @Override public long getLong(Col c) { return row.getLong(c); }
        @Override public Map<String, String> getMap(Col c) { return row.getMap(c); }
        @Override public String getString(Col c) {
            String s = row.getString(c);
            // Only the chosen column, and only values that match under the column's case rule, are
            // replaced.
            return c == col && match(s, value, col) ? replacement : s;
        }
    }

    /* ================================================================
       Import
       ================================================================ */

    /** Write a day of imported events as a level 0 segment, and seal the day. */
    public void importDay(Stream st, String day, List<ActivityEvent> events) throws IOException {
        if (events.isEmpty()) return;
        // Sorts the caller's list in place.
        events.sort(TS_ID);
        long first = Long.MAX_VALUE;
        for (ActivityEvent e : events) first = Math.min(first, e.id);
        File f = new File(new File(dir, "l0"), st.name + "-" + day + "-" + first + ".cas");
        SegmentWriter w = new SegmentWriter(f, st, 0, 1);
        for (ActivityEvent e : events) w.add(e);
        w.finish();
        // The watermark is not touched, and imported ids are not checked against it.
        synchronized (lock) {
            Catalog.Builder b = catalog.edit();
            b.l0.add(new Catalog.L0(st, day, first, f, events.size()));
            Catalog c = b.build();
            writeManifest(c);
            catalog = c;
        }
        // Sealed at once, merging with any existing generation of the day. Months are only queued;
        // finishImport writes them.
        seal(st, day, null);
    }

    /** After an import run, write every due month's overview. */
    public void finishImport() throws IOException {
        writeMonths(null);
    }

    /* ============================= segment reader cache ============================= */

    /**
     * Open segment files, reused.
     *
     * Reference-counted with an identity check on release: a reader dropped
     * while a caller still holds it is closed when it is handed back.
     */
    public SegmentReader reader(File f) throws IOException { return readers.acquire(f); }

    /** Hand a reader obtained from reader() back to the cache. */
    public void release(SegmentReader r) { readers.release(r); }

    static final class ReaderCache {
        static final int MAX = 256;
        /**
         * Access order (the true flag): iteration starts at the least recently used reader, which
         * evict closes first.
         */
        final LinkedHashMap<String, Object[]> map = new LinkedHashMap<>(64, 0.75f, true);

        synchronized SegmentReader acquire(File f) throws IOException {
            String k = f.getAbsolutePath();
            Object[] e = map.get(k);
            // A cached reader is shared; each acquire must be matched by exactly one release.
            if (e != null) { e[1] = (Integer) e[1] + 1; return (SegmentReader) e[0]; }
            SegmentReader r = new SegmentReader(f);
            map.put(k, new Object[] { r, 1 });
            evict();
            return r;
        }

        synchronized void release(SegmentReader r) {
            Object[] e = map.get(r.file.getAbsolutePath());
            // The identity check matters when a reader was dropped and a new one for the same file
            // was cached since. The old reader is then closed on release instead of lowering the
            // new one's count.
            if (e != null && e[0] == r) { e[1] = Math.max(0, (Integer) e[1] - 1); evict(); }
            // No longer cached (dropped or evicted while held): close it now.
            else close(r);
        }

        /** The file is gone. Close any reader on it now——required on Windows. */
        synchronized void drop(File f) {
            Object[] e = map.get(f.getAbsolutePath());
            // A held reader is removed from the map but left open. Its holder's release then finds
            // no matching entry and closes it.
            if (e != null && (Integer) e[1] == 0) { map.remove(f.getAbsolutePath()); close((SegmentReader) e[0]); }
            else if (e != null) map.remove(f.getAbsolutePath());   // still held: the holder closes it
        }

        /**
         * Called only from the synchronized methods. Readers still held are never evicted, so the
         * map can grow past MAX while they are all in use.
         */
        void evict() {
            if (map.size() <= MAX) return;
            Iterator<Object[]> it = map.values().iterator();
            while (it.hasNext() && map.size() > MAX) {
                Object[] e = it.next();
                if ((Integer) e[1] == 0) { it.remove(); close((SegmentReader) e[0]); }
            }
        }

        synchronized void closeAll() {
            // Closes held readers too.
            for (Object[] e : map.values()) close((SegmentReader) e[0]);
            map.clear();
        }
        static void close(SegmentReader r) { try { r.close(); } catch (IOException e) {} }
    }

    /** Bytes on disk per stream, plus the span, for the resource table. */
    public Map<String, Object[]> usage() {
        Catalog c = catalog;
        Map<String, Object[]> out = new LinkedHashMap<>();
        for (Stream st : Schema.streams()) {
            long seg = 0, cube = 0, rows = 0, l0rows = 0;
            String oldest = null, newest = null;
            for (Catalog.DayState d : c.days(st).values()) {
                for (Catalog.SegFile f : d.files) { seg += f.size; rows += f.rows; }
                // Sealed segment bytes come from the sizes recorded in the .day files; cube and
                // level 0 bytes come from current file lengths.
                for (File f : d.cubeFiles.values()) cube += f.length();
                // Days iterate in key order, so the first is the oldest and the last the newest.
                if (oldest == null) oldest = d.day;
                newest = d.day;
            }
            for (Catalog.L0 f : c.l0(st, null)) {
                seg += f.file.length(); l0rows += f.rows;
                if (oldest == null || f.day.compareTo(oldest) < 0) oldest = f.day;
                if (newest == null || f.day.compareTo(newest) > 0) newest = f.day;
            }
            // A stream with no bytes at all is left out.
            if (seg + cube == 0) continue;
            // {segment bytes, cube bytes, oldest day, newest day, sealed rows, level 0 rows}
            out.put(st.name, new Object[] { seg, cube, oldest, newest, rows, l0rows });
        }
        return out;
    }

    /* ===================================== lifecycle ===================================== */

    public void close() {
        readers.closeAll();
        try { if (fileLock != null) fileLock.release(); } catch (IOException e) {}
        // Emptying LOCK lets the next acquireLock skip the holder check.
        try { if (lockRaf != null) { lockRaf.setLength(0); lockRaf.close(); } } catch (IOException e) {}
        fileLock = null; lockRaf = null;
    }

    /** Write bytes to a file. */
    static void writeRaw(File f, byte[] b) throws IOException {
        // Writes in place at the final name, so a failure partway through leaves a partial file.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b); }
    }
}
