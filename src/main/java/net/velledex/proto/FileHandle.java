/*
 * Wraps a file handle's bytes as a value that can serve as a map key, since equals and hashCode
 * compare contents. decode rejects handles longer than MAX_SIZE through getOpaque's limit.
 */
package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An nfs_fh4: at most 128 opaque bytes, compared by content. */
public record FileHandle(byte[] value) {

    /** NFS4_FHSIZE. */
    public static final int MAX_SIZE = 128;

    public boolean isEmpty() {
        return value.length == 0;
    }

    public void encode(Xdr x) {
        x.putOpaque(value);
    }

    public static FileHandle decode(Xdr x) throws XdrException {
        return new FileHandle(x.getOpaque(MAX_SIZE));
    }

    @Override
    public boolean equals(Object o) {
        // A record's default equals compares array fields by reference, so this override is what
        // lets handles with equal bytes match.
        return o instanceof FileHandle f && Arrays.equals(value, f.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "fh:" + Bytes.hex(value);
    }
}
