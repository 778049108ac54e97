/*
 * Writes and reads a filesystem id as two 64-bit XDR words, major first, then minor.
 */
package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An fsid4. */
public record FsId(long major, long minor) {

    public void encode(Xdr x) {
        x.putLong(major).putLong(minor);
    }

    public static FsId decode(Xdr x) throws XdrException {
        return new FsId(x.getLong(), x.getLong());
    }
}
