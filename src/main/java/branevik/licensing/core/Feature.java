/*
 * Maps the feature strings in a license payload to enum constants and back. A lookup table is
 * built once, after every constant exists. Unknown or null ids give null rather than an error.
 */
package branevik.licensing.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The feature ids a license can grant.
 */
public enum Feature {
    /**
     * Each id is the exact string a payload carries. Ids must stay distinct, since a duplicate
     * would replace the earlier entry in BY_ID.
     */
    TWO_FACTOR("two_factor"),
    LDAP("ldap"),
    EVENTS("events"),
    CLOUD_STORAGE("cloud_storage"),
    PGP("pgp"),
    API("api"),
    AI_ASSISTANT("ai_assistant"),
    SHARING_LINKS("sharing_links"),
    REPORTS_BASIC("reports_basic"),
    JOBS("jobs"),
    USER_SHARING("user_sharing"),
    DESKTOP_APPS("desktop_apps"),
    SSO("sso"),
    MONITORING("monitoring"),
    REPORTS_SCHEDULED("reports_scheduled"),
    TUNNELS("tunnels"),
    SOCKS5("socks5"),
    CUSTOM_VFS("custom_vfs"),
    DOWNLOAD_REVISIONS("download_revisions"),
    ALT_HTTP_DOMAINS("alt_http_domains"),
    FORWARD_PROXY("forward_proxy"),
    DMZ("dmz"),
    HA_PAIR("ha_pair"),
    AS2("as2"),
    AS4("as4"),
    RBAC("rbac"),
    FIPS("fips"),
    CLUSTER("cluster"),
    REMOTE_JOB_ENGINES("remote_job_engines"),
    RFILE("rfile"),
    APP_GATEWAY("app_gateway"),
    CERT_VAULTS("cert_vaults"),
    BALANCER("balancer");

    /** The feature string carried in the payload. */
    public final String id;

    Feature(String id) {
        this.id = id;
    }

    static final Map<String, Feature> BY_ID;

    static {
        Map<String, Feature> byId = new HashMap<String, Feature>();
        for (Feature f : values()) byId.put(f.id, f);
        BY_ID = Collections.unmodifiableMap(byId);
    }

    /** Look a feature id up; null when this catalogue does not know it. */
    public static Feature of(String id) {
        // A null id returns null without touching the map. An unknown string also yields null.
        return id == null ? null : BY_ID.get(id);
    }

    @Override
    public String toString() {
        // A constant prints as its payload id, for example "two_factor" for TWO_FACTOR, not as the
        // enum name.
        return id;
    }
}
