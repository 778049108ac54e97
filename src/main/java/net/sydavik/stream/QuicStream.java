package net.sydavik.stream;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.frame.Frame;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/**
 * One stream's send and receive state (RFC 9000 §2-4). The application writes into the send
 * queue and reads what arrived in order; the connection cuts STREAM frames from the queue within
 * the stream's and the connection's credit, and feeds received frames in. Sent data is not kept
 * here: a lost frame travels back through the connection's retransmission queue.
 */
public final class QuicStream {

    private final long id;
    private final boolean canSend;
    private final boolean canReceive;

    private final FlowController sendFlow;
    private final ArrayDeque<byte[]> sendQueue = new ArrayDeque<>();
    /** Bytes of the queue's first chunk already cut into frames. */
    private int sendHead;
    private long queuedBytes;
    private long sendOffset;
    private boolean finQueued;
    private boolean finSent;
    private boolean resetSent;
    private boolean resetAcknowledged;
    private long acknowledgedEnd;
    /** Acknowledged ranges beyond acknowledgedEnd, by start offset, mapped to their end offset. */
    private final TreeMap<Long, Long> acknowledgedRanges = new TreeMap<>();

    private final FlowController receiveFlow;
    /** Out-of-order data by offset. */
    private final TreeMap<Long, byte[]> pending = new TreeMap<>();
    private final ArrayDeque<byte[]> readable = new ArrayDeque<>();
    private int readHead;
    private long readableBytes;
    /** Offset one past the last contiguous byte received. */
    private long receiveOffset;
    private long highestReceived;
    private long finalSize = -1;
    private long bytesRead;
    private boolean resetReceived;

    public QuicStream(long id, boolean isServer, long sendLimit, long receiveWindow) {
        this.id = id;
        boolean local = StreamId.isLocallyInitiated(id, isServer);
        boolean unidirectional = StreamId.isUnidirectional(id);
        this.canSend = !unidirectional || local;
        this.canReceive = !unidirectional || !local;
        this.sendFlow = new FlowController("stream " + id + " send", sendLimit);
        this.receiveFlow = new FlowController("stream " + id + " receive", receiveWindow);
    }

    public long id() {
        return id;
    }

    // --- sending ------------------------------------------------------------

    /** Queues bytes to send; the array is kept, not copied. */
    public void write(byte[] data) throws IOException {
        if (!canSend || finQueued || resetSent) {
            throw new IOException("stream " + StreamId.describe(id) + " is closed for writing");
        }
        if (data.length > 0) {
            sendQueue.addLast(data);
            queuedBytes += data.length;
        }
    }

    /** Ends the sending side once the queued bytes are out (a FIN). */
    public void finish() {
        if (canSend && !resetSent) {
            finQueued = true;
        }
    }

    public long bytesQueuedToSend() {
        return queuedBytes;
    }

    public boolean hasDataToSend() {
        if (!canSend || resetSent) {
            return false;
        }
        return queuedBytes > 0 && sendFlow.available() > 0 || finQueued && !finSent && queuedBytes == 0;
    }

    /** The next STREAM frame that fits {@code room} bytes and both credits, or null. */
    public Frame.Stream nextStreamFrame(int room, FlowController connectionSend) {
        if (!canSend || resetSent) {
            return null;
        }
        int header = 1 + ByteWriter.varintLength(id) + ByteWriter.varintLength(sendOffset)
                + ByteWriter.varintLength(Math.max(0, room));
        long take = Math.min(Math.min(queuedBytes, room - header),
                Math.min(sendFlow.available(), connectionSend.available()));
        if (take < 0) {
            return null;
        }
        boolean fin = finQueued && take == queuedBytes;
        if (take == 0 && !(fin && !finSent)) {
            return null;
        }
        ByteWriter data = new ByteWriter((int) take);
        while (data.position() < take) {
            byte[] chunk = sendQueue.peekFirst();
            int part = (int) Math.min(chunk.length - sendHead, take - data.position());
            data.bytes(chunk, sendHead, part);
            sendHead += part;
            if (sendHead == chunk.length) {
                sendQueue.pollFirst();
                sendHead = 0;
            }
        }
        Frame.Stream frame = new Frame.Stream(id, sendOffset, data.toByteArray(), fin, true);
        sendFlow.consume(take);
        connectionSend.consume(take);
        sendOffset += take;
        queuedBytes -= take;
        finSent |= fin;
        return frame;
    }

    public void onMaxStreamData(long maximum) {
        sendFlow.raiseLimit(maximum);
    }

    public void onDataAcknowledged(long offset, long endOffset) {
        acknowledgedRanges.merge(offset, endOffset, Math::max);
        while (!acknowledgedRanges.isEmpty() && acknowledgedRanges.firstKey() <= acknowledgedEnd) {
            acknowledgedEnd = Math.max(acknowledgedEnd, acknowledgedRanges.pollFirstEntry().getValue());
        }
    }

    /** The peer wants no more data: answer with RESET_STREAM (RFC 9000 §3.5), or null. */
    public Frame.ResetStream onStopSending(Frame.StopSending frame) throws QuicException {
        if (!canSend) {
            throw new QuicException(TransportError.STREAM_STATE_ERROR,
                    "STOP_SENDING for receive-only stream " + StreamId.describe(id));
        }
        if (resetSent || finSent && acknowledgedEnd >= sendOffset) {
            return null;
        }
        resetSent = true;
        sendQueue.clear();
        queuedBytes = 0;
        return new Frame.ResetStream(id, frame.errorCode(), sendOffset);
    }

    public void onResetAcknowledged() {
        resetAcknowledged = true;
    }

    // --- receiving ----------------------------------------------------------

    /** Takes in a STREAM frame, charging new bytes to this stream's and the connection's credit. */
    public void onStreamFrame(Frame.Stream frame, FlowController connectionReceive) throws QuicException {
        if (!canReceive) {
            throw new QuicException(TransportError.STREAM_STATE_ERROR,
                    "STREAM frame for send-only stream " + StreamId.describe(id));
        }
        long end = frame.endOffset();
        if (finalSize >= 0 && (end > finalSize || frame.fin() && end != finalSize)
                || frame.fin() && end < highestReceived) {
            throw new QuicException(TransportError.FINAL_SIZE_ERROR,
                    "stream " + StreamId.describe(id) + " data ends at " + end + " against a final size of "
                            + Math.max(finalSize, highestReceived));
        }
        long fresh = Math.max(0, end - highestReceived);
        receiveFlow.onReceived(fresh);
        connectionReceive.onReceived(fresh);
        highestReceived = Math.max(highestReceived, end);
        if (frame.fin()) {
            finalSize = end;
        }
        if (resetReceived || end <= receiveOffset || frame.data().length == 0) {
            return;
        }
        long offset = frame.offset();
        byte[] data = frame.data();
        if (offset < receiveOffset) {
            int skip = (int) (receiveOffset - offset);
            data = Bytes.slice(data, skip, data.length - skip);
            offset = receiveOffset;
        }
        byte[] existing = pending.get(offset);
        if (existing == null || existing.length < data.length) {
            pending.put(offset, data);
        }
        while (!pending.isEmpty() && pending.firstKey() <= receiveOffset) {
            Map.Entry<Long, byte[]> first = pending.pollFirstEntry();
            int skip = (int) (receiveOffset - first.getKey());
            byte[] segment = first.getValue();
            if (skip < segment.length) {
                readable.addLast(skip == 0 ? segment : Bytes.slice(segment, skip, segment.length - skip));
                readableBytes += segment.length - skip;
                receiveOffset += segment.length - skip;
            }
        }
    }

    public void onResetStream(Frame.ResetStream frame) throws QuicException {
        if (!canReceive) {
            throw new QuicException(TransportError.STREAM_STATE_ERROR,
                    "RESET_STREAM for send-only stream " + StreamId.describe(id));
        }
        if (finalSize >= 0 && frame.finalSize() != finalSize || frame.finalSize() < highestReceived) {
            throw new QuicException(TransportError.FINAL_SIZE_ERROR,
                    "RESET_STREAM final size " + frame.finalSize() + " of stream " + StreamId.describe(id));
        }
        finalSize = frame.finalSize();
        resetReceived = true;
        pending.clear();
        readable.clear();
        readHead = 0;
        readableBytes = 0;
    }

    /** In-order bytes ready to read. */
    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, readableBytes);
    }

    /** Reads up to {@code length} bytes; 0 when none are ready, -1 once the stream has ended. */
    public int read(byte[] buffer, int offset, int length) {
        if (readableBytes == 0) {
            return isFinReceived() || resetReceived ? -1 : 0;
        }
        int done = 0;
        while (done < length && !readable.isEmpty()) {
            byte[] chunk = readable.peekFirst();
            int part = Math.min(chunk.length - readHead, length - done);
            System.arraycopy(chunk, readHead, buffer, offset + done, part);
            done += part;
            readHead += part;
            if (readHead == chunk.length) {
                readable.pollFirst();
                readHead = 0;
            }
        }
        readableBytes -= done;
        bytesRead += done;
        return done;
    }

    /** True once every byte up to the peer's FIN has arrived. */
    public boolean isFinReceived() {
        return finalSize >= 0 && receiveOffset == finalSize && !resetReceived;
    }

    public long bytesRead() {
        return bytesRead;
    }

    /** A MAX_STREAM_DATA raising our limit once half the window is read, or null. */
    public Frame.MaxStreamData maxStreamDataUpdate() {
        if (!canReceive || finalSize >= 0 || resetReceived) {
            return null;
        }
        long newLimit = receiveFlow.limitToAdvertise(bytesRead);
        if (newLimit == 0) {
            return null;
        }
        receiveFlow.advertised(newLimit);
        return new Frame.MaxStreamData(id, newLimit);
    }

    /** Both directions are finished and acknowledged, so the stream can be forgotten. */
    public boolean isFullyClosed() {
        boolean sendDone = !canSend || resetAcknowledged || finSent && acknowledgedEnd >= sendOffset;
        boolean receiveDone = !canReceive || resetReceived || isFinReceived() && readableBytes == 0;
        return sendDone && receiveDone;
    }
}
