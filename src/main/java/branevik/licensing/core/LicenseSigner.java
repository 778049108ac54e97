package branevik.licensing.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;

/**
 * The signing side: a root's vouch for a license key, and envelopes signed with the key's private.
 */
public final class LicenseSigner {

    public static final String KEY_FILE_MAGIC = "crushmft-license-key";

    public final Vouch vouch;
    private final PrivateKey key;

    public LicenseSigner(Vouch vouch, PrivateKey key) throws GeneralSecurityException, LicenseException {
        this.vouch = vouch;
        this.key = key;
        // the public is the one the vouch names, and owns the private
        byte[] probe = ("license key check " + vouch.key).getBytes(StandardCharsets.UTF_8);
        // A probe signed with the private key must verify under the vouch's public key, so a
        // private key from another pair is refused before anything is signed. The vouch's public
        // key is used here, not the key file's.
        if (!LicenseVerifier.verify(vouch.publicKey(), probe, Base64.getEncoder().encodeToString(ed25519(key, probe)), false))
            throw new GeneralSecurityException("the private key does not belong to the license key " + vouch.key
                + " of the vouch");
    }

    public static LicenseSigner load(File keyFile, File vouchFile) throws Exception {
        return parse(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8),
            new String(Files.readAllBytes(vouchFile.toPath()), StandardCharsets.UTF_8));
    }

    /** Reads a key file and the vouch json for it. Checks the two are one key's. */
    public static LicenseSigner parse(String keyFileText, String vouchJson) throws Exception {
        String name = null, pub = null, priv = null;
        boolean magic = false;
        // CR is removed so CRLF key files parse. A line that is not exactly two tab-separated
        // fields is skipped. If a field repeats, the last line wins.
        for (String l : keyFileText.replace("\r", "").split("\n")) {
            String[] f = l.split("\t");
            if (f.length != 2)
                continue;
            if (f[0].equals(KEY_FILE_MAGIC))
                magic = true;
            else if (f[0].equals("key"))
                name = f[1].trim();
            else if (f[0].equals("key_public"))
                pub = f[1].trim();
            else if (f[0].equals("key_private"))
                priv = f[1].trim();
        }
        if (!magic || name == null || pub == null || priv == null)
            throw new Exception("not a license key file (" + KEY_FILE_MAGIC + ")");
        Vouch v = Vouch.fromJson(Json.parse(vouchJson.trim()));
        // Both the name and the public key must match, and the purpose must be "license", so a
        // vouch cannot be paired with another key's file.
        if (!v.key.equals(name) || !v.keyPublic.equals(pub))
            throw new Exception("the vouch is for " + v.key + ", the key file holds " + name);
        if (!"license".equals(v.keyPurpose))
            throw new Exception("the vouch for " + v.key + " is not for licenses");
        return new LicenseSigner(v, privateKey(priv));
    }

    /** An envelope carrying this payload, signed with the license key. */
    public Envelope sign(byte[] payload) throws GeneralSecurityException {
        return Envelope.make(payload, ed25519(key, payload), vouch);
    }

    /** The file handed to a node, armoured. */
    public String licenseFile(Map<String, Object> payload) throws GeneralSecurityException {
        return licenseFile(Json.bytes(payload));
    }

    public String licenseFile(byte[] payload) throws GeneralSecurityException {
        return LicenseFile.of(sign(payload)).text;
    }

    /** The object form, proofs and payload, no armour. */
    public Map<String, Object> signedObject(Map<String, Object> payload) throws GeneralSecurityException {
        return sign(Json.bytes(payload)).json;
    }

    // ---- a key and its vouch ----------------------------------------------------------------------

    /** A fresh license key: its vouch, its key file and its vouch file. */
    public static final class NewKey {
        public final Vouch vouch;
        public final String keyFile;  // holds the private key
        public final String vouchFile;

        NewKey(Vouch vouch, String keyFile) {
            this.vouch = vouch;
            this.keyFile = keyFile;
            this.vouchFile = Json.write(vouch.toJson()) + "\n";
        }
    }

    /** Generates a fresh key and its vouch signed by the root. */
    public static NewKey newLicenseKey(String name, String keyValid, String rootName,
            PublicKey rootPublic, PrivateKey rootPrivate) throws Exception {
        if (name == null || !name.matches("[A-Za-z0-9._-]+"))
            throw new Exception("a license key's name is letters, digits, . _ -");
        // Called only for its exception on a bad validity string; the dates are not kept.
        Vouch.dates(keyValid); // checks it
        KeyPair kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String pub = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
        Vouch v = vouch(name, pub, keyValid, "license", rootName, rootPrivate);
        // the root's private must belong to the root's public
        if (!LicenseVerifier.verify(rootPublic, v.vouchBytes(), v.rootSig, false))
            throw new Exception("the root key file's private key does not belong to its public key " + rootName);
        return new NewKey(v, keyFile(name, pub, Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded())));
    }

    /** A root's signed vouch for an existing key public. */
    public static Vouch vouch(String name, String keyPublicB64, String keyValid, String purpose,
            String rootName, PrivateKey rootPrivate) throws Exception {
        LocalDate[] d = Vouch.dates(keyValid);
        // The root signs the dates as LocalDate prints them, not keyValid as written.
        byte[] text = Vouch.vouchText(name, keyPublicB64, d[0].toString(), d[1].toString(), purpose)
            .getBytes(StandardCharsets.UTF_8);
        return new Vouch(name, keyPublicB64, keyValid, purpose, rootName,
            Base64.getEncoder().encodeToString(ed25519(rootPrivate, text)));
    }

    /** The key file: the magic line, then one tab-separated field per line. */
    public static String keyFile(String name, String publicB64, String privateB64) {
        // The "1" after the magic is never read; parse only needs the magic field to be present.
        return KEY_FILE_MAGIC + "\t1\n"
            + "key\t" + name + "\n"
            + "key_public\t" + publicB64 + "\n"
            + "key_private\t" + privateB64 + "\n";
    }

    public static PrivateKey privateKey(String b64) throws GeneralSecurityException {
        try {
            // Expects base64 PKCS#8, the form getPrivate().getEncoded() gives in newLicenseKey.
            return KeyFactory.getInstance("Ed25519").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64.trim())));
        }
        catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not base64");
        }
    }

    static byte[] ed25519(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }
}
