package com.branevik.utils.activity.file;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** the hot window, in memory per stream, oldest first. rows up to a cut id can be taken out and removed,
 * and readers work on an immutable snapshot so they never block writers */
public final class MemTable {
	/** indexed by the stream code */
	final ArrayList<ActivityEvent>[] byStream = new ArrayList[256];
	int size = 0;
	long maxId = 0;

	public MemTable() {
	}

	public synchronized void add(List<ActivityEvent> events) {
		for (ActivityEvent e : events) {
			ArrayList<ActivityEvent> l = byStream[e.stream.code];
			if (l == null) {
				l = new ArrayList<>();
				byStream[e.stream.code] = l;
			}
			l.add(e);
			size++;
			maxId = Math.max(maxId, e.id);
		}
	}

	public synchronized int size() {
		return size;
	}

	public synchronized long maxId() {
		return maxId;
	}

	/** rows up to and including cut, for the given stream, oldest first */
	public synchronized List<ActivityEvent> upTo(Stream st, long cut) {
		ArrayList<ActivityEvent> l = byStream[st.code];
		if (l == null) {
			return Collections.emptyList();
		}
		int end = l.size();
		// Trims from the tail. This assumes each list is in ascending id order, which holds only
		// if add receives ids in order.
		while (end > 0 && l.get(end - 1).id > cut) {
			end--;
		}
		// A copy, so a later removeUpTo does not change what the caller holds.
		return new ArrayList<>(l.subList(0, end));
	}

	public synchronized void removeUpTo(long cut) {
		for (int x = 0; x < byStream.length; x++) {
			ArrayList<ActivityEvent> l = byStream[x];
			if (l == null) {
				continue;
			}
			int k = 0;
			// Removed rows form a prefix of each list, so the scan stops at the first id above
			// cut.
			while (k < l.size() && l.get(k).id <= cut) {
				k++;
			}
			if (k > 0) {
				l.subList(0, k).clear();
				// maxId is not lowered here; it stays the highest id ever added.
				size -= k;
			}
		}
	}

	/** one copy of the current memtable contents for a scan to run against while writes carry on */
	public synchronized Snapshot snapshot() {
		Snapshot s = new Snapshot();
		for (int x = 0; x < byStream.length; x++) {
			// Empty lists stay null; events() returns an empty list for them.
			if (byStream[x] != null && !byStream[x].isEmpty()) {
				s.byStream[x] = Collections.unmodifiableList(new ArrayList<>(byStream[x]));
			}
		}
		return s;
	}

	/** events grouped per stream code, for reading */
	public static final class Snapshot {
		final List<ActivityEvent>[] byStream = new List[256];

		public List<ActivityEvent> events(Stream st) {
			List<ActivityEvent> l = byStream[st.code];
			return l == null ? Collections.emptyList() : l;
		}

		public static Snapshot of(List<ActivityEvent> events) {
			Snapshot s = new Snapshot();
			for (ActivityEvent e : events) {
				if (s.byStream[e.stream.code] == null) {
					s.byStream[e.stream.code] = new ArrayList<>();
				}
				// Lists built here are not wrapped as unmodifiable, unlike those from snapshot().
				s.byStream[e.stream.code].add(e);
			}
			return s;
		}
	}
}
