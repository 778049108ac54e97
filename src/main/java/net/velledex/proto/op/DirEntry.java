package net.velledex.proto.op;

import net.velledex.proto.Fattr4;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An entry4 of a READDIR reply: the cookie to resume after it, its name and its attributes. */
public record DirEntry(long cookie, String name, Fattr4 attrs) {

    public void encode(Xdr x) {
        x.putLong(cookie).putString(name);
        attrs.encode(x);
    }

    public static DirEntry decode(Xdr x) throws XdrException {
        return new DirEntry(x.getLong(), x.getString(4096), Fattr4.decode(x));
    }
}
