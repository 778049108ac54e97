package net.velledex.client;

import java.util.UUID;

import net.velledex.rpc.RpcConfig;

/** How an {@link Nfs4Client} connects and sizes its calls. Immutable: each setter returns a changed copy. */
public final class Nfs4Config {

    private int port = 2049;
    private RpcConfig rpc = RpcConfig.defaults();
    private int maxReadSize = 1024 * 1024;
    private int maxWriteSize = 1024 * 1024;
    private int slotCount = 16;
    private String idDomain = "";
    private String clientOwnerId = "nfs4-client-" + UUID.randomUUID();

    private Nfs4Config() {
    }

    public static Nfs4Config defaults() {
        return new Nfs4Config();
    }

    private Nfs4Config copy() {
        Nfs4Config c = new Nfs4Config();
        c.port = port;
        c.rpc = rpc;
        c.maxReadSize = maxReadSize;
        c.maxWriteSize = maxWriteSize;
        c.slotCount = slotCount;
        c.idDomain = idDomain;
        c.clientOwnerId = clientOwnerId;
        return c;
    }

    public int port() { return port; }
    public Nfs4Config port(int p) { var c = copy(); c.port = p; return c; }

    public RpcConfig rpc() { return rpc; }
    public Nfs4Config rpc(RpcConfig r) { var c = copy(); c.rpc = r; return c; }

    /** The most data one READ asks for; the session may allow less. */
    public int maxReadSize() { return maxReadSize; }
    public Nfs4Config maxReadSize(int bytes) { var c = copy(); c.maxReadSize = Math.max(512, bytes); return c; }

    /** The most data one WRITE carries; the session may allow less. */
    public int maxWriteSize() { return maxWriteSize; }
    public Nfs4Config maxWriteSize(int bytes) { var c = copy(); c.maxWriteSize = Math.max(512, bytes); return c; }

    /** The requests asked to be in flight at once; the server may grant fewer. */
    public int slotCount() { return slotCount; }
    public Nfs4Config slotCount(int n) { var c = copy(); c.slotCount = Math.max(1, n); return c; }

    /** The NFSv4 id domain: owner names in it are shown without it. */
    public String idDomain() { return idDomain; }
    public Nfs4Config idDomain(String domain) { var c = copy(); c.idDomain = domain == null ? "" : domain; return c; }

    /** The name this client gives itself in EXCHANGE_ID: the same name finds its earlier state. */
    public String clientOwnerId() { return clientOwnerId; }
    public Nfs4Config clientOwnerId(String id) { var c = copy(); c.clientOwnerId = id; return c; }
}
