/*
 * Works on one connected disk tree through SMB2 handles. Each public operation cleans the caller's
 * path, opens a handle with CREATE, sends the query, read, write or set-info requests it needs on
 * that handle, and closes the handle before returning. On a DFS tree, wire also puts the server
 * and share in front of the path. download and upload keep several requests in flight on the
 * session's connection, sized by its maximum read or write size and its pipeline depth, and take
 * the answers in the order they were sent. rmdir and mkdirs are built from list, delete and
 * create.
 */
package net.garnolia.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2QueryDirectoryRequest;
import net.garnolia.client.smb2.Smb2QueryDirectoryResponse;
import net.garnolia.client.smb2.Smb2QueryInfoRequest;
import net.garnolia.client.smb2.Smb2QueryInfoResponse;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2ReadResponse;
import net.garnolia.client.smb2.Smb2SetInfoRequest;
import net.garnolia.client.smb2.Smb2WriteRequest;
import net.garnolia.client.smb2.Smb2WriteResponse;
import net.garnolia.client.util.Buf;

/** A disk share: its files and directories by share-relative paths, {@code dir\file}, the root being "". */
public final class SmbDiskShare extends SmbShare {

    /** FileIdBothDirectoryInformation. */
    private static final int DIRECTORY_CLASS = 37;

    SmbDiskShare(SmbSession session, int treeId, String shareName, int shareFlags) {
        super(session, treeId, shareName, shareFlags);
    }

    /** The path as CREATE wants it: backslashes, no leading or trailing separator, and on DFS the server and share first. */
    private String wire(String path) {
        String p = clean(path);
        if (!isDfs()) {
            return p;
        }
        // On a DFS tree the name gets the connection's host and this share in front: host srv,
        // share data and path /a/b/ become srv\data\a\b, and the root becomes srv\data.
        String root = session.connection().host() + "\\" + shareName;
        return p.isEmpty() ? root : root + "\\" + p;
    }

    private static String clean(String path) {
        // Null stands for the root. Forward slashes become backslashes and leading and trailing
        // backslashes are stripped, so /a/b/ becomes a\b; doubled separators inside the path are
        // left as they are.
        String p = path == null ? "" : path.replace('/', '\\');
        while (p.startsWith("\\")) {
            p = p.substring(1);
        }
        while (p.endsWith("\\")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * Every handle in this class is opened here, with the path in its wire form; the caller owns
     * the returned file id and must close it.
     */
    private Smb2CreateResponse create(String path, int access, int disposition, int options) throws IOException {
        Smb2CreateRequest req = new Smb2CreateRequest();
        req.name = wire(path);
        req.dfs = isDfs();
        req.desiredAccess = access;
        req.shareAccess = NtCreate.SHARE_ALL;
        req.createDisposition = disposition;
        req.createOptions = options;
        return (Smb2CreateResponse) send(req);
    }

    /** The entries of the directory at {@code path}, without {@code .} and {@code ..}. */
    public List<SmbFileInfo> list(String path) throws IOException {
        // The cleaned path, not the wire form, prefixes each entry's path, so listed paths stay
        // share-relative even on DFS.
        String dir = clean(path);
        byte[] fid = create(dir, NtCreate.FILE_READ_DATA | NtCreate.FILE_READ_ATTRIBUTES | NtCreate.SYNCHRONIZE,
            NtCreate.FILE_OPEN, NtCreate.FILE_DIRECTORY_FILE).fileId;
        List<SmbFileInfo> out = new ArrayList<>();
        try {
            Smb2QueryDirectoryRequest req = new Smb2QueryDirectoryRequest();
            req.fileId = fid;
            req.fileInformationClass = DIRECTORY_CLASS;
            // The answer is capped at 64 KiB or the connection's maximum transact size, whichever
            // is smaller: a maximum of 1 MiB gives 65536, and 32768 gives 32768.
            req.outputBufferLength = Math.min(65536, session.connection().maxTransactSize());
            while (true) {
                byte[] entries;
                try {
                    entries = ((Smb2QueryDirectoryResponse) send(req)).output;
                } catch (SmbException e) {
                    // NO_MORE_FILES and NO_SUCH_FILE both end the listing with what was collected;
                    // any other failure propagates once the handle is closed.
                    if (e.status() == NtStatus.NO_MORE_FILES || e.status() == NtStatus.NO_SUCH_FILE) {
                        break;
                    }
                    throw e;
                }
                // Later queries send flags 0, so whatever flags the request was built with apply
                // to the first query only.
                req.flags = 0;
                parseEntries(entries, dir, out);
            }
        } finally {
            closeQuietly(fid);
        }
        return out;
    }

    /** FileIdBothDirectoryInformation entries (MS-FSCC 2.4.17). */
    private static void parseEntries(byte[] entries, String dir, List<SmbFileInfo> out) {
        Buf b = new Buf(entries);
        int at = 0;
        // Each entry begins with the byte offset of the next entry, and 0 marks the last. An entry
        // is read only while its 104-byte fixed part fits, so a cut-off tail is dropped.
        while (at + 104 <= entries.length) {
            int next = b.readIntAt(at);
            b.position(at + 8);
            long created = b.readFileTime();
            long accessed = b.readFileTime();
            long written = b.readFileTime();
            long changed = b.readFileTime();
            long size = b.readLong();
            long allocation = b.readLong();
            int attributes = b.readInt();
            int nameLength = b.readInt();
            b.readInt();
            int shortLength = b.readUByte();
            b.readUByte();
            // The short name has a fixed 24-byte field, and only its first shortLength bytes are
            // decoded: a length of 12 gives six UTF-16 characters.
            String shortName = new String(b.readBytes(24), 0, Math.min(shortLength, 24), StandardCharsets.UTF_16LE);
            b.readUShort();
            long fileId = b.readLong();
            // nameLength counts bytes, so a 10-byte name is five characters.
            String name = b.readUnicode(nameLength);
            if (!name.equals(".") && !name.equals("..")) {
                out.add(new SmbFileInfo(name, dir.isEmpty() ? name : dir + "\\" + name, size, allocation, attributes,
                    created, accessed, written, changed, fileId, shortName));
            }
            if (next == 0) {
                break;
            }
            // The offset is added to the start of the current entry, not to the end of its name.
            at += next;
        }
    }

    /** The file or directory at {@code path}. */
    public SmbFileInfo stat(String path) throws IOException {
        String p = clean(path);
        // No create options are passed, so the path may name either a file or a directory.
        byte[] fid = create(p, NtCreate.FILE_READ_ATTRIBUTES | NtCreate.SYNCHRONIZE, NtCreate.FILE_OPEN, 0).fileId;
        try {
            // The answer is read as four times, attributes, four skipped bytes, allocation size,
            // end of file, eight skipped bytes and the file id.
            Buf b = new Buf(queryInfo(fid, Smb2QueryInfoRequest.INFO_FILE, 18, 4096));
            long created = b.readFileTime();
            long accessed = b.readFileTime();
            long written = b.readFileTime();
            long changed = b.readFileTime();
            int attributes = b.readInt();
            b.readInt();
            long allocation = b.readLong();
            long size = b.readLong();
            b.skip(8);
            long fileId = b.readLong();
            // The name is the last path component, and the root gives an empty name; the short
            // name stays empty because this answer is not read for one.
            String name = p.substring(p.lastIndexOf('\\') + 1);
            return new SmbFileInfo(name, p, size, allocation, attributes, created, accessed, written, changed, fileId, "");
        } finally {
            closeQuietly(fid);
        }
    }

    private byte[] queryInfo(byte[] fid, int type, int cls, int length) throws IOException {
        Smb2QueryInfoRequest req = new Smb2QueryInfoRequest();
        req.infoType = type;
        req.fileInfoClass = cls;
        req.outputBufferLength = length;
        req.fileId = fid;
        return ((Smb2QueryInfoResponse) send(req)).output;
    }

    /** Copies the file at {@code path} to {@code out}, several reads in flight, and returns the bytes copied. */
    public long download(String path, OutputStream out) throws IOException {
        SmbConnection c = session.connection();
        Smb2CreateResponse file = create(path, NtCreate.FILE_READ_DATA | NtCreate.FILE_READ_ATTRIBUTES | NtCreate.SYNCHRONIZE,
            NtCreate.FILE_OPEN, NtCreate.FILE_NON_DIRECTORY_FILE);
        int chunk = c.maxReadSize();
        int depth = c.pipelineDepth(c.config().pipelineDepth(), chunk);
        // offset counts the bytes written to out, and next is the offset of the next read to
        // queue. For an empty file nothing is queued: the read at 0 meets END_OF_FILE and 0 is
        // returned.
        long offset = 0;
        long next = 0;
        Deque<SmbConnection.Exchange> reads = new ArrayDeque<>();
        try {
            while (true) {
                // Reads are queued ahead only up to the end of file that the open reported. For a
                // 2.5 MiB file with 1 MiB chunks and depth 4, reads at 0, 1 and 2 MiB go out and
                // next becomes 3 MiB.
                while (reads.size() < depth && next < file.endOfFile) {
                    reads.add(c.sendAsync(read(file.fileId, next, chunk), session, treeId, "READ of " + path));
                    next += chunk;
                }
                // What the size promised is read in flight; the rest, should the file have grown, one at a time.
                SmbConnection.Exchange e = reads.isEmpty()
                    ? c.sendAsync(read(file.fileId, offset, chunk), session, treeId, "READ of " + path) : reads.poll();
                byte[] data;
                try {
                    data = ((Smb2ReadResponse) e.await()).data;
                } catch (SmbException ex) {
                    // Answers are taken in send order, so out receives the data in file order;
                    // END_OF_FILE counts as an empty read.
                    if (ex.status() != NtStatus.END_OF_FILE) {
                        throw ex;
                    }
                    data = new byte[0];
                }
                out.write(data);
                offset += data.length;
                if (data.length < chunk) {
                    // In the example above, the 0.5 MiB read arrives with next at 3 MiB, past
                    // offset at 2.5 MiB, so the code falls through. next drops to 2.5 MiB, and the
                    // single read sent there meets END_OF_FILE and returns 2.5 MiB.
                    if (reads.isEmpty() && next <= offset) {
                        return offset;
                    }
                    // A short read inside the promised size: the file shrank, or the server moves less.
                    for (SmbConnection.Exchange rest : reads) {
                        drain(rest);
                    }
                    reads.clear();
                    if (data.length == 0) {
                        return offset;
                    }
                    // Setting next to offset and endOfFile to 0 stops all pipelining: from here
                    // one read at offset is sent at a time, and the first short one returns
                    // through the check above.
                    next = offset;
                    file.endOfFile = 0;
                }
            }
        } finally {
            // After a failure, reads still in flight are awaited and their errors ignored before
            // the handle is closed.
            for (SmbConnection.Exchange rest : reads) {
                drain(rest);
            }
            closeQuietly(file.fileId);
        }
    }

    /**
     * Waits for an answer only so that it completes; any IOException or RuntimeException it ends
     * with is dropped.
     */
    private static void drain(SmbConnection.Exchange e) {
        try {
            e.await();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static Smb2ReadRequest read(byte[] fid, long offset, int length) {
        Smb2ReadRequest r = new Smb2ReadRequest();
        r.fileId = fid;
        r.offset = offset;
        r.length = length;
        return r;
    }

    /** Writes {@code in} to the file at {@code path}, replacing it, and returns the bytes written. */
    public long upload(String path, InputStream in) throws IOException {
        SmbConnection c = session.connection();
        // OVERWRITE_IF truncates an existing file or creates a new one, so an empty stream leaves
        // an empty file and returns 0.
        byte[] fid = create(path, NtCreate.FILE_WRITE_DATA | NtCreate.FILE_READ_ATTRIBUTES | NtCreate.SYNCHRONIZE,
            NtCreate.FILE_OVERWRITE_IF, NtCreate.FILE_NON_DIRECTORY_FILE).fileId;
        int chunk = c.maxWriteSize();
        int depth = c.pipelineDepth(c.config().pipelineDepth(), chunk);
        Deque<SmbConnection.Exchange> writes = new ArrayDeque<>();
        Deque<Integer> lengths = new ArrayDeque<>();
        long offset = 0;
        try {
            while (true) {
                // readNBytes blocks until a whole chunk or the end of the stream arrives, so every
                // write but the last carries chunk bytes, and only an empty read ends the loop.
                byte[] data = in.readNBytes(chunk);
                if (data.length == 0) {
                    break;
                }
                // Once depth writes are outstanding, the oldest is checked before another is sent;
                // lengths keeps each write's size in the same order as writes.
                if (writes.size() >= depth) {
                    checkWrite(writes.poll(), lengths.poll(), path);
                }
                Smb2WriteRequest w = new Smb2WriteRequest();
                w.fileId = fid;
                w.offset = offset;
                w.data = data;
                writes.add(c.sendAsync(w, session, treeId, "WRITE to " + path));
                lengths.add(data.length);
                offset += data.length;
            }
            while (!writes.isEmpty()) {
                checkWrite(writes.poll(), lengths.poll(), path);
            }
            return offset;
        } finally {
            // After a failure, writes still in flight are awaited and ignored before the handle is
            // closed.
            for (SmbConnection.Exchange rest : writes) {
                drain(rest);
            }
            closeQuietly(fid);
        }
    }

    /**
     * Fails the upload when the server acknowledges fewer bytes than were sent, for example 32768
     * of 65536; nothing is retried.
     */
    private static void checkWrite(SmbConnection.Exchange e, int length, String path) throws IOException {
        int count = ((Smb2WriteResponse) e.await()).count;
        if (count != length) {
            throw new SmbException("the server wrote " + count + " of " + length + " bytes to " + path);
        }
    }

    public void delete(String path) throws IOException {
        // The file is opened with delete-on-close and the handle is closed at once, which removes
        // it; directories are left to rmdir.
        closeQuietly(create(path, NtCreate.DELETE | NtCreate.FILE_READ_ATTRIBUTES, NtCreate.FILE_OPEN,
            NtCreate.FILE_NON_DIRECTORY_FILE | NtCreate.FILE_DELETE_ON_CLOSE).fileId);
    }

    /** Removes the directory at {@code path}; with {@code recursive} everything in it first. */
    public void rmdir(String path, boolean recursive) throws IOException {
        if (recursive) {
            // The listing is read in full and its handle closed before anything is removed.
            // Subdirectories are emptied depth first, and then this directory is opened with
            // delete-on-close and closed.
            for (SmbFileInfo f : list(path)) {
                if (f.isDirectory()) {
                    rmdir(f.path(), true);
                } else {
                    delete(f.path());
                }
            }
        }
        closeQuietly(create(path, NtCreate.DELETE | NtCreate.FILE_READ_ATTRIBUTES, NtCreate.FILE_OPEN,
            NtCreate.FILE_DIRECTORY_FILE | NtCreate.FILE_DELETE_ON_CLOSE).fileId);
    }

    /** Creates the directory at {@code path} and every missing one above it. */
    public void mkdirs(String path) throws IOException {
        String p = clean(path);
        int at = 0;
        while (at >= 0) {
            // Searching from at + 1 visits each prefix in turn, ending with the whole path: a\b\c
            // opens a, then a\b, then a\b\c. OPEN_IF opens the parts that exist and creates the
            // rest, and an empty path opens only the root.
            at = p.indexOf('\\', at + 1);
            String part = at < 0 ? p : p.substring(0, at);
            closeQuietly(create(part, NtCreate.FILE_READ_ATTRIBUTES, NtCreate.FILE_OPEN_IF, NtCreate.FILE_DIRECTORY_FILE).fileId);
        }
    }

    /** Renames within the share. */
    public void rename(String from, String to, boolean replaceExisting) throws IOException {
        byte[] fid = create(from, NtCreate.DELETE | NtCreate.FILE_READ_ATTRIBUTES | NtCreate.SYNCHRONIZE,
            NtCreate.FILE_OPEN, 0).fileId;
        try {
            // The target goes through wire like any CREATE name, so on DFS it also carries the
            // server and share prefix.
            byte[] name = wire(to).getBytes(StandardCharsets.UTF_16LE);
            Smb2SetInfoRequest req = new Smb2SetInfoRequest();
            req.infoType = Smb2QueryInfoRequest.INFO_FILE;
            req.fileInfoClass = 10; // FileRenameInformation
            req.fileId = fid;
            // The buffer holds the replace flag, seven zero bytes, an eight-byte zero handle, the
            // name's byte length and the name, so it is 20 bytes plus the name: the target a\b
            // makes 26.
            req.buffer = new Buf(20 + name.length).writeByte(replaceExisting ? 1 : 0).writeZero(7).writeLong(0)
                .writeInt(name.length).writeBytes(name).toBytes();
            send(req);
        } finally {
            closeQuietly(fid);
        }
    }

    /** The volume the share lives on. */
    public SmbVolumeInfo volumeInfo() throws IOException {
        byte[] fid = create("", NtCreate.FILE_READ_ATTRIBUTES | NtCreate.SYNCHRONIZE, NtCreate.FILE_OPEN,
            NtCreate.FILE_DIRECTORY_FILE).fileId;
        try {
            Buf v = new Buf(queryInfo(fid, Smb2QueryInfoRequest.INFO_FILESYSTEM, 1, 1024));
            // The first answer skips an eight-byte time and reads the serial number, then the
            // label length at byte 12. The label starts at byte 18 and is cut at the buffer's end
            // if the length claims more.
            v.readLong();
            long serial = v.readUInt();
            String label = new String(Arrays.copyOfRange(v.array(), 18, Math.min(v.limit(), 18 + v.readInt())),
                StandardCharsets.UTF_16LE);
            Buf a = new Buf(queryInfo(fid, Smb2QueryInfoRequest.INFO_FILESYSTEM, 5, 1024));
            // Bit 0 of the first word sets caseSensitive; the next word is skipped, and a
            // length-prefixed UTF-16 name follows.
            boolean caseSensitive = (a.readInt() & 1) != 0;
            a.readInt();
            String fsName = a.readUnicode(a.readInt());
            Buf s = new Buf(queryInfo(fid, Smb2QueryInfoRequest.INFO_FILESYSTEM, 7, 32));
            long total = s.readLong();
            long available = s.readLong();
            long free = s.readLong();
            // Space is counted in units: total, available to the caller, then free. The unit is
            // the product of the next two words, so 8 and 512 give 4096 bytes, and 1,000,000 total
            // units report 4,096,000,000 bytes.
            long unit = (long) s.readInt() * s.readInt();
            return new SmbVolumeInfo(label, serial, fsName, caseSensitive, (int) unit, total * unit, free * unit,
                available * unit);
        } finally {
            closeQuietly(fid);
        }
    }
}
