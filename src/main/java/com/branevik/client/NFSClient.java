package com.branevik.client;

import com.branevik.job.JobBroker;
import com.branevik.utils.kerberos.KerberosErrors;
import com.branevik.utils.kerberos.KerberosLogin;
import com.branevik.utils.kerberos.KerberosSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import net.velledex.client.Nfs4AccessDeniedException;
import net.velledex.client.Nfs4Client;
import net.velledex.client.Nfs4Config;
import net.velledex.client.Nfs4Connection;
import net.velledex.client.Nfs4Credentials;
import net.velledex.client.Nfs4FileExistsException;
import net.velledex.client.Nfs4FileInfo;
import net.velledex.client.Nfs4LockedException;
import net.velledex.client.Nfs4Mount;
import net.velledex.client.Nfs4NoSuchFileException;
import net.velledex.client.Nfs4NotEmptyException;
import net.velledex.client.Nfs4OutOfSpaceException;
import net.velledex.client.Nfs4SessionExpiredException;
import net.velledex.client.Nfs4StaleHandleException;
import net.velledex.client.Nfs4WrongTypeException;
import net.velledex.rpc.RpcConfig;
import net.velledex.rpc.gss.GssConfig;
import net.velledex.rpc.gss.GssService;
import net.velledex.util.NfsLog;

/**
 * An NFS server mounted over NFSv4.1, through the nfs4-client library.
 *
 * <h3>What an item has to say before this will connect</h3>
 * <p>
 * An NFS item must carry its security flavour.  For <b>security=sys</b> it
 * must carry a numeric <b>uid</b> (and normally <b>gid</b>).  There is no
 * safe default for that, and this class refuses an item that has neither.
 * Note that 0 is a numeric uid, it is root, and typing 0 into the field is
 * an explicit choice.
 * </p>
 * <p>
 * For <b>security=krb5</b>, <b>krb5i</b> or <b>krb5p</b> the item names a
 * Kerberos credential, defined in the server's preferences (Preferences,
 * Kerberos), and every RPC is authenticated as the principal that
 * credential holds. Keytabs are not held on the item, because an item
 * could then be pointed at any keytab this server can read. The item
 * carries no keytab path of its own.
 * </p>
 * <p>
 * An NFS item that holds Kerberos settings while its flavour is not krb5
 * refuses to connect as well: it was clearly filled in meaning to be
 * secure, and refusing is better than quietly opening an unauthenticated
 * mount.
 * </p>
 * <p>
 * Identity here is fixed for the connection, and changing it tears the
 * connection down and builds a new one.
 * </p>
 */
public class NFSClient extends GenericClient {

    volatile Nfs4Client client = null;
    volatile Nfs4Connection connection = null;
    volatile Nfs4Mount mount = null;
    // Exclusive around connecting, and only around connecting.
    Object connectLock = new Object();
    // What decided whose item this connection belongs to, captured when the
    // connection was made. Every request then asks who the item says it is
    // now, and a request that finds the answer has changed remakes the
    // connection before running.
    volatile String connectedAs = null;
    // Numbers the clients of this instance for their owner ids.
    static final AtomicLong clients = new AtomicLong();
    final long clientNumber = clients.incrementAndGet();

    public NFSClient(String url, String header, Vector log) {
        super(header, log);
        fields = new String[] { "username", "password", "clientid", "uid", "gid", "gids", "security",
				"kerberos_credential", "kerberos_principal", "kerberos_keytab", "service_principal", "id_domain",
				"count_dir_items", "checkEncryptedHeader", "timeout", "read_buffer_size", "write_buffer_size", "privileged_port", "slots" };
        
        if (url.indexOf("@\\") >= 0)
            url = url.replace('\\', '/');
        if (url.toUpperCase().startsWith("NFS:/") && !url.toUpperCase().startsWith("NFS://")) {
            url = "NFS://" + url.substring("NFS:/".length());
        }
        this.url = url;
        config.put("protocol", "NFS");
    }

// THE PREFERENCES THAT SAY WHO THE CONNECTION BELONGS TO
	/** What decides whose item an NFS connection is, and nothing else.
		Every other field of the item may change and the connection lives on
		untouched. Held together here, because the connection key and the
		reconnect check must both use exactly the same list. */
	static final String[] identity_keys = {"security","kerberos_credential","kerberos_principal","kerberos_keytab","service_principal","uid","gid","gids"};

	/** Every item property that decides what a connection is and so has to
		be carried to whatever a connection is asked to do, alongside
		{@link #identity_keys} above and distinct from them: these describe
		the connection, that one says whose it is. */
	public static final String[] ITEM_KEYS = {"security","kerberos_credential","kerberos_principal","kerberos_keytab","service_principal","uid","gid","gids","id_domain","slots","privileged_port"};

	/** A SHA-256 hex key over the identity settings of an NFS item, taken
		from its url, its nested vItem and the item itself. */
	public static String connectionKey(Properties item) {
		try {
			// Later putAll calls overwrite earlier ones. The item's own properties therefore win
			// over its vItem, and both win over settings parsed from the urls. With no url on the
			// item, the vItem's url is parsed a second time, with the same result.
			Properties merged = new Properties();
			Properties nested = item.get("vItem") instanceof Properties ? (Properties)item.get("vItem") : new Properties();
			String nestedAddress = nested.getProperty("url", "");
			if(!nestedAddress.equals("")) putAll(merged, new VRL(nestedAddress).getConfig());
			String address = item.getProperty("url", nestedAddress);
			if(!address.equals("")) putAll(merged, new VRL(address).getConfig());
			putAll(merged, nested);
			putAll(merged, item);

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			
			// Both the order of identity_keys and the "key=length:" prefix are part of the key, so
			// reordering or renaming a key changes every key. An unset key hashes exactly like an
			// empty one. For example, uid "1000" feeds "uid=4:" and then "1000".
			for(int x = 0; x < identity_keys.length; x++) {
				Object o = merged.get(identity_keys[x]);
				byte[] v = (o==null?"":o.toString().trim()).getBytes(StandardCharsets.UTF_8);
				digest.update((identity_keys[x] + "=" + v.length + ":").getBytes(StandardCharsets.UTF_8));
				digest.update(v);
			}
			StringBuffer hex = new StringBuffer();
			byte[] d = digest.digest();
			for(int x = 0; x < d.length; x++) {
				// Masking with 0x0f undoes the sign extension of a negative byte, so 0xff gives
				// "ff". The key is always 64 lowercase hex digits.
				hex.append(Character.forDigit((d[x] >> 4) & 0x0f, 16)).append(Character.forDigit(d[x] & 0x0f, 16));
			}
			return hex.toString();
		} catch(Exception e) {
			// Any failure, such as an unparsable url, becomes an IllegalArgumentException, so no
			// key is ever returned from partial settings.
			throw new IllegalArgumentException("Unable to identify NFS connection settings", e);
		}
	}

	/** The connection key of a client, from its identity settings. */
	public static String connectionKey(GenericClient client) {
		Properties who = new Properties();
		// A setting the client lacks is read as "", which hashes the same as an unset key.
		for(int x = 0; x < identity_keys.length; x++)
			who.put(identity_keys[x], client.getConfig(identity_keys[x], ""));
		return connectionKey(who);
	}

	/** The identity settings found in the given properties, both plain and
		with the config_ prefix. */
	public static Properties identitySettings(Properties settings) {
		Properties who = new Properties();
		for(int x = 0; x < identity_keys.length; x++) {
			String key = identity_keys[x];
			// Only keys actually present are copied, under both their plain and config_ names, so
			// the result can be merged over other settings without blanking any.
			if(settings.get(key) != null)
				who.put(key, settings.get(key));
			if(settings.get("config_"+key) != null)
				who.put("config_"+key, settings.get("config_"+key));
		}
		return who;
	}

	public static void describe(GenericClient client, Properties item) {
		// Every ITEM_KEYS entry is written, unset ones as "", so the receiver sees each key even
		// when the client holds no value.
		for(int x = 0; x < ITEM_KEYS.length; x++)
			item.put(ITEM_KEYS[x], client.getConfig(ITEM_KEYS[x], ""));
	}

	private static void putAll(Properties into, Properties from) {
		if(from != null) into.putAll(from);
	}

    /**
     * For example, uid "10" contributes "uid=2:10|". Values are trimmed, so surrounding spaces
     * never count as a change.
     */
    private String whoNow() {
        // length-prefixed, so a value which itself holds the separator
        // cannot make two different identities compare equal and skip the
        // reconnect they need
        StringBuffer sb = new StringBuffer();
        for(int x = 0; x < identity_keys.length; x++) {
        	String v = config.getProperty(identity_keys[x], "").trim();
            sb.append(identity_keys[x]).append('=').append(v.length()).append(':').append(v).append('|');
        }
        return sb.toString();
    }

    public String simpleUrl(String s) {
        if (s.indexOf("@") >= 0)
        	s = "NFS://" + s.substring(s.indexOf("@") + 1);
        return s;
    }

// BUILDING THE CONNECTION

    public String login2(String username, String password, String clientid) throws Exception {
        username = VRL.vrlDecode(username);
        password = VRL.vrlDecode(password);
        config.put("username", username);
        config.put("password", password);
        if (clientid != null)
        	config.put("clientid", clientid);
        try {
            // Clearing logged_out lets an explicit login connect again after logout(). Every other
            // path into connect() stops at checkNotLoggedOut().
            config.put("logged_out", "false");
            connect();
        } catch (Exception e) {
            throw new Exception("login failed:" + e);
        }
        return "";
    }

    private Nfs4Config buildNfsConfig(int port, KerberosLogin login) {
        Nfs4Config cfg = Nfs4Config.defaults();
        if (port > 0)
        	cfg = cfg.port(port);
        RpcConfig rpc = RpcConfig.defaults();
        if (!config.getProperty("timeout", "").equals("")) {
            // One value sets both the connect and the per-call timeout. A non-numeric value throws
            // NumberFormatException and no connection is made.
            int t = Integer.parseInt(config.getProperty("timeout").trim());
            rpc = rpc.connectTimeoutMs(t).callTimeoutMs(t);
        }
        // Only the exact value "false" turns privileged ports off; anything else leaves
        // RpcConfig's default untouched.
        if (config.getProperty("privileged_port", "true").equals("false"))
        	rpc = rpc.privilegedPort(false);
        cfg = cfg.rpc(rpc);
        if (!config.getProperty("read_buffer_size", "").equals(""))
        	cfg = cfg.maxReadSize(Integer.parseInt(config.getProperty("read_buffer_size").trim()));
        if (!config.getProperty("write_buffer_size", "").equals(""))
        	cfg = cfg.maxWriteSize(Integer.parseInt(config.getProperty("write_buffer_size").trim()));
        if (!config.getProperty("slots", "").equals(""))
        	cfg = cfg.slotCount(Integer.parseInt(config.getProperty("slots").trim()));
        if (!config.getProperty("id_domain", "").equals(""))
        	cfg = cfg.idDomain(config.getProperty("id_domain").trim());
        // The client owner id names this instance, the item's address and
        // username, with Kerberos the principal logged in as, then the security
        // flavour, uid, gid and this client's own number, so that the server
        // takes another client of the same item or server for another client
        // rather than for this one restarted.
        String owner = "BraneVik/" + instance() + "/" + simpleUrl(url) + "/" + config.getProperty("username", "");
        if (login != null && login.principal() != null)
        	owner = owner + "/" + login.principal();
        owner = owner + "/" + config.getProperty("security", "sys").trim().toLowerCase() + "/" + config.getProperty("uid", "").trim() + "/"
        		+ config.getProperty("gid", "").trim() + "/" + clientNumber;
        cfg = cfg.clientOwnerId(owner);
        return cfg;
    }

    private Nfs4Credentials buildCredentials(KerberosLogin login) throws Exception {
        String security = config.getProperty("security", "sys").trim().toLowerCase();
        // This check runs before any flavour branch. Kerberos fields on an item whose security is
        // "none", "sys" or any unrecognised value all refuse to connect.
        if (!security.startsWith("krb5") && hasKerberosSettings()) {
            // the item was clearly filled in meaning to be secure. refusing is
            // better than quietly opening an unauthenticated mount
            throw new Exception("This NFS item carries Kerberos settings but its security flavour is '" + security
                    + "' rather than krb5, krb5i or krb5p. Refusing to connect: continuing would silently fall "
                    + "back to unauthenticated AUTH_SYS. Set security to the krb5 flavour you want, or clear the "
                    + "Kerberos fields. " + simpleUrl(url));
        }
        if (security.equals("none"))
        	return Nfs4Credentials.anonymous();
        if (security.startsWith("krb5")) {
            // The lambda defers subjectOf() until the library calls it.
            GssConfig gss = GssConfig.subjectFrom(() -> subjectOf(login));
            String servicePrincipal = config.getProperty("service_principal", "").trim();
            // A blank service principal is passed as null rather than "".
            if (servicePrincipal.equals("")) servicePrincipal = null;
            return Nfs4Credentials.gss(GssService.fromLabel(security), gss, servicePrincipal);
        }
        // sys is last and must remain so: everything above was chosen
        // deliberately, this is the branch people fall into by accident.
        int uid = numeric(config.getProperty("uid", ""), numeric(config.getProperty("username", ""), -1));
        if (uid < 0)
            throw new Exception("This NFS item uses security=sys, which needs an explicit numeric uid. Set 'uid' "
                    + "(and normally 'gid') on the item. There is no safe default and 0 is root. " + simpleUrl(url));
        // The gid falls back to a numeric password, then to the uid. For example, uid 1001 with no
        // gid and a non-numeric password gives gid 1001.
        int gid = numeric(config.getProperty("gid", ""), numeric(config.getProperty("password", ""), uid));
        return Nfs4Credentials.sys(machineName(), uid, gid, parseGids(config.getProperty("gids", "")));
    }

    private KerberosLogin kerberosLogin() throws Exception {
        // Non-Kerberos flavours get a null login, which buildNfsConfig() and buildCredentials()
        // both accept.
        if (!config.getProperty("security", "sys").trim().toLowerCase().startsWith("krb5"))
        	return null;
        // route the library's diagnostics to this server's log, and set how
        // long a failed login waits before it is tried again
        KerberosLogin.setLog((level, message) -> Common.log("KERBEROS", level, message));
        KerberosLogin.setBackoffMillis(
            numeric(System.getProperty("crushmft.kerberos.login_backoff_seconds", "60"), 60) * 1000L);
        KerberosSettings settings = kerberosSettings();
        try {
            // A test login makes a fresh login rather than using a cached one.
            boolean test = System.getProperty("crushmft.isTestCall" + Thread.currentThread().getId(), "false").equals("true");
            return test ? KerberosLogin.fresh(settings) : KerberosLogin.get(settings);
        } catch (LoginException e) {
            // passed through why(), so the message names the cause
            // rather than just the outcome
            throw new Exception("The Kerberos login of this NFS item failed (" + settings.describe() + "): "
                    + why(e) + ". " + simpleUrl(url), e);
        }
    }

    /** The Kerberos settings of an NFS item. The item names a credential
    	defined in the server's preferences, which holds the keytab and the
    	principal. The item may not carry a keytab path of its own, because it
    	could be pointed at any keytab this server can read. */
    private KerberosSettings kerberosSettings() throws Exception {
        String credential = config.getProperty("kerberos_credential", "").trim();
        // The keytab refusal comes first, so an item with both a credential and its own keytab
        // path is refused rather than having the path ignored.
        if (!config.getProperty("kerberos_keytab", "").trim().equals(""))
            throw new Exception("This NFS item holds a keytab path of its own (kerberos_keytab), and an item may not: "
                    + "it could be pointed at any keytab this server can read. Define the keytab as a Kerberos "
                    + "credential in the server's preferences (Preferences, Kerberos), name that credential in "
                    + "'kerberos_credential', and clear 'kerberos_keytab'. " + simpleUrl(url));
        if (credential.equals(""))
            throw new Exception("This NFS item asks for Kerberos and names no credential to log in with. "
                    + "Define one in the server's preferences (Preferences, Kerberos) and name it in "
                    + "'kerberos_credential'. An item does not use the ticket cache of the account CrushMFT runs as. "
                    + simpleUrl(url));
        Properties row = KerberosCredentials.named(credential);
        String keytab = row.getProperty("keytab", "").trim();
        if (keytab.equals(""))
            throw new Exception("The Kerberos credential '" + credential + "' defines no keytab. " + simpleUrl(url));
        // An item may not choose a principal: the credential says which one.
        String principal = row.getProperty("principal", "").trim();
        if (principal.equals(""))
            throw new Exception("The Kerberos credential '" + credential + "' names no principal, so it is one a "
                    + "port accepts with. An NFS item logs in as one principal, and it is the credential that says "
                    + "which: give it a principal in the server's preferences (Preferences, Kerberos), or name a "
                    + "credential that has one. " + simpleUrl(url));
        // An item's kerberos_principal may only repeat the credential's principal; left blank, it
        // accepts whatever the credential names.
        String asked = config.getProperty("kerberos_principal", "").trim();
        if (!asked.equals("") && !asked.equals(principal))
            throw new Exception("The Kerberos credential '" + credential + "' is for " + principal + ", and this "
                    + "NFS item asks to log in as " + asked + ". Clear 'kerberos_principal', or name a credential "
                    + "that is for that principal. " + simpleUrl(url));
        // Checked here so a missing keytab fails with its path named, before any login is
        // attempted.
        if (!new File_S(keytab).isFile())
            throw new Exception("The keytab of the Kerberos credential '" + credential + "', " + keytab
                    + ", does not exist or is not a file. " + simpleUrl(url));
        KerberosSettings settings = KerberosSettings.keytab(principal, keytab);
        return settings.krb5Conf(System.getProperty("crushmft.kerberos_krb5_conf", "").trim());
    }

    /** The Subject the library asks for, as an IOException rather than a
        LoginException, so that it reads as an ordinary operation failure. */
    private static Subject subjectOf(KerberosLogin login) throws IOException {
        try {
            return login.subject();
        } catch (LoginException e) {
            throw new IOException("the Kerberos login (" + login.settings().describe() + ") failed: " + why(e), e);
        }
    }

    /** The cause of a LoginException, in terms this server's administrator can
    	act on. */
    private static String why(LoginException e) {
        // Runs of whitespace, line breaks included, collapse so the explanation fits on one log
        // line.
        String said = KerberosErrors.explain(e).replaceAll("\\s+", " ").trim();
        // A KDC that nothing answers for shows up as a
        // PortUnreachableException somewhere in the cause chain.
        for (Throwable x = e; x != null; x = x.getCause()) {
            if (x instanceof PortUnreachableException) {
                String closed = "the KDC cannot be reached: nothing answers on the port that the krb5.conf names for it";
                // With no message on the LoginException, the explanation is replaced entirely by
                // the unreachable-KDC text.
                return e.getMessage() == null ? closed : said + " - " + closed;
            }
            // Stops a cause chain that points to itself from looping forever.
            if (x.getCause() == x)
            	break;
        }
        return said;
    }

// MACHINE NAME
    /** Names this instance for the client owner id: server or jobs, the
    	machine name, and a hash of the working directory. */
    static String instance() {
        boolean jobs = false;
        // Any Throwable, including a JobBroker class that cannot be loaded, leaves this as
        // "server".
        try { jobs = JobBroker.THIS_IS_JOB_BROKER; } catch (Throwable t) {}
        return (jobs ? "jobs" : "server") + "@" + machineName() + "/"
                + Integer.toHexString(System.getProperty("user.dir", "").hashCode());
    }

    private static String machineName() {
        try {
            String h = InetAddress.getLocalHost().getHostName();
            // A blank or failing host name becomes "branevik", so the name is never empty.
            return h != null && !h.equals("") ? h : "branevik";
        } catch (Exception e) {
            return "branevik";
        }
    }

    private boolean hasKerberosSettings() {
        return !config.getProperty("kerberos_credential", "").trim().equals("")
                || !config.getProperty("kerberos_principal", "").trim().equals("")
                || !config.getProperty("kerberos_keytab", "").trim().equals("")
                || !config.getProperty("service_principal", "").trim().equals("");
    }

    private static int numeric(String s, int fallback) {
        try {
            // Null, blank, non-numeric and out-of-int-range input all give the fallback.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static int[] parseGids(String s) {
        if (s.trim().equals("")) return new int[0];
        // Spaces and commas both separate, so "100, 200 x" gives {100, 200} and logs "x". A
        // leading separator leaves an empty first part, which is skipped.
        String[] parts = s.split("[ ,]+");
        Vector out = new Vector();
        for (int x = 0; x < parts.length; x++) {
            if (!parts[x].trim().equals(""))
                try {
                    out.add(Integer.valueOf(Integer.parseInt(parts[x].trim())));
                } catch (Exception e) {
                    Common.log("NFS_CLIENT", 1, "Ignoring non numeric NFS supplementary group:" + parts[x]);
                }
        }
        int[] gids = new int[out.size()];
        for (int x = 0; x < gids.length; x++)
        	gids[x] = ((Integer)out.get(x)).intValue();
        return gids;
    }

// LOGGING

    /** Whether the library's log sink has been installed. The level comes from
        {@code -Dcrushmft.nfs.debug} (TRACE, DEBUG, INFO, WARN, ERROR or OFF);
        unset, it is TRACE when NFS_CLIENT debug logging is on and OFF otherwise. */
    private static boolean loggingInstalled = false;
    /** The level at which library lines are passed to Common.log(). */
    private static volatile int loggingEmitLevel = 1;

    static synchronized void configureLogging() {
        NfsLog.Level level;
        String requested = System.getProperty("crushmft.nfs.debug");
        // With no explicit level, TRACE follows whether NFS_CLIENT logging at level 2 is on, and
        // library lines are emitted at level 2. An explicit level emits them at level 1.
        if (requested == null || requested.trim().length() == 0) {
            level = NfsLog.Level.OFF;
            if (Common.log("NFS_CLIENT", 2, ""))
                level = NfsLog.Level.TRACE;
            loggingEmitLevel = 2;
        } else {
            level = NfsLog.parseLevel(requested, null);
            loggingEmitLevel = 1;
            if (level == null) {
                Common.log("NFS_CLIENT", 1, "Unrecognised branevik.nfs.debug value '" + requested
                        + "'; NFS logging stays off. Use TRACE, DEBUG, INFO, WARN, ERROR or OFF.");
                level = NfsLog.Level.OFF;
            }
        }
        // The level is set on every connect, but the sink is installed at most once. After that,
        // changes reach it only through the level and loggingEmitLevel, which the sink reads on
        // each line.
        NfsLog.setLevel(level);
        // While the level is OFF no sink is installed; a later call with logging on installs it.
        if (level == NfsLog.Level.OFF || loggingInstalled)
        	return;
        NfsLog.setSourceSink(new NfsLog.Sink() {
            public void accept(NfsLog.Level l, String source, String message) {
                String tag = NfsLog.sideOf(source) == NfsLog.Side.SERVER ? "NFS_SERVER" : "NFS_CLIENT";
                // the stdout property is read on every line, so it can be
                // turned on while the server runs
                Common.log(tag, loggingEmitLevel, "[" + l + "] " + message);
                if (System.getProperty("crushmft.nfs.debug.stdout", "false").equalsIgnoreCase("true"))
                	System.out.println("[nfs4 " + l + "] " + message);
            }
        });
        loggingInstalled = true;
    }

    private void connect() throws Exception {
        synchronized (connectLock) {
            configureLogging();
            // Checked inside connectLock, so a logout() that has set the flag stops any connect
            // that has not yet got the lock.
            checkNotLoggedOut();
            // Identity is fixed per connection, so any earlier connection is
            // closed before a new one is made.
            teardown();
            VRL u = new VRL(url);
            String host = u.getHost();
            boolean ok = false;
            try {
                // Login comes before the config because the client owner id includes the logged-in
                // principal.
                KerberosLogin login = kerberosLogin();
                client = new Nfs4Client(buildNfsConfig(u.getPort(), login));
                connection = client.connect(host, buildCredentials(login));
                mount = connection.mount("/");
                // connectedAs is set only once the mount exists. On any failure the finally block
                // tears down and leaves it null, so the next getMount() connects again.
                connectedAs = whoNow();
                Common.log("NFS_CLIENT", 2, "Mounted NFSv4.1 " + simpleUrl(url) + " session "
                        + connection.sessionId() + ", lease " + connection.leaseSeconds() + "s, "
                        + connection.foreChannel().maxRequests() + " slots");
                ok = true;
            } finally {
                if (!ok) teardown();
            }
        }
    }

    private void reconnect(Nfs4Connection dead) throws Exception {
        synchronized (connectLock) {

            // Another thread has already replaced the dead connection with an open one, so this
            // caller just uses it. With dead null, this always rebuilds.
            if (dead != null && connection != null && connection != dead && connection.isOpen())
                return;
            Common.log("NFS_CLIENT", 1, "Rebuilding the NFS connection to " + simpleUrl(url)
                    + "; anything still open on the old one is finished.");
            teardown();
            // connect() tears down again and rechecks logged_out, so a logout that lands between
            // these two calls still stops the rebuild.
            connect();
        }
    }

    /** Close the client session entirely, without any chance of rebuilding it.
    	This is the one request that must NEVER go through {@link #reconnect}. */
    public void logout() {
        try {
            super.logout();
        } catch (Exception e) {
            log(e);
        }
        // refuse definitively from here, everything after this stops at
        // checkNotLoggedOut() and a straggling thread gets an error
        // rather than a session nobody will ever close
        config.put("logged_out", "true");
        teardown();
    }

    private void checkNotLoggedOut() throws Exception {
        if (config.getProperty("logged_out", "false").equals("true"))
            throw new Exception("Error: The NFS client session has already been closed. " + simpleUrl(url));
    }

    private void teardown() {
        synchronized (connectLock) {
            // each close is attempted even if an earlier one fails
            try {
                if (mount != null) mount.close();
            } catch (Exception e) {}
            try {
                if (connection != null) connection.close();
            } catch (Exception e) {}
            try {
                if (client != null) client.close();
            } catch (Exception e) {}
            // Fields are cleared even when a close failed, so nothing keeps referring to a
            // half-closed connection.
            mount = null;
            connection = null;
            client = null;
            connectedAs = null;
        }
    }

    private Nfs4Mount getMount() throws Exception {
        synchronized (connectLock) {
            checkNotLoggedOut();
            // The identity check and any rebuild run under connectLock. Two requests that notice
            // the same change rebuild only once, because the second finds connectedAs matching
            // again.
            if (mount == null || connection == null || !connection.isOpen())
                reconnect(connection);
            else if (!whoNow().equals(connectedAs)) {
                // The identity settings have changed since this connection
                // was made, so connect again as they say now.
                Common.log("NFS_CLIENT", 1, "The settings that say who this NFS item is have changed since its "
                        + "connection to " + simpleUrl(url) + " was made; connecting again as they say now.");
                reconnect(connection);
            }
            // mount is read while the lock is held. It is not null here, since connect() either
            // sets it or throws.
            return mount;
        }
    }

    /** Run one operation against the current mount. If the session or
        connection has gone away, rebuild the connection and try once more. */
    private Object onMount(MountOp op) throws Exception {
        Nfs4Mount m = getMount();
        // The connection is taken from the mount that actually ran, so reconnect() can tell
        // whether another thread has already replaced it.
        Nfs4Connection ranOn = m.connection();
        try {
            return op.run(m);
        } catch (Exception e) {
            if (!sessionIsGone(e, ranOn)) throw e;
            Common.log("NFS_CLIENT", 1, "NFS session or connection went away, reconnecting and retrying once:" + e);
            // An operation passed here runs at most twice, the second time on a rebuilt mount. The
            // retry's own failure is thrown as it is.
            reconnect(ranOn);
            return op.run(getMount());
        }
    }

    /** Whether a failure means the session or connection is gone, rather than
        an ordinary answer about the file. An expired session is gone; the
        file errors are not; anything else is gone only if the connection it
        ran on is no longer open. */
    private boolean sessionIsGone(Exception e, Nfs4Connection ranOn) {
        // File-level answers are checked before the connection state, so such an answer is never
        // retried even if the connection has closed meanwhile. A stale handle counts among them.
        if (e instanceof Nfs4NoSuchFileException) return false;
        if (e instanceof Nfs4AccessDeniedException) return false;
        if (e instanceof Nfs4FileExistsException) return false;
        if (e instanceof Nfs4NotEmptyException) return false;
        if (e instanceof Nfs4WrongTypeException) return false;
        if (e instanceof Nfs4OutOfSpaceException) return false;
        if (e instanceof Nfs4LockedException) return false;
        if (e instanceof Nfs4StaleHandleException) return false;
        if (e instanceof Nfs4SessionExpiredException) return true;
        // Matched by class, not by message.
        if (ranOn == null) return false;
        return !ranOn.isOpen();
    }

    private interface MountOp {
        Object run(Nfs4Mount mount) throws Exception;
    }

    /** The path inside the export, with no leading slash and no trailing
    	slash; an empty string is the export itself. */
    private String pathIn(String fullUrl) {
        String s = fullUrl.replace('\\', '/');
        int scheme = s.indexOf("://");
        if (scheme >= 0)
        	s = s.substring(scheme + 3);
        int slash = s.indexOf("/");
        if (slash < 0) return "";
        s = s.substring(slash + 1);
        while (s.endsWith("/"))
        	s = s.substring(0, s.length() - 1);
        return s;
    }

// FILE INFORMATION

    public Properties stat(String path) throws Exception {
        // path must start with "/", which is dropped before the rest is appended to the item url;
        // an empty path throws.
        path = url + path.substring(1);
        String nfsPath = pathIn(path);
        Nfs4FileInfo info = null;
        try {
            info = (Nfs4FileInfo) onMount(new MountOp() {
                public Object run(Nfs4Mount mount) throws Exception {
                    return mount.stat(nfsPath);
                }
            });
        } catch (Nfs4NoSuchFileException e) {
            Common.log("NFS_CLIENT", 2, "NFS stat: no such item:" + nfsPath);
        } catch (Nfs4WrongTypeException e) {
            // A component of the path is a file.
            Common.log("NFS_CLIENT", 2, "NFS stat: not a directory along the path:" + nfsPath);
        }
        // Only a missing item or a file along the path means not found. For a test call that is an
        // error rather than null, and every other failure propagates.
        if (info == null && System.getProperty("crushmft.isTestCall" + Thread.currentThread().getId(), "false").equals("true"))
            throw new Exception("Item not found...");
        if (info == null) return null;

        return stat(info, path);
    }

    public Properties stat(Nfs4FileInfo test, String path) throws Exception {
        Properties dir_item = new Properties();

        // An item without a name (the export itself) takes the host's.
        String name = test.name();
        if (name.equals(""))
        	name = (new VRL(path)).getHost();
        // Line breaks in a name are replaced with percent codes so a listed name never spans
        // lines.
        dir_item.put("name", name.replaceAll("\r", "%0D").replaceAll("\n", "%0A"));

        dir_item.put("size", "0");
        Common.log("NFS_CLIENT", 2, "List on " + path + "sub item name  : " + name + " is directory:  " + test.isDirectory());

        if (test.isDirectory()) {
            if (!path.endsWith("/")) path = path + "/";
            dir_item.put("type", "DIR");
            // Permissions are fixed strings, not taken from the server.
            dir_item.put("permissions", "drwxrwxrwx");
            // Directories report size 1, or their visible entry count when count_dir_items is
            // "true", which costs one listing per directory.
            dir_item.put("size", "1");
            if (config.getProperty("count_dir_items", "false").equals("true"))
            	dir_item.put("size", "" + countChildren(pathIn(path)));
        } else {
            dir_item.put("type", "FILE");
            dir_item.put("permissions", "-rwxrwxrwx");
            dir_item.put("size", "" + getSize(test, path));
        }
        dir_item.put("url", path);

        dir_item.put("link", test.isSymbolicLink() ? "true" : "false");
        dir_item.put("num_items", "1");
        // "user" and "group" when the server gives no owner name
        dir_item.put("owner", test.owner() == null ? "user" : test.owner());
        dir_item.put("group", test.ownerGroup() == null ? "group" : test.ownerGroup());
        dir_item.put("protocol", "nfs");
        dir_item.put("root_dir", Common.all_but_last(new VRL(dir_item.getProperty("url")).getPath()));

        setFileDateInfo(test.modifiedMillis(), dir_item);
        return dir_item;
    }

    private long getSize(Nfs4FileInfo test, String path) {
        if (config.getProperty("checkEncryptedHeader", "false").equals("true"))
            return Common.getFileSize(path);
        return test.size();
    }

    /** The number of entries in a directory, not counting names that start
    	with a dot. */
    private int countChildren(String nfsPath) throws Exception {
        final String p = nfsPath;
        List entries = (List) onMount(new MountOp() {
            public Object run(Nfs4Mount mount) throws Exception {
                return mount.list(p);
            }
        });
        int count = 0;
        for (int x = 0; x < entries.size(); x++)
            if (!((Nfs4FileInfo) entries.get(x)).name().startsWith(".")) count++;
        return count;
    }

// DIRECTORY LISTINGS
    
    public Vector list(String path, Vector list) throws Exception {
        // The path is made to end in "/" both before and after joining, so child urls are formed
        // by plain concatenation below.
        if (!path.replace('\\', '/').endsWith("/")) path = path + "/";
        String originalPath = path;
        path = url + path.substring(1);
        if (!path.endsWith("/")) path = path + "/";
        String fullPath = path;
        String nfsPath = pathIn(fullPath);
        Common.log("NFS_CLIENT", 2, "Getting list for:" + fullPath);
        List entries = (List) onMount(new MountOp() {
            public Object run(Nfs4Mount mount) throws Exception {
                try {
                    return mount.list(nfsPath);
                } catch (Nfs4WrongTypeException e) {
                    // Listing a file gives that file alone.
                    Vector self = new Vector();
                    self.add(mount.stat(nfsPath));
                    return self;
                }
            }
        });
        for (int x = 0; x < entries.size(); x++) {
            Nfs4FileInfo test = (Nfs4FileInfo) entries.get(x);
            try {
                String tempName = test.name();
                Common.log("NFS_CLIENT", 2, "List on " + fullPath + "found name : " + tempName);
                // Child urls are built from the caller's path rather than from fullPath, with the
                // entry name appended.
                String tempPath = url + (originalPath + tempName).substring(1);
                Common.log("NFS_CLIENT", 2, "List on " + fullPath + "found path : " + tempPath);
                Properties dir_item = stat(test, tempPath);
                if (dir_item.getProperty("type").equalsIgnoreCase("FILE"))
                    dir_item.put("size", "" + getSize(test, tempPath));
                list.addElement(dir_item);
            } catch (Exception e) {
                Common.log("NFS_CLIENT", 1, x + " of " + entries.size() + ":Invalid file, or dead alias:" + test.name());
                Common.log("NFS_CLIENT", 1, e);
            }
        }
        return list;
    }

    private void setFileDateInfo(long modified, Properties dir_item) {
        Date itemDate = new Date(modified);
        dir_item.put("modified", "" + itemDate.getTime());
        dir_item.put("month", months[Integer.parseInt(mm.format(itemDate))]);
        dir_item.put("day", dd.format(itemDate));
        String time_or_year = hhmm.format(itemDate);
        // As in ls, this year's dates show hh:mm; other years, or any date when crushmft.ls.year
        // is "true", show the year.
        if (!yyyy.format(itemDate).equals(yyyy.format(new Date())) || System.getProperty("crushmft.ls.year", "false").equals("true"))
            time_or_year = yyyy.format(itemDate);
        dir_item.put("time_or_year", time_or_year);
    }

// READ AND WRITE
    
    protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
        path = url + path.substring(1);
        final String nfsPath = pathIn(path);
        Common.log("NFS_CLIENT", 2, "Downloading:" + path);
        InputStream fin = (InputStream) onMount(new MountOp() {
            public Object run(Nfs4Mount mount) throws Exception {
                // A negative start is read from 0, and endPos > 0 then caps the stream through
                // getLimitedInputStream.
                return mount.read(nfsPath, ( startPos > 0 ? startPos : 0));
            }
        });
        if (endPos > 0)
        	fin = getLimitedInputStream(fin, startPos, endPos);
        in = fin;
        return in;
    }

    protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
        path = url + path.substring(1);
        final String nfsPath = pathIn(path);
        Common.log("NFS_CLIENT", 2, "Uploading:" + path);
        OutputStream fout = (OutputStream) onMount(new MountOp() {
            public Object run(Nfs4Mount mount) throws Exception {
                // A negative start is written from 0.
                return mount.write(nfsPath, ( startPos > 0 ? startPos : 0), truncate, 420);
            }
        });
        out = fout;
        return out;
    }

// FILE MANIPULATION

    public boolean mdtm(String path, long modified) throws Exception {
        path = url + path.substring(1);
        final String nfsPath = pathIn(path);


        onMount(new MountOp() {
            public Object run(Nfs4Mount mount) throws Exception {
                // Any failure propagates as an exception, so this method never returns false.
                mount.setTimes(nfsPath, modified, -1);
                return null;
            }
        });
        return true;
    }

    public boolean rename(String rnfr, String rnto, boolean overwrite) {
        rnfr = url + rnfr.substring(1);
        rnto = url + rnto.substring(1);
        try {
            final String src = pathIn(rnfr);
            final String dst = pathIn(rnto);
            // Without overwrite, an existing target makes the rename return false. This is checked
            // by a separate exists() call before the rename.
            if (!overwrite) {
                Boolean taken = (Boolean) onMount(new MountOp() {
                    public Object run(Nfs4Mount mount) throws Exception {
                        return mount.exists(dst);
                    }
                });
                if (taken.booleanValue()) return false;
            }
            Boolean done = (Boolean) onMount(new MountOp() {
                public Object run(Nfs4Mount mount) throws Exception {
                    try {
                        mount.rename(src, dst);
                    } catch (Exception e) {
                        // A rename that reported a failure may still have
                        // happened: the source is gone and the target is there.
                        if (!mount.exists(src) && mount.exists(dst))
                            return Boolean.TRUE;
                        throw e;
                    }
                    return Boolean.TRUE;
                }
            });
            return done.booleanValue();
        } catch (Exception e) {
            log(e);
        }
        return false;
    }

    public boolean delete(String path) {
        path = url + path.substring(1);
        try {
            final String nfsPath = pathIn(path);
            onMount(new MountOp() {
                public Object run(Nfs4Mount mount) throws Exception {
                    // Recursion needs recurse_delete "true" and a directory; otherwise a plain
                    // delete is made.
                    if (config.getProperty("recurse_delete", "false").equals("true") && mount.isDirectory(nfsPath))
                        mount.deleteRecursive(nfsPath);
                    else
                        mount.delete(nfsPath);
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            if (e instanceof Nfs4NoSuchFileException)
                e = new Exception("The system cannot find the file specified:" + path, e);
            if (e instanceof Nfs4NotEmptyException) {
                // A directory that is not empty is reported as such rather
                // than as a missing file.
                Common.log("NFS_CLIENT", 1, "NFS delete: the directory is not empty:" + path);
            } else if (("" + e).indexOf("find the file") < 0)
                log(e);
        }
        return false;
    }

    public boolean makedir(String path) {
        path = url + path.substring(1);
        try {
            final String nfsPath = pathIn(path);
            onMount(new MountOp() {
                public Object run(Nfs4Mount mount) throws Exception {
                    try {
                        mount.mkdir(nfsPath);
                    } catch (Nfs4FileExistsException e) {
                        Common.log("NFS_CLIENT", 2, e);
                    }
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            log(e);
        }
        return false;
    }

    public boolean makedirs(String path) throws Exception {
        path = url + path.substring(1);
        final String nfsPath = pathIn(path);
        if (nfsPath.equals("")) return true; // the export itself exists
        try {
            onMount(new MountOp() {
                public Object run(Nfs4Mount mount) throws Exception {
                    mount.mkdirs(nfsPath);
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            log(e);
        }
        return false;
    }
}
