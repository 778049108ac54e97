/*
 * Represents a set of attributes as a bitmap plus the XDR bytes of their values, with a decoded
 * map kept alongside for reading. Builder gathers values in a TreeMap, so build encodes them
 * through Nfs4Attr in ascending attribute number. decode walks the bitmap's ids in the order
 * toArray gives and parses each value back from the bytes. Equality and hashing use only the
 * bitmap and the bytes, never the map.
 */
package net.velledex.proto;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * An fattr4: the bitmap of the attributes present and their values, encoded in attribute order.
 * Two are equal when they carry the same attributes encoded the same way, which is what VERIFY
 * compares.
 */
public final class Fattr4 {

    public static final Fattr4 EMPTY = new Fattr4(Bitmap4.EMPTY, new byte[0], Map.of());

    private final Bitmap4 mask;
    private final byte[] values;
    /**
     * Values keyed by attribute number; the constructors wrap it unmodifiable so it cannot drift
     * from values.
     */
    private final Map<Integer, Object> map;

    private Fattr4(Bitmap4 mask, byte[] values, Map<Integer, Object> map) {
        this.mask = mask;
        this.values = values;
        this.map = map;
    }

    public Bitmap4 mask() {
        return mask;
    }

    /** The values by attribute number, in attribute order. */
    public Map<Integer, Object> asMap() {
        return map;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Collects values, then encodes them in attribute order. */
    public static final class Builder {
        /**
         * The TreeMap keeps keys sorted, so setting attribute 33 and then 4 still encodes 4 first;
         * setting the same id twice keeps the last value.
         */
        private final TreeMap<Integer, Object> values = new TreeMap<>();

        public Builder set(int id, Object value) {
            values.put(id, value);
            return this;
        }

        public Builder setUint(int id, long value) {
            return set(id, value);
        }

        public Builder setBool(int id, boolean value) {
            return set(id, value);
        }

        public Builder setString(int id, String value) {
            return set(id, value);
        }

        public Builder setTime(int id, NfsTime value) {
            return set(id, value);
        }

        public Fattr4 build() {
            Xdr x = new Xdr(64 + values.size() * 8);
            int[] ids = new int[values.size()];
            int n = 0;
            for (Map.Entry<Integer, Object> e : values.entrySet()) {
                Nfs4Attr.encode(e.getKey(), e.getValue(), x);
                ids[n++] = e.getKey();
            }
            // The map is copied into a new TreeMap, so later set calls on this builder do not
            // change an Fattr4 already built.
            return new Fattr4(Bitmap4.of(ids), x.toByteArray(), Collections.unmodifiableMap(new TreeMap<>(values)));
        }
    }

    public void encode(Xdr x) {
        mask.encode(x);
        x.putOpaque(values);
    }

    public static Fattr4 decode(Xdr x) throws XdrException {
        Bitmap4 mask = Bitmap4.decode(x);
        // The values are taken as an opaque, which may be as long as all the bytes left, and are
        // then parsed from their own Xdr, so reading a value cannot run into the data that
        // follows.
        byte[] values = x.getOpaque(x.remaining());
        Xdr in = new Xdr(values);
        TreeMap<Integer, Object> map = new TreeMap<>();
        // Values are read in the order toArray lists the ids, and this must match the order in
        // which they were encoded.
        for (int id : mask.toArray()) {
            map.put(id, Nfs4Attr.decode(id, in));
        }
        // Leftover bytes mean the bitmap and the values disagree, so decoding fails rather than
        // silently dropping them.
        if (in.remaining() != 0) {
            throw new XdrException(in.remaining() + " bytes past the attributes the bitmap names");
        }
        return new Fattr4(mask, values, Collections.unmodifiableMap(map));
    }

    @Override
    public boolean equals(Object o) {
        // Equal bytes under different bitmaps are unequal; the map is not compared.
        return o instanceof Fattr4 f && mask.equals(f.mask) && Arrays.equals(values, f.values);
    }

    @Override
    public int hashCode() {
        return mask.hashCode() * 31 + Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return "fattr4" + map;
    }
}
