package branevik.handlers;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsSecrets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Keeps the key the stored secrets are written with. An administrator chooses one of
 * three ways: a key file on the server, a key protected by a passphrase that is given
 * after every start, or the built-in BraneVik 11 way.
 */
public class SecretKeys {
    public static final String FILE = "secret.key";
    public static final int ROUNDS = 600000;// PBKDF2 iterations

    static File file() {
        return new File(ConfigFolder.path() + FILE);
    }

    /**
     * This server's own way, 'passphrase' or 'keyfile'. Blank keeps the BraneVik 11 way.
     */
    public static String mode(Properties server_settings) {
        // With null settings or any other value the mode is blank.
        String mode = server_settings == null ? "" : server_settings.getProperty("at_rest_key_mode", "").trim().toLowerCase();
        return (mode.equals("keyfile") || mode.equals("passphrase")) ? mode : "";
    }

    /**
     * Loads the key from the key file where there is one and no passphrase is chosen,
     * and otherwise logs what is missing before the stored secrets can be read.
     */
    public static void start(Properties server_settings) {
        try {
            String mode = mode(server_settings);
            File f = file();

            // A passphrase server never reads the key file, even when one is there. On the blank
            // mode the file is still loaded so that secrets written with it stay readable.
            if (!mode.equals("passphrase") && f.exists()) {
                // Outside keyfile mode, FIPS mode alone decides whether new secrets are written
                // with the file's key.
                boolean fips = Fips.on() && !mode.equals("keyfile");
                // FIPS: new secrets are written with it; at_rest_key_mode=keyfile is what
                // makes it the chosen way, outside FIPS too
                com.branevik.client.Common.setSecretKey(read(f), mode.equals("keyfile") || fips);
                if (fips) Fips.inForce("secrets.builtin", "at_rest_key_mode is not keyfile, and secret.key is there: secrets are written with it");
                Log.log("SERVER", 0, "Stored secrets: this server's key was loaded from " + FILE +
                        (mode.equals("keyfile") ? "." : fips ? ", and new secrets are written with it in FIPS mode (at_rest_key_mode is not keyfile, which FIPS mode does not honour)." : ", and is used for reading only (at_rest_key_mode is not keyfile)."));
            } else if (mode.equals("keyfile")) {
                Log.log("SERVER", 0, "Stored secrets: at_rest_key_mode is keyfile and " + f.getAbsolutePath() +
                        " is missing. Secrets written with the key cannot be read, and new ones are written the old way, until the file is back: " +
                        "copy it from the server that made it or from a backup. (A server of a cluster needs the same file as the others.)");
            } else if (mode.equals("passphrase")) {
                Log.log("SERVER", 0, "Stored secrets: the passphrase is needed. Log in to the admin page and give it; until then the server cannot read the secrets it keeps.");
            }
        } catch (Throwable e) {
            // Every failure is only logged, so a bad key file does not stop the server from
            // starting.
            Log.log("SERVER", 0, e);
        }
    }

    /** A server on a passphrase that has been started and is waiting for it. */
    public static boolean passphraseNeeded(Properties server_settings) {
        return mode(server_settings).equals("passphrase") && !com.branevik.client.Common.hasSecretKey();
    }

    /**
     * Turns on a key file on this server. An existing key file is used; on a passphrase
     * the key it protects is written into the file; otherwise a new key is made.
     * Returns what the administrator is shown.
     */
    public static synchronized String enableKeyFile(Properties server_settings) throws Exception {
        File f = file();
        byte[] key;
        String how = "the file that was already there";

        if (mode(server_settings).equals("passphrase")) {
            if (!com.branevik.client.Common.hasSecretKey()) throw new Exception("Give the passphrase first: the key it protects is the one that goes into the key file.");
            // The key the passphrase opened goes into the file, so secrets already stored with it
            // stay readable.
            key = com.branevik.client.Common.hexToBytes(com.branevik.client.Common.secretKeyHex());
            write(f, key);
            how = "holding the key the passphrase protected";
        } else if (f.exists()) {
            key = read(f);
        } else {
            key = newKey();
            write(f, key);
            how = "made now";
        }

        com.branevik.client.Common.setSecretKey(key, true);
        server_settings.put("at_rest_key_mode", "keyfile");
        // The passphrase-protected copy of the key is no longer used
        server_settings.put("at_rest_secret_salt", "");
        server_settings.put("at_rest_secret_wrapped", "");

        Log.log("SERVER", 0, "Stored secrets: now written with this server's own key (" + f.getAbsolutePath() + ", " + how + ").");
        return "Stored secrets are now written with this server's own key, " + f.getAbsolutePath() + ", " + how +
                ". Back that file up apart from the prefs: without it what is stored from now on cannot be read. " +
                "A cluster's other servers need a copy of the same file.";
    }

    /**
     * Turns on a passphrase on this server. The key already in use, or the one in an
     * existing key file, is taken over rather than replaced. The key file is then moved
     * to .replaced-by-passphrase rather than deleted, replacing any file already there.
     */
    public static synchronized String enablePassphrase(Properties server_settings, String passphrase) throws Exception {
        // This counts characters, while the FIPS check counts UTF-8 bytes. Thirteen ASCII
        // characters pass here but fail in FIPS mode, and twelve two-byte letters (24 bytes) pass
        // both.
        if (passphrase == null || passphrase.length() < 12) throw new Exception("A passphrase for the stored secrets has 12 characters or more.");
        checkFipsPassphrase(passphrase);
        File f = file();
        byte[] key = com.branevik.client.Common.hasSecretKey() ? com.branevik.client.Common.hexToBytes(com.branevik.client.Common.secretKeyHex()) : null;

        // A passphrase was set but not given since the start: a new one would lose the
        // key that opens what is already stored
        if (key == null && mode(server_settings).equals("passphrase") && !server_settings.getProperty("at_rest_secret_wrapped", "").equals("")) {
            throw new Exception("This server has a passphrase already and it has not been given since the start. Give that one first.");
        }

        if (key == null && f.exists()) key = read(f);
        if (key == null) key = newKey();

        // A fresh salt each time, so setting the same passphrase again gives a different wrapped
        // value.
        byte[] salt = new byte[16];
        Fips.random().nextBytes(salt);
        server_settings.put("at_rest_secret_salt", com.branevik.client.Common.bytesToHex(salt).toLowerCase());
        String hex = com.branevik.client.Common.bytesToHex(key).toLowerCase();
        // passphrase() tells the two sealed forms apart with FipsSecrets.is, so both stay readable
        // whichever mode the server later runs in.
        server_settings.put("at_rest_secret_wrapped", Fips.on() ? com.branevik.client.Common.sealSecretV3(hex, derive(passphrase, salt)) : com.branevik.client.Common.sealSecret(hex, derive(passphrase, salt)));
        server_settings.put("at_rest_key_mode", "passphrase");

        com.branevik.client.Common.setSecretKey(key, true);

        String aside = "";

        if (f.exists()) {
            File old = new File(f.getPath() + ".replaced-by-passphrase");
            // REPLACE_EXISTING overwrites a copy left by an earlier switch to a passphrase.
            Files.move(f.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING);
            aside = " The key file was moved to " + old.getAbsolutePath() + ": it still opens everything, so delete it once the passphrase has worked after a restart.";
        }

        Log.log("SERVER", 0, "Stored secrets: now written with a key that a passphrase protects. It has to be given after every start of this server." + aside);

        return "Stored secrets are now written with a key that the passphrase protects. The passphrase is kept nowhere: " +
                "give it on the admin page after every start. Without it what is stored cannot be read, and nobody can recover it. " +
                "A cluster's other servers are given the same passphrase." + aside;
    }

    /**
     * Opens the key with the given passphrase and loads it. Returns false for a wrong
     * passphrase; throws when none was ever set.
     */
    public static synchronized boolean passphrase(Properties server_settings, String passphrase) throws Exception {
        String salt = server_settings.getProperty("at_rest_secret_salt", "").trim();
        String wrapped = server_settings.getProperty("at_rest_secret_wrapped", "").trim();
        // Throwing here, rather than returning false, separates "never set" from "wrong
        // passphrase".
        if (salt.equals("") || wrapped.equals("")) throw new Exception("at_rest_key_mode is passphrase and no passphrase was ever set on this server: set one on Preferences, Encryption.");
        checkFipsPassphrase(passphrase);

        String hex;
        try {
            byte[] kek = derive(passphrase, com.branevik.client.Common.hexToBytes(salt));
            hex = FipsSecrets.is(wrapped) ? FipsSecrets.open(wrapped, kek) : com.branevik.client.Common.openSecret(wrapped, kek);
        } catch (Exception e) {
            return false;// The sealed key did not open with this passphrase
        }

        com.branevik.client.Common.setSecretKeyHex(hex, true);
        Log.log("SERVER", 0, "Stored secrets: the passphrase was given, the key is loaded.");
        return true;
    }

    /**
     * The BraneVik 11 way again: new secrets are stored the old way. Keeps the key
     * there is: the secrets written with it are read with it until each is saved again.
     */
    public static synchronized String builtin(Properties server_settings) throws Exception {
        // Called before any setting is touched.
        Fips.refuse("secrets.builtin");
        if (mode(server_settings).equals("passphrase")) throw new Exception("With a passphrase the key is kept nowhere, so what was stored with it could not be read after the next start. Change to the key file first if the passphrase is to go.");

        server_settings.put("at_rest_key_mode", "");

        // The key stays loaded for reading only: false means new secrets are not written with it.
        if (com.branevik.client.Common.hasSecretKey()) com.branevik.client.Common.setSecretKeyHex(com.branevik.client.Common.secretKeyHex(), false);

        Log.log("SERVER", 0, "Stored secrets: new ones are written the BraneVik 11 way again. " + FILE + " is kept, and is still what reads the ones written with it.");
        return "New secrets are stored the BraneVik 11 way again. Keep " + FILE +
                ": the secrets written with it are read with it until each is saved again.";
    }

    static byte[] newKey() {
        // 32 bytes is a 256-bit key, stored as the 64 hex digits that read() demands.
        byte[] b = new byte[32];
        Fips.random().nextBytes(b);
        return b;
    }

    /**
     * In FIPS mode a passphrase needs at least 14 UTF-8 bytes.
     */
    static void checkFipsPassphrase(String passphrase) {
        if (!Fips.on()) return;
        if (passphrase == null || passphrase.getBytes(StandardCharsets.UTF_8).length < 14) Fips.refuse("secrets.passphrase");
    }

    static byte[] derive(String passphrase, byte[] salt) throws Exception {
        // Output is 256 bits (32 bytes). With 600000 rounds each call is deliberately slow.
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, ROUNDS, 256)).getEncoded();
    }

    static byte[] read(File f) throws Exception {
        // trim drops the newline that write() puts after the digits.
        String hex = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim();
        byte[] b = com.branevik.client.Common.hexToBytes(hex);
        // Both lengths are checked, so digits that decode to 32 bytes but are not written as
        // exactly 64 are refused too.
        if (hex.length() != 64 || b.length != 32) throw new Exception(f.getAbsolutePath() + " is not a secret key: it holds 64 hex digits.");
        return b;
    }

    /**
     * Written to a temporary file that is made private before the key is in it, then
     * moved into place atomically.
     */
    static void write(File f, byte[] key) throws Exception {
        Path tmp = new File(f.getPath() + ".new").toPath();
        // A .new file left by an interrupted write would make createFile fail.
        Files.deleteIfExists(tmp);
        try {
            // The owner-only permissions are set when the file is created, so the key is never in
            // a file others can read.
            Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException e) {// A file system without POSIX permissions
            // On such a file system the file gets the default permissions.
            Files.createFile(tmp);
        }
        Files.write(tmp, (com.branevik.client.Common.bytesToHex(key).toLowerCase() + "\n").getBytes(StandardCharsets.US_ASCII));
        // Readers see either the old file or the complete new one, never a partly written key.
        Files.move(tmp, f.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }
}
