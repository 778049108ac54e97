package branevik.migrate;

import com.branevik.client.File_S;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Common;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;
import branevik.tls.TlsCertificates;
import branevik.tls.TlsCommands;
import branevik.tls.TlsEntries;
import branevik.tls.TlsServed;
import branevik.tls.acme.AcmeSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Vector;

/** Brings the legacy server's key stores into CrushMFT's certificate store.

    Each key entry of a key store in the copy becomes a managed certificate and the settings that named the file are
    pointed at one of them: the one the legacy server served on the port when it could be asked, else the first key
    entry. The other entries, and the <host>_<store> files beside the key store, become more-certificate rows on the
    ports, and an SNI row where the certificate does not name the host it was served for. A <store>_trust file is
    copied beside the new store. A key store outside the legacy folder is registered where it is; one at a URL, the
    LetsEncrypt plugin's own, and one of this folder that is not from the copy are left as they are. What was made is
    recorded in migration/certificates.json, so a later pass reuses it, or adds a new version when the entry changed. */
public class CertificatesStep {

  /**
   * One place where settings name a key store: the server's own fields or one port's
   * customKeystore fields.
   */
  static class Target {
    String where;       // the report's words
    Properties holder;  // settings carrying the certificate fields
    String path_key;
    String pass_key;
    String cert_key;
    final Vector<Properties> ports = new Vector<>();  // the TLS ports this store serves
    File dmz_file;      // non-null when holder belongs to a DMZ prefs file that gets re-saved
  }

  /**
   * One key entry with its private key and completed chain.
   */
  static class Ent {
    String alias;
    String fp;          // fingerprint of the entry's own certificate
    String name;        // the store certificate's name
    java.security.PrivateKey key;
    java.security.cert.X509Certificate[] chain;
    String host;        // the host of the <host>_<store> file it came from, if any
  }

  final File home;
  final Properties settings;
  final JSONArray rows = new JSONArray();
  final JSONArray needs = new JSONArray();
  final JSONArray notes = new JSONArray();

  JSONObject record = new JSONObject();
  JSONObject probes = new JSONObject();

  final java.util.Map<String, String> origin = new java.util.HashMap<>();  // out copy canon -> legacy path
  String version = "";
  int made = 0;
  int versions = 0;
  int reused = 0;
  int repointed = 0;
  int more = 0;
  int sni = 0;
  int trust = 0;
  int registered = 0;
  int challenge = 0;

  CertificatesStep(File home) {
    this.home = LegacyReader.canon(home);
    settings = ServerStatus.server_settings;
  }

  /**
   * A missing, unreadable or non-object file gives an empty object, so the first pass starts from
   * nothing.
   */
  static JSONObject readJson(File f) {
    try {
      if (!f.isFile()) return new JSONObject();
      Object o = JSONValue.parseWithException(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
      return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
    } catch (Exception ignore) {
      return new JSONObject();
    }
  }

  /**
   * A missing or non-object value is replaced by a new object stored under k, so callers write
   * straight into the record.
   */
  static JSONObject obj(JSONObject o, String k) {
    Object v = o.get(k);
    if (!(v instanceof JSONObject)) { v = new JSONObject(); o.put(k, v); }
    return (JSONObject) v;
  }

  /**
   * A null input is treated as empty. If decoding fails, the input comes back unchanged.
   */
  String decode(String enc) {
    try { return ServerStatus.thisObj.common_code.decode_pass(enc == null ? "" : enc); }
    catch (Exception e) { return enc == null ? "" : enc; }
  }

  /** where the settings meant to load a file, on this machine */
  String canon(String path) {
    // Relative paths resolve against this folder. An empty path gives "", which matches no file
    // key.
    if (path == null || path.trim().equals("")) return "";
    String p = LegacySource.filePath(path);
    File f = new File(p);
    if (!f.isAbsolute()) f = new File(home, p);
    return LegacyReader.canon(f).getPath();
  }

  /** HTTPS, FTPS and port-forward rows, and FTP rows with explicit TLS */
  static boolean tlsPort(Properties it) {
    String type = it.getProperty("serverType", "").toUpperCase();
    boolean ftp_tls = type.equals("FTP") && (it.getProperty("explicit_tls", "false").equals("true") || it.getProperty("explicit_ssl", "false").equals("true"));
    return type.equals("HTTPS") || type.equals("FTPS") || type.equals("PORTFORWARDS") || ftp_tls;
  }

  /** only enabled=false turns a port off */
  static boolean enabled(Properties it) {
    return !it.getProperty("enabled", "true").equals("false");
  }

  /** "<serverType> <ip>:<port>" */
  static String portKey(Properties it) {
    return it.getProperty("serverType", "") + " " + it.getProperty("ip", "") + ":" + it.getProperty("port", "");
  }

  public JSONObject run() throws Exception {
    File mig = new File(home, "migration");
    State st = State.load(home);
    version = String.valueOf(st.meta.get("source_version"));
    for (State.Rec r : st.files.values())
      if (!r.kind.equals("v27")) origin.put(LegacyReader.canon(new File(home, r.rel)).getPath(), r.src);
    record = readJson(new File(mig, "certificates.json"));
    probes = readJson(new File(mig, "legacy_tls.json"));

    // every server's certificate settings, in one list (this server's, and each DMZ prefs file's)
    Vector<Target> targets = new Vector<>();
    collect(settings, null, "this server", targets);
    Vector<Properties> dmz_roots = new Vector<>();
    for (Object o : Inventory.vec(settings.get("server_list")))
      if (o instanceof Properties && ((Properties) o).getProperty("serverType", "").toUpperCase().indexOf("DMZ") >= 0) {
        String name = ((Properties) o).getProperty("server_item_name", "");
        // The DMZ prefs files are prefs_<name>.XML in the crushmft.prefs folder, else in this
        // folder.
        File f = new File(System.getProperty("crushmft.prefs", home.getPath() + "/"), "prefs_" + name + ".XML");
        if (name.equals("") || !f.isFile()) continue;
        Object root = Common.readXMLObject(new java.io.ByteArrayInputStream(Files.readAllBytes(f.toPath())));
        if (!(root instanceof Properties)) continue;
        int before = targets.size();
        collect((Properties) root, f, "DMZ " + name, targets);
        if (targets.size() > before || ((Properties) root).containsKey("tls_alpn_org_customKeystore")) dmz_roots.add((Properties) root);
      }

    // The probe runs after collect() has put back tls_alpn ports and before adopt(), which reads
    // the probe results by portKey.
    probe(targets);

    // settings per file path, in settings order, each path once
    LinkedHashMap<String, Vector<Target>> files = new LinkedHashMap<>();
    for (Target t : targets) {
      String p = t.holder.getProperty(t.path_key, "").trim();
      if (p.equals("") || p.equalsIgnoreCase("builtin")) {
        if (!t.ports.isEmpty()) row("builtin", t.where, "The built-in certificate, as before (" + t.ports.size() + " TLS port(s)). Free certificate (Let's Encrypt) gives these ports a real one.");
        continue;
      }
      if (LegacySource.isUrl(p)) { row("url", t.where, "A key store at a URL: left as the settings name it."); continue; }
      // Keyed by canonical path, so different spellings of one file share one adopt. Settings
      // order puts this server's own target first, so its password is tried first.
      files.computeIfAbsent(canon(p), k -> new Vector<>()).add(t);
    }

    // the LetsEncrypt plugin's key stores: its own step moves their settings
    HashSet<String> le = new HashSet<>();
    for (Properties i : LetsEncryptStep.items) if (!i.getProperty("keystore_path", "").trim().equals("")) le.add(canon(i.getProperty("keystore_path")));
    for (Properties c : AcmeSettings.certs()) {
      Properties r = TlsCertificates.row(c.getProperty("name", ""));
      if (r != null && !c.getProperty("imported_from_plugin", "").equals("")) le.add(canon(r.getProperty("path", "")));
    }
    for (String path : files.keySet()) {
      Vector<Target> ts = files.get(path);
      String words = words(ts);
      if (le.contains(path)) {
        row("letsencrypt", words, "The LetsEncrypt plugin's key store " + new File(path).getName()
            + ": copied; the Let's Encrypt step moves its settings onto it, and CrushMFT renews it.");
        continue;
      }
      // Under this folder: a file from the copy is adopted, an unregistered one is only reported,
      // and a registered one is skipped. A file outside this folder is registered where it is.
      if (LegacyReader.under(new File(path), home))
        if (origin.containsKey(path)) adopt(path, ts);
        else if (TlsCertificates.rowFor(path) == null)
          row("v27", words, new File(path).getName() + " is this folder's own, not from the copy: left as it is.");
        else ; // registered already: nothing to do
      else outside(path, ts);
    }
    // a copy recorded by an earlier pass that no setting names now: its entries are brought in again
    for (Object k : obj(record, "files").keySet()) {
      JSONObject fr = (JSONObject) obj(record, "files").get(k);
      String copy = String.valueOf(fr.get("copy"));
      if (!files.containsKey(copy) && new File(copy).isFile()) adopt(copy, new Vector<>());
    }

    // Making or versioning certificates alone does not change any settings. Only put-back ports,
    // repointing, and added rows need a save.
    if (challenge > 0 || repointed > 0 || more > 0 || sni > 0) save(targets, dmz_roots);
    reader.write(new File(mig, "certificates.json"), record.toJSONString().getBytes(StandardCharsets.UTF_8));

    JSONObject out = new JSONObject();
    out.put("rows", rows);
    out.put("needs", needs);
    out.put("notes", notes);
    out.put("summary", made + " store certificate(s) made, " + versions + " new version(s), " + reused + " reused; "
        + repointed + " setting(s) pointed at them, " + more + " more certificate(s) and " + sni + " host row(s) on ports, "
        + trust + " trust file(s) written, " + registered + " outside key store(s) registered"
        + (challenge > 0 ? ", " + challenge + " port(s) put back from tls_challenge.jks" : "") + ".");
    return out;
  }

  final LegacyReader reader = new LegacyReader();

  void row(String kind, String where, String what) {
    JSONObject o = new JSONObject();
    o.put("kind", kind);
    o.put("where", where);
    o.put("what", what);
    rows.add(o);
  }

  static String words(Vector<Target> ts) {
    StringBuilder b = new StringBuilder();
    for (Target t : ts) b.append(b.length() == 0 ? "" : ", ").append(t.where);
    return b.toString();
  }

  /** one server's certificate settings: the server's own, with the TLS ports that have no key store of their own,
      and a target for every TLS port that has one */
  void collect(Properties root, File dmz_file, String who, Vector<Target> targets) {
    Target server = new Target();
    server.where = (dmz_file == null ? "" : who + ": ") + "the server's certificate";
    server.holder = root;
    server.path_key = "cert_path";
    server.pass_key = "globalKeystorePass";
    server.cert_key = "globalKeystoreCertPass";
    server.dmz_file = dmz_file;
    targets.add(server);
    Vector list = Inventory.vec(root.get("server_list"));
    for (int x = 0; x < list.size(); x++) {
      if (!(list.elementAt(x) instanceof Properties)) continue;
      Properties it = (Properties) list.elementAt(x);
      // a port left on tls_challenge.jks by a BraneVik 11 tls-alpn-01 proof gets its own key store back
      if (it.containsKey("tls_alpn_org_customKeystore")) {
        it.put("customKeystore", it.getProperty("tls_alpn_org_customKeystore", ""));
        it.put("customKeystorePass", it.getProperty("tls_alpn_org_customKeystorePass", ""));
        it.put("customKeystoreCertPass", it.getProperty("tls_alpn_org_customKeystoreCertPass", ""));
        it.remove("tls_alpn_org_customKeystore");
        it.remove("tls_alpn_org_customKeystorePass");
        it.remove("tls_alpn_org_customKeystoreCertPass");
        challenge++;
        row("challenge", who + " port " + it.getProperty("port", ""), "Left on tls_challenge.jks by a BraneVik 11 tls-alpn-01 proof: its own key store put back.");
      }
      if (!tlsPort(it)) continue;
      // A TLS port with no key store of its own shares the server's certificate, so it goes under
      // the server target.
      if (it.getProperty("customKeystore", "").trim().equals("")) { server.ports.add(it); continue; }
      Target t = new Target();
      t.where = (dmz_file == null ? "" : who + " ") + "port " + it.getProperty("serverType", "") + " " + it.getProperty("port", "");
      t.holder = it;
      t.path_key = "customKeystore";
      t.pass_key = "customKeystorePass";
      t.cert_key = "customKeystoreCertPass";
      t.dmz_file = dmz_file;
      t.ports.add(it);
      targets.add(t);
    }
  }

  /** ask the legacy server what each enabled TLS port of this server serves: without a host, and for every host
      hostsFor gives. A port that does not answer is left out. */
  void probe(Vector<Target> targets) {
    JSONObject ports = obj(probes, "ports");
    int asked = 0;
    for (Target t : targets) {
      // DMZ ports are never probed, so their certificate is always the first key entry.
      if (t.dmz_file != null) continue;  // DMZ ports are not asked
      for (Properties it : t.ports) {
        if (!enabled(it)) continue;  // a disabled port serves nothing
        String type = it.getProperty("serverType", "").toUpperCase();
        boolean ftp = type.equals("FTP");
        String ip = it.getProperty("ip", "lookup");
        int port;
        try { port = Integer.parseInt(it.getProperty("port", "").trim()); } catch (Exception e) { continue; }
        // An empty host asks without SNI. A null answer means the port did not answer, and then no
        // host is asked on it.
        String fp = TlsProof.fp(ip, port, ftp, "");
        if (fp == null) continue;
        JSONObject p = new JSONObject();
        p.put("default", fp);
        JSONObject hosts = new JSONObject();
        for (String h : hostsFor(t)) {
          String f = TlsProof.fp(ip, port, ftp, h);
          if (f != null) hosts.put(h, f);
        }
        p.put("hosts", hosts);
        p.put("at", Migration.stamp());
        // Answers from earlier passes for ports that did not answer this time stay in the file.
        ports.put(portKey(it), p);
        asked++;
      }
    }
    probes.put("asked", (long) asked);
    // A failed write is ignored. The probes still stay in memory for adopt().
    try { reader.write(new File(home, "migration/legacy_tls.json"), probes.toJSONString().getBytes(StandardCharsets.UTF_8)); } catch (Exception ignore) { }
    if (asked > 0) notes.add("What the legacy server serves was read from it: " + asked + " TLS port(s), each without a host and with each host its certificates name.");
  }

  /** the hosts to ask the legacy server for: every entry's names (a wildcard as a host under it) and a dotted alias,
      and each host file's host and names; at most 40 */
  Vector<String> hostsFor(Target t) {
    Vector<String> v = new Vector<>();
    String p = t.holder.getProperty(t.path_key, "").trim();
    if (p.equals("") || p.equalsIgnoreCase("builtin")) return v;
    String path = canon(p);
    for (Ent e : entries(path, passwords(t))) {
      // A wildcard is checked with a host one label below it. For example, *.example.com becomes
      // migration-check.example.com, which the wildcard covers.
      for (String n : names(e.chain[0])) add(v, n.startsWith("*.") ? "migration-check" + n.substring(1) : n);
      if (e.alias.indexOf('.') > 0) add(v, e.alias.toLowerCase());
    }
    LinkedHashMap<String, File> hf = hostFiles(path);
    for (String h : hf.keySet()) {
      add(v, h);
      for (Ent e : entries(hf.get(h).getPath(), passwords(t))) for (String n : names(e.chain[0])) add(v, n.startsWith("*.") ? "migration-check" + n.substring(1) : n);
    }
    while (v.size() > 40) v.removeElementAt(v.size() - 1);
    return v;
  }

  static void add(Vector<String> v, String s) { if (s != null && !s.equals("") && !v.contains(s)) v.addElement(s); }

  /** the target's key store and key passwords, decoded */
  Vector<String[]> passwords(Target t) {
    Vector<String[]> v = new Vector<>();
    // One pair per target: the store password, then the key password.
    v.add(new String[] { decode(t.holder.getProperty(t.pass_key, "")), decode(t.holder.getProperty(t.cert_key, "")) });
    return v;
  }

  /** a store's key entries with their full chains: the passwords are tried in order, and the one that opens it is
      left alone in passes; a store that does not open with ANY of them gives nothing */
  Vector<Ent> entries(String path, Vector<String[]> passes) {
    Vector<Ent> out = new Vector<>();
    for (String[] pw : passes) {
      try {
        KeyStore k = TlsKeystoreWatch.keyStore(path);
        k.load(new java.io.ByteArrayInputStream(Files.readAllBytes(new File(path).toPath())), pw[0].toCharArray());
        Vector<java.security.cert.X509Certificate> pool = new Vector<>();
        // The aliases are sorted, so "the first key entry" is the alphabetically first alias and
        // stays the same from pass to pass.
        Vector<String> aliases = new Vector<>(java.util.Collections.list(k.aliases()));
        java.util.Collections.sort(aliases);
        for (String a : aliases) {
          // The pool takes every certificate in the store, from key chains and trusted entries
          // alike, so complete() can extend a short chain.
          java.security.cert.Certificate[] c = k.isKeyEntry(a) ? k.getCertificateChain(a) : new java.security.cert.Certificate[] { k.getCertificate(a) };
          for (int x = 0; c != null && x < c.length; x++) if (c[x] instanceof java.security.cert.X509Certificate) pool.add((java.security.cert.X509Certificate) c[x]);
        }
        for (String a : aliases) {
          if (!k.isKeyEntry(a)) continue;
          java.security.Key key;
          // An empty key password means the store password. If the key password is refused, the
          // store password is tried, and if that throws too, this whole pair fails and the next
          // pair is tried.
          try { key = k.getKey(a, (pw[1].equals("") ? pw[0] : pw[1]).toCharArray()); }
          catch (Exception e2) { key = k.getKey(a, pw[0].toCharArray()); }
          java.security.cert.Certificate[] c = k.getCertificateChain(a);
          if (!(key instanceof java.security.PrivateKey) || c == null || c.length == 0 || !(c[0] instanceof java.security.cert.X509Certificate)) continue;
          Ent e = new Ent();
          e.alias = a;
          e.key = (java.security.PrivateKey) key;
          e.chain = complete(c, pool);
          e.fp = TlsServed.fingerprint(e.chain[0]);
          out.add(e);
        }
        passes.removeAllElements();
        passes.add(pw);
        return out;
      } catch (Exception e) {
        out.clear();
      }
    }
    return out;
  }

  /** the entry's chain, followed up through the key store's own certificates towards a self-signed one (at most six
      more) */
  static java.security.cert.X509Certificate[] complete(java.security.cert.Certificate[] c, Vector<java.security.cert.X509Certificate> pool) {
    Vector<java.security.cert.X509Certificate> v = new Vector<>();
    for (java.security.cert.Certificate x : c) if (x instanceof java.security.cert.X509Certificate) v.add((java.security.cert.X509Certificate) x);
    // The chain grows by at most six certificates. It stops at a self-signed one or when no pool
    // certificate both has the right subject and verifies the signature. Skipping certificates
    // already in v prevents loops.
    for (int guard = 0; guard < 6; guard++) {
      // v is never empty here, because entries() only passes chains whose first certificate is
      // X.509.
      java.security.cert.X509Certificate last = v.lastElement();
      if (last.getIssuerX500Principal().equals(last.getSubjectX500Principal())) break;
      java.security.cert.X509Certificate next = null;
      for (java.security.cert.X509Certificate p : pool)
        if (p.getSubjectX500Principal().equals(last.getIssuerX500Principal()) && !v.contains(p)) {
          try { last.verify(p.getPublicKey()); next = p; break; } catch (Exception e) { }
        }
      if (next == null) break;
      v.add(next);
    }
    return v.toArray(new java.security.cert.X509Certificate[0]);
  }

  /** the <host>_<store> files beside a key store, by host (its _trust file is not one) */
  static LinkedHashMap<String, File> hostFiles(String path) {
    LinkedHashMap<String, File> m = new LinkedHashMap<>();
    File f = new File(path);
    for (File s : LegacyReader.list(f.getParentFile())) {
      String n = s.getName();
      // Only files named <host>_<store> count. An empty host ("_<store>") and the store's own
      // _trust file are skipped.
      if (!s.isFile() || !n.endsWith("_" + f.getName()) || n.equals("_" + f.getName()) || n.equals(f.getName() + "_trust")) continue;
      // Example: the store keystore.jks and the file FTP.example.com_keystore.jks give the host
      // ftp.example.com. A host that is not a DNS name (with an optional leading *.) is ignored.
      String host = n.substring(0, n.length() - f.getName().length() - 1).toLowerCase();
      if (host.matches("(\\*\\.)?[a-z0-9]([a-z0-9\\-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9\\-]*[a-z0-9])?)*"))
        m.put(host, s);
    }
    return m;
  }

  /** every name a certificate answers for: the SAN dNSNames, else the CN */
  static Vector<String> names(java.security.cert.X509Certificate c) {
    Vector<String> v = new Vector<>();
    try {
      if (c.getSubjectAlternativeNames() != null)
        for (java.util.List<?> l : c.getSubjectAlternativeNames()) if (l.size() > 1 && ((Integer) l.get(0)) == 2) add(v, String.valueOf(l.get(1)).toLowerCase());
    } catch (Exception e) { }
    String dn = c.getSubjectX500Principal().getName();
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:^|,)\\s*CN=([^,]+)").matcher(dn);
    // The CN is used only when there is no dNSName, and only the first CN in the RFC 2253 string.
    if (v.isEmpty() && m.find()) add(v, m.group(1).trim().toLowerCase());
    return v;
  }

  /** does any of the certificate's names answer for the host - exactly, or with a wildcard one label up */
  static boolean covers(java.security.cert.X509Certificate c, String host) {
    for (String n : names(c))
      if (n.equals(host) || (n.startsWith("*.") && host.indexOf('.') > 0 && host.substring(host.indexOf('.')).equals(n.substring(1)))) return true;
    return false;
  }

  /** a legacy file the settings reference: bring its entries in, give them out to the ports, carry the extras */
  void adopt(String path, Vector<Target> ts) throws Exception {
    String legacy = origin.containsKey(path) ? origin.get(path) : path;
    JSONObject fr = obj(obj(record, "files"), legacy);  // one record per legacy file, whoever referred to it first
    Vector<String[]> passes = new Vector<>();
    for (Target t : ts) passes.addAll(passwords(t));
    // The password recorded by an earlier pass is tried last. For a file that no setting names any
    // more, it is the only one there is.
    if (fr.get("pass") != null) passes.add(new String[] { decode(String.valueOf(fr.get("pass"))), decode(String.valueOf(fr.get("key_pass"))) });
    // entries() cuts this copy down to the pair that opened the store. That pair is used below to
    // choose which settings' passwords are recorded and to open the host files.
    Vector<String[]> used = new Vector<>(passes);
    Vector<Ent> ents = entries(path, used);
    String words = ts.isEmpty() ? new File(legacy).getName() : words(ts);
    if (ents.isEmpty()) {
      JSONObject n = new JSONObject();
      n.put("where", words);
      n.put("what", new File(legacy).getName() + " does not open with the password the settings hold for it (or holds no key). The legacy server serves it from memory only; type its password in Certificates after the switch, or these ports serve the built-in certificate.");
      needs.add(n);
      row("needs", words, new File(legacy).getName() + ": does not open; left as it is.");
      return;
    }
    if (!ts.isEmpty()) {
      Target t0 = ts.firstElement();
      fr.put("pass", t0.holder.getProperty(t0.pass_key, ""));
      fr.put("key_pass", t0.holder.getProperty(t0.cert_key, ""));
      // The record keeps the encoded passwords of the first target whose store password opened the
      // file, else those of the first target. trust() reads them back to open the _trust file.
      for (Target t : ts) if (decode(t.holder.getProperty(t.pass_key, "")).equals(used.firstElement()[0])) {
        fr.put("pass", t.holder.getProperty(t.pass_key, ""));
        fr.put("key_pass", t.holder.getProperty(t.cert_key, ""));
        break;
      }
    }
    fr.put("copy", path);  // where the copy is
    JSONObject er = obj(fr, "entries");
    for (Ent e : ents) e.name = store(e, legacy, er, ents.size() > 1);

    // the <host>_<store> files beside it: each one's first key entry comes in as its own certificate
    Vector<Ent> hosted = new Vector<>();
    LinkedHashMap<String, File> hf = hostFiles(path);
    for (String host : hf.keySet()) {
      File f = hf.get(host);
      String hl = origin.containsKey(LegacyReader.canon(f).getPath()) ? origin.get(LegacyReader.canon(f).getPath()) : f.getPath();
      // Host files are opened only with the pair that opened the main store.
      Vector<Ent> he = entries(f.getPath(), new Vector<>(used));
      if (he.isEmpty()) continue;
      Ent e = he.firstElement();
      e.host = host;
      // The record is keyed by the host file's own legacy path, so a setting that names this file
      // directly shares the same record and store certificate.
      JSONObject hr = obj(obj(record, "files"), hl);  // the settings may refer to it itself
      hr.put("copy", LegacyReader.canon(f).getPath());
      hr.put("pass", fr.get("pass"));
      hr.put("key_pass", fr.get("key_pass"));
      e.name = store(e, hl, obj(hr, "entries"), false);
      hosted.add(e);
    }

    // With no targets, the store certificates are still made or updated, but no setting is
    // repointed and no row is added.
    if (ts.isEmpty()) return;  // no setting names the file: its certificates are kept, nothing is repointed

    // each port's own: the certificate the legacy server answered with at it (the proof record), else the first
    // entry; every other entry that a port could answer for becomes its rows
    JSONObject pp = obj(probes, "ports");
    for (Target t : ts) {
      Ent the = null;
      String how = "the first key entry (the legacy server was not asked)";
      for (Properties it : t.ports) {
        Object p = pp.get(portKey(it));
        if (!(p instanceof JSONObject)) continue;
        String fp = String.valueOf(((JSONObject) p).get("default"));
        // The port's default answer is matched by leaf fingerprint. The first port that matches
        // decides. A port whose answer matches nothing only changes the wording.
        for (Ent e : ents) if (e.fp.equals(fp)) the = e;
        if (the != null) { how = "the entry the legacy server served on " + portKey(it); break; }
        how = "the first key entry (the legacy server served another certificate on " + portKey(it) + ")";
      }
      if (the == null) the = ents.firstElement();
      Properties row = TlsCertificates.row(the.name);
      // If the store certificate has no row, this target keeps its old path and is not counted.
      if (row == null) continue;
      t.holder.put(t.path_key, row.getProperty("path"));
      t.holder.put(t.pass_key, row.getProperty("password", ""));
      t.holder.put(t.cert_key, row.getProperty("key_password", row.getProperty("password", "")));
      repointed++;
      LinkedHashSet<String> distinct = new LinkedHashSet<>();
      for (Ent e : ents) distinct.add(e.name);
      row("adopted", t.where, new File(legacy).getName() + ": " + ents.size() + " key entr" + (ents.size() == 1 ? "y" : "ies") + ", "
          + distinct.size() + " distinct certificate(s) kept by CrushMFT (" + String.join(", ", distinct) + "); it uses " + the.name + " (" + how + ").");

      Vector<Ent> all = new Vector<>(ents);
      all.addAll(hosted);
      for (Properties it : t.ports) {
        Object p = pp.get(portKey(it));
        // When the port was probed, only certificates the legacy server actually served for some
        // host become more-certificate rows. The default one is skipped. An empty hosts object
        // adds nothing.
        JSONObject hosts = p instanceof JSONObject && ((JSONObject) p).get("hosts") instanceof JSONObject ? (JSONObject) ((JSONObject) p).get("hosts") : null;
        if (hosts != null) {
          for (Object h : hosts.keySet()) {
            String fp = String.valueOf(hosts.get(h));
            if (fp.equals(the.fp)) continue;
            for (Ent e : all) if (e.fp.equals(fp)) {
              addMore(it, e.name);
              // A host row is added only where the certificate's own names do not cover the host.
              if (!covers(e.chain[0], h.toString())) addSni(it, h.toString(), e.name);
            }
          }
          continue;
        }
        // Without a probe, every other entry and every host file's certificate is added. The SNI
        // host comes from the host file's name, else from a dotted alias.
        for (Ent e : all) {
          if (e == the) continue;
          addMore(it, e.name);
          String host = e.host != null ? e.host : e.alias.indexOf('.') > 0 ? e.alias.toLowerCase() : null;
          if (host != null && !covers(e.chain[0], host)) addSni(it, host, e.name);
        }
      }
      trust(path, row, t);
    }
  }

  /** the store certificate for one entry: the one recorded for its alias (a new version of it when the fingerprint
      changed), else a managed one holding the same certificate, else a new one - recorded for the next pass */
  String store(Ent e, String legacy, JSONObject er, boolean several) throws Exception {
    // First the store certificate recorded for this alias is looked up. If its row is gone, a
    // managed one with the same leaf fingerprint is reused, else a new one is made.
    Object prev = er.get(e.alias);
    if (prev instanceof JSONObject) {
      String name = String.valueOf(((JSONObject) prev).get("name"));
      Properties row = TlsCertificates.row(name);
      if (row != null) {
        // Same name, new contents: the file is rewritten in place and the recorded fingerprint is
        // updated, so the next pass counts it as reused.
        if (!e.fp.equals(String.valueOf(((JSONObject) prev).get("fp")))) {
          newVersion(row, e);
          ((JSONObject) prev).put("fp", e.fp);
          versions++;
          notes.add(name + ": the legacy entry " + e.alias + " of " + new File(legacy).getName() + " changed since the copy; it came in as a new version.");
        } else reused++;
        return name;
      }
    }
    // Only managed rows are searched, for any key entry with the same leaf. This way a certificate
    // held in several legacy stores becomes one store certificate.
    for (Properties row : TlsCertificates.rows()) {
      if (!row.getProperty("managed", "").equals("true")) continue;
      for (TlsEntries.Entry x : TlsEntries.read(row)) if (x.key && TlsServed.fingerprint(x.chain[0]).equals(e.fp)) { remember(er, e, row.getProperty("name")); reused++; return row.getProperty("name"); }
    }
    String label = "from " + new File(legacy).getName() + (several ? " (" + e.alias + ")" : "") + ", BraneVik " + version;
    String name = TlsEntries.managed(e.key, e.chain, null, label, "migration", "brought in from " + legacy + " by the migration");
    remember(er, e, name);
    made++;
    return name;
  }

  static void remember(JSONObject er, Ent e, String name) {
    JSONObject o = new JSONObject();
    o.put("name", name);
    o.put("fp", e.fp);
    er.put(e.alias, o);
  }

  /** an entry that changed since the copy: the store certificate's file is written anew with the new key and chain,
      under its first alias */
  void newVersion(Properties row, Ent e) throws Exception {
    String path = row.getProperty("path");
    String pass = decode(row.getProperty("password", ""));
    KeyStore old = TlsKeystoreWatch.keyStore(path);
    old.load(new java.io.ByteArrayInputStream(Files.readAllBytes(new File(path).toPath())), pass.toCharArray());
    // The rewritten file holds this one entry only, under the old file's first alias, or "1" when
    // it had none.
    String alias = java.util.Collections.list(old.aliases()).isEmpty() ? "1" : java.util.Collections.list(old.aliases()).get(0);
    KeyStore k = TlsKeystoreWatch.keyStore(path);  // the store's own type
    // load(null, null) starts an empty store of the same type as the old file. The key is
    // protected with the store password.
    k.load(null, null);
    k.setKeyEntry(alias, e.key, pass.toCharArray(), e.chain);
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    k.store(b, pass.toCharArray());
    branevik.tls.TlsSync.write(new File_S(path), b.toByteArray());
  }

  void addMore(Properties it, String name) {
    String have = it.getProperty("tls_more_certificates", "");
    // Names are compared case-insensitively in the comma-separated list.
    for (String x : have.split(",")) if (x.trim().equalsIgnoreCase(name)) return;
    it.put("tls_more_certificates", have.trim().equals("") ? name : have + "," + name);
    more++;
  }

  void addSni(Properties it, String host, String name) {
    String have = it.getProperty("sni_certificates", "");
    // An existing mapping for the same host (matched case-sensitively) wins, so no second row is
    // made.
    for (String[] e : branevik.tls.TlsSni.entries(have)) if (e[0].equals(host)) return;
    it.put("sni_certificates", have.trim().equals("") ? host + "=" + name : have + "," + host + "=" + name);
    sni++;
    row("sni", portKey(it), host + " is served " + name + " as before (the legacy server picked it by alias or by a HOST_file; it does not name " + host + ").");
  }

  /** the <store>_trust file beside a legacy key store: its certificates are written, by alias, into <new store>_trust,
      saved with the new store's password */
  void trust(String path, Properties row, Target t) {
    boolean client_auth = false;
    for (Properties it : t.ports) if (it.getProperty("needClientAuth", "false").equals("true")) client_auth = true;
    File legacy_trust = new File(path + "_trust");
    if (!legacy_trust.isFile()) {
      if (client_auth)
        notes.add(t.where + " asks for client certificates and has no trust file: it trusts none in CrushMFT, as in current BraneVik 11.");
      return;
    }
    try {
      Vector<String[]> passes = new Vector<>();
      passes.add(new String[] { decode(t.holder.getProperty(t.pass_key, "")) });
      JSONObject fr = obj(obj(record, "files"), origin.containsKey(path) ? origin.get(path) : path);
      KeyStore lt = TlsKeystoreWatch.keyStore(path);
      // The legacy _trust file is read with the store password that adopt() recorded, in the type
      // keyStore() chooses for the key store's path.
      lt.load(new java.io.ByteArrayInputStream(Files.readAllBytes(legacy_trust.toPath())), decode(String.valueOf(fr.get("pass"))).toCharArray());
      String dest = row.getProperty("path") + "_trust";
      String pass = decode(row.getProperty("password", ""));
      KeyStore nt = TlsKeystoreWatch.keyStore(row.getProperty("path"));  // the new store's type
      nt.load(null, null);
      int n = 0;
      java.util.Enumeration<String> e = lt.aliases();
      while (e.hasMoreElements()) {
        String a = e.nextElement();
        java.security.cert.Certificate c = lt.getCertificate(a);
        if (c == null) continue;
        nt.setCertificateEntry(a, c);
        n++;
      }
      java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
      nt.store(b, pass.toCharArray());
      byte[] bytes = b.toByteArray();
      File df = new File(dest);
      // The comparison uses fingerprint sets and ignores aliases. An existing file that does not
      // open counts as different and is overwritten.
      if (df.isFile() && trustSame(df, pass, lt)) return;  // the same certificates are there already
      branevik.tls.TlsSync.write(new File_S(dest), bytes);
      trust++;
      row("trust", t.where, n + " trusted certificate(s) for client certificates, from " + legacy_trust.getName() + ".");
    } catch (Exception e) {
      JSONObject n = new JSONObject();
      n.put("where", t.where);
      n.put("what", legacy_trust.getName() + " did not open with its key store's password (" + e.getMessage()
          + "): client certificate logins on these ports are refused until it is set in Certificates, Trust.");
      needs.add(n);
    }
  }

  static boolean trustSame(File f, String pass, KeyStore lt) {
    try {
      KeyStore k = TlsKeystoreWatch.keyStore(f.getPath());
      k.load(new java.io.ByteArrayInputStream(Files.readAllBytes(f.toPath())), pass.toCharArray());
      HashSet<String> a = new HashSet<>(), b = new HashSet<>();
      for (String x : java.util.Collections.list(k.aliases())) a.add(TlsServed.fingerprint(k.getCertificate(x)));
      for (String x : java.util.Collections.list(lt.aliases())) b.add(TlsServed.fingerprint(lt.getCertificate(x)));
      return a.equals(b);
    } catch (Exception e) { return false; }
  }

  /** a key store outside the legacy folder: registered where it is, not copied; one registered already is only
      reported */
  void outside(String path, Vector<Target> ts) {
    String words = words(ts);
    if (TlsCertificates.rowFor(path) != null) {
      row("outside", words, new File(path).getName() + ": registered already, where it is.");
      return;
    }
    Properties r = new Properties();
    r.put("path", path);
    r.put("from_settings", "true");
    r.put("label", "kept where it is (" + new File(path).getParent() + "), from BraneVik " + version);
    // Success is judged by the registry, not the answer. The answer is shown only in the needs
    // entry.
    String answer = TlsCommands.run("tlsAdd", r, "(CONNECT)", "migration");
    if (TlsCertificates.rowFor(path) != null) {
      registered++;
      row("outside", words, path + ": registered where it is, with its own passwords; not copied (someone else keeps it).");
    } else {
      JSONObject n = new JSONObject();
      n.put("where", words);
      n.put("what", path + " (outside the legacy folder) could not be registered: " + answer);
      needs.add(n);
    }
  }

  /** write the server's own settings back through the server's own save, and every DMZ prefs file holding a target
      under the root tag it already had */
  void save(Vector<Target> targets, Vector<Properties> dmz_roots) throws Exception {
    ServerStatus.thisObj.save_server_settings(false);
    HashSet<File> done = new HashSet<>();
    for (Target t : targets) {
      // Each DMZ prefs file is written at most once.
      if (t.dmz_file == null || !done.add(t.dmz_file)) continue;
      for (Properties root : dmz_roots) {
        // A DMZ root is written when it is the target's holder or has the target's port in its
        // server_list.
        if (root != t.holder && !Inventory.vec(root.get("server_list")).contains(t.holder)) continue;
        byte[] b = Files.readAllBytes(t.dmz_file.toPath());
        // The root tag is read from the first 400 bytes of the existing file. It falls back to
        // server_prefs.
        String top = new String(b, 0, Math.min(b.length, 400), StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<([A-Za-z_][\\w.-]*) type=\"properties\"").matcher(top);
        reader.write(t.dmz_file, Common.getXMLString(root, m.find() ? m.group(1) : "server_prefs", null).getBytes(StandardCharsets.UTF_8));
      }
    }
  }
}
