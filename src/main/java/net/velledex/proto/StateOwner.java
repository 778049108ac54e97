/*
 * Holds an owner as a client id and an opaque name, written as a 64-bit id followed by a
 * length-prefixed opaque. Owners are compared by content, so equal ids and bytes match as map
 * keys.
 */
package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An open_owner4 or lock_owner4: the client id and the owner's opaque name, compared by content. */
public record StateOwner(long clientId, byte[] owner) {

    public void encode(Xdr x) {
        x.putLong(clientId).putOpaque(owner);
    }

    public static StateOwner decode(Xdr x) throws XdrException {
        // The owner name is capped at 1024 bytes on read.
        return new StateOwner(x.getLong(), x.getOpaque(1024));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StateOwner s && s.clientId == clientId && Arrays.equals(owner, s.owner);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(clientId) * 31 + Arrays.hashCode(owner);
    }

    @Override
    public String toString() {
        // The client id is printed in hex, so 255 shows as ff.
        return Long.toHexString(clientId) + "/" + Bytes.hex(owner);
    }
}
