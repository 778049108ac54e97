/*
 * Starts a server with no listeners and a KvStub vault holding token "t0ken", then writes
 * connection profile vault1 so that it reaches the stub as a KV version 1 store. The test stores
 * an old certificate under the keystore name "site" and writes a newer certificate and key for the
 * same name into the vault. It then checks that the tlsVaultAdd command is refused with a vault_
 * error. Next it puts the entry straight into VaultSettings.certs() and calls VaultLook.look,
 * which the first time takes the vault's version ("taken") and the second time finds nothing new
 * ("ok").
 */
package branevik.tls.vault;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.SSLKeyManager;
import branevik.server.ServerStatus;
import branevik.tls.TlsEntries;
import branevik.tls.TlsForVault;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;
import com.branevik.utils.pki.Pem;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import net.vaultstub.KvStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Certificates read from a vault (the KV v1 stand-in), behind the CERT_VAULTS licence gate. */
public class VaultLookTest {
	@TempDir
	static File dir;
	static KvStub vault;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.config", dir.getPath() + "/config/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("server_list", new Vector());
		new ServerStatus(false, settings);
		vault = new KvStub(0, "t0ken");
		Properties item = new Properties();
		item.put("url", "KEYVAULT://vault1/");
		item.put("keyvault_vendor", "hashicorp");
		// The profile points at the stub's address, which start() reads back from the running
		// KvStub.
		item.put("keyvault_hashicorp_address", vault.address);
		item.put("keyvault_hashicorp_kv", "1");
		item.put("keyvault_token", com.branevik.client.Common.encryptDecrypt("t0ken", true));
		Vector v = new Vector();
		v.addElement(item);
		// The profile directories have to exist before writeXMLObject writes the file named server
		// into them.
		new File(dir, "users/ConnectionProfiles/vault1/VFS").mkdirs();
		// The profile file holds a Vector of one item, the vault settings just built.
		Common.writeXMLObject(dir.getPath() + "/users/ConnectionProfiles/vault1/VFS/server", v, "VFS");
	}

	@AfterAll
	static void stop() {
		vault.stop();
		System.clearProperty("crushmft.config");
	}

	/**
	 * Makes a P-256 key pair and a SHA256withECDSA certificate with cn as both subject and name
	 * list, and answers {KeyPair, X509Certificate}; callers cast each element.
	 */
	static Object[] pair(String cn) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		KeyPair kp = g.generateKeyPair();
		return new Object[] {kp, SSLKeyManager.generateCert(cn, "", "", "", "", "", "", 30, kp.getPublic(), kp.getPrivate(), "SHA256withECDSA", cn)};
	}

	@Test
	public void aVaultsNewVersionIsTakenBehindTheLicenceGate() throws Exception {
		Object[] old = pair("files.example.org");
		// The old certificate goes into the keystore first, so the later look has an older version
		// to replace.
		TlsEntries.managed(((KeyPair) old[0]).getPrivate(), new X509Certificate[] {(X509Certificate) old[1]}, "site", "", "admin", "test");
		Object[] now = pair("files.example.org");
		JSONObject data = new JSONObject();
		data.put("certificate", Pem.write("CERTIFICATE", ((X509Certificate) now[1]).getEncoded()));
		data.put("private_key", Pem.write("PRIVATE KEY", ((KeyPair) now[0]).getPrivate().getEncoded()));
		// KV v1 keeps a secret at /v1/secret/<path>, so the object "certs/site" given below names
		// this secret; the token header is the one the stub was made with.
		HttpURLConnection h = (HttpURLConnection) new URL(vault.address + "/v1/secret/certs/site").openConnection();
		h.setRequestMethod("PUT");
		h.setRequestProperty("X-Vault-Token", "t0ken");
		h.setDoOutput(true);
		try (OutputStream out = h.getOutputStream()) {
			out.write(data.toJSONString().getBytes("UTF8"));
		}
		// 204 is the answer to a KV v1 write, which carries no body.
		assertEquals(204, h.getResponseCode());

		// Unlicensed, the page's vault commands are refused.
		Properties r = new Properties();
		r.put("name", "site");
		r.put("profile", "vault1");
		r.put("object", "certs/site");
		// Only the prefix of the error is checked, so any vault_ error counts as refused.
		assertTrue(((JSONObject) JSONValue.parse(branevik.tls.TlsCommands.run("tlsVaultAdd", r, "(CONNECT)", "admin"))).get("error").toString().startsWith("vault_"));

		// Behind the gate: a look takes the vault's version into the keystore.
		Properties c = new Properties();
		c.put("name", "site");
		c.put("profile", "vault1");
		c.put("object", "certs/site");
		// Adding the entry to the list returned by VaultSettings.certs() gives look() a configured
		// entry without going through the refused command.
		VaultSettings.certs().addElement(c);
		JSONObject o = VaultLook.look(c, true, false, "admin");
		assertEquals("taken", o.get("state"), o.toString());
		// The keystore leaf for "site" must now equal the certificate written into the vault, not
		// the old one.
		assertEquals(now[1], TlsForVault.leaf("site"));
		// A second look finds the vault version already in the keystore and answers "ok".
		assertEquals("ok", VaultLook.look(c, true, false, "admin").get("state"));
	}
}
