/*
 * Groups rows by their group-column values and optional time bucket, keeping one set of measure
 * accumulators per group in a hash map. When the map grows past its limit, every entry is appended
 * to one of 64 temporary files, chosen by bits of the key hash. Reading results through forEach or
 * top emits the in-memory groups, then replays each file into a child aggregator one level deeper,
 * which partitions on different hash bits. Because a key always lands in the same file at a given
 * depth, each group is finished in exactly one place. Partial aggregators can be combined with
 * absorb.
 */
package com.branevik.utils.activity.query;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.RowValues;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.file.Buf;
import com.branevik.utils.activity.file.CubeRow;
import com.branevik.utils.activity.file.In;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

public final class Aggregator {
  /** group column, or null for the time bucket column */
  final List<Col> groupCols;
  final TimeBuckets time;
  /**
   * Position of the time-bucket slot within groupCols, or -1 when no null entry is present.
   */
  final int timeIndex;
  final List<Measure> measures;
  final long maxGroups;
  final File tmpDir;

  static final class Entry {
    final Object[] display;
    final Measure.Acc[] accs;

    Entry(Object[] d, Measure.Acc[] a) {
      display = d;
      accs = a;
    }
  }

  static final class Key {
    final Object[] v;
    final int hash;

    Key(Object[] v) {
      this.v = v;
      hash = Arrays.hashCode(v);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Key && Arrays.equals(((Key) o).v, v);
    }
  }

  /**
   * Groups of the current level; replaced by an empty map after each spill.
   */
  HashMap<Key, Entry> map = new HashMap<>();
  /**
   * Null until the first spill, then exactly SPILL_PARTS files that later spills append to.
   */
  List<File> spills = null;
  /**
   * Incremented whenever a key is inserted into the current map, so a key inserted again after a
   * spill is counted twice.
   */
  long groupsSeen = 0;
  /**
   * Selects which hash bits pick a spill partition; child aggregators use depth + 1.
   */
  int depth = 0;

  public Aggregator(List<Col> groupCols, TimeBuckets time, List<Measure> measures, long maxGroups,
      File tmpDir) {
    this.groupCols = groupCols;
    this.time = time;
    timeIndex = groupCols.indexOf((Col) null);
    this.measures = measures;
    // Limits below 1000 are raised to 1000.
    this.maxGroups = Math.max(1000, maxGroups);
    this.tmpDir = tmpDir;
  }

  /** current group values, strings lowercased for caseless columns */
  Object[] key(RowValues r, Object[] display) {
    Object[] k = new Object[groupCols.size()];
    for (int x = 0; x < k.length; x++) {
      Col c = groupCols.get(x);
      if (c == null) {
        long b = time.bucket(r.getLong(Schema.TS));
        k[x] = b;
        display[x] = k[x];
      } else if (c.type == 'L') {
        // A null long becomes the empty string, so null rows form their own group, distinct from
        // every number.
        k[x] = r.isNull(c) ? "" : r.getLong(c);
        display[x] = k[x];
      } else {
        String s = r.getString(c);
        display[x] = s;
        // Display keeps the original spelling, and entry() stores it only for a new group, so the
        // first row seen decides how a caseless group is shown.
        k[x] = c.caseless ? s.toLowerCase(Locale.ROOT) : s;
      }
    }
    return k;
  }

  Entry entry(RowValues r) throws IOException {
    Object[] display = new Object[groupCols.size()];
    Key k = new Key(key(r, display));
    Entry e = map.get(k);
    if (e == null) {
      Measure.Acc[] a = new Measure.Acc[measures.size()];
      for (int x = 0; x < a.length; x++) {
        a[x] = measures.get(x).acc();
      }
      e = new Entry(display, a);
      map.put(k, e);
      groupsSeen++;
      // The spill also writes the new entry, with empty accumulators. The same accumulator array
      // is then put back in the fresh map to receive this row; later merging of the two copies
      // yields the correct totals.
      if (map.size() > maxGroups) {
        spill();
        e = new Entry(display, a);
        map.put(k, e);
      }
    }
    return e;
  }

  public void add(RowValues r) throws IOException {
    Entry e = entry(r);
    for (Measure.Acc a : e.accs) {
      a.raw(r);
    }
  }

  public void addCube(CubeRow r) throws IOException {
    Entry e = entry(r);
    for (Measure.Acc a : e.accs) {
      a.cube(r);
    }
  }

  public int size() {
    return map.size();
  }

  static final int SPILL_PARTS = 64;

  void spill() throws IOException {
    if (spills == null) {
      spills = new ArrayList<>();
      tmpDir.mkdirs();
      for (int x = 0; x < SPILL_PARTS; x++) {
        File f = File.createTempFile("agg" + depth + "-", ".spill", tmpDir);
        f.deleteOnExit();
        spills.add(f);
      }
    }
    DataOutputStream[] outs = new DataOutputStream[SPILL_PARTS];
    try {
      for (int x = 0; x < SPILL_PARTS; x++) {
        outs[x] = new DataOutputStream(
            new BufferedOutputStream(new FileOutputStream(spills.get(x), true), 65536));
      }
      Buf b = new Buf(256);
      for (Map.Entry<Key, Entry> en : map.entrySet()) {
        // The multiply mixes the hash, and the shift takes a different 6-bit window at each depth:
        // bits 8 to 13 at depth 0 and bits 14 to 19 at depth 1. Keys sharing one file at this
        // level therefore spread out again in the child aggregator.
        int part = Math.floorMod((en.getKey().hash * -1640531535) >>> (8 + depth * 6), SPILL_PARTS);
        b.reset();
        writeEntry(en.getKey(), en.getValue(), b);
        // Each record is length-prefixed so readSpill can read it whole before decoding.
        outs[part].writeInt(b.len);
        outs[part].write(b.b, 0, b.len);
      }
    } finally {
      for (DataOutputStream o : outs) {
        if (o != null) {
          o.close();
        }
      }
    }
    map = new HashMap<>();
  }

  /**
   * Writes the key count, then each key value followed by its display value, then each
   * accumulator's state in measure order; readSpill must decode in this same order.
   */
  void writeEntry(Key k, Entry e, Buf b) {
    b.varint(k.v.length);
    for (int x = 0; x < k.v.length; x++) {
      writeVal(k.v[x], b);
      writeVal(e.display[x], b);
    }
    for (Measure.Acc a : e.accs) {
      a.write(b);
    }
  }

  /**
   * Tag 1 marks a Long written as a zigzag varint. Tag 0 marks any other value written as a
   * string, with null stored as "".
   */
  static void writeVal(Object o, Buf b) {
    if (o instanceof Long) {
      b.write(1);
      b.zvarint((long) (Long) o);
    } else {
      b.write(0);
      b.string(o == null ? "" : o.toString());
    }
  }

  static Object readVal(In in) throws IOException {
    return in.read() == 1 ? in.zvarint() : in.string();
  }

  public void absorb(Aggregator other) throws IOException {
    // Once spill files exist, remaining in-memory groups are flushed too, so all of other's data
    // arrives through its files.
    if (other.spills != null && !other.map.isEmpty()) {
      other.spill();
    }
    for (Map.Entry<Key, Entry> en : other.map.entrySet()) {
      addPartial(en.getKey(), en.getValue());
    }
    // Entries were adopted by reference, so other must not keep them.
    other.map = new HashMap<>();
    if (other.spills != null) {
      for (File f : other.spills) {
        readSpill(f, this::addPartial);
        f.delete();
      }
      other.spills = null;
    }
  }

  /**
   * A new key adopts the incoming Entry object itself. An existing key merges accumulators
   * pairwise, which assumes both sides were built from the same measure list.
   */
  void addPartial(Key k, Entry e) throws IOException {
    Entry mine = map.get(k);
    if (mine == null) {
      map.put(k, e);
      groupsSeen++;
      if (map.size() > maxGroups) {
        spill();
      }
    } else {
      for (int x = 0; x < mine.accs.length; x++) {
        mine.accs[x].merge(e.accs[x]);
      }
    }
  }

  interface EntrySink {
    void entry(Key k, Entry e) throws IOException;
  }

  void readSpill(File f, EntrySink sink) throws IOException {
    try (DataInputStream in = new DataInputStream(
        new BufferedInputStream(new FileInputStream(f), 65536))) {
      byte[] buf = new byte[1024];
      for (;;) {
        int len;
        try {
          // The end of the file is detected only by EOF while reading the next length.
          len = in.readInt();
        } catch (EOFException e) {
          return;
        }
        if (buf.length < len) {
          // The buffer grows to twice the record size to avoid reallocating for slightly larger
          // records that follow.
          buf = new byte[len * 2];
        }
        in.readFully(buf, 0, len);
        In r = new In(buf, 0, len);
        int n = r.varintInt();
        Object[] k = new Object[n], d = new Object[n];
        for (int x = 0; x < n; x++) {
          k[x] = readVal(r);
          d[x] = readVal(r);
        }
        Measure.Acc[] accs = new Measure.Acc[measures.size()];
        for (int x = 0; x < accs.length; x++) {
          accs[x] = measures.get(x).acc();
          accs[x].read(r);
        }
        sink.entry(new Key(k), new Entry(d, accs));
      }
    }
  }

  Aggregator merge(File f) throws IOException {
    // Each spill file becomes an independent aggregator with the same settings. It may spill
    // again, using the next hash window.
    Aggregator sub = new Aggregator(groupCols, time, measures, maxGroups, tmpDir);
    sub.depth = depth + 1;
    readSpill(f, sub::addPartial);
    f.delete();
    return sub;
  }

  public interface RowSink {
    void row(Object[] row) throws IOException;
  }

  public long forEach(RowSink sink) throws IOException {
    long n = 0;
    // Flushing the map first means a group cannot be both in memory and in a file, which would
    // emit it twice.
    if (spills != null && !map.isEmpty()) {
      spill();
    }
    for (Entry e : map.values()) {
      sink.row(values(e));
      n++;
    }
    map = new HashMap<>();
    if (spills != null) {
      List<File> s = spills;
      for (File f : s) {
        Aggregator sub = merge(f);
        try {
          n += sub.forEach(sink);
        } catch (IOException | RuntimeException ex) {
          sub.discard();
          throw ex;
        }
      }
      spills = null;
    }
    return n;
  }

  /**
   * Returns group display values followed by measure results, in measure order.
   */
  Object[] values(Entry e) {
    Object[] v = new Object[groupCols.size() + measures.size()];
    for (int x = 0; x < groupCols.size(); x++) {
      v[x] = e.display[x];
    }
    for (int x = 0; x < measures.size(); x++) {
      v[groupCols.size() + x] = e.accs[x].result();
    }
    return v;
  }

  /** keeps only the best rows in a bounded heap; the group count goes to total[0] */
  public List<Object[]> top(int[] by, boolean[] desc, int limit, long[] total) throws IOException {
    Comparator<Object[]> cmp = comparator(by, desc);
    PriorityQueue<Object[]> heap = new PriorityQueue<>(
        Math.max(1, Math.min(limit, 65536)) + 1, cmp.reversed());
    total[0] = forEach(v -> {
      heap.add(v);
      if (heap.size() > limit) {
        heap.poll();
      }
    });
    List<Object[]> out = new ArrayList<>(heap);
    out.sort(cmp);
    return out;
  }

  static Comparator<Object[]> comparator(int[] by, boolean[] desc) {
    return (a, b) -> {
      for (int x = 0; x < by.length; x++) {
        int c = compare(a[by[x]], b[by[x]]);
        if (c != 0) {
          return desc[x] ? -c : c;
        }
      }
      // Ties on the sort keys fall back to comparing every column ascending, which gives a stable
      // order.
      for (int x = 0; x < a.length; x++) {
        int c = compare(a[x], b[x]);
        if (c != 0) {
          return c;
        }
      }
      return 0;
    };
  }

  /**
   * Nulls sort first, then numbers compared as doubles, then strings. Strings compare
   * case-insensitively, with case deciding ties, so "Apple" sorts before "apple".
   */
  static int compare(Object a, Object b) {
    if (a == b) {
      return 0;
    }
    if (a == null) {
      return -1;
    }
    if (b == null) {
      return 1;
    }
    if (a instanceof Number && b instanceof Number) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    if (a instanceof Number) {
      return -1;
    }
    if (b instanceof Number) {
      return 1;
    }
    String sa = a.toString(), sb = b.toString();
    int c = sa.compareToIgnoreCase(sb);
    return c != 0 ? c : sa.compareTo(sb);
  }

  /**
   * Deletes this level's spill files and drops in-memory groups. The aggregator then holds no
   * data.
   */
  public void discard() {
    if (spills != null) {
      for (File f : spills) {
        f.delete();
      }
    }
    spills = null;
    map = new HashMap<>();
  }
}
