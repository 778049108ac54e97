/*
 * Stores one job's item data as blocks appended to numbered segment files in a folder, plus one
 * index file per saved list, and keeps each open space in a static registry by run id. write
 * appends a block and returns its segment number and offset, which read later takes to get the
 * bytes back; writeIdx and readIdx save and load list indexes. The state of the current segment
 * and the cached read handles are shared under file_lock. sweep asks every registered list and
 * every saved index which segments they use and deletes older segments that stayed unused across
 * two sweeps.
 */
package com.branevik.job.items;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The disk backing for one job.
 */
public class ItemSpace {
    /**
     * Registry of open spaces by run id: create and open add to it, release removes from it, and
     * get and all read it.
     */
    static final Hashtable spaces=new Hashtable();
    
    public static final Hashtable keep_lists=new Hashtable();
    
    static final SecureRandom random=new SecureRandom();
    
    /** Segment size in bytes. A block that does not fit starts a new segment. */
    static final long SEGMENT_MAX=Long.parseLong(System.getProperty("crushmft.qualalor.item_segment_kb", "65536"))*1024L;
    
    public final String id;
    public final File folder;
    final byte[] key;
    final int epoch;
    final AtomicLong seq=new AtomicLong(0);
    public final int spill;
    /** Count of loaded blocks, see loadedBlocks(). */
    final AtomicInteger loaded=new AtomicInteger(0);
    /**
     * Last list id handed out; nextListId increments first, so a fresh space gives 1, and open
     * leaves it at the highest id found so the next one is higher.
     */
    final AtomicLong list_ids=new AtomicLong(0);
    /**
     * Weak keys let lists that nothing else references drop out, so their segments stop counting
     * as used at the next sweep.
     */
    final WeakHashMap lists=new WeakHashMap();

    /**
     * Guards cur, cur_no, cur_size, cur_synced, checked_space, readers and sweep_candidates.
     */
    final Object file_lock=new Object();
    final HashMap readers=new HashMap();

    /**
     * cur_no is the number of the segment last opened for writing; starting at 0 makes the first
     * write open segment 1.
     */
    RandomAccessFile cur=null;
    int cur_no=0;
    long cur_size=0;
    boolean cur_synced=true;
    boolean checked_space=false;

    volatile boolean closed=false;
    /**
     * First write failure message, kept so that check throws it on later calls.
     */
    volatile String failure=null;

    /** Total bytes written. */
    public final AtomicLong bytes_written=new AtomicLong(0);

    ItemSpace(String id, File folder, byte[] key, int spill) {
        this.id=id;
        this.folder=folder;
        this.key=key;
        this.spill=spill;
        this.epoch=random.nextInt();
    }

    /**
     * A new random 32-byte key is made for each call, and an existing space under the same run id
     * is replaced in the registry.
     */
    public static ItemSpace create(String run_id, File folder, int spill) {
        byte[] key=new byte[32];
        random.nextBytes(key);
        ItemSpace space=new ItemSpace(run_id, folder, key, spill);
        spaces.put(run_id, space);
        return space;
    }

    /**
     * Open an existing space, continuing after its highest segment number
     * and list id found in the folder.
     */
    public static ItemSpace open(String run_id, File folder, byte[] key, int spill) throws IOException {
        ItemSpace space=new ItemSpace(run_id, folder, key, spill);
        File[] files=folder.isDirectory() ? folder.listFiles() : null;
        for(int x=0; files!=null && x<files.length; x++) {
            String name=files[x].getName();
            if(name.startsWith("seg-") && name.endsWith(".dat")) {
                try {
                    // For "seg-000012.dat" the substring is "000012", giving 12; since cur is null
                    // the next write opens 13, so existing segments are not truncated.
                    space.cur_no=Math.max(space.cur_no, Integer.parseInt(name.substring(4, name.length()-4)));
                } catch(NumberFormatException e) {}
            }
            if(name.startsWith("list-") && name.endsWith(".idx")) {
                try {
                    // For "list-7.idx" this gives 7, so the next nextListId returns 8.
                    long id_no=Long.parseLong(name.substring(5, name.length()-4));
                    if(id_no>=space.list_ids.get())
                        space.list_ids.set(id_no);
                } catch(NumberFormatException e) {}
            }
        }
        spaces.put(run_id, space);
        return space;
    }

    public static ItemSpace get(String run_id) {
        return run_id==null ? null : (ItemSpace)spaces.get(run_id);
    }

    /** The space key as hex chars. */
    public String keyHex() {
        StringBuffer sb=new StringBuffer();
        for(int x=0; x<key.length; x++)
            sb.append(Integer.toHexString(key[x]&0xff|0x100).substring(1));
        return sb.toString();
    }

    public static byte[] keyFromHex(String hex) {
        // Two hex chars per byte; with an odd length the last char is ignored.
        byte[] b=new byte[hex.length()/2];
        for(int x=0; x<b.length; x++)
            b[x]=(byte)Integer.parseInt(hex.substring(x*2, x*2+2), 16);
        return b;
    }

    void register(ItemList list) {
        // WeakHashMap is not thread-safe, so every access, including the copy in sweep, locks on
        // lists.
        synchronized(lists) {
            lists.put(list, Boolean.TRUE);
        }
    }

    long nextListId() {
        return list_ids.incrementAndGet();
    }

    File segFile(int no) {
        // Pads to six digits: no=12 gives "0000012", whose last six chars are "000012".
        String n="00000"+no;
        return new File(folder, "seg-"+n.substring(n.length()-6)+".dat");
    }

    /**
     * Write one block to the current segment.
     *
     * @param block the block bytes
     * @return {segment number, byte offset}
     */
    long[] write(byte[] block) throws IOException {
        synchronized(file_lock) {
            if(closed)
                throw new IOException("The job's item lists are closed: "+folder);
            try {
                if(!checked_space) {
                    // check the free space once before the first write
                    folder.mkdirs();
                    long free=folder.getUsableSpace();
                    long need=Long.parseLong(System.getProperty("crushmft.qualalor.item_min_free_mb", "512"))*1024L*1024L;
                    // A reading of 0 skips the check, and the minimum comes from a system
                    // property, 512 MB by default.
                    if(free>0 && free<need)
                        throw new IOException("Not enough free disk space for the job's item lists in "+folder+": "+(free/1024L/1024L)+" MB free.");
                    checked_space=true;
                }
                // With the default of 65536 KB a segment holds at most 64 MB of blocks; a block
                // that would cross that limit goes to a newly opened segment.
                if(cur==null || cur_size+block.length>SEGMENT_MAX) {
                    if(cur!=null) {
                        // The old segment is synced before it is closed, because sync() only
                        // covers cur.
                        cur.getFD().sync();
                        cur.close();
                    }
                    cur_no++;
                    cur=new RandomAccessFile(segFile(cur_no), "rw");
                    // Truncates any leftover file with the same number so offsets start at zero.
                    cur.setLength(0);
                    cur_size=0;
                }
                // The offset comes from cur_size rather than the file pointer, because read may
                // have used cur and moved its pointer; the seek undoes that.
                long off=cur_size;
                cur.seek(off);
                cur.write(block);
                cur_size+=block.length;
                cur_synced=false;
                bytes_written.addAndGet(block.length);
                return new long[] {cur_no, off};
            } catch(IOException e) {
                long free=folder.getUsableSpace();
                IOException wrapped=new IOException("Writing the job's item lists to "+folder+" failed ("+(free/1024L/1024L)+" MB free): "+e.getMessage(), e);
                if(failure==null)
                    failure=wrapped.getMessage();
                throw wrapped;
            }
        }
    }

    /** Read one block back. */
    byte[] read(int seg, long off, int len) throws IOException {
        synchronized(file_lock) {
            RandomAccessFile raf;
            // The segment being written is read through the writer's own handle, which is safe
            // because both paths hold file_lock.
            if(seg==cur_no && cur!=null)
                raf=cur;
            else {
                raf=(RandomAccessFile)readers.get(seg);
                if(raf==null) {
                    // Once more than 16 readers are open, all of them are closed before a new one
                    // opens, so at most 17 are ever open.
                    if(readers.size()>16) {
                        Iterator iter=readers.values().iterator();
                        while(iter.hasNext())
                            ((RandomAccessFile)iter.next()).close();
                        readers.clear();
                    }
                    raf=new RandomAccessFile(segFile(seg), "r");
                    readers.put(seg, raf);
                }
            }
            byte[] buf=new byte[len];
            raf.seek(off);
            raf.readFully(buf);
            return buf;
        }
    }

    void sync() throws IOException {
        synchronized(file_lock) {
            // Does nothing if no block was written since the last sync.
            if(cur!=null && !cur_synced) {
                cur.getFD().sync();
                cur_synced=true;
            }
        }
    }

    /** The file holding a list index. */
    File idxFile(long list_id) {
        return new File(folder, "list-"+list_id+".idx");
    }

    /** Save a list index through a temp file and a rename. */
    void writeIdx(long list_id, byte[] data) throws IOException {
        synchronized(file_lock) {
            folder.mkdirs();
            // Writing to a temp file, syncing it and then renaming means a reader sees either the
            // old index or the whole new one.
            File tmp=new File(folder, "list-"+list_id+".idx.tmp");
            FileOutputStream out=new FileOutputStream(tmp);
            try {
                out.write(data);
                out.getFD().sync();
            } finally {
                out.close();
            }
            File f=idxFile(list_id);
            if(!tmp.renameTo(f)) {
                // renameTo can fail when the target exists, so delete it and retry
                f.delete();
                if(!tmp.renameTo(f))
                    throw new IOException("Could not write "+f);
            }
        }
    }

    byte[] readIdx(long list_id) throws IOException {
        File f=idxFile(list_id);
        if(!f.exists())
            throw new IOException("The saved item list "+list_id+" is missing: "+f);
        // Reads the whole index into memory; this path does not take file_lock.
        byte[] b=new byte[(int)f.length()];
        DataInputStream in=new DataInputStream(new FileInputStream(f));
        try {
            in.readFully(b);
        } finally {
            in.close();
        }
        return b;
    }

    /**
     * Delete segment files before the current one that no live list or saved
     * index uses. A segment is deleted only when it was also unused at the
     * previous sweep. Without force, runs at most once every 10 seconds.
     */
    public void sweep(boolean force) {
        if(closed)
            return;
        long now=System.currentTimeMillis();
        // The 10-second throttle uses last_sweep, which is read and set without a lock.
        if(!force && now-last_sweep<10000)
            return;
        last_sweep=now;
        HashSet used=new HashSet();
        Object[] ids;
        synchronized(lists) {
            // Copies the keys under the lock, then queries each list outside it, so segments()
            // does not run while the lock is held.
            ids=lists.keySet().toArray();
        }
        for(int x=0; x<ids.length; x++) {
            if(ids[x]!=null)
                ((ItemList)ids[x]).segments(used);
        }
        File[] files=folder.listFiles();
        for(int x=0; files!=null && x<files.length; x++) {
            String name=files[x].getName();
            if(name.startsWith("list-") && name.endsWith(".idx")) {
                try {
                    // An index that cannot be read is skipped, so none of its segments are marked
                    // used.
                    ItemList.idxSegments(readIdxFile(files[x]), used);
                } catch(IOException e) {}
            }
        }
        HashSet unused=new HashSet();
        synchronized(file_lock) {
            for(int x=0; files!=null && x<files.length; x++) {
                String name=files[x].getName();
                if(!name.startsWith("seg-") || !name.endsWith(".dat"))
                    continue;
                int segNo;
                try {
                    segNo=Integer.parseInt(name.substring(4, name.length()-4));
                } catch(NumberFormatException e) {
                    continue;
                }
                // The current segment and any with a higher number are never candidates.
                if(segNo>=cur_no || used.contains(segNo))
                    continue;
                Integer key=Integer.valueOf(segNo);
                unused.add(key);
                // A segment is deleted only if it was also unused at the previous sweep: segment
                // 3, unused at sweep A, becomes a candidate and is deleted at sweep B if it is
                // still unused; if it is used at B it drops out.
                if(sweep_candidates.contains(key)) {
                    // Closes any cached reader first so no open handle is left on the deleted
                    // file.
                    RandomAccessFile raf=(RandomAccessFile)readers.remove(key);
                    try {
                        if(raf!=null)
                            raf.close();
                    } catch(IOException e) {}
                    files[x].delete();
                }
            }
            // Replaces the candidate set rather than adding to it, so only segments unused at this
            // sweep carry over.
            sweep_candidates=unused;
        }
    }

    long last_sweep=0;
    HashSet sweep_candidates=new HashSet();

    static byte[] readIdxFile(File f) throws IOException {
        byte[] b=new byte[(int)f.length()];
        DataInputStream in=new DataInputStream(new FileInputStream(f));
        try {
            in.readFully(b);
        } finally {
            in.close();
        }
        return b;
    }

    /** Remove the job's item lists from disk. */
    public void close() {
        // Open handles are closed before the folder is deleted.
        release();
        deleteTree(folder);
    }

    /** Close the open files and unregister the space. The files on disk stay. */
    public void release() {
        // Set first so that writes and sweeps arriving after this point stop.
        closed=true;
        spaces.remove(id);
        ItemBudget.drop(this);
        synchronized(file_lock) {
            try {
                if(cur!=null)
                    cur.close();
            } catch(IOException e) {}
            cur=null;
            Iterator iter=readers.values().iterator();
            while(iter.hasNext()) {
                try {
                    ((RandomAccessFile)iter.next()).close();
                } catch(IOException e) {}
            }
            readers.clear();
        }
    }

    static void deleteTree(File f) {
        // Deletes the children first, recursing into subfolders, because a folder must be empty
        // before it can be deleted.
        File[] children=f.isDirectory() ? f.listFiles() : null;
        for(int x=0; children!=null && x<children.length; x++) {
            if(children[x].isDirectory())
                deleteTree(children[x]);
            else
                children[x].delete();
        }
        f.delete();
    }

    /** Throw if the lists have hit a write failure. */
    void check() {
        if(failure!=null)
            throw new ItemListException(failure, null);
    }

    public int loadedBlocks() {
        return loaded.get();
    }

    static byte[] bytes(ByteArrayOutputStream baos) {
        return baos.toByteArray();
    }

    static DataOutputStream data(ByteArrayOutputStream baos) {
        return new DataOutputStream(baos);
    }

    /** True if o looks like a saved item list reference. */
    public static boolean isReference(Object o) {
        // Matches a Properties with "item_list" and "count" keys and at most four entries in all.
        return o instanceof Properties && ((Properties)o).containsKey("item_list")
            && ((Properties)o).containsKey("count") && ((Properties)o).size()<=4;
    }

    /** All live spaces. */
    public static ArrayList all() {
        // Returns a snapshot copy, so later changes to the registry do not affect it.
        return new ArrayList(spaces.values());
    }
}
