package net.garnolia.client.krb5;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import net.garnolia.client.auth.spnego.GssApiToken;
import net.garnolia.client.debug.SmbTrace;

/**
 * The initiator side of a Kerberos GSS-API context:
 * <ul>
 *   <li>the AP-REQ rides inside a GSS token, with the token id 0x01 0x00 before it;</li>
 *   <li>the context uses RFC 4121 MIC tokens for the {@code mechListMIC}.</li>
 * </ul>
 */
public final class Krb5Gss {

    /** GSS-API context flags (RFC 4121 section 4.1). */
    static final int GSS_MUTUAL = 0x02;
    static final int GSS_REPLAY = 0x04;
    static final int GSS_SEQUENCE = 0x08;
    static final int GSS_INTEG = 0x20;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Krb5Client.Creds svc;
    private final SmbTrace trace;
    private final Krb5Messages.Key subkey;
    private final long seq;
    private long ctime;
    private int cusec;
    private Krb5Messages.Key acceptorSubkey; // from the server's AP-REP, absent if the server added no subkey
    private boolean established;

    public Krb5Gss(Krb5Client.Creds svc, SmbTrace trace) throws Krb5Exception {
        this.svc = svc;
        this.trace = trace;
        Krb5Crypto.EType e = Krb5Client.etype(svc.key.etype);
        subkey = new Krb5Messages.Key(svc.key.etype, e.randomKey());
        seq = RANDOM.nextInt() & 0x7FFFFFFFL; // a sequence number below 2^31
    }

    /** The initiator's first token: AP-REQ with a MUTUAL-REQUIRED, integrity context. */
    public byte[] initialToken(long now) throws Krb5Exception {
        ctime = Krb5Messages.seconds(now);
        cusec = (int) (now % 1000) * 1000 + RANDOM.nextInt(1000);
        // The authenticator checksum (RFC 4121 4.1.1): Lgth, channel bindings, then the flags.
        byte[] value = new byte[24];
        value[0] = 0x10; // Lgth 16, little-endian
        // Bytes 20-23: the GSS flags, little-endian.
        int flags = GSS_MUTUAL | GSS_REPLAY | GSS_SEQUENCE | GSS_INTEG; // 0x2e
        value[20] = (byte) flags;
        value[21] = (byte) (flags >>> 8);
        byte[] cksum = Krb5Messages.checksum(32771, value); // checksum type 0x8003

        byte[] auth = Krb5Messages.authenticator(svc.client.realm, svc.client, cksum,
            cusec, ctime, subkey, seq);
        byte[] enc = Krb5Messages.encryptedData(svc.key.etype, -1,
            Krb5Client.encrypt(svc.key, 11, auth)); // key usage 11: AP-REQ authenticator
        byte[] apReq = Krb5Messages.apReq(Krb5Messages.AP_MUTUAL_REQUIRED, svc.ticket.der, enc); // MUTUAL-REQUIRED
        log("AP-REQ to " + svc.server + " with ticket " + Krb5Names.etype(svc.ticket.etype)
            + (svc.ticket.kvno >= 0 ? " kvno " + svc.ticket.kvno : "")
            + ", initiator subkey " + Krb5Names.etype(subkey.etype) + ", mutual authentication required");

        byte[] inner = new byte[2 + apReq.length];
        inner[0] = 0x01; // token id 0x01 0x00: AP-REQ
        System.arraycopy(apReq, 0, inner, 2, apReq.length);
        return GssApiToken.wrap("1.2.840.113554.1.2.2", inner);
    }

    /** Accept the server's answer: an AP-REP, or a KRB-ERROR turned into an exception. */
    public void acceptReply(byte[] token) throws Krb5Exception {
        byte[] msg;
        try {
            GssApiToken t = GssApiToken.unwrap(token);
            msg = t.innerToken;
        } catch (RuntimeException e) {
            throw new Krb5Exception("the server's Kerberos answer is not a GSS token: " + e.getMessage());
        }
        if (msg.length > 2 && msg[1] == 0x00 && msg[0] >= 0x01 && msg[0] <= 0x04) {
            msg = Arrays.copyOfRange(msg, 2, msg.length); // strip the token id
        }
        int type = Krb5Messages.messageType(msg);
        if (type == 30) {
            Krb5Messages.KrbError e = Krb5Messages.krbError(msg);
            String hint = e.code == 37 ? " The clocks of this machine and the file server differ too much."
                : e.code == 31 || e.code == 41 || e.code == 44
                ? " The file server's keytab does not hold the key the KDC used for its ticket (kvno "
                    + svc.ticket.kvno + "): its machine password or keytab is out of date."
                : e.code == 35 ? " The ticket was made for another server: check the SPN." : "";
            throw new Krb5Exception(e.code, "the file server refused the Kerberos ticket: "
                + e.code + " " + Krb5Names.errorName(e.code) + (e.text == null ? "" : " (" + e.text + ")") + "." + hint);
        }
        if (type != 15) {
            throw new Krb5Exception("the server's Kerberos answer is neither an AP-REP nor a KRB-ERROR");
        }
        Krb5Messages.EncryptedData enc = Krb5Messages.apRepEncPart(msg);
        byte[] plain;
        try {
            plain = Krb5Client.decrypt(svc.key, 12, enc); // key usage 12: AP-REP encrypted part
        } catch (Krb5Exception e) {
            throw new Krb5Exception(e.code(),
                "the server's AP-REP does not decrypt with the ticket's session key: the "
                    + "answer did not come from the server the ticket was for. " + e.getMessage(), e);
        }
        Krb5Messages.EncApRepPart part = Krb5Messages.encApRepPart(plain);
        if (part.ctime != ctime || part.cusec != cusec) {
            throw new Krb5Exception("the server's AP-REP answers another authenticator (its time differs): mutual authentication failed");
        }
        acceptorSubkey = part.subkey;
        established = true;
        log("AP-REP verified: the server holds the key of " + svc.server
            + "; context key " + (acceptorSubkey != null
            ? "the acceptor's subkey " + Krb5Names.etype(acceptorSubkey.etype)
            : "the initiator's subkey " + Krb5Names.etype(subkey.etype)));
    }

    public boolean established() {
        return established;
    }

    /** The acceptor's subkey if it sent one, else ours. */
    Krb5Messages.Key contextKey() {
        return acceptorSubkey != null ? acceptorSubkey : subkey;
    }

    /** A copy of the context key. */
    public byte[] sessionKey() {
        return contextKey().value.clone();
    }

    public int sessionKeyType() {
        return contextKey().etype;
    }

    /**
     * Verify the server's {@code mechListMIC}: an RFC 4121 MIC token over {@code data}
     * with key usage 23, signed with the acceptor's subkey when the token's AcceptorSubkey
     * flag is set and one was received, and with the initiator's subkey otherwise.
     */
    public boolean verifyMic(byte[] data, byte[] token) throws Krb5Exception {
        if (contextKey().etype == 23) {
            // An rc4-hmac context uses the older token format, which is not checked here.
            log("the acceptor's mechListMIC was not checked: an rc4-hmac context uses the old token format");
            return true;
        }
        if (token.length < 28 || token[0] != 0x04 || token[1] != 0x04) {
            throw new Krb5Exception("the acceptor's mechListMIC is not an RFC 4121 MIC token");
        }
        int flags = token[2] & 0xFF;                     // bit 0x04: AcceptorSubkey
        Krb5Messages.Key key = ((flags & 0x04) != 0 && acceptorSubkey != null) ? acceptorSubkey : subkey;
        byte[] header = Arrays.copyOf(token, 16);        // the token header, signed after the data
        byte[] in = new byte[data.length + 16];
        System.arraycopy(data, 0, in, 0, data.length);
        System.arraycopy(header, 0, in, data.length, 16);
        byte[] expect;
        try {
            expect = Krb5Client.etype(key.etype).checksum(key.value, 23, in);
        } catch (GeneralSecurityException e) {
            throw new Krb5Exception(-1, "checking the mechListMIC failed: " + e, e);
        }
        byte[] got = Arrays.copyOfRange(token, 16, token.length);
        return MessageDigest.isEqual(Arrays.copyOf(expect, got.length), got) && got.length >= 12;
    }

    /** An RFC 4121 MIC token over {@code data}, signed by the initiator. */
    public byte[] mic(byte[] data) throws Krb5Exception {
        Krb5Messages.Key key = contextKey();
        byte[] header = new byte[16];
        header[0] = 0x04;
        header[1] = 0x04;
        header[2] = (byte) (acceptorSubkey != null ? 0x04 : 0x00); // flags: AcceptorSubkey when it is the context key
        Arrays.fill(header, 3, 8, (byte) 0xFF);
        for (int i = 0; i < 8; i++) {
            header[15 - i] = (byte) (seq >>> (8 * i)); // big-endian sequence number
        }
        byte[] in = new byte[data.length + 16];
        System.arraycopy(data, 0, in, 0, data.length);
        System.arraycopy(header, 0, in, data.length, 16);
        try {
            byte[] sum = Krb5Client.etype(key.etype).checksum(key.value, 25, in);
            byte[] out = Arrays.copyOf(header, 16 + sum.length);
            System.arraycopy(sum, 0, out, 16, sum.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new Krb5Exception(-1, "making the mechListMIC failed: " + e, e);
        }
    }

    public void dispose() {
        Arrays.fill(subkey.value, (byte) 0);
        if (acceptorSubkey != null) {
            Arrays.fill(acceptorSubkey.value, (byte) 0);
        }
    }

    private void log(String line) {
        if (trace != null && trace.kerberos()) {
            trace.kerberos(line);
        }
    }
}
