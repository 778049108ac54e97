package branevik.licensing;

import branevik.licensing.core.Feature;
import branevik.licensing.core.License;
import branevik.licensing.core.LicenseException;
import branevik.licensing.core.Limit;
import branevik.licensing.core.Limits;
import branevik.licensing.core.ProductRules;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * What the server may do at one moment: the state, its reason, the license it comes from, the
 * features and limits in force. Immutable; the {@link LicenseService} computes one and
 * {@link Licensing} publishes it.
 */
public final class Entitlements {

    /** The license states. */
    public enum State {
        /** A license in force. */
        ACTIVE,
        /** In force, its renewal due within 60 days. */
        EXPIRING,
        /** In force past its paid-through day, until it expires. */
        UNPAID,
        /** A license that cannot be used in full: the Free limits apply. */
        LIMITED,
        /** No license: no features, and the server serves no users. */
        UNLICENSED;

        /** The state as the status and the logs show it. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The days before the paid-through day from which the renewal is due. */
    static final int RENEWAL_DAYS = 60;

    /** The product this server last ran as, for the states that carry no license. */
    private static volatile String remembered = License.CRUSHMFT;

    public final State state;
    /** Why the state is not plainly active, or a runtime note; null when there is none. */
    public final String reason;
    /** The license, when there is one. */
    public final License license;
    public final Set<Feature> features;
    public final Limits limits;
    public final String product;
    public final Instant at;
    /** The license is signed under a development root. */
    public final boolean devRoot;

    /**
     * @param product null for the license's product, or the remembered one without a license.
     */
    public Entitlements(State state, String reason, License license, EnumSet<Feature> features, Limits limits,
            Instant at, String product, boolean devRoot) {
        this.state = state;
        this.reason = reason;
        this.license = license;
        this.features = Collections.unmodifiableSet(EnumSet.copyOf(features));
        this.limits = limits == null ? Limits.FREE : limits;
        this.at = at;
        this.product = product != null ? product : license != null ? license.product : remembered;
        this.devRoot = devRoot;
    }

    /** No license: nothing is granted and no user is served. */
    public static Entitlements unlicensed(String reason, Instant at) {
        return new Entitlements(State.UNLICENSED, reason, null, EnumSet.noneOf(Feature.class), Limits.FREE, at, null, false);
    }

    /** A license that cannot be used in full: the Free edition's features and limits. */
    public static Entitlements limited(String reason, License l, Instant at) {
        String product = l != null ? l.product : remembered;
        EnumSet<Feature> free = EnumSet.noneOf(Feature.class);
        for (Feature f : Feature.values())
            if ("Free".equals(Licensing.EDITION.get(f)) && ProductRules.allows(product, f)) free.add(f);
        return new Entitlements(State.LIMITED, reason, l, free, Limits.FREE, at, null, l != null && l.devRoot());
    }

    /**
     * The entitlements of a verified license at {@code now}: limited when the service revoked or
     * suspended it, when its dates end it ({@code dateReason}), or in FIPS mode without the FIPS
     * feature; else active, expiring or unpaid by its paid-through day.
     */
    public static Entitlements of(License l, Instant now, String dateReason, String statusState, boolean fips, String note) {
        if ("revoked".equals(statusState) || "suspended".equals(statusState))
            return limited(statusState, l, now);
        if (dateReason != null) {
            String r = dateReason;
            if (LicenseException.EXPIRED.equals(r) && "free".equals(l.edition))
                r = "free_expired";
            else if (LicenseException.EXPIRED.equals(r) && License.PROJECT_HOURS.equals(l.type)
                    && (l.expiresAt == null || now.isBefore(l.expiresAt)))
                r = "hours_used";
            return limited(r, l, now);
        }
        EnumSet<Feature> f = EnumSet.noneOf(Feature.class);
        for (Feature x : l.features(now)) if (ProductRules.allows(l.product, x)) f.add(x);
        if (fips && !f.contains(Feature.FIPS))
            return limited("fips_not_licensed", l, now);
        State s = State.ACTIVE;
        if (l.paidThrough != null && l.expiresAt != null) {
            if (!now.isBefore(License.endOfDay(l.paidThrough))) s = State.UNPAID;
            else if (!now.isBefore(l.paidThrough.minusDays(RENEWAL_DAYS).atStartOfDay(ZoneOffset.UTC).toInstant())) s = State.EXPIRING;
        }
        return new Entitlements(s, note, l, f, l.limits, now, null, l.devRoot());
    }

    /** The product the server runs as while it holds no license. */
    public static void remember(String product) {
        if (License.CRUSHMFT_PROGRAM.contains(product)) remembered = product;
    }

    public boolean has(Feature f) {
        return f != null && features.contains(f);
    }

    public boolean has(String featureId) {
        return has(Feature.of(featureId));
    }

    public long limit(Limit l) {
        return limits.get(l);
    }

    public boolean allows(Limit l, long n) {
        return limits.allows(l, n);
    }

    /** The ids of the features in force, in name order. */
    public List<String> featureIds() {
        List<String> l = new ArrayList<String>();
        for (Feature f : features) l.add(f.id);
        return LicenseService.sorted(l);
    }

    public boolean orchestrator() {
        return License.CRUSHMFT_ORCHESTRATOR.equals(product);
    }

    public boolean servesTransfers() {
        return ProductRules.servesTransfers(product);
    }

    /** Whether users other than administrators are served: not without a license, and not by
     *  a product that serves no transfers. */
    public boolean servesUsers() {
        return state != State.UNLICENSED && servesTransfers();
    }

    /** A paid license in force: not free, not a trial. */
    public boolean isPaid() {
        return license != null && (state == State.ACTIVE || state == State.EXPIRING)
            && !"free".equals(license.edition) && !license.trial();
    }

    @Override
    public String toString() {
        return state.id() + (reason != null ? " (" + reason + ")" : "")
            + (license != null ? ", " + license.licenseId + " serial " + license.serial : "")
            + ", " + product + ", features " + String.join(",", featureIds());
    }
}
