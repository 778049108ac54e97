/*
 * Parses a PDF byte array into its object graph. The constructor finds the cross-reference data
 * from the trailing startxref offset, following Prev chains and xref streams. When that table is
 * missing or does not lead to a catalog dictionary, it falls back to scanning the whole file for
 * object headers. Indirect objects are read lazily through resolve, which looks up the offset
 * table, parses with the inner Lexer and caches results by object number; members of object
 * streams are parsed in bulk and memoized. When the trailer names an /Encrypt dictionary, Crypt
 * derives a key for the empty user password, and strings and stream bytes are decrypted as they
 * are read. decode expands stream bodies through the supported filters, and every step is checked
 * against a wall-clock deadline and a byte budget.
 */
package com.branevik.content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PdfReader {
    /**
     * The one failure that escapes the parse paths: the constructor, repair and object() rethrow
     * it while turning other IOException and RuntimeException types into null objects or a repair,
     * so raising it stops the whole read rather than blanking a single object.
     */
    static final class Unreadable extends IOException {
        private static final long serialVersionUID = 1L;

        Unreadable(String message) {
            super(message);
        }
    }

    /**
     * Holds a name with #xx escapes already expanded and bytes mapped one to one through
     * ISO-8859-1; toString puts the slash back, so the key Type prints as "/Type".
     */
    record Name(String name) {
        public String toString() {
            return "/" + name;
        }
    }

    /**
     * An indirect reference "num gen R". Record equality compares both fields, which is how
     * decryptStrings and decode recognise the encryption dictionary and how readObjectAt spots a
     * /Length that points at its own object.
     */
    record Ref(int num, int gen) {
    }

    /**
     * Raw string bytes after escape or hex decoding; decryption produces a new PdfString rather
     * than changing this one.
     */
    record PdfString(byte[] bytes) {
        String text() {
            return PdfReader.textString(bytes);
        }
    }

    /**
     * Points into the reader's whole-file array b without copying: start and length bound the
     * body, and ref is the object the stream belongs to, whose number and generation feed the
     * per-object decryption key in decode.
     */
    static final class Stream {
        final Map<String, Object> dict;
        final int start;
        final int length;
        final Ref ref;
        Stream(Map<String, Object> dict, int start, int length, Ref ref) {
            this.dict = dict;
            this.start = start;
            this.length = length;
            this.ref = ref;
        }
    }

    /**
     * Caps subsection counts, the size of the offset table built from xref streams, and the number
     * of uncached object reads.
     */
    static final int MAX_OBJECTS = 500000;
    /**
     * Limits nesting of arrays and dictionaries in the lexer, so deeply nested input fails with an
     * IOException instead of overflowing the stack.
     */
    static final int MAX_DEPTH = 64;
    final byte[] b;
    /**
     * An absolute time in epoch milliseconds, computed once in the constructor from the relative
     * allowance.
     */
    private final long deadline;
    /**
     * Taken once at construction; count() spends it through take(n) and reports why() when it is
     * used up.
     */
    private final Budget budget = Budget.current();
    private int objectsRead;
    /**
     * Maps an object number to three longs: {0,0,0} when free, {1, byte offset, generation} for an
     * object in the file body, {2, containing object stream number, index} for a compressed one.
     * readSection only adds numbers not yet present, and readXref starts from the newest section,
     * so newer updates win over older ones.
     */
    private final Map<Integer, long[]> xref = new HashMap<>();
    /**
     * The newest section's trailer from readXref, or the last trailer found by repair, possibly
     * merged with an XRef stream dictionary; never null after construction.
     */
    Map<String, Object> trailer = new LinkedHashMap<>();
    /**
     * Resolved objects keyed by object number only, including null for broken or missing objects
     * so they are not reparsed.
     */
    private final Map<Integer, Object> cache = new HashMap<>();
    /**
     * Parsed members of each object stream, keyed by the stream's own object number. objStream
     * stores the map before parsing, so a stream reached again while it is being read gets the
     * partial map instead of recursing.
     */
    private final Map<Integer, Map<Integer, Object>> objStreams = new HashMap<>();
    /**
     * Null unless the constructor opened an encryption dictionary; while null, strings and streams
     * are returned as stored.
     */
    private Crypt crypt;
    /**
     * The encryption dictionary's own reference, whose contents decryptStrings and decode always
     * leave undecrypted; null when /Encrypt is a direct dictionary.
     */
    private Ref encryptRef;
    /**
     * Set once repair() has rebuilt the offset table from a full scan.
     */
    boolean repaired;

    /**
     * deadlineMillis is a duration from now, not an absolute time. The constructor either leaves a
     * usable trailer with a Root reference or throws Unreadable.
     */
    PdfReader(byte[] pdf, long deadlineMillis) throws Unreadable {
        this.b = pdf;
        this.deadline = System.currentTimeMillis() + deadlineMillis;
        // The header may sit anywhere in the first 1024 bytes, so files with leading junk are
        // still accepted.
        if (indexOf(pdf, "%PDF-".getBytes(StandardCharsets.US_ASCII), 0, Math.min(pdf.length, 1024)) < 0)
            throw new Unreadable("not a PDF");
        try {
            readXref();
        } catch (Unreadable u) {
            // A deadline or object-cap failure inside readXref aborts at once instead of falling
            // through to the slower repair scan.
            throw u;
        } catch (RuntimeException | IOException ignored) {
            // a broken offset table is dropped; repair() rebuilds it below
            xref.clear();
            trailer = new LinkedHashMap<>();
        }
        // Repair runs when no entries were read, the trailer has no Root reference, or Root does
        // not resolve to a dictionary. The resolve call here fills the cache, which repair clears
        // again.
        if (xref.isEmpty() || !(trailer.get("Root") instanceof Ref) || !(resolve(trailer.get("Root")) instanceof Map<?, ?>))
            repair();

        // An encrypted document's strings and streams are unreadable until the password
        // is verified; only the empty one is tried.
        Object enc = trailer.get("Encrypt");
        if (enc != null) {
            // A direct /Encrypt dictionary leaves encryptRef null, so no indirect object is
            // excluded from decryption.
            encryptRef = enc instanceof Ref r ? r : null;
            Object d = resolve(enc);
            if (d instanceof Map<?, ?> m) {
                crypt = Crypt.open(map(m), trailer.get("ID"));
                // Objects already cached, such as the catalog, the encryption dictionary and
                // resolved /Length values, were read before crypt existed and still hold
                // ciphertext strings, so both caches are emptied to force rereading with
                // decryption.
                cache.clear();
                objStreams.clear();
            }
        }
    }

    /**
     * Throws once the deadline has passed; late() only reports it, for callers that prefer to stop
     * quietly.
     */
    void checkTime() throws Unreadable {
        if (late()) throw new Unreadable("took too long");
    }

    boolean late() {
        return System.currentTimeMillis() > deadline;
    }

    private void readXref() throws IOException {
        // Only the last 2048 bytes are searched, and the last occurrence there is taken; without a
        // match the constructor falls back to repair.
        int sx = lastIndexOf(b, "startxref".getBytes(StandardCharsets.US_ASCII), Math.max(0, b.length - 2048));
        if (sx < 0) throw new IOException("no startxref");
        // Skips the nine letters of "startxref"; the next token should be the byte offset of the
        // newest section.
        Lexer lx = new Lexer(sx + 9);
        Object off = lx.next();
        if (!(off instanceof Number n)) throw new IOException("no xref offset");
        Set<Long> seen = new HashSet<>();
        boolean first = true;
        long at = n.longValue();
        // The walk ends at a non-positive or out-of-range offset, at an offset already visited,
        // which breaks Prev loops, or once 1000 offsets have been recorded, counting XRefStm
        // offsets too.
        while (at > 0 && at < b.length && seen.add(at) && seen.size() < 1000) {
            checkTime();
            Map<String, Object> t = readSection((int) at);
            if (first) {
                // Only the newest section's trailer becomes the document trailer; older ones
                // contribute just their entries, Prev and XRefStm.
                trailer = t;
                first = false;
            }
            // In a hybrid file the XRefStm stream is read right after its classic table and before
            // Prev, so its entries fill gaps ahead of older sections but cannot override the
            // classic entries just read.
            if (t.get("XRefStm") instanceof Number xs && seen.add(xs.longValue()))
                readSection(xs.intValue());
            // A missing or non-numeric Prev yields -1, which ends the loop.
            at = t.get("Prev") instanceof Number pv ? pv.longValue() : -1;
        }
    }

    /**
     * Adds the entries of one section at byte offset at, whether a classic "xref" table or a
     * cross-reference stream, and returns its trailer dictionary, or the stream dictionary, which
     * carries the same keys.
     */
    private Map<String, Object> readSection(int at) throws IOException {
        Lexer lx = new Lexer(at);
        lx.skipSpace();
        if (startsWith(b, lx.pos, "xref")) {
            lx.pos += 4;
            // Each pass reads one "start count" subsection header, until the "trailer" keyword is
            // reached.
            while (true) {
                lx.skipSpace();
                if (startsWith(b, lx.pos, "trailer")) {
                    lx.pos += 7;
                    Object t = lx.next();
                    if (t instanceof Map<?, ?> m) return map(m);
                    throw new IOException("no trailer");
                }
                Object start = lx.next(), count = lx.next();
                if (!(start instanceof Number s) || !(count instanceof Number c)
                        || c.intValue() < 0 || c.intValue() > MAX_OBJECTS)
                    throw new IOException("bad xref subsection");
                for (int i = 0; i < c.intValue(); i++) {
                    lx.skipSpace();
                    int line = lx.pos;
                    // Each entry is offset, generation and an n or f keyword; entry i of a
                    // subsection starting at s gets number s + i, so "3 2" followed by two entries
                    // defines objects 3 and 4. Any other keyword adds nothing.
                    Object o = lx.next(), g = lx.next(), kind = lx.next();
                    if (!(o instanceof Number on) || !(g instanceof Number gn) || !(kind instanceof Keyword k))
                        throw new IOException("bad xref entry at " + line);
                    int num = s.intValue() + i;
                    if (k.word.equals("n") && !xref.containsKey(num))
                        xref.put(num, new long[]{1, on.longValue(), gn.longValue()});
                    else if (k.word.equals("f") && !xref.containsKey(num))
                        xref.put(num, new long[]{0, 0, 0});
                }
            }
        }
        // A cross-reference stream: an indirect object whose dictionary carries the table.
        Object o = readObjectAt(at, null);
        if (!(o instanceof Stream s)) throw new IOException("no xref at " + at);
        Map<String, Object> d = s.dict;
        // Decryption is skipped because false is passed, and decode also never decrypts a stream
        // typed XRef.
        byte[] data = decode(s, false);
        // /W gives the byte width of each of the three fields; with W [1 2 1] every entry is 4
        // bytes, and bytes 1 to 2 form a big-endian offset or stream number.
        List<Object> w = list(d.get("W"));
        if (w.size() != 3) throw new IOException("bad /W");
        int[] ws = {num(w.get(0)), num(w.get(1)), num(w.get(2))};
        int size = num(d.get("Size"));
        // /Index lists pairs of first object number and count; without it a single run covers 0 to
        // Size - 1.
        List<Object> index = d.get("Index") == null ? List.of(0, size) : list(d.get("Index"));
        int pos = 0, entry = ws[0] + ws[1] + ws[2];
        // Rejects entries of zero or negative total width, which would never advance pos, and
        // entries wider than 32 bytes.
        if (entry <= 0 || entry > 32) throw new IOException("bad /W");
        for (int k = 0; k + 1 < index.size(); k += 2) {
            int first = num(index.get(k)), n = num(index.get(k + 1));
            // Stops early if the decoded data is shorter than the entries claim, leaving the rest
            // of the run unread.
            for (int i = 0; i < n && pos + entry <= data.length; i++) {
                // Every 4096 entries the clock and the table size are checked, keeping the cost of
                // a huge /Size bounded.
                if ((i & 0xFFF) == 0) {
                    checkTime();
                    if (xref.size() > MAX_OBJECTS) throw new Unreadable("more than 500000 objects");
                }
                // A zero-width type field defaults to type 1, an in-use object at a file offset.
                long type = ws[0] == 0 ? 1 : field(data, pos, ws[0]);
                long f2 = field(data, pos + ws[0], ws[1]);
                long f3 = field(data, pos + ws[0] + ws[1], ws[2]);
                pos += entry;
                // Unknown types are skipped and numbers already present keep their earlier, newer
                // entry.
                if (!xref.containsKey(first + i) && (type == 0 || type == 1 || type == 2))
                    xref.put(first + i, new long[]{type, f2, f3});
            }
        }
        return d;
    }

    /**
     * Reads w bytes as an unsigned big-endian number: bytes 0x01 0x2C with w = 2 give 256 + 44 =
     * 300; w = 0 gives 0.
     */
    private static long field(byte[] d, int pos, int w) {
        long v = 0;
        for (int i = 0; i < w; i++) v = v << 8 | d[pos + i] & 0xFF;
        return v;
    }

    /** Rebuilds the cross-reference by scanning for "N G obj" headers, keeps the last
     *  trailer found, and falls back to searching for the document catalog. */
    private void repair() throws Unreadable {
        // Everything read so far is discarded, including cached objects that may have come from
        // wrong offsets.
        repaired = true;
        xref.clear();
        cache.clear();
        objStreams.clear();
        Map<String, Object> lastTrailer = null;
        // Stops five bytes short of the end so that b[i + 2] and the trailer lookahead stay in
        // bounds.
        for (int i = 0; i < b.length - 5; i++) {
            if ((i & 0xFFFF) == 0) checkTime();
            // Matches "obj" preceded by a space, line break or start of file, then walks backwards
            // over whitespace, the generation digits, more whitespace and the object number
            // digits; for "12 0 obj" this records object 12, generation 0, at the offset of the
            // '1'.
            if (b[i] == 'o' && b[i + 1] == 'b' && b[i + 2] == 'j'
                    && (i == 0 || b[i - 1] == ' ' || b[i - 1] == '\n' || b[i - 1] == '\r')) {
                int p = i - 1;
                while (p > 0 && white(b[p])) p--;
                int ge = p;
                while (p >= 0 && b[p] >= '0' && b[p] <= '9') p--;
                if (p == ge) continue;
                int gs = p + 1;
                while (p > 0 && white(b[p])) p--;
                int ne = p;
                while (p >= 0 && b[p] >= '0' && b[p] <= '9') p--;
                // Requires digits for both numbers, at most six for the generation and nine for
                // the object number, so both parseInt calls stay within int range.
                if (p == ne || ge - gs > 5 || ne - p > 9) continue;
                try {
                    int num = Integer.parseInt(new String(b, p + 1, ne - p, StandardCharsets.US_ASCII));
                    int gen = Integer.parseInt(new String(b, gs, ge - gs + 1, StandardCharsets.US_ASCII));
                    // A later header for the same number overwrites an earlier one, so the copy
                    // nearest the end of the file is kept.
                    xref.put(num, new long[]{1, p + 1, gen});
                } catch (NumberFormatException ignored) {
                    // not an object header after all
                }
            } else if (b[i] == 't' && startsWith(b, i, "trailer")) {
                try {
                    Object t = new Lexer(i + 7).next();
                    if (t instanceof Map<?, ?> m) lastTrailer = map(m);
                } catch (IOException | RuntimeException ignored) {
                    // not a trailer after all
                }
            }
        }
        trailer = lastTrailer != null ? lastTrailer : new LinkedHashMap<>();
        // Iterates over a copy because compressed members are added to xref inside the loop;
        // resolving each object also fills the cache.
        for (var e : new ArrayList<>(xref.entrySet())) {
            try {
                Object o = resolve(new Ref(e.getKey(), (int) e.getValue()[2]));
                // Members of each object stream are registered as type 2 entries unless the header
                // scan already found them as plain objects; the index slot stays 0 because
                // objStream looks members up by number.
                if (o instanceof Stream s && "ObjStm".equals(name(s.dict.get("Type")))) {
                    for (Integer k : objStream(e.getKey()).keySet()) xref.putIfAbsent(k, new long[]{2, e.getKey(), 0});
                }
                // When no trailer dictionary supplied Root, a cross-reference stream's dictionary
                // is merged in, bringing its Root, Info and ID keys.
                if (o instanceof Stream s && "XRef".equals(name(s.dict.get("Type")))
                        && trailer.get("Root") == null) trailer.putAll(s.dict);
            } catch (Unreadable u) {
                throw u;
            } catch (IOException | RuntimeException ignored) {
                // a damaged object is unreadable but not fatal
            }
        }
        // As a last resort, the first object reached in the map's iteration order whose Type is
        // /Catalog becomes Root.
        if (!(trailer.get("Root") instanceof Ref)) {
            for (Integer k : xref.keySet()) {
                try {
                    Object o = resolve(new Ref(k, (int) xref.get(k)[2]));
                    if (o instanceof Map<?, ?> m && "Catalog".equals(name(m.get("Type")))) {
                        trailer.put("Root", new Ref(k, (int) xref.get(k)[2]));
                        break;
                    }
                } catch (Unreadable u) {
                    throw u;
                } catch (IOException | RuntimeException ignored) {
                    // keep looking
                }
            }
        }
        if (!(trailer.get("Root") instanceof Ref)) throw new Unreadable("no document catalog");
    }

    /**
     * Follows reference chains for up to 32 hops; a chain still ending in a Ref, such as a cycle
     * where object 1 is "2 0 R" and object 2 is "1 0 R", yields null, as does a reference to a
     * missing object. A value that is not a Ref is returned unchanged.
     */
    Object resolve(Object o) throws Unreadable {
        int depth = 0;
        while (o instanceof Ref r && depth++ < 32) o = object(r);
        return o instanceof Ref ? null : o;
    }

    /**
     * Looks objects up by number alone; the generation in r is not checked against the table.
     */
    private Object object(Ref r) throws Unreadable {
        if (cache.containsKey(r.num)) return cache.get(r.num);
        // Only uncached reads count toward the cap, so repeated references to the same object cost
        // nothing after the first.
        if (++objectsRead > MAX_OBJECTS) throw new Unreadable("too many objects");
        checkTime();
        Object o;
        long[] e = xref.get(r.num);
        o = null;
        try {
            // A missing number, a free entry, or an offset outside the file all read as null.
            if (e == null) {
                // leave null
            } else if (e[0] == 1 && e[1] >= 0 && e[1] < b.length)
                o = readObjectAt((int) e[1], r);
            else if (e[0] == 2) o = objStream((int) e[1]).get(r.num);
        } catch (Unreadable u) {
            throw u;
        } catch (IOException | RuntimeException broken) {
            o = null;   // a broken object reads as null
        }
        // Past 20,000 entries objects are still returned but no longer cached, so rereading them
        // parses again and counts toward MAX_OBJECTS.
        if (cache.size() < 20_000) cache.put(r.num, o);
        return o;
    }

    private Map<Integer, Object> objStream(int num) throws IOException {
        Map<Integer, Object> done = objStreams.get(num);
        if (done != null) return done;
        Map<Integer, Object> out = new HashMap<>();
        objStreams.put(num, out);
        // The containing stream is looked up with generation 0, and objStream fails soft: anything
        // but a stream yields an empty member map.
        Object resolved = resolve(new Ref(num, 0));
        if (!(resolved instanceof Stream s)) return out;
        // Object streams are decrypted here, and their members are never decrypted again
        // individually, since they come from the already decrypted data.
        byte[] data = decode(s, true);
        // N is the number of header pairs and First the offset of the first member within the
        // decoded data.
        int n = num(s.dict.get("N")), first = num(s.dict.get("First"));
        Lexer head = new Lexer(data, 0);
        // At most 100,000 pairs are read; a negative N gives none. The header stops at the first
        // pair that is not two numbers, leaving later slots null.
        int[][] pairs = new int[Math.max(0, Math.min(n, 100_000))][];
        for (int i = 0; i < pairs.length; i++) {
            Object objNum = head.next(), offset = head.next();
            if (!(objNum instanceof Number an) || !(offset instanceof Number cn)) break;
            pairs[i] = new int[]{an.intValue(), cn.intValue()};
        }
        // Parse each start offset once, in offset order, and skip entries that start
        // inside an object already read.
        int[][] byOffset = java.util.Arrays.stream(pairs)
                .filter(p -> p != null && first + p[1] >= 0 && first + p[1] < data.length)
                .sorted((x, y) -> Integer.compare(x[1], y[1])).toArray(int[][]::new);
        // end marks where the last parsed member stopped and lastAt where it began. With pairs
        // (5,0), (6,0) and (7,3) and a member at 0 that ends at offset 10, object 5 is parsed,
        // object 6 shares the same value, and object 7 starts inside it and is skipped.
        int end = -1, lastAt = -1, read = 0;
        Object last = null;
        for (int[] p : byOffset) {
            int at = first + p[1];
            if (at == lastAt) {
                if (last != null) out.put(p[0], last);
                continue;
            }
            if (at < end) continue;
            read++;
            if ((read & 0xFF) == 0) checkTime();
            lastAt = at;
            last = null;
            try {
                Lexer lx = new Lexer(data, at);
                last = lx.next();
                end = lx.pos;
                // A member that fails to parse stays absent, so get() later returns null for it.
                out.put(p[0], last);
            } catch (IOException | RuntimeException parseError) {
                last = null;    // a broken object reads as null
            }
        }
        return out;
    }

    /** Reads an indirect object; returns a Stream, a map, or any other object. */
    private Object readObjectAt(int at, Ref ref) throws IOException {
        Lexer lx = new Lexer(at);
        // Every indirect object must open with "N G obj"; otherwise the read fails with an
        // IOException that callers turn into a null object or a repair.
        Object n = lx.next(), g = lx.next(), kw = lx.next();
        if (!(n instanceof Number) || !(g instanceof Number) || !(kw instanceof Keyword k)
                || !k.word.equals("obj")) throw new IOException("no object at " + at);
        // The reference the caller followed takes precedence over the header's numbers, so
        // decryption keys match how the object was reached.
        Ref self = ref != null ? ref : new Ref(((Number) n).intValue(), ((Number) g).intValue());
        Object o = lx.next();
        // Remembers where the object ended so the lexer can be rewound when no "stream" keyword
        // follows.
        int save = lx.pos;
        lx.skipSpace();
        if (o instanceof Map<?, ?> m && startsWith(b, lx.pos, "stream")) {
            // Skips the keyword and then an optional CR and an optional LF, so CRLF, LF and bare
            // CR line ends are all accepted before the body.
            int p = lx.pos + 6;
            if (p < b.length && b[p] == '\r') p++;
            if (p < b.length && b[p] == '\n') p++;
            Map<String, Object> dict = map(m);
            int len = -1;
            Object l = dict.get("Length");
            if (l instanceof Number ln) len = ln.intValue();
            else if (l instanceof Ref lr && !lr.equals(self)) {
                Object lv = resolve(lr);
                len = lv instanceof Number ln2 ? ln2.intValue() : -1;
            }
            // The /Length can be wrong: fall back to finding "endstream".
            if (len < 0 || p + len > b.length || !endstreamNear(p + len)) {
                int end = indexOf(b, "endstream".getBytes(StandardCharsets.US_ASCII), p, b.length);
                // Without any "endstream", the body runs to the end of the file.
                len = (end < 0 ? b.length : end) - p;
                while (len > 0 && (b[p + len - 1] == '\n' || b[p + len - 1] == '\r')) len--;
            }
            return new Stream(dict, p, Math.max(0, len), self);
        }
        lx.pos = save;
        // Only non-stream objects go through string decryption; a stream's dictionary is returned
        // as parsed.
        return decryptStrings(o, self);
    }

    /**
     * Accepts up to four whitespace bytes between the body's end and the keyword.
     */
    private boolean endstreamNear(int end) {
        int p = end;
        while (p < b.length && p < end + 4 && white(b[p])) p++;
        return startsWith(b, p, "endstream");
    }

    /** Strings inside an encrypted document are ciphertext too; ref is the object they
     *  sit in, since its number feeds the per-object key. */
    private Object decryptStrings(Object o, Ref ref) {
        // Contents of the encryption dictionary, such as O and U, are kept as stored because
        // Crypt.open reads them as raw bytes.
        if (crypt == null || ref == null || ref.equals(encryptRef)) return o;
        return crypt.strings(o, ref);
    }

    /** A stream's bytes with its filters applied, or null for a filter that is not
        supported. Input and output sizes are charged to the budget. */
    byte[] decode(Stream s, boolean decrypt) throws IOException {
        checkTime();
        // Clamps the body to the file end, so a length running past it reads only what exists.
        int end = Math.min(b.length, s.start + s.length);
        // The raw size is charged before the copy is made, so an over-budget stream fails before
        // allocating.
        count(end - s.start);
        byte[] raw = Arrays.copyOfRange(b, s.start, end);
        if (decrypt && crypt != null && s.ref != null && !s.ref.equals(encryptRef)
                && !"XRef".equals(name(s.dict.get("Type")))) {
            raw = crypt.stream(raw, s.ref, s.dict);
            count(raw.length);
        }
        // Filter and DecodeParms may each be a single value or parallel arrays; the i-th parameter
        // dictionary belongs to the i-th filter, and a missing one acts as an empty map with
        // default values.
        Object filterRaw = resolve(s.dict.get("Filter"));
        Object parmsRaw = resolve(s.dict.get("DecodeParms"));
        List<Object> filters = filterRaw instanceof List<?> l ? new ArrayList<>(l) : filterRaw == null ? List.of() : List.of(filterRaw);
        List<Object> parms = parmsRaw instanceof List<?> l ? new ArrayList<>(l) : parmsRaw == null ? List.of() : List.of(parmsRaw);
        byte[] data = raw;
        for (int i = 0; i < filters.size(); i++) {
            String name = name(resolve(filters.get(i)));
            Object parm = i < parms.size() ? resolve(parms.get(i)) : null;
            Map<String, Object> dp = parm instanceof Map<?, ?> m ? map(m) : Map.of();
            // Both full filter names and their abbreviated forms are accepted.
            switch (name == null ? "" : name) {
                case "FlateDecode", "Fl" -> data = predict(inflate(data), dp);
                // EarlyChange defaults to 1 when the parameter is absent.
                case "LZWDecode", "LZW" -> data = predict(lzw(data, num(dp.getOrDefault("EarlyChange", 1)) != 0), dp);
                case "ASCIIHexDecode", "AHx" -> data = hexFilter(data);
                case "ASCII85Decode", "A85" -> data = a85(data);
                case "RunLengthDecode", "RL" -> data = runLength(data);
                case "Crypt" -> {
                    // already stripped above for streams that are encrypted
                }
                // Any other filter, including image codecs, makes the whole result null, even when
                // earlier filters in the chain succeeded.
                default -> { return null; }
            }
        }
        return data;
    }

    /** Charges bytes to the budget, failing once it runs out. */
    private void count(long n) throws Unreadable {
        if (!budget.take(n)) throw new Unreadable(budget.why());
    }

    /** Initial buffer size: the input length, kept between 64 bytes and 1 MiB. */
    private static int start(byte[] in) {
        // A 10-byte input gets a 64-byte start buffer and a 5 MB input gets 1 MiB; the output
        // streams grow past this as needed.
        return Math.max(64, Math.min(in.length, 1 << 20));
    }

    /** Flate data, whole or torn: returns what inflates before an error too. */
    private byte[] inflate(byte[] in) throws IOException {
        // Try zlib-wrapped data first, then raw deflate with no header.
        for (boolean nowrap : new boolean[]{false, true}) {
            Inflater inf = new Inflater(nowrap);
            try {
                inf.setInput(in);
                ByteArrayOutputStream out = new ByteArrayOutputStream(start(in));
                byte[] buf = new byte[16384];
                while (!inf.finished()) {
                    int n;
                    try {
                        n = inf.inflate(buf);
                    } catch (DataFormatException e) {
                        // Output produced before a format error is returned as is; an error with
                        // no output moves on to the next mode.
                        if (out.size() > 0) return out.toByteArray();
                        throw e;
                    }
                    // Truncated input, or data that asks for a preset dictionary, ends the loop
                    // with whatever has inflated so far instead of spinning with zero progress.
                    if (n == 0 && (inf.needsInput() || inf.needsDictionary())) return out.toByteArray();
                    // Each chunk is charged before it is kept, so highly compressed input stops
                    // partway once the budget runs out.
                    count(n);
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } catch (DataFormatException ignored) {
            } finally {
                // Releases the Inflater's native memory on every path, including the early
                // returns.
                inf.end();
            }
        }
        // Both modes failed without output, so the stream decodes to nothing rather than raising
        // an error.
        return new byte[0];
    }

    /** TIFF and PNG row predictors. */
    private byte[] predict(byte[] in, Map<String, Object> dp) throws Unreadable {
        int predictor = num(dp.getOrDefault("Predictor", 1));
        // Predictor 1, or none at all, leaves the data untouched.
        if (predictor < 2) return in;
        int colors = Math.max(1, num(dp.getOrDefault("Colors", 1)));
        int bpc = Math.max(1, num(dp.getOrDefault("BitsPerComponent", 8)));
        int columns = Math.max(1, num(dp.getOrDefault("Columns", 1)));
        // bpp is the whole-byte distance to the same component of the previous pixel, never below
        // 1. For 8-bit RGB, colors 3 and bpc 8 give bpp 3, and 100 columns give 300-byte rows.
        int bpp = Math.max(1, (colors * bpc + 7) / 8);
        long rowBytes = ((long) colors * bpc * columns + 7) / 8;
        // Rows above 16 MiB are rejected before the row buffers are allocated.
        if (rowBytes <= 0 || rowBytes > 1 << 24) throw new Unreadable("bad predictor columns");
        int row = (int) rowBytes;
        count(in.length);   // covers the result too: it is rows of this many bytes
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        // TIFF rows carry no tag byte and a trailing partial row is dropped; for bit depths other
        // than 8 rows are copied unchanged.
        if (predictor == 2) {   // TIFF horizontal differencing (8-bit only)
            byte[] cur = new byte[row];
            for (int p = 0; p + row <= in.length; p += row) {
                System.arraycopy(in, p, cur, 0, row);
                if (bpc == 8)
                    for (int i = bpp; i < row; i++) cur[i] += cur[i - bpp];
                out.writeBytes(cur);
            }
            return out.toByteArray();
        }
        byte[] prev = new byte[row], cur = new byte[row];
        // Predictor values other than 2 are decoded as PNG: each row is one tag byte followed by
        // row bytes, with a the byte to the left, b the byte above and c the byte above-left. Tags
        // outside 1 to 4 pass bytes through.
        for (int p = 0; p < in.length; p += row + 1) {
            int type = in[p] & 0xFF;
            // A short final row is zero-filled for the arithmetic, and only its n real bytes are
            // written.
            int n = Math.min(row, in.length - p - 1);
            if (n <= 0) break;
            Arrays.fill(cur, (byte) 0);
            System.arraycopy(in, p + 1, cur, 0, n);
            for (int i = 0; i < row; i++) {
                int a = i >= bpp ? cur[i - bpp] & 0xFF : 0;
                int b = prev[i] & 0xFF;
                int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
                int x = cur[i] & 0xFF;
                cur[i] = (byte) (switch (type) {
                    case 1 -> x + a;
                    case 2 -> x + b;
                    case 3 -> x + (a + b) / 2;
                    case 4 -> {
                        // Paeth picks whichever of a, b and c is nearest a + b - c, breaking ties
                        // in the order a, b, c; with a = 10, b = 20 and c = 15 the estimate is 15,
                        // the distances are 5, 5 and 0, so c is used.
                        int paeth = a + b - c, pa = Math.abs(paeth - a), pb = Math.abs(paeth - b), pc = Math.abs(paeth - c);
                        yield x + (pa <= pb && pa <= pc ? a : pb <= pc ? b : c);
                    }
                    default -> x;
                });
            }
            out.write(cur, 0, n);
            // Swaps the buffers so the decoded row becomes the row above; the first row's
            // predecessor is all zeros.
            byte[] t = prev;
            prev = cur;
            cur = t;
        }
        return out.toByteArray();
    }

    /** LZW, MSB first. Stops at the end code or at corrupt input, keeping what decoded. */
    private byte[] lzw(byte[] in, boolean early) throws Unreadable {
        ByteArrayOutputStream out = new ByteArrayOutputStream(start(in));
        List<byte[]> table = new ArrayList<>();
        int bits = 9;
        long buffer = 0;
        int have = 0;
        byte[] prev = null;
        // Starts with 258 entries: every single byte, then placeholders for the clear and end
        // codes.
        resetLzw(table);
        for (byte x : in) {
            buffer = buffer << 8 | x & 0xFF;
            have += 8;
            while (have >= bits) {
                // Takes the next bits-wide code from the top of the unread bits, most significant
                // bit first.
                int code = (int) (buffer >> have - bits & (1 << bits) - 1);
                have -= bits;
                // The clear code resets the table and the width and forgets the previous entry.
                if (code == 256) {
                    resetLzw(table);
                    bits = 9;
                    prev = null;
                    continue;
                }
                if (code == 257) return out.toByteArray();
                byte[] entry;
                if (code < table.size()) entry = table.get(code);
                else if (prev != null && code == table.size()) {
                    entry = Arrays.copyOf(prev, prev.length + 1);
                    entry[prev.length] = prev[0];
                } else return out.toByteArray();   // corrupt: keep what decoded
                count(entry.length);
                out.writeBytes(entry);
                // The table stops growing at 4096 entries, and later codes reuse the existing
                // entries.
                if (prev != null && table.size() < 4096) {
                    byte[] add = Arrays.copyOf(prev, prev.length + 1);
                    add[prev.length] = entry[0];
                    table.add(add);
                }
                prev = entry;
                // With EarlyChange the width grows one code sooner: once the table holds 511
                // entries, size counts as 512 and the next code is read with 10 bits, whereas
                // without it the table must reach 512 first.
                int size = table.size() + (early ? 1 : 0);
                bits = size >= 2048 ? 12 : size >= 1024 ? 11 : size >= 512 ? 10 : 9;
            }
        }
        return out.toByteArray();
    }

    private static void resetLzw(List<byte[]> table) {
        table.clear();
        for (int i = 0; i < 256; i++) table.add(new byte[]{(byte) i});
        table.add(new byte[0]);   // 256: clear
        table.add(new byte[0]);   // 257: end
    }

    private byte[] hexFilter(byte[] in) throws Unreadable {
        // Charges half the input plus one byte, the most hex() can produce from it.
        count(in.length / 2 + 1);
        return hex(in);
    }

    /**
     * Stops at '>' and ignores non-hex bytes such as whitespace; an odd final digit is padded with
     * zero, so "ABC" gives 0xAB 0xC0.
     */
    private static byte[] hex(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length / 2);
        int hi = -1;
        for (byte x : in) {
            if (x == '>') break;
            int v = Character.digit(x, 16);
            if (v < 0) continue;
            if (hi < 0) hi = v;
            else {
                out.write(hi * 16 + v);
                hi = -1;
            }
        }
        if (hi >= 0) out.write(hi * 16);
        return out.toByteArray();
    }

    private byte[] a85(byte[] in) throws Unreadable {
        ByteArrayOutputStream out = new ByteArrayOutputStream(start(in));
        long v = 0;
        int n = 0, i = 0;
        // An optional opening "<~" is skipped, and the first '~' ends the data.
        if (in.length > 1 && in[0] == '<' && in[1] == '~') i = 2;
        for (; i < in.length; i++) {
            byte x = in[i];
            if (x == '~') break;
            // 'z' stands for four zero bytes, but only between groups; inside a group it is
            // ignored by the range check below.
            if (x == 'z' && n == 0) {
                count(4);
                out.writeBytes(new byte[4]);
                continue;
            }
            if (x < '!' || x > 'u') continue;
            // Five base-85 digits form one 32-bit group, written high byte first.
            v = v * 85 + (x - '!');
            if (++n == 5) {
                count(4);
                for (int k = 3; k >= 0; k--) out.write((int) (v >> 8 * k) & 0xFF);
                v = 0;
                n = 0;
            }
        }
        // A final partial group of n characters is padded with the highest digit to five and
        // yields n - 1 bytes, so three characters give two bytes; a lone leftover character yields
        // nothing.
        if (n > 1) {
            for (int k = n; k < 5; k++) v = v * 85 + 84;
            for (int k = 3; k > 4 - n; k--) out.write((int) (v >> 8 * k) & 0xFF);
        }
        return out.toByteArray();
    }

    /**
     * Length byte 0 to 127 copies the next len + 1 bytes, 128 ends the data, and 129 to 255
     * repeats the next byte 257 - len times, so 254 followed by 'A' gives "AAA".
     */
    private byte[] runLength(byte[] in) throws Unreadable {
        ByteArrayOutputStream out = new ByteArrayOutputStream(start(in));
        int i = 0, runs = 0;
        while (i < in.length) {
            int len = in[i++] & 0xFF;
            if (len == 128) break;
            if (len < 128) {
                int n = Math.min(len + 1, in.length - i);
                count(n);
                out.write(in, i, n);
                i += n;
            } else if (i < in.length) {
                byte v = in[i++];
                count(257 - len);
                for (int k = 0; k < 257 - len; k++) out.write(v);
            }
            // check the clock now and then on long inputs
            if ((++runs & 0xFFFF) == 0) checkTime();
        }
        return out.toByteArray();
    }

    // === PDF objects and the lexer that reads them ===

    record Keyword(String word) {
    }

    /**
     * An inner class so the one-argument constructor reads the reader's file bytes; the
     * two-argument one parses any buffer, such as decoded object stream data. depth is per
     * instance, so each Lexer tracks its own nesting.
     */
    final class Lexer {
        final byte[] d;
        int pos;

        Lexer(int pos) {
            this(PdfReader.this.b, pos);
        }

        Lexer(byte[] d, int pos) {
            this.d = d;
            this.pos = pos;
        }

        /**
         * A '%' comment is skipped to the end of its line, and NUL counts as whitespace.
         */
        void skipSpace() {
            while (pos < d.length) {
                byte c = d[pos];
                if (white(c)) pos++;
                else if (c == '%') while (pos < d.length && d[pos] != '\n' && d[pos] != '\r') pos++;
                else return;
            }
        }

        /** Reads one object, noticing a trailing "n G R" reference. */
        Object next() throws IOException {
            // After an integer, two more tokens are read ahead and the position is restored unless
            // they are an integer and R, so "[1 2 3]" stays three numbers while "5 0 R" becomes
            // Ref(5, 0).
            Object o = token();
            if (o instanceof Number n1 && isInt(n1)) {
                int save = pos;
                Object o2 = token();
                if (o2 instanceof Number n2 && isInt(n2)) {
                    Object o3 = token();
                    if (o3 instanceof Keyword k && k.word.equals("R"))
                        return new Ref(n1.intValue(), n2.intValue());
                }
                pos = save;
            }
            return o;
        }

        /**
         * word() returns Long for integers and Double for reals, so "1.0 0 R" is not taken as a
         * reference.
         */
        private boolean isInt(Number n) {
            return n instanceof Long || n instanceof Integer;
        }

        Object token() throws IOException {
            skipSpace();
            // Returns null at the end of input; the keyword "null" also returns null, so callers
            // cannot tell the two apart.
            if (pos >= d.length) return null;
            byte c = d[pos];
            switch (c) {
                case '<' -> {
                    if (pos + 1 < d.length && d[pos + 1] == '<') {
                        pos += 2;
                        // Nesting is counted across dictionaries and arrays together, and depth
                        // drops again on the way out.
                        if (++depth > MAX_DEPTH) throw new IOException("nested too deep");
                        Map<String, Object> m = new LinkedHashMap<>();
                        while (true) {
                            skipSpace();
                            if (pos >= d.length) break;
                            if (d[pos] == '>' && pos + 1 < d.length && d[pos + 1] == '>') {
                                pos += 2;
                                break;
                            }
                            Object k = next();
                            // A null key, from end of input or a "null" keyword, ends the
                            // dictionary.
                            if (k == null) break;
                            if (k instanceof Name kn) {
                                skipSpace();
                                // A name directly followed by ">>" is stored with a null value, so
                                // a dangling key does not swallow the closing delimiter.
                                if (pos < d.length && d[pos] == '>' && pos + 1 < d.length && d[pos + 1] == '>') {
                                    m.put(kn.name, null);
                                    continue;
                                }
                                m.put(kn.name, next());
                            }
                        }
                        depth--;
                        return m;
                    }
                    // A single '<' opens a hex string that runs to the next '>', or to the end of
                    // input if there is none.
                    pos++;
                    int end = pos;
                    while (end < d.length && d[end] != '>') end++;
                    byte[] h = hex(Arrays.copyOfRange(d, pos, end));
                    pos = Math.min(d.length, end + 1);
                    return new PdfString(h);
                }
                case '[' -> {
                    pos++;
                    if (++depth > MAX_DEPTH) throw new IOException("nested too deep");
                    List<Object> l = new ArrayList<>();
                    while (true) {
                        skipSpace();
                        if (pos >= d.length) break;
                        if (d[pos] == ']') {
                            pos++;
                            break;
                        }
                        int before = pos;
                        Object o = next();
                        // Skips a byte when next() made no progress, so the loop cannot spin on
                        // the same position.
                        if (pos == before) {
                            pos++;
                            continue;
                        }
                        l.add(o);
                    }
                    depth--;
                    return l;
                }
                // Stray closing and brace delimiters come back as one-character keywords, which is
                // also how callers see "}" in a content stream.
                case ')', '>', ']', '{', '}' -> {
                    pos++;
                    return new Keyword(String.valueOf((char) c));
                }
                case '/' -> {
                    pos++;
                    ByteArrayOutputStream n = new ByteArrayOutputStream();
                    while (pos < d.length && !white(d[pos]) && !delim(d[pos])) {
                        // A #xx escape becomes one byte, so "/A#20B" reads as "A B"; a '#' not
                        // followed by two hex digits is kept literally.
                        if (d[pos] == '#' && pos + 2 < d.length && Character.digit(d[pos + 1], 16) >= 0
                                && Character.digit(d[pos + 2], 16) >= 0) {
                            n.write(Character.digit(d[pos + 1], 16) * 16 + Character.digit(d[pos + 2], 16));
                            pos += 3;
                        } else n.write(d[pos++]);
                    }
                    return new Name(new String(n.toByteArray(), StandardCharsets.ISO_8859_1));
                }
                case '(' -> { return new PdfString(literal()); }
                default -> {
                    int start = pos;
                    while (pos < d.length && !white(d[pos]) && !delim(d[pos])) pos++;
                    // Ensures each call consumes at least one byte even when no word character is
                    // present.
                    if (pos == start) {
                        pos++;
                        return new Keyword(String.valueOf((char) c));
                    }
                    String w = new String(d, start, pos - start, StandardCharsets.ISO_8859_1);
                    return word(w);
                }
            }
        }

        private int depth;

        private Object word(String w) {
            return switch (w) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                case "null" -> null;
                default -> {
                    char f = w.charAt(0);
                    if (f >= '0' && f <= '9' || f == '-' || f == '+' || f == '.') {
                        try {
                            // Numbers without a dot parse as Long with a leading '+' removed; a
                            // value such as "1e5" fails here and reaches the fallback below.
                            if (w.indexOf('.') < 0) yield Long.parseLong(w.startsWith("+") ? w.substring(1) : w);
                            yield Double.parseDouble(w);
                        } catch (NumberFormatException e) {
                            // Malformed number: keep digits, dots and minus signs, drop
                            // anything from a later minus on, and read that; 0 if nothing is left.
                            String digits = w.replaceAll("[^0-9.\\-]", "");
                            try {
                                // For "12-3" the cleaned text stays "12-3", the regex drops "-3",
                                // and the result is 12.0.
                                yield digits.isEmpty() || digits.equals("-") || digits.equals(".")
                                        ? 0.0 : Double.parseDouble(digits.replaceFirst("(?<=.)-.*", ""));
                            } catch (NumberFormatException give) {
                                yield 0L;
                            }
                        }
                    }
                    // Any other bare word, such as obj, R, n, f or stream, becomes a Keyword.
                    yield new Keyword(w);
                }
            };
        }

        private byte[] literal() {
            // Called with pos on the opening parenthesis; balanced inner parentheses are kept as
            // text, and only the matching close ends the string.
            pos++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int nest = 1;
            while (pos < d.length) {
                byte c = d[pos++];
                if (c == '\\' && pos < d.length) {
                    byte e = d[pos++];
                    switch (e) {
                        case 'n' -> out.write('\n');
                        case 'r' -> out.write('\r');
                        case 't' -> out.write('\t');
                        case 'b' -> out.write('\b');
                        case 'f' -> out.write('\f');
                        // A backslash before a line break joins the lines, consuming CR, LF or
                        // CRLF.
                        case '\r' -> { if (pos < d.length && d[pos] == '\n') pos++; }
                        case '\n' -> { }
                        default -> {
                            // Octal escapes take one to three digits, so "\101" gives byte 65, and
                            // "\777" is masked to 0xFF.
                            if (e >= '0' && e <= '7') {
                                int v = e - '0';
                                for (int k = 0; k < 2 && pos < d.length && d[pos] >= '0' && d[pos] <= '7'; k++)
                                    v = v * 8 + (d[pos++] - '0');
                                out.write(v & 0xFF);
                            } else out.write(e);
                        }
                    }
                } else if (c == '(') {
                    nest++;
                    out.write(c);
                } else if (c == ')') {
                    if (--nest == 0) break;
                    out.write(c);
                } else out.write(c);
            }
            return out.toByteArray();
        }
    }

    static boolean white(byte c) {
        // NUL counts as whitespace along with the usual blank characters.
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    static boolean delim(byte c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}'
                || c == '/' || c == '%';
    }

    static Map<String, Object> map(Object o) {
        // Anything that is not a map gives an immutable empty map, so callers can call get()
        // without null checks.
        return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    static List<Object> list(Object o) {
        return o instanceof List<?> l ? (List<Object>) l : List.of();
    }

    static int num(Object o) {
        // Clamps a Long to the int range and truncates a Double through longValue; anything that
        // is not a Number gives 0.
        return o instanceof Number n ? (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, n.longValue())) : 0;
    }

    static double dbl(Object o) {
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    static String name(Object o) {
        return o instanceof Name n ? n.name : null;
    }

    static boolean startsWith(byte[] pdf, int at, String s) {
        // Compares raw bytes with the string's chars, so it only works for ASCII keywords; a match
        // that would run past the array returns false.
        if (at < 0 || at + s.length() > pdf.length) return false;
        for (int i = 0; i < s.length(); i++) if (pdf[at + i] != s.charAt(i)) return false;
        return true;
    }

    static int indexOf(byte[] pdf, byte[] what, int from, int to) {
        // Finds the first match lying entirely inside [from, to); returns -1 when there is none.
        search:
        for (int i = Math.max(0, from); i + what.length <= Math.min(pdf.length, to); i++) {
            for (int k = 0; k < what.length; k++) if (pdf[i + k] != what[k]) continue search;
            return i;
        }
        return -1;
    }

    static int lastIndexOf(byte[] pdf, byte[] what, int from) {
        search:
        for (int i = pdf.length - what.length; i >= from; i--) {
            for (int k = 0; k < what.length; k++) if (pdf[i + k] != what[k]) continue search;
            return i;
        }
        return -1;
    }

    /** A text string: UTF-16 or UTF-8 when it opens with a byte-order mark, PDFDocEncoding if not. */
    static String textString(byte[] s) {
        // A FE FF prefix means UTF-16BE and EF BB BF means UTF-8, with the mark dropped; otherwise
        // each byte goes through PdfFonts.pdfDoc.
        if (s.length >= 2 && (s[0] & 0xFF) == 0xFE && (s[1] & 0xFF) == 0xFF)
            return new String(s, 2, s.length - 2, StandardCharsets.UTF_16BE);
        if (s.length >= 3 && (s[0] & 0xFF) == 0xEF && (s[1] & 0xFF) == 0xBB && (s[2] & 0xFF) == 0xBF)
            return new String(s, 3, s.length - 3, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(s.length);
        for (byte x : s) sb.append(PdfFonts.pdfDoc(x & 0xFF));
        return sb.toString();
    }

    /** Standard-handler decryption with the empty user password.
        Object keys: RC4/AES-128 by MD5, AES-256 directly. */
    static final class Crypt {
        /**
         * A fixed 32-byte table, fed first into the key digest and used as the plaintext or digest
         * input of the /U checks.
         */
        private static final byte[] PAD = {
                0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41,
                0x64, 0x00, 0x4E, 0x56, (byte) 0xFF, (byte) 0xFA, 0x01, 0x08,
                0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68, 0x3E, (byte) 0x80,
                0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A};
        /**
         * The file key; the revision decides whether objectKey hashes it per object or uses it
         * directly.
         */
        final byte[] key;
        final int revision;
        /**
         * Each is "None", "V2" or the CFM name from the crypt filter, and decrypt chooses AES when
         * the name starts with "AES".
         */
        final String stringMethod, streamMethod;
        final boolean encryptMetadata;

        private Crypt(byte[] key, int revision, String stringMethod, String streamMethod, boolean encryptMetadata) {
            this.key = key;
            this.revision = revision;
            this.stringMethod = stringMethod;
            this.streamMethod = streamMethod;
            this.encryptMetadata = encryptMetadata;
        }

        static Crypt open(Map<String, Object> enc, Object id) throws Unreadable {
            if (!"Standard".equals(name(enc.get("Filter"))))
                throw new Unreadable("encrypted with a handler other than the standard one");
            int v = num(enc.get("V")), r = num(enc.get("R"));
            byte[] o = bytes(enc.get("O")), u = bytes(enc.get("U"));
            int p = num(enc.get("P"));
            // EncryptMetadata counts as true unless it is explicitly false.
            boolean meta = !Boolean.FALSE.equals(enc.get("EncryptMetadata"));
            String strM = "V2", strmM = "V2";
            // From V 4 on, string and stream methods come from the crypt filters named by StrF and
            // StmF in /CF.
            if (v >= 4) {
                Map<String, Object> cf = map(enc.get("CF"));
                strM = method(cf, name(enc.get("StrF")));
                strmM = method(cf, name(enc.get("StmF")));
            }
            try {
                if (r >= 5) {   // AES-256, algorithm 2.A
                    byte[] key = key6(u, bytes(enc.get("UE")), r);
                    if (key == null) throw new Unreadable("needs a password to open");
                    return new Crypt(key, r, strM, strmM, meta);
                }
                // V 1 uses 5 bytes; otherwise /Length in bits divided by 8 is clamped to 5 to 16
                // bytes, defaulting to 128 bits for V 4 and above and 40 below, so Length 128
                // gives 16 bytes.
                int len = v == 1 ? 5 : Math.max(5, Math.min(16, num(enc.getOrDefault("Length", v >= 4 ? 128 : 40)) / 8));
                byte[] first = new byte[0];
                // Only the first element of the trailer's ID array enters the digest; without one,
                // nothing is added.
                if (id instanceof List<?> l && !l.isEmpty() && l.get(0) instanceof PdfString ps) first = ps.bytes();
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(PAD);
                md5.update(o);
                // P enters as four little-endian bytes, so -4 becomes FC FF FF FF.
                md5.update(new byte[]{(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
                md5.update(first);
                if (r >= 4 && !meta) md5.update(new byte[]{-1, -1, -1, -1});
                byte[] key = Arrays.copyOf(md5.digest(), len);
                // From revision 3 the truncated digest is rehashed 50 more times, each result cut
                // back to len bytes.
                if (r >= 3) for (int i = 0; i < 50; i++)
                    key = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key), len);
                // The empty password matches only when /U's check bytes do.
                if (r == 2) {
                    // Revision 2 requires /U to equal the table encrypted with RC4 under the key.
                    byte[] check = rc4(key, PAD);
                    if (!Arrays.equals(Arrays.copyOf(u, 32), check))
                        throw new Unreadable("needs a password to open");
                } else {
                    MessageDigest m = MessageDigest.getInstance("MD5");
                    m.update(PAD);
                    m.update(first);
                    // Revision 3 and later encrypt MD5 of the table and the ID, then apply 19 more
                    // RC4 passes with the key XORed by the pass number, and compare only the first
                    // 16 bytes of /U.
                    byte[] check = rc4(key, m.digest());
                    for (int i = 1; i <= 19; i++) {
                        byte[] k2 = new byte[key.length];
                        for (int j = 0; j < key.length; j++) k2[j] = (byte) (key[j] ^ i);
                        check = rc4(k2, check);
                    }
                    if (!Arrays.equals(Arrays.copyOf(u, 16), Arrays.copyOf(check, 16)))
                        throw new Unreadable("needs a password to open");
                }
                return new Crypt(key, r, strM, strmM, meta);
            } catch (Unreadable u2) {
                throw u2;
            } catch (Exception e) {
                // Other failures, such as a missing digest or cipher, are wrapped so callers only
                // see Unreadable.
                throw new Unreadable("encryption not readable: " + e.getMessage());
            }
        }

        private static String method(Map<String, Object> cf, String filter) {
            // No filter name, or Identity, means values pass through undecrypted; a named filter
            // without CFM falls back to RC4.
            if (filter == null || filter.equals("Identity")) return "None";
            String m = name(map(cf.get(filter)).get("CFM"));
            return m == null ? "V2" : m;
        }

        private static byte[] key6(byte[] u, byte[] ue, int r) throws Exception {
            // /U must hold 32 hash bytes followed by 8 validation-salt and 8 key-salt bytes, and
            // /UE at least 32 bytes; anything shorter gives null, which open reports as needing a
            // password.
            if (u.length < 48 || ue.length < 32) return null;
            byte[] validation = Arrays.copyOfRange(u, 32, 40), keySalt = Arrays.copyOfRange(u, 40, 48);
            byte[] h = hash(new byte[0], validation, r);
            // The empty password is accepted only if hashing the validation salt reproduces the
            // first 32 bytes of /U.
            if (!Arrays.equals(h, Arrays.copyOf(u, 32))) return null;
            byte[] ik = hash(new byte[0], keySalt, r);
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ik, "AES"), new IvParameterSpec(new byte[16]));
            // Two AES blocks with a zero IV and no padding yield the 32-byte file key.
            return c.doFinal(Arrays.copyOf(ue, 32));
        }

        /** The 2.B hash (just SHA-256 for revision 5, the iterated hash for 6). */
        private static byte[] hash(byte[] password, byte[] salt, int r) throws Exception {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(password);
            sha256.update(salt);
            byte[] k = sha256.digest();
            if (r == 5) return k;
            for (int round = 0; ; round++) {
                // k1 is 64 copies of password plus k; with the empty password and a 32-byte k that
                // is 2048 bytes, a whole number of AES blocks as NoPadding requires.
                byte[] k1 = new byte[(password.length + k.length) * 64];
                for (int i = 0; i < 64; i++) {
                    System.arraycopy(password, 0, k1, i * (password.length + k.length), password.length);
                    System.arraycopy(k, 0, k1, i * (password.length + k.length) + password.length, k.length);
                }
                Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(k, 16), "AES"),
                        new IvParameterSpec(Arrays.copyOfRange(k, 16, 32)));
                byte[] e = c.doFinal(k1);
                int mod = 0;
                // The first 16 encrypted bytes, summed as unsigned values modulo 3, choose the
                // digest for the next round.
                for (int i = 0; i < 16; i++) mod += e[i] & 0xFF;
                String alg = switch (mod % 3) {
                    case 0 -> "SHA-256";
                    case 1 -> "SHA-384";
                    default -> "SHA-512";
                };
                k = MessageDigest.getInstance(alg).digest(e);
                // At least 64 rounds; after that it stops once the last byte of e is no more than
                // the number of rounds done minus 32.
                if (round >= 63 && (e[e.length - 1] & 0xFF) <= round + 1 - 32) return Arrays.copyOf(k, 32);
                if (round > 2000) return Arrays.copyOf(k, 32);   // degenerate input; never hang
            }
        }

        private static byte[] bytes(Object o) {
            // A missing or non-string value becomes an empty array, which fails the later length
            // and equality checks.
            return o instanceof PdfString s ? s.bytes() : new byte[0];
        }

        /** The per-object key; only AES-128 tags the salt "sAlT". */
        byte[] objectKey(Ref ref, boolean aes) throws Exception {
            // AES-256 revisions use the file key for every object, with no per-object hashing.
            if (revision >= 5) return key;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(key);
            // Appends the low three bytes of the object number and the low two of the generation,
            // little-endian.
            md5.update(new byte[]{(byte) ref.num, (byte) (ref.num >> 8), (byte) (ref.num >> 16),
                    (byte) ref.gen, (byte) (ref.gen >> 8)});
            if (aes) md5.update(new byte[]{0x73, 0x41, 0x6C, 0x54});
            // The object key is the file key length plus 5, capped at 16, so a 5-byte file key
            // gives a 10-byte object key.
            return Arrays.copyOf(md5.digest(), Math.min(key.length + 5, 16));
        }

        byte[] decrypt(byte[] data, Ref ref, String method) {
            try {
                if (method.equals("None")) return data;
                boolean aes = method.startsWith("AES");
                byte[] k = objectKey(ref, aes);
                // RC4 is symmetric, so the same call decrypts.
                if (!aes) return rc4(k, data);
                // AES data must be a 16-byte IV plus at least one whole block; input shorter than
                // 16 bytes decrypts to nothing and other odd lengths are returned unchanged.
                if (data.length < 32 || data.length % 16 != 0) return data.length < 16 ? new byte[0] : data;
                Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
                byte[] out = c.doFinal(data, 16, data.length - 16);
                // Trailing padding is stripped only when the last byte is between 1 and 16 and not
                // longer than the output; otherwise the plaintext is kept whole.
                int pad = out.length == 0 ? 0 : out[out.length - 1] & 0xFF;
                return pad >= 1 && pad <= 16 && pad <= out.length ? Arrays.copyOf(out, out.length - pad) : out;
            } catch (Exception e) {
                // Any cipher failure returns the input as it was, so one bad string or stream does
                // not abort the read.
                return data;
            }
        }

        byte[] stream(byte[] data, Ref ref, Map<String, Object> dict) {
            // When EncryptMetadata is false, metadata streams are stored in plain form and are
            // returned untouched.
            if (!encryptMetadata && "Metadata".equals(name(dict.get("Type")))) return data;
            return decrypt(data, ref, streamMethod);
        }

        Object strings(Object o, Ref ref) {
            // Walks lists and dictionaries recursively and builds new collections, decrypting
            // every string with the enclosing object's key; names, numbers and references pass
            // through unchanged.
            if (o instanceof PdfString s) return new PdfString(decrypt(s.bytes(), ref, stringMethod));
            if (o instanceof List<?> l) {
                List<Object> out = new ArrayList<>(l.size());
                for (Object x : l) out.add(strings(x, ref));
                return out;
            }
            if (o instanceof Map<?, ?> m) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (var e : m.entrySet()) out.put((String) e.getKey(), strings(e.getValue(), ref));
                return out;
            }
            return o;
        }

        /**
         * Runs the key schedule over all 256 state slots, cycling the key bytes, then XORs the
         * keystream into a new array; the input is left unchanged.
         */
        static byte[] rc4(byte[] key, byte[] data) {
            int[] s = new int[256];
            for (int i = 0; i < 256; i++) s[i] = i;
            int j = 0;
            for (int i = 0; i < 256; i++) {
                j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
            }
            byte[] out = new byte[data.length];
            int i = 0;
            j = 0;
            for (int k = 0; k < data.length; k++) {
                i = (i + 1) & 0xFF;
                j = (j + s[i]) & 0xFF;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
                out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xFF]);
            }
            return out;
        }
    }

}
