/*
 * Draws one Chart into a rectangle on a PdfCanvas. draw picks a routine by the chart's type
 * string, and each routine lays out its own margins in points from x, y, w and h. The layout
 * treats a larger y as lower on the page: bars rise from y0 + top + ph, and labels sit below it.
 * Data comes from the chart's labels, columns, series and format. Colours come from Chart.color by
 * series or item index, and value text goes through Chart.format or Chart.compact.
 */
package com.branevik.utils.chart;

import com.branevik.utils.pdf.PdfCanvas;
import com.branevik.utils.pdf.PdfStandardFont;
import com.branevik.utils.pdf.PdfText;

import java.util.Locale;

/** Draws one {@link Chart} into a vector PDF rectangle through {@link PdfCanvas}.
 *  No device pixels, only points, so the output stays sharp at any zoom. */
public final class PdfChart {
    private PdfChart() { }

    static final PdfStandardFont F = PdfStandardFont.HELVETICA;
    static final PdfStandardFont B = PdfStandardFont.HELVETICA_BOLD;

    /**
     * Any type string not listed, including "line", "area" and "bar", falls to the axis chart.
     */
    public static void draw(Chart c, PdfCanvas cv, float x, float y, float w, float h) {
        switch (c.type) {
            case "donut": donut(c, cv, x, y, w, h); break;
            case "hbar": hbar(c, cv, x, y, w, h); break;
            case "heatmap": heatmap(c, cv, x, y, w, h); break;
            case "kpi": kpi(c, cv, x, y, w, h); break;
            case "line": case "area": case "bar": default: xy(c, cv, x, y, w, h); break;
        }
    }

    // ----- helpers -----

    static void text(PdfCanvas cv, float x, float y, String s, float size, int color, int align, float max) {
        // Align 0 is left, 1 is centred, and any other value is right-aligned. max is the width
        // handed to PdfText.fit, and a null string becomes empty.
        cv.setFont(F, size); cv.setColor(color);
        String t = PdfText.fit(F, size, s == null ? "" : s, max);
        if (align == 0) cv.drawText(x, y, t);
        else if (align == 1) cv.drawTextCenter(x, y, t);
        else cv.drawTextRight(x, y, t);
    }

    static void kpi(Chart c, PdfCanvas cv, float x, float y, float w, float h) {
        // Only the first value of the first series is shown; a missing series or an empty array
        // shows 0.
        double v = c.series.isEmpty() || c.series.get(0).values.length == 0 ? 0 : c.series.get(0).values[0];
        cv.setFont(B, 22); cv.setColor(0x222222);
        cv.drawTextCenter(x + w / 2, y + h / 2, Chart.format(v, c.format));
        if (c.previous != null) {
            double p = c.previous;
            // Change against the prior period, said in words.
            String change = p == 0 ? (v == 0 ? "no change" : "new") : String.format(Locale.US, "%+.0f%% against the period before", (v - p) / Math.abs(p) * 100);
            text(cv, x + w / 2, y + h / 2 + 16, change, 8, 0x666666, 1, w);
        }
    }

    /** Line, area, and grouped or stacked bar on labelled axes. */
    static void xy(Chart c, PdfCanvas cv, float x0, float y0, float w, float h) {
        // The taller bottom margin leaves a row for the legend, which is drawn only with more than
        // one series.
        float left = 48, right = 8, top = 6, bottom = c.series.size() > 1 ? 34 : 20;
        float pw = w - left - right, ph = h - top - bottom;
        // Example: a peak of 730 gives mag 100 and n 7.3, which rounds up to 10, so the axis tops
        // at 1000 and the gridlines read 0, 250, 500, 750, 1000.
        double max = Chart.niceMax(c.max());
        // n is at least 1, so an empty label list still gives a finite slot width pw / n.
        int n = Math.max(1, c.labels.size());

        // gridlines + y ticks
        for (int i = 0; i <= 4; i++) {
            // Gridline i 0 is the baseline and i 4 is the top of the plot.
            float y = y0 + top + ph - ph * i / 4f;
            cv.drawLine(x0 + left, y, x0 + left + pw, y, 0.3f, 0xE3E3E3);
            text(cv, x0 + left - 4, y + 3, Chart.compact(max * i / 4.0, c.format), 7, 0x666666, 2, left - 6);
        }
        // x labels, thinned so they never collide
        int step = Math.max(1, (int) Math.ceil(n / Math.max(1.0, pw / 55f)));
        for (int i = 0; i < c.labels.size(); i += step)
            text(cv, x0 + left + pw * (i + 0.5f) / n, y0 + top + ph + 11, c.labels.get(i), 7, 0x666666, 1, pw / n * step);

        if (c.type.equals("bar")) {
            int k = Math.max(1, c.series.size());
            // A bar group fills 80% of its slot; the 10% offset on each side comes from the 0.1
            // term in bx.
            float gw = pw / n * 0.8f;
            // base holds, per slot, the stacked height so far. Only positive values are added,
            // matching Chart.max for stacked charts.
            double[] base = new double[n]; // stacking accumulator
            for (int si = 0; si < c.series.size(); si++) {
                double[] v = c.series.get(si).values;
                for (int i = 0; i < n && i < v.length; i++) {
                    // Negative values draw with zero height and are then skipped by the bh > 0
                    // check.
                    float bh = (float) (ph * Math.max(0, v[i]) / max);
                    float bw = c.stacked ? gw : gw / k;
                    float bx = x0 + left + pw * i / n + pw / n * 0.1f + (c.stacked ? 0 : bw * si);
                    float by = y0 + top + ph - bh - (c.stacked ? (float) (ph * base[i] / max) : 0);
                    // Trimming 0.5 points leaves a hairline gap between neighbouring bars, with
                    // 0.5 as the smallest width.
                    if (bh > 0) cv.fillRect(bx, by, Math.max(0.5f, bw - 0.5f), bh, Chart.color(si));
                    if (c.stacked) base[i] += Math.max(0, v[i]);
                }
            }
        } else {
            for (int si = 0; si < c.series.size(); si++) {
                double[] v = c.series.get(si).values;
                // Values past the label count, or labels past the series length, are not drawn.
                int m = Math.min(n, v.length);
                if (m == 0) continue;
                float[] xs = new float[m], ys = new float[m];
                for (int i = 0; i < m; i++) {
                    xs[i] = x0 + left + pw * (i + 0.5f) / n;
                    ys[i] = (float) (y0 + top + ph - ph * Math.max(0, v[i]) / max);
                }
                // The fill polygon drops to the baseline under the first and last points to close
                // the shape under the line.
                if (c.type.equals("area") && m > 1) { // filled tint, then the stroke on top
                    float[] ax = new float[m + 2], ay = new float[m + 2];
                    ax[0] = xs[0]; ay[0] = y0 + top + ph;
                    System.arraycopy(xs, 0, ax, 1, m); System.arraycopy(ys, 0, ay, 1, m);
                    ax[m + 1] = xs[m - 1]; ay[m + 1] = y0 + top + ph;
                    cv.fillPath(ax, ay, lighten(Chart.color(si)));
                }
                // A single point cannot form a path, so it is drawn as a 3-point square instead.
                if (m > 1) cv.strokePath(xs, ys, 1.5f, Chart.color(si));
                else cv.fillRect(xs[0] - 1.5f, ys[0] - 1.5f, 3, 3, Chart.color(si));
            }
        }
        // legend, only when it carries information
        if (c.series.size() > 1) {
            float lx = x0 + left;
            for (int si = 0; si < c.series.size(); si++) {
                cv.fillRect(lx, y0 + h - 9, 7, 7, Chart.color(si));
                String name = c.series.get(si).name;
                text(cv, lx + 10, y0 + h - 3, name, 7, 0x444444, 0, 120);
                cv.setFont(F, 7);
                // The advance uses the same 120-point cap as the legend text, plus room for the
                // swatch and a gap.
                lx += 20 + Math.min(120, F.width(name, 7));
            }
        }
    }

    // Tint toward white for the area fill, so the line stays the focus.
    static int lighten(int rgb) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        // Each channel moves four fifths of the way to 255 using integer maths. Example: 46
        // becomes 46 + 209 * 4 / 5 = 213.
        r = r + (255 - r) * 4 / 5; g = g + (255 - g) * 4 / 5; b = b + (255 - b) * 4 / 5;
        return (r << 16) | (g << 8) | b;
    }

    /** Horizontal bars proportional to value beside a label column. */
    static void hbar(Chart c, PdfCanvas cv, float x0, float y0, float w, float h) {
        if (c.labels.isEmpty() || c.series.isEmpty()) return;
        double[] v = c.series.get(0).values;
        double max = 0, total = 0;
        // max uses raw values, while total sums only positives, so the percentages ignore negative
        // entries.
        for (double x : v) { max = Math.max(max, x); total += Math.max(0, x); }
        if (max <= 0) max = 1;
        // Rows are capped at 14 points, so short lists do not stretch to fill the height.
        float row = Math.min(14, (h - 2) / c.labels.size());
        float labelW = Math.min(150f, w / 3f);
        for (int i = 0; i < c.labels.size() && i < v.length; i++) {
            float y = y0 + i * row;
            // 90 points are kept to the right of the bar for the value text, the same width given
            // to that text.
            float bw = (float) ((w - labelW - 90) * Math.max(0, v[i]) / max);
            text(cv, x0 + labelW - 4, y + row * 0.72f, c.labels.get(i), 7, 0x333333, 2, labelW - 6);
            // A zero or negative value still shows a 0.5-point sliver.
            cv.fillRect(x0 + labelW, y + 1.5f, Math.max(0.5f, bw), row - 3, Chart.color(0));
            String pct = total > 0 ? String.format(Locale.US, " (%.0f%%)", 100 * Math.max(0, v[i]) / total) : "";
            text(cv, x0 + labelW + bw + 4, y + row * 0.72f, Chart.format(v[i], c.format) + pct, 7, 0x555555, 0, 90);
        }
    }

    /** A donut (ring chart) of the proportions of one series, each segment a vector wedge. */
    static void donut(Chart c, PdfCanvas cv, float x0, float y0, float w, float h) {
        if (c.series.isEmpty()) return;
        double[] v = c.series.get(0).values;
        double total = 0; for (double x : v) total += Math.max(0, x);
        // The inner radius is 58% of the outer one. The ring sits at the left so the legend can
        // run down its right side.
        float r = Math.min(w, h) / 2 - 4, ri = r * 0.58f;
        float cx = x0 + r + 4, cy = y0 + h / 2f;
        // Nothing is drawn when no value is positive; this also keeps the later fractions from
        // dividing by zero.
        if (total <= 0) return;
        double a = -Math.PI / 2; // start at 12 o'clock, run clockwise
        for (int i = 0; i < v.length; i++) {
            double f = Math.max(0, v[i]) / total;
            if (f <= 0) continue;
            double b = a + f * 2 * Math.PI;
            // This gives 72 steps per full turn, each about 5 degrees, with at least 2 steps.
            // Example: a quarter share gets 18 steps.
            int steps = Math.max(2, (int) Math.ceil(f * 72)); // ~5 degrees a step
            // Outer rim points fill the front of the arrays in angle order, and inner rim points
            // fill the back in reverse, so the outline runs without crossing itself.
            float[] xs = new float[2 * (steps + 1)], ys = new float[2 * (steps + 1)];
            for (int k = 0; k <= steps; k++) { // outer rim one way, inner rim back: an annulus wedge
                double t = a + (b - a) * k / steps;
                xs[k] = (float) (cx + r * Math.cos(t)); ys[k] = (float) (cy + r * Math.sin(t));
                xs[2 * (steps + 1) - 1 - k] = (float) (cx + ri * Math.cos(t));
                ys[2 * (steps + 1) - 1 - k] = (float) (cy + ri * Math.sin(t));
            }
            cv.fillPath(xs, ys, Chart.color(i));
            // Each wedge starts where the previous one ended.
            a = b;
        }
        // labels down the right instead of crowding the hole
        float ly = y0 + 10;
        for (int i = 0; i < v.length && i < c.labels.size(); i++) {
            cv.fillRect(cx + r + 12, ly - 7, 7, 7, Chart.color(i));
            text(cv, cx + r + 22, ly, c.labels.get(i) + "  " + String.format(Locale.US, "%.0f%%", 100 * Math.max(0, v[i]) / total), 7, 0x333333, 0, w - 2 * r - 30);
            ly += 11;
        }
    }

    /** Heatmap: rows x columns, cell shade from white to blue. */
    static void heatmap(Chart c, PdfCanvas cv, float x0, float y0, float w, float h) {
        int rows = c.labels.size(), cols = c.columns.size();
        if (rows == 0 || cols == 0) return;
        // Shading is relative to Chart.max, so the largest cell is the darkest.
        double max = c.max(); if (max <= 0) max = 1;
        float left = 34, bottom = 12;
        float cw = (w - left) / cols, ch = (h - bottom) / rows;
        // Series r supplies row r; rows beyond either the labels or the series are left blank.
        for (int r = 0; r < rows && r < c.series.size(); r++) {
            text(cv, x0 + left - 3, y0 + ch * (r + 0.7f), c.labels.get(r), 6.5f, 0x555555, 2, left - 4);
            double[] v = c.series.get(r).values;
            for (int k = 0; k < cols && k < v.length; k++) {
                double f = Math.max(0, v[k]) / max;
                // Minus binds tighter than the shift. Zero gives white, and the maximum gives red
                // 79 and green 127 over full blue.
                int rgb = (255 - (int) (f * 176) << 16) | (255 - (int) (f * 128) << 8) | 0xFF;
                cv.fillRect(x0 + left + k * cw, y0 + r * ch, cw - 0.5f, ch - 0.5f, rgb);
            }
        }
        // Roughly a dozen column labels are drawn. Example: 24 columns give step 2.
        int step = Math.max(1, cols / 12);
        for (int k = 0; k < cols; k += step)
            text(cv, x0 + left + (k + 0.5f) * cw, y0 + h - 2, c.columns.get(k), 6.5f, 0x666666, 1, cw * step);
    }
}
