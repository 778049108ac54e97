/*
 * Serializes a namespace-aware DOM element and its subtree to UTF-8 bytes in exclusive canonical
 * form. write turns the inclusive prefix list into a set, with the default token mapped to the
 * empty prefix, and gathers the namespace bindings in scope at the apex from its ancestors. Then a
 * Writer walks the tree recursively and, for each element, emits only those declarations that
 * differ from ones its output ancestors already emitted. Output builds up in a StringBuilder that
 * is flushed to the stream in chunks, and write flushes once more at the end.
 */
package com.branevik.as2core.as4.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Exclusive XML Canonicalization (without comments), self-contained.
 *
 * <p>What "exclusive" means in practice: namespace declarations are only
 * rendered if the <em>visibly utilized</em> element and attribute prefixes
 * (or the configured inclusive prefixes) need them, instead of being
 * inherited whole from ancestors.
 *
 * <p>Handles a namespace-aware DOM tree with elements, attributes, text,
 * CDATA and processing instructions. Comments and other node types are
 * not rendered.
 */
public final class ExcC14n {

    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    /** Sentinel in an inclusive-prefix list standing for the default namespace. */
    public static final String DEFAULT_TOKEN = "#default";

    private ExcC14n() {
    }

    /**
     * Collects the whole output in memory. Any IOException is rethrown unchecked, since the
     * in-memory stream is not expected to raise one.
     */
    public static byte[] canonicalize(Element apex, Collection<String> inclusivePrefixes) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        try {
            write(apex, inclusivePrefixes, bos);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    /**
     * Null and empty prefix entries are skipped. The output stream is written to but not closed.
     */
    public static void write(Element apex, Collection<String> inclusivePrefixes, OutputStream out) throws IOException {
        Set<String> inclusive = new HashSet<>();
        if (inclusivePrefixes != null) {
            for (String p : inclusivePrefixes) {
                if (p == null || p.isEmpty()) continue;
                inclusive.add(p.equals(DEFAULT_TOKEN) ? "" : p);
            }
        }
        Writer w = new Writer(out, inclusive);
        Map<String, String> rendered = new HashMap<>();
        rendered.put("", ""); // the implicit `xmlns=""` that needs no rendering
        // The apex gets every binding in scope, so declarations it uses from ancestors outside the
        // output are emitted on the apex itself.
        w.element(apex, inScope(apex), rendered);
        // Required because element only flushes once the buffer reaches 4096 chars, so a shorter
        // tail would otherwise stay unwritten.
        w.flush();
    }

    /** Parse a whitespace-separated prefix list (the InclusiveNamespaces PrefixList). */
    public static List<String> prefixList(String value) {
        List<String> out = new ArrayList<>();
        if (value == null) return out;
        // Trimming first avoids an empty leading token. For example, "  a #default  b" yields [a,
        // #default, b], and a blank value yields an empty list.
        for (String tok : value.trim().split("\\s+")) {
            if (!tok.isEmpty()) out.add(tok);
        }
        return out;
    }

    /** Namespace bindings visible at {@code e}, walking up to the root. */
    private static Map<String, String> inScope(Element e) {
        List<Element> chain = new ArrayList<>();
        // Stops at the first non-element parent, such as the document node.
        for (Node n = e; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            chain.add((Element) n);
        }
        Map<String, String> ns = new HashMap<>();
        // Applies bindings from the root downward, so a nearer declaration overwrites an outer one
        // for the same prefix.
        for (int i = chain.size() - 1; i >= 0; i--) {
            declare(chain.get(i), ns);
        }
        return ns;
    }

    /** Apply the declarations an element itself carries on top of a scope. */
    private static void declare(Element e, Map<String, String> ns) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (XMLNS_NS.equals(a.getNamespaceURI())) {
                // A prefix of "xmlns" means xmlns:p, which binds p. Otherwise the attribute is
                // xmlns itself, which binds the default under "".
                String prefix = "xmlns".equals(a.getPrefix()) ? a.getLocalName() : "";
                ns.put(prefix, a.getValue());
            }
        }
    }

    /**
     * Orders attributes by namespace URI, then by local name. A missing URI counts as "", so
     * unqualified attributes sort first; for example, b sorts before an attribute in urn:x.
     */
    private static final Comparator<Attr> ATTR_ORDER = (a, b) -> {
        String na = a.getNamespaceURI() == null ? "" : a.getNamespaceURI();
        String nb = b.getNamespaceURI() == null ? "" : b.getNamespaceURI();
        int c = na.compareTo(nb);
        if (c != 0) return c;
        // Falls back to the node name when the node has no local name.
        String la = a.getLocalName() == null ? a.getNodeName() : a.getLocalName();
        String lb = b.getLocalName() == null ? b.getNodeName() : b.getLocalName();
        return la.compareTo(lb);
    };

    private static final class Writer {

        private final OutputStream out;
        private final Set<String> inclusive;
        private final StringBuilder buf = new StringBuilder(4096);

        Writer(OutputStream out, Set<String> inclusive) {
            this.out = out;
            this.inclusive = inclusive;
        }

        /**
         * ns holds the bindings in scope at e, including e's own declarations. rendered maps each
         * prefix to the URI that output ancestors last emitted for it.
         */
        void element(Element e, Map<String, String> ns, Map<String, String> rendered) throws IOException {
            // Visibly utilized prefixes: the element's own prefix and the prefix
            // of every non-namespace attribute on it (except "xml").
            String elemPrefix = e.getPrefix() == null ? "" : e.getPrefix();
            Set<String> utilized = new HashSet<>();
            utilized.add(elemPrefix);

            // Attributes first (minus namespace decl attrs), collecting their
            // prefixes for deciding which namespace declarations to render.
            List<Attr> attrs = new ArrayList<>();
            NamedNodeMap nm = e.getAttributes();
            for (int i = 0; i < nm.getLength(); i++) {
                Attr a = (Attr) nm.item(i);
                if (XMLNS_NS.equals(a.getNamespaceURI())) continue;
                attrs.add(a);
                String p = a.getPrefix();
                // The xml prefix is bound implicitly, so it never causes a declaration to be
                // emitted.
                if (p != null && !p.isEmpty() && !"xml".equals(p)) {
                    utilized.add(p);
                }
            }

            Map<String, String> nsHere = new TreeMap<>(); // render lexically, prefix order
            // Siblings share the parent's map as long as this element emits nothing new.
            Map<String, String> renderedHere = rendered;

            // Render a declaration only where it differs from what an output
            // ancestor already rendered.
            for (String prefix : candidates(utilized, ns)) {
                String uri = ns.get(prefix);
                if (prefix.isEmpty()) {
                    // With no default binding, the default is treated as "", which matches the
                    // initial entry for "" unless an ancestor emitted a non-empty default.
                    uri = uri == null ? "" : uri; // an unmapped default means xmlns=""
                } else if (uri == null || uri.isEmpty()) {
                    continue; // an undeclared prefix is not rendered
                }
                // For example, if the parent emitted xmlns:a="urn:x" and this element also uses a
                // for urn:x, nothing is emitted here.
                if (uri.equals(rendered.get(prefix))) continue;
                if (prefix.isEmpty() && uri.isEmpty() && rendered.get("") == null) continue;
                nsHere.put(prefix, uri);
            }
            if (!nsHere.isEmpty()) {
                // Works on a copy so that declarations emitted here reach only this element's
                // descendants and not its siblings.
                renderedHere = new HashMap<>(rendered);
                renderedHere.putAll(nsHere);
            }

            // Declarations come first in prefix order, where "" sorts first. The other attributes
            // follow in ATTR_ORDER.
            attrs.sort(ATTR_ORDER);

            buf.append('<').append(qname(e));
            for (Map.Entry<String, String> d : nsHere.entrySet()) {
                String q = d.getKey().isEmpty() ? "xmlns" : "xmlns:" + d.getKey();
                buf.append(' ').append(q).append("=\"");
                attrValue(d.getValue());
                buf.append('"');
            }
            for (Attr a : attrs) {
                buf.append(' ').append(qname(a)).append("=\"");
                attrValue(a.getValue());
                buf.append('"');
            }
            buf.append('>');
            maybeFlush();

            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                switch (c.getNodeType()) {
                    case Node.ELEMENT_NODE -> {
                        // When the child declares nothing, it reuses the parent's map. Otherwise
                        // the child's declarations go into a copy, which keeps the parent's scope
                        // unchanged.
                        Map<String, String> childNs = ns;
                        if (declaresAny((Element) c)) {
                            childNs = new HashMap<>(ns);
                            declare((Element) c, childNs);
                        }
                        element((Element) c, childNs, renderedHere);
                    }
                    // CDATA content is escaped like text, and no CDATA markers are written.
                    case Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> text(c.getNodeValue());
                    case Node.PROCESSING_INSTRUCTION_NODE -> {
                        buf.append("<?").append(c.getNodeName());
                        String data = c.getNodeValue();
                        // A processing instruction with empty data is written as <?target?> with
                        // no space.
                        if (data != null && !data.isEmpty()) buf.append(' ').append(data);
                        buf.append("?>");
                    }
                    default -> {
                        // comments and other node types are not rendered
                    }
                }
                maybeFlush();
            }

            buf.append("</").append(qname(e)).append('>');
            maybeFlush();
        }

        /** Prefixes to consider for namespace rendering: used ∪ (inclusive ∩ in-scope). */
        private List<String> candidates(Set<String> utilized, Map<String, String> ns) {
            // Order does not matter here, because the TreeMap sorts the chosen prefixes.
            List<String> out = new ArrayList<>(utilized);
            for (String p : inclusive) {
                if (utilized.contains(p)) continue;
                // A named inclusive prefix that has no binding in scope is dropped. The default
                // prefix is always kept, so it still goes through the xmlns="" check.
                if (!p.isEmpty() && !ns.containsKey(p)) continue;
                out.add(p);
            }
            return out;
        }

        private static boolean declaresAny(Element e) {
            NamedNodeMap nm = e.getAttributes();
            for (int i = 0; i < nm.getLength(); i++) {
                if (XMLNS_NS.equals(nm.item(i).getNamespaceURI())) return true;
            }
            return false;
        }

        private static String qname(Node n) {
            String prefix = n.getPrefix();
            String local = n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
            // Produces "local" for an empty or absent prefix and "p:local" otherwise.
            return (prefix == null || prefix.isEmpty()) ? local : prefix + ":" + local;
        }

        private void attrValue(String v) {
            // In attribute values, tab, newline and CR become character references so that they
            // survive reparsing. '>' is left as is.
            for (int i = 0; i < v.length(); i++) {
                char c = v.charAt(i);
                switch (c) {
                    case '&' -> buf.append("&amp;");
                    case '<' -> buf.append("&lt;");
                    case '"' -> buf.append("&quot;");
                    case '\t' -> buf.append("&#x9;");
                    case '\n' -> buf.append("&#xA;");
                    case '\r' -> buf.append("&#xD;");
                    default -> buf.append(c);
                }
            }
        }

        private void text(String v) throws IOException {
            if (v == null) return;
            for (int i = 0; i < v.length(); i++) {
                char c = v.charAt(i);
                switch (c) {
                    case '&' -> buf.append("&amp;");
                    case '<' -> buf.append("&lt;");
                    // In text, '>' is escaped and tab and newline are written as is, the reverse
                    // of attribute handling.
                    case '>' -> buf.append("&gt;");
                    case '\r' -> buf.append("&#xD;");
                    default -> buf.append(c);
                }
                // Long text is flushed mid-string, but never right after a high surrogate, because
                // encoding half of a surrogate pair would corrupt that character.
                if (buf.length() >= 8192 && !Character.isHighSurrogate(c)) maybeFlush();
            }
        }

        private void maybeFlush() throws IOException {
            // Batches writes so the stream sees chunks of about 4096 chars or more, not single
            // characters.
            if (buf.length() >= 4096) flush();
        }

        void flush() throws IOException {
            if (buf.length() > 0) {
                // Clears the buffer only after the write succeeds. If the write throws, the
                // buffered text is kept.
                out.write(buf.toString().getBytes(StandardCharsets.UTF_8));
                buf.setLength(0);
            }
        }

    }

    static {
        if (XML_NS.isEmpty()) {
            throw new AssertionError();
        }
    }

}
