/*
 * Keeps each OIDC issuer's signing keys as properties files in a folder per issuer, and renders
 * them as the JSON the issuer and its admin panel serve. generateOidcKey writes a new file.
 * loadOidcKeys reads the raw file bytes, and ordered parses them and sorts them by creation time,
 * so the oldest key comes first. That first key is the one retireOidcSigningKey deletes and the
 * one buildOidcKeyList marks as signing, and the JWKS, discovery algorithms and key list all
 * follow the same order.
 */
package com.branevik.security.auth;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.ConfigFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The signing keys of the server's OIDC issuers: one file a key under
 * oidc_server/<issuer id>/ in the config folder (alias.key), holding its
 * type, algorithm, creation time and the key pair. The oldest key signs;
 * a key added later is published beside it until the old one is retired.
 * Also the JSON the issuer serves: its JWKS and discovery document.
 */
public class JwtSecurityHelper {

    public static String oidcKeyFolder(String oidcServerId) {
        return ConfigFolder.path() + "oidc_server/" + oidcServerId + "/";
    }

    /** The issuer's keys: alias -> the bytes of its key file. */
    public static Properties loadOidcKeys(String oidcServerId) throws Exception {
        Properties keys = new Properties();
        // listFiles returns null when the folder does not exist, so an issuer with no folder gives
        // empty Properties rather than an error.
        File[] files = new File(oidcKeyFolder(oidcServerId)).listFiles();
        // The alias is the file name without its 4-character ".key" suffix, so "krs.key" gives
        // "krs". The values are byte arrays, not strings, so they are read back with get, as
        // ordered does.
        for (int x = 0; files != null && x < files.length; x++)
            if (files[x].getName().endsWith(".key"))
                keys.put(files[x].getName().substring(0, files[x].getName().length() - 4), Files.readAllBytes(files[x].toPath()));
        return keys;
    }

    /** A new RSA 3072 key. */
    public static String generateOidcKey(String oidcServerId) throws Exception {
        return generateOidcKey(oidcServerId, "RSA", 3072);
    }

    /** A new key of the type (RSA, or EC with size 256, 384 or 521); its alias. */
    public static String generateOidcKey(String oidcServerId, String type, int size) throws Exception {
        KeyPairGenerator g;
        String alg;
        // Each EC size maps to the curve of that size and to a JWS algorithm of the same size,
        // except 521, whose algorithm is ES512; 384 gives secp384r1 and ES384.
        if (type.equalsIgnoreCase("EC")) {
            if (size != 256 && size != 384 && size != 521) throw new Exception("An EC key is 256, 384 or 521 bits.");
            g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp" + size + "r1"));
            alg = "ES" + (size == 521 ? 512 : size);
        } else if (type.equalsIgnoreCase("RSA")) {
            if (size < 2048 || size > 8192) throw new Exception("An RSA key is 2048 to 8192 bits.");
            g = KeyPairGenerator.getInstance("RSA");
            g.initialize(size);
            // Every RSA key signs with RS256, whatever its size.
            alg = "RS256";
        } else
            throw new Exception("The key type is RSA or EC.");
        KeyPair kp = g.generateKeyPair();
        Properties p = new Properties();
        long now = System.currentTimeMillis();
        // kty is stored uppercased so that KeyFactory.getInstance in buildOidcJwks gets "RSA" or
        // "EC" in whatever case the caller passed.
        p.put("kty", type.toUpperCase());
        p.put("alg", alg);
        p.put("created", "" + now);
        // Both halves are stored as Base64 of their standard encodings, PKCS#8 for the private key
        // and X.509 for the public one; buildOidcJwks rebuilds the public key from the X.509 form.
        p.put("private", Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()));
        p.put("public", Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
        // The alias is "k" plus the creation millis in base 36, so 1000 gives "krs". On a clash
        // the millis are bumped by one until no file has that name, but "created" keeps the time
        // from before the bump.
        String alias = "k" + Long.toString(now, 36);
        File folder = new File(oidcKeyFolder(oidcServerId));
        folder.mkdirs();
        while (new File(folder, alias + ".key").exists())
            alias = "k" + Long.toString(++now, 36);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out, null);
        Files.write(new File(folder, alias + ".key").toPath(), out.toByteArray());
        return alias;
    }

    /** Deletes the key that signs now, so the next one signs; its alias. */
    public static String retireOidcSigningKey(String oidcServerId) throws Exception {
        // ordered puts the oldest key first, and that key is the one that signs. At least two keys
        // are required, so a retire never leaves the issuer with none.
        TreeMap keys = ordered(loadOidcKeys(oidcServerId));
        if (keys.size() < 2) throw new Exception("This issuer has one key only: add the next key first, then retire this one.");
        // The alias is read from the "alias" property that ordered adds, because the key files do
        // not store it.
        String alias = ((Properties) keys.get(keys.firstKey())).getProperty("alias");
        if (!new File(oidcKeyFolder(oidcServerId) + alias + ".key").delete()) throw new Exception("The key " + alias + " could not be deleted.");
        return alias;
    }

    /**
     * Deletes every file in the issuer folder and then the folder; the result of each delete is
     * ignored.
     */
    public static void deleteOidcKeys(String oidcServerId) {
        File[] files = new File(oidcKeyFolder(oidcServerId)).listFiles();
        for (int x = 0; files != null && x < files.length; x++)
            files[x].delete();
        new File(oidcKeyFolder(oidcServerId)).delete();
    }

    /** The keys read, oldest (the signing one) first. */
    static TreeMap ordered(Properties keys) throws Exception {
        TreeMap m = new TreeMap();
        Enumeration e = keys.keys();
        while (e.hasMoreElements()) {
            String alias = e.nextElement().toString();
            Properties p = new Properties();
            // Parses the stored bytes back into the key's properties; a created value that is not
            // a number makes the whole call throw.
            p.load(new ByteArrayInputStream((byte[]) keys.get(alias)));
            p.put("alias", alias);
            // The sort key is the created time, zero-padded to 20 digits, followed by the alias,
            // so string order matches time order: times 5 and 40 give ...05 and ...40, while
            // unpadded "5" would sort after "40". A key with no created sorts as time 0.
            m.put(String.format("%020d", Long.parseLong(p.getProperty("created", "0"))) + alias, p);
        }
        return m;
    }

    public static String buildOidcJwks(String oidcServerId) throws Exception {
        return buildOidcJwks(oidcServerId, loadOidcKeys(oidcServerId));
    }

    /** {"keys":[...]}: each key's public part as a JWK. */
    public static String buildOidcJwks(String oidcServerId, Properties keys) throws Exception {
        JSONArray a = new JSONArray();
        TreeMap m = ordered(keys);
        for (Object o : m.values()) {
            Properties p = (Properties) o;
            // The public key is rebuilt from its X.509 bytes with a KeyFactory of the stored kty,
            // then split into the JWK fields for its type.
            PublicKey k = KeyFactory.getInstance(p.getProperty("kty")).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(p.getProperty("public"))));
            JSONObject j = new JSONObject();
            j.put("kty", p.getProperty("kty"));
            j.put("use", "sig");
            j.put("alg", p.getProperty("alg"));
            // kid is the alias, so it matches the alias that buildOidcKeyList shows.
            j.put("kid", p.getProperty("alias"));
            if (k instanceof RSAPublicKey) {
                j.put("n", b64(((RSAPublicKey) k).getModulus()));
                j.put("e", b64(((RSAPublicKey) k).getPublicExponent()));
            } else {
                ECPublicKey ec = (ECPublicKey) k;
                // EC coordinates are padded to the field size in bytes, rounded up: P-256 gives 32
                // and P-521 gives (521+7)/8 = 66.
                int size = (ec.getParams().getCurve().getField().getFieldSize() + 7) / 8;
                j.put("crv", "P-" + ec.getParams().getCurve().getField().getFieldSize());
                j.put("x", b64(ec.getW().getAffineX(), size));
                j.put("y", b64(ec.getW().getAffineY(), size));
            }
            a.add(j);
        }
        JSONObject o = new JSONObject();
        o.put("keys", a);
        return o.toJSONString();
    }

    /**
     * toByteArray is two's complement and adds a leading zero byte when the top bit is set. The
     * JWK wants plain unsigned bytes, so that byte is dropped: a 3072-bit modulus comes out as 385
     * bytes and is sent as 384, and the exponent 65537 (bytes 01 00 01) gives "AQAB".
     */
    static String b64(BigInteger i) {
        byte[] b = i.toByteArray();
        int skip = b.length > 1 && b[0] == 0 ? 1 : 0;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(java.util.Arrays.copyOfRange(b, skip, b.length));
    }

    /**
     * Right-aligns the value in exactly size bytes. A shorter value is left-padded with zeros; a
     * longer one, such as 33 bytes with a leading sign zero for size 32, keeps only its last size
     * bytes.
     */
    static String b64(BigInteger i, int size) {
        byte[] b = i.toByteArray(), out = new byte[size];
        int n = Math.min(size, b.length);
        System.arraycopy(b, b.length - n, out, size - n, n);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    /** The issuer's .well-known/openid-configuration. */
    public static String buildOidcDiscoveryDocument(String issuerUrl, String oidcServerId, Properties keys) throws Exception {
        String issuer = issuerUrl.replaceAll("/+$", "");
        JSONObject o = new JSONObject();
        o.put("issuer", issuer);
        o.put("jwks_uri", issuer + "/discovery/keys");
        JSONArray algs = new JSONArray();
        // Lists each algorithm once, in oldest-first key order.
        for (Object p : ordered(keys).values())
            if (!algs.contains(((Properties) p).getProperty("alg"))) algs.add(((Properties) p).getProperty("alg"));
        o.put("id_token_signing_alg_values_supported", algs);
        JSONArray types = new JSONArray();
        types.add("id_token");
        o.put("response_types_supported", types);
        JSONArray subjects = new JSONArray();
        subjects.add("public");
        o.put("subject_types_supported", subjects);
        JSONArray claims = new JSONArray();
        for (String c : new String[] { "iss", "sub", "aud", "exp", "iat" }) claims.add(c);
        o.put("claims_supported", claims);
        return o.toJSONString();
    }

    /** What the panel's fields would publish, with the warnings found. */
    public static String buildOidcServerConfigPreview(String issuerUrl, String oidcServerId, String warnings) {
        // status is "warning" whenever warnings is non-empty. The urls are the ones the discovery
        // document would publish for the same issuer url.
        String issuer = issuerUrl.replaceAll("/+$", "");
        JSONObject o = new JSONObject();
        o.put("status", warnings.equals("") ? "ok" : "warning");
        o.put("issuer", issuer);
        o.put("discovery_url", issuer + "/.well-known/openid-configuration");
        o.put("jwks_uri", issuer + "/discovery/keys");
        o.put("served_under", "/" + oidcServerId + "/");
        o.put("warnings", warnings);
        return o.toJSONString();
    }

    /** The issuer's keys for the panel: alias, type, algorithm, created and whether it signs. */
    public static String buildOidcKeyList(String oidcServerId) throws Exception {
        JSONArray a = new JSONArray();
        // Only the first, oldest key is marked as signing, which is the key retireOidcSigningKey
        // would delete.
        boolean first = true;
        for (Object o : ordered(loadOidcKeys(oidcServerId)).values()) {
            Properties p = (Properties) o;
            JSONObject j = new JSONObject();
            j.put("alias", p.getProperty("alias"));
            j.put("kty", p.getProperty("kty"));
            j.put("alg", p.getProperty("alg"));
            j.put("created", Long.valueOf(p.getProperty("created", "0")));
            j.put("signing", Boolean.valueOf(first));
            first = false;
            a.add(j);
        }
        return a.toJSONString();
    }

    public static String buildOidcPanelResult(String status, String message) {
        JSONObject o = new JSONObject();
        o.put("status", status);
        o.put("message", message);
        return o.toJSONString();
    }
}
