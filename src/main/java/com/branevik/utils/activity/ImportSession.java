package com.branevik.utils.activity;

import com.branevik.utils.activity.file.DayKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bulk-import session: {@link #add(ActivityEvent)} buffers events per stream and day;
 * days are written when the caller commits them.
 *
 * <p>Imported events get an id from {@link ActivityStore#importId} built from the timestamp
 * and a per-timestamp sequence number within the stream and day.
 */
public final class ImportSession {

    final ActivityStore store;
    final Map<String, List<ActivityEvent>> buffered = new LinkedHashMap<>();
    final Map<String, Map<Long, Integer>> seqs = new HashMap<>();
    long added = 0;

    ImportSession(ActivityStore store) { this.store = store; }

    /**
     * commitAll splits on the tab, so neither the stream name nor the day may contain one.
     */
    static String key(Stream st, String day) { return st.name + "\t" + day; }

    /** Buffer one event for its day. */
    public void add(ActivityEvent e) {
        String day = DayKey.of(e.ts);
        String k = key(e.stream, day);
        Map<Long, Integer> seq = seqs.computeIfAbsent(k, x -> new HashMap<>());
        // Sequence per timestamp within stream and day: the first event at a ts gets 0, the second
        // 1. seqs is never cleared, so committing a day does not restart it.
        int s = seq.merge(e.ts, 1, Integer::sum) - 1;
        e.id = ActivityStore.importId(e.ts, s);
        buffered.computeIfAbsent(k, x -> new ArrayList<>()).add(e);
        added++;
    }

    public long added() { return added; }

    /** Total events currently buffered (RAM hint). */
    public int pending() { int n = 0; for (List<ActivityEvent> l : buffered.values()) n += l.size(); return n; }

    /** Commit the buffered events of one day. */
    public void commitDay(Stream st, String day) throws IOException {
        String k = key(st, day);
        List<ActivityEvent> l = buffered.get(k);
        if (l == null || l.isEmpty()) return;
        store.files().importDay(st, day, l);
        buffered.remove(k);
    }

    /** Commit every buffered day. */
    public void commitAll() throws IOException {
        // Iterates a copy because commitDay removes entries from buffered.
        for (String k : new ArrayList<>(buffered.keySet())) {
            String[] p = k.split("\t");
            commitDay(Schema.stream(p[0]), p[1]);
        }
    }
}
