package com.branevik.as2core.store;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The records of received and sent messages: their state and attributes. Every change is a snapshot
 * line in the {@link Journal}; opening replays the journal, the last snapshot of a record winning.
 */
public final class MessageStore implements Closeable {

	public enum Direction {
		INBOUND, OUTBOUND
	}

	/** One record. `dedupeKey` finds a message received again; `attributes` never holds nulls. */
	public record Message(String uuid, Direction direction, String state, String messageId, String partnerId, String dedupeKey,
			long created, long updated, Map<String, String> attributes) {
		public Message {
			attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
		}
	}

	private final Journal journal;
	private final Map<String, Message> records = new LinkedHashMap<>();
	/** The day file that holds each record's last snapshot. */
	private final Map<String, LocalDate> day = new HashMap<>();

	private MessageStore(Journal journal) {
		this.journal = journal;
	}

	public static MessageStore open(Path dir, Journal.Options options) throws IOException {
		Files.createDirectories(dir);
		Journal j = Journal.open(dir.resolve("journal"), options);
		MessageStore s = new MessageStore(j);
		try {
			for (LocalDate d : j.days()) {
				for (String line : j.lines(d)) {
					s.replay(line, d);
				}
			}
		} catch (IOException | RuntimeException e) {
			j.close();
			throw e;
		}
		return s;
	}

	public Journal journal() {
		return journal;
	}

	public synchronized Message create(Direction direction, String state, String messageId, String partnerId, String dedupeKey,
			Map<String, String> attributes) throws IOException {
		long now = System.currentTimeMillis();
		Message m = new Message(UUID.randomUUID().toString(), direction, state, messageId, partnerId, dedupeKey, now, now,
				attributes == null ? Map.of() : attributes);
		write(m);
		return m;
	}

	public synchronized Message get(String uuid) {
		return uuid == null ? null : records.get(uuid);
	}

	/** The newest record with this dedupe key, or null. */
	public synchronized Message findByDedupeKey(String key) {
		Message found = null;
		for (Message m : records.values()) {
			if (key.equals(m.dedupeKey()) && (found == null || m.created() >= found.created())) found = m;
		}
		return found;
	}

	public List<Message> list(Predicate<Message> filter) {
		return list(filter, 0);
	}

	/** The records the filter (null: all) takes, newest first, at most `limit` (0: all). */
	public synchronized List<Message> list(Predicate<Message> filter, int limit) {
		List<Message> out = new ArrayList<>();
		for (Message m : records.values()) {
			if (filter == null || filter.test(m)) out.add(m);
		}
		out.sort((a, b) -> a.created() != b.created() ? Long.compare(b.created(), a.created()) : a.uuid().compareTo(b.uuid()));
		return limit > 0 && out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
	}

	/**
	 * Moves a record to `state` (null keeps it) and sets `attributes` (a null value removes the key).
	 * `touch` stamps the update time. An unknown uuid throws IllegalStateException.
	 */
	public synchronized Message transition(String uuid, String state, Map<String, String> attributes, boolean touch) throws IOException {
		Message m = records.get(uuid);
		if (m == null) throw new IllegalStateException("no message record " + uuid);
		Map<String, String> a = new LinkedHashMap<>(m.attributes());
		if (attributes != null) {
			attributes.forEach((k, v) -> {
				if (v == null) a.remove(k);
				else a.put(k, v);
			});
		}
		Message n = new Message(uuid, m.direction(), state == null ? m.state() : state, m.messageId(), m.partnerId(), m.dedupeKey(),
				m.created(), touch ? Math.max(System.currentTimeMillis(), m.updated() + 1) : m.updated(), a);
		write(n);
		return n;
	}

	/** Drops a record; false when there was none. */
	public synchronized boolean remove(String uuid) throws IOException {
		if (!records.containsKey(uuid)) return false;
		journal.append("R\t" + enc(uuid));
		records.remove(uuid);
		day.remove(uuid);
		return true;
	}

	/**
	 * Deletes the day files before `before` (never today's). The live records whose last snapshot is in
	 * such a file are written again first, so nothing but history is lost.
	 */
	public synchronized int pruneJournal(LocalDate before) throws IOException {
		int n = 0;
		LocalDate today = journal.today();
		for (LocalDate d : journal.days()) {
			if (!d.isBefore(before) || !d.isBefore(today)) continue;
			for (Map.Entry<String, LocalDate> e : new ArrayList<>(day.entrySet())) {
				if (!e.getValue().isAfter(d)) write(records.get(e.getKey()));
			}
			journal.delete(d);
			n++;
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		journal.close();
	}

	private void write(Message m) throws IOException {
		StringBuilder sb = new StringBuilder("S");
		for (String f : new String[] {m.uuid(), m.direction().name(), m.state(), m.messageId(), m.partnerId(), m.dedupeKey(),
				Long.toString(m.created()), Long.toString(m.updated())}) {
			sb.append('\t').append(enc(f));
		}
		m.attributes().forEach((k, v) -> sb.append('\t').append(enc(k)).append('=').append(enc(v)));
		LocalDate d = journal.today();
		journal.append(sb.toString());
		records.put(m.uuid(), m);
		day.put(m.uuid(), d);
	}

	private void replay(String line, LocalDate d) {
		String[] f = line.split("\t", -1);
		try {
			if (f[0].equals("R") && f.length == 2) {
				records.remove(dec(f[1]));
				day.remove(dec(f[1]));
				return;
			}
			if (!f[0].equals("S") || f.length < 9) return;
			Map<String, String> a = new LinkedHashMap<>();
			for (int i = 9; i < f.length; i++) {
				int eq = f[i].indexOf('=');
				a.put(dec(f[i].substring(0, eq)), dec(f[i].substring(eq + 1)));
			}
			Message m = new Message(dec(f[1]), Direction.valueOf(f[2]), dec(f[3]), dec(f[4]), dec(f[5]), dec(f[6]),
					Long.parseLong(f[7]), Long.parseLong(f[8]), a);
			records.remove(m.uuid());
			records.put(m.uuid(), m);
			day.put(m.uuid(), d);
		} catch (RuntimeException torn) {
			// a line cut short by a crash: the snapshot before it stands
		}
	}

	/** URL encoding keeps tabs and line breaks out of a field; "~" (which it encodes) stands for null. */
	private static String enc(String s) {
		return s == null ? "~" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String dec(String s) {
		return s.equals("~") ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
