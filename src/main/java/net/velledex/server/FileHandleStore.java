package net.velledex.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.velledex.proto.FileHandle;
import net.velledex.server.vfs.NfsFile;
import net.velledex.util.Bytes;

/**
 * Filehandles as minted in one view's namespace.
 *
 * A filehandle is an opaque random token mapped to a file id in both directions. The mapping
 * is LRU-trimmed past {@code maxEntries}; a trimmed filehandle no longer resolves, and the
 * file gets a fresh one the next time it is named.
 *
 * A filehandle is valid only within the store that minted it.
 */
final class FileHandleStore {

    private static final int RANDOM_BYTES = 16;

    /** Random prefix of every handle this store mints. */
    private final byte[] incarnation;

    private final int maxEntries;

    /** fileId -> filehandle, LRU-ordered: trimmed past {@code maxEntries}. */
    private final Map<String, FileHandle> byId;

    /** filehandle -> fileId, trimmed together with {@link #byId}. */
    private final Map<Bytes.Key, String> byHandle;

    FileHandleStore(int maxEntries) {
        // There are never fewer than 64 entries; a configured 10 still keeps 64.
        this.maxEntries = Math.max(64, maxEntries);
        // Every handle is these 4 bytes followed by 16 random ones, 20 bytes in all.
        this.incarnation = Bytes.random(4);
        this.byHandle = new HashMap<>();
        // Access order (the true) makes every get count as a use, so the least recently named file
        // is trimmed first. Because such a get reorders the map, it needs the synchronized
        // wrapper.
        this.byId = Collections.synchronizedMap(new LinkedHashMap<String, FileHandle>(256, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, FileHandle> eldest) {
                if (size() <= FileHandleStore.this.maxEntries) {
                    return false;
                }
                // This runs during put while byId's lock is held. Locks are always taken with byId
                // first and byHandle innermost, never the reverse.
                synchronized (byHandle) {
                    byHandle.remove(new Bytes.Key(eldest.getValue().value()));
                }
                return true;
            }
        });
    }

    /** The filehandle for {@code file}, minting and remembering it (self-healing after LRU eviction). */
    FileHandle handleFor(NfsFile file) {
        String id = file.id();
        // This is the unlocked fast path. The locked re-check below keeps two threads from minting
        // two handles for one id.
        FileHandle existing = byId.get(id);
        if (existing != null) {
            return existing;
        }
        synchronized (this) {
            existing = byId.get(id);
            if (existing != null) {
                return existing;
            }
            byte[] random = Bytes.random(RANDOM_BYTES);
            byte[] token = Bytes.concat(incarnation, random);
            FileHandle fh = new FileHandle(token);
            // The entry just added is never the one trimmed, since at least 64 entries always fit.
            byId.put(id, fh);
            synchronized (byHandle) {
                byHandle.put(new Bytes.Key(token), id);
            }
            return fh;
        }
    }

    /** Recover the file id behind {@code fh}, or null if unknown. */
    String idFor(FileHandle fh) {
        if (fh == null || fh.isEmpty()) {
            return null;
        }
        synchronized (byHandle) {
            return byHandle.get(new Bytes.Key(fh.value()));
        }
    }

    /** Forget the filehandle of a file id; a handle later handed back for it no longer resolves. */
    void forget(String id) {
        // The byId entry is removed first and byHandle second, keeping byHandle the innermost
        // lock.
        FileHandle removed = byId.remove(id);
        if (removed != null) {
            synchronized (byHandle) {
                byHandle.remove(new Bytes.Key(removed.value()));
            }
        }
    }

    int size() {
        return byId.size();
    }

    /** Drop the whole mapping, so every old filehandle stops resolving. */
    void clear() {
        synchronized (this) {
            byId.clear();
            synchronized (byHandle) {
                byHandle.clear();
            }
        }
    }

    @Override
    public String toString() {
        return "FileHandleStore[" + size() + "/" + maxEntries + "]";
    }
}
