/*
 * Keeps one process-wide memory budget over loaded item blocks, holding each block's cost in an
 * access-ordered map whose iteration starts at the least recently used. total sums those costs.
 * When a load pushes total over the limit, victims are picked under the class lock and written out
 * after it is released. The limit and cost factor come from system properties, are cached, and are
 * reread only after reset().
 */
package com.branevik.job.items;

import com.branevik.client.Common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class ItemBudget {
	/**
	 * The third argument selects access order, so get() moves an entry to the end.
	 */
	static final LinkedHashMap lru = new LinkedHashMap(1024, (float) 0.75, true);
	static long total = 0;
	static long limit = -1;
	static int factor = -1;
	static final int FLOOR = 16;
	public static long evictions = 0;
	static long limit() {
		if (limit < 0) {
			int percent = 25;
			try {
				percent = Integer.parseInt(System.getProperty("crushmft.qualalor.item_memory_percent", "25").trim());
			} catch (Exception e) {
			}
			if (percent < 1) percent = 1;
			if (percent > 90) percent = 90;
			// For example, a 4,000,000,000-byte maximum heap at 25 percent gives 1,000,000,000; a
			// fixed byte property overrides this.
			long l = (Runtime.getRuntime().maxMemory() / 100) * percent;
			String fixed = System.getProperty("crushmft.qualalor.item_memory_bytes", "");
			if (!fixed.equals("")) l = Long.parseLong(fixed);
			limit = l;
		}
		return limit;
	}
	static int factor() {
		if (factor < 0) factor = Integer.parseInt(System.getProperty("crushmft.qualalor.item_memory_factor", "6"));
		return factor;
	}
	static synchronized void reset() {
		limit = -1;
		factor = -1;
	}
	static volatile long clock = 0;
	static void touch(ItemBlock b) {
		synchronized (ItemBudget.class) {
			clock++;
			b.touched = clock;
			lru.get(b);
		}
	}
	static void loaded(ItemBlock b) {
		ArrayList stale = null;
		synchronized (ItemBudget.class) {
			clock++;
			b.touched = clock;
			if (!b.budgeted) {
				b.budgeted = true;
				long c = b.cost();
				lru.put(b, c);
				total += c;
				b.space.loaded.incrementAndGet();
			} else lru.get(b);
			if (total > limit()) stale = pickLocked(b);
		}
		if (stale != null) evict(stale);
	}
	static ArrayList pickLocked(ItemBlock keep) {
		ArrayList stale = new ArrayList();
		// Eviction trims to nine tenths of the limit, e.g. limit 1,000,000 gives target 900,000.
		long target = limit() - (limit() / 10);
		Iterator i = lru.entrySet().iterator();
		while (total > target && i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			ItemBlock b = (ItemBlock) e.getKey();
			// The block just loaded is never chosen, even if it is the oldest.
			if (b == keep) continue;
			// each space keeps at least FLOOR blocks loaded
			if (b.space.loaded.get() <= FLOOR) continue;
			i.remove();
			total -= ((Long) e.getValue()).longValue();
			// Clearing budgeted makes a later load register the block again at its current cost.
			b.budgeted = false;
			b.space.loaded.decrementAndGet();
			stale.add(b);
		}
		return stale;
	}
	static void evict(ArrayList stale) {
		for (int i = 0; i < stale.size(); i++) {
			ItemBlock b = (ItemBlock) stale.get(i);
			try {
				b.evict();
				synchronized (ItemBudget.class) {
					evictions++;
				}
			} catch (Exception e) {
				Common.log("SERVER", 0, "Job item block could not be written: " + e);
				// A block that could not be written stays loaded, so it is registered again, which
				// may pick further victims.
				loaded(b);
			}
		}
	}
	static void forget(ItemBlock b) {
		synchronized (ItemBudget.class) {
			Long c = (Long) lru.remove(b);
			if (c != null) {
				total -= c.longValue();
				b.budgeted = false;
				b.space.loaded.decrementAndGet();
			}
		}
	}
	static void drop(ItemSpace sp) {
		synchronized (ItemBudget.class) {
			Iterator i = lru.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry e = (Map.Entry) i.next();
				ItemBlock b = (ItemBlock) e.getKey();
				if (b.space != sp) continue;
				i.remove();
				total -= ((Long) e.getValue()).longValue();
				b.budgeted = false;
				// Items are discarded here without being stored.
				b.items = null;
				b.stored_refs = null;
			}
			sp.loaded.set(0);
		}
	}
	public static synchronized long total() {
		return total;
	}
	public static synchronized int blocks() {
		return lru.size();
	}
}
