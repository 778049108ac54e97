package branevik.licensing.core;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A signed revocation list: a number and the names of the revoked licenses. The empty list
 * {@link #NONE} has number 0 and an empty signature.
 */
public final class Revocations {

    /**
     * A higher() call accepts any verified list numbered above 0 over this one, so this list gives
     * way as soon as a real list arrives.
     */
    public static final Revocations NONE = new Revocations(0, Collections.<String>emptyList(), "");

    /** The revocation number; a higher number replaces a lower one. */
    public final int number;
    /** The names of the revoked licenses. */
    public final List<String> names;
    /** The base64 Ed25519 signature of the revoked line followed by a newline. */
    public final String sig;

    public Revocations(int number, List<String> names, String sig) {
        this.number = number;
        // The names are copied, so later changes to the caller's list do not reach this object.
        this.names = Collections.unmodifiableList(new ArrayList<String>(names));
        this.sig = sig;
    }

    /** The "revoked" line (tab-separated, without the newline). */
    public String line() {
        StringBuilder sb = new StringBuilder("revoked\t").append(number);
        for (String n : names) {
            sb.append('\t').append(n);
        }
        return sb.toString();
    }

    /** The revoked and revoked_sig lines as text. */
    public String text() {
        return line() + "\nrevoked_sig\t" + sig + "\n";
    }

    public boolean revokes(String licenseName) {
        return names.contains(licenseName);
    }

    /** True when the signature over the line verifies against one of the given trusted roots. */
    public boolean valid(Map<String, PublicKey> roots) {
        // This is an identity check: another empty list with number 0 is not NONE and must still
        // pass the signature check.
        if (this == NONE) {
            return true;
        }
        // The signed bytes are the line plus one newline in UTF-8, e.g. number 3 with names a and
        // b gives "revoked\t3\ta\tb\n". Any change to line()'s format breaks every existing
        // signature.
        byte[] line = (line() + "\n").getBytes(StandardCharsets.UTF_8);
        for (PublicKey k : roots.values()) {
            try {
                Signature s = Signature.getInstance("Ed25519");
                s.initVerify(k);
                s.update(line);
                // A bad base64 text or an unusable key only moves on to the next root. With no
                // roots, the result is false.
                if (s.verify(Base64.getDecoder().decode(sig.trim()))) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /** The higher of two lists by number, checking the signature when accepting "other". */
    public Revocations higher(Revocations other, Map<String, PublicKey> roots) {
        // Only a strictly higher number replaces this list, so on equal numbers the current one
        // stays. Only the incoming list is verified here.
        if (other != null && other.number > number && other.valid(roots)) {
            return other;
        }
        return this;
    }

    /** Parses the revoked and revoked_sig lines of a text; null without a revoked line. */
    public static Revocations parse(String text) throws IllegalArgumentException {
        String line = null;
        String sig = null;
        // Removing CR lets CRLF text parse. When there are several revoked lines, the last one
        // wins.
        for (String l : text.replace("\r", "").split("\n")) {
            if (l.startsWith("revoked\t")) {
                line = l;
            } else if (l.startsWith("revoked_sig\t")) {
                sig = l.substring("revoked_sig\t".length()).trim();
            }
        }
        if (line == null) {
            return null;
        }
        if (sig == null) {
            throw new IllegalArgumentException("the revocation list has no revoked_sig line");
        }
        return of(line, sig);
    }

    /** Builds from one "revoked" line and its signature. */
    public static Revocations of(String revokedLine, String sig) throws IllegalArgumentException {
        // Trimming also drops leading and trailing tabs. The -1 keeps inner empty fields, and the
        // loop below skips them.
        String[] f = revokedLine.trim().split("\t", -1);
        if (f.length < 2 || !f[0].equals("revoked")) {
            throw new IllegalArgumentException("not a revoked line: " + revokedLine);
        }
        List<String> names = new ArrayList<String>();
        for (int x = 2; x < f.length; x++) {
            if (!f[x].isEmpty()) {
                names.add(f[x]);
            }
        }
        try {
            // The number is not range-checked, so 0 or a negative number parses but never wins in
            // higher().
            return new Revocations(Integer.parseInt(f[1]), names, sig.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("the revocation list's number is not a number: " + revokedLine);
        }
    }

    /**
     * Reads the revocation list from an answer body. Accepted are the line-pair text
     * ({@link #parse}), a JSON array of entries, an object with a "revocations" array, or a single
     * entry object. An entry is either a line-pair text or an object with "revoked" (a full
     * revoked line, or a bare number with an optional "names" array) and "revoked_sig". The
     * result is the highest numbered list that verifies against the roots; unreadable entries
     * are skipped, and {@link #NONE} is returned when nothing is usable.
     */
    public static Revocations fromAnswer(String body, Map<String, PublicKey> roots) {
        Revocations best = NONE;
        String t = body == null ? "" : body.trim();
        // Any body that does not start with { or [ is read as line-pair text. A null or empty body
        // parses to null and gives NONE.
        if (!t.startsWith("{") && !t.startsWith("[")) {
            // the line-pair text (revoked + revoked_sig lines)
            try {
                Revocations r = parse(t);
                // Comparing against NONE means the parsed list is returned only if it is numbered
                // above 0 and verifies.
                return r == null ? NONE : best.higher(r, roots);
            } catch (Exception ex) {
                return NONE;
            }
        }
        Object v;
        try {
            v = Json.parse(t);
        } catch (Exception ex) {
            return NONE;
        }
        List<Object> entries = new ArrayList<Object>();
        if (v instanceof List) {
            entries.addAll((List<?>) v);
        } else if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            // An object without a "revocations" array is treated as one entry.
            if (m.get("revocations") instanceof List) {
                entries.addAll((List<?>) m.get("revocations"));
            } else {
                entries.add(m);
            }
        }
        for (Object o : entries) {
            try {
                Revocations r = null;
                if (o instanceof String) {
                    r = parse((String) o);
                } else if (o instanceof Map) {
                    Map<?, ?> m = (Map<?, ?>) o;
                    Object rev = m.get("revoked");
                    Object sig = m.get("revoked_sig");
                    // An entry without a string signature is skipped, not rejected.
                    if (!(sig instanceof String)) {
                        continue;
                    }
                    if (rev instanceof String && ((String) rev).startsWith("revoked\t")) {
                        r = of((String) rev, (String) sig);
                    } else if (rev instanceof Number || rev instanceof String) {
                        // A bare number or a plain string becomes the number field, e.g.
                        // {"revoked":7,"names":["a"]} gives "revoked\t7\ta". Text that is not a
                        // plain integer fails parseInt and the entry is skipped.
                        StringBuilder line = new StringBuilder("revoked\t").append(rev);
                        if (m.get("names") instanceof List) {
                            for (Object n : (List<?>) m.get("names")) {
                                line.append('\t').append(n);
                            }
                        }
                        r = of(line.toString(), (String) sig);
                    }
                }
                if (r != null) {
                    // Entry order matters only on equal numbers, where the first verified entry is
                    // kept.
                    best = best.higher(r, roots);
                }
            } catch (Exception ex) {
                // an unreadable entry is skipped
            }
        }
        return best;
    }

    @Override
    public String toString() {
        // Any list numbered 0 prints as no list, not only NONE.
        return number == 0 ? "no revocation list" : "revocation list " + number + " " + names;
    }
}
