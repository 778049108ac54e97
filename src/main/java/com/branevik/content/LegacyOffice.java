package com.branevik.content;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Text of the binary Office formats inside a compound file: Word 97 and
 *  later (.doc, through its piece table), Excel BIFF8 (.xls, shared strings,
 *  labels and numbers by sheet) and PowerPoint 97 and later (.ppt, its text
 *  atoms). Encrypted files are refused. */
final class LegacyOffice {

    private LegacyOffice() {
    }

    /** "doc", "xls" or "ppt" by the streams at the root, else null. */
    static String kind(CompoundFile cf) throws IOException {
        Map<String, CompoundFile.Entry> root = cf.children(cf.root());
        if (root.containsKey("WORDDOCUMENT")) {
            return "doc";
        } else if (root.containsKey("WORKBOOK") || root.containsKey("BOOK")) {
            return "xls";
        } else if (root.containsKey("POWERPOINT DOCUMENT")) {
            return "ppt";
        }
        return null;
    }

    /** At most {@code max} characters of the document's text. */
    static String text(CompoundFile cf, String kind, int max) throws IOException {
        StringBuilder out = new StringBuilder();
        try {
            switch (kind) {
                case "doc" -> doc(cf, out, max);
                case "xls" -> xls(cf, out, max);
                case "ppt" -> ppt(cf, out, max);
                default -> throw new IOException("not a legacy Office kind: " + kind);
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("damaged " + kind + " file", e);
        }
        String text = out.toString().strip();
        return text.length() > max ? text.substring(0, max) : text;
    }

    // ---- Word ----

    private static void doc(CompoundFile cf, StringBuilder out, int max) throws IOException {
        byte[] word = cf.stream(cf.root(), "WordDocument");
        if (word == null || word.length < 64) {
            throw new IOException("not a Word document");
        }
        ByteBuffer fib = ByteBuffer.wrap(word).order(ByteOrder.LITTLE_ENDIAN);
        if ( (fib.getShort(0) & 0xFFFF) != 0xA5EC) {
            throw new IOException("not a Word document");
        }
        int flags = fib.getShort(10) & 0xFFFF;
        if ((flags & 0x0100) != 0) {
            throw new IOException("encrypted");
        }
        // FibBase (32 bytes), then the counted FibRgW, FibRgLw and FibRgFcLcb arrays
        int csw = fib.getShort(32) & 0xFFFF;
        int lw = 34 + csw * 2;
        int cslw = fib.getShort(lw) & 0xFFFF;
        int fcLcb = lw + 2 + cslw * 4 + 2;
        if ((fib.getShort(lw + 2 + cslw * 4) & 0xFFFF) < 34) {
            throw new IOException("a Word document older than Word 97");
        }
        // fcClx and lcbClx are the 34th pair
        int fcClx = fib.getInt(fcLcb + 33 * 8);
        int lcbClx = fib.getInt(fcLcb + 33 * 8 + 4);
        byte[] table = cf.stream(cf.root(), (flags & 0x0200) != 0 ? "1Table" : "0Table");
        if (table == null || fcClx < 0 || lcbClx <= 0 || (long) fcClx + lcbClx > table.length) {
            throw new IOException("no piece table");
        }
        ByteBuffer clx = ByteBuffer.wrap(table, 0, fcClx + lcbClx).order(ByteOrder.LITTLE_ENDIAN);
        int p = fcClx;
        // property modifiers (clxt 1) come before the piece table (clxt 2)
        while (table[p] == 1) {
            p += 3 + (clx.getShort(p + 1) & 0xFFFF);
        }
        if (table[p] != 2) {
            throw new IOException("no piece table");
        }
        int lcb = clx.getInt(p + 1);
        int pieces = (lcb - 4) / 12;
        int cps = p + 5;
        int pcds = cps + (pieces + 1) * 4;
        boolean field = false;
        for (int i = 0; i < pieces && out.length() <= max; i++) {
            int chars = clx.getInt(cps + (i + 1) * 4) - clx.getInt(cps + i * 4);
            int fc = clx.getInt(pcds + i * 8 + 2);
            boolean compressed = (fc & 0x40000000) != 0;
            fc &= 0x3FFFFFFF;
            String piece = compressed
                    ? new String(word, fc / 2, chars, TextBytes.WINDOWS_1252)
                    : new String(word, fc, chars * 2, StandardCharsets.UTF_16LE);
            for (int k = 0; k < piece.length(); k++) {
                char c = piece.charAt(k);
                // a field's code (between 0x13 and 0x14) is not text; its result (up to 0x15) is
                if (c == 0x13) {
                    field = true;
                } else if (c == 0x14 || c == 0x15) {
                    field = false;
                } else if (!field) {
                    switch (c) {
                        case '\r', 0x0B, 0x0C -> out.append('\n');
                        case 0x07 -> out.append('\t');
                        case 0x1E -> out.append('-');
                        default -> {
                            if (c >= ' ' && c != 0x1F) {
                                out.append(c);
                            }
                        }
                    }
                }
            }
        }
    }

    // ---- Excel ----

    private static void xls(CompoundFile cf, StringBuilder out, int max) throws IOException {
        byte[] book = cf.stream(cf.root(), "Workbook");
        if (book == null) {
            throw new IOException("an Excel workbook older than Excel 97");
        }
        ByteBuffer b = ByteBuffer.wrap(book).order(ByteOrder.LITTLE_ENDIAN);
        List<String> sst = new ArrayList<>();
        Map<Integer, String> sheets = new HashMap<>();
        int row = -1;
        int formulaRow = -1;
        for (int p = 0; p + 4 <= book.length && out.length() <= max; ) {
            int type = b.getShort(p) & 0xFFFF;
            int len = b.getShort(p + 2) & 0xFFFF;
            int d = p + 4;
            if (d + len > book.length) {
                break;
            }
            switch (type) {
                case 0x002F -> throw new IOException("encrypted");
                case 0x0085 -> sheets.put(b.getInt(d), shortString(book, d + 6));
                case 0x0809 -> {
                    String name = sheets.get(p);
                    if (name != null) {
                        line(out).append(name).append('\n');
                        row = -1;
                    }
                }
                case 0x00FC -> {
                    // the strings run on through the CONTINUE records that follow
                    List<int[]> parts = new ArrayList<>();
                    parts.add(new int[]{d, d + len});
                    int q = d + len;
                    while (q + 4 <= book.length && (b.getShort(q) & 0xFFFF) == 0x003C) {
                        int l = b.getShort(q + 2) & 0xFFFF;
                        parts.add(new int[]{q + 4, Math.min(book.length, q + 4 + l)});
                        q += 4 + l;
                    }
                    new Sst(book, parts).read(sst, b.getInt(d + 4));
                }
                case 0x00FD -> row = cell(out, row, b.getShort(d) & 0xFFFF, b.getInt(d + 6) < sst.size() && b.getInt(d + 6) >= 0 ? sst.get(b.getInt(d + 6)) : "");
                case 0x0204 -> row = cell(out, row, b.getShort(d) & 0xFFFF, longString(book, d + 6));
                case 0x0203 -> row = cell(out, row, b.getShort(d) & 0xFFFF, number(b.getDouble(d + 6)));
                case 0x027E -> row = cell(out, row, b.getShort(d) & 0xFFFF, number(rk(b.getInt(d + 6))));
                case 0x00BD -> {
                    for (int k = d + 4; k + 6 <= d + len - 2; k += 6) {
                        row = cell(out, row, b.getShort(d) & 0xFFFF, number(rk(b.getInt(k + 2))));
                    }
                }
                case 0x0006 -> {
                    formulaRow = b.getShort(d) & 0xFFFF;
                    // a result other than a number is marked 0xFFFF in its last two bytes; a string follows in STRING
                    if ((b.getShort(d + 12) & 0xFFFF) != 0xFFFF) {
                        row = cell(out, row, formulaRow, number(b.getDouble(d + 6)));
                    }
                }
                case 0x0207 -> row = cell(out, row, formulaRow, longString(book, d));
                default -> {
                }
            }
            p = d + len;
        }
    }

    /** Appends a cell's value: a tab after the row's earlier cells, a new line for a new row. */
    private static int cell(StringBuilder out, int row, int r, String value) {
        if (value.isEmpty()) {
            return row;
        }
        if (r != row) {
            line(out);
        } else {
            out.append('\t');
        }
        out.append(value);
        return r;
    }

    private static StringBuilder line(StringBuilder out) {
        if (!out.isEmpty() && out.charAt(out.length() - 1) != '\n') {
            out.append('\n');
        }
        return out;
    }

    private static double rk(int rk) {
        double v = (rk & 2) != 0 ? rk >> 2 : Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
        return (rk & 1) != 0 ? v / 100 : v;
    }

    private static String number(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
    }

    /** ShortXLUnicodeString: an 8-bit count, a flags byte, the characters. */
    private static String shortString(byte[] b, int p) {
        int cch = b[p] & 0xFF;
        return (b[p + 1] & 1) != 0 ? new String(b, p + 2, cch * 2, StandardCharsets.UTF_16LE)
                : new String(b, p + 2, cch, StandardCharsets.ISO_8859_1);
    }

    /** XLUnicodeString: a 16-bit count, a flags byte, the characters. */
    private static String longString(byte[] b, int p) {
        int cch = (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
        return (b[p + 2] & 1) != 0 ? new String(b, p + 3, cch * 2, StandardCharsets.UTF_16LE)
                : new String(b, p + 3, cch, StandardCharsets.ISO_8859_1);
    }

    /** The shared string table across its CONTINUE records: a string cut by a
     *  record's end goes on after a new flags byte. */
    private static final class Sst {
        final byte[] b;
        final List<int[]> parts;
        int part = 0;
        int p;

        Sst(byte[] b, List<int[]> parts) {
            this.b = b;
            this.parts = parts;
            this.p = parts.get(0)[0] + 8;
        }

        void read(List<String> sst, int unique) {
            for (int i = 0; i < unique && more(); i++) {
                int cch = u8() | u8() << 8;
                int flags = u8();
                int runs = (flags & 8) != 0 ? u8() | u8() << 8 : 0;
                long ext = (flags & 4) != 0 ? (u8() | u8() << 8 | u8() << 16 | (long) u8() << 24) : 0;
                StringBuilder s = new StringBuilder(cch);
                boolean wide = (flags & 1) != 0;
                while (s.length() < cch && more()) {
                    if (p >= parts.get(part)[1]) {
                        next();
                        wide = (u8() & 1) != 0;
                        continue;
                    }
                    s.append(wide ? (char) (u8() | u8() << 8) : (char) u8());
                }
                sst.add(s.toString());
                skip(runs * 4L + ext);
            }
        }

        boolean more() {
            return p < parts.get(part)[1] || part + 1 < parts.size();
        }

        void next() {
            part++;
            p = parts.get(part)[0];
        }

        int u8() {
            if (p >= parts.get(part)[1]) {
                next();
            }
            return b[p++] & 0xFF;
        }

        void skip(long n) {
            for (long k = 0; k < n && more(); k++) {
                u8();
            }
        }
    }

    // ---- PowerPoint ----

    private static void ppt(CompoundFile cf, StringBuilder out, int max) throws IOException {
        byte[] doc = cf.stream(cf.root(), "PowerPoint Document");
        if (doc == null) {
            throw new IOException("not a PowerPoint document");
        } else if (cf.children(cf.root()).containsKey("ENCRYPTEDSUMMARY")) {
            throw new IOException("encrypted");
        }
        records(doc, 0, doc.length, out, max, 0);
    }

    /** Walks the records between {@code from} and {@code to}, into containers,
     *  taking the text of TextCharsAtom and TextBytesAtom. */
    private static void records(byte[] d, int from, int to, StringBuilder out, int max, int depth) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        for (int p = from; p + 8 <= to && out.length() <= max; ) {
            int ver = b.getShort(p) & 0x000F;
            int type = b.getShort(p + 2) & 0xFFFF;
            long len = b.getInt(p + 4) & 0xFFFFFFFFL;
            int end = (int) Math.min(to, p + 8 + len);
            if (ver == 0xF) {
                if (depth > 64) {
                    throw new IOException("records nested too deep");
                }
                records(d, p + 8, end, out, max, depth + 1);
            } else if (type == 0x0FA0 || type == 0x0FA8) {
                String s = type == 0x0FA0 ? new String(d, p + 8, (end - p - 8) & ~1, StandardCharsets.UTF_16LE)
                        : new String(d, p + 8, end - p - 8, TextBytes.WINDOWS_1252);
                line(out).append(s.replace('\r', '\n').replace('\u000B', '\n')).append('\n');
            }
            p = end;
        }
    }
}
