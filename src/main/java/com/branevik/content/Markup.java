/*
 * Turns HTML or XML into its visible text in one pass over the input, branching on '<', '&' and
 * runs of plain text. Tags are looked up in the element sets and become a line break, a tab, a
 * space or nothing. Entities are decoded through entity(). Every piece of output goes through
 * append(), space() or newline(), which edit the tail of the builder so that separators never
 * double up. The scan stops soon after the output passes max, and the result is stripped and then
 * cut to max.
 */
package com.branevik.content;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The visible text of HTML or XML: tags dropped (with the content of
 *  script and style), entities decoded, blocks on lines of their own. */
final class Markup {

    private Markup() {
    }

    /** Elements that start a line of their own. */
    private static final Set<String> BLOCKS = Set.of("p", "div", "br", "li", "ul", "ol", "tr", "table", "h1", "h2", "h3", "h4", "h5", "h6",
            "title", "blockquote", "pre", "hr", "section", "article", "header", "footer", "dd", "dt", "dl", "form", "address", "caption", "body", "head", "html");
    /** Elements inside a word: no space where they open or close. */
    private static final Set<String> INLINE = Set.of("a", "b", "i", "u", "s", "em", "strong", "span", "font", "small", "big", "sub", "sup", "code",
            "abbr", "strike", "mark", "tt", "q", "cite", "label", "wbr", "del", "ins");
    /** Elements whose content is not text. */
    private static final Set<String> SKIP = Set.of("script", "style", "template");
    /**
     * Named entities only, looked up case-sensitively, so "&AMP;" stays as literal text; numeric
     * forms are handled in entity().
     */
    private static final Map<String, String> ENTITIES = Map.ofEntries(Map.entry("amp", "&"), Map.entry("lt", "<"), Map.entry("gt", ">"),
            Map.entry("quot", "\""), Map.entry("apos", "'"), Map.entry("nbsp", " "), Map.entry("shy", ""), Map.entry("copy", "\u00a9"),
            Map.entry("reg", "\u00ae"), Map.entry("trade", "\u2122"), Map.entry("hellip", "\u2026"), Map.entry("mdash", "\u2014"),
            Map.entry("ndash", "\u2013"), Map.entry("lsquo", "\u2018"), Map.entry("rsquo", "\u2019"), Map.entry("ldquo", "\u201c"),
            Map.entry("rdquo", "\u201d"), Map.entry("laquo", "\u00ab"), Map.entry("raquo", "\u00bb"), Map.entry("euro", "\u20ac"),
            Map.entry("pound", "\u00a3"), Map.entry("bull", "\u2022"), Map.entry("middot", "\u00b7"), Map.entry("deg", "\u00b0"));

    /** At most {@code max} characters of the text of {@code markup}. */
    static String text(String markup, int max) {
        StringBuilder out = new StringBuilder();
        int n = markup.length();
        int i = 0;
        // The output may run a little past max before the loop stops; the cut at the end trims it,
        // and long inputs are not scanned to the end.
        while (i < n && out.length() <= max) {
            char c = markup.charAt(i);
            if (c == '<') {
                if (markup.startsWith("<!--", i)) {
                    // An unterminated comment swallows the rest of the input, because after() then
                    // returns n.
                    i = after(markup, "-->", i + 4);
                } else if (markup.startsWith("<![CDATA[", i)) {
                    // CDATA content is taken as text without looking for tags; with no "]]>" the
                    // rest of the input is text, and Math.min keeps i at n.
                    int end = markup.indexOf("]]>", i + 9);
                    end = end < 0 ? n : end;
                    append(out, markup.substring(i + 9, end));
                    i = Math.min(n, end + 3);
                } else if (i + 1 < n && (markup.charAt(i + 1) == '!' || markup.charAt(i + 1) == '?')) {
                    i = after(markup, ">", i + 2);
                } else {
                    String name = name(markup, i + 1);
                    if (name.isEmpty()) {
                        // "a < b": no tag
                        out.append('<');
                        i++;
                        continue;
                    }
                    // tagEnd() steps over '>' inside quoted attribute values, so in <a
                    // title="x>y"> the tag ends only after the last '>'.
                    int end = tagEnd(markup, i + 1);
                    i = end;
                    boolean closing = name.startsWith("/");
                    String bare = closing ? name.substring(1) : name;
                    if (!closing && SKIP.contains(bare) && markup.charAt(end - 1) != '/') {
                        // The search runs on a lower-cased copy, so "</SCRIPT>" also closes
                        // "script"; with no closing tag, everything after the opening tag is
                        // dropped.
                        int close = markup.toLowerCase(Locale.ROOT).indexOf("</" + bare, end);
                        i = close < 0 ? n : tagEnd(markup, close + 2);
                    } else if (BLOCKS.contains(bare)) {
                        newline(out);
                    } else if (bare.equals("td") || bare.equals("th")) {
                        // Table cells are split by a tab, which replaces a space already there.
                        space(out, '\t');
                    } else if (!INLINE.contains(bare)) {
                        // Any other element, such as img or an unknown one, leaves a space so that
                        // words do not run together; INLINE elements add nothing, so "<b>bo</b>ld"
                        // gives "bold".
                        space(out, ' ');
                    }
                }
            } else if (c == '&') {
                int semi = markup.indexOf(';', i);
                // The name between '&' and ';' may be at most 9 characters; "&hellip;" has semi -
                // i = 7. A longer name, an unknown one or a missing ';' leaves '&' as text.
                String value = semi > i && semi - i <= 10 ? entity(markup.substring(i + 1, semi)) : null;
                if (value == null) {
                    out.append('&');
                    i++;
                } else {
                    append(out, value);
                    i = semi + 1;
                }
            } else {
                int next = i;
                // Runs up to the next '<' or '&', which the outer loop handles.
                while (next < n && markup.charAt(next) != '<' && markup.charAt(next) != '&') {
                    next++;
                }
                append(out, markup.substring(i, next));
                i = next;
            }
        }
        String text = out.toString().strip();
        return text.length() > max ? text.substring(0, max) : text;
    }

    /** Where the tag that starts at {@code from} ends, past its '>' (quoted values may hold one). */
    private static int tagEnd(String s, int from) {
        char quote = 0;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i + 1;
            }
        }
        // A tag with no '>' reaches to the end of the input.
        return s.length();
    }

    /** The lower-cased tag name (with a leading '/' for a closing tag), namespace prefix dropped. */
    private static String name(String s, int from) {
        int i = from;
        if (i < s.length() && s.charAt(i) == '/') {
            i++;
        }
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == ':' || s.charAt(i) == '-' || s.charAt(i) == '_' || s.charAt(i) == '.')) {
            i++;
        }
        // The name must start with a letter, so "a < b" and "<3" give "" and the '<' is kept as
        // text.
        if (i == start || !Character.isLetter(s.charAt(start))) {
            return "";
        }
        String name = s.substring(start, i).toLowerCase(Locale.ROOT);
        // "svg:title" becomes "title"; without a ':', indexOf gives -1 and the whole name is kept.
        name = name.substring(name.indexOf(':') + 1);
        // start > from only when a '/' was consumed above.
        return (start > from ? "/" : "") + name;
    }

    private static int after(String s, String end, int from) {
        int at = s.indexOf(end, from);
        return at < 0 ? s.length() : at + end.length();
    }

    private static String entity(String e) {
        try {
            if (e.startsWith("#x") || e.startsWith("#X")) {
                // "#x41" parses to 65 and gives "A". NumberFormatException and the exception
                // toChars throws for an invalid code point are both IllegalArgumentException, so
                // either one gives null.
                return new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            } else if (e.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(e.substring(1))));
            }
        } catch (IllegalArgumentException bad) {
            return null;
        }
        return ENTITIES.get(e);
    }

    /** Text with its white space folded to single spaces, and no space at a line's start. */
    private static void append(StringBuilder out, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Character.isWhitespace is false for U+00A0, so it is listed on its own.
            if (Character.isWhitespace(c) || c == '\u00a0') {
                space(out, ' ');
            } else {
                out.append(c);
            }
        }
    }

    private static void space(StringBuilder out, char c) {
        int last = out.length() - 1;
        // No separator is added at the start of the output or right after a line break.
        if (last < 0 || out.charAt(last) == '\n') {
            return;
        }
        // A tab overwrites a trailing space; any other separator after a space or tab is dropped.
        if (out.charAt(last) == ' ' || out.charAt(last) == '\t') {
            if (c == '\t') {
                out.setCharAt(last, c);
            }
            return;
        }
        out.append(c);
    }

    private static void newline(StringBuilder out) {
        int last = out.length() - 1;
        // Spaces and tabs at the end of the line are removed before it is broken.
        while (last >= 0 && (out.charAt(last) == ' ' || out.charAt(last) == '\t')) {
            out.setLength(last--);
        }
        // at most one blank line
        if (last >= 0 && !(out.charAt(last) == '\n' && last > 0 && out.charAt(last - 1) == '\n')) {
            out.append('\n');
        }
    }
}
