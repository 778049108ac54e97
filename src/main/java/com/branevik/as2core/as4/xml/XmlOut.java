package com.branevik.as2core.as4.xml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * String-concatenating XML builder.
 *
 * <p>Write the start tag, write the children, write the end tag. Text and
 * attribute values are escaped as they are appended.
 *
 * <p>This is a writer, not a serializer: it assumes the caller has already
 * spelled out namespaces as {@code xmlns:x="..."} where required.
 */
public final class XmlOut {

    private final StringBuilder sb = new StringBuilder(4096);
    private final Deque<String> open = new ArrayDeque<>();
    /**
     * The '>' of a start tag is held back while this is true so attr() can still append, and any
     * later write closes the tag first.
     */
    private boolean inStartTag;

    // ------------------------------------------------------------ lifecycle

    /** Open {@code qname} as the next element. Pair with {@link #end()}. */
    public XmlOut start(String qname) {
        closeStartTag();
        sb.append('<').append(qname);
        open.push(qname);
        inStartTag = true;
        return this;
    }

    /** Add attribute {@code name="value"} to the element opened last. */
    public XmlOut attr(String name, String value) {
        if (!inStartTag) throw new IllegalStateException("attribute outside a start tag: " + name);
        // A null value leaves the attribute out entirely.
        if (value != null) {
            sb.append(' ').append(name).append("=\"");
            escape(value, true);
            sb.append('"');
        }
        return this;
    }

    /** Add escaped character data inside the element currently open. */
    public XmlOut text(String value) {
        closeStartTag();
        // A null value still closes the start tag, so element("a", null) yields <a></a>, never
        // <a/>.
        if (value != null) escape(value, false);
        return this;
    }

    /** Append {@code xml} verbatim — caller pre-escaped. */
    public XmlOut raw(String xml) {
        closeStartTag();
        // Raw input is not checked and does not change the stack of open elements.
        sb.append(xml);
        return this;
    }

    /** Close the most recently opened element. */
    public XmlOut end() {
        closeStartTag();
        // Calling end() with nothing open throws NoSuchElementException from the empty deque.
        sb.append("</").append(open.pop()).append('>');
        return this;
    }

    /** Leaf element with text content. */
    public XmlOut element(String qname, String text) {
        return start(qname).text(text).end();
    }

    // ------------------------------------------------------------ results

    /** Complete XML. Throws if any {@link #start} hasn't been closed. */
    public String toString() {
        // This check runs before any pending start tag is closed, so an unfinished document is
        // never returned.
        if (!open.isEmpty()) throw new IllegalStateException("unclosed element " + open.peek());
        closeStartTag();
        return sb.toString();
    }

    public byte[] toBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    private void closeStartTag() {
        if (inStartTag) {
            sb.append('>');
            inStartTag = false;
        }
    }

    private void escape(String v, boolean attribute) {
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> {
                    if (attribute) sb.append("&quot;");
                    else sb.append(c);
                }
                case '\t' -> {
                    // tab and newline are escaped only in attribute values;
                    // CR is escaped everywhere.
                    if (attribute) sb.append("&#x9;");
                    else sb.append(c);
                }
                case '\n' -> {
                    if (attribute) sb.append("&#xA;");
                    else sb.append(c);
                }
                case '\r' -> sb.append("&#xD;");
                default -> {
                    // Other C0 control characters are not allowed in XML 1.0 content, even as
                    // character references, so they are rejected.
                    if (c < 0x20) throw new IllegalArgumentException(
                            "control character U+" + Integer.toHexString(c) + " in XML text");
                    sb.append(c);
                }
            }
        }
    }

}
