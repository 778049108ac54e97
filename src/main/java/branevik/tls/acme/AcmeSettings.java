package branevik.tls.acme;

import com.branevik.utils.pki.Pem;
import com.branevik.utils.pki.PemObject;

import branevik.handlers.ConfigFolder;
import branevik.server.ServerStatus;
import branevik.tls.TlsSync;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The settings block tls_acme: its own Properties in the server settings, with the list of
 * certificates an authority renews and the accounts held at the authorities. Account keys are kept
 * as PEM files in the config folder's acme/.
 */
public class AcmeSettings {

	/** The authorities offered: id, name, directory, test directory, whether EAB is needed. */
	public static final String[][] CAS = {
		{"letsencrypt", "Let's Encrypt", "https://acme-v02.api.letsencrypt.org/directory", "https://acme-staging-v02.api.letsencrypt.org/directory", "false"},
		{"zerossl", "ZeroSSL", "https://acme.zerossl.com/v2/DV90", "", "true"},
		{"google", "Google Trust Services", "https://dv.acme-v02.api.pki.goog/directory", "https://dv.acme-v02.test-api.pki.goog/directory", "true"},
		{"custom", "Another authority", "", "", "false"}};

	/** Directories that no longer issue, with why. */
	static final String[][] RETIRED = {
		{"acme-v01.api.letsencrypt.org", "Let's Encrypt's ACME v1 service ended in 2021."},
		{"acme-staging.api.letsencrypt.org", "Let's Encrypt's ACME v1 test service ended in 2021."}};

	/** The EAB key id and HMAC key for an account at this client's authority. */
	public interface Eab {
		String[] key(AcmeClient client) throws Exception;
	}

	public static synchronized Properties root() {
		Object o = ServerStatus.thisObj.server_settings.get("tls_acme");
		if (!(o instanceof Properties)) {
			o = new Properties();
			ServerStatus.thisObj.server_settings.put("tls_acme", o);
		}
		Properties p = (Properties) o;
		if (!(p.get("certs") instanceof Vector))
			p.put("certs", new Vector<Properties>());
		if (!(p.get("accounts") instanceof Vector))
			p.put("accounts", new Vector<Properties>());
		return p;
	}

	@SuppressWarnings("unchecked")
	public static Vector<Properties> certs() {
		return (Vector<Properties>) root().get("certs");
	}

	@SuppressWarnings("unchecked")
	public static Vector<Properties> accounts() {
		return (Vector<Properties>) root().get("accounts");
	}

	public static Properties cert(String name) {
		Vector<Properties> v = certs();
		for (int x = 0; x < v.size(); x++)
			if (v.elementAt(x).getProperty("name", "").equalsIgnoreCase(name))
				return v.elementAt(x);
		return null;
	}

	public static Properties accountById(String id) {
		Vector<Properties> v = accounts();
		for (int x = 0; x < v.size(); x++)
			if (v.elementAt(x).getProperty("id", "").equals(id))
				return v.elementAt(x);
		return null;
	}

	/** The authority's row by id; an unknown id is the custom one. */
	public static String[] ca(String id) {
		for (int x = 0; x < CAS.length; x++)
			if (CAS[x][0].equals(id))
				return CAS[x];
		return CAS[CAS.length - 1];
	}

	public static String caName(Properties c) {
		String[] ca = ca(c.getProperty("ca", "letsencrypt"));
		if (!ca[0].equals("custom"))
			return ca[1];
		try {
			return new java.net.URL(c.getProperty("ca_url_custom", "")).getHost();
		} catch (Exception e) {
			return ca[1];
		}
	}

	/** {the real directory, the test directory}: blank when there is none. */
	public static String[] directories(Properties c) {
		String[] ca = ca(c.getProperty("ca", "letsencrypt"));
		if (ca[0].equals("custom"))
			return new String[] {c.getProperty("ca_url_custom", "").trim(), c.getProperty("ca_test_url_custom", "").trim()};
		return new String[] {ca[2], ca[3]};
	}

	/** The fields an order depends on, hashed: a test counts only for the same hash. */
	static final String[] HASHED = {"domains", "challenge", "ca", "ca_url_custom", "ca_test_url_custom", "email", "key_type", "profile", "route", "public_port_target", "dns_way", "dns_provider", "dns_auth", "dns_job", "eab_kid", "eab_way"};

	public static String hash(Properties c) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (int x = 0; x < HASHED.length; x++)
				md.update((HASHED[x] + "=" + c.getProperty(HASHED[x], "") + "\n").getBytes(StandardCharsets.UTF_8));
			for (Object k : new java.util.TreeSet<Object>(c.keySet()))
				if (k.toString().startsWith("dns_"))
					md.update((k + "=" + c.get(k) + "\n").getBytes(StandardCharsets.UTF_8));
			return branevik.tls.TlsLastGood.hex(md.digest(), 16);
		} catch (Exception e) {
			return "";
		}
	}

	public static synchronized void save(String why) {
		ServerStatus.thisObj.save_server_settings(false);
		TlsSync.apiChanged(null, null, null, why);
	}

	public static synchronized boolean drop(String name, String why) {
		Properties c = cert(name);
		if (c == null)
			return false;
		certs().remove(c);
		save(why);
		return true;
	}

	/** Why an authority's directory no longer issues, or null. */
	public static String retiredWhy(String directory) {
		for (int x = 0; directory != null && x < RETIRED.length; x++)
			if (directory.indexOf(RETIRED[x][0]) >= 0)
				return RETIRED[x][1];
		return null;
	}

	/** A new key pair: rsa2048, rsa3072, rsa4096, ec256 or ec384. */
	public static KeyPair newKey(String type) throws Exception {
		String t = type == null ? "" : type.toLowerCase();
		java.security.SecureRandom random = com.branevik.utils.fips.Fips.on() ? com.branevik.utils.fips.Fips.random() : new java.security.SecureRandom();
		if (t.startsWith("ec")) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			g.initialize(new ECGenParameterSpec(t.equals("ec384") ? "secp384r1" : "secp256r1"), random);
			return g.generateKeyPair();
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(t.equals("rsa4096") ? 4096 : t.equals("rsa3072") ? 3072 : 2048, random);
		return g.generateKeyPair();
	}

	static File keyFile(String key) {
		return new File(ConfigFolder.path() + "acme/" + key.replaceAll("[^A-Za-z0-9_.\\-]", "_"));
	}

	/** An account's key pair from its file. */
	public static KeyPair accountKey(String key) throws Exception {
		List<PemObject> blocks = Pem.read(new String(Files.readAllBytes(keyFile(key).toPath()), StandardCharsets.UTF_8));
		byte[] pub = null, priv = null;
		for (PemObject b : blocks) {
			if (b.getType().equals("PUBLIC KEY"))
				pub = b.getContent();
			else if (b.getType().equals("PRIVATE KEY"))
				priv = b.getContent();
		}
		if (pub == null || priv == null)
			throw new Exception("The account key " + key + " is not complete.");
		// Accounts made here have EC keys; one taken over may be RSA.
		KeyFactory f = KeyFactory.getInstance("EC");
		try {
			return new KeyPair(f.generatePublic(new X509EncodedKeySpec(pub)), f.generatePrivate(new PKCS8EncodedKeySpec(priv)));
		} catch (java.security.spec.InvalidKeySpecException e) {
			f = KeyFactory.getInstance("RSA");
			return new KeyPair(f.generatePublic(new X509EncodedKeySpec(pub)), f.generatePrivate(new PKCS8EncodedKeySpec(priv)));
		}
	}

	public static void putAccountKey(String key, KeyPair kp) throws Exception {
		File f = keyFile(key);
		f.getParentFile().mkdirs();
		String text = Pem.write("PUBLIC KEY", kp.getPublic().getEncoded()) + Pem.write("PRIVATE KEY", kp.getPrivate().getEncoded());
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		try {
			Files.setPosixFilePermissions(f.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
		} catch (Exception e) {
		}
	}

	/**
	 * The account at this client's authority for this email: the one held, or a new one made there.
	 * Returns {account Properties, KeyPair}.
	 */
	public static Object[] account(AcmeClient client, String email, Eab eab, boolean test, AcmeRun run) throws Exception {
		synchronized (AcmeSettings.class) {
			Vector<Properties> v = accounts();
			for (int x = 0; x < v.size(); x++) {
				Properties a = v.elementAt(x);
				if (a.getProperty("directory", "").equals(client.directory) && a.getProperty("email", "").equalsIgnoreCase(email == null ? "" : email.trim())) {
					try {
						return new Object[] {a, accountKey(a.getProperty("key"))};
					} catch (Exception e) {
						// A lost key file: the account is made again.
						v.removeElement(a);
						break;
					}
				}
			}
		}
		KeyPair kp = newKey("ec256");
		String[] e = client.eabRequired && eab != null ? eab.key(client) : new String[] {"", "", ""};
		if (run != null)
			run.detail("Making an account at " + new java.net.URL(client.directory).getHost());
		String url = client.account(kp, email, e[0], e[1]);
		Properties a = new Properties();
		a.put("id", Long.toString(System.currentTimeMillis(), 36) + Integer.toString((int) (Math.random() * 1296), 36));
		a.put("directory", client.directory);
		a.put("ca_name", new java.net.URL(client.directory).getHost());
		a.put("test", "" + test);
		a.put("email", email == null ? "" : email.trim());
		a.put("url", url);
		a.put("key", "account_" + a.getProperty("id") + ".key");
		a.put("key_type", "EC P-256");
		a.put("created", "" + System.currentTimeMillis());
		putAccountKey(a.getProperty("key"), kp);
		synchronized (AcmeSettings.class) {
			accounts().addElement(a);
		}
		save("an ACME account was made at " + a.getProperty("ca_name"));
		return new Object[] {a, kp};
	}
}
