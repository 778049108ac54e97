package com.branevik.utils.activity;

import java.io.File;
import java.util.function.LongSupplier;

/** All the tunables of the store, with their defaults. A plain struct. */
public final class StoreConfig implements Cloneable {

	/** Root directory of the store. */
	public File root;
	/** This node's id. Each node writes its own node-<id> subtree. */
	public int node = 0;

	/** file | sql — the primary store. */
	public static final String FILE = "file";
	public static final String SQL = "sql";
	/** both at once: counts as a file backend and as an SQL backend. */
	public static final String MIRROR = "mirror";
	public String backend = FILE;

	public int queueMax = 200_000;
	public int flushSeconds = 300;
	public int flushRows = 100_000;
	/** The durability policy. */
	public String sync = "second";

	/** Event rows are kept this many days. */
	public int detailDays = 1095;
	/** Per-stream overrides of detailDays — empty = detailDays for every stream. */
	public java.util.Map<String, Integer> detailDaysByStream = new java.util.LinkedHashMap<String, Integer>();
	/** Rollup rows are kept this many days. */
	public int rollupDays = 3650;

	/** Max concurrent queries; 0 = auto (cores/2, between 1 and 4). */
	public int queryThreads = 0;
	public int queryTimeoutSeconds = 120;
	/** Cap on group-by cardinality. */
	public long maxGroups = 1_000_000;

	public java.util.List<String> internalNets = new java.util.ArrayList<>();

	public boolean readOtherNodes = true;

	public ActivityLog log = ActivityLog.STDERR;
	public LongSupplier clock = System::currentTimeMillis;

	// ============ SQL backend ============
	public String sqlType = "";
	public String sqlUrl = "";
	public String sqlDriver = "";
	public String sqlDriverFile = "";
	public String sqlUser = "";
	public String sqlPass = "";
	public boolean sqlManageSchema = true;

	/** Cap on the unshipped local journal, in MB. */
	public long sqlJournalMaxMb = 4096;

	public StoreConfig() {}

	public StoreConfig(File root) {
		this.root = root;
	}

	/** Per-stream override or the default. */
	public int detailDays(String stream) {
		// An override of 0 is returned as is; only a missing entry falls back to detailDays.
		Integer d = detailDaysByStream.get(stream);
		return d == null ? detailDays : d.intValue();
	}

	/**
	 * For node 3 this is <root>/node-3. With root unset, the result is the relative path node-3.
	 */
	public File nodeDir() {
		return new File(root, "node-" + node);
	}

	/**
	 * Any value other than exactly "sql" selects the file backend, including "mirror", an empty
	 * string, or "SQL" in another case.
	 */
	public boolean fileBackend() {
		return !SQL.equals(backend);
	}

	/**
	 * True only for exactly "sql" or "mirror", so mirror counts as both a file and an SQL backend.
	 */
	public boolean sqlBackend() {
		return SQL.equals(backend) || MIRROR.equals(backend);
	}

	/**
	 * Zero or negative means auto. For example, 16 cores give min(4, 8) = 4, 6 cores give 3, and 1
	 * core gives 0, which is raised to 1.
	 */
	public int queryThreadCount() {
		if (queryThreads > 0)
			return queryThreads;
		return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
	}

	/** Copy with its own override map and network list. */
	@Override
	public StoreConfig clone() {
		try {
			StoreConfig c = (StoreConfig) super.clone();
			c.detailDaysByStream = new java.util.LinkedHashMap<String, Integer>(detailDaysByStream);
			c.internalNets = new java.util.ArrayList<String>(internalNets);
			return c;
		} catch (CloneNotSupportedException e) {
			// Not reached in practice, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
