/*
 * Wraps an eight-byte verifier compared by content. random makes a new one, and XDR carries it as
 * a fixed field with no length word.
 */
package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A verifier4: eight opaque bytes. */
public record Verifier(byte[] value) {

    public static final Verifier ZERO = new Verifier(new byte[8]);

    public static Verifier random() {
        return new Verifier(Bytes.random(8));
    }

    public void encode(Xdr x) {
        // No length word is written, so value must be exactly 8 bytes to match decode's
        // getFixed(8).
        x.putFixed(value);
    }

    public static Verifier decode(Xdr x) throws XdrException {
        return new Verifier(x.getFixed(8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Verifier v && Arrays.equals(value, v.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return Bytes.hex(value);
    }
}
