package com.branevik.utils.pdf;

import java.text.Normalizer;

/** The standard PDF fonts a viewer always has, so nothing is embedded: their
 *  names and the advance widths of their characters (in 1/1000 of the size). */
public enum PdfStandardFont {
    HELVETICA("Helvetica", "278 278 355 556 556 889 667 191 333 333 389 584 278 333 278 278 556 556 556 556 556 556 556 556 556 556 278 278 584 584 584 556 "
            + "1015 667 667 722 722 667 611 778 722 278 500 667 556 833 722 778 667 778 722 667 611 722 667 944 667 667 611 278 278 278 469 556 "
            + "333 556 556 500 556 556 278 556 556 222 222 500 222 833 556 556 556 556 333 500 278 556 500 722 500 500 500 334 260 334 584"),
    HELVETICA_BOLD("Helvetica-Bold", "278 333 474 556 556 889 722 238 333 333 389 584 278 333 278 278 556 556 556 556 556 556 556 556 556 556 333 333 584 584 584 611 "
            + "975 722 722 722 722 667 611 778 722 278 556 722 611 833 722 778 667 778 722 667 611 722 667 944 667 667 611 333 278 333 584 556 "
            + "333 556 611 556 611 556 333 611 611 278 278 556 278 889 611 611 611 611 389 556 333 611 556 778 556 556 500 389 280 389 584"),
    COURIER("Courier", " 600".repeat(95).trim());

    /** The name a PDF's font dictionary gives as BaseFont. */
    final String baseFont;
    /** Widths of the printable ASCII characters, space to tilde. */
    private final int[] ascii = new int[95];

    PdfStandardFont(String baseFont, String widths) {
        this.baseFont = baseFont;
        String[] w = widths.split(" ");
        for (int i = 0; i < ascii.length; i++) {
            ascii[i] = Integer.parseInt(w[i]);
        }
    }

    /** The width of {@code s} at {@code size} points. */
    public float width(String s, float size) {
        long units = 0;
        for (int i = 0; i < s.length(); i++) {
            units += width(s.charAt(i));
        }
        return units * size / 1000f;
    }

    /** A letter with an accent is as wide as the letter; the ellipsis and other
     *  characters outside ASCII count as a full em or a digit. */
    int width(char c) {
        if (c >= ' ' && c <= '~') {
            return ascii[c - ' '];
        } else if (c == '\u2026' || c == '\u2014' || c == '\u2030') {
            return 1000;
        }
        String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        char b = base.charAt(0);
        return b >= ' ' && b <= '~' ? ascii[b - ' '] : 556;
    }
}
