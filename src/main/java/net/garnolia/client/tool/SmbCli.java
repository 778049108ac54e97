/*
 * Implements the smb3 command-line tool: main turns the arguments into an Options bag plus a
 * positional list, then run dispatches on the first positional word to one command method. Each
 * command builds a fresh SmbConfig with configOf and credentials with credentialsOf, and opens an
 * SmbClient, share or session in try-with-resources. The command prints its results to stdout and
 * any throughput figure to stderr. Failures map to exit codes: 2 for bad usage
 * (IllegalArgumentException), 1 for SMB, I/O or other runtime errors, 0 otherwise. The password
 * lives only in Options as a char array and is zeroed before the process exits.
 */
package net.garnolia.client.tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Console;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.garnolia.client.SmbClient;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbConnection;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbDiskShare;
import net.garnolia.client.SmbException;
import net.garnolia.client.SmbFileInfo;
import net.garnolia.client.SmbProperties;
import net.garnolia.client.SmbSession;
import net.garnolia.client.SmbShareInfo;
import net.garnolia.client.SmbVolumeInfo;
import net.garnolia.client.debug.SmbDebug;
import net.garnolia.client.krb5.Krb5Settings;
import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbPaths;

public final class SmbCli {

    /**
     * Formats in the JVM's default time zone; the pattern is 19 characters wide, which the long
     * listing's %-19s column relies on.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Read by credentialsOf only when neither -p nor -P supplied a password; also substituted into
     * both %s slots of USAGE.
     */
    private static final String PASSWORD_ENV = "SMB3_PASSWORD";

    /**
     * Appended to UNC parse errors; in Java source each backslash is doubled, so it prints as
     * \\server\share.
     */
    private static final String UNC_SHAPE = "\\\\server\\share";

    /**
     * A text block, so each quadrupled backslash prints as two; formatted fills its two %s
     * placeholders with PASSWORD_ENV.
     */
    private static final String USAGE = """
            smb3 - SMB 3.1.1 client

            usage: smb3 <command> [options] <arguments>

            commands:
              ls     <unc> [-l]        list a directory; -l adds size, attributes and mtime
              get    <unc> <local>     download a file ("-" writes to stdout)
              put    <local> <unc>     upload a file
              rm     <unc>             delete a file, or an empty directory
              mkdir  <unc>             create a directory, including missing parents
              mv     <unc> <unc>       rename within one share
              stat   <unc>             print every field of the file information
              shares \\\\<server>        enumerate the shares a server offers
              info   <unc>             dialect, signing, encryption and volume space

            options:
              -u DOMAIN/user           user name; also accepts user@domain and a bare name
              -p PASSWORD              password on the command line (INSECURE: it is visible in
                                       the shell history and in the process list of every user
                                       on this host -- prefer -P or %s)
              -P                       prompt for the password on the terminal, with no echo
              -k                       use Kerberos instead of NTLM
                  --no-encrypt         do not offer SMB3 encryption
                  --min-dialect REV    lowest dialect to accept: 2.0.2, 2.1, 3.0, 3.0.2, 3.1.1
                  --smb1               speak SMB1 (NT LM 0.12) instead, for Windows XP / Server
                                       2003 era servers; no encryption, and never tries SMB2
                  --timeout SECONDS    connect, socket and request timeout
                  --krb5 FILE          with -k: the built-in Kerberos client with this krb5.conf
                                       (without it, the JVM's Kerberos)
                  --keytab FILE        with -k and -u: the principal's key from this keytab
                  --config FILE        connection settings from a properties file (MINDIALECT,
                                       KRB5CONF_PATH, SMBTIMEOUT, RETRYCOUNT, smb.debug.* ...)
                  --debug              every SMB message, Kerberos step and library decision to
                                       stderr, decoded, login secrets masked
                  --capture FILE       also write them to a pcapng capture (Wireshark)
                  --log FILE           also write them to a text log
              -v                       print a stack trace when something fails
              -h, --help               this text

            When neither -p nor -P is given the password is taken from the %s environment
            variable, and failing that you are prompted if a terminal is attached.

            --debug (or -Dsmb3.trace=true) shows every message; passwords, NTLM responses,
            session keys and Kerberos ciphertexts are always masked.

            examples:
              smb3 ls \\\\fileserver\\projects\\2026 -l -u CORP/alice -P
              smb3 get \\\\fileserver\\projects\\plan.xlsx ./plan.xlsx -u alice@corp -P
              smb3 info \\\\fileserver\\projects -k
            """.formatted(PASSWORD_ENV, PASSWORD_ENV);

    /**
     * No instances; all state is in Options and locals.
     */
    private SmbCli() {
    }

    public static void main(String[] args) {
        Options opts = new Options();
        List<String> positional = new ArrayList<>();
        try {
            // Parse errors exit with status 2 through usageError before any network work starts.
            parse(args, opts, positional);
        } catch (IllegalArgumentException e) {
            usageError(e.getMessage());
            return;
        }

        // Help is checked only after a successful parse, so -h alongside an unknown option still
        // produces a usage error.
        if (opts.help) {
            System.out.print(USAGE);
            System.exit(0);
            return;
        }
        if (positional.isEmpty()) {
            usageError("no command given");
            return;
        }

        int code = 0;
        try {
            run(positional, opts);
        } catch (SmbException e) {
            System.err.println(statusLine(e));
            if (opts.verbose) {
                e.printStackTrace(System.err);
            }
            code = 1;
        } catch (IOException e) {
            System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            if (opts.verbose) {
                e.printStackTrace(System.err);
            }
            code = 1;
        } catch (IllegalArgumentException e) {
            opts.wipe();
            usageError(e.getMessage());
            return;
        } catch (RuntimeException e) {
            System.err.println(e);
            if (opts.verbose) {
                e.printStackTrace(System.err);
            }
            code = 1;
        } finally {
            // Runs for every handled outcome that falls through to System.exit below, including
            // uncaught errors that escape.
            opts.wipe();
        }
        System.exit(code);
    }

    private static String statusLine(SmbException e) {
        // A status of -1 means no NT status is attached, so the message is shown; String.valueOf
        // turns a null message into "null" instead of failing.
        return e.status() == -1 ? String.valueOf(e.getMessage()) : NtStatus.name(e.status());
    }

    /**
     * Prints the message only when it is non-null and non-empty, then the full usage, and exits
     * with 2; callers return afterwards for control flow only.
     */
    private static void usageError(String message) {
        PrintStream err = System.err;
        if (message != null && !message.isEmpty()) {
            err.println("smb3: " + message);
        }
        err.print(USAGE);
        System.exit(2);
    }

    /**
     * Filled by parse and read by configOf and credentialsOf. Null strings mean the option was not
     * given, timeoutSeconds 0 means unset, and encrypt starts true so only --no-encrypt turns it
     * off. The password is a char array so wipe can overwrite it.
     */
    private static final class Options {
        String user;
        char[] password;
        boolean promptPassword;
        boolean kerberos;
        boolean longFormat;
        boolean verbose;
        boolean help;
        boolean encrypt = true;
        Smb2Dialect minDialect;
        boolean smb1;
        int timeoutSeconds;
        String krb5;
        String keytab;
        String config;
        boolean debug;
        String capture;
        String log;

        /**
         * Zeroes the array before dropping it; a second call sees null and does nothing.
         */
        void wipe() {
            if (password != null) {
                Arrays.fill(password, '\0');
                password = null;
            }
        }
    }

    /**
     * Options and positionals may be interleaved, and a repeated option keeps its last value.
     * Value-taking options advance i past their value with ++i, so a value may itself begin with
     * '-'.
     */
    private static void parse(String[] args, Options o, List<String> positional) {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "-u" -> o.user = argOf(args, ++i, "-u");
                case "-p" -> o.password = argOf(args, ++i, "-p").toCharArray();
                case "-P" -> o.promptPassword = true;
                case "-k" -> o.kerberos = true;
                case "-l" -> o.longFormat = true;
                case "-v" -> o.verbose = true;
                case "-h", "--help" -> o.help = true;
                case "--no-encrypt" -> o.encrypt = false;
                case "--min-dialect" -> o.minDialect = dialectOf(argOf(args, ++i, "--min-dialect"));
                case "--smb1" -> o.smb1 = true;
                case "--timeout" -> o.timeoutSeconds = intOf(argOf(args, ++i, "--timeout"), "--timeout");
                case "--krb5" -> o.krb5 = argOf(args, ++i, "--krb5");
                case "--keytab" -> o.keytab = argOf(args, ++i, "--keytab");
                case "--config" -> o.config = argOf(args, ++i, "--config");
                case "--debug" -> o.debug = true;
                case "--capture" -> o.capture = argOf(args, ++i, "--capture");
                case "--log" -> o.log = argOf(args, ++i, "--log");
                default -> {
                    // A lone "-" has length 1 and stays positional, which is how get receives
                    // stdout as its target. "--" or "-x" are rejected.
                    if (a.length() > 1 && a.charAt(0) == '-') {
                        throw new IllegalArgumentException("unknown option " + a);
                    }
                    positional.add(a);
                }
            }
        }
    }

    private static String argOf(String[] args, int i, String option) {
        // Reached when the option is the last argument, e.g. "ls \\fs\share -u".
        if (i >= args.length) {
            throw new IllegalArgumentException(option + " needs a value");
        }
        return args[i];
    }

    private static int intOf(String s, String option) {
        try {
            int v = Integer.parseInt(s);
            // Zero and negatives are thrown as NumberFormatException so they share the catch
            // below. For example "0" and "abc" both yield "--timeout needs a positive number, not
            // ...".
            if (v <= 0) {
                throw new NumberFormatException(s);
            }
            return v;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(option + " needs a positive number, not " + s);
        }
    }

    /**
     * Matches either the dialect's label or its enum name, ignoring case. SMB_2_WILDCARD and SMB_1
     * are never returned, so SMB1 can only be selected through --smb1.
     */
    private static Smb2Dialect dialectOf(String s) {
        for (Smb2Dialect d : Smb2Dialect.values()) {
            if (d != Smb2Dialect.SMB_2_WILDCARD && d != Smb2Dialect.SMB_1
                    && (d.label().equalsIgnoreCase(s) || d.name().equalsIgnoreCase(s))) {
                return d;
            }
        }
        throw new IllegalArgumentException("unknown dialect " + s + "; try 2.0.2, 2.1, 3.0, 3.0.2 or 3.1.1");
    }

    /**
     * Layering order matters: library defaults first, then the properties file, then command-line
     * options, so any option given here overrides the file. A file that cannot be read becomes an
     * IllegalArgumentException, which main reports as a usage error with exit 2.
     */
    private static SmbConfig configOf(Options o) {
        SmbConfig c = SmbConfig.defaults();

        if (o.config != null) {
            SmbProperties p;
            try {
                p = SmbProperties.load(Paths.get(o.config));
            } catch (IOException e) {
                throw new IllegalArgumentException("--config " + o.config + ": " + e.getMessage());
            }
            p.apply(c);
            // The file's smb.debug settings go to the process-wide SmbDebug instance, not to the
            // config object.
            p.applyDebug(SmbDebug.global());
            for (String k : p.unknownKeys()) {
                System.err.println("smb3: " + o.config + ": unknown key " + k + ", ignored");
            }
            for (String n : p.notes()) {
                System.err.println("smb3: " + o.config + ": " + n);
            }
        }

        // Applied after the file's settings have been copied into c.
        if (o.krb5 != null) {
            c.kerberos(Krb5Settings.file(o.krb5));
        }

        // Any one of the three enables every debug category on the global instance. Only --debug
        // adds stderr output, so --log alone writes just to the file.
        if (o.debug || o.capture != null || o.log != null) {
            SmbDebug d = SmbDebug.global().all(true);
            if (o.debug) {
                d.stderr(true);
            }
            if (o.capture != null) {
                d.captureFile(o.capture);
            }
            if (o.log != null) {
                d.logFile(o.log);
            }
        }
        if (!o.encrypt) {
            c.encryptionEnabled(false);
        }
        if (o.minDialect != null) {
            c.minDialect(o.minDialect);
        }
        if (o.smb1) {
            c.smb1(true);
        }
        // One value drives all three timeouts; for example --timeout 30 sets each to 30000 ms.
        if (o.timeoutSeconds > 0) {
            int ms = o.timeoutSeconds * 1000;
            c.connectTimeoutMs(ms).socketTimeoutMs(ms).requestTimeoutMs(ms);
        }
        return c;
    }

    /**
     * Password precedence is: a -P prompt, then -p, then the environment variable, then a late
     * prompt for NTLM users only. The mechanism is chosen next: Kerberos (keytab, ticket cache, or
     * JVM subject when no user is given), else anonymous with no user, else user and password.
     */
    private static SmbCredentials credentialsOf(Options o) {
        if (o.promptPassword) {
            Console console = System.console();
            if (console == null) {
                // Thrown as IllegalArgumentException so it surfaces as a usage error; this happens
                // inside the command's try-with-resources, which closes the client already built.
                throw new IllegalArgumentException("-P needs a terminal; use " + PASSWORD_ENV + " instead");
            }
            // Zeroes any -p password before the array reference is replaced, so that copy is not
            // left behind.
            o.wipe();
            o.password = console.readPassword("Password: ");
        }

        if (o.password == null) {
            // Consulted even when the result is later unused, for example on the anonymous or
            // keytab paths.
            String fromEnv = System.getenv(PASSWORD_ENV);
            if (fromEnv != null) {
                o.password = fromEnv.toCharArray();
            }
        }

        if (o.kerberos) {
            if (o.keytab != null) {
                if (o.user == null || o.user.isEmpty()) {
                    throw new IllegalArgumentException("--keytab needs -u principal");
                }
                // A keytab login needs the principal in -u; any password gathered above is
                // ignored.
                return SmbCredentials.kerberosKeytab(o.user, o.keytab);
            }
            if (o.user == null || o.user.isEmpty()) {
                // The ticket cache is only read by the built-in Kerberos client
                String cache = System.getenv("KRB5CCNAME");
                if (o.krb5 != null && cache != null && !cache.isEmpty()) {
                    // A cache is used only with --krb5 and a non-empty KRB5CCNAME; otherwise the
                    // login falls back to the JVM subject.
                    return SmbCredentials.kerberosCache(cache);
                }
                return SmbCredentials.kerberosFromSubject();
            }
            // A Kerberos user with no password anywhere gets an empty array instead of a prompt.
            return SmbCredentials.kerberos(o.user, o.password == null ? new char[0] : o.password);
        }

        if (o.user == null || o.user.isEmpty()) {
            // With no user, any password from -p or the environment is ignored.
            return SmbCredentials.anonymous();
        }
        if (o.password == null) {
            Console console = System.console();
            // The NTLM path prompts with the user name; without a terminal it continues with an
            // empty password.
            o.password = console != null ? console.readPassword("Password for %s: ", o.user) : new char[0];
        }
        return SmbCredentials.of(o.user, o.password);
    }

    private static void run(List<String> positional, Options o) throws IOException {
        // Lower-casing with Locale.ROOT avoids locale-specific mappings, so "INFO" becomes "info"
        // even under a Turkish default locale.
        String command = positional.get(0).toLowerCase(Locale.ROOT);
        List<String> rest = positional.subList(1, positional.size());
        switch (command) {
            case "ls" -> list(one(rest, "ls"), o);
            case "get" -> {
                String[] a = two(rest, "get");
                get(a[0], a[1], o);
            }
            case "put" -> {
                String[] a = two(rest, "put");
                put(a[0], a[1], o);
            }
            case "rm" -> remove(one(rest, "rm"), o);
            case "mkdir" -> makeDirectory(one(rest, "mkdir"), o);
            case "mv" -> {
                String[] a = two(rest, "mv");
                move(a[0], a[1], o);
            }
            case "stat" -> stat(one(rest, "stat"), o);
            case "shares" -> shares(one(rest, "shares"), o);
            case "info" -> info(one(rest, "info"), o);
            // Unknown commands and wrong argument counts throw IllegalArgumentException, which
            // main reports with exit 2.
            default -> throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static String one(List<String> args, String command) {
        if (args.size() != 1) {
            throw new IllegalArgumentException(command + " takes exactly one argument");
        }
        return args.get(0);
    }

    private static String[] two(List<String> args, String command) {
        if (args.size() != 2) {
            throw new IllegalArgumentException(command + " takes exactly two arguments");
        }
        return new String[] {args.get(0), args.get(1)};
    }

    /**
     * Callers index the result as server, share and path within the share; the path is empty for a
     * share root.
     */
    private static String[] unc(String s) {
        try {
            return SmbPaths.parseUnc(s);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage() + " (expected a path of the form " + UNC_SHAPE + ")");
        }
    }

    // -----------------------------------------------------------------------
    // Commands
    // -----------------------------------------------------------------------

    private static void list(String uncPath, Options o) throws IOException {
        String[] parts = unc(uncPath);
        // Resources close in reverse order, share then client. credentialsOf runs while the share
        // is being opened, after the client exists, so a prompt or credential error still closes
        // the client.
        try (SmbClient client = new SmbClient(configOf(o));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(o))) {
            for (SmbFileInfo f : share.list(parts[2])) {
                if (o.longFormat) {
                    // Columns are attributes (8, left), size (14, right), time (19, left) and
                    // name; 19 is the width of the TIMESTAMP pattern.
                    System.out.printf(Locale.ROOT, "%-8s %14d  %-19s  %s%n",
                            NtCreate.describeAttributes(f.attributes()),
                            f.size(),
                            timestamp(f.lastWriteTime()),
                            f.name());
                } else {
                    // A trailing backslash marks a directory in the short listing.
                    System.out.println(f.isDirectory() ? f.name() + "\\" : f.name());
                }
            }
        }
    }

    private static void get(String uncPath, String local, Options o) throws IOException {
        String[] parts = unc(uncPath);
        boolean toStdout = "-".equals(local);
        // The timer starts before connecting, so the reported rate includes negotiation and login
        // time.
        long start = System.nanoTime();
        long bytes;
        try (SmbClient client = new SmbClient(configOf(o));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(o))) {
            if (toStdout) {
                // System.out is flushed but not closed, since it is not a resource here.
                bytes = share.download(parts[2], System.out);
                System.out.flush();
            } else {
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(local))) {
                    bytes = share.download(parts[2], out);
                }
            }
        }
        // Goes to stderr so that with "-" the downloaded bytes are all that reach stdout; it is
        // printed only when the transfer succeeded.
        System.err.println(throughput(bytes, System.nanoTime() - start));
    }

    private static void put(String local, String uncPath, Options o) throws IOException {
        String[] parts = unc(uncPath);
        long start = System.nanoTime();
        long bytes;
        // The local file is opened after the share, so a missing local file is reported only after
        // connecting and authenticating.
        try (SmbClient client = new SmbClient(configOf(o));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(o));
                InputStream in = new BufferedInputStream(new FileInputStream(local))) {
            bytes = share.upload(parts[2], in);
        }
        System.err.println(throughput(bytes, System.nanoTime() - start));
    }

    private static void remove(String uncPath, Options o) throws IOException {
        String[] parts = unc(uncPath);
        // An empty path would name the share root itself, so it is rejected before connecting.
        if (parts[2].isEmpty()) {
            throw new IllegalArgumentException("refusing to delete a share root");
        }
        try (SmbClient client = new SmbClient(configOf(o));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(o))) {
            // The extra stat chooses between rmdir and delete; rmdir gets false, and the usage
            // text says rm removes only an empty directory.
            SmbFileInfo info = share.stat(parts[2]);
            if (info.isDirectory()) {
                share.rmdir(parts[2], false);
            } else {
                share.delete(parts[2]);
            }
        }
    }

    private static void makeDirectory(String uncPath, Options o) throws IOException {
        String[] parts = unc(uncPath);
        if (parts[2].isEmpty()) {
            throw new IllegalArgumentException("no directory named in " + uncPath);
        }
        try (SmbClient client = new SmbClient(configOf(o));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(o))) {
            // The usage text says mkdirs also creates missing parents.
            share.mkdirs(parts[2]);
        }
    }

    private static void move(String fromUnc, String toUnc, Options o) throws IOException {
        String[] from = unc(fromUnc);
        String[] to = unc(toUnc);
        // Server and share are compared ignoring case, so \\FS\Data\a and \\fs\data\b are accepted
        // and renamed on the first side's share.
        if (!from[0].equalsIgnoreCase(to[0]) || !from[1].equalsIgnoreCase(to[1])) {
            throw new IllegalArgumentException("mv cannot cross shares; copy with get and put instead");
        }
        if (from[2].isEmpty() || to[2].isEmpty()) {
            throw new IllegalArgumentException("mv needs a file or directory on both sides");
        }
        try (SmbClient client = new SmbClient(configOf(o));
                SmbDiskShare share = client.openShare(from[0], from[1], credentialsOf(o))) {
            share.rename(from[2], to[2], false);
        }
    }

    private static void stat(String uncPath, Options o) throws IOException {
        String[] parts = unc(uncPath);
        try (SmbClient client = new SmbClient(configOf(o));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(o))) {
            SmbFileInfo f = share.stat(parts[2]);
            field("name", f.name());
            field("path", f.path());
            field("size", f.size() + " bytes");
            field("allocation", f.allocationSize() + " bytes");
            field("attributes", String.format(Locale.ROOT, "0x%08X ", f.attributes())
                    + NtCreate.describeAttributes(f.attributes()));
            field("directory", f.isDirectory());
            field("hidden", f.isHidden());
            field("system", f.isSystem());
            field("readonly", f.isReadOnly());
            field("archive", f.isArchive());
            field("symlink", f.isSymlink());
            field("compressed", f.isCompressed());
            field("encrypted", f.isEncrypted());
            field("created", timestamp(f.createTime()));
            field("accessed", timestamp(f.lastAccessTime()));
            field("modified", timestamp(f.lastWriteTime()));
            field("changed", timestamp(f.changeTime()));
            // %X prints a negative long in two's complement, e.g. -1 prints as "-1
            // (0xFFFFFFFFFFFFFFFF)".
            field("fileId", String.format(Locale.ROOT, "%d (0x%016X)", f.fileId(), f.fileId()));
            field("shortName", f.shortName() == null || f.shortName().isEmpty() ? "-" : f.shortName());
        }
    }

    private static void shares(String server, Options o) throws IOException {
        // Needs only a server, so it connects and authenticates directly instead of opening a
        // share; resources close session, connection, client.
        String host = hostOf(server);
        try (SmbClient client = new SmbClient(configOf(o));
                SmbConnection connection = client.connect(host);
                SmbSession session = connection.authenticate(credentialsOf(o))) {
            for (SmbShareInfo s : session.listShares()) {
                System.out.printf(Locale.ROOT, "%-24s %-8s %s%n",
                        s.name(), shareType(s.type()), s.comment() == null ? "" : s.comment());
            }
        }
    }

    private static void info(String uncPath, Options o) throws IOException {
        String[] parts = unc(uncPath);
        try (SmbClient client = new SmbClient(configOf(o));
                SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(o))) {
            // Connection facts are reached through the share's own session rather than a second
            // connection.
            SmbSession session = share.session();
            SmbConnection connection = session.connection();
            field("server", connection.host() + ":" + connection.port());
            field("dialect", connection.dialect().toString());
            field("serverGuid", Hex.guid(connection.serverGuid()));
            field("signing", connection.serverSigningRequired() ? "required by server" : "optional");
            field("encryption", encryptionState(connection, session, share));
            field("dfs", connection.serverSupportsDfs()
                    ? (share.isDfs() ? "server capable, share is a DFS namespace" : "server capable")
                    : "not supported");
            field("maxRead", connection.maxReadSize() + " bytes");
            field("maxWrite", connection.maxWriteSize() + " bytes");
            field("maxTransact", connection.maxTransactSize() + " bytes");
            field("guest", session.isGuest() ? "yes" : "no");
            // Rebuilds the UNC from the name as typed plus the share name reported by
            // share.shareName().
            field("share", "\\\\" + parts[0] + "\\" + share.shareName());
            SmbVolumeInfo v = share.volumeInfo();
            field("label", v.label() == null || v.label().isEmpty() ? "-" : v.label());
            field("filesystem", v.fileSystemName());
            field("serial", String.format(Locale.ROOT, "0x%08X", v.serialNumber()));
            field("caseSensitive", v.isCaseSensitive());
            field("blockSize", v.blockSize() + " bytes");
            field("total", bytes(v.totalBytes()));
            field("free", bytes(v.freeBytes()));
            field("available", bytes(v.availableBytes()));
        }
    }

    /**
     * Checks the narrowest scope first: the share, then the session, and only then whether the
     * server merely supports encryption.
     */
    private static String encryptionState(SmbConnection connection, SmbSession session, SmbDiskShare share) {
        if (share.isEncrypted()) {
            return "in force on this share";
        }
        if (session.isEncrypted()) {
            return "in force on this session";
        }
        return connection.serverSupportsEncryption() ? "supported but not in use" : "not supported";
    }

    private static void field(String name, Object value) {
        // The 14-wide name column lines up every row; a boolean value prints as true or false.
        System.out.printf(Locale.ROOT, "%-14s %s%n", name, value);
    }

    // Accepts \\server, //server or a bare name, with or without a trailing path
    private static String hostOf(String server) {
        // Example: "//fs/data" becomes "\\fs\data", losing its leading backslashes gives
        // "fs\data", and cutting at the next one gives "fs". An input of only slashes leaves
        // nothing and is rejected.
        String s = server.replace('/', '\\');
        int i = 0;
        while (i < s.length() && s.charAt(i) == '\\') {
            i++;
        }
        s = s.substring(i);
        int cut = s.indexOf('\\');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        if (s.isEmpty()) {
            throw new IllegalArgumentException("no server name in " + server);
        }
        return s;
    }

    private static String shareType(int type) {
        return switch (type) {
            case 0 -> "disk";
            case 1 -> "printer";
            case 2 -> "device";
            case 3 -> "ipc";
            // Values outside 0 to 3 are shown raw, e.g. 5 prints as "type5".
            default -> "type" + type;
        };
    }

    private static String timestamp(long epochMillis) {
        // 0 and -1 mean no time was recorded and print as "-" instead of a 1970 date or the
        // millisecond before it.
        return epochMillis == 0 || epochMillis == -1
                ? "-"
                : TIMESTAMP.format(Instant.ofEpochMilli(epochMillis));
    }

    private static String throughput(long transferred, long elapsedNanos) {
        double seconds = elapsedNanos / 1_000_000_000.0;
        // Below half a millisecond the rate would be dominated by a near-zero divisor, so only the
        // total is printed. Otherwise, e.g. 10485760 bytes in 2.0 s gives "10.00 MiB in 2.00s
        // (5.00 MiB/s)".
        if (seconds <= 0.0005) {
            return bytes(transferred) + " transferred";
        }
        return String.format(Locale.ROOT, "%s in %.2fs (%s/s)",
                bytes(transferred), seconds, bytes((long) (transferred / seconds)));
    }

    private static String bytes(long n) {
        // Values under 1024, negatives included, print as plain bytes, e.g. "1023 B".
        if (n < 1024) {
            return n + " B";
        }
        String[] units = {"KiB", "MiB", "GiB", "TiB", "PiB"};
        double v = n;
        int u = -1;
        // n is at least 1024 here, so the loop runs at least once and u becomes a valid index.
        // Example: 1536 becomes 1.5 and prints as "1.50 KiB". The cap at PiB makes 2^60 print as
        // "1024.00 PiB".
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format(Locale.ROOT, "%.2f %s", v, units[u]);
    }
}
