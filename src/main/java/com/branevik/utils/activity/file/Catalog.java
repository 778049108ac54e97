package com.branevik.utils.activity.file;

import com.branevik.utils.activity.Stream;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The immutable description of which files are live and how they link to each other. A new Catalog
 * is produced from a previous one through {@link #edit()}, and is never modified after it is built.
 * <p>
 * It holds the l0 flush files, the cube parts, each sealed day with its state, and the cross-day
 * cube months, which are derived from the days they merge.
 */
public final class Catalog {
    /**
     * An L0 flush file for one stream and day.
     */
    public static final class L0 {
        public final Stream stream;
        public final String day;
        public final long firstId;
        public final File file;
        public final long rows;

        public L0(Stream stream, String day, long firstId, File file, long rows) {
            this.stream = stream;
            this.day = day;
            this.firstId = firstId;
            this.file = file;
            this.rows = rows;
        }
    }

    /**
     * A cube part for one day.
     */
    public static final class Part {
        public final CubeDef cube;
        public final int version;
        public final String day;
        public final long firstId;
        public final File file;

        public Part(CubeDef cube, int version, String day, long firstId, File file) {
            this.cube = cube;
            this.version = version;
            this.day = day;
            this.firstId = firstId;
            this.file = file;
        }
    }

    /** A segment file with its row count, size and SHA-256. */
    public static final class SegFile {
        public final File file;
        public final long rows;
        public final long size;
        public final String sha256;

        public SegFile(File file, long rows, long size, String sha256) {
            this.file = file;
            this.rows = rows;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * The sealed state of one day. Immutable.
     */
    public static final class DayState {
        public final Stream stream;
        public final String day;
        public final int gen;
        public final List<SegFile> files;
        public final Set<Long> absorbed;
        /**
         * cube name to its day file; only used while the matching entry in cubeVersions equals the
         * cube's current version.
         */
        public final Map<String, File> cubeFiles;
        public final Map<String, Integer> cubeVersions;
        public final File dayFile;

        public DayState(Stream stream, String day, int gen, List<SegFile> files, Set<Long> absorbed,
                        Map<String, File> cubeFiles, Map<String, Integer> cubeVersions, File dayFile) {
            this.stream = stream;
            this.day = day;
            this.gen = gen;
            this.files = Collections.unmodifiableList(files);
            this.absorbed = Collections.unmodifiableSet(absorbed);
            this.cubeFiles = Collections.unmodifiableMap(cubeFiles);
            this.cubeVersions = Collections.unmodifiableMap(cubeVersions);
            this.dayFile = dayFile;
        }

        public long rows() {
            long n = 0;
            for (SegFile f : files) {
                n += f.rows;
            }
            return n;
        }

        /**
         * The day file for a cube, or null if none was recorded under the cube's current version.
         */
        public File cube(CubeDef def) {
            Integer v = cubeVersions.get(def.name);
            if (v == null || v != def.version) {
                return null;
            }
            return cubeFiles.get(def.name);
        }
    }

    /**
     * A cross-day cube month, valid only while its cover matches the sealed days it merges.
     */
    public static final class Month {
        public final CubeDef cube;
        public final String month;
        public final File file;
        public final Map<String, Integer> cover;

        public Month(CubeDef cube, String month, File file, Map<String, Integer> cover) {
            this.cube = cube;
            this.month = month;
            this.file = file;
            this.cover = Collections.unmodifiableMap(cover);
        }
    }

    /**
     * Fields are set once; the days and months maps are not wrapped, so callers must not modify
     * them.
     */
    public final int node;
    public final long version;
    /**
     * Bumped whenever a sealed day is put or removed.
     */
    public final long sealedVersion;
    public final long watermark;
    public final List<L0> l0;
    public final List<Part> parts;
    public final Map<Stream, TreeMap<String, DayState>> days;
    public final Map<CubeDef, TreeMap<String, Month>> months;

    Catalog(int node, long version, long sealedVersion, long watermark, List<L0> l0, List<Part> parts,
            Map<Stream, TreeMap<String, DayState>> days, Map<CubeDef, TreeMap<String, Month>> months) {
        this.node = node;
        this.version = version;
        this.sealedVersion = sealedVersion;
        this.watermark = watermark;
        this.l0 = Collections.unmodifiableList(l0);
        this.parts = Collections.unmodifiableList(parts);
        this.days = days;
        this.months = months;
    }

    public static Catalog empty(int node) {
        // A fresh catalog starts at version 1, sealedVersion 1, with a watermark of 0.
        return new Catalog(node, 1, 1, 0, new ArrayList<>(), new ArrayList<>(), new HashMap<>(), new HashMap<>());
    }

    /**
     * A mutable copy for the writer.
     */
    Builder edit() {
        return new Builder(this);
    }

    static final class Builder {
        final Catalog base;
        long watermark;
        long sealedVersion;
        final List<L0> l0;
        final List<Part> parts;
        final Map<Stream, TreeMap<String, DayState>> days = new HashMap<>();
        final Map<CubeDef, TreeMap<String, Month>> months = new HashMap<>();

        Builder(Catalog c) {
            this.base = c;
            this.watermark = c.watermark;
            this.sealedVersion = c.sealedVersion;
            this.l0 = new ArrayList<>(c.l0);
            this.parts = new ArrayList<>(c.parts);
            for (Map.Entry<Stream, TreeMap<String, DayState>> en : c.days.entrySet()) {
                // Each per-stream TreeMap is copied so edits never reach the base catalog; the
                // DayState values are shared, as they are immutable.
                days.put(en.getKey(), new TreeMap<>(en.getValue()));
            }
            for (Map.Entry<CubeDef, TreeMap<String, Month>> en : c.months.entrySet()) {
                months.put(en.getKey(), new TreeMap<>(en.getValue()));
            }
        }

        void putDay(DayState d) {
            days.computeIfAbsent(d.stream, s -> new TreeMap<>()).put(d.day, d);
            // Bumped on every put, even when the same state replaces itself.
            sealedVersion++;
        }

        void removeDay(Stream st, String day) {
            TreeMap<String, DayState> m = days.get(st);
            if (m != null && m.remove(day) != null) {
                // Bumped only when a day was actually removed.
                sealedVersion++;
            }
        }

        void putMonth(Month m) {
            // Months are derived data, so they do not change sealedVersion.
            months.computeIfAbsent(m.cube, s -> new TreeMap<>()).put(m.month, m);
        }

        void removeMonth(CubeDef c, String month) {
            TreeMap<String, Month> m = months.get(c);
            if (m != null) {
                m.remove(month);
            }
        }

        Catalog build() {
            // streams and cubes left without any entries are dropped
            Map<Stream, TreeMap<String, DayState>> d = new HashMap<>();
            for (Map.Entry<Stream, TreeMap<String, DayState>> en : days.entrySet()) {
                if (!en.getValue().isEmpty()) {
                    d.put(en.getKey(), en.getValue());
                }
            }
            Map<CubeDef, TreeMap<String, Month>> m = new HashMap<>();
            for (Map.Entry<CubeDef, TreeMap<String, Month>> en : months.entrySet()) {
                if (!en.getValue().isEmpty()) {
                    m.put(en.getKey(), en.getValue());
                }
            }
            // The new catalog wraps the builder's own lists and TreeMaps, so a builder must not be
            // edited after build(). The version is always base + 1, whether or not anything
            // changed.
            return new Catalog(base.node, base.version + 1, sealedVersion, watermark, l0, parts, d, m);
        }
    }

    public TreeMap<String, DayState> days(Stream st) {
        TreeMap<String, DayState> m = days.get(st);
        // The empty map returned for an unknown stream is not stored; writes to it are lost.
        return m == null ? new TreeMap<>() : m;
    }

    public DayState day(Stream st, String day) {
        TreeMap<String, DayState> m = days.get(st);
        return m == null ? null : m.get(day);
    }

    public List<L0> l0(Stream st, String day) {
        List<L0> out = new ArrayList<>();
        for (L0 f : l0) {
            // Streams are compared by identity. A null day matches every day.
            if (f.stream == st && (day == null || f.day.equals(day))) {
                out.add(f);
            }
        }
        return out;
    }

    public List<Part> parts(CubeDef c, String day) {
        List<Part> out = new ArrayList<>();
        for (Part p : parts) {
            // Cubes are compared by identity. A null day matches every day.
            if (p.cube == c && (day == null || p.day.equals(day))) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Every day of a stream that has files: the sealed days plus the days of any l0 files, sorted.
     */
    public List<String> allDays(Stream st) {
        TreeSet<String> s = new TreeSet<>(days(st).keySet());
        for (L0 f : l0) {
            if (f.stream == st) {
                s.add(f.day);
            }
        }
        return new ArrayList<>(s);
    }

    /**
     * The month to use for a query constrained to this cube's month, or null if it must fall back to
     * merging days. The month is only returned while its cover matches the exact sealed days and
     * generations that currently fall in that month.
     */
    public Month month(CubeDef c, String month) {
        TreeMap<String, Month> m = months.get(c);
        Month mo = m == null ? null : m.get(month);
        if (mo == null) {
            return null;
        }
        Map<String, Integer> now = new LinkedHashMap<>();
        // Takes keys from month + "00" up to but not including month + "99", so day keys must be
        // the month string followed by two digits. Any added, removed or regenerated day changes
        // this map and invalidates the month.
        for (DayState d : days(c.stream).subMap(month + "00", month + "99").values()) {
            now.put(d.day, d.gen);
        }
        // Map equality ignores order, so only the day-to-gen pairs must match.
        return now.equals(mo.cover) ? mo : null;
    }

    /**
     * Every file this catalog refers to.
     */
    public List<File> files() {
        List<File> out = new ArrayList<>();
        for (L0 f : l0) {
            out.add(f.file);
        }
        for (Part p : parts) {
            out.add(p.file);
        }
        for (TreeMap<String, DayState> m : days.values()) {
            for (DayState d : m.values()) {
                out.add(d.dayFile);
                for (SegFile s : d.files) {
                    out.add(s.file);
                }
                // Includes every recorded cube file, even one whose version no longer matches the
                // cube.
                out.addAll(d.cubeFiles.values());
            }
        }
        for (TreeMap<String, Month> m : months.values()) {
            for (Month mo : m.values()) {
                out.add(mo.file);
            }
        }
        return out;
    }
}
