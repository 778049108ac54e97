/*
 * Builds and parses a SESSION_SETUP request: a 24-byte fixed part followed by the security token
 * of the authentication exchange. Its answer, an Smb2SessionSetupResponse, may carry a further
 * token for another round.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** SESSION_SETUP request (MS-SMB2 2.2.5). */
public final class Smb2SessionSetupRequest extends Smb2Request {

    /** SMB2_SESSION_FLAG_BINDING: bind an existing session to this connection. */
    public static final int FLAG_BINDING = 0x01;

    /**
     * flags is written as one byte, and FLAG_BINDING is its only named bit.
     */
    public int flags;
    public int securityMode;
    public int capabilities;
    public long previousSessionId;
    public byte[] securityBuffer = new byte[0];

    public Smb2SessionSetupRequest() {
        super(Smb2Command.SESSION_SETUP);
    }

    public Smb2SessionSetupRequest(byte[] securityBuffer, int securityMode, int capabilities) {
        this();
        // A null token becomes an empty array so that encodeBody can take its length.
        this.securityBuffer = securityBuffer == null ? new byte[0] : securityBuffer;
        this.securityMode = securityMode;
        this.capabilities = capabilities;
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(25);
        b.writeByte(flags);
        b.writeByte(securityMode);
        b.writeInt(capabilities);
        b.writeInt(0); // Channel
        // The token offset is the header size plus the 24 fixed body bytes, and it is written even
        // when the token is empty.
        b.writeShort(Smb2Header.HEADER_SIZE + 24);
        b.writeShort(securityBuffer.length);
        b.writeLong(previousSessionId);
        // An empty token leaves the body at its 24 fixed bytes.
        b.writeBytes(securityBuffer);
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 25);
        flags = b.readUByte();
        securityMode = b.readUByte();
        capabilities = b.readInt();
        b.readInt();
        int offset = b.readUShort();
        int length = b.readUShort();
        previousSessionId = b.readLong();
        // A length of 0 yields an empty token whatever the offset; otherwise the buffer must lie
        // within the message.
        securityBuffer = Smb2Response.field(b, offset, length);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2SessionSetupResponse();
    }
}
