package net.velledex.rpc;

import net.velledex.rpc.auth.RpcPrincipal;
import net.velledex.xdr.Xdr;

/**
 * One call as a program sees it: the procedure, its arguments (already unwrapped by the security
 * flavor), who sent it and on which connection.
 */
public record RpcRequest(int procedure, Xdr args, String peer, RpcPrincipal principal, RpcConnection connection) {
}
