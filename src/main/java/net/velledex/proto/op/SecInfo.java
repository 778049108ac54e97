package net.velledex.proto.op;

import net.velledex.xdr.Xdr;

/** A secinfo4: a security flavor, and for RPCSEC_GSS the mechanism and service. */
public record SecInfo(int flavor, byte[] oid, int qop, int service) {

    /** The Kerberos V5 mechanism, 1.2.840.113554.1.2.2, DER encoded. */
    private static final byte[] KRB5_OID = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 0x01, 0x02, 0x02};

    public static SecInfo of(int flavor) {
        return new SecInfo(flavor, null, 0, 0);
    }

    /** RPCSEC_GSS over Kerberos V5 with the given rpc_gss_svc_t. */
    public static SecInfo krb5(int service) {
        return new SecInfo(6, KRB5_OID, 0, service);
    }

    public void encode(Xdr x) {
        x.putInt(flavor);
        if (flavor == 6) {
            x.putOpaque(oid).putInt(qop).putInt(service);
        }
    }
}
