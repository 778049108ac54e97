/*
 * Runs the server side of a Kerberos logon through JGSS. accept checks the token's size and state,
 * relabels a Windows mechanism OID, and feeds the token to a context. That context is created
 * lazily from the credential unless one was injected. While the context is unestablished, each
 * output token goes back as a challenge. Once it is established, complete reads the initiator name
 * and session key and maps the name to an account. Only after that do mic, verifyMic and
 * sessionKey give results. close wipes the key and disposes the context they share.
 */
package net.garnolia.server.auth;

import java.util.Arrays;
import java.util.function.Function;

import net.garnolia.client.auth.GssKeys;
import net.garnolia.client.auth.spnego.Oids;
import net.garnolia.client.debug.SmbTrace;
import net.garnolia.client.util.SmbLog;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;

public final class KerberosServerAuthenticator implements SmbServerAuthenticator
{

    private static final SmbLog      LOG            = SmbLog.of(KerberosServerAuthenticator.class);

    private static final byte[]      KRB5_OID       = Oids.encoded("1.2.840.113554.1.2.2");

    /**
     * relabel overwrites this encoding in place with KRB5_OID, so the two encodings must have the
     * same length.
     */
    private static final byte[]      MS_KRB5_OID    = Oids.encoded("1.2.840.48018.1.2.2");

    /**
     * indexOf accepts only a match lying wholly within the first 16 bytes of a token; later bytes
     * are never searched.
     */
    private static final int         OID_SEARCH_LIMIT = 16;

    /** The largest Kerberos token accepted. */
    private static final int         MAX_TOKEN      = 131072;

    private static final int         STATUS_INVALID_PARAMETER = 0xC000000D;

    private static final int         STATUS_LOGON_FAILURE     = 0xC000006D;

    private final GSSCredential      credential;

    private final SmbUserRegistry    users;

    /**
     * The public constructor binds GssKeys::sessionKey; the package-private one takes any
     * function, and complete calls it once, on the established context.
     */
    private final Function<GSSContext, byte[]> keySource;

    /**
     * Set by context() on the first accept, or up front by the package-private constructor; close
     * sets it back to null.
     */
    private GSSContext               context;

    private byte[]                   sessionKey;

    private String                   clientPrincipal;

    /**
     * Once true, accept refuses every further token, and mic and verifyMic may use the context.
     */
    private boolean                  established;

    public KerberosServerAuthenticator(final GSSCredential credential, final SmbUserRegistry users)
    {
        if (credential == null)
            throw new IllegalArgumentException("credential == null");
        if (users == null)
            throw new IllegalArgumentException("users == null");
        this.credential = credential;
        this.users = users;
        this.keySource = GssKeys::sessionKey;
    }

    /**
     * Leaves credential null, so context() only returns the supplied context until close clears
     * it.
     */
    KerberosServerAuthenticator(
                                final GSSContext context,
                                final SmbUserRegistry users,
                                final Function<GSSContext, byte[]> keySource)
    {
        if (context == null)
            throw new IllegalArgumentException("context == null");
        if (users == null)
            throw new IllegalArgumentException("users == null");
        if (keySource == null)
            throw new IllegalArgumentException("keySource == null");
        this.credential = null;
        this.context = context;
        this.users = users;
        this.keySource = keySource;
    }

    @Override
    public SmbAuthResult accept(final byte[] token)
    {
        try
        {
            if (token == null || token.length == 0)
                return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "the Kerberos security buffer is empty");
            if (token.length > MAX_TOKEN)
                return SmbAuthResult.failure(STATUS_INVALID_PARAMETER,
                                             "the Kerberos token is " + token.length + " bytes, past the "
                                                     + MAX_TOKEN + "-byte ceiling");
            // Refuses a token after establishment instead of feeding it to a finished context.
            if (established)
                return SmbAuthResult.failure(STATUS_LOGON_FAILURE,
                                             "another Kerberos token arrived after the context was established");

            // Returns the caller's array when no Windows OID is found, otherwise a patched copy,
            // so the caller's bytes never change.
            final byte[] in = relabel(token);
            final GSSContext ctx = context();
            krb("accepting a " + token.length + "-byte Kerberos token with the JDK's GSS acceptor");
            final byte[] out = ctx.acceptSecContext(in, 0, in.length);
            if (!ctx.isEstablished())
            {
                // Not established yet: the acceptor's output goes back to the
                // client for another leg.
                krb("the acceptor asks for another leg (" + (out == null ? 0 : out.length) + " bytes back)");
                return SmbAuthResult.challenge(out);
            }

            // Set before complete runs, so even a logon that complete then refuses leaves later
            // tokens refused here.
            established = true;
            return complete(out);
        }
        catch (final GSSException e)
        {
            LOG.debug("the Kerberos acceptor refused a token: {0}", e.toString());
            krb("the acceptor refused the client's ticket: " + e.getMajorString()
                        + (e.getMinorString() == null ? "" : " (" + e.getMinorString() + ")")
                        + ". Check that the keytab holds the key of the service the client asked for, with its current kvno and an enctype the ticket uses, and that the clocks agree.");
            return SmbAuthResult.failure(STATUS_LOGON_FAILURE, "the Kerberos token was not accepted: " + e.getMessage());
        }
        catch (final RuntimeException e)
        {
            LOG.debug("the Kerberos acceptor rejected a malformed token: {0}", String.valueOf(e));
            return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "malformed Kerberos token: " + e);
        }
    }

    /** The established context: name, account, key. */
    private SmbAuthResult complete(final byte[] apRep) throws GSSException
    {
        final GSSName src = context.getSrcName();
        clientPrincipal = src == null ? null : src.toString();
        if (clientPrincipal == null || clientPrincipal.isEmpty())
            return SmbAuthResult.failure(STATUS_LOGON_FAILURE, "the established Kerberos context names no initiator");

        // The checks run in order: a name, then a key, then a usable key length, then an account;
        // the first miss fails the logon.
        final byte[] key = keySource.apply(context);
        if (key == null || key.length == 0)
        {
            LOG.warn("refusing the Kerberos logon for {0}: no session key could be read from the GSS context, so nothing could sign the session. That inquiry lives in the optional jdk.security.jgss module; a runtime built without it cannot serve Kerberos SMB.", clientPrincipal);
            return SmbAuthResult.failure(STATUS_LOGON_FAILURE,
                                         "no Kerberos session key is available for " + clientPrincipal);
        }
        // Only 16- or 32-byte keys pass; a 16-byte key is reported below as a 128-bit session key,
        // since 16 × 8 = 128.
        if (key.length != 16 && key.length != 32)
        {
            // A rejected key is zeroed here because nothing will hold or wipe it later.
            Arrays.fill(key, (byte) 0);
            return SmbAuthResult.failure(STATUS_LOGON_FAILURE,
                                         "the Kerberos session key for " + clientPrincipal + " is " + key.length
                                                 + " bytes; SMB 3 can use 16 or 32");
        }

        final SmbPrincipal who = users.kerberosPrincipal(clientPrincipal);
        if (who == null)
        {
            Arrays.fill(key, (byte) 0);
            LOG.debug("refusing the Kerberos logon: no account is mapped to {0}", clientPrincipal);
            return SmbAuthResult.failure(STATUS_LOGON_FAILURE,
                                         "no account is mapped to the Kerberos principal " + clientPrincipal);
        }

        // Stored without copying; sessionKey() hands out clones, and close zeroes this array.
        sessionKey = key;
        String target = "";
        try
        {
            // The target name only decorates the trace line, so any failure to read it falls back
            // to an empty string.
            final GSSName t = context.getTargName();
            target = t == null ? "" : " for " + t;
        }
        catch (final GSSException e)
        {
            target = "";
        }
        krb("accepted " + clientPrincipal + target + " as " + who + ", " + (key.length * 8) + "-bit session key"
                    + (apRep == null || apRep.length == 0 ? "" : ", AP-REP " + apRep.length + " bytes back"));
        return SmbAuthResult.success(who, key, apRep);
    }

    private static void krb(final String message)
    {
        // Callers build the message string even when tracing is off; only the emit is skipped.
        final SmbTrace t = SmbTrace.current();
        if (t != null && t.kerberos())
            t.kerberos(message);
    }

    public byte[] mic(final byte[] message)
    {
        // Returns null rather than throwing when there is no message, before establishment, or
        // after close has cleared the context.
        if (message == null || !established || context == null)
            return null;
        try
        {
            // QOP 0 asks the mechanism for its default protection; any failure is logged and
            // turned into null.
            return context.getMIC(message, 0, message.length, new MessageProp(0, true));
        }
        catch (final GSSException | RuntimeException e)
        {
            LOG.debug("the Kerberos context could not produce a MIC: {0}", e.toString());
            return null;
        }
    }

    /** Verify a client mechListMIC against the accepted context. */
    public boolean verifyMic(final byte[] message, final byte[] mic)
    {
        // Any missing input, unestablished state or closed context counts as a failed check, as
        // does any exception thrown by verifyMIC.
        if (message == null || mic == null || !established || context == null)
            return false;
        try
        {
            context.verifyMIC(mic, 0, mic.length, message, 0, message.length, new MessageProp(0, true));
            return true;
        }
        catch (final GSSException | RuntimeException e)
        {
            LOG.debug("the Kerberos mechListMIC did not verify: {0}", e.toString());
            return false;
        }
    }

    /** A copy of the accepted Kerberos session key, or {@code null} before one is accepted. */
    public byte[] sessionKey()
    {
        return sessionKey == null ? null : sessionKey.clone();
    }

    /** The accepted principal, exactly as Kerberos names it, {@code alice@REALM}. */
    public String clientPrincipal()
    {
        return clientPrincipal;
    }

    @Override
    public void close()
    {
        if (sessionKey != null)
        {
            // The key is zeroed before the reference is dropped, so copies already returned by
            // sessionKey() are unaffected, but this array is.
            Arrays.fill(sessionKey, (byte) 0);
            sessionKey = null;
        }
        final GSSContext ctx = this.context;
        // The context is cleared before dispose, so a dispose that throws still leaves the
        // authenticator closed, and a second close does nothing more.
        context = null;
        if (ctx == null)
            return;
        try
        {
            ctx.dispose();
        }
        catch (final GSSException | RuntimeException e)
        {
            LOG.debug("disposing the Kerberos context failed: {0}", e.toString());
        }
    }

    private GSSContext context() throws GSSException
    {
        GSSContext ctx = this.context;
        if (ctx == null)
        {
            // Creates the acceptor context from the credential on first use and caches it for the
            // later legs.
            ctx = GSSManager.getInstance().createContext(credential);
            context = ctx;
        }
        return ctx;
    }

    /**
     * Exchange the Windows Kerberos OID for the standard one, for the GSS
     * call only — the bytes on the wire stay as they were.
     */
    private static byte[] relabel(final byte[] token)
    {
        final int at = indexOf(token, MS_KRB5_OID);
        if (at < 0)
            return token;
        // Patches a clone, so the wire token passed to accept keeps the Windows OID.
        final byte[] fixed = token.clone();
        System.arraycopy(KRB5_OID, 0, fixed, at, KRB5_OID.length);
        LOG.debug("relabelled an MS-KRB5 token as Kerberos v5, OID at offset {0}", at);
        return fixed;
    }

    private static int indexOf(final byte[] haystack, final byte[] needle)
    {
        // Last start offset that keeps the needle inside the window: with a 12-byte token and an
        // 11-byte needle, last = 1, so offsets 0 and 1 are tried. A token shorter than the needle
        // gives a negative last, and the result is -1.
        final int last = Math.min(haystack.length, OID_SEARCH_LIMIT) - needle.length;
        search: for (int i = 0; i <= last; i++)
        {
            for (int j = 0; j < needle.length; j++)
                if (haystack[i + j] != needle[j])
                    continue search;
            return i;
        }
        return -1;
    }

    @Override
    public String toString()
    {
        // After close, established stays true, so a closed authenticator that did log in still
        // reports established.
        final String state = established ? "established for " + clientPrincipal
                : context == null ? "not started" : "in progress";
        return "KerberosServerAuthenticator[" + state + "]";
    }

}
