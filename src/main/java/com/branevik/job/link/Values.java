package com.branevik.job.link;

import com.branevik.utils.activity.file.Buf;
import com.branevik.utils.activity.file.In;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The values the job link carries, and the accessors its readers use.
 *
 * <p>A value is a tag byte and its body, with the varints and strings of
 * {@link ItemStream}, whose tags 0 string, 1 map and 2 list it shares:
 *
 * <pre>
 *   0 string   varint length, UTF-8
 *   1 map      varint count, then a string key and a value per entry
 *   2 list     varint count, then the values
 *   3 null     4 false     5 true
 *   6 whole number, zigzag varint
 *   7 double, 8 bytes big-endian
 *   8 bytes    varint length, the bytes
 *   9 Java     varint length, the serialized object
 * </pre>
 *
 * Maps come back as LinkedHashMap in the order they were written, lists as
 * ArrayList, every whole number as a Long. A Java value is written only when
 * the sender allows it, and read only through a filter.
 */
public final class Values {
    static final int STRING = 0, MAP = 1, LIST = 2, NULL = 3, FALSE = 4, TRUE = 5, LONG = 6, DOUBLE = 7, BYTES = 8, JAVA = 9;
    /** Maps and lists nested deeper than this fail, as in ItemStream. */
    static final int MAX_DEPTH = 64;

    private Values() {
    }

    /** A map of the given keys and values, in that order. */
    @SuppressWarnings("unchecked")
    public static LinkedHashMap of(Object... kv) {
        if (kv.length % 2 != 0) throw new IllegalArgumentException("Values.of needs a value for every key");
        LinkedHashMap m = new LinkedHashMap(Math.max(4, kv.length));
        for (int x = 0; x < kv.length; x += 2) m.put(String.valueOf(kv[x]), kv[x + 1]);
        return m;
    }

    public static String s(Map m, String k) {
        return s(m, k, "");
    }

    /** The value as text; dflt when it is missing or null. */
    public static String s(Map m, String k, String dflt) {
        Object v = m == null ? null : m.get(k);
        if (v == null) return dflt;
        return v instanceof String ? (String) v : String.valueOf(v);
    }

    /** The value as a whole number, from a number or its text; dflt otherwise. */
    public static long n(Map m, String k, long dflt) {
        Object v = m == null ? null : m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
        return dflt;
    }

    /** True for Boolean.TRUE and for the text "true". */
    public static boolean b(Map m, String k) {
        Object v = m == null ? null : m.get(k);
        if (v instanceof Boolean) return ((Boolean) v).booleanValue();
        return v instanceof String && ((String) v).trim().equalsIgnoreCase("true");
    }

    /** The map itself, or an empty one when the value is not a map. */
    public static Map map(Map m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Map ? (Map) v : new LinkedHashMap();
    }

    /** The list itself, or an empty one when the value is not a list. */
    public static List list(Map m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof List ? (List) v : new ArrayList();
    }

    /** The bytes, or null when the value is not bytes. */
    public static byte[] bytes(Map m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    /**
     * The shapes the rest of the server keeps: a map becomes Properties and a
     * list a Vector, all the way down. Numbers and booleans become their text,
     * as Properties hold them; bytes stay bytes. A null in a map is left out,
     * since Properties cannot hold it.
     */
    @SuppressWarnings("unchecked")
    public static Object legacy(Object v) {
        if (v instanceof Map) {
            Object[] entries;
            synchronized (v) {
                entries = ((Map) v).entrySet().toArray();
            }
            Properties p = new Properties();
            for (int x = 0; x < entries.length; x++) {
                Map.Entry e = (Map.Entry) entries[x];
                Object o = legacy(e.getValue());
                if (o != null) p.put(String.valueOf(e.getKey()), o);
            }
            return p;
        }
        if (v instanceof List) {
            Object[] items = ((List) v).toArray();
            Vector l = new Vector(items.length);
            for (int x = 0; x < items.length; x++) l.addElement(legacy(items[x]));
            return l;
        }
        if (v == null || v instanceof String || v instanceof byte[]) return v;
        return String.valueOf(v);
    }

    /** The text entries of a Properties as a map; other values are left out. */
    @SuppressWarnings("unchecked")
    public static Map strings(Properties p) {
        LinkedHashMap m = new LinkedHashMap();
        Object[] entries;
        synchronized (p) {
            entries = p.entrySet().toArray();
        }
        for (int x = 0; x < entries.length; x++) {
            Map.Entry e = (Map.Entry) entries[x];
            if (e.getValue() instanceof String) m.put(String.valueOf(e.getKey()), e.getValue());
        }
        return m;
    }

    public static byte[] encode(Object v) throws IOException {
        return encode(v, false);
    }

    /** @param allow_java write a value the link has no tag for as serialized
     * Java; without it such a value is an IOException. */
    public static byte[] encode(Object v, boolean allow_java) throws IOException {
        Buf b = new Buf(256);
        write(b, v, allow_java, 0);
        return b.toBytes();
    }

    static void write(Buf b, Object v, boolean allow_java, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("a link value nested deeper than " + MAX_DEPTH);
        if (v == null) {
            b.write(NULL);
        } else if (v instanceof String) {
            b.write(STRING);
            b.string((String) v);
        } else if (v instanceof Boolean) {
            b.write(((Boolean) v).booleanValue() ? TRUE : FALSE);
        } else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            b.write(LONG);
            b.zvarint(((Number) v).longValue());
        } else if (v instanceof Double || v instanceof Float) {
            b.write(DOUBLE);
            b.writeLong(Double.doubleToLongBits(((Number) v).doubleValue()));
        } else if (v instanceof byte[]) {
            b.write(BYTES);
            b.varint(((byte[]) v).length);
            b.write((byte[]) v);
        } else if (v instanceof Map) {
            Object[] entries;
            // Snapshot under the map's own monitor, as ItemStream does, so a Hashtable being
            // changed elsewhere is not read half-way.
            synchronized (v) {
                entries = ((Map) v).entrySet().toArray();
            }
            b.write(MAP);
            b.varint(entries.length);
            for (int x = 0; x < entries.length; x++) {
                Map.Entry e = (Map.Entry) entries[x];
                b.string(String.valueOf(e.getKey()));
                write(b, e.getValue(), allow_java, depth + 1);
            }
        } else if (v instanceof List) {
            Object[] items = ((List) v).toArray();
            b.write(LIST);
            b.varint(items.length);
            for (int x = 0; x < items.length; x++) write(b, items[x], allow_java, depth + 1);
        } else if (allow_java && v instanceof Serializable) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(v);
            }
            b.write(JAVA);
            b.varint(bytes.size());
            b.write(bytes.toByteArray());
        } else {
            throw new IOException("a value the job link does not carry: " + v.getClass().getName());
        }
    }

    public static Object decode(byte[] b) throws IOException {
        return decode(b, 0, b.length, null);
    }

    /**
     * @param java_filter an ObjectInputFilter pattern the Java values must
     * pass; null refuses every Java value.
     */
    public static Object decode(byte[] b, int off, int len, String java_filter) throws IOException {
        In in = new In(b, off, len);
        Object v = read(in, java_filter, 0);
        if (in.more()) throw new IOException("a link value followed by stray bytes");
        return v;
    }

    @SuppressWarnings("unchecked")
    static Object read(In in, String java_filter, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("a link value nested deeper than " + MAX_DEPTH);
        int tag = in.read();
        switch (tag) {
            case STRING:
                return in.string();
            case NULL:
                return null;
            case FALSE:
                return Boolean.FALSE;
            case TRUE:
                return Boolean.TRUE;
            case LONG:
                return in.zvarint();
            case DOUBLE:
                return Double.longBitsToDouble(in.readLong());
            case BYTES: {
                int n = in.varintInt();
                // Checked before allocating, so a length field alone cannot allocate.
                if (n > in.end - in.pos) throw new IOException("link bytes longer than the value");
                byte[] d = new byte[n];
                System.arraycopy(in.b, in.pos, d, 0, n);
                in.skip(n);
                return d;
            }
            case MAP: {
                int n = in.varintInt();
                // An entry takes at least two bytes: an empty key and a one-byte value.
                if (n > (in.end - in.pos) / 2) throw new IOException("link map longer than the value");
                LinkedHashMap m = new LinkedHashMap(Math.min(n, 1024) * 2);
                for (int x = 0; x < n; x++) {
                    String k = in.string();
                    m.put(k, read(in, java_filter, depth + 1));
                }
                return m;
            }
            case LIST: {
                int n = in.varintInt();
                if (n > in.end - in.pos) throw new IOException("link list longer than the value");
                ArrayList l = new ArrayList(Math.min(n, 1024));
                for (int x = 0; x < n; x++) l.add(read(in, java_filter, depth + 1));
                return l;
            }
            case JAVA: {
                int n = in.varintInt();
                if (n > in.end - in.pos) throw new IOException("link Java value longer than the value");
                if (java_filter == null) throw new IOException("the other side sent a Java value, which this link does not accept");
                ByteArrayInputStream bytes = new ByteArrayInputStream(in.b, in.pos, n);
                in.skip(n);
                try (ObjectInputStream oin = new ObjectInputStream(bytes)) {
                    oin.setObjectInputFilter(ObjectInputFilter.Config.createFilter(java_filter));
                    return oin.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException("a Java value of a class not here: " + e.getMessage());
                }
            }
            default:
                throw new IOException("unknown link value tag " + tag);
        }
    }
}
