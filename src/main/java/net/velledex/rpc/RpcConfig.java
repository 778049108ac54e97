package net.velledex.rpc;

/** How an {@link RpcClient} connects. Immutable: each setter returns a changed copy. */
public final class RpcConfig {

    private int connectTimeoutMs = 15_000;
    private int callTimeoutMs = 60_000;
    private boolean privilegedPort = true;

    private RpcConfig() {
    }

    public static RpcConfig defaults() {
        return new RpcConfig();
    }

    private RpcConfig copy() {
        RpcConfig c = new RpcConfig();
        c.connectTimeoutMs = connectTimeoutMs;
        c.callTimeoutMs = callTimeoutMs;
        c.privilegedPort = privilegedPort;
        return c;
    }

    public int connectTimeoutMs() {
        return connectTimeoutMs;
    }

    public RpcConfig connectTimeoutMs(int ms) {
        RpcConfig c = copy();
        c.connectTimeoutMs = ms;
        return c;
    }

    public int callTimeoutMs() {
        return callTimeoutMs;
    }

    public RpcConfig callTimeoutMs(int ms) {
        RpcConfig c = copy();
        c.callTimeoutMs = ms;
        return c;
    }

    /** Whether to connect from a port below 1024, as servers that trust AUTH_SYS ask. */
    public boolean privilegedPort() {
        return privilegedPort;
    }

    public RpcConfig privilegedPort(boolean privileged) {
        RpcConfig c = copy();
        c.privilegedPort = privileged;
        return c;
    }
}
