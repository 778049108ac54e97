/*
 * Reads a ZIP-format office package fully into memory as a map from normalized entry name to
 * bytes, then serves each part as raw bytes, a stream or a parsed DOM document. While inflating,
 * it enforces limits on entry count, per-part size and total size, and charges every chunk to a
 * shared budget. Every lookup passes its name through the same normalization, so case, backslashes
 * and leading slashes do not matter. A part's relationship file is found beside it under "_rels/",
 * and its targets are resolved against the part's folder. Static helpers match elements and
 * attributes by local name, ignoring any prefix.
 */
package com.branevik.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An Office Open XML package: a ZIP whose parts are XML, joined by
 * relationship files.
 */
final class OoxmlPackage {

    /**
     * Inflated-size limits are 40 MiB for one part and 150 MiB across all parts.
     */
    static final long MAX_PART_BYTES = 40L * 1024 * 1024;
    static final long MAX_TOTAL_BYTES = 150L * 1024 * 1024;
    static final int MAX_ENTRIES = 5000;

    /**
     * Keys are lowercase with forward slashes and no leading slash; a later entry that normalizes
     * to the same key replaces the earlier one.
     */
    private final Map<String, byte[]> parts;

    private OoxmlPackage(Map<String, byte[]> parts) {
        this.parts = parts;
    }

    /** Thrown when the package cannot be read within its limits. */
    static final class Unreadable extends Exception {
        private static final long serialVersionUID = 1L;

        Unreadable(String why) {
            // The cause is null and stack traces are not captured, so only the message travels
            // with the failure.
            super(why, null, false, false);
        }
    }

    static OoxmlPackage read(byte[] file) throws Unreadable {
        // A cheap check for the "PK" signature before any inflating; inputs shorter than four
        // bytes are rejected as well.
        if (file == null || file.length < 4 || file[0] != 'P' || file[1] != 'K') {
            throw new Unreadable("not a zip file");
        }
        Map<String, byte[]> parts = new HashMap<>();
        // Each chunk read is also charged to this budget, and when take refuses, the budget's own
        // why text becomes the failure message.
        Budget budget = Budget.current();
        long total = 0;
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            ZipEntry e;
            byte[] buf = new byte[16 * 1024];
            while ((e = zip.getNextEntry()) != null) {
                // Counted before the directory check, so directory entries also count toward
                // MAX_ENTRIES.
                if (++entries > MAX_ENTRIES) {
                    throw new Unreadable("too many entries");
                }
                if (e.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = zip.read(buf)) > 0) {
                    total += n;
                    // Checked per chunk before writing, so reading stops as soon as a limit is
                    // passed. A part of exactly 40 MiB is accepted, and one more byte fails. The
                    // total keeps accumulating across entries.
                    if (out.size() + n > MAX_PART_BYTES || total > MAX_TOTAL_BYTES) {
                        throw new Unreadable("too large once inflated");
                    }
                    if (!budget.take(n)) {
                        throw new Unreadable(budget.why());
                    }
                    out.write(buf, 0, n);
                }
                parts.put(normal(e.getName()), out.toByteArray());
            }
        } catch (IOException | IllegalArgumentException e) {
            // ZipInputStream can throw IllegalArgumentException for malformed entry names; both
            // exception types end up as the same message, while Unreadable thrown inside the loop
            // passes through unchanged.
            throw new Unreadable("damaged zip");
        }
        // Rejects archives that have no entries or hold only directories.
        if (parts.isEmpty()) {
            throw new Unreadable("empty");
        }
        return new OoxmlPackage(parts);
    }

    Set<String> names() {
        return Collections.unmodifiableSet(parts.keySet());
    }

    Optional<byte[]> bytes(String name) {
        return Optional.ofNullable(parts.get(normal(name)));
    }

    Optional<Document> xml(String name) {
        Optional<byte[]> b = bytes(name);
        if (b.isEmpty()) {
            return Optional.empty();
        }
        try {
            // An IOException from parsing is reported exactly like an absent part, so callers
            // cannot tell the two apart.
            return Optional.of(SafeXml.parse(b.get()));
        } catch (IOException vanished) {
            return Optional.empty();
        }
    }

    Optional<InputStream> stream(String name) {
        return bytes(name).map(ByteArrayInputStream::new);
    }

    /**
     * The relationships a part owns, keyed by id, with the target resolved
     * against the folder the part lives in, and the declared type kept.
     */
    Map<String, String[]> rels(String partName) {
        // For example, "word/document.xml" gives dir "word/" and the rels name
        // "word/_rels/document.xml.rels", while a top-level "x.xml" gives "_rels/x.xml.rels".
        String part = normal(partName);
        int slash = part.lastIndexOf('/');
        String dir = slash < 0 ? "" : part.substring(0, slash + 1);
        String relsName = dir + "_rels/" + part.substring(slash + 1) + ".rels";
        Map<String, String[]> out = new HashMap<>();
        Optional<Document> d = xml(relsName);
        if (d.isEmpty()) {
            return out;
        }
        for (Element r : children(d.get().getDocumentElement(), "Relationship")) {
            String id = r.getAttribute("Id");
            String target = r.getAttribute("Target");
            // Each value is {target, type}. External targets are kept verbatim and all others are
            // resolved, and a repeated Id keeps the last one.
            boolean external = "External".equalsIgnoreCase(r.getAttribute("TargetMode"));
            out.put(id, new String[] { external ? target : resolve(dir, target), r.getAttribute("Type") });
        }
        return out;
    }

    // ---- namespace-agnostic DOM helpers --------------------------------

    static String local(Node n) {
        // Strips everything up to the first colon, so "w:body" and "body" compare equal.
        String name = n.getNodeName();
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    static List<Element> children(Element e, String localName) {
        List<Element> out = new ArrayList<>();
        if (e == null) {
            return out;
        }
        NodeList kids = e.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node k = kids.item(i);
            // Looks only at direct element children; use descendants for a deep search.
            if (k.getNodeType() == Node.ELEMENT_NODE && local(k).equals(localName)) {
                out.add((Element) k);
            }
        }
        return out;
    }

    static Element child(Element e, String localName) {
        List<Element> c = children(e, localName);
        return c.isEmpty() ? null : c.get(0);
    }

    static List<Element> descendants(Element e, String localName) {
        List<Element> out = new ArrayList<>();
        collect(e, localName, out);
        return out;
    }

    /**
     * Depth-first in document order, so results come out in the order the elements appear, and
     * recursion depth follows nesting depth.
     */
    private static void collect(Node n, String localName, List<Element> out) {
        NodeList kids = n.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node k = kids.item(i);
            if (k.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (local(k).equals(localName)) {
                out.add((Element) k);
            }
            collect(k, localName, out);
        }
    }

    /**
     * Returns "" both for a null element and for a missing attribute, so an absent attribute looks
     * the same as an empty one.
     */
    static String attr(Element e, String localName) {
        if (e == null) {
            return "";
        }
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if (local(a).equals(localName)) {
                return a.getNodeValue();
            }
        }
        return "";
    }

    private static String normal(String name) {
        // Locale.ROOT keeps lowercasing the same whatever the default locale is.
        String n = name.replace('\\', '/');
        while (n.startsWith("/")) {
            n = n.substring(1);
        }
        return n.toLowerCase(Locale.ROOT);
    }

    /** Resolve a relationship target against the folder of the part owning it. */
    static String resolve(String dir, String target) {
        String t = target.replace('\\', '/');
        // A leading slash means the package root; otherwise the target is relative to dir.
        String joined = t.startsWith("/") ? t.substring(1) : dir + t;
        Deque<String> stack = new ArrayDeque<>();
        for (String seg : joined.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) {
                continue;
            }
            if (seg.equals("..")) {
                // A ".." above the root is dropped, because pollLast on an empty deque does
                // nothing. With dir "word/", "../media/a.png" gives "media/a.png" and "../../x"
                // gives "x". The result is not lowercased, but bytes normalizes it on lookup.
                stack.pollLast();
            } else {
                stack.addLast(seg);
            }
        }
        return String.join("/", stack);
    }
}
