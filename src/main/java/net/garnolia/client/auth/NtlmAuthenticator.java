package net.garnolia.client.auth;

import java.util.Arrays;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.auth.ntlm.NtlmAvPair;
import net.garnolia.client.auth.ntlm.NtlmChallengeMessage;
import net.garnolia.client.auth.ntlm.NtlmFlags;
import net.garnolia.client.auth.ntlm.NtlmNegotiateMessage;
import net.garnolia.client.auth.ntlm.NtlmSigning;
import net.garnolia.client.auth.ntlm.NtlmV2;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.SmbLog;

/**
 * NTLM authentication (MS-NLMP) for any credentials that are not Kerberos.
 *
 * <pre>
 *   client                                 server
 *     |  NEGOTIATE message             -->   |
 *     |  <-- CHALLENGE (the server nonce)    |
 *     |  AUTHENTICATE (NTLMv2 response) -->  |
 * </pre>
 *
 * The class only produces the security-buffer blobs; carrying them to the
 * server is left to the caller. The NTLMv2 computation itself is in {@link NtlmV2}.
 */
public final class NtlmAuthenticator implements Authenticator {

    public static final String MECHANISM = "NTLMSSP";

    private static final SmbLog LOG = SmbLog.of(NtlmAuthenticator.class);

    private final SmbConfig config;
    private final SmbCredentials credentials;

    /** Server name used in log and error messages. */
    private final String serverName;
    /**
     * Fixed at construction. It adds the anonymous bit to NEGOTIATE and keeps the MIC off for the
     * whole exchange.
     */
    private final boolean anonymous;

    /**
     * A non-null negotiate means NEGOTIATE has already been sent. The same object is passed to
     * NtlmV2.authenticate later, so it must live until AUTHENTICATE is built.
     */
    private NtlmNegotiateMessage negotiate;
    private NtlmChallengeMessage challenge;
    private byte[] sessionKey;
    private int authenticateFlags;
    /**
     * Set only after an AUTHENTICATE token has been built. close() resets it to false.
     */
    private boolean complete;
    private boolean closed;

    public NtlmAuthenticator(SmbConfig config, SmbCredentials credentials, String serverName) {
        if (config == null || credentials == null)
            throw new IllegalArgumentException("config and credentials are required");
        // Kerberos credentials are refused here. Any other type that parameters() does not handle
        // reaches its default branch and throws IllegalStateException.
        if (credentials.isKerberos())
            throw new IllegalArgumentException("NTLM cannot use " + credentials.type() + " credentials");
        this.config = config;
        this.credentials = credentials;
        // A null name becomes empty so log and error messages never show "null".
        this.serverName = serverName == null ? "" : serverName;
        this.anonymous = credentials.isAnonymous();
    }

    @Override
    public String mechanismName() {
        return MECHANISM;
    }

    /**
     * First call: produce the NEGOTIATE message. Second call: a CHALLENGE arrived,
     * produce the AUTHENTICATE. Once the exchange is complete, further calls return
     * {@code null}.
     */
    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        // This check must come before the complete check. close() clears complete and negotiate,
        // so without it a closed authenticator would start a fresh NEGOTIATE.
        if (closed)
            throw new SmbAuthException("this NTLM authenticator has already been closed");
        if (complete)
            return null;
        // The state comes only from negotiate and complete. Whatever token is passed on the first
        // call is ignored.
        if (negotiate == null) {
            negotiate = new NtlmNegotiateMessage(negotiateFlags());
            byte[] token = negotiate.encode();
            LOG.debug("NTLM NEGOTIATE to {0}: {1}", serverName, negotiate);
            return token;
        }
        return authenticate(serverToken);
    }

    private byte[] authenticate(byte[] serverToken) throws SmbException {
        if (serverToken == null || serverToken.length == 0)
            throw new SmbAuthException("the server accepted the NTLM NEGOTIATE message but sent no CHALLENGE back");

        // A negative type means the buffer holds no NTLMSSP token.
        int type = NtlmFlags.messageType(serverToken);
        // 2 = CHALLENGE message
        if (type != 2) {
            throw new SmbAuthException("expected an NTLM CHALLENGE message from " + serverName
                    + " but the security buffer holds "
                    + (type < 0 ? "no NTLMSSP token at all" : "message type " + type));
        }

        try {
            challenge = NtlmChallengeMessage.decode(serverToken);
        } catch (Smb2DecodeException e) {
            throw new SmbAuthException("the NTLM CHALLENGE from " + serverName + " could not be parsed: " + e.getMessage(), e);
        }
        LOG.debug("NTLM CHALLENGE from {0}: {1}", serverName, challenge);

        // Both checks run before the response is computed, so a refused CHALLENGE leaves complete
        // false.
        NtlmV2.Parameters params = parameters();
        // Without the timestamp AvPair (7 = MsvAvTimestamp) the MIC cannot be sent;
        // refuse instead of logging on without it.
        if (params.sendMic && NtlmAvPair.find(challenge.avPairs(), 7) == null) {
            throw new SmbAuthException("the NTLM CHALLENGE from " + serverName + " has no timestamp "
                    + "(MsvAvTimestamp), so the logon cannot carry its MIC and could be altered on the "
                    + "way unseen; refused. Only a server older than Windows Server 2008 or Samba 4 "
                    + "sends none: turn sendNtlmMic off for such a server");
        }
        // If this fails, complete stays false and negotiate is kept. The next nextToken call goes
        // straight back to authenticate with a new CHALLENGE.
        NtlmV2.Result result;
        try {
            result = NtlmV2.authenticate(negotiate, challenge, params);
        } catch (RuntimeException e) {
            throw new SmbAuthException("the NTLMv2 response for " + who() + " could not be computed: " + e, e);
        }

        // State is stored only after a successful computation. complete is set last.
        sessionKey = result.exportedSessionKey;
        authenticateFlags = result.message.flags;
        complete = true;
        LOG.debug("NTLM AUTHENTICATE for {0}: {1}", who(), result.message);
        return result.token;
    }

    // =================================================================================
    //  parameters
    // =================================================================================

    /** The flags the NEGOTIATE message asks for. */
    private int negotiateFlags() {
        // Fixed flag set; only the anonymous bit below varies with the credentials.
        int flags = 0xE2888235;
        if (anonymous)
            flags |= NtlmFlags.ANONYMOUS;   // NEGOTIATE_ANONYMOUS
        return flags;
    }

    /** Map the credentials to NtlmV2 parameters. */
    private NtlmV2.Parameters parameters() {
        NtlmV2.Parameters params;
        switch (credentials.type()) {
            case ANONYMOUS:
                params = NtlmV2.Parameters.anonymous();
                break;
            case NT_HASH:
                // NT_HASH carries the hash in place of a password; GUEST is handled like PASSWORD.
                params = new NtlmV2.Parameters(credentials.domain(), credentials.username(),
                        credentials.ntHash());
                break;
            case PASSWORD:
            case GUEST:
                params = new NtlmV2.Parameters(credentials.domain(), credentials.username(),
                        credentials.password());
                break;
            default:
                throw new IllegalStateException("unreachable credential type " + credentials.type());
        }
        // A null workstation name is sent as an empty string.
        params.workstation = config.workstationName() == null ? "" : config.workstationName();
        // A null session never sends a MIC, whatever the configuration says.
        params.sendMic = config.sendNtlmMic() && !params.anonymous;
        params.servicePrincipalName = credentials.servicePrincipalName();
        return params;
    }

    // =================================================================================
    //  results
    // =================================================================================

    /** @return {@code true} once the AUTHENTICATE message has been produced */
    @Override
    public boolean isComplete() {
        return complete;
    }

    /** A copy of the exported session key of the completed exchange. */
    @Override
    public byte[] sessionKey() {
        requireComplete();
        // Hand out a clone so callers cannot alter the stored key. close() wipes only this
        // instance's array.
        return sessionKey.clone();
    }

    /** NTLM has no longer key; the same as {@link #sessionKey()}. */
    @Override
    public byte[] fullSessionKey() {
        return sessionKey();
    }

    /** The flags of the AUTHENTICATE message. */
    public int negotiatedFlags() {
        requireComplete();
        return authenticateFlags;
    }

    /**
     * Whether a mechListMIC can be computed: the exchange is complete, not
     * anonymous, and produced a non-zero session key.
     */
    public boolean supportsMic() {
        // After close() this is false, because complete is reset and sessionKey is null. An
        // all-zero key also gives false.
        return complete && !anonymous && sessionKey != null && !isZero(sessionKey);
    }

    /**
     * The MIC for the SPNEGO {@code mechListMIC} field.
     *
     * @param mechTypes the DER mechanism list
     * @return the MIC, or {@code null} when no MIC can be computed
     */
    public byte[] mechListMic(byte[] mechTypes) {
        // Returns null instead of throwing, so the caller can simply leave the mechListMIC field
        // out.
        if (!supportsMic() || mechTypes == null)
            return null;
        return NtlmSigning.mechListMic(authenticateFlags, sessionKey, mechTypes);
    }

    /**
     * The matching check on the server's mechListMIC.
     *
     * @param mechTypes the mechanism list this client offered
     * @param mic       the MIC from the response
     * @return {@code true} only when the MIC verifies
     */
    public boolean verifyMechListMic(byte[] mechTypes, byte[] mic) {
        // Any missing precondition counts as a failed verification, never as an exception.
        if (!supportsMic() || mechTypes == null || mic == null)
            return false;
        return new NtlmSigning(authenticateFlags, sessionKey, false)
                .verify(mechTypes, 0, mechTypes.length, mic);
    }

    /** Wipe the session key and drop the exchange state. */
    @Override
    public void close() {
        // The key is zeroed in place before its reference is dropped. Copies from sessionKey() are
        // separate arrays and are not wiped.
        closed = true;
        if (sessionKey != null) {
            Arrays.fill(sessionKey, (byte) 0);
            sessionKey = null;
        }
        negotiate = null;
        challenge = null;
        complete = false;
    }

    private void requireComplete() {
        // This also throws after close(), which clears both fields.
        if (!complete || sessionKey == null)
            throw new IllegalStateException("the NTLM exchange has not produced a session key yet");
    }

    private String who() {
        String domain = credentials.domain();
        String user = credentials.username();
        // An empty user name is reported as the null session even when the credentials are not
        // anonymous.
        if (anonymous || user.isEmpty())
            return "the null session";
        return domain.isEmpty() ? user : domain + "/" + user;
    }

    private static boolean isZero(byte[] key) {
        for (byte b : key)
            if (b != 0) {
                return false;
            }
        return true;
    }

    @Override
    public String toString() {
        return "NtlmAuthenticator[" + who() + " -> " + serverName
                + (complete ? ", complete" : ", in progress") + "]";
    }
}
