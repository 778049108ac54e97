package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A stateid4: a sequence number and twelve opaque bytes. */
public record Stateid(int seqid, byte[] other) {

    /** All zeros: no state at all. */
    public static final Stateid ANONYMOUS = new Stateid(0, new byte[12]);

    /** All ones: read past any share reservation. */
    public static final Stateid READ_BYPASS = new Stateid(-1, filled((byte) 0xff));

    /** Seqid 1 and zeros: whatever the compound's current stateid is. */
    public static final Stateid CURRENT = new Stateid(1, new byte[12]);

    private static byte[] filled(byte b) {
        byte[] a = new byte[12];
        Arrays.fill(a, b);
        return a;
    }

    public boolean isAnonymous() {
        return equals(ANONYMOUS);
    }

    public boolean isCurrent() {
        return equals(CURRENT);
    }

    public void encode(Xdr x) {
        x.putInt(seqid).putFixed(other);
    }

    public static Stateid decode(Xdr x) throws XdrException {
        return new Stateid(x.getInt(), x.getFixed(12));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stateid s && s.seqid == seqid && Arrays.equals(other, s.other);
    }

    @Override
    public int hashCode() {
        return seqid * 31 + Arrays.hashCode(other);
    }

    @Override
    public String toString() {
        return "stateid[" + seqid + ":" + Bytes.hex(other) + "]";
    }
}
