package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A client_owner4: the client's boot verifier and its long-lived name. */
public record ClientOwner(Verifier verifier, byte[] ownerId) {

    public void encode(Xdr x) {
        verifier.encode(x);
        x.putOpaque(ownerId);
    }

    public static ClientOwner decode(Xdr x) throws XdrException {
        return new ClientOwner(Verifier.decode(x), x.getOpaque(1024));
    }
}
