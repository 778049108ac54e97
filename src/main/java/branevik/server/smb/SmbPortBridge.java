package branevik.server.smb;

import com.branevik.client.Worker;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.kerberos.JdkGss;
import com.branevik.utils.kerberos.KerberosLogin;
import com.branevik.utils.kerberos.KerberosSettings;

import branevik.handlers.Log;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;
import branevik.server.daemon.GenericServer;
import branevik.server.http3.Http3KeyMaterial;
import branevik.troubleshoot.SmbCapture;

import java.io.File;
import java.net.BindException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import net.garnolia.client.crypto.ApprovedMode;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.server.SmbQuicListener;
import net.garnolia.server.SmbServer;
import net.garnolia.server.SmbServerConfig;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.auth.SmbUserRegistry;
import net.garnolia.server.engine.ServerConnection;
import net.garnolia.server.share.SmbShareDef;
import net.garnolia.server.share.SmbShareRegistry;

import org.ietf.jgss.GSSCredential;

/**
 * The bridge between one BraneVik SMB listener and the embedded smb3java
 * engine.
 *
 * <p>One {@code SmbPortBridge} per listener. It translates the listener's
 * {@code Properties} into a {@link SmbServerConfig} and builds a fresh
 * {@link SmbServer} for each connection.
 *
 * <h4>QUIC</h4>
 *
 * <p>A port that has {@code smb_quic_enabled} on serves SMB over QUIC on its
 * own port number through an {@link SmbQuicListener}, using the port's
 * certificate as loaded by {@link Http3KeyMaterial}. Peers are checked with
 * QuickConnect before any {@link ServerSessionSMB} is created for them.
 *
 * <h4>Kerberos</h4>
 *
 * <p>Off by default. Turning it on needs a Kerberos credential with a keytab,
 * defined in the server's {@code kerberos_credentials} and selected by name
 * from this port.
 */
public class SmbPortBridge {
  /** Bridges by "ip:port", one per SMB listener over TCP. */
private static Hashtable<String, SmbPortBridge> bridges = new Hashtable<String, SmbPortBridge>();
  /**
   * QUIC ports by the GenericServer itself.  Guarded by {@link #bridges}.
   */
  private static Hashtable<GenericServer, SmbPortBridge> quic_ports = new Hashtable<GenericServer, SmbPortBridge>();

  /**
   * The most recent QUIC failure per port: the problem, the signature it
   * stands for, when it was recorded and when it was last logged. This
   * keeps a repeated failure from flooding the log.
   */
  private static Hashtable<GenericServer, Object[]> quic_problems = new Hashtable<GenericServer, Object[]>();


  /**
   * TCP ports by key. A port whose settings broke once will keep breaking, and
   * without this it would be rebuilt again on every check.
   */
  private static Hashtable<String, String[]> failures = new Hashtable<String, String[]>();

  /** The signature last warmed per port, so the same settings are not built twice from portStatus. */
  private static Hashtable<String, String> warmed = new Hashtable<String, String>();

  Properties server_item = null;

  String key = "";
  String signature = "";
  SmbServerConfig config = null;
  CrushSmbUserRegistry users = null;
  GSSCredential acceptor = null;
  /**
   * Why Kerberos is off on a port that asked for it, or "" if it isn't. This
   * is what the listener status shows.
   */
  String kerberos_problem = "";

  /** The QUIC listener, if this port serves SMB over QUIC.  Guarded by the object. */
  private SmbQuicListener quic = null;
  /** The server every QUIC connection on this port is configured from. */
  private SmbServer quic_template = null;
  /**
   * Engine to session, so the right BraneVik session follows its engine's
   * close.
   */
  private final Hashtable<SmbServer, ServerSessionSMB> quic_sessions = new Hashtable<SmbServer, ServerSessionSMB>();
  /** The listener whose configuration we serve from, kept for its numbers. */
  private GenericServer quic_port = null;
  private String listen_ip = "";
  private int listen_port = 0;
  private String listen_ip_port = "";

  /** Every engine serving on this port, so a shutdown can stop them all. */
  Vector<SmbServer> engines = new Vector<SmbServer>();

  private SmbPortBridge(Properties server_item) throws Exception {
    this.server_item = server_item;
    this.key = key_for(server_item);
    this.signature = signature_for(server_item);
    this.users = new CrushSmbUserRegistry(server_item);
    this.config = build_config(server_item);
    Log.log("SERVER", 0, "SMB engine ready on " + key
        + " (" + config.minDialect() + " to " + config.maxDialect()
        + ", signing " + (config.signingRequired() ? "required" : (config.signingEnabled() ? "offered" : "off"))
        + ", encryption " + (config.encryptionRequired() ? "required" : (config.encryptionEnabled() ? "offered" : "off")) + "). "
        + "Users still need smb:0 in their allowed_protocols before any of them can log in.");
  }

  private static String key_for(Properties server_item) {
    // An unset ip and port give the key "lookup:445".
    return server_item.getProperty("ip", "lookup") + ":" + server_item.getProperty("port", "445");
  }

  /** Whether an SMB port reaches clients over QUIC rather than over TCP. */
  public static boolean overQuic(Properties server_item) {
    // QUIC needs both serverType SMB, matched without regard to case, and smb_quic_enabled exactly
    // "true", also without regard to case.
    return server_item.getProperty("serverType", "").equalsIgnoreCase("SMB")
        && server_item.getProperty("smb_quic_enabled", "false").equalsIgnoreCase("true");
  }

  /** A fingerprint of the settings, so a changed port rebuilds its credentials. */
  private static String signature_for(Properties server_item) {
    StringBuffer sb = new StringBuffer();
    String[] keys = new String[] {"linkedServer", "smb_quic_enabled", "customKeystore",
        "smb_kerberos_enabled", "smb_ntlm_enabled", "smb_kerberos_credential",
        "smb_kerberos_realms", "smb_kerberos_default_realm", "smb_kerberos_strip_realm",
        "smb_kerberos_map", "smb_share_name", "smb_shares", "smb_read_only", "smb_require_encryption",
        "smb_min_dialect", "smb_max_dialect", "smb_smb1_negotiate", "smb_signing_enabled", "smb_signing_required",
        "smb_encryption_enabled", "smb_encryption_required", "smb_max_connections", "smb_max_sessions_per_connection",
        "smb_max_trees_per_session", "smb_max_open_files_per_session", "smb_request_timeout_secs",
        "smb_max_read_size", "smb_max_write_size", "smb_max_transact_size", "smb_netbios_name",
        "smb_netbios_domain", "smb_dns_name", "smb_dns_domain", "smb_allow_guest", "smb_allow_anonymous"
    };
    for (int x = 0; x < keys.length; x++) {
      // Every key is written, missing or not, so an unset key and an empty one sign the same.
      // Example: "smb_read_only=|".
      sb.append(keys[x]).append("=").append(server_item.getProperty(keys[x], "")).append("|");
    }
    //the credential stands in for its keytab and principal, so a server edit rebuilds the acceptor.
    //Whether the keytab file exists is part of it too.
    Properties cred = namedCredential(server_item.getProperty("smb_kerberos_credential", "").trim());
    if (cred != null) {
      sb.append("credential=").append(cred.getProperty("keytab", "").trim()).append("|")
        .append(cred.getProperty("principal", "").trim()).append("|")
        .append(new File(cred.getProperty("keytab", "").trim()).isFile()).append("|");
    }
    return sb.toString();
  }

  /**
   * The bridge for a listener, building it on first use. Keyed by address:port.
   */
  public static SmbPortBridge forPort(Properties server_item) throws Exception {
    synchronized (bridges) {
      String key = key_for(server_item);
      SmbPortBridge b = bridges.get(key);
      // The identity test matters as well as the signature: a listener handed a new Properties
      // object is rebuilt even when every signed setting is unchanged.
      if (b != null && b.server_item == server_item && b.signature.equals(signature_for(server_item))) {
        return b;
      }
      if (b != null) {
        //the settings changed. Dispose the old engine's credentials
        //and its connections, and build again from the new settings.
        Log.log("SERVER", 0, "SMB settings changed on " + key + "; rebuilding and dropping its connections.");
        bridges.remove(key);
        b.shutdown();
      }
      //if this throws, remember why, so the status page can show it.
      try {
        b = new SmbPortBridge(server_item);
      } catch (Exception e) {
        // The failure is stored with the signature it was built from, so portStatus shows it only
        // while the settings still match. Any edit makes the stale message disappear.
        failures.put(key, new String[] {signature_for(server_item), "" + e.getMessage()});
        throw e;
      }
      failures.remove(key);
      bridges.put(key, b);
      return b;
    }
  }

  /**
   * What the listener page says about one SMB port with Kerberos enabled:
   * whether Kerberos is actually served, or why the port is not serving.
   *
   * <p>This runs on every paint, so it must not build a bridge itself.
   * {@link #warmed} starts a build once per signature, off the painting thread.
   */
  public static String portStatus(GenericServer port, boolean listening, String note, String[] health) {
    if (note == null) note = "";
    Properties server_item = port.server_item;
    //Nothing below has anything to say about a listener that isn't meant
    //to be serving Kerberos.
    if (!listening || !server_item.getProperty("enabled", "true").equalsIgnoreCase("true")
        || !bool(server_item, "smb_kerberos_enabled", false)) {
      return note;
    }
    String key = key_for(server_item);
    String signature = signature_for(server_item);
    String why = "";
    SmbPortBridge b = null;
    synchronized (bridges) {
      // QUIC bridges are looked up by their GenericServer and TCP bridges by "ip:port", matching
      // how each path stores them.
      b = overQuic(server_item) ? quic_ports.get(port) : bridges.get(key);
    }
    //A TCP port without a current bridge reports a cached failure, or has a build started in the background.
    if (b != null && b.signature.equals(signature)) {
      why = b.kerberos_problem.equals("") ? "" : "Kerberos is off, only NTLM is served: " + b.kerberos_problem;
      if (!why.equals("")) GenericServer.lowerHealth(health, "warn");
    } else if (overQuic(server_item)) {
      // this port only ever builds through serveQuic
    } else {
      String[] failed = failures.get(key);
      if (failed != null && failed[0].equals(signature)) {
        why = "Not serving SMB: " + failed[1];
        GenericServer.lowerHealth(health, "bad");
      } else if (!signature.equals(warmed.put(key, signature))) {
        try {
          Worker.startWorker(new Runnable() {
            public void run() {
              try {
                forPort(server_item);
              } catch (Throwable t) {
                Log.log("SERVER", 0, "SMB port " + key + " cannot serve: " + t.getMessage());
              }
            }
          }, "SMB engine for " + key);
        } catch (Throwable t) {
          // If the worker could not be started, forgetting the signature lets the next paint try
          // again instead of waiting for a settings change.
          warmed.remove(key);
        }
      }
    }
    if (why.equals("")) {
      return note;
    }
    //The status is shown in parentheses, so none may appear inside it.
    why = why.replace('(', '[').replace(')', ']');
    return note.equals("") ? why : note + " " + why;
  }

  /**
   * Start serving SMB over QUIC on behalf of this SMB port, and return what is
   * wrong when we could not, or "" when it is serving.
   *
   * <p>Called by the listener loop; a port already serving is left serving.
   */
  public static String serveQuic(GenericServer port) {
    Properties server_item = port.server_item;
    String signature = signature_for(server_item);
    //A failure to build with the same settings is repeated for 15 seconds
    //rather than tried again.
    Object[] last = quic_problems.get(port);
    // last[1] holds the signature the failure was recorded against, and last[2] holds when it was
    // recorded. Only the same settings within 15000 ms get the cached answer.
    if (last != null && signature.equals(last[1])
        && (System.currentTimeMillis() - ((Long) last[2]).longValue()) < 15000) {
      return (String) last[0];
    }
    String problem = "";
    boolean built = false;
    Throwable cause = null;
    try {
      SmbPortBridge b = null;
      synchronized (bridges) {
        b = quic_ports.get(port);
        // A bridge built from another Properties object or other settings is shut down, along with
        // its QUIC listener, engines and sessions, before a new one is built under the same lock.
        if (b != null && (b.server_item != server_item || !b.signature.equals(signature))) {
          Log.log("SERVER", 0, "SMB settings changed on " + b.key
              + "; rebuilding and dropping its connections.");
          quic_ports.remove(port);
          b.shutdown();
          b = null;
        }
        if (b == null) {
          b = new SmbPortBridge(server_item);
          quic_ports.put(port, b);
        }
      }
      //Once the bridge exists, a failure to start is not tied to the settings,
      //so it is not cached against their signature.
      built = true;
      b.startQuic(port);
      if (!b.quicRunning()) {
        //A listener that didn't complain is not one that is serving.
        problem = "SMB over QUIC is not listening on UDP port " + port.listen_port + ".";
      }
    } catch (Throwable t) {
      cause = t;
      //The same tests the TCP path uses, so the administrator gets the same answers.
      String said = t.getMessage() == null ? "" + t : t.getMessage();
      // The class name is included in the text being tested, so a bare exception whose message is
      // null can still match.
      if (("" + t).indexOf("Permission denied") >= 0) {
        problem = "Port " + port.listen_port + " is reserved since its below 1024.  Authenticate as root to fix.";
      } else if (("" + t).indexOf("assign requested") >= 0) {
        problem = "The IP specified (" + port.listen_ip + ") is invalid.  This machine is not using that IP.  Please update in preferences.";
      } else if (t instanceof BindException || said.toLowerCase().indexOf("already in use") >= 0) {
        problem = "UDP port " + port.listen_port + " is already in use, by another listener or by another program.";
      } else {
        // Avoids repeating the prefix when the message already starts with it, such as the
        // certificate message from build_config.
        problem = said.startsWith("SMB over QUIC") ? said : "SMB over QUIC cannot start: " + said;
      }
    }
    if (problem.equals("")) {
      quic_problems.remove(port);
      return "";
    }
    //Say it when it is new, and again at most once a minute.
    boolean say = last == null || !problem.equals(last[0])
        || (System.currentTimeMillis() - ((Long) last[3]).longValue()) > 60000;
    Long now = System.currentTimeMillis();
    //The problem, the signature it stands for, when it was recorded and when it was last logged.
    quic_problems.put(port, new Object[] {problem, built ? "" : signature, now, say ? now : last[3]});
    if (say) {
      Log.log("SERVER", 0, "SMB port " + key_for(server_item) + " serves nobody: " + problem);
      if (cause != null) Log.log("SMB_SERVER", 1, cause);
    }
    return problem;
  }

  /** Stop a port's QUIC listener and forget it, because its port is going away. */
  public static void releaseQuic(GenericServer port) {
    synchronized (bridges) {
      SmbPortBridge b = quic_ports.remove(port);
      quic_problems.remove(port);
      if (b != null) b.shutdown();
    }
  }

  /**
   * Stop and forget the bridge for a listener whose port is going away. Every
   * connection on it is closed.
   */
  public static void stopPort(Properties server_item) {
    synchronized (bridges) {
      SmbPortBridge b = bridges.remove(key_for(server_item));
      if (b != null) b.shutdown();
    }
  }

  /**
   * Serve a connection which has already been accepted from this bridge's port.
   * Returns the engine's connection, or releases the engine if none was made.
   */
  public ServerConnection serve(Socket sock, ServerSessionSMB owner) throws Exception {
    SmbShareRegistry shares = new AuthorisedShares(owner);
    SmbUserRegistry accounts = new LoginDrivingUsers(users, owner);
    SmbServer engine = new SmbServer(config, shares, accounts);
    // Registered before serving starts, so a shutdown during serveSocket still stops this engine.
    engines.addElement(engine);
    owner.engine = engine;
    ServerConnection c = null;
    try {
      c = engine.serveSocket(sock);
    } finally {
      // The engine was already added to engines and set on the owner before serving. If
      // serveSocket throws or returns null, it is released here, and the exception, if any, still
      // reaches the caller.
      if (c == null) {
        release(engine);
      }
    }
    return c;
  }

  /** Forget an engine once its connection has ended, and stop it. */
  public void release(SmbServer engine) {
    if (engine == null) {
      return;
    }
    engines.removeElement(engine);
    try {
      engine.stop();
    } catch (Exception e) {
      Log.log("SERVER", 2, "" + e);
    }
  }

  /** Whether this configuration is complete enough to serve SMB over QUIC. */
  public boolean quicConfigured() {
    return config.quicEnabled() && config.quicCertificateChain() != null && config.quicPrivateKey() != null;
  }

  /**
   * Start serving SMB over QUIC on this port, or do nothing.
   *
   * <p>A port already serving is left serving, and a port not set up for QUIC
   * at all is a quiet no.</p>
   */
  public synchronized void startQuic(GenericServer port) throws Exception {
    // A running listener is kept as it is. A listener that exists but has stopped is closed below
    // before a new one replaces it.
    if (quic != null && quic.isRunning()) return;
    // With QUIC not enabled or no certificate chain or key, nothing starts and nothing is thrown.
    // serveQuic then reports the port as not listening.
    if (!quicConfigured()) return;
    if (quic != null) stopQuic();
    this.quic_port = port;
    this.listen_ip = port.listen_ip;
    this.listen_port = port.listen_port;
    this.listen_ip_port = port.listen_ip + "_" + port.listen_port;

    //No shares on the template: each connection's authorised shares are
    //built around its own session in QuicSessions.
    this.quic_template = new SmbServer(config, new NoShares(), users);
    SmbQuicListener l = new SmbQuicListener(quic_template, new QuicSessions());
    // quic is assigned only after start returns, so a listener that fails to start is never
    // recorded, and the exception goes to serveQuic.
    l.start();
    this.quic = l;
    Log.log("SERVER", 0, "SMB over QUIC listening on UDP port " + l.port() + " ("
        + key + "). Users still need smb:0 in their allowed_protocols, exactly as over TCP.");
  }

  /** Stop serving QUIC. Safe to call when not running. */
  public synchronized void stopQuic() {
    // The fields are cleared before close, so quicRunning reports false and startQuic builds
    // afresh even if close throws.
    SmbQuicListener l = quic;
    quic = null;
    quic_template = null;
    if (l == null) return;
    try {
      l.close();
    } catch (Throwable t) {
      Log.log("SMB_SERVER", 1, "" + t);
    }
    Log.log("SERVER", 0, "SMB over QUIC stopped for port " + key + ".");
  }

  /** Whether this port is serving QUIC right now. */
  public synchronized boolean quicRunning() {
    SmbQuicListener l = quic;
    return l != null && l.isRunning();
  }

  /**
   * How many of this port's QUIC connections are still open.
   */
  public static int quicConnections(GenericServer port) {
    SmbPortBridge b = quic_ports.get(port);
    return b == null ? 0 : b.quic_sessions.size();
  }

  /**
   * Hands each QUIC connection an engine and a BraneVik session, and keeps
   * track of which is which.
   *
   * <p>A peer refused by QuickConnect's IP check gets no engine and no session.
   */
  private final class QuicSessions implements SmbQuicListener.ServerSource {
    public SmbServer serverFor(Object peerAddress) throws Exception {
      // A null peer becomes "", and that empty IP is what QuickConnect validates.
      String peer = peerAddress == null ? "" : peerAddress.toString();
      String ip = ipOf(peer);
      String reason = QuickConnect.validate_ip(ip, server_item);
      if (!reason.equals("")) {
        Log.log("SERVER", 0, "SMB over QUIC refused the connection from " + peer + ": " + reason);
        // Returning null gives the peer no engine. No session is created and neither the port's
        // connection count nor connected_users changes.
        return null;
      }
      ServerSessionSMB owner = new ServerSessionSMB(peer, QuickConnect.getUserLoginNum(),
          ip, listen_port, listen_ip, listen_ip_port, server_item);
      SmbServer engine = new SmbServer(config,
          new AuthorisedShares(owner), new LoginDrivingUsers(users, owner));
      owner.bridge = SmbPortBridge.this;
      owner.engine = engine;
      engines.addElement(engine);
      quic_sessions.put(engine, owner);
      //A QUIC connection is counted here, on the port and in its connected users.
      GenericServer port = quic_port;
      if (port != null) port.connection_number++;
      // connected_users is the count of open QUIC sessions at this moment, written as a string.
      // For example, three open engines store "3".
      server_item.put("connected_users", "" + quic_sessions.size());
      return engine;
    }

    public void connectionClosed(Object peerAddress, SmbServer server) {
      // Removal returns the session only once, so disconnected runs at most once per engine from
      // here.
      Object owner = quic_sessions.remove(server);
      if (owner != null) ((ServerSessionSMB) owner).disconnected();
    }
  }

  /**
   * The address of a QUIC peer, as a bare IP: any "host/" prefix, brackets and
   * port are taken off.
   */
  static String ipOf(String peer) {
    String s = peer == null ? "" : peer.trim();
    int slash = s.lastIndexOf('/');
    if (slash >= 0) s = s.substring(slash + 1);
    if (s.startsWith("[")) {
      int close = s.indexOf(']');
      // "[fe80::1]:443" gives "fe80::1". Without a closing bracket the string is returned as it
      // is, bracket included.
      return close > 0 ? s.substring(1, close) : s;
    }
    int colon = s.lastIndexOf(':');
    return colon > 0 && s.indexOf(':') == colon ? s.substring(0, colon) : s;
  }

  /** The user registry behind this port. */
  public CrushSmbUserRegistry userRegistry() {
    return users;
  }

  /** The configuration the engine is running with. */
  public SmbServerConfig config() {
    return config;
  }

  /**
   * QUIC is stopped first so no new QUIC engines are handed out while sessions and engines are
   * being closed. The acceptor is disposed last, after every engine that might use it has stopped.
   */
  private void shutdown() {
    stopQuic();
    try {
      ServerSessionSMB.close_sessions_for(server_item);
    } catch (Exception e) {
      Log.log("SERVER", 2, "" + e);
    }
    // release removes the element it stops, so this loop always advances and ends with engines
    // empty.
    while (engines.size() > 0) {
      release(engines.elementAt(0));
    }
    try {
      if (acceptor != null) acceptor.dispose();
    } catch (Exception e) {
      Log.log("SMB_SERVER", 1, e);
    }
    acceptor = null;
  }

  /**
   * Translate the listener's Properties into the library's config. The
   * defaults here are BraneVik's; anything unreadable falls back to them.
   */
  private SmbServerConfig build_config(Properties server_item) throws Exception {
    SmbServerConfig c = SmbServerConfig.defaults();
    c.port(num(server_item, "port", 445));
    //Whether an SMB1 negotiate request is answered; on by default.
    c.smb1NegotiateEnabled(bool(server_item, "smb_smb1_negotiate", true));
    c.minDialect(dialect(server_item.getProperty("smb_min_dialect", ""), Smb2Dialect.SMB_3_0));
    c.maxDialect(dialect(server_item.getProperty("smb_max_dialect", ""), Smb2Dialect.SMB_3_1_1));
    //Signing and encryption are required by default.
    c.signingEnabled(bool(server_item, "smb_signing_enabled", true));
    c.signingRequired(bool(server_item, "smb_signing_required", true));
    c.encryptionEnabled(bool(server_item, "smb_encryption_enabled", true));
    c.encryptionRequired(bool(server_item, "smb_encryption_required", true));
    //BraneVik-sensible resource limits.
    c.maxConnections(num(server_item, "smb_max_connections", 64));
    c.maxSessionsPerConnection(num(server_item, "smb_max_sessions_per_connection", 16));
    c.maxTreesPerSession(num(server_item, "smb_max_trees_per_session", 64));
    c.maxOpenFilesPerSession(num(server_item, "smb_max_open_files_per_session", 4096));
    // Example: the default 60 seconds becomes 60000 ms.
    c.requestTimeoutMs(num(server_item, "smb_request_timeout_secs", 60) * 1000);
    //The library's idle timeout is off; idle sessions are left to BraneVik's own session handling.
    c.idleTimeoutMs(0);
    c.maxReadSize(num(server_item, "smb_max_read_size", 1048576));
    c.maxWriteSize(num(server_item, "smb_max_write_size", 1048576));
    c.maxTransactSize(num(server_item, "smb_max_transact_size", 1048576));
    String s = server_item.getProperty("smb_netbios_name", "");
    if (!s.equals("")) {
      c.netbiosName(s);
    }
    s = server_item.getProperty("smb_netbios_domain", "");
    if (!s.equals("")) {
      c.netbiosDomain(s);
    }
    s = server_item.getProperty("smb_dns_name", "");
    if (!s.equals("")) {
      c.dnsName(s);
    }
    s = server_item.getProperty("smb_dns_domain", "");
    if (!s.equals("")) {
      c.dnsDomain(s);
    }
    c.tcpNoDelay(true);
    //SMB over QUIC uses the port's own certificate and number.
    if (overQuic(server_item)) {
      Http3KeyMaterial keys = null;
      try {
        //Loaded the way HTTP/3 loads its own, because it is the same certificate for the same port.
        keys = Http3KeyMaterial.load(server_item);
      } catch (Throwable t) {
        throw new Exception("SMB over QUIC needs a certificate, and none could be loaded for this port: "
            + (t.getMessage() == null ? "" + t : t.getMessage()));
      }
      c.quicEnabled(true);
      // TCP and QUIC both read "port". They differ only when it is unset: 445 for TCP, 443 for
      // QUIC.
      c.quicPort(num(server_item, "port", 443));
      //The listener's own address; unset, lookup or 0.0.0.0 binds to all.
      String qbind = server_item.getProperty("ip", "");
      if (!qbind.equals("") && !qbind.equalsIgnoreCase("lookup") && !qbind.equals("0.0.0.0")) c.quicBindAddress(qbind);
      c.quicCertificateChain(Arrays.asList(keys.chain));
      c.quicPrivateKey(keys.key);
      String retired = server_item.getProperty("smb_quic_port", "").trim();
      // The warning appears only when smb_quic_port is set and differs from port. A matching value
      // says nothing.
      if (!retired.equals("") && !retired.equals(server_item.getProperty("port", "").trim())) {
        Log.log("SERVER", 0, "SMB: " + key_for(server_item) + " now serves SMB over QUIC on UDP port "
            + server_item.getProperty("port", "") + ", its own port, and nothing on TCP. Its smb_quic_port, "
            + retired + ", is no longer read. For TCP clients add a second SMB port with QUIC off; to"
            + " keep QUIC clients where they were, give this port the number " + retired + ".");
      }
    }
    // The NTLM setting here may be overridden by fipsLimits further down.
    c.ntlmEnabled(bool(server_item, "smb_ntlm_enabled", true));
    boolean want_kerberos = bool(server_item, "smb_kerberos_enabled", false);
    if (want_kerberos) {
      try {
        acceptor = acquireAcceptor(server_item);
        c.acceptorCredential(acceptor);
      } catch (Exception e) {
        //No acceptor costs this port Kerberos, not the port itself.
        Log.log("SERVER", 0, "SMB: Kerberos is enabled on " + key_for(server_item)
            + " but no acceptor credential could be obtained, so KERBEROS IS OFF on this port and only NTLM remains: "
            + e);
        Log.log("SMB_SERVER", 1, e);
        // Kept so that portStatus and fipsLimits can give the reason Kerberos is off. The port
        // itself still builds, with NTLM only.
        kerberos_problem = "" + e.getMessage();
        want_kerberos = false;
      }
    }
    // False whenever the acceptor could not be built, even if smb_kerberos_enabled is on.
    c.kerberosEnabled(want_kerberos);
    //Approved-mode limits: no NTLM, SMB 3.0 or later, signing required.
    if (Fips.on()) fipsLimits(server_item, c, want_kerberos);
    c.validate();
    c.debug(SmbCapture.serverBoard());
    return c;
  }

  /**
   * Change a port's settings to what approved mode will keep: NTLM off,
   * Kerberos required, SMB 3.0 or later and signing required. A setting that
   * can be raised is raised; one that cannot is refused.
   */
  private void fipsLimits(Properties server_item, SmbServerConfig c, boolean kerberos) throws Exception {
    String port = key_for(server_item);
    if (!ApprovedMode.on()) {
      Fips.refuse("port.smb.dialect", port + ": the SMB library's approved mode is not on in this JVM");
    }
    if (bool(server_item, "smb_ntlm_enabled", true)) {
      Fips.inForce("port.smb.ntlm", port + ": NTLM logins are off");
    }
    // In approved mode NTLM is turned off whatever smb_ntlm_enabled says. The inForce note above
    // is made only when the setting had asked for it.
    c.ntlmEnabled(false);
    if (!kerberos) {
      //The reason either way, because what there is to do is different in the two cases.
      Fips.refuse("port.smb.ntlm", port + (kerberos_problem.equals("") ? ": Kerberos is not set up on this port" : ": its Kerberos acceptor could not be used (" + kerberos_problem + ")"));
    }
    //A lowest dialect below 3.0 is raised rather than refused.
    if (c.minDialect().value() < Smb2Dialect.SMB_3_0.value()) {
      Fips.inForce("port.smb.dialect", port + ": lowest SMB version " + c.minDialect().label() + " raised to 3.0");
      c.minDialect(Smb2Dialect.SMB_3_0);
    }
    //A highest dialect below 3.0 leaves nothing to serve, so it is refused.
    if (c.maxDialect().value() < Smb2Dialect.SMB_3_0.value()) {
      Fips.refuse("port.smb.dialect", port + ": its highest SMB version is " + c.maxDialect().label());
    }
    if (!c.signingEnabled() || !c.signingRequired()) {
      Fips.inForce("port.smb.dialect", port + ": signing required");
    }
    c.signingEnabled(true);
    c.signingRequired(true);
  }

  /**
   * Build a JGSS acceptor credential for this port from the keytab of its
   * named Kerberos credential.
   *
   * <p>A blank principal accepts any principal in the keytab.
   */
  private GSSCredential acquireAcceptor(Properties server_item) throws Exception {
    String want = server_item.getProperty("smb_kerberos_credential", "").trim();
    if (want.equals("")) {
      throw new Exception("smb_kerberos_enabled is on but smb_kerberos_credential names no credential");
    }
    Properties cred = namedCredential(want);
    if (cred == null) {
      throw new Exception("no Kerberos credential named '" + want + "' is defined on this server");
    }
    String keytab = cred.getProperty("keytab", "").trim();
    if (keytab.equals("")) throw new Exception("the Kerberos credential '" + want + "' defines no keytab");
    File kt = new File(keytab);
    // A directory or an unreadable file is refused before JGSS sees it, so the message names the
    // keytab path.
    if (!kt.isFile() || !kt.canRead()) {
      throw new Exception("the Kerberos credential '" + want + "' names a keytab that does not exist or cannot be read: " + keytab);
    }
    String principal = cred.getProperty("principal", "").trim();
    // A blank principal is passed as null, which accepts any principal in the keytab, as the log
    // line below says.
    KerberosSettings s = KerberosSettings.acceptor(principal.equals("") ? null : principal, keytab);
    GSSCredential g = JdkGss.acceptorCredential(KerberosLogin.get(s));
    Log.log("SERVER", 0, "SMB: Kerberos acceptor ready on " + key_for(server_item)
        + " from credential '" + want + "', accepting " + (principal.equals("") ? "any principal in its keytab" : "'" + principal + "' only") + ".");
    return g;
  }

  /**
   * The Kerberos credentials are one list for the whole server, and every
   * place that wants one names it. It starts empty.
   */
  public static void setDefaults(Properties default_settings) {
    // One shared list for the whole server. Ports refer to entries only by name through
    // smb_kerberos_credential.
    default_settings.put("kerberos_credentials", new Vector<Properties>());
  }

  @SuppressWarnings("unchecked")
  private static Properties namedCredential(String name) {
    try {
      Object o = ServerStatus.server_settings.get("kerberos_credentials");
      // A missing or non-Vector setting means no credential is defined, so callers get null, not
      // an exception.
      if (!(o instanceof Vector)) return null;
      Vector v = (Vector) o;
      for (int x = 0; x < v.size(); x++) {
        Object e = v.elementAt(x);
        // Names match without regard to case, and the first match in the list wins.
        if (e instanceof Properties && ((Properties) e).getProperty("name", "").equalsIgnoreCase(name)) {
          return (Properties) e;
        }
      }
    } catch (Exception e) {
      Log.log("SMB_SERVER", 1, e);
    }
    return null;
  }

  /**
   * Reads a boolean setting; blank means the fallback, anything but "true" is false.
   */
  private static boolean bool(Properties server_item, String key, boolean fallback) {
    String s = server_item.getProperty(key, "");
    if (s.equals("")) {
      return fallback;
    }
    // Any value other than "true", such as "yes" or "1", is false, not the fallback.
    return s.equalsIgnoreCase("true");
  }

  private static int num(Properties server_item, String key, int fallback) {
    try {
      String s = server_item.getProperty(key, "");
      if (s.equals("")) {
        return fallback;
      }
      // Anything that does not parse as an int, including blank space, gives the fallback.
      return Integer.parseInt(s.trim());
    } catch (Exception e) {
      return fallback;
    }
  }

  private static Smb2Dialect dialect(String s, Smb2Dialect fallback) {
    if (s == null || s.trim().equals("")) {
      return fallback;
    }
    // "3.1.1", "smb 3.1.1" and "SMB_3_1_1" all reduce to "3_1_1", and the underscore-free
    // comparison below also accepts "311". Anything unmatched logs a line and uses the fallback.
    String want = s.trim().toUpperCase().replace('.', '_').replace(' ', '_');
    if (want.startsWith("SMB_")) {
      want = want.substring(4);
    }
    Smb2Dialect[] all = Smb2Dialect.values();
    for (int x = 0; x < all.length; x++) {
      String name = all[x].name();
      if (name.startsWith("SMB_")) {
        name = name.substring(4);
      }
      if (name.equals(want)) {
        return all[x];
      }
      if (name.replace("_", "").equals(want.replace("_", ""))) {
        return all[x];
      }
    }
    Log.log("SERVER", 0, "SMB: '" + s + "' is not a dialect this server knows; using " + fallback + ".");
    return fallback;
  }

  /**
   * Registry that rejects every name, for the QUIC template, which is built
   * before anybody has connected.
   */
  private static final class NoShares implements SmbShareRegistry {
    public SmbShareDef lookup(String shareName, SmbPrincipal principal) {
      return null;
    }

    public List<SmbShareDef> list(SmbPrincipal principal) {
      return new ArrayList<SmbShareDef>();
    }
  }

  /**
   * Users looked up in the port's registry, with each login driven through
   * the connection's BraneVik session, which may refuse it.
   */
  static class LoginDrivingUsers implements SmbUserRegistry {
    private CrushSmbUserRegistry delegate = null;
    private ServerSessionSMB owner = null;

    LoginDrivingUsers(CrushSmbUserRegistry delegate, ServerSessionSMB owner) {
      this.delegate = delegate;
      this.owner = owner;
    }

    public byte[] ntHash(String domain, String username) {
      //Once this connection has been refused it asks for nothing more.
      if (owner.isRefused()) return null;
      owner.noteAuthAttempt(username);
      return delegate.ntHash(domain, username);
    }

    public SmbPrincipal principal(String domain, String username) {
      owner.noteAuthVerified();
      SmbPrincipal p = delegate.principal(domain, username);
      if (p == null) return null;
      // The BraneVik session can refuse a login the SMB layer would accept. Returning null makes
      // the engine treat it as failed.
      if (!owner.crushLogin(p.domain(), p.username())) return null;
      return p;
    }

    public SmbPrincipal kerberosPrincipal(String clientPrincipal) {
      if (owner.isRefused()) return null;
      SmbPrincipal p = delegate.kerberosPrincipal(clientPrincipal);
      if (p == null) return null;
      // Same as for NTLM, but the full client principal is passed to the session as well.
      if (!owner.crushLogin(p.domain(), p.username(), clientPrincipal)) return null;
      return p;
    }

    public boolean allowAnonymous() {
      return delegate.allowAnonymous();
    }

    public boolean allowGuest() {
      return delegate.allowGuest();
    }
  }

  /**
   * Shares as the connection's session authorises them for a principal; none
   * when the session has no registry for it.
   */
static class AuthorisedShares implements SmbShareRegistry {
    private ServerSessionSMB owner = null;
    AuthorisedShares(ServerSessionSMB owner) {
      this.owner = owner;
    }
    public SmbShareDef lookup(String shareName, SmbPrincipal principal) {
      CrushSmbShareRegistry shares = owner.sharesFor(principal);
      return shares == null ? null : shares.lookup(shareName, principal);
    }
    public List<SmbShareDef> list(SmbPrincipal principal) {
      CrushSmbShareRegistry shares = owner.sharesFor(principal);
      // An empty list rather than null when the session has no registry for this principal.
      return shares == null ? new ArrayList<SmbShareDef>() : shares.list(principal);
    }
  }
}
