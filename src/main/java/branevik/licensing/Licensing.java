package branevik.licensing;

import branevik.licensing.core.Feature;
import branevik.licensing.core.Json;
import branevik.licensing.core.Limit;
import branevik.licensing.core.ProductRules;

import java.time.Instant;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The one question the server asks: has(feature). <p>
 * Reads the {@link Entitlements} the {@link LicenseService} publishes.
 */
public final class Licensing {
    /**
     * This is volatile so a publish from the service is seen by every reader without locking.
     * Until the first publish, the server counts as unlicensed.
     */
    private static volatile Entitlements current = Entitlements.unlicensed("no_license", Instant.now());
    /**
     * The list is copy-on-write, so publish can walk the listeners while others are added or
     * removed.
     */
    private static final List<Consumer<Entitlements>> listeners = new CopyOnWriteArrayList<>();

    private Licensing() {}

    // ---- the gate --------------------------------------------

    public static boolean has(Feature f) {
        return current.has(f);
    }

    public static boolean has(String featureId) {
        return current.has(featureId);
    }

    public static long limit(Limit l) {
        return current.limit(l);
    }

    public static boolean allows(Limit l, long n) {
        return current.allows(l, n);
    }

    // ---- state & info ----------------------------------

    public static Entitlements.State state() {
        return current.state;
    }

    /** When a check-in last succeeded; null without a running service or
     *  before the first successful check-in. */
    public static Instant lastCheckinOk() {
        // This is null until the service has started.
        LicenseService s = LicenseService.instance;
        return s == null ? null : s.store.instant("last_checkin_ok");
    }

    public static Entitlements snapshot() {
        return current;
    }

    /** The product the current entitlements are for. */
    public static String product() {
        return current.product;
    }

    /** Whether this server runs as CrushMFT Orchestrator. */
    public static boolean orchestrator() {
        return current.orchestrator();
    }

    public static boolean servesTransfers() {
        return current.servesTransfers();
    }

    /** The product's name, including the Orchestrator's. */
    public static String productName() {
        return ProductRules.name(current.product);
    }

    public static boolean servesUsers() {
        return current.servesUsers();
    }

    public static boolean isPaid() {
        return current.isPaid();
    }

    /** True in limited mode and without a license. */
    public static boolean restricted() {
        return current.state == Entitlements.State.LIMITED || current.state == Entitlements.State.UNLICENSED;
    }

    // ---- helpers ----------

    /** Throws if the held license does not include the feature. Use where a
     *  silent no-op would be worse than an error. */
    public static void require(Feature f) throws LicenseRefused {
        if (!has(f)) throw new LicenseRefused(f);
    }

    /** Which edition includes a feature, for refusal messages. A static map,
     *  not the license's feature list. */
    public static String edition(Feature f) {
        // A feature with no entry here is named "a paid edition".
        return EDITION.getOrDefault(f, "a paid edition");
    }

    static final Map<Feature, String> EDITION = new EnumMap<>(Feature.class);

    static {
        for (Feature f : new Feature[] { Feature.TWO_FACTOR })
            EDITION.put(f, "Free");
        for (Feature f : new Feature[] { Feature.LDAP, Feature.EVENTS, Feature.CLOUD_STORAGE, Feature.PGP,
                Feature.API, Feature.AI_ASSISTANT, Feature.SHARING_LINKS, Feature.REPORTS_BASIC })
            EDITION.put(f, "Standard");
        for (Feature f : new Feature[] { Feature.JOBS, Feature.USER_SHARING, Feature.DESKTOP_APPS, Feature.SSO,
                Feature.MONITORING, Feature.REPORTS_SCHEDULED, Feature.TUNNELS, Feature.SOCKS5,
                Feature.CUSTOM_VFS, Feature.DOWNLOAD_REVISIONS, Feature.ALT_HTTP_DOMAINS })
            EDITION.put(f, "Business");
        for (Feature f : new Feature[] { Feature.DMZ, Feature.HA_PAIR, Feature.AS2, Feature.AS4,
                Feature.RBAC, Feature.FIPS })
            EDITION.put(f, "Business with an add-on, and Enterprise");
        for (Feature f : new Feature[] { Feature.CLUSTER, Feature.REMOTE_JOB_ENGINES, Feature.RFILE,
                Feature.APP_GATEWAY })
            EDITION.put(f, "Enterprise");
        // The JOBS entry that follows overwrites the Business entry set in the loop above, so it
        // has to stay after that loop.
        EDITION.put(Feature.BALANCER, "CrushBalance");
        // Jobs are also available in Standard with the Orchestrator add-on.
        EDITION.put(Feature.JOBS, "Business, and in Standard with the Orchestrator add-on");
    }

    // ---- one plain-English line and JSON body for every refusal -----------

    static final Map<Feature, String> NAME = new EnumMap<>(Feature.class);

    static {
        NAME.put(Feature.TWO_FACTOR, "two-factor sign-in");
        NAME.put(Feature.LDAP, "LDAP and Active Directory user sources");
        NAME.put(Feature.EVENTS, "events");
        NAME.put(Feature.CLOUD_STORAGE, "cloud storage");
        NAME.put(Feature.PGP, "PGP");
        NAME.put(Feature.API, "the REST API");
        NAME.put(Feature.AI_ASSISTANT, "the AI assistant");
        NAME.put(Feature.SHARING_LINKS, "sharing links");
        NAME.put(Feature.REPORTS_BASIC, "reports");
        NAME.put(Feature.JOBS, "jobs");
        NAME.put(Feature.USER_SHARING, "sharing with other users");
        NAME.put(Feature.DESKTOP_APPS, "the desktop apps (CrushSync, CrushMFT Drive, CrushDrop)");
        NAME.put(Feature.SSO, "single sign-on (SAML, OIDC, RADIUS, Duo, Kerberos)");
        NAME.put(Feature.MONITORING, "monitoring (SIEM, syslog, Prometheus, SNMP)");
        NAME.put(Feature.REPORTS_SCHEDULED, "scheduled reports and reports in an external database");
        NAME.put(Feature.TUNNELS, "CrushTunnel");
        NAME.put(Feature.SOCKS5, "SOCKS5");
        NAME.put(Feature.CUSTOM_VFS, "user-defined custom VFS");
        NAME.put(Feature.DOWNLOAD_REVISIONS, "file revisions on download");
        NAME.put(Feature.ALT_HTTP_DOMAINS, "extra HTTP domains");
        NAME.put(Feature.DMZ, "DMZ");
        NAME.put(Feature.HA_PAIR, "high availability");
        NAME.put(Feature.AS2, "AS2");
        NAME.put(Feature.AS4, "AS4");
        NAME.put(Feature.RBAC, "role-based admin access");
        NAME.put(Feature.FIPS, "FIPS 140-3 mode");
        NAME.put(Feature.CLUSTER, "clustering");
        NAME.put(Feature.REMOTE_JOB_ENGINES, "remote job engines");
        NAME.put(Feature.RFILE, "RFile VFS items");
        NAME.put(Feature.APP_GATEWAY, "the App Gateway");
        NAME.put(Feature.BALANCER, "CrushBalance");
    }

    /**
     * The one message every refusal of a feature shows. <p>
     * It names why the feature is unavailable before it names which edition
     * has it, because the cause decides the fix.
     */
    public static String refusal(Feature f) {
        // The snapshot is read once, so every test below sees the same entitlements even if a
        // publish happens meanwhile.
        Entitlements e = current;
        // A feature without a plain name falls back to its id.
        String name = NAME.getOrDefault(f, f.id);
        // A feature the product does not offer at all outranks every other cause.
        if (e.orchestrator() && !ProductRules.allows(e.product, f))
            return "CrushMFT Orchestrator does not include " + name + ": it is part of CrushMFT.";
        // Order matters: the product check comes first, then no license, then limited mode, then
        // the Orchestrator add-on, and only then the edition.
        if (e.state == Entitlements.State.UNLICENSED)
            return "This server has no license yet, so " + name + " is not available. Activate a license on the License page.";
        if (e.state == Entitlements.State.LIMITED)
            return "This server runs in limited mode (" + e.reason + "), so " + name + " is not available."
                + " Nothing has been deleted; it comes back when a license validates.";
        if (e.orchestrator())
            return "This license does not include " + name + "."
                + " It can be added to CrushMFT Orchestrator.";
        return "This server's license does not include " + name + "."
            + " It is in " + edition(f) + ".";
    }

    /** When each feature and place last logged a refusal. */
    private static final ConcurrentHashMap<String, Long> lastRefusalLog =
        new ConcurrentHashMap<>();

    /**
     * The refusal message, plus a log line at most once a minute per feature
     * and place, so a chatty caller cannot fill the log with its refusals.
     *
     * @param where what was refused, words an operator can recognize: the
     *              listener name, the transfer type, the API route.
     */
    public static String refused(Feature f, String where) {
        String msg = refusal(f);
        // Logging is throttled per feature and place, so the same feature refused in two places
        // logs in both.
        String key = f.id + "|" + where;
        long now = System.currentTimeMillis();
        Long last = lastRefusalLog.get(key);
        // A line is logged only when strictly more than 60 000 ms have passed since the last line
        // for this key.
        if (last == null || now - last > 60000) {
            lastRefusalLog.put(key, now);
            // Past 1000 keys every timestamp is dropped, so each key may log once more right away.
            if (lastRefusalLog.size() > 1000) lastRefusalLog.clear(); // keeps the map bounded
            LicenseLog.log(1, "Refused " + where + ": the license ("
                + current.state.id() + ") does not include " + f.id + ".");
        }
        return msg;
    }

    /** for tests only: set a full set of entitlements directly */
    public static void forTest(Entitlements e) {
        // This goes through publish, so listeners fire just as they would for a real change.
        publish(e);
    }

    /**
     * One refusal body shape for every refusal. Under Orchestrator, a feature
     * the product does not offer names CrushMFT as its edition.
     */
    public static String refusalJson(Feature f) {
        Entitlements e = current;
        return Json.write(Json.obj(
            "error", "license_feature",
            "feature", f.id,
            "edition", e.orchestrator() && !ProductRules.allows(e.product, f) ? "CrushMFT" : edition(f),
            "product", e.product,
            "state", e.state.id(),
            "message", refusal(f)));
    }

    /**
     * The line a refused sign-in shows when the license, not the password,
     * is the cause.
     */
    public static String noUsersMessage() {
        Entitlements e = current;
        if (e.orchestrator()) return "This is a CrushMFT Orchestrator: only administrators sign in here";
        if (e.state == Entitlements.State.UNLICENSED) return "This server has no license yet";
        return "This server's license does not allow this sign-in";
    }

    // ---- lifecycle, driven by the LicenseService -----------------------

    public static void addListener(Consumer<Entitlements> l) {
        listeners.add(l);
    }

    public static void removeListener(Consumer<Entitlements> l) {
        listeners.remove(l);
    }

    static void publish(Entitlements e) {
        Entitlements before = current;
        // The new entitlements are set before the listeners run, so a listener calling has() sees
        // them. The license is compared by identity and the features by equals.
        current = e;
        // Only a change of state, features, license or reason wakes the listeners.
        if (before.state != e.state || !before.features.equals(e.features) || before.license != e.license
                || !Objects.equals(before.reason, e.reason)) for (Consumer<Entitlements> l : listeners) {
            try {
                l.accept(e);
            } catch (Throwable t) {
                LicenseLog.log(0, "A license change listener failed: " + t);
            }
        }
    }

    /**
     * Whether an admin_site value contains any of the admin flags.
     */
    public static boolean isAdminSite(String site) {
        if (site == null) return false;
        // Locale.ROOT keeps the case-insensitive match independent of the default locale.
        String s = site.toUpperCase(Locale.ROOT);
        // This is a substring match anywhere in the value. The parentheses keep "(JOB_LIST)" from
        // matching inside "(JOB_LIST_HISTORY)".
        for (String f : ADMIN_SITE_FLAGS)
            if (s.indexOf(f) >= 0) return true;
        return false;
    }

    /**
     * The admin_site flags that make an interface admin-capable.
     */
    static final String[] ADMIN_SITE_FLAGS = {
        "(CONNECT)", "(USER_ADMIN)", "(USER_EDIT)", "(USER_VIEW)", "(PREF_EDIT)", "(PREF_VIEW)",
        "(SERVER_EDIT)", "(SERVER_VIEW)", "(JOB_EDIT)", "(JOB_VIEW)", "(JOB_RUN)", "(JOB_LIST)",
        "(JOB_MONITOR)", "(JOB_LIST_HISTORY)", "(REPORT_EDIT)", "(REPORT_VIEW)", "(REPORT_RUN)",
        "(LOG_ACCESS)", "(SHARE_EDIT)", "(SHARE_VIEW)", "(UPDATE_RUN)"};
}
