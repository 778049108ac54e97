package branevik.server.as2v2;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsKeyStores;

import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Loads the AS2 v2 and AS4 keys: a key entry named by keystore_path, keystore_format (PKCS12 when
 * empty), keystore_pass and key_pass (stored with the server's DES encoding), and alias (the first
 * key entry when empty). Remembers each keystore file's size and time, so a change on disk is seen.
 */
public class As2V2Keys {

	public static class Entry {
		public PrivateKey key;
		public X509Certificate certificate;
	}

	/** The files loaded since the last forgetFiles, with their size and time when loaded. */
	final Properties files = new Properties();

	public Entry load(Properties k) throws Exception {
		String path = k.getProperty("keystore_path", "").trim();
		if (path.equals(""))
			throw new Exception("no keystore_path");
		String format = k.getProperty("keystore_format", "").trim();
		if (format.equals(""))
			format = "PKCS12";
		String store_pass = decode(k.getProperty("keystore_pass", ""));
		String key_pass = decode(k.getProperty("key_pass", ""));
		File f = new File(FipsKeyStores.path(path));
		if (!f.isFile())
			throw new Exception("the keystore " + path + " does not exist");
		KeyStore ks = Fips.keyStore(format.toUpperCase().equals("PFX") ? "PKCS12" : format.toUpperCase());
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, store_pass.toCharArray());
		}
		synchronized (files) {
			files.put(f.getPath(), f.length() + ":" + f.lastModified());
		}
		String alias = k.getProperty("alias", "").trim();
		if (alias.equals("")) {
			Enumeration<String> e = ks.aliases();
			while (e.hasMoreElements() && alias.equals("")) {
				String a = e.nextElement();
				if (ks.isKeyEntry(a))
					alias = a;
			}
		}
		if (!ks.containsAlias(alias))
			throw new Exception("the keystore " + path + " has no entry " + alias);
		Key key = ks.getKey(alias, (key_pass.equals("") ? store_pass : key_pass).toCharArray());
		if (!(key instanceof PrivateKey))
			throw new Exception("the entry " + alias + " in " + path + " is not a private key");
		Certificate c = ks.getCertificate(alias);
		if (!(c instanceof X509Certificate))
			throw new Exception("the entry " + alias + " in " + path + " has no X.509 certificate");
		Entry en = new Entry();
		en.key = (PrivateKey) key;
		en.certificate = (X509Certificate) c;
		return en;
	}

	static String decode(String stored) {
		if (stored == null || stored.equals("") || ServerStatus.thisObj == null)
			return stored == null ? "" : stored;
		return ServerStatus.thisObj.common_code.decode_pass(stored);
	}

	/** True when a keystore file loaded since the last forgetFiles has changed or gone. */
	public boolean filesChanged() {
		synchronized (files) {
			Enumeration e = files.keys();
			while (e.hasMoreElements()) {
				String p = e.nextElement().toString();
				File f = new File(p);
				if (!files.getProperty(p).equals(f.length() + ":" + f.lastModified()))
					return true;
			}
		}
		return false;
	}

	public void forgetFiles() {
		synchronized (files) {
			files.clear();
		}
	}

	/** The certificates of each PEM text in the list (each text may hold several). */
	public static List parsePems(Vector pems) throws Exception {
		List out = new ArrayList();
		if (pems == null)
			return out;
		for (int x = 0; x < pems.size(); x++) {
			String pem = pems.elementAt(x).toString().trim();
			if (pem.equals(""))
				continue;
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem.getBytes("UTF8")));
			if (certs.isEmpty())
				throw new Exception("entry " + (x + 1) + " holds no certificate");
			out.addAll(certs);
		}
		return out;
	}

	public static X509Certificate parsePem(String pem) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.trim().getBytes("UTF8")));
	}

	public static String sha256Hex(byte[] b) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("SHA-256").digest(b))
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}
}
