package branevik.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The update manifest.
 *
 * <p>A manifest is a plain UTF-8 text file, every line ends with "\n". Lines
 * have a name and a value separated by a tab. Two other line kinds exist:
 * "file" lines and the "--signature--" block.</p>
 *
 * <p>Every line before the "--signature--" line, starting with
 * "branevik-release", is signed. Parsing keeps the exact bytes of that part
 * so the signature can be checked byte for byte.</p>
 *
 * <p>This class reads manifests, checks them (signature, root signature,
 * revocation list) and writes signed manifests.</p>
 */
public class Manifest {

  /** The first word of the first line of every manifest. */
  public static final String MAGIC = "branevik-release";

  /** The only manifest format this class reads. */
  public static final int FORMAT = 1;

  /** The line that ends the signed part of the manifest. */
  public static final String SIG_LINE = "--signature--";

  /** The artifact kinds a manifest may name. */
  public static final String JAR = "jar";
  public static final String LAUNCHER = "launcher";
  public static final String WEB = "web";
  public static final String OPTIONAL = "optional";
  public static final String STARTER = "starter";

  /** One "file" line. */
  public static class Entry {
    public final String sha256, kind, path;
    public final long size;

    public Entry(String sha256, long size, String kind, String path) {
      this.sha256 = sha256;
      this.size = size;
      this.kind = kind;
      this.path = path;
    }

    public String line() {
      return "file\t" + this.sha256 + "\t" + this.size + "\t" + this.kind + "\t" + this.path;
    }

    @Override
    public String toString() {
      return line();
    }
  }

  /** The revocation list. */
  public static class Revocation {
    public final int number;
    public final List<String> names;
    public final String sig;

    public Revocation(int number, List<String> names, String sig) {
      this.number = number;
      this.names = Collections.unmodifiableList(new ArrayList<>(names));
      this.sig = sig;
    }

    /** The line exactly as the root key signed it, "revoked\t<n>\t<name>...". */
    public String line() {
      StringBuilder sb = new StringBuilder("revoked\t").append(this.number);
      for (String n : this.names) sb.append('\t').append(n);
      return sb.toString();
    }

    /** The block as written into the manifest, the signature line included. */
    public String text() {
      return line() + "\nrevoked_sig\t" + this.sig + "\n";
    }

    /** Checks the signature against any of the given root keys. */
    public boolean valid(Map<String, PublicKey> roots) {
      for (PublicKey k : roots.values()) {
        if (verify(k, (line() + "\n").getBytes(StandardCharsets.UTF_8), this.sig)) return true;
      }
      return false;
    }

    public static Revocation parse(String text) throws UpdateException {
      String line = null, sig = null;
      for (String l : text.split("\n")) {
        if (l.startsWith("revoked\t")) line = l;
        else if (l.startsWith("revoked_sig\t")) sig = l.substring("revoked_sig\t".length()).trim();
      }
      if (line == null || sig == null) throw new UpdateException("revoked", "the revocation list has no revoked or revoked_sig line");
      String[] f = line.split("\t", -1);
      List<String> names = new ArrayList<>();
      for (int x = 2; x < f.length; x++) {
        if (!f[x].isEmpty()) names.add(f[x]);
      }
      try {
        return new Revocation(Integer.parseInt(f[1]), names, sig);
      } catch (Exception e) {
        throw new UpdateException("revoked", "the revocation list's number is not a number: " + line);
      }
    }
  }

  public final Map<String, String> header = new LinkedHashMap<>();
  public final List<Entry> files = new ArrayList<>();
  public final Map<String, String> sigBlock = new LinkedHashMap<>();
  public Revocation revocation = null;
  /** The bytes the signature is over, all lines before the "--signature--" line. */
  byte[] signed = null;
  /** The whole file. */
  byte[] raw = null;

  public String product() {
    return this.header.getOrDefault("product", "");
  }

  public int major() {
    return intOf(this.header.get("major"), -1);
  }

  public String version() {
    return this.header.getOrDefault("version", "");
  }

  /**
   * Whether a version from a manifest is safe to use as a path element and
   * to compare by. Only digits, letters, ".", "_" and "-", starting with a
   * digit, and no "..".
   */
  public static boolean safeVersion(String v) {
    return v != null && v.matches("[0-9][0-9A-Za-z._-]{0,63}") && !v.contains("..");
  }

  /**
   * Compares two versions number part for number part, so 2.10 is newer
   * than 2.9. Returns negative, 0 or positive like compareTo.
   */
  public static int compareVersions(String a, String b) {
    String[] pa = (a == null ? "" : a).split("[._-]");
    String[] pb = (b == null ? "" : b).split("[._-]");
    for (int x = 0; x < Math.max(pa.length, pb.length); x++) {
      String sa = x < pa.length ? pa[x] : "0";
      String sb = x < pb.length ? pb[x] : "0";
      int c = sa.matches("[0-9]{1,18}") && sb.matches("[0-9]{1,18}") ? Long.compare(Long.parseLong(sa), Long.parseLong(sb)) : sa.compareTo(sb);
      if (c != 0) return c;
    }
    return 0;
  }

  public String signedAt() {
    return this.header.getOrDefault("signed_at", "");
  }

  public int minJava() {
    return intOf(this.header.get("min_java"), 0);
  }

  public int minLauncher() {
    return intOf(this.header.get("min_launcher"), 0);
  }

  public String notes() {
    return this.header.getOrDefault("notes", "");
  }

  public String keyName() {
    return this.sigBlock.getOrDefault("key", "");
  }

  /** The whole file. */
  public byte[] bytes() {
    return this.raw;
  }

  public Entry entry(String path) {
    for (Entry e : this.files) {
      if (e.path.equals(path)) return e;
    }
    return null;
  }

  public List<Entry> ofKind(String kind) {
    List<Entry> v = new ArrayList<>();
    for (Entry e : this.files) {
      if (e.kind.equals(kind)) v.add(e);
    }
    return v;
  }

  static int intOf(String s, int def) {
    try {
      return s == null ? def : Integer.parseInt(s.trim());
    } catch (Exception e) {
      return def;
    }
  }

  /**
   * Reads and syntax checks a manifest, no signature is looked at yet.
   */
  public static Manifest parse(byte[] b) throws UpdateException {
    Manifest m = new Manifest();
    m.raw = b;
    String text = utf8(b);
    if (text == null || text.indexOf('\r') >= 0 || text.indexOf('\u0000') >= 0) {
      throw new UpdateException("form", "the manifest is not plain UTF-8 text with \\n line ends");
    }
    int cut = text.indexOf("\n" + SIG_LINE + "\n");
    if (cut < 0) throw new UpdateException("form", "the manifest has no --signature-- line");
    String body = text.substring(0, cut + 1);
    m.signed = body.getBytes(StandardCharsets.UTF_8);
    String[] lines = body.split("\n");
    if (lines.length == 0 || !lines[0].equals(MAGIC + "\t" + FORMAT)) {
      throw new UpdateException("form", "the manifest's first line is not \"" + MAGIC + "\t" + FORMAT + "\"");
    }
    TreeSet<String> seen = new TreeSet<>();
    for (int x = 1; x < lines.length; x++) {
      String l = lines[x];
      if (l.isEmpty()) continue;
      if (l.startsWith("file\t")) {
        String[] f = l.split("\t", 5);
        if (f.length != 5) throw new UpdateException("form", "a file line does not have five fields: " + l);
        if (!f[1].matches("[0-9a-f]{64}")) throw new UpdateException("form", "a file line's SHA-256 is not 64 lower case hex digits: " + l);
        long size;
        try {
          size = Long.parseLong(f[2]);
        } catch (Exception e) {
          throw new UpdateException("form", "a file line's size is not a number: " + l);
        }
        if (size < 0) throw new UpdateException("form", "a file line's size is negative: " + l);
        if (!f[3].equals(JAR) && !f[3].equals(LAUNCHER) && !f[3].equals(WEB) && !f[3].equals(OPTIONAL) && !f[3].equals(STARTER)) {
          throw new UpdateException("form", "a file line's kind is unknown: " + l);
        }
        String bad = badPath(f[4]);
        if (bad != null) throw new UpdateException("path", bad + ": " + f[4]);
        if (!seen.add(f[4])) throw new UpdateException("form", "a path is listed twice: " + f[4]);
        m.files.add(new Entry(f[1], size, f[3], f[4]));
      } else {
        int tab = l.indexOf('\t');
        if (tab <= 0) throw new UpdateException("form", "a line has no name: " + l);
        m.header.put(l.substring(0, tab), l.substring(tab + 1));
      }
    }
    String sigText = text.substring(cut + SIG_LINE.length() + 2);
    String revokedLine = null;
    for (String l : sigText.split("\n")) {
      if (l.isEmpty()) continue;
      int tab = l.indexOf('\t');
      if (tab <= 0) throw new UpdateException("form", "a signature line has no name: " + l);
      String name = l.substring(0, tab);
      if (name.equals("revoked")) revokedLine = l;
      else m.sigBlock.put(name, l.substring(tab + 1));
    }
    if (revokedLine != null) {
      m.revocation = Revocation.parse(revokedLine + "\nrevoked_sig\t" + m.sigBlock.getOrDefault("revoked_sig", "") + "\n");
    }
    return m;
  }

  public static String utf8(byte[] b) {
    try {
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
    } catch (CharacterCodingException e) {
      return null;
    }
  }

  /** The relative path rule. Null if the path is fine, else the reason. */
  public static String badPath(String p) {
    if (p == null || p.isEmpty()) return "an empty path";
    if (p.startsWith("/")) return "a path that starts with /";
    if (p.endsWith("/")) return "a path that ends with /";
    for (int x = 0; x < p.length(); x++) {
      char c = p.charAt(x);
      if (c < ' ' || c == 127) return "a path with a control character";
      if (c == '\\' || c == ':') return "a path with \\ or :";
    }
    for (String part : p.split("/", -1)) {
      if (part.isEmpty() || part.equals(".") || part.equals("..")) return "a path with an empty, . or .. part";
    }
    return null;
  }

  /** The key, key_public and key_valid lines, as the root key signs them. */
  public static String keyLines(String name, String publicB64, String from, String to) {
    return "key\t" + name + "\nkey_public\t" + publicB64 + "\nkey_valid\t" + from + "\t" + to + "\n";
  }

  /**
   * Checks the signature block of a manifest.
   *
   * @param roots every root key this program knows
   * @param seen the highest numbered revocation list seen before, null for none
   *
   * @return the revocation list which was used, the newer of "seen" and the manifest's own
   */
  public Revocation verify(Map<String, PublicKey> roots, Revocation seen) throws UpdateException {
    String name = this.sigBlock.get("key");
    String pub = this.sigBlock.get("key_public");
    String kvalid = this.sigBlock.get("key_valid");
    String root = this.sigBlock.get("root");
    String rootSig = this.sigBlock.get("root_sig");
    String sig = this.sigBlock.get("sig");
    if (name == null || pub == null || kvalid == null || root == null || rootSig == null || sig == null) {
      throw new UpdateException("form", "the signature block is missing a line (key, key_public, key_valid, root, root_sig, sig)");
    }
    String[] dates = kvalid.split("\t");
    if (dates.length != 2) throw new UpdateException("form", "key_valid does not have two dates: " + kvalid);
    PublicKey rootKey = roots.get(root);
    if (rootKey == null) {
      throw new UpdateException("root", "the manifest is signed under the root key " + root + ", which this program does not know");
    }
    if (!verify(rootKey, keyLines(name, pub, dates[0], dates[1]).getBytes(StandardCharsets.UTF_8), rootSig)) {
      throw new UpdateException("root", "the root key " + root + " did not sign the release key " + name);
    }
    String at = signedAt();
    if (at.length() < 10) throw new UpdateException("form", "signed_at is not a date: " + at);
    String day = at.substring(0, 10);
    if (day.compareTo(dates[0]) < 0 || day.compareTo(dates[1]) > 0) {
      throw new UpdateException("key_dates", "the release key " + name + " is valid from " + dates[0] + " to " + dates[1] + ", the manifest was signed " + day);
    }
    Revocation keep = seen;
    if (this.revocation != null) {
      if (!this.revocation.valid(roots)) {
        throw new UpdateException("revoked", "the manifest's revocation list is not signed by a root key this program knows");
      }
      if (keep == null || this.revocation.number > keep.number) keep = this.revocation;
    }
    if (keep != null && keep.names.contains(name)) {
      throw new UpdateException("revoked", "the release key " + name + " is revoked (revocation list " + keep.number + ")");
    }
    PublicKey releaseKey;
    try {
      releaseKey = publicKey(pub);
    } catch (Exception e) {
      throw new UpdateException("form", "key_public is not an Ed25519 public key: " + e);
    }
    if (!verify(releaseKey, this.signed, sig)) {
      throw new UpdateException("signature", "the release key " + name + " did not sign this manifest");
    }
    return keep;
  }

  /**
   * Checks what the manifest can check on its own: product, major, the Java
   * floor and the version.
   */
  public void checkProduct(String product, int major, int javaFeature) throws UpdateException {
    if (!product().equals(product) || major() != major) {
      throw new UpdateException("product", "the manifest is for " + product() + " " + major() + ", this is " + product + " " + major);
    }
    if (minJava() > javaFeature) {
      throw new UpdateException("java", "the build needs Java " + minJava() + " or later, this is Java " + javaFeature);
    }
    if (!safeVersion(version())) {
      throw new UpdateException("form", "the manifest's version is not a version: " + version());
    }
  }

  /**
   * Checks one file on disk against its manifest entry, the existence, the
   * exact size and the exact SHA-256, the size before the hash.
   */
  public static void checkFile(Entry e, File f) throws UpdateException {
    if (!f.isFile()) throw new UpdateException("file", e.path + " is missing");
    if (f.length() != e.size) throw new UpdateException("file", e.path + " is " + f.length() + " bytes, the manifest says " + e.size);
    String h;
    try {
      h = sha256(f);
    } catch (Exception ex) {
      throw new UpdateException("file", e.path + " could not be read: " + ex);
    }
    if (!h.equals(e.sha256)) throw new UpdateException("file", e.path + " has the SHA-256 " + h + ", the manifest says " + e.sha256);
  }

  public static int javaFeature() {
    return Runtime.version().feature();
  }

  // --- hashes and keys ---

  /** The SHA-256 of a file, as 64 lower case hex digits. */
  public static String sha256(File f) throws Exception {
    try (InputStream in = new FileInputStream(f)) {
      return sha256(in);
    }
  }

  public static String sha256(InputStream in) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] b = new byte[1048576];
    int n;
    while ((n = in.read(b)) >= 0) md.update(b, 0, n);
    return hex(md.digest());
  }

  public static String sha256(byte[] b) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(b));
  }

  public static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder(b.length * 2);
    for (byte x : b) {
      sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
    }
    return sb.toString();
  }

  /** An Ed25519 public key from its base64 X.509 SPKI DER. */
  public static PublicKey publicKey(String b64) throws Exception {
    return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64.trim())));
  }

  /** An Ed25519 private key from its base64 PKCS8 DER. */
  public static PrivateKey privateKey(String b64) throws Exception {
    return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64.trim())));
  }

  /** An Ed25519 signature check, false on every kind of mismatch. */
  public static boolean verify(PublicKey k, byte[] data, String sigB64) {
    try {
      Signature s = Signature.getInstance("Ed25519");
      s.initVerify(k);
      s.update(data);
      return s.verify(Base64.getDecoder().decode(sigB64.trim()));
    } catch (Exception e) {
      return false;
    }
  }

  /** An Ed25519 signature, base64. */
  public static String sign(PrivateKey k, byte[] data) throws Exception {
    Signature s = Signature.getInstance("Ed25519");
    s.initSign(k);
    s.update(data);
    return Base64.getEncoder().encodeToString(s.sign());
  }

  // --- writing a manifest ---

  /**
   * Writes a signed manifest to bytes. The header lines keep the order of
   * the map, the file lines sort by path. A "file" name in the header map is
   * refused, a file belongs to the list.
   */
  public static byte[] write(Map<String, String> header, List<Entry> files, ReleaseKey key, Revocation revoked) throws Exception {
    StringBuilder sb = new StringBuilder(MAGIC).append('\t').append(FORMAT).append('\n');
    for (Map.Entry<String, String> h : header.entrySet()) {
      if (h.getKey().isEmpty() || h.getKey().indexOf('\t') >= 0 || h.getKey().equals("file")) {
        throw new Exception("not a header name: " + h.getKey());
      }
      if (h.getValue().indexOf('\n') >= 0 || h.getValue().indexOf('\r') >= 0) {
        throw new Exception("a header value has a line break: " + h.getKey());
      }
      sb.append(h.getKey()).append('\t').append(h.getValue()).append('\n');
    }
    List<Entry> sorted = new ArrayList<>(files);
    sorted.sort((a, b) -> a.path.compareTo(b.path));
    TreeSet<String> seen = new TreeSet<>();
    for (Entry e : sorted) {
      String bad = badPath(e.path);
      if (bad != null) throw new Exception(bad + ": " + e.path);
      if (!seen.add(e.path)) throw new Exception("a path is listed twice: " + e.path);
      sb.append(e.line()).append('\n');
    }
    byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(body);
    StringBuilder s = new StringBuilder(SIG_LINE).append('\n');
    s.append(key.lines());
    s.append("sig\t").append(sign(key.privateKey(), body)).append('\n');
    if (revoked != null) s.append(revoked.text());
    out.write(s.toString().getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /**
   * A release key with its root signature and its private key, as kept in a
   * release key file.
   */
  public static class ReleaseKey {
    public String name, publicB64, from, to, root, rootSig, privateB64;

    /** The key lines and the root lines of the signature block. */
    public String lines() {
      return keyLines(this.name, this.publicB64, this.from, this.to) + "root\t" + this.root + "\nroot_sig\t" + this.rootSig + "\n";
    }

    public PrivateKey privateKey() throws Exception {
      return Manifest.privateKey(this.privateB64);
    }

    public static ReleaseKey parse(String text) throws Exception {
      ReleaseKey k = new ReleaseKey();
      for (String l : text.split("\n")) {
        String[] f = l.split("\t");
        if (f.length < 2) continue;
        if (f[0].equals("key")) k.name = f[1];
        else if (f[0].equals("key_public")) k.publicB64 = f[1];
        else if (f[0].equals("key_valid") && f.length == 3) {
          k.from = f[1];
          k.to = f[2];
        } else if (f[0].equals("root")) k.root = f[1];
        else if (f[0].equals("root_sig")) k.rootSig = f[1];
        else if (f[0].equals("key_private")) k.privateB64 = f[1];
      }
      if (k.name == null || k.publicB64 == null || k.from == null || k.root == null || k.rootSig == null || k.privateB64 == null) {
        throw new Exception("not a release key file (branevik-release-key)");
      }
      return k;
    }

    public String text() {
      return "branevik-release-key\t1\n" + lines() + "key_private\t" + this.privateB64 + "\n";
    }
  }
}
