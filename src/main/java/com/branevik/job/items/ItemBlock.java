/*
 * Keeps a fixed number of items either in memory or as one sealed record in its space's storage,
 * located by seg, off and len. items() loads lazily: it reads the record, opens it with the space
 * key, decodes it and then reports the load or access to ItemBudget. store() writes a new record
 * only when the contents changed, and evict() stores before dropping the array. A negative seg
 * means nothing was written yet.
 */
package com.branevik.job.items;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;

final class ItemBlock {
	final ItemSpace space;
	Object[] items;
	final int count;
	int seg = -1;
	long off = 0;
	int len = 0;
	long seq = 0;
	int raw_len = 0;
	long stored_hash = 0;
	Object[][] stored_refs = null;
	long files = 0, bytes = 0;
	boolean budgeted = false;
	ItemList owner = null;
	volatile boolean shared = false;
	volatile long touched = 0;
	ItemBlock(ItemSpace space, Object[] items, int count) {
		this.space = space;
		this.items = items;
		this.count = count;
	}
	/**
	 * Storing first makes the copied location match the current contents; the copy starts unloaded
	 * and decodes its own array on first access.
	 */
	ItemBlock twin() throws IOException {
		synchronized (this) {
			store();
			ItemBlock b = new ItemBlock(space, null, count);
			b.seg = seg;
			b.off = off;
			b.len = len;
			b.seq = seq;
			b.raw_len = raw_len;
			b.stored_hash = stored_hash;
			b.files = files;
			b.bytes = bytes;
			return b;
		}
	}
	Object[] items() {
		space.check();
		boolean load = false;
		Object[] r = null;
		synchronized (this) {
			r = items;
			if (r == null) {
				try {
					byte[] sealed = space.read(seg, off, len);
					ItemCodec.Opened o = ItemCodec.open(sealed, 0, sealed.length, space.key);
					boolean[] refs = new boolean[o.count];
					r = ItemCodec.decode(o.payload, o.raw_len, o.count, refs);
					if (r.length != count)
						throw new IOException("Item block holds " + r.length + " items, expected " + count);
					// This snapshot lets store() detect unchanged contents without encoding them
					// again.
					stored_refs = ItemCodec.refs(r, count, refs);
				} catch (IOException io) {
					throw new ItemListException("Reading the job's item list failed (" + space.folder + "): " + io.getMessage(), io);
				}
				items = r;
				load = true;
			}
		}
		// ItemBudget is called outside this block's lock because loading may evict other blocks. A
		// touch is forwarded only after more than 32 ticks, e.g. touched 100 and clock 140
		// forwards, clock 120 skips.
		if (load) ItemBudget.loaded(this);
		else if (ItemBudget.clock - touched > 32) ItemBudget.touch(this);
		return r;
	}
	void store() throws IOException {
		synchronized (this) {
			if (items == null) return;
			if (seg >= 0 && ItemCodec.same(items, count, stored_refs)) return;
			Object[][] refs = new Object[count][];
			ItemCodec.Raw raw = ItemCodec.encode(items, count, refs);
			// Equal hash and raw length after encoding count as unchanged, so only the snapshot is
			// refreshed and nothing is written.
			if (seg >= 0 && raw.hash == stored_hash && raw.length == raw_len) {
				stored_refs = refs;
				return;
			}
			// Each write takes the space's next sequence number, and all location fields are
			// replaced together.
			long s = space.seq.incrementAndGet();
			byte[] sealed = ItemCodec.seal(raw, space.key, space.epoch, s);
			long[] where = space.write(sealed);
			seg = (int) where[0];
			off = where[1];
			len = sealed.length;
			seq = s;
			raw_len = raw.length;
			stored_hash = raw.hash;
			files = raw.files;
			bytes = raw.bytes;
			stored_refs = refs;
		}
	}
	void evict() throws IOException {
		synchronized (this) {
			if (items == null) return;
			store();
			items = null;
			stored_refs = null;
		}
	}
	boolean isLoaded() {
		return items != null;
	}
	long cost() {
		// For example, raw_len 1000 with factor 6 costs 6000; a never-stored block of 10 items
		// costs 30720.
		return raw_len > 0 ? raw_len * (long) ItemBudget.factor() : count * 3072L;
	}
	long[] totals() {
		synchronized (this) {
			// Unloaded blocks answer from the totals recorded at their last store, without
			// loading.
			if (items == null) return new long[] {files, bytes};
		}
		Object[] it = items();
		long f = 0, b = 0;
		for (int i = 0; i < count; i++) {
			if (!(it[i] instanceof Properties)) continue;
			Properties p = (Properties) it[i];
			// A missing type counts as a file; the size falls back from the_file_size to size, and
			// unparsable values add nothing.
			if (p.getProperty("type", "FILE").equalsIgnoreCase("DIR")) continue;
			f++;
			try {
				b += Long.parseLong(p.getProperty("the_file_size", p.getProperty("size", "0")));
			} catch (Exception e) {
			}
		}
		return new long[] {f, b};
	}
	void segments(HashSet s) {
		if (seg >= 0) s.add(seg);
	}
}
