package branevik.server.nfs;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.KerberosCredentials;
import com.branevik.client.Worker;
import com.branevik.utils.kerberos.JdkGss;
import com.branevik.utils.kerberos.KerberosLogin;
import com.branevik.utils.kerberos.KerberosSettings;
import com.branevik.utils.kerberos.PrincipalMap;

import branevik.handlers.Log;
import branevik.handlers.UserTools;
import branevik.server.KerberosConfig;
import branevik.server.ServerStatus;
import branevik.server.daemon.GenericServer;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.kerberos.KerberosPrincipal;

import net.velledex.rpc.RpcConnection;
import net.velledex.rpc.RpcServerConfig;
import net.velledex.rpc.gss.GssServerAuth;
import net.velledex.rpc.gss.GssService;
import net.velledex.server.Nfs4Server;
import net.velledex.server.Nfs4ServerConfig;
import net.velledex.server.vfs.NfsFile;
import net.velledex.server.vfs.NfsFileSystem;
import net.velledex.util.NfsLog;

import org.ietf.jgss.GSSCredential;

/**
 * One NFSv4.1 engine per NFS-serving listening port, keyed by ip:port.
 *
 * Kerberos only: a port without a usable Kerberos credential serves nothing.
 */
public class NfsPortBridge {
    /** ip:port -> engine. */
    private static Hashtable bridges = new Hashtable();

    /** subject -> time of its last message, so a subject is logged at most once a minute. */
    private static Hashtable logged = new Hashtable();

    /** ip:port -> {signature, reason}: why a port that should serve could not build its engine. Cleared
     *  once the port builds one. */
    private static Hashtable failures = new Hashtable();

    /** ip:port -> signature whose engine portStatus has already asked to be built. */
    private static Hashtable warmed = new Hashtable();

    /** The library's log sink is installed once per process, not once per engine. */
    private static boolean library_log_installed = false;

    Properties server_item = null;
    String key = "";

    /** Every setting the engine is built from: a change to any of it rebuilds the engine. */
    String signature = "";
    Nfs4Server server = null;
    GSSCredential credential = null;
    CrushNfsAuthenticator authenticator = null;
    /**
     * volatile because serve and isStopped read it without holding the bridges lock.
     */
    private volatile boolean stopped = false;

    PrincipalMap principals = null;
    boolean allow_machine_principals = true;
    boolean read_only = false;

    /** The NFSv4 id domain, from nfs_id_domain. */
    String id_domain = "";

    private NfsPortBridge(Properties server_item) throws Exception {
        this.server_item = server_item;
        // key and signature are set before build, so a shutdown after a failed build can still
        // name the port.
        this.key = key_for(server_item);
        this.signature = signature_for(server_item);
        try {
            build();
        } catch (Exception e) {
            // A half-built engine is closed before the failure is passed on.
            shutdown();
            throw e;
        }
    }

    private static String key_for(Properties server_item) {
        return server_item.getProperty("ip", "lookup") + ":" + server_item.getProperty("port", "2049");
    }

    /** Every value build() reads off the port item, and the credential the port names. */
    private static String signature_for(Properties server_item) {
        StringBuffer sb = new StringBuffer();
        sb.append("enabled=").append(server_item.getProperty("enabled", "true").trim().toLowerCase()).append("|");
        String[] as_written = new String[] {"ip", "port", "linkedServer", "nfs_kerberos_credential", "nfs_kerberos_krb5_conf", "nfs_kerberos_realms", "nfs_kerberos_user_map", "nfs_id_domain"};
        for (int x = 0; x < as_written.length; x++) {
            sb.append(as_written[x]).append("=").append(server_item.getProperty(as_written[x], "").trim()).append("|");
        }
        sb.append("nfs_kerberos_keep_realm=").append(bool(server_item, "nfs_kerberos_keep_realm", false)).append("|");
        // say is false here because the signature is computed on every status call and must not
        // log.
        sb.append("nfs_min_security=").append(service(server_item.getProperty("nfs_min_security", ""), false)).append("|");
        // Clamped the same way build clamps it, so 0 and 1 give the same signature.
        sb.append("nfs_kerberos_context_hours=").append(Math.max(1, num(server_item, "nfs_kerberos_context_hours", 10))).append("|");
        sb.append("nfs_allow_machine_principals=").append(bool(server_item, "nfs_allow_machine_principals", true)).append("|");
        sb.append("nfs_read_only=").append(bool(server_item, "nfs_read_only", false)).append("|");
        sb.append("nfs_lease_secs=").append(num(server_item, "nfs_lease_secs", 90)).append("|");
        sb.append("nfs_max_connections=").append(num(server_item, "nfs_max_connections", 256)).append("|");
        // The named credential: its keytab, its principal and whether the keytab is a file.
        Properties row = KerberosCredentials.find(ServerStatus.server_settings.get("kerberos_credentials"), server_item.getProperty("nfs_kerberos_credential", "").trim());
        if (row != null) {
            sb.append("credential=").append(row.getProperty("keytab", "").trim()).append("|").append(row.getProperty("principal", "").trim()).append("|").append(new File_S(row.getProperty("keytab", "").trim()).isFile()).append("|");
        }
        return sb.toString();
    }

    public static NfsPortBridge forPort(Properties server_item) throws Exception {
        synchronized (bridges) {
            String key = key_for(server_item);
            NfsPortBridge b = (NfsPortBridge) bridges.get(key);
            // An engine is reused only when it is still running, was built from this very
            // Properties object, and every setting in its signature is unchanged. Otherwise it is
            // rebuilt.
            if (b != null && !b.stopped && b.server_item == server_item && b.signature.equals(signature_for(server_item))) {
                return b;
            }
            if (b != null) {
                // A setting the engine was built from has changed: drop the old engine and build a new one.
                Log.log("SERVER", 0, "NFS settings changed on " + key + "; rebuilding and dropping its connections.");
                bridges.remove(key);
                b.shutdown();
            }
            try {
                // The engine is built while the bridges lock is held, so a second caller for any
                // port waits instead of building a duplicate.
                b = new NfsPortBridge(server_item);
            } catch (Exception e) {
                // The failure is stored with the signature it was built from, so portStatus shows
                // it only while the settings are the same.
                failures.put(key, new String[] {signature_for(server_item), "" + e.getMessage()});
                throw e;
            }
            failures.remove(key);
            bridges.put(key, b);
            return b;
        }
    }

    /** The port's listener is stopping: stop its engine and drop its connections. A restart whose
     *  settings are unchanged keeps the engine. */
    public static void portStopped(String listen_ip, int listen_port, Properties server_item, boolean restarting) {
        String old_key = listen_ip + ":" + listen_port;
        NfsPortBridge b = null;
        synchronized (bridges) {
            b = (NfsPortBridge) bridges.get(old_key);
            // A restart keeps the engine only when the port key and the signature both match what
            // it was built with. A port that moves to another ip:port always gets a new engine.
            if (b != null && restarting && !b.stopped && old_key.equals(key_for(server_item)) && b.signature.equals(signature_for(server_item))) {
                return;
            }
            // Clearing these lets the next status call report afresh and start a new build.
            warmed.remove(old_key);
            failures.remove(old_key);
            if (b == null) {
                return;
            }
            bridges.remove(old_key);
        }
        Log.log("SERVER", 0, "NFS engine on " + b.key + " stopping: its connections are dropped and every client's state is released. A client that is still mounted carries on by itself when the port is back; a file it had open has to be opened again.");
        // The engine is shut down outside the lock, so a slow close does not hold up other ports.
        b.shutdown();
    }

    /** The port's status line: the note, followed by why the port is not serving NFS when it is not.
     *  When nothing is known yet for the current settings, the engine is built once on a worker thread,
     *  so a broken port shows its error before a client tries it. */
    public static String portStatus(final Properties server_item, boolean listening, String note, String[] health) {
        if (note == null) {
            note = "";
        }
        // A port that is not listening or is disabled shows only its note.
        if (!listening || !server_item.getProperty("enabled", "true").equalsIgnoreCase("true")) {
            return note;
        }
        String why = "";
        String[] refusal = refusal(server_item);
        if (refusal != null) {
            why = refusal[0];
        } else {
            final String key = key_for(server_item);
            String signature = signature_for(server_item);
            String[] failed = (String[]) failures.get(key);
            if (failed != null && failed[0].equals(signature)) {
                // A message that opens like a sentence, as in "The keytab ...", gets a lowercase
                // first letter so it reads on after "Not serving NFS: ". Messages starting with
                // "Kerberos" keep their capital.
                why = failed[1].length() > 1 && Character.isUpperCase(failed[1].charAt(0)) && Character.isLowerCase(failed[1].charAt(1)) && !failed[1].startsWith("Kerberos") ? failed[1].substring(0, 1).toLowerCase() + failed[1].substring(1) : failed[1];
            } else if (!signature.equals(warmed.put(key, signature))) {
                try {
                    Worker.startWorker(new Runnable() {
                        public void run() {
                            try {
                                forPort(server_item);
                            } catch (Throwable t) {
                                logOncePerMinute("port:" + key, "NFS port " + key + " cannot serve: " + t.getMessage());
                            }
                        }
                    }, "NFS engine for " + key);
                } catch (Throwable t) {
                    // The worker could not start, so the mark is dropped and the next status call
                    // tries again.
                    warmed.remove(key);
                }
            }
        }
        if (why.equals("")) {
            return note;
        }
        GenericServer.lowerHealth(health, "bad");
        // Parentheses in the reason are shown as brackets.
        why = "Not serving NFS: " + why.replace('(', '[').replace(')', ']');
        return note.equals("") ? why : note + " " + why;
    }

    /** Why the port may not be served, as {reason, what to do}, or null when it may. Used by build()
     *  and by the port's status line. */
    private static String[] refusal(Properties server_item) {
        if (Common.dmz_mode) {
            return new String[] {"an NFS port cannot be served by a DMZ node.", "There are no accounts here, and a Kerberos login has no password to pass inward. Define the port on the internal server."};
        }
        // Behind the PROXY protocol the engine would see every client as the balancer.
        if (bool(server_item, "proxy_header", false) || bool(server_item, "proxy_header_v2", false)) {
            return new String[] {"an NFS port cannot sit behind the PROXY protocol.", "The engine would take every client for the balancer. Turn proxy_header off for this port."};
        }
        String named = server_item.getProperty("nfs_kerberos_credential", "").trim();
        if (named.equals("")) {
            String old = server_item.getProperty("nfs_kerberos_keytab", "").trim().equals("") ? "" : " The keytab path written on the port itself, nfs_kerberos_keytab, is no longer read: put that keytab into a credential and name the credential.";
            return new String[] {"no Kerberos credential is chosen for this port.", "NFS is served with Kerberos only. Define a credential in the server's preferences, under Kerberos, whose keytab holds nfs/<the name clients mount>@REALM, and name it on this port in nfs_kerberos_credential." + old};
        }
        Properties row = KerberosCredentials.find(ServerStatus.server_settings.get("kerberos_credentials"), named);
        if (row == null) {
            return new String[] {"the Kerberos credential '" + named + "' is not defined.", "This port names it in nfs_kerberos_credential, and the server's preferences, under Kerberos, hold none of that name."};
        }
        String keytab = row.getProperty("keytab", "").trim();
        if (keytab.equals("")) {
            return new String[] {"the Kerberos credential '" + named + "' has no keytab file.", "Give it one in the server's preferences, under Kerberos."};
        }
        if (!new File_S(keytab).isFile()) {
            return new String[] {"the keytab of the Kerberos credential '" + named + "' does not exist or is not a file.", "It is " + keytab + "."};
        }
        return null;
    }

    /** Logs the message unless the same subject was logged within the last minute. */
    public static void logOncePerMinute(String subject, String message) {
        long now = System.currentTimeMillis();
        synchronized (logged) {
            Long last = (Long) logged.get(subject);
            if (last != null && now - last < 60000) {
                return;
            }
            // Clearing bounds the map at about 2000 subjects. After a clear, every subject may log
            // again at once.
            if (logged.size() > 2000) {
                logged.clear();
            }
            logged.put(subject, now);
        }
        Log.log("SERVER", 0, message);
    }

    /** Hands an accepted socket to the engine. Throws when this bridge has been stopped. */
    public RpcConnection serve(Socket sock) throws Exception {
        if (stopped) {
            throw new Exception("The NFS engine on " + key + " has been stopped.");
        }
        return server.serveSocket(sock);
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Stops the engine, ends this bridge's NFS logins and releases the credential. */
    private void shutdown() {
        // stopped is set first, so serve refuses new sockets while the rest closes. Each step has
        // its own try, so one failure does not skip the others. The fields may still be null when
        // a build failed partway.
        stopped = true;
        try {
            if (server != null) {
                server.close();
            }
        } catch (Throwable t) {
            Log.log("SERVER", 1, "NFS engine on " + key + " did not close cleanly: " + t);
        }
        try {
            NfsUserSession.closeAll(this);
        } catch (Throwable t) {
            Log.log("SERVER", 1, "NFS logins on " + key + " did not end cleanly: " + t);
        }
        try {
            if (credential != null) {
                credential.dispose();
            }
        } catch (Throwable t) {
            Log.log("SERVER", 2, "" + t);
        }
        credential = null;
    }

    private void build() throws Exception {
        String[] refusal = refusal(server_item);
        if (refusal != null) {
            // The refusal's reason gets a capital and is followed by its advice, making one
            // sentence pair for the exception.
            throw new Exception(refusal[0].substring(0, 1).toUpperCase() + refusal[0].substring(1) + " " + refusal[1]);
        }

        // Fail early when the loaded NFS classes lack a method this server calls.
        requireLibrary();

        // refusal() has already checked that the credential is defined.
        String named = server_item.getProperty("nfs_kerberos_credential", "").trim();
        Properties row = KerberosCredentials.find(ServerStatus.server_settings.get("kerberos_credentials"), named);
        String keytab = row.getProperty("keytab", "").trim();
        String principal = row.getProperty("principal", "").trim();

        // Refuse a file that is not a keytab before it reaches the Kerberos library.
        if (!NfsPortBridge.looksLikeKeytab(keytab)) {
            throw new Exception("The keytab of the Kerberos credential '" + named + "', " + keytab + ", is not a keytab file.");
        }
        // Refuse a keytab no NFS client could log in with.
        String keytab_problem = keytabProblem(named, keytab, principal);
        if (keytab_problem != null) {
            throw new Exception(keytab_problem);
        }
        // Kerberos settings on the port itself are no longer read; say so.
        if (!server_item.getProperty("nfs_kerberos_keytab", "").trim().equals("") || !server_item.getProperty("nfs_kerberos_principal", "").trim().equals("")) {
            Log.log("SERVER", 0, "NFS port " + key + ": nfs_kerberos_keytab and nfs_kerberos_principal on the port itself are no longer read. The port accepts with the credential '" + named + "'.");
        }
        // Kerberos messages go into the server log.
        KerberosLogin.setLog((level, message) -> Log.log("KERBEROS", level, message));

        // An empty principal becomes null, which, as the ready message states, accepts every
        // principal in the keytab.
        KerberosSettings settings = KerberosSettings.acceptor(principal.equals("") ? null : principal, keytab);
        String krb5_conf = server_item.getProperty("nfs_kerberos_krb5_conf", "").trim();
        if (!krb5_conf.equals("")) {
            settings = settings.krb5Conf(krb5_conf);
        }
        KerberosLogin login = KerberosLogin.get(settings);
        if (!krb5_conf.equals("")) {
            serverKrb5Conf(krb5_conf);
        }

        Set<String> trusted = NfsPortBridge.realms(server_item.getProperty("nfs_kerberos_realms", ""));
        String default_realm = NfsPortBridge.defaultRealm();
        // An empty trusted list means the default realm alone, so with no default realm no client
        // could be admitted.
        if (trusted.isEmpty() && default_realm == null) {
            // An empty list of trusted realms means the default realm alone.
            throw new Exception("This port trusts no Kerberos realm. Its list of trusted realms is empty, which means the default realm alone, and this machine has none, as a server without a krb5.conf does not. Name the realms this port trusts, or give it a krb5.conf.");
        }

        credential = JdkGss.acceptorCredential(login);
        principals = new PrincipalMap(default_realm, trusted, !bool(server_item, "nfs_kerberos_keep_realm", false), NfsPortBridge.userMap(server_item.getProperty("nfs_kerberos_user_map", "")), NfsPortBridge.fold());
        allow_machine_principals = bool(server_item, "nfs_allow_machine_principals", true);
        read_only = bool(server_item, "nfs_read_only", false);
        id_domain = server_item.getProperty("nfs_id_domain", "").trim();
        GssService minimum = NfsPortBridge.service(server_item.getProperty("nfs_min_security", ""), true);

        int hours = NfsPortBridge.num(server_item, "nfs_kerberos_context_hours", 10);
        if (hours < 1) {
            hours = 1;
        }
        // The RPC layer requires at most integrity; the full minimum is enforced per file through
        // minimumFileService.
        GssServerAuth auth = GssServerAuth.krb5(credential).minimumService(minimum == GssService.PRIVACY ? GssService.INTEGRITY : minimum).maxContextAge(Duration.ofHours(hours));
        this.authenticator = new CrushNfsAuthenticator(this);
        RpcServerConfig rpc = RpcServerConfig.defaults().auth(auth).maxConnections(NfsPortBridge.num(server_item, "nfs_max_connections", 256));

        Nfs4ServerConfig config = Nfs4ServerConfig.defaults().authenticator(authenticator).minimumFileService(minimum).leaseSeconds(NfsPortBridge.num(server_item, "nfs_lease_secs", 90)).filehandleCacheSize(200000).rpc(rpc);

        NfsPortBridge.installLibraryLog();
        server = new Nfs4Server(config);
        // The port's own listener accepts the connections; the engine opens no listening socket.
        server.startWithoutListener();
        Log.log("SERVER", 0, "NFS engine ready on " + key + " (NFSv4.1, Kerberos only, " + minimum.label() + " or stronger, credential '" + named + "', " + (principal.equals("") ? "every principal in " + keytab : principal) + ", " + principals + (read_only ? ", read only" : "") + "). Users still need nfs:0 in their allowed_protocols before any of them can log in.");
    }

    /** Publishes the port's krb5.conf path to the server's Kerberos configuration. */
    private static void serverKrb5Conf(String path) {
        KerberosConfig.publish(path);
    }

    /** A keytab starts with byte 5 followed by version 1 or 2. */
    private static boolean looksLikeKeytab(String path) {
        try {
            try (java.io.InputStream in = new java.io.FileInputStream(new File_S(path))) {
                int first = in.read();
                int second = in.read();
                // A file shorter than two bytes reads -1 and is refused.
                return first == 5 && (second == 1 || second == 2);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Why no NFS client could log in with this keytab, or null when one could or the keytab cannot be
     *  listed. */
    private static String keytabProblem(String named, String keytab, String principal) {
        java.util.Vector held = keytabPrincipals(keytab);
        // An unreadable listing is left for the engine to report.
        if (held == null) {
            return null;
        }
        if (!principal.equals("")) {
            if (!isNfsPrincipal(principal)) {
                return "The Kerberos credential '" + named + "' names the principal " + principal + ", which is not an nfs/ principal, so no client could log in. An NFS client asks for a ticket for nfs/ and the host name it mounts. Name that principal in the credential, or leave its principal empty to accept every principal of its keytab.";
            }
            // A principal with a backslash is not checked against the listing.
            if (principal.indexOf('\\') >= 0) {
                return null;
            }
            // A principal written without a realm is compared with the keytab's names without theirs.
            for (int x = 0; x < held.size(); x++) {
                String one = held.elementAt(x).toString();
                if (principal.indexOf('@') < 0 && one.indexOf('@') >= 0) {
                    one = one.substring(0, one.lastIndexOf('@'));
                }
                if (principal.equalsIgnoreCase(one)) {
                    return null;
                }
            }
            return "The keytab of the Kerberos credential '" + named + "' has no key for " + principal + ", the principal the credential names, so no client could log in. It holds " + listed(held) + ". It is " + keytab + ".";
        }
        for (int x = 0; x < held.size(); x++) {
            if (isNfsPrincipal(held.elementAt(x).toString())) {
                return null;
            }
        }
        return "The keytab of the Kerberos credential '" + named + "' holds no nfs/ principal, so no client could log in. It holds " + listed(held) + ". An NFS client asks for a ticket for nfs/ and the host name it mounts: give the credential a keytab that holds that principal as well. It is " + keytab + ".";
    }

    private static boolean isNfsPrincipal(String principal) {
        String p = principal.trim().toLowerCase(java.util.Locale.ROOT);
        // "nfs/" must be followed by at least one character before any realm, so "nfs/@REALM" is
        // not an nfs principal.
        return p.startsWith("nfs/") && p.length() > 4 && p.charAt(4) != '@';
    }

    private static String listed(java.util.Vector names) {
        if (names.size() == 0) {
            return "no principal at all";
        }
        StringBuffer sb = new StringBuffer();
        // At most four names are shown. With six, the text is the first four and " and 2 more".
        for (int x = 0; x < names.size() && x < 4; x++) {
            sb.append(x == 0 ? "" : ", ").append(names.elementAt(x));
        }
        if (names.size() > 4) {
            sb.append(" and ").append(names.size() - 4).append(" more");
        }
        return sb.toString();
    }

    /** The principals of a version 2 keytab, or null when the file is too large, is not version 2, holds
     *  an entry that does not parse, or cannot be read. A negative entry size is a hole that is skipped;
     *  a size of 0 ends the listing. */
    private static java.util.Vector keytabPrincipals(String path) {
        java.util.Vector found = new java.util.Vector();
        File_S file = new File_S(path);
        // A file over 4 MiB is not listed at all, which bounds the time and memory spent here.
        if (file.length() > 4 * 1024 * 1024) {
            return null;
        }
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(file)))) {
            // Only version 2 is listed, although looksLikeKeytab also accepts version 1. A version
            // 1 keytab therefore yields null, and keytabProblem lets it through unchecked.
            if (in.read() != 5 || in.read() != 2) {
                return null;
            }
            for (;;) {
                int first = in.read();
                if (first < 0) {
                    break;
                }
                // Each entry starts with a signed, big-endian 32-bit size. The first byte is
                // shifted up unmasked, so a high bit gives a negative size; for example FF FF FF
                // F0 is -16, a 16-byte hole.
                int size = first << 24 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
                if (size == 0) {
                    break;
                }
                if (size < 0) {
                    // The size is negated as a long because negating Integer.MIN_VALUE as an int
                    // would stay negative.
                    long hole = -(long) size;
                    while (hole > 0) {
                        long skipped = in.skip(hole);
                        // When skip makes no progress, one byte is read to tell a stalled stream
                        // from the end of the file. The end returns the principals found so far,
                        // not null.
                        if (skipped <= 0) {
                            if (in.read() < 0) {
                                return found;
                            }
                            skipped = 1;
                        }
                        hole -= skipped;
                    }
                    continue;
                }
                // A single entry over 64 KiB is taken as a file that does not parse, not as an
                // entry to allocate.
                if (size > 65536) {
                    return null;
                }
                byte[] entry = new byte[size];
                in.readFully(entry);
                java.io.DataInputStream e = new java.io.DataInputStream(new java.io.ByteArrayInputStream(entry));
                int components = e.readUnsignedShort();
                String realm = counted(e);
                StringBuffer name = new StringBuffer();
                for (int x = 0; x < components; x++) {
                    name.append(x == 0 ? "" : "/").append(counted(e));
                }
                // Too short for the fields after the name, or a key longer than what is left: not a
                // keytab entry.
                if (e.available() < 13) {
                    return null;
                }
                e.skipBytes(11);
                if (e.readUnsignedShort() > e.available()) {
                    return null;
                }
                String principal = name + "@" + realm;
                // A keytab holds one entry per key version and encryption type, so one principal
                // can appear many times. It is listed once.
                if (!found.contains(principal)) {
                    found.addElement(principal);
                }
            }
            return found;
        } catch (Exception e) {
            return null;
        }
    }

    private static String counted(java.io.DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        // The name bytes are read as UTF-8.
        return new String(b, "UTF8");
    }

    /** Checks that the loaded NFS and Kerberos classes have every method this server calls. */
    private static void requireLibrary() throws Exception {
        try {
            Nfs4Server.class.getMethod("startWithoutListener");
            Nfs4Server.class.getMethod("serveSocket", Socket.class);
            GssServerAuth.class.getMethod("krb5", GSSCredential.class);
            NfsFileSystem.class.getMethod("openCountChanged", NfsFile.class, int.class, int.class);
            Nfs4ServerConfig.class.getMethod("minimumFileService", GssService.class);
            JdkGss.class.getMethod("acceptorCredential", KerberosLogin.class);
        } catch (Throwable t) {
            throw new Exception("The NFS classes that loaded are older than this server needs (" + t + "). net.velledex came from " + where(Nfs4Server.class) + " and the Kerberos helper from " + where(JdkGss.class) + ". CrushMFT.jar has to carry nfs4-server.jar, nfs4-client.jar and CrushUtils.jar of one build, ahead of any copy in plugins/lib.");
        }
    }

    private static String where(Class c) {
        try {
            return "" + c.getProtectionDomain().getCodeSource().getLocation();
        } catch (Throwable t) {
            return "an unknown location";
        }
    }

    /** The default realm of this machine's Kerberos configuration, or null when there is none. */
    private static String defaultRealm() {
        try {
            // A principal given without a realm takes the configured default realm. When none can
            // be found, the lookup throws and null is returned.
            return new KerberosPrincipal("branevik").getRealm();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Trusted realms, comma separated. */
    private static Set<String> realms(String list) {
        Set<String> out = new LinkedHashSet<String>();
        String[] parts = list.split(",");
        for (int x = 0; x < parts.length; x++) {
            // Blank items are skipped, so an empty setting gives an empty set.
            if (!parts[x].trim().equals("")) {
                out.add(parts[x].trim());
            }
        }
        return out;
    }

    /** principal=user pairs, comma separated. */
    private static Map<String, String> userMap(String list) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        String[] parts = list.split(",");
        for (int x = 0; x < parts.length; x++) {
            // Split at the last '='.
            int i = parts[x].lastIndexOf("=");
            if (i > 0) {
                String from = parts[x].substring(0, i).trim();
                String to = parts[x].substring(i + 1).trim();
                if (!from.equals("") && !to.equals("")) {
                    out.put(from, to);
                }
            }
        }
        return out;
    }

    /** The case usernames are folded to, from the server's username settings. */
    private static PrincipalMap.Fold fold() {
        if (ServerStatus.BG("lowercase_usernames")) {
            return PrincipalMap.Fold.LOWER;
        }
        if (ServerStatus.BG("username_uppercase")) {
            return PrincipalMap.Fold.UPPER;
        }
        return PrincipalMap.Fold.NONE;
    }

    /** The account a principal maps to on this port and, when its login would be refused, why.
     *  @return {account, reason}: reason empty when the login is admitted. */
    public static String[] kerberosDecision(Properties server_item, String principal) {
        java.util.Set<String> trusted = NfsPortBridge.realms(server_item.getProperty("nfs_kerberos_realms", ""));
        String default_realm = NfsPortBridge.defaultRealm();
        if (trusted.isEmpty() && default_realm == null) {
            return new String[] {"", "this port trusts no realm: name its Trusted realms, or set a default realm under Preferences, Kerberos"};
        }
        // This is built the same way as in build, so the decision shown matches what the engine
        // would do.
        PrincipalMap map = new PrincipalMap(default_realm, trusted, !NfsPortBridge.bool(server_item, "nfs_kerberos_keep_realm", false), NfsPortBridge.userMap(server_item.getProperty("nfs_kerberos_user_map", "")), NfsPortBridge.fold());
        PrincipalMap.Result r = map.map(principal);
        if (!r.accepted()) {
            return new String[] {"", r.refusal()};
        }
        String account = r.username();
        String group = server_item.getProperty("linkedServer", "");
        try {
            Properties u = UserTools.ut.getUser(group, account, true);
            if (u != null && u.getProperty("username", "").equalsIgnoreCase("template") && !account.equalsIgnoreCase("template")) {
                // An unknown name is answered by the group's template account, and a template login
                // needs a password.
                return new String[] {account, "there is no account '" + account + "' in user connection group '" + group + "', and its 'template' account answers such names, so the login plugins are not asked, and a template login needs a password"};
            }
        } catch (Exception e) {
            return new String[] {account, "the account '" + account + "' could not be looked up: " + e.getMessage()};
        }
        return new String[] {account, ""};
    }

    /** nfs_min_security as a GssService: krb5, krb5i or krb5p, anything else taken as krb5p. When say is
     *  set, an unknown value is logged. */
    private static GssService service(String s, boolean say) {
        String want = s == null ? "" : s.trim().toLowerCase();
        // An empty setting means krb5p, the strictest level.
        if (want.equals("") || want.equals("krb5p")) {
            return GssService.PRIVACY;
        }
        if (want.equals("krb5")) {
            return GssService.NONE;
        }
        if (want.equals("krb5i")) {
            return GssService.INTEGRITY;
        }
        if (say) {
            Log.log("SERVER", 0, "NFS: '" + s + "' is not krb5, krb5i or krb5p; nfs_min_security is taken as krb5p, the strictest.");
        }
        return GssService.PRIVACY;
    }

    /** Routes the NFS library's log into the server log. The library's level is only ever lowered here,
     *  and the sink is installed once per process. */
    private static synchronized void installLibraryLog() {
        NfsLog.Level wanted = Log.log("NFS_SERVER", 2, "") ? NfsLog.Level.DEBUG : NfsLog.Level.WARN;
        // The level is set only when wanted is below the current level by ordinal, so a more
        // verbose level set earlier is never undone here.
        if (wanted.ordinal() < NfsLog.level().ordinal()) {
            NfsLog.setLevel(wanted);
        }
        if (library_log_installed) {
            return;
        }
        NfsLog.setSourceSink(new NfsLog.Sink() {
            public void accept(NfsLog.Level l, String source, String message) {
                String tag = NfsLog.sideOf(source) == NfsLog.Side.SERVER ? "NFS_SERVER" : "NFS_CLIENT";
                int level = (l == NfsLog.Level.ERROR || l == NfsLog.Level.WARN) ? 1 : 2;
                Log.log(tag, level, "[" + l + "] " + message);
            }
        });
        library_log_installed = true;
    }

    static boolean bool(Properties server_item, String key, boolean fallback) {
        String s = server_item.getProperty(key, "");
        if (s.equals("")) {
            return fallback;
        }
        // Any non-empty value other than "true", in any case, counts as false.
        return s.equalsIgnoreCase("true");
    }

    static int num(Properties server_item, String key, int fallback) {
        try {
            String s = server_item.getProperty(key, "");
            if (s.equals("")) {
                return fallback;
            }
            // A value that does not parse falls back. No range is checked, so a negative number
            // passes through.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
