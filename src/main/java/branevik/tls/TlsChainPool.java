/*
 * Keeps the intermediate and root certificates that imports collect in one keystore file in the
 * TLS folder, PKCS12 normally and BCFKS when Fips.on(). all() reads it and caches the result keyed
 * on the file's modification time and length. add() and remove() load a fresh copy, change it and
 * go through save(), which writes the file, clears that cache and reports the change through
 * TlsSync.apiChanged. The default Java roots are read once and feed the trust flags in list(),
 * which also marks each pooled certificate with the entries whose chains carry it.
 */
package branevik.tls;

import com.branevik.client.File_S;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** The pool of certificates an import keeps from a chain file. */
public class TlsChainPool {

    /** The keystore's password. It protects the public chain certificates only. */
    static final String PASS = "crushmft-chain";

    /** The pooled certificates with the file stamp they were read at; read again only when the file changes. */
    static Object[] cached = null;

    public static String path() {
        // The name follows Fips.on() at each call, so switching that mode switches which file is
        // read and written.
        return TlsSync.folder() + (Fips.on() ? "chain.bcfks" : "chain.p12");
    }

    /**
     * load(null, null) is what initializes an empty keystore of the type matching the FIPS mode,
     * before entries can be set.
     */
    static KeyStore empty() throws Exception {
        KeyStore ks = Fips.on()
            ? Fips.keyStore("BCFKS") : KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        return ks;
    }

    static KeyStore load() throws Exception {
        File_S f = new File_S(path());
        KeyStore ks = empty();
        // A missing file gives an empty store, so the first add() creates the file through save().
        if (!f.isFile()) return ks;
        // The file is read whole into memory and opened with the fixed PASS.
        ks.load(new ByteArrayInputStream(Files.readAllBytes(f.toPath())),
            PASS.toCharArray());
        return ks;
    }

    /** All the pooled certificates. */
    public static synchronized Vector<X509Certificate> all() {
        try {
            File_S f = new File_S(path());
            // The stamp is modification time and length, e.g. "12345:2048", or "none" with no
            // file; cached holds the stamp at 0 and the Vector at 1.
            String stamp = f.isFile() ? f.lastModified() + ":" + f.length() : "none";
            // Callers get the cached Vector itself, not a copy, so they must not change it.
            if (cached != null && cached[0].equals(stamp)) return (Vector<X509Certificate>) cached[1];
            Vector<X509Certificate> v = new Vector<X509Certificate>();
            KeyStore ks = load();
            Enumeration<String> e = ks.aliases();
            while (e.hasMoreElements()) {
                Certificate c = ks.getCertificate(e.nextElement());
                if (c instanceof X509Certificate) v.addElement((X509Certificate) c);
            }
            cached = new Object[]{stamp, v};
            return v;
        } catch (Exception e) {
            // The cache is left untouched on failure, so the next call reads the file again.
            Log.log("SERVER", 0,
                "TLS: the chain certificates (" + path() + ") could not be read: " + TlsReasons.raw(e));
            return new Vector<X509Certificate>();
        }
    }

    static X509Certificate[] roots = null;

    /** The roots Java trusts, read once */
    public static synchronized X509Certificate[] javaRoots() {
        // A failure below caches an empty array as well, so it is not retried for the rest of the
        // process.
        if (roots != null) return roots;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            // A factory initialized with a null keystore uses the JVM's default trust store; the
            // first trust manager's accepted issuers become the roots.
            roots = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers();
        } catch (Exception e) { roots = new X509Certificate[0]; }
        return roots;
    }

    public static boolean isJavaRoot(X509Certificate c) {
        X509Certificate[] r = javaRoots();
        // Certificate.equals compares the encoded forms, so this is an exact match, not a match by
        // name.
        for (int x = 0; x < r.length; x++) if (r[x].equals(c)) return true;
        return false;
    }

    /** The Java root that signed this one, if any (for the "Java trusts it" flag) */
    public static X509Certificate javaRootFor(X509Certificate c) {
        X509Certificate[] r = javaRoots();
        // Returns the first Java root that TlsImport.signedBy accepts as the signer; each call
        // walks all the roots.
        for (int x = 0; x < r.length; x++) if (TlsImport.signedBy(c, r[x])) return r[x];
        return null;
    }

    /** Roots and intermediates only: never a leaf that arrived accidentally */
    public static boolean fits(X509Certificate c) {
        // getBasicConstraints is -1 for a non-CA certificate, so CA certificates pass, and
        // self-signed ones pass even without the CA flag.
        return c.getBasicConstraints() >= 0 || TlsCertificates.selfSigned(c);
    }

    /** Add the certificates (duplicates skipped). Returns how many were added. */
    public static synchronized int add(Vector<X509Certificate> certs, String user, String why)
    throws Exception {
        KeyStore ks = load();
        int added = 0;
        for (int x = 0; x < certs.size(); x++) {
            X509Certificate c = certs.elementAt(x);
            if (!fits(c)) continue;
            // getCertificateAlias finds an entry holding an equal certificate, so one already
            // pooled is skipped whatever its alias.
            if (ks.getCertificateAlias(c) != null) continue;
            // The fingerprint reduced to lower-case hex digits, e.g. "AB:CD:EF:01:..." becomes
            // "abcdef01...".
            String fp = TlsServed.fingerprint(c).replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
            // Alias from the common name and the first 8 hex digits: "Example Root CA" gives
            // "example-root-ca-abcdef01", and "*.x" gives "-x-abcdef01", whose leading dash is
            // then stripped to "x-abcdef01".
            String alias = (TlsCertificates.cn(c.getSubjectX500Principal().getName()).toLowerCase()
                .replaceAll("[^a-z0-9]+", "-") + "-" + fp.substring(0, 8)).replaceAll("^-+", "");
            ks.setCertificateEntry(alias, c);
            added++;
            Log.log("SERVER", 0, "TLS: " + user
                + " added the chain certificate " + c.getSubjectX500Principal().getName() + " (" + why + ").");
        }
        // Nothing is written when every certificate was skipped.
        if (added > 0) save(ks, "chain certificates added");
        return added;
    }

    /** Remove one certificate from the pool, by fingerprint */
    public static synchronized boolean remove(String fingerprint, String user) throws Exception {
        KeyStore ks = load();
        // Both sides are reduced to upper-case hex digits, so "ab:cd:..." and "ABCD..." match.
        String want = fingerprint.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        Enumeration<String> e = ks.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            Certificate c = ks.getCertificate(alias);
            if (c == null) continue;
            if (TlsServed.fingerprint(c).replaceAll("[^0-9A-Fa-f]", "").toUpperCase().equals(want)) {
                // Only the first match is deleted; the store is saved and the method returns at
                // once.
                ks.deleteEntry(alias);
                save(ks, "a chain certificate removed");
                Log.log("SERVER", 0, "TLS: " + user
                    + " removed the chain certificate " + ((X509Certificate) c).getSubjectX500Principal().getName() + ".");
                return true;
            }
        }
        return false;
    }

    static void save(KeyStore ks, String why) throws Exception {
        // Serialized in memory first, then written in one call through TlsSync.write.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ks.store(baos, PASS.toCharArray());
        new File_S(TlsSync.folder()).mkdirs();
        TlsSync.write(new File_S(path()), baos.toByteArray());
        cached = null;   // the next read reads the new file
        TlsSync.apiChanged(path(), null, null, why);
    }

    /** The certificates the Certificates tab shows, marked by which entries use them */
    public static JSONArray list() {
        // For each pooled certificate every certificate row is read through TlsEntries, so the
        // work grows with pool size times entries times chain length.
        JSONArray result = new JSONArray();
        Vector<X509Certificate> v = all();
        Vector<Properties> rows = TlsCertificates.rows();
        for (int x = 0; x < v.size(); x++) {
            X509Certificate c = v.elementAt(x);
            JSONObject o = new JSONObject();
            o.put("subject", TlsEntries.cnOr(c.getSubjectX500Principal().getName()));
            o.put("issuer", TlsEntries.cnOr(c.getIssuerX500Principal().getName()));
            // The end time goes to TlsCertificates.iso as milliseconds in a string.
            o.put("not_after", TlsCertificates.iso("" + c.getNotAfter().getTime()));
            o.put("root", TlsCertificates.selfSigned(c));
            // Trusted when it is a Java root itself or one of them signed it.
            o.put("java_trusts", isJavaRoot(c) || javaRootFor(c) != null);
            // When no fingerprint can be made the key is left out, and the certificate is still
            // listed.
            try { o.put("fingerprint", TlsServed.fingerprint(c)); } catch (Exception e) {}
            JSONArray used = new JSONArray();
            for (int r = 0; r < rows.size(); r++) {
                Vector<TlsEntries.Entry> es = TlsEntries.read(rows.elementAt(r));
                for (int i = 0; i < es.size(); i++) {
                    X509Certificate[] ch = es.elementAt(i).chain;
                    // Starts at position 1, so the certificate at position 0 of a chain never
                    // counts as a use; each entry id is listed once.
                    for (int j = 1; ch != null && j < ch.length; j++)
                        if (ch[j].equals(c) && !used.contains(es.elementAt(i).id)) used.add(es.elementAt(i).id);
                }
            }
            o.put("used_by", used);
            result.add(o);
        }
        return result;
    }
}
