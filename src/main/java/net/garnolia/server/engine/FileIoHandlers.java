package net.garnolia.server.engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2CloseResponse;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2FlushRequest;
import net.garnolia.client.smb2.Smb2FlushResponse;
import net.garnolia.client.smb2.Smb2LockRequest;
import net.garnolia.client.smb2.Smb2LockResponse;
import net.garnolia.client.smb2.Smb2QueryDirectoryRequest;
import net.garnolia.client.smb2.Smb2QueryDirectoryResponse;
import net.garnolia.client.smb2.Smb2QueryInfoRequest;
import net.garnolia.client.smb2.Smb2QueryInfoResponse;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2ReadResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2SetInfoRequest;
import net.garnolia.client.smb2.Smb2SetInfoResponse;
import net.garnolia.client.smb2.Smb2WriteRequest;
import net.garnolia.client.smb2.Smb2WriteResponse;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.FileTimes;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;
import net.garnolia.server.share.SmbOpenRequest;
import net.garnolia.server.share.SmbStreamInfo;
import net.garnolia.server.share.SmbVolumeInfo;

/**
 * The file commands: CREATE, CLOSE, FLUSH, READ, WRITE, LOCK, QUERY_DIRECTORY, QUERY_INFO and
 * SET_INFO, served against the tree's {@link SmbFileSystem}. The information classes are those of
 * MS-FSCC 2.4 and 2.5.
 */
public final class FileIoHandlers implements CommandHandler {

    // CreateDisposition and CreateAction
    private static final int FILE_SUPERSEDE = 0;
    private static final int FILE_OPEN = 1;
    private static final int FILE_CREATE = 2;
    private static final int FILE_OPEN_IF = 3;
    private static final int FILE_OVERWRITE = 4;
    private static final int FILE_OVERWRITE_IF = 5;
    /** The CreateAction of an overwrite; the others share their values with the dispositions. */
    private static final int FILE_OVERWRITTEN = 3;
    private static final int FILE_DELETE_ON_CLOSE = 0x1000;
    private static final int DELETE = 0x00010000;
    /** Access that changes what is on the share. */
    private static final int MODIFY = 0x2 | 0x4 | 0x10 | 0x100 | 0x40 | DELETE | 0x40000000 | 0x10000000;
    private static final int ATTRIBUTE_NORMAL = 0x80;
    private static final long APPEND_OFFSET = -1L;

    @Override
    public Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException {
        switch (request.header.command) {
            case Smb2Command.CREATE:
                return create(ctx, (Smb2CreateRequest) request);
            case Smb2Command.CLOSE:
                return close(ctx, (Smb2CloseRequest) request);
            case Smb2Command.FLUSH:
                requireHandle(ctx, ((Smb2FlushRequest) request).fileId).file().flush();
                return new Smb2FlushResponse();
            case Smb2Command.READ:
                return read(ctx, (Smb2ReadRequest) request);
            case Smb2Command.WRITE:
                return write(ctx, (Smb2WriteRequest) request);
            case Smb2Command.LOCK:
                return lock(ctx, (Smb2LockRequest) request);
            case Smb2Command.QUERY_DIRECTORY:
                return queryDirectory(ctx, (Smb2QueryDirectoryRequest) request);
            case Smb2Command.QUERY_INFO:
                return queryInfo(ctx, (Smb2QueryInfoRequest) request);
            case Smb2Command.SET_INFO:
                return setInfo(ctx, (Smb2SetInfoRequest) request);
            default:
                throw SmbServerException.notSupported(Smb2Command.name(request.header.command));
        }
    }

    /** The open handle {@code fileId} names on this session and tree, or STATUS_FILE_CLOSED. */
    public static OpenHandle requireHandle(ServerContext ctx, byte[] fileId) throws SmbServerException {
        OpenHandle h = ctx.session().handles().get(fileId);
        if (h == null || (ctx.tree() != null && h.tree() != ctx.tree())) {
            throw new SmbServerException(NtStatus.FILE_CLOSED, "no open file with that FileId");
        }
        return h;
    }

    /**
     * A share-relative path from the wire: separators become single backslashes, and a {@code ..}
     * that would climb out of the share is refused. A {@code ::$DATA} stream suffix names the file
     * itself.
     */
    static String sharePath(String name) throws SmbServerException {
        String s = name.replace('/', '\\');
        if (s.endsWith("::$DATA")) {
            s = s.substring(0, s.length() - 7);
        } else if (s.endsWith(":$DATA")) {
            s = s.substring(0, s.length() - 6);
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (String part : s.split("\\\\")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                throw new SmbServerException(NtStatus.OBJECT_PATH_SYNTAX_BAD, "a path may not climb with ..: " + name);
            }
            sb.append(sb.length() == 0 ? "" : "\\").append(part);
        }
        return sb.toString();
    }

    private static String parentOf(String path) {
        int cut = path.lastIndexOf('\\');
        return cut < 0 ? "" : path.substring(0, cut);
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('\\') + 1);
    }

    private static void refuseOnReadOnly(ServerContext ctx, String path) throws SmbServerException {
        if (ctx.tree().readOnly()) {
            throw SmbServerException.accessDenied(path + " (the share is read-only)");
        }
    }

    /** Tells the watches on the directory holding {@code path} that its entries changed. */
    private static void changed(ServerContext ctx, String path) {
        ctx.connection().server().notifyChanged(ctx.tree().shareName(), parentOf(path));
    }

    /** Breaks the read leases others hold on {@code path}, on every connection of the server. */
    private static void modified(ServerContext ctx, OpenHandle by, String path) {
        for (ServerConnection c : ctx.connection().server().connections()) {
            c.breakLeases(ctx.tree().shareName(), path, by == null ? null : by.leaseKey);
        }
    }

    // ================================================================ CREATE

    private static Smb2Response create(ServerContext ctx, Smb2CreateRequest req) throws IOException {
        ServerTree tree = ctx.tree();
        SmbFileSystem fs = tree.fileSystem();
        String path = sharePath(req.name);
        if (path.indexOf(':') >= 0 && !fs.supportsStreams()) {
            throw new SmbServerException(NtStatus.OBJECT_NAME_NOT_FOUND, "this share has no alternate data streams");
        }
        boolean deleteOnClose = (req.createOptions & FILE_DELETE_ON_CLOSE) != 0;
        int disposition = req.createDisposition;
        SmbNodeInfo before = fs.stat(path);
        // Only FILE_OPEN, and FILE_OPEN_IF of something that is there, leave the share as it was.
        boolean opensOnly = disposition == FILE_OPEN || disposition == FILE_OPEN_IF && before != null;
        if (!opensOnly || deleteOnClose) {
            refuseOnReadOnly(ctx, path);
        }
        if (path.isEmpty() && deleteOnClose) {
            throw SmbServerException.accessDenied("the share's root");
        }
        boolean changes = !opensOnly || (req.desiredAccess & MODIFY) != 0 || deleteOnClose;
        // On a read-only share an open that asked to write is let through as a read-only one.
        int access = tree.readOnly() ? req.desiredAccess & ~MODIFY : req.desiredAccess;
        SmbOpenFile file = fs.open(new SmbOpenRequest(path, disposition, req.createOptions, access));
        OpenHandle handle;
        SmbNodeInfo info;
        try {
            if (deleteOnClose) {
                file.setDeleteOnClose(true);
            }
            info = file.info();
            handle = ctx.session().handles().add(tree, file, path, file.isDirectory(), access);
        } catch (IOException | RuntimeException e) {
            file.close();
            throw e;
        }
        handle.deleteOnClose(deleteOnClose);

        Smb2CreateResponse resp = new Smb2CreateResponse();
        resp.createAction = before == null ? FILE_CREATE
            : disposition == FILE_SUPERSEDE ? FILE_SUPERSEDE
            : disposition == FILE_OVERWRITE || disposition == FILE_OVERWRITE_IF ? FILE_OVERWRITTEN : FILE_OPEN;
        times(resp, info);
        resp.fileId = handle.fileId();
        answerContexts(ctx, req, resp, handle, info, path);
        if (before == null) {
            changed(ctx, path);
        } else if (changes && !handle.isDirectory()) {
            modified(ctx, handle, path);
        }
        return resp;
    }

    private static void times(Smb2CreateResponse r, SmbNodeInfo i) {
        r.creationTime = i.creationTime();
        r.lastAccessTime = i.lastAccessTime();
        r.lastWriteTime = i.lastWriteTime();
        r.changeTime = i.changeTime();
        r.allocationSize = i.allocationSize();
        r.endOfFile = i.size();
        r.fileAttributes = attributes(i);
    }

    private static int attributes(SmbNodeInfo i) {
        return i.attributes() == 0 ? ATTRIBUTE_NORMAL : i.attributes();
    }

    /** Answers the create contexts this server knows: MxAc, QFid, RqLs and, when enabled, AAPL. */
    private static void answerContexts(ServerContext ctx, Smb2CreateRequest req, Smb2CreateResponse resp,
            OpenHandle handle, SmbNodeInfo info, String path) {
        Map<String, byte[]> in = req.contexts;
        if (in.containsKey("MxAc")) {
            resp.contexts.put("MxAc", new Buf(8).writeInt(0).writeInt(ctx.tree().maximalAccess()).toBytes());
        }
        if (in.containsKey("QFid")) {
            resp.contexts.put("QFid", new Buf(32).writeLong(info.fileId())
                .writeLong(ctx.tree().fileSystem().volumeSerialNumber()).writeZero(16).toBytes());
        }
        byte[] lease = in.get("RqLs");
        if (lease != null && lease.length >= 32 && req.requestedOplockLevel == 0xFF && ctx.config().readLeases()
                && ctx.dialect() != Smb2Dialect.SMB_2_0_2) {
            Buf l = new Buf(lease);
            byte[] key = l.readBytes(16);
            int requested = l.readInt();
            boolean v2 = lease.length >= 52;
            int[] granted = ctx.connection().leases().grant(ctx.tree().shareName(), path, key, requested, v2, handle);
            handle.leaseKey = key;
            Buf out = new Buf(52).writeBytes(key).writeInt(granted[0]).writeInt(0).writeLong(0);
            if (v2) {
                out.writeBytes(lease, 32, 16).writeShort(granted[1]).writeShort(0);
            }
            resp.contexts.put("RqLs", out.toBytes());
            resp.oplockLevel = 0xFF;
        }
        byte[] aapl = in.get("AAPL");
        if (aapl != null && aapl.length >= 24 && ctx.config().appleExtensions()) {
            Buf a = new Buf(aapl);
            if (a.readInt() == 1) { // kAAPL_SERVER_QUERY
                a.readInt();
                long wanted = a.readLong();
                long clientCaps = a.readLong();
                // kAAPL_SUPPORTS_READ_DIR_ATTR | kAAPL_SUPPORTS_OSX_COPYFILE, as the client can use them
                long serverCaps = clientCaps & 0x3;
                ctx.connection().appleReaddirAttr((serverCaps & 1) != 0);
                byte[] model = "BraneVik".getBytes(StandardCharsets.UTF_16LE);
                Buf out = new Buf(40 + model.length).writeInt(1).writeInt(0).writeLong(wanted & 0x7)
                    .writeLong(serverCaps).writeLong(0).writeInt(0).writeInt(model.length).writeBytes(model);
                resp.contexts.put("AAPL", out.toBytes());
            }
        }
    }

    // ================================================================= CLOSE

    private static Smb2Response close(ServerContext ctx, Smb2CloseRequest req) throws IOException {
        OpenHandle h = requireHandle(ctx, req.fileId);
        Smb2CloseResponse resp = new Smb2CloseResponse();
        if ((req.flags & Smb2CloseRequest.FLAG_POSTQUERY_ATTRIB) != 0) {
            SmbNodeInfo i = h.file().info();
            resp.flags = Smb2CloseRequest.FLAG_POSTQUERY_ATTRIB;
            resp.creationTime = i.creationTime();
            resp.lastAccessTime = i.lastAccessTime();
            resp.lastWriteTime = i.lastWriteTime();
            resp.changeTime = i.changeTime();
            resp.allocationSize = i.allocationSize();
            resp.endOfFile = i.size();
            resp.fileAttributes = attributes(i);
        }
        boolean deleted = h.deleteOnClose();
        ctx.session().handles().remove(h);
        if (deleted) {
            changed(ctx, h.path());
        }
        return resp;
    }

    // ========================================================== READ / WRITE

    private static Smb2Response read(ServerContext ctx, Smb2ReadRequest req) throws IOException {
        OpenHandle h = requireHandle(ctx, req.fileId);
        if (h.isDirectory()) {
            throw new SmbServerException(NtStatus.INVALID_DEVICE_REQUEST, "READ of a directory");
        }
        if (req.length < 0 || req.length > ctx.maxReadSize() || req.offset < 0) {
            throw SmbServerException.invalidParameter("READ of " + req.length + " bytes at " + req.offset);
        }
        byte[] buf = new byte[req.length];
        int total = 0;
        while (total < buf.length) {
            int n = h.file().read(req.offset + total, buf, total, buf.length - total);
            if (n <= 0) {
                break;
            }
            total += n;
        }
        if (total == 0 && req.length > 0 || total < req.minimumCount) {
            throw new SmbServerException(NtStatus.END_OF_FILE, "READ at " + req.offset + " is past the end of " + h.path());
        }
        Smb2ReadResponse resp = new Smb2ReadResponse();
        resp.data = total == buf.length ? buf : java.util.Arrays.copyOf(buf, total);
        return resp;
    }

    private static Smb2Response write(ServerContext ctx, Smb2WriteRequest req) throws IOException {
        OpenHandle h = requireHandle(ctx, req.fileId);
        refuseOnReadOnly(ctx, h.path());
        if (h.isDirectory()) {
            throw new SmbServerException(NtStatus.INVALID_DEVICE_REQUEST, "WRITE to a directory");
        }
        if (req.data.length > ctx.maxWriteSize()) {
            throw SmbServerException.invalidParameter("WRITE of " + req.data.length + " bytes");
        }
        long offset = req.offset == APPEND_OFFSET ? h.file().info().size() : req.offset;
        if (offset < 0) {
            throw SmbServerException.invalidParameter("WRITE at " + req.offset);
        }
        Smb2WriteResponse resp = new Smb2WriteResponse();
        resp.count = h.file().write(offset, req.data, 0, req.data.length);
        modified(ctx, h, h.path());
        return resp;
    }

    // ================================================================== LOCK

    private static Smb2Response lock(ServerContext ctx, Smb2LockRequest req) throws IOException {
        OpenHandle h = requireHandle(ctx, req.fileId);
        for (int i = 0; i < req.offsets.length; i++) {
            long offset = req.offsets[i];
            long length = req.lengths[i];
            int flags = req.flags[i];
            if ((flags & Smb2LockRequest.UNLOCK) != 0) {
                synchronized (h.locks) {
                    if (!h.locks.removeIf(l -> l[0] == offset && l[1] == length)) {
                        throw new SmbServerException(NtStatus.RANGE_NOT_LOCKED, "no lock at " + offset + "+" + length);
                    }
                }
                continue;
            }
            boolean exclusive = (flags & Smb2LockRequest.EXCLUSIVE_LOCK) != 0;
            synchronized (FileIoHandlers.class) {
                if (conflicts(ctx, h, offset, length, exclusive)) {
                    throw new SmbServerException(NtStatus.LOCK_NOT_GRANTED,
                        "bytes " + offset + "+" + length + " of " + h.path() + " are locked");
                }
                synchronized (h.locks) {
                    h.locks.add(new long[] {offset, length, exclusive ? 1 : 0});
                }
            }
        }
        return new Smb2LockResponse();
    }

    /** Whether another open of the same file holds a lock that overlaps and excludes this one. */
    private static boolean conflicts(ServerContext ctx, OpenHandle by, long offset, long length, boolean exclusive) {
        if (length == 0) {
            return false;
        }
        String share = by.tree().shareName();
        for (ServerConnection c : ctx.connection().server().connections()) {
            for (ServerSession s : c.sessions()) {
                for (OpenHandle o : s.handles().all()) {
                    if (o == by || !o.path().equalsIgnoreCase(by.path()) || !o.tree().shareName().equalsIgnoreCase(share)) {
                        continue;
                    }
                    synchronized (o.locks) {
                        for (long[] l : o.locks) {
                            boolean overlap = l[1] != 0 && below(offset, l[0], l[1]) && below(l[0], offset, length);
                            if (overlap && (exclusive || l[2] == 1)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Whether {@code a} lies below {@code start + len}, all unsigned, without overflow. */
    private static boolean below(long a, long start, long len) {
        return Long.compareUnsigned(a, start) < 0 || Long.compareUnsigned(a - start, len) < 0;
    }

    // ======================================================= QUERY_DIRECTORY

    private static Smb2Response queryDirectory(ServerContext ctx, Smb2QueryDirectoryRequest req) throws IOException {
        OpenHandle h = requireHandle(ctx, req.fileId);
        if (!h.isDirectory()) {
            throw SmbServerException.invalidParameter("QUERY_DIRECTORY on a file");
        }
        int cls = req.fileInformationClass;
        if (cls != 1 && cls != 2 && cls != 3 && cls != 12 && cls != 37 && cls != 38) {
            throw new SmbServerException(NtStatus.INVALID_INFO_CLASS, "directory information class " + cls);
        }
        boolean fresh = h.listing == null
            || (req.flags & (Smb2QueryDirectoryRequest.RESTART_SCANS | Smb2QueryDirectoryRequest.REOPEN)) != 0;
        if (fresh) {
            List<SmbNodeInfo> entries = new ArrayList<>();
            if (SmbFileSystem.matches(".", req.pattern)) {
                SmbNodeInfo self = h.file().info();
                entries.add(renamed(self, "."));
                entries.add(renamed(self, ".."));
            }
            entries.addAll(h.file().list(req.pattern));
            h.listing = entries;
            h.listingNext = 0;
        }
        if (h.listingNext >= h.listing.size()) {
            throw new SmbServerException(fresh ? NtStatus.NO_SUCH_FILE : NtStatus.NO_MORE_FILES, "no more entries");
        }
        boolean apple = ctx.connection().appleReaddirAttr() && cls == 37;
        int max = Math.min(req.outputBufferLength, ctx.maxTransactSize());
        Buf out = new Buf(Math.min(max, 65536));
        int last = -1;
        while (h.listingNext < h.listing.size()) {
            byte[] entry = directoryEntry(cls, h.listing.get(h.listingNext), ctx, apple);
            int at = (out.size() + 7) & ~7;
            if (at + entry.length > max) {
                break;
            }
            out.position(at);
            if (last >= 0) {
                out.writeIntAt(last, at - last);
            }
            last = at;
            out.writeBytes(entry);
            h.listingNext++;
            if ((req.flags & Smb2QueryDirectoryRequest.RETURN_SINGLE_ENTRY) != 0) {
                break;
            }
        }
        if (last < 0) {
            throw new SmbServerException(NtStatus.INFO_LENGTH_MISMATCH, "the output buffer holds no entry");
        }
        Smb2QueryDirectoryResponse resp = new Smb2QueryDirectoryResponse();
        resp.output = out.toBytes();
        return resp;
    }

    private static SmbNodeInfo renamed(SmbNodeInfo i, String name) {
        return new SmbNodeInfo(name, i.size(), i.allocationSize(), i.attributes(), i.creationTime(),
            i.lastAccessTime(), i.lastWriteTime(), i.changeTime(), i.fileId());
    }

    /** One entry of a directory listing in information class {@code cls}, NextEntryOffset 0. */
    private static byte[] directoryEntry(int cls, SmbNodeInfo i, ServerContext ctx, boolean apple) {
        byte[] name = i.name().getBytes(StandardCharsets.UTF_16LE);
        Buf b = new Buf(104 + name.length);
        b.writeInt(0).writeInt(0);
        if (cls == 12) {
            return b.writeInt(name.length).writeBytes(name).toBytes();
        }
        b.writeFileTime(i.creationTime()).writeFileTime(i.lastAccessTime()).writeFileTime(i.lastWriteTime())
            .writeFileTime(i.changeTime()).writeLong(i.size()).writeLong(i.allocationSize())
            .writeInt(attributes(i)).writeInt(name.length);
        if (cls != 1) {
            // EaSize; macOS's readdir attributes put the maximal access there.
            b.writeInt(apple ? ctx.tree().maximalAccess() : 0);
        }
        if (cls == 3 || cls == 37) {
            // ShortNameLength, Reserved and a 24-byte ShortName; for macOS, the resource fork
            // size and the FinderInfo, both empty here.
            b.writeByte(0).writeByte(0).writeZero(24);
        }
        if (cls == 37 || cls == 38) {
            b.writeShort(0);
            if (cls == 38) {
                b.writeShort(0);
            }
            b.writeLong(i.fileId());
        }
        return b.writeBytes(name).toBytes();
    }

    // ============================================================ QUERY_INFO

    private static Smb2Response queryInfo(ServerContext ctx, Smb2QueryInfoRequest req) throws IOException {
        OpenHandle h = requireHandle(ctx, req.fileId);
        byte[] out;
        boolean variable = false;
        switch (req.infoType) {
            case Smb2QueryInfoRequest.INFO_FILE:
                variable = req.fileInfoClass == 18 || req.fileInfoClass == 22;
                out = fileInfo(ctx, h, req.fileInfoClass);
                break;
            case Smb2QueryInfoRequest.INFO_FILESYSTEM:
                out = fsInfo(ctx, req.fileInfoClass);
                break;
            case Smb2QueryInfoRequest.INFO_SECURITY:
                out = securityDescriptor(ctx, req.additionalInformation);
                variable = true;
                break;
            default:
                throw new SmbServerException(NtStatus.INVALID_INFO_CLASS, "information type " + req.infoType);
        }
        Smb2QueryInfoResponse resp = new Smb2QueryInfoResponse();
        if (out.length > req.outputBufferLength) {
            if (!variable) {
                throw new SmbServerException(NtStatus.INFO_LENGTH_MISMATCH,
                    "information class " + req.fileInfoClass + " takes " + out.length + " bytes");
            }
            if (req.infoType == Smb2QueryInfoRequest.INFO_SECURITY) {
                throw new SmbServerException(NtStatus.BUFFER_TOO_SMALL, "a security descriptor of " + out.length + " bytes");
            }
            resp.header.status = NtStatus.BUFFER_OVERFLOW;
            out = java.util.Arrays.copyOf(out, req.outputBufferLength);
        }
        resp.output = out;
        return resp;
    }

    private static byte[] fileInfo(ServerContext ctx, OpenHandle h, int cls) throws IOException {
        SmbNodeInfo i = h.file().info();
        Buf b = new Buf(128);
        switch (cls) {
            case 4: // FileBasicInformation
                return basic(b, i).toBytes();
            case 5: // FileStandardInformation
                return standard(b, i, h).toBytes();
            case 6: // FileInternalInformation
                return b.writeLong(i.fileId()).toBytes();
            case 7: // FileEaInformation
                return b.writeInt(0).toBytes();
            case 8: // FileAccessInformation
                return b.writeInt(h.access()).toBytes();
            case 14: // FilePositionInformation
                return b.writeLong(0).toBytes();
            case 16: // FileModeInformation
            case 17: // FileAlignmentInformation
                return b.writeInt(0).toBytes();
            case 18: { // FileAllInformation
                byte[] name = ("\\" + h.path()).getBytes(StandardCharsets.UTF_16LE);
                standard(basic(b, i), i, h).writeLong(i.fileId()).writeInt(0).writeInt(h.access())
                    .writeLong(0).writeInt(0).writeInt(0).writeInt(name.length).writeBytes(name);
                return b.toBytes();
            }
            case 21: // FileAlternateNameInformation: there are no 8.3 names
                throw SmbServerException.notSupported("short names");
            case 22: // FileStreamInformation
                return streams(ctx, h, i);
            case 28: // FileCompressionInformation
                return b.writeLong(i.size()).writeShort(0).writeByte(0).writeByte(0).writeByte(0).writeZero(3).toBytes();
            case 34: // FileNetworkOpenInformation
                return times(b, i).writeLong(i.allocationSize()).writeLong(i.size()).writeInt(attributes(i)).writeInt(0)
                    .toBytes();
            case 35: // FileAttributeTagInformation
                return b.writeInt(attributes(i)).writeInt(0).toBytes();
            default:
                throw new SmbServerException(NtStatus.INVALID_INFO_CLASS, "file information class " + cls);
        }
    }

    private static Buf times(Buf b, SmbNodeInfo i) {
        return b.writeFileTime(i.creationTime()).writeFileTime(i.lastAccessTime()).writeFileTime(i.lastWriteTime())
            .writeFileTime(i.changeTime());
    }

    private static Buf basic(Buf b, SmbNodeInfo i) {
        return times(b, i).writeInt(attributes(i)).writeInt(0);
    }

    private static Buf standard(Buf b, SmbNodeInfo i, OpenHandle h) {
        return b.writeLong(i.allocationSize()).writeLong(i.size()).writeInt(1)
            .writeByte(h.deleteOnClose() ? 1 : 0).writeByte(i.isDirectory() ? 1 : 0).writeShort(0);
    }

    /** FileStreamInformation: the unnamed data stream, then the named ones. */
    private static byte[] streams(ServerContext ctx, OpenHandle h, SmbNodeInfo i) throws IOException {
        if (h.isDirectory()) {
            return new byte[0];
        }
        List<String> names = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        names.add("::$DATA");
        sizes.add(i.size());
        SmbFileSystem fs = ctx.tree().fileSystem();
        if (fs.supportsStreams()) {
            for (SmbStreamInfo s : fs.streams(h.path())) {
                names.add(":" + s.name() + ":$DATA");
                sizes.add(s.size());
            }
        }
        Buf b = new Buf(64 * names.size());
        int last = -1;
        for (int k = 0; k < names.size(); k++) {
            b.align(8);
            if (last >= 0) {
                b.writeIntAt(last, b.position() - last);
            }
            last = b.position();
            byte[] n = names.get(k).getBytes(StandardCharsets.UTF_16LE);
            b.writeInt(0).writeInt(n.length).writeLong(sizes.get(k)).writeLong(sizes.get(k)).writeBytes(n);
        }
        return b.toBytes();
    }

    private static byte[] fsInfo(ServerContext ctx, int cls) throws IOException {
        SmbFileSystem fs = ctx.tree().fileSystem();
        Buf b = new Buf(128);
        switch (cls) {
            case 1: { // FileFsVolumeInformation
                SmbVolumeInfo v = fs.volumeInfo();
                byte[] label = v.label().getBytes(StandardCharsets.UTF_16LE);
                return b.writeLong(0).writeInt((int) v.serialNumber()).writeInt(label.length).writeByte(0).writeByte(0)
                    .writeBytes(label).toBytes();
            }
            case 3: { // FileFsSizeInformation
                SmbVolumeInfo v = fs.volumeInfo();
                return b.writeLong(v.totalBytes() / v.blockSize()).writeLong(v.freeBytes() / v.blockSize())
                    .writeInt(sectors(v)).writeInt(512).toBytes();
            }
            case 4: // FileFsDeviceInformation: FILE_DEVICE_DISK
                return b.writeInt(7).writeInt(0x20).toBytes();
            case 5: { // FileFsAttributeInformation
                SmbVolumeInfo v = fs.volumeInfo();
                byte[] name = v.fileSystemName().getBytes(StandardCharsets.UTF_16LE);
                // CASE_PRESERVED_NAMES | UNICODE_ON_DISK, case sensitivity and named streams as they are
                int attributes = 0x2 | 0x4 | (v.caseSensitive() ? 0x1 : 0) | (fs.supportsStreams() ? 0x40000 : 0);
                return b.writeInt(attributes).writeInt(255).writeInt(name.length).writeBytes(name).toBytes();
            }
            case 7: { // FileFsFullSizeInformation
                SmbVolumeInfo v = fs.volumeInfo();
                long free = v.freeBytes() / v.blockSize();
                return b.writeLong(v.totalBytes() / v.blockSize()).writeLong(free).writeLong(free)
                    .writeInt(sectors(v)).writeInt(512).toBytes();
            }
            case 8: // FileFsObjectIdInformation
                return b.writeZero(64).toBytes();
            case 11: // FileFsSectorSizeInformation
                return b.writeInt(512).writeInt(512).writeInt(512).writeInt(512).writeInt(0).writeInt(0).writeInt(0).toBytes();
            default:
                throw new SmbServerException(NtStatus.INVALID_INFO_CLASS, "file system information class " + cls);
        }
    }

    private static int sectors(SmbVolumeInfo v) {
        return Math.max(1, v.blockSize() / 512);
    }

    /**
     * A self-relative security descriptor with the parts asked for: Everyone as owner and group,
     * and a DACL that grants Everyone the tree's maximal access.
     */
    private static byte[] securityDescriptor(ServerContext ctx, int wanted) {
        byte[] everyone = {1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
        boolean owner = (wanted & 1) != 0;
        boolean group = (wanted & 2) != 0;
        boolean dacl = (wanted & 4) != 0;
        Buf b = new Buf(80);
        b.writeByte(1).writeByte(0).writeShort(0x8000 | (dacl ? 0x4 : 0));
        int offsets = b.position();
        b.writeInt(0).writeInt(0).writeInt(0).writeInt(0);
        if (owner) {
            b.writeIntAt(offsets, b.position());
            b.writeBytes(everyone);
        }
        if (group) {
            b.writeIntAt(offsets + 4, b.position());
            b.writeBytes(everyone);
        }
        if (dacl) {
            b.writeIntAt(offsets + 12, b.position());
            // ACL revision 2, size, one ACE: ACCESS_ALLOWED, inherited by files and folders
            b.writeByte(2).writeByte(0).writeShort(8 + 8 + everyone.length).writeShort(1).writeShort(0);
            b.writeByte(0).writeByte(0x3).writeShort(8 + everyone.length).writeInt(ctx.tree().maximalAccess()).writeBytes(everyone);
        }
        return b.toBytes();
    }

    // ============================================================== SET_INFO

    private static Smb2Response setInfo(ServerContext ctx, Smb2SetInfoRequest req) throws IOException {
        OpenHandle h = requireHandle(ctx, req.fileId);
        if (req.infoType == Smb2QueryInfoRequest.INFO_SECURITY) {
            // Security descriptors are accepted and not kept: the share decides access.
            return new Smb2SetInfoResponse();
        }
        if (req.infoType != Smb2QueryInfoRequest.INFO_FILE) {
            throw SmbServerException.notSupported("setting information type " + req.infoType);
        }
        Buf in = new Buf(req.buffer);
        SmbOpenFile file = h.file();
        switch (req.fileInfoClass) {
            case 14: // FilePositionInformation: there is no file pointer
                return new Smb2SetInfoResponse();
            case 4: { // FileBasicInformation
                refuseOnReadOnly(ctx, h.path());
                long creation = in.readLong();
                long access = in.readLong();
                long write = in.readLong();
                in.readLong();
                int attributes = in.readInt();
                file.setTimes(millis(creation), millis(write), millis(access));
                if (attributes != 0) {
                    file.setAttributes(attributes);
                }
                break;
            }
            case 10: // FileRenameInformation
                rename(ctx, h, in);
                break;
            case 13: // FileDispositionInformation
            case 64: { // FileDispositionInformationEx
                refuseOnReadOnly(ctx, h.path());
                boolean delete = req.fileInfoClass == 13 ? in.readUByte() != 0 : (in.readInt() & 1) != 0;
                if (delete && h.path().isEmpty()) {
                    throw SmbServerException.accessDenied("the share's root");
                }
                file.setDeleteOnClose(delete);
                h.deleteOnClose(delete);
                break;
            }
            case 19: { // FileAllocationInformation: only a shrink below the end of file matters
                refuseOnReadOnly(ctx, h.path());
                long allocation = in.readLong();
                if (allocation < file.info().size()) {
                    file.setEndOfFile(allocation);
                    modified(ctx, h, h.path());
                }
                break;
            }
            case 20: // FileEndOfFileInformation
                refuseOnReadOnly(ctx, h.path());
                file.setEndOfFile(in.readLong());
                modified(ctx, h, h.path());
                break;
            default:
                throw new SmbServerException(NtStatus.INVALID_INFO_CLASS, "setting file information class " + req.fileInfoClass);
        }
        return new Smb2SetInfoResponse();
    }

    /** A FILETIME from SET_INFO as epoch milliseconds; 0 and -1 both leave the time as it is. */
    private static long millis(long fileTime) {
        return fileTime == 0 || fileTime == -1 ? 0 : FileTimes.toEpochMillis(fileTime);
    }

    /** FileRenameInformation, SMB2 form: ReplaceIfExists, reserved, RootDirectory, the new name. */
    private static void rename(ServerContext ctx, OpenHandle h, Buf in) throws IOException {
        refuseOnReadOnly(ctx, h.path());
        boolean replace = in.readUByte() != 0;
        in.skip(7);
        in.readLong();
        int length = in.readInt();
        String to = sharePath(in.readUnicode(length));
        String from = h.path();
        if (from.isEmpty() || to.isEmpty()) {
            throw SmbServerException.accessDenied("the share's root cannot be renamed");
        }
        if (to.indexOf(':') >= 0 && from.indexOf(':') < 0) {
            throw SmbServerException.notSupported("renaming a file to a stream");
        }
        ctx.tree().fileSystem().rename(from, to, replace);
        String share = h.tree().shareName();
        for (ServerConnection c : ctx.connection().server().connections()) {
            for (ServerSession s : c.sessions()) {
                for (OpenHandle o : s.handles().all()) {
                    if (o.tree().shareName().equalsIgnoreCase(share) && o.path().equalsIgnoreCase(from)) {
                        o.path(to);
                        o.file().renamed(to);
                    }
                }
            }
        }
        modified(ctx, h, from);
        changed(ctx, from);
        if (!parentOf(from).equalsIgnoreCase(parentOf(to))) {
            changed(ctx, to);
        }
    }
}
