/*
 * Lists a server's shares over DCE/RPC on the srvsvc named pipe of an IPC$ tree. shareEnum opens
 * the pipe, binds, sends one request and parses the answer, and it closes the pipe on every way
 * out. call frames each PDU and gathers answer fragments, transceive sends through the pipe ioctl,
 * and complete reads until a fragment's declared length has arrived.
 */
package net.garnolia.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2Ioctl;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2ReadResponse;
import net.garnolia.client.util.Buf;

/**
 * IPC$: the tree the named pipes live on. The share list comes from the srvsvc pipe, through a
 * DCE/RPC bind and a NetrShareEnum call (MS-SRVS 3.1.4.8) at level 1.
 */
public final class SmbPipeShare extends SmbShare {

    private static final int MAX_FRAGMENT = 4280;
    /** srvsvc 4b324fc8-1670-01d3-1278-5a47bf6ee188, version 3.0, in its little-endian wire form. */
    private static final byte[] SRVSVC = {(byte) 0xc8, 0x4f, 0x32, 0x4b, 0x70, 0x16, (byte) 0xd3, 0x01,
        0x12, 0x78, 0x5a, 0x47, (byte) 0xbf, 0x6e, (byte) 0xe1, (byte) 0x88, 3, 0, 0, 0};
    /** NDR 8a885d04-1ceb-11c9-9fe8-08002b104860, version 2. */
    private static final byte[] NDR = {0x04, 0x5d, (byte) 0x88, (byte) 0x8a, (byte) 0xeb, 0x1c, (byte) 0xc9, 0x11,
        (byte) 0x9f, (byte) 0xe8, 0x08, 0x00, 0x2b, 0x10, 0x48, 0x60, 2, 0, 0, 0};

    SmbPipeShare(SmbSession session, int treeId, int shareFlags) {
        super(session, treeId, "IPC$", shareFlags);
    }

    /** The shares the server lists for this session. */
    List<SmbShareInfo> shareEnum(String server) throws IOException {
        Smb2CreateRequest open = new Smb2CreateRequest();
        open.name = "srvsvc";
        open.desiredAccess = 0x0012019F;
        open.shareAccess = NtCreate.SHARE_ALL;
        open.createDisposition = NtCreate.FILE_OPEN;
        byte[] fid = ((Smb2CreateResponse) send(open)).fileId;
        try {
            // The bind body gives the maximum transmit and receive fragment sizes, association
            // group 0 and one context item: context 0, one transfer syntax, srvsvc as the abstract
            // syntax and NDR as the transfer syntax.
            Buf bind = new Buf(72).writeShort(MAX_FRAGMENT).writeShort(MAX_FRAGMENT).writeInt(0)
                .writeByte(1).writeByte(0).writeShort(0).writeShort(0).writeByte(1).writeByte(0)
                .writeBytes(SRVSVC).writeBytes(NDR);
            byte[] ack = call(fid, 11, 1, bind.toBytes());
            // Byte 2 of a PDU is its type; anything but a type-12 acknowledgment ends the
            // exchange.
            if (ack[2] != 12) {
                throw new SmbProtocolException("the srvsvc pipe answered its bind with PDU type " + ack[2]);
            }
            byte[] unc = ("\\\\" + server + "\0").getBytes(StandardCharsets.UTF_16LE);
            // The stub holds the server name behind a nonzero referent, level 1 and switch 1, a
            // container pointer with count 0 and a null array, a preferred maximum length of -1,
            // and a resume handle of 0.
            Buf stub = new Buf(128).writeInt(0x00020000);
            string(stub, unc);
            stub.writeInt(1).writeInt(1).writeInt(0x00020004).writeInt(0).writeInt(0);
            stub.writeInt(-1).writeInt(0x00020008).writeInt(0);
            Buf req = new Buf(256).writeInt(stub.size()).writeShort(0).writeShort(15).writeBuf(stub);
            return shares(call(fid, 0, 2, req.toBytes()));
        } finally {
            closeQuietly(fid);
        }
    }

    /** One DCE/RPC call on the pipe: the PDU out, every fragment of the answer's stub back. */
    private byte[] call(byte[] fid, int type, int callId, byte[] body) throws IOException {
        // The 16-byte header holds version 5.0, the type, flags 3 for a lone fragment, data
        // representation 0x10, the fragment length including the header, no authentication and the
        // call id.
        Buf pdu = new Buf(16 + body.length).writeByte(5).writeByte(0).writeByte(type).writeByte(3)
            .writeInt(0x10).writeShort(16 + body.length).writeShort(0).writeInt(callId).writeBytes(body);
        byte[] in = transceive(fid, pdu.toBytes());
        if (type != 0) {
            return in;
        }
        Buf stub = new Buf(in.length);
        while (true) {
            if (in.length < 24 || in[2] != 2) {
                throw new SmbProtocolException("the srvsvc pipe answered with PDU type " + (in.length > 2 ? in[2] : -1));
            }
            Buf b = new Buf(in);
            // The stub is the part between the 24-byte header and the fragment length at offset 8,
            // so a 1000-byte fragment adds 976 bytes; bit 2 of byte 3 marks the last fragment.
            stub.writeBytes(in, 24, b.readUShortAt(8) - 24);
            if ((in[3] & 2) != 0) {
                return stub.toBytes();
            }
            in = readFragment(fid);
        }
    }

    /** FSCTL_PIPE_TRANSCEIVE, and READs for a fragment longer than its answer. */
    private byte[] transceive(byte[] fid, byte[] pdu) throws IOException {
        byte[] out;
        try {
            out = ioctl(Smb2Ioctl.FSCTL_PIPE_TRANSCEIVE, fid, pdu, MAX_FRAGMENT, true);
        } catch (SmbException e) {
            throw e.status() == NtStatus.BUFFER_OVERFLOW ? new SmbProtocolException("a truncated pipe answer") : e;
        }
        return complete(fid, out);
    }

    private byte[] readFragment(byte[] fid) throws IOException {
        return complete(fid, new byte[0]);
    }

    private byte[] complete(byte[] fid, byte[] got) throws IOException {
        Buf b = new Buf(MAX_FRAGMENT).writeBytes(got);
        // Reads until at least 10 bytes are in, so that the length at offset 8 can be read, and
        // then until the whole fragment is in; an empty READ before that is a protocol error.
        while (b.size() < 10 || b.size() < new Buf(b.toBytes()).readUShortAt(8)) {
            Smb2ReadRequest r = new Smb2ReadRequest();
            r.fileId = fid;
            r.length = MAX_FRAGMENT;
            byte[] more = ((Smb2ReadResponse) send(r)).data;
            if (more.length == 0) {
                throw new SmbProtocolException("the pipe ended inside an RPC fragment");
            }
            b.writeBytes(more);
        }
        return b.toBytes();
    }

    /** A conformant varying UTF-16 string, NUL included, padded to 4. */
    private static void string(Buf b, byte[] utf16) {
        // "\\\\srv" followed by NUL is 6 characters, or 12 bytes, so no padding is needed.
        int chars = utf16.length / 2;
        b.writeInt(chars).writeInt(0).writeInt(chars).writeBytes(utf16).align(4);
    }

    /** The SHARE_ENUM_STRUCT of a NetrShareEnum answer at level 1. */
    private static List<SmbShareInfo> shares(byte[] stub) throws SmbException {
        Buf b = new Buf(stub);
        // Skips the level and the switch value. A null container or array pointer gives an empty
        // list; otherwise the maximum count is skipped, and count triples of name pointer, type
        // and comment pointer follow.
        b.readInt();
        b.readInt();
        List<SmbShareInfo> out = new ArrayList<>();
        if (b.readInt() == 0) {
            return out;
        }
        int count = b.readInt();
        if (b.readInt() == 0) {
            return out;
        }
        b.readInt();
        int[] fields = new int[count * 3];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = b.readInt();
        }
        // The strings follow in order, each only where its pointer is not null.
        for (int i = 0; i < count; i++) {
            String name = fields[3 * i] == 0 ? "" : read(b);
            String comment = fields[3 * i + 2] == 0 ? "" : read(b);
            out.add(new SmbShareInfo(name, fields[3 * i + 1], comment));
        }
        return out;
    }

    private static String read(Buf b) {
        b.readInt();
        b.readInt();
        int chars = b.readInt();
        String s = b.readUnicode(chars * 2);
        b.align(4);
        return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
    }
}
