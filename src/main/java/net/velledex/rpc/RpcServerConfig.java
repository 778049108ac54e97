package net.velledex.rpc;

import net.velledex.rpc.auth.ServerAuth;

/** How an {@link RpcServer} listens and whom it admits. Immutable: each setter returns a changed copy. */
public final class RpcServerConfig {

    private ServerAuth auth = ServerAuth.sys();
    private int maxConnections = 256;

    private RpcServerConfig() {
    }

    public static RpcServerConfig defaults() {
        return new RpcServerConfig();
    }

    private RpcServerConfig copy() {
        RpcServerConfig c = new RpcServerConfig();
        c.auth = auth;
        c.maxConnections = maxConnections;
        return c;
    }

    public ServerAuth auth() {
        return auth;
    }

    public RpcServerConfig auth(ServerAuth serverAuth) {
        RpcServerConfig c = copy();
        c.auth = serverAuth;
        return c;
    }

    public int maxConnections() {
        return maxConnections;
    }

    public RpcServerConfig maxConnections(int n) {
        RpcServerConfig c = copy();
        c.maxConnections = Math.max(1, n);
        return c;
    }

    /** The port {@link RpcServer#start()} listens on: 2049, NFS's. */
    public int port() {
        return 2049;
    }
}
