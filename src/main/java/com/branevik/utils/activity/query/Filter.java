package com.branevik.utils.activity.query;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.RowValues;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** One filter: column, operator, value. Compiled once against its column, then tested per row. */
public final class Filter {
    /** The operators. Set-membership operators take one or more values; between takes two; like takes a
     *  glob pattern; has and kv take a key. */
    public static final Set<String> OPS = new HashSet<>(Arrays.asList(
            "eq", "ne", "in", "not_in",                 // exact, one value or several
            "lt", "le", "gt", "ge", "between",          // range
            "like", "contains", "starts", "ends", "empty", "not_empty",   // string
            "under", "cidr",                            // a path under a folder; an address in a range
            "has", "kv"));                              // map: key present; key and value

    public String col;
    public String op;
    public List<String> values = new ArrayList<>();
    public String key = "";                             // for has / kv

    // ---- compiled state, filled by compile() ------------------
    Col c;
    String[] lower;          // lower-cased values, for insensitive compares
    long[] nums;             // values parsed as numbers, for a number column
    boolean[] numOk;         // whether the matching nums entry is a real number
    boolean[] frac;          // whether the matching value has a fractional part
    Like[] likes;            // glob patterns for like
    Cidr[] cidrs;            // network ranges for cidr

    /** A filter of column, operator, then values: {@code Filter.of("error", "eq", "550")}. */
    public static Filter of(String col, String op, String... values) {
        Filter f = new Filter();
        f.col = col;
        f.op = op;
        f.values.addAll(Arrays.asList(values));
        return f;
    }

    static final Set<String> KEYS = new HashSet<>(Arrays.asList("col", "op", "value", "values", "key"));

    static Filter from(Map<?, ?> m) throws QueryException {
        for (Object k : m.keySet())
            if (!KEYS.contains(String.valueOf(k)))
                throw new QueryException("unknown filter key: " + k);   // a mistyped key fails loud here, not later
        Filter f = new Filter();
        f.col = Query.str(m.get("col"));
        f.op = Query.str(m.get("op"));
        if (f.col.isEmpty()) throw new QueryException("a filter needs a column");
        if (!OPS.contains(f.op)) throw new QueryException("unknown filter operator: " + f.op);
        if (m.get("value") != null) f.values.add(Query.str(m.get("value")));
        if (m.get("values") != null)
            for (Object v : Query.list(m.get("values"), "values")) f.values.add(Query.str(v));
        f.key = Query.str(m.get("key"));
        boolean needsValue = !f.op.equals("empty") && !f.op.equals("not_empty") && !f.op.equals("has");
        if (needsValue && f.values.isEmpty()) throw new QueryException("the filter on " + f.col + " (" + f.op + ") needs a value");
        if (f.op.equals("between") && f.values.size() != 2)
            throw new QueryException("between needs two values");
        if ((f.op.equals("has") || f.op.equals("kv")) && f.key.isEmpty())
            throw new QueryException(f.op + " needs a key");
        return f;
    }

    JSONObject toJson() {
        JSONObject j = new JSONObject();
        j.put("col", col);
        j.put("op", op);
        if (values.size() == 1 && !op.equals("in") && !op.equals("not_in")) j.put("value", values.get(0));
        else if (!values.isEmpty()) {
            JSONArray a = new JSONArray();
            a.addAll(values);
            j.put("values", a);
        }
        if (!key.isEmpty()) j.put("key", key);
        return j;
    }

    /** Resolve the column and pre-build whatever the operator needs: lower-cased values, number parses,
     *  glob patterns, network ranges. Fails loud when the column and operator do not line up. */
    void compile(Col col) throws QueryException {
        this.c = col;
        if (col.type == 'M' && !op.equals("has") && !op.equals("kv") && !op.equals("contains") && !op.equals("empty") && !op.equals("not_empty"))
            throw new QueryException(op + " does not apply to " + col.name);
        if (col.type != 'M' && (op.equals("has") || op.equals("kv")))
            throw new QueryException(op + " applies to a map column, not " + col.name);
        lower = new String[values.size()];
        nums = new long[values.size()];
        numOk = new boolean[values.size()];
        frac = new boolean[values.size()];
        likes = new Like[values.size()];
        cidrs = new Cidr[values.size()];
        for (int x = 0; x < values.size(); x++) {
            String v = values.get(x);
            lower[x] = v.toLowerCase(Locale.ROOT);
            try {                                       // whole number first, then a decimal rounded to the operator's bound
                nums[x] = Long.parseLong(v.trim()); numOk[x] = true;
            } catch (NumberFormatException e) {
                try {
                    double d = Double.parseDouble(v.trim());
                    boolean up = op.equals("lt") || op.equals("ge") || (op.equals("between") && x == 0);
                    nums[x] = (long) (up ? Math.ceil(d) : Math.floor(d));
                    frac[x] = d != Math.floor(d);
                    numOk[x] = true;
                }
                catch (NumberFormatException e2) { numOk[x] = false; }
            }
            if (op.equals("like")) likes[x] = new Like(lower[x]);
            if (op.equals("cidr")) {
                cidrs[x] = Cidr.parse(v);
                if (cidrs[x] == null) throw new QueryException("not a network: " + v);
            }
        }
        if (col.type == 'L' && (op.equals("eq") || op.equals("ne") || op.equals("in") || op.equals("not_in")
                || op.equals("lt") || op.equals("le") || op.equals("gt") || op.equals("ge") || op.equals("between")))
            for (int x = 0; x < values.size(); x++)
                if (!numOk[x]) throw new QueryException(col.name + " is a number, not " + values.get(x));
    }

    /** The column this filter tests. */
    public Col col() { return c; }

    /** False for the operators that also match rows without the value: ne, not_in and empty. */
    boolean needsValue() {
        return !op.equals("ne") && !op.equals("not_in") && !op.equals("empty");
    }

    /** True when the row satisfies the filter. A number column with no value satisfies only empty,
     *  ne and not_in. */
    public boolean test(RowValues r) {
        if (c.type == 'L') {
            if (r.isNull(c)) return op.equals("empty") || op.equals("ne") || op.equals("not_in");
            return testLong(r.getLong(c));
        }
        if (c.type == 'M') return testMap(r.getMap(c));
        return testString(r.getString(c));
    }

    /** A numeric value against the filter: the number compare, with no string machinery. */
    boolean testLong(long v) {
        switch (op) {
            case "eq": return !frac[0] && v == nums[0];
            case "ne": return frac[0] || v != nums[0];
            case "in": {
                for (int x = 0; x < nums.length; x++) if (!frac[x] && v == nums[x]) return true;
                return false;
            }
            case "not_in": {
                for (int x = 0; x < nums.length; x++) if (!frac[x] && v == nums[x]) return false;
                return true;
            }
            case "lt": return v <  nums[0];
            case "le": return v <= nums[0];
            case "gt": return v >  nums[0];
            case "ge": return v >= nums[0];
            case "between": return v >= nums[0] && v <= nums[1];
            case "empty": return false;
            case "not_empty": return true;
            default: return testString(Long.toString(v));   // any other op, matched as text
        }
    }

    /** A string value against the filter. null reads as empty, so every string operator gives the same
     *  answer to null as it does to "". */
    public boolean testString(String s) {
        if (s == null) s = "";
        boolean ci = c != null && c.caseless;
        switch (op) {
            case "empty": return s.isEmpty();
            case "not_empty": return !s.isEmpty();
            case "eq": return ci ? s.equalsIgnoreCase(values.get(0)) : s.equals(values.get(0));
            case "ne": return ci ? !s.equalsIgnoreCase(values.get(0)) : !s.equals(values.get(0));
            case "in": { for (String v : values) if (ci ? s.equalsIgnoreCase(v) : s.equals(v)) return true; return false; }
            case "not_in": { for (String v : values) if (ci ? s.equalsIgnoreCase(v) : s.equals(v)) return false; return true; }
            case "lt": return !s.isEmpty() &&  s.compareTo(values.get(0)) <  0;
            case "le": return !s.isEmpty() &&  s.compareTo(values.get(0)) <= 0;
            case "gt": return !s.isEmpty() &&  s.compareTo(values.get(0)) >  0;
            case "ge": return !s.isEmpty() &&  s.compareTo(values.get(0)) >= 0;
            case "between": return !s.isEmpty() && s.compareTo(values.get(0)) >= 0 && s.compareTo(values.get(1)) <= 0;
            default: {
                if (s.isEmpty()) return false;          // every remaining operator needs some text
                String l = s.toLowerCase(Locale.ROOT);  // the string operators are case-insensitive
                switch (op) {
                    case "like": { for (Like k : likes)  if (k.matches(l)) return true; return false; }
                    case "contains": { for (String v : lower) if (l.contains(v)) return true; return false; }
                    case "starts": { for (String v : lower) if (l.startsWith(v)) return true; return false; }
                    case "ends":   { for (String v : lower) if (l.endsWith(v)) return true; return false; }
                    case "under": for (String v : values) {
                        String f = v.endsWith("/") ? v : v + "/";
                        if (s.startsWith(f) || s.equals(v)) return true;
                    } return false;
                    case "cidr": { for (Cidr x : cidrs)  if (x.contains(s)) return true; return false; }
                    default: return false;
                }
            }
        }
    }

    /** The operator against a map: key present, key and value, or any value holding the text. Any
     *  other operator returns false. */
    boolean testMap(Map<String, String> m) {
        switch (op) {
            case "empty": return m.isEmpty();
            case "not_empty": return !m.isEmpty();
            case "has": {
                for (String k : m.keySet()) if (k.equalsIgnoreCase(key)) return true;
                return false;
            }
            case "kv": {
                for (Map.Entry<String, String> en : m.entrySet()) if (en.getKey().equalsIgnoreCase(key)) {
                    for (String v : lower) if (en.getValue().toLowerCase(Locale.ROOT).contains(v)) return true;
                }
                return false;
            }
            case "contains": {
                for (String val : m.values()) {
                    String l = val.toLowerCase(Locale.ROOT);
                    for (String v : lower) if (l.contains(v)) return true;
                }
                return false;
            }
            default: return false;
        }
    }

    /** The exact strings this filter looks for: the values of eq and in, and for under each folder
     *  ending in a slash. Null for any other operator. */
    List<String> needles() {
        if (!op.equals("eq") && !op.equals("in") && !op.equals("under")) return null;
        List<String> out = new ArrayList<>();
        for (String v : values)
            if (op.equals("under")) out.add(v.endsWith("/") ? v : v + "/");
            else out.add(v);
        return out;
    }

    /** This filter's value as an inclusive range. Null for an operator that names no range. */
    long[] range() {
        switch (op) {
            case "eq": return new long[]{nums[0], nums[0]};
            case "in": {
                long lo = Long.MAX_VALUE, hi = Long.MIN_VALUE;
                for (long n : nums) { lo = Math.min(lo, n); hi = Math.max(hi, n); }
                return new long[]{lo, hi};
            }
            case "lt": return new long[]{Long.MIN_VALUE, nums[0] - 1};
            case "le": return new long[]{Long.MIN_VALUE, nums[0]};
            case "gt": return new long[]{nums[0] + 1, Long.MAX_VALUE};
            case "ge": return new long[]{nums[0], Long.MAX_VALUE};
            case "between": return new long[]{nums[0], nums[1]};
            default: return null;
        }
    }

    /** Glob match, * for any run and ? for one character. */
    static final class Like {
        final String p;
        Like(String p) { this.p = p; }
        boolean matches(String s) {
            return match(s, 0, 0);
        }
        boolean match(String s, int si, int pi) {
            // two-pointer with backtracking on the last *
            int star = -1, mark = 0;
            while (si < s.length()) {
                if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == s.charAt(si))) { si++; pi++; }
                else if (pi < p.length() && p.charAt(pi) == '*') { star = pi++; mark = si; }
                else if (star >= 0) { pi = star + 1; si = ++mark; }
                else return false;
            }
            while (pi < p.length() && p.charAt(pi) == '*') pi++;
            return pi == p.length();
        }
    }

    /** An address range, bit math on the address bytes; v4 and v6 both. */
    public static final class Cidr {
        final byte[] net; final int bits;
        Cidr(byte[] net, int bits) { this.net = net; this.bits = bits; }
        public static Cidr parse(String s) {
            s = s.trim();
            int slash = s.indexOf('/');
            byte[] a = addr(slash < 0 ? s : s.substring(0, slash));
            if (a == null) return null;
            int bits = a.length * 8;
            if (slash >= 0) {
                try { bits = Integer.parseInt(s.substring(slash + 1).trim()); }
                catch (NumberFormatException e) { return null; }
            }
            if (bits < 0 || bits > a.length * 8) return null;
            return new Cidr(a, bits);
        }
        public boolean contains(String ip) {
            byte[] a = addr(ip);
            if (a == null || a.length != net.length) return false;
            int full = bits / 8, rest = bits % 8;
            for (int x = 0; x < full; x++) if (a[x] != net[x]) return false;
            if (rest == 0) return true;
            int mask = (0xFF << (8 - rest)) & 0xFF;
            return (a[full] & mask) == (net[full] & mask);
        }
        /** Address bytes from a textual address: v4 dotted decimal as four bytes, v6 as sixteen. A
         *  v4-mapped v6 address stays in its sixteen-byte mapped form. Host names are refused. */
        public static byte[] addr(String s) {
            if (s == null || s.isEmpty()) return null;
            s = s.trim();
            if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
            if (s.indexOf(':') < 0) {
                String[] p = s.split("\\.", -1);
                if (p.length != 4) return null;
                byte[] b = new byte[4];
                for (int x = 0; x < 4; x++) {
                    try {
                        int v = Integer.parseInt(p[x]);
                        if (v < 0 || v > 255) return null;
                        b[x] = (byte) v;
                    } catch (NumberFormatException e) { return null; }
                }
                return b;
            }
            // v6: a v6 address is hex, colons and dots only, so refuse anything else without
            // handing a name-shaped string to the JDK resolver at all
            for (int x = 0; x < s.length(); x++) {
                char ch = s.charAt(x);
                if (ch != ':' && ch != '.' && Character.digit(ch, 16) < 0) return null;
            }
            try {
                byte[] b = InetAddress.getByName(s).getAddress();   // literal-only parse; no lookup
                if (b.length == 4) {                   // the JDK returns a mapped address as 4 bytes: expand it
                    byte[] v6 = new byte[16];
                    v6[10] = (byte) 0xFF; v6[11] = (byte) 0xFF;
                    System.arraycopy(b, 0, v6, 12, 4);
                    return v6;
                }
                return b;
            } catch (Exception e) { return null; }
        }
    }
}
