package net.garnolia.client.krb5;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.garnolia.client.auth.spnego.Der;

/**
 * The Kerberos messages, as DER, bit level.
 * 
 * <p>
 * This takes RFC 4120's ASN.1 on directly: the principal name, the encrypted data, the tickets,
 * the KDC requests, and their replies. Every structure is built from {@link Der}, and every one
 * is read back through {@link Der.Reader}.</p>
 * 
 * <p>
 * The {@code cname} kept from a KDC reply is the one in the <em>reply</em>, under the reply's
 * {@code crealm}, not the one that was asked for.</p>
 * 
 * <p>
 * A ticket is kept both parsed and as its {@code [APPLICATION 1]} DER, so that the AP-REQ can
 * embed the original bytes unchanged.</p>
 * 
 */
final class Krb5Messages {

    private Krb5Messages() {}

    // ---- constants ----------------------------------------------------------------------

    /** The Kerberos protocol version — 5, here and in every message. */
    static final int PVNO = 5;

    // The application tag of each message.
    static final int AS_REQ = 10, AS_REP = 11, TGS_REQ = 12, TGS_REP = 13;
    static final int AP_REQ = 14, AP_REP = 15, KRB_ERROR = 30;

    // Name types (RFC 4120 5.2.2).
    static final int NT_PRINCIPAL = 1, NT_SRV_INST = 2, NT_SRV_HST = 3, NT_ENTERPRISE = 10;

    // Pre-authentication data types (RFC 4120 7.5, 7.5.9).
    static final int PA_TGS_REQ = 1, PA_ENC_TIMESTAMP = 2, PA_PW_SALT = 3;
    static final int PA_ETYPE_INFO = 11, PA_ETYPE_INFO2 = 19;
    static final int PA_PAC_REQUEST = 128;

    // KDCOptions (RFC 4120 5.4.1) — RFC bit numbers, big-endian, so bit N is 1<<(31-N).
    static final int OPT_FORWARDABLE = 1 << 30;   // 1
    static final int OPT_RENEWABLE = 1 << 23;     // 8
    static final int OPT_CANONICALIZE = 1 << 16;  // 15
    static final int OPT_RENEWABLE_OK = 1 << 4;   // 27

    // AP-Options (RFC 4120 5.5.1) — only mutual-required is defined here.
    static final int AP_MUTUAL_REQUIRED = 1 << 29; // 2

    /** KerberosTime — UTC only, so no zone travels with it. */
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

    // ---- the shapes we build with / read back --------------------------------------------

    /** PrincipalName (RFC 4120 5.2.2). The realm travels separately, as it does in the messages. */
    static final class Principal {
        final int type;
        final List<String> parts;
        final String realm;

        Principal(int type, List<String> parts, String realm) {
            this.type = type;
            // The parts are copied, so later changes to the caller's list do not show through.
            this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
            this.realm = realm;
        }

        static Principal of(int type, String realm, String... parts) {
            return new Principal(type, Arrays.asList(parts), realm);
        }

        /**
         * {@code cifs/dc01.corp.example} or {@code cifs/dc01.corp.example@CORP.EXAMPLE}; with no
         * {@code @} the default realm is used.
         */
        static Principal parse(String text, String dfltRealm) {
            String name = text, realm = dfltRealm;
            // The realm is split off at the last @, so any earlier @ stays in the name.
            int at = text.lastIndexOf('@');
            if (at >= 0) {
                name = text.substring(0, at);
                realm = text.substring(at + 1);
            }
            // The -1 limit keeps empty parts. "cifs/" gives ["cifs", ""], which counts as two
            // parts and so SRV_INST.
            List<String> parts = Arrays.asList(name.split("/", -1));
            // A host-based service is SRV_INST (service/host); a user with no slash is PRINCIPAL.
            return new Principal(parts.size() > 1 ? NT_SRV_INST : NT_PRINCIPAL, parts, realm);
        }

        String name() {
            return String.join("/", parts);
        }

        boolean isTgs() {
            // Only a two-part name whose first part is krbtgt counts. Case matters.
            return parts.size() == 2 && parts.get(0).equals("krbtgt");
        }

        @Override
        public String toString() {
            return name() + "@" + (realm == null ? "?" : realm);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Principal)) {
                return false;
            }
            Principal p = (Principal) o;
            // The name type is not compared. Two null realms compare equal.
            return parts.equals(p.parts) && String.valueOf(realm).equals(String.valueOf(p.realm));
        }

        @Override
        public int hashCode() {
            // This matches equals: parts and realm, never the type.
            return parts.hashCode() * 31 + String.valueOf(realm).hashCode();
        }
    }

    /** An EncryptionKey (RFC 4120 5.2.9) — an etype and its bytes. */
    static final class Key {
        final int etype;
        final byte[] value;

        Key(int etype, byte[] value) {
            this.etype = etype;
            this.value = value;
        }

        @Override
        public String toString() {
            // Only the key's length is printed, never its bytes.
            return Krb5Names.etype(etype) + " key (" + value.length + " bytes)";
        }
    }

    /** An EncryptedData (RFC 4120 5.2.6). */
    static final class EncryptedData {
        final int etype;
        final int kvno;
        final byte[] cipher;

        EncryptedData(int etype, int kvno, byte[] cipher) {
            this.etype = etype;
            this.kvno = kvno;
            this.cipher = cipher;
        }
    }

    /** A Ticket, kept both parsed and as the DER the AP-REQ and the caches embed unchanged. */
    static final class Ticket {
        final byte[] der;
        final String realm;
        final Principal sname;
        final int etype, kvno;

        Ticket(byte[] der, String realm, Principal sname, int etype, int kvno) {
            this.der = der;
            this.realm = realm;
            this.sname = sname;
            this.etype = etype;
            this.kvno = kvno;
        }
    }

    /** What a KDC proposes for a salt — the bytes that turn a password into the key. */
    static final class EtypeInfo {
        final int etype;
        final String salt;     // null: no salt is provided
        final byte[] params;

        EtypeInfo(int etype, String salt, byte[] params) {
            this.etype = etype;
            this.salt = salt;
            this.params = params;
        }
    }

    /** A KRB-ERROR (RFC 4120 5.9.1). Every field is treated as optional here. */
    static final class KrbError {
        final int code;
        final long stime;
        final String crealm;
        final String realm;      // the error's own realm
        final Principal sname;
        final String text;
        final byte[] edata;      // typically a padata list

        KrbError(int code, long stime, String crealm, String realm, Principal sname,
                String text, byte[] edata) {
            this.code = code;
            this.stime = stime;
            this.crealm = crealm;
            this.realm = realm;
            this.sname = sname;
            this.text = text;
            this.edata = edata;
        }
    }

    /** An AS-REP or TGS-REP, for the part of them a client reads. */
    static final class KdcRep {
        final int msgType;
        final List<byte[]> padata;
        final List<Integer> padataTypes;
        final String crealm;
        final Principal cname;   // the RETURNED one — see the class comment
        final Ticket ticket;
        final EncryptedData encPart;

        KdcRep(int msgType, List<Integer> padataTypes, List<byte[]> padata, String crealm,
                Principal cname, Ticket ticket, EncryptedData encPart) {
            this.msgType = msgType;
            this.padataTypes = padataTypes;
            this.padata = padata;
            this.crealm = crealm;
            this.cname = cname;
            this.ticket = ticket;
            this.encPart = encPart;
        }
    }

    /**
     * The part of a reply that is encrypted — the session key and what it applies to (RFC 4120
     * 5.4.2). TGS-REP shares the shape, under a different application tag.
     */
    static final class EncKdcRepPart {
        final Key key;
        final int nonce;
        final int flags;
        final long authtime, starttime, endtime, renewTill;
        final String srealm;
        final Principal sname;

        EncKdcRepPart(Key key, int nonce, int flags, long authtime, long starttime, long endtime,
                long renewTill, String srealm, Principal sname) {
            this.key = key;
            this.nonce = nonce;
            this.flags = flags;
            this.authtime = authtime;
            this.starttime = starttime;
            this.endtime = endtime;
            this.renewTill = renewTill;
            this.srealm = srealm;
            this.sname = sname;
        }
    }

    /** The part of an AP-REP that is encrypted (RFC 4120 5.5.2). */
    static final class EncApRepPart {
        final long ctime;
        final int cusec;
        final Key subkey;
        final long seq;          // unsigned, or -1

        EncApRepPart(long ctime, int cusec, Key subkey, long seq) {
            this.ctime = ctime;
            this.cusec = cusec;
            this.subkey = subkey;
            this.seq = seq;
        }
    }

    // ---- building ------------------------------------------------------------------------

    /** A KerberosString is a GeneralString — written as such. */
    static byte[] kstring(String s) {
        // The tag is GeneralString, but the content bytes are UTF-8.
        return Der.element(0x1B, s.getBytes(StandardCharsets.UTF_8));
    }

    /** KerberosTime (RFC 4120 5.2.3). */
    static byte[] time(long millis) {
        return Der.element(0x18, TIME.format(Instant.ofEpochMilli(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] principal(Principal p) {
        byte[][] names = new byte[p.parts.size()][];
        for (int i = 0; i < names.length; i++) {
            names[i] = kstring(p.parts.get(i));
        }
        return Der.sequence(Der.explicit(0, Der.integer(p.type)), Der.explicit(1, Der.sequence(names)));
    }

    /**
     * An unsigned 32-bit INTEGER — the nonce, the sequence number, the kvno. Built as the
     * unsigned value it is, in the minimal number of octets, with the leading zero DER demands
     * when the top bit would otherwise make it negative.
     */
    static byte[] uint(long v) {
        // Only the low 32 bits of v are written, so the value is taken as unsigned 32-bit.
        byte[] b = {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
        int start = 0;
        // Drop a leading zero octet only while the next octet's top bit is clear, so the sign
        // stays positive. For example, 0x7F gives 7F, 0x80 gives 00 80, and 0 stops at one octet,
        // 00.
        while (start < 3 && b[start] == 0 && (b[start + 1] & 0x80) == 0) {
            start++;
        }
        byte[] content = Arrays.copyOfRange(b, start, 4);
        // Reached only when all four octets were kept and the first has its top bit set.
        // 0xFFFFFFFF becomes 00 FF FF FF FF, five octets, which is the most integer() accepts.
        if ((content[0] & 0x80) != 0) {
            byte[] c = new byte[content.length + 1];
            System.arraycopy(content, 0, c, 1, content.length);
            content = c;
        }
        return Der.element(0x02, content);
    }

    /** A 32-bit flag set, as an RFC 4120 BIT STRING (big-endian bit order, padding zeroed). */
    static byte[] bits32(int v) {
        return Der.bitString(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v}, 0);
    }

    /** EncryptedData (RFC 4120 5.2.6). A kvno below zero leaves it out, as it can be. */
    static byte[] encryptedData(int etype, int kvno, byte[] cipher) {
        // Field [1] is optional in EncryptedData. A negative kvno, such as the -1 the reader uses
        // for "absent", leaves it out.
        return kvno < 0
                ? Der.sequence(Der.explicit(0, Der.integer(etype)),
                               Der.explicit(2, Der.octetString(cipher)))
                : Der.sequence(Der.explicit(0, Der.integer(etype)),
                               Der.explicit(1, uint(kvno)),
                               Der.explicit(2, Der.octetString(cipher)));
    }

    static byte[] encryptionKey(Key k) {
        return Der.sequence(Der.explicit(0, Der.integer(k.etype)),
                            Der.explicit(1, Der.octetString(k.value)));
    }

    /** A Checksum (RFC 4120 5.2.5). */
    static byte[] checksum(int type, byte[] value) {
        return Der.sequence(Der.explicit(0, Der.integer(type)),
                            Der.explicit(1, Der.octetString(value)));
    }

    /** A PA-DATA element (RFC 4120 5.2.7). */
    static byte[] paData(int type, byte[] value) {
        return Der.sequence(Der.explicit(1, Der.integer(type)),
                            Der.explicit(2, Der.octetString(value)));
    }

    /**
     * PA-PAC-REQUEST ([MS-KILE] 2.2.3): {@code include-pac} TRUE, asking the KDC to put a PAC
     * into the ticket.
     */
    static byte[] pacRequest() {
        // DER requires TRUE to be encoded as the single octet FF.
        return Der.sequence(Der.explicit(0, Der.element(0x01, new byte[] {(byte) 0xFF})));
    }

    /** PA-ENC-TS-ENC (RFC 4120 5.2.7.2): the timestamp, before it is encrypted. */
    static byte[] encTimestamp(long millis, int usec) {
        return Der.sequence(Der.explicit(0, time(millis)), Der.explicit(1, Der.integer(usec)));
    }

    /** The KDC-REQ body (RFC 4120 5.4.1). */
    static byte[] reqBody(int options, Principal cname, String realm, Principal sname,
            long till, int nonce, int[] etypes) {
        List<byte[]> f = new ArrayList<>();
        f.add(Der.explicit(0, bits32(options)));
        // A null cname leaves field [1] out, as a TGS-REQ may.
        if (cname != null) {
            f.add(Der.explicit(1, principal(cname)));
        }
        f.add(Der.explicit(2, kstring(realm)));
        f.add(Der.explicit(3, principal(sname)));
        f.add(Der.explicit(5, time(till)));
        // The int nonce is sent unsigned, so -1 goes out as 4294967295, five octets.
        f.add(Der.explicit(7, uint(nonce & 0xFFFF_FFFFL)));
        byte[][] e = new byte[etypes.length][];
        for (int i = 0; i < etypes.length; i++) {
            e[i] = Der.integer(etypes[i]);
        }
        f.add(Der.explicit(8, Der.sequence(e)));
        return Der.sequence(f.toArray(new byte[0][]));
    }

    /** An AS-REQ or TGS-REQ — the same shape, a different application tag and padata. */
    static byte[] kdcReq(int msgType, List<byte[]> padata, byte[] reqBody) {
        List<byte[]> f = new ArrayList<>();
        f.add(Der.explicit(1, Der.integer(PVNO)));
        f.add(Der.explicit(2, Der.integer(msgType)));
        // A null or empty list leaves field [3] out altogether, rather than writing an empty
        // SEQUENCE.
        if (padata != null && !padata.isEmpty()) {
            f.add(Der.explicit(3, Der.sequence(padata.toArray(new byte[0][]))));
        }
        f.add(Der.explicit(4, reqBody));
        return Der.element(Der.applicationTag(msgType), Der.sequence(f.toArray(new byte[0][])));
    }

    /** The Authenticator (RFC 4120 5.5.1), before it is encrypted into the AP-REQ. */
    static byte[] authenticator(String crealm, Principal cname, byte[] cksum, int cusec,
            long ctime, Key subkey, long seq) {
        List<byte[]> f = new ArrayList<>();
        f.add(Der.explicit(0, Der.integer(PVNO)));
        f.add(Der.explicit(1, kstring(crealm)));
        f.add(Der.explicit(2, principal(cname)));
        if (cksum != null) {
            f.add(Der.explicit(3, cksum));
        }
        f.add(Der.explicit(4, Der.integer(cusec)));
        f.add(Der.explicit(5, time(ctime)));
        if (subkey != null) {
            f.add(Der.explicit(6, encryptionKey(subkey)));
        }
        // A negative seq leaves field [7] out. Values from 0 up are written as unsigned 32-bit.
        if (seq >= 0) {
            f.add(Der.explicit(7, uint(seq)));
        }
        // Application tag 2 is the Authenticator's own tag, not a message type.
        return Der.element(Der.applicationTag(2), Der.sequence(f.toArray(new byte[0][])));
    }

    /** The AP-REQ (RFC 4120 5.5.1): the ticket, and the authenticator under its session key. */
    static byte[] apReq(int apOptions, byte[] ticketDer, byte[] encAuthenticator) {
        return Der.element(Der.applicationTag(AP_REQ), Der.sequence(
                Der.explicit(0, Der.integer(PVNO)),
                Der.explicit(1, Der.integer(AP_REQ)),
                Der.explicit(2, bits32(apOptions)),
                Der.explicit(3, ticketDer),
                Der.explicit(4, encAuthenticator)));
    }

    // ---- reading -------------------------------------------------------------------------

    /** The application tag of a message, without parsing it. */
    static int messageType(byte[] msg) {
        // The tag is constructed [APPLICATION n], high-tag-number excluded — so its low five
        // bits are the number, which is all any of these messages is.
        if (msg == null || msg.length < 2) {
            return -1;
        }
        // 0x60 in the top three bits means application class, constructed. Anything else, or fewer
        // than two bytes, gives -1.
        int t = msg[0] & 0xFF;
        return (t & 0xE0) == 0x60 ? t & 0x1F : -1;
    }

    /**
     * KerberosTime, as epoch milliseconds in UTC. Fractional seconds, if a KDC sends them, are
     * dropped before the text is parsed.
     */
    static long kerberosTime(Der.Reader r) throws Krb5Exception {
        String s = new String(r.readContent(0x18), StandardCharsets.US_ASCII);
        try {
            // Both the trailing Z and any fraction are stripped, then Z is put back. For example,
            // YYYYMMDDhhmmss.123Z parses as YYYYMMDDhhmmssZ, so the parse always sees the one
            // fixed pattern.
            String t = s.endsWith("Z") ? s.substring(0, s.length() - 1) : s;
            int dot = t.indexOf('.');
            if (dot > 0) {
                t = t.substring(0, dot);
            }
            return Instant.from(TIME.parse(t + "Z")).toEpochMilli();
        } catch (RuntimeException e) {
            throw new Krb5Exception("an unreadable KerberosTime \"" + s + "\"");
        }
    }

    static String kstring(Der.Reader r) {
        return new String(r.readContent(0x1B), StandardCharsets.UTF_8);
    }

    /** An INTEGER, as the possibly-unsigned 32-bit value these are. */
    static long integer(Der.Reader r) throws Krb5Exception {
        byte[] c = r.readContent(0x02);
        // Five octets is the most, because an unsigned 32-bit value with its DER leading zero
        // takes five.
        if (c.length == 0 || c.length > 5) {
            throw new Krb5Exception("an INTEGER of " + c.length + " octets");
        }
        // The first octet is sign-extended, so FF reads as -1 and 00 FF FF FF FF reads as
        // 4294967295. Callers that cast to int get the same 32 bits either way.
        long v = c[0];
        for (int i = 1; i < c.length; i++) {
            v = (v << 8) | (c[i] & 0xFF);
        }
        return v;
    }

    static Principal principal(Der.Reader seq, String realm) throws Krb5Exception {
        // If [0] is absent, the type stays NT_PRINCIPAL. The realm is not on the wire here; it is
        // whatever the caller passes.
        int type = NT_PRINCIPAL;
        List<String> parts = new ArrayList<>();
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            Der.Reader f = seq.enter(tag);
            if (tag == 0xA0) {
                type = (int) integer(f);
            } else if (tag == 0xA1) {
                Der.Reader names = f.enter(0x30);
                while (names.hasMore()) {
                    parts.add(kstring(names));
                }
            }
        }
        return new Principal(type, parts, realm);
    }

    static EncryptedData encryptedData(Der.Reader seq) throws Krb5Exception {
        // If [1] is absent, kvno stays -1, the same value encryptedData(int, int, byte[]) takes as
        // "leave it out".
        int etype = 0, kvno = -1;
        byte[] cipher = null;
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            Der.Reader f = seq.enter(tag);
            if (tag == 0xA0) {
                etype = (int) integer(f);
            } else if (tag == 0xA1) {
                kvno = (int) integer(f);
            } else if (tag == 0xA2) {
                cipher = f.readOctetString();
            }
        }
        if (cipher == null) {
            throw new Krb5Exception("EncryptedData without a cipher");
        }
        return new EncryptedData(etype, kvno, cipher);
    }

    static Key key(Der.Reader seq) throws Krb5Exception {
        int type = 0;
        byte[] value = null;
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            Der.Reader f = seq.enter(tag);
            if (tag == 0xA0) {
                type = (int) integer(f);
            } else if (tag == 0xA1) {
                value = f.readOctetString();
            }
        }
        if (value == null) {
            throw new Krb5Exception("EncryptionKey without a value");
        }
        return new Key(type, value);
    }

    static Ticket ticket(byte[] der) throws Krb5Exception {
        Der.Reader app = new Der.Reader(der).enter(Der.applicationTag(1));
        Der.Reader seq = app.enter(0x30);
        String realm = null;
        Principal sname = null;
        EncryptedData enc = null;
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            Der.Reader f = seq.enter(tag);
            if (tag == 0xA1) {
                realm = kstring(f);
            } else if (tag == 0xA2) {
                // The name is read with no realm because [1] and [2] may arrive in either order.
                // It is rebuilt under the realm once both are in.
                sname = principal(f.enter(0x30), null);
            } else if (tag == 0xA3) {
                enc = encryptedData(f.enter(0x30));
            }
        }
        if (realm == null || sname == null || enc == null) {
            throw new Krb5Exception("a Ticket missing a field");
        }
        // der is kept whole so that the AP-REQ can embed these exact bytes.
        return new Ticket(der, realm, new Principal(sname.type, sname.parts, realm), enc.etype, enc.kvno);
    }

    /** A KRB-ERROR (RFC 4120 5.9.1); fields not listed are skipped. */
    static KrbError krbError(byte[] msg) throws Krb5Exception {
        Der.Reader seq = new Der.Reader(msg).enter(Der.applicationTag(KRB_ERROR)).enter(0x30);
        // If [6] never comes, the error code stays -1.
        int code = -1;
        long stime = 0;
        String crealm = null, realm = null, text = null;
        Principal sname = null;
        byte[] edata = null;
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            Der.Reader f = seq.enter(tag);
            switch (tag & 0x1F) {
                // Fields are matched on the low five bits of their context tag, [n] → n.
                case 4: stime = kerberosTime(f); break;
                case 6: code = (int) integer(f); break;
                case 7: crealm = kstring(f); break;
                case 9: realm = kstring(f); break;
                // DER order puts [9] before [10], so realm is already set here when the message is
                // well-formed.
                case 10: sname = principal(f.enter(0x30), realm); break;
                case 11: text = kstring(f); break;
                case 12: edata = f.readOctetString(); break;
                default:
            }
        }
        return new KrbError(code, stime, crealm, realm, sname, text, edata);
    }

    /** Any KDC reply (AS-REP or TGS-REP — the shape is shared). */
    static KdcRep kdcRep(byte[] msg) throws Krb5Exception {
        // The tag read from the first byte is the one the reader is told to expect. AS-REP and
        // TGS-REP both pass through this same path.
        int type = messageType(msg);
        Der.Reader seq = new Der.Reader(msg).enter(Der.applicationTag(type)).enter(0x30);
        List<Integer> types = new ArrayList<>();
        List<byte[]> values = new ArrayList<>();
        String crealm = null;
        Principal cname = null;
        Ticket ticket = null;
        EncryptedData enc = null;
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            Der.Reader f = seq.enter(tag);
            switch (tag & 0x1F) {
                case 2: readPadata(f.enter(0x30), types, values); break;
                case 3: crealm = kstring(f); break;
                case 4: cname = principal(f.enter(0x30), null); break;
                // readElement keeps the whole [APPLICATION 1] element, tag and all, as the
                // Ticket's der.
                case 5: ticket = ticket(f.readElement()); break;
                case 6: enc = encryptedData(f.enter(0x30)); break;
                default:
            }
        }
        if (crealm == null || cname == null || ticket == null || enc == null) {
            throw new Krb5Exception("a KDC reply missing a field");
        }
        // cname is rebuilt under the reply's crealm, which is the name the KDC returned, not the
        // one asked for.
        return new KdcRep(type, types, values, crealm, new Principal(cname.type, cname.parts, crealm),
                          ticket, enc);
    }

    static void readPadata(Der.Reader seqOf, List<Integer> types, List<byte[]> values) throws Krb5Exception {
        while (seqOf.hasMore()) {
            Der.Reader pa = seqOf.enter(0x30);
            int type = -1;
            // A missing [1] gives a type of -1, and a missing [2] gives an empty value. Both lists
            // gain one entry per PA-DATA, so index i in one matches index i in the other.
            byte[] value = new byte[0];
            while (pa.hasMore()) {
                int tag = pa.peekTag();
                Der.Reader f = pa.enter(tag);
                if (tag == 0xA1) {
                    type = (int) integer(f);
                } else if (tag == 0xA2) {
                    value = f.readOctetString();
                }
            }
            types.add(type);
            values.add(value);
        }
    }

    /** The padata inside a KRB-ERROR's method data (PA-ETYPE-INFO etc). Garbage is skipped. */
    static void methodData(byte[] edata, List<Integer> types, List<byte[]> values) {
        if (edata == null || edata.length == 0) {
            return;
        }
        try {
            // Entries read before a failure stay in the lists. Only the rest are lost.
            readPadata(new Der.Reader(edata).enter(0x30), types, values);
        } catch (Krb5Exception | RuntimeException e) {
            // Unreadable method data is ignored; the KRB-ERROR itself is still usable.
        }
    }

    static List<EtypeInfo> etypeInfo(byte[] value, boolean v2) throws Krb5Exception {
        List<EtypeInfo> out = new ArrayList<>();
        Der.Reader seq = new Der.Reader(value).enter(0x30);
        while (seq.hasMore()) {
            Der.Reader e = seq.enter(0x30);
            // An absent [0] leaves etype at 0. An absent [1] leaves salt null, and an absent [2]
            // leaves params null.
            int etype = 0;
            String salt = null;
            byte[] params = null;
            while (e.hasMore()) {
                int tag = e.peekTag();
                Der.Reader f = e.enter(tag);
                if (tag == 0xA0) {
                    etype = (int) integer(f);
                } else if (tag == 0xA1) {
                    // etype-info2 has a KerberosString; etype-info an OCTET STRING, read as UTF-8.
                    salt = v2 ? kstring(f) : new String(f.readOctetString(), StandardCharsets.UTF_8);
                } else if (tag == 0xA2) {
                    params = f.readOctetString();
                }
            }
            out.add(new EtypeInfo(etype, salt, params));
        }
        return out;
    }

    /**
     * The encrypted part of a KDC reply, read out of the decrypted {@code [APPLICATION 25/26]}
     * bytes (RFC 4120 5.4.2).
     */
    static EncKdcRepPart encKdcRepPart(byte[] plain) throws Krb5Exception {
        int type = messageType(plain);
        // 25 is EncASRepPart and 26 is EncTGSRepPart. Either is accepted, whichever reply it came
        // from.
        if (type != 25 && type != 26) {
            throw new Krb5Exception("the KDC reply's encrypted part is not EncASRepPart or EncTGSRepPart");
        }
        Der.Reader seq = new Der.Reader(plain).enter(Der.applicationTag(type)).enter(0x30);
        Key key = null;
        int nonce = 0, flags = 0;
        long authtime = 0, starttime = 0, endtime = 0, renew = 0;
        String srealm = null;
        Principal sname = null;
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            Der.Reader f = seq.enter(tag);
            switch (tag & 0x1F) {
                case 0: key = key(f.enter(0x30)); break;
                case 1: break;                                 // last-req
                case 2: nonce = (int) integer(f); break;
                case 3: break;                                 // key-expiration
                case 4: {                                      // flags
                    byte[] b = f.readBitString();
                    // The first octet lands in the top byte, so RFC bit N ends up at 1<<(31-N),
                    // the same layout as the OPT_ constants. Octets past the fourth are ignored,
                    // and a shorter string leaves the low bits zero.
                    for (int i = 0; i < 4 && i < b.length; i++) {
                        flags |= (b[i] & 0xFF) << (24 - 8 * i);
                    }
                    break;
                }
                case 5: authtime = kerberosTime(f); break;
                case 6: starttime = kerberosTime(f); break;
                case 7: endtime = kerberosTime(f); break;
                case 8: renew = kerberosTime(f); break;
                case 9: srealm = kstring(f); break;
                case 10: sname = principal(f.enter(0x30), null); break;
                default:
            }
        }
        // An endtime of 0 is taken to mean the field never came.
        if (key == null || srealm == null || sname == null || endtime == 0) {
            throw new Krb5Exception("the KDC reply's encrypted part is missing a field");
        }
        // A missing starttime falls back to authtime. The server name is rebuilt under srealm
        // because it was read with no realm.
        return new EncKdcRepPart(key, nonce, flags, authtime, starttime != 0 ? starttime : authtime,
                endtime, renew, srealm, new Principal(sname.type, sname.parts, srealm));
    }

    /** An AP-REP's encrypted part, as the EncryptedData still to be decrypted with the session key. */
    static EncryptedData apRepEncPart(byte[] msg) throws Krb5Exception {
        Der.Reader seq = new Der.Reader(msg).enter(Der.applicationTag(AP_REP)).enter(0x30);
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            Der.Reader f = seq.enter(tag);
            // The first [2] field is returned. Fields after it are never read.
            if (tag == 0xA2) {
                return encryptedData(f.enter(0x30));
            }
        }
        throw new Krb5Exception("an AP-REP without an encrypted part");
    }

    /** EncAPRepPart (RFC 4120 5.5.2), decrypted. */
    static EncApRepPart encApRepPart(byte[] plain) throws Krb5Exception {
        // Application tag 27 is EncAPRepPart.
        Der.Reader seq = new Der.Reader(plain).enter(Der.applicationTag(27)).enter(0x30);
        long ctime = 0;
        int cusec = 0;
        // A missing [2] leaves subkey null. A missing [0] or [1] leaves that value at 0.
        Key subkey = null;
        long seqNo = -1;
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            Der.Reader f = seq.enter(tag);
            switch (tag & 0x1F) {
                case 0: ctime = kerberosTime(f); break;
                case 1: cusec = (int) integer(f); break;
                case 2: subkey = key(f.enter(0x30)); break;
                // The mask makes any sequence number read non-negative, so -1 can only mean the
                // field was absent.
                case 3: seqNo = integer(f) & 0xFFFFFFFFL; break;
                default:
            }
        }
        return new EncApRepPart(ctime, cusec, subkey, seqNo);
    }

    /** A Kerberos timestamp cut down to whole seconds, which is all the wire carries. */
    static long seconds(long millis) {
        // The result is truncated toward zero, so 1234567 becomes 1234000.
        return (millis / 1000) * 1000;
    }
}
