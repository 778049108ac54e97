/*
 * Turns one SFTP port's properties into typed SSH settings, clamping a few of them, and `apply()`
 * then writes them onto a Maverick Synergy `SshServerContext`. It covers the DH group-exchange
 * bounds, packet and channel limits, the offered key exchanges, ciphers, MACs and compressions,
 * host keys, and socket and timeout options. `loadHostKeys()` has to run before `apply()`, because
 * `apply()` only copies `host_keys` into the context. Those keys come from a keystore entry in
 * `Common.System2`, a local file that is generated when missing, or a remote URL. When FIPS mode
 * is on at construction, `apply()` offers FIPS lists instead of the port's own, and the difference
 * is reported through `Fips.inForce` and the log. `apply()` also stores the config as a policy on
 * the context so `of()` can find it from a connection.
 */
package branevik.server.ssh.synergy;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.SFTPSynergyKeys;
import com.branevik.client.VRL;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;
import com.branevik.utils.fips.FipsSsh;
import com.sshtools.common.publickey.OpenSSHPrivateKeyFile;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshPrivateKeyFile;
import com.sshtools.common.publickey.SshPublicKeyFileFactory;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.server.SshServerContext;

import branevik.server.ServerStatus;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The SSH settings of one BraneVik port item, applied to a Maverick Synergy server context.
 */
public class SSHSynergyConfig {
    /**
     * The port's properties. The constructor and `loadHostKeys()` also write values back into
     * them, so the port then shows the values actually in use.
     */
    Properties server_item = null;

    /**
     * -1 means unset: `apply()` then leaves the minimum at the context's own value and sets the
     * maximum to 8192.
     */
    int min_dh_size = -1;
    int max_dh_size = -1;
    int max_packet_length = 70000;
    /**
     * Replaced in the constructor by a value clamped between 4096 and `max_packet_length`.
     */
    int max_preauth_packet_length = SSHSynergyServerContext.DEFAULT_PREAUTH_PACKET_LENGTH;
    int max_authentications = 30;
    int max_channels = 5;
    int max_tunnel_channels = 1000;
    boolean rsa_sha1_signatures = true;
    boolean sha1_key_exchanges = false;
    /**
     * Raw names split from `ssh_cipher_list`; `cipherOrder()` trims, lowercases and filters them.
     */
    String[] ciphers = null;
    boolean allow_cbc = false;
    boolean allow_chacha = false;
    /**
     * In `apply()` a supported key exchange stays when its lowercased name occurs anywhere in this
     * string, found by `indexOf` rather than by exact comma-bounded match.
     */
    String key_exchanges = "";
    int max_async_req = 200;
    /**
     * Held as ",a,b," so `apply()` can test for ",name," and match whole names only.
     */
    String macs_list = "";
    String banner = "";
    /**
     * `SshKeyPair` elements added by `addHostKey()`; `apply()` casts each element and adds it to
     * the context.
     */
    Vector host_keys = new Vector();
    boolean require_password = false;
    boolean require_publickey = false;
    boolean direct = false;
    /**
     * Seconds; `apply()` treats 0 or less as 2592000, which is 30 days of 86400 seconds.
     */
    int session_timeout = 300;
    int transfer_threads = 10;
    int accept_threads = 10;
    int connect_threads = 10;
    String ssh_header = "";
    boolean tcp_no_delay = true;
    String text_encoding = "UTF8";
    boolean compression_allowed = true;
    /**
     * -1 means unset, and `apply()` then skips `setKeepAliveInterval`; `auth_timeout` below uses
     * the same rule.
     */
    int keep_alive_interval = -1;
    int auth_timeout = -1;
    /**
     * Bytes; the constructor multiplies the configured kilobytes by 1024, so the default 4096
     * gives 4194304.
     */
    long window_space = 4194304L;
    boolean debug_log = false;

    /**
     * `SSHAlgorithmSets.apply` runs before any property is read, so anything it puts into
     * `server_item` is what the fields get. Unlike `intSetting`, the bare `Integer.parseInt` calls
     * below throw `NumberFormatException` on a non-number, and construction then fails.
     */
    public SSHSynergyConfig(Properties server_item) {
        this.server_item = server_item;
        branevik.server.ssh.SSHAlgorithmSets.apply(server_item);
        // Only an explicit, non-zero size is used
        if (!server_item.getProperty("max_dh_size", "").trim().equals("") && !server_item.getProperty("max_dh_size", "").trim().equals("0"))
            this.max_dh_size = Integer.parseInt(server_item.getProperty("max_dh_size", "1024").trim());
        // Same rule as the maximum: an empty or "0" value keeps -1.
        if (!server_item.getProperty("min_dh_size", "").trim().equals("") && !server_item.getProperty("min_dh_size", "").trim().equals("0"))
            this.min_dh_size = Integer.parseInt(server_item.getProperty("min_dh_size", "1024").trim());
        this.max_packet_length = Integer.parseInt(server_item.getProperty("max_packet_length", "70000"));
        if (this.max_packet_length < 32000)
            this.max_packet_length = 70000;
        server_item.put("max_packet_length", "" + this.max_packet_length);
        // Packet limit before authentication, at least 4096 and at most max_packet_length
        this.max_preauth_packet_length = Math.min(this.max_packet_length, Math.max(4096, intSetting(server_item, "max_preauth_packet_length", SSHSynergyServerContext.DEFAULT_PREAUTH_PACKET_LENGTH)));
        this.max_authentications = intSetting(server_item, "max_authentications", 30);
        // At least one session channel; tunnels may be 0. `apply()` adds the two for the channel
        // limit.
        this.max_channels = Math.max(1, intSetting(server_item, "max_channels", 5));
        this.max_tunnel_channels = Math.max(0, intSetting(server_item, "max_tunnel_channels", 1000));
        // Only the exact string "true" turns this on; "TRUE" or "yes" leave it false.
        // `sha1_key_exchanges` follows the same rule.
        this.rsa_sha1_signatures = server_item.getProperty("rsa_sha1_signatures", "true").equals("true");
        this.sha1_key_exchanges = server_item.getProperty("sha1_key_exchanges", "false").equals("true");
        // Split on commas without trimming, so "a, b" yields " b"; `cipherOrder()` trims each
        // entry.
        this.ciphers = server_item.getProperty("ssh_cipher_list", "aes256-gcm@openssh.com,aes128-gcm@openssh.com,aes256-ctr,aes192-ctr,aes128-ctr,chacha20-poly1305@openssh.com").split(",");
        // CBC and chacha20 permission comes from the server-wide settings, not from this port.
        this.allow_cbc = ServerStatus.BG("sftp_allow_cbc_ciphers");
        this.allow_chacha = ServerStatus.BG("sftp_allow_chacha_ciphers");
        this.key_exchanges = server_item.getProperty("key_exchanges", "curve25519-sha256,curve25519-sha256@libssh.org,ecdh-sha2-nistp521,ecdh-sha2-nistp384,ecdh-sha2-nistp256,diffie-hellman-group18-sha512,diffie-hellman-group17-sha512,diffie-hellman-group16-sha512,diffie-hellman-group15-sha512,diffie-hellman-group14-sha256,diffie-hellman-group-exchange-sha256");
        this.max_async_req = Integer.parseInt(server_item.getProperty("max_async_req", "200"));
        // Lowercased here because `apply()` lowercases each supported MAC name before searching.
        this.macs_list = server_item.getProperty("ssh_mac_list", "hmac-sha2-256-etm@openssh.com,hmac-sha2-512-etm@openssh.com,hmac-sha2-256,hmac-sha2-512").toLowerCase();
        // commas around every name, so a MAC is matched exactly as ",name,"
        this.macs_list = "," + this.macs_list + ",";
        // Spaces become commas, so "a b" or "a, b" still leave every name between commas; the
        // extra empty entries match nothing.
        this.macs_list = this.macs_list.replace(' ', ',');
        this.banner = server_item.getProperty("ftp_welcome_message", "").trim();
        // A non-empty welcome message gets a trailing CRLF.
        if (!this.banner.equals(""))
            this.banner = this.banner + "\r\n";
        this.require_password = server_item.getProperty("ssh_require_password", "false").equals("true");
        this.require_publickey = server_item.getProperty("ssh_require_publickey", "false").equals("true");
        this.direct = branevik.server.ssh.SSHSocket.directChannel(server_item);
        this.session_timeout = Integer.parseInt(server_item.getProperty("ssh_session_timeout", "300"));
        this.transfer_threads = Integer.parseInt(server_item.getProperty("ssh_transfer_threads", "10"));
        this.accept_threads = Integer.parseInt(server_item.getProperty("ssh_accept_threads", "10"));
        this.connect_threads = Integer.parseInt(server_item.getProperty("ssh_connect_threads", "10"));
        this.ssh_header = ServerStatus.SG("ssh_header");
        // A JVM system property, shared by every port, not a port setting.
        this.tcp_no_delay = System.getProperty("crushmft.sftp_tcp_no_delay", "true").equals("true");
        this.text_encoding = server_item.getProperty("ssh_text_encoding", "UTF8");
        // Any value other than exactly "false" keeps compression allowed.
        this.compression_allowed = !server_item.getProperty("compression_allowed", "true").equals("false");
        // Only a non-empty property sets the interval, so the "30" fallback in the inner call is
        // never reached.
        if (!server_item.getProperty("ssh_keep_alive_interval", "").equals(""))
            this.keep_alive_interval = Integer.parseInt(server_item.getProperty("ssh_keep_alive_interval", "30"));
        if (!server_item.getProperty("ssh_auth_timeout", "").equals(""))
            this.auth_timeout = Integer.parseInt(server_item.getProperty("ssh_auth_timeout", "30"));
        // `Long.parseLong` throws on a non-number, for example "4M", just as the int settings do.
        this.window_space = 1024L * Long.parseLong(server_item.getProperty("window_space", "4096"));
        this.debug_log = server_item.getProperty("ssh_debug_log", "false").equals("true");

        // FIPS mode is read once here; later changes reach this port only through a new config.
        this.fips = Fips.on();
        if (this.fips)
            fipsInForce();
    }

    /**
     * Field initializers run before the constructor body, so this `false` never overwrites the
     * value set in the constructor.
     */
    boolean fips = false;

    /** Record what FIPS mode makes of this port. The port's own settings are not changed. */
    void fipsInForce() {
        // Label "ip:port" used in every message this method and `addHostKey()` write.
        String port = server_item.getProperty("ip", "") + ":" + server_item.getProperty("port", "");
        // names from the port's own lists that FIPS mode doesn't offer
        Vector dropped = new Vector();
        // The kex and MAC settings are single strings, so `FipsSsh.names` turns them into lists
        // before comparing.
        dropped.addAll(FipsSsh.dropped(FipsSsh.names(key_exchanges), FipsSsh.kex()));
        dropped.addAll(FipsSsh.dropped(ciphers, FipsSsh.ciphers(allow_cbc)));
        dropped.addAll(FipsSsh.dropped(FipsSsh.names(macs_list), FipsSsh.macs()));
        // Built only for the log line; the context is changed later, in `fipsAlgorithms()`.
        String lists = "key exchanges " + String.join(",", FipsSsh.kex()) +
                "; host keys " + String.join(",", FipsSsh.publicKeys()) +
                "; ciphers " + String.join(",", FipsSsh.ciphers(allow_cbc)) +
                "; MACs " + String.join(",", FipsSsh.macs());
        // One "port.sftp.set" entry per port, naming the dropped names only when there are any.
        Fips.inForce("port.sftp.set", "SFTP port " + port + " (set " +
                server_item.getProperty("ssh_algorithm_set", "") + ") offers FIPS mode's list" +
                (dropped.size() == 0 ? "" : "; not offered from its own lists: " + join(dropped)));
        branevik.handlers.Log.log("SERVER", 0, "SFTP port " + port + ": FIPS mode, so it offers " + lists +
                (dropped.size() == 0 ? "" : ". Not offered from its own lists: " + join(dropped)) +
                ". Its settings are not changed.");
        // Each setting that FIPS mode overrides gets its own `Fips.inForce` entry, so every
        // override is visible separately.
        if (this.rsa_sha1_signatures)
            Fips.inForce("port.sftp.rsa_sha1", "SFTP port " + port + ": rsa_sha1_signatures=true, no ssh-rsa (SHA-1) signatures in FIPS mode");
        if (this.sha1_key_exchanges)
            Fips.inForce("port.sftp.sha1_kex", "SFTP port " + port + ": sha1_key_exchanges=true, no SHA-1 key exchange in FIPS mode");
        if (this.allow_chacha)
            Fips.inForce("port.sftp.chacha", "sftp_allow_chacha_ciphers=true: chacha20-poly1305 is not offered in FIPS mode");
        if (this.allow_cbc)
            Fips.inForce("port.sftp.cbc", "sftp_allow_cbc_ciphers=true: " + String.join(",", FipsSsh.CBC_CIPHERS) + " offered after AES-CTR; 3des-cbc and blowfish-cbc are not");
        // Either bound set between 1 and 2047 is reported; for example min_dh_size=1024 triggers
        // it, while unset (-1) does not. `apply()` passes both bounds through `FipsSsh.dhBits`.
        if ((this.min_dh_size > 0 && this.min_dh_size < 2048) || (this.max_dh_size > 0 && this.max_dh_size < 2048))
            Fips.inForce("port.sftp.dh", "SFTP port " + port + ": min_dh_size " +
                    server_item.getProperty("min_dh_size", "") + ", max_dh_size " +
                    server_item.getProperty("max_dh_size", "") + " used as 2048 at least");
    }

    /**
     * Comma-joins the elements in order; an empty vector gives "".
     */
    static String join(Vector v) {
        String s = "";
        for (int x = 0; x < v.size(); x++)
            s += (s.equals("") ? "" : ",") + v.elementAt(x);
        return s;
    }

    /** The config set on this connection's server context, or null. */
    public static SSHSynergyConfig of(SshConnection con) {
        // Null for a missing connection, a client-side context, or a server context that `apply()`
        // never ran on.
        if (con == null || !(con.getContext() instanceof SshServerContext))
            return null;
        SshServerContext ctx = (SshServerContext) con.getContext();
        if (!ctx.hasPolicy(SSHSynergyConfig.class))
            return null;
        return ctx.getPolicy(SSHSynergyConfig.class);
    }

    /** The authentication methods this port requires; empty if none is required. */
    public String[] requiredAuthentications() {
        // "publickey" comes before "password" when both are required.
        Vector v = new Vector();
        if (this.require_publickey)
            v.addElement("publickey");
        if (this.require_password)
            v.addElement("password");
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    /** Parses a numeric setting, or gives the default when it is unset or not a number. */
    static int intSetting(Properties server_item, String key, int default_value) {
        // An unset key reads as "", which also throws, so unset and non-numeric values both give
        // the default.
        try {
            return Integer.parseInt(server_item.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return default_value;
        }
    }

    /**
     * Apply this port's settings to a server context.
     */
    public void apply(SshServerContext ctx) throws Exception {
        // makes this config available through of()
        ctx.setPolicy(SSHSynergyConfig.class, this);
        // an unset ceiling is 8192
        if (this.max_dh_size > 0)
            ctx.setMaxDHGroupExchangeSize(this.max_dh_size);
        else
            ctx.setMaxDHGroupExchangeSize(8192);
        if (this.min_dh_size > 0)
            ctx.setMinDHGroupExchangeKeySize(this.min_dh_size);
        // FIPS adjusts whatever bounds were just set, including the 8192 fallback and the
        // context's untouched minimum.
        if (this.fips) {
            ctx.setMaxDHGroupExchangeSize(FipsSsh.dhBits(ctx.getMaxDHGroupExchangeKeySize()));
            ctx.setMinDHGroupExchangeKeySize(FipsSsh.dhBits(ctx.getMinDHGroupExchangeKeySize()));
        }
        // keep the minimum at or below the maximum
        if (ctx.getMinDHGroupExchangeKeySize() > ctx.getMaxDHGroupExchangeKeySize())
            ctx.setMinDHGroupExchangeKeySize(ctx.getMaxDHGroupExchangeKeySize());
        ctx.setMaximumPacketLength(this.max_packet_length);
        // Only this package's context subclass has a pre-authentication packet limit; a plain
        // context keeps none.
        if (ctx instanceof SSHSynergyServerContext)
            ((SSHSynergyServerContext) ctx).preauth_packet_length = this.max_preauth_packet_length;
        // The defaults give 5 + 1000 = 1005; 5 + 10 = 15 is raised to 1000.
        ctx.setChannelLimit(Math.max(1000, this.max_channels + this.max_tunnel_channels));

        // In FIPS mode the filtering in the else branch is skipped entirely, including
        // `sha1KexPolicy` and the explicit removal of "none".
        if (this.fips) {
            fipsAlgorithms(ctx);
        } else {
        // Without SHA-1 signatures "ssh-rsa" is also removed from the offered public-key
        // algorithms.
        ctx.setSHA1SignaturesSupported(this.rsa_sha1_signatures);
        if (!this.rsa_sha1_signatures)
            ctx.supportedPublicKeys().remove("ssh-rsa");

        // Both directions get the same list from `cipherOrder()`, which is recomputed for each
        // call.
        ctx.supportedCiphersCS().order(cipherOrder());
        ctx.supportedCiphersSC().order(cipherOrder());
        // aes256-ctr first, then aes128-ctr, each only if it is already offered
        preferCipher(ctx, "aes128-ctr");
        preferCipher(ctx, "aes256-ctr");

        // Iterating over a copied array lets entries be removed from the factory inside the loop.
        String[] supported_kex = ctx.supportedKeyExchanges().toArray();
        for (int x = 0; x < supported_kex.length; x++) {
            if (this.key_exchanges.indexOf(supported_kex[x].toLowerCase()) < 0)
                ctx.supportedKeyExchanges().remove(supported_kex[x]);
        }

        // A MAC missing from `macs_list` is removed from both directions here. The second loop
        // then catches names that exist only server-to-client.
        String[] macs = ctx.supportedMacsCS().toArray();
        for (int x = 0; x < macs.length; x++) {
            if (this.macs_list.indexOf("," + macs[x].trim().toLowerCase() + ",") < 0) {
                ctx.supportedMacsCS().remove(macs[x]);
                ctx.supportedMacsSC().remove(macs[x]);
            }
        }
        macs = ctx.supportedMacsSC().toArray();
        for (int x = 0; x < macs.length; x++) {
            if (this.macs_list.indexOf("," + macs[x].trim().toLowerCase() + ",") < 0)
                ctx.supportedMacsSC().remove(macs[x]);
        }
        // "none" is dropped even if it was listed in the port's settings.
        ctx.supportedMacsCS().remove("none");
        ctx.supportedMacsSC().remove("none");
        ctx.supportedCiphersCS().remove("none");
        ctx.supportedCiphersSC().remove("none");
        // Runs after the key-exchange filtering, so it sees only the key exchanges still offered.
        sha1KexPolicy(ctx);
        }

        // Both installs run in FIPS mode and outside it, after the algorithm lists are settled.
        branevik.server.ssh.synergy.SSHSynergyKexGuard.install(ctx);
        branevik.server.ssh.synergy.SSHSynergyGcm.install(ctx);

        if (!this.compression_allowed) {
            // Leaves "none" as the only compression in each direction.
            ctx.supportedCompressionsCS().removeAllBut("none");
            ctx.supportedCompressionsSC().removeAllBut("none");
        } else {
            // plain zlib is not offered
            ctx.supportedCompressionsCS().remove("zlib");
            ctx.supportedCompressionsSC().remove("zlib");
        }

        // Host keys must already be loaded by `loadHostKeys()`; keys loaded after this call do not
        // reach the context.
        for (int x = 0; x < this.host_keys.size(); x++)
            ctx.addHostKey((SshKeyPair) this.host_keys.elementAt(x));

        ctx.setSoftwareVersionComments(this.ssh_header);
        ctx.setSocketOptionKeepAlive(true);
        ctx.setSocketOptionTcpNoDelay(this.tcp_no_delay);
        ctx.setSocketOptionReuseAddress(true);
        ctx.setIdleConnectionTimeoutSeconds(this.session_timeout > 0 ? this.session_timeout : 2592000);
        // An explicit 0 is passed on; only the unset value -1 is skipped.
        if (this.keep_alive_interval >= 0)
            ctx.setKeepAliveInterval(this.keep_alive_interval);
        // no SSH_MSG_IGNORE packets on idle connections
        ctx.setSendIgnorePacketOnIdle(false);
        if (this.auth_timeout >= 0)
            ctx.setIdleAuthenticationTimeoutSeconds(this.auth_timeout);
    }

    /**
     * Offers only the algorithms FIPS mode allows, whatever this port's own settings are.
     */
    void fipsAlgorithms(SshServerContext ctx) throws Exception {
        // Turned off whatever `rsa_sha1_signatures` says.
        ctx.setSHA1SignaturesSupported(false);
        only(ctx.supportedKeyExchanges(), FipsSsh.kex());
        only(ctx.supportedPublicKeys(), FipsSsh.publicKeys());
        // Both cipher directions use the same FIPS list, with CBC names only when `allow_cbc` is
        // set.
        only(ctx.supportedCiphersCS(), FipsSsh.ciphers(allow_cbc));
        only(ctx.supportedCiphersSC(), FipsSsh.ciphers(allow_cbc));
        only(ctx.supportedMacsCS(), FipsSsh.macs());
        only(ctx.supportedMacsSC(), FipsSsh.macs());
    }

    /**
     * Offer, in the given order, only the allowed names the factory supports. When none of them
     * is supported, every name is removed.
     */
    static void only(com.sshtools.common.ssh.components.ComponentFactory factory, List<String> allowed) throws Exception {
        // `allowed` fixes the order. For example, allowed [a, b, c] with the factory supporting b,
        // c and d keeps [b, c].
        Vector keep = new Vector();
        for (int x = 0; x < allowed.size(); x++) {
            if (factory.names().contains(allowed.get(x)))
                keep.addElement(allowed.get(x));
        }
        // Copied before any removal so the loop can remove entries.
        String[] names = factory.toArray();
        // No overlap removes every name, leaving nothing of that kind to negotiate; `order()` is
        // then not called.
        if (keep.size() == 0) {
            for (int x = 0; x < names.length; x++)
                factory.remove(names[x]);
            return;
        }
        String[] s = new String[keep.size()];
        keep.copyInto(s);
        factory.order(s);
    }

    /**
     * Volatile and per config object, so repeated `apply()` calls, possibly from different
     * threads, log each case at most once.
     */
    volatile boolean sha1_logged = false;

    /**
     * SHA-1 key exchanges are not offered unless sha1_key_exchanges is set or they are all that
     * is offered. When they stay, the 64 byte key MACs and ciphers are not offered either, since
     * clients on Maverick Synergy before 3.1.8 can't use them after a SHA-1 key exchange, unless
     * those are all that is offered. Each case is logged once.
     */
    void sha1KexPolicy(SshServerContext ctx) {
        String[] kex = ctx.supportedKeyExchanges().toArray();
        Vector sha1_kex = new Vector();
        for (int x = 0; x < kex.length; x++) {
            // Matches names ending in "-sha1", for example diffie-hellman-group14-sha1,
            // case-insensitively.
            if (kex[x].toLowerCase().endsWith("-sha1"))
                sha1_kex.addElement(kex[x]);
        }
        if (sha1_kex.size() == 0)
            return;

        String port = server_item.getProperty("port", "");
        // With sha1_key_exchanges off and at least one other kex offered, the SHA-1 ones go. For
        // example, 3 offered with 1 SHA-1 removes that one and returns. Otherwise the SHA-1 key
        // exchanges stay and the code below runs.
        if (!this.sha1_key_exchanges && sha1_kex.size() < kex.length) {
            // a list that is only SHA-1 keeps it, there is nothing else to have
            String removed = "";
            for (int x = 0; x < sha1_kex.size(); x++) {
                ctx.supportedKeyExchanges().remove(sha1_kex.elementAt(x).toString());
                removed += (removed.equals("") ? "" : ",") + sha1_kex.elementAt(x);
            }
            if (!sha1_logged)
                branevik.handlers.Log.log("SSH_SERVER", 1, "SFTP port " + port + ": not offering the SHA-1 key exchanges " + removed + " (sha1_key_exchanges=true keeps them).");
            sha1_logged = true;
            return;
        }

        String removed = "";
        String kept = "";
        // a list with nothing but 64 byte key names is kept whole
        if (!onlyLongKeys(ctx.supportedMacsCS(), true) && !onlyLongKeys(ctx.supportedMacsSC(), true)) {
            removed = removeLongKeys(ctx.supportedMacsCS(), true);
            removeLongKeys(ctx.supportedMacsSC(), true);
        } else {
            kept = "MACs";
        }
        // Ciphers follow the same rule as MACs, and their names are appended to the same `removed`
        // list.
        if (!onlyLongKeys(ctx.supportedCiphersCS(), false) && !onlyLongKeys(ctx.supportedCiphersSC(), false)) {
            String ciphers = removeLongKeys(ctx.supportedCiphersCS(), false);
            removeLongKeys(ctx.supportedCiphersSC(), false);
            if (!ciphers.equals(""))
                removed += (removed.equals("") ? "" : ",") + ciphers;
        } else {
            kept += (kept.equals("") ? "" : " and ") + "ciphers";
        }
        // Both messages can appear in one call, and `sha1_logged` below suppresses later calls.
        if (!sha1_logged && !removed.equals(""))
            branevik.handlers.Log.log("SSH_SERVER", 0, "SFTP port " + port + ": offers SHA-1 key exchanges, so not offering " + removed + " because clients on Maverick Synergy before 3.1.8 (older CrushMFT 27 builds among them) can't use them after a SHA-1 key exchange.");
        if (!sha1_logged && !kept.equals(""))
            branevik.handlers.Log.log("SSH_SERVER", 0, "SFTP port " + port + ": offers SHA-1 key exchanges and only 64 byte key " + kept + ". Clients on Maverick Synergy before 3.1.8 (older CrushMFT 27 builds among them) derive those keys wrongly after a SHA-1 key exchange, so such a client that uses one of those with a SHA-1 key exchange and no GCM cipher will fail.");
        sha1_logged = true;
    }

    /** The algorithms that need a 64 byte key, 512-bit hash MACs and chacha20 ciphers. */
    static boolean longKey(String name, boolean mac) {
        name = name.toLowerCase();
        if (mac)
            return name.indexOf("512") >= 0;
        // For ciphers, only names starting with "chacha20" count.
        return name.startsWith("chacha20");
    }

    /** True when every offered name needs 64 bytes, i.e. nothing else is left to offer. */
    static boolean onlyLongKeys(com.sshtools.common.ssh.components.ComponentFactory factory, boolean mac) {
        String[] names = factory.toArray();
        for (int x = 0; x < names.length; x++) {
            if (!longKey(names[x], mac))
                return false;
        }
        // An empty factory returns false, so an empty list never counts as long-key-only.
        return names.length > 0;
    }

    /**
     * Removes every long-key name and returns them comma-joined, or "" when none were found.
     */
    static String removeLongKeys(com.sshtools.common.ssh.components.ComponentFactory factory, boolean mac) {
        String removed = "";
        String[] names = factory.toArray();
        for (int x = 0; x < names.length; x++) {
            if (longKey(names[x], mac)) {
                factory.remove(names[x]);
                removed += (removed.equals("") ? "" : ",") + names[x];
            }
        }
        return removed;
    }

    /**
     * The configured ciphers in their configured order, CBC ones only when allowed and
     * chacha20 only when allowed. Unknown names are skipped.
     */
    String[] cipherOrder() {
        Vector v = new Vector();
        for (int x = 0; x < this.ciphers.length; x++) {
            // Trimmed and lowercased, so " AES128-CTR" is accepted as "aes128-ctr".
            String c = this.ciphers[x].trim().toLowerCase();
            String name = null;
            // A CBC name is kept only when `allow_cbc` is set; otherwise `name` stays null and the
            // entry is skipped.
            if (c.equals("blowfish-cbc") || c.equals("3des-cbc") || c.equals("aes128-cbc") || c.equals("aes192-cbc") || c.equals("aes256-cbc"))
                name = this.allow_cbc ? c : null;
            else if (c.equals("chacha20poly1305@openssh.com") || c.equals("chacha20-poly1305@openssh.com"))
                name = this.allow_chacha ? "chacha20-poly1305@openssh.com" : null;
            else if (c.equals("aes128-ctr") || c.equals("aes192-ctr") || c.equals("aes256-ctr") || c.equals("arcfour") || c.equals("arcfour128") || c.equals("arcfour256") || c.equals("3des-ctr") || c.equals("aes128-gcm@openssh.com") || c.equals("aes256-gcm@openssh.com"))
                name = c;
            // chacha20poly1305@openssh.com is taken as chacha20-poly1305@openssh.com
            if (name != null && v.indexOf(name) < 0)
                v.addElement(name);
        }
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    /** Prefer a cipher only if it is already offered, never to offer one that was excluded. */
    void preferCipher(SshServerContext ctx, String name) {
        try {
            // Only an already-offered cipher is moved to position 0, so preferring never adds a
            // cipher.
            if (ctx.supportedCiphersCS().order().contains(name))
                ctx.setCipherPreferredPositionCS(name, 0);
            if (ctx.supportedCiphersSC().order().contains(name))
                ctx.setCipherPreferredPositionSC(name, 0);
        } catch (Exception e) {
            // A failure is logged at level 2 and not thrown, so `apply()` continues with the order
            // it has.
            branevik.handlers.Log.log("SSH_SERVER", 2, e);
        }
    }

    /**
     * Loads the enabled host keys, generating local key files that are missing.
     */
    public void loadHostKeys() {
        // Each key starts from a default path under the config folder.
        String rsa_key = branevik.handlers.ConfigFolder.hostKey("ssh_host_rsa_key");
        // A present `ssh_rsa_key`, even an empty one, replaces the default; `loadKey` then skips
        // an empty path.
        if (this.server_item.get("ssh_rsa_key") != null)
            rsa_key = server_item.getProperty("ssh_rsa_key", "");
        // RSA is enabled unless set otherwise; sizes are tried in the order given, and FIPS mode
        // drops 1024.
        if (server_item.getProperty("ssh_rsa_enabled", "true").equals("true"))
            loadKey(rsa_key, "ssh-rsa", fips ? "4096,3072,2048" : "4096,2048,1024");

        String dsa_key = branevik.handlers.ConfigFolder.hostKey("ssh_host_dsa_key");
        if (this.server_item.get("ssh_dsa_key") != null)
            dsa_key = server_item.getProperty("ssh_dsa_key", "");
        // A DSA key is never loaded here; enabling it only produces a log line and, in FIPS mode,
        // a FIPS entry.
        if (server_item.getProperty("ssh_dsa_enabled", "false").equals("true"))
            branevik.handlers.Log.log("SERVER", 0, "DSA SSH keys are no logner supported.  They are completely insecure and support has been removed.");
        if (this.fips && server_item.getProperty("ssh_dsa_enabled", "false").equals("true"))
            Fips.inForce("port.sftp.hostkey", "SFTP port " + server_item.getProperty("ip", "") + ":" +
                    server_item.getProperty("port", "") + ": ssh_dsa_enabled=true, no DSA host key");
        String ed25519_key = branevik.handlers.ConfigFolder.hostKey("ssh_host_ed25519_key");
        if (this.server_item.get("ssh_ed25519_key") != null)
            ed25519_key = server_item.getProperty("ssh_ed25519_key", "");
        // Writes the effective flag back so the property is always present afterwards; ECDSA below
        // does the same.
        server_item.put("ssh_ed25519_enabled", server_item.getProperty("ssh_ed25519_enabled", "false"));
        if (server_item.getProperty("ssh_ed25519_enabled", "false").equals("true"))
            loadKey(ed25519_key, "ed25519", "65535");

        String ecdsa_key = branevik.handlers.ConfigFolder.hostKey("ssh_host_ecdsa_key");
        if (this.server_item.get("ssh_ecdsa_key") != null)
            ecdsa_key = server_item.getProperty("ssh_ecdsa_key", "");
        server_item.put("ssh_ecdsa_enabled", server_item.getProperty("ssh_ecdsa_enabled", "false"));
        if (server_item.getProperty("ssh_ecdsa_enabled", "false").equals("true"))
            loadKey(ecdsa_key, "ecdsa", "521,384,256");

        // All four paths, defaults included, are written back, even for key types that were not
        // enabled.
        server_item.put("ssh_rsa_key", rsa_key);
        server_item.put("ssh_dsa_key", dsa_key);
        server_item.put("ssh_ecdsa_key", ecdsa_key);
        server_item.put("ssh_ed25519_key", ed25519_key);

        // a port without host keys fails every client's key exchange
        if (this.host_keys.size() == 0)
            branevik.handlers.Log.log("SSH_SERVER", 0, "No SSH host keys could be loaded for port " +
                    server_item.getProperty("port", "") + ".");
    }

    void loadKey(String key, String type, String bits) {
        // An empty path means no key of this type.
        if (key == null || key.toString().equals(""))
            return;
        try {
            // Keystore names are looked up uppercase with forward slashes, so "c:\keys\a" becomes
            // "C:/KEYS/A".
            if (Common.System2.containsKey("branevik.keystores." + key.toUpperCase().replace('\\', '/'))) {
                Properties p = (Properties) Common.System2.get("branevik.keystores." + key.toUpperCase().replace('\\', '/'));
                addHostKey(parseKey((byte[]) p.get("bytes")), key);
            } else if (new VRL(key).getProtocol().equalsIgnoreCase("FILE")) {
                // a missing local key file is generated
                addHostKey(loadOrGenerateKey(new VRL(key).getCanonicalPath().replace('\\', '/'), type, bits), key);
            } else {
                // remote key, downloaded
                VRL vrl = new VRL(key);
                GenericClient c = branevik.handlers.Common.getClient(branevik.handlers.Common.getBaseUrl(vrl.toString()), "SSHDaemmon", new Vector());
                // Connection settings carried in the URL are passed to the client.
                if (vrl.getConfig() != null && vrl.getConfig().size() > 0)
                    c.setConfigObj(vrl.getConfig());
                try {
                    c.login(vrl.getUsername(), vrl.getPassword(), null);
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    // The whole remote key file is copied into memory before parsing.
                    Common.streamCopier(null, null, c.download(vrl.getPath(), 0, -1, true, true), baos, false, true, true);
                    addHostKey(parseKey(baos.toByteArray()), key);
                } finally {
                    // Close runs even if logout throws.
                    try { c.logout(); } finally { c.close(); }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and this key is skipped; the other key types still load.
            branevik.handlers.Log.log("SERVER", 0, e);
        }
    }

    /** Adds a host key; in FIPS mode a weak key is reported instead of offered. */
    void addHostKey(SshKeyPair pair, String key) {
        if (this.fips) {
            // `weakKey` returns a description of a weak key or null; only a non-null result stops
            // the key.
            String weak = FipsSsh.weakKey(pair.getPublicKey().getAlgorithm(), pair.getPublicKey().getBitLength());
            if (weak != null) {
                String port = this.server_item.getProperty("ip", "") + ":" + this.server_item.getProperty("port", "");
                Fips.inForce("port.sftp.hostkey", "SFTP port " + port + ": " + weak +
                        " in " + new VRL(key).safe() + " is not offered");
                String why = "";
                // The message of the `FipsException` thrown by `Fips.refuse` is appended to the
                // log; if nothing is thrown, the text stays "".
                try { Fips.refuse("port.sftp.hostkey"); }
                catch (FipsException e) { why = e.getMessage(); }
                branevik.handlers.Log.log("SERVER", 0, "SFTP port " + port + ": the host key " + new VRL(key).safe() +
                        " is " + weak + ", not offered. " + why);
                // A weak key never reaches `host_keys`, so it is not offered.
                return;
            }
        }
        this.host_keys.addElement(pair);
    }

    static SshKeyPair parseKey(byte[] b) throws Exception {
        // `toKeyPair` is tried first with a null passphrase, then with "".
        SshPrivateKeyFile pkf = SFTPSynergyKeys.parse(b);
        try {
            return SFTPSynergyKeys.toKeyPair(pkf, b, null);
        } catch (Exception e) {
            // retry with an empty passphrase
            return SFTPSynergyKeys.toKeyPair(pkf, b, "");
        }
    }

    /** Loads the key file, generating a fresh one when the file is missing. */
    static SshKeyPair loadOrGenerateKey(String path, String type, String bits) throws Exception {
        // a missing key may be found elsewhere in the config folders
        String found = branevik.handlers.ConfigFolder.hostKeyElsewhere(path);
        // When the key is found at another path, that file is used and the configured path is left
        // for the operator to update.
        if (!found.equals(path))
            branevik.handlers.Log.log("SSH_SERVER", 0, "SSH host key " + path + " is missing; using " + found + ". Update the port's key path.");
        // Reading and writing both use `found`, not `path`, from here on.
        File_S f = new File_S(found);
        if (f.exists()) {
            java.io.RandomAccessFile ra = new java.io.RandomAccessFile(f, "r");
            // The file length is cast to int, and the whole file is read into one array.
            byte[] b = new byte[(int) ra.length()];
            try { ra.readFully(b); } finally { ra.close(); }
            return parseKey(b);
        }
        // try each key size in turn until one is generated
        Exception last_e = null;
        // For example "4096,2048,1024" tries 4096 first and falls back only when generating at
        // that size throws.
        for (int x = 0; x < bits.split(",").length; x++) {
            try {
                SshKeyPair pair = SshKeyPairGenerator.generateKeyPair(type, Integer.parseInt(bits.split(",")[x]));
                String comment = type + " host key";
                // The private key is written unencrypted, with an empty passphrase, next to a
                // ".pub" file holding the public key.
                byte[] prv = new OpenSSHPrivateKeyFile(pair, "", comment).getFormattedKey();
                byte[] pub = SshPublicKeyFileFactory.create(pair.getPublicKey(), comment, 1).getFormattedKey();
                java.io.FileOutputStream out = new java.io.FileOutputStream(f);
                try { out.write(prv); } finally { out.close(); }
                out = new java.io.FileOutputStream(new File_S(f.getAbsolutePath() + ".pub"));
                try { out.write(pub); } finally { out.close(); }
                branevik.handlers.Log.log("SSH_SERVER", 0, "Generated SSH host key " + type + " in " + path);
                return pair;
            } catch (Exception e) {
                last_e = e;
            }
        }
        // `split` always yields at least one element, so `last_e` is set whenever the loop ends
        // without returning.
        throw last_e;
    }
}
