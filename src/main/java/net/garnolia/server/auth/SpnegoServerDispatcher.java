package net.garnolia.server.auth;

import net.garnolia.client.auth.ntlm.NtlmFlags;
import net.garnolia.client.auth.ntlm.NtlmSigning;
import net.garnolia.client.auth.spnego.GssApiToken;
import net.garnolia.client.auth.spnego.Oids;
import net.garnolia.client.auth.spnego.SpnegoNegTokenInit;
import net.garnolia.client.auth.spnego.SpnegoNegTokenResp;
import net.garnolia.client.util.SmbLog;

/**
 * The acceptor of SESSION_SETUP tokens: SPNEGO (RFC 4178) around NTLM or Kerberos, or either
 * mechanism bare. The first token picks the mechanism; every later one goes to it.
 */
public final class SpnegoServerDispatcher implements SmbServerAuthenticator {

    private static final SmbLog LOG = SmbLog.of(SpnegoServerDispatcher.class);
    private static final int STATUS_INVALID_PARAMETER = 0xC000000D;
    private static final int STATUS_LOGON_FAILURE = 0xC000006D;

    private final NtlmServerAuthenticator ntlm;
    private final KerberosServerAuthenticator krb5;

    private SmbServerAuthenticator chosen;
    private boolean spnego;
    /** The OID named in the first answer, then null. */
    private String announce;
    /** The client's MechTypeList, which the mechListMICs cover. */
    private byte[] mechTypes;
    /** True when the picked mechanism is not the client's first choice, so NTLM's last token must bring its mechListMIC. */
    private boolean micRequired;

    /** Either mechanism may be null when it is not configured. */
    public SpnegoServerDispatcher(NtlmServerAuthenticator ntlm, KerberosServerAuthenticator krb5) {
        this.ntlm = ntlm;
        this.krb5 = krb5;
    }

    @Override
    public SmbAuthResult accept(byte[] token) {
        if (token == null || token.length == 0) {
            return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "the SESSION_SETUP security buffer is empty");
        }
        if (chosen != null) {
            return spnego ? next(token) : chosen.accept(token);
        }
        if (NtlmFlags.messageType(token) == 1) {
            return bare(ntlm, token, "NTLM");
        }
        try {
            if ((token[0] & 0xFF) == 0x60) {
                String oid = GssApiToken.unwrap(token).oid;
                if (Oids.KERBEROS.equals(oid) || Oids.MS_KERBEROS.equals(oid)) {
                    return bare(krb5, token, "Kerberos");
                }
            }
            return first(SpnegoNegTokenInit.parse(token));
        } catch (RuntimeException e) {
            LOG.debug("an unreadable first security token: {0}", String.valueOf(e));
            return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "the security token is neither SPNEGO, NTLM nor Kerberos");
        }
    }

    private SmbAuthResult bare(SmbServerAuthenticator mech, byte[] token, String name) {
        if (mech == null) {
            return SmbAuthResult.failure(STATUS_LOGON_FAILURE, name + " is not served here");
        }
        chosen = mech;
        return mech.accept(token);
    }

    /** The NegTokenInit: the first offered mechanism this server serves is the one. */
    private SmbAuthResult first(SpnegoNegTokenInit init) {
        String pick = null;
        for (String m : init.mechTypes) {
            if (krb5 != null && (m.equals(Oids.KERBEROS) || m.equals(Oids.MS_KERBEROS))
                    || ntlm != null && m.equals(Oids.NTLMSSP)) {
                pick = m;
                break;
            }
        }
        spnego = true;
        mechTypes = init.mechTypeListBytes();
        if (pick == null) {
            return reject(STATUS_LOGON_FAILURE, "the client offers " + init + ", none of which is served here");
        }
        chosen = pick.equals(Oids.NTLMSSP) ? ntlm : krb5;
        announce = pick;
        micRequired = !pick.equals(init.mechTypes.get(0));
        // The optimistic token counts only when it belongs to the client's first choice.
        if (pick.equals(init.mechTypes.get(0)) && init.mechToken != null) {
            return wrap(chosen.accept(init.mechToken), null);
        }
        SpnegoNegTokenResp resp = new SpnegoNegTokenResp();
        resp.negState = SpnegoNegTokenResp.ACCEPT_INCOMPLETE;
        resp.supportedMech = pick;
        announce = null;
        return SmbAuthResult.challenge(resp.encode());
    }

    private SmbAuthResult next(byte[] token) {
        SpnegoNegTokenResp in;
        try {
            in = SpnegoNegTokenResp.parse(token);
        } catch (RuntimeException e) {
            return reject(STATUS_INVALID_PARAMETER, "an unreadable NegTokenResp: " + e);
        }
        if (in.responseToken == null) {
            return reject(STATUS_INVALID_PARAMETER, "a NegTokenResp without a mechanism token");
        }
        return wrap(chosen.accept(in.responseToken), in.mechListMic);
    }

    /** The mechanism's verdict in a NegTokenResp, with the mechListMICs checked and made. */
    private SmbAuthResult wrap(SmbAuthResult r, byte[] clientMic) {
        SpnegoNegTokenResp resp = new SpnegoNegTokenResp();
        resp.supportedMech = announce;
        announce = null;
        if (r.isFailure()) {
            resp.negState = SpnegoNegTokenResp.REJECT;
            return SmbAuthResult.failure(r.status(), r.reason(), resp.encode());
        }
        resp.responseToken = r.token();
        if (r.isContinue()) {
            resp.negState = SpnegoNegTokenResp.ACCEPT_INCOMPLETE;
            return SmbAuthResult.challenge(resp.encode());
        }
        byte[] key = r.sessionKey();
        if (chosen == ntlm && key != null) {
            int flags = ntlm.negotiatedFlags();
            if (clientMic == null ? micRequired : !new NtlmSigning(flags, key, true).verify(mechTypes, 0, mechTypes.length, clientMic)) {
                return reject(STATUS_LOGON_FAILURE, "the client's mechListMIC does not verify");
            }
            resp.mechListMic = new NtlmSigning(flags, key, false).sign(mechTypes, 0, mechTypes.length);
        } else if (chosen == krb5 && clientMic != null) {
            if (!krb5.verifyMic(mechTypes, clientMic)) {
                return reject(STATUS_LOGON_FAILURE, "the client's mechListMIC does not verify");
            }
            resp.mechListMic = krb5.mic(mechTypes);
        }
        resp.negState = SpnegoNegTokenResp.ACCEPT_COMPLETED;
        return SmbAuthResult.success(r.principal(), key, resp.encode());
    }

    private SmbAuthResult reject(int status, String reason) {
        LOG.debug("SPNEGO: {0}", reason);
        SpnegoNegTokenResp resp = new SpnegoNegTokenResp();
        resp.negState = SpnegoNegTokenResp.REJECT;
        return SmbAuthResult.failure(status, reason, resp.encode());
    }

    @Override
    public void close() {
        if (ntlm != null) {
            ntlm.close();
        }
        if (krb5 != null) {
            krb5.close();
        }
    }
}
