/*
 * Holds the QUIC frame type codes as long constants and answers two questions about a code: may a
 * packet at a given encryption level carry it, and what readable name does it have. Both methods
 * are static and keep no state. isPermittedAt switches on the level. name folds each family of
 * variant codes into one name: the eight STREAM codes, and the ACK, MAX_STREAMS, STREAMS_BLOCKED,
 * CONNECTION_CLOSE and DATAGRAM pairs.
 */
package net.sydavik.frame;

import net.sydavik.packet.EncryptionLevel;

/** Frame type codes (RFC 9000 §12.4, RFC 9221) and where each may appear. */
public final class FrameType {

    public static final long PADDING = 0x00;
    public static final long PING = 0x01;
    public static final long ACK = 0x02;
    public static final long ACK_ECN = 0x03;
    public static final long RESET_STREAM = 0x04;
    public static final long STOP_SENDING = 0x05;
    public static final long CRYPTO = 0x06;
    public static final long NEW_TOKEN = 0x07;
    /** 0x08-0x0f: the low bits are OFF (0x04), LEN (0x02) and FIN (0x01). */
    public static final long STREAM = 0x08;
    public static final long MAX_DATA = 0x10;
    public static final long MAX_STREAM_DATA = 0x11;
    public static final long MAX_STREAMS_BIDI = 0x12;
    public static final long MAX_STREAMS_UNI = 0x13;
    public static final long DATA_BLOCKED = 0x14;
    public static final long STREAM_DATA_BLOCKED = 0x15;
    public static final long STREAMS_BLOCKED_BIDI = 0x16;
    public static final long STREAMS_BLOCKED_UNI = 0x17;
    public static final long NEW_CONNECTION_ID = 0x18;
    public static final long RETIRE_CONNECTION_ID = 0x19;
    public static final long PATH_CHALLENGE = 0x1a;
    public static final long PATH_RESPONSE = 0x1b;
    public static final long CONNECTION_CLOSE = 0x1c;
    public static final long CONNECTION_CLOSE_APPLICATION = 0x1d;
    public static final long HANDSHAKE_DONE = 0x1e;
    public static final long DATAGRAM = 0x30;
    public static final long DATAGRAM_WITH_LENGTH = 0x31;

    /**
     * Only static members, so no instance is ever made.
     */
    private FrameType() {
    }

    /** RFC 9000 Table 3: Initial and Handshake packets carry only these few frame types. */
    public static boolean isPermittedAt(long type, EncryptionLevel level) {
        switch (level) {
            case INITIAL:
            case HANDSHAKE:
                // Any other code is refused here, including STREAM, MAX_DATA or a code this class
                // does not define.
                return type == PADDING || type == PING || type == ACK || type == ACK_ECN
                        || type == CRYPTO || type == CONNECTION_CLOSE;
            case ZERO_RTT:
                // 0-RTT admits everything except the listed codes, e.g. STREAM 0x0a passes while
                // ACK 0x02 does not.
                return type != ACK && type != ACK_ECN && type != CRYPTO && type != HANDSHAKE_DONE
                        && type != NEW_TOKEN && type != PATH_RESPONSE && type != RETIRE_CONNECTION_ID;
            // ONE_RTT lands here and permits every code, including unknown ones.
            default:
                return true;
        }
    }

    public static String name(long type) {
        // Tested first because STREAM covers a range, e.g. 0x0e (OFF and LEN set) is named STREAM
        // rather than falling through to hex.
        if (type >= STREAM && type <= 0x0f) {
            return "STREAM";
        }
        if (type == PADDING) return "PADDING";
        if (type == PING) return "PING";
        if (type == ACK || type == ACK_ECN) return "ACK";
        if (type == RESET_STREAM) return "RESET_STREAM";
        if (type == STOP_SENDING) return "STOP_SENDING";
        if (type == CRYPTO) return "CRYPTO";
        if (type == NEW_TOKEN) return "NEW_TOKEN";
        if (type == MAX_DATA) return "MAX_DATA";
        if (type == MAX_STREAM_DATA) return "MAX_STREAM_DATA";
        if (type == MAX_STREAMS_BIDI || type == MAX_STREAMS_UNI) return "MAX_STREAMS";
        if (type == DATA_BLOCKED) return "DATA_BLOCKED";
        if (type == STREAM_DATA_BLOCKED) return "STREAM_DATA_BLOCKED";
        if (type == STREAMS_BLOCKED_BIDI || type == STREAMS_BLOCKED_UNI) return "STREAMS_BLOCKED";
        if (type == NEW_CONNECTION_ID) return "NEW_CONNECTION_ID";
        if (type == RETIRE_CONNECTION_ID) return "RETIRE_CONNECTION_ID";
        if (type == PATH_CHALLENGE) return "PATH_CHALLENGE";
        if (type == PATH_RESPONSE) return "PATH_RESPONSE";
        if (type == CONNECTION_CLOSE || type == CONNECTION_CLOSE_APPLICATION) return "CONNECTION_CLOSE";
        if (type == HANDSHAKE_DONE) return "HANDSHAKE_DONE";
        if (type == DATAGRAM || type == DATAGRAM_WITH_LENGTH) return "DATAGRAM";
        // Unknown codes print as lowercase hex, e.g. 0x21 gives "0x21".
        return "0x" + Long.toHexString(type);
    }
}
