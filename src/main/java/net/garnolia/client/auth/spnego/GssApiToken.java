package net.garnolia.client.auth.spnego;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** The GSS-API InitialContextToken framing (RFC 2743 3.1): {@code [APPLICATION 0]}, the mechanism OID, the token. */
public final class GssApiToken {

    public final String oid;
    public final byte[] innerToken;

    private GssApiToken(String oid, byte[] innerToken) {
        this.oid = oid;
        this.innerToken = innerToken;
    }

    public static byte[] wrap(String oid, byte[] inner) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(Oids.encoded(oid));
        out.writeBytes(inner);
        return Der.element(Der.applicationTag(0), out.toByteArray());
    }

    public static GssApiToken unwrap(byte[] token) {
        byte[] content = new Der.Reader(token).readContent(Der.applicationTag(0));
        byte[] oid = new Der.Reader(content).readElement();
        if (oid[0] != 0x06) {
            throw new IllegalArgumentException("a GSS token that opens with no mechanism OID");
        }
        // The inner token is not DER of its own; it is whatever follows the OID.
        return new GssApiToken(Oids.dotted(new Der.Reader(oid).readContent(0x06)),
            Arrays.copyOfRange(content, oid.length, content.length));
    }
}
