/*
 * Kerberos logon for SMB through the library's own client, with no use of the JVM's GSS-API. The
 * first nextToken call reads krb5.conf, obtains a service ticket for servicePrincipal() and
 * returns the opening SPNEGO token. Each later call parses the server's answer and passes the
 * reply to the Krb5Gss built in first(). It then insists on mutual authentication, checks or
 * supplies a mechListMIC, and captures the session key once the context is established. The key
 * getters work only after that point; close disposes the context and zeroes the key.
 */
package net.garnolia.client.auth;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.auth.spnego.SpnegoNegTokenInit;
import net.garnolia.client.auth.spnego.SpnegoNegTokenResp;
import net.garnolia.client.debug.SmbTrace;
import net.garnolia.client.krb5.Krb5Client;
import net.garnolia.client.krb5.Krb5Config;
import net.garnolia.client.krb5.Krb5Exception;
import net.garnolia.client.krb5.Krb5Gss;
import net.garnolia.client.krb5.Krb5Names;
import net.garnolia.client.krb5.Krb5Settings;

/**
 * The Kerberos authenticator carried by the library's own {@link Krb5Client} and {@link Krb5Gss}.
 * It produces SPNEGO {@code NegTokenInit} and {@code NegTokenResp} tokens.
 *
 * <p>The first token carries the AP-REQ. When the acceptor asks for a {@code mechListMIC}, the
 * next token carries a MIC over this client's DER mechanism list. The session key is read from
 * the established context.</p>
 */
public final class Krb5Authenticator implements Authenticator {

    /** The SMB session key length (128 bits). */
    private static final int SMB_SESSION_KEY_SIZE = 16;

    private final SmbConfig config;
    private final Krb5Settings settings;
    private final SmbCredentials credentials;
    private final String serverName;

    /**
     * Captured in first(), so log() writes nothing before the first token is built.
     */
    private SmbTrace trace;
    private Krb5Gss gss;
    /**
     * The encoded mechanism list from the NegTokenInit; the acceptor's MIC is verified over it and
     * this client's MIC is computed over it.
     */
    private byte[] mechTypeList;
    private boolean started;
    /**
     * Limits this client's mechListMIC to one reply, even if the acceptor asks again.
     */
    private boolean micSent;
    private boolean complete;
    /**
     * The whole GSS session key, set once by complete() and zeroed by close().
     */
    private byte[] fullKey;

    public Krb5Authenticator(SmbConfig config, Krb5Settings settings,
                             SmbCredentials credentials, String serverName) {
        if (config == null || settings == null || credentials == null) {
            throw new IllegalArgumentException("config, settings and credentials are required");
        }
        if (!settings.builtIn()) {
            throw new IllegalArgumentException("these settings name the JVM's Kerberos");
        }
        if (!credentials.isKerberos()) {
            throw new IllegalArgumentException(
                    "Kerberos cannot use " + credentials.type() + " credentials");
        }
        this.config = config;
        this.settings = settings;
        this.credentials = credentials;
        this.serverName = serverName == null ? "" : serverName;
    }

    @Override
    public String mechanismName() {
        return "Kerberos";
    }

    /**
     * The service principal: the configured value, else the credential's, else
     * {@code cifs/<host>}. A {@code service@host} value becomes {@code service/host}, and a value
     * without {@code /} gets {@code /<host>} appended.
     */
    String servicePrincipal() {
        String spn = config.servicePrincipalName();
        if (spn == null || spn.trim().isEmpty()) {
            spn = credentials.servicePrincipalName();
        }
        if (spn == null || spn.trim().isEmpty()) {
            return "cifs/" + serverName;
        }
        spn = spn.trim();
        // The test uses "> 0", so "cifs@fs1" becomes "cifs/fs1", but a leading '@' is not split:
        // "@X" falls through and becomes "@X/<serverName>".
        if (spn.indexOf('/') < 0 && spn.indexOf('@') > 0) {
            int at = spn.indexOf('@');
            return spn.substring(0, at) + "/" + spn.substring(at + 1);
        }
        // For example, "host" with serverName "fs1" gives "host/fs1". A value that already has '/'
        // is returned trimmed but otherwise unchanged, realm included.
        if (spn.indexOf('/') < 0) {
            return spn + "/" + serverName;
        }
        return spn;
    }

    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        // The first call ignores serverToken entirely, because the client speaks first.
        if (!started) {
            started = true;
            return first();
        }
        // An empty answer after the first token ends this leg without changing state. Completion
        // only happens once a reply establishes the context.
        if (serverToken == null || serverToken.length == 0) {
            return null;
        }
        try {
            if ((serverToken[0] & 0xFF) == 0x60) {
                // A raw GSS token with no SPNEGO wrapper.
                gss.acceptReply(serverToken);
                // This path skips the SPNEGO checks (rejection, mechListMIC, accept state) and
                // takes the session key at once.
                complete();
                return null;
            }
            SpnegoNegTokenResp resp = SpnegoNegTokenResp.parse(serverToken);
            if (resp.responseToken != null && resp.responseToken.length > 0) {
                // Feeds a response token only while the context is unestablished, so a token
                // repeated after establishment is not processed twice.
                if (!gss.established()) {
                    gss.acceptReply(resp.responseToken);
                }
            }
            // Rejection is checked after the reply is consumed, so the message can say whether the
            // server had already proved itself.
            if (resp.isRejected()) {
                throw new SmbAuthException("the server " + serverName
                        + " rejected the Kerberos logon"
                        + (gss.established() ? " after mutual authentication" : ""));
            }
            // A MIC is verified only once the context holds the key; one that arrives earlier is
            // not checked here.
            if (resp.mechListMic != null && gss.established()) {
                if (!gss.verifyMic(mechTypeList, resp.mechListMic)) {
                    throw new SmbAuthException("the server's SPNEGO mechListMIC does not verify: "
                            + "the mechanism negotiation may have been tampered with");
                }
                log("the acceptor's mechListMIC verified");
            }
            if (!gss.established()) {
                if (resp.isAccepted()) {
                    // accept-completed with no AP-REP: the server never proved itself.
                    throw new SmbAuthException("the server " + serverName
                            + " accepted the logon without proving itself (no AP-REP), and "
                            + "this client requires mutual authentication");
                }
                // Not established and not accepted: returning null waits for the server's next
                // leg.
                return null;
            }
            // The key must be in place before gss.mic builds this client's MIC.
            complete();
            if (resp.isMicRequested() && !micSent) {
                micSent = true;
                SpnegoNegTokenResp mine = new SpnegoNegTokenResp();
                mine.mechListMic = gss.mic(mechTypeList);
                log("the acceptor asks for a mechListMIC; sending it");
                return mine.encode();
            }
            return null;
        } catch (Krb5Exception e) {
            throw new SmbAuthException("Kerberos authentication to " + serverName
                    + " failed: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new SmbAuthException("the server's Kerberos answer could not be read: " + e, e);
        }
    }

    private byte[] first() throws SmbException {
        trace = SmbTrace.current();
        Krb5Config conf;
        try {
            // Reading krb5.conf can fail with IOException. No token is produced then, and started
            // is already true.
            conf = settings.config();
        } catch (IOException e) {
            throw new SmbAuthException("Kerberos to " + serverName + ": " + e.getMessage(), e);
        }
        log("Kerberos by the built-in client; krb5.conf " + conf.describe());
        if (!conf.unused().isEmpty()) {
            log("in that krb5.conf, not used by this client: "
                    + String.join(", ", conf.unused()));
        }
        for (String n : conf.notes()) {
            log("reading that krb5.conf: " + n);
        }
        String spn = servicePrincipal();
        Krb5Client.Source source = source();
        try {
            Krb5Client client = new Krb5Client(conf, trace);
            Krb5Client.Creds svc = client.serviceTicket(source, spn, serverName);
            gss = new Krb5Gss(svc, trace);
            SpnegoNegTokenInit init = new SpnegoNegTokenInit(
                    Collections.singletonList("1.2.840.113554.1.2.2"));
            // The current wall-clock time goes into the initial token, so a skewed local clock
            // affects what the server sees.
            init.mechToken = gss.initialToken(System.currentTimeMillis());
            // Kept so the later MIC checks in nextToken cover this same mechanism list.
            mechTypeList = init.mechTypeListBytes();
            return init.toGssToken();
        } catch (Krb5Exception e) {
            log("failed: " + e.getMessage());
            throw new SmbAuthException("Kerberos authentication to " + serverName
                    + " (" + spn + ") failed: " + e.getMessage(), e);
        }
    }

    /** Maps the credential kinds this authenticator accepts onto the client's sources. */
    private Krb5Client.Source source() throws SmbException {
        switch (credentials.type()) {
            case KERBEROS_PASSWORD:
                return Krb5Client.Source.password(credentials.username(), credentials.password());
            case KERBEROS_KEYTAB:
                return Krb5Client.Source.keytab(credentials.username(), credentials.file());
            case KERBEROS_CACHE:
                // A credential cache names its own principal, so no username is passed.
                return Krb5Client.Source.cache(credentials.file());
            case KERBEROS_SUBJECT: {
                // Only an explicit Subject is usable here; a null Subject fails instead of falling
                // back to ambient credentials.
                if (credentials.subject() == null) {
                    throw new SmbAuthException("the built-in Kerberos client needs the Subject "
                            + "itself, a principal and password, a keytab or a credential cache; "
                            + "the JVM's ambient credentials are the JVM's Kerberos "
                            + "(Krb5Settings.jvm())");
                }
                return Krb5Client.Source.subject(credentials.subject());
            }
            default:
                throw new SmbAuthException("Kerberos cannot use " + credentials.type()
                        + " credentials");
        }
    }

    private void complete() {
        // Idempotent: the key is read and logged only once, however many replies report
        // establishment.
        if (complete) {
            return;
        }
        complete = true;
        fullKey = gss.sessionKey();
        log("Kerberos context established; SMB session key from a " + fullKey.length
                + "-byte " + Krb5Names.etype(gss.sessionKeyType()) + " key");
    }

    private void log(String line) {
        if (trace != null && trace.kerberos()) {
            trace.kerberos(line);
        }
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public byte[] sessionKey() {
        if (fullKey == null) {
            throw new IllegalStateException("the Kerberos exchange has not produced a session key yet");
        }
        // Arrays.copyOf truncates or zero-pads to 16 bytes. For example, a 32-byte key yields its
        // first 16 bytes, and a 16-byte key is copied whole.
        return Arrays.copyOf(fullKey, SMB_SESSION_KEY_SIZE);
    }

    @Override
    public byte[] fullSessionKey() {
        if (fullKey == null) {
            throw new IllegalStateException("the Kerberos exchange has not produced a session key yet");
        }
        return fullKey.clone();
    }

    @Override
    public void close() {
        // Neither started nor complete is reset, so isComplete stays true after close while both
        // key getters throw.
        if (gss != null) {
            gss.dispose();
        }
        if (fullKey != null) {
            Arrays.fill(fullKey, (byte) 0);
        }
        fullKey = null;
    }

    @Override
    public String toString() {
        // servicePrincipal() is re-resolved from config and credentials on every call.
        return "Krb5Authenticator[" + servicePrincipal()
                + (complete ? ", established" : ", in progress") + "]";
    }
}
