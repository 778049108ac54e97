package net.velledex.proto.op;

import java.nio.charset.StandardCharsets;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A server_owner4: which server a client talks to, so it can tell two addresses of one server. */
public record ServerOwner(long minorId, byte[] majorId) {

    public static ServerOwner of(String id) {
        return new ServerOwner(0L, id.getBytes(StandardCharsets.UTF_8));
    }

    public void encode(Xdr x) {
        x.putLong(minorId).putOpaque(majorId);
    }

    public static ServerOwner decode(Xdr x) throws XdrException {
        return new ServerOwner(x.getLong(), x.getOpaque(1024));
    }
}
