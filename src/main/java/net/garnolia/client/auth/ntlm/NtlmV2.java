/*
 * Computes the NTLMv2 responses and session key from the credentials, the sent NEGOTIATE and the
 * received CHALLENGE, then builds the AUTHENTICATE token. Parameters holds the NT hash or derives
 * it from a password. authenticate combines the two messages' flags, builds the blob from the
 * server's AV pairs, derives ResponseKeyNT and NTProofStr, and adds a MIC when one is asked for
 * and possible. Result returns the message, its token and the exported session key.
 */
package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Md4;
import net.garnolia.client.crypto.Rc4;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.FileTimes;

/** The NTLMv2 computation (MS-NLMP 3.3.2) and the AUTHENTICATE message built from it. */
public final class NtlmV2 {

    private NtlmV2() {
    }

    /** Who logs on, and how the AUTHENTICATE is to look. */
    public static final class Parameters {
        public final String domain;
        public final String user;
        final byte[] ntHash;
        public final boolean anonymous;
        public String workstation = "";
        /** Send a MIC, and announce it in MsvAvFlags. */
        public boolean sendMic;
        /** Sent as MsvAvTargetName when set. */
        public String servicePrincipalName;

        public Parameters(String domain, String user, byte[] ntHash) {
            this(domain, user, ntHash.clone(), false);
        }

        public Parameters(String domain, String user, char[] password) {
            // A null password counts as empty; the NT hash is the MD4 of the password in UTF-16LE.
            this(domain, user, Md4.hash(new String(password == null ? new char[0] : password)
                .getBytes(StandardCharsets.UTF_16LE)), false);
        }

        private Parameters(String domain, String user, byte[] ntHash, boolean anonymous) {
            this.domain = domain == null ? "" : domain;
            this.user = user == null ? "" : user;
            this.ntHash = ntHash;
            this.anonymous = anonymous;
        }

        /** The null session: no user, no responses. */
        public static Parameters anonymous() {
            return new Parameters("", "", new byte[16], true);
        }
    }

    /** The AUTHENTICATE message and the session key it agrees. */
    public static final class Result {
        public final NtlmAuthenticateMessage message;
        public final byte[] token;
        public final byte[] exportedSessionKey;

        Result(NtlmAuthenticateMessage message, byte[] token, byte[] exportedSessionKey) {
            this.message = message;
            this.token = token;
            this.exportedSessionKey = exportedSessionKey;
        }
    }

    /** ResponseKeyNT = HMAC-MD5(NT hash, UNICODE(UPPER(user) + domain)). */
    public static byte[] responseKey(String domain, String user, byte[] ntHash) {
        // Only the user is upper-cased, using the root locale; for user "user" and domain "Lab"
        // the hashed text is "USERLab" in UTF-16LE.
        String who = (user == null ? "" : user.toUpperCase(Locale.ROOT)) + (domain == null ? "" : domain);
        return Crypto.hmacMd5(ntHash, who.getBytes(StandardCharsets.UTF_16LE));
    }

    /** NTProofStr = HMAC-MD5(ResponseKeyNT, ServerChallenge || blob). */
    public static byte[] ntProofStr(byte[] responseKey, byte[] serverChallenge, byte[] blob) {
        return Crypto.hmacMd5(responseKey, serverChallenge, blob);
    }

    /** Answers {@code challenge}, which came back for {@code negotiate}. */
    public static Result authenticate(NtlmNegotiateMessage negotiate, NtlmChallengeMessage challenge, Parameters p) {
        NtlmAuthenticateMessage m = new NtlmAuthenticateMessage();
        // Only flags both sides offered are kept, plus ANONYMOUS for the null session.
        m.flags = (negotiate.flags & challenge.flags) | (p.anonymous ? NtlmFlags.ANONYMOUS : 0);
        m.version = NtlmFlags.defaultVersion();
        m.workstation = p.workstation == null ? "" : p.workstation;
        byte[] baseKey;
        boolean mic = false;
        if (p.anonymous) {
            m.lmChallengeResponse = new byte[1];
            baseKey = new byte[16];
        } else {
            List<NtlmAvPair> pairs = new ArrayList<>(challenge.avPairs());
            NtlmAvPair stamp = NtlmAvPair.find(pairs, NtlmAvPair.TIMESTAMP);
            // A MIC is sent only when one is asked for and the server's TargetInfo carries a
            // timestamp.
            mic = p.sendMic && stamp != null;
            if (mic) {
                NtlmAvPair had = NtlmAvPair.find(pairs, NtlmAvPair.FLAGS);
                // Any existing MsvAvFlags pair is replaced by one with bit 2 set, keeping its
                // other bits; removing null does nothing when there was no such pair.
                pairs.remove(had);
                pairs.add(NtlmAvPair.ofInt(NtlmAvPair.FLAGS, (had == null ? 0 : had.asInt()) | 2));
            }
            if (p.servicePrincipalName != null && !p.servicePrincipalName.isEmpty()
                    && NtlmAvPair.find(pairs, NtlmAvPair.TARGET_NAME) == null) {
                pairs.add(NtlmAvPair.ofString(NtlmAvPair.TARGET_NAME, p.servicePrincipalName));
            }
            // The server's 8-byte timestamp is echoed back when present; otherwise the current
            // time is used.
            long time = stamp != null && stamp.value.length == 8 ? new Buf(stamp.value).readLong() : FileTimes.now();
            byte[] clientChallenge = Crypto.random(8);
            // The blob is two bytes of 1, six zero bytes, the 8-byte time, the 8-byte client
            // challenge, four zero bytes, the AV pairs with their terminator, then four zero
            // bytes; 40 bytes of pairs give a 72-byte blob.
            byte[] blob = new Buf(64).writeByte(1).writeByte(1).writeZero(6).writeLong(time)
                .writeBytes(clientChallenge).writeInt(0).writeBytes(NtlmAvPair.encode(pairs)).writeInt(0).toBytes();
            byte[] key = responseKey(p.domain, p.user, p.ntHash);
            byte[] proof = ntProofStr(key, challenge.serverChallenge, blob);
            m.ntChallengeResponse = new Buf(16 + blob.length).writeBytes(proof).writeBytes(blob).toBytes();
            // With a timestamp the LMv2 response is left as 24 zero bytes (MS-NLMP 3.3.2).
            m.lmChallengeResponse = stamp != null ? new byte[24] : new Buf(24)
                .writeBytes(Crypto.hmacMd5(key, challenge.serverChallenge, clientChallenge))
                .writeBytes(clientChallenge).toBytes();
            m.domainName = p.domain;
            m.userName = p.user;
            // This is the SessionBaseKey, derived from the same proof that is sent to the server.
            baseKey = Crypto.hmacMd5(key, proof);
        }
        byte[] exported = baseKey;
        // With KEY_EXCH, a fresh random key becomes the exported key and is sent RC4-encrypted
        // under the base key; otherwise the base key itself is exported.
        if ((m.flags & NtlmFlags.KEY_EXCH) != 0) {
            exported = Crypto.random(16);
            m.encryptedRandomSessionKey = Rc4.crypt(baseKey, exported);
        }
        byte[] token = m.encode();
        // The first encode carries a zero MIC. The MIC is then hashed over NEGOTIATE, CHALLENGE
        // and that token, and the message is encoded again with the MIC, leaving all other bytes
        // the same. negotiate.raw must already be set by encoding or decoding the NEGOTIATE.
        if (mic) {
            byte[] challengeRaw = challenge.raw != null ? challenge.raw : challenge.encode();
            m.mic = NtlmAuthenticateMessage.computeMic(exported, negotiate.raw, challengeRaw, token);
            token = m.encode();
        }
        m.raw = token;
        return new Result(m, token.clone(), exported);
    }
}
