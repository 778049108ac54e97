package branevik.migrate;

import branevik.handlers.Common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

/**
 * Replaces out-of-the-box defaults an old release stamped onto the
 * settings, so the fresh install's defaults apply.
 *
 * <ul>
 *   <li>A setting still equal to a known out-of-the-box default of the version
 *       being upgraded is replaced by the fresh install's default.</li>
 *   <li>A deliberate setting is kept; when it is security sensitive it is
 *       reported for review.</li>
 *   <li>The http response headers are all replaced by the fresh install's
 *       defaults; a non-empty old value is reported.</li>
 * </ul>
 */
public class Defaults {

    /** Security sensitive keys: replaced when out-of-the-box, kept but reported when deliberate. **/
    public static final String[] SECURITY = {"password_encryption", "min_password_length", "random_password_length", "min_password_numbers", "min_password_lowers", "min_password_uppers", "min_password_specials", "http_same_site", "csrf", "tls_version", "tls_version_client", "disabled_ciphers", "hammer_attempts", "hammer_interval", "hammer_banning", "login_hammer_attempts", "login_hammer_interval", "login_hammer_timeout", "http_header1", "http_header2", "http_header3", "http_header4", "http_header5", "http_header6", "http_header7", "http_header8", "http_header9", "dmz_pin_certificates", "replication_pin_certificates", "reverseproxy_pin_certificates"};
    /** Node-local keys never taken. **/
    static final String[] SKIP = {"rid"};
    /** The number of http_headerN slots that are reset. **/
    public static final int HEADER_SLOTS = 20;

    /** Keys whose defaults were replaced. **/
    public final Vector<String> taken = new Vector<String>();
    /** Http response headers reset to default. **/
    public final Vector<String> reset = new Vector<String>();
    /** Security settings kept, for the reviewer. **/
    public final Vector<String> kept = new Vector<String>();
    /** True when a per-version table was found; without one nothing is ever taken. **/
    public boolean table = false;
    public int major;

    /**
     * The shipped default table for a version, or null. V8 to V10 use V11's
     * table.
     */
    static Properties table(int major) {
        // V8 to V10 have no table of their own and use V11's.
        if (major >= 8 && major <= 10) {
            major = 11;
        }
        InputStream in = Defaults.class.getClassLoader().getResourceAsStream("assets/migrate/defaults_v" + major + ".tsv");
        if (in == null) {
            return null;
        }
        Properties props = new Properties();
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Comment lines and lines without a tab are skipped. The key runs up to the
                    // first tab, and everything after it, including any further tabs, is the
                    // value.
                    if (line.startsWith("#") || line.indexOf('\t') < 0) {
                        continue;
                    }
                    // A key that repeats later in the file overwrites the earlier value.
                    props.put(line.substring(0, line.indexOf('\t')), unescape(line.substring(line.indexOf('\t') + 1)));
                }
            }
            return props;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reverses the escaping done when the table was written. **/
    static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A lone backslash at the end is kept. Any other escaped character stands for itself,
            // so two backslashes give one.
            if (c == '\\' && i + 1 < text.length()) {
                i++;
                char next = text.charAt(i);
                out.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The fresh install's defaults, from the running code. **/
    static Properties v27() {
        Properties d = new Properties();
        new Common().set_defaults(d);
        return d;
    }

    static boolean skip(String k) {
        for (String s : SKIP) {
            if (s.equals(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the defaults to the converted settings, in place. Without a
     * per-version table only the http response headers are reset.
     */
    public static Defaults apply(Properties prefs, int major) {
        Defaults result = new Defaults();
        result.major = major;
        if (prefs == null) {
            return result;
        }
        Properties now = v27();
        // Headers are reset before the table is looked up, so they are reset even when no table
        // exists.
        resetHeaders(prefs, now, result.reset);
        Properties old = table(major);
        if (old == null) {
            return result;
        }
        result.table = true;
        // Loops over a copy of the keys because the loop writes back into prefs.
        for (Object k : new Vector<Object>(prefs.keySet())) {
            String key = k.toString();
            // Non-string values, and keys missing from either the fresh defaults or the old table,
            // are left alone. The headers reset above already equal the default and stop at the
            // next check.
            if (skip(key) || !(prefs.get(k) instanceof String) || !(now.get(k) instanceof String) || !old.containsKey(k)) {
                continue;
            }
            String v = (String) prefs.get(k);
            String was = old.getProperty(key);
            String def = (String) now.get(k);
            // The value is already the fresh default, so there is nothing to change or report.
            if (v.equals(def)) {
                continue;
            }
            // Example: old default "8", fresh default "12", stored "8": the setting becomes "12"
            // and is listed in taken.
            if (v.equals(was)) {
                prefs.put(k, def);
                result.taken.addElement(key + ": " + shorten(v) + " -> " + shorten(def));
                continue;
            }
            // A deliberate value that is not security sensitive is kept without a report.
            if (security(key)) {
                result.kept.addElement(key + ": yours " + shorten(v) + "; v27's default " + shorten(def));
            }
        }
        return result;
    }

    /**
     * Replaces every http response header line (http_headerN) that v27 has a
     * default for with that default. Changed headers with a non-empty old
     * value are reported.
     */
    static void resetHeaders(Properties prefs, Properties now, Vector<String> reset) {
        for (int i = 1; i <= Defaults.HEADER_SLOTS; i++) {
            String key = "http_header" + i;
            if (!(now.get(key) instanceof String)) {
                continue;
            }
            String def = (String) now.get(key);
            // A missing or non-string header counts as empty, so it is set to the default but not
            // reported.
            String v = prefs.get(key) instanceof String ? (String) prefs.get(key) : "";
            if (!v.equals(def)) {
                prefs.put(key, def);
                // A whitespace-only old value counts as empty.
                if (!v.trim().equals("")) {
                    reset.addElement(key + ": " + v.replace("\n", "\\n"));
                }
            }
        }
    }

    static boolean security(String key) {
        for (String s : SECURITY) {
            if (s.equals(key)) {
                return true;
            }
        }
        return false;
    }

    static String shorten(String v) {
        String s = v.replace("\n", "\\n");
        // Example: a 100-character value becomes its first 77 characters plus "...", 80 in all.
        // Newlines are escaped first, so they count as two characters.
        return s.length() > 80 ? s.substring(0, 77) + "..." : s;
    }
}
