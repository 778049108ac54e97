package branevik.tls;

import com.branevik.client.File_S;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

// Trusted client certificates, per port or for the server: the <keystore>_trust
// file kept beside the keystore that the port serves.
public class TlsTrust {
    // the keystore which <keystore>_trust belongs beside: the server's own, or a
    // port's custom keystore.  A port with none is built on the server's.
    static String[] keystoreOf(String target) throws Exception {
        // The server target always serves from the server's own keystore, so its trusted list sits
        // beside that keystore.
        if (target.equals("server"))
            return TlsChange.current("server");
        Vector list = ServerStatus.VG("server_list");
        int port;
        try {
            port = Integer.parseInt(target);
        } catch (Exception e) {
            throw new TlsCommands.Refused("target", "Choose the server or a port.");
        }
        // The target is an index into server_list, counted from 0. With three rows, "0" to "2" are
        // accepted and "3" or "-1" is refused.
        if (port < 0 || port >= list.size())
            throw new TlsCommands.Refused("target", "There is no such port.");
        Properties row = (Properties) list.elementAt(port);
        // With no custom keystore, the port serves the server's keystore and therefore shares the
        // server's trusted list.
        if (row.getProperty("customKeystore", "").equals(""))
            return TlsChange.current("server");
        return new String[] {row.getProperty("customKeystore"),
                row.getProperty("customKeystorePass", ""),
                row.getProperty("customKeystoreCertPass", "")};
    }

    // <keystore>_trust, beside a keystore.  It is refused beside the built-in
    // certificate, which has no keystore of its own to sit beside.
    static File_S trustFile(String path) throws Exception {
        File_S f = TlsKeystoreWatch.file(path + "_trust");
        // The file is looked up before the checks, so a null from the lookup is refused in the
        // same way as the built-in certificate.
        if (path.equals("") || path.equalsIgnoreCase("builtin") || f == null)
            throw new TlsCommands.Refused("builtin",
                    "This port serves the built-in certificate: choose a certificate for it first. Client certificates are trusted beside the port's own certificate.");
        return f;
    }

    // the trusted certificates: the file's own list, or an empty one while the
    // file does not exist yet.  Nothing is written just to open the list.
    static KeyStore load(String path, String ks_pass, File_S f) throws Exception {
        KeyStore ts = TlsKeystoreWatch.keyStore(path);
        // This is the same decoded password that save stores under, so a list written here opens
        // again here.
        char[] pass = ServerStatus.thisObj.common_code.decode_pass(ks_pass).toCharArray();
        if (f.isFile()) {
            // a file which the certificate's own password will not open would be
            // mislaid by saying either wrong thing: claiming the trusted set is
            // empty, or rewriting it under a password which opens nothing.
            try {
                ts.load(new ByteArrayInputStream(Files.readAllBytes(f.toPath())), pass);
            } catch (Exception e) {
                throw new TlsCommands.Refused("trust", "The trusted certificates file " + f.getName()
                        + " does not open with this port's certificate password: "
                        + TlsReasons.of(e).text(f.getName()));
            }
        } else
            ts.load(null, null);
        return ts;
    }

    public static JSONObject list(Properties request) throws Exception {
        String[] ks = keystoreOf(request.getProperty("target", ""));
        JSONObject result = new JSONObject();
        JSONArray entries = new JSONArray();
        File_S f;
        try {
            f = trustFile(ks[0]);
        } catch (TlsCommands.Refused r) {
            // a port on the built-in certificate has no list: shown as words, not as a failure
            result.put("entries", entries);
            result.put("words", r.getMessage());
            return result;
        }
        KeyStore ts = load(ks[0], ks[1], f);
        Enumeration<String> e = ts.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            Certificate cert = ts.getCertificate(alias);
            // Entries that are not X.509 are left out of the listing but stay in the file.
            if (!(cert instanceof X509Certificate))
                continue;
            X509Certificate x = (X509Certificate) cert;
            JSONObject entry = new JSONObject();
            entry.put("alias", alias);
            entry.put("subject", TlsCertificates.cn(x.getSubjectX500Principal().getName()));
            entry.put("issuer", TlsCertificates.cn(x.getIssuerX500Principal().getName()));
            // a Certificate Authority trusted through this list vouches for any
            // client certificate built on it; one of its own end users does not
            entry.put("ca", Boolean.valueOf(x.getBasicConstraints() >= 0));
            entry.put("not_after", TlsCertificates.iso("" + x.getNotAfter().getTime()));
            entry.put("expired", Boolean.valueOf(x.getNotAfter().getTime() < System.currentTimeMillis()));
            entries.add(entry);
        }
        result.put("entries", entries);
        result.put("file", f.getName());
        return result;
    }

    public static JSONObject add(Properties request, String user) throws Exception {
        String[] ks = keystoreOf(request.getProperty("target", ""));
        File_S f = trustFile(ks[0]);
        TlsImport.Ctx ctx = new TlsImport.Ctx();
        // Only 1 to 20 files are accepted. A count that is not a number fails with a parse error
        // rather than this refusal.
        int count = Integer.parseInt(request.getProperty("count", "0"));
        if (count < 1 || count > 20)
            throw new TlsCommands.Refused("files",
                    "Choose the certificate files: the CA that issues your client certificates (.crt, .cer, .pem, .p7b).");
        JSONArray files = new JSONArray();
        for (int x = 0; x < count; x++) {
            JSONObject fo = new JSONObject();
            String name = request.getProperty("name_" + x, "file " + (x + 1));
            fo.put("name", name);
            // A missing data_N decodes to no bytes, and the reader decides how to report it.
            TlsImport.read(name, Base64.getMimeDecoder().decode(request.getProperty("data_" + x, "")), "", "", ctx, fo, 0);
            files.add(fo);
        }
        if (ctx.certs.size() == 0)
            throw new TlsCommands.Refused("files",
                    "There is no certificate in those files. A client certificate is trusted through the CA that issued it: add that CA's certificate (.crt, .cer, .pem).");
        KeyStore ts = load(ks[0], ks[1], f);
        int added = 0;
        for (int x = 0; x < ctx.certs.size(); x++) {
            X509Certificate cert = ctx.certs.elementAt(x);
            // A certificate already in the list under any alias is skipped, so adding the same CA
            // twice adds nothing and is not counted.
            if (ts.getCertificateAlias(cert) != null)
                continue;
            // The alias comes from the subject CN, lowercased, with every other character turned
            // into "_". For example, "Client CA 1" gives "client_ca_1".
            String base = TlsCertificates.cn(cert.getSubjectX500Principal().getName()).toLowerCase()
                    .replaceAll("[^a-z0-9._\\-]", "_");
            if (base.equals(""))
                base = "trusted";
            String alias = base;
            int n = 2;
            // A clash gets a numbered suffix: "client_ca_1", then "client_ca_1-2", then
            // "client_ca_1-3".
            while (ts.containsAlias(alias))
                alias = base + "-" + (n++);
            ts.setCertificateEntry(alias, cert);
            added++;
        }
        // The file is rewritten even when nothing new was added.
        save(ks, f, ts, user, "added " + added + " certificate(s)");
        // The result is read back from the file just written, so it shows what was actually
        // stored.
        JSONObject result = list(request);
        result.put("added", Long.valueOf(added));
        result.put("files", files);
        return result;
    }

    public static JSONObject remove(Properties request, String user) throws Exception {
        String[] ks = keystoreOf(request.getProperty("target", ""));
        File_S f = trustFile(ks[0]);
        KeyStore ts = load(ks[0], ks[1], f);
        String alias = request.getProperty("alias", "");
        // An unknown alias is refused before anything is written.
        if (!ts.containsAlias(alias))
            throw new TlsCommands.Refused("alias", "That certificate is not in the list.");
        ts.deleteEntry(alias);
        save(ks, f, ts, user, "took out " + alias);
        return list(request);
    }

    static void save(String[] ks, File_S f, KeyStore ts, String user, String what) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The list is stored under the keystore's password, the one load opens it with.
        ts.store(baos, ServerStatus.thisObj.common_code.decode_pass(ks[1]).toCharArray());
        TlsSync.write(f, baos.toByteArray());
        // have the keystore watch check the changed file soon
        TlsKeystoreWatch.soon();
        Log.log("SERVER", 0, "TLS: " + user + " " + what + " in the trusted client certificates "
                + f.getPath() + "; the ports that ask for client certificates take them up once the keystore watch has checked them.");
    }
}
