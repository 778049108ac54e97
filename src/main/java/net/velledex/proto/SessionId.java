/*
 * Wraps a session id's sixteen bytes as a key compared by content. An id is made by random or read
 * from XDR as a fixed 16-byte field with no length word.
 */
package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A sessionid4: sixteen opaque bytes. */
public record SessionId(byte[] value) {

    public static SessionId random() {
        return new SessionId(Bytes.random(16));
    }

    public void encode(Xdr x) {
        // putFixed writes no length, so value must be exactly 16 bytes for decode's getFixed(16)
        // to read it back.
        x.putFixed(value);
    }

    public static SessionId decode(Xdr x) throws XdrException {
        return new SessionId(x.getFixed(16));
    }

    @Override
    public boolean equals(Object o) {
        // Overridden because a record's default equals compares arrays by reference.
        return o instanceof SessionId s && Arrays.equals(value, s.value);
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
