/*
 * Publishes counters about legacy AS2 v1 usage into server info and raises admin alerts while it
 * is still in use. update() is the guarded entry point: it returns while the server is starting,
 * when this JVM does not record usage, or within a minute of the previous refresh. Otherwise
 * refresh() reads per-pair records and totals from As2V1Usage, derives a status and a message, and
 * writes them under the KEYS names. Outside DMZ mode it also logs once per boot and raises alerts,
 * with the once-a-day marks kept through As2V1Usage.setState.
 */
package branevik.server;

import com.branevik.client.Common;

import branevik.handlers.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class As2V1Nudge {
    /**
     * The window is compared against wall-clock milliseconds, so a backwards clock change can
     * delay the next refresh.
     */
    static final long REFRESH_MS = 60 * 1000l;

    /**
     * These are the ten server-info names that refresh writes through siPUT.
     */
    public static final String[] KEYS = new String[] { "as2_v1_status", "as2_v1_msg", "as2_v1_partners", "as2_v1_tasks", "as2_v1_ready", "as2_v1_needs_input", "as2_v1_kept", "as2_v1_messages_today", "as2_v1_messages_30d", "as2_v1_last_seen" };

    /**
     * Starting at 0 lets the first eligible call refresh at once.
     */
    private static long last_refresh = 0;
    private static boolean startup_logged = false;

    // Rate-limited to once a minute; errors are logged, never thrown
    public static void update() {
        try {
            if (ServerStatus.thisObj == null || ServerStatus.thisObj.starting) {
                return;
            }
            // JVMs that do not record usage publish nothing, so their server-info values stay
            // unset.
            if (!As2V1Usage.thisJvmRecords()) {
                return;
            }
            long now = System.currentTimeMillis();
            if ((now - last_refresh) < REFRESH_MS) {
                return;
            }
            // The timestamp is set before refresh runs, so a refresh that throws is retried only
            // after the next minute.
            last_refresh = now;
            refresh(now);
        } catch (Throwable t) {
            Log.log("SERVER", 1, "AS2 v1 status could not be updated: " + t);
        }
    }

    static void refresh(long now) {
        Vector pairs = As2V1Usage.pairs();
        Properties today = As2V1Usage.totals(1);
        Properties month = As2V1Usage.totals(30);
        // AS2 partners and tasks seen in the last 30 days
        Vector partners = new Vector();
        Vector tasks = new Vector();
        // 30 days is 2,592,000,000 ms; a pair with no parsable "last" reads as 0 and is always
        // skipped.
        long month_ago = now - (30l * 24l * 3600l * 1000l);
        StringBuffer msg = new StringBuffer();
        for (int x = 0; x < pairs.size(); x++) {
            Properties p = (Properties) pairs.elementAt(x);
            if (lg(p.getProperty("last", "0")) < month_ago) {
                continue;
            }
            String dir = p.getProperty("dir", "");
            if (dir.equals("in")) {
                // Inbound pairs count once per from|to; the Vector lookup is linear, which is
                // acceptable for small pair lists.
                String k = p.getProperty("as2_from", "") + "|" + p.getProperty("as2_to", "");
                if (partners.indexOf(k) < 0) {
                    partners.addElement(k);
                }
            } else if (dir.equals("out")) {
                // Outbound use counts once per job|task|to, so one task sending to two partners
                // counts twice.
                String k = p.getProperty("job", "") + "|" + p.getProperty("task", "") + "|" + p.getProperty("as2_to", "");
                if (tasks.indexOf(k) < 0) {
                    tasks.addElement(k);
                }
            }
        }
        long last = lg(month.getProperty("last", "0"));
        long messages_today = lg(today.getProperty("in", "0")) + lg(today.getProperty("out", "0"));
        long messages_30d = lg(month.getProperty("in", "0")) + lg(month.getProperty("out", "0"));
        boolean planned = !As2V1Usage.getState("plan_time", "").equals("");
        long ready = lg(As2V1Usage.getState("plan_ready", "0"));
        long needs = lg(As2V1Usage.getState("plan_needs_input", "0"));
        long kept = lg(As2V1Usage.getState("plan_kept", "0"));
        // No pair records gives NONE. Records with none inbound or outbound in 30 days give
        // MIGRATED. For example, one inbound pair seen yesterday gives IN_USE.
        String status = "NONE";
        if (pairs.size() > 0) {
            status = (partners.size() + tasks.size()) > 0 ? "IN_USE" : "MIGRATED";
        }
        // This applies when a dry run exists and every active item must stay on v1. For example,
        // ready 0, needs 0 and kept 3 gives KEPT_ONLY, which the daily alert below ignores.
        if (status.equals("IN_USE") && planned && (ready + needs) == 0 && kept > 0) {
            status = "KEPT_ONLY";
        }
        String why_not = v2Unavailable();
        // For NONE the message stays empty, so as2_v1_msg is published as "".
        if (!status.equals("NONE")) {
            msg.append("AS2 v1 (the legacy AS2 engine): ").append(partners.size()).append(partners.size() == 1 ? " partner sent" : " partners sent");
            msg.append(" to it and ").append(tasks.size()).append(tasks.size() == 1 ? " task sent" : " tasks sent");
            msg.append(" with it in the last 30 days (").append(messages_today).append(" messages today).");
            if (planned) {
                msg.append(" Last dry run: ").append(ready).append(" can move to AS2 v2, ").append(needs).append(" need input, ").append(kept).append(" stay on v1.");
            }
            if (!why_not.equals("")) {
                msg.append(" ").append(why_not);
            } else {
                msg.append(" AS2 v2 can take them over: as2v2_importLegacy shows what each one needs.");
            }
        }
        ServerStatus.siPUT("as2_v1_status", status);
        ServerStatus.siPUT("as2_v1_msg", msg.toString());
        ServerStatus.siPUT("as2_v1_partners", "" + partners.size());
        ServerStatus.siPUT("as2_v1_tasks", "" + tasks.size());
        ServerStatus.siPUT("as2_v1_ready", "" + ready);
        ServerStatus.siPUT("as2_v1_needs_input", "" + needs);
        ServerStatus.siPUT("as2_v1_kept", "" + kept);
        ServerStatus.siPUT("as2_v1_messages_today", "" + messages_today);
        ServerStatus.siPUT("as2_v1_messages_30d", "" + messages_30d);
        ServerStatus.siPUT("as2_v1_last_seen", "" + last);
        // DMZ instances only publish values; the boot log and the alerts are skipped.
        if (Common.dmz_mode) {
            return;
        }
        // Once per boot: the server log says where things stand
        if (!startup_logged) {
            startup_logged = true;
            if (!status.equals("NONE")) {
                Log.log("SERVER", 0, msg.toString());
            }
        }
        // Once a day: notify the admins while AS2 v1 is still in use
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date(now));
        // This uses the newest activity from the 30-day totals, so any traffic in the last 24
        // hours counts.
        boolean recent = last > (now - 24l * 3600l * 1000l);
        // Without a dry run, usage is assumed movable. After one, at least one item must be ready
        // or need input.
        boolean movable = !planned || (ready + needs) > 0;
        if (status.equals("IN_USE") && recent && movable && why_not.equals("") && !day.equals(As2V1Usage.getState("nudge_alert_day", ""))) {
            // The day is stored before alerting, so a failing alert is not repeated the same day.
            As2V1Usage.setState("nudge_alert_day", day);
            alert(msg.toString());
        }
        // A partner switched to v2 but still sending to v1: alert at most once a day per pair
        switchedStillOnV1(pairs, day);
    }

    static void switchedStillOnV1(Vector pairs, String day) {
        for (int x = 0; x < pairs.size(); x++) {
            Properties p = (Properties) pairs.elementAt(x);
            if (!p.getProperty("dir", "").equals("in")) {
                continue;
            }
            String pair = p.getProperty("as2_from", "") + "|" + p.getProperty("as2_to", "");
            long switched = lg(As2V1Usage.getState("switched." + pair, "0"));
            // With switched 1000 and last 1500 the pair alerts; with last 1000 or no switch mark
            // it is skipped.
            if (switched <= 0 || lg(p.getProperty("last", "0")) <= switched) {
                continue;
            }
            if (day.equals(As2V1Usage.getState("switched_alert_day." + pair, ""))) {
                continue;
            }
            As2V1Usage.setState("switched_alert_day." + pair, day);
            // Each value is passed through clean() so it is cut to at most 128 characters before
            // reaching logs and alerts.
            alert("AS2 partner " + clean(p.getProperty("as2_from", "")) + " (to " + clean(p.getProperty("as2_to", "")) + ") was switched to AS2 v2 but still sent to AS2 v1 on port " + clean(p.getProperty("port", "?")) + " (user " + clean(p.getProperty("user", "")) + "): that port needs as2v2_allowed, and the partner claim_on_shared_url");
        }
    }

    // Why a v1 partner can not be migrated yet, or "" when it can
    static String v2Unavailable() {
        // The Java check runs first, so on Java below 17 its message is shown even when v2 is also
        // paused.
        if (Common.javaFeatureVersion() < 17) {
            return "AS2 v2 needs Java 17 or later.";
        }
        if (ServerStatus.BG("as2v2_paused")) {
            return "AS2 v2 is paused (as2v2_paused): resume it before moving partners to it.";
        }
        return "";
    }

    /**
     * The message is logged right away, while the alert rules run on a daemon thread so refresh
     * does not wait on them.
     */
    static void alert(final String message) {
        try {
            Log.log("SERVER", 0, "AS2 v1 alert: " + message);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // thisObj is read again inside the thread because the server object may be
                        // gone by the time it runs.
                        ServerStatus so = ServerStatus.thisObj;
                        if (so == null) {
                            return;
                        }
                        Properties info = new Properties();
                        info.put("message", message);
                        so.runAlerts("pluginMessage_AS2V1: " + message, info, null, null);
                    } catch (Throwable t2) {
                        Log.log("SERVER", 1, "AS2 v1 alert could not be raised: " + t2);
                    }
                }
            }, "AS2v1-alert");
            t.setDaemon(true);
            t.start();
        } catch (Throwable e) {
        }
    }

    static String clean(String s) {
        String t = As2V1Usage.text(s);
        // Truncation happens after As2V1Usage.text, so the 128-character limit applies to its
        // result.
        return t.length() > 128 ? t.substring(0, 128) : t;
    }

    // Parses a long, 0 when it is not a number
    static long lg(String s) {
        try {
            // Surrounding spaces are allowed, so " 42 " gives 42, while "abc" or a null input
            // gives 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
