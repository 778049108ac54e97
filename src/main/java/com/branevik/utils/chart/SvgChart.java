/*
 * Builds a standalone SVG document as a string. The caller gives a Chart and a pixel size, and
 * render writes the root element with an accessible title, then picks one drawing routine by the
 * chart type. Each routine appends its shapes and text to the same StringBuilder and reads the
 * chart's labels, columns, series values and format. The helpers esc, n and cut put every piece of
 * text or number into the markup, so the output does not depend on the default locale. Colours,
 * value text and scaling come from Chart.
 */
package com.branevik.utils.chart;

import java.util.Locale;

/**
 * Renders a {@link Chart} as a dependency-free SVG string. Handles kpi, donut, hbar and heatmap
 * charts; every other type is drawn as an x/y chart (line, area or bar).
 */
public final class SvgChart {

    /**
     * The private constructor stops instances from being created, because every member is static.
     */
    private SvgChart() {
    }

    /**
     * Replaces the five characters that have meaning in markup with entities, so the result can go
     * in element content and in double-quoted attributes, for example "a<b" becomes "a&lt;b". Null
     * becomes an empty string. Control characters below 0x20, including newlines but not tab,
     * become spaces.
     */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                b.append("&amp;");
                break;
            case '<':
                b.append("&lt;");
                break;
            case '>':
                b.append("&gt;");
                break;
            case '"':
                b.append("&quot;");
                break;
            case '\'':
                b.append("&#39;");
                break;
            default:
                if (c < 0x20 && c != '\t') {
                    b.append(' ');
                } else {
                    b.append(c);
                }
            }
        }
        return b.toString();
    }

    /**
     * Uses one decimal place and Locale.US, so the decimal separator is always a dot in
     * coordinates whatever the JVM's default locale is, for example 12.345 becomes "12.3".
     */
    static String n(double v) {
        return String.format(Locale.US, "%.1f", v);
    }

    public static String render(Chart c, int w, int h) {
        StringBuilder s = new StringBuilder();
        s.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(w).append("\" height=\"").append(h)
                .append("\" viewBox=\"0 0 ").append(w).append(' ').append(h)
                .append("\" font-family=\"Helvetica, Arial, sans-serif\" font-size=\"11\" role=\"img\" aria-label=\"")
                .append(esc(c.title)).append("\">");
        s.append("<title>").append(esc(c.title)).append("</title>");
        // Any type not listed here, including "line", "area" and "bar", falls through to xy.
        switch (c.type) {
        case "kpi":
            kpi(c, s, w, h);
            break;
        case "donut":
            donut(c, s, w, h);
            break;
        case "hbar":
            hbar(c, s, w, h);
            break;
        case "heatmap":
            heatmap(c, s, w, h);
            break;
        default:
            xy(c, s, w, h);
            break;
        }
        s.append("</svg>");
        return s.toString();
    }

    static void kpi(Chart c, StringBuilder s, int w, int h) {
        // Reads only the first value of the first series, and uses 0 when there is no series or
        // that series has no values.
        double v = c.series.isEmpty() || c.series.get(0).values.length == 0 ? 0 : c.series.get(0).values[0];
        s.append("<text x=\"").append(w / 2).append("\" y=\"").append(h / 2)
                .append("\" text-anchor=\"middle\" font-size=\"28\" font-weight=\"bold\" fill=\"#222\">")
                .append(esc(Chart.format(v, c.format))).append("</text>");
        if (c.previous != null) {
            double p = c.previous;
            // When the previous value is zero, no percentage can be computed, so the text is "no
            // change" or "new". Otherwise the change is relative to the previous magnitude. For
            // v=120 and p=100 the text is "+20% against the period before". For p=-50 and v=-25 it
            // is +50%, because the value rose.
            String change = p == 0 ? (v == 0 ? "no change" : "new")
                    : String.format(Locale.US, "%+.0f%% against the period before", (v - p) / Math.abs(p) * 100);
            s.append("<text x=\"").append(w / 2).append("\" y=\"").append(h / 2 + 22)
                    .append("\" text-anchor=\"middle\" fill=\"#666\">").append(esc(change)).append("</text>");
        }
    }

    static void xy(Chart c, StringBuilder s, int w, int h) {
        // The bottom margin of 46 holds the x labels under the plot. When there is more than one
        // series, another 16 is added below that for the legend row.
        final int left = 56, right = 12, top = 10, bottom = 28 + 18;
        int bottomMargin = bottom;
        if (c.series.size() > 1) {
            bottomMargin += 16; // room for the legend
        }
        // These are the plot-area width and height. For example, w=400 and h=200 with one series
        // give pw=332 and ph=144.
        final double pw = w - left - right, ph = h - top - bottomMargin;
        double max = Chart.niceMax(c.max());
        // The x axis has n equal slots, one per label. The floor of 1 keeps the divisions by n
        // defined when there are no labels.
        final int n = Math.max(1, c.labels.size());

        // Gridlines + y labels (5 ticks).
        for (int i = 0; i <= 4; i++) {
            // Tick i sits at fraction i/4 of the height above the baseline, so i=0 is the bottom
            // edge (top+ph) and i=4 is the top. Its label is max*i/4.
            double y = top + ph - ph * i / 4.0;
            s.append("<line x1=\"").append(left).append("\" x2=\"").append(n(left + pw)).append("\" y1=\"")
                    .append(n(y)).append("\" y2=\"").append(n(y)).append("\" stroke=\"#e3e3e3\"/>");
            s.append("<text x=\"").append(left - 6).append("\" y=\"").append(n(y + 4))
                    .append("\" text-anchor=\"end\" fill=\"#666\">")
                    .append(esc(Chart.compact(max * i / 4.0, c.format))).append("</text>");
        }
        // X labels (thinned).
        int step = Math.max(1, (int) Math.ceil(n / Math.max(1.0, pw / 70)));
        // The step aims for about 70 px per visible label. With pw=332 there is room for about
        // 4.74 labels, so n=24 gives step ceil(5.06)=6, and labels 0, 6, 12 and 18 are drawn.
        for (int i = 0; i < c.labels.size(); i += step) {
            // Each label is centred in its slot, matching the point x positions used by the lines
            // below.
            double x = left + pw * (i + 0.5) / n;
            s.append("<text x=\"").append(n(x)).append("\" y=\"").append(n(top + ph + 16))
                    .append("\" text-anchor=\"middle\" fill=\"#666\">").append(esc(cut(c.labels.get(i), 14)))
                    .append("</text>");
        }

        if (c.type.equals("bar")) {
            int k = Math.max(1, c.series.size());
            // A group takes 80% of the slot, leaving 10% padding on each side, which is the 0.1
            // offset used for x.
            double gw = pw / n * 0.8; // group width
            // Holds, for each slot, the stacked height already drawn by earlier series, so the
            // next series starts on top of them.
            double[] base = new double[n]; // running total for stacking
            for (int si = 0; si < c.series.size(); si++) {
                Chart.Series se = c.series.get(si);
                for (int i = 0; i < n && i < se.values.length; i++) {
                    // Negative values are clamped to zero height, but the tooltip still shows the
                    // raw value.
                    double v = Math.max(0, se.values[i]);
                    double bh = ph * v / max;
                    double x, bw;
                    if (c.stacked) {
                        x = left + pw * i / n + pw / n * 0.1;
                        bw = gw;
                    } else {
                        // Unstacked bars split the group among the k series, each offset by its
                        // index. For an 83 px slot with k=2, gw=66.4 and each bar is 33.2 wide.
                        bw = gw / k;
                        x = left + pw * i / n + pw / n * 0.1 + bw * si;
                    }
                    // Moves the top edge up by the bar's own height and, when stacked, by the
                    // running base as well.
                    double y = top + ph - bh - (c.stacked ? ph * base[i] / max : 0);
                    // Subtracting 1 from the width leaves a hairline gap between neighbouring
                    // bars, and the width never drops below 1.
                    s.append("<rect x=\"").append(n(x)).append("\" y=\"").append(n(y)).append("\" width=\"")
                            .append(n(Math.max(1, bw - 1))).append("\" height=\"").append(n(bh))
                            .append("\" fill=\"").append(Chart.hex(Chart.color(si))).append("\"><title>")
                            .append(esc(se.name + " " + c.labels.get(i) + ": " + Chart.format(se.values[i], c.format)))
                            .append("</title></rect>");
                    if (c.stacked) {
                        base[i] += v;
                    }
                }
            }
        } else {
            for (int si = 0; si < c.series.size(); si++) {
                Chart.Series se = c.series.get(si);
                StringBuilder pts = new StringBuilder();
                for (int i = 0; i < n && i < se.values.length; i++) {
                    double x = left + pw * (i + 0.5) / n;
                    // Values are clamped at zero as for bars, so points never go below the
                    // baseline.
                    double y = top + ph - ph * Math.max(0, se.values[i]) / max;
                    pts.append(n(x)).append(',').append(n(y)).append(' ');
                }
                String col = Chart.hex(Chart.color(si));
                // The fill polygon drops to the baseline at the first and last plotted x. The last
                // x uses min(n, values.length), so a short series closes at its own last point.
                // Nothing is filled for a single slot.
                if (c.type.equals("area") && n > 1) {
                    s.append("<polygon points=\"").append(n(left + pw * 0.5 / n)).append(',').append(n(top + ph))
                            .append(' ').append(pts).append(n(left + pw * (Math.min(n, se.values.length) - 0.5) / n))
                            .append(',').append(n(top + ph)).append("\" fill=\"").append(col)
                            .append("\" fill-opacity=\"0.18\"/>");
                }
                // The line is appended after its polygon, so the stroke paints over the
                // translucent fill.
                s.append("<polyline points=\"").append(pts).append("\" fill=\"none\" stroke=\"").append(col)
                        .append("\" stroke-width=\"2\"/>");
            }
        }

        // Legend when >1 series.
        if (c.series.size() > 1) {
            // The legend is drawn in the extra 16 px added to the bottom margin, at y h-14.
            double x = left;
            for (int si = 0; si < c.series.size(); si++) {
                s.append("<rect x=\"").append(n(x)).append("\" y=\"").append(h - 14)
                        .append("\" width=\"10\" height=\"10\" fill=\"").append(Chart.hex(Chart.color(si)))
                        .append("\"/>");
                String name = cut(c.series.get(si).name, 18);
                s.append("<text x=\"").append(n(x + 14)).append("\" y=\"").append(h - 5).append("\" fill=\"#444\">")
                        .append(esc(name)).append("</text>");
                // The next entry's x is advanced by an estimate of the name's width (6.2 px per
                // character) plus 24 px for the swatch and gap.
                x += 24 + name.length() * 6.2;
            }
        }
    }

    static void hbar(Chart c, StringBuilder s, int w, int h) {
        // Only the first series is drawn, with one row per label, stopping at whichever of labels
        // and values is shorter.
        int n = c.labels.size();
        if (n == 0 || c.series.isEmpty()) {
            return;
        }
        double[] v = c.series.get(0).values;
        double max = 0, total = 0;
        // The bar scale uses the largest raw value. The percentage total adds only positive
        // values.
        for (double x : v) {
            max = Math.max(max, x);
            total += Math.max(0, x);
        }
        // When no value is positive, the scale becomes 1 to avoid dividing by zero, and every bar
        // falls back to the minimum width of 1.
        if (max <= 0) {
            max = 1;
        }
        // Rows are at most 22 px tall and otherwise share the height, for example h=100 and n=10
        // give 9.6 px.
        double row = Math.min(22, (h - 4) / (double) n);
        // The label column is at most 180 px or a third of the width. Another 110 px on the right
        // is kept free for the value text.
        int labelW = Math.min(180, w / 3);
        for (int i = 0; i < n && i < v.length; i++) {
            double y = 2 + i * row;
            double bw = (w - labelW - 110) * Math.max(0, v[i]) / max;
            s.append("<text x=\"").append(labelW - 6).append("\" y=\"").append(n(y + row * 0.7))
                    .append("\" text-anchor=\"end\" fill=\"#333\">").append(esc(cut(c.labels.get(i), 28)))
                    .append("</text>");
            s.append("<rect x=\"").append(labelW).append("\" y=\"").append(n(y + 2)).append("\" width=\"")
                    .append(n(Math.max(1, bw))).append("\" height=\"").append(n(row - 5)).append("\" fill=\"")
                    .append(Chart.hex(Chart.color(0))).append("\"/>");
            // The percentage is the item's share of the positive total. It is left out entirely
            // when that total is zero.
            String pct = total > 0 ? String.format(Locale.US, " (%.0f%%)", 100 * Math.max(0, v[i]) / total) : "";
            s.append("<text x=\"").append(n(labelW + bw + 6)).append("\" y=\"").append(n(y + row * 0.7))
                    .append("\" fill=\"#555\">").append(esc(Chart.format(v[i], c.format) + pct)).append("</text>");
        }
    }

    static void donut(Chart c, StringBuilder s, int w, int h) {
        if (c.series.isEmpty()) {
            return;
        }
        double[] v = c.series.get(0).values;
        double total = 0;
        for (double x : v) {
            total += Math.max(0, x);
        }
        // The ring sits in a square on the left whose side is the smaller of w and h. The legend
        // starts just right of that square, at cx*2. The hole radius is 58% of the outer radius.
        double cx = Math.min(w, h) / 2.0, cy = h / 2.0, r = Math.min(w, h) / 2.0 - 6, ri = r * 0.58;
        // When nothing is positive, a plain grey disc is drawn and there is no legend.
        if (total <= 0) {
            s.append("<circle cx=\"").append(n(cx)).append("\" cy=\"").append(n(cy)).append("\" r=\"").append(n(r))
                    .append("\" fill=\"#eee\"/>");
            return;
        }
        // Slices start at twelve o'clock and run clockwise, because SVG's y axis points down.
        double a = -Math.PI / 2;
        for (int i = 0; i < v.length; i++) {
            double f = Math.max(0, v[i]) / total;
            if (f <= 0) {
                continue;
            }
            // An SVG arc whose end point equals its start point draws nothing, so a slice of
            // 99.99% or more stops short of a full turn by enough for both rims' ends to stay
            // apart once written with one decimal.
            double b = a + f * 2 * Math.PI - (f >= 0.9999 ? 0.2 / ri : 0);
            // SVG needs the large-arc flag for any slice over half the circle, or it takes the
            // short way round.
            int large = f > 0.5 ? 1 : 0;
            // The path follows the outer rim forwards (sweep 1), moves in to the hole, returns
            // along the inner rim (sweep 0) and closes.
            String d = "M" + n(cx + r * Math.cos(a)) + "," + n(cy + r * Math.sin(a)) + " A" + n(r) + "," + n(r)
                    + " 0 " + large + " 1 " + n(cx + r * Math.cos(b)) + "," + n(cy + r * Math.sin(b)) + " L"
                    + n(cx + ri * Math.cos(b)) + "," + n(cy + ri * Math.sin(b)) + " A" + n(ri) + "," + n(ri) + " 0 "
                    + large + " 0 " + n(cx + ri * Math.cos(a)) + "," + n(cy + ri * Math.sin(a)) + " Z";
            s.append("<path d=\"").append(d).append("\" fill=\"").append(Chart.hex(Chart.color(i))).append("\"><title>")
                    .append(esc((i < c.labels.size() ? c.labels.get(i) + ": " : "") + Chart.format(v[i], c.format)))
                    .append("</title></path>");
            // The next slice begins where this one ends, so skipped zero slices leave no gaps.
            a = b;
        }
        // Legend.
        double ly = 14;
        // Only values that have a label get a legend row. Rows are spaced 16 px apart.
        for (int i = 0; i < v.length && i < c.labels.size(); i++) {
            s.append("<rect x=\"").append(n(cx * 2 + 12)).append("\" y=\"").append(n(ly - 9))
                    .append("\" width=\"10\" height=\"10\" fill=\"").append(Chart.hex(Chart.color(i))).append("\"/>");
            s.append("<text x=\"").append(n(cx * 2 + 26)).append("\" y=\"").append(n(ly)).append("\" fill=\"#333\">")
                    .append(esc(cut(c.labels.get(i), 24) + "  "
                            + String.format(Locale.US, "%.0f%%", 100.0 * Math.max(0, v[i]) / total)))
                    .append("</text>");
            ly += 16;
        }
    }

    static void heatmap(Chart c, StringBuilder s, int w, int h) {
        // Row r pairs label r with series r, and each column k is one cell of that series.
        int rows = c.labels.size(), cols = c.columns.size();
        if (rows == 0 || cols == 0) {
            return;
        }
        double max = c.max();
        if (max <= 0) {
            max = 1;
        }
        final int left = 44, top = 4, bottom = 18;
        // Cells share the space left after a 44 px label column on the left and an 18 px strip for
        // x labels at the bottom. Each cell is drawn 1 px smaller to leave a grid gap.
        double cw = (w - left - 4.0) / cols, ch = (h - top - bottom - 0.0) / rows;
        for (int r = 0; r < rows && r < c.series.size(); r++) {
            s.append("<text x=\"").append(left - 4).append("\" y=\"").append(n(top + ch * (r + 0.7)))
                    .append("\" text-anchor=\"end\" fill=\"#555\">").append(esc(cut(c.labels.get(r), 8)))
                    .append("</text>");
            double[] v = c.series.get(r).values;
            for (int k = 0; k < cols && k < v.length; k++) {
                double f = Math.max(0, v[k]) / max;
                // The colour moves from white at f=0 to rgb(79,127,255) at f=1. Red loses up to
                // 176, green loses up to 128, and blue stays at 255.
                int shade = 255 - (int) (f * 176);
                int rgb = (shade << 16) | ((255 - (int) (f * 128)) << 8) | 0xff;
                s.append("<rect x=\"").append(n(left + k * cw)).append("\" y=\"").append(n(top + r * ch))
                        .append("\" width=\"").append(n(cw - 1)).append("\" height=\"").append(n(ch - 1))
                        .append("\" fill=\"").append(Chart.hex(rgb)).append("\"><title>")
                        .append(esc(c.labels.get(r) + " " + c.columns.get(k) + ": " + Chart.format(v[k], c.format)))
                        .append("</title></rect>");
            }
        }
        // Sparse x labels.
        int step = Math.max(1, cols / 12);
        // The step cols/12 thins the column labels, for example 24 columns give step 2 and 12
        // labels, while 30 columns give 15 labels.
        for (int k = 0; k < cols; k += step) {
            s.append("<text x=\"").append(n(left + (k + 0.5) * cw)).append("\" y=\"").append(h - 4)
                    .append("\" text-anchor=\"middle\" fill=\"#666\">").append(esc(c.columns.get(k))).append("</text>");
        }
    }

    /**
     * Longer text keeps n-1 characters plus an ellipsis, so the result is exactly n characters,
     * for example cut("abcdef", 4) gives "abc…". Null gives an empty string.
     */
    static String cut(String s, int n) {
        if (s == null) {
            return "";
        }
        return s.length() > n ? s.substring(0, n - 1) + "\u2026" : s;
    }
}
