/*
 * Builds and reads the SPNEGO NegTokenInit. toGssToken gathers the MechTypeList, the optional
 * mechToken and the optional MIC as explicit fields and passes them to GssApiToken.wrap. parse
 * unwraps a framed token, or takes a bare one, and fills a new instance that keeps the
 * MechTypeList bytes it received.
 */
package net.garnolia.client.auth.spnego;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SPNEGO NegTokenInit (RFC 4178 4.2.1), in its GSS framing: the mechanisms offered, most
 * preferred first, and optionally the first token of the first one.
 */
public final class SpnegoNegTokenInit {

    public final List<String> mechTypes;
    public byte[] mechToken;
    public byte[] mechListMic;
    /** The MechTypeList exactly as it was received. */
    private byte[] receivedMechTypes;

    public SpnegoNegTokenInit(List<String> mechTypes) {
        // Copied and made unmodifiable, so later changes to the caller's list do not reach the
        // token.
        this.mechTypes = Collections.unmodifiableList(new ArrayList<>(mechTypes));
    }

    /** The DER MechTypeList, which a mechListMIC covers. */
    public byte[] mechTypeListBytes() {
        if (receivedMechTypes != null) {
            // Returns the received encoding rather than a fresh one, because a mechListMIC is
            // checked over the peer's exact bytes. The clone stops callers from altering the
            // stored copy.
            return receivedMechTypes.clone();
        }
        byte[][] oids = new byte[mechTypes.size()][];
        for (int i = 0; i < oids.length; i++) {
            oids[i] = Oids.encoded(mechTypes.get(i));
        }
        return Der.sequence(oids);
    }

    /** {@code [0] NegTokenInit} inside the GSS framing with the SPNEGO OID. */
    public byte[] toGssToken() {
        // Fields go in tag order [0], [2], [3]; [1] is never written.
        List<byte[]> fields = new ArrayList<>(3);
        fields.add(Der.explicit(0, mechTypeListBytes()));
        if (mechToken != null) {
            fields.add(Der.explicit(2, Der.octetString(mechToken)));
        }
        if (mechListMic != null) {
            fields.add(Der.explicit(3, Der.octetString(mechListMic)));
        }
        return GssApiToken.wrap(Oids.SPNEGO, Der.explicit(0, Der.sequence(fields.toArray(new byte[0][]))));
    }

    /** Reads a NegTokenInit, framed or bare; fields it does not know, such as negHints, are skipped. */
    public static SpnegoNegTokenInit parse(byte[] token) {
        byte[] body = token;
        // A leading 0x60 means GSS framing; any other first byte is read as a bare [0]
        // NegTokenInit. An empty array fails here with ArrayIndexOutOfBoundsException.
        if ((token[0] & 0xFF) == Der.applicationTag(0)) {
            GssApiToken t = GssApiToken.unwrap(token);
            if (!Oids.SPNEGO.equals(t.oid)) {
                throw new IllegalArgumentException("a GSS token for " + t.oid + ", not SPNEGO");
            }
            body = t.innerToken;
        }
        Der.Reader seq = new Der.Reader(body).enter(0xA0).enter(0x30);
        List<String> mechs = new ArrayList<>();
        byte[] list = null;
        byte[] mechToken = null;
        byte[] mic = null;
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            // enter moves seq past the field whatever its tag, so unknown fields such as negHints
            // are passed over.
            Der.Reader f = seq.enter(tag);
            if (tag == 0xA0) {
                // Kept whole, with tag and length, so that mechTypeListBytes can return it
                // unchanged.
                list = f.readElement();
                Der.Reader oids = new Der.Reader(list).enter(0x30);
                while (oids.hasMore()) {
                    mechs.add(Oids.dotted(oids.readContent(0x06)));
                }
            } else if (tag == 0xA2) {
                mechToken = f.readOctetString();
            } else if (tag == 0xA3 && f.hasMore() && f.peekTag() == 0x04) {
                mic = f.readOctetString();
            }
        }
        SpnegoNegTokenInit init = new SpnegoNegTokenInit(mechs);
        // Null when no [0] field arrived; mechTypeListBytes then encodes the parsed list, which
        // here is empty.
        init.receivedMechTypes = list;
        init.mechToken = mechToken;
        init.mechListMic = mic;
        return init;
    }

    public boolean offersNtlm() {
        return mechTypes.contains(Oids.NTLMSSP);
    }

    @Override
    public String toString() {
        List<String> names = new ArrayList<>();
        for (String m : mechTypes) {
            names.add(m.equals(Oids.NTLMSSP) ? "NTLMSSP" : m.equals(Oids.KERBEROS) ? "Kerberos"
                : m.equals(Oids.MS_KERBEROS) ? "Kerberos(MS)" : m);
        }
        return "SPNEGO " + names;
    }
}
