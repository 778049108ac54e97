/*
 * Parses a compound-file mail message into a MailMessage.Message. read opens the compound file and
 * passes its root storage to message. message reads that storage's property table through Props,
 * plus named property streams, to get the subject, sender, recipients, date, body and attachments.
 * Recipient and attachment child storages are visited in sorted name order. An attachment holding
 * an embedded message is parsed lazily by calling message again on its storage, and the transport
 * headers act as a fallback for subject, sender and recipients.
 */
package com.branevik.content;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MsgReader {
    private MsgReader() {
    }

    /**
     * A top-level message's property table starts after a 32-byte header; embedded messages are
     * parsed with 24 (see attachments).
     */
    static MailMessage.Message read(byte[] raw, MimeLimits limits) throws IOException {
        CompoundFile compoundFile = CompoundFile.read(raw);
        return message(compoundFile, compoundFile.root(), 32, limits);
    }

    private static MailMessage.Message message(CompoundFile compoundFile, CompoundFile.Entry storage, int headerSize, MimeLimits limits)
            throws IOException {
        // Runs the time check before any property is read, so every nested message level is
        // checked again.
        limits.checkTime();
        Props props = new Props(compoundFile, storage, headerSize);
        // The message code page, when present, replaces the windows-1252 default through
        // Rtf.charset. This must happen before any string is read, because ANSI string streams are
        // decoded with props.charset.
        Integer cp = props.integer(MESSAGE_CODEPAGE);
        props.charset = Rtf.charset(cp, props.charset);
        String transport = props.string(TRANSPORT_HEADERS);
        String subject = props.string(SUBJECT);
        // With no subject stream, the Subject transport header is taken and its encoded words
        // decoded; both steps give null when there are no headers.
        if (subject == null) {
            subject = EncodedWords.decode(header(transport, "Subject"));
        }

        MailMessage.Person sender = sender(props, transport);
        List<MailMessage.Person> to = new ArrayList<>();
        List<MailMessage.Person> cc = new ArrayList<>();
        recipients(compoundFile, storage, props.charset, to, cc, limits);
        // Headers and display strings are used only when no recipient storage gave a To or Cc
        // entry, which includes messages whose recipients all have other types.
        if (to.isEmpty() && cc.isEmpty()) {
            to.addAll(fromHeaderOrDisplay(transport, "To", props.string(DISPLAY_TO)));
            cc.addAll(fromHeaderOrDisplay(transport, "Cc", props.string(DISPLAY_CC)));
        }

        // Delivery time wins, then client submit time, then creation time; Props.time treats a
        // zero or missing value as absent.
        Instant date = props.time(DELIVERY_TIME);
        if (date == null) {
            date = props.time(CLIENT_SUBMIT_TIME);
        }
        if (date == null) {
            date = props.time(CREATION_TIME);
        }

        // Body preference: HTML binary, HTML string, HTML converted from compressed RTF, plain
        // body, then plain text extracted from RTF.
        String body = null;
        boolean html = false;
        byte[] htmlBytes = props.binary(HTML);
        // An empty HTML binary counts as missing, so the string form of the same property is tried
        // next.
        if (htmlBytes != null && htmlBytes.length > 0) {
            body = new String(htmlBytes, htmlCharset(htmlBytes, props.integer(INTERNET_CODEPAGE)));
            html = true;
        } else {
            String htmlText = props.string(HTML);
            if (htmlText != null && !htmlText.isBlank()) {
                body = htmlText;
                html = true;
            }
        }
        if (body == null) {
            byte[] compressed = props.binary(RTF_COMPRESSED);
            byte[] rtf = null;
            if (compressed != null) {
                // A corrupt compressed RTF is not fatal: rtf stays null and only the plain body
                // property is left to try.
                try {
                    rtf = Rtf.decompress(compressed);
                } catch (IOException ignored) {
                    rtf = null;
                }
            }
            String rtfHtml = rtf == null ? null : Rtf.html(rtf);
            if (rtfHtml != null && !rtfHtml.isBlank()) {
                body = rtfHtml;
                html = true;
            } else {
                body = props.string(BODY);
                // RTF text is used only when the body property is missing or blank; html is then
                // judged from the content, so a plain body containing markup is still flagged.
                if ((body == null || body.isBlank()) && rtf != null) {
                    body = Rtf.text(rtf);
                }
                html = body != null && MailMessage.looksLikeHtml(body);
            }
        }

        List<MailMessage.Att> atts = attachments(compoundFile, storage, limits);
        return new MailMessage.Message(
                subject == null ? "" : subject,
                sender,
                List.copyOf(to),
                List.copyOf(cc),
                date,
                body == null ? "" : body,
                html,
                atts
        );
    }

    /**
     * Email comes from the first source that yields one: sender SMTP, sender email when its
     * address type is SMTP, sent-representing SMTP, sent-representing email containing '@', then
     * the From header. The name comes from the sender name, then the sent-representing name, then
     * the From header, but the header is used only when it also supplied the email.
     */
    private static MailMessage.Person sender(Props props, String transport) throws IOException {
        String name = props.string(SENDER_NAME);
        String email = props.string(SENDER_SMTP);
        if (email == null && "SMTP".equalsIgnoreCase(props.string(SENDER_ADDRTYPE))) {
            email = props.string(SENDER_EMAIL);
        }
        if (email == null) {
            email = props.string(SENT_REPRESENTING_SMTP);
        }
        if (email == null) {
            String representing = props.string(SENT_REPRESENTING_EMAIL);
            email = representing != null && representing.contains("@") ? representing : null;
        }
        if (name == null) {
            name = props.string(SENT_REPRESENTING_NAME);
        }
        MailMessage.Person fromHeaders = MailMessage.first(header(transport, "From"));
        if (email == null && fromHeaders != null) {
            email = fromHeaders.email();
            if (name == null) {
                name = fromHeaders.name();
            }
        }
        // Null only when neither value was found. Otherwise an email without '@' becomes null
        // while the name is kept; for example, email "abc" with name "Ann" gives a person with
        // only a cleaned name.
        if (email == null && name == null) {
            return null;
        }
        return new MailMessage.Person(email != null && email.contains("@") ? email.strip() : null, MailMessage.cleanName(name));
    }

    /**
     * Adds one person per recipient storage that yields a name or email, in sorted storage order.
     * Recipient tables use an 8-byte header and take the message's charset instead of the
     * windows-1252 default.
     */
    private static void recipients(CompoundFile compoundFile, CompoundFile.Entry storage, Charset charset,
                                   List<MailMessage.Person> to, List<MailMessage.Person> cc, MimeLimits limits)
            throws IOException {
        for (CompoundFile.Entry recipient : sortedChildren(compoundFile, storage, "__RECIP_VERSION1.0_#")) {
            limits.checkTime();
            Props props = new Props(compoundFile, recipient, 8);
            props.charset = charset;
            String email = props.string(SMTP_ADDRESS);
            if (email == null && "SMTP".equalsIgnoreCase(props.string(ADDRTYPE))) {
                email = props.string(EMAIL_ADDRESS);
            }
            String name = MailMessage.cleanName(props.string(DISPLAY_NAME));
            if (email == null && name == null) {
                continue;
            }
            MailMessage.Person person = new MailMessage.Person(
                    email != null && email.contains("@") ? email.strip() : null,
                    name
            );
            Integer type = props.integer(RECIPIENT_TYPE);
            // A missing type or type 1 goes to To and type 2 goes to Cc; any other type value is
            // dropped.
            if (type == null || type == 1) {
                to.add(person);
            } else if (type == 2) {
                cc.add(person);
            }
        }
    }

    /**
     * index counts every attachment storage visited, including those later skipped for lacking
     * data. For example, storages with data, without data and with data get indexes 1 and 3.
     */
    private static List<MailMessage.Att> attachments(CompoundFile compoundFile, CompoundFile.Entry storage, MimeLimits limits)
            throws IOException {
        List<MailMessage.Att> out = new ArrayList<>();
        int index = 0;
        for (CompoundFile.Entry attachment : sortedChildren(compoundFile, storage, "__ATTACH_VERSION1.0_#")) {
            // The limit call comes before any property of this storage is read.
            limits.enterPart(1);
            index++;
            Props props = new Props(compoundFile, attachment, 8);
            // Filename falls back from the long filename to the short filename to the display
            // name, treating blank as missing at each step.
            String filename = props.string(ATTACH_LONG_FILENAME);
            if (filename == null || filename.isBlank()) {
                filename = props.string(ATTACH_FILENAME);
            }
            if (filename == null || filename.isBlank()) {
                filename = props.string(DISPLAY_NAME);
            }
            String mime = props.string(ATTACH_MIME_TAG);
            String cid = props.string(ATTACH_CONTENT_ID);
            boolean hidden = props.bool(ATTACHMENT_HIDDEN);
            Integer method = props.integer(ATTACH_METHOD);
            // Only attach method 5 with an object sub-storage counts as embedded; any other
            // attachment is read as a binary data stream.
            CompoundFile.Entry embedded = method != null && method == METHOD_EMBEDDED
                    ? props.object(ATTACH_DATA)
                    : null;
            if (embedded != null) {
                // A blank name becomes "attached-message.msg", "note" becomes "note.msg" and
                // "Note.MSG" is kept as is.
                String name = filename == null || filename.isBlank() ? "attached-message" : filename;
                if (!name.toLowerCase(Locale.ROOT).endsWith(".msg")) {
                    name = name + ".msg";
                }
                // No bytes are held here. The supplier re-parses the embedded storage on demand
                // with the 24-byte embedded header, and the size is the total of its streams.
                out.add(new MailMessage.Att(
                        index,
                        name,
                        "application/vnd.ms-outlook",
                        cid,
                        hidden,
                        null,
                        "application/vnd.ms-outlook",
                        () -> message(compoundFile, embedded, 24, limits),
                        size(compoundFile, embedded)
                ));
                continue;
            }
            byte[] bytes = props.binary(ATTACH_DATA);
            // Attachments with neither an embedded storage nor a data stream are skipped.
            if (bytes == null) {
                continue;
            }
            // The declared type is stripped and lower-cased, defaulting to
            // application/octet-stream. The content id is wrapped in a single pair of angle
            // brackets, so "img1" and "<img1>" both give "<img1>".
            String declared = mime == null ? "application/octet-stream" : mime.strip().toLowerCase(Locale.ROOT);
            out.add(new MailMessage.Att(
                    index,
                    filename,
                    declared,
                    cid == null ? null : "<" + cid.replaceAll("^<|>$", "") + ">",
                    hidden,
                    bytes,
                    MailMessage.detected(bytes, filename, declared),
                    MailMessage.nestedOf(bytes, filename, declared, limits),
                    bytes.length
            ));
        }
        return List.copyOf(out);
    }

    /**
     * Returns the child storages whose names start with prefix, in String natural order, so
     * results do not depend on map iteration order; matching streams are excluded.
     */
    private static List<CompoundFile.Entry> sortedChildren(CompoundFile compoundFile, CompoundFile.Entry storage, String prefix)
            throws IOException {
        List<String> names = new ArrayList<>();
        Map<String, CompoundFile.Entry> children = compoundFile.children(storage);
        for (String name : children.keySet()) {
            if (name.startsWith(prefix) && children.get(name).isStorage()) {
                names.add(name);
            }
        }
        names.sort(null);
        List<CompoundFile.Entry> out = new ArrayList<>(names.size());
        for (String name : names) {
            out.add(children.get(name));
        }
        return out;
    }

    /**
     * Recursive byte total of every stream under the storage; entries that are neither stream nor
     * storage add 0.
     */
    private static long size(CompoundFile compoundFile, CompoundFile.Entry storage) throws IOException {
        long total = 0;
        Map<String, CompoundFile.Entry> children = compoundFile.children(storage);
        for (CompoundFile.Entry child : children.values()) {
            total += child.isStream() ? child.size : child.isStorage() ? size(compoundFile, child) : 0;
        }
        return total;
    }

    private static Charset htmlCharset(byte[] html, Integer codePage) {
        // Searches the first 4096 bytes, decoded as ISO-8859-1 so any byte sequence decodes one
        // char per byte, for a meta charset declaration.
        Matcher matcher = HTML_CHARSET.matcher(new String(html, 0, Math.min(html.length, 4096), StandardCharsets.ISO_8859_1));
        if (matcher.find()) {
            try {
                // An illegal or unsupported name makes Charset.forName throw
                // IllegalArgumentException, which falls through to the code page with UTF-8 as the
                // default.
                return Charset.forName(matcher.group(1));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Rtf.charset(codePage, StandardCharsets.UTF_8);
    }

    /**
     * Returns the first header line named name, matched case-insensitively at a line start, with
     * folded continuation lines joined by one space. For example, "To: a@x,\r\n\tb@y" gives "a@x,
     * b@y". Returns null for null headers or an absent header; the pattern is compiled on every
     * call.
     */
    static String header(String headers, String name) {
        if (headers == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("(?im)^" + Pattern.quote(name) + ":[ \\t]*(.*(?:\\r?\\n[ \\t].*)*)")
                .matcher(headers);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1).replaceAll("\\r?\\n[ \\t]+", " ").strip();
    }

    /**
     * Header addresses win whenever at least one parsed. Otherwise each semicolon-separated
     * display item becomes an email-less person, and the -1 split limit keeps empty items, which
     * are dropped when cleanName returns null.
     */
    private static List<MailMessage.Person> fromHeaderOrDisplay(String headers, String name, String display) {
        List<MailMessage.Person> parsed = MailMessage.people(header(headers, name));
        if (!parsed.isEmpty() || display == null) {
            return parsed;
        }
        List<MailMessage.Person> out = new ArrayList<>();
        for (String item : display.split(";", -1)) {
            String clean = MailMessage.cleanName(item);
            if (clean != null) {
                out.add(new MailMessage.Person(null, clean));
            }
        }
        return out;
    }

    /**
     * Removes only trailing U+0000 characters, so "abc\0\0" becomes "abc", inner NULs stay, and an
     * all-NUL value becomes empty.
     */
    private static String trimNul(String value) {
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == 0) {
            end--;
        }
        return value.substring(0, end);
    }

    /**
     * Property ids: Props.name pairs them with a type to form stream names, and table tags match
     * them in their upper 16 bits.
     */
    private static final int SUBJECT = 0x0037;
    private static final int CLIENT_SUBMIT_TIME = 0x0039;
    private static final int SENT_REPRESENTING_NAME = 0x0042;
    private static final int SENT_REPRESENTING_EMAIL = 0x0065;
    private static final int TRANSPORT_HEADERS = 0x007D;
    private static final int RECIPIENT_TYPE = 0x0C15;
    private static final int SENDER_NAME = 0x0C1A;
    private static final int SENDER_ADDRTYPE = 0x0C1E;
    private static final int SENDER_EMAIL = 0x0C1F;
    private static final int DISPLAY_CC = 0x0E03;
    private static final int DISPLAY_TO = 0x0E04;
    private static final int DELIVERY_TIME = 0x0E06;
    private static final int BODY = 0x1000;
    private static final int RTF_COMPRESSED = 0x1009;
    private static final int HTML = 0x1013;
    private static final int DISPLAY_NAME = 0x3001;
    private static final int ADDRTYPE = 0x3002;
    private static final int EMAIL_ADDRESS = 0x3003;
    private static final int CREATION_TIME = 0x3007;
    private static final int ATTACH_DATA = 0x3701;
    private static final int ATTACH_FILENAME = 0x3704;
    private static final int ATTACH_METHOD = 0x3705;
    private static final int ATTACH_LONG_FILENAME = 0x3707;
    private static final int ATTACH_MIME_TAG = 0x370E;
    private static final int ATTACH_CONTENT_ID = 0x3712;
    private static final int SMTP_ADDRESS = 0x39FE;
    private static final int INTERNET_CODEPAGE = 0x3FDE;
    private static final int MESSAGE_CODEPAGE = 0x3FFD;
    private static final int SENDER_SMTP = 0x5D01;
    private static final int SENT_REPRESENTING_SMTP = 0x5D02;
    private static final int ATTACHMENT_HIDDEN = 0x7FFE;
    /**
     * Attach-method value that marks an attachment as an embedded message storage.
     */
    private static final int METHOD_EMBEDDED = 5;
    /**
     * Captures the charset name, quoted or unquoted, from the first meta tag that declares one.
     */
    private static final Pattern HTML_CHARSET = Pattern.compile("(?i)<meta[^>]+charset\\s*=\\s*[\"']?([A-Za-z0-9_.:-]+)");

    /**
     * Property access for one storage. Fixed-size values are parsed once from the property table
     * into fixed, while strings, binaries and objects are looked up as separate entries on each
     * call.
     */
    private static final class Props {
        final CompoundFile compoundFile;
        final CompoundFile.Entry storage;
        /**
         * Keyed by property id; 32-bit values are sign-extended into the long.
         */
        final Map<Integer, Long> fixed = new HashMap<>();
        /**
         * Used only for ANSI string streams, so callers must replace it before reading strings.
         */
        Charset charset = Charset.forName("windows-1252");

        Props(CompoundFile compoundFile, CompoundFile.Entry storage, int headerSize) throws IOException {
            this.compoundFile = compoundFile;
            this.storage = storage;
            byte[] table = compoundFile.stream(storage, "__properties_version1.0");
            // A storage without a property table has no fixed values: integer and time return null
            // and bool returns false.
            if (table == null) {
                return;
            }
            ByteBuffer b = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
            // Entries are 16 bytes after headerSize: the tag at offset 0 holds the type in its low
            // 16 bits and the id in its high 16, and the value sits at offset 8. A trailing
            // partial entry is ignored, types 0x0003 and 0x000B are read as 32-bit, 0x0040 and
            // 0x0014 as 64-bit, and other types are skipped.
            for (int o = headerSize; o + 16 <= table.length; o += 16) {
                int tag = b.getInt(o);
                int type = tag & 0xFFFF;
                int id = tag >>> 16;
                if (type == 0x0003 || type == 0x000B) {
                    fixed.put(id, (long) b.getInt(o + 8));
                } else if (type == 0x0040 || type == 0x0014) {
                    fixed.put(id, b.getLong(o + 8));
                }
            }
        }

        Integer integer(int id) {
            Long value = fixed.get(id);
            // Narrows to int, so a 64-bit value keeps only its low 32 bits.
            return value == null ? null : value.intValue();
        }

        boolean bool(int id) {
            Long value = fixed.get(id);
            return value != null && value != 0;
        }

        Instant time(int id) {
            Long value = fixed.get(id);
            if (value == null || value == 0) {
                return null;
            }
            // The value counts 100-nanosecond ticks from an epoch 11,644,473,600 seconds before
            // the Unix epoch; floorDiv and floorMod keep the nanoseconds non-negative. For
            // example, 116,444,736,015,000,000 ticks gives epoch second 1 and 500,000,000 nanos.
            long epochSeconds = Math.floorDiv(value, 10_000_000L) - 11_644_473_600L;
            return Instant.ofEpochSecond(epochSeconds, Math.floorMod(value, 10_000_000L) * 100);
        }

        String string(int id) throws IOException {
            // The UTF-16LE stream wins over the ANSI one when both exist.
            byte[] unicode = compoundFile.stream(storage, name(id, 0x001F));
            if (unicode != null) {
                return trimNul(new String(unicode, StandardCharsets.UTF_16LE));
            }
            byte[] ansi = compoundFile.stream(storage, name(id, 0x001E));
            return ansi == null ? null : trimNul(new String(ansi, charset));
        }

        byte[] binary(int id) throws IOException {
            return compoundFile.stream(storage, name(id, 0x0102));
        }

        CompoundFile.Entry object(int id) throws IOException {
            return compoundFile.storage(storage, name(id, 0x000D));
        }

        /**
         * Four upper-case hex digits each for id and type, so name(0x0037, 0x001F) gives
         * "__substg1.0_0037001F".
         */
        static String name(int id, int type) {
            return String.format(Locale.ROOT, "__substg1.0_%04X%04X", id, type);
        }
    }
}
