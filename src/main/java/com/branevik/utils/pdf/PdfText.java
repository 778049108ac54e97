package com.branevik.utils.pdf;

/** Text that has to fit a width on a PDF page. */
public final class PdfText {
    private PdfText() {
    }

    /** {@code s} as it is when it fits {@code max} points, else as much of it as
     *  fits with an ellipsis. */
    public static String fit(PdfStandardFont font, float size, String s, float max) {
        if (font.width(s, size) <= max) {
            return s;
        }
        float room = max - font.width("\u2026", size);
        int n = 0;
        for (float used = 0; n < s.length(); n++) {
            used += font.width(s.charAt(n)) * size / 1000f;
            if (used > room) {
                break;
            }
        }
        return n == 0 ? "" : s.substring(0, n) + "\u2026";
    }
}
