/*
 * Runs a series of diagnostics for one case against live server state and returns the findings,
 * each a Properties of state and words, in the order they are produced. run chooses checks from
 * the case's fields: the user, address and job checks each run only when their field is set, and
 * sessions runs when a user or an ip is set. Each check sits in its own try, so a failure becomes
 * a warn line, and a debug-level note comes last unless reading it throws. user looks the account
 * up in each server group, reads its settings from one group, and ends with blocked. address and
 * blocked read the server's ban and frequency lists, and job reads run logs through Jobs.
 */
package branevik.troubleshoot;

import branevik.handlers.Common;
import branevik.handlers.Passkeys;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

// The checks behind a case, run against the live server.
// Returns a vector of Properties: {state=ok|bad|warn|info, words=...}. A check that errors
// reports itself, then the rest still run.
public class Checks {

    public static Vector run(Properties c) {
        Vector out = new Vector();
        String user = c.getProperty("username", "").trim();
        String ip = c.getProperty("ip", "").trim();
        String protocol = c.getProperty("protocol", "").trim();

        try {
            // Throwable is caught, errors included, so one failed lookup becomes a warn line and
            // the later checks still run.
            if (!user.equals("")) user(out, user, protocol, c.getProperty("serverGroup", ""), ip);
        } catch (Throwable t) {
            add(out, "warn", "The user could not be checked: " + t);
        }
        try {
            if (!ip.equals("")) address(out, ip);
        } catch (Throwable t) {
            add(out, "warn", "The address could not be checked: " + t);
        }
        try {
            if (!user.equals("") || !ip.equals("")) sessions(out, user, ip);
        } catch (Throwable t) {
            add(out, "warn", "The sessions could not be listed: " + t);
        }
        try {
            if (!c.getProperty("job", "").trim().equals("")) job(out, c.getProperty("job").trim());
        } catch (Throwable t) {
            add(out, "warn", "The job could not be checked: " + t);
        }
        try {
            // A level below 2 gets the note that a capture raises it; if reading the level throws,
            // the line is dropped silently.
            int saved = DebugWindow.savedLevel();
            add(out, "info", "The server's saved debug level is " + saved + (saved < 2 ? ": a capture raises it for its minutes only." : "."));
        } catch (Throwable t) {}
        return out;
    }

    /**
     * Each finding is a fresh Properties with only state and words, appended in call order.
     */
    static void add(Vector out, String state, String words) {
        Properties p = new Properties();
        p.put("state", state);
        p.put("words", words);
        out.addElement(p);
    }

    /**
     * Collects the distinct linkedServer names of the configured servers in first-seen order,
     * skipping blank names and extra_vfs; when none are found, MainUsers is used, so user always
     * has at least one group to search.
     */
    public static Set<String> serverGroups() {
        Set<String> s = new LinkedHashSet<String>();
        Vector list = ServerStatus.VG("server_list");
        for (int x = 0; list != null && x < list.size(); x++) {
            Object o = list.elementAt(x);
            if (!(o instanceof Properties)) continue;
            String g = ((Properties) o).getProperty("linkedServer", "").trim();
            if (!g.equals("") && !g.equals("extra_vfs")) s.add(g);
        }
        if (s.isEmpty()) s.add("MainUsers");
        return s;
    }

    static void user(Vector out, String user, String protocol, String serverGroup, String ip) throws Exception {
        Vector in = new Vector();
        Set<String> groups = serverGroups();
        // The case's serverGroup is added even if no server links to it; because groups is a set,
        // a repeat adds nothing.
        if (!serverGroup.equals("")) groups.add(serverGroup);
        Properties flat = null;
        String flatGroup = null;
        for (String g : groups) {
            Properties u = UserTools.ut.getUser(g, user, false);
            // The lookup with false only decides membership; the returned username must equal the
            // requested one, ignoring case.
            if (u == null || !u.getProperty("username", "").equalsIgnoreCase(user)) continue;
            in.addElement(g);
            // Settings come from the first group that holds the user and are replaced by the
            // case's serverGroup when that group also holds it. Example: groups A and B,
            // serverGroup B, user in both: flat is read from A, then read again from B.
            if (flat == null || g.equals(serverGroup)) {
                flat = UserTools.ut.getUser(g, user, true);
                flatGroup = g;
            }
        }
        if (in.size() == 0) {
            add(out, "bad", "There is no user " + user + " in " + String.join(", ", groups) + ". A login with this name fails unless a plugin or the template account accepts it.");
            return;
        }
        // Example: groups A, B and C with the user only in A gives "exists in A (not in B, C)".
        add(out, "ok", "User " + user + " exists in " + String.join(", ", in) + (in.size() < groups.size() ? " (not in " + String.join(", ", minus(groups, in)) + ")" : "") + ".");
        // flat is null only when the lookup with true returned null.
        if (flat == null) return;
        int max_logins = 0;
        try {
            // A blank or non-numeric max_logins counts as 0, which reports nothing; a negative
            // value means disabled, and a positive one is a session limit.
            max_logins = Integer.parseInt(flat.getProperty("max_logins", "0").trim());
        } catch (NumberFormatException nfe) {}
        if (max_logins < 0) add(out, "bad", "The user is disabled (max_logins is " + max_logins + ") in " + flatGroup + ".");
        else if (max_logins > 0) add(out, "info", "The user may have " + max_logins + " session(s) at once.");
        String expire = flat.getProperty("account_expire", "").trim();
        // Empty, 0 and the literal key name account_expire all count as no expiry.
        if (!expire.equals("") && !expire.equals("0") && !expire.equals("account_expire")) {
            boolean expired = false;
            Throwable expireError = null;
            // Catching here stops a bad date from aborting the remaining user checks, which run's
            // outer catch would otherwise do.
            try {
                expired = ServerStatus.thisObj.common_code.check_date_expired_roll(expire);
            } catch (Throwable t) {
                expireError = t;
            }
            if (expireError != null) add(out, "warn", "The account expiry " + expire + " could not be checked: " + expireError);
            else add(out, expired ? "bad" : "info", expired ? "The account expired on " + expire + "." : "The account expires on " + expire + ".");
        }
        // The fixed 01/01/1978 date triggers this check even when expire_password is not true.
        if (flat.getProperty("expire_password", "false").equals("true") || flat.getProperty("expire_password_when", "").equals("01/01/1978 12:00:00 AM")) {
            String when = flat.getProperty("expire_password_when", "");
            Date d = null;
            try {
                // Locale.US lets AM/PM parse whatever the default locale is; the date-only pattern
                // is tried second, and if both fail nothing is reported.
                d = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).parse(when);
            } catch (Exception e) {
                try {
                    d = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(when);
                } catch (Exception e2) {}
            }
            if (d != null && d.getTime() < System.currentTimeMillis())
                add(out, "warn", "The password expired on " + when + ": the user is asked for a new one at login (SFTP clients must support a password change).");
            else if (d != null)
                add(out, "info", "The password expires on " + when + ".");
        }
        String allowed = flat.getProperty("allowed_protocols", "");
        // Skipped when the protocol is empty or any, or when the list is empty or the literal key
        // name.
        if (!protocol.equals("") && !protocol.equalsIgnoreCase("any") && !allowed.equals("") && !allowed.equals("allowed_protocols")) {
            String proto = protocol.toLowerCase();
            int n = Common.check_protocol(proto, allowed);
            // FTPS and FTPES also pass when plain ftp is allowed.
            if (n < 0 && (proto.equals("ftps") || proto.equals("ftpes"))) n = Common.check_protocol("ftp", allowed);
            // The message strips the leading and trailing commas and spaces out the rest:
            // ",ftp,sftp," prints as "ftp, sftp".
            if (n < 0) add(out, "bad", "The user may not use " + protocol.toUpperCase() + ": its allowed protocols are " + allowed.replaceAll("^,|,$", "").replace(",", ", ") + ".");
            else add(out, "ok", protocol.toUpperCase() + " is one of the user's protocols.");
        }
        Object restrictions = flat.get("ip_restrictions");
        if (!ip.equals("") && restrictions instanceof Vector && ((Vector) restrictions).size() > 0) {
            String why = Common.check_ip((Vector) restrictions, ip);
            // An empty result from check_ip is read as allowed, and any other text as the reason
            // for refusal.
            if (!why.equals("")) add(out, "bad", "The user's own IP restrictions do not allow " + ip + " (" + why + ").");
            else add(out, "ok", "The user's own IP restrictions allow " + ip + ".");
        }
        // Any one of a twofactor_secret, a passkey or otp_auth set to true counts as a second
        // factor.
        if (!flat.getProperty("twofactor_secret", "").equals("") || Passkeys.has(flat) || flat.getProperty("otp_auth", "false").equals("true"))
            add(out, "info", "The user logs in with a second factor.");
        // blocked runs only for a user found in some group, because a missing user returned
        // earlier.
        blocked(out, user);
    }

    /**
     * Keeps the set's order, for the "not in" part of the message.
     */
    static Vector minus(Set<String> all, Vector some) {
        Vector v = new Vector();
        for (String s : all) {
            if (!some.contains(s)) v.addElement(s);
        }
        return v;
    }

    // Blocked usernames sit in two server-wide lists; entries with an expire of 0 are not blocks.
    static void blocked(Vector out, String user) {
        String[] lists = {"login_frequency", "login_attempt_frequency"};
        String[] words = {"too many logins in a short time", "too many failed logins"};
        for (int x = 0; x < lists.length; x++) {
            Properties freq = ServerStatus.siPG(lists[x]);
            // A missing list is skipped; the list is locked while it is walked, so its keys cannot
            // change mid-enumeration.
            if (freq == null) continue;
            synchronized (freq) {
                Enumeration keys = freq.keys();
                while (keys.hasMoreElements()) {
                    String key = "" + keys.nextElement();
                    if (!key.equalsIgnoreCase(user) && !key.toLowerCase().endsWith(":" + user.toLowerCase()) && !key.toLowerCase().startsWith(user.toLowerCase() + ":"))
                        continue;
                    Object o = freq.get(key);
                    if (!(o instanceof Properties)) continue;
                    String expire = ((Properties) o).getProperty("expire", "0");
                    // A missing expire defaults to 0 and is skipped too; each matching blocked key
                    // adds its own finding.
                    if (expire.equals("0")) continue;
                    add(out, "bad", "The user name is blocked for " + words[x] + " (" + key + "). Server Admin, Admin tools, Blocked usernames lifts it.");
                }
            }
        }
    }

    // Banned IPs: temporary bans, and the server's own IP restrictions list.
    static void address(Vector out, String ip) throws Exception {
        // Both lists are always checked, so the findings name each list that refuses the address.
        String temp = Common.check_ip(ServerStatus.siVG("ip_restrictions_temp"), ip);
        String saved = Common.check_ip(ServerStatus.VG("ip_restrictions"), ip);
        if (!temp.equals("")) add(out, "bad", "The address " + ip + " is banned for now: " + temp + ". Server Admin, Banned IPs lifts it.");
        if (!saved.equals("")) add(out, "bad", "The address " + ip + " is refused by the server's IP restrictions: " + saved + ".");
        if (temp.equals("") && saved.equals("")) add(out, "ok", "The address " + ip + " is not banned and the server's IP restrictions allow it.");
        // Only the IPv4 ranges 10.x, 192.168.x and 172.16 to 172.31 are recognized; the regex
        // limits the second part to 16 through 31.
        if (ip.startsWith("10.") || ip.startsWith("192.168.") || ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*"))
            add(out, "info", ip + " is a private address: behind a proxy or load balancer the server may see the proxy's address instead of the user's.");
    }

    static void sessions(Vector out, String user, String ip) {
        Vector list = ServerStatus.siVG("user_list");
        if (list == null) return;
        int n = 0;
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < list.size(); x++) {
            Object o = list.elementAt(x);
            if (!(o instanceof Properties)) continue;
            Properties ui = (Properties) o;
            // A session matching both the user and the ip is still counted once.
            boolean byUser = !user.equals("") && ui.getProperty("user_name", "").equalsIgnoreCase(user);
            boolean byIp = !ip.equals("") && ui.getProperty("user_ip", "").equalsIgnoreCase(ip);
            if (!byUser && !byIp) continue;
            n++;
            // Only the first five matches are described; n counts all of them, and "..." marks the
            // rest.
            if (n <= 5) {
                sb.append(sb.length() > 0 ? "; " : "").append(ui.getProperty("user_protocol", "")).append(" session ").append(ui.getProperty("user_number", "")).append(" of ").append(ui.getProperty("user_name", "")).append(" from ").append(ui.getProperty("user_ip", ""));
            }
        }
        // The wording follows whichever of user and ip was given: "from", "named", or both joined
        // by "or".
        if (n == 0) add(out, "info", "Nobody " + (user.equals("") ? "from " + ip : ip.equals("") ? "named " + user : "named " + user + " or from " + ip) + " is connected now.");
        else add(out, "info", n + " session(s) connected now: " + sb + (n > 5 ? "; ..." : "") + ".");
    }

    static void job(Vector out, String name) throws Exception {
        File job = Jobs.find(name);
        if (job == null) {
            add(out, "bad", "There is no job named " + name + ".");
            return;
        }
        // p may be null; the enabled note is then skipped, but the run logs are still looked up
        // with it.
        Properties p = Jobs.settings(job);
        add(out, "ok", "Job " + name + " exists.");
        if (p != null && p.getProperty("enabled", "true").equals("false")) add(out, "warn", "The job's schedule is not enabled: it runs only when started by hand or by an event.");
        File[] runs = Jobs.runLogs(p, name, 3);
        if (runs.length == 0) add(out, "info", "No run log of the job was found in the job logs folder.");
        for (int x = 0; x < runs.length; x++) {
            String state = Jobs.runState(runs[x]);
            // A state starting with "failed" is bad and any other is info; the time shown is the
            // log file's last-modified time in the default time zone.
            add(out, state.startsWith("failed") ? "bad" : "info", "Run log " + runs[x].getName() + " (" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(runs[x].lastModified())) + "): " + state + ".");
        }
    }
}
