package com.branevik.job.items;

/**
 * A table from text keys to whole numbers, for lists of millions of items: the keys and values
 * sit in two arrays probed in line, without an entry object per key.
 */
public class ItemKeyTable {
	String[] keys;
	long[] values;
	int size = 0;
	/**
	 * Presizing stops here; a bigger table grows as it fills.
	 */
	static final int PRESIZE_MAX = 1 << 20;

	public ItemKeyTable() {
		this(16);
	}

	/**
	 * @param expected the number of keys the table is likely to hold
	 */
	public ItemKeyTable(int expected) {
		int want = Math.max(16, Math.min(expected, PRESIZE_MAX));
		int cap = 16;
		// Kept at most three quarters full.
		while (cap < want + want / 3 + 1)
			cap <<= 1;
		keys = new String[cap];
		values = new long[cap];
	}

	int slot(String key) {
		int h = key.hashCode();
		h ^= (h >>> 16);
		int mask = keys.length - 1;
		int at = (h * 0x9E3779B1) & mask;
		while (keys[at] != null && !keys[at].equals(key))
			at = (at + 1) & mask;
		return at;
	}

	public long get(String key, long dflt) {
		if (key == null)
			return dflt;
		int at = slot(key);
		return keys[at] == null ? dflt : values[at];
	}

	public void put(String key, long value) {
		int at = slot(key);
		if (keys[at] == null) {
			keys[at] = key;
			size++;
		}
		values[at] = value;
		grow();
	}

	/**
	 * Puts the value only when the key is not in the table yet.
	 *
	 * @return true when it was put, false when the key was already there
	 */
	public boolean putIfAbsent(String key, long value) {
		int at = slot(key);
		if (keys[at] != null)
			return false;
		keys[at] = key;
		values[at] = value;
		size++;
		grow();
		return true;
	}

	public int size() {
		return size;
	}

	void grow() {
		if (size < keys.length - keys.length / 4)
			return;
		String[] old_keys = keys;
		long[] old_values = values;
		keys = new String[old_keys.length * 2];
		values = new long[old_keys.length * 2];
		for (int x = 0; x < old_keys.length; x++) {
			if (old_keys[x] == null)
				continue;
			int at = slot(old_keys[x]);
			keys[at] = old_keys[x];
			values[at] = old_values[x];
		}
	}
}
