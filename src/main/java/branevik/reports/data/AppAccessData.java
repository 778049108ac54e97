package branevik.reports.data;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.query.LiveDataset;
import com.branevik.utils.activity.query.LiveRow;
import com.branevik.utils.activity.query.Query;

import branevik.handlers.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** App request activity read from logs/app_gateway/app_access_yyyy-MM-dd.tsv.
 * One row per line: ts event user app ip requests seconds detail. Files are named by day, so the date range picks files; the row filter picks rows inside them. */
public class AppAccessData implements LiveDataset {
  /** Dataset name. */
  public String name() { return "app_access"; }
  /** Columns in file order. */
  public List<Col> columns() { return Arrays.asList(LiveData.l("ts"), LiveData.s("event"), LiveData.c("user"), LiveData.s("app"), LiveData.s("ip"), LiveData.l("requests"), LiveData.l("seconds"), LiveData.t("detail")); }

  /** Stream the matching daily files in name order. The time filter picks whole files by their day; the row filter picks rows inside them. Lines with fewer than eight fields are skipped.
   * @param q The shared filter; q.from and q.to bound the files and rows.
   * @param ctx Streaming context for cancellation and progress.
   * @param out Row consumer; returns false to stop. */
  public void rows(Query q, Context ctx, RowConsumer out) throws IOException {
    File dir = new File(Common.logsFolder() + "app_gateway/");
    // A negative start is clamped to the epoch so the first day still formats as a normal date.
    String first = day(Math.max(0, q.from));
    // The cap keeps the last day a four-digit-year yyyy-MM-dd string, because the name comparison
    // below only follows date order while every year has four digits.
    String last = day(Math.min(q.to, 32503680000000L)); // caps the upper bound at the year 3000
    // A TreeSet sorts the names, and yyyy-MM-dd names sort by day, so files are read oldest first.
    TreeSet<String> names = new TreeSet<String>();
    File[] list = dir.listFiles();
    // listFiles returns null when the folder is missing or unreadable; the loop then finds no
    // files and no rows are sent.
    for (int x = 0; list != null && x < list.length; x++) {
      String n = list[x].getName();
      if (n.startsWith("app_access_") && n.endsWith(".tsv")) {
        // Strips the 11-character "app_access_" prefix and the 4-character ".tsv" suffix, leaving
        // the yyyy-MM-dd part.
        String d = n.substring(11, n.length() - 4);
        // Plain string comparison is enough here because yyyy-MM-dd sorts the same way as the
        // dates it names.
        if (d.compareTo(first) >= 0 && d.compareTo(last) <= 0) names.add(n);
      }
    }
    // One row object is cleared and refilled for every line rather than allocated per line.
    LiveRow r = new LiveRow();
    int done = 0;
    for (String n : names) {
      if (ctx.cancelled()) return;
      // Progress counts files, not lines, and is reported before each file is opened.
      ctx.progress(done++, names.size());
      try (BufferedReader b = new BufferedReader(new FileReader(new File(dir, n), StandardCharsets.UTF_8))) {
        String l;
        while ((l = b.readLine()) != null) {
          // The -1 limit keeps trailing empty fields, so a line with an empty detail still has
          // eight fields.
          String[] f = l.split("\t", -1);
          if (f.length < 8) continue;
          long ts = number(f[0]);
          // Whole days were picked above, so rows outside the exact half-open range [from, to) are
          // dropped here. A timestamp that does not parse becomes 0.
          if (ts < q.from || ts >= q.to) continue;
          r.clear();
          r.put("ts", ts).put("event", f[1]).put("user", f[2]).put("app", f[3]).put("ip", f[4])
           .put("requests", number(f[5])).put("seconds", number(f[6])).put("detail", f[7]);
          // Returning inside try-with-resources still closes the current file.
          if (!out.row(r)) return;
        }
      }
    }
  }

  /** Local day for a millisecond timestamp, as used in the file names.
   * @param ms Epoch milliseconds.
   * @return yyyy-MM-dd local time. */
  static String day(long ms) { return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(ms)); }

  /** Parse a count; a bad number is a zero, not a broken report.
   * @param s Decimal text.
   * @return The value, or 0. */
  static long number(String s) { try { return Long.parseLong(s.trim()); } catch (Exception x) { return 0L; } }
}
