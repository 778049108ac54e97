/*
 * Converts a seconds-and-nanoseconds time to and from milliseconds, and reads and writes it as a
 * 64-bit seconds word followed by a 32-bit nanoseconds word.
 */
package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An nfstime4: seconds since the epoch and nanoseconds. */
public record NfsTime(long seconds, int nanos) {

    public static NfsTime ofMillis(long millis) {
        // floorDiv and floorMod keep nanos non-negative before the epoch: -1 ms gives seconds -1
        // and nanos 999000000.
        return new NfsTime(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1_000_000);
    }

    public long toMillis() {
        // Nanoseconds below a whole millisecond are dropped: 1 s plus 1999999 ns gives 1001 ms.
        return seconds * 1000L + nanos / 1_000_000;
    }

    public void encode(Xdr x) {
        x.putLong(seconds).putInt(nanos);
    }

    public static NfsTime decode(Xdr x) throws XdrException {
        long seconds = x.getLong();
        int nanos = x.getInt();
        // Nanos must lie from 0 to 999999999; an out-of-range word is printed as unsigned in the
        // message.
        if (nanos < 0 || nanos >= 1_000_000_000) {
            throw new XdrException("a time with " + Integer.toUnsignedString(nanos) + " nanoseconds");
        }
        return new NfsTime(seconds, nanos);
    }
}
