package net.velledex.proto.op;

import java.util.ArrayList;
import java.util.List;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** The COMPOUND procedure's arguments and results (RFC 8881 section 16.2). */
public final class Compound {

    private Compound() {
    }

    /** COMPOUND4args: a tag the reply echoes, the minor version, and the operations in order. */
    public record Args(String tag, int minorVersion, List<NfsOpArg> operations) {

        /** Reads the operations up to the first that cannot be read: it comes last, as {@link NfsOpArg.Illegal}. */
        public static Args decode(Xdr x) throws XdrException {
            String tag = x.getString(1024);
            int minor = x.getInt();
            int count = x.getCount(Integer.MAX_VALUE);
            List<NfsOpArg> ops = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                NfsOpArg op = NfsOpArg.decode(x);
                ops.add(op);
                if (op instanceof NfsOpArg.Illegal) {
                    break;
                }
            }
            return new Args(tag, minor, ops);
        }

        public void encode(Xdr x) {
            x.putString(tag).putInt(minorVersion).putInt(operations.size());
            for (NfsOpArg op : operations) {
                op.encode(x);
            }
        }
    }

    /** COMPOUND4res: the status of the last operation run, the tag, and the results of those run. */
    public record Res(int status, String tag, List<NfsOpRes> results) {

        /** A refusal of the whole compound: no operation ran. */
        public static Res failed(int status, String tag) {
            return new Res(status, tag, List.of());
        }

        public void encode(Xdr x) {
            x.putInt(status).putString(tag).putInt(results.size());
            for (NfsOpRes r : results) {
                r.encode(x);
            }
        }

        public static Res decode(Xdr x) throws XdrException {
            int status = x.getInt();
            String tag = x.getString(1024);
            int count = x.getCount(Integer.MAX_VALUE);
            List<NfsOpRes> results = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                results.add(NfsOpRes.decode(x));
            }
            return new Res(status, tag, results);
        }
    }
}
