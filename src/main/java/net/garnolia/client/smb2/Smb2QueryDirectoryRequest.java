/*
 * Builds and parses a QUERY_DIRECTORY request: a 32-byte fixed part followed by the search pattern
 * in UTF-16LE, with offsets counted from the start of the SMB2 header. The client encodes it; the
 * server decodes it after the header and answers it with an Smb2QueryDirectoryResponse.
 */
package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.util.Buf;

/** QUERY_DIRECTORY request (MS-SMB2 2.2.33). */
public final class Smb2QueryDirectoryRequest extends Smb2Request {

    /**
     * Bit values for flags, which is written as a single byte.
     */
    public static final int RESTART_SCANS = 0x01;
    public static final int RETURN_SINGLE_ENTRY = 0x02;
    public static final int INDEX_SPECIFIED = 0x04;
    public static final int REOPEN = 0x10;

    public int fileInformationClass;
    public int flags;
    public int fileIndex;
    public byte[] fileId = new byte[16];
    public String pattern = "*";
    public int outputBufferLength;

    public Smb2QueryDirectoryRequest() {
        super(Smb2Command.QUERY_DIRECTORY);
    }

    @Override
    public int creditCharge() {
        // The charge follows the output size the server may return: 65536 bytes cost 1 credit and
        // 65537 bytes cost 2.
        return chargeFor(outputBufferLength);
    }

    @Override
    public void encodeBody(Buf b) {
        byte[] p = pattern.getBytes(StandardCharsets.UTF_16LE);
        b.writeShort(33).writeByte(fileInformationClass).writeByte(flags).writeInt(fileIndex).writeBytes(fileId, 0, 16);
        // The offset is the header size plus the 32 fixed body bytes; an empty pattern gets offset
        // 0, so no buffer is claimed.
        b.writeShort(p.length == 0 ? 0 : Smb2Header.HEADER_SIZE + 32).writeShort(p.length).writeInt(outputBufferLength);
        b.writeBytes(p);
        // StructureSize 33 counts one byte of variable part, so an empty pattern still needs one
        // pad byte.
        if (p.length == 0) {
            b.writeByte(0);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        Smb2Response.structureSize(b, 33);
        fileInformationClass = b.readUByte();
        flags = b.readUByte();
        fileIndex = b.readInt();
        fileId = b.readBytes(16);
        int offset = b.readUShort();
        int length = b.readUShort();
        outputBufferLength = b.readInt();
        // The length is in bytes, so "*" takes 2 bytes; a length of 0 yields an empty pattern
        // whatever the offset.
        pattern = new String(Smb2Response.field(b, offset, length), StandardCharsets.UTF_16LE);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2QueryDirectoryResponse();
    }
}
