/*
 * Sends certificate expiry alerts from a periodic tick: tick() lets at most one check run per hour
 * on a worker thread, the first about two minutes after the first tick. check() scans the
 * certificates and turns each one's whole days left into a step from STEPS. It alerts only when
 * that step is lower than the step last alerted for the same fingerprint, which alerts.properties
 * in the TLS folder keeps across restarts. info() and send() build and dispatch the alert, both
 * for the hourly check and for the immediate now().
 */
package branevik.tls;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.Worker;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * The expiry alerts: once an hour, warn where a certificate has 30, 14, 7, 1 or 0 days left.
 * It warns again when the remaining time crosses the next step down.
 */
public class TlsAlerts {

    /**
     * The steps must stay in descending order: the loop in check() keeps the last step that days
     * fits under, which is then the smallest.
     */
    static final int[] STEPS = {30, 14, 7, 1, 0};

    /**
     * Time of the last check, or 0 before the first tick; busy is cleared on the worker thread, so
     * both fields are volatile.
     */
    static volatile long last = 0;
    static volatile boolean busy = false;

    public static void tick() {
        if (Common.dmz_mode) return;
        // A check still running also blocks a new one, so a check slower than an hour never
        // overlaps the next.
        if (busy || System.currentTimeMillis() - last < 60 * 60 * 1000L) return;
        // wait a little after the server starts before the first check
        if (last == 0) {
            // Sets last so that the hour seems to end two minutes from now: now minus 60 minutes
            // plus 2 minutes.
            last = System.currentTimeMillis() - (60 * 60 * 1000L) + (120 * 1000L);
            return;
        }
        last = System.currentTimeMillis();
        // Set before the worker starts; the worker's finally clears it, or the catch below does
        // when starting the worker itself throws.
        busy = true;
        try {
            Worker.startWorker(new Runnable() {
                public void run() {
                    try {
                        check();
                    } catch (Throwable t) {
                        Log.log("SERVER", 1, "TLS: the expiry check failed: " + t);
                    } finally {
                        busy = false;
                    }
                }
            }, "TLS expiry check");
        } catch (Throwable t) {
            busy = false;
        }
    }

    static File_S file() {
        return new File_S(TlsSync.folder() + "alerts.properties");
    }

    static void check() throws Exception {
        Properties sent = new Properties();
        File_S f = file();
        if (f.isFile()) {
            InputStream in = new FileInputStream(f);
            try { sent.load(in); } finally { in.close(); }
        }
        boolean changed = false;
        Vector<Properties> rows = TlsScan.run();
        for (int x = 0; x < rows.size(); x++) {
            Properties r = rows.elementAt(x);
            // The fingerprint keys the stored steps, and without an expiry there are no days to
            // count, so such rows are skipped.
            if (r.getProperty("fingerprint", "").equals("") || r.getProperty("not_after", "").equals("")) continue;
            long now = System.currentTimeMillis();
            long not_after = Long.parseLong(r.getProperty("not_after"));
            long not_before = r.getProperty("not_before", "").equals("") ? 0
                : Long.parseLong(r.getProperty("not_before"));
            // Whole days left, rounded down: 1.5 days gives 1, and six hours past the end gives
            // -1.
            long days = (long) Math.floor((not_after - now) / (24.0 * 60 * 60 * 1000));
            // With its start known, TlsCertificates.nearEnd decides; otherwise the first step does.
            if (not_before > 0) {
                if (!TlsCertificates.nearEnd(not_before, not_after, now)) continue;
            } else if (days > STEPS[0]) continue;
            // Starts at 31 for a certificate that nearEnd passed while more than 30 days remain,
            // so it can still alert once above the first step; the loop then takes the smallest
            // step days fits under, e.g. 14 for 10 days and 0 for -3 days.
            int step = days > STEPS[0] ? STEPS[0] + 1 : -1;
            for (int s = 0; s < STEPS.length; s++) if (days <= STEPS[s]) step = STEPS[s];
            if (step < 0) continue;
            String k = r.getProperty("fingerprint");
            // 999 stands for never alerted, so any step is lower; with 14 stored, 10 days left
            // gives step 14 and no alert, while 6 days gives step 7, an alert, and 7 stored.
            int before = Integer.parseInt(sent.getProperty(k, "999"));
            if (step >= before) continue;   // already told them at this step
            sent.put(k, "" + step);
            changed = true;
            String what = TlsCertificates.cn(r.getProperty("subject", ""))
                + " (" + r.getProperty("path", "") + ")";
            // Past the end, days is negative and the message gives its absolute value.
            String msg = days < 0
                ? "The certificate " + what + " ended " + (-days) + " day(s) ago. Clients refuse it. Renew it in Preferences, TLS Certificates."
                : "The certificate " + what + " ends in " + days + " day(s). Renew it in Preferences, TLS Certificates.";
            Properties info = info(msg, TlsCertificates.cn(r.getProperty("subject", "")), r.getProperty("path", ""));
            info.put("tls_days_left", "" + days);
            info.put("tls_not_after", new Date(not_after).toString());
            info.put("alert_sub_type", "ends");
            send(info);
        }
        // Saved once after all rows and only when a step was recorded; the alerts have already
        // gone out before this write.
        if (changed) {
            OutputStream out = new FileOutputStream(f);
            try { sent.store(out, "design/83: the last TLS expiry alert sent per certificate (SHA-256), in days"); }
            finally { out.close(); }
        }
    }

    /**
     * The common alert shape; the days and end date stay blank unless the caller fills them, and
     * the file is reduced through TlsReasons.name.
     */
    static Properties info(String msg, String certificate, String file) {
        Properties info = new Properties();
        info.put("alert_type", "tls_certificate");
        info.put("alert_msg", msg);
        info.put("tls_certificate", certificate == null ? "" : certificate);
        info.put("tls_file", file == null ? "" : TlsReasons.name(file));
        info.put("tls_days_left", "");
        info.put("tls_not_after", "");
        return info;
    }

    static void send(Properties info) {
        try {
            // Logged first so the message is recorded even if runAlerts fails; failures are
            // logged, not thrown, so check() goes on with the next certificate.
            Log.log("SERVER", 0, "TLS alert: " + info.getProperty("alert_msg"));
            ServerStatus.thisObj.runAlerts("tls_certificate", info, info, null);
        } catch (Throwable t) {
            Log.log("SERVER", 1, "TLS: the alert could not be sent: " + t);
        }
    }

    /** Sends a TLS alert right away. */
    public static void now(String sub_type, String msg, String certificate, String file) {
        // Same shape as the hourly alerts, but with blank days and end date and the sub type the
        // caller gives.
        Properties info = info(msg, certificate, file);
        info.put("alert_sub_type", sub_type);
        send(info);
    }
}
