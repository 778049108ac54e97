package branevik.handlers;

import branevik.licensing.core.Json;
import branevik.server.ServerStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;

/**
 * Where a user's passkeys live: the user property <code>passkeys</code>,
 * held as a JSON array. Each entry is one credential:
 *
 * <ul><li>id (the credential id) - the lookup key
 *         <li>public_key, alg, sign_count - what verification needs
 *         <li>rp_id - the site the passkey is bound to
 *         <li>name - what the user recognises
 *         <li>created, last_used, last_ip
 *         <li>aaguid - which kind of authenticator
 *         <li>backup_eligible, backed_up, transports</ul>
 *
 * A passkey stored the old way lives in <code>twofactor_secret</code> with the
 * WEBAUTHN: prefix; it is read as a passkey named "Passkey", and the old value
 * is cleared the next time the passkeys are changed.
 */
public class Passkeys {

    /** The user property whose value is the JSON array. */
    public static final String KEY = "passkeys";
    /** The user property holding the WebAuthn user handle. */
    public static final String HANDLE = "webauthn_user_handle";

    /** Every field a passkey can carry, in stored order. */
    static final String[] FIELDS = {"id", "public_key", "alg", "sign_count", "rp_id", "name", "created", "last_used", "last_ip", "aaguid", "backup_eligible", "backed_up", "transports"};
    /** The fields without the public key. */
    static final String[] PUBLIC_FIELDS = {"id", "alg", "rp_id", "name", "created", "last_used", "last_ip", "aaguid", "backup_eligible", "backed_up", "transports"};
    /** Most passkeys an account may hold. */
    public static final int MAX = 10;

    /**
     * The account's passkeys as stored, with a passkey from the old
     * <code>twofactor_secret</code> form put first when it is not already listed.
     */
    public static Vector list(Properties user) {
        Vector v = fromJson(user == null ? "" : user.getProperty(KEY, ""));
        Properties old = oldForm(user);
        // The old-form passkey is added only when its id is not already listed, so it never
        // appears twice.
        if (old != null && find(v, old.getProperty("id")) == null) v.insertElementAt(old, 0);
        return v;
    }

    /** Whether the account has at least one passkey. */
    public static boolean has(Properties user) {
        // This counts an old-form passkey too.
        return list(user).size() > 0;
    }

    /**
     * The account's TOTP secret, or "" when twofactor_secret holds an old-form
     * passkey rather than a TOTP secret.
     */
    public static String totpSecret(Properties user) {
        String s = user == null ? "" : user.getProperty("twofactor_secret", "");
        // An old-form passkey is not a TOTP secret, so "" keeps it from being used as one.
        return WebAuthN.isWebAuthN(s) ? "" : s;
    }

    /** The passkey stored the old way in twofactor_secret, presented as one. */
    static Properties oldForm(Properties user) {
        if (user == null || !WebAuthN.isWebAuthN(user.getProperty("twofactor_secret", ""))) return null;
        try {
            // The decoded payload is read as comma-separated id, public_key, alg and sign_count.
            // With fewer than four parts, there is no old-form passkey.
            String payload = ServerStatus.thisObj.common_code.decode_pass(user.getProperty("twofactor_secret").substring("WEBAUTHN:".length()));
            String[] parts = payload.split(",");
            if (parts.length < 4) return null;
            Properties pk = new Properties();
            pk.put("id", parts[0]);
            pk.put("public_key", parts[1]);
            pk.put("alg", parts[2]);
            pk.put("sign_count", parts[3]);
            pk.put("rp_id", "");
            pk.put("name", "Passkey");
            pk.put("created", "");
            return pk;
        } catch (Exception e) {
            Log.log("LOGIN", 1, "Passkeys: the passkey stored in twofactor_secret could not be read: " + e);
            return null;
        }
    }

    public static Properties find(Vector v, String id) {
        // A null id or a null list gives null. When ids repeat, the first match wins.
        for (int x = 0; id != null && v != null && x < v.size(); x++) {
            Properties pk = (Properties) v.elementAt(x);
            if (pk.getProperty("id", "").equals(id)) return pk;
        }
        return null;
    }

    /** Parse the stored JSON array, keeping only entries that have an id. */
    public static Vector fromJson(String json) {
        Vector v = new Vector();
        if (json == null || json.trim().equals("")) return v;
        try {
            Object o = Json.parse(json);
            if (!(o instanceof List)) return v;
            for (Object item : (List<?>) o) {
                if (!(item instanceof Map)) continue;
                Map m = (Map) item;
                Properties pk = new Properties();
                // Only known fields are kept, and every value becomes a string, so a JSON number 5
                // is stored as "5".
                for (int x = 0; x < FIELDS.length; x++) if (m.get(FIELDS[x]) != null) pk.put(FIELDS[x], String.valueOf(m.get(FIELDS[x])));
                // Entries with a missing or empty id are dropped.
                if (!pk.getProperty("id", "").equals("")) v.addElement(pk);
            }
        } catch (IllegalArgumentException e) {
            Log.log("LOGIN", 0, "Passkeys: a passkeys field is not valid JSON and was ignored: " + e.getMessage());
        }
        return v;
    }

    /** The JSON array for storing - every field, in stored order. */
    public static String toJson(Vector v) {
        return toJson(v, FIELDS);
    }

    static String toJson(Vector v, String[] fields) {
        List out = new ArrayList();
        for (int x = 0; v != null && x < v.size(); x++) {
            Properties pk = (Properties) v.elementAt(x);
            Map m = new LinkedHashMap();
            // Absent fields are omitted rather than written as null. Keys follow the order of the
            // fields array.
            for (int i = 0; i < fields.length; i++) if (pk.getProperty(fields[i]) != null) m.put(fields[i], pk.getProperty(fields[i]));
            out.add(m);
        }
        return Json.write(out);
    }

    /** The account's passkeys without key material. */
    public static String publicJson(Properties user) {
        // PUBLIC_FIELDS leaves out sign_count as well as public_key.
        return toJson(list(user), PUBLIC_FIELDS);
    }

    /** Keeps only stored passkeys whose id was submitted, so a submission can remove but never add or alter one. */
    public static String keepRemovalsOnly(String submitted, Properties stored) {
        // Only the ids of the submitted entries matter. Each kept entry is the stored copy, so a
        // submitted key, count or name is never written, and an id that is not stored is dropped.
        Vector sent = fromJson(submitted);
        Vector have = list(stored);
        // A submission that is not JSON is ignored (fromJson says so in the log): the stored passkeys stay.
        try {
            if (submitted != null && !submitted.trim().equals("")) Json.parse(submitted);
        } catch (IllegalArgumentException e) {
            return toJson(have);
        }
        Vector keep = new Vector();
        for (int x = 0; x < have.size(); x++) {
            Properties pk = (Properties) have.elementAt(x);
            if (find(sent, pk.getProperty("id")) != null) keep.addElement(pk);
        }
        return toJson(keep);
    }

    /** A fresh random user handle, base64url encoded. */
    public static String newHandle() {
        byte[] b = new byte[16];
        Common.rn.nextBytes(b);
        return WebAuthN.b64urlEncode(b);
    }

    /** A name is shown to the user, so strip anything that could carry markup. */
    public static String cleanName(String name) {
        if (name == null) return "";
        // Control characters, <, > and " become spaces, and whitespace runs collapse. For example,
        // "  My\tKey<b> " becomes "My Key b".
        name = name.replaceAll("[\\p{Cntrl}<>\"]", " ").replaceAll("\\s+", " ").trim();
        // The name is cut to 64 characters and trimmed again, so the result can be shorter than
        // 64.
        return name.length() > 64 ? name.substring(0, 64).trim() : name;
    }

    /** The name offered when the user leaves the field blank. */
    public static String defaultName() {
        // The date uses the server's default time zone, with Locale.US digits.
        return "Passkey " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public interface Change {
        /** Mutates the passkeys for the account being updated. */
        boolean apply(Vector passkeys, Properties user) throws Exception;
    }

    /**
     * Changes the account's passkeys through UserTools.change_user, and copies
     * the written values into the session user only when the change succeeded.
     *
     * @return an error message, the empty string on success, or null when
     *         nothing was written
     */
    public static String change(String serverGroup, String username, Properties sessionUser, Change change) {
        // In DMZ mode nothing is written, and null is returned.
        if (com.branevik.client.Common.dmz_mode) return null;
        // This is a one-element array so the anonymous predicate can set it.
        String[] error = {null};
        Properties written = new Properties();
        boolean ok = UserTools.ut.change_user(serverGroup, username, new Predicate<Properties>() {
            public boolean test(Properties user) {
                try {
                    Vector v = list(user);
                    // When apply returns false, nothing is put into the user or into written, and
                    // error stays null.
                    if (!change.apply(v, user)) return false;
                    user.put(KEY, toJson(v));
                    // The old-form passkey is now carried in the passkeys list, so clear it.
                    if (WebAuthN.isWebAuthN(user.getProperty("twofactor_secret", ""))) user.put("twofactor_secret", "");
                    written.put(KEY, user.getProperty(KEY));
                    written.put("twofactor_secret", user.getProperty("twofactor_secret", ""));
                    if (!user.getProperty(HANDLE, "").equals("")) written.put(HANDLE, user.getProperty(HANDLE));
                    String[] also = {"otp_auth", "otp_auth_ftp", "otp_auth_ftps", "otp_auth_http", "otp_auth_https", "otp_auth_sftp", "otp_auth_webdav", "otp_token_timeout"};
                    // The otp_* settings are copied only when present, so values that apply sets
                    // on the user also reach the session.
                    for (int x = 0; x < also.length; x++) if (user.getProperty(also[x]) != null) written.put(also[x], user.getProperty(also[x]));
                    return true;
                } catch (Exception e) {
                    // Hand the failure back to the caller.
                    error[0] = e.getMessage() == null ? e.toString() : e.getMessage();
                    return false;
                }
            }
        }, true, true);
        // The error is checked before ok, so an exception message is returned even when
        // change_user also reports failure.
        if (error[0] != null) return error[0];
        if (!ok) return null;
        // The session copy is updated only after change_user succeeds, so the session never shows
        // values that were not saved.
        if (sessionUser != null) sessionUser.putAll(written);
        return "";
    }

    /**
     * The site name a passkey is issued against: the configured
     * webauthn_rp_id when it covers the host, otherwise the host itself.
     * Bracketed IPv6 hosts are returned unchanged.
     */
    public static String rpId(String host) {
        host = host == null ? "" : host.toLowerCase().trim();
        // A bracketed host skips the configured rp_id entirely.
        if (host.startsWith("[") || host.endsWith("]")) return host;
        String configured = ServerStatus.thisObj == null ? "" : ServerStatus.SG("webauthn_rp_id").toLowerCase().trim();
        // A leading dot is accepted, so ".example.com" is treated as "example.com".
        if (configured.startsWith(".")) configured = configured.substring(1);
        // The "." prefix makes the match whole-label. With "example.com" configured,
        // "files.example.com" gives "example.com", but "badexample.com" gives itself.
        if (!configured.equals("") && (host.equals(configured) || host.endsWith("." + configured))) return configured;
        return host;
    }

    /**
     * The scheme:port pairs the session's browser may be using: "https:N" for
     * an HTTPS listener, "https:443,http:N" for a plain one, and "https:443"
     * when the port is unknown.
     */
    public static String browserPorts(SessionCrush s) {
        if (s == null) return "https:443";
        String protocol = s.uiSG("user_protocol").toUpperCase();
        // bind_port2 takes precedence over the listener's configured port.
        String port = !s.uiSG("bind_port2").equals("") ? s.uiSG("bind_port2") : (s.server_item == null ? "" : s.server_item.getProperty("port", ""));
        // Anything that is not 1 to 5 digits falls back to https:443. parseInt drops leading
        // zeros, so "08080" becomes "8080".
        if (!port.matches("[0-9]{1,5}")) return "https:443";
        if (protocol.startsWith("HTTPS")) return "https:" + Integer.parseInt(port);
        return "https:443,http:" + Integer.parseInt(port);
    }

    /** Up to four comma separated scheme:port pairs, or "" when the value does not match. */
    public static String cleanPorts(String ports) {
        ports = ports == null ? "" : ports.trim().toLowerCase();
        // The whole value must match, so inner spaces fail. "https:443,http:8080" passes, but
        // "https:443, http:8080" gives "".
        return ports.matches("(https?:[0-9]{1,5})(,https?:[0-9]{1,5}){0,3}") ? ports : "";
    }

    /**
     * Which origins may run the ceremony. When webauthn_origins is set, exactly
     * those origins are allowed. Otherwise the rp_id, plus matching names from
     * tls_public_hostnames when the rp_id is the configured one, each combined
     * with the given ports; plain http is only allowed for localhost and
     * 127.0.0.1.
     */
    public static WebAuthN.Origins origins(String rpId, String ports) {
        Vector allowed = new Vector();
        String list = ServerStatus.thisObj == null ? "" : ServerStatus.SG("webauthn_origins").trim();
        if (!list.equals("")) {
            // A configured list replaces the defaults entirely, and the ports argument is then
            // ignored. Items are split on commas or whitespace, and any item splitOrigin rejects
            // is skipped.
            String[] items = list.split("[,\\s]+");
            for (int x = 0; x < items.length; x++) {
                String[] o = WebAuthN.splitOrigin(items[x]);
                if (o != null) allowed.addElement(o[0] + "://" + o[1] + ":" + o[2]);
            }
        } else {
            Vector hosts = new Vector();
            String rp = rpId == null ? "" : rpId.toLowerCase().trim();
            hosts.addElement(rp);
            String configured = ServerStatus.thisObj == null ? "" : ServerStatus.SG("webauthn_rp_id").toLowerCase().trim();
            if (configured.startsWith(".")) configured = configured.substring(1);
            // tls_public_hostnames is consulted only when the rp_id is the configured one.
            // Wildcard names are skipped, and so are names that are neither the rp_id nor under
            // it.
            if (!configured.equals("") && configured.equals(rp)) {
                String[] names = ServerStatus.SG("tls_public_hostnames").toLowerCase().split("[,\\s]+");
                for (int x = 0; x < names.length; x++) {
                    String n = names[x].trim();
                    if (n.endsWith(".")) n = n.substring(0, n.length() - 1);
                    if (!n.equals("") && n.indexOf('*') < 0 && !hosts.contains(n) && (n.equals(rp) || n.endsWith("." + rp))) hosts.addElement(n);
                }
            }
            String p = cleanPorts(ports);
            // Ports that are empty or invalid fall back to https on 443.
            String[] sp = (p.equals("") ? "https:443" : p).split(",");
            for (int x = 0; x < hosts.size(); x++)
                for (int y = 0; y < sp.length; y++) {
                    String scheme = sp[y].substring(0, sp[y].indexOf(':'));
                    String h = hosts.elementAt(x).toString();
                    // Plain http origins are kept only for localhost, *.localhost and 127.0.0.1.
                    // For any other host, an "http:N" pair yields nothing.
                    if (scheme.equals("http") && !h.equals("localhost") && !h.endsWith(".localhost") && !h.equals("127.0.0.1")) continue;
                    allowed.addElement(scheme + "://" + h + ":" + sp[y].substring(sp[y].indexOf(':') + 1));
                }
        }
        return new WebAuthN.Origins() {
            public boolean allows(String scheme, String host, int port) {
                return allowed.contains(scheme + "://" + host + ":" + port);
            }

            public String describe() {
                StringBuffer b = new StringBuffer();
                for (int x = 0; x < allowed.size(); x++) {
                    String o = allowed.elementAt(x).toString();
                    if (o.endsWith(":443") && o.startsWith("https://")) o = o.substring(0, o.length() - 4);
                    b.append(x == 0 ? "" : ", ").append(o);
                }
                return (b.length() == 0 ? "none" : b.toString()) + "; list this server's other addresses under Passkey web addresses (webauthn_origins)";
            }
        };
    }

    /** "required" when the server is configured to require user verification, otherwise "preferred". */
    public static String userVerification() {
        // Any other value, including blank, gives "preferred".
        return (ServerStatus.thisObj != null && ServerStatus.SG("webauthn_user_verification").equalsIgnoreCase("required")) ? "required" : "preferred";
    }

    /** Whether passkeys are offered at all: OTP validated logins must be on and passkeys not disabled. */
    public static boolean serverAllows() {
        // Passkeys stay on unless passkeys_enabled is "false" (ignoring case).
        return ServerStatus.thisObj != null && ServerStatus.BG("otp_validated_logins") && !ServerStatus.SG("passkeys_enabled").equalsIgnoreCase("false");
    }

    /**
     * Whether a method may be used by this account. An empty twofactor_methods
     * allows every method; otherwise the method must appear in the comma
     * separated list.
     */
    public static boolean methodAllowed(Properties user, String method) {
        String m = user == null ? "" : user.getProperty("twofactor_methods", "").trim();
        if (m.equals("")) return true;
        // Commas wrap both sides so only whole items match. "totp, passkey" matches "passkey" but
        // not "pass". The method is compared as given, so pass it in lower case.
        return ("," + m.toLowerCase().replace(" ", "") + ",").indexOf("," + method + ",") >= 0;
    }

}
