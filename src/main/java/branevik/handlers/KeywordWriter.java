package branevik.handlers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Writes standard keywords and metadata into photo files, in forms other
 * photo handling software reads. JPEG gets them as an XMP data packet and in
 * the Photoshop keywords block (IPTC). PNG gets an iTXt chunk holding the XMP
 * packet, TIFF gets the XMP packet as a tag in the main directory. The file is
 * changed in place and the modified time is restored. */
public class KeywordWriter {
	static final long MAX = 256L * 1024 * 1024;
	static final String NS = "http://ns.branevik.com/crushmft/1.0/";

	public static boolean write(File f, Map<String, String> fields) throws IOException {
		if (!f.isFile() || f.length() > MAX || f.length() < 8)
			return false;
		byte[] b = Files.readAllBytes(f.toPath());
		String name = f.getName().toLowerCase(Locale.ROOT);
		byte[] out;
		if ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8)
			out = jpeg(b, fields);
		else if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
			out = png(b, fields);
		else if ((name.endsWith(".tif") || name.endsWith(".tiff")) && ((b[0] == 'I' && b[1] == 'I') || (b[0] == 'M' && b[1] == 'M')))
			out = tiff(b, fields);
		else
			return false;
		if (out == null)
			return false;
		long modified = f.lastModified();
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "rw")) {
			raf.seek(0);
			raf.write(out);
			raf.setLength(out.length);
		}
		f.setLastModified(modified);
		return true;
	}

	static String xmlEsc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The XMP element name and the list container for a keyword field name. */
	static String[] xmpName(String key) {
		String k = key.toLowerCase(Locale.ROOT);
		if (k.equals("keywords") || k.equals("subject"))
			return new String[] { "dc:subject", "Bag" };
		if (k.equals("title"))
			return new String[] { "dc:title", "Alt" };
		if (k.equals("description") || k.equals("caption") || k.equals("caption-abstract"))
			return new String[] { "dc:description", "Alt" };
		if (k.equals("creator") || k.equals("artist") || k.equals("author") || k.equals("by-line"))
			return new String[] { "dc:creator", "Seq" };
		if (k.equals("rights") || k.equals("copyright"))
			return new String[] { "dc:rights", "Alt" };
		return new String[] { "crushmft:" + k.replaceAll("[^a-z0-9_-]", "_"), "" };
	}

	/** Updates an existing XMP packet (or builds a minimal one) with fields. */
	static String xmp(String p, Map<String, String> fields) {
		if (p == null || p.indexOf("<rdf:Description") < 0)
			p = "<?xpacket begin=\"\ufeff\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n"
					+ "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n"
					+ "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n"
					+ "<rdf:Description rdf:about=\"\">\n"
					+ "</rdf:Description>\n"
					+ "</rdf:RDF>\n"
					+ "</x:xmpmeta>\n"
					+ "<?xpacket end=\"w\"?>";
		p = namespace(p, "dc", "http://purl.org/dc/elements/1.1/");
		p = namespace(p, "crushmft", NS);
		for (Map.Entry<String, String> e : fields.entrySet()) {
			String[] n = xmpName(e.getKey());
			p = removeElement(p, n[0]);
			StringBuilder el = new StringBuilder();
			el.append("<").append(n[0]).append(">");
			if (n[1].equals("Bag") || n[1].equals("Seq")) {
				el.append("<rdf:").append(n[1]).append(">");
				String[] vals = e.getValue().split(",");
				for (int x = 0; x < vals.length; x++)
					if (!vals[x].trim().equals(""))
						el.append("<rdf:li>").append(xmlEsc(vals[x].trim())).append("</rdf:li>");
				el.append("</rdf:").append(n[1]).append(">");
			} else if (n[1].equals("Alt"))
				el.append("<rdf:Alt><rdf:li xml:lang=\"x-default\">").append(xmlEsc(e.getValue().trim())).append("</rdf:li></rdf:Alt>");
			else
				el.append(xmlEsc(e.getValue().trim()));
			el.append("</").append(n[0]).append(">\n");
			int at = p.indexOf("</rdf:Description>");
			if (at < 0) {
				// A self-closing description, open it up.
				int d = p.indexOf("<rdf:Description");
				int end = p.indexOf("/>", d);
				p = p.substring(0, end) + ">\n</rdf:Description>" + p.substring(end + 2);
				at = p.indexOf("</rdf:Description>");
			}
			p = p.substring(0, at) + el + p.substring(at);
		}
		return p;
	}

	static String namespace(String p, String prefix, String uri) {
		if (p.indexOf("xmlns:" + prefix + "=") >= 0)
			return p;
		int d = p.indexOf("<rdf:Description");
		return p.substring(0, d + "<rdf:Description".length()) + " xmlns:" + prefix + "=\"" + uri + "\""
				+ p.substring(d + "<rdf:Description".length());
	}

	/** Removes a named child element that we manage, so the latest value wins. */
	static String removeElement(String p, String name) {
		int from = 0;
		while (true) {
			int open = p.indexOf("<" + name, from);
			if (open < 0)
				return p;
			char after = open + name.length() + 1 < p.length() ? p.charAt(open + name.length() + 1) : '>';
			if (after != '>' && after != ' ' && after != '/' && after != '\n' && after != '\t' && after != '\r') {
				from = open + 1;
				continue;
			}
			int gt = p.indexOf('>', open);
			if (gt < 0)
				return p;
			if (p.charAt(gt - 1) == '/') {
				p = p.substring(0, open) + p.substring(gt + 1);
				continue;
			}
			int close = p.indexOf("</" + name + ">", gt);
			if (close < 0)
				return p;
			p = p.substring(0, open) + p.substring(close + name.length() + 3);
		}
	}

	// ------------------------------- JPEG --------------------------------

	static final byte[] XMP_ID = "http://ns.adobe.com/xap/1.0/\u0000".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	static final byte[] PS_ID = "Photoshop 3.0\u0000".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

	static byte[] jpeg(byte[] b, Map<String, String> fields) throws IOException {
		// Walk the segments, finding where the image data starts.
		List<int[]> segs = new ArrayList<int[]>();
		int pos = 2, sos = -1;
		while (pos + 4 <= b.length) {
			if ((b[pos] & 0xff) != 0xff)
				return null;
			int marker = b[pos + 1] & 0xff;
			if (marker == 0xff) {
				pos++;
				continue;
			}
			if (marker == 0xda) { // SOS, the rest is image data
				sos = pos;
				break;
			}
			int len = ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
			if (len < 2 || pos + 2 + len > b.length)
				return null;
			segs.add(new int[] { marker, pos, pos + 2 + len });
			pos += 2 + len;
		}
		if (sos < 0)
			return null;
		// Read the XMP packet and the Photoshop block that are already here.
		String old = null;
		byte[] oldPs = null;
		for (int x = 0; x < segs.size(); x++) {
			int[] s = segs.get(x);
			if (s[0] == 0xe1 && starts(b, s[1] + 4, XMP_ID))
				old = new String(b, s[1] + 4 + XMP_ID.length, s[2] - s[1] - 4 - XMP_ID.length, java.nio.charset.StandardCharsets.UTF_8);
			if (s[0] == 0xed && starts(b, s[1] + 4, PS_ID))
				oldPs = java.util.Arrays.copyOfRange(b, s[1] + 4 + PS_ID.length, s[2]);
		}
		byte[] packet = xmp(old, fields).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		if (packet.length + XMP_ID.length + 2 > 0xffff)
			return null; // an XMP packet that will not fit in one segment
		// keywords for the Photoshop block
		String kw = null;
		for (Map.Entry<String, String> e : fields.entrySet())
			if (e.getKey().equalsIgnoreCase("keywords"))
				kw = e.getValue();

		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + packet.length + 1024);
		out.write(0xff);
		out.write(0xd8);
		boolean xmpDone = false, psDone = false;
		for (int x = 0; x < segs.size(); x++) {
			int[] s = segs.get(x);
			boolean isXmp = s[0] == 0xe1 && starts(b, s[1] + 4, XMP_ID);
			boolean isPs = s[0] == 0xed && starts(b, s[1] + 4, PS_ID);
			// The new XMP segment goes in after the APP0 segments and any
			// APP1 segments that are not XMP.
			if (!xmpDone && s[0] != 0xe0 && !(s[0] == 0xe1 && !isXmp)) {
				segment(out, 0xe1, concat(XMP_ID, packet));
				xmpDone = true;
			}
			if (isXmp)
				continue;
			if (isPs && kw != null) {
				segment(out, 0xed, concat(PS_ID, photoshop(oldPs, kw)));
				psDone = true;
				continue;
			}
			out.write(b, s[1], s[2] - s[1]);
		}
		if (!xmpDone)
			segment(out, 0xe1, concat(XMP_ID, packet));
		if (!psDone && kw != null)
			segment(out, 0xed, concat(PS_ID, photoshop(null, kw)));
		out.write(b, sos, b.length - sos);
		byte[] r = out.toByteArray();
		// The image data must be there, byte for byte.
		if (r.length - (b.length - sos) >= 0 && java.util.Arrays.equals(java.util.Arrays.copyOfRange(r, r.length - (b.length - sos), r.length), java.util.Arrays.copyOfRange(b, sos, b.length)))
			return r;
		return null;
	}

	/** Builds the Photoshop image resource block with the keywords replaced. */
	static byte[] photoshop(byte[] old, String keywords) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The resource blocks that are here, keeping all but 1028 (the IPTC) and 1061.
		byte[] iptcOld = null;
		int p = 0;
		while (old != null && p + 12 <= old.length && old[p] == '8' && old[p + 1] == 'B' && old[p + 2] == 'I' && old[p + 3] == 'M') {
			int id = ((old[p + 4] & 0xff) << 8) | (old[p + 5] & 0xff);
			int nameLen = old[p + 6] & 0xff;
			int q = p + 6 + ((nameLen + 2) & ~1); // padded to an even length
			if (q + 4 > old.length)
				break;
			long size = ((long) (old[q] & 0xff) << 24) | ((old[q + 1] & 0xff) << 16) | ((old[q + 2] & 0xff) << 8) | (old[q + 3] & 0xff);
			int data = q + 4;
			if (data + size > old.length)
				break;
			int next = data + (int) ((size + 1) & ~1L);
			if (id == 1028)
				iptcOld = java.util.Arrays.copyOfRange(old, data, data + (int) size);
			else if (id != 1061)
				out.write(old, p, Math.min(next, old.length) - p);
			p = next;
		}
		// The IPTC dataset here, keeping all but the keywords.
		ByteArrayOutputStream iptc = new ByteArrayOutputStream();
		int i = 0;
		int charsetAt = -1;
		boolean charset = false;
		while (iptcOld != null && i + 5 <= iptcOld.length && iptcOld[i] == 0x1c) {
			int len = ((iptcOld[i + 3] & 0xff) << 8) | (iptcOld[i + 4] & 0xff);
			if ((len & 0x8000) != 0)
				break; // extended length datasets are not handled
			if (i + 5 + len > iptcOld.length)
				break;
			if (iptcOld[i + 1] == 0x01 && (iptcOld[i + 2] & 0xff) == 0x5a)
				charset = true;
			if (charsetAt < 0 && (iptcOld[i + 1] != 0x01 || (iptcOld[i + 2] & 0xff) > 0x5a))
				charsetAt = iptc.size();
			if (!(iptcOld[i + 1] == 0x02 && (iptcOld[i + 2] & 0xff) == 0x19))
				iptc.write(iptcOld, i, 5 + len);
			i += 5 + len;
		}
		if (iptcOld == null) {
			// A minimal envelope: UTF-8 as the coded character set, and the record version.
			iptc.write(new byte[] { 0x1c, 0x01, 0x5a, 0, 3, 0x1b, 0x25, 0x47 });
			iptc.write(new byte[] { 0x1c, 0x02, 0, 0, 2, 0, 4 });
		}
		if (iptcOld != null && !charset && keywords.chars().anyMatch(c -> c > 0x7f)) {
			// Declare UTF-8 as the coded character set, in record order.
			byte[] kept = iptc.toByteArray();
			int at = charsetAt < 0 ? kept.length : charsetAt;
			iptc.reset();
			iptc.write(kept, 0, at);
			iptc.write(new byte[] { 0x1c, 0x01, 0x5a, 0, 3, 0x1b, 0x25, 0x47 });
			iptc.write(kept, at, kept.length - at);
		}
		// A keyword dataset for every keyword.
		String[] k = keywords.split(",");
		for (int x = 0; x < k.length; x++) {
			byte[] v = k[x].trim().getBytes(java.nio.charset.StandardCharsets.UTF_8);
			if (v.length == 0 || v.length > 64)
				continue;
			iptc.write(new byte[] { 0x1c, 0x02, 0x19, (byte) (v.length >> 8), (byte) v.length });
			iptc.write(v);
		}
		byte[] d = iptc.toByteArray();
		out.write(new byte[] { '8', 'B', 'I', 'M', 0x04, 0x04, 0, 0 }); // 1028, no name
		out.write(new byte[] { (byte) (d.length >> 24), (byte) (d.length >> 16), (byte) (d.length >> 8), (byte) d.length });
		out.write(d);
		if (d.length % 2 == 1)
			out.write(0);
		return out.toByteArray();
	}

	static void segment(ByteArrayOutputStream out, int marker, byte[] data) throws IOException {
		if (data.length + 2 > 0xffff)
			throw new IOException("a metadata segment over 64 KB");
		out.write(0xff);
		out.write(marker);
		out.write((data.length + 2) >> 8);
		out.write((data.length + 2) & 0xff);
		out.write(data);
	}

	// -------------------------------- PNG --------------------------------

	static byte[] png(byte[] b, Map<String, String> fields) throws IOException {
		int pos = 8;
		String old = null;
		int idat = -1;
		List<int[]> chunks = new ArrayList<int[]>();
		while (pos + 12 <= b.length) {
			long len = ((long) (b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
			if (pos + 12 + len > b.length)
				return null;
			String type = new String(b, pos + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
			if (type.equals("IDAT") && idat < 0)
				idat = pos;
			if (type.equals("iTXt") && idat < 0 && starts(b, pos + 8, "XML:com.adobe.xmp\u0000".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1))) {
				// The XMP packet follows the language tag and the translated keyword.
				int text = pos + 8 + 18 + 2; // past the keyword and two flag bytes
				int lang = zero(b, text, pos + 8 + (int) len);
				int translated = lang < 0 ? -1 : zero(b, lang + 1, pos + 8 + (int) len);
				if (translated > 0 && b[pos + 8 + 18] == 0) // not compressed
					old = new String(b, translated + 1, pos + 8 + (int) len - translated - 1, java.nio.charset.StandardCharsets.UTF_8);
				chunks.add(new int[] { pos, 1 }); // drop the old one
			} else
				chunks.add(new int[] { pos, 0 });
			pos += 12 + (int) len;
			if (type.equals("IEND"))
				break;
		}
		if (idat < 0)
			return null;
		byte[] packet = xmp(old, fields).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + packet.length + 64);
		out.write(b, 0, 8);
		for (int x = 0; x < chunks.size(); x++) {
			int[] c = chunks.get(x);
			if (c[0] == idat) {
				ByteArrayOutputStream d = new ByteArrayOutputStream();
				d.write("XML:com.adobe.xmp".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
				d.write(new byte[] { 0, 0, 0, 0, 0 }); // keyword end, no compression, empty language and translated keyword
				d.write(packet);
				chunk(out, "iTXt", d.toByteArray());
			}
			if (c[1] == 1)
				continue;
			int len = (int) (((long) (b[c[0]] & 0xff) << 24) | ((b[c[0] + 1] & 0xff) << 16) | ((b[c[0] + 2] & 0xff) << 8) | (b[c[0] + 3] & 0xff));
			out.write(b, c[0], 12 + len);
		}
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
		byte[] t = type.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		out.write(t);
		out.write(data);
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(t);
		crc.update(data);
		long v = crc.getValue();
		out.write(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
	}

	// ------------------------------- TIFF --------------------------------

	static byte[] tiff(byte[] b, Map<String, String> fields) throws IOException {
		boolean little = b[0] == 'I';
		long ifd = u32(b, 4, little);
		if (ifd < 8 || ifd + 2 > b.length)
			return null;
		int count = u16(b, (int) ifd, little);
		if (count <= 0 || count > 4000 || ifd + 2 + (long) count * 12 + 4 > b.length)
			return null;
		String old = null;
		List<byte[]> entries = new ArrayList<byte[]>();
		for (int x = 0; x < count; x++) {
			int e = (int) ifd + 2 + x * 12;
			int tag = u16(b, e, little);
			if (tag == 700) { // the existing XMP packet
				long n = u32(b, e + 4, little);
				long off = n <= 4 ? e + 8 : u32(b, e + 8, little);
				if (off + n <= b.length && n < 16 * 1024 * 1024)
					old = new String(b, (int) off, (int) n, java.nio.charset.StandardCharsets.UTF_8);
				continue;
			}
			entries.add(java.util.Arrays.copyOfRange(b, e, e + 12));
		}
		long next = u32(b, (int) ifd + 2 + count * 12, little);
		byte[] packet = xmp(old, fields).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// Copy the file, then append the XMP packet and a new IFD, each on an even offset.
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + packet.length + count * 12 + 64);
		out.write(b);
		if (out.size() % 2 == 1)
			out.write(0);
		long xmpAt = out.size();
		out.write(packet);
		if (out.size() % 2 == 1)
			out.write(0);
		long newIfd = out.size();
		byte[] e700 = new byte[12];
		put16(e700, 0, 700, little);
		put16(e700, 2, 1, little); // BYTE
		put32(e700, 4, packet.length, little);
		put32(e700, 8, xmpAt, little);
		entries.add(e700);
		// TIFF needs the entries sorted by tag number
		entries.sort(new java.util.Comparator<byte[]>() {
			public int compare(byte[] x, byte[] y) {
				return Integer.compare(u16(x, 0, little), u16(y, 0, little));
			}
		});
		byte[] head = new byte[2];
		put16(head, 0, entries.size(), little);
		out.write(head);
		for (int x = 0; x < entries.size(); x++)
			out.write(entries.get(x));
		byte[] tail = new byte[4];
		put32(tail, 0, next, little);
		out.write(tail);
		byte[] r = out.toByteArray();
		put32(r, 4, newIfd, little);
		if (newIfd > 0xffffffffL)
			return null; // a file over 4 GB, the old format cannot hold its IFD
		return r;
	}

	static int u16(byte[] b, int i, boolean little) {
		return little ? (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8) : ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
	}

	static long u32(byte[] b, int i, boolean little) {
		long first = u16(b, i, little), second = u16(b, i + 2, little);
		return little ? (first | (second << 16)) : ((first << 16) | second);
	}

	static void put16(byte[] b, int i, int v, boolean little) {
		b[i] = (byte) (little ? v : v >> 8);
		b[i + 1] = (byte) (little ? v >> 8 : v);
	}

	static void put32(byte[] b, int i, long v, boolean little) {
		put16(b, little ? i : i + 2, (int) (v & 0xffff), little);
		put16(b, little ? i + 2 : i, (int) ((v >> 16) & 0xffff), little);
	}

	static boolean starts(byte[] b, int at, byte[] what) {
		if (at < 0 || at + what.length > b.length)
			return false;
		for (int x = 0; x < what.length; x++)
			if (b[at + x] != what[x])
				return false;
		return true;
	}

	static int zero(byte[] b, int from, int end) {
		for (int x = from; x < end; x++)
			if (b[x] == 0)
				return x;
		return -1;
	}

	static byte[] concat(byte[] a, byte[] bb) {
		byte[] r = java.util.Arrays.copyOf(a, a.length + bb.length);
		System.arraycopy(bb, 0, r, a.length, bb.length);
		return r;
	}

	/** Convenience for a single field. */
	public static boolean write(File f, String key, String value) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put(key, value);
		return write(f, m);
	}
}
