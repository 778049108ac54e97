package net.garnolia.client.krb5;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Which Kerberos the SMB Kerberos logon uses: the JVM's own (JDK GSS-API with its
 * {@code krb5.conf}), or the built-in Kerberos client with its own {@link Krb5Config}, either
 * read from a {@code krb5.conf} file the caller gives or supplied already parsed.
 */
final public class Krb5Settings {
    private final boolean builtIn;

    private final Path file;

    /**
     * A pre-parsed {@link Krb5Config}, when the caller supplied one instead of a path; takes
     * precedence over {@link #file} and is never reloaded.
     */
    private final Krb5Config fixed;

    private Krb5Config loaded;

    /**
     * This is only a "not loaded yet" marker. The loaded == null check already forces the first
     * read, so no real modification time has to differ from it.
     */
    private long loadedAt = Long.MIN_VALUE;

    /**
     * No real file size is negative, so a cached size never matches this marker by chance.
     */
    private long loadedSize = -1;

    private Krb5Settings(boolean builtIn, Path file, Krb5Config fixed) {
        this.builtIn = builtIn;
        this.file = file;
        this.fixed = fixed;
    }

    /**
     * The JVM's own Kerberos - the {@code krb5.conf} the JDK GSS-API reads.
     *
     * @return the settings
     */
    public static Krb5Settings jvm() {
        return new Krb5Settings(false, null, null);
    }

    /**
     * The built-in Kerberos client, with the {@code krb5.conf} file given.
     *
     * @param path the path of the {@code krb5.conf} file
     * @return the settings
     */
    public static Krb5Settings file(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("a krb5.conf path is required");
        }
        // The path is trimmed and made absolute once, here, so a relative path is resolved against
        // the working directory at this call. Null, empty and whitespace-only paths are rejected
        // above.
        return new Krb5Settings(true, Paths.get(path.trim()).toAbsolutePath(), null);
    }

    /**
     * The built-in Kerberos client, with a {@link Krb5Config} already parsed. Unlike a file
     * given by path, it is never read again.
     *
     * @param config the configuration
     * @return the settings
     */
    public static Krb5Settings of(Krb5Config config) {
        if (config == null) {
            throw new IllegalArgumentException("a Krb5Config is required");
        }
        return new Krb5Settings(true, null, config);
    }

    /**
     * Whether the built-in Kerberos client is used.
     *
     * @return true for the built-in client, false for the JVM's Kerberos
     */
    public boolean builtIn() {
        return builtIn;
    }

    /**
     * The path of the {@code krb5.conf} file given, when there is one.
     *
     * @return the path, or null
     */
    public String path() {
        return file == null ? null : file.toString();
    }

    /**
     * The {@link Krb5Config} used by a logon, read from the file when this was made by path.
     * The file is read again when its modification time or size changes.
     *
     * @return the configuration
     * @throws IOException   when the file does not exist or cannot be read
     */
    public synchronized Krb5Config config() throws IOException {
        // The JVM setting has no configuration object to return. This is a misuse of the settings,
        // so it throws IllegalStateException rather than IOException.
        if (!builtIn()) {
            throw new IllegalStateException(
                    "the JVM's Kerberos has no Krb5Config of this library's");
        }
        // This must come before the file checks, because file is null when a config was supplied.
        if (fixed != null) {
            return fixed;
        }
        // This runs on every call, so a file that was deleted after a successful load fails here
        // instead of returning the cached config.
        if (!Files.isRegularFile(file)) {
            throw new IOException("the krb5.conf " + file
                    + " does not exist or is not a file");
        }
        long m = Files.getLastModifiedTime(file).toMillis();
        long s = Files.size(file);
        // A reload happens only when the modification time or the size differs. An edit that
        // leaves both unchanged is not seen.
        if (loaded == null || m != loadedAt || s != loadedSize) {
            // The cache fields are assigned only after load returns. If it throws, the old config
            // and stamps stay, and the next call tries again.
            loaded = Krb5Config.load(file);
            loadedAt = m;
            loadedSize = s;
        }
        return loaded;
    }


    /**
     * One line for the diagnostic messages, naming the Kerberos that runs.
     */
    public String describe() {
        if (!builtIn) {
            // The property is read on each call, so the text follows any later change to it.
            String p = System.getProperty("java.security.krb5.conf");
            return "the JVM's Kerberos (JDK GSS-API, krb5.conf "
                    + (p == null || p.isEmpty() ? "the system default" : p)
                    + ", shared by the whole JVM)";
        }
        return "the built-in Kerberos client with " + (fixed != null ? fixed.source() : "file " + file);
    }

    @Override
    public String toString() {
        return describe();
    }
}
