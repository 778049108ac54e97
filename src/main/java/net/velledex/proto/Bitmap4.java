package net.velledex.proto;

import java.util.Arrays;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A bitmap4: an array of 32-bit words, bit n of word n / 32 standing for attribute (or operation) n. */
public final class Bitmap4 {

    public static final Bitmap4 EMPTY = new Bitmap4(new int[0]);

    private final int[] words;

    private Bitmap4(int[] words) {
        // Trailing zero words say nothing, and dropping them makes equal sets compare equal.
        int n = words.length;
        while (n > 0 && words[n - 1] == 0) {
            n--;
        }
        this.words = Arrays.copyOf(words, n);
    }

    public static Bitmap4 of(int... bits) {
        int[] w = new int[0];
        for (int bit : bits) {
            if (bit / 32 >= w.length) {
                w = Arrays.copyOf(w, bit / 32 + 1);
            }
            w[bit / 32] |= 1 << (bit % 32);
        }
        return new Bitmap4(w);
    }

    public boolean isSet(int bit) {
        return bit >= 0 && bit / 32 < words.length && (words[bit / 32] & (1 << (bit % 32))) != 0;
    }

    public boolean isSubsetOf(Bitmap4 other) {
        for (int i = 0; i < words.length; i++) {
            int theirs = i < other.words.length ? other.words[i] : 0;
            if ((words[i] & ~theirs) != 0) {
                return false;
            }
        }
        return true;
    }

    /** The set bits, lowest first. */
    public int[] toArray() {
        int[] out = new int[words.length * 32];
        int n = 0;
        for (int i = 0; i < words.length * 32; i++) {
            if (isSet(i)) {
                out[n++] = i;
            }
        }
        return Arrays.copyOf(out, n);
    }

    public void encode(Xdr x) {
        x.putInt(words.length);
        for (int w : words) {
            x.putInt(w);
        }
    }

    public static Bitmap4 decode(Xdr x) throws XdrException {
        // Eight words reach bit 255, far past the last attribute there is.
        int n = x.getCount(8);
        int[] w = new int[n];
        for (int i = 0; i < n; i++) {
            w[i] = x.getInt();
        }
        return new Bitmap4(w);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Bitmap4 b && Arrays.equals(words, b.words);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(words);
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
