package com.branevik.utils.activity.query;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.ActivityLog;
import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.StoreConfig;
import com.branevik.utils.activity.file.Codec;
import com.branevik.utils.activity.file.CubeDef;
import com.branevik.utils.activity.file.CubeFile;
import com.branevik.utils.activity.file.CubeRow;
import com.branevik.utils.activity.file.In;
import com.branevik.utils.activity.file.SegmentReader;
import com.branevik.utils.activity.file.SegmentWriter;
import com.branevik.utils.activity.sql.SqlSchema;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

public class EngineTest {

	static ActivityEvent upload(String user, long bytes) {
		return new ActivityEvent(Schema.FILE, System.currentTimeMillis()).set(Schema.ACTION, "upload").set(Schema.OUTCOME, "ok")
				.set(Schema.USER, user).set(Schema.NAME, "a.txt").set(Schema.DIR, "/in/").set(Schema.BYTES, bytes);
	}

	static Map<String, Long> countsByUser(ActivityStore st, String compare) throws Exception {
		Query q = Query.parse("{\"dataset\":\"activity\",\"group\":[{\"col\":\"user\"}],\"measures\":[{\"fn\":\"count\"},{\"fn\":\"sum\",\"col\":\"bytes\"}],"
				+ "\"filters\":[{\"col\":\"stream\",\"op\":\"eq\",\"value\":\"file\"}]" + compare + "}");
		QueryResult r = st.run(q);
		Map<String, Long> m = new HashMap<>();
		for (Object[] row : r.rows) m.put((String) row[0], (Long) row[1]);
		return m;
	}

	static final String BELOW_7_5 = "{\"dataset\":\"file\",\"measures\":[{\"fn\":\"count\"}],\"filters\":[{\"col\":\"bytes\",\"op\":\"lt\",\"value\":\"7.5\"}]}";

	/** Rows still in memory and rows flushed to segments are each counted once, by the user that owns them. */
	@Test
	public void fileBackendCountsFlushedAndFreshRows() throws Exception {
		File root = Files.createTempDirectory("act").toFile();
		StoreConfig cfg = new StoreConfig(root);
		cfg.log = ActivityLog.NONE;
		ActivityStore st = ActivityStore.open(cfg);
		try {
			for (int x = 0; x < 3; x++) st.offer(upload("alice", 100));
			st.offer(upload("Bob", 7));
			st.flushNow();
			st.offer(upload("alice", 100));
			st.offer(upload("bob", 7));
			long until = System.currentTimeMillis() + 5000;
			while (st.health().written < 6 && System.currentTimeMillis() < until) Thread.sleep(20);
			Map<String, Long> m = countsByUser(st, "");
			assertEquals(4L, m.get("alice"), m.toString());
			assertEquals(2L, m.get("Bob") != null ? m.get("Bob") : m.get("bob"), "a caseless column groups Bob with bob " + m);
			// a detail page with a cursor goes on where the first page stopped
			Query d = Query.parse("{\"dataset\":\"file\",\"columns\":[\"user\",\"bytes\"],\"limit\":4}");
			QueryResult p1 = st.run(d);
			assertEquals(4, p1.rows.size());
			assertFalse(p1.cursor.isEmpty());
			d.cursor = p1.cursor;
			QueryResult p2 = st.run(d);
			assertEquals(2, p2.rows.size());
			assertEquals("", p2.cursor);
			// a scoped reader sees only the users it is allowed
			Query s = Query.parse("{\"dataset\":\"file\",\"measures\":[{\"fn\":\"count\"}]}");
			QueryResult r = st.engine().run(s, new Query.RowScope() {
				public boolean unscoped() { return false; }
				public boolean allows(String group, String user) { return user.equalsIgnoreCase("bob"); }
			});
			assertEquals(2L, r.rows.get(0)[0]);
			assertThrows(QueryException.class, () -> st.engine().run(Query.parse("{\"dataset\":\"file\",\"filters\":[{\"col\":\"nope\",\"op\":\"eq\",\"value\":\"1\"}]}"), null));
			// a fraction compares as itself: 7 bytes is less than 7.5
			assertEquals(2L, st.run(Query.parse(BELOW_7_5)).rows.get(0)[0]);
			// grouped by user and day, the days come in time order
			ActivityEvent old = upload("zed", 1);
			old.ts -= 2 * 86400000L;
			st.offer(old);
			until = System.currentTimeMillis() + 5000;
			while (st.health().written < 7 && System.currentTimeMillis() < until) Thread.sleep(20);
			QueryResult t = st.run(Query.parse("{\"dataset\":\"file\",\"group\":[{\"col\":\"user\"},{\"time\":\"day\"}],\"measures\":[{\"fn\":\"count\"}]}"));
			assertEquals("zed", t.rows.get(0)[0]);
		} finally {
			st.close();
		}
	}

	/** A segment whose text column with block blooms has a code the schema does not know still reads its later blocks in place. */
	@Test
	public void aSegmentsUnknownBloomColumnLeavesTheLaterBlocksInPlace() throws Exception {
		File f = new File(Files.createTempDirectory("seg").toFile(), "a.cas");
		SegmentWriter w = new SegmentWriter(f, Schema.FILE, 1, 1, 2);
		for (int x = 0; x < 4; x++) {
			ActivityEvent e = upload("u" + x, x);
			e.ts = 1000 + x;
			e.id = x + 1;
			w.add(e);
		}
		w.finish();
		// the dir column's code (35) becomes 120, which the schema has not given out
		byte[] b = Files.readAllBytes(f.toPath());
		In t = new In(b, b.length - 20, 16);
		int off = (int) t.readLong(), len = t.readInt();
		In in = new In(b, off, len);
		in.varint(); in.varint(); in.varint(); in.varint();
		in.zvarint(); in.zvarint(); in.zvarint(); in.zvarint();
		int k = in.varintInt();
		for (int x = 0; x < k; x++) {
			int at = in.pos;
			int code = in.varintInt();
			char type = (char) in.read();
			in.varint(); in.varint(); in.varint(); in.varint();
			if (type == 'L') { in.zvarint(); in.zvarint(); in.varint(); }
			if (code == Schema.DIR.code) b[at] = 120;
		}
		int crc = Codec.crc(b, off, len);
		for (int x = 0; x < 4; x++) b[b.length - 8 + x] = (byte) (crc >>> (24 - 8 * x));
		Files.write(f.toPath(), b);
		try (SegmentReader r = new SegmentReader(f)) {
			assertFalse(r.has(Schema.DIR));
			assertEquals(2, r.blocks.length);
			assertEquals(2, r.blocks[1].rows);
			assertEquals(1002, r.blocks[1].minTs);
			assertEquals(1003, r.blocks[1].maxTs);
		}
	}

	/** A redacted user leaves no month file, also one whose days are past the detail window and have no segments left. */
	@Test
	public void redactReachesTheMonthsPastTheDetailWindow() throws Exception {
		File root = Files.createTempDirectory("act").toFile();
		StoreConfig cfg = new StoreConfig(root);
		cfg.log = ActivityLog.NONE;
		cfg.detailDays = 10;
		ActivityStore st = ActivityStore.open(cfg);
		try {
			ActivityEvent old = upload("gone", 5);
			old.ts -= 40 * 86400000L;
			st.offer(old);
			long until = System.currentTimeMillis() + 5000;
			while (st.health().written < 1 && System.currentTimeMillis() < until) Thread.sleep(20);
			st.flushNow();
			long now = System.currentTimeMillis();
			st.maintainFiles(now);
			st.retention(now);
			synchronized (st.sealLock) {
				st.files().redact(Schema.USER, "gone", "erased-1", now, null);
			}
			CubeDef cd = CubeDef.byName("file_user");
			java.util.List<String> users = new java.util.ArrayList<>();
			try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
				for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator)
					if (p.toString().endsWith(".cud") && p.getParent().getParent().getFileName().toString().equals("file_user"))
						for (CubeRow r : CubeFile.read(p.toFile(), cd).rows) users.add(r.keys[cd.keyIndex(Schema.USER)]);
			}
			assertEquals(java.util.List.of("erased-1"), users);
		} finally {
			st.close();
		}
	}

	/** The same counts from PostgreSQL when it is the store's only backend (.ci/run starts the server). */
	@Test
	public void sqlBackendCounts() throws Exception {
		String url = System.getProperty("activity.pg", "jdbc:postgresql://127.0.0.1:5432/activity_test");
		Connection c;
		try {
			c = DriverManager.getConnection(url, "activity", "activity");
		} catch (Exception e) {
			Assumptions.abort("PostgreSQL is not reachable: " + e);
			return;
		}
		// what an earlier run made goes first: the views over the month tables, then the tables
		try (c) {
			for (String t : tables(c, "VIEW")) c.createStatement().execute("DROP VIEW " + t);
			for (String t : tables(c, "TABLE")) c.createStatement().execute("DROP TABLE " + t);
		}
		File root = Files.createTempDirectory("act").toFile();
		StoreConfig cfg = new StoreConfig(root);
		cfg.log = ActivityLog.NONE;
		cfg.backend = StoreConfig.SQL;
		cfg.sqlUrl = url;
		cfg.sqlUser = "activity";
		cfg.sqlPass = "activity";
		cfg.detailDays = 30;
		ActivityStore st = ActivityStore.open(cfg);
		try {
			ActivityEvent old = upload("old", 100);
			old.ts -= 400 * 86400000L;
			st.offer(old);
			for (int x = 0; x < 3; x++) st.offer(upload("alice", 100));
			st.offer(upload("bob", 7));
			Map<String, Long> m = null;
			long until = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < until) {
				m = countsByUser(st, "");
				if (Long.valueOf(3).equals(m.get("alice")) && Long.valueOf(1).equals(m.get("bob"))) break;
				Thread.sleep(200);
			}
			assertEquals(3L, m.get("alice"));
			assertEquals(1L, m.get("bob"));
			// a filter with a fraction is not cut to a whole number in the SQL
			assertEquals(1L, st.run(Query.parse(BELOW_7_5)).rows.get(0)[0]);
			// retention drops the month tables older than detailDays
			String oldTable = SqlSchema.table(Schema.FILE, SqlSchema.month(old.ts)).toLowerCase();
			try (Connection db = DriverManager.getConnection(url, "activity", "activity")) {
				until = System.currentTimeMillis() + 20000;
				while (tables(db, "TABLE").contains(oldTable) && System.currentTimeMillis() < until) Thread.sleep(200);
				assertFalse(tables(db, "TABLE").contains(oldTable), oldTable);
			}
		} finally {
			st.close();
		}
	}

	static java.util.List<String> tables(Connection c, String type) throws Exception {
		java.util.List<String> l = new java.util.ArrayList<>();
		try (java.sql.ResultSet rs = c.getMetaData().getTables(null, "public", "%", new String[] { type })) {
			while (rs.next()) l.add(rs.getString("TABLE_NAME"));
		}
		return l;
	}
}
