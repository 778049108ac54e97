/*
 * Wraps a connection id byte array and compares ids by content, so equal ids work as map keys. of
 * copies its input and enforces the 20-byte limit, random fills a new array, and bytes() hands out
 * a copy so callers cannot change the stored one.
 */
package net.sydavik.packet;

import java.security.SecureRandom;
import java.util.Arrays;

import net.sydavik.util.Bytes;

/** A connection id of 0 to 20 bytes (RFC 9000 §5.1); compared by value. */
public final class ConnectionId {

    private final byte[] bytes;

    private ConnectionId(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ConnectionId of(byte[] bytes) {
        if (bytes.length > 20) {
            throw new IllegalArgumentException("a connection id has at most 20 bytes");
        }
        return new ConnectionId(bytes.clone());
    }

    public static ConnectionId random(SecureRandom random, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        // The freshly filled array is stored directly since no caller holds a reference to it.
        return new ConnectionId(bytes);
    }

    public int length() {
        return bytes.length;
    }

    public byte[] bytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        // The pattern match yields false for null or any other type.
        return other instanceof ConnectionId id && Arrays.equals(bytes, id.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return Bytes.hex(bytes);
    }
}
