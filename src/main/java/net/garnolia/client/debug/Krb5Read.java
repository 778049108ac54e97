/*
 * Turns DER-encoded Kerberos KDC messages into one-line debug summaries. summary picks the message
 * kind from the outer application tag and hands the SEQUENCE inside it to kdcReq, kdcRep or error.
 * Those walk the context-tagged fields with SmbDebugMask.Tlv.at and pass nested structures
 * (principals, padata, tickets, encrypted data, e-data) to helpers that unwrap explicit tags with
 * inner and read leaves with string and integer. Etype, padata and error names come from
 * Krb5Names. summary, ticket, etypeOf, eData and etypeInfo2 each catch RuntimeException and return
 * placeholder text, so malformed input yields text instead of an exception.
 */
package net.garnolia.client.debug;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnolia.client.krb5.Krb5Names;
import net.garnolia.client.smb2.NtStatus;

/**
 * One-line summaries of DER-encoded Kerberos KDC messages: AS-REQ, AS-REP,
 * TGS-REQ, TGS-REP and KRB-ERROR.
 *
 * <p>Clear-text fields are decoded: principals, realms, etypes, KVNOs and KDC
 * options. Of encrypted parts only the etype and the KVNO are shown.
 */
final class Krb5Read {

    private Krb5Read() {
    }

    /**
     * Any RuntimeException raised while decoding, including the NullPointerException from a null
     * message, becomes a short "unreadable" text naming the exception class, so logging a bad
     * token never throws.
     */
    static String summary(byte[] message) {
        try {
            SmbDebugMask.Tlv outer = SmbDebugMask.Tlv.at(message, 0, message.length);
            // Only the first element inside the application wrapper is read, as the message
            // SEQUENCE.
            SmbDebugMask.Tlv seq = SmbDebugMask.Tlv.at(message, outer.cs, outer.ce);
            // The application tags are 0x60 ORed with the message number: 0x6A = 0x60 | 10 for
            // AS-REQ up to 0x6D = 0x60 | 13 for TGS-REP, and 0x7E = 0x60 | 30 for KRB-ERROR.
            switch (outer.tag) {
                case 0x6A:
                    return "AS-REQ " + kdcReq(message, seq);
                case 0x6B:
                    return "AS-REP " + kdcRep(message, seq);
                case 0x6C:
                    return "TGS-REQ " + kdcReq(message, seq);
                case 0x6D:
                    return "TGS-REP " + kdcRep(message, seq);
                case 0x7E:
                    return error(message, seq);
                default:
                    // Integer.toHexString prints lower case, so a tag 0x7F shows as "Kerberos
                    // message 0x7f".
                    return "Kerberos message 0x" + Integer.toHexString(outer.tag);
            }
        } catch (RuntimeException e) {
            return "Kerberos message (unreadable: " + e.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Reads only padata [3] and req-body [4]; the other fields are skipped. Padata comes first in
     * the output, and trim drops the trailing space when no body follows.
     */
    private static String kdcReq(byte[] m, SmbDebugMask.Tlv seq) {
        StringBuilder sb = new StringBuilder();
        // The loop visits the fields of the sequence one by one in encoded order, whatever their
        // tags.
        for (int p = seq.cs; p < seq.ce; ) {
            SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(m, p, seq.ce);
            p = f.ce;
            if (f.tag == 0xA3) {
                sb.append("padata [").append(padata(m, inner(m, f))).append("] ");
            }
            if (f.tag == 0xA4) {
                sb.append(reqBody(m, inner(m, f)));
            }
        }
        return sb.toString().trim();
    }

    /**
     * Keeps kdc-options [0], cname [1], realm [2], sname [3] and etype [8]; every other body field
     * is read past and ignored.
     */
    private static String reqBody(byte[] m, SmbDebugMask.Tlv body) {
        String client = "";
        String realm = "";
        String service = "";
        String options = "";
        List<String> etypes = new ArrayList<>();
        for (int p = body.cs; p < body.ce; ) {
            SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(m, p, body.ce);
            p = f.ce;
            // All fields here are explicitly tagged, so the value sits one TLV inside the wrapper.
            SmbDebugMask.Tlv v = inner(m, f);
            switch (f.tag) {
                case 0xA0:
                    options = kdcOptions(m, v);
                    break;
                case 0xA1:
                    client = principal(m, v);
                    break;
                case 0xA2:
                    realm = string(m, v);
                    break;
                case 0xA3:
                    service = principal(m, v);
                    break;
                case 0xA8:
                    // etype is a SEQUENCE OF INTEGER; names are kept in the order the client
                    // offered them.
                    for (int k = v.cs; k < v.ce; ) {
                        SmbDebugMask.Tlv e = SmbDebugMask.Tlv.at(m, k, v.ce);
                        k = e.ce;
                        etypes.add(etypeName((int) integer(m, e)));
                    }
                    break;
                default:
                    break;
            }
        }
        return (client.isEmpty() ? "" : "client " + client + "@" + realm + " ")
                + "service " + service + "@" + realm
                + " etypes [" + String.join(" ", etypes) + "] options " + options;
    }

    /**
     * Handles padata [2], crealm [3], cname [4], ticket [5] and enc-part [6]. crealm precedes
     * cname in the encoding, so it is already set when the client name is appended.
     */
    private static String kdcRep(byte[] m, SmbDebugMask.Tlv seq) {
        StringBuilder sb = new StringBuilder();
        String crealm = "";
        for (int p = seq.cs; p < seq.ce; ) {
            SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(m, p, seq.ce);
            p = f.ce;
            switch (f.tag) {
                case 0xA2:
                    sb.append("padata [").append(padata(m, inner(m, f))).append("] ");
                    break;
                case 0xA3:
                    crealm = string(m, inner(m, f));
                    break;
                case 0xA4:
                    sb.append("client ").append(principal(m, inner(m, f))).append('@').append(crealm).append(' ');
                    break;
                case 0xA5:
                    // ticket receives the [5] wrapper itself and unwraps it on its own.
                    sb.append("ticket ").append(ticket(m, f)).append(' ');
                    break;
                case 0xA6:
                    sb.append("enc-part etype ").append(etypeOf(m, f));
                    break;
                default:
                    break;
            }
        }
        return sb.toString().trim();
    }

    /** Realm, sname and the ticket's enc-part etype - the enc-part itself is opaque. */
    static String ticket(byte[] m, SmbDebugMask.Tlv tkt) {
        // The catch keeps a bad ticket from blanking the rest of the reply line; it shows
        // "(unreadable)" instead.
        try {
            // The [5] wrapper holds the APPLICATION 1 element, whose content is the Ticket
            // SEQUENCE read next.
            SmbDebugMask.Tlv app = inner(m, tkt);               // Ticket [APPLICATION 1] ::= SEQUENCE
            SmbDebugMask.Tlv seq = SmbDebugMask.Tlv.at(m, app.cs, app.ce);
            String realm = "";
            String sname = "";
            String etype = "";
            for (int p = seq.cs; p < seq.ce; ) {
                SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(m, p, seq.ce);
                p = f.ce;
                // Ticket fields: realm [1], sname [2] and enc-part [3]; tkt-vno [0] is skipped.
                if (f.tag == 0xA1) {
                    realm = string(m, inner(m, f));
                }
                if (f.tag == 0xA2) {
                    sname = principal(m, inner(m, f));
                }
                if (f.tag == 0xA3) {
                    etype = etypeOf(m, f);
                }
            }
            return sname + "@" + realm + " etype " + etype;
        } catch (RuntimeException e) {
            return "(unreadable)";
        }
    }

    /** EncryptedData: etype + kvno; the cipher text stays opaque. */
    static String etypeOf(byte[] m, SmbDebugMask.Tlv encData) {
        // The caller passes the explicit-tag wrapper; the EncryptedData SEQUENCE is one level
        // inside.
        try {
            SmbDebugMask.Tlv seq = inner(m, encData);
            String etype = "?";
            String kvno = "";
            for (int p = seq.cs; p < seq.ce; ) {
                SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(m, p, seq.ce);
                p = f.ce;
                // etype [0] and kvno [1] are read, the cipher [2] never; e.g. kvno 2 yields
                // "<etype name> kvno 2". A missing etype stays "?".
                if (f.tag == 0xA0) {
                    etype = etypeName((int) integer(m, inner(m, f)));
                }
                if (f.tag == 0xA1) {
                    kvno = " kvno " + integer(m, inner(m, f));
                }
            }
            return etype + kvno;
        } catch (RuntimeException e) {
            return "?";
        }
    }

    /**
     * KRB-ERROR fields use tags 0xA0 | n: error-code [6] = 0xA6, realm [9] = 0xA9, sname [10] =
     * 0xAA, e-text [11] = 0xAB, e-data [12] = 0xAC. A missing error-code leaves code at -1.
     */
    static String error(byte[] m, SmbDebugMask.Tlv seq) {
        int code = -1;
        String realm = "";
        String service = "";
        String text = "";
        String edata = "";
        for (int p = seq.cs; p < seq.ce; ) {
            SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(m, p, seq.ce);
            p = f.ce;
            SmbDebugMask.Tlv v = inner(m, f);
            switch (f.tag) {
                case 0xA6:
                    code = (int) integer(m, v);
                    break;
                case 0xA9:
                    realm = string(m, v);
                    break;
                case 0xAA:
                    service = principal(m, v);
                    break;
                case 0xAB:
                    text = string(m, v);
                    break;
                case 0xAC:  // e-data
                    edata = eData(m, v);
                    break;
                default:
                    break;
            }
        }
        return "KRB-ERROR " + code + " " + errorName(code) + " (service " + service + "@" + realm + ")"
                + (text.isEmpty() ? "" : " e-text \"" + text + "\"")
                + (edata.isEmpty() ? "" : " " + edata);
    }

    /** e-data: an OCTET STRING wrapping either METHOD-DATA or a typed-data sequence. */
    private static String eData(byte[] m, SmbDebugMask.Tlv octets) {
        // Fewer than two bytes cannot hold even a tag and a length byte.
        if (octets.ce - octets.cs < 2) {
            return "";
        }
        try {
            SmbDebugMask.Tlv seq = SmbDebugMask.Tlv.at(m, octets.cs, octets.ce);
            if (seq.tag != 0x30) {
                return "";
            }
            SmbDebugMask.Tlv first = SmbDebugMask.Tlv.at(m, seq.cs, seq.ce);
            // A first element that is itself a SEQUENCE marks a SEQUENCE OF PA-DATA; otherwise the
            // sequence is read directly as fields [1] type and [2] value.
            if (first.tag == 0x30) {
                return "e-data [" + padata(m, seq) + "]";   // METHOD-DATA
            }
            long dataType = -1;
            byte[] dataValue = null;
            for (int p = seq.cs; p < seq.ce; ) {
                SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(m, p, seq.ce);
                p = f.ce;
                SmbDebugMask.Tlv v = inner(m, f);
                if (f.tag == 0xA1) {
                    dataType = integer(m, v);
                }
                if (f.tag == 0xA2) {
                    dataValue = Arrays.copyOfRange(m, v.cs, v.ce);
                }
            }
            // Needs at least four value bytes for u32; e.g. type 3 with twelve bytes describes the
            // status read from bytes 0 to 3. Other types, or a missing [1], print as "e-data type
            // N" with N = -1 when absent.
            if (dataType == 3 && dataValue != null && dataValue.length >= 4) {
                // data type 3 carries an NTSTATUS
                int status = (int) SmbDebugMask.u32(dataValue, 0);
                return "NTSTATUS " + NtStatus.describe(status);
            }
            return "e-data type " + dataType;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * A METHOD-DATA: a SEQUENCE OF PA-DATA, each of which is
     * {@code SEQUENCE { padata-type[1], padata-value[2] }}.
     * PA-ETYPE-INFO2 (type 19) is decoded as well.
     */
    private static String padata(byte[] m, SmbDebugMask.Tlv seqOf) {
        // Exceptions here are not caught and reach summary, except those inside etypeInfo2.
        List<String> out = new ArrayList<>();
        for (int p = seqOf.cs; p < seqOf.ce; ) {
            SmbDebugMask.Tlv pa = SmbDebugMask.Tlv.at(m, p, seqOf.ce);
            p = pa.ce;
            // A PA-DATA without padata-type [1] keeps -1 and is named by padataName(-1).
            long type = -1;
            SmbDebugMask.Tlv value = null;
            for (int k = pa.cs; k < pa.ce; ) {
                SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(m, k, pa.ce);
                k = f.ce;
                if (f.tag == 0xA1) {
                    type = integer(m, inner(m, f));
                }
                if (f.tag == 0xA2) {
                    value = inner(m, f);
                }
            }
            String entry = padataName((int) type);
            // value is the OCTET STRING; etypeInfo2 parses its content as DER, and the
            // parenthesised result is appended directly after the name with no space.
            if (type == 19 && value != null) {
                entry += etypeInfo2(m, value);   // the OCTET STRING wraps the ETYPE-INFO2 DER
            }
            out.add(entry);
        }
        return String.join(", ", out);
    }

    /** ETYPE-INFO2 ::= SEQUENCE OF { etype[0], salt[1] OPTIONAL, s2kparams[2] OPTIONAL }. */
    private static String etypeInfo2(byte[] m, SmbDebugMask.Tlv octets) {
        // On any failure the entry keeps just its padata name, since an empty string is appended.
        try {
            SmbDebugMask.Tlv seq = SmbDebugMask.Tlv.at(m, octets.cs, octets.ce);
            List<String> entries = new ArrayList<>();
            for (int p = seq.cs; p < seq.ce; ) {
                SmbDebugMask.Tlv entry = SmbDebugMask.Tlv.at(m, p, seq.ce);
                p = entry.ce;
                String etype = "?";
                String salt = "";
                for (int q = entry.cs; q < entry.ce; ) {
                    SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(m, q, entry.ce);
                    q = f.ce;
                    // Only etype [0] and salt [1] are shown; s2kparams [2] is ignored. An entry
                    // prints as "<etype> salt \"...\"", and entries are joined with "; ".
                    if (f.tag == 0xA0) {
                        etype = etypeName((int) integer(m, inner(m, f)));
                    }
                    if (f.tag == 0xA1) {
                        salt = " salt \"" + string(m, inner(m, f)) + "\"";
                    }
                }
                entries.add(etype + salt);
            }
            return "(" + String.join("; ", entries) + ")";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String kdcOptions(byte[] m, SmbDebugMask.Tlv bits) {
        // The BIT STRING content is one unused-bits byte followed by four flag bytes; anything
        // shorter prints "?".
        if (bits.ce - bits.cs < 5) {
            return "?";
        }
        // The four flag bytes go to u32 in reverse order; the tests below treat the first flag
        // byte's top bit as option 0 at 0x80000000.
        long opts = SmbDebugMask.u32(new byte[]{m[bits.cs + 4], m[bits.cs + 3], m[bits.cs + 2], m[bits.cs + 1]}, 0);
        List<String> names = new ArrayList<>();
        String[] bitNames = {"reserved", "forwardable", "forwarded", "proxiable", "proxy",
                "allow-postdate", "postdated", "unused7", "renewable", "unused9",
                "unused10", "opt-hardware-auth", "unused12", "unused13", "cname-in-addl-tkt", "canonicalize"};
        for (int i = 0; i < bitNames.length; i++) {
            // Option i is tested at 0x80000000 >>> i: forwardable (i = 1) at 0x40000000,
            // canonicalize (i = 15) at 0x00010000.
            if ((opts & (0x80000000L >>> i)) != 0) {
                names.add(bitNames[i]);
            }
        }
        // The low options sit at 0x80000000 >>> 27 = 0x10, >>> 28 = 0x08, >>> 30 = 0x02 and >>> 31
        // = 0x01; set bits 16 to 26 and 29 are not named.
        if ((opts & 0x10) != 0) {
            names.add("renewable-ok");
        }
        if ((opts & 0x08) != 0) {
            names.add("enc-tkt-in-skey");
        }
        if ((opts & 0x02) != 0) {
            names.add("renew");
        }
        if ((opts & 0x01) != 0) {
            names.add("validate");
        }
        return names.isEmpty() ? "none" : String.join("|", names);
    }

    /** PrincipalName ::= SEQUENCE { name-type[0], name-string[1] SEQUENCE OF KerberosString } */
    static String principal(byte[] m, SmbDebugMask.Tlv name) {
        List<String> parts = new ArrayList<>();
        // name-type [0] is skipped; components of name-string [1] are joined with "/", e.g.
        // "krbtgt" and "EXAMPLE.ORG" give "krbtgt/EXAMPLE.ORG", and an absent [1] gives "".
        for (int p = name.cs; p < name.ce; ) {
            SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(m, p, name.ce);
            p = f.ce;
            if (f.tag == 0xA1) {
                SmbDebugMask.Tlv seq = inner(m, f);
                for (int k = seq.cs; k < seq.ce; ) {
                    SmbDebugMask.Tlv s = SmbDebugMask.Tlv.at(m, k, seq.ce);
                    k = s.ce;
                    parts.add(string(m, s));
                }
            }
        }
        return String.join("/", parts);
    }

    /** The value inside an explicitly-tagged wrapper: {@code [n] { value }} -> value. */
    static SmbDebugMask.Tlv inner(byte[] m, SmbDebugMask.Tlv wrapped) {
        // Only the first TLV in the wrapper's content is returned.
        return SmbDebugMask.Tlv.at(m, wrapped.cs, wrapped.ce);
    }

    /** A Kerberos string, decoded as UTF-8. */
    static String string(byte[] m, SmbDebugMask.Tlv s) {
        // String decoding replaces malformed UTF-8 sequences rather than throwing.
        return new String(m, s.cs, s.ce - s.cs, StandardCharsets.UTF_8);
    }

    /** A DER INTEGER, signed; -1 when empty or longer than 8 bytes. */
    static long integer(byte[] m, SmbDebugMask.Tlv i) {
        long v = 0;
        int n = i.ce - i.cs;
        // More than 8 bytes would not fit a long. The -1 marker cannot be told apart from a real
        // -1.
        if (n == 0 || n > 8) {
            return -1;
        }
        // Assigning the first byte sign-extends it: bytes 0xFF 0x38 give -1, then (-1 << 8) | 0x38
        // = -200, while 0x00 0x80 gives 128.
        v = m[i.cs];
        for (int k = i.cs + 1; k < i.ce; k++) {
            v = (v << 8) | (m[k] & 0xFF);
        }
        return v;
    }

    static String etypeName(int e) {
        return Krb5Names.etypeName(e);
    }

    static String padataName(int t) {
        return Krb5Names.padataName(t);
    }

    static String errorName(int code) {
        return Krb5Names.errorName(code);
    }
}
