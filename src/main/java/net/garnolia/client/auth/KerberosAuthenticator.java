package net.garnolia.client.auth;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.debug.SmbTrace;
import net.garnolia.client.krb5.Krb5Settings;
import net.garnolia.client.util.SmbLog;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * SPNEGO/Kerberos client authentication ({@code cifs@<host>} by default) carried by the JVM's
 * GSS-API. The JVM's GSS supplies the SPNEGO token and, through {@code GssKeys}, the session key
 * for SMB signing and encryption.
 */
public final class KerberosAuthenticator implements Authenticator {

    /** The SPNEGO GSS mechanism OID, {@code 1.3.6.1.5.5.2}, as a string for {@link Oid}. */
    public static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    /**
     * System property naming a JAAS {@code LoginContext} entry to use instead of the built-in
     * configuration; when set, {@link #REFRESH_KRB5_PROPERTY} does not apply, since it is used only
     * by the built-in configuration.
     */
    public static final String JAAS_NAME_PROPERTY = "smb3.jaas.name";

    /**
     * System property ({@code true}/{@code false}, default {@code false}) passed to
     * {@code Krb5LoginModule} as {@code refreshKrb5Config}: whether the login re-reads
     * {@code krb5.conf} first.
     */
    public static final String REFRESH_KRB5_PROPERTY = "smb3.krb5.refresh";

    /** The SMB session key length (128 bits). */
    private static final int SMB_SESSION_KEY_SIZE = 16;

    /** The class name of the JDK's extended GSS context. */
    private static final String EXTENDED_CONTEXT = "com.sun.security.jgss.ExtendedGSSContext";
    /** The JDK's Kerberos JAAS login module. */
    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";
    /** The literal name used when a built-in {@code Configuration} is supplied. */
    private static final String BUILTIN_JAAS_ENTRY = "smb3-client-krb5";

    private static final SmbLog LOG = SmbLog.of(KerberosAuthenticator.class);

    private final SmbCredentials credentials;
    private final String serviceName;

    private Subject subject;
    private LoginContext login;
    private GSSContext context;
    private byte[] sessionKey;
    private byte[] fullSessionKey;
    private boolean started;
    private boolean closed;

    /**
     * @param config      negotiated settings (supplies the configured service-principal name, if any)
     * @param credentials must be a Kerberos credential kind
     * @param serverName  the SMB server host the service principal targets
     */
    public KerberosAuthenticator(SmbConfig config, SmbCredentials credentials, String serverName) {
        if (config == null || credentials == null) {
            throw new IllegalArgumentException("config and credentials are required");
        }
        if (!credentials.isKerberos()) {
            throw new IllegalArgumentException(
                    "Kerberos cannot use " + credentials.type() + " credentials");
        }
        this.credentials = credentials;
        String spn = config.servicePrincipalName();
        if (spn == null || spn.trim().isEmpty()) {
            spn = credentials.servicePrincipalName();
        }
        // The configured SPN wins unless it is null or blank; only then is the credential's SPN
        // used, and null falls through to the default cifs@host.
        this.serviceName = hostBasedService(spn, serverName);
    }

    /**
     * Resolves the JDK host-based GSS service name. {@code null}/empty selects
     * {@code cifs@<serverName>}; a {@code service/host[@realm]} value becomes {@code service@host};
     * a value containing {@code @} but no {@code /} is used as-is; any other value becomes
     * {@code spn@<serverName>}.
     */
    public static String hostBasedService(String spn, String serverName) {
        // A null server name is treated as empty, so (null, null) gives "cifs@". Examples:
        // ("cifs/fs1@REALM", "x") gives "cifs@fs1"; ("host", "srv") gives "host@srv"; ("cifs@fs1",
        // "srv") stays "cifs@fs1".
        String host = serverName == null ? "" : serverName;
        if (spn == null || spn.isEmpty()) {
            return "cifs@" + host;
        }
        // Only the first '/' splits service from target. Any "@realm" after the host is dropped,
        // because a host-based name carries no realm.
        int slash = spn.indexOf('/');
        if (slash >= 0) {
            String service = spn.substring(0, slash);
            String target = spn.substring(slash + 1);
            int at = target.indexOf('@');
            if (at >= 0) {
                target = target.substring(0, at);
            }
            return service + "@" + target;
        }
        return spn.indexOf('@') >= 0 ? spn : spn + "@" + host;
    }

    @Override
    public String mechanismName() {
        return "Kerberos";
    }

    /** The JDK host-based GSS service name in use (for example {@code cifs@server}). */
    public String serviceName() {
        return serviceName;
    }

    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        // Checked before anything else, so a closed authenticator never acquires a Subject or a
        // context again.
        if (closed) {
            throw new SmbAuthException("this Kerberos authenticator has already been closed");
        }
        // started is set only after acquireSubject returns. A failed login therefore throws and is
        // attempted again on the next call.
        if (!started) {
            subject = acquireSubject();
            started = true;
        }
        // Once the context is established, further server tokens are ignored and nothing more is
        // sent.
        if (context != null && context.isEstablished()) {
            return null;
        }
        // A null server token (the first leg) becomes an empty buffer, so initSecContext always
        // receives a non-null array.
        final byte[] in = serverToken == null ? new byte[0] : serverToken;
        byte[] out = doAs(new PrivilegedExceptionAction<byte[]>() {
            @Override
            public byte[] run() throws GSSException {
                // The context is created inside doAs, so the name and credential lookups happen
                // under the acquired Subject.
                if (context == null) {
                    context = createContext();
                }
                return context.initSecContext(in, 0, in.length);
            }
        });
        // The fullSessionKey null check captures the key exactly once, on the call where the
        // context first becomes established.
        if (context.isEstablished() && fullSessionKey == null) {
            krb("the JDK's GSS context to " + serviceName
                    + " is established (mutual authentication done)");
            captureSessionKey();
            LOG.debug("Kerberos context to {0} established, {1}-byte session key",
                    serviceName, fullSessionKey.length);
        }
        // An empty output token is reported as null, meaning there is nothing to send.
        return (out == null || out.length == 0) ? null : out;
    }

    private GSSContext createContext() throws GSSException {
        GSSManager manager = GSSManager.getInstance();
        GSSName peer = manager.createName(serviceName, GSSName.NT_HOSTBASED_SERVICE);
        GSSContext ctx = manager.createContext(peer, new Oid(SPNEGO_OID), null,
                GSSContext.DEFAULT_LIFETIME);
        // Mutual authentication is requested so the server must prove itself. Confidentiality is
        // not requested, and delegation is off, so no forwarded ticket reaches the server.
        ctx.requestMutualAuth(true);
        ctx.requestInteg(true);
        ctx.requestConf(false);
        ctx.requestCredDeleg(false);
        LOG.debug("Kerberos SPNEGO context for {0}", serviceName);
        return ctx;
    }

    /** Chooses how the Subject is obtained. */
    private Subject acquireSubject() throws SmbException {
        krb("Kerberos by the JVM's GSS-API: " + Krb5Settings.jvm().describe()
                + "; service " + serviceName
                + ". The JDK's own KDC traffic is not visible here: choose the built-in "
                + "client (SmbConfig.kerberos(Krb5Settings.file(..))) to see every KDC exchange.");
        // All three file- or password-backed kinds go through a JAAS login. Any other Kerberos
        // kind uses the supplied Subject, else the caller's ambient one.
        if (credentials.type() == SmbCredentials.Type.KERBEROS_PASSWORD
                || credentials.type() == SmbCredentials.Type.KERBEROS_KEYTAB
                || credentials.type() == SmbCredentials.Type.KERBEROS_CACHE) {
            return passwordLogin();
        }
        Subject explicit = credentials.subject();
        if (explicit != null) {
            return explicit;
        }
        // This may be null. doAs then runs the action directly, and GSS falls back to the
        // platform's default credentials.
        Subject ambient = currentSubject();
        if (ambient == null) {
            LOG.debug("no ambient Subject; relying on the platform credential cache for {0}",
                    serviceName);
        }
        return ambient;
    }

    /** Logs in through JAAS so a password/keytab/cache credential becomes the GSS Subject. */
    private Subject passwordLogin() throws SmbException {
        String principal = credentials.username();
        CallbackHandler handler = new FixedCallbackHandler(principal, credentials.password());
        // When this property is set, the named entry from the JVM's JAAS configuration is used
        // as-is, and REFRESH_KRB5_PROPERTY is ignored.
        String configured = System.getProperty(JAAS_NAME_PROPERTY);
        SmbCredentials.Type type = credentials.type();
        String how = type == SmbCredentials.Type.KERBEROS_KEYTAB
                ? "keytab " + credentials.file()
                : type == SmbCredentials.Type.KERBEROS_CACHE
                ? "credential cache " + credentials.file()
                : "password";
        try {
            // In the built-in branch the entry name is only a label, because the Configuration is
            // passed in directly.
            LoginContext lc = configured != null
                    ? new LoginContext(configured, null, handler)
                    : new LoginContext(BUILTIN_JAAS_ENTRY, null, handler,
                    new Krb5Configuration(principal, type, credentials.file(),
                            Boolean.getBoolean(REFRESH_KRB5_PROPERTY)));
            lc.login();
            // Kept so close() can log out exactly the login this instance created.
            this.login = lc;
            LOG.debug("Kerberos login succeeded for {0}", principal);
            krb("JAAS login "
                    + (principal.isEmpty() ? "" : "as " + principal + " ")
                    + "with the " + how + " succeeded");
            return lc.getSubject();
        } catch (LoginException e) {
            krb("JAAS login "
                    + (principal.isEmpty() ? "" : "as " + principal + " ")
                    + "with the " + how + " failed: " + e.getMessage());
            throw new SmbAuthException("Kerberos login for "
                    + (principal.isEmpty() ? how : principal) + " failed: "
                    + e.getMessage(), e);
        }
    }

    /** Sends an entry to the active trace, if kerberos tracing is on. */
    private static void krb(String message) {
        SmbTrace t = SmbTrace.current();
        if (t != null && t.kerberos()) {
            t.kerberos(message);
        }
    }

    /**
     * A built-in {@link Configuration} that logs in with {@code Krb5LoginModule}, returning the GSS
     * Subject from a password, a keytab or a ticket cache. The {@code principal} option carries the
     * user name from the supplied credentials.
     */
    private static final class Krb5Configuration extends Configuration {
        private final String principal;
        private final SmbCredentials.Type type;
        private final String file;
        /** Whether login re-reads {@code krb5.conf} first (see {@link #REFRESH_KRB5_PROPERTY}). */
        private final boolean refresh;

        Krb5Configuration(String principal, SmbCredentials.Type type, String file, boolean refresh) {
            this.principal = principal;
            this.type = type;
            this.file = file;
            this.refresh = refresh;
        }

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            // The principal option is set only when a name is given; otherwise the module is left
            // to determine the principal itself.
            Map<String, Object> options = new HashMap<String, Object>();
            if (principal != null && !principal.isEmpty()) {
                options.put("principal", principal);
            }
            // storeKey keeps the keytab key in the Subject. doNotPrompt makes the login fail
            // rather than call the handler. The password kind sets neither, so the module asks the
            // handler for name and password.
            if (type == SmbCredentials.Type.KERBEROS_KEYTAB) {
                options.put("useKeyTab", "true");
                options.put("keyTab", file);
                options.put("storeKey", "true");
                options.put("doNotPrompt", "true");
            } else if (type == SmbCredentials.Type.KERBEROS_CACHE) {
                options.put("useTicketCache", "true");
                options.put("ticketCache", file);
                options.put("doNotPrompt", "true");
            }
            if (refresh) {
                // Added only when true; when absent, the module's default (no refresh) applies.
                options.put("refreshKrb5Config", "true");
            }
            return new AppConfigurationEntry[]{
                    new AppConfigurationEntry(KRB5_LOGIN_MODULE,
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                            options)
            };
        }
    }

    /** Supplies the fixed username and password to the login module. */
    private static final class FixedCallbackHandler implements CallbackHandler {
        private final String name;
        private final char[] password;

        FixedCallbackHandler(String name, char[] password) {
            this.name = name;
            this.password = password;
        }

        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            // Any callback other than a name or password fails the login, rather than being left
            // unanswered.
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    ((NameCallback) cb).setName(name);
                } else if (cb instanceof PasswordCallback) {
                    ((PasswordCallback) cb).setPassword(password);
                } else {
                    throw new UnsupportedCallbackException(cb,
                            "unexpected callback " + cb.getClass().getName());
                }
            }
        }
    }

    /** Runs {@code action} as {@code subject}, lifting a checked exception onto the SMB hierarchy. */
    private <T> T doAs(PrivilegedExceptionAction<T> action) throws SmbException {
        try {
            // Without a Subject the action runs in the caller's current context.
            if (subject == null) {
                return action.run();
            }
            // Subject.callAs is preferred. NO_CALL_AS means it is missing or inaccessible, and the
            // code falls back to Subject.doAs.
            Object out = callAs(subject, action);
            if (out != NO_CALL_AS) {
                @SuppressWarnings("unchecked")
                T typed = (T) out;
                return typed;
            }
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw failure(e.getCause());
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** The sentinel {@link #callAs} returns when {@code Subject.callAs} cannot be used. */
    private static final Object NO_CALL_AS = new Object();

    /**
     * Reads the caller's ambient {@link Subject}: {@code Subject.current()} where the JDK has it,
     * otherwise {@code Subject.getSubject} on the current access control context; {@code null} when
     * neither works. Reflection keeps the code building on JDKs without {@code Subject.current()}.
     */
    private static Subject currentSubject() {
        try {
            Method m = Subject.class.getMethod("current");
            return (Subject) m.invoke(null);
        } catch (NoSuchMethodException e) {
            // This is the path for JDKs without Subject.current(). A RuntimeException here means
            // the ambient Subject cannot be read, which is treated as none.
            try {
                @SuppressWarnings("removal")
                Subject s = Subject.getSubject(AccessController.getContext());
                return s;
            } catch (RuntimeException older) {
                LOG.debug("no way to read an ambient Subject on this JDK: {0}", older.toString());
                return null;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.debug("Subject.current() was refused: {0}", e.toString());
            return null;
        }
    }

    /**
     * Runs an action as a {@link Subject} through {@code Subject.callAs}, found reflectively.
     * {@code callAs} wraps an exception thrown by the action in a {@code CompletionException}, so the
     * cause is lifted back out. Returns {@link #NO_CALL_AS} when {@code callAs} is missing or not
     * accessible, so the caller falls back to {@code Subject.doAs}.
     */
    private static Object callAs(Subject subject, PrivilegedExceptionAction<?> action) throws Exception {
        Method m;
        try {
            m = Subject.class.getMethod("callAs", Subject.class, Callable.class);
        } catch (NoSuchMethodException e) {
            return NO_CALL_AS;
        }
        final PrivilegedExceptionAction<?> a = action;
        Callable<?> call = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return a.run();
            }
        };
        try {
            return m.invoke(null, subject, call);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Only one CompletionException layer is removed, so a checked action exception comes
            // out as itself.
            if (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            // An Error or other non-Exception cause is wrapped, because this method may throw only
            // Exception.
            throw new IllegalStateException("Subject.callAs failed", cause);
        } catch (IllegalAccessException e) {
            // Reflection access refused: fall back to doAs rather than fail.
            return NO_CALL_AS;
        }
    }

    private SmbException failure(Throwable cause) {
        // An SmbException is passed through unchanged, so it is never wrapped twice.
        if (cause instanceof SmbException) {
            return (SmbException) cause;
        }
        if (cause instanceof GSSException) {
            GSSException g = (GSSException) cause;
            // The minor string is appended in parentheses only when non-empty, giving for example
            // "... failed: <major> (<minor>)".
            String minor = g.getMinorString();
            krb("the JDK's GSS-API failed for " + serviceName + ": "
                    + g.getMajorString()
                    + (minor == null || minor.isEmpty() ? "" : " (" + minor + ")"));
            return new SmbAuthException("Kerberos authentication to " + serviceName + " failed: "
                    + g.getMajorString()
                    + (minor == null || minor.isEmpty() ? "" : " (" + minor + ")"), g);
        }
        return new SmbAuthException(
                "Kerberos authentication to " + serviceName + " failed: " + cause, cause);
    }

    /** Reads the negotiated session key, failing loudly if it cannot be had. */
    private void captureSessionKey() throws SmbException {
        // A null or empty key fails the logon even though the context is established, because
        // signing and encryption need it.
        byte[] key = GssKeys.sessionKey(context);
        if (key == null || key.length == 0) {
            throw new SmbAuthException("the Kerberos session key could not be read from the GSS "
                    + "context for " + serviceName
                    + ": com.sun.security.jgss.ExtendedGSSContext is unavailable (add the "
                    + "jdk.security.jgss module) or refused the inquiry. SMB signing and "
                    + "encryption cannot be keyed without it.");
        }
        this.fullSessionKey = key;
        // The SMB key is the first 16 bytes: a 32-byte key gives its first 16. Arrays.copyOf
        // zero-pads a key shorter than 16 bytes.
        this.sessionKey = Arrays.copyOf(key, SMB_SESSION_KEY_SIZE);
    }

    @Override
    public boolean isComplete() {
        return context != null && context.isEstablished();
    }

    @Override
    public byte[] sessionKey() {
        requireKey();
        // Returns a copy, so callers cannot alter the stored key; close() zeroes the stored
        // arrays.
        return sessionKey.clone();
    }

    @Override
    public byte[] fullSessionKey() {
        requireKey();
        return fullSessionKey.clone();
    }

    private void requireKey() {
        if (sessionKey == null) {
            throw new IllegalStateException("the Kerberos exchange has not produced a session key yet");
        }
    }

    @Override
    public void close() {
        // Set first, so nextToken refuses from here on even while cleanup is still running.
        closed = true;
        if (context != null) {
            try {
                context.dispose();
            } catch (GSSException e) {
                LOG.debug("disposing the GSS context failed: {0}", e.toString());
            }
            context = null;
        }
        if (login != null) {
            try {
                login.logout();
            } catch (LoginException e) {
                LOG.debug("JAAS logout failed: {0}", e.toString());
            }
            login = null;
        }
        // Only a JAAS login made by this instance is logged out. A supplied or ambient Subject is
        // just dropped.
        subject = null;
        if (sessionKey != null) {
            // The key bytes are zeroed before the references are dropped.
            Arrays.fill(sessionKey, (byte) 0);
        }
        if (fullSessionKey != null) {
            Arrays.fill(fullSessionKey, (byte) 0);
        }
        sessionKey = null;
        fullSessionKey = null;
    }

    @Override
    public String toString() {
        return "KerberosAuthenticator[" + serviceName
                + (isComplete() ? ", established" : ", in progress") + "]";
    }
}
