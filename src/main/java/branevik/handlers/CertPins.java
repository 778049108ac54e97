package branevik.handlers;

import com.branevik.client.CertPinStore;
import com.branevik.client.Worker;

import branevik.server.ServerStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * The server's settings, scopes and alerts for the certificate pinning done
 * in CertPinStore.
 */
public class CertPins {
    public static final String SCOPE_SESSION_HOP = "session_hop";
    public static final String SCOPE_REPLICATION = "replication";
    public static final String SCOPE_DMZ = "dmz";

    // Replication sockets already verified. Weak keys, so closed sockets drop out.
    final static Map verified_replication = Collections.synchronizedMap(new WeakHashMap());

    /** Installs the server's trust, first-pin and refusal hooks into CertPinStore. */
    public static void installHooks() {
        CertPinStore.trust_override = CertPinStore.domainList(CertPins::trustedDomains);

        CertPinStore.pin_accept_any = true;

        CertPinStore.first_pin_policy = new CertPinStore.FirstPinPolicy() {
            public boolean allows(String scope) {return firstPinOn(scope);}
            public String howTo(String scope) {
                String[] row = firstPinRow(scope);
                // Scopes outside FIRST_PIN get no how-to text.
                if(row == null) return null;
                // row[3] is the form name. For "smtp" this reads: turn on "Mail servers (SMTP)"
                // under Pin Certificates On.
                return "turn on \"" + row[3] + "\" under Pin Certificates On (Encryption > Cert Pins)"
                    + ", and the first certificate is pinned and must not change";
            }
        };

        CertPinStore.refusal_listener = new CertPinStore.RefusalListener() {
            public void refused(Properties info) {raise(info);}
        };
    }

    /** Runs the cert_pin_blocked alert on a worker thread, off the connecting thread. */
    static void raise(Properties info) {
        // A failure to start the worker is only logged, and the refusal goes unalerted.
        try {
            Worker.startWorker(new Runnable() {
                public void run() {
                    try {
                        // No alert runs while there is no ServerStatus instance.
                        if(ServerStatus.thisObj != null)
                            ServerStatus.thisObj.runAlerts("cert_pin_blocked", info, null, null);
                    } catch(Exception e) {
                        Log.log("SERVER", 1, e);
                    }
                }
            }, "CertPin alert:" + info.getProperty("cert_pin_key", ""));
        } catch(Exception e) {
            Log.log("SERVER", 1, e);
        }
    }

    /**
     * The only keys copied from a job runner's refusal into the alert data, so
     * a runner cannot set any other alert variables.
     */
    final static String[] RUNNER_ALERT_KEYS = {"alert_sub_type", "alert_msg", "cert_pin_key",
        "cert_pin_scope", "cert_pin_host", "cert_pin_sha256", "cert_pin_subject",
        "cert_pin_issuer", "cert_pin_valid"};

    /**
     * When each refusal from a job runner was last alerted, keyed on pin key
     * and sha256. The same refusal within fifteen minutes is not alerted again.
     */
    final static Map runner_alerted = Collections.synchronizedMap(new HashMap());

    /** A job runner refused a certificate: logs it and raises the alert. */
    public static void runnerRefused(Properties sent) {
        if(sent == null) return;
        // A fresh Properties, so only RUNNER_ALERT_KEYS reach the alert. Keys the runner left out
        // become "".
        Properties info = new Properties();
        for(int x = 0; x < RUNNER_ALERT_KEYS.length; x++) {
            String v = sent.getProperty(RUNNER_ALERT_KEYS[x], "");
            // Control characters become spaces and the length is capped.
            StringBuilder b = new StringBuilder();
            // alert_msg is capped at 2000 characters and the others at 300. Characters below a
            // space and DEL become spaces, so a runner cannot put line breaks into the log or the
            // alert.
            for(int i = 0; i < v.length() && b.length() < (RUNNER_ALERT_KEYS[x].equals("alert_msg") ? 2000 : 300); i++) {
                char c = v.charAt(i);
                b.append(c >= ' ' && c != 0x7F ? c : ' ');
            }
            info.put(RUNNER_ALERT_KEYS[x], b.toString());
        }
        // Nothing to alert on without a pin key.
        if(info.getProperty("cert_pin_key").equals("")) return;
        // Set after the copy, so these override anything the runner sent. The "Job runner: "
        // prefix adds 12 characters beyond the 2000 cap.
        info.put("alert_type", "cert_pin");
        info.put("alert_msg", "Job runner: " + info.getProperty("alert_msg"));
        info.put("cert_pin_file", pinFilePath());
        // For example "pinkey|sha256". The same pin key with a different sha256 is alerted on its
        // own.
        String key = info.getProperty("cert_pin_key") + "|" + info.getProperty("cert_pin_sha256");
        long now = System.currentTimeMillis();
        // The check and the put share one lock, so two identical refusals arriving together alert
        // once.
        synchronized(runner_alerted) {
            Long last = (Long)runner_alerted.get(key);
            // 1000 * 60 * 15 = 900000 ms, which is fifteen minutes.
            if(last != null && now - last < 1000L * 60 * 15) return;
            // Past 1000 entries the whole map is cleared to bound memory. Refusals recorded before
            // that may then alert again within fifteen minutes.
            if(runner_alerted.size() > 1000) runner_alerted.clear();
            runner_alerted.put(key, now);
        }
        Log.log("SERVER", 0, "CertPin: a job runner refused a certificate: " + info.getProperty("alert_msg"));
        raise(info);
    }

    /** Whether the host is in cert_pin_trusted_domains. */
    public static boolean trustedHost(String host) {
        return CertPinStore.inDomainList(trustedDomains(), host);
    }

    /** The cert_pin_trusted_domains setting, empty while it is not set. */
    public static String trustedDomains() {
        try {
            String list = ServerStatus.SG("cert_pin_trusted_domains").trim();
            // A setting that comes back as its own name counts as unset.
            return list.equals("cert_pin_trusted_domains") ? "" : list;
        } catch(Exception e) {
            // Trust nothing.
            return "";
        }
    }

    static String notTrustedNote(String host) {
        return CertPinStore.domainListNote(trustedDomains(), host);
    }

    public static String pinFilePath() {
        // The property value is used as given and must end in a separator: "/opt/cfg/" gives
        // "/opt/cfg/cert_pins.txt".
        return System.getProperty("crushmft.config", System.getProperty("crushmft.prefs", System.getProperty("crushclient.prefs", "./"))) + "cert_pins.txt";
    }

    /**
     * Scopes that can pin the first certificate they see: scope, setting name,
     * default, and the name shown on the form.
     */
    final static String[][] FIRST_PIN = {
        {"smtp",    "smtp_pin_certificates",    "true",  "Mail servers (SMTP)"},
        {"syslog",  "syslog_pin_certificates",  "false", "Log servers (syslog over TLS)"},
        {"mq",      "mq_pin_certificates",      "false", "IBM MQ without a trust store"},
        {"webhook", "webhook_pin_certificates", "false", "Webhooks"},
        {"ai",      "ai_pin_certificates",      "false", "The AI service"},
        {"otp",     "otp_pin_certificates",     "false", "The SMS service"},
        // oidc and saml share one setting.
        {"oidc",    "signin_pin_certificates",  "false", "Sign-in providers"},
        {"saml",    "signin_pin_certificates",  "false", "Sign-in providers"},
    };

    /**
     * The first row with the scope wins. oidc and saml both read signin_pin_certificates, so the
     * two turn on and off together.
     */
    static String[] firstPinRow(String scope) {
        for(int x = 0; x < FIRST_PIN.length; x++)
            if(FIRST_PIN[x][0].equals(scope)) return FIRST_PIN[x];
        return null;
    }

    /**
     * Whether first-certificate pinning is on for the scope. An unset setting
     * falls back to the row's default.
     */
    public static boolean firstPinOn(String scope) {
        String[] row = firstPinRow(scope);
        if(row == null) return false;
        try {
            String v = ServerStatus.SG(row[1]).trim();
            // Empty, or its own name, means unset. An unset smtp row takes its default "true" and
            // is on.
            if(v.equals("") || v.equals(row[1])) v = row[2];
            return v.equalsIgnoreCase("true");
        } catch(Exception e) {
            // When the setting cannot be read, the row's default decides.
            return row[2].equals("true");
        }
    }

    /** scope=form name, one per line. */
    public static String firstPinNames() {
        StringBuilder b = new StringBuilder();
        for(int x = 0; x < FIRST_PIN.length; x++)
            b.append(b.length() == 0 ? "" : "\n").append(FIRST_PIN[x][0]).append('=').append(FIRST_PIN[x][3]);
        return b.toString();
    }

    public static String firstPinScopes() {
        StringBuilder b = new StringBuilder();
        for(int x = 0; x < FIRST_PIN.length; x++)
            if(firstPinOn(FIRST_PIN[x][0])) b.append(b.length() == 0 ? "" : ",").append(FIRST_PIN[x][0]);
        return b.toString();
    }

    /** On unless replication_pin_certificates is false. */
    public static boolean replicationEnabled() {
        try {
            // Any value but "false" in any case, unset included, keeps pinning on. A read failure
            // also leaves it on.
            return !ServerStatus.SG("replication_pin_certificates").equalsIgnoreCase("false");
        } catch(Exception e) {
            return true;
        }
    }

    public static boolean dmzEnabled() {
        try {
            return !ServerStatus.SG("dmz_pin_certificates").equalsIgnoreCase("false");
        } catch(Exception e) {
            return true;
        }
    }

    /** A pinned socket for a session hop. */
    public static java.net.Socket sessionHopSocket(com.branevik.client.VRL vrl) throws Exception {return sessionHopSocket(vrl, null);}

    public static java.net.Socket sessionHopSocket(com.branevik.client.VRL vrl, String[] verify_names) throws Exception {
        // The caller supplies the names the certificate has to answer to.
        return CertPinStore.getSockVRLPinned(vrl, SCOPE_SESSION_HOP, verify_names, true, true);
    }

    /**
     * The names a session hop certificate has to answer to: the configured
     * session_hop_verify_names, else none for an SNI listener, else the names
     * of this server's own certificate.
     */
    public static String[] sessionHopVerifyNames(java.net.Socket client_sock, boolean sni_listener) {
        String configured = "";
        try {
            configured = ServerStatus.SG("session_hop_verify_names").trim();
            // A setting equal to its own name is treated as unset.
            if(configured.equals("session_hop_verify_names")) configured = "";
        } catch(Exception e) {
            // Not configured.
        }
        // Configured names win over both other rules.
        if(!configured.equals("")) return configured.split(",");

        // An SNI listener has no single name its certificate ought to answer to.
        if(sni_listener) return new String[0];
        return CertPinStore.ownVerifyNames(client_sock);
    }

    public static void verifyReplication(java.net.Socket sock, String host) throws java.io.IOException {
        // Plain sockets, and replication pinning turned off, skip the check.
        if(!(sock instanceof javax.net.ssl.SSLSocket) || !replicationEnabled()) return;
        CertPinStore.verifyOrPin(SCOPE_REPLICATION, host, sock, true);
        // Marked only after verifyOrPin returns. A socket it throws for stays unmarked, and
        // replicationNeedsRecheck keeps reporting it.
        verified_replication.put(sock, Boolean.TRUE);
    }

    /** A TLS replication socket not yet verified while replication pinning is on. */
    public static boolean replicationNeedsRecheck(java.net.Socket sock) {
        return sock instanceof javax.net.ssl.SSLSocket && replicationEnabled()
            && !verified_replication.containsKey(sock);
    }

    public static void verifyDMZ(java.net.Socket sock, String host) throws java.io.IOException {
        if(!(sock instanceof javax.net.ssl.SSLSocket) || !dmzEnabled()) return;
        // Unlike replication, DMZ sockets are not recorded as verified.
        CertPinStore.verifyOrPin(SCOPE_DMZ, host, sock, true);
    }
}
