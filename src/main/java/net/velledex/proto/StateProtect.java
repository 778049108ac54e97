package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A state_protect4_a: how the client asks its state to be protected. Only SP4_NONE (0) is sent. */
public record StateProtect(int how) {

    public static final StateProtect NONE = new StateProtect(0);

    public void encode(Xdr x) {
        x.putInt(how);
    }

    /** Reads the whole union; only its kind is kept. */
    public static StateProtect decode(Xdr x) throws XdrException {
        int how = x.getInt();
        if (how == 1 || how == 2) {
            Bitmap4.decode(x); // spo_must_enforce
            Bitmap4.decode(x); // spo_must_allow
        }
        if (how == 2) {
            for (int list = 0; list < 2; list++) { // hash, then encryption algorithms
                int n = x.getCount(64);
                for (int i = 0; i < n; i++) {
                    x.getOpaque(1024);
                }
            }
            x.getInt(); // window
            x.getInt(); // num_gss_handles
        } else if (how != 0 && how != 1) {
            throw new XdrException("a state_protect_how4 of " + how);
        }
        return new StateProtect(how);
    }
}
