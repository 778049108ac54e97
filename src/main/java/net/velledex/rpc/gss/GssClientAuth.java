/*
 * Carries out client-side RPCSEC_GSS. writeAuth, holding this object's lock, makes the Kerberos
 * context on first use through establish and takes the next sequence number. It writes a DATA
 * credential and a verifier signing the call header, then returns a Sealer bound to that context
 * and number, which seals the arguments for the chosen service and checks and unwraps the reply.
 * establish runs as the configured Subject and trades tokens with the server through INIT and
 * CONTINUE_INIT calls on the same client, with InitCall as their flavor. refresh drops the context
 * and handle, so RpcClient's retry on auth_stat 13 or 14 makes a new one. context, handle and
 * sequence are guarded by this object's lock, and each GSSContext operation locks the context.
 */
package net.velledex.rpc.gss;

import java.io.IOException;
import java.util.concurrent.CompletionException;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

import net.velledex.rpc.RpcClient;
import net.velledex.rpc.RpcException;
import net.velledex.rpc.auth.ClientAuth;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * RPCSEC_GSS (RFC 2203) over the JDK's Kerberos V5 mechanism, on the initiator's side. The
 * context is made on the first call, through INIT calls to the same program, and made again when
 * the server no longer knows it.
 */
public final class GssClientAuth implements ClientAuth {

    private final GssService service;
    private final GssConfig config;
    private final String servicePrincipal;
    private final int program;
    private final int version;
    /**
     * Together with handle and sequence, read and written only under this object's lock.
     */
    private GSSContext context;
    private byte[] handle;
    /**
     * The next call's sequence number; establish resets it to 0 with each new context.
     */
    private int sequence;

    /**
     * @param servicePrincipal the server's principal, or null for nfs@ the host connected to
     */
    public GssClientAuth(GssService service, GssConfig config, String servicePrincipal, int program, int version) {
        this.service = service;
        this.config = config;
        this.servicePrincipal = servicePrincipal;
        this.program = program;
        this.version = version;
    }

    /** Forgets the context, so the next call makes a new one. */
    @Override
    public synchronized boolean refresh() {
        // Returning true makes RpcClient send the refused call once more, which makes a new
        // context in writeAuth.
        context = null;
        handle = null;
        return true;
    }

    private static void writeCred(Xdr call, int proc, int seq, int service, byte[] handle) {
        // The credential body: version 1, gss_proc, sequence number, service and the context
        // handle; 32 bytes cover the fixed fields and the handle's length word.
        byte[] cred = new Xdr(32 + handle.length).putInt(1).putInt(proc).putInt(seq).putInt(service)
                .putOpaque(handle).toByteArray();
        // Flavor 6 is RPCSEC_GSS.
        call.putInt(6).putOpaque(cred);
    }

    @Override
    public Sealer writeAuth(Xdr call, RpcClient client) throws IOException {
        GSSContext ctx;
        int seq;
        byte[] h;
        synchronized (this) {
            if (context == null) {
                // establish runs while this lock is held, so concurrent first calls wait for the
                // one context; its own calls go out under InitCall, not this flavor, so they do
                // not come back here.
                establish(client);
            }
            ctx = context;
            h = handle;
            // Post-increment: the first call on a new context gets 0, the next 1.
            seq = sequence++;
        }
        // gss_proc 0 is DATA.
        writeCred(call, 0, seq, service.wireValue(), h);
        // The signed header runs from the xid through the credential, the same span the server
        // checks.
        byte[] header = call.bytes(0, call.limit());
        // The verifier is flavor 6 with a MIC over that header.
        call.putInt(6).putOpaque(mic(ctx, header));
        return new Sealer() {
            @Override
            public byte[] wrapArgs(byte[] args) throws IOException {
                if (service == GssService.NONE) {
                    return args;
                }
                // The sealed body is the sequence number followed by the arguments, so the server
                // can match the two.
                byte[] body = new Xdr(args.length + 4).putInt(seq).putRaw(args, 0, args.length).toByteArray();
                Xdr out = new Xdr(body.length + 64);
                if (service == GssService.INTEGRITY) {
                    // Integrity: the body as an opaque, followed by a MIC over it.
                    out.putOpaque(body).putOpaque(mic(ctx, body));
                } else {
                    try {
                        synchronized (ctx) {
                            // Privacy: wrapped with QOP 0 and confidentiality requested.
                            out.putOpaque(ctx.wrap(body, 0, body.length, new MessageProp(0, true)));
                        }
                    } catch (GSSException e) {
                        throw new IOException("cannot seal a call: " + e.getMessage(), e);
                    }
                }
                return out.toByteArray();
            }

            @Override
            public Xdr unwrapResults(int verfFlavor, byte[] verf, Xdr results) throws IOException {
                // The reply verifier must be a MIC over the call's sequence number as 4 bytes,
                // whatever the service.
                if (verfFlavor != 6 || !verify(ctx, verf, new Xdr(4).putInt(seq).toByteArray())) {
                    throw new RpcException("the reply does not carry the server's signature");
                }
                if (service == GssService.NONE) {
                    return results;
                }
                byte[] body;
                if (service == GssService.INTEGRITY) {
                    // Reads the body opaque, allowing it any size up to the bytes left.
                    body = results.getOpaque(results.remaining());
                    // The checksum that follows is read with a 400-byte limit and must sign the
                    // body.
                    if (!verify(ctx, results.getOpaque(400), body)) {
                        throw new RpcException("the reply's checksum does not match");
                    }
                } else {
                    try {
                        byte[] sealed = results.getOpaque(results.remaining());
                        synchronized (ctx) {
                            body = ctx.unwrap(sealed, 0, sealed.length, new MessageProp(0, true));
                        }
                    } catch (GSSException e) {
                        throw new RpcException("the reply does not unseal: " + e.getMessage());
                    }
                }
                Xdr out = new Xdr(body);
                // The sequence number sealed inside the reply must be the call's own.
                if (out.getInt() != seq) {
                    throw new XdrException("a reply sealed with another sequence number");
                }
                return out;
            }
        };
    }

    /** Makes the context through INIT and CONTINUE_INIT calls, as the configured login. */
    private void establish(RpcClient client) throws IOException {
        Subject subject = config.subject();
        try {
            Subject.callAs(subject, () -> {
                GSSManager manager = GSSManager.getInstance();
                // The Kerberos V5 mechanism OID.
                Oid krb5 = new Oid("1.2.840.113554.1.2.2");
                GSSName server = servicePrincipal != null
                        ? manager.createName(servicePrincipal, new Oid("1.2.840.113554.1.2.2.1"))
                        : manager.createName("nfs@" + client.host(), GSSName.NT_HOSTBASED_SERVICE);
                GSSContext ctx = manager.createContext(server, krb5, null, GSSContext.DEFAULT_LIFETIME);
                ctx.requestMutualAuth(true);
                ctx.requestInteg(true);
                // Asks for mutual authentication, integrity and confidentiality, so any of the
                // three services can be used on the context.
                ctx.requestConf(true);
                // The first token is made from empty input.
                byte[] token = ctx.initSecContext(new byte[0], 0, 0);
                byte[] h = new byte[0];
                int window = 0;
                while (true) {
                    // gss_proc 1 is INIT while no handle is known, 2 is CONTINUE_INIT once the
                    // server has returned one.
                    InitCall init = new InitCall(h.length == 0 ? 1 : 2, h);
                    // The token travels as an opaque argument to procedure 0 of the same program
                    // and version; InitCall's refresh returns false, so a refused INIT is not
                    // retried.
                    Xdr res = client.call(program, version, 0, init, new Xdr(token.length + 8).putOpaque(token).toByteArray());
                    // The result holds the handle, GSS major and minor status, the sequence window
                    // and the server's token, in that order.
                    h = res.getOpaque(400);
                    int major = res.getInt();
                    int minor = res.getInt();
                    window = res.getInt();
                    byte[] reply = res.getOpaque(65536);
                    // Major 0 is GSS_S_COMPLETE and 1 GSS_S_CONTINUE_NEEDED; any other ends the
                    // setup.
                    if (major != 0 && major != 1) {
                        throw new IOException("the server refused the Kerberos context: GSS major " + (major >>> 16) + ", minor " + minor);
                    }
                    if (reply.length > 0) {
                        token = ctx.initSecContext(reply, 0, reply.length);
                    }
                    // On completion this end must be established too, and the server's verifier
                    // must be a MIC over the window.
                    if (major == 0) {
                        if (!ctx.isEstablished()) {
                            throw new IOException("the server finished a Kerberos context this end has not");
                        }
                        // init.verf was set by InitCall's sealer while client.call decoded the
                        // reply.
                        if (!verify(ctx, init.verf, new Xdr(4).putInt(window).toByteArray())) {
                            throw new IOException("the server's answer to the Kerberos context does not carry its signature");
                        }
                        break;
                    }
                }
                // Stored only after the exchange succeeds; on failure context stays null and the
                // next call tries again.
                context = ctx;
                handle = h;
                sequence = 0;
                return null;
            });
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException io) {
                throw io;
            }
            throw new IOException("could not make a Kerberos context: " + cause, cause);
        }
    }

    /** The credential of an INIT or CONTINUE_INIT call; it keeps the reply's verifier. */
    private static final class InitCall implements ClientAuth {
        private final int proc;
        private final byte[] handle;
        /**
         * Set by unwrapResults during the call, read by establish after it.
         */
        private byte[] verf = new byte[0];

        InitCall(int proc, byte[] handle) {
            this.proc = proc;
            this.handle = handle;
        }

        @Override
        public Sealer writeAuth(Xdr call, RpcClient client) {
            // INIT calls carry sequence number 0 and service 1, none.
            writeCred(call, proc, 0, 1, handle);
            // An AUTH_NONE verifier with an empty body.
            call.putInt(0).putInt(0);
            return new Sealer() {
                @Override
                public byte[] wrapArgs(byte[] args) {
                    return args;
                }

                @Override
                public Xdr unwrapResults(int verfFlavor, byte[] v, Xdr results) {
                    verf = v;
                    return results;
                }
            };
        }
    }

    private static byte[] mic(GSSContext ctx, byte[] data) throws IOException {
        try {
            // Locks the context so its operations from concurrent calls do not overlap.
            synchronized (ctx) {
                return ctx.getMIC(data, 0, data.length, new MessageProp(0, false));
            }
        } catch (GSSException e) {
            throw new IOException("cannot sign a call: " + e.getMessage(), e);
        }
    }

    private static boolean verify(GSSContext ctx, byte[] mic, byte[] data) {
        try {
            synchronized (ctx) {
                ctx.verifyMIC(mic, 0, mic.length, data, 0, data.length, new MessageProp(0, false));
            }
            return true;
        } catch (GSSException e) {
            // Any GSS failure reads as a signature that does not match.
            return false;
        }
    }
}
