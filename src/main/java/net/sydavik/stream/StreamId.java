package net.sydavik.stream;

/**
 * Stream id arithmetic (RFC 9000 §2.1): bit 0 names the initiator (1 = server), bit 1 the
 * direction (1 = unidirectional), the rest is the stream's index among its kind.
 */
public final class StreamId {

    private StreamId() {
    }

    public static long of(long index, boolean serverInitiated, boolean unidirectional) {
        return (index << 2) | (unidirectional ? 0x2 : 0) | (serverInitiated ? 0x1 : 0);
    }

    public static boolean isLocallyInitiated(long streamId, boolean isServer) {
        return ((streamId & 0x1) != 0) == isServer;
    }

    public static boolean isUnidirectional(long streamId) {
        return (streamId & 0x2) != 0;
    }

    public static long index(long streamId) {
        return streamId >>> 2;
    }

    public static String describe(long streamId) {
        return streamId + " (" + ((streamId & 0x1) != 0 ? "server" : "client")
                + (isUnidirectional(streamId) ? " uni" : " bidi") + " #" + index(streamId) + ")";
    }
}
