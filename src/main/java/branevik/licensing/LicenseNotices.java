/*
 * Turns a licensing snapshot into logged alerts and into notices for display. changed reacts to a
 * snapshot whose state is LIMITED, tick raises the renewal, unpaid and check-in alerts, and
 * serverNotices builds a list of id, level and text maps. Every alert passes through alertOnce,
 * which limits each kind to one per day using a timestamp kept in the service's store. Subclasses
 * override alert to send alerts further.
 */
package branevik.licensing;

import branevik.licensing.core.Json;
import branevik.licensing.core.License;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Alerts and server notices for the license state.
 */
public class LicenseNotices {

    /** One string per alert kind. */
    public static final String RENEWAL_DUE = "license_renewal_due";
    /**
     * Each kind also forms its throttle key in the store, "alerted." followed by the value.
     */
    public static final String UNPAID = "license_unpaid";
    public static final String LIMITED = "license_limited";
    public static final String CHECKIN_FAILING = "license_checkin_failing";
    public static final String UNLICENSED = "license_unlicensed";

    /** Alerts when the new state is LIMITED. */
    public void changed(Entitlements before, Entitlements after, LicenseService service) {
        // Only the new state is checked, not the change from before, so repeated calls in LIMITED
        // are held back by alertOnce's one-day limit.
        if (after.state == Entitlements.State.LIMITED)
            alertOnce(LIMITED, "Limited mode: " + after.reason + ". Free limits apply; nothing has been deleted.", service);
    }

    /** Raises the renewal, unpaid and check-in alerts that the current state calls for. */
    public void tick(Entitlements e, LicenseService service) {
        License l = e.license;
        Instant now = e.at;
        // Both dates appear in the texts, so without either one no renewal or unpaid alert is
        // raised.
        if (l != null && l.paidThrough != null && l.expiresAt != null) {
            // A license tied to a production license replaces the invoice sentence with the name
            // of the license it renews with.
            String with = l.tiedRole() == null ? ""
                    : " It is renewed with production license " + l.tiedTo() + ".";
            if (e.state == Entitlements.State.EXPIRING)
                alertOnce(RENEWAL_DUE, "The license " + l.licenseId + " is due for renewal on " + l.paidThrough + "."
                        + (with.isEmpty() ? " The invoice is sent at least 60 days before." : with), service);
            // Duration.toDays truncates and the result is clamped at 0: an expiry 36 hours ahead
            // gives 1, and a past expiry gives 0.
            if (e.state == Entitlements.State.UNPAID)
                alertOnce(UNPAID, "Renewal unpaid: the license " + l.licenseId + " expires on "
                        + l.expiresAt + ", " + Math.max(0, Duration.between(now, l.expiresAt).toDays())
                        + " days from now." + with, service);
        }

        Instant failing = service.store.instant("checkin_failing_since");
        // The test is inclusive: the alert fires once the failure has lasted exactly
        // CHECKIN_FAILING.
        if (l != null && failing != null && !now.isBefore(failing.plus(LicenseService.CHECKIN_FAILING)))
            alertOnce(CHECKIN_FAILING, "This server has not reached the license service since " + failing
                    + ". Run Test connection on the License page.", service);
    }

    /** At most once a day per kind; the time of the last alert is kept in the store. */
    void alertOnce(String kind, String text, LicenseService service) {
        Instant now = service.clock.now();
        Instant last = service.store.instant("alerted." + kind);
        // For example, with the last alert at 10:00, a call at 09:59 the next day returns, and a
        // call at 10:00 fires.
        if (last != null && now.isBefore(last.plus(Duration.ofDays(1)))) return;
        // The time is stored and saved before the log line and alert(), so an alert counts as sent
        // even if alert() throws. saveQuietly logs a failed write rather than throwing.
        service.store.instant("alerted." + kind, now);
        service.store.saveQuietly();
        LicenseLog.log(0, "Alert " + kind + ": " + text);
        alert(kind, text);
    }

    /** Override to publish an alert further; does nothing here. */
    protected void alert(String kind, String text) {}

    /** The notices that describe the server's license state. */
    public List<Object> serverNotices(Entitlements e, LicenseService service) {
        List<Object> out = new ArrayList<Object>();
        License l = e.license;
        Instant now = e.at;
        // States without a case add nothing here, but the check-in, activation, clock, key and
        // development-root checks below still run.
        switch (e.state) {
            case UNLICENSED:
                out.add(notice("no_license", "error",
                        "released".equals(e.reason)
                                ? "This server's seat was released: it serves no users until a license is activated."
                                : "No license: this server serves no users until a license is activated. A free license takes one email: get it in the portal."));
                break;
            case LIMITED:
                out.add(notice("limited", "error", "Limited mode: " + e.reason + ". Free limits apply; nothing has been deleted."));
                break;
            case EXPIRING:
                // This branch reads fields of l without a null check, so it expects a license in
                // the EXPIRING state.
                if (l.flag("temporary"))
                    out.add(notice("temporary_ends", "info",
                            "Temporary license: it ends at the end of " + l.paidThrough + ", with no grace period."));
                else if (l.tiedRole() != null)
                    out.add(notice("renewal_due", "info",
                            "Renewal due on " + l.paidThrough + ". This license is renewed with production license "
                                    + l.tiedTo() + "."));
                else
                    out.add(notice("renewal_due", "info",
                            "Renewal due on " + l.paidThrough + ". The invoice is sent at least 60 days before."));
                break;
            case UNPAID:
                out.add(notice("renewal_unpaid", "warning",
                        (l.tiedRole() != null
                                ? "Renewal of production license " + l.tiedTo() + " unpaid: this license expires with it in "
                                : "Renewal unpaid: the license expires in ")
                                + Math.max(0, ChronoUnit.DAYS.between(
                                        LocalDate.ofInstant(now, ZoneOffset.UTC),
                                        LocalDate.ofInstant(l.expiresAt, ZoneOffset.UTC))) + " days."));
                break;
            default:
                break;
        }
        Instant failing = service.store.instant("checkin_failing_since");
        if (l != null && failing != null && !now.isBefore(failing.plus(LicenseService.CHECKIN_FAILING)))
            out.add(notice("checkin_failing", "warning",
                    "This server has not reached the license service since " + failing + ". Test connection."));
        // This notice is shown only when the store value is exactly "true".
        if (l != null && "true".equals(service.store.get("activation_unknown")))
            out.add(notice("activation_unknown", "warning",
                    "Check-in not recognised; activate again if this persists."));
        if (service.clock.clockBack())
            out.add(notice("clock_back", "warning",
                    "The system clock is behind what this server has seen."));
        // This reads the global snapshot, not e, so the notice follows the current licensing state
        // even when e is an older snapshot.
        if (Licensing.snapshot().reason != null && Licensing.snapshot().reason.equals("key_revoked"))
            out.add(notice("key_revoked", "warning",
                    "The key that signed this license was revoked; a new license comes with the next check-in, or download one in the portal."));
        if (e.devRoot)
            out.add(notice("dev_root", "info",
                    "This license is signed under a development root: a development build accepts it, a released build does not."));
        // The V11 registration notice, shown only while no license is in use.
        Map<String, Object> v11 = V11Registration.notice(service.store);
        // Shown when the state is UNLICENSED or when there is no license, whichever state applies.
        if (v11 != null && (e.state == Entitlements.State.UNLICENSED || l == null))
            out.add(v11);
        return out;
    }

    /**
     * Each notice is a JSON object with keys id, level and text. Level is one of "error",
     * "warning" or "info".
     */
    static Map<String, Object> notice(String id, String level, String text) {
        return Json.obj("id", id, "level", level, "text", text);
    }
}
