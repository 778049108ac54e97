package com.branevik.utils.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** One chart: a type (line, bar, area, donut, hbar, heatmap, kpi), labels, one or more series, and a
 *  value format. The drawing is in {@link PdfChart}; this is just data plus palette and number/format
 *  helpers shared with the renderer. */
public final class Chart {
    /**
     * Colors are 0xRRGGBB ints; color() cycles through them, so any number of series gets a color.
     */
    public static final int[] PALETTE = { 0x2E6FD8, 0xE07B39, 0x3BA272, 0xC2453F, 0x8C6BC8, 0xC9A227, 0x4BA3B5, 0x7A7A7A };

    public static final class Series {
        public final String name;
        public final double[] values;
        public Series(String name, double[] values) { this.name = name; this.values = values; }
    }

    public String type = "bar";             // line | area | bar | donut | hbar | heatmap | kpi
    public String title = "";
    public final List<String> labels = new ArrayList<>();    // x categories; heatmap rows
    public final List<String> columns = new ArrayList<>();   // heatmap columns
    public final List<Series> series = new ArrayList<>();
    public String format = "count";         // bytes | count | duration | speed | percent
    public boolean stacked = false;         // stack the bar series instead of grouping them
    public Double previous = null;          // previous period's value, used for the change line on a kpi

    public Chart(String type, String title) { this.type = type; this.title = title == null ? "" : title; }

    public Chart add(String name, double[] values) { series.add(new Series(name, values)); return this; }

    /** Peak value across all series (0 for empty). */
    public double max() {
        // Starts at 0, so empty or all-negative data gives 0, and niceMax turns that into a 1-unit
        // axis.
        double m = 0;
        if (stacked && !series.isEmpty()) { // stacked: the tallest column is the sum of the positive stacks
            // Only indices below labels.size() are summed and negatives are dropped, matching how
            // stacked bars are drawn.
            for (int i = 0; i < labels.size(); i++) { double s = 0; for (Series x : series) if (i < x.values.length) s += Math.max(0, x.values[i]); m = Math.max(m, s); }
            return m; }
        for (Series s : series) for (double v : s.values) m = Math.max(m, v);
        return m;
    }

    /**
     * floorMod keeps negative indices in range; index 9 reuses PALETTE[1].
     */
    public static int color(int i) { return PALETTE[Math.floorMod(i, PALETTE.length)]; }

    /**
     * Masks off anything above 24 bits; 0x2E6FD8 gives "#2E6FD8".
     */
    public static String hex(int rgb) { return String.format("#%06X", rgb & 0xFFFFFF); }

    /** Round up the top end of an axis to a 1/2/2.5/5/10 step so gridlines land on friendly values. */
    public static double niceMax(double v) {
        if (v <= 0) return 1;
        // mag is the power of ten at or below v, so n falls in [1, 10): 37 gives mag 10, n 3.7,
        // result 50; 0.3 gives 0.5.
        double mag = Math.pow(10, Math.floor(Math.log10(v)));
        double n = v / mag;
        double[] steps = { 1, 2, 2.5, 5, 10 };
        // The 1e-9 slack keeps an exact step like 2.5 from rounding up past itself.
        for (double s : steps) if (n <= s + 1e-9) return s * mag;
        return 10 * mag;
    }

    /** A human tick/tooltip label for one value under its report format. */
    public static String format(double v, String format) {
        if (Double.isNaN(v)) return "";
        switch (format == null ? "" : format) {
            case "bytes": {
                String[] u = { "B", "KB", "MB", "GB", "TB", "PB" };
                double x = Math.abs(v); int i = 0;
                // Steps by 1024 and stops at PB; 1536 gives "1.50 KB", and plain bytes print with
                // no decimals.
                while (x >= 1024 && i < u.length - 1) { x /= 1024; i++; }
                return (v < 0 ? "-" : "") + (i == 0 ? String.format(Locale.US, "%.0f", x) : String.format(Locale.US, x < 10 ? "%.2f" : x < 100 ? "%.1f" : "%.0f", x)) + " " + u[i];
            }
            case "speed": return format(v, "bytes") + "/s";
            case "duration": {
                // Fractional milliseconds are truncated; 125000 gives "2 min 5 s", 90000000 gives
                // "1 d 1 h".
                long ms = (long) v;
                if (ms < 1000) return ms + " ms";
                long s = ms / 1000;
                if (s < 60) return String.format(Locale.US, "%.1f s", ms / 1000.0);
                if (s < 3600) return (s / 60) + " min " + (s % 60) + " s";
                if (s < 86400) return (s / 3600) + " h " + (s % 3600) / 60 + " min";
                return (s / 86400) + " d " + (s % 86400) / 3600 + " h";
            }
            // Expects a fraction: 0.123 prints "12.3%".
            case "percent": return String.format(Locale.US, "%.1f%%", v * 100);
            default: // count
                // Below 1e15 the cast to long is exact, so whole counts get grouping (1234 gives
                // "1,234"); anything else gets two decimals.
                if (v == Math.rint(v) && Math.abs(v) < 1e15) return String.format(Locale.US, "%,d", (long) v);
                return String.format(Locale.US, "%,.2f", v);
        }
    }

    /** An axis tick: short, no unit repetition beyond what the scale needs (k / M / G). */
    public static String compact(double v, String format) {
        switch (format == null ? "" : format) {
            case "bytes": return format(v, "bytes");
            case "speed": return format(v, "bytes") + "/s";
            case "duration": return format(v, "duration");
            case "percent": return format(v, "percent");
            default: {
                double a = Math.abs(v);
                // Decimal thousands here, not 1024; the replace drops a trailing ".0", so 2000
                // gives "2k" and 1500 gives "1.5k".
                if (a >= 1e9) return String.format(Locale.US, "%.1fG", v / 1e9).replace(".0G", "G");
                if (a >= 1e6) return String.format(Locale.US, "%.1fM", v / 1e6).replace(".0M", "M");
                if (a >= 1e3) return String.format(Locale.US, "%.1fk", v / 1e3).replace(".0k", "k");
                return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.US, "%.1f", v);
            }
        }
    }
}
