package branevik.server.nfs;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.RETR_handler;
import branevik.server.STOR_handler;
import branevik.server.ServerStatus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/** One open file of this NFS view. Writes that arrive a little out of order are held and put back in
 *  order; a write that cannot be placed that way closes the upload and reopens it at its offset. Reads are
 *  served from a single BraneVik download that is carried on from read to read. */
public class CrushNfsOpenFile {

   // a read skipped forward into the carried download
   static final private long MAX_SKIP = 5L * 1024L * 1024L;
   // a read this far ahead of the carried download waits a moment for the earlier reads
   static final private long READ_WAIT_WINDOW = 16L * 1024L * 1024L;
   /**
    * A read ahead of the carried download waits at most this long in total, in slices of at most
    * 10 ms.
    */
   static final private long READ_WAIT_MS = 250L;
   // held write data allowed ahead of the upload
   static final private long MAX_REORDER = 64L * 1024L * 1024L;

   private CrushNfsFileSystem fs = null;
   private Object sessionLock = null;
   private String path = "";
   private String vfsPath = "";
   private SessionCrush owner = null;


   // the download that reads are served from
   private RETR_handler retr_files = null;
   private InputStream in = null;
   private long readLoc = 0;
   private boolean download_counted = false;

   // the upload that writes go to
   private STOR_handler stor_files = null;
   private OutputStream out = null;
   private long writeLoc = 0;
   private boolean upload_counted = false;

   // writes held back, so that they go up in order
   private TreeMap pending = new TreeMap();
   private long pendingBytes = 0;
   /**
    * -1 means the starting size has not been looked up yet; startOf fills it and lengthSet and
    * finishing clear it.
    */
   private long uploadStart = -1;

   /**
    * 0 means no modification time is waiting for the upload to finish.
    */
   private volatile long pendingModified = 0;
   // the file as it has been written here so far
   private volatile long highWater = 0;
   private volatile long lastWrite = 0;
   private volatile long writeCount = 0;
   private volatile long lastUsed = System.currentTimeMillis();
   private volatile int readers = 0;
   private volatile int writers = 0;
   private CrushNfsSharedFile shared = null;

   // the shared file's write count when the download below was set up
   private long downloadWrites = 0;

   CrushNfsOpenFile(CrushNfsFileSystem fs, String path) {
      this.fs = fs;
      this.sessionLock = fs.sessionLock;
      this.path = path;
   }

   String path() { return path; }
   long highWater() { return highWater; }
   long lastWrite() { return lastWrite; }
   long writeCount() { return writeCount; }
   long pendingModified() { return pendingModified; }
   long lastUsed() { return lastUsed; }
   // the counts of open handles on this file
   void opens(int readers, int writers) {
      this.readers = readers;
      this.writers = writers;
      this.lastUsed = System.currentTimeMillis();
   }
   boolean isHeld() {
      return (readers + writers) > 0;
   }
   /**
    * A size set directly replaces the written extent, and may lower it. Clearing uploadStart makes
    * the next write read the starting size again.
    */
   synchronized void lengthSet(long size) {
      this.highWater = size;
      this.uploadStart = -1;
      this.lastWrite = System.currentTimeMillis();
      this.writeCount++;
   }
   /**
    * Looked up on first use. It stays null while identityOf gives null, so the lookup is tried
    * again on the next call.
    */
   synchronized CrushNfsSharedFile shared() throws IOException {
      if (shared == null) {
         Properties item = fs.itemOf(fs.live(), path);
         String lkey = CrushNfsFileSystem.identityOf(item);
         if (lkey != null) {
            shared = CrushNfsSharedFile.of(lkey);
         }
      }
      return shared;
   }
   // is there an upload under way or data held to go up shortly
   synchronized boolean hasUpload() {
      return (out != null) || (stor_files != null) || !pending.isEmpty();
   }

   // ------------------------------------------------------------------ reads

   public synchronized int read(long offset, byte[] dst, int off, int len) throws IOException {
      SessionCrush s = fs.live();
      lastUsed = System.currentTimeMillis();
      if (len <= 0) return 0;
      try {
         // Transfers opened under a session that has since ended are dropped before this one is
         // used.
         sameSession(s);
         // an upload has to be finished before reading the file back from the share
         if ((out != null) || (stor_files != null) || !pending.isEmpty()) {
            // The read must see this file's own writes, so held and open writes go up first.
            finishUploadLocked(s);
         }
         // if the file has been written since the download below was set up it is carrying the old
         // content; it is closed here and opened again at the point that is being read
         CrushNfsSharedFile shared = shared();
         // With no shared file the count stays 0, so the download is never reopened for writes
         // made elsewhere.
         long lwc = (shared == null ? 0 : shared.writes.get());
         if ((in != null) && (lwc != downloadWrites)) {
            closeDownload(s);
         }
         // The count is recorded only when a new download will be opened, so it always matches the
         // download that is being carried.
         if (in == null) downloadWrites = lwc;
         Properties item = fs.itemOf(s, path);
         if (item == null) throw new NoSuchFileException(path);
         long size = CrushNfsFileSystem.parseLong(item.getProperty("size", "0"), 0);
         // A read at or past the listed size is end of file and opens no download.
         if (offset >= size) return -1;

         // the download is carried on from where it reached. A read that comes slightly ahead of it waits
         // a moment for the earlier reads, and is then served from the same download.
         waitForEarlierReads(offset);
         positionRead(s, offset);
         int total = 0;
         while (total < len) {
            int r = in.read(dst, off + total, len - total);
            if (r <= 0) break;
            total += r;
         }
         readLoc = readLoc + total;
         // Wakes reads that are waiting in waitForEarlierReads now that readLoc has moved.
         notifyAll();
         if (total == 0) return -1;
         return total;
      } catch (IOException ioe) {
         throw ioe;
      } catch (Exception e) {
         Log.log("NFS_SERVER", 1, e);
         doError(s, e, "RETR");
         throw new IOException("Read failed: " + path);
      }
   }

   // read-ahead by the client means a read can arrive just ahead of where the download has got to
   private void waitForEarlierReads(long offset) throws InterruptedException {
      long deadline = System.currentTimeMillis() + READ_WAIT_MS;
      while (true) {
         boolean ahead;
         if (in != null) {
            // For example, readLoc 0 and a read for 1 MiB: it is within 16 MiB, so it waits for
            // the reads in between.
            ahead = (offset > readLoc) && ((offset - readLoc) <= READ_WAIT_WINDOW);
         } else {
            // Before any download has been opened, a first read not at 0 waits briefly for the
            // read at 0.
            ahead = !download_counted && (offset > 0) && (offset <= READ_WAIT_WINDOW);
         }
         if (!ahead) return;
         long left = deadline - System.currentTimeMillis();
         if (left <= 0) return;
         // wait releases this object's lock so the earlier reads can run. notifyAll from them ends
         // the wait early.
         wait(Math.min(left, 10));
      }
   }

   // bring the download to offset, skipping a little forward or reopening it there
   private void positionRead(SessionCrush s, long offset) throws Exception {
      if ((in != null) && (offset == readLoc)) return;
      // Gaps of up to 5 MiB are skipped in the open stream. For example, readLoc 1,000,000 and a
      // read for 3,000,000 skips 2,000,000 bytes. Backward reads and larger gaps reopen.
      if ((in != null) && (offset > readLoc) && ((offset - readLoc) <= MAX_SKIP)) {
         long left = offset - readLoc;
         while (left > 0) {
            long skipped = in.skip(left);
            if (skipped <= 0) break;
            left -= skipped;
         }
         // readLoc counts only what was actually skipped. If the skip fell short, the download is
         // reopened below.
         readLoc = offset - left;
         if (readLoc == offset) return;
      }
      if (in != null) {
         Log.log("NFS_SERVER", 2, "NFS: the download of " + path + " is at " + readLoc + " and a read came for " + offset + "; it is closed and reopened there.");
      }
      closeDownload(s);
      openDownload(s, offset);
   }

   private void openDownload(SessionCrush s, long offset) throws Exception {
      // Counted once per open file, however many times the download is reopened.
      if (!download_counted) {
         download_counted = true;
         s.count_command("NFS");
      }
      java.net.Socket local = null;
      synchronized (sessionLock) {
         Properties item = fs.itemLocked(s, path);
         if (item == null) throw new NoSuchFileException(path);
         vfsPath = fs.toVfsPath(s, path, false);
         if (!fs.checkRead(s, vfsPath, item, offset)) throw new AccessDeniedException(path);
         s.uiPUT("the_command", "RETR");
         s.uiPUT("the_command_data", vfsPath);
         s.runPlugin("beforeCommand", null);
         // The download starts at offset rather than at the start of the file.
         s.uiPUT("start_resume_loc", "" + offset);

         // current_dir points at the file while the socket is opened
         String tempCurrentDir = s.uiSG("current_dir");
         s.uiPUT("current_dir", vfsPath);
         synchronized (s.retr_files_pool_free) {
            if (s.retr_files_pool_free.size() > 0) {
               retr_files = (RETR_handler) s.retr_files_pool_free.remove(0);
            } else {
               retr_files = new RETR_handler();
            }
         }
         // A pooled handler may still carry the error state of its last use.
         retr_files.inError = false;
         retr_files.stop_message = "";
         retr_files.active2.put("streamOpenStatus", "PENDING");
         s.retr_files_pool_used.addElement(retr_files);
         retr_files.setThreadName(s.uiSG("user_name") + ":(" + s.uiSG("user_number") + ")-" + s.uiSG("user_ip") + " (nfs retr)");
         try {
            local = Common.getRETRSocket(s, retr_files, offset, "", false, true);
         } finally {
            s.uiPUT("current_dir", tempCurrentDir);
         }
         s.add_log_formatted("RETR START " + vfsPath, "RETR");
         this.owner = s;
      }
      int loops = 0;
      // Waits about 10 s at most, 1 ms per loop, for the stream to leave STOPPED or PENDING, or
      // for an error.
      while ((loops++ < 10000) && (retr_files.active2.getProperty("streamOpenStatus", "").equals("STOPPED") || retr_files.active2.getProperty("streamOpenStatus", "").equals("PENDING")) && !retr_files.inError) {
         Thread.sleep(1);
      }
      if (retr_files.inError) {
         String msg = retr_files.stop_message;
         retr_files.stop_message = "";
         try { local.close(); } catch (Exception e) {}
         closeDownload(s);
         throw new IOException(msg != null && !msg.equals("") ? msg : "Download could not be started.");
      }
      // max_idle_time is in minutes. At 0 or less, 60 minutes, that is 3,600,000 ms, is used.
      local.setSoTimeout((s.IG("max_idle_time") <= 0 ? 60 : s.IG("max_idle_time")) * 1000 * 60);
      this.in = new BufferedInputStream(local.getInputStream());
      this.readLoc = offset;
   }

   private void closeDownload(SessionCrush s) {
      if ((in == null) && (retr_files == null)) return;
      try {
         if (in != null) in.close();
      } catch (Exception e) {}
      in = null;
      RETR_handler r = retr_files;
      // Cleared before the wait, so the handler is not waited on twice.
      retr_files = null;
      if (r == null) return;
      try {
         long start = System.currentTimeMillis();
         // Waits up to 60 s for the handler to stop being active.
         while (r.active2.getProperty("active", "").equals("true") && (System.currentTimeMillis() - start) < 60000) {
            Thread.sleep(1);
         }
      } catch (Exception e) {}
      try { r.c.close(); } catch (Exception e) {}
      try {
         if (s != null) s.add_log_formatted("RETR END   " + vfsPath, "RETR");
      } catch (Exception e) {}
   }

   // ------------------------------------------------------------------ writes

   public synchronized void write(long offset, byte[] src, int off, int len) throws IOException {
      SessionCrush s = fs.live();
      lastUsed = System.currentTimeMillis();
      if (len <= 0) return;
      try {
         sameSession(s);
         // Looked up before noteWrite so the write is reported to the shared file.
         shared();
         // A download would carry the content from before this write.
         if ((in != null) || (retr_files != null)) closeDownload(s);
         boolean overlapping = overlapsPending(offset, len);
         // Held data is capped at 64 MiB. For example, with 63 MiB held, a 2 MiB write is not held
         // and goes to the upload directly, reopening it if needed.
         boolean hold = (pendingBytes + len <= MAX_REORDER) && !overlapping;
         if ((out != null) && (offset > writeLoc) && hold) {
            stash(offset, src, off, len);
            noteWrite(offset + len);
            return;
         }
         // With no upload open, a write at or below the starting size opens the upload. One beyond
         // it is held for the writes before it.
         if ((out == null) && hold && (offset > startOf(s))) {
            // a write past the file's starting size is held until the writes before it arrive
            stash(offset, src, off, len);
            noteWrite(offset + len);
            return;
         }
         // Held data under this write goes up first, so this newer write lands over it.
         if (overlapping) {
            flushPending(s);
         }
         if ((out == null) || (offset != writeLoc)) {
            if (out != null) Log.log("NFS_SERVER", 2, "NFS: the upload of " + path + " is at " + writeLoc + " and a write of " + len + " bytes came for " + offset + ((overlapping) ? ", over a held write" : "") + "; it is closed and reopened there.");
            closeUpload(s, null);
            openUpload(s, offset);
         }
         out.write(src, off, len);
         writeLoc = writeLoc + len;
         noteWrite(writeLoc);
         // The write may have reached the start of held blocks.
         drainPending();
      } catch (IOException ioe) {
         throw ioe;
      } catch (Exception e) {
         Log.log("NFS_SERVER", 1, e);
         doError(s, e, "STOR");
         throw new IOException("Write failed: " + path);
      }
   }

   // record how far the file has been written and tell the file system and the shared file
   private void noteWrite(long end) {
      // highWater only grows here. Only lengthSet lowers it.
      if (end > highWater) highWater = end;
      lastWrite = System.currentTimeMillis();
      writeCount++;
      fs.contentChanged(path);
      if (shared != null) shared.written(this, end, lastWrite);
   }

   // the file's size when writing began; writes past it are held until the upload reaches them
   private long startOf(SessionCrush s) throws IOException {
      if (uploadStart < 0) {
         Properties item = fs.itemOf(s, path);
         // A missing item counts as size 0.
         uploadStart = (item == null) ? 0 : CrushNfsFileSystem.parseLong(item.getProperty("size", "0"), 0);
      }
      return uploadStart;
   }

   // the modification time the client sets while an upload is under way, applied when the upload finishes
   synchronized boolean deferModified(long millis) {
      // false means no upload is under way and the time is not kept.
      if ((out == null) && (stor_files == null) && pending.isEmpty()) return false;
      this.pendingModified = millis;
      return true;
   }

   private void openUpload(SessionCrush s, long offset) throws Exception {
      if (!upload_counted) {
         upload_counted = true;
         s.count_command("NFS");
      }
      java.net.Socket local = null;
      synchronized (sessionLock) {
         Properties item = fs.itemLocked(s, path);
         if (item == null) throw new NoSuchFileException(path);
         vfsPath = fs.toVfsPath(s, path, false);
         if (!fs.checkWrite(s, vfsPath, item)) throw new AccessDeniedException(path);
         fs.checkQuota(s, vfsPath);
         if (item.getProperty("url", "").length() > ServerStatus.IG("max_url_length")) throw new IOException("File url length too long:" + item.getProperty("url", "").length());
         s.uiPUT("the_command", "STOR");
         s.uiPUT("the_command_data", vfsPath);
         s.runPlugin("beforeCommand", null);
         s.uiPUT("start_resume_loc", "" + offset);

         // current_dir points at the file while the socket is opened
         String tempCurrentDir = s.uiSG("current_dir");
         s.uiPUT("current_dir", vfsPath);
         synchronized (s.stor_files_pool_free) {
            stor_files = null;
            // A handler taken off the free list that is still active or still listed as used is
            // dropped from the list and not used.
            while ((stor_files == null) && (s.stor_files_pool_free.size() > 0)) {
               STOR_handler sf = (STOR_handler) s.stor_files_pool_free.remove(0);
               if (!sf.active2.getProperty("active", "").equals("true") && s.stor_files_pool_used.indexOf(sf) < 0) {
                  stor_files = sf;
               }
            }
            if (stor_files == null) {
               stor_files = new STOR_handler();
            }
         }
         if (!ServerStatus.BG("filepart_silent_ignore") && vfsPath.endsWith(".filepart")) {
            stor_files.allowTempExtensions = false;
         }
         s.stor_files_pool_used.addElement(stor_files);
         stor_files.setThreadName(s.uiSG("user_name") + ":(" + s.uiSG("user_number") + ")-" + s.uiSG("user_ip") + " (nfs stor)");
         try {
            local = Common.getSTORSocket(s, stor_files, "", false, vfsPath, true, offset, null, true);
         } finally {
            s.uiPUT("current_dir", tempCurrentDir);
         }
         s.add_log_formatted("STOR START " + vfsPath, "STOR");
         this.owner = s;
      }
      int loops = 0;
      while ((loops++ < 10000) && (stor_files.active2.getProperty("streamOpenStatus", "").equals("STOPPED") || stor_files.active2.getProperty("streamOpenStatus", "").equals("PENDING")) && !stor_files.inError) {
         Thread.sleep(1);
      }
      if (stor_files.inError) {
         String msg = stor_files.stop_message;
         stor_files.stop_message = "";
         try { local.close(); } catch (Exception e) {}
         closeUpload(s, null);
         throw new IOException(msg != null && !msg.equals("") ? msg : "Upload could not be started.");
      }
      local.setSoTimeout((s.IG("max_idle_time") <= 0 ? 60 : s.IG("max_idle_time")) * 1000 * 60);
      this.out = local.getOutputStream();
      this.writeLoc = offset;
   }

   private void closeUpload(SessionCrush s, String abortMessage) throws IOException {
      // Both fields are cleared before waiting, so a later call returns at once.
      if ((out == null) && (stor_files == null)) return;
      STOR_handler h = stor_files;
      stor_files = null;
      // An abort marks the handler as failed and interrupts its thread before the stream is
      // closed.
      if ((abortMessage != null) && (h != null)) {
         h.inError = true;
         h.stop_message = abortMessage;
         try { h.thisThread.interrupt(); } catch (Exception e) {}
      }
      try {
         if (out != null) out.close();
      } catch (Exception e) {}
      out = null;
      fs.stored(path);
      if (h == null) return;
      // wait up to five minutes for the data socket to close and the handler to go inactive
      try {
         java.net.Socket data = h.data_sock;
         long start = System.currentTimeMillis();
         int i = 1;
         // Up to five minutes, with sleeps growing 1, 2, 3 ms and so on.
         while ((data != null) && (System.currentTimeMillis() - start) < (60L * 5L * 1000L) && (!data.isClosed() || !h.active2.getProperty("active", "").equals("false"))) {
            Thread.sleep(i++);
         }
      } catch (Exception e) {}
      try {
         if (s != null) s.add_log_formatted("STOR END   " + vfsPath, "STOR");
      } catch (Exception e) {}
      String msg = null;
      // Only a message from a handler in error is taken as a failure.
      if ((h.stop_message != null) && !h.stop_message.equals("") && h.inError) {
         msg = h.stop_message;
         h.stop_message = "";
      }
      // return the handler to the pool
      try {
         h.freeStor();
      } catch (Exception e) {
         Log.log("NFS_SERVER", 1, e);
      }
      fs.stored(path);
      // An error is thrown only when no abort was asked for. The abort's own message is not
      // reported.
      if ((msg != null) && (abortMessage == null)) {
         try {
            if (s != null) {
               s.add_log_formatted("550 STOR close error:" + msg, "STOR");
               s.doErrorEvent(new IOException(msg), "STOR", vfsPath);
            }
         } catch (Exception e) {}
         throw new IOException(msg);
      }
   }

   // whether the write overlaps data already held
   private boolean overlapsPending(long offset, int len) {
      if (pending.isEmpty()) return false;
      // Held blocks never overlap each other, because a write is only held when it overlaps none.
      // So only the nearest block starting at or before the write's last byte needs checking. For
      // example, a block at 100 of 50 bytes ends at 150, so a 20-byte write at 140 overlaps it.
      Map.Entry e = pending.floorEntry(offset + len - 1);
      return (e != null) && (((Long) e.getKey()).longValue() + ((byte[]) e.getValue()).length) > offset;
   }

   private void stash(long offset, byte[] src, int off, int len) {
      byte[] copy = new byte[len];
      // The bytes are copied, so the held data does not depend on the caller's array afterwards.
      System.arraycopy(src, off, copy, 0, len);
      byte[] prev = (byte[]) pending.put(offset, copy);
      if (prev != null) pendingBytes = pendingBytes - prev.length;
      pendingBytes = pendingBytes + len;
   }

   // write out any held data that an in-order write has now reached
   private void drainPending() throws Exception {
      while ((out != null) && !pending.isEmpty()) {
         Long key = (Long) pending.firstKey();
         // Only a block that starts exactly where the upload stands can go. The first gap stops
         // the drain.
         if (key.longValue() != writeLoc) break;
         byte[] b = (byte[]) pending.remove(key);
         pendingBytes = pendingBytes - b.length;
         out.write(b, 0, b.length);
         writeLoc = writeLoc + b.length;
      }
   }

   // write out everything held, reopening wherever the held data will not flow in
   private void flushPending(SessionCrush s) throws Exception {
      if (pending.isEmpty()) return;
      drainPending();
      // Each gap costs a close and a reopen at the block's offset. For example, an upload at 4096
      // with blocks at 8192 and 12288 of 4096 bytes each reopens at 8192, and the drain then takes
      // 12288.
      while (!pending.isEmpty()) {
         Long key = (Long) pending.firstKey();
         byte[] b = (byte[]) pending.remove(key);
         pendingBytes = pendingBytes - b.length;
         Log.log("NFS_SERVER", 2, "NFS: reopening " + path + " at offset " + key + " to place an out of order write.");
         closeUpload(s, null);
         openUpload(s, key.longValue());
         out.write(b, 0, b.length);
         writeLoc = writeLoc + b.length;
         drainPending();
      }
   }

   // ------------------------------------------------------------------ lifecycle

   void finish() throws IOException {
      // The upload is finished first, so no held write is left behind when the download is closed.
      finishUpload();
      finishDownload();
   }

   synchronized void finishUpload() throws IOException {
      if ((out == null) && (stor_files == null) && pending.isEmpty()) {
         // With nothing to finish, the file is still removed from the shared file's uploaders.
         if (shared != null) shared.settled(this);
         return;
      }
      SessionCrush s = fs.live();
      try {
         sameSession(s);
         finishUploadLocked(s);
      } catch (IOException ioe) {
         throw ioe;
      } catch (Exception e) {
         Log.log("NFS_SERVER", 1, e);
         throw new IOException("Finishing the upload failed: " + path);
      }
   }

   // send out the held writes, close the upload and apply a deferred modification time
   private void finishUploadLocked(SessionCrush s) throws Exception {
      try {
         flushPending(s);
         closeUpload(s, null);
      } finally {
         // If the flush or close fails partway, the file stays listed as uploading.
         if ((shared != null) && (out == null) && (stor_files == null) && pending.isEmpty()) shared.settled(this);
      }
      long millis = pendingModified;
      this.lastWrite = 0;
      this.uploadStart = -1;
      if (millis > 0) {
         try {
            synchronized (sessionLock) {
               Properties item = fs.itemLocked(s, path);
               // Write access is checked again before the deferred time is applied.
               if ((item != null) && fs.checkWrite(s, fs.toVfsPath(s, path, false), item)) {
                  fs.applyModified(s, item, millis);
               }
            }
         } catch (Exception e) {
            Log.log("NFS_SERVER", 2, "NFS: could not set the modified time on " + path + ": " + e);
         }
         pendingModified = 0;
      }
      try {
         synchronized (sessionLock) {
            s.uVFS.reset();
         }
      } catch (Exception e) {
         Log.log("NFS_SERVER", 2, "" + e);
      }
      fs.stored(path);
   }

   synchronized void finishDownload() {
      if ((in == null) && (retr_files == null)) return;
      closeDownload(this.owner);
      // Wakes reads waiting for earlier reads.
      notifyAll();
   }

   synchronized void abandon() {
      // Held writes are discarded, not sent.
      pending.clear();
      pendingBytes = 0;
      pendingModified = 0;
      uploadStart = -1;
      if (shared != null) shared.settled(this);
      try { closeUpload(this.owner, "NFS client went away before the file was closed."); } catch (Exception e) { Log.log("NFS_SERVER", 1, e); }
      closeDownload(this.owner);
      notifyAll();
   }

   private void sameSession(SessionCrush s) {
      if ((owner != null) && (owner != s)) {
         // the session the transfers were opened under has ended; start afresh under the new one
         if ((out != null) || (stor_files != null)) Log.log("NFS_SERVER", 1, "NFS: the upload of " + path + " was under way on a session that has ended; it is started again on the new one.");
         // Only the streams are closed. The handlers are dropped without the wait, log lines and
         // freeStor that closeUpload does. Held writes stay and go up under the new session.
         try { if (out != null) out.close(); } catch (Exception e) {}
         out = null;
         stor_files = null;
         try { if (in != null) in.close(); } catch (Exception e) {}
         in = null;
         retr_files = null;
         owner = null;
      }
   }

   private void doError(SessionCrush s, Exception e, String command) {
      try {
         synchronized (sessionLock) {
            s.add_log_formatted("550 " + command + " error:" + e.getMessage(), command);
            s.doErrorEvent(e, command, vfsPath);
            // The time of the failure is recorded in the session's failed_commands.
            s.uiVG("failed_commands").addElement("" + System.currentTimeMillis());
         }
      } catch (Exception e2) {
         Log.log("NFS_SERVER", 1, e2);
      }
   }

   public String toString() {
      return "CrushNfsOpenFile[" + path + "]";
   }
}
