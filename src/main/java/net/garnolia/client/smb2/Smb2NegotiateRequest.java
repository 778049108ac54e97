/*
 * Builds, encodes and decodes the NEGOTIATE request: security mode, capabilities, client GUID,
 * dialect list and, for 3.1.1, negotiate contexts. encodeBody writes the fixed fields, leaves 8
 * zero bytes for the context offset and count, writes the dialects, and back-fills the context
 * fields only when it appends contexts. decodeBody reads the same fields and then the context
 * list, through Smb2NegotiateContext.
 */
package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;

/** NEGOTIATE request (MS-SMB2 2.2.3). */
public final class Smb2NegotiateRequest extends Smb2Request {

    /**
     * Raw DialectRevision numbers, written in this order.
     */
    public int[] dialects = new int[0];
    public int securityMode;
    public int capabilities;
    public byte[] clientGuid = new byte[16];
    /** Sent, and read, only when 3.1.1 is among the dialects. */
    public final List<Smb2NegotiateContext> contexts = new ArrayList<>();

    public Smb2NegotiateRequest() {
        super(Smb2Command.NEGOTIATE);
    }

    /**
     * The arrays are cloned, so the caller's later changes do not reach the request; a null GUID
     * becomes 16 zero bytes.
     */
    public Smb2NegotiateRequest(int[] dialects, int securityMode, int capabilities, byte[] clientGuid) {
        this();
        this.dialects = dialects.clone();
        this.securityMode = securityMode;
        this.capabilities = capabilities;
        this.clientGuid = clientGuid == null ? new byte[16] : clientGuid.clone();
    }

    /** The revisions of every SMB2 dialect from {@code min} to {@code max}, lowest first. */
    public static int[] dialectRange(Smb2Dialect min, Smb2Dialect max) {
        List<Integer> out = new ArrayList<>();
        // Enum order is ascending by value, so the result comes out lowest first; SMB_2_0_2 to
        // SMB_3_0_2 gives {0x0202, 0x0210, 0x0300, 0x0302}.
        for (Smb2Dialect d : Smb2Dialect.values()) {
            if (d != Smb2Dialect.SMB_1 && d != Smb2Dialect.SMB_2_WILDCARD
                    && d.value() >= min.value() && d.value() <= max.value()) {
                out.add(d.value());
            }
        }
        int[] r = new int[out.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = out.get(i);
        }
        return r;
    }

    public boolean offersDialect(int revision) {
        for (int d : dialects) {
            if (d == revision) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void encodeBody(Buf b) {
        // Contexts are written whenever the list is non-empty, whatever the dialects; decodeBody
        // reads them only when 3.1.1 is offered.
        boolean withContexts = !contexts.isEmpty();
        b.writeShort(36);
        b.writeShort(dialects.length);
        b.writeShort(securityMode);
        b.writeShort(0);
        b.writeInt(capabilities);
        b.writeBytes(clientGuid, 0, 16);
        // Position of the 8 bytes that encodeBody back-fills when it appends contexts; without
        // contexts they stay zero.
        int contextOffsetAt = b.position();
        b.writeLong(0); // NegotiateContextOffset, Count and Reserved2, or ClientStartTime
        for (int d : dialects) {
            b.writeShort(d);
        }
        if (withContexts) {
            b.align(8);
            // The back-filled value is the message offset, since position counts from the start of
            // the message.
            b.writeIntAt(contextOffsetAt, b.position());
            // The count goes 4 bytes in; Reserved2 stays zero.
            b.writeShortAt(contextOffsetAt + 4, contexts.size());
            Smb2NegotiateContext.encodeList(b, contexts);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 36);
        int count = b.readUShort();
        // Zero dialects are rejected before the remaining fields are read.
        if (count == 0) {
            throw new Smb2DecodeException("a NEGOTIATE with no dialects");
        }
        securityMode = b.readUShort();
        b.readUShort();
        capabilities = b.readInt();
        clientGuid = b.readBytes(16);
        int contextOffset = b.readInt();
        int contextCount = b.readUShort();
        b.readUShort();
        dialects = new int[count];
        for (int i = 0; i < count; i++) {
            dialects[i] = b.readUShort();
        }
        contexts.clear();
        // Without 3.1.1 in the list, the offset and count read above are ignored.
        if (offersDialect(Smb2Dialect.SMB_3_1_1.value()) && contextCount > 0) {
            contexts.addAll(Smb2NegotiateContext.decodeList(b, contextOffset, contextCount));
        }
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2NegotiateResponse();
    }
}
