/*
 * Holds the NFSv4.1 server settings as a value object. defaults() builds the first instance from
 * the field initializers. Each setter clones it with copy() and changes one field, so a chain of
 * setters leaves earlier instances untouched. Some setters raise low inputs to a floor, some
 * reject null or empty input, and the rest store what they are given. leaseMillis gives package
 * code the lease length in milliseconds.
 */
package net.velledex.server;

import java.nio.charset.StandardCharsets;

import net.velledex.proto.FileHandle;
import net.velledex.proto.NfsImplId;
import net.velledex.rpc.RpcServerConfig;
import net.velledex.rpc.gss.GssService;
import net.velledex.server.vfs.NfsAuthenticator;

/// Everything the NFSv4.1 server is configured with.
///
/// Instances are immutable: every setter returns a changed copy.
///
/// The default minimumFileService is NONE, which is to say nobody is
/// asked anything at all.
public final class Nfs4ServerConfig {

    private RpcServerConfig rpc = RpcServerConfig.defaults();
    /**
     * No default is set, so this stays null until authenticator(...) is called.
     */
    private NfsAuthenticator authenticator;

    private int leaseSeconds = 90;
    private int maxRequestSize = 1024 * 1024;
    private int maxResponseSize = 1024 * 1024;
    private int maxCachedResponseSize = 8 * 1024;
    private int maxSlots = 64;
    private int maxOperationsPerCompound = 256;

    /// Number of entries kept in the filehandle cache.
    private int filehandleCacheSize = 100_000;

    /// Upper bound on the number of entries returned by one READDIR.
    private int readDirMaxEntries = 4096;

    /**
     * The default root handle is the US-ASCII bytes of a fixed string. Any replacement must be
     * non-empty (see rootHandle(FileHandle)).
     */
    private FileHandle rootHandle = new FileHandle("nfs4-export-root".getBytes(StandardCharsets.US_ASCII));
    /**
     * Never null: the setter stores "" when given null.
     */
    private String serverScope = "";
    /**
     * Null by default, and the setter also accepts null.
     */
    private String serverOwnerId;
    private NfsImplId implId = NfsImplId.of("vendor.example", "nfs4-server 1.0");

    private GssService minimumFileService = GssService.NONE;

    /**
     * Private, so defaults() and copy() are the only ways to create an instance.
     */
    private Nfs4ServerConfig() {}

    public static Nfs4ServerConfig defaults() {
        return new Nfs4ServerConfig();
    }

    /**
     * Must copy every field. A field left out here would silently fall back to its initializer on
     * every setter call.
     */
    private Nfs4ServerConfig copy() {
        var c = new Nfs4ServerConfig();
        c.rpc = rpc;
        c.authenticator = authenticator;
        c.leaseSeconds = leaseSeconds;
        c.maxRequestSize = maxRequestSize;
        c.maxResponseSize = maxResponseSize;
        c.maxCachedResponseSize = maxCachedResponseSize;
        c.maxSlots = maxSlots;
        c.maxOperationsPerCompound = maxOperationsPerCompound;
        c.filehandleCacheSize = filehandleCacheSize;
        c.readDirMaxEntries = readDirMaxEntries;
        c.rootHandle = rootHandle;
        c.serverScope = serverScope;
        c.serverOwnerId = serverOwnerId;
        c.implId = implId;
        c.minimumFileService = minimumFileService;
        return c;
    }

    public RpcServerConfig rpc() { return rpc; }
    public Nfs4ServerConfig rpc(RpcServerConfig rpcConfig) { var c = copy(); c.rpc = rpcConfig; return c; }

    public NfsAuthenticator authenticator() { return authenticator; }
    public Nfs4ServerConfig authenticator(NfsAuthenticator auth) {
        var c = copy();
        c.authenticator = auth;
        return c;
    }

    public GssService minimumFileService() { return minimumFileService; }
    public Nfs4ServerConfig minimumFileService(GssService service) {
        // Unlike most setters here, null is refused rather than stored.
        if (service == null) throw new IllegalArgumentException("service == null");
        var c = copy();
        c.minimumFileService = service;
        return c;
    }

    public int leaseSeconds() { return leaseSeconds; }
    public Nfs4ServerConfig leaseSeconds(int seconds) {
        var c = copy();
        // Lease length has a floor of 5 seconds: leaseSeconds(2) stores 5, and leaseSeconds(120)
        // stores 120.
        c.leaseSeconds = Math.max(5, seconds);
        return c;
    }

    public int maxRequestSize() { return maxRequestSize; }
    /**
     * The three size setters below store the value unchanged, so zero or negative byte counts are
     * accepted.
     */
    public Nfs4ServerConfig maxRequestSize(int bytes) { var c = copy(); c.maxRequestSize = bytes; return c; }

    public int maxResponseSize() { return maxResponseSize; }
    public Nfs4ServerConfig maxResponseSize(int bytes) { var c = copy(); c.maxResponseSize = bytes; return c; }

    public int maxCachedResponseSize() { return maxCachedResponseSize; }
    public Nfs4ServerConfig maxCachedResponseSize(int bytes) { var c = copy(); c.maxCachedResponseSize = bytes; return c; }

    public int maxSlots() { return maxSlots; }
    /**
     * At least one slot: maxSlots(0) or a negative count stores 1.
     */
    public Nfs4ServerConfig maxSlots(int n) { var c = copy(); c.maxSlots = Math.max(1, n); return c; }

    public int maxOperationsPerCompound() { return maxOperationsPerCompound; }
    /**
     * The floor is 2 operations: maxOperationsPerCompound(1) stores 2.
     */
    public Nfs4ServerConfig maxOperationsPerCompound(int n) { var c = copy(); c.maxOperationsPerCompound = Math.max(2, n); return c; }

    public int filehandleCacheSize() { return filehandleCacheSize; }
    /**
     * The cache keeps at least 64 entries: filehandleCacheSize(10) stores 64.
     */
    public Nfs4ServerConfig filehandleCacheSize(int entries) { var c = copy(); c.filehandleCacheSize = Math.max(64, entries); return c; }

    public int readDirMaxEntries() { return readDirMaxEntries; }
    public Nfs4ServerConfig readDirMaxEntries(int n) { var c = copy(); c.readDirMaxEntries = Math.max(1, n); return c; }

    public FileHandle rootHandle() { return rootHandle; }
    public Nfs4ServerConfig rootHandle(FileHandle handle) {
        // A null handle or one with no bytes is refused before any copy is made.
        if (handle == null || handle.isEmpty()) throw new IllegalArgumentException("the export root needs a filehandle");
        var c = copy();
        c.rootHandle = handle;
        return c;
    }

    public String serverScope() { return serverScope; }
    public Nfs4ServerConfig serverScope(String scope) { var c = copy(); c.serverScope = scope == null ? "" : scope; return c; }

    public String serverOwnerId() { return serverOwnerId; }
    public Nfs4ServerConfig serverOwnerId(String id) { var c = copy(); c.serverOwnerId = id; return c; }

    public NfsImplId implId() { return implId; }
    public Nfs4ServerConfig implId(NfsImplId id) { var c = copy(); c.implId = id; return c; }

    /// The lease length in milliseconds.
    long leaseMillis() {
        // The cast to long comes before the multiply so large values do not overflow int. For
        // example, 3,000,000 seconds × 1000 is 3,000,000,000, which is above Integer.MAX_VALUE
        // (2,147,483,647).
        return (long) leaseSeconds * 1000L;
    }
}
