/*
 * Holds what a server reports about itself and turns it into two ordered maps. Activation adds the
 * identity the NodeSigner supplies, the node id and certificate; check-in leaves out identity and
 * the OS. Optional fields that are null are left out of both maps.
 */
package branevik.licensing.core;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a server reports about itself when it activates and when it checks in.
 */
public final class NodeInfo {

    public final String version;
    public final Instant releaseSignedAt; // null = not reported
    public final boolean fips;
    public final String os;
    public final String hostname;

    public NodeInfo(String version, Instant releaseSignedAt, boolean fips, String os, String hostname) {
        this.version = version;
        this.releaseSignedAt = releaseSignedAt;
        this.fips = fips;
        this.os = os;
        this.hostname = hostname;
    }

    /** The activate call's inventory. */
    public Map<String, Object> forActivate(NodeSigner signer) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", signer.nodeId());
        m.put("cert", signer.certificatePem());
        if (hostname != null)
            m.put("hostname", hostname);
        // Version is always put, even when null, unlike hostname, os and release_signed_at.
        m.put("version", version);
        if (releaseSignedAt != null)
            m.put("release_signed_at", releaseSignedAt.toString());
        m.put("fips", fips);
        if (os != null)
            m.put("os", os);
        return m;
    }

    /** The check-in's inventory (no identity). */
    public Map<String, Object> forCheckin() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("version", version);
        if (releaseSignedAt != null)
            m.put("release_signed_at", releaseSignedAt.toString());
        m.put("fips", fips);
        // Check-in puts hostname after fips and never sends os.
        if (hostname != null)
            m.put("hostname", hostname);
        return m;
    }
}
