package com.branevik.job.items;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What the item lists of each run hold, for the runner's beat, and the squeeze the engine asks
 * for when the runner's memory runs short: the loaded blocks are held to a quarter of their
 * budget until it lets up.
 */
public final class ItemMemory {
	static volatile boolean squeezed = false;

	private ItemMemory() {
	}

	/**
	 * Per run id: the blocks loaded, the heap they are reckoned to take, and the bytes of their
	 * segments on disk.
	 */
	public static Map<String, long[]> perRun() {
		HashMap<String, long[]> m = new HashMap<String, long[]>();
		ArrayList spaces = ItemSpace.all();
		for (int x = 0; x < spaces.size(); x++) {
			ItemSpace s = (ItemSpace) spaces.get(x);
			long disk = 0;
			File[] files = s.folder.listFiles();
			for (int xx = 0; files != null && xx < files.length; xx++) {
				if (files[xx].getName().startsWith("seg-"))
					disk += files[xx].length();
			}
			m.put(s.id, new long[] { s.loadedBlocks(), 0, disk });
		}
		synchronized (ItemBudget.class) {
			for (Iterator i = ItemBudget.lru.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				long[] it = m.get(((ItemBlock) e.getKey()).space.id);
				if (it != null)
					it[1] += ((Long) e.getValue()).longValue();
			}
		}
		return m;
	}

	public static boolean squeezed() {
		return squeezed;
	}

	/** On: the budget drops to a quarter and the blocks over it are written out now. Off: the budget is as set. */
	public static void squeeze(boolean on) {
		ArrayList stale = null;
		synchronized (ItemBudget.class) {
			squeezed = on;
			ItemBudget.limit = -1;
			long l = ItemBudget.limit();
			if (on)
				ItemBudget.limit = Math.max(1, l / 4);
			if (ItemBudget.total > ItemBudget.limit)
				stale = ItemBudget.pickLocked(null);
		}
		if (stale != null)
			ItemBudget.evict(stale);
	}
}
