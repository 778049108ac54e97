package com.branevik.content;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Metadata reader for the EXIF, XMP and IPTC records embedded in photographs.
 * That text lives in marked segments rather than in the image data, so it is
 * not found by reading the file body.
 *
 * Three containers are read. JPEG: an APP1 segment holds an EXIF block (itself
 * a TIFF structure) or an XMP packet, an APP13 segment holds IPTC. PNG: text
 * chunks (including XMP) and an {@code eXIf} chunk. TIFF is the structure EXIF
 * is built from, so it is read directly.
 *
 * Every field is taken with a bounded length, and the IFD walk caps the entry
 * count and never visits the same directory twice, so a crafted file whose
 * directory points to itself cannot stall the read.
 */
final class PhotoMeta {

    private PhotoMeta() {}

    private static final byte[] EXIF = "Exif\0\0".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] XMP_JPEG = "http://ns.adobe.com/xap/1.0/\0"
            .getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] PHOTOSHOP = "Photoshop 3.0\0".getBytes(StandardCharsets.ISO_8859_1);

    /**
     * This is the per-field cap; MAX_INFLATED_FILE allows four fields' worth, 16 MiB, across one
     * file.
     */
    private static final int MAX_INFLATED = 4 * 1024 * 1024;
    private static final long MAX_INFLATED_FILE = MAX_INFLATED * 4L;
    /**
     * These are counted in characters by put, per field and for all fields together.
     */
    private static final int MAX_VALUE = 64 * 1024;
    private static final long MAX_KEPT = 1024 * 1024;

    /** Fields found so far, with the byte budget and the counters that cap them. */
    private static final class Found extends LinkedHashMap<String, String> {
        private static final long serialVersionUID = 1L;
        /**
         * Each charge also goes to budget; when budget.take refuses, take throws Spent, which read
         * catches, ending the whole read with the fields kept so far.
         */
        private final transient Budget budget = Budget.current();
        private long inflated;
        private long kept;

        void take(long bytes) {
            if (!budget.take(bytes))
                throw new Spent();
        }
    }

    private static final class Spent extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /** True when the bytes start like a JPEG, PNG or TIFF file. */
    static boolean isPhoto(byte[] b) {
        return jpeg(b) || png(b) || tiff(b);
    }

    /**
     * Every metadata field the file carries, keyed by a stable name.
     *
     * A segment is never followed past the end of the array and every length
     * is checked.
     */
    static Map<String, String> read(byte[] b) {
        Found out = new Found();
        try {
            if (jpeg(b))
                readJpeg(b, out);
            else if (png(b))
                readPng(b, out);
            else if (tiff(b))
                readTiff(b, 0, b.length, out);
        } catch (RuntimeException ignore) {
            // Metadata that will not parse is metadata that is not there. It
            // must never stop the file from being catalogued as a file.
        }
        // The result is copied into a plain map so the budget and counters stay behind. A Spent or
        // bounds exception thrown mid-read still leaves every field put before it, so a partly
        // broken file yields what parsed before the break.
        return new LinkedHashMap<String, String>(out);
    }

    private static boolean jpeg(byte[] b) {
        return b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8
                && (b[2] & 0xff) == 0xff;
    }

    private static boolean png(byte[] b) {
        return b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    private static boolean tiff(byte[] b) {
        return b.length > 8
                && ((b[0] == 'I' && b[1] == 'I' && b[2] == 0x2a && b[3] == 0)
                        || (b[0] == 'M' && b[1] == 'M' && b[2] == 0 && b[3] == 0x2a));
    }

    // ---------------------------------------------------------------- JPEG

    private static void readJpeg(byte[] b, Found out) {
        // Skips the SOI marker that jpeg already checked.
        int pos = 2;
        while (pos + 4 <= b.length) {
            if ((b[pos] & 0xff) != 0xff)
                return;
            int marker = b[pos + 1] & 0xff;
            if (marker == 0xff) {
                // 0xff may repeat as fill before the real marker.
                pos++;
                continue;
            }
            // Compressed entropy data follows; metadata is complete here.
            if (marker == 0xda || marker == 0xd9)
                return;
            // Markers with no length: restart markers and the ones that stand
            // alone. None of them carries metadata.
            if (marker >= 0xd0 && marker <= 0xd7 || marker == 0x01) {
                pos += 2;
                continue;
            }
            // The length counts its own two bytes but not the marker, so the segment ends at pos +
            // 2 + len, and a len below 2 is malformed.
            int len = (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
            int start = pos + 4;
            int end = pos + 2 + len;
            if (len < 2 || end > b.length)
                return;
            if (marker == 0xe1 && startsWith(b, start, end, EXIF)) {
                readTiff(b, start + EXIF.length, end, out);
            } else if (marker == 0xe1 && startsWith(b, start, end, XMP_JPEG)) {
                // Charged before decoding, so an oversized packet is refused before a String is
                // built.
                out.take(end - start);
                xmp(new String(b, start + XMP_JPEG.length,
                        end - start - XMP_JPEG.length, StandardCharsets.UTF_8), out);
            } else if (marker == 0xed && startsWith(b, start, end, PHOTOSHOP)) {
                photoshop(b, start + PHOTOSHOP.length, end, out);
            }
            pos = end;
        }
    }

    /** Photoshop resource blocks, of which IPTC-NAA is the one that matters. */
    private static void photoshop(byte[] b, int pos, int end, Found out) {
        while (pos + 12 <= end) {
            // Every resource block starts with the "8BIM" signature; anything else ends the walk.
            if (b[pos] != '8' || b[pos + 1] != 'B' || b[pos + 2] != 'I' || b[pos + 3] != 'M')
                return;
            int id = (b[pos + 4] & 0xff) << 8 | (b[pos + 5] & 0xff);
            int nameLen = b[pos + 6] & 0xff;
            // The name is one length byte plus the name, padded to an even total. For example, an
            // empty name takes 2 bytes and a 3-character name takes 4.
            int p = pos + 6 + ((nameLen + 2) & ~1);
            if (p + 4 > end)
                return;
            long size = ((long) (b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16)
                    | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
            p += 4;
            if (size < 0 || p + size > end)
                return;
            // 0x0404 is the IPTC-NAA block.
            if (id == 0x0404)
                iptc(b, p, (int) (p + size), out);
            // The data is padded to an even length, so a 5-byte block advances 6.
            pos = p + (int) ((size + 1) & ~1L);
        }
    }

    private static void iptc(byte[] b, int pos, int end, Found out) {
        while (pos + 5 <= end) {
            // Record 2 is application data; the rest is the envelope.
            if (b[pos] != 0x1c)
                return;
            // Each dataset is the 0x1c tag, record number, dataset number, a two-byte length, then
            // the value.
            int record = b[pos + 1] & 0xff;
            int dataset = b[pos + 2] & 0xff;
            int len = (b[pos + 3] & 0xff) << 8 | (b[pos + 4] & 0xff);
            // An extended length would follow. Text this short does not.
            if ((len & 0x8000) != 0 || pos + 5 + len > end)
                return;
            if (record == 2) {
                String name = switch (dataset) {
                case 80 -> "By-line";
                case 90 -> "City";
                case 95 -> "Province-State";
                case 101 -> "Country-PrimaryLocationName";
                case 105 -> "Headline";
                case 116 -> "CopyrightNotice";
                case 120 -> "Caption-Abstract";
                case 25 -> "Keywords";
                case 5 -> "ObjectName";
                default -> null;
                };
                if (name != null) {
                    out.take(len);
                    put(out, name, TextBytes.decode(b, pos + 5, len));
                }
            }
            pos += 5 + len;
        }
    }

    // ---------------------------------------------------------------- TIFF

    /** Cursor over one TIFF structure: fixed byte order, one base, one bound. */
    private static final class Tiff {
        final byte[] b;
        final int base;
        final int end;
        final boolean little;

        Tiff(byte[] b, int base, int end) {
            this.b = b;
            this.base = base;
            this.end = end;
            // Any first byte other than 'I' reads big-endian; readTiff then requires 42 in that
            // order.
            this.little = b[base] == 'I';
        }

        int u16(int off) {
            int p = base + off;
            // Offsets are from base; a negative one or one reaching past end throws.
            if (off < 0 || p + 2 > end)
                throw new IndexOutOfBoundsException();
            return little ? (b[p] & 0xff) | (b[p + 1] & 0xff) << 8
                    : (b[p] & 0xff) << 8 | (b[p + 1] & 0xff);
        }

        long u32(int off) {
            long hi = u16(little ? off + 2 : off);
            long lo = u16(little ? off : off + 2);
            return hi << 16 | lo;
        }
    }

    /**
     * Walk one TIFF structure: IFD0 and the EXIF sub-IFD it points at. A PNG
     * {@code eXIf} chunk is one of these structures with no JPEG segment
     * header around it, so it is read here too.
     */
    private static void readTiff(byte[] b, int base, int end, Found out) {
        if (end - base < 8)
            return;
        Tiff t = new Tiff(b, base, end);
        if (t.u16(2) != 42)
            return;
        Set<Long> seen = new HashSet<>();
        long ifd0 = t.u32(4);
        long exif = ifd(t, ifd0, seen, out);
        if (exif > 0)
            ifd(t, exif, seen, out);
    }

    /** The tags the photograph's identity is read from, and the pointer to the
     * EXIF sub-directory. A revisited offset is a loop a crafted file wrote on
     * purpose. */
    private static long ifd(Tiff t, long off, Set<Long> seen, Found out) {
        // Offsets are relative to base. seen is shared by IFD0 and the EXIF sub-IFD, so a pointer
        // back at IFD0 yields nothing. Only these two directories are visited; the next-IFD link
        // is not followed.
        if (off <= 0 || off >= t.end - t.base || !seen.add(off))
            return 0;
        int at = (int) off;
        int count = t.u16(at);
        long exif = 0;
        // At most 1000 entries are read. An entry reaching past end throws from u16 and ends the
        // whole read through the catch in read.
        for (int i = 0; i < Math.min(count, 1000); i++) {
            int e = at + 2 + i * 12;
            int tag = t.u16(e);
            int type = t.u16(e + 2);
            long n = t.u32(e + 4);
            // Bytes per TIFF type: BYTE, ASCII, SBYTE and UNDEFINED are 1, SHORT and SSHORT 2,
            // LONG and SLONG 4. Rationals and floats map to 0 and are skipped.
            int size = switch (type) {
            case 2, 1, 6, 7 -> 1;
            case 3, 8 -> 2;
            case 4, 9 -> 4;
            default -> 0;
            };
            if (size == 0 || n <= 0 || n > 1000000L)
                continue;
            long bytes = n * size;
            int dataOff;
            // Values of four bytes or fewer sit inline in the entry's last field; larger ones are
            // an offset from base. For example, "Canon" with its NUL has n = 6, so it is read at
            // the offset.
            if (bytes <= 4)
                dataOff = e + 8;
            else
                dataOff = (int) Math.min(t.u32(e + 8), Integer.MAX_VALUE);
            // Summed in long so base, offset and length cannot overflow int.
            if (dataOff < 0 || t.base + (long) dataOff + bytes > t.end)
                continue;
            int p = t.base + dataOff;
            int len = (int) bytes;
            // Every entry whose data fits is charged, whatever its tag, so a directory full of
            // large unknown tags still spends the budget.
            out.take(len);
            switch (tag) {
            // The pointer is a LONG, so its four bytes are inline at e + 8.
            case 0x8769 -> exif = t.u32(e + 8);
            case 0x010f -> put(out, "Make", ascii(t.b, p, len));
            case 0x010e -> put(out, "ImageDescription", ascii(t.b, p, len));
            case 0x0110 -> put(out, "Model", ascii(t.b, p, len));
            case 0x0112 -> {
                // Only a SHORT is taken; its inline value sits first in the field in either byte
                // order.
                if (type == 3)
                    put(out, "Orientation", String.valueOf(t.u16(e + 8)));
            }
            case 0x9003 -> put(out, "DateTimeOriginal", ascii(t.b, p, len));
            case 0x013b -> put(out, "Artist", ascii(t.b, p, len));
            case 0x8298 -> put(out, "Copyright", ascii(t.b, p, len));
            case 0x9c9b -> put(out, "XPTitle", utf16le(t.b, p, len));
            case 0x9c9c -> put(out, "XPComment", utf16le(t.b, p, len));
            case 0x9c9d -> put(out, "XPAuthor", utf16le(t.b, p, len));
            case 0x9c9e -> put(out, "XPKeywords", utf16le(t.b, p, len));
            case 0x9c9f -> put(out, "XPSubject", utf16le(t.b, p, len));
            case 0x9286 -> put(out, "UserComment", userComment(t.b, p, len, t.little));
            case 0xa430 -> put(out, "OwnerName", ascii(t.b, p, len));
            case 0xa434 -> put(out, "LensModel", ascii(t.b, p, len));
            case 0x02bc -> xmp(new String(t.b, p, len, StandardCharsets.UTF_8), out);
            default -> {}
            }
        }
        return exif;
    }

    private static String ascii(byte[] b, int p, int len) {
        int n = len;
        // Trailing NULs and spaces are padding in ASCII tags.
        while (n > 0 && (b[p + n - 1] == 0 || b[p + n - 1] == ' '))
            n--;
        return TextBytes.decode(b, p, n);
    }

    /** The XP* tags are UTF-16LE whatever the file's own byte order. */
    private static String utf16le(byte[] b, int p, int len) {
        // An odd trailing byte is dropped so only whole code units are decoded; the value ends at
        // the first NUL.
        String s = new String(b, p, len & ~1, StandardCharsets.UTF_16LE);
        int z = s.indexOf((char) 0);
        return z >= 0 ? s.substring(0, z) : s;
    }

    private static String userComment(byte[] b, int p, int len, boolean little) {
        if (len < 8)
            return "";
        // The first 8 bytes name the encoding. UNICODE text follows the file's byte order, unlike
        // the XP tags; any other code is read as single-byte text.
        String code = new String(b, p, 8, StandardCharsets.US_ASCII);
        if (code.startsWith("UNICODE")) {
            String s = new String(b, p + 8, (len - 8) & ~1,
                    little ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE);
            int z = s.indexOf((char) 0);
            return (z >= 0 ? s.substring(0, z) : s).strip();
        }
        return ascii(b, p + 8, len - 8);
    }

    // ---------------------------------------------------------------- PNG

    private static void readPng(byte[] b, Found out) {
        int pos = 8;
        while (pos + 12 <= b.length) {
            // A chunk is length, type, data and a 4-byte CRC, so pos + 12 covers a chunk with no
            // data. The CRC must fit but is not checked.
            long len = ((long) (b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16)
                    | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
            String type = new String(b, pos + 4, 4, StandardCharsets.ISO_8859_1);
            int data = pos + 8;
            if (len < 0 || data + len + 4 > b.length)
                return;
            int end = data + (int) len;
            switch (type) {
            case "eXIf" -> readTiff(b, data, end, out);
            case "tEXt" -> {
                int z = zero(b, data, end);
                if (z > 0) {
                    out.take(end - data);
                    text(out, latin1(b, data, z - data),
                            new String(b, z + 1, end - z - 1, StandardCharsets.ISO_8859_1));
                }
            }
            case "zTXt" -> {
                int z = zero(b, data, end);
                if (z > 0 && z + 2 <= end) {
                    // Only the keyword is charged here; inflate charges the text as it comes out.
                    out.take(z - data);
                    text(out, latin1(b, data, z - data),
                            new String(inflate(b, z + 2, end, out), StandardCharsets.ISO_8859_1));
                }
            }
            case "iTXt" -> {
                int z = zero(b, data, end);
                if (z > 0 && z + 3 <= end) {
                    // After the keyword come a compression flag and method, then the language tag
                    // and the translated keyword, each ending in NUL; the text starts after the
                    // second NUL.
                    boolean packed = b[z + 1] == 1;
                    int lang = zero(b, z + 3, end);
                    int trans = lang < 0 ? -1 : zero(b, lang + 1, end);
                    if (trans > 0) {
                        out.take(packed ? (trans - data) : (end - data));
                        byte[] body = packed ? inflate(b, trans + 1, end, out)
                                : Arrays.copyOfRange(b, trans + 1, end);
                        text(out, latin1(b, data, z - data),
                                new String(body, StandardCharsets.UTF_8));
                    }
                }
            }
            case "IEND" -> {
                return;
            }
            default -> {}
            }
            pos = end + 4;
        }
    }

    /** The XMP keyword carries a whole packet; any other keyword becomes a field. */
    private static void text(Found out, String keyword, String value) {
        if (keyword.equals("XML:com.adobe.xmp"))
            xmp(value, out);
        else if (!keyword.isBlank())
            put(out, keyword, value);
    }

    private static int zero(byte[] b, int from, int end) {
        for (int i = from; i < end; i++)
            if (b[i] == 0)
                return i;
        return -1;
    }

    private static String latin1(byte[] b, int p, int len) {
        return new String(b, p, len, StandardCharsets.ISO_8859_1);
    }

    private static byte[] inflate(byte[] b, int from, int end, Found found) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(b, from, end - from);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Output is capped per field and per file, so a stream that never
            // ends is stopped.
            while (!inf.finished() && out.size() < MAX_INFLATED
                    && found.inflated < MAX_INFLATED_FILE) {
                int n = inf.inflate(buf);
                // No output with input exhausted means a truncated stream; the bytes inflated so
                // far are returned.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
                    break;
                found.take(n);
                found.inflated += n;
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            // Field-level bytes that do not inflate are field-level bytes that
            // do not exist.
            return new byte[0];
        } finally {
            // Releases the native zlib state even when inflate throws.
            inf.end();
        }
    }

    // ---------------------------------------------------------------- XMP

    /** The handful of XMP properties worth a field, by the element that carries them. */
    private static void xmp(String packet, Found out) {
        String[][] fields = {
                {"dc:title", "Title"}, {"dc:description", "Description"},
                {"dc:subject", "Subject"}, {"dc:creator", "Creator"},
                {"dc:rights", "Rights"}, {"photoshop:Headline", "Headline"},
                {"photoshop:City", "City"}, {"photoshop:Country", "Country"},
                {"Iptc4xmpCore:Location", "Location"},
                {"lr:hierarchicalSubject", "HierarchicalSubject"}};
        for (String[] f : fields) {
            int from = 0;
            while (true) {
                int open = packet.indexOf("<" + f[0], from);
                if (open < 0)
                    break;
                int gt = packet.indexOf('>', open);
                int close = packet.indexOf("</" + f[0] + ">", open);
                if (gt < 0 || close < 0)
                    break;
                // A self-closing element carries its value as an attribute,
                // which this field extraction does not read.
                if (packet.charAt(gt - 1) == '/') {
                    from = gt + 1;
                    continue;
                }
                String inner = packet.substring(gt + 1, close);
                int li = inner.indexOf("<rdf:li");
                if (li >= 0) {
                    // Each list item becomes its own put, so the items join into one field.
                    while (li >= 0) {
                        int s = inner.indexOf('>', li);
                        int e = inner.indexOf("</rdf:li>", s);
                        if (s < 0 || e < 0)
                            break;
                        put(out, f[1], Markup.text(inner.substring(s + 1, e), 4096));
                        li = inner.indexOf("<rdf:li", e);
                    }
                } else {
                    put(out, f[1], Markup.text(inner, 4096));
                }
                // The search resumes past this element, so a property that appears more than once
                // is read each time.
                from = close + 1;
            }
        }
    }

    private static void put(Found out, String name, String value) {
        if (value == null || out.kept >= MAX_KEPT)
            return;
        String v = value.strip();
        if (v.isEmpty())
            return;
        String old = out.get(name);
        // MAX_VALUE caps one field's characters, including the ", " joins; MAX_KEPT caps all
        // fields together. For example, an old value of 65,000 characters leaves room = 65,536 −
        // 65,002 = 534.
        int room = (int) Math.min(MAX_VALUE - (old == null ? 0 : old.length() + 2),
                MAX_KEPT - out.kept);
        if (room <= 0)
            return;
        if (v.length() > room)
            v = v.substring(0, room);
        if (old == null) {
            out.put(name, v);
            out.kept += v.length();
        } else if (!(", " + old + ", ").contains(", " + v + ", ")) {
            out.put(name, old + ", " + v);
            out.kept += v.length() + 2;
        }
    }

    private static boolean startsWith(byte[] b, int start, int end, byte[] what) {
        if (end - start < what.length)
            return false;
        for (int i = 0; i < what.length; i++)
            if (b[start + i] != what[i])
                return false;
        return true;
    }
}
