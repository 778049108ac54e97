package net.velledex.rpc.auth;

import java.io.IOException;

import net.velledex.rpc.RpcClient;
import net.velledex.xdr.Xdr;

/** The security flavor a client sends its calls with. */
public interface ClientAuth {

    /** What protects one call's data. */
    interface Sealer {
        byte[] wrapArgs(byte[] args) throws IOException;

        /** Checks the reply's verifier and unwraps its results. */
        Xdr unwrapResults(int verfFlavor, byte[] verf, Xdr results) throws IOException;
    }

    /** Seals nothing and checks nothing. */
    Sealer PLAIN = new Sealer() {
        @Override
        public byte[] wrapArgs(byte[] args) {
            return args;
        }

        @Override
        public Xdr unwrapResults(int verfFlavor, byte[] verf, Xdr results) {
            return results;
        }
    };

    /**
     * Drops what this flavor holds on the server's side, so that the next call makes it anew.
     *
     * @return false where there is nothing to make anew
     */
    default boolean refresh() {
        return false;
    }

    /**
     * Writes the credential and verifier of a call whose header, from its xid, is already in {@code call}.
     *
     * @param client the client, for a flavor that has to make calls of its own first
     */
    Sealer writeAuth(Xdr call, RpcClient client) throws IOException;

    static ClientAuth none() {
        return (call, client) -> {
            call.putInt(0).putInt(0).putInt(0).putInt(0);
            return PLAIN;
        };
    }

    static ClientAuth sys(String machineName, int uid, int gid, int[] gids) {
        Xdr body = new Xdr(64).putInt((int) (System.currentTimeMillis() / 1000L)).putString(machineName)
                .putInt(uid).putInt(gid).putInt(Math.min(gids.length, 16));
        for (int i = 0; i < Math.min(gids.length, 16); i++) {
            body.putInt(gids[i]);
        }
        byte[] cred = body.toByteArray();
        return (call, client) -> {
            call.putInt(1).putOpaque(cred).putInt(0).putInt(0);
            return PLAIN;
        };
    }
}
