package com.branevik.utils.activity;

/**
 * Health snapshot of the store: ingest counters, disk, memory, per-node watermarks and the
 * list of current problems.
 */
public final class StoreHealth {

	public boolean running;
	public String backend;
	public int node;
	public int queued;
	public long written;
	public long dropped;
	/** Cumulative drops, by reason. */
	public java.util.Map<String, Long> dropReasons = new java.util.LinkedHashMap<String, Long>();
	public long lastFlush;
	public long lastSeal;
	public long watermark;
	public long journalBytes;
	public int journalFiles;
	public long memRows;
	public long diskFree;
	/** Per stream: two size values, both summed by totalBytes(). */
	public java.util.Map<String, Object[]> streams = new java.util.LinkedHashMap<String, Object[]>();
	public int runningQueries;
	public long sqlBehind;
	public long sqlOldestUnshipped;
	public String sqlError = "";
	/** Most recent background-work failure. */
	public String lastError = "";
	public long lastErrorTime;
	public java.util.Map<Integer, Long> nodes = new java.util.LinkedHashMap<Integer, Long>();
	public java.util.List<String> problems = new java.util.ArrayList<String>();

	/**
	 * Each streams entry must hold Long values at index 0 and 1, otherwise this throws. Example:
	 * entries [100, 20] and [5, 0] with journalBytes 10 give 135.
	 */
	public long totalBytes() {
		long n = 0;
		for (Object[] s : streams.values())
			n += (Long) s[0] + (Long) s[1];
		return n + journalBytes;
	}
}
