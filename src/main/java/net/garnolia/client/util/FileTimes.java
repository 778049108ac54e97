package net.garnolia.client.util;

/**
 * Windows FILETIME values: 100-nanosecond intervals since 1601-01-01 UTC, as SMB2 and NTLM carry
 * them. A FILETIME of 0 means "no time" and maps to and from 0.
 */
public final class FileTimes {

    /** 100 ns intervals between 1601-01-01 and 1970-01-01. */
    private static final long EPOCH_DIFFERENCE = 116_444_736_000_000_000L;

    private FileTimes() {
    }

    /** FILETIME to epoch milliseconds. */
    public static long toEpochMillis(long fileTime) {
        if (fileTime == 0) {
            return 0;
        }
        return (fileTime - EPOCH_DIFFERENCE) / 10_000L;
    }

    /** Epoch milliseconds to FILETIME. */
    public static long toFileTime(long epochMillis) {
        if (epochMillis == 0) {
            return 0;
        }
        return epochMillis * 10_000L + EPOCH_DIFFERENCE;
    }

    /** The current time as a FILETIME. */
    public static long now() {
        return toFileTime(System.currentTimeMillis());
    }
}
