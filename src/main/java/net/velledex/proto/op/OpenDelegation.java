package net.velledex.proto.op;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An open_delegation4. This server grants none, so only OPEN_DELEGATE_NONE_EXT and its reason are written. */
public record OpenDelegation(int type, int whyNone) {

    /** No delegation, for the why_no_delegation4 given (0: not wanted). */
    public static OpenDelegation noneBecause(int why) {
        return new OpenDelegation(3, why);
    }

    public void encode(Xdr x) {
        x.putInt(type);
        if (type == 3) {
            x.putInt(whyNone);
            if (whyNone == 1 || whyNone == 2) { // WND4_CONTENTION, WND4_RESOURCE
                x.putBool(false);
            }
        }
    }

    /** Reads a delegation; one that is granted is read through, and only its type is kept. */
    public static OpenDelegation decode(Xdr x) throws XdrException {
        int type = x.getInt();
        switch (type) {
            case 0 -> {
                return new OpenDelegation(0, 0);
            }
            case 3 -> {
                int why = x.getInt();
                if (why == 1 || why == 2) {
                    x.getBool();
                }
                return new OpenDelegation(3, why);
            }
            case 1, 2 -> {
                x.getInt();
                x.getFixed(12); // stateid
                x.getBool(); // recall
                if (type == 2) { // space limit: its kind, then a size or a block count and size
                    x.getInt();
                    x.getLong();
                }
                x.getInt(); // the ace: type, flag, mask, who
                x.getInt();
                x.getInt();
                x.getOpaque(4096);
                return new OpenDelegation(type, 0);
            }
            default -> throw new XdrException("an open_delegation_type4 of " + type);
        }
    }
}
