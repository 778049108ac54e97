/*
 * Reads and writes a settime4 union: a null time is written as discriminant 0 with nothing after
 * it, and a present time as discriminant 1 followed by the time.
 */
package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A settime4: the server's own time, or the time given. */
public record SetTime(NfsTime time) {

    public boolean hasTime() {
        return time != null;
    }

    public void encode(Xdr x) {
        x.putInt(hasTime() ? 1 : 0);
        if (hasTime()) {
            time.encode(x);
        }
    }

    public static SetTime decode(Xdr x) throws XdrException {
        int how = x.getInt();
        return switch (how) {
            case 0 -> new SetTime(null);
            case 1 -> new SetTime(NfsTime.decode(x));
            // Any discriminant other than 0 or 1 is malformed input and fails the decode.
            default -> throw new XdrException("a time_how4 of " + how);
        };
    }
}
