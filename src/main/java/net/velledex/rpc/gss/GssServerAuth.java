package net.velledex.rpc.gss;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;

import net.velledex.rpc.RpcException;
import net.velledex.rpc.auth.RpcPrincipal;
import net.velledex.rpc.auth.ServerAuth;
import net.velledex.util.Bytes;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * RPCSEC_GSS (RFC 2203) over the JDK's Kerberos V5 mechanism, on the acceptor's side: contexts are
 * made through INIT and CONTINUE_INIT calls, every DATA call is checked against its context's
 * signature and sequence window, and its data is unsealed and sealed as its service asks.
 */
public final class GssServerAuth implements ServerAuth {

    /** How many sequence numbers a context keeps track of. */
    static final int WINDOW = 128;

    private static final int AUTH_BADCRED = 1;
    private static final int AUTH_TOOWEAK = 5;
    private static final int CREDPROBLEM = 13;
    private static final int CTXPROBLEM = 14;

    private final GSSCredential credential;
    private GssService minimumService = GssService.NONE;
    private Duration maxContextAge = Duration.ofHours(10);
    private final Map<Bytes.Key, Context> contexts = new ConcurrentHashMap<>();

    /** One established (or establishing) context and its sequence window. */
    private static final class Context {
        final GSSContext gss;
        final long created = System.currentTimeMillis();
        String name;
        private int highest = -1;
        private final boolean[] seen = new boolean[WINDOW];

        Context(GSSContext gss) {
            this.gss = gss;
        }

        /** Whether a sequence number is new and inside the window; marks it seen. */
        synchronized boolean admit(int seq) {
            if (seq > highest) {
                for (long s = (long) highest + 1; s < seq && s <= (long) highest + WINDOW; s++) {
                    seen[(int) (s % WINDOW)] = false;
                }
                highest = seq;
                seen[seq % WINDOW] = true;
                return true;
            }
            if (highest - seq >= WINDOW || seen[seq % WINDOW]) {
                return false;
            }
            seen[seq % WINDOW] = true;
            return true;
        }

        synchronized byte[] mic(byte[] data) throws GSSException {
            return gss.getMIC(data, 0, data.length, new MessageProp(0, false));
        }

        synchronized boolean verify(byte[] mic, byte[] data) {
            try {
                gss.verifyMIC(mic, 0, mic.length, data, 0, data.length, new MessageProp(0, false));
                return true;
            } catch (GSSException e) {
                return false;
            }
        }

        synchronized byte[] seal(byte[] data) throws GSSException {
            return gss.wrap(data, 0, data.length, new MessageProp(0, true));
        }

        synchronized byte[] unseal(byte[] data) throws GSSException {
            return gss.unwrap(data, 0, data.length, new MessageProp(0, true));
        }
    }

    private GssServerAuth(GSSCredential credential) {
        this.credential = credential;
    }

    /** Accepts Kerberos V5 contexts with this acceptor credential. */
    public static GssServerAuth krb5(GSSCredential credential) {
        return new GssServerAuth(credential);
    }

    /** Refuses calls sent with a weaker service than this. */
    public GssServerAuth minimumService(GssService service) {
        this.minimumService = service;
        return this;
    }

    /** Contexts older than this are refused, so that their clients make new ones. */
    public GssServerAuth maxContextAge(Duration age) {
        this.maxContextAge = age;
        return this;
    }

    @Override
    public List<Offer> offers() {
        List<Offer> out = new ArrayList<>();
        for (GssService s : GssService.values()) {
            if (s.ordinal() >= minimumService.ordinal()) {
                out.add(new Offer(6, s.wireValue()));
            }
        }
        return out;
    }

    @Override
    public Verdict accept(Call call) throws IOException {
        if (call.credFlavor() != 6) {
            throw new RpcException.Auth(AUTH_TOOWEAK, "only RPCSEC_GSS is accepted here, not flavor " + call.credFlavor());
        }
        int proc;
        int seq;
        int service;
        byte[] handle;
        try {
            Xdr cred = new Xdr(call.credBody());
            if (cred.getInt() != 1) {
                throw new RpcException.Auth(AUTH_BADCRED, "an RPCSEC_GSS version other than 1");
            }
            proc = cred.getInt();
            seq = cred.getInt();
            service = cred.getInt();
            handle = cred.getOpaque(400);
        } catch (XdrException e) {
            throw new RpcException.Auth(AUTH_BADCRED, "an RPCSEC_GSS credential that does not decode");
        }
        return switch (proc) {
            case 1, 2 -> init(call, proc == 1, handle);
            case 0, 3 -> data(call, proc == 3, seq, service, handle);
            default -> throw new RpcException.Auth(AUTH_BADCRED, "RPCSEC_GSS procedure " + proc);
        };
    }

    private Verdict init(Call call, boolean first, byte[] handle) throws IOException {
        Context context;
        if (first) {
            expireOld();
            try {
                context = new Context(GSSManager.getInstance().createContext(credential));
            } catch (GSSException e) {
                throw new IOException("no GSS acceptor context: " + e.getMessage(), e);
            }
            handle = Bytes.random(8);
        } else {
            context = contexts.get(new Bytes.Key(handle));
            if (context == null || context.gss.isEstablished()) {
                throw new RpcException.Auth(CREDPROBLEM, "no context in the making for that handle");
            }
        }
        byte[] token = call.args().getOpaque(65536);
        Xdr res = new Xdr(256);
        int verfFlavor = 0;
        byte[] verf = new byte[0];
        try {
            byte[] out;
            synchronized (context) {
                out = context.gss.acceptSecContext(token, 0, token.length);
            }
            boolean done = context.gss.isEstablished();
            contexts.put(new Bytes.Key(handle), context);
            res.putOpaque(handle).putInt(done ? 0 : 1).putInt(0).putInt(WINDOW).putOpaque(out == null ? new byte[0] : out);
            if (done) {
                context.name = context.gss.getSrcName().toString();
                verfFlavor = 6;
                verf = context.mic(new Xdr(4).putInt(WINDOW).toByteArray());
                NfsLog.debug("RPCSEC_GSS context for %s from %s", context.name, call.peerAddress());
            }
        } catch (GSSException e) {
            contexts.remove(new Bytes.Key(handle));
            NfsLog.debug("RPCSEC_GSS context from %s refused: %s", call.peerAddress(), e.getMessage());
            res = new Xdr(32).putOpaque(new byte[0]).putInt(e.getMajor() << 16).putInt(e.getMinor()).putInt(0)
                    .putOpaque(new byte[0]);
        }
        return new Verdict(RpcPrincipal.none(call.peerAddress()), null, verfFlavor, verf, results -> results,
                res.toByteArray());
    }

    private Verdict data(Call call, boolean destroy, int seq, int service, byte[] handle) throws IOException {
        Bytes.Key key = new Bytes.Key(handle);
        Context context = contexts.get(key);
        if (context == null || context.name == null) {
            throw new RpcException.Auth(CREDPROBLEM, "no RPCSEC_GSS context for that handle");
        }
        if (System.currentTimeMillis() - context.created > maxContextAge.toMillis() || context.gss.getLifetime() == 0) {
            contexts.remove(key);
            throw new RpcException.Auth(CREDPROBLEM, "the RPCSEC_GSS context of " + context.name + " has expired");
        }
        if (seq < 0) { // past MAXSEQ
            throw new RpcException.Auth(CTXPROBLEM, "a sequence number past the largest");
        }
        if (call.verfFlavor() != 6 || !context.verify(call.verfBody(), call.header())) {
            throw new RpcException.Auth(CREDPROBLEM, "the call's header does not carry " + context.name + "'s signature");
        }
        if (!context.admit(seq)) {
            NfsLog.debug("dropped a call of %s outside its sequence window: %d", context.name, seq);
            return null;
        }
        GssService svc = GssService.fromWire(service);
        if (svc == null) {
            throw new RpcException.Auth(AUTH_BADCRED, "RPCSEC_GSS service " + service);
        }
        if (svc.ordinal() < minimumService.ordinal()) {
            throw new RpcException.Auth(AUTH_TOOWEAK, svc.label() + " is below the " + minimumService.label() + " required here");
        }
        Xdr args = call.args();
        if (svc != GssService.NONE && !destroy) {
            byte[] body;
            if (svc == GssService.INTEGRITY) {
                body = args.getOpaque(args.remaining());
                if (!context.verify(args.getOpaque(400), body)) {
                    throw new XdrException("arguments whose checksum does not match");
                }
            } else {
                try {
                    body = context.unseal(args.getOpaque(args.remaining()));
                } catch (GSSException e) {
                    throw new XdrException("arguments that do not unseal: " + e.getMessage());
                }
            }
            args = new Xdr(body);
            if (args.getInt() != seq) {
                throw new XdrException("arguments sealed with another sequence number");
            }
        }
        if (destroy) {
            contexts.remove(key);
        }
        byte[] seqBytes = new Xdr(4).putInt(seq).toByteArray();
        byte[] verf;
        try {
            verf = context.mic(seqBytes);
        } catch (GSSException e) {
            throw new IOException("cannot sign a reply: " + e.getMessage(), e);
        }
        Wrap wrap = results -> {
            if (svc == GssService.NONE) {
                return results;
            }
            byte[] body = new Xdr(results.length + 4).putInt(seq).putRaw(results, 0, results.length).toByteArray();
            try {
                Xdr out = new Xdr(body.length + 64);
                if (svc == GssService.INTEGRITY) {
                    out.putOpaque(body).putOpaque(context.mic(body));
                } else {
                    out.putOpaque(context.seal(body));
                }
                return out.toByteArray();
            } catch (GSSException e) {
                throw new IOException("cannot seal a reply: " + e.getMessage(), e);
            }
        };
        return new Verdict(RpcPrincipal.gss(context.name, service, call.peerAddress()), args, 6, verf, wrap,
                destroy ? new byte[0] : null);
    }

    private void expireOld() {
        long oldest = System.currentTimeMillis() - maxContextAge.toMillis();
        contexts.values().removeIf(c -> c.created < oldest);
    }

    @Override
    public String toString() {
        return "RPCSEC_GSS krb5, " + minimumService.label() + " or stronger";
    }
}
