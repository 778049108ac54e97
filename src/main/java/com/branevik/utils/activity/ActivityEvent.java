package com.branevik.utils.activity;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event. Cells are stored sparsely (int code, long, object) — only columns actually
 * set take space. Bounded: 4000 chars/value, 200 chars/map key, 200 map pairs/cell,
 * 256,000 chars/event total.
 */
public final class ActivityEvent implements RowValues {

    public static final int MAX_VALUE_CHARS = 4000;
    public static final int MAX_MAP_PAIRS   = 200;
    public static final int MAX_EVENT_CHARS = 256_000;

    public final Stream stream;
    public long id;
    public long ts;

    /**
     * Cells live in parallel arrays: slot x uses codes[x], longs[x] and objs[x] for x < n. A null
     * objs entry means the cell holds a long.
     */
    int n = 0;
    int[] codes = new int[12];
    long[] longs = new long[12];
    Object[] objs = new Object[12];  // String for T; LinkedHashMap<String,String> for M
    /**
     * Running total of text characters in this event: string values plus map keys and values. It
     * is checked against MAX_EVENT_CHARS.
     */
    int chars = 0;

    public ActivityEvent(Stream stream, long ts) {
        if (stream == null) throw new IllegalArgumentException("no stream");
        this.stream = stream;
        this.ts = ts;
    }

    private int find(int code) {
        for (int x = 0; x < n; x++) if (codes[x] == code) return x;
        return -1;
    }

    private int slot(Col c) {
        int i = find(c.code);
        if (i >= 0) return i;
        // Capacity doubles, e.g. 12 to 24. It starts at 12, so the doubled length is never zero.
        if (n == codes.length) {
            int len = n * 2;
            codes = Arrays.copyOf(codes, len);
            longs = Arrays.copyOf(longs, len);
            objs = Arrays.copyOf(objs, len);
        }
        codes[n] = c.code;
        return n++;
    }

    /**
     * Marks the event as truncated by storing 1 in the TRUNCATED cell. truncated() tests for
     * exactly that value.
     */
    private void truncate() {
        int i = slot(Schema.TRUNCATED);
        longs[i] = 1L;
        objs[i] = null;
    }

    /** Set a column by descriptor. No-op for unknown columns. Type coercion: L columns parse
     *  the string to long; M columns are built with {@link #put} instead; null/empty values
     *  are ignored. */
    public ActivityEvent set(Col c, String v) {
        if (c == null || v == null || v.isEmpty() || !stream.has(c)) return this;
        // Header columns can only be set through the long overload.
        if (c == Schema.TS || c == Schema.ID) return this;          // system header columns
        if (c.type == 'L') {
            Long l = parseLong(v);
            if (l != null) set(c, l.longValue());
            return this;
        }
        if (c.type == 'M') return this;                              // use put() for maps
        if (v.length() > MAX_VALUE_CHARS) {
            v = v.substring(0, MAX_VALUE_CHARS);
            truncate();
        }
        int i = find(c.code);
        // Only a previous string value is refunded, so replacing a value charges just the
        // difference in length.
        int old = (i < 0 || !(objs[i] instanceof String)) ? 0 : ((String) objs[i]).length();
        // If the value would exceed the event budget, it is dropped entirely, any earlier value
        // stays, and the event is flagged.
        if (chars - old + v.length() > MAX_EVENT_CHARS) { truncate(); return this; }
        chars += v.length() - old;
        // The slot is claimed only after the budget check, so a rejected value leaves no empty
        // cell.
        i = slot(c);
        objs[i] = v;
        return this;
    }

    public ActivityEvent set(Col c, long v) {
        if (c == null || !stream.has(c)) return this;
        if (c == Schema.TS) { ts = v; return this; }
        if (c == Schema.ID) { id = v; return this; }
        // Text columns receive the decimal form, e.g. 42 becomes "42".
        if (c.type != 'L') return set(c, Long.toString(v));          // coerce numeric T columns
        int i = slot(c);
        longs[i] = v;
        // Clearing objs makes getLong read this long rather than returning 0 for an earlier
        // string.
        objs[i] = null;
        return this;
    }

    /** Name-based convenience. */
    public ActivityEvent set(String col, String v) { return set(Schema.col(col), v); }
    public ActivityEvent set(String col, long v)   { return set(Schema.col(col), v); }

    /** Add one key/value pair to an M column. Over-long keys/values are truncated; a new key
     *  beyond 200 pairs on a cell drops the pair and marks the event truncated. Insertion
     *  order kept. */
    public ActivityEvent put(Col c, String key, String value) {
        if (c == null || c.type != 'M' || !stream.has(c)
                || key == null || key.isEmpty() || value == null || value.isEmpty()) return this;
        if (key.length() > 200) key = key.substring(0, 200);
        if (value.length() > MAX_VALUE_CHARS) value = value.substring(0, MAX_VALUE_CHARS);
        int i = slot(c);
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, String> m = (LinkedHashMap<String, String>) objs[i];
        if (m == null) { m = new LinkedHashMap<>(); objs[i] = m; }
        String old = m.get(key);
        if (old == null && m.size() >= MAX_MAP_PAIRS) { truncate(); return this; }
        // A new key costs key plus value. A replacement costs only the value delta. For example,
        // new key "a" with "xy" adds 3, and then "xy" replaced by "xyz" adds 1.
        int add = (old == null ? key.length() : 0) + value.length() - (old == null ? 0 : old.length());
        if (chars + add > MAX_EVENT_CHARS) { truncate(); return this; }
        chars += add;
        m.put(key, value);
        return this;
    }

    // ---- RowValues ----
    public boolean has(Col c) {
        // ts and id are always reported present.
        if (c == Schema.TS || c == Schema.ID) return true;
        return find(c.code) >= 0;
    }
    public boolean isNull(Col c) { return !has(c); }

    public long getLong(Col c) {
        if (c == Schema.TS) return ts;
        if (c == Schema.ID) return id;
        int i = find(c.code);
        if (i < 0) return 0L;
        // Text cells are not parsed, so they read as 0.
        if (objs[i] instanceof String) return 0L;  // T stored as text
        return longs[i];
    }

    public String getString(Col c) {
        if (c == Schema.TS) return Long.toString(ts);
        if (c == Schema.ID) return Long.toString(id);
        int i = find(c.code);
        if (i < 0) return "";
        Object o = objs[i];
        // Long cells have no object and are rendered as decimal text.
        if (o == null) return c.type == 'L' ? Long.toString(longs[i]) : "";
        if (o instanceof String) return (String) o;
        return o.toString();
    }

    public Map<String, String> getMap(Col c) {
        int i = find(c.code);
        if (i < 0 || !(objs[i] instanceof Map)) return Collections.emptyMap();
        return Collections.unmodifiableMap((Map<String, String>) objs[i]);
    }

    // ---- introspection ----
    /** Number of cells set on this event. */
    public int size() { return n; }
    public Col colAt(int x) { return Schema.col(codes[x]); }
    public boolean truncated() { return getLong(Schema.TRUNCATED) == 1L; }

    /** Parse a string to a long. Accepts a plain long or a double (truncated toward zero);
     *  unparsable, NaN and infinite values give null. */
    static Long parseLong(String s) {
        s = s.trim();
        // Anything over 19 characters is rejected before parsing.
        if (s.isEmpty() || s.length() > 19) return null;   // cheap overflow guard
        try { return Long.parseLong(s); } catch (NumberFormatException e) { /* fall through */ }
        try {
            double d = Double.parseDouble(s);
            if (Double.isNaN(d) || Double.isInfinite(d)) return null;
            // The cast truncates toward zero, so "2.9" gives 2 and "-2.9" gives -2. Out-of-range
            // doubles clamp to Long.MIN_VALUE or Long.MAX_VALUE.
            return (long) d;
        } catch (NumberFormatException e) { return null; }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(stream.name).append(" id=").append(id).append(" ts=").append(ts);
        for (int x = 0; x < n; x++)
            sb.append(' ').append(Schema.col(codes[x]).name).append('=').append(getString(Schema.col(codes[x])));
        return sb.toString();
    }
}
