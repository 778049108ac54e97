package com.branevik.content;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Parses one MIME message into its headers, body text and attachments. */
final class MimeReader {

    private MimeReader() {
    }

    private record Part(Map<String, String> headers, byte[] raw, int bodyStart, int bodyEnd) {
        String header(String name) {
            return headers.get(name);
        }
    }

    private static final class Walk {
        final MimeLimits limits;
        String body;
        boolean html;
        final List<MailMessage.Att> atts = new ArrayList<>();

        Walk(MimeLimits limits) {
            this.limits = limits;
        }
    }

    static MailMessage.Message read(byte[] raw, MimeLimits limits) throws java.io.IOException {
        MimeLimits.checkHeaders(raw);
        limits.enterPart(0);
        Part top = part(raw, 0, raw.length);
        Walk w = new Walk(limits);
        leafOrMulti(top, 0, w);
        String subject = MailMessage.cleanName(top.header("subject"));
        return new MailMessage.Message(subject, MailMessage.first(top.header("from")),
                MailMessage.people(top.header("to")), MailMessage.people(top.header("cc")), date(top.header("date")),
                w.body, w.html, w.atts);
    }

    // ---- tree walk ----

    private static void leafOrMulti(Part p, int depth, Walk w) throws java.io.IOException {
        ContentType ct = ContentType.of(p.header("content-type"));
        if (ct.type.startsWith("multipart/") && ct.params.containsKey("boundary")) {
            String boundary = ct.params.get("boundary");
            w.limits.countParts(new java.io.ByteArrayInputStream(p.raw, p.bodyStart, p.bodyEnd - p.bodyStart),
                    boundary);
            List<Part> kids = split(p, boundary);
            if (ct.type.equals("multipart/alternative") && w.body == null) {
                // most faithful rendering wins; the other text renderings are dropped
                Part pick = null;
                for (Part k : kids) {
                    String t = ContentType.of(k.header("content-type")).type;
                    if (attachment(k)) continue;
                    if (t.equals("text/html") || t.startsWith("multipart/") || t.equals("text/plain") && pick == null) pick = k;
                }
                for (Part k : kids) {
                    w.limits.enterPart(depth + 1);
                    if (k == pick && isText(k))
                        body(k, w);
                    else if (k == pick || !isText(k) || attachment(k))
                        leafOrMulti(k, depth + 1, w); // non-text siblings
                }
                return;
            }
            // mixed / related / digest / vendor: every part matters
            for (Part k : kids) {
                w.limits.enterPart(depth + 1);
                leafOrMulti(k, depth + 1, w);
            }
            return;
        }
        if (w.body == null && isText(p) && !attachment(p))
            body(p, w);
        else
            attach(p, ct, w);
    }

    private static boolean isText(Part p) {
        String t = ContentType.of(p.header("content-type")).type;
        return t.equals("text/plain") || t.equals("text/html");
    }

    private static boolean attachment(Part p) {
        String d = p.header("content-disposition");
        if (d != null && d.strip().toLowerCase(Locale.ROOT).startsWith("attachment")) return true;
        return filename(p) != null && d != null; // inline named file counts too
    }

    private static void body(Part p, Walk w) throws java.io.IOException {
        ContentType ct = ContentType.of(p.header("content-type"));
        byte[] b = decoded(p, w.limits);
        w.body = text(b, ct.params.get("charset"));
        w.html = ct.type.equals("text/html");
    }

    private static void attach(Part p, ContentType ct, Walk w) throws java.io.IOException {
        byte[] b = decoded(p, w.limits);
        String name = filename(p);
        String cid = p.header("content-id");
        if (cid != null) {
            cid = cid.strip();
            if (cid.startsWith("<") && cid.endsWith(">")) cid = cid.substring(1, cid.length() - 1);
        }
        String disposition = p.header("content-disposition");
        boolean hidden = cid != null
                && (disposition == null || !disposition.strip().toLowerCase(Locale.ROOT).startsWith("attachment"));
        String declared = ct.type;
        w.atts.add(new MailMessage.Att(w.atts.size() + 1, name, declared, cid, hidden, b,
                MailMessage.detected(b, name, declared),
                MailMessage.nestedOf(b, name, declared, w.limits), b.length));
    }

    private static String filename(Part p) {
        String n = ContentType.of(p.header("content-disposition")).params.get("filename");
        if (n == null) n = ContentType.of(p.header("content-type")).params.get("name");
        return n == null ? null : MailMessage.cleanName(n);
    }

    // ---- mechanics ----

    private static Part part(byte[] raw, int start, int end) {
        // blank line ends the headers. find the separator's position first, body offset second.
        int split = -1, bodyStart = end;
        for (int i = start; i < end; i++) {
            if (raw[i] != '\n') continue;
            if (i + 1 < end && raw[i + 1] == '\n') {
                split = i + 1;
                bodyStart = i + 2;
                break;
            }
            if (i + 2 < end && raw[i + 1] == '\r' && raw[i + 2] == '\n') {
                split = i + 1;
                bodyStart = i + 3;
                break;
            }
        }
        if (start < end && (raw[start] == '\n' || (raw[start] == '\r' && start + 1 < end && raw[start + 1] == '\n'))) {
            split = start;
            bodyStart = raw[start] == '\n' ? start + 1 : start + 2;
        }
        int headerEnd = split < 0 ? end : split;
        String head = headerText(raw, start, headerEnd);
        Map<String, String> headers = new LinkedHashMap<>();
        String name = null;
        StringBuilder value = new StringBuilder();
        for (String line : head.split("\r?\n", -1)) {
            if (!line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
                value.append(' ').append(line.strip());
                continue;
            }
            if (name != null) headers.putIfAbsent(name, value.toString().strip());
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).strip().matches("[!-9;-~]+")) {
                name = line.substring(0, colon).strip().toLowerCase(Locale.ROOT);
                value.setLength(0);
                value.append(line.substring(colon + 1));
            } else {
                name = null;
            }
        }
        if (name != null) headers.putIfAbsent(name, value.toString().strip());
        return new Part(headers, raw, Math.min(bodyStart, end), end);
    }

    private static String headerText(byte[] raw, int start, int end) {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(raw, start, end - start)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            return new String(raw, start, end - start, StandardCharsets.ISO_8859_1);
        }
    }

    private static List<Part> split(Part p, String boundary) {
        // RFC 2046: `--boundary` at the start of a line, optional linear whitespace, then CRLF or `--`.
        byte[] raw = p.raw;
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> out = new ArrayList<>();
        int partStart = -1;
        for (int i = p.bodyStart; i < p.bodyEnd; ) {
            int lineEnd = i;
            while (lineEnd < p.bodyEnd && raw[lineEnd] != '\n') lineEnd++;
            int after = i + marker.length;
            if (startsWith(raw, i, lineEnd, marker)
                    && (after >= lineEnd || raw[after] == '-' || raw[after] == '\r' || raw[after] == ' '
                            || raw[after] == '\t')) {
                boolean last = after + 1 < lineEnd && raw[after] == '-' && raw[after + 1] == '-';
                if (partStart >= 0) {
                    int end = i;
                    if (end > partStart && raw[end - 1] == '\n') end--; // CRLF line ends belong to the delimiter
                    if (end > partStart && raw[end - 1] == '\r') end--;
                    out.add(part(raw, partStart, Math.max(partStart, end)));
                }
                if (last) return out;
                partStart = Math.min(lineEnd + 1, p.bodyEnd);
            }
            i = lineEnd + 1;
        }
        if (partStart >= 0 && partStart < p.bodyEnd) out.add(part(raw, partStart, p.bodyEnd));
        return out;
    }

    private static boolean startsWith(byte[] raw, int from, int to, byte[] marker) {
        if (to - from < marker.length) return false;
        for (int k = 0; k < marker.length; k++)
            if (raw[from + k] != marker[k]) return false;
        return true;
    }

    private static byte[] decoded(Part p, MimeLimits limits) throws java.io.IOException {
        String cte = p.header("content-transfer-encoding");
        cte = cte == null ? "" : cte.strip().toLowerCase(Locale.ROOT);
        java.io.InputStream in = new java.io.ByteArrayInputStream(p.raw, p.bodyStart, p.bodyEnd - p.bodyStart);
        byte[] body = limits.guard(in).readAllBytes();
        if (cte.equals("base64"))
            return Base64.getDecoder().decode(base64Only(body));
        if (cte.equals("quoted-printable"))
            return quotedPrintable(body);
        return body;
    }

    private static byte[] base64Only(byte[] in) {
        // lenient, real-world base64: strip whitespace and junk, treat `=` as end of data
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(in.length);
        for (byte b : in) {
            if (b == '=') break;
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+'
                    || b == '/') out.write(b);
        }
        byte[] b = out.toByteArray();
        return b.length % 4 == 1 ? java.util.Arrays.copyOf(b, b.length - 1) : b;
    }

    static byte[] quotedPrintable(byte[] in) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            byte b = in[i];
            if (b != '=') {
                out.write(b);
            } else if (i + 1 < in.length && in[i + 1] == '\n') {
                i++;
            } else if (i + 2 < in.length && in[i + 1] == '\r' && in[i + 2] == '\n') {
                i += 2;
            } else if (i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
                out.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
                i += 2;
            } else {
                out.write(b); // dangling `=` from a broken encoder
            }
        }
        return out.toByteArray();
    }

    private static int hex(byte b) {
        if (b >= '0' && b <= '9') return b - '0';
        if (b >= 'A' && b <= 'F') return b - 'A' + 10;
        if (b >= 'a' && b <= 'f') return b - 'a' + 10;
        return -1;
    }

    static String text(byte[] b, String charset) {
        if (charset != null) {
            try {
                return new String(b, Charset.forName(charset.strip().replace("\"", "")));
            } catch (IllegalArgumentException ignored) {
                // unknown charset: fall through to the safe decoder
            }
        }
        return TextBytes.decode(b);
    }

    private static java.time.Instant date(String value) {
        if (value == null) return null;
        String v = value.replaceAll("\\([^)]*\\)", " ").replaceAll("\\s+", " ").strip();
        for (String s : new String[]{v, v.replaceFirst("^[A-Za-z]+,\\s*", "")}) {
            try {
                return java.time.ZonedDateTime.parse(s, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant();
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    /** Content-Type header including RFC 2231 parameter continuations/charset bytes. */
    static final class ContentType {
        final String type;
        final Map<String, String> params = new LinkedHashMap<>();

        private ContentType(String type) {
            this.type = type;
        }

        static ContentType of(String value) {
            if (value == null || value.isBlank())
                return new ContentType("text/plain");
            List<String> pieces = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (quoted && c == '\\' && i + 1 < value.length()) {
                    cur.append(value.charAt(++i));
                    continue;
                }
                if (c == '"') quoted = !quoted;
                else if (c == ';' && !quoted) {
                    pieces.add(cur.toString());
                    cur.setLength(0);
                } else cur.append(c);
            }
            pieces.add(cur.toString());
            ContentType ct = new ContentType(pieces.get(0).strip().toLowerCase(Locale.ROOT));
            // RFC 2231 continuations (name*0, name*1) and encoded parts (name*0*)
            Map<String, String[]> continued = new TreeMap<>();
            for (int i = 1; i < pieces.size(); i++) {
                String piece = pieces.get(i);
                int eq = piece.indexOf('=');
                if (eq <= 0) continue;
                String name = piece.substring(0, eq).strip().toLowerCase(Locale.ROOT);
                String val = piece.substring(eq + 1).strip();
                int star = name.indexOf('*');
                if (star < 0) {
                    ct.params.putIfAbsent(name, val);
                    continue;
                }
                String base = name.substring(0, star);
                String rest = name.substring(star + 1);
                boolean encoded = rest.endsWith("*") || rest.isEmpty();
                String index = rest.replace("*", "");
                continued.computeIfAbsent(base, k -> new String[100]);
                int n = index.isEmpty() ? 0 : parseIndex(index);
                if (n >= 0 && n < 100) continued.get(base)[n] = (encoded ? "\u0000" : "") + val;
            }
            for (var e : continued.entrySet()) {
                String charset = null;
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                for (String s : e.getValue()) {
                    if (s == null) break;
                    if (s.startsWith("\u0000")) {
                        s = s.substring(1);
                        if (charset == null && s.indexOf('\'') >= 0 && s.indexOf('\'', s.indexOf('\'') + 1) >= 0) {
                            int a = s.indexOf('\''), b = s.indexOf('\'', a + 1);
                            charset = s.substring(0, a);
                            s = s.substring(b + 1);
                        }
                        percent(s, bytes);
                    } else {
                        bytes.writeBytes(s.getBytes(StandardCharsets.UTF_8));
                    }
                }
                ct.params.put(e.getKey(), text(bytes.toByteArray(),
                        charset == null || charset.isEmpty() ? null : charset));
            }
            return ct;
        }

        private static int parseIndex(String s) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private static void percent(String s, java.io.ByteArrayOutputStream out) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%' && i + 2 < s.length() && hex((byte) s.charAt(i + 1)) >= 0
                        && hex((byte) s.charAt(i + 2)) >= 0) {
                    out.write(hex((byte) s.charAt(i + 1)) * 16 + hex((byte) s.charAt(i + 2)));
                    i += 2;
                } else {
                    out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

}
