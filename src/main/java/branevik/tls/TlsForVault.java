package branevik.tls;

import branevik.server.ServerStatus;

import java.util.Properties;

/**
 * Certificate access for the managed-certificate API: register rows, leaves, usage, chain completion, saving, and keystores kept only in memory.
 */
public class TlsForVault {

	/**
	 * Get one managed keystore's register row by name.

	 * @param name the keystore name
	 * @return the register row - or null when no such keystore exists
	 */
	public static Properties row(String name) {
		return TlsCertificates.row(name);
	}

	/**
	 * Get whether a keystore is kept only in memory.

	 * @param name the keystore name
	 * @return true when the keystore is memory only
	 */
	public static boolean memoryOnly(String name) {
		Properties row = row(name);
		// Only the exact value "true" counts; a missing flag means false.
		return row != null && row.getProperty("memory_only", "false").equals("true");
	}

	/**
	 * Get the leaf certificate of a keystore by name - null for a memory only keystore whose bytes are not held in memory.

	 * @param name the keystore name
	 * @return the leaf certificate - or null when there is none
	 */
	public static java.security.cert.X509Certificate leaf(String name) {
		// A memory only keystore has no file behind its pseudo path. Unless its bytes are held in
		// memory, it is reported as having no leaf rather than being read.
		if (memoryOnly(name) && !inMemory(name)) {
			return null;
		}
		return TlsForAcme.leaf(name);
	}

	/**
	 * Get whether a keystore is in use somewhere by name.

	 * @param name the keystore name
	 * @return true when the keystore is in use
	 */
	public static boolean inUse(String name) {
		Properties row = row(name);
		// Unknown names count as not in use.
		return row != null && TlsEntries.used(row);
	}

	/**
	 * Get the joined "used by" description of one keystore by name - empty when the keystore isn't known.

	 * @param name the keystore name
	 * @return the joined names the keystore is used by - empty when unknown
	 */
	public static String usedWords(String name) {
		Properties row = row(name);
		if (row == null) {
			return "";
		}
		// An example result is "HTTPS port 443; FTPS port 990".
		return String.join("; ", TlsCertificates.usedBy(row.getProperty("path", "")));
	}

	/**
	 * Complete one certificate chain through TlsEntries.complete.

	 * @param chain the leaf and whatever was saved
	 * @return the completed chain
	 */
	public static java.security.cert.X509Certificate[] complete(java.security.cert.X509Certificate[] chain) {
		// An empty vector is passed as the last argument, so nothing collected there reaches the
		// caller.
		return TlsEntries.complete(chain, true, new java.util.Vector<String>());
	}

	/**
	 * Get the DNS names one certificate names.

	 * @param cert the certificate
	 * @return the names it names
	 */
	public static java.util.Vector<String> names(java.security.cert.X509Certificate cert) {
		return TlsCertificates.dnsNames(cert);
	}

	/**
	 * Get the keystore name one certificate would be filed under by default.

	 * @param cert the certificate
	 * @return the default keystore name
	 */
	public static String nameFor(java.security.cert.X509Certificate cert) {
		return TlsImport.nameFor(cert);
	}

	/**
	 * Get the title of a keystore by name for a message.

	 * @param name the keystore name
	 * @return the title shown for the keystore
	 */
	public static String title(String name) {
		return TlsForAcme.title(name);
	}

	/**
	 * Save one certificate and its key into a keystore by name through TlsForAcme.keep.

	 * @param name the keystore name
	 * @param new_name the name to file a new keystore under
	 * @param label the label for a new keystore
	 * @param key the private key
	 * @param chain the certificate chain
	 * @param why why the certificate is saved (for the log)
	 * @param user who is adding the certificate
	 * @return the keystore name kept to
	 * @throws Exception when the keystore cannot be read or written
	 */
	public static String keep(String name, String new_name, String label, java.security.PrivateKey key, java.security.cert.X509Certificate[] chain, String why, String user) throws Exception {
		return TlsForAcme.keep(name, new_name, label, key, chain, why, user);
	}

	/**
	 * Get the pseudo path used for a memory only keystore by its register name, {vault-&lt;name&gt;.p12}.

	 * @param name the keystore name
	 * @return the pseudo path
	 */
	public static String memoryPath(String name) {
		// For example, the name "web" gives "{vault-web.p12}". The braces keep it apart from real
		// file paths, and the path keys the keystore's bytes in TlsKeystoreWatch.
		return "{vault-" + name + ".p12}";
	}

	/**
	 * Get whether a keystore's bytes are held in memory right now.

	 * @param name the keystore name
	 * @return true when the keystore's bytes are held in memory
	 */
	public static boolean inMemory(String name) {
		Properties row = row(name);
		// This is true only while TlsKeystoreWatch holds bytes under the key made from the row's
		// path. A registered row alone is not enough.
		return row != null && branevik.server.daemon.TlsKeystoreWatch.cached(branevik.server.daemon.TlsKeystoreWatch.key(row.getProperty("path", ""))) != null;
	}

	/**
	 * Register one new memory only keystore and put its key and chain in memory.

	 * @param new_name the name to file it under
	 * @param label the label for it
	 * @param key the private key
	 * @param chain the certificate chain
	 * @param user who is adding the certificate
	 * @param why why the certificate is added (for the log)
	 * @return the name kept under
	 * @throws Exception when the keystore cannot be built
	 */
	public static String newMemory(String new_name, String label, java.security.PrivateKey key, java.security.cert.X509Certificate[] chain, String user, String why) throws Exception {
		String keystoreName = null;
		synchronized (branevik.tls.TlsCommands.class) {
			// A missing or blank name falls back to the default name taken from the leaf. A given
			// name is trimmed.
			keystoreName = (new_name == null || new_name.trim().equals("")) ? TlsImport.nameFor(chain[0]) : new_name.trim();
			String password = TlsImport.newPassword();
			// the register row without a real file - the pseudo path stands for the keystore in TlsKeystoreWatch's in use map
			Properties row = new Properties();
			row.put("name", keystoreName);
			row.put("path", memoryPath(keystoreName));
			row.put("format", "PKCS12");
			row.put("managed", "true");
			row.put("memory_only", "true");
			// The generated password is kept only encoded in the row. putMemory reads it back
			// through TlsEntries.ks.
			row.put("password", ServerStatus.thisObj.common_code.encode_pass(password, "DES"));
			if (label != null && !label.trim().equals("")) {
				row.put("label", label.trim());
			}
			// This is the creation time in milliseconds since the epoch.
			row.put("created", "" + System.currentTimeMillis());
			row.put("created_by", user);
			java.util.Vector<Properties> rows = new java.util.Vector<Properties>(TlsCertificates.rows());
			rows.addElement(row);
			// The row has to be saved before putMemory runs, because putMemory looks the row up by
			// name and throws when it is missing.
			branevik.tls.TlsCommands.saveRows(rows);
		}
		// This runs outside the lock, after the register already holds the row.
		putMemory(keystoreName, key, chain);
		branevik.tls.TlsSync.apiChanged(null, null, null, "certificate " + keystoreName + " added, kept only in memory");
		branevik.handlers.Log.log("SERVER", 0, "TLS: " + user + " added the certificate " + keystoreName + " kept only in memory (" + why + "): " + branevik.server.daemon.TlsKeystoreWatch.describe(chain[0]) + ".");
		return keystoreName;
	}

	/**
	 * Build a PKCS12 keystore holding one entry and put its bytes in the in use map under the keystore's path.

	 * @param keystoreName the keystore to put the entry into
	 * @param key the private key
	 * @param chain the certificate chain
	 * @return what TlsKeystoreWatch.putInUse returns
	 * @throws Exception when there is no such keystore or the keystore cannot be built
	 */
	public static String putMemory(String keystoreName, java.security.PrivateKey key, java.security.cert.X509Certificate[] chain) throws Exception {
		Properties row = row(keystoreName);
		if (row == null) {
			throw new Exception("There is no certificate called " + keystoreName + ".");
		}
		String password = TlsEntries.ks(row);
		// Each call builds a fresh store, so the held bytes contain only this one entry. Any
		// earlier bytes for the path are replaced.
		java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
		store.load(null, null);
		String alias = branevik.tls.TlsImport.alias(chain[0]);
		// The same password protects both the entry and the PKCS12 data.
		store.setKeyEntry(alias, key, password.toCharArray(), chain);
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		store.store(baos, password.toCharArray());
		return branevik.server.daemon.TlsKeystoreWatch.putInUse(row.getProperty("path", ""), baos.toByteArray());
	}

	/**
	 * Report a certificate change through TlsSync.

	 * @param why what happened
	 */
	public static void sync(String why) {
		branevik.tls.TlsSync.apiChanged(null, null, null, why);
	}

	/**
	 * Get the folder TlsSync uses.

	 * @return the folder
	 */
	public static String folder() {
		return branevik.tls.TlsSync.folder();
	}

	/**
	 * Send an alert through TlsAlerts.

	 * @param what which alert
	 * @param words the alert text
	 * @param names the names the alert is about
	 */
	public static void alert(String what, String words, String names) {
		branevik.tls.TlsAlerts.now(what, words, names, "");
	}
}
