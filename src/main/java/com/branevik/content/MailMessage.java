package com.branevik.content;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** One mail message as the MIME and Outlook readers hand it on: its people,
 *  body and attachments, and the helpers both readers share. */
final class MailMessage {

    private MailMessage() {
    }

    /** A sender or recipient; either part may be missing. */
    record Person(String email, String name) {
    }

    /** A message attached to a message, parsed only when it is opened. */
    interface Nested {
        Message open() throws IOException;
    }

    /** One attachment: {@code bytes} is null for an attached Outlook message,
     *  which only {@code nested} opens. {@code hidden} marks inline parts a body refers to. */
    record Att(int index, String filename, String declared, String cid, boolean hidden, byte[] bytes,
               String detected, Nested nested, long size) {
    }

    record Message(String subject, Person from, List<Person> to, List<Person> cc, Instant date,
                   String body, boolean html, List<Att> atts) {
    }

    private static final Pattern HTML = Pattern.compile("(?is)\\A\\s*(?:<!doctype\\s+html|<html|<head|<body)|<(?:br|p|div|table|span|font)\\b[^>]*>");

    /** A header value or name as text: encoded words decoded, quotes and control
     *  characters taken off, spaces folded; null when nothing is left. */
    static String cleanName(String value) {
        if (value == null) {
            return null;
        }
        String s = EncodedWords.decode(value).replaceAll("[\\p{Cntrl}\\s]+", " ").strip();
        while (s.length() >= 2 && (s.charAt(0) == '"' && s.endsWith("\"") || s.charAt(0) == '\'' && s.endsWith("'"))) {
            s = s.substring(1, s.length() - 1).strip();
        }
        return s.isEmpty() ? null : s;
    }

    /** The addresses of a header such as To or Cc, in their order. Groups
     *  ("team: a@x, b@y;") give their members. */
    static List<Person> people(String header) {
        List<Person> out = new ArrayList<>();
        if (header == null) {
            return out;
        }
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        int angle = 0, comment = 0;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (quoted && c == '\\' && i + 1 < header.length()) {
                cur.append(c).append(header.charAt(++i));
                continue;
            }
            if (c == '"' && comment == 0) {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                comment++;
            } else if (!quoted && c == ')' && comment > 0) {
                comment--;
            } else if (!quoted && comment == 0 && c == '<') {
                angle++;
            } else if (!quoted && comment == 0 && c == '>' && angle > 0) {
                angle--;
            } else if (!quoted && comment == 0 && angle == 0 && (c == ',' || c == ';')) {
                Person p = person(cur.toString());
                if (p != null) {
                    out.add(p);
                }
                cur.setLength(0);
                continue;
            } else if (!quoted && comment == 0 && angle == 0 && c == ':') {
                cur.setLength(0);   // a group's name
                continue;
            }
            cur.append(c);
        }
        Person p = person(cur.toString());
        if (p != null) {
            out.add(p);
        }
        return out;
    }

    /** The first address of a header such as From, or null. */
    static Person first(String header) {
        List<Person> all = people(header);
        return all.isEmpty() ? null : all.get(0);
    }

    private static Person person(String item) {
        String s = item.strip();
        if (s.isEmpty()) {
            return null;
        }
        String email = null, name = null;
        int lt = s.lastIndexOf('<');
        int gt = s.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            email = s.substring(lt + 1, gt).strip();
            name = s.substring(0, lt);
        } else {
            // "ann@example.com (Ann Lee)" or a bare address
            int open = s.indexOf('(');
            int close = s.lastIndexOf(')');
            if (open >= 0 && close > open) {
                name = s.substring(open + 1, close);
                s = (s.substring(0, open) + s.substring(close + 1)).strip();
            }
            if (s.contains("@")) {
                email = s;
            } else {
                name = s;
            }
        }
        name = cleanName(name == null ? null : name.replace("\\\"", "\""));
        if (email != null && (email.isEmpty() || !email.contains("@"))) {
            email = null;
        }
        return email == null && name == null ? null : new Person(email, name);
    }

    /** The type the attachment's bytes show; the declared type when they show none. */
    static String detected(byte[] b, String name, String declared) {
        String t = ContentSniffer.detect(b, b.length, name == null ? "" : name);
        return t.equals(ContentSniffer.OCTET_STREAM) && declared != null ? declared : t;
    }

    /** How to open an attachment that is itself a message (message/rfc822,
     *  .eml, or an Outlook .msg), or null. It shares the outer message's limits. */
    static Nested nestedOf(byte[] b, String name, String declared, MimeLimits limits) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String d = declared == null ? "" : declared.toLowerCase(Locale.ROOT);
        if (d.equals("message/rfc822") || d.equals("message/global") || n.endsWith(".eml")) {
            return () -> MimeReader.read(b, limits);
        } else if ((d.equals("application/vnd.ms-outlook") || n.endsWith(".msg")) && CompoundFile.isCompound(b)) {
            return () -> MsgReader.read(b, limits);
        }
        return null;
    }

    /** Whether a body that claims to be plain text is HTML after all. */
    static boolean looksLikeHtml(String body) {
        return body != null && HTML.matcher(body.length() > 4096 ? body.substring(0, 4096) : body).find();
    }
}
