package net.garnolia.client.krb5;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.garnolia.client.crypto.ApprovedMode;

/**
 * A reader for krb5.conf: the realm defaults in {@code [libdefaults]}, the KDCs
 * of each realm in {@code [realms]} and the host-to-realm mapping in
 * {@code [domain_realm]}, with {@code include} and {@code includedir} lines
 * followed when the text came from a file.
 *
 * <pre>
 * [libdefaults]
 *   default_realm = EXAMPLE.COM
 *   dns_lookup_kdc = true
 *   dns_lookup_realm = false
 *   udp_preference_limit = 1465
 *
 * [realms]
 *   EXAMPLE.COM = {
 *     kdc = kdc1.example.com
 *     kdc = kdc2.example.com
 *   }
 *
 * [domain_realm]
 *   .example.com = EXAMPLE.COM
 *   kdc.example.com = EXAMPLE.COM
 * </pre>
 */
public final class Krb5Config {

    /** where this was read from, for the log and the fingerprint */
    private final String source;

    /** section-name to keys to values; a list because a key may repeat */
    private final Map<String, Map<String, java.util.List<Object>>> sections;

    private final java.util.List<String> notes;

    private Krb5Config(String source, Map<String, Map<String, java.util.List<Object>>> sections,
                       java.util.List<String> notes) {
        this.source = source;
        // The map is held as passed in, not copied. Builder.build() hands over its own map, so a
        // Builder used after build() changes the configs it has already built.
        this.sections = sections;
        this.notes = java.util.Collections.unmodifiableList(notes);
    }

    /** Reads a file, following the {@code include} and {@code includedir} directives it carries. */
    public static Krb5Config load(Path file) throws IOException {
        Map<String, Map<String, java.util.List<Object>>> sections = new LinkedHashMap<>();
        java.util.List<String> notes = new java.util.ArrayList<>();
        // The absolute path gives relative includes a directory to resolve against, and puts one
        // form of the path into seen.
        read(file.toAbsolutePath(), sections, notes, new LinkedHashSet<>());
        return new Krb5Config("file " + file.toAbsolutePath(), sections, notes);
    }

    /** Parses text directly; include lines in it are noted but not followed. */
    public static Krb5Config parse(String text, String source) {
        Map<String, Map<String, java.util.List<Object>>> sections = new LinkedHashMap<>();
        java.util.List<String> notes = new java.util.ArrayList<>();
        // With no file, include lines are noted and not followed, and seen stays empty.
        parseInto(text, null, sections, notes, new LinkedHashSet<>());
        return new Krb5Config(source == null ? "text" : source, sections, notes);
    }

    /**
     * Builds a configuration in code rather than from a file. Everything this
     * returns goes through the same accessors a loaded file does.
     *
     * <pre>{@code
     * Krb5Config cfg = Krb5Config.builder()
     *     .defaultRealm("EXAMPLE.COM")
     *     .realm("EXAMPLE.COM", "kdc1.example.com", "kdc2.example.com")
     *     .domainRealm(".example.com", "EXAMPLE.COM")
     *     .libdefault("dns_lookup_kdc", "true")
     *     .build();
     * }</pre>
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, Map<String, java.util.List<Object>>> sections = new LinkedHashMap<>();
        private String source = "built in code";

        private Map<String, java.util.List<Object>> section(String name) {
            return sections.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }

        public Builder source(String s) {
            this.source = s;
            return this;
        }

        public Builder defaultRealm(String realm) {
            return libdefault("default_realm", realm);
        }

        public Builder libdefault(String key, String value) {
            java.util.List<Object> l = new java.util.ArrayList<>();
            l.add(value);
            // The key is folded to lower case to match the lookup in libdefault(String). Setting a
            // key again replaces its value, whereas a file appends to it.
            section("libdefaults").put(key.toLowerCase(java.util.Locale.ROOT), l);
            return this;
        }

        public Builder realm(String realm, String... kdcs) {
            Map<String, java.util.List<Object>> r = new LinkedHashMap<>();
            java.util.List<Object> k = new java.util.ArrayList<>();
            for (String s : kdcs) {
                if (s != null && !s.trim().isEmpty()) k.add(s.trim());
            }
            if (!k.isEmpty()) {
                r.put("kdc", k);
            }
            java.util.List<Object> l = new java.util.ArrayList<>();
            l.add(r);
            // This replaces any earlier block for the same realm. With no non-blank KDCs the block
            // is empty, and kdcs() then returns an empty list.
            section("realms").put(realm, l);
            return this;
        }

        /**
         * Maps a host, or a domain written with a leading dot, to its realm, the
         * way domain_realm does.
         */
        public Builder domainRealm(String hostOrDomain, String realm) {
            java.util.List<Object> l = new java.util.ArrayList<>();
            l.add(realm);
            // The key is folded to lower case because realmForHost folds the host it looks up.
            section("domain_realm").put(hostOrDomain.toLowerCase(java.util.Locale.ROOT), l);
            return this;
        }

        public Krb5Config build() {
            return new Krb5Config(source, sections, new java.util.ArrayList<>());
        }
    }

    private static final int MAX_FILES = 32;

    private static void read(Path file, Map<String, Map<String, java.util.List<Object>>> sections,
                             java.util.List<String> notes, Set<Path> seen) throws IOException {
        // seen covers the whole load, not just the current chain. A file reached a second time by
        // any route is skipped with this note, even when there is no cycle.
        if (!seen.add(file)) {
            notes.add("include loop at " + file + " skipped");
            return;
        }
        if (seen.size() > MAX_FILES) {
            // Only a nested read can get this far. Its IOException is caught at the including line
            // and becomes a note there, so the files read up to that point are kept.
            throw new IOException(
                    "more than " + MAX_FILES + " krb5.conf files included from one another");
        }
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        parseInto(text, file, sections, notes, seen);
    }

    private static void parseInto(String text, Path file, Map<String, Map<String, java.util.List<Object>>> sections,
                                  java.util.List<String> notes, Set<Path> seen) {
        String section = null;
        java.util.List<java.util.Map<String, java.util.List<Object>>> stack = new java.util.ArrayList<>();
        int lineNo = 0;
        for (String raw : text.split("\r?\n")) {
            lineNo++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;

            // include and includedir are followed only before the first section,
            // and the files they name are parsed as if they had been written here.
            // The path is relative to the file that asked for it.
            if (stack.isEmpty() && (line.startsWith("include ") || line.startsWith("includedir "))) {
                String target = line.substring(line.indexOf(' ') + 1).trim();
                if (file == null) {
                    notes.add("line " + lineNo + ": " + line + " not followed (no file context)");
                    continue;
                }
                try {
                    // resolveSibling resolves against the including file's directory; an absolute
                    // target is used as it stands.
                    Path p = file.resolveSibling(target).normalize();
                    if (line.startsWith("includedir ")) {
                        java.util.List<Path> files = new java.util.ArrayList<>();
                        try (java.nio.file.DirectoryStream<Path> ds = Files.newDirectoryStream(p)) {
                            for (Path f : ds) {
                                // only regular files named with [A-Za-z0-9_-] alone,
                                // or ending in .conf, are read
                                String n = f.getFileName().toString();
                                if (Files.isRegularFile(f)
                                        && (n.matches("[A-Za-z0-9_-]+") || n.endsWith(".conf"))) {
                                    files.add(f);
                                }
                            }
                        }
                        // the files are read in alphabetical order
                        java.util.Collections.sort(files);
                        // An IOException from one file ends this loop, so the later files in the
                        // directory are not read. The failure becomes a single note.
                        for (Path f : files) read(f, sections, notes, seen);
                    } else {
                        read(p, sections, notes, seen);
                    }
                } catch (IOException e) {
                    // a missing fragment is reported rather than fatal
                    notes.add("line " + lineNo + ": " + line + " could not be read: " + e.getMessage());
                }
                continue;
            }

            if (line.startsWith("[")) {
                int close = line.indexOf(']');
                // A header missing its ']' is still accepted. A section named twice reopens the
                // same map, and clearing the stack discards any braces left open.
                section = (close > 0 ? line.substring(1, close) : line.substring(1)).trim().toLowerCase(java.util.Locale.ROOT);
                stack.clear();
                stack.add(sections.computeIfAbsent(section, k -> new LinkedHashMap<>()));
                continue;
            }
            if (line.startsWith("}")) {
                // The bottom of the stack is the section itself and is never popped.
                if (stack.size() > 1) {
                    stack.remove(stack.size() - 1);
                } else {
                    notes.add("line " + lineNo + ": a '}' with nothing open");
                }
                continue;
            }
            if (section == null) {
                notes.add("line " + lineNo + ": outside any [section], ignored");
                continue;
            }
            int eq = line.indexOf('=');
            // This catches a line with no '=' and also one that starts with '='.
            if (eq <= 0) {
                notes.add("line " + lineNo + ": \"" + line + "\" is not key = value, ignored");
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            // keys are folded to lower case, except the realm names at the top
            // level of [realms], which keep the case they were written in
            if (!section.equals("realms") || stack.size() > 1) key = key.toLowerCase(java.util.Locale.ROOT);
            if (section.equals("domain_realm")) key = key.toLowerCase(java.util.Locale.ROOT);
            java.util.Map<String, java.util.List<Object>> top = stack.get(stack.size() - 1);
            // A value of "{" opens a sub-block. It is appended under the key, so repeating the key
            // adds a second block instead of merging into the first.
            if (value.equals("{")) {
                java.util.Map<String, java.util.List<Object>> sub = new LinkedHashMap<>();
                top.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(sub);
                stack.add(sub);
            } else {
                // a trailing * and surrounding quotes are dropped from the value
                if (value.endsWith("*")) value = value.substring(0, value.length() - 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                top.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(value);
            }
        }
    }

    public String source() {
        return source;
    }

    /** Notes about the file, such as an include that could not be followed. */
    public java.util.List<String> notes() {
        return notes;
    }

    /** A fingerprint of what was read, to tell whether it has changed. */
    public String fingerprint() {
        // The string follows the sections in insertion order, so the same settings in another
        // order, or read from another source, give a different fingerprint.
        return source + "#" + Integer.toHexString(sections.toString().hashCode());
    }

    // section accessors

    /** the value of the first occurrence of a key in [libdefaults] */
    public String libdefault(String key) {
        Map<String, java.util.List<Object>> lib = sections.get("libdefaults");
        if (lib == null) return null;
        java.util.List<Object> v = lib.get(key.toLowerCase(java.util.Locale.ROOT));
        if (v == null) return null;
        // The first occurrence in reading order wins, so a value from an earlier included file
        // beats a later one. Values that are blocks ({ ... }) are passed over.
        for (Object o : v) {
            if (o instanceof String) return (String) o;
        }
        return null;
    }

    // -------------------------------------------------------------- libdefaults

    public String defaultRealm() {
        String r = libdefault("default_realm");
        return r == null || r.isEmpty() ? null : r;
    }

    public java.util.Set<String> realms() {
        Map<String, java.util.List<Object>> r = sections.get("realms");
        // The names keep the case they were written in. The set is a view that follows the
        // underlying map.
        return r == null ? java.util.Collections.emptySet()
                : java.util.Collections.unmodifiableSet(r.keySet());
    }

    /** the values of one key in the block for one realm, in the order they appear */
    public java.util.List<String> realmValues(String realm, String key) {
        java.util.List<String> out = new java.util.ArrayList<>();
        Map<String, java.util.List<Object>> realms = sections.get("realms");
        if (realms == null) return out;
        java.util.List<Object> entries = realms.get(realm);
        // without an exact match, the realm name is matched ignoring case
        if (entries == null) {
            for (Map.Entry<String, java.util.List<Object>> e : realms.entrySet()) {
                // There is no break, so when several realm names match ignoring case, the last one
                // in file order wins.
                if (e.getKey().equalsIgnoreCase(realm)) entries = e.getValue();
            }
        }
        if (entries == null) return out;
        // A realm written as two separate blocks yields two maps here. Their values are joined in
        // file order.
        for (Object o : entries) {
            if (!(o instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, java.util.List<Object>> m = (Map<String, java.util.List<Object>>) o;
            // keys inside a realm block were folded to lower case when read
            java.util.List<Object> v = m.get(key.toLowerCase(java.util.Locale.ROOT));
            if (v == null) continue;
            for (Object s : v) if (s instanceof String) out.add((String) s);
        }
        return out;
    }

    /**
     * The KDCs named for a realm, in the order the file lists them. An empty list
     * is not a failure; {@code dns_lookup_kdc} defaults to true.
     */
    public java.util.List<String> kdcs(String realm) {
        return realmValues(realm, "kdc");
    }

    public boolean dnsLookupKdc() {
        return bool(libdefault("dns_lookup_kdc"), true);
    }

    public boolean dnsLookupRealm() {
        return bool(libdefault("dns_lookup_realm"), false);
    }

    /** udp_preference_limit, kept within 1 to 32700; 1465 when not set */
    public int udpPreferenceLimit() {
        long v = number(libdefault("udp_preference_limit"), 1465);
        // For example, 0 gives 1 and 100000 gives 32700. Text that is not a number keeps 1465.
        return (int) Math.max(1, Math.min(32700, v));
    }

    /** how long to wait for one try at a KDC, in milliseconds */
    public int kdcTimeoutMs() {
        String v = libdefault("kdc_timeout");
        if (v == null || v.isEmpty()) return 10000;
        try {
            // a trailing s means seconds; a bare number is milliseconds
            if (v.endsWith("s")) return (int) Math.max(100, Math.min(300000, Long.parseLong(v.substring(0, v.length() - 1).trim()) * 1000));
            return (int) Math.max(100, Math.min(300000, Long.parseLong(v.trim())));
        } catch (NumberFormatException e) {
            return 10000;
        }
    }

    /** {@code max_retries}, kept within 1 to 10; 3 when not set */
    public int maxRetries() {
        return (int) Math.max(1, Math.min(10, number(libdefault("max_retries"), 3)));
    }

    /** tolerated clock skew in seconds; 300 when not set */
    public int clockSkewSeconds() {
        // This has a floor of 1 and no cap. Text that is not a number keeps 300.
        return (int) Math.max(1, number(libdefault("clockskew"), 300));
    }

    /** allow_weak_crypto - when off, weak enctypes are left off the list */
    public boolean allowWeakCrypto() {
        return bool(libdefault("allow_weak_crypto"), false);
    }

    /** Ask for forwardable tickets. Off by default. */
    public boolean forwardable() {
        return bool(libdefault("forwardable"), false);
    }

    /** Sync the client's clock from the KDC. On by default. */
    public boolean kdcTimesync() {
        // Only a number is read here. Text such as "false" is not a number, so it keeps the
        // default of 1 and gives true.
        return number(libdefault("kdc_timesync"), 1) != 0;
    }

    /**
     * How, if at all, the client canonicalizes a host name before it builds a
     * service principal: {@code true}, {@code false} or {@code fallback}. The
     * default is fallback.
     */
    public String dnsCanonicalizeHostname() {
        String v = libdefault("dns_canonicalize_hostname");
        if (v == null) return "fallback";
        // Only true, yes and 1 mean true. Any other word, including on, gives "false", unlike
        // bool().
        v = v.trim().toLowerCase(java.util.Locale.ROOT);
        if (v.equals("true") || v.equals("yes") || v.equals("1")) return "true";
        if (v.equals("fallback")) return "fallback";
        return "false";
    }

    /**
     * How long a ticket is asked to live, in milliseconds; 24 hours when not set.
     */
    public long ticketLifetimeMs() {
        // The default is 86,400 s, which is 86,400,000 ms.
        return duration(libdefault("ticket_lifetime"), 24 * 3600);
    }

    /** the enctypes to ask for in the ticket, [libdefaults] default_tkt_enctypes */
    public int[] tktEnctypes() {
        return enctypes("default_tkt_enctypes", null);
    }

    /** the enctypes from [libdefaults] default_tgs_enctypes */
    public int[] tgsEnctypes() {
        return enctypes("default_tgs_enctypes", null);
    }

    /**
     * The enctypes named under a key that are permitted and implemented here, in
     * the order the file gives them. Each one left out is added to
     * {@code skipped}, when given, with the reason.
     */
    public int[] enctypes(String key, java.util.List<String> skipped) {
        java.util.List<String> skip = skipped == null ? new java.util.ArrayList<>() : skipped;
        java.util.List<Integer> asked = list(libdefault(key), skip);
        // permitted_enctypes, when given, limits what may be asked for
        String permittedText = libdefault("permitted_enctypes");
        // A permitted_enctypes that is present but empty gives the default list, not an empty one.
        // Names it cannot read are dropped without a note.
        java.util.List<Integer> permitted = permittedText == null ? null
                : list(permittedText, new java.util.ArrayList<>());
        boolean weak = allowWeakCrypto();
        java.util.List<Integer> out = new java.util.ArrayList<>();
        // The checks run in a fixed order: duplicate, permitted_enctypes, implemented, approved
        // mode, weak. Each skipped id gets exactly one reason, the first check it fails.
        for (Integer id : asked) {
            if (out.contains(id)) continue;
            if (permitted != null && !permitted.contains(id)) {
                skip.add(Krb5Names.etype(id) + " (not in permitted_enctypes)");
                continue;
            }
            Krb5Crypto.EType e = Krb5Crypto.of(id);
            if (e == null) {
                skip.add(Krb5Names.etype(id) + " (not implemented)");
                continue;
            }
            // weak enctypes are left out in approved mode, and otherwise unless
            // allow_weak_crypto is set
            if (e.weak() && ApprovedMode.on()) {
                skip.add(e + " (approved mode)");
                continue;
            }
            if (e.weak() && !weak) {
                skip.add(e + " (allow_weak_crypto is false)");
                continue;
            }
            out.add(id);
        }
        int[] r = new int[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    /**
     * an enctype list in the file's own words; a leading - removes, a leading +
     * adds, and a missing or empty list gives the defaults
     */
    private java.util.List<Integer> list(String text, java.util.List<String> skip) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            // With no list given, the defaults are 18, 17, 20, 19, 23, in that order of
            // preference.
            out.add(18); out.add(17);
            out.add(20); out.add(19);
            out.add(23);
            return out;
        }
        // Names may be split by spaces or commas. A leading separator yields an empty first token,
        // which is skipped.
        for (String t : text.split("[\\s,]+")) {
            if (t.isEmpty()) continue;
            boolean minus = t.startsWith("-");
            String name = t.startsWith("-") || t.startsWith("+") ? t.substring(1) : t;
            // Names are looked up in lower case, so DEFAULT and Aes256-CTS are accepted.
            java.util.List<Integer> ids = ids(name.toLowerCase(java.util.Locale.ROOT));
            if (ids == null) {
                skip.add(t + " (unknown name)");
                continue;
            }
            if (ids.isEmpty()) {
                skip.add(t + " (DES/3DES/Camellia, not implemented)");
                continue;
            }
            for (Integer id : ids) {
                // out holds Integer objects, so remove(id) drops that enctype by value; with an
                // int it would remove by index instead. A leading - only removes what earlier
                // tokens added. For example, "DEFAULT -rc4-hmac" gives 18, 17, 20, 19, while
                // "-rc4-hmac" alone gives an empty list.
                if (minus) out.remove(id);
                else if (!out.contains(id)) out.add(id);
            }
        }
        return out;
    }

    /**
     * a name to its enctypes, where names can stand for several; empty when known
     * but not implemented, null when unknown
     */
    static java.util.List<Integer> ids(String n) {
        java.util.List<Integer> l = new java.util.ArrayList<>();
        switch (n) {
            case "18": case "aes256-cts-hmac-sha1-96": case "aes256-cts": case "aes256-sha1":
                l.add(18); return l;
            case "17": case "aes128-cts-hmac-sha1-96": case "aes128-cts": case "aes128-sha1":
                l.add(17); return l;
            case "20": case "aes256-cts-hmac-sha384-192": case "aes256-sha2":
                l.add(20); return l;
            case "19": case "aes128-cts-hmac-sha256-128": case "aes128-sha2":
                l.add(19); return l;
            case "23": case "rc4-hmac": case "arcfour-hmac-md5": case "arcfour-hmac": case "rc4":
                l.add(23); return l;
            case "des-cbc-crc": case "1": case "des-cbc-md5": case "3": case "des-cbc-md4":
            case "des-hmac-sha1": case "des3-cbc-sha1": case "16": case "des3-cbc-sha1-kd": case "des3-hmac-sha1":
            case "24": case "des": case "des3":
            case "camellia128-cts": case "camellia256-cts": case "camellia128-cts-cmac": case "camellia256-cts-cmac":
            case "camellia":
            case "rc4-hmac-exp": case "arcfour-hmac-exp":
                // known, just not implemented: the answer is "skip", not "this file
                // is nonsense"
                return l;
            case "default":
                l.add(18); l.add(17);
                l.add(20); l.add(19);
                l.add(23); return l;
            case "aes":
                l.add(18); l.add(17);
                l.add(20); l.add(19); return l;
            default:
                return null;
        }
    }

    /**
     * The realm a host belongs to, from domain_realm. The most specific match
     * wins: the host itself before a domain, and a domain before the part above
     * it - .realm.example.com before .example.com, before .com.
     */
    public String realmForHost(String host) {
        Map<String, java.util.List<Object>> dr = sections.get("domain_realm");
        if (dr == null || host == null) return null;
        String h = host.toLowerCase(java.util.Locale.ROOT);
        String exact = first(dr.get(h));
        if (exact != null) return exact;
        // For "a.b.example.com" this tries ".b.example.com", then ".example.com", then ".com". A
        // key without a leading dot matches only as the exact host.
        for (int dot = h.indexOf('.'); dot >= 0; dot = h.indexOf('.', dot + 1)) {
            String r = first(dr.get(h.substring(dot)));
            if (r != null) return r;
        }
        return null;
    }

    private static String first(java.util.List<Object> v) {
        if (v == null) return null;
        // Empty strings are passed over, so an empty mapping falls through to the next, less
        // specific key.
        for (Object o : v) if (o instanceof String && !((String) o).isEmpty()) return (String) o;
        return null;
    }

    /**
     * Settings this client does not act on, for the log: libdefaults keys it does
     * not read, keys in realm blocks other than kdc, and whole sections other
     * than libdefaults, realms and domain_realm.
     */
    public java.util.List<String> unused() {
        Set<String> used = new LinkedHashSet<>(java.util.Arrays.asList(
                "default_realm", "dns_lookup_kdc", "dns_lookup_realm", "udp_preference_limit",
                "kdc_timeout", "max_retries", "clockskew", "allow_weak_crypto", "forwardable",
                "kdc_timesync", "dns_canonicalize_hostname", "ticket_lifetime",
                "default_tkt_enctypes", "default_tgs_enctypes", "permitted_enctypes", "noaddresses"));
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Map.Entry<String, Map<String, java.util.List<Object>>> s : sections.entrySet()) {
            String name = s.getKey();
            if (name.equals("libdefaults")) {
                for (String k : s.getValue().keySet()) {
                    if (!used.contains(k)) out.add("libdefaults " + k);
                }
            } else if (name.equals("realms")) {
                // every key other than kdc in any realm block, each named once
                Set<String> other = new LinkedHashSet<>();
                for (java.util.List<Object> entries : s.getValue().values()) {
                    for (Object o : entries) {
                        if (!(o instanceof java.util.Map)) continue;
                        for (Object k : ((java.util.Map<?, ?>) o).keySet()) {
                            // Only keys inside realm blocks are checked. The top-level keys are
                            // realm names. domain_realm is never reported.
                            if (!k.equals("kdc")) other.add(String.valueOf(k));
                        }
                    }
                }
                for (String k : other) out.add("realms " + k);
            } else if (!name.equals("domain_realm")) {
                // any other section is named whole
                out.add("[" + name + "]");
            }
        }
        return out;
    }

    /** One line describing what was read, for the log. */
    public String describe() {
        java.util.List<String> skipped = new java.util.ArrayList<>();
        int[] tkt = enctypes("default_tkt_enctypes", skipped);
        StringBuilder sb = new StringBuilder(source);
        sb.append(": default realm ").append(defaultRealm() == null ? "(none)" : defaultRealm());
        sb.append(", ").append(realms().size()).append(" realm(s)");
        sb.append(", dns_lookup_kdc ").append(dnsLookupKdc())
                .append(", dns_lookup_realm ").append(dnsLookupRealm());
        sb.append(", udp_preference_limit ").append(udpPreferenceLimit());
        sb.append(", enctypes [");
        for (int i = 0; i < tkt.length; i++) sb.append(i == 0 ? "" : " ").append(Krb5Names.etype(tkt[i]));
        sb.append(']');
        // A reason that repeats is shown once, in the order it was first seen.
        if (!skipped.isEmpty()) sb.append(", skipped ").append(String.join(", ", new java.util.LinkedHashSet<>(skipped)));
        return sb.toString();
    }

    // ---------------------------------------------------------------- parsing

    static boolean bool(String v, boolean dflt) {
        if (v == null || v.isEmpty()) return dflt;
        String t = v.trim().toLowerCase(java.util.Locale.ROOT);
        if (t.equals("true") || t.equals("yes") || t.equals("on") || t.equals("1")) return true;
        if (t.equals("false") || t.equals("no") || t.equals("off") || t.equals("0")) return false;
        return dflt;
    }

    static long number(String v, long dflt) {
        if (v == null || v.isEmpty()) return dflt;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * a lifetime in milliseconds, from seconds ({@code 2000}), hours:minutes[:seconds]
     * ({@code 12:30}) or d/h/m/s units, alone or combined ({@code 48h}, {@code 1d12h}).
     * Anything else keeps the default rather than stopping the logon on a typo.
     */
    static long duration(String v, long dfltSeconds) {
        if (v == null || v.trim().isEmpty()) return dfltSeconds * 1000;
        String t = v.trim().toLowerCase(java.util.Locale.ROOT);
        try {
            // Examples: "2000" gives 2,000,000 ms, "12:30" gives 45,000 s, and "1d12h" gives
            // 129,600 s.
            if (t.matches("\\d+")) return Long.parseLong(t) * 1000;
            if (t.matches("\\d+:\\d+(:\\d+)?")) {           // hours:minutes[:seconds]
                String[] p = t.split(":");
                long s = Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60
                        + (p.length > 2 ? Long.parseLong(p[2]) : 0);
                return s * 1000;
            }
            long total = 0;
            boolean any = false;
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(\\d+)\\s*([dhms])").matcher(t);
            // find() skips anything between matches, so "1d junk" counts as one day. Text with no
            // unit match, such as "10x", keeps the default.
            while (m.find()) {
                any = true;
                long n = Long.parseLong(m.group(1));
                switch (m.group(2)) {
                    case "d": total += n * 86400; break;
                    case "h": total += n * 3600;  break;
                    case "m": total += n * 60;    break;
                    default:  total += n;
                }
            }
            return (any ? total : dfltSeconds) * 1000;
        } catch (NumberFormatException e) {
            return dfltSeconds * 1000;
        }
    }
}
