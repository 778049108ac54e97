package branevik.api;

import java.util.Iterator;

/**
 * Per-key request counters, kept in memory and reset on the minute. A take
 * more than two minutes after the last sweep drops the stale counters.
 */
public class ApiLimits {

	static final java.util.concurrent.ConcurrentHashMap<String, long[]> counters = new java.util.concurrent.ConcurrentHashMap<String, long[]>();
	static volatile long last_sweep = 0;

	/** Counts one request against the key's rate. Returns 0 when it passes, the
	 *  whole seconds until the minute rolls over when it is over the limit. */
	public static int take(String key, int per_minute) {
		return take(key, per_minute, System.currentTimeMillis());
	}

	static int take(String key, int per_minute, long now) {
		if (per_minute <= 0) return 0;
		long minute = now / 60000;
		long[] c = counters.get(key);
		if (c == null) {
			c = new long[] { minute, 0 };
			// If another thread inserted first, its array is used, so both requests count against
			// one counter.
			Object prior = counters.putIfAbsent(key, c);
			if (prior != null) c = (long[])prior;
		}
		int wait = 0;
		synchronized (c) {
			if (c[0] != minute) {
				c[0] = minute;
				c[1] = 0;
			}
			c[1]++;
			// For example, at now = 125,000 ms, 125 % 60 = 5, so the wait is 55; at second 59 it
			// is 1.
			if (c[1] > per_minute) {
				// Reset on the minute; whole seconds left, and never less than one.
				wait = (int)(60 - (now / 1000) % 60);
			}
		}
		if (now - last_sweep > 120000) {
			sweep(minute, now);
		}
		return wait;
	}

	/** Drops the counters whose minute is older than the previous minute. */
	static void sweep(long minute, long now) {
		last_sweep = now;
		Iterator<java.util.Map.Entry<String, long[]>> i = counters.entrySet().iterator();
		while (i.hasNext()) {
			java.util.Map.Entry<String, long[]> e = i.next();
			long[] c = e.getValue();
			// Keeps the current and the previous minute.
			if (c[0] < minute - 1) i.remove();
		}
	}
}
