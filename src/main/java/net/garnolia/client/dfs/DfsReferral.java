package net.garnolia.client.dfs;

/** One entry of a DFS referral (MS-DFSC 2.2.5): a path and the target it points to. */
public final class DfsReferral {

    private final int version;
    private final int serverType;
    private final int flags;
    private final int timeToLive;
    private final String dfsPath;
    private final String networkAddress;

    DfsReferral(int version, int serverType, int flags, int timeToLive, String dfsPath, String networkAddress) {
        this.version = version;
        this.serverType = serverType;
        this.flags = flags;
        this.timeToLive = timeToLive;
        this.dfsPath = dfsPath;
        this.networkAddress = networkAddress;
    }

    /** The target, {@code \\server\share[\path]}. */
    public String networkAddress() {
        return networkAddress;
    }

    public String dfsPath() {
        return dfsPath;
    }

    /** Seconds the referral may be cached. */
    public int timeToLive() {
        return timeToLive;
    }

    /** A name-list referral answers a domain or DC query, not a path. */
    boolean isNameList() {
        return (flags & 0x0002) != 0;
    }

    @Override
    public String toString() {
        return "v" + version + (serverType == 1 ? " root " : " link ") + dfsPath + " -> " + networkAddress
            + " ttl " + timeToLive + "s";
    }
}
