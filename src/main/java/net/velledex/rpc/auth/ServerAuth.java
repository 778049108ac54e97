package net.velledex.rpc.auth;

import java.io.IOException;
import java.util.List;

import net.velledex.rpc.RpcException;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The security flavors a server accepts: it checks each call's credential and verifier, unwraps
 * its arguments and wraps its results.
 */
public interface ServerAuth {

    /** A flavor offered, with its GSS service for RPCSEC_GSS (else 0). */
    record Offer(int flavor, int gssService) {}

    /**
     * A call as a flavor sees it.
     *
     * @param header the call's bytes from its xid to the end of its credential, which an RPCSEC_GSS
     *               verifier signs
     * @param args   the arguments as they came
     */
    record Call(int procedure, int credFlavor, byte[] credBody, int verfFlavor, byte[] verfBody, byte[] header,
                Xdr args, String peerAddress) {}

    /** Turns a program's results into what is sent. */
    @FunctionalInterface
    interface Wrap {
        byte[] apply(byte[] results) throws IOException;
    }

    /**
     * What a flavor made of a call: who sent it, its arguments, the verifier of the reply and how
     * the results are wrapped. A {@code control} call is answered with those bytes by the flavor
     * itself, and reaches no program.
     */
    record Verdict(RpcPrincipal principal, Xdr args, int verfFlavor, byte[] verfBody, Wrap wrap, byte[] control) {}

    List<Offer> offers();

    /**
     * Checks a call.
     *
     * @return the verdict, or null when the call is to be dropped unanswered
     * @throws RpcException.Auth to refuse its credentials
     */
    Verdict accept(Call call) throws IOException;

    /** AUTH_SYS and AUTH_NONE: the caller is taken at its word. */
    static ServerAuth sys() {
        return new ServerAuth() {
            @Override
            public List<Offer> offers() {
                return List.of(new Offer(1, 0), new Offer(0, 0));
            }

            @Override
            public Verdict accept(Call call) throws IOException {
                RpcPrincipal principal;
                if (call.credFlavor() == 1) {
                    try {
                        Xdr cred = new Xdr(call.credBody());
                        cred.getInt(); // stamp
                        cred.getString(255); // machine name
                        int uid = cred.getInt();
                        cred.getInt(); // gid
                        int gids = cred.getCount(16);
                        for (int i = 0; i < gids; i++) {
                            cred.getInt();
                        }
                        principal = RpcPrincipal.sys(uid, call.peerAddress());
                    } catch (XdrException e) {
                        throw new RpcException.Auth(1, "an AUTH_SYS credential that does not decode: " + e.getMessage());
                    }
                } else if (call.credFlavor() == 0) {
                    principal = RpcPrincipal.none(call.peerAddress());
                } else {
                    throw new RpcException.Auth(5, "flavor " + call.credFlavor() + " is not accepted here");
                }
                return new Verdict(principal, call.args(), 0, new byte[0], results -> results, null);
            }

            @Override
            public String toString() {
                return "AUTH_SYS, AUTH_NONE";
            }
        };
    }
}
