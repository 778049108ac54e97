package com.branevik.content;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Decides what an upload contains from its leading bytes rather than its name.
 *  Only a few image types, PDF and UTF-8 text are recognized; everything else
 *  is reported as {@code application/octet-stream}. */
public final class ContentSniffer {

    public static final String OCTET_STREAM = "application/octet-stream";
    public static final String TEXT = "text/plain";

    /** How many leading bytes {@link #detect} looks at. */
    public static final int HEAD_BYTES = 65536;

    /** Extensions whose content is reported as text/plain when it decodes as
     *  UTF-8 without NUL bytes. */
    private static final Set<String> TEXT_EXTENSIONS = Set.of("txt", "log", "ini", "xml", "json", "har", "csv", "rtf", "conf", "properties");

    /** Rotated-log suffixes ("access.log.4") count as text extensions too. */
    private static final Pattern ROTATED_LOG = Pattern.compile("(?i).*\\.log\\.[0-9]{1,4}");

    private ContentSniffer() {
    }

    /** @param head first bytes of the file (at least the first HEAD_BYTES when available)
     *  @param length how many bytes are valid in head
     *  @param filename original name, used only to honor text extensions
     *  @return one of the image/* types, application/pdf, text/plain, or application/octet-stream */
    public static String detect(byte[] head, int length, String filename) {
        // Clamped to the array and to HEAD_BYTES, so a length larger than head cannot index past
        // it.
        int n = Math.min(length, Math.min(head.length, HEAD_BYTES));
        if (starts(head, n, 0x89, 'P', 'N', 'G')) {
            return "image/png";
        }
        if (starts(head, n, 0xFF, 0xD8, 0xFF)) {
            return "image/jpeg";
        }
        if (starts(head, n, 'G', 'I', 'F', '8')) {
            return "image/gif";
        }
        // RIFF at 0 and WEBP at 8; bytes 4 to 7 are not inspected.
        if (n >= 12 && starts(head, n, 'R', 'I', 'F', 'F') && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
            return "image/webp";
        }
        if (starts(head, n, '%', 'P', 'D', 'F', '-')) {
            return "application/pdf";
        }
        if (starts(head, n, 'B', 'M')) {
            return "image/bmp";
        }
        // Content signatures are checked first; the extension matters only for text, and then the
        // content must still pass.
        if (hasTextExtension(filename) && isUtf8Text(head, n)) {
            return "text/plain";
        }
        return OCTET_STREAM;
    }

    /** Maps a detected type to its file extension; anything unknown is "bin". */
    public static String extensionFor(String detectedType) {
        switch (detectedType) {
            case "image/png":
                return "png";
            case "image/jpeg":
                return "jpg";
            case "image/gif":
                return "gif";
            case "image/webp":
                return "webp";
            case "image/bmp":
                return "bmp";
            case "application/pdf":
                return "pdf";
            case "text/plain":
                return "txt";
            default:
                return "bin";
        }
    }

    /** Whether the filename's extension names one of the benign text types. */
    static boolean hasTextExtension(String filename) {
        if (filename == null) {
            return false;
        }
        String name = filename.toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // Only the last extension counts: "a.txt.exe" is not text.
        if (dot >= 0 && TEXT_EXTENSIONS.contains(name.substring(dot + 1))) {
            return true;
        }
        // Matches "access.log.4" but not "access.log.12345", because at most four digits are
        // allowed.
        return ROTATED_LOG.matcher(name).matches();
    }

    /** True when the head decodes as UTF-8 with no NUL bytes — good enough proof
     *  that a .txt/.log/.json/... upload really is text rather than a binary with
     *  the wrong extension. A head cut mid multi-byte sequence is still accepted
     *  by backing off a few trailing bytes before decoding. */
    static boolean isUtf8Text(byte[] head, int n) {
        // Any NUL byte rejects the head, even one that would decode as valid UTF-8.
        for (int i = 0; i < n; i++) {
            if (head[i] == 0) {
                return false;
            }
        }
        int end = n;
        // Only a head that ends mid-sequence gets a free pass: back off at most
        // the three bytes a cut UTF-8 sequence could leave behind.
        for (int back = 1; back <= 3 && end - back >= 0; back++) {
            int b = head[end - back] & 0xFF;
            if (b >= 0xC0) {
                int need = (b >= 0xF0) ? 4 : (b >= 0xE0) ? 3 : 2;
                if (back < need) {
                    end -= back; // lead sequence cut by the sample size
                }
                break;
            }
            if (b < 0x80) {
                break; // clean ASCII end
            }
        }
        CharsetDecoder d = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            d.decode(ByteBuffer.wrap(head, 0, end));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    private static boolean starts(byte[] b, int n, int... magic) {
        // A head shorter than the signature never matches, so b is never read past n.
        if (n < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            // Bytes are signed, so they are masked to compare with the 0 to 255 values in magic.
            if ((b[i] & 0xFF) != magic[i]) {
                return false;
            }
        }
        return true;
    }
}
