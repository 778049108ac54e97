package net.garnolia.server.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnolia.client.auth.ntlm.NtlmAuthenticateMessage;
import net.garnolia.client.auth.ntlm.NtlmAvPair;
import net.garnolia.client.auth.ntlm.NtlmChallengeMessage;
import net.garnolia.client.auth.ntlm.NtlmFlags;
import net.garnolia.client.auth.ntlm.NtlmNegotiateMessage;
import net.garnolia.client.auth.ntlm.NtlmV2;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Rc4;
import net.garnolia.client.util.FileTimes;
import net.garnolia.client.util.SmbLog;

/**
 * The server half of NTLM: takes the NEGOTIATE and the AUTHENTICATE,
 * produces the CHALLENGE, and decides.
 *
 * <p>The password never arrives from the client. The {@link SmbUserRegistry}
 * hands over the NT hash for the single account in question, the NTLMv2
 * proof is checked, and the hash is wiped.</p>
 *
 * <p>The NEGOTIATE carries the client's requested flags, the CHALLENGE
 * answers with the server's flags and target info, and the AUTHENTICATE
 * returns the NTLMv2 response, an encrypted random session key when key
 * exchange is on, and optionally a MIC over all three messages.</p>
 *
 * <p>The session key the AUTHENTICATE agreed is what the connection signs
 * with.</p>
 */
public final class NtlmServerAuthenticator implements SmbServerAuthenticator
{

    private static final SmbLog LOG = SmbLog.of(NtlmServerAuthenticator.class);

    /** The largest security buffer accepted from a client. */
    public static final int  MAX_TOKEN_SIZE = 65536;

    /** The NT proof string prepended to an NTLMv2 response blob. */
    private static final int  NT_PROOF_SIZE = 16;

    /** The shortest blob whose target info is examined. */
    private static final int  MIN_BLOB_SIZE = 32;

    /** The {@code TargetInfo} offset inside an NTLMv2 response blob. */
    private static final int  BLOB_TARGET_INFO_OFFSET = 28;

    /**
     * The exchange moves NEGOTIATE, then AUTHENTICATE, then DONE. Any failure moves it to FAILED,
     * and no later token leaves that state.
     */
    private static final int STATE_NEGOTIATE    = 0;

    private static final int STATE_AUTHENTICATE = 1;

    private static final int STATE_DONE         = 2;

    private static final int STATE_FAILED       = 3;

    private static final int STATUS_INVALID_PARAMETER = 0xC000000D;

    private static final int STATUS_LOGON_FAILURE     = 0xC000006D;

    private final SmbUserRegistry users;

    /**
     * Advertised in TargetInfo until names() replaces them. names() never sets one to null or
     * empty.
     */
    private String               netbiosDomain   = "WORKGROUP";

    private String               netbiosComputer = "SMB3";

    private String               dnsDomain       = "workgroup";

    private String               dnsComputer     = "smb3";

    private String               targetName;

    /**
     * When set, each NEGOTIATE takes a fresh clone of it as serverChallenge.
     */
    private byte[]               fixedChallenge;

    private int                  state           = STATE_NEGOTIATE;

    /** The NEGOTIATE as the client sent it — the MIC's first piece. */
    private byte[]               negotiateRaw;

    /** The CHALLENGE as the server sent it — the MIC's second piece. */
    private byte[]               challengeRaw;

    private byte[]               serverChallenge;

    /** The flags of the client's AUTHENTICATE message. */
    private int                  authenticateFlags;

    private byte[]               sessionKey;

    private SmbPrincipal         principal;

    /**
     * Set only when a logon completes through verifiedLogon, so anonymous and guest logons leave
     * it false.
     */
    private boolean              authenticateHadMic;

    public NtlmServerAuthenticator(final SmbUserRegistry users)
    {
        if (users == null)
            throw new IllegalArgumentException("a user registry is required");
        this.users = users;
    }

    public NtlmServerAuthenticator(
                                   final SmbUserRegistry users,
                                   final String netbiosDomain,
                                   final String netbiosComputer,
                                   final String dnsDomain,
                                   final String dnsComputer)
    {
        this(users);
        names(netbiosDomain, netbiosComputer, dnsDomain, dnsComputer);
    }

    /**
     * The names the CHALLENGE's {@code TargetInfo} advertises; a null or
     * empty one keeps the current name.
     */
    public NtlmServerAuthenticator names(
                                         final String netbiosDomain,
                                         final String netbiosComputer,
                                         final String dnsDomain,
                                         final String dnsComputer)
    {
        if (netbiosDomain != null && !netbiosDomain.isEmpty())
            this.netbiosDomain = netbiosDomain;
        if (netbiosComputer != null && !netbiosComputer.isEmpty())
            this.netbiosComputer = netbiosComputer;
        if (dnsDomain != null && !dnsDomain.isEmpty())
            this.dnsDomain = dnsDomain;
        if (dnsComputer != null && !dnsComputer.isEmpty())
            this.dnsComputer = dnsComputer;
        return this;
    }

    /**
     * The CHALLENGE's {@code TargetName}; the NetBIOS domain name is sent
     * when none is set.
     */
    public NtlmServerAuthenticator targetName(final String name)
    {
        this.targetName = name;
        return this;
    }

    /**
     * Pin the 8-byte {@code ServerChallenge} instead of drawing a random
     * one. Tests use this to walk a fixed exchange through a verifier; a
     * server never should, because a static challenge makes a captured
     * response replayable.
     */
    public NtlmServerAuthenticator fixedServerChallenge(final byte[] challenge)
    {
        // A null argument clears the pin, and later exchanges draw random challenges again.
        if (challenge != null && challenge.length != 8)
            throw new IllegalArgumentException("the server challenge is 8 bytes, not " + challenge.length);
        this.fixedChallenge = challenge == null ? null : challenge.clone();
        return this;
    }

    @Override
    public SmbAuthResult accept(final byte[] token)
    {
        try
        {
            switch (state)
            {
                case STATE_NEGOTIATE:
                    return acceptNegotiate(token);
                case STATE_AUTHENTICATE:
                    return acceptAuthenticate(token);
                case STATE_DONE:
                    return fail(STATUS_INVALID_PARAMETER,
                                "a further security buffer arrived after authentication completed");
                default:
                    return fail(STATUS_LOGON_FAILURE, "this authentication has already failed and cannot be resumed");
            }
        }
        catch (final RuntimeException e)
        {
            // A malformed token from the wire is refused, not thrown.
            LOG.debug("NTLM acceptor rejected a malformed token: {0}", String.valueOf(e));
            // Through fail(), a malformed token also moves the state to FAILED, ending the
            // exchange.
            return fail(STATUS_INVALID_PARAMETER, "malformed security token: " + e);
        }
    }

    /*
     * ------------------------------------------------------------------
     * NEGOTIATE -> CHALLENGE
     * ------------------------------------------------------------------
     */

    private SmbAuthResult acceptNegotiate(final byte[] token)
    {
        final SmbAuthResult bad = checkSize(token);
        if (bad != null)
            return bad;
        // messageType is negative when the token is not NTLMSSP at all, and the failure text
        // reports that case separately.
        int type = NtlmFlags.messageType(token);
        if (type != 1)
            return fail(STATUS_INVALID_PARAMETER,
                        "expected an NTLM NEGOTIATE message but found "
                                + (type < 0 ? "no NTLMSSP token" : "message type " + type));

        final NtlmNegotiateMessage negotiate = NtlmNegotiateMessage.decode(token);
        LOG.debug("NTLM NEGOTIATE: {0}", negotiate);

        // Only clients offering Unicode (0x1) and extended session security
        // (0x80000) are served.
        if ((negotiate.flags & NtlmFlags.UNICODE) == 0)
            return fail(STATUS_LOGON_FAILURE,
                        "the client offered no Unicode support: " + NtlmFlags.describe(negotiate.flags));
        if ((negotiate.flags & NtlmFlags.EXTENDED_SESSIONSECURITY) == 0)
            return fail(STATUS_LOGON_FAILURE,
                        "the client did not offer NTLM extended session security: "
                                + NtlmFlags.describe(negotiate.flags));

        // Kept byte for byte because the AUTHENTICATE's MIC covers exactly these bytes. A
        // re-encoded NEGOTIATE would not verify.
        this.negotiateRaw = negotiate.raw;
        // Eight random bytes per exchange unless pinned. The pinned array is cloned again, so
        // later changes to it cannot reach this exchange.
        this.serverChallenge = fixedChallenge != null ? fixedChallenge.clone() : Crypto.random(8);
        NtlmChallengeMessage challenge = new NtlmChallengeMessage();
        challenge.flags = challengeFlags(negotiate.flags);
        challenge.serverChallenge = serverChallenge;
        challenge.targetName = targetName != null ? targetName : netbiosDomain;
        challenge.targetInfo = targetInfo();
        challenge.version = NtlmFlags.defaultVersion();
        // Encoded once. The same bytes go to the client and later into the MIC check.
        this.challengeRaw = challenge.encode();

        LOG.debug("NTLM CHALLENGE: {0}", challenge);
        // Only a NEGOTIATE that passed every check advances the state.
        state = STATE_AUTHENTICATE;
        return SmbAuthResult.challenge(challengeRaw);
    }

    /**
     * The flags the CHALLENGE sends back: the server's own, plus whichever
     * of the 56-bit, key exchange, 128-bit, anonymous, seal, sign and
     * request-target flags the client asked for.
     */
    private int challengeFlags(int clientFlags)
    {
        // UNICODE | NTLM | ALWAYS_SIGN | TARGET_TYPE_DOMAIN
        // | EXTENDED_SESSIONSECURITY | TARGET_INFO | VERSION
        int agreed = 0x02898201;
        // The mask keeps the client's 56-bit, key exchange, 128-bit, anonymous, seal, sign and
        // request-target bits. For example, client flags 0xe2088297 keep 0xe0000014, giving
        // 0xe2898215.
        agreed |= clientFlags & 0xe0000834;
        return agreed;
    }

    private byte[] targetInfo()
    {
        List<NtlmAvPair> pairs = new ArrayList<>(5);
        pairs.add(NtlmAvPair.ofString(2, netbiosDomain));   // MsvAvNbDomainName
        pairs.add(NtlmAvPair.ofString(1, netbiosComputer)); // MsvAvNbComputerName
        pairs.add(NtlmAvPair.ofString(4, dnsDomain));       // MsvAvDnsDomainName
        pairs.add(NtlmAvPair.ofString(3, dnsComputer));     // MsvAvDnsComputerName
        // The client echoes this timestamp in its NTLMv2 blob; a blob
        // without one is refused.
        pairs.add(NtlmAvPair.ofTimestamp(FileTimes.now()));
        return NtlmAvPair.encode(pairs);
    }

    /*
     * ------------------------------------------------------------------
     * AUTHENTICATE -> verdict
     * ------------------------------------------------------------------
     */

    private SmbAuthResult acceptAuthenticate(final byte[] token)
    {
        SmbAuthResult bad = checkSize(token);
        if (bad != null)
            return bad;
        int type = NtlmFlags.messageType(token);
        if (type != 3)
            return fail(STATUS_INVALID_PARAMETER,
                        "expected an NTLM AUTHENTICATE message but found "
                                + (type < 0 ? "no NTLMSSP token" : "message type " + type));

        final NtlmAuthenticateMessage auth = NtlmAuthenticateMessage.decode(token);
        // Recorded before any check, so negotiatedFlags() reports the client's flags even for a
        // refused logon.
        this.authenticateFlags = auth.flags;
        LOG.debug("NTLM AUTHENTICATE: {0}", auth);

        // A null session sets the anonymous flag, or leaves both the user
        // name and the NT response empty.
        if (isAnonymous(auth))
            return anonymousLogon();

        if (auth.userName == null || auth.userName.isEmpty())
            return fail(STATUS_LOGON_FAILURE, "the AUTHENTICATE message asserts no user name and is not an anonymous logon");

        // The lookup uses the domain and user names exactly as the client sent them.
        final byte[] ntHash = users.ntHash(auth.domainName, auth.userName);
        if (ntHash == null)
            // No account: guest is the soft landing, if the registry allows
            // it.
            return guestLogon(auth);
        if (ntHash.length != 16)
        {
            // The registry came back wrong, but a wrong hash verifies false
            // exactly like a wrong password — which would hide a
            // misconfiguration. Say so, instead of counting it as a failed
            // guess.
            Arrays.fill(ntHash, (byte) 0);
            return fail(STATUS_LOGON_FAILURE,
                        "the user registry returned a " + ntHash.length + "-byte NT hash for " + auth.domainName + "/"
                                + auth.userName + "; an NT hash is 16 bytes");
        }

        // The NT hash is zeroed on every way out of verifiedLogon, exceptions included.
        try
        {
            return verifiedLogon(auth, ntHash);
        }
        finally
        {
            Arrays.fill(ntHash, (byte) 0);
        }
    }

    /** Whether a logon is anonymous. */
    private static boolean isAnonymous(final NtlmAuthenticateMessage auth)
    {
        // NTLMSSP_NEGOTIATE_ANONYMOUS (0x800) alone makes the logon anonymous, whatever user name
        // or response comes with it.
        if ((auth.flags & NtlmFlags.ANONYMOUS) != 0)
            return true;
        boolean noUser = auth.userName == null || auth.userName.isEmpty();
        boolean noResponse = auth.ntChallengeResponse == null || auth.ntChallengeResponse.length == 0;
        return noUser && noResponse;
    }

    private SmbAuthResult anonymousLogon()
    {
        if (!users.allowAnonymous())
            return fail(STATUS_LOGON_FAILURE, "an anonymous logon was attempted but the registry does not allow one");
        // Anonymous and guest logons both complete without a session key.
        this.principal = SmbPrincipal.anonymous();
        this.sessionKey = null;
        state = STATE_DONE;
        LOG.info("SMB anonymous (null) session established");
        return SmbAuthResult.success(principal, null, null);
    }

    private SmbAuthResult guestLogon(final NtlmAuthenticateMessage auth)
    {
        if (!users.allowGuest())
            return fail(STATUS_LOGON_FAILURE,
                        "no account named " + auth.domainName + "/" + auth.userName
                                + " and guest logons are not allowed");
        this.principal = SmbPrincipal.guest(auth.domainName, auth.userName);
        // A guest has no key of its own to sign with, so the session it
        // opens cannot be protected.
        this.sessionKey = null;
        state = STATE_DONE;
        LOG.info("SMB guest session for unknown account {0}; it cannot be signed or encrypted",
                 principal.qualifiedName());
        return SmbAuthResult.success(principal, null, null);
    }

    private SmbAuthResult verifiedLogon(final NtlmAuthenticateMessage auth, final byte[] ntHash)
    {
        byte[] nt = auth.ntChallengeResponse == null ? new byte[0] : auth.ntChallengeResponse;
        // NTLMv2 needs the 16-byte NT proof plus at least a 32-byte blob, so any response under 48
        // bytes is refused. 24 bytes is the NTLMv1 response length and gets its own message.
        if (nt.length < NT_PROOF_SIZE + MIN_BLOB_SIZE)
        {
            String what = nt.length == 24
                    ? "an NTLMv1 response, which this server does not accept"
                    : "a " + nt.length + "-byte NT response, too short to be NTLMv2";
            return fail(STATUS_LOGON_FAILURE, "the client sent " + what);
        }

        // Derived from the domain, user and NT hash. The finally below zeroes it.
        byte[] responseKey = NtlmV2.responseKey(auth.domainName, auth.userName, ntHash);
        byte[] sessionBaseKey = null;
        byte[] exportedKey = null;
        try
        {
            // The blob is everything after the NT proof. The proof is recomputed over it together
            // with the server challenge.
            byte[] blob = Arrays.copyOfRange(nt, NT_PROOF_SIZE, nt.length);
            byte[] expected = NtlmV2.ntProofStr(responseKey, serverChallenge, blob);
            // Only the first 16 bytes of the response are compared, in constant time.
            if (!Crypto.constantTimeEquals(expected, 0, nt, 0, NT_PROOF_SIZE))
                return fail(STATUS_LOGON_FAILURE,
                            "the NTLMv2 response for " + auth.domainName + "/" + auth.userName + " does not verify");

            // The blob's MsvAvFlags announce a MIC that the message does not
            // carry: it was stripped in transit.
            SmbAuthResult stripped = checkMicWasNotStripped(auth, blob);
            if (stripped != null)
                return stripped;

            // The CHALLENGE carried a timestamp, so the blob must echo one.
            SmbAuthResult timeless = checkTimestampWasKept(blob);
            if (timeless != null)
                return timeless;

            // SessionBaseKey is the HMAC-MD5 of the 16-byte NT proof under the response key.
            sessionBaseKey = Crypto.hmacMd5(responseKey, new byte[][] { Arrays.copyOf(nt, NT_PROOF_SIZE) });
            // NTLMSSP_NEGOTIATE_KEY_EXCH
            if ((auth.flags & NtlmFlags.KEY_EXCH) != 0)
            {
                byte[] wrapped = auth.encryptedRandomSessionKey;
                if (wrapped == null || wrapped.length != 16)
                    return fail(STATUS_LOGON_FAILURE,
                                "the client set NTLMSSP_NEGOTIATE_KEY_EXCH but sent a "
                                        + (wrapped == null ? 0 : wrapped.length) + "-byte EncryptedRandomSessionKey");
                // Under key exchange, RC4 with the base key unwraps the client's random session
                // key, which becomes the exported key.
                exportedKey = Rc4.crypt(sessionBaseKey, wrapped);
            }
            else
                exportedKey = sessionBaseKey.clone();

            // The MIC covers all three messages with this flag word, so a
            // client that downgrades a flag has already changed the bytes it
            // has to prove.
            if (auth.hasMic() && !auth.verifyMic(exportedKey, negotiateRaw, challengeRaw))
                return fail(STATUS_LOGON_FAILURE,
                            "the AUTHENTICATE message's MIC does not verify; the exchange was tampered with in transit");

            // The registry is asked for the account only after the proof, the MsvAvFlags, the
            // timestamp and any MIC have all checked out.
            SmbPrincipal who = users.principal(auth.domainName, auth.userName);
            if (who == null)
                return fail(STATUS_LOGON_FAILURE,
                            "the password for " + auth.domainName + "/" + auth.userName
                                    + " verified, but the registry names no account for it");

            this.principal = who;
            // The key the connection signs and encrypts with.
            this.sessionKey = exportedKey.clone();
            this.authenticateHadMic = auth.hasMic();
            state = STATE_DONE;
            return SmbAuthResult.success(who, sessionKey, null);
        }
        finally
        {
            // Every intermediate key is zeroed on each exit, success included. Only the clone in
            // sessionKey survives.
            Arrays.fill(responseKey, (byte) 0);
            if (sessionBaseKey != null)
                Arrays.fill(sessionBaseKey, (byte) 0);
            if (exportedKey != null)
                Arrays.fill(exportedKey, (byte) 0);
        }
    }

    /**
     * Refuse an AUTHENTICATE that carries no MIC although the blob's
     * {@code MsvAvFlags} announce one: the MIC was stripped in transit.
     */
    private SmbAuthResult checkMicWasNotStripped(final NtlmAuthenticateMessage auth, final byte[] blob)
    {
        if (auth.hasMic())
            return null;

        // Shorter blobs are not examined here. verifiedLogon never passes one, having refused
        // responses under 48 bytes.
        if (blob.length < MIN_BLOB_SIZE)
            return null;
        // TargetInfo starts 28 bytes into the blob, after the header, reserved bytes, 8-byte
        // timestamp and 8-byte client challenge. The last 4 bytes are excluded. A 32-byte blob
        // leaves an empty slice.
        byte[] info = Arrays.copyOfRange(blob, BLOB_TARGET_INFO_OFFSET, blob.length - 4);
        // MsvAvFlags, whose 0x2 bit announces a MIC
        NtlmAvPair flags = NtlmAvPair.find(NtlmAvPair.decode(info), 6);
        if (flags != null && (flags.asInt() & 2) != 0)
            return fail(STATUS_LOGON_FAILURE,
                        "the client announced a MIC in its MsvAvFlags but the AUTHENTICATE message carries none; "
                                + "the MIC was stripped in transit");
        return null;
    }

    /**
     * Refuse a blob without {@code MsvAvTimestamp}: the CHALLENGE delivered
     * one (see {@link #targetInfo()}), so the response must echo it.
     */
    private SmbAuthResult checkTimestampWasKept(final byte[] blob)
    {
        // No length guard here: verifiedLogon passes only blobs of at least 32 bytes, so start 28
        // never passes end blob.length - 4.
        byte[] info = Arrays.copyOfRange(blob, BLOB_TARGET_INFO_OFFSET, blob.length - 4);
        // MsvAvTimestamp
        if (NtlmAvPair.find(NtlmAvPair.decode(info), 7) != null)
            return null;
        return fail(STATUS_LOGON_FAILURE,
                    "the NTLMv2 response carries no MsvAvTimestamp although the CHALLENGE did;"
                            + " the CHALLENGE was changed in transit");
    }

    /*
     * ------------------------------------------------------------------
     * Failure
     * ------------------------------------------------------------------
     */

    private SmbAuthResult checkSize(final byte[] token)
    {
        if (token == null || token.length == 0)
            return fail(STATUS_INVALID_PARAMETER, "the SESSION_SETUP security buffer is empty");
        // The limit is 65536 bytes, applied to NEGOTIATE and AUTHENTICATE alike.
        if (token.length > MAX_TOKEN_SIZE)
            return fail(STATUS_INVALID_PARAMETER,
                        "the SESSION_SETUP security buffer is " + token.length + " bytes; the ceiling is "
                                + MAX_TOKEN_SIZE);
        return null;
    }

    private SmbAuthResult fail(int status, String reason)
    {
        return fail(status, reason, null);
    }

    private SmbAuthResult fail(int status, String reason, byte[] token)
    {
        // Every failure is terminal. A later accept() answers LOGON_FAILURE without parsing the
        // token.
        state = STATE_FAILED;
        LOG.debug("NTLM acceptor: {0}", reason);
        return token == null ? SmbAuthResult.failure(status, reason) : SmbAuthResult.failure(status, reason, token);
    }

    /*
     * ------------------------------------------------------------------
     * Results
     * ------------------------------------------------------------------
     */

    public boolean isComplete()
    {
        return state == STATE_DONE;
    }

    public boolean isFailed()
    {
        return state == STATE_FAILED;
    }

    /** The logged-on identity, once the exchange has completed. */
    public SmbPrincipal principal()
    {
        return principal;
    }

    /**
     * A copy of the session's signing and encryption key, once
     * authentication has completed; {@code null} for a guest or anonymous
     * session.
     */
    public byte[] sessionKey()
    {
        return sessionKey == null ? null : sessionKey.clone();
    }

    /** Whether the AUTHENTICATE of a completed logon carried a MIC, which then verified. */
    public boolean authenticateCarriedMic()
    {
        return authenticateHadMic;
    }

    /** The flags of the client's AUTHENTICATE message. */
    public int negotiatedFlags()
    {
        return authenticateFlags;
    }

    /** The challenge the client proved it could answer, once issued. */
    public byte[] serverChallenge()
    {
        return serverChallenge == null ? null : serverChallenge.clone();
    }

    @Override
    public void close()
    {
        if (sessionKey != null)
        {
            Arrays.fill(sessionKey, (byte) 0);
            sessionKey = null;
        }
        // These are only needed for the MIC check. Dropping them after close() is possible because
        // no further token is accepted.
        negotiateRaw = null;
        challengeRaw = null;
        serverChallenge = null;
        // An unfinished exchange is marked failed so it cannot be resumed. A completed one still
        // reports isComplete() and its principal.
        if (state != STATE_DONE)
            state = STATE_FAILED;
    }

    @Override
    public String toString()
    {
        String phase;
        switch (state)
        {
            case STATE_NEGOTIATE:
                phase = "awaiting NEGOTIATE";
                break;
            case STATE_AUTHENTICATE:
                phase = "awaiting AUTHENTICATE";
                break;
            case STATE_DONE:
                // Every path into STATE_DONE sets principal first, so it is not null here.
                phase = "complete as " + principal.qualifiedName();
                break;
            default:
                phase = "failed";
                break;
        }
        return "NtlmServerAuthenticator[" + phase + "]";
    }

}
