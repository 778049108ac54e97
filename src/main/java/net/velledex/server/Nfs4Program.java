/*
 * Serves the version-4 RPC program by decoding each COMPOUND and running its operations in order.
 * dispatch checks the procedure, the minor version and the operation count. run then either
 * executes a single session-exempt operation or claims the SEQUENCE slot, runs the rest and hands
 * the encoded reply to the session for replay. executeInto sends each operation through execute,
 * turns exceptions into per-operation error results and stops at the first non-zero status. One
 * CompoundContext per compound holds the current and saved filehandles, the current stateid and
 * the bound session, so lookups, opens and locks supply what later operations use.
 */
package net.velledex.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.ChangeInfo;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.Nfs4Const;
import net.velledex.proto.Nfs4Errors;
import net.velledex.proto.Nfs4Name;
import net.velledex.proto.SessionId;
import net.velledex.proto.StateOwner;
import net.velledex.proto.StateProtect;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.proto.op.Compound;
import net.velledex.proto.op.DirEntry;
import net.velledex.proto.op.LockDenied;
import net.velledex.proto.op.NfsOpArg;
import net.velledex.proto.op.NfsOpRes;
import net.velledex.proto.op.NfsOps;
import net.velledex.proto.op.OpenDelegation;
import net.velledex.proto.op.SecInfo;
import net.velledex.proto.op.ServerOwner;
import net.velledex.rpc.RpcException;
import net.velledex.rpc.RpcProgram;
import net.velledex.rpc.RpcRequest;
import net.velledex.rpc.auth.RpcPrincipal;
import net.velledex.rpc.auth.ServerAuth;
import net.velledex.rpc.gss.GssService;
import net.velledex.server.vfs.NfsAttributeUpdate;
import net.velledex.server.vfs.NfsFile;
import net.velledex.server.vfs.NfsFileAttributes;
import net.velledex.server.vfs.NfsFileSystem;
import net.velledex.server.vfs.NfsFileType;
import net.velledex.server.vfs.NfsTryAgainException;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The NFSv4 RPC program handler: decodes COMPOUND calls and runs their operations.
 */
final class Nfs4Program implements RpcProgram {

    /**
     * Supplies the limits used here: operations per compound, request, response and cached-reply
     * sizes, slot count, lease seconds, the READDIR entry cap, the minimum GSS service, the server
     * scope and the implementation id.
     */
    private final Nfs4ServerConfig config;
    /**
     * Shared by EXCHANGE_ID, CREATE_SESSION, the DESTROY operations and the SEQUENCE lookup in
     * run(), so clients and sessions made by one compound are seen by the next.
     */
    private final ClientRegistry registry;
    /**
     * Returned unchanged in every EXCHANGE_ID reply.
     */
    private final ServerOwner serverOwner;
    /**
     * Returned by both WRITE and COMMIT, so a client sees the same verifier from each for as long
     * as this instance serves it.
     */
    private final Verifier writeVerifier;

    Nfs4Program(Nfs4ServerConfig config, ClientRegistry registry, ServerOwner serverOwner, Verifier writeVerifier) {
        this.config = config;
        this.registry = registry;
        this.serverOwner = serverOwner;
        this.writeVerifier = writeVerifier;
    }

    @Override
    public int program() {
        // Together with lowVersion and highVersion, which are both 4, this describes the single
        // program version this handler declares.
        return 100003;
    }

    @Override
    public int lowVersion() {
        return 4;
    }

    @Override
    public int highVersion() {
        return 4;
    }

    @Override
    public void dispatch(RpcRequest request, Xdr reply) throws IOException {
        // Any procedure but 1 is refused with an RPC accept status of 3, not with a COMPOUND
        // reply.
        if (request.procedure() != 1) {
            throw new RpcException.Accept(3,
                    "NFSv4 has only procedure 1 (COMPOUND), not " + request.procedure());
        }
        Compound.Args args;
        try {
            args = Compound.Args.decode(request.args());
        } catch (XdrException e) {
            throw e;
        }

        if (args.minorVersion() != 1) {
            // Only minor version 1 is served.
            NfsLog.debug("refusing minor version %d from %s", args.minorVersion(), request.peer());
            // The refusal is a whole-compound reply built by Compound.Res.failed from the status
            // and the client's tag alone.
            Compound.Res.failed(10021, args.tag()).encode(reply);
            return;
        }
        // The count is checked before anything runs, so an oversized compound executes none of its
        // operations, not even SEQUENCE.
        if (args.operations().size() > config.maxOperationsPerCompound()) {
            Compound.Res.failed(10070, args.tag()).encode(reply);
            return;
        }

        run(request, args, reply);
    }

    // ---- the dispatch proper ----

    private void run(RpcRequest request, Compound.Args args, Xdr reply) throws IOException {
        // One context per compound: the filehandles and stateid it holds last only for this call.
        CompoundContext ctx = new CompoundContext(request.principal(), request.connection(), config, registry,
                args.tag());
        List<NfsOpArg> ops = args.operations();

        // An empty compound succeeds with status 0 and no results, and needs no session.
        if (ops.isEmpty()) {
            new Compound.Res(0, args.tag(), List.of()).encode(reply);
            return;
        }

        NfsOpArg first = ops.get(0);
        // Without a leading SEQUENCE only the five exempt operations are served; anything else
        // fails the whole compound with status 10071.
        if (!(first instanceof NfsOpArg.Sequence seq)) {
            if (isSessionExempt(first)) {
                // Outside a session, these operations must stand alone in the compound.
                if (ops.size() > 1) {
                    // Example: EXCHANGE_ID followed by CREATE_SESSION with no SEQUENCE gets one
                    // result, for EXCHANGE_ID, with status 10081, and neither operation runs.
                    encode(reply, new Compound.Res(10081, args.tag(),
                            List.of(errorResult(first.opcode(), 10081))));
                    return;
                }
                encode(reply, executeAll(ctx, ops, args.tag()));
                return;
            }
            Compound.Res.failed(10071, args.tag()).encode(reply);
            return;
        }

        ServerSession session;
        try {
            // sessionFor is given the caller's principal along with the id; its failure status is
            // reported both as the compound status and in a lone SEQUENCE result.
            session = registry.sessionFor(seq.sessionId(), request.principal());
        } catch (NfsStatusException e) {
            encode(reply, new Compound.Res(e.status(), args.tag(),
                    List.of(new NfsOpRes.Sequence(e.status(), null, 0L, 0, 0, 0, 0))));
            return;
        }
        // begin answers with one of three outcomes: Replay with stored bytes, Failed with a
        // status, or Proceed with the slot to fill.
        ServerSession.SlotResult slotResult = session.begin(seq.slotId(), seq.sequenceId(), seq.cacheThis(),
                ClientRecord.identityOf(request.principal()));
        if (slotResult instanceof ServerSession.SlotResult.Replay replay) {
            // The stored bytes are copied out verbatim, so a retransmission gets the earlier reply
            // and no operation runs again.
            reply.putRaw(replay.reply(), 0, replay.reply().length);
            return;
        }
        if (slotResult instanceof ServerSession.SlotResult.Failed failed) {
            encode(reply, new Compound.Res(failed.status(), args.tag(),
                    List.of(new NfsOpRes.Sequence(failed.status(), null, 0L, 0, 0, 0, 0))));
            return;
        }
        // Replay and Failed have both returned, so Proceed is the only outcome left.
        ServerSession.SlotResult.Proceed proceed = (ServerSession.SlotResult.Proceed) slotResult;

        // A failure from here on must release the slot.
        ctx.bind(session);
        // Set only after complete() has run; any exception before that, including one from
        // encoding, leaves it false so the finally block abandons the slot.
        boolean completed = false;
        try {
            List<NfsOpRes> results = new ArrayList<>(ops.size());
            // The SEQUENCE result goes first with status 0, echoing the slot and the sequence id
            // that begin accepted; session.highestSlotId() fills two slot-limit positions.
            results.add(new NfsOpRes.Sequence(0, session.id(), proceed.sequenceId(), seq.slotId(),
                    session.highestSlotId(), session.highestSlotId(), 0));

            // The operations after SEQUENCE run here; the compound status is that of the last one
            // run, 0 if all succeeded.
            int status = executeInto(ctx, ops.subList(1, ops.size()), results);
            Compound.Res res = new Compound.Res(status, args.tag(), results);
            // Encoded into its own buffer first so the same bytes can both go to the client and be
            // handed to complete() for later replay.
            Xdr encoded = new Xdr(512);
            res.encode(encoded);
            byte[] bytes = encoded.toByteArray();

            reply.putRaw(bytes, 0, bytes.length);
            // complete() gets the cacheThis flag and the configured maximum cached size, which
            // decide what a later Replay returns.
            session.complete(proceed.slot(), bytes, seq.cacheThis(), config.maxCachedResponseSize());
            completed = true;
        } finally {
            if (!completed) {
                session.abandon(proceed.slot());
            }
        }
    }

    /** Operations that may be sent without a leading SEQUENCE. */
    private static boolean isSessionExempt(NfsOpArg op) {
        return op instanceof NfsOpArg.ExchangeId
                || op instanceof NfsOpArg.CreateSession
                || op instanceof NfsOpArg.DestroySession
                || op instanceof NfsOpArg.DestroyClientId
                || op instanceof NfsOpArg.BindConnToSession;
    }

    /**
     * The same encode-then-copy steps run() uses, without keeping the bytes for a session.
     */
    private static void encode(Xdr reply, Compound.Res res) {
        Xdr encoded = new Xdr(512);
        res.encode(encoded);
        byte[] bytes = encoded.toByteArray();
        reply.putRaw(bytes, 0, bytes.length);
    }

    /** Runs without a session, which the exempt ops and nothing else are. */
    private Compound.Res executeAll(CompoundContext ctx, List<NfsOpArg> ops, String tag) {
        // Used only for a compound whose single operation is session-exempt, so no session is
        // bound to ctx while it runs.
        List<NfsOpRes> results = new ArrayList<>(ops.size());
        int status = executeInto(ctx, ops, results);
        return new Compound.Res(status, tag, results);
    }

    /**
     * Stops at the first failure.
     * Returns the compound's status, which is the status of the last operation it ran.
     */
    private int executeInto(CompoundContext ctx, List<NfsOpArg> ops, List<NfsOpRes> results) {
        int status = 0;
        // Worked out once per compound, since the caller's principal does not change between
        // operations.
        boolean belowFiles = belowFileService(ctx.principal());
        for (int i = 0; i < ops.size(); i++) {
            NfsOpArg op = ops.get(i);
            NfsOpRes result;
            try {
                if (belowFiles) {
                    // A caller below the required security service may only do what it needs to negotiate security.
                    requireNoFile(ctx, op, i + 1 < ops.size() ? ops.get(i + 1) : null);
                }
                result = execute(ctx, op);
            } catch (StateManager.LockDeniedException e) {
                // LOCK speaks denial as a status, not an exception: the error body carries the locker that
                // holds the lock, which is what the client needs to tell what it must wait for.
                result = deniedResult(op, e);
            } catch (NfsStatusException e) {
                NfsLog.trace("%s -> %s: %s", Nfs4Const.opName(op.opcode()), Nfs4Errors.name(e.status()), e.getMessage());
                // The exception carries its own status; its message is only traced.
                result = errorResult(op.opcode(), e.status());
            } catch (IOException e) {
                // Other I/O failures are mapped to a status by NfsStatusException.statusOf, so a
                // filesystem error fails the operation, not the RPC.
                int mapped = NfsStatusException.statusOf(e);
                NfsLog.debug("%s failed: %s", Nfs4Const.opName(op.opcode()), e.toString());
                result = errorResult(op.opcode(), mapped);
            } catch (RuntimeException e) {
                NfsLog.error(e, "unhandled failure in %s", Nfs4Const.opName(op.opcode()));
                // Anything unexpected is logged with the exception and answered with status 10006
                // for that operation; later operations do not run.
                result = errorResult(op.opcode(), 10006);
            }
            // The failing operation's result is still appended, so the results always end with the
            // operation that set the compound status.
            results.add(result);
            status = result.status();
            // A non-zero status returned rather than thrown, such as a second RECLAIM_COMPLETE or
            // a LOCKT conflict, stops the loop the same way.
            if (status != 0) {
                break;
            }
        }
        return status;
    }

    /** The lease_time attribute alone. */
    private static final Bitmap4 LEASE_QUESTION = Bitmap4.of(10);

    /**
     * Whether the caller authenticated below the GSS service the exports require. No requirement means nobody is
     * below it.
     */
    private boolean belowFileService(RpcPrincipal caller) {
        // Example: when a service other than NONE is required, any flavor other than 6 is below
        // it, and so is a GSS caller whose service fromWire does not recognise.
        GssService wanted = config.minimumFileService();
        if (wanted == GssService.NONE) {
            return false;
        }
        if (caller.flavor() != 6) {
            return true;
        }
        GssService offered = GssService.fromWire(caller.gssService());
        // Services compare by their declaration order in GssService; an equal service is not
        // below.
        return offered == null || offered.ordinal() < wanted.ordinal();
    }

    /**
     * Whether a filehandle-setting operation may run for a caller below the required service, judged by the
     * operation that follows it: a lookup, an open or a SECINFO may follow, and after the root also a GETATTR
     * asking for lease_time alone.
     */
    private static boolean mayFollowAPut(NfsOpArg next, boolean root) {
        // A null next means the put is the last operation, which is allowed.
        boolean mayLookUp = next == null || next instanceof NfsOpArg.Lookup || next instanceof NfsOpArg.LookupParent
                || next instanceof NfsOpArg.Open
                || next instanceof NfsOpArg.SecInfoName || next instanceof NfsOpArg.SecInfoNoName;
        return mayLookUp
                || (root && next instanceof NfsOpArg.GetAttr getattr && getattr.attrRequest().isSubsetOf(LEASE_QUESTION));
    }

    private void requireNoFile(CompoundContext ctx, NfsOpArg op, NfsOpArg next) throws IOException {
        // The session and client operations, RECLAIM_COMPLETE and SECINFO always pass; a
        // filehandle put passes according to the next operation, and GETATTR only on the root for
        // lease_time.
        boolean allowed = switch (op) {
            case NfsOpArg.ExchangeId e -> true;
            case NfsOpArg.CreateSession c -> true;
            case NfsOpArg.DestroySession d -> true;
            case NfsOpArg.DestroyClientId d -> true;
            case NfsOpArg.BindConnToSession b -> true;
            case NfsOpArg.ReclaimComplete r -> true;
            case NfsOpArg.SecInfoName s -> true;
            case NfsOpArg.SecInfoNoName s -> true;
            case NfsOpArg.PutRootFh p -> mayFollowAPut(next, true);
            case NfsOpArg.PutPubFh p -> mayFollowAPut(next, true);
            case NfsOpArg.PutFh p -> mayFollowAPut(next, false);
            case NfsOpArg.RestoreFh r -> mayFollowAPut(next, false);
            // hasCurrent is checked before currentFile() is called, so a GETATTR with no current
            // filehandle is simply refused here.
            case NfsOpArg.GetAttr g -> ctx.hasCurrent() && ctx.currentFile().isRoot()
                    && g.attrRequest().isSubsetOf(LEASE_QUESTION);
            default -> false;
        };
        if (!allowed) {
            // The refusal uses status 10016 and puts the required service's label in the message;
            // executeInto then stops the compound.
            throw new NfsStatusException(10016, "files here need at least " + config.minimumFileService().label());
        }
    }

    private static NfsOpRes deniedResult(NfsOpArg op, StateManager.LockDeniedException e) {
        // Opcode 12 gets a LOCK result and 13 a LOCKT result, each carrying the holder taken from
        // the exception.
        return switch (op.opcode()) {
            case 12 -> new NfsOpRes.Lock(10010, null, e.denied());
            case 13 -> new NfsOpRes.LockTest(10010, e.denied());
            // Other operations report the denial without a body.
            default -> errorResult(op.opcode(), 10010);
        };
    }

    /**
     * Builds the result recorded when an operation fails; each opcode but 34 gets a bare status
     * result.
     */
    private static NfsOpRes errorResult(int opcode, int status) {
        // SETATTR's result carries a bitmap even on failure.
        return opcode == 34 ? new NfsOpRes.SetAttr(status, Bitmap4.EMPTY)
                : new NfsOpRes.Status(opcode, status);
    }

    // ---- the operations ----

    private NfsOpRes execute(CompoundContext ctx, NfsOpArg op) throws IOException {
        // Each NfsOpArg variant maps to one handler; the small operations are answered inline with
        // NfsOpRes.Status.ok and their own opcode.
        return switch (op) {
            // run() consumes the leading SEQUENCE before this switch, so reaching it here means
            // SEQUENCE appeared later in the compound.
            case NfsOpArg.Sequence s -> throw new NfsStatusException(
                    10064, "SEQUENCE may only be the first operation");

            case NfsOpArg.PutRootFh p   -> putRootFh(ctx);
            // putRootFh's own result is dropped so the answer carries opcode 23 rather than
            // putRootFh's 24.
            case NfsOpArg.PutPubFh p    -> { putRootFh(ctx); yield NfsOpRes.Status.ok(23); } // the public fh and the root fh are the same thing here
            case NfsOpArg.PutFh p       -> putFh(ctx, p);
            case NfsOpArg.GetFh g       -> new NfsOpRes.GetFh(0, ctx.currentHandle());
            // SAVEFH and RESTOREFH copy between the current and saved filehandles held in the
            // context; RENAME and LINK read the saved one.
            case NfsOpArg.SaveFh s      -> { ctx.save(); yield NfsOpRes.Status.ok(32); }
            case NfsOpArg.RestoreFh r   -> { ctx.restore(); yield NfsOpRes.Status.ok(31); }

            case NfsOpArg.Lookup l      -> lookup(ctx, l);
            case NfsOpArg.LookupParent p -> lookupParent(ctx);

            case NfsOpArg.GetAttr g     -> getAttr(ctx, g);
            case NfsOpArg.SetAttr s     -> setAttr(ctx, s);
            case NfsOpArg.Access a      -> access(ctx, a);
            case NfsOpArg.Verify v      -> verify(ctx, v, false);
            case NfsOpArg.NVerify v     -> verify(ctx, v, true);

            case NfsOpArg.Create c      -> create(ctx, c);
            case NfsOpArg.Remove r      -> remove(ctx, r);
            case NfsOpArg.Rename r      -> rename(ctx, r);
            case NfsOpArg.Link l        -> link(ctx, l);
            case NfsOpArg.ReadLink r    -> readLink(ctx);
            case NfsOpArg.ReadDir r     -> readDir(ctx, r);

            case NfsOpArg.Open o        -> open(ctx, o);
            case NfsOpArg.Close c       -> close(ctx, c);
            case NfsOpArg.OpenDowngrade d -> openDowngrade(ctx, d);
            case NfsOpArg.Read r        -> read(ctx, r);
            case NfsOpArg.Write w       -> write(ctx, w);
            case NfsOpArg.Commit c      -> commit(ctx, c);
            case NfsOpArg.Lock l        -> lock(ctx, l);
            case NfsOpArg.LockTest l    -> lockTest(ctx, l);
            case NfsOpArg.Unlock u      -> unlock(ctx, u);
            case NfsOpArg.FreeStateid f -> {
                // The stateid is resolved through the context first; free returns the open state
                // it released, or null, and only a released open has its file's opens reported
                // again.
                StateManager.OpenState freed = ctx.state().free(ctx.resolveStateid(f.stateid()));
                if (freed != null) {
                    reportOpens(ctx, freed.file);
                }
                yield NfsOpRes.Status.ok(45);
            }
            case NfsOpArg.TestStateid t -> testStateid(ctx, t);

            case NfsOpArg.ExchangeId e  -> exchangeId(ctx, e);

            case NfsOpArg.CreateSession c -> createSession(ctx, c);
            case NfsOpArg.DestroySession d -> {
                // The registry is given the caller's principal along with the id, as
                // DESTROY_CLIENTID does below.
                registry.destroySession(d.sessionId(), ctx.principal());
                yield NfsOpRes.Status.ok(44);
            }
            case NfsOpArg.DestroyClientId d -> {
                registry.destroyClient(d.clientId(), ctx.principal());
                yield NfsOpRes.Status.ok(57);
            }
            case NfsOpArg.BindConnToSession b -> bindConnToSession(ctx, b);
            case NfsOpArg.ReclaimComplete r -> reclaimComplete(ctx, r);
            case NfsOpArg.SecInfoName s -> secInfo(ctx, s);
            case NfsOpArg.SecInfoNoName s -> secInfoNoName(ctx, s);

            // Delegations are never granted, so there is nothing for DELEGRETURN to find.
            case NfsOpArg.DelegReturn d -> new NfsOpRes.Status(8, 10025);

            // An operation this implementation does not provide or does not know.
            case NfsOpArg.Illegal i -> unimplemented(i.rawOpcode());
        };
    }

    /** Answers with the raw opcode when the status is NOTSUPP, and as OP_ILLEGAL otherwise. */
    private static NfsOpRes unimplemented(int rawOpcode) {
        // Example: if notSupportedStatus gives 10004 for a raw opcode of 99, the result is opcode
        // 99 with 10004; any other status is reported under opcode 10044.
        int status = NfsOps.notSupportedStatus(rawOpcode);
        int resultCode = status == 10004 ? rawOpcode : 10044;
        return new NfsOpRes.Status(resultCode, status);
    }

    private NfsOpRes putRootFh(CompoundContext ctx) throws IOException {
        NfsFileSystem fs = ctx.filesystem();
        // The root becomes current with no client handle passed, unlike putFh, which supplies the
        // one the client sent.
        ctx.setCurrent(fs.root());
        return NfsOpRes.Status.ok(24);
    }

    private NfsOpRes putFh(CompoundContext ctx, NfsOpArg.PutFh arg) throws IOException {
        // resolve maps the wire handle to a file; the file and the client's handle are then both
        // stored as current.
        NfsFile file = ctx.resolve(arg.object());
        ctx.setCurrent(file, arg.object());
        return NfsOpRes.Status.ok(22);
    }

    private NfsOpRes lookup(CompoundContext ctx, NfsOpArg.Lookup arg) throws IOException {
        // The name is validated before any lookup, so a bad component fails with 10041 whatever
        // the directory holds.
        checkName(arg.name());
        NfsFile dir = ctx.currentFile();
        ctx.requireDirectory(dir);
        // If the lookup throws, setCurrent never runs and the current filehandle stays as it was.
        ctx.setCurrent(ctx.filesystem().lookup(dir, arg.name()));
        return NfsOpRes.Status.ok(15);
    }

    private NfsOpRes lookupParent(CompoundContext ctx) throws IOException {
        NfsFile dir = ctx.currentFile();
        ctx.requireDirectory(dir);
        NfsFile parent = ctx.filesystem().parent(dir);
        if (parent == null) { // root of the export: ../ is outside what we serve
            throw new NfsStatusException(2, "the export root has no parent visible to this client");
        }
        ctx.setCurrent(parent);
        return NfsOpRes.Status.ok(16);
    }

    private NfsOpRes create(CompoundContext ctx, NfsOpArg.Create arg) throws IOException {
        checkName(arg.name());
        // Checked in the order name, writability, directory, so a failure reports the first unmet
        // condition.
        ctx.requireWritable();
        NfsFile dir = ctx.currentFile();
        ctx.requireDirectory(dir);
        NfsFileType type = NfsFileType.fromWire(arg.objType());
        // fromWire returns null for a type it does not know, which is refused like REGULAR with
        // status 10007.
        if (type == null || type == NfsFileType.REGULAR) {
            // Regular files come through OPEN; CREATE makes what OPEN cannot.
            throw new NfsStatusException(10007, "CREATE cannot make a " + Nfs4Const.typeName(arg.objType()));
        }
        // The directory's change id is read just before and just after the create, so the reply's
        // change_info brackets it.
        long before = ctx.attributesOf(dir).changeId();
        NfsAttributeUpdate initial = AttributeCodec.decode(arg.attrs());
        NfsFile created = ctx.filesystem().create(dir, arg.name(), type, initial, arg.linkData());
        long after = ctx.attributesOf(dir).changeId();
        ctx.setCurrent(created);
        // The mask of the attributes the client sent is echoed back as the set of attributes set.
        return new NfsOpRes.Create(0, new ChangeInfo(true, before, after), arg.attrs().mask());
    }

    private NfsOpRes remove(CompoundContext ctx, NfsOpArg.Remove arg) throws IOException {
        checkName(arg.target());
        ctx.requireWritable();
        NfsFile dir = ctx.currentFile();
        ctx.requireDirectory(dir);
        long before = ctx.attributesOf(dir).changeId();
        NfsFile victim = ctx.filesystem().lookup(dir, arg.target()); // So its id can leave the handle table with the thing it named.
        ctx.filesystem().remove(dir, arg.target());
        // Forgotten only after remove returns; if remove throws, the handle stays in the table.
        ctx.forgetHandle(victim.id());
        long after = ctx.attributesOf(dir).changeId();
        return new NfsOpRes.Remove(0, new ChangeInfo(true, before, after));
    }

    private NfsOpRes rename(CompoundContext ctx, NfsOpArg.Rename arg) throws IOException {
        checkName(arg.oldName());
        checkName(arg.newName());
        ctx.requireWritable();
        // The source directory comes from the saved filehandle and the target from the current
        // one, so the client must SAVEFH the source first.
        NfsFile sourceDir = ctx.savedFile();
        NfsFile targetDir = ctx.currentFile();
        ctx.requireDirectory(sourceDir);
        ctx.requireDirectory(targetDir);
        long sourceBefore = ctx.attributesOf(sourceDir).changeId();
        long targetBefore = ctx.attributesOf(targetDir).changeId();
        // Looked up before the rename because afterwards the old name no longer resolves.
        NfsFile moved = ctx.filesystem().lookup(sourceDir, arg.oldName());
        ctx.filesystem().rename(sourceDir, arg.oldName(), targetDir, arg.newName());
        // When the filesystem does not keep file ids across a rename, the moved file's handle is
        // dropped from the table.
        if (!ctx.filesystem().idsSurviveRename()) {
            ctx.forgetHandle(moved.id());
        }
        long sourceAfter = ctx.attributesOf(sourceDir).changeId();
        long targetAfter = ctx.attributesOf(targetDir).changeId();
        return new NfsOpRes.Rename(0,
                new ChangeInfo(true, sourceBefore, sourceAfter),
                new ChangeInfo(true, targetBefore, targetAfter));
    }

    private NfsOpRes link(CompoundContext ctx, NfsOpArg.Link arg) throws IOException {
        checkName(arg.newName());
        ctx.requireWritable();
        // The saved filehandle is the existing file to link to and the current one is the
        // directory that gets the new name.
        NfsFile target = ctx.savedFile();
        NfsFile dir = ctx.currentFile();
        ctx.requireDirectory(dir);
        long before = ctx.attributesOf(dir).changeId();
        ctx.filesystem().link(target, dir, arg.newName());
        long after = ctx.attributesOf(dir).changeId();
        return new NfsOpRes.Link(0, new ChangeInfo(true, before, after));
    }

    private NfsOpRes readLink(CompoundContext ctx) throws IOException {
        NfsFile file = ctx.currentFile();
        // Only the type is checked; the filesystem's readLink is called only for a symbolic link.
        if (ctx.attributesOf(file).type() != NfsFileType.SYMLINK) {
            throw new NfsStatusException(22, file.path() + " is not a symbolic link");
        }
        return new NfsOpRes.ReadLink(0, ctx.filesystem().readLink(file));
    }

    private NfsOpRes readDir(CompoundContext ctx, NfsOpArg.ReadDir arg) throws IOException {
        NfsFile dir = ctx.currentFile();
        ctx.requireDirectory(dir);
        NfsFileSystem fs = ctx.filesystem();

        // 0 starts the listing; negative cookies and 1 and 2 are never issued.
        long cookie = arg.cookie();
        // Example: cookie 0 lists from the start; 1, 2 or any value with the top bit set is
        // refused with 10003, since cookieOf never returns less than 3.
        if (cookie != 0L && (cookie < 0L || cookie <= 2L)) {
            throw new NfsStatusException(10003,
                    "cookie " + Long.toUnsignedString(cookie) + " is not one this server issues");
        }

        // The listing is read and sorted again on every call and cookies come from names, so
        // nothing is kept between READDIR calls.
        NfsFile[] children = fs.list(dir).toArray(new NfsFile[0]);
        // toListingOrder sorts children in place, so children[i] and cookies[i] describe the same
        // entry afterwards.
        long[] cookies = toListingOrder(children, NfsFile::name, Nfs4Program::cookieOf);
        // The first entry whose cookie lies past the one the client resumes from.
        int start = 0;
        int end = children.length;
        // Binary search for the first cookie greater than the client's. Example: cookies 10, 20,
        // 30 with client cookie 20 give start 2; cookie 25, for an entry since removed, also gives
        // 2; cookie 0 gives 0.
        while (start < end) {
            int middle = (start + end) >>> 1;
            if (cookies[middle] > cookie) {
                end = middle;
            } else {
                start = middle + 1;
            }
        }

        // A maxcount of 0 means the configured response size, and a larger one is capped to it.
        // Example: maxcount 8192 with a limit of 65536 gives a budget of 8192.
        long budget = Math.min(arg.maxCount() == 0L ? config.maxResponseSize() : arg.maxCount(), config.maxResponseSize());
        long used = 512L; // an allowance for the enclosing result
        List<DirEntry> entries = new ArrayList<>();
        int index = start;
        // Stops at the last child, at the configured entry cap, or when the budget runs out; the
        // first entry is taken whatever its size, so while the cap allows one, each call moves
        // forward.
        while (index < children.length && entries.size() < config.readDirMaxEntries()) {
            DirEntry entry = buildEntry(ctx, children[index], arg.attrRequest(), cookies[index]);
            long size = estimateEntrySize(entry);
            if (used + size > budget && !entries.isEmpty()) {
                break; // the next READDIR picks up where this one left off, off the last cookie returned
            }
            entries.add(entry);
            used += size;
            index++;
        }

        if (entries.isEmpty() && index < children.length) {
            // A budget too small for a single entry; EOF here would read as "the directory ends" and end a
            // listing that has not started.
            throw new NfsStatusException(10005, "maxcount of " + budget + " is too small for a single directory entry");
        }
        // eof is true only when the last child was included in this reply.
        boolean eof = index >= children.length;
        return new NfsOpRes.ReadDir(0, Verifier.ZERO, entries, eof);
    }

    /**
     * The cookie for a name, the same on every call: FNV-1a over the UTF-8 bytes, mixed, then placed above the
     * cookies 0 to 2 that are never issued.
     */
    static long cookieOf(String name) {
        // Starts from the FNV-1a offset basis; each byte is XORed in and then multiplied by the
        // FNV prime.
        long h = 0xcbf29ce484222325L;
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            h ^= b & 0xff;
            h *= 0x100000001b3L;
        }
        // Three shift-XOR steps and two multiplications spread the bits before the top two bits
        // are dropped below.
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        // Keeps the value positive and above the reserved cookies.
        return (h >>> 2) + 2 + 1;
    }

    /**
     * Sorts the entries in place into cookie order and returns each entry's cookie, strictly increasing.
     */
    static <E> long[] toListingOrder(E[] entries, Function<E, String> nameOf, ToLongFunction<String> number) {
        // A local record pairs each entry with its number and name so the sort does not call the
        // functions again.
        record Numbered<T>(long number, String name, T entry) { }
        List<Numbered<E>> numbered = new ArrayList<>(entries.length);
        for (E entry : entries) {
            String name = nameOf.apply(entry);
            numbered.add(new Numbered<>(number.applyAsLong(name), name, entry));
        }
        // Ties on the number are settled by name.
        numbered.sort(Comparator.comparingLong(Numbered<E>::number).thenComparing(Numbered::name));

        long[] cookies = new long[entries.length];
        long previous = 2L; // Colliding numbers are pushed up so that cookies stay distinct.
        for (int i = 0; i < cookies.length; i++) {
            Numbered<E> next = numbered.get(i);
            entries[i] = next.entry();
            // Example: numbers 5, 5 and 9 give cookies 5, 6 and 9; numbers 5, 5 and 6 give 5, 6
            // and 7. The result is never below 3, since previous starts at 2.
            previous = Math.max(next.number(), previous + 1);
            cookies[i] = previous;
        }
        return cookies;
    }

    private DirEntry buildEntry(CompoundContext ctx, NfsFile child, Bitmap4 requested, long cookie)
            throws NfsStatusException {
        // A failure to read one child's attributes is reported in that entry's rdattr_error rather than failing
        // the listing.
        Fattr4 attrs;
        try {
            NfsFileAttributes childAttrs = ctx.filesystem().attributes(child);
            FileHandle handle = ctx.handleFor(child);
            // The entry is encoded from the child's attributes, its handle from the context, the
            // lease time and the fsid, as GETATTR does for the current file.
            attrs = AttributeCodec.encode(requested, new AttributeCodec.Context(childAttrs, handle, ctx.filesystem(),
                    AttributeCodec.lazySpace(ctx.filesystem(), child), config.leaseSeconds(), ctx.fsid(), 0));
        } catch (NfsTryAgainException e) {
            // A retryable failure fails the whole READDIR.
            throw NfsStatusException.from(e, "listing " + child.path());
        } catch (IOException e) {
            // The entry still carries its name and cookie; only its attributes are replaced by the
            // error that fromException maps.
            attrs = AttributeCodec.rdattrError(requested, Nfs4Errors.fromException(e));
        }
        return new DirEntry(cookie, child.name(), attrs);
    }

    /** The encoded size of the entry, plus four bytes. */
    private static long estimateEntrySize(DirEntry entry) {
        Xdr scratch = new Xdr(256);
        entry.encode(scratch);
        return scratch.limit() + 4;
    }

    private NfsOpRes getAttr(CompoundContext ctx, NfsOpArg.GetAttr arg) throws IOException {
        // GETATTR encodes exactly the requested bitmap for the current file, using the context's
        // current handle.
        NfsFile file = ctx.currentFile();
        NfsFileAttributes attrs = ctx.attributesOf(file);
        Fattr4 encoded = AttributeCodec.encode(arg.attrRequest(),
                new AttributeCodec.Context(attrs, ctx.currentHandle(), ctx.filesystem(),
                        AttributeCodec.lazySpace(ctx.filesystem(), file),
                        config.leaseSeconds(), ctx.fsid(), 0));
        return new NfsOpRes.GetAttr(0, encoded);
    }

    private NfsOpRes setAttr(CompoundContext ctx, NfsOpArg.SetAttr arg) throws IOException {
        ctx.requireWritable();
        NfsFile file = ctx.currentFile();
        NfsAttributeUpdate update = AttributeCodec.decode(arg.attrs());
        // Only a size change consults the stateid; other attribute changes need none.
        if (update.hasSize()) {
            // Truncating is a write, and is allowed through a stateid the way a write is.
            Stateid stateid = ctx.resolveStateid(arg.stateid());
            StateManager.OpenState open = resolveOpenForWrite(ctx, stateid, file);
            // A null open means an anonymous or bypass stateid; then the file need only be a
            // regular one.
            if (open == null) {
                ctx.requireRegularFile(file);
            } else if (!open.canWrite()) {
                throw new NfsStatusException(10038, "the open does not permit writing");
            }
        }
        try {
            ctx.filesystem().setAttributes(file, update);
        } catch (IOException e) {
            // Filesystem failures become a status-carrying exception whose message names the file.
            throw NfsStatusException.from(e, "SETATTR on " + file.path());
        }
        // On success the whole requested mask is reported as set.
        return new NfsOpRes.SetAttr(0, arg.attrs().mask());
    }

    private NfsOpRes access(CompoundContext ctx, NfsOpArg.Access arg) throws IOException {
        NfsFile file = ctx.currentFile();
        NfsFileAttributes attrs = ctx.attributesOf(file);
        // Derived from the owner bits of the mode alone.
        boolean directory = attrs.type() == NfsFileType.DIRECTORY;
        boolean readOnly = ctx.filesystem().isReadOnly();
        int mode = attrs.mode();
        int granted = 0;
        // Example: mode 0644 on a regular file in a writable filesystem grants READ (1) plus
        // MODIFY and EXTEND (0xc), giving 13; group and other bits are ignored.
        if ((mode & 0400) != 0) {
            granted |= 1; // READ
        }
        if ((mode & 0100) != 0) {
            granted |= directory ? 2 : 32; // LOOKUP : EXECUTE
        }
        // A read-only filesystem withholds the write-derived bits whatever the mode says.
        if ((mode & 0200) != 0 && !readOnly) {
            granted |= 0xc; // MODIFY | EXTEND
            if (directory) {
                granted |= 0x10; // DELETE
            }
        }
        // 63 covers the six bits this method can grant; both values are masked by what the client
        // asked about.
        int supported = 63;
        return new NfsOpRes.Access(0, supported & arg.accessMask(), granted & arg.accessMask());
    }

    private NfsOpRes verify(CompoundContext ctx, NfsOpArg op, boolean invert) throws IOException {
        // Shared by VERIFY and NVERIFY: the argument's variant supplies the expected attributes,
        // and invert is true for NVERIFY.
        Fattr4 expected = op instanceof NfsOpArg.Verify v ? v.attrs() : ((NfsOpArg.NVerify) op).attrs();
        NfsFile file = ctx.currentFile();
        NfsFileAttributes attrs = ctx.attributesOf(file);
        // The actual attributes are encoded with the client's own mask so the two Fattr4 values
        // can be compared with equals.
        Fattr4 actual = AttributeCodec.encode(expected.mask(),
                new AttributeCodec.Context(attrs, ctx.currentHandle(), ctx.filesystem(),
                        AttributeCodec.lazySpace(ctx.filesystem(), file),
                        config.leaseSeconds(), ctx.fsid(), 0));

        boolean same = actual.equals(expected);
        int opcode = invert ? 17 : 37;
        // Example: VERIFY with matching attributes has same true and invert false, so it succeeds;
        // NVERIFY with matching attributes fails with 10009, and VERIFY with differing ones with
        // 10027.
        return same == invert
                ? new NfsOpRes.Status(opcode, invert ? 10009 : 10027)
                : NfsOpRes.Status.ok(opcode);
    }

    // ---- open/locking ----

    private NfsOpRes open(CompoundContext ctx, NfsOpArg.Open arg) throws IOException {
        if (arg.claim().claimType() != 0
                && arg.claim().claimType() != 4) {
            // Only claims by name and by current filehandle are supported.
            throw new NfsStatusException(10004, "open claim type " + arg.claim().claimType() + " is not supported");
        }
        ctx.filesystem();
        NfsFile dir = ctx.currentFile();
        // before and after stay 0 for an open by filehandle, where no directory is read.
        long before = 0L;
        long after = 0L;
        Bitmap4 attrsSet = Bitmap4.EMPTY;
        NfsFile file;
        if (arg.claim().claimType() == 4) {
            // The claim carries no name: the current filehandle already names the file being opened.
            file = dir;
            ctx.requireRegularFile(file);
        } else {
            checkName(arg.claim().name());
            ctx.requireDirectory(dir);
            // The directory's change id brackets openByName, which may create the file.
            before = ctx.attributesOf(dir).changeId();

            file = openByName(ctx, arg, dir);

            after = ctx.attributesOf(dir).changeId();
            // attrsSet stays empty unless this was a create that carried attributes, even when
            // that create opened an existing file.
            if (arg.how().isCreate() && arg.how().createAttrs() != null) {
                attrsSet = arg.how().createAttrs().mask();
            }
        }

        StateOwner owner = arg.owner();

        // The open is recorded for this owner with the requested share access and deny.
        StateManager.OpenState open = ctx.state().open(file, owner, arg.shareAccess(), arg.shareDeny());
        // The opened file becomes the current filehandle.
        ctx.setCurrent(file);
        // The new stateid is also stored as the context's current stateid.
        ctx.setCurrentStateid(open.stateid());

        // Reported after the open is recorded, so the report includes it.
        reportOpens(ctx, file);

        // The result flags are the constant 4, and no delegation is ever offered by this method.
        return new NfsOpRes.Open(0, open.stateid(),
                new ChangeInfo(true, before, after),
                4, // result flags
                attrsSet,
                OpenDelegation.noneBecause(0));
    }

    private NfsFile openByName(CompoundContext ctx, NfsOpArg.Open arg, NfsFile dir) throws IOException {
        NfsFileSystem fs = ctx.filesystem();
        String name = arg.claim().name();

        // Without create, the name must already exist and be a regular file.
        if (!arg.how().isCreate()) {
            NfsFile file = fs.lookup(dir, name);
            ctx.requireRegularFile(file);
            return file;
        }

        // Writability is checked only on the create path.
        ctx.requireWritable();
        NfsFile existing = null;
        try {
            existing = fs.lookup(dir, name);
        } catch (NoSuchFileException ignore) {
            // Being here is the common case for a create.
        }

        // createMode 0 is the only mode that accepts an existing file; any other value refuses one
        // below with status 17.
        int mode = arg.how().createMode();
        if (existing == null) {
            NfsAttributeUpdate initial = arg.how().createAttrs() == null
                    ? NfsAttributeUpdate.empty() : AttributeCodec.decode(arg.how().createAttrs());
            try {
                // Losing a race to a concurrent create turns this into the existing-file path,
                // with the same mode check.
                return fs.create(dir, name, NfsFileType.REGULAR, initial, null);
            } catch (FileAlreadyExistsException e) {
                // Created by someone else in the meantime.
                existing = fs.lookup(dir, name);
            }
        }

        // Only an unchecked create may open a file that already exists.
        if (mode != 0) {
            throw new NfsStatusException(17, name + " already exists, and the create asked that it should not");
        }
        ctx.requireRegularFile(existing);
        // The create's attributes are applied to the existing file.
        NfsAttributeUpdate update = arg.how().createAttrs() == null
                ? NfsAttributeUpdate.empty() : AttributeCodec.decode(arg.how().createAttrs());
        // An empty update is skipped, so opening an existing file makes no setAttributes call.
        if (!update.isEmpty()) {
            fs.setAttributes(existing, update);
        }
        return existing;
    }

    private NfsOpRes close(CompoundContext ctx, NfsOpArg.Close arg) throws IOException {
        Stateid stateid = ctx.resolveStateid(arg.openStateid());
        // requireOpen runs before close so the open's file is still at hand for reportOpens
        // afterwards.
        StateManager.OpenState open = ctx.state().requireOpen(stateid);
        ctx.state().close(stateid);
        reportOpens(ctx, open.file);
        // The stateid is read from the open object after close has run, and also becomes the
        // current stateid.
        Stateid finalStateid = open.stateid();
        ctx.setCurrentStateid(finalStateid);
        return new NfsOpRes.Close(0, finalStateid);
    }

    private NfsOpRes openDowngrade(CompoundContext ctx, NfsOpArg.OpenDowngrade arg) throws IOException {
        Stateid stateid = ctx.resolveStateid(arg.openStateid());
        // downgrade takes the resolved stateid and the new share access and deny, and returns the
        // open whose stateid is echoed.
        StateManager.OpenState open = ctx.state().downgrade(stateid, arg.shareAccess(), arg.shareDeny());
        ctx.setCurrentStateid(open.stateid());
        reportOpens(ctx, open.file);
        return new NfsOpRes.OpenDowngrade(0, open.stateid());
    }

    /**
     * Tells the filesystem which opens a file now has. Best-effort: a failure is only logged, and the operation
     * that caused the report still succeeds.
     */
    private static void reportOpens(CompoundContext ctx, NfsFile file) {
        try {
            ctx.state().reportOpens(file, ctx.filesystem());
        } catch (IOException e) {
            NfsLog.warn("could not report the opens of %s: %s", file.path(), e);
        }
    }

    private NfsOpRes testStateid(CompoundContext ctx, NfsOpArg.TestStateid arg) throws IOException {
        StateManager state = ctx.state();
        int[] codes = new int[arg.stateids().size()];
        for (int i = 0; i < codes.length; i++) {
            // Each stateid is judged on its own; the operation as a whole always succeeds, with
            // 10025 marking each unknown one.
            codes[i] = state.isKnown(arg.stateids().get(i)) ? 0 : 10025;
        }
        return new NfsOpRes.TestStateid(0, codes);
    }

    // ---- read/write ----

    private NfsOpRes read(CompoundContext ctx, NfsOpArg.Read arg) throws IOException {
        NfsFile file = ctx.currentFile();
        ctx.requireRegularFile(file);
        Stateid stateid = ctx.resolveStateid(arg.stateid());
        // A stateid naming an open must allow reading; an anonymous or bypass stateid skips the
        // check.
        StateManager.OpenState open = resolveOpenForRead(ctx, stateid, file);
        if (open != null && !open.canRead()) {
            throw new NfsStatusException(10038, "the open does not permit reading");
        }

        // 1024 bytes of the response limit are held back for the rest of the reply. Example: a
        // limit of 65536 and a request for 1048576 read at most 64512 bytes.
        int count = (int) Math.min(arg.count(), config.maxResponseSize() - 1024);
        // A zero count, or a response limit of 1024 or less, reads nothing and reports eof false.
        if (count <= 0) {
            return new NfsOpRes.Read(0, false, new byte[0]);
        }
        byte[] buffer = new byte[count];
        int read = ctx.filesystem().read(file, arg.offset(), buffer, 0, count);
        // A negative count from the filesystem is taken as end of file.
        if (read < 0) {
            return new NfsOpRes.Read(0, true, new byte[0]);
        }
        long size = ctx.attributesOf(file).size();
        // eof is judged against the size read after the data. Example: offset 4096 and 100 bytes
        // read from a 4196-byte file give eof true.
        boolean eof = arg.offset() + read >= size;
        // The buffer is trimmed only after a short read.
        byte[] data = read == count ? buffer : Arrays.copyOf(buffer, read);
        return new NfsOpRes.Read(0, eof, data);
    }

    private NfsOpRes write(CompoundContext ctx, NfsOpArg.Write arg) throws IOException {
        ctx.requireWritable();
        NfsFile file = ctx.currentFile();
        ctx.requireRegularFile(file);
        Stateid stateid = ctx.resolveStateid(arg.stateid());
        // Same rule as READ: a stateid naming an open must permit writing.
        StateManager.OpenState open = resolveOpenForWrite(ctx, stateid, file);
        if (open != null && !open.canWrite()) {
            throw new NfsStatusException(10038, "the open does not permit writing");
        }

        byte[] data = arg.data();
        // The whole payload is written in one call and its full length reported as written.
        ctx.filesystem().write(file, arg.offset(), data, 0, data.length);
        // Always reported as FILE_SYNC, whatever the client asked for.
        return new NfsOpRes.Write(0, data.length, 2, writeVerifier);
    }

    private NfsOpRes commit(CompoundContext ctx, NfsOpArg.Commit arg) throws IOException {
        NfsFile file = ctx.currentFile();
        ctx.requireRegularFile(file);
        // The offset and count are passed through unchanged; the reply carries the same verifier
        // as WRITE.
        ctx.filesystem().commit(file, arg.offset(), arg.count());
        return new NfsOpRes.Commit(0, writeVerifier);
    }

    /**
     * The open a stateid stands for, directly or through a lock stateid; null for the anonymous and bypass
     * stateids.
     */
    private StateManager.OpenState resolveOpenForRead(CompoundContext ctx, Stateid stateid, NfsFile file)
            throws NfsStatusException {
        return resolveOpen(ctx, stateid, file);
    }

    private StateManager.OpenState resolveOpenForWrite(CompoundContext ctx, Stateid stateid, NfsFile file)
            throws NfsStatusException {
        return resolveOpen(ctx, stateid, file);
    }

    private StateManager.OpenState resolveOpen(CompoundContext ctx, Stateid stateid, NfsFile file)
            throws NfsStatusException {
        // Example: an anonymous stateid or READ_BYPASS yields null, which callers treat as I/O
        // without an open.
        if (stateid == null || stateid.isAnonymous() || stateid.equals(Stateid.READ_BYPASS)) {
            return null;
        }
        StateManager state = ctx.state();
        StateManager.OpenState open;
        try {
            open = state.requireOpen(stateid);
        } catch (NfsStatusException e) {
            // Only status 10025 leads to the lock-stateid attempt; any other failure from
            // requireOpen propagates unchanged.
            if (e.status() != 10025) {
                throw e;
            }
            // A lock stateid: the open beneath it is what is being used.
            open = state.requireLock(stateid).open;
        }
        // However the open was found, it must be for this file; a stateid for another file fails
        // with 10025.
        if (!open.fileId.equals(file.id())) {
            throw new NfsStatusException(10025, "that stateid belongs to a different file");
        }
        return open;
    }

    private NfsOpRes lock(CompoundContext ctx, NfsOpArg.Lock arg) throws IOException {
        NfsFile file = ctx.currentFile();
        ctx.requireRegularFile(file);

        if (arg.reclaim()) {
            // This server does not hold state across a restart, so a reclaim never finds anything to reclaim.
            throw new NfsStatusException(10033,
                    "this server does not hold state across a restart, so nothing can be reclaimed");
        }

        StateManager state = ctx.state();
        StateManager.LockState result;
        // A new lock owner comes in through an open stateid; an existing one through its lock
        // stateid, whose open and owner are reused.
        if (arg.locker().newLockOwner()) {
            Stateid openStateid = ctx.resolveStateid(arg.locker().openStateid());
            StateManager.OpenState open = state.requireOpen(openStateid);
            if (!open.fileId.equals(file.id())) {
                throw new NfsStatusException(10025, "the open stateid belongs to a different file");
            }
            // No existing lock state is passed for a new owner, only the open and the owner the
            // client named.
            result = state.lock(open, null, arg.locker().lockOwner(),
                    arg.lockType(), arg.offset(), arg.length());
        } else {
            Stateid lockStateid = ctx.resolveStateid(arg.locker().lockStateid());
            StateManager.LockState existing = state.requireLock(lockStateid);
            if (!existing.open.fileId.equals(file.id())) {
                throw new NfsStatusException(10025, "the lock stateid belongs to a different file");
            }
            result = state.lock(existing.open, existing, existing.lockOwner,
                    arg.lockType(), arg.offset(), arg.length());
        }

        // The returned lock stateid becomes the current stateid and is echoed in the reply.
        ctx.setCurrentStateid(result.stateid());
        return new NfsOpRes.Lock(0, result.stateid(), null);
    }

    private NfsOpRes lockTest(CompoundContext ctx, NfsOpArg.LockTest arg) throws IOException {
        NfsFile file = ctx.currentFile();
        ctx.requireRegularFile(file);
        // LOCKT needs no stateid, only the owner, type and range; testLock returns the conflicting
        // lock or null.
        LockDenied denied = ctx.state().testLock(file, arg.owner(), arg.lockType(), arg.offset(), arg.length());
        if (denied != null) {
            // A conflict is returned as a result with status 10010 rather than thrown, yet still
            // stops the compound.
            return new NfsOpRes.LockTest(10010, denied);
        }
        return new NfsOpRes.LockTest(0, null);
    }

    private NfsOpRes unlock(CompoundContext ctx, NfsOpArg.Unlock arg) throws IOException {
        Stateid stateid = ctx.resolveStateid(arg.lockStateid());
        // The returned lock state's stateid becomes current and is echoed in the reply.
        StateManager.LockState lock = ctx.state().unlock(stateid, arg.offset(), arg.length());
        ctx.setCurrentStateid(lock.stateid());
        return new NfsOpRes.Unlock(0, lock.stateid());
    }

    // ---- V41: sessions and the client registry ----

    private NfsOpRes exchangeId(CompoundContext ctx, NfsOpArg.ExchangeId arg) throws IOException {
        // State protection is checked before the registry is called, so a refused EXCHANGE_ID
        // reaches no client record.
        requireNoStateProtection(arg.stateProtect());

        // The registry is given the client owner and the caller's principal and reports the client
        // record and whether it is confirmed.
        ClientRegistry.ExchangeResult result = registry.exchangeId(arg.clientOwner(), ctx.principal());

        // The reply flags start from 65536 and gain the top bit when the registry reports the
        // client confirmed.
        int flags = 65536;
        if (result.confirmed()) {
            flags |= 0x80000000;
        }
        NfsLog.debug("EXCHANGE_ID from %s -> clientid %x%s", ctx.principal().displayName(),
                result.client().clientId(), result.confirmed() ? " (confirmed)" : "");

        // The server scope goes out as its UTF-8 bytes, next to the fixed server owner.
        return new NfsOpRes.ExchangeId(0,
                result.client().clientId(),
                result.client().expectedCreateSequence(),
                flags,
                serverOwner,
                config.serverScope().getBytes(StandardCharsets.UTF_8),
                config.implId());
    }

    private static void requireNoStateProtection(StateProtect protect) throws NfsStatusException {
        // Only how 0 passes; 1 fails with status 22 and any other value with 10079.
        switch (protect.how()) {
            case 0 -> {
            }
            case 1 ->
                    throw new NfsStatusException(22, "SP4_MACH_CRED state protection is not offered; ask for SP4_NONE");
            default ->
                    throw new NfsStatusException(10079, "SP4_SSV state protection is not offered; ask for SP4_NONE");
        }
    }

    private NfsOpRes createSession(CompoundContext ctx, NfsOpArg.CreateSession arg) throws IOException {
        ClientRecord client = registry.requireClient(arg.clientId());
        // Only the principal that owns the clientid may create sessions on it; anyone else gets
        // 10017.
        if (!client.isOwnedBy(ctx.principal())) {
            throw new NfsStatusException(10017, "clientid " + Long.toHexString(arg.clientId())
                    + " belongs to " + client.principal().displayName() + ", not to " + ctx.principal().displayName());
        }

        // A retransmission is answered with the remembered result.
        NfsOpRes.CreateSession replay = client.replayedCreateSession(arg.sequence());
        if (replay != null) {
            NfsLog.debug("CREATE_SESSION sequence %d replayed for clientid %x", arg.sequence(), arg.clientId());
            return replay;
        }

        // The replay check comes first so a retransmission with the previous sequence gets its
        // stored reply instead of this misorder error.
        if (arg.sequence() != client.expectedCreateSequence()) {
            throw new NfsStatusException(10063, "CREATE_SESSION sequence " + arg.sequence()
                    + " but this clientid expects " + client.expectedCreateSequence());
        }

        ChannelAttrs limits = ChannelAttrs.of(config.maxRequestSize(), config.maxResponseSize(),
                config.maxCachedResponseSize(), config.maxOperationsPerCompound(), config.maxSlots());
        // The client's fore-channel request is clamped to the server's limits; the back channel is
        // always answered with the same fixed values.
        ChannelAttrs fore = arg.foreChannel().clampTo(limits);
        ChannelAttrs back = ChannelAttrs.of(4096L, 4096L, 0L, 2L, 1L);

        // The session is registered before the reply is built, so SEQUENCE can find it as soon as
        // the client has the id.
        ServerSession session = new ServerSession(SessionId.random(), client, fore);
        registry.addSession(session);
        NfsLog.debug("CREATE_SESSION for clientid %x -> %s with %d slots",
                arg.clientId(), session.id(), fore.maxRequests());

        // Only the back-channel flag, if the client sent it, is echoed.
        int flags = arg.flags() & 2;
        NfsOpRes.CreateSession reply = new NfsOpRes.CreateSession(0, session.id(), arg.sequence(),
                flags, fore, back);
        // Recorded for replayedCreateSession, which answers a retransmission with this same reply.
        client.recordCreateSession(reply);
        return reply;
    }

    private NfsOpRes bindConnToSession(CompoundContext ctx, NfsOpArg.BindConnToSession arg) throws IOException {
        // The session is fetched by id first; ownership is checked next.
        ServerSession session = registry.requireSession(arg.sessionId());
        if (!session.client().isOwnedBy(ctx.principal())) {
            // Deliberately the same answer for someone else's session as for no such session: it is not ours
            // to say who has one.
            throw new NfsStatusException(10052,
                    "no session " + arg.sessionId());
        }

        // The connection is bound to the fore channel only.
        return new NfsOpRes.BindConnToSession(0, session.id(), 1, false);
    }

    private NfsOpRes reclaimComplete(CompoundContext ctx, NfsOpArg.ReclaimComplete arg) throws IOException {
        // The client comes from the session bound in run(); without a session there is none.
        ClientRecord client = ctx.client();
        if (client == null) {
            throw new NfsStatusException(10071, "RECLAIM_COMPLETE needs a session");
        }
        if (client.isReclaimComplete()) {
            // A second RECLAIM_COMPLETE is an error.
            return new NfsOpRes.Status(58, 10054);
        }
        // Marked once; the next call finds it set and gets status 10054 as a returned result, not
        // an exception.
        client.setReclaimComplete();
        return NfsOpRes.Status.ok(58);
    }

    private NfsOpRes secInfo(CompoundContext ctx, NfsOpArg.SecInfoName arg) throws IOException {
        checkName(arg.name());
        NfsFile dir = ctx.currentFile();
        ctx.requireDirectory(dir);
        // The entry is looked up as well as reported on: otherwise SECINFO on a name that does not
        // exist answers as if it did.
        ctx.filesystem().lookup(dir, arg.name());
        // The flavor list does not depend on the name; the lookup only ensures the name exists.
        return new NfsOpRes.SecInfoList(33, 0, acceptedFlavors());
    }

    private NfsOpRes secInfoNoName(CompoundContext ctx, NfsOpArg.SecInfoNoName arg) throws IOException {
        // Style 1 asks about the parent, which becomes the current filehandle; any other style
        // answers for the current filehandle unchanged.
        if (arg.style() == 1) {
            NfsFile parent = ctx.filesystem().parent(ctx.currentFile());
            if (parent == null) { // An export's root has no parent to advise about.
                throw new NfsStatusException(2, "no parent to report on");
            }
            ctx.setCurrent(parent);
        }
        return new NfsOpRes.SecInfoList(52, 0, acceptedFlavors());
    }

    /**
     * The flavors SECINFO reports: GSS services at or above the required one, and the other flavors only when no
     * GSS service is required.
     */
    private List<SecInfo> acceptedFlavors() {
        GssService wanted = config.minimumFileService();
        List<SecInfo> out = new ArrayList<>();
        // Example: with a required service above NONE, GSS offers whose service ranks below it are
        // skipped and non-GSS offers are left out; with NONE, every non-GSS offer is listed.
        for (ServerAuth.Offer offer : config.rpc().auth().offers()) {
            if (offer.flavor() == 6) {
                GssService service = GssService.fromWire(offer.gssService());
                if (service != null && service.ordinal() < wanted.ordinal()) {
                    continue;
                }
                // An offer whose service fromWire does not recognise is not skipped and is listed
                // too.
                out.add(SecInfo.krb5(offer.gssService()));
            } else if (wanted == GssService.NONE) {
                out.add(SecInfo.of(offer.flavor()));
            }
        }
        return out;
    }

    private static void checkName(String name) throws NfsStatusException {
        // validate returns null for an acceptable name and otherwise a description, which goes
        // into the 10041 message.
        String problem = Nfs4Name.validate(name);
        if (problem != null) {
            throw new NfsStatusException(10041, "rejecting component '" + name + "': " + problem);
        }
    }

}
