package branevik.licensing;

import com.branevik.client.Common;
import com.branevik.job.JobBroker;
import com.branevik.utils.fips.Fips;

import branevik.cluster.NodeIdentity;
import branevik.licensing.core.Feature;
import branevik.licensing.core.Json;
import branevik.licensing.core.License;
import branevik.licensing.core.LicenseException;
import branevik.licensing.core.LicenseVerifier;
import branevik.licensing.core.NodeInfo;
import branevik.licensing.core.NodeSigner;
import branevik.licensing.core.Revocations;
import branevik.licensing.core.ServiceClient;
import branevik.licensing.core.TrustedClock;
import branevik.server.ServerStatus;
import branevik.update.Running;
import branevik.update.UpdateKeys;

import java.io.File;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The server side of licensing: starts the license service with hooks built from the live
 * server, hands the license state to DMZ instances, and answers the entitlement queries the
 * rest of the server asks.
 */
public final class ServerLicensing extends LicenseNotices {

    /**
     * The one instance handed to the service as its notices; changed and alert run on it.
     */
    static final ServerLicensing NOTICES = new ServerLicensing();

    /** The settings keys that carry the internal server's license state to a DMZ instance. */
    public static final String DMZ_FILE = "license_file";
    public static final String DMZ_STATE = "license_state";
    public static final String DMZ_REASON = "license_reason";
    public static final String DMZ_NODE_ID = "license_node_id";
    public static final String DMZ_NODE_PIN = "license_node_pin";
    /** The held revocation list, sent along with the license. */
    public static final String DMZ_REVOCATIONS = "license_revocations";
    /** Peak concurrent connections since the last usage report. */
    static volatile int connectionsPeak = 0;
    /** The last cluster group size seen. */
    static volatile int clusterNodes = 1;

    /** Starts the license service. A DMZ instance does not run the service: it applies the
     *  license state it was sent. Returns what the BraneVik 11 registration migration
     *  reported. */
    public static synchronized boolean start(Properties prefs) {
        // A DMZ never starts the service or runs the v11 migration. It only applies the state sent
        // in prefs and returns false.
        if (Common.dmz_mode) {
            dmzReceived(prefs);
            return false;
        }
        LicenseStore store = LicenseStore.server();
        boolean v11NeedsAction = false;
        try {
            // The migration runs before the already-running check, so it is attempted on every
            // call, including a repeated start.
            v11NeedsAction = V11Registration.migrate(prefs, store);
        } catch (Throwable t) {
            LicenseLog.log(0, "The BraneVik 11 registration could not be moved: " + t);
        }
        // start is synchronized, so two callers cannot both see null here and create two services.
        if (LicenseService.instance != null) {
            return v11NeedsAction;              // already running
        }
        try {
            LicenseService s = new LicenseService(config(store));
            // Assigned before start(), so anything start() reaches through LicenseService.instance
            // sees this service. If start() throws, the instance stays assigned.
            LicenseService.instance = s;
            s.start();
        } catch (Throwable t) {
            // The server still starts, but unlicensed.
            LicenseLog.log(0, "The license could not be loaded (" + t
                    + "); the server starts unlicensed and serves no users until a license is activated.");
            // The published state is unlicensed with reason not_verified, so non-admin logins are
            // refused until a license is activated.
            Licensing.publish(Entitlements.unlicensed("not_verified", java.time.Instant.now()));
        }
        // Publish the entitlement flags through Common.System2.
        flags(Licensing.snapshot());
        return v11NeedsAction;
    }

    /** The user-facing listeners just came up. */
    public static void listenersUp() {
        LicenseService s = LicenseService.instance;
        if (s != null) s.listenersUp();
    }

    /** The server is closing: stop the license service. */
    public static void stop() {
        LicenseService s = LicenseService.instance;
        if (s != null) s.stop();
    }

    /**
     * Builds the service's hooks against the live server's classes.
     *
     * @param store this instance's license store.
     * @return the service configuration.
     */
    static LicenseService.Config config(LicenseStore store) {
        LicenseService.Config c = new LicenseService.Config();
        c.store = store;
        c.development = development();
        // development must be set first, since it decides whether the dev roots are added.
        c.roots = roots(c.development);
        c.signer = ServerLicensing::signer;
        c.buildSignedAt = buildSignedAt();
        c.buildVersion = version();
        c.fips = ServerLicensing::fipsMode;
        // A supplier, so version, FIPS mode and host name are read each time a node report is
        // built. The host name is null unless sending is allowed and crushmft.hostname is set.
        c.node = () -> new NodeInfo(version(), c.buildSignedAt, fipsMode(),
                System.getProperty("os.name"),
                sendHostname() ? System.getProperty("crushmft.hostname", null) : null);
        c.evidence = ServerLicensing::evidence;
        c.usage = ServerLicensing::usage;
        c.notices = NOTICES;
        c.proxy = proxyText();
        // The license_url setting (addresses split by commas) names the service; unset, the client
        // takes ServiceClient.DEFAULT_URL.
        c.defaultUrls = Arrays.asList(ServerStatus.SG("license_url").split(","));
        c.transport = ServiceClient.http(httpClient());
        return c;
    }

    /** A development build: an unsigned build, or one with no running version. */
    static boolean development() {
        Running.init();
        return Running.unsigned || Running.version == null;
    }

    /** The accepted roots of this build: the built-in roots, plus the development roots in a
     *  development build. */
    static Map<String, PublicKey> roots(boolean development) {
        Map<String, PublicKey> m = new LinkedHashMap<>(UpdateKeys.roots());
        if (development) {
            try (InputStream in = ServerLicensing.class.getResourceAsStream("/assets/licensing/dev_roots.txt")) {
                // A missing resource leaves only the built-in roots, and a read or parse failure
                // is logged with the same result. putAll lets a dev root replace a built-in root
                // under the same key.
                if (in != null) m.putAll(LicenseVerifier.parseRoots(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                LicenseLog.log(0, "The development license roots could not be read: " + e);
            }
        }
        return m;
    }

    /** This node's signer: its identity, or a clear failure if the node has no usable identity. */
    static NodeSigner signer() {
        NodeIdentity n = NodeIdentity.get();
        // Throws rather than returning null. dmzSettings catches this and sends an empty id and
        // pin.
        if (n == null) throw new IllegalStateException("this node has no identity: " + NodeIdentity.problem());
        try {
            return NodeSigner.of(n.id, n.cert, n.key);
        } catch (Exception e) {
            throw new IllegalStateException("this node's identity cannot sign: " + e.getMessage(), e);
        }
    }

    /** The running version, for the node report. */
    static String version() {
        Running.init();
        if (Running.version != null) return Running.version;
        try {
            String v = ServerStatus.version_info_str + ServerStatus.sub_version_info_str;
            // Strips a leading "version" word in any case, together with its spaces. "Version
            // 11.1" and ".2" give "11.1.2".
            return v.replaceFirst("^(?i)version\\s+", "").trim();
        } catch (Throwable t) {
            return "27";
        }
    }

    /** When this build was signed, for the updates-until rule: the release.txt signed_at of the
     *  running version, else the build time. Null when neither is known. */
    static java.time.Instant buildSignedAt() {
        Running.init();
        String v = Running.version;
        String why = null;
        if (v != null) {
            try {
                branevik.update.VersionStore vs =
                        new branevik.update.VersionStore(Running.home);
                // An incomplete version falls back to the top manifest. That manifest is accepted
                // only if it names this same version.
                branevik.update.Manifest m = vs.complete(v) ? vs.manifest(v) : vs.topManifest();
                String s = m.signedAt();
                // signed_at is parsed as an ISO-8601 instant. A malformed value throws, is caught
                // below, and the build time is used instead.
                if (!v.equals(m.version())) why = "the release.txt at the top is of version " + m.version();
                else if (s != null && !s.isEmpty()) return java.time.Instant.parse(s);
                else why = "its release.txt has no signed_at";
            } catch (Exception e) {
                // Logged below.
                why = e.getMessage() == null ? e.toString() : e.getMessage();
            }
        }
        long t = branevik.handlers.StaleBuild.buildTime();
        // A build time of 0 or less means unknown. With no release time either, null is returned.
        java.time.Instant built = t > 0 ? java.time.Instant.ofEpochMilli(t) : null;
        // Logged at level 0 when a version exists but its release time could not be read. A
        // development build logs at level 1 instead.
        if (v != null) LicenseLog.log(0, "The release time of version " + v
                + " could not be read (" + why + ")"
                + (built == null ? "." : "; the license's updates-until is judged against the build date, " + built + "."));
        else if (built != null) LicenseLog.log(1,
                "A development build (no release.txt): the license's updates-until is judged against the build date, " + built + ".");
        return built;
    }

    /** Whether FIPS mode is requested. */
    static boolean fipsMode() {
        try {
            return Fips.requested();
        } catch (Throwable t) {
            // If the FIPS library cannot be reached, the crushmft.fips property decides, and it
            // defaults to false.
            return "true".equalsIgnoreCase(System.getProperty("crushmft.fips", "false").trim());
        }
    }

    /** Whether the host name may be sent with the node report. */
    static boolean sendHostname() {
        try {
            // Only the text "false", in any case, withholds the host name. An unset setting or a
            // failed read sends it.
            return !"false".equalsIgnoreCase(ServerStatus.SG("license_send_hostname"));
        } catch (Throwable t) {
            return true;
        }
    }

    /** Time evidence: the newest modification time of prefs.XML, the logs folder and the
     *  log file. */
    static List<java.time.Instant> evidence() {
        List<File> f = new ArrayList<>();
        // The property is a folder prefix ending in a separator: "./" gives "./prefs.XML".
        String prefs = System.getProperty("crushmft.prefs", "./");
        f.add(new File(prefs + "prefs.XML"));
        f.add(new File(branevik.handlers.Common.logsFolder()));
        try {
            String log = ServerStatus.change_vars_to_values_static(ServerStatus.SG("log_location"), null, null, null);
            if (log != null && !log.isEmpty()) f.add(new File(log));
        } catch (Throwable ignored) { }
        java.time.Instant t = TrustedClock.newestModified(f);
        // When no time could be read, the result is an empty list, never a list holding null.
        return t == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(t);
    }

    /** Usage for the check-in: the peak concurrent connections since the last report (reset
     *  on each read) and the node counts. */
    static Map<String, Object> usage() {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("connections_peak", connectionsPeak);
        // The reset comes after the value is copied into the map, so each check-in reports the
        // peak since the previous one.
        connectionsPeak = 0;
        u.put("dmz_nodes", dmzCount(null));
        u.put("cluster_nodes", clusterNodes);
        return u;
    }

    /** The update HTTP proxy as text, else the JVM's https proxy; null when there is none. */
    static String proxyText() {
        try {
            String host = ServerStatus.SG("update_proxy_host");
            String type = ServerStatus.SG("update_proxy_type");
            String port = ServerStatus.SG("update_proxy_port");
            if (host != null && !host.isEmpty() && (type == null || type.isEmpty() || type.toLowerCase().startsWith("http"))
                    && port != null && port.trim().matches("[0-9]+")) {
                return (type != null && !type.isEmpty() ? type + "://" : "") + host + ":" + port.trim();
            }
        } catch (Throwable ignored) { }
        if (!System.getProperty("https.proxyHost", "").isEmpty())
            return System.getProperty("https.proxyHost") + ":" + System.getProperty("https.proxyPort", "443");
        return null;
    }

    /** The HTTP client for the check-in: a connect timeout, no redirects, the update proxy
     *  when it is an HTTP proxy, and the default TLS context. */
    static HttpClient httpClient() {
        HttpClient.Builder b = HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NEVER);
        // The JVM default, replaced by the configured update proxy.
        java.net.ProxySelector ps = java.net.ProxySelector.getDefault();
        try {
            String type = ServerStatus.SG("update_proxy_type");
            String host = ServerStatus.SG("update_proxy_host");
            if (host != null && !host.isEmpty()) {
                // A non-HTTP type such as socks is ignored and the JVM default selector is kept.
                // Proxy credentials below are still registered.
                if (type != null && !type.isEmpty() && !type.toLowerCase().startsWith("http")) {
                    LicenseLog.log(0, "The update proxy is " + type
                            + ": the license check-in goes through HTTP proxies only, so it goes without it.");
                } else {
                    // A port that is not a number throws here. The catch logs it and the default
                    // selector stays.
                    ps = java.net.ProxySelector.of(new java.net.InetSocketAddress(host,
                            Integer.parseInt(ServerStatus.SG("update_proxy_port").trim())));
                }
                String user = ServerStatus.SG("update_proxy_user");
                if (user != null && !user.isEmpty()) {
                    String pass = Common.encryptDecrypt(ServerStatus.SG("update_proxy_pass"), false);
                    b.authenticator(new java.net.Authenticator() {
                        @Override
                        protected java.net.PasswordAuthentication getPasswordAuthentication() {
                            // Credentials answer proxy challenges only, never a challenge from the
                            // license server itself.
                            return (getRequestorType() == RequestorType.PROXY)
                                    ? new java.net.PasswordAuthentication(user, pass.toCharArray()) : null;
                        }
                    });
                }
            }
        } catch (Throwable t) {
            LicenseLog.log(0, "The update proxy settings could not be used for the license check-in: " + t);
        }
        // ProxySelector.getDefault may be null; the builder then gets no proxy.
        if (ps != null) b.proxy(ps);
        try {
            // On failure the builder keeps its own default context.
            b.sslContext(javax.net.ssl.SSLContext.getDefault());
        } catch (Exception e) {
            LicenseLog.log(0, "The default TLS context could not be read: " + e);
        }
        return b.build();
    }

    /**
     * Whether a new login must be refused, as the reason shown to the user, or null when the
     * login may proceed. Logins on the admin site are always admitted.
     *
     * @param user        the connecting user.
     * @param site        the login site.
     * @param nonAdminSessions the current non-admin sessions.
     * @return the refusal reason, or null to admit.
     */
    public static String loginRefusal(String user, String site, int nonAdminSessions) {
        return loginRefusal(user, site, nonAdminSessions, false);
    }

    /** As above, naming whether the user holds a role that an orchestrator admits. */
    public static String loginRefusal(String user, String site, int nonAdminSessions, boolean roleHolder) {
        // Checked before anything else, so an admin-site login is admitted even when unlicensed or
        // when the service never started.
        if (Licensing.isAdminSite(site)) return null;
        Entitlements e = Licensing.snapshot();
        // Checked before servesUsers and the limits, so an orchestrator admits a role holder
        // whatever the connection and user limits are.
        if (e.orchestrator()) {
            // An orchestrator admits only role holders.
            if (roleHolder) return null;
            return Licensing.noUsersMessage();
        }
        if (!e.servesUsers()) return Licensing.noUsersMessage();
        long conn = e.limit(branevik.licensing.core.Limit.CONNECTIONS);
        // nonAdminSessions + 1 counts the session being admitted. With a limit of 10, a tenth open
        // session gives 11 > 10 and is refused, while 9 open gives 10 and is admitted. A limit of
        // 0 or less means no cap.
        if (conn > 0 && nonAdminSessions + 1 > conn)
            return "This server's license allows " + conn + " connections";
        // The active-users limit; the user is recorded in signedIn().
        LicenseService s = LicenseService.instance;
        // allows only asks. The user is counted later by signedIn, so a refused login adds nothing
        // to the active-users count.
        if (s != null && !s.activeUsers().allows(user, s.clock.now()))
            return "This server's license allows " + e.limit(branevik.licensing.core.Limit.ACTIVE_USERS) + " users";
        return null;
    }

    /** Records a signed-in user for the active-users count; admin site logins are not counted. */
    public static void signedIn(String user, String site) {
        if (Licensing.isAdminSite(site)) return;
        LicenseService s = LicenseService.instance;
        if (s != null) s.activeUsers().signedIn(user, s.clock.now());
    }

    /** The current connection count feeding the peak metric. */
    public static void connections(int n) {
        // Only raises the peak; a lower count leaves it until usage() resets it.
        if (n > connectionsPeak) connectionsPeak = n;
    }

    /** The DMZ instances currently linked that are not the given one. */
    static int dmzCount(String except) {
        int n = 0;
        java.util.Enumeration<?> en = branevik.server.daemon.DMZBus.instanceNames();
        while (en.hasMoreElements()) {
            String name = String.valueOf(en.nextElement());
            // A null except counts every linked instance.
            if (except != null && except.equals(name)) continue;
            // A name with no DMZBus entry is known but not linked, and is not counted.
            if (branevik.server.daemon.DMZBus.get(name) != null) n++;
        }
        return n;
    }

    /** Whether linking the given DMZ instance is refused, as the reason; null when the link
     *  may proceed. */
    public static String dmzRefusal(String instance) {
        if (!Licensing.has(branevik.licensing.core.Feature.DMZ)) {
            return Licensing.refusal(branevik.licensing.core.Feature.DMZ);
        }
        long max = Licensing.limit(branevik.licensing.core.Limit.DMZ_NODES);
        int linked = dmzCount(instance);
        // linked leaves out the instance being linked, so linking it again does not count it
        // twice. With max 2 and two others linked, 2 + 1 > 2 refuses it.
        if (max > 0 && linked + 1 > max) {
            String msg = "This server's license allows " + max + " DMZ instance" + (max == 1 ? "" : "s")
                    + "; " + linked + " are linked. The DMZ " + instance + " is not linked.";
            LicenseService s = LicenseService.instance;
            // The alert is raised only while the service runs; the refusal text is returned either
            // way.
            if (s != null) NOTICES.alertOnce("license_limited", msg, s);
            return msg;
        }
        return null;
    }

    /** Fills a DMZ instance's settings with the license, its state, this node's id and pin,
     *  and the revocation list. */
    public static void dmzSettings(java.util.Properties instanceSettings) {
        Entitlements e = Licensing.snapshot();
        LicenseService s = LicenseService.instance;
        // With no running service, the file and revocations go out as empty strings, and the DMZ
        // treats an empty file as unlicensed.
        String file = s == null ? null : s.store.license();
        instanceSettings.put(DMZ_FILE, file == null ? "" : file);
        instanceSettings.put(DMZ_STATE, e.state.id());
        instanceSettings.put(DMZ_REASON, e.reason == null ? "" : e.reason);
        try {
            // Uses the running service's signer when there is one, else builds one from the node
            // identity. If either throws, an empty id and pin are sent.
            NodeSigner n = s != null ? s.signer() : signer();
            instanceSettings.put(DMZ_NODE_ID, n.nodeId());
            instanceSettings.put(DMZ_NODE_PIN, LicenseService.pin(n));
        } catch (RuntimeException ex) {
            instanceSettings.put(DMZ_NODE_ID, "");
            instanceSettings.put(DMZ_NODE_PIN, "");
        }
        String rev = s == null ? null : s.store.get("revocations");
        instanceSettings.put(DMZ_REVOCATIONS, rev == null ? "" : rev);
    }

    /** The license part of the hash the DMZ reports. */
    public static String dmzHashPart() {
        Entitlements e = Licensing.snapshot();
        // Any change of license id, serial, state or reason changes the hash. No license gives
        // "-:" + state + ":" + reason, and a null reason is written as "null".
        return (e.license == null ? "-" : e.license.licenseId + ":" + e.license.serial)
                + ":" + e.state.id() + ":" + e.reason;
    }

    /** A DMZ instance applies the internal server's license it was sent, verified here against
     *  this build's roots and the sending node's id and pin. */
    public static void dmzReceived(java.util.Properties settings) {
        boolean dev = development();
        dmzReceived(settings, roots(dev), dev);
    }

    /** As above, verified against the given roots. */
    static synchronized void dmzReceived(java.util.Properties settings, Map<String, PublicKey> trusted,
                      boolean dev) {
        java.time.Instant now = java.time.Instant.now();
        String file = settings == null ? "" : settings.getProperty(DMZ_FILE, "");
        String state = settings == null ? "" : settings.getProperty(DMZ_STATE, "");
        String nodeId = settings == null ? "" : settings.getProperty(DMZ_NODE_ID, "");
        String pin = settings == null ? "" : settings.getProperty(DMZ_NODE_PIN, "");
        Entitlements e;
        if (file.trim().isEmpty()) {
            // A null settings always gives an empty state, so settings is not read here when null.
            // An empty state means nothing was sent and is reported as no_license; otherwise the
            // internal server's reason is passed on.
            e = Entitlements.unlicensed(state.isEmpty() ? "no_license" : settings.getProperty(DMZ_REASON, "no_license"), now);
        } else {
            try {
                // A paired DMZ takes a license only from the controller it was paired with. This
                // check runs before verification, so a mismatch reports other_server rather than a
                // verifier reason.
                if (!pairedWith(pin)) throw new LicenseException("other_server",
                        "The license is not bound to the internal server this DMZ was paired with.");
                Revocations r = null;
                String rt = settings.getProperty(DMZ_REVOCATIONS, "");
                // A revocation list that does not parse is dropped, and verification runs without
                // one instead of failing.
                if (!rt.isEmpty()) { try { r = Revocations.parse(rt); } catch (Exception ignored) { r = null; } }
                // The license is verified again with this DMZ's own roots. Expect.node binds it to
                // the sending node's id and pin, so the sent state alone never licenses the DMZ.
                License l = new LicenseVerifier(trusted, dev, r)
                        .verify(file, LicenseVerifier.Expect.node("crushmft", nodeId, pin));
                // A limited or unlicensed internal server leaves the DMZ unlicensed.
                if (state.equals(Entitlements.State.LIMITED.id()) || state.equals(Entitlements.State.UNLICENSED.id())) {
                    // The license verifies but grants no features and FREE limits. The reason is
                    // prefixed, e.g. hours_used becomes "server_hours_used".
                    e = new Entitlements(Entitlements.State.UNLICENSED, "server_" + settings.getProperty(DMZ_REASON, state),
                            l, java.util.EnumSet.noneOf(branevik.licensing.core.Feature.class),
                            branevik.licensing.core.Limits.FREE, now, null, l.devRoot());
                } else {
                    e = Entitlements.of(l, now, l.dateReason(now, buildSignedAt()), null, fipsMode(), null);
                }
            } catch (LicenseException ex) {
                LicenseLog.log(0, "The internal server's license does not verify on this DMZ ("
                        + ex.reason + "): " + ex.getMessage() + ". The DMZ serves no users.");
                e = Entitlements.unlicensed(ex.reason, now);
            }
        }
        Licensing.publish(e);
        LicenseLog.log(0, "DMZ: the internal server's license: " + e + ".");
    }

    /** Whether the given pin belongs to the internal server this DMZ was paired with. */
    static boolean pairedWith(String pin) {
        try {
            // An unpaired DMZ has nothing to compare, so any pin passes. The pin is matched
            // case-insensitively as a substring of each controller value, then of the whole map
            // text.
            if (!branevik.cluster.ClusterDmz.paired()) return true;   // unpaired: nothing to compare
            java.util.Properties c = branevik.cluster.ClusterDmz.controllers();
            for (Object v : c.values()) {
                if (String.valueOf(v).toUpperCase().contains(pin.toUpperCase())) return true;
            }
            return c.toString().toUpperCase().contains(pin.toUpperCase());
        } catch (Throwable t) {
            return true;
        }
    }

    /** The internal server sends its current license to every linked DMZ instance. */
    static void pushToDmzs() {
        // Only the internal server pushes; a DMZ never forwards the license.
        if (Common.dmz_mode) return;
        java.util.Enumeration<?> en = branevik.server.daemon.DMZBus.instanceNames();
        while (en.hasMoreElements()) {
            String name = String.valueOf(en.nextElement());
            if (branevik.server.daemon.DMZBus.get(name) == null) continue;
            // Each instance gets a fresh Properties filled from the current snapshot.
            java.util.Properties p = new java.util.Properties();
            dmzSettings(p);
            branevik.server.daemon.DMZBus.sendCommand(name, p, "PUT:LICENSE", "");
        }
    }

    /** Whether a cluster group of this many nodes is refused, as the reason; null when allowed. */
    public static String clusterRefusal(int groupSize) {
        // Recorded before the checks, so usage reports the group size even when it is refused. A
        // size below 1 is stored as 1.
        clusterNodes = Math.max(1, groupSize);
        if (!Licensing.has(branevik.licensing.core.Feature.HA_PAIR)
                && !Licensing.has(branevik.licensing.core.Feature.CLUSTER)) {
            return Licensing.refusal(branevik.licensing.core.Feature.HA_PAIR);
        }
        Entitlements e = Licensing.snapshot();
        // The license's group-size limit; without one, a pair for HA and no cap for a
        // cluster (0 = uncapped).
        long max = e.limits.has(branevik.licensing.core.Limit.CLUSTER_NODES)
                ? e.limit(branevik.licensing.core.Limit.CLUSTER_NODES)
                : (Licensing.has(branevik.licensing.core.Feature.CLUSTER) ? 0 : 2);
        // groupSize counts this node as well. With only HA_PAIR and no CLUSTER_NODES limit, max is
        // 2, so a group of 3 is refused. With CLUSTER and no limit, max is 0 and the check is
        // skipped.
        if (max > 0 && groupSize > max) {
            return "This server's license allows a group of " + max + " nodes; this group has " + groupSize + ". "
                    + (max <= 2 ? "Clustering beyond a pair is in Enterprise." : "");
        }
        return null;
    }

    /** Whether clustering is allowed at all. */
    public static boolean clusterAllowed() {
        return Licensing.has(branevik.licensing.core.Feature.HA_PAIR)
                || Licensing.has(branevik.licensing.core.Feature.CLUSTER);
    }

    @Override
    public void changed(Entitlements before, Entitlements after, LicenseService service) {
        // Base notices run first, then the flags, the DMZ push, the job engine and the product
        // change. A failed push is logged and does not stop the later steps.
        super.changed(before, after, service);
        flags(after);
        try { pushToDmzs(); } catch (Throwable t) {
            LicenseLog.log(1, "The license could not be sent to the DMZ instances: " + t);
        }
        startJobEngine(before, after);
        roleChanged(before, after);
    }

    /** On a product change, lets the server's ports and sessions follow the new product and
     *  raises an alert. */
    void roleChanged(Entitlements before, Entitlements after) {
        try {
            // Acts only on a real product change on a running internal server. During startup,
            // tool runs or on a DMZ nothing happens.
            if (before == null || after == null || before.product.equals(after.product)) return;
            branevik.server.ServerStatus st = branevik.server.ServerStatus.thisObj;
            if (st == null || st.starting || branevik.server.ServerStatus.tool_run || Common.dmz_mode) return;
            String name = branevik.licensing.core.ProductRules.name(after.product);
            LicenseLog.log(0, "The product changed: "
                    + branevik.licensing.core.ProductRules.name(before.product) + " -> " + name + ".");
            // On its own thread, so the license service does not wait on it.
            Thread t = new Thread(() -> {
                try {
                    st.roleChanged();
                } catch (Throwable e1) {
                    LicenseLog.log(0, "The ports and sessions did not follow the product change: " + e1);
                }
            }, "License: product change");
            t.setDaemon(true);
            t.start();
            alert("product_changed", after.orchestrator()
                    ? "This server is now CrushMFT Orchestrator: its file transfer ports are closed and only administrators sign in. Accounts and settings are kept."
                    : "This server is now CrushMFT: its file transfer ports start again.");
        } catch (Throwable ignored) { /* the notice must never break the license service */ }
    }

    /** A license that newly grants jobs starts the job engine without a restart. */
    static void startJobEngine(Entitlements before, Entitlements after) {
        try {
            if (after == null || !after.has(Feature.JOBS)) return;
            // Only a change from not granting jobs to granting them starts the engine. A null
            // before counts as not granting.
            if (before != null && before.has(Feature.JOBS)) return;    // already granted before
            branevik.server.ServerStatus st = branevik.server.ServerStatus.thisObj;
            if (st == null || st.starting || branevik.server.ServerStatus.tool_run
                    || Common.dmz_mode) return;
            // With a remote job broker, no local engine is started.
            if (System.getProperty("crushmft.remote_job_broker", "false").equals("true")) return;
            if (JobBroker.orch != null) return;           // already running
            Thread t = new Thread(() -> {
                try {
                    // Checked again on the new thread, since the engine may have started between
                    // the outer check and here.
                    if (JobBroker.orch != null) return;   // started meanwhile
                    JobBroker.restartBroker();
                    LicenseLog.log(0, "The license gives jobs: the job engine was started.");
                } catch (Throwable e1) {
                    LicenseLog.log(0, "The license gives jobs, but the job engine did not start: " + e1);
                }
            }, "License: job engine start");
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) { /* the engine's absence must never break the license service */ }
    }

    /** Publishes the entitlement flags into Common.System2. */
    static void flags(Entitlements e) {
        try {
            // enterprise_level follows the JOBS feature: "1" when granted, else "0".
            Common.System2.put("enterprise_level", e.has(Feature.JOBS) ? "1" : "0");
            Common.System2.put("license_features", String.join(",", e.featureIds()));
            Common.System2.put("license_state", e.state.id());
            Common.System2.put("license_product", e.product);
        } catch (Throwable ignored) { }
    }

    @Override
    protected void alert(String kind, String text) {
        try {
            Entitlements e = Licensing.snapshot();
            java.util.Properties info = new java.util.Properties();
            info.put("alert_type", "license");
            info.put("alert_sub_type", kind);
            info.put("alert_msg", text);
            // Properties rejects null values, so absent fields are put as empty strings.
            info.put("license_id", e.license == null ? "" : e.license.licenseId);
            info.put("license_state", e.state.id());
            info.put("license_reason", e.reason == null ? "" : e.reason);
            info.put("license_paid_through", e.license != null && e.license.paidThrough != null ? e.license.paidThrough.toString() : "");
            info.put("license_expires_at", e.license != null && e.license.expiresAt != null ? e.license.expiresAt.toString() : "");
            if (branevik.server.ServerStatus.thisObj != null)
                branevik.server.ServerStatus.thisObj.runAlerts(kind, info, null, null);
        } catch (Throwable t) {
            LicenseLog.log(1, "The license alert " + kind + " could not run: " + t);
        }
    }

    // -----------------------------------------------------------------------------------
    // Entitlement queries — the rest of the server asks these.

    /** Summary of the current entitlements for the admin API and tooling. */
    public static Map<String, Object> summary() {
        LicenseService s = LicenseService.instance;
        // A running service gives its own summary. Otherwise the fields come from the published
        // snapshot alone.
        if (s != null) return s.summaryMap();
        Map<String, Object> m = new LinkedHashMap<>();
        Entitlements e = Licensing.snapshot();
        m.put("state", e.state.id());
        m.put("reason", e.reason);
        m.put("license_id", e.license == null ? null : e.license.licenseId);
        m.put("product", e.product);
        m.put("product_name", branevik.licensing.core.ProductRules.name(e.product));
        m.put("edition", e.license == null ? null : e.license.edition);
        m.put("features", e.license == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(e.license.features));
        m.put("effective_features", e.featureIds());
        m.put("dmz", Common.dmz_mode);
        return m;
    }

    /** The summary as JSON. */
    public static String summaryJson() {
        return Json.write(summary());
    }

    /** What is known about a prefs folder's license: whether one exists, whether it verifies,
     *  and its facts; without one, whether a BraneVik 11 registration is there. */
    public static Map<String, Object> fileInfo(String prefsFolder) {
        Map<String, Object> m = new LinkedHashMap<>();
        // prefsFolder must end in a separator: "prefs/" gives "prefs/license/".
        LicenseStore store = new LicenseStore(new File(prefsFolder + "license/"));
        String text = store.license();
        m.put("present", text != null);
        if (text == null) {
            m.put("v11", V11Registration.notice(store) != null);
            return m;
        }
        try {
            boolean dev = development();
            // Verified without a revocation list and for any node the service accepts. It reports
            // the file's own facts, not whether the license is bound to this node.
            License l = new LicenseVerifier(roots(dev), dev, null)
                    .verify(text, LicenseVerifier.Expect.anyNode(LicenseService.ACCEPTS));
            m.put("verified", true);
            m.put("license_id", l.licenseId);
            m.put("title", LicenseService.title(l));
            m.put("product", l.product);
            m.put("edition", l.edition);
            m.put("type", l.type);
            m.put("paid_through", l.paidThrough == null ? null : l.paidThrough.toString());
            m.put("expires_at", l.expiresAt == null ? null : l.expiresAt.toString());
            m.put("updates_until", l.updatesUntil == null ? null : l.updatesUntil.toString());
            m.put("seat", l.seat);
            String reason = l.dateReason(java.time.Instant.now(), buildSignedAt());
            m.put("date_reason", reason);
        } catch (LicenseException e) {
            m.put("verified", false);
            m.put("reason", e.reason);
        }
        return m;
    }

    /** The summary fields a signed-in session may see. */
    static final String[] SESSION_FIELDS = {"state", "reason", "license_id", "product", "product_name",
            "trial", "edition", "type", "temporary", "tied_role", "tied_to", "features", "effective_features",
            "trials", "limits", "paid_through", "expires_at", "updates_until", "days_left",
            "period_start", "renewal_invoice_from", "last_checkin", "next_checkin",
            "build", "portal"};

    /** Every known reason code: the verifier's reasons plus the ones used here and by the
     *  license service. */
    public static final List<String> REASONS;
    static {
        List<String> l = new ArrayList<>(LicenseException.REASONS);
        l.addAll(Arrays.asList("no_license", "revoked", "suspended", "released",
                "fips_not_licensed", "hours_used", "free_expired"));
        // Read-only, so callers cannot add reasons.
        REASONS = Collections.unmodifiableList(l);
    }

    /** The summary for a signed-in session, as JSON: the session fields, and the notices
     *  (without the v11 registration notice) only for an admin. */
    public static String sessionSummaryJson(boolean admin) {
        Map<String, Object> all = summary();
        Map<String, Object> m = new LinkedHashMap<>();
        // Only SESSION_FIELDS pass, and a field missing from the summary is left out rather than
        // written as null.
        for (String k : SESSION_FIELDS) if (all.containsKey(k)) m.put(k, all.get(k));
        List<Object> notices = new java.util.ArrayList<>();
        // A non-admin always gets an empty notices list.
        if (admin && all.get("notices") instanceof List)
            for (Object n : (List<?>) all.get("notices")) {
                if (n instanceof Map && "v11_registration".equals(((Map<?, ?>) n).get("id"))) continue;
                notices.add(n);
            }
        m.put("notices", notices);
        return Json.write(m);
    }

    /** The license id for diagnostics, or "unlicensed". */
    public static String debugName() {
        Entitlements e = Licensing.snapshot();
        return e.license == null ? "unlicensed" : e.license.licenseId;
    }

    /** The license debug text.
     *  @return the license state, features, limits and last check-in. */
    public static String debugInfo() {
        Entitlements e = Licensing.snapshot();
        StringBuilder sb = new StringBuilder();
        sb.append("License state: ").append(e.state.id()).append(e.reason != null ? " (" + e.reason + ")" : "");
        License l = e.license;
        if (l != null) {
            sb.append("\r\nLicense: ").append(l.licenseId).append(" serial ").append(l.serial)
                    .append(", ").append(l.edition).append(", ").append(l.type)
                    .append(l.devRoot() ? ", under a dev- root" : "");
            sb.append("\r\nFeatures: ").append(String.join(",", l.features));
            sb.append("\r\nIn force: ").append(String.join(",", e.featureIds()));
            sb.append("\r\nLimits: ").append(l.limits);
            sb.append("\r\nPaid through: ").append(l.paidThrough).append(", expires: ").append(l.expiresAt)
                    .append(", updates until: ").append(l.updatesUntil).append(", seat: ").append(l.seat);
        }
        LicenseService s = LicenseService.instance;
        if (s != null) {
            sb.append("\r\nLast check-in: ").append(s.store.get("last_checkin"))
                    .append(" ").append(s.store.get("last_checkin_result"))
                    .append(", last good: ").append(s.store.get("last_checkin_ok"));
        }
        return sb.toString();
    }
}
