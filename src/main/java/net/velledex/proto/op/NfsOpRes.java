/*
 * Models each COMPOUND operation result as a record of one sealed interface and converts it to and
 * from XDR. Status and SecInfoList store their opcode because one shape serves several operations;
 * the other records get a fixed number from opcode. encode writes opcode and status, then a body
 * chosen by status and type. decode reads opcode and status, then builds a record only for results
 * it knows and throws for the rest.
 */
package net.velledex.proto.op;

import java.util.ArrayList;
import java.util.List;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.ChangeInfo;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.Nfs4Const;
import net.velledex.proto.NfsImplId;
import net.velledex.proto.SessionId;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The result of one operation of a COMPOUND (nfs_resop4). Past the status, a result carries its
 * body only when the status is NFS4_OK, but for SETATTR, which always carries its bitmap, and a
 * denied LOCK or LOCKT, which carries the lock in the way. The server encodes every result; the
 * client decodes the ones of the operations it sends.
 */
public sealed interface NfsOpRes {

    int status();

    /** A result with nothing past its status. */
    record Status(int opcode, int status) implements NfsOpRes {
        /**
         * A success with no body, e.g. ok(22) for a PUTFH that succeeded.
         */
        public static Status ok(int opcode) {
            return new Status(opcode, 0);
        }
    }

    record Access(int status, int supported, int access) implements NfsOpRes {}
    record Close(int status, Stateid stateid) implements NfsOpRes {}
    record Commit(int status, Verifier verifier) implements NfsOpRes {}
    record Create(int status, ChangeInfo cinfo, Bitmap4 attrsSet) implements NfsOpRes {}
    record GetAttr(int status, Fattr4 attrs) implements NfsOpRes {}
    record GetFh(int status, FileHandle handle) implements NfsOpRes {}
    record Link(int status, ChangeInfo cinfo) implements NfsOpRes {}
    /**
     * denied is written only with status 10010; stateid is written only with status 0.
     */
    record Lock(int status, Stateid stateid, LockDenied denied) implements NfsOpRes {}
    record LockTest(int status, LockDenied denied) implements NfsOpRes {}
    record Unlock(int status, Stateid stateid) implements NfsOpRes {}
    record Open(int status, Stateid stateid, ChangeInfo cinfo, int flags, Bitmap4 attrsSet,
                OpenDelegation delegation) implements NfsOpRes {}
    record OpenDowngrade(int status, Stateid stateid) implements NfsOpRes {}
    record Read(int status, boolean eof, byte[] data) implements NfsOpRes {}
    record ReadDir(int status, Verifier cookieVerifier, List<DirEntry> entries, boolean eof) implements NfsOpRes {}
    record ReadLink(int status, String link) implements NfsOpRes {}
    record Remove(int status, ChangeInfo cinfo) implements NfsOpRes {}
    record Rename(int status, ChangeInfo source, ChangeInfo target) implements NfsOpRes {}
    /**
     * encode writes the list size, then each SecInfo in list order.
     */
    record SecInfoList(int opcode, int status, List<SecInfo> flavors) implements NfsOpRes {}
    record SetAttr(int status, Bitmap4 attrsSet) implements NfsOpRes {}
    record Write(int status, int count, int committed, Verifier verifier) implements NfsOpRes {}
    record BindConnToSession(int status, SessionId sessionId, int dir, boolean useRdma) implements NfsOpRes {}
    record ExchangeId(int status, long clientId, long sequenceId, int flags, ServerOwner serverOwner, byte[] serverScope,
                      NfsImplId implId) implements NfsOpRes {}
    record CreateSession(int status, SessionId sessionId, long sequence, int flags, ChannelAttrs foreChannel,
                         ChannelAttrs backChannel) implements NfsOpRes {}
    record Sequence(int status, SessionId sessionId, long sequenceId, int slotId, int highestSlotId,
                    int targetHighestSlotId, int statusFlags) implements NfsOpRes {}
    record TestStateid(int status, int[] codes) implements NfsOpRes {}

    /**
     * Each fixed number must match NfsOpArg.opcode for the same operation, since decode dispatches
     * on it.
     */
    default int opcode() {
        return switch (this) {
            case Status s -> s.opcode();
            case SecInfoList s -> s.opcode();
            case Access a -> 3;
            case Close c -> 4;
            case Commit c -> 5;
            case Create c -> 6;
            case GetAttr g -> 9;
            case GetFh g -> 10;
            case Link l -> 11;
            case Lock l -> 12;
            case LockTest l -> 13;
            case Unlock u -> 14;
            case Open o -> 18;
            case OpenDowngrade o -> 21;
            case Read r -> 25;
            case ReadDir r -> 26;
            case ReadLink r -> 27;
            case Remove r -> 28;
            case Rename r -> 29;
            case SetAttr s -> 34;
            case Write w -> 38;
            case BindConnToSession b -> 41;
            case ExchangeId e -> 42;
            case CreateSession c -> 43;
            case Sequence s -> 53;
            case TestStateid t -> 55;
        };
    }

    /**
     * The checks run in order. SETATTR writes its bitmap whatever the status. A LOCK or LOCKT with
     * status 10010 and a non-null denied writes the lock in the way. Any other non-zero status
     * stops after the status. For example, a Lock with status 10010 and a null denied writes only
     * opcode and status.
     */
    default void encode(Xdr x) {
        x.putInt(opcode()).putInt(status());
        if (this instanceof SetAttr s) {
            s.attrsSet().encode(x);
            return;
        }
        if (status() == 10010 && this instanceof Lock l && l.denied() != null) {
            l.denied().encode(x);
            return;
        }
        if (status() == 10010 && this instanceof LockTest l && l.denied() != null) {
            l.denied().encode(x);
            return;
        }
        if (status() != 0) {
            return;
        }
        // The switch covers every record. Status, LockTest and SetAttr write nothing here;
        // SetAttr's bitmap was already written above.
        switch (this) {
            case Status s -> {
            }
            case Access a -> x.putInt(a.supported()).putInt(a.access());
            case Close c -> c.stateid().encode(x);
            case Commit c -> c.verifier().encode(x);
            case Create c -> {
                c.cinfo().encode(x);
                c.attrsSet().encode(x);
            }
            case GetAttr g -> g.attrs().encode(x);
            case GetFh g -> g.handle().encode(x);
            case Link l -> l.cinfo().encode(x);
            // At status 0 only the stateid is written, and denied is ignored.
            case Lock l -> l.stateid().encode(x);
            case LockTest l -> {
            }
            case Unlock u -> u.stateid().encode(x);
            case Open o -> {
                o.stateid().encode(x);
                o.cinfo().encode(x);
                x.putInt(o.flags());
                o.attrsSet().encode(x);
                // delegation is written unconditionally, so an OK Open needs one, such as
                // OpenDelegation.noneBecause(0).
                o.delegation().encode(x);
            }
            case OpenDowngrade o -> o.stateid().encode(x);
            // eof comes before the data, the order in which decode reads them.
            case Read r -> x.putBool(r.eof()).putOpaque(r.data());
            // Entries form an XDR optional list: true precedes each entry, false ends the list,
            // and eof follows. Two entries give true, entry, true, entry, false, eof.
            case ReadDir r -> {
                r.cookieVerifier().encode(x);
                for (DirEntry e : r.entries()) {
                    x.putBool(true);
                    e.encode(x);
                }
                x.putBool(false).putBool(r.eof());
            }
            case ReadLink r -> x.putString(r.link());
            case Remove r -> r.cinfo().encode(x);
            case Rename r -> {
                r.source().encode(x);
                r.target().encode(x);
            }
            case SecInfoList s -> {
                x.putInt(s.flavors().size());
                for (SecInfo info : s.flavors()) {
                    info.encode(x);
                }
            }
            case SetAttr s -> {
            }
            case Write w -> {
                x.putInt(w.count()).putInt(w.committed());
                w.verifier().encode(x);
            }
            case BindConnToSession b -> {
                b.sessionId().encode(x);
                x.putInt(b.dir()).putBool(b.useRdma());
            }
            case ExchangeId e -> {
                x.putLong(e.clientId()).putInt((int) e.sequenceId()).putInt(e.flags());
                // State protection is always written as 0 with no body; decodeExchangeId accepts
                // only 0.
                x.putInt(0); // SP4_NONE
                e.serverOwner().encode(x);
                x.putOpaque(e.serverScope());
                // The implementation id is an optional array of zero or one element.
                x.putInt(e.implId() == null ? 0 : 1);
                if (e.implId() != null) {
                    e.implId().encode(x);
                }
            }
            case CreateSession c -> {
                c.sessionId().encode(x);
                x.putInt((int) c.sequence()).putInt(c.flags());
                c.foreChannel().encode(x);
                c.backChannel().encode(x);
            }
            case Sequence s -> {
                s.sessionId().encode(x);
                // Unsigned values held in longs are cast to int, which keeps their low 32 bits.
                x.putInt((int) s.sequenceId()).putInt(s.slotId()).putInt(s.highestSlotId())
                        .putInt(s.targetHighestSlotId()).putInt(s.statusFlags());
            }
            case TestStateid t -> {
                // The count comes first, then one int per code.
                x.putInt(t.codes().length);
                for (int code : t.codes()) {
                    x.putInt(code);
                }
            }
        }
    }

    /** Reads the result of an operation the client sends. */
    static NfsOpRes decode(Xdr x) throws XdrException {
        int op = x.getInt();
        int status = x.getInt();
        // SETATTR is handled before the status check because its bitmap follows whatever the
        // status is, and reading it keeps the stream aligned.
        if (op == 34) {
            return new SetAttr(status, Bitmap4.decode(x));
        }
        // Past SETATTR, a failed result is read as a bare Status carrying its opcode.
        if (status != 0) {
            return new Status(op, status);
        }
        return switch (op) {
            case 4 -> new Close(status, Stateid.decode(x));
            case 5 -> new Commit(status, Verifier.decode(x));
            case 6 -> new Create(status, ChangeInfo.decode(x), Bitmap4.decode(x));
            case 9 -> new GetAttr(status, Fattr4.decode(x));
            case 10 -> new GetFh(status, FileHandle.decode(x));
            // These successful results have no body: LOOKUP, PUTFH, PUTROOTFH, SAVEFH,
            // DESTROY_SESSION, DESTROY_CLIENTID and RECLAIM_COMPLETE.
            case 15, 22, 24, 32, 44, 57, 58 -> new Status(op, status);
            case 18 -> new Open(status, Stateid.decode(x), ChangeInfo.decode(x), x.getInt(), Bitmap4.decode(x),
                    OpenDelegation.decode(x));
            // The data opaque is limited only by the bytes left in the buffer.
            case 25 -> new Read(status, x.getBool(), x.getOpaque(x.remaining()));
            case 26 -> {
                Verifier verifier = Verifier.decode(x);
                List<DirEntry> entries = new ArrayList<>();
                // The loop test consumes the false that ends the list, so the next getBool reads
                // eof.
                while (x.getBool()) {
                    entries.add(DirEntry.decode(x));
                }
                yield new ReadDir(status, verifier, entries, x.getBool());
            }
            case 28 -> new Remove(status, ChangeInfo.decode(x));
            case 29 -> new Rename(status, ChangeInfo.decode(x), ChangeInfo.decode(x));
            case 38 -> new Write(status, x.getInt(), x.getInt(), Verifier.decode(x));
            case 42 -> decodeExchangeId(x);
            case 43 -> new CreateSession(status, SessionId.decode(x), x.getUInt(), x.getInt(), ChannelAttrs.decode(x),
                    ChannelAttrs.decode(x));
            case 53 -> new Sequence(status, SessionId.decode(x), x.getUInt(), x.getInt(), x.getInt(), x.getInt(), x.getInt());
            // A result for any opcode without a case, such as ACCESS, throws.
            default -> throw new XdrException("a result of " + Nfs4Const.opName(op) + ", which this client does not send");
        };
    }

    /**
     * Reached only after decode has seen status 0, so the record gets 0. A non-zero state
     * protection type throws before its body, since its body is not read here. The server owner, a
     * scope of up to 1024 bytes and an optional implementation id follow.
     */
    private static ExchangeId decodeExchangeId(Xdr x) throws XdrException {
        long clientId = x.getLong();
        long sequenceId = x.getUInt();
        int flags = x.getInt();
        int protect = x.getInt();
        if (protect != 0) {
            throw new XdrException("the server asks for state protection " + protect + ", which this client did not offer");
        }
        ServerOwner owner = ServerOwner.decode(x);
        byte[] scope = x.getOpaque(1024);
        NfsImplId impl = x.getCount(1) == 1 ? NfsImplId.decode(x) : null;
        return new ExchangeId(0, clientId, sequenceId, flags, owner, scope, impl);
    }
}
