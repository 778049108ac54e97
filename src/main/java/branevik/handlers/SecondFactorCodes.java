package branevik.handlers;

import branevik.server.ServerStatus;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Second-factor codes: one-time codes sent by mail to the account's email, or
 * by text message to its phone through the mail-to-text gateway in
 * twofactor_sms_gateway ({phone}@gateway), both over the server's mail
 * settings; and the authenticator app's codes. Settings come from x when it is
 * given (settings not saved yet), else from the server.
 */
public class SecondFactorCodes {

    /** Shortest wait between two codes asked again for one owner, and the most codes per window. */
    static final long GAP = 30000, WINDOW = 15 * 60000;
    static final int MAX_PER_WINDOW = 5;

    /** Owner to the times codes were sent. */
    static final Hashtable<String, Vector<Long>> sent = new Hashtable<String, Vector<Long>>();
    /** Owner to the app codes taken, as "code@time", while they could still be taken again. */
    static final Hashtable<String, Vector<String>> taken = new Hashtable<String, Vector<String>>();

    static String setting(Properties x, String key) {
        return x == null ? ServerStatus.SG(key) : x.getProperty(key, "");
    }

    public static boolean emailReady(Properties x) {
        return !setting(x, "smtp_server").trim().equals("");
    }

    /** Text messages go as mail to the gateway, so they need the mail settings too. */
    public static boolean smsReady(Properties x) {
        return emailReady(x) && setting(x, "twofactor_sms_gateway").indexOf("{phone}") >= 0;
    }

    /** The channel tried first: "sms" when twofactor_code_delivery says so, else "email". */
    public static String delivery(Properties x) {
        return setting(x, "twofactor_code_delivery").trim().equalsIgnoreCase("sms") ? "sms" : "email";
    }

    /** "email" or "sms", the first the server can send and the account has an address for; "" for none. */
    public static String channel(Properties user) {
        if (user == null) return "";
        boolean email = emailReady(null) && !user.getProperty("email", "").trim().equals("");
        boolean sms = smsReady(null) && !phone(user).equals("");
        if (delivery(null).equals("sms")) return sms ? "sms" : (email ? "email" : "");
        return email ? "email" : (sms ? "sms" : "");
    }

    /** The phone number's digits, with a leading +. */
    static String phone(Properties user) {
        String p = user.getProperty("phone", "").trim();
        String digits = p.replaceAll("[^0-9]", "");
        return digits.length() < 5 ? "" : (p.startsWith("+") ? "+" : "") + digits;
    }

    /** Where a code goes, shown without giving it away: a***@example.com, or the phone's last digits. */
    public static String masked(String kind, Properties user) {
        if (user == null) return "";
        if (kind.equals("sms")) {
            String p = phone(user);
            return p.length() < 5 ? "" : "*******" + p.substring(p.length() - 3);
        }
        String e = user.getProperty("email", "").trim();
        int at = e.indexOf('@');
        return at < 1 ? "" : e.charAt(0) + "***" + e.substring(at);
    }

    /**
     * Whether another code may be sent to this owner now, and if so notes it:
     * at most MAX_PER_WINDOW codes in WINDOW, and a resend not before GAP after
     * the last code.
     */
    public static synchronized boolean maySend(String owner, boolean resend) {
        long now = System.currentTimeMillis();
        Vector<Long> v = sent.get(owner);
        if (v == null) sent.put(owner, v = new Vector<Long>());
        while (v.size() > 0 && now - v.firstElement() > WINDOW) v.removeElementAt(0);
        if (v.size() >= MAX_PER_WINDOW) return false;
        if (resend && v.size() > 0 && now - v.lastElement() < GAP) return false;
        v.addElement(now);
        // Owners with nothing left to hold are dropped, so the table stays small.
        if (sent.size() > 1000) sent.values().removeIf(times -> times.isEmpty() || now - times.lastElement() > WINDOW);
        return true;
    }

    /** Seconds until a code may be asked again, 0 when it may now. */
    public static synchronized long resendAfter(String owner) {
        Vector<Long> v = sent.get(owner);
        if (v == null || v.size() == 0) return 0;
        return Math.max(0, (GAP - (System.currentTimeMillis() - v.lastElement()) + 999) / 1000);
    }

    /** How long a sent code is good: the account's otp_token_timeout, else the server's, in minutes (1 to 60, 5 when unset). */
    public static long lifetime(Properties user) {
        String m = user == null ? "" : user.getProperty("otp_token_timeout", "").trim();
        if (m.equals("")) m = ServerStatus.SG("otp_token_timeout").trim();
        long minutes = 5;
        try {
            if (!m.equals("")) minutes = Math.max(1, Math.min(60, Long.parseLong(m)));
        } catch (NumberFormatException e) {
        }
        return minutes * 60000;
    }

    /** Six random digits. */
    public static String newCode() {
        return String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
    }

    /** Sends the code by the channel, through the mail settings of x or the server; throws with the reason when it could not be sent. */
    public static void send(String channel, Properties user, String code, Properties x, SessionCrush s) throws Exception {
        String to = channel.equals("sms") ? (phone(user).equals("") ? "" : Common.replace_str(setting(x, "twofactor_sms_gateway").trim(), "{phone}", phone(user))) : user.getProperty("email", "").trim();
        if (to.equals("") || (channel.equals("sms") ? !smsReady(x) : !emailReady(x))) throw new Exception("no " + (channel.equals("sms") ? "text message" : "mail") + " can be sent to this account");
        Properties mail = new Properties();
        mail.put("to", to);
        mail.put("subject", channel.equals("sms") ? "Code" : "Your sign-in code");
        mail.put("body", "Your " + Common.productName() + " code is " + code + ". It is good for " + lifetime(user) / 60000 + " minutes. If you did not ask for it, someone knows your password.");
        mail.put("html", "false");
        if (x != null) {
            String[][] own = {{"server", "smtp_server"}, {"user", "smtp_user"}, {"pass", "smtp_pass"}, {"ssl", "smtp_ssl"}, {"from", "smtp_from"}};
            for (int i = 0; i < own.length; i++) mail.put(own[i][0], x.getProperty(own[i][1], ""));
        }
        String result = ServerStatus.thisObj.sendEmail(mail);
        if (!result.startsWith("SUCCESS")) throw new Exception(result);
        if (s != null) s.add_log("A sign-in code was sent by " + channel + " to " + masked(channel, user) + ".", "LOGIN");
    }

    /**
     * Checks the authenticator app's code against the secret (as stored, with
     * an ALGORITHM: prefix when not SHA1). A code is taken once per owner: the
     * same code again within its window is refused.
     */
    public static boolean appCode(String secret, String code, String owner) {
        String c = code == null ? "" : code.trim();
        if (secret == null || secret.equals("") || !c.matches("[0-9]{6,8}")) return false;
        long now = System.currentTimeMillis();
        int period = TimeBasedOneTimePassword.getPeriod();
        try {
            if (!com.branevik.client.Common.totp_checkCode(secret, Long.parseLong(c), now, period)) return false;
        } catch (Exception e) {
            Log.log("LOGIN", 1, e);
            return false;
        }
        synchronized (taken) {
            Vector<String> v = taken.get(owner);
            if (v == null) taken.put(owner, v = new Vector<String>());
            // A code stays valid for three periods (one either side), so it is held that long.
            for (int x = v.size() - 1; x >= 0; x--)
                if (now - Long.parseLong(v.elementAt(x).substring(v.elementAt(x).indexOf('@') + 1)) > 3L * period * 1000) v.removeElementAt(x);
            for (int x = 0; x < v.size(); x++) if (v.elementAt(x).startsWith(c + "@")) return false;
            v.addElement(c + "@" + now);
            if (taken.size() > 1000) taken.values().removeIf(Vector::isEmpty);
        }
        return true;
    }
}
