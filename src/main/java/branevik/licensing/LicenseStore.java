package branevik.licensing;

import branevik.handlers.ConfigFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.Properties;

/**
 * The license file and the license state, kept in one folder readable by the owner only.
 */
public final class LicenseStore {

    /**
     * The trailing slash lets server() append it directly to the configuration path.
     */
    public static final String FOLDER = "license/";

    public static final String LICENSE_FILE = "license.txt";
    public static final String STATE_FILE = "state.XML";
    public static final String IMPORT_FOLDER = "import/";
    public static final String V11_FILE = "v11_registration.XML";

    public final File dir;
    /**
     * Guarded by this object's monitor; every accessor is synchronized.
     */
    private final Properties state = new Properties();

    public LicenseStore(File dir) {
        this.dir = dir;
    }

    /** The license folder under the server's configuration folder. */
    public static LicenseStore server() {
        return new LicenseStore(new File(ConfigFolder.path() + FOLDER));
    }

    /** Read the state file; an unreadable file starts the store empty and logs why. */
    public synchronized LicenseStore load() {
        // Cleared first, so a failed read leaves the store empty rather than holding the previous
        // state.
        state.clear();
        File f = new File(dir, STATE_FILE);
        if (f.isFile())
            try {
                Properties p = new Properties();
                // Parsed into a separate object, so a parse that fails midway adds nothing to
                // state.
                p.loadFromXML(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
                state.putAll(p);
            } catch (Exception e) {
                LicenseLog.log(0, "The license state " + f + " could not be read (" + e
                        + "); it starts again empty. The license file is kept.");
            }
        return this;
    }

    /** The license blob, verbatim, or null. */
    public synchronized String license() {
        File f = new File(dir, LICENSE_FILE);
        // An absent file returns null silently; an unreadable file returns null and logs why.
        if (!f.isFile()) return null;
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LicenseLog.log(0, "The license file " + f + " could not be read: " + e);
            return null;
        }
    }

    /** Store the verbatim blob; {@code null} removes the file. */
    public synchronized void license(String text) throws IOException {
        if (text == null) {
            File f = new File(dir, LICENSE_FILE);
            // Removing a file that is already absent succeeds.
            if (f.exists() && !f.delete()) throw new IOException("could not remove " + f);
            return;
        }
        write(LICENSE_FILE, text.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized String get(String key) {
        return state.getProperty(key);
    }

    public synchronized String get(String key, String def) {
        return state.getProperty(key, def);
    }

    /** A {@code null} value removes the key. */
    public synchronized void put(String key, String value) {
        // Properties cannot hold a null value, so null means removal.
        if (value == null) state.remove(key);
        else state.setProperty(key, value);
    }

    /** ISO-8601, or {@code null} when the key is absent or does not parse. */
    public synchronized Instant instant(String key) {
        String s = state.getProperty(key);
        if (s == null || s.isEmpty()) return null;
        // A malformed value reads as absent.
        try { return Instant.parse(s); } catch (Exception e) { return null; }
    }

    public synchronized void instant(String key, Instant t) {
        put(key, t == null ? null : t.toString());
    }

    /** The highest serial applied for a license, -1 before any. */
    public synchronized long highestSerial(String licenseId) {
        // Missing or non-numeric reads as -1, so the next serial applied replaces it.
        try { return Long.parseLong(state.getProperty("serial." + licenseId, "-1")); }
        catch (NumberFormatException e) { return -1; }
    }

    public synchronized void serialApplied(String licenseId, long serial) {
        // Only raises the value. For example, with 5 stored, applying 3 keeps 5, and applying 5
        // again changes nothing.
        if (serial > highestSerial(licenseId)) state.setProperty("serial." + licenseId, Long.toString(serial));
    }

    /** Rewrite the state file. */
    public synchronized void save() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        state.storeToXML(out, "CrushMFT license state (design/78 3.2). Not replicated, not exported.", "UTF-8");
        write(STATE_FILE, out.toByteArray());
    }

    /**
     * Not synchronized itself; save() is.
     */
    public void saveQuietly() {
        try { save(); } catch (IOException e) {
            LicenseLog.log(0, "The license state could not be written to " + dir + ": " + e);
        }
    }

    public File importDir() {
        return new File(dir, IMPORT_FOLDER);
    }

    public File file(String name) {
        return new File(dir, name);
    }

    /** Writes a temp file, then moves it onto the target, atomically where the file system allows. */
    public synchronized void write(String name, byte[] b) throws IOException {
        ensureDir();
        File f = new File(dir, name);
        // Kept in the same folder so the move can be atomic. A .new file left by a crash is
        // overwritten on the next write.
        File tmp = new File(dir, name + ".new");
        Files.write(tmp.toPath(), b);
        // Tightened before the move, so the target never appears with wider permissions.
        ownerOnly(tmp, false);
        try {
            Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // ATOMIC_MOVE may be unsupported on some file systems; this fallback still replaces
            // the target.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    void ensureDir() throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("could not make " + dir);
        // Runs on every write, so an existing folder is tightened again.
        ownerOnly(dir, true);
    }

    /**
     * Restricts a file or folder to its owner. Best effort: failing to tighten
     * permissions does not fail the write.
     */
    static void ownerOnly(File f, boolean folder) {
        try {
            Files.setPosixFilePermissions(f.toPath(),
                    PosixFilePermissions.fromString(folder ? "rwx------" : "rw-------"));
        } catch (UnsupportedOperationException | IOException e) {
            // Non-POSIX file systems: fall back to owner-only read and write flags.
            f.setReadable(false, false);
            // The order matters: the all-users flags were cleared just above, and now only the
            // owner's flags are granted back. Execute flags are left as they were.
            f.setReadable(true, true);
            f.setWritable(false, false);
            f.setWritable(true, true);
        }
    }

}
