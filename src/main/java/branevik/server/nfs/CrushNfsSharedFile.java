package branevik.server.nfs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** The state of one file that is open in more than one place at the same time: how far it has been
 *  written, when it was last written, how many writes it has had, and which open files are uploading it. */
class CrushNfsSharedFile {

   /**
    * Keyed by the identity string. Each value is a WeakReference to a CrushNfsSharedFile.
    */
   static final private ConcurrentHashMap all = new ConcurrentHashMap();

   /**
    * Counts writes and length changes. A reader compares it with the count taken when its download
    * was opened.
    */
   final AtomicLong writes = new AtomicLong();

   /**
    * Open files whose writes have not yet settled.
    */
   private final CopyOnWriteArrayList uploading = new CopyOnWriteArrayList();
   private volatile long highWater = 0;
   private volatile long lastWrite = 0;

   // entries are held weakly, so one nobody uses any more can be collected
   static CrushNfsSharedFile of(String lkey) {
      CrushNfsSharedFile f;
      WeakReference fresh;
      while (true) {
         WeakReference r = (WeakReference) all.get(lkey);
         f = (r == null) ? null : (CrushNfsSharedFile) r.get();
         if (f != null) return f;
         f = new CrushNfsSharedFile();
         fresh = new WeakReference(f);
         // If another thread stored or replaced the entry first, the loop goes round and returns
         // that thread's object, so every caller for a key gets the same one.
         if (r == null) {
            if (all.putIfAbsent(lkey, fresh) == null) return f;
         } else if (all.replace(lkey, r, fresh)) {
            return f;
         }
      }
   }

   static CrushNfsSharedFile find(String lkey) {
      if (lkey == null) return null;
      WeakReference r = (WeakReference) all.get(lkey);
      if (r == null) return null;
      CrushNfsSharedFile f = (CrushNfsSharedFile) r.get();
      // Removes a cleared entry, but only while that same reference is still mapped.
      if (f == null) all.remove(lkey, r);
      return f;
   }

   static boolean none() {
      return all.isEmpty();
   }

   static void purge() {
      Object[] keys = all.keySet().toArray();
      for (int x = 0; x < keys.length; x++) {
         WeakReference r = (WeakReference) all.get(keys[x]);
         // Only cleared entries are removed. A conditional remove leaves a newer entry in place.
         if ((r != null) && (r.get() == null)) all.remove(keys[x], r);
      }
   }

   // a write by one of the open files
   void written(CrushNfsOpenFile by, long end, long when) {
      synchronized (this) {
         if (end > highWater) this.highWater = end;
         this.lastWrite = when;
      }
      uploading.addIfAbsent(by);
      writes.incrementAndGet();
   }

   void settled(CrushNfsOpenFile by) {
      uploading.remove(by);
   }

   void lengthSet(long size) {
      synchronized (this) {
         // Unlike written, this may lower highWater.
         this.highWater = size;
         this.lastWrite = System.currentTimeMillis();
      }
      writes.incrementAndGet();
   }

   boolean inFlight() {
      return !uploading.isEmpty();
   }

   long highWater() {
      return highWater;
   }

   long lastWrite() {
      return lastWrite;
   }

   // finish the uploads of this file in the other open files before it is used here
   void finishElsewhere(CrushNfsOpenFile but) {
      if (uploading.isEmpty()) return;
      // A copy is used, so files that leave the list during the loop do not disturb it.
      Object[] others = uploading.toArray();
      for (int x = 0; x < others.length; x++) {
         CrushNfsOpenFile other = (CrushNfsOpenFile) others[x];
         if (other == but) continue;
         try {
            other.finishUpload();
         } catch (IOException e) {
            NfsPortBridge.logOncePerMinute("elsewhere:" + other.path(), "NFS: the upload of " + other.path() + " through another client's view could not be finished before the file was used here: " + e);
         } finally {
            // The file is removed only once it has no upload left, whether or not finishing threw.
            // The remaining files are still tried.
            if (!other.hasUpload()) uploading.remove(other);
         }
      }
   }
}
