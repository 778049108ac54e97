package net.velledex.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.NfsTime;
import net.velledex.proto.SetTime;
import net.velledex.proto.StateOwner;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.proto.op.DirEntry;
import net.velledex.proto.op.NfsOpArg;
import net.velledex.proto.op.NfsOpRes;

/**
 * A directory of an export, and the file operations on paths below it. A path is relative to the
 * mount, '/'-separated; the empty path is the mount's directory itself. Each operation looks its
 * path up anew, so nothing is held between calls but the streams it hands out.
 */
public final class Nfs4Mount implements Closeable {

    /** type, size, owner, owner_group, time_modify. */
    private static final Bitmap4 INFO = Bitmap4.of(1, 4, 36, 37, 53);

    private final Nfs4Connection connection;
    private final List<String> root;

    Nfs4Mount(Nfs4Connection connection, String path) {
        this.connection = connection;
        this.root = components(path);
    }

    public Nfs4Connection connection() {
        return connection;
    }

    private static List<String> components(String path) {
        List<String> out = new ArrayList<>();
        for (String c : path.split("/")) {
            if (!c.isEmpty()) {
                out.add(c);
            }
        }
        return out;
    }

    /** PUTROOTFH and a LOOKUP for each component of the mount and of {@code path}, up to {@code dropLast} short. */
    private List<NfsOpArg> walk(String path, int dropLast) {
        List<String> all = new ArrayList<>(root);
        all.addAll(components(path));
        List<NfsOpArg> ops = new ArrayList<>();
        ops.add(new NfsOpArg.PutRootFh());
        for (String c : all.subList(0, Math.max(0, all.size() - dropLast))) {
            ops.add(new NfsOpArg.Lookup(c));
        }
        return ops;
    }

    private static String lastOf(String path) throws IOException {
        List<String> c = components(path);
        if (c.isEmpty()) {
            throw new Nfs4WrongTypeException("the mount's own directory cannot be opened, made, moved or removed");
        }
        return c.get(c.size() - 1);
    }

    /** Runs {@code ops} after the lookups of {@code path} and returns the last result. */
    private NfsOpRes run(String what, List<NfsOpArg> ops) throws IOException {
        List<NfsOpRes> results = connection.call(what, ops.toArray(new NfsOpArg[0]));
        return results.get(results.size() - 1);
    }

    private static List<NfsOpArg> plus(List<NfsOpArg> ops, NfsOpArg... more) {
        ops.addAll(Arrays.asList(more));
        return ops;
    }

    private Nfs4FileInfo info(String name, Fattr4 attrs) {
        Map<Integer, Object> a = attrs.asMap();
        NfsTime modified = (NfsTime) a.get(53);
        return new Nfs4FileInfo(name, a.get(1) == null ? 0 : ((Number) a.get(1)).intValue(),
                a.get(4) == null ? 0L : ((Number) a.get(4)).longValue(), modified == null ? 0L : modified.toMillis(),
                withoutDomain((String) a.get(36)), withoutDomain((String) a.get(37)));
    }

    private String withoutDomain(String who) {
        String domain = connection.config().idDomain();
        if (who != null && !domain.isEmpty() && who.toLowerCase().endsWith("@" + domain.toLowerCase())) {
            return who.substring(0, who.length() - domain.length() - 1);
        }
        return who;
    }

    public Nfs4FileInfo stat(String path) throws IOException {
        NfsOpRes.GetAttr r = (NfsOpRes.GetAttr) run("stat " + path, plus(walk(path, 0), new NfsOpArg.GetAttr(INFO)));
        List<String> c = components(path);
        return info(c.isEmpty() ? "" : c.get(c.size() - 1), r.attrs());
    }

    public boolean exists(String path) throws IOException {
        try {
            stat(path);
            return true;
        } catch (Nfs4NoSuchFileException e) {
            return false;
        }
    }

    public boolean isDirectory(String path) throws IOException {
        return stat(path).isDirectory();
    }

    /** The entries of a directory, read in as many READDIRs as it takes. */
    public List<Nfs4FileInfo> list(String path) throws IOException {
        List<Nfs4FileInfo> out = new ArrayList<>();
        long cookie = 0L;
        Verifier verifier = Verifier.ZERO;
        while (true) {
            NfsOpRes.ReadDir r = (NfsOpRes.ReadDir) run("list " + path,
                    plus(walk(path, 0), new NfsOpArg.ReadDir(cookie, verifier, 8192L, connection.readSize(), INFO)));
            for (DirEntry e : r.entries()) {
                out.add(info(e.name(), e.attrs()));
                cookie = e.cookie();
            }
            verifier = r.cookieVerifier();
            if (r.eof() || r.entries().isEmpty()) {
                return out;
            }
        }
    }

    /** An open of a file by name in its directory: its stateid and filehandle. */
    private record Opened(Stateid stateid, FileHandle handle) {}

    private Opened open(String path, int access, Fattr4 createAttrs) throws IOException {
        String name = lastOf(path);
        NfsOpArg.OpenHow how = createAttrs == null ? new NfsOpArg.OpenHow(false, 0, null, null)
                : new NfsOpArg.OpenHow(true, 0, createAttrs, null);
        // 0x400: no delegation is wanted, so none has to be given back
        NfsOpArg.Open open = new NfsOpArg.Open(0, access | 0x400, 0,
                new StateOwner(connection.clientId(), connection.newOwner()), how, new NfsOpArg.OpenClaim(0, name, null));
        List<NfsOpRes> r = connection.call("open " + path, plus(walk(path, 1), open, new NfsOpArg.GetFh())
                .toArray(new NfsOpArg[0]));
        return new Opened(((NfsOpRes.Open) r.get(r.size() - 2)).stateid(), ((NfsOpRes.GetFh) r.get(r.size() - 1)).handle());
    }

    private void closeOpen(String path, Opened opened) throws IOException {
        connection.call("close " + path, new NfsOpArg.PutFh(opened.handle()), new NfsOpArg.Close(0, opened.stateid()));
    }

    /** The file's bytes from {@code offset} on. Closing the stream closes the open. */
    public InputStream read(String path, long offset) throws IOException {
        Opened opened = open(path, 1, null);
        return new InputStream() {
            private long position = offset;
            private byte[] chunk = new byte[0];
            private int at;
            private boolean eof;
            private boolean closed;

            private boolean fill() throws IOException {
                while (at >= chunk.length) {
                    if (eof) {
                        return false;
                    }
                    NfsOpRes.Read r = (NfsOpRes.Read) connection.call("read " + path, new NfsOpArg.PutFh(opened.handle()),
                            new NfsOpArg.Read(opened.stateid(), position, connection.readSize())).get(1);
                    chunk = r.data();
                    at = 0;
                    position += chunk.length;
                    eof = r.eof() || chunk.length == 0;
                }
                return true;
            }

            @Override
            public int read() throws IOException {
                return fill() ? chunk[at++] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (!fill()) {
                    return -1;
                }
                int n = Math.min(len, chunk.length - at);
                System.arraycopy(chunk, at, b, off, n);
                at += n;
                return n;
            }

            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    closeOpen(path, opened);
                }
            }
        };
    }

    /**
     * Writes the file from {@code offset} on, making it with {@code mode} where it is missing and
     * emptying it first when {@code truncate}. Closing the stream commits the data and closes the open.
     */
    public OutputStream write(String path, long offset, boolean truncate, int mode) throws IOException {
        Fattr4.Builder attrs = Fattr4.builder().setUint(33, mode);
        if (truncate) {
            attrs.setUint(4, 0L);
        }
        Opened opened = open(path, 2, attrs.build());
        int size = connection.writeSize();
        return new OutputStream() {
            private final byte[] buffer = new byte[size];
            private int filled;
            private long position = offset;
            private boolean unstable;
            private boolean closed;

            @Override
            public void write(int b) throws IOException {
                if (filled == buffer.length) {
                    flush();
                }
                buffer[filled++] = (byte) b;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                while (len > 0) {
                    if (filled == buffer.length) {
                        flush();
                    }
                    int n = Math.min(len, buffer.length - filled);
                    System.arraycopy(b, off, buffer, filled, n);
                    filled += n;
                    off += n;
                    len -= n;
                }
            }

            @Override
            public void flush() throws IOException {
                int done = 0;
                while (done < filled) {
                    NfsOpRes.Write r = (NfsOpRes.Write) connection.call("write " + path, new NfsOpArg.PutFh(opened.handle()),
                            new NfsOpArg.Write(opened.stateid(), position, 0, Arrays.copyOfRange(buffer, done, filled))).get(1);
                    if (r.count() <= 0) {
                        throw new IOException("write " + path + ": the server took no bytes");
                    }
                    done += r.count();
                    position += r.count();
                    unstable |= r.committed() != 2;
                }
                filled = 0;
            }

            @Override
            public void close() throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                try {
                    flush();
                    if (unstable) {
                        connection.call("commit " + path, new NfsOpArg.PutFh(opened.handle()), new NfsOpArg.Commit(0L, 0L));
                    }
                } finally {
                    closeOpen(path, opened);
                }
            }
        };
    }

    /** Sets the modification time, and the access time unless it is negative. */
    public void setTimes(String path, long modifiedMillis, long accessedMillis) throws IOException {
        Fattr4.Builder attrs = Fattr4.builder().set(54, new SetTime(NfsTime.ofMillis(modifiedMillis)));
        if (accessedMillis >= 0) {
            attrs.set(48, new SetTime(NfsTime.ofMillis(accessedMillis)));
        }
        run("set the times of " + path, plus(walk(path, 0), new NfsOpArg.SetAttr(Stateid.ANONYMOUS, attrs.build())));
    }

    public void mkdir(String path) throws IOException {
        run("make " + path, plus(walk(path, 1), new NfsOpArg.Create(2, null, lastOf(path), Fattr4.EMPTY)));
    }

    /** Makes each directory along the path that is missing. */
    public void mkdirs(String path) throws IOException {
        String at = "";
        for (String c : components(path)) {
            at = at + "/" + c;
            try {
                mkdir(at);
            } catch (Nfs4FileExistsException e) {
                if (!isDirectory(at)) {
                    throw new Nfs4WrongTypeException(at + " is there and is not a directory");
                }
            }
        }
    }

    /** Removes a file or an empty directory. */
    public void delete(String path) throws IOException {
        run("delete " + path, plus(walk(path, 1), new NfsOpArg.Remove(lastOf(path))));
    }

    /** Removes a directory with everything in it, or a file. */
    public void deleteRecursive(String path) throws IOException {
        if (isDirectory(path)) {
            for (Nfs4FileInfo child : list(path)) {
                deleteRecursive(path + "/" + child.name());
            }
        }
        delete(path);
    }

    /** Moves a file or directory; an existing file at {@code to} is replaced. */
    public void rename(String from, String to) throws IOException {
        List<NfsOpArg> ops = plus(walk(from, 1), new NfsOpArg.SaveFh());
        ops.addAll(walk(to, 1));
        run("rename " + from + " to " + to, plus(ops, new NfsOpArg.Rename(lastOf(from), lastOf(to))));
    }

    /** A mount holds nothing on the server: the streams it handed out close by themselves. */
    @Override
    public void close() {
    }
}
