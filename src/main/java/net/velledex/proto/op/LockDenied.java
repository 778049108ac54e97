package net.velledex.proto.op;

import net.velledex.proto.StateOwner;
import net.velledex.xdr.Xdr;

/** A LOCK4denied: the lock that stands in the way. */
public record LockDenied(long offset, long length, int lockType, StateOwner owner) {

    public void encode(Xdr x) {
        x.putLong(offset).putLong(length).putInt(lockType);
        owner.encode(x);
    }
}
