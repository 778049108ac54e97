package com.branevik.drive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * The local state of one remote file: which of its chunks are present in the
 * sparse data file, whether it has unsynced local changes, and the remote
 * size/modified time it was based on (for conflict detection). All metadata and data
 * operations are guarded by synchronized(this); remote fetches happen OUTSIDE
 * the lock, using per-chunk futures so concurrent readers of a chunk
 * share one download.
 */
public class FileState
{
    final long id;
    final ContentStore store;

    // ---- identity/state (guarded by synchronized(this)) ----
    String path;                 // remote path this state mirrors
    boolean local_only;          // kept locally only, never marked dirty
    boolean detached;
    boolean pending_delete;
    int open_count;
    int open_write;
    long last_close;
    long last_access;            // persisted in the journal
    // upload state: whether an upload is running and the remote path it targets
    boolean uploading;
    String upload_path;
    boolean mtime_dirty;         // modified time changed locally

    // last error for this item
    String error = null;
    boolean blocked;
    // consecutive failures and the earliest retry time (ms)
    int failures;
    long next_try;
    // extended attributes by name
    HashMap<String, byte[]> xattrs = null;

    boolean remote_exists;       // a file exists remotely at `path`
    long base_size;              // remote size the local content is based on
    long base_modified;          // remote modified time the local content is based on (conflict detection)
    long fetch_limit;            // bytes readable from the remote copy
    BitSet chunks = new BitSet();// chunk IDs fully present in the data file
    long size;
    long modified;
    boolean dirty;
    long version;                // bumped on every local mutation

    long present_bytes;          // accounted bytes for this file

    FileChannel ch;
    RandomAccessFile raf;
    final HashMap<Integer,CompletableFuture<Void>> inflight = new HashMap<>();

    FileState(long id, ContentStore store)
    {
        this.id = id;
        this.store = store;
    }

    int chunkSize()
    {
        return store.cfg.chunk_size;
    }

    int chunk(long offset)
    {
        return (int)(offset / chunkSize());
    }

    synchronized FileChannel channel() throws IOException
    {
        if (ch == null)
        {
            File f = store.dataFile(id);
            raf = new RandomAccessFile(f, "rw");
            ch = raf.getChannel();
        }
        return ch;
    }

    synchronized void closeChannel()
    {
        try
        {
            if (ch != null)
                ch.close();
            if (raf != null)
                raf.close();
        }
        catch (IOException e)
        {
        }
        ch = null;
        raf = null;
    }

    /** Adopt a fresh remote listing as the content baseline (clean, lazily fetched). */
    synchronized void attachRemote(RemoteItem item)
    {
        this.remote_exists = true;
        this.base_size = item.size;
        this.base_modified = item.modified;
        this.size = item.size;
        this.modified = item.modified;
        this.fetch_limit = item.size;
        this.dirty = false;
        // stale content (if any) is dropped; correctness from remote wins
        dropChunks();
    }

    /** Adopt a just-created (possibly empty) local file that does not exist remotely yet. */
    synchronized void attachNew(long now)
    {
        this.remote_exists = false;
        this.base_size = 0;
        this.base_modified = 0;
        this.size = 0;
        this.modified = now;
        this.fetch_limit = 0;
        // A local-only file is never marked dirty.
        this.dirty = !local_only;
        this.version++;
        dropChunks();
    }

    /** Forget the cached remote image and re-base on the current remote item (clean). */
    synchronized void resetTo(RemoteItem item)
    {
        attachRemote(item);
    }

    synchronized void dropChunks()
    {
        chunks.clear();
        // Accounting is released before the bitmap's bytes are forgotten. The data file is also
        // emptied so stale bytes cannot be read as present.
        store.account(-present_bytes);
        present_bytes = 0;
        try
        {
            if (ch != null)
                ch.truncate(0);
            else if (store.dataFile(id).exists())
            {
                // No channel is open, so a temporary handle is used just to empty the file.
                java.io.RandomAccessFile f = new java.io.RandomAccessFile(store.dataFile(id), "rw");
                f.getChannel().truncate(0);
                f.close();
            }
        }
        catch (IOException e)
        {
        }
    }

    /** Needs a remote fetch of chunk c (within the remote-readable region, not yet present)? */
    synchronized boolean needsFetch(int c)
    {
        long start = (long) c * chunkSize();
        // Chunks starting at or past fetch_limit never need a fetch; their bytes exist only
        // locally.
        return start < fetch_limit && !chunks.get(c);
    }

    synchronized void markPresent(int c)
    {
        if (chunks.get(c))
            return;
        chunks.set(c);
        long start = (long) c * chunkSize();
        // Only bytes below the logical end are counted. With chunk size 1000, size 2500 and chunk
        // 2, start=2000 and 500 bytes are added.
        long bytes = Math.max(0, Math.min(chunkSize(), Math.max(size, fetch_limit) - start));
        present_bytes += bytes;
        store.account(bytes);
    }

    synchronized long stateVersion()
    {
        return version;
    }

    /** Ensure every chunk covering [offset, offset+len) is present, coalescing up to four
     *  adjacent missing chunks per ranged read (concurrent single-flight per chunk). */
    void ensure(long offset, long len) throws IOException
    {
        if (len <= 0)
            return;
        List<Integer> mine = new ArrayList<>();
        List<CompletableFuture<Void>> waits = new ArrayList<>();
        IOException failure = null;
        synchronized (this)
        {
            long limit = fetch_limit;
            if (offset >= limit)
                return; // nothing to fetch beyond the remote-readable region
            // With fetch_limit=2500, chunk size 1000, offset 1800 and len 5000, end is 2500 and
            // chunks 1..2 are checked.
            long end = Math.min(offset + len, limit);
            int c0 = chunk(offset), c1 = chunk(end - 1);
            for (int c = c0; c <= c1; c++)
            {
                if (chunks.get(c))
                    continue;
                CompletableFuture<Void> f = inflight.get(c);
                if (f != null)
                    waits.add(f);
                else
                {
                    inflight.put(c, new CompletableFuture<Void>());
                    mine.add(c);
                }
            }
        }
        // fetch my runs (coalescing adjacent missing chunks into single ranged gets)
        int x = 0;
        while (x < mine.size())
        {
            int first = mine.get(x), last = first;
            // Runs are capped at four chunks (last - first < 3), and only consecutive chunk
            // numbers merge. With mine = [4,5,6,7,8,10], the ranged reads are 4..7, 8..8 and
            // 10..10.
            while (x + 1 < mine.size() && mine.get(x + 1) == last + 1 && (last - first) < 3)
            {
                x++;
                last = mine.get(x);
            }
            x++;
            try
            {
                // After the first failure the remaining claimed runs are not fetched. They still
                // go through complete() with that error, because every future put into inflight
                // must be completed or its waiters block forever.
                if (failure == null)
                {
                    fetchRun(first, last);
                    complete(first, last, null);
                }
                else
                    throw failure;
            }
            catch (IOException e)
            {
                if (failure == null)
                    failure = e;
                complete(first, last, e);
            }
        }
        // await chunks others are fetching
        for (int y = 0; y < waits.size(); y++)
        {
            try
            {
                waits.get(y).get();
            }
            catch (InterruptedException e)
            {
                throw new IOException("Interrupted");
            }
            catch (ExecutionException e)
            {
                if (failure == null)
                    failure = (e.getCause() instanceof IOException) ? (IOException) e.getCause()
                            : new IOException(e.getCause());
            }
        }
        if (failure != null)
            throw failure;
    }

    void complete(int first, int last, IOException e)
    {
        List<CompletableFuture<Void>> done = new ArrayList<>();
        synchronized (this)
        {
            for (int c = first; c <= last; c++)
            {
                CompletableFuture<Void> f = inflight.remove(c);
                if (f != null)
                    done.add(f);
            }
        }
        // Futures are completed outside the lock so waiters resuming on completion do not run
        // while it is held.
        for (int y = 0; y < done.size(); y++)
        {
            if (e == null)
                done.get(y).complete(null);
            else
                done.get(y).completeExceptionally(e);
        }
    }

    void fetchRun(int first, int last) throws IOException
    {
        long start, end, expect_size, expect_modified;
        synchronized (this)
        {
            start = (long) first * chunkSize();
            // The last run is clipped to the remote-readable region. With chunk size 1000,
            // first=2, last=5 and fetch_limit=5500, the range is bytes 2000..5499 (3500 bytes).
            end = Math.min((long) (last + 1) * chunkSize(), fetch_limit);
            expect_size = base_size;
            expect_modified = base_modified;
            // The run starts at or beyond fetch_limit, for example after a truncate. Its chunks
            // are marked present without data and read back as zeros.
            if (end <= start)
            {
                for (int c = first; c <= last; c++)
                    markPresent(c);
                return;
            }
        }
        store.makeRoom(this, end - start);
        String remote = store.remotePath(this);
        InputStream in = store.read(remote, start, end - 1);
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream((int) (end - start));
        try
        {
            byte[] b = new byte[65536];
            int n;
            // The loop stops once the range is filled, and writes are clipped so surplus bytes
            // from the stream are ignored.
            while ((n = in.read(b)) >= 0 && baos.size() < (end - start))
                baos.write(b, 0, (int) Math.min(n, (end - start) - baos.size()));
        }
        finally
        {
            in.close();
        }
        if (baos.size() < (end - start))
            throw new DriveError(3, remote + " is shorter on the server than expected (it changed there); reopen it");
        // apply the fetched data into the data file chunk by chunk
        synchronized (this)
        {
            // the remote base must not have changed while the data was read
            if (base_size != expect_size || base_modified != expect_modified)
                throw new DriveError(3, remote + " changed while it was read");
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(baos.toByteArray());
            for (int c = first; c <= last; c++)
            {
                long cs = (long) c * chunkSize();
                long ce = Math.min(cs + chunkSize(), end);
                // A chunk that became present meanwhile, for example because a write fully covered
                // it, is skipped so fetched remote bytes never overwrite newer local bytes.
                ce = Math.min(ce, fetch_limit);
                if (chunks.get(c) || ce <= cs)
                    continue;
                bb.limit((int) (ce - start));
                bb.position((int) (cs - start));
                writeFully(channel(), bb, cs);
                markPresent(c);
            }
        }
        store.dirtyJournal(this);
    }

    static void writeFully(FileChannel ch, java.nio.ByteBuffer bb, long pos) throws IOException
    {
        while (bb.hasRemaining())
            pos += ch.write(bb, pos);
    }

    /**
     * Read up to dst.remaining() bytes starting at offset. Returns the byte count
     * (0 = EOF).
     */
    int read(java.nio.ByteBuffer dst, long offset) throws IOException
    {
        long n;
        int attempt = 0;
        for (;;)
        {
            synchronized (this)
            {
                n = Math.min(dst.remaining(), size - offset);
            }
            if (n <= 0)
                return 0;
            // A single pass is capped at max(chunk size, a quarter of the cache) so one read never
            // needs more cache than can be held at once.
            n = Math.min(n, Math.max(chunkSize(), store.cfg.cache_bytes / 4));
            ensure(offset, n);
            synchronized (this)
            {
                // Size is re-read because it may have shrunk while ensure() ran unlocked.
                n = Math.min(n, size - offset);
                if (n <= 0)
                    return 0;
                // Eviction can drop chunks between ensure() and this lock. The read retries up to
                // five times, then fails instead of returning unfetched bytes.
                if (!present(offset, n))
                {
                    if (attempt < 5)
                    {
                        attempt++;
                        continue; // chunks went missing again; refetch
                    }
                    throw new DriveError(3, path + ": the cache is too small for this read");
                }
                return readLocked(dst, offset, n);
            }
        }
    }

    synchronized boolean present(long offset, long n)
    {
        // Only the remote-readable part needs chunks; bytes past fetch_limit are local or zero.
        long end = Math.min(offset + n, fetch_limit);
        if (offset >= end)
            return true;
        for (int c = chunk(offset); c <= chunk(end - 1); c++)
        {
            if (!chunks.get(c))
                return false;
        }
        return true;
    }

    int readLocked(java.nio.ByteBuffer dst, long offset, long n) throws IOException
    {
        FileChannel c = channel();
        int want = (int) n;
        int got = 0;
        int old_limit = dst.limit();
        // Callers hold the lock. The limit is narrowed to exactly n bytes and restored afterwards.
        dst.limit(dst.position() + want);
        while (got < want)
        {
            int r = c.read(dst, offset + got);
            if (r < 0)
            {
                // past the end of the data file: fill the rest with zeros
                while (dst.hasRemaining())
                {
                    dst.put((byte) 0);
                    got++;
                }
                break;
            }
            got += r;
        }
        dst.limit(old_limit);
        return got;
    }

    /** Re-read LOCAL content into the buffer, zero-filling past the end of the data file. */
    synchronized int readLocalForUpload(java.nio.ByteBuffer bb, long pos) throws IOException
    {
        int got = 0;
        FileChannel c = channel();
        while (bb.hasRemaining())
        {
            int r = c.read(bb, pos + got);
            if (r < 0)
            {
                while (bb.hasRemaining())
                {
                    bb.put((byte) 0);
                    got++;
                }
                break;
            }
            got += r;
        }
        return got;
    }

    /**
     * Write bytes at offset. Remote chunks the write only partially covers are
     * fetched first; fully covered ones are not. Returns byte count.
     */
    int write(java.nio.ByteBuffer src, long offset) throws IOException
    {
        int len = src.remaining();
        if (len == 0)
            return 0;
        long end = offset + len;
        int attempt = 0;
        for (;;)
        {
            // any chunk this write only PARTIALLY covers must hold its remote bytes before
            // the overwrite.
            List<Integer> partial = new ArrayList<>();
            List<CompletableFuture<Void>> waits = new ArrayList<>();
            synchronized (this)
            {
                int c0 = chunk(offset), c1 = chunk(end - 1);
                for (int c = c0; c <= c1; c++)
                {
                    if (!needsFetch(c))
                        continue;
                    long cs = (long) c * chunkSize();
                    long ce = Math.min(cs + chunkSize(), fetch_limit);
                    boolean covered = (offset <= cs && end >= ce);
                    if (covered)
                    {
                        // A fully covered chunk needs no fetch. A download already in flight is
                        // awaited, because the final check below will not proceed while it is
                        // running.
                        if (inflight.containsKey(c))
                            waits.add(inflight.get(c));
                    }
                    else
                        partial.add(c);
                }
            }
            for (int y = 0; y < waits.size(); y++)
            {
                try
                {
                    waits.get(y).get();
                }
                catch (Exception e)
                {
                }
            }
            for (int y = 0; y < partial.size(); y++)
            {
                long cs = (long) partial.get(y) * chunkSize();
                ensure(cs, chunkSize());
            }
            synchronized (this)
            {
                // final re-check under the lock: a chunk could have been dropped
                // between ensure() and here — refetch rather than write a hole.
                boolean ready = true;
                int c0 = chunk(offset), c1 = chunk(end - 1);
                for (int c = c0; c <= c1 && ready; c++)
                {
                    if (!needsFetch(c))
                        continue;
                    long cs = (long) c * chunkSize();
                    long ce = Math.min(cs + chunkSize(), fetch_limit);
                    if (offset > cs || end < ce || inflight.containsKey(c))
                        ready = false;
                }
                if (!ready)
                {
                    if (attempt < 5)
                    {
                        attempt++;
                        continue;
                    }
                    throw new DriveError(3, path + ": the cache is too small for this write");
                }
                // The remaining unfetched chunks are fully overwritten by this write, so they are
                // marked present without a fetch.
                for (int c = c0; c <= c1; c++)
                {
                    if (needsFetch(c))
                        markPresent(c);
                }
                return writeLocked(src, offset, end, len);
            }
        }
    }

    int writeLocked(java.nio.ByteBuffer src, long offset, long end, int len) throws IOException
    {
        writeFully(channel(), src, offset);
        if (end > size)
        {
            // account only the bytes beyond both the old size and the remote-readable region
            long grow = end - Math.max(size, fetch_limit);
            if (grow > 0)
            {
                present_bytes += grow;
                store.account(grow);
            }
            size = end;
        }
        modified = System.currentTimeMillis();
        dirty = !local_only;
        version++;
        return len;
    }

    synchronized void truncate(long len) throws IOException
    {
        if (len < 0)
            throw new DriveError(9, "negative size");
        long old_limit = fetch_limit;
        // the remote-readable region never extends past the new length
        if (len < fetch_limit)
            fetch_limit = len;
        FileChannel c = channel();
        if (c.size() > len)
            c.truncate(len);
        if (len < size)
        {
            // The subtraction is clamped so present_bytes never goes negative.
            long shrink = Math.max(0, size - Math.max(len, old_limit));
            for (int k = chunks.nextSetBit(chunk(len)); k >= 0 && (long) k * chunkSize() < old_limit; k = chunks.nextSetBit(k + 1))
            {
                long cs = (long) k * chunkSize();
                shrink += Math.max(0, Math.min(cs + chunkSize(), old_limit) - Math.max(cs, len));
            }
            shrink = Math.min(present_bytes, shrink);
            present_bytes -= shrink;
            store.account(-shrink);
            // drop tail chunks from the bitmap
            chunks.clear(chunk(len) + (len % chunkSize() == 0 ? 0 : 1), Integer.MAX_VALUE);
        }
        size = len;
        modified = System.currentTimeMillis();
        dirty = !local_only;
        version++;
    }

    /** Adopt the new remote base after an upload, and mark clean only if no local
     *  change happened since the upload started (version check). */
    synchronized void uploaded(long v, RemoteItem after, long sent_modified)
    {
        this.remote_exists = true;
        this.base_size = after.size;
        this.base_modified = after.modified;
        // v is the version captured when the upload began. Any write or truncate since then bumps
        // version, so the file stays dirty while still adopting the server's new base for conflict
        // checks.
        if (this.version == v)
        {
            this.dirty = false;
            // adopt the server's mtime unless it was changed locally since
            if (this.modified == sent_modified)
                this.modified = after.modified;
        }
    }

    synchronized Properties toJournal()
    {
        Properties p = new Properties();
        p.put("path", path == null ? "" : path);
        p.put("local_only", "" + local_only);
        p.put("remote_exists", "" + remote_exists);
        p.put("base_size", "" + base_size);
        p.put("base_modified", "" + base_modified);
        p.put("fetch_limit", "" + fetch_limit);
        p.put("size", "" + size);
        p.put("modified", "" + modified);
        p.put("dirty", "" + dirty);
        // Stored so fromJournal can tell whether the chunk bitmap still matches the current chunk
        // layout.
        p.put("chunk_size", "" + chunkSize());
        p.put("chunks", Base64.getEncoder().encodeToString(chunks.toByteArray()));
        p.put("last_access", "" + last_access);
        return p;
    }

    synchronized void fromJournal(Properties p)
    {
        path = p.getProperty("path", "");
        local_only = p.getProperty("local_only", "false").equals("true");
        remote_exists = p.getProperty("remote_exists", "false").equals("true");
        base_size = Long.parseLong(p.getProperty("base_size", "0"));
        base_modified = Long.parseLong(p.getProperty("base_modified", "0"));
        fetch_limit = Long.parseLong(p.getProperty("fetch_limit", "0"));
        size = Long.parseLong(p.getProperty("size", "0"));
        modified = Long.parseLong(p.getProperty("modified", "0"));
        dirty = p.getProperty("dirty", "false").equals("true");
        last_access = Long.parseLong(p.getProperty("last_access", "0"));
        if (Integer.parseInt(p.getProperty("chunk_size", "" + chunkSize())) == chunkSize())
            chunks = BitSet.valueOf(Base64.getDecoder().decode(p.getProperty("chunks", "")));
        else if (!dirty)
            chunks = new BitSet(); // chunk size changed; clean content refetches on demand
        else
        {
            // a dirty file with a different chunk layout must not reinterpret bitmap bits:
            // keep the bytes on disk and stop remote fetches if the data file covers them.
            chunks = new BitSet();
            // Stopping remote fetches only when the data file already spans the readable region
            // lets present() treat everything as local.
            if (store.dataFile(id).length() >= Math.min(size, fetch_limit))
                fetch_limit = 0;
        }
        present_bytes = 0;
        for (int c = chunks.nextSetBit(0); c >= 0; c = chunks.nextSetBit(c + 1))
        {
            long start = (long) c * chunkSize();
            present_bytes += Math.max(0, Math.min(chunkSize(), Math.max(size, fetch_limit) - start));
        }
        // Dirty or local-only bytes are not all in the bitmap, so at least the data file's length
        // is counted.
        if (dirty || local_only)
            present_bytes = Math.max(present_bytes, store.dataFile(id).length());
        // Version restarts after loading, so no upload captured before the load can mark this file
        // clean.
        version = 1;
    }

    @Override
    public String toString()
    {
        return "FileState#" + id + "(" + path + (dirty ? " dirty" : "") + (local_only ? " local" : "") + (uploading ? " uploading" : "") + " size=" + size + ")";
    }
}
