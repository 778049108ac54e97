package net.garnolia.client;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import net.garnolia.client.debug.SmbDebug;
import net.garnolia.client.krb5.Krb5Settings;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.transport.SmbTransportType;

/**
 * The library's options as Java {@link Properties}, read from a {@code .properties} file or taken
 * from properties built in code, and applied to an {@link SmbConfig}.
 *
 * <p>Keys are matched with case, {@code .}, {@code _} and {@code -} ignored, so
 * {@code requestTimeout}, {@code request_timeout} and {@code request.timeout} are the same.
 * Unknown keys are collected ({@link #unknownKeys()}), not silently dropped; keys that
 * {@link SmbDebug} recognises are left to it.
 *
 * <p>{@link #config()} runs the settings through {@link SmbConfig} itself, so a value it refuses
 * is refused exactly as it is in code.
 */
public final class SmbProperties {

    private final Properties props;
    private final Set<String> unknown = new LinkedHashSet<String>();
    private final List<String> notes = new ArrayList<String>();

    private SmbProperties(Properties props) {
        this.props = props;
    }

    /** Properties already built in code, to take the same treatment as a file. */
    public static SmbProperties of(Properties p) {
        // The entries are copied, so changing p after this call does not change what apply reads.
        Properties copy = new Properties();
        copy.putAll(p);
        for (String name : p.stringPropertyNames()) {
            copy.setProperty(name, p.getProperty(name));
        }
        return new SmbProperties(copy);
    }

    /** Properties read from a UTF-8 file. */
    public static SmbProperties load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return new SmbProperties(p);
    }

    /** The recognised settings, applied to a default {@link SmbConfig}. */
    public SmbConfig config() {
        return apply(SmbConfig.defaults());
    }

    /**
     * Apply the recognised settings to {@code config}: settings in the properties overlay those
     * already in {@code config}, and a key that is not recognised is collected rather than dropped.
     */
    public SmbConfig apply(SmbConfig config) {
        // Both collections are rebuilt on every run, so unknownKeys() and notes() describe only
        // the latest apply.
        unknown.clear();
        notes.clear();
        // -1 means the key was not given. The levels are applied after the loop because
        // stringPropertyNames() yields the keys in no fixed order.
        int minLevel = -1;
        int maxLevel = -1;

        for (String key : props.stringPropertyNames()) {
            // Trailing blanks are dropped as well as leading ones, so "true " is still read as
            // true.
            String v = props.getProperty(key).trim();
            // For example, "Request_Timeout" and "request.timeout" both become "requesttimeout".
            String k = key.trim().toLowerCase(Locale.ROOT)
                    .replace("_", "").replace(".", "").replace("-", "");
            try {
                switch (k) {
                    // what the library speaks
                    case "mindialect": config.minDialect(dialect(v)); break;
                    case "maxdialect": config.maxDialect(dialect(v)); break;
                    case "krb5conf":
                    case "krb5confpath":
                    case "kerberosconfig":
                        // An empty value leaves the Kerberos settings already in config as they
                        // are.
                        if (!v.isEmpty()) {
                            // "jvm" in any case selects the JVM's own settings; any other value is
                            // taken as a file path.
                            config.kerberos(v.equalsIgnoreCase("jvm")
                                    ? Krb5Settings.jvm() : Krb5Settings.file(v));
                        }
                        break;
                    case "minsecuritylevel": minLevel = level(v); break;
                    case "maxsecuritylevel": maxLevel = level(v); break;
                    case "dfs":
                    case "dfsenable":
                    case "dfsenabled":
                        config.dfsEnabled(bool(v));
                        break;
                    // timeouts
                    case "smbtimeout":
                    case "requesttimeout":
                    case "requesttimeoutms":
                        config.requestTimeoutMs(number(v));
                        break;
                    case "connectiontimeout":
                    case "connecttimeout":
                    case "connecttimeoutms":
                        config.connectTimeoutMs(number(v));
                        break;
                    case "transporttimeout":
                    case "negotiatetimeout":
                    case "negotiatetimeoutms":
                        config.negotiateTimeoutMs(number(v));
                        break;
                    case "sockettimeout":
                    case "sockettimeoutms":
                        config.socketTimeoutMs(number(v));
                        break;
                    case "retrycount":
                    case "connectretries":
                        config.connectRetries(number(v));
                        break;
                    case "retrytimeout":
                    case "retrydelay":
                    case "retrydelayms":
                        config.connectRetryDelayMs(number(v));
                        break;
                    // signing, encryption and authentication
                    case "signing":
                    case "signingrequired":
                        config.signingRequired(bool(v));
                        break;
                    case "encryption":
                    case "encryptionenabled":
                        config.encryptionEnabled(bool(v));
                        break;
                    case "encryptionrequired":
                        config.encryptionRequired(bool(v));
                        break;
                    case "spn":
                    case "serviceprincipalname":
                        // An empty SPN is passed on as null, while an empty workstation name is
                        // passed on as the empty string.
                        config.servicePrincipalName(v.isEmpty() ? null : v);
                        break;
                    case "workstation":
                    case "workstationname":
                        config.workstationName(v);
                        break;
                    // how much is moved at once
                    case "maxreadsize":
                        config.maxReadSize(number(v));
                        break;
                    case "maxwritesize":
                        config.maxWriteSize(number(v));
                        break;
                    case "smb1":
                        config.smb1(bool(v));
                        break;
                    // SMB over QUIC: transport=quic, the server's certificate checked or not, its name
                    case "transport":
                        config.transport(v.equalsIgnoreCase("quic") ? SmbTransportType.QUIC : SmbTransportType.TCP);
                        break;
                    case "quicverifycertificate":
                        config.quicVerifyCertificate(bool(v));
                        break;
                    case "quicservername":
                        config.quicServerName(v.isEmpty() ? null : v);
                        break;
                    case "allowguest":
                    case "allowguestlogin":
                        config.allowGuestLogin(bool(v));
                        break;
                    default:
                        // keys the debug board reads are not unknown
                        if (!SmbDebug.isDebugKey(key)) {
                            unknown.add(key);
                        }
                }
            } catch (RuntimeException e) {
                // carry the offending line along
                throw new IllegalArgumentException("SMB property " + key + " = \"" + v + "\": "
                        + e.getMessage(), e);
            }
        }

        // A missing minimum counts as 0 and a missing maximum as 4. For example,
        // maxSecurityLevel=3 alone gives levels 0 to 3, which turns NTLM on, Kerberos off, and
        // adds a note.
        if (minLevel >= 0 || maxLevel >= 0) {
            levels(config, minLevel < 0 ? 0 : minLevel, maxLevel < 0 ? 4 : maxLevel);
        }
        // This is checked after every key is read, because minDialect and maxDialect can arrive in
        // either order.
        if (config.minDialect().value() > config.maxDialect().value()) {
            throw new IllegalArgumentException("the lowest SMB version ("
                    + config.minDialect().label() + ") is above the highest ("
                    + config.maxDialect().label() + ")");
        }
        return config;
    }

    /** Apply the properties to the debug board {@code board}. */
    public SmbDebug applyDebug(SmbDebug board) {
        board.apply(props);
        return board;
    }

    /** Keys in the properties that nothing reads — a misspelt key, most often. */
    public Set<String> unknownKeys() {
        return Collections.unmodifiableSet(unknown);
    }

    /** Settings accepted but honoured only as far as the library goes. */
    public List<String> notes() {
        return Collections.unmodifiableList(notes);
    }

    // Security levels 0 to 4; this library implements only NTLMv2 (3) and Kerberos (4), so a
    // range that allows lower is honoured as far as that goes, and a range with no method left
    // is refused.
    private void levels(SmbConfig config, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("the lowest security level (" + min
                    + ") is above the highest (" + max + ")");
        }
        // For example, levels 0 to 2 are refused outright, since no method this library has is
        // left.
        if (max < 3) {
            throw new IllegalArgumentException("security levels " + min + " to " + max
                    + " allow only LM or NTLMv1, which this library does not implement; "
                    + "the lowest it uses is NTLMv2 (3)");
        }
        if (min < 3) {
            notes.add("security level " + min + " allows LM/NTLMv1, which this library does not"
                    + " implement: NTLMv2 (3) is the lowest method it ever uses");
        }
        // Each method stays enabled only if its level lies inside min..max. For example, 4 to 4
        // turns NTLM off.
        config.ntlmEnabled(min <= 3 && max >= 3);
        config.kerberosEnabled(min <= 4 && max >= 4);
    }

    private static int level(String v) {
        int n = number(v);
        // The range 0 to 4 is inclusive.
        if (n < 0 || n > 4) {
            throw new IllegalArgumentException("a security level is 0 to 4");
        }
        return n;
    }

    static Smb2Dialect dialect(String text) {
        String t = text.trim().toUpperCase(Locale.ROOT);
        // The hex form is tested before "SMB" is stripped, so "0x0311" is read as a number, not as
        // a name. A bad hex digit throws NumberFormatException, which apply wraps with the key.
        if (t.startsWith("0X")) {
            Smb2Dialect d = Smb2Dialect.of(Integer.parseInt(t.substring(2), 16));
            // SMB_2_WILDCARD is refused here even though of() returns it.
            if (d == null || d == Smb2Dialect.SMB_2_WILDCARD) {
                throw new IllegalArgumentException("unknown SMB dialect " + text);
            }
            return d;
        }
        // For example, "SMB 3.1.1" and "v3.1.1" both become "311", and "smb_2.1" becomes "21".
        t = t.replace("SMB", "").replace(" ", "").replace("_", "").replace(".", "").replace("V", "");
        switch (t) {
            case "202":
            case "2002":
            // A bare "2" means 2.0.2, and a bare "3" means 3.0.
            case "2":
            case "20":
                return Smb2Dialect.SMB_2_0_2;
            case "21":
            case "210":
                return Smb2Dialect.SMB_2_1;
            case "3":
            case "30":
            case "300":
                return Smb2Dialect.SMB_3_0;
            case "302":
            case "3002":
                return Smb2Dialect.SMB_3_0_2;
            case "311":
            case "3011":
                return Smb2Dialect.SMB_3_1_1;
            default:
                throw new IllegalArgumentException("unknown SMB dialect " + text
                        + " (2.0.2, 2.1, 3.0, 3.0.2 or 3.1.1)");
        }
    }

    private static boolean bool(String v) {
        String t = v.trim().toLowerCase(Locale.ROOT);
        if (t.equals("true") || t.equals("yes") || t.equals("on") || t.equals("1")) {
            return true;
        }
        if (t.equals("false") || t.equals("no") || t.equals("off") || t.equals("0")) {
            return false;
        }
        // An empty value is refused too; there is no default.
        throw new IllegalArgumentException("not true or false");
    }

    private static int number(String v) {
        try {
            // Only decimal is accepted. The short message is enough because apply adds the key and
            // value to it.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number");
        }
    }
}
