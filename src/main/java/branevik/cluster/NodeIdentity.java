package branevik.cluster;

import com.branevik.client.Common;
import com.branevik.utils.pki.CertExtensions;
import com.branevik.utils.pki.CertificateBuilder;
import com.branevik.utils.pki.DistinguishedName;
import com.branevik.utils.pki.GeneralNames;

import branevik.handlers.ConfigFolder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

// a node's own identity in the cluster: an elliptic curve private key, and a self-signed certificate
// made from it. the node id is carried in the certificate as a URI subject alternative name,
//
//   urn:branevik:node:<id>
//
// and what a person reads and compares between two machines is the key's fingerprint.
//
// the files live in the "cluster" folder under the config folder. a key change writes the new key
// and its certificate to node.next.key and node.next.crt, and switchToNext moves them in place,
// one move each.
public class NodeIdentity {
    public static final String FOLDER = "cluster/";
    public static final String KEY_FILE = "node.key";
    public static final String CERT_FILE = "node.crt";
    public static final String NEXT_KEY_FILE = "node.next.key";
    public static final String NEXT_CERT_FILE = "node.next.crt";

    public static final String URN = "urn:branevik:node:";
    static final String SIGNATURE = "SHA256withECDSA";
    static final SecureRandom RANDOM = new SecureRandom();

    static NodeIdentity current = null;
    static String problem = "";

    public final String id;
    public final PrivateKey key;
    public final X509Certificate cert;
    public final String pin; // hex of SHA-256 of the encoded public key

    /**
     * Every instance has a valid node id and a key that signs for its certificate. If either check
     * fails, the constructor throws, so no such pair is stored or returned.
     */
    NodeIdentity(PrivateKey key, X509Certificate cert) throws Exception {
        String id = nodeIdOf(cert);
        if (id.equals("")) {
            throw new Exception("the certificate carries no node id");
        }
        if (!matches(key, cert)) {
            throw new Exception("the key does not belong to the certificate");
        }
        this.id = id;
        this.key = key;
        this.cert = cert;
        this.pin = pinOf(cert);
    }

    public static String folder() {
        return ConfigFolder.path() + FOLDER;
    }

    // this node's own identity, making one if it has none.
    public static synchronized NodeIdentity get() {
        return own(true);
    }

    // this node's own identity if there is one, and null otherwise.
    public static synchronized NodeIdentity existing() {
        return own(false);
    }

    /**
     * Called only from the synchronized get and existing, whose lock guards current and problem.
     * Once a problem is set, even get returns null until reload().
     */
    static NodeIdentity own(boolean create) {
        if (current != null) {
            return current;
        }
        if (!problem.equals("")) {
            return null; // the problem was already logged once; it is not retried until reload()
        }
        try {
            current = open(folder(), create);
        } catch (Exception e) {
            // an identity that will not open is not made again over the first one; the node
            // keeps running without one, and only the links that need it fail.
            problem = e.getMessage() == null ? e.toString() : e.getMessage();
            Common.log("SERVER", 0, "Cluster: this node's identity in " + folder() + " cannot be used (" + problem + "). The node runs without an identity until that is fixed; links that need one fail.");
        }
        return current;
    }

    public static synchronized String problem() {
        return problem;
    }

    public static NodeIdentity open(String folder, boolean create) throws Exception {
        File key_file = new File(folder + KEY_FILE);
        File cert_file = new File(folder + CERT_FILE);
        File cert_new = new File(folder + CERT_FILE + ".new");
        if (key_file.exists() && !cert_file.exists() && cert_new.exists()) {
            // storing was stopped with the key in place and the certificate still under its
            // .new name; finish the move.
            move(cert_new, cert_file);
        }
        // A new identity is made only when both files are missing. A lone key or a lone
        // certificate is an error below, so it is never overwritten by a fresh identity.
        if (!key_file.exists() && !cert_file.exists()) {
            if (!create) {
                return null;
            }
            KeyPair kp = newKeyPair();
            X509Certificate cert = certificate(newId(), kp);
            NodeIdentity made = new NodeIdentity(kp.getPrivate(), cert);
            store(folder, KEY_FILE, CERT_FILE, made);
            Common.log("SERVER", 0, "Cluster: made this node's identity. Node id " + made.id + ", fingerprint " + made.fingerprint() + ", kept in " + folder);
            return made;
        }
        if (!key_file.exists()) {
            throw new Exception(KEY_FILE + " is missing beside " + CERT_FILE);
        }
        if (!cert_file.exists()) {
            throw new Exception(CERT_FILE + " is missing beside " + KEY_FILE);
        }
        PrivateKey key = readKey(key_file);
        X509Certificate cert = readCert(cert_file);
        if (!matches(key, cert)) {
            // a key change was stopped with the new key moved in place and the new certificate
            // not yet; take the next certificate if it belongs to the key.
            File next_cert = new File(folder + NEXT_CERT_FILE);
            X509Certificate next_cert_value = next_cert.exists() ? readCert(next_cert) : null;
            if (next_cert_value != null && matches(key, next_cert_value)) {
                move(next_cert, cert_file);
                cert = next_cert_value;
            } else {
                throw new Exception(KEY_FILE + " does not belong to " + CERT_FILE);
            }
        }
        return new NodeIdentity(key, cert);
    }

    // the code a person reads: the first sixteen hexadecimal characters of the pin, in four
    // groups of four.
    public static String fingerprint(String pin) {
        if (pin == null || pin.length() < 16) {
            return "";
        }
        // For example, a pin starting "3F9A0C12B7E4D58A" gives "3F9A-0C12-B7E4-D58A". Only these
        // 64 of the pin's 256 bits are shown.
        return pin.substring(0, 4) + "-" + pin.substring(4, 8) + "-" + pin.substring(8, 12) + "-" + pin.substring(12, 16);
    }

    public String fingerprint() {
        return fingerprint(pin);
    }

    public static String pinOf(X509Certificate cert) throws Exception {
        return pinOf(cert.getPublicKey());
    }

    public static String pinOf(PublicKey key) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()));
    }

    public static byte[] pinBytes(String pin) {
        // Expects an even number of hex digits. An odd last digit is dropped, and a pair that is
        // not hex throws NumberFormatException. For example, "0AFF" gives {10, -1}.
        byte[] b = new byte[pin.length() / 2];
        for (int x = 0; x < b.length; x++) {
            b[x] = (byte) Integer.parseInt(pin.substring(x * 2, x * 2 + 2), 16);
        }
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int x = 0; x < b.length; x++) {
            // The masks drop the sign extension of negative bytes. For example, (byte)0xF5 is -11,
            // -11 >> 4 is -1, and -1 & 0xf is 15, giving "F5". A SHA-256 digest gives 64
            // upper-case characters.
            sb.append(Character.forDigit((b[x] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b[x] & 0xf, 16));
        }
        return sb.toString().toUpperCase();
    }

    public static String nodeIdOf(X509Certificate cert) {
        try {
            // An absent name list or any parse failure gives "", which the constructor rejects.
            Collection names = cert.getSubjectAlternativeNames();
            if (names == null) {
                return "";
            }
            Iterator it = names.iterator();
            while (it.hasNext()) {
                List name = (List) it.next();
                if (name == null || name.size() < 2 || !(name.get(0) instanceof Integer) || !(name.get(1) instanceof String)) {
                    continue;
                }
                String value = (String) name.get(1);
                // only a URI name (type 6) with the node prefix and a valid id counts
                if (((Integer) name.get(0)).intValue() == 6 && value.startsWith(URN) && validId(value.substring(URN.length()))) {
                    return value.substring(URN.length());
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    public static boolean validId(String id) {
        // base 64url of twelve bytes: exactly sixteen characters.
        if (id == null || id.length() != 16) {
            return false;
        }
        for (int x = 0; x < id.length(); x++) {
            char c = id.charAt(x);
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_')) {
                return false;
            }
        }
        return true;
    }

    public static String newId() {
        // Twelve bytes are a multiple of three, so base64url needs no padding and always gives
        // sixteen characters that pass validId.
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        return kpg.generateKeyPair();
    }

    // self-signed leaf certificate, valid from a day ago to the end of 9999: CA:FALSE, for
    // server and client auth, carrying the node id as a URI subject alternative name.
    static X509Certificate certificate(String id, KeyPair kp) throws Exception {
        byte[] name = new DistinguishedName().add("CN", "BraneVik node " + id).getEncoded();
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, milliseconds included, so the end time does not keep the
        // current time's fraction of a second.
        end.clear();
        end.set(9999, Calendar.DECEMBER, 31, 23, 59, 59);
        // 127 random bits keep the serial positive and short. Zero is replaced because a
        // certificate serial must be positive.
        BigInteger serial = new BigInteger(127, RANDOM);
        if (serial.signum() == 0) {
            serial = BigInteger.ONE;
        }
        // The start is set a day back so that a peer whose clock runs behind still accepts the
        // certificate.
        CertificateBuilder b = new CertificateBuilder(name, serial,
                new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000), end.getTime(), name, kp.getPublic());
        b.addExtension("2.5.29.19", true, CertExtensions.basicConstraints(false));
        b.addExtension("2.5.29.15", true, CertExtensions.keyUsage(128));
        b.addExtension("2.5.29.37", false,
                CertExtensions.extendedKeyUsage("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2"));
        b.addExtension("2.5.29.17", false, CertExtensions.subjectAltName(new byte[][] { GeneralNames.uri(URN + id) }));
        return b.sign(kp.getPrivate(), SIGNATURE);
    }

    /**
     * Proves the pair by signing a fresh random probe and verifying it with the certificate's
     * public key. Any failure, including a key of another algorithm, counts as no match.
     */
    static boolean matches(PrivateKey key, X509Certificate cert) {
        try {
            byte[] probe = new byte[32];
            RANDOM.nextBytes(probe);
            Signature s = Signature.getInstance(SIGNATURE);
            s.initSign(key);
            s.update(probe);
            byte[] sig = s.sign();
            Signature v = Signature.getInstance(SIGNATURE);
            v.initVerify(cert.getPublicKey());
            v.update(probe);
            return v.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    static PrivateKey readKey(File f) throws Exception {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(f.toPath())));
    }

    static X509Certificate readCert(File f) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(Files.readAllBytes(f.toPath())));
    }

    public static X509Certificate certFromBase64(String b64) throws Exception {
        // Only surrounding whitespace is trimmed. The basic decoder throws
        // IllegalArgumentException on line breaks or other characters inside the text.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(b64.trim())));
    }

    public String certBase64() throws Exception {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    static void store(String folder, String key_name, String cert_name, NodeIdentity n) throws Exception {
        File dir = new File(folder);
        if (!dir.exists()) {
            // mkdirs can fail when the folder was made meanwhile, so only a folder that is still
            // absent is an error. Permissions are set only on a folder made here.
            if (!dir.mkdirs() && !dir.exists()) {
                throw new Exception("the folder " + folder + " cannot be made");
            }
            ownerOnly(dir, true);
        }
        File key_new = new File(folder + key_name + ".new");
        File cert_new = new File(folder + cert_name + ".new");
        Files.write(key_new.toPath(), n.key.getEncoded());
        // Only the key file is limited to the owner; the certificate holds no secret.
        ownerOnly(key_new, false);
        Files.write(cert_new.toPath(), n.cert.getEncoded());
        // each file goes in place in one move, the key first
        move(key_new, new File(folder + key_name));
        // If storing stops before this move, the key is in place and the certificate is still
        // under its .new name, which open finishes on the next start.
        move(cert_new, new File(folder + cert_name));
    }

    static void move(File from, File to) throws Exception {
        try {
            // Falls back to a plain replacing move where the file system does not support an
            // atomic one.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void ownerOnly(File f, boolean dir) {
        try {
            Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(dir ? "rwx------" : "rw-------"));
        } catch (Throwable e) {
            // without POSIX permissions, fall back to the owner-only flags of File
            f.setReadable(false, false);
            f.setReadable(true, true);
            f.setWritable(false, false);
            f.setWritable(true, true);
        }
    }

    // the key a node would continue with; it keeps the node's id.
    public static NodeIdentity makeNext(String folder, NodeIdentity now) throws Exception {
        KeyPair kp = newKeyPair();
        // Only the key and serial change. The id is kept, so the node keeps its id while its
        // fingerprint changes.
        NodeIdentity next = new NodeIdentity(kp.getPrivate(), certificate(now.id, kp));
        store(folder, NEXT_KEY_FILE, NEXT_CERT_FILE, next);
        return next;
    }

    public static NodeIdentity next(String folder) throws Exception {
        File key_file = new File(folder + NEXT_KEY_FILE);
        File cert_file = new File(folder + NEXT_CERT_FILE);
        // A next pair with either file missing counts as no key change under way.
        if (!key_file.exists() || !cert_file.exists()) {
            return null;
        }
        return new NodeIdentity(readKey(key_file), readCert(cert_file));
    }

    // moves the next key and certificate in place of the current ones.
    public static NodeIdentity switchToNext(String folder) throws Exception {
        NodeIdentity next = next(folder);
        if (next == null) {
            throw new Exception("no key change is under way");
        }
        // The key moves before the certificate, as in store. If this stops between the two moves,
        // node.key no longer matches node.crt, and open recovers by taking node.next.crt when it
        // belongs to that key.
        move(new File(folder + NEXT_KEY_FILE), new File(folder + KEY_FILE));
        move(new File(folder + NEXT_CERT_FILE), new File(folder + CERT_FILE));
        // current still holds the old identity, so get returns the old one until reload() is
        // called.
        return next;
    }

    // forgets the loaded identity and any problem, so the next call reads the disk again
    public static synchronized void reload() {
        current = null;
        problem = "";
    }

    // removes every identity file, current, next and leftovers, and makes a new identity with a new id.
    public static NodeIdentity replace(String folder) throws Exception {
        // The .new names cover storing stopped midway, for both the current pair and the next
        // pair.
        String[] names = new String[] { KEY_FILE, CERT_FILE, NEXT_KEY_FILE, NEXT_CERT_FILE,
                KEY_FILE + ".new", CERT_FILE + ".new", NEXT_KEY_FILE + ".new", NEXT_CERT_FILE + ".new" };
        for (int x = 0; x < names.length; x++) {
            File f = new File(folder + names[x]);
            if (f.exists() && !f.delete()) {
                throw new Exception(f.getPath() + " cannot be removed");
            }
        }
        // current is not cleared here; reload() is needed before get returns the new identity.
        return open(folder, true);
    }

    public String toString() {
        return "node " + id + " (" + fingerprint() + ")";
    }
}
