/*
 * Turns the raw bytes of a vault value into a private key and an X.509 chain with the key's own
 * certificate first. parse sniffs the bytes and sends binary to pfx, JSON objects to json and PEM
 * text to pem. Long base64 text is decoded and sniffed again. json either hands a base64 PFX field
 * to pfx or joins its key, certificate and chain fields into one PEM text for pem. pfx and pem
 * both finish through matchLeaf, and failures leave as a VaultSaid refusal carrying a message and
 * a hint.
 */
package branevik.tls.vault;

import com.branevik.client.vault.VaultSaid;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;
import com.branevik.utils.pki.Pem;
import com.branevik.utils.pki.PemObject;

import branevik.server.daemon.TlsKeystoreWatch;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/** A vault's value as what it takes to build a certificate: key, chain and what shape it came in.
Shapes: a PFX (blob, base64 or JSON field), PEM text, and JSON with certificate/key fields. */
public class VaultMaterial {
    /**
     * Filled only by pfx and pem, and only after matchLeaf has found the key's certificate, so a
     * returned value has a key and a non-empty chain whose first entry matches it.
     */
    public static class Parsed {
        public PrivateKey key; // the leaf's key
        public X509Certificate[] chain; // leaf first, then the rest
        public String shape = ""; // words for where it came from, e.g. "a PFX", "PEM text", "JSON fields"

    }

    /** JSON fields we look for, first match wins. */
    static final String[] CERT_FIELDS = { "certificate", "cert", "crt", "tls.crt", "certificate_pem", "cert_pem" };
    static final String[] KEY_FIELDS = { "private_key", "key", "tls.key", "private_key_pem", "key_pem" };
    static final String[] CHAIN_FIELDS = { "ca_chain", "chain", "issuing_ca", "ca", "certificate_chain", "ca.crt" };
    /**
     * json checks these before any certificate field, so a JSON object with both a PFX and PEM
     * fields is read as the PFX.
     */
    static final String[] PFX_FIELDS = { "pfx", "p12", "pkcs12" };
    /**
     * The password found here is the PFX's password, and it is used for PEM keys only when the
     * caller's key_pass is null or empty.
     */
    static final String[] PASS_FIELDS = { "password", "passphrase", "pfx_password" };

    /** Sniff the bytes and parse them into a key and a chain. Everything wrong gets a VaultSaid
    that names the fix. */
    public static Parsed parse(byte[] raw, String key_pass) throws VaultSaid {
        if (raw == null || raw.length == 0)
            throw VaultSaid.refused("The vault's value is empty.", "Put the certificate and its key in it.");

        // text returns null for binary, so only values that pass its byte check reach the JSON,
        // PEM and base64 cases.
        String text = text(raw);
        if (text != null) {
            String t = text.trim();
            if (t.startsWith("{")) {
                // A leading brace that does not parse to a JSON object falls through to the PEM
                // and base64 checks instead of being refused here.
                Object o = JSONValue.parse(t);
                if (o instanceof JSONObject)
                    return json((JSONObject) o, key_pass);
            }
            if (t.indexOf("-----BEGIN") >= 0)
                return pem(t, key_pass, "PEM text");
            // Maybe base64 of something else: decode and treat it as new bytes
            if (t.matches("[A-Za-z0-9+/=\\s]+") && t.length() > 64) {
                byte[] b;
                try {
                    b = Base64.getMimeDecoder().decode(t);
                } catch (Exception e) {
                    throw VaultSaid.refused("The vault's value looks like base64 but does not decode.", "");
                }
                // The decoded bytes are sniffed from the start, so base64 of a PFX lands in pfx
                // and base64 of PEM or JSON is read as text. Each pass shortens the input, so the
                // recursion ends, and an empty decode is refused as an empty value.
                return parse(b, key_pass);
            }
            throw VaultSaid.refused("The vault's value holds no certificate: it is text without PEM blocks, a PFX or known JSON fields.",
                    "Put a PFX, PEM text with the key and certificates, or JSON with certificate and private_key fields in it.");
        }
        // Binary: assume it is a PFX and try it with no password
        return pfx(raw, "", "a PFX");
    }

    static String text(byte[] b) {
        // 0x30 is the DER SEQUENCE tag a PKCS#12 file begins with, so such a value is taken as
        // binary without scanning.
        if (b.length > 0 && (b[0] & 0xff) == 0x30)
            return null; // DER sequence, probably a PFX
        // Only the first 4096 bytes are scanned. Tab, line feed, vertical tab, form feed, carriage
        // return and escape pass, while any other byte below 0x20 marks the value as binary. Bytes
        // 0x80 and up pass, so UTF-8 text is kept.
        for (int x = 0; x < Math.min(b.length, 4096); x++)
            if ((b[x] & 0xff) < 9 || ((b[x] & 0xff) > 13 && (b[x] & 0xff) < 32 && (b[x] & 0xff) != 0x1b)) {
                return null; // a control byte outside the few text needs, it is binary
            }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Look for the first of these names in the JSON, and give back the value, joined if it is
    a list (a chain may come that way). */
    static String field(JSONObject j, String[] names) {
        // The outer loop follows the names array and the inner one every key, so priority is by
        // names, not by the JSON's key order. Keys match ignoring case, and a null value is
        // skipped. Example: with both "key" and "Private_Key" present, KEY_FIELDS gives the value
        // of "Private_Key".
        for (int x = 0; x < names.length; x++) {
            Iterator it = j.keySet().iterator();
            while (it.hasNext()) {
                String k = String.valueOf(it.next());
                if (k.equalsIgnoreCase(names[x]) && j.get(k) != null) {
                    Object v = j.get(k);
                    // Each element is followed by a newline, so a chain given as an array of PEM
                    // strings reads as one PEM text with its blocks in array order.
                    if (v instanceof List) {
                        StringBuilder sb = new StringBuilder();
                        for (Object e : (List) v)
                            sb.append(e).append("\n");
                        return sb.toString();
                    }
                    return String.valueOf(v);
                }
            }
        }
        return null;
    }

    static Parsed json(JSONObject j, String key_pass) throws VaultSaid {
        // PFX inside a JSON field, with its own password beside it
        String pfx = field(j, PFX_FIELDS);
        // Read even without a PFX field, since pem falls back to it for an encrypted key.
        String pass = field(j, PASS_FIELDS);
        if (pfx != null) {
            byte[] b;
            try {
                b = Base64.getMimeDecoder().decode(pfx.trim());
            } catch (Exception e) {
                throw VaultSaid.refused("The JSON field with the PFX is not base64.", "");
            }
            return pfx(b, pass == null ? "" : pass, "a PFX in a JSON field");
        }
        String cert = field(j, CERT_FIELDS);
        String key = field(j, KEY_FIELDS);
        // The chain may be absent. Order in the joined text does not matter, because matchLeaf
        // later puts the key's certificate first.
        String chain = field(j, CHAIN_FIELDS);
        // The refusal lists the object's own key names so the admin sees what was used instead.
        if (cert == null && key == null) {
            StringBuilder names = new StringBuilder();
            Iterator it = j.keySet().iterator();
            while (it.hasNext())
                names.append(names.length() == 0 ? "" : ", ").append(it.next());
            throw VaultSaid.refused("The vault's JSON has no certificate and key fields (it has " + names + ").",
                    "Name them certificate and private_key (and ca_chain), or put a PFX in a field called pfx.");
        }
        if (key == null)
            throw VaultSaid.refused("The vault's JSON has a certificate but no private key field.", "Add the key as private_key (PEM).");
        if (cert == null)
            throw VaultSaid.refused("The vault's JSON has a private key but no certificate field.",
                    "Add the certificate as certificate (PEM).");
        // Hand all back to PEM, with the passwords we have
        return pem(key + "\n" + cert + "\n" + (chain == null ? "" : chain),
                key_pass != null && !key_pass.equals("") ? key_pass : pass, "JSON fields");
    }

    /** A PFX with the password given, then again with none. */
    static Parsed pfx(byte[] b, String pass, String shape) throws VaultSaid {
        Exception last = null;
        // With a password, the tries are that password and then an empty one. Without one, they
        // are an empty password and then null, which KeyStore.load accepts; getKey still gets an
        // empty array on the null try.
        char[][] tries = (pass != null && !pass.equals("")) ? new char[][] { pass.toCharArray(), new char[0] }
                : new char[][] { new char[0], null };
        for (int t = 0; t < tries.length; t++) {
            try {
                // The store comes from Fips when Fips.on() is true, otherwise from
                // KeyStore.getInstance.
                KeyStore ks = Fips.on() ? Fips.keyStore("PKCS12") : KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(b), tries[t]);
                Enumeration<String> e = ks.aliases();
                while (e.hasMoreElements()) {
                    String a = e.nextElement();
                    // Only the first key entry holding a private key and a non-empty chain is
                    // used; later key entries are ignored.
                    if (ks.isKeyEntry(a)) {
                        Key k = ks.getKey(a, tries[t] == null ? new char[0] : tries[t]);
                        Certificate[] c = ks.getCertificateChain(a);
                        if (k instanceof PrivateKey && c != null && c.length != 0) {
                            Parsed p = new Parsed();
                            p.key = (PrivateKey) k;
                            Vector<X509Certificate> v = new Vector<X509Certificate>();
                            for (int x = 0; x < c.length; x++)
                                if (c[x] instanceof X509Certificate)
                                    v.addElement((X509Certificate) c[x]);
                            // loose certs in the store next to the entry belong in the chain too
                            Enumeration<String> e2 = ks.aliases();
                            while (e2.hasMoreElements()) {
                                String a2 = e2.nextElement();
                                // Loose certificates are appended in alias order after the entry's
                                // own chain, and the contains check keeps one already there from
                                // being added twice.
                                if (ks.isCertificateEntry(a2) && ks.getCertificate(a2) instanceof X509Certificate
                                        && !v.contains(ks.getCertificate(a2)))
                                    v.addElement((X509Certificate) ks.getCertificate(a2));
                            }
                            p.chain = v.toArray(new X509Certificate[0]);
                            p.shape = shape;
                            matchLeaf(p);
                            return p;
                        }
                    }
                }
                throw VaultSaid.refused("The PFX in the vault holds no private key with a certificate.",
                        "Put the certificate with its private key in the vault.");
            } catch (VaultSaid refused) {
                // Refusals pass straight out, so a PFX that opened but has no usable key is not
                // tried again with the next password; only load or key errors move on.
                throw refused;
            } catch (Exception e) {
                // Only the last try's error is kept, and the final message reports it.
                last = e;
            }
        }
        String why = last == null ? "" : String.valueOf(last.getMessage());
        // The password clause is added only when the error text mentions "password" or "mac".
        // Example: the message "keystore password was incorrect" with an empty pass gives "does
        // not open with no password: keystore password was incorrect".
        throw VaultSaid.refused("The PFX in the vault does not open"
                + (why.toLowerCase().indexOf("password") < 0 && why.toLowerCase().indexOf("mac") < 0 ? ""
                        : " with " + (pass != null && !pass.equals("") ? "the password given beside it" : "no password"))
                + ": " + why,
                "Store it without a password, or as JSON with a pfx field and a password field.");
    }

    /** PEM: keys and certs in any number; the first key is used, with the certificate it belongs to. */
    static Parsed pem(String text, String pass, String shape) throws VaultSaid {
        Vector<X509Certificate> certs = new Vector<X509Certificate>();
        Vector<PrivateKey> keys = new Vector<PrivateKey>();
        // Set when an encrypted key is skipped for lack of a password, so an empty key list is
        // reported as a locked key rather than a missing one.
        boolean locked = false;
        try {
            List<PemObject> objects = Pem.read(text);
            for (PemObject o : objects) {
                String t = o.getType().toUpperCase();
                if (t.equals("CERTIFICATE") || t.equals("X509 CERTIFICATE") || t.equals("TRUSTED CERTIFICATE")) {
                    // Each certificate block is written back on its own and parsed. Duplicates by
                    // equals are dropped, and certificates keep their order in the text.
                    for (X509Certificate c : Pem.readCertificates(Pem.write(o.getType(), o.getContent())))
                        if (!certs.contains(c))
                            certs.addElement(c);
                } else if (t.endsWith("PRIVATE KEY") && t.indexOf("OPENSSH") < 0) {
                    // Encryption shows either in an ENCRYPTED type or in the block itself, as with
                    // a key carrying encryption headers.
                    boolean encrypted = t.startsWith("ENCRYPTED") || o.isEncrypted();
                    // one block at a time, its headers kept so an encrypted key reads with its password
                    String one = Pem.write(o.getType(), o.getContent());
                    // Pem.write gets only type and content, so a block with headers is rebuilt by
                    // hand. The rebuilt block has each header line, a blank line, and the content
                    // in 64-character base64 lines.
                    if (o.getHeaders() != null && o.getHeaders().size() > 0) {
                        StringBuilder sb = new StringBuilder("-----BEGIN " + o.getType() + "-----\n");
                        for (String h : o.getHeaders().keySet())
                            sb.append(h).append(": ").append(o.getHeaders().get(h)).append("\n");
                        sb.append("\n")
                                .append(Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(o.getContent()))
                                .append("\n-----END " + o.getType() + "-----\n");
                        one = sb.toString();
                    }
                    // Skipped rather than refused, so an unencrypted key elsewhere in the same
                    // text can still be used.
                    if (encrypted && (pass == null || pass.equals(""))) {
                        locked = true;
                        continue;
                    }
                    keys.addElement(Pem.readPrivateKey(one, encrypted ? pass.toCharArray() : null));
                }
            }
        } catch (Exception e) {
            // Any exception while reading the blocks ends the whole parse with this refusal,
            // carrying the exception's message.
            throw VaultSaid.refused("The PEM text in the vault could not be read: " + e.getMessage(), "");
        }
        if (keys.isEmpty())
            throw VaultSaid.refused(locked ? "The private key in the vault is encrypted, and no password is given beside it."
                    : "The vault holds certificates but no private key.",
                    locked ? "Store the key unencrypted (the vault protects it), or as JSON with a password field."
                            : "Put the private key in it too.");
        if (certs.isEmpty())
            throw VaultSaid.refused("The vault holds a private key but no certificate.", "Put the certificate in it too.");
        Parsed p = new Parsed();
        // Only the first readable key is kept even when several are present, and matchLeaf then
        // needs a certificate for that key.
        p.key = keys.firstElement();
        p.chain = certs.toArray(new X509Certificate[0]);
        p.shape = shape;
        matchLeaf(p);
        return p;
    }

    /** Put the certificate this key belongs to first. */
    static void matchLeaf(Parsed p) throws VaultSaid {
        // A certificate counts as the key's when keyMatches returns null. The first such
        // certificate moves to the front and the rest keep their order. Example: [CA, leaf,
        // intermediate] with the leaf's key becomes [leaf, CA, intermediate].
        for (int x = 0; x < p.chain.length; x++)
            if (TlsKeystoreWatch.keyMatches(p.key, p.chain[x]) == null) {
                Vector<X509Certificate> v = new Vector<X509Certificate>();
                v.addElement(p.chain[x]);
                for (int i = 0; i < p.chain.length; i++)
                    if (i != x)
                        v.addElement(p.chain[i]);
                p.chain = v.toArray(new X509Certificate[0]);
                return;
            }
        throw VaultSaid.refused("The private key in the vault belongs to none of its certificates.",
                "Put the key and the certificate made for it together.");
    }
}
