package com.branevik.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Renders a .docx as a safe HTML subset: styled paragraphs and headings, ordered and bulleted lists, absolutely-linked
 * anchors, tables, and embedded pictures surfaced through cid: references the caller maps to attachments. The document is
 * read in its stored order, with heading styles and paragraph alignment honoured. Shapes and charts do not reach the page.
 */
public final class DocxReader {

	/** The largest document part rendered; a file over this is refused rather than expanded. (20 MiB) */
	static final long MAX_DOCUMENT_XML = 20L * 1024 * 1024;

	/** The HTML is capped at this size; the rest of the document is not rendered. (4 MiB) */
	static final int MAX_HTML = 4 * 1024 * 1024;

	/**
	 * Returned when a document cannot be read.
	 */
	public static final class Unreadable extends Exception {
		private static final long serialVersionUID = 1L;

		Unreadable(String message) {
			// No cause and no stack trace are kept; only the message travels.
			super(message, null, false, false);
		}
	}

	/**
	 * The rendered document. Pictures of an unsupported type appear as a bare {@code [picture]} marker.
	 *
	 * @param html        the safe HTML subset, with {@code cid:docimg-N} image references
	 * @param truncated   true when the document was longer than the cap
	 * @param pictures    how many embedded pictures are available via {@link #media}
	 */
	public record View(String html, boolean truncated, int pictures) {}

	/**
	 * An embedded picture, sniffed from its content.
	 */
	public record Media(String filename, String detectedType, byte[] bytes) {}

	/**
	 * The allow-list of embedded image types a document may carry; anything else is not extracted at all.
	 */
	static final Set<String> IMAGE_TYPES = Set.of("image/png", "image/jpeg", "image/gif", "image/webp");

	private final OoxmlPackage pkg;
	private final String part;
	private final Map<String, String[]> rels;
	private final List<String> images;

	private DocxReader(OoxmlPackage p) {
		pkg = p;
		part = XlsxReader.mainPart(p, "officeDocument", "word/document.xml");
		rels = p.rels(part);
		// The sorted set drops duplicate targets and gives the image parts a stable order, so the
		// index of a part in images is the same on every open of the same file.
		var imgs = new TreeSet<String>();
		for (String[] r : rels.values())
			if (r[1].endsWith("/image"))
				imgs.add(r[0]);
		images = new ArrayList<>(imgs);
	}

	private static DocxReader open(byte[] document) throws Unreadable {
		try {
			return new DocxReader(OoxmlPackage.read(document));
		} catch (OoxmlPackage.Unreadable e) {
			// Only the package's message is carried over; its cause is dropped.
			throw new Unreadable(e.getMessage());
		}
	}

	// ---- preview -----------------------------------------------------------------------------------------

	/**
	 * Renders the document in its stored order.
	 *
	 * @throws Unreadable when the part is unreadable, too large, or carries no body
	 */
	public static View view(byte[] document) throws Unreadable {
		var reader = open(document);
		// The raw part is measured before it is parsed, so an oversized part is refused before any
		// DOM is built for it.
		byte[] xml = reader.pkg.bytes(reader.part).orElseThrow(() -> new Unreadable("no document"));
		if (xml.length > MAX_DOCUMENT_XML)
			throw new Unreadable("too large to show");
		Document doc = reader.pkg.xml(reader.part).orElseThrow(() -> new Unreadable("damaged document"));

		// Styles and numbering must be loaded before the body is walked, because paragraph() looks
		// up headings, numToAbstract and listFormats as it goes.
		reader.styles();
		reader.numbering();
		Element body = OoxmlPackage.child(doc.getDocumentElement(), "body");
		if (body == null)
			throw new Unreadable("no body");
		reader.blocks(body);
		// Every ul, ol and li opened by the last paragraphs is closed here, so the truncation note
		// and the end of the HTML sit outside any list.
		reader.closeLists();
		if (reader.truncated)
			reader.out.append("<p><em>The rest of this document is too long to show here; download it to read it all.</em></p>");
		return new View(reader.out.toString(), reader.truncated, reader.images.size());
	}

	/**
	 * Plain text of the body, for search. Breaks become whitespace; tables keep their rows on separate lines.
	 *
	 * @throws Unreadable when the part is unreadable, too large, or carries no body
	 */
	public static String text(byte[] document, int maxChars) throws Unreadable {
		var reader = open(document);
		byte[] xml = reader.pkg.bytes(reader.part).orElseThrow(() -> new Unreadable("no document"));
		if (xml.length > MAX_DOCUMENT_XML)
			throw new Unreadable("too large to read");
		Document doc = reader.pkg.xml(reader.part).orElseThrow(() -> new Unreadable("damaged document"));
		Element body = OoxmlPackage.child(doc.getDocumentElement(), "body");
		if (body == null)
			throw new Unreadable("no body");
		var sb = new StringBuilder();
		int max = Math.max(0, maxChars);
		words(body, sb, max);
		// words() appends a whole w:t at a time and only checks the limit between elements, so the
		// buffer can run past max. For example, with max 10, 8 characters and a 5-character
		// "hello", the buffer holds 13 and is cut to 10.
		return sb.length() > max ? sb.substring(0, max) : sb.toString();
	}

	private static void words(Node n, StringBuilder sb, int max) {
		NodeList kids = n.getChildNodes();
		for (int i = 0; i < kids.getLength() && sb.length() < max; i++) {
			if (!(kids.item(i) instanceof Element e))
				continue;
			switch (OoxmlPackage.local(e)) {
			case "t" -> sb.append(e.getTextContent());
			case "tab" -> sb.append('\t');
			case "br", "cr" -> sb.append('\n');
			case "delText", "instrText", "del" -> {} // deleted text and field codes are not part of the content
			case "p", "tr" -> {
				words(e, sb, max);
				sb.append('\n');
			}
			case "tc" -> {
				words(e, sb, max);
				sb.append('\t');
			}
			default -> words(e, sb, max);
			}
		}
	}

	/**
	 * One embedded picture, or {@link Optional#empty()} when {@code n} is out of range or the content is not a supported image type.
	 *
	 * @throws Unreadable when the part is unreadable
	 */
	public static Optional<Media> media(byte[] document, int n) throws Unreadable {
		var reader = open(document);
		// n is 1-based: 1 is the first entry of images, and 0 or anything above the count gives
		// empty.
		if (n < 1 || n > reader.images.size())
			return Optional.empty();
		String name = reader.images.get(n - 1);
		Optional<byte[]> b = reader.pkg.bytes(name);
		if (b.isEmpty())
			return Optional.empty();
		byte[] bytes = b.get();
		// Only the first 64 KiB are handed to the sniffer.
		String type = ContentSniffer.detect(bytes, Math.min(bytes.length, 65536), name);
		if (!IMAGE_TYPES.contains(type))
			return Optional.empty();
		String filename = name.substring(name.lastIndexOf('/') + 1);
		return Optional.of(new Media(filename, type, bytes));
	}

	// ---- Structure: styles give headings; numbering gives list kinds and levels -------------------------

	private final Map<String, String> headings = new HashMap<>(); //paragraph styleId: h1..h6
	private final Map<String, String> numToAbstract = new HashMap<>(); //w:num -> w:abstractNum
	private final Map<String, String> listFormats = new HashMap<>(); //"abstractNum:ilvl" -> w:numFmt
	private final StringBuilder out = new StringBuilder();
	private final List<String[]> lists = new ArrayList<>(); //stack of (tag, in-item flag)
	private boolean truncated;

	private void styles() {
		var d = pkg.xml(relTarget("styles", "word/styles.xml"));
		if (d.isEmpty())
			return;
		for (Element s : OoxmlPackage.children(d.get().getDocumentElement(), "style")) {
			if (!"paragraph".equals(OoxmlPackage.attr(s, "type")))
				continue;
			String id = OoxmlPackage.attr(s, "styleId");
			String name = OoxmlPackage.attr(OoxmlPackage.child(s, "name"), "val").toLowerCase(Locale.ROOT);
			String tag = null;
			// Title maps to h1 and Subtitle to h2, and "heading 1" to "heading 6" map to h1 to h6.
			// Any other paragraph style becomes a heading only through outline level 0 to 5, so
			// level 2 gives h3.
			if (name.equals("title"))
				tag = "h1";
			else if (name.equals("subtitle"))
				tag = "h2";
			else if (name.matches("heading [1-6]"))
				tag = "h" + name.charAt(name.length() - 1);
			else {
				String lvl = OoxmlPackage.attr(OoxmlPackage.child(OoxmlPackage.child(s, "pPr"), "outlineLvl"), "val");
				if (lvl.matches("[0-5]"))
					tag = "h" + (Integer.parseInt(lvl) + 1);
			}
			if (tag != null)
				headings.put(id, tag);
		}
	}

	private void numbering() {
		var d = pkg.xml(relTarget("numbering", "word/numbering.xml"));
		if (d.isEmpty())
			return;
		Element root = d.get().getDocumentElement();
		for (Element a : OoxmlPackage.children(root, "abstractNum")) {
			String aid = OoxmlPackage.attr(a, "abstractNumId");
			for (Element lvl : OoxmlPackage.children(a, "lvl"))
				listFormats.put(aid + ":" + OoxmlPackage.attr(lvl, "ilvl"), OoxmlPackage.attr(OoxmlPackage.child(lvl, "numFmt"), "val"));
		}
		for (Element n : OoxmlPackage.children(root, "num"))
			numToAbstract.put(OoxmlPackage.attr(n, "numId"), OoxmlPackage.attr(OoxmlPackage.child(n, "abstractNumId"), "val"));
	}

	/** Target of a main-part relationship of the given type, with a conventional fallback. */
	private String relTarget(String typeEnd, String fallback) {
		// The first relationship whose type ends with "/" plus the given name wins.
		for (String[] r : rels.values())
			if (r[1].endsWith("/" + typeEnd))
				return r[0];
		return fallback;
	}

	// ---- Body blocks: <w:body> holds paragraphs and tables in stored order -------------------------------

	private void blocks(Element container) {
		NodeList kids = container.getChildNodes();
		// Truncation is checked only after a whole block, so out can exceed MAX_HTML by one block,
		// for example one large table.
		for (int i = 0; i < kids.getLength() && !truncated; i++) {
			Node k = kids.item(i);
			if (k.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) k;
			switch (OoxmlPackage.local(e)) {
			case "p" -> paragraph(e);
			case "tbl" -> {
				// A table always ends the open lists, so it is never emitted inside an li.
				closeLists();
				table(e);
			}
			case "sdt" -> {
				Element c = OoxmlPackage.child(e, "sdtContent");
				if (c != null)
					blocks(c);
			}
			// Blocks can arrive wrapped in custom XML elements and revision marks; their content is read in place
			// rather than skipped.
			case "customXml", "ins", "moveTo" -> blocks(e);
			default -> {}
			}
			if (out.length() > MAX_HTML)
				truncated = true;
		}
	}

	private void paragraph(Element p) {
		Element pPr = OoxmlPackage.child(p, "pPr");
		String style = OoxmlPackage.attr(OoxmlPackage.child(pPr, "pStyle"), "val");
		Element numPr = OoxmlPackage.child(pPr, "numPr");
		String numId = OoxmlPackage.attr(OoxmlPackage.child(numPr, "numId"), "val");
		String content = inline(p);
		String align = switch (OoxmlPackage.attr(OoxmlPackage.child(pPr, "jc"), "val")) {
		case "center" -> "center";
		case "right", "end" -> "right";
		case "both", "distribute" -> "justify";
		default -> "";
		};
		String styleAttr = align.isEmpty() ? "" : " style=\"text-align:" + align + "\"";

		// numId "0" or an absent numPr means the paragraph is not in a list, and the paragraph
		// ends any list that is open.
		if (numPr == null || numId.isEmpty() || numId.equals("0")) {
			closeLists();
			String tag = headings.getOrDefault(style, "p");
			// An empty paragraph gets a br so it still takes up a line.
			out.append('<').append(tag).append(styleAttr).append('>').append(content.isBlank() ? "<br>" : content).append("</").append(tag).append('>');
			return;
		}
		int level = parseLevel(OoxmlPackage.attr(OoxmlPackage.child(numPr, "ilvl"), "val"));
		// An unknown numId or level falls back to "bullet". For example, numId 5 pointing at
		// abstract 2 at level 1 looks up "2:1".
		String fmt = listFormats.getOrDefault(numToAbstract.getOrDefault(numId, "") + ":" + level, "bullet");
		// Only bullet, none or an empty format give ul; every numbered format gives ol.
		String tag = ("bullet".equals(fmt) || "none".equals(fmt) || fmt.isEmpty()) ? "ul" : "ol";
		listItem(level, tag, content);
	}

	private static int parseLevel(String v) {
		try {
			// The level is clamped to 0..8, so "12" gives 8 and "-1" gives 0. Non-numeric text
			// gives 0.
			return Math.max(0, Math.min(8, Integer.parseInt(v.strip())));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Opens or reuses list nesting for this item and closes everything the level change pops.
	 */
	private void listItem(int level, String tag, String content) {
		while (lists.size() > level + 1)
			closeTop();
		// At this depth lists.get(level) is the top entry. A different list kind at the same level
		// replaces that list.
		if (lists.size() == level + 1 && !lists.get(level)[0].equals(tag)) {
			closeTop();
		}
		while (lists.size() < level + 1) {
			out.append('<').append(tag).append('>');
			lists.add(new String[] { tag, "0" });
		}
		String[] top = lists.get(lists.size() - 1);
		// A new item at the same depth closes the previous item first.
		if (top[1].equals("1"))
			out.append("</li>");
		out.append("<li>").append(content);
		top[1] = "1";
	}

	private void closeTop() {
		String[] top = lists.remove(lists.size() - 1);
		if (top[1].equals("1"))
			out.append("</li>");
		out.append("</").append(top[0]).append('>');
	}

	private void closeLists() {
		while (!lists.isEmpty())
			closeTop();
	}

	private void table(Element tbl) {
		out.append("<table border=\"1\" style=\"border-collapse:collapse\">");
		for (Element tr : OoxmlPackage.children(tbl, "tr")) {
			out.append("<tr>");
			for (Element tc : OoxmlPackage.children(tr, "tc")) {
				Element tcPr = OoxmlPackage.child(tc, "tcPr");
				String span = OoxmlPackage.attr(OoxmlPackage.child(tcPr, "gridSpan"), "val");
				out.append("<td style=\"padding:2px 6px;vertical-align:top\"");
				// Only spans from 2 to 99 become a colspan; 1, 0 or anything else is left out.
				if (span.matches("[2-9]|[1-9][0-9]"))
					out.append(" colspan=\"").append(span).append('"');
				out.append('>');
				// Cell content gets its own list stack so a list cannot be opened here and closed in the parent.
				var saved = new ArrayList<>(lists);
				lists.clear();
				blocks(tc);
				closeLists();
				lists.addAll(saved);
				out.append("</td>");
			}
			out.append("</tr>");
		}
		out.append("</table>");
	}

	// ---- Inline: runs, formatting, links, pictures -------------------------------------------------------

	private String inline(Element container) {
		StringBuilder b = new StringBuilder();
		// An array is used so nested runs and hyperlinks share one field state. A field's begin,
		// separate and end marks usually sit in different runs.
		int[] field = {0}; // 0 normal, 1 in instruction, 2 in displayed result
		runs(container, b, field);
		return b.toString();
	}

	private void runs(Element container, StringBuilder b, int[] field) {
		NodeList kids = container.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++) {
			Node k = kids.item(i);
			if (k.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) k;
			switch (OoxmlPackage.local(e)) {
			case "r" -> run(e, b, field);
			case "hyperlink" -> {
				String[] rel = rels.get(OoxmlPackage.attr(e, "id"));
				String href = rel == null ? "" : rel[0];
				var inner = new StringBuilder();
				// The link text is rendered even when the target is rejected.
				runs(e, inner, field);
				// Only absolute http(s) and mailto may form an anchor; anything else renders as plain text.
				if (href.matches("(?i)(https?|mailto):.*"))
					b.append("<a href=\"").append(escape(href)).append("\">").append(inner).append("</a>");
				else
					b.append(inner);
			}
			case "fldSimple", "smartTag", "customXml", "ins", "moveTo", "bdo", "dir" -> runs(e, b, field);
			case "sdt" -> {
				Element c = OoxmlPackage.child(e, "sdtContent");
				if (c != null)
					runs(c, b, field);
			}
			default -> {}
			}
		}
	}

	private void run(Element r, StringBuilder b, int[] field) {
		Element rPr = OoxmlPackage.child(r, "rPr");
		var text = new StringBuilder();
		NodeList kids = r.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++) {
			Node k = kids.item(i);
			if (k.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) k;
			switch (OoxmlPackage.local(e)) {
			case "fldChar" -> {
				switch (OoxmlPackage.attr(e, "fldCharType")) {
				case "begin" -> field[0] = 1;
				case "separate" -> field[0] = 2;
				case "end" -> field[0] = 0;
				default -> {}
				}
			}
			case "t" -> {
				// Field instruction text (state 1) is hidden, and only the displayed result is
				// shown.
				if (field[0] != 1)
					text.append(escape(e.getTextContent()));
			}
			case "tab", "ptab" -> {
				if (field[0] != 1)
					text.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			}
			case "br", "cr" -> {
				if (field[0] != 1)
					text.append("<br>");
			}
			case "noBreakHyphen" -> text.append('-');
			case "drawing", "pict" -> {
				if (field[0] != 1)
					text.append(picture(e));
			}
			default -> {} // revision tags, run separators, layout-only marks
			}
		}
		// A run with no visible content adds no empty formatting tags.
		if (text.length() == 0)
			return;
		String t = text.toString();
		// Wrapping order from inside out is sup or sub, s, u, em, strong, then the colour span.
		if (on(rPr, "vertAlign", "superscript"))
			t = "<sup>" + t + "</sup>";
		else if (on(rPr, "vertAlign", "subscript"))
			t = "<sub>" + t + "</sub>";
		if (flag(rPr, "strike") || flag(rPr, "dstrike"))
			t = "<s>" + t + "</s>";
		String u = OoxmlPackage.attr(OoxmlPackage.child(rPr, "u"), "val");
		if (OoxmlPackage.child(rPr, "u") != null && !u.equals("none"))
			t = "<u>" + t + "</u>";
		if (flag(rPr, "i"))
			t = "<em>" + t + "</em>";
		if (flag(rPr, "b"))
			t = "<strong>" + t + "</strong>";
		// Explicit six-digit run colours are kept, except plain black.
		String color = OoxmlPackage.attr(OoxmlPackage.child(rPr, "color"), "val");
		if (color.matches("[0-9A-Fa-f]{6}") && !color.equalsIgnoreCase("000000"))
			t = "<span style=\"color:#" + color + "\">" + t + "</span>";
		b.append(t);
	}

	/**
	 * A present element counts as on unless its val is "0", "false" or "off", compared
	 * case-insensitively for the last two.
	 */
	private static boolean flag(Element rPr, String name) {
		Element e = OoxmlPackage.child(rPr, name);
		if (e == null)
			return false;
		String v = OoxmlPackage.attr(e, "val");
		return !v.equals("0") && !v.equalsIgnoreCase("false") && !v.equalsIgnoreCase("off");
	}

	private static boolean on(Element rPr, String name, String value) {
		return value.equals(OoxmlPackage.attr(OoxmlPackage.child(rPr, name), "val"));
	}

	/** A cid: reference for an embedded picture, or a bare marker when there is nothing safe to show. */
	private String picture(Element e) {
		String id = "";
		// A DrawingML blip is preferred over VML imagedata, and only the first one found is used.
		List<Element> blips = OoxmlPackage.descendants(e, "blip");
		if (!blips.isEmpty())
			id = OoxmlPackage.attr(blips.get(0), "embed");
		else {
			List<Element> vml = OoxmlPackage.descendants(e, "imagedata");
			if (!vml.isEmpty())
				id = OoxmlPackage.attr(vml.get(0), "id");
		}
		String[] rel = rels.get(id);
		int n = rel == null ? -1 : images.indexOf(rel[0]);
		// A picture with no image relationship renders nothing at all.
		if (n < 0)
			return "";
		Optional<byte[]> b = pkg.bytes(rel[0]);
		// Missing bytes give an empty type, which fails the allow-list and shows the marker.
		String type = b.map(x -> ContentSniffer.detect(x, Math.min(x.length, 65536), rel[0])).orElse("");
		if (!IMAGE_TYPES.contains(type))
			return "[picture]";
		// n is the 0-based position of the part in images; the reference is 1-based, as media() expects.
		return "<img src=\"cid:docimg-" + (n + 1) + "\" alt=\"picture\" style=\"max-width:100%\">";
	}

	/**
	 * Single quotes pass through, so escaped values may only go into text or double-quoted
	 * attributes.
	 */
	private static String escape(String s) {
		var b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&' -> b.append("&amp;");
			case '<' -> b.append("&lt;");
			case '>' -> b.append("&gt;");
			case '"' -> b.append("&quot;");
			default -> b.append(ch);
			}
		}
		return b.toString();
	}
}
