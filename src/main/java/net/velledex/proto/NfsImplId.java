/*
 * Writes and reads an implementation id as two strings followed by a time; decode caps each string
 * at 1024 bytes through getString's limit.
 */
package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An nfs_impl_id4: who wrote an implementation, its name and build date. */
public record NfsImplId(String domain, String name, NfsTime date) {

    public static NfsImplId of(String domain, String name) {
        // of sets the date to zero seconds and zero nanoseconds.
        return new NfsImplId(domain, name, new NfsTime(0L, 0));
    }

    public void encode(Xdr x) {
        x.putString(domain).putString(name);
        date.encode(x);
    }

    public static NfsImplId decode(Xdr x) throws XdrException {
        return new NfsImplId(x.getString(1024), x.getString(1024), NfsTime.decode(x));
    }
}
