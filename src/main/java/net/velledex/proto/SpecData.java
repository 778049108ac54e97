/*
 * Writes and reads a device's major and minor numbers as two 32-bit words, in that order.
 */
package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A specdata4: a device's major and minor numbers. */
public record SpecData(int major, int minor) {

    public static final SpecData ZERO = new SpecData(0, 0);

    public void encode(Xdr x) {
        x.putInt(major).putInt(minor);
    }

    public static SpecData decode(Xdr x) throws XdrException {
        return new SpecData(x.getInt(), x.getInt());
    }
}
