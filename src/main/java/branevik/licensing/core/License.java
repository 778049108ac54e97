package branevik.licensing.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A license payload, validated as it is read; anything this program cannot read raises
 * {@link LicenseException#FORMAT}.
 */
public final class License {
    /** The only kind this program reads. */
    public static final String KIND = "license";

    public static final String CRUSHMFT = "crushmft";

    public static final String CRUSHBALANCE = "crushbalance";

    public static final String CRUSHMFT_ORCHESTRATOR = "crushmft_orchestrator";

    /** The product ids of the CrushMFT program. */
    public static final List<String> CRUSHMFT_PROGRAM = Collections.unmodifiableList(Arrays.asList(CRUSHMFT, CRUSHMFT_ORCHESTRATOR));

    /** Flag of a temporary license. */
    public static final String FLAG_TEMPORARY = "temporary";

    /** Flag of a trial license. */
    public static final String FLAG_TRIAL = "trial";

    /** The license types. */
    public static final String SUBSCRIPTION = "subscription";
    public static final String PERPETUAL = "perpetual";
    public static final String PROJECT_HOURS = "project_hours";

    /** The seats. */
    public static final String SEAT_PRODUCTION = "production";
    public static final String SEAT_TEST = "test";

    /** The payload as signed. */
    public final Map<String, Object> payload;

    public final String licenseId;

    /** Serial number; never negative. */
    public final long serial;

    /** The product licensed. */
    public final String product;

    public final String edition;

    public final String type;

    public final String licenseeName;
    public final String licenseeEmail;

    /** Permanent feature ids; the trial ids live in {@link #trials} so they can lapse. */
    public final List<String> features;

    public final List<Trial> trials;

    public final Limits limits;

    public final String support;

    public final Instant issuedAt;

    public final LocalDate paidThrough;

    /** Expiry; required for subscription and project_hours licenses. */
    public final Instant expiresAt;

    /** End of updates; required for perpetual licenses. */
    public final LocalDate updatesUntil;

    public final String nodeId;
    public final String nodePin;

    public final String seat;

    /** Flags such as {@link #FLAG_TEMPORARY}. */
    public final List<String> flags;

    /** Check-in URLs. */
    public final List<String> checkinUrls;

    /** Hours between check-ins; 24 when absent or not positive. */
    public final long checkinEveryHours;

    public final List<Notice> notices;

    /** The name of the signing key. */
    public final String keyName;

    /** The root of the signing key: {@code dev-*} for a dev root. */
    public final String root;

    /** One trial feature, live while the time is before its end. */
    public static final class Trial {
        public final String feature;
        public final Instant endsAt;

        Trial(String feature, Instant endsAt) {
            this.feature = feature;
            this.endsAt = endsAt;
        }

        @Override
        public String toString() {
            return feature + " until " + endsAt;
        }
    }

    /** A notice carried in the license. */
    public static final class Notice {
        public final String id;
        public final String level;
        public final String text;
        public final Instant until;

        Notice(String id, String level, String text, Instant until) {
            this.id = id;
            this.level = level;
            this.text = text;
            this.until = until;
        }
    }

    /**
     * Each check below raises FORMAT, and the first failing field is the one reported.
     */
    @SuppressWarnings("unchecked")
    License(Map<String, Object> payload, Vouch key) throws LicenseException {
        this.payload = payload;
        this.keyName = key.key;
        this.root = key.root;

        if (!KIND.equals(payload.get("kind")))
            throw format("kind is " + payload.get("kind") + ", not " + KIND);
        this.licenseId = string(payload, "license_id", true);
        // The id must be 1 to 64 characters of letters, digits, '.', '_' or '-'.
        if (!licenseId.matches("[A-Za-z0-9._-]{1,64}"))
            throw format("license_id is not letters, digits, . _ -: " + licenseId);
        // serial must be present and held as a Long. A string or fractional value is rejected.
        this.serial = integer(payload, "serial");
        if (serial < 0) throw format("serial is negative");
        this.product = string(payload, "product", true);
        this.edition = string(payload, "edition", false);
        this.type = string(payload, "type", true);
        // The type must be exactly one of the three; case matters.
        if (!type.equals(SUBSCRIPTION) && !type.equals(PERPETUAL) && !type.equals(PROJECT_HOURS))
            throw format("type is " + type + ", not " + SUBSCRIPTION + ", " + PERPETUAL + " or " + PROJECT_HOURS);

        // licensee is optional; without it, both name and email are null.
        Map<?, ?> lic = map(payload, "licensee", false);
        this.licenseeName = lic == null ? null : string(lic, "name", false);
        this.licenseeEmail = lic == null ? null : string(lic, "email", false);

        // features is a required array that may be empty. Ids outside the Feature catalogue are
        // kept as strings.
        this.features = strings(payload, "features", true);

        List<Trial> trialList = new ArrayList<Trial>();
        // trials is optional. Each entry needs a non-empty feature and an ends_at instant.
        for (Object o : list(payload, "trials", false)) {
            if (!(o instanceof Map)) throw format("a trial is not an object");
            trialList.add(new Trial(string((Map<?, ?>) o, "feature", true), instant((Map<?, ?>) o, "ends_at", true)));
        }
        this.trials = Collections.unmodifiableList(trialList);

        Map<?, ?> lim = map(payload, "limits", false);
        // Without limits, the license gets Limits.FREE.
        this.limits = lim == null ? Limits.FREE
            : new Limits((Map<String, Object>) lim);

        this.support = string(payload, "support", false);
        this.issuedAt = instant(payload, "issued_at", true);
        this.paidThrough = date(payload, "paid_through", false);

        // expires_at is optional in general. A perpetual license may still carry one, and
        // dateReason honours it.
        this.expiresAt = instant(payload, "expires_at", false);
        this.updatesUntil = date(payload, "updates_until", false);
        if ((type.equals(SUBSCRIPTION) || type.equals(PROJECT_HOURS)) && expiresAt == null)
            throw format("a " + type + " license has no expires_at");
        if (type.equals(PERPETUAL) && updatesUntil == null)
            throw format("a perpetual license has no updates_until");

        // binding is required, with non-empty node_id and node_pin; seat is optional.
        Map<?, ?> binding = map(payload, "binding", true);
        this.nodeId = string(binding, "node_id", true);
        this.nodePin = string(binding, "node_pin", true);
        this.seat = string(binding, "seat", false);

        this.flags = strings(payload, "flags", false);

        Map<?, ?> checkin = map(payload, "checkin", false);
        this.checkinUrls = checkin == null ? Collections.<String>emptyList() : strings(checkin, "urls", false);
        // An absent or null every_hours gives 24. Any other non-whole value is FORMAT, and 0 or a
        // negative value also becomes 24.
        long every = checkin == null || checkin.get("every_hours") == null ? 24 : integer(checkin, "every_hours");
        this.checkinEveryHours = every > 0 ? every : 24;

        List<Notice> noticeList = new ArrayList<Notice>();
        // Every notice field is optional and may be null.
        for (Object o : list(payload, "notices", false)) {
            if (!(o instanceof Map)) throw format("a notice is not an object");
            Map<?, ?> n = (Map<?, ?>) o;
            noticeList.add(new Notice(string(n, "id", false), string(n, "level", false),
                string(n, "text", false), instant(n, "until", false)));
        }
        this.notices = Collections.unmodifiableList(noticeList);
    }

    static LicenseException format(String what) {
        return new LicenseException(LicenseException.FORMAT, "The license payload is not one this program reads: " + what + ".");
    }

    /**
     * A required field also rejects ""; an optional field keeps "" as "".
     */
    static String string(Map<?, ?> m, String name, boolean required) throws LicenseException {
        Object v = m.get(name);
        if (v == null) {
            if (required) throw format(name + " is missing");
            return null;
        }
        if (!(v instanceof String)) throw format(name + " is not a string");
        if (required && ((String) v).isEmpty()) throw format(name + " is empty");
        return (String) v;
    }

    /**
     * There is no optional form. An absent value fails as "not a whole number".
     */
    static long integer(Map<?, ?> m, String name) throws LicenseException {
        Object v = m.get(name);
        if (!(v instanceof Long)) throw format(name + " is not a whole number");
        return (Long) v;
    }

    static Map<?, ?> map(Map<?, ?> m, String name, boolean required) throws LicenseException {
        Object v = m.get(name);
        if (v == null) {
            if (required) throw format(name + " is missing");
            return null;
        }
        if (!(v instanceof Map)) throw format(name + " is not an object");
        return (Map<?, ?>) v;
    }

    /**
     * An absent optional list gives an empty list, never null, so callers can loop without checks.
     */
    static List<?> list(Map<?, ?> m, String name, boolean required) throws LicenseException {
        Object v = m.get(name);
        if (v == null) {
            if (required) throw format(name + " is missing");
            return Collections.emptyList();
        }
        if (!(v instanceof List)) throw format(name + " is not an array");
        return (List<?>) v;
    }

    /**
     * The returned list is unmodifiable.
     */
    static List<String> strings(Map<?, ?> m, String name, boolean required) throws LicenseException {
        List<String> l = new ArrayList<String>();
        for (Object o : list(m, name, required)) {
            if (!(o instanceof String)) throw format(name + " holds something that is not a string");
            l.add((String) o);
        }
        return Collections.unmodifiableList(l);
    }

    static Instant instant(Map<?, ?> m, String name, boolean required) throws LicenseException {
        String s = string(m, name, required);
        if (s == null) return null;
        try {
            return Instant.parse(s);
        } catch (DateTimeParseException e) {
            throw format(name + " is not an ISO-8601 instant: " + s);
        }
    }

    static LocalDate date(Map<?, ?> m, String name, boolean required) throws LicenseException {
        String s = string(m, name, required);
        if (s == null) return null;
        try {
            // The pattern forces exactly four, two and two digits, so a single-digit month or day
            // is rejected before LocalDate.parse. LocalDate.parse also rejects impossible dates.
            if (!s.matches("\\d{4}-\\d{2}-\\d{2}")) throw new DateTimeParseException("", s, 0);
            return LocalDate.parse(s);
        } catch (DateTimeParseException e) {
            throw format(name + " is not a date yyyy-MM-dd: " + s);
        }
    }

    /** Start of day after a yyyy-MM-dd date, in UTC: the date counts with its whole day. */
    public static Instant endOfDay(LocalDate d) {
        // For a date D this gives midnight UTC at the start of D+1, so any moment on D in UTC
        // still counts as within D.
        return d.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
    }

    /** True when this license grants the feature at {@code now} -- the permanent set OR a trial still live. */
    public boolean has(Feature f, Instant now) {
        return f != null && has(f.id, now);
    }

    /** True when this license grants the feature id at {@code now} -- the permanent set OR a trial still live. */
    public boolean has(String featureId, Instant now) {
        // Permanent features hold at any time. A trial holds strictly before its end, so it is off
        // at the instant endsAt.
        if (features.contains(featureId)) return true;
        for (Trial t : trials)
            if (t.feature.equals(featureId) && now.isBefore(t.endsAt)) return true;
        return false;
    }

    /** Every known feature granted at {@code now}: permanent plus live trials. */
    public Set<Feature> features(Instant now) {
        Set<Feature> set = EnumSet.noneOf(Feature.class);
        // Only catalogue features are returned; unknown ids in the payload are left out.
        for (Feature f : Feature.values()) if (has(f, now)) set.add(f);
        return set;
    }

    /** The trials still running at {@code now}. */
    public List<Trial> liveTrials(Instant now) {
        List<Trial> l = new ArrayList<Trial>();
        for (Trial t : trials) if (now.isBefore(t.endsAt)) l.add(t);
        return l;
    }

    /**
     * The date finding at {@code trustedNow}, or null: expired when expires_at is reached or a project_hours
     * license has no hours left; updates_ended when a perpetual license meets a build signed after the day
     * its updates ended.
     */
    public String dateReason(Instant trustedNow, Instant buildSignedAt) {
        // Checked in order: expiry, then hours, then updates. A license is expired at exactly
        // expiresAt.
        if (expiresAt != null && !trustedNow.isBefore(expiresAt)) return LicenseException.EXPIRED;
        // A project_hours license with no PROJECT_HOURS limit is never expired on hours.
        if (type.equals(PROJECT_HOURS) && limits.has(Limit.PROJECT_HOURS)
            && limits.projectHours() <= 0) return LicenseException.EXPIRED;
        // A null buildSignedAt skips this check. For perpetual licenses, the constructor
        // guarantees updatesUntil is set.
        if (type.equals(PERPETUAL) && buildSignedAt != null && !buildSignedAt.isBefore(endOfDay(updatesUntil)))
            return LicenseException.UPDATES_ENDED;
        return null;
    }

    /** True when signed under a {@code dev-*} root. */
    public boolean devRoot() {
        return root.startsWith("dev-");
    }

    /** True when the payload carries the flag. */
    public boolean flag(String f) {
        return flags.contains(f);
    }

    /** For a license with a {@code tied_to:} flag: {@code dev_qa_uat} or {@code dr} when so flagged, else null. */
    public String tiedRole() {
        // A role is given only with a tied_to: flag. dev_qa_uat wins when both role flags are set.
        if (tiedTo() == null) return null;
        return flag("dev_qa_uat") ? "dev_qa_uat"
            : flag("dr") ? "dr" : null;
    }

    /** The value of the {@code tied_to:} flag, or null. */
    public String tiedTo() {
        // The first tied_to: flag wins. A bare "tied_to:" gives an empty string, not null.
        for (String f : flags)
            if (f.startsWith("tied_to:"))
                return f.substring("tied_to:".length());
        return null;
    }

    /** True for a {@code crushmft_orchestrator} license. */
    public boolean orchestrator() {
        return CRUSHMFT_ORCHESTRATOR.equals(product);
    }

    /**
     * This reads the trial flag only and is unrelated to the trials list.
     */
    public boolean trial() {
        return flag(FLAG_TRIAL);
    }

    @Override
    public String toString() {
        // A missing edition prints as "null".
        return licenseId + " serial " + serial + " (" + product + ", " + edition + ", " + type + ")";
    }
}
