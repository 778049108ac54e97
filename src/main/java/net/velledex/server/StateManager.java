package net.velledex.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.velledex.proto.StateOwner;
import net.velledex.proto.Stateid;
import net.velledex.proto.op.LockDenied;
import net.velledex.server.vfs.NfsFile;
import net.velledex.server.vfs.NfsFileSystem;
import net.velledex.util.Bytes;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;

/**
 * Holds the opens and the byte-range locks handed out by a server.
 * 
 * <p>An OPEN reserves the right to read or write a file and may deny
 * others the same; a LOCK covers a byte range for one lock owner.  This
 * class keeps both tables and rejects operations that break them.
 * 
 * <p>Each lock records its range in a {@link LockTable}.
 */
final class StateManager 
{
    private static final int TYPE_OPEN = 1;
    private static final int TYPE_LOCK = 2;
    
    /** Tells state handed out by one server apart from the others' */
    private final byte[] clientTag = Bytes.random(4);
    private final AtomicLong counter = new AtomicLong();
    private final Map<Bytes.Key, OpenState> opens = new ConcurrentHashMap<Bytes.Key, OpenState>();
    private final Map<Bytes.Key, LockState> locks = new ConcurrentHashMap<Bytes.Key, LockState>();
    
    /** Every open there is, grouped by the file it is of */
    private final Map<String, FileState> files = new ConcurrentHashMap<String, FileState>();
    private final NfsFileSystem filesystem;
    private final LockTable table;
    
    /**
     * The opens of one file.  Share reservations are checked and changed
     * while holding this object's monitor.
     */
    private static final class FileState {
        final List<OpenState> opens = new ArrayList<OpenState>();
    }
    
    /**
     * Striped locks that serialize the reports of open counts to the
     * filesystem; a file is mapped to a stripe by the hash of its id.
     */
    private final Object[] reportLocks = new Object[64];
    
    /** Guards the lock states, the lock table updates and {@link #released} */
    private final Object locking = new Object();
    
    /** True once everything was released: no lock is taken again */
    private boolean released;
    
    /** Uses a lock table of its own and no filesystem */
    StateManager() 
    {
        // A table of its own keeps these locks from meeting those of any other manager.
        this(null, new LockTable());
    }
    
    /** Uses the shared lock table */
    StateManager(NfsFileSystem filesystem)
    {
        this(filesystem, LockTable.SHARED);
    }
    
    StateManager(NfsFileSystem filesystem, LockTable table)
    {
        this.filesystem = filesystem;
        this.table = table;
        for (int i = 0; i < reportLocks.length; i++) {
            reportLocks[i] = new Object();
        }
    }
    
    /** The state an open grants to the owner that asked for it */
    static final class OpenState 
    {
        final byte[] other;
        final String fileId;
        final NfsFile file;
        final StateOwner owner;
        /**
         * Starts at 1 because 0 is the wildcard seqid.
         */
        final AtomicInteger seqid = new AtomicInteger(1);
        volatile int shareAccess;
        volatile int shareDeny;
        volatile boolean closed;
        final List<LockState> lockStates = new ArrayList<LockState>();
        
        /** The byte-range lock identity: resolved lazily, then kept */
        private Object lockKey;
        
        OpenState(byte[] other, NfsFile file, StateOwner owner, int shareAccess, int shareDeny) 
        {
            this.other = other;
            this.file = file;
            this.fileId = file.id();
            this.owner = owner;
            this.shareAccess = shareAccess;
            this.shareDeny = shareDeny;
        }
        
        Stateid stateid() 
        {
            return new Stateid(seqid.get(), other);
        }
        
        /** Bumps seqid and returns the new stateid; 0 is skipped on wrap-around */
        Stateid advance() 
        {
            // Zero is reserved because a stateid seqid of 0 is accepted as the current one by
            // requireOpen and requireLock; the counter goes negative past Integer.MAX_VALUE and
            // returns to 1 after reaching 0.
            int next = seqid.incrementAndGet();
            if (next == 0) {
                seqid.set(1);
                next = 1;
            }
            return new Stateid(next, other);
        }
        
        boolean canRead() { return (shareAccess & 1) != 0; }
        boolean canWrite() { return (shareAccess & 2) != 0; }
    }
    
    /** The state a granted byte-range lock hands to its owner */
    static final class LockState 
    {
        final byte[] other;
        final OpenState open;
        final StateOwner lockOwner;
        
        /** The byte-range lock identity of the file */
        final Object fileKey;
        final LockTable.Owner holder;
        final AtomicInteger seqid = new AtomicInteger(1);
        
        LockState(byte[] other, OpenState open, StateOwner lockOwner, Object fileKey, LockTable.Owner holder) 
        {
            this.other = other;
            this.open = open;
            this.lockOwner = lockOwner;
            this.fileKey = fileKey;
            this.holder = holder;
        }
        
        Stateid stateid() 
        {
            return new Stateid(seqid.get(), other);
        }
        
        /** Bumps seqid and returns the new stateid; 0 is skipped on wrap-around */
        Stateid advance() 
        {
            int next = seqid.incrementAndGet();
            if (next == 0) {
                seqid.set(1);
                next = 1;
            }
            return new Stateid(next, other);
        }
    }
    
    /**
     * Adds an open for a file and an owner.  Opening the same file again
     * with the same owner widens the existing open and increments its seqid.
     *
     * @return the open state
     */
    OpenState open(NfsFile file, StateOwner owner, int shareAccess, int shareDeny) 
        throws NfsStatusException
    {
        // Only the two low bits are kept, so 7 becomes 3 (read and write) and 4 becomes 0, which
        // is then refused as no access.
        int access = shareAccess & 3;
        int deny = shareDeny & 3;
        if (access == 0)
            throw new NfsStatusException(22,
                    "OPEN requested neither read nor write access");
        // Retried only when the FileState found was dropped from the map by a discard before its
        // monitor was taken.
        while (true) {
            FileState state = files.computeIfAbsent(file.id(), k -> new FileState());
            synchronized (state) {
                
                // the file may have left the map between the lookup and the lock
                if (files.get(file.id()) != state)
                    continue;
                
                for (OpenState existing : state.opens) {
                    if (!existing.closed && existing.owner.equals(owner)) {
                        // Only the newly asked bits are checked: the owner's own opens are
                        // skipped, and what it held before already passed this check.
                        checkShareConflict(state, owner, access, deny);
                        existing.shareAccess |= access;
                        existing.shareDeny |= deny;
                        existing.advance();
                        return existing;
                    }
                }
                
                checkShareConflict(state, owner, access, deny);
                OpenState opened = new OpenState(newOther(TYPE_OPEN), file, owner, access, deny);
                state.opens.add(opened);
                opens.put(new Bytes.Key(opened.other), opened);
                return opened;
            }
        }
    }
    
    /** 
     * Refuses an open that denies access a live open of another owner
     * holds, or asks for access a live open of another owner denies.
     * 
     * <p>Called holding the file's own lock.
     */
    private static void checkShareConflict(FileState state, StateOwner owner, int access, int deny)
        throws NfsStatusException
    {
        for (OpenState other : state.opens) {
            if (other.closed || other.owner.equals(owner))
                continue;
            // For example, another owner's open with access 1 (read) refuses a new deny of 1 or 3,
            // and its deny of 2 refuses a new access of 2 or 3.
            if ((deny & other.shareAccess) != 0 || (access & other.shareDeny) != 0)
                throw new NfsStatusException(10015, 
                        "another open of this file denies the requested access");
        }
    }
    
    /**
     * Counts the live opens of a file that allow reading, and those that
     * allow writing.
     * 
     * @return the live readers, then the live writers
     */
    int[] openCounts(String fileId)
    {
        FileState state = files.get(fileId);
        int readers = 0;
        int writers = 0;
        if (state != null) {
            synchronized (state) {
                for (OpenState open : state.opens) {
                    if (open.closed)
                        continue;
                    if (open.canRead())  readers++;
                    if (open.canWrite()) writers++;
                }
            }
        }
        return new int[] { readers, writers };
    }
    
    /** 
     * Tells the filesystem the current open counts of a file.
     * 
     * <p>Reports of one file are serialized, so the filesystem is told
     * the counts in the order they were taken.
     */
    void reportOpens(NfsFile file, NfsFileSystem filesystem)
    {
        String fileId = file.id();
        // Clearing the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643,
        // stripe 59. Different files may share a stripe.
        Object lock = reportLocks[(fileId.hashCode() & Integer.MAX_VALUE) % reportLocks.length];
        synchronized (lock) {
            // Counting inside the stripe lock keeps two reports of one file from reaching the
            // filesystem in the opposite order to their counts.
            int[] counts = openCounts(fileId);
            try {
                // A RuntimeException here does not undo the open or close that changed the counts.
                filesystem.openCountChanged(file, counts[0], counts[1]);
            } catch (RuntimeException e) {
                
                // a failing filesystem is only logged
                NfsLog.warn("the filesystem failed on a change of opens for %s: %s", file.path(), e);
            }
        }
    }
    
    /**
     * Gives up some of a live open's share reservation: the new access and
     * deny must be subsets of what the open holds, and the access may never
     * be emptied - use CLOSE for that.
     * 
     * @return the downgraded open
     */
    OpenState downgrade(Stateid stateid, int shareAccess, int shareDeny)
        throws NfsStatusException
    {
        OpenState open = requireOpen(stateid);
        int access = shareAccess & 3;
        int deny = shareDeny & 3;
        FileState state = files.get(open.fileId);
        synchronized (state != null ? state : open) {
            // Both must be subsets: an open holding access 1 that asks for 3 gives 3 & ~1 = 2, which
            // is refused.
            if ((access & ~open.shareAccess) != 0 || (deny & ~open.shareDeny) != 0)
                throw new NfsStatusException(22, 
                        "OPEN_DOWNGRADE asked for access the open does not hold");
            if (access == 0)
                throw new NfsStatusException(22, 
                        "OPEN_DOWNGRADE would leave no access at all; use CLOSE");
            open.shareAccess = access;
            open.shareDeny = deny;
            open.advance();
        }
        return open;
    }
    
    /** The live open behind a stateid, checking its seqid */
    OpenState requireOpen(Stateid stateid)
        throws NfsStatusException 
    {
        OpenState open = opens.get(new Bytes.Key(stateid.other()));
        if (open == null || open.closed)
            throw new NfsStatusException(10025, 
                    "no open state for " + stateid);
        int current = open.seqid.get();
        // A seqid below the current one gets 10024, one above it 10025; 0 skips the check.
        if (stateid.seqid() != 0 && stateid.seqid() != current)
            throw new NfsStatusException(
                    stateid.seqid() < current ? 10024
                                              : 10025, 
                    "stateid sequence " + stateid.seqid() + " but the server is at " + current);
        return open;
    }
    
    /**
     * Closes the open a stateid names.  Its locks go down with it.
     * 
     * @throws NfsStatusException when the stateid names no live open
     */
    void close(Stateid stateid)
        throws NfsStatusException 
    {
        discard(requireOpen(stateid));
    }
    
    /** Forgets an open along with the locks taken under it */
    private void discard(OpenState open)
    {
        // closed is set under the same monitor lock() checks it under, so a lock is either
        // recorded before this loop runs and released by it, or refused afterwards.
        synchronized (locking) {
            for (LockState lockState : open.lockStates) {
                table.release(lockState.fileKey, lockState);
                locks.remove(new Bytes.Key(lockState.other));
            }
            open.lockStates.clear();
            open.closed = true;
        }
        FileState state = files.get(open.fileId);
        if (state != null) {
            synchronized (state) {
                state.opens.remove(open);
                // The two-argument remove drops the entry only if it is still this FileState,
                // which is also why open() rechecks the map after locking.
                if (state.opens.isEmpty())
                    files.remove(open.fileId, state);
            }
        }
        open.advance();
        opens.remove(new Bytes.Key(open.other));
    }
    
    /**
     * Takes a byte-range lock under an open.  A range held in conflict by
     * another owner refuses it instead.
     * 
     * @param existing the lock state to lock under, or null to find or
     *        create the lock owner's state under the open
     * @param offset the start of the range
     * @param length the length of the range
     * @return the state the lock was granted under
     * @throws NfsStatusException when the open is gone or everything was released
     * @throws LockDeniedException when the range conflicts with another owner's lock
     * @throws IOException when the file's lock identity could not be resolved
     */
    LockState lock(OpenState open, LockState existing, StateOwner lockOwner, 
                   int type, long offset, long length) 
        throws IOException
    {
        LockTable.Span span = LockTable.Span.of(offset, length);
        boolean write = isWrite(type);
        
        // the range's identity is resolved before the lock is taken
        Object fileKey = existing != null ? existing.fileKey : lockKeyOf(open);
        // lockKeyOf may call the filesystem and takes the open's monitor; doing that before this
        // block keeps the filesystem out of the section every lock, unlock and discard passes
        // through.
        synchronized (locking) {
            
            // a lock must not be remembered under an open already given up
            if (released || open.closed)
                throw new NfsStatusException(10025, 
                        "the open this lock was asked for under is gone");
            if (existing != null && locks.get(new Bytes.Key(existing.other)) != existing)
                throw new NfsStatusException(10025, 
                        "the lock state this lock was asked for under is gone");
            LockState state = existing != null ? existing : lockStateOf(open, lockOwner);
            boolean created = state == null;
            // A new state is only recorded once the table grants the range, so a denied first lock
            // leaves nothing behind.
            if (created) {
                state = new LockState(newOther(TYPE_LOCK), open, lockOwner, fileKey, holderOf(lockOwner));
            }
            // The table answers with the conflicting lock, or null when the range was taken.
            LockTable.Held conflict = table.lock(state.fileKey, 
                    new LockTable.Held(state.holder, state, span.start(), span.end(), write));
            if (conflict != null)
                throw denied(conflict);
            if (created) {
                locks.put(new Bytes.Key(state.other), state);
                open.lockStates.add(state);
            } else {
                state.advance();
            }
            return state;
        }
    }
    
    /**
     * Reports what would stand in the way of an owner's lock over a range.
     * 
     * @return the conflict, or null when the range could be locked
     */
    LockDenied testLock(NfsFile file, StateOwner owner, int type, long offset, long length) 
        throws IOException
    {
        LockTable.Span span = LockTable.Span.of(offset, length);
        // This takes no monitor, so its answer can be overtaken by a lock or unlock that runs
        // right after it.
        LockTable.Held conflict = table.conflict(lockKeyOf(file), holderOf(owner), 
                isWrite(type), span.start(), span.end());
        return conflict == null ? null : denied(conflict).denied();
    }
    
    /**
     * Removes a range, whole or partial, from the locks of a lock state.
     * 
     * @return the lock state, its seqid advanced
     */
    LockState unlock(Stateid lockStateid, long offset, long length)
        throws NfsStatusException
    {
        LockTable.Span span = LockTable.Span.of(offset, length);
        LockState state = requireLock(lockStateid);
        synchronized (locking) {
            // After releaseAll the table is left alone, but the seqid still advances below.
            if (!released)
                table.unlock(state.fileKey, state.holder, span.start(), span.end());
        }
        state.advance();
        return state;
    }
    
    private static boolean isWrite(int type) 
    {
        // Types 2 and 4 are the write kinds; every other value counts as a read.
        return type == 2 || type == 4;
    }
    
    
    // ===================================== lock states
    
    /** What a denied lock is made of */
    private static LockDeniedException denied(LockTable.Held conflict)
    {
        return new LockDeniedException(conflict.start(), conflict.length(), 
                conflict.type(), conflict.state().lockOwner);
    }
    
    /** Thrown when a lock is not granted: carries the conflicting lock */
    static final class LockDeniedException extends NfsStatusException 
    {
        private static final long serialVersionUID = 1L;
        private final LockDenied denied;
        
        LockDeniedException(long offset, long length, int type, StateOwner owner) 
        {
            super(10010, "conflicting lock at " + offset + "+" + length);
            denied = new LockDenied(offset, length, type, owner);
        }
        
        LockDenied denied() { return denied; }
    }
    
    /** The table's view of one lock owner of this server */
    private LockTable.Owner holderOf(StateOwner lockOwner)
    {
        // A holder is this manager plus the owner's bytes, so one owner's states under different
        // opens of this manager are the same holder, while managers never share one.
        return new LockTable.Owner(this, new Bytes.Key(lockOwner.owner()));
    }
    
    /** 
     * Finds the lock state of a lock owner under an open.
     * 
     * @param open the open 
     * @param lockOwner the lock owner
     * @return the state of that owner, or null if it has none under this open
     */
    private LockState lockStateOf(OpenState open, StateOwner lockOwner) 
    {
        LockTable.Owner holder = holderOf(lockOwner);
        for (LockState state : open.lockStates) {
            if (state.holder.equals(holder))
                return state;
        }
        return null;
    }
    
    /** 
     * The opened file's byte-range lock identity, resolved once per open.
     */
    private Object lockKeyOf(OpenState open) 
        throws IOException
    {
        // The open's monitor makes concurrent first locks under one open resolve a single key.
        synchronized (open) {
            if (open.lockKey == null)
                open.lockKey = newLockKey(open.file);
            return open.lockKey;
        }
    }
    
    /** The lock identity a live open of the file already resolved, or a new one */
    private Object lockKeyOf(NfsFile file)
        throws IOException
    {
        FileState state = files.get(file.id());
        if (state != null) {
            List<OpenState> current;
            synchronized (state) {
                // The opens are copied so that no open's monitor is taken while the FileState's is
                // held.
                current = new ArrayList<OpenState>(state.opens);
            }
            for (OpenState open : current) {
                synchronized (open) {
                    if (open.lockKey != null)
                        return open.lockKey;
                }
            }
        }
        // Reached when the file has no live open here or none of them has locked yet.
        return newLockKey(file);
    }
    
    /** A filesystem's shared identity for the file's locks, or a local one */
    private Object newLockKey(NfsFile file)
        throws IOException
    {
        String shared = filesystem == null ? null : filesystem.lockIdentity(file);
        // Without a filesystem identity the key is local to the filesystem, or to this manager
        // when there is none.
        return shared != null ? shared : new LockTable.Local(filesystem != null ? filesystem : this, file.id());
    }
    
    /**
     * Resolves a lock stateid to the lock state it names, checking its
     * seqid the way an open stateid is checked.
     * 
     * @throws NfsStatusException when the stateid names no lock state or
     *         its seqid is not the current one
     */
    LockState requireLock(Stateid stateid)
        throws NfsStatusException 
    {
        LockState state = locks.get(new Bytes.Key(stateid.other()));
        if (state == null)
            throw new NfsStatusException(10025, 
                    "no lock state for " + stateid);
        int current = state.seqid.get();
        if (stateid.seqid() != 0 && stateid.seqid() != current)
            throw new NfsStatusException(
                    stateid.seqid() < current ? 10024
                                              : 10025, 
                    "lock stateid sequence " + stateid.seqid() + " but the server is at " + current);
        return state;
    }
    
    /**
     * Frees the lock state or the open a stateid names.  A lock state is
     * only freed when it holds no locks; an open is discarded with its locks.
     * 
     * @return the discarded open, or null when a lock state or nothing was freed
     * @throws NfsStatusException when the lock state still holds locks
     */
    OpenState free(Stateid stateid)
        throws NfsStatusException
    {
        Bytes.Key key = new Bytes.Key(stateid.other());
        LockState lockState = locks.get(key);
        if (lockState != null) {
            synchronized (locking) {
                // Checked under the same monitor that lock() grants ranges under, so no range can
                // be added to this state between the check and its removal.
                if (table.holds(lockState.fileKey, lockState))
                    throw new NfsStatusException(10037, 
                            "locks are still held through " + stateid);
                locks.remove(key);
                lockState.open.lockStates.remove(lockState);
            }
            return null;
        }
        
        // An unknown stateid is not an error here; it frees nothing and returns null.
        OpenState open = opens.get(key);
        if (open == null)
            return null;
        discard(open);
        return open;
    }
    
    /** Whether a stateid names an open or a lock state this server still keeps */
    boolean isKnown(Stateid stateid)
    {
        Bytes.Key key = new Bytes.Key(stateid.other());
        return opens.containsKey(key) || locks.containsKey(key);
    }
    
    /** A view of every open still kept */
    Collection<OpenState> allOpens()
    {
        // This is the live map's view, so it follows later opens and closes.
        return opens.values();
    }
    
    /** Forgets everything and refuses further locks */
    void releaseAll()
    {
        synchronized (locking) {
            // Set first and under the monitor, so a lock() that starts after this point is refused
            // before the table is emptied.
            released = true;
        }
        
        // The table finds this manager's locks through the manager every holder carries.
        table.releaseAll(this);
        for (OpenState open : opens.values()) {
            open.closed = true;
        }
        opens.clear();
        locks.clear();
        files.clear();
    }
    
    /** A fresh opaque for a state handed out by this server */
    private byte[] newOther(int type) 
    {
        // Twelve bytes: the type, the four-byte tag, then the low 32 bits of the counter; the
        // third open made gets 1, the tag, then 3.
        Xdr x = new Xdr(12);
        x.putInt(type);
        x.putRaw(clientTag, 0, 4);
        x.putInt((int) counter.incrementAndGet());
        return x.toByteArray();
    }
}
