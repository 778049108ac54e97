/*
 * Computes extra columns from the stored columns of a row: hour and weekday, size and duration
 * buckets, directory prefixes, network prefix, user domain, internal or external address, and
 * stream. Row wraps a base row, derives these columns on read and passes stored columns through.
 * inputs and available tell a caller which stored columns a derived column needs read.
 */
package com.branevik.utils.activity.query;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.RowValues;
import com.branevik.utils.activity.Schema;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Columns computed from stored columns instead of read from disk.
 */
public final class Derived {
  public static final Col HOUR_OF_DAY = Col.adhoc("hour_of_day", 'L', "");
  public static final Col WEEKDAY = Col.adhoc("weekday", 'L', "");
  /** "0", "under 1 KB", "1 KB to 1 MB", "1 to 10 MB", "10 to 100 MB", "100 MB to 1 GB", "1 to 10
   * GB", "over 10 GB" */
  public static final Col SIZE_BUCKET = Col.adhoc("size_bucket", 'S', "");
  /** "under 1 s", "1 to 10 s", "10 s to 1 min", "1 to 10 min", "10 min to 1 h", "over 1 h" */
  public static final Col DURATION_BUCKET = Col.adhoc("duration_bucket", 'S', "");
  public static final Col DIR_DEPTH_1 = Col.adhoc("dir_depth_1", 'S', "");
  public static final Col DIR_DEPTH_2 = Col.adhoc("dir_depth_2", 'S', "");
  public static final Col DIR_DEPTH_3 = Col.adhoc("dir_depth_3", 'S', "");
  public static final Col DIR_DEPTH_4 = Col.adhoc("dir_depth_4", 'S', "");
  /** the /24 for IPv4, the /48 for IPv6 */
  public static final Col IP_NET = Col.adhoc("ip_net", 'S', "");
  public static final Col USER_DOMAIN = Col.adhoc("user_domain", 'S', "c");
  public static final Col INTERNAL = Col.adhoc("internal", 'S', "");
  public static final Col STREAM = Col.adhoc("stream", 'S', "");

  /**
   * Insertion-ordered, so all() lists the columns in the order declared above.
   */
  static final Map<String, Col> ALL = new LinkedHashMap<>();
  static {
    for (Col c : new Col[] {HOUR_OF_DAY, WEEKDAY, SIZE_BUCKET, DURATION_BUCKET, DIR_DEPTH_1,
        DIR_DEPTH_2, DIR_DEPTH_3, DIR_DEPTH_4, IP_NET, USER_DOMAIN, INTERNAL, STREAM}) {
      ALL.put(c.name, c);
    }
  }

  private Derived() {}

  public static Col get(String name) {
    return ALL.get(name);
  }

  public static List<Col> all() {
    return new ArrayList<>(ALL.values());
  }

  /** columns a derived column reads from */
  public static List<Col> inputs(Col d) {
    if (d == HOUR_OF_DAY || d == WEEKDAY) {
      return Collections.singletonList(Schema.TS);
    }
    if (d == SIZE_BUCKET) {
      return Collections.singletonList(Schema.BYTES);
    }
    if (d == DURATION_BUCKET) {
      return Collections.singletonList(Schema.DURATION_MS);
    }
    // Covers all four depth columns by name prefix.
    if (d.name.startsWith("dir_depth_")) {
      return Collections.singletonList(Schema.DIR);
    }
    if (d == IP_NET || d == INTERNAL) {
      return Collections.singletonList(Schema.IP);
    }
    if (d == USER_DOMAIN) {
      List<Col> l = new ArrayList<>();
      l.add(Schema.USER);
      l.add(Schema.USER_TRIED);
      return l;
    }
    return Collections.emptyList();
  }

  /** true when any input of the derived column is among the given columns */
  public static boolean available(Col d, List<Col> cols) {
    // Stream has no stored input, so it is never reported available.
    if (d == STREAM) {
      return false;
    }
    for (Col in : inputs(d)) {
      if (cols.contains(in)) {
        return true;
      }
    }
    return false;
  }

  /**
   * RowValues view over a base row that fills in the derived columns.
   */
  public static final class Row implements RowValues {
    final ZoneId zone;
    final List<Filter.Cidr> internal;
    RowValues r;
    /**
     * Empty unless set; it is returned as is for the stream column.
     */
    String stream = "";

    public Row(ZoneId zone, List<Filter.Cidr> internal) {
      this.zone = zone;
      this.internal = internal;
    }

    /**
     * Rebinds this same instance to a new base row, so one Row serves a whole scan.
     */
    public Row of(RowValues r) {
      this.r = r;
      return this;
    }

    @Override
    public boolean isNull(Col c) {
      // A non-negative code marks a stored column, which goes straight to the base row.
      if (c.code >= 0) {
        return r.isNull(c);
      }
      if (c == HOUR_OF_DAY || c == WEEKDAY) {
        return false;
      }
      // Other derived columns count as null exactly when they derive to the empty string.
      return getString(c).isEmpty();
    }

    @Override
    public long getLong(Col c) {
      if (c.code >= 0) {
        return r.getLong(c);
      }
      if (c == HOUR_OF_DAY) {
        return TimeBuckets.hourAndWeekday(r.getLong(Schema.TS), zone)[0];
      }
      if (c == WEEKDAY) {
        return TimeBuckets.hourAndWeekday(r.getLong(Schema.TS), zone)[1];
      }
      return r.getLong(c);
    }

    @Override
    public String getString(Col c) {
      if (c.code >= 0) {
        return r.getString(c);
      }
      if (c == HOUR_OF_DAY || c == WEEKDAY) {
        return Long.toString(getLong(c));
      }
      if (c == STREAM) {
        return stream;
      }
      if (c == SIZE_BUCKET) {
        if (r.isNull(Schema.BYTES)) {
          return "";
        }
        long b = r.getLong(Schema.BYTES);
        // Zero and negative sizes are "0"; otherwise the first bound the size is under picks the
        // name, so 5000 bytes gives "1 KB to 1 MB", and 10 GB or more falls through to "over 10
        // GB".
        if (b <= 0) {
          return SIZE_NAMES[0];
        }
        for (int x = 1; x < SIZES.length; x++) {
          if (b < SIZES[x]) {
            return SIZE_NAMES[x];
          }
        }
        return SIZE_NAMES[SIZE_NAMES.length - 1];
      }
      if (c == DURATION_BUCKET) {
        if (r.isNull(Schema.DURATION_MS)) {
          return "";
        }
        long d = r.getLong(Schema.DURATION_MS);
        // 45000 ms passes 1000 and 10000 but is under 60000, giving "10 s to 1 min"; negative
        // durations are "under 1 s".
        for (int x = 0; x < DURS.length; x++) {
          if (d < DURS[x]) {
            return DUR_NAMES[x];
          }
        }
        return DUR_NAMES[DUR_NAMES.length - 1];
      }
      if (c.name.startsWith("dir_depth_")) {
        // The depth is the last digit of the name; a leading slash is not counted, so "/a/b/c" at
        // depth 2 gives "/a/b/", and a path with fewer slashes comes back whole.
        int n = c.name.charAt(c.name.length() - 1) - '0';
        String d = r.getString(Schema.DIR);
        if (d.isEmpty()) {
          return "";
        }
        int slash = 0;
        for (int x = 0; x < d.length(); x++) {
          if (d.charAt(x) == '/' && x > 0) {
            if (++slash == n) {
              return d.substring(0, x + 1);
            }
          }
        }
        return d;
      }
      if (c == IP_NET) {
        String ip = r.getString(Schema.IP);
        if (ip.isEmpty()) {
          return "";
        }
        if (ip.indexOf(':') < 0) {
          int i = ip.lastIndexOf('.');
          return i > 0 ? ip.substring(0, i) + ".0/24" : ip;
        }
        byte[] a = Filter.Cidr.addr(ip);
        if (a == null || a.length != 16) {
          return ip;
        }
        StringBuilder sb = new StringBuilder();
        // Writes the first three 16-bit groups in hex without leading zeros, then "::/48", so the
        // result looks like "2001:db8:1::/48".
        for (int x = 0; x < 6; x += 2) {
          sb.append(Integer.toHexString(((a[x] & 0xff) << 8) | (a[x + 1] & 0xff))).append(':');
        }
        return sb.append(":/48").toString();
      }
      if (c == USER_DOMAIN) {
        String u = r.getString(Schema.USER);
        if (u.isEmpty()) {
          u = r.getString(Schema.USER_TRIED);
        }
        int at = u.lastIndexOf('@');
        return at < 0 || at >= u.length() - 1 ? "" : u.substring(at + 1);
      }
      if (c == INTERNAL) {
        String ip = r.getString(Schema.IP);
        if (ip.isEmpty()) {
          return "";
        }
        // The first matching network decides; an empty list makes every address external.
        for (Filter.Cidr n : internal) {
          if (n.contains(ip)) {
            return "internal";
          }
        }
        return "external";
      }
      return r.getString(c);
    }

    @Override
    public Map<String, String> getMap(Col c) {
      return r.getMap(c);
    }
  }

  /**
   * SIZES[x] is the upper bound for SIZE_NAMES[x]; the extra last name covers sizes past every
   * bound.
   */
  static final long[] SIZES = {0, 1024, 1048576, 10485760, 104857600, 1073741824, 10737418240L};
  
  static final String[] SIZE_NAMES = {"0", "under 1 KB", "1 KB to 1 MB", "1 to 10 MB",
      "10 to 100 MB", "100 MB to 1 GB", "1 to 10 GB", "over 10 GB"};

  static final long[] DURS = {1000, 10000, 60000, 600000, 3600000};
  
  static final String[] DUR_NAMES = {"under 1 s", "1 to 10 s", "10 s to 1 min", "1 to 10 min",
      "10 min to 1 h", "over 1 h"};

  /**
   * private, loopback and link-local networks
   */
  public static List<String> defaultInternal() {
    // Returns a new mutable list on each call.
    List<String> l = new ArrayList<>();
    Collections.addAll(l, "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8",
        "169.254.0.0/16", "::1/128", "fc00::/7", "fe80::/10");
    return l;
  }
}
