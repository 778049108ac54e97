package branevik.tls.vault;

import com.branevik.client.vault.Vault;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.tls.TlsForVault;

import java.time.Instant;
import java.util.Properties;
import java.util.Vector;

/** The settings block tls_vault: its own Properties in the server settings, with one list of
certificates, each naming a vault profile. Writes are synchronized. */
public class VaultSettings {
    /** The table's fields. */
    static final String[] CERT_FIELDS = { "profile", "object", "follow", "version", "every_minutes", "auto",
            "memory_only" };

    /** The root Properties for here, made if absent, with the lists it always needs. */
    public static synchronized Properties root() {
        // Runs on every access to the table. A missing or non-Properties block is replaced, certs
        // always exists afterwards, and any vaults entry is dropped each time.
        Object o = ServerStatus.thisObj.server_settings.get("tls_vault");
        if (!(o instanceof Properties)) {
            o = new Properties();
            ServerStatus.thisObj.server_settings.put("tls_vault", o);
        }
        Properties p = (Properties) o;
        if (!(p.get("certs") instanceof Vector))
            p.put("certs", new Vector<Properties>());
        p.remove("vaults");
        return p;
    }

    /** The cert rows, by reference: mutate them for real. */
    public static Vector<Properties> certs() {
        // This is the live list, so changes show in the settings at once and reach disk on the
        // next save().
        return (Vector<Properties>) root().get("certs");
    }

    /** The cert row that has this name, or null. */
    public static Properties cert(String name) {
        // Names match case-insensitively and the first row wins. A row without a name matches only
        // an empty name.
        Vector<Properties> v = certs();
        for (int x = 0; x < v.size(); x++)
            if (v.elementAt(x).getProperty("name", "").equalsIgnoreCase(name))
                return v.elementAt(x);
        return null;
    }

    /** Write the settings down for the rest of the server, and tell the sync pass why. */
    public static synchronized void save(String why) {
        // Settings are written before the sync pass runs.
        ServerStatus.thisObj.save_server_settings(false);
        TlsForVault.sync(why);
    }

    /** Take a row out of the table. True: there was one to take out. */
    public static synchronized boolean drop(String name, String why) {
        Properties c = cert(name);
        if (c == null)
            return false;
        certs().remove(c);
        save(why);
        return true;
    }

    /** The names of the vault connection profiles that carry no error. */
    @SuppressWarnings("unchecked")
    public static Vector<String> profileNames() {
        // Any failure gives an empty list, and profiles carrying an Error key are left out.
        Vector<String> out = new Vector<String>();
        try {
            java.util.Properties q = new java.util.Properties();
            q.put("protocol", "keyvault");
            Object found = AdminControls.getConnectionProfiles(q, "(CONNECT)");
            if (found instanceof Vector)
                for (Object p : (Vector<Object>) found)
                    if (p instanceof java.util.Properties && !((java.util.Properties) p).containsKey("Error"))
                        out.addElement(((java.util.Properties) p).getProperty("name", ""));
        } catch (Exception ignore) {
        }
        return out;
    }

    /** A profile opened, so the editor can say what it is, but one that cannot open must not
    take the profile away from the list. */
    public static JSONObject profileJson(String name) {
        JSONObject j = new JSONObject();
        j.put("name", name);
        try {
            Vault v = Vault.profile(name);
            j.put("vendor", v.vendor());
            j.put("vendor_name", v.vendorName());
            j.put("where", v.where());
        } catch (Exception e) {
            // On failure the name stays, with empty fields and the error text, so the profile is
            // still listed.
            j.put("vendor", "");
            j.put("vendor_name", "");
            j.put("where", "");
            j.put("error", e.getMessage());
        }
        return j;
    }

    /** The profiles for the list the admin page draws its drop-downs from. */
    public static JSONArray profiles() {
        JSONArray array = new JSONArray();
        Vector<String> v = profileNames();
        for (int x = 0; x < v.size(); x++)
            array.add(profileJson(v.elementAt(x)));
        return array;
    }

    /** One cert row as JSON, with its profile and what it will do next. */
    public static JSONObject certJson(Properties c) {
        JSONObject j = new JSONObject();
        String[] names = { "name", "profile", "object", "follow", "version", "every_minutes", "memory_only", "auto",
                "last_error", "refused_version", "refused_why", "state", "state_words" };
        for (int x = 0; x < names.length; x++)
            j.put(names[x], c.getProperty(names[x], ""));
        // These replace the string copies from the loop with booleans. auto is on unless exactly
        // "false", and memory_only is on only when exactly "true".
        j.put("auto", !c.getProperty("auto", "true").equals("false"));
        j.put("memory_only", c.getProperty("memory_only", "false").equals("true"));
        j.put("pinned", c.getProperty("follow", "latest").equals("pinned"));
        // The interval shown is what VaultLook.every() makes of the row, not the raw field.
        j.put("every_minutes", "" + VaultLook.every(c));
        // a row the admin reads plain: what vendor is behind the profile, and what it watches
        JSONObject p = profileJson(c.getProperty("profile", ""));
        j.put("vendor_name", p.get("vendor_name"));
        j.put("where", p.get("where"));
        j.put("profile_error", p.get("error"));
        // dates printed the one way everywhere: ISO, UTC
        j.put("checked", date(c.getProperty("checked", "0")));
        j.put("next_check", date(c.getProperty("next_check", "0")));
        j.put("taken", date(c.getProperty("taken", "0")));
        j.put("fails", c.getProperty("fails", "0"));
        j.put("renew_words", renewWords(c));
        return j;
    }

    /**
     * Missing, zero, negative or non-numeric milliseconds give null instead of a date.
     */
    static String date(String ms) {
        try {
            long t = Long.parseLong(ms);
            return t <= 0 ? null : Instant.ofEpochMilli(t).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Plain words for when and what: "From locker, looks every 6 hours", "From locker: not looking (stopped)"... */
    public static String renewWords(Properties c) {
        String from = "From " + c.getProperty("profile", "a vault");
        // Stopped is checked before pinned, and pinned before the interval.
        if (c.getProperty("auto", "true").equals("false"))
            return from + ": not looking (stopped)";
        if (c.getProperty("follow", "latest").equals("pinned"))
            return from + ": only version " + Vault.shortVersion(c.getProperty("version", ""));
        long m = VaultLook.every(c);
        // For example, 360 gives "6 hours", 60 gives "hour", 120 gives "2 hours" and 90 gives "90
        // minutes".
        return from + ", looks every " + (m % 60 == 0 ? (m == 60 ? "hour" : (m / 60) + " hours") : (m + " minutes"));
    }
}
