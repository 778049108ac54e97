/*
 * Encodes and decodes the NEGOTIATE response and offers the server's choices read from it. The
 * fixed 64 bytes are followed by the security buffer at message offset 128 and, for 3.1.1 only, by
 * 8-aligned negotiate contexts whose offset is back-filled. The helper methods test securityMode
 * and capabilities bits, or read the first selection in each negotiate context, returning 0 or
 * false when a context is missing or too short.
 */
package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;

/** NEGOTIATE response (MS-SMB2 2.2.4). */
public final class Smb2NegotiateResponse extends Smb2Response {

    public int securityMode;
    public int dialectRevision;
    public byte[] serverGuid = new byte[16];
    public int capabilities;
    public int maxTransactSize;
    public int maxReadSize;
    public int maxWriteSize;
    /** Epoch milliseconds. */
    public long systemTime;
    public long serverStartTime;
    public byte[] securityBuffer = new byte[0];
    /** Present only when the dialect is 3.1.1. */
    public final List<Smb2NegotiateContext> contexts = new ArrayList<>();

    public Smb2NegotiateResponse() {
        super(Smb2Command.NEGOTIATE);
    }

    public boolean signingEnabled() {
        // Bit 0x1 means signing is enabled and bit 0x2 that it is required.
        return (securityMode & 1) != 0;
    }

    public boolean signingRequired() {
        return (securityMode & 2) != 0;
    }

    public boolean supportsLargeMtu() {
        return (capabilities & Smb2Header.CAP_LARGE_MTU) != 0;
    }

    public boolean supportsEncryptionCapability() {
        return (capabilities & Smb2Header.CAP_ENCRYPTION) != 0;
    }

    /** The hash the PREAUTH_INTEGRITY context selected, 0 when there is none. */
    public int hashAlgorithm() {
        // Data layout: HashAlgorithmCount at 0, SaltLength at 2 and the first algorithm at 4, so 6
        // bytes are needed and a count of 0 yields 0.
        Smb2NegotiateContext c = Smb2NegotiateContext.find(contexts, Smb2NegotiateContext.PREAUTH_INTEGRITY);
        if (c == null || c.data.length < 6) {
            return 0;
        }
        Buf b = new Buf(c.data);
        return b.readUShort() < 1 ? 0 : b.readUShortAt(4);
    }

    /** The cipher the ENCRYPTION context selected, 0 when none was. */
    public int cipherId() {
        // CipherCount at 0 and the first cipher at 2, so 4 bytes are needed.
        Smb2NegotiateContext c = Smb2NegotiateContext.find(contexts, Smb2NegotiateContext.ENCRYPTION_CAPABILITIES);
        if (c == null || c.data.length < 4) {
            return 0;
        }
        Buf b = new Buf(c.data);
        return b.readUShort() < 1 ? 0 : b.readUShort();
    }

    /** Whether a TRANSPORT_CAPABILITIES context accepted transport level security. */
    public boolean acceptsTransportLevelSecurity() {
        Smb2NegotiateContext c = Smb2NegotiateContext.find(contexts, Smb2NegotiateContext.TRANSPORT_CAPABILITIES);
        // The first 4 bytes are the flags; only bit 0 is tested.
        return c != null && c.data.length >= 4 && (new Buf(c.data).readInt() & 1) != 0;
    }

    @Override
    public void encodeBody(Buf b) {
        // Contexts go out only when the dialect is 3.1.1 and the list is non-empty; otherwise the
        // count and offset stay 0.
        boolean withContexts = dialectRevision == Smb2Dialect.SMB_3_1_1.value() && !contexts.isEmpty();
        b.writeShort(65);
        b.writeShort(securityMode);
        b.writeShort(dialectRevision);
        b.writeShort(withContexts ? contexts.size() : 0);
        b.writeBytes(serverGuid == null ? new byte[16] : serverGuid, 0, 16);
        b.writeInt(capabilities);
        b.writeInt(maxTransactSize);
        b.writeInt(maxReadSize);
        b.writeInt(maxWriteSize);
        b.writeFileTime(systemTime);
        b.writeFileTime(serverStartTime);
        // The fixed part is 64 bytes, so the security buffer always starts at message offset 128.
        b.writeShort(Smb2Header.HEADER_SIZE + 64);
        b.writeShort(securityBuffer.length);
        // NegotiateContextOffset stays 0 unless contexts follow.
        int contextOffsetAt = b.position();
        b.writeInt(0);
        b.writeBytes(securityBuffer);
        if (withContexts) {
            // The first context starts on an 8-byte boundary after the security buffer, and its
            // message offset is back-filled.
            b.align(8);
            b.writeIntAt(contextOffsetAt, b.position());
            Smb2NegotiateContext.encodeList(b, contexts);
        } else if (securityBuffer.length == 0) {
            b.writeByte(0); // the one byte StructureSize 65 counts
        }
    }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 65);
        securityMode = b.readUShort();
        dialectRevision = b.readUShort();
        int contextCount = b.readUShort();
        serverGuid = b.readBytes(16);
        capabilities = b.readInt();
        maxTransactSize = b.readInt();
        maxReadSize = b.readInt();
        maxWriteSize = b.readInt();
        systemTime = b.readFileTime();
        serverStartTime = b.readFileTime();
        int bufferOffset = b.readUShort();
        int bufferLength = b.readUShort();
        int contextOffset = b.readInt();
        // Read through its offset and length, so it does not depend on the cursor position.
        securityBuffer = field(b, bufferOffset, bufferLength);
        contexts.clear();
        // For any other dialect, the context count and offset are ignored, and contexts is left
        // empty.
        if (dialectRevision == Smb2Dialect.SMB_3_1_1.value() && contextCount > 0) {
            contexts.addAll(Smb2NegotiateContext.decodeList(b, contextOffset, contextCount));
        }
    }
}
