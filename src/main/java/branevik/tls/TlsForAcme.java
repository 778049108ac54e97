package branevik.tls;

import java.security.KeyStore;
import java.util.Properties;

/**
 * Certificate access for the ACME client: keeping a new key and chain in a managed keystore, and reading a keystore's leaf, private key, passwords, fingerprints, title and the ports that serve it.
 */
public class TlsForAcme {

	/**
	 * Save a key and chain into the managed keystore found by name, replacing the key entry that covers the same names, or create a new managed keystore under newName when no keystore is found by name.
	 * 
	 * @param name the existing keystore name (null or a blank name creates new)
	 * @param newName the name to use for a new keystore
	 * @param label an optional label for a new keystore
	 * @param key the private key
	 * @param chain the certificate chain
	 * @param why why the keystore is saved (for the audit log)
	 * @param user who saved the keystore (for the audit log)
	 * @return the name of the keystore the keep was done to
	 * @throws Exception when the keystore cannot be read or written
	 */
	public static String keep(String name, String newName, String label, java.security.PrivateKey key, java.security.cert.X509Certificate[] chain, String why, String user) throws Exception {
		// The caller's chain is swapped for what SSLKeyManager.servedChain returns, passed back
		// through TlsImport.x509. From here on, chain[0] is the leaf that gets matched and stored.
		chain = branevik.tls.TlsImport.x509(branevik.handlers.SSLKeyManager.servedChain(chain));
		// Only a null or exactly empty name skips the lookup. A name that matches no register row
		// also ends up creating a new keystore under newName.
		Properties row = (name == null || name.equals("")) ? null : TlsCertificates.row(name);
		if (row == null) {
			return TlsEntries.managed(key, chain, newName, label, user, why);
		}
		// This is the same lock newMemory holds while it saves the register, so keystore rewrites
		// and register saves from both classes don't interleave.
		synchronized (branevik.tls.TlsCommands.class) {
			KeyStore store = null;
			// A null here sends the path down the empty-keystore branch; otherwise the existing
			// keystore is opened from its row.
			byte[] knownBytes = branevik.tls.TlsKeyManager.bytes(row.getProperty("path", ""));
			if (knownBytes == null) {
				store = branevik.server.daemon.TlsKeystoreWatch.keyStore(row.getProperty("path", ""));
				// A KeyStore must be loaded before aliases() or setKeyEntry will work. load(null,
				// null) gives an empty store of whatever type TlsKeystoreWatch picks for the path.
				store.load(null, null);
			} else {
				store = TlsEntries.open(row);
			}
			// pick the key entry covering the same names; a single key entry is taken as is
			String entryAlias = null;
			int keyEntries = 0;
			java.util.Vector<String> renewNames = TlsCertificates.dnsNames(chain[0]);
			java.util.Enumeration<String> aliases = store.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (!store.isKeyEntry(alias)) {
					continue;
				}
				keyEntries++;
				java.security.cert.X509Certificate holding = (java.security.cert.X509Certificate) store.getCertificate(alias);
				// If several key entries match, the last one in alias order wins.
				if (holding != null && new java.util.HashSet<String>(branevik.tls.TlsCertificates.dnsNames(holding)).equals(new java.util.HashSet<String>(renewNames))) {
					entryAlias = alias;
				}
				// The first key entry is held as a fallback until a match is found. Later entries
				// that don't match never take over this fallback.
				if (keyEntries == 1 && entryAlias == null) {
					entryAlias = alias;
				}
			}
			// With two or more key entries, the fallback survives only if its names really match.
			// With exactly one key entry, that entry is replaced whatever names it holds.
			if (keyEntries > 1 && entryAlias != null) {
				java.security.cert.X509Certificate kept = (java.security.cert.X509Certificate) store.getCertificate(entryAlias);
				if (kept == null || !new java.util.HashSet<String>(branevik.tls.TlsCertificates.dnsNames(kept)).equals(new java.util.HashSet<String>(renewNames))) {
					entryAlias = null;
				}
			}
			if (entryAlias == null) {
				// When nothing matched, the new entry goes in beside the others under an alias
				// taken from the leaf.
				entryAlias = branevik.tls.TlsImport.alias(chain[0]);
			}
			if (store.containsAlias(entryAlias)) {
				store.deleteEntry(entryAlias);
			}
			// The entry is protected with the key password, while the file is written with the
			// keystore password on the next line.
			store.setKeyEntry(entryAlias, key, TlsEntries.kp(row).toCharArray(), chain);
			TlsEntries.write(row, store, TlsEntries.ks(row), TlsEntries.kp(row), why, user);
			// After a real key is stored, the request markers are dropped and the whole register
			// is saved. The register is only saved when request_only was set.
			if (!row.getProperty("request_only", "").equals("")) {
				row.remove("request_only");
				row.remove("request_names");
				branevik.tls.TlsCommands.saveRows(new java.util.Vector<Properties>(TlsCertificates.rows()));
			}
		}
		// The existing name is returned here. newName is only used when a new keystore is created.
		return name;
	}

	/**
	 * Get the keystore path, keystore password and key password of a managed keystore by name.

	 * @param name the keystore name
	 * @return the path, keystore password and key password - or null when no such keystore
	 */
	public static String[] passwords(String name) {
		Properties row = TlsCertificates.row(name);
		if (row == null) {
			return null;
		}
		// The order is path, keystore password, then key password.
		return new String[] {row.getProperty("path", ""), TlsCertificates.ksPass(row), TlsCertificates.keyPass(row)};
	}

	/**
	 * List the TLS ports using a keystore by name.

	 * @param name the keystore name
	 * @return the ports that use the keystore - empty when the name is unknown
	 */
	public static java.util.Vector<Properties> portsServing(String name) {
		java.util.Vector<Properties> ports = new java.util.Vector<Properties>();
		Properties row = TlsCertificates.row(name);
		if (row == null) {
			return ports;
		}
		java.util.Vector<Properties> tlsPorts = TlsCertificates.tlsPorts();
		for (int p = 0; p < tlsPorts.size(); p++) {
			// A port row with no path passes null to samePath.
			if (TlsCertificates.samePath(tlsPorts.elementAt(p).getProperty("path"), row.getProperty("path", ""))) {
				ports.addElement(tlsPorts.elementAt(p));
			}
		}
		return ports;
	}

	/**
	 * Get the certificate fingerprints expected from a keystore by name.

	 * @param name the keystore name
	 * @return the fingerprints - empty when the name is unknown
	 */
	public static java.util.HashSet<String> fingerprints(String name) {
		Properties row = TlsCertificates.row(name);
		if (row == null) {
			return new java.util.HashSet<String>();
		}
		return TlsChange.expected(row.getProperty("path", ""), TlsCertificates.ksPass(row), TlsCertificates.keyPass(row));
	}

	/**
	 * Probe the certificate served live on one port.

	 * @param port the TLS port row of a keystore
	 * @return the probe result
	 */
	public static Properties probe(Properties port) {
		// "index" selects the server_list entry, while "ip", "port" and "type" describe the
		// listener. A missing index or port fails in Integer.parseInt.
		Properties server = (Properties) branevik.server.ServerStatus.VG("server_list").elementAt(Integer.parseInt(port.getProperty("index")));
		return branevik.tls.TlsServed.probe(server, port.getProperty("ip"), Integer.parseInt(port.getProperty("port")), port.getProperty("type"), "");
	}

	/**
	 * Get the leaf of the first key entry stored for a keystore by name.

	 * @param name the keystore name
	 * @return the leaf certificate - or null when no such keystore or it holds no key entry
	 */
	public static java.security.cert.X509Certificate leaf(String name) {
		Properties row = TlsCertificates.row(name);
		if (row == null) {
			return null;
		}
		java.util.Vector<TlsEntries.Entry> entries = TlsEntries.read(row);
		for (int e = 0; e < entries.size(); e++) {
			// Entries without a key are skipped, and the first key entry in read order decides the
			// result.
			if (entries.elementAt(e).key) {
				return entries.elementAt(e).chain[0];
			}
		}
		return null;
	}

	/**
	 * Get the private key held for one leaf certificate in a keystore by name.

	 * @param name the keystore name
	 * @param leaf the leaf certificate
	 * @return the private key, or null when no such keystore or the leaf isn't found
	 * @throws Exception when the keystore cannot be read
	 */
	public static java.security.PrivateKey keyOf(String name, java.security.cert.X509Certificate leaf) throws Exception {
		Properties row = TlsCertificates.row(name);
		if (row == null) {
			return null;
		}
		KeyStore store = TlsEntries.open(row);
		java.util.Enumeration<String> aliases = store.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// Certificate.equals compares the encoded forms, so a leaf loaded separately still
			// matches. Only key entries are checked, and the first match wins.
			if (store.isKeyEntry(alias) && leaf.equals(store.getCertificate(alias))) {
				return (java.security.PrivateKey) TlsEntries.key(store, alias, row);
			}
		}
		return null;
	}

	/**
	 * Get the title of a keystore by name for a message.

	 * @param name the keystore name
	 * @return the title shown for the keystore, falling back to the name itself when there is no such keystore
	 */
	public static String title(String name) {
		Properties row = TlsCertificates.row(name);
		// An unknown name is returned unchanged, so message text always has something to show.
		return row == null ? name : TlsCertificates.title(row, name);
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
