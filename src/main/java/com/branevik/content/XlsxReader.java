/*
 * Turns an .xlsx byte array into per-sheet grids of display strings, without evaluating formulas.
 * read resolves the workbook part through the package's root relationships, reads the 1904-epoch
 * flag, and loads shared strings into a list indexed by string number. It also loads cell styles
 * into a list of number-format codes indexed by the cell's s attribute. Each worksheet is then
 * streamed through sheet, which gathers one row's cells in a column-keyed map and flattens it into
 * a Row at the row's end tag. One int[] budget is shared by every sheet, so MAX_CELLS bounds the
 * whole workbook, and hitting a cap sets truncated rather than failing. Numeric cells go through
 * shown, then number, which picks the first format section, strips it with bare, and dispatches to
 * elapsed, date, percent, scientific, fixed or general rendering.
 */
package com.branevik.content;

import static com.branevik.content.OoxmlPackage.attr;
import static com.branevik.content.OoxmlPackage.child;
import static com.branevik.content.OoxmlPackage.children;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reader for .xlsx: opens the OOXML package (OoxmlPackage), reads the
 * workbook and walks shared strings and each worksheet with a streaming
 * XMLStreamReader, emitting the stored values as a grid; formulas are
 * never executed, so stored results show as they were saved. Sheets and
 * rows cap output, columns cap width, and a global cell budget caps total
 * allocation. Numbers, dates and times are rendered with their number
 * format so percent, grouping and fixed decimals survive the trip.
 */
public final class XlsxReader {
    /**
     * Limits are: sheets kept per workbook, non-empty rows kept per sheet, the first column index
     * that is dropped, non-empty cells stored across all sheets together, and the text length past
     * which clip cuts and appends an ellipsis.
     */
    static final int MAX_SHEETS = 50, MAX_ROWS = 5000, MAX_COLUMNS = 200,
            MAX_CELLS = 300_000, MAX_TEXT = 4000;

    /**
     * number comes from the row's r attribute or is counted on from the previous row; cells runs
     * densely from column 0 to the last non-empty column, with gaps filled by "".
     */
    public record Row(int number, List<String> cells) {}

    /**
     * columns is the longest row's cell count; merges holds upper-cased two-corner ranges such as
     * "A1:C2"; truncated is set when any cap dropped content.
     */
    public record Sheet(String name, boolean hidden, int columns, List<Row> rows,
                        List<String> merges, boolean truncated) {}

    public record Workbook(List<Sheet> sheets) {}

    /**
     * Checked failure for an unparseable package, workbook, shared-strings part or sheet, and for
     * a workbook that yields no worksheet.
     */
    public static final class Unreadable extends Exception {
        private static final long serialVersionUID = 1L;

        Unreadable(String message) {
            // No cause, suppression disabled and a non-writable stack trace, so construction
            // captures no trace.
            super(message, null, false, false);
        }
    }

    /**
     * Group 1 is the column letters and group 2 the row digits; anything else, such as "$A$1" or a
     * four-letter column, does not match and column falls back.
     */
    private static final Pattern CELL_REF = Pattern.compile("([A-Za-z]{1,3})([0-9]{1,7})");
    // Built-in number formats, reduced to the tokens these renderers
    // understand.
    private static final Map<Integer, String> BUILT_IN = Map.ofEntries(
            Map.entry(1, "0"), Map.entry(2, "0.00"), Map.entry(3, "#,##0"),
            Map.entry(4, "#,##0.00"), Map.entry(9, "0%"), Map.entry(10, "0.00%"),
            Map.entry(11, "0.00E+00"), Map.entry(14, "yyyy-mm-dd"),
            Map.entry(15, "d-mmm-yy"), Map.entry(16, "d-mmm"), Map.entry(17, "mmm-yy"),
            Map.entry(18, "h:mm AM/PM"), Map.entry(19, "h:mm:ss AM/PM"),
            Map.entry(20, "h:mm"), Map.entry(21, "h:mm:ss"),
            Map.entry(22, "yyyy-mm-dd h:mm"), Map.entry(37, "#,##0"),
            Map.entry(38, "#,##0"), Map.entry(39, "#,##0.00"), Map.entry(40, "#,##0.00"),
            Map.entry(45, "mm:ss"), Map.entry(46, "[h]:mm:ss"),
            Map.entry(47, "mm:ss.0"), Map.entry(48, "##0.0E+0"));

    private XlsxReader() {
    }

    /**
     * veryHidden sheets, relationships whose type is not a worksheet and targets the package
     * cannot stream are skipped silently; the call only fails when no sheet at all survives.
     */
    public static Workbook read(byte[] file) throws Unreadable {
        var p = openPackage(file);
        var bookPart = mainPart(p, "officeDocument", "xl/workbook.xml");
        var book = p.xml(bookPart).orElseThrow(() -> new Unreadable("no workbook"));
        var root = book.getDocumentElement();
        // Both XML boolean spellings, "1" and "true" in any case, select the 1904 epoch; any other
        // value keeps the 1900 epoch.
        var date1904 = "1".equals(attr(child(root, "workbookPr"), "date1904"))
                || "true".equalsIgnoreCase(attr(child(root, "workbookPr"), "date1904"));
        // Each map value holds the target part path at index 0 and the relationship type URI at
        // index 1, which is how rel[0] and rel[1] are read below.
        var rels = p.rels(bookPart);
        var strings = sharedStrings(p, rels);
        var formats = cellFormats(p, rels);
        List<Sheet> sheets = new ArrayList<>();
        // A one-element array lets every sheet call decrement the same counter, so a later sheet
        // only gets what earlier sheets left.
        int[] budget = {MAX_CELLS};
        for (var s : children(child(root, "sheets"), "sheet")) {
            // The cap counts sheets actually added, so skipped entries do not use it up.
            if (sheets.size() >= MAX_SHEETS)
                break;
            var state = attr(s, "state");
            if ("veryHidden".equals(state))
                continue;
            // The sheet's id attribute keys into the workbook relationships; a missing entry or a
            // non-worksheet type, such as a chartsheet, skips the sheet.
            var rel = rels.get(attr(s, "id"));
            if (rel == null || !rel[1].endsWith("/worksheet"))
                continue;
            var in = p.stream(rel[0]);
            if (in.isEmpty())
                continue;
            sheets.add(sheet(attr(s, "name"), "hidden".equals(state), in.get(),
                    strings, formats, date1904, budget));
        }
        if (sheets.isEmpty())
            throw new Unreadable("no worksheets");
        return new Workbook(sheets);
    }

    /**
     * Rewraps the package's own failure as this class's Unreadable, keeping only its message.
     */
    private static OoxmlPackage openPackage(byte[] file) throws Unreadable {
        try {
            return OoxmlPackage.read(file);
        } catch (OoxmlPackage.Unreadable e) {
            throw new Unreadable(e.getMessage());
        }
    }

    /**
     * Searches the package-level relationships, the rels of the empty part name, for a type ending
     * in "/" plus typeEnd and returns the first match the map yields. When nothing matches, it
     * returns the conventional path.
     */
    static String mainPart(OoxmlPackage p, String typeEnd, String fallback) {
        for (var r : p.rels("").values())
            if (r[1].endsWith("/" + typeEnd))
                return r[0];
        return fallback;
    }

    /**
     * Like mainPart, but over the relationships of one part that are already loaded.
     */
    private static String relTarget(Map<String, String[]> rels, String typeEnd, String fallback) {
        for (var r : rels.values())
            if (r[1].endsWith("/" + typeEnd))
                return r[0];
        return fallback;
    }

    // <si> entries may be rich text: concatenate their <t> runs, but
    // ignore phonetic guides (<rPh>), which carry pronunciation hints.
    private static List<String> sharedStrings(OoxmlPackage p, Map<String, String[]> rels)
            throws Unreadable {
        // A cell with t="s" stores an index into this list; when the part is absent the list stays
        // empty, so every such cell renders as "".
        List<String> out = new ArrayList<>();
        var in = p.stream(relTarget(rels, "sharedStrings", "xl/sharedStrings.xml"));
        if (in.isEmpty())
            return out;
        try {
            var r = reader(in.get());
            // Stays null outside an si element, so t text met elsewhere is dropped.
            StringBuilder si = null;
            boolean inPhonetic = false;
            while (r.hasNext()) {
                var ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT)
                    switch (r.getLocalName()) {
                        case "si" -> si = new StringBuilder();
                        case "rPh" -> inPhonetic = true;
                        case "t" -> {
                            // getElementText consumes up to the closing tag, so the loop never
                            // sees the end of t. Because the length check runs before appending,
                            // one run can overshoot, for example 3990 chars plus 50. The clip
                            // below then cuts it to 4000 plus an ellipsis.
                            var t = r.getElementText();
                            if (si != null && !inPhonetic && si.length() < MAX_TEXT)
                                si.append(t);
                        }
                        default -> {
                        }
                    }
                else if (ev == XMLStreamConstants.END_ELEMENT) {
                    if (r.getLocalName().equals("rPh"))
                        inPhonetic = false;
                    else if (r.getLocalName().equals("si") && si != null) {
                        out.add(clip(si.toString()));
                        si = null;
                    }
                }
            }
            return out;
        } catch (XMLStreamException e) {
            throw new Unreadable("damaged shared strings");
        }
    }

    /**
     * The returned list follows cellXfs order, so a cell's s attribute indexes it directly; ""
     * means General. Without a styles part the list is empty and every number renders as General.
     */
    private static List<String> cellFormats(OoxmlPackage p, Map<String, String[]> rels) {
        List<String> out = new ArrayList<>();
        var d = p.xml(relTarget(rels, "styles", "xl/styles.xml"));
        if (d.isEmpty())
            return out;
        var root = d.get().getDocumentElement();
        Map<Integer, String> custom = new HashMap<>();
        // A custom format whose id is not an integer is skipped.
        for (var f : children(child(root, "numFmts"), "numFmt"))
            try {
                custom.put(Integer.parseInt(attr(f, "numFmtId")), attr(f, "formatCode"));
            } catch (NumberFormatException ignored) {
            }
        for (var xf : children(child(root, "cellXfs"), "xf")) {
            int id;
            try {
                // An absent id means 0, General; a malformed one also falls back to 0.
                id = Integer.parseInt(attr(xf, "numFmtId").isEmpty() ? "0"
                        : attr(xf, "numFmtId"));
            } catch (NumberFormatException e) {
                id = 0;
            }
            // A custom definition overrides a built-in with the same id; an id known to neither
            // yields "".
            var code = custom.getOrDefault(id, BUILT_IN.getOrDefault(id, ""));
            // Unknown built-ins in these ranges are treated as dates.
            if (code.isEmpty() && (id >= 27 && id <= 36 || id >= 50 && id <= 58))
                code = "yyyy-mm-dd";
            out.add(code);
        }
        return out;
    }

    /**
     * Event loop over one worksheet. At the start of c, the per-cell state (column, type, style,
     * value, inline text) is reset. At the end of c the display text goes into the current row's
     * map. At the end of row the map is flattened into a Row. Cells met outside any row are
     * ignored because cells is null there.
     */
    private static Sheet sheet(String name, boolean hidden, InputStream in,
                               List<String> strings, List<String> formats, boolean date1904,
                               int[] budget) throws Unreadable {
        List<Row> rows = new ArrayList<>();
        List<String> merges = new ArrayList<>();
        int width = 0;
        boolean truncated = false;
        try {
            var r = reader(in);
            Map<Integer, String> cells = null;
            // rowNumber and nextColumn supply positions when r attributes are missing: a row
            // without r follows the previous one, and a cell without r takes the column after the
            // previous cell.
            int rowNumber = 0, nextColumn = 0, cellColumn = 0, cellStyle = 0;
            String cellType = "", value = null;
            StringBuilder inline = null;
            while (r.hasNext()) {
                var ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT)
                    switch (r.getLocalName()) {
                        case "row" -> {
                            var rn = r.getAttributeValue(null, "r");
                            // An unparseable r also counts on by one; after row "5", a row without
                            // r becomes 6.
                            rowNumber = rn == null ? rowNumber + 1 : parseInt(rn, rowNumber + 1);
                            cells = new HashMap<>();
                            nextColumn = 0;
                        }
                        case "c" -> {
                            var ref = r.getAttributeValue(null, "r");
                            // "C4" gives column 2, and a following cell without a reference then
                            // gets 3; a malformed reference keeps the implicit position.
                            cellColumn = ref == null ? nextColumn : column(ref, nextColumn);
                            nextColumn = cellColumn + 1;
                            cellType = nz(r.getAttributeValue(null, "t"));
                            // A missing or malformed style becomes 0, the first cellXfs entry.
                            cellStyle = parseInt(nz(r.getAttributeValue(null, "s")), 0);
                            value = null;
                            inline = null;
                        }
                        // Only the stored result is read; the formula element f hits the default
                        // branch and its text is never collected.
                        case "v" -> value = r.getElementText();
                        case "t" -> {
                            // Inline strings only; shared strings are read apart.
                            if ("inlineStr".equals(cellType)) {
                                var t = r.getElementText();
                                if (inline == null)
                                    inline = new StringBuilder();
                                // Text is capped at MAX_TEXT + 1 chars so clip can see the
                                // overflow: at 4000 chars one more char is taken, giving 4001, and
                                // clip then shows 4000 plus an ellipsis. Past that point nothing
                                // more is appended.
                                if (inline.length() <= MAX_TEXT)
                                    inline.append(t, 0, Math.min(t.length(),
                                            MAX_TEXT + 1 - inline.length()));
                            }
                        }
                        case "mergeCell" -> {
                            var ref = r.getAttributeValue(null, "ref");
                            // At most 2000 ranges are kept, and only two-corner A1:B2 forms;
                            // single-cell or malformed refs are skipped.
                            if (ref != null && merges.size() < 2000
                                    && ref.matches("[A-Za-z]{1,3}[0-9]{1,7}:[A-Za-z]{1,3}[0-9]{1,7}"))
                                merges.add(ref.toUpperCase(Locale.ROOT));
                        }
                        default -> {
                        }
                    }
                else if (ev == XMLStreamConstants.END_ELEMENT) {
                    var n = r.getLocalName();
                    // The null check limits this to cells inside a row.
                    if (n.equals("c") && cells != null) {
                        var shown = shown(cellType, value, inline == null ? null : inline.toString(),
                                cellStyle, strings, formats, date1904);
                        // Empty results are neither stored nor charged to the budget.
                        if (!shown.isEmpty()) {
                            // Cells beyond the column cap or the shared budget are dropped, but
                            // the rest of the row is still read.
                            if (cellColumn >= MAX_COLUMNS)
                                truncated = true;
                            else if (budget[0] <= 0)
                                truncated = true;
                            else {
                                cells.put(cellColumn, shown);
                                budget[0]--;
                            }
                        }
                    } else if (n.equals("row") && cells != null) {
                        if (!cells.isEmpty()) {
                            // Further non-empty rows are dropped, but the stream is still read to
                            // its end, so merge ranges after the cell data are still collected.
                            if (rows.size() >= MAX_ROWS)
                                truncated = true;
                            else {
                                // The highest column sets the row length: cells {0:"a", 3:"b"}
                                // become ["a", "", "", "b"] and width grows to at least 4.
                                int last = cells.keySet().stream().mapToInt(Integer::intValue).max()
                                        .orElse(-1);
                                List<String> line = new ArrayList<>(last + 1);
                                for (int c = 0; c <= last; c++)
                                    line.add(cells.getOrDefault(c, ""));
                                width = Math.max(width, last + 1);
                                rows.add(new Row(rowNumber, line));
                            }
                        }
                        // Clearing the map makes any c between rows count as outside a row.
                        cells = null;
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw new Unreadable("damaged sheet");
        }
        // Only the name is clipped here; cell texts were clipped as they were built.
        return new Sheet(clip(name), hidden, width, rows, merges, truncated);
    }

    /**
     * Dispatch on the cell's t attribute. "s" looks up the shared list, and an unparseable or
     * out-of-range index gives "". "b" maps "1" to TRUE and anything else to FALSE. "d" turns the
     * ISO T separator into a space. "str" and "e" pass through clipped. Any other type, including
     * absent, is treated as a number.
     */
    static String shown(String type, String value, String inline, int style,
                        List<String> strings, List<String> formats, boolean date1904) {
        return switch (type) {
            case "s" -> {
                int i = parseInt(nz(value).strip(), -1);
                yield i >= 0 && i < strings.size() ? strings.get(i) : "";
            }
            case "inlineStr" -> clip(nz(inline));
            case "str", "e" -> clip(nz(value));
            case "b" -> value == null ? "" : "1".equals(value.strip()) ? "TRUE" : "FALSE";
            case "d" -> clip(nz(value)).replace('T', ' ');
            default -> {
                if (value == null || value.isBlank())
                    yield "";
                // A style index past the list renders as General.
                var code = style >= 0 && style < formats.size() ? formats.get(style) : "";
                yield number(value.strip(), code, date1904);
            }
        };
    }

    /**
     * A stored numeric rendered per its number format: fixed decimals,
     * thousands grouping, percent, scientific, elapsed durations and dates.
     * The raw token passes through untouched when it is not a number, and
     * formats without digit placeholders fall back to General.
     */
    static String number(String raw, String code, boolean date1904) {
        double v;
        try {
            v = Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            return clip(raw);
        }
        // parseDouble also accepts "NaN" and "Infinity"; those come back as the raw token,
        // unclipped.
        if (Double.isNaN(v) || Double.isInfinite(v))
            return raw;
        // Only the first section of the format is honoured.
        var section = firstSection(code);
        var bare = bare(section);
        // Bracketed hours are totals that do not wrap at 24: 1.5 with "[h]:mm:ss" is 129600
        // seconds, shown as "36:00:00".
        if (section.toLowerCase(Locale.ROOT).matches(".*\\[h+\\].*"))
            return elapsed(v, bare.toLowerCase(Locale.ROOT).contains("s"));
        // Elapsed minutes ("[mm]:ss" or "[mm]") and elapsed seconds ("[ss]") are not wrapped.
        if (section.toLowerCase(Locale.ROOT).matches(".*\\[m+\\].*")) {
            boolean withSeconds = bare.toLowerCase(Locale.ROOT).contains("s");
            // With seconds, 0.5 under "[mm]:ss" is 43200 seconds, shown as "720:00"; without
            // seconds the result is whole minutes, 720.
            long t = Math.round(Math.abs(v) * (withSeconds ? 86_400 : 1440));
            return (v < 0 ? "-" : "") + (withSeconds
                    ? String.format(Locale.ROOT, "%d:%02d", t / 60, t % 60) : String.valueOf(t));
        }
        // Whole elapsed seconds: 0.001 days is 86.4 seconds, which rounds to 86.
        if (section.toLowerCase(Locale.ROOT).matches(".*\\[s+\\].*"))
            return (v < 0 ? "-" : "") + Math.round(Math.abs(v) * 86_400);
        // Date detection runs before the percent and digit checks, so a date format is never read
        // as a plain number.
        if (isDate(bare))
            return date(v, bare, date1904);
        if (bare.contains("%"))
            return fixed(v * 100, decimals(bare), bare.contains(",")) + "%";
        if (bare.contains("E+") || bare.contains("e+"))
            return String.format(Locale.ROOT, "%." + decimals(bare) + "E", v);
        if (bare.contains("0") || bare.contains("#"))
            return fixed(v, decimals(bare), bare.contains(","));
        return general(v);
    }

    /**
     * Keeps everything up to the first semicolon outside double quotes: "0.0;[Red]-0.0" gives
     * "0.0", while a semicolon inside quoted text is kept.
     */
    private static String firstSection(String code) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < code.length(); i++) {
            char ch = code.charAt(i);
            if (ch == '"')
                quoted = !quoted;
            else if (ch == ';' && !quoted)
                break;
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * The parts of a format section a value is actually shaped by: quoted
     * text, escapes and fill characters are dropped, bracketed parts are
     * left out except elapsed-time markers, which are kept unbracketed.
     */
    private static String bare(String section) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < section.length(); i++) {
            char ch = section.charAt(i);
            if (quoted) {
                if (ch == '"')
                    quoted = false;
            } else if (ch == '"')
                quoted = true;
            else if (ch == '\\' || ch == '_' || ch == '*')
                i++;
            else if (ch == '[') {
                // An unclosed bracket drops the rest of the section; "[Red]#,##0.00" keeps
                // "#,##0.00", and "[h]:mm:ss" becomes "h:mm:ss".
                int end = section.indexOf(']', i);
                var inside = end < 0 ? "" : section.substring(i + 1, end)
                        .toLowerCase(Locale.ROOT);
                // Elapsed-time markers must survive; colours, conditions and
                // locale or currency tags are dropped.
                if (inside.matches("h+|m+|s+"))
                    out.append(inside);
                i = end < 0 ? section.length() : end;
            } else
                out.append(ch);
        }
        return out.toString();
    }

    /**
     * Any of d, y, h or s signals a date or time. An m alone counts only without digit
     * placeholders, so "mm" is a date but "0.0m" is not.
     */
    private static boolean isDate(String bare) {
        var b = bare.toLowerCase(Locale.ROOT);
        if (b.equals("general") || b.isEmpty())
            return false;
        return b.matches(".*[dyhs].*")
                || b.contains("m") && !b.contains("0") && !b.contains("#");
    }

    /**
     * Converts a serial day count to a rendered date or time: the whole
     * part counts days from the epoch, the fraction is the time of day.
     */
    private static String date(double v, String bare, boolean date1904) {
        // Negative serials and serials above the limit fall back to General text.
        if (v < 0 || v > 2958465)
            return general(v); // outside the renderable calendar
        long day = (long) Math.floor(v);
        // The fraction becomes rounded milliseconds; a fraction that rounds to a whole day rolls
        // over to midnight of the next day.
        long millis = Math.round((v - day) * 86_400_000);
        if (millis >= 86_400_000) {
            day++;
            millis -= 86_400_000;
        }
        // The 1900 epoch folds in Excel's historical leap-day bug: real
        // dates after Feb 28 1900 are counted as if that day exists.
        var base = date1904 ? LocalDate.of(1904, 1, 1) : LocalDate.of(1899, 12, 30);
        // Only serials 1 to 60 are shifted, so serial 1 lands two days past the base, serials 60
        // and 61 fall on the same calendar day, and serial 0 stays on the base.
        if (!date1904 && day < 61 && day > 0)
            day++;
        var at = base.plusDays(day).atStartOfDay().plusNanos(millis * 1_000_000);
        return formatDate(at, bare);
    }

    private static final String[] MONTHS = {"January", "February", "March",
            "April", "May", "June", "July", "August", "September", "October",
            "November", "December"};
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday", "Sunday"};

    /**
     * Walks the bare format in runs of one letter. Each run renders one field in English and a
     * fixed ROOT layout, and other chars are copied literally. An AM/PM or A/P marker anywhere
     * switches the hour to a 12-hour clock: "h:mm AM/PM" at 13:05 gives "1:05 PM". For years, "yy"
     * prints two digits and three or more letters print four. For days, one to four d give day,
     * padded day, short weekday and full weekday.
     */
    static String formatDate(LocalDateTime at, String bare) {
        String b = bare;
        var lower = b.toLowerCase(Locale.ROOT);
        var ampm = lower.contains("am/pm") || lower.contains("a/p");
        var out = new StringBuilder();
        char lastUnit = ' ';
        for (int i = 0; i < b.length(); i++) {
            char ch = Character.toLowerCase(b.charAt(i));
            // Run length distinguishes long from short forms, as the
            // format codes do.
            int run = 1;
            while (i + run < b.length()
                    && Character.toLowerCase(b.charAt(i + run)) == ch)
                run++;
            if (lower.startsWith("am/pm", i)) {
                out.append(at.getHour() < 12 ? "AM" : "PM");
                i += 4;
                continue;
            }
            if (lower.startsWith("a/p", i)) {
                out.append(at.getHour() < 12 ? "A" : "P");
                i += 2;
                continue;
            }
            switch (ch) {
                case 'y' -> {
                    out.append(run >= 3 ? String.format(Locale.ROOT, "%04d", at.getYear())
                            : String.format(Locale.ROOT, "%02d", at.getYear() % 100));
                    lastUnit = 'y';
                }
                case 'd' -> {
                    var name = DAYS[at.getDayOfWeek().getValue() - 1];
                    out.append(switch (run) {
                        case 1 -> String.valueOf(at.getDayOfMonth());
                        case 2 -> String.format(Locale.ROOT, "%02d", at.getDayOfMonth());
                        case 3 -> name.substring(0, 3);
                        default -> name;
                    });
                    lastUnit = 'd';
                }
                case 'h' -> {
                    int h = ampm ? (at.getHour() % 12 == 0 ? 12 : at.getHour() % 12) : at.getHour();
                    out.append(run >= 2 ? String.format(Locale.ROOT, "%02d", h) : (Object) h);
                    lastUnit = 'h';
                }
                case 'm' -> {
                    // "m" means minutes right after an hour or before
                    // seconds, otherwise the month.
                    boolean minute = lastUnit == 'h' || nextUnitIsSeconds(lower, i + run);
                    if (minute) {
                        out.append(run >= 2 ? String.format(Locale.ROOT, "%02d", at.getMinute())
                                : (Object) at.getMinute());
                        // Minutes get their own marker, so a following m is not taken for minutes
                        // by the after-hour rule.
                        lastUnit = 'n';
                    } else {
                        var name = MONTHS[at.getMonthValue() - 1];
                        out.append(switch (run) {
                            case 1 -> String.valueOf(at.getMonthValue());
                            case 2 -> String.format(Locale.ROOT, "%02d", at.getMonthValue());
                            case 3 -> name.substring(0, 3);
                            // Five m print the month's initial, and four or six or more print the
                            // full name.
                            case 5 -> name.substring(0, 1);
                            default -> name;
                        });
                        lastUnit = 'm';
                    }
                }
                case 's' -> {
                    out.append(run >= 2 ? String.format(Locale.ROOT, "%02d", at.getSecond())
                            : (Object) at.getSecond());
                    lastUnit = 's';
                }
                // The '.' between seconds and the zeros takes the default branch and leaves
                // lastUnit as 's'. With "ss.00" and 12.345 s, the first 0 prints nano digit 0 and
                // the second prints digit 1, giving "12.34". Setting run to 1 handles each zero on
                // its own.
                case '0' -> {
                    if (lastUnit == 's') {
                        // Fractional seconds: each placeholder prints the next decimal digit.
                        int place = 0;
                        while (place < i && b.charAt(i - 1 - place) == '0')
                            place++;
                        out.append(place < 9
                                ? String.format(Locale.ROOT, "%09d", at.getNano()).charAt(place)
                                : '0');
                        run = 1;
                    } else
                        out.append('0');
                }
                // Literal runs such as ":", "-", "/" or a space are copied as written.
                default -> out.append(b, i, i + run);
            }
            // Steps past the rest of the run, which the switch has already consumed.
            i += run - 1;
        }
        return out.toString();
    }

    /**
     * Looks past separators to the next time unit; "mm:ss" returns true, while "mm/dd" or reaching
     * the end returns false.
     */
    private static boolean nextUnitIsSeconds(String lower, int i) {
        for (int j = i; j < lower.length(); j++) {
            char c = lower.charAt(j);
            if (c == 's')
                return true;
            if (c == 'y' || c == 'm' || c == 'd' || c == 'h')
                return false;
        }
        return false;
    }

    /**
     * Total hours do not wrap: without seconds, 1.25 days is 1800 minutes, shown as "30:00"; a
     * negative value gets a leading minus.
     */
    private static String elapsed(double v, boolean seconds) {
        String sign = v < 0 ? "-" : "";
        if (seconds) {
            long t = Math.round(Math.abs(v) * 86_400);
            return String.format(Locale.ROOT, "%s%d:%02d:%02d", sign, t / 3600,
                    t % 3600 / 60, t % 60);
        }
        long t = Math.round(Math.abs(v) * 1440);
        return String.format(Locale.ROOT, "%s%d:%02d", sign, t / 60, t % 60);
    }

    /**
     * Counts the 0 and # placeholders right after the first dot: "#,##0.00" gives 2 and "0.0#"
     * gives 2; the count is capped at 15.
     */
    private static int decimals(String bare) {
        int dot = bare.indexOf('.');
        if (dot < 0)
            return 0;
        int n = 0;
        for (int i = dot + 1; i < bare.length(); i++) {
            char ch = bare.charAt(i);
            if (ch != '0' && ch != '#')
                break;
            n++;
        }
        return Math.min(n, 15);
    }

    private static String fixed(double v, int decimals, boolean grouping) {
        // Going through Double.toString rounds the shortest decimal form, so 2.675 becomes "2.68"
        // with HALF_UP.
        var d = new BigDecimal(Double.toString(v)).setScale(decimals, RoundingMode.HALF_UP);
        if (!grouping)
            return d.toPlainString();
        // ROOT symbols group with commas and use a dot for decimals: 1234567.891 with 2 decimals
        // gives "1,234,567.89". The value already has its final scale, so the format does not
        // round again.
        var f = new DecimalFormat(decimals == 0 ? "#,##0"
                : "#,##0." + "0".repeat(decimals), DecimalFormatSymbols.getInstance(Locale.ROOT));
        return f.format(d);
    }

    /** General format: the value to 15 significant digits, without float noise. */
    static String general(double v) {
        if (v == 0)
            return "0";
        // Fifteen significant digits remove binary noise: 0.30000000000000004 becomes "0.3", and
        // toPlainString avoids exponents, so 1e20 prints in full.
        return new BigDecimal(Double.toString(v)).round(new MathContext(15))
                .stripTrailingZeros().toPlainString();
    }

    /** Column index of a cell reference like "BC7", from zero. */
    static int column(String ref, int fallback) {
        var m = CELL_REF.matcher(ref);
        if (!m.matches())
            return fallback;
        int c = 0;
        for (char ch : m.group(1).toUpperCase(Locale.ROOT).toCharArray())
            c = c * 26 + (ch - 'A' + 1);
        return c - 1;
    }

    /**
     * DTDs and external entities are disabled and entity references are not replaced. Namespace
     * awareness makes getLocalName return names without prefixes such as "x:".
     */
    private static XMLStreamReader reader(InputStream in) throws XMLStreamException {
        var f = XMLInputFactory.newFactory();
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
        f.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
        f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        return f.createXMLStreamReader(in);
    }

    /**
     * Surrounding whitespace is stripped before parsing; any non-integer text gives the fallback.
     */
    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.strip());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Results are at most MAX_TEXT + 1 chars long, the last being the ellipsis.
     */
    private static String clip(String s) {
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) + "…" : s;
    }
}
