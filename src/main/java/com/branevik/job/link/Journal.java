package com.branevik.job.link;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/** The job journal: an append-only sequence of framed events on disk.

    Files live in one directory, named "<generation>-<first number>.cjj".

    A file holds:  [16-byte header][record][record]... .
    A record is:   [4-byte length][8-byte sequence number][4-byte CRC32][body].

    The sequence number grows by one with every record of a generation.
    When the files cannot be written, events go into a capped overflow
    queue in memory.  Over its size cap the journal compacts itself and
    drops less important events; the runs affected are noted so they can
    get a snapshot. */
public final class Journal
{
  /** Framing constants. */
  static final byte[] MAGIC = { 'C', 'J', 'J', '1' };
  /**
   * 4 magic bytes + 8 generation + 4 reserved = 16, so records always start at byte 16 of a file.
   */
  static final int FILE_HEADER = 16; // magic(4) gen(8) reserved(4)
  /**
   * 4 length + 8 number + 4 CRC = 16, so a record with a 100-byte body takes 116 bytes on disk.
   */
  static final int REC_HEADER = 16;  // length(4) number(8) crc(4)

  /** Limits. */
  public long file_max = 16 * 1024 * 1024;       // a journal file's size
  /**
   * Checked after every disk append; total counts file headers as well as records.
   */
  public long cap = 256 * 1024 * 1024;           // the whole journal's size
  /**
   * Compared only with body lengths; the 16-byte framing of queued events is not counted.
   */
  public long memory_max = 32 * 1024 * 1024;     // overflow when there is no disk

  /** A record as read by a subscriber. */
  public static final class Rec
  {
    public final long n;
    public final byte[] body;
    Rec(long n, byte[] body) { this.n = n; this.body = body; }
  }


  final File dir;
  final LinkLog log;

  /** Generation number: kept in every filename and header.  Never goes
      backwards: maximum of now and last+1. */
  long gen;

  /** Sequence numbers: 1, 2, 3, .. over the life of the generation.
      next = the number the next record gets; acked = the newest number the
      subscriber has confirmed.  Files are named by their first number. */
  long next = 1;
  /**
   * Only ack() raises it, and a new generation resets it to 0.
   */
  long acked = 0;

  /**
   * Sum of the parts' byte sizes, headers included; overflow bytes are kept apart in
   * overflow_bytes.
   */
  long total = 0;
  boolean dirty = false;

  /** Bumped when a generation starts or the files are rewritten, so a
      reader holding a hint about old positions notices. */
  long version = 0;

  /** Without file space it is "broken": from that point everything goes into
      the overflow queue in memory. */
  boolean broken = false;
  /**
   * Holds records in rising number order, because append() adds them as numbers are handed out;
   * ack() drains it from the front.
   */
  final ArrayDeque<Rec> overflow = new ArrayDeque<Rec>();
  long overflow_bytes = 0;

  /** Number of records that compaction removed. */
  public long dropped = 0;

  /** Runs whose events compaction dropped (they need a snapshot) and a
      note that every run needs one because a damaged journal was
      replaced. */
  final Set<String> snapshot_runs = new HashSet<String>();
  boolean snapshot_all = false;

  /** A hint for sequential readers: where the last read left off, so
      not always from the start.  Valid only within one version. */
  Part hint_part = null;
  long hint_pos = 0;
  long hint_n = 0;
  long hint_version = -1;

  /** One file of the set. */
  static final class Part
  {
    final File f;
    final long first;   // number it starts with, taken from the name
    /**
     * Equals first - 1 while the part holds no record.
     */
    long last;          // newest number that is in there
    long size;          // byte size including the header

    Part(File f, long first)
    {
      this.f = f;
      this.first = first;
    }
  }

  /**
   * Ordered by first number; cur is always the last element.
   */
  final ArrayList<Part> parts = new ArrayList<Part>();
  Part cur = null;
  FileChannel ch = null;


  Journal(File dir, LinkLog log)
  {
    this.dir = dir;
    this.log = (log == null ? LinkLog.none() : log);
  }


  /** Open the journal of a directory, starting anew if there is none.
      Damaged files are deleted and reported, and a new generation starts
      (the orchestrator then gets a snapshot). */
  public static Journal open(File dir, LinkLog log) throws IOException
  {
    Journal j = new Journal(dir, log);
    dir.mkdirs();
    j.load();
    return j;
  }


  /** "<generation>-<first number>.cjj" -> [generation, first number],
      null if it is not a journal file name. */
  static long[] name(File f)
  {
    // Example: "7-42.cjj" gives [7, 42]; a name that starts with '-' or has none is rejected.
    String s = f.getName();
    if (s.endsWith(".cjj") == false)
    {
      return null;
    }
    int dash = s.indexOf('-');
    if (dash < 1)
    {
      return null;
    }
    try
    {
      return new long[] { Long.parseLong(s.substring(0, dash)),
                          Long.parseLong(s.substring(dash + 1, s.length() - 4)) };
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }


  /** Read what is there - or start anew.  A torn end of the last file is
      cut off; damage anywhere else starts a new generation. */
  synchronized void load() throws IOException
  {
    File[] fs = dir.listFiles();
    // Generations come from currentTimeMillis, so 0 here means no journal file was found.
    long best = 0;

    for (int x = 0; fs != null && x < fs.length; x++)
    {
      // ".cjj.new" names fail name(), so rewrite leftovers never count as a generation.
      long[] nm = name(fs[x]);
      if (nm != null && nm[0] > best)
      {
        best = nm[0];
      }

      if (fs[x].getName().endsWith(".cjj.new") == true)
      {
        // Rewrite leftover of a crash mid-compaction - the original is
        // still intact.
        fs[x].delete();
      }
    }

    ArrayList<File> mine = new ArrayList<File>();
    for (int x = 0; fs != null && x < fs.length; x++)
    {
      long[] nm = name(fs[x]);
      if (nm == null)
      {
        continue;
      }

      if (nm[0] != best)
      {
        // Not the current generation - delete this.
        log.log(0, "Job journal: removing " + fs[x].getName() + " of an older generation");
        fs[x].delete();
        continue;
      }

      mine.add(fs[x]);
    }

    if (best == 0)
    {
      // No journal yet - set up a generation.
      newGeneration(false);
      return;
    }

    // Must be set before scan(), which compares each file header with gen.
    gen = best;
    // Numeric order: a string sort would put "1-10" before "1-9".
    Collections.sort(mine, (a, b) -> Long.compare(name(a)[1], name(b)[1]));

    for (int x = 0; x < mine.size(); x++)
    {
      File f = mine.get(x);
      Part p = new Part(f, name(f)[1]);
      // Only the newest file may have a torn tail cut off; damage in an older file cannot be
      // repaired by truncating it.
      boolean last_file = (x == mine.size() - 1);

      String problem = scan(p, last_file);
      if (problem == null)
      {
        parts.add(p);
        total += p.size;
        continue;
      }

      // A damaged file: remove the whole generation and start a new one,
      // every run then needs a snapshot.
      log.log(0, "Job journal: " + f.getName() + " is damaged (" + problem + "); starting a new generation, the orchestrator gets snapshots");
      closeChannel();
      for (Part q : parts)
      {
        q.f.delete();
      }
      f.delete();
      for (int y = x + 1; y < mine.size(); y++)
      {
        mine.get(y).delete();
      }
      parts.clear();
      // parts is empty here, so roll(1) leaves the new file as the only part; newGeneration() also
      // resets total.
      newGeneration(true);
      return;
    }

    cur = parts.get(parts.size() - 1);
    ch = FileChannel.open(cur.f.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);

    // Where we are and what the subscriber still does not have.
    long last = 0;
    for (Part p : parts)
    {
      if (p.last > last)
      {
        last = p.last;
      }
    }
    // An empty current file still accounts for the numbers before its
    // first one.
    next = Math.max(last, cur.first - 1) + 1;
    // Everything before the oldest file kept was acknowledged.
    acked = parts.get(0).first - 1;
  }


  /** Read all records of a part and check: correct framing, correct CRCs,
      rising numbers.  A broken tail of the last file is cut off; otherwise
      returns what is wrong, or null. */
  String scan(Part p, boolean last_file) throws IOException
  {
    // Closes after the scan - the part gets its own handle when it becomes
    // current.
    try (FileChannel c = FileChannel.open(p.f.toPath(), StandardOpenOption.READ,
                                          StandardOpenOption.WRITE))
    {
      long len = c.size();
      ByteBuffer h = ByteBuffer.allocate(FILE_HEADER);
      // Under 16 bytes: only the newest file gets a fresh header; in any other file this is
      // damage.
      if (len < FILE_HEADER || readFully(c, h, 0) < FILE_HEADER)
      {
        if (last_file && len < FILE_HEADER)
        {
          // Only the header itself is cut off - the file holds no records,
          // so write the header anew.
          return rewriteHeader(c, p);
        }
        return "no header";
      }
      h.flip();
      byte[] m = new byte[4];
      h.get(m);
      if (m[0] != MAGIC[0] || m[1] != MAGIC[1] || m[2] != MAGIC[2] || m[3] != MAGIC[3])
      {
        return "not a journal file";
      }
      // The reserved int that follows is not checked.
      if (h.getLong() != gen)
      {
        return "generation does not match its name";
      }

      long pos = FILE_HEADER;
      long last_n = 0;
      ByteBuffer rh = ByteBuffer.allocate(REC_HEADER);

      while (pos < len)
      {
        String bad = null;
        rh.clear();
        if (readFully(c, rh, pos) < REC_HEADER)
        {
          bad = "cut-off record header";
        }
        else
        {
          rh.flip();
          int n = rh.getInt();
          long num = rh.getLong();
          long crc = rh.getInt() & 0xFFFFFFFFL;

          // A negative length or a body running past the end of the file.
          if (n < 0 || pos + REC_HEADER + n > len)
          {
            bad = "cut-off record";
          }
          else
          {
            ByteBuffer body = ByteBuffer.allocate(n);
            // The length check above guarantees the whole body lies inside the file.
            readFully(c, body, pos + REC_HEADER);

            // The number is part of the CRC, so a record with an intact body but a changed number
            // fails too.
            if (crc(num, body.array()) != crc)
            {
              bad = "bad checksum";
            }
            else if (num <= last_n)
            {
              bad = "numbers out of order";
            }
            else
            {
              last_n = num;
              pos += REC_HEADER + n;
              continue;
            }
          }
        }

        // Broken record.
        if (last_file == false)
        {
          return bad + " at " + pos;
        }

        log.log(0, "Job journal: " + p.f.getName() + ": " + bad + " at "
                   + pos + " of " + len + ", cut off there");
        c.truncate(pos);
        len = pos;
        break;
      }

      p.size = len;
      p.last = (last_n == 0 ? p.first - 1 : last_n);
      return null;
    }
  }


  /** An empty current file lost its header - fill it fresh, it holds no
      events anyway. */
  String rewriteHeader(FileChannel c, Part p) throws IOException
  {
    // Truncated first so no bytes of the partial old header remain.
    c.truncate(0);
    c.write(header(), 0);
    p.size = FILE_HEADER;
    p.last = p.first - 1;
    return null;
  }


  /**
   * Returns the bytes read, fewer than requested at end of file; callers compare the result with
   * the size they need.
   */
  static int readFully(FileChannel c, ByteBuffer b, long pos) throws IOException
  {
    int total = 0;
    while (b.hasRemaining())
    {
      int k = c.read(b, pos + total);
      if (k < 0)
      {
        break;
      }
      total += k;
    }
    return total;
  }


  static long crc(long n, byte[] body)
  {
    // The record number is part of the CRC.
    CRC32 c = new CRC32();
    byte[] nb = new byte[8];
    for (int x = 0; x < 8; x++)
    {
      // Big-endian, matching ByteBuffer.putLong in record(); n = 1 gives 00 00 00 00 00 00 00 01.
      nb[x] = (byte)(n >>> (56 - 8 * x));
    }
    c.update(nb);
    c.update(body);
    return c.getValue();
  }


  ByteBuffer header()
  {
    ByteBuffer h = ByteBuffer.allocate(FILE_HEADER);
    h.put(MAGIC);
    h.putLong(gen);
    // Written as zero; scan() does not check it.
    h.putInt(0); // reserviert
    h.flip();
    return h;
  }


  /** Start a new generation; damaged = every run needs a snapshot. */
  void newGeneration(boolean damaged) throws IOException
  {
    // A generation never goes backwards: at least one above the last.
    gen = Math.max(System.currentTimeMillis(), gen + 1L);
    next = 1;
    acked = 0;
    total = 0;
    version++;
    snapshot_all = damaged;
    // Callers must have emptied parts; roll() only appends the new file.
    roll(1);
  }


  /** Start a new current file with first record number `first`. */
  void roll(long first) throws IOException
  {
    closeChannel();

    Part p = new Part(new File(dir, gen + "-" + first + ".cjj"), first);
    // TRUNCATE_EXISTING: an existing file of the same name is overwritten.
    ch = FileChannel.open(p.f.toPath(), StandardOpenOption.CREATE,
                          StandardOpenOption.TRUNCATE_EXISTING,
                          StandardOpenOption.READ, StandardOpenOption.WRITE);
    ch.write(header(), 0);
    p.size = FILE_HEADER;
    p.last = first - 1;
    parts.add(p);
    cur = p;
    total += FILE_HEADER;
    dirty = true;
  }


  void closeChannel()
  {
    if (ch != null)
    {
      try { ch.force(false); } catch (IOException e) { }
      try { ch.close(); } catch (IOException e) { }
      ch = null;
    }
  }


  static ByteBuffer record(long n, byte[] body)
  {
    ByteBuffer b = ByteBuffer.allocate(REC_HEADER + body.length);
    b.putInt(body.length);
    b.putLong(n);
    // The cast keeps the low 32 bits; scan() masks with 0xFFFFFFFFL before comparing.
    b.putInt((int)crc(n, body));
    b.put(body);
    b.flip();
    return b;
  }


  /** Write one already encoded event.  Returns its sequence number.
      If the files cannot be written the event is kept in memory; throws
      only when that is full too. */
  public synchronized long append(byte[] body) throws IOException
  {
    // The number is taken first; if the disk write fails, the same number goes to the overflow
    // queue.
    long n = next++;

    if (broken == false)
    {
      try
      {
        // Too big a current file -> next one.  But never roll an empty
        // file over - cur.last < first only right after roll or a
        // damaged empty file.  Otherwise a record bigger than
        // file_max would roll forever without writing.
        if (cur.size + REC_HEADER + body.length > file_max &&
            cur.last >= cur.first)
        {
          roll(n);
        }

        ByteBuffer b = record(n, body);
        long pos = cur.size;
        while (b.hasRemaining())
        {
          // FileChannel.write may write only part of the buffer; the loop continues at the
          // advanced position.
          pos += ch.write(b, pos);
        }
        total += (pos - cur.size);
        cur.size = pos;
        cur.last = n;
        dirty = true;

        // Runs after the new record is on disk and counted, so it is subject to compaction too.
        if (total > cap)
        {
          try
          {
            compact();
          }
          catch (IOException e)
          {
            // The record is on disk already; only the compaction failed.
            total = 0;
            for (Part p : parts)
            {
              total += p.size;
            }
            broken = true;
            log.log(0, "Job journal: cannot compact " + dir + " ("
                       + e.getMessage() + "); events are kept in memory now");
          }
        }
        return n;
      }
      catch (IOException e)
      {
        // This class only ever sets broken to true, so every later append goes to memory.
        broken = true;
        log.log(0, "Job journal: cannot write to " + dir + " ("
                   + e.getMessage() + "); events are kept in memory now");
      }
    }


    // Overflow in memory, capped at memory_max.  A refused event gives its
    // number back.
    if (overflow_bytes + body.length > memory_max)
    {
      // Giving the number back is sound: under the lock, n is the newest number handed out.
      next--;
      throw new IOException("job journal is full: " + dir + " cannot be written and "
                            + overflow_bytes + " bytes wait in memory");
    }

    overflow.add(new Rec(n, body));
    overflow_bytes += body.length;
    return n;
  }


  /** Flush to disk, only if something was written since the last flush.
      The flush itself runs outside the lock. */
  public void force()
  {
    FileChannel c;
    synchronized (this)
    {
      if (dirty == false)
      {
        return;
      }
      // Cleared before forcing, so a write arriving during force() sets it again and is flushed
      // next time.
      dirty = false;
      c = ch;
    }
    try
    {
      if (c != null)
      {
        c.force(false);
      }
    }
    catch (IOException e)
    {
      log.log(1, "Job journal: force failed: " + e.getMessage());
    }
  }


  /** Remember the subscriber's confirmation - records up to and including
      the number may go, entire files with them. */
  public synchronized void ack(long n)
  {
    // Repeated or older acks change nothing.
    if (n <= acked)
    {
      return;
    }
    // Never beyond the newest number written.
    acked = Math.min(n, next - 1);

    Iterator<Part> it = parts.iterator();
    while (it.hasNext())
    {
      Part p = it.next();
      // cur stays even when fully acked, because appends continue there; a partly acked file stays
      // whole.
      if (p != cur && p.last <= acked)
      {
        p.f.delete();
        total -= p.size;
        // A deleted part must not be resumed from.
        if (hint_part == p)
        {
          hint_part = null;
        }
        it.remove();
      }
    }

    // Stops at the first unacked record, which relies on the queue's rising order.
    while (overflow.isEmpty() == false && overflow.peek().n <= acked)
    {
      overflow_bytes -= overflow.poll().body.length;
    }
  }


  /** Sequential read of the records after a number, at most about
      max_bytes. */
  public synchronized List<Rec> read(long after, int max_bytes) throws IOException
  {
    ArrayList<Rec> out = new ArrayList<Rec>();
    long bytes = 0;
    // Resume from the hint only if it is still valid and ends exactly at
    // `after`; otherwise start at the beginning of the file.
    boolean resume = hint_part != null && hint_version == version && hint_n == after
                     && parts.contains(hint_part);

    // max_bytes is checked before each record, so one record may go past it: with 1000 and
    // 600-byte bodies, two records (1200 bytes) come back. Only body bytes count.
    for (int x = 0; x < parts.size() && bytes < max_bytes; x++)
    {
      Part p = parts.get(x);
      if (p.last <= after)
      {
        continue;
      }

      long pos = (resume && p == hint_part ? hint_pos : FILE_HEADER);
      // The hint applies only to the first part read; later parts start at their header.
      resume = false;

      // cur is read through the shared write handle; other parts get a read handle that is closed
      // below.
      FileChannel c = (p == cur && ch != null && ch.isOpen() ? ch
                                                             : FileChannel.open(p.f.toPath(), StandardOpenOption.READ));
      try
      {
        ByteBuffer rh = ByteBuffer.allocate(REC_HEADER);
        while (pos < p.size && bytes < max_bytes)
        {
          rh.clear();
          readFully(c, rh, pos);
          rh.flip();
          int n = rh.getInt();
          long num = rh.getLong();
          rh.getInt(); // CRC - checked at load / scan

          if (num > after)
          {
            ByteBuffer body = ByteBuffer.allocate(n);
            readFully(c, body, pos + REC_HEADER);
            out.add(new Rec(num, body.array()));
            bytes += n;
          }
          pos += REC_HEADER + n;

          // Remember where this read left off, for the next call.
          hint_part = p;
          hint_pos = pos;
          hint_n = num;
          hint_version = version;
        }
      }
      finally
      {
        if (c != ch)
        {
          c.close();
        }
      }
    }

    // Overflow comes last - its numbers follow those in the files.
    for (Rec r : overflow)
    {
      if (bytes >= max_bytes)
      {
        break;
      }
      if (r.n <= after)
      {
        continue;
      }
      out.add(r);
      bytes += r.body.length;
    }

    return out;
  }


  /** Current generation number. */
  public synchronized long gen()
  {
    return gen;
  }


  /** Newest written sequence number, 0 if empty. */
  public synchronized long last()
  {
    return next - 1;
  }


  /** Newest number the subscriber has acked. */
  public synchronized long acked()
  {
    return acked;
  }


  /** Oldest sequence number still held on disk, next if there is none. */
  public synchronized long first()
  {
    for (Part p : parts)
    {
      if (p.last >= p.first)
      {
        return p.first;
      }
    }
    return next;
  }


  /** Bytes the journal holds - disk and memory. */
  public synchronized long bytes()
  {
    return total + overflow_bytes;
  }


  /** True if the journal has no file space and therefore writes into
      memory. */
  public synchronized boolean broken()
  {
    return broken;
  }


  /** Runs with events that compaction dropped - they need a fresh
      snapshot.  Clears on read. */
  public synchronized Set<String> takeSnapshotRuns()
  {
    // Copied before clearing, so the caller gets a set the journal no longer changes.
    HashSet<String> s = new HashSet<String>(snapshot_runs);
    snapshot_runs.clear();
    return s;
  }


  /** True if a damaged journal was replaced and every run needs a
      snapshot.  Clears on read. */
  public synchronized boolean takeSnapshotAll()
  {
    boolean b = snapshot_all;
    snapshot_all = false;
    return b;
  }


  /** Close the journal. */
  public synchronized void close()
  {
    closeChannel();
  }


  /** Event kinds that are kept even in the second compaction stage. */
  static boolean keep(String kind)
  {
    return kind.equals("run.end") || kind.equals("runner.end") || kind.equals("level") ||
           kind.equals("run.snapshot") || kind.equals("run.status");
  }


  /** Compaction when over the cap.  Acknowledged records always go.
      Stage one drops progress and measure events, stage two everything
      that keep() does not name.  The runs affected are noted for a
      snapshot. */
  void compact() throws IOException
  {
    long before = total;
    rewrite(1);
    // Stage two only when dropping acked, progress and measure events was not enough.
    if (total > cap)
    {
      rewrite(2);
    }

    // cap >> 20 converts bytes to MB: 256 * 1024 * 1024 gives 256.
    log.log(0, "Job journal: over its cap of " + (cap >> 20) + " MB, "
               + (before - total) / 1024 + " KB of events dropped, "
               + dropped + " in all");
  }


  void rewrite(int stage) throws IOException
  {
    version++; // old position hints become invalid

    // Close the current file's handle before the files are replaced.
    closeChannel();

    ArrayList<Part> kept = new ArrayList<Part>();
    total = 0;

    for (Part p : parts)
    {
      // A crash before the move leaves only this ".new" copy, which load() deletes.
      File tmp = new File(p.f.getPath() + ".new");
      long last = p.first - 1;
      long size;

      try (FileChannel in = FileChannel.open(p.f.toPath(), StandardOpenOption.READ);
           FileChannel out = FileChannel.open(tmp.toPath(),
                                              StandardOpenOption.CREATE,
                                              StandardOpenOption.TRUNCATE_EXISTING,
                                              StandardOpenOption.WRITE))
      {
        out.write(header(), 0);
        size = FILE_HEADER;

        long pos = FILE_HEADER;
        ByteBuffer rh = ByteBuffer.allocate(REC_HEADER);

        while (pos < p.size)
        {
          rh.clear();
          readFully(in, rh, pos);
          rh.flip();
          int n = rh.getInt();
          long num = rh.getLong();
          rh.getInt();
          ByteBuffer body = ByteBuffer.allocate(n);
          readFully(in, body, pos + REC_HEADER);
          pos += REC_HEADER + n;

          // Acknowledged records go for free.
          if (num <= acked)
          {
            continue;
          }

          // A body that fails to decode keeps "" here: it is kept in stage one, dropped in stage
          // two, and no run is noted.
          String kind = "";
          String run = "";
          try
          {
            Map ev = (Map)Values.decode(body.array());
            kind = Values.s(ev, "e");
            run = Values.s(ev, "run");
          }
          catch (Exception e) { }

          boolean drop = (stage == 1 ? (kind.equals("step.progress") || kind.equals("run.measure")) : keep(kind) == false);

          if (drop)
          {
            dropped++;
            // The run lost events - it needs a snapshot.
            if (run.equals("") == false)
            {
              snapshot_runs.add(run);
            }
            continue;
          }

          ByteBuffer r = record(num, body.array());
          while (r.hasRemaining())
          {
            size += out.write(r, size);
          }
          last = num;
        }

        // The current file must end at the newest number written, so the
        // records appended later still follow in order.
        if (p == cur && last < next - 1)
        {
          ByteBuffer r = record(next - 1, Values.encode(Values.of("e", "gap")));
          while (r.hasRemaining())
          {
            size += out.write(r, size);
          }
          last = next - 1;
        }

        out.force(false);
      }

      // The original stays in place until the finished copy replaces it in one step.
      Files.move(tmp.toPath(), p.f.toPath(), StandardCopyOption.REPLACE_EXISTING,
                 StandardCopyOption.ATOMIC_MOVE);
      p.size = size;
      p.last = last;
      kept.add(p);
      total += size;
    }

    // Every part is kept, even one left with no records.
    parts.clear();
    parts.addAll(kept);
    hint_part = null;

    // Reopened because closeChannel() above closed it; cur itself does not change.
    ch = FileChannel.open(cur.f.toPath(), StandardOpenOption.READ,
                          StandardOpenOption.WRITE);
  }
}
