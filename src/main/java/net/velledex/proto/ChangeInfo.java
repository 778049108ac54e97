package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A change_info4: a directory's change attribute before and after an operation. */
public record ChangeInfo(boolean atomic, long before, long after) {

    public void encode(Xdr x) {
        x.putBool(atomic).putLong(before).putLong(after);
    }

    public static ChangeInfo decode(Xdr x) throws XdrException {
        return new ChangeInfo(x.getBool(), x.getLong(), x.getLong());
    }
}
