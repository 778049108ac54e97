/*
 * Keeps cached file contents and their metadata on local disk, one data file and one properties
 * journal per numeric id, under the configured cache folder. The constructor checks that the cache
 * was filled for the same server and user, and otherwise deletes clean entries and parks unsent
 * ones. At startup, load rebuilds the states from the journals, deletes orphaned data files and
 * moves the id counter past every id it keeps. Journals are saved at once by writeJournal, or
 * later by flushJournals for states marked through dirtyJournal. A shared byte counter, together
 * with the fs back-reference, drives makeRoom and evict.
 */
package com.branevik.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cache as plain files instead of a database: each file is a journal entry (a .properties
 * file) beside its data file (a .dat file).
 */
public class ContentStore {
    final DriveConfig cfg;
    final RemoteApi api;
    final Connectivity net;
    final DriveLog log;
    final File data_dir;
    final File journal_dir;
    /**
     * Total bytes of cached data. Load sets it from the kept states, and account and delete adjust
     * it. Readers go through used(), which clamps it at zero.
     */
    final AtomicLong used = new AtomicLong();
    /**
     * Guarded by this object's monitor, in both newState and the synchronized block in load.
     */
    long next_id = 1L;

    DriveFs fs; // Back-reference for the LRU walk.

    public ContentStore(DriveConfig cfg, RemoteApi api, Connectivity net, DriveLog log) throws IOException {
        this.cfg = cfg;
        this.api = api;
        this.net = net;
        this.log = log;
        data_dir = new File(cfg.cache_dir, "data");
        journal_dir = new File(cfg.cache_dir, "journal");
        data_dir.mkdirs();
        journal_dir.mkdirs();
        // mkdirs returns false when the folder already exists, so success is judged by isDirectory
        // instead.
        if (!data_dir.isDirectory() || !journal_dir.isDirectory()) {
            throw new IOException("Cannot create the cache folder " + cfg.cache_dir.getAbsolutePath());
        }
        // The cache belongs to the server and user that filled it; anything else is dropped.
        File marker = new File(cfg.cache_dir, "server.txt");
        // The key is the trimmed base URL, a bar and the username, so base URL "h " with user "u"
        // gives "h|u".
        String server = cfg.base_url.trim() + "|" + cfg.username;
        String old = "";
        if (marker.exists()) {
            old = new String(readAll(marker), "UTF-8").trim();
        }
        // A missing marker leaves old as "", which never equals a key that contains a bar. A fresh
        // cache therefore also enters this branch, but logs nothing.
        if (!old.equals(server)) {
            FileOutputStream out = new FileOutputStream(marker);
            out.write(server.getBytes("UTF-8"));
            out.close();
            if (!old.equals("")) {
                // Only the text before the first bar, the old base URL, is logged. The whole
                // string is logged when it has no bar.
                log.info("Cache was for another server or user (" + old.substring(0, old.indexOf('|') < 0 ? old.length() : old.indexOf('|')) + "): clean copies dropped.");
            }
            // Entries with changes that were never uploaded must not vanish: move them
            // aside so they can be recovered once they point at the right server.
            File[] journals = journal_dir.listFiles();
            // listFiles returns null when the folder cannot be listed, which ends the loop.
            for (int x = 0; journals != null && x < journals.length; x++) {
                Properties p = readJournal(journals[x]);
                // An unreadable journal reads as null, so it is treated as clean and deleted.
                if (p != null && p.getProperty("dirty", "false").equals("true")) {
                    // The parking folder is named after the current millisecond, so entries moved
                    // within the same millisecond share one folder.
                    File parked = new File(new File(cfg.cache_dir, "parked"), String.valueOf(System.currentTimeMillis()));
                    parked.mkdirs();
                    journals[x].renameTo(new File(parked, journals[x].getName()));
                    new File(data_dir, journals[x].getName().replace(".properties", ".dat")).renameTo(new File(parked, journals[x].getName().replace(".properties", ".dat")));
                    log.warn("Unsent changes from the previous server or user were moved to " + parked.getAbsolutePath());
                } else {
                    journals[x].delete();
                    new File(data_dir, journals[x].getName().replace(".properties", ".dat")).delete();
                }
            }
        }
    }

    File dataFile(long id) {
        return new File(data_dir, id + ".dat");
    }

    File journalFile(long id) {
        return new File(journal_dir, id + ".properties");
    }

    /**
     * Ids stay unique only once load has moved next_id past every id found in the journals.
     */
    synchronized FileState newState() {
        return new FileState(next_id++, this);
    }

    // Registry of states known at startup: journal data.
    List<FileState> load() {
        List<FileState> list = new ArrayList<FileState>();
        File[] journals = journal_dir.listFiles();
        long max = 0;
        for (int x = 0; journals != null && x < journals.length; x++) {
            String n = journals[x].getName();
            // Temp files left behind by an interrupted writeJournal are removed.
            if (n.endsWith(".tmp")) {
                journals[x].delete();
                continue;
            }
            if (!n.endsWith(".properties")) {
                continue;
            }
            try {
                // The id is the name up to its first dot. A non-numeric name throws, and the catch
                // below logs and skips it; its journal stays, but its data file is swept below.
                long id = Long.parseLong(n.substring(0, n.indexOf('.')));
                Properties p = readJournal(journals[x]);
                if (p == null) {
                    journals[x].delete();
                    continue;
                }
                FileState f = new FileState(id, this);
                f.fromJournal(p);
                // Drops entries with an empty path, and entries that are clean, not local_only and
                // have no data file, together with both of their files.
                if (f.path.equals("") || (!f.dirty && !f.local_only && !dataFile(id).exists())) {
                    journals[x].delete();
                    dataFile(id).delete();
                    continue;
                }
                max = Math.max(max, id);
                // The counter starts from the sum of present_bytes over the kept states.
                used.addAndGet(f.present_bytes);
                list.add(f);
            } catch (Exception e) {
                log.warn("Unreadable cache journal " + n + " skipped: " + e);
            }
        }
        // Reclaim space held by chunk files whose journal is gone or unreadable.
        File[] datas = data_dir.listFiles();
        java.util.HashSet<String> known = new java.util.HashSet<String>();
        for (int x = 0; x < list.size(); x++) {
            known.add(list.get(x).id + ".dat");
        }
        // Deletes every data file whose id is not in the kept list, including those whose journal
        // was unreadable.
        for (int x = 0; datas != null && x < datas.length; x++) {
            if (!known.contains(datas[x].getName())) {
                datas[x].delete();
            }
        }
        synchronized (this) {
            // With journals 3 and 7 kept, next_id becomes 8.
            next_id = Math.max(next_id, max + 1);
        }
        return list;
    }

    /**
     * Returns null on any failure, and callers treat null as an unreadable journal.
     */
    static Properties readJournal(File f) {
        try {
            Properties p = new Properties();
            FileInputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] readAll(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    // States with metadata changed since their journal was last saved.
    final HashSet<FileState> journal_pending = new HashSet<FileState>();

    // Write the journal right away, through a temp file and a rename.
    void writeJournal(FileState f) {
        // The mark is removed before writing, so a mark set during the write survives for the next
        // flush.
        synchronized (journal_pending) {
            journal_pending.remove(f);
        }
        try {
            Properties p = f.toJournal();
            // The thread id and nanoTime keep concurrent writes for the same id off a shared temp
            // file. The .tmp suffix lets load delete leftovers.
            File tmp = new File(journal_dir, f.id + "." + Thread.currentThread().getId() + "." + System.nanoTime() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                p.store(out, "CrushMFTDrive cache entry");
                // Forces the bytes to disk before the rename makes them the journal.
                out.getFD().sync();
            } finally {
                out.close();
            }
            File dest = journalFile(f.id);
            // File.renameTo is platform-dependent and can fail when the target exists, so the old
            // journal is deleted and the rename tried once more.
            if (!tmp.renameTo(dest)) {
                dest.delete();
                if (!tmp.renameTo(dest)) {
                    throw new IOException("rename failed");
                }
            }
        } catch (IOException e) {
            log.warn("Could not save the cache journal of " + f.path + ": " + e);
            // On failure the state is marked again, so the housekeeping flush retries it.
            dirtyJournal(f);
        }
    }

    // Mark metadata dirty without writing; the housekeeping thread saves it.
    void dirtyJournal(FileState f) {
        synchronized (journal_pending) {
            journal_pending.add(f);
        }
    }

    // Called on the housekeeping thread: save every dirtied journal once.
    void flushJournals() {
        List<FileState> list;
        synchronized (journal_pending) {
            // Snapshots and clears under the lock, then writes outside it, so dirtyJournal callers
            // never wait on disk I/O.
            list = new ArrayList<FileState>(journal_pending);
            journal_pending.clear();
        }
        for (int x = 0; x < list.size(); x++) {
            FileState f = list.get(x);
            // Detached states are skipped, and their mark is simply dropped.
            if (!f.detached) {
                writeJournal(f);
            }
        }
    }

    void delete(FileState f) {
        // Unmarked first, so a later flush cannot write the journal back after it is deleted.
        synchronized (journal_pending) {
            journal_pending.remove(f);
        }
        synchronized (f) {
            f.closeChannel();
            account(-f.present_bytes);
            f.present_bytes = 0;
            f.chunks.clear();
        }
        journalFile(f.id).delete();
        dataFile(f.id).delete();
    }

    void account(long delta) {
        used.addAndGet(delta);
    }

    public long used() {
        // Clamped at zero for readers even if the counter dips below.
        return Math.max(0, used.get());
    }

    String remotePath(final FileState f) {
        return fs.remoteOf(f);
    }

    InputStream read(final String remote, final long start, final long end) throws IOException {
        // The ranged read goes through net.call, so it passes through the connectivity tracker.
        return net.call(new Connectivity.Call<InputStream>() {
            public InputStream run() throws IOException {
                return api.read(remote, start, end);
            }
        });
    }

    /**
     * Make room for bytes that are about to arrive. A clean file that would take more than
     * half the cache drops its own chunks first; then, if the cache would overflow, the
     * least-recently-used data is evicted down to nine tenths of the limit.
     */
    void makeRoom(FileState f, long bytes) {
        boolean reset_self = false;
        synchronized (f) {
            // With cache_bytes 1000, present_bytes 300 and 250 incoming, 550 exceeds 500, so the
            // file drops its own chunks. This never happens when present_bytes is 0.
            if (!f.dirty && !f.local_only && f.present_bytes + bytes > cfg.cache_bytes / 2 && f.present_bytes > 0) {
                reset_self = true;
            }
        }
        if (reset_self) {
            // Called outside the lock on f.
            f.dropChunks();
        }
        if (used() + bytes > cfg.cache_bytes) {
            // With a limit of 1000, used at 950 and 100 incoming, 1050 exceeds 1000, so the target
            // is 1050 - 900 = 150 bytes.
            evict(used() + bytes - cfg.cache_bytes * 9 / 10);
        }
    }

    // Walk the least-recently-used files and drop data that is safe to lose.
    void evict(long target) {
        if (fs == null) {
            return;
        }
        List<FileState> candidates = fs.evictable();
        // Oldest last_access first, so the least recently used data goes first.
        Collections.sort(candidates, new java.util.Comparator<FileState>() {
            public int compare(FileState a, FileState b) {
                return Long.compare(a.last_access, b.last_access);
            }
        });
        long freed = 0;
        // Stops as soon as the freed bytes reach the target.
        for (int x = 0; x < candidates.size() && freed < target; x++) {
            FileState f = candidates.get(x);
            long b;
            synchronized (f) {
                // The size is read before the drop and counted only if dropIfIdle reports success.
                b = f.present_bytes;
            }
            if (fs.dropIfIdle(f)) {
                freed += b;
            }
        }
        if (freed > 0) {
            log.debug("Cache: evicted " + freed + " bytes");
        }
    }

}
