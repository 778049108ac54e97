package com.branevik.utils.activity.file;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The fixed cube definitions. A definition can only change together with its {@link #version},
 * which is recorded in every cube file, so a file of another version is never read as the
 * current shape.
 */
public final class CubeDef {
    public static final class Spec {
        public final Col col;
        /** Keep a histogram of the values. */
        public final boolean hist;
        /** HyperLogLog distinct count instead of sum/min/max. */
        public final boolean hll;
        /** No sum, only min/max. */
        public final boolean minMaxOnly;
        /**
         * Flag letters may be combined, and any other character is ignored; "" means a plain
         * sum/min/max.
         */
        Spec(Col c, String flags) {
            col = c;
            hist = flags.contains("h");
            hll = flags.contains("u");
            minMaxOnly = flags.contains("m");
        }
    }

    /**
     * Written as a single byte in the file header, so codes must stay unique and fit in one byte.
     */
    public final int code;
    public final String name;
    /** Written to the file header; files of another version are not read. */
    public final int version;
    public final Stream stream;
    public final boolean hourGrain;
    /**
     * Order matters: file dictionaries, row sort order and key indexes follow it, so reordering
     * needs a new version.
     */
    public final List<Col> keys;
    /**
     * Order matters: it fixes the per-row array slots and the file's spec roster. A reader checks
     * only the spec count, so any reorder or flag change needs a new version.
     */
    public final List<Spec> specs;
    public final boolean monthly;
    /** Rows kept per day before the rest is folded into "(other)"; 0 means no cap. */
    public final int cap;
    /**
     * When cap is above 0 this must be one of the keys, because capping replaces that key slot
     * with "(other)".
     */
    public final Col capCol;

    CubeDef(int code, String name, int version, Stream stream, boolean hourGrain,
            Col[] keys, Spec[] specs, boolean monthly, int cap, Col capCol) {
        this.code = code;
        this.name = name;
        this.version = version;
        this.stream = stream;
        this.hourGrain = hourGrain;
        this.keys = Collections.unmodifiableList(Arrays.asList(keys));
        this.specs = Collections.unmodifiableList(Arrays.asList(specs));
        this.monthly = monthly;
        this.cap = cap;
        this.capCol = capCol;
    }

    /**
     * Returns -1 for a column that is not a key; columns are matched by equals.
     */
    public int keyIndex(Col c) {
        return keys.indexOf(c);
    }

    /** The spec for a column, or null when the cube does not measure it. */
    public Spec spec(Col c) {
        // Columns are compared by identity, so the same Col instance must be used here and in the
        // roster.
        for (Spec s : specs) if (s.col == c) {
            return s;
        }
        return null;
    }

    /** Whether day files follow the detail; true for cubes that are not hour-grained. */
    public boolean dayFilesFollowDetail() {
        return !hourGrain;
    }

    /** The bucket start for an event timestamp. */
    public long bucket(long ts) {
        // For example, ts 5_000_000 gives 3_600_000 on an hour grain and 0 on a day grain.
        return hourGrain ? DayKey.hourStart(ts) : DayKey.dayStart(ts);
    }

    // ---- the roster ------------------------------------------------------------------
    // Flag letters: h = histogram, u = HLL distinct, m = min/max only (no sum).
    static Spec s(Col c, String flags) {
        return new Spec(c, flags);
    }

    static Col[] k(Col... c) {
        return c;
    }

    static Spec[] m(Spec... s) {
        return s;
    }

    /** Every cube definition. */
    public static final List<CubeDef> ALL = Collections.unmodifiableList(build());

    /**
     * Codes and names must be unique, because byCode and byName return the first match.
     */
    private static List<CubeDef> build() {
        List<CubeDef> l = new ArrayList<>();
        l.add(new CubeDef(1, "traffic", 2, Schema.FILE, true,
            k(Schema.ACTION, Schema.OUTCOME, Schema.PROTOCOL, Schema.CONN_GROUP, Schema.NODE),
            m(s(Schema.BYTES, "h"), s(Schema.DURATION_MS, "h")), true, 0, null));
        l.add(new CubeDef(2, "file_user", 2, Schema.FILE, false,
            k(Schema.USER, Schema.CONN_GROUP, Schema.ACTION, Schema.OUTCOME, Schema.PROTOCOL),
            m(s(Schema.BYTES, ""), s(Schema.TS, "m")), true, 0, null));
        l.add(new CubeDef(3, "file_folder", 2, Schema.FILE, false,
            k(Schema.DIR1, Schema.DIR2, Schema.ACTION, Schema.OUTCOME),
            m(s(Schema.BYTES, "")), true, 0, null));
        l.add(new CubeDef(4, "file_ext", 1, Schema.FILE, false,
            k(Schema.EXT, Schema.ACTION, Schema.OUTCOME, Schema.CONN_GROUP),
            m(s(Schema.BYTES, "h")), true, 0, null));
        l.add(new CubeDef(5, "auth", 1, Schema.AUTH, true,
            k(Schema.ACTION, Schema.OUTCOME, Schema.PROTOCOL, Schema.LISTENER,
                Schema.CONN_GROUP, Schema.AUTH_METHOD, Schema.TLS, Schema.NODE),
            m(s(Schema.BYTES_IN, ""), s(Schema.BYTES_OUT, ""),
                s(Schema.DURATION_MS, "h")), true, 0, null));
        l.add(new CubeDef(6, "auth_user", 1, Schema.AUTH, false,
            k(Schema.USER, Schema.CONN_GROUP, Schema.ACTION, Schema.OUTCOME, Schema.PROTOCOL),
            m(s(Schema.DURATION_MS, ""), s(Schema.TS, "m")), true, 0, null));
        // The only capped cube: at most 50,000 rows per UTC day are kept, ranked by count, and the
        // extra IP values fold into "(other)".
        l.add(new CubeDef(7, "auth_ip", 1, Schema.AUTH, false,
            k(Schema.IP, Schema.COUNTRY, Schema.ACTION, Schema.OUTCOME),
            m(s(Schema.TS, "m")), false, 50_000, Schema.IP));
        l.add(new CubeDef(8, "auth_client", 1, Schema.AUTH, false,
            k(Schema.CLIENT, Schema.TLS, Schema.CIPHER, Schema.KEX, Schema.MAC,
                Schema.PROTOCOL, Schema.ACTION, Schema.OUTCOME),
            m(s(Schema.TS, "m")), true, 0, null));
        l.add(new CubeDef(9, "job", 1, Schema.JOB_STREAM, false,
            k(Schema.JOB, Schema.STATUS, Schema.TRIGGER, Schema.OUTCOME),
            m(s(Schema.DURATION_MS, "h"), s(Schema.BYTES, ""), s(Schema.ITEMS_IN, ""),
                s(Schema.ITEMS_OUT, ""), s(Schema.ERRORS, "")), true, 0, null));
        l.add(new CubeDef(10, "admin", 1, Schema.ADMIN, false,
            k(Schema.USER, Schema.CONN_GROUP, Schema.ACTION, Schema.COMMAND, Schema.OUTCOME),
            m(), true, 0, null));
        l.add(new CubeDef(11, "security", 1, Schema.SECURITY, true,
            k(Schema.ACTION, Schema.KIND, Schema.OUTCOME), m(), true, 0, null));
        // Distinct IPs per (action, outcome) and day.
        l.add(new CubeDef(12, "auth_distinct", 2, Schema.AUTH, false,
            k(Schema.ACTION, Schema.OUTCOME), m(s(Schema.IP, "u")), true, 0, null));
        // System health samples per node.
        l.add(new CubeDef(14, "health", 1, Schema.SAMPLE, true,
            k(Schema.NODE),
            m(s(Schema.SESSIONS, ""), s(Schema.TRANSFERS, ""), s(Schema.IN_BPS, ""),
                s(Schema.OUT_BPS, ""), s(Schema.HEAP_USED, ""), s(Schema.HEAP_MAX, ""),
                s(Schema.THREADS, ""), s(Schema.CPU_PCT, ""), s(Schema.OPEN_FILES, ""),
                s(Schema.DISK_FREE, ""), s(Schema.QUEUED, ""), s(Schema.DROPPED, ""),
                s(Schema.JOBS_RUNNING, "")), true, 0, null));
        // Share access events.
        l.add(new CubeDef(15, "share", 1, Schema.SHARE, false,
            k(Schema.USER, Schema.CONN_GROUP, Schema.ACTION, Schema.KIND, Schema.OUTCOME),
            m(s(Schema.BYTES, "")), true, 0, null));
        return l;
    }

    /**
     * Returns a new mutable list in roster order, and an empty one when no cube reads the stream.
     */
    public static List<CubeDef> of(Stream st) {
        List<CubeDef> out = new ArrayList<>();
        for (CubeDef c : ALL) if (c.stream == st) {
            out.add(c);
        }
        return out;
    }

    /**
     * Returns null for an unknown name.
     */
    public static CubeDef byName(String name) {
        for (CubeDef c : ALL) if (c.name.equals(name)) {
            return c;
        }
        return null;
    }

    /**
     * Returns null for an unknown code, for example a code read from a file of a removed cube.
     */
    public static CubeDef byCode(int code) {
        for (CubeDef c : ALL) if (c.code == code) {
            return c;
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
