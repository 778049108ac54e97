package com.branevik.drive;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.garnolia.server.SmbServerException;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;

// One open handle, of one of four kinds:
// FILE a file, backed by a drive handle
// DIR a directory. It keeps no handle; listing resolves the path afresh
// each time.
// META an open that asked for neither read nor write. No drive handle is
// created for it.
// STREAM a ":name" alternate data stream, kept as an xattr of the same name.
// It holds its own copy of the value.
final class DriveSmbFile implements SmbOpenFile
    {
        static final int FILE = 0;
        static final int DIR = 1;
        static final int META = 2;
        static final int STREAM = 3;

        final DriveSmbFs owner;
        final int kind;                   // FILE, DIR, META or STREAM
        final long fh;                    // the drive handle, or 0
        final boolean readable;
        final boolean writable;
        final String stream;              // the stream name for a STREAM
       
        volatile String path;             // moves on rename
        volatile String drive_path;       // the drive-side path, moves on rename too
        volatile byte[] value;            // a STREAM's content
        volatile boolean delete_on_close = false;
        final AtomicBoolean closed = new AtomicBoolean();
        final long id;

        DriveSmbFile(DriveSmbFs owner, int kind, String path, String drive_path, long fh, boolean readable, boolean writable, String stream, byte[] value)
            {
            // The id comes from the drive key at open time and is kept for the life of the handle;
            // a later renamed() moves path and drive_path but not id.
            this.id = owner.ids.of(owner.fs.key(drive_path));
            this.owner = owner;
            this.kind = kind;
            this.path = path;
            this.drive_path = drive_path;
            this.fh = fh;
            this.readable = readable;
            this.writable = writable;
            this.stream = stream;
            this.value = value;
            }

        public String path()
            {
            return path;
            }

        public boolean isDirectory()
            {
            return kind == DIR;
            }

        public SmbNodeInfo info() throws IOException
            {
            check();
            try
                {
                if (kind == FILE)
                    return owner.info(DriveSmbFs.lastName(path), owner.fs.fgetattr(fh), id);

                if (kind == STREAM)
                    {
                    DriveFs.Attr a = owner.fs.getattr(drive_path);
                    byte[] v = value;
                    return new SmbNodeInfo(stream, v.length, v.length, 128, a.created, a.modified, a.modified, a.modified, id);
                    }

                return owner.info(DriveSmbFs.lastName(path), owner.fs.getattr(drive_path), id);
                }
            catch (DriveError e)
                { throw DriveSmbFs.map(e, path); }
            }

        public int read(long offset, byte[] dst, int off, int len) throws IOException
            {
            check();
            if (kind == DIR)                        throw SmbServerException.isADirectory(path);
            if (!readable)                          throw SmbServerException.accessDenied(path);
            if (offset < 0)                         throw SmbServerException.invalidParameter("negative read offset");
            if (len == 0)                           return 0;

            if (kind == STREAM)
                {
                byte[] v = value;
                // Reading at or past the end of the value returns -1, as the drive branch does
                // when it reads nothing.
                if (offset >= v.length)             return -1;
                // offset is below v.length here, so the difference is positive and the result fits
                // in an int. With a 10 byte value, offset 8 and len 5, n is 2.
                int n = (int) Math.min(len, v.length - offset);
                System.arraycopy(v, (int) offset, dst, off, n);
                return n;
                }

            try
                {
                // A single read; a short one returns fewer bytes than asked,
                // and nothing read means end of file.
                int n = owner.fs.read(fh, ByteBuffer.wrap(dst, off, len), offset);
                // Any non-positive count from the drive is reported as -1, never as 0.
                return n <= 0 ? -1 : n;
                }
            catch (DriveError e)
                { throw DriveSmbFs.map(e, path); }
            }

        public int write(long offset, byte[] src, int off, int len) throws IOException
            {
            check();
            if (kind == DIR)                        throw SmbServerException.isADirectory(path);
            if (!writable)                          throw SmbServerException.accessDenied(path);
            if (offset < 0)                         throw SmbServerException.invalidParameter("negative write offset");
            if (len == 0)                           return 0;

            if (kind == STREAM)
                {
                // The lock makes read, modify and store one step against other writers and
                // truncates on this handle. Readers take the volatile value without locking.
                synchronized (this)
                    {
                    // A stream may not grow past 256 KB.
                    long end = offset + len;
                    // end is a long, so offset + len cannot overflow before the check, and it is
                    // at most 262144 by the time it is cast to int below. Offset 262000 with len
                    // 200 gives 262200, which is refused.
                    if (end > 262144L) throw SmbServerException.diskFull(path + ": a stream holds at most 262144 bytes here");

                    byte[] v = value;
                    // The published array is never changed in place. A grown copy is zero-filled
                    // between the old end and offset: a 4 byte value written at offset 10 with len
                    // 2 becomes 12 bytes, with bytes 4 to 9 zero. If store() fails, value keeps
                    // the old array.
                    v = end > v.length ? java.util.Arrays.copyOf(v, (int) end) : v.clone();
                    System.arraycopy(src, off, v, (int) offset, len);
                    store(v);
                    }
                return len;
                }

            try
                {
                int done = 0;
                // A drive write may take fewer bytes than offered, so the loop goes on from where
                // it stopped. A write of nothing throws, so the loop can never spin.
                while (done < len)
                    {
                    int n = owner.fs.write(fh, ByteBuffer.wrap(src, off + done, len - done), offset + done);
                    if (n <= 0) throw new IOException("the drive wrote nothing to " + path);
                    done += n;
                    }
                return done;
                }
            catch (DriveError e)
                { throw DriveSmbFs.map(e, path); }
            }

        public void setEndOfFile(long size) throws IOException
            {
            check();
            if (kind == DIR)                        throw SmbServerException.isADirectory(path);
            if (!writable)                          throw SmbServerException.accessDenied(path);
            if (size < 0)                           throw SmbServerException.invalidParameter("negative end of file");

            if (kind == STREAM)
                {
                synchronized (this)
                    {
                    // The same limit as in write().
                    if (size > 262144L) throw SmbServerException.diskFull(path);
                    // copyOf both cuts the value and zero-extends it up to size.
                    store(Arrays.copyOf(value, (int) size));
                    }
                return;
                }

            try { owner.fs.ftruncate(fh, size); }
            catch (DriveError e) { throw DriveSmbFs.map(e, path); }
            }

        // Write through; the in-memory value follows only once the xattr has
        // actually been set.
        void store(byte[] v) throws IOException
            {
            try
                {
                owner.fs.setxattr(drive_path, stream, v, false, false);
                value = v;
                }
            catch (DriveError e)
                { throw DriveSmbFs.map(e, path); }
            }

        public void setTimes(long created, long last_write, long last_access) throws IOException
            {
            check();
            if (kind == STREAM) return;                // nowhere to put them
            // Only last_write reaches the drive. created and last_access are dropped, and a zero
            // last_write leaves the drive untouched.
            if (last_write == 0)                    return;

            try { owner.fs.utimens(drive_path, last_write); }
            catch (DriveError e)
                {
                // Only a path that is gone is reported; any other failure to
                // set the time is logged and ignored.
                if (DriveSmbFs.absent(e)) throw DriveSmbFs.map(e, path);
                owner.log.debug("setTimes " + path + ": " + e);
                }
            }

        public void setAttributes(int file_attributes)
            {
            // Accepted and ignored.
            }

        public void setDeleteOnClose(boolean delete) throws IOException
            {
            check();

            // A non-empty directory is refused now, while the client can
            // still be told.
            if (delete && kind == DIR)
                {
                try
                    {
                    // The emptiness check is made only here. Entries added later make the delete
                    // in close() fail, and that failure is only logged.
                    if (!owner.fs.readdir(drive_path).isEmpty())
                        throw SmbServerException.notEmpty(path);
                    }
                catch (DriveError e)
                    { throw DriveSmbFs.map(e, path); }
                }

            delete_on_close = delete;
            }

        public boolean deletesOnClose()
            {
            // The delete itself is carried out by close().
            return true;
            }

        public void flush() throws IOException
            {
            check();
            // Only a writable FILE has anything to flush; other kinds return quietly.
            if (kind != FILE || !writable) return;

            try { owner.fs.flush(fh); }
            catch (DriveError e) { throw DriveSmbFs.map(e, path); }
            }

        public List<SmbNodeInfo> list(String pattern) throws IOException
            {
            check();
            if (kind != DIR) throw SmbServerException.notADirectory(path);
            return owner.list(path, pattern);
            }

        public void close()
            {
            // compareAndSet lets only the first close release the handle and run the delete; later
            // calls return at once.
            if (!closed.compareAndSet(false, true)) return;

            if (kind == FILE)
                {
                // The drive handle is released before the delete, so the node is not removed while
                // still held open.
                try { owner.fs.release(fh); }
                catch (IOException e) { owner.log.error("closing " + path, e); }
                }

            if (!delete_on_close) return;

            // Nobody is left to answer, so a failure is only logged.
            try { owner.delete(path, kind == DIR); }
            catch (IOException e)
                { owner.log.info("delete-on-close of " + path + " failed: " + e); }
            }

        public void renamed(String new_path)
            {
            path = new_path;
            // fh and id stay as they were; only the names move.
            drive_path = DriveSmbFs.toDrive(new_path);
            }

        void check() throws IOException
            {
            // ClosedChannelException is an IOException, so callers see it like any other I/O
            // failure.
            if (closed.get()) throw new ClosedChannelException();
            }

        @Override
        public String toString()
            {
            return "DriveSmbFile[" + path + "]";
            }
    }
