/*
 * Builds a columnar segment file from rows. Rows are buffered column by column into blocks of
 * blockRows rows. Each full block is encoded into one chunk per column through Seg.chunk and
 * written at the running offset pos. finish then appends the string dictionaries, the per-block
 * and per-segment Bloom filters for needle text columns, a footer describing every block and
 * column, and a trailer, syncs the file and installs it with Codec.replace. Callers construct,
 * call add until full() says stop, then call finish or abort once; the raw/out buffers and the
 * single Deflater are shared by all encoders.
 */
package com.branevik.utils.activity.file;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Hll;
import com.branevik.utils.activity.RowValues;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.Stream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Builds one activity segment in a temporary file and installs it over the target. */
public final class SegmentWriter {
	/**
	 * Interns strings as 1-based ids, keeping 0 for null or empty. A caseless dictionary keys on
	 * the lowercased text but stores the first spelling seen, so adding "Foo" then "foo" returns 1
	 * both times and values holds only "Foo".
	 */
	static final class Dict {
		final boolean caseless;
		final HashMap<String, Integer> ids = new HashMap<String, Integer>();
		final ArrayList<String> values = new ArrayList<String>();

		Dict(final boolean caseless) {
			this.caseless = caseless;
		}

		int id(final String s) {
			if (s == null || s.isEmpty())
				return 0;
			final String k = caseless ? s.toLowerCase(Locale.ROOT) : s;
			final Integer i = ids.get(k);
			if (i != null)
				return i;
			values.add(s);
			final int id = values.size();
			ids.put(k, id);
			return id;
		}
	}

	/**
	 * Per-block footer data. Offsets are absolute file positions, except bloomOff, which holds a
	 * negative placeholder until finish knows where the blooms land.
	 */
	static final class BlockMeta {
		int rows;
		long minTs, maxTs, minId, maxId;
		long[] chunkOff, chunkLen;
		long[] min, max, nulls;
		int[][] ids;
		long[] bloomOff, bloomLen;
	}

	final File target, tmp;
	final Stream stream;
	final int level, blockRows, deflateLevel;
	final List<Col> cols;
	final RandomAccessFile raf;
	final Deflater def = new Deflater();
	/**
	 * Starts after the 16-byte header written by the constructor.
	 */
	long pos = 16L;
	final Map<Col, Dict> dicts = new HashMap<Col, Dict>();

	/**
	 * Block buffers indexed by column position and row n. Only the array matching a column's type
	 * is allocated; the rest stay null for that column.
	 */
	final long[][] lv;
	final boolean[][] lp;
	final int[][] sv;
	final String[][] tv;
	final Object[][] mv;
	int n = 0;
	long rows = 0, minTs = Long.MAX_VALUE, maxTs = Long.MIN_VALUE, minId = Long.MAX_VALUE, maxId = Long.MIN_VALUE;
	final long[] segMin, segMax, segNulls;
	final List<BlockMeta> blocks = new ArrayList<BlockMeta>();
	final List<byte[]> blockBlooms = new ArrayList<byte[]>();
	/**
	 * Estimates distinct Bloom keys per needle column across the whole segment, so the
	 * segment-level Bloom can be sized in finish.
	 */
	final Map<Col, Hll> needleCount = new HashMap<Col, Hll>();
	/**
	 * raw holds one column's uncompressed encoding; out collects every chunk of the current block
	 * before a single write.
	 */
	final Buf raw = new Buf(65536), out = new Buf(65536);

	/**
	 * Start a segment. {@link #finish()} must be called to install it.
	 */
	public SegmentWriter(final File target, final Stream stream, final int level, final int deflateLevel) throws IOException {
		this(target, stream, level, deflateLevel, 16384);
	}

	public SegmentWriter(final File target, final Stream stream, final int level, final int deflateLevel, final int blockRows) throws IOException {
		this.target = target;
		this.tmp = new File(target.getPath() + ".tmp");
		this.stream = stream;
		this.level = level;
		this.deflateLevel = deflateLevel;
		this.blockRows = blockRows;
		cols = new ArrayList<Col>(stream.stored);
		final int k = cols.size();
		lv = new long[k][];
		lp = new boolean[k][];
		sv = new int[k][];
		tv = new String[k][];
		mv = new Object[k][];
		segMin = new long[k];
		segMax = new long[k];
		segNulls = new long[k];
		for (int x = 0; x < k; x++) {
			final Col c = cols.get(x);
			segMin[x] = Long.MAX_VALUE;
			segMax[x] = Long.MIN_VALUE;
			// 'L' columns keep values plus presence flags, 'S' columns keep dictionary ids, 'T'
			// columns keep text, and any other type is a string map whose keys share a
			// case-sensitive dictionary.
			if (c.type == 'L') {
				lv[x] = new long[blockRows];
				lp[x] = new boolean[blockRows];
			} else if (c.type == 'S') {
				sv[x] = new int[blockRows];
				dicts.put(c, new Dict(c.caseless));
			} else if (c.type == 'T') {
				tv[x] = new String[blockRows];
				if (c.needle)
					needleCount.put(c, new Hll());
			} else {
				mv[x] = new Object[blockRows];
				dicts.put(c, new Dict(false));
			}
		}
		target.getParentFile().mkdirs();
		raf = new RandomAccessFile(tmp, "rw");
		raf.setLength(0);
		// Header: magic in bytes 0-3, 1 in byte 5, the stream code in byte 7, the level in byte 8,
		// all other bytes zero; the casts keep only the low 8 bits.
		final byte[] h = new byte[16];
		System.arraycopy(Seg.MAGIC, 0, h, 0, 4);
		h[5] = 1;
		h[7] = (byte) stream.code;
		h[8] = (byte) level;
		raf.write(h);
	}

	/**
	 * Advisory limit the caller must check, since add never refuses a row: 4194304 rows, or any
	 * dictionary reaching one million entries.
	 */
	public boolean full() {
		if (rows >= 4194304L)
			return true;
		for (final Dict d : dicts.values())
			if (d.values.size() >= 1000000)
				return true;
		return false;
	}

	public long rows() {
		return rows;
	}

	/** Append one row. */
	public void add(final RowValues r) throws IOException {
		// TS and ID are read with getLong without a null check and feed the segment-wide ranges
		// written to the footer.
		final long ts = r.getLong(Schema.TS);
		final long id = r.getLong(Schema.ID);
		minTs = Math.min(minTs, ts);
		maxTs = Math.max(maxTs, ts);
		minId = Math.min(minId, id);
		maxId = Math.max(maxId, id);
		for (int x = 0; x < cols.size(); x++) {
			final Col c = cols.get(x);
			if (c.type == 'L') {
				final boolean present = !r.isNull(c);
				lp[x][n] = present;
				lv[x][n] = present ? r.getLong(c) : 0;
			} else if (c.type == 'S')
				sv[x][n] = dicts.get(c).id(r.getString(c));
			else if (c.type == 'T') {
				final String s = r.getString(c);
				tv[x][n] = (s == null || s.isEmpty()) ? null : s;
			} else {
				final java.util.Map<String,String> m = r.getMap(c);
				mv[x][n] = (m == null || m.isEmpty()) ? null : new LinkedHashMap<String, String>(m);
			}
		}
		n++;
		rows++;
		// A block is encoded and written as soon as it fills; finish flushes the final partial
		// block.
		if (n == blockRows)
			flushBlock();
	}

	void flushBlock() throws IOException {
		if (n == 0)
			return;
		final BlockMeta bm = new BlockMeta();
		final int k = cols.size();
		bm.rows = n;
		bm.chunkOff = new long[k];
		bm.chunkLen = new long[k];
		bm.min = new long[k];
		bm.max = new long[k];
		bm.nulls = new long[k];
		bm.ids = new int[k][];
		bm.bloomOff = new long[k];
		bm.bloomLen = new long[k];
		out.reset();
		// Chunks are laid out in column order from base, so with pos 16 and a first chunk of 40
		// bytes the second chunk's offset is 56.
		final long base = pos;
		// timestamp and id ranges of this block
		final int tsCol = cols.indexOf(Schema.TS), idCol = cols.indexOf(Schema.ID);
		bm.minTs = Long.MAX_VALUE;
		bm.maxTs = Long.MIN_VALUE;
		bm.minId = Long.MAX_VALUE;
		bm.maxId = Long.MIN_VALUE;
		for (int r = 0; r < n; r++) {
			bm.minTs = Math.min(bm.minTs, lv[tsCol][r]);
			bm.maxTs = Math.max(bm.maxTs, lv[tsCol][r]);
			bm.minId = Math.min(bm.minId, lv[idCol][r]);
			bm.maxId = Math.max(bm.maxId, lv[idCol][r]);
		}
		for (int x = 0; x < k; x++) {
			final Col c = cols.get(x);
			final int start = out.len;
			raw.reset();
			if (c.type == 'L')
				encodeLong(x, c, bm);
			else if (c.type == 'S')
				encodeDict(x, bm);
			else if (c.type == 'T')
				encodeText(x, c, bm);
			else
				encodeMap(x, c);
			bm.chunkOff[x] = base + start;
			bm.chunkLen[x] = out.len - start;
		}
		raf.seek(pos);
		raf.write(out.b, 0, out.len);
		pos += out.len;
		blocks.add(bm);
		n = 0;
	}

	/**
	 * Encoding 7 marks an all-null chunk with an empty body. Otherwise flag 2 prefixes a presence
	 * bitmap, and only present values follow.
	 */
	void encodeLong(final int x, final Col c, final BlockMeta bm) {
		final long[] v = lv[x];
		final boolean[] p = lp[x];
		int present = 0;
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (int r = 0; r < n; r++)
			if (p[r]) {
				present++;
				min = Math.min(min, v[r]);
				max = Math.max(max, v[r]);
			}
		bm.nulls[x] = n - present;
		segNulls[x] += n - present;
		if (present == 0) {
			bm.min[x] = bm.max[x] = 0;
			Seg.chunk(7, 0, raw, 0, out, def);
			return;
		}
		bm.min[x] = min;
		bm.max[x] = max;
		segMin[x] = Math.min(segMin[x], min);
		segMax[x] = Math.max(segMax[x], max);
		int flags = 0, enc;
		if (present < n) {
			flags |= 2;
			bitmap(p);
		}
		// Encoding 0 stores a constant once, encoding 1 stores zigzag deltas (100, 103, 101
		// becomes 100, 3, -2), and encoding 2 stores each value in zigzag form.
		if (min == max) {
			enc = 0;
			raw.zvarint(min);
		} else if (Seg.delta(c)) {
			enc = 1;
			long prev = 0;
			boolean first = true;
			for (int r = 0; r < n; r++)
				if (p[r]) {
					raw.zvarint(first ? v[r] : v[r] - prev);
					prev = v[r];
					first = false;
				}
		} else {
			enc = 2;
			for (int r = 0; r < n; r++)
				if (p[r])
					raw.zvarint(v[r]);
		}
		Seg.chunk(enc, flags, raw, deflateLevel, out, def);
	}

	/**
	 * Bits are set least significant first, so for n = 10 there are 2 bytes and row 9 sets bit 1
	 * of the second byte. The bytes are zeroed first because raw may hold stale data.
	 */
	void bitmap(final boolean[] p) {
		final int bytes = (n + 7) >>> 3;
		raw.ensure(bytes);
		for (int i = 0; i < bytes; i++)
			raw.b[raw.len + i] = 0;
		for (int r = 0; r < n; r++)
			if (p[r])
				raw.b[raw.len + (r >>> 3)] |= 1 << (r & 7);
		raw.len += bytes;
	}

	void encodeDict(final int x, final BlockMeta bm) {
		final int[] v = sv[x];
		final HashSet<Integer> seen = new HashSet<Integer>();
		boolean same = true;
		for (int r = 0; r < n; r++) {
			if (v[r] != v[0])
				same = false;
			// Adding only while the size is at most 64 caps the set at 65 entries, so any block
			// with more than 64 distinct ids records no id list and the footer writes a count of
			// 0.
			if (seen.size() <= 64)
				seen.add(v[r]);
		}
		if (seen.size() <= 64) {
			final int[] ids = new int[seen.size()];
			int i = 0;
			for (final Integer id : seen)
				ids[i++] = id;
			Arrays.sort(ids);
			bm.ids[x] = ids;
		}
		// A block with one repeated id is stored once with encoding 4, uncompressed; otherwise
		// every row's id is written with encoding 3.
		if (same) {
			raw.varint(v[0]);
			Seg.chunk(4, 0, raw, 0, out, def);
		} else {
			for (int r = 0; r < n; r++)
				raw.varint(v[r]);
			Seg.chunk(3, 0, raw, deflateLevel, out, def);
		}
	}

	void encodeText(final int x, final Col c, final BlockMeta bm) {
		final String[] v = tv[x];
		int present = 0;
		for (int r = 0; r < n; r++)
			if (v[r] != null)
				present++;
		// Bloom keys come from lowercased text, with DIR columns treated specially by Bloom.keys.
		// A filter is built even when the block has no text. bloomOff gets -(index+1), so the
		// third bloom stores -3 and finish maps it to bloomPos[2].
		if (c.needle) {
			final HashSet<String> keys = new HashSet<String>();
			for (int r = 0; r < n; r++)
				if (v[r] != null)
					Bloom.keys(v[r].toLowerCase(Locale.ROOT), c == Schema.DIR, keys);
			final Hll h = needleCount.get(c);
			for (final String s : keys)
				h.add(s);
			final Bloom b = new Bloom(keys.size(), 8);
			for (final String s : keys)
				b.add(s);
			final Buf bb = new Buf(b.byteSize() + 8);
			b.write(bb);
			blockBlooms.add(bb.toBytes());
			bm.bloomLen[x] = bb.len;
			bm.bloomOff[x] = -blockBlooms.size();
		}
		if (present == 0) {
			Seg.chunk(7, 0, raw, 0, out, def);
			return;
		}
		int flags = 0;
		if (present < n) {
			flags |= 2;
			final boolean[] p = new boolean[n];
			for (int r = 0; r < n; r++)
				p[r] = v[r] != null;
			bitmap(p);
		}
		for (int r = 0; r < n; r++)
			if (v[r] != null)
				raw.string(v[r]);
		Seg.chunk(5, flags, raw, deflateLevel, out, def);
	}

	/**
	 * No presence bitmap is used: a null row writes count 0. Since add turns empty maps into null,
	 * 0 covers both. Keys go through the dictionary and values are written inline.
	 */
	void encodeMap(final int x, final Col c) {
		final Object[] v = mv[x];
		boolean any = false;
		for (int r = 0; r < n; r++)
			if (v[r] != null)
				any = true;
		if (!any) {
			Seg.chunk(7, 0, raw, 0, out, def);
			return;
		}
		final Dict d = dicts.get(c);
		for (int r = 0; r < n; r++) {
			final java.util.Map<String,String> m = (java.util.Map<String,String>) v[r];
			if (m == null)
				raw.varint(0);
			else {
				raw.varint(m.size());
				for (final Map.Entry<String, String> en : m.entrySet()) {
					raw.varint(d.id(en.getKey()));
					raw.string(en.getValue());
				}
			}
		}
		Seg.chunk(6, 0, raw, deflateLevel, out, def);
	}

	public long finish() throws IOException {
		try {
			flushBlock();
			final int k = cols.size();
			final long[] dictOff = new long[k], dictLen = new long[k], segBloomOff = new long[k], segBloomLen = new long[k];
			for (int x = 0; x < k; x++) {
				final Dict d = dicts.get(cols.get(x));
				if (d == null)
					continue;
				raw.reset();
				raw.varint(d.values.size());
				for (final String s : d.values)
					raw.string(s);
				out.reset();
				// Dictionary chunks use type 32 and are compressed at level 1 or higher even when
				// deflateLevel is 0.
				Seg.chunk(32, 0, raw, Math.max(1, deflateLevel), out, def);
				dictOff[x] = pos;
				dictLen[x] = out.len;
				raf.seek(pos);
				raf.write(out.b, 0, out.len);
				pos += out.len;
			}
			final long[] bloomPos = new long[blockBlooms.size()];
			for (int i = 0; i < blockBlooms.size(); i++) {
				final byte[] b = blockBlooms.get(i);
				bloomPos[i] = pos;
				raf.seek(pos);
				raf.write(b);
				pos += b.length;
			}
			// Resolves the negative placeholders into real offsets now that every block bloom has
			// been written.
			for (final BlockMeta bm : blocks)
				for (int x = 0; x < k; x++)
					if (bm.bloomOff[x] < 0)
						bm.bloomOff[x] = bloomPos[(int) (-bm.bloomOff[x] - 1)];
			for (int x = 0; x < k; x++) {
				final Col c = cols.get(x);
				if (c.type == 'T' && c.needle) {
					// Sized from the HLL estimate, with at least 1, and built with 10 where block
					// blooms use 8. It is filled by re-reading the text chunks already on disk, so
					// the blocks must be written before this runs.
					final long distinct = Math.max(1L, needleCount.get(c).estimate());
					final Bloom b = new Bloom(distinct, 10);
					fillSegmentBloom(x, c, b);
					final Buf bb = new Buf(b.byteSize() + 8);
					b.write(bb);
					segBloomOff[x] = pos;
					segBloomLen[x] = bb.len;
					raf.seek(pos);
					raf.write(bb.b, 0, bb.len);
					pos += bb.len;
				}
			}
			final Buf f = new Buf(4096 + blocks.size() * k * 12);
			f.varint(1L);
			f.varint(stream.code);
			f.varint(level);
			f.varint(rows);
			// An empty segment writes 0 instead of the untouched MAX/MIN sentinels.
			f.zvarint(rows == 0 ? 0 : minTs);
			f.zvarint(rows == 0 ? 0 : maxTs);
			f.zvarint(rows == 0 ? 0 : minId);
			f.zvarint(rows == 0 ? 0 : maxId);
			f.varint(k);
			for (int x = 0; x < k; x++) {
				final Col c = cols.get(x);
				f.varint(c.code);
				f.write(c.type);
				f.varint(dictOff[x]);
				f.varint(dictLen[x]);
				f.varint(segBloomOff[x]);
				f.varint(segBloomLen[x]);
				if (c.type == 'L') {
					// segMin still at MAX_VALUE means the column had no present value in any
					// block.
					final boolean any = segMin[x] != Long.MAX_VALUE;
					f.zvarint(any ? segMin[x] : 0);
					f.zvarint(any ? segMax[x] : 0);
					f.varint(segNulls[x]);
				}
			}
			f.varint(blocks.size());
			for (final BlockMeta bm : blocks) {
				f.varint(bm.rows);
				f.zvarint(bm.minTs);
				f.zvarint(bm.maxTs);
				f.zvarint(bm.minId);
				f.zvarint(bm.maxId);
				for (int x = 0; x < k; x++) {
					final Col c = cols.get(x);
					f.varint(bm.chunkOff[x]);
					f.varint(bm.chunkLen[x]);
					if (c.type == 'L') {
						f.zvarint(bm.min[x]);
						f.zvarint(bm.max[x]);
						f.varint(bm.nulls[x]);
					} else if (c.type == 'S') {
						final int[] ids = bm.ids[x];
						if (ids == null)
							f.varint(0);
						else {
							f.varint(ids.length);
							for (final int id : ids)
								f.varint(id);
						}
					} else if (c.type == 'T' && c.needle) {
						f.varint(bm.bloomOff[x]);
						f.varint(bm.bloomLen[x]);
					}
				}
			}
			final long footerOff = pos;
			raf.seek(pos);
			raf.write(f.b, 0, f.len);
			pos += f.len;
			// Fixed trailer: footer offset, footer length, CRC of the footer bytes, and the magic,
			// so a reader can find the footer from the end of the file.
			final Buf t = new Buf(20);
			t.writeLong(footerOff);
			t.writeInt(f.len);
			t.writeInt(Codec.crc(f.b, 0, f.len));
			t.write(Seg.MAGIC);
			raf.write(t.b, 0, t.len);
			pos += t.len;
			// Syncs before closing and replacing, so the target only ever points at fully written
			// data.
			raf.getFD().sync();
			raf.close();
			Codec.replace(tmp, target);
			// Returns the total file length.
			return pos;
		} finally {
			def.end();
			try {
				raf.close();
			} catch (final IOException ignored) {
			}
			tmp.delete();
		}
	}

	/**
	 * Discards the segment: the target is never touched and the temporary file is removed.
	 */
	public void abort() {
		def.end();
		try {
			raf.close();
		} catch (final IOException ignored) {
		}
		tmp.delete();
	}
	/**
	 * Decodes each block's chunk for column x with SegmentReader.decodeText and adds the same
	 * lowercased keys the block blooms used.
	 */
	void fillSegmentBloom(final int x, final Col c, final Bloom b) throws IOException {
		final Inflater inf = new Inflater();
		try {
			for (final BlockMeta bm : blocks) {
				final byte[] buf = new byte[(int) bm.chunkLen[x]];
				Codec.readFully(raf, bm.chunkOff[x], buf, 0, buf.length);
				final Seg.Chunk ch = Seg.readChunk(buf, 0, buf.length, inf);
				final String[] v = SegmentReader.decodeText(ch, bm.rows);
				final HashSet<String> keys = new HashSet<String>();
				for (final String s : v)
					if (s != null)
						Bloom.keys(s.toLowerCase(Locale.ROOT), c == Schema.DIR, keys);
				for (final String s : keys)
					b.add(s);
			}
		} finally {
			inf.end();
		}
	}
}
