package net.velledex.proto.op;

import java.util.ArrayList;
import java.util.List;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.ClientOwner;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.Nfs4Const;
import net.velledex.proto.NfsImplId;
import net.velledex.proto.SessionId;
import net.velledex.proto.StateOwner;
import net.velledex.proto.StateProtect;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The arguments of one operation of a COMPOUND (nfs_argop4, RFC 8881 section 16.2). The server
 * decodes every operation it carries out; the client encodes the ones it sends.
 */
public sealed interface NfsOpArg {

    int MAX_NAME = 4096;

    record Access(int accessMask) implements NfsOpArg {}
    record Close(int seqid, Stateid openStateid) implements NfsOpArg {}
    record Commit(long offset, long count) implements NfsOpArg {}
    /** CREATE of a directory, link, device, socket or fifo; linkData only for a symbolic link. */
    record Create(int objType, String linkData, String name, Fattr4 attrs) implements NfsOpArg {}
    record DelegReturn(Stateid stateid) implements NfsOpArg {}
    record GetAttr(Bitmap4 attrRequest) implements NfsOpArg {}
    record GetFh() implements NfsOpArg {}
    record Link(String newName) implements NfsOpArg {}
    record Lock(int lockType, boolean reclaim, long offset, long length, Locker locker) implements NfsOpArg {}
    record LockTest(int lockType, long offset, long length, StateOwner owner) implements NfsOpArg {}
    record Unlock(int lockType, int seqid, Stateid lockStateid, long offset, long length) implements NfsOpArg {}
    record Lookup(String name) implements NfsOpArg {}
    record LookupParent() implements NfsOpArg {}
    record NVerify(Fattr4 attrs) implements NfsOpArg {}
    record Open(int seqid, int shareAccess, int shareDeny, StateOwner owner, OpenHow how, OpenClaim claim) implements NfsOpArg {}
    record OpenDowngrade(Stateid openStateid, int seqid, int shareAccess, int shareDeny) implements NfsOpArg {}
    record PutFh(FileHandle object) implements NfsOpArg {}
    record PutPubFh() implements NfsOpArg {}
    record PutRootFh() implements NfsOpArg {}
    record Read(Stateid stateid, long offset, long count) implements NfsOpArg {}
    record ReadDir(long cookie, Verifier cookieVerifier, long dirCount, long maxCount, Bitmap4 attrRequest) implements NfsOpArg {}
    record ReadLink() implements NfsOpArg {}
    record Remove(String target) implements NfsOpArg {}
    record Rename(String oldName, String newName) implements NfsOpArg {}
    record RestoreFh() implements NfsOpArg {}
    record SaveFh() implements NfsOpArg {}
    record SecInfoName(String name) implements NfsOpArg {}
    record SetAttr(Stateid stateid, Fattr4 attrs) implements NfsOpArg {}
    record Verify(Fattr4 attrs) implements NfsOpArg {}
    record Write(Stateid stateid, long offset, int stable, byte[] data) implements NfsOpArg {}
    record BindConnToSession(SessionId sessionId, int dir, boolean useRdma) implements NfsOpArg {}
    record ExchangeId(ClientOwner clientOwner, int flags, StateProtect stateProtect, NfsImplId implId) implements NfsOpArg {}
    record CreateSession(long clientId, long sequence, int flags, ChannelAttrs foreChannel, ChannelAttrs backChannel,
                         int cbProgram) implements NfsOpArg {}
    record DestroySession(SessionId sessionId) implements NfsOpArg {}
    record FreeStateid(Stateid stateid) implements NfsOpArg {}
    record SecInfoNoName(int style) implements NfsOpArg {}
    record Sequence(SessionId sessionId, long sequenceId, int slotId, int highestSlotId, boolean cacheThis) implements NfsOpArg {}
    record TestStateid(List<Stateid> stateids) implements NfsOpArg {}
    record DestroyClientId(long clientId) implements NfsOpArg {}
    record ReclaimComplete(boolean oneFs) implements NfsOpArg {}
    /** An operation this library does not decode; nothing after it in the compound can be read. */
    record Illegal(int rawOpcode) implements NfsOpArg {}

    /** An openflag4: whether to create, and how. */
    record OpenHow(boolean isCreate, int createMode, Fattr4 createAttrs, Verifier createVerifier) {}

    /** An open_claim4: by name (0), by current filehandle (4), or one of the delegation claims. */
    record OpenClaim(int claimType, String name, Stateid delegateStateid) {}

    /** A locker4: a new lock owner through an open stateid, or an existing lock stateid. */
    record Locker(boolean newLockOwner, int openSeqid, Stateid openStateid, int lockSeqid, StateOwner lockOwner,
                  Stateid lockStateid) {}

    default int opcode() {
        return switch (this) {
            case Access a -> 3;
            case Close c -> 4;
            case Commit c -> 5;
            case Create c -> 6;
            case DelegReturn d -> 8;
            case GetAttr g -> 9;
            case GetFh g -> 10;
            case Link l -> 11;
            case Lock l -> 12;
            case LockTest l -> 13;
            case Unlock u -> 14;
            case Lookup l -> 15;
            case LookupParent l -> 16;
            case NVerify n -> 17;
            case Open o -> 18;
            case OpenDowngrade o -> 21;
            case PutFh p -> 22;
            case PutPubFh p -> 23;
            case PutRootFh p -> 24;
            case Read r -> 25;
            case ReadDir r -> 26;
            case ReadLink r -> 27;
            case Remove r -> 28;
            case Rename r -> 29;
            case RestoreFh r -> 31;
            case SaveFh s -> 32;
            case SecInfoName s -> 33;
            case SetAttr s -> 34;
            case Verify v -> 37;
            case Write w -> 38;
            case BindConnToSession b -> 41;
            case ExchangeId e -> 42;
            case CreateSession c -> 43;
            case DestroySession d -> 44;
            case FreeStateid f -> 45;
            case SecInfoNoName s -> 52;
            case Sequence s -> 53;
            case TestStateid t -> 55;
            case DestroyClientId d -> 57;
            case ReclaimComplete r -> 58;
            case Illegal i -> 10044;
        };
    }

    static NfsOpArg decode(Xdr x) throws XdrException {
        int op = x.getInt();
        return switch (op) {
            case 3 -> new Access(x.getInt());
            case 4 -> new Close(x.getInt(), Stateid.decode(x));
            case 5 -> new Commit(x.getLong(), x.getUInt());
            case 6 -> decodeCreate(x);
            case 8 -> new DelegReturn(Stateid.decode(x));
            case 9 -> new GetAttr(Bitmap4.decode(x));
            case 10 -> new GetFh();
            case 11 -> new Link(x.getString(MAX_NAME));
            case 12 -> new Lock(x.getInt(), x.getBool(), x.getLong(), x.getLong(), decodeLocker(x));
            case 13 -> new LockTest(x.getInt(), x.getLong(), x.getLong(), StateOwner.decode(x));
            case 14 -> new Unlock(x.getInt(), x.getInt(), Stateid.decode(x), x.getLong(), x.getLong());
            case 15 -> new Lookup(x.getString(MAX_NAME));
            case 16 -> new LookupParent();
            case 17 -> new NVerify(Fattr4.decode(x));
            case 18 -> new Open(x.getInt(), x.getInt(), x.getInt(), StateOwner.decode(x), decodeHow(x), decodeClaim(x));
            case 21 -> new OpenDowngrade(Stateid.decode(x), x.getInt(), x.getInt(), x.getInt());
            case 22 -> new PutFh(FileHandle.decode(x));
            case 23 -> new PutPubFh();
            case 24 -> new PutRootFh();
            case 25 -> new Read(Stateid.decode(x), x.getLong(), x.getUInt());
            case 26 -> new ReadDir(x.getLong(), Verifier.decode(x), x.getUInt(), x.getUInt(), Bitmap4.decode(x));
            case 27 -> new ReadLink();
            case 28 -> new Remove(x.getString(MAX_NAME));
            case 29 -> new Rename(x.getString(MAX_NAME), x.getString(MAX_NAME));
            case 31 -> new RestoreFh();
            case 32 -> new SaveFh();
            case 33 -> new SecInfoName(x.getString(MAX_NAME));
            case 34 -> new SetAttr(Stateid.decode(x), Fattr4.decode(x));
            case 37 -> new Verify(Fattr4.decode(x));
            case 38 -> new Write(Stateid.decode(x), x.getLong(), x.getInt(), x.getOpaque(x.remaining()));
            case 41 -> new BindConnToSession(SessionId.decode(x), x.getInt(), x.getBool());
            case 42 -> new ExchangeId(ClientOwner.decode(x), x.getInt(), StateProtect.decode(x),
                    x.getCount(1) == 1 ? NfsImplId.decode(x) : null);
            case 43 -> decodeCreateSession(x);
            case 44 -> new DestroySession(SessionId.decode(x));
            case 45 -> new FreeStateid(Stateid.decode(x));
            case 52 -> new SecInfoNoName(x.getInt());
            case 53 -> new Sequence(SessionId.decode(x), x.getUInt(), x.getInt(), x.getInt(), x.getBool());
            case 55 -> {
                int n = x.getCount(Integer.MAX_VALUE);
                List<Stateid> ids = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    ids.add(Stateid.decode(x));
                }
                yield new TestStateid(ids);
            }
            case 57 -> new DestroyClientId(x.getLong());
            case 58 -> new ReclaimComplete(x.getBool());
            default -> new Illegal(op);
        };
    }

    private static Create decodeCreate(Xdr x) throws XdrException {
        int type = x.getInt();
        String link = null;
        if (type == 5) {
            link = x.getString(MAX_NAME);
        } else if (type == 3 || type == 4) {
            x.getInt(); // the device numbers: this server makes no devices
            x.getInt();
        }
        return new Create(type, link, x.getString(MAX_NAME), Fattr4.decode(x));
    }

    private static OpenHow decodeHow(Xdr x) throws XdrException {
        if (x.getInt() == 0) {
            return new OpenHow(false, 0, null, null);
        }
        int mode = x.getInt();
        return switch (mode) {
            case 0, 1 -> new OpenHow(true, mode, Fattr4.decode(x), null);
            case 2 -> new OpenHow(true, mode, null, Verifier.decode(x));
            case 3 -> {
                Verifier v = Verifier.decode(x);
                yield new OpenHow(true, mode, Fattr4.decode(x), v);
            }
            default -> throw new XdrException("a createmode4 of " + mode);
        };
    }

    private static OpenClaim decodeClaim(Xdr x) throws XdrException {
        int type = x.getInt();
        return switch (type) {
            case 0, 3 -> new OpenClaim(type, x.getString(MAX_NAME), null);
            case 1 -> {
                x.getInt(); // the delegation type of a reclaim
                yield new OpenClaim(type, null, null);
            }
            case 2 -> {
                Stateid s = Stateid.decode(x);
                yield new OpenClaim(type, x.getString(MAX_NAME), s);
            }
            case 4, 6 -> new OpenClaim(type, null, null);
            case 5 -> new OpenClaim(type, null, Stateid.decode(x));
            default -> throw new XdrException("an open_claim_type4 of " + type);
        };
    }

    private static Locker decodeLocker(Xdr x) throws XdrException {
        if (x.getBool()) {
            return new Locker(true, x.getInt(), Stateid.decode(x), x.getInt(), StateOwner.decode(x), null);
        }
        Stateid lockStateid = Stateid.decode(x);
        return new Locker(false, 0, null, x.getInt(), null, lockStateid);
    }

    private static CreateSession decodeCreateSession(Xdr x) throws XdrException {
        CreateSession c = new CreateSession(x.getLong(), x.getUInt(), x.getInt(), ChannelAttrs.decode(x),
                ChannelAttrs.decode(x), x.getInt());
        int parms = x.getCount(16);
        for (int i = 0; i < parms; i++) {
            int flavor = x.getInt();
            if (flavor == 1) { // authsys_parms
                x.getInt();
                x.getString(255);
                x.getInt();
                x.getInt();
                int gids = x.getCount(16);
                for (int g = 0; g < gids; g++) {
                    x.getInt();
                }
            } else if (flavor == 6) { // gss_cb_handles4
                x.getInt();
                x.getOpaque(1024);
                x.getOpaque(1024);
            }
        }
        return c;
    }

    /** Writes the operation: its number, then its arguments. */
    default void encode(Xdr x) {
        x.putInt(opcode());
        switch (this) {
            case Sequence s -> {
                s.sessionId().encode(x);
                x.putInt((int) s.sequenceId()).putInt(s.slotId()).putInt(s.highestSlotId()).putBool(s.cacheThis());
            }
            case PutFh p -> p.object().encode(x);
            case Lookup l -> x.putString(l.name());
            case Remove r -> x.putString(r.target());
            case Rename r -> x.putString(r.oldName()).putString(r.newName());
            case GetAttr g -> g.attrRequest().encode(x);
            case SetAttr s -> {
                s.stateid().encode(x);
                s.attrs().encode(x);
            }
            case Create c -> {
                x.putInt(c.objType());
                if (c.objType() == 5) {
                    x.putString(c.linkData());
                }
                x.putString(c.name());
                c.attrs().encode(x);
            }
            case ReadDir r -> {
                x.putLong(r.cookie());
                r.cookieVerifier().encode(x);
                x.putInt((int) r.dirCount()).putInt((int) r.maxCount());
                r.attrRequest().encode(x);
            }
            case Open o -> {
                x.putInt(o.seqid()).putInt(o.shareAccess()).putInt(o.shareDeny());
                o.owner().encode(x);
                x.putInt(o.how().isCreate() ? 1 : 0);
                if (o.how().isCreate()) {
                    x.putInt(o.how().createMode()); // exclusive modes carry a verifier; all but mode 2 carry attributes
                    if (o.how().createMode() >= 2) {
                        o.how().createVerifier().encode(x);
                    }
                    if (o.how().createMode() != 2) {
                        o.how().createAttrs().encode(x);
                    }
                }
                x.putInt(o.claim().claimType());
                if (o.claim().claimType() == 0) {
                    x.putString(o.claim().name());
                }
            }
            case Close c -> {
                x.putInt(c.seqid());
                c.openStateid().encode(x);
            }
            case Read r -> {
                r.stateid().encode(x);
                x.putLong(r.offset()).putInt((int) r.count());
            }
            case Write w -> {
                w.stateid().encode(x);
                x.putLong(w.offset()).putInt(w.stable()).putOpaque(w.data());
            }
            case Commit c -> x.putLong(c.offset()).putInt((int) c.count());
            case ExchangeId e -> {
                e.clientOwner().encode(x);
                x.putInt(e.flags());
                e.stateProtect().encode(x);
                x.putInt(e.implId() == null ? 0 : 1);
                if (e.implId() != null) {
                    e.implId().encode(x);
                }
            }
            case CreateSession c -> {
                x.putLong(c.clientId()).putInt((int) c.sequence()).putInt(c.flags());
                c.foreChannel().encode(x);
                c.backChannel().encode(x);
                x.putInt(c.cbProgram()).putInt(1).putInt(0); // one callback security parameter: AUTH_NONE
            }
            case DestroySession d -> d.sessionId().encode(x);
            case DestroyClientId d -> x.putLong(d.clientId());
            case ReclaimComplete r -> x.putBool(r.oneFs());
            case PutRootFh _, GetFh _, SaveFh _, RestoreFh _, LookupParent _ -> {
            }
            default -> throw new IllegalStateException(Nfs4Const.opName(opcode()) + " is not sent by this library");
        }
    }
}
