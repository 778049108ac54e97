/*
 * Obtains a Kerberos service ticket. tgt() picks a ticket-granting ticket from a Subject, from a
 * FILE credential cache, or from an AS exchange with a password or keytab key. serviceTicket then
 * runs TGS exchanges, following krbtgt referrals realm by realm. The AS exchange retries once with
 * an encrypted timestamp when the KDC demands pre-authentication. It derives the long-term key
 * from the enctype and salt the KDC names. Each exchange uses a fresh random nonce and checks it
 * in the decrypted reply. encrypt and decrypt map a key's enctype to its Krb5Crypto
 * implementation.
 */
package net.garnolia.client.krb5;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import net.garnolia.client.debug.SmbTrace;

/**
 * The built-in Kerberos client (RFC 4120): a ticket-granting ticket from a password or a keytab
 * by the AS exchange, or one already held in a credential cache or a Subject, then the service
 * ticket by the TGS exchange, following cross-realm referrals.
 */
public final class Krb5Client {

    /**
     * The only KDC error as() answers with a retry rather than a failure.
     */
    private static final int KDC_ERR_PREAUTH_REQUIRED = 25;
    /**
     * The hop loop runs hops 0 to 5, so at most six TGS requests and five referrals followed.
     */
    private static final int MAX_REFERRALS = 5;
    /**
     * One generator shared by all instances, used for the request nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A ticket and its session key. */
    public static final class Creds {
        /**
         * client is whom the ticket is for, server the principal it was issued to, and key the
         * session key that goes with it.
         */
        final Krb5Messages.Principal client;
        final Krb5Messages.Principal server;
        final Krb5Messages.Ticket ticket;
        final Krb5Messages.Key key;

        Creds(Krb5Messages.Principal client, Krb5Messages.Principal server, Krb5Messages.Ticket ticket,
                Krb5Messages.Key key) {
            this.client = client;
            this.server = server;
            this.ticket = ticket;
            this.key = key;
        }
    }

    /** Where the client's credentials come from. */
    public static final class Source {
        final String principal;
        final char[] password;
        final String file;
        /**
         * Tells a credential cache apart from a keytab, since both keep their path in file.
         */
        final boolean cache;
        final Subject subject;

        private Source(String principal, char[] password, String file, boolean cache, Subject subject) {
            this.principal = principal;
            this.password = password;
            this.file = file;
            this.cache = cache;
            this.subject = subject;
        }

        public static Source password(String principal, char[] password) {
            return new Source(principal, password, null, false, null);
        }

        public static Source keytab(String principal, String keytab) {
            return new Source(principal, null, keytab, false, null);
        }

        /**
         * A value such as "FILE:/tmp/cc" becomes "/tmp/cc". Any other value is used as a path
         * unchanged.
         */
        public static Source cache(String cache) {
            // FILE: is the only credential cache type read.
            return new Source(null, null, cache.startsWith("FILE:") ? cache.substring(5) : cache, true, null);
        }

        public static Source subject(Subject subject) {
            return new Source(null, null, null, false, subject);
        }
    }

    private final Krb5Config conf;
    private final SmbTrace trace;
    private final Krb5Kdc kdc;

    public Krb5Client(Krb5Config conf, SmbTrace trace) {
        this.conf = conf;
        this.trace = trace;
        // The KDC transport gets the same config and trace, and sends each request to the KDC of
        // the realm given.
        this.kdc = new Krb5Kdc(conf, trace);
    }

    /** The enctype {@code id}, or a failure naming it when this client has none such. */
    public static Krb5Crypto.EType etype(int id) throws Krb5Exception {
        // Krb5Crypto.of returns null for an id it has no implementation of, which is turned into a
        // failure here.
        Krb5Crypto.EType e = Krb5Crypto.of(id);
        if (e == null) {
            throw new Krb5Exception("enctype " + Krb5Names.etype(id) + " is not implemented");
        }
        return e;
    }

    static byte[] encrypt(Krb5Messages.Key key, int usage, byte[] plain) throws Krb5Exception {
        try {
            return etype(key.etype).encrypt(key.value, usage, plain);
        } catch (GeneralSecurityException e) {
            // Failures on the client side carry LOCAL, while decrypt reports its failures as
            // INTEGRITY.
            throw new Krb5Exception(Krb5Exception.LOCAL, "encrypting failed: " + e, e);
        }
    }

    static byte[] decrypt(Krb5Messages.Key key, int usage, Krb5Messages.EncryptedData enc) throws Krb5Exception {
        // Checked before decrypting, so a reply sealed under another enctype is reported as an
        // integrity failure naming both enctypes.
        if (enc.etype != key.etype) {
            throw new Krb5Exception(Krb5Exception.INTEGRITY, "the data is encrypted with " + Krb5Names.etype(enc.etype)
                + ", the key is " + Krb5Names.etype(key.etype));
        }
        try {
            return etype(key.etype).decrypt(key.value, usage, enc.cipher);
        } catch (GeneralSecurityException e) {
            throw new Krb5Exception(Krb5Exception.INTEGRITY, "decrypting failed: " + e, e);
        }
    }

    /** A ticket for {@code spn} (service/host[@REALM]) on {@code serverName}. */
    public Creds serviceTicket(Source source, String spn, String serverName) throws Krb5Exception {
        Creds tgt = tgt(source);
        String host = spn.indexOf('/') >= 0 ? spn.substring(spn.indexOf('/') + 1) : serverName;
        if (host.indexOf('@') >= 0) {
            host = host.substring(0, host.indexOf('@'));
        }
        String realm = conf.realmForHost(host);
        // The realm mapped from the host is the default for parse, else the client's realm.
        Krb5Messages.Principal service = Krb5Messages.Principal.parse(spn, realm != null ? realm : tgt.client.realm);
        // at is the realm whose KDC is asked next. It starts at the realm that issued the
        // ticket-granting ticket.
        String at = tgt.ticket.realm;
        Creds ticket = tgt;
        for (int hop = 0; hop <= MAX_REFERRALS; hop++) {
            // The first hop asks for the service itself. Later hops ask the current realm for
            // krbtgt/SERVICE-REALM, unless the current realm is already the service's.
            Krb5Messages.Principal asked = hop == 0 || at.equals(service.realm) ? service
                : Krb5Messages.Principal.of(Krb5Messages.NT_SRV_INST, at, "krbtgt", service.realm);
            Creds got = tgs(ticket, asked, at);
            // A ticket not issued to a krbtgt is the answer. So is any ticket when the service
            // asked for is itself a krbtgt, which stops that case from being taken as a referral.
            if (!got.server.isTgs() || service.isTgs()) {
                log("service ticket for " + got.server + ", " + Krb5Names.etype(got.ticket.etype));
                return got;
            }
            // A referral: a ticket-granting ticket of the realm the service lives in, or nearer to it.
            ticket = got;
            // The second part of krbtgt/REALM names the realm to ask next.
            at = got.server.parts.get(1);
            log("referred to realm " + at);
        }
        throw new Krb5Exception("more than " + MAX_REFERRALS + " realm referrals on the way to " + service);
    }

    /** The ticket-granting ticket of the source. */
    private Creds tgt(Source s) throws Krb5Exception {
        if (s.subject != null) {
            // The first current krbtgt ticket the Subject yields is used. Its names are parsed
            // with no default realm.
            for (KerberosTicket t : s.subject.getPrivateCredentials(KerberosTicket.class)) {
                if (t.getServer().getName().startsWith("krbtgt/") && t.isCurrent()) {
                    Krb5Messages.Principal c = Krb5Messages.Principal.parse(t.getClient().getName(), null);
                    Krb5Messages.Principal srv = Krb5Messages.Principal.parse(t.getServer().getName(), null);
                    return new Creds(c, srv, Krb5Messages.ticket(t.getEncoded()),
                        new Krb5Messages.Key(t.getSessionKeyType(), t.getSessionKey().getEncoded()));
                }
            }
            throw new Krb5Exception("the Subject holds no current ticket-granting ticket");
        }
        if (s.cache) {
            Krb5Files.Cache cc;
            try {
                cc = Krb5Files.ccache(Paths.get(s.file));
            } catch (IOException e) {
                throw new Krb5Exception("the credential cache " + s.file + " cannot be read: " + e.getMessage());
            }
            // Entries are tried in file order. The first krbtgt entry whose endtime is later than
            // the current time in milliseconds is used.
            long now = System.currentTimeMillis();
            for (Krb5Files.CacheEntry e : cc.entries) {
                if (e.server.isTgs() && e.endtime > now) {
                    log("ticket-granting ticket of " + e.client + " from " + s.file);
                    return new Creds(e.client, e.server, Krb5Messages.ticket(e.ticket), e.key);
                }
            }
            throw new Krb5Exception("the credential cache " + s.file + " holds no current ticket-granting ticket");
        }
        return as(s);
    }

    /** The AS exchange, with encrypted-timestamp pre-authentication when the KDC asks for it. */
    private Creds as(Source s) throws Krb5Exception {
        // parse falls back to default_realm, so a null realm means neither the principal nor the
        // config names one.
        Krb5Messages.Principal client = Krb5Messages.Principal.parse(s.principal, conf.defaultRealm());
        if (client.realm == null) {
            throw new Krb5Exception("no realm for " + s.principal + ": name one, or set default_realm");
        }
        Krb5Messages.Principal krbtgt = Krb5Messages.Principal.of(Krb5Messages.NT_SRV_INST, client.realm,
            "krbtgt", client.realm);
        // The configured enctypes are filtered by what Krb5Crypto allows under allow_weak_crypto,
        // keeping their order. This makes etypes[0] the fallback in preauthKey.
        int[] etypes = usable(conf.tktEnctypes());
        List<Krb5Files.KeytabEntry> keytab = null;
        if (s.file != null) {
            try {
                keytab = Krb5Files.keytab(Paths.get(s.file));
            } catch (IOException e) {
                throw new Krb5Exception("the keytab " + s.file + " cannot be read: " + e.getMessage());
            }
        }
        List<byte[]> padata = new ArrayList<>();
        // Every AS-REQ asks for a PAC. The retry appends the encrypted timestamp after it.
        padata.add(Krb5Messages.paData(Krb5Messages.PA_PAC_REQUEST, Krb5Messages.pacRequest()));
        Krb5Messages.Key key = null;
        // The first try goes without pre-authentication and the second with a timestamp. A
        // pre-authentication demand on the second try fails at the key check below.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Masked to a non-negative 31-bit value.
            int nonce = RANDOM.nextInt() & 0x7FFFFFFF;
            byte[] body = Krb5Messages.reqBody(options(), client, client.realm, krbtgt,
                System.currentTimeMillis() + conf.ticketLifetimeMs(), nonce, etypes);
            byte[] reply = kdc.send(client.realm, Krb5Messages.kdcReq(Krb5Messages.AS_REQ, padata, body), "AS-REQ");
            if (Krb5Messages.messageType(reply) == Krb5Messages.KRB_ERROR) {
                Krb5Messages.KrbError err = Krb5Messages.krbError(reply);
                // Any other error fails. So does a second pre-authentication demand once a key has
                // already been sent.
                if (err.code != KDC_ERR_PREAUTH_REQUIRED || key != null) {
                    throw kdcError(err, "the AS exchange for " + client);
                }
                key = preauthKey(s, client, keytab, err, etypes);
                long now = System.currentTimeMillis();
                // Key usage 1 seals the timestamp. The microseconds come from the millisecond
                // remainder: 437 ms gives 437000.
                byte[] ts = encrypt(key, 1, Krb5Messages.encTimestamp(Krb5Messages.seconds(now), (int) (now % 1000) * 1000));
                padata.add(Krb5Messages.paData(Krb5Messages.PA_ENC_TIMESTAMP, Krb5Messages.encryptedData(key.etype, -1, ts)));
                continue;
            }
            Krb5Messages.KdcRep rep = Krb5Messages.kdcRep(reply);
            // The pre-authentication key is reused only when the reply's enc-part uses the same
            // enctype. Otherwise the key is rebuilt from the salt the reply itself carries.
            if (key == null || key.etype != rep.encPart.etype) {
                key = replyKey(s, client, keytab, rep);
            }
            // Key usage 3 is the AS-REP encrypted part.
            Krb5Messages.EncKdcRepPart part = Krb5Messages.encKdcRepPart(decrypt(key, 3, rep.encPart));
            // Wipes the long-term key once it has decrypted the reply. The session key in part is
            // kept.
            Arrays.fill(key.value, (byte) 0);
            // A mismatched nonce means the reply belongs to a different request.
            if (part.nonce != nonce) {
                throw new Krb5Exception("the AS-REP answers another request (nonce)");
            }
            log("ticket-granting ticket for " + rep.cname + ", " + Krb5Names.etype(part.key.etype) + " session key");
            return new Creds(rep.cname, part.sname, rep.ticket, part.key);
        }
        throw new Krb5Exception("the KDC asked for pre-authentication twice");
    }

    /** The long-term key the KDC's PA-ETYPE-INFO2 asks for. */
    private Krb5Messages.Key preauthKey(Source s, Krb5Messages.Principal client, List<Krb5Files.KeytabEntry> keytab,
            Krb5Messages.KrbError err, int[] etypes) throws Krb5Exception {
        List<Integer> types = new ArrayList<>();
        List<byte[]> values = new ArrayList<>();
        // Splits the error's e-data into parallel lists of padata types and values.
        Krb5Messages.methodData(err.edata, types, values);
        List<Krb5Messages.EtypeInfo> infos = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            // Both ETYPE-INFO2 and the older ETYPE-INFO are read. The flag tells etypeInfo which
            // encoding to expect.
            if (types.get(i) == Krb5Messages.PA_ETYPE_INFO2 || types.get(i) == Krb5Messages.PA_ETYPE_INFO) {
                infos.addAll(Krb5Messages.etypeInfo(values.get(i), types.get(i) == Krb5Messages.PA_ETYPE_INFO2));
            }
        }
        // The KDC's order decides: the first entry whose enctype the client allows is used, with
        // that entry's salt and parameters.
        for (Krb5Messages.EtypeInfo info : infos) {
            if (contains(etypes, info.etype)) {
                return longTermKey(s, client, keytab, info.etype, info.salt, info.params);
            }
        }
        // When the KDC sent no etype info at all, the first allowed enctype is tried with the
        // default salt.
        if (infos.isEmpty() && etypes.length > 0) {
            return longTermKey(s, client, keytab, etypes[0], null, null);
        }
        throw new Krb5Exception("the KDC offers no enctype this client may use for " + client);
    }

    private Krb5Messages.Key replyKey(Source s, Krb5Messages.Principal client, List<Krb5Files.KeytabEntry> keytab,
            Krb5Messages.KdcRep rep) throws Krb5Exception {
        String salt = null;
        byte[] params = null;
        // Takes the salt of the ETYPE-INFO2 entry matching the reply's enctype. A PW-SALT is also
        // accepted, and whichever comes later in the padata wins.
        for (int i = 0; i < rep.padataTypes.size(); i++) {
            if (rep.padataTypes.get(i) == Krb5Messages.PA_ETYPE_INFO2) {
                for (Krb5Messages.EtypeInfo info : Krb5Messages.etypeInfo(rep.padata.get(i), true)) {
                    if (info.etype == rep.encPart.etype) {
                        salt = info.salt;
                        params = info.params;
                    }
                }
            } else if (rep.padataTypes.get(i) == Krb5Messages.PA_PW_SALT) {
                salt = new String(rep.padata.get(i), java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        return longTermKey(s, client, keytab, rep.encPart.etype, salt, params);
    }

    private Krb5Messages.Key longTermKey(Source s, Krb5Messages.Principal client, List<Krb5Files.KeytabEntry> keytab,
            int etype, String salt, byte[] params) throws Krb5Exception {
        if (keytab != null) {
            Krb5Files.KeytabEntry best = null;
            for (Krb5Files.KeytabEntry e : keytab) {
                // Among entries for this principal and enctype, the one with the highest kvno
                // wins.
                if (e.principal.equals(client) && e.key.etype == etype && (best == null || e.kvno > best.kvno)) {
                    best = e;
                }
            }
            if (best == null) {
                throw new Krb5Exception("the keytab " + s.file + " holds no " + Krb5Names.etype(etype) + " key of " + client);
            }
            // A copy, so wiping the key after the AS reply leaves the keytab entry intact.
            return new Krb5Messages.Key(etype, best.key.value.clone());
        }
        // The default salt is the realm followed by the name parts with no separator: realm
        // CORP.TEST and parts [alice] give "CORP.TESTalice".
        String saltString = salt != null ? salt : client.realm + String.join("", client.parts);
        try {
            return new Krb5Messages.Key(etype, etype(etype).stringToKey(s.password, saltString, params));
        } catch (GeneralSecurityException e) {
            throw new Krb5Exception(Krb5Exception.LOCAL, "the key of " + client + " cannot be made: " + e, e);
        }
    }

    /** The TGS exchange with {@code tgt} for {@code service}, at the KDC of {@code realm}. */
    private Creds tgs(Creds tgt, Krb5Messages.Principal service, String realm) throws Krb5Exception {
        int nonce = RANDOM.nextInt() & 0x7FFFFFFF;
        // The TGS request sets canonicalize, sends no client name in the body, and offers only the
        // usable TGS enctypes.
        byte[] body = Krb5Messages.reqBody(options() | Krb5Messages.OPT_CANONICALIZE, null, realm, service,
            System.currentTimeMillis() + conf.ticketLifetimeMs(), nonce, usable(conf.tgsEnctypes()));
        Krb5Crypto.EType e = etype(tgt.key.etype);
        byte[] sum;
        try {
            // The checksum covers the encoded request body. It is keyed by the TGT session key
            // with usage 6 and is carried in the authenticator, binding the body to the ticket.
            sum = e.checksum(tgt.key.value, 6, body);
        } catch (GeneralSecurityException ex) {
            throw new Krb5Exception(Krb5Exception.LOCAL, "the request checksum failed: " + ex, ex);
        }
        long now = System.currentTimeMillis();
        // The authenticator takes the client from the TGT and the microseconds from the
        // millisecond remainder, as in the AS timestamp.
        byte[] auth = Krb5Messages.authenticator(tgt.client.realm, tgt.client, Krb5Messages.checksum(e.checksumType(), sum),
            (int) (now % 1000) * 1000, Krb5Messages.seconds(now), null, -1);
        // The authenticator is sealed with usage 7 and travels with the TGT in an AP-REQ, sent as
        // PA-TGS-REQ.
        byte[] apReq = Krb5Messages.apReq(0, tgt.ticket.der,
            Krb5Messages.encryptedData(tgt.key.etype, -1, encrypt(tgt.key, 7, auth)));
        List<byte[]> padata = new ArrayList<>();
        padata.add(Krb5Messages.paData(Krb5Messages.PA_TGS_REQ, apReq));
        byte[] reply = kdc.send(realm, Krb5Messages.kdcReq(Krb5Messages.TGS_REQ, padata, body), "TGS-REQ for " + service);
        if (Krb5Messages.messageType(reply) == Krb5Messages.KRB_ERROR) {
            throw kdcError(Krb5Messages.krbError(reply), "the ticket for " + service);
        }
        Krb5Messages.KdcRep rep = Krb5Messages.kdcRep(reply);
        // A TGS reply is sealed under the TGT session key with usage 8, not under a long-term key.
        Krb5Messages.EncKdcRepPart part = Krb5Messages.encKdcRepPart(decrypt(tgt.key, 8, rep.encPart));
        if (part.nonce != nonce) {
            throw new Krb5Exception("the TGS-REP answers another request (nonce)");
        }
        return new Creds(rep.cname, part.sname, rep.ticket, part.key);
    }

    private int options() {
        // Both exchanges request a forwardable ticket only when the config asks for one.
        return conf.forwardable() ? Krb5Messages.OPT_FORWARDABLE : 0;
    }

    private int[] usable(int[] wanted) {
        return Arrays.stream(wanted).filter(id -> Krb5Crypto.usable(id, conf.allowWeakCrypto())).toArray();
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static Krb5Exception kdcError(Krb5Messages.KrbError err, String what) {
        // The KDC's error code becomes the exception's code. The message adds its name and any
        // text the KDC sent.
        return new Krb5Exception(err.code, what + " was refused by the KDC: " + err.code + " "
            + Krb5Names.errorName(err.code) + (err.text == null ? "" : " (" + err.text + ")"));
    }

    private void log(String line) {
        // Tracing is optional: nothing is logged without a trace, or when its Kerberos output is
        // off.
        if (trace != null && trace.kerberos()) {
            trace.kerberos(line);
        }
    }
}
