package com.branevik.utils.activity.sql;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.Stream;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Monthly-partitioned relational schema for the SQL activity store: a CA_&lt;KIND&gt;_&lt;YYYYMM&gt; table per
 * stream per calendar month, so whole months can be dropped against the retention, together with the CA_META
 * table, the CA_V_&lt;KIND&gt; views that stitch the months into one relation, and each column's physical layout:
 * the field name upper-cased (or renamed), plus a _LC shadow column for caseless/needle string columns.
 * Building DDL needs no connection; only probing what exists does. */
public final class SqlSchema {
  /** The schema version recorded in CA_META; a database newer than the server is refused outright.
   * 2: share tables carry the url column. 3: sample tables carry the sessions_peak, connections and refused
   * columns. */
  public static final int VERSION = 3;

  /** The metadata table: key/value rows (schema_version, the per-stream month list). */
  public static final String META = "CA_META";

  /** One stored column of a stream table. */
  public static final class Column {
    public final Col col;
    /** The physical upper-cased name in SQL. */
    public final String name;
    /** The dialect DDL type. */
    public final String type;
    /** The shadow _LC column name, null when the column needs none. */
    public final String shadow;

    Column(Col c, String n, String t, String s) {
      col = c;
      name = n;
      type = t;
      shadow = s;
    }
  }

  /** The dialect this store targets. */
  final SqlDialect d;

  final Map<Stream, List<Column>> columns = new HashMap<>();
  /**
   * This holds table names confirmed to exist, so exists() can skip the probe. It is shared across
   * connections, and entries leave it only in dropBefore.
   */
  final Set<String> known = Collections.synchronizedSet(new HashSet<>());

  public SqlSchema(SqlDialect d) {
    this.d = d;
  }

  /** Columns stored under a different SQL name than their upper-cased field name. */
  static final Map<String, String> RENAMED = new HashMap<>();

  static {
    // Fields in this map get the mapped name, and all others are upper-cased. The user index and
    // the upgrade ALTERs depend on these exact names.
    RENAMED.put("user", "USER_NAME");
    RENAMED.put("session", "SESSION_ID");
    RENAMED.put("start", "START_TS");
    RENAMED.put("end", "END_TS");
    RENAMED.put("trigger", "TRIGGER_KIND");
    RENAMED.put("groups", "GROUP_LIST");
    RENAMED.put("count", "EVENT_COUNT");
  }

  /** The physical upper-cased name of a column. */
  public static String sqlName(Col c) {
    String r = RENAMED.get(c.name);
    return r != null ? r : c.name.toUpperCase(Locale.ROOT);
  }

  /** The YYYYMM month key (UTC) of a timestamp. */
  public static String month(long ts) {
    ZonedDateTime z = Instant.ofEpochMilli(ts).atZone(ZoneOffset.UTC);
    // Keys are computed in UTC, so a table's month does not depend on the server's time zone.
    return String.format(Locale.ROOT, "%04d%02d", z.getYear(), z.getMonthValue());
  }

  /** Every month key [from, to] touches, oldest first -- the span a bounded scan opens. */
  public static List<String> months(long from, long to) {
    List<String> out = new ArrayList<>();
    // Snaps from back to 00:00 UTC on the first of its month; a negative from is clamped to the
    // epoch, so the earliest key is 197001.
    ZonedDateTime z = Instant.ofEpochMilli(Math.max(0, from)).atZone(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC);
    // The upper bound is capped at 400 days past now, so an open-ended scan (to = Long.MAX_VALUE)
    // stops after about 14 months instead of running into the 1200 guard.
    long end = Math.min(to, System.currentTimeMillis() + 24L * 3600 * 1000 * 400);
    // A month counts only when its start lies before the bound. For example, from mid-July to 2
    // September gives 202607, 202608 and 202609, but a to of exactly 1 September 00:00 UTC leaves
    // 202609 out.
    while (z.toInstant().toEpochMilli() < end) {
      out.add(String.format(Locale.ROOT, "%04d%02d", z.getYear(), z.getMonthValue()));
      z = z.plusMonths(1);
      if (out.size() > 1200) { // 100 years of months: a guard against a corrupt range
        break;
      }
    }
    return out;
  }

  /** The epoch-millis instant a YYYYMM month key starts at (UTC). */
  public static long monthStart(String ym) {
    // ym must start with six digits, YYYYMM.
    return ZonedDateTime.of(Integer.parseInt(ym.substring(0, 4)), Integer.parseInt(ym.substring(4, 6)), 1, 0, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
  }

  /** The table backing stream and month: CA_AUTH_202607. */
  public static String table(Stream s, String ym) {
    return "CA_" + s.name.toUpperCase(Locale.ROOT) + "_" + ym;
  }

  /** The cross-month view of a stream: CA_V_AUTH. */
  public static String view(Stream s) {
    return "CA_V_" + s.name.toUpperCase(Locale.ROOT);
  }

  /** The columns of a stream's tables: ID and TS first, then the stream's stored columns in order. */
  public synchronized List<Column> columns(Stream s) {
    List<Column> cached = columns.get(s);
    if (cached != null) {
      return cached;
    }
    List<Column> out = new ArrayList<>();
    out.add(new Column(Schema.ID, "ID", d.bigint() + " NOT NULL", null));
    out.add(new Column(Schema.TS, "TS", d.bigint() + " NOT NULL", null));
    for (Col c : s.stored) {
      // ID and TS are already added above as NOT NULL with no shadow, so they are skipped here to
      // avoid duplicating them.
      if (c == Schema.ID || c == Schema.TS) {
        continue;
      }
      String type;
      switch (c.type) {
        case 'L':
          type = d.bigint();
          break;
        case 'M':
          type = d.json();
          break;
        case 'S':
          type = d.varchar(255);
          break;
        default:
          type = d.text();
          break;
      }
      // A shadow column exists only for string (S) or text (T) fields that are caseless or needle.
      // Numeric and JSON fields never get one.
      String shadow = (!c.caseless && !c.needle) || (c.type != 'S' && c.type != 'T') ? null : sqlName(c) + "_LC";
      out.add(new Column(c, sqlName(c), type, shadow));
    }
    // The cache is filled once per stream under the method's lock.
    columns.put(s, Collections.unmodifiableList(out));
    return out;
  }

  /** The column descriptor behind a field name, or null when the store does not carry it. */
  public Column column(Stream s, String field) {
    for (Column c : columns(s)) {
      if (c.col.name.equals(field)) {
        return c;
      }
    }
    return null;
  }

  public String metaTable() {
    // V holds at most 4000 characters. Each month-list entry takes 7 (six digits and a comma), so
    // about 571 months fit.
    return "CREATE TABLE " + META + " (K " + d.varchar(100) + " NOT NULL, V " + d.varchar(4000) + ", PRIMARY KEY (K))" + d.tableSuffix();
  }

  /** The DDL creating one month's table and its indexes: the primary key on ID, and indexes on the time,
   * the user/time pair, the file name (file stream) and the peer address (auth stream). */
  public List<String> createTable(Stream s, String ym) {
    String t = table(s, ym);
    List<String> out = new ArrayList<>();
    StringBuilder b = new StringBuilder("CREATE TABLE ").append(t).append(" (");
    for (Column c : columns(s)) {
      b.append(c.name).append(' ').append(c.type).append(", ");
      if (c.shadow != null) {
        b.append(c.shadow).append(' ').append(d.varchar(255)).append(", ");
      }
    }
    b.append("PRIMARY KEY (ID))").append(d.tableSuffix());
    out.add(b.toString());
    out.add("CREATE INDEX " + t + "_T ON " + t + " (TS)");
    // Every stream must carry a caseless or needle user field stored as USER_NAME, or this index
    // has no USER_NAME_LC column.
    out.add("CREATE INDEX " + t + "_U ON " + t + " (USER_NAME_LC, TS)");
    if (s == Schema.FILE) {
      // The file stream must have a caseless or needle name field for NAME_LC to exist.
      out.add("CREATE INDEX " + t + "_N ON " + t + " (NAME_LC)");
    }
    if (s == Schema.AUTH) {
      out.add("CREATE INDEX " + t + "_I ON " + t + " (IP, TS)");
    }
    return out;
  }

  /** The cross-month view statement: a UNION ALL over each month's table, each adding its TS as the
   * timestamp TS_TIME. Null when no month is known yet. */
  public String viewStatement(Stream s, Set<String> months) {
    // With no months, view() drops the stream view instead.
    if (months.isEmpty()) {
      return null;
    }
    StringBuilder cols = new StringBuilder();
    for (Column c : columns(s)) {
      cols.append(cols.length() > 0 ? ", " : "").append(c.name);
    }
    // TS_TIME is computed by the dialect from the millisecond TS.
    cols.append(", ").append(d.timestamp("TS")).append(" AS TS_TIME");
    StringBuilder b = new StringBuilder();
    for (String ym : months) {
      b.append(b.length() > 0 ? " UNION ALL " : "").append("SELECT ").append(cols).append(" FROM ").append(table(s, ym));
    }
    return d.createView(view(s), b.toString());
  }

  /** The complete DDL -- meta table, the current and next month's tables plus views, the version row. */
  public String ddl() {
    StringBuilder b = new StringBuilder();
    b.append(metaTable()).append(";\n");
    long now = System.currentTimeMillis();
    String m1 = month(now);
    String m2 = month(monthStart(m1) + 32L * 24 * 3600 * 1000);
    for (Stream s : Schema.streams()) {
      for (String ym : new String[]{ m1, m2 }) {
        for (String st : createTable(s, ym)) {
          b.append(st).append(";\n");
        }
      }
      TreeSet<String> ms = new TreeSet<>();
      ms.add(m1);
      ms.add(m2);
      b.append(viewStatement(s, ms)).append(";\n");
    }
    // The version row is written last in the script, after all tables and views.
    b.append("INSERT INTO ").append(META).append(" (K, V) VALUES ('schema_version', '").append(VERSION).append("');\n");
    return b.toString();
  }

  /** True when the table resolves through a probe query. */
  public boolean exists(Connection conn, String table) {
    if (known.contains(table)) {
      return true;
    }
    try (Statement st = conn.createStatement()) {
      // Any SQLException counts as absent and is not cached, so the next call probes again.
      st.executeQuery(d.probe(table)).close();
      known.add(table);
      return true;
    } catch (SQLException e) {
      return false;
    }
  }

  static void exec(Connection conn, String sql) throws SQLException {
    try (Statement st = conn.createStatement()) {
      st.execute(sql);
    }
  }

  /** The metadata value a key holds, null when absent. */
  public String meta(Connection conn, String key) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement("SELECT V FROM " + META + " WHERE K = ?")) {
      ps.setString(1, key);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  /** Set a metadata value, creating the row when absent (an update first, then an insert). */
  public void putMeta(Connection conn, String key, String value) throws SQLException {
    // The update runs first, so an existing key is overwritten. The insert runs only when no row
    // matched.
    try (PreparedStatement ps = conn.prepareStatement("UPDATE " + META + " SET V = ? WHERE K = ?")) {
      ps.setString(1, value);
      ps.setString(2, key);
      if (ps.executeUpdate() > 0) {
        return;
      }
    }
    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + META + " (K, V) VALUES (?, ?)")) {
      ps.setString(1, key);
      ps.setString(2, value);
      ps.executeUpdate();
    }
  }

  /** Prepare the schema for the store: a fresh database gains the meta table (and the per-stream tables open
   * lazily); an existing one has its version checked and, when managed, upgraded. Returns the tables that are
   * missing and could not be created (the meta table, when manage is off) -- empty when everything is ready. */
  public List<String> prepare(Connection conn, boolean manage) throws SQLException {
    List<String> missing = new ArrayList<>();
    if (!exists(conn, META)) {
      if (!manage) {
        missing.add(META);
        return missing;
      }
      exec(conn, metaTable());
      known.add(META);
      putMeta(conn, "schema_version", Integer.toString(VERSION));
      commit(conn);
    }
    String v = meta(conn, "schema_version");
    if (v == null) {
      // A meta table without a version row is treated as current. When not managed, nothing is
      // written and missing stays empty.
      if (manage) { // a bare meta table: seed the version and let the lazy table creates proceed
        putMeta(conn, "schema_version", Integer.toString(VERSION));
        commit(conn);
      }
    } else if (Integer.parseInt(v.trim()) > VERSION) {
      throw new SQLException("the database holds schema version " + v + ", newer than this server's " + VERSION);
    } else if (Integer.parseInt(v.trim()) < VERSION) {
      int from = Integer.parseInt(v.trim());
      // The steps are computed even when the schema is not managed, so the error can list the
      // statements to run.
      List<String> steps = upgrade(conn, from);
      if (!manage) {
        throw new SQLException("the database holds schema version " + v.trim() + " and this server needs " + VERSION
            + ". The server is not managing the schema (activity_sql_manage_schema), so run: " + String.join("; ", steps));
      }
      // run the batch in auto-commit mode and restore the previous mode after
      boolean auto = conn.getAutoCommit();
      // Auto-commit makes each DDL statement commit on its own. The caller's mode is restored in
      // the finally block, even on failure.
      conn.setAutoCommit(true);
      try {
        for (String st : steps) {
          exec(conn, st);
        }
        // The views are re-created after the ALTERs because the view selects the new columns,
        // which must exist by then.
        if (from < 2) { // share tables gained the url column; re-create their view
          view(conn, Schema.SHARE, monthsOf(conn, Schema.SHARE));
        }
        if (from < 3) { // sample tables gained the counter columns; re-create their view
          view(conn, Schema.SAMPLE, monthsOf(conn, Schema.SAMPLE));
        }
        // The version is bumped only after every step has succeeded. A failure leaves the old
        // version, so the next prepare rebuilds the steps, and hasColumn skips columns already
        // added.
        putMeta(conn, "schema_version", Integer.toString(VERSION));
      } finally {
        conn.setAutoCommit(auto);
      }
    }
    return missing;
  }

  /** The ALTER statements upgrading existing tables across known versions (additive columns only). */
  public List<String> upgrade(Connection conn, int version) throws SQLException {
    List<String> out = new ArrayList<>();
    if (version < 2) {
      // This requires the share stream to store a url field; otherwise url is null.
      Column url = column(Schema.SHARE, "url");
      for (String ym : monthsOf(conn, Schema.SHARE)) {
        String t = table(Schema.SHARE, ym);
        // A table listed in meta but absent from the database is skipped. hasColumn keeps the
        // ALTER from being repeated.
        if (exists(conn, t) && !hasColumn(conn, t, url.name)) {
          out.add("ALTER TABLE " + t + " ADD " + url.name + " " + url.type);
        }
      }
    }
    if (version < 3) {
      for (String ym : monthsOf(conn, Schema.SAMPLE)) {
        String t = table(Schema.SAMPLE, ym);
        if (!exists(conn, t)) {
          continue;
        }
        for (String n : new String[]{"sessions_peak", "connections", "refused"}) {
          Column c = column(Schema.SAMPLE, n);
          if (!hasColumn(conn, t, c.name)) {
            out.add("ALTER TABLE " + t + " ADD " + c.name + " " + c.type);
          }
        }
      }
    }
    return out;
  }

  /** True when the table carries the column, probed through the metadata of an empty result and matched
   * case-insensitively. */
  boolean hasColumn(Connection conn, String table, String name) throws SQLException {
    // WHERE 1=0 returns no rows but still exposes the column metadata.
    try (Statement st = conn.createStatement(); ResultSet r = st.executeQuery("SELECT * FROM " + table + " WHERE 1=0")) {
      ResultSetMetaData md = r.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        if (md.getColumnName(i).equalsIgnoreCase(name)) {
          return true;
        }
      }
    }
    return false;
  }

  static void commit(Connection conn) throws SQLException {
    if (!conn.getAutoCommit()) {
      conn.commit();
    }
  }

  /** The months recorded for a stream, oldest first. */
  public TreeSet<String> monthsOf(Connection conn, Stream s) throws SQLException {
    TreeSet<String> out = new TreeSet<>();
    String v = meta(conn, "months." + s.name);
    if (v != null) {
      for (String m : v.split(",")) {
        // Entries that are blank or not six characters after trimming are skipped, so an empty
        // value yields no months.
        if (m.trim().length() == 6) {
          out.add(m.trim());
        }
      }
    }
    return out;
  }

  /** Ensure the table for stream and month exists: create the table, register the month, and re-create the
   * stream view over every known month. Throws when the schema is not managed and the table is absent. */
  public void ensure(Connection conn, Stream s, String ym, boolean manage) throws SQLException {
    String t = table(s, ym);
    if (exists(conn, t)) {
      return;
    }
    if (!manage) {
      throw new SQLException("table " + t + " does not exist and the schema is not managed by the server (activity_sql_manage_schema): run the DDL from the Reporting settings");
    }
    // run the DDL in auto-commit mode and restore the previous mode after
    boolean auto = conn.getAutoCommit();
    conn.setAutoCommit(true);
    try {
      for (String st : createTable(s, ym)) {
        exec(conn, st);
      }
      // The table is cached only after all of its DDL has run.
      known.add(t);
      TreeSet<String> ms = monthsOf(conn, s);
      ms.add(ym);
      // The TreeSet keeps YYYYMM keys in chronological order, so the stored list is sorted, for
      // example "202606,202607".
      putMeta(conn, "months." + s.name, String.join(",", ms));
      view(conn, s, ms);
    } finally {
      conn.setAutoCommit(auto);
    }
  }

  /** Create (or replace) a stream's cross-month view over the given months; drop it when none remain. */
  void view(Connection conn, Stream s, Set<String> months) throws SQLException {
    String v = viewStatement(s, months);
    if (v == null) {
      try {
        // Dropping a view that is already gone fails, and that failure is ignored.
        exec(conn, d.dropView(view(s)));
      } catch (SQLException ignored) {
      }
      return;
    }
    try {
      exec(conn, v);
    } catch (SQLException e) {
      // This is for dialects that reject CREATE OR REPLACE / CREATE OR ALTER VIEW. The view is
      // dropped, and a missing view is ignored, then created plainly.
      try { // fall back to dropping the view and creating it plainly
        exec(conn, d.dropView(view(s)));
      } catch (SQLException ignored) {
      }
      exec(conn, v.replaceFirst("CREATE OR (REPLACE|ALTER) VIEW", "CREATE VIEW"));
    }
  }

  /** Drop every stream month table that lies entirely before the cut, rewriting the meta list and the view.
   * Returns how many months were dropped. */
  public int dropBefore(Connection conn, Stream s, long cut) throws SQLException {
    TreeSet<String> ms = monthsOf(conn, s);
    List<String> drop = new ArrayList<>();
    for (String m : ms) {
      // The end is the start of the following month, so only whole months go. With a cut on 15
      // March, 202602 (ends 1 March) is dropped and 202603 (ends 1 April) is kept.
      long end = ZonedDateTime.of(Integer.parseInt(m.substring(0, 4)), Integer.parseInt(m.substring(4, 6)), 1, 0, 0, 0, 0, ZoneOffset.UTC).plusMonths(1).toInstant().toEpochMilli();
      if (end <= cut) {
        drop.add(m);
      }
    }
    if (drop.isEmpty()) {
      return 0;
    }
    boolean auto = conn.getAutoCommit();
    conn.setAutoCommit(true);
    try {
      // The meta list and the view are rewritten before any table is dropped, so the view never
      // selects from a dropped table.
      ms.removeAll(drop);
      putMeta(conn, "months." + s.name, String.join(",", ms));
      view(conn, s, ms);
      for (String m : drop) {
        try {
          // A failed drop is ignored, and the month still leaves the meta list and the known
          // cache.
          exec(conn, d.dropTable(table(s, m)));
        } catch (SQLException ignored) {
        }
        known.remove(table(s, m));
      }
    } finally {
      conn.setAutoCommit(auto);
    }
    return drop.size();
  }
}
