/*
 * Wraps an NTLM exchange in SPNEGO tokens and passes the session keys straight through from the
 * NTLM side. The first nextToken call sends a NegTokenInit with NTLM's first token inside. Each
 * later call parses the server's NegTokenResp, feeds its responseToken to NTLM, and answers with
 * NTLM's next token plus a mechListMIC over the offered mechanism list. Once NTLM is complete, the
 * next server answer is only checked, and nothing more is sent.
 */
package net.garnolia.client.auth;

import java.util.List;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbException;
import net.garnolia.client.auth.spnego.SpnegoNegTokenInit;
import net.garnolia.client.auth.spnego.SpnegoNegTokenResp;

/**
 * NTLM inside SPNEGO (RFC 4178): the NEGOTIATE goes out optimistically in a NegTokenInit, the
 * rest in NegTokenResps, and the mechListMICs of both sides are made and checked.
 */
public final class SpnegoAuthenticator implements Authenticator {

    private final NtlmAuthenticator ntlm;
    private final SpnegoNegTokenInit offer;
    /**
     * Set by the first nextToken call, which alone sends the NegTokenInit.
     */
    private boolean started;
    private boolean accepted;

    public SpnegoAuthenticator(SmbConfig config, NtlmAuthenticator ntlm, List<String> mechTypes) {
        this.ntlm = ntlm;
        this.offer = new SpnegoNegTokenInit(mechTypes);
    }

    @Override
    public String mechanismName() {
        return "SPNEGO(" + ntlm.mechanismName() + ")";
    }

    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        if (!started) {
            started = true;
            offer.mechToken = ntlm.nextToken(null);
            return offer.toGssToken();
        }
        // An empty or absent answer after the start leaves nothing to reply to.
        if (serverToken == null || serverToken.length == 0) {
            return null;
        }
        SpnegoNegTokenResp in;
        try {
            in = SpnegoNegTokenResp.parse(serverToken);
        } catch (RuntimeException e) {
            throw new SmbAuthException("the server's SPNEGO answer could not be read: " + e, e);
        }
        if (in.isRejected()) {
            throw new SmbAuthException("the server rejected the " + ntlm.mechanismName() + " logon");
        }
        // These are the same DER mechanism list bytes the NegTokenInit carried, so both sides'
        // MICs cover exactly what was offered.
        byte[] mechTypes = offer.mechTypeListBytes();
        if (ntlm.isComplete()) {
            // The final answer: its mechListMIC, when there is one, must verify.
            if (in.mechListMic != null && ntlm.supportsMic() && !ntlm.verifyMechListMic(mechTypes, in.mechListMic)) {
                throw new SmbAuthException("the server's SPNEGO mechListMIC does not verify: "
                    + "the mechanism negotiation may have been tampered with");
            }
            // A negative negState also counts as accepted; the flag is only shown by toString.
            accepted = in.isAccepted() || in.negState < 0;
            return null;
        }
        byte[] token = ntlm.nextToken(in.responseToken);
        SpnegoNegTokenResp out = new SpnegoNegTokenResp();
        out.responseToken = token;
        // The client's MIC is made only after ntlm.nextToken has answered the challenge, and it
        // goes out in the same token as that answer.
        out.mechListMic = ntlm.mechListMic(mechTypes);
        return out.encode();
    }

    @Override
    public boolean isComplete() {
        return ntlm.isComplete();
    }

    @Override
    public byte[] sessionKey() {
        return ntlm.sessionKey();
    }

    @Override
    public byte[] fullSessionKey() {
        return ntlm.fullSessionKey();
    }

    @Override
    public void close() {
        ntlm.close();
    }

    @Override
    public String toString() {
        return "SpnegoAuthenticator[" + ntlm + (accepted ? ", accepted" : "") + "]";
    }
}
