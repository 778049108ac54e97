package net.velledex.rpc;

import java.io.IOException;

import net.velledex.xdr.Xdr;

/** A program an {@link RpcServer} serves. Procedure 0, NULL, is answered by the server itself. */
public interface RpcProgram {

    int program();

    int lowVersion();

    int highVersion();

    /**
     * Carries out one call, writing its results into {@code reply}. An {@link RpcException.Accept}
     * answers with its accept_stat instead; an {@link net.velledex.xdr.XdrException} with GARBAGE_ARGS.
     */
    void dispatch(RpcRequest request, Xdr reply) throws IOException;
}
