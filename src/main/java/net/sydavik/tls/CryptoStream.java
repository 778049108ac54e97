package net.sydavik.tls;

import java.util.Map;
import java.util.TreeMap;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/**
 * The reassembly buffer for one encryption level's CRYPTO stream (RFC 9000 section 19.6).
 * CRYPTO data is delivered in order to the TLS stack and the amount of buffered (out-of-order)
 * data is bounded: a peer could otherwise grow it without limit by withholding the one frame
 * that fills the gap.
 */
public final class CryptoStream {

    /** Upper bound on buffered out-of-order CRYPTO bytes, bookkeeping included. */
    private static final int MAX_BUFFERED = 64 * 1024;
    /** Bookkeeping charged per buffered segment, on top of its bytes. */
    static final int ENTRY_COST = 96;

    /** Out-of-order data waiting for the gap below it to be filled, by stream offset. */
    private final TreeMap<Long, byte[]> pending = new TreeMap<>();
    /** Contiguous stream bytes received so far, from offset 0. */
    private final ByteWriter ready = new ByteWriter(4096);

    /** Stream offset of the next byte in contiguous readable order. */
    private long readOffset;
    /** How much of the contiguous buffer the consumer has acknowledged. */
    private int consumed;
    /**
     * Sum over pending of each segment length plus ENTRY_COST; kept at or below MAX_BUFFERED.
     */
    private int bufferedBytes;

    /**
     * Accept a CRYPTO frame at the given stream offset. Data below the current offset, or
     * duplicating a buffered segment at least as long, is ignored; anything that would exceed
     * the buffer bound is rejected.
     */
    public void receive(long offset, byte[] data) throws QuicException {
        /* 2^62-1 is the largest offset a variable-length integer can carry */
        if (offset < 0 || offset + data.length > 4611686018427387903L) {
            // Checked before the empty-frame return, so even a zero-length frame must carry an
            // offset within the 2^62-1 range.
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR, "CRYPTO frame data ends beyond 2^62-1");
        }
        // An empty frame returns before the buffer bound, so it is never charged against it.
        if (data.length == 0) return;
        /* Entirely before the readable point: nothing new to learn */
        long end = offset + data.length;
        // A retransmission of bytes already delivered returns here, before the bound check, so
        // duplicates never count toward the limit.
        if (end <= readOffset) return;
        /* Trim any already-delivered prefix */
        if (offset < readOffset) {
            // This fits an int because offset < readOffset < end. Example: offset 100, length 50,
            // readOffset 120 gives skip 20, keeping 30 bytes at offset 120.
            int skip = (int) (readOffset - offset);
            data = Bytes.slice(data, skip, data.length - skip);
            offset = readOffset;
        }
        // Each segment costs its length plus ENTRY_COST, so one 1000-byte segment counts 1096.
        // In-order data passes this check too, before drain() moves it out.
        if (bufferedBytes + data.length + ENTRY_COST > MAX_BUFFERED) {
            throw new QuicException(TransportError.CRYPTO_BUFFER_EXCEEDED, "more than 65536 bytes of out-of-order handshake data");
        }
        /* Keep whichever copy of this offset is longer */
        byte[] existing = pending.get(offset);
        // Only an exact offset match is deduplicated. Segments that overlap at different offsets
        // are both kept, and drain() trims the overlap.
        if (existing != null && existing.length >= data.length) return;
        // Release the shorter copy's charge before replacing it, so bufferedBytes stays the sum
        // over pending.
        if (existing != null) bufferedBytes -= existing.length + ENTRY_COST;
        pending.put(offset, data);
        bufferedBytes += data.length + ENTRY_COST;
        drain();
    }

    /** Append every segment now contiguous with the readable point to the ready buffer. */
    private void drain() {
        while (!pending.isEmpty()) {
            Map.Entry<Long, byte[]> first = pending.firstEntry();
            long offset = first.getKey();
            // A segment is taken only once its offset is at or below readOffset. Between drains
            // every pending offset is at or above it, so skip stays within the buffered total.
            if (offset > readOffset) break;                       // still a gap
            byte[] segment = pending.pollFirstEntry().getValue();
            bufferedBytes -= segment.length + ENTRY_COST;
            int skip = (int) (readOffset - offset);               // a segment may straddle
            // A segment wholly covered by earlier data is dropped; its charge was already released
            // above.
            if (skip < segment.length) {
                ready.bytes(segment, skip, segment.length - skip);
                readOffset += segment.length - skip;
            }
        }
    }

    /** Number of unconsumed, contiguous bytes. */
    public int available() { return ready.position() - consumed; }

    /** A reader positioned over the unconsumed bytes. */
    public ByteReader reader() { return new ByteReader(ready.array(), consumed, available()); }

    /** Acknowledge that this many bytes were fully processed by the handshake engine. */
    public void consume(int count) {
        // Limiting count to available() keeps consumed at or below ready.position().
        if (count < 0 || count > available()) throw new IllegalArgumentException(
                "cannot consume " + count + " of " + available() + " available bytes");
        consumed += count;
    }

    /** The stream offset one past the last contiguous byte received: where new data may begin. */
    public long contiguousEnd() { return readOffset; }

    /** True if out-of-order data is waiting on a gap. */
    public boolean hasGaps() { return !pending.isEmpty(); }
}
