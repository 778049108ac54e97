package net.garnolia.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.garnolia.client.auth.Authenticator;
import net.garnolia.client.auth.Authenticators;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2CloseResponse;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2Ioctl;
import net.garnolia.client.smb2.Smb2IoctlRequest;
import net.garnolia.client.smb2.Smb2IoctlResponse;
import net.garnolia.client.smb2.Smb2QueryDirectoryRequest;
import net.garnolia.client.smb2.Smb2QueryDirectoryResponse;
import net.garnolia.client.smb2.Smb2QueryInfoRequest;
import net.garnolia.client.smb2.Smb2QueryInfoResponse;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2ReadResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2SetInfoRequest;
import net.garnolia.client.smb2.Smb2TreeConnectRequest;
import net.garnolia.client.smb2.Smb2TreeConnectResponse;
import net.garnolia.client.smb2.Smb2WriteRequest;
import net.garnolia.client.smb2.Smb2WriteResponse;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbLog;

/**
 * SMB1 (CIFS, NT LM 0.12 with extended security) under the same requests the SMB2 code makes:
 * each SMB2 request is sent as its SMB1 command, and the answer handed back as the SMB2 response
 * it stands for. Signing is the SMB1 MD5 MAC with sequence numbers (MS-SMB 3.1.4.1).
 */
final class Smb1Engine {

    private static final SmbLog LOG = SmbLog.of(Smb1Engine.class);

    private static final int HEADER = 32;
    private static final int NEGOTIATE = 0x72;
    private static final int SESSION_SETUP_ANDX = 0x73;
    private static final int LOGOFF_ANDX = 0x74;
    private static final int TREE_CONNECT_ANDX = 0x75;
    private static final int TREE_DISCONNECT = 0x71;
    private static final int NT_CREATE_ANDX = 0xA2;
    private static final int CLOSE = 0x04;
    private static final int READ_ANDX = 0x2E;
    private static final int WRITE_ANDX = 0x2F;
    private static final int TRANSACTION = 0x25;
    private static final int TRANSACTION2 = 0x32;
    private static final int FIND_CLOSE2 = 0x34;
    private static final int ECHO = 0x2B;
    private static final int NT_CANCEL = 0xA4;
    /** FLAGS2: long names, EAs, NT status, Unicode, extended security, and signing when it is on. */
    private static final int FLAGS2 = 0x0001 | 0x0002 | 0x0040 | 0x4000 | 0x8000 | 0x0800;
    /** CAP_UNICODE | CAP_LARGE_FILES | CAP_NT_SMBS | CAP_STATUS32 | CAP_LEVEL_II_OPLOCKS | CAP_NT_FIND | CAP_EXTENDED_SECURITY. */
    private static final int CAPABILITIES = 0x0004 | 0x0008 | 0x0010 | 0x0040 | 0x0080 | 0x0200 | 0x80000000;
    private static final int CAP_LARGE_READX = 0x4000;
    private static final int CAP_LARGE_WRITEX = 0x8000;
    private static final int CAP_DFS = 0x1000;

    private final SmbConnection conn;
    private final SmbConfig config;
    private final SmbTransport transport;
    private final String host;

    private final Map<Integer, SmbConnection.Pending> pending = new ConcurrentHashMap<>();
    /** Parts of TRANSACTION answers that come in more than one message, by MID. */
    private final Map<Integer, Buf[]> parts = new ConcurrentHashMap<>();
    /** The path each open FID was created with, and its search, for QUERY_DIRECTORY. */
    private final Map<Integer, String> paths = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> searches = new ConcurrentHashMap<>();
    /** The sequence number each signed reply is expected under, by MID. */
    private final Map<Integer, Long> replySequence = new ConcurrentHashMap<>();
    private final Object sendLock = new Object();

    private int maxMpxCount = 1;
    private int maxBufferSize = 4356;
    private int capabilities;
    private boolean serverSigningRequired;
    private volatile byte[] macKey;
    private long sequence;

    Smb1Engine(SmbConnection conn, SmbConfig config, SmbTransport transport, String host, int port) {
        this.conn = conn;
        this.config = config;
        this.transport = transport;
        this.host = host;
    }

    // ============================================================ negotiate and logon

    void negotiate() throws IOException {
        byte[] dialects = new Buf(16).writeByte(2).writeAscii("NT LM 0.12").writeByte(0).toBytes();
        Smb1Reply r = exchange(NEGOTIATE, 0, 0, new byte[0], dialects, "NEGOTIATE", config.requestTimeoutMs(), false);
        Buf w = r.words;
        if (r.wordCount != 17 || w.readUShort() != 0) {
            throw new SmbProtocolException(host + " does not speak NT LM 0.12");
        }
        int securityMode = w.readUByte();
        maxMpxCount = Math.max(1, w.readUShort());
        w.readUShort();
        maxBufferSize = w.readInt();
        w.readInt();
        w.readInt();
        capabilities = w.readInt();
        if ((capabilities & 0x80000000) == 0) {
            throw new SmbProtocolException(host + " offers no extended security, which this client needs for NTLMv2 and Kerberos");
        }
        serverSigningRequired = (securityMode & 0x08) != 0;
        byte[] guid = r.bytes.readBytes(16);
        byte[] blob = r.bytes.readBytes(r.bytes.remaining());
        int read = (capabilities & CAP_LARGE_READX) != 0 ? Math.min(config.maxReadSize(), 0xFF00) : maxBufferSize - 64;
        int write = (capabilities & CAP_LARGE_WRITEX) != 0 ? Math.min(config.maxWriteSize(), 0xFF00) : maxBufferSize - 128;
        conn.smb1Negotiated(guid, (capabilities & CAP_DFS) != 0 ? 1 : 0, (securityMode & 0x04) != 0 || serverSigningRequired,
            serverSigningRequired, read, write, maxBufferSize - 128, blob);
    }

    SmbSession authenticate(SmbCredentials credentials) throws IOException {
        Authenticator auth = Authenticators.create(config, credentials, host, null);
        try {
            byte[] serverToken = null;
            int uid = 0;
            for (int leg = 1; leg <= 16; leg++) {
                byte[] token = auth.nextToken(serverToken);
                if (token == null) {
                    token = new byte[0];
                }
                Buf words = new Buf(24).writeByte(0xFF).writeByte(0).writeShort(0).writeShort(0xFFFF)
                    .writeShort(Math.min(maxMpxCount, 50)).writeShort(0).writeInt(0).writeShort(token.length)
                    .writeInt(0).writeInt(CAPABILITIES);
                Buf bytes = new Buf(token.length + 32).writeBytes(token);
                if ((token.length + HEADER + 27) % 2 != 0) {
                    bytes.writeByte(0);
                }
                bytes.writeUnicodeZ("Java").writeUnicodeZ("garnolia");
                Smb1Reply r = exchange(SESSION_SETUP_ANDX, uid, 0, words.toBytes(), bytes.toBytes(), "SESSION_SETUP",
                    config.requestTimeoutMs(), true);
                uid = r.uid;
                int action = r.words.readUShortAt(4);
                byte[] blob = r.bytes.readBytes(r.words.readUShortAt(6));
                if (r.status == NtStatus.MORE_PROCESSING_REQUIRED) {
                    serverToken = blob;
                    continue;
                }
                if (blob.length > 0) {
                    auth.nextToken(blob);
                }
                if (!auth.isComplete()) {
                    throw new SmbAuthException(host + " accepted the logon before " + auth.mechanismName() + " finished");
                }
                SmbConnection.SessionState st = new SmbConnection.SessionState(Smb2Dialect.SMB_1, uid);
                st.sessionKey = auth.sessionKey();
                st.guest = (action & 1) != 0;
                boolean sign = !st.guest && (config.signingRequired() || serverSigningRequired);
                st.signing = sign;
                st.signingRequired = sign;
                st.established = true;
                if (sign && macKey == null) {
                    synchronized (sendLock) {
                        macKey = st.sessionKey.clone();
                        sequence = 2;
                    }
                }
                SmbAuthException refused = SmbConnection.fallbackRefused(credentials, st.guest, false, host);
                if (refused != null) {
                    throw refused;
                }
                return conn.smb1SessionEstablished(st, st.guest ? 1 : 0);
            }
            throw new SmbAuthException(auth.mechanismName() + " did not converge with " + host);
        } finally {
            auth.close();
        }
    }

    void logoffQuietly(long uid) {
        try {
            exchange(LOGOFF_ANDX, (int) uid, 0, new Buf(4).writeByte(0xFF).writeByte(0).writeShort(0).toBytes(),
                new byte[0], "LOGOFF", SmbConnection.teardownTimeoutMs(), true);
        } catch (IOException | RuntimeException e) {
            LOG.debug("SMB1 LOGOFF of 0x{0} failed: {1}", Long.toHexString(uid), String.valueOf(e));
        }
    }

    int pipelineDepth(int configured) {
        return Math.max(1, Math.min(configured, maxMpxCount - 1));
    }

    // ====================================================================== requests

    /** Sends {@code req} as its SMB1 command; the exchange completes with the SMB2 response it stands for. */
    SmbConnection.Exchange sendAsync(Smb2Request req, SmbSession session, int treeId, String operation, long timeoutMs)
            throws IOException {
        conn.smb1CheckAlive(operation);
        int uid = session == null ? 0 : (int) session.sessionId();
        Buf words = new Buf(64);
        Buf bytes = new Buf(128);
        int command;
        switch (req.header.command) {
            case Smb2Command.TREE_CONNECT: {
                command = TREE_CONNECT_ANDX;
                words.writeByte(0xFF).writeByte(0).writeShort(0).writeShort(0x8).writeShort(1);
                bytes.writeByte(0);
                pad(bytes, words);
                bytes.writeUnicodeZ(((Smb2TreeConnectRequest) req).path).writeAscii("?????").writeByte(0);
                break;
            }
            case Smb2Command.TREE_DISCONNECT:
                command = TREE_DISCONNECT;
                break;
            case Smb2Command.LOGOFF:
                command = LOGOFF_ANDX;
                words.writeByte(0xFF).writeByte(0).writeShort(0);
                break;
            case Smb2Command.ECHO:
                command = ECHO;
                words.writeShort(1);
                bytes.writeByte(0);
                break;
            case Smb2Command.CREATE: {
                Smb2CreateRequest c = (Smb2CreateRequest) req;
                byte[] name = c.name.getBytes(StandardCharsets.UTF_16LE);
                command = NT_CREATE_ANDX;
                words.writeByte(0xFF).writeByte(0).writeShort(0).writeByte(0).writeShort(name.length).writeInt(0)
                    .writeInt(0).writeInt(c.desiredAccess).writeLong(0).writeInt(c.fileAttributes).writeInt(c.shareAccess)
                    .writeInt(c.createDisposition).writeInt(c.createOptions).writeInt(c.impersonationLevel).writeByte(0);
                pad(bytes, words);
                bytes.writeBytes(name).writeShort(0);
                break;
            }
            case Smb2Command.CLOSE: {
                int fid = fid(((Smb2CloseRequest) req).fileId);
                Integer sid = searches.remove(fid);
                paths.remove(fid);
                if (sid != null && sid >= 0) {
                    closeSearch(uid, treeId, sid);
                }
                command = CLOSE;
                words.writeShort(fid).writeInt(-1);
                break;
            }
            case Smb2Command.READ: {
                Smb2ReadRequest r = (Smb2ReadRequest) req;
                command = READ_ANDX;
                words.writeByte(0xFF).writeByte(0).writeShort(0).writeShort(fid(r.fileId)).writeInt((int) r.offset)
                    .writeShort(r.length & 0xFFFF).writeShort(0).writeInt(r.length >>> 16).writeShort(0)
                    .writeInt((int) (r.offset >>> 32));
                break;
            }
            case Smb2Command.WRITE: {
                Smb2WriteRequest w = (Smb2WriteRequest) req;
                command = WRITE_ANDX;
                int dataOffset = HEADER + 1 + 28 + 2 + 1;
                words.writeByte(0xFF).writeByte(0).writeShort(0).writeShort(fid(w.fileId)).writeInt((int) w.offset)
                    .writeInt(0).writeShort(0).writeShort(0).writeShort(w.data.length >>> 16)
                    .writeShort(w.data.length & 0xFFFF).writeShort(dataOffset).writeInt((int) (w.offset >>> 32));
                bytes.writeByte(0).writeBytes(w.data);
                break;
            }
            case Smb2Command.QUERY_DIRECTORY:
                return queryDirectory((Smb2QueryDirectoryRequest) req, uid, treeId, operation, timeoutMs);
            case Smb2Command.QUERY_INFO: {
                Smb2QueryInfoRequest q = (Smb2QueryInfoRequest) req;
                boolean fs = q.infoType == Smb2QueryInfoRequest.INFO_FILESYSTEM;
                Buf params = fs ? new Buf(2).writeShort(1000 + q.fileInfoClass)
                    : new Buf(4).writeShort(fid(q.fileId)).writeShort(1000 + q.fileInfoClass);
                return trans2(req, fs ? 3 : 7, params.toBytes(), new byte[0], q.outputBufferLength, uid, treeId,
                    operation, timeoutMs);
            }
            case Smb2Command.SET_INFO: {
                Smb2SetInfoRequest s = (Smb2SetInfoRequest) req;
                byte[] data = s.buffer;
                if (s.fileInfoClass == 10) {
                    // FileRenameInformation as SMB1 passes it through: a 32-bit RootDirectory.
                    Buf in = new Buf(data);
                    int replace = in.readUByte();
                    in.skip(15);
                    int length = in.readInt();
                    data = new Buf(12 + length).writeByte(replace).writeZero(3).writeInt(0).writeInt(length)
                        .writeBytes(in.readBytes(length)).toBytes();
                }
                byte[] params = new Buf(6).writeShort(fid(s.fileId)).writeShort(1000 + s.fileInfoClass).writeShort(0).toBytes();
                return trans2(req, 8, params, data, 0, uid, treeId, operation, timeoutMs);
            }
            case Smb2Command.IOCTL: {
                Smb2IoctlRequest i = (Smb2IoctlRequest) req;
                if (i.ctlCode == Smb2Ioctl.FSCTL_DFS_GET_REFERRALS) {
                    return trans2(req, 0x10, i.input, new byte[0], i.maxOutputResponse, uid, treeId, operation, timeoutMs);
                }
                if (i.ctlCode == Smb2Ioctl.FSCTL_PIPE_TRANSCEIVE) {
                    return transaction(req, fid(i.fileId), i.input, i.maxOutputResponse, uid, treeId, operation, timeoutMs);
                }
                throw new SmbException(Smb2Ioctl.name(i.ctlCode) + " has no SMB1 form");
            }
            default:
                throw new SmbException(Smb2Command.name(req.header.command) + " has no SMB1 form");
        }
        return send(req, command, uid, treeId, words.toBytes(), bytes.toBytes(), operation, timeoutMs);
    }

    /** Pads the byte part so that what follows starts on an even offset of the message (for Unicode). */
    private static void pad(Buf bytes, Buf words) {
        if ((HEADER + 1 + words.size() + 2 + bytes.size()) % 2 != 0) {
            bytes.writeByte(0);
        }
    }

    private static int fid(byte[] fileId) {
        return (fileId[0] & 0xFF) | (fileId[1] & 0xFF) << 8;
    }

    private static byte[] fileId(int fid) {
        byte[] id = new byte[16];
        id[0] = (byte) fid;
        id[1] = (byte) (fid >>> 8);
        return id;
    }

    /** FIND_FIRST2 on the directory's path, then FIND_NEXT2, at SMB_FIND_FILE_ID_BOTH_DIRECTORY_INFO (0x106). */
    private SmbConnection.Exchange queryDirectory(Smb2QueryDirectoryRequest q, int uid, int treeId, String operation,
            long timeoutMs) throws IOException {
        int fid = fid(q.fileId);
        Integer old = (q.flags & Smb2QueryDirectoryRequest.RESTART_SCANS) != 0 ? searches.remove(fid) : null;
        if (old != null && old >= 0) {
            closeSearch(uid, treeId, old);
        }
        Integer sid = (q.flags & Smb2QueryDirectoryRequest.RESTART_SCANS) != 0 ? null : searches.get(fid);
        int max = Math.min(q.outputBufferLength, maxBufferSize - 128);
        if (sid != null && sid < 0) {
            // The server ended the search with its last answer.
            SmbConnection.Pending p = conn.smb1Pending(mid(), q, operation, false);
            p.fail(SmbException.forStatus(NtStatus.NO_MORE_FILES, operation));
            return conn.smb1Exchange(p, timeoutMs);
        }
        if (sid == null) {
            String dir = paths.getOrDefault(fid, "");
            byte[] params = new Buf(64).writeShort(0x16).writeShort(512).writeShort(0x2).writeShort(0x106).writeInt(0)
                .writeUnicodeZ(dir.isEmpty() ? q.pattern : dir + "\\" + q.pattern).toBytes();
            return trans2(q, 1, params, new byte[0], max, uid, treeId, operation, timeoutMs);
        }
        byte[] params = new Buf(16).writeShort(sid).writeShort(512).writeShort(0x106).writeInt(0).writeShort(0x2 | 0x8)
            .writeShort(0).toBytes();
        return trans2(q, 2, params, new byte[0], max, uid, treeId, operation, timeoutMs);
    }

    private void closeSearch(int uid, int treeId, int sid) {
        try {
            call(FIND_CLOSE2, uid, treeId, new Buf(2).writeShort(sid).toBytes(), "FIND_CLOSE2", SmbConnection.teardownTimeoutMs());
        } catch (IOException e) {
            LOG.debug("FIND_CLOSE2 failed: {0}", String.valueOf(e));
        }
    }

    private SmbConnection.Exchange trans2(Smb2Request req, int sub, byte[] params, byte[] data, int maxData, int uid,
            int treeId, String operation, long timeoutMs) throws IOException {
        return trans(req, TRANSACTION2, new int[] {sub}, params, data, maxData, uid, treeId, operation, timeoutMs);
    }

    private SmbConnection.Exchange transaction(Smb2Request req, int fid, byte[] data, int maxData, int uid, int treeId,
            String operation, long timeoutMs) throws IOException {
        return trans(req, TRANSACTION, new int[] {0x26, fid}, new byte[0], data, maxData, uid, treeId, operation, timeoutMs);
    }

    /** A TRANSACTION or TRANSACTION2 in one message: setup words, parameters and data. */
    private SmbConnection.Exchange trans(Smb2Request req, int command, int[] setup, byte[] params, byte[] data,
            int maxData, int uid, int treeId, String operation, long timeoutMs) throws IOException {
        int words = 14 + setup.length;
        // After a pad byte, the Name: \\PIPE\\ for TRANSACTION, nothing for TRANSACTION2. Then the
        // parameters and the data, each on a 4-byte boundary of the message.
        byte[] name = command == TRANSACTION ? "\\PIPE\\\0".getBytes(StandardCharsets.UTF_16LE) : new byte[0];
        int start = HEADER + 1 + 2 * words + 2;
        int paramOffset = (start + 1 + name.length + 3) & ~3;
        int dataOffset = (paramOffset + params.length + 3) & ~3;
        Buf w = new Buf(2 * words).writeShort(params.length).writeShort(data.length).writeShort(1024)
            .writeShort(Math.max(0, Math.min(maxData, 0xFFFF))).writeByte(0).writeByte(0).writeShort(0).writeInt(0)
            .writeShort(0).writeShort(params.length).writeShort(paramOffset).writeShort(data.length).writeShort(dataOffset)
            .writeByte(setup.length).writeByte(0);
        for (int s : setup) {
            w.writeShort(s);
        }
        Buf b = new Buf(dataOffset - start + data.length);
        b.writeByte(0).writeBytes(name);
        b.writeZero(paramOffset - start - b.size()).writeBytes(params);
        b.writeZero(dataOffset - start - b.size()).writeBytes(data);
        return send(req, command, uid, treeId, w.toBytes(), b.toBytes(), operation, timeoutMs);
    }

    // ================================================================== the wire

    private SmbConnection.Exchange send(Smb2Request req, int command, int uid, int treeId, byte[] words, byte[] bytes,
            String operation, long timeoutMs) throws IOException {
        int mid = mid();
        SmbConnection.Pending p = conn.smb1Pending(mid, req, operation, true);
        pending.put(mid, p);
        try {
            write(command, uid, treeId, mid, words, bytes);
        } catch (IOException | RuntimeException e) {
            pending.remove(mid);
            conn.smb1Forget(mid);
            throw e;
        }
        return conn.smb1Exchange(p, timeoutMs);
    }

    private int mid() {
        // 0xFFFF is the MID of unsolicited oplock breaks, and 0 is left out as well.
        return (int) (conn.smb1NextMessageId() % 0xFFFE) + 1;
    }

    /** One SMB1 message: the header, the words, the bytes, signed when signing is on. */
    private void write(int command, int uid, int treeId, int mid, byte[] words, byte[] bytes) throws IOException {
        Buf b = new Buf(HEADER + 3 + words.length + bytes.length);
        b.writeByte(0xFF).writeByte('S').writeByte('M').writeByte('B').writeByte(command).writeInt(0).writeByte(0x18);
        b.writeShort(FLAGS2 | (macKey != null ? 0x0004 : 0)).writeShort(0).writeLong(0).writeShort(0);
        b.writeShort(treeId).writeShort(0xFEFF).writeShort(uid).writeShort(mid);
        b.writeByte(words.length / 2).writeBytes(words).writeShort(bytes.length).writeBytes(bytes);
        byte[] pdu = b.toBytes();
        synchronized (sendLock) {
            if (macKey != null) {
                sign(pdu, sequence);
                if (command != NT_CANCEL) {
                    replySequence.put(mid, sequence + 1);
                }
                sequence += command == NT_CANCEL ? 1 : 2;
            }
            transport.send(pdu, 0, pdu.length);
        }
    }

    /** The MAC of a message under the session's key and its sequence number, into SecuritySignature. */
    private void sign(byte[] pdu, long seq) {
        for (int i = 0; i < 8; i++) {
            pdu[14 + i] = (byte) (i < 4 ? seq >>> (8 * i) : 0);
        }
        byte[] mac = Crypto.md5(macKey, pdu);
        System.arraycopy(mac, 0, pdu, 14, 8);
    }

    /** Whether a received message carries the MAC expected under {@code seq}. */
    private boolean verify(byte[] pdu, long seq) {
        byte[] copy = pdu.clone();
        sign(copy, seq);
        return MessageDigest.isEqual(java.util.Arrays.copyOfRange(copy, 14, 22), java.util.Arrays.copyOfRange(pdu, 14, 22));
    }

    /** An exchange before there is a request object: negotiate, logon, logoff, FIND_CLOSE2. */
    private Smb1Reply call(int command, int uid, int treeId, byte[] words, String operation, long timeoutMs) throws IOException {
        return exchange(command, uid, treeId, words, new byte[0], operation, timeoutMs, false);
    }

    private Smb1Reply exchange(int command, int uid, int treeId, byte[] words, byte[] bytes, String operation,
            long timeoutMs, boolean moreProcessingIsAnswer) throws IOException {
        Raw raw = new Raw(moreProcessingIsAnswer);
        send(raw, command, uid, treeId, words, bytes, operation, timeoutMs).await();
        return raw.reply;
    }

    /** The request behind an internal exchange; its response is the SMB1 reply itself. */
    private static final class Raw extends Smb2Request {
        final boolean moreProcessing;
        Smb1Reply reply;

        Raw(boolean moreProcessing) {
            super(Smb2Command.ECHO);
            this.moreProcessing = moreProcessing;
        }

        @Override
        public void encodeBody(Buf b) {
        }

        @Override
        public void decodeBody(Buf b) {
        }

        @Override
        public Smb2Response createResponse() {
            return null;
        }
    }

    /** An SMB1 reply, taken apart. */
    static final class Smb1Reply {
        int command;
        int status;
        int uid;
        int treeId;
        int mid;
        int wordCount;
        Buf words;
        Buf bytes;
        byte[] pdu;
    }

    void receive(byte[] pdu) throws IOException {
        if (pdu.length < HEADER + 3 || (pdu[0] & 0xFF) != 0xFF || pdu[1] != 'S' || pdu[2] != 'M' || pdu[3] != 'B') {
            throw new SmbProtocolException(host + " sent a " + pdu.length + "-byte frame that is not SMB1");
        }
        Buf b = new Buf(pdu);
        Smb1Reply r = new Smb1Reply();
        r.pdu = pdu;
        r.command = pdu[4] & 0xFF;
        r.status = b.readIntAt(5);
        r.treeId = b.readUShortAt(24);
        r.uid = b.readUShortAt(28);
        r.mid = b.readUShortAt(30);
        r.wordCount = pdu[HEADER] & 0xFF;
        int byteCount = b.readUShortAt(HEADER + 1 + 2 * r.wordCount);
        r.words = new Buf(pdu, HEADER + 1, 2 * r.wordCount);
        r.bytes = new Buf(pdu, HEADER + 3 + 2 * r.wordCount, Math.min(byteCount, pdu.length - HEADER - 3 - 2 * r.wordCount));
        if (r.mid == 0xFFFF) {
            return; // an oplock break; no oplocks are asked for
        }
        SmbConnection.Pending p = pending.get(r.mid);
        if (p == null) {
            LOG.debug("dropping an SMB1 reply for MID {0}", r.mid);
            return;
        }
        Long seq = replySequence.get(r.mid);
        if (seq != null && macKey != null && !verify(pdu, seq)) {
            throw new SmbProtocolException(host + " sent an SMB1 reply to MID " + r.mid + " whose signature does not match");
        }
        if (r.command == TRANSACTION || r.command == TRANSACTION2) {
            if (r.status != 0 && r.status != NtStatus.BUFFER_OVERFLOW || r.wordCount < 10) {
                finish(p, r, null);
                return;
            }
            Buf[] got = parts.computeIfAbsent(r.mid, k -> new Buf[] {new Buf(), new Buf()});
            Buf w = r.words;
            int totalParams = w.readUShort();
            int totalData = w.readUShort();
            w.readUShort();
            int pc = w.readUShort();
            int po = w.readUShort();
            int pd = w.readUShort();
            int dc = w.readUShort();
            int dof = w.readUShort();
            int dd = w.readUShort();
            got[0].position(pd).writeBytes(pdu, po, pc);
            got[1].position(dd).writeBytes(pdu, dof, dc);
            if (got[0].size() < totalParams || got[1].size() < totalData) {
                return; // more parts follow under the same MID
            }
            parts.remove(r.mid);
            finish(p, r, got);
            return;
        }
        finish(p, r, null);
    }

    private void finish(SmbConnection.Pending p, Smb1Reply r, Buf[] trans) {
        pending.remove(r.mid);
        replySequence.remove(r.mid);
        conn.smb1Forget(r.mid);
        if (p.request instanceof Raw) {
            Raw raw = (Raw) p.request;
            if (NtStatus.isError(r.status) && !(raw.moreProcessing && r.status == NtStatus.MORE_PROCESSING_REQUIRED)) {
                p.fail(SmbException.forStatus(r.status, p.operation));
                return;
            }
            raw.reply = r;
            p.complete(new Smb2IoctlResponse());
            return;
        }
        if (r.status != 0 && r.status != NtStatus.BUFFER_OVERFLOW) {
            if (p.request.header.command == Smb2Command.QUERY_DIRECTORY && r.status == NtStatus.NO_SUCH_FILE) {
                p.fail(SmbException.forStatus(NtStatus.NO_MORE_FILES, p.operation));
                return;
            }
            p.fail(SmbException.forStatus(r.status, p.operation));
            return;
        }
        try {
            Smb2Response resp = translate(p.request, r, trans);
            resp.header.status = r.status;
            resp.header.treeId = r.treeId;
            resp.header.sessionId = r.uid;
            p.complete(resp);
        } catch (RuntimeException | SmbException e) {
            p.fail(e instanceof SmbException ? (SmbException) e
                : new SmbProtocolException("could not read the SMB1 answer to " + p.operation + " from " + host, e));
        }
    }

    /** The SMB2 response an SMB1 reply stands for. */
    private Smb2Response translate(Smb2Request req, Smb1Reply r, Buf[] trans) throws SmbException {
        Buf w = r.words;
        switch (req.header.command) {
            case Smb2Command.TREE_CONNECT: {
                Smb2TreeConnectResponse t = new Smb2TreeConnectResponse();
                String service = r.bytes.readAscii(Math.min(3, r.bytes.remaining()));
                t.shareType = service.startsWith("IPC") ? Smb2TreeConnectResponse.SHARE_TYPE_PIPE
                    : Smb2TreeConnectResponse.SHARE_TYPE_DISK;
                t.shareFlags = r.wordCount >= 3 && (w.readUShortAt(4) & 0x2) != 0 ? Smb2TreeConnectResponse.SHAREFLAG_DFS : 0;
                return t;
            }
            case Smb2Command.CREATE: {
                Smb2CreateResponse c = new Smb2CreateResponse();
                w.skip(4);
                c.oplockLevel = w.readUByte();
                int fid = w.readUShort();
                c.createAction = w.readInt();
                c.creationTime = w.readFileTime();
                c.lastAccessTime = w.readFileTime();
                c.lastWriteTime = w.readFileTime();
                c.changeTime = w.readFileTime();
                c.fileAttributes = w.readInt();
                c.allocationSize = w.readLong();
                c.endOfFile = w.readLong();
                c.fileId = fileId(fid);
                paths.put(fid, ((Smb2CreateRequest) req).name);
                return c;
            }
            case Smb2Command.READ: {
                Smb2ReadResponse rr = new Smb2ReadResponse();
                int length = w.readUShortAt(10) | w.readUShortAt(14) << 16;
                int offset = w.readUShortAt(12);
                rr.data = java.util.Arrays.copyOfRange(r.pdu, offset, offset + length);
                if (length == 0) {
                    throw SmbException.forStatus(NtStatus.END_OF_FILE, "READ");
                }
                return rr;
            }
            case Smb2Command.WRITE: {
                Smb2WriteResponse wr = new Smb2WriteResponse();
                wr.count = w.readUShortAt(4) | w.readUShortAt(8) << 16;
                return wr;
            }
            case Smb2Command.QUERY_DIRECTORY: {
                Buf params = new Buf(trans[0].toBytes());
                Smb2QueryDirectoryRequest q = (Smb2QueryDirectoryRequest) req;
                int fid = fid(q.fileId);
                boolean first = !searches.containsKey(fid) || (q.flags & Smb2QueryDirectoryRequest.RESTART_SCANS) != 0;
                int sid = first ? params.readUShort() : searches.get(fid);
                int count = params.readUShort();
                // With FIND_CLOSE_AT_EOS the server has closed a search that reached its end.
                searches.put(fid, params.readUShort() != 0 ? -1 : sid);
                if (count == 0) {
                    throw SmbException.forStatus(NtStatus.NO_MORE_FILES, "QUERY_DIRECTORY");
                }
                Smb2QueryDirectoryResponse d = new Smb2QueryDirectoryResponse();
                d.output = trans[1].toBytes();
                return d;
            }
            case Smb2Command.QUERY_INFO: {
                Smb2QueryInfoResponse qi = new Smb2QueryInfoResponse();
                qi.output = trans[1].toBytes();
                return qi;
            }
            case Smb2Command.IOCTL: {
                Smb2IoctlResponse io = new Smb2IoctlResponse();
                io.ctlCode = ((Smb2IoctlRequest) req).ctlCode;
                io.output = trans[1].toBytes();
                return io;
            }
            default: {
                Smb2Response resp = req.createResponse();
                if (resp == null) {
                    throw new SmbProtocolException(Smb2Command.name(req.header.command) + " has no answer");
                }
                return resp;
            }
        }
    }

    /** Stops waiting for {@code p}, and asks the server to drop it. */
    void abandon(SmbConnection.Pending p) {
        int mid = (int) p.messageId;
        pending.remove(mid);
        parts.remove(mid);
        replySequence.remove(mid);
        conn.smb1Forget(mid);
        try {
            write(NT_CANCEL, (int) p.sessionId, p.treeId, mid, new byte[0], new byte[0]);
        } catch (IOException e) {
            LOG.debug("SMB1 NT_CANCEL failed: {0}", String.valueOf(e));
        }
    }

    void connectionFailed(Throwable cause) {
        for (SmbConnection.Pending p : pending.values()) {
            p.fail(new SmbException("the SMB1 connection to " + host + " failed", cause));
        }
        pending.clear();
        parts.clear();
        replySequence.clear();
    }
}
