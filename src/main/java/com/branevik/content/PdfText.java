/*
 * Pulls page geometry and readable text out of a PDF held in memory, using PdfReader to resolve
 * objects and decode streams and PdfFonts to decode glyphs. Both info and text flatten the page
 * tree through pages and walk, which pass inherited resources and boxes down to each leaf page.
 * For each page, text joins the content streams and feeds them to an Interpreter, which tracks the
 * graphics and text matrices and reports each glyph's page position to Out. Out turns those
 * positions into spaces and line breaks and enforces the character limit. The deadline given to
 * PdfReader is checked during page loops, token loops, font loads and glyph decoding.
 */
package com.branevik.content;

import static com.branevik.content.PdfReader.dbl;
import static com.branevik.content.PdfReader.list;
import static com.branevik.content.PdfReader.map;
import static com.branevik.content.PdfReader.name;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Extracts a PDF's text content. */
public final class PdfText {

    private PdfText() {}

    /** Page count and first page's proportions. */
    public record Info(int pages, double width, double height) {}

    /** Page count and first page's size without extracting text. */
    static Info info(byte[] pdf, long deadlineMillis) throws IOException {
        PdfReader r = new PdfReader(pdf, deadlineMillis);
        // At most 100,000 leaf pages are collected, so the reported count never exceeds that.
        List<Page> pages = pages(r, 100_000);
        // These sizes are used when there are no pages or the first page's box does not have
        // exactly four entries.
        double w = 612, h = 792; // US-letter default
        if (!pages.isEmpty()) {
            List<Object> box = list(pages.get(0).box);
            if (box.size() == 4) {
                // Each corner is resolved on its own because any entry may be an indirect
                // reference.
                double x0 = dbl(r.resolve(box.get(0))), y0 = dbl(r.resolve(box.get(1)));
                double x1 = dbl(r.resolve(box.get(2))), y1 = dbl(r.resolve(box.get(3)));
                // Absolute differences accept corners in either order, so [0 792 612 0] still
                // gives 612 by 792.
                w = Math.abs(x1 - x0);
                h = Math.abs(y1 - y0);
            }
        }
        return new Info(pages.size(), w, h);
    }

    /** Extracts readable text: document info, page content, annotations and form fields. */
    static String text(byte[] pdf, int maxChars, long deadlineMillis) throws IOException {
        PdfReader r = new PdfReader(pdf, deadlineMillis);
        Out out = new Out(maxChars);
        // Document info strings first.
        Map<String, Object> info = map(r.resolve(r.trailer.get("Info")));
        for (String k : new String[]{"Title", "Subject", "Keywords", "Author"}) {
            // Only string values are written, so any other type stored under these keys is
            // ignored.
            if (r.resolve(info.get(k)) instanceof PdfReader.PdfString s) out.line(s.text());
        }
        // Shared across all pages, so an annotation object listed on several pages prints once.
        Set<Integer> annotsDone = new HashSet<>();
        for (Page p : pages(r, 100_000)) {
            if (out.full()) break;
            r.checkTime();
            // A fresh Interpreter per page resets the font cache and the set of forms already run,
            // so a form drawn on two pages contributes on each page.
            Interpreter in = new Interpreter(r, out);
            Object contents = r.resolve(p.dict.get("Contents"));
            List<Object> parts = contents instanceof List<?> l ? new ArrayList<>(l)
                    : contents == null ? List.of() : List.of(contents);
            // All parts are joined before interpreting because the content of one page may be
            // split across streams mid-operator; the newline keeps the last token of one part from
            // merging with the first token of the next.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            Set<Integer> partsDone = new HashSet<>();
            for (Object c : parts) {
                // A stream repeated in the Contents array contributes once.
                if (c instanceof PdfReader.Ref ref && !partsDone.add(ref.num())) continue;
                Object s = r.resolve(c);
                if (s instanceof PdfReader.Stream st) {
                    // A part that decodes to null is skipped rather than ending the page.
                    byte[] d = r.decode(st, true);
                    if (d != null) { all.writeBytes(d); all.write('\n'); }
                }
            }
            in.run(all.toByteArray(), map(r.resolve(p.resources)), Matrix.IDENTITY, 0);
            // Ends the page's text so the annotations and the next page start on a fresh line.
            out.newline();
            for (Object a : list(r.resolve(p.dict.get("Annots")))) {
                if (out.full()) break;
                if (a instanceof PdfReader.Ref ref && !annotsDone.add(ref.num())) continue;
                Map<String, Object> ad = map(r.resolve(a));
                if (r.resolve(ad.get("Contents")) instanceof PdfReader.PdfString s) out.line(s.text());
            }
        }
        // Form field values.
        Map<String, Object> catalog = map(r.resolve(r.trailer.get("Root")));
        // Form field values come last, after all pages and annotations, and are subject to the
        // same character limit.
        fields(r, list(r.resolve(map(r.resolve(catalog.get("AcroForm"))).get("Fields"))), out,
                new HashSet<>(), 0);
        return out.text();
    }

    /**
     * Depth-first over the field tree, writing each field's V string before its Kids; object
     * numbers in seen prevent cycles, and recursion stops below 20 levels; fields held directly
     * rather than by reference are not deduplicated.
     */
    private static void fields(PdfReader r, List<Object> list, Out out,
            Set<Integer> seen, int depth) throws IOException {
        if (depth > 20) return;
        for (Object o : list) {
            if (out.full()) return;
            if (o instanceof PdfReader.Ref ref && !seen.add(ref.num())) continue;
            Map<String, Object> f = map(r.resolve(o));
            if (r.resolve(f.get("V")) instanceof PdfReader.PdfString s) out.line(s.text());
            fields(r, list(r.resolve(f.get("Kids"))), out, seen, depth + 1);
        }
    }

    /**
     * dict is the leaf page dictionary; resources and box are the values in effect after
     * inheritance, with box already resolved.
     */
    private record Page(Map<String, Object> dict, Object resources, Object box) {}

    /** Flattens the page tree in document order, inheriting resources/box down the branches. */
    private static List<Page> pages(PdfReader r, int max) throws IOException {
        List<Page> out = new ArrayList<>();
        Map<String, Object> catalog = map(r.resolve(r.trailer.get("Root")));
        Set<Integer> seen = new HashSet<>();
        // The root starts with no inherited resources or box.
        walk(r, catalog.get("Pages"), null, null, out, seen, 0, max);
        return out;
    }

    /**
     * Stops past depth 64 or once max pages are collected. CropBox is preferred over MediaBox at
     * each node, so info reports the crop size when one is set. For example, a Pages node with
     * MediaBox [0 0 595 842] whose Page child has no box passes that box down to it.
     */
    private static void walk(PdfReader r, Object node, Object res, Object box,
            List<Page> out, Set<Integer> seen, int depth, int max) throws IOException {
        if (depth > 64 || out.size() >= max) return;
        // Revisiting an object number ends the branch, which breaks cycles in a malformed tree.
        if (node instanceof PdfReader.Ref ref && !seen.add(ref.num())) return;
        Map<String, Object> d = map(r.resolve(node));
        if (d.isEmpty()) return;
        // The nearest node that defines Resources wins over its ancestors.
        Object resources = d.get("Resources") != null ? d.get("Resources") : res;
        Object b = d.get("CropBox") != null ? d.get("CropBox")
                : d.get("MediaBox") != null ? d.get("MediaBox") : box;
        Object kids = r.resolve(d.get("Kids"));
        // Type Pages always branches; Type Page is always a leaf, even with Kids; a node with no
        // Type is a leaf only when it has no Kids list.
        if (!"Pages".equals(PdfReader.name(r.resolve(d.get("Type")))) && (!(kids instanceof List<?>)
                || "Page".equals(PdfReader.name(r.resolve(d.get("Type")))))) {
            out.add(new Page(d, resources, r.resolve(b)));
        } else {
            for (Object k : list(kids)) walk(r, k, resources, b, out, seen, depth + 1, max);
        }
    }

    /** Text accumulator with line breaking on vertical moves and word breaking on gaps. */
    static final class Out {
        final StringBuilder sb = new StringBuilder();
        /**
         * Only line truncates to the limit; glyph appends whole strings once it has started, so sb
         * can exceed max slightly, which text trims.
         */
        final int max;
        /**
         * NaN means no earlier glyph on this line, so the next glyph adds neither a space nor a
         * break.
         */
        double lastX = Double.NaN, lastY = Double.NaN; // end position of the previous glyph
        /** Small ring of recent glyphs; fake-bold rendering repaints each letter in place. */
        final String[] recentText = new String[64];
        final double[] recentX = new double[64], recentY = new double[64];
        /**
         * Counts every stored glyph; taken modulo 64, it picks the slot to overwrite next.
         */
        int recent;

        Out(int max) { this.max = max; }

        boolean full() { return sb.length() >= max; }

        /**
         * Puts s, stripped and cut to the remaining capacity, on a line of its own.
         */
        void line(String s) {
            if (s == null || s.isBlank() || full()) return;
            newline();
            String t = s.strip();
            sb.append(t, 0, Math.min(t.length(), Math.max(0, max - sb.length())));
            newline();
        }

        /**
         * Trailing spaces are dropped and a break is added only if the text does not already end
         * in one, so blank lines never build up and an empty buffer stays empty.
         */
        void newline() {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                int end = sb.length();
                while (end > 0 && sb.charAt(end - 1) == ' ') end--;
                sb.setLength(end);
                sb.append('\n');
            }
            lastX = Double.NaN;
        }

        /** One glyph whose start point is (x, y); endX/endY is where the pen lands after it. */
        void glyph(String t, double x, double y, double endX, double endY, double size) {
            if (full()) return;
            double tol = Math.max(0.5, size);
            // Skip a glyph repainted at nearly the same spot (fake bold).
            if (!t.isEmpty() && !t.isBlank()) {
                // Only non-blank text is matched, and only when it lies within 0.1 of the
                // tolerance of a stored copy in both x and y.
                for (int k = 0; k < recentText.length; k++) {
                    if (t.equals(recentText[k]) && Math.abs(x - recentX[k]) < 0.1 * tol
                            && Math.abs(y - recentY[k]) < 0.1 * tol) return;
                }
            }
            if (!Double.isNaN(lastX)) {
                if (Math.abs(y - lastY) > 0.5 * tol) newline();
                else if (x - lastX > 0.2 * tol || x < lastX - tol) space();
            }
            // Tab and no-break space become word gaps, CR and LF become breaks, and control
            // characters, U+FFFD and the private-use range E000 to F8FF are dropped.
            if (!t.isEmpty()) {
                for (int i = 0; i < t.length(); i++) {
                    char c = t.charAt(i);
                    if (c == 0xA0 || c == '\t') space();              // NBSP/tab are word gaps
                    else if (c == '\r' || c == '\n') newline();
                    else if (c >= 32 && c != 0xFFFD && (c < 0xE000 || c > 0xF8FF)) {
                        if (c == ' ') space(); else sb.append(c);
                    }
                }
                // The ring stores blank glyphs too, but nothing is stored when the text is empty.
                int k = recent++ % recentText.length;
                recentText[k] = t;
                recentX[k] = x; recentY[k] = y;
            }
            // The pen position updates even for empty text, so later gap tests measure from the
            // right place.
            lastX = endX; lastY = endY;
        }

        /**
         * Never doubles a space and never starts a line with one.
         */
        void space() {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' '
                    && sb.charAt(sb.length() - 1) != '\n') sb.append(' ');
        }

        String text() {
            String t = sb.toString().strip();
            // Stripping happens before the cap, so leading whitespace does not use up the limit.
            return t.length() > max ? t.substring(0, max) : t;
        }
    }

    /** PDF affine matrix [a b c d e f]; points transform as x' = xa + yc + e, y' = xb + yd + f. */
    record Matrix(double a, double b, double c, double d, double e, double f) {
        static final Matrix IDENTITY = new Matrix(1, 0, 0, 1, 0, 0);

        /**
         * For example, translation (1,0,0,1,10,20) times scale (2,0,0,2,0,0) gives
         * (2,0,0,2,20,40), which sends the origin to (20,40).
         */
        Matrix times(Matrix m) { // this × m (row-vector convention)
            return new Matrix(a * m.a + b * m.c, a * m.b + b * m.d,
                    c * m.a + d * m.c, c * m.b + d * m.d,
                    e * m.a + f * m.c + m.e, e * m.b + f * m.d + m.f);
        }

        double x(double px, double py) { return px * a + py * c + e; }

        double y(double px, double py) { return px * b + py * d + f; }

        static Matrix of(List<Object> l) {
            // Any count other than six yields the identity matrix rather than a partial one.
            if (l.size() != 6) return IDENTITY;
            return new Matrix(dbl(l.get(0)), dbl(l.get(1)), dbl(l.get(2)),
                    dbl(l.get(3)), dbl(l.get(4)), dbl(l.get(5)));
        }
    }

    /** Content-stream interpreter: operator walking, text state, and XObject forms. */
    static final class Interpreter {
        final PdfReader r;
        final Out out;
        /**
         * Keyed by object number, or by identity hash for a font held directly; past 2000 entries,
         * new fonts are loaded on each use.
         */
        final Map<Integer, PdfFonts.Font> fonts = new HashMap<>();
        /**
         * A referenced form runs at most once per Interpreter, which also stops forms that draw
         * themselves; direct forms are bounded only by the depth limit.
         */
        final Set<Integer> formsDone = new HashSet<>();

        /**
         * Only these fields are saved by q and restored by Q; the text matrices live in run and
         * are not restored.
         */
        private static final class State {
            Matrix ctm = Matrix.IDENTITY;
            PdfFonts.Font font;
            double size = 12, charSpace, wordSpace, scale = 1, leading, rise;
            State copy() {
                State s = new State(); s.ctm = ctm; s.font = font; s.size = size;
                s.charSpace = charSpace; s.wordSpace = wordSpace; s.scale = scale;
                s.leading = leading; s.rise = rise; return s;
            }
        }

        Interpreter(PdfReader r, Out out) { this.r = r; this.out = out; }

        /**
         * Operands pile up in ops until a keyword consumes them and the list is cleared; each
         * nested form gets its own run, with its own stack and text matrices.
         */
        void run(byte[] content, Map<String, Object> resources, Matrix ctm, int depth)
                throws IOException {
            if (content == null || depth > 10) return;
            Map<String, Object> fontRes = map(r.resolve(resources.get("Font")));
            Map<String, Object> xobjects = map(r.resolve(resources.get("XObject")));
            PdfReader.Lexer lx = r.new Lexer(content, 0);
            Deque<State> stack = new ArrayDeque<>();
            State gs = new State(); gs.ctm = ctm;
            Matrix tm = Matrix.IDENTITY, tlm = Matrix.IDENTITY;
            List<Object> ops = new ArrayList<>();
            for (int count = 0; lx.pos < content.length && !out.full(); ) {
                // Checks the deadline once every 1024 tokens.
                if ((++count & 1023) == 0) r.checkTime();
                int before = lx.pos;
                Object o;
                // Unreadable is passed on; any other lexing failure ends this stream but keeps
                // text already written.
                try { o = lx.next(); }
                catch (PdfReader.Unreadable u) { throw u; }
                catch (IOException | RuntimeException e) { return; } // malformed tail: keep what we have
                // If the lexer made no progress, one byte is skipped so the loop cannot spin
                // forever.
                if (lx.pos == before) { lx.pos++; continue; }
                if (!(o instanceof PdfReader.Keyword k)) {
                    if (ops.size() < 10_000) ops.add(o); // guard pathological operand floods
                    continue;
                }
                switch (k.word()) {
                    // Beyond 64 saved states, a q is ignored, so its matching Q restores an older
                    // state.
                    case "q" -> { if (stack.size() < 64) stack.push(gs.copy()); }
                    case "Q" -> { if (!stack.isEmpty()) gs = stack.pop(); }
                    // The new matrix pre-multiplies the current one, as times expects.
                    case "cm" -> { if (ops.size() >= 6) gs.ctm = Matrix.of(
                            ops.subList(ops.size() - 6, ops.size())).times(gs.ctm); }
                    case "BT" -> { tm = Matrix.IDENTITY; tlm = Matrix.IDENTITY; }
                    case "Tf" -> { if (ops.size() >= 2) {
                        gs.font = font(fontRes, ops.get(ops.size() - 2));
                        gs.size = dbl(ops.get(ops.size() - 1));
                    } }
                    case "Tc" -> gs.charSpace = last(ops);
                    case "Tw" -> gs.wordSpace = last(ops);
                    // Tz is a percentage, so 100 gives a scale of 1.
                    case "Tz" -> gs.scale = last(ops) / 100.0;
                    case "TL" -> gs.leading = last(ops);
                    case "Ts" -> gs.rise = last(ops);
                    case "Td", "TD" -> { if (ops.size() >= 2) {
                        double tx = dbl(ops.get(ops.size() - 2)), ty = dbl(ops.get(ops.size() - 1));
                        // For example, 0 -14 TD sets a leading of 14, so a later T* moves down 14
                        // units.
                        if (k.word().equals("TD")) gs.leading = -ty;
                        // The line matrix moves and the text matrix snaps back to the new line
                        // start.
                        tlm = new Matrix(1, 0, 0, 1, tx, ty).times(tlm); tm = tlm;
                    } }
                    case "Tm" -> { if (ops.size() >= 6) {
                        tlm = Matrix.of(ops.subList(ops.size() - 6, ops.size())); tm = tlm;
                    } }
                    case "T*" -> { tlm = new Matrix(1, 0, 0, 1, 0, -gs.leading).times(tlm); tm = tlm; }
                    case "Tj", "'", "\"" -> {
                        if (k.word().equals("\"") && ops.size() >= 3) {
                            gs.wordSpace = dbl(ops.get(ops.size() - 3));
                            gs.charSpace = dbl(ops.get(ops.size() - 2));
                        }
                        // ' and " move to the next line before showing, using the current leading.
                        if (!k.word().equals("Tj")) { tlm = new Matrix(1, 0, 0, 1, 0, -gs.leading).times(tlm); tm = tlm; }
                        if (!ops.isEmpty() && ops.get(ops.size() - 1) instanceof PdfReader.PdfString s)
                            tm = show(s.bytes(), gs, tm);
                    }
                    case "TJ" -> { if (!ops.isEmpty() && ops.get(ops.size() - 1) instanceof List<?> l) {
                        for (Object e : l) {
                            if (e instanceof PdfReader.PdfString s) tm = show(s.bytes(), gs, tm);
                            else if (e instanceof Number n) {
                                // Numbers are thousandths of a text unit and are subtracted: -250
                                // at size 12 and scale 1 moves right by 3, which Out may show as a
                                // space.
                                double tx = -n.doubleValue() / 1000.0 * gs.size * gs.scale;
                                tm = new Matrix(1, 0, 0, 1, tx, 0).times(tm);
                            }
                        }
                    } }
                    case "Do" -> { if (!ops.isEmpty() && ops.get(ops.size() - 1) instanceof PdfReader.Name n) {
                        Object ref = xobjects.get(n.name()); // its object number guards against form cycles
                        Object x = r.resolve(ref);
                        // Only Form subtypes run; referenced forms must not have run already on
                        // this page.
                        if (x instanceof PdfReader.Stream st
                                && "Form".equals(name(r.resolve(st.dict.get("Subtype"))))
                                && (!(ref instanceof PdfReader.Ref rr) || formsDone.add(rr.num()))) {
                            // The form matrix pre-multiplies the current CTM, and the form falls
                            // back to its parent's resources when it has none of its own.
                            Matrix fm = Matrix.of(list(r.resolve(st.dict.get("Matrix"))));
                            Object fr = r.resolve(st.dict.get("Resources"));
                            // Breaks around the form keep its text from merging with the text
                            // around it.
                            out.newline();
                            run(r.decode(st, true), fr instanceof Map ? map(fr) : resources,
                                    fm.times(gs.ctm), depth + 1);
                            out.newline();
                        }
                    } }
                    // Inline image data is raw bytes that could look like operators, so it is
                    // skipped rather than lexed.
                    case "BI" -> skipInlineImage(lx, content);
                    default -> { }
                }
                ops.clear();
            }
        }

        private static double last(List<Object> ops) {
            // A missing operand counts as 0.
            return ops.isEmpty() ? 0 : dbl(ops.get(ops.size() - 1));
        }

        private static void skipInlineImage(PdfReader.Lexer lx, byte[] c) {
            // Scan for "ID" preceded by whitespace; then for "EI" as a standalone token.
            int id = -1;
            for (int i = lx.pos; i + 2 < c.length; i++) {
                if (c[i] == 'I' && c[i + 1] == 'D' && PdfReader.white(c[i + 2])
                        && (i == 0 || PdfReader.white(c[i - 1]))) { id = i + 3; break; }
            }
            // Without an ID token the rest of the stream is treated as image data.
            if (id < 0) { lx.pos = c.length; return; }
            for (int i = id; i + 1 < c.length; i++) {
                // EI must follow whitespace and be followed by whitespace, a delimiter or the end
                // of the data, so image bytes that merely contain EI are passed over.
                if (c[i] == 'E' && c[i + 1] == 'I' && PdfReader.white(c[i - 1])
                        && (i + 2 >= c.length || PdfReader.white(c[i + 2])
                        || PdfReader.delim(c[i + 2]))) {
                    lx.pos = i + 2; return;
                }
            }
            lx.pos = c.length;
        }

        private PdfFonts.Font font(Map<String, Object> fontRes, Object name) throws IOException {
            if (!(name instanceof PdfReader.Name n)) return null;
            Object ref = fontRes.get(n.name());
            int key = ref instanceof PdfReader.Ref rr ? rr.num() : System.identityHashCode(ref);
            PdfFonts.Font f = fonts.get(key);
            if (f == null) {
                r.checkTime(); // check the deadline before loading a font
                f = PdfFonts.load(r, map(r.resolve(ref)));
                // Beyond the cap the font is still returned but is loaded again on its next use.
                if (fonts.size() < 2000) fonts.put(key, f);
            }
            return f;
        }

        private Matrix show(byte[] s, State gs, Matrix tm) throws IOException {
            // The fallback font is stored in the state, so later shows reuse it until a Tf.
            if (gs.font == null) { gs.font = new PdfFonts.Font(); // no font selected: assume WinAnsi
                System.arraycopy(PdfFonts.WIN_ANSI, 0, gs.font.simple, 0, 256); }
            // Holds size, horizontal scale and rise; a glyph's page position is this times the
            // text matrix times the CTM.
            Matrix trm0 = new Matrix(gs.size * gs.scale, 0, 0, gs.size, 0, gs.rise);
            Matrix[] at = {tm}; // through a mutable holder for the consumer
            int[] n = {0};
            boolean[] late = {false};
            // Each decoded glyph advances the text matrix by its width.
            gs.font.decode(s, g -> {
                Matrix m = trm0.times(at[0]).times(gs.ctm);
                double x = m.x(0, 0), y = m.y(0, 0);
                // The length of the transformed vertical unit, so rotated or scaled text gets a
                // matching tolerance in Out.
                double sizeOnPage = Math.hypot(m.c, m.d);
                // For example, a width of 500 at size 10, with no spacing and scale 1, advances 5
                // units.
                double tx = (g.width() / 1000.0 * gs.size + gs.charSpace
                        + (g.space() ? gs.wordSpace : 0)) * gs.scale;
                at[0] = new Matrix(1, 0, 0, 1, tx, 0).times(at[0]);
                Matrix after = trm0.times(at[0]).times(gs.ctm);
                out.glyph(g.space() ? " " : g.text(), x, y,
                        after.x(0, 0), after.y(0, 0), sizeOnPage);
                // Check the deadline every 4096 glyphs.
                if ((++n[0] & 4095) == 0 && r.late()) { late[0] = true; return false; }
                return !out.full();
            });
            if (late[0]) r.checkTime();
            // The advanced matrix is returned so the next string continues where this one ended.
            return at[0];
        }
    }
}
