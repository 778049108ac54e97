/*
 * Turns drawing calls into a PDF 1.4 file by appending content-stream operators to a buffer for
 * the current page, flipping each y so callers can measure from the top. newPage moves the buffer
 * into the list of finished pages. toBytes adds the current buffer as a last page, numbers the
 * catalog, the page tree, one font object per font used and a page and content object per page,
 * then writes the cross-reference table from the byte offsets it recorded. drawText registers
 * fonts on first use, and every page's resources share them.
 */
package com.branevik.utils.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** PDF pages drawn in points with the origin at the top left and y
 *  growing downward, as the charts lay themselves out. Text is set in the
 *  standard fonts with WinAnsi encoding; {@link #toBytes()} gives the file. */
public final class PdfCanvas {
    /**
     * Content streams are encoded with this charset, matching the /WinAnsiEncoding that the font
     * dictionaries declare.
     */
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    private final float width, height;
    /**
     * Operators of the page being drawn; newPage moves them into pages and clears this buffer.
     */
    private final StringBuilder ops = new StringBuilder();
    private final List<String> pages = new ArrayList<>();
    /**
     * Fonts in order of first use; the font at index i is named /F(i+1) in every page's resources.
     */
    private final List<PdfStandardFont> fonts = new ArrayList<>();
    private PdfStandardFont font = PdfStandardFont.HELVETICA;
    private float size = 10;
    /**
     * Fill colour used only by text; lines and shapes take their colour on each call.
     */
    private int color = 0;

    public PdfCanvas(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setFont(PdfStandardFont font, float size) {
        this.font = font;
        this.size = size;
    }

    /** The colour of the text that follows, 0xRRGGBB. */
    public void setColor(int rgb) {
        this.color = rgb;
    }

    /** Text starting at x on the baseline y. */
    public void drawText(float x, float y, String s) {
        // Registering here ties the /F number to the list index that toBytes writes into the
        // resources.
        if (!fonts.contains(font)) {
            fonts.add(font);
        }
        // Each text run sets font, size and colour again inside its own BT/ET block, so runs do
        // not depend on each other; y is flipped to PDF's bottom-up space, so y 100 on an
        // 842-point page becomes 742.
        ops.append("BT /F").append(fonts.indexOf(font) + 1).append(' ').append(n(size)).append(" Tf ").append(rgb(color, "rg"))
                .append(n(x)).append(' ').append(n(height - y)).append(" Td ").append(string(s)).append(" Tj ET\n");
    }

    /** Text centred on x. */
    public void drawTextCenter(float x, float y, String s) {
        // The width comes from the font's metrics at the current size: a 40-point-wide string
        // centred on x 100 starts at 80.
        drawText(x - font.width(s, size) / 2, y, s);
    }

    /** Text ending at x. */
    public void drawTextRight(float x, float y, String s) {
        drawText(x - font.width(s, size), y, s);
    }

    public void drawLine(float x1, float y1, float x2, float y2, float lineWidth, int rgb) {
        ops.append(rgb(rgb, "RG")).append(n(lineWidth)).append(" w ").append(n(x1)).append(' ').append(n(height - y1)).append(" m ")
                .append(n(x2)).append(' ').append(n(height - y2)).append(" l S\n");
    }

    public void fillRect(float x, float y, float w, float h, int rgb) {
        // The re operator takes the lower-left corner, so the top-left y is moved down by h before
        // flipping: y 100 and h 20 on an 842-point page give 722.
        ops.append(rgb(rgb, "rg")).append(n(x)).append(' ').append(n(height - y - h)).append(' ').append(n(w)).append(' ').append(n(h)).append(" re f\n");
    }

    /** Fills the polygon through the points. */
    public void fillPath(float[] xs, float[] ys, int rgb) {
        ops.append(rgb(rgb, "rg"));
        path(xs, ys);
        ops.append("h f\n");
    }

    /** Strokes the line through the points, with round joins and ends. */
    public void strokePath(float[] xs, float[] ys, float lineWidth, int rgb) {
        // 1 j and 1 J select round joins and caps; both are reset to 0 after stroking so later
        // drawLine calls keep miter joins and butt caps.
        ops.append(rgb(rgb, "RG")).append(n(lineWidth)).append(" w 1 j 1 J ");
        path(xs, ys);
        ops.append("S 0 j 0 J\n");
    }

    private void path(float[] xs, float[] ys) {
        // Stops at the shorter array; the first point starts the path with m and each later point
        // adds a segment with l.
        for (int i = 0; i < xs.length && i < ys.length; i++) {
            ops.append(n(xs[i])).append(' ').append(n(height - ys[i])).append(i == 0 ? " m " : " l ");
        }
    }

    /** Ends the page: what is drawn from here on goes on a new page of the same size. */
    public void newPage() {
        // toBytes always adds the buffer as a final page, so a canvas never given newPage still
        // yields one page, and a call just before toBytes leaves an empty last page.
        pages.add(ops.toString());
        ops.setLength(0);
    }

    /** The PDF file of the pages. */
    public byte[] toBytes() {
        List<byte[]> objects = new ArrayList<>();
        List<String> all = new ArrayList<>(pages);
        all.add(ops.toString());
        StringBuilder res = new StringBuilder(), kids = new StringBuilder();
        for (int i = 0; i < fonts.size(); i++) {
            // Fonts take object numbers from 3 onward, after the catalog (1) and the page tree
            // (2).
            res.append("/F").append(i + 1).append(' ').append(3 + i).append(" 0 R ");
        }
        // Each page takes two numbers, its page object and then its content stream: with 2 fonts
        // and 2 pages, first is 5, the pages are 5 and 7, and the contents are 6 and 8.
        int first = 3 + fonts.size();
        for (int i = 0; i < all.size(); i++) {
            kids.append(first + 2 * i).append(" 0 R ");
        }
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + all.size() + " >>"));
        for (PdfStandardFont f : fonts) {
            objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /" + f.baseFont + " /Encoding /WinAnsiEncoding >>"));
        }
        for (int i = 0; i < all.size(); i++) {
            byte[] content = all.get(i).getBytes(WIN_ANSI);
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + n(width) + " " + n(height) + "] /Resources << /Font << " + res
                    + ">> >> /Contents " + (first + 2 * i + 1) + " 0 R >>"));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Length counts the encoded content bytes, not the Java characters.
            stream.writeBytes(ascii("<< /Length " + content.length + " >>\nstream\n"));
            stream.writeBytes(content);
            stream.writeBytes(ascii("\nendstream"));
            objects.add(stream.toByteArray());
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The comment line of bytes above 127 marks the file as binary; ascii writes each of these
        // characters as one byte.
        out.writeBytes(ascii("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            // The offset is taken before the "n 0 obj" line because the xref table points at the
            // start of each object.
            offsets[i] = out.size();
            out.writeBytes(ascii((i + 1) + " 0 obj\n"));
            out.writeBytes(objects.get(i));
            out.writeBytes(ascii("\nendobj\n"));
        }
        int xref = out.size();
        // Every xref entry is exactly 20 bytes, space and newline included; entry 0 is the free
        // head, so Size is the object count plus one.
        StringBuilder x = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long o : offsets) {
            x.append(String.format(Locale.ROOT, "%010d 00000 n \n", o));
        }
        x.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(ascii(x.toString()));
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        // ISO-8859-1 maps each char up to 255 to the one byte of the same value, so byte counts
        // equal character counts.
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** A PDF string literal; characters WinAnsi lacks become '?'. */
    private static String string(String s) {
        StringBuilder b = new StringBuilder("(");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Parentheses and backslash are escaped because they delimit the literal; control
            // characters become spaces.
            if (c == '(' || c == ')' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < ' ') {
                b.append(' ');
            } else {
                b.append(WIN_ANSI.newEncoder().canEncode(c) ? c : '?');
            }
        }
        return b.append(')').toString();
    }

    private static String rgb(int rgb, String op) {
        // Each 0–255 channel is scaled to 0–1: 0xFF8000 gives "1 0.502 0".
        return n(((rgb >> 16) & 255) / 255f) + " " + n(((rgb >> 8) & 255) / 255f) + " " + n((rgb & 255) / 255f) + " " + op + " ";
    }

    /** A number as PDF writes it: at most three decimals, no exponent. */
    private static String n(float v) {
        // With Locale.ROOT, %.3f always uses a dot; trailing zeros and then a bare dot are
        // dropped, so 12.5 gives "12.500" and then "12.5", and 10 gives "10".
        String s = String.format(Locale.ROOT, "%.3f", v);
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
}
