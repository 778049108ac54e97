/*
 * Extracts plain text from office packages and lists the entry names of raw ZIP bytes. kind
 * decides the format from which package entries exist; pptx, odf and xlsx then each write document
 * properties first and the body text after, into one StringBuilder. walk is the shared recursive
 * tree walker, and cut strips the result and trims it to max. zipNames parses the ZIP central
 * directory directly and does not use OoxmlPackage.
 */
package com.branevik.content;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class OfficeText {
    private OfficeText() {
    }

    /** 按包内条目识别 OOXML/ODF 格式；无法识别时返回 null。 */
    static String kind(OoxmlPackage pkg) {
        if (pkg.bytes("word/document.xml").isPresent() || pkg.names().stream().anyMatch(n -> n.startsWith("word/") && n.endsWith(".xml"))) {
            return "docx";
        }
        if (pkg.bytes("xl/workbook.xml").isPresent()) {
            return "xlsx";
        }
        if (pkg.bytes("ppt/presentation.xml").isPresent()) {
            return "pptx";
        }
        byte[] mimetype = pkg.bytes("mimetype").orElse(null);
        if (mimetype != null && new String(mimetype, StandardCharsets.US_ASCII).startsWith("application/vnd.oasis.opendocument")) {
            return "odf";
        }
        return null;
    }

    /** 按幻灯片编号顺序抽取文本，每张幻灯片后紧跟其备注页文字。 */
    static String pptx(OoxmlPackage pkg, int max) {
        StringBuilder out = new StringBuilder();
        properties(pkg, out, max);
        // TreeMap keys sort numerically, so slide10 comes after slide2 rather than after slide1.
        Map<Integer, String> slides = numbered(pkg, SLIDE);
        Map<Integer, String> notes = numbered(pkg, NOTES);
        for (Map.Entry<Integer, String> slide : slides.entrySet()) {
            drawing(pkg, slide.getValue(), out, max);
            String note = notesOf(pkg, slide.getValue(), slide.getKey(), notes);
            if (note != null) {
                drawing(pkg, note, out, max);
            }
            // The limit is checked only after a whole slide and its notes, so out can pass max;
            // cut trims the overshoot.
            if (out.length() >= max) {
                break;
            }
        }
        return cut(out, max);
    }

    private static String notesOf(OoxmlPackage pkg, String slide, int number, Map<Integer, String> notes) {
        int slash = slide.lastIndexOf('/');
        // The relationships part sits beside the slide, e.g. ppt/slides/slide3.xml maps to
        // ppt/slides/_rels/slide3.xml.rels. Without it, notes are paired by equal number instead.
        Document rels = pkg.xml(slide.substring(0, slash) + "/_rels" + slide.substring(slash) + ".rels").orElse(null);
        if (rels == null) {
            return notes.get(number);
        }
        for (Element rel : OoxmlPackage.descendants(rels.getDocumentElement(), "Relationship")) {
            String type = OoxmlPackage.attr(rel, "Type");
            String target = OoxmlPackage.attr(rel, "Target");
            if (type == null || target == null || !type.endsWith("/notesSlide")) {
                continue;
            }
            String path;
            try {
                // Resolving "../notesSlides/notesSlide3.xml" against "/ppt/slides/slide3.xml"
                // gives "/ppt/notesSlides/notesSlide3.xml", and substring(1) drops the leading
                // slash to match package names.
                path = URI.create("/" + slide).resolve(target).getPath().substring(1);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // The comparison ignores case, so a resolved target matches a notes name even when the
            // two differ in letter case.
            for (String note : notes.values()) {
                if (note.equalsIgnoreCase(path)) {
                    return note;
                }
            }
        }
        return null;
    }

    private static Map<Integer, String> numbered(OoxmlPackage pkg, Pattern pattern) {
        Map<Integer, String> out = new TreeMap<>();
        for (String name : pkg.names()) {
            Matcher matcher = pattern.matcher(name);
            // Capping the digits at six keeps parseInt from overflowing int on very long numbers.
            if (matcher.matches() && matcher.group(1).length() < 7) {
                out.put(Integer.parseInt(matcher.group(1)), name);
            }
        }
        return out;
    }

    private static void drawing(OoxmlPackage pkg, String part, StringBuilder out, int max) {
        Document doc = pkg.xml(part).orElse(null);
        if (doc != null) {
            walk(doc.getDocumentElement(), out, max, false);
        }
    }

    static String odf(OoxmlPackage pkg, int max) {
        StringBuilder out = new StringBuilder();
        properties(pkg, out, max);
        Document doc = pkg.xml("content.xml").orElse(null);
        if (doc != null) {
            Element body = OoxmlPackage.child(doc.getDocumentElement(), "body");
            // Falls back to the root when there is no body child. Passing true makes walk copy
            // every text node, because ODF paragraphs hold text directly.
            walk(body == null ? doc.getDocumentElement() : body, out, max, true);
        }
        return cut(out, max);
    }

    /** 工作表名和行按出现顺序输出；空单元格被跳过，其余单元格以制表符分隔。 */
    static String xlsx(byte[] docx, int max) throws XlsxReader.Unreadable {
        StringBuilder out = new StringBuilder();
        try {
            // The same bytes are parsed twice, once as a package for properties and once by
            // XlsxReader. The package error is rewrapped so callers only handle
            // XlsxReader.Unreadable.
            properties(OoxmlPackage.read(docx), out, max);
        } catch (OoxmlPackage.Unreadable e) {
            throw new XlsxReader.Unreadable(e.getMessage());
        }
        XlsxReader.Workbook workbook = XlsxReader.read(docx);
        for (XlsxReader.Sheet sheet : workbook.sheets()) {
            out.append(sheet.name()).append('\n');
            for (XlsxReader.Row row : sheet.rows()) {
                boolean any = false;
                for (String value : row.cells()) {
                    if (value == null || value.isEmpty()) {
                        continue;
                    }
                    if (any) {
                        out.append('\t');
                    }
                    out.append(value);
                    any = true;
                }
                if (any) {
                    out.append('\n');
                }
                // Stopping after a row that reaches max avoids reading the remaining sheets.
                if (out.length() >= max) {
                    return cut(out, max);
                }
            }
        }
        return cut(out, max);
    }

    private static void properties(OoxmlPackage pkg, StringBuilder out, int max) {
        // core.xml is the OOXML properties part and meta.xml the ODF one; a package normally has
        // only one of them.
        for (String name : new String[]{"docProps/core.xml", "meta.xml"}) {
            Document doc = pkg.xml(name).orElse(null);
            if (doc == null) {
                continue;
            }
            List<Element> values = new ArrayList<>();
            for (String local : new String[]{"title", "subject", "keywords", "keyword", "creator", "description", "initial-creator"}) {
                // Values are grouped by the order of this name list, not by their order in the
                // document.
                values.addAll(OoxmlPackage.descendants(doc.getDocumentElement(), local));
            }
            for (Element value : values) {
                String text = value.getTextContent().strip();
                // Once max is reached, the remaining values are skipped, but the loops still
                // finish.
                if (!text.isEmpty() && out.length() < max) {
                    out.append(text).append('\n');
                }
            }
        }
    }

    private static void walk(Node node, StringBuilder out, int max, boolean odf) {
        NodeList children = node.getChildNodes();
        // max is checked only between children, so a single long text can push out past max.
        for (int i = 0; i < children.getLength() && out.length() < max; i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // In OOXML mode, text outside t elements, such as whitespace between tags, is
                // dropped.
                if (odf) {
                    out.append(child.getNodeValue());
                }
                continue;
            }
            if (!(child instanceof Element element)) {
                continue;
            }
            switch (OoxmlPackage.local(element)) {
                case "t" -> {
                    if (odf) {
                        walk(element, out, max, true);
                    } else {
                        out.append(element.getTextContent());
                    }
                }
                case "tab" -> out.append('\t');
                case "br", "line-break" -> out.append('\n');
                case "s" -> {
                    if (odf) {
                        int count = 1;
                        try {
                            // A missing c attribute makes parseInt throw, which leaves count at 1;
                            // other values are clamped to 1..100, e.g. c="500" gives 100 spaces.
                            count = Math.max(1, Math.min(100, Integer.parseInt(OoxmlPackage.attr(element, "c"))));
                        } catch (NumberFormatException ignored) {
                        }
                        out.append(" ".repeat(count));
                    }
                }
                case "p", "h", "tr", "table-row" -> {
                    walk(element, out, max, odf);
                    // The newline is added only when out is non-empty and does not already end in
                    // one, so nested paragraphs or rows never produce blank lines.
                    if (!out.isEmpty() && out.charAt(out.length() - 1) != '\n') {
                        out.append('\n');
                    }
                }
                case "tc", "table-cell" -> {
                    walk(element, out, max, odf);
                    // Every cell gets a trailing tab, including the last one in a row.
                    out.append('\t');
                }
                default -> walk(element, out, max, odf);
            }
        }
    }

    static List<String> zipNames(byte[] file, int maxNames) {
        List<String> out = new ArrayList<>();
        int eocd = -1;
        // The end-of-central-directory record is at least 22 bytes and may be followed by a
        // comment of up to 65535 bytes, so the scan runs backward over only that range.
        for (int i = file.length - 22; i >= Math.max(0, file.length - 22 - 65535); i--) {
            if (file[i] == 'P' && file[i + 1] == 'K' && file[i + 2] == 5 && file[i + 3] == 6) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            return out;
        }
        // Offset 10 holds the total entry count and offset 16 the central directory start.
        // Clamping to Integer.MAX_VALUE lets the later bounds check stop the loop instead of
        // overflowing a cast.
        int count = u16(file, eocd + 10);
        long dir = u32(file, eocd + 16);
        int pos = (int) Math.min(dir, Integer.MAX_VALUE);
        for (int i = 0; i < count && out.size() < maxNames && pos >= 0 && pos + 46 <= file.length; i++) {
            // Each central directory header must begin with PK\1\2. The loop stops at the first
            // entry that does not.
            if (file[pos] != 'P' || file[pos + 1] != 'K' || file[pos + 2] != 1 || file[pos + 3] != 2) {
                break;
            }
            int flags = u16(file, pos + 8);
            int name = u16(file, pos + 28);
            int extra = u16(file, pos + 30);
            int comment = u16(file, pos + 32);
            if (pos + 46 + name > file.length) {
                break;
            }
            // Flag bit 0x800 marks UTF-8 names in the ZIP format; other names are decoded as
            // Windows-1252.
            String path = (flags & 0x800) != 0
                    ? new String(file, pos + 46, name, StandardCharsets.UTF_8)
                    : new String(file, pos + 46, name, TextBytes.WINDOWS_1252);
            path = path.replace('\\', '/');
            // Directory entries and macOS metadata files are left out of the result.
            if (!path.endsWith("/") && !path.contains("__MACOSX/") && !path.endsWith(".DS_Store")) {
                out.add(path);
            }
            // Advances past the fixed 46-byte header plus the three variable-length fields.
            pos += 46 + name + extra + comment;
        }
        return out;
    }

    private static int u16(byte[] b, int o) {
        // Reads little-endian, so the bytes 0x34 0x12 give 0x1234.
        return (b[o] & 255) | ((b[o + 1] & 255) << 8);
    }

    private static long u32(byte[] b, int o) {
        return (long) u16(b, o) | ((long) u16(b, o + 2) << 16);
    }

    private static String cut(StringBuilder out, int max) {
        // Stripping happens before truncation. For example, with max 5, "  abcdefg " becomes
        // "abcdefg" and then "abcde".
        String text = out.toString().strip();
        return text.length() <= max ? text : text.substring(0, max);
    }

    private static final Pattern SLIDE = Pattern.compile("ppt/slides/slide(\\d+)\\.xml");
    private static final Pattern NOTES = Pattern.compile("ppt/notesslides/notesslide(\\d+)\\.xml");
}
