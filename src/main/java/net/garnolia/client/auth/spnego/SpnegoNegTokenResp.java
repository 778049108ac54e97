/*
 * Holds and codes the SPNEGO NegTokenResp. encode writes each field that is set (negState,
 * supportedMech, responseToken, then mechListMic) as [0] to [3] inside a SEQUENCE under [1]. parse
 * reads those fields in any order onto a fresh instance, and the predicates compare negState with
 * the states below.
 */
package net.garnolia.client.auth.spnego;

import java.util.ArrayList;
import java.util.List;

/** The SPNEGO NegTokenResp (RFC 4178 4.2.2), {@code [1]} and never GSS-framed. */
public final class SpnegoNegTokenResp {

    /**
     * Values of the negState ENUMERATED.
     */
    public static final int ACCEPT_COMPLETED = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;
    public static final int REQUEST_MIC = 3;

    /** -1 when absent. */
    public int negState = -1;
    public String supportedMech;
    public byte[] responseToken;
    public byte[] mechListMic;

    public byte[] encode() {
        List<byte[]> fields = new ArrayList<>(4);
        if (negState >= 0) {
            // negState goes out as a one-octet ENUMERATED with tag 0x0A.
            fields.add(Der.explicit(0, Der.element(0x0A, new byte[] {(byte) negState})));
        }
        if (supportedMech != null) {
            fields.add(Der.explicit(1, Oids.encoded(supportedMech)));
        }
        if (responseToken != null) {
            fields.add(Der.explicit(2, Der.octetString(responseToken)));
        }
        if (mechListMic != null) {
            fields.add(Der.explicit(3, Der.octetString(mechListMic)));
        }
        return Der.explicit(1, Der.sequence(fields.toArray(new byte[0][])));
    }

    public static SpnegoNegTokenResp parse(byte[] token) {
        // The token must start with [1] and then a SEQUENCE; anything else throws
        // IllegalArgumentException from Der.Reader.
        Der.Reader seq = new Der.Reader(token).enter(0xA1).enter(0x30);
        SpnegoNegTokenResp r = new SpnegoNegTokenResp();
        while (seq.hasMore()) {
            int tag = seq.peekTag();
            Der.Reader f = seq.enter(tag);
            switch (tag) {
                case 0xA0:
                    byte[] e = f.readContent(0x0A);
                    // An ENUMERATED that is not exactly one octet long reads as REJECT: content
                    // {0x00, 0x01} gives 2.
                    r.negState = e.length == 1 ? e[0] & 0xFF : REJECT;
                    break;
                case 0xA1:
                    r.supportedMech = Oids.dotted(f.readContent(0x06));
                    break;
                case 0xA2:
                    r.responseToken = f.readOctetString();
                    break;
                case 0xA3:
                    r.mechListMic = f.readOctetString();
                    break;
                // Other tags were already passed over by enter, so they are ignored.
                default:
                    break;
            }
        }
        return r;
    }

    /**
     * While negState stays at -1, this and the two predicates below all return false.
     */
    public boolean isAccepted() {
        return negState == ACCEPT_COMPLETED;
    }

    public boolean isRejected() {
        return negState == REJECT;
    }

    public boolean isMicRequested() {
        return negState == REQUEST_MIC;
    }

    @Override
    public String toString() {
        return "NegTokenResp[state " + negState + (supportedMech == null ? "" : ", " + supportedMech)
            + (responseToken == null ? "" : ", token " + responseToken.length + " bytes")
            + (mechListMic == null ? "" : ", MIC") + "]";
    }
}
