package branevik.licensing;

import branevik.licensing.core.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Moves a BraneVik 11 registration out of the preferences into the license store, and shows it back as a
 * notice. The kept registration is never read as a license.
 */
public final class V11Registration {
    private V11Registration() {}

    /** The prefs.XML keys that hold a registration; they are removed from the preferences on migration. */
    public static final String[] KEYS = {"registration_name", "registration_email", "registration_code"};

    /** The name of the unregistered placeholder record. */
    static final String UNREGISTERED_NAME = "crush";

    /** The email of the unregistered placeholder record. */
    static final String UNREGISTERED_EMAIL = "ftp";

    /**
     * Keeps a real BraneVik 11 registration in the license store as v11_registration.XML (unless that file
     * already exists), then removes the registration keys from the preferences whether or not it could be
     * kept. A max_users equal to max_max_users is reset to 32768, and max_max_users is removed. Returns true
     * if the preferences changed.
     */
    public static boolean migrate(Properties prefs, LicenseStore store) {
        // Without preferences there is nothing to move, and the call reports no change.
        if (prefs == null) return false;
        boolean changed = false;
        String name = prefs.getProperty("registration_name", "");
        String email = prefs.getProperty("registration_email", "");
        String code = prefs.getProperty("registration_code", "");

        // A registration counts only with a non-blank code and when name and email are not both
        // the placeholder pair. A real name with the placeholder email still counts.
        boolean real = !code.trim().isEmpty() && !(name.equals(UNREGISTERED_NAME) && email.equals(UNREGISTERED_EMAIL));
        // An existing kept file is never overwritten, so a later run leaves the first copy as it
        // was.
        if (real && !store.file("v11_registration.XML").exists()) {
            Properties p = new Properties();
            // Only the name is URL-decoded and trimmed; email and code are kept exactly as read.
            p.setProperty("registration_name", decode(name));
            p.setProperty("registration_email", email);
            p.setProperty("registration_code", code);
            p.setProperty("moved_at", Instant.now().toString());
            // A failed write is logged and swallowed so that the keys below are still removed.
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                p.storeToXML(out, "A BraneVik 11 registration, moved out of prefs.XML at the first start of CrushMFT 27 (design/78 12). Kept for support; never read as a license.", "UTF-8");
                store.write("v11_registration.XML", out.toByteArray());
                LicenseLog.log(0, "A BraneVik 11 registration was moved out of the preferences into "
                    + store.file("v11_registration.XML") + ". CrushMFT 27 needs a license from the portal: "
                    + "https://portal.example/portal#/licenses");
            } catch (Exception e) {
                LicenseLog.log(0, "The BraneVik 11 registration could not be kept in " + store.dir
                    + " (" + e + "); it is removed from the preferences anyway.");
            }
        }

        // This runs whether or not a registration was real or kept. The change flag is set only
        // for keys actually present.
        for (String k : KEYS) {
            if (prefs.containsKey(k)) { prefs.remove(k); changed = true; }
        }
        String mmu = prefs.getProperty("max_max_users");
        if (mmu != null) {
            // a max_users that only repeated the old license's cap is lifted
            if (mmu.trim().equals(prefs.getProperty("max_users", "").trim())) {
                prefs.setProperty("max_users", "32768");
                LicenseLog.log(0, "max_users was the BraneVik 11 license's cap (" + mmu.trim()
                    + "); the CrushMFT license decides the connections now.");
            }
            // max_max_users is dropped whether or not it matched, and that alone marks the
            // preferences changed.
            prefs.remove("max_max_users"); changed = true;
        }
        return changed;
    }

    /** The kept registration as a notice for the panel, or null when there is none or it cannot be read. */
    public static Map<String, Object> notice(LicenseStore store) {
        File f = store.file("v11_registration.XML");
        // A missing file, or a path that is not a regular file, gives no notice.
        if (!f.isFile()) return null;
        try {
            Properties p = new Properties();
            p.loadFromXML(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
            String name = p.getProperty("registration_name", "");
            String email = p.getProperty("registration_email", "");
            // The email is lowercased under Locale.ROOT, so the text does not depend on the
            // default locale.
            return Json.obj(
                "id", "v11_registration",
                "level", "info",
                "text", "You had a BraneVik 11 registration for " + name + " (" + email.toLowerCase(Locale.ROOT) + "). If its maintenance is active, your CrushMFT27 license is waiting in the portal: portal.example/portal#/licenses. Copy its token here.",
                "link", "https://portal.example/portal#/licenses");
        } catch (Exception e) { return null; }
    }

    /**
     * Decodes as UTF-8 and trims; this turns '+' into a space. Malformed input comes back
     * unchanged and untrimmed.
     */
    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8").trim(); }
        catch (Exception e) { return s; }
    }
}
