package branevik.update;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The root public keys this program was built with, read from the resource
 * /assets/update/root_keys.txt, one name and base64 key per line. A name
 * that is missing from the file is never trusted.
 */
public class UpdateKeys {
  static Map<String, PublicKey> roots = null;

  /** The root keys of this build, name to public key. */
  public static synchronized Map<String, PublicKey> roots() {
    // Loaded once. After a read or parse failure the empty map stays for the whole process, so
    // every manifest fails its root check.
    if (roots == null) {
      Map<String, PublicKey> m = new LinkedHashMap<>();
      try (InputStream in = UpdateKeys.class.getResourceAsStream("/assets/update/root_keys.txt")) {
        // A missing resource gives an empty map, not an error.
        if (in != null) m.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
      } catch (Exception e) {
        System.err.println("Update root keys could not be read: " + e);
      }
      roots = Collections.unmodifiableMap(m);
    }
    return roots;
  }

  public static Map<String, PublicKey> parse(String text) throws Exception {
    Map<String, PublicKey> m = new LinkedHashMap<>();
    for (String l : text.split("\n")) {
      l = l.trim();
      if (l.isEmpty() || l.startsWith("#")) continue;
      String[] f = l.split("\\s+");
      // One bad line fails the whole file, and roots() then keeps no key from it.
      if (f.length != 2) throw new Exception("not a root key line: " + l);
      // A name listed twice keeps its last key.
      m.put(f[0], Manifest.publicKey(f[1]));
    }
    return m;
  }
}
